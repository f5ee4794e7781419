/*
 * Runs a game of checkers on an 8x8 board held in the static board array. handleKey moves a cursor
 * and builds a move path square by square, while selectSquare and canMoveTo check each segment
 * against the side to move, forced captures and king rules, and capturedPieces collects the jumped
 * pieces. Once a path ends, tick calls completeMove step by step to animate the piece along
 * pathTrail, then it is placed and possibly crowned, and recordMove switches turns, detects the
 * end of the game and may start the AI search. paint draws board, pieces, selection, animation and
 * name panels from the same shared state, rebuilding the back buffer only when needed. In network
 * mode the finished move is packed into netBuffer and sent after the animation, and results go
 * through GameEngine.session.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Board, path and turn state are static, so every instance and the static helpers read and write
 * the same game; the instance fields mostly hold animation, layout and network values.
 */
public final class CheckersGame {
    /**
     * Animation step counter: 0 when no move is animating, then 1 up to chainLength while
     * completeMove advances it; canSelect and the selection overlay stay off while it is non-zero.
     */
    public int chainIndex = 0;
    /**
     * Number of animation steps for the current move, set in completeMove to 1 plus 4 per
     * pathTrail entry after the origin, so a plain step gives 5 and a single jump 9.
     */
    private int chainLength = 4;
    /**
     * Squares of the move being built: index 0 is the origin, later entries the landing squares,
     * and -1 marks the end; countPath, lastIndex and isNotInPath all rely on that -1 terminator.
     */
    public static int[] pathSquares = new int[12];
    public static boolean enabled;
    /**
     * Square index is row*8+column; 0 is empty, 1 and 2 are the men of each side and 3 and 4 their
     * kings, as normalizeKind maps them.
     */
    public static byte[] board = new byte[64];
    
    // destinations of the most recent moves, oldest first
    public static byte[] moveHistory = new byte[10];
    
    /**
     * In two-player mode this flips after each move; otherwise it is set per new game and,
     * together with secondPlayerTurn, decides which side moves and whether the board is shown
     * rotated.
     */
    public static boolean whiteTurn = false;
    /**
     * True while the local player may pick squares, which canSelect requires; modes 1 and 3 flip
     * it after each move, mode 2 keeps it true.
     */
    public static boolean secondPlayerTurn = false;
    /**
     * Set once a path is completed or committed and cleared by completeMove; while set, tick keeps
     * calling completeMove and the cursor is hidden.
     */
    public static boolean moveInProgress = false;
    
    /**
     * Square index 0 to 63 under the cursor, always in unrotated board coordinates.
     */
    public static int cursor;
    /**
     * Cursor square remembered per colour (index 1 when whiteTurn), restored by recordMove when
     * that colour moves next.
     */
    public static int[] lastPositions = new int[2];

    /**
     * Side of one square in pixels; paint falls back to 7 while it is still 0.
     */
    public int squareSize = 0;
    public static int[] capturedPieces = new int[12];
    // square number in bits 0-5,
    // bit 6 (0x40) set when the captured piece was a king
    
    public static int gameMode = 0;
    // 1 - versus AI
    // 2 - two players on one device
    // 3 - network
    
	public static int[] pathTrail = new int[24];
	// path squares interleaved with the squares captured on the way,
	// used for the move animation
		
	public static byte difficulty = 0;
	public static byte state;

    public MenuScreen screen;
    public GameCanvas canvas;
    
    /**
     * Pixel widths of the two player names in font 2, filled by measureLabels.
     */
    private int[] textWidths;
	/**
	 * Current widths of the two name panels, animated by tick between 1 and the text width plus 4.
	 */
	private int[] panelWidths;
    /**
     * Time a path was completed; while non-zero canSelect refuses input and tick waits 750 ms
     * before starting the animation.
     */
    public long timestamp;
    /**
     * Selects the end-of-game text, string 29 plus this value, and the sound 1 plus this value.
     */
    public byte variant;
    /**
     * Board value of the piece lifted off its origin during the animation; completeMove puts it on
     * the destination and resets it to 0.
     */
    public int pendingPiece;
	
	public CheckersGame(GameCanvas gc ) {
        canvas = gc;
    }
	
	/**
	 * Dispatches a key by state: in state 2 key -22 resigns; in state 1 key -21 opens menu screen
	 * 12 and switches to state 3, and while input is allowed -22 selects the cursor square and the
	 * digit keys move the cursor in eight directions; in state 3 keys go to the menu screen.
	 */
	public final void handleKey(int key)
	{
        if( key == -22 && state == 2 )
        {
            resign();
        }

        else if( state == 1 )
        {
            if( key == -21 )
            {
                screen = new MenuScreen(canvas);
                screen.showScreen((byte)12);
                state = 3;
            }

            else if( canSelect() )
            {
                // The board is drawn rotated by 180 degrees when gameMode is not 2 and whiteTurn
                // is set, so every direction is inverted to keep keys matching the screen:
                // KEY_NUM2 then moves down a row in board terms, which is up on screen.
                boolean reversed = false;
                if( gameMode != 2 && whiteTurn )
                    reversed = true;

                if( key == -22 )
                {
                    selectSquare();
                }
                else if( reversed )
                {
                    if( key == Canvas.KEY_NUM2 )
                    {
                        moveCursor(0, 1);
                    }
                    else if( key == Canvas.KEY_NUM4 )
                    {
                        moveCursor(1, 0);
                    }
                    else if( key == Canvas.KEY_NUM6 )
                    {
                        moveCursor(-1, 0);
                    }
                    else if( key == Canvas.KEY_NUM8 )
                    {
                        moveCursor(0, -1);
                    }

                    else if( key == Canvas.KEY_NUM1 )
                    {
                        moveCursor(1, 1);
                    }
                    else if( key == Canvas.KEY_NUM3 )
                    {
                        moveCursor(-1, 1);
                    }
                    else if( key == Canvas.KEY_NUM7 )
                    {
                        moveCursor(1, -1);
                    }
                    else if( key == Canvas.KEY_NUM9 )
                    {
                        moveCursor(-1, -1);
                    }
                }
                else
                {
                    // Unrotated: 2 and 8 step a row up and down (minus and plus 8), 4 and 6 a
                    // column left and right, and the corner keys 1, 3, 7 and 9 combine both for
                    // diagonal moves.
                    if( key == Canvas.KEY_NUM2 )
                    {
                        moveCursor(0, -1);
                    }
                    else if( key == Canvas.KEY_NUM4 )
                    {
                        moveCursor(-1, 0);
                    }
                    else if( key == Canvas.KEY_NUM6 )
                    {
                        moveCursor(1, 0);
                    }
                    else if( key == Canvas.KEY_NUM8 )
                    {
                        moveCursor(0, 1);
                    }
                    
                    else if( key == Canvas.KEY_NUM1 )
                    {
                        moveCursor(-1, -1);
                    }
                    else if( key == Canvas.KEY_NUM3 )
                    {
                        moveCursor(1, -1);
                    }
                    else if( key == Canvas.KEY_NUM7 )
                    {
                        moveCursor(-1, 1);
                    }
                    else if( key == Canvas.KEY_NUM9 )
                    {
                        moveCursor(1, 1);
                    }
                }
            }
        }
        else if( state == 3 )
            screen.handleKey(key);
    }
    
