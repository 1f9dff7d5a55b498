/*
 * Each test starts the game afresh, with no records, at the main menu, and drives one menu item
 * with keys. It reads fields by reflection to check which screen shows and what it holds. Main
 * menu items count from 0 at the top: 0 new game, 2 settings, 3 help, 4 about, 5 exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private GameHost host;

    @Before
    public void start() throws Exception {
        host = new GameHost();
        host.toMainMenu();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * Each '8' moves the selection one item down from item 0, so choose(3) presses '8' three times
     * and then confirms.
     */
    private void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            host.key('8');
        }
        host.key(GameHost.FIRE);
    }

    /**
     * Concatenates a page's wrapped lines with no separator, so {"ab", "c"} gives "abc", which
     * compares with the unwrapped source text.
     */
    private static String joined(Object lines) {
        StringBuffer sb = new StringBuffer();
        String[] a = (String[]) lines;
        for (int i = 0; i < a.length; i++) {
            sb.append(a[i]);
        }
        return sb.toString();
    }

    @Test
    public void newGameTellsTheStoryInOrderThenAsksToPayAndSkipsItTheNextTime() throws Exception {
        host.key(GameHost.FIRE);
        host.waitForScreen(1, 10000);
        Object story = GameHost.get(host.stage, "story");
        int lastPage = 0;
        int presses = 0;
        while (host.screenNumber() == 1) {
            int page = GameHost.num(story, "page");
            assertTrue("pages go 0..6 in order", page == lastPage || page == lastPage + 1);
            // On odd pages, once the text has stopped revealing, the joined lines on show must
            // equal the dialogue entry at lineIndex of that page.
            if (page % 2 == 1 && !Boolean.TRUE.equals(GameHost.get(story, "textRevealing"))) {
                String[][] dialogues = (String[][]) GameHost.get(story, "dialogues");
                int line = GameHost.num(story, "lineIndex");
                assertEquals(dialogues[page][line], joined(GameHost.get(story, "currentLines")));
            }
            lastPage = page;
            host.key(GameHost.FIRE);
            presses++;
        }
        // The story ends on page 6 and took more than 38 presses to get through.
        assertEquals(6, lastPage);
        assertTrue(presses > 38);
        host.waitForScreen(14, 10000);
        assertEquals("正版激活已发送0条信息", joined(((Object[]) GameHost.get(host.stage, "textLines"))[0]));

        // Left soft leaves payment unpaid for the main menu; a second new game still shows the
        // story, where left soft now goes straight to payment.
        host.key(GameHost.SOFT_LEFT);
        host.waitForMenu();
        host.key(GameHost.FIRE);
        host.waitForScreen(1, 10000);
        host.key(GameHost.SOFT_LEFT);
        host.waitForScreen(14, 10000);
    }

    @Test
    public void settingsTurnTheMusicOnAndOffAndGoBack() throws Exception {
        choose(2);
        host.waitForScreen(9, 5000);
        // Off because toMainMenu picked music off on the sound screen.
        assertEquals(Boolean.FALSE, GameHost.get(host.stage, "soundOn"));
        host.key(GameHost.FIRE);
        host.waitFor(host.stage, "soundOn", Boolean.TRUE, 10000);
        host.key('5');
        host.waitFor(host.stage, "soundOn", Boolean.FALSE, 10000);
        host.key(GameHost.SOFT_LEFT);
        host.waitForMenu();
    }

    @Test
    public void helpShowsItsThreeSectionsWrappedToTheBoxAndPages() throws Exception {
        choose(3);
        host.waitForScreen(10, 5000);
        Object[] pages = (Object[]) GameHost.get(host.stage, "textLines");
        assertEquals(3, pages.length);
        assertEquals("按键2，4，6，8或上下左右控制人物行走系统提示：点击#按钮可以使用般若经，补充时间.系统提示：点击*键可以使用金刚经，摧毁面前的机关。",
                joined(pages[0]));
        assertTrue(joined(pages[1]).startsWith("时间槽：时间就是金牌"));
        assertTrue(joined(pages[2]).startsWith("往短挡方向移动"));
        // The font class comes from the MIDlet's class loader, so stringWidth is called by
        // reflection; every wrapped line must be at most 120 pixels wide and hold no line break.
        Object font = host.staticField("GameScreen", "font");
        Method width = font.getClass().getMethod("stringWidth", new Class[] { String.class });
        for (int p = 0; p < pages.length; p++) {
            String[] lines = (String[]) pages[p];
            for (int i = 0; i < lines.length; i++) {
                assertTrue(lines[i], ((Integer) width.invoke(font, new Object[] { lines[i] })).intValue() <= 120);
                assertFalse(lines[i].indexOf('\r') >= 0 || lines[i].indexOf('\n') >= 0);
            }
        }
        // '6' turns pages forward up to the last, index 2; LEFT then turns back one.
        while (GameHost.num(host.stage, "pageIndex") < 2) {
            host.key('6');
        }
        host.key(GameHost.LEFT);
        assertEquals(1, GameHost.num(host.stage, "pageIndex"));
        host.key(GameHost.SOFT_LEFT);
        host.waitForMenu();
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        choose(4);
        host.waitForScreen(11, 5000);
        assertTrue(joined(((Object[]) GameHost.get(host.stage, "textLines"))[0]).startsWith("游戏名J 236"));
        host.key(GameHost.SOFT_LEFT);
        host.waitForMenu();
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        choose(5);
        // Exit asks first; left soft cancels and leaves the main menu, screen 2, on show.
        assertEquals(Boolean.TRUE, GameHost.get(host.scene, "exitConfirm"));
        host.key(GameHost.SOFT_LEFT);
        assertEquals(Boolean.FALSE, GameHost.get(host.scene, "exitConfirm"));
        assertEquals(2, host.screenNumber());
        choose(5);
        host.press(GameHost.FIRE);
        assertEquals(Boolean.FALSE, host.staticField("_Project", "running"));
        assertEquals(null, host.staticField("_Project", "instance"));
    }
}
