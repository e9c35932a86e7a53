import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ChessCanvas extends GameCanvas implements Runnable {
   public static String statusText;
   public Image canvasImage;
   public static Sprite[] sprites;
   public static Sprite titleSprite;
   public static Sprite boardSprite;
   public static Sprite pieceSprite;
   public static boolean paused;
   public static boolean soundEnabled;
   public static boolean gameOver;
   public static OpeningBook lastMove;
   // Board squares: 0 is off the board, 13 is empty, odd and even codes are the two sides' pieces
   public static byte[] board;
   /**
    * Index into halfmoveHistory for the current position.
    */
   public static int cursorX2;
   public static long[] timers;
   public static int[] halfmoveHistory;
   public static int currentHash;
   /**
    * En passant target square, or 0 when there is none.
    */
   public static int moveNumber;
   public static int turnCount;
   public static int whiteCastleType;
   /**
    * Castle code played by the even side, set to 3 or 4 by makeMove2.
    */
   public static int cursorY2;
   /**
    * Halfmove clock: moves since the last pawn move or capture.
    */
   public static int ai_selected_wedge;
   public static int currentLevel;
   public static boolean capturesOnly;
   public static int endgameThreshold;
   /**
    * Square of king code 5; kept current by makeMove2.
    */
   public static int boardSize;
   /**
    * Square of king code 6; kept current by makeMove2.
    */
   public static int altColor;
   public static int pieceCount;
   /**
    * Piece list indexed by slot, holding a square or 0 once captured. Slot 0 is unused, and loops
    * start at 1.
    */
   public static int[] pieceSquares;
   public static int[] orthogonalOffsets;
   public static int[] diagonalOffsets;
   public static int[] knightOffsets;
   public static int[][] zobristKeys;
   public static int[] enPassantKeys;
   public static int[] whiteShortCastleKeys;
   public static int[] whiteLongCastleKeys;
   public static int[] blackShortCastleKeys;
   public static int[] blackLongCastleKeys;
   public static int[] colorMap;
   /**
    * Per-square move counts; castling needs 0 on both the king's and the rook's squares.
    */
   public static int[] moveCounts;
   /**
    * Inverse of pieceSquares: square to slot, with 0 for no piece.
    */
   public static int[] squareIndex;
   public static byte[] byteBuffer;
   public static boolean gameModeActive;
   public static byte gameMode;
   public static Graphics graphics;

   // Draws a centered message box; '%' separates lines
   public static final void panellMessage(String text, int delay) {
      drawBoard2();
      int percentIndex = text.indexOf(37);
      int lineCount = 1;
      int lineHeight = 16;
      int[] lineStarts = new int[7];
      // With no '%', lineCount starts at 0, so the loop stores -1 at index 0 and ends with one
      // line. Index 0 is reset to 0 after the loop.
      if (percentIndex == -1) {
         lineCount = 0;
         lineHeight = 30;
      }

      do {
         lineStarts[lineCount] = percentIndex;
         percentIndex = text.indexOf(37, percentIndex + 1);
         lineCount++;
      } while(percentIndex != -1);

      lineStarts[0] = 0;
      lineStarts[lineCount] = text.length();
      graphics.setColor(2, 79, 253);
      graphics.fillRect(0, (130 - lineHeight * lineCount) / 2, 130, lineHeight * lineCount);
      graphics.setColor(-22016);
      graphics.drawLine(0, (130 - lineHeight * lineCount) / 2, 130, (130 - lineHeight * lineCount) / 2);
      graphics.drawLine(0, (130 - lineHeight * lineCount) / 2 + lineHeight * lineCount, 130, (130 - lineHeight * lineCount) / 2 + lineHeight * lineCount);

      for(int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
         String line;
         // Every line after the first starts at its '%', which is skipped.
         if (text.charAt(lineStarts[lineIndex]) == '%') {
            line = text.substring(lineStarts[lineIndex] + 1, lineStarts[lineIndex + 1]);
         } else {
            line = text.substring(lineStarts[lineIndex], lineStarts[lineIndex + 1]);
         }

         if (lineHeight == 30) {
            drawText(line, 65, (130 - lineHeight * lineCount) / 2 + 11, 1, 2);
         } else {
            drawText(line, 65, (130 - lineHeight * lineCount) / 2 + 14 * lineIndex + 6, 1, 2);
         }
      }
   }

   public final void drawFrame() {
      graphics.setColor(-16777170);
      graphics.setClip(0, 0, 130, 130);
      graphics.fillRect(0, 0, 130, 130);
      sprites[1].drawFrame(graphics, 0, 65, 75, 3);
   }

   // Converts both board squares to 0..63 and reads the from/to table entry
   public static final int getBoardValue(int fromSquare, int toSquare) {
      fromSquare -= 26;
      fromSquare = fromSquare / 12 * 8 + fromSquare % 12;
      toSquare -= 26;
      toSquare = toSquare / 12 * 8 + toSquare % 12;
      return OpeningBook.scratchShorts[fromSquare + (toSquare << 6)];
   }

   /**
    * Uses the same indexing as getBoardValue. The sum is cast to short, so it wraps past 32767.
    */
   public static final void addBoardValue(int fromSquare, int toSquare, int amount) {
      fromSquare -= 26;
      fromSquare = fromSquare / 12 * 8 + fromSquare % 12;
      toSquare -= 26;
      toSquare = toSquare / 12 * 8 + toSquare % 12;
      OpeningBook.scratchShorts[fromSquare + (toSquare << 6)] = (short)(OpeningBook.scratchShorts[fromSquare + (toSquare << 6)] + amount);
   }

   /**
    * Meant for use after the move has been made. For an ordinary move, the king of the side that
    * just moved must not be attacked. For castle codes 1 to 4, the king's start, passed and
    * landing squares must all be safe. Game mode 6 skips the ordinary test, and any other code
    * returns false.
    */
   private static final boolean isKingSafe(OpeningBook move2) {
      switch(move2.captured) {
      case 0:
         if (gameModeActive && gameMode == 6) {
            return true;
         } else {
            if (turnCount % 2 == 1) {
               if (isSquareAttacked(altColor, 1)) {
                  return false;
               }
            } else if (isSquareAttacked(boardSize, 0)) {
               return false;
            }

            return true;
         }
      case 1:
         if (isSquareAttacked(30, 0)) {
            return false;
         } else if (isSquareAttacked(31, 0)) {
            return false;
         } else if (isSquareAttacked(32, 0)) {
            return false;
         } else {
            return true;
         }
      case 2:
         if (isSquareAttacked(30, 0)) {
            return false;
         } else if (isSquareAttacked(29, 0)) {
            // Long castling tests 30, 29 and 28 but not 27, which the king never crosses.
            return false;
         } else if (isSquareAttacked(28, 0)) {
            return false;
         } else {
            return true;
         }
      case 3:
         if (isSquareAttacked(114, 1)) {
            return false;
         } else if (isSquareAttacked(115, 1)) {
            return false;
         } else if (isSquareAttacked(116, 1)) {
            return false;
         } else {
            return true;
         }
      case 4:
         if (isSquareAttacked(114, 1)) {
            return false;
         } else if (isSquareAttacked(113, 1)) {
            return false;
         } else if (isSquareAttacked(112, 1)) {
            return false;
         } else {
            return true;
         }
      }

      return false;
   }

   /**
    * Appends pseudo-legal moves for the side to move, starting at index board_start + count, and
    * returns the new count. A nonzero turnCount moves the odd codes, otherwise the even codes.
    * Slots whose pieceSquares entry is 0 hold captured pieces and are skipped.
    */
   public static final int addMoves(int board_start, int count) {
      if (turnCount != 0) {
         for(int index = 1; index <= pieceCount; index++) {
            int square;
            if ((square = pieceSquares[index]) != 0) {
               switch(board[square]) {
               case 1:
                  // A double step needs both squares ahead empty and is skipped in captures-only
                  // search.
                  if (rowOf(square) == 2 && board[square + 24] == 13 && board[square + 12] == 13 && !capturesOnly) {
                     count = addPawnMove(board_start, count, square, square + 24, false);
                  }

                  // Even and nonzero means an opposing piece. 13 is odd, so empty squares never
                  // pass.
                  if (board[square + 13] % 2 == 0 && board[square + 13] != 0) {
                     count = addPawnMove(board_start, count, square, square + 13, false);
                  }

                  if (board[square + 11] % 2 == 0 && board[square + 11] != 0) {
                     count = addPawnMove(board_start, count, square, square + 11, false);
                  }

                  // moveNumber holds the en passant square, or 0 when there is none.
                  if (moveNumber == square + 13) {
                     count = addPawnMove(board_start, count, square, square + 13, true);
                  }

                  if (moveNumber == square + 11) {
                     count = addPawnMove(board_start, count, square, square + 11, true);
                  }

                  if (board[square + 12] == 13) {
                     // Row 7 is where the other side's pawns double-step, so a push from there
                     // reaches the last row. Such pushes are kept even in captures-only search.
                     if (rowOf(square) == 7) {
                        count = addPawnMove(board_start, count, square, square + 12, false);
                     } else if (!capturesOnly) {
                        count = addPawnMove(board_start, count, square, square + 12, false);
                     }
                  }
                  break;
               case 3:
                  // Knight jumps of ±10, ±14, ±23 and ±25 on 12-wide rows. The board starts at
                  // square 26, two rows and two columns in, so jumps that leave the board land on
                  // border squares inside the array.
                  count = addKnightMove(board_start, count, square, square + 10);
                  count = addKnightMove(board_start, count, square, square - 10);
                  count = addKnightMove(board_start, count, square, square + 14);
                  count = addKnightMove(board_start, count, square, square - 14);
                  count = addKnightMove(board_start, count, square, square + 23);
                  count = addKnightMove(board_start, count, square, square - 23);
                  count = addKnightMove(board_start, count, square, square + 25);
                  count = addKnightMove(board_start, count, square, square - 25);
                  break;
               case 5:
                  count = addMove(board_start, count, square, square + 13, 0);
                  count = addMove(board_start, count, square, square - 13, 0);
                  count = addMove(board_start, count, square, square + 11, 0);
                  count = addMove(board_start, count, square, square - 11, 0);
                  count = addMove(board_start, count, square, square + 12, 0);
                  count = addMove(board_start, count, square, square - 12, 0);
                  count = addMove(board_start, count, square, square + 1, 0);
                  count = addMove(board_start, count, square, square - 1, 0);
                  // Castling requires the king unmoved on 30, the rook unmoved and in place, and
                  // the squares between empty. Attack tests happen later in isKingSafe. The last
                  // argument is the castle code.
                  if (square == 30 && moveCounts[30] == 0 && !capturesOnly) {
                     if (moveCounts[33] == 0 && board[33] == 7 && board[31] == 13 && board[32] == 13) {
                        count = addMove(board_start, count, square, square + 2, 1);
                     }

                     if (moveCounts[26] == 0 && board[26] == 7 && board[27] == 13 && board[28] == 13 && board[29] == 13) {
                        count = addMove(board_start, count, square, square - 2, 2);
                     }
                  }
                  break;
               case 7:
                  count = addStepMove(board_start, count, square, square + 12);
                  count = addStepMove(board_start, count, square, square - 12);
                  count = addStepMove(board_start, count, square, square + 1);
                  count = addStepMove(board_start, count, square, square - 1);
                  break;
               case 9:
                  count = addStepMove(board_start, count, square, square + 13);
                  count = addStepMove(board_start, count, square, square - 13);
                  count = addStepMove(board_start, count, square, square + 11);
                  count = addStepMove(board_start, count, square, square - 11);
                  count = addStepMove(board_start, count, square, square + 12);
                  count = addStepMove(board_start, count, square, square - 12);
                  count = addStepMove(board_start, count, square, square + 1);
                  count = addStepMove(board_start, count, square, square - 1);
                  break;
               case 11:
                  count = addStepMove(board_start, count, square, square + 13);
                  count = addStepMove(board_start, count, square, square - 13);
                  count = addStepMove(board_start, count, square, square + 11);
                  count = addStepMove(board_start, count, square, square - 11);
                  break;
               default:
                  break;
               }
            }
         }

         return count;
      }

      for(int index = 1; index <= pieceCount; index++) {
         int square;
         if ((square = pieceSquares[index]) != 0) {
            switch(board[square]) {
            case 2:
               if (rowOf(square) == 7 && board[square - 24] == 13 && board[square - 12] == 13 && !capturesOnly) {
                  count = addPawnMove(board_start, count, square, square - 24, false);
               }

               // Odd and not 13 means an opposing piece, since 13 is the empty code.
               if (board[square - 13] % 2 == 1 && board[square - 13] != 13) {
                  count = addPawnMove(board_start, count, square, square - 13, false);
               }

               if (board[square - 11] % 2 == 1 && board[square - 11] != 13) {
                  count = addPawnMove(board_start, count, square, square - 11, false);
               }

               if (moveNumber == square - 13) {
                  count = addPawnMove(board_start, count, square, square - 13, true);
               }

               if (moveNumber == square - 11) {
                  count = addPawnMove(board_start, count, square, square - 11, true);
               }

               if (board[square - 12] == 13) {
                  // Row 2 is where the other side's pawns double-step, so this push reaches the
                  // last row and is kept in captures-only search.
                  if (rowOf(square) == 2) {
                     count = addPawnMove(board_start, count, square, square - 12, false);
                  } else if (!capturesOnly) {
                     count = addPawnMove(board_start, count, square, square - 12, false);
                  }
               }
               break;
            case 4:
               count = addKnightMove(board_start, count, square, square + 10);
               count = addKnightMove(board_start, count, square, square - 10);
               count = addKnightMove(board_start, count, square, square + 14);
               count = addKnightMove(board_start, count, square, square - 14);
               count = addKnightMove(board_start, count, square, square + 23);
               count = addKnightMove(board_start, count, square, square - 23);
               count = addKnightMove(board_start, count, square, square + 25);
               count = addKnightMove(board_start, count, square, square - 25);
               break;
            case 6:
               count = addMove(board_start, count, square, square + 13, 0);
               count = addMove(board_start, count, square, square - 13, 0);
               count = addMove(board_start, count, square, square + 11, 0);
               count = addMove(board_start, count, square, square - 11, 0);
               count = addMove(board_start, count, square, square + 12, 0);
               count = addMove(board_start, count, square, square - 12, 0);
               count = addMove(board_start, count, square, square + 1, 0);
               count = addMove(board_start, count, square, square - 1, 0);
               if (square == 114 && moveCounts[114] == 0 && !capturesOnly) {
                  if (moveCounts[117] == 0 && board[117] == 8 && board[115] == 13 && board[116] == 13) {
                     count = addMove(board_start, count, square, square + 2, 3);
                  }

                  if (moveCounts[110] == 0 && board[110] == 8 && board[111] == 13 && board[112] == 13 && board[113] == 13) {
                     count = addMove(board_start, count, square, square - 2, 4);
                  }
               }
               break;
            case 8:
               count = addStepMove(board_start, count, square, square + 12);
               count = addStepMove(board_start, count, square, square - 12);
               count = addStepMove(board_start, count, square, square + 1);
               count = addStepMove(board_start, count, square, square - 1);
               break;
            case 10:
               count = addStepMove(board_start, count, square, square + 13);
               count = addStepMove(board_start, count, square, square - 13);
               count = addStepMove(board_start, count, square, square + 11);
               count = addStepMove(board_start, count, square, square - 11);
               count = addStepMove(board_start, count, square, square + 12);
               count = addStepMove(board_start, count, square, square - 12);
               count = addStepMove(board_start, count, square, square + 1);
               count = addStepMove(board_start, count, square, square - 1);
               break;
            case 12:
               count = addStepMove(board_start, count, square, square + 13);
               count = addStepMove(board_start, count, square, square - 13);
               count = addStepMove(board_start, count, square, square + 11);
               count = addStepMove(board_start, count, square, square - 11);
               break;
            default:
               break;
            }
         }
      }

      return count;
   }

   /**
    * With turnCount 1, the king on boardSize is tested against even-coded attackers; otherwise the
    * king on altColor is tested against odd codes.
    */
   public static final boolean isKingInCheck() {
      if (turnCount == 1) {
         if (isSquareAttacked(boardSize, 0)) {
            return true;
         }
      } else if (isSquareAttacked(altColor, 1)) {
         return true;
      }

      return false;
   }

   /**
    * An odd color asks whether an odd-coded piece attacks the square; an even color asks about
    * even codes. Sliders walk until an off-board 0 and stop at the first non-empty square. A king
    * is only looked for one step away.
    */
   private static final boolean isSquareAttacked(int square, int color) {
      int direction;
      if (color % 2 != 0) {
         for(direction = 0; direction < 4; direction++) {
            int target = square + orthogonalOffsets[direction];
            if (board[target] == 5) {
               return true;
            }

            while(board[target] != 0) {
               if (board[target] == 7 || board[target] == 9) {
                  return true;
               }

               if (board[target] != 13) {
                  break;
               }

               target += orthogonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 4; direction++) {
            int target = square + diagonalOffsets[direction];
            // A pawn attacks only along diagonals pointing back toward its own side, picked by the
            // parity of the direction index. This depends on the order of diagonalOffsets.
            if (board[target] == 1 && direction % 2 != 0) {
               return true;
            }

            if (board[target] == 5) {
               return true;
            }

            while(board[target] != 0) {
               if (board[target] == 11 || board[target] == 9) {
                  return true;
               }

               if (board[target] != 13) {
                  break;
               }

               target += diagonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 8; direction++) {
            int target = square + knightOffsets[direction];
            if (board[target] == 3) {
               return true;
            }
         }
      } else {
         for(direction = 0; direction < 4; direction++) {
            int target = square + orthogonalOffsets[direction];
            if (board[target] == 6) {
               return true;
            }

            while(board[target] != 0) {
               if (board[target] == 8 || board[target] == 10) {
                  return true;
               }

               if (board[target] != 13) {
                  break;
               }

               target += orthogonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 4; direction++) {
            int target = square + diagonalOffsets[direction];
            if (board[target] == 2 && direction % 2 == 0) {
               return true;
            }

            if (board[target] == 6) {
               return true;
            }

            while(board[target] != 0) {
               if (board[target] == 12 || board[target] == 10) {
                  return true;
               }

               if (board[target] != 13) {
                  break;
               }

               target += diagonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 8; direction++) {
            int target = square + knightOffsets[direction];
            if (board[target] == 4) {
               return true;
            }
         }
      }

      return false;
   }

   // Applies the move to the board, piece lists and hash, then switches the side to move
   private static final OpeningBook makeMove2(OpeningBook move2) {
      byte from = move2.piece;
      byte fromSquare = move2.fromSquare;
      byte toSquare = move2.toSquare;
      int reserved = 0;
      byte promotion = move2.promotion;
      byte castle = move2.captured;
      // Pushes the hash from before the move so it can be restored later; currentLevel grows by
      // one per move made.
      OpeningBook.mEffectiveV[currentLevel++] = currentHash;
      // Removes the mover from its start square, removes whatever stood on the target (empty code
      // 13 included), and adds the mover on the target.
      currentHash ^= zobristKeys[board[fromSquare]][fromSquare];
      currentHash ^= zobristKeys[board[toSquare]][toSquare];
      currentHash ^= zobristKeys[board[fromSquare]][toSquare];
      // Removes the old en passant key and clears moveNumber. Only a double pawn step below sets a
      // new one.
      currentHash ^= enPassantKeys[moveNumber];
      // XORing both side keys toggles the side to move in the hash.
      currentHash ^= colorMap[0];
      currentHash ^= colorMap[1];
      moveNumber = 0;
      // Saves the halfmove clock before it changes. The clock resets on any pawn move or capture
      // and counts up otherwise.
      halfmoveHistory[cursorX2] = ai_selected_wedge;
      if (board[fromSquare] != 1 && board[fromSquare] != 2 && board[toSquare] == 13) {
         ai_selected_wedge++;
      } else {
         ai_selected_wedge = 0;
      }

      // Keeps the captured piece's list slot (0 when the target was empty) so the move can be
      // undone.
      move2.darkness = (byte)squareIndex[toSquare];
      // The captured slot is cleared first. When the target is empty, squareIndex[to] is 0, so
      // this only writes the unused slot 0, and the mover's entry below is not disturbed.
      pieceSquares[squareIndex[toSquare]] = 0;
      pieceSquares[squareIndex[fromSquare]] = toSquare;
      squareIndex[toSquare] = squareIndex[fromSquare];
      squareIndex[fromSquare] = 0;
      // Only captures of a non-pawn piece lower endgameThreshold; 13 means nothing was captured.
      switch(board[toSquare]) {
      case 1:
      case 2:
      case 13:
         break;
      default:
         endgameThreshold--;
         break;
      }

      if (board[fromSquare] == 1) {
         if (promotion != 0) {
            // The pawn key was already added on the target above; it is swapped here for the
            // promotion piece.
            currentHash ^= zobristKeys[board[fromSquare]][toSquare];
            currentHash ^= zobristKeys[promotion][toSquare];
            board[toSquare] = (byte)promotion;
            board[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            turnCount ^= 1;
            return move2;
         } else if (from != 0) {
            // En passant: the target is empty and the captured pawn stands one row behind it, at
            // to - 12. That pawn is removed from the hash, the board and the piece list, and
            // darkness is overwritten with its slot.
            currentHash ^= zobristKeys[2][toSquare - 12];
            board[toSquare] = 1;
            board[fromSquare] = 13;
            board[toSquare - 12] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            moveCounts[toSquare - 12]++;
            turnCount ^= 1;
            move2.darkness = (byte)squareIndex[toSquare - 12];
            pieceSquares[squareIndex[toSquare - 12]] = 0;
            squareIndex[toSquare - 12] = 0;
            return move2;
         } else {
            // A two-row step records the skipped square, e.g. 38 to 62 sets moveNumber to 50, and
            // adds that square's key.
            if (toSquare == fromSquare + 24) {
               moveNumber = fromSquare + 12;
               currentHash ^= enPassantKeys[moveNumber];
            }

            board[toSquare] = 1;
            board[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            turnCount ^= 1;
            return move2;
         }
      } else if (board[fromSquare] == 2) {
         if (promotion != 0) {
            currentHash ^= zobristKeys[board[fromSquare]][toSquare];
            currentHash ^= zobristKeys[promotion][toSquare];
            board[toSquare] = (byte)promotion;
            board[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            turnCount ^= 1;
            return move2;
         } else if (from != 0) {
            currentHash ^= zobristKeys[1][toSquare + 12];
            board[toSquare] = 2;
            board[fromSquare] = 13;
            board[toSquare + 12] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            moveCounts[toSquare + 12]++;
            turnCount ^= 1;
            move2.darkness = (byte)squareIndex[toSquare + 12];
            pieceSquares[squareIndex[toSquare + 12]] = 0;
            squareIndex[toSquare + 12] = 0;
            return move2;
         } else {
            if (toSquare == fromSquare - 24) {
               moveNumber = fromSquare - 12;
               currentHash ^= enPassantKeys[moveNumber];
            }

            board[toSquare] = 2;
            board[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            turnCount ^= 1;
            return move2;
         }
      } else if (board[fromSquare] != 5 && board[fromSquare] != 6) {
         board[toSquare] = board[fromSquare];
         board[fromSquare] = 13;
         if (moveCounts[30] == 0 && board[fromSquare] == 7) {
            currentHash ^= whiteShortCastleKeys[moveCounts[33] == 0 ? 1 : 0];
            currentHash ^= whiteLongCastleKeys[moveCounts[26] == 0 ? 1 : 0];
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            currentHash ^= whiteShortCastleKeys[moveCounts[33] == 0 ? 1 : 0];
            currentHash ^= whiteLongCastleKeys[moveCounts[26] == 0 ? 1 : 0];
         } else if (moveCounts[114] == 0 && board[fromSquare] == 8) {
            currentHash ^= blackShortCastleKeys[moveCounts[117] == 0 ? 1 : 0];
            currentHash ^= blackLongCastleKeys[moveCounts[110] == 0 ? 1 : 0];
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            currentHash ^= blackShortCastleKeys[moveCounts[117] == 0 ? 1 : 0];
            currentHash ^= blackLongCastleKeys[moveCounts[110] == 0 ? 1 : 0];
         } else {
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
         }

         turnCount ^= 1;
         return move2;
      } else if (board[fromSquare] == 5) {
         // The king's first move drops both castling rights: the current right keys go out and the
         // index 0 keys go in.
         if (moveCounts[30] == 0) {
            currentHash ^= whiteShortCastleKeys[moveCounts[33] == 0 ? 1 : 0];
            currentHash ^= whiteLongCastleKeys[moveCounts[26] == 0 ? 1 : 0];
            currentHash ^= whiteShortCastleKeys[0];
            currentHash ^= whiteLongCastleKeys[0];
         }

         boardSize = toSquare;
         board[toSquare] = 5;
         board[fromSquare] = 13;
         moveCounts[toSquare]++;
         moveCounts[fromSquare]++;
         turnCount ^= 1;
         // Castling also moves the rook. Code 1 moves it from 33 to 31, code 2 from 26 to 29,
         // updating the hash and the piece list. whiteCastleType records which one was played.
         if (castle == 1) {
            currentHash ^= zobristKeys[7][33];
            currentHash ^= zobristKeys[7][31];
            board[33] = 13;
            board[31] = 7;
            moveCounts[33]++;
            moveCounts[31]++;
            whiteCastleType = 1;
            pieceSquares[squareIndex[33]] = 31;
            squareIndex[31] = squareIndex[33];
            squareIndex[33] = 0;
            return move2;
         } else if (castle == 2) {
            currentHash ^= zobristKeys[7][26];
            currentHash ^= zobristKeys[7][29];
            board[26] = 13;
            board[29] = 7;
            moveCounts[26]++;
            moveCounts[29]++;
            whiteCastleType = 2;
            pieceSquares[squareIndex[26]] = 29;
            squareIndex[29] = squareIndex[26];
            squareIndex[26] = 0;
            return move2;
         } else {
            return move2;
         }
      } else {
         if (moveCounts[114] == 0) {
            currentHash ^= blackShortCastleKeys[moveCounts[117] == 0 ? 1 : 0];
            currentHash ^= blackLongCastleKeys[moveCounts[110] == 0 ? 1 : 0];
            currentHash ^= blackShortCastleKeys[0];
            currentHash ^= blackLongCastleKeys[0];
         }

         altColor = toSquare;
         board[toSquare] = 6;
         board[fromSquare] = 13;
         moveCounts[toSquare]++;
         moveCounts[fromSquare]++;
         turnCount ^= 1;
         // Same for the even side: code 3 moves the rook from 117 to 115, code 4 from 110 to 113,
         // and cursorY2 records which.
         if (castle == 3) {
            currentHash ^= zobristKeys[8][117];
            currentHash ^= zobristKeys[8][115];
            board[117] = 13;
            board[115] = 8;
            moveCounts[117]++;
            moveCounts[115]++;
            cursorY2 = 3;
            pieceSquares[squareIndex[117]] = 115;
            squareIndex[115] = squareIndex[117];
            squareIndex[117] = 0;
            return move2;
         } else if (castle == 4) {
            currentHash ^= zobristKeys[8][110];
            currentHash ^= zobristKeys[8][113];
            board[110] = 13;
            board[113] = 8;
            moveCounts[110]++;
            moveCounts[113]++;
            cursorY2 = 4;
            pieceSquares[squareIndex[110]] = 113;
            squareIndex[113] = squareIndex[110];
            squareIndex[110] = 0;
            return move2;
         }

         return move2;
      }
   }

   /**
    * The first argument is the base index and the second the running count. Returns the count, one
    * higher when a move is recorded. Off-board targets add nothing, and neither do empty targets
    * in captures-only mode. Own pieces are excluded by code parity.
    */
   private static final int addMove(int unmake_count, int board_start, int square_start, int square_end, int is_en_passant) {
      if (board[square_end] == 0) {
         return board_start;
      } else if (board[square_end] == 13 && capturesOnly) {
         return board_start;
      } else {
         // A castle code is recorded with the empty code as the captured value.
         if (is_en_passant != 0) {
            recordMove(unmake_count + board_start, (byte)square_start, (byte)square_end, (byte)13, (byte)is_en_passant, (byte)0, (byte)0);
            ++board_start;
         } else if (board[square_end] == 13) {
            recordMove(unmake_count + board_start, (byte)square_start, (byte)square_end, (byte)13, (byte)0, (byte)0, (byte)0);
            ++board_start;
         } else if (board[square_end] % 2 != board[square_start] % 2) {
            recordMove(unmake_count + board_start, (byte)square_start, (byte)square_end, board[square_end], (byte)0, (byte)0, (byte)0);
            ++board_start;
         }

         return board_start;
      }
   }
}
