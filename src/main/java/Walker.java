/**
 * Moves a 62 by 24 patrolling object back and forth: loadParams fills its state from a short
 * array, update advances it one tick per call and draw queues its current frame to SpriteMap.
 */
public final class Walker
{
  public short posX;
  public short posY;
  public byte frameCounter;
  public byte speedX;
  public byte speedY;
  public byte direction;
  public byte maxFrames;
  public short width;
  public short height;
  public boolean enabled;
  public byte mode;
  public byte animFrame;

  public final void loadParams(short[] params)
  {
    this.width = 62;
    this.height = 24;
    this.posX = params[0];
    this.posY = params[1];
    this.speedX = (byte)params[2];
    this.direction = (byte)params[3];
    this.maxFrames = (byte)params[4];
    this.mode = (byte)params[5];
    this.speedY = (byte)params[6];
  }

  public final void draw()
  {
    // Group 2 in mode 1, else 1 when facing -1 and 0 otherwise; animFrame alternates 0 and 1.
    SpriteMap.drawTileGroup(20, this.mode == 1 ? 2 : this.direction == -1 ? 1 : 0, this.posX, this.posY, this.animFrame++, false, GameData.spriteGroups[1]);
    if (this.animFrame >= 2) this.animFrame = 0;
  }

  public final void update()
  {
    if (this.mode == 0)
    {
      // Mode 0 patrols horizontally, reversing every maxFrames ticks, e.g. speedX 2 and maxFrames
      // 30 cover 60 px each way.
      if (this.frameCounter == this.maxFrames)
      {
        this.direction = (byte)(this.direction * -1);
        this.frameCounter = 0;
      }
      this.posX = (short)(this.posX + this.speedX * this.direction);
      this.frameCounter = (byte)(this.frameCounter + 1);
      return;
    }
    if (this.mode == 1)
    {
      if (this.frameCounter == this.maxFrames)
      {
        this.direction = (byte)(this.direction * -1);
        this.frameCounter = 0;
      }
      // turn back before leaving the bottom of the visible area
      if ((this.direction == 1) && (this.posY >= MapView.cameraY + MapView.viewHeight - 2))
      {
        this.direction = (byte)(this.direction * -1);
        // Shortens the run to the frames already travelled, so the next downward trip turns near
        // the same spot.
        this.maxFrames = this.frameCounter;
        this.frameCounter = 0;
      }
      this.posY = (short)(this.posY + this.speedY * this.direction);
      this.frameCounter = (byte)(this.frameCounter + 1);
    }
  }
}
