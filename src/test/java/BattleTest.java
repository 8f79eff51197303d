/*
 * Drives the battle screen end to end through the shared Game harness. Most tests start a new
 * game, open a battle with chosen monster ids, then press keys and paint frames while reading
 * static fields of MenuScreen, GameState and Notifier. That state is shared by every test in the
 * JVM, so tests that change globals such as the exp multiplier or the event table put them back
 * before they end. play() waits out the turn phase, and allMessages() flattens the current
 * messages for assertion text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The battle.
public class BattleTest {

    /**
     * Per-battle fields such as actor and order are read from this instance, while phase, messages
     * and enemies are static on MenuScreen.
     */
    static MenuScreen battle() {
        return GameCanvas.instance.battle;
    }

    // A new game with 陈谏 and 南宫滟, then a battle with the given monsters.
    static void start(int[] enemies) throws Exception {
        // Every battle starts from the same party of heroes 0 and 1, whatever the intro left
        // behind.
        Game.newGame();
        GameState.party = new byte[]{0, 1};
        // The two false flags give an ordinary encounter; the music test passes true as the second
        // argument to get the boss music.
        GameState.startBattle(enemies, false, false);
        // Fails with an AssertionError if the battle state is not reached within 20 frames.
        Game.until(GameCanvas.STATE_22, 20);
    }

    // Frames until the messages are shown and the phase is back to the commands (or another).
    static void play() {
        // The 2000-frame bound keeps a stuck battle from hanging the test; the loop ends once no
        // messages remain and the phase has left TURNS.
        for (int i = 0; i < 2000 && (MenuScreen.messages != null || MenuScreen.phase == MenuScreen.TURNS); ++i) {
            Game.frames(1);
        }
    }

    static String allMessages() {
        StringBuffer b = new StringBuffer();
        // The null check in the condition yields "" when there are no messages; otherwise each one
        // is followed by '/', so messages "a" and "b" give "a/b/".
        for (int i = 0; MenuScreen.messages != null && i < MenuScreen.messages.length; ++i) {
            b.append(MenuScreen.messages[i]).append('/');
        }
        return b.toString();
    }

    @Test
    public void encounterAndBossPlayTheirMusic() throws Exception {
        start(new int[]{4});
        assertEquals(Notifier.battleMusic, Notifier.musicId);
        // A boss battle is started while the first battle is still open, passing through STATE_23
        // before it returns to the battle state.
        GameState.startBattle(new int[]{7}, true, false);
        Game.until(GameCanvas.STATE_23, 5);
        Game.until(GameCanvas.STATE_22, 20);
        assertEquals(Notifier.bossMusic, Notifier.musicId);
    }

    @Test
    public void attackTakesATargetAndEveryoneActsFastestFirst() throws Exception {
        start(new int[]{4, 5});
        // Speed 99 makes enemy 0 act before everyone else, and the 1000 hp lets enemy 1 survive
        // the round so the hit can be measured against 1000.
        MenuScreen.enemies[0].baseSpeed = 99;
        MenuScreen.enemies[1].hp = 1000;
        MenuScreen.enemies[1].start[0] = 1000;
        MenuScreen.enemies[1].setLevel(1);
        // Fire on the first command opens enemy targeting.
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(MenuScreen.ENEMY_TARGET, MenuScreen.phase);
        // Right moves the target to the second enemy; confirming hands the command to ally 1.
        Game.press(GameCanvas.KEY_RIGHT);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(1, battle().actor);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_RIGHT);
        Game.press(GameCanvas.KEY_FIRE);
        // Once both allies have chosen, the round runs in TURNS.
        assertEquals(MenuScreen.TURNS, MenuScreen.phase);
        // The fast enemy's entry comes first, and all four combatants are in order.
        assertEquals(100, battle().order[0]);
        assertEquals(4, battle().order.length);
        // The message text is passed as the failure message, so a mismatch shows every message.
        assertTrue(allMessages(), allMessages().startsWith("\u91ce\u72fc\u653b\u51fb"));
        play();
        assertTrue(MenuScreen.enemies[1].hp < 1000);
        // After the round the command passes back to ally 0.
        assertEquals(MenuScreen.COMMAND, MenuScreen.phase);
        assertEquals(0, battle().actor);
    }

    @Test
    public void skillsCostMpAndTheLoweringLastsUntilTheBattleEnds() throws Exception {
        start(new int[]{6});
        Hero enemy = MenuScreen.enemies[0];
        enemy.hp = 1000;
        int attack = enemy.getAttack();
        Hero nangong = GameState.heroes[1];
        int mp = nangong.mp;
        // Hero 0 starts at 30 hp, so the next check shows the hit it takes is smaller than the
        // attack recorded before the lowering.
        GameState.heroes[0].hp = 30;
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        play();
        // Exactly one use of skills[3] has been charged to hero 1.
        assertEquals(mp - GameState.skills[3].mpCost, nangong.mp);
        assertTrue(enemy.getAttack() < attack);
        assertTrue(GameState.heroes[0].hp > 30 - attack);
        // With 1 hp the enemy falls to Game.fight, and back on the map its attack is the recorded
        // value again, so the lowering ends with the battle.
        enemy.hp = 1;
        Game.fight();
        Game.until(GameCanvas.STATE_7, 20);
        assertEquals(attack, enemy.getAttack());
        // Speed 999 lets hero 0 act before either enemy of the next battle.
        GameState.heroes[0].baseSpeed = 999;
        GameState.startBattle(new int[]{4, 6}, false, false);
        Game.until(GameCanvas.STATE_22, 20);
        MenuScreen.enemies[0].hp = 1;
        int hp = MenuScreen.enemies[1].hp;
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        // The skill has taken the first enemy to 0 while the second keeps its hp, so only the
        // chosen target was hit.
        assertEquals(0, MenuScreen.enemies[0].hp);
        assertEquals(hp, MenuScreen.enemies[1].hp);
        MenuScreen.enemies[1].hp = 1;
        Game.fight();
        Game.until(GameCanvas.STATE_7, 20);
        // With 0 mp the same skill pick leaves a message in messages[0] instead of acting.
        GameState.heroes[0].mp = 0;
        GameState.startBattle(new int[]{4}, false, false);
        Game.until(GameCanvas.STATE_22, 20);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals("\u6cd5\u529b\u4e0d\u8db3", MenuScreen.messages[0]);
    }

    @Test
    public void battleOnlyItemsWorkInBattle() throws Exception {
        start(new int[]{4});
        // Attack 1 keeps the enemy's hit small, so the heal check below has a margin of 10.
        MenuScreen.enemies[0].baseAttack = 1;
        // The bag holds a single items[5], so using it must leave the bag empty.
        GameState.itemBag.removeAllElements();
        GameState.addItem(GameState.itemBag, GameState.items, 5, 1, false);
        GameState.heroes[1].hp = 1;
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_DOWN);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        // Using this item asks for an ally target; right picks hero 1, who is at 1 hp.
        assertEquals(MenuScreen.ALLY_TARGET, MenuScreen.phase);
        Game.press(GameCanvas.KEY_RIGHT);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        play();
        assertTrue(GameState.heroes[1].hp > GameState.heroes[1].getMaxHp() - 10);
        assertEquals(0, GameState.itemBag.size());
    }

    @Test
    public void shopSellsAtDoublePriceWithoutATurnAndOffersMoney() throws Exception {
        start(new int[]{4});
        GameState.itemBag.removeAllElements();
        // Buying the first item drops money from 150 to 50, a charge of 100.
        GameState.money = 150;
        for (int i = 0; i < 3; ++i) {
            Game.press(GameCanvas.KEY_DOWN);
        }
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(GameCanvas.STATE_49, GameCanvas.currentState);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        assertEquals(50, GameState.money);
        assertEquals(1, GameState.countItem(GameState.itemBag, GameState.items, 0));
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        Game.press(GameCanvas.KEY_FIRE);
        // The later presses reach the purchase screen (99) with purchaseIndex 15; an unpaid pay
        // returns to the shop and leaves money at 50.
        assertEquals(99, GameCanvas.currentState);
        assertEquals(15, GameCanvas.purchaseIndex);
        Game.pay();
        assertEquals(GameCanvas.STATE_49, GameCanvas.currentState);
        assertEquals(50, GameState.money);
        // Leaving the shop puts ally 0 back at the command menu, so no turn was spent.
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_22, GameCanvas.currentState);
        assertEquals(MenuScreen.COMMAND, MenuScreen.phase);
        assertEquals(0, battle().actor);
    }

    @Test
    public void victorySharesMultipliedExpAndMoneyAndStopsAtTheCap() throws Exception {
        start(new int[]{4, 4});
        // The multiplier is static, so it is set back to 1 at the end.
        GameState.expMultiplier = 2;
        GameState.heroes[0].setLevel(29);
        // Hero 0 is one exp short of the next level, and each enemy gives 5000 exp, far more than
        // one level's worth.
        GameState.heroes[0].exp = GameState.heroes[0].expToNext - 1;
        int money = GameState.money;
        for (int i = 0; i < 2; ++i) {
            MenuScreen.enemies[i].hp = 1;
            MenuScreen.enemies[i].baseSpeed = 0;
            MenuScreen.enemies[i].expReward = 5000;
        }
        // Up to 100 fire presses attack until the battle state is left; speed 0 and 1 hp make the
        // enemies fall before they act.
        for (int i = 0; i < 100 && GameCanvas.currentState == GameCanvas.STATE_22; ++i) {
            Game.press(GameCanvas.KEY_FIRE);
        }
        assertEquals(money + 40, GameState.money);
        // Despite the surplus exp the hero stops at level 30, the level cap.
        assertEquals(30, GameState.heroes[0].level);
        assertEquals(99, GameCanvas.currentState);
        assertEquals(5, GameCanvas.purchaseIndex);
        // After the unpaid purchase screen the battle moves to CLOSE and then to the map state.
        Game.pay();
        assertEquals(MenuScreen.CLOSE, MenuScreen.phase);
        Game.until(GameCanvas.STATE_7, 20);
        assertEquals(4, Notifier.musicId);
        GameState.expMultiplier = 1;
    }

    @Test
    public void defeatOffersTheReviveThenGameOver() throws Exception {
        start(new int[]{4});
        // Losing opens the purchase screen with purchaseIndex 9; an unpaid pay goes on to the
        // defeat phase, its message and the defeat music.
        Game.loseBattle();
        assertEquals(99, GameCanvas.currentState);
        assertEquals(9, GameCanvas.purchaseIndex);
        Game.pay();
        assertEquals(MenuScreen.DEFEAT, MenuScreen.phase);
        assertEquals("\u6218\u6597\u5931\u8d25\uff01", MenuScreen.messages[0]);
        assertEquals(Notifier.defeatMusic, Notifier.musicId);
        Game.until(GameCanvas.STATE_8, 40);
        // After STATE_8 the outcome is -1, and fire returns to the title.
        assertEquals(-1, MenuScreen.outcome);
        Game.press(GameCanvas.KEY_FIRE);
        Game.until(GameCanvas.STATE_2, 40);
    }

    @Test
    public void theBossSpeaksInsideTheBattle() throws Exception {
        Game.newGame();
        // Event 10 is replaced by a script split on '|' whose last entry starts with fight, so the
        // boss battle opens from a map script.
        GameState.events[10] = TextSplitter.split("b|null|fight:7:1:0:11", "|");
        GameState.startEvent(10);
        Game.until(GameCanvas.STATE_22, 20);
        // One frame after the battle starts, the boss dialog is showing.
        Game.frames(1);
        assertEquals(MenuScreen.DIALOG, MenuScreen.phase);
        assertTrue(MenuScreen.dialogActive);
        Game.fireWhile(GameCanvas.STATE_22, 0);
        // Up to five fire presses, each followed by 25 frames, page through the dialog until the
        // phase changes.
        for (int i = 0; i < 5 && MenuScreen.phase == MenuScreen.DIALOG; ++i) {
            Game.press(GameCanvas.KEY_FIRE);
            Game.frames(25);
        }
        assertEquals(MenuScreen.COMMAND, MenuScreen.phase);
        assertFalse(MenuScreen.dialogActive);
        // Reloads the event table, since the replaced event 10 would otherwise stay in the shared
        // static array for later tests.
        GameState.loadEventData();
    }

    @Test
    public void damageHasAFloorAndLevelsStopAtTheCap() throws Exception {
        Game.start();
        Hero weak = new Hero(4, GameState.heroData[4]);
        Hero wall = new Hero(7, GameState.heroData[7]);
        wall.baseDefense = 9999;
        // Against defense 9999 the damage is still 1, the floor.
        assertEquals(1, wall.damage(weak, 100));
        Hero hero = new Hero(0, GameState.heroData[0]);
        // The second argument of gainExp caps the level at 30 however much exp is given.
        assertTrue(hero.gainExp(1000000, 30));
        assertEquals(30, hero.level);
        hero.setLevel(58);
        // setLevel clamps to 60: level 58 plus 5 gives 60, not 63.
        hero.setLevel(hero.level + 5);
        assertEquals(60, hero.level);
    }
}
