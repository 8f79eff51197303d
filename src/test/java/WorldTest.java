/*
 * Plays the game through the canvas singleton, feeding key presses and frame counts through the
 * Game helpers and asserting on the static state that GameState, ResourceLoader, Notifier and
 * MenuScreen expose. Tests read and write that shared static state directly, so each one opens
 * with Game.newGame() or Game.toTitle(), itself or through toTheBoss(). Where a test changes a
 * global setting, such as the volume, saveFlags[3] or events[0], it puts it back before returning.
 * Positions are given as tile column, tile row and a third value passed straight through to
 * Game.standAt or Game.use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// The map world and its event scripts, from a new game to the ending.
public class WorldTest {

    /**
     * Only the encounter test reads through this, to get noEncounterEnabled on the canvas's state
     * object.
     */
    static GameState world() {
        return GameCanvas.instance.state;
    }

    // Holds a direction key for one step's frames, then lets go.
    static void step(int key) {
        GameCanvas.instance.keyPressed(key);
        // One press-hold-release cycle is one tile of movement in the walking test: column 9
        // becomes 10 after a single call.
        Game.frames(4);
        GameCanvas.instance.keyReleased(key);
        Game.frames(2);
    }

    @Test
    public void newGameOpensWithTheIntroAndTheFirstQuest() throws Exception {
        Game.toTitle();
        // The counter picks the title entry that fire acts on: 1 here leads into the intro, while
        // the save test sets 0 to load slot 0.
        GameCanvas.stateCounter = 1;
        Game.press(GameCanvas.KEY_FIRE);
        Game.until(GameCanvas.STATE_1, 5);
        Game.until(GameCanvas.STATE_14, 40);
        Game.until(GameCanvas.STATE_50, 60);
        assertEquals(GameState.maps[0], GameState.map);
        Game.until(GameCanvas.STATE_45, 60);
        Game.press(GameCanvas.KEY_SOFT_LEFT);
        Game.until(GameCanvas.STATE_10, 10);
        // The menu stays off while the opening script runs and comes back only once it has
        // settled.
        assertFalse(ResourceLoader.menuEnabled);
        Game.settle();
        assertEquals("0", GameState.questList.elementAt(0));
        assertTrue(ResourceLoader.menuEnabled);
        assertEquals(1, GameState.party.length);
    }

    @Test
    public void walkingMovesTileByTileBlocksAndTheViewFollows() throws Exception {
        Game.newGame();
        Game.standAt(9, 11, 0);
        step(GameCanvas.KEY_RIGHT);
        assertEquals(10, GameState.map.getTileX());
        // The view follows the hero's centre pixel: tile 10 gives 10 * 16 + 8 = 168, passed
        // through the map's clamp.
        assertEquals(GameState.map.clampX(10 * 16 + 8), ScreenOrigin.viewX);
        // KEY_2 moves like KEY_UP: row 11 becomes row 10.
        step(GameCanvas.KEY_2);
        assertEquals(10, GameState.map.getTileY());
        Game.standAt(1, 1, 0);
        // At (1,1) both up and left are blocked, and the view is clamped to the top-left corner, 0
        // and 0.
        step(GameCanvas.KEY_UP);
        step(GameCanvas.KEY_LEFT);
        assertEquals(1, GameState.map.getTileX());
        assertEquals(1, GameState.map.getTileY());
        assertEquals(0, ScreenOrigin.viewX);
        assertEquals(0, ScreenOrigin.viewY);
        Game.standAt(10, 3, 0);
        // The tile above (10,3) is blocked, so the row stays 3.
        step(GameCanvas.KEY_UP);
        assertEquals(3, GameState.map.getTileY());
        Game.standAt(18, 20, 1);
        Game.frames(1);
        // Near the right edge the clamp gives the largest X it allows, the map's width in pixels
        // less 240.
        assertEquals(GameState.map.width * 16 - 240, ScreenOrigin.viewX);
    }

    @Test
    public void shopsBuyAndSellWithTheQuantityDialog() throws Exception {
        Game.newGame();
        GameState.itemBag.removeAllElements();
        // 120 gold against a two-unit buy: 120 - 20 = 100 spent for two of item 0.
        GameState.money = 120;
        Game.use(10, 3, 0);
        Game.fireWhile(GameCanvas.STATE_10, 5);
        assertEquals(GameCanvas.STATE_53, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_FIRE);
        Game.frames(1);
        assertEquals(GameCanvas.STATE_42, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_29, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_RIGHT);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(20, GameState.money);
        assertEquals(2, GameState.countItem(GameState.itemBag, GameState.items, 0));
        // With 20 left, another purchase is refused with a message whose first character is
        // checked, and money is unchanged.
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals("\u91d1", GameCanvas.messageChars[0]);
        assertEquals(20, GameState.money);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_LEFT);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(20, GameState.money);
        // The bag still holds a single entry: the two units of item 0 count as one element.
        assertEquals(1, GameState.itemBag.size());
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        Game.settle();
        Game.use(13, 3, 0);
        Game.fireWhile(GameCanvas.STATE_10, 5);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.frames(1);
        // The second shop's lower option leads to STATE_41, where firing with an empty equipment
        // bag changes nothing.
        assertEquals(GameCanvas.STATE_41, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(20, GameState.money);
        // One piece of equipment 1 is added here so the sell path has something to sell.
        GameState.addItem(GameState.equipmentBag, GameState.equipment, 1, 1, false);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        // Selling pays a quarter of the price with integer division, and the single piece leaves
        // the bag empty.
        assertEquals(20 + GameState.equipment[1].price / 4, GameState.money);
        assertEquals(0, GameState.equipmentBag.size());
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        Game.settle();
    }

    @Test
    public void theHostsPauseShowsThePauseScreenUntilSoftRight() throws Exception {
        Game.newGame();
        Game.standAt(9, 11, 1);
        // A volume of 100 makes Notifier.player something whose state can be checked.
        Notifier.setVolume(100);
        GameMIDlet.instance.pauseApp();
        for (int i = 0; i < 3; ++i) {
            Game.frames(1);
            assertEquals(GameCanvas.STATE_9, GameCanvas.currentState);
            // The request is cleared on the first frame, and the pause screen holds for every one
            // of the three frames.
            assertFalse(GameCanvas.instance.pauseRequested);
        }
        // Music stays prefetched while paused and is started again when soft right resumes the
        // map.
        assertEquals(Player.PREFETCHED, Notifier.player.getState());
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_7, GameCanvas.currentState);
        assertEquals(Player.STARTED, Notifier.player.getState());
        step(GameCanvas.KEY_DOWN);
        // One step down from row 11 gives pixel Y 13 * 16 = 208, showing walking works again after
        // the pause.
        assertEquals(13 * 16, GameState.map.pixelY);
        // Puts the volume back after this test's setting of 100.
        Notifier.setVolume(0);
    }

    @Test
    public void innHealsThePartyForItsPriceOrCancels() throws Exception {
        Game.newGame();
        Hero hero = GameState.heroes[0];
        hero.hp = 1;
        Game.use(16, 3, 0);
        Game.fireWhile(GameCanvas.STATE_10, 5);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        Game.settle();
        // Soft right cancels: hp stays 1 and money stays at the new game's 500.
        assertEquals(1, hero.hp);
        assertEquals(500, GameState.money);
        Game.use(16, 3, 0);
        Game.fireWhile(GameCanvas.STATE_10, 5);
        Game.press(GameCanvas.KEY_FIRE);
        Game.settle();
        assertEquals(hero.getMaxHp(), hero.hp);
        // Staying costs 50: 500 becomes 450, with the hero at full hp.
        assertEquals(450, GameState.money);
    }

    @Test
    public void chestsOpenOnceAndTheGoldenOneGivesEquipment() throws Exception {
        Game.newGame();
        GameState.itemBag.removeAllElements();
        Game.use(18, 19, 1);
        assertTrue(GameCanvas.messagePending);
        Game.settle();
        // The first chest on map 0 gives two of item 2 with a message.
        assertEquals(2, GameState.countItem(GameState.itemBag, GameState.items, 2));
        Game.use(18, 19, 1);
        // Opened a second time it shows no message and gives nothing more.
        assertFalse(GameCanvas.messagePending);
        assertEquals(2, GameState.countItem(GameState.itemBag, GameState.items, 2));
        GameState.warp(1, 20, 11);
        Game.until(GameCanvas.STATE_50, 100);
        Game.settle();
        Game.use(20, 11, 1);
        Game.settle();
        assertEquals(1, GameState.countItem(GameState.equipmentBag, GameState.equipment, 3));
        // Chest flags are indexed by map first, then by chest.
        assertEquals(1, ResourceLoader.chestFlags[1][1]);
    }

    @Test
    public void paidWaysStayClosedUnpaid() throws Exception {
        Game.newGame();
        // Each row holds a position, the third use argument, the purchase index expected at the
        // offer, and the npc flag that opening the way would set.
        int[][] people = {{3, 5, 0, 6, 6}, {6, 17, 1, 7, 7}, {16, 15, 1, 8, 8}};
        for (int i = 0; i < people.length; ++i) {
            int[] p = people[i];
            Game.use(p[0], p[1], p[2]);
            // Fire is pressed up to 20 times, 25 frames apart, until the offer's state 99 comes
            // up.
            for (int k = 0; k < 20 && GameCanvas.currentState != 99; ++k) {
                Game.press(GameCanvas.KEY_FIRE);
                Game.frames(25);
            }
            assertEquals(p[3], GameCanvas.purchaseIndex);
            Game.pay();
            Game.settle();
            // After Game.pay() and settle, both the npc flag and the save flag are still 0.
            assertEquals(0, ResourceLoader.npcFlags[p[4]]);
            assertEquals(0, GameCanvas.saveFlags[p[3]]);
        }
        Game.standAt(3, 5, 0);
        step(GameCanvas.KEY_UP);
        // The first way, above (3,5), is still blocked: the row stays 5.
        assertEquals(5, GameState.map.getTileY());
    }

    @Test
    public void doorsLoadTheOtherMapWithItsNameAndMusic() throws Exception {
        Game.newGame();
        Game.standAt(9, 20, 1);
        step(GameCanvas.KEY_DOWN);
        // Stepping down from (9,20) on map 0 runs the door through STATE_15, STATE_1 and STATE_50.
        Game.until(GameCanvas.STATE_15, 5);
        Game.until(GameCanvas.STATE_1, 40);
        Game.until(GameCanvas.STATE_50, 80);
        assertEquals(1, GameState.mapIndex);
        assertEquals(9, GameState.map.getTileX());
        assertEquals(1, GameState.map.getTileY());
        // The second map arrives with its entry tile (9,1) and music 5.
        assertEquals(5, Notifier.musicId);
        Game.until(GameCanvas.STATE_7, 40);
        step(GameCanvas.KEY_DOWN);
        step(GameCanvas.KEY_DOWN);
        // Two steps down trigger a one-time message on the new map.
        assertTrue(GameCanvas.messagePending);
        Game.settle();
        step(GameCanvas.KEY_UP);
        step(GameCanvas.KEY_DOWN);
        assertFalse(GameCanvas.messagePending);
        // Event flag 12 marks it as seen, so walking back over the tile shows nothing.
        assertEquals(1, ResourceLoader.eventFlags[12]);
    }

    @Test
    public void questsAreAddedAndCompletedByEvents() throws Exception {
        Game.newGame();
        Game.use(16, 10, 0);
        Game.settle();
        // Before the quest is taken, talking to (16,10) adds nobody.
        assertEquals(1, GameState.party.length);
        Game.use(4, 10, 0);
        Game.settle();
        assertTrue(GameState.questList.contains("4"));
        Game.use(16, 10, 0);
        Game.settle();
        // With quest 4 held, the same talk adds a member, removes the quest, counts one completed
        // event and sets npc flag 4.
        assertEquals(2, GameState.party.length);
        assertFalse(GameState.questList.contains("4"));
        assertEquals(1, GameState.completedEvents);
        assertEquals(1, ResourceLoader.npcFlags[4]);
        Game.use(12, 7, 0);
        Game.settle();
        GameState.warp(1, 14, 18);
        Game.until(GameCanvas.STATE_50, 100);
        Game.settle();
        Game.use(14, 18, 0);
        Game.settle();
        assertEquals(4, GameState.party.length);
        assertEquals(3, GameState.party[3]);
        // The member who joined last, hero 3, no longer stands on the map at (14,17).
        assertEquals(-1, GameState.map.npcAt(14, 17));
        GameState.startBattle(new int[]{4}, false, false);
        Game.winBattle();
        // A won battle against enemy 4 returns to walking on the map.
        Game.until(GameCanvas.STATE_7, 20);
    }

    @Test
    public void fieldStepsStartBattlesUnlessTurnedOffAfterPurchase() throws Exception {
        Game.newGame();
        GameState.warp(1, 9, 6);
        Game.until(GameCanvas.STATE_50, 100);
        Game.settle();
        Game.press(GameCanvas.KEY_0);
        // KEY_0 does nothing while save flag 3 is 0.
        assertFalse(world().noEncounterEnabled);
        GameCanvas.saveFlags[3] = 1;
        Game.press(GameCanvas.KEY_0);
        // With save flag 3 set, KEY_0 turns encounters off, and 40 alternating steps stay on the
        // map in STATE_7.
        assertTrue(world().noEncounterEnabled);
        for (int i = 0; i < 40; ++i) {
            step(i % 2 == 0 ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_LEFT);
        }
        assertEquals(GameCanvas.STATE_7, GameCanvas.currentState);
        // This press comes before flag 3 is cleared, since with the flag at 0 KEY_0 would do
        // nothing.
        Game.press(GameCanvas.KEY_0);
        GameCanvas.saveFlags[3] = 0;
        for (int i = 0; i < 40 && GameCanvas.currentState == GameCanvas.STATE_7; ++i) {
            step(i % 2 == 0 ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_LEFT);
        }
        Game.until(GameCanvas.STATE_22, 20);
        assertFalse(MenuScreen.eventBattle);
        // Walking with encounters on reaches a battle that is neither an event battle nor empty.
        assertTrue(MenuScreen.enemyCount >= 1);
    }

    @Test
    public void sparringWonOrLostEndsOnTheMapHealed() throws Exception {
        Game.newGame();
        // Round 0 wins and round 1 loses, and either way hero 0 ends at full hp.
        for (int round = 0; round < 2; ++round) {
            Game.use(12, 17, 1);
            Game.fireWhile(GameCanvas.STATE_10, 5);
            Game.press(GameCanvas.KEY_FIRE);
            Game.until(GameCanvas.STATE_22, 20);
            assertTrue(MenuScreen.eventBattle);
            if (round == 0) {
                Game.winBattle();
            } else {
                Game.loseBattle();
            }
            Game.settle();
            assertEquals(GameState.heroes[0].getMaxHp(), GameState.heroes[0].hp);
        }
    }

    // A new game, then the boss's talk on the field.
    static void toTheBoss() throws Exception {
        Game.newGame();
        GameState.warp(1, 12, 26);
        Game.until(GameCanvas.STATE_50, 100);
        Game.settle();
        Game.use(12, 26, 1);
        Game.fireWhile(GameCanvas.STATE_10, 10);
    }

    @Test
    public void bossWonLeadsToTheEnding() throws Exception {
        toTheBoss();
        Game.until(GameCanvas.STATE_22, 20);
        assertTrue(MenuScreen.bossBattle);
        assertFalse(MenuScreen.eventBattle);
        Game.winBattle();
        // Up to 200 frames, with fire pressed on each pending message, until the ending state.
        for (int i = 0; i < 200 && GameCanvas.currentState != GameCanvas.STATE_18; ++i) {
            if (GameCanvas.messagePending) {
                Game.press(GameCanvas.KEY_FIRE);
            }
            Game.frames(1);
        }
        assertEquals(GameCanvas.STATE_18, GameCanvas.currentState);
        assertEquals(1, GameState.completedEvents);
        Game.press(GameCanvas.KEY_FIRE);
        Game.until(GameCanvas.STATE_2, 40);
    }

    @Test
    public void bossLostIsGameOver() throws Exception {
        toTheBoss();
        Game.loseBattle();
        // Losing the boss fight goes straight to state 99.
        assertEquals(99, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        Game.fight();
        Game.until(GameCanvas.STATE_8, 20);
        Game.press(GameCanvas.KEY_FIRE);
        Game.until(GameCanvas.STATE_2, 40);
    }

    @Test
    public void savedTownLoadsBackFromTheTitle() throws Exception {
        Game.newGame();
        Game.use(18, 19, 1);
        Game.settle();
        Game.use(4, 10, 0);
        Game.settle();
        Game.standAt(7, 14, 2);
        GameCanvas.instance.saveSlot(0);
        Game.newGame();
        // A new game clears the chest flag, so the value read after loading can only come from the
        // save.
        assertEquals(0, ResourceLoader.chestFlags[0][0]);
        Game.toTitle();
        GameCanvas.stateCounter = 0;
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.until(GameCanvas.STATE_7, 100);
        assertEquals(7, GameState.map.getTileX());
        assertEquals(14, GameState.map.getTileY());
        assertEquals(1, ResourceLoader.chestFlags[0][0]);
        // The load brings back the position, the chest flag, event flag 4 and quest 4 together.
        assertEquals(1, ResourceLoader.eventFlags[4]);
        assertTrue(GameState.questList.contains("4"));
        Game.settle();
    }

    @Test
    public void scriptsJumpAndWaitForTheirScreens() throws Exception {
        Game.newGame();
        // Script steps after two header fields: go:2 lands past flag:1:5, msg:a waits for fire,
        // the if on flag 1 being 0 skips flag:2:7, and flag:3:1 runs last.
        GameState.events[0] = TextSplitter.split("t|null|go:2|flag:1:5|msg:a|if:flag:1:0:5|flag:2:7|flag:3:1", "|");
        GameState.startEvent(0);
        Game.frames(1);
        assertTrue(GameCanvas.messagePending);
        assertEquals(0, ResourceLoader.eventFlags[1]);
        assertFalse(ResourceLoader.menuEnabled);
        Game.frames(3);
        // Three frames later flag 3 is still 0: the script waits on its message.
        assertEquals(0, ResourceLoader.eventFlags[3]);
        Game.press(GameCanvas.KEY_FIRE);
        Game.frames(1);
        assertEquals(0, ResourceLoader.eventFlags[2]);
        assertEquals(1, ResourceLoader.eventFlags[3]);
        assertTrue(ResourceLoader.menuEnabled);
        // Reloads the event data, since events[0] was overwritten above.
        GameState.loadEventData();
    }
}
