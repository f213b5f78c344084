/**
 * Shared state for game objects; positions are int while speeds and hit box sizes are short.
 */
public abstract class Entity
{
  public int posX;
  public int posY;
  public byte kind;
  public boolean active;
  public short drawWidth;
  public short drawHeight;
  public short speedX;
  public short speedY;
  public short hitWidth;
  public short hitHeight;
  public short health;
  /**
   * Holds three frame values per entity.
   */
  public short[] keyFrames = new short[3];
  public byte frameIndex;
  public short hitPoints;
  public boolean flipped;
  public byte animState;
  public byte actionState;
  public byte spawnDelay = 0;
  public byte cooldown = 0;
  public short targetX;
  public short targetY;
  public byte priority;
  public byte layer;
}
