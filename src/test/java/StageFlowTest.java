/*
 * Each test starts a new game, jumps to a stage or position by setting fields, then waits on
 * player, enemy and canvas state while the game thread plays on. Some tests change shared static
 * data, such as GameData.enemyTable or the cached images, and some call game methods directly on
 * the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * From stage to stage: bosses, the walk out, the wipe, the stage flow and the ending.
 */
public class StageFlowTest extends GameHarness
{
    @Test
    public void aClearedStageLoadsTheNextWithItsStateCarried()
    {
        newGameAndArrive();
        Object player = player();
        set(player, "lives", (byte) 3);
        set(player, "hitPoints", (short) 2);
        ((byte[]) get(player, "slotFlags"))[3] = 1;
        // Key 42 leads to the CLEARED step, which copies the player into saveData and loads stage
        // 1 with startNewGame false, so the values set above carry over.
        press(42);
        waitFor("stage 1", () -> screen() == 9 && num(level(), "stage") == 1, 20000);
        assertEquals(1, saveData()[7]);
        assertEquals(3, num(player(), "lives"));
        assertEquals(2, num(player(), "hitPoints"));
        assertEquals(1, ((byte[]) get(player(), "slotFlags"))[3]);
        assertEquals(0, num("MainCanvas", "wipeRow"));
        assertEquals(1, num(level(), "smashCharges"));
    }

    @Test
    public void aBossDeathWalksThePlayerOutAndEndsTheStage()
    {
        newGameAndArrive();
        Object boss = enemy(17);
        // Boss 17 sits at column 116 of stage 0, 1856 pixels in, inside the 240-pixel view that
        // starts at 1680.
        teleport(1790, 1680);
        waitFor("the boss's lock", () -> num(level(), "hasKey") == 1 && num(boss, "state") != 28, 5000);
        assertEquals(1680, num(level(), "offsetX"));
        set(boss, "hitPoints", (short) 10);
        waitFor("the boss dying", () -> num(boss, "state") == 14, 10000);
        waitFor("the camera freed", () -> num(level(), "hasKey") == 0, 2000);
        waitFor("the walk out", () -> num(player(), "state") == 29, 10000);
        // Fighter.finished is still false during the walk out; the wipe and the next stage follow.
        assertFalse(num("Fighter", "finished") == 1);
        waitFor("the wipe", () -> num("MainCanvas", "wipeRow") > 0, 10000);
        waitFor("the next stage", () -> screen() == 9 && num(level(), "stage") == 1, 20000);
    }

    @Test
    public void aQuickClimbOutOfStageZerosDipLocksTheCameraOnTheBossLedge()
    {
        newGameAndArrive();
        Object player = player();
        teleport(1640, 1540);
        set(player, "y", (short) 300);
        call(player, "setAction", 18, 16);
        // 144 matches the 27-row map's 432 pixels less the 288 rows drawCover fills.
        waitFor("the dip's floor, the camera at its lowest", () -> num(player, "y") == 324 && num("MapView", "cameraY") == 144, 3000);
        press(FIRE);
        // FIRE from the floor at 324 ends on ground 48 pixels, three tiles, higher at 276.
        waitFor("the step", () -> num(player, "state") == 0 && num(player, "y") == 276, 3000);
        press(RIGHT);
        press(FIRE);
        waitFor("the camera locked at 104", () -> num(level(), "scrollLocked") == 1, 5000);
        release(RIGHT);
        assertEquals(104, num("MapView", "cameraY"));
        // 1600 is column 100; the lock holds the camera at y 104 while the player stands at 212.
        assertEquals(1600, num(level(), "offsetX"));
        assertEquals(212, num(player, "y"));
    }

