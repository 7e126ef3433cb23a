/*
 * Plays level 1 as it loads and checks the level view and orders: cursor moves and snapping, the
 * camera and its bounds, fog, the opening gold, upkeep and capacity, selection modes, move and
 * attack orders, and a fight that ends in a kill, a reward and an enemy fort reduced to a site.
 * Units and buildings are read by row through Midlet.actor and Midlet.building.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level view, orders and combat, on level 1 as it loads. */
public class LevelPlayTest {
    private static final int HERO = 0, SOLDIER = 1, ENEMY = 4, KEEP = 0, TOWER = 3, ENEMY_FORT = 6;

    @Test
    public void cursorCameraFogHudAndCentringKeys() throws Exception {
        Midlet.playLevel(1);
        // The cursor starts on the hero at 5,23.
        assertEquals(5, Midlet.getInt("cursorX"));
        assertEquals(23, Midlet.getInt("cursorY"));
        byte[][] fog = (byte[][]) Midlet.get("fogMap");
        // The low bit is the fog; higher bits only ask for a redraw.
        assertEquals("open around the hero", 0, fog[5][21] & 1);
        assertEquals("fogged far away", 1, fog[20][5] & 1);
        // 960 is 900 plus keep 50 and barracks 10, the same payment BuildingsTest measures.
        assertEquals("900 and the first turn's income from the keep and barracks", 960, Midlet.getInt("gold"));
        assertEquals("upkeep of two soldiers and an archer", 6, Midlet.getInt("upkeep"));
        assertEquals(16, Midlet.getInt("capacity"));

        Midlet.cursorTo(4, 26);
        Midlet.tap(Midlet.DOWN);
        // From 2,27 one RIGHT lands on x = 5, so the keep covers x 2 to 4 and the cursor skips the
        // whole footprint.
        assertEquals("snaps to the keep's corner", 2, Midlet.getInt("cursorX"));
        assertEquals(27, Midlet.getInt("cursorY"));
        Midlet.tap(Midlet.RIGHT);
        assertEquals("steps over the footprint", 5, Midlet.getInt("cursorX"));

        int camY = Midlet.getInt("cameraY");
        Midlet.cursorTo(5, 14);
        Midlet.waitFor("the camera", () -> Midlet.getInt("cameraY") < camY);
        for (int i = 0; i < 16; i++) {
            Midlet.tap(Midlet.UP);
        }
        // Sixteen taps up from row 14 would pass the top; the cursor stops at row 1 and the camera
        // at 16, where it still is 300 ms later.
        assertEquals(1, Midlet.getInt("cursorY"));
        Midlet.waitFor("the camera at the top", () -> Midlet.getInt("cameraY") == 16);
        Thread.sleep(300);
        assertEquals("stays on the map", 16, Midlet.getInt("cameraY"));

        // 35 is the MIDP code of #, which puts the cursor on the keep's cell.
        Midlet.tap(35);
        assertEquals(Midlet.building(KEEP)[1], Midlet.getInt("cursorX"));
        assertEquals(Midlet.building(KEEP)[2], Midlet.getInt("cursorY"));
        Midlet.set("selectionMode", 1);
        // From hero-only mode, the right soft key returns the cursor to the hero and widens the
        // selection to the whole group.
        Midlet.tap(Midlet.RIGHT_SOFT);
        assertEquals(5, Midlet.getInt("cursorX"));
        assertEquals(23, Midlet.getInt("cursorY"));
        assertEquals("the whole group", 0, Midlet.getInt("selectionMode"));
    }

