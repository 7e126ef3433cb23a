/*
 * Runs the game twice on a file record store in a fresh temporary home. The first run turns sound
 * on, saves four unlocked levels and exits, and the second must read both settings back.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A new run of the game, with a file record store, starts with the saved settings. */
public class SavedSettingsTest {
    @Test
    public void soundAndUnlockedLevelsSurviveARestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("gloftrole-home").toString());
        Midlet.start("--rms", "file");
        Midlet.waitFor("the sound prompt", () -> Midlet.onScreen(0));
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        Midlet.toMainMenu();
        Midlet.set("unlockedLevels", 4);
        Midlet.call("persistSettings", true);
        // Item 7 is Exit, and UP then FIRE answers its prompt, which ends the MIDlet.
        Midlet.selectItem(7);
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("the end of the run", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftROLE"));

        Midlet.start("--rms", "file");
        Midlet.waitFor("the sound prompt", () -> Midlet.onScreen(0));
        assertEquals(true, Midlet.get("soundEnabled"));
        assertEquals(4, Midlet.getInt("unlockedLevels"));
        assertEquals("Select level shown", 1, ((int[][]) Midlet.get("itemTable"))[3][3]);
    }
}
