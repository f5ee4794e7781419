/*
 * Builds and runs the game's menu and message screens. showScreen(id) records the screen id,
 * clears the previous page and then fills either a list of selectable rows or a block of wrapped
 * text, choosing soft keys and a title as it goes. Per frame, update animates text scrolling,
 * keeps the name-entry soft keys in step and times out the wait screen. paint redraws the static
 * layers into owner.backBuffer only while GameCanvas.dirty is set, then copies that buffer and
 * draws the selection, text and scroll bar over it. handleKey sends OK to selectItem, Back to
 * goBack and other keys to MultiTapInput or to moving the selection. selectItem and goBack switch
 * screens with showScreen, then set selectedIndex afterwards and send session messages through
 * GameEngine; menuState carries the sub-state that several screens read across those calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance holds the state of whichever screen is showing. Every navigation goes through
 * showScreen, which replaces rows and text but keeps title, menuState and lastSelectedIndex unless
 * a case sets them.
 */
public final class MenuScreen {

    // --- Constants ---
    private static final byte SCREEN_MAIN          = 0;
    private static final byte SCREEN_HELP          = 1;
    private static final byte SCREEN_CONTROLS      = 2;
    private static final byte SCREEN_RULES         = 3;
    private static final byte SCREEN_OPTIONS       = 4;
    private static final byte SCREEN_DIFFICULTY    = 5;
    private static final byte SCREEN_ABOUT         = 6;
    private static final byte SCREEN_EXIT_CONFIRM  = 7;
    private static final byte SCREEN_PLAY_MODE     = 8;
    private static final byte SCREEN_CONTINUE      = 9;
    private static final byte SCREEN_NEW_GAME_CONFIRM = 10;
    private static final byte SCREEN_GAME_MENU     = 12;
    private static final byte SCREEN_PLEASE_WAIT   = 13;
    private static final byte SCREEN_LOGIN         = 14;
    private static final byte SCREEN_ENTER_NAME    = 15;
    private static final byte SCREEN_ONLINE_MENU   = 16;
    private static final byte SCREEN_RANKING       = 17;
    private static final byte SCREEN_MY_STATS      = 18;
    private static final byte SCREEN_NAME_IN_USE   = 19;
    private static final byte SCREEN_TIPS          = 20;
    private static final byte SCREEN_NO_ANSWER     = 21;
    private static final byte SCREEN_DRAW_OFFERED  = 22;
    private static final byte SCREEN_DRAW_OFFER    = 23;
    private static final byte SCREEN_DRAW_DECLINED = 24;
    private static final byte SCREEN_NO_GAMES      = 25;
    private static final byte SCREEN_MY_GAMES      = 26;
    private static final byte SCREEN_MATCH_FOUND   = 27;
    private static final byte SCREEN_WAIT_START    = 28;
    private static final byte SCREEN_OPPONENT_LEFT = 29;
    private static final byte SCREEN_LANGUAGE      = 30;
    private static final byte SCREEN_LOADING_PLAYERS = 31;
    private static final byte SCREEN_PLAYERS       = 32;
    private static final byte SCREEN_NO_PLAYERS    = 33;
    private static final byte SCREEN_WAIT_ACCEPT   = 34;
    private static final byte SCREEN_CHALLENGE_DECLINED = 35;
    private static final byte SCREEN_INVITATION    = 36;
    private static final byte SCREEN_CANNOT_PLAY   = 37;
    private static final byte SCREEN_CONNECTION_CLOSED = 38;

    // scroll indicator timing
    private static final long TEXT_SCROLL_DELAY = 200;

    // --- Fields ---
    public GameCanvas owner;
    /**
     * Set first thing in showScreen, before any setText call, because setText reads it to choose
     * the ranking wrap width.
     */
    public int screenId;
    public String title = "";
    /**
     * Row labels of a list screen, or null on text screens. itemCount, not items.length, is how
     * many rows are actually filled.
     */
    public String[] items;
    public int[] itemTypes;
    public int[] itemFlags;
    /**
     * Number of rows added so far by addPage. It is 0 on text screens, which is what sends paint
     * down its text branch.
     */
    public byte itemCount;
    /**
     * Highlighted row, 0-based. When a selectItem or goBack case sets it, that happens after
     * showScreen, because showScreen resets it to 0 through clearPages.
     */
    public int selectedIndex;
    /**
     * Row that was highlighted when OK was last pressed. Several goBack cases restore it, so
     * returning to a parent menu highlights the entry that opened the child.
     */
    public int lastSelectedIndex;
    /**
     * Index of the first visible row when the list is taller than the space between topY and
     * bottomY. paint adjusts it so selectedIndex stays in view.
     */
    public int scrollOffset;
    /**
     * Top of the content area. It is only recomputed in paint while the screen is dirty, from the
     * height of the title image in use.
     */
    public int topY;
    /**
     * Lower limit for rows and text. It is 2 px above the canvas bottomY, as set in the
     * constructor.
     */
    public int bottomY;

    // text scroll
    public String[] textLines = null;
    /**
     * True for text that scrolls by itself on a timer. False text only moves when up or down is
     * pressed, and only if it is taller than the content area.
     */
    public boolean textScrollable = false;
    /**
     * Pixel offset of the text block. It is subtracted from each line's y in paint and clamped to
     * 0 up to the text height in update.
     */
    public int textScrollPos;
    /**
     * Static, so it is shared by all instances. The value is multiplied by 2 to give the pixels
     * moved per scroll step: 1 for auto-scrolling text, 4 when down is held on it, and -2 or 2
     * from the keys.
     */
    public static int scrollDirection;
    public long textTimestamp; // time of last scroll

    /**
     * Sub-state shared across screens. It chooses the PLEASE_WAIT title, the layout of ENTER_NAME,
     * and where OK and Back lead from ENTER_NAME, NEW_GAME_CONFIRM, NO_ANSWER and PLEASE_WAIT.
     * Entering ONLINE_MENU or INVITATION sets it to 0.
     */
    public byte menuState;
    /**
     * While false on the name-entry screen, keys other than OK and Back go to MultiTapInput.
     * handleKey clears it after every key.
     */
    public boolean keyPending;

    // name-entry
    public String playerName1;
    public String playerName2;
    /**
     * Online-menu row to highlight again when Back leaves PLEASE_WAIT.
     */
    public int returnIndex = 0;

    // server menu
    public long screenStartTime;
    /**
     * Set true only by the first online-menu row, just after it shows PLEASE_WAIT. Every
     * online-menu selection clears it first.
     */
    public boolean returnFlag;

    // title scroll
    public int titleScrollOffset;
    /**
     * Marquee state for a selected row too wide for its box. 0 means the text is parked at the
     * left edge, while -1 and 1 move it one pixel every second frame.
     */
    public int titleScrollDirection;
    public long titleTimestamp;

    // start of the wait shown on the challenge screen
    public long challengeStartTime;

    // language codes
    public static String[] languageCodes = {
        "en", "fr", "es", "it", "de", "ru", "ro", "pl", "sk", "nl"
    };

    /**
     * Sets dirty so the first paint rebuilds the back buffer. topY is not set here and is only
     * computed by that first paint.
     */
    public MenuScreen(GameCanvas canvas) {
        this.owner = canvas;
        this.lastSelectedIndex = 0;
        this.bottomY = GameCanvas.bottomY - 2;
        GameCanvas.dirty = true;
    }

    // --- Page management ---

