/*
 * Follows a fresh launch: white first frame, then black, the sound prompt and the title. It then
 * checks the data, sound and storage that loading prepared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// From launch to the title menu (a JVM of its own, so that it sees the first frames).
public class LaunchTest {

    @Test
    public void launchLoadsEverythingAndReachesTheTitle() throws Exception {
        Game.start();
        Game.frames(1);
        // 16777215 is 0xffffff, white at pixel (2, 2).
        assertEquals(16777215, BootTest.pixel(2, 2));
        Game.until(GameCanvas.STATE_NEG1, 40);
        Game.frames(1);
        assertEquals(0, BootTest.pixel(2, 2));
        Game.until(GameCanvas.STATE_12, 40);
        // Soft-left at the sound prompt keeps the volume at 100 and passes through STATE_20 on the
        // way to the title.
        Game.press(GameCanvas.KEY_SOFT_LEFT);
        Game.until(GameCanvas.STATE_20, 5);
        Game.until(GameCanvas.STATE_2, 100);
        assertEquals(100, Notifier.volume);
        assertEquals("sms://10658000", SmsSender.address);
        assertNotNull(GameCanvas.instance.battle);
        assertEquals(22, GameState.items.length);
        assertTrue(GameState.equipment.length >= 92);
        assertEquals(GameState.events.length, ResourceLoader.eventFlags.length);
        // Passing false means the store is not created, so it must already exist from launch,
        // holding 4 records.
        RecordStore store = RecordStore.openRecordStore("moshou", false);
        assertEquals(4, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(30, MenuScreen.levelCap);
    }
}