    /**
     * Per-frame update, skipped entirely while GameCanvas.messageLines holds a message: in state 1
     * it animates the name panels and drives the move animation, in state 3 it updates the menu
     * screen.
     */
    public final void tick()
    {
        // continuingPlayer is the index of the name equal to CMIDlet.getLabel(gameMode, 0), or 0
        // when none matches or in mode 2.
        byte continuingPlayer = 0;
        for( byte pNum=0; pNum < 2; pNum++ )
        {
            if( gameMode != 2 && CMIDlet.getLabel( gameMode, 0 ).equals( CMIDlet.playerNames[pNum] ) )
                continuingPlayer = pNum;
        }
        if( GameCanvas.messageLines == null )
        {
            switch(state)
            {
                case 1:
                    int topPlayer = 0;
                    int bottomPlayer = 0;
                    // In modes 1 and 3 which panel grows and which shrinks depends on
                    // secondPlayerTurn; in mode 2 it follows whiteTurn alone, because
                    // secondPlayerTurn stays true there.
                    if( gameMode != 2 )
                    {
                        if ( secondPlayerTurn )
                        {
                            topPlayer = continuingPlayer == 0 ? 0 : 1;
                            bottomPlayer = continuingPlayer == 0 ? 1 : 0;
                        }
                        else
                        {
                            topPlayer = continuingPlayer == 0 ? 1 : 0;
                            bottomPlayer = continuingPlayer == 0 ? 0 : 1;
                        }
                    }
                    else
                    {
                        topPlayer = ( whiteTurn && secondPlayerTurn ) || !whiteTurn && !secondPlayerTurn ? 1 : 0;
                        bottomPlayer = topPlayer == 0 ? 1 : 0;
                    }

                    // The growing panel widens by a quarter of its text width per tick, clamped to
                    // text width plus 4; with a 40-pixel name it goes 1, 11, 21, 31, 41, 44.
                    int slideSpeed = textWidths[topPlayer] / 4;
                    if( panelWidths[topPlayer] < textWidths[topPlayer]+4 )
                        panelWidths[topPlayer] += panelWidths[topPlayer] + slideSpeed > textWidths[topPlayer]+4 ? textWidths[topPlayer]+4 - panelWidths[topPlayer] : slideSpeed;
                    
                    // The shrinking panel narrows by half its text width per tick down to 1; with
                    // a 40-pixel name it goes 44, 24, 4, 1.
                    slideSpeed = textWidths[bottomPlayer] / 2;
                    if( panelWidths[bottomPlayer] > 1 )
                        panelWidths[bottomPlayer] -= panelWidths[bottomPlayer] - slideSpeed < 1 ? panelWidths[bottomPlayer] - 1 : slideSpeed;

                    // The first animation step waits until 750 ms have passed since the path was
                    // completed; resetting timestamp to 0 after each call, including the call in
                    // which completeMove stamps it, makes every later step run once per tick, and
                    // a committed move with timestamp 0 starts at once.
                    if( chainIndex > 0 || moveInProgress )
                    {
                        if( timestamp == 0 || Math.abs( timestamp - System.currentTimeMillis() ) > 750 )
                        {
                            completeMove();
                            timestamp = 0;
                        }
                    }

                    if( chainIndex < 0 )
                    {
                        return;
                    }
                break;
                case 3:
                    screen.update();
                break;
            }
        }
    }

    /**
     * Draws the menu screen in state 3; otherwise rebuilds the back buffer only when
     * GameCanvas.dirty or needsRedraw is set, copies it to the screen, overlays selections, the
     * moving piece, any end message and both name panels, and finally clears GameCanvas.dirty.
     */
    public final void paint(Graphics g) {
        
        if( state == 3 )
        {
            screen.paint(g);
            return;
        }
        
        if( squareSize == 0 )
        {
            squareSize = 7;
        }
        // Eight squares plus a 4-pixel frame on each side, centred horizontally and within the
        // area above bottomY; with squareSize 7 the board is 64 pixels wide.
        int boardSize = (8*squareSize)+8;
        int boardX = (GameCanvas.width - boardSize) >> 1;
        int boardY = (GameCanvas.bottomY - boardSize) >> 1;
        
        if( GameCanvas.dirty || needsRedraw )
        {
            Graphics g2 = canvas.backBuffer.getGraphics();

            // background
            if( GameCanvas.dirty )
                g2.drawImage( CMIDlet.loadImage( "background.png" ), 0, 0, Graphics.TOP|Graphics.LEFT );

            drawBoard(g2, boardX, boardY);

            // pieces
            drawSquares(g2, boardX + 4, boardY + 4,false);

            needsRedraw = false;
        }

        // Selections and the animated piece change every frame, so they are drawn over the copied
        // buffer rather than into it.
        g.drawImage(canvas.backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

        // selections
        drawSquares(g, boardX + 4, boardY + 4,true);

        // drawPieces shows the move animation only while chainIndex counts steps.
        if( chainIndex > 0 )
        {
            drawPieces(g, boardX + 4, boardY + 4);
        }
        
        if( state == 2 )
        {
            // In mode 2 every variant except 1 shows string 29.
            byte finalVariant = variant;
            if( gameMode == 2 && variant != 1 )
                finalVariant = 0;
            String message = CMIDlet.getString(29+finalVariant);

            MenuScreen.drawShadowText(g, message, GameCanvas.centerX, GameCanvas.centerY-(GameCanvas.fontHeights[3]/2), (byte)3, Graphics.TOP|Graphics.HCENTER, true );
        }

        GameCanvas.setFont(g, (byte)2);
        // Both name panels sit half the height of image 47 inside the bottom and top edges of the
        // play area.
        int topBorderSpace = GameCanvas.imageCache.getImage((byte)47).getHeight();

        int drawY = GameCanvas.bottomY-topBorderSpace/2;
        byte continuingPlayer = 0;
        for( byte pNum=0; pNum < 2; pNum++ )
        {
            if( gameMode != 2 && CMIDlet.getLabel( gameMode, 0 ).equals( CMIDlet.playerNames[pNum] ) )
                continuingPlayer = pNum;
        }
        // The panel of continuingPlayer (player 0 in mode 2) is drawn near bottomY and the other
        // one near the top.
        byte topPlayer = gameMode != 2 ? continuingPlayer : 0;
        drawPanel(g, CMIDlet.playerNames[topPlayer],panelWidths[topPlayer],drawY,0xAF947A,0x74572E);
        
        drawY = topBorderSpace/2;

        byte bottomPlayer = topPlayer == 0 ? (byte)1 : 0;
        drawPanel(g, CMIDlet.playerNames[bottomPlayer],panelWidths[bottomPlayer],drawY,0xB29679,0x5C4C3B);

        GameCanvas.dirty = false;
    }

    /**
     * Draws a name bar centred horizontally on panelY: end-cap images 47 and 48 just outside the
     * current width, a 20-pixel-high fill clipped to that width, and the name centred in it, so a
     * narrow panel hides most of the name while tick widens it.
     */
    private void drawPanel(Graphics g, String name, int width, int panelY, int bgColor, int textColor )
    {
        g.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);

        g.drawImage(GameCanvas.imageCache.getImage((byte)47),   GameCanvas.centerX - (width)/2, panelY, Graphics.RIGHT | Graphics.VCENTER);
        g.drawImage(GameCanvas.imageCache.getImage((byte)48),   GameCanvas.centerX + (width)/2, panelY, Graphics.LEFT | Graphics.VCENTER);
        g.setClip(GameCanvas.centerX - (width)/2, 0, width, GameCanvas.bottomY);
        GameCanvas.fillColorRect(g, GameCanvas.centerX - (width)/2, panelY-10, width, 20, bgColor );

        g.setColor(0xEAD7CB);
        // Centres font 2 text vertically on panelY, one pixel lower.
        int yMod = panelY-GameCanvas.fontHeights[2]/2+1;

        g.drawString( "", GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER|Graphics.TOP );
        g.drawString( name, GameCanvas.centerX, yMod, Graphics.HCENTER|Graphics.TOP );

        // Restores the full clip so later drawing is not cut to the panel.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
    }

