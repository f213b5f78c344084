/**
 * Static tables. Stage tables hold one entry per stage 0 to 4; tiles are in 16-pixel units and
 * maps are stored column-major. The sprite tables (clips, frameRects, frameParts) and levelData
 * are filled by SpriteMap's loaders.
 */
public final class GameData
{
  public static short[][] clips;
  public static short[][][] frameRects;
  public static short[][][][] frameParts;
  public static short[] levelData;
  /**
   * Only the drawing mode of screen 15 reads these.
   */
  public static short[][] rotatedClips;
  public static short[][][][] rotatedFrameParts;

  /**
   * Frames per animation of each sprite group 0 to 44; every group has 30 actions.
   */
  private static final byte[] frameCounts = {
    7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 12, 12, 12, 12, 12, 12,
    2, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 8, 6, 6, 6,
    6, 6, 7, 8, 1
  };

  /**
   * [group][action] -> the frame numbers an animation steps through, one table under the names
   * its readers use.
   */
  public static final byte[][][] frameTable = buildFrameTable();
  public static final byte[][][] frameSequences = frameTable;
  public static final byte[][][] frameData = frameTable;

  private static byte[][][] buildFrameTable()
  {
    byte[][][] table = new byte[frameCounts.length][30][];
    for (int group = 0; group < table.length; group++)
    {
      for (int action = 0; action < table[group].length; action++)
      {
        table[group][action] = new byte[frameCounts[group]];
        for (byte frame = 0; frame < frameCounts[group]; frame++)
        {
          table[group][action][frame] = frame;
        }
      }
    }
    return table;
  }

  // columns, rows
  public static final short[] mapSizes = { 120, 18, 130, 18, 130, 18, 130, 18, 130, 18 };
  // camera start tile
  public static final short[] startTiles = { 2, 17, 2, 17, 2, 17, 2, 17, 2, 17 };
  // player start tile
  public static final short[] spawnTiles = { 2, 2, 4, 10, 4, 10, 4, 10, 4, 10 };
  // the second value of each pair is the row below which a fall costs a life
  public static final short[] groundTiles = { 0, 16, 0, 16, 0, 16, 0, 16, 0, 16 };
  // exit column
  public static final short[] stageLimits = { 118, 0, 128, 0, 128, 0, 128, 0, 128, 0 };
  // tile id * 2 -> clip
  public static final short[] tileFrames = { 1, 0, 2, 0, 3, 0 };
  public static final String[] imageFiles = new String[20];
  // bounds of the images packed in /res/mapedit.spg
  public static final int[] imageOffsets = { 0, 136, 271, 407, 543, 679, 815, 949, 1085, 1217, 1352, 1487, 1623, 1755, 1890, 2026, 2163 };
  // per stage: where its first table and its image ids start in /res/picFile.bin
  public static final int[] picOffsets = { 34, 36, 40, 42, 46, 48, 52, 54, 58, 60 };
  // per stage: start and end in /res/mapedit.level.bin
  public static final int[] levelOffsets = { 0, 4, 4, 8, 8, 12, 12, 16, 16, 20 };

  // draw order: tiles are drawn at 10, lower values first
  public static final short[] imageIndexes = { 10, 11, 35, 12, 40, 40, 45, 45, 45, 45, 50 };
  public static final short[] layerOffsets = { 15, 15, 20, 29, 30, 31 };
  public static final short[] spriteGroups = { 15, 15, 20, 20 };

  // per stage, a row per pickup: slot, direction, state, frame
  public static final short[][][] spawnTable = {
    { { 2, -1, 0, 0 } },
    { { 3, -1, 0, 0 } },
    { { 4, -1, 0, 0 }, { 2, -1, 0, 0 } },
    { { 3, 1, 0, 0 } },
    { { 4, -1, 0, 0 } }
  };

  // per stage, a row per enemy: priority, layer, column, row, patrol half-width
  public static final short[][][] enemyTable = {
    {
      { 5, 0, 35, 13, 48 },
      { 3, 0, 55, 13, 48 },
      { 15, 0, 70, 12, 0 },
      { 6, 0, 85, 13, 0 },
      { 5, 0, 100, 13, 32 },
      { 17, 0, 116, 13, 0 }
    },
    { { 5, 0, 40, 13, 48 } },
    { { 5, 0, 40, 13, 48 } },
    { { 5, 0, 40, 13, 48 } },
    { { 5, 0, 40, 13, 48 } }
  };

  // stage 3's moving platforms: x, y, horizontal speed, direction, frames per leg, mode, vertical speed
  public static final short[][] coinTable = {
    { 400, 180, 2, 1, 40, 0, 0 }
  };

  // a row per priority: priority, facing (0 left), hit points, walking speed
  public static final short[][] paramTable = {
    { 3, 0, 20, 2 },
    { 5, 0, 30, 2 },
    { 6, 0, 20, 4 },
    { 15, 0, 30, 0 },
    { 17, 0, 600, 0 }
  };
}
