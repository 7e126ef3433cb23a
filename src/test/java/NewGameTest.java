/*
 * Checks New game and Select level from the main menu. unlockedLevels is set before each choice
 * because it decides whether New game prompts and which levels the list shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game and Select level. */
public class NewGameTest {
    @Test
    public void newGameLoadsLevelOneAtOnceThenAsksToEraseProgressOnceThereIsSome() throws Exception {
        Midlet.toMainMenu();
        // With one level unlocked, New game skips the erase prompt and loads level 1 at once, with
        // the map cursor on the hero.
        Midlet.set("unlockedLevels", 1);
        Midlet.selectItem(2);
        assertEquals("loading", 1, Midlet.getInt("state"));
        Midlet.waitFor("play", () -> Midlet.getInt("state") == 2);
        assertEquals(1, Midlet.getInt("nextLevel"));
        int hero = ((int[]) Midlet.get("heroStats"))[0];
        assertEquals(Midlet.actor(hero)[1], Midlet.getInt("cursorX"));
        assertEquals(Midlet.actor(hero)[2], Midlet.getInt("cursorY"));

        Midlet.toMainMenu();
        Midlet.set("unlockedLevels", 3);
        Midlet.selectItem(2);
        assertTrue("erase-progress prompt", Midlet.onScreen(19));
        // UP then FIRE confirms the erase, which resets progress to one level.
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        assertEquals(1, Midlet.getInt("unlockedLevels"));
        Midlet.waitFor("play", () -> Midlet.getInt("state") == 2);
        assertEquals(1, Midlet.getInt("nextLevel"));
        // The reset progress was saved: reading the settings back gives one level.
        Midlet.set("unlockedLevels", 5);
        Midlet.call("persistSettings", false);
        assertEquals(1, Midlet.getInt("unlockedLevels"));
    }

    @Test
    public void selectLevelListsTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
        Midlet.toMainMenu();
        Midlet.set("unlockedLevels", 3);
        // With three levels saved, the list holds ids 8 to 10 (7 plus the level number). UP from 8
        // wraps to 10, DOWN wraps back to 8, and UP then FIRE loads level 3.
        Midlet.call("persistSettings", true);
        Midlet.selectItem(3);
        assertTrue(Midlet.onScreen(2));
        Midlet.tap(Midlet.UP);
        assertEquals("wraps to the last unlocked level", 10, Midlet.getInt("itemIndex"));
        Midlet.tap(Midlet.DOWN);
        assertEquals(8, Midlet.getInt("itemIndex"));
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("play", () -> Midlet.getInt("state") == 2);
        assertEquals(3, Midlet.getInt("nextLevel"));
    }
}
