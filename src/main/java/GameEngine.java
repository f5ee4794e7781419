/*
 * Keeps one online match session in static fields and turns server messages into menu, canvas and
 * board changes. initialize opens the SocketClient and sets starting values; onSocketEvent then
 * handles one message per call, checking several game messages against sessionId, copying stats
 * into opponentStats and ownStats, and filling entries, items or statusText for the menus. reset
 * clears match state between games, and disconnect drops the connection before calling reset.
 * onSocketEvent does not decode until ready is set, and it clears ready and processing on its way
 * out.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Session and match state shared as static fields. onSocketEvent decodes one server message per
 * call, with the first byte choosing the handler; any Throwable during decoding, such as a
 * truncated message, is swallowed.
 */
public final class GameEngine {
    /**
     * disconnect nulls this before closing, and message 2 nulls it partway through its own
     * handling. onSocketEvent checks it only on entry.
     */
    public static SocketClient session;
    /**
     * Opponent names for the game list built by message 15. ids and flags are parallel arrays of
     * the same length, so index i in all three describes one game.
     */
    public static String[] entries;
    public static long[] ids;
    /**
     * 1 when the game's turn byte differs from the slot index of the opponent, otherwise 0.
     */
    public static byte[] flags;
    /**
     * Set when an offer is shown on screen 36 (message 20) or by notice code 8 in a lobby screen.
     * Cleared by reset and when message 3 or 4 starts the match.
     */
    public static boolean pendingFlag;
    /**
     * Line index of our own name in the ranking text built by message 16, counting the marker
     * line, or -1 when the name is absent.
     */
    public static int selectedIndex;
    /**
     * Rows of the player list from message 18. A leading "..." entry marks earlier pages, and a
     * trailing one is added when the page is full.
     */
    public static String[] items;
    /**
     * 0 means no game yet. Messages 4, 5, 8, 11 and 14 act only when their leading id equals it,
     * and message 5 swaps it for a new id.
     */
    public static long sessionId;
    /**
     * True from reset until a non-empty board arrives in message 8. Messages 3 and 4 start the
     * match only while it is set.
     */
    public static boolean active;
    /**
     * 1 after reset, 2 once message 5 swaps the id, and 0 once a board from message 8 has been
     * applied. In state 2, a board from either side is accepted.
     */
    public static byte state;
    /**
     * onSocketEvent polls every 50 ms until this is true and clears it when it returns, so it must
     * be set again before each message is decoded.
     */
    public static boolean ready;
    /**
     * True while onSocketEvent is waiting or decoding. Cleared at its end and by disconnect.
     */
    public static boolean processing;
    public static CMIDlet midlet;
    /**
     * 1 after reset and after message 1; 0 once a match offer is taken (message 20) or message 21
     * resumes. onSocketEvent reports each of its changes with sendStatus.
     */
    public static int phase;
    /**
     * Multi-line text built by message 6 (our own stats) or message 16 (a ranking). disconnect
     * nulls it.
     */
    public static String statusText;
    public static long[] opponentStats;
    public static long[] ownStats;
    /**
     * Set by messages 3, 4 and 20. Messages 20 and 21 compare names against it, ignoring case, by
     * calling toLowerCase on it.
     */
    public static String opponentName;
    /**
     * Row offset of the player page last requested. Message 18 is used only when its leading short
     * equals it, and a page with no rows moves it back by 20.
     */
    public static int offset;

    public GameEngine(CMIDlet midlet) {
        // This writes the static field, so every engine shares one midlet and the value from the
        // newest constructor wins.
        this.midlet = midlet;
    }

    /**
     * Each of opponentStats and ownStats has ten slots: index 0 takes a single byte, and indices 1
     * to count take the longs that follow. A count above 9 throws, and the catch in onSocketEvent
     * drops the rest of that message.
     */
    public final void initialize(String address) {
        session = new SocketClient(address, this);
        // ready starts false, so the first message waits in onSocketEvent until it is set.
        ready = false;
        processing = false;
        sessionId = 0L;
        active = true;
        opponentStats = new long[10];
        ownStats = new long[10];
        state = 1;
        phase = 1;
    }

