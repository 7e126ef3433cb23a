/*
 * Follows level scripts through the messages, objectives, hints, cinematics and countdown they
 * trigger, reading GameCanvas tables by reflection. The last tests write made-up rows into the
 * live events or commands tables and call checkEvent or executeCommand directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level scripts, their events and commands, and the objectives screen. */
public class ScriptsTest {
    /**
     * Unlike Midlet.playLevel, this leaves script screens open, so the first scripted message can
     * still be checked.
     */
    private static void loadLevel(int level) throws Exception {
        Midlet.toMainMenu();
        Midlet.set("unlockedLevels", 6);
        Midlet.call("persistSettings", true);
        Midlet.selectItem(3);
        Midlet.selectItem(7 + level);
        Midlet.waitFor("level " + level, () -> Midlet.getInt("state") == 2);
    }

    private static int[][] table(String name) throws Exception {
        return (int[][]) Midlet.get(name);
    }

    @Test
    public void levelOneScriptSpeaksShowsTheObjectiveHintsAndRevealsTheFort() throws Exception {
        loadLevel(1);
        // The hero, unit 0, speaks first in a message box (menuMode 2). An unchanged turnCounter
        // after half a second shows that play waits until FIRE closes the box.
        Midlet.waitFor("the hero's message", () -> Midlet.getInt("speakingUnit") == 0);
        assertEquals(2, Midlet.getInt("menuMode"));
        assertEquals("text 3 of the level's bank", 3, Midlet.actor(0)[22]);
        int turn = Midlet.getInt("turnCounter");
        Thread.sleep(500);
        assertEquals("scripts and play wait for the message", turn, Midlet.getInt("turnCounter"));
        Midlet.tap(Midlet.FIRE);

        // The script then opens the objectives screen (state 8) with new objective 0 highlighted.
        Midlet.waitFor("the objectives screen", () -> Midlet.getInt("state") == 8);
        assertEquals("the new objective, highlighted", 0, Midlet.getInt("highlightedObjective"));
        assertEquals(0, table("objectives")[0][4]);
        Midlet.tap(Midlet.FIRE);
        assertEquals(2, Midlet.getInt("state"));

        // The hint is pending once hints[0][3] is nonzero, and FIRE on its message box clears that
        // field to 0.
        Midlet.waitFor("the hint", () -> table("hints")[0][3] != 0);
        assertEquals(4, table("hints")[0][2]);
        assertEquals(176, table("hints")[0][0]);
        Midlet.waitFor("the hint shown", () -> Midlet.getInt("menuMode") == 2);
        Midlet.tap(Midlet.FIRE);
        assertEquals(0, table("hints")[0][3]);
        assertEquals("the fort's cell is seen", 0, ((byte[][]) Midlet.get("fogMap"))[14][3] & 1);

        Midlet.tap(Midlet.FIRE);
        Midlet.cursorTo(11, 14);
        Midlet.tap(Midlet.FIRE);
        Midlet.playUntil("an enemy's message", () -> Midlet.getInt("speakingUnit") >= 4 || Midlet.actor(0)[22] == 5);
    }

    @Test
    public void lostSoldiersJoinInACinematicAndTheCountdownRuns() throws Exception {
        loadLevel(3);
        // On level 3, reaching 8,13 starts a cinematic in which unit 8 speaks twice. After the
        // first message unit 8 is on side 0 and unit 9 is in group 0.
        Midlet.cursorTo(8, 13);
        Midlet.tap(Midlet.FIRE);
        Midlet.playUntil("the cinematic", () -> Midlet.getInt("cinematic") == 1);
        Midlet.waitFor("the lost soldier's message", () -> Midlet.getInt("speakingUnit") == 8);
        assertEquals(8, Midlet.getInt("cursorX"));
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("the second message", () -> Midlet.getInt("speakingUnit") == 8);
        assertEquals("joined the player's side", 0, Midlet.actor(8)[4]);
        assertEquals("and group", 0, Midlet.actor(9)[15]);
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("play again", () -> Midlet.getInt("cinematic") == 0);

        loadLevel(4);
        Midlet.playUntil("the countdown", () -> Midlet.getInt("countdownActive") == 1);
        int left = Midlet.getInt("timeLeft");
        // The countdown starts at most at 180 * 8 = 1440 and must then fall.
        assertTrue(left <= 180 * 8);
        Midlet.playUntil("the clock to run", () -> Midlet.getInt("timeLeft") < left);
    }

