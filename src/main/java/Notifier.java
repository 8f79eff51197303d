/*
 * Plays background music through MMAPI, holding at most one Player in static state. play always
 * closes the current player first, then records the id and loop count even when muted, so
 * setVolume can start the same track once the volume rises above zero. pause and resume act on the
 * live player without releasing it, while stop releases it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music: one MIDI player at a time from /snd/<id>.mid. Without a sound device it stays silent.
public class Notifier {

    static final byte battleMusic = 1;
    static final byte bossMusic = 2;
    static final byte defeatMusic = 3;
    static int volume = 100;
    static Player player;
    static int musicId = -1;
    static int loops;

    // loopCount -1 loops forever; what played before stops.
    public static void play(int id, int loopCount) {
        stop();
        musicId = id;
        loops = loopCount;
        // musicId and loops are already stored, so a later setVolume above zero starts this track.
        if (volume == 0) {
            return;
        }
        try {
            InputStream in = Notifier.class.getResourceAsStream("/snd/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            applyVolume();
            player.start();
        } catch (Throwable e) {
            // Any failure, from a missing resource to a device without MIDI, leaves no player but
            // keeps musicId, so a later setVolume tries again.
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static void setVolume(int level) {
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        volume = Math.max(0, Math.min(100, level));
        if (volume == 0) {
            stop();
        } else if (player == null && musicId >= 0) {
            play(musicId, loops);
        } else {
            applyVolume();
        }
    }

    private static void applyVolume() {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    public static void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public static void resume() {
        if (player != null) {
            try {
                player.start();
            } catch (Throwable e) {
            }
        }
    }
}
