import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all tests, as the README's start command does but with
 * MicroEmulator's headless launcher and the record store in memory, and drives its keys.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = 50, DOWN = 56;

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
