/*
 * Keeps up to 59 images loaded from resources named by their number, each stored in a slot
 * together with that number. Lookups scan the filled slots from the start. When the cache is full,
 * everything is dropped and filling starts again at slot 0.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static int slots = 59;
    private Image[] cacheImages;
    private byte[] cacheKeys;

    // unused PNG chunk fragments
    static {
        byte[] pngHeader = {
                -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 22, 0, 0, 0, 49, 8, 3, 0, 0, 0
        };
        byte[] pngTransparency = {
                0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 68, 65, 84
        };
        byte[] pngEnd = {
                0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
        };
    }

    public ImageCache() {
        cacheImages = new Image[slots];
        cacheKeys = new byte[slots];
    }

    private static Image loadImage(int index) throws Exception {
        String fileName = "" + index + ".png";
        return CMIDlet.loadImage(fileName);
    }

    private void clearAll() {
        int count = slots;
        for (int i = 0; i < count; i++) {
            cacheImages[i] = null;
            cacheKeys[i] = 0;
        }
        System.gc();
    }

    /**
     * The scan stops at the first empty slot, so a key stored after a gap is not found and gets
     * loaded again.
     */
    public final Image getImage(byte index) {
        byte emptySlot;

        for (emptySlot = 0; emptySlot < slots && cacheImages[emptySlot] != null; emptySlot++) {
            if (cacheKeys[emptySlot] == index) {
                return cacheImages[emptySlot];
            }
        }
        return cacheImage(index);
    }

    private Image cacheImage(byte index) {
        // slot stays 0 both when slot 0 is free and when no slot is free. Either way clearAll
        // runs, so a full cache is emptied and reused from slot 0.
        int slot = 0;

        for (int i = 0; i < slots; i++) {
            if (cacheImages[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot == 0) {
            clearAll();
        }

        cacheImages[slot] = null;

        // If the first load fails, the whole cache is cleared to free memory and the load is tried
        // once more. If both fail, the slot stays null and null is returned.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                cacheImages[slot] = loadImage(index);
                break;
            } catch (Exception ex) {
                if (cacheImages[slot] == null) {
                    clearAll();
                }
            }
        }
        // Set after the loads, as a failed first load clears every key.
        cacheKeys[slot] = index;
        return cacheImages[slot];
    }
}

// vim: ft=java
