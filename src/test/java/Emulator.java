import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all tests, as the README's start command does but with
 * MicroEmulator's headless launcher and the record store in memory, and drives its keys.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3;

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--device", "org/microemu/device/default/checkers.xml",
                    "--propertiesjad", "checkers.jad", "CMIDlet" });
            await("the main menu", () -> CMIDlet.loadState == 1 && CMIDlet.stringTable != null
                    && CMIDlet.stringTable.screenId == 0 && CMIDlet.stringTable.itemCount == 5);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a condition that is read between two ticks of the game loop. */
    public static void awaitTick(String what, Condition condition) throws Exception {
        boolean[] holds = new boolean[1];
        await(what, () -> {
            paused(() -> {
                try {
                    holds[0] = condition.holds();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return holds[0];
        });
    }

    /** Runs the action while the game loop waits, through the pause the socket thread asks for. */
    public static void paused(Runnable action) throws Exception {
        // Asked again while waiting: a message the socket thread handles clears the request.
        await("the game loop to pause", () -> (GameEngine.processing = true) && GameEngine.ready);
        try {
            action.run();
        } finally {
            GameEngine.ready = false;
            GameEngine.processing = false;
        }
    }

    /** Back at the main menu, with no saved game in the given mode, as the in-game menu leaves it. */
    public static void toMainMenu(int mode) throws Exception {
        paused(() -> {
            CheckersGame.state = 3;
            CheckersGame.gameMode = mode;
            CMIDlet.saveGame(false);
            GameCanvas.clearMessage();
            CMIDlet.resources.setState((byte) 1);
        });
    }

    /** Presses and releases each key, leaving the game loop time to take each one. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            CMIDlet.resources.keyPressed(key);
            Thread.sleep(120);
            CMIDlet.resources.keyReleased(key);
            Thread.sleep(120);
        }
    }
}
