/*
 * Runs the whole game on one full-screen MIDP canvas as a byte-numbered state machine. setState
 * stores the requested state in nextState and resets the shared counters. paint adopts that state
 * at the start of the next frame, calls the drawing routine for it, then sorts and flushes the
 * Renderer draw queue. keyPressed routes each key by currentState, so the same fields
 * (stateCounter, scrollIndex, shopList, the message buffers) are read by a state's drawer and
 * written by its key handler, and whoever enters a state must set them first. One RecordStore
 * holds three save slots in records 1 to 3 and the option flags in record 4. Besides the map and
 * battle loops, it draws the status, equipment, bag, magic, quest, shop and save menus, plus a
 * paid-options catalogue that sends an SMS through SmsSender and applies the result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Single canvas for the whole application; the constructor publishes itself in the static instance
 * field so static helpers and other classes can reach it.
 */
public final class GameCanvas extends Canvas {

    public static byte chapterIndex = 0;
    /**
     * Logical screen size used for all layout and clipping; the code never asks the canvas for its
     * real width or height.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Font.getFont(face, style, size) with SYSTEM face and PLAIN style; 8, 0 and 16 are the MIDP
     * SMALL, MEDIUM and LARGE sizes. paint selects smallFont at the start of every frame.
     */
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);

    /**
     * Fixed row height rather than a measured one; layouts centre text in 25-pixel rows with (25 -
     * fontHeight) / 2, which is 3 pixels here.
     */
    public static int fontHeight = 18;
    /**
     * Measured once from the small font as the width of a single CJK glyph; the marquee fit test
     * and the centring of message and quest rows multiply it by a character count.
     */
    public static int charWidth = smallFont.stringWidth("\u5b57");

    /**
     * Negative codes for the direction, soft and fire keys, compared directly with the keyCode
     * that keyPressed receives.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_CANCEL = -11;
    /**
     * MIDP reports number keys, '*' and '#' as their character codes, so these are the codes for
     * '0' to '9', '*' and '#'.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_HASH = 35;
    /**
     * State ids matched in paint and keyPressed. Many callers pass literal bytes to setState
     * instead of these names, so a renumbered state has to be changed at every literal as well.
     */
    protected static final byte STATE_NEG3 = -3;
    protected static final byte STATE_NEG2 = -2;
    protected static final byte STATE_NEG1 = -1;
    protected static final byte STATE_0 = 0;
    protected static final byte STATE_1 = 1;
    protected static final byte STATE_2 = 2;
    protected static final byte STATE_3 = 3;
    protected static final byte STATE_4 = 4;
    protected static final byte STATE_5 = 5;
    protected static final byte STATE_6 = 6;
    protected static final byte STATE_7 = 7;
    protected static final byte STATE_8 = 8;
    protected static final byte STATE_9 = 9;
    protected static final byte STATE_10 = 10;
    protected static final byte STATE_12 = 12;
    protected static final byte STATE_14 = 14;
    protected static final byte STATE_15 = 15;
    protected static final byte STATE_18 = 18;
    protected static final byte STATE_19 = 19;
    protected static final byte STATE_20 = 20;
    protected static final byte STATE_21 = 21;
    protected static final byte STATE_53 = 53;
    protected static final byte STATE_22 = 22;
    protected static final byte STATE_23 = 23;
    protected static final byte STATE_25 = 25;
    protected static final byte STATE_26 = 26;
    protected static final byte STATE_27 = 27;
    protected static final byte STATE_28 = 28;
    protected static final byte STATE_29 = 29;
    protected static final byte STATE_31 = 31;
    protected static final byte STATE_32 = 32;
    protected static final byte STATE_35 = 35;
    protected static final byte STATE_36 = 36;
    protected static final byte STATE_37 = 37;
    protected static final byte STATE_38 = 38;
    protected static final byte STATE_39 = 39;
    protected static final byte STATE_40 = 40;
    protected static final byte STATE_41 = 41;
    protected static final byte STATE_42 = 42;
    protected static final byte STATE_43 = 43;
    protected static final byte STATE_44 = 44;
    protected static final byte STATE_45 = 45;
    protected static final byte STATE_46 = 46;
    protected static final byte STATE_47 = 47;
    protected static final byte STATE_48 = 48;
    protected static final byte STATE_49 = 49;
    protected static final byte STATE_50 = 50;
    protected static final byte STATE_51 = 51;
    /**
     * Starts at -3, the first splash screen, so the first paint draws the splash.
     */
    static byte currentState = -3;
    /**
     * State that was current when setState was last called; the back keys of the volume, load and
     * quantity screens return to it, and the quantity dialog uses it to decide which shop it
     * belongs to.
     */
    static byte previousState = -3;
    /**
     * Pending state written by setState and hideNotify; paint copies it into currentState before
     * drawing, so a switch takes effect on the next frame.
     */
    static byte nextState = -3;
    /**
     * Scratch counter reset to 0 by every setState. Depending on the state it counts animation
     * frames, holds a page number (help, about, quests), or holds a cursor (title menu, save
     * slots, target hero, equipment candidate).
     */
    static int stateCounter = 0;
    static int tickCounter = 0;
    /**
     * Incremented once per paint; blinking text picks its colour from drawTicks % 3.
     */
    public static int drawTicks = 0;
    /**
     * World logic and map drawing for the map states (7, 10, 14, 50).
     */
    GameState state;
    /**
     * Battle screen object, created at step 5 of loadGameData; state 22 draws and updates it, so
     * it must exist before any battle starts.
     */
    MenuScreen battle;
    static GameCanvas instance;
    /**
     * Grows by one on every drawScrollingImage call; setState does not reset it.
     */
    static int scrollOffset;
    static final int MAX_LINES = 1;
    /**
     * Lines, optional image and image box used by the scrolling text screen (state 45).
     */
    public static String[] dialogLines;
    /**
     * Image id drawn above the scrolling text, or -1 for no image.
     */
    public static short dialogIcon;
    public static int dialogIconY = 30;
    public static int dialogIconHeight = 80;
    int slotIndex;
    public static final byte ICON_SIZE = 8;
    /**
     * Shared marquee position in animation steps. Key handlers reset it to 0 whenever the selected
     * row changes, so the new description starts again from the right edge of its box.
     */
    static int marqueeOffset;
    int openTicks = 0;
    /**
     * Counts frames of the opening image; drawOpening moves to the title once it reaches 5.
     */
    int frameCounter = 0;
    /**
     * Set when the opening is skipped with fire or 5.
     */
    short slideOffset = 0;
    byte slideTarget = 70;
    boolean flagV = false;
    boolean flagB = false;
    byte menuIndex = 0;
    /**
     * Loading-screen tip picked at random each time setState enters state 1.
     */
    static int tipIndex;
    /**
     * Tips shown word-wrapped on the loading screen, indexed by tipIndex.
     */
    static String[] tips = {"\u53ca\u65f6\u5728\u7cfb\u7edf\u83dc\u5355\u4e2d\u4fdd\u5b58\u6e38\u620f\uff0c\u53ef\u4ee5\u4f7f\u4f60\u514d\u53d7\u635f\u5931",
            "\u9002\u65f6\u524d\u5f80\u6b66\u5668\u5e97\u66f4\u6362\u88c5\u5907\uff0c\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u4e3a\u8f7b\u677e",
            "\u8bb0\u5f97\u5728\u9053\u5177\u5e97\u8d2d\u4e70\u836f\u54c1\uff0c\u4ee5\u5907\u4e0d\u65f6\u4e4b\u9700",
            "\u8d2d\u4e70\u4e0d\u9047\u654c\u670d\u52a1\u540e\uff0c\u6309\u6570\u5b57\u952e0\u5207\u6362\u662f\u5426\u9047\u654c",
            "\u91d1\u8272\u5b9d\u7bb1\u4e2d\u6709\u7740\u66f4\u597d\u7684\u88c5\u5907",
            "\u5de6\u8f6f\u952e\u6253\u5f00\u6e38\u620f\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u6253\u5f00\u5546\u57ce",
            "\u5728\u9152\u5e97\u4e2d\u4f11\u606f\u53ef\u4ee5\u4f7f\u4f60\u5b8c\u5168\u56de\u590d",
            "\u6218\u6597\u4e2d\u53ef\u4ee5\u8d2d\u4e70\u836f\u54c1\uff0c\u4e14\u4e0d\u5360\u56de\u5408",
            "\u5728\u4f60\u5fd8\u8bb0\u5192\u9669\u4efb\u52a1\u65f6\u8bb0\u5f97\u67e5\u770b\u4efb\u52a1",
            "\u5546\u57ce\u4e2d\u6709\u7740\u5f88\u591a\u8d34\u5fc3\u7684\u670d\u52a1\uff0c\u73a9\u5bb6\u53ef\u4ee5\u53f3\u952e\u6253\u5f00\uff0c\u9009\u62e9\u4f7f\u7528",
            "\u964d\u5c5e\u6027\u7684\u6280\u80fd\u5728BOSS\u6218\u4e2d\u80fd\u8d77\u5230\u4e8b\u534a\u529f\u500d\u7684\u6548\u679c"};
    /**
     * Cursor of the choice menu (state 53); cancelling sets it to -1, so callers can tell a cancel
     * from a choice.
     */
    static int listSelection;
    /**
     * Footer text under the choice menu; the literal string "null" (not a null reference) means no
     * footer.
     */
    static String listFooter;
    static String[] listItems;
    /**
     * When true, the right soft key may cancel the choice menu; otherwise only a confirmation
     * closes it.
     */
    static boolean listHasFooter;
    public static final int MAX_FLAG = 7;
    /**
     * Portrait images for dialog faces 1 to 8; drawDialogFrame indexes them with dialogFace - 1
     * and draws no portrait for other values.
     */
    static short[] faceImages = {110, 111, 112, 113, 114, 115, 116, 117};
    /**
     * Cell size of the square-grid screen transitions.
     */
    byte tileSize = 16;
    /**
     * Lines of the about screen, six per page; with 8 lines pageCount works out to 2.
     */
    private static final String[] APP_INFO = {"\u793a\u4f8b\u53d1\u884c", "\u5f00\u53d1:",
            "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd", "10000000000",
            "\u5ba2\u670d\u90ae\u7bb1", "support@", "mail.example"};
    /**
     * Lines of the help screen, six per page; its 34 entries give (34 - 1) / 6 + 1 = 6 pages, the
     * last holding 4 lines.
     */
    private static final String[] HELP_TEXT = {"\u6545\u4e8b\u80cc\u666f:",
            "\u590f\u521d\uff0c\u795e\u754c\u5730\u6c14\u5f02\u53d8\uff0c",
            "\u53e4\u6811\u7317\u5929\u7206\u957f\u4e07\u4e08\uff0c\u6839",
            "\u7cfb\u5982\u5782\u5929\u4e4b\u4e91\uff0c\u6df1\u5165\u76d8",
            "\u53e4\u4e4b\u5fc3\uff0c\u76d8\u53e4\u4e4b\u5fc3\u8f90\u805a",
            "\u5468\u8fb9\u571f\u77f3\uff0c\u9010\u6e10\u6269\u5927\uff0c",
            "\u5f62\u6210\u60ac\u7a7a\u4e4b\u5c71\uff0c\u662f\u4e3a\u8700",
            "\u5c71\u3002\u60a0\u60a0\u5343\u5e74\uff0c\u8700\u5c71\u5404",
            "\u4e2a\u5c71\u5934\u90fd\u6709\u4fee\u884c\u8005\u4fee\u884c",
            "\u5404\u5c71\u5404\u6d3e\u4fee\u884c\u65b9\u6cd5\u4e0d\u540c",
            "\u4e8e\u662f\u5206\u6210\u6b63\u90aa\u4e24\u5792\u3002\u6b63",
            "\u6d3e\u5360\u636e\u4e3b\u5cf0\u4e3b\u5f20\u548c\u5e73\u5171",
            "\u5b58\uff0c\u90aa\u6d3e\u5219\u4f9d\u9760\u4fee\u7f57\u4e4b",
            "\u754c\uff0c\u9760\u9b54\u754c\u7684\u8840\u7a74\u4e2d\u90aa",
            "\u6076\u4e4b\u529b\u4ee5\u52a9\u957f\u81ea\u5df1\u6cd5\u529b",
            "\u4e24\u6d3e\u4e4b\u95f4\u5c61\u6218\u4e0d\u4f11\u3002\u767e",
            "\u5e74\u524d\u6b63\u90aa\u5927\u6218\u4e2d\uff0c\u6b63\u6d3e",
            "\u957f\u8001\u82cd\u795e\u5b50\u548c\u5e7f\u6210\u5b50\u96c6",
            "\u4f17\u591a\u6b63\u6d3e\u4e4b\u529b\uff0c\u5c06\u90aa\u6d3e",
            "\u9996\u9886\u8840\u9b54\u6253\u56de\u51e1\u4eba\u5f62\u6001",
            "\u4f46\u82cd\u795e\u5b50\u5374\u88ab\u8840\u9b54\u7684\u86a9",
            "\u5c24\u5927\u6cd5\u6240\u4f24\uff0c\u5e76\u4e14\u795e\u667a",
            "\u9010\u6e10\u88ab\u9b54\u9053\u6240\u4f24\uff0c\u5e7f\u6210",
            "\u5b50\u88ab\u8feb\u5c06\u5176\u51b0\u5c01\u4ee5\u4fdd\u62a4", "\u5176\u4e07\u5e74\u9053\u884c\u2026", "",
            "\u64cd\u4f5c\u8bf4\u660e:", "\u65b9\u5411\u952e:", "\u89d2\u8272\u79fb\u52a8/\u9009\u62e9",
            "\u5de6\u8f6f\u952e:\u83dc\u5355/\u786e\u5b9a", "\u53f3\u8f6f\u952e:\u5546\u57ce/\u53d6\u6d88",
            "\u786e\u5b9a\u952e:\u786e\u5b9a/\u5bf9\u8bdd",
            "\u8d2d\u4e70\u4e0d\u9047\u654c\u670d\u52a1\u540e\uff0c\u6309",
            "\u6570\u5b57\u952e0\u5207\u6362\u662f\u5426\u9047\u654c"};
    /**
     * Page count for help and about, recomputed on every draw; the paging keys of states 5 and 6
     * read the value left by the last frame.
     */
    private int pageCount;
    final int pageLimit = 6;
    static boolean keyHeld;
    boolean keyHeldB = false;
    boolean keyHeldC = false;
    /**
     * Set by fire or 5 and cleared by setState and keyReleased, so a confirm press does not carry
     * over into a newly entered state.
     */
    public static boolean keyPending = false;
    public int selectedMenu;
    public int selectedTab;
    /**
     * Save slot chosen on the load screen, recorded before loading starts.
     */
    int lastSelected = -1;
    static boolean actionFlag;
    static int lastKey = 999;
    boolean cutsceneDone = false;
    /**
     * While true, an overlay message is drawn every frame and the next key press only dismisses it
     * (and runs the pending callback) instead of reaching the current state.
     */
    static boolean messagePending;
    public static byte messageType;
    public static final int MAX_PARTY = 10;
    /**
     * Checked after the map frame; when set, paint switches straight to the pause screen.
     */
    boolean pauseRequested = false;
    /**
     * State to return to when the pause screen is left; filled in by hideNotify.
     */
    byte savedState;
    /**
     * Opened and closed around each read or write rather than kept open.
     */
    RecordStore recordStore;
    /**
     * Per slot: month, day, hour, minute of the last save. A day byte of 0 marks an empty slot;
     * loadSlot returns false for it and the load screen ignores it.
     */
    static byte[][] saveDates = new byte[3][4];
    /**
     * Per slot: up to three hero ids of the saved party, padded with -1.
     */
    static byte[][] saveParties = new byte[3][3];
    Calendar calendar;
    /**
     * Reused list for shop stock; setItemList, setEquipList and setBattleShopList clear and refill
     * it and point shopList at it.
     */
    Vector itemVector = new Vector();
    /**
     * Cursor row in the shop lists (states 40 to 49).
     */
    int selectedIndex;
    /**
     * One string per visible character, filled by parseMessage; overlay messages and dialogs share
     * this buffer with messageColors.
     */
    static String[] messageChars;
    static char[] messageColors;
    static final byte MAX_ITEMS = 11;
    static final byte MAX_SHOP = 2;
    /**
     * Speaker name of the current dialog, or the literal "null" for none.
     */
    static String dialogTitle;
    /**
     * Index in messageChars of the first character on the current dialog page.
     */
    static int dialogScroll;
    /**
     * Number of dialog characters revealed so far; drawDialog raises it by one per frame up to the
     * end of the page.
     */
    static int dialogCharCount;
    static int dialogTitleLen;
    static int dialogFace;
    static int dialogSide;
    /**
     * Set by the confirm key in state 10 and consumed by the next drawDialog call.
     */
    static boolean dialogAdvance;
    public int settingsIndex;
    String[] statLines = new String[9];
    /**
     * Position in GameState.party, not a hero id; GameState.party[heroIndex] gives the id.
     */
    int heroIndex;
    int equipSlot;
    /**
     * Rows of {equipment id, count} for the slot being changed; row 0 stands for unequipping.
     */
    short[][] equipCandidates;
    /**
     * First visible row of whichever scrolling list is open; shared by the bag, shop, equipment,
     * magic and catalogue screens.
     */
    static int scrollIndex;
    public static final int MAX_DRAW = 8;
    public static final int MAX_CHARS = 7;
    public static int bagIndex;
    /**
     * Item or skill id waiting for a target on the target screens (states 32 and 35).
     */
    static int selectedItem;
    /**
     * Target type of that item or skill; the key handlers act on 4 as one chosen party member
     * (stateCounter) and 5 as the whole party.
     */
    static int itemTarget;
    public static final int equipList = 8;
    public static int magicIndex;
    /**
     * Quest lines and their colour codes built by buildQuestList, kept as parallel arrays.
     */
    private static String[] questNames;
    private static Character[] questColors;
    static final int MAX_ROWS = 10;
    private int questPages;
    final int rowLimit = 6;
    public static final int MAX_SLOTS = 7;
    /**
     * Catalogue array that shopList entries index into (items, equipment or key items).
     */
    Item[] shopItems;
    /**
     * List of short[] {id, count} being shown: a bag for selling and browsing, or itemVector for
     * buying.
     */
    Vector shopList;
    int shopQuantity;
    int shopIndex;
    /**
     * Upper bound for shopQuantity in the quantity dialog.
     */
    int shopMax;
    protected static final byte STATE_60 = 60;
    /**
     * Titles on the more-games screen; its length bounds that screen's cursor.
     */
    String[] menuNames = {"\u5357\u62f3\u5317\u817f", "\u897f\u6e38\u8bb0", "\u6211\u662f\u8d75\u5b50\u9f99"};
    protected static final byte STATE_98 = 98;
    protected static final byte STATE_99 = 99;
    protected static final byte TAG_0 = 0;
    protected static final byte TAG_1 = 1;
    protected static final byte TAG_2 = 2;
    protected static final byte TAG_3 = 3;
    protected static final byte TAG_4 = 4;
    protected static final byte TAG_5 = 5;
    protected static final byte TAG_6 = 6;
    protected static final byte TAG_7 = 7;
    protected static final byte TAG_8 = 8;
    protected static final byte TAG_9 = 9;
    protected static final byte TAG_10 = 10;
    protected static final byte TAG_11 = 11;
    protected static final byte TAG_12 = 12;
    protected static final byte TAG_13 = 13;
    protected static final byte TAG_14 = 14;
    protected static final byte TAG_15 = 15;
    /**
     * Persisted in record 4. Each index is a purchase option and a nonzero byte means it was
     * bought; applySettings reads indexes 1, 2 and 5, and the save screen reads index 10.
     */
    static byte[] saveFlags = new byte[20];
    /**
     * Purchase option being confirmed in state 99; drawCutscene, applyPurchase and onBattleLost
     * all switch on it.
     */
    static int purchaseIndex = 0;
    public static final byte MAX_PURCHASE = 9;
    public int itemSelection;
    /**
     * Confirmation texts indexed by purchaseIndex, 16 entries for options 0 to 15.
     */
    String[] purchaseNames = {"\u5151\u6362\u91d1\u94b1,\u7acb\u5373\u83b7\u5f9750000\u91d1\u5e01,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u53cc\u500d\u91d1\u94b1,\u6218\u6597\u83b7\u5f97\u91d1\u94b1\u7ffb\u500d,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u53cc\u500d\u7ecf\u9a8c,\u6218\u6597\u83b7\u5f97\u7ecf\u9a8c\u7ffb\u500d,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u4e0d\u9047\u654c,\u53ef\u63090\u952e\u5207\u6362\u662f\u5426\u89e6\u53d1\u666e\u901a\u6218\u6597,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u7b49\u7ea7\u63d0\u5347,\u6240\u6709\u89d2\u8272\u7b49\u7ea7\u63d0\u53475\u7ea7,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u7b49\u7ea7\u8fbe\u5230\u4e0a\u9650,\u89e3\u9664\u6240\u6709\u89d2\u8272\u7ea7\u522b\u9650\u5236,\u6700\u9ad860\u7ea7,\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u8d3f\u8d42\u5b88\u536b,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u5e2e\u52a9\u65e0\u53cc\u5b50\u83b7\u5f97\u989d\u5916\u80fd\u91cf,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u83b7\u5f97\u5f00\u9501\u6280\u80fd,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u7acb\u5373\u590d\u6d3b,\u6240\u6709\u4eba\u751f\u547d\u9b54\u6cd5\u5168\u6ee1,\u672c\u573a\u6218\u6597\u65e0\u654c,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u968f\u65f6\u50a8\u5b58,\u6863\u6848\u6570\u76ee\u589e\u52a0\u4e3a3\u4e2a,\u5e76\u4e14\u53ef\u4ee5\u5728\u6218\u6597\u573a\u666f\u4e2d\u50a8\u5b58,\u53e6\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5f00\u542f.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u795e\u5668\u5957\u88c51,\u7acb\u5373\u83b7\u5f97\u9648\u8c15\u5168\u5957\u7ec8\u6781\u795e\u5668,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u795e\u5668\u5957\u88c52,\u7acb\u5373\u83b7\u5f97\u5357\u5bab\u6edf\u5168\u5957\u7ec8\u6781\u795e\u5668,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u795e\u5668\u5957\u88c53,\u7acb\u5373\u83b7\u5f97\u51b7\u4ef2\u79cb\u5168\u5957\u7ec8\u6781\u795e\u5668,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u795e\u5668\u5957\u88c54,\u7acb\u5373\u83b7\u5f97\u8c37\u6210\u98ce\u5168\u5957\u7ec8\u6781\u795e\u5668,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000.",
            "\u91d1\u94b1\u4e0d\u8db3\uff01\u7acb\u5373\u83b7\u5f9750000\u91d1\u5e01,\u5e76\u8d60\u9001\u795e\u79d8\u7269\u54c1,\u9700\u53d1\u90011\u6761\u77ed\u4fe1,1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09.\u662f\u5426\u53d1\u9001?\u5ba2\u670d\u7535\u8bdd\uff1a10000000000."};
    /**
     * Nine catalogue rows shown by drawCatalog, each mapped to a purchase option through
     * purchaseIds.
     */
    String[] purchaseTitles = {"\u5151\u6362\u91d1\u94b1", "\u53cc\u500d\u91d1\u94b1", "\u53cc\u500d\u7ecf\u9a8c",
            "\u4e0d\u9047\u654c", "\u63d0\u5347\u7b49\u7ea7", "\u795e\u5668\u5957\u88c51",
            "\u795e\u5668\u5957\u88c52", "\u795e\u5668\u5957\u88c53", "\u795e\u5668\u5957\u88c54"};
    /**
     * Catalogue row to purchase option; rows 5 to 8 map to options 11 to 14.
     */
    byte[] purchaseIds = {0, 1, 2, 3, 4, 11, 12, 13, 14};
    /**
     * At most one pending callback, run with callbackArg when an overlay message is dismissed.
     */
    static TextSplitter callbackTarget;
    static String callbackArg;

    /**
     * currentState already starts at the first splash state through the field initialisers; the
     * constructor only enables full-screen mode, publishes the instance and creates the world
     * state.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        instance = this;
        this.state = new GameState();
    }

    /**
     * Requests a state switch that paint applies next frame, and resets the per-state counter and
     * confirm flag, so every state starts with stateCounter at 0.
     */
    public static void setState(byte nextStateValue) {
        stateCounter = 0;
        // Records currentState, not the previously pending state; if setState runs twice before a
        // paint, previousState still names the state on screen.
        previousState = currentState;
        nextState = nextStateValue;
        keyPending = false;
        // Entering the loading screen picks its tip.
        if (nextStateValue == 1) {
            tipIndex = GameState.random(tips.length - 1);
        }
    }

    /**
     * Fills the whole view, offset by ScreenOrigin, on the lowest layer.
     */
    public void drawBackdrop() {
        Renderer.drawRect((byte) 1, ScreenOrigin.viewX, ScreenOrigin.viewY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
    }

    /**
     * Draws a window of at most maxHeight pixels from an image, starting at its bottom and sliding
     * up by one pixel per call through scrollOffset.
     */
    public static void drawScrollingImage(short image, int x, int y, int maxHeight, int layer) {
        int width = Renderer.getImage(image).getWidth();
        int height = Renderer.getImage(image).getHeight();
        if (height > maxHeight) {
            height = maxHeight;
        }
        // The source y is imageHeight - height - scrollOffset, floored at 0. For a 200-pixel image
        // in an 80-pixel window it starts at 120, reaches 0 after 120 calls, then stays on the top
        // part.
        Renderer.drawImageRegion(image, x, y, 0, Math.max(0, Renderer.getImage(image).getHeight() - height - scrollOffset), width, height, 20, (byte) 0, layer);
        ++scrollOffset;
    }

    /**
     * Scrolling text screen (state 45): lines start below the screen and rise two pixels per
     * frame; once they have scrolled far enough, the map state 7 takes over.
     */
    private void drawScrollText(int x, int y) {
        Renderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
        int h = 0;
        if (GameCanvas.dialogIcon != -1) {
            int width = Renderer.getImage(GameCanvas.dialogIcon).getWidth();
            drawScrollingImage(GameCanvas.dialogIcon, x + SCREEN_WIDTH / 2 - width / 2, y + GameCanvas.dialogIconY, GameCanvas.dialogIconHeight, 20);
            h = GameCanvas.dialogIconY + GameCanvas.dialogIconHeight;
        }
        if (GameCanvas.dialogLines != null) {
            // Opaque bands at the top (over the image area) and bottom, on layer 10 above the
            // text's layer 2, hide lines as they pass those areas.
            Renderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, h + 20, true, 20, 0, 10);
            Renderer.drawRect((byte) 1, x, y + SCREEN_HEIGHT - 10, SCREEN_WIDTH, 30, true, 20, 0, 10);
            // Frame at which the crawl ends. With 4 lines and no image (h = 0) it is (100 + 320 +
            // 20) / 2 = 220 frames, a 440-pixel rise that takes the first line from 340 below the
            // top to 100 above it.
            int finalY = (GameCanvas.dialogLines.length * 25 + SCREEN_HEIGHT - h + 20) / 2;
            for (int i = 0; i < GameCanvas.dialogLines.length; ++i) {
                // Each line sits 25 pixels below the previous one and moves up 2 pixels per
                // counted frame; the up and down keys of state 45 change stateCounter and so move
                // the text directly.
                Renderer.drawShadowText((byte) 4, GameCanvas.dialogLines[i], x + SCREEN_WIDTH / 2, y + SCREEN_HEIGHT + 20 + i * 25 - GameCanvas.stateCounter * 2, 33, 0, 16775337, 2);
            }
            ++GameCanvas.stateCounter;
            if (GameCanvas.stateCounter >= finalY) {
                setState((byte) 7);
            }
        }
        // Skip label near the bottom-left corner; the left soft key in state 45 leaves for the
        // map.
        Renderer.drawText((byte) 4, "\u8df3\u8fc7", x + 12, y + SCREEN_HEIGHT - 10 + GameCanvas.fontHeight / 2, 36, 16777215, 20);
    }

    /**
     * Sound question shown after the splashes (state 12); either answer moves to data loading, and
     * the right soft key also sets the volume to 0.
     */
    private void drawSoundPrompt(Graphics g) {
        fillScreen(g, 0);
        Renderer.drawText((byte) 4, "\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", ScreenOrigin.viewX + SCREEN_WIDTH / 2, ScreenOrigin.viewY + SCREEN_HEIGHT / 2, 33, 16777215, 50);
        drawSoftKeyLabels(0, 1);
    }

    /**
     * Title screen: background image plus a label strip whose 13-pixel row follows the cursor held
     * in stateCounter.
     */
    private void drawTitleMenu() {
        ScreenOrigin.setView(0, 0);
        Renderer.drawImage(176, ScreenOrigin.viewX, ScreenOrigin.viewY, 20, (byte) 0, 1);
        final byte[] seq = {0, 1, 2, 3, 4, 5, 6};
        int y = SCREEN_HEIGHT - 50;
        Renderer.drawImage(124, 30, y + 38, 36, (byte) 0, 10);
        // seq maps the cursor 0 to 6 to the same row number, so row stateCounter of image 126 is
        // shown.
        Renderer.drawImageRegion(126, 92, y + 7, 0, seq[GameCanvas.stateCounter] * 13, 55, 13, 36, (byte) 0, 10);
    }

    /**
     * Shows an exit notice for about ten frames, then asks the MIDlet to quit.
     */
    private void drawExitScreen(Graphics g) {
        String[] lines = new String[]{"\u6b63\u5728\u9000\u51fa..."};
        for (int i = 0; i < lines.length; ++i) {
            Renderer.drawText((byte) 4, lines[i], 120, 60 + i * 20, 17, 16777215, 1);
        }
        ++GameCanvas.stateCounter;
        if (GameCanvas.stateCounter > 10) {
            GameMIDlet.exit();
        }
    }

    private void doNothing() {
    }

    /**
     * Framed box: optional fill in color, then an outer outline and a second outline inset by one
     * pixel.
     */
    void drawFrame(int x, int y, int w, int h, boolean fill, int color, int layer) {
        if (fill) {
            Renderer.drawRect((byte) 1, x, y, w, h, true, 20, color, layer);
        }
        Renderer.drawRect((byte) 1, x, y, w, h, false, 20, 14736056, layer);
        Renderer.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, false, 20, 0, layer);
    }

    /**
     * Cuts a string into pieces of eight characters, the last piece holding the remainder.
     */
    public static String[] splitEvery8(final String str) {
        // Rounds the piece count up: 10 characters give 1 + 1 = 2 pieces ("8 + 2"); an empty
        // string gives 0 pieces and an empty array.
        final int n = str.length() / 8 + ((str.length() % 8 == 0) ? 0 : 1);
        final String[] array = new String[n];
        for (int i = 0; i < n; ++i) {
            array[i] = str.substring(i * 8, Math.min(i * 8 + 8, str.length()));
        }
        return array;
    }

    /**
     * Sets hp and mp of every party member to their current maxima.
     */
    void restoreParty() {
        for (int i = 0; i < GameState.party.length; i++) {
            GameState.heroes[GameState.party[i]].hp = GameState.heroes[GameState.party[i]].getMaxHp();
            GameState.heroes[GameState.party[i]].mp = GameState.heroes[GameState.party[i]].getMaxMp();
        }
    }

    // Text wider than the box scrolls through it by step pixels per frame.
    public static void drawMarquee(String str, int step, int x, int y, int width, int height, int color, int layer) {
        // Text that fits is drawn still, vertically centred; the fit test assumes every character
        // is charWidth wide.
        if (str.length() * charWidth <= width) {
            Renderer.drawText((byte) 4, str, x, y + height / 2 - fontHeight / 2, 20, color, layer);
        } else {
            // Steps until the text has fully left the box. With 20 characters of 12 pixels, a
            // 188-pixel box and step 2: (240 + 188) / 2 = 214 steps, after which the left edge is
            // at x + 188 - 428 = x - 240.
            int end = (str.length() * charWidth + width) / step;
            Renderer.drawClippedText((byte) 6, str, x + width - marqueeOffset * step, y + height / 2 - fontHeight / 2, x, y, width, height, 20, color, layer);
            if (++marqueeOffset >= end) {
                marqueeOffset = 0;
            }
            // Keeps the shared offset within 0..end, since another caller may have left it beyond
            // the end computed for this text.
            marqueeOffset = Math.min(marqueeOffset, end);
            marqueeOffset = Math.max(marqueeOffset, 0);
        }
    }

    /**
     * Draws straight on the Graphics instead of through the Renderer queue; the queue is flushed
     * at the end of paint, so anything queued in the same frame lands on top of this fill.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * End screen (state 18) with the completion percentage; any key then leads back to the title
     * through state 21.
     */
    private void drawEnding() {
        ScreenOrigin.setView(0, 0);
        this.drawBackdrop();
        // Integer percentage of completed events: 37 of 50 gives 74.
        int p = GameState.completedEvents * 100 / GameState.events.length;
        String[] endLines = {"\u5168\u5267\u7ec8", "", "\u6e38\u620f\u5b8c\u6210\u5ea6", String.valueOf(p) + "%", "",
                GameState.completedEvents == GameState.events.length ? "\u606d\u559c\u5b8c\u7f8e\u901a\u5173!"
                        : "\u66f4\u591a\u7cbe\u5f69\u7b49\u60a8\u53d1\u6398!"};
        for (int i = 0; i < endLines.length; ++i) {
            Renderer.drawShadowText((byte) 4, endLines[i], 120, 130 + i * 20, 33, 0, 16777215, 20);
        }
    }

    /**
     * Opening image (state 0); it advances to the title after five frames or when fire or 5 is
     * pressed.
     */
    public void drawOpening() {
        Renderer.drawImage(176, ScreenOrigin.viewX, ScreenOrigin.viewY, 20, (byte) 0, 1);
        if (++frameCounter >= 5) {
            setState((byte) 2);
        }
    }

    /**
     * Splash screens: each shows its image for 19 frames, then fakes a key press so that
     * keyPressed performs the same transition as a real press.
     */
    private void drawSplash(Graphics g, int state) {
        switch (state) {
            case STATE_NEG3: {
                fillScreen(g, 16777215);
                if (++GameCanvas.stateCounter < 20) {
                    g.drawImage(Renderer.getImage(128), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 1 | 2);
                    break;
                }
                // Feeding KEY_0 to keyPressed moves state -3 on to -1 and unloads the first splash
                // image.
                this.keyPressed(KEY_0);
                break;
            }
            case STATE_NEG1: {
                if (++GameCanvas.stateCounter < 20) {
                    fillScreen(g, 0);
                    g.drawImage(Renderer.getImage(24), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 1 | 2);
                    break;
                }
                this.keyPressed(KEY_0);
                break;
            }
        }
    }

    /**
     * Frame entry point: adopts the pending state, draws it, adds any overlay message, then
     * flushes the queued draws in depth order.
     */
    protected void paint(Graphics g) {
        // States requested during the previous frame or by a key handler take effect here, before
        // anything is drawn.
        if (nextState != currentState) {
            currentState = nextState;
        }
        // Resets the font each frame because direct Graphics text uses it.
        g.setFont(smallFont);
        ++drawTicks;
        switch (currentState) {
            case STATE_NEG3: {
                drawSplash(g, STATE_NEG3);
                break;
            }
            case STATE_NEG2: {
                drawSplash(g, STATE_NEG2);
                break;
            }
            case STATE_NEG1: {
                drawSplash(g, STATE_NEG1);
                break;
            }
            case STATE_0: {
                drawOpening();
                break;
            }
            case STATE_1: {
                fillScreen(g, 0);
                drawLoading();
                break;
            }
            case STATE_2: {
                drawTitleMenu();
                break;
            }
            case STATE_3: {
                drawGameMenu(selectedMenu);
                break;
            }
            case STATE_4: {
                drawVolumeSettings();
                break;
            }
            case STATE_5: {
                drawHelp(g);
                break;
            }
            case STATE_6: {
                fillScreen(g, 0);
                drawAbout(g);
                break;
            }
            case STATE_7: {
                state.update();
                state.draw(g);
                // The map frame is finished first, so the pause screen appears from the next
                // frame.
                if (pauseRequested) {
                    currentState = STATE_9;
                }
                break;
            }
            case STATE_8: {
                fillScreen(g, 0);
                drawGameOver(ScreenOrigin.viewX, ScreenOrigin.viewY);
                break;
            }
            case STATE_9: {
                fillScreen(g, 0);
                // Blinks the pause caption between red and white, one frame in three red.
                g.setColor(drawTicks % 3 == 0 ? 16711680 : 16777215);
                g.drawString("\u6682 \u505c", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 16 | 1);
                g.setColor(16777215);
                g.drawString("\u8fd4\u56de", SCREEN_WIDTH, SCREEN_HEIGHT - 1, 8 | 32);
                pauseRequested = false;
                break;
            }
            case STATE_10: {
                state.draw(g);
                drawDialog(ScreenOrigin.viewX, ScreenOrigin.viewY, 5000);
                break;
            }
            case STATE_12: {
                drawSoundPrompt(g);
                break;
            }
            case STATE_14: {
                state.updateIdle();
                state.draw(g);
                drawTransitionIn(g);
                break;
            }
            case STATE_15: {
                drawTransitionOut(g);
                break;
            }
            case STATE_18: {
                fillScreen(g, 0);
                drawEnding();
                break;
            }
            case STATE_19: {
                fillScreen(g, 0);
                drawExitScreen(g);
                break;
            }
            case STATE_20: {
                loadGameData(g);
                break;
            }
            case STATE_21: {
                fillScreen(g, 0);
                drawReturnToMenu(ScreenOrigin.viewX, ScreenOrigin.viewY);
                break;
            }
            case STATE_22: {
                battle.update();
                battle.draw();
                break;
            }
            case STATE_23: {
                drawBattleStart(g);
                break;
            }
            case STATE_25: {
                drawStatus();
                break;
            }
            case STATE_26: {
                drawEquipment(-1);
                break;
            }
            case STATE_27: {
                drawEquipmentDetail();
                break;
            }
            case STATE_28: {
                drawEquipCandidates();
                break;
            }
            case STATE_29: {
                // Quantity dialog (state 29): the shop it was opened from, known through
                // previousState, is redrawn underneath at its price percentage (100 buy, 25 sell,
                // 200 battle shop) before the dialog box.
                switch (previousState) {
                    case STATE_40:
                    case STATE_42: {
                        drawShop(100);
                        break;
                    }
                    case STATE_41:
                    case STATE_43: {
                        drawShop(25);
                        break;
                    }
                    case STATE_49: {
                        drawShop(200);
                        break;
                    }
                }
                drawQuantityDialog();
                break;
            }
            case STATE_31: {
                drawBag(selectedTab);
                break;
            }
            case STATE_32: {
                drawMagicTargets();
                break;
            }
            case STATE_35: {
                drawItemTargets();
                break;
            }
            case STATE_36: {
                drawMagicList(-1);
                break;
            }
            case STATE_37: {
                drawMagicDetail();
                break;
            }
            case STATE_38: {
                drawQuestList();
                break;
            }
            case STATE_39: {
                drawSystemMenu(settingsIndex);
                break;
            }
            case STATE_40:
            case STATE_42: {
                drawShop(100);
                break;
            }
            case STATE_41:
            case STATE_43: {
                drawShop(25);
                break;
            }
            case STATE_45: {
                drawScrollText(ScreenOrigin.viewX, ScreenOrigin.viewY);
                break;
            }
            case STATE_46:
            case STATE_47: {
                drawSaveMenu();
                break;
            }
            case STATE_48: {
                drawPleaseWait();
                break;
            }
            case STATE_49: {
                drawShop(200);
                break;
            }
            case STATE_50: {
                state.drawOverlay(g);
                break;
            }
            case STATE_53: {
                drawChoiceMenu(ScreenOrigin.viewX, ScreenOrigin.viewY);
                break;
            }
            case STATE_60: {
                drawMoreGames(g, ScreenOrigin.viewX, ScreenOrigin.viewY);
                break;
            }
            case STATE_98: {
                drawCatalog(ScreenOrigin.viewX, ScreenOrigin.viewY);
                break;
            }
            case STATE_99: {
                fillScreen(g, 0);
                drawCutscene(ScreenOrigin.viewX, ScreenOrigin.viewY);
                break;
            }
        }
        // Overlay messages sit on layer 15000, above every state's own drawing.
        if (messagePending) {
            drawOverlayMessages(g);
        }
        // Every Renderer call made above only queued a draw; nothing queued is visible until this
        // flush.
        flushDrawQueue(g);
        g.setColor(16777215);
        // Restores full-screen clipping so the next frame does not inherit a clip left by the
        // queue.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Returns to the map with the world step counter cleared.
     */
    private void afterIntro(Graphics g) {
        setState((byte) 7);
        state.stepCounter = 0;
    }

    /**
     * Game-over screen (state 8); its prompt blinks every third frame and any key leads to state
     * 21, which returns to the title.
     */
    private void drawGameOver(int i, int j) {
        drawBackdrop();
        final int dx = 80;
        final int y = 148;
        this.drawFrame(i + dx, j + y, 80, 24, true, 7955016, 1);
        Renderer.drawShadowText((byte) 4, "\u6e38\u620f\u5931\u8d25", i + 120, j + y + 12, 33, 0, 16777215, 2);
        Renderer.drawShadowText((byte) 4, "\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", i + 120, j + SCREEN_HEIGHT - 30, 33, 0, drawTicks % 3 == 0 ? 16777215 : 12301493, 2);
    }

    /**
     * Loading screen (state 1): GameState.loadStep does one piece of work per frame and returns
     * true when finished, which starts the transition into the map.
     */
    private void drawLoading() {
        if (state.loadStep()) {
            setState((byte) 14);
            // Centres the view on the map's start position, offset by half a tile, clamped to the
            // map's edges.
            ScreenOrigin.viewX = GameState.map.clampX(GameState.maps[GameState.mapIndex].pixelX + 8);
            ScreenOrigin.viewY = GameState.map.clampY(GameState.maps[GameState.mapIndex].pixelY - 8);
        } else {
            ScreenOrigin.setView(0, 0);
            // Progress bar of up to 176 pixels, reaching full width at loadProgress 40; at 20 it
            // is 88 pixels wide.
            Renderer.drawImageRegion(24, 32, 135, 0, 0, state.loadProgress * 176 / 40, 49, 20, (byte) 0, 3);
            // Centres the tip on the width of a fixed 12-character string, matching the 12 columns
            // it is wrapped to.
            int x = 120 - smallFont.stringWidth("\u5728\u4f60\u5fd8\u8bb0\u5192\u9669\u4efb\u52a1\u65f6\u8bb0\u5f97\u67e5") / 2;
            drawWrappedText(tips[tipIndex], x, 240, 16777215, 3, 12, 20);
        }
    }

    /**
     * Modal choice list (state 53), a box centred on the view with the selected row highlighted.
     */
    public void drawChoiceMenu(int i, int j) {
        // Box width fits seven characters plus padding; the height is 25 per row plus 10, so three
        // items give 85 pixels.
        int w = 7 * charWidth + 10, h = listItems.length * 25 + 10;
        int x = i + SCREEN_WIDTH / 2 - w / 2, y = j + SCREEN_HEIGHT / 2 - h / 2;
        drawBox(x, y, w, h, 5000);
        drawHighlight(x + 5, y + 5 + 25 * listSelection, w - 10, 25, 5000, false);
        for (int k = 0; k < listItems.length; k++) {
            Renderer.drawText((byte) 4, listItems[k], i + SCREEN_WIDTH / 2, y + k * 25 + 5 + (25 - fontHeight) / 2, 17, k == listSelection ? 16777215 : 16765696, 5000);
        }
        // The footer reuses the dialog frame image and wraps its text at 11 characters.
        if (!listFooter.equals("null")) {
            Renderer.drawImage(104, i, j + SCREEN_HEIGHT, 36, (byte) 0, 5000);
            Renderer.drawImage(104, i + SCREEN_WIDTH / 2, j + SCREEN_HEIGHT, 36, (byte) 1, 5000);
            drawWrappedText(listFooter, i + 12, j + SCREEN_HEIGHT - 45 + (25 - fontHeight) / 2 - 3, 10175766, 5000, 11, 20);
        }
    }

    /**
     * Dialog frame built from image 104 and a second copy drawn with transform 1, both anchored on
     * their bottom edges at y.
     */
    static void drawDialogFrame(int x, int y, int layer) {
        Renderer.drawImage(104, x, y, 36, (byte) 0, layer);
        Renderer.drawImage(104, x + 120, y, 36, (byte) 1, layer);
        // A portrait is drawn only for faces 1 to 8, above the frame; side 0 puts it bottom-left
        // at the left edge, any other side bottom-right at the right edge with transform 1.
        if (dialogFace > 0 && dialogFace <= faceImages.length) {
            if (dialogSide == 0) {
                Renderer.drawImage(faceImages[dialogFace - 1], x, y - Renderer.getImage(104).getHeight(), 36, (byte) 0, layer);
            } else {
                Renderer.drawImage(faceImages[dialogFace - 1], x + SCREEN_WIDTH, y - Renderer.getImage(104).getHeight(), 40, (byte) 1, layer);
            }
        }
    }

    /**
     * Leaving a map (state 15): white rounded squares grow cell by cell from the top-left corner
     * until the screen is white, then the next map loads or, after the last event, the end screen
     * follows.
     */
    private void drawTransitionOut(Graphics g) {
        // Runs while stateCounter < 320 / 16 * 2 = 40; with steps of 4 that is ten frames over a
        // 16-column by 21-row grid.
        if (stateCounter < SCREEN_HEIGHT / this.tileSize * 2) {
            for (int y = 0; y < SCREEN_HEIGHT / this.tileSize + 1; ++y) {
                for (int x = 0; x < SCREEN_WIDTH / this.tileSize + 1; ++x) {
                    // A cell starts growing stateCounter - (x + y) frames into the wipe, capped at
                    // tileSize: cell (3, 2) at stateCounter 12 has side 7; corner rounding shrinks
                    // as the square grows.
                    final int s = Math.min(Math.max(0, stateCounter - (y + x)), this.tileSize);
                    Renderer.drawRoundRect((byte) 0, ScreenOrigin.viewX + x * this.tileSize + this.tileSize / 2 - s / 2, ScreenOrigin.viewY + y * this.tileSize + this.tileSize / 2 - s / 2, s, s, this.tileSize - s, this.tileSize - s, true, 20, 16777215, 9999);
                }
            }
        } else {
            Renderer.drawRect((byte) 1, ScreenOrigin.viewX, ScreenOrigin.viewY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 16777215, 9999);
            // After the last event everything is unloaded before the end screen; otherwise state 1
            // loads the next map.
            if (GameState.gameCleared) {
                Renderer.unloadImagesExcept(new int[0]);
                Renderer.unloadSpritesExcept(new int[0]);
                System.gc();
                setState((byte) 18);
            } else {
                setState((byte) 1);
            }
        }
        // Runs after setState too, so the state entered here starts with stateCounter at 4 rather
        // than 0.
        stateCounter += 4;
    }

    /**
     * Battle intro (state 23): flashes the screen black and white on alternate frames, then enters
     * the battle.
     */
    private void drawBattleStart(Graphics g) {
        final int color = (stateCounter % 2 == 0) ? 0 : 16777215;
        Renderer.drawRect((byte) 1, ScreenOrigin.viewX, ScreenOrigin.viewY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 9999);
        // On the sixth frame the battle scene is loaded if absent, the battle prepared and state
        // 22 entered with boss or normal battle music.
        if (stateCounter == 5) {
            if (GameState.battleScene == null) {
                state.loadBattleScene();
            }
            state.prepareBattle();
            setState((byte) 22);
            Notifier.play(MenuScreen.bossBattle ? Notifier.bossMusic : Notifier.battleMusic, -1);
        } else {
            ++stateCounter;
        }
    }

    /**
     * Return from battle (state 48): shows a wait message, then on the second frame clears the
     * battle data and returns to the map or to game over.
     */
    private void drawPleaseWait() {
        Renderer.drawRect((byte) 1, ScreenOrigin.viewX, ScreenOrigin.viewY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 9999);
        Renderer.drawShadowText((byte) 4, "\u8bf7\u7a0d\u4faf", ScreenOrigin.viewX + 120, ScreenOrigin.viewY + SCREEN_HEIGHT - 30, 33, 0, 16777215, 9999);
        // The first frame only draws and counts, so the wait message is visible before the
        // clean-up work runs.
        if (stateCounter == 1) {
            GameState.battleScene = null;
            GameState.pendingEvents.removeAllElements();
            for (int i = 0; i < MenuScreen.enemyCount; i++) {
                MenuScreen.enemies[i].resetBattle(true);
            }
            for (int i = 0; i < MenuScreen.allyCount; i++) {
                MenuScreen.allies[i].resetBattle(true);
            }
            GameState.maps[GameState.mapIndex].dirty = true;
            // Continuing requires a decided outcome or an event battle. Event battles fully heal
            // the allies; otherwise fallen allies are set to 1 hp. Anything else leads to game
            // over.
            if (MenuScreen.outcome != -1 || MenuScreen.eventBattle) {
                for (int i = 0; i < MenuScreen.allyCount; i++) {
                    if (MenuScreen.eventBattle) {
                        MenuScreen.allies[i].hp = MenuScreen.allies[i].getMaxHp();
                        MenuScreen.allies[i].mp = MenuScreen.allies[i].getMaxMp();
                    } else {
                        if (MenuScreen.allies[i].hp <= 0) {
                            MenuScreen.allies[i].hp = 1;
                        }
                    }
                }
                setState((byte) 7);
                Notifier.play(GameState.map.musicId, -1);
                ScreenOrigin.setScrollMode(GameState.map.scrollMode);
            } else {
                setState((byte) 8);
            }
        } else {
            ++stateCounter;
        }
    }

    /**
     * Entering a map (state 14): the same grid as the exit transition, but squares shrink from
     * full size to reveal the map that is drawn underneath each frame.
     */
    private void drawTransitionIn(Graphics g) {
        if (stateCounter < SCREEN_HEIGHT / this.tileSize * 2) {
            for (int y = 0; y < SCREEN_HEIGHT / this.tileSize + 1; ++y) {
                for (int x = 0; x < SCREEN_WIDTH / this.tileSize + 1; ++x) {
                    // Side is tileSize - (stateCounter - (x + y)), clamped to 0..16, so cells near
                    // the top-left clear first.
                    final int s = Math.min(Math.max(0, this.tileSize - (stateCounter - (y + x))), this.tileSize);
                    Renderer.drawRoundRect((byte) 0, ScreenOrigin.viewX + x * this.tileSize + this.tileSize / 2 - s / 2, ScreenOrigin.viewY + y * this.tileSize + this.tileSize / 2 - s / 2, s, s, this.tileSize - s, this.tileSize - s, true, 20, 16777215, 9999);
                }
            }
            stateCounter += 4;
        } else {
            // After the wipe the map is live, with the map-entry flag set and the world counters
            // reset.
            setState((byte) 7);
            state.mapEntered = true;
            state.stepCounter = 0;
            state.loadProgress = 0;
        }
    }

    /**
     * About screen (state 6): six lines per page with arrows for neighbouring pages; the left and
     * right keys turn pages.
     */
    private void drawAbout(Graphics g) {
        drawBackground(ScreenOrigin.viewX, ScreenOrigin.viewY, 0);
        pageCount = (APP_INFO.length - 1) / 6 + 1;
        // Wraps an out-of-range page back into range before it is used as an index.
        if (stateCounter >= pageCount || stateCounter < 0) {
            stateCounter = (stateCounter + pageCount) % pageCount;
        }
        final int first = stateCounter * 6;
        Renderer.drawText((byte) 4, "\u5173\u4e8e", ScreenOrigin.viewX + 120, ScreenOrigin.viewY + 25, 17, 9979666, 50);
        Renderer.drawImage(190, ScreenOrigin.viewX + 120, ScreenOrigin.viewY + 54, 17, (byte) 0, 10);
        Renderer.drawImage(190, ScreenOrigin.viewX + 120, ScreenOrigin.viewY + 240, 17, (byte) 2, 10);
        // The column is centred on the width of the second line, then shifted 30 pixels left.
        int x = ScreenOrigin.viewX + 120 - smallFont.stringWidth(APP_INFO[1]) / 2;
        for (int i = 0; i < 6; ++i) {
            if (first + i < APP_INFO.length) {
                Renderer.drawText((byte) 4, APP_INFO[first + i], x - 30, ScreenOrigin.viewY + 70 + i * 25, 20, 9979666, 10);
            }
        }
        if (stateCounter != 0) {
            Renderer.drawText((byte) 4, "<<", ScreenOrigin.viewX + 120 - 1, ScreenOrigin.viewY + 238, 40, 9979666, 10);
        }
        if (stateCounter != pageCount - 1) {
            Renderer.drawText((byte) 4, ">>", ScreenOrigin.viewX + 120 + 1, ScreenOrigin.viewY + 238, 36, 9979666, 10);
        }
        drawSoftKeys(ScreenOrigin.viewX, ScreenOrigin.viewY, false, true, 10);
    }

    /**
     * Soft-key hints from image 123: index 0 uses the 13x10 region at its left edge, index 1 the
     * 10x10 region beside it; -1 leaves that side empty.
     */
    public void drawSoftKeyLabels(final int left, final int right) {
        final byte[][] regions = {{0, 0, 13, 10}, {13, 0, 10, 10}};
        if (left != -1) {
            Renderer.drawImageClip(123, ScreenOrigin.viewX + 1, ScreenOrigin.viewY + SCREEN_HEIGHT - 1, regions[left], 36, (byte) 0, 9999);
        }
        if (right != -1) {
            Renderer.drawImageClip(123, ScreenOrigin.viewX + SCREEN_WIDTH - 11, ScreenOrigin.viewY + SCREEN_HEIGHT - 1, regions[right], 36, (byte) 0, 9999);
        }
    }

    /**
     * Help screen (state 5), paged like the about screen.
     */
    private void drawHelp(Graphics g) {
        drawBackground(ScreenOrigin.viewX, ScreenOrigin.viewY, 0);
        // 34 lines at six per page give 6 pages.
        pageCount = (HELP_TEXT.length - 1) / 6 + 1;
        if (stateCounter >= pageCount || stateCounter < 0) {
            stateCounter = (stateCounter + pageCount) % pageCount;
        }
        final int first = stateCounter * 6;
        Renderer.drawText((byte) 4, "\u5e2e\u52a9", ScreenOrigin.viewX + 120, ScreenOrigin.viewY + 25, 17, 9979666, 10);
        Renderer.drawImage(190, ScreenOrigin.viewX + 120, ScreenOrigin.viewY + 54, 17, (byte) 0, 10);
        Renderer.drawImage(190, ScreenOrigin.viewX + 120, ScreenOrigin.viewY + 240, 17, (byte) 2, 10);
        final int x = ScreenOrigin.viewX + 120 - smallFont.stringWidth(HELP_TEXT[1]) / 2;
        for (int i = 0; i < 6; ++i) {
            if (first + i < HELP_TEXT.length) {
                Renderer.drawText((byte) 4, HELP_TEXT[first + i], x, ScreenOrigin.viewY + 70 + i * 25, 20, 9979666, 10);
            }
        }
        if (stateCounter != 0) {
            Renderer.drawText((byte) 4, "<<", ScreenOrigin.viewX + 120 - 1, ScreenOrigin.viewY + 238, 40, 9979666, 10);
        }
        if (stateCounter != pageCount - 1) {
            Renderer.drawText((byte) 4, ">>", ScreenOrigin.viewX + 120 + 1, ScreenOrigin.viewY + 238, 36, 9979666, 10);
        }
        drawSoftKeys(ScreenOrigin.viewX, ScreenOrigin.viewY, false, true, 10);
    }

    /**
     * Volume screen (state 4): a bar showing Notifier.volume with end labels; left and right
     * change the volume by 20.
     */
    private void drawVolumeSettings() {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        Renderer.drawImageRegion(188, i + SCREEN_WIDTH / 2, j + 20, 0, 50, 66, 25, 17, (byte) 0, 10000);
        Renderer.drawImageRegion(122, i + SCREEN_WIDTH / 2, j + 20 + 7, 0, 77, 47, 11, 17, (byte) 0, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 54, 17, (byte) 0, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 240, 17, (byte) 2, 10000);
        int x = i + SCREEN_WIDTH / 2 - 70, y = j + 130 - 5,
                w = 140, h = 10;
        Renderer.drawText((byte) 4, "\u97f3\u91cf", i + SCREEN_WIDTH / 2, y - 10, 33, 10175766, 10000);
        // Filled width is 140 * volume / 100: 60 gives 84 pixels.
        Renderer.drawRoundRect((byte) 0, x, y, w * Notifier.volume / 100, h, 2, 2, true, 20, 65611, 10000);
        Renderer.drawRoundRect((byte) 0, x, y, w - 1, h - 1, 2, 2, false, 20, 143055, 10000);
        Renderer.drawText((byte) 4, "\u5c0f", x, y + 10, 17, 10175766, 10000);
        Renderer.drawText((byte) 4, "\u5927", x + w, y + 10, 17, 10175766, 10000);
        drawSoftKeys(i, j, false, true, 10000);
    }

    /**
     * Input dispatcher: records the key, lets a pending overlay message swallow it, and otherwise
     * runs the branch of the current state.
     */
    public void keyPressed(final int key) {
        lastKey = key;
        // Fire and 5 both count as confirm for code that polls keyPending.
        if (key == KEY_FIRE || key == KEY_5) {
            keyPending = true;
        }
        keyHeld = true;
        // A key that dismisses an overlay message does nothing else, so a confirm press cannot
        // also act on the screen underneath.
        if (GameCanvas.messagePending) {
            runCallback();
            GameCanvas.messagePending = false;
            return;
        }
        switch (currentState) {
            // Splash branches, also reached from drawSplash's faked key presses; each frees the
            // splash image it leaves.
            case STATE_NEG3:
                setState((byte) -1);
                Renderer.unloadImage(128);
                break;
            case STATE_NEG1:
                Renderer.unloadImage(24);
                setState((byte) 12);
                break;
            // Fire or 5 skips the opening to the title menu.
            case STATE_0: {
                switch (key) {
                    case KEY_FIRE:
                    case KEY_5: {
                        slideOffset = -SCREEN_HEIGHT / 2;
                        slideTarget = 0;
                        setState((byte) 2);
                        break;
                    }
                }
                break;
            }
            // Title cursor 0 to 6 in stateCounter: load, new game, volume, help, about, exit, more
            // games.
            case STATE_2: {
                switch (key) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        switch (stateCounter) {
                            case 0: {
                                // setState resets stateCounter, so the load screen opens on slot
                                // 0.
                                setState((byte) 47);
                                break;
                            }
                            case 1: {
                                GameCanvas.actionFlag = true;
                                // A new game resets the world before loading starts and sets the
                                // init flag that the loader reads.
                                state.resetNewGame();
                                setState((byte) 1);
                                GameState.initPending = true;
                                break;
                            }
                            case 2: {
                                setState((byte) 4);
                                break;
                            }
                            case 3: {
                                setState((byte) 5);
                                break;
                            }
                            case 4: {
                                setState((byte) 6);
                                break;
                            }
                            case 5: {
                                setState((byte) 19);
                                break;
                            }
                            case 6: {
                                GameMIDlet.instance.moreGames();
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        // Right and 6 step the cursor forward and wrap from 6 to 0; left and 4
                        // wrap from 0 to 6.
                        stateCounter = ((stateCounter == 6) ? 0 : (stateCounter + 1));
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        stateCounter = ((stateCounter == 0) ? 6 : (stateCounter - 1));
                        break;
                    }
                }
                break;
            }
            // In-game menu: selectedMenu 0 to 5 opens status, equipment, bag, magic, quests or the
            // system menu; the right soft key returns to the map.
            case STATE_3: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 7);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        switch (selectedMenu) {
                            case 0: {
                                setState((byte) 25);
                                break;
                            }
                            case 1: {
                                setState((byte) 26);
                                heroIndex = 0;
                                break;
                            }
                            case 2: {
                                setState((byte) 31);
                                scrollIndex = 0;
                                bagIndex = 0;
                                selectedTab = 0;
                                // The bag opens on tab 0; selectTab binds shopItems and shopList,
                                // which drawBag reads.
                                selectTab(selectedTab);
                                break;
                            }
                            case 3: {
                                setState((byte) 36);
                                heroIndex = 0;
                                scrollIndex = 0;
                                break;
                            }
                            case 4: {
                                // The quest lines must exist before drawQuestList runs, so they
                                // are built before the switch.
                                buildQuestList();
                                setState((byte) 38);
                                break;
                            }
                            case 5: {
                                settingsIndex = 0;
                                setState((byte) 39);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        selectedMenu = ((selectedMenu == 5) ? 0 : (selectedMenu + 1));
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        selectedMenu = ((selectedMenu == 0) ? 5 : (selectedMenu - 1));
                        break;
                    }
                }
                break;
            }
            // Volume screen: back returns to the title or the system menu, whichever opened it.
            case STATE_4: {
                switch (key) {
                    case KEY_CANCEL:
                    case KEY_SOFT_RIGHT:
                        // previousState is the state that was on screen when this one was entered.
                        setState(previousState);
                        break;
                    case KEY_RIGHT: {
                        Notifier.setVolume(Notifier.volume + 20);
                        break;
                    }
                    case KEY_LEFT: {
                        Notifier.setVolume(Notifier.volume - 20);
                        break;
                    }
                }
                break;
            }
            // Help and about share paging; the page number is stateCounter.
            case STATE_5:
            case STATE_6: {
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_RIGHT:
                    case KEY_6: {
                        // pageCount was computed by the last draw of this screen.
                        if (stateCounter < pageCount - 1) {
                            ++stateCounter;
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        if (stateCounter > 0) {
                            --stateCounter;
                        }
                        break;
                    }
                }
                break;
            }
            // Map state: GameState sees every key first, including the soft keys.
            case STATE_7: {
                state.keyPressed(key);
                // When the menus are enabled, the right soft key opens the paid-options catalogue
                // and the left opens the in-game menu.
                if (ResourceLoader.menuEnabled) {
                    switch (key) {
                        case KEY_SOFT_RIGHT: {
                            setState((byte) 98);
                            itemSelection = 0;
                            scrollIndex = 0;
                            break;
                        }
                        case KEY_SOFT_LEFT: {
                            setState((byte) 3);
                            selectedMenu = 0;
                            break;
                        }
                    }
                }
                break;
            }
            case STATE_8: {
                setState((byte) 21);
                break;
            }
            // Pause screen: only the right soft key leaves it.
            case STATE_9: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        // Sets both fields at once so this press is handled as a resume and the
                        // saved state is drawn on the next frame.
                        nextState = (currentState = savedState);
                        Notifier.resume();
                        break;
                    }
                }
                break;
            }
            // Map dialog: confirm asks drawDialog to reveal the page or advance.
            case STATE_10: {
                switch (key) {
                    case KEY_FIRE:
                    case KEY_5: {
                        dialogAdvance = true;
                        break;
                    }
                }
                break;
            }
            // Sound question: the right soft key mutes before moving on to data loading.
            case STATE_12: {
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        Notifier.setVolume(0);
                        setState((byte) 20);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setState((byte) 20);
                        break;
                }
                break;
            }
            case STATE_18: {
                setState((byte) 21);
                break;
            }
            case STATE_22: {
                battle.keyPressed(key);
                break;
            }
            // Status screen: up and down cycle the shown hero through the party.
            case STATE_25: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 3);
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        stateCounter = (stateCounter + 1) % GameState.party.length;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        // Adding the party size before subtracting keeps the result non-negative:
                        // with 3 members, 0 steps back to 2.
                        stateCounter = (stateCounter + GameState.party.length - 1) % GameState.party.length;
                        break;
                    }
                }
                break;
            }
            // Hero selection for equipment; confirm opens that hero's four slots with the first
            // selected.
            case STATE_26: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 3);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_RIGHT:
                    case KEY_5: {
                        setState((byte) 27);
                        equipSlot = 0;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        heroIndex = (heroIndex + 1) % GameState.party.length;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        heroIndex = (heroIndex + GameState.party.length - 1) % GameState.party.length;
                        break;
                    }
                }
                break;
            }
            // Slot selection: confirm builds the candidate list for the slot, left or the right
            // soft key goes back to the hero list.
            case STATE_27: {
                switch (key) {
                    case KEY_SOFT_RIGHT:
                    case KEY_LEFT: {
                        setState((byte) 26);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        buildEquipCandidates(GameState.party[heroIndex], equipSlot);
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        // Four slots, wrapping both ways.
                        equipSlot = (equipSlot + 1) % 4;
                        // A new slot shows a new description, so the marquee restarts.
                        marqueeOffset = 0;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        equipSlot = (equipSlot + 4 - 1) % 4;
                        marqueeOffset = 0;
                        break;
                    }
                }
                break;
            }
            // Candidate list: stateCounter is the row, and setState left it at 0, the unequip row.
            case STATE_28: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 27);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Row 0 puts the equipped piece back into the bag, empties the slot and
                        // clamps hp and mp, since their maxima may have dropped.
                        if (stateCounter == 0) {
                            Hero hero = GameState.heroes[GameState.party[heroIndex]];
                            if (hero.equipped[equipSlot] != -1) {
                                GameState.addItem(GameState.equipmentBag, GameState.equipment, hero.equipped[equipSlot], 1, false);
                                hero.equipped[equipSlot] = -1;
                                clampStats(hero);
                            }
                            setState((byte) 27);
                        } else if (equip(GameState.heroes[GameState.party[heroIndex]], equipSlot, equipCandidates[stateCounter][0])) {
                            setState((byte) 27);
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        if (stateCounter + 1 < equipCandidates.length) {
                            ++stateCounter;
                            // Eight rows are visible; the window scrolls once the cursor passes
                            // its last row.
                            if (stateCounter >= scrollIndex + 8) {
                                ++scrollIndex;
                            }
                        }
                        marqueeOffset = 0;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        if (stateCounter - 1 >= 0) {
                            --stateCounter;
                            if (stateCounter < scrollIndex) {
                                --scrollIndex;
                            }
                        }
                        marqueeOffset = 0;
                        break;
                    }
                }
                break;
            }
            // Quantity dialog: previousState tells which shop opened it and where to return.
            case STATE_29: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState(previousState);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        switch (previousState) {
                            case STATE_40:
                            case STATE_42: {
                                // Buying costs price * quantity; state 40 fills the equipment bag
                                // and 42 the item bag. Without enough money a message is shown,
                                // and the dialog closes either way.
                                if (GameState.money >= shopItems[shopIndex].price * shopQuantity) {
                                    GameState.money -= shopItems[shopIndex].price * shopQuantity;
                                    GameState.addItem(previousState == STATE_40 ? GameState.equipmentBag : GameState.itemBag, shopItems, shopIndex, shopQuantity, true);
                                } else {
                                    showMessage("\u91d1\u94b1\u4e0d\u8db3", 1);
                                }
                                setState(previousState);
                                break;
                            }
                            case STATE_41:
                            case STATE_43: {
                                // Selling pays a quarter of the price per unit, rounded down, and
                                // removes the units by item id.
                                GameState.addMoney(shopItems[shopIndex].price / 4 * shopQuantity);
                                GameState.removeItem(shopList, shopIndex, shopQuantity);
                                // After a sale the list may be shorter, so the cursor and window
                                // are clamped to it with 7 visible rows.
                                int[] q = {selectedIndex, scrollIndex, shopList.size(), 7};
                                clampIndexes(q);
                                selectedIndex = q[0];
                                scrollIndex = q[1];
                                setState(previousState);
                                break;
                            }
                            case STATE_49: {
                                // The battle shop charges double the price.
                                if (GameState.money >= shopItems[shopIndex].price * 2 * shopQuantity) {
                                    GameState.money -= shopItems[shopIndex].price * 2 * shopQuantity;
                                    GameState.addItem(GameState.itemBag, shopItems, shopIndex, shopQuantity, true);
                                    setState(previousState);
                                    break;
                                }
                                // If the money is short, the money top-up option 15 is offered
                                // instead; returning skips the break and leaves state 99 in place.
                                purchaseOption(15);
                                return;
                            }
                        }
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        // Quantity stays within 0..shopMax.
                        if (shopQuantity < shopMax) {
                            ++shopQuantity;
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        if (shopQuantity > 0) {
                            --shopQuantity;
                        }
                        break;
                    }
                }
                break;
            }
            // Bag with three tabs; only tab 0 items can be used from here.
            case STATE_31: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 3);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Uses the item under the cursor, if the list has one.
                        if (selectedTab == 0 && shopList.size() > 0) {
                            useItem(((short[]) shopList.elementAt(bagIndex))[0]);
                        }
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        selectedTab = (selectedTab + 1) % 3;
                        bagIndex = 0;
                        scrollIndex = 0;
                        selectTab(selectedTab);
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        // Adding 2 modulo 3 steps one tab back without going negative.
                        selectedTab = (selectedTab + 2) % 3;
                        bagIndex = 0;
                        scrollIndex = 0;
                        selectTab(selectedTab);
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        final int len = shopList.size();
                        if (bagIndex + 1 < len) {
                            ++bagIndex;
                            // Seven rows are visible in the bag.
                            if (bagIndex >= scrollIndex + 7) {
                                ++scrollIndex;
                            }
                        }
                        marqueeOffset = 0;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        if (bagIndex - 1 >= 0) {
                            --bagIndex;
                            if (bagIndex < scrollIndex) {
                                --scrollIndex;
                            }
                        }
                        marqueeOffset = 0;
                        break;
                    }
                }
                break;
            }
            // Magic target screen: confirm charges the caster and applies the skill to the chosen
            // member or to the whole party.
            case STATE_32: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 37);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        Hero hero = GameState.heroes[GameState.party[heroIndex]];
                        // The cost is paid before the effect, once per confirm.
                        hero.hp -= GameState.skills[selectedItem].hpCost;
                        hero.mp -= GameState.skills[selectedItem].mpCost;
                        // Other target types charge the cost without calling applySkill.
                        switch (itemTarget) {
                            case 4: {
                                GameState.heroes[GameState.party[stateCounter]].applySkill(hero, selectedItem);
                                break;
                            }
                            case 5: {
                                for (int i = 0; i < GameState.party.length; i++) {
                                    GameState.heroes[GameState.party[i]].applySkill(hero, selectedItem);
                                }
                                break;
                            }
                        }
                        // Stays on the screen while another cast is affordable, with hp strictly
                        // above the hp cost and mp at least the mp cost. With mpCost 10 and 25 mp
                        // it stays after the first cast (15 left) and returns after the second (5
                        // left).
                        if (hero.hp > GameState.skills[selectedItem].hpCost && hero.mp >= GameState.skills[selectedItem].mpCost) {
                            break;
                        }
                        setState((byte) 37);
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        // Only single-target skills let the cursor move.
                        if (itemTarget == 4) {
                            stateCounter = (stateCounter + 1) % GameState.party.length;
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        if (itemTarget == 4) {
                            stateCounter = (stateCounter + GameState.party.length - 1) % GameState.party.length;
                        }
                        break;
                    }
                }
                break;
            }
            // Item target screen: confirm consumes the selected item on the chosen member or on
            // the whole party.
            case STATE_35: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 31);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        switch (itemTarget) {
                            case 4: {
                                GameState.heroes[GameState.party[stateCounter]].consumeItem(selectedItem);
                                break;
                            }
                            case 5: {
                                for (int i = 0; i < GameState.party.length; i++) {
                                    GameState.heroes[GameState.party[i]].consumeItem(selectedItem);
                                }
                                break;
                            }
                        }
                        boolean b = false;
                        // Non-reusable items lose one unit and the bag cursor is clamped to the
                        // new size; reusable ones are not removed.
                        if (GameState.items[selectedItem].reusable == 0) {
                            b = GameState.removeItem(GameState.itemBag, selectedItem, 1);
                            int[] q = {bagIndex, scrollIndex, GameState.itemBag.size(), 7};
                            clampIndexes(q);
                            bagIndex = q[0];
                            scrollIndex = q[1];
                        }
                        // Returns to the bag only when removeItem reports true; otherwise the
                        // target screen stays open for another use.
                        if (b) {
                            setState((byte) 31);
                        }
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        if (itemTarget == 4) {
                            stateCounter = (stateCounter + 1) % GameState.party.length;
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        if (itemTarget == 4) {
                            stateCounter = (stateCounter + GameState.party.length - 1) % GameState.party.length;
                        }
                        break;
                    }
                }
                break;
            }
            // Magic hero selection; confirm or right opens that hero's skills from the top.
            case STATE_36: {
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        setState((byte) 3);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_RIGHT:
                    case KEY_5:
                        setState((byte) 37);
                        magicIndex = 0;
                        scrollIndex = 0;
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        heroIndex = (heroIndex + 1) % GameState.party.length;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        heroIndex = (heroIndex + GameState.party.length - 1) % GameState.party.length;
                        break;
                }
                break;
            }
            // Skill list of the selected hero; a hero with no skills has a null array, and every
            // branch then does nothing.
            case STATE_37: {
                byte[] magics = GameState.heroes[GameState.party[heroIndex]].skills;
                switch (key) {
                    case KEY_SOFT_RIGHT:
                    case KEY_LEFT: {
                        setState((byte) 36);
                        scrollIndex = 0;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        Hero hero = GameState.heroes[GameState.party[heroIndex]];
                        if (magics != null) {
                            // Same affordability rule as the target screen; useMagic also refuses
                            // skills usable only in battle.
                            if (hero.hp > GameState.skills[magics[magicIndex]].hpCost && hero.mp >= GameState.skills[magics[magicIndex]].mpCost) {
                                useMagic(magics[magicIndex]);
                            } else {
                                showMessage("\u6cd5\u529b\u4e0d\u8db3", 1);
                            }
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        if (magics != null) {
                            if (magicIndex < magics.length - 1) {
                                ++magicIndex;
                                if (magicIndex >= scrollIndex + 8) {
                                    ++scrollIndex;
                                }
                            }
                            marqueeOffset = 0;
                        }
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        if (magics != null) {
                            if (magicIndex > 0) {
                                --magicIndex;
                                if (magicIndex < scrollIndex) {
                                    --scrollIndex;
                                }
                            }
                            marqueeOffset = 0;
                        }
                        break;
                    }
                }
                break;
            }
            // Quest list: left and right turn pages bounded by questPages from the last draw.
            case STATE_38: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 3);
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        if (stateCounter < questPages - 1) {
                            ++stateCounter;
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        if (stateCounter > 0) {
                            --stateCounter;
                        }
                        break;
                    }
                }
                break;
            }
            // System menu: settingsIndex 0 to 3 opens save, load, volume or the return to the
            // title.
            case STATE_39: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 3);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // The load and volume screens remember this menu through previousState and
                        // return to it.
                        switch (settingsIndex) {
                            case 0: {
                                setState((byte) 46);
                                break;
                            }
                            case 1: {
                                setState((byte) 47);
                                break;
                            }
                            case 2: {
                                setState((byte) 4);
                                break;
                            }
                            case 3: {
                                setState((byte) 21);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        settingsIndex = ((settingsIndex == 3) ? 0 : (settingsIndex + 1));
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        settingsIndex = ((settingsIndex == 0) ? 3 : (settingsIndex - 1));
                        break;
                    }
                }
                break;
            }
            // Shop lists: 40 buy equipment, 42 buy items, 41 and 43 sell equipment and items, 49
            // the battle item shop.
            case STATE_40:
            case STATE_41:
            case STATE_42:
            case STATE_43:
            case STATE_49: {
                int len = shopList.size();
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        // The battle shop returns to the battle, the others to the map.
                        switch (currentState) {
                            case STATE_49:
                                setState((byte) 22);
                                break;
                            default:
                                setState((byte) 7);
                                break;
                        }
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        if (len > 0) {
                            short[] item = (short[]) shopList.elementAt(selectedIndex);
                            switch (currentState) {
                                case STATE_40: {
                                    // Buy limits keep the stack at 99: owning 40 allows 59 more.
                                    openQuantityDialog(item[0], 99 - GameState.countItem(GameState.equipmentBag, shopItems, item[0]));
                                    break;
                                }
                                case STATE_41:
                                case STATE_43: {
                                    // Selling is limited to the units in the stack.
                                    openQuantityDialog(item[0], item[1]);
                                    break;
                                }
                                case STATE_42:
                                case STATE_49: {
                                    openQuantityDialog(item[0], 99 - GameState.countItem(GameState.itemBag, shopItems, item[0]));
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        // Moves the cursor and scrolls the seven-row window in one condition; the
                        // second part runs only when the cursor actually moved.
                        if (selectedIndex < len - 1 && ++selectedIndex >= scrollIndex + 7) {
                            ++scrollIndex;
                        }
                        marqueeOffset = 0;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        if (selectedIndex > 0 && --selectedIndex < scrollIndex) {
                            --scrollIndex;
                        }
                        marqueeOffset = 0;
                        break;
                    }
                }
                break;
            }
            // Scrolling text: down and up move the text back and forward.
            case STATE_45: {
                switch (key) {
                    case KEY_SOFT_LEFT:
                        setState((byte) 7);
                        break;
                    case KEY_DOWN:
                    case KEY_8: {
                        // Lowering stateCounter undoes the automatic rise in drawScrollText.
                        --stateCounter;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        ++stateCounter;
                        break;
                    }
                }
                break;
            }
            // Save screen: three slots in stateCounter, wrapping up and down.
            case STATE_46: {
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        setState((byte) 39);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Until option 10 is bought, saving is allowed only in slot 0 and only on
                        // a map with no encounterData; in any other case the confirm offers option
                        // 10 instead.
                        if (GameCanvas.saveFlags[10] == 0) {
                            if (stateCounter > 0) {
                                purchaseOption(10);
                                break;
                            }
                            if (GameState.map.encounterData != null) {
                                purchaseOption(10);
                                break;
                            }
                        }
                        // Writes the slot, then confirms with an overlay message.
                        saveSlot(stateCounter);
                        showMessage("\u4fdd\u5b58\u6210\u529f", 1);
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        stateCounter = ((stateCounter == 2) ? 0 : (stateCounter + 1));
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        stateCounter = ((stateCounter == 0) ? 2 : (stateCounter - 1));
                        break;
                    }
                }
                break;
            }
            // Load screen: confirm on a used slot starts loading through the loading state.
            case STATE_47: {
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // A day byte of 0 marks an empty slot, and confirm is ignored there.
                        if (saveDates[stateCounter][1] != 0) {
                            GameState.loadPending = true;
                            lastSelected = stateCounter;
                            GameCanvas.actionFlag = true;
                            GameState.initPending = true;
                            setState((byte) 1);
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        stateCounter = ((stateCounter == 2) ? 0 : (stateCounter + 1));
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        stateCounter = ((stateCounter == 0) ? 2 : (stateCounter - 1));
                        break;
                    }
                }
                break;
            }
            // Choice menu: confirm keeps listSelection; the right soft key cancels with -1, but
            // only when the menu allows it.
            case STATE_53: {
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        // Without this flag the player has to pick a row.
                        if (GameCanvas.listHasFooter) {
                            setState((byte) 7);
                            GameCanvas.listSelection = -1;
                        }
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setState((byte) 7);
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        GameCanvas.listSelection = Math.min(GameCanvas.listSelection + 1, GameCanvas.listItems.length - 1);
                        break;
                    case KEY_UP:
                    case KEY_2:
                        GameCanvas.listSelection = Math.max(GameCanvas.listSelection - 1, 0);
                        break;
                }
                break;
            }
            // More-games screen: the left soft key passes the shown entry's index to the MIDlet.
            case STATE_60: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 2);
                        break;
                    }
                    case KEY_SOFT_LEFT: {
                        GameMIDlet.instance.downloadGame(stateCounter);
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        if (stateCounter < menuNames.length - 1) {
                            ++stateCounter;
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        if (stateCounter > 0) {
                            --stateCounter;
                        }
                        break;
                    }
                }
                break;
            }
            // Catalogue: nine rows, confirm starts the purchase mapped through purchaseIds.
            case STATE_98: {
                final int len2 = purchaseTitles.length;
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        setState((byte) 7);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        switch (itemSelection) {
                            // Row 4 is offered only while some party member is below level 60.
                            case 4: {
                                boolean b = true;
                                for (int i = 0; i < GameState.party.length; i++) {
                                    if (GameState.heroes[GameState.party[i]].level < 60) {
                                        b = false;
                                        break;
                                    }
                                }
                                if (!b) {
                                    purchaseOption(purchaseIds[itemSelection]);
                                }
                                break;
                            }
                            // purchaseOption ignores options whose flag is already set.
                            default: {
                                purchaseOption(purchaseIds[itemSelection]);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        if (itemSelection + 1 < len2) {
                            ++itemSelection;
                            // Nine rows are visible.
                            if (itemSelection >= scrollIndex + 9) {
                                ++scrollIndex;
                            }
                        }
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        if (itemSelection - 1 >= 0) {
                            --itemSelection;
                            if (itemSelection < scrollIndex) {
                                --scrollIndex;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Purchase confirmation: the left soft key confirms; the right cancels only before
            // confirming, because afterwards the sending sequence has to finish.
            case STATE_99: {
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        if (!cutsceneDone) {
                            onBattleLost();
                        }
                        break;
                    }
                    case KEY_SOFT_LEFT: {
                        cutsceneDone = true;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Any release clears every held flag and the confirm flag; only the map state is told which
     * key was released.
     */
    public void keyReleased(int key) {
        keyHeld = false;
        keyHeldB = false;
        keyHeldC = false;
        keyPending = false;
        switch (currentState) {
            case STATE_7: {
                state.keyReleased(key);
                break;
            }
        }
    }

    /**
     * Return to the title (state 21): frees all images and sprites on the second frame, then
     * restarts the title music and menu after about ten frames.
     */
    private void drawReturnToMenu(int i, int j) {
        drawBackdrop();
        int dx = 50, y = 148;
        drawFrame(i + dx, j + y, 140, 24, true, 7955016, 1);
        Renderer.drawShadowText((byte) 4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", i + dx + 70, j + y + 12, 33, 0, 16777215, 2);
        // An empty keep list unloads everything.
        if (stateCounter == 1) {
            Renderer.unloadImagesExcept(new int[0]);
            Renderer.unloadSpritesExcept(new int[0]);
        }
        if (++stateCounter > 10) {
            Notifier.play(0, -1);
            setState((byte) 2);
        }
    }

    /**
     * Panel anchored on its bottom edge (anchor 36), so y is the bottom line; a fill plus two
     * outlines.
     */
    public void drawPanel(int x, int y, int height, int layer) {
        Renderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, height, true, 36, 11091, layer);
        Renderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, height, false, 36, 0, layer);
        Renderer.drawRect((byte) 1, x + 1, y - 1, 238, height - 2, false, 36, 850412, layer);
    }

    /**
     * Opens a modal overlay message. The text goes into the same buffer that dialogs use, so
     * showing one during a dialog replaces the dialog's characters.
     */
    public static void showMessage(String message, int type) {
        messagePending = true;
        messageType = (byte) type;
        parseMessage(message);
    }

    /**
     * Draws the overlay message in rows of 10 characters on a panel centred on the middle of the
     * view.
     */
    public void drawOverlayMessages(Graphics g) {
        int len = messageChars.length;
        // Row count rounds up: 14 characters give 2 rows and a 50-pixel panel.
        int lines = len / 10 + (len % 10 == 0 ? 0 : 1);
        int h = lines * 25;
        int x = ScreenOrigin.viewX, y = ScreenOrigin.viewY + SCREEN_HEIGHT / 2;
        drawPanel(x, y + h / 2, h, 15000);
        // Centres on ten characters when the text spans several rows, otherwise on its actual
        // length; the 'B' colour code draws red.
        int px = x + (SCREEN_WIDTH / 2 - charWidth * ((lines > 1) ? 10 : len) / 2);
        int py = y - h / 2 + 13 - fontHeight / 2;
        for (int i = 0; i < lines; ++i) {
            for (int j = 0; j < 10 && i * 10 + j < len; ++j) {
                Renderer.drawText((byte) 4, messageChars[i * 10 + j], px + j * charWidth, py + 25 * i, 20, messageColors[i * 10 + j] == 'B' ? 16711680 : 16777215, 15000);
            }
        }
    }

    /**
     * Breaks text into cols-character pieces drawn 25 pixels apart. The do-while draws one row
     * even for an empty string. 25 characters at 11 columns give rows of 11, 11 and 3.
     */
    public static void drawWrappedText(String str, int x, int y, int color, int layer, int cols, int anchor) {
        int start = 0, row = 0, len = str.length();
        do {
            int end = Math.min(start + cols, len);
            Renderer.drawText((byte) 4, str.substring(start, end), x, y + row * 25, anchor, color, layer);
            start = end;
            ++row;
        } while (start < len);
    }

    /**
     * Draws each queued call in sorted order, then empties the queue for the next frame.
     */
    private void flushDrawQueue(Graphics g) {
        sortDrawQueue();
        for (int i = 0; i < Renderer.queueSize; ++i) {
            Renderer.render(g, Renderer.queueOrder[i]);
        }
        Renderer.queueSize = 0;
    }

    // Insertion sort of the queued draw calls by their depth.
    private void sortDrawQueue() {
        // Strict less-than comparisons leave entries of equal depth in the order they were queued,
        // so later draws at the same depth still land on top.
        for (int i = 1, j; i < Renderer.queueSize; ++i) {
            // Entries already in order are skipped without any shifting.
            if (Renderer.queueDepth[Renderer.queueOrder[i]] < Renderer.queueDepth[Renderer.queueOrder[i - 1]]) {
                final int key = Renderer.queueOrder[i];
                j = i - 1;
                do {
                    Renderer.queueOrder[j + 1] = Renderer.queueOrder[j];
                } while (--j >= 0 && Renderer.queueDepth[key] < Renderer.queueDepth[Renderer.queueOrder[j]]);
                Renderer.queueOrder[j + 1] = key;
            }
        }
    }

    /**
     * Repaints when the canvas is shown again; audio stays paused until the pause screen is left.
     */
    public void showNotify() {
        Notifier.pause();
        this.repaint();
    }

    /**
     * When the canvas is hidden, pauses audio and sends play to the pause screen, remembering the
     * state to resume. Nothing changes if already paused or during a purchase (state 99), so the
     * SMS sequence keeps running.
     */
    public void hideNotify() {
        if (currentState != STATE_9 && currentState != STATE_99) {
            Notifier.pause();
            savedState = currentState;
            nextState = STATE_9;
        }
        this.repaint();
    }

    /**
     * Turns a list of short[] entries into an array holding the same entry arrays; an empty list
     * returns null, which the save code writes as a count of 0.
     */
    public short[][] vectorToArray(Vector list) {
        int size = list.size();
        if (size == 0) {
            return null;
        }
        short[][] out = new short[size][];
        for (int i = 0; i < size; ++i) {
            out[i] = (short[]) list.elementAt(i);
        }
        return out;
    }

    /**
     * Errors on close are only printed.
     */
    private void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the store if it does not exist; on failure recordStore keeps its old value.
     */
    private void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("moshou", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes saveFlags into record 4, the flag record that initStore creates.
     */
    public void saveRecord() {
        openStore();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.write(saveFlags);
            byte[] data = byteStream.toByteArray();
            recordStore.setRecord(4, data, 0, data.length);
            byteStream.close();
            dataStream.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(saveFlags, 0, saveFlags.length);
            } catch (RecordStoreException e1) {
                System.out.println("writeSmsDB addRecord error!");
            }
        } catch (Exception e) {
        } finally {
            closeStore();
        }
    }

    /**
     * Reads record 4 into saveFlags, leaving bytes past the record's length unchanged.
     */
    public void loadRecord() {
        openStore();
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(4)));
            dataInputStream.read(saveFlags);
            dataInputStream.close();
        } catch (InvalidRecordIDException e) {
            try {
                recordStore.addRecord(saveFlags, 0, saveFlags.length);
            } catch (RecordStoreException e1) {
                System.out.println("readSmsDB addRecord error!");
            }
        } catch (Exception e) {
        } finally {
            closeStore();
        }
    }

    /**
     * Flags 1 and 2 double money and experience gains; flag 5 raises the level cap from 30 to 60.
     */
    public void applySettings() {
        GameState.moneyMultiplier = ((saveFlags[1] == 0) ? 1 : 2);
        GameState.expMultiplier = ((saveFlags[2] == 0) ? 1 : 2);
        MenuScreen.levelCap = ((saveFlags[5] == 0) ? 30 : 60);
    }

    // Slot records 1..3: date, party, story progress, map position, flags, bags and heroes.
    public void saveSlot(int slot) {
        // The field order written here must match loadSlot exactly, since the record has no tags.
        openStore();
        calendar = Calendar.getInstance();
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // Calendar fields 2, 5, 11 and 12 are MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE;
            // MONTH counts from 0, hence the +1. The day is 1 or more, which is how a used slot is
            // recognised.
            saveDates[slot][0] = (byte) (calendar.get(2) + 1);
            saveDates[slot][1] = (byte) calendar.get(5);
            saveDates[slot][2] = (byte) calendar.get(11);
            saveDates[slot][3] = (byte) calendar.get(12);
            // Unused party places stay -1, where the save screen's portrait loop stops.
            saveParties[slot] = new byte[]{-1, -1, -1};
            for (int i = 0; i < GameState.party.length; i++) {
                saveParties[slot][i] = GameState.party[i];
            }
            out.write(saveDates[slot]);
            out.write(saveParties[slot]);
            // Progress, then the map index, tile position, direction and visibility.
            out.writeInt(GameState.completedEvents);
            out.writeInt(GameState.storyStage);
            out.writeInt(GameState.mapIndex);
            out.writeInt(GameState.maps[GameState.mapIndex].getTileX());
            out.writeInt(GameState.maps[GameState.mapIndex].getTileY());
            out.writeInt(GameState.maps[GameState.mapIndex].direction);
            out.writeBoolean(GameState.maps[GameState.mapIndex].visible);
            // Active quests are written as a count followed by one short per quest.
            int[] quests = GameState.activeQuests();
            if (quests != null) {
                out.writeInt(quests.length);
                for (int i = 0; i < quests.length; i++) {
                    out.writeShort(quests[i]);
                }
            } else {
                out.writeInt(0);
            }
            // Event, chest and NPC flags are written without counts; loadSlot reads back as many
            // values as the arrays hold, so their sizes must be the same when loading.
            for (int i = 0; i < ResourceLoader.eventFlags.length; i++) {
                out.writeShort(ResourceLoader.eventFlags[i]);
            }
            for (int i = 0; i < ResourceLoader.chestFlags.length; i++) {
                for (int j = 0; j < ResourceLoader.chestFlags[i].length; j++) {
                    out.writeShort(ResourceLoader.chestFlags[i][j]);
                }
            }
            for (int i = 0; i < ResourceLoader.npcFlags.length; i++) {
                out.writeShort(ResourceLoader.npcFlags[i]);
            }
            // Party size as one byte, then the hero ids.
            out.writeByte(GameState.party.length);
            out.write(GameState.party);
            out.writeInt(GameState.money);
            // Each bag is written as a short count followed by every short of every entry;
            // loadSlot reads two shorts per entry, so entries must be {id, count} pairs.
            short[][] items = vectorToArray(GameState.itemBag);
            if (items != null) {
                out.writeShort(items.length);
                for (int i = 0; i < items.length; i++) {
                    for (int j = 0; j < items[i].length; j++) {
                        out.writeShort(items[i][j]);
                    }
                }
            } else {
                out.writeShort(0);
            }
            short[][] equipment = vectorToArray(GameState.equipmentBag);
            if (equipment != null) {
                out.writeShort(equipment.length);
                for (int i = 0; i < equipment.length; i++) {
                    for (int j = 0; j < equipment[i].length; j++) {
                        out.writeShort(equipment[i][j]);
                    }
                }
            } else {
                out.writeShort(0);
            }
            short[][] keyItems = vectorToArray(GameState.keyItemBag);
            if (keyItems != null) {
                out.writeShort(keyItems.length);
                for (int i = 0; i < keyItems.length; i++) {
                    for (int j = 0; j < keyItems[i].length; j++) {
                        out.writeShort(keyItems[i][j]);
                    }
                }
            } else {
                out.writeShort(0);
            }
            // Every hero is saved, not only party members: 12 ints of stats, the equipped ids,
            // then the skill count as one byte followed by the skill ids.
            for (int i = 0; i < GameState.heroes.length; i++) {
                Hero hero = GameState.heroes[i];
                out.writeInt(hero.level);
                out.writeInt(hero.baseHp);
                out.writeInt(hero.baseMp);
                out.writeInt(hero.hp);
                out.writeInt(hero.mp);
                out.writeInt(hero.baseAttack);
                out.writeInt(hero.baseDefense);
                out.writeInt(hero.baseSpeed);
                out.writeInt(hero.extraHp);
                out.writeInt(hero.extraMp);
                out.writeInt(hero.exp);
                out.writeInt(hero.expToNext);
                for (int j = 0; j < hero.equipped.length; j++) {
                    out.writeShort(hero.equipped[j]);
                }
                if (hero.skills != null) {
                    out.writeByte(hero.skills.length);
                    out.write(hero.skills);
                } else {
                    out.writeByte(0);
                }
            }
            byte[] result = byteStream.toByteArray();
            try {
                // Slot n is stored in record n + 1; a failed write is ignored.
                this.recordStore.setRecord(slot + 1, result, 0, result.length);
            } catch (Exception e) {
            }
            this.closeStore();
            byteStream.close();
            out.close();
        } catch (Exception e) {
            this.closeStore();
            e.printStackTrace();
        }
    }

    /**
     * Reads a slot: always the header into saveDates and saveParties, then, unless headerOnly, the
     * whole game state in saveSlot's order. Returns false for an empty slot or on any read error.
     */
    public boolean loadSlot(int slot, boolean headerOnly) {
        openStore();
        boolean result = true;
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream in = new DataInputStream(byteStream);
            // A record created by initStore holds only four zero bytes, so the party read gets
            // nothing and the day check that follows marks it empty.
            in.read(saveDates[slot]);
            in.read(saveParties[slot]);
            // Day 0 means no save in this slot.
            if (saveDates[slot][1] == 0) {
                byteStream.close();
                in.close();
                recordStore.closeRecordStore();
                return false;
            }
            // The save screen only needs the date and party, read at start-up for each slot.
            if (headerOnly) {
                byteStream.close();
                in.close();
                recordStore.closeRecordStore();
                return true;
            }
            if (saveDates[slot][1] == 0) {
                byteStream.close();
                in.close();
                recordStore.closeRecordStore();
                return false;
            }
            GameState.completedEvents = in.readInt();
            GameState.storyStage = in.readInt();
            // The position is only stored in the load fields here; GameState applies it when the
            // map loads.
            GameState.mapIndex = (byte) in.readInt();
            GameState.loadTileX = in.readInt();
            GameState.loadTileY = in.readInt();
            GameState.loadDirection = in.readInt();
            GameState.loadVisible = in.readBoolean();
            int i;
            // Quest ids are held as strings in questList.
            GameState.questList.removeAllElements();
            int len = in.readInt();
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    GameState.questList.addElement("" + in.readShort());
                }
            }
            for (i = 0; i < ResourceLoader.eventFlags.length; ++i) {
                ResourceLoader.eventFlags[i] = in.readShort();
            }
            for (i = 0; i < ResourceLoader.chestFlags.length; ++i) {
                for (int j = 0; j < ResourceLoader.chestFlags[i].length; ++j) {
                    ResourceLoader.chestFlags[i][j] = in.readShort();
                }
            }
            for (i = 0; i < ResourceLoader.npcFlags.length; ++i) {
                ResourceLoader.npcFlags[i] = in.readShort();
            }
            // Replaces the party array with one sized by the stored count.
            GameState.party = new byte[in.readByte()];
            in.read(GameState.party);
            GameState.money = in.readInt();
            GameState.itemBag.removeAllElements();
            short len2 = in.readShort();
            int j;
            if (len2 > 0) {
                // Exactly two shorts per bag entry, mirroring the pairs that saveSlot writes.
                short[][] items = new short[len2][2];
                for (i = 0; i < items.length; ++i) {
                    for (j = 0; j < items[i].length; ++j) {
                        items[i][j] = in.readShort();
                    }
                    GameState.itemBag.addElement(items[i]);
                }
            }
            GameState.equipmentBag.removeAllElements();
            len2 = in.readShort();
            if (len2 > 0) {
                short[][] equipment = new short[len2][2];
                for (i = 0; i < equipment.length; ++i) {
                    for (j = 0; j < equipment[i].length; ++j) {
                        equipment[i][j] = in.readShort();
                    }
                    GameState.equipmentBag.addElement(equipment[i]);
                }
            }
            GameState.keyItemBag.removeAllElements();
            len2 = in.readShort();
            if (len2 > 0) {
                short[][] keyItems = new short[len2][2];
                for (i = 0; i < keyItems.length; ++i) {
                    for (j = 0; j < keyItems[i].length; ++j) {
                        keyItems[i][j] = in.readShort();
                    }
                    GameState.keyItemBag.addElement(keyItems[i]);
                }
            }
            for (i = 0; i < GameState.heroes.length; ++i) {
                Hero hero = GameState.heroes[i];
                hero.level = in.readInt();
                hero.baseHp = in.readInt();
                hero.baseMp = in.readInt();
                hero.hp = in.readInt();
                hero.mp = in.readInt();
                hero.baseAttack = in.readInt();
                hero.baseDefense = in.readInt();
                hero.baseSpeed = in.readInt();
                hero.extraHp = in.readInt();
                hero.extraMp = in.readInt();
                hero.exp = in.readInt();
                hero.expToNext = in.readInt();
                for (j = 0; j < hero.equipped.length; ++j) {
                    hero.equipped[j] = in.readShort();
                }
                // A count of 0 restores a null skill array, as saved for heroes without skills.
                byte len3 = in.readByte();
                if (len3 == 0) {
                    hero.skills = null;
                } else {
                    hero.skills = new byte[len3];
                    in.read(hero.skills);
                }
            }
            in.close();
            byteStream.close();
            result = true;
            closeStore();
        } catch (Exception e) {
            result = false;
            closeStore();
            System.out.println("READ ERROR!");
        }

        return result;
    }

    /**
     * On first run creates three empty save records (ids 1 to 3) and the flag record (id 4);
     * RecordStore ids start at 1 and follow the order of addition.
     */
    public void initStore() {
        this.openStore();
        try {
            // An existing store is left as it is.
            if (this.recordStore.getNumRecords() < 1) {
                byte[] record0 = new byte[]{0, 0, 0, 0};
                this.recordStore.addRecord(record0, 0, record0.length);
                this.recordStore.addRecord(record0, 0, record0.length);
                this.recordStore.addRecord(record0, 0, record0.length);
                this.recordStore.addRecord(saveFlags, 0, saveFlags.length);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the item shop (state 42) with the given ids as stock.
     */
    public void setItemList(short[] items) {
        itemVector.removeAllElements();
        setState((byte) 42);
        for (int i = 0; i < items.length; ++i) {
            // Each stock entry carries count 1; the buy limit comes from what the player already
            // owns.
            itemVector.addElement(new short[]{items[i], 1});
        }
        shopList = itemVector;
        shopItems = GameState.items;
        selectedIndex = (scrollIndex = 0);
    }

    /**
     * Same as setItemList, for the equipment shop (state 40).
     */
    public void setEquipList(short[] items) {
        itemVector.removeAllElements();
        setState((byte) 40);
        for (int i = 0; i < items.length; ++i) {
            itemVector.addElement(new short[]{items[i], 1});
        }
        shopList = itemVector;
        shopItems = GameState.equipment;
        selectedIndex = (scrollIndex = 0);
    }

    /**
     * Same as setItemList, for the shop opened during battle (state 49), which charges double.
     */
    public void setBattleShopList(short[] items) {
        itemVector.removeAllElements();
        setState((byte) 49);
        for (int i = 0; i < items.length; ++i) {
            itemVector.addElement(new short[]{items[i], 1});
        }
        shopList = itemVector;
        shopItems = GameState.items;
        selectedIndex = (scrollIndex = 0);
    }

    /**
     * Selling items (state 43) lists the item bag itself, so sales show at once.
     */
    public void showItems() {
        setState((byte) 43);
        selectedIndex = (scrollIndex = 0);
        shopItems = GameState.items;
        shopList = GameState.itemBag;
    }

    /**
     * Selling equipment (state 41) lists the equipment bag itself.
     */
    public void showEquip() {
        setState((byte) 41);
        selectedIndex = (scrollIndex = 0);
        shopItems = GameState.equipment;
        shopList = GameState.equipmentBag;
    }

    /**
     * Colour codes from '#' markers: 'B' is red (0xFF0000), 'A' has its own colour, and any other
     * code is white.
     */
    public static int getColorFor(final char c) {
        switch (c) {
            case 'A': {
                return 10175766;
            }
            case 'B': {
                return 16711680;
            }
            default: {
                return 16777215;
            }
        }
    }

    // Splits text into single characters; '#' followed by a code char switches the colour.
    public static void parseMessage(final String str) {
        // Each '#' and its code character produce no output, so the array size is the length minus
        // 2 per '#': "ab#Bcd" gives 4 entries, a and b in colour A, c and d in colour B. Every '#'
        // must be followed by a code character.
        final int len = str.length();
        int lines = len;
        for (int i = 0; i < len; ++i) {
            if (str.charAt(i) == '#') {
                lines -= 2;
            }
        }
        GameCanvas.messageChars = new String[lines];
        GameCanvas.messageColors = new char[lines];
        int index = 0;
        char color = 'A';
        for (int j = 0; j < len; ++j) {
            final char c = str.charAt(j);
            // The colour stays in force until the next marker.
            if (c == '#') {
                color = str.charAt(++j);
            } else {
                GameCanvas.messageChars[index] = c + "";
                GameCanvas.messageColors[index] = color;
                ++index;
            }
        }
    }

    /**
     * Starts a dialog, either inside the battle screen (drawBox true) or over the map (state 10),
     * and loads its text into the shared message buffer.
     */
    public static void startDialog(final int face, final int side, String title, String text, final boolean drawBox) {
        GameCanvas.dialogFace = face;
        GameCanvas.dialogSide = side;
        dialogScroll = 0;
        dialogCharCount = 0;
        // The battle screen draws its own dialog phase; on the map, state 10 draws it through
        // drawDialog.
        if (drawBox) {
            MenuScreen.setPhase(MenuScreen.DIALOG);
            MenuScreen.dialogActive = true;
        } else {
            setState((byte) 10);
        }
        GameCanvas.dialogTitle = title;
        // A real title is joined to the text with a separator character and counted as already
        // revealed, so the name appears at once.
        if (!GameCanvas.dialogTitle.equals("null")) {
            GameCanvas.dialogTitle += "\uff1a";
            text = GameCanvas.dialogTitle + text;
            // dialogScroll was just set to 0, so dialogTitleLen becomes 0 here.
            GameCanvas.dialogCharCount = GameCanvas.dialogTitle.length();
            GameCanvas.dialogTitleLen = dialogScroll;
        }
        parseMessage(text);
    }

    // Reveals the dialog one character per frame, two lines of 11 characters per page.
    public static void drawDialog(final int viewX, final int viewY, final int layer) {
        // On an advance press: closes the dialog if all characters are revealed, completes the
        // current page if it is still revealing, or starts the next page at the first unrevealed
        // character. With 30 characters and no title, the first press at count 10 jumps to 22, the
        // next starts page two at 22, and the one after the last reveal ends the dialog.
        final int len = GameCanvas.messageChars.length;
        if (GameCanvas.dialogAdvance) {
            GameCanvas.dialogAdvance = false;
            // Pressing after the last character has appeared closes the dialog.
            if (GameCanvas.dialogCharCount >= len) {
                endDialog();
                return;
            }
            // A page holds 22 characters, two rows of 11.
            if (GameCanvas.dialogCharCount < GameCanvas.dialogScroll + 22) {
                GameCanvas.dialogCharCount = Math.min(GameCanvas.dialogScroll + 22, len);
            } else {
                GameCanvas.dialogScroll = GameCanvas.dialogCharCount;
            }
        }
        drawDialogFrame(viewX, viewY + SCREEN_HEIGHT, layer);
        final int x = viewX + 12;
        final int y = viewY + SCREEN_HEIGHT - 45;
        // On the first page the title is drawn again over its own characters, one layer higher, in
        // its title colour.
        if (!GameCanvas.dialogTitle.equals("null") && GameCanvas.dialogScroll == 0) {
            for (int c = 0; c < GameCanvas.dialogTitle.length(); ++c) {
                Renderer.drawText((byte) 4, GameCanvas.dialogTitle.substring(c, c + 1), x + c * GameCanvas.fontHeight, y - 3, 20, 27328, layer + 1);
            }
        }
        int lineStart = GameCanvas.dialogScroll;
        int row = 0;
        int lineEnd;
        // Characters are spaced fontHeight (18) apart, so 11 per row span 198 pixels from x; right
        // after a page turn nothing is revealed yet and the loop draws nothing.
        do {
            lineEnd = Math.min(lineStart + 11, GameCanvas.dialogCharCount);
            for (int c = lineStart; c < lineEnd; ++c) {
                Renderer.drawText((byte) 4, GameCanvas.messageChars[c], x + (c - lineStart) * GameCanvas.fontHeight, y + 20 * row - 3, 20, getColorFor(GameCanvas.messageColors[c]), layer);
            }
            lineStart = lineEnd;
            ++row;
        } while (lineEnd < GameCanvas.dialogCharCount);
        // Reveals one more character per frame until the end of the page or of the text.
        if (GameCanvas.dialogCharCount < Math.min(GameCanvas.dialogScroll + 22, len)) {
            ++GameCanvas.dialogCharCount;
        }
    }

    /**
     * Closing a dialog after the final event returns to the title; a map dialog returns to the
     * map; otherwise the battle screen goes back to command selection.
     */
    public static void endDialog() {
        if (GameState.gameCleared) {
            setState((byte) 2);
            GameState.gameCleared = false;
        } else if (currentState == STATE_10) {
            setState((byte) 7);
        } else {
            MenuScreen.setPhase(MenuScreen.COMMAND);
            MenuScreen.dialogActive = false;
        }
    }

    /**
     * Draws a number from a strip of 11 equal cells in image: digits 0 to 9, plus cell 10 used
     * four times in place of values above 9999. Left-to-right starts at x with the most
     * significant digit; otherwise x holds the last digit and the number grows to the left, which
     * right-aligns it.
     */
    public static void drawNumber(final short image, int value, int x, final int y, final int spacing, final int layer, final boolean leftToRight) {
        int count = 0;
        final int[] digits = new int[10];
        // Larger values do not fit the 4-digit display.
        if (value > 9999) {
            for (int i = 0; i < 4; ++i) {
                digits[i] = 10;
            }
            count = 4;
        } else {
            do {
                digits[count] = value % 10;
                value /= 10;
                ++count;
            } while (value > 0);
        }
        // Cell width is the image width divided by 11.
        final int digitWidth = Renderer.getImage(image).getWidth() / 11;
        final int height = Renderer.getImage(image).getHeight();
        // digits holds least significant first: 305 is stored as 5, 0, 3, so the left-to-right
        // loop runs backwards to draw 3, 0, 5.
        if (leftToRight) {
            for (int j = count - 1; j >= 0; --j) {
                Renderer.drawImageRegion(image, x, y, digits[j] * digitWidth, 0, digitWidth, height, 20, (byte) 0, layer);
                x += spacing + digitWidth;
            }
        } else {
            for (int k = 0; k <= count - 1; ++k) {
                Renderer.drawImageRegion(image, x, y, digits[k] * digitWidth, 0, digitWidth, height, 20, (byte) 0, layer);
                x -= spacing + digitWidth;
            }
        }
    }

    /**
     * Vertical scroll bar drawn only when the list has more rows than are visible.
     */
    static void drawScrollBar(final int x, final int y, final int height, final int visible, final int total, final int start, final int layer) {
        if (visible >= total) {
            return;
        }
        Renderer.drawRect((byte) 1, x, y, 5, height, true, 20, 12239, layer);
        // Thumb length is (height - 2) * visible / total, at least 1, and its offset scales start
        // over the scrollable range. With height 175, 7 of 20 rows and start 13, the thumb is 60
        // pixels at offset 113, flush with the bottom.
        int max = Math.max(1, (height - 2) * visible / total);
        Renderer.drawRect((byte) 1, x + 1, y + 1 + (height - 2 - max) * start / (total - visible), 3, max, true, 20, 74, layer);
    }

    /**
     * Rounded box: fill, three nested outlines, and image 23 at the four corners with transforms 0
     * to 3 and matching anchors.
     */
    public static void drawBox(final int x, final int y, final int w, final int h, final int layer) {
        Renderer.drawRoundRect((byte) 0, x, y, w, h, 6, 6, true, 20, 0, layer);
        Renderer.drawRoundRect((byte) 0, x, y, w - 1, h - 1, 6, 6, false, 20, 12611879, layer);
        Renderer.drawRoundRect((byte) 0, x + 1, y + 1, w - 3, h - 3, 6, 6, false, 20, 0, layer);
        Renderer.drawRoundRect((byte) 0, x + 2, y + 2, w - 5, h - 5, 6, 6, false, 20, 8289918, layer);
        Renderer.drawImage(23, x, y, 20, (byte) 0, layer);
        Renderer.drawImage(23, x + w, y, 24, (byte) 1, layer);
        Renderer.drawImage(23, x, y + h, 36, (byte) 2, layer);
        Renderer.drawImage(23, x + w, y + h, 40, (byte) 3, layer);
    }

    /**
     * Row highlight; active chooses a second fill and outline colour pair.
     */
    public static void drawHighlight(final int x, final int y, final int w, final int h, final int layer, final boolean active) {
        Renderer.drawRoundRect((byte) 0, x, y, w, h, 2, 2, true, 20, active ? 1646981 : 65611, layer);
        Renderer.drawRoundRect((byte) 0, x, y, w - 1, h - 1, 2, 2, false, 20, active ? 7968511 : 143055, layer);
    }

    /**
     * Soft-key icons from image 193, each 25x21: left cell at the bottom-left corner, right cell
     * at the bottom-right.
     */
    public static void drawSoftKeys(final int x, final int y, final boolean left, final boolean right, final int layer) {
        if (left) {
            Renderer.drawImageRegion(193, x + 4, y + SCREEN_HEIGHT - 4, 0, 0, 25, 21, 36, (byte) 0, layer);
        }
        if (right) {
            Renderer.drawImageRegion(193, x + SCREEN_WIDTH - 4, y + SCREEN_HEIGHT - 4, 25, 0, 25, 21, 40, (byte) 0, layer);
        }
    }

    /**
     * Menu background: a fill plus image 8 four times, the copies drawn with transforms 1 to 3,
     * the lower pair starting 145 pixels down.
     */
    public static void drawBackground(final int x, final int y, final int layer) {
        Renderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 8022, layer);
        Renderer.drawImage(8, x, y, 20, (byte) 0, layer);
        Renderer.drawImage(8, x + SCREEN_WIDTH, y, 24, (byte) 1, layer);
        Renderer.drawImage(8, x, y + 145, 20, (byte) 2, layer);
        Renderer.drawImage(8, x + SCREEN_WIDTH, y + 145, 24, (byte) 3, layer);
    }

    /**
     * Hero card: portrait, hp and mp as "current / max" numbers with bars, and, when selected, an
     * outline in the portrait's colours that blinks unless steady.
     */
    public static void drawCharacterCard(final int x, final int y, final int layer, final Hero hero, final boolean selected, final boolean steady) {
        Renderer.drawImage(107, x, y, 20, (byte) 0, layer);
        // Portrait row is portrait * 20 in image 106, with any value above 4 using row 4.
        Renderer.drawImageRegion(106, x + 5, y + 5, 0, (hero.portrait < 4 ? hero.portrait : 4) * 20, 42, 20, 20, (byte) 0, layer);
        final int maxHp = hero.getMaxHp();
        // The current value is right-aligned to end at x + 19 and the maximum starts at x + 29,
        // leaving room for the separator between them.
        drawNumber((short) 175, hero.hp, x + 19, y + 26, 1, layer, false);
        drawNumber((short) 175, maxHp, x + 29, y + 26, 1, layer, true);
        // Bar length is 40 * hp / maxHp: 30 of 120 gives 10 pixels; it divides by the maximum, so
        // the maximum must not be 0.
        Renderer.drawRoundRect((byte) 0, x + 6, y + 32, 40 * hero.hp / maxHp, 3, 1, 1, true, 20, 16711680, layer);
        Renderer.drawRoundRect((byte) 0, x + 6, y + 32, 40, 2, 1, 1, false, 20, 7798793, layer);
        final int maxMp = hero.getMaxMp();
        drawNumber((short) 175, hero.mp, x + 19, y + 36, 1, layer, false);
        drawNumber((short) 175, maxMp, x + 29, y + 36, 1, layer, true);
        Renderer.drawRoundRect((byte) 0, x + 6, y + 42, 40 * hero.mp / maxMp, 3, 1, 1, true, 20, 1778, layer);
        Renderer.drawRoundRect((byte) 0, x + 6, y + 42, 40, 2, 1, 1, false, 20, 5984, layer);
        if (!selected) {
            return;
        }
        int[] colors = null;
        switch (hero.portrait) {
            case 0: {
                colors = new int[]{65280, 5296703, 40960, 5296703};
                break;
            }
            case 1: {
                colors = new int[]{16711680, 13500416, 7798793, 13500416};
                break;
            }
            case 2: {
                colors = new int[]{65535, 56797, 42662, 56797};
                break;
            }
            case 3: {
                colors = new int[]{5614335, 35054, 21947, 35054};
                break;
            }
            default: {
                colors = new int[]{65280, 5296703, 40960, 5296703};
                break;
            }
        }
        // Steady cards use the first colour; others cycle through the first three on
        // GameMIDlet.frameCount % 3.
        Renderer.drawRoundRect((byte) 0, x + 2, y + 2, 47, 45, 6, 6, false, 20, steady ? colors[0] : colors[GameMIDlet.frameCount % 3], layer);
    }

    /**
     * Six menu rows, each a button from image 188 and a label from image 122; label row k matches
     * menu entry k.
     */
    public void drawGameMenu(int selectedIndex) {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 54, 17, (byte) 0, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 240, 17, (byte) 2, 10000);
        byte[] flags = new byte[]{0, 1, 2, 3, 4, 5};
        for (int k = 0; k < flags.length; ++k) {
            // The selected button uses the lower 25-pixel half of image 188, and the selected
            // label the left 47-pixel column of image 122.
            Renderer.drawImageRegion(188, i + SCREEN_WIDTH / 2, j + 72 + k * 27, 0, 25 * ((k == selectedIndex) ? 1 : 0), 66, 25, 17, (byte) 0, 10000);
            Renderer.drawImageRegion(122, i + SCREEN_WIDTH / 2, j + 72 + 7 + k * 27, 47 * ((k == selectedIndex) ? 0 : 1), 11 * flags[k], 47, 11, 17, (byte) 0, 10000);
        }
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * System menu with four entries in the order the key handler uses: save, load, volume, return
     * to the title.
     */
    public void drawSystemMenu(int selectedIndex) {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        Renderer.drawImageRegion(188, i + SCREEN_WIDTH / 2, j + 20, 0, 50, 66, 25, 17, (byte) 0, 10000);
        // Header label row 5, the same row the in-game menu uses for this entry.
        Renderer.drawImageRegion(122, i + SCREEN_WIDTH / 2, j + 20 + 7, 0, 55, 47, 11, 17, (byte) 0, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 54, 17, (byte) 0, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 240, 17, (byte) 2, 10000);

        // Label rows for the four entries; the volume, save and load screens use rows 7, 8 and 9
        // as their headers.
        byte[] flags = {8, 9, 7, 10};
        for (int k = 0; k < flags.length; ++k) {
            Renderer.drawImageRegion(188, i + SCREEN_WIDTH / 2, j + 99 + k * 27, 0, 25 * ((k == selectedIndex) ? 1 : 0), 66, 25, 17, (byte) 0, 10000);
            Renderer.drawImageRegion(122, i + SCREEN_WIDTH / 2, j + 99 + 7 + k * 27, 47 * ((k == selectedIndex) ? 0 : 1), 11 * flags[k], 47, 11, 17, (byte) 0, 10000);
        }
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Status screen: party cards on the left, money and completion below them, and the stats of
     * the hero chosen by stateCounter in the box.
     */
    public void drawStatus() {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        for (int k = 0; k < GameState.party.length; ++k) {
            drawCharacterCard(i + 22, j + 22 + k * 52, 10000, GameState.heroes[GameState.party[k]], k == stateCounter, false);
        }
        int x = i + 82, y = j + 22, w = 134, h = 245;
        drawBox(x, y, w, h, 10000);
        Renderer.drawText((byte) 4, "\u91d1\u94b1:", i + 22, j + 175 + 8, 20, 9979666, 10000);
        Renderer.drawText((byte) 4, "" + GameState.money, i + 22, j + 175 + 8 + 20, 20, 9979666, 10000);
        Renderer.drawText((byte) 4, "\u5b8c\u6210\u5ea6:", i + 22, j + 175 + 8 + 40, 20, 9979666, 10000);
        // Completion percentage rounded down, as on the end screen.
        Renderer.drawText((byte) 4, "" + GameState.completedEvents * 100 / GameState.events.length + "%", i + 22, j + 175 + 8 + 60, 20, 9979666, 10000);
        final Hero hero = GameState.heroes[GameState.party[stateCounter]];
        statLines[0] = hero.name;
        statLines[1] = "\u7b49\u7ea7\uff1a" + hero.level;
        statLines[2] = "\u751f\u547d\uff1a" + hero.getMaxHp();
        statLines[3] = "\u9b54\u6cd5\uff1a" + hero.getMaxMp();
        statLines[4] = "\u653b\u51fb\uff1a" + hero.getAttack();
        statLines[5] = "\u9632\u5fa1\uff1a" + hero.getDefense();
        statLines[6] = "\u901f\u5ea6\uff1a" + hero.getSpeed();
        statLines[7] = "\u7ecf\u9a8c\uff1a" + hero.exp;
        statLines[8] = "\u4e0b\u7ea7\uff1a" + hero.expToNext;
        for (int k = 0; k < statLines.length; ++k) {
            Renderer.drawText((byte) 4, statLines[k], x + 10, y + 8 + 25 * k, 20, 16765696, 10000);
        }
        drawSoftKeys(i, j, false, true, 10000);
    }

    /**
     * Equipment screen for the hero at heroIndex; equipSlot_ is -1 while choosing the hero,
     * otherwise the slot to highlight.
     */
    public void drawEquipment(int equipSlot_) {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        for (int k = 0; k < GameState.party.length; ++k) {
            // The selected card blinks while heroes are being chosen and stays steady once a slot
            // is selected.
            drawCharacterCard(i + 22, j + 22 + k * 52, 10000, GameState.heroes[GameState.party[k]], heroIndex == k, equipSlot_ != -1);
        }
        int x = i + 82, y = j + 22, w = 136, h = 210;
        drawBox(x, y, w, h, 10000);
        Hero hero = GameState.heroes[GameState.party[heroIndex]];
        for (int k = 0; k < hero.equipped.length; ++k) {
            // Slot k uses the 21-pixel icon cell k of image 57, with its item name in the
            // highlight below it.
            Renderer.drawImageRegion(57, x + 5, y + 5 + 50 * k, 21 * k, 0, 21, 21, 20, (byte) 0, 10000);
            drawHighlight(x + 5, y + 26 + 50 * k, 124, 25, 10000, k == equipSlot_);
            if (hero.equipped[k] != -1) {
                Renderer.drawText((byte) 4, GameState.equipment[hero.equipped[k]].name, x + 8, y + 26 + (25 - fontHeight) / 2 + 50 * k, 20, k == equipSlot_ ? 16777215 : 16765696, 10000);
            }
        }
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Slot view (state 27): the equipment screen plus a marquee with the description of what is in
     * the selected slot.
     */
    public void drawEquipmentDetail() {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        Hero hero = GameState.heroes[GameState.party[heroIndex]];
        drawEquipment(equipSlot);
        drawBox(i + 22, j + 238, 196, 30, 10000);
        drawMarquee((hero.equipped[equipSlot] != -1) ? GameState.equipment[hero.equipped[equipSlot]].description : "\u7a7a", 2, i + 22 + 4, j + 238 + 2, 188, 26, 16777215, 10000);
    }

    // Builds the equipment choices for one slot of a hero; row 0 is "unequip".
    public void buildEquipCandidates(int heroId, int slot) {
        // The first pass counts matching pieces to size the array; row 0 is reserved and stays {0,
        // 0}, but its row index marks it as the unequip entry.
        int count = 1;
        for (int i = 0; i < GameState.equipmentBag.size(); ++i) {
            short[] entry = (short[]) GameState.equipmentBag.elementAt(i);
            // A piece matches if it fits this slot and heroRestriction is 0 (anyone) or
            // heroRestriction - 1 is this hero's id: restriction 3 allows only hero 2.
            if (GameState.equipment[entry[0]].slotType == slot && (GameState.equipment[entry[0]].heroRestriction == 0 || GameState.equipment[entry[0]].heroRestriction - 1 == heroId)) {
                ++count;
            }
        }
        // The second pass repeats the same test to fill rows from 1, copying id and count.
        if (count != 1) {
            equipCandidates = new short[count][2];
            int idx = 1;
            for (int i = 0; i < GameState.equipmentBag.size(); ++i) {
                short[] entry = (short[]) GameState.equipmentBag.elementAt(i);
                if (GameState.equipment[entry[0]].slotType == slot && (GameState.equipment[entry[0]].heroRestriction == 0 || GameState.equipment[entry[0]].heroRestriction - 1 == heroId)) {
                    equipCandidates[idx][0] = entry[0];
                    equipCandidates[idx][1] = entry[1];
                    ++idx;
                }
            }
        } else {
            // With nothing to offer the list holds only the unequip row.
            equipCandidates = new short[][]{{-1, 1}};
        }
        // setState puts the cursor (stateCounter) on row 0, the unequip row.
        setState((byte) 28);
        scrollIndex = 0;
        bagIndex = 0;
    }

    /**
     * Candidate list with up to eight rows, quantities, and a marquee with the stat change the
     * highlighted choice would make.
     */
    public void drawEquipCandidates() {
        Hero hero = GameState.heroes[GameState.party[heroIndex]];
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        int x = i + 22, y = j + 22, w = 196, h = 210;
        drawBox(x, y, w, h, 10000);
        for (int k = scrollIndex; k < Math.min(scrollIndex + 8, equipCandidates.length); ++k) {
            final int idx = k - scrollIndex;
            if (k == stateCounter) {
                drawHighlight(x + 5, y + 5 + 25 * idx, w - 20, 25, 10000, false);
            }
            if (k == 0) {
                Renderer.drawText((byte) 4, "\u5378\u4e0b", x + 10, y + 5 + (25 - fontHeight) / 2 + 25 * idx, 20, 16741311, 10000);
            } else {
                // Pieces above the hero's level use the same colour drawBag uses for battle-only
                // items.
                int fontIdx = (hero.level >= GameState.equipment[equipCandidates[k][0]].requiredLevel) ? ((k == stateCounter) ? 16777215 : 16765696) : 16711680;
                Renderer.drawText((byte) 4, GameState.equipment[equipCandidates[k][0]].name, x + 10, y + 5 + (25 - fontHeight) / 2 + 25 * idx, 20, fontIdx, 10000);
                Renderer.drawText((byte) 4, "X" + equipCandidates[k][1], x + 10 + 120, y + 5 + (25 - fontHeight) / 2 + 25 * idx, 20, fontIdx, 10000);
            }
        }
        drawScrollBar(x + w - 10, y + 5, 200, 8, equipCandidates.length, scrollIndex, 10000);
        drawBox(i + 22, j + 238, 196, 30, 10000);
        // Compares the currently equipped piece with the candidate; row 0 compares with nothing,
        // so it shows what unequipping loses.
        String infoText = describeStatChange((hero.equipped[equipSlot] != -1) ? GameState.equipment[hero.equipped[equipSlot]] : null, (stateCounter == 0) ? null : GameState.equipment[equipCandidates[stateCounter][0]]);
        drawMarquee(infoText, 2, i + 22 + 4, j + 238 + 2, 188, 26, 16777215, 10000);
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Lists the signed differences in attack, defence, speed, hp and mp, each after its
     * one-character label, leaving out unchanged stats. Old attack 10 and defence 5 against new
     * attack 14, defence 5 and speed 2 give the attack label "+4" followed by the speed label
     * "+2"; both null give an empty string.
     */
    public String describeStatChange(Equipment current, Equipment candidate) {
        int oldAttack = 0;
        int oldDefense = 0;
        int oldSpeed = 0;
        int oldHp = 0;
        int oldMp = 0;
        int newAttack = 0;
        int newDefense = 0;
        int newSpeed = 0;
        int newHp = 0;
        int newMp = 0;
        if (current != null) {
            oldAttack = current.attackBonus;
            oldDefense = current.defenseBonus;
            oldSpeed = current.speedBonus;
            oldHp = current.hpBonus;
            oldMp = current.mpBonus;
        }
        if (candidate != null) {
            newAttack = candidate.attackBonus;
            newDefense = candidate.defenseBonus;
            newSpeed = candidate.speedBonus;
            newHp = candidate.hpBonus;
            newMp = candidate.mpBonus;
        }
        // Positive differences get an explicit '+'; negative ones already print with '-'.
        return new StringBuffer()
                .append(newAttack - oldAttack == 0 ? ""
                        : new StringBuffer().append("\u653b").append(newAttack - oldAttack > 0 ? "+" : "").append(newAttack - oldAttack).toString())
                .append(newDefense - oldDefense == 0 ? ""
                        : new StringBuffer().append("\u9632").append(newDefense - oldDefense > 0 ? "+" : "").append(newDefense - oldDefense).toString())
                .append(newSpeed - oldSpeed == 0 ? ""
                        : new StringBuffer().append("\u901f").append(newSpeed - oldSpeed > 0 ? "+" : "").append(newSpeed - oldSpeed).toString())
                .append(newHp - oldHp == 0 ? ""
                        : new StringBuffer().append("\u547d").append(newHp - oldHp > 0 ? "+" : "").append(newHp - oldHp).toString())
                .append(newMp - oldMp == 0 ? ""
                        : new StringBuffer().append("\u9b54").append(newMp - oldMp > 0 ? "+" : "").append(newMp - oldMp).toString())
                .toString();
    }

    /**
     * Binds the catalogue and bag for a bag tab: 0 items, 1 equipment, 2 key items; other values
     * leave both unchanged.
     */
    public void selectTab(int tab) {
        switch (tab) {
            case 0:
                shopItems = GameState.items;
                shopList = GameState.itemBag;
                break;
            case 1:
                shopItems = GameState.equipment;
                shopList = GameState.equipmentBag;
                break;
            case 2:
                shopItems = GameState.keyItems;
                shopList = GameState.keyItemBag;
                break;
            default:
                break;
        }
    }

    /**
     * Bag screen: three tab buttons, a seven-row list with counts, a scroll bar and a description
     * marquee for the entry under bagIndex.
     */
    public void drawBag(int tab) {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        byte[] labels = {2, 1, 6};
        for (int k = 0; k < labels.length; ++k) {
            // Tab buttons sit 65 pixels apart, each centred in its column.
            Renderer.drawImageRegion(188, i + 22 + k * 65 + 33, j + 20, 0, 25 * ((k == tab) ? 1 : 0), 66, 25, 17, (byte) 0, 10000);
            Renderer.drawImageRegion(122, i + 22 + k * 65 + 33, j + 20 + 7, 47 * ((k == tab) ? 0 : 1), 11 * labels[k], 47, 11, 17, (byte) 0, 10000);
        }
        int x = i + 22, y = j + 49;
        drawBox(x, y, 196, 185, 10000);
        int size = shopList.size();
        if (size > 0) {
            for (int k = scrollIndex; k < Math.min(scrollIndex + 7, size); ++k) {
                int row = k - scrollIndex;
                if (k == bagIndex) {
                    drawHighlight(x + 5, y + 5 + 25 * row, 176, 25, 10000, false);
                }
                short[] entry = (short[]) shopList.elementAt(k);
                int color;
                // Battle-only items show in red on tab 0 because useItem refuses them here.
                if (tab == 0 && GameState.items[entry[0]].battleOnly == 1) {
                    color = 16711680;
                } else {
                    color = k == bagIndex ? 16777215 : 16765696;
                }
                Renderer.drawText((byte) 4, shopItems[entry[0]].name, x + 10, y + 5 + (25 - fontHeight) / 2 + 25 * row, 20, color, 10000);
                Renderer.drawText((byte) 4, "X" + entry[1], x + 10 + 120, y + 5 + (25 - fontHeight) / 2 + 25 * row, 20, color, 10000);
            }
            drawScrollBar(x + 196 - 10, y + 5, 175, 7, size, scrollIndex, 10000);
        }
        drawBox(i + 22, j + 238, 196, 30, 10000);
        drawMarquee(size > 0 ? shopItems[((short[]) shopList.elementAt(bagIndex))[0]].description : "\u7a7a", 2, i + 22 + 4, j + 238 + 2, 188, 26, 16777215, 10000);
        // Only the item tab shows the left soft key, matching the confirm rule in the key handler.
        drawSoftKeys(i, j, tab == 0, true, 10000);
    }

    /**
     * Item target overlay on top of the bag: a box with up to three hero cards 52 pixels apart;
     * all cards are selected for party-wide items.
     */
    public void drawItemTargets() {
        drawBag(selectedTab);
        int x = ScreenOrigin.viewX + 120 - 78 - 5;
        int y = ScreenOrigin.viewY + 143 - 25 - 5;
        drawBox(x, y, 166, 60, 10000);
        for (int k = 0; k < GameState.party.length; ++k) {
            drawCharacterCard(x + 5 + 52 * k, y + 5, 10000, GameState.heroes[GameState.party[k]], itemTarget == 5 || k == stateCounter, false);
        }
    }

    /**
     * Same overlay for skills, drawn on top of the skill list.
     */
    public void drawMagicTargets() {
        drawMagicDetail();
        int x = ScreenOrigin.viewX + 120 - 78 - 5;
        int y = ScreenOrigin.viewY + 143 - 25 - 5;
        drawBox(x, y, 166, 60, 10000);
        for (int k = 0; k < GameState.party.length; ++k) {
            drawCharacterCard(x + 5 + 52 * k, y + 5, 10000, GameState.heroes[GameState.party[k]], itemTarget == 5 || k == stateCounter, false);
        }
    }

    // bounds = {selection, first visible row, item count, visible rows}
    public void clampIndexes(int[] bounds) {
        // bounds[0] is kept below the count (or 0 for an empty list), and the window start so the
        // window does not run past the end. With 5 entries, cursor 4 and 7 rows, shrinking to 4
        // entries gives cursor 3 and start max(0, 4 - 7) = 0.
        if (bounds[0] >= bounds[2]) {
            bounds[0] = Math.max(0, bounds[2] - 1);
        }
        if (bounds[1] + bounds[3] > bounds[2]) {
            bounds[1] = Math.max(0, bounds[2] - bounds[3]);
        }
    }

    /**
     * Equips a piece if the hero's level allows it: the old piece goes back to the bag, the new
     * one is taken out, and true is returned. Otherwise shows the required level and returns false
     * without changes.
     */
    public static boolean equip(Hero hero, int slot, short id) {
        if (hero.level >= GameState.equipment[id].requiredLevel) {
            if (hero.equipped[slot] != -1) {
                GameState.addItem(GameState.equipmentBag, GameState.equipment, hero.equipped[slot], 1, false);
            }
            hero.equipped[slot] = id;
            // hp and mp are clamped before the bag is updated, since the new piece can lower the
            // maxima.
            clampStats(hero);
            GameState.removeItem(GameState.equipmentBag, id, 1);
            return true;
        }
        showMessage("\u9700\u8981\u7b49\u7ea7" + GameState.equipment[id].requiredLevel, 1);
        return false;
    }

    /**
     * Lowers hp and mp to their maxima after something has reduced those maxima.
     */
    public static void clampStats(Hero hero) {
        if (hero.hp > hero.getMaxHp()) {
            hero.hp = hero.getMaxHp();
        }
        if (hero.mp > hero.getMaxMp()) {
            hero.mp = hero.getMaxMp();
        }
    }

    /**
     * Items marked battle-only are refused with a message; otherwise the item and its target type
     * are stored for the target screen (state 35), which starts on the first party member.
     */
    public static void useItem(int itemId) {
        if (GameState.items[itemId].battleOnly == 1) {
            showMessage("\u65e0\u6cd5\u4f7f\u7528", 1);
        } else {
            selectedItem = itemId;
            itemTarget = GameState.items[itemId].targetType;
            setState((byte) 35);
        }
    }

    /**
     * Skill version of useItem, opening the magic target screen (state 32).
     */
    public static void useMagic(int skillId) {
        if (GameState.skills[skillId].battleOnly == 1) {
            showMessage("\u65e0\u6cd5\u4f7f\u7528", 1);
        } else {
            selectedItem = skillId;
            itemTarget = GameState.skills[skillId].targetType;
            setState((byte) 32);
        }
    }

    /**
     * Skill list of the hero at heroIndex, eight rows at a time; selected is -1 while heroes are
     * chosen, otherwise the skill row to highlight. Battle-only skills are shown in red.
     */
    public void drawMagicList(int selected) {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        for (int k = 0; k < GameState.party.length; ++k) {
            drawCharacterCard(i + 22, j + 22 + 52 * k, 10000, GameState.heroes[GameState.party[k]], heroIndex == k, selected != -1);
        }
        int x = i + 82, y = j + 22;
        drawBox(x, y, 136, 210, 10000);
        Hero hero = GameState.heroes[GameState.party[heroIndex]];
        if (hero.skills != null) {
            int length = hero.skills.length;
            for (int k = scrollIndex; k < Math.min(scrollIndex + 8, length); ++k) {
                int row = k - scrollIndex;
                if (k == selected) {
                    drawHighlight(x + 5, y + 5 + 25 * row, 120, 25, 10000, false);
                }
                Skill skill = GameState.skills[hero.skills[k]];
                int color;
                if (skill.battleOnly == 1) {
                    color = 16711680;
                } else {
                    color = k == selected ? 16777215 : 16765696;
                }
                Renderer.drawText((byte) 4, skill.name, x + 10, y + 5 + (25 - fontHeight) / 2 + 25 * row, 20, color, 10000);
            }
            drawScrollBar(x + 131 - 5, y + 5, 200, 8, length, scrollIndex, 10000);
        }
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Skill view (state 37): the list with magicIndex highlighted and a marquee of that skill's
     * description.
     */
    public void drawMagicDetail() {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        Hero hero = GameState.heroes[GameState.party[heroIndex]];
        drawMagicList(magicIndex);
        drawBox(i + 22, j + 238, 196, 30, 10000);
        drawMarquee((hero.skills != null) ? GameState.skills[hero.skills[magicIndex]].description : "\u7a7a", 2, i + 22 + 4, j + 238 + 2, 188, 26, 16777215, 10000);
    }

    // Breaks quest texts into lines of 10 characters, keeping each line's colour code.
    public static void buildQuestList() {
        // Turns each active quest's text into fixed 10-character lines for drawQuestList, or one
        // placeholder line when there are no quests.
        int[] quests = GameState.activeQuests();
        if (quests == null) {
            questNames = new String[]{"\u65e0\u4efb\u52a1"};
            questColors = new Character[]{new Character('A')};
        } else {
            Vector nameList = new Vector();
            Vector colorList = new Vector();
            for (int i = 0; i < quests.length; ++i) {
                StringBuffer sb = new StringBuffer();
                String rawText = GameState.events[quests[i]][1];
                // The prefix depends on whether the text starts with a colour marker; it takes
                // four of the first line's ten places.
                sb.append((rawText.charAt(0) == '#') ? "\u4e3b\u7ebf: " : "\u652f\u7ebf: ");
                int len = rawText.length();
                char currentColor = 'A';
                for (int j = 0; j < len; ++j) {
                    char c = rawText.charAt(j);
                    if (c == '#') {
                        currentColor = rawText.charAt(++j);
                    } else {
                        sb.append(c);
                    }
                    // Each line is closed at exactly ten characters and takes the colour in force
                    // when it fills, so one line shows one colour even if a marker falls inside
                    // it.
                    if (sb.length() == 10) {
                        nameList.addElement(sb.toString());
                        colorList.addElement(new Character(currentColor));
                        sb = new StringBuffer();
                    }
                }
                // A partly filled last line is kept, so each quest starts on a line of its own.
                if (sb.length() != 0) {
                    nameList.addElement(sb.toString());
                    colorList.addElement(new Character(currentColor));
                }
            }
            questNames = new String[nameList.size()];
            nameList.copyInto(questNames);
            questColors = new Character[colorList.size()];
            colorList.copyInto(questColors);
        }
    }

    /**
     * Quest screen: six lines per page, centred on the width of ten characters, with page arrows.
     */
    private void drawQuestList() {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        Renderer.drawImageRegion(188, i + SCREEN_WIDTH / 2, j + 20, 0, 50, 66, 25, 17, (byte) 0, 10000);
        Renderer.drawImageRegion(122, i + SCREEN_WIDTH / 2, j + 20 + 7, 0, 44, 47, 11, 17, (byte) 0, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 54, 17, (byte) 0, 10000);
        Renderer.drawImage(190, i + SCREEN_WIDTH / 2, j + 240, 17, (byte) 2, 10000);
        // Page count rounds up, and the page number is wrapped back into range before use.
        questPages = (questNames.length - 1) / 6 + 1;
        if (stateCounter >= questPages || stateCounter < 0) {
            stateCounter = (stateCounter + questPages) % questPages;
        }
        int start = stateCounter * 6;
        for (int k = 0; k < 6 && start + k < questNames.length; ++k) {
            int color = (questColors[start + k].charValue() == 'B') ? 14483456 : 9979666;
            Renderer.drawText((byte) 4, questNames[start + k], i + (SCREEN_WIDTH - charWidth * 10) / 2, j + 70 + k * 25, 20, color, 10000);
        }
        if (stateCounter != 0) {
            Renderer.drawText((byte) 4, "<<", i + SCREEN_WIDTH / 2 - 1, j + 238, 40, 9979666, 10000);
        }
        if (stateCounter != questPages - 1) {
            Renderer.drawText((byte) 4, ">>", i + SCREEN_WIDTH / 2 + 1, j + 238, 36, 9979666, 10000);
        }
        drawSoftKeys(i, j, false, true, 10000);
    }

    /**
     * Save or load screen (states 46 and 47): three 40-pixel slot rows showing the saved party
     * portraits and save time, or a label for an empty or locked slot.
     */
    public void drawSaveMenu() {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        Renderer.drawImageRegion(188, i + SCREEN_WIDTH / 2, j + 20, 0, 50, 66, 25, 17, (byte) 0, 10000);
        // Header label row 8 on the save screen and 9 on the load screen.
        Renderer.drawImageRegion(122, i + SCREEN_WIDTH / 2, j + 20 + 7, 0, 11 * (currentState == STATE_46 ? 8 : 9), 47, 11, 17, (byte) 0, 10000);
        int width = 140;
        int height = 130;
        int panelX = i + SCREEN_WIDTH / 2 - width / 2;
        int panelY = j + 145 - height / 2;
        drawBox(panelX, panelY, width, height, 10000);
        for (int slot = 0; slot < 3; ++slot) {
            drawHighlight(panelX + 5, panelY + 5 + 40 * slot, width - 10, 40, 10000, slot == stateCounter);
            if (saveDates[slot][0] != 0) {
                // Portraits stop at the first -1 padding.
                for (int k = 0; k < saveParties.length && saveParties[slot][k] >= 0; ++k) {
                    Renderer.drawImageRegion(106, panelX + 7 + k * 42, panelY + 7 + 40 * slot, 0, ((saveParties[slot][k] < 4) ? saveParties[slot][k] : 4) * 20, 42, 20, 20, (byte) 0, 10000);
                }
                // Time as digit cells of image 187 (5 pixels wide, 6 apart): two digits each for
                // month, day, hour and minute from / 10 and % 10, with cell 11 after the month, a
                // gap (-1, skipped) after the day, and cell 10 between hour and minute.
                int[] timeDigits = new int[]{saveDates[slot][0] / 10, saveDates[slot][0] % 10, 11, saveDates[slot][1] / 10, saveDates[slot][1] % 10, -1, saveDates[slot][2] / 10, saveDates[slot][2] % 10, 10, saveDates[slot][3] / 10, saveDates[slot][3] % 10};
                for (int t = 0; t < timeDigits.length; ++t) {
                    if (timeDigits[t] >= 0) {
                        Renderer.drawImageRegion(187, panelX + 7 + 6 * t + 60, panelY + 30 + slot * 40, timeDigits[t] * 5, 0, 5, 8, 20, (byte) 0, 10000);
                    }
                }
            } else {
                // Slots 1 and 2 show one label while option 10 is not bought and another
                // otherwise.
                Renderer.drawText((byte) 4, (slot > 0 && saveFlags[10] == 0) ? "\u672a\u5f00\u542f" : "\u65e0\u8bb0\u5f55", panelX + width / 2, panelY + 5 + 40 * slot + 20 - fontHeight / 2, 17, 16634880, 10000);
            }
        }
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Shop screen: money line, seven-row list with prices scaled by pricePercent, the owned count
     * of the selected entry, and its description marquee.
     */
    public void drawShop(int pricePercent) {
        int i = ScreenOrigin.viewX, j = ScreenOrigin.viewY;
        drawBackground(i, j, 10000);
        int x = i + 22, y = j + 21, w = 196, h = 26;
        drawBox(x, y, w, h, 10000);
        Renderer.drawText((byte) 4, "\u91d1\u94b1:" + GameState.money, x + 4, y + (h - fontHeight) / 2, 20, 16765696, 10000);
        int topY = y;
        x = i + 22;
        y = j + 50;
        w = 196;
        h = 185;
        drawBox(x, y, w, h, 10000);
        int listCount = shopList.size();
        if (listCount != 0) {
            for (int k = scrollIndex; k < Math.min(scrollIndex + 7, listCount); ++k) {
                int idx = k - scrollIndex;
                short[] itemData = (short[]) shopList.elementAt(k);
                Item item = shopItems[itemData[0]];
                if (k == selectedIndex) {
                    drawHighlight(x + 5, y + 5 + 25 * idx, w - 19, 25, 10000, false);
                    int currentCount = itemData[1];
                    // The owned count is looked up in the bag matching the catalogue entry's type;
                    // a pricePercent of 50 would show the entry's own count instead.
                    if (pricePercent != 50) {
                        if (item instanceof Equipment) {
                            currentCount = GameState.countItem(GameState.equipmentBag, shopItems, itemData[0]);
                        } else {
                            currentCount = GameState.countItem(GameState.itemBag, shopItems, itemData[0]);
                        }
                    }
                    Renderer.drawText((byte) 4, "\u62e5\u6709:" + ((currentCount < 10) ? "0" : "") + String.valueOf(currentCount), i + SCREEN_WIDTH / 2, topY + (26 - fontHeight) / 2, 20, 16765696, 10000);
                }
                int textColor = (k == selectedIndex) ? 16777215 : 16765696;
                Renderer.drawText((byte) 4, item.name, x + 10, y + 5 + (25 - fontHeight) / 2 + 25 * idx, 20, textColor, 10000);
                // Shown price is price * pricePercent / 100, right-aligned; for selling, 25
                // percent equals the price / 4 the player is actually paid.
                Renderer.drawText((byte) 4, (item.price * pricePercent / 100) + "", x + 196 - 17, y + 5 + (25 - fontHeight) / 2 + 25 * idx, 24, textColor, 10000);
            }
            drawScrollBar(x + 196 - 10, y + 5, 175, 7, listCount, scrollIndex, 10000);
        }
        drawBox(i + 22, j + 238, 196, 30, 10000);
        drawMarquee(listCount != 0 ? shopItems[((short[]) shopList.elementAt(selectedIndex))[0]].description : "\u7a7a", 2, i + 22 + 4, j + 238 + 2, 188, 26, 16777215, 10000);
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Opens the quantity dialog for one id with the given cap, starting at 1; shop index and cap
     * are stored for the confirm branch.
     */
    public void openQuantityDialog(int idx, int maxQty) {
        shopQuantity = 1;
        shopIndex = idx;
        shopMax = maxQty;
        setState((byte) 29);
    }

    /**
     * Quantity as two digits between arrows: 7 is shown as "< 07 >".
     */
    public void drawQuantityDialog() {
        int w = 80;
        int h = 30;
        int x = ScreenOrigin.viewX + SCREEN_WIDTH / 2 - w / 2;
        int y = ScreenOrigin.viewY + 143 - h / 2;
        drawBox(x, y, w, h, 10000);
        String qty = "< " + ((shopQuantity < 10) ? "0" : "") + String.valueOf(shopQuantity) + " >";
        Renderer.drawText((byte) 4, qty, x + w / 2, y + (h - fontHeight) / 2, 17, 16765696, 10000);
    }

    // Loads game data a piece at a time while the progress bar fills.
    public void loadGameData(Graphics g) {
        // Start-up loader (state 20): certain frames of stateCounter do one piece of work, so the
        // progress bar is redrawn between them.
        switch (stateCounter) {
            case 3: {
                String[] whole = TextSplitter.split(ResourceLoader.readText("/yicha.txt"), "|");
                SmsSender.content = whole[0];
                SmsSender.address = "sms://" + whole[1];
                break;
            }
            case 5: {
                // The battle screen exists from this step on.
                battle = new MenuScreen();
                break;
            }
            case 10: {
                GameState.loadMapData();
                break;
            }
            case 15: {
                GameState.loadItemData();
                break;
            }
            case 20: {
                GameState.loadEquipmentData();
                break;
            }
            case 25: {
                GameState.loadSkillData();
                break;
            }
            case 30: {
                GameState.loadHeroData();
                break;
            }
            case 35: {
                GameState.loadEventData();
                break;
            }
            // Prepares the record store, reads the three slot headers for the save screen, then
            // the flags and the settings they imply.
            case 38: {
                initStore();
                loadSlot(0, true);
                loadSlot(1, true);
                loadSlot(2, true);
                loadRecord();
                applySettings();
                break;
            }
        }
        ScreenOrigin.setView(0, 0);
        fillScreen(g, 0);
        // Bar width is stateCounter * 176 / 40: 88 pixels at step 20.
        Renderer.drawImageRegion(24, 32, 135, 0, 0, stateCounter * 176 / 40, 49, 20, (byte) 0, 3);
        // After step 40 the title music starts and the opening screen follows.
        if (++stateCounter > 40) {
            Notifier.play(0, -1);
            setState((byte) 0);
        }
    }

    /**
     * More-games screen: one entry at a time with its image (196 + index) and arrows for
     * neighbouring entries.
     */
    public void drawMoreGames(Graphics g, int i, int j) {
        Renderer.drawRect((byte) 1, ScreenOrigin.viewX, ScreenOrigin.viewY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 1);
        Renderer.drawText((byte) 4, menuNames[stateCounter], i + SCREEN_WIDTH / 2, j, 17, 16777215, 1);
        switch (stateCounter) {
            case 0:
                Renderer.drawImage(196, i + SCREEN_WIDTH / 2, j + 21, 17, (byte) 0, 1);
                break;
            case 1:
                Renderer.drawImage(197, i + SCREEN_WIDTH / 2, j + 21, 17, (byte) 0, 1);
                break;
            case 2:
                Renderer.drawImage(198, i + SCREEN_WIDTH / 2, j + 21, 17, (byte) 0, 1);
                break;
        }
        Renderer.drawText((byte) 4, "\u514d\u8d39\u4e0b\u8f7d", i + SCREEN_WIDTH / 2, j + 21 + 170 + 1, 17, 16777215, 1);
        Renderer.drawText((byte) 4, "\u4e0d\u542b\u901a\u4fe1\u8d39", i + SCREEN_WIDTH / 2, j + 21 + 170 + 1 + 21, 17, 16777215, 1);
        if (stateCounter != 2) {
            Renderer.drawText((byte) 4, ">>", i + SCREEN_WIDTH - 20, j + SCREEN_HEIGHT / 2 - 10, 17, 16777215, 1);
        }
        if (stateCounter != 0) {
            Renderer.drawText((byte) 4, "<<", i + 20, j + SCREEN_HEIGHT / 2 - 10, 17, 16777215, 1);
        }
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Catalogue screen: nine-row list of paid options with a bought mark for options whose flag is
     * set.
     */
    public void drawCatalog(int i, int j) {
        drawBackground(i, j, 10000);
        final int x = i + 22, y = j + 22, w = 196, h = 235;
        drawBox(x, y, w, h, 10000);
        for (int k = scrollIndex; k < Math.min(scrollIndex + 9, purchaseTitles.length); ++k) {
            final int n = k - scrollIndex;
            if (k == itemSelection) {
                drawHighlight(x + 5, y + 5 + 25 * n, w - 20, 25, 10000, false);
            }
            Renderer.drawText((byte) 4, purchaseTitles[k], x + 10, y + 5 + (25 - fontHeight) / 2 + 25 * n, 20, (k == itemSelection) ? 16777215 : 16765696, 10000);
            // Only options below 11 have a flag to show; the equipment sets (11 to 14) never show
            // the mark.
            if (purchaseIds[k] < 11) {
                Renderer.drawText((byte) 4, (saveFlags[purchaseIds[k]] == 0) ? "" : "\u5df2\u8d2d\u4e70", x + 110, y + 5 + (25 - fontHeight) / 2 + 25 * n, 20, (k == itemSelection) ? 16777215 : 16765696, 10000);
            }
        }
        drawScrollBar(x + w - 10, y + 5, 225, 9, purchaseTitles.length, scrollIndex, 10000);
        drawSoftKeys(i, j, true, true, 10000);
    }

    /**
     * Starts the confirmation screen (state 99) for an option not bought yet; options already
     * flagged are ignored.
     */
    public static void purchaseOption(int index) {
        if (saveFlags[index] == 0) {
            purchaseIndex = index;
            int temp = 0;
            setState((byte) 99);
        }
    }

    /**
     * Applies a confirmed purchase and returns to the screen it came from: the catalogue for most
     * options, the battle for 5 and 9, the map for 6 to 8, the save screen for 10 and the battle
     * shop for 15. Options 0, 4, 9 and 11 to 15 set no flag and can be bought again.
     */
    public void applyPurchase() {
        switch (purchaseIndex) {
            case 0: {
                GameState.addMoney(50000);
                setState((byte) 98);
                break;
            }
            case 1: {
                GameState.moneyMultiplier = 2;
                saveFlags[purchaseIndex] = 1;
                setState((byte) 98);
                break;
            }
            case 2: {
                GameState.expMultiplier = 2;
                saveFlags[purchaseIndex] = 1;
                setState((byte) 98);
                break;
            }
            case 3: {
                state.noEncounterEnabled = true;
                saveFlags[purchaseIndex] = 1;
                setState((byte) 98);
                showMessage("\u63090\u952e\u5f00\u542f/\u5173\u95ed\u9047\u654c", 1);
                break;
            }
            case 4: {
                for (int i = 0; i < GameState.heroes.length; ++i) {
                    GameState.heroes[i].setLevel(GameState.heroes[i].level + 5);
                }
                showMessage("\u6240\u6709\u4eba\u7b49\u7ea7\u63d0\u53475\u7ea7", 1);
                setState((byte) 98);
                break;
            }
            case 5: {
                saveFlags[purchaseIndex] = 1;
                MenuScreen.levelCap = 60;
                setState((byte) 22);
                MenuScreen.setPhase(12);
                showMessage("\u6240\u6709\u4eba\u7b49\u7ea7\u4e0a\u9650\u5f00\u542f", 1);
                break;
            }
            case 6: {
                saveFlags[purchaseIndex] = 1;
                setState((byte) 7);
                break;
            }
            case 7: {
                saveFlags[purchaseIndex] = 1;
                setState((byte) 7);
                break;
            }
            case 8: {
                saveFlags[purchaseIndex] = 1;
                setState((byte) 7);
                break;
            }
            case 9: {
                for (int i = 0; i < MenuScreen.allyCount; ++i) {
                    MenuScreen.allies[i].resetBattle(true);
                    MenuScreen.allies[i].hp = MenuScreen.allies[i].getMaxHp();
                    MenuScreen.allies[i].mp = MenuScreen.allies[i].getMaxMp();
                }
                MenuScreen.invincible = true;
                setState((byte) 22);
                break;
            }
            case 10: {
                saveFlags[purchaseIndex] = 1;
                showMessage("\u968f\u65f6\u50a8\u5b58\u5f00\u542f", 1);
                setState((byte) 46);
                break;
            }
            case 11: {
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 9, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 41, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 71, 1, false);
                setState((byte) 98);
                showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 1);
                break;
            }
            case 12: {
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 19, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 51, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 81, 1, false);
                setState((byte) 98);
                showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 1);
                break;
            }
            case 13: {
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 25, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 56, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 86, 1, false);
                setState((byte) 98);
                showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 1);
                break;
            }
            case 14: {
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 31, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 61, 1, false);
                GameState.addItem(GameState.equipmentBag, GameState.equipment, 91, 1, false);
                setState((byte) 98);
                showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 1);
                break;
            }
            case 15: {
                GameState.addMoney(50000);
                setState((byte) 49);
                break;
            }
        }
        // Every purchase also adds one item chosen by GameState.random from ids 17 to 21.
        byte[] equipChoices = {17, 18, 19, 20, 21};
        GameState.addItem(GameState.itemBag, GameState.items, equipChoices[GameState.random(equipChoices.length - 1)], 1, false);
        // Writes the flags at once, so a bought option survives even without a save.
        saveRecord();
    }

    /**
     * Cancel or failed sending: returns to the state the purchase came from, matching
     * applyPurchase's destinations, without granting anything.
     */
    public void onBattleLost() {
        switch (purchaseIndex) {
            case 0: {
                setState((byte) 98);
                break;
            }
            case 1: {
                setState((byte) 98);
                break;
            }
            case 2: {
                setState((byte) 98);
                break;
            }
            case 3: {
                setState((byte) 98);
                break;
            }
            case 4: {
                setState((byte) 98);
                break;
            }
            case 5: {
                setState((byte) 22);
                MenuScreen.setPhase(12);
                break;
            }
            case 6: {
                setState((byte) 7);
                break;
            }
            case 7: {
                setState((byte) 7);
                break;
            }
            case 8: {
                setState((byte) 7);
                break;
            }
            // Declining the revive in battle ends the battle as a defeat with its message and
            // music.
            case 9: {
                MenuScreen.setPhase(11);
                MenuScreen.showMessages(new String[]{"\u6218\u6597\u5931\u8d25\uff01"});
                Notifier.play(Notifier.defeatMusic, 1);
                setState((byte) 22);
                break;
            }
            case 10: {
                setState((byte) 46);
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14: {
                setState((byte) 98);
                break;
            }
            case 15: {
                setState((byte) 49);
                break;
            }
        }
    }

    // Purchase confirmation; once confirmed the SMS is sent and the result awaited.
    public void drawCutscene(int i, int j) {
        // Before confirming, only the option text and soft keys are shown; afterwards a wait box
        // counts frames in stateCounter while the SMS is sent.
        drawBackground(i, j, 0);
        drawWrappedText(purchaseNames[purchaseIndex], ScreenOrigin.viewX + 20, ScreenOrigin.viewY + 25, 27328, 111, 11, 20);
        if (cutsceneDone) {
            Renderer.drawRect((byte) 1, i + SCREEN_WIDTH / 2 - 60, j + SCREEN_HEIGHT / 2 - 10, 124, 28, true, 20, 0, 1150);
            Renderer.drawRect((byte) 1, i + SCREEN_WIDTH / 2 - 60 + 1, j + SCREEN_HEIGHT / 2 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
            Renderer.drawRect((byte) 1, i + SCREEN_WIDTH / 2 - 60 + 2, j + SCREEN_HEIGHT / 2 - 10 + 2, 120, 24, true, 20, 0, 1150);
            // Frame 5 starts the send, frame 6 holds until SmsSender reports finished, and the
            // count then runs on to 50.
            if (stateCounter == 5) {
                (new SmsSender()).send(purchaseIndex);
                ++stateCounter;
            } else if (stateCounter == 6) {
                if (SmsSender.finished) {
                    ++stateCounter;
                }
            } else {
                ++stateCounter;
            }
            Renderer.drawText((byte) 4, "\u8bf7\u7a0d\u5019", i + SCREEN_WIDTH / 2, j + SCREEN_HEIGHT / 2 - 10 + 2, 17, 16777215, 1200);
            // At 50 the flag is cleared and the result applied or cancelled according to
            // SmsSender.succeeded.
            if (stateCounter >= 50) {
                cutsceneDone = false;
                if (SmsSender.succeeded) {
                    applyPurchase();
                } else {
                    onBattleLost();
                }
            }
        } else {
            drawSoftKeys(i, j, true, true, 10000);
        }
    }

    /**
     * Any callback already pending is run first, so at most one is waiting when the new one is
     * stored.
     */
    public static void setCallback(final TextSplitter target, final String arg) {
        runCallback();
        GameCanvas.callbackTarget = target;
        GameCanvas.callbackArg = arg;
    }

    /**
     * Calls the pending target once with its argument and clears both fields; with nothing pending
     * it returns at once.
     */
    public static void runCallback() {
        if (GameCanvas.callbackTarget == null) {
            return;
        }
        GameCanvas.callbackTarget.onMessageClosed(GameCanvas.callbackArg);
        GameCanvas.callbackTarget = null;
        GameCanvas.callbackArg = null;
    }

}
