import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's only screen. A thread of its own runs the loop: one update and one paint a frame.
 * Level.render both draws and advances the animations, so each update is followed by exactly one
 * paint, which then draws the queued sprites.
 */
public final class MainCanvas extends Canvas implements Runnable
{
  // screens; the files test 9 playing, 10 game over, 11 paused, 14 stage cleared, 15 and 17
  // drawing modes and 21 the ending
  private static final int SPLASH = 0;
  /**
   * The files test the screen numbers directly, so these values must not change.
   */
  private static final int MENU = 1;
  private static final int LOADING = 2;
  private static final int PLAYING = 9;
  private static final int GAME_OVER = 10;
  private static final int PAUSED = 11;
  private static final int CLEARED = 14;
  private static final int ENDING = 21;

  /**
   * 60 ms per frame is about 16 frames a second.
   */
  private static final int FRAME_MILLIS = 60;
  private static final String RECORD = "save";
  // frames of the boss intro's fade out, and again of its fade in
  private static final int FADE_STEPS = 8;

  public static int screen = SPLASH;
  /**
   * Slots 0-4, lives 5, health 6, stage 7, difficulty 8.
   */
  public static byte[] saveData = { 1, 0, 0, 0, 0, 2, 3, 0, 0 };
  public static boolean startNewGame;
  public static int wipeRow;
  public static int rowCount = 18;
  public static boolean bossIntro;
  public static int fadePhase;
  public static boolean fadeOutDone;
  public static boolean sceneDone;
  public static boolean fadeInDone;
  public static boolean isFirstRun = true;
  /**
   * The loading bar, out of 100; MapView.refreshScreen moves it.
   */
  public static int loadProgress;
  // whether saveData holds a game that Continue can resume
  private static boolean hasGame;

  private final Object lock = new Object();
  private Level level;
  private int menuIndex;
  private int splashFrames;

  public MainCanvas(GameMidlet midlet)
  {
    loadRecord();
    setFullScreenMode(true);
    // The loop starts as soon as the canvas is built and ends once GameMidlet.instance is null.
    new Thread(this).start();
  }

