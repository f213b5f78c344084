/*
 * Three scenarios drive the canvas through its key handlers and watch the screen, the player and
 * saveData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Around play: losing, pausing and the difficulty.
 */
public class SessionTest extends GameHarness
{
    @Test
    public void theLastLifeEndsInGameOverAndTheMenu()
    {
        newGameAndArrive();
        Object player = player();
        set(player, "lives", (byte) 1);
        set(player, "hitPoints", (short) 1);
        hitPlayer();
        waitFor("game over", () -> screen() == 10, 10000);
        assertEquals(0, num(player, "lives"));
        // In GAME_OVER each tick raises wipeRow by one up to rowCount, 18 rows, and keys are
        // ignored until then.
        waitFor("the wipe", () -> num("MainCanvas", "wipeRow") >= num("MainCanvas", "rowCount"), 5000);
        press(FIRE);
        assertEquals(1, screen());
    }

    @Test
    public void pausingFreezesTheGameAndResumingGoesOn()
    {
        newGameAndArrive();
        Object player = player();
        press(RIGHT);
        // -7 pauses; tick has no PAUSED case, so level.update stops and the position and shot
        // count hold.
        press(-7);
        assertEquals(11, screen());
        int x = num(player, "x");
        int shots = list("projectiles").size();
        pause(500);
        assertEquals(x, num(player, "x"));
        assertEquals(shots, list("projectiles").size());
        press(-7);
        assertEquals(9, screen());
        // RIGHT was pressed but not released, so the player walks again once play resumes.
        waitFor("walking on", () -> num(player, "x") > x, 2000);
        release(RIGHT);

        call(canvas(), "hideNotify");
        assertEquals(11, screen());
        press(-6);
        assertEquals(9, screen());
    }

    @Test
    public void theDifficultyChosenReachesTheEnemiesAndOutlastsNewGame()
    {
        set("MainCanvas", "screen", 1);
        // Selecting the difficulty steps 0 to 1, which menuItems shows as hard; from 1 it wraps to
        // -1, easy.
        choose("Difficulty: normal");
        assertEquals(1, saveData()[8]);
        assertTrue(menu().contains("Difficulty: hard"));
        newGameAndArrive();
        assertEquals(1, saveData()[8]);
        // paramTable gives priority 5 30 hit points and boss 17 600; on hard they come out 33 and
        // 1000, and on easy the boss has 200.
        assertEquals(33, num(enemy(5), "hitPoints"));
        assertEquals(1000, num(enemy(17), "hitPoints"));
        set("MainCanvas", "screen", 1);
        choose("Difficulty: hard");
        assertEquals(-1, saveData()[8]);
        newGameAndArrive();
        assertEquals(200, num(enemy(17), "hitPoints"));
    }
}
