/*
 * Plays level 2 by key taps and reads the game's fields and table rows through the Midlet helper.
 * Each test starts with its own playLevel(2). The first test captures a neutral site with the
 * hero, measures one income period and builds a fort. The second recruits from the barracks up to
 * capacity, then downs the hero and revives him at the keep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Capturing sites, building, recruiting, reviving the hero, income and capacity, on level 2. */
public class BuildingsTest {
    /**
     * Row numbers in the level's actor and building tables; the hero and the keep are each row 0
     * of their own table.
     */
    private static final int HERO = 0, KEEP = 0, BARRACKS = 1, OWN_SITE = 2, NEUTRAL_SITE = 4;

    @Test
    public void heroCapturesASiteThenASiteIsBuiltAndBuildingsPayIncome() throws Exception {
        Midlet.playLevel(2);
        Midlet.tap(Midlet.FIRE);
        assertEquals("hero only", 1, Midlet.getInt("selectionMode"));
        Midlet.cursorTo(4, 21);
        Midlet.tap(Midlet.FIRE);
        // Column 4 of the site's row reaching 0 marks the capture.
        Midlet.waitFor("the capture", () -> Midlet.building(NEUTRAL_SITE)[4] == 0);

        // Every 80 turns the finished buildings pay: keep 50, barracks 10, a site nothing.
        Midlet.waitFor("a turn after income", () -> Midlet.getInt("turnCounter") % 80 == 5);
        int before = Midlet.getInt("gold");
        // The wait starts at remainder 5 and stops at remainder 3, so it wraps the 80-turn cycle
        // once and exactly one payment falls between the two readings: keep 50 plus barracks 10
        // gives 60.
        Midlet.waitFor("the next income", () -> Midlet.getInt("turnCounter") % 80 == 3);
        assertEquals(before + 60, Midlet.getInt("gold"));

        Midlet.cursorTo(14, 26);
        Midlet.tap(Midlet.FIRE);
        assertEquals("build menu", 10, Midlet.getInt("state"));
        assertEquals(1, Midlet.getInt("menuIndex"));
        int gold = Midlet.getInt("gold");
        Midlet.tap(Midlet.FIRE);
        assertEquals("a fort", 5, Midlet.building(OWN_SITE)[3]);
        assertEquals(gold - 400, Midlet.getInt("gold"));
        assertTrue("under construction", Midlet.building(OWN_SITE)[8] > 0);
        Midlet.playUntil("the fort built", () -> Midlet.building(OWN_SITE)[8] == 0);
        // A finished fort has 40 in column 5, the value LevelPlayTest watches drop on the enemy
        // fort.
        assertEquals(40, Midlet.building(OWN_SITE)[5]);

    }

    @Test
    public void barracksRecruitsUpToCapacityAndTheKeepRevivesTheHero() throws Exception {
        Midlet.playLevel(2);
        Midlet.cursorTo(6, 27);
        Midlet.tap(Midlet.FIRE);
        assertEquals("recruit menu", 2, Midlet.getInt("menuIndex"));
        Midlet.tap(Midlet.DOWN);
        assertEquals(9, Midlet.getInt("orderCount"));
        int gold = Midlet.getInt("gold");
        Midlet.tap(Midlet.FIRE);
        // Nine are ordered but only five are taken, at 100 gold each (500), and upkeep then stands
        // at 16, equal to the capacity.
        assertEquals("five fit the capacity of 16", 5, Midlet.building(BARRACKS)[10]);
        assertEquals(16, Midlet.getInt("upkeep"));
        assertEquals(gold - 500, Midlet.getInt("gold"));
        int recruit = Midlet.building(BARRACKS)[11];
        Midlet.waitFor("the first recruit trained", () -> Midlet.actor(recruit)[19] == 0);
        int[] placed = Midlet.actor(recruit);
        assertTrue("beside the barracks", Math.abs(placed[1] - 7) <= 5 && Math.abs(placed[2] - 28) <= 5);
        assertEquals(0, placed[4]);
        assertEquals(1, placed[3]);

        // On level 2, losing the hero only sets heroDown and play goes on; LevelEndTest shows the
        // same call ending level 1 in defeat.
        Midlet.call("removeUnit", HERO, -1);
        assertEquals(true, Midlet.get("heroDown"));
        Midlet.waitFor("the message", () -> Midlet.getInt("menuMode") == 2);
        Midlet.tap(Midlet.FIRE);
        Midlet.cursorTo(2, 27);
        Midlet.tap(Midlet.FIRE);
        assertEquals("revival menu", 3, Midlet.getInt("menuIndex"));
        Midlet.tap(Midlet.FIRE);
        // Column 10 of the keep now counts one revival, as the barracks' column 10 counted five
        // recruits.
        assertEquals(1, Midlet.building(KEEP)[10]);
        Midlet.waitFor("the hero back", () -> !(Boolean) Midlet.get("heroDown"));
        assertEquals(5, Midlet.actor(HERO)[0]);
        assertEquals(Midlet.getInt("heroIndex"), HERO);
    }
}
