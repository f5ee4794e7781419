/*
 * Plays checkers positions through the real key path: game() sets mode, turn and a chosen board on
 * the event thread, play() moves the cursor and presses 5 on each square, and the await helpers
 * poll until a move or the phone's reply has played out. Pieces are numbers: 2 is the player's man
 * moving toward lower squares, 1 the other side's man, 4 a crowned 2. The board is 64 squares in
 * rows of eight, so a diagonal step is 7 or 9 and a jump 14 or 18. After each test the @After hook
 * returns to the menu in the mode the test used.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a game rests on, played with the keys on boards set up on the phone's event thread. */
public class CheckersGameTest {
    /**
     * 53 is the character code of '5', the key play presses to select a square.
     */
    static final int FIRE = 53;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @After
    public void backToMenu() throws Exception {
        // Uses whatever gameMode the test left, so the saved game of that mode is the one cleared.
        Emulator.toMainMenu(CheckersGame.gameMode);
    }

    /** A new game in the given mode, then this board: pairs of square and piece. */
    static void game(int mode, boolean whiteTurn, int... pieces) throws Exception {
        Emulator.serially(() -> {
            CheckersGame.gameMode = mode;
            CheckersGame.enabled = true;
            CMIDlet.canvas.setState((byte) 2);
            CheckersGame.whiteTurn = whiteTurn;
            // With secondPlayerTurn true the keys, not the phone or a waiting reply, make the
            // first move.
            CheckersGame.secondPlayerTurn = true;
            CheckersGame.moveInProgress = false;
            // resetBoard runs before the fill below, so the position comes only from pieces and
            // not from the start layout.
            CMIDlet.gameData.resetBoard();
            GameCanvas.clearMessage();
            java.util.Arrays.fill(CheckersGame.board, (byte) 0);
            // pieces is read in pairs and must have even length; 44, 2, 35, 1 puts a 2 on 44 and a
            // 1 on 35.
            for (int i = 0; i < pieces.length; i += 2) {
                CheckersGame.board[pieces[i]] = (byte) pieces[i + 1];
            }
        });
    }

    /** Puts the cursor on each square in turn and presses 5 there. */
    static void play(int... squares) throws Exception {
        for (int square : squares) {
            CheckersGame.cursor = square;
            Emulator.press(FIRE);
        }
    }

    /** No move is selected, waiting or playing out. */
    static boolean settled() {
        // Both must hold: chainIndex back at 0 and moveInProgress false, else a move is still
        // being built or played out.
        return CMIDlet.gameData.chainIndex == 0 && !CheckersGame.moveInProgress;
    }

    /** The phone has replied: the square holds the piece and the player is to move again. */
    static void awaitReply(int square, int piece) throws Exception {
        // The piece alone could match while the move is still playing out, so the turn and
        // settled() are required too.
        Emulator.await("the phone's reply", () -> CheckersGame.board[square] == piece
                && CheckersGame.secondPlayerTurn && settled());
    }

    static void awaitTurn(boolean whiteTurn) throws Exception {
        Emulator.await("the move to play out", () -> CheckersGame.whiteTurn == whiteTurn
                && settled());
    }

    @Test
    public void aPlainStepIsRefusedWhileACaptureExists() throws Exception {
        // The 2 on 44 can jump the 1 on 35 to 26, so stepping the 2 on 46 to 37 must be refused
        // with message 62.
        game(2, false, 44, 2, 35, 1, 46, 2);
        play(46, 37);
        assertNotNull(GameCanvas.messageLines);
        assertEquals(CMIDlet.getString(62), String.join(" ", GameCanvas.messageLines));
        assertEquals(2, CheckersGame.board[46]);
        assertEquals(0, CheckersGame.board[37]);
        // pathSquares[1] still -1 shows the refused step never entered the path.
        assertEquals(-1, CheckersGame.pathSquares[1]);
    }

    @Test
    public void aChainOfTwoJumpsRemovesBothPieces() throws Exception {
        // 53 jumps 44 to 35, then 28 to 21, both diagonals of 9 and 7; the 1 on square 1 leaves
        // the other side a piece.
        game(2, false, 53, 2, 44, 1, 28, 1, 1, 1);
        play(53, 35, 21);
        awaitTurn(true);
        assertEquals(0, CheckersGame.board[53]);
        assertEquals(0, CheckersGame.board[44]);
        assertEquals(0, CheckersGame.board[28]);
        assertEquals(2, CheckersGame.board[21]);
    }

    @Test
    public void aManOnTheFarRowIsCrownedAndTheKingMovesBack() throws Exception {
        // The 1 on 40 gives the other side a step to 49 so play can come back to the king.
        game(2, false, 10, 2, 40, 1);
        play(10, 1);
        awaitTurn(true);
        assertEquals(4, CheckersGame.board[1]);
        play(40, 49);
        awaitTurn(false);
        // 1 to 10 is +9, backwards for a 2 man, so only a king may make it.
        play(1, 10);
        awaitTurn(true);
        assertEquals(0, CheckersGame.board[1]);
        assertEquals(4, CheckersGame.board[10]);
    }

