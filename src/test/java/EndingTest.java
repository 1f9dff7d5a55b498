/*
 * Plays to the ending across two starts of the MIDlet. The first pays and opens stages 1 to 25 in
 * the records. The second keeps the record store, plays stage 25 to its exit and the ending, then
 * resets and checks that a new game loads stage 0 at cell (9,5).
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

// The last stage to its exit, the ending, and a new game after it, which starts with the tutorial
public class EndingTest {
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.close();
    }

    @Test
    public void afterTheEndingNewGamePlaysTheStoryThenTheTutorial() throws Exception {
        host = new GameHost();
        host.toMainMenu();
        host.newGameToPayment();
        host.pay();
        host.waitForScreen(3, 20000);
        // paid: the stages are opened in the records, which destroyApp saves
        int[] records = (int[]) GameHost.get(host.stage, "stageUnlocked");
        for (int i = 1; i <= 25; i++) {
            records[i] = 1;
        }
        host.close();

        host = new GameHost(false);
        host.toMainMenu();
        host.key('8');
        host.key(GameHost.FIRE);
        host.waitForScreen(15, 5000);
        // Selection starts on stage 1 and each round adds 5 with down and 1 with '6', so 1 + 4 × 6
        // = 25.
        for (int i = 0; i < 4; i++) {
            host.key(GameHost.DOWN);
            host.key('6');
        }
        assertEquals(25, GameHost.num(host.stage, "stageIndex"));
        host.key(GameHost.FIRE);
        host.waitForScreen(3, 20000);
        // Eight one-cell steps from column 1 end on column 9, where the exit prompt appears.
        for (int x = 1; x < 9; x++) {
            host.walk(GameHost.RIGHT);
        }
        assertEquals(9, host.heroX());
        host.waitFor(host.stage, "nextPrompt", Boolean.TRUE, 10000);
        host.key(GameHost.FIRE);
        host.waitFor(host.stage, "endFlag", Boolean.TRUE, 5000);
        host.waitForScreen(2, 20000);
        host.waitForMenu();

        host.key(GameHost.FIRE);
        host.waitFor(host.scene, "resetConfirm", Boolean.TRUE, 5000);
        host.key(GameHost.FIRE);
        host.waitForScreen(1, 10000);
        // Left soft skips the story, and as the game is paid, the loading screen 12 follows
        // instead of payment.
        host.key(GameHost.SOFT_LEFT);
        host.waitForScreen(12, 10000);
        host.waitForScreen(3, 20000);
        assertEquals(0, GameHost.num(host.stage, "stageIndex"));
        assertEquals(9, host.heroX());
        assertEquals(5, host.heroY());
    }
}