    /**
     * Draws one frame of the move animation from chainIndex: every 4 steps the piece reaches the
     * next pathTrail entry, and between them it is offset by a quarter square per step toward the
     * following entry.
     */
    private void drawPieces( Graphics g, int boardX, int boardY )
    {
        boolean reversed = false;
        if( gameMode != 2 && whiteTurn )
            reversed = true;

        // For example with squareSize 16 and chainIndex 6, currentJump is 1 and jumpModulus 2, so
        // the piece is drawn 8 pixels along the diagonal from pathTrail[1] toward pathTrail[2].
        int currentJump = (chainIndex / 4);
        int jumpModulus = (chainIndex % 4);
        int yChange = squareSize/4;

        // movePlus is the row direction toward the next trail square; an index difference of 7
        // means the column moves the opposite way and 9 the same way, which gives capturePlus,
        // e.g. +7 is one row down and one column left.
        int movePlus =  pathTrail[currentJump + 1] > pathTrail[currentJump] ? 1 : -1;
        int capturePlus = Math.abs( pathTrail[currentJump + 1] - pathTrail[currentJump] ) < 8 ? -movePlus : movePlus;

        // In the rotated view both screen directions are mirrored.
        if( reversed )
        {
            movePlus *= -1;
            capturePlus *= -1;
        }

        // the last animation step draws the piece without offset
        if( jumpModulus == 1 && chainIndex == chainLength )
            jumpModulus = 0;
        // Centre of the trail square plus the step offset; the rotated branch below recomputes it
        // from 63 minus the square index.
        int pieceX = ((pathTrail[currentJump]%8) * squareSize) + (squareSize/2) + boardX + (jumpModulus * yChange * capturePlus);
        int pieceY = ((pathTrail[currentJump]/8) * squareSize) + (squareSize/2) + boardY + (jumpModulus * yChange * movePlus);

        if( reversed )
        {
            pieceX = (((63-pathTrail[currentJump])%8) * squareSize) + (squareSize/2) + boardX + (jumpModulus * yChange * capturePlus);
            pieceY = (((63-pathTrail[currentJump])/8) * squareSize) + (squareSize/2) + boardY + (jumpModulus * yChange * movePlus);
        }

        // captures
        for( int i=0; i < capturedPieces.length; i++ )
        {
            // Captured pieces were already removed from board by completeMove, so they are drawn
            // here until the moving piece has passed them.
            if( capturedPieces[i] != -1 )
            {
                int captureNum;
                // In the three steps after the piece reaches a captured square, that square shows
                // images 41, 42 and 43 in turn, and sound 5 plays on the first of them.
                if( (captureNum = (capturedPieces[i]&63)) == pathTrail[currentJump] && jumpModulus > 0 )
                {
                    if( jumpModulus < 4 )
                    {
                        if( reversed )
                            drawPieceAt(g, boardX, boardY, (63-captureNum)%8,(63-captureNum)/8, (byte)(41+(jumpModulus-1)), true );
                        else
                            drawPieceAt(g, boardX, boardY, captureNum%8,captureNum/8, (byte)(41+(jumpModulus-1)), true );
                        if( jumpModulus == 1 && state == 1 )
                            MidiPlayer.play( 5 );
                    }
                }

                else if( i*2 >= currentJump - 1 )
                {
                    // Capture i sits at pathTrail index 2i+1, so it is still drawn as an opponent
                    // piece, crowned if bit 0x40 is set, until currentJump passes that index; for
                    // i equal to 1 that holds up to currentJump 3.
                    if( reversed )
                        drawPieceAt(g, boardX, boardY, (63-captureNum)%8,(63-captureNum)/8, getPieceImage( -(getOtherSide() + ((capturedPieces[i] & 0x40) > 0 ? (byte)2 : (byte)0)) ), true );
                    else
                        drawPieceAt(g, boardX, boardY, captureNum%8,captureNum/8, getPieceImage( -(getOtherSide() + ((capturedPieces[i] & 0x40) > 0 ? (byte)2 : (byte)0)) ), true );
                }
            }
        }

        // moving piece
        byte pieceImage = (byte)getPieceImage(-pendingPiece);

        // The lifted piece is drawn last so it appears above the captured pieces.
        g.drawImage(GameCanvas.imageCache.getImage( pieceImage ), pieceX, pieceY, Graphics.HCENTER|Graphics.VCENTER );
    }

    /**
     * Draws the frame and corner images only on a full redraw, then the 8 by 8 squares, each
     * clipped to its own cell.
     */
    private void drawBoard( Graphics g, int boardX, int boardY )
    {
        int boardSize = (8*squareSize)+8;

        int cornerOffset = 3;

        // Four nested one-pixel rectangles form the 4-pixel frame, which is why the squares start
        // 4 pixels in.
        if( GameCanvas.dirty )
        {
            g.setColor(0x47351B);
            g.drawRect(boardX, boardY, boardSize-1, boardSize-1);
            g.setColor(0xEAD7CB);
            g.drawRect(boardX+1, boardY+1, boardSize-3, boardSize-3);
            g.setColor(0x958265);
            g.drawRect(boardX+2, boardY+2, boardSize-5, boardSize-5);
            g.setColor(0xFFFFFF);
            g.drawRect(boardX+3, boardY+3, boardSize-7, boardSize-7);
            // top/left corner
            g.drawImage(GameCanvas.imageCache.getImage( (byte)45 ), boardX-cornerOffset, boardY-cornerOffset, Graphics.TOP|Graphics.LEFT );
            // bottom/left corner
            g.drawImage(GameCanvas.imageCache.getImage( (byte)46 ), boardX-cornerOffset, boardY+boardSize+cornerOffset, Graphics.BOTTOM|Graphics.LEFT );

            // top/right corner
            GameCanvas.drawImageAligned(g, GameCanvas.imageCache.getImage( (byte)45 ), boardX+boardSize+cornerOffset, boardY-cornerOffset, Graphics.TOP|Graphics.RIGHT, 1);
            // bottom/right corner
            GameCanvas.drawImageAligned(g, GameCanvas.imageCache.getImage( (byte)46 ), boardX+boardSize+cornerOffset, boardY+boardSize+cornerOffset, Graphics.BOTTOM|Graphics.RIGHT, 1);
        }

        boardX += 4;
        boardY += 4;

        int xCount = 0;
        int yPos = boardY;
        // The outer loop steps down the rows and the inner one across the columns.
        while( xCount < 8 )
        {
            int xPos = boardX;
            int yCount = 0;
            while( yCount < 8 )
            {
                g.setClip(xPos, yPos, squareSize, squareSize);

                // Cells with an even row-plus-column sum get image 30 and are repainted only when
                // dirty; the others, the only squares canMoveTo accepts, get image 27 on every
                // rebuild so pieces that moved away are erased.
                int imageIndex = (yCount + xCount%2)%2 == 0 ? 30 : 27;
                if( imageIndex == 27 || GameCanvas.dirty )
                    g.drawImage(GameCanvas.imageCache.getImage((byte)imageIndex), xPos, yPos, Graphics.TOP|Graphics.LEFT );

                xPos += squareSize;
                yCount++;
            }
            yPos += squareSize;
            xCount++;
        }

        // Resets the clip left on the last cell.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
    }