    @Test
    public void theSideWithNoLegalMoveLosesAndOkReturnsToTheMenu() throws Exception {
        // 44 jumps 35 to 26, leaving the other side with no piece and so no move.
        game(2, false, 44, 2, 35, 1);
        play(44, 26);
        Emulator.await("the result", () -> CheckersGame.state == 2);
        assertEquals(0, CMIDlet.gameData.variant);
        // The finished game leaves nothing for loadGame(false) to load.
        assertFalse(CMIDlet.loadGame(false));
        Emulator.press(FIRE);
        Emulator.screen(0);
    }

    @Test
    public void neitherSideAbleToMoveCountsAsALossForThePlayer() throws Exception {
        // Against the phone; after 24 steps to 17 the test expects neither side to have a move and
        // the result still to be variant 0.
        game(1, false, 1, 1, 3, 1, 5, 1, 7, 1, 8, 2, 10, 2, 12, 2, 14, 2, 19, 2, 21, 2, 23, 2, 24, 2);
        play(24, 17);
        Emulator.await("the result", () -> CheckersGame.state == 2);
        assertEquals(0, CMIDlet.gameData.variant);
    }

    @Test
    public void aKingsChainDoesNotLandAgainOnASquareOfItsPath() throws Exception {
        // Chain 44 to 26 over 35, then 12 over 19; the next press on 26 would land there again
        // over the taken 19 and is not added, so pathSquares[3] stays -1, and 30 over 21 ends it.
        game(2, false, 44, 4, 35, 1, 19, 1, 21, 1);
        play(44, 26, 12, 26);
        assertEquals(-1, CheckersGame.pathSquares[3]);
        play(30);
        awaitTurn(true);
        assertEquals(4, CheckersGame.board[30]);
        for (int square : new int[] { 44, 35, 19, 21, 26, 12 }) {
            assertEquals("square " + square, 0, CheckersGame.board[square]);
        }
    }

    @Test
    public void thePhoneTakesACaptureWhenOneExists() throws Exception {
        // 44 to 35 puts the man where the 1 on 26 can jump it back to 44; the pieces on 62 and 1
        // keep both sides on the board.
        game(1, false, 44, 2, 62, 2, 26, 1, 1, 1);
        play(44, 35);
        awaitReply(44, 1);
        assertEquals(0, CheckersGame.board[35]);
        assertEquals(0, CheckersGame.board[26]);
    }

    @Test
    public void thePhoneRepliesWithALegalStepOfItsOwnAtEachLevel() throws Exception {
        // Same opening at difficulty 0, 1 and 2, each reply checked the same way.
        for (byte level = 0; level < 3; level++) {
            CheckersGame.difficulty = level;
            game(1, false);
            // game() emptied the board, so the start position is put back before the first move.
            Emulator.serially(CMIDlet.gameData::resetBoard);
            byte[] before = CheckersGame.board.clone();
            play(44, 35);
            awaitReply(35, 2);
            int from = -1, to = -1, changed = 0;
            for (int i = 0; i < 64; i++) {
                // The player's own squares are skipped, so exactly two changes must remain: the
                // phone's 1 leaving one square and arriving on another.
                if (i != 44 && i != 35 && before[i] != CheckersGame.board[i]) {
                    changed++;
                    if (before[i] == 1) from = i; else to = i;
                }
            }
            assertEquals("level " + level, 2, changed);
            assertEquals(1, CheckersGame.board[to]);
            assertTrue("a step forward, from " + from + " to " + to,
                    (to - from == 7 || to - from == 9) && Math.abs(to % 8 - from % 8) == 1);
            // The @After hook runs once per test, so each level is cleared here before the next.
            Emulator.toMainMenu(1);
        }
    }

    /** Deletes the text in the name field, then types each key, with a pause to commit the letter. */
    static void typeName(int... keys) throws Exception {
        while (MultiTapInput.getLength() > 0) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(keys);
        // Without the pause the next key could still change the last letter instead of starting a
        // new one.
        Thread.sleep(1300);
    }

