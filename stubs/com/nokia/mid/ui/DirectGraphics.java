/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * the member SpriteMap calls, and draws through MIDP's Graphics.drawRegion with the Sprite
 * transform that matches each manipulation value.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This is a final class, where the Nokia UI API declares DirectGraphics as an interface.
 */
public final class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Rotations are counter-clockwise and come before the flips, so 8282 is a turn of 90 degrees
     * then a horizontal flip, which is Sprite.TRANS_MIRROR_ROT90.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
    }

    private static final int[] PLAIN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
    private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    static int transform(int manipulation)
    {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = (manipulation & 0x1FFF) % 360;
        // Sprite transforms mirror first, then turn clockwise.
        if (flipH && flipV)
        {
            return PLAIN[((540 - degrees) % 360) / 90];
        }
        if (flipH)
        {
            return MIRRORED[degrees / 90];
        }
        if (flipV)
        {
            return MIRRORED[((degrees + 180) % 360) / 90];
        }
        return PLAIN[((360 - degrees) % 360) / 90];
    }
}
