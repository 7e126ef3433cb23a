import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// Game canvas: state machine, resource loading, menus and input handling
public final class GameCanvas extends FullCanvas implements Runnable {
    static Graphics graphics;          // graphics context used for drawing
    public static String text;
    public static int[] counters = new int[3];
    static boolean dirty;
    static boolean paused;
    static volatile boolean running;
    static int state;                  // current game state
    static long lastTime;
    static int keysPressed;            // keys that are being pressed, one bit for each key
    public static long elapsedB;
    public static long elapsedC;
    public static int hoverTower = -1;
    public static byte[][] soundData = new byte[8][];
    public static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 1, 2, 3, 4, 5, 6, 7, 42, 35};
    static byte[][] imageData = new byte[8][];
    static short[][] animData = new short[8][];
    static int[] argValues = new int[10];
    static int[] history = new int[40];
    static int historyCount = 0;
    static byte[] argIndex = new byte[10];
    static final byte[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    static int cursorIndex;
    static int cursorMode;
    static short[][] animFrames;
    static int[] animState;
    static int[] flags;
    static int[][] commands;
    static int[] gridCounts;
    static boolean redrawNeeded = true;   // should paint?
    static int[] playerStats;
    static boolean exitReached = false;
    static boolean bonusLevel = false;
    static int focusTarget = (int) -1;
    static int menuMode;
    static int nextLevel = (int) -1;
    static int selectedItem = (int) -1;
    static int ammo;
    static int playerSide = 0;
    static int turnCounter;
    static int bonusPoints = 0;
    static int blocked = 0;
    /**
     * Step counter shared by loadStage and startLevel. Each restarts at step 1 only after
     * something sets it back to 0, as loadStage's last step and resetGame do.
     */
    static int dialogTimer = 0;
    static SpriteSheet fontSmall;
    static SpriteSheet uiSprites;
    static SpriteSheet[] fonts;
    static SpriteSheet[] fontsAlt;
    static SpriteSheet[] characterImages;
    static SpriteSheet backgroundImage;
    static SpriteSheet effectSprites;
    static SpriteSheet bgSprite;
    static byte[] levelData;
    static byte[][] tileData;
    static short[][] occupancy;
    static byte[] bufferBytes;
    static byte[][] blockedMap;
    static short[][] unitTypes;
    static int[][] buildings;
    static int[][] actors;
    static int[][] effects;
    static int[][] exitTable;
    static int mapWidth;
    static int mapHeight;
    static int goldDebt;
    static int capacity;
    /**
     * One value per level, read as hpBars[levelIdx - 1] in startLevel, so level numbers run from 1
     * to 6.
     */
    static int[] hpBars = {16, 16, 16, 16, 16, 16};
    static int cursorX = (int) 4;
    static int cursorY = (int) 4;
    static int[][] hitboxes;
    static int[][] bullets;
    static int focusUnit = (int) -1;
    static int countdownActive = 0;
    static int countdownTicks = 0;
    static SpriteSheet[] cardImages;
    static boolean dirtyMenu;
    static boolean canSelect;
    static int menuIndex = 0;
    static int cursorPos;
    static int menuSpan;
    static int menuOffsetX;
    static int digitCursor = 0;
    /**
     * Row i gives menu i its title text, the index of its first item in menuItems, the description
     * y offset and the prompt text. Row i+1's first index ends menu i, so the last row only closes
     * menu 3, and its value 7 equals the length of menuItems.
     */
    static int[][] menuLayout = new int[][]{{67, 0, 0, 31}, {0, 2, 0, 33}, {10, 5, 0, 32}, {68, 6, 0, 34}, {0, 7, 0, 0}};
    /**
     * Columns are the item id, description text, large animation index, icon animation index,
     * shown flag and enabled flag. Only rows whose column 4 is 1 are drawn or reachable by the
     * cursor. Rows whose column 5 is not 1 are shaded and ignore the confirm key.
     */
    static int[][] menuItems = new int[][]{{0, 25, 62, 67, 1, 1}, {1, 26, 62, 68, 1, 1}, {5, 19, 1, 1, 1, 1}, {6, 18, 2, 2, 1, 1}, {8, 21, 4, 4, 1, 1}, {1, 23, 2, 0, 1, 1}, {3, 24, 62, 0, 1, 1}};
    static int[][] activeBuildings;
    static int[] activeIndices;
    static int[][] fieldRecords;
    static int[][] cache;
    static int[][] backup;

    // Loads the common game resources, one step per call
    private void loadStage() {
        // Runs one step per call, chosen by dialogTimer, until step 12 sets state 5. Steps 0 and 8
        // only advance the counter and the bar.
        switch (dialogTimer) {
            case 1:
                loadResourceFile("/t0");
                { for(int offset=0; offset<=5; offset++) setSpriteData(0+offset, readResource(0+offset)); }
                closeResources();
                break;
            case 2:
                loadResourceFile("/g0");
                SpriteSheet.scratch = readResource(8);
                fonts = new SpriteSheet[1];
                {
                    for(int font=0; font<1; font++) {
                        fonts[font] = new SpriteSheet();
                        fonts[font].load(readResource(9+font), 0);
                    }
                }
                closeResources();
                break;
            // "/g0" is opened here and stays open through step 10, so steps 4 to 10 read from it.
            // Moving a close earlier or reordering these steps would leave them reading with no
            // file open.
            case 3:
                loadResourceFile("/g0");
                fontSmall = new SpriteSheet();
                fontSmall.load(readResource(0), 0);
                levelData = readResource(1);
            break;
            case 4:
                uiSprites = new SpriteSheet();
            uiSprites.load(readResource(2), 0);
                break;
            case 5:
                characterImages = new SpriteSheet[3];
                characterImages[0] = new SpriteSheet();
                characterImages[0].load(readResource(3), 0);
                break;
            case 6:
                characterImages[1] = new SpriteSheet();
                characterImages[1].load(readResource(4), 0);
                break;
            case 7:
                characterImages[2] = new SpriteSheet();
                characterImages[2].load(readResource(5), 0);
                break;
            case 9:
                effectSprites = new SpriteSheet();
                effectSprites.load(readResource(6), 0);
                break;
            case 10:
                fontsAlt = new SpriteSheet[1];
                fontsAlt[0] = new SpriteSheet();
                fontsAlt[0].load(readResource(7), 0);
                closeResources();
                break;
            case 11:
                loadResourceFile("/gs");
                loadSoundData();
                closeResources();
                break;
            case 12:
                persistSettings(false);
                bgSprite = null;
                changeScreen(0, 1);
                state = 5;
                dialogTimer = 0;
            // Returns before the increment below, so dialogTimer stays 0 for the next loader run.
            return;
        }

        dialogTimer++;
        // The bar counts 12 steps and drawProgress shows it full from step 11 on.
        drawProgress(dialogTimer, 12);
        runGc();
        sleepMillis(100);
    }

    // Loads level contents for given level
    private void startLevel(int levelIdx)
    {
        // The counter advances before the switch, so a first call with dialogTimer at 0 runs step
        // 1. After step 7 the state is 2 and the counter stays at 7 until resetGame clears it.
        runGc();
        sleepMillis(100);

        dialogTimer++;
        switch (dialogTimer)
        {
            // Reset globals
            case 1:
                stopSound();
                playSound(1);
                focusUnit = -1;
                focusTarget = -1;
                // Sprite slots 2 and 3 are dropped for the level and refilled from "/t0" by
                // resetGame.
                clearSpriteData(3);
                clearSpriteData(2);
                playerSide = 0;
                goldDebt = 0;
                capacity = hpBars[levelIdx - 1];
            break;
            case 2:
                loadResourceFile("/t0");
                // Level entries start at 6, so level 1 reads entry 6 and level 3 reads entry 8.
                // They go into sprite slot 7, which resetGame clears.
                setSpriteData(7, readResource(6 + (levelIdx - 1)));
                closeResources();
            break;
            case 3:
                {
                    // Slots 1 and 2 start at 1, slot 5 at 0 and the rest at -1. Slot 0 must be set
                    // to an actor row before step 7 reads it. Slot 1 being nonzero lets drawMenu
                    // divide by it, and 1 >= 1 leaves the menu 0 items enabled.
                    playerStats = new int[10];
                    for(int offset=0, playerstats_ref=playerStats.length; offset<playerstats_ref; offset++) {
                        { switch (offset) {
                            case 2:
                                playerStats[offset] = 1;
                            break;
                            case 1:
                                playerStats[offset] = 1;
                            break;
                            case 5:
                                playerStats[offset] = 0;
                            break;
                            default:
                                playerStats[offset] = -1;
                        } }
                    }
                    loadResourceFile("/g2");
                    // bufferBytes holds this entry only while loadUnitTypes runs and is dropped
                    // right after.
                    bufferBytes = readResource(0);
                    loadUnitTypes();
                    bufferBytes = null;
                    closeResources();
                }
            break;
            case 4:
                {
                    // gridCounts is only created for level 2. On other levels it keeps its earlier
                    // value, which is null after resetGame.
                    if(levelIdx == 2) {
                        { gridCounts = new int[3];
                        gridCounts[0] = 1;
                        gridCounts[1] = 1;
                        gridCounts[2] = 0; }
                    }

                    // Builds the path from the level number, e.g. "/l4" for level 4.
                    loadResourceFile(new StringBuffer().append("/l").append(levelIdx).toString());
                    tileData = toMatrix(readResource(0), readResource(1));
                    loadLevelData(readResource(2));
                    closeResources();
                    fontSmall.setPaletteIndex(bonusPoints);
                }
            break;
            case 5:
                loadResourceFile("/g1");
                backgroundImage = new SpriteSheet();
                backgroundImage.load(readResource(0), 0);
                closeResources();
            break;
            case 6:
                hitboxes = new int[5][4];
                bullets = new int[10][8];
                animState = new int[4];
                for(int idx=0; idx<4; idx++) {
                    animState[idx] = -1;
                }
            break;
            case 7:
                {
                    bonusLevel = false;
                    exitReached = false;
                    redrawNeeded = true;

                    // Allocate level maps
                    mapWidth = tileData.length;
                    // tileData is indexed [column][row], so its outer length is the width. An
                    // empty outer array fails here.
                    mapHeight = tileData[0].length;
                    int len = mapWidth;
                    if(mapHeight > len) len = mapHeight;
                    // The larger map side decides the value: a 40x30 map gives 1, a 48x30 map
                    // gives 2.
                    ammo = len <= 40 ? 1 : 2;
                    occupancy = new short[mapWidth][mapHeight];
                    blockedMap = new byte[mapWidth][mapHeight];
                    for(int col=0; col<mapWidth; col++) {
                        for(int i=0; i<mapHeight; i++) {
                            // Every cell starts blocked, and only the area around the player's
                            // buildings is opened below.
                            blockedMap[col][i] = 1;
                        }
                    }
                    buildTileGrid();
                    initializeWorld();
                    setOrigin(mapWidth, mapHeight);

                    {
                        for(int idx=0; idx<29; idx++) {
                            // The loops assume 29 actor rows and 50 building rows. Field 0 above 0
                            // marks a live row and field 4 holds its side.
                            if(actors[idx][0] > 0 && actors[idx][4] == playerSide) {
                                findTarget(actors[idx][1], actors[idx][2],
                                    (int)3, (int)10, actors[idx][4],
                                    (int)0, (int)4);
                            }
                        }
                    }
                    {
                        for(int idx=0; idx<50; idx++) {
                            if(buildings[idx][0] <= 0 || buildings[idx][4] != playerSide) {
                                continue;
                            }

                            // Opens a 4x4 square running from one cell left of and above the
                            // building origin to two cells right of and below it. For example,
                            // origin (10,5) clears columns 9 to 12 and rows 4 to 7. Cells off the
                            // map are skipped.
                            int bRight = buildings[idx][1] + 2;
                            int bBottom = buildings[idx][2] + 2;
                            {
                                for(int col=buildings[idx][1] - 1; col<=bRight; col++) {
                                    for(int i=buildings[idx][2] - 1; i<=bBottom; i++) {
                                        if(col >= 0 && col < mapWidth && i >= 0 && i < mapHeight) {
                                            blockedMap[col][i] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    flags = new int[(int)20];
                    for(int idx=0; idx<flags.length; idx++) {
                        flags[idx] = (int)0;
                    }

                    {
                        for(int idx=0; idx<29; idx++) {
                            if(actors[idx][0] > 0) {
                                setLastPos(idx, actors[idx][1], actors[idx][2]);
                            }
                            // Field 16 is cleared on every actor row, live or not.
                            actors[idx][16] = 0;
                        }
                    }
                    for(int rowIdx=0, numRows=actors.length; rowIdx<numRows; rowIdx++) {
                        if(actors[rowIdx][14] > -1 && actors[rowIdx][4] == playerSide) {
                            // blocked is cleared only if a player actor has field 14 above -1.
                            // Otherwise it keeps its earlier value.
                            blocked = 0;
                            break;
                        }
                    }

                    // Misc. level fixup
                    if(levelIdx == 1) {
                        findTarget((int)20, (int)30, (int)8, (int)10, (int)0, (int)0, (int)4);
                        findTarget((int)15, (int)25, (int)6, (int)10, (int)0, (int)0, (int)4);
                        findTarget((int)12, (int)20, (int)8, (int)10, (int)0, (int)0, (int)4);
                    }
                    if(levelIdx == 1 || levelIdx == 3 ||
                        levelIdx == 6) {
                        bonusLevel = true;
                    }

                    menuMode = 0;
                    // playerStats[0] was -1 after step 3, so steps 4 to 7 must have pointed it at
                    // an actor row, or this index fails.
                    cursorX = actors[playerStats[0]][1];
                    {
                        cursorY = actors[playerStats[0]][2];
                        turnCounter = 0;

                        cursorIndex = -1;
                        cursorMode = -1;
                        state = 2;

                        stopSound();
                    }
                }
            break;
        }

        drawProgress(dialogTimer, 7);
    }

    // Unallocate most resources
    private static void resetGame()
    {
        // Resets the step counter so the next startLevel begins at step 1.
        dialogTimer = 0;

        gridCounts = null;

        hitboxes = (int[][])null;
        bullets = (int[][])null;

        actors = (int[][])null;
        buildings = (int[][])null;
        exitTable = (int[][])null;
        effects = (int[][])null;

        if(tileData != null) {
            // Columns are released up to mapWidth, so mapWidth must still hold the width of the
            // level these maps came from.
            for(int col=0; col<mapWidth; col++) {
                tileData[col] = null;
            }
            tileData = (byte[][])null;
        }

        if(occupancy != null) {
            for(int col=0; col<mapWidth; col++) {
                occupancy[col] = null;
            }
            occupancy = (short[][])null;
        }

            bufferBytes = null;

        if(blockedMap != null) {
            for(int col=0; col<mapWidth; col++) {
                blockedMap[col] = null;
            }
            blockedMap = (byte[][])null;
        }
        unitTypes = (short[][])null;
        commands = (int[][])null;

        countdownActive = 0;
        countdownTicks = 0;
        activeBuildings = (int[][])null;
        activeIndices = null;
        fieldRecords = (int[][])null;
        cache = (int[][])null;
        backup = (int[][])null;
        capacity = 0;

        clearSpriteData(7);
        backgroundImage = null;

        loadResourceFile("/t0");
        // Refills sprite slots 2 and 3, which startLevel step 1 cleared.
        for(int idx=2; idx<4; idx++)
        setSpriteData(0+idx, readResource(0+idx));
        closeResources();

        runGc();
        turnCounter = 0;
    }

    // Writes a progress bar to graphic
    private static void drawProgress(int itemsLoaded, int itemsTotal) {
        // Within one step of the end the bar snaps to full, e.g. 11 of 12 draws as 12 of 12.
        // itemsTotal must not be 0.
        if(itemsLoaded >= itemsTotal - 1) itemsLoaded = itemsTotal;

        setColor(0);
        graphics.fillRect((int)0, (int)0, (int)128, (int)128);

        if(state == 1) {
            drawTextSimple(graphics, fonts[0], 1, 39, 64, 90, 4);
        } else if(state == 0) {
            bgSprite.drawAnimation(graphics, 0, (int)64, (int)64, 0, 0, 0);
        }

        setColor(14540253);
        graphics.drawRect(2, 100, (int)124, 10);
        setColor(56576);
        // The fill scales to 121 pixels inside the 124-wide frame, e.g. 6 of 12 gives 60.
        graphics.fillRect(4, 102, (int)(itemsLoaded * 121 / itemsTotal), 7);
    }

    // Initializes menu parameters based on given menu
    private static void setupMenu(int idx) {
        // idx must be 0 to 3, since the span reads row idx+1 of menuLayout. For example, menu 1
        // covers items 2 to 4, a span of 3.
        menuIndex = idx;
        digitCursor = 0;
        cursorPos = menuLayout[menuIndex][1];
        menuSpan = menuLayout[menuIndex+1][1] - menuLayout[menuIndex][1];

        canSelect = true;
        int span = menuSpan;   // number of items shown
        if(menuIndex == 3) {
            cardImages = new SpriteSheet[1];
            cardImages[0] = uiSprites;

            if(!exitReached) canSelect = false;
        } else if(menuIndex == 0) {
            cardImages = new SpriteSheet[1];
            cardImages[0] = uiSprites;

            // Menu 0 items are enabled only once playerStats[2] has reached playerStats[1]. Until
            // then the prompt is hidden as well.
            if(playerStats[2] >= playerStats[1]) {
                menuItems[0][5] = 1;
                menuItems[1][5] = 1;
            } else {
                menuItems[0][5] = 0;
                menuItems[1][5] = 0;
                canSelect = false;
            }
        } else if (menuIndex == 1) {
            // All menu 1 items are hidden first, and the nextLevel switch shows only the ones it
            // needs. Any other nextLevel value leaves every item hidden and centers on the full
            // span.
            menuItems[2][4] = 0;
            menuItems[3][4] = 0;
            menuItems[4][4] = 0;
            menuItems[5][4] = 0;

            int myFortCount = 0;
            int availableFort = 0;
            boolean draftAvail = false;
            boolean facAvail = false;

            for(int rowIdx=0; rowIdx<50; rowIdx++) {
                // Type 5 is counted on all 50 rows. A row whose field 8 is 0 or below counts as
                // available.
                if(buildings[rowIdx][3] == (int)5) myFortCount++;

                if(buildings[rowIdx][8] <= 0) {
                    if(buildings[rowIdx][3] == (int)5) {
                        availableFort++;
                        draftAvail = true;
                    } else if(buildings[rowIdx][3] == (int)6) {
                        facAvail = true;
                    }
                }
            }

            switch(nextLevel) {
                case 2:
                    menuItems[2][4] = 1;
                    menuItems[3][4] = 1;
                    // When none of these three tests matches, the enabled flags of items 2 and 3
                    // keep their previous values.
                    if(myFortCount < 2) {
                        menuItems[2][5] = 1;
                        menuItems[3][5] = 0;
                    } else if(myFortCount == 2 && availableFort < 2) {
                        menuItems[2][5] = 0;
                        menuItems[3][5] = 0;
                    } else if(availableFort == 2) {
                        menuItems[2][5] = 0;
                        menuItems[3][5] = 1;
                    }
                    span = 2;
                break;
                case 3:
                    // Only item 4 is shown, so the cursor is put straight on it.
                    cursorPos = 4;
                    menuItems[4][4] = 1;
                    span = 1;
                break;
                case 4:
                case 5:
                case 6:
                    menuItems[2][4] = 1;
                    menuItems[3][4] = 1;
                    menuItems[4][4] = 1;
                    menuItems[2][5] = 1;
                    menuItems[3][5] = draftAvail ? 1 : 0;
                    menuItems[4][5] = facAvail ? 1 : 0;
                    span = 3;
                break;
            }

            cardImages = new SpriteSheet[1];
            cardImages[0] = backgroundImage;
        } else if (menuIndex >= 2 && menuIndex <= 3) {
            // Menu 3 is caught above, so only menu 2 takes characterImages here, which lets
            // drawMenu pick among the three sheets.
            cardImages = characterImages;
        }

        // Center the menu and redraw
        menuOffsetX = (128 - ((span * 24) - 8)) >> 1;
        dirtyMenu = true;
        state = 10;
    }

    // Moves cursor on Load/Build Screen and Recruit Screen
    private static void moveCursor(int dir) {
        // Steps as large as the span are refused. A one-item menu therefore never moves, and one
        // wrap correction below is enough.
        if(menuSpan <= dir || menuSpan <= -dir) return;

        int newPos;
        // Steps with wraparound until it finds a shown item. If there is none, it comes back to
        // the start and the cursor stays put. For example, with items 2 to 4, moving -1 from item
        // 2 lands on item 4.
        for(int pos = cursorPos; (newPos = pos + dir) != cursorPos; pos = newPos) {
            if(newPos < menuLayout[menuIndex][1]) {
                newPos += menuSpan;
            } else if(newPos >= menuLayout[menuIndex+1][1]) {
                newPos -= menuSpan;
            }

            if(menuItems[newPos][4] == 1) break;
        }

        cursorPos = newPos;

        dirtyMenu = true;
    }

    // Handles keyboard events on Load/Build Screen and Recruit Screen
    private void handleInput() {
        if(menuIndex >= 2 && menuIndex <= 3) {
            if((keysPressed & 0x404) != 0) {
                digitCursor++;
                // digitCursor cycles through 0 to 9 in both directions.
                if(digitCursor > 9) digitCursor = 0;
                dirtyMenu = true;
            } else if((keysPressed & 0x900) != 0) {
                digitCursor--;
                if(digitCursor < 0) digitCursor = 9;
                dirtyMenu = true;
            } else if((keysPressed & 0xc020) != 0) {
                if(menuIndex == 3) {
                    // Without exitReached the confirm leaves the state at 10 and only requests a
                    // redraw.
                    if(exitReached) {
                        spawnEnemy(3, true);
                        state = 2;
                    }
                } else {
                    // Calls spawnEnemy once per counted unit, passing 1 for menu 2. A count of 0
                    // just closes the menu.
                    if(digitCursor > 0) {
                        for(int idx=1; idx<=digitCursor; idx++) {
                            spawnEnemy(1 + menuIndex - 2, false);
                        }
                        selectedItem = (int)-1;
                    }

                    state = 2;
                }

                redrawNeeded = true;
            }
        } else {
            if((keysPressed & 0x1010) != 0) {
                moveCursor(-1);
            } else if((keysPressed & 0x2040) != 0) {
                moveCursor(1);
            } else if((keysPressed & 0x4020) != 0) {
                switch(menuIndex) {
                    case 0:
                        if(menuItems[cursorPos][5] == 1) {
                            int idx = menuItems[cursorPos][0];
                            int animLen = effectSprites.getAnimLength(5 + idx);
                            // A new effect starts only while slot 0 is below 0. Otherwise the menu
                            // just closes.
                            if(animState[0] < 0) {
                                playerStats[2] = 0;
                                // drawMenu divides by this value, so animFrames[idx][12] must not
                                // be 0 while menu 0 can be reopened.
                                playerStats[1] = animFrames[idx][12];
                                animState[0] = idx;
                                animState[3] = 5 + idx;
                                animState[1] = animLen;
                                animState[2] = 0;
                            }
                            state = 2;
                            redrawNeeded = true;
                        }
                    break;
                    case 1:
                        if(menuItems[cursorPos][5] == 1) {
                            buildStructure(menuItems[cursorPos][0]);
                            state = 2;
                            redrawNeeded = true;
                        }
                    break;
                }
            }
        }

        // Checked after the branches above, so bit 16 closes any menu and bit 0 closes menu 0,
        // even right after a confirm.
        if((keysPressed & 0x10000) != 0 ||
            (keysPressed & 1) != 0 && menuIndex == 0) {
            state = 2;
            redrawNeeded = true;
        }
    }

    // Writes menu to graphic
    private void drawMenu() {
        if(redrawNeeded)
            paintHud();

        // Clipping from row 19 down keeps the area drawn by paintHud untouched.
        graphics.setClip(0, 19, 128, 128);
        setColor(16777215);
        graphics.fillRect((int)0, (int)19, (int)128, (int)128);
        setColor(255);
        graphics.fillRect(2, (int)21, (int)124, (int)105);

        if(canSelect) {
            drawTextSimple(graphics, fonts[0], 4, menuLayout[menuIndex][3], 64, 109, 5);
        }

        short otherIdx = 0;
        int yPos = (int)35;
        if(menuIndex == 0) {
            // The fill scales to 80 pixels, e.g. 1 of 2 gives 40. playerStats[1] must not be 0.
            int barWidth = playerStats[2] * 80 / playerStats[1];
            setColor(16777215);
            graphics.drawRect(28, (int)39, (int)83, 9);
            setColor(65280);
            graphics.fillRect((int)30, (int)41, (int)barWidth, 6);
        } else if(menuIndex >= 2 && menuIndex <= 2) {
            // Only menu 2 reaches this branch, and the value picks one of the three character
            // sheets.
            otherIdx = unitTypes[menuItems[cursorPos][0]][20];
        } else if(menuIndex == 1) {
            yPos = 33;
        }
        if(menuIndex == 4) yPos += 10;

        cardImages[otherIdx].drawAnimation(graphics, menuItems[cursorPos][2], 4, yPos, 0, 0, 0);

        drawTextSimple(graphics, fonts[0], 5, menuLayout[menuIndex][0], 64, 24, 5);
        int itemIdx = menuItems[cursorPos][1];
        if(menuIndex == 3) {
            if(!exitReached) {
                itemIdx = (int)30;
            }
        }
        drawText(graphics, fonts[0], uiSprites, 4, itemIdx, 64, 55 + menuLayout[menuIndex][2],
            116, (int)5);
        if(menuIndex == 3) {
            graphics.setClip(0, 0, 128, 128);
            if(exitReached) {
                drawIcons(20, 21);
            } else {
                drawIcons(-1, 21);
            }
        } else if (menuIndex >= 2 && menuIndex <= 3) {
            uiSprites.drawAnimation(graphics, 0, 72, (int)91, 0, 0, 0);
            uiSprites.drawAnimation(graphics, 2, 72, (int)98, 0, 0, 0);
            setColor(65280);
            graphics.drawRect((int)58, 91, (int)12, (int)12);
            drawLabel(graphics, fonts[0], String.valueOf(digitCursor), (int)64, (int)92, (int)5);

            graphics.setClip(0, 0, 128, 128);
            drawIcons(20, 21);
        } else {
            int x = menuOffsetX;
            for(int i=menuLayout[menuIndex][1]; i<menuLayout[menuIndex+1][1]; i++) {
                if(menuItems[i][4] == 1) {
                    graphics.setClip(x, 90, 16, 16);
                    if(menuIndex == 0) {
                        // cardImages holds a single sheet in menus 0 and 1, so this lookup must
                        // give 0 there.
                        cardImages[unitTypes[menuItems[cursorPos][0]][20]].drawAnimation(graphics,
                            menuItems[i][3], x, 90, 0, 0, 0);
                    } else {
                        cardImages[unitTypes[menuItems[cursorPos][0]][20]].drawAnimation(graphics,
                            menuItems[i][3], x - 10, 80, 0, 0, 0);
                    }

                    // Highlight item under cursor
                    graphics.setClip(0, 0, 128, 128);
                    // The current item gets an extra green 21x21 outline. Every item then gets the
                    // 19x19 outline in the color just set: green for the cursor, white for the
                    // rest.
                    if(i == cursorPos) {
                        setColor(65280);
                        graphics.drawRect(x - 3, 87, (int)21, (int)21);
                    } else {
                        setColor(16777215);
                    }
                    graphics.drawRect(x - 2, 88, (int)19, (int)19);

                    // Show item is not available
                    if(menuItems[i][5] != 1) {
                        shadeRect(x, 90, 16, 16);
                    }

                    // x advances only for shown items, which matches the span used for centering.
                    x += 24;
                }
            }

            graphics.setClip(0, 0, 128, 128);
        }

        if(menuIndex == 1 || menuIndex == 0) {
            drawIcons(-1, 21);
        }
    }

    // Darkens a rectangle with a checkerboard of black pixels
    private static void shadeRect(int x, int y, int width, int height) {
        // Both ranges are inclusive, so a 16x16 call shades 17x17 pixels. Odd columns start one
        // row lower, which gives the checkerboard.
        for(int j=x; j<=x+width; j++) {
                int k = j%2==1 ? y+1 : y;
            for(; k<=y+height; k+=2) {
                setColor(0);
                graphics.fillRect(j, k, (int)1, (int)1);
            }
        }
    }

    // Sort the field records by their third value (lowest to highest)
    private static void quickSortRows(int startIdx, int p)
    {
        // Sorts fieldRecords[startIdx..p] inclusive, swapping rows as whole arrays.
        if(startIdx >= p) return;

        // Split the array about the pivot, go (left->right) then (right<-left)
        int index = startIdx - 1;
        int rindex = p;
        int mid = fieldRecords[p][2];  // pick the right-most item as pivot

        int[] temp = null;
        // The forward scan needs no bound check because it stops at the pivot row at the latest,
        // since that row's value equals mid. The backward scan stops once it meets index.
        while(true) {
            // Keep walking through array until we find something not smaller than the pivot
            while(fieldRecords[++index][2] < mid) {}

            // Keep walking backwards till we find something not greater than the pivot
            while(fieldRecords[--rindex][2] > mid && index < rindex) {}

            // If indices crossed, we are done with the split. Else swap the items
            if(index >= rindex) break;

            temp = fieldRecords[index];
            fieldRecords[index] = fieldRecords[rindex];
            fieldRecords[rindex] = temp;
        }
        // Swap the pivot with the item in the middle
        temp = fieldRecords[index];
        fieldRecords[index] = fieldRecords[p];
        fieldRecords[p] = temp;

        // A two-row range is already ordered by the single partition above.
        if(startIdx + 1 >= p) return;

        // Recursively quick sort both halves
        if(startIdx < index - 1) quickSortRows(startIdx, index - 1);
        // Already sorted rows leave the pivot at the end every time, so recursion depth can grow
        // with the range length.
        if(index + 1 < p) quickSortRows(index + 1, p);
    }

}