    @Test
    public void againstThePhoneNameEntryThenTheBoardWithThePhoneToMoveWhenItHasTheColour() throws Exception {
        Emulator.toMainMenu(1);
        // Two right soft keys from the main menu lead to the name screen, id 15.
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
        assertEquals(15, CMIDlet.menu.screenId);
        // With no name the OK label is 0 and the right soft key leaves the screen at 15.
        typeName();
        assertEquals("OK is withheld", 0, GameCanvas.labelIndexes[1]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(15, CMIDlet.menu.screenId);
        // Multi-tap letters: 2 twice is b, 6 three times is o, giving "bo".
        typeName('2', '2', '6', '6', '6');
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("the board", () -> CMIDlet.loadState == 2 && CheckersGame.state == 1
                && CheckersGame.secondPlayerTurn && settled());
        assertEquals("bo", CMIDlet.playerNames[0]);
        assertEquals(CMIDlet.getString(47), CMIDlet.playerNames[1]);
        int moved = 0;
        // (square / 8 + square) % 2 is 1 on the squares men stand on: 40 gives 5 + 40 = 45,
        // counted, and 41 gives 46, skipped; only rows 5 to 7 are scanned.
        for (int square = 40; square < 64; square++) {
            moved += (square / 8 + square) % 2 == 1 && CheckersGame.board[square] != 2 ? 1 : 0;
        }
        // One of the player's start squares no longer holds a 2 only when whiteTurn says the phone
        // has moved.
        assertEquals("the phone moved first", CheckersGame.whiteTurn ? 1 : 0, moved);
        CheckersGame.cursor = 36;
        Emulator.press('2', '9');
        // The square reached from 36 by keys 2 then 9 differs when the board is shown turned,
        // which follows whiteTurn.
        assertEquals("turned board", CheckersGame.whiteTurn ? 35 : 37, CheckersGame.cursor);
    }

    @Test
    public void twoPlayersNameBothThenTakeTurnsOnAnUnturnedBoard() throws Exception {
        Emulator.toMainMenu(2);
        // Two players: the name screen has four rows, two of them name fields.
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.RIGHT_SOFT);
        assertEquals(4, CMIDlet.menu.itemCount);
        // One press of 2 is a and one of 3 is d.
        typeName('2');
        Emulator.press(Emulator.DOWN);
        assertEquals(2, CMIDlet.menu.selectedIndex);
        typeName('3');
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("the board", () -> CMIDlet.loadState == 2 && CheckersGame.state == 1);
        // The names are joined in sorted order, so the test passes whichever field became player
        // 0.
        assertEquals("a d", CMIDlet.playerNames[0].compareTo(CMIDlet.playerNames[1]) < 0
                ? CMIDlet.playerNames[0] + " " + CMIDlet.playerNames[1] : CMIDlet.playerNames[1] + " " + CMIDlet.playerNames[0]);
        assertFalse(CheckersGame.whiteTurn);
        play(44, 35);
        awaitTurn(true);
        play(21, 30);
        awaitTurn(false);
        assertEquals(2, CheckersGame.board[35]);
        assertEquals(1, CheckersGame.board[30]);
        CheckersGame.cursor = 36;
        Emulator.press('2');
        // On the unturned board key 2 moves the cursor up one row, 36 to 28.
        assertEquals(28, CheckersGame.cursor);
    }

    @Test
    public void theInGameMenuResumesAsksBeforeANewGameAndAQuitGameIsContinued() throws Exception {
        game(1, false);
        Emulator.serially(CMIDlet.gameData::resetBoard);
        CMIDlet.setPlayerNames("ann", CMIDlet.getString(47));
        // Difficulty 2 is set before the phone replies, so the reload below must bring back 2
        // after it is reset to 0.
        CheckersGame.difficulty = 2;
        play(44, 35);
        awaitReply(35, 2);
        byte[] board = CheckersGame.board.clone();
        String[] names = CMIDlet.playerNames.clone();

        // Left soft opens the in-game menu, screen 12; right soft on its first row resumes play.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(12, CMIDlet.gameData.screen.screenId);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("resumed", 1, CheckersGame.state);
        // Three rows down is options, screen 4; left soft goes back to the in-game menu.
        Emulator.press(Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT_SOFT);
        assertEquals("options", 4, CMIDlet.gameData.screen.screenId);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(12, CMIDlet.gameData.screen.screenId);
        // Two rows up asks for confirmation, screen 10, before a new game; the presses after it
        // reach the main menu.
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.RIGHT_SOFT);
        assertEquals("asks first", 10, CMIDlet.gameData.screen.screenId);
        Emulator.press(Emulator.LEFT_SOFT, Emulator.UP, Emulator.UP, Emulator.RIGHT_SOFT);
        Emulator.await("the main menu", () -> CMIDlet.loadState == 1);

        // Difficulty and board are wiped so the assertions after continuing pass only if the saved
        // game was loaded.
        CheckersGame.difficulty = 0;
        java.util.Arrays.fill(CheckersGame.board, (byte) 0);
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
        // The second row now reads string 37, offering the quit game to continue.
        assertEquals(CMIDlet.getString(37), CMIDlet.menu.items[1]);
        Emulator.press(Emulator.DOWN, Emulator.RIGHT_SOFT);
        Emulator.await("the board", () -> CMIDlet.loadState == 2 && CheckersGame.state == 1);
        assertArrayEquals(board, CheckersGame.board);
        assertArrayEquals(names, CMIDlet.playerNames);
        assertTrue(CheckersGame.secondPlayerTurn);
        assertEquals(2, CheckersGame.difficulty);
    }
}
