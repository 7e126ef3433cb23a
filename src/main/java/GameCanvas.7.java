import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    static Graphics graphics;

    public static String text;

    public static int[] counters = new int[3];

    static boolean dirty;

    static volatile boolean running;

    static int state;

    static long lastTime;

    static int keysPressed;

    static int keyDown;

    static int lastKey;

    static boolean dirty2;

    static int seed = (int) System.currentTimeMillis();

    public static long elapsed;

    static final int[] cheatMasks = {
        0x20000, 0x80, 0x2, 0x8, 0x200, 0x40000
    };

    public static boolean finished;

    public static boolean flagZ;

    public static boolean flagA;

    public static boolean soundOn;

    static int currentSound = -1;

    static final int[] levelDelays = { 12000, 23000 };

    static short[] damageBonus;

    static int[][] triggers;

    static int[] flags;

    static int[][] commands;

    static int animFrame = 0;

    static boolean redrawNeeded = true;

    static int[] playerStats;

    static int playerIndex;

    static int menuMode;

    static int[] bonusList;

    static int targetX;

    static int targetY;

    static int playerSide = 0;

    static int turnCounter;

    static SpriteSheet uiSprites;

    static SpriteSheet[] fonts;

    static SpriteSheet[] characterImages;

    // Grid cell contents: 16384 + actor index, 4096 + building index, or other map values.
    static short[][] occupancy;

    static byte[][] blockedMap;

    static short[][] unitTypes;

    static int[][] buildings;

    static int[][] actors;

    static int[][] effects;

    static int mapWidth;

    static int mapHeight;

    static int goldDebt;

    static int cinematic = 0;
    static int focusUnit = -1;
    static int blinkFrame = 0;
    static int countdownActive = 0;
    static int countdownTicks = 0;

    /**
     * Indexed by search radius 0 to 9; findTarget adds it to the span allowed on each ring.
     */
    static byte[] moveRangeByCost = {
        0, 1, 1, 1, 1, 2, 2, 3, 4, 4
    };

    static boolean fullMode;

    static int ownedCount;

    static int selectedUnit = -1;

    // Per building footprint: width, height and a third value, three entries each.
    static final int[] footprintSizes = {
        3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 2, 2, 16, 2, 3, 19, 2, 3, 19, 3, 3, 13
    };

    private static void updateAnimation(int animObj) {
        boolean paused = false;
        // A unit in state 2 holds frame 0, tick 0 while field 16 is positive.
        if (actors[animObj][7] == 2 && actors[animObj][16] > 0
                && actors[animObj][10] == 0 && actors[animObj][11] == 0) {
            paused = true;
        }
        if (!paused) {
            int t = actors[animObj][3];
            short img = unitTypes[t][20];
            short animOffset = unitTypes[t][21];
            // The row is (state << 2) + direction + offset. The return value is how many ticks the
            // current frame lasts, and 0 means a still image, in which case the counters are left
            // alone.
            int frameIndex = characterImages[img].getFrameIndex(
                (actors[animObj][7] << 2) + actors[animObj][6] + animOffset,
                actors[animObj][10]);
            if (frameIndex == 0) {
                return;
            }

            // With a frame length of 3, field 11 counts 1, 2, 3 and the frame advances on the
            // third update, wrapping to 0 after the last frame.
            actors[animObj][11]++;
            if (frameIndex <= actors[animObj][11]) {
                actors[animObj][11] = 0;
                actors[animObj][10]++;
                if (actors[animObj][10] >=
                    characterImages[img].getAnimLength(
                        (actors[animObj][7] << 2) + actors[animObj][6] +
                         animOffset * 12)) {
                    actors[animObj][10] = 0;
                }
            }
        }
    }

    // Approximate walking distance between two cells, penalising long diagonals.
    private static int moveCost(int x1, int y1, int x2, int y2) {
        int strategyCost = 0;
        int distance = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        int diagonal;
        if ((diagonal = Math.min(Math.abs(x2 - x1), Math.abs(y2 - y1))) == 0) {
            return distance;
        }
        // Chebyshev distance plus 1 or 2 once the diagonal part reaches a threshold. (0,0) to
        // (4,3) gives distance 4 and diagonal 3, so cost 6; (0,0) to (3,2) costs 4. Straight lines
        // and distances over 9 cost the plain distance.
        switch (distance) {
        case 1:
        case 2:
        case 3:
        case 4:
            if (diagonal < 2) {
                strategyCost = distance;
            } else if (diagonal == 2) {
                strategyCost = distance + 1;
            } else if (diagonal > 2) {
                strategyCost = distance + 2;
            }
            break;
        case 5:
        case 6:
            if (diagonal < 3) {
                strategyCost = distance;
            } else if (diagonal == 3) {
                strategyCost = distance + 1;
            } else if (diagonal > 3) {
                strategyCost = distance + 2;
            }
            break;
        case 7:
            if (diagonal < 4) {
                strategyCost = distance;
            } else if (diagonal == 4) {
                strategyCost = distance + 1;
            } else if (diagonal > 4) {
                strategyCost = distance + 2;
            }
            break;
        case 8:
        case 9:
            if (diagonal < 5) {
                strategyCost = distance;
            } else if (diagonal == 5) {
                strategyCost = distance + 1;
            } else if (diagonal > 5) {
                strategyCost = distance + 2;
            }
            break;
        default:
            break;
        }
        if (distance > 9) strategyCost = distance;
        return strategyCost;
    }

    // Applies the action to one cell; returns true when the cell is accepted as target.
    private boolean tryAction(int startX, int startY, int x, int y, int action, int maxRange, int moveRange, int side) {
        boolean candidate = false;
        switch (action) {
        case 0:
        case 2:
            candidate = occupancy[x][y] == maxRange;
            break;
        case 1:
            // The unit or building must be on a side other than maxRange and below 3. Buildings
            // also need a nonzero type index in field 3.
            candidate = (occupancy[x][y] >= 16384 &&
                             actors[occupancy[x][y] - 16384][4] != maxRange &&
                             actors[occupancy[x][y] - 16384][4] < 3) ||
                         (occupancy[x][y] >= 4096 && occupancy[x][y] < 8192 &&
                          buildings[occupancy[x][y] - 4096][4] != maxRange &&
                          buildings[occupancy[x][y] - 4096][4] < 3 &&
                          buildings[occupancy[x][y] - 4096][3] != 0);
            break;
        case 10:
            // Only cells marked 1 or 3 are processed. The cell becomes 2, and its in-map
            // neighbours still at 1 become 3, so a cell already at 2 is never reset.
            if (blockedMap[x][y] != 1 && blockedMap[x][y] != 3) {
                break;
            }
            for (int ax = x - 1; ax <= x + 1; ++ax) {
                for (int ay = y - 1; ay <= y + 1; ++ay) {
                    if (ax >= 0 && ay >= 0 && ay < mapHeight &&
                            ax < mapWidth && blockedMap[ax][ay] == 1) {
                        blockedMap[ax][ay] = 3;
                    }
                }
            }
            blockedMap[x][y] = 2;
            break;
        case 11:
            if (occupancy[x][y] >= 16384) {
                // Side 4 matches every side.
                if (actors[occupancy[x][y] - 16384][4] == side || side == 4) {
                    changeHealth(occupancy[x][y] - 16384, maxRange);
                }
            }
            break;
        case 12:
            // Codes 8192 to 16383 are damaged whatever the side.
            if ((occupancy[x][y] >= 16384 &&
                    (actors[occupancy[x][y] - 16384][4] == side || side == 4)) ||
                    (occupancy[x][y] >= 4096 && occupancy[x][y] < 8192 &&
                    (buildings[occupancy[x][y] - 4096][4] == side ||
                    side == 4)) || (occupancy[x][y] >= 8192 && occupancy[x][y] < 16384)) {
                applyDamage(maxRange, occupancy[x][y]);
            }
            break;
        default:
            break;
        }
        // Only actions below 10 can accept a cell. findTarget with action 10, 11 or 12 therefore
        // never stops early and applies the action to every cell it visits.
        if (candidate && action < 10) {
            // A moveRange of 0 accepts any candidate. Otherwise the cell must differ from the
            // start and lie at least moveRange away by moveCost, so nearer cells are skipped.
            if (moveRange == 0 || ((startX != x || startY != y) && moveCost(startX, startY, x, y) >= moveRange)) {
                targetX = x;
                targetY = y;
                return true;
            }
        }
        return false;
    }

    // Searches rings around the centre cell; the first accepted cell ends up in targetX/targetY.
    private void findTarget(int centerX, int centerY, int radius, int action, int value, int minRange, int side) {
        targetX = -1;
        targetY = -1;
        // By default the outermost row and column on each side are left out of the search.
        int minX = 1;
        int maxX = mapWidth - 1;
        int minY = 1;
        int maxY = mapHeight - 1;
        if (centerX < 1) {
            minX = 0;
            maxX = 1;
        } else if (centerX >= mapWidth - 1) {
            minX = mapWidth - 1;
            maxX = 1;
        } else if (centerY < 1) {
            minY = 1;
            maxY = 0;
        } else if (centerY >= mapHeight - 1) {
            minY = mapHeight - 1;
            maxY = mapHeight;
        }
        // Action 0 always looks for cells whose occupancy equals 0, the value written when a unit
        // leaves a cell.
        if (action == 0) {
            value = 0;
        }
        int skewLimit = 0;
        // Radii above 9 fall outside moveRangeByCost and use the radius itself as the skew. A
        // negative radius leaves the skew at 0 and searches only the centre.
        if (radius > 9) {
            skewLimit = radius;
        } else if (radius >= 0) {
            skewLimit = moveRangeByCost[radius];
        }
        // The centre is tried first and is not bounds-checked.
        if (tryAction(centerX, centerY, centerX, centerY, action, value, minRange, side)) {
            return;
        }
        if (radius > 0) {
            int ringIndex = 1;
            // Ring 1 starts at ox -1, oy 0, and later rings restart at ox = -ring, oy = -ring + 1.
            // Top and bottom rows are tried first, corners included, then the left and right
            // columns without corners, so a nearer ring always wins.
            for (int ox = -1, oy = 0; ringIndex <= radius;) {
                if (ox <= ringIndex) {
                    // Each side of a ring is trimmed to |offset| <= radius - ring + skewLimit,
                    // which rounds off the corners. With radius 3, skewLimit is 1, so ring 1 spans
                    // offsets up to 3 and ring 3 only up to 1, and the corners of ring 3 are never
                    // tried.
                    if (ox >= -radius + ringIndex - skewLimit &&
                            ox <= radius - ringIndex + skewLimit) {
                        int tx = centerX + ox;
                        if (tx >= minX && tx < maxX) {
                            if (centerY - ringIndex >= minY && tryAction(centerX, centerY, tx, centerY - ringIndex, action, value, minRange, side)) {
                                return;
                            }
                            int ty = centerY + ringIndex;
                            if (ty < maxY && tryAction(centerX, centerY, tx, ty, action, value, minRange, side)) {
                                return;
                            }
                        }
                    }
                    ox++;
                    continue;
                }
                if (oy > ringIndex - 1) {
                    ringIndex++;
                    ox = -ringIndex;
                    oy = -ringIndex + 1;
                    continue;
                }
                if (oy >= -radius + ringIndex - skewLimit && oy <= radius - ringIndex + skewLimit) {
                    int ty = centerY + oy;
                    if (ty >= minY && ty < maxY) {
                        if (centerX - ringIndex >= minX && tryAction(centerX, centerY, centerX - ringIndex, ty, action, value, minRange, side)) {
                            return;
                        }
                        int tx = centerX + ringIndex;
                        if (tx < maxX && ty >= minY && tryAction(centerX, centerY, tx, ty, action, value, minRange, side)) {
                            return;
                        }
                    }
                }
                oy++;
            }
        }
    }

    // delta is a percentage of the unit type's maximum health.
    private void changeHealth(int actorID, int delta) {
        if (actors[actorID][0] != 0) {
            int maxHP = 0;
            // Multiplying before dividing keeps small percentages. Integer division truncates
            // toward zero, so -10 percent of 45 is -4.
            delta *= unitTypes[actors[actorID][3]][1];
            delta /= 100;
            // Units with field 14 >= 0 get a cap raised by damageBonus[7] * playerStats[3].
            // Spawned units start at -1 and do not.
            if (actors[actorID][14] >= 0) {
                maxHP += damageBonus[7] * playerStats[3];
            }
            actors[actorID][5] += delta;
            if (actors[actorID][5] > unitTypes[actors[actorID][3]][1] + maxHP) {
                actors[actorID][5] = unitTypes[actors[actorID][3]][1] + maxHP;
            }
            // Reaching 0 or below removes the unit.
            if (actors[actorID][5] <= 0) {
                removeUnit(actorID, -1);
            }
        }
    }

    private void updateUnit(int u) {
        int myState = actors[u][7];
        short sightRange = unitTypes[actors[u][3]][23];
        short attackRange = unitTypes[actors[u][3]][19];
        short moveRange = unitTypes[actors[u][3]][18];
        // This is the radius of the action-10 pass: 3 around the player's own unit and 2 around
        // others.
        int maxRange = u == playerIndex ? 3 : 2;
        if (actors[u][4] == playerSide && actors[u][7] == 1) {
            findTarget(actors[u][1], actors[u][2], maxRange, 10, actors[u][4], 0, 4);
        }
        // Field 9 holds an ordered target as an occupancy code. Without one, the unit picks the
        // nearest enemy within sight.
        if (actors[u][9] <= 0) {
            actors[u][8] = 0;
            if (actors[u][4] != playerSide || actors[u][7] != 1) {
                findTarget(actors[u][1], actors[u][2], sightRange, 1,
                            actors[u][4], moveRange, 4);
                if (targetX >= 0 && targetY >= 0) {
                    // Out of attack range, the unit moves toward the target. In range, field 8
                    // gets the raw occupancy code, state becomes 2 and the unit turns to face it.
                    if (attackRange < moveCost(actors[u][1], actors[u][2], targetX, targetY)) {
                        if (occupancy[targetX][targetY] >= 16384) {
                            int attackID2 = occupancy[targetX][targetY] - 16384;
                            if (actors[attackID2][4] < 3 &&
                                    actors[attackID2][4] != actors[u][4]) {
                                updateTarget(9, u, targetX, targetY);
                            }
                        } else if (occupancy[targetX][targetY] >= 4096 && occupancy[targetX][targetY] < 8192) {
                            int attackID2 = occupancy[targetX][targetY] - 4096;
                            if (buildings[attackID2][4] < 3
                                    && buildings[attackID2][4] != actors[u][4]) {
                                updateTarget(10, u, targetX, targetY);
                            }
                        }
                    } else {
                        short attackID2 = occupancy[targetX][targetY];
                        if (actors[u][9] <= 0 || actors[u][9] == attackID2) {
                            actors[u][8] = attackID2;
                            actors[u][7] = 2;
                            actors[u][6] = getDirection(targetX - actors[u][1], targetY - actors[u][2]);
                        }
                    }
                } else if (actors[u][8] >= 16384 && actors[u][7] == 2) {
                    actors[u][7] = 0;
                    actors[u][8] = -1;
                }
            }
        } else {
            int eid = actors[u][9];
            int hp = 0;
            boolean inRange = false;
            if (eid >= 16384) {
                eid -= 16384;
                targetX = actors[eid][1];
                targetY = actors[eid][2];
                hp = actors[eid][5];
                if (attackRange >= moveCost(actors[u][1], actors[u][2], targetX, targetY)) {
                    inRange = true;
                }
            } else if (eid >= 4096 && eid < 8192 &&
                              buildings[eid - 4096][3] != 0) {
                eid -= 4096;
                targetX = buildings[eid][1];
                targetY = buildings[eid][2];
                hp = buildings[eid][5];
                // Buildings are anchored at their top-left cell. A 3 by 3 building at (10,10) with
                // attackRange 1 can be hit from x and y 9 to 13.
                int w = footprintSizes[unitTypes[buildings[eid][3]][21] * 3] - 1;
                int h = footprintSizes[unitTypes[buildings[eid][3]][21] * 3 + 1] - 1;
                if (actors[u][1] >= targetX - attackRange && actors[u][1] <= targetX + attackRange + w) {
                    if (actors[u][2] >= targetY - attackRange && actors[u][2] <= targetY + attackRange + h) {
                        inRange = true;
                    }
                }
            }
            if (hp > 0) {
                if (!inRange) {
                    updateTarget(1, u, targetX, targetY);
                } else {
                    actors[u][8] = actors[u][9];
                    actors[u][7] = 2;
                    actors[u][6] = getDirection(targetX - actors[u][1], targetY - actors[u][2]);
                }
            } else {
                actors[u][8] = 0;
                actors[u][9] = 0;
                actors[u][7] = 0;
            }
        }
        // Timers reset only on entering state 2, not while staying in it.
        if (actors[u][7] == 2 && myState != 2) {
            resetUnitTimers(u);
        }
    }

    private static void activateGroup(int groupID) {
        // -1 means no group.
        if (groupID == -1) return;
        for (int c = 0; c < commands.length; c++) {
            // Field 10 is -1 for an idle command. Activation starts its counter at 0, and commands
            // already running are left alone.
            if (commands[c][4] == groupID && commands[c][10] == -1) {
                commands[c][10] = 0;
            }
        }
    }

    // Counts down active commands and runs each one when its delay has passed.
    private void updateCommands() {
        for (int c = 0; c < commands.length; c++) {
            if (commands[c][10] >= 0) {
                // Field 9 is the delay, and a delay of 0 runs on the first update. The counter
                // only advances while menuMode is 0, so an open message box freezes scripts. A
                // command runs once and then returns to -1.
                if (commands[c][9] <= commands[c][10]) {
                    executeCommand(c);
                    commands[c][10] = -1;
                } else if (menuMode == 0) {
                    commands[c][10]++;
                }
            }
        }
    }

    private void executeCommand(int c) {
        int x = commands[c][1];
        int y = commands[c][2];
        // Command coordinates are in pixels, 16 per cell, so 40 becomes cell 2. Case 15 passes the
        // raw pixel values.
        x /= 16;
        y /= 16;
        switch (commands[c][3]) {
        case 0:
            for (int i = 0; i < triggers.length; ++i) {
                if (triggers[i][3] == commands[c][5]) {
                    triggers[i][4] = commands[c][6];
                    // Value 3 only stores the trigger state. Any other value switches to state 8,
                    // and 0 also focuses the scripted unit.
                    if (commands[c][6] != 3) {
                        if (commands[c][6] == 0) {
                            focusUnit = commands[c][5];
                            blinkFrame = uiSprites.animLengths[12];
                        }
                        updateMenuScroll();
                        state = 8;
                    }
                    break;
                }
            }
            break;
        case 1:
            fullMode = commands[c][5] == 0;
            turnCounter = 0;
            state = 4;
            break;
        case 2:
            for (int count = 0; count < commands[c][5]; count++) {
                int actorID = -1;
                // Spawning stops at 12 owned units. The descending loop keeps the lowest free slot
                // from 0 to 28.
                if (ownedCount >= 12) {
                    break;
                }
                for (int i = 28; i >= 0; --i) {
                    if (actors[i][0] == 0) {
                        actorID = i;
                    }
                }
                if (actorID >= 0) {
                    // Each unit goes on the nearest empty cell within radius 5 of the command
                    // point. If none is free, the slot stays unused.
                    findTarget(x, y, 5, 0, 0, 0, 4);
                    if (targetX >= 0 && targetY >= 0) {
                        actors[actorID][0] = 5;
                        actors[actorID][1] = targetX;
                        actors[actorID][2] = targetY;
                        actors[actorID][3] = commands[c][7];
                        actors[actorID][4] = commands[c][8];
                        actors[actorID][5] = unitTypes[commands[c][7]][1];
                        actors[actorID][6] = 0;
                        actors[actorID][7] = 0;
                        actors[actorID][8] = 0;
                        actors[actorID][9] = 0;
                        actors[actorID][10] = 0;
                        actors[actorID][11] = 0;
                        actors[actorID][12] = 0;
                        actors[actorID][13] = 0;
                        actors[actorID][14] = -1;
                        actors[actorID][24] = 1;
                        actors[actorID][15] = commands[c][6];
                        // bonusList counts units per group id from field 15.
                        bonusList[actors[actorID][15]]++;
                        occupancy[targetX][targetY] = (short) (actorID + 16384);
                        clearPath(actorID);
                        setLastPos(actorID, actors[actorID][1], actors[actorID][2]);
                        ownedCount++;
                    }
                }
            }
            break;
        case 3: {
            int tx = 0;
            int ty = 0;
            // -1 in field 6 targets the command cell; any other value targets the player unit's
            // position. A field 7 of 0 sends units through updateTarget, otherwise through
            // moveUnit.
            if (commands[c][6] == -1) {
                tx = x;
                ty = y;
            } else {
                tx = actors[playerStats[0]][1];
                ty = actors[playerStats[0]][2];
            }
            for (int i = 0; i < 28; ++i) {
                if (actors[i][0] > 0 && actors[i][4] != playerSide && actors[i][15] == commands[c][5]) {
                    if (commands[c][7] == 0) {
                        updateTarget(1, i, tx, ty);
                    } else {
                        moveUnit(i, x, y);
                    }
                }
            }
            break;
        }
        case 6:
            flags[commands[c][6]] = commands[c][5];
            flags[commands[c][7]] = commands[c][5];
            flags[commands[c][8]] = commands[c][5];
            break;
        case 9:
            switch (commands[c][5]) {
            case 1:
                for (int i = 0; i < 28; ++i) {
                    if (actors[i][0] > 0 && actors[i][15] == commands[c][6]) {
                        occupancy[actors[i][1]][actors[i][2]] = 0;
                        actors[i][0] = 0;
                        if (actors[i][15] >= 0) {
                            bonusList[actors[i][15]]++;
                        }
                    }
                }
                break;
            case 3: {
                int playerID = playerStats[0];
                int pX = actors[playerID][1];
                int pY = actors[playerID][2];
                occupancy[pX][pY] = 0;
                playerStats[0] = -1;
                actors[playerID][2] = 0;
                break;
            }
            case 4:
                for (int i = 0; i < effects.length; ++i) {
                    if (effects[i][4] == commands[c][6]) {
                        effects[i][0] = 0;
                        break;
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 12: {
            int pullID = -1;
            switch (commands[c][5]) {
            case 0:
                pullID = playerStats[0];
                break;
            case 1:
                // Every matching unit is selected in turn, so the last one in slot order keeps the
                // message.
                for (int i = 0; i < 28; ++i) {
                    if (actors[i][0] > 0 && actors[i][15] == commands[c][6]) {
                        selectUnit(i, commands[c][7]);
                    }
                }
                return;
            case 2:
                if (occupancy[x][y] >= 16384) {
                    pullID = occupancy[x][y] - 16384;
                } else {
                    return;
                }
                break;
            default:
                return;
            }
            selectUnit(pullID, commands[c][7]);
            break;
        }
        case 13:
            findTarget(x, y, commands[c][5], 10, 0, 0, 4);
            break;
        case 14:
            if (commands[c][5] == 0) {
                centerCameraOn(x, y);
            }
            break;
        case 15:
            spawnParticle(commands[c][5], commands[c][1], commands[c][2], commands[c][6]);
            break;
        case 16:
            // -2 in fields 6 or 7 leaves that value unchanged. A field 5 of -2 addresses the unit
            // or building on the command cell; otherwise every unit whose group matches field 5 is
            // changed.
            if (commands[c][5] == -2) {
                if (occupancy[x][y] >= 16384) {
                    int pullID = occupancy[x][y] - 16384;
                    if (commands[c][6] != -2) {
                        actors[pullID][15] = commands[c][6];
                    }
                    if (commands[c][7] != -2) {
                        actors[pullID][4] = commands[c][7];
                        if (actors[pullID][4] == playerSide) {
                            // A unit that joins the player's side adds field 15 of its type to
                            // goldDebt.
                            goldDebt += unitTypes[actors[pullID][3]][15];
                        }
                    }
                } else if (occupancy[x][y] >= 4096 && occupancy[x][y] < 8192) {
                    int pullID = occupancy[x][y] - 4096;
                    if (commands[c][7] != -2) {
                        buildings[pullID][4] = commands[c][7];
                    }
                }
            } else {
                for (int i = 0; i < 29; ++i) {
                    if (actors[i][0] > 0 && actors[i][15] == commands[c][5]) {
                        if (commands[c][6] != -2) {
                            actors[i][15] = commands[c][6];
                        }
                        if (commands[c][7] != -2) {
                            actors[i][4] = commands[c][7];
                            if (actors[i][4] == playerSide) {
                                goldDebt += unitTypes[actors[i][3]][15];
                            }
                        }
                        redrawNeeded = true;
                    }
                }
            }
            break;
        case 17:
            cinematic = commands[c][5];
            if (commands[c][5] == 1) {
                redrawNeeded = true;
            }
            break;
        case 19:
            countdownActive = commands[c][5];
            if (countdownActive == 1) {
                // Each unit of the value is eight ticks, so 30 gives 240.
                countdownTicks = commands[c][6] * 8;
            }
            break;
        default:
            break;
        }
    }

    private static void selectUnit(int unitID, int animID) {
        selectedUnit = unitID;
        actors[unitID][22] = animID;
        // menuMode 2 stops the command counters until drawSelection closes the box.
        menuMode = 2;
    }

    // Draws the message box of the selected unit and closes it on the confirm keys.
    private void drawSelection() {
        if (selectedUnit < 0) {
            return;
        }
        int height;
        // The box is the measured text height plus 13 and is never negative. It is drawn up from
        // the bottom of a 128-pixel screen.
        if ((height = measureText(fonts[0], uiSprites, 7,
                              actors[selectedUnit][22], 107) + 13) < 0) {
            height = 0;
        }
        int tx;
        // The portrait is 66 for side 1, 62 for the player's unit, and 63 plus the category for
        // others.
        if (actors[selectedUnit][4] == 1) {
            tx = 66;
        } else if (selectedUnit == playerStats[0]) {
            tx = 62;
        } else {
            tx = 63 + getUnitCategory(actors[selectedUnit][3]);
        }
        setColor(255);
        graphics.fillRect(0, 128 - height, 128, height + 3);
        uiSprites.drawAnimation(graphics, tx, 1, 128 - height + 2, 0, 0, 0);
        drawText(graphics, fonts[0], uiSprites, 7,
                  actors[selectedUnit][22], 18, 128 - height + 2, 107, 8);
        // The prompt appears once animFrame passes 5.
        if (animFrame > 5) {
            setColor(0);
            graphics.fillRect(118, 118, 8, 8);
            drawLabel(graphics, fonts[0], "5", 119, 117, 9);
        }
        // Key mask 0x4020 closes the box, lets command counters run again and forces a redraw.
        if ((keysPressed & 0x4020) != 0) {
            menuMode = 0;
            redrawNeeded = true;
            selectedUnit = -1;
        }
    }
}
