import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ChessCanvas extends GameCanvas implements Runnable {
	public static String message;
	public static Random random = new Random();
	public Image offscreen;
	public static BitmapFont[] sprites;
	public static BitmapFont buttonSprite;
	public static boolean repaintNeeded;
	public boolean running = false;
	/* set while moves are re-played from the history */
	public static boolean replaying;
	public static int[] layout;
	public static boolean thinking;
	public static boolean gameEnded;
	public static boolean reviewMode;
	public static boolean soundOn;
	public static int cursor;
	public static short[] materialScore;
	public static OpeningBook currentMove;
	public static int screenState;
	public static int nextScreen;
	public static boolean flipped;
	public static int[] capturedCounts;
	/*
	 * board representation: 0 is off the board, 13 is an empty square, odd values
	 * are white pieces and even values are black pieces
	 */
	public static byte[] board;
	public static int[] moveScores;
	public static int clockIndex;
	public static int[][] grid;
	public static short[] bonusTable;
	public static long[] hashHistory;
	public static OpeningBook[] moveStack;
	public static OpeningBook[] moveStack2;
	public static int[] clockHistory;
	public static int bookPosition;
	public static int highlightSquare;
	public static int turn;
	public static int whiteCastling;
	public static int blackCastling;
	public static int halfMoveClock;
	public static int ply;
	public static int endReason;
	/* when set, only captures are generated */
	public static boolean capturesOnly;
	/* pieces on the board other than pawns */
	public static int officerCount;
	public static int whiteKingSquare;
	public static int blackKingSquare;
	public static int pieceCount;
	/* square of each piece, by piece id */
	public static int[] squareIndex;
	public static OpeningBook bestMove;
	public static int[] squareMoves;
	/* piece id on each square */
	public static int[] pieceIdAt;
	public static int officerThreshold;
	public static int searchLimit;
	public static byte[] bishopTable;
	public static byte[] knightTable;
	public static byte[] whitePawnTable;
	public static byte[] blackPawnTable;
	public static byte[] kingTable;
	public static byte[][] posValues;
	public static String notation;
	public static String opponentNotation;
	public static String whiteNotation;
	public static String blackNotation;
	public static boolean inputLocked;
	public static int[] moveHistory;
	public static int historyPos;
	public static int historySize;
	public static String infoText;
	public static byte playerSide;
	public static byte sideToMove;
	public static int frameCount;
	public static boolean computerTurnPending;
	public static byte playMode;
	public static long stateStartTime;
	public static int messageColor;
	public static boolean inCheck;
	public static int selectedSquare;
	public static boolean[] optionFlags;
	/* move list frames: one frame of generated moves per search level */
	public static int frameTop;
	public static int[] frameStarts;
	public static int[] frameSizes;
	public static OpeningBook[] moveBuffer;
	public static int moveHighWater;
	public static boolean undoingAll;
	/* pawn counts per file: [0] black, [1] white */
	public static int[][] pawnFiles;
	public static int[] whiteLowestRank;
	public static int[] blackHighestRank;
	public static byte soundIndex;

	/* adds a single step move (knight or king) to the move list */
	private static final int addStepMove(int base, int count, int from, int to) {
		if (board[to] == 0) {
			return count;
		}
		if (board[to] == 13 && capturesOnly) {
			return count;
		}
		if (board[to] == 13) {
			setMove(base + count, (byte) from, (byte) to, (byte) 13, (byte) 0, (byte) 0, (byte) 0);
			count++;
			return count;
		}
		// Empty and off-board squares were handled above, so parity now gives colour: differing
		// parity is a capture, equal parity is an own piece and adds nothing.
		if (board[to] % 2 != board[from] % 2) {
			setMove(base + count, (byte) from, (byte) to, board[to], (byte) 0, (byte) 0, (byte) 0);
			count++;
			return count;
		}
		return count;
	}

	/* adds a pawn move, with all promotions when the pawn reaches the last rank */
	private static final int addPawnMoves(int base, int count, int from, int to, boolean enPassant) {
		// Only off-board targets are rejected here; the caller decides whether the square suits a
		// push or a capture, and capturesOnly is not checked.
		if (board[to] == 0) {
			return count;
		}
		// For en passant the captured code is the opposing pawn, not the empty target square, so
		// unmaking can put that pawn back.
		if (enPassant) {
			if (board[from] == 1) {
				setMove(base + count, (byte) from, (byte) to, (byte) 2, (byte) 0, (byte) 0, (byte) 1);
				count++;
				return count;
			}
			setMove(base + count, (byte) from, (byte) to, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
			count++;
			return count;
		}
		byte captured = board[to];
		// Promotions are added queen (9), rook (7), knight (3), bishop (11), so the queen comes
		// first; black uses the even codes in the same order.
		if (board[from] == 1 && rowOf(from) == 7) {
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 9, (byte) 0);
			count++;
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 7, (byte) 0);
			count++;
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 3, (byte) 0);
			count++;
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 11, (byte) 0);
			count++;
			return count;
		}
		if (board[from] == 2 && rowOf(from) == 2) {
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 10, (byte) 0);
			count++;
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 8, (byte) 0);
			count++;
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 4, (byte) 0);
			count++;
			setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 12, (byte) 0);
			count++;
			return count;
		}
		setMove(base + count, (byte) from, (byte) to, captured, (byte) 0, (byte) 0, (byte) 0);
		count++;
		return count;
	}

	/* adds the moves of a sliding piece along the direction from -> to */
	private static final int addSlideMoves(int base, int count, int from, int to) {
		if (board[to] == 0) {
			return count;
		}
		int step = to - from;
		boolean blocked = false;
		// The ray keeps stepping over empty squares even when capturesOnly suppresses quiet moves,
		// so a capture beyond them is still found; an enemy piece ends the ray after being added,
		// an own piece ends it without.
		do {
			if (board[to] == 13) {
				if (!capturesOnly) {
					setMove(base + count, (byte) from, (byte) to, (byte) 13, (byte) 0, (byte) 0, (byte) 0);
					count++;
				}
				to += step;
			} else if (board[to] % 2 != board[from] % 2) {
				setMove(base + count, (byte) from, (byte) to, board[to], (byte) 0, (byte) 0, (byte) 0);
				count++;
				blocked = true;
			} else {
				blocked = true;
			}
		} while (!blocked && board[to] != 0);
		return count;
	}

	private static final void setMove(int index, byte from, byte to, byte captured, byte castle, byte promotion,
			byte enPassant) {
		moveBuffer[index].from = from;
		moveBuffer[index].to = to;
		moveBuffer[index].captured = captured;
		moveBuffer[index].castle = castle;
		moveBuffer[index].promotion = promotion;
		moveBuffer[index].enPassant = enPassant;
	}

	public static final int pushFrame() {
		// A new frame begins right after the last move of the frame below it, so frames never
		// overlap in moveBuffer.
		frameStarts[frameTop + 1] = frameStarts[frameTop] + frameSizes[frameTop];
		frameTop++;
		return frameStarts[frameTop];
	}

	public static final void growFrame(int amount) {
		frameSizes[frameTop] += amount;
		// moveHighWater keeps the largest end index any frame has reached.
		if (frameStarts[frameTop] + frameSizes[frameTop] > moveHighWater) {
			moveHighWater = frameStarts[frameTop] + frameSizes[frameTop];
		}
	}

	public static final void popFrame() {
		// Clearing the size lets the next push at this level start with an empty frame.
		frameSizes[frameTop] = 0;
		frameTop--;
	}

	public static final OpeningBook frameMove(int offset) {
		return moveBuffer[frameStarts[frameTop] + offset];
	}

	public static final int frameBase() {
		return frameStarts[frameTop];
	}

	/* takes a move back on the board */
	private static final OpeningBook unmakeMove(OpeningBook move) {
		byte enPassant = move.enPassant;
		byte from = move.from;
		byte to = move.to;
		byte captured = move.captured;
		byte promotion = move.promotion;
		byte castle = move.castle;
		ply--;
		// clockIndex is read as it stands and is not stepped here.
		halfMoveClock = clockHistory[clockIndex];
		// The moving piece's id goes back to from and move.pieceId goes back to to; the en passant
		// branches then move that id to the captured pawn's real square.
		pieceIdAt[from] = pieceIdAt[to];
		pieceIdAt[to] = move.pieceId;
		squareIndex[pieceIdAt[to]] = to;
		squareIndex[pieceIdAt[from]] = from;
		// Only captured pieces other than pawns and empty (13) count as officers, so en passant
		// never changes officerCount.
		switch (captured) {
		case 1:
		case 2:
		case 13:
			break;
		default:
			officerCount++;
			break;
		}
		if (board[to] == 1) {
			if (enPassant != 0) {
				board[to] = 13;
				board[from] = 1;
				// En passant leaves the captured black pawn one rank behind the target, 12 squares
				// lower on this 12-wide board; a capture onto 90 restores the pawn on 78.
				board[to - 12] = 2;
				squareMoves[to]--;
				squareMoves[from]--;
				squareMoves[to - 12]--;
				turn ^= 1;
				pieceIdAt[to - 12] = move.pieceId;
				squareIndex[move.pieceId] = to - 12;
				pieceIdAt[to] = 0;
				return move;
			}
			board[to] = (byte) captured;
			board[from] = 1;
			squareMoves[to]--;
			squareMoves[from]--;
			turn ^= 1;
			return move;
		}
		if (board[to] == 2) {
			if (enPassant != 0) {
				board[to] = 13;
				board[from] = 2;
				board[to + 12] = 1;
				squareMoves[to]--;
				squareMoves[from]--;
				squareMoves[to + 12]--;
				turn ^= 1;
				pieceIdAt[to + 12] = move.pieceId;
				squareIndex[move.pieceId] = to + 12;
				pieceIdAt[to] = 0;
				return move;
			}
			board[to] = (byte) captured;
			board[from] = 2;
			squareMoves[to]--;
			squareMoves[from]--;
			turn ^= 1;
			return move;
		}
		// board[to] still holds the moved piece, so plain moves must return here before the
		// promotion and king branches; kings also need their square and any castling rook restored
		// below.
		if (board[to] != 5 && board[to] != 6 && promotion == 0) {
			board[from] = board[to];
			board[to] = (byte) captured;
			squareMoves[to]--;
			squareMoves[from]--;
			turn ^= 1;
			return move;
		}
		if (promotion != 0) {
			/* a promoted piece turns back into a pawn of its colour */
			if (board[to] % 2 != 0) {
				board[to] = (byte) captured;
				board[from] = 1;
				squareMoves[to]--;
				squareMoves[from]--;
				turn ^= 1;
				return move;
			}
			board[to] = (byte) captured;
			board[from] = 2;
			squareMoves[to]--;
			squareMoves[from]--;
			turn ^= 1;
			return move;
		}
		if (board[to] == 5) {
			whiteKingSquare = from;
			board[to] = (byte) captured;
			board[from] = 5;
			squareMoves[to]--;
			squareMoves[from]--;
			turn ^= 1;
			// Castle 1 moves the rook back from 31 to 33 and castle 2 from 29 to 26; the rook's
			// piece id follows it.
			if (castle == 1) {
				board[33] = 7;
				board[31] = 13;
				squareMoves[33]--;
				squareMoves[31]--;
				whiteCastling = 0;
				pieceIdAt[33] = pieceIdAt[31];
				pieceIdAt[31] = 0;
				squareIndex[pieceIdAt[33]] = 33;
				return move;
			}
			if (castle == 2) {
				board[26] = 7;
				board[29] = 13;
				squareMoves[26]--;
				squareMoves[29]--;
				whiteCastling = 0;
				pieceIdAt[26] = pieceIdAt[29];
				pieceIdAt[29] = 0;
				squareIndex[pieceIdAt[26]] = 26;
				return move;
			}
			return move;
		}
		blackKingSquare = from;
		board[to] = (byte) captured;
		board[from] = 6;
		squareMoves[to]--;
		squareMoves[from]--;
		turn ^= 1;
		// Castle 3 moves the rook back from 115 to 117 and castle 4 from 113 to 110.
		if (castle == 3) {
			board[117] = 8;
			board[115] = 13;
			squareMoves[117]--;
			squareMoves[115]--;
			blackCastling = 0;
			pieceIdAt[117] = pieceIdAt[115];
			pieceIdAt[115] = 0;
			squareIndex[pieceIdAt[117]] = 117;
			return move;
		}
		if (castle == 4) {
			board[110] = 8;
			board[113] = 13;
			squareMoves[110]--;
			squareMoves[113]--;
			blackCastling = 0;
			pieceIdAt[110] = pieceIdAt[113];
			pieceIdAt[113] = 0;
			squareIndex[pieceIdAt[110]] = 110;
			return move;
		}
		return move;
	}

	private static final boolean sameMove(OpeningBook first, OpeningBook second) {
		// Every field, pieceId included, must match for two moves to be the same.
		if (first.captured == second.captured && first.pieceId == second.pieceId && first.castle == second.castle
				&& first.enPassant == second.enPassant && first.from == second.from && first.to == second.to
				&& first.promotion == second.promotion) {
			return true;
		}
		return false;
	}

	private static final void undoAll() {
		if (!thinking && !inputLocked) {
			undoingAll = true;
			if (historyPos == 0) {
				showMessage(137, messageColor, 2000, 7);
				return;
			}
			while (historyPos > 0) {
				undoMove();
			}
			undoingAll = false;
			refreshBoard(false);
			OpeningBook.reset();
		}
	}

	private static final void redoAll() {
		if (!thinking && !inputLocked) {
			if (historySize != 0 && historyPos != historySize) {
				// All but the last move are redone with replaying set, so the board refresh and
				// end-of-game check run only for the final one.
				replaying = true;
				while (historyPos < historySize - 1) {
					redoMove();
				}
				replaying = false;
				if (historyPos < historySize) {
					redoMove();
				}
				return;
			}
			showMessage(134, messageColor, 2000, 7);
		}
	}

	private static final void undoMove() {
		if (!thinking && !inputLocked) {
			selectedSquare = -1;
			infoText = "";
			if (historyPos == 0) {
				showMessage(137, messageColor, 2000, 7);
				return;
			}
			gameEnded = false;
			endReason = 0;
			// Book positions are read before historyPos drops, because the book replay below
			// rewrites them; they are put back at the end.
			int bookPos = OpeningBook.positions[historyPos - 1];
			int prevBookPos = historyPos > 1 ? OpeningBook.positions[historyPos - 2] : 0;
			historyPos--;
			currentMove = decodeMove(moveHistory[historyPos]);
			unmakeMove(currentMove);
			// Codes 13 and 0 mean no capture; any other code is counted in capturedCounts at code
			// - 1.
			if (currentMove.captured != 13 && currentMove.captured != 0) {
				capturedCounts[currentMove.captured - 1]--;
			}
			if (historyPos != 0) {
				/* take the previous move back and play it again to rebuild its notation */
				currentMove = decodeMove(moveHistory[historyPos - 1]);
				unmakeMove(currentMove);
				makeMove(currentMove);
				notation = "" + OpeningBook.toNotation(currentMove);
				notation = "" + OpeningBook.appendSuffix(notation, currentMove);
				if (sideToMove == 0) {
					whiteNotation = notation;
				} else {
					blackNotation = notation;
				}
			} else {
				highlightSquare = 0;
				notation = "      ";
				whiteNotation = notation;
				blackNotation = notation;
			}
			// The book is followed with sideToMove set to playerSide, then the real side is
			// restored.
			byte savedSide = sideToMove;
			sideToMove = playerSide;
			if (!undoingAll) {
				/* follow the opening book again up to the current position */
				OpeningBook.reset();
				replaying = true;
				for (int i = 0; i < historyPos; i++) {
					if (OpeningBook.active) {
						OpeningBook.follow(decodeMove(moveHistory[i]));
					}
				}
				replaying = false;
				OpeningBook.update();
				refreshBoard(false);
			}
			sideToMove = savedSide;
			if (halfMoveClock > 1) {
				halfMoveClock -= 2;
			}
			screenState = 7;
			if (playerSide != sideToMove) {
				opponentNotation = notation;
			}
			sideToMove = (byte) ((sideToMove + 1) % 2);
			inCheck = false;
			screenState = 7;
			currentMove = null;
			if (playMode == 1) {
				requestComputerMove();
			}
			// This replaces the halfMoveClock adjusted above with the value saved after the move
			// was first played.
			halfMoveClock = OpeningBook.counterHistory[historyPos];
			if (historyPos > 0) {
				OpeningBook.positions[historyPos - 1] = prevBookPos;
			}
			OpeningBook.positions[historyPos] = bookPos;
			bookPosition = bookPos;
			if (historyPos == 0) {
				showMessage(137, messageColor, 2000, 7);
			}
		}
	}

	private static final void redoMove() {
		if (!thinking && !inputLocked) {
			selectedSquare = -1;
			infoText = "";
			if (historyPos == historySize) {
				showMessage(134, messageColor, 2000, 7);
				return;
			}
			endReason = 0;
			gameEnded = false;
			currentMove = decodeMove(moveHistory[historyPos]);
			makeMove(currentMove);
			moveHistory[historyPos] = encodeMove(currentMove);
			byte savedSide = sideToMove;
			sideToMove = playerSide;
			if (OpeningBook.active) {
				OpeningBook.follow(currentMove);
			}
			sideToMove = savedSide;
			OpeningBook.update();
			if (!replaying) {
				refreshBoard(!inputLocked);
			}
			notation = "" + OpeningBook.toNotation(currentMove);
			notation = "" + OpeningBook.appendSuffix(notation, currentMove);
			if (sideToMove == 0) {
				whiteNotation = notation;
			} else {
				blackNotation = notation;
			}
			if (currentMove.captured != 13 && currentMove.captured != 0) {
				capturedCounts[currentMove.captured - 1]++;
			}
			historyPos++;
			// counterHistory[n] holds the half-move clock after n moves; undoMove reads it back.
			OpeningBook.counterHistory[historyPos] = (byte) halfMoveClock;
			selectedSquare = -1;
			if (playerSide != sideToMove) {
				opponentNotation = notation;
			}
			sideToMove = (byte) ((sideToMove + 1) % 2);
			inCheck = false;
			screenState = 7;
			currentMove = null;
			if (playMode == 1) {
				requestComputerMove();
			}
			if (!inputLocked) {
				if (!replaying && isGameFinished()) {
					showGameEnd();
					return;
				}
				if (historyPos == historySize) {
					showMessage(134, messageColor, 2000, 7);
				}
			}
		}
	}

	private static final void checkComputerTurn() {
		if (sideToMove != playerSide) {
			computerTurnPending = true;
		}
	}

	private static final void showGameEnd() {
		stateStartTime = System.currentTimeMillis();
		// In review mode a finished game goes to screen 12, with 54 next only when endReason is 0.
		if (reviewMode) {
			if (endReason == 0) {
				nextScreen = 54;
			} else {
				nextScreen = 7;
			}
			screenState = 12;
			return;
		}
		screenState = 9;
		stateStartTime = System.currentTimeMillis();
		nextScreen = 7;
		gameEnded = true;
	}

	/* evaluation with pawn structure terms, used when few pieces are left */
	private static final long evaluateEndgame() {
		long score = 0L;
		// Files are shifted up by one so that file - 1 and file + 1 can be read for pawns on the
		// edge files.
		for (int file = 0; file < 11; file++) {
			pawnFiles[0][file] = 0;
			pawnFiles[1][file] = 0;
			// These defaults stand for files without pawns: a white pawn on rank 5 between two
			// pawnless files reads 7 > 5 on both sides and is scored backward.
			whiteLowestRank[file] = 7;
			blackHighestRank[file] = 2;
		}
		for (int id = 1; id <= pieceCount; id++) {
			int square;
			if ((square = squareIndex[id]) != 0) {
				int file = colOf(square) + 1;
				int rank = rowOf(square);
				if (board[square] == 1) {
					pawnFiles[1][file]++;
					if (rank < whiteLowestRank[file]) {
						whiteLowestRank[file] = rank;
					}
				} else if (board[square] == 2) {
					pawnFiles[0][file]++;
					if (rank > blackHighestRank[file]) {
						blackHighestRank[file] = rank;
					}
				}
			}
		}
		for (int id = 1; id <= pieceCount; id++) {
			int square;
			if ((square = squareIndex[id]) != 0) {
				int file = colOf(square) + 1;
				int rank = rowOf(square);
				switch (board[square]) {
				case 1: {
					boolean isolated = false;
					boolean backward = false;
					score = score + 100L + whitePawnTable[square];
					// Backward costs 8; backward with no friendly pawn on either neighbouring file
					// is also isolated for another 5, and both are penalised again (3 and 5) when
					// no enemy pawn shares the file.
					if (whiteLowestRank[file + 1] > rank && whiteLowestRank[file - 1] > rank) {
						score -= 8L;
						backward = true;
						if (pawnFiles[1][file + 1] == 0 && pawnFiles[1][file - 1] == 0) {
							score -= 5L;
							isolated = true;
						}
					}
					if (pawnFiles[0][file] == 0) {
						if (backward) {
							score -= 3L;
						}
						if (isolated) {
							score -= 5L;
						}
					}
					// Doubled pawns: with three white pawns on a file, each loses 3 * 2 = 6.
					if (pawnFiles[1][file] > 1) {
						score -= (long) (3 * (pawnFiles[1][file] - 1));
					}
					/* passed pawn */
					if (pawnFiles[0][file] == 0 && rank >= blackHighestRank[file - 1]
							&& rank >= blackHighestRank[file + 1]) {
						// A passed pawn earns three times its table value, plus 18 unless it is
						// isolated.
						score += (long) (3 * whitePawnTable[square]);
						if (!isolated) {
							score += 18L;
						}
					}
					break;
				}
				case 2: {
					boolean isolated = false;
					boolean backward = false;
					score = score - 100L - blackPawnTable[square];
					if (blackHighestRank[file + 1] < rank && blackHighestRank[file - 1] < rank) {
						score += 8L;
						backward = true;
						if (pawnFiles[0][file + 1] == 0 && pawnFiles[0][file - 1] == 0) {
							score += 5L;
							isolated = true;
						}
					}
					if (pawnFiles[1][file] == 0) {
						if (backward) {
							score += 3L;
						}
						if (isolated) {
							score += 5L;
						}
					}
					if (pawnFiles[0][file] > 1) {
						score += (long) (3 * (pawnFiles[0][file] - 1));
					}
					/* passed pawn */
					if (pawnFiles[1][file] == 0 && rank <= whiteLowestRank[file - 1]
							&& rank <= whiteLowestRank[file + 1]) {
						score -= (long) (3 * blackPawnTable[square]);
						if (!isolated) {
							score -= 18L;
						}
					}
					break;
				}
				case 3:
					score = score + 310L + knightTable[square];
					break;
				case 4:
					score = score - 310L - knightTable[square];
					break;
				case 5:
					score += (long) kingTable[square];
					break;
				case 6:
					score -= (long) kingTable[square];
					break;
				case 7:
					score += 500L;
					if (rank == 7) {
						score += 12L;
					}
					if (pawnFiles[1][file] == 0) {
						score += 5L;
						if (pawnFiles[0][file] == 0) {
							score += 3L;
						}
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) {
						score -= 12L;
					}
					if (pawnFiles[0][file] == 0) {
						score -= 5L;
						if (pawnFiles[1][file] == 0) {
							score -= 3L;
						}
					}
					break;
				case 9:
					score += 900L;
					break;
				case 10:
					score -= 900L;
					break;
				case 11:
					score = score + 325L + bishopTable[square];
					break;
				case 12:
					score = score - 325L - bishopTable[square];
					break;
				default:
					break;
				}
			}
		}
		// With more officers than officerThreshold, a lead beyond 90 either way is widened by 10.
		if (officerThreshold < officerCount) {
			if (score > 90L) {
				score += 10L;
			} else if (score < -90L) {
				score -= 10L;
			}
		}
		// The score is positive for white; it is returned as is when turn is 1 and negated
		// otherwise.
		if (turn == 1) {
			return score;
		}
		return -score;
	}

	private final static long evaluatePositionSimple() {
		long evaluationScore = 0;

		long temp;
		for (int square0 = 1; square0 <= pieceCount; square0++) {
			evaluationScore = (temp = evaluationScore + materialScore[board[squareIndex[square0]]])
					+ posValues[board[squareIndex[square0]]][squareIndex[square0]];
		}
		if (turn == 1) {
			return evaluationScore;
		}
		return -evaluationScore;
	}

	/* picks the evaluation by the number of pieces left */
	private static final long evaluate() {
		// More than 11 officers uses the opening evaluation, fewer than 5 the endgame one, and 5
		// to 11 the middlegame one.
		if (officerCount > 11) {
			return evaluateOpening();
		}
		if (officerCount < 5) {
			return evaluateEndgame();
		}
		return evaluateMiddlegame();
	}
}
