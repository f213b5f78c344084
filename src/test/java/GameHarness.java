/*
 * Boots the game in MicroEmulator's headless host at most once per JVM, so every test class
 * extending this one shares one running game and whatever state earlier tests left in it. The
 * helpers get, set, num and call reach fields and methods by name through the current loader,
 * which restart swaps for the new MIDlet's, so the shortcuts built on them see the new classes
 * after a restart. The game runs on its own thread at about one frame per 60 ms, so tests poll its
 * state with waitFor instead of stepping frames.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game inside MicroEmulator's Headless host, once per test JVM, and reaches its classes
 * through the MIDlet's class loader: only that loader finds the game's resources.
 */
public abstract class GameHarness
{
    /**
     * These are the key codes MainCanvas reads: -2 moves the menu down and -5 selects in menuKey,
     * while in play any key but -6 and -7 goes to level.handleAction.
     */
    protected static final int DOWN = -2, RIGHT = -4, FIRE = -5;
    /**
     * Null until startGame runs; every by-name lookup resolves through it, and restart replaces
     * it.
     */
    protected static ClassLoader loader;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // A later test class in the same JVM finds the game already running and reuses it.
        if (loader != null)
        {
            return;
        }
        Headless.main(new String[] { "GameMidlet" });
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The canvas helpers read GameMidlet.screen as the MainCanvas, so once it is set the game
        // objects can be reached.
        waitFor("the canvas", () -> get("GameMidlet", "screen") != null, 20000);
    }

    /** Starts the MIDlet again in the same host, as a phone would after Exit: a new class loader, the same record store. */
    protected static void restart() throws Exception
    {
        // Kept so the wait below can tell the new MIDlet from the old one, which may still be
        // current just after the call.
        ClassLoader old = loader;
        Object emulator = MIDletBridge.getMicroEmulator();
        emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
        waitFor("the new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != old, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the canvas", () -> get("GameMidlet", "screen") != null, 20000);
    }

    protected static Class<?> type(String name)
    {
        try
        {
            // Initialising here runs static initialisers inside the game's loader, so GameData's
            // tables exist before any of its fields is read.
            return Class.forName(name, true, loader);
        }
        catch (ClassNotFoundException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static Field field(Class<?> type, String name)
    {
        // Searches from the class itself up through its superclasses, so a parent's private field
        // is found and a field redeclared lower down wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException ex)
            {
            }
        }
        throw new IllegalArgumentException(type + " has no " + name);
    }

    /** A static field of a game class, or a field of a game object. */
    protected static Object get(Object classNameOrObject, String name)
    {
        try
        {
            if (classNameOrObject instanceof String)
            {
                return field(type((String) classNameOrObject), name).get(null);
            }
            return field(classNameOrObject.getClass(), name).get(classNameOrObject);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    protected static int num(Object classNameOrObject, String name)
    {
        Object value = get(classNameOrObject, name);
        // Booleans count as 1 or 0, so flags such as fadeOutDone compare like numbers; byte, short
        // and int all widen through Number.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    protected static void set(Object classNameOrObject, String name, Object value)
    {
        try
        {
            if (classNameOrObject instanceof String)
            {
                // Field.set only widens, so a short field needs a Short: an Integer there throws
                // IllegalArgumentException, which is why tests cast with (short) and (byte).
                field(type((String) classNameOrObject), name).set(null, value);
            }
            else
            {
                field(classNameOrObject.getClass(), name).set(classNameOrObject, value);
            }
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /** Calls a method by name and argument count, on a game object or a game class. */
    protected static Object call(Object classNameOrObject, String name, Object... args)
    {
        // Matches on name and argument count only, taking the first hit from the most derived
        // class up, so overloads with equal counts are not told apart; reflection unboxes and
        // widens the arguments, so an Integer fits an int parameter.
        Class<?> c = classNameOrObject instanceof String ? type((String) classNameOrObject) : classNameOrObject.getClass();
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    try
                    {
                        m.setAccessible(true);
                        return m.invoke(classNameOrObject instanceof String ? null : classNameOrObject, args);
                    }
                    catch (ReflectiveOperationException ex)
                    {
                        // An exception thrown inside the game method arrives here wrapped as an
                        // InvocationTargetException.
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    protected static void waitFor(String what, BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            // The deadline is checked only while the condition is false, so the wait fails only if
            // it is still false after millis; it retries every 5 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(5);
        }
    }

    protected static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    protected static Object canvas()
    {
        return get("GameMidlet", "screen");
    }

    protected static int screen()
    {
        return num("MainCanvas", "screen");
    }

    protected static Object level()
    {
        // MainCanvas.level is private and stays null until the first LOADING screen runs
        // loadStage.
        return get(canvas(), "level");
    }

    protected static Object player()
    {
        return get("Level", "player");
    }

    protected static Object[] enemies()
    {
        // Null on a stage whose enemyTable entry is null, as one StageFlowTest checks.
        return (Object[]) get(level(), "enemies");
    }

    protected static Vector<?> list(String name)
    {
        return (Vector<?>) get("Level", name);
    }

    /** An enemy shot that stands still where the player stands. */
    protected static void hitPlayer()
    {
        Object player = player();
        call("Level", "addEntity", num(player, "x"), num(player, "y") - 16, 28, true, 0, 0, 10, 10, 0, 7, 0,
                list("effects"), 1);
    }

    protected static byte[] saveData()
    {
        return (byte[]) get("MainCanvas", "saveData");
    }

    protected static java.util.List<String> menu()
    {
        // menuItems builds a new array on each call, so the list reflects hasGame and saveData[8]
        // as they are now.
        return java.util.Arrays.asList((String[]) call(canvas(), "menuItems"));
    }

    protected static void press(int key)
    {
        // Runs keyPressed on the test thread, not through the emulator's event queue, so its
        // effect on screen can be seen as soon as this returns.
        call(canvas(), "keyPressed", key);
    }

    protected static void release(int key)
    {
        call(canvas(), "keyReleased", key);
    }

    /** Waits for the main menu, then chooses the menu item with the given text. */
    protected static void choose(String item)
    {
        waitFor("the menu", () -> screen() == 1, 10000);
        String[] items = (String[]) call(canvas(), "menuItems");
        int index = java.util.Arrays.asList(items).indexOf(item);
        assertTrue(item + " is on the menu", index >= 0);
        // Each DOWN adds one to menuIndex modulo the item count, so index 2 from 0 takes two
        // presses and no index needs more than count minus one.
        while (num(canvas(), "menuIndex") != index)
        {
            press(DOWN);
        }
        // New game and Continue set LOADING, which the game thread then loads.
        press(FIRE);
    }

    /** Loads a stage the way the stage flow does, with the state in saveData, and waits for play. */
    protected static void loadStage(int stage)
    {
        ((byte[]) get("MainCanvas", "saveData"))[7] = (byte) stage;
        set("MainCanvas", "startNewGame", false);
        set("MainCanvas", "screen", 2);
        // Screen 9 is PLAYING, which MainCanvas.loadStage sets only at its end; checking the stage
        // too ties the wait to the stage asked for.
        waitFor("stage " + stage, () -> screen() == 9 && num(level(), "stage") == stage, 20000);
        waitFor("the player standing", () -> num(player(), "state") == 0, 20000);
    }

    /** Puts the player at x on the ground, with the camera following it. */
    protected static void teleport(int x, int cameraX)
    {
        set(player(), "x", (short) x);
        set("MapView", "cameraX", cameraX);
    }

    protected static Object enemy(int priority)
    {
        for (Object e : enemies())
        {
            // Returns the first match in table order; on stage 0 priority 5 is the row at column
            // 35, 560 pixels in.
            if (num(e, "priority") == priority)
            {
                return e;
            }
        }
        throw new IllegalArgumentException("no enemy of priority " + priority);
    }

    /** New game from the menu, then waits until the player has arrived and stands idle. */
    protected static void newGameAndArrive()
    {
        set("MainCanvas", "screen", 1);
        // Setting screen 1 first lets this start from any screen, play and game over included.
        choose("New game");
        waitFor("stage 0", () -> screen() == 9, 20000);
        waitFor("the arrival", () -> num(player(), "state") == 0, 20000);
    }
}
