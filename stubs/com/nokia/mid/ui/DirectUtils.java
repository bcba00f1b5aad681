/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
 * its DirectGraphics draws on the given Graphics through MIDP 2.0's drawRegion and Sprite
 * transforms. Rotations turn counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case ROTATE_90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case ROTATE_180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case ROTATE_270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    // Nokia accepts sums such as FLIP_HORIZONTAL plus ROTATE_90. Here a sum falls
                    // to this default and draws the image unturned.
                    default:
                        break;
                }
                // Anchor 0 stands for the top left corner.
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
