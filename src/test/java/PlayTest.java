import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One player's game, in order: the payment screen, the tutorial, stage 1, items, the pause menu,
// stage select, hiding, and the records after a new start of the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static GameHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = new GameHost();
        host.toMainMenu();
        host.newGameToPayment();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    private static Object stage() {
        return host.stage;
    }

    private static boolean flag(String name) throws Exception {
        return Boolean.TRUE.equals(GameHost.get(host.stage, name));
    }

    private static int energy() throws Exception {
        return GameHost.num(host.stage, "energy");
    }

    private static Object[] objects() throws Exception {
        return (Object[]) GameHost.get(host.stage, "objects");
    }

    private static int[] records() throws Exception {
        return (int[]) GameHost.get(host.stage, "stageUnlocked");
    }

    private static void waitForFlag(String name, boolean value, long millis) throws Exception {
        host.waitFor(host.stage, name, Boolean.valueOf(value), millis);
    }

    private static void waitForEnergy(final int value, long millis) throws Exception {
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                return energy() == value;
            }
        }, millis);
    }

    // Waits until the head in the HUD plays the given action (0: idle)
    private static void waitForHead(final int action) throws Exception {
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                return ((Integer) GameHost.call(GameHost.get(host.stage, "headSprite"), "getAction")).intValue() == action;
            }
        }, 15000);
    }

    private static void assertHeroAt(int x, int y) throws Exception {
        assertEquals("hero x", x, host.heroX());
        assertEquals("hero y", y, host.heroY());
    }

    private static int sent() throws Exception {
        return ((byte[]) GameHost.get(host.stage, "slotCounts"))[GameHost.num(host.stage, "menuIndex")];
    }

    @Test
    public void test1PaymentCountsMessagesResumesAfterCancelAndUnlocksAfterFour() throws Exception {
        assertEquals(1, GameHost.num(stage(), "menuIndex"));
        host.key(GameHost.SOFT_RIGHT);
        host.waitFor(stage(), "pendingAction", Byte.valueOf((byte) 2), 5000);
        assertEquals(1, sent());
        assertEquals(1, ((Number) host.staticField("ConfigReader", "status")).intValue());
        host.key(GameHost.SOFT_LEFT);
        host.waitForMenu();
        assertFalse(flag("paid"));

        host.key(GameHost.FIRE);
        host.waitForScreen(1, 10000);
        host.key(GameHost.SOFT_LEFT);
        host.waitForScreen(14, 10000);
        assertEquals(1, sent());
        host.pay();
        assertTrue(flag("paid"));
        assertEquals(0, ((Number) host.staticField("ConfigReader", "status")).intValue());
        host.waitForScreen(12, 5000);
        host.waitForScreen(3, 20000);
        assertEquals(0, GameHost.num(stage(), "stageIndex"));
    }

    @Test
    public void test2TutorialRunsItsScriptToStageOne() throws Exception {
        assertEquals(8, host.scrolls());
        host.key(GameHost.POUND);
        host.key(GameHost.STAR);
        assertEquals(8, host.scrolls());
        assertFalse(flag("storyDone") || flag("eventFlag"));

        // the door closes behind the hero, the screen shakes, the trap dialog
        waitForFlag("dialogOpen", true, 10000);
        assertEquals(7, ((Integer) GameHost.call(GameHost.get(stage(), "doorSprite"), "getFrame")).intValue());
        host.key(GameHost.FIRE);
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                return GameHost.num(host.scene, "viewX") >= 18 * 16 - 176;
            }
        }, 10000);
        waitForFlag("dialogOpen", true, 15000);
        assertEquals(0, GameHost.num(host.scene, "viewX"));
        for (int step = 1; step <= 5; step++) {
            assertEquals(step, GameHost.num(stage(), "dialogStep"));
            host.key(GameHost.FIRE);
        }
        assertFalse(flag("dialogOpen"));
        assertTrue(flag("hintOn"));

        // time runs out: the # dialog, # restores the time for one scroll
        waitForFlag("titleShown", true, 15000);
        assertEquals(0, energy());
        host.key(GameHost.POUND);
        assertEquals(7, host.scrolls());
        waitForEnergy(400, 10000);
        waitForHead(0);

        // the turnstile dialog at (12,5), its hint, round the turnstile to (14,5)
        host.walk(GameHost.RIGHT);
        host.walk(GameHost.RIGHT);
        host.walk(GameHost.RIGHT);
        assertHeroAt(12, 5);
        assertTrue(flag("dialogOpen"));
        host.key(GameHost.FIRE);
        assertTrue(flag("hintOpen"));
        host.walk(GameHost.RIGHT);
        assertHeroAt(12, 5);
        host.walk(GameHost.DOWN);
        assertHeroAt(12, 6);
        host.walk(GameHost.RIGHT);
        host.walk(GameHost.UP);
        host.walk(GameHost.RIGHT);
        assertHeroAt(14, 5);
        host.walk(GameHost.RIGHT);
        assertHeroAt(14, 5);

        // the shake, the * dialog, * destroys the gate in front for seven scrolls
        waitForFlag("dialogOpen", true, 10000);
        host.key(GameHost.STAR);
        assertEquals(0, host.scrolls());
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                return objects().length == 0;
            }
        }, 15000);
        waitForFlag("eventFlag", false, 5000);
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                return !Boolean.TRUE.equals(host.staticField("GameCanvas2", "effectActive"));
            }
        }, 10000);
        waitForHead(0);
        host.walk(GameHost.RIGHT);
        host.walk(GameHost.RIGHT);
        assertHeroAt(16, 5);

        // the exit: the clear animation and medal, 5 goes on to stage 1
        waitForFlag("paused", true, 5000);
        waitForFlag("hidden", true, 10000);
        int left = energy();
        assertEquals("no scroll for a gold time in the tutorial", 0, host.scrolls());
        host.key(GameHost.FIRE);
        host.waitForScreen(3, 20000);
        assertEquals(1, GameHost.num(stage(), "stageIndex"));
        assertEquals(left, records()[0]);
        assertEquals(1, records()[1]);
    }
}
