/*
 * Hosts the game on a full-screen canvas. A thread started by startThread repaints about every
 * frameDelay ms, and each paint first asks the current screen for a next screen id, switches when
 * that id is non-zero, and then draws. switchScreen leaves either menuScreen (id 5) or playScreen
 * (any other non-zero id) set. Key events are translated and forwarded to whichever screen exists.
 * Custom key codes and levelCount come from a byte blob read once on first use.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * A positive value is a device key code mapped to codes -6/-7 in handleKey; 0 disables the
     * mapping.
     */
    public static final int leftKey  = configValue(32);
    public static final int rightKey = configValue(33);
    public static final int levelCount = configValue(30);
    public static final int menuKey  = configValue(29);
    private int screenId;
    private PlayScreen playScreen = null;
    private MenuScreen menuScreen = null;
    private long lastTime = 0L;
    private long lastRepaint = 0L;
    /**
     * Marked volatile so run sees the null set by stopThread and leaves its loop.
     */
    private volatile Thread thread = null;
    /**
     * Screens are built on the first paint rather than in the constructor.
     */
    private boolean needsInit = true;
    private static int frameDelay = 25;
    public static byte[] gameData;

    protected final void hideNotify() {
        MainMidlet.pause();
    }

    protected final void paint(Graphics g) {
        // Any exception while stepping or drawing is caught below, so it ends only this frame's
        // work.
        if (this.needsInit) {
            this.needsInit = false;
            switchScreen(screenId);
        }
        try {
            int n = 0;
            if (this.playScreen != null)
                this.playScreen.ticks++;
            if (this.playScreen != null)
                n = this.playScreen.nextScreen();
            if (this.menuScreen != null)
                n = this.menuScreen.nextScreen();
            switchScreen(n);
            if (this.playScreen != null)
                this.playScreen.draw(g);
            if (this.menuScreen != null)
                this.menuScreen.draw(g);
        } catch (Exception e) {
            // frame paint error
        }
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    public static final void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    /**
     * exitRequested turns true once the loop body has run, so exit is called whenever the loop ran
     * and then ended, either through stopThread or through an interrupt.
     */
    public final void run() {
        boolean exitRequested = false;
        try {
            while (Thread.currentThread() == this.thread) {
                exitRequested = true;
                this.lastTime = System.currentTimeMillis();
                // a long gap between frames means the app was suspended
                if (this.lastRepaint != 0L) {
                    if (this.lastTime - this.lastRepaint > 2500L)
                        MainMidlet.pause();
                }
                this.lastRepaint = this.lastTime;
                if (this.thread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }
                // Sleeps for what remains of the frameDelay budget; a frame that already overran
                // still waits 2 ms.
                long sleepTime = this.lastTime + frameDelay - System.currentTimeMillis();
                if (sleepTime <= 0L)
                    sleepTime = 2L;
                synchronized (this) {
                    this.wait(sleepTime);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (exitRequested)
            MainMidlet.exit();
    }

    public final synchronized void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final synchronized void stopThread() {
        this.thread = null;
    }

    /**
     * Loads the blob lazily, and indexes past its end read 0. The static key fields call this
     * during class initialisation, which works because gameData has no initializer to reset it.
     */
    public static final int configValue(int index) {
        if (gameData == null)
            gameData = MainMidlet.readDataBlob();
        return index < gameData.length ? gameData[index] : 0;
    }

    public GameCanvas(int initialScreen) {
        this.screenId = initialScreen;
    }

    private void handleKey(boolean pressed, int keyCode) {
        int gameAction = 0;
        // Stored codes are compared with Math.abs, so a negative device code matches the positive
        // stored byte.
        if (leftKey > 0 && Math.abs(keyCode) == leftKey) {
            dispatchKey(pressed, -6, 0);
            return;
        }
        if (rightKey > 0 && Math.abs(keyCode) == rightKey) {
            dispatchKey(pressed, -7, 0);
            return;
        }
        try {
            // getGameAction may throw for key codes it does not know; gameAction then stays 0.
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
            // no mapping for key
        }
        dispatchKey(pressed, keyCode, gameAction);
    }

    private void dispatchKey(boolean pressed, int keyCode, int gameAction) {
        if (this.menuScreen != null) {
            if (pressed)
                this.menuScreen.onKeyPressed(keyCode, gameAction);
            else
                this.menuScreen.onKeyReleased(keyCode, gameAction);
        }
        if (this.playScreen != null) {
            if (pressed)
                this.playScreen.onKeyPressed(keyCode, gameAction);
            else
                this.playScreen.onKeyReleased(keyCode, gameAction);
        }
    }

    protected final void keyPressed(int keyCode) {
        this.handleKey(true, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.handleKey(false, keyCode);
    }

    /**
     * 0 means stay on the current screen. Any other id drops both screens and the sprite cache
     * before building the next screen, and resets frameDelay to 25 ms.
     */
    protected final void switchScreen(int next) {
        if (next != 0) {
            MainMidlet.clearSheets();
            this.menuScreen = null;
            this.playScreen = null;
            System.gc();
            GameCanvas.setFrameDelay(25);
            this.screenId = next;
            if (this.screenId == 5) {
                this.menuScreen = new MenuScreen();
            } else {
                this.playScreen = new PlayScreen(this.screenId);
            }
            this.lastTime = System.currentTimeMillis();
        }
    }
}
