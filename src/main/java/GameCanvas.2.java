import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every instance shares it.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    static Graphics graphics;     //< the Graphics object passed to the paint() function.

    public static String versionText;     //< value of the MIDlet-Version property, shown in the about screen

    public static int[] counters = new int[3];              //< major, minor and build number of the version
    static boolean paused;
    static boolean interrupted;
    static volatile boolean running;
    static int state;	  //< the state of the game
    static int frameCount;
    static long frameTime;
    static int keysHeld;          //< key bits currently held down
    static int keysPressed;       //< key bits pressed in this frame
    static int keysReleased;
    static int lastKey;
    static boolean dirty2;        //< sound enabled
    public static int currentLevel = -1;
    static int[] argValues = new int[10];                       	//< stores the arguments passed to % commands in text
    /**
     * Two ints per wrapped line, so at most 20 lines.
     */
    static int[] history = new int[40];                         //< last character index and width of each wrapped line
    static int lc = 0;            //< number of wrapped lines
    static byte[] argIndex = new byte[10];						//< digit characters produced by formatNumber
    static final byte[] HEX_CHARS = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66};
    static int[] packOffsets;     //< start offsets of the entries of the open resource pack
    static int packCount;         //< number of offsets in the open resource pack
    static int packPosition;      //< index of the next entry to be read from packStream
    static byte[][] packData;     //< entries of the pack when already held in memory
    static InputStream packStream;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int viewWidth;
    static int viewHeight;
    static int cursorIndex;       //< x of the view drawn last into the offscreen buffer, -1 if none
    static int cursorMode;        //< y of the view drawn last into the offscreen buffer, -1 if none
    public static int screenId;       //< the screen id associated with menu screen. @ref levelTable
    public static int itemIndex;      //< the item index in @ref itemTable associated with the currect highlighted item in a menu/game screen
    public static int itemCount;      		//< number of items in current screen
    public static boolean needsRedraw = true;        //< redraw the screen?
    public static int animTick;           //< counts frames before the about screen starts scrolling
    public static int scrollY;           //< used to calculate the scrolling credit
    public static int hoverItem;         //< height of the about screen text
    public static int menuPage;          //< y of the scrolled text in the guide screens
    public static int menuHeight;         //< height of the guide screen text. calculated when changing screen
    public static boolean canScrollUp;           //< if true, can scroll up.
    public static boolean canScrollDown;         //< if true, can scroll down.
    static boolean redrawNeeded = true;
    static int nextLevel = -1;      //< the index of the next level to be loaded.
    static int mode = 1;
    static int dialogTimer = 0;
    static SpriteSheet uiSprites;         //< sprites of the arrows and soft key icons
    static SpriteSheet[] fonts;           //< font sprite sheets
    static SpriteSheet backgroundImage;
    static short[][] occupancy;
    static byte[][] blockedMap;
    static short[][] unitTypes;
    static int[][] buildings;
    static int viewTileX;
    static int viewTileY;
    static boolean exitRequested = false;

    /**
     * Escapes: %n draws the next argValues entry in decimal, %i an icon, %p switches the palette,
     * and % followed by any other character draws that character. %n, and %i without an inline
     * number, take argValues in order. If both anchor bits of a pair are set, both shifts apply.
     */
    private static void drawFormattedText(Graphics g, SpriteSheet font, SpriteSheet sprIcon, byte[] text, int start, int length, int cursorX, int cursorY, int width, int anchor) {
        int objectsCount; //< total height of the wrapped text
        int objectID;
        int charValue; //< the current character value being checked
        int charIndex = 0; //< index of the next value taken from argValues
        int objectCurrentX;

        objectsCount = wrapText(font, sprIcon, text, start, length, width);

        // 0x20 centers the text vertically
        if ((anchor & 0x20) != 0) {
            cursorY -= objectsCount >> 1;
        }

        // 2 aligns the text to the bottom
        if ((anchor & 2) != 0) {
            cursorY -= objectsCount;
        }

        int i = start;
        for (int rowIndex = 0; rowIndex < lc; rowIndex++) {
            objectCurrentX = cursorX;

            // 4 centers each line horizontally
            if ((anchor & 4) != 0) {
                objectCurrentX -= history[(rowIndex << 1) + 1] >> 1;
            }

            // 0x10 aligns each line to the right
            if ((anchor & 0x10) != 0) {
                objectCurrentX -= history[(rowIndex << 1) + 1];
            }

            // history[2 * row] is the inclusive last index of the row, and i carries on from the
            // previous row, so each row starts right after the previous one ended.
            for (; i <= history[(rowIndex << 1)]; ++i) {
                charValue = text[i] & 0xff;
                // Bytes are read unsigned, so values above 127 index charMap as 128..255. Control
                // characters other than the space draw nothing and take no width.
                if (charValue > 32) {
                    if (charValue == '%') {
                        byte command = text[++i];
                        if (command == 'n') {
                            int objnumlen = formatNumber(argValues[charIndex], 10, -1);

                            // Draw the digits of the number
                            for (int j = 0; j < objnumlen; j++) {
                                int digit = SpriteSheet.charMap[argIndex[j]] & 0xff;
                                font.drawFrame(g, digit, objectCurrentX, cursorY, 0, 0, 0);
                                // Advance by the frame's entry at offset 2 of its four in
                                // tileArray, less one pixel, so neighbouring glyphs share a
                                // column.
                                objectCurrentX += (font.tileArray[(digit << 2) + 2] & 0xff) - 1;
                            }

                            charIndex++;
                        } else if (command == 'i') {
                            if ((i + 1) < length && text[i + 1] != '\n' && text[i + 1] != ' ') {
                                // icon number written in the text
                                int value = text[++i];
                                // Reads decimal digits up to a space, a newline or the end of the
                                // text; the delimiter itself is not consumed. Example "12": '1'
                                // gives 1, then 1 * 10 + '2' - '0' gives 12.
                                while (true) {
                                    objectID = value - '0';
                                    if ((i + 1) >= length || text[i + 1] == '\n' || text[i + 1] == ' ') {
                                        break;
                                    }
                                    value = objectID * 10 + text[++i];
                                }
                            } else {
                                objectID = argValues[charIndex++];
                            }

                            // Render the icon
                            if (sprIcon != null && objectID < sprIcon.frames.length) {
                                sprIcon.drawFrame(g, objectID, objectCurrentX, cursorY, 0, 0, 0);
                                objectCurrentX += (sprIcon.tileArray[(objectID << 2) + 2] & 0xff) - 1;
                            }
                        } else if (command == 'p') {
                            // palette number written in the text
                            int value = text[++i];
                            while (true) {
                                objectID = value - '0';
                                if ((i + 1) >= length || text[i + 1] == '\n' || text[i + 1] == ' ') {
                                    break;
                                }
                                value = objectID * 10 + text[++i];
                            }
                            if (objectID < font.paletteCount) {
                                font.setPaletteIndex(objectID);
                            }
                            // Also skips the delimiter after the number, so a palette switch adds
                            // no width; after %i the delimiter is still drawn as a space.
                            i += 1;
                        } else {
                            objectID = SpriteSheet.charMap[command] & 0xff;
                            font.drawFrame(g, objectID, objectCurrentX, cursorY, 0, 0, 0);
                            objectCurrentX += (font.tileArray[(objectID << 2) + 2] & 0xff) - 1;
                        }
                    } else {
                        objectID = SpriteSheet.charMap[charValue] & 0xff;
                        font.drawFrame(g, objectID, objectCurrentX, cursorY, 0, 0, 0);
                        objectCurrentX += (font.tileArray[(objectID << 2) + 2] & 0xff) - 1;
                    }
                } else if (charValue == ' ') {
                    // A space advances by the width of the first tile.
                    objectCurrentX += font.tileWidths[0] & 0xff;
                }
            }
            // Rows are the first tile's height plus 4 pixels apart.
            cursorY += (font.tileHeights[0] & 0xff) + 4;
        }
    }

    /**
     * @fn static private int formatNumber(int x, int radix, int field_width)
     * @brief Format a number to the ascii string stored in argIndex.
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
        int i;
        int tmp;

        // Counts the digits of a positive x; zero would count none and is forced to 1 below. With
        // a negative x the count stays 0 and nothing is written.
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

        // Digits fill argIndex from the right, most significant first: 305 in radix 10 with width
        // 5 gives the characters for 0, 0, 3, 0, 5. The width must not exceed the 10 entries of
        // argIndex, nor the radix the 16 of HEX_CHARS.
        while (i != 0) {
            argIndex[i - 1] = HEX_CHARS[x % radix];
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
        // Pack layout: one byte with the offset count, then that many 32-bit little-endian
        // offsets, then the entry data. Entry i spans offsets[i] up to offsets[i + 1], so n
        // offsets describe n - 1 entries.
        closePack();
        try {
            // Resolved through String's class, so a name without a leading '/' is looked up
            // relative to that class's package.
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
        collectGarbage();
    }

    /**
     * @brief Read one entry of the open pack. Entries can only be read in ascending order.
     *
     * @param index  entry index
     *
     * @return the entry data, or null if it is empty, out of range or already passed
     */
    private static byte[] readPackEntry(int index) {
        byte[] data = null;
        // The last offset only marks the end of the final entry, so valid indexes stop at
        // packCount - 2.
        if (index >= 0 && index < packCount - 1) {
            int size;
            // An empty entry returns null without moving packPosition; later skips stay right
            // because its offsets equal its neighbour's.
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packData == null) {
                try {
                    // The stream cannot go back, so entries before packPosition are unreadable
                    // until the pack is reopened.
                    if (index < packPosition) {
                        return null;
                    }
                    int skip;
                    // Offsets are used as differences: the stream sits at entry packPosition, so
                    // entry 0 starts right after the offset table whatever offsets[0] holds. With
                    // offsets 0, 10, 10, 25, after entry 0 is read, entry 2 needs a skip of 0 and
                    // reads 15 bytes.
                    if ((skip = packOffsets[index] - packOffsets[packPosition]) > 0) {
                        packStream.skip(skip);
                    }
                    data = new byte[size];
                    packStream.read(data);
                    packPosition = index + 1;
                } catch (Exception e) {}
                collectGarbage();
                return data;
            }
            // With the entries held in memory, any order is allowed.
            data = packData[index];
            return data;
        }
        return null;
    }

    private static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
                packStream = null;
            } catch (Exception e) {}
        }
        packOffsets = null;
        packData = (byte[][]) null;
        // A count of 0 makes readPackEntry return null until the next openPack.
        packCount = 0;
        collectGarbage();
    }

    /**
     * @brief Turn row-major data into a [x][y] grid.
     *
     * @param data  cells, row by row
     *
     * @param size  width and height of the grid
     */
    private static byte[][] unpackGrid(byte[] data, byte[] size) {
        // Sizes are signed bytes, so each side is at most 127, and data needs at least width *
        // height cells. With width 3, cell 1|2 comes from data[7].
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
        if (offscreenImage != null) {
            freeOffscreen();
        }
        viewWidth = width;
        viewHeight = height;
        // -1 marks that there is no previous view, so the next drawViewport redraws everything.
        cursorIndex = -1;
        cursorMode = -1;
        // Rounded up to whole 16 px tiles plus one spare tile per axis, so an unaligned view still
        // fits when wrapped: a 120 px side gives (8 + 1) * 16 = 144.
        offscreenImage = Image.createImage(((width % 16 == 0 ? width / 16 : width / 16 + 1) + 1) * 16,
                ((height % 16 == 0 ? height / 16 : height / 16 + 1) + 1) * 16);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    private static void freeOffscreen() {
        offscreenImage = null;
        offscreenGraphics = null;
        collectGarbage();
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
        int nx, ny, ox, oy;
        // If not first call
        if ((cursorIndex >= 0) && (abs(x - cursorIndex) < viewWidth) && (abs(y - cursorMode) < viewHeight)) {
            int minX = ((x > cursorIndex) ? cursorIndex : x);
            int minY = ((y > cursorMode) ? cursorMode : y);
            int maxX = x + cursorIndex - minX;
            int maxY = y + cursorMode - minY;
            int stripX = (x > cursorIndex) ? minX + viewWidth : minX;
            int stripY = (y > cursorMode) ? maxY : minY;

            // First part of the L: a strip as tall as the new view, covering only the columns that
            // came into view. For a 128x128 view moving from 0|0 to 5|3 it spans x 128..133, y
            // 3..131.
            drawTilesRegion(tileset,
                    ts,
                    stripX,
                    stripY,
                    stripX + (maxX - minX),
                    stripY + viewHeight,
                    false);

            // Second part: the new rows over the columns both views share, in the same example x
            // 5..128, y 128..131. A region of zero width or height makes drawTilesRegion return at
            // once.
            nx = maxX;
            ny = (y > cursorMode) ? minY + viewHeight : minY;
            ox = minX + viewWidth;
            oy = (y > cursorMode) ? maxY + viewHeight : maxY;
        } else {
            nx = x;
            ny = y;
            ox = x + viewWidth;
            oy = y + viewHeight;
        }

        drawTilesRegion(tileset, ts, nx, ny, ox, oy, false);
        // Updated only after drawing, because drawTilesRegion uses the previous view position to
        // skip tiles already in the buffer.
        cursorIndex = x;
        cursorMode = y;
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
        if ((nx == ox) || (ny == oy)) {
            return;
        }
        int np = (nx >> 4), nq = (ny >> 4);
        // Last tile touched by the exclusive end coordinate: ox 133 gives tile 8, ox 128 gives
        // tile 7.
        int ox2 = (ox % 16 == 0) ? (ox >> 4) - 1 : (ox >> 4), oy2 = (oy % 16 == 0) ? (oy >> 4) - 1 : (oy >> 4);

        final int OV_IMG_WIDTH = offscreenImage.getWidth();
        final int OV_IMG_HEIGHT = offscreenImage.getHeight();

        for (int y = nq; y <= oy2; ++y) {
            for (int x = np; x <= ox2; ++x) {
                int yy = y << 4;
                int xx = x << 4;
                int w;
                // w and h fall below viewWidth and viewHeight exactly when this tile overlaps the
                // previous view on that axis.
                if (xx > cursorIndex) {
                    w = xx - cursorIndex;
                } else {
                    w = cursorIndex + viewWidth - xx - 16;
                }

                int h;
                if (yy > cursorMode) {
                    h = yy - cursorMode;
                } else {
                    h = cursorMode + viewHeight - yy - 16;
                }

                // Every tile touching a view was drawn whole when that view was drawn, so a tile
                // overlapping the previous view on both axes is already in the buffer and is
                // skipped unless tileDrawing forces it.
                if ((cursorIndex >= 0) && (h < viewHeight) && (w < viewWidth) && !tileDrawing) {
                    continue;
                }
                // Blocked cells, and every cell while blockedMap is null, get a solid fill instead
                // of the tile.
                if (blockedMap != null && blockedMap[x][y] == 0) {
                    ts.drawFrame(offscreenGraphics,
                            tileset[x][y] & 0xff,
                            xx % OV_IMG_WIDTH,
                            yy % OV_IMG_HEIGHT,
                            0,
                            0,
                            0);

                    // Values from 0x1000 up to 0x1FFF refer to entry (value - 0x1000) of
                    // buildings.
                    if ((occupancy[x][y] >= 0x1000) && (occupancy[x][y] < 0x2000)) {
                        int in = occupancy[x][y] - 0x1000;
                        // Clip to this 16x16 cell; the building frame is larger than a tile, and
                        // with the buffer wrapping, a neighbouring buffer cell may hold a
                        // different map position.
                        offscreenGraphics.setClip(xx % OV_IMG_WIDTH,
                                yy % OV_IMG_HEIGHT,
                                16,
                                16);
                        // The frame is shifted so the part lying over this tile shows: for a
                        // building anchored at tile 4|6 and this tile at 5|7 it is drawn 16 px
                        // left and 16 px up.
                        backgroundImage.drawFrame(offscreenGraphics,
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
     * @brief Draw a frame into the offscreen buffer at a map position, unless the cell there is blocked.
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
        // x and y are map pixels. Unlike drawTilesRegion, this does not test blockedMap for null.
        if ((blockedMap[x / 16][y / 16] == 0)) {
            ts.drawFrameEx(offscreenGraphics, tilePos, variant, x % OV_IMG_WIDTH, y % OV_IMG_HEIGHT, 0, 0, 0);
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
        // Only tiles inside the buffered area starting at viewTileX|viewTileY are redrawn;
        // tileDrawing true bypasses the overlap skip.
        if (nx >= viewTileX && nx < viewTileX + offscreenImage.getWidth() / 16 && ny >= viewTileY && ny < viewTileY + offscreenImage.getHeight() / 16) {
            int y = ny * 16, x = nx * 16;
            drawTilesRegion(tileset, ts, x, y, x + 16, y + 16, true);
        }
    }

    /*--- BUFFERS ---*/
    private static void blitBuffer(Graphics g, final int x, final int y, final int wx, final int wy, boolean clear) {            // BitBlit buffer to canvas
        final int OV_IMG_WIDTH = offscreenImage.getWidth();
        final int OV_IMG_HEIGHT = offscreenImage.getHeight();
        final int xp = x % OV_IMG_WIDTH;
        final int yp = y % OV_IMG_HEIGHT;
        int draw_top_width = (OV_IMG_WIDTH - xp) > viewWidth ? viewWidth : (OV_IMG_WIDTH - xp);
        int draw_bottom_width = viewWidth - draw_top_width;
        int draw_left_height = (OV_IMG_HEIGHT - yp) > viewHeight ? viewHeight : (OV_IMG_HEIGHT - yp);
        int draw_right_height = viewHeight - draw_left_height;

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

        // Leave the clip at the full 128x128 screen for later drawing.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * @fn private static void updateInput()
     * @brief handle key input in the menu screens
     */
    private static void updateInput() {
        // Up and down are tested first, so in a frame where either is pressed, back and select are
        // ignored. These tests use keysPressed, so each press acts once.
        handleCheatInput();
        /* input processing */
        // up
        if ((keysPressed & 0x404) != 0) {
            // select previous item
            moveCursor2(-1);
        } // down
        else if ((keysPressed & 0x900) != 0) {
            // select next item
            moveCursor2(+1);
        } // neither left nor right
        else if ((keysPressed & 0x1010) == 0 && (keysPressed & 0x2040) == 0) {
            // back
            if ((keysPressed & 0x10000) != 0) {
                // On screen 7, back sets state 2 with a full redraw; elsewhere it goes to the
                // parent in levelTable column 4, and changeScreen ignores a -1 parent.
                if (screenId == 7) {
                    redrawNeeded = true;
                    state = 2;
                } else {
                    changeScreen(levelTable[screenId][4], 0);
                }
            } // select
            else if ((keysPressed & 0xc020) != 0) {
                // One item may carry several flags. They run in the order below and the last state
                // assignment wins; 0x100 resets before any screen change.
                int flags = itemTable[itemIndex][1];
                int index = itemTable[itemIndex][2];

                if ((flags & 0x100) != 0) {
                    resetGame();
                }

                // go to another screen, -1 for the parent screen
                if ((flags & 1) != 0) {
                    changeScreen(index == -1 ? levelTable[screenId][4] : index, 0);
                }

                // sound on/off chosen
                if ((flags & 2) != 0) {
                    // On or off comes from the chosen item's own text id, 17 meaning on.
                    // changeScreen skips starting sound 0 on screen 1 while state is 14.
                    dirty2 = (itemTable[itemIndex][0] == 17);
                    state = 14;
                    if (dirty2) {
                        playSound(0);
                    }
                    // Both sound items show text 40 while sound is on and 41 while off, and are
                    // kept equal.
                    itemTable[29][0] = dirty2 ? 40 : 41;
                    itemTable[4][0] = itemTable[29][0];
                }

                // level selection
                if ((flags & 4) != 0) {
                    int nxt;

                    // Index 0 means the level after nextLevel; after level 6 it returns to screen
                    // 1 instead.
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
                    nextLevel = nxt;
                    dialogTimer = 0;
                    state = 1;
                }

                if ((flags & 8) != 0) {
                    state = 3;
                }

                if ((flags & 0x10) != 0) {
                    redrawNeeded = true;
                    state = 2;
                }

                // reset and start the game
                if ((flags & 0x20) != 0) {
                    resetGame();
                    dialogTimer = 0;
                    state = 1;
                }

                if ((flags & 0x40) != 0) {
                    state = 8;
                    exitRequested = true;
                }

                if ((flags & 0x200) != 0) {
                    mode = 1;
                    persistSettings(true);
                }
            }
        } // left or right toggles the sound items
        else if (itemIndex == 29 || itemIndex == 4) {
            // Left or right on any other item does nothing.
            dirty2 = !dirty2;

            if (dirty2) {
                if (itemIndex == 29) {
                    playSound(6);
                } else if (itemIndex == 4) {
                    playSound(0);
                }
            } else {
                stopSound();
            }
            itemTable[29][0] = dirty2 ? 40 : 41;
            itemTable[4][0] = itemTable[29][0];
            needsRedraw = true;
        }

        if (screenId == 4) {
            // scroll the about text after a short delay, restarting at the bottom
            if (animTick >= 10) {
                scrollY -= 4;
                // Scrolling starts at 64 and moves 4 px per frame after 10 frames. It wraps to 128
                // once the text's bottom, scrollY + hoverItem, reaches y 24, the top of the
                // clipped text area.
                if (scrollY + hoverItem <= 24) {
                    scrollY = 128;
                }

                needsRedraw = true;
            }

            ++animTick;
            // The guide-screen scrolling below never applies to the about screen.
            return;
        }

        if (screenId >= 11 && screenId <= 18) {
            // Scrolling option
            if ((keysHeld & 0x404) != 0 && canScrollUp) {
                // Uses keysHeld, so holding the key keeps scrolling 4 px per frame. The two flags
                // come from the previous frame's clamp.
                menuPage += 4;
                needsRedraw = true;
            } else if ((keysHeld & 0x900) != 0 && canScrollDown) {
                menuPage -= 4;
                needsRedraw = true;
            }

            canScrollDown = true;
            // menuPage is kept between 108 - menuHeight and 28, inside the 24..118 clip. For text
            // shorter than 80 px both clamps hit and the upper one wins: menuPage is 28 and
            // neither direction scrolls.
            if (menuPage <= 108 - menuHeight) {
                menuPage = 108 - menuHeight;
                canScrollDown = false;
            }

            canScrollUp = true;
            if (menuPage >= 28) {
                menuPage = 28;
                canScrollUp = false;
            }
        }
    }

    private static void render() {
        // Re-render the screen if a redraw is needed
        if (needsRedraw) {
            graphics.setClip(0, 0, 128, 128);
            setColor(0);
            graphics.fillRect(0, 0, 128, 128);

            if (levelTable[screenId][7] != 1 && levelTable[screenId][7] == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }

            graphics.setClip(0, 0, 128, 128);

            // title
            if (levelTable[screenId][0] != -1) {
                drawText(graphics, fonts[0], null, 1, levelTable[screenId][0], 64, levelTable[screenId][5], 118, 5);
            }

            if (screenId == 4 || (screenId >= 11 && screenId <= 18)) {
                int left;
                int LineBreakCount;
                switch (screenId) {
                    case 4: //about screen
                    {
                        // Expected as major.minor.build: "1.2.15" gives 1, 2 and 15 as args 0 to
                        // 2, used by %n in the about text. A part that fails to parse keeps its
                        // previous value, and the parts after it are not parsed.
                        versionText = ((MIDlet) GloftROLE.instance).getAppProperty("MIDlet-Version");
                        final int idx = versionText.indexOf(".");
                        final int idx1 = versionText.indexOf(".", idx + 1);

                        try {
                            counters[0] = Integer.parseInt(versionText.substring(0, idx));
                            counters[1] = Integer.parseInt(versionText.substring(idx + 1, idx1));
                            counters[2] = Integer.parseInt(versionText.substring(idx1 + 1));
                        } catch (Exception e) {
                        }
                        setArg(0, counters[0]); // major version
                        setArg(1, counters[1]); // minor version
                        setArg(2, counters[2]); // build number
                        left = scrollY;
                        LineBreakCount = 3;
                    }
                    break;

                    default: //guide screen
                    {
                        left = menuPage;
                        LineBreakCount = 2;

                        if (canScrollUp) {
                            // Centred with (128 - the frame's offset-2 entry) / 2; offsets 2 and
                            // 10 in tileArray belong to frames 0 and 2.
                            uiSprites.drawFrame(graphics, 0, (128 - (uiSprites.tileArray[2] & 0xff)) >> 1,
                                    16, 0, 0, 0);
                        }

                        if (canScrollDown) {
                            uiSprites.drawFrame(graphics, 2, (128 - (uiSprites.tileArray[10] & 0xff)) >> 1, 118, 0, 0, 0);
                        }
                    }
                    break;
                }

                // Text is clipped to y 24..118, between the title and the soft key row.
                graphics.setClip(0, 24, 128, 94);
                drawTextSimple(graphics, fonts[0], LineBreakCount, itemTable[levelTable[screenId][1]][0], 64, left, 5);
                graphics.setClip(0, 0, 128, 128);
            } // display items
            else {
                // Y coordinate on screen
                int top = ((122 - itemCount * ((fonts[0].tileHeights[0] & 0xff) + 6)) >> 1) + levelTable[screenId][6] - 6;

                // A screen's items run from its column 1 up to the next screen's, so levelTable
                // needs a row after the last screen.
                for (int index = levelTable[screenId][1]; index < levelTable[screenId + 1][1]; index++) {
                    // is the item shown?
                    if (itemTable[index][3] == 1) {
                        // highlight bar if selected
                        if (itemIndex == index) {
                            // The selected item gets 3 extra pixels above and below for its 14 px
                            // bar.
                            top += 3;
                            setColor(0xFF00);
                            graphics.fillRect(6, top - 2, 116, 14);
                        }

                        // Do not print empty names
                        if (itemTable[index][0] > 0) {
                            drawText(graphics, fonts[0], uiSprites, 1, itemTable[index][0], 64, top, 124, 5);
                        }

                        if (itemIndex == index) {
                            top += 3;
                        }

                        top += (fonts[0].tileHeights[0] & 0xff) + 6;
                    }
                }
            }

            graphics.setClip(0, 0, 128, 128);

            // Render the soft key icons of the screen
            drawIcons(levelTable[screenId][2], levelTable[screenId][3]);
            drawCheatMenu();
            needsRedraw = false;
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
        // Negative ids, such as a -1 parent, leave the screen unchanged.
        if (desId < 0) {
            return;
        }

        final int oldId = screenId;
        // The parent is recorded only from a menu screen (state 5), when the destination has a
        // parent entry and is not the current screen's own parent; going back therefore never
        // makes two screens each other's parent.
        if (state == 5 && levelTable[desId][4] != -1 && levelTable[oldId][4] != desId) {
            levelTable[desId][4] = oldId; // remember the parent screen
        }
        screenId = desId;

        // These screens open with the second item highlighted.
        if (screenId == 8 || screenId == 9 || screenId == 10 || screenId == 19 || screenId == 20) {
            itemI = 1;
        }

        // itemIndex is an absolute itemTable index, not relative to the screen.
        itemIndex = levelTable[screenId][1] + itemI;
        itemCount = levelTable[screenId + 1][1] - levelTable[screenId][1];

        if (screenId == 1 && state != 14) {
            playSound(0);
        } else if (screenId == 3 || screenId == 4 || screenId == 20) {
            stopSound();
        }
        state = 5;
        needsRedraw = true;

        if (screenId == 4) {
            animTick = 0;
            scrollY = 64;
            // Full text height, which updateInput uses to wrap the scroll.
            hoverItem = measureText(fonts[0], null, 3, itemTable[22][0], 122);
            return;
        }

        if (screenId >= 11 && screenId <= 18) {
            menuPage = 28;
            menuHeight = measureText(fonts[0], null, 2, itemTable[levelTable[screenId][1]][0], 122);
            canScrollDown = false;
            canScrollUp = false;

            // Scrolling down is only possible when the text is taller than the 80 px between 28
            // and 108.
            if (menuPage + menuHeight > 108) {
                canScrollDown = true;
                return;
            }
        } else if (screenId == 19) {
            // In mode 1, screen 19 is passed over: level 1 loads straight away, screenId becomes 1
            // and nothing is redrawn.
            if (mode == 1) {
                nextLevel = 1;
                dialogTimer = 0;
                state = 1;
                screenId = 1;
                needsRedraw = false;
                return;
            }
        } else if (screenId == 1 || screenId == 7) {
            // Restores the left icon that moveCursor2 hides on the sound items.
            levelTable[screenId][2] = 20;
        }
    }

    /**
     * @fn private static void moveCursor2(int dir)
     * @brief Move the cursor to the specified direction and amount.
     *
     * @param dir  1: Go to next element; -1: Go to previous element.
     *
     */
    private static void moveCursor2(int dir) {
        // Screens with fewer than two items keep their selection.
        if (itemCount <= dir || itemCount <= -dir) {
            return;
        }

        int nextIndex;
        // step until an active item is found or the current item is reached again, wrapping around the screen's items
        for (int current = itemIndex; (nextIndex = current + dir) != itemIndex; current = nextIndex) {
            if (nextIndex < levelTable[screenId][1]) {
                nextIndex = levelTable[screenId + 1][1] - 1;
            } else if (nextIndex >= levelTable[screenId + 1][1]) {
                nextIndex = levelTable[screenId][1];
            }

            // Only items whose column 3 is 1 can be selected.
            if (itemTable[nextIndex][3] == 1) {
                break;
            }
        }

        itemIndex = nextIndex;

        // the sound items show no left icon
        if (screenId == 1 || screenId == 7) {
            levelTable[screenId][2] = (itemIndex != 4 && itemIndex != 29) ? 20 : -1;
        }

        needsRedraw = true;
    }

    /**
     * @brief Convert an icon id into a frame of the ui sprites.
     *
     * @param id  icon id
     *
     * @return frame id
     */
    private static int mapIcon(int id) {
        int map = 0;

        // Ids other than the three listed give frame 0.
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
            uiSprites.drawFrame(graphics, mapIcon(icon1),
                    2, 118, 0, 0, 0);
        }

        if (icon2 >= 0) {
            // put the icon on right
            uiSprites.drawFrame(graphics, mapIcon(icon2),
                    117, 118, 0, 0, 0);
        }
    }

}
