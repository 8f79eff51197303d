import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ResourceLoader {

    // One per event, per map and chest (1: opened), per NPC (1: hidden); all saved in the slots.
    static short[] eventFlags = new short[0];
    static short[][] chestFlags = new short[0][];
    static short[] npcFlags = new short[0];
    // The soft keys open the game menu and the mall on the map; off while an event script runs.
    static boolean menuEnabled = true;

    public static String readText(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + path);
        }
    }

    // The non-empty lines of a text resource.
    public static String[] readLines(String path) {
        String[] lines = TextSplitter.split(readText(path), "\n");
        int count = 0;
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = lines[i].trim();
            if (lines[i].length() > 0) {
                lines[count++] = lines[i];
            }
        }
        String[] out = new String[count];
        System.arraycopy(lines, 0, out, 0, count);
        return out;
    }
}