    /**
     * Clears match state only. The session, statusText, opponentName and the stat arrays are kept,
     * so a new match can start on the same connection.
     */
    public static void reset() {
        sessionId = 0L;
        active = true;
        state = 1;
        GameEngine.entries = null;
        ids = null;
        pendingFlag = false;
        // The player list goes back to its first page.
        offset = 0;
        items = null;
        phase = 1;
    }

    /**
     * The field is nulled before close, so any onSocketEvent call from then on skips decoding
     * through its session check. reset runs even when closing throws.
     */
    public static void disconnect() {
        try {
            if (session != null) {
                SocketClient socketClient = session;
                session = null;
                socketClient.close();
            }
            // If close throws, statusText, ready, processing and sessionId keep their values here;
            // reset then still zeroes sessionId.
            statusText = null;
            ready = false;
            processing = false;
            sessionId = 0L;
        } catch (Exception exception) {
        }
        GameEngine.reset();
    }

    /**
     * A byte array is a server message. An empty array triggers the hello with string 0 and both
     * profile names, an Exception drops the session, and any other object is ignored. Because the
     * session is checked only on entry, a disconnect during decoding does not stop the current
     * handler.
     */
    public final void onSocketEvent(Object message) {
        if (session != null) {
            try {
                byte[] data;
                // processing stays true through both the wait and the decoding.
                processing = true;
                // The wait has no timeout. If ready is never set, this thread stays here.
                while (!ready) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception exception) {
                    }
                }
                if (!(message instanceof byte[])) {
                    if (message instanceof Exception) {
                        GameEngine.disconnect();
                    }
                } else if ((data = (byte[]) message).length == 0) {
                    session.sendHello(CMIDlet.getString(0), CMIDlet.profileNames[0], CMIDlet.profileNames[1]);
                } else {
                    // Each case reads fields in the order the server sends them. A case that stops
                    // early leaves the rest unread, and the stream is dropped after this one
                    // message.
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                    // The first byte selects the message type.
                    switch (dataInputStream.read()) {
                        // Message 1 shows screen 16 titled with string 23, then reports phase 1
                        // with sendStatus(1).
                        case 1: {
                            CMIDlet.menu.showScreen((byte) 16);
                            CMIDlet.menu.title = CMIDlet.getString(23);
                            phase = 1;
                            session.sendStatus(1);
                            break;
                        }
                        // Incoming match offer. Outside phase 1, only an offer from the opponent
                        // named in opponentName is taken, compared ignoring case. Any other is
                        // answered with sendLeave and dropped. opponentName must be non-null
                        // whenever phase is not 1.
                        case 20: {
                            long id = dataInputStream.readLong();
                            String name = dataInputStream.readUTF();
                            if (phase != 1 && !name.toLowerCase().equals(opponentName.toLowerCase())) {
                                session.sendLeave(id);
                                break;
                            }
                            // rejoin is 1 when the offer came outside phase 1, which by the check
                            // above means it is from the current opponent. In phase 1 it is 0 and
                            // the offer is new.
                            int rejoin = phase == 1 ? 0 : 1;
                            // Phase and opponentName are set before the stats are read, so a
                            // truncated offer still leaves phase 0 and the new name.
                            phase = 0;
                            session.sendStatus(0);
                            opponentName = name;
                            opponentStats = new long[10];
                            opponentStats[0] = dataInputStream.read();
                            int count = dataInputStream.read();
                            for (int i = 1; i <= count; ++i) {
                                opponentStats[i] = dataInputStream.readLong();
                            }
                            sessionId = id;
                            // A returning opponent gets the one-byte notice 8, and the canvas goes
                            // straight to state 2. A new offer is shown on screen 36, but only
                            // when loadState is 1.
                            if (rejoin != 0) {
                                byte[] reply = new byte[1];
                                reply[0] = 8;
                                if (session != null) {
                                    session.sendNotice(sessionId, reply);
                                }
                                CMIDlet.canvas.setState((byte) 2);
                            } else if (CMIDlet.loadState == 1) {
                                CMIDlet.menu.showScreen((byte) 36);
                                pendingFlag = true;
                            }
                            break;
                        }
                        case 2: {
                            // disconnect runs first, so session is null for the rest of this
                            // message and the match state has already been reset.
                            GameEngine.disconnect();
                            // In menu state 1, only screen 19 is shown and the remaining fields
                            // are not read.
                            if (CMIDlet.loadState == 1 && CMIDlet.menu.menuState == 1) {
                                CMIDlet.menu.showScreen((byte) 19);
                                break;
                            }
                            // A string is skipped, then a code byte picks the screen. Only code 5
                            // leads anywhere (screen 38).
                            dataInputStream.readUTF();
                            switch (dataInputStream.read()) {
                                case 5: {
                                    CMIDlet.menu.showScreen((byte) 38);
                                    break;
                                }
                            }
                            break;
                        }
                        case 18: {
                            // Message 18 is a page of the player list. It is used only on screens
                            // 31 and 32, and only when its leading short equals offset, so a page
                            // for any other offset is dropped.
                            if (CMIDlet.loadState != 1) break;
                            if (CMIDlet.menu.screenId != 31 && CMIDlet.menu.screenId != 32) break;
                            if (offset != dataInputStream.readShort()) break;
                            Vector vector = new Vector();
                            if (offset > 0) {
                                // Marks that earlier pages exist whenever this is not the first
                                // page.
                                vector.addElement("...");
                            }
                            long id;
                            // Records run until an id of -1. Id 0 holds exactly one player with no
                            // count short; any other id carries a short player count.
                            while ((id = dataInputStream.readLong()) != -1L) {
                                StringBuffer stringBuffer = new StringBuffer();
                                int playerCount = id == 0L ? 1 : dataInputStream.readShort();
                                while (playerCount-- > 0) {
                                    String name = dataInputStream.readUTF();
                                    // An empty name moves straight on to the next player without
                                    // reading its byte, stat count or longs.
                                    if (name.length() == 0) continue;
                                    stringBuffer.append(name).append(' ');
                                    // One byte is skipped, then the stat count is read. The first
                                    // stat is shown and the remaining count - 1 are skipped. With
                                    // a count of 3, one long is appended and two are skipped; with
                                    // 0, one long is still read.
                                    dataInputStream.read();
                                    int statCount = dataInputStream.read();
                                    stringBuffer.append(dataInputStream.readLong());
                                    while (--statCount > 0) {
                                        dataInputStream.readLong();
                                    }
                                }
                                // Each record becomes one row, to which every player adds its
                                // name, a space and its first stat.
                                vector.addElement(stringBuffer.toString());
                            }
                            // Twenty or more rows, counting a leading marker, are taken as a full
                            // page and get a trailing marker for later pages.
                            if (vector.size() >= 20) {
                                vector.addElement("...");
                                items = new String[vector.size()];
                                vector.copyInto(items);
                                CMIDlet.menu.showScreen((byte) 32);
                                break;
                            }
                            // Zero rows can only happen when offset is not positive, since a
                            // positive offset adds the leading marker.
                            if (vector.size() == 0) {
                                CMIDlet.menu.showScreen((byte) 33);
                                break;
                            }
                            // A later page with no rows holds only the leading marker, so offset
                            // steps back 20 and that page is requested again. For example, offset
                            // 40 becomes 20 and sendPlayersRequest(20, 20) is sent.
                            if (vector.size() == 1 && offset > 0) {
                                offset -= 20;
                                session.sendPlayersRequest(offset, 20);
                                break;
                            }
                            items = new String[vector.size()];
                            vector.copyInto(items);
                            CMIDlet.menu.showScreen((byte) 32);
                            break;
                        }
                        case 14: {
                            // Message 14 is ignored unless it names the current session.
                            if (sessionId != dataInputStream.readLong()) break;
                            // During a game (CheckersGame.state 1 or 3), it only shows string 60.
                            // On screens 27 or 28, it shows screen 29 and clears the match.
                            if (CheckersGame.state == 1 || CheckersGame.state == 3) {
                                GameCanvas.showMessage(CMIDlet.getString(60), GameCanvas.width - 30, 5000);
                                break;
                            }
                            if (CMIDlet.loadState != 1) break;
                            if (CMIDlet.menu.screenId != 27) {
                                if (CMIDlet.menu.screenId != 28) break;
                            }
                            CMIDlet.menu.showScreen((byte) 29);
                            GameEngine.reset();
                            break;
                        }
                        case 5: {
                            long id = dataInputStream.readLong();
                            // Message 5 moves the session to the new id that follows the matching
                            // old one, sets state 2 and clears CheckersGame.enabled.
                            if (sessionId != id) break;
                            sessionId = dataInputStream.readLong();
                            state = 2;
                            CheckersGame.enabled = false;
                            break;
                        }
                        case 3: {
                            // Message 3 reads an id, a skipped byte, a name and another skipped
                            // byte before any check is made.
                            long id = dataInputStream.readLong();
                            dataInputStream.read();
                            String name = dataInputStream.readUTF();
                            dataInputStream.read();
                            // For our own name: with no session, the id is adopted; the same id
                            // needs nothing; a different id is left with sendLeave.
                            if (name.toLowerCase().equals(CMIDlet.profileNames[0].toLowerCase())) {
                                if (sessionId == 0L) {
                                    sessionId = id;
                                    break;
                                }
                                if (sessionId == id) break;
                                session.sendLeave(id);
                                break;
                            }
                            // Any other name counts only for the current session. That player
                            // becomes player slot 1 and the opponent.
                            if (id != sessionId) break;
                            CMIDlet.playerNames[1] = name;
                            opponentName = name;
                            // Only opponentStats[1..count] are refreshed here; opponentStats[0]
                            // keeps its previous value.
                            int count = dataInputStream.read();
                            for (int i = 1; i <= count; ++i) {
                                opponentStats[i] = dataInputStream.readLong();
                            }
                            // While active, the match starts with whiteTurn false and gameMode 3.
                            // Screen 36 is left as it is. Otherwise pendingFlag is cleared, and
                            // screen 27 is shown when returnFlag is set; if not, the canvas enters
                            // state 2 unless screen 34 is open.
                            if (active) {
                                CheckersGame.whiteTurn = false;
                                CheckersGame.gameMode = 3;
                                if (CMIDlet.menu.screenId != 36) {
                                    pendingFlag = false;
                                    if (CMIDlet.menu.returnFlag) {
                                        CMIDlet.menu.showScreen((byte) 27);
                                    } else {
                                        if (CMIDlet.menu.screenId == 34) break;
                                        CMIDlet.canvas.setState((byte) 2);
                                    }
                                }
                            }
                            break;
                        }
                        case 8: {
                            // Message 8 is a board update for the current session: a skipped
                            // short, then a payload length.
                            if (sessionId != dataInputStream.readLong()) break;
                            dataInputStream.readShort();
                            short length;
                            // A negative length makes the array allocation throw, and the catch
                            // drops the message.
                            if ((length = dataInputStream.readShort()) != 0) {
                                // Any non-empty payload clears active, even when its type is not 3
                                // or the board is rejected below.
                                active = false;
                                byte[] payload = new byte[length];
                                dataInputStream.read(payload, 0, length);
                                switch (payload[0]) {
                                    case 3: {
                                        // The side byte follows the payload in the stream; it is
                                        // not part of the payload.
                                        byte side = dataInputStream.readByte();
                                        // The board is accepted when side matches whiteTurn (0
                                        // with whiteTurn true, 1 with it false) or state is 2, and
                                        // only when the length is 89: one type byte, 64 board
                                        // squares, 12 path squares and 12 captured pieces.
                                        if (!(CheckersGame.whiteTurn && side == 0 || !CheckersGame.whiteTurn && side == 1 || state == 2) || length != 89) break;
                                        for (int i = 0; i < 64; ++i) {
                                            CheckersGame.board[i] = payload[i + 1];
                                        }
                                        for (int i = 0; i < 12; ++i) {
                                            CheckersGame.pathSquares[i] = payload[i + 1 + 64];
                                        }
                                        for (int i = 0; i < 12; ++i) {
                                            CheckersGame.capturedPieces[i] = payload[i + 1 + 64 + 12];
                                        }
                                        CMIDlet.gameData.chainIndex = 0;
                                        // secondPlayerTurn is true only when the sender is the
                                        // side opposite whiteTurn and state is 2. moveInProgress
                                        // is set either way.
                                        if ((CheckersGame.whiteTurn && side == 1 || !CheckersGame.whiteTurn && side == 0) && state == 2) {
                                            CheckersGame.moveInProgress = true;
                                            CheckersGame.secondPlayerTurn = true;
                                        } else {
                                            CheckersGame.moveInProgress = true;
                                            CheckersGame.secondPlayerTurn = false;
                                        }
                                        // State 0 marks a board as applied, so later boards must
                                        // match whiteTurn again.
                                        state = 0;
                                        break;
                                    }
                                }
                                break;
                            }
                            // An empty payload resets the board and sets secondPlayerTurn to the
                            // opposite of whiteTurn, leaving active unchanged.
                            CMIDlet.gameData.resetBoard();
                            CheckersGame.secondPlayerTurn = !CheckersGame.whiteTurn;
                            break;
                        }
                        case 11: {
                            // Message 11 is a game notice for the current session: a skipped
                            // short, then a code byte choosing the action.
                            long id = dataInputStream.readLong();
                            if (sessionId != id) break;
                            dataInputStream.readShort();
                            switch (dataInputStream.readByte()) {
                                case 3: {
                                    // Code 3 opens screen 23 over the game. In state 1, a new
                                    // MenuScreen is created first and state moves to 3; in state
                                    // 3, the existing screen is reused.
                                    if (CheckersGame.state == 1) {
                                        CMIDlet.gameData.screen = new MenuScreen(CMIDlet.canvas);
                                        CMIDlet.gameData.screen.showScreen((byte) 23);
                                        CheckersGame.state = 3;
                                        break;
                                    }
                                    if (CheckersGame.state != 3) break;
                                    CMIDlet.gameData.screen.showScreen((byte) 23);
                                    break;
                                }
                                case 4: {
                                    if (CheckersGame.state != 3) break;
                                    CMIDlet.gameData.resumeGame();
                                    CMIDlet.gameData.endGame(false, (byte) 1, (byte) 0, (byte) 0);
                                    break;
                                }
                                case 5: {
                                    if (CheckersGame.state != 3) break;
                                    CMIDlet.gameData.screen.showScreen((byte) 24);
                                    break;
                                }
                                case 2: {
                                    // Code 2 carries a side byte, and nothing happens when it
                                    // equals getBaseSide().
                                    byte remoteSide = dataInputStream.readByte();
                                    byte baseSide = CheckersGame.getBaseSide();
                                    if (remoteSide == baseSide) break;
                                    if (CheckersGame.state == 3) {
                                        CMIDlet.gameData.resumeGame();
                                    }
                                    // With base side 2, the last two bytes are 1 and 0 and the
                                    // message names playerNames[1]. Otherwise they are 0 and 1,
                                    // and it names playerNames[0].
                                    CMIDlet.gameData.endGame(false, (byte) 2, baseSide == 2 ? (byte)1 : 0, baseSide == 2 ? (byte) 0 : 1);
                                    GameCanvas.showMessage(new StringBuffer().append(baseSide == 2 ? CMIDlet.playerNames[1] : CMIDlet.playerNames[0]).append(" ").append(CMIDlet.getString(38)).toString(), GameCanvas.width - 30, 5000);
                                    break;
                                }
                                // Accepted in the lobby screens 27, 28 and 34, or in game. From a
                                // game, the game screen is torn down and the menus restored before
                                // the screen check below, which is why CMIDlet.menu may need
                                // creating.
                                case 7: {
                                    if (CMIDlet.loadState == 1 && (CMIDlet.menu.screenId == 27 || CMIDlet.menu.screenId == 28 || CMIDlet.menu.screenId == 34) || CheckersGame.state == 1 || CheckersGame.state == 3) {
                                        GameEngine.reset();
                                        if (CheckersGame.state == 1 || CheckersGame.state == 3) {
                                            if (CMIDlet.gameData.screen != null) {
                                                CMIDlet.gameData.screen.reset();
                                            }
                                            CMIDlet.gameData.screen = null;
                                            if (CMIDlet.menu == null) {
                                                CMIDlet.menu = new MenuScreen(CMIDlet.canvas);
                                            }
                                            GameCanvas.dirty = true;
                                            CMIDlet.loadState = 1;
                                        }
                                        if (CMIDlet.menu.screenId == 34) {
                                            CMIDlet.menu.showScreen((byte) 37);
                                            break;
                                        }
                                        CMIDlet.menu.showScreen((byte) 29);
                                    }
                                    break;
                                }
                                case 6: {
                                    // Code 6 on screens 36 or 27 shows screen 29. During a game,
                                    // it only shows string 60.
                                    if (CMIDlet.loadState == 1 && (CMIDlet.menu.screenId == 36 || CMIDlet.menu.screenId == 27)) {
                                        CMIDlet.menu.showScreen((byte) 29);
                                        break;
                                    }
                                    if (CheckersGame.state != 1 && CheckersGame.state != 3) break;
                                    GameCanvas.showMessage(CMIDlet.getString(60), GameCanvas.width - 30, 5000);
                                    break;
                                }
                                case 8: {
                                    // Code 8 is taken on screens 27, 28 and 34 and sets
                                    // pendingFlag. On 28 and 34, it also starts the canvas in
                                    // state 2 and answers with the one-byte notice 8.
                                    if (CMIDlet.loadState != 1) break;
                                    if (CMIDlet.menu.screenId != 27) {
                                        if (CMIDlet.menu.screenId != 28) {
                                            if (CMIDlet.menu.screenId != 34) break;
                                        }
                                    }
                                    pendingFlag = true;
                                    if (CMIDlet.menu.screenId != 28) {
                                        if (CMIDlet.menu.screenId != 34) break;
                                    }
                                    CMIDlet.canvas.setState((byte) 2);
                                    byte[] reply = new byte[1];
                                    reply[0] = 8;
                                    if (session == null) break;
                                    session.sendNotice(sessionId, reply);
                                    break;
                                }
                            }
                            break;
                        }
                        case 15: {
                            // Message 15 is the list of open games, used only on screen 13 with
                            // returnIndex 2. Each game is an id, a short player count, the names
                            // and a turn byte.
                            if (CMIDlet.loadState != 1) break;
                            if (CMIDlet.menu.screenId != 13) break;
                            if (CMIDlet.menu.returnIndex != 2) break;
                            int count;
                            String[] opponents = new String[count = dataInputStream.readShort()];
                            ids = new long[count];
                            flags = new byte[count];
                            for (int i = 0; i < count; ++i) {
                                long id = dataInputStream.readLong();
                                short playerCount = dataInputStream.readShort();
                                String opponent = null;
                                int opponentIndex = -1;
                                for (int j = 0; j < playerCount; ++j) {
                                    String name = dataInputStream.readUTF();
                                    // The last name that differs from our own, ignoring case,
                                    // becomes the opponent, and its slot index is kept for the
                                    // turn flag.
                                    if (name.toLowerCase().equals(CMIDlet.profileNames[0].toLowerCase())) continue;
                                    opponent = name;
                                    opponentIndex = j;
                                }
                                int turnIndex = dataInputStream.read();
                                // A game with no other player is left with sendLeave. Lowering
                                // both count and i makes the next game reuse this slot, so kept
                                // games stay packed at the front and every game is still read. For
                                // example, with 3 games and the first skipped, slots 0 and 1 get
                                // games 2 and 3, and count ends at 2.
                                if (opponent == null || opponent.length() == 0) {
                                    session.sendLeave(id);
                                    --count;
                                    --i;
                                    continue;
                                }
                                ids[i] = id;
                                // For example, turn byte 0 with the opponent in slot 1 gives flag
                                // 1.
                                flags[i] = turnIndex != opponentIndex ? (byte) 1 : 0;
                                opponents[i] = opponent;
                            }
                            // If every game was skipped, screen 25 is shown and entries keeps its
                            // old value, while ids and flags already point at the new arrays.
                            if (count == 0) {
                                CMIDlet.menu.showScreen((byte) 25);
                                break;
                            }
                            // Compact the lists, dropping the skipped entries.
                            if (count != opponents.length) {
                                // The copy fills from the last index down, so kept games end up in
                                // reverse order. With slots 0 and 1 kept out of 3, slot 0 lands at
                                // index 1 and slot 1 at index 0.
                                String[] compactNames = new String[count];
                                long[] compactIds = new long[count];
                                byte[] compactFlags = new byte[count];
                                for (int i = 0; i < opponents.length; ++i) {
                                    if (opponents[i] == null) continue;
                                    --count;
                                    compactNames[count] = opponents[i];
                                    compactIds[count] = ids[i];
                                    compactFlags[count] = flags[i];
                                }
                                opponents = compactNames;
                                ids = compactIds;
                                flags = compactFlags;
                            }
                            // entries, ids and flags now have the same length for screen 26.
                            entries = opponents;
                            CMIDlet.menu.showScreen((byte) 26);
                            break;
                        }
                        // Exactly two slots are expected. Our own stats go to ownStats and the
                        // opponent's to opponentStats. An empty name is skipped with no stats read.
                        case 4: {
                            long id = dataInputStream.readLong();
                            if (sessionId != id) break;
                            if (dataInputStream.readShort() != 2) break;
                            // ownFirst becomes 1 when our name is in slot 0, and found counts the
                            // non-empty names. For example, our name in slot 1 leaves ownFirst 0,
                            // so whiteTurn becomes true below.
                            int ownFirst = 0;
                            int found = 0;
                            for (int slot = 0; slot < 2; ++slot) {
                                String name = dataInputStream.readUTF();
                                if (name.length() == 0) continue;
                                if (name.toLowerCase().equals(CMIDlet.profileNames[0].toLowerCase())) {
                                    ownStats[0] = dataInputStream.read();
                                    int count = dataInputStream.read();
                                    for (int i = 1; i <= count; ++i) {
                                        ownStats[i] = dataInputStream.readLong();
                                    }
                                    if (slot == 0) {
                                        ownFirst = 1;
                                    }
                                    CMIDlet.playerNames[slot] = name;
                                    ++found;
                                    continue;
                                }
                                CMIDlet.playerNames[slot] = name;
                                opponentName = name;
                                opponentStats[0] = dataInputStream.read();
                                int count = dataInputStream.read();
                                for (int i = 1; i <= count; ++i) {
                                    opponentStats[i] = dataInputStream.readLong();
                                }
                                ++found;
                            }
                            // The match starts only while active and with both slots filled. The
                            // screen choice then follows the same rules as message 3.
                            if (!(active && found == 2)) break;
                            CheckersGame.whiteTurn = ownFirst == 0;
                            CheckersGame.gameMode = 3;
                            if (CMIDlet.menu.screenId == 36) break;
                            pendingFlag = false;
                            if (CMIDlet.menu.returnFlag) {
                                CMIDlet.menu.showScreen((byte) 27);
                                break;
                            }
                            if (CMIDlet.menu.screenId == 34) break;
                            CMIDlet.canvas.setState((byte) 2);
                            break;
                        }
                        case 9: {
                            // Message 9 carries one long, which is read and ignored.
                            dataInputStream.readLong();
                            break;
                        }
                        // Only our own stats are kept. ownStats[1..4] feed the text, so a count
                        // below 4 leaves older or zero values in it.
                        case 6: {
                            // Message 6 carries one player's stats; those of any other player are
                            // dropped.
                            String name = dataInputStream.readUTF();
                            if (!name.toLowerCase().equals(CMIDlet.profileNames[0].toLowerCase())) break;
                            if (ownStats == null) {
                                ownStats = new long[10];
                            }
                            ownStats[0] = dataInputStream.read();
                            int count = dataInputStream.read();
                            for (int i = 1; i <= count; ++i) {
                                ownStats[i] = dataInputStream.readLong();
                            }
                            // The last figure is ownStats[2] - ownStats[3] - ownStats[4]; for example
                            // 10, 6 and 1 give 3.
                            statusText = CMIDlet.profileNames[0] + '\n' + CMIDlet.getString(55) + ' ' + ownStats[1] + '\n' + CMIDlet.getString(56) + ' ' + ownStats[2] + '\n' + CMIDlet.getString(57) + ' ' + ownStats[3] + '\n' + CMIDlet.getString(58) + ' ' + ownStats[4] + '\n' + CMIDlet.getString(59) + ' ' + (ownStats[2] - ownStats[3] - ownStats[4]);
                            // The null check lets the text be built with no menu. Screen 18 opens
                            // only from screen 13 with returnIndex 4.
                            if (CMIDlet.menu == null || CMIDlet.menu.screenId != 13 || CMIDlet.menu.returnIndex != 4) break;
                            CMIDlet.menu.showScreen((byte) 18);
                            break;
                        }
                        case 16: {
                            // Message 16 is a ranking, used only in menu state 9. It gives a row
                            // count, a marker index and a base rank, then a name and a long for
                            // each row.
                            if (CMIDlet.menu.menuState != 9) break;
                            GameEngine.selectedIndex = -1;
                            int count = dataInputStream.read();
                            int markerIndex = dataInputStream.read();
                            int baseRank = dataInputStream.readShort();
                            statusText = "";
                            // A marker inside the rows adds a line of its own that reads no data.
                            // For example, count 5, marker 3 and base rank 50 give 6 lines: ranks
                            // 1, 2 and 3, the marker, then 51 and 52.
                            if (markerIndex < count) {
                                ++count;
                            }
                            for (int i = 0; i < count; ++i) {
                                if (i == markerIndex) {
                                    statusText = statusText + "***" + '\n';
                                } else {
                                    StringBuffer stringBuffer = new StringBuffer();
                                    String rank = "";
                                    if (i < markerIndex) {
                                        rank = rank + (i + 1);
                                    } else {
                                        rank = rank + (baseRank + i - markerIndex);
                                    }
                                    String line = rank + ". \t";
                                    String name = dataInputStream.readUTF();
                                    line = line + name + '\t';
                                    line = line + dataInputStream.readLong();
                                    stringBuffer.append(line);
                                    statusText = statusText + stringBuffer.toString() + '\n';
                                    // selectedIndex counts lines, so a name after the marker is
                                    // one past its row number in the data.
                                    if (name.toLowerCase().equals(CMIDlet.profileNames[0].toLowerCase())) {
                                        GameEngine.selectedIndex = i;
                                    }
                                }
                            }
                            CMIDlet.menu.showScreen((byte) 17);
                            break;
                        }
                        case 21: {
                            // Message 21 carries a name. On screen 34, the name is read only when
                            // there is no session yet, and a match with opponentName shows screen
                            // 35.
                            if (CMIDlet.loadState == 1 && CMIDlet.menu.screenId == 34) {
                                if (sessionId == 0L && dataInputStream.readUTF().toLowerCase().equals(opponentName.toLowerCase())) {
                                    CMIDlet.menu.showScreen((byte) 35);
                                }
                                break;
                            }
                            // With loadState 2, a match with opponentName sends the one-byte
                            // notice 8 and returns to phase 0, reported with sendStatus(0).
                            if (CMIDlet.loadState == 2 && dataInputStream.readUTF().toLowerCase().equals(opponentName.toLowerCase())) {
                                byte[] reply = new byte[1];
                                reply[0] = 8;
                                if (session != null) {
                                    session.sendNotice(sessionId, reply);
                                }
                                phase = 0;
                                session.sendStatus(0);
                            }
                            break;
                        }
                    }
                }
            }
            catch (Throwable throwable) {
            }
        }
        // Clears ready so the next message waits again, and releases the game loop.
        ready = false;
        processing = false;
    }
}
