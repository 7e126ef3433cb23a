import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    static Thread gameThread;
    static Graphics graphics;
    private static String unlockKey = "ROEUNLOCK";
    public static String text;
    public static int[] counters = new int[3];
    static boolean dirty;
    static boolean paused;
    static volatile boolean running;
    static int state;
    static int counter;
    static long lastTime;
    static int selectedIndex;
    static int keysPressed;
    static int dirX2;
    static int dirY2;
    static int keyDown;
    static boolean dirty2;
    static int seed = (int) System.currentTimeMillis();
    public static long elapsed;
    public static long elapsedB;
    public static long elapsedC;
    public static int hoverTower = -1;
    public static int hoverCell = -1;
    // Key sequence that opens the cheat menu
    static final int[] cheatMasks = {131072, 128, 2, 8, 512, 262144};
    static int cheatStep;
    public static boolean soundOn;
    public static boolean godMode;
    public static boolean levelsUnlocked;
    public static boolean finished;
    static int currentSound = -1;
    static final int[] levelDelays = {12000, 23000};
    public static byte[][] soundData = new byte[8][];
    private static Sound soundPlayer;
    /**
     * Position in this table is the bit number used in key masks; 19 entries fit in an int.
     */
    public static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 1, 2, 3, 4, 5, 6, 7, 42, 35};
    static byte[][] imageData = new byte[8][];
    static short[][] animData = new short[8][];
    static int[] argValues = new int[10];
    /**
     * Pairs of position and width, one pair per wrapped line, filled by wrapText.
     */
    static int[] history = new int[40];
    static int historyCount = 0;
    static byte[] argIndex = new byte[10];
    static final byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
    static int[] lineBreaks;
    static int layoutX;
    static int layoutY;
    static byte[][] cachedResources;
    static InputStream resourceStream;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int viewWidth;
    static int viewHeight;
    static int cursorIndex;
    static int cursorMode;
    public static int[][] levelTable = {{11, 0, 20, -1, -1, 20, 10, 1}, {0, 2, 20, -1, -1, 4, 10, 2},
            {24, 8, 20, 21, 1, 4, 10, 2}, {42, 14, 20, 21, 1, 4, 10, 0}, {4, 22, -1, 21, 1, 4, 10, 2},
            {64, 23, 20, -1, -1, 30, 20, 1}, {65, 25, 20, -1, -1, 30, 20, 1}, {12, 27, 20, 21, -1, 4, 10, 1},
            {62, 33, 20, 21, 7, 20, 40, 1}, {62, 35, 20, 21, 7, 20, 40, 1}, {62, 37, 20, 21, 7, 20, 40, 1},
            {43, 39, -1, 21, 3, 4, 10, 0}, {44, 40, -1, 21, 3, 4, 10, 0}, {45, 41, -1, 21, 3, 4, 10, 0},
            {46, 42, -1, 21, 3, 4, 10, 0}, {47, 43, -1, 21, 3, 4, 10, 0}, {48, 44, -1, 21, 3, 4, 10, 0},
            {49, 45, -1, 21, 3, 4, 10, 0}, {50, 46, -1, 21, 3, 4, 10, 0}, {61, 47, 20, 21, 1, 10, 36, 1},
            {63, 49, 20, 21, 1, 20, 15, 1}, {-1, 51, -1, -1, -1, -1, -1, -1}};
    public static int[][] itemTable = {{17, 2, -1, 1}, {18, 2, -1, 1}, {22, 1, 19, 1}, {23, 1, 2, 1}, {40, 0, 0, 1},
            {42, 1, 3, 1}, {4, 1, 4, 1}, {32, 1, 20, 1}, {26, 4, 1, 1}, {27, 4, 2, 0}, {28, 4, 3, 0}, {29, 4, 4, 0},
            {30, 4, 5, 0}, {31, 4, 6, 0}, {43, 1, 11, 1}, {44, 1, 12, 1}, {45, 1, 13, 1}, {46, 1, 14, 1},
            {47, 1, 15, 1}, {48, 1, 16, 1}, {49, 1, 17, 1}, {50, 1, 18, 1}, {0, 0, 0, 1}, {52, 4, 0, 1}, {54, 1, 1, 1},
            {53, 32, -1, 1}, {54, 1, 1, 1}, {25, 16, -1, 1}, {33, 64, -1, 1}, {40, 0, 0, 1}, {36, 1, 10, 1},
            {35, 1, 8, 1}, {32, 1, 9, 1}, {17, 257, 1, 1}, {18, 1, 7, 1}, {17, 8, -1, 1}, {18, 1, 7, 1},
            {17, 32, -1, 1}, {18, 1, 7, 1}, {0, 0, 0, 1}, {1, 0, 0, 1}, {2, 0, 0, 1}, {3, 0, 0, 1}, {4, 0, 0, 1},
            {5, 0, 0, 1}, {6, 0, 0, 1}, {7, 0, 0, 1}, {17, 516, 1, 1}, {18, 1, 1, 1}, {17, 8, -1, 1}, {18, 1, 1, 1}};
    public static int screenId;
    public static int anchor;
    public static int itemCount;
    public static int cursorOffset = -1;
    public static boolean needsRedraw = true;
    public static int animTick;
    public static int scrollY;
    public static int hoverItem;
    public static int menuPage;
    public static int menuHeight;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    static short[][] grid;
    public static int[] pathBuffer;
    public static int originX;
    public static int originY;
    public static int startX;
    public static int startY;
    public static int dirX;
    public static int dirY;
    static int[][] mapCells;
    static int[] mapOffsets;
    static int[] lastPositions;
    private static int animFrame2;
    private static int animTick2;
    private static int animSpeed;
    private static int animCount;
    private static int animPhase;
    private static int[] colorBuffer = new int[4];
    private static int colorIndex;
    private static boolean blocked2;
    static short[] shortValues;
    static short[][] animFrames;
    static int[] animState;
    static int[][] triggers;
    static int[] flags;
    static int[][] commands;
    static int[] gridCounts;
    static int menuCursor = 0;
    static int animFrame = 0;
    static boolean redrawNeeded = true;
    static int[] playerStats;
    static int playerIndex;
    static boolean exitReached = false;
    static boolean bonusLevel = false;
    static int[] ammoCounts = {0, 0};
    static int focusTarget = -1;
    static int menuMode;
    static int[] bonusList;
    static int nextLevel = -1;
    static int mode = 1;
    static int selectedItem = -1;
    static int coinsA;
    static int coinsB;
    static int targetX;
    static int targetY;
    static int health;
    static int ammo;
    static int playerSide = 0;
    static int pendingBuild = -1;
    static int turnCounter;
    static int focusIndex = -1;
    static int bonusPoints = 0;
    static int blocked = 0;
    static int dialogTimer = 0;
    static SpriteSheet fontSmall;
    static SpriteSheet uiSprites;
    static SpriteSheet[] fonts;
    static SpriteSheet[] fontsAlt;
    static SpriteSheet[] characterImages;
    static SpriteSheet backgroundImage;
    static SpriteSheet effectSprites;
    static SpriteSheet bgSprite;
    static int introTicks = 0;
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
    static int[] monsterDrops;
    static int cameraMinY = 48;
    static int cameraMaxY = 48;
    static int mapWidth;
    static int mapHeight;
    static int viewTileX;
    static int viewTileY;
    static int goldDebt;
    static int capacity;
    static int[] hpBars = {16, 16, 16, 16, 16, 16};
    static int gold;
    static int bossPhase;
    static int bossTimer;
    static int cameraX = 68;
    static int cameraY = 700;
    static int fadeStep = 4;
    static int fadeDir = 4;
    static int actionParam;
    static int actionStep;
    static int actionMode = 0;
    static int bossTarget = -1;
    static int[][] hitboxes;
    static int[][] bullets;
    static int cinematic = 0;
    static int scanIndex = -1;
    static int hintIndex = 0;
    static int hintTimer = 0;
    static int focusUnit = -1;
    static int blinkFrame = 0;
    static int countdownActive = 0;
    static int countdownTicks = 0;
    static boolean anyMoved;
    static int[] effectSprite = {-1, -1, -1, -1};
    static byte[] moveRangeByCost = {0, 1, 1, 1, 1, 2, 2, 3, 4, 4};
    static SpriteSheet[] cardImages;
    static boolean dirtyMenu;
    static boolean canSelect;
    static int menuIndex = 0;
    static int cursorPos;
    static int menuSpan;
    static int menuOffsetX;
    static int digitCursor = 0;
    static int[][] menuLayout = {{67, 0, 0, 31}, {0, 2, 0, 33}, {10, 5, 0, 32}, {68, 6, 0, 34}, {0, 7, 0, 0}};
    static int[][] menuItems = {{0, 25, 62, 67, 1, 1}, {1, 26, 62, 68, 1, 1}, {5, 19, 1, 1, 1, 1}, {6, 18, 2, 2, 1, 1},
            {8, 21, 4, 4, 1, 1}, {1, 23, 2, 0, 1, 1}, {3, 24, 62, 0, 1, 1}};
    static boolean fullMode;
    static int tickCounter;
    static int[][] activeBuildings;
    static int[] activeIndices;
    static int[][] fieldRecords;
    static int[][] cache;
    static int[][] backup;
    static int activeCount;
    static int objectCount;
    static int ownCount;
    static int largeCount;
    static int ownedCount;
    static int removedIndex;
    static boolean exitRequested = false;
    static int selectedUnit = -1;
    static final int[] footprintSizes = {3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 2, 2, 16, 2, 3, 19, 2, 3, 19,
            3, 3, 13};

    /**
     * The canvas is made current before the thread starts, so the first repaint reaches a visible
     * screen.
     */
    GameCanvas() {
        dirty2 = true;
        state = 11;
        Display.getDisplay(GloftROLE.instance).setCurrent(this);
        createBuffer(128, 109);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The display is only reset after markDisplayStale, which avoids calling setCurrent every
     * frame.
     */
    final void refreshScreen() {
        if (dirty) {
            dirty = false;
            Display.getDisplay(GloftROLE.instance).setCurrent(this);
        }
        this.repaint();
    }

    static void markDisplayStale() {
        dirty = true;
    }

    public final void run() {
        // Loops until state 3, then ends the MIDlet from this thread.
        while (state != 3) {
            if (!paused) {
                elapsedC = System.currentTimeMillis();
                // Only sounds 0 and 1 have a length in levelDelays. After 12000 or 23000 ms the
                // sound is stopped and elapsed is armed, so it restarts about 200 ms later in the
                // states checked below.
                if ((hoverTower == 0 || hoverTower == 1) && elapsedC - elapsedB >= levelDelays[hoverTower]) {
                    stopSound();
                    hoverTower = -1;
                    elapsed = System.currentTimeMillis();
                }
                lastTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                long delta;
                // Cap the frame rate at one frame per 100 ms
                do {
                    delta = System.currentTimeMillis() - lastTime;
                    Thread.yield();
                } while (delta >= 0L && delta < 100L);
                if (elapsed != 0L && System.currentTimeMillis() - elapsed > 200L) {
                    elapsed = 0L;
                    // Sound 0 resumes only in state 14 or on screens 1, 19 and 2 of state 5, and
                    // sound 1 only in state 1. Any other state leaves it silent.
                    if (state != 14 && (state != 5 || screenId != 1 && screenId != 19 && screenId != 2)) {
                        if (state == 1) {
                            playSound(1);
                        }
                        continue;
                    }
                    playSound(0);
                }
            }
        }
        GloftROLE.instance.destroyApp(true);
    }

    /**
     * Sounds 0 to 3 are remembered in hoverCell so showNotify can restart the same one.
     */
    protected final void hideNotify() {
        if (currentSound == 0 || currentSound == 1 || currentSound == 2 || currentSound == 3) {
            hoverCell = currentSound;
        }
        stopSound();
        paused = true;
        updateCursor();
    }

    protected final void showNotify() {
        // Keys held across the interruption must not show up as new presses.
        clearKeyState();
        if (hoverCell >= 0) {
            playSound(hoverCell);
            hoverCell = -1;
        } else {
            // With nothing to resume, the 200 ms restart timer in run is armed instead.
            elapsed = System.currentTimeMillis();
        }
        if (state == 5) {
            if (screenId == 10 || screenId == 9 || screenId == 8 || screenId == 20 || screenId == 19) {
                anchor = levelTable[screenId][1] + 1;
            }
        } else if (state == 2 && menuMode != 1 && menuMode != 2 && menuMode != 3 && menuMode != 4 && cinematic == 0 || state == 5 && screenId == 7) {
            changeScreen(screenId, cursorOffset);
        }

        cursorIndex = -1;
        needsRedraw = true;
        paused = false;
        dirtyMenu = true;
        redrawNeeded = true;
    }

    public static void runGc() {
        System.gc();
        Thread.yield();
    }

    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Only frames with a new key press count. A press that matches the next mask advances the
     * sequence and any other press restarts it. Once the menu is open, keys 1, 8 and 0 (bits 1, 8
     * and 0 of keyToMask) act on it. Any other key leaves it open.
     */
    private static void handleCheatInput() {
        if (state == 5 && screenId == 7) {
            if (keysPressed > 0 && !soundOn && cheatStep < cheatMasks.length) {
                if ((keysPressed & cheatMasks[cheatStep]) != 0) {
                    cheatStep++;
                    if (cheatStep == cheatMasks.length) {
                        soundOn = true;
                        cheatStep = 0;
                        needsRedraw = true;
                    }
                } else {
                    cheatStep = 0;
                }
            }
            if (soundOn) {
                boolean redraw;
                if ((keysPressed & 2) != 0) {
                    godMode = !godMode;
                    soundOn = false;
                    redraw = true;
                } else if ((keysPressed & 0x100) != 0) {
                    levelsUnlocked = !levelsUnlocked;
                    soundOn = false;
                    // Only unlocking sets mode 6 and persists; locking again is not saved.
                    if (levelsUnlocked) {
                        mode = 6;
                        persistSettings(true);
                    }
                    redraw = true;
                } else {
                    if ((keysPressed & 1) == 0) {
                        return;
                    }
                    // The win flag is only ever set here, never toggled back.
                    finished = true;
                    soundOn = false;
                    redraw = true;
                }
                needsRedraw = redraw;
            }
        }
    }

    private static void drawCheatMenu() {
        if (soundOn && state == 5 && screenId == 7) {
            setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            setColor(16777215);
            drawLabel(graphics, fonts[0], new StringBuffer().append("0- INSTANT WIN ").append(finished).toString(), 20, 0, 0);
            drawLabel(graphics, fonts[0], new StringBuffer().append("1- GOD MODE ").append(godMode).toString(), 20, 15, 9);
            drawLabel(graphics, fonts[0], new StringBuffer().append("8- UNLOCK LEVELS ").append(levelsUnlocked).toString(), 20, 30, 9);
        }
    }

    /**
     * A failed read stops loading, leaving later slots null; playSound skips null slots.
     */
    private static void loadSoundData() {
        try {
            for (int i = 0; i < 8; i++) {
                soundData[i] = readResource(0 + i);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing unless dirty2 is set. The player is rebuilt from the chosen data only when none
     * exists. The start time and hoverTower feed the length check in run.
     */
    private static void playSound(int index) {
        if (!dirty2) {
            return;
        }

        int soundIndex;
        if ((soundIndex = index - 0) >= 0 && soundData[soundIndex] != null) {
            try {
                stopSound();
                currentSound = soundIndex;
                if (soundData[soundIndex] != null) {
                    if (soundPlayer == null) {
                        soundPlayer = new Sound(soundData[soundIndex], 1);
                    }

                    soundPlayer.play(1);
                }

                elapsedB = System.currentTimeMillis();
                hoverTower = soundIndex;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * The finally block resets the player and current sound even when stop throws, so the next
     * play builds a fresh Sound.
     */
    private static void stopSound() {
        if (currentSound >= 0 && soundPlayer != null) {
            try {
                soundPlayer.stop();
            } catch (Exception e) {
                return;
            } finally {
                soundPlayer = null;
                currentSound = -1;
            }
            return;
        }
    }

    public final void paint(Graphics canvasGraphics) {
        ++counter;
        // running guards against a re-entrant paint; a call that arrives while one is in progress
        // is dropped, though counter still counts it.
        if (running) {
            return;
        }
        running = true;
        if (paused) {
            running = false;
            return;
        }
        // Keys that went down and keys that went up since the previous frame
        keysPressed = ~selectedIndex & dirY2;
        dirX2 = selectedIndex & ~dirY2;
        selectedIndex = dirY2;
        graphics = canvasGraphics;
        tick();
        if (keyDown != 0) {
            dirY2 &= ~keyDown;
        }
        keyDown = 0;
        running = false;
    }

    private static void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Linear congruential step. Only the top 16 bits are returned, range 0 to 65535, because the
     * low bits of such a generator repeat with short periods.
     */
    private static int nextRandom() {
        seed = 1664525 * seed + 1013904223;
        return seed >>> 16;
    }

    /**
     * The negation of Integer.MIN_VALUE overflows to itself, so that one input stays negative.
     */
    private static int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    // Integer approximation of the Euclidean distance between two points
    private static int distanceApprox(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            if (dy == 0) return 0;
            return dy + (dx * dx * 110 / dy >> 8);
        } else {
            if (dx == 0) return 0;
            return dx + (dy * dy * 110 / dx >> 8);
        }
    }

    private static void clearKeyState() {
        selectedIndex = 0;
        keysPressed = 0;
        dirY2 = 0;
    }

    /**
     * The whole mask is replaced, so only the latest key is tracked as held and an earlier held
     * key is dropped.
     */
    protected final void keyPressed(int keyCode) {
        dirY2 = keyToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        dirY2 = keyToMask(keyCode);
    }

    /**
     * keyDown collects releases that arrive before any frame has seen the press. paint clears
     * those bits only after tick, so a tap shorter than one frame still counts as pressed for
     * exactly one frame.
     */
    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((selectedIndex & mask) != 0) {
            dirY2 &= ~mask;
            return;
        }
        // Release before the press was seen: clear it after the next frame
        keyDown |= mask;

    }

    /**
     * Negative codes are matched by their magnitude. Key i of keyCodes maps to bit i, and unknown
     * codes give 0.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        if (keyCodes != null) {
            for (int i = 0; i < 19; ++i) {
                if (keyCodes[i] == keyCode) {
                    return 1 << i;
                }
            }
        }

        return 0;
    }

    // Stores a block of zero-terminated entries and indexes where each entry ends
    private static void setSpriteData(int spriteIndex, byte[] data) {
        imageData[spriteIndex] = data;
        int length = imageData[spriteIndex].length;
        int zeroCount = 0;
        for (int i = 0; i < length; i++) {
            if (imageData[spriteIndex][i] == 0) {
                zeroCount++;
            }
        }

        animData[spriteIndex] = new short[zeroCount];
        int index = 0;
        for (int j = 0; j < length; j++) {
            if (imageData[spriteIndex][j] == 0) {
                animData[spriteIndex][index++] = (short) (j + 1);
            }
        }

    }

    private static void clearSpriteData(int spriteIndex) {
        animData[spriteIndex] = null;
        imageData[spriteIndex] = null;
        runGc();
    }

    private static int getSpriteStart(int spriteIndex, int frame) {
        if (spriteIndex >= 0 && spriteIndex < 8 && imageData[spriteIndex] != null && animData[spriteIndex] != null && frame >= 0 && frame < animData[spriteIndex].length) {
            if (frame == 0) {
                return 0;
            }
            return animData[spriteIndex][frame - 1] & 0xffff;
        }
        return -1;
    }

    /**
     * Returns the entry length without its terminating zero, or -1 for an invalid sprite, frame or
     * start.
     */
    private static int getSpriteEnd(int spriteIndex, int frame, int start) {
        if (spriteIndex >= 0 && spriteIndex < 8 && imageData[spriteIndex] != null && animData[spriteIndex] != null && frame >= 0 && frame < animData[spriteIndex].length && start >= 0) {
            return (animData[spriteIndex][frame] & 0xffff) - start - 1;
        }
        return -1;
    }

    /**
     * Indexes of 10 or more are ignored.
     */
    private static void setArg(int index, int value) {
        if (index < 10) {
            argValues[index] = value;
        }

    }

    private static void pushPair(int start, int width) {
        history[historyCount << 1] = start;
        history[(historyCount << 1) + 1] = width;
        ++historyCount;
        // Parsed as (historyCount + 1) << 1. The array grows by ten pairs as soon as the next pair
        // would not fit, so the two stores above never run past its end.
        if (historyCount + 1 << 1 >= history.length) {
            int[] grown = new int[history.length + 20];
            System.arraycopy(history, 0, grown, 0, history.length);
            history = grown;
            runGc();
        }

    }

    private static int measureText(SpriteSheet font, SpriteSheet icons, int spriteIndex, int frame, int maxWidth) {
        int start = getSpriteStart(spriteIndex, frame);
        int end = start + getSpriteEnd(spriteIndex, frame, start);
        return wrapText(font, icons, imageData[spriteIndex], start, end, maxWidth);
    }

    // Splits the text into lines no wider than maxWidth, records the line breaks
    // and returns the height of the wrapped text. "%n" inserts a number argument,
    // "%i" an icon and "%p" is skipped.
    private static int wrapText(SpriteSheet font, SpriteSheet icons, byte[] bytes, int start, int end, int maxWidth) {
        int spaceWidth = 0;
        int lineWidth = 1;
        int lastSpace = 0;
        int lineCount = 1;
        int lineHeight = (font.tileHeights[0] & 255) + 4;
        int argPos = 0;
        historyCount = 0;

        for (int pos = start; pos < end; ++pos) {
            int ch;
            if ((ch = bytes[pos] & 255) > 32) {
                measure:
                {
                    if (ch == 37) {
                        ++pos;
                        if ((ch = bytes[pos]) == 110) {
                            // Arguments are used in order of appearance, so argValues must be
                            // filled in the same order as the %n and bare %i codes.
                            int count = formatNumber(argValues[argPos], 10, -1);

                            for (int k = 0; k < count; ++k) {
                                int glyph = SpriteSheet.scratch[argIndex[k]] & 255;
                                lineWidth += (font.frameTiles[(glyph << 2) + 2] & 255) - 1;
                            }

                            ++argPos;
                            break measure;
                        }

                        if (ch == 105) {
                            int value;
                            // The %i code followed by digits takes its icon index from those
                            // digits. A bare %i consumes the next argument instead. An index past
                            // the icon count adds no width.
                            if (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] != 32) {
                                ++pos;
                                int digit = bytes[pos];

                                while (true) {
                                    value = digit - 48;
                                    if (pos + 1 >= end || bytes[pos + 1] == 10 || bytes[pos + 1] == 32) {
                                        break;
                                    }
                                    ++pos;
                                    digit = value * 10 + bytes[pos];
                                }
                            } else {
                                value = argValues[argPos];
                                ++argPos;
                            }

                            if (icons == null || value >= icons.frameTileCounts.length) {
                                break measure;
                            }

                            lineWidth += (icons.frameTiles[(value << 2) + 2] & 255) - 1;
                            break measure;
                        }

                        if (ch == 112) {
                            do {
                                ++pos;
                            } while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] != 32);

                            ++pos;
                            break measure;
                        }
                    }

                    // After a % that is not n, i or p, the % itself is dropped and the following
                    // character is measured as an ordinary glyph.
                    int glyph = SpriteSheet.scratch[ch] & 255;
                    lineWidth += (font.frameTiles[(glyph << 2) + 2] & 255) - 1;
                }

                if (lineWidth > maxWidth && lastSpace != 0) {
                    // The width up to the space is recorded, and pos rewinds so the loop resumes
                    // just after the space.
                    pos = lastSpace;
                    pushPair(lastSpace, spaceWidth);
                    lastSpace = 0;
                    ++lineCount;
                    lineWidth = 0;
                    spaceWidth = 0;
                }
            } else if (ch == 32) {
                lastSpace = pos;
                spaceWidth = lineWidth;
                lineWidth += font.tileWidths[0] & 255;
            } else if (ch == 10) {
                pushPair(pos, lineWidth);
                lastSpace = 0;
                ++lineCount;
                lineWidth = 0;
            }
        }

        pushPair(end - 1, lineWidth);
        int totalHeight = lineCount * lineHeight;
        if (lineCount > 1) {
            return totalHeight - 4 + 2;
        } else {
            return totalHeight;
        }
    }

    private static void drawText(Graphics graphics, SpriteSheet font, SpriteSheet icons, int spriteIndex, int frame, int x, int y, int maxWidth, int color) {
        int start = getSpriteStart(spriteIndex, frame);
        int end = start + getSpriteEnd(spriteIndex, frame, start);
        drawFormattedText(graphics, font, icons, imageData[spriteIndex], start, end, x, y, maxWidth, color);
    }

    private static void drawTextSimple(Graphics graphics, SpriteSheet font, int spriteIndex, int frame, int x, int y, int color) {
        int start = getSpriteStart(spriteIndex, frame);
        int end = start + getSpriteEnd(spriteIndex, frame, start);
        // Fixed wrap width of 122 and no icon sheet.
        drawFormattedText(graphics, font, null, imageData[spriteIndex], start, end, x, y, 122, color);
    }

    private static void drawLabel(Graphics graphics, SpriteSheet font, String label, int x, int y, int color) {
        drawFormattedText(graphics, font, null, label.getBytes(), 0, label.length(), x, y, 128, color);
    }
}
