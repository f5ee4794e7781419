/*
 * Plays two kings against a lone king with DraughtsEngine choosing every move of the two, and
 * checks the lone king is taken within the count the endgame table gives for the start. tableCount
 * reads the /data resource as 16 blocks of 528 bytes; the lone king's square picks the block and
 * the two other squares an unordered pair in it. The lone king moves at random from a Random
 * seeded with 7, so every run plays the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Random;

import org.junit.Test;

public class DraughtsEngineTest {

    /** The table's count for a lone king on board square lone against kings on a and b. */
    static int tableCount(int lone, int a, int b) throws Exception {
        // 528 is 32 * 33 / 2, one entry for each pair of the 32 dark squares with repeats allowed.
        byte[] data = new byte[16 * 528];
        try (DataInputStream in = new DataInputStream(DraughtsEngineTest.class.getResourceAsStream("/data"))) {
            in.readFully(data);
        }
        int[] half = new int[3];
        int[] squares = { lone, a, b };
        for (int i = 0; i < 3; i++) {
            // Flips the row and halves, giving an index among the dark squares: 28 gives (56 + 4 -
            // 24) >> 1 = 18.
            half[i] = (56 + (squares[i] & 7) - (squares[i] & 56)) >> 1;
            if (half[0] >= 16) half[i] = 31 - half[i];
        }
        // Ordering the pair makes the index the same either way round: halves 3 and 1 give 3 * 4 /
        // 2 + 1 = 7.
        int max = Math.max(half[1], half[2]), min = Math.min(half[1], half[2]);
        // Masked with 255 so table bytes read as 0 to 255, not negative.
        return data[half[0] * 528 + max * (max + 1) / 2 + min] & 255;
    }

    @Test
    public void twoKingsTakeTheLoneKingWithinTheTablesCount() throws Exception {
        byte[] board = new byte[64];
        board[28] = 3;
        board[58] = 4;
        board[62] = 4;
        int count = tableCount(28, 58, 62);
        // The start must have a count from 1 to 254 for the bound below to mean anything.
        assertTrue("a forced win, in " + count, count > 0 && count < 255);
        Random random = new Random(7);
        int moves = 0;
        while (true) {
            int lone = -1;
            for (int i = 0; i < 64; i++) if (board[i] == 3) lone = i;
            // No 3 left means the lone king was taken, which ends the game.
            if (lone < 0) break;
            int[] steps = new int[4];
            int n = 0;
            for (int d : new int[] { -9, -7, 7, 9 }) {
                int to = lone + d;
                if (to >= 0 && to < 64 && Math.abs(to % 8 - lone % 8) == 1) {
                    int land = to + d;
                    boolean jump = board[to] == 4 && land >= 0 && land < 64 && Math.abs(land % 8 - to % 8) == 1 && board[land] == 0;
                    // Any jump open to the lone king fails the test, since the engine must never
                    // leave one.
                    assertFalse("the lone king can capture at move " + moves, jump);
                    if (board[to] == 0) steps[n++] = to;
                }
            }
            // A blocked lone king simply passes.
            if (n > 0) {
                int to = steps[random.nextInt(n)];
                board[to] = 3;
                board[lone] = 0;
            }
            int[] path = new int[12];
            int[] length = new int[1];
            // The engine gets a copy, so the test's board only changes through the move applied
            // below.
            new DraughtsEngine(2).chooseMove(1, board.clone(), path, length);
            moves++;
            int from = path[0], to = path[length[0] - 1];
            assertEquals(4, board[from]);
            board[to] = 4;
            board[from] = 0;
            // A row difference of 2 marks a jump; the taken square lies midway, as 46 to 28 takes
            // (46 + 28) / 2 = 37.
            if (Math.abs(to / 8 - from / 8) == 2) board[(from + to) / 2] = 0;
            assertTrue("taken within " + count + " moves", moves <= count);
        }
    }
}
