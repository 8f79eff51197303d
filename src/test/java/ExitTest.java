import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The title's exit entry ends the MIDlet (a JVM of its own).
public class ExitTest {

    @Test
    public void exitShowsItsTextThenEndsTheMidlet() throws Exception {
        Game.toTitle();
        GameCanvas.stateCounter = 5;
        Game.press(GameCanvas.KEY_FIRE);
        Game.frames(12);
        assertFalse(GameMIDlet.instance.running);
        Thread.sleep(300);
        assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
