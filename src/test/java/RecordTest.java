/*
 * One long test takes the record through two restarts of the MIDlet, which share the record store
 * but get fresh static state from a new class loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The record: none at first, a game written at a cleared stage and at Exit, Continue after a
 * restart, and an unreadable record.
 */
public class RecordTest extends GameHarness
{
    @Test
    public void theRecordKeepsAGameForContinueAfterExitAndARestart() throws Exception
    {
        waitFor("the menu", () -> screen() == 1, 10000);
        assertFalse("no record, no Continue", menu().contains("Continue"));

        newGameAndArrive();
        set(player(), "lives", (byte) 5);
        ((byte[]) get(player(), "slotFlags"))[2] = 1;
        // Key 42 leads straight to stage 1, so the CLEARED step raises saveData[7] and saves the
        // record with the lives and slot flags just set.
        press(42);
        waitFor("stage 1", () -> screen() == 9 && num(level(), "stage") == 1, 20000);
        set("MainCanvas", "screen", 1);
        // Exit ends the MIDlet; with GameMidlet.instance null, MainCanvas.run also leaves its
        // loop.
        choose("Exit");
        waitFor("the MIDlet ended", () -> get("GameMidlet", "instance") == null, 5000);

        restart();
        waitFor("the menu", () -> screen() == 1, 10000);
        assertEquals(1, saveData()[7]);
        choose("Continue");
        waitFor("stage 1", () -> screen() == 9 && num(level(), "stage") == 1, 20000);
        assertEquals(5, num(player(), "lives"));
        assertEquals(1, ((byte[]) get(player(), "slotFlags"))[2]);

        set("MainCanvas", "screen", 1);
        choose("Exit");
        waitFor("the MIDlet ended", () -> get("GameMidlet", "instance") == null, 5000);
        RecordStore store = RecordStore.openRecordStore("save", false);
        // Two bytes is not saveData's nine plus the game flag, so loadRecord keeps the defaults:
        // stage 0, lives 2 and no Continue.
        store.setRecord(1, new byte[] { 9, 9 }, 0, 2);
        store.closeRecordStore();
        restart();
        waitFor("the menu", () -> screen() == 1, 10000);
        assertFalse("an unreadable record leaves the defaults", menu().contains("Continue"));
        assertEquals(0, saveData()[7]);
        assertEquals(2, saveData()[5]);
    }
}