    /**
     * Asks paint to rebuild the back buffer once; completeMove sets it when a move starts and when
     * it ends.
     */
    public boolean needsRedraw;

    /**
     * With selections false it draws every piece into the back buffer; with selections true it
     * draws over the screen the blinking selected piece, the highlighted path with arrows, and the
     * cursor.
     */
    private void drawSquares( Graphics g, int boardX, int boardY, boolean selections )
    {

        boolean reversed = false;
        if( gameMode != 2 && whiteTurn )
            reversed = true;

        if( selections == false )
        {
            // pieces on the board
            for( int i=0; i < 64; i++ )
            {
                if( board[i] != 0 )
                {
                    // The selected origin is left out here because the selection pass draws it
                    // blinking.
                    if( pathSquares[0] == i )
                        continue;
                    // The rotated view maps square i to 63-i.
                    int slotNum = reversed ? 63-i : i;
                    drawPieceAt(g,boardX,boardY,slotNum%8,slotNum/8, getPieceImage(i), true);
                }
            }
        }
        else
        {
            // selections
            if( chainIndex == 0 && (canSelect() || timestamp > 0 ) )
            {
                // Selections show while input is allowed and also during the pause after a path is
                // completed (timestamp set), but never during the animation.
                int halfWidth = squareSize>>1;
                // curPathSquare is set at the first -1 entry to the index before it, so it is -1
                // for an empty path.
                int curPathSquare = -1;
                int xPos = boardX, yPos = boardY;
                for( int i=0; i < pathSquares.length; i++ )
                {
					if( pathSquares[i] == -1 )
					{
						curPathSquare = i-1;
						break;
                    }
                    // path selection
                    else if( i == 0 && board[pathSquares[0]] != 0 )
                    {
                        // On odd frames the origin shows its piece and on even frames the plain
                        // square image 27, so the selected piece blinks.
                        boolean animate = GameCanvas.frameCounter % 2 == 1;
                        if( reversed )
                            drawPieceAt(g,boardX,boardY,(63-pathSquares[0])%8,(63-pathSquares[i])/8, getPieceImage(pathSquares[0]), animate );
                        else
                            drawPieceAt(g,boardX,boardY,pathSquares[0]%8,pathSquares[i]/8, getPieceImage(pathSquares[0]), animate);
                    }
                    else if( i > 0 )
                    {
                        // target square
                        if( reversed )
                        {
                            xPos = boardX + (((63-pathSquares[i])%8)*squareSize);
                            yPos = boardY + (((63-pathSquares[i])/8)*squareSize);
                        }
                        else
                        {
                            xPos = boardX + ((pathSquares[i]%8)*squareSize);
                            yPos = boardY + ((pathSquares[i]/8)*squareSize);
                        }

                        // Highlight image, the piece image index plus 1, drawn on even frames to
                        // alternate with the blinking origin.
                        if( GameCanvas.frameCounter % 2 == 0 )
                            g.drawImage(GameCanvas.imageCache.getImage( (byte)(getPieceImage(pathSquares[0])+1) ), halfWidth+xPos, halfWidth+yPos, Graphics.HCENTER|Graphics.VCENTER );

                        // line from the previous square
                        g.setColor( 0xFFFF00 );
                        // nextX and nextY hold the centre of the previous path square, where the
                        // yellow segment starts.
                        int nextX = boardX + ((pathSquares[i-1]%8)*squareSize) + halfWidth;
                        int nextY = boardY + ((pathSquares[i-1]/8)*squareSize) + halfWidth;
                        if( reversed )
                        {
                            nextX = boardX + (((63-pathSquares[i-1])%8)*squareSize) + halfWidth;
                            nextY = boardY + (((63-pathSquares[i-1])/8)*squareSize) + halfWidth;
                        }
                        // Arrow image 49 is anchored at its bottom when the previous square lies
                        // above, image 50 at its top when it lies below; when the previous square
                        // is to the left the image goes through drawImageAligned with right
                        // anchoring.
                        int imageIndex = nextY < yPos ? 49 : 50;
                        int alignment = nextY < yPos ? Graphics.BOTTOM : Graphics.TOP;
                        int cutoffY = alignment == Graphics.BOTTOM ? yPos + halfWidth - 3 :  yPos + halfWidth + 3;
                        int cutoffX = nextX > xPos ? xPos + halfWidth + 3 : xPos + halfWidth - 3;

                        // The line stops 3 pixels before the current centre on the side of the
                        // previous square.
                        g.drawLine( nextX, nextY, cutoffX, cutoffY );
                        // drop shadow
                        g.setColor( 0x000000 );
                        g.drawLine( nextX, nextY+1, cutoffX, cutoffY+1 );

                        int drawY = alignment == Graphics.BOTTOM ? yPos + halfWidth + 1 : yPos + halfWidth;

                        if( nextX > xPos )
                            g.drawImage(GameCanvas.imageCache.getImage( (byte)imageIndex ), halfWidth+xPos, drawY, Graphics.LEFT|alignment );
                        else
                            GameCanvas.drawImageAligned(g, GameCanvas.imageCache.getImage( (byte)imageIndex ), (halfWidth+xPos)+1, drawY, Graphics.RIGHT|alignment, 1 );
                    }

                }

				// cursor
				if( !moveInProgress )
				{
					// The cursor is hidden while a move is in progress; when the path end can step
					// or jump onto the cursor square, that square also gets the highlight image.
					if( reversed )
					{
						xPos = boardX + ((63-cursor)%8)*squareSize;
						yPos = boardY + ((63-cursor)/8)*squareSize;
					}
					else
					{
                        xPos = boardX + ((cursor%8)*squareSize);
						yPos = boardY + ((cursor/8)*squareSize);
                    }

					// canMoveTo is called with demandAdjacent false so checking the cursor square
					// never appends to capturedPieces.
					if( curPathSquare != -1 && canMoveTo(pathSquares[curPathSquare],cursor,false) )
						g.drawImage(GameCanvas.imageCache.getImage( (byte)(getPieceImage(pathSquares[0])+1) ), halfWidth+xPos, halfWidth+yPos, Graphics.HCENTER|Graphics.VCENTER );
					g.drawImage(GameCanvas.imageCache.getImage( (byte)44 ), halfWidth+xPos+2, halfWidth+yPos, Graphics.TOP|Graphics.HCENTER );
				}
            }
        }
    }

