import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts GameMIDlet under MicroEmulator's headless device once per test JVM, stops its frame loop,
// and lets the tests press keys and paint frames into an off-screen image.
public class Game {

    static Image screen;

    static synchronized void start() throws Exception {
        if (screen != null) {
            return;
        }
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
        for (int i = 0; i < 100 && (GameMIDlet.instance == null || !GameMIDlet.instance.running); ++i) {
            Thread.sleep(50);
        }
        GameMIDlet.instance.running = false;
        Thread.sleep(300);
        screen = Image.createImage(240, 320);
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; ++i) {
            GameCanvas.instance.paint(g);
        }
    }

    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        frames(1);
    }

    // Paints frames until a frame was painted in the state; fails after max frames.
    static void until(int state, int max) {
        for (int i = 0; i < max && GameCanvas.currentState != state; ++i) {
            frames(1);
        }
        if (GameCanvas.currentState != state) {
            throw new AssertionError("state " + GameCanvas.currentState + ", expected " + state);
        }
    }

    // From launch to the title menu, sound off.
    static void toTitle() throws Exception {
        start();
        if (GameCanvas.currentState < GameCanvas.STATE_2 || GameCanvas.currentState == GameCanvas.STATE_12) {
            until(GameCanvas.STATE_12, 100);
            press(GameCanvas.KEY_SOFT_RIGHT);
            until(GameCanvas.STATE_2, 100);
        }
        GameCanvas.messagePending = false;
        GameCanvas.callbackTarget = null;
        GameCanvas.setState(GameCanvas.STATE_2);
        frames(1);
    }

    // Puts the leader on a tile of the current map, facing direction (0 up, 1 down, 2 left, 3 right).
    static void standAt(int x, int y, int direction) {
        GameState.map.pixelX = x * 16;
        GameState.map.pixelY = (y + 1) * 16;
        GameState.map.direction = direction;
        GameCanvas.instance.state.walkLeft = 0;
    }

    // Fire pressed until the state is left or max presses.
    static void fireWhile(int state, int max) {
        for (int i = 0; i < max && GameCanvas.currentState == state; ++i) {
            press(GameCanvas.KEY_FIRE);
            frames(25);
        }
    }

    // Presses fire through dialogs and messages until the map is idle (state 7, no script).
    static void settle() {
        for (int i = 0; i < 500; ++i) {
            if (GameCanvas.messagePending || GameCanvas.currentState == GameCanvas.STATE_10) {
                press(GameCanvas.KEY_FIRE);
                frames(25);
            } else if (GameCanvas.currentState == GameCanvas.STATE_7 && GameState.script == null) {
                return;
            } else {
                frames(1);
            }
        }
        throw new AssertionError("not settled: state " + GameCanvas.currentState);
    }

    // A new game from the title, its intro skipped, on the town map.
    static void newGame() throws Exception {
        toTitle();
        GameCanvas.stateCounter = 1;
        press(GameCanvas.KEY_FIRE);
        until(GameCanvas.STATE_45, 200);
        press(GameCanvas.KEY_SOFT_LEFT);
        settle();
    }

    // Fire on the person or chest in front of the leader standing at x, y facing direction.
    static void use(int x, int y, int direction) {
        standAt(x, y, direction);
        press(GameCanvas.KEY_FIRE);
        frames(1);
    }

    // Fire through the battle (attack, first target) until it closes.
    static void fight() {
        until(GameCanvas.STATE_22, 20);
        for (int i = 0; i < 2000 && GameCanvas.currentState == GameCanvas.STATE_22; ++i) {
            press(GameCanvas.KEY_FIRE);
        }
    }

    // The battle won at once: every enemy down to 1 hp and weak.
    static void winBattle() {
        until(GameCanvas.STATE_22, 20);
        for (int i = 0; i < MenuScreen.enemyCount; ++i) {
            MenuScreen.enemies[i].hp = 1;
            MenuScreen.enemies[i].baseSpeed = 0;
        }
        fight();
    }

    // The battle lost: every ally down to 1 hp, the enemies strong.
    static void loseBattle() {
        until(GameCanvas.STATE_22, 20);
        for (int i = 0; i < MenuScreen.enemyCount; ++i) {
            MenuScreen.enemies[i].hp = 9999;
            MenuScreen.enemies[i].baseAttack = 9999;
        }
        for (int i = 0; i < MenuScreen.allyCount; ++i) {
            MenuScreen.allies[i].hp = 1;
        }
        fight();
    }

    // On the purchase screen (99): soft-left sends the SMS; frames until the screen closes.
    static void pay() throws Exception {
        press(GameCanvas.KEY_SOFT_LEFT);
        for (int i = 0; i < 1000 && GameCanvas.currentState == 99; ++i) {
            frames(1);
            Thread.sleep(2);
        }
    }
}
