import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DraughtsEngine
{
  public int level;
  public static int searchDepth = 2; // How many half-moves deep to search.
  public static int moveLimit = 2;  // How far below zero depth capture sequences are still searched.
  public byte [] squares = new byte[64];
  public int [] pieceCount = new int[2];
  public int kingScore, positionScore;
  public int [] directions = new int[]{ -7, -9, 7, 9 };
  public int [][] pieceList = new int[2][12];
  public int trackedKing;
  public byte [][] kingTable = new byte[16][528];
  public boolean kingTableLoaded = false;
  public boolean [] safeSquares = new boolean[64];
  public int [] moveBuffer = new int[40];
  public int [] bestMoves = new int[40];

  public DraughtsEngine(int level)
  {
    this.level = level;
  }

  static private int half( int number )
  {
    return number >> 1;
  }

  private boolean loadKingTable()
  {
    int i;
    InputStream fileStream;

    if ((fileStream = this.getClass().getResourceAsStream("/data")) != null)
    try
    {
      DataInputStream in = new DataInputStream(fileStream);
      for(i = 0; i < 16; i++)
        in.readFully(kingTable[i], 0, 528);
      fileStream.close();
    }
    catch(IOException e)
    {
      return false;
    }
    else
      return false;
    return true;
  }

  private int lookupKingTable(int layout, int startSquare, int endSquare)
  {
    byte lookupValue;

    // Layouts 16 to 31 are answered from layouts 0 to 15 by reflecting all three half-squares
    // through 31, which is why only 16 rows are loaded.
    if( layout >= 16 ) // Mirror image half-indexed lookup.
    {
      layout = 31 - layout;
      startSquare = 31 - startSquare;
      endSquare = 31 - endSquare;
    }
    // The table stores only the lower triangle of a symmetric start/end matrix: index =
    // max*(max+1)/2 + min, so 32 half-squares give 32*33/2 = 528 bytes per layout. For start 5,
    // end 3 the index is 5*6/2 + 3 = 18.
    if(( lookupValue = kingTable[layout][
            (Math.max(startSquare,endSquare)*(Math.max(startSquare,endSquare)+1)>>1)
      // Fully condensed half-index array.
            +Math.min(startSquare,endSquare) ]) >=0 )
      return lookupValue;
    // Stored bytes are signed; a negative byte is read back as its unsigned value, so results
    // range 0 to 255.
    return 256 + lookupValue;
  }

  private boolean updateBest(int layout, int startSquare, int endSquare,
    int direction, int[] bestResult)
  {
    if(( startSquare + direction >= 0 )
      && ( startSquare + direction < 64 )
      && ( Math.abs(( startSquare & 7 ) - (( startSquare + direction ) & 7 )) == 1 )
      && ( bestResult[0] > lookupKingTable(layout,half(startSquare + direction),endSquare) )
      && ( (half(startSquare + direction)) != layout ) ) // Cannot move onto the opponent's square.
    {
      bestResult[0] = lookupKingTable(layout,half(startSquare + direction),endSquare);
      return true;
    }
    return false;
  }

  private int findKingTableMove(int layout, int ownKing1, int ownKing2)
  {
    int i, jumpResult;
    int [] bestResult = new int[1];

    bestResult[0] = 512;
    jumpResult = 0;
    if(ownKing2 != ownKing1) // Two kings: try moves of either one.
    {
      for(i = 0;i < 4;i++)
        if(ownKing1 + directions[i] != ownKing2)
        if(updateBest(half(layout), ownKing1, half(ownKing2), directions[i], bestResult) )
        {
          jumpResult = (ownKing1<<8) + (ownKing1 + directions[i]);
        }
      for(i = 0;i < 4;i++)
        if(ownKing2 + directions[i] != ownKing1)
        if(updateBest(half(layout), ownKing2, half(ownKing1), directions[i], bestResult) )
        {
          jumpResult = (ownKing2<<8) + (ownKing2 + directions[i]);
        }
    }
    else
      for(i = 0;i < 4;i++)
      if(updateBest(half(layout), ownKing1, half(ownKing2+directions[i]), directions[i], bestResult) )
      {
        jumpResult = (ownKing1<<8) + (ownKing1 + directions[i]);
      }
    return jumpResult;

  }

  // Just do a few quick checks on the incoming move to see that it is valid.
  private boolean isStep(int square, int target, int direction)
  {
    int startSquare = square & 255;
    int endSquare = target & 255;

    if (( endSquare >= 0 )
      && ( endSquare < 64 )
      && ( squares[endSquare] == -128 )
      && ( Math.abs(( endSquare & 7 ) - (( startSquare ) & 7 )) == 1 )
      && (( Math.abs(endSquare - startSquare) == directions[2] ) || ( Math.abs(endSquare - startSquare) == directions[3] ))
      && (((squares[startSquare] & 2) != 0 )
        || ((  (endSquare > startSquare) ? 1 : 0) == ((direction != 0) ? 1 : 0) ) ) )
      return true;
    return false;
  }

  // Just do a few quick checks on the incoming move to see that it is valid.
  private boolean isJump(int square, int target, int direction)
  {
    int startSquare = square & 255;
    int endSquare = target & 255;

    if (( endSquare >= 0 )
      && ( endSquare < 64 )
      && ( Math.abs(( endSquare & 7 ) - (( startSquare ) & 7 )) == 2 )
      && ( squares[endSquare] == -128 )
      && ((squares[(startSquare + endSquare) >> 1] & ~126) == (direction ^ 1))
      && ( (squares[(startSquare + endSquare) >> 1] & 4) == 0 )
      && ( (Math.abs(endSquare - startSquare) == directions[2]<<1 ) || ( Math.abs(endSquare - startSquare) == directions[3]<<1 ))
      && (((squares[startSquare] & 2) != 0 )  || (( (endSquare > startSquare) ? 1 : 0) == ((direction != 0) ? 1 : 0)) ) )
      return true;
    return false;
  }

  // Moves a piece to a new square, handling promotion and scoring.
  // Returns the piece's previous square, so the move can be undone.
  private int makeMove(int pieceIndex, int currentSquare, int direction)
  {
    int outSquare;

    outSquare = pieceList[direction][pieceIndex];
    // Promotion only for a man (bit 256 clear) landing on the far row: row 7 for side 1, row 0 for
    // side 0.
    if (((outSquare & 256) == 0) && ((currentSquare & 63) >> 3) == ((direction != 0) ? 7 : 0))
    {
      positionScore += (direction != 0) ? 100 : -100;
      kingScore += ((direction != 0) ? 14 : -14);
      currentSquare |= 256; // Promote piece! This is now a king.
    }

    // Track the opponent's king.
    if ((trackedKing >= 0) && ((outSquare & 256) != 0)) // Only king moves.
    {
      if ((direction > 0) == ((squares[trackedKing] & 1) > 0)) // Same colour as the tracked king.
      {
        if ((outSquare & 63) == trackedKing) // The tracked king itself moved; follow it.
          trackedKing = (currentSquare & 63);
      }
      else
      {
        // Reward closing in on the tracked king horizontally.
        if ((Math.abs((outSquare & 7) - (trackedKing & 7)) >
            Math.abs((currentSquare & 7) - (trackedKing & 7))) == (direction > 0))
          positionScore++;
        else
          positionScore--;
        // Reward closing in on the tracked king vertically.
        if ((Math.abs(((outSquare & 63) >> 3) - (trackedKing >> 3)) >
              Math.abs(((currentSquare & 63) >> 3) - (trackedKing >> 3))) == (direction > 0 ))
          positionScore++;
        else
          positionScore--;
      }
    }

    // Making a move back onto an unpromoted entry after a promoted one reverses the promotion
    // score, so makeMove(k, m, direction) with the returned square fully undoes the earlier call.
    if (((currentSquare & 256) == 0) && ((outSquare & 256) != 0)) // Undoing a promotion.
    {
      positionScore -= ((direction != 0) ? 100 : -100);
      kingScore -= ((direction != 0) ? 14 : -14);
    }

    // The piece leaves its square only here, so the colour test above still reads it.
    squares[outSquare & 63] = -128; // Take piece off board.
    pieceList[direction][pieceIndex] = currentSquare;
    // Board codes: bit 0 is the side, bit 1 marks a king, bit 2 marks a piece taken mid-capture,
    // and -128 is empty.
    squares[currentSquare & 63] = (byte)(((currentSquare & 256) != 0) ? (direction | 2) : direction);
    return outSquare;
  }

  // Makes or undoes a single jump. The jumped piece is flagged as taken,
  // or restored if it was already flagged. Returns its list index.
  private int movePiece(int pieceIndex, int newEndSquare, int direction, int mirrorIndex)
  {
    int outCapturedSquare;
    int i;

    outCapturedSquare = ((makeMove(pieceIndex, newEndSquare,direction) & 63)
      + (newEndSquare & 63)) >> 1; // The square taken.
    // The bound i<12 is tested after the list read, so a miss reads slot 12 only if all 12 slots
    // differ; the list must hold exactly 12 entries per side.
    for(i = 0; ((pieceList[direction^1][i] & 63 ) != outCapturedSquare) && (i<12); i++)
     ; // Find the jumped piece.
    if (i<12)
    {
      // Bit 128 on a list entry means taken; toggling lets the same call both capture and restore.
      pieceList[direction^1][i] ^= 128; // Toggle the taken flag.
      if(((outCapturedSquare = pieceList[direction^1][i]) & 128)==0) // Flag cleared: restore the piece.
      {
        squares[outCapturedSquare & 63] = (byte)(direction^1 | (((outCapturedSquare  & 256) != 0) ? 2 : 0 ));
        // Restoring swaps the piece back into the slot it held before capture, so the index
        // returned by the capturing call must be passed as mirrorIndex.
        pieceList[direction^1][i] = pieceList[direction^1][mirrorIndex]; // Back to its original slot.
        pieceList[direction^1][mirrorIndex] = outCapturedSquare;
        pieceCount[direction^1]++;
        // Material term scales with the other side's count (count * 8), so captures are worth more
        // when that side has more pieces; restore must add back exactly what the capture
        // subtracted, so pieceCount is changed before this line but after line 231.
        positionScore += (direction != 0) ? pieceCount[0]<<3 : -(pieceCount[1]<<3);
        if((outCapturedSquare & 256 )!=0)
          positionScore -= (direction != 0) ? 100 : -100 ;
      }
      else
      {
        // A jumped piece stays on the board until the whole sequence ends, so it cannot be jumped
        // twice but still blocks landing squares.
        squares[outCapturedSquare & 63] |= 4; // Mark for removal.
        positionScore -= (direction != 0) ? pieceCount[0]<<3 : -(pieceCount[1]<<3);
        pieceCount[direction^1]--; // Checker taken!
        if((outCapturedSquare & 256 ) != 0)
          positionScore += (direction != 0) ? 100 : -100;
        // The taken piece is swapped to just past the live count, so the first pieceCount entries
        // stay the pieces still in play.
        pieceList[direction^1][i] = pieceList[direction^1][pieceCount[direction^1]];
        // Move it past the pieces still in play.
        pieceList[direction^1][pieceCount[direction^1]] = outCapturedSquare;
      }
      return i;
    }
    return 0;
  }

  private int clearMarkedSquares()
  {
    // Returns the number of squares cleared.
    int i;
    int checkerResult;

    checkerResult = 0;
    for(i = 0; i < 64; i++)
      if(( squares[i] & 4 ) != 0)
      {
        squares[i] = -128;
        checkerResult++;
      }
    return checkerResult;
  }

  private int evaluate(int direction)
  {
    int i;

    // With more than one piece each, score is 256 per piece of material difference plus the
    // positional term from the side's view.
    if (( pieceCount[0] > 1 ) && ( pieceCount[1] > 1 ))
    {
      if (direction != 0)
        return ((pieceCount[1]-pieceCount[0]) << 8) + positionScore;
      return ((pieceCount[0]-pieceCount[1]) << 8) - positionScore;
    }
    if ( pieceCount[direction] == 0 )
      return -31000;
    if (pieceCount[direction^1] == 0 )
      return 31000;

    if (pieceCount[direction] > pieceCount[direction^1])
      // When ahead, fewer pieces on the board scores higher.
      i = (4096 - ((pieceCount[direction]-2) << 8));
    else if( pieceCount[direction] < pieceCount[direction^1] )
      i = (((pieceCount[direction^1]-2) << 8) - 4096);
    else
      i = 0;
    if (direction != 0)
      return i + positionScore;
    return i - positionScore;
  }

  private void updateSafe(int startSquare, int direction)
  {
    // A square stays safe only if at least one forward step or jump from it leads to a square that
    // is itself safe.
    safeSquares[startSquare] = safeSquares[startSquare]
      && (
        ( isStep(startSquare,startSquare + directions[direction<<1],direction)
        && safeSquares[startSquare + directions[direction<<1]])
      || ( isStep(startSquare,startSquare + directions[(direction<<1)+1],direction)
        && safeSquares[startSquare + directions[(direction<<1)+1]])
      || ( isJump(startSquare,startSquare + (directions[direction<<1]<<1),direction)
        && safeSquares[startSquare + (directions[direction<<1]<<1)])
      || ( isJump(startSquare,startSquare + (directions[(direction<<1)+1]<<1),direction)
        && safeSquares[startSquare + (directions[(direction<<1)+1]<<1)]));
  }

  private void markUnsafe(int startSquare, int direction, int dangerPieceColor)
  {
    // Only the direction the danger piece moves in counts, unless the danger piece is a king.
    if (((squares[startSquare]&2)!=0)
      || ((direction > 0) == (dangerPieceColor != 0 ) ) )
      if((startSquare + (direction<<1) >=0 )
        && (startSquare + (direction<<1) < 64)
        && ( Math.abs(( startSquare & 7 ) - (( startSquare + (direction<<1) ) & 7 )) == 2 )
        && (squares[startSquare + (direction<<1)] == -128 )
        && ( squares[startSquare + direction] != dangerPieceColor ))
      // Not safe from immediate attack.
        safeSquares[startSquare + direction] = false;
  }

  private int countSafeAdvance(int pieceColor)
  {
    int i, j;
    int evalScore;

    evalScore = 0;
    for( i = 0; i < 64; i++ )
      // Must be on the board, and on a dark square.
      // An initial assumption is made - this square is safe.
      safeSquares[i] = (((i&1)>0) == ((i&8)>0));
    for( i = 0; i < pieceCount[pieceColor^1]; i++ )
    {
      // Rule out the square the opposing piece stands on.
      safeSquares[pieceList[pieceColor^1][i] & 63] = false;
      for( j = 0; j < 4; j++ )
        // Rule out anything which can be hit immediately.
        markUnsafe(pieceList[pieceColor^1][i] & 63,directions[j],pieceColor^1);
    }
    if(pieceColor != 0)
    {
      // Side 1 is scanned from the far end down so every square's forward neighbours are decided
      // before it; side 0 scans upward for the same reason.
      for( i = 55; i >= 0; i-- )
        // Must be on the board, and on a dark square.
        if( ((i&1)>0) == ((i&8)>0) ) updateSafe(i, pieceColor);
    }
    else
    {
      for( i = 8; i < 64; i++ )
        // Must be on the board, and on a dark square.
        if( ((i&1)>0) == ((i&8)>0) ) updateSafe(i,pieceColor);
    }
    for( i = 0; i < pieceCount[pieceColor]; i++ )
      if((pieceList[pieceColor][i]&256 )==0)
        // This piece is on a safe square? Add more to our score.
        // Only add score for safe pawns.
        if(safeSquares[pieceList[pieceColor][i] & 63 ])
          if(pieceColor != 0)
            evalScore += ((pieceList[pieceColor][i] & 63)>>3)<<1;
          else
            evalScore += (7 - ((pieceList[pieceColor][i] & 63)>>3))<<1;
    return evalScore;
  }

  private int evaluateFull(int pieceColor)
  {
    return countSafeAdvance(pieceColor) - countSafeAdvance(pieceColor^1)
      + (evaluate(pieceColor) / 64)
      + ((pieceColor != 0) ? kingScore : -kingScore );
  }

  // Alpha-beta search. Captures are forced and followed jump by jump;
  // the best line goes to bestResult and its length to nextTry.
  private int search(int direction, int depth, int[] bestResult, int[] nextTry,
    int jumpComplete, int currentPiece, int[] testSquares, int[] bestScore,
    int indexNumber, int lowerLimit, int upperLimit)
  {
    int[] subScore = new int[1];
    int[] futureResult = new int[1];

    int directionEnd;
    int j, k, l, m;

    // Capture lines are searched up to moveLimit plies below depth zero before the static score is
    // used.
    if (depth < -moveLimit) // Depth limit reached: static evaluation.
      return bestScore[0] = evaluate(direction);
    l = 0;
    if (jumpComplete == 0) // New move.
    {
      nextTry[0] = 0;
      // The start score depends on depth so a loss found deeper scores higher than one found
      // sooner.
      bestScore[0] = -32000 - (depth << 8);
      for (k = 0; k < pieceCount[direction]; k++)
      {
        m = (direction << 1);
        directionEnd = m + 2;
        if ((pieceList[direction][k] & 256) != 0)
        {
          directionEnd = 4;
          m = 0; // King.
        }
        for (j = m; j < directionEnd; j++)
          if(isJump(pieceList[direction][k] & 63,
            (pieceList[direction][k] & 63) + (directions[j] << 1),direction) )
          {
            // l records that a capture exists; captures are forced, so simple moves are then not
            // tried.
            if(l==0) l = 1;
            testSquares[indexNumber] = pieceList[direction][k];
            testSquares[indexNumber+1] = testSquares[indexNumber] + (directions[j]<<1);
            m = movePiece(k, testSquares[indexNumber+1], direction, 0);
            search(direction, depth, bestResult, nextTry, 1, k, testSquares,
              bestScore, indexNumber, lowerLimit, upperLimit);
            movePiece(k, testSquares[indexNumber], direction, m);
            // Negamax: the child is searched with the window swapped, and a better score narrows
            // the child's bound.
            upperLimit = Math.min(-bestScore[0], upperLimit);
            if (bestScore[0] >= lowerLimit) // Cutoff.
              return bestScore[0];
          }
      }
      if (l==0) // No capture available: try simple moves.
      {
        if (depth <= 0) // We are at the bottom of the search tree.
          return bestScore[0] = evaluate(direction);
        for (k = 0;k < pieceCount[direction]; k++)
        {
          m = (direction << 1);
          directionEnd = m + 2;
          if ((pieceList[direction][k] & 256) != 0)
          {
            directionEnd = 4;
            m = 0;
          }
          for (j = m; j < directionEnd; j++)
            if(isStep(pieceList[direction][k] & 63,
              (pieceList[direction][k] & 63) + directions[j],direction) )
            {
              m = makeMove(k, pieceList[direction][k] + directions[j], direction);
              // At depth 1 the full evaluation is added to the move's score, not taken at the
              // leaves.
              if (bestScore[0] < -search(direction^1, depth-1, bestResult, futureResult, 0, 0, testSquares,
                subScore, indexNumber+2, upperLimit, lowerLimit) + (depth==1 ? evaluateFull(direction) : 0))
              {
                bestScore[0] = -subScore[0] + (depth==1 ? evaluateFull(direction) : 0);
                nextTry[0] = 2;
                bestResult[indexNumber] = m;
                bestResult[indexNumber+1] = pieceList[direction][k];
                upperLimit = Math.min(-bestScore[0], upperLimit);
              }
              makeMove(k, m, direction);
              if (bestScore[0] >= lowerLimit)
                return bestScore[0];
            }
        }
      }
    }
    else
    {
      m = (direction << 1);
      directionEnd = m + 2;
      if ((testSquares[indexNumber + jumpComplete] & 256) != 0)
      {
        directionEnd = 4; // King
        m = 0;
      }
      for (j = m; j < directionEnd; j++)
        if (isJump(testSquares[indexNumber + jumpComplete],
          testSquares[indexNumber + jumpComplete] + (directions[j]<<1),direction) )
        {
          if(l==0) l = 1;
          testSquares[indexNumber+jumpComplete+1] = testSquares[indexNumber+jumpComplete] + (directions[j]<<1);
          m = movePiece(currentPiece, testSquares[indexNumber+jumpComplete+1], direction, 0);
          search(direction, depth, bestResult, nextTry, jumpComplete+1,
            currentPiece, testSquares, bestScore, indexNumber, lowerLimit, upperLimit);
          movePiece(currentPiece, testSquares[indexNumber+jumpComplete], direction, m);
          upperLimit = Math.min(-bestScore[0], upperLimit);
          if (bestScore[0] >= lowerLimit)
            return bestScore[0];
        }
      if (l==0) // No further jump: the capture sequence ends here.
      {
        // The capture sequence is finished, so the pieces marked as taken are now removed from the
        // board.
        clearMarkedSquares();
        jumpComplete++; // We've made a jump successfully.
        if (bestScore[0] < -search(direction^1, depth-1, bestResult, futureResult, 0, 0, testSquares,
          subScore, indexNumber + Math.max(jumpComplete, nextTry[0]),
          upperLimit, lowerLimit) + (depth==1 ? evaluateFull(direction) : 0))
        {
          nextTry[0] = jumpComplete;
          bestScore[0] = -subScore[0] + (depth==1 ? evaluateFull(direction) : 0);
          for (j = 0; j < jumpComplete; j++)
            bestResult[indexNumber+j] = testSquares[indexNumber+j];
          upperLimit = Math.min(-bestScore[0],upperLimit);
        }
      }
    }
    return bestScore[0];
  }

  // Flips the row of a square, keeping its column.
  static private int mirrorSquare( int square )
  {
    // The mapping is its own inverse, so the same call converts in both directions; square 3 maps
    // to 59 and 59 back to 3.
    return 56 + (square & 7) - (square & 56);
  }

  private byte readSquareState( byte [] board, int square )
  {
    square = mirrorSquare( square );

    if(board[square] == 1)
      return 0; // side 0 piece
    else if(board[square] == 2)
      return 1; // side 1 piece
    else if(board[square] == 3)
      return 2; // side 0 king
    else if(board[square] == 4)
      return 3; // side 1 king
    return -128; // empty square or invalid piece
  }

  public final int chooseMove(int side,byte[] startBoard,int[] bestResult,int[] bestLength)
  {
    int i, j, m;
    int [] bestScore = new int[1];

    // Clock bits are XORed into square numbers so that equal moves are tried in a varying order.
    m = (int)((System.currentTimeMillis()/10) & 63);
    pieceCount[0] = 0; pieceCount[1] = 0;
    positionScore = 0; bestLength[0] = 0;
    trackedKing = -1; // No king tracked yet.
    for (i = 0; i < 64; i++)
    {
      squares[i] = readSquareState( startBoard, i );
      if (( squares[i] & ~126 ) == 0 )
      {
        pieceList[0][pieceCount[0]++] = i;
        if (( squares[i] & 2 ) != 0)
        {
          pieceList[0][pieceCount[0]-1] |= 256;
          if(( side != 0 ) && (trackedKing < 0)) trackedKing = i;
        }
      }
      else if (( squares[i] & ~126 ) == 1)
      {
        pieceList[1][pieceCount[1]++] = i;
        if (( squares[i] & 2 ) != 0)
        {
          pieceList[1][pieceCount[1]-1] |= 256;
          if(( side == 0 ) && (trackedKing < 0)) trackedKing = i;
        }
      }
    }
    // Bubble sort on square XOR m; bestScore[0] is only a temporary here.
    for (i = 1; i < pieceCount[side]; i++)
      // Shuffle the move order using the clock.
      for (j = 0; j < pieceCount[side]-i; j++)
        if ((pieceList[side][j]&63^m) > (pieceList[side][j+1]&63^m))
        {
          bestScore[0] = pieceList[side][j];
          pieceList[side][j] = pieceList[side][j+1];
          pieceList[side][j+1] = bestScore[0];
        }
    moveLimit = level;
    if (moveLimit == 0) // Force non-zero limit.
      moveLimit = 1;
    searchDepth = (level == 0) ? 1 : ((level < 4) ? 2 : 4);
    // 64000 as both limits means no cutoff at the root.
    search( side, searchDepth, bestMoves, bestLength, 0, 0, moveBuffer,
      bestScore, 0, 64000, 64000 );
    // Only when the search finds no forced win or loss and one opposing king faces one or two
    // kings of our own is the table consulted.
    if ((Math.abs(bestScore[0]) < 30000) && (pieceCount[side^1]==1)
      && ((pieceList[side^1][0] & 256) != 0) && (pieceCount[side] < 3)
      && ((pieceList[side][0] & 256) != 0) && ((pieceList[side][pieceCount[side]-1] & 256) != 0))
    {
      if (!kingTableLoaded)
        // Load the lookup table on first use.
        kingTableLoaded = loadKingTable();
      // Only kings remain: use the lookup table.
      bestLength[0] = 2;
      // Result packs the from-square in bits 8 and up and the to-square in the low 8 bits; 0 means
      // no table move was better than 512.
      bestResult[0] = findKingTableMove(pieceList[side^1][0] & 63, pieceList[side][0] & 63,
        pieceList[side][pieceCount[side]-1] & 63);
      // 256 keeps these entries flagged as king squares; only the low 6 bits are returned.
      bestMoves[1] = 256 + (bestResult[0] & 63);
      bestMoves[0] = 256 + (bestResult[0] >> 8);
    }
    for(i=0;i<bestLength[0];i++)
      bestResult[i] = mirrorSquare(bestMoves[i] & 63);
    return bestLength[0];
  }
}
