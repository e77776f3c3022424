import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM, headless, and drives it as a player
 * does: the game's own thread paints its frames, the test presses keys.
 */
final class Game {

    /**
     * One canvas is shared by every test in the JVM.
     */
    static RaceCanvas canvas;
    /** How long the intro took with fire pressed through it */
    static long introMillis;

    /** The running game, at "Menú principal" */
    static synchronized RaceCanvas start() throws Exception {
        // synchronized with the null check, so the emulator is launched at most once.
        if (canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "target/Ducati.jad", "Ducati"});
            // the first frame is painted before any key
            await(() -> RaceCanvas.graphics != null, 100);
            canvas = (RaceCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // fire skips each intro step but the loading
            long start = System.currentTimeMillis();
            // Capped at 200 presses, about 20 s, so a stuck intro fails instead of hanging.
            for (int i = 0; i < 200 && RaceGame.screenId != 10; i++) {
                action(Canvas.FIRE);
            }
            introMillis = System.currentTimeMillis() - start;
        }
        return canvas;
    }

    /** Waits about that many frames of the game's loop */
    static void frames(int count) throws InterruptedException {
        // Assumes a 50 ms frame, about 20 frames a second.
        Thread.sleep(50L * count);
    }

    /** Waits up to that many frames for the condition */
    static void await(BooleanSupplier condition, int count) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // count frames is about count * 50 ms.
            if (i == count) throw new AssertionError("not reached in " + count + " frames");
            frames(1);
        }
    }

    /** Presses and releases a key, each held over a frame */
    static void press(int key) throws InterruptedException {
        // Held a frame each way so the game loop sees the key both down and up.
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    /** A key by its game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE */
    static void action(int gameAction) throws InterruptedException {
        // Maps the game action to this device's key code.
        press(canvas.getKeyCode(gameAction));
    }

    /** From the main menu into a practice race on that track, past the bet screen */
    static void practice(int track) throws Exception {
        action(Canvas.FIRE);
        // Screens 40 and 160 only show in some states, so fire passes them when they do.
        if (RaceGame.screenId == 40) action(Canvas.FIRE);
        action(Canvas.FIRE);
        for (int i = 0; i < track; i++) action(Canvas.RIGHT);
        action(Canvas.FIRE);
        if (RaceGame.screenId == 160) action(Canvas.FIRE);
        await(() -> RaceCanvas.state == 1, 100);
    }

    /** Puts the player on the line of the last lap, ahead of or behind the others, until the results */
    static void finish(boolean ahead) throws Exception {
        // set again until the game's own step has not overwritten it
        for (int n = 0; n < 100 && RacePhysics.laps[0] < Lookup.lapCount; n++) {
            for (int i = 1; i < 7; i++) {
                RacePhysics.laps[i] = ahead ? Lookup.lapCount - 1 : Lookup.lapCount;
                RacePhysics.distances[i] = ahead ? 0 : 1000;
            }
            RacePhysics.laps[0] = Lookup.lapCount - 1;
            // 40 units before the lap wraps, so the player crosses the line within a few steps.
            RacePhysics.distances[0] = Lookup.lapMask - 40;
            frames(2);
        }
        // Screen 100 is the results, waiting up to 300 frames.
        await(() -> RaceGame.screenId == 100, 300);
    }

    /** Holds a key down until the game has taken it */
    static void hold(int key, BooleanSupplier taken) throws InterruptedException {
        canvas.keyPressed(key);
        await(taken, 40);
        canvas.keyReleased(key);
        frames(1);
    }

    /** The saved game's fields */
    static String[] saved() throws Exception {
        // A single record of fields joined by "~". split drops trailing empty fields.
        RecordStore store = RecordStore.openRecordStore("ducatiextreme", false);
        String data = new String(store.getRecord(1));
        store.closeRecordStore();
        return data.split("~");
    }

    /** A private field of the game, where the screen alone shows it: static by class, or an object's */
    static Object field(Object owner, String name) throws Exception {
        // A Class means a static field. Any other owner is the object holding it.
        boolean isStatic = owner instanceof Class;
        Field f = (isStatic ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(isStatic ? null : owner);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields only: the target is null.
        f.set(null, value);
    }

    static Object call(Class<?> owner, String name, Object... args) throws Exception {
        // Takes the first method matching by name and argument count. Boxed ints are unboxed by
        // invoke. Static methods only.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Back to the main menu with its first item picked, as a test begins */
    static void menu() throws Exception {
        set(RaceGame.class, "inPauseMenu", false);
        // Screen 10 with item 0 is the main menu's first entry.
        call(RaceGame.class, "setScreen", 10, 0);
    }
}