    /**
     * Draws an image centred in cell (slotX, slotY); piece -1 draws nothing, and selectionImage
     * false draws the square image 27 instead, painting over the piece.
     */
    private void drawPieceAt( Graphics g, int boardX, int boardY, int slotX, int slotY, int piece, boolean selectionImage )
    {
        if( piece == -1 )
            return;

        int halfWidth = squareSize>>1;

        int xPos = boardX+ ((slotX*squareSize) + halfWidth);
        int yPos = boardY+ ((slotY*squareSize) + halfWidth);
		if( selectionImage )
        	g.drawImage(GameCanvas.imageCache.getImage( (byte)(piece) ), xPos, yPos, Graphics.HCENTER|Graphics.VCENTER );
        else
            g.drawImage(GameCanvas.imageCache.getImage( (byte)27 ), xPos, yPos, Graphics.HCENTER|Graphics.VCENTER );
    }
    
    // a positive argument is a board square, a negative one a negated piece value
    private static int getPieceImage(int slotNum)
    {
        // A positive square index reads board, anything else is negated back to a piece value;
        // values 1 to 4 give images 33, 35, 37 and 39, callers use the next index as the
        // highlight, and any other value, including an argument of 0, gives -1.
        int type = slotNum > 0 ? board[slotNum] : -slotNum;
        switch( type )
        {
            case 1:
                return 33;
            case 2:
                return 35;
            case 3:
                return 37;
            case 4:
                return 39;
            default:
                return -1;
        }
    }
    
    /**
     * Moves the cursor by one column and one row as asked, wrapping within the row horizontally
     * and around the board vertically.
     */
    private static void moveCursor(int x, int y)
    {
        if( x < 0 )
        {
            // Column 0 wraps to column 7 of the same row, e.g. 40 to 47.
            if( (cursor%8) == 0 )
                cursor += 7;
            else
                cursor--;
        }
        else if( x > 0 )
        {
            if( (cursor%8) == 7 )
                cursor -= 7;
            else
                cursor++;
        }
                
        if( y < 0 )
        {
            // Row 0 wraps to row 7 by adding 56.
            if( cursor < 8 )
				cursor+=56;
            else
                cursor-=8;
        }
        else if( y > 0 )
        {
            // Squares above 56 wrap to the top row by subtracting 56; square 56 itself becomes 64,
            // which the modulo below turns into 0.
            if( cursor > 56 )
                cursor -= 56;
            else
                cursor+=8;
        }
		cursor%=64;
    }

    /**
     * Enters play state 1; with newGame it chooses sides, clears all move arrays and sets up the
     * board, and in mode 1 hands the first move to the AI when whiteTurn was drawn.
     */
    public final void setActive(boolean newGame)
    {
        // Reports status 0 to the network session, if one exists, on every activation.
        if( GameEngine.session != null )
            GameEngine.session.sendStatus(0);

        if( newGame )
        {
			// Mode 1 draws whiteTurn at random and mode 3 leaves it as it is; outside mode 2
			// secondPlayerTurn then starts as !whiteTurn, so the local player begins exactly when
			// whiteTurn is false.
			if( gameMode == 1 )
                whiteTurn = CMIDlet.nextRandom(100) > 50;
            // only for versus AI
            
            if( gameMode == 2 )
			{
				// Two players on one device: whiteTurn starts false, secondPlayerTurn stays true
				// for the whole game, and a random draw may swap the two names.
				whiteTurn = false;
				secondPlayerTurn = true;
                int innerTurn;
				if( (innerTurn = CMIDlet.nextRandom(100)) > 50 )
                    CMIDlet.setPlayerNames(CMIDlet.playerNames[1], CMIDlet.playerNames[0]);
			}
			else
				secondPlayerTurn = !whiteTurn;
            moveInProgress = false;
            // Fresh arrays are zero-filled, which would read as square 0; resetBoard's clearPaths
            // then marks every entry -1.
            pathSquares = new int[12];
            capturedPieces = new int[12];
            pathTrail = new int[24];
            lastPositions = new int[2];
            resetBoard();
        }

        GameCanvas.dirty = true;
        state = 1;
        variant = 1;

        measureLabels();

        timestamp = 0;

        // Discards any network move not yet sent.
        netBuffer = null;
        needsSend = false;
        // whiteTurn in mode 1 means secondPlayerTurn is false, so the AI has to make the opening
        // move.
        if( newGame && gameMode == 1 )
        {
            if( whiteTurn )
                startAiTurn();
        }
    }

    /**
     * Measures both names in font 2 and, outside mode 2, sets both panels fully open when the
     * local player is to move or both closed to 1 otherwise; tick animates them from there.
     */
    public final void measureLabels()
    {
        if( textWidths == null )
            textWidths = new int[2];
        if ( panelWidths == null )
            panelWidths = new int[2];

        for( byte i=0; i < 2; i++ )
        {
            textWidths[i] = GameCanvas.fonts[2].stringWidth(CMIDlet.playerNames[i]);
        }
        if( gameMode != 2 )
        {
			panelWidths[0] = !secondPlayerTurn ? 1 : textWidths[0]+4;
			panelWidths[1] = !secondPlayerTurn ? 1 : textWidths[1]+4;
        }
    }
    
    /**
     * Sets up the start position: men of value 1 on the dark squares of rows 0 to 2 and of value 2
     * on rows 5 to 7, dark meaning an odd row-plus-column sum, with rows 3 and 4 empty.
     */
    public final void resetBoard()
    {
        chainIndex = 0;
        for( int yPos = 0; yPos < 8; yPos++ )
        {
            for( int xPos = 0; xPos < 8; xPos++ )
            {
				if( yPos > 4 && (xPos + yPos)%2 == 1 )
					board[(yPos*8)+xPos] = 2;
                else if( yPos < 3 && (xPos + yPos)%2 == 1 )
                    board[(yPos*8)+xPos] = 1;
                else
                    board[(yPos*8)+xPos] = 0;
            }
        }
        
        // An empty history is all -1, which recordMove uses to find the next free slot.
        for( int i=0; i < 10; i++ )
            moveHistory[i] = -1;
        // Both colours' remembered cursor start at square 44, row 5 column 4.
        cursor = 44;
        if( lastPositions != null )
        {
			for( int pNum=0; pNum < 2; pNum++ )
            	lastPositions[pNum] = cursor;
        }

        clearPaths();
    }

