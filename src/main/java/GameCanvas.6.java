import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields. Drawing assumes a 128 by 128 screen with the map area
 * starting at y 19.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    static Graphics graphics;
    public static String message;
    static boolean running;
    static boolean paused;
    static int screen;
    static int previousScreen;
    static int keysHeld;
    static int keysPressed;
    static int menuSelection;
    static int menuTop;
    public static long startTime;
    public static int selectedUnit = -1;
    public static int selectedBuilding = -1;
    static final int[] keyMasks = {131072, 128, 2, 8, 512, 262144};
    static int lastKey;
    public static boolean soundEnabled;
    public static boolean playerInvulnerable;
    public static boolean vibrationEnabled;
    public static boolean lightsEnabled;
    static int[][] unitPaths;
    static int[] pathProgress;
    static int[] unitTargets;
    static short[] upgradeBonus;
    static int[][] objectives;
    static int blinkTick = 0;
    static boolean needsRedraw = true;
    static int[] heroStats;
    static int dialogState;
    static int foundX;
    static int foundY;
    static int playerSide = 0;
    static int frameCount;
    static SpriteSheet tileSprites;
    static SpriteSheet uiSprites;
    static SpriteSheet[] fonts;
    static SpriteSheet buildingSprites;
    static SpriteSheet effectSprites;
    static byte[][] mapTiles;
    static short[][] unitMap;
    static byte[][] fogMap;
    static short[][] unitTypes;
    static int[][] buildings;
    static int[][] units;
    static int mapMaxX;
    /**
     * Scroll offset in pixels. World pixels minus these give screen pixels, with the map drawn 19
     * px below the top of the screen.
     */
    static int sx = 68;
    static int sy = 700;
    /**
     * Cursor tile. Health bars are drawn only for the object on this tile.
     */
    static int movX = 4;
    static int movY = 4;
    static int[][] hints;
    static int[][] projectiles;
    static int listScroll = 0;
    static int listCount = 0;
    static int highlightedObjective = -1;
    static int highlightFrame = 0;
    static int timerActive = 0;
    static int timeLeft = 0;
    static int[][] mapObjects;
    static int mapObjectCount;
    static boolean showBriefing = false;
    // Footprint per building kind: width, height and a third value, in tiles.
    static final int[] buildingSizes = {3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 2, 2, 16, 2, 3, 19, 2, 3, 19,
            3, 3, 13};

    private void drawActiveUnit(int unit) {
        // A unit whose column 19 is not zero is still in training and is not drawn.
        if (units[unit][19] == 0) {
            drawUnit(graphics, unit);
            drawUnitHealthBar(unit);
        }
    }

    private void updateProjectiles() {
        int targetX = 0;
        int targetY = 0;
        for (int index = 0; index < projectiles.length; index++) {
            if (projectiles[index][0] != 0) {
                int target;
                // Ids from 16384 are units, ids from 4096 to 8191 are buildings.
                if (projectiles[index][2] >= 16384) {
                    target = projectiles[index][2] - 16384;
                    // Tile times 16 plus 8 is the pixel centre of the target's tile.
                    targetX = units[target][1] * 16 + 8;
                    targetY = units[target][2] * 16 + 8;
                } else if (projectiles[index][2] >= 4096 && projectiles[index][2] < 8192) {
                    target = projectiles[index][2] - 4096;
                    targetX = buildings[target][1] * 16 + 8;
                    targetY = buildings[target][2] * 16 + 8;
                }
                // A hit counts once both axes fall in the target's 16 px tile, not on an exact
                // pixel match. Zeroing x frees the slot.
                if (projectiles[index][0] / 16 == targetX / 16 && projectiles[index][1] / 16 == targetY / 16) {
                    applyHit(projectiles[index][3], projectiles[index][2]);
                    projectiles[index][0] = 0;
                } else {
                    setColor(0);
                    graphics.drawLine(projectiles[index][0] - sx, projectiles[index][1] - sy + 19,
                            projectiles[index][0] + projectiles[index][6] - sx,
                            projectiles[index][1] + projectiles[index][7] - sy + 19);
                    // Each frame closes half the remaining distance and then 2 more pixels on each
                    // axis. From x 0 to a target at 104 this gives 54, then 81, so it reaches the
                    // target tile in a few frames.
                    projectiles[index][0] += (targetX - projectiles[index][0]) / 2;
                    projectiles[index][1] += (targetY - projectiles[index][1]) / 2;
                    if (projectiles[index][0] < targetX) {
                        projectiles[index][0] += 2;
                    }
                    if (projectiles[index][0] > targetX) {
                        projectiles[index][0] -= 2;
                    }
                    if (projectiles[index][1] < targetY) {
                        projectiles[index][1] += 2;
                    }
                    if (projectiles[index][1] > targetY) {
                        projectiles[index][1] -= 2;
                    }
                }
            }
        }
    }

    /**
     * Only the first active hint is shown each frame. Pressing a 0x4020 key clears it, ends the
     * dialog state and forces a redraw.
     */
    private static void drawHint() {
        for (int index = 0; index < hints.length; index++) {
            if (hints[index][3] == 0) {
                continue;
            }
            int x = hints[index][0] - sx;
            int y = hints[index][1] - sy + 25;
            int style = 7;
            // A hint placed above and left of the view gets style 4 and no pointer animation.
            if (x < 0 && y < 0) {
                style = 4;
            } else {
                uiSprites.drawAnimFrame(graphics, 4, blinkTick % 5, x, y, 0, 0, 0);
            }
            int textHeight = measureText(fonts[0], uiSprites, style, hints[index][2], 124) + 13;
            if (textHeight < 0) {
                textHeight = 0;
            }
            graphics.setClip(0, 0, 128, 128);
            setColor(255);
            graphics.fillRect(0, 128 - textHeight - 3, 128, textHeight + 6);
            drawWrappedText(graphics, fonts[0], uiSprites, style, hints[index][2], 1, 128 - textHeight + 0, 124, 8);
            dialogState = 2;
            // blinkTick runs 0 to 9, so the prompt blinks in the second half of each cycle.
            if (blinkTick > 5) {
                setColor(0);
                graphics.fillRect(118, 118, 8, 8);
                drawString(graphics, fonts[0], "5", 119, 117, 9);
            }
            if ((keysPressed & 0x4020) != 0) {
                dialogState = 0;
                needsRedraw = true;
                hints[index][3] = 0;
                return;
            }
            break;
        }
    }

    private static void drawTimer() {
        // The timer counts 8 ticks per second and loses one tick per draw. 1000 ticks is 125
        // seconds and shows as 2:05.
        int seconds = timeLeft / 8;
        int minutes = seconds / 60;
        int rest = seconds % 60;
        // Tens and ones are appended separately so seconds always show two digits.
        int tens = rest / 10;
        int ones = rest % 10;
        drawString(graphics, fonts[0], new StringBuffer().append("").append(minutes).append(":").append(tens).append(ones).toString(), 108, 24, 8);
        // The timer stops while a dialog is open, while it is not active, and at zero.
        if (dialogState == 0 && timeLeft > 0 && timerActive == 1) {
            timeLeft--;
        }
    }

    private void applyHit(int attacker, int target) {
        int targetKind = 0;
        int targetIndex = 0;
        int attackerType = 0;
        int attackerHero = -1;
        int attackerIsUnit = 0;
        // Ids outside both ranges leave attacker type 0 and no hero bonus.
        if (attacker >= 16384) {
            int attackerIndex = attacker - 16384;
            attackerType = units[attackerIndex][3];
            attackerHero = units[attackerIndex][14];
            attackerIsUnit = 1;
        } else if (attacker >= 4096 && attacker < 8192) {
            attackerType = buildings[attacker - 4096][3];
        }
        if (target >= 16384) {
            targetIndex = target - 16384;
            targetKind = 0;
        } else if (target >= 4096 && target < 8192) {
            targetIndex = target - 4096;
            targetKind = 1;
        }
        if (targetKind == 0) {
            // Damage against a unit is read from column 7 or 8 of the attacker's row, picked by
            // the target's size class.
            int damage = unitTypes[attackerType][7 + unitTypeSize(units[targetIndex][3])];
            if (attackerHero >= 0) {
                damage += upgradeBonus[1 + unitTypeSize(units[targetIndex][3])] * heroStats[3];
            }
            if (playerInvulnerable && units[targetIndex][4] == playerSide) {
                damage = 0;
            }
            units[targetIndex][5] -= damage;
            if (units[targetIndex][5] < 0) {
                units[targetIndex][5] = 0;
            }
            // Health is clamped at zero, and the alive check in column 0 stops a kill from running
            // twice for the same unit.
            if (units[targetIndex][5] <= 0 && units[targetIndex][0] > 0) {
                // Only a unit attacker is passed on as the killer. Hits from buildings pass -1.
                if (attackerIsUnit != 0) {
                    killUnit(targetIndex, attacker);
                    return;
                }
                killUnit(targetIndex, -1);
                return;
            }
        } else if (targetKind == 1) {
            // A building's damage stage runs from 15 at zero health to 25 at full; with max 400,
            // health 400 gives 25 and 360 gives 24. Only a change of stage redraws the tiles under
            // it. The max in column 1 must not be zero.
            int oldStage = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
            int damage = unitTypes[attackerType][12];
            if (attackerHero >= 0) {
                damage += upgradeBonus[6] * heroStats[3];
            }
            buildings[targetIndex][5] -= damage;
            if (buildings[targetIndex][5] < 0) {
                buildings[targetIndex][5] = 0;
            }
            int newStage = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
            if (newStage != oldStage) {
                // Redraws a 4 by 4 tile block from one tile above and left of the origin, which
                // covers the footprint and its edge.
                for (int dx = -1; dx < 3; dx++) {
                    for (int dy = -1; dy < 3; dy++) {
                        drawTile(mapTiles, tileSprites, buildings[targetIndex][1] + dx, buildings[targetIndex][2] + dy);
                    }
                }
            }
            // Destruction runs only once, while column 0 still marks the building as present.
            if (buildings[targetIndex][5] == 0 && buildings[targetIndex][0] > 0) {
                destroyBuilding(targetIndex);
            }
        }
    }

    private static void drawObjectives() {
        graphics.setClip(0, 0, 128, 128);
        setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 116);
        setColor(0);
        graphics.fillRect(2, 2, 124, 112);
        drawTextRes(graphics, fonts[0], 1, 37, 64, 11, 36);
        graphics.setClip(0, 19, 128, 109);
        if ((keysPressed & 0x404) != 0) {
            if (listScroll > 0) {
                listScroll--;
            }
        } else if ((keysPressed & 0x900) != 0) {
            // Scrolling down stops once no more than two entries remain below the top.
            if (listCount - listScroll > 2) {
                listScroll++;
            }
        } else if ((keysPressed & 0x4020) != 0) {
            // The first select with a pending briefing opens dialog 7. The next select returns to
            // screen 2.
            if (showBriefing && (keysPressed & 0x4020) != 0) {
                startDialog(7, 0);
                showBriefing = false;
            } else if (!showBriefing) {
                screen = 2;
                needsRedraw = true;
            }
        }
        graphics.setClip(0, 5, 128, 108);
        int lineY = 22;
        int length = objectives.length;
        // Two rows are shown from listScroll. Hidden entries with status 3 still use up one of the
        // two slots.
        for (int index = listScroll; index < length && index - listScroll < 2; index++) {
            if (objectives[index][4] != 3) {
                int icon = 0;
                int height = measureText(fonts[0], uiSprites, 7, objectives[index][5], 88);
                drawWrappedText(graphics, fonts[0], uiSprites, 7, objectives[index][5], 20, lineY, 88, 8);
                if (highlightedObjective != index) {
                    switch (objectives[index][4]) {
                        case 0:
                            icon = 61;
                            break;
                        case 2:
                            icon = 60;
                            break;
                        default:
                            break;
                    }
                    uiSprites.drawFrame(graphics, icon, 6, lineY, 0, 0, 0);
                } else {
                    // Plays the highlight animation while highlightFrame counts down to 1, then
                    // holds on the next-to-last frame.
                    uiSprites.drawAnimFrame(graphics, 12, uiSprites.frameCounts[12] - highlightFrame, 6, lineY, 0, 0, 0);
                    if (highlightFrame > 1) {
                        highlightFrame--;
                    }
                }
                // Each shown row takes at least 40 px.
                if (height < 40) {
                    height = 40;
                }
                lineY += height;
            }
        }
        if (blinkTick > 5) {
            graphics.setClip(0, 0, 128, 128);
            drawTextRes(graphics, fonts[0], 1, 38, 64, 126, 6);
        }
        if (listScroll > 0) {
            uiSprites.drawFrame(graphics, 0, 114, 15, 0, 0, 0);
        }
        if (listCount - listScroll > 2) {
            uiSprites.drawFrame(graphics, 2, 114, 103, 0, 0, 0);
        }
        blinkTick++;
        if (blinkTick >= 10) {
            blinkTick = 0;
        }
        drawSoftKeys(-1, -1);
    }

    private static void initObjectiveList() {
        listCount = 0;
        for (int index = 0; index < objectives.length; index++) {
            if (objectives[index][4] == 0 || objectives[index][4] == 2) {
                listCount++;
            }
        }
        listScroll = 0;
        // The list starts at the highlighted objective or the first objective with status 2,
        // whichever comes first among visible entries. Otherwise it starts at 0.
        for (int index = 0; index < objectives.length; index++) {
            if (objectives[index][4] != 3) {
                if (highlightedObjective == index) {
                    listScroll = index;
                    return;
                }
                if (objectives[index][4] == 2) {
                    listScroll = index;
                    return;
                }
            }
        }
    }

    private void drawUnitHealthBar(int unit) {
        // Only the unit on the cursor tile at movX, movY gets a bar.
        if (units[unit][1] == movX && units[unit][2] == movY) {
            int health = units[unit][5];
            short maxHealth = unitTypes[units[unit][3]][1];
            int x = units[unit][1] * 16 + units[unit][12] - sx;
            int y = units[unit][2] * 16 - sy + units[unit][13] + 19 - 11;
            setColor(0);
            if (units[unit][14] >= 0) {
                // A hero's max health includes the upgrade bonus times heroStats[3], the same term
                // used for its damage bonus.
                int heroMaxHealth = maxHealth + upgradeBonus[7] * heroStats[3];
                y -= 5;
                int mana = heroStats[2];
                int maxMana = heroStats[1];
                // The 13 px bar shows at least 1 px while the hero is alive. At 50 of 100 health
                // it is 6 px, which is yellow. maxMana must not be zero.
                int healthWidth = health * 13 / heroMaxHealth;
                if (healthWidth == 0 && health > 0) {
                    healthWidth = 1;
                }
                int manaWidth = mana * 13 / maxMana;
                setColor(8947848);
                graphics.fillRect(x + 2, y - 3, 13, 4);
                setColor(healthWidth > 6 ? 65280 : healthWidth > 3 ? 16776960 : 16711680);
                graphics.fillRect(x + 2, y - 3, healthWidth, 2);
                setColor(6482421);
                graphics.fillRect(x + 2, y, manaWidth, 1);
                return;
            }
            int barY = y - (unitTypeSize(units[unit][3]) == 2 ? 8 : -4);
            // Other units get a 10 px bar: green above 5 px, yellow above 2 px, red otherwise.
            int healthWidth = health * 10 / maxHealth;
            setColor(8947848);
            graphics.fillRect(x + 3, barY, 10, 2);
            setColor(healthWidth > 5 ? 65280 : healthWidth > 2 ? 16776960 : 16711680);
            graphics.fillRect(x + 3, barY, healthWidth, 2);
            setColor(0);
        }
    }

    /**
     * The size class is 1 for types 2 and 10 and 0 for every other type. It offsets the columns of
     * the damage tables.
     */
    private static int unitTypeSize(int type) {
        switch (type) {
            case 1:
            case 3:
            case 9:
                return 0;
            case 2:
            case 10:
                return 1;
            default:
                return 0;
        }
    }

    private void drawMapObjects() {
        // Projectiles are drawn before the objects, so objects paint over them.
        updateProjectiles();
        // Sorting runs only on odd frames, so draw order can be one frame behind after objects
        // move.
        if (frameCount % 2 == 1) {
            sortObjects(0, mapObjectCount - 1);
        }
        for (int index = 0; index < mapObjectCount; index++) {
            int tileX = mapObjects[index][1];
            int tileY = mapObjects[index][2];
            if (mapObjects[index][0] == 7) {
                if (mapObjects[index][8] <= 0) {
                    graphics.clipRect(tileX * 16 - sx, (tileY - 1) * 16 - sy, 32, 21);
                } else if (mapObjects[index][8] == 1) {
                    for (int dx = -1; dx < 3; dx++) {
                        drawTile(mapTiles, tileSprites, mapObjects[index][1] + dx, mapObjects[index][2]);
                        drawTile(mapTiles, tileSprites, mapObjects[index][1] + dx, mapObjects[index][2] - 1);
                        drawTile(mapTiles, tileSprites, mapObjects[index][1] + dx, mapObjects[index][2] + 1);
                    }
                }
                if (mapObjects[index][1] == tileX && mapObjects[index][2] == tileY) {
                    switch (mapObjects[index][3]) {
                        case 0:
                            {
                                graphics.setClip(0, 19, 128, 109);
                                int x = tileX * 16 - sx;
                                int y = tileY * 16 + 22 - sy;
                                // Column 7 is in thousandths. At 400 the upper half drops 20 px
                                // and the lower half 30 px. Values above 1000 clamp the lower
                                // shift to 0.
                                int upperShift = Math.abs(mapObjects[index][7]) * 50 / 1000;
                                int lowerShift = (1000 - mapObjects[index][7]) * 50 / 1000;
                                if (upperShift < 0) {
                                    upperShift = 0;
                                }
                                if (lowerShift < 0) {
                                    lowerShift = 0;
                                }
                                graphics.clipRect(x - 1, y - 24, 40, 47);
                                buildingSprites.drawFrame(graphics, 10, x, y + upperShift, 0, 0, 0);
                                buildingSprites.drawFrame(graphics, 11, x, y + lowerShift, 0, 0, 0);
                                graphics.setClip(0, 19, 128, 109);
                                break;
                            }
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                            {
                                // Width is the footprint's tile count times 16 less 4 px. For kind
                                // 0 that is 44 px.
                                int width = buildingSizes[unitTypes[mapObjects[index][3]][21] * 3] * 16 - 4;
                                int rows = buildingSizes[unitTypes[mapObjects[index][3]][21] * 3 + 1];
                                int halfHeight = rows * 16 / 2;
                                // The building is drawn only when both of its top-left tiles are
                                // clear of fog.
                                if (fogMap[tileX][tileY] == 0 && fogMap[tileX + 1][tileY] == 0) {
                                    int x = mapObjects[index][1] * 16 - sx;
                                    int y = mapObjects[index][2] * 16 - sy + 19;
                                    // While column 8 is positive the building is under
                                    // construction, so it shows a green build bar instead of the
                                    // queue and damage effects. The fog cover still runs after the
                                    // switch.
                                    if (mapObjects[index][8] > 0) {
                                        int progress = mapObjects[index][5] * width / unitTypes[mapObjects[index][3]][1];
                                        setColor(0);
                                        graphics.fillRect(x + 1, y - 7, width + 2, 4);
                                        setColor(65280);
                                        graphics.fillRect(x + 2, y - 6, progress, 2);
                                        effectSprites.drawAnimFrame(graphics, 4, frameCount % effectSprites.frameCounts[4], x + 20, y - 15, 0, 0, 0);
                                        break;
                                    }
                                    graphics.setClip(0, 19, 128, 109);
                                    int queued = mapObjects[index][10];
                                    if (queued > 0) {
                                        int trainee = mapObjects[index][11];
                                        if (units[trainee][19] > 0) {
                                            // The trainee's column 19 counts down its training
                                            // time. The yellow bar fills as it falls.
                                            int progress = width - units[trainee][19] * width / unitTypes[units[trainee][3]][22];
                                            setColor(0);
                                            graphics.fillRect(x + 1, y - 4, width + 2, 4);
                                            setColor(16776960);
                                            graphics.fillRect(x + 2, y - 3, progress, 2);
                                        }
                                        drawString(graphics, fonts[0], new StringBuffer().append("").append(queued).toString(), x + width,
                                                y + 5, 8);
                                    }
                                    int threeQuarters = 3 * (unitTypes[mapObjects[index][3]][1] / 4);
                                    int half = unitTypes[mapObjects[index][3]][1] / 2;
                                    int damageEffect = -1;
                                    // Damage smoke shows between half and three quarters health,
                                    // and fire at half or below. Neither shows during
                                    // construction.
                                    if (mapObjects[index][5] <= threeQuarters && mapObjects[index][5] > half && mapObjects[index][8] <= 0) {
                                        damageEffect = 2;
                                    }
                                    if (mapObjects[index][5] <= half && mapObjects[index][8] <= 0) {
                                        damageEffect = 3;
                                    }
                                    if (damageEffect != -1) {
                                        effectSprites.drawAnimFrame(graphics, damageEffect, frameCount % effectSprites.frameCounts[damageEffect], x + width / 2, y + halfHeight, 0, 0, 0);
                                    }
                                    if (unitMap[mapObjects[index][1]][mapObjects[index][2]] == unitMap[movX][movY]) {
                                        short maxHealth = unitTypes[mapObjects[index][3]][1];
                                        int health = mapObjects[index][5];
                                        // A health of -1 or above the max is drawn as full.
                                        if (health == -1 || health > maxHealth) {
                                            health = maxHealth;
                                        }
                                        int healthWidth = health * width / maxHealth;
                                        setColor(0);
                                        graphics.fillRect(x + 1, y - 7, width + 2, 4);
                                        setColor(65535);
                                        graphics.fillRect(x + 2, y - 6, healthWidth, 2);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // Cover the tiles under fog.
                    for (int dx = 0; dx < 3; dx++) {
                        for (int dy = 0; dy < 3; dy++) {
                            if (fogMap[tileX + dx][tileY + dy] != 0) {
                                graphics.setColor(8806);
                                graphics.fillRect((tileX + dx) * 16 - sx, (tileY + dy) * 16 + 19 - sy, 16, 16);
                            }
                        }
                    }
                }
                graphics.setClip(0, 19, 128, 109);
            } else {
                int unit;
                // Subtracting 16384 gives a negative value when the tile holds no unit. A unit is
                // drawn when its own tile or the tile above, left or right of it is clear of fog.
                if (mapObjects[index][0] == 5 && (unit = unitMap[tileX][tileY] - 16384) >= 0 && (fogMap[tileX][tileY] == 0
                        || tileY > 0 && fogMap[tileX][tileY - 1] == 0 || tileX > 0 && fogMap[tileX - 1][tileY] == 0
                        || tileX < mapMaxX && fogMap[tileX + 1][tileY] == 0)) {
                    drawActiveUnit(unit);
                }
            }
        }
    }

    private void startStep(int unit, int fromX, int fromY) {
        // Offsets start at the full tile distance back toward the old tile. The unit is therefore
        // first drawn where it was and slides from there.
        units[unit][12] = (fromX - units[unit][1]) * 16;
        units[unit][13] = (fromY - units[unit][2]) * 16;
        units[unit][6] = directionOf(units[unit][1] - fromX, units[unit][2] - fromY);
    }

    private void moveUnit(int unit) {
        // Dead units, units in state 2 and units without a path are not moved.
        if (units[unit][0] > 0 && units[unit][7] != 2 && unitPaths[unit] != null) {
            if (units[unit][16] <= 0) {
                if (!hasArrived((byte) unit)) {
                    int[] step = nextPathStep(unit, 0);
                    if (unit >= 0) {
                        // The old tile's occupancy is cleared before the position changes and the
                        // new tile is set after it. This keeps unitMap holding one entry per unit.
                        unitMap[units[unit][1]][units[unit][2]] = 0;
                        units[unit][7] = 1;
                        int oldX = units[unit][1];
                        int oldY = units[unit][2];
                        units[unit][1] = step[0];
                        units[unit][2] = step[1];
                        // Tile entries store unit index plus 16384, so a unit index must stay
                        // below 16384 to fit in a short.
                        unitMap[units[unit][1]][units[unit][2]] = (short) (unit + 16384);
                        // A step that returns the current tile means the unit is blocked. State 0
                        // lets the blocked counter below run.
                        if (step[0] == oldX && step[1] == oldY) {
                            units[unit][7] = 0;
                        } else {
                            units[unit][7] = 1;
                            startStep(unit, oldX, oldY);
                            units[unit][20] = 0;
                            units[unit][16] = unitTypes[units[unit][3]][2] - 1;
                            if (units[unit][12] > 0) {
                                // The draw offset shrinks in step with the countdown: with 4
                                // frames per tile the offset goes 12, 8, 4, 0, so the unit slides
                                // from the old tile into the new one.
                                units[unit][12] = 16 * units[unit][16] / unitTypes[units[unit][3]][2];
                            } else if (units[unit][12] < 0) {
                                units[unit][12] = -(16 * units[unit][16] / unitTypes[units[unit][3]][2]);
                            }
                            if (units[unit][13] > 0) {
                                units[unit][13] = 16 * units[unit][16] / unitTypes[units[unit][3]][2];
                            } else if (units[unit][13] < 0) {
                                units[unit][13] = -(16 * units[unit][16] / unitTypes[units[unit][3]][2]);
                            }
                        }
                    }
                    // An attack started here takes the place of the rest of this frame's movement
                    // handling.
                    if (tryAttack((byte) unit)) {
                        return;
                    }
                    if (units[unit][7] == 0 && unitPaths[unit] != null) {
                        units[unit][20]++;
                        units[unit][16] = 0;
                    }
                    // After 8 blocked frames in a row a new path is sought around the final
                    // destination, which sits in the last two path entries.
                    if (units[unit][20] != 8) {
                        return;
                    }
                    units[unit][16] = 0;
                    int length = unitPaths[unit].length;
                    findPath(unitPaths[unit][length - 2], unitPaths[unit][length - 1], 2, 0, 0, 0, 4);
                    int foundRow = foundY;
                    // No new goal is set when no tile was found or the unit is already within the
                    // last two steps of its path.
                    if (pathProgress[unit] >= length - 4 || foundRow < 0) {
                        return;
                    }
                    units[unit][17] = foundX;
                    units[unit][18] = foundY;
                    units[unit][21] = 1;
                } else {
                    units[unit][20] = 0;
                    if (units[unit][7] == 1) {
                        units[unit][7] = 0;
                    }
                    // On arrival, an order in state 3 resumes only if its stored target is valid
                    // and differs from the unit's x, y pair in unitTargets.
                    if (units[unit][21] != 3 || units[unit][17] < 0 || units[unit][18] < 0
                            || units[unit][17] == unitTargets[unit << 1] && units[unit][18] == unitTargets[(unit << 1) + 1]) {
                        return;
                    }
                    units[unit][21] = 1;
                }
            } else {
                units[unit][16]--;
                if (units[unit][12] > 0) {
                    units[unit][12] = 16 * units[unit][16] / unitTypes[units[unit][3]][2];
                } else if (units[unit][12] < 0) {
                    units[unit][12] = -(16 * units[unit][16] / unitTypes[units[unit][3]][2]);
                }
                if (units[unit][13] > 0) {
                    units[unit][13] = 16 * units[unit][16] / unitTypes[units[unit][3]][2];
                } else if (units[unit][13] < 0) {
                    units[unit][13] = -(16 * units[unit][16] / unitTypes[units[unit][3]][2]);
                }
            }
        }
    }

    private static void clearUnitOrder(int unit) {
        units[unit][10] = 0;
        units[unit][11] = 0;
    }
}
