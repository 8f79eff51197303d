// World position of the screen's top-left corner; every Renderer call is shifted by it.
public class ScreenOrigin {

    static int viewX;
    static int viewY;
    // 0: the view follows the map's leader; 1: the view holds still.
    static int scrollMode;

    public static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public static void setScrollMode(int mode) {
        scrollMode = mode;
    }
}