    /**
     * Handles the select key: picks an own piece as a new path origin, or appends the cursor
     * square to the path when canMoveTo allows it and finishes the move when no further jump
     * exists; any other choice plays sound 6.
     */
    private void selectSquare()
    {
        // Any occupied square can be picked except the path origin once the path has more than two
        // squares, because a jump chain may land back on its start, which stays occupied in board
        // until completeMove lifts the piece.
        boolean legalToSelect = (board[cursor] != 0 && (cursor != pathSquares[0] || countPath(pathSquares) <= 2));
        if( legalToSelect )
        {
            // Only pieces of the side to move start a path, and picking one drops any path built
            // so far.
            if( normalizeKind(cursor) == getSide() )
			{
                clearPaths();
				pathSquares[0] = cursor;
			}
			else
			{
                MidiPlayer.play( 6 );
			}
            return;
        }
        if( pathSquares[0] != -1 )
        {
			int pathLength = countPath(pathSquares);
        	// demandAdjacent true makes canCapture record the jumped piece in capturedPieces.
        	if( canMoveTo(pathSquares[pathLength-1], cursor, true) )
            {
            	pathSquares[pathLength] = cursor;
                // The path ends when the new square offers no further jump for this piece, kings
                // also backward, or when the move was a single diagonal step, an index difference
                // of 7 or 9 from the origin.
                boolean endReached = findJumpTarget(cursor, isKing(pathSquares[0])) == -1 ||
                    Math.abs( cursor - pathSquares[0] ) == 7 || Math.abs( cursor - pathSquares[0] ) == 9;
                if( endReached )
                {
					// Stamping timestamp blocks input and starts the 750 ms pause in tick before
					// the animation.
					moveInProgress = true;
                    timestamp = System.currentTimeMillis();
					lastPositions[whiteTurn?1:0] = cursor;

					if( gameMode == 3 )
                    {
                        // Packs the move for the network: type byte 3, the 64 board values as they
                        // stand before the move, 12 path bytes and 12 capture bytes, 89 bytes in
                        // all; completeMove sends it after the animation.
                        netBuffer = new byte[1 + 64 + 12 + 12];

                        netBuffer[0] = 3;
                        for( int i=0; i < 64; i++ )
                            netBuffer[i+1] = board[i];
                        for( int i=0; i < 12; i++ )
                            netBuffer[i+1+64] = (byte)pathSquares[i];
                        for( int i=0; i < 12; i++ )
                            netBuffer[i+1+64+12] = (byte)capturedPieces[i];

                        needsSend = true;
                    }
                }
			}
			else
			{
				// a plain step was tried while a capture is available
				int lastSlot = lastIndex( pathSquares );
				// When the cursor is a plain step from the path end but a capture is compulsory,
				// either because some piece of the side can jump before any step or because the
				// last landing square can jump again, string 62 is shown before the error sound.
				if( canCapture(pathSquares[pathLength-1], cursor, false) && !isJump(pathSquares[lastSlot], cursor) &&
				    ( lastSlot == 0 && findMovablePiece() != -1 || lastSlot > 0 && findJump( pathSquares[lastSlot] ) != -1 ) )
                {
                   	GameCanvas.showMessage(CMIDlet.getString(62), GameCanvas.width-30, 5000);
				}
                MidiPlayer.play( 6 );
			}
			return;
        }
    	MidiPlayer.play( 6 );
    }

    /**
     * Input is allowed only when no completed path is waiting (timestamp 0), it is the local
     * player's turn and no animation runs.
     */
    private boolean canSelect()
    {
		if( timestamp != 0 )
			return false;
		if( !secondPlayerTurn || chainIndex != 0 )
			return false;
    	return true;
    }

    /**
     * Tests whether the piece at from may go to to as the next path segment: to must be a dark
     * square, plain steps are refused whenever any piece of the side can capture or the path
     * already has a landing square, and direction and capture rules are left to canCapture.
     */
    private boolean canMoveTo( int from, int to, boolean demandAdjacent )
    {
        if( from == -1 )
            return false;
            
        // A dark square has an odd row-plus-column sum, e.g. square 1 at row 0 column 1; square 0
        // is light.
        if( ((int)(to/8) + to%8)%2 == 0 )
            return false;

        // Forced capture: findMovablePiece returns a square whenever any piece of the side has a
        // jump.
        if( !isJump(from,to) && findMovablePiece() != -1 )
            return false;

        if( !isJump(from,to) && countPath(pathSquares) > 1 )
            return false;

        // A path does not land twice on a square, so no piece is jumped twice.
        if( !isNotInPath(to) )
            return false;

        if( !(canCapture(from, to, demandAdjacent)) )
            return false;

        return true;
    }

    /**
     * A move spanning more than one row counts as a jump; steps span exactly one.
     */
    private static boolean isJump( int origin, int destination )
    {
        if( Math.abs((int)(destination/8) - (int)(origin/8)) > 1 )
            return true;

        return false;
    }
    
    /**
     * Returns the lowest square whose piece belongs to the side to move and can jump, or -1; kings
     * are checked in both directions through findJump.
     */
    private int findMovablePiece()
    {
        for( int i=0; i < 64; i++ )
        {
            if( normalizeKind(i) != getSide() )
                continue;
            if( findJump(i) != -1 )
                return i;
        }
        return -1;
    }

    /**
     * Returns -1 only when neither direction has a jump, and callers only compare with -1: with
     * start 20, one direction alone gives 20 and both give 41.
     */
    private int findJumpTarget( int startSlot, boolean canMoveBackwards )
    {
        int upSlot = findTarget(startSlot, getDirection());
        if( canMoveBackwards )
            return upSlot + findTarget(startSlot, -getDirection()) + 1;
        return upSlot;
    }

    private int findJump( int slot )
    {
        return findJumpTarget( slot, board[slot] >= 3 );
    }

    /**
     * Returns slot when a jump is possible toward either column side in the given row direction,
     * else -1.
     */
    private int findTarget( int slot, int directionMod)
    {
        if( computeTarget(slot, directionMod, 1) == -1 && computeTarget(slot, directionMod, -1) == -1 )
            return -1;
        return slot;
    }
    
    /**
     * Gives the landing square two rows in directionMod and two columns in widthIterator from i,
     * or -1 unless it is on the board, in column range, empty or the origin of a path longer than
     * two squares, not already in the path, and the square between holds an opponent piece; for i
     * 21 (row 2, column 5), direction 1 and width 1 the landing is 39 and the jumped square 30.
     */
    private int computeTarget( int i, int directionMod, int widthIterator )
    {
        int firstPotential = ((i/8)+(2*directionMod))*8+(i%8)+(widthIterator*2);
        int secondPotential = ((i/8)+(directionMod))*8+(i%8)+(widthIterator*1);
        if( firstPotential > 0 && firstPotential < 64 && i%8 + (2*widthIterator) > -1 && i%8 + (2*widthIterator) < 8 && (board[firstPotential] == 0 || (firstPotential == pathSquares[0] && countPath(pathSquares) > 2)) && board[secondPotential] != 0 && normalizeKind(secondPotential) != getSide() && isNotInPath(firstPotential) )
            return firstPotential;
        return -1;
    }
    
    /**
     * Side 1 starts on rows 0 to 2 and moves toward higher rows, side 2 toward lower ones.
     */
    private int getDirection()
    {
        return getSide() == 1 ? 1 : -1;
    }

    /**
     * Scans from index 1 so the origin never counts, which lets a chain land back on its starting
     * square.
     */
    private static boolean isNotInPath(int n)
    {
        for( int i=1; pathSquares[i]!=-1; i++ )
        {
            if( pathSquares[i] == n )
                return false;
        }
        return true;
    }

    /**
     * Index of the last entry that is not -1, scanning down from 11; it returns 0 when only the
     * origin or nothing is set.
     */
    private static int lastIndex( int[] path )
    {
        int i = 11;
        while( path[i] == -1 && i > 0 )
            i--;
        return i;
    }
    
    private static boolean isKing(int slot)
    {
        return board[slot] < 3 ? false : true;
    }

    // maps a king to the piece value of its side
    private static byte normalizeKind(int slot)
    {
        switch( board[slot] )
        {
            case 3:
                return 1;
            case 4:
                return 2;
        }
        return board[slot];
    }
    
    /**
     * Side 1 when whiteTurn is set, 2 otherwise.
     */
    public static byte getBaseSide()
    {
        return whiteTurn ? (byte)1 : 2;
    }
    /**
     * Side whose move it is: in mode 2 it follows whiteTurn directly; in other modes it is the
     * base side while secondPlayerTurn is set and the other side while it is not, e.g. whiteTurn
     * true with secondPlayerTurn false gives 2.
     */
    private byte getSide()
    {
        byte side = getBaseSide();
		if( gameMode != 2 )
        {
            stuff:
            {
                if (whiteTurn && !secondPlayerTurn)
                    side = 2;
                else if (!whiteTurn && !secondPlayerTurn)
                    side = 1;
            }
        }
        return side;
    }
    private byte getOtherSide()
    {
        if( getSide() == 2 )
            return 1;
        return 2;
    }
    
