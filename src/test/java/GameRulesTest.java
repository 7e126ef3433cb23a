/*
 * Calls the game's rule methods directly on tables the tests build, so each rule is checked
 * without level data. The path tests fill a grid where 1 is a wall and 16384 an occupied cell,
 * then alternate buildPath and stepPath. The findTarget tests fill an occupancy table and read
 * targetX and targetY. The other tests set sprite-sheet members by reflection, or swap in a stream
 * or a font, to check pack reading, wide frames, animation timing, key sampling, number formatting
 * and wrapping. Tests that replace tables loaded at start-up wait for start-up first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the game's jobs rest on that need no data: paths, target search, keys, text, pack
 * entries, frames and unit animation.
 */
public class GameRulesTest {
    private static final int WALL = 1;

    /**
     * The game keeps the array handed to initGrid: walls or occupied cells written into it
     * afterwards change what stepPath does.
     */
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
        // A wall along x = 4 from y = 0 to 5 leaves row 6 and below as the only way from 2,2 to
        // 7,2.
        for (int y = 0; y < 6; y++) {
            grid[4][y] = WALL;
        }
        Midlet.call("setLastPos", 0, 2, 2);
        assertTrue((Integer) Midlet.call("buildPath", 0, 7, 2, 0) > 1);
        int[] at = {2, 2};
        // Forty steps bound the walk; a unit that never arrives leaves the loop and fails the
        // final assertion.
        for (int i = 0; i < 40 && !(at[0] == 7 && at[1] == 2); i++) {
            // A path leads to the next turning point; the unit routes again from there.
            if ((Boolean) Midlet.call("isFinished", 0)) {
                Midlet.call("buildPath", 0, 7, 2, 0);
            }
            int[] next = step(0);
            // Each step moves at most one cell on each axis and never onto a wall.
            assertTrue(Math.max(Math.abs(next[0] - at[0]), Math.abs(next[1] - at[1])) <= 1);
            assertEquals(0, grid[next[0]][next[1]]);
            at = next;
        }
        assertArrayEquals(new int[] {7, 2}, at);
    }

    @Test
    public void stepsRefuseDiagonalsBetweenBlockedCellsAndWaitForAnOccupiedCell() throws Exception {
        short[][] grid = openGrid(6);
        // With both orthogonal neighbours walled, the diagonal from 1,1 to 2,2 would cut a corner,
        // so the step leaves the unit where it stands.
        grid[2][1] = WALL;
        grid[1][2] = WALL;
        Midlet.call("setLastPos", 0, 1, 1);
        Midlet.call("buildPath", 0, 2, 2, 0);
        assertArrayEquals(new int[] {1, 1}, step(0));

        grid[2][1] = 0;
        grid[1][2] = 0;
        Midlet.call("setLastPos", 1, 1, 4);
        Midlet.call("buildPath", 1, 3, 4, 0);
        // The cell is filled after the path is built; unit 1 waits in place for two steps rather
        // than routing around it, then walks on one cell per step once it is cleared.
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
        // Each triple is a minimum cost and the cell expected. Minimum 2 skips 5,4 at cost 1 and
        // takes 6,7 at cost 2 before 7,7 at cost 3; minimum 4 finds nothing and leaves -1, -1.
        int[][] expected = {{0, 5, 4}, {2, 6, 7}, {3, 7, 7}, {4, -1, -1}};
        for (int[] e : expected) {
            Midlet.call("findTarget", 5, 5, 3, 0, 0, e[0], 0);
            assertEquals("min cost " + e[0], e[1], Midlet.getInt("targetX"));
            assertEquals("min cost " + e[0], e[2], Midlet.getInt("targetY"));
        }
    }

    @Test
    public void findTargetCentredOnTheMapBorderStillSearchesInward() throws Exception {
        short[][] occupancy = new short[12][12];
        for (short[] column : occupancy) {
            java.util.Arrays.fill(column, (short) 1);
        }
        occupancy[5][1] = 0; // below a centre on the top row
        occupancy[10][7] = 0; // left of a centre on the right column
        Midlet.set("occupancy", occupancy);
        Midlet.set("mapWidth", 12);
        Midlet.set("mapHeight", 12);
        // From 5,0 on the top row and from 11,7 on the right column, cells off the map are passed
        // over and the free neighbour inside is found.
        int[][] expected = {{5, 0, 5, 1}, {11, 7, 10, 7}};
        for (int[] e : expected) {
            Midlet.call("findTarget", e[0], e[1], 2, 0, 0, 0, 0);
            assertEquals("from " + e[0] + "," + e[1], e[2], Midlet.getInt("targetX"));
            assertEquals("from " + e[0] + "," + e[1], e[3], Midlet.getInt("targetY"));
        }
    }

    /** Waits until start-up has loaded everything, so a test's made-up tables stay its own. */
    private static void startedUp() throws Exception {
        Midlet.waitFor("start-up", () -> Midlet.onScreen(0) || Midlet.getInt("state") == 9);
    }

    @Test
    public void aPackEntryIsReadWholeFromAStreamThatHandsItOverByteByByte() throws Exception {
        startedUp();
        // Each read hands over at most one byte, so readPackEntry must keep reading until an entry
        // is complete.
        Midlet.set("packStream", new java.io.ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // Entry i runs from offsets[i] to offsets[i + 1], so three offsets bound two entries;
        // PackBuilder writes lastKey + 2 offsets, giving entries 0 and 1 the three offsets used
        // here.
        Midlet.set("packOffsets", new int[] {0, 3, 6});
        Midlet.set("packCount", 3);
        Midlet.set("packPosition", 0);
        Midlet.set("packData", null);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Midlet.call("readPackEntry", 0));
        assertArrayEquals(new byte[] {4, 5, 6}, (byte[]) Midlet.call("readPackEntry", 1));
    }

    @Test
    public void framesWiderThan127PixelsAreDrawnWhole() throws Exception {
        Object sheet = Midlet.newSheet();
        // Frame 0 is a solid block, frame 1 pixels of palette entry 1 (opaque blue).
        Midlet.setMember(sheet, "tab_framewidth", new byte[] {(byte) 200, (byte) 160});
        Midlet.setMember(sheet, "tab_frameheight", new byte[] {4, 4});
        // -2 marks frame 0 as a solid module of its colour, the marker PackBuilder writes before
        // each placeholder module.
        Midlet.setMember(sheet, "tab_filtre", new byte[] {-2, 0});
        Midlet.setMember(sheet, "tab_codeRVB", new int[] {0xff0000, 0});
        Midlet.setMember(sheet, "tab_data_palette", new short[][] {{0, (short) 0xf00f}});
        Midlet.setMember(sheet, "data_pack", (short) 5632);
        // Frame 1 is 160 by 4, which is 640 four-bit pixels in 320 bytes; every nibble 1 selects
        // palette entry 1.
        byte[] pixels = new byte[320];
        java.util.Arrays.fill(pixels, (byte) 0x11);
        Midlet.setMember(sheet, "pixels_data", pixels);
        Midlet.setMember(sheet, "tab_ptpixels", new short[] {0, 0});
        Image image = Image.createImage(256, 8);
        Method draw = sheet.getClass().getDeclaredMethod("drawFrame_CHK_4bits_TAB4444", Graphics.class, int.class, int.class, int.class, int.class);
        draw.setAccessible(true);
        draw.invoke(sheet, image.getGraphics(), 0, 0, 0, 0);
        // Frame 1 is drawn 4 rows below frame 0, so the sample at y = 5 lies in frame 1 and the
        // one at y = 1 in frame 0.
        draw.invoke(sheet, image.getGraphics(), 1, 0, 4, 0);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 1, 190, 1, 1, 1);
        image.getRGB(rgb, 1, 1, 150, 5, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
        assertEquals(0x0000ff, rgb[1] & 0xffffff);
    }

    @Test
    public void aUnitAnimatesWithTheFrameLengthsOfItsOwnRow() throws Exception {
        startedUp();
        // 24 rows of 2 frames, each frame a tick long, but row 5 is a still image. A unit type
        // with animation offset 1, walking (state 1) in direction 0, uses row 12 + 4 + 0.
        Object sheet = Midlet.newSheet();
        // 24 rows of two frames make 48 frame records of 5 bytes; byte 1 of each record is set to
        // that frame's tick length.
        byte[] info = new byte[48 * 5];
        short[] starts = new short[24];
        byte[] lengths = new byte[24];
        for (int row = 0; row < 24; row++) {
            starts[row] = (short) (row * 2);
            lengths[row] = 2;
            info[row * 10 + 1] = info[row * 10 + 6] = (byte) (row == 5 ? 0 : 1);
        }
        Midlet.setMember(sheet, "tab_info_subframe", info);
        Midlet.setMember(sheet, "ptseq", starts);
        Midlet.setMember(sheet, "nbseq", lengths);
        Object sheets = java.lang.reflect.Array.newInstance(sheet.getClass(), 1);
        java.lang.reflect.Array.set(sheets, 0, sheet);
        Midlet.set("unitSprites", sheets);
        short[] type = new short[24];
        // Column 21 of the type is the animation offset and column 7 of the unit its state, so the
        // unit reads row 12 * 1 + 4 * 1 + 0 = 16, and column 10 holds its frame.
        type[21] = 1;
        Midlet.set("unitTypes", new short[][] {type});
        int[] unit = new int[25];
        unit[7] = 1;
        Midlet.set("actors", new int[][] {unit});
        Midlet.call("updateAnimation", 0);
        assertEquals("the frame after one tick", 1, unit[10]);
    }

    @Test
    public void aTapShorterThanAFrameCountsForOneFrame() throws Exception {
        Midlet.set("state", 9); // a state that draws nothing
        Midlet.set("painting", false);
        // Bit 14 of the key masks is fire; key -5 is pressed and released before any frame samples
        // it.
        int fire = 1 << 14;
        java.util.Set<Integer> frames = new java.util.HashSet<>();
        Midlet.press(-5);
        Midlet.release(-5);
        long end = System.currentTimeMillis() + 600;
        // For 600 ms, each paint count seen while the fire bit is in keysPressed is collected; the
        // set must hold one count, and keysDown must be clear afterwards.
        while (System.currentTimeMillis() < end) {
            int frame = Midlet.getInt("paintCount");
            if ((Midlet.getInt("keysPressed") & fire) != 0) {
                frames.add(frame);
            }
            Thread.sleep(2);
        }
        assertEquals(1, frames.size());
        assertEquals(0, Midlet.getInt("keysDown") & fire);
    }

    @Test
    public void formatNumberWritesDigitsMostSignificantFirst() throws Exception {
        // The arguments are value, base and a padding width, and the result is the digit count:
        // width 5 pads 305 to 00305, width -1 adds no padding, base 16 writes lower-case digits,
        // and zero still writes one digit.
        assertEquals(5, Midlet.call("formatNumber", 305, 10, 5));
        assertArrayEquals("00305".getBytes(), java.util.Arrays.copyOf((byte[]) Midlet.get("digitChars"), 5));
        assertEquals(2, Midlet.call("formatNumber", 255, 16, -1));
        assertArrayEquals("ff".getBytes(), java.util.Arrays.copyOf((byte[]) Midlet.get("digitChars"), 2));
        assertEquals(1, Midlet.call("formatNumber", 0, 10, -1));
        assertEquals('0', ((byte[]) Midlet.get("digitChars"))[0]);
    }

    @Test
    public void wrapTextBreaksAtTheLastFittingSpaceAndAtNewlines() throws Exception {
        Object font = Midlet.newSheet();
        Midlet.setMember(font, "tab_frameheight", new byte[] {6});
        Midlet.setMember(font, "tab_framewidth", new byte[] {3});
        Midlet.setMember(font, "tab_frameinfo", new byte[] {0, 0, 5, 0});
        Class<?> sheet = font.getClass();
        // The static glyph table is saved here and restored in the finally block, so later tests
        // see the font unchanged.
        Object pieces = Midlet.getMember(sheet, "glyphMap");
        Midlet.setMember(font, "nboffset", 1);
        java.lang.reflect.Field table = sheet.getDeclaredField("glyphMap");
        table.setAccessible(true);
        table.set(null, new byte[256]); // every character is glyph 0, 4 px wide with its overlap
        try {
            byte[] text = "ab cd ef\ngh".getBytes();
            // At 4 px a glyph and a width of 20, "ab cd" fills one line exactly, "ef" starts a
            // line at the space and "gh" at the newline: three lines.
            int height = (Integer) Midlet.call("wrapText", font, null, text, 0, text.length, 20);
            assertEquals(3 * 10 - 4 + 2, height);
            assertEquals(3, Midlet.getInt("wrappedLineCount"));
            int[] history = (int[]) Midlet.get("wrappedLines");
            // The second value of each pair is the line's width: 20 for five glyphs, 8 for two.
            assertArrayEquals(new int[] {5, 20, 8, 8, 10, 8}, java.util.Arrays.copyOf(history, 6));

            ((int[]) Midlet.get("argValues"))[0] = 1234;
            byte[] number = "%n".getBytes();
            // %n takes argValues[0], so 1234 adds four 4-px glyphs to the line width.
            Midlet.call("wrapText", font, null, number, 0, number.length, 100);
            assertEquals(1 + 4 * 4, ((int[]) Midlet.get("wrappedLines"))[1]);
        } finally {
            table.set(null, pieces);
        }
    }
}
