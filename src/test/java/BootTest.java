import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

    @Test
    public void launchReachesTitle() throws Exception {
        Game.start();
        Game.until(GameCanvas.STATE_12, 100);
        Game.press(GameCanvas.KEY_SOFT_LEFT);
        Game.until(GameCanvas.STATE_2, 100);
        assertEquals(100, Notifier.volume);
    }
}
