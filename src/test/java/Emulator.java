import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all tests, as the README's start command does but with
 * MicroEmulator's headless launcher and the record store in memory, and drives its keys.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3;

    /**
     * Guarded by the synchronized start, so test classes in one JVM share a single MIDlet.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // Must be set before Headless.main, or AWT may try to open a window.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--device", "org/microemu/device/default/checkers.xml",
                    "--propertiesjad", "checkers.jad", "CMIDlet" });
            screen(0);
            // The menu can reach screen 0 before its rows are filled, so the wait also covers the
            // row count.
            await("the main menu's rows", () -> CMIDlet.menu.itemCount == 5);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void await(String what, Condition condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, then fails with the given description.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the menu to show this screen. */
    public static void screen(int id) throws Exception {
        await("screen " + id, () -> CMIDlet.loadState == 1 && CMIDlet.menu != null
                && CMIDlet.menu.screenId == id);
    }

    /**
     * Runs the action on the phone's event thread, where paint runs, so no paint sees it halfway,
     * and waits for it. The game loop is not paused: call it while no message is on its way.
     */
    public static void serially(Runnable action) throws Exception {
        FutureTask<Void> task = new FutureTask<>(action, null);
        CMIDlet.display.callSerially(task);
        // An exception thrown by the action comes back wrapped in ExecutionException, and a
        // stalled event thread gives TimeoutException.
        task.get(20, TimeUnit.SECONDS);
    }

    /** Back at the main menu, with no saved game in the given mode, as the in-game menu leaves it. */
    public static void toMainMenu(int mode) throws Exception {
        serially(() -> {
            CheckersGame.state = 3;
            CheckersGame.gameMode = mode;
            CMIDlet.saveGame(false);
            GameCanvas.clearMessage();
            CMIDlet.canvas.setState((byte) 1);
        });
    }

    /** Presses and releases each key, leaving the game loop time to take each one. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            CMIDlet.canvas.keyPressed(key);
            // Each pause gives the game loop time to see the key held and then released.
            Thread.sleep(120);
            CMIDlet.canvas.keyReleased(key);
            Thread.sleep(120);
        }
    }
}
