/*
 * Runs the MIDlet's screen. A loop in run checks about every 50 ms for a finished frame, calls
 * updateState to handle one key and advance the current state, and then forces a repaint. paint
 * draws the loading background, the menu or the game according to CMIDlet.loadState, then the
 * soft-key labels and an optional boxed message on top. setState moves between those three states,
 * tearing down the objects of the old state before building the new one. Key events only record
 * codes; handleKey acts on them later on the loop thread, turning directional game actions into
 * digit codes before passing them on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Registers itself as CMIDlet.canvas and fixes width and centerX once; sizeChanged then
     * derives the height-dependent layout.
     */
    public GameCanvas(CMIDlet app) {

        setFullScreenMode(true);

        this.midlet = app;
        CMIDlet.canvas = this;

        // Index 0 hides a label, because drawSoftKeys skips sides whose index is 0.
        labelIndexes[0] = labelIndexes[1] = 0;

        width = (short)getWidth();

        centerX = (short)(width >> 1);

        frameCounter = 0;

        sizeChanged(width, (short)getHeight());
    }

    /**
     * height only grows: a smaller h is ignored, and a larger one marks the background dirty so it
     * is rebuilt. bottomY is height minus the height of font 2 plus 4, and centerY is half of
     * that. For example, height 320 and a 16-pixel font give bottomY 308 and centerY 154. w is not
     * used.
     */
    public final void sizeChanged(int w, int h) {
        if (height < h) {
            dirty = true;
        }
        height = (short)Math.max(height, h);
        int fontHeight = fonts[2].getHeight();
        bottomY = (short)(height - fontHeight);
        bottomY += 4;
        centerY = (short)(bottomY >> 1);
    }


    /**
     * Loops until CMIDlet.ready is cleared. uiVisible is set at the end of paint and cleared here,
     * so each update waits until the previous frame was painted and at least 50 ms have passed
     * since that paint. After the loop it calls notifyDestroyed and then destroyApp.
     */
    public final void run() {

        setState((byte)0);

        // No update may run before the first paint has finished.
        uiVisible = false;

        CMIDlet.display.setCurrent(CMIDlet.canvas);
        repaint();

        while (CMIDlet.ready) {

            // Math.abs keeps the 50 ms check working even if the clock moves backwards.
            if (uiVisible && Math.abs(System.currentTimeMillis() - lastPaintTime) > 50L) {
                // While this is set, paint returns at once, so a frame is never drawn halfway
                // through updateState.
                paintLoopLock = true;
                // When GameEngine is processing, ready is raised and the loop waits here before
                // updating.
                if(GameEngine.processing){
                    GameEngine.ready = true;
                    // Busy-waits in 50 ms steps until something else clears GameEngine.ready. No
                    // update or paint happens meanwhile.
                    while(GameEngine.ready) {
                        CMIDlet.sleep(50);
                    }
                }
                updateState();
                paintLoopLock = false;
                uiVisible = false;
                // serviceRepaints blocks until paint has run, so the next pass sees the uiVisible
                // value set by that paint.
                repaint();
                serviceRepaints();
                Thread.yield();
            }

        }
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }


    public final void commandAction(Command command, Displayable d) {
        // Command.OK is mapped to the right soft key code -22, Command.BACK to the left soft key
        // -21.
        if (command.getCommandType() == Command.OK) {
            keyPressed(-22);
        } else if (command.getCommandType() == Command.BACK) {
            keyPressed(-21);
        }
    }

    /**
     * Only records the key. pendingInputKey keeps the first press since the last handled key, so a
     * press and release that both fall between two loop passes is still handled. 1000 means no
     * key.
     */
    public final void keyPressed(int keyCode) {
        lastInputKey = keyCode;
        if (pendingInputKey == 1000) {
            pendingInputKey = lastInputKey;
        }
    }

    /**
     * Marks that no key is held, while any pending press stays queued. scrollDirection becomes 1
     * when either the menu or the in-game screen has scrollable text, otherwise 0. On menu screen
     * 15 multi-tap input is enabled again.
     */
    public final void keyReleased(int keyCode) {
        lastInputKey = 1000;
        MenuScreen.scrollDirection = (byte)((CMIDlet.menu != null && CMIDlet.menu.textScrollable) || (CMIDlet.gameData != null && CMIDlet.gameData.screen != null && CMIDlet.gameData.screen.textScrollable) ? 1 : 0);
        if (CMIDlet.menu != null && CMIDlet.menu.screenId == 15) {
            MultiTapInput.enable();
        }
    }

    private void clearKeyBuffer() {
        lastInputKey = pendingInputKey = 1000;
    }

    /**
     * renderLock drops nested calls. The back buffer is rebuilt whenever height changes.
     * frameCounter counts up to 1000 and then wraps to 0. fontHeights is filled on the first
     * paint, so getFontHeight and drawMessage depend on a paint having happened. The message box
     * is drawn last so it lies over everything else.
     */
    public final synchronized void paint(Graphics g) {

        if (paintLoopLock){
            return;
        }
        if (renderLock){
            return;
        }
        renderLock = true;

        sizeChanged(width, g.getClipHeight());

        if (backBuffer == null || backBuffer.getHeight() != height) {
            backBuffer = Image.createImage(width, height);
            dirty = true;
        }
        frameCounter = (frameCounter < 1000 ? frameCounter + 1 : 0);

        lastPaintTime = System.currentTimeMillis();

        if (fontHeights == null) {
            fontHeights = new int[fonts.length];
            for (byte i = 0; i < fonts.length; i++) {
                fontHeights[i] = fonts[i].getHeight();
            }
        }
        switch (CMIDlet.loadState) {
            case 0:
                drawBackground(g);
                break;
            case 1:
                CMIDlet.menu.paint(g);
                break;
            case 2:
                CMIDlet.gameData.paint(g);
                break;
        }
        drawSoftKeys(g);

        if (messageLines != null) {
            drawMessage(g);
        }
        uiVisible = true;
        renderLock = false;
    }

    /**
     * Draws the two labels in font 2 with anchor 33 (BOTTOM|HCENTER) at height+3. The left label
     * starts 2 px from the left edge and the right label ends 2 px from the right edge. First a
     * black copy is drawn 1 px right and down as a shadow, then a white copy. On the white logo
     * frame of the loading state (bgTimer 1) the shadow is skipped and the label is drawn in black
     * instead.
     */
    private void drawSoftKeys(Graphics g) {

        byte side;
        String label;
        int labelWidth, labelX, labelY;

        g.setClip(0, 0, width, height);
        g.setColor(16711680);
        setFont(g, (byte)2);
        for (side = 0; side < 2; side++) {
            if (side == 0 && labelIndexes[0] == 0 || side == 1 && labelIndexes[1] == 0) {
                continue;
            }
            // labelIndexes pick an entry of softKeyStrings, which then index CMIDlet.loadedStrings.
            // Entries of -1 in softKeyStrings must never be selected for a visible side.
            label = (side == 0 ? CMIDlet.loadedStrings[softKeyStrings[labelIndexes[0]]] : CMIDlet.loadedStrings[softKeyStrings[labelIndexes[1]]]);
            labelWidth = g.getFont().stringWidth(label);
            labelX = (side == 0 ? 2 : width - 2 - labelWidth);
            g.setClip(labelX, 0, labelWidth, height);
            g.setClip(0, 0, width, height);
            g.setColor(0);
            labelY = height + 3;
            if (CMIDlet.loadState != 0 || bgTimer != 1) {
                g.drawString(label, labelX + labelWidth / 2 + 1, labelY, 33);
            }
            g.setColor(16777215);
            if (CMIDlet.loadState == 0 && bgTimer == 1) {
                g.setColor(0);
            }
            g.drawString(label, labelX + labelWidth / 2, labelY - 1, 33);
        }
    }

    /**
     * The box is the wrapped text size plus 12 px of padding. It is centred horizontally in width
     * and vertically above bottomY. For example, with width 240 and a text width of 100, x is
     * (240-100-12)>>1 = 64. Image 57 is drawn at the top-left corner (anchor 20) and the
     * bottom-right corner (anchor 40), and the black outline offset by one pixel acts as a shadow.
     */
    private static void drawMessage(Graphics g) {

        int x = ((width - messageSize[0] - 12) >> 1);
        int y = ((bottomY - messageSize[1] - 12) >> 1);

        g.setColor(0);
        g.drawRect(x + 1, y + 1, messageSize[0] + 12 - 1, messageSize[1] + 12 - 1);

        g.drawImage(imageCache.getImage((byte)57), x - 2, y - 3, 20);
        g.drawImage(imageCache.getImage((byte)57), x + messageSize[0] + 12 + 3, y + messageSize[1] + 12 + 4, 40);

        fillColorRect(g, x, y, messageSize[0] + 12, messageSize[1] + 12, 8021836);

        g.setColor(5258791);
        g.drawRect(x, y, messageSize[0] + 12 - 1, messageSize[1] + 12 - 1);

        setFont(g, (byte)2);

        // Each line is drawn four times in white at one-pixel offsets to form an outline, then
        // once in colour on top. Lines are centred on centerX, and y advances by the height of the
        // current font.
        for (byte i = 0; i < messageLines.length; i++) {
            g.setColor(16777215);
            g.drawString(messageLines[i], centerX - 1, y + 6, 17);
            g.drawString(messageLines[i], centerX + 1, y + 6, 17);
            g.drawString(messageLines[i], centerX, y + 6 - 1, 17);
            g.drawString(messageLines[i], centerX, y + 6 + 1, 17);
            g.setColor(12541212);
            g.drawString(messageLines[i], centerX, y + 6, 17);
            y += fontHeights[fontIndex];
        }
    }

    /**
     * Handles at most one key per pass: the queued press, or else the key still held, so holding a
     * key repeats it every pass. Any exception skips the rest of the pass.
     */
    private void updateState() {

        try {
            if (lastInputKey != 1000 || pendingInputKey != 1000) {
                if (pendingInputKey == 1000) {
                    pendingInputKey = lastInputKey;
                }
                if (pendingInputKey != 1000) {
                    handleKey(pendingInputKey);
                }
            }

            // A messageTimer of 0 means the message has no deadline and stays until a key is
            // pressed.
            if (messageLines != null && messageTimer != 0L && System.currentTimeMillis() > messageTimer) {
                clearMessage();
            }

            switch (CMIDlet.loadState) {
                case 0:
                    byte slot;
                    // bgTimer advances every 2 s. handleKey sets lastFrameTime to 5, which makes
                    // this check pass at once, so a key press skips to the next frame.
                    if (Math.abs(System.currentTimeMillis() - lastFrameTime) > 2000L) {
                        bgTimer++;
                        dirty = true;
                        lastFrameTime = System.currentTimeMillis();
                    }
                    // With progressStep 0 this loads only image 0: after one iteration slot is 1
                    // and the bound is 1 + 0.
                    if (progressStep < 1) {
                        slot = progressStep;
                        do {
                            imageCache.getImage(slot);
                            progressStep++;
                            slot++;
                        } while (slot < progressStep + (progressStep <= 0 ? 5 : 0));
                    }
                    // bgTimer starts at 1, so the menu appears after the third frame change.
                    if (bgTimer > 2 && progressStep >= 1) {
                        setState((byte)1);
                        break;
                    }
                    break;
                case 1:
                    CMIDlet.menu.update();
                    break;
                case 2:
                    CMIDlet.gameData.tick();
                    break;

            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * First releases the current state: the loading state resets its timers, the menu is reset and
     * dropped, and the game's overlay screen is reset and cleared. Then the new state is built. A
     * value outside 0 to 2, such as the -1 sent by handleKey, only releases the current state.
     */
    public final void setState(byte state) {

        switch (CMIDlet.loadState) {
            case 0:
                lastFrameTime = 0L;
                bgTimer = 0;
                progressStep = 0;
                break;
            case 1:
                if (CMIDlet.menu != null) {
                    CMIDlet.menu.reset();
                    CMIDlet.menu = null;
                }
                break;
            case 2:
                if (CMIDlet.gameData.screen != null) {
                    CMIDlet.gameData.screen.reset();
                }
                CMIDlet.gameData.screen = null;
                break;
        }
        CMIDlet.loadState = state;
        switch (CMIDlet.loadState) {
            case 0:
                // Frame 1 is the white logo screen. A fresh ImageCache is created each time this
                // state is entered. setSoftKeys(0, 1) hides the right label and shows entry 1 on
                // the left.
                bgTimer = 1;
                lastFrameTime = System.currentTimeMillis();
                showLoadingGauge = false;
                progressStep = 1;
                imageCache = new ImageCache();
                setSoftKeys(0, 1);
                dirty = true;
                break;
            case 1:
                if (CMIDlet.menu == null) {
                    CMIDlet.menu = new MenuScreen(this);
                }
                CMIDlet.menu.showScreen((byte)0);
                dirty = true;
                menuInitialized = true;
                break;
            case 2:
                // Music is stopped. The game is made inactive in mode 3 when CheckersGame is not
                // enabled, and active otherwise. If it is not enabled and the mode is not 3,
                // CMIDlet.loadGame(true) runs, mode 1 gets its second player name, and the game is
                // made inactive.
                MidiPlayer.stop();

                if (CheckersGame.gameMode == 3 && !CheckersGame.enabled) {
                    CMIDlet.gameData.setActive(false);
                } else {
                    CMIDlet.gameData.setActive(true);
                }

                if (!CheckersGame.enabled && CheckersGame.gameMode != 3) {
                    CMIDlet.loadGame(true);
                    if (CheckersGame.gameMode == 1) {
                        CMIDlet.playerNames[1] = CMIDlet.getLabel(CheckersGame.gameMode, 1);
                    }
                    CMIDlet.gameData.setActive(false);
                }
                setSoftKeys(0, 9);
                break;
        }
    }

    /**
     * The back buffer is redrawn only when dirty. Frame 1 is a white fill with 1c.png centred
     * (anchor 3). Frame 2 is title.png with intro.png directly below it. Later frames reuse the
     * existing buffer. The buffer is then copied to the screen, and the gauge is drawn over it
     * when enabled.
     */
    private void drawBackground(Graphics g) {

        byte frame = bgTimer;
        Graphics target = g;

        if (dirty) {
            Graphics bg = backBuffer.getGraphics();
            if (frame == 1) {
                bg.setColor(255, 255, 255);
                bg.fillRect(0, 0, width, height);
                bg.drawImage(CMIDlet.loadImage("1c.png"), centerX, centerY, 3);
            }
            if (frame == 2) {
                bg.drawImage(CMIDlet.loadImage("title.png"), 0, 0, 20);
                bg.drawImage(CMIDlet.loadImage("intro.png"), 0, CMIDlet.loadImage("title.png").getHeight(), 20);
            }
            target = g;
        }
        target.drawImage(backBuffer, 0, 0, 20);
        if (showLoadingGauge) {
            drawGauge(target);
        }
        dirty = false;
    }

    /**
     * Draws a 10-pixel-high sunken track, 14 px above bottomY and 2 px in from each side, with a
     * dark top and left edge and a light bottom and right edge. Inside it a bar is drawn whose
     * width comes from progressStep.
     */
    private void drawGauge(Graphics g) {

        int baseY = bottomY - 10 - 4;
        int padding = 2;
        int trackWidth = width - padding * 2;

        g.setColor(4210752);
        g.fillRect(padding, baseY, trackWidth, 1);
        g.fillRect(padding, baseY, 1, 10);
        g.setColor(12632256);
        g.fillRect(padding, baseY + 10 - 1, trackWidth, 1);
        g.fillRect(padding + trackWidth - 1, baseY, 1, 10);

        int fillWidth = ((progressStep * (trackWidth - 4)) / 0);

        baseY++;

        g.setColor(12632256);

        g.setColor(4210752);
        g.drawRect(padding + 1, baseY, 1 + fillWidth, 7);

        g.setColor(8421504);
        g.fillRect(padding + 2, baseY + 1, fillWidth, 6);
    }

    /**
     * The buffer is cleared first, so this key is not handled again on the next pass. The right
     * soft key is ignored while CheckersGame.state is 1.
     */
    private void handleKey(int keyCode) {

        clearKeyBuffer();

        if (keyCode == -22 && CMIDlet.gameData != null && CheckersGame.state == 1) {
            return;
        }

        keyCode = mapKey(keyCode);

        // During loading, any key other than the left soft key only speeds up the frame timer.
        if (CMIDlet.loadState == 0 && keyCode != -21) {
            lastFrameTime = 5L;
            return;
        }

        // The 5 key, which is also what FIRE maps to, acts as the right soft key everywhere except
        // on menu screen 15.
        if (keyCode == 53) {
            if (!(CMIDlet.menu != null && CMIDlet.menu.screenId == 15)) {
                keyCode = -22;
            }
        }

        // While a message is shown, any key only dismisses it.
        if (messageLines != null) {
            clearMessage();
            return;
        }

        // A soft key whose label is hidden does nothing outside the game.
        if ((keyCode == -21 && labelIndexes[0] <= 0) || (keyCode == -22 && labelIndexes[1] <= 0)) {
            if (CMIDlet.loadState != 2) {
                return;
            }
        }

        switch (CMIDlet.loadState) {
            case 0:
                if (keyCode == -21) {
                    // The left soft key on the loading screen ends the run loop and releases the
                    // loading state.
                    CMIDlet.ready = false;
                    setState((byte)-1);
                }
                break;
            case 1:
                CMIDlet.menu.handleKey(keyCode);
                return;
            case 2:
                CMIDlet.gameData.handleKey(keyCode);
                break;
        }
    }

    /**
     * Digit keys 48 to 57, '#' (35), '*' (42) and both soft keys pass through unchanged. Other
     * codes are turned into game actions, and the four directions and FIRE become the keypad codes
     * '2', '8', '6', '4' and '5'. Any other game action is returned as the action value, not the
     * raw code. If getGameAction throws, the value held at that moment is returned.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42 || keyCode == -22 || keyCode == -21) {
            return keyCode;
        }

        try {
            // On menu screen 15 the key is marked as pending. LEFT locks multi-tap and keeps its
            // raw code, and FIRE becomes the right soft key.
            if (CMIDlet.menu != null && CMIDlet.menu.screenId == 15) {
                CMIDlet.menu.keyPending = true;
                if (getGameAction(keyCode) == LEFT) {
                    MultiTapInput.locked = true;
                    return keyCode;
                }
                if (getGameAction(keyCode) == FIRE) {
                    return -22;
                }
            }
            switch (keyCode = getGameAction(keyCode)) {
                case UP:
                    keyCode = 50;
                    break;
                case DOWN:
                    keyCode = 56;
                    break;
                case RIGHT:
                    keyCode = 54;
                    break;
                case LEFT:
                    keyCode = 52;
                    break;
                case FIRE:
                    keyCode = 53;
                    break;
            }
            return keyCode;
        } catch (Throwable e) {
            return keyCode;
        }
    }

    /**
     * key1 sets the right label (index 1) and key2 the left label (index 0). Each is an index into
     * softKeyStrings, and 0 hides the label.
     */
    public static void setSoftKeys(int key1, int key2) {
        labelIndexes[1] = key1;
        labelIndexes[0] = key2;
    }

    // align 1 mirrors the image horizontally, 2 vertically, drawing it one line at a time
    public static void drawImageAligned(Graphics g, Image img, int x, int y, int anchor, int align) {
        if (align == 0) {
            g.drawImage(img, x, y, anchor);
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        if ((anchor & 2) != 0) {
            y -= h >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= h;
        }
        if (align == 1) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            for (int i = 0; i < w && x + i < cx + cw; i++) {
                if (x + i >= cx) {
                    g.setClip(x + i, y, 1, h);
                    g.drawImage(img, x - w + (i << 1) + 1, y, 20);
                }
            }
            g.setClip(cx, cy, cw, ch);
            return;
        }
        if (align == 2) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            for (int i = 0; i < h && y + i < cy + ch; i++) {
                if (y + i >= cy) {
                    g.setClip(x, y + i, w, 1);
                    g.drawImage(img, x, y - h + (i << 1) + 1, 20);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
    }

    public final void showNotify() {
    }

    /**
     * If the canvas is hidden while CheckersGame.state is 1, menu screen 12 is opened over the
     * game and the state becomes 3. The key buffer is cleared so a key held when hiding is not
     * replayed.
     */
    public final void hideNotify() {
        if (CMIDlet.gameData != null && CheckersGame.state == 1) {
            CMIDlet.gameData.screen = new MenuScreen(this);
            CMIDlet.gameData.screen.showScreen((byte)12);
            CheckersGame.state = 3;
        }
        MenuScreen.scrollDirection = (byte)((CMIDlet.menu != null && CMIDlet.menu.textScrollable) || (CMIDlet.gameData != null && CMIDlet.gameData.screen != null && CMIDlet.gameData.screen.textScrollable) ? 1 : 0);
        clearKeyBuffer();
    }

    /**
     * Records fontIndex so getFontHeight and the line spacing in drawMessage match the font set
     * last.
     */
    public static void setFont(Graphics g, byte fontIdx) {
        g.setFont(fonts[fontIdx]);
        fontIndex = fontIdx;
    }

    public static int getFontHeight() {
        return fontHeights[fontIndex];
    }

    /**
     * Wraps the text in font 2 to maxWidth, and wrapText stores the box width and height in
     * messageSize. A duration other than -1 sets an automatic dismissal that many milliseconds
     * from now. -1 sets no new deadline.
     */
    public static void showMessage(String text, int maxWidth, int duration) {
        messageSize = new short[2];
        messageLines = CMIDlet.wrapText(text, (byte)2, messageSize, maxWidth);
        if (duration != -1) {
            messageTimer = System.currentTimeMillis() + duration;
        }
    }

    public static void clearMessage() {
        messageLines = null;
        messageSize = null;
        messageTimer = 0L;
    }

    public static void fillColorRect(Graphics g, int x, int y, int w, int h, int c) {
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }

    public CMIDlet midlet;
    public Image backBuffer = null;
    /**
     * Set when the loading background in backBuffer must be redrawn, and cleared after each
     * drawBackground.
     */
    public static boolean dirty = false;
    private boolean showLoadingGauge;
    private byte progressStep;
    public static ImageCache imageCache;

    public static int[] softKeyStrings = {
            -1, 67, 7, 65, 66, 8, -1, 68, 9, 27, 63, 102, 103
    };

    public static String[] messageLines = null;

    public static short[] messageSize;
    /**
     * Absolute time in ms at which the message is cleared, or 0 for none.
     */
    public static long messageTimer;

    public static short centerX;
    public static short centerY;
    public static int frameCounter;


    public boolean renderLock = false;
    /**
     * Both key fields use 1000 to mean no key.
     */
    private int pendingInputKey = 1000;
    private int lastInputKey = 1000;
    private long lastFrameTime;
    private long lastPaintTime;
    /**
     * Frame of the loading screen: 1 is the logo, 2 the title, and above 2 the menu is entered.
     */
    private byte bgTimer;
    /**
     * Written by paint and read by the run loop, which may be on different threads.
     */
    private volatile boolean uiVisible;
    private boolean paintLoopLock;

    public boolean menuInitialized;
    public static int[] labelIndexes = new int[2];
    public static short width;
    public static short bottomY;
    public static short height;

    /**
     * Font.getFont with face 32 (proportional). Entries are plain small, bold small, bold medium
     * and bold large. Entry 2 is used for soft keys and messages.
     */
    public static Font[] fonts = {
            Font.getFont(32, 0, 8),
            Font.getFont(32, 1, 8),
            Font.getFont(32, 1, 0),
            Font.getFont(32, 1, 16)
    };
    public static int[] fontHeights;
    public static byte fontIndex;
}

// vim: ft=java
