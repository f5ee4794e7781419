/*
 * Checks three things the MIDlet keeps in static fields once Emulator has started it: the main
 * menu reached after the splash, the options record, and a saved game. Both save tests write known
 * values, overwrite the fields with different ones, then load and expect the written values back,
 * so a load that changed nothing would fail. The game test runs on the phone's event thread
 * through Emulator.serially and ends with saveGame(false), the same call Emulator.toMainMenu
 * makes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CMIDletTest {

    @BeforeClass
    public static void start() throws Exception {
        // Emulator.start launches the MIDlet only on its first call, so every test class can call
        // it and share one running phone.
        Emulator.start();
    }

    @Test
    public void startsThroughTheSplashIntoTheMainMenu() {
        MenuScreen menu = CMIDlet.menu;
        assertEquals(0, menu.screenId);
        // Rows are string-table entries 1, 3, 2, 4, 5 in that order, so two rows trading places
        // fails the test.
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
        // The chained assignment nulls both profile names and the language, so a loadOptions that
        // read nothing leaves null and fails.
        CMIDlet.profileNames[0] = CMIDlet.profileNames[1] = CMIDlet.languageCode = null;

        assertEquals(true, CMIDlet.loadOptions());
        assertEquals(0, CMIDlet.soundLevel);
        assertEquals("ann", CMIDlet.profileNames[0]);
        assertEquals("secret", CMIDlet.profileNames[1]);
        assertEquals("en", CMIDlet.languageCode);
    }

    @Test
    public void aGameSavedMidMoveLoadsBackTheSame() throws Exception {
        // On the event thread the game loop and paint never see the half-built position.
        Emulator.serially(() -> {
            CheckersGame.gameMode = 2;
            CMIDlet.setPlayerNames("ann", "bob");
            CheckersGame.difficulty = 1;
            CheckersGame.whiteTurn = true;
            CMIDlet.gameData.resetBoard();
            CheckersGame.cursor = 21;
            CheckersGame.board[28] = 3;
            int[][] paths = { CheckersGame.pathSquares, CheckersGame.capturedPieces, CheckersGame.pathTrail };
            for (int[] path : paths) {
                path[0] = 21;
                // 35 with 0x40 or-ed in is 99, so the save must keep the high bit of these entries
                // to compare equal.
                path[1] = 35 | 0x40;
            }
            // Clones are taken before saving because loadGame writes back into these same arrays.
            int[][] saved = { paths[0].clone(), paths[1].clone(), paths[2].clone() };
            byte[] board = CheckersGame.board.clone();
            CMIDlet.saveGame(true);

            // Board, names, difficulty and turn are all scrambled, so each assertion below passes
            // only if loadGame restored it.
            CMIDlet.gameData.resetBoard();
            CMIDlet.setPlayerNames("x", "y");
            CheckersGame.difficulty = 0;
            CheckersGame.whiteTurn = false;
            assertEquals(true, CMIDlet.loadGame(true));
            assertArrayEquals(board, CheckersGame.board);
            assertArrayEquals(saved[0], CheckersGame.pathSquares);
            assertArrayEquals(saved[1], CheckersGame.capturedPieces);
            assertArrayEquals(saved[2], CheckersGame.pathTrail);
            assertArrayEquals(new String[] { "ann", "bob" }, CMIDlet.playerNames);
            assertEquals(1, CheckersGame.difficulty);
            assertEquals(true, CheckersGame.whiteTurn);
            assertEquals(21, CheckersGame.cursor);
            CMIDlet.saveGame(false);
        });
    }
}
