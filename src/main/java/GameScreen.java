/*
 * Full-screen canvas that creates a GameStage and a GameCanvas2, attaches each to the other, and
 * starts its own thread from the constructor. That thread requests repaints of a fixed area about
 * every 100 ms while _Project.running stays true, and each paint call runs scene.tick before
 * scene.paint. Key presses and releases update the static bitmask keyMask through keyBit before
 * being forwarded to scene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: key state, repaint loop thread
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Shared small plain system font; fontHeight is read once when the class loads.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    private Display display;
    public GameStage game;
    private GameCanvas2 scene;
    
    public static int keyMask;

    /**
     * Indexed by the same bit positions keyBit uses; keyReleased zeroes the slot of the released
     * key.
     */
    private static int[] keyStates = new int[19];

    // Time spent on the last repaint request, in milliseconds
    private long frameTime;

    // Timestamp taken at the start of each loop iteration
    private long frameStart;

    protected GameScreen() {
        // false leaves key events enabled, so keyPressed and keyReleased keep being called.
        super(false);
        setFullScreenMode(true);
        game = new GameStage();
        scene = new GameCanvas2();
        game.attach(scene);
        scene.attach(game);
        // Started only after both objects are linked, so the loop's first repaint finds them
        // attached.
        new Thread(this).start();
    }

    public final void show(Display display) {
        this.display = display;
        this.display.setCurrent(this);
    }

    public final void paint(Graphics g) {
        scene.tick();
        scene.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        // OR sets this key's bit and keeps other held keys; an unmapped code yields 0 and changes
        // nothing.
        keyMask |= keyBit(keyCode);
        scene.handleKey(keyCode);
    }

    // Negative values are device-specific key codes
    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return 1 << 18;
            case Canvas.KEY_STAR:
                return 1 << 17;
            case Canvas.KEY_NUM0:
                return 1 << 7;
            case Canvas.KEY_NUM1:
                return 1 << 8;
            case Canvas.KEY_NUM2:
                return 1 << 9;
            case Canvas.KEY_NUM3:
                return 1 << 10;
            case Canvas.KEY_NUM4:
                return 1 << 11;
            case Canvas.KEY_NUM5:
                return 1 << 12;
            case Canvas.KEY_NUM6:
                return 1 << 13;
            case Canvas.KEY_NUM7:
                return 1 << 14;
            case Canvas.KEY_NUM8:
                return 1 << 15;
            case Canvas.KEY_NUM9:
                return 1 << 16;
            case -1:
                return 1 << 0;
            case -6:
                return 1 << 1;
            case -2:
                return 1 << 2;
            case -5:
                return 1 << 3;
            case -20:
                return 1 << 4;
            case -22:
                return 1 << 5;
            case -21:
                return 1 << 6;
            default:
                return 0;
        }
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyBit(keyCode);
        // Clears the bit even if it was not set: keyMask 1010 with mask 0010 gives 1010 ^ 0010 =
        // 1000, and keyMask 1000 also gives 1010 ^ 0010 = 1000, where a plain XOR would set it.
        keyMask = (keyMask | mask) ^ mask;
        switch (keyCode) {
            case Canvas.KEY_POUND:
                keyStates[18] = 0;
                break;
            case Canvas.KEY_STAR:
                keyStates[17] = 0;
                break;
            case Canvas.KEY_NUM0:
                keyStates[7] = 0;
                break;
            case Canvas.KEY_NUM1:
                keyStates[8] = 0;
                break;
            case Canvas.KEY_NUM2:
                keyStates[9] = 0;
                break;
            case Canvas.KEY_NUM3:
                keyStates[10] = 0;
                break;
            case Canvas.KEY_NUM4:
                keyStates[11] = 0;
                break;
            case Canvas.KEY_NUM5:
                keyStates[12] = 0;
                break;
            case Canvas.KEY_NUM6:
                keyStates[13] = 0;
                break;
            case Canvas.KEY_NUM7:
                keyStates[14] = 0;
                break;
            case Canvas.KEY_NUM8:
                keyStates[15] = 0;
                break;
            case Canvas.KEY_NUM9:
                keyStates[16] = 0;
                break;
            case -22:
                keyStates[5] = 0;
                break;
            case -21:
                keyStates[6] = 0;
                break;
            case -6:
                keyStates[1] = 0;
                break;
            case -5:
                keyStates[3] = 0;
                break;
            case -2:
                keyStates[2] = 0;
                break;
            case -20:
                keyStates[4] = 0;
                break;
            case -1:
                keyStates[0] = 0;
        }
        scene.handleKeyRelease(keyCode);
    }

    protected final void hideNotify() {
        // Skipped while GameStage.prevState is 14; _Project.pauseApp also calls this directly.
        if (GameStage.prevState != 14) {
            System.gc();
            game.pauseMusic();
            scene.resumeHint = true;
        }
    }

    public final void run() {
        while (_Project.running) {
            // Record frame start, then request a repaint (serviced in paint())
            frameStart = System.currentTimeMillis();
            repaint(0, 0, 176, 204);
            // repaint only queues the request, so this measures the queueing, not the drawing done
            // later in paint.
            frameTime = System.currentTimeMillis() - frameStart;
            // Target ~100 ms per frame (10 FPS); sleep off any remainder
            if (frameTime < 100L) {
                try {
                    // For example, frameTime 30 ms sleeps 70 ms; 100 ms or more skips the sleep,
                    // and an interrupted sleep is ignored.
                    Thread.sleep(100L - frameTime);
                } catch (Exception e) { }
            }
        }
    }
}
