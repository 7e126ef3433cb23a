import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen game canvas. All game state is held in static fields, and occupancy codes an actor
 * as its index + 16384 and a building as its index + 4096.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    static Graphics graphics;
    public static String text;
    public static int[] counters = new int[3];
    static boolean paused;
    static int state;
    static long lastTime;
    static int selectedIndex;
    static int keysPressed;
    static int dirX2;
    static int keyDown;
    static int seed = (int) System.currentTimeMillis();
    public static long elapsed;
    public static long elapsedB;
    public static long elapsedC;

    public static int hoverTower = -1;
    public static int hoverCell = -1;

    static final int[] cheatMasks = {131072, 128, 2, 8, 512, 262144};
    static int cheatStep;

    public static boolean soundOn;
    public static boolean flagZ;
    public static boolean finished;
    static int currentSound = -1;
    static final int[] levelDelays = {12000, 23000};

    public static byte[][] soundData = new byte[8][];
    static byte[][] imageData = new byte[8][];
    static int viewWidth;
    static int viewHeight;
    static int cursorIndex;
    static int cursorMode;
    static int animFrame = 0;
    static boolean redrawNeeded = true;
    static int[] playerStats;
    static boolean exitReached = false;
    static boolean bonusLevel = false;
    static int[] ammoCounts = {0, 0};
    static int focusTarget = -1;
    static int menuMode;
    static int[] bonusList;
    static int coinsA;
    static int targetX;
    static int targetY;
    static int playerSide = 0;
    static int turnCounter;
    static int focusIndex = -1;
    static SpriteSheet fontSmall;
    static SpriteSheet uiSprites;
    static SpriteSheet effectSprites;
    static byte[][] tileData;
    static short[][] occupancy;
    static byte[][] blockedMap;
    static short[][] unitTypes;
    static int[][] buildings;
    static int[][] actors;
    static int[][] effects;
    static int[] monsterDrops;
    static int mapWidth;
    static int mapHeight;
    static int viewTileX;
    static int viewTileY;
    static int goldDebt;
    static int gold;

    static int cameraX = 68;
    static int cameraY = 700;
    static int cursorX = 4;
    static int cursorY = 4;
    static int actionMode = 0;
    static int cinematic = 0;
    static int scanIndex = -1;
    static int countdownActive = 0;
    static boolean anyMoved;
    static int[] effectSprite = {-1, -1, -1, -1};
    static boolean fullMode;
    static int[][] activeBuildings;
    static int[] activeIndices;
    static int[][] fieldRecords;
    static int[][] cache;      // items with type < 9
    static int[][] backup;      // items with type >= 9
    static int activeCount;          // count of active (alive) items
    static int objectCount;
    static int ownCount;              // count of items with type < 9
    static int largeCount;          // count of items with type >= 9
    static int ownedCount;
    static int removedIndex;
    /**
     * Triples of (tiles to step right, tiles to step down, base cursor animation), indexed by
     * unitTypes[type][21] * 3. For example, entry 0 steps 3 by 3 and uses animation 13.
     */
    static final int[] footprintSizes = {
            3, 3, 13, 3, 3, 13, 3, 3, 13,
            3, 3, 13, 3, 3, 13, 3, 3, 13,
            2, 2, 16, 2, 3, 19, 2, 3, 19,
            3, 3, 13};


    /**
     * One frame: refreshes the actor lists, runs the simulation while no menu is open, then draws
     * the map, cursor, HUD and overlays.
     */
    private void updateFrame() {
        if (turnCounter % 2 == 0) {        // rebuild the lists of active actors on even frames
            int idx = 0;
            // These arrays are sized for the 29 actor slots. They are only rebuilt on even frames,
            // so odd frames reuse the previous lists.
            activeBuildings = new int[29][];
            activeIndices = new int[29];
            cache = new int[29][];
            backup = new int[29][];
            fieldRecords = new int[79][];
            activeCount = 0;
            ownCount = 0;
            largeCount = 0;
            objectCount = 0;
            ownedCount = 0;

            for (idx = 0; idx < 29; ++idx) {
                if (actors[idx][0] > 0 && actors[idx][4] == 1) {
                    ++ownedCount;
                }
                if (actors[idx][0] > 0 && actors[idx][19] <= 0) {
                    int x = actors[idx][1];
                    int y = actors[idx][2];

                    // Actors are queued only when unblocked and within one tile outside the 8-tile
                    // view on each side.
                    if (blockedMap[x][y] <= 0 && x >= viewTileX - 1 && x <= viewTileX + 8 + 1 && y >= viewTileY - 1 && y <= viewTileY + 8 + 1) {
                        queueTile(true, idx);
                    }

                    activeBuildings[activeCount] = actors[idx];
                    activeIndices[activeCount] = idx;

                    if (actors[idx][3] < 9) {
                        cache[ownCount] = actors[idx];
                        ++ownCount;
                    } else {

                        backup[largeCount] = actors[idx];
                        ++largeCount;
                    }
                    ++activeCount;
                }
            }
        }
        // The top 19 pixels are left for the HUD, leaving a 128 by 109 map area.
        graphics.setClip(0, 19, 128, 109);


        if (coinsA < 8) {
            ++coinsA;
        }

        if (menuMode == 0) {

            if (GameCanvas.actionMode == 0) {
                ++turnCounter;
            }
            handleInput2();

        }

        updateCamera();
        // The lower bounds are applied before the upper ones, so on a map too small for the view
        // the upper bound wins.
        if (cameraX < 16) cameraX = 16;         // can't move left
        if (cameraY < 16) cameraY = 16;        // can't move up
        // This keeps the outer border tile off-screen. For example, mapWidth 20 gives a maximum
        // cameraX of 16 * 19 - 128 = 176.
        if (cameraX > 16 * (mapWidth - 1) - 128)
            cameraX = 16 * (mapWidth - 1) - 128;

        if (cameraY > 16 * (mapHeight - 1) - 109)
            cameraY = 16 * (mapHeight - 1) - 109;

        viewTileX = cameraX >> 4;
        viewTileY = cameraY >> 4;
        drawViewport(tileData, fontSmall, cameraX, cameraY);

        blitBuffer(graphics, cameraX, cameraY, 0, 19, false);
        graphics.setClip(0, 19, 128, 109);
        int idx;

        if (menuMode == 0) {
            // Buildings only update on odd frames, which alternate with the even-frame list
            // rebuild.
            if (turnCounter % 2 == 1) {
                anyMoved = false;
                for (idx = 0; idx < 50; ++idx) {
                    if (buildings[idx][0] > 0) {
                        int x = buildings[idx][1];
                        int y = buildings[idx][2];


                        if (x >= viewTileX - 1 && x <= viewTileX + 8 + 1 &&
                                y >= viewTileY - 1 && y <= viewTileY + 8 + 1) {

                            if (buildings[idx][3] == 0 ||
                                    occupancy[buildings[idx][1]][buildings[idx][2]] == occupancy[cursorX][cursorY] || ((buildings[idx][8] > 0 || buildings[idx][5] < 3 * (unitTypes[buildings[idx][3]][1] / 4) || buildings[idx][10] > 0) && buildings[idx][3] > 0)) {
                                queueTile(false, idx);
                            }
                        }

                        // This is true for only one odd frame in every 80, so income and the 9999
                        // cap are applied once per period.
                        if (turnCounter % 80 == 1) {
                            redrawNeeded = true;
                            if (buildings[idx][0] > 0 && buildings[idx][8] <= 0 && buildings[idx][4] == playerSide) {
                                gold += unitTypes[buildings[idx][3]][17];            // income for the player's buildings
                            }
                            if (gold > 9999) {
                                gold = 9999;
                            }
                        }

                        if (buildings[idx][0] == 7 && (buildings[idx][8] == 0 || buildings[idx][3] == 0)) {
                            updateStructure(idx);
                        }
                        if (buildings[idx][0] == 7 && buildings[idx][8] > 0 && buildings[idx][3] > 0) {
                            --buildings[idx][8];
                            // While the countdown in [8] runs, [5] rises by one per pass, up to
                            // unitTypes[type][1].
                            if (buildings[idx][5] < GameCanvas.unitTypes[buildings[idx][3]][1]) {
                                ++buildings[idx][5];
                            }

                            // This fires when the countdown is at 1, one pass before it reaches 0.
                            if (buildings[idx][8] == 1 && buildings[idx][3] > 0) {
                                advanceEventCounters(1, buildings[idx][3], 10000);
                            }


                        }
                        if (buildings[idx][3] == 0 && buildings[idx][10] > 0) {
                            // The whole queue count is charged back at the unit cost of the actor
                            // at the head of the queue.
                            goldDebt -= GameCanvas.unitTypes[actors[buildings[idx][11]][3]][15] * buildings[idx][10];        // maybe decrease gold for player
                            buildings[idx][10] = 0;
                            redrawNeeded = true;
                        }
                        int who;
                        // [10] is the queue length and [11..19] holds queued actor indices. Only
                        // the head's timer in actors[i][19] runs.
                        if ((who = buildings[idx][10]) > 0) {
                            int i = buildings[idx][11];
                            if (actors[i][19] > 0) {
                                --actors[i][19];
                                if (actors[i][19] == 0) {
                                    advanceEventCounters(1, actors[i][3], 10000);
                                    --buildings[idx][10];
                                    // These are cleared so that the spawn cell comes from the
                                    // findTarget call below.
                                    targetX = -1;
                                    targetY = -1;
                                    if (actors[i][3] == 3) {
                                        spawnParticle(3, -99, -99, 1);
                                    }
                                    findTarget(actors[i][1], actors[i][2], 5, 0, 0, 0, 4);
                                    // The actor is claimed in occupancy before its position fields
                                    // move onto that cell.
                                    occupancy[targetX][targetY] = (short) (i + 16384);
                                    actors[i][1] = targetX;
                                    actors[i][2] = targetY;
                                    clearPath(i);
                                    setLastPos(i, actors[i][1], actors[i][2]);
                                    findTarget(actors[i][1], actors[i][2], 3, 10, actors[i][4], 0, 4);
                                    // This shifts the queue left by one and empties the last slot.
                                    for (int k = 0; k < 8; ++k) {
                                        buildings[idx][11 + k] = buildings[idx][11 + k + 1];
                                    }
                                    buildings[idx][19] = 0;
                                    if (buildings[idx][3] == 4) {
                                        exitReached = false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!anyMoved) playerStats[5] = 0;
            }


            for (int j = 0; j < activeCount; ++j) {
                if (activeBuildings[j][0] > 0) {
                    updateUnit3(activeIndices[j]);
                }

                if (activeBuildings[j][23] > 0) {
                    --activeBuildings[j][23];
                }
            }


            int m;
            // Round-robin: the scan resumes after the last actor picked, so at most one waiting
            // actor gets a path per frame.
            for (m = scanIndex + 1; m < 29; ++m) {
                if (actors[m][0] > 0 && actors[m][21] == 1 && actors[m][17] >= 0 && actors[m][18] >= 0) {
                    focusTarget = m;
                    scanIndex = m;
                    break;
                }
            }
            // The scan wraps to the start after it reaches the last slot or finds nothing.
            if (m >= 28) {
                scanIndex = -1;
            }
            int pathResult;
            if (focusTarget >= 0 && GameCanvas.actors[focusTarget][0] > 0) {
                // A failed build keeps focusTarget, so the same actor is retried next frame.
                if ((pathResult = buildPath(focusTarget, GameCanvas.actors[focusTarget][17], GameCanvas.actors[focusTarget][18], 0)) > 0) {
                    GameCanvas.actors[focusTarget][20] = 0;
                    GameCanvas.actors[focusTarget][21] = 3;
                    focusTarget = -1;
                }
            } else {
                focusTarget = -1;
            }

            // Rebuilt every frame from the player's units in the focused group, counted per
            // category.
            for (int j = 0; j < 2; ++j) {
                ammoCounts[j] = 0;
            }

            for (int ii = 0; ii < activeCount; ++ii) {
                if (activeBuildings[ii][0] > 0) {
                    int idx1 = activeIndices[ii];


                    int category;
                    if (activeBuildings[ii][4] == playerSide && activeBuildings[ii][15] == focusIndex && (category = getUnitCategory(activeBuildings[ii][3])) >= 0)
                        ++ammoCounts[category];

                    updateAnimation(idx1);

                    // Only sides below 3 that are inside the one-tile border ring get this update.
                    if (activeBuildings[ii][4] < 3 && activeBuildings[ii][1] >= 1 && activeBuildings[ii][2] >= 1 && activeBuildings[ii][1] < mapWidth - 1 && activeBuildings[ii][2] < mapHeight - 1) {
                        updateUnit2(idx1);
                    }
                    // [16] is the attack cooldown. When it expires it reloads from
                    // unitTypes[type][6], and types 2 and 10 fire a projectile instead of doing
                    // direct damage.
                    if (activeBuildings[ii][7] == 2) {
                        if (activeBuildings[ii][10] == 2 && activeBuildings[ii][11] == 0 && activeBuildings[ii][16] <= 0) {
                            activeBuildings[ii][16] = unitTypes[activeBuildings[ii][3]][6];
                            switch (activeBuildings[ii][3]) {

                                case 2:
                                case 10:
                                    // The attacker is passed with the actor code (+16384) that
                                    // occupancy uses.
                                    spawnBullet(activeBuildings[ii][1], activeBuildings[ii][2], activeBuildings[ii][8], idx1 + 16384, 0);
                                    break;
                                default:

                                    applyDamage(idx1 + 16384, activeBuildings[ii][8]);
                                    break;
                            }
                        } else {
                            --activeBuildings[ii][16];
                        }
                    }
                }
            }
        }
        drawObjects();
        int startX = viewTileX;
        int startY = viewTileY;
        int endX = startX + viewWidth / 16 + 1;
        int endY = startY + viewHeight / 16 + 2;
        for (int tx = startX; tx < endX; ++tx) {
            for (int ty = startY; ty < endY; ++ty) {
                if (tx > 0 && tx < mapWidth && ty > 0 && ty < mapHeight) {
                    // Values above 1 mark a tile for redraw. Subtracting 2 keeps the low bit, so 5
                    // goes to 3, then to 1, and is redrawn each time.
                    if (blockedMap[tx][ty] > 1) {
                        blockedMap[tx][ty] -= 2;
                        drawTileAt(tileData, fontSmall, tx, ty);
                    }
                }
            }
        }

        if (menuMode == 0) {
            updateEffects();

            // This rises by one every 10 counted turns, up to playerStats[1].
            if (turnCounter % 10 == 0 && playerStats[2] < playerStats[1]) {
                ++playerStats[2];
            }
        }
        int cursorAnim = -1;

        // When the cursor is outside the view, an edge arrow points to it. Horizontal arrows take
        // priority over vertical ones.
        if ((cursorX + 1) * 16 <= cameraX) {
            uiSprites.drawAnimation(graphics, 3, 5, 64, 0, 0, 0); // left
        } else if (cursorX * 16 >= cameraX + 128) {
            uiSprites.drawAnimation(graphics, 1, 113, 64, 0, 0, 0); // right
        } else if ((cursorY + 1) * 16 <= cameraY) {
            uiSprites.drawAnimation(graphics, 0, 64, 22, 0, 0, 0); // upper
        } else if (cursorY * 16 >= cameraY + 109) {
            uiSprites.drawAnimation(graphics, 2, 64, 100, 0, 0, 0); // down
        } else {
            cursorAnim = 0;

            // occupancy holds an actor index + 16384 or a building index + 4096
            if (occupancy[cursorX][cursorY] == 1 || occupancy[cursorX][cursorY] == 2) {
                cursorAnim = 22;
            } else if (focusIndex < 0) {
                cursorAnim = 2;
            } else if ((occupancy)[cursorX][cursorY] >= 16384 && (blockedMap)[cursorX][cursorY] == 0) {
                cursorAnim = actors[occupancy[cursorX][cursorY] - 16384][4] == playerSide ? 2
                        : actors[occupancy[cursorX][cursorY] - 16384][4] == 3 ? 0 : 1;

            } else if ((occupancy)[cursorX][cursorY] >= 4096
                    && (occupancy)[cursorX][cursorY] < 8192) {

                if ((blockedMap)[cursorX][cursorY] > 0) {
                    cursorAnim = 0;
                } else if (buildings[occupancy[cursorX][cursorY] - 4096][4] == playerSide) {
                    // Own buildings use the base animation. Enemy buildings use base + 1, and
                    // side-3 buildings use base + 2.
                    cursorAnim = buildings[occupancy[cursorX][cursorY] - 4096][3] == 0 ? 3 : footprintSizes[unitTypes[buildings[occupancy[cursorX][cursorY] - 4096][3]][21] * 3 + 2];
                } else if (buildings[occupancy[cursorX][cursorY] - 4096][4] != playerSide && buildings[occupancy[cursorX][cursorY] - 4096][3] != 0 && buildings[occupancy[cursorX][cursorY] - 4096][4] != 3) {
                    cursorAnim = footprintSizes[unitTypes[buildings[occupancy[cursorX][cursorY] - 4096][3]][21] * 3 + 2] + 1;
                } else {
                    cursorAnim = footprintSizes[unitTypes[buildings[occupancy[cursorX][cursorY] - 4096][3]][21] * 3 + 2] + 2;
                }
            }

            if (menuMode != 2 && cursorAnim != -1 && cinematic == 0) {
                uiSprites.drawAnimation(graphics, cursorAnim, turnCounter % uiSprites.animLengths[cursorAnim], cursorX * 16 - cameraX, cursorY * 16 - cameraY + 19, 0, 0, 0); // draw cursor
            }
        }
        // effectSprite holds x, y, animation and frame. A frame of -1 means idle, and the
        // animation plays once.
        if (effectSprite[3] >= 0) {
            uiSprites.drawAnimation(graphics, effectSprite[2], effectSprite[3], effectSprite[0] - cameraX, effectSprite[1] - cameraY + 19, 0, 0, 0);
            effectSprite[3]++;
            if (effectSprite[3] >= uiSprites.getAnimLength(effectSprite[2])) {
                effectSprite[3] = -1;
            }
        }
        graphics.setClip(0, 19, 128, 109);
        if (countdownActive != 0) {
            drawTimer();
        }
        paintHud();
        // In state 1, popups, selection and icons are not drawn and event triggers do not run.
        if (state == 1) {
            return;
        }

        drawPopups();

        drawSelection();

        ++animFrame;
        if (animFrame >= 10) animFrame = 0;

        drawIcons(menuMode != 1 && menuMode != 2 && menuMode != 3 && menuMode != 4 && cinematic == 0 ? 12 : -1, -1);
        if (turnCounter % 2 == 0 && effects.length > 0) {
            processEventTriggers();
            updateCommands();
        }

        // The end-of-game flag is consumed once here and switches to state 4.
        if (finished) {
            turnCounter = 0;
            state = 4;
            fullMode = true;
            finished = false;
        }
    }


    /**
     * Applies the effect of building gemId. Type 4 ends the level if exitReached is already set.
     */
    private static void applyItem(int gemId) {
        advanceEventCounters(2, buildings[gemId][3], 10000);
        if (buildings[gemId][3] == 4) {
            bonusLevel = true;
            if (exitReached) {
                state = 4;
                fullMode = false;
                turnCounter = 0;
                return;
            }
        }
        short cellId = occupancy[buildings[gemId][1]][buildings[gemId][2]];
        // Case 0 deletes the building and frees the cells of its footprint area, from x-1 to x+2
        // and y to y+2, that still carry its code. Case 1 keeps it as type 0 with a side-dependent
        // [7].
        switch (buildings[gemId][7]) {
            case 0:
                buildings[gemId][0] = 0;
                for (int i = -1; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (occupancy[buildings[gemId][1] + i][buildings[gemId][2] + j] == cellId) {
                            occupancy[buildings[gemId][1] + i][buildings[gemId][2] + j] = 0;
                        }
                    }
                }
                break;
            case 1:
                buildings[gemId][3] = 0;
                switch (buildings[gemId][4]) {
                    case 0:
                        buildings[gemId][7] = 1000;
                        break;
                    case 1:
                        buildings[gemId][7] = -1000;
                        break;
                    case 3:
                        buildings[gemId][7] = 0;
                        break;
                }
                break;
        }
        // The tile area is redrawn in both cases so that the change becomes visible.
        for (int i = -1; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                drawTileAt(tileData, fontSmall, buildings[gemId][1] + i, buildings[gemId][2] + j);
            }
        }
    }

    /**
     * Removes actor unitIndex. It may pay a reward, end the level, or free its cell and every
     * reference to it.
     */
    private void removeUnit(int unitIndex, int source) {
        if (monsterDrops == null) {
            monsterDrops = new int[16];
        }
        int owner = actors[unitIndex][4];
        int ownedBySideZero = owner == 0 ? 1 : 0;
        advanceEventCounters(2, actors[unitIndex][3], actors[unitIndex][15]);
        // A reward is paid only when the player is side 0 and the removed actor is not on side 0.
        // A negative source pays nothing.
        if (playerSide == 0 && ownedBySideZero == 0) {
            int type = actors[unitIndex][3];
            int reward = unitTypes[type][16] / 100;
            if (source < 0) {
                reward = 0;
            }
            if (reward != 0) {
                if (reward < 0) {
                    reward *= -1;
                }
                int amount;
                // For a non-negative random value this gives reward to 3 * reward - 1. For
                // example, reward 5 gives 0..14, and 0..4 becomes 5..9.
                if ((amount = nextRandom() % (3 * reward)) < reward) {
                    amount += reward;
                }
                gold += amount;
                redrawNeeded = true;
                if (gold > 9999) {
                    gold = 9999;
                } else {
                    // three-slot ring buffer of (0, source, amount) entries
                    int slot = monsterDrops[0];
                    monsterDrops[0]++;
                    if (slot == 2) {
                        monsterDrops[0] = 0;
                    }
                    int pos = (slot * 3) + 1;
                    monsterDrops[pos] = 0;
                    monsterDrops[pos + 1] = source;
                    monsterDrops[pos + 2] = amount;
                }
            }
        }
        // For actors with [14] >= 0, the level ends when bonusLevel is set. Otherwise [0] becomes
        // -1 rather than 0, and the method returns before the group count and upkeep are adjusted.
        if (actors[unitIndex][14] >= 0) {
            int x = actors[unitIndex][1];
            int y = actors[unitIndex][2];
            if (bonusLevel) {
                state = 4;
                fullMode = false;
                turnCounter = 0;
                return;
            }
            exitReached = true;
            removedIndex = unitIndex;
            actors[unitIndex][0] = -1;
            occupancy[x][y] = 0;
            spawnParticle(2, -99, -99, 1);
            return;
        }
        actors[unitIndex][0] = 0;
        if (actors[unitIndex][15] >= 0) {
            // [15] is the actor's group index. That group's count in bonusList drops by one.
            bonusList[actors[unitIndex][15]]--;
        }
        occupancy[actors[unitIndex][1]][actors[unitIndex][2]] = 0;
        int tileX = actors[unitIndex][1];
        int tileY = actors[unitIndex][2];
        if (actors[unitIndex][12] > 8) {
        }
        if (actors[unitIndex][12] > 8) {
        }
        if (actors[unitIndex][12] > -8) {
        }
        if (actors[unitIndex][12] > -8) {
        }
        // The position is clamped so that the redraw below stays on the map.
        if (tileX < 0) {
            tileX = 0;
        }
        if (tileY < 0) {
            tileY = 0;
        }
        if (tileX >= mapWidth) {
            tileX = mapWidth - 1;
        }
        if (tileY >= mapHeight) {
            tileY = mapHeight - 1;
        }
        // The view origin is taken in pixels from cursorIndex and cursorMode.
        int viewLeft = cursorIndex / 16;
        int viewTop = cursorMode / 16;
        int viewRight = viewLeft + (viewWidth / 16);
        int viewBottom = viewTop + (viewHeight / 16);
        if (viewLeft <= tileX && viewTop <= tileY && viewRight > tileX && viewBottom > tileY) {
            drawTile(effectSprites, 1, 0, tileX * 16, tileY * 16);
        }
        resetPath(unitIndex);
        if (actors[unitIndex][0] == 0 && actors[unitIndex][4] == playerSide) {
            // Upkeep from unitTypes[type][15] is given back for the player's own actors.
            goldDebt -= unitTypes[actors[unitIndex][3]][15];
            redrawNeeded = true;
        }
        // Any actor targeting the removed one (+16384 code) drops the target and its [7] state.
        for (int other = 0; other < actors.length; other++) {
            if (actors[other][8] == unitIndex + 16384) {
                actors[other][8] = 0;
                actors[other][7] = 0;
            }
            if (actors[other][9] == unitIndex + 16384) {
                actors[other][9] = 0;
            }
        }
    }

    /**
     * Moving right or down from a building steps over its whole footprint. For example, a 3-wide
     * building moves the cursor 3 tiles. Moving left or up steps one tile.
     */
    private static void moveCursor(int dx, int dy) {
        short cell = occupancy[cursorX][cursorY];
        if (cell < 4096 || cell >= 8192 || (dx <= 0 && dy <= 0)) {
            cursorX += dx;
            cursorY += dy;
        } else {
            // step over the whole footprint of the building under the cursor
            int stepX = footprintSizes[unitTypes[buildings[cell - 4096][3]][21] * 3];
            int stepY = footprintSizes[(unitTypes[buildings[cell - 4096][3]][21] * 3) + 1];
            if (dx > 0) {
                cursorX += stepX;
            }
            if (dy > 0) {
                cursorY += stepY;
            }
        }
        // The cursor stays inside the one-tile map border, from 1 to size - 2.
        if (cursorX < 1) {
            cursorX = 1;
        }
        if (cursorX > (mapWidth - 1) - 1) {
            cursorX = (mapWidth - 1) - 1;
        }
        if (cursorY < 1) {
            cursorY = 1;
        }
        if (cursorY > (mapHeight - 1) - 1) {
            cursorY = (mapHeight - 1) - 1;
        }
        short target = occupancy[cursorX][cursorY];
        // Landing on a building snaps the cursor to that building's anchor cell.
        if (target >= 4096 && target < 8192) {
            cursorX = buildings[target - 4096][1];
            cursorY = buildings[target - 4096][2];
        }
    }
}
