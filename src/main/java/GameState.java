/*
 * Keeps the whole world in static fields. The load methods read pipe-separated resource tables
 * into the item, equipment, skill, hero and event arrays and build the maps, while the bags hold
 * short[]{id, count} entries. loadMapData and loadEventData must run before resetNewGame, which
 * sizes the flags from their results. loadHeroData must run before any battle, which builds its
 * enemies from heroData. Each frame, loadStep runs while loading (state 1), then update and draw
 * run on the map (state 7); arrive, interact and the event script hand off to warp, startEvent and
 * startBattle, which switch the canvas state.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The world: the data tables, the party and its bags, the maps and the running event script.
public class GameState {

    /**
     * Direction index 0 up, 1 down, 2 left, 3 right, the same numbering direction() returns and
     * GameMap.direction holds.
     */
    static final int[] DX = {0, 0, -1, 1};
    static final int[] DY = {-1, 1, 0, 0};
    /**
     * Pixels per frame of a step; it divides GameMap.TILE (16) evenly, so a step takes four frames
     * and walkLeft lands exactly on 0.
     */
    static final int WALK_SPEED = 4;

    static Random rnd = new Random();
    static Hero[] heroes;
    static String[][] heroData;
    /**
     * Hero indexes into heroes; party[0] is the leader drawn on the map, and prepareBattle takes
     * its allies from here in this order.
     */
    static byte[] party = {0};
    static Item[] items;
    static Item[] keyItems;
    static Equipment[] equipment;
    static Skill[] skills;
    /**
     * Each bag holds short[]{id, count} entries, one per id, with the count kept at most 99 by
     * addItem.
     */
    static Vector itemBag = new Vector();
    static Vector equipmentBag = new Vector();
    static Vector keyItemBag = new Vector();
    static int money;
    static int moneyMultiplier = 1;
    static int expMultiplier = 1;
    static int completedEvents;
    static int storyStage;
    static byte mapIndex;
    static GameMap[] maps;
    static GameMap map;
    static String[][] events;
    // Indexes of the active quests' events, as Strings.
    static Vector questList = new Vector();
    // Talk commands said inside the running battle.
    static Vector pendingEvents = new Vector();
    static Object battleScene;
    static boolean gameCleared;
    static boolean initPending;
    static boolean loadPending;
    static boolean loadVisible = true;
    static int loadTileX;
    static int loadTileY;
    static int loadDirection;
    // Where a new game begins: map, x, y.
    static int[] start = new int[3];
    static short[] npcStart;
    static TextSplitter script;

    /**
     * Steps taken on encounter maps since the last battle.
     */
    int stepCounter;
    /**
     * Grows by 4 per loadStep call; the setup work runs only while it is 0.
     */
    int loadProgress;
    boolean mapEntered;
    // Bought with purchase 3: encounters are off; key 0 turns them on and off.
    boolean noEncounterEnabled;
    // The pixels left of the current step.
    int walkLeft;

    /**
     * One row per resource line, each split into its '|' fields.
     */
    static String[][] readTable(String path) {
        String[] lines = ResourceLoader.readLines(path);
        String[][] table = new String[lines.length][];
        for (int i = 0; i < lines.length; ++i) {
            table[i] = TextSplitter.split(lines[i], "|");
        }
        return table;
    }

    static int[] ints(String list) {
        String[] s = TextSplitter.split(list, ",");
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; ++i) {
            out[i] = Integer.parseInt(s[i]);
        }
        return out;
    }

    /**
     * Lines begin with a keyword; npc, chest, door, step and row lines belong to the latest map
     * line above them, so a map line must come first.
     */
    public static void loadMapData() {
        String[][] lines = readTable("/maps.txt");
        Vector list = new Vector();
        Vector npcList = new Vector();
        GameMap m = null;
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; ++i) {
            String[] f = lines[i];
            // v holds the fields after the keyword as ints; map and row lines skip the fill
            // because their fields are text.
            int[] v = new int[f.length - 1];
            for (int j = 1; j < f.length && !f[0].equals("map") && !f[0].equals("row"); ++j) {
                // A field starting above '9' is a bag kind word, such as a chest's kind, turned
                // into 0, 1 or 2 by kindOf; everything else is parsed as a number, negatives like
                // -1 included, since '-' sorts below '9'.
                v[j - 1] = f[j].charAt(0) > '9' ? kindOf(f[j]) : Integer.parseInt(f[j]);
            }
            if (f[0].equals("map")) {
                m = new GameMap();
                m.index = list.size();
                list.addElement(m);
                rows = new Vector();
                m.name = f[1];
                m.musicId = Integer.parseInt(f[2]);
                m.scrollMode = Integer.parseInt(f[3]);
                m.encounterData = f[4].equals("-") ? null : ints(f[4]);
            } else if (f[0].equals("row")) {
                rows.addElement(f[1]);
                // The rows array is rebuilt after each row, so the map is complete once its last
                // row is read; width comes from the latest row, so every row of a map needs the
                // same length.
                m.rows = new String[rows.size()];
                rows.copyInto(m.rows);
                m.height = m.rows.length;
                m.width = f[1].length();
            } else if (f[0].equals("npc")) {
                m.npcs.addElement(v);
                npcList.addElement(v);
            } else if (f[0].equals("chest")) {
                m.chests.addElement(v);
            } else if (f[0].equals("door")) {
                m.doors.addElement(v);
            } else if (f[0].equals("step")) {
                m.steps.addElement(v);
            } else if (f[0].equals("start")) {
                start = v;
            }
        }
        maps = new GameMap[list.size()];
        list.copyInto(maps);
        // The first map is current until loadStep picks mapIndex.
        map = maps[0];
        // One flag per chest of each map, 0 while the chest is closed.
        ResourceLoader.chestFlags = new short[maps.length][];
        for (int i = 0; i < maps.length; ++i) {
            ResourceLoader.chestFlags[i] = new short[maps[i].chests.size()];
        }
        npcStart = new short[npcList.size()];
        for (int i = 0; i < npcStart.length; ++i) {
            int[] n = (int[]) npcList.elementAt(i);
            // npcStart is indexed by the npc id in field 0, so ids must run 0..count-1 across all
            // maps; field 5 is the hidden-at-start value.
            npcStart[n[0]] = (short) n[5];
        }
        ResourceLoader.npcFlags = new short[npcStart.length];
        // npcFlags is the working copy; resetNewGame copies npcStart back into it.
        System.arraycopy(npcStart, 0, ResourceLoader.npcFlags, 0, npcStart.length);
    }

    public static void loadItemData() {
        String[][] t = readTable("/items.txt");
        items = new Item[t.length];
        for (int i = 0; i < t.length; ++i) {
            items[i] = new Item(t[i]);
        }
        t = readTable("/keyitems.txt");
        keyItems = new Item[t.length];
        for (int i = 0; i < t.length; ++i) {
            keyItems[i] = new Item(t[i]);
        }
    }

    public static void loadEquipmentData() {
        String[][] t = readTable("/equipment.txt");
        equipment = new Equipment[t.length];
        for (int i = 0; i < t.length; ++i) {
            equipment[i] = new Equipment(t[i]);
        }
    }

    public static void loadSkillData() {
        String[][] t = readTable("/skills.txt");
        skills = new Skill[t.length];
        for (int i = 0; i < t.length; ++i) {
            skills[i] = new Skill(t[i]);
        }
    }

    // Lines 0..3 of /heroes.txt are the four heroes, the rest the monsters.
    public static void loadHeroData() {
        heroData = readTable("/heroes.txt");
        heroes = new Hero[4];
        for (int i = 0; i < heroes.length; ++i) {
            // Passing i as the id ties each hero to its line, just as startBattle numbers enemies
            // by their lines.
            heroes[i] = new Hero(i, heroData[i]);
        }
    }

    public static void loadEventData() {
        events = readTable("/events.txt");
        ResourceLoader.eventFlags = new short[events.length];
    }

    // Bag and table of a bag kind: 0 items, 1 equipment, 2 key items.
    static Vector bag(int kind) {
        return kind == 0 ? itemBag : kind == 1 ? equipmentBag : keyItemBag;
    }

    static Item[] table(int kind) {
        return kind == 0 ? items : kind == 1 ? equipment : keyItems;
    }

    /**
     * Any word other than item or equip counts as a key item.
     */
    static int kindOf(String word) {
        return word.equals("item") ? 0 : word.equals("equip") ? 1 : 2;
    }

    /**
     * A count of 0 or less adds nothing and shows no message. An existing entry grows but is
     * capped at 99, so 95 plus 10 gives 99; a new entry is capped the same way.
     */
    public static void addItem(Vector bag, Item[] table, int id, int count, boolean notify) {
        if (count <= 0) {
            return;
        }
        int i = indexOf(bag, id);
        if (i >= 0) {
            short[] entry = (short[]) bag.elementAt(i);
            entry[1] = (short) Math.min(99, entry[1] + count);
        } else {
            bag.addElement(new short[]{(short) id, (short) Math.min(99, count)});
        }
        if (notify) {
            GameCanvas.showMessage("\u83b7\u5f97" + table[id].name + "X" + count, 1);
        }
    }

    // True when the entry ran out and was removed.
    public static boolean removeItem(Vector bag, int id, int count) {
        int i = indexOf(bag, id);
        if (i < 0) {
            return false;
        }
        short[] entry = (short[]) bag.elementAt(i);
        // Also returns false when the id is not in the bag; removing more than the stock drops the
        // entry instead of leaving a negative count.
        entry[1] -= count;
        if (entry[1] <= 0) {
            bag.removeElementAt(i);
            return true;
        }
        return false;
    }

    public static int countItem(Vector bag, Item[] table, int id) {
        int i = indexOf(bag, id);
        return i < 0 ? 0 : ((short[]) bag.elementAt(i))[1];
    }

    static int indexOf(Vector bag, int id) {
        for (int i = 0; i < bag.size(); ++i) {
            if (((short[]) bag.elementAt(i))[0] == id) {
                return i;
            }
        }
        return -1;
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    // 0..n inclusive.
    public static int random(int n) {
        // nextInt(n + 1) gives 0..n, so random(7) is one of eight values; zero or negative n gives
        // 0.
        return n <= 0 ? 0 : rnd.nextInt(n + 1);
    }

    public static int[] activeQuests() {
        if (questList.size() == 0) {
            // Returns null, not an empty array, when there are no quests, so callers must check
            // before reading.
            return null;
        }
        int[] out = new int[questList.size()];
        for (int i = 0; i < out.length; ++i) {
            out[i] = Integer.parseInt((String) questList.elementAt(i));
        }
        return out;
    }

    // Fresh heroes, the first alone in the party, empty bags, start money, flags and quests cleared.
    public void resetNewGame() {
        // Rebuilding the heroes from their lines resets levels, stats, skills and equipment.
        loadHeroData();
        party = new byte[]{0};
        itemBag.removeAllElements();
        equipmentBag.removeAllElements();
        keyItemBag.removeAllElements();
        // A new game begins with three of item 0.
        addItem(itemBag, items, 0, 3, false);
        money = 500;
        completedEvents = 0;
        storyStage = 0;
        questList.removeAllElements();
        pendingEvents.removeAllElements();
        // Needs loadEventData and loadMapData to have run: the flags are sized from events and
        // from each map's chests.
        ResourceLoader.eventFlags = new short[events.length];
        for (int i = 0; i < maps.length; ++i) {
            ResourceLoader.chestFlags[i] = new short[maps[i].chests.size()];
        }
        System.arraycopy(npcStart, 0, ResourceLoader.npcFlags, 0, npcStart.length);
        mapIndex = (byte) start[0];
        loadTileX = start[1];
        loadTileY = start[2];
        // Direction 1 faces down.
        loadDirection = 1;
        loadVisible = true;
        gameCleared = false;
        stepCounter = 0;
    }

    // State 1, one step a frame: the new game or the chosen slot, then the leader placed on the map.
    public boolean loadStep() {
        // This block runs only on the first call; later calls just advance the counter, so a load
        // lasts ten calls (4 per call up to 40).
        if (loadProgress == 0) {
            if (initPending) {
                initPending = false;
                gameCleared = false;
                script = null;
                ResourceLoader.menuEnabled = true;
                if (loadPending) {
                    loadPending = false;
                    // A pending load restores the chosen save slot; otherwise event 0 opens the
                    // new game.
                    GameCanvas.instance.loadSlot(GameCanvas.instance.lastSelected, false);
                } else {
                    startEvent(0);
                }
            }
            map = maps[mapIndex];
            map.pixelX = loadTileX * GameMap.TILE;
            // pixelY marks the feet, the bottom edge of the tile: tile y 3 gives 64, and getTileY
            // turns that back into 64 / 16 - 1 = 3.
            map.pixelY = (loadTileY + 1) * GameMap.TILE;
            map.direction = loadDirection;
            map.visible = loadVisible;
            walkLeft = 0;
            ScreenOrigin.setScrollMode(map.scrollMode);
            Notifier.play(map.musicId, -1);
        }
        loadProgress += 4;
        return loadProgress >= 40;
    }

    static void warp(int mapId, int x, int y) {
        // The leader keeps the facing it had when it leaves, and arrives facing the same way.
        loadDirection = maps[mapIndex].direction;
        mapIndex = (byte) mapId;
        loadTileX = x;
        loadTileY = y;
        GameCanvas.setState(GameCanvas.STATE_15);
    }

    static void startEvent(int event) {
        script = new TextSplitter(event);
        // The main menu stays disabled until update sees the script finish.
        ResourceLoader.menuEnabled = false;
    }

    static void startBattle(int[] ids, boolean boss, boolean event) {
        MenuScreen.enemyCount = ids.length;
        MenuScreen.enemies = new Hero[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            // Enemies are built anew from their /heroes.txt lines, so each battle starts them at
            // full hp and mp.
            MenuScreen.enemies[i] = new Hero(ids[i], heroData[ids[i]]);
        }
        MenuScreen.bossBattle = boss;
        MenuScreen.eventBattle = event;
        GameCanvas.setState(GameCanvas.STATE_23);
    }

    public void loadBattleScene() {
        battleScene = Renderer.getImage(240);
    }

    // The allies are the party; the view holds still during the battle.
    public void prepareBattle() {
        MenuScreen.allyCount = party.length;
        MenuScreen.allies = new Hero[party.length];
        for (int i = 0; i < party.length; ++i) {
            // Allies are the same Hero objects as heroes, so hp, mp and exp changed in battle stay
            // after it.
            MenuScreen.allies[i] = heroes[party[i]];
        }
        MenuScreen.outcome = 0;
        MenuScreen.invincible = false;
        MenuScreen.dialogActive = false;
        GameCanvas.instance.battle.begin();
        ScreenOrigin.setScrollMode(1);
    }

    // State 7, each frame: the arrival cue, walking, the running event script, the view.
    public void update() {
        // The arrival cue takes this frame and skips everything else, updateIdle included.
        if (mapEntered) {
            mapEntered = false;
            GameCanvas.setState(GameCanvas.STATE_50);
            return;
        }
        GameMap m = map;
        // A step under way comes first, then the script, then new input; a trigger started by
        // arrive therefore runs only once the leader stands on its tile.
        if (walkLeft > 0) {
            m.pixelX += DX[m.direction] * WALK_SPEED;
            m.pixelY += DY[m.direction] * WALK_SPEED;
            walkLeft -= WALK_SPEED;
            if (walkLeft == 0) {
                // Because 16 is a multiple of 4, walkLeft reaches exactly 0 and the leader is
                // tile-aligned here.
                arrive(m);
            }
        } else if (script != null) {
            script.run();
            if (script.finished()) {
                script = null;
                ResourceLoader.menuEnabled = true;
            }
        } else if (GameCanvas.keyHeld && direction(GameCanvas.lastKey) >= 0) {
            m.direction = direction(GameCanvas.lastKey);
            // The facing changes even when the next tile is blocked, so the leader can turn toward
            // a person or chest in order to use it.
            if (!m.blocked(m.getTileX() + DX[m.direction], m.getTileY() + DY[m.direction])) {
                walkLeft = GameMap.TILE;
            }
        }
        updateIdle();
    }

    // A step ends on a tile: its door, its trigger, or an encounter.
    void arrive(GameMap m) {
        int x = m.getTileX();
        int y = m.getTileY();
        // A door wins over a trigger on the same tile, and either one skips the encounter check
        // and leaves stepCounter as it was.
        int i = GameMap.find(m.doors, x, y);
        if (i >= 0) {
            int[] d = (int[]) m.doors.elementAt(i);
            warp(d[2], d[3], d[4]);
            return;
        }
        i = GameMap.find(m.steps, x, y);
        if (i >= 0) {
            startEvent(((int[]) m.steps.elementAt(i))[2]);
            return;
        }
        // The threshold is rolled anew on each step as 8 + random(8), which is 8..16; maps without
        // encounterData and the bought switch skip the counting.
        if (m.encounterData != null && !noEncounterEnabled && ++stepCounter >= 8 + random(8)) {
            stepCounter = 0;
            // One to three enemies, each a random entry of the map's list; random(length - 1)
            // reaches every index 0..length-1.
            int[] ids = new int[1 + random(2)];
            for (int k = 0; k < ids.length; ++k) {
                ids[k] = m.encounterData[random(m.encounterData.length - 1)];
            }
            startBattle(ids, false, false);
        }
    }

    // State 14, and the view of state 7: the map without input, the view on the leader.
    public void updateIdle() {
        if (ScreenOrigin.scrollMode == 0) {
            // Only scroll mode 0 follows the leader, centring the middle of its tile at pixelX + 8
            // and pixelY - 8; prepareBattle's mode 1 holds the view still.
            ScreenOrigin.setView(map.clampX(map.pixelX + GameMap.TILE / 2), map.clampY(map.pixelY - GameMap.TILE / 2));
        }
    }

    public void draw(Graphics g) {
        GameMap m = map;
        // dirty asks for the view to be recomputed before drawing.
        if (m.dirty) {
            m.dirty = false;
            updateIdle();
        }
        int vx = ScreenOrigin.viewX;
        int vy = ScreenOrigin.viewY;
        int t = GameMap.TILE;
        // Only the rows and columns under the screen are drawn, from the tile under the view
        // origin through the tile holding the far edge, cut to the map size.
        for (int y = Math.max(0, vy / t); y < Math.min(m.height, (vy + GameCanvas.SCREEN_HEIGHT) / t + 1); ++y) {
            for (int x = Math.max(0, vx / t); x < Math.min(m.width, (vx + GameCanvas.SCREEN_WIDTH) / t + 1); ++x) {
                // The tile image is 200 plus the character's place in TILES, so '~' draws image
                // 202.
                Renderer.drawImage(200 + GameMap.TILES.indexOf(m.tileAt(x, y)), x * t, y * t, 20, (byte) 0, 0);
            }
        }
        for (int i = 0; i < m.chests.size(); ++i) {
            int[] c = (int[]) m.chests.elementAt(i);
            // Opened chests draw image 206, closed golden chests 207, and other closed chests 205.
            int image = ResourceLoader.chestFlags[m.index][i] != 0 ? 206 : c[5] != 0 ? 207 : 205;
            Renderer.drawImage(image, c[0] * t, c[1] * t, 20, (byte) 0, 1);
        }
        for (int i = 0; i < m.npcs.size(); ++i) {
            int[] n = (int[]) m.npcs.elementAt(i);
            // A person with a nonzero flag is hidden: it is not drawn, and through npcAt it does
            // not block.
            if (ResourceLoader.npcFlags[n[0]] == 0) {
                // People and the leader both pass 100 plus the top pixel row of their tile as the
                // last argument, so that value compares the same way between them.
                Renderer.drawSprite(210 + n[3], n[1] * t + t / 2, (n[2] + 1) * t, 33, 100 + n[2] * t);
            }
        }
        if (m.visible) {
            Renderer.drawSprite(210 + heroes[party[0]].portrait, m.pixelX + t / 2, m.pixelY, 33, 100 + m.pixelY - t);
        }
    }

    // State 50: the map with its name shown over it for a moment, then back to state 7.
    public void drawOverlay(Graphics g) {
        draw(g);
        int x = ScreenOrigin.viewX + GameCanvas.SCREEN_WIDTH / 2;
        int y = ScreenOrigin.viewY + 40;
        GameCanvas.drawBox(x - 60, y - 15, 120, 30, 5000);
        Renderer.drawText((byte) 4, map.name, x, y - GameCanvas.fontHeight / 2, 17, 16765696, 5000);
        // stateCounter counts the frames of this state; once it passes 20 the map takes input
        // again.
        if (++GameCanvas.stateCounter > 20) {
            GameCanvas.setState(GameCanvas.STATE_7);
        }
    }

    // Direction keys walk while GameCanvas.keyHeld says they are held.
    public void keyPressed(int key) {
        // Using what is in front needs the leader standing still on a tile and no script running.
        if ((key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_5) && script == null && walkLeft == 0) {
            interact();
        } else if (key == GameCanvas.KEY_0 && GameCanvas.saveFlags[3] != 0) {
            noEncounterEnabled = !noEncounterEnabled;
        }
    }

    // A step under way ends on its tile; GameCanvas.keyHeld stops the next one.
    public void keyReleased(int key) {
    }

    static int direction(int key) {
        // Both the direction keys and the number keys 2, 8, 4 and 6 give a direction; any other
        // key gives -1.
        switch (key) {
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                return 0;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                return 1;
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                return 2;
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                return 3;
        }
        return -1;
    }

    // Fire facing a person runs its event; facing a closed chest opens it.
    void interact() {
        GameMap m = map;
        // The tile in front of the leader.
        int x = m.getTileX() + DX[m.direction];
        int y = m.getTileY() + DY[m.direction];
        int i = m.npcAt(x, y);
        if (i >= 0) {
            int event = ((int[]) m.npcs.elementAt(i))[4];
            // A negative event means there is nothing to run; the return still ends the search, so
            // no chest is checked.
            if (event >= 0) {
                startEvent(event);
            }
            return;
        }
        i = GameMap.find(m.chests, x, y);
        if (i >= 0 && ResourceLoader.chestFlags[m.index][i] == 0) {
            int[] c = (int[]) m.chests.elementAt(i);
            // The chest is marked opened before its contents go into the bag, and addItem shows
            // the message.
            ResourceLoader.chestFlags[m.index][i] = 1;
            addItem(bag(c[2]), table(c[2]), c[3], c[4], true);
        }
    }
}
