/*
 * Runs a tile-based strategy game on a 128 by 128 MIDP canvas. The constructor starts a thread
 * whose run loop repaints about every 100 ms. Each paint turns the key callbacks into pressed,
 * held and released bit masks, then renderState dispatches on state to the loader, the level
 * builder, the map turn, the menus or the result screens. All data lives in static fields and in
 * int tables read from resource packs: actors, buildings, events and commands are rows of numbered
 * columns, and occupancy links each map cell to the row standing on it. loadStage must finish its
 * twelve steps before any menu is drawn, and startLevel its seven before updateFrame runs a level,
 * because every later step and frame indexes the tables the earlier steps fill.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance shares it. All game state is held in static fields, and
 * occupancy codes an actor as its index + 16384 and a building as its index + 4096. Drawing
 * assumes a 128 by 128 screen with the map area starting at y 19.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Started by the constructor. run keeps it going until state becomes 3 and then destroys the
     * MIDlet from this thread.
     */
    static Thread gameThread;
    // graphics context used for drawing
    static Graphics graphics; //< the Graphics object passed to the paint() function.
    // --- Save/load persistence ---
    private static String SAVE_NAME = "ROEUNLOCK"; // record store name
    public static String versionText; //< value of the MIDlet-Version property, shown in the about screen
    public static int[] versionNumbers = new int[3]; //< major, minor and build number of the version
    /**
     * Set by markDisplayStale and consumed once by refreshScreen, which then brings this canvas
     * back to the front before repainting.
     */
    static boolean displayStale;
    static volatile boolean paused; // read by run while it spins, so a resume from another thread is seen
    static volatile boolean painting;
    // current game state
    static int state; //< the state of the game
    /**
     * Counts every paint call, including calls dropped by the re-entry guard or by the pause
     * check.
     */
    static int paintCount;
    /**
     * Time taken just before the synchronous repaint; run keeps yielding until 100 ms have passed
     * since this value.
     */
    static long lastTime;
    // keys held down
    static int keysHeld; //< key bits currently held down
    // keys pressed this frame
    // keys that are being pressed, one bit for each key
    static int keysPressed; //< key bits pressed in this frame
    /**
     * Bits that were held in the previous frame but are not down now, derived in paint as keysHeld
     * & ~keysDown.
     */
    static int keysReleased;
    /**
     * Written only by the key callbacks. keyPressed and keyRepeated replace the whole mask with
     * one key's bit, so pressing a second key drops the first from this mask.
     */
    static int keysDown;
    /**
     * Releases that arrived before any frame saw the matching press. paint removes these bits from
     * keysDown only after renderState has run once with them set.
     */
    static int pendingReleases;
    // saved as the first byte of the settings record
    static boolean soundEnabled; //< sound enabled
    /**
     * State of the linear congruential generator in nextRandom, seeded from the clock so kill
     * rewards differ between runs.
     */
    static int seed = (int) System.currentTimeMillis();
    /**
     * Set when a timed sound runs out or when the canvas is shown without a sound to resume; run
     * restarts the matching music about 200 ms later and then clears it back to 0.
     */
    public static long soundRestartTime;
    /**
     * Start time of the current sound, compared in run with its entry in soundLengths.
     */
    public static long soundStartTime;
    /**
     * Time read at the top of the current run iteration, used for the sound length check.
     */
    public static long loopTime;
    /**
     * Index of the sound whose length run is timing, or -1 when no timed sound is playing.
     */
    public static int timedSound = -1;
    /**
     * Sound that showNotify restarts, remembered by hideNotify; -1 when there is none.
     */
    public static int resumeSound = -1;
    // Key sequence that opens the cheat menu
    static final int[] cheatMasks = {131072, 128, 2, 8, 512, 262144};
    /**
     * Number of cheatMasks entries matched in a row on the pause screen; any non-matching press
     * resets it to 0.
     */
    static int cheatStep;
    /**
     * While set, render draws the cheat list over the pause screen and handleCheatInput reads the
     * option keys.
     */
    public static boolean cheatMenuOpen;
    /**
     * While set, applyHit reduces every hit on a playerSide unit to 0 damage.
     */
    public static boolean godMode;
    /**
     * Shown in the cheat list. Turning it on also sets unlockedLevels to 6 and saves the settings.
     */
    public static boolean levelsUnlocked;
    /**
     * One-shot flag: the end of the next updateFrame ends the level as won and clears it.
     */
    public static boolean instantWin;
    /**
     * Index of the sound in the player, -1 when silent. stopSound tests it before touching the
     * player, and hideNotify reads it to decide what to resume.
     */
    static int currentSound = -1;
    /**
     * Lengths in milliseconds of sounds 0 and 1; after that time run stops them and arms
     * soundRestartTime for a restart.
     */
    static final int[] soundLengths = {12000, 23000};
    /**
     * Eight sound entries read from the "/gs" pack by loadSoundData; an entry left null makes
     * playSound do nothing for that index.
     */
    public static byte[][] soundData = new byte[8][];
    /**
     * Only one Sound exists at a time. stopSound drops it after stopping, so the next playSound
     * builds a fresh player from the requested data.
     */
    private static Sound soundPlayer;
    /**
     * Position in this table is the bit number used in key masks; 19 entries fit in an int.
     * 48..57 are the key codes of '0'..'9', 42 is '*' and 35 is '#'.
     */
    public static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 1, 2, 3, 4, 5, 6, 7, 42, 35};
    /**
     * Up to eight zero-terminated string banks. Banks 0 to 5 come from the "/t0" pack during
     * loading, banks 2 and 3 are dropped while a level runs and reloaded by resetGame, and bank 7
     * holds the current level's texts.
     */
    static byte[][] textBanks = new byte[8][];
    /**
     * For each bank, the offset just past each string's zero terminator, built by setTextBank and
     * used to find string starts and lengths.
     */
    static short[][] textEnds = new short[8][];
    static int[] argValues = new int[10]; //< stores the arguments passed to % commands in text
    /**
     * Pairs of position and width, one pair per wrapped line, filled by wrapText.
     * Two ints per wrapped line, so at most 20 lines.
     */
    static int[] wrappedLines = new int[40]; //< last character index and width of each wrapped line
    static int wrappedLineCount = 0; //< number of wrapped lines
    static byte[] digitChars = new byte[10]; //< digit characters produced by formatNumber
    // Lower-case hexadecimal digit characters
    static final byte[] HEX_CHARS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
    static int[] packOffsets; //< start offsets of the entries of the open resource pack
    static int packCount; //< number of offsets in the open resource pack
    static int packPosition; //< index of the next entry to be read from packStream
    static byte[][] packData; //< entries of the pack when already held in memory
    /**
     * Stream of the pack opened by openPack; readPackEntry only moves it forward, so entries must
     * be read in ascending order.
     */
    static InputStream packStream;
    /**
     * Tile cache larger than the view by at least one tile each way. Map pixels are stored at
     * their coordinates modulo the image size, so the cache wraps in both directions as the camera
     * moves.
     */
    static Image offscreenImage;
    /**
     * Graphics of offscreenImage, used by drawTilesRegion and drawTile to paint tiles into the
     * cache.
     */
    static Graphics offscreenGraphics;
    /**
     * Size in pixels of the map view below the 19-pixel HUD bar, 128 by 109 as set in the
     * constructor.
     */
    static int viewWidth;
    static int viewHeight;
    static int lastViewX; //< x of the view drawn last into the offscreen buffer, -1 if none
    static int lastViewY; //< y of the view drawn last into the offscreen buffer, -1 if none
    /**
     * Columns per screen: 0 title text id in bank 1 (-1 for none), 1 first row of the screen's
     * items in itemTable, 2 and 3 left and right soft key icons, 4 parent screen for the back key,
     * 5 title y, 6 vertical shift of the item list, 7 background mode. The last row only marks
     * where the previous screen's items end.
     */
    public static int[][] screenTable = {{11, 0, 20, -1, -1, 20, 10, 1}, {0, 2, 20, -1, -1, 4, 10, 2},
            {24, 8, 20, 21, 1, 4, 10, 2}, {42, 14, 20, 21, 1, 4, 10, 0}, {4, 22, -1, 21, 1, 4, 10, 2},
            {64, 23, 20, -1, -1, 30, 20, 1}, {65, 25, 20, -1, -1, 30, 20, 1}, {12, 27, 20, 21, -1, 4, 10, 1},
            {62, 33, 20, 21, 7, 20, 40, 1}, {62, 35, 20, 21, 7, 20, 40, 1}, {62, 37, 20, 21, 7, 20, 40, 1},
            {43, 39, -1, 21, 3, 4, 10, 0}, {44, 40, -1, 21, 3, 4, 10, 0}, {45, 41, -1, 21, 3, 4, 10, 0},
            {46, 42, -1, 21, 3, 4, 10, 0}, {47, 43, -1, 21, 3, 4, 10, 0}, {48, 44, -1, 21, 3, 4, 10, 0},
            {49, 45, -1, 21, 3, 4, 10, 0}, {50, 46, -1, 21, 3, 4, 10, 0}, {61, 47, 20, 21, 1, 10, 36, 1},
            {63, 49, 20, 21, 1, 20, 15, 1}, {-1, 51, -1, -1, -1, -1, -1, -1}};
    /**
     * Columns per menu item: 0 text id (in bank 1 for item lists, or the text of a guide or about
     * screen), 1 action flag bits read by updateInput, 2 target screen or level number, 3 shown
     * (1) or hidden (0). Rows 4 and 29 are the two sound toggles whose text id is switched between
     * 40 and 41.
     */
    public static int[][] itemTable = {{17, 2, -1, 1}, {18, 2, -1, 1}, {22, 1, 19, 1}, {23, 1, 2, 1}, {40, 0, 0, 1},
            {42, 1, 3, 1}, {4, 1, 4, 1}, {32, 1, 20, 1}, {26, 4, 1, 1}, {27, 4, 2, 0}, {28, 4, 3, 0}, {29, 4, 4, 0},
            {30, 4, 5, 0}, {31, 4, 6, 0}, {43, 1, 11, 1}, {44, 1, 12, 1}, {45, 1, 13, 1}, {46, 1, 14, 1},
            {47, 1, 15, 1}, {48, 1, 16, 1}, {49, 1, 17, 1}, {50, 1, 18, 1}, {0, 0, 0, 1}, {52, 4, 0, 1}, {54, 257, 1, 1},
            {53, 32, -1, 1}, {54, 257, 1, 1}, {25, 16, -1, 1}, {33, 64, -1, 1}, {40, 0, 0, 1}, {36, 1, 10, 1},
            {35, 1, 8, 1}, {32, 1, 9, 1}, {17, 257, 1, 1}, {18, 1, 7, 1}, {17, 8, -1, 1}, {18, 1, 7, 1},
            {17, 32, -1, 1}, {18, 1, 7, 1}, {0, 0, 0, 1}, {1, 0, 0, 1}, {2, 0, 0, 1}, {3, 0, 0, 1}, {4, 0, 0, 1},
            {5, 0, 0, 1}, {6, 0, 0, 1}, {7, 0, 0, 1}, {17, 516, 1, 1}, {18, 1, 1, 1}, {17, 8, -1, 1}, {18, 1, 1, 1}};
    public static int screenId; //< the screen id associated with menu screen. @ref screenTable
    public static int itemIndex; //< the item index in @ref itemTable associated with the currect highlighted item in a menu/game screen
    public static int itemCount; //< number of items in current screen
    /**
     * Cursor row within the pause or main menu, saved by updateMenuOffset when the canvas is
     * hidden and passed by showNotify to changeScreen so the menu reopens at the same item; -1
     * until first saved.
     */
    public static int cursorOffset = -1;
    public static boolean menuNeedsRedraw = true; //< redraw the screen?
    public static int aboutTicks; //< counts frames before the about screen starts scrolling
    public static int aboutScrollY; //< used to calculate the scrolling credit
    public static int aboutTextHeight; //< height of the about screen text
    public static int guideScrollY; //< y of the scrolled text in the guide screens
    public static int guideTextHeight; //< height of the guide screen text. calculated when changing screen
    public static boolean canScrollUp; //< if true, can scroll up.
    public static boolean canScrollDown; //< if true, can scroll down.
    // 0 = free, 1..16383 = wall, 16384 and above = entity index + 16384
    static short[][] grid;
    public static int[] pathBuffer; // output waypoints of findPath
    public static int originX;
    public static int originY;
    public static int startX; // start position of findPath
    public static int startY;
    public static int pathEndX; // target position of findPath
    public static int pathEndY;
    /**
     * Waypoints of each actor as flat (x, y) pairs, or null when it has no path; filled by
     * buildPath from a copy of pathBuffer.
     */
    static int[][] paths;
    /**
     * Per actor, the index of the last waypoint reached; stepPath sets it to -1 once the path is
     * finished.
     */
    static int[] pathProgress;
    /**
     * Per actor, its current cell as the pair at index actor * 2; -1 in both entries means no
     * position.
     */
    static int[] pathPositions;
    /**
     * Last free cell on the straight line before the first obstacle, found by lineCheck; boundary
     * tracing starts from here.
     */
    private static int obstacleEntryX;
    private static int obstacleEntryY;
    /**
     * First free cell behind the obstacle on the straight line, or still the entry cell when the
     * line ends inside the obstacle.
     */
    private static int obstacleExitX;
    private static int obstacleExitY;
    /**
     * Compass direction for the obstacle trace, 0 west, 1 north, 2 east, 3 south, chosen in
     * computeRoute from the quadrant of the target.
     */
    private static int traceHeading;
    private static int[] routeWaypoints = new int[4];
    /**
     * Result of wallFollow: 1 or -1 for the walker that reached the exit cell first, 0 when
     * neither did.
     */
    private static int traceSide;
    /**
     * Set when the boundary trace leaves the grid or updateRoute refuses a further waypoint.
     */
    private static boolean traceFailed;
    /**
     * Hero bonus row from the type-4 record: 1 and 2 damage per level against each size class, 6
     * damage per level against buildings, 7 health per level, 8 to 15 four (value, required level)
     * pairs, 16 capture speed per level.
     */
    static short[] damageBonus;
    /**
     * Spell rows from type-3 records. Column 4 is the effect radius, 7 the health change in
     * percent passed to changeHealth, and 12 the charge needed before the next cast.
     */
    static short[][] spells;
    /**
     * Spell in progress: 0 spell index or -1 for none, 1 animation length in frames, 2 frame
     * counter, 3 effect animation drawn at the hero.
     */
    static int[] spellState;
    /**
     * Objective rows from the level data: 3 id, 4 status (0 and 2 are shown with icons, 3 hidden),
     * 5 text id in bank 7.
     */
    static int[][] objectives;
    /**
     * Twenty script flags written by command kind 6 and tested by event kind 8.
     */
    static int[] flags;
    /**
     * Script commands: 1 and 2 position in pixels, 3 kind, 4 group, 5 to 8 arguments, 9 delay, 10
     * delay counter (-1 while idle, 0 and up once activated).
     */
    static int[][] commands;
    static int[] gridCounts;
    static int buildingsBuilt = 0;
    /**
     * Cycles from 0 to 9; the blinking prompts draw only while it is above 5, so they show for
     * four frames out of ten.
     */
    static int blinkTick = 0;
    static boolean hudNeedsRedraw = true; // should paint?
    /**
     * Hero values: 0 hero actor index, 1 spell charge needed, 2 current charge, 3 level, 4 level
     * times 1000, 5 capture progress, 6 onward bonus values picked by setHeroLevel.
     */
    static int[] heroStats;
    /**
     * Actor row whose field 14 was non-negative in the level data; spells, captures and fog reveal
     * read its position.
     */
    static int heroIndex;
    /**
     * Set when the hero dies and is not yet revived; while set, the revive menu is usable and a
     * further loss can end the level.
     */
    static boolean heroDown = false;
    /**
     * When set, the hero's death, or losing the type-4 building while the hero is down, ends the
     * level as lost.
     */
    static boolean heroDeathLoses = false;
    /**
     * Per size class, the number of live player units of the focused group, recounted each frame
     * for the HUD icons.
     */
    static int[] selectionCounts = {0, 0};
    /**
     * Actor whose path request is being served; it stays set across frames until buildPath returns
     * a path or the actor dies.
     */
    static int pathRequester = -1;
    /**
     * 0 during normal play, 2 while a hint or unit message waits for confirm. Any value other than
     * 0 stops unit updates, and values 1 to 4 also hide the soft key icon.
     */
    static int menuMode;
    /**
     * Unit count per group index, 100 groups, built by buildCellMap and kept up by spawns, deaths
     * and group removals.
     */
    static int[] groupCounts;
    static int nextLevel = -1; //< the index of the next level to be loaded.
    static int unlockedLevels = 1; // number of unlocked levels
    /**
     * Building whose recruit or revive menu is open; trainUnit places new units one row below its
     * origin.
     */
    static int selectedBuilding = -1;
    static int coinsA;
    /**
     * Tiles moved per frame while scrolling the view in actionMode 1; it grows while a direction
     * key stays held and drops to 0 when none is.
     */
    static int scrollStep;
    /**
     * Cell chosen by findTarget, -1 when no cell was accepted. Several methods read it right after
     * calling findTarget.
     */
    static int targetX;
    static int targetY;
    static int selectHeldFrames;
    static int ammo;
    static int playerSide = 0;
    /**
     * Construction site selected for the build menu, or -1 for none.
     */
    static int buildSite = -1;
    /**
     * Frame counter of the level. It advances only in cursor mode without a dialog, and its parity
     * splits the work: even frames rebuild actor lists and run the script, odd frames run
     * buildings.
     */
    static int turnCounter;
    /**
     * Group index the player controls; actors whose field 14 or 15 equals it can be selected and
     * ordered.
     */
    static int focusGroup = -1;
    static int tilePalette = 0;
    /**
     * Filter on the focused group: 0 the whole group, 1 only field-14 members, 2 and 3 only unit
     * type 1 or 2, 4 only singleSelection.
     */
    static int selectionMode = 0;
    /**
     * Current step of loadStage or startLevel, both of which run one step per frame and draw a
     * progress bar.
     */
    static int loadStep = 0;
    static SpriteSheet tileSprites;
    static SpriteSheet uiSprites; //< sprites of the arrows and soft key icons
    static SpriteSheet[] fonts; //< font sprite sheets
    static SpriteSheet[] titleSprites;
    static SpriteSheet[] unitSprites; // sprite sheets of the unit types
    static SpriteSheet buildingSprites;
    static SpriteSheet effectSprites;
    static SpriteSheet splashSprite;
    static int splashTimer = 0;
    /**
     * Kind value of each tile index, copied into occupancy by buildCellMap so walls and terrain
     * block movement.
     */
    static byte[] tileKinds;
    /**
     * Tile index of each map cell, indexed [x][y] as built by unpackGrid.
     */
    static byte[][] tileMap;
    // Grid cell contents: 16384 + actor index, 4096 + building index, or other map values.
    // cell values: tile kind, building index + 4096 or unit index + 16384
    static short[][] occupancy;
    /**
     * Type table bytes, held only while loadUnitTypes parses them.
     */
    static byte[] tableBytes;
    /**
     * Per cell: 0 visible, 1 fogged, 2 and 3 marked by a reveal; updateFrame redraws marked cells
     * and subtracts 2, so 2 becomes visible and 3 returns to fogged.
     */
    static byte[][] fogMap;
    /**
     * Unit and building types: 1 max health, 2 move or fire delay, 6 attack delay, 7 and 8 damage
     * to each size class, 12 damage to buildings, 15 upkeep, 16 cost, 17 income, 18 min range, 19
     * max range, 20 sprite sheet, 21 animation offset and footprint index, 22 training time, 23
     * sight range.
     */
    static short[][] unitTypes;
    /**
     * Fifty building rows: 0 is 7 for a placed building, 1 and 2 origin tile, 3 type (0 is a
     * capture site), 4 side, 5 health, 7 capture value or destroy mode, 8 build time left, 9 fire
     * cooldown, 10 queue length, 11 onward queued actor indices.
     */
    static int[][] buildings;
    /**
     * 29 actor rows: 0 alive when positive, 1 and 2 tile, 3 type, 4 side, 5 health, 6 facing, 7
     * state (0 idle, 1 moving, 2 attacking), 8 current target key, 9 ordered target key, 10 and 11
     * animation frame and tick, 12 and 13 pixel offset, 14 hero marker, 15 group, 16 cooldown, 17
     * and 18 move goal, 19 training timer, 20 stuck counter, 21 path request state, 22 message
     * text, 23 a countdown.
     */
    static int[][] actors;
    /**
     * Event conditions: 0 active, 1 and 2 area origin in tiles, 3 kind, 4 group, 5 to 8
     * parameters, 9 command group to activate, 10 invert flag, 11 command group for repeats, 12
     * repeat limit, 13 repeat count, 14 result of this pass.
     */
    static int[][] events;
    /**
     * Exit rows from type-9 level records, with positions kept in tiles and -2 centre markers
     * resolved while loading.
     */
    static int[][] exits;
    /**
     * Last three kill rewards, written by removeUnit as a ring of (0, source, amount) triples with
     * the next slot number at index 0.
     */
    static int[] rewardLog;
    /**
     * Distance from the view edge at which updateCamera starts following the cursor; focusCursor
     * raises both margins to 64 until the camera comes to rest.
     */
    static int cameraMarginX = 48;
    static int cameraMarginY = 48;
    static int mapWidth;
    static int mapHeight;
    static int viewTileX;
    static int viewTileY;
    /**
     * Total upkeep of the player's units; trainUnit refuses a unit whose upkeep would take it
     * above capacity.
     */
    static int upkeep;
    /**
     * Upkeep limit of the level, taken from levelCapacities when the level starts.
     */
    static int capacity;
    /**
     * One value per level, read as levelCapacities[levelIdx - 1] in startLevel, so level numbers run from 1
     * to 6.
     */
    static int[] levelCapacities = {16, 16, 16, 16, 16, 16};
    /**
     * Player gold, starting at 800 unless the level data sets it, capped at 9999 by income and
     * kill rewards.
     */
    static int gold;
    /**
     * Cursor position relative to the camera, recomputed by updateCamera every frame.
     */
    static int cursorScreenX;
    static int cursorScreenY;
    /**
     * Top-left of the view in map pixels; updateFrame clamps it so a border of one tile stays out
     * of view.
     */
    static int cameraX = 68;
    static int cameraY = 700;
    /**
     * Cursor cell; moveCursor keeps it off the outer border and moves it to the origin of any
     * building it lands on.
     */
    static int cursorX = 4;
    static int cursorY = 4;
    /**
     * Last camera step per axis, between -20 and 20 pixels per frame.
     */
    static int cameraStepX;
    static int cameraStepY;
    /**
     * 0 moves the cursor one cell per press, 1 scrolls the view and cursor by scrollStep tiles per
     * frame.
     */
    static int actionMode = 0;
    /**
     * Actor picked by a second tap, used when selectionMode is 4; paintHud reads its type.
     */
    static int singleSelection = -1;
    /**
     * Five hint slots of x, y, text id and kind; kind 0 marks a free slot.
     */
    static int[][] hints;
    /**
     * Ten projectile slots: 0 and 1 position in pixels (0 in field 0 marks a free slot), 2 target
     * key, 3 source key, 5 group, 6 and 7 trail vector.
     */
    static int[][] projectiles;
    /**
     * Nonzero while a script cutscene runs; map input, the cursor and the soft key icon are then
     * suppressed.
     */
    static int cinematic = 0;
    /**
     * Last actor checked for a path request; the next frame's scan starts after it.
     */
    static int scanIndex = -1;
    /**
     * First objective shown in the objective list; the list shows two entries from here.
     */
    static int listScroll = 0;
    /**
     * Objectives of status 0 or 2, counted by initObjectiveList for paging.
     */
    static int listCount = 0;
    /**
     * Objective to animate in the list, set by command kind 0 with status 0.
     */
    static int highlightedObjective = -1;
    /**
     * Remaining frames of the highlight animation, counting down to 1.
     */
    static int highlightFrame = 0;
    /**
     * 1 while the countdown runs; set by command kind 19 and tested by timer events.
     */
    static int countdownActive = 0;
    /**
     * Countdown ticks, eight per script second; drawTimer shows it and takes one off per frame
     * while play is not paused.
     */
    static int timeLeft = 0;
    /**
     * Set while some building is being captured in this odd frame, which stops any other site from
     * also counting a capture in the same frame.
     */
    static boolean capturing;
    static int[] targetMarker = {-1, -1, -1, -1};
    /**
     * Widening of findTarget's search shape, indexed by radius; radius 5 allows 2 cells beyond the
     * diamond shape.
     */
    static byte[] moveRangeByCost = {0, 1, 1, 1, 1, 2, 2, 3, 4, 4};
    /**
     * Sheets for the open in-game menu's pictures; index 0 is used except in the recruit menu.
     */
    static SpriteSheet[] menuSprites;
    /**
     * Set whenever the in-game menu changes; renderState redraws the menu and clears it.
     */
    static boolean dirtyMenu;
    /**
     * Whether the open menu shows its confirm prompt text.
     */
    static boolean canSelect;
    /**
     * Menu open in state 10: 0 spell, 1 build, 2 recruit, 3 revive.
     */
    static int menuIndex = 0;
    /**
     * Row of menuItems under the cursor in the open menu.
     */
    static int cursorPos;
    /**
     * Number of menuItems rows that belong to the open menu.
     */
    static int menuSpan;
    /**
     * Left x of the centred row of menu icons.
     */
    static int menuOffsetX;
    /**
     * Number of units to recruit, cycled from 0 to 9 by the up and down keys.
     */
    static int orderCount = 0;
    /**
     * Per menu: 0 title text in bank 5, 1 first menuItems row, 2 y shift of the description, 3
     * prompt text in bank 4. The fifth row only marks where menu 3's items end.
     */
    static int[][] menuLayout = {{67, 0, 0, 31}, {0, 2, 0, 33}, {10, 5, 0, 32}, {68, 6, 0, 34}, {0, 7, 0, 0}};
    /**
     * Per item: 0 unit or building type or spell index, 1 description text in bank 4, 2 large
     * picture frame, 3 icon frame, 4 shown, 5 enabled.
     */
    static int[][] menuItems = {{0, 25, 62, 67, 1, 1}, {1, 26, 62, 68, 1, 1}, {5, 19, 1, 1, 1, 1}, {6, 18, 2, 2, 1, 1},
            {8, 21, 4, 4, 1, 1}, {1, 23, 2, 0, 1, 1}, {3, 24, 62, 0, 1, 1}};
    /**
     * Outcome shown by drawLevelResult; set by script command kind 1, the instant-win cheat or
     * hero loss.
     */
    static boolean levelWon;
    /**
     * Frames since the result screen opened; drawLevelResult plays sounds and moves on at fixed
     * counts, then leaves it at 0 for the next result.
     */
    static int resultTimer;
    /**
     * Rebuilt every even frame from actors: live rows not in training, with their indices in
     * activeIndices.
     */
    static int[][] activeActors;
    /**
     * Actor index of each activeActors row, so per-actor methods can be called with a row number.
     */
    static int[] activeIndices;
    /**
     * Draw list of visible actors and nearby buildings, rows shared with actors and buildings; at
     * most 29 plus 50 entries.
     */
    static int[][] mapObjects;
    static int[][] smallUnits; // items with type < 9
    static int[][] largeUnits; // items with type >= 9
    static int activeCount; // count of active (alive) items
    /**
     * Entries queued in mapObjects this frame.
     */
    static int objectCount;
    static int smallCount; // count of items with type < 9
    static int largeCount; // count of items with type >= 9
    /**
     * Live side-1 actors; command kind 2 stops spawning once it reaches 12.
     */
    static int enemyCount;
    /**
     * Actor row of the hero who died; a revive reuses this row.
     */
    static int fallenHeroIndex;
    /**
     * True while the objective list was opened as a briefing; confirm then goes to the pause menu
     * rather than back to play.
     */
    static boolean showBriefing = false;
    /**
     * Actor whose message box drawSelection shows, or -1 when none is open.
     */
    static int speakingUnit = -1;
    /**
     * Triples of (tiles to step right, tiles to step down, base cursor animation), indexed by
     * unitTypes[type][21] * 3. For example, entry 0 steps 3 by 3 and uses animation 13.
     * Each building class has a triple here: footprint width, footprint height, then a third
     * value. unitTypes[type][21] selects the triple.
     */
    // Footprint per building kind: width, height and a third value, in tiles.
    // Per building footprint: width, height and a third value, three entries each.
    // width and height (in cells) of each building footprint, plus a third value
    static final int[] footprintSizes = {3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 3, 3, 13, 2, 2, 16, 2, 3, 19, 2, 3, 19,
            3, 3, 13};

    /**
     * Shows this canvas, makes a 144 by 128 tile cache for the 128 by 109 view and starts the run
     * thread in state 11, the splash, with sound on.
     */
    GameCanvas() {
        soundEnabled = true;
        state = 11;
        Display.getDisplay(GloftROLE.instance).setCurrent(this);
        createOffscreen(128, 109);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Re-shows the canvas once after markDisplayStale, then requests a repaint in every case.
     */
    final void refreshScreen() {
        if (displayStale) {
            displayStale = false;
            Display display = Display.getDisplay(GloftROLE.instance);
            // MicroEmulator answers setCurrent of the canvas that is already current with
            // showNotify and then hideNotify, so that canvas is shown directly.
            if (display.getCurrent() == this) {
                showNotify();
            } else {
                display.setCurrent(this);
            }
        }
        this.repaint();
    }

    /**
     * Only sets the flag; the next refreshScreen call acts on it.
     */
    static void markDisplayStale() {
        displayStale = true;
    }

    /**
     * Drives the game. Each pass paints one frame synchronously and then yields until 100 ms have
     * passed, so play runs at most ten frames a second. While paused the loop keeps re-testing the
     * flags without painting.
     */
    public final void run() {
        while (state != 3) {
            if (!paused) {
                loopTime = System.currentTimeMillis();
                // Only sounds 0 and 1 have a length in soundLengths. After 12000 or 23000 ms the
                // sound is stopped and soundRestartTime is armed, so it restarts about 200 ms later in the
                // states checked below.
                if ((timedSound == 0 || timedSound == 1) && loopTime - soundStartTime >= soundLengths[timedSound]) {
                    stopSound();
                    timedSound = -1;
                    soundRestartTime = System.currentTimeMillis();
                }
                lastTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                long delta;
                // Cap the frame rate at one frame per 100 ms
                do {
                    // A negative delta, from the clock going back, also ends the wait at once.
                    delta = System.currentTimeMillis() - lastTime;
                    Thread.yield();
                } while (delta >= 0L && delta < 100L);
                // 200 ms after a sound stop or a resume, the title (state 14) and main menu
                // screens 1, 19 and 2 restart sound 0, level loading restarts sound 1, and every
                // other state stays silent.
                if (soundRestartTime != 0L && System.currentTimeMillis() - soundRestartTime > 200L) {
                    soundRestartTime = 0L;
                    // The continue only skips the remaining lines of this pass; the loop carries
                    // on.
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
        // Reached only after state becomes 3, which the exit menu item sets.
        GloftROLE.instance.destroyApp(true);
    }

    /**
     * Sounds 0 to 3 are remembered in resumeSound so showNotify can restart the same one.
     */
    protected final void hideNotify() {
        // Only sounds 0 to 3 are resumed; shorter effects are simply dropped when the canvas is
        // hidden.
        if (currentSound == 0 || currentSound == 1 || currentSound == 2 || currentSound == 3) {
            resumeSound = currentSound;
        }
        // The run loop stops painting from here until showNotify clears paused.
        stopSound();
        paused = true;
        // In state 2 this sets screenId to 7, so showNotify later opens the pause menu instead of
        // dropping straight back into play.
        updateMenuOffset();
    }

    /**
     * Clears stale keys, resumes or schedules music, restores the right menu and forces every part
     * of the screen to be drawn again.
     */
    protected final void showNotify() {
        clearKeyState();
        if (resumeSound >= 0) {
            playSound(resumeSound);
            resumeSound = -1;
        } else {
            soundRestartTime = System.currentTimeMillis();
        }
        // Level lists (screens 8, 9, 10, 19 and 20) return to their second item. Play without an
        // open menu, or the pause screen itself, reopens screenId at cursorOffset, which after a
        // hide during play is the pause menu.
        if (state == 5 && screenId != 7) {
            if (screenId == 10 || screenId == 9 || screenId == 8 || screenId == 20 || screenId == 19) {
                itemIndex = screenTable[screenId][1] + 1;
            }
        } else if (state == 2 && menuMode != 1 && menuMode != 2 && menuMode != 3 && menuMode != 4 && cinematic == 0 || state == 5 && screenId == 7) {
            changeScreen(screenId, cursorOffset);
        }

        // -1 makes the next drawViewport redraw the whole view into the cache rather than only the
        // newly exposed strips.
        lastViewX = -1;
        menuNeedsRedraw = true;
        paused = false;
        dirtyMenu = true;
        hudNeedsRedraw = true;
    }

    /**
     * Called after large arrays are dropped, giving the collector a chance to run before the next
     * allocation.
     */
    public static void runGc() {
        System.gc();
        Thread.yield();
    }

    /**
     * An interruption ends the wait early and is otherwise ignored.
     */
    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Active only on the pause screen. Each press matching the next cheatMasks entry advances
     * cheatStep, any other press restarts the sequence, and the sixth match opens the cheat menu.
     */
    private static void handleCheatInput() {
        if (state == 5 && screenId == 7) {
            if (keysPressed > 0 && !cheatMenuOpen && cheatStep < cheatMasks.length) {
                if ((keysPressed & cheatMasks[cheatStep]) != 0) {
                    cheatStep++;
                    if (cheatStep == cheatMasks.length) {
                        cheatMenuOpen = true;
                        cheatStep = 0;
                        menuNeedsRedraw = true;
                    }
                } else {
                    cheatStep = 0;
                }
            }
            if (cheatMenuOpen) {
                boolean redraw;
                // Masks 2, 0x100 and 1 are key bits 1, 8 and 0, the digits listed by
                // drawCheatMenu; choosing any option closes the menu.
                if ((keysPressed & 2) != 0) {
                    godMode = !godMode;
                    cheatMenuOpen = false;
                    redraw = true;
                } else if ((keysPressed & 0x100) != 0) {
                    levelsUnlocked = !levelsUnlocked;
                    cheatMenuOpen = false;
                    // Only unlocking sets unlockedLevels 6 and persists; locking again is not saved.
                    if (levelsUnlocked) {
                        unlockedLevels = 6;
                        persistSettings(true);
                    }
                    redraw = true;
                } else {
                    // Any other key leaves the menu open and returns without requesting a redraw.
                    if ((keysPressed & 1) == 0) {
                        return;
                    }
                    instantWin = true;
                    cheatMenuOpen = false;
                    redraw = true;
                }
                menuNeedsRedraw = redraw;
            }
        }
    }

    /**
     * Covers the pause screen; render calls it last so the list is not overdrawn, and each line
     * appends the option's current value.
     */
    private static void drawCheatMenu() {
        if (cheatMenuOpen && state == 5 && screenId == 7) {
            setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            setColor(16777215);
            drawLabel(graphics, fonts[0], new StringBuffer().append("0- INSTANT WIN ").append(instantWin).toString(), 20, 0, 0);
            drawLabel(graphics, fonts[0], new StringBuffer().append("1- GOD MODE ").append(godMode).toString(), 20, 15, 9);
            drawLabel(graphics, fonts[0], new StringBuffer().append("8- UNLOCK LEVELS ").append(levelsUnlocked).toString(), 20, 30, 9);
        }
    }

    /**
     * Reads entries 0 to 7 of the open "/gs" pack; an exception ends the loop and leaves the
     * remaining slots null.
     */
    private static void loadSoundData() {
        try {
            for (int i = 0; i < 8; i++) {
                soundData[i] = readPackEntry(0 + i);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing unless soundEnabled is set. The player is rebuilt from the chosen data only when none
     * exists. The start time and timedSound feed the length check in run.
     */
    private static void playSound(int index) {
        if (!soundEnabled) {
            return;
        }

        int soundIndex;
        // The index maps one to one onto soundData; a negative index or a missing entry plays
        // nothing and leaves the current sound running.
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

                soundStartTime = System.currentTimeMillis();
                timedSound = soundIndex;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * The short tune of a result screen, played once a few frames after its opening sound. Sound
     * 7 is the one that nothing else plays.
     */
    private static void playJingle() {
        playSound(7);
    }

    /**
     * The finally block runs even when stop throws, so once a sound was playing the player and
     * currentSound are always reset.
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

    /**
     * Works on a snapshot: pressed and released bits are derived from keysDown against the
     * previous frame's keysHeld before renderState draws, and deferred releases are applied only
     * afterwards.
     */
    public final void paint(Graphics canvasGraphics) {
        ++paintCount;
        // painting guards against a re-entrant paint; a call that arrives while one is in progress
        // is dropped, though paintCount still counts it.
        if (painting) {
            return;
        }
        painting = true;
        if (paused) {
            painting = false;
            return;
        }
        // Keys that went down and keys that went up since the previous frame
        keysPressed = ~keysHeld & keysDown;
        keysReleased = keysHeld & ~keysDown;
        // Example: keysHeld 0 and keysDown 4 give keysPressed 4 for this frame; on the next frame
        // keysHeld is already 4, so keysPressed is 0 while the key stays down.
        keysHeld = keysDown;
        // The static drawing methods use this field, which is valid only during this paint call.
        graphics = canvasGraphics;
        renderState();
        if (pendingReleases != 0) {
            keysDown &= ~pendingReleases;
        }
        pendingReleases = 0;
        painting = false;
    }

    /**
     * Thin wrapper so the static drawing code can set the colour on the current paint's Graphics.
     */
    private static void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Returns the upper 16 bits of the new state, so results lie between 0 and 65535 and are never
     * negative.
     */
    private static int nextRandom() {
        seed = 1664525 * seed + 1013904223;
        return seed >>> 16;
    }

    /**
     * Returns the magnitude; 0 stays 0.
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
        // Computes max + min squared * 110 / max / 256. From (0, 0) to (30, 40) this gives 40 +
        // (900 * 110 / 40 >> 8) = 40 + 9 = 49 against an exact 50. Equal points return 0 before
        // the division.
        if (dy >= dx) {
            if (dy == 0) return 0;
            return dy + (dx * dx * 110 / dy >> 8);
        } else {
            if (dx == 0) return 0;
            return dx + (dy * dy * 110 / dx >> 8);
        }
    }

    /**
     * Called when the canvas is shown again, so keys held while it was hidden do not count as
     * pressed.
     */
    private static void clearKeyState() {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Each press replaces keysDown, so only the latest key counts as down.
     */
    protected final void keyPressed(int keyCode) {
        keysDown = keyToMask(keyCode);
    }

    /**
     * Repeats refresh the mask in the same way as a press.
     */
    protected final void keyRepeated(int keyCode) {
        keysDown = keyToMask(keyCode);
    }

    /**
     * pendingReleases collects releases that arrive before any frame has seen the press. paint clears
     * those bits only after renderState, so a tap shorter than one frame still counts as pressed for
     * exactly one frame.
     */
    protected final void keyReleased(int keyCode) {
        // If a frame already saw the key down it is cleared now; otherwise the release is deferred
        // through pendingReleases so the press still counts for one frame.
        int mask = keyToMask(keyCode);
        if ((keysHeld & mask) != 0) {
            keysDown &= ~mask;
            return;
        }
        // Release before the press was seen: clear it after the next frame
        pendingReleases |= mask;

    }

    /**
     * Negative codes are negated first, so codes -1 to -7 match table entries 1 to 7 at bits 10 to
     * 16; unknown codes give mask 0. Example: key '5' (53) is entry 5, giving mask 32.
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
    private static void setTextBank(int spriteIndex, byte[] data) {
        // The bank keeps the array passed in, so the caller must not reuse it.
        textBanks[spriteIndex] = data;
        int length = textBanks[spriteIndex].length;
        int zeroCount = 0;
        // Two passes: count the terminators to size textEnds, then store the offset one past each.
        // For bytes "ab", 0, "c", 0 the stored ends are 3 and 5.
        for (int i = 0; i < length; i++) {
            if (textBanks[spriteIndex][i] == 0) {
                zeroCount++;
            }
        }

        textEnds[spriteIndex] = new short[zeroCount];
        int index = 0;
        for (int j = 0; j < length; j++) {
            if (textBanks[spriteIndex][j] == 0) {
                textEnds[spriteIndex][index++] = (short) (j + 1);
            }
        }

    }

    /**
     * Drops a bank and its index so the memory can be reclaimed; later look-ups in the bank return
     * -1.
     */
    private static void clearTextBank(int spriteIndex) {
        textEnds[spriteIndex] = null;
        textBanks[spriteIndex] = null;
        runGc();
    }

    /**
     * Start of string frame: 0 for the first, otherwise the end stored for the previous string; -1
     * for a missing bank or an out-of-range frame. With ends 3 and 5, string 1 starts at 3.
     */
    private static int getTextStart(int spriteIndex, int frame) {
        if (spriteIndex >= 0 && spriteIndex < 8 && textBanks[spriteIndex] != null && textEnds[spriteIndex] != null && frame >= 0 && frame < textEnds[spriteIndex].length) {
            if (frame == 0) {
                return 0;
            }
            return textEnds[spriteIndex][frame - 1] & 0xffff;
        }
        return -1;
    }

    /**
     * End minus start minus the terminator: string 1 in the example above has length 5 - 3 - 1 =
     * 1. Callers add it to the start to get the exclusive end.
     */
    private static int getTextLength(int spriteIndex, int frame, int start) {
        if (spriteIndex >= 0 && spriteIndex < 8 && textBanks[spriteIndex] != null && textEnds[spriteIndex] != null && frame >= 0 && frame < textEnds[spriteIndex].length && start >= 0) {
            return (textEnds[spriteIndex][frame] & 0xffff) - start - 1;
        }
        return -1;
    }

    /**
     * Indices 10 and above are ignored. %n and %i commands in text take these values in order,
     * starting from index 0 on each measure or draw.
     */
    private static void setArg(int index, int value) {
        if (index < 10) {
            argValues[index] = value;
        }

    }

    /**
     * Stores the inclusive last index and the width of one line in wrappedLines.
     */
    private static void addWrappedLine(int start, int width) {
        wrappedLines[wrappedLineCount << 1] = start;
        wrappedLines[(wrappedLineCount << 1) + 1] = width;
        ++wrappedLineCount;
        // Parsed as (wrappedLineCount + 1) << 1. The array grows by ten pairs as soon as the next pair
        // would not fit, so the two stores above never run past its end.
        if (wrappedLineCount + 1 << 1 >= wrappedLines.length) {
            int[] grown = new int[wrappedLines.length + 20];
            System.arraycopy(wrappedLines, 0, grown, 0, wrappedLines.length);
            wrappedLines = grown;
            runGc();
        }

    }

    /**
     * Returns the wrapped height and leaves the line breaks in wrappedLines, exactly as wrapText
     * does.
     */
    private static int measureText(SpriteSheet font, SpriteSheet icons, int spriteIndex, int frame, int maxWidth) {
        int start = getTextStart(spriteIndex, frame);
        int end = start + getTextLength(spriteIndex, frame, start);
        return wrapText(font, icons, textBanks[spriteIndex], start, end, maxWidth);
    }

    // Splits the text into lines no wider than maxWidth, records the line breaks
    // and returns the height of the wrapped text. "%n" inserts a number argument,
    // "%i" an icon and "%p" is skipped.
    private static int wrapText(SpriteSheet font, SpriteSheet icons, byte[] bytes, int start, int end, int maxWidth) {
        // The first line starts at width 1; lines after a break start at 0.
        int spaceWidth = 0;
        int lineWidth = 1;
        int lastSpace = 0;
        int lineCount = 1;
        // Each line takes the glyph height plus 4 pixels.
        int lineHeight = (font.tab_frameheight[0] & 255) + 4;
        int argPos = 0;
        // wrappedLines is refilled on every call, so drawing must follow the measuring of the same
        // text before anything else is measured.
        wrappedLineCount = 0;

        for (int pos = start; pos < end; ++pos) {
            int ch;
            // Bytes above 32 are glyphs or % commands, 32 is a possible break and 10 a forced
            // break; other control bytes take no width.
            if ((ch = bytes[pos] & 255) > 32) {
                measure:
                {
                    if (ch == 37) {
                        ++pos;
                        if ((ch = bytes[pos]) == 110) {
                            // The width of the decimal digits of the next argument, each glyph
                            // advancing its width minus one pixel.
                            int count = formatNumber(argValues[argPos], 10, -1);

                            for (int k = 0; k < count; ++k) {
                                int glyph = SpriteSheet.glyphMap[digitChars[k]] & 255;
                                lineWidth += (font.tab_frameinfo[(glyph << 2) + 2] & 255) - 1;
                            }

                            ++argPos;
                            break measure;
                        }

                        if (ch == 105) {
                            int value;
                            // Digits after %i give the icon number. The loop keeps value * 10 +
                            // next byte in digit and subtracts 48 on the next pass: for "%i12", 49
                            // gives 1, then 10 + 50 = 60 gives 12. Without digits the next
                            // argument is used.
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

                            // An icon outside the sheet adds no width, matching drawFormattedText,
                            // which skips drawing it.
                            if (icons == null || value >= icons.tab_nbframe.length) {
                                break measure;
                            }

                            lineWidth += (icons.tab_frameinfo[(value << 2) + 2] & 255) - 1;
                            break measure;
                        }

                        // %p changes the palette and has no width. pos moves to the last digit and
                        // then past the separator after it, so that space takes no width either.
                        if (ch == 112) {
                            do {
                                ++pos;
                            } while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] != 32);

                            ++pos;
                            break measure;
                        }
                    }

                    // A % followed by any other byte falls through to here and measures that byte
                    // as a glyph.
                    int glyph = SpriteSheet.glyphMap[ch] & 255;
                    lineWidth += (font.tab_frameinfo[(glyph << 2) + 2] & 255) - 1;
                }

                // Too wide: the line ends at the last space and the loop resumes after that space,
                // so the words after it start the next line. A single word wider than maxWidth
                // stays on its line because lastSpace is 0.
                if (lineWidth > maxWidth && lastSpace != 0) {
                    pos = lastSpace;
                    addWrappedLine(lastSpace, spaceWidth);
                    lastSpace = 0;
                    ++lineCount;
                    lineWidth = 0;
                    spaceWidth = 0;
                }
            } else if (ch == 32) {
                // Remembers the space and the width before it, which becomes the line's width if
                // the line breaks there.
                lastSpace = pos;
                spaceWidth = lineWidth;
                lineWidth += font.tab_framewidth[0] & 255;
            } else if (ch == 10) {
                addWrappedLine(pos, lineWidth);
                lastSpace = 0;
                ++lineCount;
                lineWidth = 0;
            }
        }

        // The last line ends at the final byte of the text.
        addWrappedLine(end - 1, lineWidth);
        int totalHeight = lineCount * lineHeight;
        // More than one line drops 2 pixels: 3 lines of height 12 give 36 - 2 = 34, while a single
        // line keeps its full 12.
        if (lineCount > 1) {
            return totalHeight - 4 + 2;
        } else {
            return totalHeight;
        }
    }

    /**
     * Draws string frame of the bank, wrapped to maxWidth and with icons from the given sheet.
     */
    private static void drawText(Graphics graphics, SpriteSheet font, SpriteSheet icons, int spriteIndex, int frame, int x, int y, int maxWidth, int color) {
        int start = getTextStart(spriteIndex, frame);
        int end = start + getTextLength(spriteIndex, frame, start);
        drawFormattedText(graphics, font, icons, textBanks[spriteIndex], start, end, x, y, maxWidth, color);
    }

    /**
     * Bank text at the standard 122-pixel width, without icons.
     */
    private static void drawTextSimple(Graphics graphics, SpriteSheet font, int spriteIndex, int frame, int x, int y, int color) {
        int start = getTextStart(spriteIndex, frame);
        int end = start + getTextLength(spriteIndex, frame, start);
        drawFormattedText(graphics, font, null, textBanks[spriteIndex], start, end, x, y, 122, color);
    }

    /**
     * Draws a Java string with the same wrapping and commands; the end index is the string length.
     */
    private static void drawLabel(Graphics graphics, SpriteSheet font, String label, int x, int y, int color) {
        drawFormattedText(graphics, font, null, label.getBytes(), 0, label.length(), x, y, 128, color);
    }


    /**
     * Measures with wrapText first, then draws each recorded line, so the wrap points and widths
     * here are the ones just computed for this text.
     */
    private static void drawFormattedText(Graphics g, SpriteSheet font, SpriteSheet sprIcon, byte[] text, int start, int length, int x, int y, int width, int anchor) {
        int textHeight; //< total height of the wrapped text
        int frame;
        int charValue; //< the current character value being checked
        int argPos = 0; //< index of the next value taken from argValues
        int penX;

        // Fills wrappedLines and wrappedLineCount for the loop below.
        textHeight = wrapText(font, sprIcon, text, start, length, width);

        // 0x20 centers the text vertically
        if ((anchor & 0x20) != 0) {
            y -= textHeight >> 1;
        }

        // 2 aligns the text to the bottom
        if ((anchor & 2) != 0) {
            y -= textHeight;
        }

        int i = start;
        for (int rowIndex = 0; rowIndex < wrappedLineCount; rowIndex++) {
            penX = x;

            // 4 centers each line horizontally
            if ((anchor & 4) != 0) {
                penX -= wrappedLines[(rowIndex << 1) + 1] >> 1;
            }

            // 0x10 aligns each line to the right
            if ((anchor & 0x10) != 0) {
                penX -= wrappedLines[(rowIndex << 1) + 1];
            }

            // wrappedLines[2 * row] is the inclusive last index of the row, and i carries on from the
            // previous row, so each row starts right after the previous one ended.
            for (; i <= wrappedLines[(rowIndex << 1)]; ++i) {
                charValue = text[i] & 0xff;
                // Bytes are read unsigned, so values above 127 index glyphMap as 128..255. Control
                // characters other than the space draw nothing and take no width.
                if (charValue > 32) {
                    if (charValue == '%') {
                        // The command byte is consumed here, so the loop resumes after it.
                        byte command = text[++i];
                        if (command == 'n') {
                            int digitCount = formatNumber(argValues[argPos], 10, -1);

                            // Draw the digits of the number
                            for (int j = 0; j < digitCount; j++) {
                                int digit = SpriteSheet.glyphMap[digitChars[j]] & 0xff;
                                font.drawFrame(g, digit, penX, y, 0, 0, 0);
                                // Advance by the frame's entry at offset 2 of its four in
                                // tab_frameinfo, less one pixel, so neighbouring glyphs share a
                                // column.
                                penX += (font.tab_frameinfo[(digit << 2) + 2] & 0xff) - 1;
                            }

                            argPos++;
                        } else if (command == 'i') {
                            // Same digit parsing as in wrapText, so drawing and measuring stay in
                            // step.
                            if ((i + 1) < length && text[i + 1] != '\n' && text[i + 1] != ' ') {
                                // icon number written in the text
                                int value = text[++i];
                                while (true) {
                                    frame = value - '0';
                                    if ((i + 1) >= length || text[i + 1] == '\n' || text[i + 1] == ' ') {
                                        break;
                                    }
                                    value = frame * 10 + text[++i];
                                }
                            } else {
                                frame = argValues[argPos++];
                            }

                            // Render the icon
                            if (sprIcon != null && frame < sprIcon.tab_nbframe.length) {
                                sprIcon.drawFrame(g, frame, penX, y, 0, 0, 0);
                                penX += (sprIcon.tab_frameinfo[(frame << 2) + 2] & 0xff) - 1;
                            }
                        } else if (command == 'p') {
                            // palette number written in the text
                            int value = text[++i];
                            while (true) {
                                frame = value - '0';
                                if ((i + 1) >= length || text[i + 1] == '\n' || text[i + 1] == ' ') {
                                    break;
                                }
                                value = frame * 10 + text[++i];
                            }
                            if (frame < font.nb_pal) {
                                font.set_actual_pal(frame);
                            }
                            // Skips the separator after the digits, as wrapText does.
                            i += 1;
                        } else {
                            // Any other byte after % is drawn as itself, so "%%" prints a single
                            // %.
                            frame = SpriteSheet.glyphMap[command] & 0xff;
                            font.drawFrame(g, frame, penX, y, 0, 0, 0);
                            penX += (font.tab_frameinfo[(frame << 2) + 2] & 0xff) - 1;
                        }
                    } else {
                        frame = SpriteSheet.glyphMap[charValue] & 0xff;
                        font.drawFrame(g, frame, penX, y, 0, 0, 0);
                        penX += (font.tab_frameinfo[(frame << 2) + 2] & 0xff) - 1;
                    }
                } else if (charValue == ' ') {
                    penX += font.tab_framewidth[0] & 0xff;
                }
            }
            // Next row; the step equals wrapText's line height of glyph height plus 4.
            y += (font.tab_frameheight[0] & 0xff) + 4;
        }
    }

    /**
     * @fn static private int formatNumber(int x, int radix, int field_width)
     * @brief Format a number to the ascii string stored in digitChars.
     *
     * @param x            Value to convert
     *
     * @param radix        Conversion base
     *
     * @param field_width  Number of digits to write, zero padded on the left.
     * If negative, the number of digits of the value is used.
     *
     * @return New field width.
     */
    private static int formatNumber(int x, int radix, int field_width) {
        // digitChars is shared, so the digits must be used before the next call.
        int i;
        int tmp;

        // Counts digits when no width is given: 305 in radix 10 divides three times, giving 3. 0
        // is forced to width 1, and a negative value gives width 0 and writes nothing.
        if (field_width < 0) {
            field_width = 0;

            tmp = x;

            while (tmp >= 1) {
                tmp /= radix;
                field_width++;
            }

            if (x == 0) {
                field_width = 1;
            }
        }

        i = field_width;

        // Digits fill digitChars from the right, most significant first: 305 in radix 10 with width
        // 5 gives the characters for 0, 0, 3, 0, 5. The width must not exceed the 10 entries of
        // digitChars, nor the radix the 16 of HEX_CHARS.
        while (i != 0) {
            digitChars[i - 1] = HEX_CHARS[x % radix];
            i--;
            x /= radix;
        }

        return field_width;
    }

    /**
     * @brief Open a resource pack and read its table of entry offsets.
     *
     * @param fileName  resource name of the pack
     */
    private static void openPack(String fileName) {
        // The pack starts with one byte N and then N little-endian 32-bit offsets. Entry i spans
        // offsets i to i + 1, so a pack holds N - 1 entries. Errors are swallowed and leave
        // whatever had been read.
        closePack();
        try {
            // Any String gives String.class here; the leading slash in every pack name makes the
            // lookup absolute.
            packStream = fileName.getClass().getResourceAsStream(fileName);
            packCount = packStream.read();
            packOffsets = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                packOffsets[i] = packStream.read() & 0xff;
                packOffsets[i] |= (packStream.read() & 0xff) << 8;
                packOffsets[i] |= (packStream.read() & 0xff) << 16;
                packOffsets[i] |= (packStream.read() & 0xff) << 24;
            }
            packPosition = 0;
        } catch (Exception e) {}
        runGc();
    }

    /**
     * @brief Read one entry of the open pack. Entries can only be read in ascending order.
     *
     * @param index  entry index
     *
     * @return the entry data, or null if it is empty, out of range or already passed
     */
    private static byte[] readPackEntry(int index) {
        // Returns null for an empty, out-of-range or already-passed entry, or when the read fails.
        byte[] data = null;
        // index must stay below packCount - 1 because the size comes from the next offset. Offsets
        // 10, 30, 30 give entry 0 twenty bytes and entry 1 none, which returns null.
        if (index >= 0 && index < packCount - 1) {
            int size;
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packData == null) {
                try {
                    // The stream cannot go back, so an entry behind the position returns null.
                    if (index < packPosition) {
                        return null;
                    }
                    int skip;
                    // Skips the bytes between the stream position and this entry: at position 2,
                    // reading entry 5 skips offsets[5] - offsets[2] bytes.
                    if ((skip = packOffsets[index] - packOffsets[packPosition]) > 0) {
                        packStream.skip(skip);
                    }
                    data = new byte[size];
                    // One read may return fewer bytes than asked, so reading goes on until the
                    // entry is full.
                    for (int got = 0; got < size; ) {
                        got += packStream.read(data, got, size - got);
                    }
                    packPosition = index + 1;
                } catch (Exception e) {}
                runGc();
                return data;
            }
            data = packData[index];
            return data;
        }
        return null;
    }

    /**
     * Closes the stream and clears the index. openPack calls it first, so only one pack is open at
     * a time.
     */
    private static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
                packStream = null;
            } catch (Exception e) {}
        }
        packOffsets = null;
        packData = null;
        packCount = 0;
        runGc();
    }

    /**
     * @brief Turn row-major data into a [x][y] grid.
     *
     * @param data  cells, row by row
     *
     * @param size  width and height of the grid
     */
    private static byte[][] unpackGrid(byte[] data, byte[] size) {
        // Sizes are signed bytes, so each dimension must stay below 128. With width 3, data[1 * 3
        // + 2] lands in grid[2][1].
        byte gridWidth = size[0];
        byte gridHeight = size[1];
        byte[][] grid = new byte[gridWidth][gridHeight];
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                grid[x][y] = data[y * gridWidth + x];
            }
        }
        return grid;
    }

    /**
     * @brief Create the offscreen buffer for a view of the given size, rounded up to whole tiles plus one tile.
     */
    private static void createOffscreen(int width, int height) {
        // A previous cache is released before the new one is made.
        if (offscreenImage != null) {
            freeOffscreen();
        }
        viewWidth = width;
        viewHeight = height;
        lastViewX = -1;
        lastViewY = -1;
        // Each side is rounded up to whole 16-pixel tiles plus one spare tile: 128 becomes 9 tiles
        // and 109 becomes 8, so the cache is 144 by 128.
        offscreenImage = Image.createImage(((width % 16 == 0 ? width / 16 : width / 16 + 1) + 1) * 16,
                ((height % 16 == 0 ? height / 16 : height / 16 + 1) + 1) * 16);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    /**
     * Drops the cache; a new one must be made before the next draw.
     */
    private static void freeOffscreen() {
        offscreenImage = null;
        offscreenGraphics = null;
        runGc();
    }

    /**
     * @fn private static void drawViewport(byte[][] tileset, SpriteSheet ts, final int x, final int y)
     * @brief Draw the map view at x|y into the offscreen buffer. When the previous view overlaps, only the newly
     * exposed parts are drawn.
     *
     * @param tileset  The tile indices of the map
     *
     * @param ts  The SpriteSheet
     *
     * @param x x
     *
     * @param y y
     *
     */
    private static void drawViewport(byte[][] tileset, SpriteSheet ts, final int x, final int y) {
        // nx, ny, ox, oy bound the pixel rectangle drawn in the second pass.
        int nx, ny, ox, oy;
        // If not first call
        if ((lastViewX >= 0) && (abs(x - lastViewX) < viewWidth) && (abs(y - lastViewY) < viewHeight)) {
            // Overlap case: only the columns and rows the move uncovered are drawn. Moving from
            // (0, 0) to (16, 0) with width 128 draws the column strip x 128 to 144 over the full
            // height, and the row strip has zero height and is skipped.
            int minX = ((x > lastViewX) ? lastViewX : x);
            int minY = ((y > lastViewY) ? lastViewY : y);
            int maxX = x + lastViewX - minX;
            int maxY = y + lastViewY - minY;
            int stripX = (x > lastViewX) ? minX + viewWidth : minX;
            int stripY = (y > lastViewY) ? maxY : minY;

            drawTilesRegion(tileset,
                    ts,
                    stripX,
                    stripY,
                    stripX + (maxX - minX),
                    stripY + viewHeight,
                    false);

            nx = maxX;
            ny = (y > lastViewY) ? minY + viewHeight : minY;
            ox = minX + viewWidth;
            oy = (y > lastViewY) ? maxY + viewHeight : maxY;
        } else {
            nx = x;
            ny = y;
            ox = x + viewWidth;
            oy = y + viewHeight;
        }

        drawTilesRegion(tileset, ts, nx, ny, ox, oy, false);
        // Remembered so the next call and drawTilesRegion know which area the cache already holds.
        lastViewX = x;
        lastViewY = y;
    }

    /**
     * @fn private static void drawTilesRegion(byte[][] tileset, SpriteSheet ts, final int nx, int ny, final int ox, final
     * int oy, boolean tileDrawing)
     * @brief Iterate from the top left to the bottom right, only draw the area between nx|ny to ox|oy
     *
     * @param tileset  The tile indices of the map
     *
     * @param ts  The SpriteSheet
     *
     * @param nx x1
     *
     * @param ny y1
     *
     * @param ox x2
     *
     * @param oy y2
     *
     * @param tileDrawing draw the tiles even where they lie inside the previously drawn view
     *
     */
    private static void drawTilesRegion(byte[][] tileset, SpriteSheet ts, final int nx, int ny, final int ox, final int oy, boolean tileDrawing) {
        // An empty rectangle draws nothing.
        if ((nx == ox) || (ny == oy)) {
            return;
        }
        // Converts the pixel rectangle to inclusive tile ranges; an end on a tile boundary
        // excludes that tile, so pixels 0 to 16 cover tile 0 only.
        int np = (nx >> 4), nq = (ny >> 4);
        int ox2 = (ox % 16 == 0) ? (ox >> 4) - 1 : (ox >> 4), oy2 = (oy % 16 == 0) ? (oy >> 4) - 1 : (oy >> 4);

        final int OV_IMG_WIDTH = offscreenImage.getWidth();
        final int OV_IMG_HEIGHT = offscreenImage.getHeight();

        for (int y = nq; y <= oy2; ++y) {
            for (int x = np; x <= ox2; ++x) {
                int yy = y << 4;
                int xx = x << 4;
                int w;
                // w and h measure how far the tile lies from the previous view; tiles fully inside
                // it are skipped unless tileDrawing forces a redraw.
                if (xx > lastViewX) {
                    w = xx - lastViewX;
                } else {
                    w = lastViewX + viewWidth - xx - 16;
                }

                int h;
                if (yy > lastViewY) {
                    h = yy - lastViewY;
                } else {
                    h = lastViewY + viewHeight - yy - 16;
                }

                if ((lastViewX >= 0) && (h < viewHeight) && (w < viewWidth) && !tileDrawing) {
                    continue;
                }
                // Fogged cells, and every cell while fogMap is null, get a solid fill instead
                // of the tile.
                if (fogMap != null && fogMap[x][y] == 0) {
                    ts.drawFrame(offscreenGraphics,
                            tileset[x][y] & 0xff,
                            xx % OV_IMG_WIDTH,
                            yy % OV_IMG_HEIGHT,
                            0,
                            0,
                            0);

                    // Building cells draw the building's single large frame clipped to this
                    // 16-pixel cell and shifted by the cell's distance from the origin, so the
                    // frame is rebuilt cell by cell.
                    if ((occupancy[x][y] >= 0x1000) && (occupancy[x][y] < 0x2000)) {
                        int in = occupancy[x][y] - 0x1000;
                        offscreenGraphics.setClip(xx % OV_IMG_WIDTH,
                                yy % OV_IMG_HEIGHT,
                                16,
                                16);
                        buildingSprites.drawFrame(offscreenGraphics,
                                unitTypes[buildings[in][3]][21],
                                (xx % OV_IMG_WIDTH) - (x - buildings[in][1]) * 16,
                                (yy % OV_IMG_HEIGHT) - (y - buildings[in][2]) * 16,
                                0,
                                0,
                                0);
                        offscreenGraphics.setClip(
                                0,
                                0,
                                OV_IMG_WIDTH,
                                OV_IMG_HEIGHT);
                    }
                } else {
                    // Fogged cells get a solid fill in place of the tile.
                    offscreenGraphics.setColor(0x2266);
                    offscreenGraphics.fillRect(xx % OV_IMG_WIDTH,
                            yy % OV_IMG_HEIGHT,
                            16,
                            16);
                }
            }
        }
    }

    /**
     * @fn private static void drawTile(SpriteSheet ts, int tilePos, int variant, int x, int y)
     * @brief Draw a frame into the offscreen buffer at a map position, unless the cell there is fogged.
     *
     * @param ts  The SpriteSheet
     *
     * @param tilePos  The frame in the sprite sheet.
     *
     * @param variant  Passed on to the sprite sheet.
     *
     * @param x  The X position.
     *
     * @param y  The Y position.
     */
    private static void drawTile(SpriteSheet ts, int tilePos, int variant, int x, int y) {
        final int OV_IMG_WIDTH = offscreenImage.getWidth();
        final int OV_IMG_HEIGHT = offscreenImage.getHeight();
        // x and y are map pixels. Unlike drawTilesRegion, this does not test fogMap for null.
        if ((fogMap[x / 16][y / 16] == 0)) {
            ts.drawFrame(offscreenGraphics, tilePos, variant, x % OV_IMG_WIDTH, y % OV_IMG_HEIGHT, 0, 0, 0);
        }
    }

    /**
     * @brief Redraw one tile of the offscreen buffer, if it lies inside the buffered area.
     *
     * @param nx  tile column
     *
     * @param ny  tile row
     */
    private static void drawTileAt(byte[][] tileset, SpriteSheet ts, int nx, int ny) {
        // Only tiles inside the cache's span from viewTileX and viewTileY are redrawn; tiles
        // outside it are drawn when they scroll into view.
        if (nx >= viewTileX && nx < viewTileX + offscreenImage.getWidth() / 16 && ny >= viewTileY && ny < viewTileY + offscreenImage.getHeight() / 16) {
            int y = ny * 16, x = nx * 16;
            drawTilesRegion(tileset, ts, x, y, x + 16, y + 16, true);
        }
    }

    /*--- BUFFERS ---*/
    private static void blitBuffer(Graphics g, final int x, final int y, final int wx, final int wy, boolean clear) {            // BitBlit buffer to canvas
        // The cache wraps, so the view may straddle its right and bottom edges and is copied in up
        // to four clipped pieces. With a 144-pixel cache and x 100, 44 columns come from the right
        // end of the cache and 84 from its start.
        final int OV_IMG_WIDTH = offscreenImage.getWidth();
        final int OV_IMG_HEIGHT = offscreenImage.getHeight();
        final int xp = x % OV_IMG_WIDTH;
        final int yp = y % OV_IMG_HEIGHT;
        int draw_top_width = (OV_IMG_WIDTH - xp) > viewWidth ? viewWidth : (OV_IMG_WIDTH - xp);
        int draw_bottom_width = viewWidth - draw_top_width;
        int draw_left_height = (OV_IMG_HEIGHT - yp) > viewHeight ? viewHeight : (OV_IMG_HEIGHT - yp);
        int draw_right_height = viewHeight - draw_left_height;

        // With clear set the cache is copied unclipped at the top-left corner.
        if (clear) { // blit to fill the whole canvas
            g.drawImage(offscreenImage, 0, 0, 0);
        } else {
            // draw top-left corner
            g.setClip(wx, wy, draw_top_width, draw_left_height);
            g.drawImage(offscreenImage, wx - xp, wy - yp, Graphics.TOP | Graphics.LEFT);
            // draw top-right corner
            if (draw_bottom_width > 0) {
                g.setClip(wx + draw_top_width,
                        wy,
                        draw_bottom_width,
                        draw_left_height);
                g.drawImage(offscreenImage,
                        wx + draw_top_width,
                        wy - yp, Graphics.TOP | Graphics.LEFT);
            }
            // draw bottom-left corner
            if (draw_right_height > 0) {
                g.setClip(wx,
                        wy + draw_left_height,
                        draw_top_width, draw_right_height);
                g.drawImage(offscreenImage,
                        wx - xp,
                        wy + draw_left_height,
                        Graphics.TOP | Graphics.LEFT);
                // draw bottom-right corner
                if (draw_bottom_width > 0) {
                    g.setClip(wx + draw_top_width,
                            wy + draw_left_height,
                            draw_bottom_width,
                            draw_right_height);
                    g.drawImage(offscreenImage,
                            wx + draw_top_width,
                            wy + draw_left_height,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * @fn private static void updateInput()
     * @brief handle key input in the menu screens
     */
    private static void updateInput() {
        // Runs once per frame in state 5, before render; the cheat keys are read first.
        handleCheatInput();
        /* input processing */
        // up
        if ((keysPressed & 0x404) != 0) {
            // select previous item
            moveItemCursor(-1);
        } // down
        else if ((keysPressed & 0x900) != 0) {
            // select next item
            moveItemCursor(+1);
        } // neither left nor right
        else if ((keysPressed & 0x1010) == 0 && (keysPressed & 0x2040) == 0) {
            // back
            if ((keysPressed & 0x10000) != 0) {
                // On screen 7, back sets state 2 with a full redraw; elsewhere it goes to the
                // parent in screenTable column 4, and changeScreen ignores a -1 parent.
                if (screenId == 7) {
                    hudNeedsRedraw = true;
                    state = 2;
                } else {
                    changeScreen(screenTable[screenId][4], 0);
                }
            } // select
            else if ((keysPressed & 0xc020) != 0) {
                // Flags are bits, so one item can trigger several actions, applied in the order
                // below.
                int flags = itemTable[itemIndex][1];
                int index = itemTable[itemIndex][2];

                // 0x100 frees the current level before any new screen or level is chosen.
                if ((flags & 0x100) != 0) {
                    resetGame();
                }

                // go to another screen, -1 for the parent screen
                if ((flags & 1) != 0) {
                    changeScreen(index == -1 ? screenTable[screenId][4] : index, 0);
                }

                // sound on/off chosen
                if ((flags & 2) != 0) {
                    // An item with text id 17 turns sound on and any other turns it off; state 14
                    // then shows the title screen.
                    soundEnabled = (itemTable[itemIndex][0] == 17);
                    state = 14;
                    if (soundEnabled) {
                        playSound(0);
                    }
                    // Both sound rows show text 40 while sound is on and 41 while it is off.
                    itemTable[29][0] = soundEnabled ? 40 : 41;
                    itemTable[4][0] = itemTable[29][0];
                }

                // level selection
                if ((flags & 4) != 0) {
                    // Example: with nextLevel 3, index 0 loads level 4; with nextLevel 6 it
                    // returns to the main menu instead.
                    int nxt;

                    if (index == 0) {
                        // last level?
                        if (nextLevel == 6) {
                            changeScreen(1, 0);
                            return;
                        }
                        nxt = nextLevel + 1;
                    } else {
                        nxt = index;
                    }
                    // State 1 makes renderState call startLevel, which runs from step 1 because
                    // loadStep is 0.
                    nextLevel = nxt;
                    loadStep = 0;
                    state = 1;
                }

                // 0x08 exits: state 3 ends run, which then destroys the MIDlet.
                if ((flags & 8) != 0) {
                    state = 3;
                }

                // 0x10 resumes play with a full HUD redraw.
                if ((flags & 0x10) != 0) {
                    hudNeedsRedraw = true;
                    state = 2;
                }

                // reset and start the game
                if ((flags & 0x20) != 0) {
                    resetGame();
                    loadStep = 0;
                    state = 1;
                }

                // 0x40 opens the objective list as a briefing.
                if ((flags & 0x40) != 0) {
                    state = 8;
                    showBriefing = true;
                }

                // 0x200 relocks every level and saves at once.
                if ((flags & 0x200) != 0) {
                    unlockedLevels = 1;
                    persistSettings(true);
                }
            }
        } // left or right toggles the sound items
        else if (itemIndex == 29 || itemIndex == 4) {
            // Left or right on a sound row flips the setting and plays a sample when it turns on.
            soundEnabled = !soundEnabled;

            if (soundEnabled) {
                if (itemIndex == 29) {
                    playSound(6);
                } else if (itemIndex == 4) {
                    playSound(0);
                }
            } else {
                stopSound();
            }
            itemTable[29][0] = soundEnabled ? 40 : 41;
            itemTable[4][0] = itemTable[29][0];
            menuNeedsRedraw = true;
        }

        // The about screen handles no further keys after its scroll step.
        if (screenId == 4) {
            // scroll the about text after a short delay, restarting at the bottom
            if (aboutTicks >= 10) {
                aboutScrollY -= 4;
                // Scrolling starts at 64 and moves 4 px per frame after 10 frames. It wraps to 128
                // once the text's bottom, aboutScrollY + aboutTextHeight, reaches y 24, the top of the
                // clipped text area.
                if (aboutScrollY + aboutTextHeight <= 24) {
                    aboutScrollY = 128;
                }

                menuNeedsRedraw = true;
            }

            ++aboutTicks;
            return;
        }

        // Guide screens scroll 4 pixels per frame while up or down is held.
        if (screenId >= 11 && screenId <= 18) {
            // Scrolling option
            if ((keysHeld & 0x404) != 0 && canScrollUp) {
                guideScrollY += 4;
                menuNeedsRedraw = true;
            } else if ((keysHeld & 0x900) != 0 && canScrollDown) {
                guideScrollY -= 4;
                menuNeedsRedraw = true;
            }

            // Both flags are recomputed from the clamps below on every frame.
            canScrollDown = true;
            // guideScrollY is kept between 108 - guideTextHeight and 28, inside the 24..118 clip. For text
            // shorter than 80 px both clamps hit and the upper one wins: guideScrollY is 28 and
            // neither direction scrolls.
            if (guideScrollY <= 108 - guideTextHeight) {
                guideScrollY = 108 - guideTextHeight;
                canScrollDown = false;
            }

            canScrollUp = true;
            if (guideScrollY >= 28) {
                guideScrollY = 28;
                canScrollUp = false;
            }
        }
    }

    /**
     * Draws a menu screen only when menuNeedsRedraw is set, so a static menu costs nothing per
     * frame.
     */
    private static void render() {
        // Re-render the screen if a redraw is needed
        if (menuNeedsRedraw) {
            graphics.setClip(0, 0, 128, 128);
            setColor(0);
            graphics.fillRect(0, 0, 128, 128);

            if (screenTable[screenId][7] != 1 && screenTable[screenId][7] == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }

            graphics.setClip(0, 0, 128, 128);

            // title
            if (screenTable[screenId][0] != -1) {
                drawText(graphics, fonts[0], null, 1, screenTable[screenId][0], 64, screenTable[screenId][5], 118, 5);
            }

            // The about and guide screens show one long text in a clipped, scrolling area instead
            // of an item list.
            if (screenId == 4 || (screenId >= 11 && screenId <= 18)) {
                int textY;
                int textBank;
                switch (screenId) {
                    case 4: //about screen
                    {
                        // The version is parsed on every redraw; a malformed value keeps the
                        // previously parsed numbers.
                        versionText = ((MIDlet) GloftROLE.instance).getAppProperty("MIDlet-Version");
                        final int idx = versionText.indexOf(".");
                        final int idx1 = versionText.indexOf(".", idx + 1);

                        try {
                            versionNumbers[0] = Integer.parseInt(versionText.substring(0, idx));
                            versionNumbers[1] = Integer.parseInt(versionText.substring(idx + 1, idx1));
                            versionNumbers[2] = Integer.parseInt(versionText.substring(idx1 + 1));
                        } catch (Exception e) {
                        }
                        setArg(0, versionNumbers[0]); // major version
                        setArg(1, versionNumbers[1]); // minor version
                        setArg(2, versionNumbers[2]); // build number
                        textY = aboutScrollY;
                        textBank = 3;
                    }
                    break;

                    default: //guide screen
                    {
                        textY = guideScrollY;
                        textBank = 2;

                        if (canScrollUp) {
                            // Centred with (128 - the frame's offset-2 entry) / 2; offsets 2 and
                            // 10 in tab_frameinfo belong to frames 0 and 2.
                            uiSprites.drawFrame(graphics, 0, (128 - (uiSprites.tab_frameinfo[2] & 0xff)) >> 1,
                                    16, 0, 0, 0);
                        }

                        if (canScrollDown) {
                            uiSprites.drawFrame(graphics, 2, (128 - (uiSprites.tab_frameinfo[10] & 0xff)) >> 1, 118, 0, 0, 0);
                        }
                    }
                    break;
                }

                // The scrolled text is clipped to the band between the arrows, y 24 to 118.
                graphics.setClip(0, 24, 128, 94);
                drawTextSimple(graphics, fonts[0], textBank, itemTable[screenTable[screenId][1]][0], 64, textY, 5);
                graphics.setClip(0, 0, 128, 128);
            } // display items
            else {
                // Y coordinate on screen
                int top = ((122 - itemCount * ((fonts[0].tab_frameheight[0] & 0xff) + 6)) >> 1) + screenTable[screenId][6] - 6;

                // A screen's items run from its column 1 up to the next screen's, so screenTable
                // needs a row after the last screen.
                for (int index = screenTable[screenId][1]; index < screenTable[screenId + 1][1]; index++) {
                    // is the item shown?
                    if (itemTable[index][3] == 1) {
                        // highlight bar if selected
                        if (itemIndex == index) {
                            // The highlighted row gets 3 extra pixels above and below for its bar.
                            top += 3;
                            setColor(0xFF00);
                            graphics.fillRect(6, top - 2, 116, 14);
                        }

                        // Do not print empty names
                        if (itemTable[index][0] > 0) {
                            // Item texts come from bank 1 and may embed icons from uiSprites.
                            drawText(graphics, fonts[0], uiSprites, 1, itemTable[index][0], 64, top, 124, 5);
                        }

                        if (itemIndex == index) {
                            top += 3;
                        }

                        // Each shown item advances by glyph height + 6. The list's first y centres
                        // the visible items: 4 items with 8-pixel glyphs give (122 - 56) >> 1 =
                        // 33, plus column 6, minus 6.
                        top += (fonts[0].tab_frameheight[0] & 0xff) + 6;
                    }
                }
            }

            graphics.setClip(0, 0, 128, 128);

            // Render the soft key icons of the screen
            drawIcons(screenTable[screenId][2], screenTable[screenId][3]);
            // Drawn last so the cheat list covers the pause menu.
            drawCheatMenu();
            menuNeedsRedraw = false;
        }
    }

    /**
     * @fn private static void changeScreen(int desId, int itemI)
     * @brief Change screen.
     *
     * @param desId  The index of the destination screen id.
     *
     * @param itemI  The index of currently highlighted item, when the specified screen loads.
     *
     */
    private static void changeScreen(int desId, int itemI) {
        // -1, the value for no parent, leaves everything unchanged.
        if (desId < 0) {
            return;
        }

        final int oldId = screenId;
        // Records where back should return: only while already in the menus, only for screens that
        // have a parent, and not when returning to the old screen's own parent. Going from 1 to 2
        // stores 1; going back from 2 to 1 leaves screen 1's parent alone.
        if (state == 5 && screenTable[desId][4] != -1 && screenTable[oldId][4] != desId) {
            screenTable[desId][4] = oldId; // remember the parent screen
        }
        screenId = desId;

        // Level lists always open on their second item.
        if (screenId == 8 || screenId == 9 || screenId == 10 || screenId == 19 || screenId == 20) {
            itemI = 1;
        }

        itemIndex = screenTable[screenId][1] + itemI;
        // The item count is the distance to the next screen's first item, which is why screenTable
        // ends with an extra row.
        itemCount = screenTable[screenId + 1][1] - screenTable[screenId][1];

        // The main menu starts music unless state is still 14, the title, whose music was already
        // started; screens 3, 4 and 20 are silent.
        if (screenId == 1 && state != 14) {
            playSound(0);
        } else if (screenId == 3 || screenId == 4 || screenId == 20) {
            stopSound();
        }
        state = 5;
        menuNeedsRedraw = true;

        if (screenId == 4) {
            aboutTicks = 0;
            aboutScrollY = 64;
            // The about text starts at y 64 and is measured once for the wrap-around test in
            // updateInput.
            aboutTextHeight = measureText(fonts[0], null, 3, itemTable[22][0], 122);
            return;
        }

        // Guide screens start at the top and can scroll only when the text is taller than the
        // area.
        if (screenId >= 11 && screenId <= 18) {
            guideScrollY = 28;
            guideTextHeight = measureText(fonts[0], null, 2, itemTable[screenTable[screenId][1]][0], 122);
            canScrollDown = false;
            canScrollUp = false;

            // Only text taller than 80 pixels enables scrolling down.
            if (guideScrollY + guideTextHeight > 108) {
                canScrollDown = true;
                return;
            }
        } else if (screenId == 19) {
            // With unlockedLevels 1, screen 19 is passed over: level 1 loads straight away, screenId becomes 1
            // and nothing is redrawn.
            if (unlockedLevels == 1) {
                nextLevel = 1;
                loadStep = 0;
                state = 1;
                screenId = 1;
                menuNeedsRedraw = false;
                return;
            }
        } else if (screenId == 1 || screenId == 7) {
            // Restores the left icon that moveItemCursor hides on the sound items.
            screenTable[screenId][2] = 20;
        }
    }

    /**
     * @fn private static void moveItemCursor(int dir)
     * @brief Move the cursor to the specified direction and amount.
     *
     * @param dir  1: Go to next element; -1: Go to previous element.
     *
     */
    private static void moveItemCursor(int dir) {
        // With one item or none there is nowhere to move.
        if (itemCount <= dir || itemCount <= -dir) {
            return;
        }

        int nextIndex;
        // step until an active item is found or the current item is reached again, wrapping around the screen's items
        for (int current = itemIndex; (nextIndex = current + dir) != itemIndex; current = nextIndex) {
            if (nextIndex < screenTable[screenId][1]) {
                nextIndex = screenTable[screenId + 1][1] - 1;
            } else if (nextIndex >= screenTable[screenId + 1][1]) {
                nextIndex = screenTable[screenId][1];
            }

            // Stops on the first shown item; if none other exists the loop ends back on the
            // current item.
            if (itemTable[nextIndex][3] == 1) {
                break;
            }
        }

        // Example: items 2 to 7 with 3 hidden; down from 2 lands on 4, and down from 7 wraps to 2.
        itemIndex = nextIndex;

        // the sound items show no left icon
        if (screenId == 1 || screenId == 7) {
            screenTable[screenId][2] = (itemIndex != 4 && itemIndex != 29) ? 20 : -1;
        }

        menuNeedsRedraw = true;
    }

    /**
     * @brief Convert an icon id into a frame of the ui sprites.
     *
     * @param id  icon id
     *
     * @return frame id
     */
    private static int mapIcon(int id) {
        // Ids without a case map to frame 0.
        int map = 0;

        switch (id) {
            case 0x14:
                map = 0x45;
                break;
            case 0x15:
                map = 0x46;
                break;
            case 0xC:
                map = 0x2;
                break;
            default:
                break;
        }

        return map;
    }

    /**
     * @brief draw the icons below
     *
     * @param icon1  id of the icon which is on left
     *
     * @param icon2  id of the icon which is on right
     */
    private static void drawIcons(int icon1, int icon2) {
        // draw the icon only if it is valid

        if (icon1 >= 0) {
            // The left icon sits at x 2 and the right at x 117, both at y 118; negative ids draw
            // nothing.
            uiSprites.drawFrame(graphics, mapIcon(icon1),
                    2, 118, 0, 0, 0);
        }

        if (icon2 >= 0) {
            // put the icon on right
            uiSprites.drawFrame(graphics, mapIcon(icon2),
                    117, 118, 0, 0, 0);
        }
    }



    /**
     * Only the first record in the store is read or written. Save overwrites that record when it
     * is present, so the store keeps a single settings record. If load finds no record, soundEnabled
     * and unlockedLevels keep their current values.
     */
    private static void persistSettings(boolean save) {
        RecordStore rs = null;
        try {
            // Creates the store if absent; the first record in the enumeration holds the settings.
            rs = RecordStore.openRecordStore(SAVE_NAME, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (save) {
                // Settings record: [flag (0/1), unlocked level count]
                byte[] data = new byte[8];
                // Bytes 2 to 7 stay zero.
                data[0] = (soundEnabled ? (byte) 1 : (byte) 0);
                // unlockedLevels is stored as one byte and read back signed, so it must stay between 0 and
                // 127.
                data[1] = (byte) unlockedLevels;
                if (re.hasNextElement())
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                else
                    rs.addRecord(data, 0, data.length);
            } else {
                // Without a record the current values are kept and only the level rows below are
                // updated.
                if (re.hasNextElement()) {
                    byte[] data = rs.getRecord(re.nextRecordId());
                    soundEnabled = (data[0] != 0);
                    unlockedLevels = data[1];
                }
            }

            // Enable the level buttons below the unlocked count
            for (int i = 1; i < 6; i++)
                itemTable[8 + i][3] = (i < unlockedLevels ? 1 : 0);

            // With the loop above, unlockedLevels 3 enables rows 9 and 10 and disables rows 11 to 13. Row 3
            // is enabled whenever unlockedLevels isn't 1.
            itemTable[3][3] = (unlockedLevels == 1) ? 0 : 1;
            // Reached only when nothing above threw; the enumeration is released before closing.
            re.destroy();
        } catch (Exception ex) {
        }
        // Runs even after a failure, so an opened store is always closed.
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ex) {
        }
        runGc();
    }

    /**
     * Cells outside the grid count as blocked, and walls always block. For entity cells, column 4
     * of the actor is compared with playerSide. blockMode 0 is blocked by every entity, 1 and 2
     * by another side's, 3 by the same side's, and 4 or any other code by none.
     */
    private static boolean isBlocked(int x, int y, int blockMode) {
        // Cells outside the grid block every mode.
        if (x < 0 || y < 0 || x >= grid.length || y >= grid[0].length)
            return true;

        short cell = grid[x][y];
        if (cell == 0) return false;
        // Tile kinds, building cells (4096 to 8191) and values up to 16383 all fall in this range
        // and block every mode.
        if (cell > 0 && cell < 16384) return true;

        // Entity cells: index into actors
        int aoffs = cell - 16384;
        // Only actor cells from 16384 reach this point; the mode decides which sides block.
        if (blockMode == 0) return true;
        if (blockMode == 4) return false;

        switch (blockMode) {
            case 1:
            case 2:
                // blocked by entities of another side
                return actors[aoffs][4] != playerSide;
            case 3:
                // blocked by entities of the same side
                return actors[aoffs][4] == playerSide;
            default:
                return false;
        }
    }

    /**
     * Stores the map size; set again by startLevel after the grid is bound.
     */
    private static void setOrigin(int ox, int oy) {
        originX = ox;
        originY = oy;
    }

    // --- Pathfinding helpers ---

    private static void initGrid(short[][] cells, int size, int originX, int originY) {
        // Uses cells as the collision grid without copying it, so later occupancy changes are seen
        // by isBlocked. size 100 covers actor indices 0 to 99.
        grid = cells;

        paths = new int[size][];
        pathProgress = new int[size];
        pathPositions = new int[size << 1];
        setOrigin(originX, originY);
    }

    /**
     * -1 in pathPositions means no position, which buildPath treats as nothing to route.
     */
    private static void resetPath(int fid) {
        // Same reset as clearPath: no path, no progress, no position.
        paths[fid] = null;
        pathProgress[fid] = 0;
        int base = fid << 1;
        pathPositions[base] = -1;
        pathPositions[base + 1] = -1;
    }

    /**
     * Heading from waypoint i to the next, or from the previous one at the last waypoint. (5, 5)
     * to (6, 4) is dx 1, dy -1, heading 1. Non-adjacent steps give 0, and a one-point path returns
     * 0 because basePoint is -1.
     */
    private static byte directionOf(int pid, int i) {
        byte dir = 0;
        // At the last waypoint, use the segment that leads into it
        int basePoint = i;
        int targetPoint = i + 1;
        if (i == (paths[pid].length >> 1) - 1) {
            basePoint = i - 1;
            targetPoint = i;
        }
        if (basePoint == -1) return 0;
        // paths[pid] stores waypoints as (x, y) pairs
        int baseIx = basePoint << 1;
        int baseIy = baseIx + 1;
        int targetIx = targetPoint << 1;
        int targetIy = targetIx + 1;
        int dx = paths[pid][targetIx] - paths[pid][baseIx];
        int dy = paths[pid][targetIy] - paths[pid][baseIy];

        if (dx == 0 && dy == -1) dir = 0; // N
        else if (dx == 1 && dy == -1) dir = 1; // NE
        else if (dx == 1 && dy == 0) dir = 2; // E
        else if (dx == 1 && dy == 1) dir = 3; // SE
        else if (dx == 0 && dy == 1) dir = 4; // S
        else if (dx == -1 && dy == 1) dir = 5; // SW
        else if (dx == -1 && dy == 0) dir = 6; // W
        else if (dx == -1 && dy == -1) dir = 7; // NW

        return dir;
    }

    /**
     * pathProgress is -1 only after stepPath has reported the last waypoint.
     */
    private static boolean isFinished(int fid) {
        if (pathProgress[fid] == -1) return true;
        return false;
    }

    /**
     * Compares pathProgress with paths[fid].length - 1; false while no path exists.
     */
    private static boolean isAtPathEnd(int fid) {
        if (paths[fid] == null) return false;
        return pathProgress[fid] == paths[fid].length - 1;
    }

    /**
     * Same reset as resetPath, used when an actor is placed or spawned.
     */
    private static void clearPath(int fid) {
        paths[fid] = null;
        pathProgress[fid] = 0;
        int base = fid << 1;
        pathPositions[base] = -1;
        pathPositions[base + 1] = -1;
    }

    // stepPath: move a single step towards the next point in the path
    private static int[] stepPath(int pid, int blockMode) {
        // A new two-element array is returned on every call.
        int[] result = new int[2];
        int baseId = pid << 1;
        int cx = pathPositions[baseId];
        int cy = pathPositions[baseId + 1];

        // no path computed: stay in place
        if (paths[pid] == null) {
            result[0] = cx;
            result[1] = cy;
            return result;
        }

        // path already finished: stay in place
        if (isFinished(pid)) {
            result[0] = cx;
            result[1] = cy;
            return result;
        }

        // have we reached the last element?
        int len = paths[pid].length >> 1;
        // pathProgress counts waypoints already reached. At the last one the path is marked finished
        // (-1), and later calls return the same position.
        if (pathProgress[pid] == len - 1) {
            // we reached the end of the path; report last position
            result[0] = cx;
            result[1] = cy;
            // mark as finished for future calls
            pathProgress[pid] = -1;
            return result;
        }
        // take the next way point
        int nxIdx = (pathProgress[pid] + 1) << 1;
        int nx = paths[pid][nxIdx];
        int ny = paths[pid][nxIdx + 1];

        // a diagonal step is refused when both cells beside it are blocked
        boolean blockHorizontal = false;
        // Example: heading 1 with the cells east and north both blocked refuses the step, so a
        // unit does not pass between two diagonal obstacles.
        byte cdir = directionOf(pid, pathProgress[pid]);
        if((cdir == 1 && isBlocked(cx + 1, cy, blockMode) && isBlocked(cx, cy - 1, blockMode)) || // NE
           (cdir == 3 && isBlocked(cx + 1, cy, blockMode) && isBlocked(cx, cy + 1, blockMode)) || // SE
           (cdir == 5 && isBlocked(cx - 1, cy, blockMode) && isBlocked(cx, cy + 1, blockMode)) || // SW
           (cdir == 7 && isBlocked(cx - 1, cy, blockMode) && isBlocked(cx, cy - 1, blockMode))) { // NW
            blockHorizontal = true;
        }
        // can we step there?
        if (!isBlocked(nx, ny, blockMode) && !blockHorizontal) {
            // The step is taken: the stored position moves and progress advances one waypoint.
            result[0] = nx;
            result[1] = ny;
            int posId = pid << 1;
            pathPositions[posId] = nx;
            pathPositions[posId + 1] = ny;
            pathProgress[pid]++;
        } else {
            // A blocked step leaves the actor in place; moveUnit counts such frames as stuck.
            result[0] = cx;
            result[1] = cy;
        }
        return result;
    }

    /**
     * Places the actor at (x, y) with no path; negative ids are ignored and return false.
     */
    private static boolean setLastPos(int fid, int x, int y) {
        if (fid < 0) return false;
        paths[fid] = null;
        pathProgress[fid] = 0;
        int base = fid << 1;
        pathPositions[base] = x;
        pathPositions[base + 1] = y;
        return true;
    }

    private static int buildPath(int fid, int goalX, int goalY, int blockMode) {
        if (fid < 0) return 0;
        int base = fid << 1;
        int sx = pathPositions[base];
        int sy = pathPositions[base + 1];
        if (sx == goalX && sy == goalY) return 0;
        if (sx < 0 || sy < 0) return 0;
        int status = findPath(sx, sy, goalX, goalY, blockMode);
        if (status < 0) return status;
        if (status > 0) {
            int len = pathBuffer.length;
            paths[fid] = new int[len];
            System.arraycopy(pathBuffer, 0, paths[fid], 0, len);
            pathProgress[fid] = 0;
            return len >> 1;
        }
        // status == 0: no path
        paths[fid] = null;
        pathProgress[fid] = 0;
        return 0;
    }

    /**
     * Stores the row itself, not a copy, so later changes to the actor or building show through
     * mapObjects. objectCount must stay below mapObjects.length.
     */
    private static void queueMapObject(boolean p, int offs) {
        if (p)
            mapObjects[objectCount] = actors[offs];
        else
            mapObjects[objectCount] = buildings[offs];
        objectCount++;
    }

    /**
     * Keeps up to two waypoints, (routeWaypoints[0], routeWaypoints[1]) and (routeWaypoints[2],
     * routeWaypoints[3]). -1 marks an empty slot and -2 the sentinel that stops a redirect. Mode 0
     * fills the first empty slot and returns true once the second is filled. Mode 5 frees a slot
     * whose waypoint repeats (x, y), returns true while a slot is free, and returns false after a
     * sentinel. Mode 4 shifts the first slot into the second and stores (x, y) first. Modes 1, 2
     * and 3 always clear the second slot; 3 also clears the first, and 2 moves the second into it.
     */
    private static boolean updateRoute(int mode, int x, int y) {
        if (mode == 0) {
            if (routeWaypoints[0] == -1) {
                routeWaypoints[0] = x;
                routeWaypoints[1] = y;
                return false;
            } else {
                routeWaypoints[2] = x;
                routeWaypoints[3] = y;
                return true;
            }
        } else if (mode == 5) {
            if (routeWaypoints[0] == -2) return false;
            if (routeWaypoints[0] == x && routeWaypoints[1] == y) routeWaypoints[0] = -1;
            if (routeWaypoints[0] == -1) return true;
            if (routeWaypoints[2] == x && routeWaypoints[3] == y) routeWaypoints[2] = -1;
            if (routeWaypoints[2] == -1) return true;
            return false;
        } else if (mode == 4) {
            routeWaypoints[2] = routeWaypoints[0];
            routeWaypoints[3] = routeWaypoints[1];
            routeWaypoints[0] = x;
            routeWaypoints[1] = y;
            if (routeWaypoints[2] > -1) return false;
        } else {
            if (mode == 2) {
                routeWaypoints[0] = routeWaypoints[2];
                routeWaypoints[1] = routeWaypoints[3];
            } else if (mode == 3 || routeWaypoints[0] <= -2) {
                routeWaypoints[0] = -1;
                routeWaypoints[1] = -1;
            }
        }
        routeWaypoints[2] = routeWaypoints[3] = -1;
        return true;
    }

    // Follows the obstacle's edge from the entry cell to the exit cell, recording turning points
    private static boolean traceBoundary(int n, int blockMode) {
        int i = n;
        int rev = -1;
        int cx = obstacleEntryX;
        int cy = obstacleEntryY;
        // traceSide picks which walker's turning order is replayed: 1 for walker A, -1 for walker
        // B.
        if (traceSide == 1) i = (i + 3) % 4;
        while (cx != obstacleExitX || cy != obstacleExitY) {
            while (true) {
                int dy = 0;
                int dx = 0;
                if (i == 0) dx--;
                else if (i == 1) dy--;
                else if (i == 2) dx++;
                else if (i == 3) dy++;
                // Leaving the grid aborts the trace with traceFailed set and no waypoint added.
                if (cx + dx < 0 || cy + dy < 0 || cx + dx >= grid.length || cy + dy >= grid[0].length) {
                    traceFailed = true;
                    return false;
                }
                if (!isBlocked(cx + dx, cy + dy, blockMode)) {
                    if (rev == i) {
                        if (!updateRoute(5, cx, cy)) {
                            traceFailed = true;
                            return false;
                        }
                        if (updateRoute(0, cx, cy)) return true;
                    }
                    cx += dx;
                    cy += dy;
                    if (traceSide == 1) i = (i + 1) % 4;
                    else i = (i + 3) % 4;
                } else {
                    if (traceSide == 1) i = (i + 3) % 4;
                    else i = (i + 1) % 4;
                    if (rev != i) continue;
                }
                rev = i;
                break;
            }
        }
        updateRoute(0, -2, -2);
        return true;
    }

    // Walks around the obstacle in both turning directions at once; returns 1 or -1
    // for the walker that reaches the exit cell first, 0 if neither does
    private static int wallFollow(int n, int blockMode) {
        int pos = n;
        int[] dxy = new int[2];
        int rotb = (n + 3) % 4;
        int xa = obstacleEntryX;
        int ya = obstacleEntryY;
        int xb = obstacleEntryX;
        int yb = obstacleEntryY;
        int j = 0;
        int i = 0;
        boolean flagPosA = true;
        boolean flagPosB = true;
        while (i++ <= 2000) {
            if (flagPosA) {
                if (xa != obstacleExitX || ya != obstacleExitY) {
                    j = pos;
                    do {
                        pos = (pos + 3) % 4;
                        dxy[0] = dxy[1] = 0;
                        if (pos == 0) dxy[0]--;
                        else if (pos == 1) dxy[1]--;
                        else if (pos == 2) dxy[0]++;
                        else if (pos == 3) dxy[1]++;
                        xa += dxy[0];
                        ya += dxy[1];
                        if (xa < 0 || ya < 0 || xa >= grid.length || ya >= grid[0].length || j == pos) {
                            flagPosA = false;
                            break;
                        }
                        if (!isBlocked(xa, ya, blockMode)) {
                            pos = (pos + 2) % 4;
                            break;
                        }
                        xa -= dxy[0];
                        ya -= dxy[1];
                    }
                    while (true);
                } else return 1;
            }
            if (flagPosB)
                if (xb != obstacleExitX || yb != obstacleExitY) {
                    j = rotb;
                    do {
                        rotb = (rotb + 1) % 4;
                        dxy[0] = dxy[1] = 0;
                        if (rotb == 0) dxy[0]--;
                        else if (rotb == 1) dxy[1]--;
                        else if (rotb == 2) dxy[0]++;
                        else if (rotb == 3) dxy[1]++;
                        xb += dxy[0];
                        yb += dxy[1];
                        if (xb < 0 || yb < 0 || xb >= grid.length || yb >= grid[0].length || j == rotb) {
                            flagPosB = false;
                            break;
                        }
                        if (!isBlocked(xb, yb, blockMode)) {
                            rotb = (rotb + 2) % 4;
                            break;
                        }
                        xb -= dxy[0];
                        yb -= dxy[1];
                    } while (true);
                } else return -1;
            if (!flagPosA && !flagPosB) return 0;
        }
        return 0;
    }

    private static void computeRoute(int blockMode) {
        // 1. Reset the route buffer
        updateRoute(3, 0, 0);
        traceFailed = true;

        // 2. Look for the first obstacle along the straight line
        if (traceFailed) {
            if (!lineCheck(false, blockMode)) {
                updateRoute(0, -2, -2); // push sentinel: line is clear
                traceFailed = false;
            } else {
                // Determine trace direction based on quadrant
                int dXB = pathEndX - startX;
                int dYB = pathEndY - startY;
                traceHeading = dXB > 0 ? (dYB > 0 ? 3 : 2) : (dYB > 0 ? 0 : 1);

                // 3. Trace around the obstacle
                if (traceFailed) {
                    traceFailed = false;
                    traceSide = 0;
                    updateRoute(1, 0, 0);
                    // When entry equals exit, traceSide stays 0 and the sentinel is pushed, so
                    // the target is not redirected.
                    if (obstacleEntryX != obstacleExitX || obstacleEntryY != obstacleExitY) {
                        traceSide = wallFollow(traceHeading, blockMode);
                    }

                    if (traceSide != 0) {
                        traceBoundary(traceHeading, blockMode);
                    } else {
                        updateRoute(0, -2, -2); // push sentinel: no way around
                    }
                }
            }
        }

        // Redirect the target to the waypoint found while tracing
        if (routeWaypoints[0] > -1 && routeWaypoints[1] > -1) {
            pathEndX = routeWaypoints[0];
            pathEndY = routeWaypoints[1];
            if (pathEndX == startX && pathEndY == startY) {
                if (routeWaypoints[2] > -1 && routeWaypoints[3] > -1) {
                    pathEndX = routeWaypoints[2];
                    pathEndY = routeWaypoints[3];
                }
            }
        }

        // Record final line from start to (pathEndX, pathEndY)
        lineCheck(true, blockMode);
    }

    /**
     * Walks from (startX, startY) to (pathEndX, pathEndY) one cell per step, moving on the longer axis and
     * diagonally when both are equal. From (0, 0) to (3, 1) it visits (1, 0), (2, 0), (3, 1). The
     * 200-entry buffer holds 100 points including the start, so a line may take at most 99 steps.
     */
    private static boolean lineCheck(boolean record, int blockMode) {
        int i = 0;
        int[] p = new int[200]; // buffer for way points

        boolean wasBlocked = false; // have we hit a blocked step yet?
        int lx = 0, ly;
        int ndx, ndy, ax, ay;

        // initial values
        int cx = startX;
        int cy = startY;
        p[0] = cx;
        p[1] = cy;
        i += 2;

        do {
            lx = cx; ly = cy; // remember last position
            // calculate the next step towards the end point
            ndx = pathEndX - cx;
            ndy = pathEndY - cy;

            ax = ndx > 0 ? ndx : -ndx;
            ay = ndy > 0 ? ndy : -ndy;

            if (ax == ay) {
                cx += pathEndX > cx ? 1 : -1;
                cy += pathEndY > cy ? 1 : -1;
            } else if (ax > ay) {
                cx += pathEndX > cx ? 1 : -1;
            } else {
                cy += pathEndY > cy ? 1 : -1;
            }
            p[i] = cx;
            p[i + 1] = cy;
            i += 2;
            // In check mode this sets entry (obstacleEntryX, obstacleEntryY) and exit (obstacleExitX,
            // obstacleExitY) of the first obstacle. If the line ends inside the obstacle, exit stays
            // equal to entry and computeRoute then finds no way around.
            if (!record) {
                if (!wasBlocked) {
                    if (isBlocked(cx, cy, blockMode)) {
                        wasBlocked = true;
                        obstacleExitX = obstacleEntryX = lx; // last free cell before the obstacle
                        obstacleExitY = obstacleEntryY = ly;
                    }
                } else {
                    if (!isBlocked(cx, cy, blockMode)) {
                        obstacleExitX = cx; // first free cell behind the obstacle
                        obstacleExitY = cy;
                        break;
                    }
                }
            }
        } while (cx != pathEndX || cy != pathEndY);
        if (record) {
            pathBuffer = new int[i];
            System.arraycopy(p, 0, pathBuffer, 0, i);
        }
        return wasBlocked;
    }

    private static int findPath(int beginX, int beginY, int endX, int endY, int blockMode) {
        startX = beginX;
        startY = beginY;
        pathEndX = endX;
        pathEndY = endY;
        computeRoute(blockMode);
        return pathBuffer.length >> 1;
    }

    // --- End pathfinding helpers ---

    private synchronized void renderState() {
        switch (state) {
            case 0:
                loadStage();
                return;
            case 1:
                startLevel(nextLevel);
                return;
            case 2:
                updateFrame();
                return;
            case 4:
                drawLevelResult();
                return;
            case 5:
                updateInput();
                render();
                return;
            case 6:
                updateFrame();
                return;
            case 8:
                drawObjectives();
                return;
            case 10:
                handleMenuKeys();
                if (dirtyMenu) {
                    drawMenu();
                    dirtyMenu = false;
                }
                break;
            case 11:
                drawSplash();
                return;
            case 14:
                drawCutscene();
                return;
            default:
                break;
        }
    }

    private static void updateMenuOffset() {
        int offset;
        switch (state) {
            case 2:
                screenId = 7;
                offset = 0;
                break;
            case 5:
                // In state 5 only menus 7 and 1 get an offset, measured from the start of the
                // menu's range. In other states cursorOffset keeps its old value.
                if (screenId != 7 && screenId != 1) {
                    return;
                }
                offset = itemIndex - screenTable[screenId][1];
                break;
            default:
                return;
        }
        cursorOffset = offset;
    }

    private static void drawLevelResult() {
        drawIcons(-1, -1);
        graphics.setClip(0, 118, 10, 10);
        setColor(0);
        graphics.fillRect(0, 118, 10, 10);
        graphics.setClip(0, 19, 128, 109);
        setColor(16777215);
        graphics.fillRect(0, 19, 128, 128);
        setColor(0);
        graphics.fillRect(2, 21, 124, 105);
        if (resultTimer == 0) {
            // a won level unlocks the next one
            if (levelWon && nextLevel < 6) {
                // unlockedLevels only rises here: winning level 2 with 5 keeps 5, while winning it with
                // 2 makes 3.
                if (unlockedLevels < nextLevel + 1) {
                    unlockedLevels = nextLevel + 1;
                }
                persistSettings(true);
            }
            playSound(levelWon ? 2 : 3);
        }
        int nextMenu;
        if (levelWon && nextLevel == 6) {
            drawText(graphics, fonts[0], null, 4, 29, 64, 30, 120, 5);
            if (resultTimer == 5) {
                playJingle();
            } else if (resultTimer >= 40) {
                drawTextSimple(graphics, fonts[0], 1, 38, 64, 112, 6);
                if ((keysPressed & 0x4020) != 0) {
                    resultTimer = -1;
                    nextMenu = 1;
                    // Starting a level drops the help and about texts, so they are reloaded.
                    resetGame();
                    changeScreen(nextMenu, 0);
                }
            }
        } else {
            drawTextSimple(graphics, fonts[0], 1, levelWon ? 64 : 65, 64, 30, 5);
            if (resultTimer == 10) {
                playJingle();
            }
            if (resultTimer == 60) {
                resultTimer = -1;
                nextMenu = levelWon ? 5 : 6;
                changeScreen(nextMenu, 0);
            }
        }
        resultTimer++;
    }

    private static void drawSplash() {
        if (splashTimer == 0) {
            openPack("/dd9");
            splashSprite = new SpriteSheet();
            splashSprite.load(readPackEntry(0), 0);
            closePack();
        }
        splashTimer++;
        setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        splashSprite.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
        if (splashTimer > 40) {
            runGc();
            state = 0;
        }
    }

    private static void drawCutscene() {
        if ((keysPressed & 0x4020) != 0) {
            changeScreen(1, 0);
            state = 5;
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        titleSprites[0].drawFrame(graphics, 0, 64, 64, 0, 0, 0);
        drawTextSimple(graphics, fonts[0], 0, 0, 64, 126, 6);
        // blinking prompt
        if (blinkTick > 5) {
            drawTextSimple(graphics, fonts[0], 1, 38, 64, 108, 6);
        }
        blinkTick++;
        if (blinkTick >= 10) {
            blinkTick = 0;
        }
    }



    private void updateFrame() {
        if (turnCounter % 2 == 0) {        // rebuild the lists of active actors on even frames
            int idx = 0;
            activeActors = new int[29][];
            activeIndices = new int[29];
            smallUnits = new int[29][];
            largeUnits = new int[29][];
            mapObjects = new int[79][];
            activeCount = 0;
            smallCount = 0;
            largeCount = 0;
            objectCount = 0;
            enemyCount = 0;

            for (idx = 0; idx < 29; ++idx) {
                if (actors[idx][0] > 0 && actors[idx][4] == 1) {
                    ++enemyCount;
                }
                if (actors[idx][0] > 0 && actors[idx][19] <= 0) {
                    int x = actors[idx][1];
                    int y = actors[idx][2];

                    if (fogMap[x][y] <= 0 && x >= viewTileX - 1 && x <= viewTileX + 8 + 1 && y >= viewTileY - 1 && y <= viewTileY + 8 + 1) {
                        queueMapObject(true, idx);
                    }

                    activeActors[activeCount] = actors[idx];
                    activeIndices[activeCount] = idx;

                    if (actors[idx][3] < 9) {
                        smallUnits[smallCount] = actors[idx];
                        ++smallCount;
                    } else {

                        largeUnits[largeCount] = actors[idx];
                        ++largeCount;
                    }
                    ++activeCount;
                }
            }
        }
        graphics.setClip(0, 19, 128, 109);


        if (coinsA < 8) {
            ++coinsA;
        }

        if (menuMode == 0) {

            if (GameCanvas.actionMode == 0) {
                ++turnCounter;
            }
            handleMapInput();

        }

        updateCamera();
        if (cameraX < 16) cameraX = 16;         // can't move left
        if (cameraY < 16) cameraY = 16;        // can't move up
        if (cameraX > 16 * (mapWidth - 1) - 128)
            cameraX = 16 * (mapWidth - 1) - 128;

        if (cameraY > 16 * (mapHeight - 1) - 109)
            cameraY = 16 * (mapHeight - 1) - 109;

        viewTileX = cameraX >> 4;
        viewTileY = cameraY >> 4;
        drawViewport(tileMap, tileSprites, cameraX, cameraY);

        blitBuffer(graphics, cameraX, cameraY, 0, 19, false);
        graphics.setClip(0, 19, 128, 109);
        int idx;

        if (menuMode == 0) {
            if (turnCounter % 2 == 1) {
                capturing = false;
                for (idx = 0; idx < 50; ++idx) {
                    if (buildings[idx][0] > 0) {
                        int x = buildings[idx][1];
                        int y = buildings[idx][2];


                        if (x >= viewTileX - 1 && x <= viewTileX + 8 + 1 &&
                                y >= viewTileY - 1 && y <= viewTileY + 8 + 1) {

                            if (buildings[idx][3] == 0 ||
                                    occupancy[buildings[idx][1]][buildings[idx][2]] == occupancy[cursorX][cursorY] || ((buildings[idx][8] > 0 || buildings[idx][5] < 3 * (unitTypes[buildings[idx][3]][1] / 4) || buildings[idx][10] > 0) && buildings[idx][3] > 0)) {
                                queueMapObject(false, idx);
                            }
                        }

                        if (turnCounter % 80 == 1) {
                            hudNeedsRedraw = true;
                            if (buildings[idx][0] > 0 && buildings[idx][8] <= 0 && buildings[idx][4] == playerSide) {
                                gold += unitTypes[buildings[idx][3]][17];            // income for the player's buildings
                            }
                            if (gold > 9999) {
                                gold = 9999;
                            }
                        }

                        if (buildings[idx][0] == 7 && (buildings[idx][8] == 0 || buildings[idx][3] == 0)) {
                            updateBuilding(idx);
                        }
                        if (buildings[idx][0] == 7 && buildings[idx][8] > 0 && buildings[idx][3] > 0) {
                            --buildings[idx][8];
                            if (buildings[idx][5] < GameCanvas.unitTypes[buildings[idx][3]][1]) {
                                ++buildings[idx][5];
                            }

                            if (buildings[idx][8] == 1 && buildings[idx][3] > 0) {
                                advanceEventCounters(1, buildings[idx][3], 10000);
                            }


                        }
                        if (buildings[idx][3] == 0 && buildings[idx][10] > 0) {
                            upkeep -= GameCanvas.unitTypes[actors[buildings[idx][11]][3]][15] * buildings[idx][10];        // maybe decrease gold for player
                            buildings[idx][10] = 0;
                            hudNeedsRedraw = true;
                        }
                        int who;
                        if ((who = buildings[idx][10]) > 0) {
                            int i = buildings[idx][11];
                            if (actors[i][19] > 0) {
                                --actors[i][19];
                                if (actors[i][19] == 0) {
                                    advanceEventCounters(1, actors[i][3], 10000);
                                    --buildings[idx][10];
                                    targetX = -1;
                                    targetY = -1;
                                    if (actors[i][3] == 3) {
                                        showHint(3, -99, -99, 1);
                                    }
                                    findTarget(actors[i][1], actors[i][2], 5, 0, 0, 0, 4);
                                    occupancy[targetX][targetY] = (short) (i + 16384);
                                    actors[i][1] = targetX;
                                    actors[i][2] = targetY;
                                    clearPath(i);
                                    setLastPos(i, actors[i][1], actors[i][2]);
                                    findTarget(actors[i][1], actors[i][2], 3, 10, actors[i][4], 0, 4);
                                    for (int k = 0; k < 8; ++k) {
                                        buildings[idx][11 + k] = buildings[idx][11 + k + 1];
                                    }
                                    buildings[idx][19] = 0;
                                    if (buildings[idx][3] == 4) {
                                        heroDown = false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!capturing) heroStats[5] = 0;
            }


            for (int j = 0; j < activeCount; ++j) {
                if (activeActors[j][0] > 0) {
                    moveUnit(activeIndices[j]);
                }

                if (activeActors[j][23] > 0) {
                    --activeActors[j][23];
                }
            }


            int m;
            for (m = scanIndex + 1; m < 29; ++m) {
                if (actors[m][0] > 0 && actors[m][21] == 1 && actors[m][17] >= 0 && actors[m][18] >= 0) {
                    pathRequester = m;
                    scanIndex = m;
                    break;
                }
            }
            if (m >= 28) {
                scanIndex = -1;
            }
            int pathResult;
            if (pathRequester >= 0 && GameCanvas.actors[pathRequester][0] > 0) {
                // A failed build keeps pathRequester, so the same actor is retried next frame.
                if ((pathResult = buildPath(pathRequester, GameCanvas.actors[pathRequester][17], GameCanvas.actors[pathRequester][18], 0)) > 0) {
                    GameCanvas.actors[pathRequester][20] = 0;
                    GameCanvas.actors[pathRequester][21] = 3;
                    pathRequester = -1;
                }
            } else {
                pathRequester = -1;
            }

            for (int j = 0; j < 2; ++j) {
                selectionCounts[j] = 0;
            }

            for (int ii = 0; ii < activeCount; ++ii) {
                if (activeActors[ii][0] > 0) {
                    int idx1 = activeIndices[ii];


                    int category;
                    if (activeActors[ii][4] == playerSide && activeActors[ii][15] == focusGroup && (category = unitTypeSize(activeActors[ii][3])) >= 0)
                        ++selectionCounts[category];

                    updateAnimation(idx1);

                    if (activeActors[ii][4] < 3 && activeActors[ii][1] >= 1 && activeActors[ii][2] >= 1 && activeActors[ii][1] < mapWidth - 1 && activeActors[ii][2] < mapHeight - 1) {
                        updateUnitOrders(idx1);
                    }
                    if (activeActors[ii][7] == 2) {
                        if (activeActors[ii][10] == 2 && activeActors[ii][11] == 0 && activeActors[ii][16] <= 0) {
                            activeActors[ii][16] = unitTypes[activeActors[ii][3]][6];
                            switch (activeActors[ii][3]) {

                                case 2:
                                case 10:
                                    spawnBullet(activeActors[ii][1], activeActors[ii][2], activeActors[ii][8], idx1 + 16384, 0);
                                    break;
                                default:

                                    applyHit(idx1 + 16384, activeActors[ii][8]);
                                    break;
                            }
                        } else {
                            --activeActors[ii][16];
                        }
                    }
                }
            }
        }
        drawMapObjects();
        int startX = viewTileX;
        int startY = viewTileY;
        int endX = startX + viewWidth / 16 + 1;
        int endY = startY + viewHeight / 16 + 2;
        for (int tx = startX; tx < endX; ++tx) {
            for (int ty = startY; ty < endY; ++ty) {
                if (tx > 0 && tx < mapWidth && ty > 0 && ty < mapHeight) {
                    if (fogMap[tx][ty] > 1) {
                        fogMap[tx][ty] -= 2;
                        drawTileAt(tileMap, tileSprites, tx, ty);
                    }
                }
            }
        }

        if (menuMode == 0) {
            updateSpell();

            // This rises by one every 10 counted turns, up to heroStats[1].
            if (turnCounter % 10 == 0 && heroStats[2] < heroStats[1]) {
                ++heroStats[2];
            }
        }
        int cursorAnim = -1;

        if ((cursorX + 1) * 16 <= cameraX) {
            uiSprites.drawFrame(graphics, 3, 5, 64, 0, 0, 0); // left
        } else if (cursorX * 16 >= cameraX + 128) {
            uiSprites.drawFrame(graphics, 1, 113, 64, 0, 0, 0); // right
        } else if ((cursorY + 1) * 16 <= cameraY) {
            uiSprites.drawFrame(graphics, 0, 64, 22, 0, 0, 0); // upper
        } else if (cursorY * 16 >= cameraY + 109) {
            uiSprites.drawFrame(graphics, 2, 64, 100, 0, 0, 0); // down
        } else {
            cursorAnim = 0;

            // occupancy holds an actor index + 16384 or a building index + 4096
            if (occupancy[cursorX][cursorY] == 1 || occupancy[cursorX][cursorY] == 2) {
                cursorAnim = 22;
            } else if (focusGroup < 0) {
                cursorAnim = 2;
            } else if ((occupancy)[cursorX][cursorY] >= 16384 && (fogMap)[cursorX][cursorY] == 0) {
                cursorAnim = actors[occupancy[cursorX][cursorY] - 16384][4] == playerSide ? 2
                        : actors[occupancy[cursorX][cursorY] - 16384][4] == 3 ? 0 : 1;

            } else if ((occupancy)[cursorX][cursorY] >= 4096
                    && (occupancy)[cursorX][cursorY] < 8192) {

                if ((fogMap)[cursorX][cursorY] > 0) {
                    cursorAnim = 0;
                } else if (buildings[occupancy[cursorX][cursorY] - 4096][4] == playerSide) {
                    cursorAnim = buildings[occupancy[cursorX][cursorY] - 4096][3] == 0 ? 3 : footprintSizes[unitTypes[buildings[occupancy[cursorX][cursorY] - 4096][3]][21] * 3 + 2];
                } else if (buildings[occupancy[cursorX][cursorY] - 4096][4] != playerSide && buildings[occupancy[cursorX][cursorY] - 4096][3] != 0 && buildings[occupancy[cursorX][cursorY] - 4096][4] != 3) {
                    cursorAnim = footprintSizes[unitTypes[buildings[occupancy[cursorX][cursorY] - 4096][3]][21] * 3 + 2] + 1;
                } else {
                    cursorAnim = footprintSizes[unitTypes[buildings[occupancy[cursorX][cursorY] - 4096][3]][21] * 3 + 2] + 2;
                }
            }

            if (menuMode != 2 && cursorAnim != -1 && cinematic == 0) {
                uiSprites.drawFrame(graphics, cursorAnim, turnCounter % uiSprites.nbseq[cursorAnim], cursorX * 16 - cameraX, cursorY * 16 - cameraY + 19, 0, 0, 0); // draw cursor
            }
        }
        // targetMarker holds x, y, animation and frame. A frame of -1 means idle, and the
        // animation plays once.
        if (targetMarker[3] >= 0) {
            uiSprites.drawFrame(graphics, targetMarker[2], targetMarker[3], targetMarker[0] - cameraX, targetMarker[1] - cameraY + 19, 0, 0, 0);
            targetMarker[3]++;
            if (targetMarker[3] >= uiSprites.get_TAB_SEQ_nb_subFrame(targetMarker[2])) {
                targetMarker[3] = -1;
            }
        }
        graphics.setClip(0, 19, 128, 109);
        if (countdownActive != 0) {
            drawTimer();
        }
        paintHud();
        if (state == 1) {
            return;
        }

        drawHint();

        drawSelection();

        ++blinkTick;
        if (blinkTick >= 10) blinkTick = 0;

        drawIcons(menuMode != 1 && menuMode != 2 && menuMode != 3 && menuMode != 4 && cinematic == 0 ? 12 : -1, -1);
        if (turnCounter % 2 == 0 && events.length > 0) {
            processEvents();
            updateCommands();
        }

        if (instantWin) {
            turnCounter = 0;
            state = 4;
            levelWon = true;
            instantWin = false;
        }
    }


    /**
     * Applies the effect of building `building`. Type 4 ends the level if heroDown is already set.
     */
    private static void destroyBuilding(int building) {
        advanceEventCounters(2, buildings[building][3], 10000);
        if (buildings[building][3] == 4) {
            heroDeathLoses = true;
            if (heroDown) {
                state = 4;
                levelWon = false;
                turnCounter = 0;
                return;
            }
        }
        short cellId = occupancy[buildings[building][1]][buildings[building][2]];
        switch (buildings[building][7]) {
            case 0:
                buildings[building][0] = 0;
                for (int i = -1; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (occupancy[buildings[building][1] + i][buildings[building][2] + j] == cellId) {
                            occupancy[buildings[building][1] + i][buildings[building][2] + j] = 0;
                        }
                    }
                }
                break;
            case 1:
                buildings[building][3] = 0;
                switch (buildings[building][4]) {
                    case 0:
                        buildings[building][7] = 1000;
                        break;
                    case 1:
                        buildings[building][7] = -1000;
                        break;
                    case 3:
                        buildings[building][7] = 0;
                        break;
                }
                break;
        }
        for (int i = -1; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                drawTileAt(tileMap, tileSprites, buildings[building][1] + i, buildings[building][2] + j);
            }
        }
    }

    private void removeUnit(int unitIndex, int source) {
        if (rewardLog == null) {
            rewardLog = new int[16];
        }
        int owner = actors[unitIndex][4];
        int ownedBySideZero = owner == 0 ? 1 : 0;
        advanceEventCounters(2, actors[unitIndex][3], actors[unitIndex][15]);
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
                if ((amount = nextRandom() % (3 * reward)) < reward) {
                    amount += reward;
                }
                gold += amount;
                hudNeedsRedraw = true;
                if (gold > 9999) {
                    gold = 9999;
                } else {
                    // three-slot ring buffer of (0, source, amount) entries
                    int slot = rewardLog[0];
                    rewardLog[0]++;
                    if (slot == 2) {
                        rewardLog[0] = 0;
                    }
                    int pos = (slot * 3) + 1;
                    rewardLog[pos] = 0;
                    rewardLog[pos + 1] = source;
                    rewardLog[pos + 2] = amount;
                }
            }
        }
        // For actors with [14] >= 0, the level ends when heroDeathLoses is set. Otherwise [0] becomes
        // -1 rather than 0, and the method returns before the group count and upkeep are adjusted.
        if (actors[unitIndex][14] >= 0) {
            int x = actors[unitIndex][1];
            int y = actors[unitIndex][2];
            if (heroDeathLoses) {
                state = 4;
                levelWon = false;
                turnCounter = 0;
                return;
            }
            heroDown = true;
            fallenHeroIndex = unitIndex;
            actors[unitIndex][0] = -1;
            occupancy[x][y] = 0;
            showHint(2, -99, -99, 1);
            return;
        }
        actors[unitIndex][0] = 0;
        if (actors[unitIndex][15] >= 0) {
            // [15] is the actor's group index. That group's count in groupCounts drops by one.
            groupCounts[actors[unitIndex][15]]--;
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
        // The view origin is taken in pixels from lastViewX and lastViewY.
        int viewLeft = lastViewX / 16;
        int viewTop = lastViewY / 16;
        int viewRight = viewLeft + (viewWidth / 16);
        int viewBottom = viewTop + (viewHeight / 16);
        if (viewLeft <= tileX && viewTop <= tileY && viewRight > tileX && viewBottom > tileY) {
            drawTile(effectSprites, 1, 0, tileX * 16, tileY * 16);
        }
        resetPath(unitIndex);
        if (actors[unitIndex][0] == 0 && actors[unitIndex][4] == playerSide) {
            upkeep -= unitTypes[actors[unitIndex][3]][15];
            hudNeedsRedraw = true;
        }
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
        if (target >= 4096 && target < 8192) {
            cursorX = buildings[target - 4096][1];
            cursorY = buildings[target - 4096][2];
        }
    }


    private void handleMapInput() {
        if (keysReleased != 0 || keysDown != 0) {
            if (cinematic == 0) {
                //Left
                if ((keysHeld & 0x1010) != 0 || (keysHeld & 0x80) != 0 || (keysHeld & 2) != 0) {
                    if (actionMode == 0) {
                        moveCursor(-1, 0);
                    } else if (actionMode == 1) {
                        scrollStep++;
                        // Each frame the key stays held, the step grows by one tile (1, 2, 3...),
                        // and scrollStep drops back to 0 once no key is held. Two directions
                        // held in one frame both add to it.
                        cursorX -= scrollStep;
                        viewTileX -= scrollStep;
                        if (cursorX < 1) {
                            cursorX = 1;
                        }
                        if (viewTileX < 1) {
                            viewTileX = 1;
                        }
                    }
                }
                //Right
                if ((keysHeld & 0x2040) != 0 || (keysHeld & 8) != 0 || (keysHeld & 0x200) != 0) {
                    if (actionMode == 0) {
                        moveCursor(1, 0);
                    } else if (actionMode == 1) {
                        scrollStep++;
                        cursorX += scrollStep;
                        viewTileX += scrollStep;
                        if (cursorX > mapWidth - 1 - 1) {
                            cursorX = mapWidth - 1 - 1;
                        }
                        if (viewTileX > mapWidth - 1 - 1) {
                            viewTileX = mapWidth - 1 - 1;
                        }
                    }
                }
                //Up
                if ((keysHeld & 0x404) != 0 || (keysHeld & 2) != 0 || (keysHeld & 8) != 0) {
                    if (actionMode == 0) {
                        moveCursor(0, -1);
                    } else if (actionMode == 1) {
                        scrollStep++;
                        cursorY -= scrollStep;
                        viewTileY -= scrollStep;
                        if (cursorY < 1) {
                            cursorY = 1;
                        }
                        if (viewTileY < 1) {
                            viewTileY = 1;
                        }
                    }
                }
                //Down, otherwise the action keys
                if ((keysHeld & 0x900) == 0 && (keysHeld & 0x80) == 0 && (keysHeld & 0x200) == 0) {
                    if ((keysPressed & 0x40000) != 0) {
                        int building = 0;
                        while (true) {
                            if (building >= 50) {
                                break;
                            }
                            if (buildings[building][3] == 4 && buildings[building][4] == playerSide) {
                                focusCursor(buildings[building][1], buildings[building][2]);
                                break;
                            }
                            ++building;
                        }
                    } else if ((keysPressed & 0x10000) != 0 && !heroDown) {
                        if (!heroDown) {
                            selectionMode = 0;
                            hudNeedsRedraw = true;
                            // selectionMode 0 resets the selection to the whole focused group before
                            // jumping to actor heroStats[0].
                            focusCursor(actors[heroStats[0]][1], actors[heroStats[0]][2]);
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        initObjectiveList();
                        state = 8;
                    } else if ((keysPressed & 0x8000) != 0) {
                        changeScreen(7, 0);
                    } else if ((keysPressed & 1) != 0 && !heroDown) {
                        setupMenu(0);
                    }
                } else if (actionMode == 0) {
                    moveCursor(0, 1);
                } else if (actionMode == 1) {
                    scrollStep++;
                    cursorY += scrollStep;
                    viewTileY += scrollStep;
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
                // selectHeldFrames counts the frames the select key stays held. A fresh press resets it, and
                // each held frame adds one below.
                selectHeldFrames = 0;
                if (cinematic == 0 && actionMode == 0) {
                    int index = 0;
                    // occupancy: 16384 and up is a unit index, 4096..8191 a building index
                    if (occupancy[cursorX][cursorY] > 2) {
                        if ((index = occupancy[cursorX][cursorY] - 16384) >= 0) {
                            if (actors[index][4] == playerSide) {
                                playSound(6);
                                // Tapping a unit of the group already focused toggles selectionMode
                                // between 0 (all of the group) and 1 (only [14] members).
                                if (focusGroup == actors[index][14]) {
                                    selectionMode = selectionMode == 0 ? 1 : 0;
                                    singleSelection = -1;
                                } else {
                                    if (actors[index][14] >= 0) {
                                        focusGroup = actors[index][14];
                                        selectionMode = 0;
                                        singleSelection = -1;
                                    } else {
                                        if (focusGroup == actors[index][15]) {
                                            if (getTargetPriority(index) >= 1) {
                                                // A second tap while a type filter (2 or 3) is
                                                // active narrows the selection to this single unit
                                                // (selectionMode 4). singleSelection must then stay a valid
                                                // actor index, because paintHud reads
                                                // actors[singleSelection].
                                                if (selectionMode < 4 && selectionMode > 1) {
                                                    selectionMode = 4;
                                                    singleSelection = index;
                                                } else {
                                                    selectionMode = 2 + unitTypeSize(actors[index][3]);
                                                }
                                            } else {
                                                selectionMode = 2 + unitTypeSize(actors[index][3]);
                                            }
                                        }
                                    }
                                }
                                hudNeedsRedraw = true;
                            } else if (actors[index][4] != 3) {
                                targetMarker[0] = cursorX * 16;
                                targetMarker[1] = cursorY * 16;
                                targetMarker[2] = actors[index][4] == 1 ? 10 : 9;
                                targetMarker[3] = 0;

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
                            if (buildings[index][4] != playerSide || buildings[index][8] > 0 && buildings[index][3] != 0) {
                                int footprintWidth = footprintSizes[unitTypes[buildings[index][3]][21] * 3];

                                int footprintHeight = footprintSizes[unitTypes[buildings[index][3]][21] * 3 + 1];
                                targetMarker[0] = cursorX * 16 + (footprintWidth - 2) * 16 / 2;
                                targetMarker[1] = cursorY * 16 + (footprintHeight - 2) * 16 / 2;
                                targetMarker[2] = buildings[index][4] == 1 ? 11 : 23;
                                targetMarker[3] = 0;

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
                                        buildSite = occupancy[cursorX][cursorY] - 4096;
                                        setupMenu(1);
                                        break;
                                    case 4:
                                        selectedBuilding = occupancy[cursorX][cursorY] - 4096;
                                        if (buildings[selectedBuilding][10] < 1) {
                                            setupMenu(3);
                                        }
                                        break;
                                    case 6:
                                    case 7:
                                        selectedBuilding = occupancy[cursorX][cursorY] - 4096;
                                        setupMenu(2 + buildings[occupancy[cursorX][cursorY] - 4096][3] - 6);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else if (occupancy[cursorX][cursorY] == 0) {
                        buildSite = -1;

                        if (buildSite == -1) {
                            playSound(5);
                            targetMarker[0] = cursorX * 16;
                            targetMarker[1] = cursorY * 16;
                            targetMarker[2] = 9;
                            targetMarker[3] = 0;
                            for (index = 0; index < 29; ++index) {
                                if (actors[index][0] > 0 && getTargetPriority(index) > 0) {
                                    updateTarget(1, index, cursorX, cursorY);
                                }
                            }
                        }
                    }
                }
                selectHeldFrames = 0;
                return;
            }
            if ((keysHeld & 0x4020) != 0) {
                ++selectHeldFrames;
                return;
            }
        } else {
            scrollStep = 0;
        }
    }

    private static void setHeroLevel(int level) {
        int count = 0;
        heroStats[3] = level;

        advanceEventCounters(10, 0, level);

        // damageBonus holds (value, required level) pairs from index 8
        for (int index = 8; index < 15; index += 2) {
            if (damageBonus[index + 1] <= level) {
                heroStats[6 + count] = damageBonus[index];
                ++count;
            }
        }

        heroStats[4] = level * 1000;
    }

    private void paintHud() {
        graphics.setClip(0, 0, 128, 133);
        setColor(0);

        // The 19-pixel top bar is redrawn only when hudNeedsRedraw is set, and the flag is cleared
        // at the end.
        if (hudNeedsRedraw) {
            setColor(0);
            graphics.fillRect(0, 0, 128, 19);

            uiSprites.drawFrame(graphics, 62, 1, 1, 0, 0, 0);

            if (heroDown) {
                uiSprites.drawFrame(graphics, 22, 0, 4, 4, 0, 0, 0);
            }

            if (selectionMode == 0 || selectionMode == 1) {
                setColor(0xFFFF00);
                graphics.drawRect(0, 0, 17, 17);
            }

            int x = 18;
            int i;
            for (i = 0; i < 2; ++i) {
                if (selectionCounts[i] > 0) {
                    uiSprites.drawFrame(graphics, 63 + i, x, 1, 0, 0, 0);
                    if (selectionMode == 0 || selectionMode == 2 + i || selectionMode == 4 && unitTypeSize(actors[singleSelection][3]) == i) {
                        setColor(0xFFFF00);
                        graphics.drawRect(x - 1, 0, 11, 17);
                    }
                    x += 10;

                    drawLabel(graphics, fonts[0], new StringBuffer().append("").append(selectionCounts[i]).toString(), x - 1, 8, Graphics.TOP);
                    ++x;
                }
            }

            uiSprites.drawFrame(graphics, 59, 77, 15, 0, 0, 0);

            drawLabel(graphics, fonts[0], "" + gold, 80, 5, Graphics.LEFT);
            drawLabel(graphics, fonts[0], "" + upkeep + "/" + capacity, 115, 5, Graphics.LEFT);
        }

        setColor(0);

        if (hudNeedsRedraw) {
            graphics.setClip(0, 118, 128, 10);
        }
        hudNeedsRedraw = false;
    }

    private void updateUnitOrders(int unit) {
        // A nonzero [19] freezes the unit. trainUnit sets it from unitTypes[kind][22].
        if (actors[unit][19] != 0) {
            return;
        }

        int state = actors[unit][7];
        if ((state == 1 && actors[unit][12] == 0 && actors[unit][13] == 0) || (state == 0 && actors[unit][10] == 0 && actors[unit][11] == 0) || (state == 2 && actors[unit][10] == 0 && actors[unit][11] == 0)) {
            updateUnit(unit);
        }

        int targetIdx = 0;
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

        if (state == 2 && targetKind == 0 && actors[targetIdx][5] <= 0 && actors[unit][10] == 0) {
            actors[unit][8] = 0;
            actors[unit][7] = 0;
        }

        if (state == 2 && targetKind == 1 && buildings[targetIdx][5] <= 0 && actors[unit][10] == 0) {
            actors[unit][8] = 0;
            actors[unit][7] = 0;
        }
    }

    private void updateBuilding(int idx) {
        switch (buildings[idx][3]) {
            case 0:
                if (buildings[idx][4] != playerSide) {
                    if (buildings[idx][7] >= 1000) {
                        buildings[idx][4] = 0;
                    } else if (!capturing && heroIndex >= 0 && actors[heroIndex][7] == 0 && actors[heroIndex][1] - buildings[idx][1] >= -1 && actors[heroIndex][1] - buildings[idx][1] <= 3 && actors[heroIndex][2] - buildings[idx][2] >= -1 && actors[heroIndex][2] - buildings[idx][2] <= 3) {
                        capturing = true;
                        buildings[idx][7] += (30 + heroStats[3] * damageBonus[16]) * 5 / 3;
                        heroStats[5] = buildings[idx][7] > 0 ? buildings[idx][7] - 20 : 0;
                    }
                    if (buildings[idx][4] == 3) {
                        if (buildings[idx][7] > 0) {
                            buildings[idx][7] -= 20;
                        } else if (buildings[idx][7] < 0) {
                            buildings[idx][7] += 20;
                        }
                    }
                } else {
                    buildings[idx][7] = buildings[idx][7] < 1000 ? buildings[idx][7] + 20 : 1000;
                    if (buildings[idx][7] <= 0) {
                        buildings[idx][4] = 3;
                    }
                }
                break;
            case 8:
            case 13:
                if (buildings[idx][4] != 3) {
                    if (buildings[idx][9] <= 0) {
                        short range = unitTypes[buildings[idx][3]][19];
                        int[][] sourceList = buildings[idx][3] == 8 ? largeUnits : smallUnits;
                        int maxIndex = buildings[idx][3] == 8 ? largeCount : smallCount;
                        // fire at the first listed target within range
                        for (int otherIdx = 0; otherIdx < maxIndex; ++otherIdx) {
                            // The range is a square of half-width unitTypes[type][19]. At x = 10
                            // with range 3 it covers columns 7 to 13. Type 8 scans largeUnits and type
                            // 13 scans smallUnits.
                            if (sourceList[otherIdx][1] >= buildings[idx][1] - range && sourceList[otherIdx][1] <= buildings[idx][1] + range && sourceList[otherIdx][2] >= buildings[idx][2] - range && sourceList[otherIdx][2] <= buildings[idx][2] + range) {
                                int indexX = sourceList[otherIdx][1];
                                int indexY = sourceList[otherIdx][2];
                                spawnBullet(buildings[idx][1], buildings[idx][2], occupancy[indexX][indexY], idx + 4096, 0);
                                break;
                            }
                        }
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

    private static void spawnBullet(int originX, int originY, int targetKey, int sourceKey, int group) {
        int targetCenterX = 0;
        int targetCenterY = 0;
        int targetIndex = 0;

        for (int slot = 0; slot < projectiles.length; ++slot) {
            if (projectiles[slot][0] == 0) {
                if (targetKey >= 16384) {
                    targetIndex = targetKey - 16384;
                    targetCenterX = actors[targetIndex][1] * 16 + 8;
                    targetCenterY = actors[targetIndex][2] * 16 + 8;
                } else if (targetKey >= 4096 && targetKey < 8192) {
                    targetIndex = targetKey - 4096;
                    targetCenterX = buildings[targetIndex][1] * 16 + 8;
                    targetCenterY = buildings[targetIndex][2] * 16 + 8;
                }

                projectiles[slot][0] = originX * 16 + 8;
                projectiles[slot][1] = originY * 16 + 8;
                projectiles[slot][2] = targetKey;
                projectiles[slot][3] = sourceKey;
                projectiles[slot][5] = group;

                int distance = distanceApprox(projectiles[slot][0], projectiles[slot][1], targetCenterX, targetCenterY);
                int deltaX = targetCenterX - projectiles[slot][0];
                int deltaY = targetCenterY - projectiles[slot][1];

                projectiles[slot][6] = 10 * deltaX / distance;
                projectiles[slot][7] = 10 * deltaY / distance;
                break;
            }
        }
    }

    private static void showHint(int type, int x, int y, int kind) {
        for (int slot = 0; slot < hints.length; ++slot) {
            if (hints[slot][3] == 0) {
                hints[slot][2] = type;
                hints[slot][0] = x;
                hints[slot][1] = y;
                hints[slot][3] = kind;
                break;
            }
        }
    }

    private void trainUnit(int kind, boolean revive) {
        int spawnX = 0;
        int spawnY = 0;
        int freeSlot = -1;

        if (!revive) {
            for (int index = 0; index < 29; ++index) {
                if (actors[index][0] == 0) {
                    freeSlot = index;
                    break;
                }
            }
        } else {
            // With revive set, the slot in fallenHeroIndex is reused and [14]/[15] keep their old values.
            // The health also gains damageBonus[7] per level.
            freeSlot = fallenHeroIndex;
        }

        if (gold >= unitTypes[kind][16] && capacity >= upkeep + unitTypes[kind][15]) {
            if (selectedBuilding < 0) {
                return;
            }

            spawnX = buildings[selectedBuilding][1];
            spawnY = buildings[selectedBuilding][2];

            if (buildings[selectedBuilding][10] >= 9) {
                return;
            }

            if (freeSlot >= 0) {
                actors[freeSlot][1] = spawnX;
                actors[freeSlot][2] = spawnY + 1;
                actors[freeSlot][0] = 5;
                actors[freeSlot][3] = kind;
                actors[freeSlot][4] = playerSide;
                if (revive) {
                    actors[freeSlot][5] = unitTypes[kind][1] + damageBonus[7] * heroStats[3];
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
                if (!revive) {
                    actors[freeSlot][14] = -1;
                    actors[freeSlot][15] = focusGroup;
                }
                findTarget(actors[freeSlot][1], actors[freeSlot][2], 3, 10, actors[freeSlot][4], 0, 4);
                gold -= unitTypes[kind][16];
                upkeep += unitTypes[kind][15];
                hudNeedsRedraw = true;
                actors[freeSlot][19] = unitTypes[kind][22];
                buildings[selectedBuilding][11 + buildings[selectedBuilding][10]] = freeSlot;
                buildings[selectedBuilding][10]++;
            }
        }
    }

    private static int getDirection(int deltaX, int deltaY) {
        int direction;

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

    private void updateTarget(int mode, int index, int cellX, int cellY) {
        if (actors[index][19] != 0) {
            return;
        }

        int distance = moveCost(actors[index][1], actors[index][2], cellX, cellY);
        short maxRange = unitTypes[actors[index][3]][19];
        short minRange = unitTypes[actors[index][3]][18];
        actors[index][20] = 0;

        if (actors[index][9] <= 0 || mode == 1) {
            actors[index][17] = -1;
            actors[index][18] = -1;
            actors[index][8] = 0;
            actors[index][9] = 0;

            if (occupancy[cellX][cellY] >= 16384) {
                if (actors[occupancy[cellX][cellY] - 16384][4] != actors[index][4] && minRange <= distance) {
                    actors[index][9] = occupancy[cellX][cellY];
                }
            } else if (occupancy[cellX][cellY] >= 4096 && occupancy[cellX][cellY] < 8192 && buildings[occupancy[cellX][cellY] - 4096][4] != actors[index][4] && buildings[occupancy[cellX][cellY] - 4096][4] < 3 && minRange <= distance) {
                actors[index][9] = occupancy[cellX][cellY];
            }
        }

        if (maxRange >= distance && occupancy[cellX][cellY] > 0) {
            if (minRange > distance) {
                return;
            }
            actors[index][8] = occupancy[cellX][cellY];
        } else {
            if (cellX < 0 || cellY < 0) {
                return;
            }

            actors[index][17] = cellX;
            actors[index][18] = cellY;
            actors[index][21] = 1;
        }
    }

    private static void buildStructure(int type) {
        if (gold >= unitTypes[type][16]) {
            gold -= unitTypes[type][16];
            hudNeedsRedraw = true;
            if (buildSite >= 0) {
                buildings[buildSite][3] = type;
                buildings[buildSite][4] = playerSide;
                buildings[buildSite][8] = unitTypes[type][1];
                buildings[buildSite][5] = 0;
                buildings[buildSite][6] = 1;
                buildings[buildSite][7] = 1;
                buildings[buildSite][10] = 0;
                ++buildingsBuilt;

                for (int x = 0; x < 3; ++x) {
                    for (int y = 0; y < 3; ++y) {
                        drawTileAt(tileMap, tileSprites, buildings[buildSite][1] + x, buildings[buildSite][2] + y);
                    }
                }
            }
        }
    }

    private static int getTargetPriority(int index) {
        switch (selectionMode) {
            case 0:
                if (actors[index][14] == focusGroup) {
                    return 1;
                } else if (actors[index][15] == focusGroup) {
                    return 2;
                }
                break;
            case 1:
                if (actors[index][14] == focusGroup) {
                    return 1;
                }
                break;
            case 2:
            case 3:
                if (actors[index][15] == focusGroup && actors[index][3] == 1 + selectionMode - 2) {
                    return 1;
                }
                break;
            case 4:
                if (index == singleSelection) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private void updateSpell() {
        if (spellState[0] >= 0) {
            int x = actors[heroIndex][1];
            int y = actors[heroIndex][2];

            // 19 is the height of the HUD bar above the map
            effectSprites.drawFrame(graphics, spellState[3], spellState[2], (x << 4) - cameraX + 8, (y << 4) - cameraY + 8 + 19, 0, 0, 0);
            ++spellState[2];
            // When the frame counter reaches the length in spellState[1], the effect is applied
            // once. It then resets to -1, so later calls draw nothing.
            if (spellState[2] >= spellState[1]) {
                short r = spells[spellState[0]][7];
                // A positive value in spells[..][7] targets playerSide. Any other value
                // targets side 1.
                this.findTarget(x, y, spells[spellState[0]][4], 11, r, 0, r > 0 ? playerSide : 1);
                spellState[2] = 0;
                spellState[1] = 0;
                spellState[0] = -1;
                spellState[3] = -1;
            }
        }
    }


    private void drawActiveUnit(int unit) {
        if (actors[unit][19] == 0) {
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
                    targetX = actors[target][1] * 16 + 8;
                    targetY = actors[target][2] * 16 + 8;
                } else if (projectiles[index][2] >= 4096 && projectiles[index][2] < 8192) {
                    target = projectiles[index][2] - 4096;
                    targetX = buildings[target][1] * 16 + 8;
                    targetY = buildings[target][2] * 16 + 8;
                }
                if (projectiles[index][0] / 16 == targetX / 16 && projectiles[index][1] / 16 == targetY / 16) {
                    applyHit(projectiles[index][3], projectiles[index][2]);
                    projectiles[index][0] = 0;
                } else {
                    setColor(0);
                    graphics.drawLine(projectiles[index][0] - cameraX, projectiles[index][1] - cameraY + 19,
                            projectiles[index][0] + projectiles[index][6] - cameraX,
                            projectiles[index][1] + projectiles[index][7] - cameraY + 19);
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

    private static void drawHint() {
        for (int index = 0; index < hints.length; index++) {
            if (hints[index][3] == 0) {
                continue;
            }
            int x = hints[index][0] - cameraX;
            int y = hints[index][1] - cameraY + 25;
            int style = 7;
            if (x < 0 && y < 0) {
                style = 4;
            } else {
                uiSprites.drawFrame(graphics, 4, blinkTick % 5, x, y, 0, 0, 0);
            }
            int textHeight = measureText(fonts[0], uiSprites, style, hints[index][2], 124) + 13;
            if (textHeight < 0) {
                textHeight = 0;
            }
            graphics.setClip(0, 0, 128, 128);
            setColor(255);
            graphics.fillRect(0, 128 - textHeight - 3, 128, textHeight + 6);
            drawText(graphics, fonts[0], uiSprites, style, hints[index][2], 1, 128 - textHeight + 0, 124, 8);
            menuMode = 2;
            if (blinkTick > 5) {
                setColor(0);
                graphics.fillRect(118, 118, 8, 8);
                drawLabel(graphics, fonts[0], "5", 119, 117, 9);
            }
            if ((keysPressed & 0x4020) != 0) {
                menuMode = 0;
                hudNeedsRedraw = true;
                hints[index][3] = 0;
                return;
            }
            break;
        }
    }

    private static void drawTimer() {
        int seconds = timeLeft / 8;
        int minutes = seconds / 60;
        int rest = seconds % 60;
        int tens = rest / 10;
        int ones = rest % 10;
        drawLabel(graphics, fonts[0], new StringBuffer().append("").append(minutes).append(":").append(tens).append(ones).toString(), 108, 24, 8);
        if (menuMode == 0 && timeLeft > 0 && countdownActive == 1) {
            timeLeft--;
        }
    }

    private void applyHit(int attacker, int target) {
        int targetKind = 0;
        int targetIndex = 0;
        int attackerType = 0;
        int attackerHero = -1;
        int attackerIsUnit = 0;
        if (attacker >= 16384) {
            int attackerIndex = attacker - 16384;
            attackerType = actors[attackerIndex][3];
            attackerHero = actors[attackerIndex][14];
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
            int damage = unitTypes[attackerType][7 + unitTypeSize(actors[targetIndex][3])];
            if (attackerHero >= 0) {
                damage += damageBonus[1 + unitTypeSize(actors[targetIndex][3])] * heroStats[3];
            }
            if (godMode && actors[targetIndex][4] == playerSide) {
                damage = 0;
            }
            actors[targetIndex][5] -= damage;
            if (actors[targetIndex][5] < 0) {
                actors[targetIndex][5] = 0;
            }
            if (actors[targetIndex][5] <= 0 && actors[targetIndex][0] > 0) {
                if (attackerIsUnit != 0) {
                    removeUnit(targetIndex, attacker);
                    return;
                }
                removeUnit(targetIndex, -1);
                return;
            }
        } else if (targetKind == 1) {
            int oldStage = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
            int damage = unitTypes[attackerType][12];
            if (attackerHero >= 0) {
                damage += damageBonus[6] * heroStats[3];
            }
            buildings[targetIndex][5] -= damage;
            if (buildings[targetIndex][5] < 0) {
                buildings[targetIndex][5] = 0;
            }
            int newStage = 15 + buildings[targetIndex][5] * 10 / unitTypes[buildings[targetIndex][3]][1];
            if (newStage != oldStage) {
                for (int dx = -1; dx < 3; dx++) {
                    for (int dy = -1; dy < 3; dy++) {
                        drawTileAt(tileMap, tileSprites, buildings[targetIndex][1] + dx, buildings[targetIndex][2] + dy);
                    }
                }
            }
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
        drawTextSimple(graphics, fonts[0], 1, 37, 64, 11, 36);
        graphics.setClip(0, 19, 128, 109);
        if ((keysPressed & 0x404) != 0) {
            if (listScroll > 0) {
                listScroll--;
            }
        } else if ((keysPressed & 0x900) != 0) {
            if (listCount - listScroll > 2) {
                listScroll++;
            }
        } else if ((keysPressed & 0x4020) != 0) {
            if (showBriefing && (keysPressed & 0x4020) != 0) {
                changeScreen(7, 0);
                showBriefing = false;
            } else if (!showBriefing) {
                state = 2;
                hudNeedsRedraw = true;
            }
        }
        graphics.setClip(0, 5, 128, 108);
        int lineY = 22;
        int length = objectives.length;
        for (int index = listScroll; index < length && index - listScroll < 2; index++) {
            if (objectives[index][4] != 3) {
                int icon = 0;
                int height = measureText(fonts[0], uiSprites, 7, objectives[index][5], 88);
                drawText(graphics, fonts[0], uiSprites, 7, objectives[index][5], 20, lineY, 88, 8);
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
                    uiSprites.drawFrame(graphics, 12, uiSprites.nbseq[12] - highlightFrame, 6, lineY, 0, 0, 0);
                    if (highlightFrame > 1) {
                        highlightFrame--;
                    }
                }
                if (height < 40) {
                    height = 40;
                }
                lineY += height;
            }
        }
        if (blinkTick > 5) {
            graphics.setClip(0, 0, 128, 128);
            drawTextSimple(graphics, fonts[0], 1, 38, 64, 126, 6);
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
        drawIcons(-1, -1);
    }

    private static void initObjectiveList() {
        listCount = 0;
        for (int index = 0; index < objectives.length; index++) {
            if (objectives[index][4] == 0 || objectives[index][4] == 2) {
                listCount++;
            }
        }
        listScroll = 0;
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
        // Only the unit on the cursor tile at cursorX, cursorY gets a bar.
        if (actors[unit][1] == cursorX && actors[unit][2] == cursorY) {
            int health = actors[unit][5];
            short maxHealth = unitTypes[actors[unit][3]][1];
            int x = actors[unit][1] * 16 + actors[unit][12] - cameraX;
            int y = actors[unit][2] * 16 - cameraY + actors[unit][13] + 19 - 11;
            setColor(0);
            if (actors[unit][14] >= 0) {
                int heroMaxHealth = maxHealth + damageBonus[7] * heroStats[3];
                y -= 5;
                int mana = heroStats[2];
                int maxMana = heroStats[1];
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
            int barY = y - (unitTypeSize(actors[unit][3]) == 2 ? 8 : -4);
            int healthWidth = health * 10 / maxHealth;
            setColor(8947848);
            graphics.fillRect(x + 3, barY, 10, 2);
            setColor(healthWidth > 5 ? 65280 : healthWidth > 2 ? 16776960 : 16711680);
            graphics.fillRect(x + 3, barY, healthWidth, 2);
            setColor(0);
        }
    }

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
        updateProjectiles();
        if (turnCounter % 2 == 1) {
            quickSortRows(0, objectCount - 1);
        }
        for (int index = 0; index < objectCount; index++) {
            int tileX = mapObjects[index][1];
            int tileY = mapObjects[index][2];
            if (mapObjects[index][0] == 7) {
                if (mapObjects[index][8] <= 0) {
                    graphics.clipRect(tileX * 16 - cameraX, (tileY - 1) * 16 - cameraY, 32, 21);
                } else if (mapObjects[index][8] == 1) {
                    for (int dx = -1; dx < 3; dx++) {
                        drawTileAt(tileMap, tileSprites, mapObjects[index][1] + dx, mapObjects[index][2]);
                        drawTileAt(tileMap, tileSprites, mapObjects[index][1] + dx, mapObjects[index][2] - 1);
                        drawTileAt(tileMap, tileSprites, mapObjects[index][1] + dx, mapObjects[index][2] + 1);
                    }
                }
                if (mapObjects[index][1] == tileX && mapObjects[index][2] == tileY) {
                    switch (mapObjects[index][3]) {
                        case 0:
                            {
                                graphics.setClip(0, 19, 128, 109);
                                int x = tileX * 16 - cameraX;
                                int y = tileY * 16 + 22 - cameraY;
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
                                int width = footprintSizes[unitTypes[mapObjects[index][3]][21] * 3] * 16 - 4;
                                int rows = footprintSizes[unitTypes[mapObjects[index][3]][21] * 3 + 1];
                                int halfHeight = rows * 16 / 2;
                                if (fogMap[tileX][tileY] == 0 && fogMap[tileX + 1][tileY] == 0) {
                                    int x = mapObjects[index][1] * 16 - cameraX;
                                    int y = mapObjects[index][2] * 16 - cameraY + 19;
                                    if (mapObjects[index][8] > 0) {
                                        int progress = mapObjects[index][5] * width / unitTypes[mapObjects[index][3]][1];
                                        setColor(0);
                                        graphics.fillRect(x + 1, y - 7, width + 2, 4);
                                        setColor(65280);
                                        graphics.fillRect(x + 2, y - 6, progress, 2);
                                        effectSprites.drawFrame(graphics, 4, turnCounter % effectSprites.nbseq[4], x + 20, y - 15, 0, 0, 0);
                                        break;
                                    }
                                    graphics.setClip(0, 19, 128, 109);
                                    int queued = mapObjects[index][10];
                                    if (queued > 0) {
                                        int trainee = mapObjects[index][11];
                                        if (actors[trainee][19] > 0) {
                                            int progress = width - actors[trainee][19] * width / unitTypes[actors[trainee][3]][22];
                                            setColor(0);
                                            graphics.fillRect(x + 1, y - 4, width + 2, 4);
                                            setColor(16776960);
                                            graphics.fillRect(x + 2, y - 3, progress, 2);
                                        }
                                        drawLabel(graphics, fonts[0], new StringBuffer().append("").append(queued).toString(), x + width,
                                                y + 5, 8);
                                    }
                                    int threeQuarters = 3 * (unitTypes[mapObjects[index][3]][1] / 4);
                                    int half = unitTypes[mapObjects[index][3]][1] / 2;
                                    int damageEffect = -1;
                                    if (mapObjects[index][5] <= threeQuarters && mapObjects[index][5] > half && mapObjects[index][8] <= 0) {
                                        damageEffect = 2;
                                    }
                                    if (mapObjects[index][5] <= half && mapObjects[index][8] <= 0) {
                                        damageEffect = 3;
                                    }
                                    if (damageEffect != -1) {
                                        effectSprites.drawFrame(graphics, damageEffect, turnCounter % effectSprites.nbseq[damageEffect], x + width / 2, y + halfHeight, 0, 0, 0);
                                    }
                                    if (occupancy[mapObjects[index][1]][mapObjects[index][2]] == occupancy[cursorX][cursorY]) {
                                        short maxHealth = unitTypes[mapObjects[index][3]][1];
                                        int health = mapObjects[index][5];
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
                                graphics.fillRect((tileX + dx) * 16 - cameraX, (tileY + dy) * 16 + 19 - cameraY, 16, 16);
                            }
                        }
                    }
                }
                graphics.setClip(0, 19, 128, 109);
            } else {
                int unit;
                if (mapObjects[index][0] == 5 && (unit = occupancy[tileX][tileY] - 16384) >= 0 && (fogMap[tileX][tileY] == 0
                        || tileY > 0 && fogMap[tileX][tileY - 1] == 0 || tileX > 0 && fogMap[tileX - 1][tileY] == 0
                        || tileX < mapWidth && fogMap[tileX + 1][tileY] == 0)) {
                    drawActiveUnit(unit);
                }
            }
        }
    }

    private void startStep(int unit, int fromX, int fromY) {
        actors[unit][12] = (fromX - actors[unit][1]) * 16;
        actors[unit][13] = (fromY - actors[unit][2]) * 16;
        actors[unit][6] = getDirection(actors[unit][1] - fromX, actors[unit][2] - fromY);
    }

    private void moveUnit(int unit) {
        if (actors[unit][0] > 0 && actors[unit][7] != 2 && paths[unit] != null) {
            if (actors[unit][16] <= 0) {
                if (!isFinished((byte) unit)) {
                    int[] step = stepPath(unit, 0);
                    if (unit >= 0) {
                        // The old tile's occupancy is cleared before the position changes and the
                        // new tile is set after it. This keeps occupancy holding one entry per unit.
                        occupancy[actors[unit][1]][actors[unit][2]] = 0;
                        actors[unit][7] = 1;
                        int oldX = actors[unit][1];
                        int oldY = actors[unit][2];
                        actors[unit][1] = step[0];
                        actors[unit][2] = step[1];
                        occupancy[actors[unit][1]][actors[unit][2]] = (short) (unit + 16384);
                        if (step[0] == oldX && step[1] == oldY) {
                            actors[unit][7] = 0;
                        } else {
                            actors[unit][7] = 1;
                            startStep(unit, oldX, oldY);
                            actors[unit][20] = 0;
                            actors[unit][16] = unitTypes[actors[unit][3]][2] - 1;
                            if (actors[unit][12] > 0) {
                                actors[unit][12] = 16 * actors[unit][16] / unitTypes[actors[unit][3]][2];
                            } else if (actors[unit][12] < 0) {
                                actors[unit][12] = -(16 * actors[unit][16] / unitTypes[actors[unit][3]][2]);
                            }
                            if (actors[unit][13] > 0) {
                                actors[unit][13] = 16 * actors[unit][16] / unitTypes[actors[unit][3]][2];
                            } else if (actors[unit][13] < 0) {
                                actors[unit][13] = -(16 * actors[unit][16] / unitTypes[actors[unit][3]][2]);
                            }
                        }
                    }
                    if (isAtPathEnd((byte) unit)) {
                        return;
                    }
                    if (actors[unit][7] == 0 && paths[unit] != null) {
                        actors[unit][20]++;
                        actors[unit][16] = 0;
                    }
                    if (actors[unit][20] != 8) {
                        return;
                    }
                    actors[unit][16] = 0;
                    int length = paths[unit].length;
                    findTarget(paths[unit][length - 2], paths[unit][length - 1], 2, 0, 0, 0, 4);
                    int foundRow = targetY;
                    if (pathProgress[unit] >= length - 4 || foundRow < 0) {
                        return;
                    }
                    actors[unit][17] = targetX;
                    actors[unit][18] = targetY;
                    actors[unit][21] = 1;
                } else {
                    actors[unit][20] = 0;
                    if (actors[unit][7] == 1) {
                        actors[unit][7] = 0;
                    }
                    // On arrival, an order in state 3 resumes only if its stored target is valid
                    // and differs from the unit's x, y pair in pathPositions.
                    if (actors[unit][21] != 3 || actors[unit][17] < 0 || actors[unit][18] < 0
                            || actors[unit][17] == pathPositions[unit << 1] && actors[unit][18] == pathPositions[(unit << 1) + 1]) {
                        return;
                    }
                    actors[unit][21] = 1;
                }
            } else {
                actors[unit][16]--;
                if (actors[unit][12] > 0) {
                    actors[unit][12] = 16 * actors[unit][16] / unitTypes[actors[unit][3]][2];
                } else if (actors[unit][12] < 0) {
                    actors[unit][12] = -(16 * actors[unit][16] / unitTypes[actors[unit][3]][2]);
                }
                if (actors[unit][13] > 0) {
                    actors[unit][13] = 16 * actors[unit][16] / unitTypes[actors[unit][3]][2];
                } else if (actors[unit][13] < 0) {
                    actors[unit][13] = -(16 * actors[unit][16] / unitTypes[actors[unit][3]][2]);
                }
            }
        }
    }

    private static void resetUnitTimers(int unit) {
        actors[unit][10] = 0;
        actors[unit][11] = 0;
    }


    private static void updateAnimation(int unit) {
        boolean paused = false;
        if (actors[unit][7] == 2 && actors[unit][16] > 0
                && actors[unit][10] == 0 && actors[unit][11] == 0) {
            paused = true;
        }
        if (!paused) {
            int t = actors[unit][3];
            short img = unitTypes[t][20];
            short animOffset = unitTypes[t][21];
            // The row is (state << 2) + direction + offset * 12. The return value is how many
            // ticks the current frame lasts, and 0 means a still image, in which case the counters
            // are left alone.
            int frameIndex = unitSprites[img].get_nbframe(
                (actors[unit][7] << 2) + actors[unit][6] + animOffset * 12,
                actors[unit][10]);
            if (frameIndex == 0) {
                return;
            }

            actors[unit][11]++;
            if (frameIndex <= actors[unit][11]) {
                actors[unit][11] = 0;
                actors[unit][10]++;
                if (actors[unit][10] >=
                    unitSprites[img].get_TAB_SEQ_nb_subFrame(
                        (actors[unit][7] << 2) + actors[unit][6] +
                         animOffset * 12)) {
                    actors[unit][10] = 0;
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
    private boolean tryAction(int startX, int startY, int x, int y, int action, int value, int minRange, int side) {
        boolean candidate = false;
        switch (action) {
        case 0:
        case 2:
            candidate = occupancy[x][y] == value;
            break;
        case 1:
            // The unit or building must be on a side other than value and below 3. Buildings
            // also need a nonzero type index in field 3.
            candidate = (occupancy[x][y] >= 16384 &&
                             actors[occupancy[x][y] - 16384][4] != value &&
                             actors[occupancy[x][y] - 16384][4] < 3) ||
                         (occupancy[x][y] >= 4096 && occupancy[x][y] < 8192 &&
                          buildings[occupancy[x][y] - 4096][4] != value &&
                          buildings[occupancy[x][y] - 4096][4] < 3 &&
                          buildings[occupancy[x][y] - 4096][3] != 0);
            break;
        case 10:
            if (fogMap[x][y] != 1 && fogMap[x][y] != 3) {
                break;
            }
            for (int ax = x - 1; ax <= x + 1; ++ax) {
                for (int ay = y - 1; ay <= y + 1; ++ay) {
                    if (ax >= 0 && ay >= 0 && ay < mapHeight &&
                            ax < mapWidth && fogMap[ax][ay] == 1) {
                        fogMap[ax][ay] = 3;
                    }
                }
            }
            fogMap[x][y] = 2;
            break;
        case 11:
            if (occupancy[x][y] >= 16384) {
                if (actors[occupancy[x][y] - 16384][4] == side || side == 4) {
                    changeHealth(occupancy[x][y] - 16384, value);
                }
            }
            break;
        case 12:
            if ((occupancy[x][y] >= 16384 &&
                    (actors[occupancy[x][y] - 16384][4] == side || side == 4)) ||
                    (occupancy[x][y] >= 4096 && occupancy[x][y] < 8192 &&
                    (buildings[occupancy[x][y] - 4096][4] == side ||
                    side == 4)) || (occupancy[x][y] >= 8192 && occupancy[x][y] < 16384)) {
                applyHit(value, occupancy[x][y]);
            }
            break;
        default:
            break;
        }
        if (candidate && action < 10) {
            // A minRange of 0 accepts any candidate. Otherwise the cell must differ from the
            // start and lie at least minRange away by moveCost, so nearer cells are skipped.
            if (minRange == 0 || ((startX != x || startY != y) && moveCost(startX, startY, x, y) >= minRange)) {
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
        // By default the outermost row and column on each side are left out of the search; a
        // centre on one of them lets the search into that one.
        int minX = 1;
        int maxX = mapWidth - 1;
        int minY = 1;
        int maxY = mapHeight - 1;
        if (centerX < 1) {
            minX = 0;
        } else if (centerX >= mapWidth - 1) {
            maxX = mapWidth;
        } else if (centerY < 1) {
            minY = 0;
        } else if (centerY >= mapHeight - 1) {
            maxY = mapHeight;
        }
        if (action == 0) {
            value = 0;
        }
        int skewLimit = 0;
        if (radius > 9) {
            skewLimit = radius;
        } else if (radius >= 0) {
            skewLimit = moveRangeByCost[radius];
        }
        if (tryAction(centerX, centerY, centerX, centerY, action, value, minRange, side)) {
            return;
        }
        if (radius > 0) {
            int ringIndex = 1;
            for (int ox = -1, oy = 0; ringIndex <= radius;) {
                if (ox <= ringIndex) {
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
            int heroBonus = 0;
            delta *= unitTypes[actors[actorID][3]][1];
            delta /= 100;
            // Units with field 14 >= 0 get a cap raised by damageBonus[7] * heroStats[3].
            // Spawned units start at -1 and do not.
            if (actors[actorID][14] >= 0) {
                heroBonus += damageBonus[7] * heroStats[3];
            }
            actors[actorID][5] += delta;
            if (actors[actorID][5] > unitTypes[actors[actorID][3]][1] + heroBonus) {
                actors[actorID][5] = unitTypes[actors[actorID][3]][1] + heroBonus;
            }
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
        int maxRange = u == heroIndex ? 3 : 2;
        if (actors[u][4] == playerSide && actors[u][7] == 1) {
            findTarget(actors[u][1], actors[u][2], maxRange, 10, actors[u][4], 0, 4);
        }
        if (actors[u][9] <= 0) {
            actors[u][8] = 0;
            if (actors[u][4] != playerSide || actors[u][7] != 1) {
                findTarget(actors[u][1], actors[u][2], sightRange, 1,
                            actors[u][4], moveRange, 4);
                if (targetX >= 0 && targetY >= 0) {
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
        if (actors[u][7] == 2 && myState != 2) {
            resetUnitTimers(u);
        }
    }

    private static void activateGroup(int groupID) {
        if (groupID == -1) return;
        for (int c = 0; c < commands.length; c++) {
            if (commands[c][4] == groupID && commands[c][10] == -1) {
                commands[c][10] = 0;
            }
        }
    }

    // Counts down active commands and runs each one when its delay has passed.
    private void updateCommands() {
        for (int c = 0; c < commands.length; c++) {
            if (commands[c][10] >= 0) {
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
        x /= 16;
        y /= 16;
        switch (commands[c][3]) {
        case 0:
            for (int i = 0; i < objectives.length; ++i) {
                if (objectives[i][3] == commands[c][5]) {
                    objectives[i][4] = commands[c][6];
                    if (commands[c][6] != 3) {
                        if (commands[c][6] == 0) {
                            highlightedObjective = commands[c][5];
                            highlightFrame = uiSprites.nbseq[12];
                        }
                        initObjectiveList();
                        state = 8;
                    }
                    break;
                }
            }
            break;
        case 1:
            levelWon = commands[c][5] == 0;
            turnCounter = 0;
            state = 4;
            break;
        case 2:
            for (int count = 0; count < commands[c][5]; count++) {
                int actorID = -1;
                if (enemyCount >= 12) {
                    break;
                }
                for (int i = 28; i >= 0; --i) {
                    if (actors[i][0] == 0) {
                        actorID = i;
                    }
                }
                if (actorID >= 0) {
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
                        // groupCounts counts units per group id from field 15.
                        groupCounts[actors[actorID][15]]++;
                        occupancy[targetX][targetY] = (short) (actorID + 16384);
                        clearPath(actorID);
                        setLastPos(actorID, actors[actorID][1], actors[actorID][2]);
                        enemyCount++;
                    }
                }
            }
            break;
        case 3: {
            int tx = 0;
            int ty = 0;
            // -1 in field 6 targets the command cell; any other value targets the player unit's
            // position. A field 7 of 0 sends units through updateTarget, otherwise through
            // movePlayerUnit.
            if (commands[c][6] == -1) {
                tx = x;
                ty = y;
            } else {
                tx = actors[heroStats[0]][1];
                ty = actors[heroStats[0]][2];
            }
            for (int i = 0; i < 28; ++i) {
                if (actors[i][0] > 0 && actors[i][4] != playerSide && actors[i][15] == commands[c][5]) {
                    if (commands[c][7] == 0) {
                        updateTarget(1, i, tx, ty);
                    } else {
                        movePlayerUnit(i, tx, ty);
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
                            groupCounts[actors[i][15]]--;
                        }
                    }
                }
                break;
            case 3: {
                int playerID = heroStats[0];
                int pX = actors[playerID][1];
                int pY = actors[playerID][2];
                occupancy[pX][pY] = 0;
                heroStats[0] = -1;
                actors[playerID][0] = 0;
                break;
            }
            case 4:
                for (int i = 0; i < events.length; ++i) {
                    if (events[i][4] == commands[c][6]) {
                        events[i][0] = 0;
                        break;
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 12: {
            int unitIndex = -1;
            switch (commands[c][5]) {
            case 0:
                unitIndex = heroStats[0];
                break;
            case 1:
                for (int i = 0; i < 28; ++i) {
                    if (actors[i][0] > 0 && actors[i][15] == commands[c][6]) {
                        showUnitMessage(i, commands[c][7]);
                    }
                }
                return;
            case 2:
                if (occupancy[x][y] >= 16384) {
                    unitIndex = occupancy[x][y] - 16384;
                } else {
                    return;
                }
                break;
            default:
                return;
            }
            showUnitMessage(unitIndex, commands[c][7]);
            break;
        }
        case 13:
            findTarget(x, y, commands[c][5], 10, 0, 0, 4);
            break;
        case 14:
            if (commands[c][5] == 0) {
                focusCursor(x, y);
            }
            break;
        case 15:
            showHint(commands[c][5], commands[c][1], commands[c][2], commands[c][6]);
            break;
        case 16:
            if (commands[c][5] == -2) {
                if (occupancy[x][y] >= 16384) {
                    int unitIndex = occupancy[x][y] - 16384;
                    if (commands[c][6] != -2) {
                        actors[unitIndex][15] = commands[c][6];
                    }
                    if (commands[c][7] != -2) {
                        actors[unitIndex][4] = commands[c][7];
                        if (actors[unitIndex][4] == playerSide) {
                            // A unit that joins the player's side adds field 15 of its type to
                            // upkeep.
                            upkeep += unitTypes[actors[unitIndex][3]][15];
                        }
                    }
                } else if (occupancy[x][y] >= 4096 && occupancy[x][y] < 8192) {
                    int unitIndex = occupancy[x][y] - 4096;
                    if (commands[c][7] != -2) {
                        buildings[unitIndex][4] = commands[c][7];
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
                                upkeep += unitTypes[actors[i][3]][15];
                            }
                        }
                        hudNeedsRedraw = true;
                    }
                }
            }
            break;
        case 17:
            cinematic = commands[c][5];
            if (commands[c][5] == 1) {
                hudNeedsRedraw = true;
            }
            break;
        case 19:
            countdownActive = commands[c][5];
            if (countdownActive == 1) {
                timeLeft = commands[c][6] * 8;
            }
            break;
        default:
            break;
        }
    }

    private static void showUnitMessage(int unitID, int animID) {
        speakingUnit = unitID;
        actors[unitID][22] = animID;
        menuMode = 2;
    }

    // Draws the message box of the selected unit and closes it on the confirm keys.
    private void drawSelection() {
        if (speakingUnit < 0) {
            return;
        }
        int height;
        if ((height = measureText(fonts[0], uiSprites, 7,
                              actors[speakingUnit][22], 107) + 13) < 0) {
            height = 0;
        }
        int tx;
        if (actors[speakingUnit][4] == 1) {
            tx = 66;
        } else if (speakingUnit == heroStats[0]) {
            tx = 62;
        } else {
            tx = 63 + unitTypeSize(actors[speakingUnit][3]);
        }
        setColor(255);
        graphics.fillRect(0, 128 - height, 128, height + 3);
        uiSprites.drawFrame(graphics, tx, 1, 128 - height + 2, 0, 0, 0);
        drawText(graphics, fonts[0], uiSprites, 7,
                  actors[speakingUnit][22], 18, 128 - height + 2, 107, 8);
        // The prompt appears once blinkTick passes 5.
        if (blinkTick > 5) {
            setColor(0);
            graphics.fillRect(118, 118, 8, 8);
            drawLabel(graphics, fonts[0], "5", 119, 117, 9);
        }
        if ((keysPressed & 0x4020) != 0) {
            menuMode = 0;
            hudNeedsRedraw = true;
            speakingUnit = -1;
        }
    }


	private void movePlayerUnit(
			int unit,
			int x,
			int y)
	{
		findTarget(x, y, 5, 0, 0, 0, 4);

		occupancy[actors[unit][1]][actors[unit][2]] = 0;
		// targetX and targetY are read as the destination right after findTarget.
		occupancy[targetX][targetY] = (short) (unit + 0x4000);
		actors[unit][1] = targetX;
		actors[unit][2] = targetY;

		setLastPos(unit, actors[unit][1], actors[unit][2]);
	}

	private void drawUnit(
			Graphics g,
			int unit)
	{
		int type = actors[unit][3];
		short sheet = unitTypes[type][20];
		short animOffset = unitTypes[type][21];

		// draw target sign
		int cl;
		if (getTargetPriority(unit) == 1)
		{
			cl = 0x00FF00;
			setColor(cl);
		}
		else if (getTargetPriority(unit) == 2)
		{
			cl = 0xFFFF00;
			setColor(cl);
		}
		if (getTargetPriority(unit) == 1 || getTargetPriority(unit) == 2)
		{
			int lift = unitTypeSize(actors[unit][3]) == 2 ? 5 : 0;
			graphics.drawArc(actors[unit][1] * 16 - cameraX + actors[unit][12], actors[unit][2] * 16 - cameraY + actors[unit][13] + 8 + 19 + lift, 16, 7, 0, 360);
		}

		unitSprites[sheet].drawFrame(g, animOffset * 12 + (actors[unit][7] << 2) + actors[unit][6], actors[unit][10], actors[unit][1] * 16 - cameraX + actors[unit][12], actors[unit][2] * 16 - cameraY + actors[unit][13] + 19, 0, 0, 0);

		if (actors[unit][7] == 2 && actors[unit][10] == unitSprites[sheet].get_TAB_SEQ_nb_subFrame((actors[unit][7] << 2) + actors[unit][6] + animOffset * 12) - 1)
		{
			if (actors[unit][8] >= 0x4000)
			{
				// effect on the targeted unit
				int x = actors[actors[unit][8] - 0x4000][1] * 16 - cameraX + 12;
				int y = actors[actors[unit][8] - 0x4000][2] * 16 - cameraY + 19 + 12;

				effectSprites.drawFrame(graphics, 0, actors[unit][11] % 4, x, y, 0, 0, 0);
			}
		}
	}

	private static void advanceEventCounters(
			int type,
			int side,
			int cevent)
	{

		for (int o = 0; o < events.length; o++)
		{
			if (events[o][3] == type)
			{
				// check repeat
				if (events[o][12] == 0 || events[o][12] > events[o][13])
				{
					switch (type)
					{
						case 6:
							if (events[o][5] == side && events[o][8] < events[o][6])
							{
								events[o][8]++;
							}
							break;

						case 1:
							if ((events[o][5] == -2 || events[o][5] == -3 || events[o][5] == side) &&
									(events[o][6] == -1 || events[o][6] == -4) &&
									events[o][8] < events[o][7])
							{
								events[o][8]++;
							}
							break;

						case 10:
							if (events[o][5] == side &&
									(events[o][6] == -1 || events[o][6] == cevent))
							{
								events[o][8] = 1;
							}
							break;

						case 2:
							if ((events[o][5] == -1 || events[o][5] == -3 || events[o][5] == side) &&
									((cevent != 10000 && events[o][6] == cevent) ||
											(cevent == 10000 && events[o][6] == -4)) &&
									events[o][8] < events[o][7])
							{
								events[o][8]++;
							}
							break;
					}
				}
			}
		}
	}

	private static void processEvents()
	{
		int lastGroup;

		boolean groupHolds;
		groupHolds = true;
		lastGroup = events[0][4];

		for (int i = 0; i < events.length; i++)
		{

			if (events[i][0] > 0) // valid event
			{
				// pre-event check: only while all earlier events of the group hold
				if (groupHolds)
				{
					checkEvent(i);
					if (events[i][14] == 0)
					{
						groupHolds = false;
					}
				}

				// last event of its group
				if (i == events.length - 1 || events[i + 1][4] != lastGroup)
				{
					if (groupHolds)
					{
						if (events[i][12] > 0)
						{
							events[i][13]++;
						}

						if (events[i][12] == events[i][13])
						{
							if (events[i][12] > 1 && events[i][11] >= 0)
							{
								activateGroup(events[i][11]);
							}
							else
							{
								activateGroup(events[i][9]);
							}
						}
					}
					groupHolds = true;

					if (i < events.length - 1)
					{
						lastGroup = events[i + 1][4];
					}

				}

				// clear the check flag
				events[i][14] = 0;
			}
		}
	}

	private static void checkEvent(
			int j)
	{
		boolean passed = false;

		if (j < 0)
		{
			return;
		}

		switch (events[j][3])
		{

			case 1:
				if (events[j][7] > events[j][8])
				{
					break;
				}

				events[j][8] = 0;
				passed = true;
				break;


			case 2:
				if (events[j][7] > events[j][8])
				{
					break;
				}
				events[j][8] = 0;
				passed = true;
				break;


			case 3:
				if (events[j][5] >= 0 && groupCounts[events[j][5]] >= events[j][6])
				{
					passed = true;
				}
				break;


			case 4:

				switch (events[j][5])
				{
					case 1:
						if (timeLeft != 0 || countdownActive != 1)
						{
							break;
						}
						passed = true;
						break;

					case 2:
						if (events[j][8] == 0 ? turnCounter != events[j][7] : turnCounter % events[j][7] != 0)
						{
							break;
						}
						passed = true;
						break;
				}
				break;

			// unit reach place
			case 5:
			{
				int[][] list = activeActors;
				int count = activeCount;
				int column = 3;
				boolean inArea = false;
				boolean byCell = false;
				int cells = events[j][5] * events[j][6];

				switch (events[j][7])
				{
					case 0:
						if (events[j][8] >= 0)
						{
							inArea = true;
						}
						column = 14;
						break;

					case 1:
						list = largeUnits;
						count = largeCount;
						column = 15;
						break;

					case 2:
						list = events[j][8] == playerSide ? smallUnits : largeUnits;
						count = events[j][8] == playerSide ? smallCount : largeCount;
						column = 4;
						break;
				}

				if (cells < list.length)
				{
					byCell = true;
				}

				if (inArea)
				{
					// the selected unit stands inside the area
					passed = actors[heroIndex][1] >= events[j][1] && actors[heroIndex][2] >= events[j][2]
							&& actors[heroIndex][1] < events[j][1] + events[j][5]
							&& actors[heroIndex][2] < events[j][2] + events[j][6];
					break;
				}

				if (byCell)
				{
					scan:
					for (int x = events[j][1]; x < events[j][1] + events[j][5]; x++)
					{
						for (int y = events[j][2]; y < events[j][2] + events[j][6]; y++)
						{
							if (occupancy[x][y] >= 0x4000 && actors[occupancy[x][y] - 0x4000][column] == events[j][8])
							{
								passed = true;
								break scan;
							}
						}
					}
					break;
				}

				for (int in = 0; in < count; in++)
				{
					if (list[in][column] == events[j][8] &&
							list[in][1] >= events[j][1] && list[in][2] >= events[j][2] &&
							list[in][1] < events[j][1] + events[j][5] &&
							list[in][2] < events[j][2] + events[j][6])
					{
						passed = true;
						break;
					}

				}
				break;
			}

			// filter use
			case 8:
				if (events[j][5] == 0)
				{
					if (events[j][6] >= 0 && flags[events[j][6]] <= 0)
					{
						break;
					}

					if (events[j][7] >= 0 && flags[events[j][7]] <= 0)
					{
						break;
					}

					if (events[j][8] >= 0 && flags[events[j][8]] <= 0)
					{
						break;
					}

					passed = true;

				}
				else
				{
					if (events[j][6] >= 0 && flags[events[j][6]] <= 0
							&& events[j][7] >= 0 && flags[events[j][7]] <= 0
							&& events[j][8] >= 0 && flags[events[j][8]] <= 0)
					{
						break;
					}

					passed = true;
				}
				break;
		}

		// a positive [10] inverts the condition
		if (events[j][10] > 0)
		{
			if (passed == false)
			{
				events[j][14] = 1;
			}
		}
		else
		{
			if (passed == true)
			{
				events[j][14] = 1;
			}
		}

	}

	private void loadLevelData(byte[] data)
	{
		int pos, length, type;
		int towerDelay = 0;
		int value;

		pos = 0;

		// count records of each type and their longest length
		short counts[] = new short[17];
		short maxLengths[] = new short[17];
		// Each record is one length byte followed by that many little-endian 16-bit words; the type
		// byte is the low half of word 0, so pos is left on it. This first pass only counts records
		// per type and their longest length so the arrays below can be sized.
		while (pos < data.length)
		{
			length = data[pos++] & 0xFF;
			type = data[pos] & 0xFF;

			if (type > 16)
			{
				pos += length * 2;
			}
			else
			{
				counts[type]++;
				if (length > maxLengths[type])
				{
					maxLengths[type] = (short)length;
				}

				pos += length * 2;
			}
		}
// rewind
		pos = 0;

		// allocating memory for data
		actors = new int[29][maxLengths[5] + 1];
		commands = new int[counts[11]][maxLengths[11]];
		buildings = new int[50][maxLengths[7] + 12];
		exits = new int[counts[9]][maxLengths[9] + 1];
		events = new int[counts[14]][maxLengths[14]];
		objectives = new int[counts[15]][maxLengths[15]];

		for (int i = 0; i < counts.length; i++)
		{
			counts[i] = 0;
		}

		gold = 800;

		while (pos < data.length)
		{
			length = data[pos++] & 0xFF;
			type = data[pos] & 0xFF;
			if (type > 16)
			{
				pos += length * 2;
				continue;
			}

			int index = counts[type];
			// parse

			switch (type)
			{
				case 5:

					for (int i = 0; i < length; i++)
					{
						value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						actors[index][i] = (short)value;
					}

					actors[index][1] /= 16;
					actors[index][2] /= 16;

					if (actors[index][5] <= 0)
					{
						actors[index][5] = unitTypes[actors[index][3]][1];
					}

					if (actors[index][14] >= 0)
					{
						heroStats[0] = index;
						heroIndex = index;
					}
					break;

				case 7: // buildings here

					for (int i = 0; i < length; i++)
					{
						value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						buildings[index][i] = (short)value;

					}

					buildings[index][length] = 0;
					buildings[index][length + 1] = 0;
					buildings[index][length + 2] = 0;

					buildings[index][1] /= 16;
					buildings[index][2] /= 16;

					if (buildings[index][5] <= 0)
					{
						buildings[index][5] = unitTypes[buildings[index][3]][1];
					}

					switch (buildings[index][3])
					{
						case 0:
							if (buildings[index][4] == 0)
							{
								buildings[index][7] = 1000;
							}
							break;

						case 8:
						case 13:
							buildings[index][9] = towerDelay;

							if (++towerDelay > 10)
							{
								towerDelay = 0;
							}
							break;
					}
					break;

				case 9:
					for (int i = 0; i < length; i++)
					{
						value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						exits[index][i] = (short)value;
						// -2 means: centre of the area
						switch (i)
						{
							case 11:
							case 15:
							case 19:
							case 23:
							case 27:
								if (exits[index][i] == -2)
								{
									exits[index][i] = exits[index][1] / 16 + exits[index][3] / 2;
								}
								break;
							case 12:
							case 16:
							case 20:
							case 24:
							case 28:
								if (exits[index][i] == -2)
								{
									exits[index][i] = exits[index][2] / 16 + exits[index][4] / 2;
								}
								break;
						}
					}

					exits[index][1] /= 16; // x1
					exits[index][2] /= 16; // y1

					break;

				case 10:
					for (int i = 0; i < length; i++)
					{
						value = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

						switch (i)
						{
							case 4:
								gold = value;
							case 5:
								cameraX = value;
								break;

							case 6:
								cameraY = value;
								break;

							case 7:
								focusGroup = value;
								break;

							case 16:
								tilePalette = value;
								break;
						}

						if (i == 17 && heroStats[0] >= 0)
						{
							setHeroLevel(value);
							actors[heroStats[0]][5] += damageBonus[7] * value;
						}
					}
					break;

				case 11:

					for (int i = 0; i < length; i++)
					{
						value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						commands[index][i] = (short)value;
					}

					break;

				case 14:

					for (int i = 0; i < length; i++)
					{
						value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						events[index][i] = (short)value;

					}

					events[index][1] /= 16;
					events[index][2] /= 16;

					break;

				case 15:

					for (int i = 0; i < length; i++)
					{
						value = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						objectives[index][i] = (short)value;
					}

					objectives[index][1] /= 16;
					objectives[index][2] /= 16;

					highlightedObjective = -1;

					break;

				// skip not load
				default:
					pos += length * 2;
					break;
			}

			counts[type]++;
		}
	}

	private static void loadUnitTypes()
	{
		int type, records, length;

		records = 0;

		int pos = 0;

		// collect all data stream length
		short counts[] = new short[3];
		short maxLengths[] = new short[3];
		while (pos < tableBytes.length)
		{
			length = tableBytes[pos++] & 0xFF;
			type = tableBytes[pos] & 0xFF;
			if (type > 4)
			{
				break; // not process other data
			}
			counts[type - 2]++;
			if (length > maxLengths[type - 2])
			{
				maxLengths[type - 2] = (short)length;
			}
			pos += length * 2;
			records++;

		}

// rewind the pointer
		int readPos = 0;

		// allocating memory for data
		unitTypes = new short[counts[0]][maxLengths[0] - 3];
		spells = new short[counts[1]][maxLengths[1] - 3];
		damageBonus = new short[maxLengths[2] - 3];

		// collect data into their position
		counts[0] = 0;
		counts[1] = 0;
		counts[2] = 0;
		for (int i = 0; i < records; i++)
		{
			length = tableBytes[readPos++] & 0xFF;
			type = tableBytes[readPos] & 0xFF;

			// skip the record header
			readPos += 6;

			for (int j = 0; j < length - 3; j++)
			{
				short[] row;

				if (type == 2)
				{
					row = unitTypes[counts[0]];
				}
				else if (type == 3)
				{
					row = spells[counts[1]];
				}
				else if (type == 4)
				{
					// damageBonus is a single row, so a second type-4 record overwrites the first.
					row = damageBonus;
				}
				else
				{
					continue;
				}

				row[j] = (short) ((tableBytes[readPos++] & 0xFF) + ((tableBytes[readPos++] & 0xFF) << 8));
			}

			counts[type - 2]++;
		}

	}

	// camera follows the cursor when it gets near the screen edges
	private static void updateCamera()
	{
		cursorScreenX = cursorX * 16 - cameraX;
		cursorScreenY = cursorY * 16 - cameraY;

		if (actionMode == 1)
		{
			cameraX = viewTileX * 16;
			cameraY = viewTileY * 16;

			if (cameraX > mapWidth * 16 - 128)
			{
				cameraX = mapWidth * 16 - 128;
			}

			if (cameraY > mapHeight * 16 - 109)
			{
				cameraY = mapHeight * 16 - 109;
			}
		}
		else
		{
			// Scroll speed is the distance past the margin divided by 6, capped at 20.
			// cursorScreenX = 12 with cameraMarginX = 48 gives -36 / 6 = -6.
			cameraStepX = cursorScreenX < cameraMarginX ? -(cameraMarginX - cursorScreenX) / 6 :

					(cursorScreenX > 128 - 16 - cameraMarginX ?
							(cursorScreenX - 128 + 16 + cameraMarginX) / 6 : 0);

			if (cameraStepX > 20)
			{
				cameraStepX = 20;
			}

			if (cameraStepX < -20)
			{
				cameraStepX = -20;
			}

			cameraStepY = cursorScreenY < cameraMarginY ? -(cameraMarginY - cursorScreenY) / 6 :

					(cursorScreenY > 93 - cameraMarginY ?
							(cursorScreenY - 109 + 16 + cameraMarginY) / 6 : 0);

			if (cameraStepY > 20)
			{
				cameraStepY = 20;
			}

			if (cameraStepY < -20)
			{
				cameraStepY = -20;
			}

			if (cameraStepX == 0 && cameraStepY == 0)
			{
				cameraMarginX = 48;
				cameraMarginY = 48;
			}

			cameraX += cameraStepX;
			cameraY += cameraStepY;

			if (cameraX < 0 || cameraX >= mapWidth * 16 - 128)
			{
				cameraX = cameraX - cameraStepX;
				cameraStepX = 0;
			}

			if (cameraY < 0 || cameraY >= mapHeight * 16 - 109)
			{
				cameraY = cameraY - cameraStepY;
				cameraStepY = 0;
			}
		}
	}

	private static void focusCursor(
			int x,
			int y)
	{
		cameraX = x * 16 - 64;
		cameraY = y * 16 - 54;

		if (cameraX < 0)
		{
			cameraX = 0;
		}

		if (cameraY < 0)
		{
			cameraY = 0;
		}

		if (cameraX > mapWidth * 16 - 128)
		{
			cameraX = mapWidth * 16 - 128;
		}

		if (cameraY > mapHeight * 16 - 128 + 15)
		{
			cameraY = mapHeight * 16 - 128 + 15;
		}

		cameraMarginX = 64;
		cameraMarginY = 64;

		cursorX = x;
		cursorY = y;

		short cell = occupancy[cursorX][cursorY];
		if (cell >= 4096 && cell < 8192)
		{
			// on a building: snap to its origin
			int index = cell - 4096;
			cursorX = buildings[index][1];
			cursorY = buildings[index][2];
		}
	}

	private static void buildCellMap()
	{
		groupCounts = new int[100];

		for (int y = 0; y < mapHeight; y++)
		{
			for (int x = 0; x < mapWidth; x++)
			{
				if (tileMap[x][y] >= 0)
				{
					occupancy[x][y] = (short) tileKinds[tileMap[x][y]];
				}
				else
				{
					occupancy[x][y] = 0;
				}
			}
		}

		for (int x = 0; x < actors.length; x++)
		{
			if (actors[x][0] > 0)
			{
				occupancy[actors[x][1]][actors[x][2]] = (short)(16384 + x);

				if (actors[x][15] >= 0)
				{
					groupCounts[actors[x][15]]++;
				}

				if (actors[x][4] == playerSide)
				{
					// upkeep is only added to here, never reset.
					upkeep += unitTypes[actors[x][3]][15];
				}
			}
		}

		// mark building footprints
		for (int x = 0; x < buildings.length; x++)
		{
			if (buildings[x][0] == 7)
			{
				// footprintSizes holds three values per footprint; unitTypes column 21 picks the
				// footprint.
				int width = footprintSizes[unitTypes[buildings[x][3]][21] * 3];
				int height = footprintSizes[unitTypes[buildings[x][3]][21] * 3 + 1];

				for (int dx = 0; dx < width; dx++)
				{
					for (int dy = 0; dy < height; dy++)
					{
						int cellX = buildings[x][1] + dx;
						int cellY = buildings[x][2] + dy;

						if (cellX >= 0 && cellX < mapWidth
								&& cellY >= 0 && cellY < mapHeight)
						{
							occupancy[cellX][cellY] = (short) (x + 4096);
						}
					}
				}
			}
		}
	}

	private static void resetUnits()
	{
		initGrid(occupancy, 100, mapWidth, mapHeight);

		// 29 matches the fixed unit slot count in loadLevelData.
		for (int l = 0; l < 29; l++)
		{
			if (actors[l][0] > 0)
			{
				// reset operation
				resetPath(l);
				actors[l][17] = -1;
				actors[l][18] = -1;
			}

		}                   // 29 unit slots
	}


    // Loads the common game resources, one step per call
    private void loadStage() {
        // Runs one step per call, chosen by loadStep, until step 12 sets state 5. Steps 0 and 8
        // only advance the counter and the bar.
        switch (loadStep) {
            case 1:
                openPack("/t0");
                { for(int offset=0; offset<=5; offset++) setTextBank(0+offset, readPackEntry(0+offset)); }
                closePack();
                break;
            case 2:
                openPack("/g0");
                SpriteSheet.glyphMap = readPackEntry(8);
                fonts = new SpriteSheet[1];
                {
                    for(int font=0; font<1; font++) {
                        fonts[font] = new SpriteSheet();
                        fonts[font].load(readPackEntry(9+font), 0);
                    }
                }
                closePack();
                break;
            case 3:
                openPack("/g0");
                tileSprites = new SpriteSheet();
                tileSprites.load(readPackEntry(0), 0);
                tileKinds = readPackEntry(1);
            break;
            case 4:
                uiSprites = new SpriteSheet();
            uiSprites.load(readPackEntry(2), 0);
                break;
            case 5:
                unitSprites = new SpriteSheet[3];
                unitSprites[0] = new SpriteSheet();
                unitSprites[0].load(readPackEntry(3), 0);
                break;
            case 6:
                unitSprites[1] = new SpriteSheet();
                unitSprites[1].load(readPackEntry(4), 0);
                break;
            case 7:
                unitSprites[2] = new SpriteSheet();
                unitSprites[2].load(readPackEntry(5), 0);
                break;
            case 9:
                effectSprites = new SpriteSheet();
                effectSprites.load(readPackEntry(6), 0);
                break;
            case 10:
                titleSprites = new SpriteSheet[1];
                titleSprites[0] = new SpriteSheet();
                titleSprites[0].load(readPackEntry(7), 0);
                closePack();
                break;
            case 11:
                openPack("/gs");
                loadSoundData();
                closePack();
                break;
            case 12:
                persistSettings(false);
                splashSprite = null;
                changeScreen(0, 1);
                state = 5;
                loadStep = 0;
            // Returns before the increment below, so loadStep stays 0 for the next loader run.
            return;
        }

        loadStep++;
        drawProgress(loadStep, 12);
        runGc();
        sleepMillis(100);
    }

    // Loads level contents for given level
    private void startLevel(int levelIdx)
    {
        // The counter advances before the switch, so a first call with loadStep at 0 runs step
        // 1. After step 7 the state is 2 and the counter stays at 7 until resetGame clears it.
        runGc();
        sleepMillis(100);

        loadStep++;
        switch (loadStep)
        {
            // Reset globals
            case 1:
                stopSound();
                playSound(1);
                highlightedObjective = -1;
                pathRequester = -1;
                clearTextBank(3);
                clearTextBank(2);
                playerSide = 0;
                upkeep = 0;
                capacity = levelCapacities[levelIdx - 1];
            break;
            case 2:
                openPack("/t0");
                setTextBank(7, readPackEntry(6 + (levelIdx - 1)));
                closePack();
            break;
            case 3:
                {
                    heroStats = new int[10];
                    for(int offset=0, count=heroStats.length; offset<count; offset++) {
                        { switch (offset) {
                            case 2:
                                heroStats[offset] = 1;
                            break;
                            case 1:
                                heroStats[offset] = 1;
                            break;
                            case 5:
                                heroStats[offset] = 0;
                            break;
                            default:
                                heroStats[offset] = -1;
                        } }
                    }
                    openPack("/g2");
                    // tableBytes holds this entry only while loadUnitTypes runs and is dropped
                    // right after.
                    tableBytes = readPackEntry(0);
                    loadUnitTypes();
                    tableBytes = null;
                    closePack();
                }
            break;
            case 4:
                {
                    if(levelIdx == 2) {
                        { gridCounts = new int[3];
                        gridCounts[0] = 1;
                        gridCounts[1] = 1;
                        gridCounts[2] = 0; }
                    }

                    openPack(new StringBuffer().append("/l").append(levelIdx).toString());
                    tileMap = unpackGrid(readPackEntry(0), readPackEntry(1));
                    loadLevelData(readPackEntry(2));
                    closePack();
                    tileSprites.set_actual_pal(tilePalette);
                }
            break;
            case 5:
                openPack("/g1");
                buildingSprites = new SpriteSheet();
                buildingSprites.load(readPackEntry(0), 0);
                closePack();
            break;
            case 6:
                hints = new int[5][4];
                projectiles = new int[10][8];
                spellState = new int[4];
                for(int idx=0; idx<4; idx++) {
                    spellState[idx] = -1;
                }
            break;
            case 7:
                {
                    heroDeathLoses = false;
                    heroDown = false;
                    hudNeedsRedraw = true;

                    // Allocate level maps
                    mapWidth = tileMap.length;
                    // tileMap is indexed [column][row], so its outer length is the width. An
                    // empty outer array fails here.
                    mapHeight = tileMap[0].length;
                    int len = mapWidth;
                    if(mapHeight > len) len = mapHeight;
                    ammo = len <= 40 ? 1 : 2;
                    occupancy = new short[mapWidth][mapHeight];
                    fogMap = new byte[mapWidth][mapHeight];
                    for(int col=0; col<mapWidth; col++) {
                        for(int i=0; i<mapHeight; i++) {
                            // Every cell starts fogged, and only the area around the player's
                            // buildings is opened below.
                            fogMap[col][i] = 1;
                        }
                    }
                    buildCellMap();
                    resetUnits();
                    setOrigin(mapWidth, mapHeight);

                    {
                        for(int idx=0; idx<29; idx++) {
                            if(actors[idx][0] > 0 && actors[idx][4] == playerSide) {
                                findTarget(actors[idx][1], actors[idx][2],
                                    3, 10, actors[idx][4],
                                    0, 4);
                            }
                        }
                    }
                    {
                        for(int idx=0; idx<50; idx++) {
                            if(buildings[idx][0] <= 0 || buildings[idx][4] != playerSide) {
                                continue;
                            }

                            int bRight = buildings[idx][1] + 2;
                            int bBottom = buildings[idx][2] + 2;
                            {
                                for(int col=buildings[idx][1] - 1; col<=bRight; col++) {
                                    for(int i=buildings[idx][2] - 1; i<=bBottom; i++) {
                                        if(col >= 0 && col < mapWidth && i >= 0 && i < mapHeight) {
                                            fogMap[col][i] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    flags = new int[20];
                    for(int idx=0; idx<flags.length; idx++) {
                        flags[idx] = 0;
                    }

                    {
                        for(int idx=0; idx<29; idx++) {
                            if(actors[idx][0] > 0) {
                                setLastPos(idx, actors[idx][1], actors[idx][2]);
                            }
                            actors[idx][16] = 0;
                        }
                    }
                    for(int rowIdx=0, numRows=actors.length; rowIdx<numRows; rowIdx++) {
                        if(actors[rowIdx][14] > -1 && actors[rowIdx][4] == playerSide) {
                            // selectionMode is cleared only if a player actor has field 14 above -1.
                            // Otherwise it keeps its earlier value.
                            selectionMode = 0;
                            break;
                        }
                    }

                    // Misc. level fixup
                    if(levelIdx == 1) {
                        findTarget(20, 30, 8, 10, 0, 0, 4);
                        findTarget(15, 25, 6, 10, 0, 0, 4);
                        findTarget(12, 20, 8, 10, 0, 0, 4);
                    }
                    if(levelIdx == 1 || levelIdx == 3 ||
                        levelIdx == 6) {
                        heroDeathLoses = true;
                    }

                    menuMode = 0;
                    // heroStats[0] was -1 after step 3, so steps 4 to 7 must have pointed it at
                    // an actor row, or this index fails.
                    cursorX = actors[heroStats[0]][1];
                    {
                        cursorY = actors[heroStats[0]][2];
                        turnCounter = 0;

                        lastViewX = -1;
                        lastViewY = -1;
                        state = 2;

                        stopSound();
                    }
                }
            break;
        }

        drawProgress(loadStep, 7);
    }

    // Unallocate most resources
    private static void resetGame()
    {
        loadStep = 0;

        gridCounts = null;

        hints = null;
        projectiles = null;

        actors = null;
        buildings = null;
        exits = null;
        events = null;

        if(tileMap != null) {
            for(int col=0; col<mapWidth; col++) {
                tileMap[col] = null;
            }
            tileMap = null;
        }

        if(occupancy != null) {
            for(int col=0; col<mapWidth; col++) {
                occupancy[col] = null;
            }
            occupancy = null;
        }

            tableBytes = null;

        if(fogMap != null) {
            for(int col=0; col<mapWidth; col++) {
                fogMap[col] = null;
            }
            fogMap = null;
        }
        unitTypes = null;
        commands = null;

        countdownActive = 0;
        timeLeft = 0;
        activeActors = null;
        activeIndices = null;
        mapObjects = null;
        smallUnits = null;
        largeUnits = null;
        capacity = 0;

        clearTextBank(7);
        buildingSprites = null;

        openPack("/t0");
        for(int idx=2; idx<4; idx++)
        setTextBank(0+idx, readPackEntry(0+idx));
        closePack();

        runGc();
        turnCounter = 0;
    }

    // Writes a progress bar to graphic
    private static void drawProgress(int itemsLoaded, int itemsTotal) {
        if(itemsLoaded >= itemsTotal - 1) itemsLoaded = itemsTotal;

        setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        if(state == 1) {
            drawTextSimple(graphics, fonts[0], 1, 39, 64, 90, 4);
        } else if(state == 0) {
            splashSprite.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
        }

        setColor(14540253);
        graphics.drawRect(2, 100, 124, 10);
        setColor(56576);
        graphics.fillRect(4, 102, itemsLoaded * 121 / itemsTotal, 7);
    }

    // Initializes menu parameters based on given menu
    private static void setupMenu(int idx) {
        menuIndex = idx;
        orderCount = 0;
        cursorPos = menuLayout[menuIndex][1];
        menuSpan = menuLayout[menuIndex+1][1] - menuLayout[menuIndex][1];

        canSelect = true;
        int span = menuSpan;   // number of items shown
        if(menuIndex == 3) {
            menuSprites = new SpriteSheet[1];
            menuSprites[0] = uiSprites;

            if(!heroDown) canSelect = false;
        } else if(menuIndex == 0) {
            menuSprites = new SpriteSheet[1];
            menuSprites[0] = uiSprites;

            // Menu 0 items are enabled only once heroStats[2] has reached heroStats[1]. Until
            // then the prompt is hidden as well.
            if(heroStats[2] >= heroStats[1]) {
                menuItems[0][5] = 1;
                menuItems[1][5] = 1;
            } else {
                menuItems[0][5] = 0;
                menuItems[1][5] = 0;
                canSelect = false;
            }
        } else if (menuIndex == 1) {
            menuItems[2][4] = 0;
            menuItems[3][4] = 0;
            menuItems[4][4] = 0;
            menuItems[5][4] = 0;

            int myFortCount = 0;
            int availableFort = 0;
            boolean draftAvail = false;
            boolean facAvail = false;

            for(int rowIdx=0; rowIdx<50; rowIdx++) {
                if(buildings[rowIdx][3] == 5) myFortCount++;

                if(buildings[rowIdx][8] <= 0) {
                    if(buildings[rowIdx][3] == 5) {
                        availableFort++;
                        draftAvail = true;
                    } else if(buildings[rowIdx][3] == 6) {
                        facAvail = true;
                    }
                }
            }

            switch(nextLevel) {
                case 2:
                    menuItems[2][4] = 1;
                    menuItems[3][4] = 1;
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

            menuSprites = new SpriteSheet[1];
            menuSprites[0] = buildingSprites;
        } else if (menuIndex >= 2 && menuIndex <= 3) {
            // Menu 3 is caught above, so only menu 2 takes unitSprites here, which lets
            // drawMenu pick among the three sheets.
            menuSprites = unitSprites;
        }

        // Center the menu and redraw
        menuOffsetX = (128 - ((span * 24) - 8)) >> 1;
        dirtyMenu = true;
        state = 10;
    }

    // Moves cursor on Load/Build Screen and Recruit Screen
    private static void moveMenuCursor(int dir) {
        if(menuSpan <= dir || menuSpan <= -dir) return;

        int newPos;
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
    private void handleMenuKeys() {
        if(menuIndex >= 2 && menuIndex <= 3) {
            if((keysPressed & 0x404) != 0) {
                orderCount++;
                // orderCount cycles through 0 to 9 in both directions.
                if(orderCount > 9) orderCount = 0;
                dirtyMenu = true;
            } else if((keysPressed & 0x900) != 0) {
                orderCount--;
                if(orderCount < 0) orderCount = 9;
                dirtyMenu = true;
            } else if((keysPressed & 0xc020) != 0) {
                if(menuIndex == 3) {
                    // Without heroDown the confirm leaves the state at 10 and only requests a
                    // redraw.
                    if(heroDown) {
                        trainUnit(3, true);
                        state = 2;
                    }
                } else {
                    // Calls trainUnit once per counted unit, passing 1 for menu 2. A count of 0
                    // just closes the menu.
                    if(orderCount > 0) {
                        for(int idx=1; idx<=orderCount; idx++) {
                            trainUnit(1 + menuIndex - 2, false);
                        }
                        selectedBuilding = -1;
                    }

                    state = 2;
                }

                hudNeedsRedraw = true;
            }
        } else {
            if((keysPressed & 0x1010) != 0) {
                moveMenuCursor(-1);
            } else if((keysPressed & 0x2040) != 0) {
                moveMenuCursor(1);
            } else if((keysPressed & 0x4020) != 0) {
                switch(menuIndex) {
                    case 0:
                        if(menuItems[cursorPos][5] == 1) {
                            int idx = menuItems[cursorPos][0];
                            int animLen = effectSprites.get_TAB_SEQ_nb_subFrame(5 + idx);
                            if(spellState[0] < 0) {
                                heroStats[2] = 0;
                                // drawMenu divides by this value, so spells[idx][12] must not
                                // be 0 while menu 0 can be reopened.
                                heroStats[1] = spells[idx][12];
                                spellState[0] = idx;
                                spellState[3] = 5 + idx;
                                spellState[1] = animLen;
                                spellState[2] = 0;
                            }
                            state = 2;
                            hudNeedsRedraw = true;
                        }
                    break;
                    case 1:
                        if(menuItems[cursorPos][5] == 1) {
                            buildStructure(menuItems[cursorPos][0]);
                            state = 2;
                            hudNeedsRedraw = true;
                        }
                    break;
                }
            }
        }

        if((keysPressed & 0x10000) != 0 ||
            (keysPressed & 1) != 0 && menuIndex == 0) {
            state = 2;
            hudNeedsRedraw = true;
        }
    }

    // Writes menu to graphic
    private void drawMenu() {
        if(hudNeedsRedraw)
            paintHud();

        graphics.setClip(0, 19, 128, 128);
        setColor(16777215);
        graphics.fillRect(0, 19, 128, 128);
        setColor(255);
        graphics.fillRect(2, 21, 124, 105);

        if(canSelect) {
            drawTextSimple(graphics, fonts[0], 4, menuLayout[menuIndex][3], 64, 109, 5);
        }

        short otherIdx = 0;
        int yPos = 35;
        if(menuIndex == 0) {
            // The fill scales to 80 pixels, e.g. 1 of 2 gives 40. heroStats[1] must not be 0.
            int barWidth = heroStats[2] * 80 / heroStats[1];
            setColor(16777215);
            graphics.drawRect(28, 39, 83, 9);
            setColor(65280);
            graphics.fillRect(30, 41, barWidth, 6);
        } else if(menuIndex >= 2 && menuIndex <= 2) {
            otherIdx = unitTypes[menuItems[cursorPos][0]][20];
        } else if(menuIndex == 1) {
            yPos = 33;
        }
        if(menuIndex == 4) yPos += 10;

        menuSprites[otherIdx].drawFrame(graphics, menuItems[cursorPos][2], 4, yPos, 0, 0, 0);

        drawTextSimple(graphics, fonts[0], 5, menuLayout[menuIndex][0], 64, 24, 5);
        int itemIdx = menuItems[cursorPos][1];
        if(menuIndex == 3) {
            if(!heroDown) {
                itemIdx = 30;
            }
        }
        drawText(graphics, fonts[0], uiSprites, 4, itemIdx, 64, 55 + menuLayout[menuIndex][2],
            116, 5);
        if(menuIndex == 3) {
            graphics.setClip(0, 0, 128, 128);
            if(heroDown) {
                drawIcons(20, 21);
            } else {
                drawIcons(-1, 21);
            }
        } else if (menuIndex >= 2 && menuIndex <= 3) {
            uiSprites.drawFrame(graphics, 0, 72, 91, 0, 0, 0);
            uiSprites.drawFrame(graphics, 2, 72, 98, 0, 0, 0);
            setColor(65280);
            graphics.drawRect(58, 91, 12, 12);
            drawLabel(graphics, fonts[0], String.valueOf(orderCount), 64, 92, 5);

            graphics.setClip(0, 0, 128, 128);
            drawIcons(20, 21);
        } else {
            int x = menuOffsetX;
            for(int i=menuLayout[menuIndex][1]; i<menuLayout[menuIndex+1][1]; i++) {
                if(menuItems[i][4] == 1) {
                    graphics.setClip(x, 90, 16, 16);
                    if(menuIndex == 0) {
                        // menuSprites holds a single sheet in menus 0 and 1, so this lookup must
                        // give 0 there.
                        menuSprites[unitTypes[menuItems[cursorPos][0]][20]].drawFrame(graphics,
                            menuItems[i][3], x, 90, 0, 0, 0);
                    } else {
                        menuSprites[unitTypes[menuItems[cursorPos][0]][20]].drawFrame(graphics,
                            menuItems[i][3], x - 10, 80, 0, 0, 0);
                    }

                    // Highlight item under cursor
                    graphics.setClip(0, 0, 128, 128);
                    if(i == cursorPos) {
                        setColor(65280);
                        graphics.drawRect(x - 3, 87, 21, 21);
                    } else {
                        setColor(16777215);
                    }
                    graphics.drawRect(x - 2, 88, 19, 19);

                    // Show item is not available
                    if(menuItems[i][5] != 1) {
                        shadeRect(x, 90, 16, 16);
                    }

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
        for(int j=x; j<=x+width; j++) {
                int k = j%2==1 ? y+1 : y;
            for(; k<=y+height; k+=2) {
                setColor(0);
                graphics.fillRect(j, k, 1, 1);
            }
        }
    }

    // Sort the field records by their third value (lowest to highest)
    private static void quickSortRows(int startIdx, int p)
    {
        // Sorts mapObjects[startIdx..p] inclusive, swapping rows as whole arrays.
        if(startIdx >= p) return;

        // Split the array about the pivot, go (left->right) then (right<-left)
        int index = startIdx - 1;
        int rindex = p;
        int mid = mapObjects[p][2];  // pick the right-most item as pivot

        int[] temp = null;
        while(true) {
            // Keep walking through array until we find something not smaller than the pivot
            while(mapObjects[++index][2] < mid) {}

            // Keep walking backwards till we find something not greater than the pivot
            while(mapObjects[--rindex][2] > mid && index < rindex) {}

            // If indices crossed, we are done with the split. Else swap the items
            if(index >= rindex) break;

            temp = mapObjects[index];
            mapObjects[index] = mapObjects[rindex];
            mapObjects[rindex] = temp;
        }
        // Swap the pivot with the item in the middle
        temp = mapObjects[index];
        mapObjects[index] = mapObjects[p];
        mapObjects[p] = temp;

        if(startIdx + 1 >= p) return;

        // Recursively quick sort both halves
        if(startIdx < index - 1) quickSortRows(startIdx, index - 1);
        if(index + 1 < p) quickSortRows(index + 1, p);
    }
}
