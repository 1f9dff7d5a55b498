/*
 * Drives a GameHost to the main menu and checks the stage's state field as keys arrive: two '8's
 * take it from 0 to 2, '2' back to 1, and two UPs to 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenuWhoseCursorMovesOnTwoAndEight() throws Exception {
        GameHost host = new GameHost();
        host.toMainMenu();
        assertEquals(2, host.screenNumber());
        assertEquals(0, GameHost.num(host.stage, "state"));
        host.key('8');
        host.key('8');
        assertEquals(2, GameHost.num(host.stage, "state"));
        host.key('2');
        assertEquals(1, GameHost.num(host.stage, "state"));
        host.key(GameHost.UP);
        host.key(GameHost.UP);
        assertEquals(5, GameHost.num(host.stage, "state"));
    }
}
