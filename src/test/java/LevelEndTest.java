/*
 * Covers the end of a level: defeat and retry on level 1, a victory that unlocks and saves level
 * 2, a scripted win on level 6, and the final text after the last level. Wins are forced by
 * passing a command index, found by commandOf, to executeCommand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level end: result screens, unlocking, the victory and defeat menus, the final text. */
public class LevelEndTest {
    @Test
    public void defeatRetriesAndVictoryUnlocksSavesAndGoesOn() throws Exception {
        Midlet.playLevel(1);
        Midlet.set("unlockedLevels", 1);
        // Saving 1 first means the later reload shows only what the win itself stored.
        Midlet.call("persistSettings", true);
        // On level 1, removing the hero ends the level at once in state 4 without a win.
        Midlet.call("removeUnit", 0, -1);
        assertEquals("the hero is down on level 1", 4, Midlet.getInt("state"));
        assertEquals(false, Midlet.get("levelWon"));
        Midlet.waitFor("the defeat menu", () -> Midlet.onScreen(6));
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("level 1 again", () -> Midlet.getInt("state") == 2);
        assertEquals(1, Midlet.getInt("nextLevel"));
        // After the retry, actor 0's column 0 is 5, as it is for a revived hero in BuildingsTest.
        assertEquals(5, Midlet.actor(0)[0]);

        Midlet.call("executeCommand", commandOf(1, 0));
        assertEquals(4, Midlet.getInt("state"));
        assertEquals(true, Midlet.get("levelWon"));
        Midlet.waitFor("the victory menu", () -> Midlet.onScreen(5));
        assertEquals("level 2 unlocked", 2, Midlet.getInt("unlockedLevels"));
        Midlet.set("unlockedLevels", 1);
        // Reloading with false over the reset 1 brings back 2, so the unlock was saved.
        Midlet.call("persistSettings", false);
        assertEquals("and saved", 2, Midlet.getInt("unlockedLevels"));
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("level 2", () -> Midlet.getInt("state") == 2 && Midlet.getInt("nextLevel") == 2);
    }

    /** Index of the first command of the level whose kind and first value match. */
    static int commandOf(int kind, int value) throws Exception {
        // Column 3 holds a command's kind and column 5 its first value; a level without a match
        // fails the test through the AssertionError.
        int[][] commands = (int[][]) Midlet.get("commands");
        for (int c = 0; c < commands.length; c++) {
            if (commands[c][3] == kind && commands[c][5] == value) {
                return c;
            }
        }
        throw new AssertionError("no command " + kind);
    }

    @Test
    public void levelSixWonByItsScriptEndsCinematicMode() throws Exception {
        Midlet.playLevel(6);
        int c = commandOf(9, 4);
        int[] command = ((int[][]) Midlet.get("commands"))[c];
        int[] script = command.clone();
        // The command is edited for this one execution only and is restored from its clone
        // straight after, so later runs of the script read the level's own values.
        command[5] = 1; // group 1 taken off the field, so the level's "no enemy left" event runs
        command[6] = 1;
        Midlet.call("executeCommand", c);
        System.arraycopy(script, 0, command, 0, script.length);
        Midlet.playUntil("the script's cinematic", () -> Midlet.getInt("cinematic") == 1);
        Midlet.playUntil("the level won", () -> Midlet.getInt("state") == 4);
        assertEquals(true, Midlet.get("levelWon"));
        assertEquals("back to play", 0, Midlet.getInt("cinematic"));
    }

    @Test
    public void winningTheLastLevelShowsTheFinalTextThenTheMainMenu() throws Exception {
        Midlet.playLevel(6);
        Midlet.call("executeCommand", commandOf(1, 0));
        // A result timer of 41 or more means the final text is up while the state is still 4.
        Midlet.waitFor("the final text", () -> Midlet.getInt("resultTimer") >= 41);
        assertEquals(4, Midlet.getInt("state"));
        Midlet.tap(Midlet.FIRE);
        assertTrue(Midlet.onScreen(1));
        assertTrue("help and about texts reloaded", ((byte[][]) Midlet.get("textBanks"))[2] != null);
    }
}
