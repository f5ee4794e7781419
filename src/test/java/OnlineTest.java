/*
 * Plays the server side of the online protocol from the test: the phone is pointed at a loopback
 * ServerSocket, and each test reads the frames it sends and answers with frames built by Frame.
 * Every frame goes on the wire as a two-byte length, then a type byte, then the body; send writes
 * that form and next skips frames until one of the wanted type. The helpers build on each other:
 * toLogin reaches the log-in screen, connect accepts the socket and checks the hello, login
 * answers it, and quickMatch pairs ann with bob and opens a game. After each test the socket is
 * closed and the phone must drop its session before the menu is reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs, with this test's own socket on localhost playing the game server. */
public class OnlineTest {
    /**
     * Shared by all tests; port 0 lets the system pick a free port, read back in connect.
     */
    static ServerSocket server;
    /**
     * One connection per test, closed in disconnect.
     */
    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    /** One frame the server sends: the type byte, then what the test writes. */
    static class Frame extends DataOutputStream {
        /**
         * The type byte comes first, so bytes() returns the whole frame body without its length.
         */
        Frame(int type) throws IOException {
            super(new ByteArrayOutputStream());
            write(type);
        }

        /**
         * Rating goes first, then 3, 2, 1; the phone stores it at index 1 of its stats, as
         * quickMatch checks.
         */
        Frame stats(long rating) throws IOException {
            write(0);
            write(4);
            writeLong(rating);
            writeLong(3);
            writeLong(2);
            writeLong(1);
            return this;
        }

        byte[] bytes() {
            // out is the stream given to super, the ByteArrayOutputStream built in the
            // constructor.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @After
    public void disconnect() throws Exception {
        if (socket != null) socket.close();
        // Closing the socket must clear GameEngine.session before the menu is reset, so the next
        // test starts offline.
        Emulator.await("the phone to disconnect", () -> GameEngine.session == null);
        Emulator.toMainMenu(3);
    }

    void send(Frame frame) throws IOException {
        byte[] data = frame.bytes();
        // The length goes first as an unsigned short, the form next reads back.
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    /** The next frame the phone sends of this type, read through the length SocketClient puts first. */
    DataInputStream next(int type) throws IOException {
        while (true) {
            // Frames of any other type are read whole and dropped, so the stream stays aligned.
            byte[] frame = new byte[in.readUnsignedShort()];
            in.readFully(frame);
            if (frame[0] == type) {
                DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame));
                // Drops the type byte so the caller reads the body from its first field.
                body.read();
                return body;
            }
        }
    }

    /** Log in: the phone connects and says hello. */
    void connect() throws Exception {
        // Must be set before the key press that starts the connection.
        CMIDlet.appUrl = "socket://localhost:" + server.getLocalPort();
        Emulator.press(Emulator.RIGHT_SOFT);
        // Blocks until the phone connects.
        socket = server.accept();
        // A ten-second read timeout makes a frame that never comes fail the test instead of
        // hanging it.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream hello = next(1);
        // The hello carries a short 1, the name, the password and string 0.
        assertEquals(1, hello.readShort());
        assertEquals("ann", hello.readUTF());
        assertEquals("secret", hello.readUTF());
        assertEquals(CMIDlet.getString(0), hello.readUTF());
    }

    /** Play, Online, as ann with her password: the log-in screen. */
    void toLogin() throws Exception {
        Emulator.toMainMenu(3);
        // Fills the name and password that connect expects back in the hello.
        CMIDlet.setLabel("ann", "secret", 3);
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT_SOFT);
        Emulator.screen(14);
    }

    void login() throws Exception {
        toLogin();
        connect();
        // An empty type 1 frame accepts the log-in; the phone moves to screen 16 and sends a type
        // 17 frame whose first byte is 1.
        send(new Frame(1));
        Emulator.screen(16);
        assertEquals(1, next(17).read());
    }

    /**
     * A type 4 frame: id, a count of 2, then each name with its stats, ann rated 1200 and the
     * other 1300.
     */
    Frame match(long id, String first, String second) throws IOException {
        Frame f = new Frame(4);
        f.writeLong(id);
        f.writeShort(2);
        f.writeUTF(first);
        f.stats(first.equals("ann") ? 1200 : 1300);
        f.writeUTF(second);
        f.stats(second.equals("ann") ? 1200 : 1300);
        return f;
    }

