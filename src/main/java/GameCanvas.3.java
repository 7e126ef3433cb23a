import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    static Graphics graphics;

    // --- Save/load persistence ---
    private static String SAVE_NAME = "ROEUNLOCK"; // record store name

    public static String text;
    public static int[] values = new int[3];

    static boolean ready;
    static boolean paused;
    static volatile boolean running;
    static int state;
    static int subState;
    static long frameTime;
    static int keyCode;
    static int keyStates;              // bitmask of the keys currently held
    static int keyHeld;
    static int counter;
    static int frame;
    static boolean fullMode;           // saved as the first byte of the settings record

    static int seed = (int)System.currentTimeMillis();

    public static long lastTime;
    public static long elapsed;
    public static boolean timeFlag;

    public static byte[][] soundData = new byte[8][];

    static int[] history = new int[40];
    static int historyCount = 0;

    static byte[] argIndex = new byte[10];

    // Lower-case hexadecimal digit characters
    static final byte[] HEX_DIGITS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    public static int menuId;
    public static int menuCursor;
    public static int menuOffset = -1;

    static int blinkCounter = 0;
    static int currentLevel = -1;
    static int mode = 1;               // number of unlocked levels
    static int selectedIndex = 0;

    static SpriteSheet[] fonts;
    static SpriteSheet[] backgrounds;
    static SpriteSheet splashSprite;
    static int splashTimer = 0;

    static int[][] buildings;
    static int[][] actors;

    static boolean redrawPending;
    static boolean levelWon;
    static int resultTimer;

    static int[][] fieldRecords;
    static int objectCount;


    /**
     * Only the first record in the store is read or written. Save overwrites that record when it
     * is present, so the store keeps a single settings record. If load finds no record, fullMode
     * and mode keep their current values.
     */
    private static void persistSettings(boolean save) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(SAVE_NAME, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (save) {
                // Settings record: [flag (0/1), unlocked level count]
                byte[] data = new byte[8];
                data[0] = (fullMode ? (byte) 1 : (byte) 0);
                // mode is stored as one byte and read back signed, so it must stay between 0 and
                // 127.
                data[1] = (byte) mode;
                if (re.hasNextElement())
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                else
                    rs.addRecord(data, 0, data.length);
            } else {
                if (re.hasNextElement()) {
                    byte[] data = rs.getRecord(re.nextRecordId());
                    fullMode = (data[0] != 0);
                    mode = data[1];
                }
            }

            // Enable the level buttons below the unlocked count
            for (int i = 1; i < 6; i++)
                menuButtons[8 + i][3] = (i < mode ? 1 : 0);

            // With the loop above, mode 3 enables rows 9 and 10 and disables rows 11 to 13. Row 3
            // is enabled whenever mode isn't 1.
            menuButtons[3][3] = (mode == 1) ? 0 : 1;
            re.destroy();
        } catch (Exception ex) {
        }
        // Closing sits in its own try so it still runs after a failure above; errors in either
        // step are ignored.
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ex) {
        }
        runGc();
    }

    /**
     * Cells outside the grid count as blocked, and walls always block. For entity cells, column 4
     * of the actor is compared with selectedIndex. mouthCode 0 is blocked by every entity, 1 and 2
     * by another side's, 3 by the same side's, and 4 or any other code by none.
     */
    private static boolean isBlocked(int x, int y, int mouthCode) {
        if (x < 0 || y < 0 || x >= grid.length || y >= grid[0].length)
            return true;

        short cell = grid[x][y];
        if (cell == 0) return false;
        if (cell > 0 && cell < 16384) return true;

        // Entity cells: index into actors
        int aoffs = cell - 16384;
        if (mouthCode == 0) return true;
        if (mouthCode == 4) return false;

        switch (mouthCode) {
            case 1:
            case 2:
                // blocked by entities of another side
                return actors[aoffs][4] != selectedIndex;
            case 3:
                // blocked by entities of the same side
                return actors[aoffs][4] == selectedIndex;
            default:
                return false;
        }
    }

    private static void setOrigin(int ox, int oy) {
        originX = ox;
        originY = oy;
    }

    // --- Pathfinding helpers ---

    private static void initGrid(short[][] unusedBlobBase, int size, int originX, int originY) {
        grid = unusedBlobBase;

        mapCells = new int[size][];
        mapOffsets = new int[size];
        // Two entries per id: x at fid * 2 and y at fid * 2 + 1.
        lastPositions = new int[size << 1];
        setOrigin(originX, originY);
    }

    /**
     * -1 in lastPositions means no position, which buildPath treats as nothing to route.
     */
    private static void resetPath(int fid) {
        mapCells[fid] = null;
        mapOffsets[fid] = 0;
        int base = fid << 1;
        lastPositions[base] = -1;
        lastPositions[base + 1] = -1;
    }

    /**
     * Headings run clockwise from 0 = N, where N is y - 1. Any delta that is not a single-cell
     * step gives 0, and so does a one-point path, which has no segment.
     */
    private static byte directionOf(int pid, int i) {
        byte dir = 0;
        // At the last waypoint, use the segment that leads into it
        int basePoint = i;
        int targetPoint = i + 1;
        if (i == (mapCells[pid].length >> 1) - 1) {
            basePoint = i - 1;
            targetPoint = i;
        }
        if (basePoint == -1) return 0;
        // mapCells[pid] stores waypoints as (x, y) pairs
        int baseIx = basePoint << 1;
        int baseIy = baseIx + 1;
        int targetIx = targetPoint << 1;
        int targetIy = targetIx + 1;
        int dx = mapCells[pid][targetIx] - mapCells[pid][baseIx];
        int dy = mapCells[pid][targetIy] - mapCells[pid][baseIy];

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

    private static boolean isFinished(int fid) {
        if (mapOffsets[fid] == -1) return true;
        return false;
    }

    private static boolean isFull(int fid) {
        if (mapCells[fid] == null) return false;
        return mapOffsets[fid] == mapCells[fid].length - 1;
    }

    private static void clearPath(int fid) {
        mapCells[fid] = null;
        mapOffsets[fid] = 0;
        int base = fid << 1;
        lastPositions[base] = -1;
        lastPositions[base + 1] = -1;
    }

    // stepPath: move a single step towards the next point in the path
    private static int[] stepPath(int pid, int mouthCode) {
        // Each call returns a new array with the position after the step. A refused step leaves
        // both position and offset unchanged, so the next call retries the same waypoint.
        int[] result = new int[2];
        int baseId = pid << 1;
        int cx = lastPositions[baseId];
        int cy = lastPositions[baseId + 1];

        // no path computed: stay in place
        if (mapCells[pid] == null) {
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
        int len = mapCells[pid].length >> 1;
        // mapOffsets counts waypoints already reached. At the last one the path is marked finished
        // (-1), and later calls return the same position.
        if (mapOffsets[pid] == len - 1) {
            // we reached the end of the path; report last position
            result[0] = cx;
            result[1] = cy;
            // mark as finished for future calls
            mapOffsets[pid] = -1;
            return result;
        }
        // take the next way point
        int nxIdx = (mapOffsets[pid] + 1) << 1;
        int nx = mapCells[pid][nxIdx];
        int ny = mapCells[pid][nxIdx + 1];

        // a diagonal step is refused when both cells beside it are blocked
        boolean blockHorizontal = false;
        // This is the heading of the segment from the current waypoint to the next.
        byte cdir = directionOf(pid, mapOffsets[pid]);
        // Refusing only when both orthogonal neighbours are blocked keeps a unit from passing
        // between two cells that touch at a corner.
        if((cdir == 1 && isBlocked(cx + 1, cy, mouthCode) && isBlocked(cx, cy - 1, mouthCode)) || // NE
           (cdir == 3 && isBlocked(cx + 1, cy, mouthCode) && isBlocked(cx, cy + 1, mouthCode)) || // SE
           (cdir == 5 && isBlocked(cx - 1, cy, mouthCode) && isBlocked(cx, cy + 1, mouthCode)) || // SW
           (cdir == 7 && isBlocked(cx - 1, cy, mouthCode) && isBlocked(cx, cy - 1, mouthCode))) { // NW
            blockHorizontal = true;
        }
        // can we step there?
        if (!isBlocked(nx, ny, mouthCode) && !blockHorizontal) {
            result[0] = nx;
            result[1] = ny;
            int posId = pid << 1;
            lastPositions[posId] = nx;
            lastPositions[posId + 1] = ny;
            mapOffsets[pid]++;
        } else {
            result[0] = cx;
            result[1] = cy;
        }
        return result;
    }

    static int[] mapOffsets;
    static int[] lastPositions;
    static int[][] mapCells;

    public static int[] pathBuffer; // output waypoints of findPath
    public static int originX, originY;
    public static int startX, startY; // start position of findPath
    public static int dirX, dirY; // target position of findPath

    // 0 = free, 1..16383 = wall, 16384 and above = entity index + 16384
    static short [][] grid;

    /**
     * Placing a unit discards any path it had; the result is false only for a negative fid.
     */
    private static boolean setLastPos(int fid, int x, int y) {
        if (fid < 0) return false;
        mapCells[fid] = null;
        mapOffsets[fid] = 0;
        int base = fid << 1;
        lastPositions[base] = x;
        lastPositions[base + 1] = y;
        return true;
    }

    /**
     * Returns the number of waypoints, start included (a 6-entry buffer gives 3). It returns 0
     * when fid is negative, when there is no recorded position, or when the position already
     * equals the goal.
     */
    private static int buildPath(int fid, int goalX, int goalY, int mouthCode) {
        if (fid < 0) return 0;
        int base = fid << 1;
        int sx = lastPositions[base];
        int sy = lastPositions[base + 1];
        if (sx == goalX && sy == goalY) return 0;
        if (sx < 0 || sy < 0) return 0;
        int status = findPath(sx, sy, goalX, goalY, mouthCode);
        if (status < 0) return status;
        if (status > 0) {
            int len = pathBuffer.length;
            // The path gets its own array because every findPath replaces pathBuffer.
            mapCells[fid] = new int[len];
            System.arraycopy(pathBuffer, 0, mapCells[fid], 0, len);
            mapOffsets[fid] = 0;
            return len >> 1;
        }
        // status == 0: no path
        mapCells[fid] = null;
        mapOffsets[fid] = 0;
        return 0;
    }

    /**
     * Stores the row itself, not a copy, so later changes to the actor or building show through
     * fieldRecords. objectCount must stay below fieldRecords.length.
     */
    private static void queueTile(boolean p, int offs) {
        if (p)
            fieldRecords[objectCount] = actors[offs];
        else
            fieldRecords[objectCount] = buildings[offs];
        objectCount++;
    }

    private static int animFrame2;
    private static int animTick2;
    private static int animSpeed;
    private static int animCount;
    private static int animPhase;

    /**
     * Keeps up to two waypoints, (colorBuffer[0], colorBuffer[1]) and (colorBuffer[2],
     * colorBuffer[3]). -1 marks an empty slot and -2 the sentinel that stops a redirect. Mode 0
     * fills the first empty slot and returns true once the second is filled. Mode 5 frees a slot
     * whose waypoint repeats (x, y), returns true while a slot is free, and returns false after a
     * sentinel. Mode 4 shifts the first slot into the second and stores (x, y) first. Modes 1, 2
     * and 3 always clear the second slot; 3 also clears the first, and 2 moves the second into it.
     */
    private static boolean updateRoute(int mode, int x, int y) {
        if (mode == 0) {
            if (colorBuffer[0] == -1) {
                colorBuffer[0] = x;
                colorBuffer[1] = y;
                return false;
            } else {
                colorBuffer[2] = x;
                colorBuffer[3] = y;
                return true;
            }
        } else if (mode == 5) {
            if (colorBuffer[0] == -2) return false;
            if (colorBuffer[0] == x && colorBuffer[1] == y) colorBuffer[0] = -1;
            if (colorBuffer[0] == -1) return true;
            if (colorBuffer[2] == x && colorBuffer[3] == y) colorBuffer[2] = -1;
            if (colorBuffer[2] == -1) return true;
            return false;
        } else if (mode == 4) {
            colorBuffer[2] = colorBuffer[0];
            colorBuffer[3] = colorBuffer[1];
            colorBuffer[0] = x;
            colorBuffer[1] = y;
            if (colorBuffer[2] > -1) return false;
        } else {
            if (mode == 2) {
                colorBuffer[0] = colorBuffer[2];
                colorBuffer[1] = colorBuffer[3];
            } else if (mode == 3 || colorBuffer[0] <= -2) {
                colorBuffer[0] = -1;
                colorBuffer[1] = -1;
            }
        }
        colorBuffer[2] = colorBuffer[3] = -1;
        return true;
    }

    // Follows the obstacle's edge from the entry cell to the exit cell, recording turning points
    private static boolean traceBoundary(int n, int mouthCode) {
        int i = n;
        int rev = -1;
        int cx = animFrame2;
        int cy = animTick2;
        // colorIndex picks which walker's turning order is replayed: 1 for walker A, -1 for walker
        // B.
        if (colorIndex == 1) i = (i + 3) % 4;
        while (cx != animSpeed || cy != animCount) {
            while (true) {
                int dy = 0;
                int dx = 0;
                if (i == 0) dx--;
                else if (i == 1) dy--;
                else if (i == 2) dx++;
                else if (i == 3) dy++;
                // Leaving the grid aborts the trace with blocked2 set and no waypoint added.
                if (cx + dx < 0 || cy + dy < 0 || cx + dx >= grid.length || cy + dy >= grid[0].length) {
                    blocked2 = true;
                    return false;
                }
                if (!isBlocked(cx + dx, cy + dy, mouthCode)) {
                    // A cell becomes a waypoint when the walker is about to leave it in the
                    // heading it had already settled on. The trace ends as soon as two waypoints
                    // are stored.
                    if (rev == i) {
                        if (!updateRoute(5, cx, cy)) {
                            blocked2 = true;
                            return false;
                        }
                        if (updateRoute(0, cx, cy)) return true;
                    }
                    cx += dx;
                    cy += dy;
                    if (colorIndex == 1) i = (i + 1) % 4;
                    else i = (i + 3) % 4;
                } else {
                    if (colorIndex == 1) i = (i + 3) % 4;
                    else i = (i + 1) % 4;
                    if (rev != i) continue;
                }
                rev = i;
                break;
            }
        }
        // Reaching the exit with fewer than two waypoints puts the sentinel in the next empty
        // slot.
        updateRoute(0, -2, -2);
        return true;
    }

    private static int[] colorBuffer = new int[4];

    // Walks around the obstacle in both turning directions at once; returns 1 or -1
    // for the walker that reaches the exit cell first, 0 if neither does
    private static int wallFollow(int n, int mouthCode) {
        int pos = n;
        int[] dxy = new int[2];
        int rotb = (n + 3) % 4;
        int xa = animFrame2;
        int ya = animTick2;
        int xb = animFrame2;
        int yb = animTick2;
        int j = 0;
        int i = 0;
        boolean flagPosA = true;
        boolean flagPosB = true;
        // Each iteration moves both walkers one cell, and after 2000 iterations 0 is returned.
        // Reaching the exit is only noticed at the next iteration, and walker A is checked first,
        // so a tie returns 1.
        while (i++ <= 2000) {
            if (flagPosA) {
                if (xa != animSpeed || ya != animCount) {
                    j = pos;
                    // Tries the three headings other than straight back, starting with (pos + 3) %
                    // 4. The fourth rotation returns to j and stops this walker, as does leaving
                    // the grid.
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
                        if (!isBlocked(xa, ya, mouthCode)) {
                            // Stores the reverse of the heading just taken, so the next search is
                            // measured from the direction the walker came from.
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
                if (xb != animSpeed || yb != animCount) {
                    j = rotb;
                    do {
                        // Walker B rotates the other way, starting from (n + 3) % 4, so the two
                        // walkers go round the obstacle on opposite sides.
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
                        if (!isBlocked(xb, yb, mouthCode)) {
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

    private static int colorIndex;
    private static boolean blocked2;

    private static void computeRoute(int mouthCode) {
        // 1. Reset the route buffer
        updateRoute(3, 0, 0);
        blocked2 = true;

        // 2. Look for the first obstacle along the straight line
        if (blocked2) {
            if (!lineCheck(false, mouthCode)) {
                updateRoute(0, -2, -2); // push sentinel: line is clear
                blocked2 = false;
            } else {
                // Determine trace direction based on quadrant
                int dXB = dirX - startX;
                int dYB = dirY - startY;
                // Starting heading for the walkers, with 0 = -x, 1 = -y, 2 = +x, 3 = +y. Positive
                // dx and dy give 3, positive dx alone gives 2, positive dy alone gives 0, and
                // neither gives 1; a zero delta counts as not positive.
                animPhase = dXB > 0 ? (dYB > 0 ? 3 : 2) : (dYB > 0 ? 0 : 1);

                // 3. Trace around the obstacle
                if (blocked2) {
                    blocked2 = false;
                    colorIndex = 0;
                    // Clears only the second slot; the first is still empty from the reset in step
                    // 1.
                    updateRoute(1, 0, 0);
                    // When entry equals exit, colorIndex stays 0 and the sentinel is pushed, so
                    // the target is not redirected.
                    if (animFrame2 != animSpeed || animTick2 != animCount) {
                        colorIndex = wallFollow(animPhase, mouthCode);
                    }

                    if (colorIndex != 0) {
                        traceBoundary(animPhase, mouthCode);
                    } else {
                        updateRoute(0, -2, -2); // push sentinel: no way around
                    }
                }
            }
        }

        // Redirect the target to the waypoint found while tracing
        if (colorBuffer[0] > -1 && colorBuffer[1] > -1) {
            // Reached only when the first slot holds a real cell; a sentinel there leaves the
            // target as it was.
            dirX = colorBuffer[0];
            dirY = colorBuffer[1];
            // If that waypoint is the start cell itself, the second one is used when it is real.
            if (dirX == startX && dirY == startY) {
                if (colorBuffer[2] > -1 && colorBuffer[3] > -1) {
                    dirX = colorBuffer[2];
                    dirY = colorBuffer[3];
                }
            }
        }

        // Record final line from start to (dirX, dirY)
        lineCheck(true, mouthCode);
    }

    /**
     * Walks from (startX, startY) to (dirX, dirY) one cell per step, moving on the longer axis and
     * diagonally when both are equal. From (0, 0) to (3, 1) it visits (1, 0), (2, 0), (3, 1). The
     * 200-entry buffer holds 100 points including the start, so a line may take at most 99 steps.
     */
    private static boolean lineCheck(boolean record, int mouthCode) {
        int i = 0;
        int[] p = new int[200]; // buffer for way points

        boolean wasBlocked = false; // have we hit a blocked step yet?
        int lx = 0, ly;
        int ndx, ndy, ax, ay;

        // initial values
        int jhXC = startX;
        int jhYC = startY;
        p[0] = jhXC;
        p[1] = jhYC;
        i += 2;

        do {
            lx = jhXC; ly = jhYC; // remember last position
            // calculate the next step towards the end point
            ndx = dirX - jhXC;
            ndy = dirY - jhYC;

            ax = ndx > 0 ? ndx : -ndx;
            ay = ndy > 0 ? ndy : -ndy;

            if (ax == ay) {
                jhXC += dirX > jhXC ? 1 : -1;
                jhYC += dirY > jhYC ? 1 : -1;
            } else if (ax > ay) {
                jhXC += dirX > jhXC ? 1 : -1;
            } else {
                jhYC += dirY > jhYC ? 1 : -1;
            }
            p[i] = jhXC;
            p[i + 1] = jhYC;
            i += 2;
            // In check mode this sets entry (animFrame2, animTick2) and exit (animSpeed,
            // animCount) of the first obstacle. If the line ends inside the obstacle, exit stays
            // equal to entry and computeRoute then finds no way around.
            if (!record) {
                if (!wasBlocked) {
                    if (isBlocked(jhXC, jhYC, mouthCode)) {
                        wasBlocked = true;
                        animSpeed = animFrame2 = lx; // last free cell before the obstacle
                        animCount = animTick2 = ly;
                    }
                } else {
                    if (!isBlocked(jhXC, jhYC, mouthCode)) {
                        animSpeed = jhXC; // first free cell behind the obstacle
                        animCount = jhYC;
                        break;
                    }
                }
            }
        } while (jhXC != dirX || jhYC != dirY);
        // Record mode ignores obstacles and always reaches the target, so the return value only
        // means something in check mode.
        if (record) {
            pathBuffer = new int[i];
            System.arraycopy(p, 0, pathBuffer, 0, i);
        }
        return wasBlocked;
    }

    private static int findPath(int beginX, int beginY, int endX, int endY, int mouthCode) {
        startX = beginX;
        startY = beginY;
        dirX = endX;
        dirY = endY;
        computeRoute(mouthCode);
        // The count includes the start point, because the final lineCheck(true) always rebuilds
        // pathBuffer with it.
        return pathBuffer.length >> 1;
    }

    // --- End pathfinding helpers ---

    private synchronized void renderState() {
        // Any state not listed draws nothing, and states 2 and 6 share the menu update.
        switch (state) {
            case 0:
                updateLoading();
                return;
            case 1:
                loadLevel(currentLevel);
                return;
            case 2:
                updateMenu();
                return;
            case 4:
                drawLevelResult();
                return;
            case 5:
                updateGame();
                drawGame();
                return;
            case 6:
                updateMenu();
                return;
            case 8:
                updateOptions();
                return;
            case 10:
                updateBattle();
                if (redrawPending) {
                    redrawBattle();
                    redrawPending = false;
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
                menuId = 7;
                offset = 0;
                break;
            case 5:
                // In state 5 only menus 7 and 1 get an offset, measured from the start of the
                // menu's range. In other states menuOffset keeps its old value.
                if (menuId != 7 && menuId != 1) {
                    return;
                }
                offset = menuCursor - menuRanges[menuId][1];
                break;
            default:
                return;
        }
        menuOffset = offset;
    }

    private static void drawLevelResult() {
        drawBackground(-1, -1);
        graphics.setClip(0, 118, 10, 10);
        setColor(0);
        graphics.fillRect(0, 118, 10, 10);
        graphics.setClip(0, 19, 128, 109);
        setColor(16777215);
        graphics.fillRect(0, 19, 128, 128);
        setColor(0);
        graphics.fillRect(2, 21, 124, 105);
        // Runs only on the first frame of the result screen, so the unlock is saved and the sound
        // played once.
        if (resultTimer == 0) {
            // a won level unlocks the next one
            if (levelWon && currentLevel < 6) {
                // mode only rises here: winning level 2 with mode 5 keeps 5, while winning it with
                // mode 2 makes 3.
                if (mode < currentLevel + 1) {
                    mode = currentLevel + 1;
                }
                persistSettings(true);
            }
            playSound(levelWon ? 2 : 3);
        }
        int nextMenu;
        if (levelWon && currentLevel == 6) {
            drawTextBox(graphics, fonts[0], null, 4, 29, 64, 30, 120, 5);
            if (resultTimer == 5) {
                playJingle();
            } else if (resultTimer >= 40) {
                drawText(graphics, fonts[0], 1, 38, 64, 112, 6);
                if ((keyStates & 0x4020) != 0) {
                    // -1 plus the increment below leaves resultTimer at 0, so the next result
                    // screen starts again at its first frame.
                    resultTimer = -1;
                    nextMenu = 1;
                    openMenu(nextMenu, 0);
                }
            }
        } else {
            drawText(graphics, fonts[0], 1, levelWon ? 64 : 65, 64, 30, 5);
            if (resultTimer == 10) {
                playJingle();
            }
            if (resultTimer == 60) {
                resultTimer = -1;
                nextMenu = levelWon ? 5 : 6;
                openMenu(nextMenu, 0);
            }
        }
        resultTimer++;
    }

    private static void drawSplash() {
        // The sheet is loaded only on the first frame; on the 41st frame control passes to state
        // 0.
        if (splashTimer == 0) {
            loadResource("/dd9");
            splashSprite = new SpriteSheet();
            splashSprite.load(getResource(0), 0);
            closeResource();
        }
        splashTimer++;
        setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        splashSprite.draw(graphics, 0, 64, 64, 0, 0, 0);
        if (splashTimer > 40) {
            runGc();
            state = 0;
        }
    }

    private static void drawCutscene() {
        if ((keyStates & 0x4020) != 0) {
            openMenu(1, 0);
            state = 5;
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        backgrounds[0].draw(graphics, 0, 64, 64, 0, 0, 0);
        drawText(graphics, fonts[0], 0, 0, 64, 126, 6);
        // blinking prompt
        if (blinkCounter > 5) {
            drawText(graphics, fonts[0], 1, 38, 64, 108, 6);
        }
        blinkCounter++;
        if (blinkCounter >= 10) {
            blinkCounter = 0;
        }
    }

}
