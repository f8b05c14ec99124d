package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import Container.GameMIDlet;

/**
 * Starts the MIDlet in MicroEmulator's headless device (as org.microemu.app.Headless does), with its
 * record stores in a temporary folder, then holds the game thread and steps frames the way run() does.
 */
public class GameHarness {
    /**
     * Negative codes for the arrows, fire and soft keys. Digits and '*' are sent as their
     * character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static File home;
    static long now;
    public GameMIDlet midlet;
    public GameScreen2 game;

    /** Starts GameMIDlet with no record stores (a phone the game never ran on). */
    public static GameHarness startFresh() throws Exception {
        // On the first start in this JVM there is no folder yet, so there is nothing to delete.
        if (home != null) {
            // Removes the file record stores that an earlier start wrote under user.home.
            delete(new File(home, ".microemulator"));
        }
        return start();
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles() gives null for a plain file, so the recursion stops there and delete()
        // removes the file itself.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    /** Starts GameMIDlet; keeps the record stores of an earlier start in this JVM (a restart). */
    public static GameHarness start() throws Exception {
        // user.home is set once, before any emulator starts. Every start in this JVM then shares
        // one folder, which is how start() keeps the stores.
        if (home == null) {
            home = java.nio.file.Files.createTempDirectory("rms").toFile();
            System.setProperty("user.home", home.getPath());
        }
        Headless headless = new Headless();
        // Headless keeps its Common in a private field. It is read by reflection to drive the
        // emulator directly.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(headless);
        ArrayList args = new ArrayList();
        // "--rms file" keeps the record stores on disk, so a later start sees them.
        args.add("--rms");
        args.add("file");
        args.add("--usesystemclassloader");
        args.add("Container.GameMIDlet");
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        GameHarness h = new GameHarness();
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        h.midlet = (GameMIDlet) m;
        h.game = h.midlet.canvas;
        long until = System.currentTimeMillis() + 5000;
        // Sprite.game pointing at this canvas shows the game thread is running. The wait gives up
        // after 5 seconds.
        while (Sprite.game != h.game && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        // the game thread ends after its first frames; the test steps the frames
        Thread thread = h.game.gameThread;
        Field stop = GameScreen2.class.getDeclaredField("stopRequested");
        stop.setAccessible(true);
        // Once the game thread has stopped, only the test calls frame(), so the two never step the
        // world at once.
        stop.setBoolean(h.game, true);
        thread.join(5000);
        now = System.currentTimeMillis();
        return h;
    }

    /** One frame of GameScreen2.run(); the clock moves 62 ms a frame, never behind the real time. */
    public void frame() {
        // Example: with now at 1000 and real time 1030, the next frame is 1062. After a stall to
        // 1500 it is 1500.
        now = Math.max(now + 62, System.currentTimeMillis());
        game.clockBase = now;
        game.updateWorld();
        // Same order as run(): update, reset the key flags, then render.
        game.resetKeyFlags();
        game.renderFrame();
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses a key for one frame. */
    public void press(int keyCode) {
        // Down before the frame and up after it, so exactly one frame sees the key held.
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
    }

    public void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
            // A frame with the key up between presses, so n presses take 2n frames.
            frame();
        }
    }

    /** Holds a key up to n frames, or until a screen or another game state shows. */
    public void walk(int key, int n) {
        game.keyPressed(key);
        // Stops as soon as a screen opens or the state leaves the field (5), so n is an upper
        // bound.
        for (int i = 0; i < n && top() == null && game.gameState == 5; i++) {
            frame();
        }
        game.keyReleased(key);
        frame();
    }

    /** The screen on top of the screen stack, or null when the game state runs. */
    public GameScreen top() {
        int n = game.screenStack.size();
        return n == 0 ? null : (GameScreen) game.screenStack.elementAt(n - 1);
    }

    /** From the splash to the main menu. */
    public void toMainMenu() {
        // One frame for the splash, FIRE to leave it, then three frames for the main menu.
        frame();
        press(FIRE);
        frames(3);
    }
}
