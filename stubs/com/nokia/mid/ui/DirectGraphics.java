// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /** Draws the image flipped and rotated (counter-clockwise degrees, before the flips) at x, y. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