  public final void run()
  {
    while (GameMidlet.instance != null)
    {
      long start = System.currentTimeMillis();
      tick();
      // Level.render moves things on, so a paused game is drawn only once, when it pauses
      if (screen != PAUSED)
      {
        repaint();
        serviceRepaints();
      }
      long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
      try
      {
        // The thread sleeps at least 5 ms even when a frame ran past 60 ms, so the event thread
        // still gets time.
        Thread.sleep(rest > 5 ? rest : 5);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  private final void tick()
  {
    switch (screen)
    {
    case SPLASH:
      if (++splashFrames >= 30)
      {
        screen = MENU;
      }
      break;
    case LOADING:
      loadStage();
      break;
    case PLAYING:
      // Key events arrive on another thread. Update, key handling and painting of the level all
      // hold lock, so they never interleave.
      synchronized (lock)
      {
        level.update();
      }
      // The fade advances only while playing, so a pause holds it where it is.
      if (bossIntro && !fadeInDone)
      {
        advanceFade();
      }
      break;
    case GAME_OVER:
      startWipeIn();
      break;
    case CLEARED:
      // The player's state is copied into saveData before the stage number moves on and the record
      // is written.
      level.syncState(false);
      saveData[7]++;
      if (saveData[7] > 4)
      {
        screen = ENDING;
      }
      else
      {
        saveRecord(false);
        startNewGame = false;
        screen = LOADING;
      }
      break;
    case ENDING:
      // saveRecord(true) clears hasGame, so the finished record is written only once however long
      // the ending stays up.
      if (hasGame)
      {
        saveRecord(true);
      }
      break;
    }
  }

  /**
   * The fade out ends with fadeOutDone, the next frame sets sceneDone, and the fade in ends with
   * fadeInDone.
   */
  private static void advanceFade()
  {
    // With FADE_STEPS 8, fadeOutDone is set at phase 8, sceneDone at 9 and fadeInDone at 17.
    fadePhase++;
    if (fadePhase == FADE_STEPS)
    {
      fadeOutDone = true;
    }
    else if (fadePhase == FADE_STEPS + 1)
    {
      sceneDone = true;
    }
    else if (fadePhase >= 2 * FADE_STEPS + 1)
    {
      fadeInDone = true;
    }
  }

  /**
   * Loads the sprite data once, the images Level.render draws and the stage saveData[7] names.
   */
  private final void loadStage()
  {
    loadProgress = 0;
    if (GameData.clips == null)
    {
      SpriteMap.loadMapData("/res/mapedit.spr");
    }
    SpriteMap.loadImage((byte) 24);
    SpriteMap.loadImage((byte) 25);
    // loadPictures reads only the images that are not loaded yet, so all are read afresh
    SpriteMap.releaseAllImages();
    MapView.refreshScreen(true);
    // The Level is built once and reused; resetLevel clears it for each stage.
    if (level == null)
    {
      level = new Level(this);
    }
    level.resetLevel();
    level.loadStage();
    sceneDone = false;
    wipeRow = 0;
    // From here, any saveRecord(false) stores a game that Continue can resume.
    hasGame = true;
    screen = PLAYING;
  }

  protected final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    switch (screen)
    {
    case SPLASH:
      g.drawImage(SpriteMap.getImage((byte) 0), 0, 0, Graphics.TOP | Graphics.LEFT);
      SpriteMap.drawText(g, "SHOOTER", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
      break;
    case MENU:
      g.drawImage(SpriteMap.getImage((byte) 1), 0, 0, Graphics.TOP | Graphics.LEFT);
      String[] items = menuItems();
      for (int i = 0; i < items.length; i++)
      {
        SpriteMap.drawText(g, items[i], 120, 120 + i * 24, Graphics.TOP | Graphics.HCENTER, i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
      }
      break;
    case LOADING:
      SpriteMap.drawText(g, "Loading", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
      g.setColor(0xFFFFFF);
      g.drawRect(20, 170, 200, 8);
      // The bar is capped at 200 pixels even when loadProgress passes 100.
      g.fillRect(20, 170, Math.min(loadProgress, 100) * 2, 8);
      break;
    case ENDING:
      g.drawImage(SpriteMap.getImage((byte) 20), 120, 100, Graphics.TOP | Graphics.HCENTER);
      SpriteMap.drawText(g, "The end", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
      break;
    default:
      synchronized (lock)
      {
        level.render(g);
        drawQueue(g);
      }
      // Translation and clip are reset so the cover and text are drawn in screen coordinates,
      // whatever render left behind.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, getWidth(), getHeight());
      drawCover(g);
      if (screen == PAUSED)
      {
        SpriteMap.drawText(g, "Paused", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
      }
      else if (screen == GAME_OVER && wipeRow >= rowCount)
      {
        SpriteMap.drawText(g, "Game over", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
      }
    }
  }

  /**
   * The wipe covers the play area row by row from the top; the boss intro's fade darkens it with
   * lines, one more in every FADE_STEPS rows each frame and then one fewer.
   */
  private static void drawCover(Graphics g)
  {
    g.setColor(0);
    // The cover stops at rowCount, at most 18 * 16 = 288 pixels, the same height the fade loop
    // covers.
    g.fillRect(0, 0, 240, Math.min(wipeRow, rowCount) * 16);
    if (bossIntro && !fadeInDone)
    {
      // During the fade out dark rises from 0 to 8, then falls as 17 - phase. For example, phase 3
      // darkens 3 of every 8 lines and phase 12 darkens 5.
      int dark = fadePhase <= FADE_STEPS ? fadePhase : 2 * FADE_STEPS + 1 - fadePhase;
      for (int y = 0; y < 288; y++)
      {
        if (y % FADE_STEPS < dark)
        {
          g.drawLine(0, y, 239, y);
        }
      }
    }
  }

  /**
   * Draws the sprites queued this frame, lowest spriteTime first and in queue order among equals,
   * then empties the queue.
   */
  private static void drawQueue(Graphics g)
  {
    int[] order = SpriteMap.slotHistory;
    int count = SpriteMap.historyCount;
    // This is an insertion sort in place on slotHistory. The strict > keeps equal spriteTime in
    // queue order.
    for (int i = 1; i < count; i++)
    {
      int slot = order[i];
      int j = i - 1;
      while (j >= 0 && SpriteMap.spriteTime[order[j]] > SpriteMap.spriteTime[slot])
      {
        order[j + 1] = order[j];
        j--;
      }
      order[j + 1] = slot;
    }
    for (int i = 0; i < count; i++)
    {
      SpriteMap.drawSprite(g, order[i]);
    }
    // Both counters are reset so the next frame queues from slot 0 into an empty history.
    SpriteMap.historyCount = 0;
    SpriteMap.nextSlot = 0;
  }

  protected final void keyPressed(int keyCode)
  {
    switch (screen)
    {
    case SPLASH:
      screen = MENU;
      break;
    case MENU:
      menuKey(keyCode);
      break;
    case PLAYING:
      // Keys -6 and -7 both pause and, on the paused screen, both resume.
      if (keyCode == -6 || keyCode == -7)
      {
        pause();
        break;
      }
      synchronized (lock)
      {
        level.handleAction(keyCode);
      }
      break;
    case PAUSED:
      if (keyCode == -6 || keyCode == -7)
      {
        screen = PLAYING;
      }
      break;
    case GAME_OVER:
      // Keys are ignored until the wipe has covered every row.
      if (wipeRow >= rowCount)
      {
        screen = MENU;
      }
      break;
    case ENDING:
      screen = MENU;
      break;
    }
  }

  private final void pause()
  {
    screen = PAUSED;
    // The loop skips painting while paused, so this is the only paint of the paused screen.
    repaint();
  }

  protected final void hideNotify()
  {
    if (screen == PLAYING)
    {
      pause();
    }
  }

  /**
   * Continue shows while saveData holds a game; difficulty -1, 0 and 1 are easy, normal and hard.
   */
  private final String[] menuItems()
  {
    String difficulty = saveData[8] < 0 ? "Difficulty: easy" : saveData[8] > 0 ? "Difficulty: hard" : "Difficulty: normal";
    if (hasGame)
    {
      return new String[] { "New game", "Continue", difficulty, "Exit" };
    }
    return new String[] { "New game", difficulty, "Exit" };
  }

  private final void menuKey(int keyCode)
  {
    String[] items = menuItems();
    if (keyCode == -1 || keyCode == 50)
    {
      // Adding length - 1 keeps the result non-negative, so from item 0 the selection wraps to the
      // last item.
      menuIndex = (menuIndex + items.length - 1) % items.length;
    }
    else if (keyCode == -2 || keyCode == 56)
    {
      menuIndex = (menuIndex + 1) % items.length;
    }
    else if (keyCode == -5 || keyCode == 53 || keyCode == -6)
    {
      String item = items[menuIndex];
      if (item.equals("New game") || item.equals("Continue"))
      {
        startNewGame = item.equals("New game");
        // Back at item 0 because the menu's length changes when Continue appears or goes.
        menuIndex = 0;
        screen = LOADING;
      }
      else if (item.equals("Exit"))
      {
        GameMidlet.quit();
      }
      else
      {
        // This cycles normal 0 -> hard 1 -> easy -1 -> normal, saved at once.
        saveData[8] = (byte) (saveData[8] >= 1 ? -1 : saveData[8] + 1);
        saveRecord(false);
      }
    }
  }

  protected final void keyReleased(int keyCode)
  {
    // Releases are passed on while paused too, so a key let go during a pause does not stay held.
    if (screen == PLAYING || screen == PAUSED)
    {
      synchronized (lock)
      {
        level.setPlayerState(keyCode);
      }
    }
  }

  /**
   * Writes saveData to the record; finished (the game played to its end) leaves no game to
   * continue.
   */
  public static final void saveRecord(boolean finished)
  {
    if (finished)
    {
      hasGame = false;
    }
    // The record holds saveData followed by one flag byte, 10 bytes in all; loadRecord accepts no
    // other length.
    byte[] data = new byte[saveData.length + 1];
    System.arraycopy(saveData, 0, data, 0, saveData.length);
    data[saveData.length] = (byte) (hasGame ? 1 : 0);
    try
    {
      RecordStore store = RecordStore.openRecordStore(RECORD, true);
      try
      {
        // The first write adds what becomes record 1, since RMS numbers records from 1; later
        // writes overwrite it.
        if (store.getNumRecords() == 0)
        {
          store.addRecord(data, 0, data.length);
        }
        else
        {
          store.setRecord(1, data, 0, data.length);
        }
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      // A failed write is only logged, and play goes on.
      System.out.println(new StringBuffer().append("saveRecord ").append(ex.toString()).toString());
    }
  }

  /**
   * Reads saveData and whether it holds a game; a record that is missing or of another size leaves
   * the defaults.
   */
  private static void loadRecord()
  {
    try
    {
      // false makes the open fail when there is no record store yet; that failure lands in the
      // catch below and leaves the defaults.
      RecordStore store = RecordStore.openRecordStore(RECORD, false);
      try
      {
        byte[] data = store.getRecord(1);
        if (data != null && data.length == saveData.length + 1)
        {
          System.arraycopy(data, 0, saveData, 0, saveData.length);
          hasGame = data[saveData.length] == 1;
        }
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      System.out.println(new StringBuffer().append("no record: ").append(ex.toString()).toString());
    }
  }

  /**
   * Starts the wipe, or covers one more row of it.
   */
  public static final void startWipeIn()
  {
    // One row per frame, so a full wipe takes 18 frames, about 1.1 s.
    if (wipeRow < rowCount)
    {
      wipeRow++;
    }
  }
}
