import java.util.Vector;

// One map of /maps.txt: its tiles (16 px, one character each), people, chests, doors and step
// triggers, and the leader's place on it.
public class GameMap {

    static final int TILE = 16;
    // Tile characters; the tile image is 200 + the index. Walls and water block.
    static final String TILES = ".#~=";

    // Its place in GameState.maps.
    int index;
    String name;
    int musicId;
    int scrollMode;
    // Monster lines of /heroes.txt met on this map; null where there are no battles.
    int[] encounterData;
    String[] rows;
    int width;
    int height;
    // {npc id, x, y, look, event, hidden at start}
    Vector npcs = new Vector();
    // {x, y, bag kind, id, count, golden}
    Vector chests = new Vector();
    // {x, y, map, x, y}
    Vector doors = new Vector();
    // {x, y, event}
    Vector steps = new Vector();
    // The leader: pixelX is the left edge, pixelY the feet (bottom edge) of the tile it stands on.
    int pixelX;
    int pixelY;
    int direction;
    boolean visible = true;
    boolean dirty;

    public int getTileX() {
        return pixelX / TILE;
    }

    public int getTileY() {
        return pixelY / TILE - 1;
    }

    // The view origin that centres x and keeps the screen inside the map.
    public int clampX(int x) {
        return Math.max(0, Math.min(x - GameCanvas.SCREEN_WIDTH / 2, width * TILE - GameCanvas.SCREEN_WIDTH));
    }

    public int clampY(int y) {
        return Math.max(0, Math.min(y - GameCanvas.SCREEN_HEIGHT / 2, height * TILE - GameCanvas.SCREEN_HEIGHT));
    }

    char tileAt(int x, int y) {
        return rows[y].charAt(x);
    }

    // Index of the entry of list standing at x, y; -1 when none.
    static int find(Vector list, int x, int y) {
        for (int i = 0; i < list.size(); ++i) {
            int[] e = (int[]) list.elementAt(i);
            if (e[0] == x && e[1] == y) {
                return i;
            }
        }
        return -1;
    }

    // The shown person at x, y; -1 when none.
    int npcAt(int x, int y) {
        for (int i = 0; i < npcs.size(); ++i) {
            int[] n = (int[]) npcs.elementAt(i);
            if (n[1] == x && n[2] == y && ResourceLoader.npcFlags[n[0]] == 0) {
                return i;
            }
        }
        return -1;
    }

    boolean blocked(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return true;
        }
        char c = tileAt(x, y);
        return c == '#' || c == '~' || npcAt(x, y) >= 0 || find(chests, x, y) >= 0;
    }
}
