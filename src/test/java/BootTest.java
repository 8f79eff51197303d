/*
 * Checks the title menu and its sub-screens. Each test either sets the highlighted entry through
 * GameCanvas.stateCounter or enters a state directly, presses keys, then reads state, counters,
 * the Notifier volume or single pixels of the off-screen image. Every test starts from
 * Game.toTitle, so the outcome does not depend on test order. Tests that change the volume set it
 * back to 100 because Notifier is static.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The title menu and its screens.
public class BootTest {

    /**
     * Reads one pixel into a one-element array and masks off alpha, so 0xff00ffff becomes
     * 0x00ffff.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * stateCounter is the highlighted title entry; fire opens it, and the extra frame paints the
     * new screen.
     */
    static void title(int entry) throws Exception {
        Game.toTitle();
        GameCanvas.stateCounter = entry;
        Game.press(GameCanvas.KEY_FIRE);
        Game.frames(1);
    }

    @Test
    public void soundPromptSoftRightMutes() throws Exception {
        Game.toTitle();
        // STATE_12 is the sound prompt, where soft-right turns the sound off before the title
        // appears.
        GameCanvas.setState(GameCanvas.STATE_12);
        Game.frames(1);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(0, Notifier.volume);
        Game.until(GameCanvas.STATE_2, 100);
        Notifier.setVolume(100);
    }

    @Test
    public void titleMenuCyclesOverSevenEntries() throws Exception {
        Game.toTitle();
        GameCanvas.stateCounter = 0;
        // Left from entry 0 wraps to 6, so there are seven entries, 0 to 6; right wraps back, and
        // KEY_6 moves like right.
        Game.press(GameCanvas.KEY_LEFT);
        assertEquals(6, GameCanvas.stateCounter);
        Game.press(GameCanvas.KEY_RIGHT);
        assertEquals(0, GameCanvas.stateCounter);
        Game.press(GameCanvas.KEY_6);
        assertEquals(1, GameCanvas.stateCounter);
    }

    @Test
    public void volumeStepsByTwentyWithinBoundsAndTheBarFollows() throws Exception {
        title(2);
        assertEquals(GameCanvas.STATE_4, GameCanvas.currentState);
        // Right leaves the volume at its upper bound of 100, and the bar's colour then reaches x
        // 185.
        Game.press(GameCanvas.KEY_RIGHT);
        assertEquals(100, Notifier.volume);
        assertEquals(65611, pixel(50 + 135, 127));
        Game.press(GameCanvas.KEY_LEFT);
        Game.press(GameCanvas.KEY_LEFT);
        // Two lefts give 60, so each step is 20, and the bar no longer reaches x 150.
        assertEquals(60, Notifier.volume);
        assertFalse(pixel(50 + 100, 127) == 65611);
        for (int i = 0; i < 5; ++i) {
            Game.press(GameCanvas.KEY_LEFT);
        }
        // Five lefts from 60 would reach -40, but the volume stops at 0.
        assertEquals(0, Notifier.volume);
        Notifier.setVolume(100);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.currentState);
    }

    @Test
    public void helpAndAboutPagesStopAtTheEnds() throws Exception {
        title(3);
        assertEquals(GameCanvas.STATE_5, GameCanvas.currentState);
        // Left on page 0 stays at 0, and ten rights stop on the last page, 5.
        Game.press(GameCanvas.KEY_LEFT);
        assertEquals(0, GameCanvas.stateCounter);
        for (int i = 0; i < 10; ++i) {
            Game.press(GameCanvas.KEY_RIGHT);
        }
        assertEquals(5, GameCanvas.stateCounter);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.currentState);
        title(4);
        assertEquals(GameCanvas.STATE_6, GameCanvas.currentState);
        // The about screen stops at page 1 after two rights.
        Game.press(GameCanvas.KEY_RIGHT);
        Game.press(GameCanvas.KEY_RIGHT);
        assertEquals(1, GameCanvas.stateCounter);
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.currentState);
    }

    @Test
    public void moreGamesPagesAndDownloadRequest() throws Exception {
        final String[] requested = new String[1];
        // The listener records the text of any message the emulator shows, which is how the
        // download request is seen.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requested[0] = text;
            }
        });
        title(6);
        assertEquals(60, GameCanvas.currentState);
        for (int i = 0; i < 4; ++i) {
            Game.press(GameCanvas.KEY_RIGHT);
        }
        // Four rights stop on the last page, 2; one left goes back to page 1 before soft-left.
        assertEquals(2, GameCanvas.stateCounter);
        Game.press(GameCanvas.KEY_LEFT);
        Game.press(GameCanvas.KEY_SOFT_LEFT);
        // The message may arrive on another thread, so the test polls for up to 40 × 50 ms.
        for (int i = 0; i < 40 && requested[0] == null; ++i) {
            Thread.sleep(50);
        }
        // The request text ends with the game URL of page 1.
        assertTrue(requested[0], requested[0].endsWith(GameMIDlet.gameUrls[1]));
        Game.press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.currentState);
    }
}
