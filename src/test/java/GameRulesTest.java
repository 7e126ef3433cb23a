import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the game's jobs rest on that need no data: paths, target search, keys, text. */
public class GameRulesTest {
    private static final int WALL = 1;

    private static short[][] openGrid(int size) throws Exception {
        short[][] grid = new short[size][size];
        Midlet.call("initGrid", grid, 4, 0, 0);
        return grid;
    }

    private static int[] step(int unit) throws Exception {
        return (int[]) Midlet.call("stepPath", unit, 0);
    }

    @Test
    public void pathGoesAroundAnObstacleOneCellAtATime() throws Exception {
        short[][] grid = openGrid(10);
        for (int y = 0; y < 6; y++) {
            grid[4][y] = WALL;
        }
        Midlet.call("setLastPos", 0, 2, 2);
        assertTrue((Integer) Midlet.call("buildPath", 0, 7, 2, 0) > 1);
        int[] at = {2, 2};
        for (int i = 0; i < 40 && !(at[0] == 7 && at[1] == 2); i++) {
            // A path leads to the next turning point; the unit routes again from there.
            if ((Boolean) Midlet.call("isFinished", 0)) {
                Midlet.call("buildPath", 0, 7, 2, 0);
            }
            int[] next = step(0);
            assertTrue(Math.max(Math.abs(next[0] - at[0]), Math.abs(next[1] - at[1])) <= 1);
            assertEquals(0, grid[next[0]][next[1]]);
            at = next;
        }
        assertArrayEquals(new int[] {7, 2}, at);
    }

    @Test
    public void stepsRefuseDiagonalsBetweenBlockedCellsAndWaitForAnOccupiedCell() throws Exception {
        short[][] grid = openGrid(6);
        grid[2][1] = WALL;
        grid[1][2] = WALL;
        Midlet.call("setLastPos", 0, 1, 1);
        Midlet.call("buildPath", 0, 2, 2, 0);
        assertArrayEquals(new int[] {1, 1}, step(0));

        grid[2][1] = 0;
        grid[1][2] = 0;
        Midlet.call("setLastPos", 1, 1, 4);
        Midlet.call("buildPath", 1, 3, 4, 0);
        grid[2][4] = 16384;
        assertArrayEquals(new int[] {1, 4}, step(1));
        assertArrayEquals(new int[] {1, 4}, step(1));
        grid[2][4] = 0;
        assertArrayEquals(new int[] {2, 4}, step(1));
        assertArrayEquals(new int[] {3, 4}, step(1));
    }

    @Test
    public void findTargetTakesTheNearestRingBeyondTheMoveCost() throws Exception {
        short[][] occupancy = new short[12][12];
        for (short[] column : occupancy) {
            java.util.Arrays.fill(column, (short) 1);
        }
        occupancy[5][4] = 0; // ring 1, cost 1
        occupancy[6][7] = 0; // ring 2, one diagonal step, cost 2
        occupancy[7][7] = 0; // ring 2, two diagonal steps, cost 3
        Midlet.set("occupancy", occupancy);
        Midlet.set("mapWidth", 12);
        Midlet.set("mapHeight", 12);
        int[][] expected = {{0, 5, 4}, {2, 6, 7}, {3, 7, 7}, {4, -1, -1}};
        for (int[] e : expected) {
            Midlet.call("findTarget", 5, 5, 3, 0, 0, e[0], 0);
            assertEquals("min cost " + e[0], e[1], Midlet.getInt("targetX"));
            assertEquals("min cost " + e[0], e[2], Midlet.getInt("targetY"));
        }
    }

    @Test
    public void aTapShorterThanAFrameCountsForOneFrame() throws Exception {
        Midlet.set("state", 9); // a state that draws nothing
        Midlet.set("running", false);
        int fire = 1 << 14;
        java.util.Set<Integer> frames = new java.util.HashSet<>();
        Midlet.press(-5);
        Midlet.release(-5);
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            int frame = Midlet.getInt("counter");
            if ((Midlet.getInt("keysPressed") & fire) != 0) {
                frames.add(frame);
            }
            Thread.sleep(2);
        }
        assertEquals(1, frames.size());
        assertEquals(0, Midlet.getInt("dirY2") & fire);
    }

    @Test
    public void formatNumberWritesDigitsMostSignificantFirst() throws Exception {
        assertEquals(5, Midlet.call("formatNumber", 305, 10, 5));
        assertArrayEquals("00305".getBytes(), java.util.Arrays.copyOf((byte[]) Midlet.get("argIndex"), 5));
        assertEquals(2, Midlet.call("formatNumber", 255, 16, -1));
        assertArrayEquals("ff".getBytes(), java.util.Arrays.copyOf((byte[]) Midlet.get("argIndex"), 2));
        assertEquals(1, Midlet.call("formatNumber", 0, 10, -1));
        assertEquals('0', ((byte[]) Midlet.get("argIndex"))[0]);
    }

    @Test
    public void wrapTextBreaksAtTheLastFittingSpaceAndAtNewlines() throws Exception {
        Object font = Midlet.newSheet();
        Midlet.setMember(font, "tab_frameheight", new byte[] {6});
        Midlet.setMember(font, "tab_framewidth", new byte[] {3});
        Midlet.setMember(font, "tab_frameinfo", new byte[] {0, 0, 5, 0});
        Class<?> sheet = font.getClass();
        Object pieces = Midlet.getMember(sheet, "table_Pieces");
        Midlet.setMember(font, "nboffset", 1);
        java.lang.reflect.Field table = sheet.getDeclaredField("table_Pieces");
        table.setAccessible(true);
        table.set(null, new byte[256]); // every character is glyph 0, 4 px wide with its overlap
        try {
            byte[] text = "ab cd ef\ngh".getBytes();
            int height = (Integer) Midlet.call("wrapText", font, null, text, 0, text.length, 20);
            assertEquals(3 * 10 - 4 + 2, height);
            assertEquals(3, Midlet.getInt("historyCount"));
            int[] history = (int[]) Midlet.get("history");
            assertArrayEquals(new int[] {5, 20, 8, 8, 10, 8}, java.util.Arrays.copyOf(history, 6));

            ((int[]) Midlet.get("argValues"))[0] = 1234;
            byte[] number = "%n".getBytes();
            Midlet.call("wrapText", font, null, number, 0, number.length, 100);
            assertEquals(1 + 4 * 4, ((int[]) Midlet.get("history"))[1]);
        } finally {
            table.set(null, pieces);
        }
    }
}