    /**
     * Marks every path, capture and trail entry empty with -1; pathTrail has two slots per path
     * square.
     */
    private static void clearPaths()
    {
        for( int i=0; i < 12; i++ )
        {
            pathSquares[i] = -1;
            capturedPieces[i] = -1;
            pathTrail[2 * i] = -1;
            pathTrail[2 * i + 1] = -1;
        }
    }

    /**
     * Counts entries before the first -1, at most 11.
     */
    private static int countPath( int[] path )
    {
        int count = 0;
        while( path[count] != -1 && count < 11 )
            count++;
        return count;
    }

    /**
     * Checks the move in the side's forward direction and, for a king, also backward; the king
     * test uses the path origin once a path exists, since the moving piece stays on its origin
     * square in board while the intermediate landing squares are empty.
     */
    private boolean canCapture(int first, int last, boolean buildPath)
    {
		boolean targetCheck = checkCapture(first,last, buildPath, getDirection());
		if( isKing( countPath(pathSquares) > 0 ? pathSquares[0] : first ) )
		{
			if( !targetCheck )
			{
				if( !checkCapture(first,last, buildPath, -getDirection()) )
					return false;
			}
			else
				return true;
		}
		else
            return targetCheck;

        return true;
    }
    
    /**
     * Accepts a two-row jump over an opponent piece or a one-row diagonal step in direction
     * directionMod; only a jump, and only with buildPath, appends the jumped square to
     * capturedPieces.
     */
    private boolean checkCapture(int first, int last, boolean buildPath, int directionMod)
    {
        // The origin counts as free once the path has more than two squares, since a chain may
        // close on it.
        boolean targetSquareFree = (board[last] == 0 || (last == pathSquares[0] && countPath( pathSquares ) > 2) );
        if( !targetSquareFree )
            return false;

		int xHalf = (last % 8) - (first % 8);
        // jump over an opponent piece
        if( (last / 8) == (first / 8) + (2 * directionMod) && Math.abs( xHalf ) == 2 )
        {
            // The jumped square is one row toward the landing and one column back from it; from 21
            // to 39 with direction 1 it is 8*3 + 7 - 1 = 30.
            int midSquare = 8 * ((first / 8) + directionMod) + (last % 8) - (xHalf / 2);
            if( board[midSquare] == 0 || normalizeKind(midSquare) == getSide() )
                return false;
        }
        // single diagonal step
        else if( (last / 8) == (first / 8) + (directionMod) && Math.abs( xHalf ) == 1 )
            return true;

        else
            return false;

        if( buildPath )
        {
            int capturedNum = countPath(capturedPieces);

            // Appended at the first -1 slot; a jumped king gets bit 0x40, so a king on 30 is
            // stored as 94.
            capturedPieces[capturedNum] = 8 * ((first / 8) + directionMod) + (last % 8) - (xHalf / 2);
            if( board[8 * ((first / 8) + directionMod) + (last % 8) - (xHalf / 2)] > 2 )
				capturedPieces[capturedNum] |= 0x40;
        }

        return true;
    }

    /**
     * Finishes a path placed in pathSquares without selectSquare: jump paths, whose first segment
     * spans more than 10 indexes, get their captures rebuilt in capturedPieces, the cursor moves
     * to the last square, and moveInProgress lets tick start the animation.
     */
    public final void commitMove()
    {
        GameCanvas.clearMessage();

		if( Math.abs( pathSquares[0] - pathSquares[1] ) > 10 )
		{
			for( int choiceNum=0; pathSquares[choiceNum+1] != -1; choiceNum++ )
            {
				// Each jump spans two rows, so a larger next index means direction 1 toward higher
				// rows.
				int direction = pathSquares[choiceNum] < pathSquares[choiceNum+1] ? 1 : -1;
				checkCapture(pathSquares[choiceNum], pathSquares[choiceNum+1], true, direction);
            }
		}
		cursor = pathSquares[countPath(pathSquares)-1];
		moveInProgress = true;
    }
    
    /**
     * Called by tick once per animation step: the first call lifts the piece and removes the
     * captured ones, later calls only advance chainIndex, and the call when chainIndex equals
     * chainLength places the piece, sends any pending network move and hands over to recordMove.
     */
    private void completeMove()
    {
		moveInProgress = false;
    
		if( chainIndex < 0 )
    		chainIndex = 0;
        if( chainIndex != chainLength )
        {
            if( chainIndex == 0 )
			{
				needsRedraw = true;
				// free up all captured spaces
				for( int i=0; i < 12; i++ )
                {
					// Builds pathTrail as origin, capture, landing, capture and so on; for a plain
					// step the missing capture is squeezed out so pathTrail[1] is the destination,
					// e.g. 44 to 37 gives 44, 37, -1.
					pathTrail[2*i] = pathSquares[i];
					pathTrail[2*i + 1] = capturedPieces[i] > -1 ? capturedPieces[i] & 63 : -1;
					if( pathTrail[1] == -1 )
					{
						pathTrail[1] = pathTrail[2];
						pathTrail[2] = -1;
					}

					// Recomputed on each pass; its final value is 1 plus 4 per trail entry after
					// the origin, 5 for a step and 9 for a single jump.
					chainLength = 1;
					for( int j=1; j < pathTrail.length; j++ )
                    {
						if( pathTrail[j] != -1 )
							chainLength += 4;
                    }
	
					// Captured pieces leave the board now, and drawPieces keeps showing them until
					// the moving piece passes them.
					if( capturedPieces[i] != -1 )
						board[capturedPieces[i] & 63] = 0;
                }

				// piece is no longer here
				pendingPiece = board[pathSquares[0]];
				// pendingPiece keeps the value for drawPieces and for the final placement.
				board[pathSquares[0]] = 0;

                timestamp = System.currentTimeMillis();
				chainIndex = 1;

				if( state == 1 )
					MidiPlayer.play( 4 );
            }
            else
    		    chainIndex++;
        }

        else
        {
            // The packed move is sent once, after the animation, with 1 or 0 from whiteTurn as the
            // last argument, and needsSend is cleared.
            if( needsSend )
            {
                if( GameEngine.session != null )
                    GameEngine.session.sendMove( GameEngine.sessionId, 0, netBuffer, 0, netBuffer.length, whiteTurn ? 1 : 0 );
                needsSend = false;
            }
            // The destination is the last trail entry, found by countPath.
            int destination = pathTrail[countPath(pathTrail)-1];
            // A man reaching the far row for its side is crowned: side 1 on row 7 (56 to 63)
            // becomes 3, side 2 on row 0 becomes 4; getSide still names the mover because
            // recordMove switches turns only afterwards.
            if( pendingPiece < 3 && ( (destination >= 56 && getSide() == 1) || (destination < 8 && getSide() == 2) ) )
            {
                // morph into king
                board[destination] = destination < 8 ? (byte)4 : (byte)3;
                recordMove( destination );
            }
            else
            {
            	board[pathTrail[countPath(pathTrail)-1]] = (byte)pendingPiece;
               recordMove( pathTrail[countPath(pathTrail)-1] );
            }

            needsRedraw = true;
            pendingPiece = 0;
        }
    }
    
