/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: only the image drawing with the manipulations the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Nokia's FLIP_VERTICAL, 16384, is absent.
     */
    int FLIP_HORIZONTAL = 8192;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