    @Test
    public void objectivesScreenScrollsAndReturnsToPlayOrToTheGameMenu() throws Exception {
        Midlet.playLevel(6);
        // Key code 42 (KEY_STAR) opens the three-row list. Two rows show at once, so listScroll
        // stops at 3 - 2 = 1.
        Midlet.tap(42);
        assertEquals(8, Midlet.getInt("state"));
        assertEquals(3, Midlet.getInt("listCount"));
        Midlet.tap(Midlet.DOWN);
        assertEquals(1, Midlet.getInt("listScroll"));
        Midlet.tap(Midlet.DOWN);
        assertEquals("two rows stay shown", 1, Midlet.getInt("listScroll"));
        Midlet.tap(Midlet.UP);
        assertEquals(0, Midlet.getInt("listScroll"));
        Midlet.tap(Midlet.FIRE);
        assertEquals(2, Midlet.getInt("state"));

        Midlet.tap(Midlet.LEFT_SOFT);
        assertTrue(Midlet.onScreen(7));
        Midlet.selectItem(28);
        assertEquals(8, Midlet.getInt("state"));
        Midlet.tap(Midlet.FIRE);
        assertTrue("back to the game menu", Midlet.onScreen(7));
    }

    /** Checks one made-up event (kind, cell, its values from field 5 on) and tells if it holds. */
    private static boolean holds(int x, int y, int kind, int... values) throws Exception {
        // The made-up event is the only row of the events table, index 0. checkEvent writes 1 into
        // its field 14 when it holds.
        int[] event = new int[15];
        event[0] = 1;
        event[1] = x;
        event[2] = y;
        event[3] = kind;
        System.arraycopy(values, 0, event, 5, values.length);
        Midlet.set("events", new int[][] {event});
        Midlet.call("checkEvent", 0);
        return event[14] == 1;
    }

    @Test
    public void flagEventsReadAllThreeFlagsAndAreaEventsEndAtTheAreaEdge() throws Exception {
        Midlet.playLevel(1);
        Midlet.set("state", 9); // the level's own scripts wait meanwhile
        Thread.sleep(300);
        Object events = Midlet.get("events");
        Object flags = Midlet.get("flags");
        int[] hero = Midlet.actor(Midlet.getInt("heroIndex"));
        // With flags 1, 1, 0, kind 8 in mode 0 needs all of flags 0, 1 and 2 and fails on flag 2.
        // Mode 1 needs any of 2, 2 and 0 and holds on flag 0. The two-wide area at hero x - 2
        // covers x - 2 and x - 1, so the hero sits just outside it.
        Midlet.set("flags", new int[] {1, 1, 0});
        try {
            assertEquals("all of flags 0, 1 and 2", false, holds(0, 0, 8, 0, 0, 1, 2));
            assertEquals("any of flags 2, 2 and 0", true, holds(0, 0, 8, 1, 2, 2, 0));
            assertEquals("the hero just right of a 2-wide area", false, holds(hero[1] - 2, hero[2], 5, 2, 1, 0, 0));
        } finally {
            Midlet.set("events", events);
            Midlet.set("flags", flags);
            Midlet.set("state", 2);
        }
    }

    @Test
    public void groupCommandsBringAGroupToTheHeroTakeTheHeroAwayAndRemoveTheGroup() throws Exception {
        Midlet.playLevel(2);
        int c = LevelEndTest.commandOf(3, 1);
        int[] command = table("commands")[c];
        int[] hero = Midlet.actor(Midlet.getInt("heroIndex"));
        // Every live unit of group 1 (field 0 above 0) must end within 6 cells of the hero,
        // counting the larger of its x and y gaps.
        command[7] = 1; // group 1 is put next to the hero at once
        Midlet.call("executeCommand", c);
        for (int i = 0; i < 28; i++) {
            int[] unit = Midlet.actor(i);
            if (unit[0] > 0 && unit[15] == 1) {
                assertTrue("unit " + i, Math.max(Math.abs(unit[1] - hero[1]), Math.abs(unit[2] - hero[2])) <= 6);
            }
        }

        // The same command row is rewritten twice. The first version takes the hero off the map
        // and leaves its y as it was; the second empties group 1, after which the level is won.
        command[3] = 9;
        command[5] = 3;
        int heroY = hero[2];
        Midlet.call("executeCommand", c);
        assertEquals("the hero has left", 0, hero[0]);
        assertEquals(heroY, hero[2]);

        command[5] = 1;
        command[6] = 1;
        Midlet.call("executeCommand", c);
        assertEquals("group 1 is empty", 0, ((int[]) Midlet.get("groupCounts"))[1]);
        Midlet.playUntil("the level won with no enemy left", () -> Midlet.getInt("state") == 4 && (Boolean) Midlet.get("levelWon"));
    }
}