    @Test
    public void theBossIntroFadesBeforeTheFinalBossStartsAndItsExitEndsTheGame()
    {
        newGameAndArrive();
        loadStage(4);
        Object boss = enemy(21);
        assertEquals(1880, num(boss, "x"));
        teleport(1860, 1760);
        List<String> order = new ArrayList<String>();
        String[] flags = { "fadeOutDone", "sceneDone", "fadeInDone" };
        long end = System.currentTimeMillis() + 10000;
        // advanceFade sets fadeOutDone at fadePhase 8, sceneDone at 9 and fadeInDone at 17, one
        // phase per tick of about 60 ms, so polling every 2 ms sees each flag turn on separately
        // and records their order.
        while (order.size() < 3 && System.currentTimeMillis() < end)
        {
            for (String flag : flags)
            {
                if (!order.contains(flag) && num("MainCanvas", flag) == 1)
                {
                    order.add(flag);
                }
            }
            if (!order.contains("fadeInDone"))
            {
                // Until the fade in ends the final boss must stay in state 66.
                assertEquals("waiting for the intro", 66, num(boss, "state"));
            }
            pause(2);
        }
        assertEquals(java.util.Arrays.asList(flags), order);
        waitFor("the boss starting", () -> num(boss, "state") != 66, 2000);

        set(boss, "hitPoints", (short) 0);
        call(boss, "setAction", 14, 9);
        waitFor("the walk out", () -> num(player(), "state") == 29, 10000);
        // Clearing stage 4 raises saveData[7] to 5, past 4, so CLEARED goes to ENDING, screen 21,
        // and any key there returns to the menu.
        waitFor("the ending", () -> screen() == 21, 20000);
        press(FIRE);
        waitFor("the menu", () -> screen() == 1, 2000);
    }

    @Test
    public void stageThreesPlatformCarriesThePlayer()
    {
        newGameAndArrive();
        loadStage(3);
        // The stage's one moving platform, built from coinTable's single row.
        Object platform = ((Object[]) get(level(), "coins"))[0];
        Object player = player();
        teleport(num(platform, "posX"), num(platform, "posX") - 120);
        set(player, "y", (short) (num(platform, "posY") - 30));
        call(player, "setAction", 18, 16);
        waitFor("standing on the platform", () -> num(player, "state") == 0 && num(player, "y") == num(platform, "posY") - 12, 3000);
        int offset = num(player, "x") - num(platform, "posX");
        int x = num(player, "x");
        pause(600);
        // At 2 pixels per 60 ms frame, 600 ms is about ten frames or 20 pixels.
        assertTrue("the platform moved", Math.abs(num(player, "x") - x) > 10);
        // The 2-pixel tolerance allows for a frame passing between the two reads.
        assertEquals(offset, num(player, "x") - num(platform, "posX"), 2);
        assertEquals(num(platform, "posY") - 12, num(player, "y"));
    }

    @Test
    public void aFallIntoStageThreesPitBringsThePlayerBackStandingOnALedge()
    {
        newGameAndArrive();
        loadStage(3);
        Object player = player();
        int lives = num(player, "lives");
        // Stage 3's groundTiles row is 16, 256 pixels down, and the drop from y 150 into the pit
        // passes it.
        teleport(400, 280);
        set(player, "y", (short) 150);
        call(player, "setAction", 18, 16);
        waitFor("the fall costing a life", () -> num(player, "lives") == lives - 1, 5000);
        waitFor("the respawn, blinking", () -> num(player, "pauseTimer") > 0, 5000);
        waitFor("standing", () -> num(player, "state") == 0, 5000);
        assertEquals(148, num(player, "y"));
        // isFreeTile on the point 16 pixels above the feet checks that the respawn did not leave
        // the player in the ground.
        assertTrue("out of the ground", (Boolean) call(get("Level", "viewport"), "isFreeTile", num(player, "x"), 148 - 16));
    }