    /**
     * Stores the destination, clears the path, switches turns and ends the game when the side now
     * to move has no legal move; in mode 1 it then lets the AI move when it is not the local
     * player's turn.
     */
    private void recordMove( int destination )
    {
        int i=0;
        // moveHistory keeps the last 10 destinations: the first -1 slot is filled, and when all
        // are used the entries shift down by one and slot 9 takes the new one.
        while( i < 9 && moveHistory[i] != -1 )
            i++;
        if( i == 9 && moveHistory[i] != -1 )
        {
			for( int m=1; m < 10; m++ )
                moveHistory[m - 1] = moveHistory[m];
        }
        moveHistory[i] = (byte)destination;

        clearPaths();
        chainIndex = 0;

		if( gameMode == 2 )
		{
			// Mode 2 swaps colours and restores that colour's cursor; modes 1 and 3 swap between
			// the local player and the other one, restoring the cursor only for the local player.
			whiteTurn = !whiteTurn;
			cursor = lastPositions[whiteTurn ? 1 : 0];
		}
		else if( gameMode == 1 || gameMode == 3 )
		{
			secondPlayerTurn = !secondPlayerTurn;
        	if( secondPlayerTurn )
            	cursor = lastPositions[whiteTurn ? 1 : 0];
        }

        // Same rule as getSide, giving the side that now has to move.
        byte movingTeam = getBaseSide();
        if( gameMode != 2 )
        {
            if( whiteTurn && !secondPlayerTurn )
                movingTeam = 2;
            else if( !whiteTurn && !secondPlayerTurn )
                movingTeam = 1;
        }
        if( !hasMoveFrom(movingTeam) )
        {
            // winner stays 0 when neither side can move, otherwise it is the side that still can.
            int winner = 0;
            // The other side's moves are found with its own direction and captures: flipping
            // whiteTurn for the check flips getSide in every mode.
            whiteTurn = !whiteTurn;
            boolean otherCanMove = hasMoveFrom( (byte)(3 - movingTeam) );
            whiteTurn = !whiteTurn;
            if( otherCanMove )
            {
				winner = movingTeam == 2 ? 1 : 2;
            }
            // The result is judged against the local colour: message 2 when that colour won, 0
            // otherwise, with winning and losing player indexes ordered to match; outside mode 2,
            // sure is true when the move just made was the local player's.
            int localTurn = whiteTurn ? 1 : 2;
            if( winner == localTurn )
            {
                endGame( !secondPlayerTurn, (byte)2, (byte)(localTurn == 2 ? 1 : 0), (byte)(localTurn == 2 ? 0 : 1) );
            }
            else
                endGame( !secondPlayerTurn, (byte)0, (byte)(localTurn == 2 ? 0 : 1), (byte)(localTurn == 2 ? 1 : 0) );
            return;
        }

        // In mode 1 a false secondPlayerTurn after the switch means it is the AI's move.
        if( secondPlayerTurn == false && gameMode == 1 )
			startAiTurn();
    }

    /**
     * Tries every pair of a square holding a piece of team and an empty square with canMoveTo,
     * which applies forced capture for the side getSide returns, so team has to match that side;
     * demandAdjacent false keeps capturedPieces untouched.
     */
    private boolean hasMoveFrom(byte team)
    {
        for( int from=0; from < 64; from++ )
        {
            if( normalizeKind(from) != team )
                continue;
            for( int to=0; to < 64; to++ )
            {
                if( normalizeKind(to) == 0 && canMoveTo( from, to, false ) )
                    return true;
            }
        }

        return false;
    }

    /**
     * Ends the game like endGame but with the given remoteMsg as the notice: state 2 shows the
     * message variant and sound 1 plus message plays, and in mode 3 the result and notice (only
     * when sure) and a leave go to the session before GameEngine.reset, while other modes save the
     * game.
     */
    public final void sendMove( byte[] remoteMsg, boolean sure, byte message, byte winningPlayer, byte losingPlayer )
    {
        variant = message;
        state = 2;
		GameCanvas.setSoftKeys(7, 0);

        MidiPlayer.play( 1+message );

        if( gameMode == 3 )
        {
            if( sure && GameEngine.session != null )
            {
                GameEngine.session.sendResult( GameEngine.sessionId, 0, 0, new byte[] {winningPlayer, losingPlayer});
                GameEngine.session.sendNotice( GameEngine.sessionId, remoteMsg );
            }
            if( GameEngine.session != null )
                GameEngine.session.sendLeave( GameEngine.sessionId );

            GameEngine.reset();
        }
        else
            CMIDlet.saveGame(false);

    }

    /**
     * Shows the end message and plays its sound; in mode 3, when sure, it reports winner and loser
     * and sends notice 4 if message is 1, then calls CMIDlet.sleep(1000), leaves the session and
     * resets GameEngine, while other modes save the game instead.
     */
    public final void endGame( boolean sure, byte message, byte winningPlayer, byte losingPlayer )
    {
        variant = message;
        state = 2;
		GameCanvas.setSoftKeys(7, 0);

        MidiPlayer.play( 1+message );

        if( gameMode == 3 )
        {
            if( sure )
            {
                if( GameEngine.session != null )
                    GameEngine.session.sendResult( GameEngine.sessionId, 0, 0, new byte[] {winningPlayer, losingPlayer});

				if( message == 1 )
                {
					byte[] remoteMsg = new byte[1];
                    remoteMsg[0] = 4;
                    if( GameEngine.session != null )
						GameEngine.session.sendNotice( GameEngine.sessionId, remoteMsg );
                }
            }

            CMIDlet.sleep( 1000 );
            if( GameEngine.session != null )
                GameEngine.session.sendLeave( GameEngine.sessionId );

            GameEngine.reset();
        }
        else
            CMIDlet.saveGame(false);
    }

    public byte[] netBuffer;
    public boolean needsSend;

    /**
     * Marks the turn as not the local player's and calls SearchWorker's run directly, so the
     * search executes on the calling thread before this returns.
     */
    private void startAiTurn()
    {
        secondPlayerTurn = false;

        SearchWorker ai = new SearchWorker(this);
        ai.run();
    }

    /**
     * In modes 1 and 2 returns the canvas to state 1; in mode 3 it first sends notice 6 through
     * the session, then also shows menu screen 16.
     */
    public final void resign()
    {
        if( gameMode == 1 )
        {
            canvas.setState((byte)1);
            return;
        }

        if( gameMode == 2 )
        {
            canvas.setState((byte)1);
        }
		else if( gameMode == 3 )
		{
			byte[] remoteMsg = new byte[1];
			remoteMsg[0] = 6;
            if( GameEngine.session != null )
				GameEngine.session.sendNotice( GameEngine.sessionId, remoteMsg );

            canvas.setState((byte)1);
            CMIDlet.menu.showScreen((byte)16);
        }
    }

    /**
     * Leaves the in-game menu: resets the menu screen, returns to play state 1 and forces a full
     * redraw through GameCanvas.dirty.
     */
    public final void resumeGame()
    {
        screen.reset();
        state = 1;
        GameCanvas.setSoftKeys( 0, 9 );

        GameCanvas.dirty = true;
    }
}