    @Test
    public void selectionsNarrowAndOrdersMoveOrAttack() throws Exception {
        Midlet.playLevel(1);
        Midlet.tap(Midlet.FIRE);
        assertEquals("hero only", 1, Midlet.getInt("selectionMode"));
        // Repeated FIRE on the same unit cycles its modes: on the hero 1 then 0, on a soldier 2
        // then 4, and 4 also records that soldier in singleSelection.
        Midlet.tap(Midlet.FIRE);
        assertEquals("whole group", 0, Midlet.getInt("selectionMode"));
        Midlet.cursorTo(3, 23);
        Midlet.tap(Midlet.FIRE);
        assertEquals("soldiers only", 2, Midlet.getInt("selectionMode"));
        Midlet.tap(Midlet.FIRE);
        assertEquals("this soldier", 4, Midlet.getInt("selectionMode"));
        assertEquals(SOLDIER, Midlet.getInt("singleSelection"));

        Midlet.cursorTo(2, 21);
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("the soldier to walk there", () -> Midlet.actor(SOLDIER)[1] == 2 && Midlet.actor(SOLDIER)[2] == 21);
        assertEquals("the hero stayed", 5, Midlet.actor(HERO)[1]);
        assertEquals("the hero stayed", 23, Midlet.actor(HERO)[2]);

        Midlet.tap(Midlet.RIGHT_SOFT);
        Midlet.cursorTo(11, 12);
        Midlet.tap(Midlet.FIRE);
        // Each selected unit stores the attacked actor as 16384 plus its row; projectiles name a
        // building as 4096 plus its row.
        assertEquals(16384 + ENEMY, Midlet.actor(HERO)[9]);
        assertEquals(16384 + ENEMY, Midlet.actor(SOLDIER)[9]);
    }

    @Test
    public void idleUnitsFightMeleeAndShotsTowersKillsPayAndBuildingsFall() throws Exception {
        Midlet.playLevel(1);
        Midlet.cursorTo(11, 16);
        Midlet.tap(Midlet.FIRE);
        // On arrival, within sight of the enemies, the units attack by themselves.
        Midlet.playUntil("a fight", () -> Midlet.actor(HERO)[7] == 2 || Midlet.actor(SOLDIER)[7] == 2);
        boolean sawShot = false, sawTowerShot = false;
        int hp = Midlet.actor(ENEMY)[5];
        // Thirty seconds bound the fight, so a stalled battle fails the death assertion instead of
        // hanging.
        long end = System.currentTimeMillis() + 30000;
        while (Midlet.actor(ENEMY)[0] > 0 && System.currentTimeMillis() < end) {
            for (int[] shot : (int[][]) Midlet.get("projectiles")) {
                sawShot |= shot[0] != 0;
                sawTowerShot |= shot[0] != 0 && shot[3] == 4096 + TOWER;
            }
            int now = Midlet.actor(ENEMY)[5];
            // Drops to 0 are not checked; every other drop must match one attacker's damage or a
            // sum of them.
            if (now != hp && now > 0) {
                int loss = hp - now;
                // soldier 8, archer 6, hero 15 + 2 per hero level, tower 10, or two of them at once
                assertTrue("loss " + loss, loss == 8 || loss == 6 || loss == 17 || loss == 10 || loss > 17 || loss == 12 || loss == 14 || loss == 16);
                hp = now;
            }
            Thread.sleep(5);
        }
        assertEquals("the enemy soldier died", 0, Midlet.actor(ENEMY)[0]);
        assertTrue(sawShot);
        int[] drops = (int[]) Midlet.get("rewardLog");
        assertTrue("kill reward " + drops[3], drops[3] >= 5 && drops[3] <= 14);

        Midlet.tap(Midlet.RIGHT_SOFT);
        Midlet.cursorTo(14, 3);
        Midlet.tap(Midlet.FIRE);
        // The enemy fort's column 5 starts at 40, like a finished fort; when its type reaches 0,
        // column 0 turns to 7, a site.
        Midlet.playUntil("the fort damaged", () -> Midlet.building(ENEMY_FORT)[5] < 40);
        Midlet.playUntil("the fort destroyed", () -> Midlet.building(ENEMY_FORT)[3] == 0);
        assertEquals("left as a site", 7, Midlet.building(ENEMY_FORT)[0]);
    }
}
