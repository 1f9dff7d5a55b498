import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless host (its MIDlet class loader and our device) and
// puts keys in through the host's display, which hands them to the game's own key handlers.
public final class GameHost {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21,
            SOFT_RIGHT = -22, STAR = 42, POUND = 35;

    public final Object midlet;
    public final Object stage;
    public final Object scene;

    public GameHost() throws Exception {
        Headless.main(new String[] { "--device", "device/device.xml", "_Project" });
        midlet = MIDletBridge.getCurrentMIDlet();
        Object screen = get(midlet, "canvas");
        stage = get(screen, "game");
        scene = get(screen, "scene");
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public void key(int code) throws Exception {
        press(code);
        release(code);
    }

    public void press(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
    }

    public void release(int code) throws Exception {
        display().keyReleased(code);
        Thread.sleep(150);
    }

    public int screenNumber() throws Exception {
        return ((Number) staticField("GameStage", "prevState")).intValue();
    }

    // Waits until the game shows screen n and no transition is running
    public void waitForScreen(int n, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screenNumber() != n || Boolean.TRUE.equals(get(scene, "transitionActive"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + n + " not reached; on screen " + screenNumber());
            }
            Thread.sleep(50);
        }
        Thread.sleep(150);
    }

    // Sound choice (music off) -> cover -> main menu
    public void toMainMenu() throws Exception {
        waitForScreen(0, 10000);
        key(DOWN);
        key(FIRE);
        waitForScreen(16, 10000);
        while (screenNumber() == 16) {
            key(FIRE);
            Thread.sleep(300);
        }
        waitForScreen(2, 10000);
        while (((Number) get(stage, "dialogTimer")).intValue() < 6) {
            Thread.sleep(50);
        }
    }

    public Object staticField(String className, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object get(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        return f.get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public static Object call(Object o, String name) throws Exception {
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
