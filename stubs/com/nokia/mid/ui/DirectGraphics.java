package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only drawPixels with
 * ARGB 4444 pixels is provided: the pixels are converted to ARGB 8888, flipped and rotated as the
 * manipulation says (flips first, then a counter-clockwise turn), and drawn with Graphics.drawRGB.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The format argument is ignored: every array is read as ARGB 4444, unlike Nokia's class,
     * which honours the named format.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        // Null pixels return silently; Nokia's class throws.
        if (pixels == null || width <= 0 || height <= 0) {
            return;
        }
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int turns = ((manipulation & 0x1fff) / 90) & 3;
        int outW = (turns & 1) != 0 ? height : width;
        int outH = (turns & 1) != 0 ? width : height;
        int[] argb = new int[outW * outH];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int a = transparency ? (p >> 12) & 15 : 15;
                int color = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                int sx = flipX ? width - 1 - col : col;
                int sy = flipY ? height - 1 - row : row;
                int dx = sx;
                int dy = sy;
                for (int t = 0; t < turns; t++) {
                    // One counter-clockwise quarter turn of a w x h picture: (x, y) -> (y, w - 1 - x)
                    int w = (t & 1) == 0 ? width : height;
                    int nx = dy;
                    dy = w - 1 - dx;
                    dx = nx;
                }
                argb[dy * outW + dx] = color;
            }
        }
        graphics.drawRGB(argb, 0, outW, x, y, outW, outH, transparency);
    }
}
