import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless host (its MIDlet class loader, our device and record
// stores on disk under user.home) and puts keys in through the host's display, which hands them to
// the game's own key handlers. Fields are read through the MIDlet's classes.
public final class GameHost {
    /**
     * These are key codes as the host's display takes them: negative codes for directions, fire
     * and soft keys, and character codes for * and #. Digit keys are passed as their chars, such
     * as '5' and '8'.
     */
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21,
            SOFT_RIGHT = -22, STAR = 42, POUND = 35;

    public final Object midlet;
    public final Object stage;
    public final Object scene;

    // A first start: no records yet
    public GameHost() throws Exception {
        this(true);
    }

    /**
     * fresh deletes the emulator's whole directory under user.home first, so no records from a
     * former run are read.
     */
    public GameHost(boolean fresh) throws Exception {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // "--rms file" keeps the record stores on disk. That is what lets a later GameHost(false)
        // read what destroyApp saved.
        Headless.main(new String[] { "--rms", "file", "--device", "device/device.xml", "_Project" });
        midlet = MIDletBridge.getCurrentMIDlet();
        Object screen = get(midlet, "canvas");
        stage = get(screen, "game");
        scene = get(screen, "scene");
    }

    /**
     * Deletes depth first, because File.delete removes only empty directories. A missing path
     * lists null and is passed over.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    public void key(int code) throws Exception {
        press(code);
        release(code);
    }

    public void press(int code) throws Exception {
        display().keyPressed(code);
        // Pauses after each event so the game can handle it before the next one arrives.
        Thread.sleep(150);
    }

    public void release(int code) throws Exception {
        display().keyReleased(code);
        Thread.sleep(150);
    }

    // One press of a direction key: the hero takes at most one step; waits until it stands on a cell
    public void walk(int code) throws Exception {
        key(code);
        // Lets the step begin first. Before the step starts the hero already stands on a cell, so
        // the check below would pass at once.
        Thread.sleep(400);
        waitUntil(new Check() {
            public boolean ok() throws Exception {
                Object hero = get(stage, "heroSprite");
                // Cells are 16 pixels. Both coordinates on a multiple of 16, with canMove set,
                // mean the step has ended.
                return num(hero, "posX") % 16 == 0 && num(hero, "posY") % 16 == 0
                        && Boolean.TRUE.equals(get(scene, "canMove"));
            }
        }, 3000);
    }

    public int scrolls() throws Exception {
        return ((Number) call(staticField("GameStage", "score"), "getStep")).intValue();
    }

    public int heroX() throws Exception {
        // Pixel position over 16 gives the cell: posX 144 is x = 9.
        return num(get(stage, "heroSprite"), "posX") / 16;
    }

    public int heroY() throws Exception {
        return num(get(stage, "heroSprite"), "posY") / 16;
    }

    public int screenNumber() throws Exception {
        return ((Number) staticField("GameStage", "prevState")).intValue();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitUntil(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check always runs at least once, so a wait that is already met passes even with
        // millis of 0. It polls every 50 ms.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    public void waitFor(final Object o, final String field, final Object value, long millis) throws Exception {
        waitUntil(new Check() {
            public boolean ok() throws Exception {
                // value is called, not the field, so a null field gives false instead of an
                // exception.
                return value.equals(get(o, field));
            }
        }, millis);
    }

    // Waits until the game shows screen n and no transition is running
    public void waitForScreen(final int n, long millis) throws Exception {
        waitUntil(new Check() {
            public boolean ok() throws Exception {
                return screenNumber() == n && !Boolean.TRUE.equals(get(scene, "transitionActive"));
            }
        }, millis);
        // Gives the settled screen a moment before keys follow.
        Thread.sleep(150);
    }

    // Sound choice (music off) -> cover -> main menu
    public void toMainMenu() throws Exception {
        waitForScreen(0, 10000);
        // DOWN moves the sound choice to music off before it is confirmed.
        key(DOWN);
        key(FIRE);
        waitForScreen(16, 10000);
        // Fire is repeated until the cover screen (16) is left, however many presses it takes.
        while (screenNumber() == 16) {
            key(FIRE);
            Thread.sleep(300);
        }
        waitForMenu();
    }

    // The main menu, once its box has opened
    public void waitForMenu() throws Exception {
        waitForScreen(2, 10000);
        waitUntil(new Check() {
            public boolean ok() throws Exception {
                // The menu counts as open once dialogTimer reaches 6. Keys sent before that are
                // not relied on.
                return num(stage, "dialogTimer") >= 6;
            }
        }, 5000);
    }

    // Main menu item 0, the story read page by page with 5, up to the payment screen
    public void newGameToPayment() throws Exception {
        key(FIRE);
        waitForScreen(1, 10000);
        while (screenNumber() == 1) {
            key(FIRE);
            Thread.sleep(100);
        }
        waitForScreen(14, 10000);
    }

    // Right soft key on the payment screen until it leaves
    public void pay() throws Exception {
        while (screenNumber() == 14) {
            key(SOFT_RIGHT);
            Thread.sleep(300);
        }
    }

    public void close() throws Exception {
        // Skips destroyApp when the bridge no longer has a context for the MIDlet, as after the
        // game's own exit.
        if (MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) != null) {
            MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).destroyApp(true);
        }
    }

    public Object staticField(String className, String name) throws Exception {
        // Loaded through the MIDlet's class loader, because that is where the running game's
        // statics live.
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object get(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found. Inherited ones throw
        // NoSuchFieldException.
        return field(o.getClass(), name).get(o);
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public static Object call(Object o, String name) throws Exception {
        // Only no-argument methods declared on the object's own class can be called.
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
