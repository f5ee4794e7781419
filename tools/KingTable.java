import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Computes the king endgame table that DraughtsEngine.loadOpeningBook reads from /data, by
 * retrograde analysis over every placement of one lone king against one or two kings of the
 * engine's side. Squares are the engine's own (after mirrorSquare): dark squares have an even row
 * plus column, and a half-square is square >> 1. Row L (0 to 15) is the lone king's half-square;
 * column max(a, b) * (max(a, b) + 1) / 2 + min(a, b) holds the engine's kings on a and b (a = b for
 * a single king). A byte is the number of moves the engine's side needs to capture the lone king,
 * with the lone king to move and both sides playing best, or 255 where it cannot force the capture.
 *
 * Run: java tools/KingTable.java src/main/resources/data
 */
public class KingTable {
    static final int NONE = 255;
    static final int[] DIRECTIONS = { -7, -9, 7, 9 };

    /**
     * The inverse of square >> 1: half 5 gives row 1, column 3, square 11, and 11 >> 1 is 5 again.
     * The column takes the row's parity, so row plus column stays even.
     */
    static int square(int half) {
        int row = half >> 2;
        return row * 8 + 2 * (half & 3) + (row & 1);
    }

    /** The square one diagonal step from square, or -1 off the board. */
    static int step(int square, int direction) {
        // The column check rejects steps that wrap round an edge: 7 + 9 is 16, in column 0, so
        // that step gives -1.
        int to = square + direction;
        return to >= 0 && to < 64 && Math.abs((square & 7) - (to & 7)) == 1 ? to : -1;
    }

    static int index(int a, int b) {
        // Triangular numbering with min <= max; the largest pair, 31 and 31, gives 527, hence 528
        // columns.
        return Math.max(a, b) * (Math.max(a, b) + 1) / 2 + Math.min(a, b);
    }

    /** Whether the king on from can jump the piece on over, landing on an empty square. */
    static boolean jumps(int from, int over, int a, int b, int lone) {
        for (int direction : DIRECTIONS) {
            int middle = step(from, direction);
            int land = middle < 0 ? -1 : step(middle, direction);
            if (middle == over && land >= 0 && land != a && land != b && land != lone) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        // lone[L][i]: the lone king on half L to move; engine[L][i]: the engine's side to move.
        int[][] lone = new int[32][528];
        int[][] engine = new int[32][528];
        for (int[] row : lone) java.util.Arrays.fill(row, NONE);
        for (int[] row : engine) java.util.Arrays.fill(row, NONE);
        // Entries start at NONE and only ever drop, so the sweeps end once a full pass changes
        // nothing.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int l = 0; l < 32; l++) {
                for (int ha = 0; ha < 32; ha++) {
                    for (int hb = 0; hb <= ha; hb++) {
                        // Two pieces cannot share a square; these entries stay NONE and no lookup
                        // below reaches them.
                        if (ha == l || hb == l) continue;
                        int lk = square(l), a = square(ha), b = square(hb), i = index(ha, hb);
                        // The engine's side: a capture is compulsory and wins; else its best step.
                        int best = NONE;
                        if (jumps(a, lk, a, b, lk) || jumps(b, lk, a, b, lk)) {
                            best = 1;
                        } else {
                            for (int king = 0; king < (a == b ? 1 : 2); king++) {
                                int from = king == 0 ? a : b, other = king == 0 ? b : a;
                                for (int direction : DIRECTIONS) {
                                    int to = step(from, direction);
                                    if (to < 0 || to == lk || (to == other && a != b)) continue;
                                    // A single king stands for both a and b, so both halves of the
                                    // index follow it.
                                    int value = lone[l][index(to >> 1, a == b ? to >> 1 : other >> 1)];
                                    if (value < NONE && value + 1 < best) best = value + 1;
                                }
                            }
                        }
                        if (best < engine[l][i]) {
                            engine[l][i] = best;
                            changed = true;
                        }
                        // The lone king: a capture is compulsory and leaves no forced win; with no
                        // move at all it has lost; else the step that holds out longest.
                        int worst = 0;
                        if (jumps(lk, a, a, b, lk) || jumps(lk, b, a, b, lk)) {
                            worst = NONE;
                        } else {
                            for (int direction : DIRECTIONS) {
                                int to = step(lk, direction);
                                if (to < 0 || to == a || to == b) continue;
                                // The lone king's step adds nothing to the count; only the
                                // engine's moves are counted, by the + 1 above.
                                worst = Math.max(worst, engine[to >> 1][i]);
                            }
                        }
                        if (worst < lone[l][i]) {
                            lone[l][i] = worst;
                            changed = true;
                        }
                    }
                }
            }
        }
        byte[] data = new byte[16 * 528];
        // Only lone-king halves 0 to 15 are written, row after row: 16 * 528 = 8448 bytes.
        for (int l = 0; l < 16; l++) {
            for (int i = 0; i < 528; i++) {
                // 255 becomes the signed byte -1, so a reader must mask with 0xFF to get NONE
                // back.
                data[l * 528 + i] = (byte) lone[l][i];
            }
        }
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            out.write(data);
        }
    }
}
