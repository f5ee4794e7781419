/*
 * Keeps one text-entry field in static state and turns phone keypad presses into characters by
 * multi-tap: pressing the same key again cycles a pending character, while another key, an idle
 * second or a read of the text commits it. init must run first to build the key table and reset
 * state. pressKey moves the pending key and index, and render draws the box with the text and
 * either the pending character or a blinking cursor. render also refreshes elapsedTime, which
 * commitIfIdle reads.
 */
import javax.microedition.lcdui.Graphics;

public final class MultiTapInput {
    /**
     * One entry per key index that pressKey derives (0–9 for digits, 10 for star, 11 for hash),
     * and pendingIndex picks a character within the entry.
     */
    private static String[] keys;
    /**
     * Index into keys of the character still being cycled, or -1 when none is pending.
     */
    private static int pendingKey;
    private static String text;
    private static int maxLength;
    private static int pendingIndex;
    private static boolean autoCommit;
    /**
     * Recomputed only by render, so commitIfIdle sees a fresh value only if render has run since
     * the last key.
     */
    public static long elapsedTime;
    public static long lastKeyTime;
    /**
     * While true, pressKey treats every key, mapped or not, as a backspace.
     */
    public static boolean locked;

    public static void init(String initialText, int limit, boolean commitImmediately) {
        autoCommit = commitImmediately;
        keys = CMIDlet.wrapText("0+\n_,@.-\':!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9\n *\n#", (byte) 2, null, 500);
        text = initialText;
        maxLength = limit;
        pendingKey = -1;
        pendingIndex = 0;
        locked = false;
        resetTimer();
    }

    public static void render(Graphics g, String label, int y, boolean masked) {
        GameCanvas.setFont(g, (byte) 2);
        g.drawString("", GameCanvas.centerX, GameCanvas.centerY, 17);
        int boxWidth = GameCanvas.fonts[GameCanvas.fontIndex].stringWidth("WWWWWWWWW");
        int altWidth = GameCanvas.fonts[GameCanvas.fontIndex].stringWidth("@@@@@@@@@");
        // Nine wide characters set the box width, capped at the screen width minus 14, and 4 more
        // pixels are added after the cap.
        boxWidth = Math.min(Math.max(boxWidth, altWidth), GameCanvas.width - 14);
        boxWidth += 4;
        int left = (GameCanvas.width - boxWidth) / 2;
        String shown = label == null ? text : label;
        if (masked) {
            String stars = "";
            for (int i = 0; i < shown.length(); ++i) {
                stars = stars + "*";
            }

            shown = stars;
        }

        elapsedTime = System.currentTimeMillis() - lastKeyTime;
        // Anchor 24 is TOP|RIGHT, so this cap ends exactly at left; the middle tiles and the right
        // cap use TOP|LEFT and start at left and left + boxWidth.
        g.drawImage(GameCanvas.imageCache.getImage(label == null ? (byte) 54 : (byte) 51), left, y, 24);
        int tileWidth = GameCanvas.imageCache.getImage((byte) 55).getWidth();

        for (int x = left; x < left + boxWidth; x += tileWidth) {
            // The last tile is pulled back so it ends flush at the box edge, overlapping the tile
            // before it instead of overrunning.
            if (x > left + boxWidth - tileWidth) {
                x = left + boxWidth - tileWidth;
            }

            g.drawImage(GameCanvas.imageCache.getImage((byte) ((label == null ? 54 : 51) + 1)), x, y, 20);
        }

        g.drawImage(GameCanvas.imageCache.getImage((byte) ((label == null ? 54 : 51) + 2)), left + boxWidth, y, 20);
        y = y + 1;
        g.setColor(label == null ? 16777215 : 0);
        int textWidth = GameCanvas.fonts[GameCanvas.fontIndex].stringWidth(shown);
        int textX = left;
        // Text that fits with one W to spare is centred; longer text is right-aligned leaving one
        // W width for the cursor, e.g. box 100, text 40, W 10 gives textX = left + 30.
        if (textWidth + GameCanvas.fonts[GameCanvas.fontIndex].stringWidth("W") < boxWidth) {
            textX += boxWidth - textWidth >> 1;
        } else {
            textX += boxWidth - textWidth - GameCanvas.fonts[GameCanvas.fontIndex].stringWidth("W");
        }

        int lineHeight = GameCanvas.fontHeights[2];
        g.setClip(left + 1, y + 1, boxWidth - 2, lineHeight);
        g.drawString(shown, textX, y, 20);
        int cursorX = textX + textWidth;
        if (label == null) {
            if (pendingKey >= 0) {
                // Highlight the character currently being cycled on the pressed key
                String pendingChar = keys[pendingKey].substring(pendingIndex, pendingIndex + 1);
                g.setColor(6961940);
                g.fillRect(cursorX - 1, y, GameCanvas.fonts[GameCanvas.fontIndex].stringWidth(pendingChar) + 1, lineHeight);
                g.setColor(16777215);
                g.drawString(pendingChar, cursorX, y, 20);
            } else if (elapsedTime % 1000L < 500L) {
                g.setColor(6961940);
                g.fillRect(cursorX, y, 2, lineHeight);
            }
        }

        // Restores a full-width clip down to GameCanvas.bottomY, so later drawing is not limited
        // to the text box.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
    }

    private static void resetTimer() {
        lastKeyTime = System.currentTimeMillis();
        elapsedTime = 0L;
    }

    public static void commitIfIdle() {
        // Commits the pending character once more than a second has passed since the last key
        // press.
        if (elapsedTime > 1000L) {
            commitPending();
        }

    }

    /**
     * Reading the text commits any pending character first, so later presses of the same key start
     * a new character.
     */
    public static String getText() {
        commitPending();
        return text;
    }

    private static void commitPending() {
        if (pendingKey >= 0) {
            text = text + keys[pendingKey].charAt(pendingIndex);
            pendingKey = -1;
        }
    }

    public static int getLength() {
        // A pending character counts as one, and a null text counts as zero.
        return (text != null ? text.length() : 0) + (pendingKey >= 0 ? 1 : 0);
    }

    /**
     * A pending character is dropped first; only without one is the last committed character
     * removed, and empty text is left as is.
     */
    private static void backspace() {
        if (pendingKey >= 0) {
            pendingKey = -1;
        } else {
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
            }

        }
    }

    public static boolean pressKey(int keyCode) {
        int keyIndex = -1;
        // ASCII '0'–'9' map to key indices 0–9, '*' to 10 and '#' to 11; other codes leave
        // keyIndex at -1.
        if (keyCode >= 48 && keyCode <= 57) {
            keyIndex = keyCode - 48;
        } else if (keyCode == 42) {
            keyIndex = 10;
        } else if (keyCode == 35) {
            keyIndex = 11;
        }

        if (keyIndex >= 0 && !locked) {
            if (keyIndex == pendingKey) {
                ++pendingIndex;
                if (pendingIndex >= keys[keyIndex].length()) {
                    pendingIndex = 0;
                }
            } else if (text.length() < maxLength - (pendingKey >= 0 ? 1 : 0)) {
                commitPending();
                pendingKey = keyIndex;
                pendingIndex = 0;
            }
        } else if (locked) {
            backspace();
        }

        // With autoCommit every press commits at once, so repeated presses of one key add index-0
        // characters instead of cycling.
        if (autoCommit) {
            commitPending();
        }

        resetTimer();
        return true;
    }

    public static void enable() {
        locked = false;
    }
}
