/*
 * Boots the game once in a headless MicroEmulator and then drives it only through reflection:
 * field, get, set and call reach private and static members, while press, drive and choose hand
 * key codes straight to the canvas. Helpers such as playLevel, campaignLevel and putCar chain
 * these steps and poll with waitFor until the game's own threads catch up. The static game, canvas
 * and loader are shared by every subclass, so tests reset the state they rely on before using it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet Game once in MicroEmulator (headless, Siemens keys, RMS in memory) and
 * reaches the game's classes through the MIDlet's own class loader.
 */
public abstract class GameHarness {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, CENTRE = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;
    static Object game;
    static Object canvas;
    static ClassLoader loader;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Static fields are shared by all subclasses, so only the first class's @BeforeClass boots
        // the emulator; later ones reuse the running MIDlet.
        if (game != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--device", "siemens/device.xml", "--appclasspath",
                "target/classes", "Game"});
        game = MIDletBridge.getCurrentMIDlet();
        // type() resolves names through this loader, so the statics read and written belong to the
        // running game's classes.
        loader = game.getClass().getClassLoader();
        canvas = get(game, "canvas");
        // Compared by identity: the boot is over when currentMenu is the menuMain array itself.
        waitFor("the main menu", () -> get(canvas, "currentMenu") == get(canvas, "menuMain"));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 10 ms for up to 20 s; a check that throws ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object st(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static void setSt(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static int stNum(String cls, String name) throws Exception {
        return ((Number) st(cls, name)).intValue();
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call with a null receiver. Methods match on name and
        // parameter count only, so callers box the exact parameter types, such as (byte) 1 or
        // (short) id, since reflection widens but never narrows primitives.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object player() throws Exception {
        return st("GameCanvas", "player");
    }

    static void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
        call(canvas, "keyReleased", key);
    }

    static boolean menuIs(String menu) throws Exception {
        // State 2 must hold too, so currentMenu pointing at the array is not enough.
        return get(canvas, "currentMenu") == get(canvas, menu) && num(canvas, "state") == 2;
    }

    /** Moves the selection to the row whose text id is given, then presses the centre key. */
    static void choose(int textId) throws Exception {
        byte[] menu = (byte[]) get(canvas, "currentMenu");
        // Rows take four bytes with the text id first; a 24-byte menu allows at most 6 DOWN
        // presses, after which CENTRE hits whatever row is selected.
        for (int i = 0; i < menu.length >> 2 && menu[(num(canvas, "selectedIndex") << 2)] != textId; i++) {
            press(DOWN);
        }
        press(CENTRE);
    }

    static void mainMenu() throws Exception {
        call(canvas, "startGame", (byte) 1, (byte) 19, true, true);
        set(canvas, "state", (byte) 2);
    }

    /** Holds the keys down for the given number of game frames. */
    static void drive(int frames, int... keys) throws Exception {
        for (int key : keys) {
            call(canvas, "keyPressed", key);
        }
        frames(frames);
        for (int key : keys) {
            call(canvas, "keyReleased", key);
        }
    }

    static void frames(int count) throws Exception {
        // A frame is taken as 60 ms of wall time, so drive(20, UP) holds the key about 1.2 s.
        Thread.sleep(count * 60L);
    }

    /** Starts a level in single-level play, past its countdown. */
    static void playLevel(int level) throws Exception {
        mainMenu();
        set(canvas, "newGameMode", false);
        call(canvas, "startGame", (byte) 4, (byte) 20, false, true);
        byte[] settings = (byte[]) get(canvas, "menuSettings");
        // Index 11 holds the level as a zero-based choice, so level 5 is stored as 4.
        settings[11] = (byte) (level - 1);
        settings[19] = 0;
        byte[] limits = (byte[]) get(player(), "reachedLevels");
        limits[0] = 10;
        limits[1] = 20;
        call(canvas, "applyChoice", false);
        startFromBriefing();
    }

    /** Puts the player's car at a place of the map, standing still, until the game's frames keep it there. */
    static void putCar(int x, int y) throws Exception {
        Object player = player();
        // World coordinates are map coordinates shifted left by 13, so x = 250 becomes 2048000.
        // The check re-places and stops the car, waits for two changes of frameTimeMillis, then
        // confirms the game kept it there, retrying until frames no longer move it.
        waitFor("the car at its place", () -> {
            set(player, "speed", (short) 0);
            set(player, "worldX", x << 13);
            set(player, "worldY", y << 13);
            set(player, "startX", x);
            set(player, "startY", y);
            for (int i = 0; i < 2; i++) {
                Object frame = st("GameCanvas", "frameTimeMillis");
                waitFor("a frame", () -> !st("GameCanvas", "frameTimeMillis").equals(frame));
            }
            return num(player, "startX") == x && num(player, "startY") == y && num(player, "speed") == 0;
        });
    }

    static String text(int id) throws Exception {
        return (String) call(type("RecordManager"), "getString", (short) id);
    }

    /** Starts a campaign level from its briefing, past its countdown. */
    static void campaignLevel(int level) throws Exception {
        mainMenu();
        set(canvas, "newGameMode", true);
        setSt("LevelMap", "levelIndex", (byte) level);
        call(player(), "setupLevel");
        startFromBriefing();
    }

    /** Opens the briefing of the chosen level and starts it, past its countdown. */
    static void startFromBriefing() throws Exception {
        call(canvas, "startGame", (byte) 7, (byte) 22, false, true);
        press(SOFT_LEFT);
        // Play has begun once state is 0 and the start banner countdown is 0.
        waitFor("the level", () -> num(canvas, "state") == 0 && stNum("GameCanvas", "bannerCountdown") == 0);
    }

    /** Plays a timed level until its clock, wound on by the given seconds, runs out; returns the failure reason. */
    static int reasonWhenTimeIsUp(int level, int seconds) throws Exception {
        playLevel(level);
        // Moves the start time back so the clock reads that many seconds gone; 121 shifts it by
        // 121000 ms.
        setSt("GameCanvas", "levelStartMillis", System.currentTimeMillis() - seconds * 1000L);
        waitFor("the time", () -> num(canvas, "state") == 2);
        return stNum("LevelMap", "lastLoaded");
    }
}
