/*
 * Loads and caches images and binary layout tables, queues sprites for the current frame in a
 * 400-slot ring of parallel arrays, and draws the queued entries. Loaders read length-prefixed
 * short tables from resources into GameData and choose which packed map images to decode into
 * mapImages. drawTileGroup and drawTileGroupRotated expand one animation frame into clip parts and
 * hand each to addSprite, which culls against the camera window before storing it; drawSprite
 * later renders one slot by its kind. Drawing needs the referenced mapImages loaded first, and
 * each clip draw resets the clip to the camera window.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteMap
{

    /**
     * Creates the image for id from imagePaths plus ".png" only when its slot is empty; a failed
     * load only prints the id and leaves the slot null, so a later call tries again.
     */
    public static final void loadImage(byte id)
    {
        if (images[id] == null)
        {
            try
            {
                images[id] = Image.createImage((new StringBuffer()).append(imagePaths[id]).append(".png").toString());
            }
            catch (Exception exception)
            {
                System.out.println((new StringBuffer()).append("loadImage error ---  ").append(id).toString());
            }
        }
    }

    /**
     * Same lazy load as loadImage but also returns the cached image; the result is null when
     * creation fails, so callers must cope with that.
     */
    public static final Image getImage(byte id)
    {
        if (images[id] == null)
        {
            try
            {
                images[id] = Image.createImage((new StringBuffer()).append(imagePaths[id]).append(".png").toString());
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                System.out.println((new StringBuffer()).append("create error ---").append(id).toString());
            }
        }
        return images[id];
    }

    /**
     * Drops the cached reference and asks for a collection; a later getImage reloads it from the
     * resource.
     */
    public static final void releaseImage(byte id)
    {
        if (images[id] != null)
        {
            images[id] = null;
            System.gc();
        }
    }

    /**
     * Queues one clip part into the slot at nextSlot unless isOnScreen rejects it and force is
     * false. The stored mode serves both as the culling mode here and as the anchor later handed
     * to drawFrame. Kind 6 marks the slot as a clip for drawSprite.
     */
    public static final void addSprite(int frame, int x, int y, int anchorX, int layer, int width, int height, int mode, byte flip, int time, boolean force)
    {
        if (isOnScreen(x, y, width, height, mode) || force)
        {
            spriteFrame[nextSlot] = (short)frame;
            spriteX[nextSlot] = (short)x;
            spriteY[nextSlot] = (short)y;
            spriteAnchorX[nextSlot] = (short)anchorX;
            spriteLayer[nextSlot] = (short)layer;
            spriteWidth[nextSlot] = (short)width;
            spriteHeight[nextSlot] = (short)height;
            spriteMode[nextSlot] = mode;
            spriteFlip[nextSlot] = flip;
            spriteTime[nextSlot] = (short)time;
            spriteKind[nextSlot] = 6;
            // recordSlot advances nextSlot, so it has to run after every field of the slot is
            // written.
            recordSlot();
        }
    }

    /**
     * Expands one frame of frameParts[group][action] into sprite parts. Each part is a triple of
     * clip index, x offset and y offset; offsets are added to x and y, and sizes come from
     * GameData.clips. All parts use mode 20, and culling is skipped while MainCanvas.screen is 17.
     */
    public static final void drawTileGroup(int group, int action, int x, int y, byte frame, boolean unflipped, int time)
    {
        int partCount;
        // A frame shorter than three values still gets one pass; a single-value frame is handled
        // below as a bare clip index at the origin.
        if ((partCount = GameData.frameParts[group][action][frame].length / 3) == 0)
        {
            partCount = 1;
        }
        for (int part = 0; part < partCount; part++)
        {
            int offsetX;
            int offsetY;
            int partWidth;
            int partHeight;
            if (GameData.frameParts[group][action][frame].length == 1)
            {
                // The zero size only affects culling: drawFrame takes the real clip size from
                // GameData.clips.
                offsetX = offsetY = partWidth = partHeight = 0;
            } else
            {
                short clip = GameData.frameParts[group][action][frame][part * 3];
                if (!unflipped)
                {
                    // mirrored parts are placed from the right edge of the clip
                    if (GameData.clips[clip].length == 6 && (GameData.clips[clip][5] == 1 || GameData.clips[clip][5] == 3))
                    {
                        // When the clip's stored transform is 1 or 3 its drawn width is the stored
                        // height, so that value is subtracted instead. Example: offset 5 and drawn
                        // width 12 give -17, so the part spans -17 to -5, mirroring 5 to 17.
                        offsetX = -GameData.frameParts[group][action][frame][part * 3 + 1] - GameData.clips[GameData.frameParts[group][action][frame][part * 3]][4];
                    } else
                    {
                        offsetX = -GameData.frameParts[group][action][frame][part * 3 + 1] - GameData.clips[GameData.frameParts[group][action][frame][part * 3]][3];
                    }
                } else
                {
                    offsetX = GameData.frameParts[group][action][frame][part * 3 + 1];
                }
                offsetY = GameData.frameParts[group][action][frame][part * 3 + 2];
                // partWidth and partHeight are the stored, unswapped dimensions and feed only the
                // culling test in addSprite.
                partWidth = GameData.clips[GameData.frameParts[group][action][frame][part * 3]][3];
                partHeight = GameData.clips[GameData.frameParts[group][action][frame][part * 3]][4];
            }
            // Flip is 1 for mirrored frames; drawFrame folds it into the clip's own transform
            // code.
            addSprite(GameData.frameParts[group][action][frame][part * 3], x + offsetX, y + offsetY, 0, 0, partWidth, partHeight, 20, unflipped ? (byte)0 : (byte)1, time, MainCanvas.screen == 17);
        }

    }

    /**
     * Same expansion as drawTileGroup but over rotatedFrameParts and rotatedClips, with offsets
     * naming the part's centre: half the width and height are subtracted so a top-left position is
     * passed on with mode 20.
     */
    public static final void drawTileGroupRotated(int group, int action, int x, int y, byte frame, boolean unflipped, int time)
    {
        int partCount;
        if ((partCount = GameData.rotatedFrameParts[group][action][frame].length / 3) == 0)
        {
            partCount = 1;
        }
        for (int part = 0; part < partCount; part++)
        {
            int offsetX;
            int offsetY;
            int partWidth;
            int partHeight;
            if (GameData.rotatedFrameParts[group][action][frame].length == 1)
            {
                partHeight = partWidth = offsetY = offsetX = 0;
            } else
            {
                partWidth = GameData.rotatedClips[GameData.rotatedFrameParts[group][action][frame][part * 3]][3];
                partHeight = GameData.rotatedClips[GameData.rotatedFrameParts[group][action][frame][part * 3]][4];
                short clip = GameData.rotatedFrameParts[group][action][frame][part * 3];
                if (!unflipped)
                {
                    if (GameData.rotatedClips[clip].length == 6 && (GameData.rotatedClips[clip][5] == 1 || GameData.rotatedClips[clip][5] == 3))
                    {
                        // Mirroring moves the centre to minus the offset and subtracts half the
                        // drawn width (the stored height for transforms 1 and 3). Example: offset
                        // 6 and width 10 give -11, spanning -11 to -1 around -6.
                        offsetX = -GameData.rotatedFrameParts[group][action][frame][part * 3 + 1] - GameData.rotatedClips[GameData.rotatedFrameParts[group][action][frame][part * 3]][4] / 2;
                    } else
                    {
                        offsetX = -GameData.rotatedFrameParts[group][action][frame][part * 3 + 1] - GameData.rotatedClips[GameData.rotatedFrameParts[group][action][frame][part * 3]][3] / 2;
                    }
                } else
                {
                    // Example: offset 6 and width 10 give 1, so the part spans 1 to 11 with its
                    // centre at 6.
                    offsetX = GameData.rotatedFrameParts[group][action][frame][part * 3 + 1] - partWidth / 2;
                }
                offsetY = GameData.rotatedFrameParts[group][action][frame][part * 3 + 2] - partHeight / 2;
            }
            addSprite(GameData.rotatedFrameParts[group][action][frame][part * 3], x + offsetX, y + offsetY, 0, 0, partWidth, partHeight, 20, unflipped ? (byte)0 : (byte)1, time, MainCanvas.screen == 17);
        }

    }

    /**
     * Draws one clip from mapImages with its top-left at (x, y), clipped to the clip's drawn size.
     * The stored transform code (index 5, or 0 when the row has only five values) is optionally
     * mirrored, then turned into a Sprite transform for drawRegion, which transforms the whole
     * source image and shifts it so the wanted region lands under the clip rectangle.
     */
    private static void drawFrame(Graphics graphics, short clip, short x, short y, int width, int height, int anchor, byte flip)
    {
        short transform = 0;
        if (GameData.clips[clip].length > 5)
        {
            transform = GameData.clips[clip][5];
        }
        // Codes 6 and 7 pass through unchanged when mirrored.
        if (flip == 1)
        {
            // combine the stored transform with a horizontal mirror
            if (transform == 0)
            {
                transform = 4;
            } else
            if (transform == 1)
            {
                transform = 6;
            } else
            if (transform == 2)
            {
                transform = 5;
            } else
            if (transform == 3)
            {
                transform = 7;
            } else
            if (transform == 4)
            {
                transform = 0;
            } else
            if (transform == 5)
            {
                transform = 2;
            }
        }
        // Source image dimensions before any transform; the transformed cases measure the clip's
        // position from the far edge of these.
        int imageWidth = (mapImages[GameData.clips[clip][0]]).getWidth();
        int imageHeight = (mapImages[GameData.clips[clip][0]]).getHeight();
        int srcX = GameData.clips[clip][1];
        int srcY = GameData.clips[clip][2];
        int clipWidth = GameData.clips[clip][3];
        int clipHeight = GameData.clips[clip][4];
        int spriteTransform = 0;
        // Codes map to Sprite constants: 1 to TRANS_ROT270, 2 to TRANS_ROT180, 3 to TRANS_ROT90, 4
        // to TRANS_MIRROR, 5 to TRANS_MIRROR_ROT180, 6 to TRANS_MIRROR_ROT90 and 7 to
        // TRANS_MIRROR_ROT270. For each, the clip's origin is recomputed in the transformed image,
        // and quarter turns swap its width and height.
        if (transform != 0)
        {
            if (transform == 1)
            {
                srcX = GameData.clips[clip][2];
                srcY = imageWidth - GameData.clips[clip][1] - GameData.clips[clip][3];
                clipWidth = GameData.clips[clip][4];
                clipHeight = GameData.clips[clip][3];
                spriteTransform = 6;
            } else
            if (transform == 2)
            {
                // Example for the half turn: in a 100-pixel-wide image, a clip at x 10 with width
                // 20 starts at 100 - 10 - 20 = 70 once rotated.
                srcX = imageWidth - GameData.clips[clip][1] - GameData.clips[clip][3];
                srcY = imageHeight - GameData.clips[clip][2] - GameData.clips[clip][4];
                spriteTransform = 3;
            } else
            if (transform == 3)
            {
                srcX = imageHeight - GameData.clips[clip][2] - GameData.clips[clip][4];
                srcY = GameData.clips[clip][1];
                clipWidth = GameData.clips[clip][4];
                clipHeight = GameData.clips[clip][3];
                spriteTransform = 5;
            } else
            if (transform == 4)
            {
                srcX = imageWidth - GameData.clips[clip][1] - GameData.clips[clip][3];
                spriteTransform = 2;
            } else
            if (transform == 5)
            {
                srcY = imageHeight - GameData.clips[clip][2] - GameData.clips[clip][4];
                spriteTransform = 1;
            } else
            if (transform == 6)
            {
                srcX = imageHeight - GameData.clips[clip][2] - GameData.clips[clip][4];
                srcY = imageWidth - GameData.clips[clip][1] - GameData.clips[clip][3];
                clipWidth = GameData.clips[clip][4];
                clipHeight = GameData.clips[clip][3];
                spriteTransform = 7;
            } else
            if (transform == 7)
            {
                srcX = GameData.clips[clip][2];
                srcY = GameData.clips[clip][1];
                clipWidth = GameData.clips[clip][4];
                clipHeight = GameData.clips[clip][3];
                spriteTransform = 4;
            }
        }
        // The clip rectangle limits output to this one region of the shifted image.
        graphics.setClip(x, y, clipWidth, clipHeight);
        if (spriteTransform == 0)
        {
            // Anchor 0 is treated as TOP|LEFT, so the image is shifted until (srcX, srcY) falls on
            // (x, y).
            graphics.drawImage(mapImages[GameData.clips[clip][0]], x - srcX, y - srcY, 0);
        } else
        {
            // The sprite's mode is the anchor here; with mode 20 (TOP|LEFT) the transformed
            // image's top-left goes to x - srcX, y - srcY.
            graphics.drawRegion(mapImages[GameData.clips[clip][0]], 0, 0, (mapImages[GameData.clips[clip][0]]).getWidth(), (mapImages[GameData.clips[clip][0]]).getHeight(), spriteTransform, x - srcX, y - srcY, anchor);
        }
        // Restores a 240 by 288 clip at the camera position, so later drawing is bounded by the
        // camera window rather than the last part.
        graphics.setClip(MapView.cameraX, MapView.cameraY, 240, 288);
    }

    /**
     * Culling test in world coordinates against a window 240 wide and 325 tall at the camera; mode
     * is the Graphics anchor the position refers to. Any other mode returns false, so such sprites
     * are queued only when forced.
     */
    public static final boolean isOnScreen(int x, int y, int width, int height, int mode)
    {
        switch (mode)
        {
        default:
            break;

        // TOP|LEFT: visible when the box overlaps the window. Example: camera x 0 and width 16
        // accept x -10, since -10 > -16.
        case 20: // '\024'
            if (x - MapView.cameraX > -width && x - MapView.cameraX < 240 && y - MapView.cameraY > -height && y - MapView.cameraY <= 325)
            {
                return true;
            }
            break;

        // HCENTER|VCENTER: x and y are the centre; halves come from a shift, so width 15 uses 7,
        // and the +1 widens the near-edge tests by one pixel.
        case 3: // '\003'
            if (x + (width >> 1) + 1 > MapView.cameraX && x - (width >> 1) < 240 + MapView.cameraX && y + (height >> 1) + 1 > MapView.cameraY && y - (height >> 1) < 325 + MapView.cameraY)
            {
                return true;
            }
            break;

        // BOTTOM|LEFT: y is the bottom edge, so it must lie below the window top and less than one
        // height past its bottom.
        case 36: // '$'
            if (x - MapView.cameraX > -width && x - MapView.cameraX < 240 && y - MapView.cameraY > 0 && y - MapView.cameraY < 325 + height)
            {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Centre-based box test: true when the centres are no farther apart on each axis than half the
     * summed sizes, touching included. Integer division truncates, so widths 10 and 11 allow a gap
     * of 10.
     */
    public static final boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
    {
        if (Math.abs(x1 - x2) <= (width1 + width2) / 2 && Math.abs(y1 - y2) <= (height1 + height2) / 2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The colour stays set on graphics for whatever draws next.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y, int anchor, int color)
    {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * slotHistory logs filled slot indices in order until it holds 400 entries, after which it
     * records no more; nextSlot wraps, so the 401st queued sprite overwrites slot 0.
     */
    private static void recordSlot()
    {
        if (historyCount < 400)
        {
            slotHistory[historyCount++] = nextSlot;
        }
        if (++nextSlot == 400)
        {
            nextSlot = 0;
        }
    }

    /**
     * Renders one queued slot by kind: 6 is a clip, 3 a line, 1 a rectangle, and 5 or any other
     * kind draws nothing. Clips use the rotated tables and Nokia DirectGraphics while
     * MainCanvas.screen is 15.
     */
    public static final void drawSprite(Graphics graphics, int index)
    {
        switch (spriteKind[index])
        {
        default:
            break;

        case 6: // '\006'
            if (MainCanvas.screen == 15)
            {
                drawFrameRotated(graphics, spriteFrame[index], spriteX[index], spriteY[index], spriteWidth[index], spriteHeight[index], spriteMode[index], spriteFlip[index]);
            } else
            {
                drawFrame(graphics, spriteFrame[index], spriteX[index], spriteY[index], spriteWidth[index], spriteHeight[index], spriteMode[index], spriteFlip[index]);
            }
            break;

        case 3: // '\003'
            graphics.setColor(spriteColor[index]);
            // For lines, rectWidth and rectHeight hold the end point rather than a size.
            graphics.drawLine(spriteX[index], spriteY[index], rectWidth[index], rectHeight[index]);
            break;

        case 5: // '\005'
            break;

        case 1: // '\001'
            int top = spriteY[index];
            // For rectangles, any mode except 20 makes y the bottom edge; example: y 100 and
            // height 30 give a top of 70.
            if (spriteMode[index] != 20)
            {
                top = spriteY[index] - rectHeight[index];
            }
            graphics.setColor(spriteColor[index]);
            if (spriteFilled[index])
            {
                graphics.fillRect(spriteX[index], top, rectWidth[index], rectHeight[index]);
            } else
            {
                graphics.drawRect(spriteX[index], top, rectWidth[index], rectHeight[index]);
            }
            break;
        }
    }

    /**
     * Returns a new five-value array for the frame shown at step of an animation: frameSequences
     * gives the frame index, which selects four values from frameRects. A step past the sequence
     * end or a frame past the table falls back to index 0.
     */
    public static final short[] getFrameData(int group, int action, int step)
    {
        if (step >= GameData.frameSequences[group][action].length)
        {
            step = 0;
        }
        byte frame = GameData.frameSequences[group][action][step];
        if (4 * frame >= GameData.frameRects[group][action].length)
        {
            frame = 0;
        }
        short rect[];
        (rect = new short[5])[0] = GameData.frameRects[group][action][4 * frame];
        rect[1] = GameData.frameRects[group][action][4 * frame + 1];
        rect[2] = GameData.frameRects[group][action][4 * frame + 2];
        rect[3] = GameData.frameRects[group][action][4 * frame + 3];
        // The fifth value is the first plus the third; example: (-8, -20, 16, 20) yields 8.
        rect[4] = (short)(rect[0] + rect[2]);
        return rect;
    }

    /**
     * Reads the clip table, frame rectangles and frame parts from one resource in this fixed
     * order, which must match the file layout, calling refreshScreen between reads. On an
     * IOException the tables read so far are kept and the rest keep their previous values.
     */
    public static final void loadMapData(String path)
    {
        DataInputStream stream = null;
        try
        {
            MapView.refreshScreen(false);
            // Class.getResourceAsStream with a leading slash resolves the path from the root of
            // the application's resources.
            stream = new DataInputStream("".getClass().getResourceAsStream(path));
            MapView.refreshScreen(false);
            GameData.clips = readShort2D(stream, false);
            MapView.refreshScreen(false);
            GameData.frameRects = readShort3D(stream);
            MapView.refreshScreen(false);
            GameData.frameParts = readShort4D(stream);
            MapView.refreshScreen(false);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception exception) { }
        }
    }

    /**
     * After this, drawing tile groups or frames needs loadMapData to run again first.
     */
    public static final void clearMapData()
    {
        GameData.clips = (short[][])null;
        GameData.levelData = null;
        GameData.frameRects = (short[][][])null;
        GameData.frameParts = (short[][][][])null;
    }

    /**
     * Positions the stream at the level's entry and reads its levelData array; the 2D table after
     * it is read and discarded. Level 0 starts at byte 0 and level n at levelOffsets[2n - 1], so
     * level 2 uses levelOffsets[3].
     */
    public static final void loadLevelData(String path, byte level)
    {
        DataInputStream stream = null;
        long offset;
        if (level == 0)
        {
            offset = 0L;
        } else
        {
            offset = GameData.levelOffsets[level * 2 - 1];
        }
        try
        {
            (stream = new DataInputStream("".getClass().getResourceAsStream(path))).skipBytes((int)offset);
            GameData.levelData = readShortArray(stream);
            readShort2D(stream, false);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception exception1) { }
        }
    }

    /**
     * Reads a row count, then for each row a length followed by that many values, all as
     * big-endian shorts. When count is true every value read adds one to readCount.
     */
    public static final short[][] readShort2D(DataInputStream stream, boolean count)
        throws IOException
    {
        short table[][] = new short[stream.readShort()][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = new short[stream.readShort()];
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = stream.readShort();
                if (count)
                {
                    readCount++;
                }
            }

        }

        return table;
    }

    /**
     * A length prefix followed by that many shorts.
     */
    public static final short[] readShortArray(DataInputStream stream)
        throws IOException
    {
        short values[] = new short[stream.readShort()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = stream.readShort();
        }

        return values;
    }

    /**
     * Same layout as readShort2D one level deeper; every level carries its own length prefix.
     */
    public static final short[][][] readShort3D(DataInputStream stream)
        throws IOException
    {
        short table[][][] = new short[stream.readShort()][][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = new short[stream.readShort()][];
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = new short[stream.readShort()];
                for (int k = 0; k < table[i][j].length; k++)
                {
                    table[i][j][k] = stream.readShort();
                }

            }

        }

        return table;
    }

    /**
     * Four nested length-prefixed levels; frameParts is read with it, so its innermost arrays hold
     * the clip and offset triples.
     */
    public static final short[][][][] readShort4D(DataInputStream stream)
        throws IOException
    {
        short table[][][][] = new short[stream.readShort()][][][];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = new short[stream.readShort()][][];
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = new short[stream.readShort()][];
                for (int k = 0; k < table[i][j].length; k++)
                {
                    table[i][j][k] = new short[stream.readShort()];
                    for (int l = 0; l < table[i][j][k].length; l++)
                    {
                        table[i][j][k][l] = stream.readShort();
                    }

                }

            }

        }

        return table;
    }

    /**
     * First reads the id tables for level from picFile.bin, then walks every packed image in
     * mapedit.spg in order, decoding those whose index appears in visibleIds (only while loadAll
     * is true) or in extraIds and skipping the rest. Images already in mapImages are kept as they
     * are.
     */
    public static final void loadPictures(byte level)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream("".getClass().getResourceAsStream("/res/picFile.bin"));
            if (level == 0)
            {
                visibleIds = readShortArray(stream);
                readShort2D(stream, true);
                extraIds = readShortArray(stream);
                groupIds = readShort2D(stream, true);
            } else
            {
                visibleIds = readShortArray(stream);
                readShort2D(stream, true);
                // After the two shared blocks, other levels skip the bytes between picOffsets[1]
                // and picOffsets[2 * level + 1]; level 1 skips picOffsets[3] - picOffsets[1]
                // bytes.
                long skipBytes = GameData.picOffsets[level * 2 + 1] - GameData.picOffsets[1];
                stream.skipBytes((int)skipBytes);
                extraIds = readShortArray(stream);
                groupIds = readShort2D(stream, true);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ioexception) { }
        }
        DataInputStream imageStream = null;
        // loaded records whether the current image's bytes were consumed; resetting it after each
        // image makes the next image's bytes be read or skipped exactly once.
        boolean loaded = false;
        try
        {
            imageStream = new DataInputStream("".getClass().getResourceAsStream("/res/mapedit.spg"));
            for (int i = 0; i < mapImages.length; i++)
            {
                // images are packed one after another; unused ones are skipped
                long length = GameData.imageOffsets[i + 1] - GameData.imageOffsets[i];
                byte data[] = null;
                if (loadAll)
                {
                    for (int k = 0; k < visibleIds.length; k++)
                    {
                        if (i != visibleIds[k])
                        {
                            continue;
                        }
                        // An image already cached is not read again; loaded stays false for it, so
                        // its bytes are skipped below and the stream stays in step.
                        if (mapImages[i] == null)
                        {
                            data = new byte[(int)length];
                            for (int n = 0; n < data.length; n++)
                            {
                                data[n] = imageStream.readByte();
                            }

                            mapImages[i] = Image.createImage(data, 0, data.length);
                            data = null;
                            loaded = true;
                        }
                    }

                }
                // An index listed in both tables is read once: if the visibleIds pass filled the
                // slot, this pass only breaks.
                if (extraIds != null)
                {
                    for (int j = 0; j < extraIds.length; j++)
                    {
                        if (i != extraIds[j])
                        {
                            continue;
                        }
                        if (mapImages[i] == null)
                        {
                            data = new byte[(int)length];
                            for (int n = 0; n < data.length; n++)
                            {
                                data[n] = imageStream.readByte();
                            }

                            mapImages[i] = Image.createImage(data, 0, data.length);
                            data = null;
                            loaded = true;
                        }
                        break;
                    }

                }
                if (!loaded)
                {
                    imageStream.skipBytes((int)length);
                }
                loaded = false;
            }

        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
        finally
        {
            try
            {
                imageStream.close();
            }
            catch (IOException ioexception1) { }
        }
    }

    /**
     * With all true the first 20 tileImages are cleared and the method returns without requesting
     * a collection; otherwise only the indices listed in groupIds are cleared, followed by
     * System.gc().
     */
    public static final void releaseImages(boolean all)
    {
        if (all)
        {
            for (int i = 0; i < 20; i++)
            {
                MapView.tileImages[i] = null;
            }

            return;
        }
        for (int j = 0; j < groupIds.length; j++)
        {
            for (int k = 0; k < groupIds[j].length; k++)
            {
                if (MapView.tileImages[groupIds[j][k]] != null)
                {
                    MapView.tileImages[groupIds[j][k]] = null;
                }
            }

        }

        System.gc();
    }

    /**
     * Rotated-table counterpart of drawFrame that draws through Nokia DirectGraphics instead of
     * drawRegion. Its manipulation values are that library's ROTATE_90, ROTATE_180, ROTATE_270,
     * FLIP_HORIZONTAL (8192) and FLIP_VERTICAL (16384), with 8282 and 8462 combining a horizontal
     * flip with a 90 or 270 turn. The source origin and swapped sizes are computed as in
     * drawFrame.
     */
    private static void drawFrameRotated(Graphics graphics, short clip, short x, short y, int width, int height, int anchor, byte flip)
    {
        short transform = 0;
        if (GameData.rotatedClips[clip].length > 5)
        {
            transform = GameData.rotatedClips[clip][5];
        }
        if (flip == 1)
        {
            // combine the stored transform with a horizontal mirror
            if (transform == 0)
            {
                transform = 4;
            } else
            if (transform == 1)
            {
                transform = 6;
            } else
            if (transform == 2)
            {
                transform = 5;
            } else
            if (transform == 3)
            {
                transform = 7;
            } else
            if (transform == 4)
            {
                transform = 0;
            } else
            if (transform == 5)
            {
                transform = 2;
            }
        }
        int imageWidth = (mapImages[GameData.rotatedClips[clip][0]]).getWidth();
        int imageHeight = (mapImages[GameData.rotatedClips[clip][0]]).getHeight();
        int srcX = GameData.rotatedClips[clip][1];
        int srcY = GameData.rotatedClips[clip][2];
        int clipWidth = GameData.rotatedClips[clip][3];
        int clipHeight = GameData.rotatedClips[clip][4];
        int manipulation = 0;
        if (transform != 0)
        {
            if (transform == 1)
            {
                srcX = GameData.rotatedClips[clip][2];
                srcY = imageWidth - GameData.rotatedClips[clip][1] - GameData.rotatedClips[clip][3];
                clipWidth = GameData.rotatedClips[clip][4];
                clipHeight = GameData.rotatedClips[clip][3];
                manipulation = 90;
            } else
            if (transform == 2)
            {
                srcX = imageWidth - GameData.rotatedClips[clip][1] - GameData.rotatedClips[clip][3];
                srcY = imageHeight - GameData.rotatedClips[clip][2] - GameData.rotatedClips[clip][4];
                manipulation = 180;
            } else
            if (transform == 3)
            {
                srcX = imageHeight - GameData.rotatedClips[clip][2] - GameData.rotatedClips[clip][4];
                srcY = GameData.rotatedClips[clip][1];
                clipWidth = GameData.rotatedClips[clip][4];
                clipHeight = GameData.rotatedClips[clip][3];
                manipulation = 270;
            } else
            if (transform == 4)
            {
                srcX = imageWidth - GameData.rotatedClips[clip][1] - GameData.rotatedClips[clip][3];
                manipulation = 8192;
            } else
            if (transform == 5)
            {
                srcY = imageHeight - GameData.rotatedClips[clip][2] - GameData.rotatedClips[clip][4];
                manipulation = 16384;
            } else
            if (transform == 6)
            {
                srcX = imageHeight - GameData.rotatedClips[clip][2] - GameData.rotatedClips[clip][4];
                srcY = imageWidth - GameData.rotatedClips[clip][1] - GameData.rotatedClips[clip][3];
                clipWidth = GameData.rotatedClips[clip][4];
                clipHeight = GameData.rotatedClips[clip][3];
                manipulation = 8282;
            } else
            if (transform == 7)
            {
                srcX = GameData.rotatedClips[clip][2];
                srcY = GameData.rotatedClips[clip][1];
                clipWidth = GameData.rotatedClips[clip][4];
                clipHeight = GameData.rotatedClips[clip][3];
                manipulation = 8462;
            }
        }
        graphics.setClip(x, y, clipWidth, clipHeight);
        if (manipulation == 0)
        {
            graphics.drawImage(mapImages[GameData.rotatedClips[clip][0]], x - srcX, y - srcY, 0);
        } else
        {
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.drawImage(mapImages[GameData.rotatedClips[clip][0]], x - srcX, y - srcY, 0, manipulation);
        }
        // As in drawFrame, the camera clip is restored after each part.
        graphics.setClip(MapView.cameraX, MapView.cameraY, 240, 288);
    }

    /**
     * Puts the menu image in mapImages slot 0, replacing any map image there; on failure a message
     * is printed and the slot keeps its old value.
     */
    public static final void loadMenuImage()
    {
        try
        {
            mapImages[0] = Image.createImage("/images/z_others.png");
        }
        catch (Exception exception)
        {
            System.out.println("load image error :beforeMenu ");
        }
        System.gc();
    }

    /**
     * Clears every mapImages slot, so the next loadPictures decodes all its images again.
     */
    public static final void releaseAllImages()
    {
        for (int i = 0; i < mapImages.length; i++)
        {
            if (mapImages[i] != null)
            {
                mapImages[i] = null;
            }
        }

        System.gc();
    }

    public SpriteMap()
    {
    }

    /**
     * System face, plain style, small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * The index into this table is the id taken by loadImage, getImage and releaseImage.
     */
    private static final String imagePaths[] = {
        "/images/logo", "/images/menu", "/images/title1", "/images/title2", "/images/title3", "/images/up", "/images/down", "/images/bg00", "/images/bg01", "/images/bg02", 
        "/images/bg03_1", "/images/bg03_2", "/images/bg04_1", "/images/bg04_2", "/images/z_airship", "/images/z_fire1", "/images/z_fire2", "/images/z_earth", "/images/z_earth2", "/images/words", 
        "/images/c1", "/images/c2", "/images/c3", "/images/c4", "/images/leftUI", "/images/rightUI", "/images/arm", "/images/yes", "/images/no"
    };
    public static Image images[] = new Image[imagePaths.length];
    /**
     * Slot the next queued sprite fills; it wraps from 399 back to 0.
     */
    public static int nextSlot = 0;
    public static int slotHistory[];
    public static short historyCount;
    public static short spriteAnchorX[];
    public static short spriteLayer[];
    public static short spriteWidth[];
    public static short spriteHeight[];
    public static short spriteX[];
    public static short spriteY[];
    public static short rectWidth[];
    public static short rectHeight[];
    public static short spriteTime[];
    public static short spriteFrame[];
    /**
     * Per slot, both the culling mode and the anchor used when drawing.
     */
    public static int spriteMode[];
    public static byte spriteFlip[];
    public static boolean spriteFilled[];
    public static int spriteColor[];
    /**
     * Per slot, selects the branch taken in drawSprite.
     */
    public static byte spriteKind[];
    /**
     * Counts values read by readShort2D calls made with count true.
     */
    public static short readCount = 0;
    public static short visibleIds[] = null;
    public static short extraIds[] = null;
    public static short groupIds[][] = (short[][])null;
    /**
     * When false, loadPictures ignores visibleIds and decodes only images listed in extraIds.
     */
    public static boolean loadAll = true;
    /**
     * One slot per packed image, so GameData.imageOffsets has to be set before this class is
     * initialised.
     */
    public static Image mapImages[] = new Image[GameData.imageOffsets.length - 1];

    /**
     * Allocates the per-slot arrays at 400 entries, the same size that recordSlot wraps nextSlot
     * at.
     */
    static 
    {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        slotHistory = new int[400];
        historyCount = 0;
        spriteAnchorX = new short[400];
        spriteLayer = new short[400];
        spriteWidth = new short[400];
        spriteHeight = new short[400];
        spriteX = new short[400];
        spriteY = new short[400];
        rectWidth = new short[400];
        rectHeight = new short[400];
        spriteTime = new short[400];
        spriteFrame = new short[400];
        spriteMode = new int[400];
        spriteFlip = new byte[400];
        spriteFilled = new boolean[400];
        spriteColor = new int[400];
        spriteKind = new byte[400];
        short indices[] = {
            0, 1, 2, 3
        };
        short sequences[][];
        (sequences = new short[1][])[0] = new short[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
            10, 11, 12, 13, 14, 15, 16, 17
        };
    }
}
