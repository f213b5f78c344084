/*
 * Checks that one enemy shot takes exactly one of the player's three hit points, with lives,
 * blinking and the HUD flag following, and that losing the last one costs a life and brings a
 * respawn at full health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Damage, the HUD and the saved health all count the same hit points, apart from the animation
 * frame.
 */
public class HitPointsTest extends GameHarness
{
    @Test
    public void anEnemyShotCostsOneHitPointThatTheHudAndTheRecordRead()
    {
        newGameAndArrive();
        Object player = player();
        hitPlayer();
        waitFor("the hit", () -> num(player, "hitPoints") == 2, 3000);
        assertEquals(2, num(player, "lives"));
        assertTrue("blinking", num(player, "busy") == 1);
        assertTrue("the HUD shows the hit", num(player, "hurt") == 1);
        // syncState(false) copies the player into saveData as the cleared-stage step does; slot 6
        // is health.
        call(level(), "syncState", false);
        assertEquals(2, ((byte[]) get("MainCanvas", "saveData"))[6]);
    }

    @Test
    public void theLastHitPointCostsALife()
    {
        newGameAndArrive();
        Object player = player();
        set(player, "hitPoints", (short) 1);
        hitPlayer();
        waitFor("the life lost", () -> num(player, "lives") == 1, 3000);
        waitFor("the respawn", () -> num(player, "hitPoints") == 3, 10000);
    }
}
