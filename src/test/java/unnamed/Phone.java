package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, as the phone does, and reads its state. The game's classes
 * are the ones MicroEmulator's MIDlet class loader loaded, so they are reached by reflection.
 */
final class Phone {
    /**
     * Negative key codes for the navigation and soft keys, passed straight to the display's key
     * events.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MIDlet midlet;

    /** Starts the MIDlet afresh; with fresh, the saved settings are wiped first. */
    static void start(boolean fresh) throws Exception {
        // Any running MIDlet is closed first, so only one game runs at a time.
        stop();
        if (fresh) {
            // With "--rms file" the record stores live under this folder. Deleting it gives the
            // state of a first start.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--rms", "file", "com.micazookmobile.MainMIDlet"});
        // The MIDlet is read right after main returns. Every other helper reaches the game through
        // it.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static void stop() throws Exception {
        // close is called only while the loop still runs. alive() needs a MIDlet, so the null
        // check comes first.
        if (midlet != null && alive()) {
            call("com.micazookmobile.MainMIDlet", midlet, "close");
        }
        midlet = null;
    }

    /** Whether the MIDlet is still running (close ends its loop). */
    static boolean alive() throws Exception {
        return ((Boolean) get("com.micazookmobile.MainMIDlet", midlet, "looping")).booleanValue();
    }

    static void press(int keyCode) {
        // A press and release together make a tap. hold is used for keys that stay down across
        // frames, such as steering.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    static void hold(int keyCode, boolean down) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (down) {
            display.keyPressed(keyCode);
        } else {
            display.keyReleased(keyCode);
        }
    }

