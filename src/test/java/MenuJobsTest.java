/*
 * Checks the main-menu jobs (moving the highlight, sound, help and about) in the one game run the
 * Midlet helper shares, tapping keys and reading GameCanvas's static fields by reflection. Item
 * ids are global: the main menu uses 2, 4, 5, 6 and 7, and the help list uses 14 to 21. Choosing
 * an item therefore means tapping until itemIndex holds its id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, sound, help and about screens, driven by keys from the main menu. */
public class MenuJobsTest {
    /**
     * The game keeps running between tests, so each test first steers back to the main menu,
     * screen 1, from wherever the last test stopped.
     */
    @Before
    public void mainMenu() throws Exception {
        Midlet.toMainMenu();
    }

    private static int[][] screens() throws Exception {
        return (int[][]) Midlet.get("screenTable");
    }

    /**
     * There is no bound here, so an id that is not on the screen keeps tapping until Midlet.tap's
     * press limit throws.
     */
    private static void select(int item) throws Exception {
        while (Midlet.getInt("itemIndex") != item) {
            Midlet.tap(Midlet.DOWN);
        }
        Midlet.tap(Midlet.FIRE);
    }

    @Test
    public void upAndDownWrapOverShownItemsSelectOpensAndBackReturns() throws Exception {
        // From the default item 2, DOWN lands on 4 because item 3 is hidden. UP twice then goes
        // from 4 to 2 and wraps to 7.
        Midlet.tap(Midlet.DOWN);
        assertEquals("hidden Select level is passed over", 4, Midlet.getInt("itemIndex"));
        assertEquals("no left icon on the sound item", -1, screens()[1][2]);
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.UP);
        assertEquals("wraps to Exit", 7, Midlet.getInt("itemIndex"));
        assertEquals(20, screens()[1][2]);

        select(5);
        assertTrue(Midlet.onScreen(3));
        assertEquals(1, screens()[3][4]);
        assertEquals(20, screens()[3][2]);
        assertEquals(21, screens()[3][3]);
        Midlet.tap(Midlet.RIGHT_SOFT);
        assertTrue(Midlet.onScreen(1));
    }

    @Test
    public void soundItemTogglesMusicWhichRestartsAfterItsLengthAndStopsWhilePaused() throws Exception {
        assertEquals(false, Midlet.get("soundEnabled"));
        Midlet.tap(Midlet.DOWN);
        Midlet.tap(Midlet.RIGHT);
        assertEquals(true, Midlet.get("soundEnabled"));
        assertEquals(40, ((int[][]) Midlet.get("itemTable"))[4][0]);
        assertEquals(0, Midlet.getInt("currentSound"));

        // Moving the start time 12 seconds back makes the track count as played through, so the
        // game restarts it and stamps a start time no earlier than now.
        long started = System.currentTimeMillis();
        Midlet.set("soundStartTime", started - 12000);
        Midlet.waitFor("the music to restart", () -> (Long) Midlet.get("soundStartTime") >= started);
        assertEquals(0, Midlet.getInt("currentSound"));

        // pauseApp stops the music at once. The resume after startApp comes later, so the test
        // waits for paused to clear.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(-1, Midlet.getInt("currentSound"));
        assertEquals(true, Midlet.get("paused"));
        MIDletBridge.getMIDletAccess().startApp();
        Midlet.waitFor("the resume", () -> !(Boolean) Midlet.get("paused"));
        assertEquals(0, Midlet.getInt("currentSound"));

        Midlet.tap(Midlet.LEFT);
        assertEquals(false, Midlet.get("soundEnabled"));
        assertEquals(41, ((int[][]) Midlet.get("itemTable"))[4][0]);
        assertEquals(-1, Midlet.getInt("currentSound"));
    }

    @Test
    public void helpListsEightTopicsWhoseGuidesScrollBetweenTheArrows() throws Exception {
        select(5);
        assertEquals(8, Midlet.getInt("itemCount"));
        for (int topic = 0; topic < 8; topic++) {
            select(14 + topic);
            assertTrue(Midlet.onScreen(11 + topic));
            assertTrue(Midlet.getInt("guideTextHeight") > 80);
            assertTrue((Boolean) Midlet.get("canScrollDown"));
            if (topic == 0) {
                // Holding DOWN scrolls until the text's bottom meets y 108, so guideScrollY ends
                // at 108 minus the height; a 200-high text ends at -92. UP brings its top back to
                // 28, and the 80 between the two is why each guide must be taller than 80 to
                // scroll.
                Midlet.press(Midlet.DOWN);
                Midlet.waitFor("the end of the text", () -> !(Boolean) Midlet.get("canScrollDown"));
                Midlet.release(Midlet.DOWN);
                assertEquals(108 - Midlet.getInt("guideTextHeight"), Midlet.getInt("guideScrollY"));
                assertTrue((Boolean) Midlet.get("canScrollUp"));
                Midlet.press(Midlet.UP);
                Midlet.waitFor("the top of the text", () -> !(Boolean) Midlet.get("canScrollUp"));
                Midlet.release(Midlet.UP);
                assertEquals(28, Midlet.getInt("guideScrollY"));
            }
            Midlet.tap(Midlet.RIGHT_SOFT);
            assertTrue(Midlet.onScreen(3));
        }
    }

    @Test
    public void aboutScrollsItsTextWithTheVersionNumbers() throws Exception {
        // Item 6 opens the about screen. Its text scrolls up by itself, with aboutScrollY falling
        // below 64 and later wrapping back to 128.
        select(6);
        assertTrue(Midlet.onScreen(4));
        Midlet.waitFor("the scrolling", () -> Midlet.getInt("aboutScrollY") < 64);
        assertEquals("MIDlet-Version 1.0.0", 1, ((int[]) Midlet.get("versionNumbers"))[0]);
        int[] args = (int[]) Midlet.get("argValues");
        assertEquals(1, args[0]);
        assertEquals(0, args[1]);
        assertEquals(0, args[2]);
        Midlet.waitFor("the wrap to the bottom", () -> Midlet.getInt("aboutScrollY") == 128);
        Midlet.tap(Midlet.RIGHT_SOFT);
        assertFalse(Midlet.onScreen(4));
    }
}
