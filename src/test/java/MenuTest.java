/*
 * Exercises the in-game menu from the town map: status, equipment, items, magic, quests and system
 * with saving and loading. It also covers the mall with its purchase screen (99). Most tests start
 * with Game.newGame, open an entry with menu(), then check GameCanvas screen fields and GameState
 * bags, money and heroes. Tests that alter shared map or quest data clear it again, because every
 * static survives into the next test. The last test works on a local Vector and needs only
 * Game.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The game menu (status, equipment, items, magic, quests, system), saving and loading, the mall.
public class MenuTest {

    /**
     * The leader is the hero whose index comes first in the party.
     */
    static Hero leader() {
        return GameState.heroes[GameState.party[0]];
    }

    /**
     * Joins the current message's characters so it can be compared with a string.
     */
    static String message() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GameCanvas.messageChars.length; ++i) {
            b.append(GameCanvas.messageChars[i]);
        }
        return b.toString();
    }

    // From the map: soft-left opens the game menu, then entry.
    static void menu(int entry) {
        // Soft-left opens the menu on its first entry; entry downs move the highlight before fire
        // opens it.
        Game.press(GameCanvas.KEY_SOFT_LEFT);
        for (int i = 0; i < entry; ++i) {
            Game.press(GameCanvas.KEY_DOWN);
        }
        Game.press(GameCanvas.KEY_FIRE);
        Game.frames(1);
    }

    @Test
    public void statusCountsEquipment() throws Exception {
        Game.newGame();
        menu(0);
        assertEquals(GameCanvas.STATE_25, GameCanvas.currentState);
        Hero hero = leader();
        // Each stat line adds the bonus of the worn piece to the base value, here equipment[0] for
        // attack and equipment[32] for hp.
        assertEquals("\u653b\u51fb\uff1a" + (hero.baseAttack + GameState.equipment[0].attackBonus), GameCanvas.instance.statLines[4]);
        assertEquals("\u751f\u547d\uff1a" + (hero.baseHp + GameState.equipment[32].hpBonus), GameCanvas.instance.statLines[2]);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_3, GameCanvas.currentState);
    }

    @Test
    public void equippingSwapsWithTheBagAndChecksTheLevel() throws Exception {
        Game.newGame();
        leader().setLevel(5);
        // Four pieces are added, but only 1 and 9 are offered for this slot, at rows 1 and 2 after
        // row 0.
        GameState.addItem(GameState.equipmentBag, GameState.equipment, 1, 1, false);
        GameState.addItem(GameState.equipmentBag, GameState.equipment, 9, 1, false);
        GameState.addItem(GameState.equipmentBag, GameState.equipment, 11, 1, false);
        GameState.addItem(GameState.equipmentBag, GameState.equipment, 33, 1, false);
        menu(1);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_28, GameCanvas.currentState);
        short[][] list = GameCanvas.instance.equipCandidates;
        assertEquals(3, list.length);
        assertEquals(1, list[1][0]);
        assertEquals(9, list[2][0]);
        // Comparing the worn piece 0 with piece 1 gives a text with +6.
        assertEquals("\u653b+6", GameCanvas.instance.describeStatChange(GameState.equipment[0], GameState.equipment[1]));
        // Row 2 is piece 9, which needs level 28, so the level 5 leader keeps piece 0.
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals("\u9700\u8981\u7b49\u7ea728", message());
        assertEquals(0, leader().equipped[0]);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_UP);
        // Row 1 equips piece 1 and swaps: piece 0 goes into the bag and piece 1 leaves it.
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(1, leader().equipped[0]);
        assertEquals(1, GameState.countItem(GameState.equipmentBag, GameState.equipment, 0));
        assertEquals(0, GameState.countItem(GameState.equipmentBag, GameState.equipment, 1));
        assertEquals(GameCanvas.STATE_27, GameCanvas.currentState);
        // Row 0 takes the piece off, leaving the slot at -1 and piece 1 back in the bag.
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(-1, leader().equipped[0]);
        assertEquals(1, GameState.countItem(GameState.equipmentBag, GameState.equipment, 1));
    }

    @Test
    public void itemsHealUpToTheMaxAndRunOut() throws Exception {
        Game.newGame();
        // The leader faces the person or chest at tile (4, 10), and settle pages through what
        // follows.
        Game.use(4, 10, 0);
        Game.settle();
        menu(2);
        // Left switches the list to key items; the two soft-rights return to the map.
        Game.press(GameCanvas.KEY_LEFT);
        assertEquals("\u8840\u9b54\u7ebf\u7d22", GameState.keyItems[((short[]) GameCanvas.instance.shopList.elementAt(0))[0]].name);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        GameState.itemBag.removeAllElements();
        GameState.addItem(GameState.itemBag, GameState.items, 0, 1, false);
        GameState.addItem(GameState.itemBag, GameState.items, 5, 1, false);
        GameState.addItem(GameState.itemBag, GameState.items, 6, 1, false);
        Hero hero = leader();
        // The heal below is capped: 40 missing hp are restored to exactly the max.
        hero.hp = hero.getMaxHp() - 40;
        menu(2);
        assertEquals(GameCanvas.STATE_31, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_35, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(hero.getMaxHp(), hero.hp);
        assertEquals(GameCanvas.STATE_31, GameCanvas.currentState);
        // Using the only items[0] removes its entry, leaving two.
        assertEquals(2, GameState.itemBag.size());
        // items[5] cannot be used from this menu and gives a message instead.
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals("\u65e0\u6cd5\u4f7f\u7528", message());
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_DOWN);
        // From 10 hp, one items[6] brings the hero to 40; the target screen then stays open.
        hero.hp = 10;
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(40, hero.hp);
        assertEquals(1, GameState.countItem(GameState.itemBag, GameState.items, 6));
        assertEquals(GameCanvas.STATE_35, GameCanvas.currentState);
    }

    @Test
    public void fieldMagicHealsAndCostsMp() throws Exception {
        Game.newGame();
        Hero hero = leader();
        hero.setLevel(5);
        hero.hp = 10;
        menu(3);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_37, GameCanvas.currentState);
        // The first skill gives a message here instead of a target screen; the second opens the
        // ally target.
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals("\u65e0\u6cd5\u4f7f\u7528", message());
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_32, GameCanvas.currentState);
        int mp = hero.mp;
        // The heal costs skills[2].mpCost and raises hp from 10 to 130.
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(130, hero.hp);
        assertEquals(mp - GameState.skills[2].mpCost, hero.mp);
        // With 1 mp, the second try gives a message instead of healing.
        hero.mp = 1;
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals("\u6cd5\u529b\u4e0d\u8db3", message());
    }

    @Test
    public void questListShowsMainAndSideQuests() throws Exception {
        Game.newGame();
        GameState.questList.addElement("4");
        menu(4);
        assertEquals(GameCanvas.STATE_38, GameCanvas.currentState);
        // Two quests are listed: first one whose event entry 1 starts with '#', then one that does
        // not.
        int[] quests = GameState.activeQuests();
        assertEquals(2, quests.length);
        assertEquals('#', GameState.events[quests[0]][1].charAt(0));
        assertTrue(GameState.events[quests[1]][1].charAt(0) != '#');
        GameState.questList.removeAllElements();
        // An empty quest list yields null rather than an empty array, and rebuilding and painting
        // the quest screen with it still works.
        assertEquals(null, GameState.activeQuests());
        GameCanvas.buildQuestList();
        Game.frames(1);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_3, GameCanvas.currentState);
    }

    @Test
    public void saveThenLoadBringsTheGameBack() throws Exception {
        Game.newGame();
        Game.standAt(5, 12, 1);
        GameState.money = 1234;
        ResourceLoader.chestFlags[0][0] = 1;
        menu(5);
        assertEquals(GameCanvas.STATE_39, GameCanvas.currentState);
        // Fire twice saves into the first slot, which succeeds outright.
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals("\u4fdd\u5b58\u6210\u529f", message());
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_DOWN);
        // The second slot opens the purchase screen, and an unpaid pay leaves it unwritten, its
        // date field 0.
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(99, GameCanvas.currentState);
        Game.pay();
        assertEquals(GameCanvas.STATE_46, GameCanvas.currentState);
        assertEquals(0, GameCanvas.saveDates[1][1]);
        // Money, a chest flag and the position are changed so the load can be seen to restore
        // them.
        GameState.money = 1;
        ResourceLoader.chestFlags[0][0] = 0;
        Game.standAt(9, 11, 0);
        // Soft-right, down and two fires load the first slot, returning to the map with the saved
        // money, flag, tile and one active quest.
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.until(GameCanvas.STATE_7, 100);
        assertEquals(1234, GameState.money);
        assertEquals(1, ResourceLoader.chestFlags[0][0]);
        assertEquals(5, GameState.map.getTileX());
        assertEquals(12, GameState.map.getTileY());
        assertEquals(1, GameState.activeQuests().length);
    }

    @Test
    public void systemVolumeReturnsAndBackToTitle() throws Exception {
        Game.newGame();
        menu(5);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        // The system menu opens the title's volume screen, and soft-right returns to the system
        // menu rather than the title.
        assertEquals(GameCanvas.STATE_4, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_39, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        // Back to the title passes through STATE_21 within 2 frames and leaves music id 0.
        Game.until(GameCanvas.STATE_21, 2);
        Game.until(GameCanvas.STATE_2, 20);
        assertEquals(0, Notifier.musicId);
    }

    @Test
    public void savingOnABattleMapOffersThePurchase() throws Exception {
        Game.newGame();
        // A non-null encounter list makes saving open the purchase screen; it is cleared because
        // the map is shared.
        GameState.map.encounterData = new int[]{4};
        menu(5);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(99, GameCanvas.currentState);
        GameState.map.encounterData = null;
    }

    @Test
    public void mallPurchaseEndsUnpaidAndGrantsNothing() throws Exception {
        Game.newGame();
        int money = GameState.money;
        // Soft-right on the map opens the mall (98).
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(98, GameCanvas.currentState);
        for (int i = 0; i < 8; ++i) {
            Game.press(GameCanvas.KEY_DOWN);
        }
        assertEquals(8, GameCanvas.instance.itemSelection);
        // Entry 7 opens the purchase screen with purchaseIndex 13; since SmsSender.succeeded stays
        // false, pay returns unpaid with money unchanged and no equipment[25] added.
        Game.press(GameCanvas.KEY_UP);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(99, GameCanvas.currentState);
        assertEquals(13, GameCanvas.purchaseIndex);
        Game.pay();
        assertEquals(98, GameCanvas.currentState);
        assertFalse(SmsSender.succeeded);
        assertEquals(money, GameState.money);
        assertEquals(0, GameState.countItem(GameState.equipmentBag, GameState.equipment, 25));
        // With every party hero at level 60, entry 4 no longer opens the purchase screen and the
        // mall stays open.
        for (int i = 0; i < GameState.party.length; ++i) {
            GameState.heroes[GameState.party[i]].setLevel(60);
        }
        GameCanvas.instance.itemSelection = 4;
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(98, GameCanvas.currentState);
    }

    @Test
    public void paidPurchaseGrantsTheSetAndAGift() throws Exception {
        Game.newGame();
        GameState.itemBag.removeAllElements();
        // Opens the purchase screen for option 11 directly, without the mall list.
        GameCanvas.purchaseOption(11);
        Game.frames(1);
        Game.press(GameCanvas.KEY_SOFT_LEFT);
        // Waits up to 100 frames, 10 ms apart, for stateCounter to reach 7 after the send.
        for (int i = 0; i < 100 && GameCanvas.stateCounter < 7; ++i) {
            Game.frames(1);
            Thread.sleep(10);
        }
        // Marking the send as successful lets the screen finish into the mall; the flag is then
        // reset for other tests.
        SmsSender.succeeded = true;
        Game.until(98, 100);
        SmsSender.succeeded = false;
        assertEquals(1, GameState.countItem(GameState.equipmentBag, GameState.equipment, 9));
        assertEquals(1, GameState.countItem(GameState.equipmentBag, GameState.equipment, 41));
        assertEquals(1, GameState.countItem(GameState.equipmentBag, GameState.equipment, 71));
        // The bag was emptied first, so its first entry is the gift, an item id from 17 to 21.
        int gift = ((short[]) GameState.itemBag.elementAt(0))[0];
        assertTrue(gift >= 17 && gift <= 21);
        RecordStore store = RecordStore.openRecordStore("moshou", false);
        // Record 4 of the store now holds 20 bytes.
        assertEquals(20, store.getRecord(4).length);
        store.closeRecordStore();
    }

    @Test
    public void bagsStackAndRemoveEntriesThatRunOut() throws Exception {
        Game.start();
        java.util.Vector bag = new java.util.Vector();
        // Adding 2 and then 98 of item 3 stacks into one entry of 99.
        GameState.addItem(bag, GameState.items, 3, 2, false);
        GameState.addItem(bag, GameState.items, 3, 98, false);
        assertEquals(1, bag.size());
        assertEquals(99, GameState.countItem(bag, GameState.items, 3));
        // removeItem returns true only when the entry runs out and is removed: taking 98 of 99
        // returns false and keeps the entry, taking the last 1 returns true and empties the bag. A
        // missing id returns false.
        assertFalse(GameState.removeItem(bag, 3, 98));
        assertTrue(GameState.removeItem(bag, 3, 1));
        assertEquals(0, bag.size());
        assertFalse(GameState.removeItem(bag, 3, 1));
    }
}
