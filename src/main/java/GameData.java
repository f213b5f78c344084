/**
 * Static tables. Stage tables hold one entry per stage 0 to 4; tiles are in 16-pixel units and
 * maps are stored column-major. The sprite tables (clips, frameRects, frameParts) and levelData
 * are filled by SpriteMap's loaders.
 */
public final class GameData
{
  /**
   * These five arrays are null until SpriteMap's loaders fill them; MainCanvas.loadStage uses a
   * null clips to know the sprite data is not read yet.
   */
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
  // group, action, frames: the animations whose length differs from their group's
  private static final byte[][] frameCountExceptions = {
    { 17, 12, 1 }
  };

  /**
   * [group][action] -> the frame numbers an animation steps through, one table under the names
   * its readers use.
   */
  public static final byte[][][] frameTable = buildFrameTable();
  /**
   * Both names refer to the same arrays as frameTable, so a write through any one of the three
   * shows through the other two.
   */
  public static final byte[][][] frameSequences = frameTable;
  public static final byte[][][] frameData = frameTable;

  /**
   * Every animation steps through its frames in order 0, 1, ..., n-1. For example, group 13 gives
   * 0 to 11 for each of its 30 actions, while group 17 action 12 gives only { 0 }.
   */
  private static byte[][][] buildFrameTable()
  {
    byte[][][] table = new byte[frameCounts.length][30][];
    for (int group = 0; group < table.length; group++)
    {
      for (int action = 0; action < table[group].length; action++)
      {
        table[group][action] = new byte[frameCounts[group]];
        // An exception replaces the array allocated just above. If two rows name the same group
        // and action, the later row wins.
        for (int i = 0; i < frameCountExceptions.length; i++)
        {
          if (frameCountExceptions[i][0] == group && frameCountExceptions[i][1] == action)
          {
            table[group][action] = new byte[frameCountExceptions[i][2]];
          }
        }
        // A byte counter is enough because no count here goes above 12.
        for (byte frame = 0; frame < table[group][action].length; frame++)
        {
          table[group][action][frame] = frame;
        }
      }
    }
    return table;
  }

  // columns, rows
  public static final short[] mapSizes = { 120, 27, 130, 18, 130, 18, 44, 18, 130, 18 };
  // camera start tile
  public static final short[] startTiles = { 2, 17, 2, 17, 2, 17, 40, 17, 2, 17 };
  // player start tile
  public static final short[] spawnTiles = { 2, 2, 4, 8, 4, 8, 40, 4, 4, 8 };
  // the second value of each pair is the row below which a fall costs a life
  public static final short[] groundTiles = { 0, 21, 0, 17, 0, 16, 0, 16, 0, 16 };
  // exit column; stage 3 leaves on the left instead
  public static final short[] stageLimits = { 118, 0, 124, 0, 121, 0, 0, 0, 123, 0 };
  // tile id * 2 -> clip
  public static final short[] tileFrames = { 1, 0, 2, 0, 3, 0 };
  /**
   * The 20 entries stay null until something assigns them.
   */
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

  // per stage, a row per enemy: priority, layer, column, row, patrol half-width; the enemy waves
  // (priority 31) and the flower enemies (32) wait off the map until they are sent in
  public static final short[][][] enemyTable = {
    {
      { 5, 0, 35, 13, 48 },
      { 3, 0, 55, 13, 48 },
      { 15, 0, 70, 12, 0 },
      { 6, 0, 85, 13, 0 },
      { 5, 0, 95, 13, 32 },
      { 17, 0, 116, 13, 0 }
    },
    {
      { 5, 0, 30, 13, 48 },
      { 7, 0, 45, 13, 48 },
      { 9, 0, 70, 13, 48 },
      { 10, 0, 90, 13, 32 },
      { 31, 0, 0, 40, 0 },
      { 31, 0, 0, 40, 0 },
      { 19, 0, 122, 13, 0 }
    },
    {
      { 13, 0, 30, 13, 48 },
      { 11, 0, 45, 13, 0 },
      { 12, 0, 65, 13, 0 },
      { 16, 0, 88, 13, 0 },
      { 31, 0, 0, 40, 0 },
      { 31, 0, 0, 40, 0 },
      { 20, 0, 120, 13, 0 }
    },
    {
      { 5, 0, 31, 9, 48 },
      { 3, 0, 9, 9, 32 },
      { 31, 0, 0, 40, 0 },
      { 18, 0, 3, 9, 0 }
    },
    {
      { 5, 0, 30, 13, 48 },
      { 12, 0, 60, 13, 0 },
      { 31, 0, 0, 40, 0 },
      { 31, 0, 0, 40, 0 },
      { 32, 0, 0, 0, 0 },
      { 32, 0, 0, 0, 0 },
      { 21, 0, 0, 14, 0 }
    }
  };

  // stage 3's moving platform: x, y, horizontal speed, direction, frames per leg, mode, vertical
  // speed
  public static final short[][] coinTable = {
    { 255, 160, 2, 1, 97, 0, 0 }
  };

  // a row per priority: priority, facing (0 left), hit points, walking speed
  public static final short[][] paramTable = {
    { 3, 0, 20, 2 },
    { 5, 0, 30, 2 },
    { 6, 0, 20, 4 },
    { 7, 0, 20, 3 },
    { 9, 0, 30, 2 },
    { 10, 0, 40, 1 },
    { 11, 0, 40, 0 },
    { 12, 0, 30, 3 },
    { 13, 0, 30, 2 },
    { 15, 0, 30, 0 },
    { 16, 0, 40, 0 },
    { 17, 0, 600, 0 },
    { 18, 0, 800, 0 },
    { 19, 0, 700, 2 },
    { 20, 0, 700, 0 },
    { 21, 0, 1500, 0 },
    { 31, 0, 50, 3 },
    { 32, 0, 10, 0 }
  };
}
