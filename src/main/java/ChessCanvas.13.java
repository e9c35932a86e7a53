import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class ChessCanvas extends GameCanvas implements Runnable {
   public static String statusText;
   public Image backBuffer;
   public static GameSprite textRenderer;
   public static GameSprite boardSprite;
   public static GameSprite bigFont;
   public static GameSprite cursorSprite;
   public static boolean active;
   public static boolean busy;
   public static int[] levelData;
   public static boolean animating;
   public static int moveCount2;
   public static int lastMove;
   public static boolean updatePending;
   public static int stateIndex;
   public static int hintIndex;
   public static int levelParity;
   public static int delayMs;
   public static OpeningBook currentMove2;
   public static boolean returnToMenu;
   public static int[] materialValues;
   public static byte[] boardA;
   public static int difficulty;
   public static int[][] attackMap;
   public static short[] ranks;
   public static long[] alphaValues;
   public static long[] bestTimes;
   public static OpeningBook[] moveStack;
   public static OpeningBook[] alphaNodes;
   public static OpeningBook[] betaNodes;
   public static int attempts;
   public static int currentHash;
   public static int enPassantSquare;
   public static int phase;
   public static int difficulty3;
   public static int currentLevel;
   public static int level;
   public static boolean isRepetition;
   public static int endgameThreshold;
   public static int pieceCount;
   public static int[] pieceSquares;
   public static OpeningBook boardState;
   public static OpeningBook tempPosition;
   public static int[][] zobristKeys;
   public static int[] enPassantKeys;
   public static int[] kingCastleKeys;
   public static int[] castleFlags;
   public static int[] zobristKingside;
   public static int[] zobristQueenside;
   public static int[] zobristTurn;
   public static int[] bits;
   public static int hashMask;
   public static int castlingRights;
   public static int moveCount;
   public static byte[] colorMap;
   public static String firstRecord;
   public static String blackLabel;
   public static long pauseStart;
   public static long elapsed;
   public static OpeningBook lastEntry;
   public static boolean aborted;
   public static boolean isMemoryLow;
   public static long totalTime;
   public static long clockStart;
   public static long timeout;
   public static byte variant;
   public static Player player;
   public static final char[][] digitKeys;
   public static char[] nameBuffer;
   public static Calendar calendar;
   public static boolean[] optionFlags;
   public static OpeningBook[] moveBuffer;
   public static int[] slotFlags;
   public static int depthFlag;
   public static int[] scoreHistory;
   public static byte[] rawData;
   public static int[] weights;
   public static short[] ratings;

   public static final void scoreMoves(int listIndex, int count, OpeningBook bestMove) {
      // While returnToMenu is true, the row 1 move of attackMap for this ply gets the top bonus.
      // The flag is cleared and set again only if this list holds that move, so once a ply misses,
      // deeper plies skip the bonus.
      OpeningBook hashMove = unpackMove(attackMap[1][difficulty]);
      if (returnToMenu) {
         returnToMenu = false;

         for(int i = 0; i < count; ++i) {
            byte fromSquare = moveAt(i).fromSquare;
            byte toSquare = moveAt(i).toSquare;
            byte promotion = moveAt(i).promotion;
            byte flags;
            if ((flags = moveAt(i).flags) != 13) {
               // Non-13 flags score materialValues[flags] minus the moving piece's value plus
               // 1000; values 500 and 100 give 1400.
               slotFlags[listIndex + i] = materialValues[flags] - materialValues[boardA[fromSquare]] + 1000;
            } else {
               slotFlags[listIndex + i] = 0;
            }

            if (fromSquare == bestMove.fromSquare && toSquare == bestMove.toSquare && promotion == bestMove.promotion) {
               // Bonuses: row 1 line move 1000000, bestMove 990000 (1001000 in the other branch),
               // then killers 1000, 500 and 250, plus history shifted right by attempts.
               slotFlags[listIndex + i] += 990000L;
            }

            if (fromSquare == hashMove.fromSquare && toSquare == hashMove.toSquare && promotion == hashMove.promotion) {
               returnToMenu = true;
               slotFlags[listIndex + i] += 1000000L;
            } else {
               // The line move gets no history or killer bonus; killers count here only when
               // variant is not 1.
               slotFlags[listIndex + i] += getBoardValue(fromSquare, toSquare) >> attempts;
               if (variant != 1) {
                  if (fromSquare == moveStack[difficulty].fromSquare && toSquare == moveStack[difficulty].toSquare && promotion == moveStack[difficulty].promotion) {
                     slotFlags[listIndex + i] += 1000;
                  } else if (fromSquare == alphaNodes[difficulty].fromSquare && toSquare == alphaNodes[difficulty].toSquare && promotion == alphaNodes[difficulty].promotion) {
                     slotFlags[listIndex + i] += 500;
                  } else if (fromSquare == betaNodes[difficulty].fromSquare && toSquare == betaNodes[difficulty].toSquare && promotion == betaNodes[difficulty].promotion) {
                     slotFlags[listIndex + i] += 250;
                  }
               }
            }
         }
      } else {
         for(int i = 0; i < count; ++i) {
            byte fromSquare = moveAt(i).fromSquare;
            byte toSquare = moveAt(i).toSquare;
            byte promotion = moveAt(i).promotion;
            byte flags;
            if ((flags = moveAt(i).flags) != 13) {
               slotFlags[listIndex + i] = materialValues[flags] - materialValues[boardA[fromSquare]] + 1000;
            } else {
               slotFlags[listIndex + i] = 0;
            }

            if (fromSquare == bestMove.fromSquare && toSquare == bestMove.toSquare && promotion == bestMove.promotion) {
               slotFlags[listIndex + i] += 1001000L;
            }

            slotFlags[listIndex + i] += getBoardValue(fromSquare, toSquare) >> attempts;
            if (fromSquare == moveStack[difficulty].fromSquare && toSquare == moveStack[difficulty].toSquare && promotion == moveStack[difficulty].promotion) {
               slotFlags[listIndex + i] += 1000;
            } else if (fromSquare == alphaNodes[difficulty].fromSquare && toSquare == alphaNodes[difficulty].toSquare && promotion == alphaNodes[difficulty].promotion) {
               slotFlags[listIndex + i] += 500;
            } else if (fromSquare == betaNodes[difficulty].fromSquare && toSquare == betaNodes[difficulty].toSquare && promotion == betaNodes[difficulty].promotion) {
               slotFlags[listIndex + i] += 250;
            }
         }
      }

   }

   /**
    * Search beyond the nominal depth: the static score is returned when it reaches beta or when no
    * legal move was searched. Cutoffs return beta, not the value.
    */
   public static final long alphaBeta(long alpha, long beta, int depth) {
      int i = 0;
      long val = -1000000L;
      pumpFrames();
      // On timeout, animating or low memory it returns 0 with aborted set; callers must test
      // aborted before using the value. The time limit applies only when timeout is positive.
      if (clockStart - totalTime >= timeout && timeout > 0L || animating || isMemoryLow) {
         aborted = true;
         return 0L;
      } else if (depth == 0) {
         return staticEval();
      } else {
         // ranks[p] is the end of the line stored in row p of attackMap; it starts empty at this
         // ply.
         ranks[difficulty] = (short)difficulty;
         int savedHash = currentHash;
         int savedEnPassant = enPassantSquare;
         long std = staticEval();
         if (std >= beta) {
            return std;
         } else {
            if (std > alpha) {
               alpha = std;
            }

            int noMoves = 1;
            resetMoves();
            int moveCount;
            setMoveCount(moveCount = addMoves(listMoves(), 0));
            scoreMoves(listMoves(), moveCount, boardState);

            while((i = nextBestIndex(i, listMoves(), moveCount)) != -1) {
               makeMove2(moveAt(i));
               ++difficulty;
               boolean sideResult = false;
               if (isKingSafe(moveAt(i))) {
                  val = -alphaBeta(-beta, -alpha, depth - 1);
                  noMoves = 0;
                  sideResult = true;
               }

               --difficulty;
               unmakeMove(moveAt(i));
               // Hash and en passant square come back from the copies taken before the loop.
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
               if (val > alpha && sideResult) {
                  if (val >= beta) {
                     recordScore(moveAt(i), val);
                     endNode();
                     return beta;
                  }

                  alpha = val;
                  // Row p gets this move at column p, followed by the child's line copied from row
                  // p+1.
                  attackMap[difficulty][difficulty] = packMove(moveAt(i));

                  for(int j = difficulty + 1; j < ranks[difficulty + 1]; ++j) {
                     attackMap[difficulty][j] = attackMap[difficulty + 1][j];
                  }

                  ranks[difficulty] = ranks[difficulty + 1];
               }
            }

            endNode();
            if (noMoves != 0) {
               return std;
            } else {
               return alpha;
            }
         }
      }
   }

   /**
    * Each call scans for the highest remaining score, earliest index on ties, and sets it to -1 so
    * it is returned once. Scores of -1 or less are never returned, and -1 means the list is used
    * up.
    */
   public static final int nextBestIndex(int after, int listIndex, int count) {
      long bestVal = -1L;
      int bestI = -1;

      for(int i = 0; i < count; ++i) {
         if (slotFlags[listIndex + i] > bestVal) {
            bestI = i;
            bestVal = slotFlags[listIndex + i];
         }
      }

      if (bestI > -1) {
         slotFlags[listIndex + bestI] = -1;
      }

      return bestI;
   }

   /**
    * allowNull false forbids a null move at this node; the child of a null move is searched with
    * it false.
    */
   public static final long searchNode(long alpha, long beta, int depth, boolean allowNull) {
      OpeningBook savedMove = new OpeningBook();
      int ply = 0;
      int extension = 0;
      long val = -1000000L;
      long std = 0L;
      pumpFrames();
      if (clockStart - totalTime >= timeout && timeout > 0L || isMemoryLow || animating) {
         aborted = true;
         return 0L;
      } else if (!isDrawByMaterial() && !OpeningBook.isDrawByMaterial()) {
         ranks[difficulty] = (short)difficulty;
         // With lastMove 1 or more the table is not probed and no null move is tried.
         if (lastMove >= 1) {
            allowNull = false;
         } else {
            std = probeTable(alpha, beta, depth, 0, savedMove);
         }

         if (depthFlag != 0) {
            switch (depthFlag) {
               case 1:
                  allowNull = false;
                  break;
               case 2:
                  return std;
               case 3:
                  return std;
               case 4:
                  return std;
            }
         }

         resetMoves();
         int savedHash = currentHash;
         int savedEnPassant = enPassantSquare;
         long origAlpha = alpha;
         if (isKingInCheck()) {
            // One ply of check extension below ply hintIndex+1, and at that ply when hintIndex is
            // 2 with levelParity 1, or when hintIndex is 1.
            if (difficulty < hintIndex + 1 || difficulty == hintIndex + 1 && hintIndex == 2 && levelParity == 1 || difficulty == hintIndex + 1 && difficulty == 2) {
               ++extension;
            }
         } else if (allowNull && endgameThreshold >= 5 && depth >= 3) {
            // null move: hand the turn to the opponent and search with reduced depth
            OpeningBook.scratchInts[currentLevel++] = currentHash;
            ++difficulty3;
            // The en passant key is swapped for key 0, which is zero.
            currentHash ^= zobristTurn[0];
            currentHash ^= zobristTurn[1];
            currentHash ^= enPassantKeys[enPassantSquare];
            currentHash ^= enPassantKeys[0];
            phase ^= 1;
            ++difficulty;
            enPassantSquare = 0;
            // Zero-width window at depth minus 3; at depth 3 the child gets depth 0 and goes to
            // alphaBeta.
            long nullVal = -searchNode(-beta, -beta + 1L, depth - 2 - 1, false);
            // Restored before the XORs below so the key removed above is put back.
            enPassantSquare = savedEnPassant;
            --difficulty;
            phase ^= 1;
            --currentLevel;
            --difficulty3;
            currentHash ^= zobristTurn[0];
            currentHash ^= zobristTurn[1];
            currentHash ^= enPassantKeys[enPassantSquare];
            currentHash ^= enPassantKeys[0];
            if (aborted) {
               endNode();
               return 0L;
            }

            if (nullVal >= beta) {
               endNode();
               return beta;
            }

            // The null move scored near a mate, so the node is extended; with hintIndex 4 that
            // means below -999960.
            if (nullVal < -1000000L + 10 * hintIndex) {
               ++extension;
            }
         }

         // isRepetition is true only for the duration of this alphaBeta call.
         if (depth + extension == 0) {
            isRepetition = true;
            val = alphaBeta(alpha, beta, hintIndex);
            isRepetition = false;
            endNode();
            return val;
         } else {
            int moveCount = 0;
            int noMoves = 1;
            setMoveCount(moveCount = addMoves(listMoves(), 0));
            scoreMoves(listMoves(), moveCount, savedMove);
            boolean sideResult = false;

            while((ply = nextBestIndex(ply, listMoves(), moveCount)) != -1) {
               makeMove2(moveAt(ply));
               ++difficulty;
               sideResult = false;
               if (isKingSafe(moveAt(ply))) {
                  val = -searchNode(-beta, -alpha, depth - 1 + extension, true);
                  noMoves = 0;
                  sideResult = true;
               }

               --difficulty;
               unmakeMove(moveAt(ply));
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
               if (aborted) {
                  endNode();
                  return 0L;
               }

               if (val > alpha && sideResult) {
                  updateHistory(moveAt(ply).fromSquare, moveAt(ply).toSquare, depth);
                  if (val >= beta) {
                     recordScore(moveAt(ply), val);
                     storeTable(origAlpha, depth, val, 4, moveAt(ply));
                     endNode();
                     return beta;
                  }

                  alpha = val;
                  attackMap[difficulty][difficulty] = packMove(moveAt(ply));

                  for(int j = difficulty + 1; j < ranks[difficulty + 1]; ++j) {
                     attackMap[difficulty][j] = attackMap[difficulty + 1][j];
                  }

                  ranks[difficulty] = ranks[difficulty + 1];
               }
            }

            if (noMoves != 0) {
               if (isKingInCheck()) {
                  // Mated scores -1000000 plus ply, so a mate further away scores less badly; no
                  // legal move without check scores 0.
                  alpha = -1000000L + difficulty;
               } else {
                  alpha = 0L;
               }
            } else if (difficulty3 > 100) {
               endNode();
               return 0L;
            }

            if (alpha > origAlpha) {
               storeTable(origAlpha, depth, alpha, 2, unpackMove(attackMap[difficulty][difficulty]));
            } else {
               storeTable(origAlpha, depth, alpha, 3, boardState);
            }

            endNode();
            return alpha;
         }
      } else {
         return 0L;
      }
   }

   /**
    * Root search at ply 1. Returns boardState when there is no move or a draw by material, and
    * sets level: 1 no legal move without check, 2 or 3 mate by phase, 4 difficulty3 above 100, 5
    * or 6 draw by material.
    */
   public static final OpeningBook searchRoot(long alpha, long beta, int depth) {
      resetMoves();
      OpeningBook localBest = boardState;
      OpeningBook loopBest = new OpeningBook();
      int loopIndex = 0;
      int extension = 0;
      long eval = -1000000L;
      long bestVal = -1000000L;
      long lastVal = -1000000L;
      moveCount2 = 0;
      difficulty = 1;
      if (!isDrawByMaterial() && !OpeningBook.isDrawByMaterial()) {
         int noMoves = 1;
         returnToMenu = true;
         aborted = false;
         castlingRights = endgameThreshold;
         ranks[difficulty] = (short)difficulty;
         int savedEnPassant = enPassantSquare;
         int savedHash = currentHash;
         probeTable(alpha, beta, depth, 0, loopBest);
         if (isKingInCheck()) {
            ++extension;
         }

         int moveCount;
         setMoveCount(moveCount = addMoves(listMoves(), 0));
         scoreMoves(listMoves(), moveCount, loopBest);

         while((loopIndex = nextBestIndex(loopIndex, listMoves(), moveCount)) != -1) {
            makeMove2(moveAt(loopIndex));
            ++difficulty;
            boolean sideResult = false;
            if (isKingSafe(moveAt(loopIndex))) {
               moveCount2++;
               eval = -searchNode(-beta, -alpha, depth - 1 + extension, true);
               noMoves = 0;
               sideResult = true;
            }

            --difficulty;
            unmakeMove(moveAt(loopIndex));
            enPassantSquare = savedEnPassant;
            currentHash = savedHash;
            // On abort a move is returned only if this or an earlier iteration produced one;
            // animating returns at once.
            if ((aborted || isMemoryLow) && (!sameMove(localBest, boardState) || !sameMove(tempPosition, boardState)) || animating) {
               endNode();
               return localBest;
            }

            // A legal move is taken when it beats alpha or the last taken score; pauseStart then
            // holds the root score for findBestMove.
            if (eval <= alpha && eval <= lastVal || !sideResult) {
               continue;
            }

            recordScore(moveAt(loopIndex), eval);
            updateHistory(moveAt(loopIndex).fromSquare, moveAt(loopIndex).toSquare, depth);
            alpha = eval;
            localBest = moveAt(loopIndex);
            pauseStart = alpha;
            lastVal = eval;
            storeTable(bestVal, depth, alpha, 2, localBest);
            attackMap[difficulty][difficulty] = packMove(moveAt(loopIndex));

            for(int j = difficulty + 1; j < ranks[difficulty + 1]; ++j) {
               attackMap[difficulty][j] = attackMap[difficulty + 1][j];
            }

            ranks[difficulty] = ranks[difficulty + 1];
         }

         if (noMoves != 0) {
            if (isKingInCheck()) {
               if (phase == 1) {
                  level = 2;
               } else {
                  level = 3;
               }
            } else {
               level = 1;
            }
         } else if (difficulty3 > 100) {
            level = 4;
            pauseStart = 0L;
            endNode();
            return boardState;
         }

         // A side mated at ply 2 scores -1000000 + 2 there, which reads 999998 at the root.
         if (lastVal == 999998L) {
            if (phase == 1) {
               level = 3;
            } else {
               level = 2;
            }
         }

         endNode();
         return localBest;
      } else {
         level = 5;
         if (OpeningBook.isDrawByMaterial()) {
            level = 6;
         }

         pauseStart = -2L * pieceBalance();
         ranks[difficulty] = 0;
         endNode();
         return boardState;
      }
   }

   public static final OpeningBook findBestMove() {
      elapsed = -1000000L;
      tempPosition.copyFrom(boardState);
      OpeningBook bookMove;
      if ((bookMove = OpeningBook.pickBookMove(lastEntry)) != null && bookMove.fromSquare != 0) {
         return bookMove;
      } else {
         // Compared with currentTimeMillis differences, so delayMs 5 allows 5000 ms.
         timeout = delayMs * 1000;
         totalTime = clockStart = System.currentTimeMillis();
         resetSearch();
         attempts = 1;

         while(attempts <= hintIndex) {
            int savedEnPassant = enPassantSquare;
            OpeningBook preResult = searchRoot(-1000000L, 1000000L, attempts);
            enPassantSquare = savedEnPassant;
            if (animating) {
               return preResult;
            }

            // An iteration ends the search when cut off, when it found a mate score, or when there
            // was one legal move. The new move is used only if it outscores the previous one, else
            // the previous iteration's move, else bookMove.
            if (aborted || isMemoryLow || Math.abs(pauseStart) > 999990L || moveCount2 == 1) {
               if (!sameMove(preResult, boardState) && pauseStart > elapsed) {
                  tempPosition.copyFrom(preResult);
                  elapsed = pauseStart;
                  return tempPosition;
               }

               if (!sameMove(tempPosition, boardState)) {
                  pauseStart = elapsed;
                  return tempPosition;
               }

               if (aborted || isMemoryLow) {
                  return bookMove;
               }
            }

            tempPosition.copyFrom(preResult);
            bookMove = tempPosition;
            elapsed = pauseStart;
            // A line of 2 entries or fewer is filled out again from the table, but not after a
            // mate, stalemate or draw.
            if (ranks[1] <= 2 && attempts > 1 && Math.abs(pauseStart) < 999900L && level != 1 && level != 4 && level != 5 && level != 6) {
               extendLine(attempts);
            }

            // Killer scores for 15 plies are cleared so the next iteration's scores replace them;
            // the killer moves stay.
            for(int i = 0; i < 15; ++i) {
               alphaValues[i] = -1000000L;
               bestTimes[i] = -1000000L;
            }

            Thread.yield();
            ++attempts;
         }

         return bookMove;
      }
   }

   /**
    * Three killers per ply in the order moveStack, alphaNodes, betaNodes, with the first two
    * scores in alphaValues and bestTimes; a higher score shifts the others down.
    */
   public static final void recordScore(OpeningBook bestMove, long score) {
      if (score > alphaValues[difficulty]) {
         bestTimes[difficulty] = alphaValues[difficulty];
         alphaValues[difficulty] = score;
         betaNodes[difficulty].copyFrom(alphaNodes[difficulty]);
         alphaNodes[difficulty].copyFrom(moveStack[difficulty]);
         moveStack[difficulty].copyFrom(bestMove);
      } else if (score > bestTimes[difficulty]) {
         bestTimes[difficulty] = score;
         betaNodes[difficulty].copyFrom(alphaNodes[difficulty]);
         alphaNodes[difficulty].copyFrom(bestMove);
      }

   }

   public static final int computeHash() {
      int hash = 0;

      for(int i = 1; i <= pieceCount; ++i) {
         int square = pieceSquares[i];
         hash ^= zobristKeys[boardA[square]][square];
      }

      hash ^= enPassantKeys[enPassantSquare];
      // Each castling key is picked by whether two bits entries are both zero, using index 1 when
      // they are. Only zobristTurn[phase] is included, so XORing both turn keys swaps sides.
      hash ^= kingCastleKeys[bits[30] == 0 && bits[33] == 0 ? 1 : 0];
      hash ^= castleFlags[bits[30] == 0 && bits[26] == 0 ? 1 : 0];
      hash ^= zobristKingside[bits[114] == 0 && bits[117] == 0 ? 1 : 0];
      hash ^= zobristQueenside[bits[114] == 0 && bits[110] == 0 ? 1 : 0];
      return hash ^= zobristTurn[phase];
   }

   /**
    * Rebuilds row 1 of attackMap by following table moves, checking each against the generated
    * legal moves before playing it, and stops at depth 0 or a table miss. With attempts 4 and
    * depth 4 the first move goes to column 1 and ranks[1] becomes 2.
    */
   public static final void extendLine(int depth) {
      OpeningBook savedMove = new OpeningBook();
      if (depth == 0) {
         return;
      } else {
         int slot = hashMask & currentHash;
         if (scoreHistory[slot] == currentHash) {
            loadEntry(slot, savedMove);
            boolean requiredMoveFound = false;
            resetMoves();
            int moveCount;
            setMoveCount(moveCount = addMoves(listMoves(), 0));

            for(int i = 0; i < moveCount; ++i) {
               OpeningBook currentMove = moveAt(i);
               int savedHash = currentHash;
               int savedEnPassant = enPassantSquare;
               makeMove2(currentMove);
               if (sameMove(savedMove, currentMove) && isKingSafe(currentMove)) {
                  requiredMoveFound = true;
               }

               unmakeMove(currentMove);
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
            }

            endNode();
            if (requiredMoveFound) {
               attackMap[1][attempts - depth + 1] = packMove(savedMove);
               ranks[1] = (short)(attempts - depth + 2);
               int savedHash = currentHash;
               int savedEnPassant = enPassantSquare;
               OpeningBook newMove = makeMove2(savedMove);
               ++difficulty;
               extendLine(depth - 1);
               --difficulty;
               unmakeMove(newMove);
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
            }

         }
      }
   }

   public static final void resetHashTable() {
      // 16384 slots; the mask keeps the low 14 bits of the hash as the slot.
      hashMask = 0x3FFF;
      // The arrays are allocated once; later calls only clear them.
      if (scoreHistory == null) {
         scoreHistory = new int[16384];
         rawData = new byte[16384];
         weights = new int[16384];
         ratings = new short[16384];
      }

      for(int i = 0; i < 16384; ++i) {
         scoreHistory[i] = 0;
         rawData[i] = 0;
         weights[i] = 0;
         ratings[i] = 0;
      }

   }

   public static final void initZobrist() {
      // Unseeded, so keys differ between runs and a hash is only comparable with others from the
      // same run.
      Random rng = new Random();

      for(int slot = 0; slot < 144; ++slot) {
         // Index 0 and 13 keys are zero, so those board values add nothing to the hash.
         zobristKeys[0][slot] = 0;
         zobristKeys[13][slot] = 0;
      }

      for(int pieceType = 1; pieceType <= 12; ++pieceType) {
         for(int slot = 0; slot < 144; ++slot) {
            zobristKeys[pieceType][slot] = rng.nextInt();
         }
      }

      // Index 0 means no en passant square and adds nothing, which lets searchNode XOR
      // enPassantKeys[0] during the null move without changing the hash.
      enPassantKeys[0] = 0;

      for(int slot = 1; slot < 144; ++slot) {
         enPassantKeys[slot] = rng.nextInt();
      }

      for(int color = 0; color <= 1; ++color) {
         kingCastleKeys[color] = rng.nextInt();
         castleFlags[color] = rng.nextInt();
         zobristKingside[color] = rng.nextInt();
         zobristQueenside[color] = rng.nextInt();
      }

      zobristTurn[0] = rng.nextInt();
      zobristTurn[1] = rng.nextInt();
   }

   // Hash table entry: key in scoreHistory, score and move bits in weights,
   // move squares in ratings, depth and bound type in rawData.
   public static final long probeTable(long alpha, long beta, int depth, int mode, OpeningBook bestMove) {
      depthFlag = 0;
      int slot = currentHash & hashMask;
      if (scoreHistory[slot] == currentHash) {
         loadEntry(slot, bestMove);
         long val = weights[slot] >> 8;
         int entryDepth = depthOf(slot);
         int entryFlag = rawData[slot] & 7;
         // Turns a stored mate score back into one relative to this ply, undoing storeTable.
         if (Math.abs(val) > 999900L) {
            if (val > 0L) {
               val -= (long)difficulty;
            } else {
               val += (long)difficulty;
            }
         }

         // An upper bound below beta from up to 2 plies shallower makes a null move unlikely to
         // cut, so depthFlag 1 tells searchNode to skip it.
         if (entryDepth >= depth - 2 && val < beta && entryFlag == 3) {
            depthFlag = 1;
         }

         if (entryDepth >= depth) {
            switch (entryFlag) {
               case 2:
                  depthFlag = 2;
                  return val;
               case 3:
                  if (val <= alpha) {
                     depthFlag = 3;
                     return alpha;
                  }
                  break;
               case 4:
                  if (val >= beta) {
                     depthFlag = 4;
                     return beta;
                  }
            }
         }
      }

      return 0L;
   }

   public static final void storeTable(long alpha, int depth, long val, int entryType, OpeningBook pos) {
      int slot = currentHash & hashMask;
      // Replacement goes by depth alone: a deeper entry is kept even when its key belongs to
      // another position.
      if (depth >= depthOf(slot)) {
         // Mate scores are stored relative to this node: ply is added to their magnitude here and
         // taken off again in probeTable. A mate worth 999995 found at ply 3 is stored as 999998
         // and read back at ply 5 as 999993.
         if (Math.abs(val) > 999900L) {
            if (val > 0L) {
               val += (long)difficulty;
            } else {
               val -= (long)difficulty;
            }
         }

         scoreHistory[slot] = currentHash;
         setDepth(slot, depth);
         // The score sits in the upper 24 bits, and the low 8 bits keep the move data written by
         // storeEntry, so scores must stay within about ±8,388,607. The largest mate score,
         // 1000000 plus ply, fits.
         weights[slot] = (int)val << 8 | weights[slot] & 255;
         storeEntry(slot, pos);
         // The bound type goes into the low 3 bits after setDepth, which keeps only bits 0 and 1;
         // writing the type first would lose its top bit. Types are 2 exact, 3 upper bound and 4
         // lower bound.
         rawData[slot] = (byte)((int)((long)rawData[slot] & 248L | (long)(entryType & 7)));
      }
   }

   public static final int depthOf(int tableIndex) {
      // Depth lives in bits 3 to 7, so it reads back as 0 to 31.
      return rawData[tableIndex] >> 3 & 31;
   }

   public static final void setDepth(int tableIndex, int depth) {
      rawData[tableIndex] = (byte)((int)((long)rawData[tableIndex] & 3L | (long)(depth << 3)));
   }

   public static final void loadEntry(int tableIndex, OpeningBook move) {
      // A zero entry means no move was stored and yields boardState, the move storeEntry writes as
      // zero.
      if (ratings[tableIndex] == 0) {
         move.copyFrom(boardState);
      } else {
         move.special = 0;
         // Squares are kept minus 26 in 7 bits each, so square 26 is stored as 0 and square 117 as
         // 91. Bit 15 marks the capture form, where flags is 13 and weights bits 4 to 7 hold
         // captured; otherwise bit 14 is the piece bit and those weights bits hold promotion.
         move.fromSquare = (byte)((ratings[tableIndex] & 127) + 26);
         move.toSquare = (byte)((ratings[tableIndex] >> 7 & 127) + 26);
         if ((ratings[tableIndex] & 0x8000) != 0) {
            move.flags = 13;
            move.promotion = 0;
            move.captured = (byte)(weights[tableIndex] >> 4 & 15);
            move.piece = 0;
         } else {
            move.piece = (byte)(ratings[tableIndex] >> 14 & 1);
            move.flags = (byte)(weights[tableIndex] & 15);
            move.promotion = (byte)(weights[tableIndex] >> 4 & 15);
            move.captured = 0;
         }

      }
   }

   public static final void storeEntry(int tableIndex, OpeningBook move) {
      if (sameMove(move, boardState)) {
         ratings[tableIndex] = 0;
      } else {
         ratings[tableIndex] = (short)(move.fromSquare - 26 & 127);
         ratings[tableIndex] |= (short)((move.toSquare - 26 & 127) << 7);
         weights[tableIndex] &= -256;
         if (move.captured != 0) {
            ratings[tableIndex] |= 0x8000;
            weights[tableIndex] |= move.captured << 4 | move.flags & 15;
         } else {
            ratings[tableIndex] = (short)(ratings[tableIndex] | move.piece << 14);
            weights[tableIndex] |= move.promotion << 4 | move.flags & 15;
         }

      }
   }

   public static final OpeningBook unpackMove(int packed) {
      OpeningBook move;
      (move = new OpeningBook()).fromSquare = (byte)(packed & 255);
      move.toSquare = (byte)(packed >> 8 & 255);
      move.flags = (byte)(packed >> 16 & 15);
      move.promotion = (byte)(packed >> 20 & 15);
      move.piece = 0;
      if (move.promotion == 15) {
         move.promotion = 0;
         move.piece = 1;
      }

      // special is read only when flags is neither 0 nor 13, and a stored field of 0 yields 1.
      move.special = (byte)(move.flags != 13 && move.flags != 0 ? (packed >> 24 & 31) + 1 : 0);
      move.captured = (byte)(packed >> 29 & 7);
      return move;
   }
}
