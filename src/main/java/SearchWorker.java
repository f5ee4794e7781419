/**
 * Runs one move search on a new thread: startWorker starts run, which copies the board and path
 * squares from CheckersGame, asks a DraughtsEngine built from difficulty + 1 for a move for side ^
 * 1, and commits it through the shared game.
 */
public final class SearchWorker
implements Runnable {
    public static CheckersGame game;
    /**
     * Cleared when run starts and set when it ends. If other code sets it during the search, the
     * result is dropped.
     */
    public boolean finished;

    public SearchWorker(CheckersGame checkersGame) {
        game = checkersGame;
    }

    public final void startWorker() {
        Thread thread = new Thread(this);
        thread.start();
    }

    // Computes the engine's move on a copy of the board and applies it unless cancelled.
    public final void run() {
        finished = false;
        int side = CheckersGame.whiteTurn ? 0 : 1;
        byte[] board = new byte[64];
        for (int i = 0; i < 64; ++i) {
            board[i] = CheckersGame.board[i];
        }
        int[] result = new int[1];
        DraughtsEngine draughtsEngine = new DraughtsEngine(CheckersGame.difficulty + 1);
        int[] path = new int[12];
        for (int i = 0; i < 12; ++i) {
            path[i] = CheckersGame.pathSquares[i];
        }
        draughtsEngine.chooseMove(side ^ 1, board, path, result);
        if (!finished) {
            for (int i = 0; i < 12; ++i) {
                CheckersGame.pathSquares[i] = path[i];
            }
            game.commitMove();
        }
        finished = true;
    }
}