    /** Presses the keys one after another, each handled before the next, as a player does. */
    static void keys(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            // settle waits until the key has been handled. The extra 100 ms leaves the game frames
            // to act on it before the next key.
            press(k);
            settle();
            Thread.sleep(100);
        }
    }

    /** Waits until the phone has handled the events queued so far. */
    static void settle() throws Exception {
        // The flag covers a run that notifies before the wait starts. The 20 s wait has a bound
        // and throws nothing when it runs out.
        final boolean[] done = new boolean[1];
        // callSerially runs after the events already queued, so its run marks that they are done.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                done.wait(20000);
            }
        }
    }

    /** The player's car in the race shown now. */
    static Object car() throws Exception {
        // The player's car is always at index 0 of the cars.
        return ((Object[]) get("RaceScene", screen(), "cars"))[0];
    }

    /**
     * Drives the player's car with the keys, steering toward where() until done() or the time is
     * up; returns whether done() was reached. Up puts the throttle on and it stays on until down.
     */
    static boolean drive(Target where, Check done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int steering = 0;
        boolean throttle = false;
        try {
            // The loop ends when the race screen closes, for example on the results, and drive
            // then returns false.
            while (screenType().equals("RaceScene") && System.currentTimeMillis() < end) {
                if (done.holds()) {
                    return true;
                }
                float[] heading = (float[]) get("RaceCar", car(), "headingVector");
                float[] position = (float[]) get("RaceCar", car(), "position");
                float[] target = where.position();
                float dx = target[0] - position[0];
                float dy = target[1] - position[1];
                // The sign of cross gives the side the target is on: positive steers LEFT. The car
                // goes straight when the target is ahead and the sine of the angle is below 0.1.
                // For example, heading (1,0) and target offset (10,1) give cross 1 and size about
                // 10.05, so the car goes straight.
                float cross = heading[0] * dy - heading[1] * dx;
                float dot = heading[0] * dx + heading[1] * dy;
                float size = (float) Math.sqrt((dx * dx + dy * dy) * (heading[0] * heading[0] + heading[1] * heading[1]));
                int want = Math.abs(cross) < 0.1F * size && dot > 0 ? 0 : cross > 0 ? LEFT : RIGHT;
                if (want != steering) {
                    if (steering != 0) {
                        hold(steering, false);
                    }
                    if (want != 0) {
                        hold(want, true);
                    }
                    steering = want;
                }
                float speed = ((Float) get("RaceCar", car(), "throttle")).floatValue();
                // Full throttle is used when the target is within a sine of 0.6 ahead, or when the
                // car is slow. Up latches the throttle, so a key is sent only when the wanted
                // state changes.
                boolean full = dot > 0 && Math.abs(cross) < 0.6F * size || speed < 0.6F;
                if (full != throttle) {
                    press(full ? UP : DOWN);
                    throttle = full;
                }
                Thread.sleep(20);
            }
            return false;
        } finally {
            if (steering != 0) {
                hold(steering, false);
            }
            press(DOWN);
        }
    }

    interface Target {
        float[] position() throws Exception;
    }

    /** The checkpoint the player's car heads for. */
    static final Target NEXT_CHECKPOINT = new Target() {
        public float[] position() throws Exception {
            return (float[]) get("Waypoint", get("RaceCar", car(), "nextWaypoint"), "position");
        }
    };

    static Class type(String name) throws Exception {
        // Bare names are classes in package unnamed. They load through the MIDlet's loader, so
        // they are the running game's classes, not the test's own copies.
        return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    static Object get(String type, Object owner, String field) throws Exception {
        // getDeclaredField finds only fields declared in that class, so callers name the declaring
        // class, for example "Layer" for root.
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(String type, Object owner, String field, Object value) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static int getInt(String type, Object owner, String field) throws Exception {
        return ((Number) get(type, owner, field)).intValue();
    }

    static Object call(String type, Object owner, String method, Object... args) throws Exception {
        // The first method with that name and argument count is taken, so overloads with the same
        // count cannot be told apart. invoke unboxes the arguments.
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(type + "." + method);
    }

    /** The screen shown now. */
    static Object screen() throws Exception {
        return call("Layer", null, "current");
    }

    static String screenType() throws Exception {
        Object screen = screen();
        // When no screen is shown, "none" is returned instead of throwing.
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    /**
     * The menu shown now, told by its entries' action codes (-1 for none), marked "root:" for
     * the main menu; "none" when no menu is shown.
     */
    static String menu() throws Exception {
        if (!type("HudBar").isInstance(screen())) {
            return "none";
        }
        StringBuffer codes = new StringBuffer(((Boolean) get("Layer", screen(), "root")).booleanValue() ? "root:" : "");
        Object[] entries = (Object[]) get("HudBar", screen(), "entries");
        for (int i = 0; i < entries.length; i++) {
            // Entries that are not BaseSprites count as -1.
            codes.append(i > 0 ? "," : "").append(type("BaseSprite").isInstance(entries[i]) ? get("BaseSprite", entries[i], "code") : "-1");
        }
        return codes.toString();
    }

    static final String SOUND_PROMPT = "12,1";
    static final String MAIN_MENU = "root:-1,-1,-1,-1";

    static void waitForMenu(final String codes) throws Exception {
        waitFor("menu " + codes, 30000, new Check() {
            public boolean holds() throws Exception {
                return menu().equals(codes);
            }
        });
    }

    static void waitForScreen(final String type) throws Exception {
        waitFor(type, 30000, new Check() {
            public boolean holds() throws Exception {
                return screenType().equals(type);
            }
        });
    }

    /** Starts the game afresh, says yes to sound and waits for the main menu. */
    static void toMainMenu() throws Exception {
        start(true);
        waitForMenu(SOUND_PROMPT);
        // Fire on the prompt's first entry says yes to sound.
        keys(FIRE);
        waitForMenu(MAIN_MENU);
    }

    static final String RESULTS = "28,-1";
    /**
     * The focus positions of the entries in the play menu.
     */
    static final int CHAMPIONSHIP = 0, TIME_TRIAL = 1, QUICK_RACE = 2, NO_HINT_RACE = 3;

    /**
     * From the main menu, starts a race in the play menu's entry (the first two choose car 1 and
     * level 0 on the way) and waits for the go.
     */
    static void startRace(int playEntry) throws Exception {
        keys(FIRE);
        for (int i = 0; i < playEntry; i++) {
            keys(DOWN);
        }
        keys(FIRE);
        // Only the first two entries pass through the car and level menus, where fire takes the
        // focused car 1 and level 0.
        if (playEntry < QUICK_RACE) {
            waitForMenu("17,13,14,15,16,18,-1");
            keys(FIRE);
            waitForMenu("21,22,-1,-1");
            keys(FIRE);
            waitForMenu("-1,-1,-1,-1,-1,-1,-1");
            keys(FIRE);
        }
        waitForScreen("RaceScene");
        waitForGo();
    }

    static void waitForGo() throws Exception {
        waitFor("the go", 30000, new Check() {
            public boolean holds() throws Exception {
                // States from 4 on count as after the go.
                return getInt("RaceScene", screen(), "currentState") >= 4;
            }
        });
    }

    /** Drives the player's car round the track to the finish, then waits for the results. */
    static void driveToFinish() throws Exception {
        // The 90 s bound turns a car stuck on the track into a failure instead of a hang.
        if (!drive(NEXT_CHECKPOINT, FINISHED, 90000)) {
            throw new AssertionError("the car did not finish");
        }
        waitForMenu(RESULTS);
    }

    static final Check FINISHED = new Check() {
        public boolean holds() throws Exception {
            return ((Boolean) get("RaceCar", car(), "finished")).booleanValue();
        }
    };

    /** Whether the text holds the same glyphs as the text at that offset of the text file. */
    static boolean sameText(Object text, int offset) throws Exception {
        // ImageText(int) builds the text found at that offset. The two texts are compared glyph
        // code by glyph code.
        Object other = type("ImageText").getConstructor(int.class).newInstance(offset);
        return Arrays.equals((byte[]) get("ImageText", text, "glyphCodes"), (byte[]) get("ImageText", other, "glyphCodes"));
    }

    /** The phone pauses the MIDlet, as for an incoming call. */
    static void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    static int focus() throws Exception {
        return getInt("HudBar", screen(), "focus");
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs before the deadline is tested, so a check that already holds passes even
        // with a zero time limit.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a missing path or a plain file, so this deletes files, folders
        // and absent paths alike.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
