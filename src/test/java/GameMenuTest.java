/*
 * Checks the in-game menu (screen 7) on level 2: resume, reopening after a pause, the sound
 * toggle, and the restart, exit and quit confirmations, each of which opens with No under the
 * cursor. The second test types the cheat code on level 1 and uses its keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu and the cheat menu. */
public class GameMenuTest {
    @Test
    public void gameMenuResumesConfirmsRestartAndQuitAndOpensAfterAPause() throws Exception {
        Midlet.playLevel(2);
        Midlet.tap(Midlet.LEFT_SOFT);
        assertTrue(Midlet.onScreen(7));
        Midlet.tap(Midlet.FIRE);
        assertEquals("resumed", 2, Midlet.getInt("state"));

        // Pausing and restarting through the emulator's MIDlet access brings the game menu up
        // instead of resuming play.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Midlet.waitFor("the game menu after the pause", () -> Midlet.onScreen(7));

        Midlet.selectItem(29);
        boolean sound = (Boolean) Midlet.get("soundEnabled");
        Midlet.tap(Midlet.RIGHT);
        assertEquals(!sound, Midlet.get("soundEnabled"));

        Midlet.selectItem(30);
        assertTrue("restart asks", Midlet.onScreen(10));
        Midlet.tap(Midlet.FIRE);
        assertTrue("No goes back", Midlet.onScreen(7));
        Midlet.selectItem(30);
        // UP moves to Yes; after the restart, nextLevel is still 2.
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("the level again", () -> Midlet.getInt("state") == 2);
        assertEquals(2, Midlet.getInt("nextLevel"));

        Midlet.tap(Midlet.LEFT_SOFT);
        Midlet.selectItem(32);
        assertTrue("exit asks", Midlet.onScreen(9));
        Midlet.tap(Midlet.FIRE);
        assertTrue(Midlet.onScreen(7));
        Midlet.selectItem(31);
        assertTrue("quit asks", Midlet.onScreen(8));
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        assertTrue(Midlet.onScreen(1));
    }

    private static void openCheats() throws Exception {
        // The MIDP key codes for *, 7, 1, 3, 9 and #, typed in that order on the game menu.
        for (int key : new int[] {42, 55, 49, 51, 57, 35}) {
            Midlet.tap(key);
        }
        assertEquals(true, Midlet.get("cheatMenuOpen"));
    }

    @Test
    public void cheatKeysToggleGodModeUnlockLevelsAndWin() throws Exception {
        Midlet.playLevel(1);
        Midlet.set("unlockedLevels", 1);
        Midlet.tap(Midlet.LEFT_SOFT);
        openCheats();
        Midlet.tap(49);
        assertEquals(true, Midlet.get("godMode"));
        openCheats();
        Midlet.tap(56);
        assertEquals(6, Midlet.getInt("unlockedLevels"));
        // After the field is reset to 1, persistSettings(false) brings 6 back, so the unlock was
        // stored as well as set.
        Midlet.set("unlockedLevels", 1);
        Midlet.call("persistSettings", false);
        assertEquals("saved", 6, Midlet.getInt("unlockedLevels"));
        openCheats();
        // Key 0 followed by item 27 wins the level outright, giving state 4 with levelWon set.
        Midlet.tap(48);
        Midlet.selectItem(27);
        Midlet.waitFor("the win", () -> Midlet.getInt("state") == 4);
        assertEquals(true, Midlet.get("levelWon"));
    }
}
