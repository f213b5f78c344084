/*
 * Keeps a scrolling tile map. loadMap reads the current level's three byte layers (tile, overlay,
 * collision) from one packed resource into shared static arrays. enterLevel loads sprites and
 * places the camera, and setLevel runs the two in that order with a forced repaint after each.
 * updateCamera moves cameraX and cameraY toward a focus point within bounds, and paint draws the
 * background and then queues each visible tile to SpriteMap. Cells are stored column by column
 * with mapSize[1] as the column stride, an indexing that drawTiles and getTile share.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView
{
  public static int viewWidth;
  public static int viewHeight;
  /**
   * Map size in tiles from GameData.mapSizes; index 1 is the stride between columns and also
   * bounds the vertical camera range.
   */
  public int[] mapSize = new int[2];
  public static int cameraX;
  public static int cameraY;
  public static byte[] tileData;
  public static byte[] overlayData;
  public static byte[] collisionData;
  public byte levelIndex;
  public static Image[] tileImages;
  /**
   * Screen offset, in pixels from the camera, at which updateCamera tries to hold the followed
   * point.
   */
  public static int focusX = 120;
  public static int focusY = 164;
  /**
   * When false, the horizontal follow only steps or snaps rightward; when true it also steps back
   * left and snaps on any offset.
   */
  public static boolean followLocked = false;

  /**
   * cameraShake accumulates horizontal camera motion and serves drawBackground as the background's
   * scroll offset.
   */
  public static int cameraShake = 0; public int mapWidth; public int mapTilesWide; public static short tickCounter;
  
  public MapView(int width, int height)
  {
    viewWidth = width;
    viewHeight = height;
  }

  public final void setLevel(int level)
  {
    this.levelIndex = (byte)level;

    loadMap("/res/mapedit.map", this.levelIndex);

    // Forces a synchronous paint between loading stages; repaintNow also advances tickCounter.
    MapView.repaintNow();

    enterLevel(this.levelIndex);

    MapView.repaintNow();
  }
  
  public final void render(Graphics g, Level level)
  {
    MapView.drawBackground(g, MapView.cameraX, MapView.cameraY,level);
  }
  
  public final void drawTiles()
  {
    // First cell in view is the camera column times the stride plus its row; two extra columns and
    // rows cover partly visible edge tiles, so a 240 by 320 view spans 17 by 22 tiles.
    int i = MapView.cameraX / 16 * this.mapWidth + MapView.cameraY / 16;
    int mapTileW = MapView.viewWidth / 16 + 2;
    int mapTileH = MapView.viewHeight / 16 + 2;
    for(int j = 0; j < mapTileW; j++)
    {
      int start = i + j * this.mapWidth; 
      for(int k = start; k < start + mapTileH; k++)
        if((k < tileData.length) && (k >= 0) && (tileData[k] >= 0)) {
            short tileImage = GameData.tileFrames[(tileData[k] * 2)];
            
          // Pixel position comes back from the index: k / mapWidth is the column and k % mapWidth
          // the row, each times 16.
          SpriteMap.addSprite(tileImage,k / this.mapWidth * 16, k % this.mapWidth * 16,0, 0, 16, 16, 20, (byte)0, 10, MainCanvas.screen == 17);
        }
    }
  }

  public final void paint(Graphics g, Level level)
  {
    render(g,level);
    // tileData stays null until loadMap has run, so before that only the background is drawn.
    if (MapView.tileData != null)
    {
      drawTiles();
    }
  }

  public static final void initImages()
  {
    if (MapView.tileImages == null)
      MapView.tileImages = new Image[GameData.imageFiles.length];
  }

  public final void enterLevel(byte levelIndex)
  {
    SpriteMap.loadLevelData("/res/mapedit.level.bin", levelIndex);

    try {
      // Picture loading failures are swallowed so the camera is still placed.
      SpriteMap.loadPictures(levelIndex);
    } catch (Exception ex) {
        ex.toString();
    }

    switch(this.levelIndex)
    {
    case 0:
      // Starts 35 px left of the start tile with a per-level vertical offset, e.g. start row 20, a
      // 320 px view and level 0 give 20*16 - 320 + 10 = 10.
      MapView.cameraX = (short)(GameData.startTiles[(this.levelIndex * 2)] * 16 - 35);
      MapView.cameraY = (short)(GameData.startTiles[(this.levelIndex * 2 + 1)] * 16 - MapView.viewHeight + 10);
      break;
    case 1:
    case 2:
      MapView.cameraX = (short)(GameData.startTiles[(this.levelIndex * 2)] * 16 - 35);
      MapView.cameraY = (short)(GameData.startTiles[(this.levelIndex * 2 + 1)]  * 16 - MapView.viewHeight + 60);
      break;
    default:
      MapView.cameraX = (short)(GameData.startTiles[(this.levelIndex * 2)] * 16 - 35);
      MapView.cameraY = (short)(GameData.startTiles[(this.levelIndex * 2 + 1)] * 16 - MapView.viewHeight + 30);
    }
  }

  public final void updateCamera(int cameraFocusX, int cameraFocusY, boolean lockX, boolean lockY, short areaMinX, short areaMaxX, byte cameraMode, byte targetMode)
  {
    int prevCameraX = cameraX;

    if (!lockX) {
      // Offset over 5 px right steps 5; over 5 px left steps back 5 only with followLocked; a
      // rightward offset of 1 to 5 px, or any offset with followLocked, snaps exactly.
      if (
        cameraFocusX - cameraX - focusX > 5) {
          cameraX = cameraX + 5; } else { if ((focusX - (cameraFocusX - cameraX) > 5) && (followLocked)) {
          cameraX = cameraX - 5; } else {
          if ((cameraFocusX - cameraX - focusX > 0) || (followLocked)) {
            cameraX = cameraFocusX - focusX;
          }
        }

      }
    
      // The upper bound is applied last, so it wins when the area is narrower than the view.
      cameraX = (short)Math.max(cameraX, areaMinX);
    
      cameraX = (short)Math.min(cameraX, areaMaxX - viewWidth);

    
      // Each moving frame adds the delta reduced by 2 in size, e.g. a 5 px step right adds 3 and
      // one left adds -3; the total resets to 0 at 240 either way.
      cameraShake += cameraX - prevCameraX;
      if (cameraX - prevCameraX != 0) {
      cameraShake = (cameraX - prevCameraX > 0) ? cameraShake - 2 : cameraShake + 2;
    }
 if ((cameraShake >= 240) || (cameraShake <= -240)) {
         cameraShake = 0;
      }
    }

    if (!lockY) {
    // With d = cameraFocusY - cameraY - focusY: d over 6 moves down 6, d under -5 moves up 5, -5
    // to -1 snaps, 0 to 6 stays. cameraMode 3 suppresses the downward step, and the listed
    // targetMode values stop vertical following except for the clamp.
    if ((cameraFocusY - cameraY - focusY <= 6) || (cameraMode == 3) || (targetMode == 4) || (targetMode == 5) || (targetMode == 18) || (targetMode == 14) || (targetMode == 37) || (targetMode == 30) || (targetMode == 38)) {
      if ((focusY - (cameraFocusY - cameraY) <= (cameraMode == 3 ? 5 : 5)) || (targetMode == 4) || (targetMode == 5) || (targetMode == 18) || (targetMode == 14) || (targetMode == 37) || (targetMode == 30) || (targetMode == 38))
      {
        if ((cameraFocusY - cameraY - focusY < 0) && (targetMode != 4) && (targetMode != 5) && (targetMode != 18) && (targetMode != 14) && (targetMode != 37) && (targetMode != 30) && (targetMode != 38))
          cameraY = cameraFocusY - focusY;
      }
      else
      {
        cameraY = cameraY - (cameraMode == 3 ? 5 : 5);
      }
    }
    else
    {
      cameraY = cameraY + 6;
    }

    cameraY = (short)Math.max(cameraY, 0);
    // Keeps the view inside the map height; the bottom bound is applied last.
    cameraY = (short)Math.min(cameraY, mapSize[1] * 16 - viewHeight);
    } 
  } 
  public final boolean isPassable(int x, int y) {
          return true;
  }

  public final boolean isFreeTile(int x, int y) { if (tileData == null) return false;
    // Collision codes 1 and 2 make a cell not free; out-of-range cells read -1 and count as free.
    if ((getTile(x,y) == 1) || (getTile( x,y) == 2)) return false;

    return true; } 
  public final boolean isFreeTileAlt(int x, int y) { if (tileData == null) return false;
    // As isFreeTile, but codes 1 and 3 are the blocking ones.
    if ((getTile(x,y) == 1) || (getTile( x,y) == 3)) return false;

    return true;
  }

  public final byte getTile(int x, int y)
  {
    int index;
    // Returns -1 outside the collision layer, the same value loadMap stores for empty cells.
    if ((index = x / 16 * mapSize[1] + y / 16) >= 0 && index < collisionData.length) {
        return collisionData[index];
    }
    return -1;
  }

  public static final void drawBackground(Graphics g, int x, int y, Level level)
  {
    // background
        g.setColor(0);
    g.fillRect(x,y, 240, 320);
     Object background = null;
     Image image = null;
      // Stage 4 uses picture 12; any other stage uses picture 7 + stage.
      if(level.stage==4)
      {
        image = SpriteMap.getImage((byte) 12);
      }
      else
        if(level.stage==3)
        {
          image = SpriteMap.getImage((byte) (7+level.stage));
        }
        else
        {
          image = SpriteMap.getImage((byte) (7+level.stage));
        }

        // Stages 0, 1 and 3 draw it fixed; others scroll it by cameraShake unless
        // MainCanvas.fadeOutDone is set.
        if((level.stage==0)||(level.stage==1))
        {
          g.drawImage(image,x,y,0);
        }
        else
        if(level.stage==3)
        {
          g.drawImage(image,x,y,0);
        }
        else
        {
        if(MainCanvas.fadeOutDone)
        {
            g.drawImage(image,x,y,0);
        }
        else
        {
        // scrolled background, with a second copy filling the gap
        g.drawImage(image,x -cameraShake,y,0);
        // The second copy covers the exposed side, e.g. cameraShake 40 with a 240 px view draws
        // copies at x - 40 and x + 200.
        if(cameraShake>0)
        {
          g.drawImage(image,x+viewWidth -cameraShake,y,0);
        }else
        {
          if(cameraShake<0)
          {
          g.drawImage(image,x-viewWidth -cameraShake,y,0);
          }
        }
        }
        }
  }

  public final void loadMap(String mapFile, int level)
  {
    InputStream is = mapFile.getClass().getResourceAsStream(mapFile);
    this.mapTilesWide = GameData.mapSizes[(level * 2)];
    this.mapWidth = GameData.mapSizes[(level * 2 + 1)];
    mapSize[0] = this.mapTilesWide;
    mapSize[1] = this.mapWidth;
    tileData = new byte[mapSize[0] * mapSize[1]];
    overlayData = new byte[mapSize[0] * mapSize[1]];
    collisionData = new byte[mapSize[0] * mapSize[1]];

    // skip the header and the three layers of every earlier level
    long mapDataOffset = 0L;
    // For level 2 this skips 3 * (w0*h0 + w1*h1) layer bytes, then 1 + mapSizes.length header
    // bytes are added.
    for (int i = 1; i <= level; i++) {
      mapDataOffset += (long)(3 * GameData.mapSizes[((i - 1) * 2)] * GameData.mapSizes[((i - 1) * 2 + 1)]);
    }

    mapDataOffset += (1 + GameData.mapSizes.length);
    try {
      new DataInputStream(is).skipBytes((int)mapDataOffset);
    } catch (IOException ex) {
      System.out.println(new StringBuffer().append("loadMap-1").append(ex.toString()).toString());
    }

    for (int i = 0; i < 3 * tileData.length; i++)
      try {
        // read() returns -1 at end of stream, stored as empty; a failed read is printed and the
        // loop goes on.
        byte val = (byte)is.read();
        // Tile and overlay values are stored minus one so 0 becomes empty (-1); collision values
        // keep their raw code.
        if (i < tileData.length)
          tileData[i] = (val < 1 ? -1 : (byte)(val - 1));
        else if (i < 2 * tileData.length)
          overlayData[(i - tileData.length)] = (val < 1 ? -1 : (byte)(val - 1));
        else
          collisionData[(i - 2 * tileData.length)] = (val < 1 ? -1 : val);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    try {
      is.close();
    } catch (IOException ex) {
    }
  }

  public static final void repaintNow()
  {
    // serviceRepaints blocks until the requested paint has finished.
    tickCounter = (short)(tickCounter + 1);
    ((Canvas)GameMidlet.screen).repaint();
    ((Canvas)GameMidlet.screen).serviceRepaints();
  }

  public static final void refreshScreen(boolean incremental)
  {
    // An incremental refresh sets loadProgress to 80; otherwise it adds 3.
    if (incremental)
      MainCanvas.loadProgress = 80;
    else
      MainCanvas.loadProgress += 3;
    ((Canvas)GameMidlet.screen).repaint();
    ((Canvas)GameMidlet.screen).serviceRepaints();
  }
}
