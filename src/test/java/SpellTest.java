/*
 * Casts both hero spells on level 1: heal on a wounded soldier, then Lightning once the bar has
 * refilled and the hero has walked near enemies 4 to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's spells heal the player's units or strike side 1 around the hero. */
public class SpellTest {
    private static final int SOLDIER = 1;

    @Test
    public void healThenEmptyBarThenLightningOnEnemies() throws Exception {
        Midlet.playLevel(1);
        // Key code 48 (KEY_NUM0) opens the spell menu on heal. The soldier, set to 10, gains 30%
        // of 40, which is 12, and reaches 22.
        Midlet.actor(SOLDIER)[5] = 10;
        Midlet.tap(48);
        assertEquals("spell menu", 10, Midlet.getInt("state"));
        assertEquals(0, Midlet.getInt("menuIndex"));
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("the heal", () -> ((int[]) Midlet.get("spellState"))[0] == -1);
        assertEquals("30% of 40 healed", 22, Midlet.actor(SOLDIER)[5]);
        int[] bar = (int[]) Midlet.get("heroStats");
        assertTrue("the bar empties and refills one step per 10 turns", bar[2] < bar[1]);

        Midlet.tap(48);
        // The spent bar blocks selection, so the menu is closed until heroStats[2] is back to at
        // least 5.
        assertEquals("no spell until the bar refills", false, Midlet.get("canSelect"));
        Midlet.tap(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the bar", () -> ((int[]) Midlet.get("heroStats"))[2] >= 5);

        Midlet.tap(Midlet.FIRE);
        assertEquals("hero only", 1, Midlet.getInt("selectionMode"));
        Midlet.cursorTo(11, 12);
        Midlet.tap(Midlet.FIRE);
        int[] hero = Midlet.actor(0);
        Midlet.playUntil("an enemy near the hero", () -> {
            for (int e = 4; e <= 6; e++) {
                int[] a = Midlet.actor(e);
                if (a[0] > 0 && Math.max(Math.abs(a[1] - hero[1]), Math.abs(a[2] - hero[2])) <= 2) {
                    return true;
                }
            }
            return false;
        });
        // Script screens opened during the walk are closed first so that key 48 reaches the game.
        while (Midlet.closeScriptScreen()) {
            Thread.sleep(200);
        }
        Midlet.tap(48);
        assertEquals("spell menu", 10, Midlet.getInt("state"));
        // RIGHT picks Lightning. Each live enemy's health is recorded first, and an enemy that
        // loses 15 or more counts as struck.
        Midlet.tap(Midlet.RIGHT);
        int[] before = new int[7];
        for (int e = 4; e <= 6; e++) {
            before[e] = Midlet.actor(e)[0] > 0 ? Midlet.actor(e)[5] : 0;
        }
        Midlet.tap(Midlet.FIRE);
        assertEquals("Lightning cast", 1, ((int[]) Midlet.get("spellState"))[0]);
        // The hero walks on into the north bank's area, whose script may open a message meanwhile.
        Midlet.playUntil("the lightning", () -> ((int[]) Midlet.get("spellState"))[0] == -1);
        int struck = 0;
        for (int e = 4; e <= 6; e++) {
            if (before[e] > 0 && before[e] - Midlet.actor(e)[5] >= 15) {
                struck++;
            }
        }
        assertTrue("an enemy lost half its health", struck > 0);
    }
}
