import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J14 level scripts and J15 the objectives screen. */
public class ScriptsTest {
    private static void loadLevel(int level) throws Exception {
        Midlet.toMainMenu();
        Midlet.set("mode", 6);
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
        Midlet.waitFor("the hero's message", () -> Midlet.getInt("selectedUnit") == 0);
        assertEquals(2, Midlet.getInt("menuMode"));
        assertEquals("text 3 of the level's bank", 3, Midlet.actor(0)[22]);
        int turn = Midlet.getInt("turnCounter");
        Thread.sleep(500);
        assertEquals("scripts and play wait for the message", turn, Midlet.getInt("turnCounter"));
        Midlet.tap(Midlet.FIRE);

        Midlet.waitFor("the objectives screen", () -> Midlet.getInt("state") == 8);
        assertEquals("the new objective, highlighted", 0, Midlet.getInt("focusUnit"));
        assertEquals(0, table("objectives")[0][4]);
        Midlet.tap(Midlet.FIRE);
        assertEquals(2, Midlet.getInt("state"));

        Midlet.waitFor("the hint", () -> table("hitboxes")[0][3] != 0);
        assertEquals(4, table("hitboxes")[0][2]);
        assertEquals(176, table("hitboxes")[0][0]);
        Midlet.waitFor("the hint shown", () -> Midlet.getInt("menuMode") == 2);
        Midlet.tap(Midlet.FIRE);
        assertEquals(0, table("hitboxes")[0][3]);
        assertEquals("the fort's cell is seen", 0, ((byte[][]) Midlet.get("blockedMap"))[14][3] & 1);

        Midlet.tap(Midlet.FIRE);
        Midlet.cursorTo(11, 14);
        Midlet.tap(Midlet.FIRE);
        Midlet.playUntil("an enemy's message", () -> Midlet.getInt("selectedUnit") >= 4 || Midlet.actor(0)[22] == 5);
    }

    @Test
    public void lostSoldiersJoinInACinematicAndTheCountdownRuns() throws Exception {
        loadLevel(3);
        Midlet.cursorTo(8, 13);
        Midlet.tap(Midlet.FIRE);
        Midlet.playUntil("the cinematic", () -> Midlet.getInt("cinematic") == 1);
        Midlet.waitFor("the lost soldier's message", () -> Midlet.getInt("selectedUnit") == 8);
        assertEquals(8, Midlet.getInt("cursorX"));
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("the second message", () -> Midlet.getInt("selectedUnit") == 8);
        assertEquals("joined the player's side", 0, Midlet.actor(8)[4]);
        assertEquals("and group", 0, Midlet.actor(9)[15]);
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("play again", () -> Midlet.getInt("cinematic") == 0);

        loadLevel(4);
        Midlet.playUntil("the countdown", () -> Midlet.getInt("countdownActive") == 1);
        int left = Midlet.getInt("timeLeft");
        assertTrue(left <= 180 * 8);
        Midlet.playUntil("the clock to run", () -> Midlet.getInt("timeLeft") < left);
    }

    @Test
    public void objectivesScreenScrollsAndReturnsToPlayOrToTheGameMenu() throws Exception {
        Midlet.playLevel(6);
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
}
