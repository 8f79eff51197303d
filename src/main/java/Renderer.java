/*
 * Collects drawing calls into fixed parallel arrays of MAX_QUEUE slots and replays them one slot
 * at a time through render. Each public draw method packs its arguments into the ten-int row of a
 * slot through add, with a text or an image kept beside it, and a full queue drops the call.
 * Images come from two caches keyed by id, loaded from /img/<id>.png on first use and pruned by
 * the unload methods.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The frame's draw queue: calls are queued with a layer, sorted by GameCanvas.sortDrawQueue and
// drawn by render, higher layers later. Coordinates are world coordinates, shifted by ScreenOrigin.
public class Renderer {

    static final int MAX_QUEUE = 2048;
    static final byte TEXT = 0;
    static final byte SHADOW_TEXT = 1;
    static final byte CLIPPED_TEXT = 2;
    static final byte RECT = 3;
    static final byte ROUND_RECT = 4;
    static final byte IMAGE = 5;
    // The 0..3 transforms of the callers as MIDP sprite transforms: none, mirror, flip vertical, rotate 180.
    static final int[] TRANSFORMS = {0, 2, 1, 3};

    static int queueSize;
    static int[] queueOrder = new int[MAX_QUEUE];
    static int[] queueDepth = new int[MAX_QUEUE];
    static byte[] kinds = new byte[MAX_QUEUE];
    /**
     * Per-slot arguments: [0],[1] world x,y, [2] anchor, [3] colour, then by kind [4] shadow
     * colour, or clip x,y,w,h in [4]..[7], or w,h,fill,arcW,arcH in [4]..[8], or source x,y,w,h
     * and MIDP transform in [4]..[8].
     */
    static int[][] args = new int[MAX_QUEUE][10];
    static String[] texts = new String[MAX_QUEUE];
    static Image[] images = new Image[MAX_QUEUE];
    static Hashtable imageCache = new Hashtable();
    static Hashtable spriteCache = new Hashtable();

    // Takes the next queue entry and stores its arguments; -1 when the queue is full.
    private static int add(byte kind, int layer, int x, int y, int a, int b, int c, int d, int e, int f, int g, int h) {
        if (queueSize >= MAX_QUEUE) {
            return -1;
        }
        int n = queueSize++;
        // queueOrder starts as the identity, so slots that are never reordered keep call order.
        queueOrder[n] = n;
        queueDepth[n] = layer;
        kinds[n] = kind;
        int[] v = args[n];
        v[0] = x;
        v[1] = y;
        v[2] = a;
        v[3] = b;
        v[4] = c;
        v[5] = d;
        v[6] = e;
        v[7] = f;
        v[8] = g;
        v[9] = h;
        // Cleared so a reused slot never carries the text or image of an earlier call.
        texts[n] = null;
        images[n] = null;
        return n;
    }

    public static void drawText(byte type, String text, int x, int y, int anchor, int color, int layer) {
        int n = add(TEXT, layer, x, y, anchor, color, 0, 0, 0, 0, 0, 0);
        if (n >= 0) {
            texts[n] = text;
        }
    }

    public static void drawShadowText(byte type, String text, int x, int y, int anchor, int shadowColor, int color, int layer) {
        int n = add(SHADOW_TEXT, layer, x, y, anchor, color, shadowColor, 0, 0, 0, 0, 0);
        if (n >= 0) {
            texts[n] = text;
        }
    }

    public static void drawClippedText(byte type, String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int color, int layer) {
        int n = add(CLIPPED_TEXT, layer, x, y, anchor, color, clipX, clipY, clipW, clipH, 0, 0);
        if (n >= 0) {
            texts[n] = text;
        }
    }

    public static void drawRect(byte type, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
        // fill is stored as 1 or 0, and render compares it against 1.
        add(RECT, layer, x, y, anchor, color, w, h, fill ? 1 : 0, 0, 0, 0);
    }

    public static void drawRoundRect(byte type, int x, int y, int w, int h, int arcW, int arcH, boolean fill, int anchor, int color, int layer) {
        add(ROUND_RECT, layer, x, y, anchor, color, w, h, fill ? 1 : 0, arcW, arcH, 0);
    }

    public static void drawImage(int id, int x, int y, int anchor, byte transform, int layer) {
        Image image = getImage(id);
        queueImage(image, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, layer);
    }

    public static void drawImageRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int layer) {
        queueImage(getImage(id), x, y, srcX, srcY, w, h, anchor, transform, layer);
    }

    public static void drawImageClip(int id, int x, int y, byte[] region, int anchor, byte transform, int layer) {
        // region holds srcX, srcY, w, h as signed bytes, so each is limited to -128..127.
        queueImage(getImage(id), x, y, region[0], region[1], region[2], region[3], anchor, transform, layer);
    }

    // A whole character image of the map or the battle, kept in the sprite cache.
    public static void drawSprite(int id, int x, int y, int anchor, int layer) {
        // Sprites live in their own cache, so an id also loaded through getImage is held twice and
        // each unload method touches only its own table.
        Image image = (Image) spriteCache.get(new Integer(id));
        if (image == null) {
            image = load(id);
            spriteCache.put(new Integer(id), image);
        }
        queueImage(image, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, (byte) 0, layer);
    }

    private static void queueImage(Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int layer) {
        // transform indexes TRANSFORMS, so it must be 0..3; any other value throws
        // ArrayIndexOutOfBoundsException.
        int n = add(IMAGE, layer, x, y, anchor, 0, srcX, srcY, w, h, TRANSFORMS[transform], 0);
        if (n >= 0) {
            images[n] = image;
        }
    }

    /**
     * entry is a slot index into the parallel arrays, not a position in the sorted order.
     */
    public static void render(Graphics g, int entry) {
        int[] v = args[entry];
        int x = v[0] - ScreenOrigin.viewX;
        int y = v[1] - ScreenOrigin.viewY;
        // The colour is set for every kind; image slots store 0 there, and drawRegion does not use
        // the current colour.
        g.setColor(v[3]);
        switch (kinds[entry]) {
            case TEXT:
                g.drawString(texts[entry], x, y, v[2]);
                break;
            case SHADOW_TEXT:
                g.setColor(v[4]);
                // The shadow is drawn first, one pixel down and right, so the main text covers it.
                g.drawString(texts[entry], x + 1, y + 1, v[2]);
                g.setColor(v[3]);
                g.drawString(texts[entry], x, y, v[2]);
                break;
            case CLIPPED_TEXT:
                g.setClip(v[4] - ScreenOrigin.viewX, v[5] - ScreenOrigin.viewY, v[6], v[7]);
                g.drawString(texts[entry], x, y, v[2]);
                // The clip is reset to the whole screen rather than restored, so a clip set before
                // render does not survive a clipped text.
                g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                break;
            case RECT:
            case ROUND_RECT:
                // Rectangles take the anchor's bottom, centre and right too.
                x -= (v[2] & 8) != 0 ? v[4] : (v[2] & 1) != 0 ? v[4] / 2 : 0;
                y -= (v[2] & 32) != 0 ? v[5] : (v[2] & 2) != 0 ? v[5] / 2 : 0;
                if (kinds[entry] == ROUND_RECT) {
                    if (v[6] == 1) {
                        g.fillRoundRect(x, y, v[4], v[5], v[7], v[8]);
                    } else {
                        g.drawRoundRect(x, y, v[4], v[5], v[7], v[8]);
                    }
                } else if (v[6] == 1) {
                    g.fillRect(x, y, v[4], v[5]);
                } else {
                    g.drawRect(x, y, v[4], v[5]);
                }
                break;
            case IMAGE:
                // Empty or negative source regions are skipped instead of being passed to
                // drawRegion.
                if (v[6] > 0 && v[7] > 0) {
                    g.drawRegion(images[entry], v[4], v[5], v[6], v[7], v[8], x, y, v[2]);
                }
                break;
        }
        // Dropping the references lets the drawn image and string be collected; the slot's text is
        // null afterwards, so each slot is meant to be rendered once per add.
        texts[entry] = null;
        images[entry] = null;
    }

    public static Image getImage(int id) {
        Image image = (Image) imageCache.get(new Integer(id));
        if (image == null) {
            // A missing resource makes load throw a RuntimeException, and nothing is cached for
            // that id.
            image = load(id);
            imageCache.put(new Integer(id), image);
        }
        return image;
    }

    private static Image load(int id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (Exception e) {
            throw new RuntimeException("missing image " + id);
        }
    }

    public static void unloadImage(int id) {
        imageCache.remove(new Integer(id));
    }

    public static void unloadImagesExcept(int[] keep) {
        removeExcept(imageCache, keep);
    }

    public static void unloadSpritesExcept(int[] keep) {
        removeExcept(spriteCache, keep);
    }

    private static void removeExcept(Hashtable cache, int[] keep) {
        // The entries to keep are read out before clear and put back afterwards; ids not in the
        // cache are skipped, so keep may name ids that were never loaded.
        Object[] kept = new Object[keep.length];
        for (int i = 0; i < keep.length; ++i) {
            kept[i] = cache.get(new Integer(keep[i]));
        }
        cache.clear();
        for (int i = 0; i < keep.length; ++i) {
            if (kept[i] != null) {
                cache.put(new Integer(keep[i]), kept[i]);
            }
        }
    }
}
