import javax.microedition.media.Manager;

/**
 * Short tones through MMAPI; the id is the note played. A device that cannot play a tone leaves
 * the game running without it.
 */
public final class Sound
{
  public final void play(byte id)
  {
    try
    {
      // Plays note id for 200 ms at volume 80 of 100.
      Manager.playTone(id, 200, 80);
    }
    catch (Exception ex)
    {
      System.out.println(new StringBuffer().append("play ").append(id).append(' ').append(ex.toString()).toString());
    }
  }
}
