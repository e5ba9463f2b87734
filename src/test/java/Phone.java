import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs SkiJumpMidlet in MicroEmulator in this JVM: keys in, the game's state out through the MIDlet's class loader. */
final class Phone {
    /**
     * The softkeys match GameCanvas's -6 and -7; the others are MIDP's number key codes, e.g. 53
     * is KEY_NUM5.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = 53;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int CLEAR = -8;

    static MIDlet midlet;
    /** Every jump that jump() made, in order. */
    static final java.util.List<Jump> jumps = new java.util.ArrayList<>();
    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the MIDlet with its RMS stores in a fresh home folder of this JVM. */
    static void start() throws Exception {
        // The folder is made once a JVM, so restart() reads the same record stores.
        if (System.getProperty("phone.home") == null) {
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("phone.home", home.getPath());
            // user.home points there too, so the stores of every start in this JVM share this
            // folder.
            System.setProperty("user.home", home.getPath());
        }
        // The loop waits for a new MIDlet, not the one just destroyed.
        MIDlet old = midlet;
        // Started on its own thread so this one can poll for the MIDlet.
        new Thread(() -> Headless.main(new String[]{"--rms", "file", "SkiJumpMidlet"})).start();
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == old
                || !midlet.getClass().getName().equals("SkiJumpMidlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        // The game's statics are read through the MIDlet's own loader; the same class loaded by
        // another loader has statics of its own.
        loader = midlet.getClass().getClassLoader();
        // The sound question is the first screen.
        waitUntil(() -> "Włączyć dźwięk?".equals(pageText()), 30000);
        waitIdle();
    }

    /** Ends the MIDlet as the phone would and starts it again on the same stores. */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        start();
    }

    /** Starts the MIDlet and answers the sound question, to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        key(LEFT_SOFT);
        waitMenu("Nowa gra");
    }

    /** From the main menu: a new game in this mode for one player called J, to the first hill's info. */
    static void newGame(String mode) throws Exception {
        choose("Nowa gra");
        choose(mode);
        waitMenu("Start");
        key(LEFT_SOFT);
        // Start leaves index 2, the player's row, selected when the player has no nickname; one
        // tap of 5 names J, the flag is Polska, then Start again.
        if ((Integer) call("SkiJumpMidlet.selectedMenuIndex") == 2) {
            key(LEFT_SOFT, 53, LEFT_SOFT);
            waitMenu("Polska");
            key(LEFT_SOFT);
            waitMenu("Start");
            key(LEFT_SOFT);
        }
        // uiState 1 is the first hill's info.
        waitFor("SkiJumpGame.uiState", 1);
        waitIdle();
    }

    static String pageText() {
        String[] pages = (String[]) get("SkiJumpMidlet.pageTexts");
        // pageTexts is null when no text page is shown.
        return pages == null ? null : pages[(Integer) get("SkiJumpMidlet.pageIndex")];
    }

    static void waitIdle() throws Exception {
        waitUntil(() -> {
            // Read under the lock so a frame is not half done.
            synchronized (get("GameCanvas.lock")) {
                // Idle means no transition running and no loading screen.
                return (Integer) get("SkiJumpMidlet.transitionPhase") == 0 && screenType() != 8;
            }
        }, 60000);
        // A further 100 ms settles the screen.
        Thread.sleep(100);
    }

    /** The kind of widget on screen, looking into a frame: 1 the hill, 2 menu, 4 input, 5 text, 6 table, 7 hill info, 8 loading, 9 podium. */
    static int screenType() {
        int screen = (Integer) get("SkiJumpMidlet.screenSlots", 0);
        int type = (Integer) get("SkiJumpMidlet.widgetTypes", screen);
        int child = (Integer) get("SkiJumpMidlet.childWidget", screen);
        // Type 3 is a frame; its child, if any, is the widget that counts.
        return type == 3 && child != -1 ? (Integer) get("SkiJumpMidlet.widgetTypes", child) : type;
    }

    /** What one jump came to. */
    static final class Jump {
        int distance;
        int flightDistance;
        boolean fall;
        boolean record;
        int[] notes;
    }

