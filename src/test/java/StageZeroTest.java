/*
 * Drives the game through GameHarness to check that a new game reaches stage 0 with a controllable
 * player. Tests read game fields by name with num and poll them with waitFor, so each time limit
 * is an upper bound on how long a condition may take. The first test records the player's arrival
 * states, the second walks, jumps and inspects a shot, and the third walks right until the first
 * enemy's hit points drop to zero or below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A new game from the menu: stage 0 loads, the player arrives and can walk, jump and shoot.
 */
public class StageZeroTest extends GameHarness
{
    @Test
    public void newGameArrivesThroughTheDashAndStandsOnTheGround()
    {
        waitFor("the menu", () -> screen() == 1, 10000);
        choose("New game");
        waitFor("stage 0", () -> screen() == 9, 20000);
        assertEquals(0, num(level(), "stage"));
        List<Integer> states = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            int state = num(player(), "state");
            // Only changes are recorded, so repeated polls of one state collapse: 32, 32, 33
            // becomes 32, 33.
            if (states.isEmpty() || states.get(states.size() - 1) != state)
            {
                states.add(state);
            }
            // State 0 ends the arrival; if it never comes, the loop stops after 20 seconds and the
            // list assertion fails.
            if (state == 0)
            {
                break;
            }
            pause(2);
        }
        assertEquals(java.util.Arrays.asList(32, 33, 34, 35, 36, 0), states);
        // Waiting 300 ms checks that state 0 and y 212 hold steady rather than only passing
        // through.
        pause(300);
        assertEquals(0, num(player(), "state"));
        assertEquals(212, num(player(), "y"));
        assertEquals(3, num(player(), "hitPoints"));
        assertEquals(2, num(player(), "lives"));
    }

    @Test
    public void walkingJumpingAndFiringMoveThePlayerAndShoot()
    {
        newGameAndArrive();
        Object player = player();
        int x = num(player, "x");
        press(RIGHT);
        waitFor("walking", () -> num(player, "state") == 1, 2000);
        pause(600);
        release(RIGHT);
        assertTrue("walked right", num(player, "x") > x + 20);
        waitFor("idle", () -> num(player, "state") == 0, 2000);

        press(FIRE);
        waitFor("the jump", () -> num(player, "state") == 4, 2000);
        release(FIRE);
        waitFor("rising", () -> num(player, "y") < 180, 2000);
        waitFor("landing", () -> num(player, "state") == 0 && num(player, "y") == 212, 5000);

        // Each projectile is an int array read by index, and only elements 2 and 3 are checked.
        waitFor("shots", () -> !list("projectiles").isEmpty(), 2000);
        int[] shot = (int[]) list("projectiles").get(0);
        assertEquals(26, shot[2]);
        assertEquals(1, shot[3]);
    }

    @Test
    public void shotsKillTheFirstEnemy()
    {
        newGameAndArrive();
        Object enemy = enemies()[0];
        assertEquals(5, num(enemy, "priority"));
        int hitPoints = num(enemy, "hitPoints");
        press(RIGHT);
        // Only RIGHT is held, and the first enemy must lose hit points within 15 seconds.
        waitFor("the enemy hit", () -> num(enemy, "hitPoints") < hitPoints, 15000);
        waitFor("the enemy dying", () -> num(enemy, "state") == 14 || num(enemy, "state") == 15, 15000);
        release(RIGHT);
        assertTrue(num(enemy, "hitPoints") <= 0);
    }
}