    /**
     * A type 11 frame: id, the byte count, then the bytes.
     */
    Frame notice(long id, int... bytes) throws IOException {
        Frame f = new Frame(11);
        f.writeLong(id);
        f.writeShort(bytes.length);
        for (int b : bytes) f.write(b);
        return f;
    }

    /**
     * A type 8 frame whose 89-byte payload is 3, 64 board bytes, 12 path bytes, 12 more, and the
     * side: 1 + 64 + 12 + 12 = 89.
     */
    Frame move(long id, int side, int from, int to) throws IOException {
        Frame f = new Frame(8);
        f.writeLong(id);
        f.writeShort(0);
        f.writeShort(89);
        f.write(3);
        byte[] board = new byte[64];
        // Dark squares are those where (row + square) is odd; rows 0 to 2 hold 1 and rows 5 to 7
        // hold 2.
        for (int i = 0; i < 64; i++) board[i] = (byte) ((i / 8 + i) % 2 == 0 ? 0 : i < 24 ? 1 : i >= 40 ? 2 : 0);
        f.write(board);
        // The path is from and to, padded with -1.
        for (int i = 0; i < 12; i++) f.write(i == 0 ? from : i == 1 ? to : -1);
        for (int i = 0; i < 12; i++) f.write(-1);
        f.write(side);
        return f;
    }

    /** Quick match with bob listed first, both accepting: the game opens with bob to move. */
    void quickMatch(long id) throws Exception {
        login();
        Emulator.press(Emulator.RIGHT_SOFT);
        // Right soft asks for a quick match: a type 2 frame with byte 3.
        DataInputStream ask = next(2);
        assertEquals(3, ask.read());
        Frame own = new Frame(3);
        own.writeLong(id);
        own.write(0);
        own.writeUTF("ann");
        own.write(0);
        send(own.stats(1200));
        // bob is listed first, which puts ann second.
        send(match(id, "bob", "ann"));
        Emulator.screen(27);
        assertEquals("bob", GameEngine.opponentName);
        assertEquals(1300, GameEngine.opponentStats[1]);
        assertEquals(1200, GameEngine.ownStats[1]);
        // Accepting sends a type 6 frame with the id, a short 1 and byte 8; a notice of 8 back
        // opens the game.
        Emulator.press(Emulator.RIGHT_SOFT);
        DataInputStream accept = next(6);
        assertEquals(id, accept.readLong());
        assertEquals(1, accept.readShort());
        assertEquals(8, accept.read());
        send(notice(id, 8));
        Emulator.await("the game", () -> CMIDlet.loadState == 2 && CheckersGame.state == 1);
        assertEquals(3, CheckersGame.gameMode);
        // Listed second, ann plays with whiteTurn set.
        assertTrue("listed second", CheckersGame.whiteTurn);
    }

    @Test
    public void aNameAlreadyLoggedInIsRefusedThenLogsInOnTheNextTry() throws Exception {
        toLogin();
        connect();
        // A type 2 frame refusing the log-in sends the phone to screen 19 with no session kept.
        Frame refused = new Frame(2);
        refused.writeUTF("in use");
        refused.write(1);
        send(refused);
        Emulator.screen(19);
        assertNull(GameEngine.session);
        // The refused connection is closed before the retry, which must connect afresh.
        socket.close();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.screen(14);
        connect();
        send(new Frame(1));
        Emulator.screen(16);
        assertEquals(CMIDlet.getString(89), CMIDlet.menu.items[0]);
    }

    @Test
    public void aQuickMatchGameTakesMovesOfTheOtherSideOnlyAndSendsItsOwn() throws Exception {
        quickMatch(7);
        // The side 1 move is ann's own and must be dropped; only the side 0 move from bob is
        // applied.
        send(move(7, 1, 40, 33));
        send(move(7, 0, 44, 35));
        Emulator.await("bob's move", () -> CheckersGame.board[35] == 2 && CheckersGame.secondPlayerTurn
                && CheckersGameTest.settled());
        assertEquals("the move of our own side is dropped", 2, CheckersGame.board[40]);
        CheckersGameTest.play(21, 30);
        DataInputStream sent = next(4);
        assertEquals(7, sent.readLong());
        sent.readShort();
        assertEquals(89, sent.readShort());
        byte[] payload = new byte[89];
        sent.readFully(payload);
        assertEquals(3, payload[0]);
        // The path starts at payload offset 65, after the leading byte and 64 board bytes.
        assertArrayEquals(new byte[] { 21, 30, -1 }, java.util.Arrays.copyOfRange(payload, 65, 68));
        assertEquals(1, sent.read());
    }

