import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CMIDletTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startsThroughTheSplashIntoTheMainMenu() {
        MenuScreen menu = CMIDlet.stringTable;
        assertEquals(0, menu.screenId);
        for (int row = 0; row < 5; row++) {
            assertEquals(CMIDlet.getString(new int[] { 1, 3, 2, 4, 5 }[row]), menu.items[row]);
        }
    }

    @Test
    public void optionsWrittenBySaveOptionsComeBackThroughLoadOptions() {
        CMIDlet.soundLevel = 0;
        CMIDlet.profileNames[0] = "ann";
        CMIDlet.profileNames[1] = "secret";
        CMIDlet.languageCode = "en";
        CMIDlet.saveOptions();
        CMIDlet.soundLevel = 1;
        CMIDlet.profileNames[0] = CMIDlet.profileNames[1] = CMIDlet.languageCode = null;

        assertEquals(true, CMIDlet.loadOptions());
        assertEquals(0, CMIDlet.soundLevel);
        assertEquals("ann", CMIDlet.profileNames[0]);
        assertEquals("secret", CMIDlet.profileNames[1]);
        assertEquals("en", CMIDlet.languageCode);
    }
}
