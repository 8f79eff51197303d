/*
 * Runs the application's lifecycle. The first startApp builds the GameCanvas, shows it and starts
 * a thread that repaints it about every 60 ms, counting frames in frameCount; the battle screen
 * reads that count to blink its target frame. pauseApp flags a pause on the canvas, destroyApp
 * ends the loop and stops Notifier, and exit runs both shutdown steps through the static instance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    static GameMIDlet instance;
    static int frameCount;
    // One address per entry of GameCanvas.menuNames (the other-games pages).
    static final String[] gameUrls = {"http://wap.example.com/game/1", "http://wap.example.com/game/2",
            "http://wap.example.com/game/3"};
    GameCanvas canvas;
    volatile boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each resume; the null check keeps one canvas and one loop
        // thread.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        canvas.pauseRequested = true;
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        Notifier.stop();
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void moreGames() {
        GameCanvas.setState(GameCanvas.STATE_60);
    }

    public void downloadGame(int i) {
        try {
            platformRequest(gameUrls[i]);
        } catch (ConnectionNotFoundException e) {
        }
    }

    public void run() {
        while (running) {
            canvas.repaint();
            // serviceRepaints waits until the queued paint is done, so each pass draws a whole
            // frame before sleeping.
            canvas.serviceRepaints();
            ++frameCount;
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
            }
        }
    }
}