    @Test
    public void theWinnerReportsTheResultThenLeavesTheSession() throws Exception {
        quickMatch(13);
        // A 1 on 21 with a 2 on 30 gives ann a jump to 39 that leaves bob no piece.
        Emulator.serially(() -> {
            java.util.Arrays.fill(CheckersGame.board, (byte) 0);
            CheckersGame.board[21] = 1;
            CheckersGame.board[30] = 2;
            CheckersGame.secondPlayerTurn = true;
        });
        CheckersGameTest.play(21, 39);
        assertEquals(13, next(4).readLong());
        // After the move frame, a type 7 result: id, a short, byte 2 and a short 1 naming ann,
        // listed second, as winner; then a type 3 frame.
        DataInputStream result = next(7);
        assertEquals(13, result.readLong());
        result.readShort();
        assertEquals(2, result.read());
        assertEquals("ann, listed second, won", 1, result.readShort());
        assertEquals(13, next(3).readLong());
        assertEquals(2, CMIDlet.gameData.variant);
    }

    @Test
    public void aDrawOfferAcceptedEndsTheGameDrawnAndANoticeForAnotherSessionIsIgnored() throws Exception {
        quickMatch(8);
        // The notice for session 9 comes first and must be ignored; only the one for 8 offers the
        // draw.
        send(notice(9, 3, 2));
        send(notice(8, 3, 2));
        Emulator.await("the offer", () -> CheckersGame.state == 3);
        assertEquals(23, CMIDlet.gameData.screen.screenId);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Accepting sends the result first, byte 2 with a short 0, then a type 6 frame with byte
        // 4.
        DataInputStream result = next(7);
        assertEquals(8, result.readLong());
        result.readShort();
        assertEquals(2, result.read());
        assertEquals(0, result.readShort());
        DataInputStream agreed = next(6);
        assertEquals(8, agreed.readLong());
        agreed.readShort();
        assertEquals(4, agreed.read());
        assertEquals(2, CheckersGame.state);
        assertEquals(1, CMIDlet.gameData.variant);
    }

    @Test
    public void theOpponentResigningWinsTheGameAndLeavingIsShown() throws Exception {
        quickMatch(10);
        // A notice of 6 shows string 60; the message is cleared so the next one can be awaited.
        send(notice(10, 6));
        Emulator.await("the notice", () -> GameCanvas.messageLines != null);
        assertEquals(CMIDlet.getString(60), String.join(" ", GameCanvas.messageLines));
        Emulator.serially(GameCanvas::clearMessage);
        // A notice of 2, 2 ends the game with variant 2 and a message naming bob.
        send(notice(10, 2, 2));
        Emulator.await("the result", () -> CheckersGame.state == 2 && GameCanvas.messageLines != null);
        assertEquals(2, CMIDlet.gameData.variant);
        assertEquals("bob " + CMIDlet.getString(38), String.join(" ", GameCanvas.messageLines));
    }

