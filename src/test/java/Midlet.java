import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs GloftROLE once per test JVM in headless MicroEmulator, as the README's start
 * command does, and reaches GameCanvas through the MIDlet's class loader.
 */
final class Midlet {
    /**
     * Null until start has found GameCanvas; canvas() starts the host the first time it is needed.
     */
    private static Class<?> canvas;

    static synchronized Class<?> canvas() throws Exception {
        if (canvas == null) {
            start();
        }
        return canvas;
    }

    /** Starts GloftROLE in the host, with any host options before the MIDlet's name. */
    static synchronized void start(String... options) throws Exception {
        {
            // Host options come first, then the JAD properties, then the MIDlet's name last.
            String[] args = new String[options.length + 3];
            System.arraycopy(options, 0, args, 0, options.length);
            args[options.length] = "--propertiesjad";
            args[options.length + 1] = "target/GloftROLE.jad";
            args[options.length + 2] = "GloftROLE";
            canvas = null;
            // Headless.main does not return while the MIDlet runs, so it gets its own daemon
            // thread that does not keep the JVM alive.
            Thread host = new Thread(() -> Headless.main(args));
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            // Waits up to 30 s. After an earlier run ends, the bridge may hold no MIDlet or
            // another one for a while.
            while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftROLE")) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("GloftROLE did not start");
                }
                Thread.sleep(20);
            }
            // GameCanvas is loaded through the MIDlet's own class loader. A copy from the test
            // class path would be a different class with its own static fields.
            ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            canvas = Class.forName("GameCanvas", true, loader);
            // Waits with no time limit until the MIDlet's static engine is set, so call() has an
            // instance to invoke on.
            while (field(MIDletBridge.getCurrentMIDlet().getClass(), "engine").get(null) == null) {
                Thread.sleep(20);
            }
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Reads a static field of GameCanvas by name, starting the host if needed.
     */
    static Object get(String name) throws Exception {
        return field(canvas(), name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(canvas(), name).set(null, value);
    }

    static Object engine() throws Exception {
        canvas();
        return field(MIDletBridge.getCurrentMIDlet().getClass(), "engine").get(null);
    }

    /** Calls the GameCanvas method of that name and argument count (static or on the engine). */
    static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method matching name and argument count, so overloads with the
        // same count are not told apart. For a static method, invoke ignores the engine passed as
        // the target.
        for (Method m : canvas().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(engine(), args);
            }
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    /** A new SpriteSheet of the MIDlet's class loader. */
    static Object newSheet() throws Exception {
        // Built through the same loader, so the sheet can be stored in GameCanvas's fields.
        java.lang.reflect.Constructor<?> c = Class.forName("SpriteSheet", true, canvas().getClassLoader()).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    static void setMember(Object target, String name, Object value) throws Exception {
        // Only fields declared on the target's own class are found, not inherited ones.
        field(target.getClass(), name).set(target, value);
    }

    static Object getMember(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static void press(int code) throws Exception {
        // Ensures the host is running before a key is sent.
        canvas();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) throws Exception {
        canvas();
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        // A key that ends the MIDlet (Exit, Yes) leaves no display to release it on.
        if (access != null && access.getDisplayAccess() != null) {
            access.getDisplayAccess().keyReleased(code);
        }
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Presses and releases a key, each held over a frame. */
    private static int taps;

    static void tap(int code) throws Exception {
        // The count spans the whole JVM. Once past 2000 taps, every hundredth tap throws, so a
        // runaway loop first fails at tap 2100.
        if (++taps % 100 == 0 && taps > 2000) {
            throw new AssertionError("too many key presses");
        }
        press(code);
        // Each edge is held for 150 ms so the game's frame loop sees both the press and the
        // release.
        Thread.sleep(150);
        release(code);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 10 ms and gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static boolean onScreen(int screen) throws Exception {
        // A screen id counts only while state is 5.
        return getInt("state") == 5 && getInt("screenId") == screen;
    }

    /** Passes start-up (sound prompt answered Yes, title screen) to the main menu. */
    static void toMainMenu() throws Exception {
        // Any of these states is a point this helper can steer from.
        waitFor("a menu or play", () -> getInt("state") == 5 || getInt("state") == 14 || getInt("state") == 2 || getInt("state") == 8 || getInt("state") == 4);
        if (onScreen(0)) {
            tap(FIRE);
        }
        if (getInt("state") == 14) {
            tap(FIRE);
        }
        // At most 31 steps, each a single move. FIRE closes state 8 or play with a menu mode open;
        // LEFT_SOFT opens the game menu from plain play; items 31, 33, 24 and 26 lead back; state
        // 4 is waited out; anything else backs out with RIGHT_SOFT.
        for (int i = 0; !onScreen(1); i++) {
            if (i > 30) {
                throw new AssertionError("no way back to the main menu from state " + getInt("state"));
            }
            if (getInt("state") == 2 && getInt("menuMode") != 0 || getInt("state") == 8) {
                tap(FIRE);
            } else if (getInt("state") == 2) {
                tap(LEFT_SOFT);
            } else if (onScreen(7)) {
                selectItem(31);
            } else if (onScreen(8)) {
                selectItem(33);
            } else if (onScreen(5) || onScreen(6)) {
                selectItem(getInt("screenId") == 5 ? 24 : 26);
            } else if (getInt("state") == 4) {
                Thread.sleep(500);
            } else {
                tap(RIGHT_SOFT);
            }
        }
    }

    /** Moves the menu highlight down to an item and selects it. */
    static void selectItem(int item) throws Exception {
        // Gives up after 30 DOWN taps, since the item may not be on this screen.
        for (int i = 0; getInt("itemIndex") != item; i++) {
            if (i > 30) {
                throw new AssertionError("no item " + item + " on screen " + getInt("screenId"));
            }
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Starts a level from the main menu's level list, all levels unlocked beforehand. */
    static void playLevel(int level) throws Exception {
        toMainMenu();
        set("unlockedLevels", 6);
        call("persistSettings", true);
        selectItem(3);
        selectItem(7 + level);
        waitFor("level " + level, () -> getInt("state") == 2);
        // Returns only after 1.5 s without a script screen; each screen closed pushes the end back
        // by 1 s.
        long quiet = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < quiet) {
            if (closeScriptScreen()) {
                quiet = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(20);
        }
    }

    /** Closes a message box, hint or objectives screen that a level script opened. */
    static boolean closeScriptScreen() throws Exception {
        // && binds tighter than ||, so this means state 8, or state 2 with menu mode 2.
        if (getInt("state") == 8 || getInt("state") == 2 && getInt("menuMode") == 2) {
            tap(FIRE);
            return true;
        }
        return false;
    }

    /** Waits in play, closing what the level's scripts open meanwhile. */
    static void playUntil(String what, Condition condition) throws Exception {
        waitFor(what, () -> {
            if (condition.holds()) {
                return true;
            }
            closeScriptScreen();
            return false;
        });
    }

    static int[] actor(int index) throws Exception {
        return ((int[][]) get("actors"))[index];
    }

    static int[] building(int index) throws Exception {
        return ((int[][]) get("buildings"))[index];
    }

    /** Moves the map cursor with the arrow keys to a cell. */
    static void cursorTo(int x, int y) throws Exception {
        // Buildings snap the cursor to their corner, so a blocked axis hands over to the other.
        boolean vertical = false;
        // Gives up after 61 taps.
        for (int i = 0; getInt("cursorX") != x || getInt("cursorY") != y; i++) {
            if (i > 60) {
                throw new AssertionError("cursor stuck at " + getInt("cursorX") + "," + getInt("cursorY") + " on the way to " + x + "," + y);
            }
            int dx = x - getInt("cursorX");
            int dy = y - getInt("cursorY");
            // Goes vertical once x is reached, and stays vertical while y is still off.
            vertical = dx == 0 || vertical && dy != 0;
            tap(vertical ? (dy > 0 ? DOWN : UP) : (dx > 0 ? RIGHT : LEFT));
            // If the tap did not shorten the distance on the axis just moved, the other axis is
            // tried next.
            if (vertical ? Math.abs(y - getInt("cursorY")) >= Math.abs(dy) : Math.abs(x - getInt("cursorX")) >= Math.abs(dx)) {
                vertical = !vertical;
            }
        }
    }
}