    /**
     * Jumps as a player would: fire on the bar, fire late in the takeoff zone when takeOff, 4 and 6 against the
     * balance meter in the air, then fire to end the jump once the notes are shown.
     */
    static Jump jump(boolean takeOff) throws Exception {
        waitFor("SkiJumpGame.phase", 1);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(FIRE);
        display.keyReleased(FIRE);
        int held = 0;
        while (getInt("SkiJumpGame.phase") < 4) {
            int start = getInt("SkiJumpGame.rangeStart");
            // Three quarters into the takeoff range, e.g. start 100 and end 200 give 175.
            int late = start + 3 * (getInt("SkiJumpGame.rangeEnd") - start) / 4;
            if (takeOff && getInt("SkiJumpGame.phase") == 2 && getInt("SkiJumpGame.jumperX") > late
                    && !(Boolean) get("SkiJumpGame.timingHit")) {
                display.keyPressed(FIRE);
                display.keyReleased(FIRE);
            }
            // Only in the air: balance above 0 holds LEFT, otherwise RIGHT.
            int steer = getInt("SkiJumpGame.phase") != 3 ? 0 : getInt("SkiJumpGame.balance") > 0 ? LEFT : RIGHT;
            // Keys change only when the steer changes, so a key stays held rather than tapped each
            // pass.
            if (steer != held) {
                if (held != 0) {
                    display.keyReleased(held);
                }
                if (steer != 0) {
                    display.keyPressed(steer);
                }
                held = steer;
            }
            Thread.sleep(5);
        }
        if (held != 0) {
            display.keyReleased(held);
        }
        // The notes get 300 ms to appear before they are read.
        Thread.sleep(300);
        Jump jump = new Jump();
        // Under the lock, all five values come from the same frame.
        synchronized (get("GameCanvas.lock")) {
            jump.distance = (Integer) call("SkiJumpGame.getDistance");
            jump.flightDistance = (Integer) call("SkiJumpGame.getFlightDistance");
            jump.fall = (Boolean) get("SkiJumpGame.fell");
            jump.record = (Boolean) get("SkiJumpGame.newRecord");
            // Copied, so the next jump cannot change the notes kept here.
            jump.notes = ((int[]) get("SkiJumpGame.judgeNotes")).clone();
        }
        jumps.add(jump);
        display.keyPressed(FIRE);
        display.keyReleased(FIRE);
        // Fire ends the jump; this waits until the hill is left.
        waitUntil(() -> screenType() != 1, 10000);
        return jump;
    }

    /**
     * Plays on with the left softkey and a jump wherever one is due, until the condition holds. Gives the screens
     * passed on the way: a table as "title:rows", a text as its text.
     */
    static java.util.List<String> play(Condition until, boolean takeOff) throws Exception {
        java.util.List<String> seen = new java.util.ArrayList<>();
        while (true) {
            waitIdle();
            if (until.holds()) {
                return seen;
            }
            int type = screenType();
            if (type == 1) {
                jump(takeOff);
                continue;
            }
            // A table is recorded as title:rows, a text page as its text, anything else as its
            // title.
            seen.add(type == 6 ? get("SkiJumpMidlet.title") + ":" + get("SkiJumpMidlet.tableRows")
                    : type == 5 ? pageText() : String.valueOf(get("SkiJumpMidlet.title")));
            key(LEFT_SOFT);
        }
    }

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // Each key waits for idle, so a press is not lost in a transition.
            waitIdle();
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(code);
            display.keyReleased(code);
            // 120 ms is more than one 83 ms frame, so each press gets a frame of its own.
            Thread.sleep(120);
        }
        waitIdle();
    }

    /** Picks the menu row with this label (rows wrap) and confirms it with the left softkey. */
    static void choose(String label) throws Exception {
        waitMenu(label);
        String[] labels = (String[]) get("SkiJumpMidlet.menuLabels");
        int target = java.util.Arrays.asList(labels).indexOf(label);
        // DOWN moves the selection until it reaches the row; rows wrap.
        while ((Integer) call("SkiJumpMidlet.selectedMenuIndex") != target) {
            key(DOWN);
        }
        key(LEFT_SOFT);
    }

    static boolean atMainMenu() {
        String[] labels = (String[]) get("SkiJumpMidlet.menuLabels");
        // Only the main menu offers Wyjście.
        return screenType() == 2 && labels != null && java.util.Arrays.asList(labels).contains("Wyjście");
    }

    static void waitMenu(String label) throws Exception {
        waitUntil(() -> {
            String[] labels = (String[]) get("SkiJumpMidlet.menuLabels");
            return labels != null && java.util.Arrays.asList(labels).contains(label);
        }, 30000);
        waitIdle();
    }

    static void waitFor(String field, Object value) throws Exception {
        // Objects.equals compares boxed values, so an int field matches an Integer value.
        waitUntil(() -> java.util.Objects.equals(get(field), value), 30000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // A timeout fails the test.
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object get(String field) {
        try {
            int dot = field.lastIndexOf('.');
            // The last dot splits the class name from the member name.
            Field f = Class.forName(field.substring(0, dot), true, loader).getDeclaredField(field.substring(dot + 1));
            f.setAccessible(true);
            // Static fields only; the target object is null.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String field, int index) {
        return java.lang.reflect.Array.get(get(field), index);
    }

    static int getInt(String field) {
        return (Integer) get(field);
    }

    static void set(String field, Object value) {
        try {
            int dot = field.lastIndexOf('.');
            Field f = Class.forName(field.substring(0, dot), true, loader).getDeclaredField(field.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game by name and number of arguments, between two of its frames. */
    static Object call(String method, Object... args) {
        // Under the lock, so the call runs between two frames.
        synchronized (get("GameCanvas.lock")) {
            return invoke(method, args);
        }
    }

    private static Object invoke(String method, Object... args) {
        try {
            int dot = method.lastIndexOf('.');
            Class<?> type = Class.forName(method.substring(0, dot), true, loader);
            for (Method m : type.getDeclaredMethods()) {
                // Matches by name and argument count only; the first such method wins.
                if (m.getName().equals(method.substring(dot + 1)) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