    @Test
    public void aChallengeIsAskedAndRefusedAndOursIsDeclined() throws Exception {
        login();
        // A type 20 invitation opens screen 36; left soft refuses with a type 6 frame carrying
        // byte 7.
        Frame invitation = new Frame(20);
        invitation.writeLong(11);
        invitation.writeUTF("bob");
        send(invitation.stats(1300));
        Emulator.screen(36);
        Emulator.press(Emulator.LEFT_SOFT);
        DataInputStream refused = next(6);
        assertEquals(11, refused.readLong());
        refused.readShort();
        assertEquals(7, refused.read());
        Emulator.screen(16);

        // The player list asks with a type 16 frame starting at offset 0.
        Emulator.press(Emulator.DOWN, Emulator.RIGHT_SOFT);
        DataInputStream page = next(16);
        assertEquals(0, page.readShort());
        // Type 18 list: the offset, then entries of a long, name and stats, ended by a long -1.
        Frame players = new Frame(18);
        players.writeShort(0);
        players.writeLong(0);
        players.writeUTF("bob");
        players.stats(1300);
        players.writeLong(-1);
        send(players);
        Emulator.screen(32);
        assertEquals("bob 1300", CMIDlet.menu.items[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Challenging bob sends type 2 with byte 6 and his name; a type 21 decline moves screen 34
        // to 35.
        DataInputStream challenge = next(2);
        assertEquals(6, challenge.read());
        assertEquals("bob", challenge.readUTF());
        Emulator.screen(34);
        Frame declined = new Frame(21);
        declined.writeUTF("bob");
        send(declined);
        Emulator.screen(35);
    }

    @Test
    public void aLongPlayerListIsPagedAndAPagePastTheEndStepsBack() throws Exception {
        login();
        Emulator.press(Emulator.DOWN, Emulator.RIGHT_SOFT);
        next(16);
        Frame players = new Frame(18);
        players.writeShort(0);
        // Twenty players fill a page, so a 21st row "..." asks for the next one.
        for (int i = 0; i < 20; i++) {
            players.writeLong(0);
            players.writeUTF("p" + i);
            players.stats(1000 + i);
        }
        players.writeLong(-1);
        send(players);
        Emulator.screen(32);
        assertEquals(21, CMIDlet.menu.itemCount);
        assertEquals("...", CMIDlet.menu.items[20]);
        // Up from the top wraps to the last row; choosing it asks for offset 20.
        Emulator.press(Emulator.UP, Emulator.RIGHT_SOFT);
        DataInputStream next = next(16);
        assertEquals(20, next.readShort());
        // An empty page at 20 makes the phone ask again from 0, sending a second short of 20.
        Frame empty = new Frame(18);
        empty.writeShort(20);
        empty.writeLong(-1);
        send(empty);
        DataInputStream back = next(16);
        assertEquals(0, back.readShort());
        assertEquals(20, back.readShort());
    }

    @Test
    public void myGamesListsAGameAndReopensItWithItsBoardOrShowsThereIsNone() throws Exception {
        login();
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT_SOFT);
        next(9);
        // A type 15 frame with count 0 shows screen 25, there being no games.
        Frame none = new Frame(15);
        none.writeShort(0);
        send(none);
        Emulator.screen(25);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.screen(16);

        Emulator.press(Emulator.UP, Emulator.RIGHT_SOFT);
        next(9);
        // One game: id 12, two names and a byte; the list shows screen 26 with bob first.
        Frame games = new Frame(15);
        games.writeShort(1);
        games.writeLong(12);
        games.writeShort(2);
        games.writeUTF("bob");
        games.writeUTF("ann");
        games.write(1);
        send(games);
        Emulator.screen(26);
        assertEquals("bob", CMIDlet.menu.items[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Choosing the game asks with a type 10 frame carrying its id; the phone then takes the
        // match and move frames as it does for a new game.
        assertEquals(12, next(10).readLong());
        Frame reopened = new Frame(5);
        reopened.writeLong(12);
        reopened.writeLong(12);
        send(reopened);
        send(match(12, "bob", "ann"));
        send(move(12, 0, 44, 35));
        Emulator.await("the game", () -> CMIDlet.loadState == 2 && CheckersGame.board[35] == 2
                && CheckersGameTest.settled());
        assertEquals(0, CheckersGame.board[44]);
        assertTrue("ann to move", CheckersGame.secondPlayerTurn);
    }

    @Test
    public void theRankingHighlightsOurRowAndTheStatsShowOurFigures() throws Exception {
        login();
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.RIGHT_SOFT);
        // Asking for the ranking sends a type 13 frame with byte 20.
        assertEquals(20, next(13).read());
        Frame ranking = new Frame(16);
        ranking.write(2);
        ranking.write(2);
        ranking.writeShort(1);
        ranking.writeUTF("bob");
        ranking.writeLong(1300);
        ranking.writeUTF("ann");
        ranking.writeLong(1200);
        send(ranking);
        Emulator.screen(17);
        // Row 1, ann's, is selected, and its text is position, name and rating joined by tabs.
        assertEquals(1, GameEngine.selectedIndex);
        assertEquals("2. \tann\t1200", CMIDlet.menu.textLines[1]);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.screen(16);

        Emulator.press(Emulator.DOWN, Emulator.RIGHT_SOFT);
        next(12);
        Frame stats = new Frame(6);
        stats.writeUTF("ann");
        send(stats.stats(1200));
        Emulator.screen(18);
        assertNotNull(CMIDlet.menu.textLines);
        assertEquals(CMIDlet.getString(59) + " 0", CMIDlet.menu.textLines[5]);
    }
}