    private void clearPages() {
        // Each slot is nulled before the array is dropped. The arrays are then released and the
        // count and selection go back to 0.
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                this.items[i] = null;
            }
            this.items = null;
        }
        this.itemTypes = null;
        this.itemFlags = null;
        this.itemCount = 0;
        this.selectedIndex = 0;
    }

    /**
     * Appends a row into the slots made by allocatePages; reset leaves items null, so
     * allocatePages must run first. Rows beyond the allocated size are dropped silently.
     */
    private void addPage(String text) {
        if (this.items.length <= this.itemCount) {
            return;
        }
        this.items[this.itemCount] = text;
        this.itemCount++;
    }

    /**
     * Each slot starts as an empty string and each flag gets a value from CMIDlet.nextRandom(9).
     * itemCount is left alone, so addPage fills from slot 0 after a reset.
     */
    private void allocatePages(int size) {
        this.items = new String[size];
        this.itemTypes = new int[size];
        this.itemFlags = new int[size];
        for (int i = 0; i < size; i++) {
            this.items[i] = new String();
            this.itemTypes[i] = 0;
            this.itemFlags[i] = CMIDlet.nextRandom(9);
        }
    }

    /**
     * Drops the rows and text of the previous screen and stops the title marquee. It leaves title,
     * menuState, screenId and lastSelectedIndex as they were.
     */
    public final void reset() {
        clearPages();
        clearText();
        this.scrollOffset = 0;
        this.keyPending = false;
        this.titleTimestamp = 0L;
        this.screenStartTime = 0L;
        this.titleScrollOffset = 0;
        this.titleScrollDirection = 0;
    }

    // --- showScreen ---

    public final void showScreen(byte screen) {
        // screenId is written before reset and before the switch, so setText and any nested
        // showScreen see the new screen.
        this.screenId = screen;
        reset();
        GameCanvas.dirty = true;

        switch (screen) {
            case SCREEN_MAIN:
                // Main menu rows are in the order that selectItem's menuAction switch expects: 0
                // play, 1 help, 2 options, 3 about, 4 quit.
                allocatePages(5);
                addPage(CMIDlet.getString(1));
                addPage(CMIDlet.getString(3));
                addPage(CMIDlet.getString(2));
                addPage(CMIDlet.getString(4));
                addPage(CMIDlet.getString(5));
                GameCanvas.setSoftKeys(2, 1);
                break;

            case SCREEN_HELP:
                allocatePages(3);
                addPage(CMIDlet.getString(11));
                addPage(CMIDlet.getString(12));
                addPage(CMIDlet.getString(10));
                GameCanvas.setSoftKeys(2, 5);
                title = CMIDlet.getString(3);
                break;

            case SCREEN_CONTROLS:
                setText(CMIDlet.getString(24), true);
                GameCanvas.setSoftKeys(0, 5);
                break;

            case SCREEN_RULES:
                setText(CMIDlet.getString(26), true);
                GameCanvas.setSoftKeys(0, 5);
                break;

            case SCREEN_OPTIONS:
                allocatePages(3);
                // The sound row shows string 19 followed by string 22 when soundLevel is 0 and
                // string 21 otherwise. selectItem rebuilds it in the same way after a toggle.
                addPage(new StringBuffer().append(CMIDlet.getString(19)).append(" ")
                    .append(CMIDlet.soundLevel == 0 ? CMIDlet.getString(22) : CMIDlet.getString(21)).toString());
                addPage(CMIDlet.getString(15));
                addPage(CMIDlet.getString(75));
                GameCanvas.setSoftKeys(2, 5);
                title = CMIDlet.getString(2);
                break;

            case SCREEN_DIFFICULTY:
                allocatePages(3);
                addPage(CMIDlet.getString(16));
                addPage(CMIDlet.getString(17));
                addPage(CMIDlet.getString(18));
                // Difficulty rows are indexed by CheckersGame.difficulty, so its value must stay
                // within 0-2.
                selectedIndex = CheckersGame.difficulty;
                GameCanvas.setSoftKeys(2, 5);
                break;

            case SCREEN_ABOUT:
                // The version is read from the MIDlet-Version application property and placed
                // between strings 53 and 54.
                setText(new StringBuffer().append(CMIDlet.getString(53)).append(owner.midlet.getAppProperty("MIDlet-Version"))
                    .append("\n").append(CMIDlet.getString(54)).toString(), true);
                GameCanvas.setSoftKeys(0, 5);
                break;

            case SCREEN_EXIT_CONFIRM:
                // With false, the confirmation text stays still unless it is taller than the
                // content area.
                setText(CMIDlet.getString(64), false);
                GameCanvas.setSoftKeys(3, 4);
                title = CMIDlet.getString(5);
                break;

            case SCREEN_PLAY_MODE:
                allocatePages(3);
                addPage(CMIDlet.getString(14));
                addPage(CMIDlet.getString(13));
                addPage(CMIDlet.getString(23));
                GameCanvas.setSoftKeys(2, 5);
                title = CMIDlet.getString(1);
                break;

            case SCREEN_CONTINUE:
                // A true result from loadGame(false) offers the two continue rows. Otherwise this
                // screen hands over to ENTER_NAME in the same call, so screenId ends up as
                // SCREEN_ENTER_NAME.
                if (CMIDlet.loadGame(false)) {
                    allocatePages(2);
                    addPage(CMIDlet.getString(36));
                    addPage(CMIDlet.getString(37));
                    GameCanvas.setSoftKeys(2, 5);
                    break;
                }
                CheckersGame.enabled = true;
                // Mode 1 gets the one-name layout (menuState 4) and other modes get two numbered
                // names (menuState 5). It is set before the nested showScreen because ENTER_NAME
                // builds its rows from it.
                menuState = CheckersGame.gameMode == 1 ? (byte) 4 : (byte) 5;
                showScreen(SCREEN_ENTER_NAME);
                break;

            case SCREEN_NEW_GAME_CONFIRM:
                setText(CMIDlet.getString(51), false);
                GameCanvas.setSoftKeys(3, 4);
                break;

            case SCREEN_GAME_MENU:
                // The row count encodes the variant. Online games have 5 rows, or 7 when timestamp
                // is 0 and secondPlayerTurn is true; offline games have 6. selectItem and goBack
                // recover the variant from items.length.
                if (CheckersGame.gameMode == 3) {
                    if (CMIDlet.gameData.timestamp != 0L) {
                        allocatePages(5);
                    } else {
                        allocatePages(CheckersGame.secondPlayerTurn ? 7 : 5);
                    }
                } else {
                    allocatePages(6);
                }
                addPage(CMIDlet.getString(37));
                // The 7-row menu puts strings 40 and 39 after row 0 and the 6-row menu puts string
                // 36 there. Each variant then ends with the same four rows as the main menu: 3, 2,
                // 4, 6.
                if (items.length == 7) {
                    addPage(CMIDlet.getString(40));
                    addPage(CMIDlet.getString(39));
                } else if (items.length == 6) {
                    addPage(CMIDlet.getString(36));
                }
                addPage(CMIDlet.getString(3));
                addPage(CMIDlet.getString(2));
                addPage(CMIDlet.getString(4));
                addPage(CMIDlet.getString(6));
                GameCanvas.setSoftKeys(2, 5);
                break;

            case SCREEN_PLEASE_WAIT:
                setText(CMIDlet.getString(28), false);
                GameCanvas.setSoftKeys(0, 5);
                // update compares the current time against this and moves to NO_ANSWER after 90 s
                // on this screen.
                screenStartTime = System.currentTimeMillis();
                // menuState 1 or 3 gives title string 23 and any other value gives string 50.
                // Callers that set their own title do so after this call.
                if (menuState != 1 && menuState != 3) {
                    title = CMIDlet.getString(50);
                    break;
                }
                title = CMIDlet.getString(23);
                break;

            case SCREEN_LOGIN:
                allocatePages(2);
                addPage(CMIDlet.getString(32));
                addPage(CMIDlet.getString(33));
                GameCanvas.setSoftKeys(2, 5);
                title = CMIDlet.getString(23);
                break;

            case SCREEN_ENTER_NAME:
                // Two fields (4 rows) unless menuState is 4 or 6, which edit one name (2 rows).
                // Rows 1 and 3 hold a blank label and are drawn as input fields by drawItems.
                if (menuState != 6 && menuState != 4) {
                    allocatePages(4);
                } else {
                    allocatePages(2);
                }
                // The first field's label gets a " 1" suffix only for menuState 5, the two-player
                // offline case.
                addPage(new StringBuffer().append(CMIDlet.getString(34)).append(menuState == 5 ? " 1" : "").toString());
                addPage(" ");
                // Both the live names and the snapshot used by goBack are loaded from the saved
                // labels for the current game mode.
                playerName1 = CMIDlet.playerNames[0] = CMIDlet.getLabel(CheckersGame.gameMode, 0);
                playerName2 = CMIDlet.playerNames[1] = CMIDlet.getLabel(CheckersGame.gameMode, 1);
                // The second label is string 34 plus " 2" for menuState 5, or string 35 in other
                // two-field cases such as menuState 3.
                if (menuState != 4 && menuState != 6) {
                    addPage(menuState == 5 ? new StringBuffer().append(CMIDlet.getString(34)).append(" 2").toString() : CMIDlet.getString(35));
                    addPage(" ");
                }
                // menuState 6 edits only the second name, preset to string 69 plus " 2" instead of
                // the saved label. In every other case the input starts on the first name, limited
                // to 8 characters.
                if (menuState == 6) {
                    CMIDlet.playerNames[1] = new StringBuffer().append(CMIDlet.getString(69)).append(" 2").toString();
                    MultiTapInput.init(CMIDlet.playerNames[1], 8, false);
                } else {
                    MultiTapInput.init(CMIDlet.playerNames[0], 8, false);
                }
                // Online name entry takes title string 86. Other cases keep the title left by the
                // caller, because reset does not clear it.
                if (CheckersGame.gameMode == 3 && menuState != 6) {
                    title = CMIDlet.getString(86);
                }
                GameCanvas.setSoftKeys(2, 5);
                break;

            case SCREEN_ONLINE_MENU:
                allocatePages(5);
                addPage(CMIDlet.getString(89));
                addPage(CMIDlet.getString(90));
                addPage(CMIDlet.getString(43));
                addPage(CMIDlet.getString(44));
                addPage(CMIDlet.getString(45));
                GameCanvas.setSoftKeys(2, 5);
                title = CMIDlet.getString(23);
                // Opening this menu resets GameEngine, sends status 1 when a session exists, and
                // resets menuState to 0. Callers that route here therefore lose their earlier
                // menuState.
                GameEngine.reset();
                CMIDlet.playerNames[1] = new StringBuffer().append(CMIDlet.getString(69)).append(" 2").toString();
                if (GameEngine.session != null) {
                    GameEngine.session.sendStatus(1);
                }
                CheckersGame.enabled = true;
                menuState = 0;
                break;

            case SCREEN_RANKING:
                // Ranking text is wrapped at 1000 px in setText, so each entry stays as one line
                // for drawSplitText.
                setText(GameEngine.statusText, true);
                GameCanvas.setSoftKeys(0, 5);
                title = CMIDlet.getString(44);
                break;

            case SCREEN_MY_STATS:
                setText(GameEngine.statusText, false);
                GameCanvas.setSoftKeys(0, 5);
                title = CMIDlet.getString(45);
                break;

            case SCREEN_NAME_IN_USE:
                setText(CMIDlet.getString(48), false);
                GameCanvas.setSoftKeys(8, 0);
                break;

            case SCREEN_TIPS:
                setText(CMIDlet.getString(25), true);
                GameCanvas.setSoftKeys(0, 5);
                break;

            case SCREEN_NO_ANSWER:
                if (menuState == 1) {
                    setText(CMIDlet.getString(49), false);
                } else {
                    setText(CMIDlet.getString(52), false);
                }
                GameCanvas.setSoftKeys(8, 0);
                title = CMIDlet.getString(50);
                break;

            case SCREEN_DRAW_OFFERED:
                setText(CMIDlet.getString(28), false);
                GameCanvas.setSoftKeys(0, 1);
                title = CMIDlet.getString(40);
                break;

            case SCREEN_DRAW_OFFER:
                setText(CMIDlet.getString(41), false);
                GameCanvas.setSoftKeys(3, 4);
                title = CMIDlet.getString(40);
                break;

            case SCREEN_DRAW_DECLINED:
                setText(CMIDlet.getString(42), false);
                GameCanvas.setSoftKeys(8, 0);
                title = CMIDlet.getString(40);
                break;

            case SCREEN_NO_GAMES:
                setText(CMIDlet.getString(46), false);
                GameCanvas.setSoftKeys(8, 0);
                title = CMIDlet.getString(43);
                break;

            case SCREEN_MY_GAMES:
                // Rows mirror GameEngine.entries one to one. selectItem indexes GameEngine.ids and
                // drawItems indexes GameEngine.flags with the same row number.
                allocatePages(GameEngine.entries.length);
                for (int i = 0; i < GameEngine.entries.length; i++) {
                    addPage(GameEngine.entries[i]);
                }
                GameCanvas.setSoftKeys(2, 5);
                title = CMIDlet.getString(43);
                break;

            case SCREEN_MATCH_FOUND:
                // The summary lists the opponent's name, the opponent's stats[1] and the player's
                // own stats[1], each after its label string, with blank lines between the groups.
                setText(new StringBuffer().append(CMIDlet.getString(71)).append(": ").append(GameEngine.opponentName).append('\n')
                    .append(CMIDlet.getString(55)).append(' ').append(GameEngine.opponentStats[1]).append('\n').append('\n')
                    .append(CMIDlet.getString(72)).append(' ').append(GameEngine.ownStats[1]).append('\n').append('\n')
                    .append(CMIDlet.getString(73)).toString(), false);
                GameCanvas.setSoftKeys(3, 4);
                title = CMIDlet.getString(36);
                break;

            case SCREEN_WAIT_START:
                setText(CMIDlet.getString(28), false);
                GameCanvas.setSoftKeys(0, 10);
                title = CMIDlet.getString(36);
                break;

            case SCREEN_OPPONENT_LEFT:
                setText(CMIDlet.getString(74), false);
                GameCanvas.setSoftKeys(8, 0);
                title = CMIDlet.getString(94);
                GameEngine.reset();
                break;

            case SCREEN_LANGUAGE:
                // count available languages
                {
                    // Only non-null codes become rows. Row k is the k-th non-null code and is
                    // labelled with string 76 plus that code's index in languageCodes.
                    int langCount = 0;
                    for (int i = 0; i < languageCodes.length; i++) {
                        if (languageCodes[i] != null) {
                            langCount++;
                        }
                    }
                    allocatePages(langCount);
                    int pageIdx = 0;
                    for (int i = 0; i < languageCodes.length; i++) {
                        if (languageCodes[i] != null) {
                            addPage(CMIDlet.getString(76 + i));
                            // Highlights the current language by comparing codes
                            // case-insensitively. If nothing matches, the first row stays
                            // selected.
                            if (languageCodes[i].toLowerCase().equals(CMIDlet.languageCode.toLowerCase())) {
                                selectedIndex = pageIdx;
                            }
                            pageIdx++;
                        }
                    }
                    GameCanvas.setSoftKeys(2, 5);
                }
                break;

            case SCREEN_LOADING_PLAYERS:
                setText(CMIDlet.getString(92), false);
                GameCanvas.setSoftKeys(0, 5);
                title = CMIDlet.getString(90);
                break;

            case SCREEN_PLAYERS:
                // Rows come straight from GameEngine.items. selectItem splits each one into a
                // player name or treats it as a paging entry.
                allocatePages(GameEngine.items.length);
                for (int i = 0; i < GameEngine.items.length; i++) {
                    addPage(GameEngine.items[i]);
                }
                GameCanvas.setSoftKeys(2, 5);
                title = CMIDlet.getString(90);
                break;

            case SCREEN_NO_PLAYERS:
                setText(CMIDlet.getString(104), false);
                GameCanvas.setSoftKeys(0, 5);
                title = CMIDlet.getString(90);
                break;

            case SCREEN_WAIT_ACCEPT:
                // The last wrapped line is a placeholder. paint overwrites it each frame with the
                // elapsed time counted from challengeStartTime.
                setText(new StringBuffer().append(CMIDlet.getString(28)).append('\n').append(CMIDlet.getString(97))
                    .append(GameEngine.opponentName).append("...").append('\n')
                    .append("0:1").toString(), false);
                challengeStartTime = System.currentTimeMillis();
                GameCanvas.setSoftKeys(0, 5);
                title = CMIDlet.getString(93);
                break;

            case SCREEN_CHALLENGE_DECLINED:
                setText(new StringBuffer().append(GameEngine.opponentName).append(CMIDlet.getString(98)).toString(), false);
                GameCanvas.setSoftKeys(8, 0);
                title = CMIDlet.getString(93);
                break;

            case SCREEN_INVITATION:
                setText(new StringBuffer().append(GameEngine.opponentName).append(CMIDlet.getString(100)).append(GameEngine.opponentStats[1]).append(CMIDlet.getString(101))
                    .toString(), false);
                GameCanvas.setSoftKeys(11, 12);
                title = CMIDlet.getString(94);
                menuState = 0;
                break;

            case SCREEN_CANNOT_PLAY:
                setText(new StringBuffer().append(GameEngine.opponentName).append(CMIDlet.getString(99)).toString(), false);
                GameCanvas.setSoftKeys(8, 0);
                title = CMIDlet.getString(93);
                GameEngine.reset();
                break;

            case SCREEN_CONNECTION_CLOSED:
                setText(CMIDlet.getString(88), false);
                GameCanvas.setSoftKeys(8, 0);
                break;

            default:
                break;
        }

        // Restarts the marquee delay, so a long selected row waits 1600 ms before it starts to
        // move.
        titleTimestamp = System.currentTimeMillis();
        titleScrollDirection = 0;
    }

    // --- paint ---

    public final void paint(Graphics graphics) {
        // g starts as the screen. While dirty it is switched to the back buffer, so the static
        // layers and the plain row backgrounds are drawn there once.
        Graphics g = graphics;
        GameCanvas.setFont(graphics, (byte) 2);
        g.drawString("", GameCanvas.centerX, GameCanvas.centerY, 17);

        boolean rendered = true;
        // rendered false means this pass must first rebuild the back buffer before drawing over it
        // on screen.
        if (GameCanvas.dirty) {
            // redraw the static parts into the back buffer
            g = owner.backBuffer.getGraphics();
            rendered = false;
            // draw background
            g.drawImage(CMIDlet.loadImage("background.png"), 0, 0, 20);

            // All screens except the main and in-game menus use the title2 header with the title
            // text drawn over it. Those two use the plain title image.
            if (screenId != SCREEN_MAIN && screenId != SCREEN_GAME_MENU) {
                g.drawImage(CMIDlet.loadImage("title2.png"), 0, 0, 20);
                int shadowOff = 2;

                // With two name fields, shadowOff becomes image height minus font height plus 1.
                // The title y then works out to -1, pushing it to the very top to make room for
                // four rows.
                if (screenId == SCREEN_ENTER_NAME && itemCount > 2) {
                    shadowOff = CMIDlet.loadImage("title2.png").getHeight() - GameCanvas.fontHeights[3] + 1;
                }

                // By default the top-anchored title sits 2 px above the bottom of the header. For
                // example, a 40 px header and a 16 px font give y = 40 - 2 - 16 = 22.
                drawShadowText(g, title, GameCanvas.centerX, CMIDlet.loadImage("title2.png").getHeight() - shadowOff - GameCanvas.fontHeights[3], (byte) 3, 17, true);
                // Content starts 2 px below the title2 header, or 2 px up into the title image on
                // the main menus.
                topY = CMIDlet.loadImage("title2.png").getHeight() + 2;
            } else {
                g.drawImage(CMIDlet.loadImage("title.png"), 0, 0, 20);
                topY = CMIDlet.loadImage("title.png").getHeight();
                topY -= 2;
            }
        }

        // draw menu items (or text)
        GameCanvas.setFont(g, (byte) 2);
        g.drawString("", GameCanvas.centerX, GameCanvas.centerY, 17);
        // itemH is the font height, used to centre text inside a row. A row's height comes from
        // image 0, and rows are one pixel apart.
        int itemH = GameCanvas.getFontHeight();
        int spacing = GameCanvas.imageCache.getImage((byte) 0).getHeight();
        int lineH = spacing + 1;
        // Height of the whole list without the gap after the last row. With no rows this is -1,
        // which selects the text branch.
        int totalH = lineH * itemCount - 1;

        int drawY = topY;
        int drawCount = itemCount;

        // The shift binds after the subtractions, so the list is centred in the free space. For
        // example, topY 40, bottomY 200 and 5 rows of pitch 20 give totalH 99 and drawY 40 + (160
        // - 99) / 2 = 70.
        if (totalH > 0) {
            if (bottomY - drawY >= totalH) {
                drawY += bottomY - drawY - totalH >> 1;
            } else {
                // When the list does not fit, as many whole rows as fit are shown. For example, 40
                // to 200 with pitch 20 gives 161 / 20 = 8 rows.
                drawCount = (bottomY - drawY + 1) / lineH;
                // Name entry always shows its four rows, anchored to the bottom of the area under
                // the raised title.
                if (screenId == SCREEN_ENTER_NAME && itemCount > 2) {
                    drawCount = 4;
                    drawY = bottomY - 4 * lineH + 1;
                }
                // Keeps the selection inside the window. For example, with 8 visible rows and
                // selectedIndex 10, scrollOffset becomes 10 - 8 + 1 = 3.
                if (selectedIndex < scrollOffset) {
                    scrollOffset = selectedIndex;
                }
                if (selectedIndex > scrollOffset + drawCount - 1) {
                    scrollOffset = selectedIndex - drawCount + 1;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                // Centres the rows that are visible within the leftover space, using the same
                // arithmetic as for a full list.
                if (bottomY - drawY >= drawCount * lineH - 1) {
                    drawY += bottomY - drawY - (drawCount * lineH - 1) >> 1;
                }
            }

            // measure max item width
            int maxItemW = 0;
            int cornerImgW = GameCanvas.imageCache.getImage((byte) 0).getWidth();
            // The widest label sets the box width. paint measures every row, not only the visible
            // ones, so scrolling does not resize the box.
            for (int i = 0; i < itemCount; i++) {
                int w = g.getFont().stringWidth(items[i]);
                if (w > maxItemW) {
                    maxItemW = w;
                }
            }

            // my games: leave space for the marker icon
            if (screenId == SCREEN_MY_GAMES) {
                maxItemW += 2 * GameCanvas.imageCache.getImage((byte) 58).getWidth();
            }

            // The box is the widest label plus 15 px. When the box plus both end caps leaves less
            // than the margin (40 px with a scroll bar, 20 px without), it is shrunk. For example,
            // width 240, caps 8 and label 220 give a box of 240 - 20 - 16 = 204.
            int boxW = maxItemW + 15;
            int margin = itemCount > drawCount ? 40 : 20;
            if (GameCanvas.width - boxW - 2 * cornerImgW < margin) {
                boxW = GameCanvas.width - margin - 2 * cornerImgW;
            }
            int boxX = GameCanvas.centerX - boxW / 2;

            // The first drawItems call paints plain backgrounds for the visible rows into the back
            // buffer and returns drawY unchanged. g is then switched back to the screen.
            if (!rendered) {
                drawY = drawItems(g, drawCount, boxX, cornerImgW, 15, drawY, boxW, spacing, itemH, lineH, rendered);
                g = graphics;
            }

            // draw background image on each frame
            g.drawImage(owner.backBuffer, 0, 0, 20);
            // Every frame copies the back buffer, then paints only the highlighted background of
            // the selected row and the text of all visible rows.
            drawItems(g, drawCount, boxX, cornerImgW, 15, drawY, boxW, spacing, itemH, lineH, true);
        } else if (textLines != null) {
            g = graphics;
            graphics.drawImage(owner.backBuffer, 0, 0, 20);

            // waiting screen: show elapsed time in the last line
            if (screenId == SCREEN_WAIT_ACCEPT) {
                // For example, 125000 ms gives "( 2:5 ) ", because minutes and seconds are not
                // zero-padded. The line is written into textLines itself, so the wrapped text
                // changes each frame.
                long elapsed = Math.abs(System.currentTimeMillis() - challengeStartTime);
                textLines[textLines.length - 1] = new StringBuffer().append("( ").append(elapsed / 60000L).append(":")
                    .append(elapsed % 60000L / 1000L).append(" ) ").toString();
            }

            // Text lines use one pixel of spacing under the font height, unlike list rows, which
            // use the row image height.
            lineH = itemH + 1;
            int startY;

            // Fixed text is centred vertically when it fits. Auto-scrolling text starts at topY
            // and moves up by textScrollPos.
            if (!textScrollable) {
                int textH = textLines.length * lineH - 1;
                if (bottomY - drawY >= textH) {
                    drawY += bottomY - drawY - textH >> 1;
                }
                startY = drawY;
            } else {
                startY = topY;
            }

            g.setColor(0);

            // draw text content
            GameCanvas.setFont(g, (byte) 2);
            // Clipping to the area from startY to bottomY hides lines that scroll above the title
            // or below the content area.
            g.setClip(0, startY, GameCanvas.width, bottomY - startY);
            for (int i = 0; i < textLines.length; i++) {
                // Lines that are still fully above the top edge are skipped. The loop stops once
                // the next line starts below bottomY.
                if (startY - textScrollPos > drawY - lineH) {
                    // drop shadow
                    g.setColor(0);
                    if (screenId == SCREEN_RANKING) {
                        // Ranking lines carry tab-separated columns and go through
                        // drawSplitText, shadow first at +1,+1.
                        drawSplitText(g, textLines[i], GameCanvas.centerX + 1, startY - textScrollPos + 1);
                    } else {
                        g.drawString(textLines[i], GameCanvas.centerX + 1, startY - textScrollPos + 1, 17);
                    }

                    // text color: white default, yellow for the highlighted row
                    g.setColor(0xFFFFFF);
                    // The line at GameEngine.selectedIndex is yellow; all other lines are white.
                    if (screenId == SCREEN_RANKING && i == GameEngine.selectedIndex) {
                        g.setColor(0xFFFF00);
                    }

                    if (screenId == SCREEN_RANKING) {
                        drawSplitText(g, textLines[i], GameCanvas.centerX, startY - textScrollPos + 1);
                    } else {
                        g.drawString(textLines[i], GameCanvas.centerX, startY - textScrollPos, 17);
                    }
                }

                // startY advances in the original layout and textScrollPos is subtracted from it
                // only when drawing and testing, so it is not modified.
                startY += lineH;
                if (startY - textScrollPos > bottomY) {
                    break;
                }
            }
        }

        // draw scroll indicator if needed
        if (itemCount > drawCount || textLines != null && (textScrollable || textLines.length * lineH > bottomY - topY)) {
            // A bar appears for a list with hidden rows, and for text that scrolls or is taller
            // than the content area.
            int scrollImgH = GameCanvas.imageCache.getImage((byte) 5).getHeight();
            int scrollH = topY;
            int scrollThumbH;

            if (textLines == null) {
                // For lists, the track matches the height of the visible rows and is centred the
                // same way they are. For text, it runs from topY to bottomY.
                scrollThumbH = drawCount * lineH - 1;
                scrollH += bottomY - scrollH - scrollThumbH >> 1;
            } else {
                scrollThumbH = bottomY - scrollH;
            }

            // Anchor 17 centres the track images horizontally at this x, which keeps half the
            // thumb width plus 2 px clear of the right edge.
            int scrollX = GameCanvas.width - GameCanvas.imageCache.getImage((byte) 6).getWidth() / 2 - 2;

            // scroll bar top
            g.drawImage(GameCanvas.imageCache.getImage((byte) 4), scrollX, scrollH, 17);

            // scroll body
            for (int pos = scrollH + GameCanvas.imageCache.getImage((byte) 4).getHeight(); pos < scrollH + scrollThumbH - 10; pos += scrollImgH - 10) {
                // Body tiles overlap by 10 px. The last tile is pulled back so it ends exactly at
                // the bottom of the track instead of running past it.
                if (pos > scrollH + scrollThumbH - scrollImgH) {
                    pos = scrollH + scrollThumbH - scrollImgH;
                }
                g.drawImage(GameCanvas.imageCache.getImage((byte) 5), scrollX, pos, 17);
            }

            // scroll thumb
            int scrollRange = scrollThumbH - GameCanvas.imageCache.getImage((byte) 6).getHeight();
            // The thumb's centre starts half a thumb below the top of the track. scrollRange is
            // the travel left, so the thumb never runs past either end.
            int thumbOff = scrollH + GameCanvas.imageCache.getImage((byte) 6).getHeight() / 2;
            int thumbPos;

            if (textLines == null) {
                // For example, scrollRange 100 with row 2 of 5 gives 100 * 2 / 4 = 50, and the
                // last row puts the thumb at the bottom.
                thumbPos = scrollRange * selectedIndex / (itemCount - 1);
            } else if (textScrollable) {
                // Auto-scrolling text can move the full text height (the limit used by update), so
                // the position is divided by that height.
                thumbPos = textScrollPos * scrollRange / (textLines.length * lineH);
            } else {
                // Manually scrolled text stops when its last line reaches the bottom. The divisor
                // is the text height minus the visible height, the same limit update clamps to.
                thumbPos = textScrollPos * scrollRange / (textLines.length * lineH - (bottomY - topY));
            }

            // Anchor 3 centres the thumb image on the computed point.
            g.drawImage(GameCanvas.imageCache.getImage((byte) 6), scrollX, thumbOff + thumbPos, 3);
        }

        // Clearing dirty here means the next frame reuses the back buffer. The clip is reset
        // because the text branch narrowed it.
        GameCanvas.dirty = false;
        g.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);

        // The menu music starts once, on the first paint after the canvas raises menuInitialized,
        // and only if that paint is of the main menu.
        if (owner.menuInitialized) {
            owner.menuInitialized = false;
            if (screenId == SCREEN_MAIN) {
                MidiPlayer.play(0);
            }
        }
    }

    // draw multi-column ranking row

    private void drawSplitText(Graphics g, String text, int x, int y) {
        // detect the column count with a very wide width
        text = text.replace('\t', '\n');
        // Tabs become line breaks, and wrapping at 1000 px then splits the row only at those
        // breaks, one array entry per column.
        String[] wide = CMIDlet.wrapText(text, (byte) 2, null, 1000);

        // Rows with fewer than three columns are drawn as one centred string at the given point.
        if (wide.length < 3) {
            // fewer than 3 columns: just draw centered
            g.drawString(text, x, y, 17);
            return;
        }

        // 3-column layout
        int arrowW = GameCanvas.imageCache.getImage((byte) 6).getWidth();
        // Columns span the screen width minus three thumb widths. The first column is as wide as
        // "99.", the last as wide as "9999", and the middle takes what is left less 8 px.
        int totalWidth = GameCanvas.width - 3 * arrowW;
        int maxColW = g.getFont().stringWidth("99.");
        int maxColW2 = g.getFont().stringWidth("9999");
        // For example, totalWidth 210 with "99." at 18 px and "9999" at 28 px leaves 210 - 18 - 8
        // - 28 = 156 px for the name, which is truncated to fit.
        int maxColW0 = totalWidth - maxColW - 8 - maxColW2;

        // column 0 right-aligned in first column slot
        g.drawString(wide[0], x - totalWidth / 2 + maxColW, y, 24);
        // column 1 truncated, left-aligned in second slot
        g.drawString(CMIDlet.truncateToWidth(wide[1], g.getFont(), maxColW0), x - totalWidth / 2 + maxColW + 2, y, 20);
        // column 2 right-aligned at the right edge
        g.drawString(wide[2], x + totalWidth / 2 - 3, y, 24);
    }

    // --- setText ---

    private void setText(String text, boolean scrollable) {
        // Text wraps inside a 20 px margin on each side. The ranking uses 1000 px so each
        // entry stays on one line for drawSplitText.
        int maxW = screenId == SCREEN_RANKING ? 1000 : GameCanvas.width - 20 * 2;
        // Each call restarts the scroll at the top and stamps textTimestamp, so auto-scrolling
        // text waits one delay before its first step.
        textLines = CMIDlet.wrapText(text, (byte) 2, null, maxW);
        textScrollable = scrollable;
        textScrollPos = 0;
        // Auto-scrolling text starts moving downward at once, and fixed text stays still until a
        // key sets a direction.
        scrollDirection = scrollable ? 1 : 0;
        textTimestamp = System.currentTimeMillis();
    }

    private void clearText() {
        // Used by reset, so every new screen starts without text and paint falls into the list
        // branch if rows are added.
        textLines = null;
        textScrollable = false;
        textScrollPos = 0;
        textTimestamp = 0;
        scrollDirection = 0;
    }

    // --- Update (called each frame) ---

    public final void update() {
        // On name entry, update only manages the OK soft key and returns early. Text scrolling and
        // the wait timeout do not run there.
        if (screenId == SCREEN_ENTER_NAME) {
            MultiTapInput.commitIfIdle();

            // Reports empty when the field being edited has no input, or a stored name for a field
            // not under edit is blank. For example, editing field 0 with text while the second
            // name is "" disables OK.
            boolean nameEmpty = (CMIDlet.playerNames[0].length() == 0 && (selectedIndex != 0 || selectedIndex == 0 && MultiTapInput.getLength() == 0))
                || (CMIDlet.playerNames[1].length() == 0 && (itemCount > 2 && selectedIndex != 2 || selectedIndex == 2 && MultiTapInput.getLength() == 0))
                || MultiTapInput.getLength() == 0;

            // Switches between soft-key settings (0, 5) and (2, 5) only when labelIndexes[1] shows
            // the other setting, so the call is not repeated every frame.
            if (nameEmpty) {
                // disable OK button if name empty
                if (GameCanvas.labelIndexes[1] == 2) {
                    GameCanvas.setSoftKeys(0, 5);
                }
            } else if (GameCanvas.labelIndexes[1] == 0) {
                GameCanvas.setSoftKeys(2, 5);
            }
            return;
        }

        // auto-scroll text
        if (textLines != null && (textScrollable || textLines.length * (GameCanvas.fontHeights[2] + 1) > bottomY - topY)) {
            // Auto-scrolling text steps every 200 ms, while overflowing fixed text steps on every
            // frame its direction is non-zero.
            if (Math.abs(System.currentTimeMillis() - textTimestamp) > TEXT_SCROLL_DELAY || !textScrollable) {
                // Auto-scrolling text may travel its whole height and scrolls fully out of view.
                // Fixed text may travel only its overflow, so its last line stays on screen.
                int totalTextH = (GameCanvas.fontHeights[2] + 1) * textLines.length;
                if (!textScrollable) {
                    totalTextH -= bottomY - topY;
                }
                // For example, a direction of 1 moves 2 px per step, and a direction of 4 (down
                // held on scrolling text) moves 8 px.
                textScrollPos += scrollDirection * 2;
                if (textScrollPos < 0) {
                    textScrollPos = 0;
                }
                // When auto-scrolling text reaches its end, the screen acts as if OK was pressed,
                // or Back when labelIndexes[1] is 0.
                if (textScrollPos > totalTextH) {
                    textScrollPos = totalTextH;
                    if (textScrollable) {
                        if (GameCanvas.labelIndexes[1] != 0) {
                            selectItem();
                        } else {
                            goBack();
                        }
                    }
                }
                textTimestamp = System.currentTimeMillis();
            }
        }

        // give up waiting after 90 seconds
        if (screenId == SCREEN_PLEASE_WAIT && Math.abs(System.currentTimeMillis() - screenStartTime) > 90000L) {
            // After 90 s on PLEASE_WAIT the screen switches to NO_ANSWER and sends a leave for
            // GameEngine.sessionId if a session exists.
            showScreen(SCREEN_NO_ANSWER);
            if (GameEngine.session != null) {
                GameEngine.session.sendLeave(GameEngine.sessionId);
            }
        }
    }

    // --- Key Press Handler ---

    public final void handleKey(int key) {
        // -22 and -21 are handled before any screen check, so they work on every screen, including
        // during name entry.
        if (key == -22) { // KEY_OK
            selectItem();
        } else if (key == -21) { // KEY_BACK
            goBack();
        } else if (screenId == SCREEN_ENTER_NAME && (!keyPending || MultiTapInput.locked)) {
            // name entry: pass to text input
            MultiTapInput.pressKey(key);
        } else {
            // 50 and 56 are the MIDP key codes for keypad 2 and 8. On name entry they only reach
            // this switch while keyPending is true and MultiTapInput is not locked.
            switch (key) {
                default:
                    break;

                // On text screens up reverses the scroll at 4 px per step. This also turns
                // auto-scrolling text back towards the top.
                case 50: // KEY_UP
                    if (textLines != null) {
                        scrollDirection = -2;
                        break;
                    }

                    if (screenId == SCREEN_ENTER_NAME) {
                        // Up and down both toggle between field rows 0 and 2. The field being left
                        // gets the current input saved, and the other field is loaded into
                        // MultiTapInput. With one field (menuState 4 or 6) nothing moves.
                        if (selectedIndex == 0) {
                            if (menuState != 4 && menuState != 6) {
                                // switch to player 2
                                selectedIndex = 2;
                                // Saves the input as the first name before loading the second.
                                // Leaving row 2 saves it as the second name instead.
                                CMIDlet.setPlayerNames(MultiTapInput.getText(), null);
                                MultiTapInput.init(CMIDlet.playerNames[1], 8, false);
                                titleScrollOffset = titleScrollDirection = 0;
                                titleTimestamp = System.currentTimeMillis();
                            }
                        } else {
                            selectedIndex = 0;
                            CMIDlet.setPlayerNames(null, MultiTapInput.getText());
                            MultiTapInput.init(CMIDlet.playerNames[0], 8, false);
                            titleScrollOffset = titleScrollDirection = 0;
                            titleTimestamp = System.currentTimeMillis();
                        }
                    } else {
                        // Wraps around, so up from row 0 goes to the last row. Either way the
                        // marquee restarts for the new row.
                        selectedIndex = selectedIndex - 1 < 0 ? itemCount - 1 : selectedIndex - 1;
                        titleScrollOffset = titleScrollDirection = 0;
                        titleTimestamp = System.currentTimeMillis();
                    }
                    break;

                case 56: // KEY_DOWN
                    if (textLines != null) {
                        // Down on auto-scrolling text speeds it to 8 px per step, and on fixed
                        // text scrolls 4 px per frame.
                        scrollDirection = textScrollable ? 4 : 2;
                        break;
                    }

                    if (screenId == SCREEN_ENTER_NAME) {
                        if (selectedIndex == 0) {
                            if (menuState != 4 && menuState != 6) {
                                selectedIndex = 2;
                                CMIDlet.setPlayerNames(MultiTapInput.getText(), null);
                                MultiTapInput.init(CMIDlet.playerNames[1], 8, false);
                                titleScrollOffset = titleScrollDirection = 0;
                                titleTimestamp = System.currentTimeMillis();
                            }
                        } else {
                            selectedIndex = 0;
                            CMIDlet.setPlayerNames(null, MultiTapInput.getText());
                            MultiTapInput.init(CMIDlet.playerNames[0], 8, false);
                            titleScrollOffset = titleScrollDirection = 0;
                            titleTimestamp = System.currentTimeMillis();
                        }
                    } else {
                        // Wraps around, so down from the last row goes to row 0.
                        selectedIndex = selectedIndex + 1 > itemCount - 1 ? 0 : selectedIndex + 1;
                        titleScrollOffset = titleScrollDirection = 0;
                        titleTimestamp = System.currentTimeMillis();
                    }
                    break;
            }
        }
        // Runs after every key, so a pending flag affects only the key that follows it.
        keyPending = false;
    }

    // --- Select Item ---

    private void selectItem() {
        // Recorded before any screen change, so goBack from the child screen can restore this row.
        lastSelectedIndex = selectedIndex;
        if (items != null && selectedIndex < items.length) {
            // The selected label becomes the title. Screens opened next that set no title of their
            // own, such as the help pages, show it because reset keeps title.
            title = items[selectedIndex];
        }
        // Only screens that break out of the switch below reach the menuAction switch: the main
        // menu with rows as is, and the in-game menu after remapping.
        int menuAction = selectedIndex;

        switch (screenId) {
            case SCREEN_MAIN:
                break;

            case SCREEN_HELP:
                switch (selectedIndex) {
                    case 0:
                        showScreen(SCREEN_CONTROLS);
                        break;
                    case 1:
                        showScreen(SCREEN_RULES);
                        break;
                    case 2:
                        showScreen(SCREEN_TIPS);
                        break;
                    default:
                        break;
                }
                return;

            case SCREEN_OPTIONS:
                {
                    // The options page has 3 rows, so row 0 maps to 0 (sound), row 1 to 2
                    // (difficulty) and row 2 to 3 (language).
                    int realIdx = selectedIndex;
                    // handle offset for the shorter page variants
                    if (items.length == 3 && selectedIndex > 0) {
                        realIdx = selectedIndex + 1;
                    }
                    if (items.length == 2) {
                        realIdx = selectedIndex + 2;
                    }

                    switch (realIdx) {
                        case 0: // Sound ON/OFF
                            // Toggles between 0 and 1, relabels row 0, stores the options, and
                            // restarts MIDI track 7.
                            CMIDlet.soundLevel = CMIDlet.soundLevel == 0 ? (byte) 1 : (byte) 0;
                            items[0] = new StringBuffer().append(CMIDlet.getString(19)).append(" ")
                                .append(CMIDlet.soundLevel == 0 ? CMIDlet.getString(22) : CMIDlet.getString(21)).toString();
                            CMIDlet.saveOptions();
                            MidiPlayer.stop();
                            MidiPlayer.play(7);
                            break;
                        case 1: // Vibration ON/OFF
                            CMIDlet.vibration = CMIDlet.vibration == 0 ? (byte) 1 : (byte) 0;
                            items[0] = new StringBuffer().append(CMIDlet.getString(20)).append(" ")
                                .append(CMIDlet.vibration == 0 ? CMIDlet.getString(22) : CMIDlet.getString(21)).toString();
                            CMIDlet.saveOptions();
                            break;
                        case 2: // Difficulty
                            showScreen(SCREEN_DIFFICULTY);
                            break;
                        case 3: // Language
                            showScreen(SCREEN_LANGUAGE);
                            break;
                        default:
                            break;
                    }
                    return;
                }

            case SCREEN_DIFFICULTY:
                // The difficulty is stored only when loadState is not 2, the same state in which
                // Back returns to the in-game menu.
                if (CMIDlet.loadState != 2) {
                    CheckersGame.difficulty = (byte) selectedIndex;
                }
                showScreen(SCREEN_OPTIONS);
                // Options has 3 rows, so this highlights row 1, the difficulty row.
                selectedIndex = items.length - 2;
                return;

            case SCREEN_EXIT_CONFIRM:
                CMIDlet.ready = false;
                return;

            case SCREEN_PLAY_MODE:
                // Rows 0, 1 and 2 become game modes 1, 2 and 3. Only mode 3 takes the online path
                // below.
                CheckersGame.gameMode = selectedIndex + 1;
                if (selectedIndex != 2) {
                    showScreen(SCREEN_CONTINUE);
                    return;
                }
                // If both stored profile names still equal string 69 plus " 1" and string 70
                // (compared case-insensitively), name entry opens. Otherwise the login screen
                // opens.
                if (CMIDlet.profileNames[1].toLowerCase().equals(CMIDlet.getString(70).toLowerCase())
                    && CMIDlet.profileNames[0].toLowerCase().equals(new StringBuffer().append(CMIDlet.getString(69).toLowerCase()).append(" 1").toString())) {
                    menuState = 3;
                    showScreen(SCREEN_ENTER_NAME);
                    menuState = 3;
                    return;
                }
                showScreen(SCREEN_LOGIN);
                return;

            case SCREEN_CONTINUE:
                if (selectedIndex == 0) {
                    showScreen(SCREEN_NEW_GAME_CONFIRM);
                    return;
                }
                // Row 1 starts play straight away in canvas state 2, while row 0 asks for
                // confirmation of a new game first.
                CheckersGame.enabled = false;
                owner.setState((byte) 2);
                return;

            case SCREEN_NEW_GAME_CONFIRM:
                // saveGame(false) runs before branching. menuState 7 marks a confirmation that
                // came from the in-game menu and goes straight to play; otherwise the player first
                // enters names.
                CMIDlet.saveGame(false);
                if (menuState == 7) {
                    CheckersGame.enabled = true;
                    menuState = 0;
                    owner.setState((byte) 2);
                    return;
                }
                CheckersGame.enabled = true;
                menuState = CheckersGame.gameMode == 1 ? (byte) 4 : (byte) 5;
                showScreen(SCREEN_ENTER_NAME);
                return;

            case SCREEN_GAME_MENU:
                // map the in-game menu entries to the main menu actions
                if (items.length == 7) {
                    // For example, in the 7-row menu row 1 maps to 11, row 2 to 12 and rows 3 to 6
                    // to 1 to 4. In the 6-row menu row 1 maps to 10 and rows 2 to 5 to 1 to 4. Row
                    // 0 stays 0, which resumes the game.
                    if (selectedIndex == 1) {
                        menuAction = 11;
                    } else if (selectedIndex == 2) {
                        menuAction = 12;
                    } else if (selectedIndex > 2) {
                        menuAction = selectedIndex - 2;
                    }
                } else if (items.length == 6) {
                    if (selectedIndex == 1) {
                        menuAction = 10;
                    } else if (selectedIndex > 1) {
                        menuAction = selectedIndex - 1;
                    }
                }
                break;

            case SCREEN_LOGIN:
                if (selectedIndex == 0) {
                    // Row 0 initializes the engine with CMIDlet.appUrl and waits. Row 1 opens name
                    // entry in mode 3, set before the call because it shapes that screen.
                    CMIDlet.engine.initialize(CMIDlet.appUrl);
                    // PLEASE_WAIT picks its title from menuState, so it must be set before the
                    // call.
                    menuState = 1;
                    showScreen(SCREEN_PLEASE_WAIT);
                    menuState = 1;
                    return;
                }
                menuState = 3;
                showScreen(SCREEN_ENTER_NAME);
                menuState = 3;
                return;

            case SCREEN_ENTER_NAME:
                // save the entered name
                if (selectedIndex == 0) {
                    // Row 0 holds the second name in menuState 6 and the first name otherwise. Row
                    // 2 always holds the second name.
                    if (menuState == 6) {
                        CMIDlet.setPlayerNames(null, MultiTapInput.getText());
                    } else {
                        CMIDlet.setPlayerNames(MultiTapInput.getText(), null);
                    }
                } else {
                    CMIDlet.setPlayerNames(null, MultiTapInput.getText());
                }
                // Stores both names as labels for the current game mode. Back on this screen
                // writes the snapshot over them instead.
                CMIDlet.setLabel(CMIDlet.playerNames[0], CMIDlet.playerNames[1], CheckersGame.gameMode);

                // menuState 3 connects and waits with title 23, since showScreen still sees 3, and
                // then becomes 1. menuState 6 sends the second name as option 4 and waits in state
                // 2. Other states start local play.
                if (menuState == 3) {
                    CMIDlet.engine.initialize(CMIDlet.appUrl);
                    showScreen(SCREEN_PLEASE_WAIT);
                    menuState = 1;
                } else if (menuState == 6) {
                    if (GameEngine.session != null) {
                        GameEngine.session.sendOption(4, CMIDlet.playerNames[1]);
                    }
                    showScreen(SCREEN_PLEASE_WAIT);
                    menuState = 2;
                } else {
                    CheckersGame.enabled = true;
                    owner.setState((byte) 2);
                }
                CMIDlet.saveOptions();
                return;

            case SCREEN_ONLINE_MENU:
                // menuState and returnFlag are reset before the chosen request is sent, so they
                // reflect only this selection.
                menuState = 0;
                returnFlag = false;

                switch (selectedIndex) {
                    case 0:
                        // returnIndex records the row, so backing out of PLEASE_WAIT highlights it
                        // again.
                        returnIndex = selectedIndex;
                        if (GameEngine.session != null) {
                            GameEngine.session.sendOption(3, null);
                        }
                        showScreen(SCREEN_PLEASE_WAIT);
                        title = CMIDlet.getString(89);
                        menuState = 2;
                        returnFlag = true;
                        break;
                    case 1:
                        // Player paging starts at offset 0 and asks for 20 entries. Without a
                        // session this row does nothing.
                        GameEngine.offset = 0;
                        if (GameEngine.session != null) {
                            showScreen(SCREEN_LOADING_PLAYERS);
                            GameEngine.session.sendPlayersRequest(GameEngine.offset, 20);
                        }
                        break;
                    case 2:
                        returnIndex = selectedIndex;
                        showScreen(SCREEN_PLEASE_WAIT);
                        title = CMIDlet.getString(43);
                        if (GameEngine.session != null) {
                            GameEngine.session.sendListGames();
                        }
                        break;
                    case 3:
                        returnIndex = selectedIndex;
                        showScreen(SCREEN_PLEASE_WAIT);
                        title = CMIDlet.getString(44);
                        if (GameEngine.session != null) {
                            // menuState 9 is only set when a ranking request is actually sent.
                            menuState = 9;
                            GameEngine.session.sendRankingRequest(20);
                        }
                        break;
                    case 4:
                        returnIndex = selectedIndex;
                        showScreen(SCREEN_PLEASE_WAIT);
                        title = CMIDlet.getString(45);
                        if (GameEngine.session != null) {
                            GameEngine.session.sendStatsRequest();
                        }
                        break;
                    default:
                        break;
                }
                return;

            case SCREEN_NAME_IN_USE:
            case SCREEN_CONNECTION_CLOSED:
                // After a rejected name or a closed connection, the same test as the play-mode row
                // decides between name entry (menuState 3) and login. Both get title string 23.
                if (CMIDlet.profileNames[1].toLowerCase().equals(CMIDlet.getString(70).toLowerCase())
                    && CMIDlet.profileNames[0].toLowerCase().equals(new StringBuffer().append(CMIDlet.getString(69).toLowerCase()).append(" 1").toString())) {
                    showScreen(SCREEN_ENTER_NAME);
                    menuState = 3;
                } else {
                    showScreen(SCREEN_LOGIN);
                }
                title = CMIDlet.getString(23);
                return;

            case SCREEN_NO_ANSWER:
                // menuState 1 means a login was waiting, so the play-mode menu opens on its last
                // row. Otherwise the online menu opens on row 0.
                if (menuState == 1) {
                    showScreen(SCREEN_PLAY_MODE);
                    selectedIndex = items.length - 1;
                    return;
                }
                showScreen(SCREEN_ONLINE_MENU);
                selectedIndex = 0;
                return;

            case SCREEN_DRAW_OFFERED:
                CMIDlet.gameData.resign();
                return;

            case SCREEN_DRAW_OFFER:
                CMIDlet.gameData.resumeGame();
                CMIDlet.gameData.endGame(true, (byte) 1, (byte) 0, (byte) 0);
                return;

            case SCREEN_DRAW_DECLINED:
                CMIDlet.gameData.resumeGame();
                return;

            case SCREEN_NO_GAMES:
            case SCREEN_CHALLENGE_DECLINED:
            case SCREEN_CANNOT_PLAY:
                // Read before showScreen overwrites screenId.
                boolean connectErr = screenId == SCREEN_NO_GAMES;
                // NO_GAMES returns to online-menu row 3. The other two screens return to row 0.
                showScreen(SCREEN_ONLINE_MENU);
                if (connectErr) {
                    selectedIndex = 3;
                    return;
                }
                selectedIndex = 0;
                return;

            case SCREEN_MY_GAMES:
                // one of my games was selected
                GameEngine.sessionId = GameEngine.ids[selectedIndex];
                // ids is indexed by the same row as entries, so the selected row picks the session
                // id. State 8 lets goBack return to the games list.
                GameEngine.state = 2;
                if (GameEngine.session != null) {
                    GameEngine.session.sendOpenGame(GameEngine.sessionId);
                }
                showScreen(SCREEN_PLEASE_WAIT);
                title = CMIDlet.getString(43);
                menuState = 8; // waiting for ack
                return;

            case SCREEN_MATCH_FOUND:
            case SCREEN_INVITATION:
                {
                    // Accepting sends a one-byte notice of value 8. Play starts now if
                    // GameEngine.pendingFlag is set; otherwise the player waits on WAIT_START.
                    byte[] acceptPkt = new byte[1];
                    acceptPkt[0] = 8;
                    if (GameEngine.session != null) {
                        GameEngine.session.sendNotice(GameEngine.sessionId, acceptPkt);
                    }
                    if (GameEngine.pendingFlag) {
                        // If the game has already started, the canvas switches to play; otherwise
                        // the player waits for it to start.
                        CMIDlet.canvas.setState((byte) 2);
                    } else {
                        showScreen(SCREEN_WAIT_START);
                    }
                    selectedIndex = 0;
                    return;
                }

            case SCREEN_OPPONENT_LEFT:
                showScreen(SCREEN_ONLINE_MENU);
                selectedIndex = 0;
                return;

            case SCREEN_LANGUAGE:
                // map the selected row back to the language table
                {
                    // Counts non-null codes down from the selected row until it passes -1. For
                    // example, row 2 with no null codes stops at j = 2, which is "es", and loads
                    // "es.str".
                    int langIdx = selectedIndex;
                    for (int j = 0; j < languageCodes.length; j++) {
                        if (languageCodes[j] != null) {
                            langIdx--;
                        }
                        if (langIdx == -1) {
                            CMIDlet.languageCode = languageCodes[j];
                            CMIDlet.loadStringTable(new StringBuffer().append(CMIDlet.languageCode).append(".str").toString());
                            CMIDlet.saveOptions();
                            break;
                        }
                    }
                    showScreen(SCREEN_OPTIONS);
                    // Options is rebuilt after the string table loads, so its labels appear in the
                    // new language, with the language row (row 2) highlighted.
                    selectedIndex = items.length - 1;

                    // With a game loaded in mode 1, the second player's name is reset from string
                    // 47 in the new language and the labels are measured again.
                    if (CMIDlet.loadState == 2 && CheckersGame.gameMode == 1) {
                        CMIDlet.playerNames[1] = CMIDlet.getString(47);
                        CMIDlet.gameData.measureLabels();
                    }
                    return;
                }

            case SCREEN_PLAYERS:
                {
                    // A dropped session has taken the list with it (GameEngine.reset).
                    if (GameEngine.session == null) {
                        return;
                    }
                    // Starting a new challenge or page clears phase and sessionId before anything
                    // is sent.
                    GameEngine.phase = 0;
                    GameEngine.sessionId = 0L;
                    GameEngine.opponentName = GameEngine.items[selectedIndex];
                    int lastSpace;
                    // An entry with a space after position 0 is a player. The text before its last
                    // space is the name sent as option 6. Entries without such a space page the
                    // list.
                    if ((lastSpace = GameEngine.opponentName.lastIndexOf(32)) > 0) {
                        // a player entry: challenge the player
                        GameEngine.opponentName = GameEngine.opponentName.substring(0, lastSpace);
                        GameEngine.session.sendOption(6, GameEngine.opponentName);
                        showScreen(SCREEN_WAIT_ACCEPT);
                        return;
                    }
                    // a paging entry: move the list window
                    if (selectedIndex == 0) {
                        // Row 0 pages back and any other paging row pages forward, 20 at a time.
                        // For example, offset 0 minus 20 is clamped back to 0.
                        GameEngine.offset -= 20;
                    } else {
                        GameEngine.offset += 20;
                    }
                    if (GameEngine.offset < 0) {
                        GameEngine.offset = 0;
                    }
                    showScreen(SCREEN_LOADING_PLAYERS);
                    GameEngine.session.sendPlayersRequest(GameEngine.offset, 20);
                    return;
                }

            default:
                return;
        }

        // Reached only from the main and in-game menus. Case 0 opens play mode on the main menu
        // and resumes the game on the in-game menu.
        switch (menuAction) {
            case 0:
                if (screenId == SCREEN_MAIN) {
                    showScreen(SCREEN_PLAY_MODE);
                    break;
                }
                CMIDlet.gameData.resumeGame();
                break;
            case 1:
                showScreen(SCREEN_HELP);
                break;
            case 2:
                showScreen(SCREEN_OPTIONS);
                break;
            case 3:
                showScreen(SCREEN_ABOUT);
                break;
            case 4:
                // While a game is loaded, quitting ends that game instead of asking to exit; an
                // offline game is saved first, so it can be continued.
                if (CMIDlet.loadState != 2) {
                    // While loadState is not 2, quitting asks for confirmation of exit. Otherwise
                    // it saves the game unless it is online (mode 3) and resigns.
                    showScreen(SCREEN_EXIT_CONFIRM);
                    break;
                }
                if (CheckersGame.gameMode != 3) {
                    CMIDlet.saveGame(true);
                }
                CMIDlet.gameData.resign();
                break;
            case 10:
                showScreen(SCREEN_NEW_GAME_CONFIRM);
                menuState = 7;
                break;
            case 11:
            case 12:
                {
                    // Builds a two-byte message of 3 (for 11) or 2 (for 12) followed by 1 when
                    // whiteTurn is true and 2 otherwise. 11 shows DRAW_OFFERED and sends it as a
                    // notice, while 12 resumes the game and passes it to sendMove.
                    int playerDir = CheckersGame.whiteTurn ? 1 : 2;
                    byte[] buffer = new byte[2];
                    buffer[0] = menuAction == 11 ? (byte) 3 : (byte) 2;
                    buffer[1] = (byte) playerDir;

                    if (menuAction == 12) {
                        CMIDlet.gameData.resumeGame();
                    } else {
                        showScreen(SCREEN_DRAW_OFFERED);
                    }

                    if (menuAction == 11) {
                        if (GameEngine.session != null) {
                            GameEngine.session.sendNotice(GameEngine.sessionId, buffer);
                        }
                        break;
                    }
                    if (menuAction == 12) {
                        CMIDlet.gameData.sendMove(buffer, true, (byte) 0, playerDir == 2 ? (byte) 0 : (byte) 1, playerDir == 2 ? (byte) 1 : (byte) 0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    // --- Go Back ---

    private void goBack() {
        // Back handling. Most cases open the parent screen with showScreen and then restore the
        // highlight, since showScreen resets selectedIndex to 0.
        int currentScreen = screenId;
        switch (screenId) {
            case SCREEN_MAIN:
                // Saved so that cancelling the exit confirmation returns to the same main-menu
                // row.
                lastSelectedIndex = selectedIndex;
                showScreen(SCREEN_EXIT_CONFIRM);
                return;

            case SCREEN_HELP:
            case SCREEN_OPTIONS:
                if (CMIDlet.loadState != 2) {
                    showScreen(SCREEN_MAIN);
                } else {
                    showScreen(SCREEN_GAME_MENU);
                }
                // Returns the highlight to the Help (1) or Options (2) row of whichever menu
                // opens. The in-game variants have items.length - 5 extra rows before those, so in
                // the 7-row menu Options is row 4.
                selectedIndex = (currentScreen == SCREEN_HELP ? 1 : 2) + items.length - 5;
                return;

            case SCREEN_CONTROLS:
            case SCREEN_RULES:
            case SCREEN_TIPS:
                showScreen(SCREEN_HELP);
                // lastSelectedIndex still holds the help row that opened this page.
                selectedIndex = lastSelectedIndex;
                return;

            case SCREEN_DIFFICULTY:
            case SCREEN_LANGUAGE:
                showScreen(SCREEN_OPTIONS);
                selectedIndex = lastSelectedIndex;
                return;

            case SCREEN_ABOUT:
            case SCREEN_EXIT_CONFIRM:
                if (CMIDlet.loadState != 2) {
                    showScreen(SCREEN_MAIN);
                } else {
                    showScreen(SCREEN_GAME_MENU);
                }
                // This is shared by About and the exit confirmation. Both return to the main menu,
                // or to the in-game menu when loadState is 2.
                selectedIndex = lastSelectedIndex;
                return;

            case SCREEN_PLAY_MODE:
                showScreen(SCREEN_MAIN);
                selectedIndex = 0;
                return;

            case SCREEN_CONTINUE:
                showScreen(SCREEN_PLAY_MODE);
                selectedIndex = lastSelectedIndex;
                return;

            case SCREEN_NEW_GAME_CONFIRM:
                // menuState 7 means the confirmation came from the in-game menu. Otherwise
                // CONTINUE is rebuilt with the play-mode string of the chosen mode (14 for mode 1,
                // 13 otherwise) as its title.
                if (menuState == 7) {
                    showScreen(SCREEN_GAME_MENU);
                } else {
                    showScreen(SCREEN_CONTINUE);
                    title = CheckersGame.gameMode == 1 ? CMIDlet.getString(14) : CMIDlet.getString(13);
                }
                selectedIndex = lastSelectedIndex;
                return;

            case SCREEN_GAME_MENU:
                CMIDlet.gameData.resumeGame();
                return;

            case SCREEN_PLEASE_WAIT:
                // menuState 1 cancels a login: the engine disconnects and the play-mode menu opens
                // on its online row. menuState 8 returns to the games list. Other states send a
                // leave and go back to the online menu.
                if (menuState == 1) {
                    GameEngine.disconnect();
                    showScreen(SCREEN_PLAY_MODE);
                    selectedIndex = items.length - 1;
                    return;
                }
                if (menuState == 8) { // leaving the game being opened
                    showScreen(SCREEN_MY_GAMES);
                    selectedIndex = lastSelectedIndex;
                    // Leaving before the game is opened clears the chosen session id and
                    // puts the engine back in state 1.
                    GameEngine.sessionId = 0L;
                    GameEngine.state = 1;
                    return;
                }
                // The leave is sent only when a session exists, but the online menu opens either
                // way.
                if (GameEngine.session != null) {
                    GameEngine.session.sendLeave(GameEngine.sessionId);
                }
                showScreen(SCREEN_ONLINE_MENU);
                selectedIndex = returnIndex;
                return;

            case SCREEN_LOGIN:
                showScreen(SCREEN_PLAY_MODE);
                selectedIndex = 2;
                return;

            case SCREEN_ENTER_NAME:
                // restore the names that were shown when the screen opened
                CMIDlet.setLabel(playerName1, playerName2, CheckersGame.gameMode);
                CMIDlet.saveOptions();
                // showScreen(SCREEN_ONLINE_MENU) sets menuState to 0, so on the menuState 6 path
                // the checks below see 0 and highlight row 0.
                if (menuState == 6) {
                    showScreen(SCREEN_ONLINE_MENU);
                } else if (menuState == 3) {
                    // With menuState 3 and profileNames[1] no longer equal to string 70, Back goes
                    // to the login menu's second row. Otherwise it goes to the play-mode menu.
                    if (!CMIDlet.profileNames[1].toLowerCase().equals(CMIDlet.getString(70).toLowerCase())) {
                        showScreen(SCREEN_LOGIN);
                        selectedIndex = 1;
                        return;
                    }
                    showScreen(SCREEN_PLAY_MODE);
                } else {
                    showScreen(SCREEN_PLAY_MODE);
                }
                // Restores the play-mode row that led here: 1 for two-player entry (menuState 5),
                // 2 for online (3) and 0 otherwise.
                if (menuState == 5) {
                    selectedIndex = 1;
                    return;
                }
                if (menuState != 6) {
                    selectedIndex = menuState == 3 ? 2 : 0;
                    return;
                }
                selectedIndex = 1;
                break;

            case SCREEN_ONLINE_MENU:
                GameEngine.disconnect();
                showScreen(SCREEN_PLAY_MODE);
                selectedIndex = 2;
                return;

            case SCREEN_RANKING:
            case SCREEN_MY_STATS:
            case SCREEN_MY_GAMES:
            case SCREEN_LOADING_PLAYERS:
            case SCREEN_PLAYERS:
            case SCREEN_NO_PLAYERS:
            case SCREEN_WAIT_ACCEPT:
                // leave to the online menu
                if (screenId == SCREEN_WAIT_ACCEPT) {
                    // Backing out of a pending challenge sends a one-byte notice of value 6 before
                    // leaving.
                    byte[] leavePkt = new byte[1];
                    leavePkt[0] = 6;
                    if (GameEngine.session != null) {
                        GameEngine.session.sendNotice(GameEngine.sessionId, leavePkt);
                    }
                }
                // These checks must run before showScreen overwrites screenId. Exits from the
                // players screens return to row 1 of the online menu; the others use
                // lastSelectedIndex.
                if (screenId == SCREEN_PLAYERS || screenId == SCREEN_NO_PLAYERS || screenId == SCREEN_LOADING_PLAYERS || screenId == SCREEN_WAIT_ACCEPT) {
                    lastSelectedIndex = 1;
                }
                showScreen(SCREEN_ONLINE_MENU);
                selectedIndex = lastSelectedIndex;
                return;

            case SCREEN_DRAW_OFFERED:
                CMIDlet.gameData.resign();
                return;

            case SCREEN_DRAW_OFFER:
                {
                    // Back on DRAW_OFFER sends a one-byte notice of value 5 and resumes the game,
                    // while OK resumes and ends it.
                    byte[] resignPkt = new byte[1];
                    resignPkt[0] = 5;
                    if (GameEngine.session != null) {
                        GameEngine.session.sendNotice(GameEngine.sessionId, resignPkt);
                    }
                    CMIDlet.gameData.resumeGame();
                    return;
                }

            case SCREEN_MATCH_FOUND:
            case SCREEN_WAIT_START:
            case SCREEN_INVITATION:
                {
                    // Declining or cancelling sends a one-byte notice of value 7 and returns to
                    // the online menu on row 0.
                    byte[] cancelPkt = new byte[1];
                    cancelPkt[0] = 7;
                    if (GameEngine.session != null) {
                        GameEngine.session.sendNotice(GameEngine.sessionId, cancelPkt);
                    }
                    showScreen(SCREEN_ONLINE_MENU);
                    selectedIndex = 0;
                    return;
                }

            default:
                break;
        }
    }

    // --- Static Helpers ---

    /**
     * Draws text with an outline and an optional vertical gradient fill. Used for titles and labels.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y, byte fontIndex, int anchor, boolean doGradient) {
        // Outline pixels are drawn at the four 1 px offsets before the fill, so the fill covers
        // their centre and leaves a one-pixel border.
        GameCanvas.setFont(g, fontIndex);
        g.drawString("", GameCanvas.centerX, GameCanvas.centerY, 17);

        // outline color
        g.setColor(0x62473B);
        // Anchor flags follow MIDP Graphics: 17 is top and horizontal centre.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);

        if (doGradient) {
            // draw the text one pixel row at a time, each row in its own color
            int fH = GameCanvas.fontHeights[fontIndex];
            // The gradient covers the rows between two edge rows at each end, and half is half
            // that inner span.
            int half = (fH - 4) / 2;
            for (int row = 0; row < fH; row++) {
                if (row >= 2 && row < fH - 2) {
                    // Distance from the centre of the inner span. It scales each channel from
                    // (250, 231, 212) at the centre down to (230, 150, 58) at distance half, which
                    // equals the edge colour 0xE6963A.
                    int distFromMid = Math.abs(row - 2 - half);
                    // The shifts bind after the additions. For example, a 16 px font gives half =
                    // 6: row 8 is 0xFAE7D4 and rows 2 and 13 are 0xE6963A.
                    int rg = (250 + -20 * distFromMid / half << 16)
                        | (231 + -81 * distFromMid / half << 8)
                        | (212 + -154 * distFromMid / half);
                    g.setColor(rg);
                } else {
                    g.setColor(0xE6963A);
                }
                // A one-pixel-high clip, 300 px wide, lets the whole string be drawn once per row
                // while only that row's pixels land.
                g.setClip(0, y + row, 300, 1);
                g.drawString(text, x, y, anchor);
            }
        } else {
            g.setColor(0xE6963A);
            g.drawString(text, x, y, anchor);
        }
        // Restores the full-screen clip left narrow by the gradient loop.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
    }


    // draws the visible menu rows; returns the y below the last row when rendered, else the start y
    private int drawItems(Graphics g, int drawCount, int boxX, int cornerImgW, int markerOffset, int startY, int boxW, int rowImageH, int fontH, int rowPitch, boolean rendered) {
        // markerOffset, the constant 15 from paint, only offsets the my-games marker. With rendered
        // false every visible row gets the plain background and no text. With rendered true only
        // the selected row gets the highlighted background, then every row gets its text.
        int drawY = startY;
        // Draws rows scrollOffset through scrollOffset + drawCount - 1, stepping down by rowPitch.
        // The caller computes drawCount so that this stays within itemCount.
        for (int i = scrollOffset; i < scrollOffset + drawCount; i++) {
            // enter name: show text input
            if (screenId == SCREEN_ENTER_NAME && (i == 1 || i == 3)) {
                // Input rows 1 and 3 are drawn by MultiTapInput. It is passed the stored name for
                // the field not under edit and null for the field under edit.
                String nameToShow = null;
                if (selectedIndex == 0 && i == 3) {
                    nameToShow = CMIDlet.playerNames[1];
                } else if (selectedIndex == 2 && i == 1) {
                    nameToShow = CMIDlet.playerNames[0];
                }

                MultiTapInput.render(g, nameToShow, drawY, menuState == 3 && i == 3);
            } else {
                // color based on selection
                if (selectedIndex == i) {
                    // Selected text is white and other text black. This colour is set before the
                    // backgrounds and used by the text drawn after them.
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0);
                }

                // row background
                if (selectedIndex == i && rendered || !rendered) {
                    // Pair 0/1 gives the plain background and pair 2/3 the selected one. In each
                    // pair the lower image is the end cap and the next image is tiled along the
                    // body.
                    int bgColor = selectedIndex == i && rendered ? 2 : 0;
                    int barImgW = GameCanvas.imageCache.getImage((byte) (bgColor + 1)).getWidth();
                    // Tiles the body across the box. The last tile is pulled left so it ends
                    // exactly at boxX + boxW.
                    for (int px = boxX; px < boxX + boxW; px += barImgW) {
                        if (px > boxX + boxW - barImgW) {
                            px = boxX + boxW - barImgW;
                        }
                        g.drawImage(GameCanvas.imageCache.getImage((byte) (bgColor + 1)), px, drawY, 20);
                    }
                    // Anchor 24 is top-right, so the left cap sits just outside the box. The right
                    // cap is placed at the box's right edge by drawImageAligned.
                    g.drawImage(GameCanvas.imageCache.getImage((byte) bgColor), boxX, drawY, 24);
                    GameCanvas.drawImageAligned(g, GameCanvas.imageCache.getImage((byte) bgColor), boxX + boxW, drawY, 20, 1);
                }

                // item text
                if (rendered) {
                    // center-align items with text scrolling for selected
                    int centerXOff = 0;
                    // Text is only drawn in the on-screen pass, so the back buffer holds
                    // backgrounds without any labels.
                    String itemStr = items[i];
                    int nameW = g.getFont().stringWidth(items[i]);

                    if (selectedIndex != i) {
                        // non-selected: truncate if too long
                        if (nameW > boxW + 6) {
                            // Labels of rows that are not selected are cut to fit the box plus 3
                            // px of cap on each side.
                            itemStr = CMIDlet.truncateToWidth(items[i], g.getFont(), boxW + 6);
                        }
                    } else {
                        // selected: scroll if too long
                        if (nameW > boxW + 6) {
                            // A long selected label scrolls back and forth by half the amount it
                            // overflows the box. For example, a 140 px label in a 100 px box moves
                            // within ±20 px.
                            int scrollRange = (nameW - boxW) / 2;
                            // Motion starts 1600 ms after titleTimestamp and advances 1 px every
                            // second frame.
                            if (Math.abs(System.currentTimeMillis() - titleTimestamp) > 1600) {
                                if (titleScrollDirection == 0) {
                                    titleScrollDirection = -1;
                                }
                                if (GameCanvas.frameCounter % 2 == 0) {
                                    titleScrollOffset += titleScrollDirection;
                                }
                                if (titleScrollOffset < -scrollRange) {
                                    titleScrollDirection = 1;
                                    // Setting titleTimestamp 800 ms in the past makes the pause at
                                    // each end last only 800 ms before motion resumes.
                                    titleTimestamp = System.currentTimeMillis() - 800;
                                } else if (titleScrollOffset > scrollRange) {
                                    titleScrollDirection = -1;
                                    titleTimestamp = System.currentTimeMillis() - 800;
                                }
                            }
                            if (titleScrollDirection == 0) {
                                // Before motion starts, the label is shifted so its left edge sits
                                // at boxX - 3. For example, box 100 and label 140 give an offset
                                // of 17, from which the marquee later moves.
                                centerXOff = -(boxW - nameW) / 2 - 3;
                                titleScrollOffset = centerXOff;
                            } else {
                                centerXOff = titleScrollOffset;
                            }
                            // The clip keeps the moving label inside the box and its caps. The
                            // clip is reset right after drawing.
                            g.setClip(boxX - 3, 0, boxW + 6 - 1, GameCanvas.bottomY);
                        }
                    }
                    // (rowImageH - fontH) / 2 centres the font vertically inside the row image.
                    g.drawString(itemStr, GameCanvas.centerX + centerXOff, drawY + (rowImageH - fontH) / 2, 17);
                    g.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);

                    // my games: draw the marker icon for flagged entries
                    if (screenId == SCREEN_MY_GAMES && GameEngine.flags[i] == 0) {
                        // Entries whose GameEngine.flag is 0 get image 58, drawn with anchor 6
                        // (left, vertical centre) at the middle of the row image, inside the 15 px
                        // that paint added for it.
                        g.drawImage(GameCanvas.imageCache.getImage((byte) 58), boxX + (markerOffset - GameCanvas.imageCache.getImage((byte) 0).getWidth()) / 2 + 2, drawY + GameCanvas.imageCache.getImage((byte) 0).getHeight() / 2, 6);
                    }
                }
            }

            drawY += rowPitch;
        }
        // The first pass returns startY, so paint reuses the same y for the second pass over the
        // same rows.
        return rendered ? drawY : startY;
    }
}
