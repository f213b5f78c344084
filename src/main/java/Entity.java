/**
 * Shared state for game objects; sprite set and animation are int while positions and hit box
 * sizes are short.
 */
public abstract class Entity
{
  public int spriteSet;
  public int animation;
  public byte state;
  public boolean active;
  public short x;
  public short y;
  public short boxWidth;
  public short boxHeight;
  public short boxLeft;
  public short boxTop;
  public short boxShift;
  /**
   * Three x offsets of the current frame's hit box: middle, right and left edge (see updateHitbox).
   */
  public short[] edgeOffsets = new short[3];
  public byte frameIndex;
  public short hitPoints;
  public boolean flipped;
  public byte walkSpeed;
  public byte actionState;
  public byte frameStep = 0;
  public byte actionTime = 0;
  public short spawnX;
  public short patrolRange;
  public byte priority;
  public byte layer;
}