    @Test
    public void theSmashKillsTheEnemiesInViewOncePerCharge()
    {
        newGameAndArrive();
        Object first = enemy(5);
        // Enemy 5 starts at column 35, 560 pixels in, inside the view from 380 to 620.
        teleport(480, 380);
        waitFor("the enemy in view", () -> num(first, "x") < num("MapView", "cameraX") + 240, 2000);
        // Key 48 spends the one smash charge; keyPressed runs on this thread, so the kill can be
        // checked at once.
        press(48);
        assertEquals(14, num(first, "state"));
        assertEquals(0, num(first, "hitPoints"));
        assertEquals(0, num(level(), "smashCharges"));

        Object second = enemy(3);
        // Enemy 3 starts at column 55, 880 pixels in, inside the view from 700.
        teleport(800, 700);
        waitFor("the next enemy in view", () -> num(second, "x") < num("MapView", "cameraX") + 240, 2000);
        int hitPoints = num(second, "hitPoints");
        press(48);
        assertEquals(hitPoints, num(second, "hitPoints"));
    }

    @Test
    public void aWaveEnemyTakesItsStagesSubtypeAsItsSpriteGroup()
    {
        newGameAndArrive();
        loadStage(1);
        teleport(400, 300);
        waitFor("a wave enemy", () -> {
            for (Object e : enemies())
            {
                if (num(e, "priority") == 31 && num(e, "inUse") == 1)
                {
                    return true;
                }
            }
            return false;
        }, 15000);
        for (Object e : enemies())
        {
            if (num(e, "priority") == 31 && num(e, "inUse") == 1)
            {
                assertEquals(2, num(e, "spriteSet"));
                // Stage 1's two priority 31 rows take paramTable's 50 hit points.
                assertEquals(50, num(e, "hitPoints"));
            }
        }
        assertEquals(0, num("Fighter", "variant"));
    }

    @Test
    public void aStageWithoutAnEnemyTablePlaysOnThroughShotsAndWaves()
    {
        newGameAndArrive();
        Object[] table = (Object[]) get("GameData", "enemyTable");
        Object rows = table[1];
        // The shared static table is changed in place; the finally puts the rows back for the
        // tests that follow in this JVM.
        table[1] = null;
        try
        {
            loadStage(1);
            teleport(400, 300);
            // 120 frames at 60 ms is about 7.2 seconds, inside the 10-second wait.
            waitFor("shots in view and wave attempts", () -> num(level(), "frameTimer") > 120, 10000);
            assertEquals(null, get(level(), "enemies"));
        }
        finally
        {
            table[1] = rows;
        }
    }

    @Test
    public void aFlowerSendsOutOneEnemyAtATime()
    {
        newGameAndArrive();
        loadStage(4);
        set(level(), "fallTimer", -1000000);
        teleport(400, 300);
        // Called on the test thread; stage 4 has two priority 32 rows, and one call must bring in
        // exactly one.
        call(level(), "spawnFlowerEnemy");
        int active = 0;
        for (Object e : enemies())
        {
            if (num(e, "priority") == 32 && num(e, "inUse") == 1)
            {
                active++;
                assertEquals(384, num(e, "x"), 4);
            }
        }
        assertEquals(1, active);
    }

    @Test
    public void aStageLoadWithAnImageStillCachedReadsTheOthersInStep()
    {
        newGameAndArrive();
        // Records each cached image's top-left pixel, clears all but image 0 and reloads, so the
        // others must each be read from their own place in the file although image 0 is skipped.
        Object[] images = (Object[]) get("SpriteMap", "mapImages");
        int[] colours = new int[images.length];
        for (int i = 0; i < images.length; i++)
        {
            colours[i] = pixel(images[i]);
            if (i > 0)
            {
                images[i] = null;
            }
        }
        call("SpriteMap", "loadPictures", (byte) 1);
        for (int i = 0; i < images.length; i++)
        {
            assertEquals("image " + i, colours[i], pixel(images[i]));
        }
    }

    private static int pixel(Object image)
    {
        int[] rgb = new int[1];
        // The MIDP getRGB arguments are the array, offset 0, scan length 1, then x 0, y 0 and a 1
        // by 1 area.
        call(image, "getRGB", rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }
}
