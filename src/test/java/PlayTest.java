/*
 * Plays one game through eight tests that share a single GameHost and run in name order, each
 * starting where the previous one stopped, so none can run alone. The helpers read the stage's
 * fields by reflection and poll them, since a key press only sets a change going.
 */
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

    /**
     * The game's own array, indexed by stage: 0 locked, 1 open, and after a clear the time left at
     * the exit.
     */
    private static int[] records() throws Exception {
        return (int[]) GameHost.get(host.stage, "stageUnlocked");
    }

    private static void waitForFlag(String name, boolean value, long millis) throws Exception {
        host.waitFor(host.stage, name, Boolean.valueOf(value), millis);
    }

    // The refill adds back the time used, to within the rounding of its steps
    private static void waitForEnergy(final int value, long millis) throws Exception {
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                return energy() > value - 5;
            }
        }, millis);
    }

    // Waits until the skill's effect has removed the mechanism
    private static void waitForObjects(final int count) throws Exception {
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                return objects().length == count;
            }
        }, 15000);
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

    /**
     * Messages sent so far for the payment item now selected.
     */
    private static int sent() throws Exception {
        return ((byte[]) GameHost.get(host.stage, "slotCounts"))[GameHost.num(host.stage, "menuIndex")];
    }

    @Test
    public void test1PaymentCountsMessagesResumesAfterCancelAndUnlocksAfterFour() throws Exception {
        // Payment opens on item 1; one right soft sends a message, sets pendingAction to 2 and
        // ConfigReader status to 1, and left soft backs out unpaid.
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
        // Left soft on the story now skips to payment, where the count of 1 has been kept.
        host.key(GameHost.SOFT_LEFT);
        host.waitForScreen(14, 10000);
        assertEquals(1, sent());
        // Once paid, status goes back to 0 and the loading screen leads to stage 0, the tutorial.
        host.pay();
        assertTrue(flag("paid"));
        assertEquals(0, ((Number) host.staticField("ConfigReader", "status")).intValue());
        host.waitForScreen(12, 5000);
        host.waitForScreen(3, 20000);
        assertEquals(0, GameHost.num(stage(), "stageIndex"));
    }

    @Test
    public void test2TutorialRunsItsScriptToStageOne() throws Exception {
        // The tutorial starts with 8 scrolls; # and * spend none this early.
        assertEquals(8, host.scrolls());
        host.key(GameHost.POUND);
        host.key(GameHost.STAR);
        assertEquals(8, host.scrolls());
        assertFalse(flag("timeScrollOn") || flag("skillScrollOn"));

        // the door closes behind the hero, the screen shakes, the trap dialog
        waitForFlag("dialogOpen", true, 10000);
        assertEquals(7, ((Integer) GameHost.call(GameHost.get(stage(), "doorSprite"), "getFrame")).intValue());
        host.key(GameHost.FIRE);
        GameHost.waitUntil(new GameHost.Check() {
            public boolean ok() throws Exception {
                // Waits until the view has scrolled to 18 × 16 − 176 = 112 pixels; it is back at 0
                // when the next dialog opens.
                return GameHost.num(host.scene, "viewX") >= 18 * 16 - 176;
            }
        }, 10000);
        waitForFlag("dialogOpen", true, 15000);
        assertEquals(0, GameHost.num(host.scene, "viewX"));
        // Five dialog steps, each closed by FIRE; after the last the dialog shuts and the hint
        // shows.
        for (int step = 1; step <= 5; step++) {
            assertEquals(step, GameHost.num(stage(), "dialogStep"));
            host.key(GameHost.FIRE);
        }
        assertFalse(flag("dialogOpen"));
        assertTrue(flag("hintOn"));

        // time runs out: the # dialog, # restores the time for one scroll
        waitForFlag("titleShown", true, 15000);
        // # spends one scroll, 8 to 7, and the refill brings the time back to about 400.
        assertEquals(0, energy());
        host.key(GameHost.POUND);
        assertEquals(7, host.scrolls());
        waitForEnergy(400, 10000);
        waitForHead(0);
        // no restart in the tutorial; leaving the stage for the pause menu gives ten scrolls
        host.key(GameHost.SOFT_RIGHT);
        host.waitForScreen(8, 5000);
        host.key(GameHost.FIRE);
        // Restart, the first pause item, is refused with stageLocked, which clears within 3 s.
        assertTrue(flag("stageLocked"));
        waitForFlag("stageLocked", false, 3000);
        host.key(GameHost.SOFT_LEFT);
        host.waitForScreen(3, 5000);
        assertEquals(10, host.scrolls());

        // the turnstile dialog at (12,5), its hint, round the turnstile to (14,5)
        host.walk(GameHost.RIGHT);
        host.walk(GameHost.RIGHT);
        host.walk(GameHost.RIGHT);
        // Three steps right from column 9 reach (12,5), where a dialog opens and FIRE turns it
        // into the hint.
        assertHeroAt(12, 5);
        assertTrue(flag("dialogOpen"));
        host.key(GameHost.FIRE);
        assertTrue(flag("hintOpen"));
        // The turnstile blocks the way right, so the hero goes round by (12,6), (13,6) and (13,5);
        // at (14,5) a gate blocks the next step.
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
        // * spends seven scrolls, 10 to 3; the waits cover the gate's removal, the effect and the
        // idle head before two steps reach the exit.
        host.key(GameHost.STAR);
        assertEquals(3, host.scrolls());
        waitForObjects(0);
        waitForFlag("skillScrollOn", false, 5000);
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
        waitForFlag("medalShown", true, 5000);
        waitForFlag("nextPrompt", true, 10000);
        int left = energy();
        assertEquals("no scroll for a gold time in the tutorial", 3, host.scrolls());
        host.key(GameHost.FIRE);
        host.waitForScreen(3, 20000);
        // FIRE loads stage 1; records[0] keeps the time left and records[1] = 1 opens stage 1.
        assertEquals(1, GameHost.num(stage(), "stageIndex"));
        assertEquals(left, records()[0]);
        assertEquals(1, records()[1]);
    }

    @Test
    public void test3StageOneWallsEdgesScrollsTimeOutTurnstileAndExit() throws Exception {
        assertHeroAt(0, 4);
        host.walk(GameHost.LEFT);
        assertHeroAt(0, 4);
        host.walk(GameHost.UP);
        assertHeroAt(0, 4);

        assertEquals("the tutorial leaves ten scrolls", 10, host.scrolls());

        // time out: yes uses a scroll and restores the time
        waitForFlag("extraTimeConfirm", true, 60000);
        // Right soft answers yes: one scroll, 10 to 9, and the time restored.
        host.key(GameHost.SOFT_RIGHT);
        assertEquals(9, host.scrolls());
        waitForEnergy(400, 10000);
        waitForHead(0);
        // time out again: no restarts the stage
        host.walk(GameHost.RIGHT);
        // A step to (1,4) first, so the restart shows as a return to (0,4).
        assertHeroAt(1, 4);
        waitForFlag("extraTimeConfirm", true, 60000);
        host.key(GameHost.SOFT_LEFT);
        assertFalse(flag("extraTimeConfirm"));
        assertHeroAt(0, 4);
        assertTrue(energy() > 390);
        waitForHead(0);

        // the turnstile at (3,2): locked going up, turned by going left, turned back coming in from the left
        host.walk(GameHost.RIGHT);
        // Round by (1,1) and (1,2) to (3,2), below the turnstile, which is hidden until turned.
        host.walk(GameHost.UP);
        host.walk(GameHost.UP);
        host.walk(GameHost.UP);
        host.walk(GameHost.UP);
        assertHeroAt(1, 1);
        host.walk(GameHost.DOWN);
        host.walk(GameHost.RIGHT);
        host.walk(GameHost.RIGHT);
        assertHeroAt(3, 2);
        Object turnstile = objects()[0];
        assertFalse(Boolean.TRUE.equals(GameHost.get(turnstile, "visible")));
        // Up from (3,2) is refused; going left turns it, shown on frame 2, and the step back right
        // hides it.
        host.walk(GameHost.UP);
        assertHeroAt(3, 2);
        host.walk(GameHost.LEFT);
        assertHeroAt(2, 2);
        assertEquals(Boolean.TRUE, GameHost.get(turnstile, "visible"));
        assertEquals(2, ((Integer) GameHost.call(GameHost.get(turnstile, "sprite"), "getFrame")).intValue());
        host.walk(GameHost.RIGHT);
        assertEquals(Boolean.FALSE, GameHost.get(turnstile, "visible"));

        // to the exit: best time and the next stage written, stage 2 loaded
        host.walk(GameHost.DOWN);
        // Two steps down to (3,4), then six right, 3 to 9.
        host.walk(GameHost.DOWN);
        for (int x = 3; x < 9; x++) {
            host.walk(GameHost.RIGHT);
        }
        assertHeroAt(9, 4);
        waitForFlag("nextPrompt", true, 10000);
        int left = energy();
        // At least 300 time left gives a scroll, 9 to 10; e.g. 320 left gives 10, 250 leaves 9.
        assertEquals("a scroll for a gold time", left >= 300 ? 10 : 9, host.scrolls());
        host.key(GameHost.FIRE);
        host.waitForScreen(3, 20000);
        assertEquals(2, GameHost.num(stage(), "stageIndex"));
        assertEquals(left, records()[1]);
        assertEquals(1, records()[2]);
        assertEquals(0, records()[3]);
    }

    @Test
    public void test4StageTwoScrollsRestoreTimeSkillDestroysTheMechanismInFrontAndMoreAreBought() throws Exception {
        assertHeroAt(5, 7);
        int scrolls = host.scrolls();
        // After a second of play # spends one scroll and the refill brings the time back above
        // 755.
        Thread.sleep(1000);
        host.key(GameHost.POUND);
        assertEquals(scrolls - 1, host.scrolls());
        waitForEnergy(760, 10000);
        waitForHead(0);

        // With nothing in front, * only sets blocked briefly and spends no scroll.
        host.key(GameHost.STAR);
        assertTrue(flag("blocked"));
        assertEquals(scrolls - 1, host.scrolls());
        waitForFlag("blocked", false, 3000);

        for (int i = 0; i < 5; i++) {
            host.walk(GameHost.UP);
        }
        host.walk(GameHost.LEFT);
        host.walk(GameHost.LEFT);
        assertHeroAt(3, 2);
        // A mechanism blocks the step down; * spends seven more, scrolls − 8 in all, leaves one
        // object, of type 4, and opens the way to (3,3).
        host.walk(GameHost.DOWN);
        assertHeroAt(3, 2);
        Thread.sleep(300);
        host.key(GameHost.STAR);
        assertEquals(scrolls - 8, host.scrolls());
        waitForObjects(1);
        assertEquals(4, GameHost.num(objects()[0], "type"));
        waitForHead(0);
        host.walk(GameHost.DOWN);
        assertHeroAt(3, 3);

        // too few scrolls for the skill: no goes on, yes buys twenty on the payment screen
        host.key(GameHost.STAR);
        // Stage 1 left 9 or 10 scrolls, so 1 or 2 remain, fewer than the seven the skill needs.
        assertTrue(flag("buyConfirm"));
        host.key(GameHost.SOFT_LEFT);
        assertFalse(flag("buyConfirm"));
        host.key(GameHost.STAR);
        // Yes opens payment on item 0; once paid the stage returns with 20 more scrolls and the
        // hero in place.
        host.key(GameHost.SOFT_RIGHT);
        host.waitForScreen(14, 5000);
        assertEquals(0, GameHost.num(stage(), "menuIndex"));
        host.pay();
        host.waitForScreen(3, 5000);
        assertEquals(scrolls - 8 + 20, host.scrolls());
        assertHeroAt(3, 3);
    }
    @Test
    public void test5PauseAndThePauseMenu() throws Exception {
        // left soft pauses the stage: the time stops until 5
        host.key(GameHost.SOFT_LEFT);
        assertTrue(flag("timePaused"));
        int e = energy();
        Thread.sleep(500);
        assertEquals(e, energy());
        host.key(GameHost.FIRE);
        assertFalse(flag("timePaused"));

        host.key(GameHost.SOFT_RIGHT);
        host.waitForScreen(8, 5000);
        host.key(GameHost.FIRE);
        // Restart asks first; left soft says no, and item 1, one '8' down, returns to the stage at
        // (3,3).
        assertTrue(flag("restartConfirm"));
        host.key(GameHost.SOFT_LEFT);
        assertFalse(flag("restartConfirm"));
        host.key('8');
        host.key(GameHost.FIRE);
        host.waitForScreen(3, 5000);
        assertHeroAt(3, 3);

        host.key(GameHost.SOFT_RIGHT);
        host.waitForScreen(8, 5000);
        host.key('8');
        host.key('8');
        host.key(GameHost.FIRE);
        host.waitForScreen(3, 5000);
        assertEquals(Boolean.TRUE, GameHost.get(host.scene, "showMinimap"));

        host.key(GameHost.SOFT_RIGHT);
        host.waitForScreen(8, 5000);
        // Three presses up reach settings, screen 9, whose left soft returns to the pause menu.
        host.key(GameHost.UP);
        host.key(GameHost.UP);
        host.key(GameHost.UP);
        host.key(GameHost.FIRE);
        host.waitForScreen(9, 5000);
        host.key(GameHost.SOFT_LEFT);
        host.waitForScreen(8, 5000);

        // Two FIREs restart the stage: the hero at (5,7), both objects back and the time above
        // 700.
        host.key(GameHost.FIRE);
        host.key(GameHost.FIRE);
        host.waitForScreen(3, 10000);
        assertHeroAt(5, 7);
        assertEquals(2, objects().length);
        assertTrue(energy() > 700);

        host.key(GameHost.SOFT_RIGHT);
        host.waitForScreen(8, 5000);
        host.key(GameHost.UP);
        host.key(GameHost.FIRE);
        // Up once selects the return to the main menu, which asks first; two FIREs confirm it.
        assertEquals(Boolean.TRUE, GameHost.get(host.scene, "menuConfirm"));
        host.key(GameHost.SOFT_LEFT);
        assertEquals(Boolean.FALSE, GameHost.get(host.scene, "menuConfirm"));
        host.key(GameHost.FIRE);
        host.key(GameHost.FIRE);
        host.waitForMenu();
    }

    @Test
    public void test6StageSelectOpensUnlockedStagesOnlyThroughTheLoadingScreen() throws Exception {
        // Main menu item 1 opens stage select on stage 1; '6' moves one on and DOWN five, 2 + 5 =
        // 7.
        host.key('8');
        host.key(GameHost.FIRE);
        host.waitForScreen(15, 5000);
        assertEquals(1, GameHost.num(stage(), "stageIndex"));
        host.key('6');
        assertEquals(2, GameHost.num(stage(), "stageIndex"));
        host.key(GameHost.DOWN);
        assertEquals(7, GameHost.num(stage(), "stageIndex"));
        // Stage 7 gives an 11-column tile map, but FIRE on it, still locked, stays on screen 15.
        assertEquals(11, ((Number) GameHost.call(GameHost.get(stage(), "tileMap"), "getColumns")).intValue());
        host.key(GameHost.FIRE);
        Thread.sleep(500);
        assertEquals(15, host.screenNumber());
        // '2' goes back up five to stage 2, which opens through the loading screen, whose joined
        // tips are storyStrings[2].
        host.key('2');
        host.key(GameHost.FIRE);
        host.waitForScreen(12, 5000);
        String[] tips = (String[]) GameHost.get(host.scene, "loadingTips");
        StringBuffer tip = new StringBuffer();
        for (int i = 0; i < tips.length; i++) {
            tip.append(tips[i]);
        }
        assertEquals(((String[]) GameHost.get(stage(), "storyStrings"))[2], tip.toString());
        host.waitForScreen(3, 20000);
        assertEquals(2, GameHost.num(stage(), "stageIndex"));
        assertHeroAt(5, 7);
    }

    @Test
    public void test7HiddenPausesAndFiveResumes() throws Exception {
        // pauseApp shows the resume hint and the time stands still until '5'.
        org.microemu.MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) host.midlet).pauseApp();
        assertEquals(Boolean.TRUE, GameHost.get(host.scene, "resumeHint"));
        int e = energy();
        Thread.sleep(500);
        assertEquals(e, energy());
        host.key('5');
        assertEquals(Boolean.FALSE, GameHost.get(host.scene, "resumeHint"));
    }

    @Test
    public void test8RecordsSurviveANewStartAndTheResetClearsThem() throws Exception {
        int[] before = (int[]) records().clone();
        int scrolls = host.scrolls();
        // Two FIREs reach the main menu; up there selects exit, whose FIRE ends the MIDlet before
        // the second start.
        host.key(GameHost.SOFT_RIGHT);
        host.waitForScreen(8, 5000);
        host.key(GameHost.UP);
        host.key(GameHost.FIRE);
        host.key(GameHost.FIRE);
        host.waitForMenu();
        host.key(GameHost.UP);
        host.key(GameHost.FIRE);
        host.press(GameHost.FIRE);

        // false keeps the record store, so paid, the records, the scrolls and the minimap choice
        // all come back.
        host = new GameHost(false);
        host.toMainMenu();
        assertTrue(flag("paid"));
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(records()));
        assertEquals(scrolls, host.scrolls());
        assertEquals(Boolean.TRUE, GameHost.get(host.scene, "showMinimap"));

        // New game asks to reset; left soft keeps the records, and two FIREs reset them to 1 for
        // the tutorial, 0 for stage 1, with scrolls back to 8.
        host.key(GameHost.FIRE);
        assertEquals(Boolean.TRUE, GameHost.get(host.scene, "resetConfirm"));
        host.key(GameHost.SOFT_LEFT);
        assertEquals(Boolean.FALSE, GameHost.get(host.scene, "resetConfirm"));
        assertTrue(records()[1] > 0);
        host.key(GameHost.FIRE);
        host.key(GameHost.FIRE);
        host.waitForScreen(1, 10000);
        assertEquals(1, records()[0]);
        assertEquals(0, records()[1]);
        assertEquals(8, host.scrolls());
    }
}
