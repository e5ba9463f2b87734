// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members the game calls.
// Its DirectGraphics hands each drawing on to MIDP's Graphics.drawRegion with the same flip or rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    // MIDP transforms by [mirrored][clockwise quarter turns]
    private static final int[][] TRANSFORMS = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // as MIDP: mirror first if mirrored, then turn clockwise
                int mirrored = 0;
                // Angles off a multiple of 90 round down here; Nokia's throws instead.
                int turns = (4 - (manipulation & 0x1fff) / 90 % 4) % 4;
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    mirrored ^= 1;
                    turns = (4 - turns) % 4;
                }
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirrored ^= 1;
                    turns = (6 - turns) % 4;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[mirrored][turns], x, y, anchor);
            }
        };
    }
}
