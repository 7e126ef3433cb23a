import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    static Graphics graphics;
    public static String text;
    public static int[] counters = new int[3];
    static boolean updatesEnabled;
    static int state;
    static int selectedIndex;   // keys held down
    static int keysPressed;     // keys pressed this frame
    static int dirY2;
    static int dirX2;
    static boolean dirty2;
    static int seed = (int) System.currentTimeMillis();
    public static long elapsed;
    public static long elapsedB;
    public static long elapsedC;
    public static int hoverTower = -1;
    public static int hoverCell = -1;
    static final int[] cheatMasks = {131072, 128, 2, 8, 512, 262144};
    public static boolean flagA;
    public static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 1, 2, 3, 4, 5, 6, 7, 42, 35};
    static short[] damageBonus;
    static short[][] animFrames;
    static int[] animState;
    static int menuCursor = 0;
    static boolean redrawNeeded = true;
    static int[] playerStats;
    static int playerIndex;
    static boolean exitReached = false;
    static int[] ammoCounts = {0, 0};
    static int selectedItem = -1;
    static int coinsB;
    static int health;
    static int playerSide = 0;
    static int pendingBuild = -1;
    static int focusIndex = -1;
    static int blocked = 0;
    static Sprite fontSmall;
    static Sprite uiSprites;
    static Sprite[] fonts;
    static Sprite effectSprites;
    static byte[][] tileData;
    static short[][] occupancy;
    static short[][] unitTypes;
    static int[][] buildings;
    static int[][] actors;
    static int mapWidth;
    static int mapHeight;
    static int viewTileX;
    static int viewTileY;
    static int goldDebt;
    static int capacity;
    static int gold;
    static int cameraX = 68;
    static int cameraY = 700;
    static int cursorX = 4;
    static int cursorY = 4;
    static int actionMode = 0;
    static int bossTarget = -1;
    static int[][] hitboxes;
    static int[][] bullets;
    static int cinematic = 0;
    static boolean anyMoved;
    static int[] effectSprite = {-1, -1, -1, -1};
    static int[][] cache;
    static int[][] backup;
    static int ownCount;
    static int largeCount;
    static int removedIndex;
    /**
     * Each building class has a triple here: footprint width, footprint height, then a third
     * value. unitTypes[type][21] selects the triple.
     */
    static final int[] footprintSizes = {
            3, 3, 13,
            3, 3, 13,
            3, 3, 13,
            3, 3, 13,
            3, 3, 13,
            3, 3, 13,
            2, 2, 16,
            2, 3, 19,
            2, 3, 19,
            3, 3, 13
    };

    private void handleInput2() {
        if (dirX2 != 0 || dirY2 != 0) {
            if (cinematic == 0) {
                //Left
                if ((selectedIndex & 0x1010) != 0 || (selectedIndex & 0x80) != 0 || (selectedIndex & 2) != 0) {
                    if (actionMode == 0) {
                        moveCursor(-1, 0);
                    } else if (actionMode == 1) {
                        coinsB++;
                        // Each frame the key stays held, the step grows by one tile (1, 2, 3...),
                        // and coinsB drops back to 0 once no direction is held. Two directions
                        // held in one frame both add to it.
                        cursorX -= coinsB;
                        viewTileX -= coinsB;
                        // The camera mode keeps cursor and view one tile inside the map border, in
                        // the range 1 to mapWidth-2.
                        if (cursorX < 1) {
                            cursorX = 1;
                        }
                        if (viewTileX < 1) {
                            viewTileX = 1;
                        }
                    }
                }
                //Right
                if ((selectedIndex & 0x2040) != 0 || (selectedIndex & 8) != 0 || (selectedIndex & 0x200) != 0) {
                    if (actionMode == 0) {
                        moveCursor(1, 0);
                    } else if (actionMode == 1) {
                        coinsB++;
                        cursorX += coinsB;
                        viewTileX += coinsB;
                        if (cursorX > mapWidth - 1 - 1) {
                            cursorX = mapWidth - 1 - 1;
                        }
                        if (viewTileX > mapWidth - 1 - 1) {
                            viewTileX = mapWidth - 1 - 1;
                        }
                    }
                }
                //Up
                if ((selectedIndex & 0x404) != 0 || (selectedIndex & 2) != 0 || (selectedIndex & 8) != 0) {
                    if (actionMode == 0) {
                        moveCursor(0, -1);
                    } else if (actionMode == 1) {
                        coinsB++;
                        cursorY -= coinsB;
                        viewTileY -= coinsB;
                        if (cursorY < 1) {
                            cursorY = 1;
                        }
                        if (viewTileY < 1) {
                            viewTileY = 1;
                        }
                    }
                }
                //Down, otherwise the action keys
                if ((selectedIndex & 0x900) == 0 && (selectedIndex & 0x80) == 0 && (selectedIndex & 0x200) == 0) {
                    if ((keysPressed & 0x40000) != 0) {
                        int lastNetworkState = 0;
                        // Centres on the first of the 50 building slots that is type 4 and owned
                        // by the player. If there is none, the camera stays put.
                        while (true) {
                            if (lastNetworkState >= 50) {
                                break;
                            }
                            if (buildings[lastNetworkState][3] == 4 && buildings[lastNetworkState][4] == playerSide) {
                                centerCameraOn(buildings[lastNetworkState][1], buildings[lastNetworkState][2]);
                                break;
                            }
                            ++lastNetworkState;
                        }
                    } else if ((keysPressed & 0x10000) != 0 && !exitReached) {
                        if (!exitReached) {
                            blocked = 0;
                            redrawNeeded = true;
                            // blocked 0 resets the selection to the whole focused group before
                            // jumping to actor playerStats[0].
                            centerCameraOn(actors[playerStats[0]][1], actors[playerStats[0]][2]);
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        updateMenuScroll();
                        state = 8;
                    } else if ((keysPressed & 0x8000) != 0) {
                        changeScreen(7, 0);
                    } else if ((keysPressed & 1) != 0 && !exitReached) {
                        setupMenu(0);
                    }
                } else if (actionMode == 0) {
                    moveCursor(0, 1);
                } else if (actionMode == 1) {
                    coinsB++;
                    cursorY += coinsB;
                    viewTileY += coinsB;
                    if (cursorY > mapHeight - 1 - 1) {
                        cursorY = mapHeight - 1 - 1;
                    }
                    if (viewTileY > mapHeight - 1 - 1) {
                        viewTileY = mapHeight - 1 - 1;
                    }
                }
            }

            // Select key pressed: act on the cell under the cursor
            if ((keysPressed & 0x4020) != 0) {
                // health counts the frames the select key stays held. A fresh press resets it, and
                // each held frame adds one below.
                health = 0;
                if (cinematic == 0 && actionMode == 0) {
                    int index = 0;
                    // occupancy: 16384 and up is a unit index, 4096..8191 a building index
                    if (occupancy[cursorX][cursorY] > 2) {
                        if ((index = occupancy[cursorX][cursorY] - 16384) >= 0) {
                            if (actors[index][4] == playerSide) {
                                playSound(6);
                                // Tapping a unit of the group already focused toggles blocked
                                // between 0 (all of the group) and 1 (only [14] members).
                                if (focusIndex == actors[index][14]) {
                                    blocked = blocked == 0 ? 1 : 0;
                                    bossTarget = -1;
                                } else {
                                    if (actors[index][14] >= 0) {
                                        focusIndex = actors[index][14];
                                        blocked = 0;
                                        bossTarget = -1;
                                    } else {
                                        if (focusIndex == actors[index][15]) {
                                            if (getTargetPriority(index) >= 1) {
                                                // A second tap while a type filter (2 or 3) is
                                                // active narrows the selection to this single unit
                                                // (blocked 4). bossTarget must then stay a valid
                                                // actor index, because paintHud reads
                                                // actors[bossTarget].
                                                if (blocked < 4 && blocked > 1) {
                                                    blocked = 4;
                                                    bossTarget = index;
                                                } else {
                                                    blocked = 2 + getUnitCategory(actors[index][3]);
                                                }
                                            } else {
                                                blocked = 2 + getUnitCategory(actors[index][3]);
                                            }
                                        }
                                    }
                                }
                                redrawNeeded = true;
                            } else if (actors[index][4] != 3) {
                                effectSprite[0] = cursorX * 16;
                                effectSprite[1] = cursorY * 16;
                                effectSprite[2] = actors[index][4] == 1 ? 10 : 9;
                                effectSprite[3] = 0;

                                int i;
                                for (i = 0; i < 29; ++i) {
                                    if (actors[i][0] > 0 && getTargetPriority(i) > 0) {
                                        updateTarget(1, i, cursorX, cursorY);
                                    }
                                }

                                if (playerSide == 0) {
                                    playSound(4);
                                }
                            }
                        } else if (occupancy[cursorX][cursorY] - 4096 >= 0 && occupancy[cursorX][cursorY] - 8192 < 0) {
                            index = occupancy[cursorX][cursorY] - 4096;
                            // Enemy buildings, and own non-empty buildings that still have [8]
                            // above 0, become attack targets. Only finished own buildings open a
                            // menu.
                            if (buildings[index][4] != playerSide || buildings[index][8] > 0 && buildings[index][3] != 0) {
                                int group = footprintSizes[unitTypes[buildings[index][3]][21] * 3];

                                int fpX = footprintSizes[unitTypes[buildings[index][3]][21] * 3 + 1];
                                // This centres the marker on the footprint. A 3-wide building
                                // shifts it (3-2)*16/2 = 8 pixels, and a 2-wide one not at all.
                                effectSprite[0] = cursorX * 16 + (group - 2) * 16 / 2;
                                effectSprite[1] = cursorY * 16 + (fpX - 2) * 16 / 2;
                                effectSprite[2] = buildings[index][4] == 1 ? 11 : 23;
                                effectSprite[3] = 0;

                                int cell;
                                for (cell = 0; cell < actors.length; ++cell) {
                                    if (actors[cell][0] > 0 && getTargetPriority(cell) > 0) {
                                        updateTarget(1, cell, cursorX, cursorY);
                                    }
                                }

                                if (playerSide == 0) {
                                    playSound(4);
                                }
                            } else {
                                switch (buildings[index][3]) {
                                    case 0:
                                        pendingBuild = occupancy[cursorX][cursorY] - 4096;
                                        setupMenu(1);
                                        break;
                                    case 4:
                                        selectedItem = occupancy[cursorX][cursorY] - 4096;
                                        // [10] counts the units this building has produced, so its
                                        // menu opens only before the first one.
                                        if (buildings[selectedItem][10] < 1) {
                                            setupMenu(3);
                                        }
                                        break;
                                    case 6:
                                    case 7:
                                        selectedItem = occupancy[cursorX][cursorY] - 4096;
                                        // Type 6 opens menu 2 and type 7 opens menu 3.
                                        setupMenu(2 + buildings[occupancy[cursorX][cursorY] - 4096][3] - 6);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else if (occupancy[cursorX][cursorY] == 0) {
                        pendingBuild = -1;

                        if (pendingBuild == -1) {
                            playSound(5);
                            effectSprite[0] = cursorX * 16;
                            effectSprite[1] = cursorY * 16;
                            effectSprite[2] = 9;
                            effectSprite[3] = 0;
                            for (index = 0; index < 29; ++index) {
                                if (actors[index][0] > 0 && getTargetPriority(index) > 0) {
                                    updateTarget(1, index, cursorX, cursorY);
                                }
                            }
                        }
                    }
                }
                health = 0;
                // Both returns skip the coinsB reset, so the scroll speed is kept while select is
                // in use.
                return;
            }
            if ((selectedIndex & 0x4020) != 0) {
                ++health;
                return;
            }
        }
        coinsB = 0;
    }

    private static void loadLevel(int level) {
        int count = 0;
        playerStats[3] = level;

        advanceEventCounters(10, 0, level);

        // damageBonus holds (value, required level) pairs from index 8
        for (int index = 8; index < 15; index += 2) {
            if (damageBonus[index + 1] <= level) {
                playerStats[6 + count] = damageBonus[index];
                ++count;
            }
        }

        // For example, level 3 gives 3000.
        playerStats[4] = level * 1000;
    }

    private void paintHud() {
        graphics.setClip(0, 0, 128, 133);
        setColor(0);

        // The 19-pixel top bar is redrawn only when redrawNeeded is set, and the flag is cleared
        // at the end.
        if (redrawNeeded) {
            setColor(0);
            graphics.fillRect(0, 0, 128, 19);

            uiSprites.drawFrame(graphics, 62, 1, 1, 0, 0, 0);

            if (exitReached) {
                uiSprites.drawAnimFrame(graphics, 22, 0, 4, 4, 0, 0, 0);
            }

            if (blocked == 0 || blocked == 1) {
                setColor(0xFFFF00);
                graphics.drawRect(0, 0, 17, 17);
            }

            int x = 18;
            int i;
            for (i = 0; i < 2; ++i) {
                if (ammoCounts[i] > 0) {
                    uiSprites.drawFrame(graphics, 63 + i, x, 1, 0, 0, 0);
                    // Icon i is outlined when the whole group is selected, when its type filter
                    // 2+i is active, or when the single selected unit is of category i.
                    if (blocked == 0 || blocked == 2 + i || blocked == 4 && getUnitCategory(actors[bossTarget][3]) == i) {
                        setColor(0xFFFF00);
                        graphics.drawRect(x - 1, 0, 11, 17);
                    }
                    // Each shown icon takes 10 pixels plus 1 pixel of spacing after its count.
                    x += 10;

                    drawLabel(graphics, fonts[0], new StringBuffer().append("").append(ammoCounts[i]).toString(), x - 1, 8, Graphics.TOP);
                    ++x;
                }
            }

            uiSprites.drawFrame(graphics, 59, 77, 15, 0, 0, 0);

            drawLabel(graphics, fonts[0], "" + gold, 80, 5, Graphics.LEFT);
            drawLabel(graphics, fonts[0], "" + goldDebt + "/" + capacity, 115, 5, Graphics.LEFT);
        }

        setColor(0);

        if (redrawNeeded) {
            graphics.setClip(0, 118, 128, 10);
        }
        redrawNeeded = false;
    }

    private void updateUnit2(int unit) {
        // A nonzero [19] freezes the unit. spawnEnemy sets it from unitTypes[kind][22].
        if (actors[unit][19] != 0) {
            return;
        }

        int state = actors[unit][7];
        if ((state == 1 && actors[unit][12] == 0 && actors[unit][13] == 0) || (state == 0 && actors[unit][10] == 0 && actors[unit][11] == 0) || (state == 2 && actors[unit][10] == 0 && actors[unit][11] == 0)) {
            updateUnit(unit);
        }

        int targetIdx = 0;
        // -1 means [8] holds no unit or building key, so the two dead-target checks below are
        // skipped.
        int targetKind = -1;
        if (actors[unit][8] >= 16384) {
            targetIdx = actors[unit][8] - 16384;
            targetKind = 0;
        } else if (actors[unit][8] >= 4096 && actors[unit][8] < 8192) {
            targetIdx = actors[unit][8] - 4096;
            targetKind = 1;
        } else if (actors[unit][7] == 2) {
            actors[unit][8] = 0;
            actors[unit][7] = 0;
        }

        // An attack (state 2) ends once the target's [5] reaches 0 and [10] is 0.
        if (state == 2 && targetKind == 0 && actors[targetIdx][5] <= 0 && actors[unit][10] == 0) {
            actors[unit][8] = 0;
            actors[unit][7] = 0;
        }

        if (state == 2 && targetKind == 1 && buildings[targetIdx][5] <= 0 && actors[unit][10] == 0) {
            actors[unit][8] = 0;
            actors[unit][7] = 0;
        }
    }

    private void updateStructure(int idx) {
        switch (buildings[idx][3]) {
            case 0:
                if (buildings[idx][4] != playerSide) {
                    // Capture progress is kept in [7]. Reaching 1000 hands the site to side 0.
                    if (buildings[idx][7] >= 1000) {
                        buildings[idx][4] = 0;
                    } else if (!anyMoved && playerIndex >= 0 && actors[playerIndex][7] == 0 && actors[playerIndex][1] - buildings[idx][1] >= -1 && actors[playerIndex][1] - buildings[idx][1] <= 3 && actors[playerIndex][2] - buildings[idx][2] >= -1 && actors[playerIndex][2] - buildings[idx][2] <= 3) {
                        anyMoved = true;
                        buildings[idx][7] += (30 + playerStats[3] * damageBonus[16]) * 5 / 3;
                        playerStats[5] = buildings[idx][7] > 0 ? buildings[idx][7] - 20 : 0;
                    }
                    // On side 3 the progress decays toward 0 in steps of 20.
                    if (buildings[idx][4] == 3) {
                        if (buildings[idx][7] > 0) {
                            buildings[idx][7] -= 20;
                        } else if (buildings[idx][7] < 0) {
                            buildings[idx][7] += 20;
                        }
                    }
                } else {
                    // An owned site regains 20 per update. If its value drops to 0 or below, it
                    // falls back to side 3.
                    buildings[idx][7] = buildings[idx][7] < 1000 ? buildings[idx][7] + 20 : 1000;
                    if (buildings[idx][7] <= 0) {
                        buildings[idx][4] = 3;
                    }
                }
                break;
            case 8:
            case 13:
                // Side 3 towers never fire.
                if (buildings[idx][4] != 3) {
                    if (buildings[idx][9] <= 0) {
                        short gunCount = unitTypes[buildings[idx][3]][19];
                        int[][] sourceList = buildings[idx][3] == 8 ? backup : cache;
                        int maxIndex = buildings[idx][3] == 8 ? largeCount : ownCount;
                        // fire at the first listed target within range
                        for (int otherIdx = 0; otherIdx < maxIndex; ++otherIdx) {
                            // The range is a square of half-width unitTypes[type][19]. At x = 10
                            // with range 3 it covers columns 7 to 13. Type 8 scans backup and type
                            // 13 scans cache.
                            if (sourceList[otherIdx][1] >= buildings[idx][1] - gunCount && sourceList[otherIdx][1] <= buildings[idx][1] + gunCount && sourceList[otherIdx][2] >= buildings[idx][2] - gunCount && sourceList[otherIdx][2] <= buildings[idx][2] + gunCount) {
                                int indexX = sourceList[otherIdx][1];
                                int indexY = sourceList[otherIdx][2];
                                spawnBullet(buildings[idx][1], buildings[idx][2], occupancy[indexX][indexY], idx + 4096, 0);
                                break;
                            }
                        }
                        // The cooldown reloads whether or not a target was found, so a tower
                        // checks at most once per cooldown period.
                        buildings[idx][9] = unitTypes[buildings[idx][3]][2];
                    } else {
                        --buildings[idx][9];
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * targetKey and sourceKey use the occupancy encoding: 16384 plus a unit index, or 4096 plus a
     * building index. A key of neither kind leaves the aim point at pixel 0,0.
     */
    private static void spawnBullet(int originX, int originY, int targetKey, int sourceKey, int group) {
        int targetCenterX = 0;
        int targetCenterY = 0;
        int groupX = 0;

        // A slot is free while its x is 0. Only the first free slot is used, and if none is free
        // no bullet is spawned.
        for (int slot = 0; slot < bullets.length; ++slot) {
            if (bullets[slot][0] == 0) {
                if (targetKey >= 16384) {
                    groupX = targetKey - 16384;
                    targetCenterX = actors[groupX][1] * 16 + 8;
                    targetCenterY = actors[groupX][2] * 16 + 8;
                } else if (targetKey >= 4096 && targetKey < 8192) {
                    groupX = targetKey - 4096;
                    targetCenterX = buildings[groupX][1] * 16 + 8;
                    targetCenterY = buildings[groupX][2] * 16 + 8;
                }

                // Positions are stored in pixels at the tile centre, so tile 3 becomes 3*16+8 =
                // 56.
                bullets[slot][0] = originX * 16 + 8;
                bullets[slot][1] = originY * 16 + 8;
                bullets[slot][2] = targetKey;
                bullets[slot][3] = sourceKey;
                bullets[slot][5] = group;

                int distance = distanceApprox(bullets[slot][0], bullets[slot][1], targetCenterX, targetCenterY);
                int deltaY = targetCenterX - bullets[slot][0];
                int deltaX = targetCenterY - bullets[slot][1];

                // Slot 6 takes the horizontal step and slot 7 the vertical one, scaled so each
                // step is about 10 pixels long. For example, a target 30 pixels right and 40 down
                // gives a distance near 50 and a step of 6, 8.
                bullets[slot][6] = 10 * deltaY / distance;
                bullets[slot][7] = 10 * deltaX / distance;
                break;
            }
        }
    }

    private static void spawnParticle(int type, int x, int y, int kind) {
        for (int slot = 0; slot < hitboxes.length; ++slot) {
            // A slot counts as used only through kind, so spawning with kind 0 leaves the slot
            // free for the next call.
            if (hitboxes[slot][3] == 0) {
                hitboxes[slot][2] = type;
                hitboxes[slot][0] = x;
                hitboxes[slot][1] = y;
                hitboxes[slot][3] = kind;
                break;
            }
        }
    }

    private void spawnEnemy(int kind, boolean mode) {
        int randomX = 0;
        int randomY = 0;
        int freeSlot = -1;

        if (!mode) {
            for (int index = 0; index < 29; ++index) {
                if (actors[index][0] == 0) {
                    freeSlot = index;
                    break;
                }
            }
        } else {
            // In mode true the slot in removedIndex is reused and [14]/[15] keep their old values.
            // The health also gains damageBonus[7] per level.
            freeSlot = removedIndex;
        }

        // Gold and capacity are charged only after a free slot is found, so a full actor table
        // costs nothing.
        if (gold >= unitTypes[kind][16] && capacity >= goldDebt + unitTypes[kind][15]) {
            if (selectedItem < 0) {
                return;
            }

            randomX = buildings[selectedItem][1];
            randomY = buildings[selectedItem][2];

            // Produced units are listed in [11..19]. With 9 already listed the next would land in
            // index 20, so production stops there.
            if (buildings[selectedItem][10] >= 9) {
                return;
            }

            if (freeSlot >= 0) {
                actors[freeSlot][1] = randomX;
                // New units appear one tile below the building's anchor cell.
                actors[freeSlot][2] = randomY + 1;
                actors[freeSlot][0] = 5;
                actors[freeSlot][3] = kind;
                actors[freeSlot][4] = playerSide;
                if (mode) {
                    actors[freeSlot][5] = unitTypes[kind][1] + damageBonus[7] * playerStats[3];
                } else {
                    actors[freeSlot][5] = unitTypes[kind][1];
                }
                actors[freeSlot][6] = 0;
                actors[freeSlot][7] = 0;
                actors[freeSlot][8] = 0;
                actors[freeSlot][9] = 0;
                actors[freeSlot][10] = 0;
                actors[freeSlot][11] = 0;
                actors[freeSlot][12] = 0;
                actors[freeSlot][13] = 0;
                if (!mode) {
                    actors[freeSlot][14] = -1;
                    actors[freeSlot][15] = focusIndex;
                }
                findTarget(actors[freeSlot][1], actors[freeSlot][2], 3, 10, actors[freeSlot][4], 0, 4);
                gold -= unitTypes[kind][16];
                goldDebt += unitTypes[kind][15];
                redrawNeeded = true;
                actors[freeSlot][19] = unitTypes[kind][22];
                buildings[selectedItem][11 + buildings[selectedItem][10]] = freeSlot;
                buildings[selectedItem][10]++;
            }
        }
    }

    private static int getDirection(int deltaX, int deltaY) {
        int direction;

        // A horizontal difference wins over a vertical one. 1 and 3 mark positive and negative x,
        // 2 marks positive y, and 0 covers negative y or no difference.
        if (deltaX > 0) {
            direction = 1;
        } else if (deltaX < 0) {
            direction = 3;
        } else if (deltaY > 0) {
            direction = 2;
        } else {
            direction = 0;
        }

        return direction;
    }

    private void updateTarget(int mode, int index, int cursorX, int cursorY) {
        if (actors[index][19] != 0) {
            return;
        }

        int distance = moveCost(actors[index][1], actors[index][2], cursorX, cursorY);
        short auraN = unitTypes[actors[index][3]][19];
        short auraNE = unitTypes[actors[index][3]][18];
        actors[index][20] = 0;

        // mode 1 forces a fresh order, dropping the old move goal and target.
        if (actors[index][9] <= 0 || mode == 1) {
            actors[index][17] = -1;
            actors[index][18] = -1;
            actors[index][8] = 0;
            actors[index][9] = 0;

            if (occupancy[cursorX][cursorY] >= 16384) {
                // Only enemies, and buildings of sides below 3, are taken as the [9] target, and
                // only if the distance is at least unitTypes[type][18].
                if (actors[occupancy[cursorX][cursorY] - 16384][4] != actors[index][4] && auraNE <= distance) {
                    actors[index][9] = occupancy[cursorX][cursorY];
                }
            } else if (occupancy[cursorX][cursorY] >= 4096 && occupancy[cursorX][cursorY] < 8192 && buildings[occupancy[cursorX][cursorY] - 4096][4] != actors[index][4] && buildings[occupancy[cursorX][cursorY] - 4096][4] < 3 && auraNE <= distance) {
                actors[index][9] = occupancy[cursorX][cursorY];
            }
        }

        // A cell within range [19] is attacked directly unless it is closer than range [18].
        // Otherwise the unit is sent to walk to the cell.
        if (auraN >= distance && occupancy[cursorX][cursorY] > 0) {
            if (auraNE > distance) {
                return;
            }
            actors[index][8] = occupancy[cursorX][cursorY];
        } else {
            if (cursorX < 0 || cursorY < 0) {
                return;
            }

            actors[index][17] = cursorX;
            actors[index][18] = cursorY;
            actors[index][21] = 1;
        }
    }

    private static void buildStructure(int type) {
        if (gold >= unitTypes[type][16]) {
            gold -= unitTypes[type][16];
            redrawNeeded = true;
            if (pendingBuild >= 0) {
                buildings[pendingBuild][3] = type;
                buildings[pendingBuild][4] = playerSide;
                buildings[pendingBuild][8] = unitTypes[type][1];
                buildings[pendingBuild][5] = 0;
                buildings[pendingBuild][6] = 1;
                buildings[pendingBuild][7] = 1;
                buildings[pendingBuild][10] = 0;
                ++menuCursor;

                // Repaints the 3x3 tile area at the building's anchor so the new type shows at
                // once.
                for (int x = 0; x < 3; ++x) {
                    for (int y = 0; y < 3; ++y) {
                        drawTileAt(tileData, fontSmall, buildings[pendingBuild][1] + x, buildings[pendingBuild][2] + y);
                    }
                }
            }
        }
    }

    private static int getTargetPriority(int index) {
        // A result of 0 means the unit is not part of the current selection. Only units with a
        // result above 0 receive move or attack orders.
        switch (blocked) {
            case 0:
                if (actors[index][14] == focusIndex) {
                    return 1;
                } else if (actors[index][15] == focusIndex) {
                    return 2;
                }
                break;
            case 1:
                if (actors[index][14] == focusIndex) {
                    return 1;
                }
                break;
            case 2:
            case 3:
                // Filter 2 keeps units of type 1 and filter 3 keeps units of type 2.
                if (actors[index][15] == focusIndex && actors[index][3] == 1 + blocked - 2) {
                    return 1;
                }
                break;
            case 4:
                if (index == bossTarget) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private void updateEffects() {
        if (animState[0] >= 0) {
            int x = actors[playerIndex][1];
            int y = actors[playerIndex][2];

            // 19 is the height of the HUD bar above the map
            effectSprites.drawAnimFrame(graphics, animState[3], animState[2], (x << 4) - cameraX + 8, (y << 4) - cameraY + 8 + 19, 0, 0, 0);
            ++animState[2];
            // When the frame counter reaches the length in animState[1], the effect is applied
            // once. It then resets to -1, so later calls draw nothing.
            if (animState[2] >= animState[1]) {
                short r = animFrames[animState[0]][7];
                // A positive value in animFrames[..][7] targets playerSide. Any other value
                // targets side 1.
                this.findTarget(x, y, animFrames[animState[0]][4], 11, r, 0, r > 0 ? playerSide : 1);
                animState[2] = 0;
                animState[1] = 0;
                animState[0] = -1;
                animState[3] = -1;
            }
        }
    }
}
