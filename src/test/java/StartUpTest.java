import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** A fresh start runs the splash, the loading bar and the prompts to the main menu. */
public class StartUpTest {
    @Test
    public void splashThenLoadingThenSoundPromptThenTitleThenMainMenu() throws Exception {
        // Starts the host if no earlier test has.
        Midlet.canvas();
        Set<Integer> steps = new TreeSet<>();
        Midlet.waitFor("the sound prompt", () -> {
            // Loading steps are collected only while state is 0; at least eight distinct steps,
            // including 11, must show.
            if (Midlet.getInt("state") == 0) {
                steps.add(Midlet.getInt("loadStep"));
            }
            return Midlet.onScreen(0);
        });
        assertTrue(Midlet.getInt("splashTimer") > 40);
        assertTrue("loading steps seen: " + steps, steps.size() >= 8 && steps.contains(11));
        // Settings were read at the end of loading: one level unlocked, so no level selection.
        assertEquals(1, Midlet.getInt("unlockedLevels"));
        // A 0 in column 3 of item 3's row keeps Select level hidden.
        assertEquals(0, ((int[][]) Midlet.get("itemTable"))[3][3]);
        assertEquals("No is highlighted", 1, Midlet.getInt("itemIndex"));

        // UP moves from No to Yes. Sound turns on, music 0 plays, and the title follows (state
        // 14).
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        assertEquals(14, Midlet.getInt("state"));
        assertEquals(true, Midlet.get("soundEnabled"));
        assertEquals(0, Midlet.getInt("currentSound"));

        // FIRE on the title opens the main menu with item 2 highlighted.
        Midlet.tap(Midlet.FIRE);
        assertTrue(Midlet.onScreen(1));
        assertEquals(2, Midlet.getInt("itemIndex"));
    }
}
