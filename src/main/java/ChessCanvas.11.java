import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Board, search and clock state are static, so every method here works on one shared game.
 */
public final class ChessCanvas extends GameCanvas implements Runnable {
    public Image image;
    public static ChessData chessData;
    public static int ply;
    public static int moveKind;
    public static int[] counters;
    public static int[] table;
    /**
     * Both are 144-entry square arrays that loadBoard fills from one position.
     */
    public static byte[] boardA;
    public static byte[] board;
    public static int moveCount;
    public static int[] counts;
    public static int markedCount;
    public static byte[] markedSquares;
    public static int difficulty;
    public static long[] longValues;
    public static OpeningBook[] bookEntries;
    public static int[] buffer;
    public static int currentHash;
    public static int moveState;
    public static int phase;
    public static int castleSide;
    public static int blackCastleSide;
    public static int difficulty3;
    public static int currentLevel;
    public static int level;
    public static boolean gameOver;
    public static int endgameThreshold;
    public static int boardSize;
    public static int altColor;
    public static int pieceCount;
    /**
     * 1-based list of occupied squares; squareIndex maps a square back to its slot.
     */
    public static int[] materialValues;
    public static OpeningBook boardState;
    public static int[][] grid;
    public static int[] bits;
    public static int[] squareIndex;
    public static int materialCount;
    public static byte[] colorMap;
    public static byte[] bonusA;
    public static byte[] mobilityBonus;
    public static byte[] mobilityBonusBlack;
    public static byte[] mobility;
    public static byte[] pawnPenalty;
    public static String clockText;
    public static String message;
    public static int errorCount;
    public static int drawCount;
    public static int drawState;
    public static int[] captureOrder;
    public static byte castleFlag;
    public static int counter;
    public static long startTime;
    public static long elapsedTime;
    public static long bannerTime;
    public static long hintTime;
    public static long blinkTime;
    public static boolean aborted;
    public static boolean hasResult;
    public static byte variant;
    public static long timestamp;
    public static long[] longBuffer;
    /**
     * levelInfo[1] and levelInfo[0] count code-1 and code-2 pawns per file over indices 0..10;
     * minRow and maxRow hold their extreme ranks.
     */
    public static int[][] levelInfo;
    public static int[] minRow;
    public static int[] maxRow;

    // Full static evaluation: pawn structure, king shelter and piece-square tables,
    // returned from the point of view of the side to move.
    private static final long evaluatePosition() {
        long score = 0L;
        int i;

        // Indices 0..10 are reset so the lookups at file - 1 and file + 1 read zero counts beside
        // the outermost files. minRow 7 and maxRow 2 stand for a file without pawns of that side
        // in the rank comparisons below.
        for(i = 0; i < 11; ++i) {
            levelInfo[0][i] = 0;
            levelInfo[1][i] = 0;
            minRow[i] = 7;
            maxRow[i] = 2;
        }

        int square;
        int file;
        int rank;
        // count pawns per file and note the most backward pawn of each side
        for(i = 1; i <= pieceCount; ++i) {
            square = materialValues[i];
            if(square != 0) {
                file = 1 + colOf(square);
                rank = rowOf(square);
                if(boardA[square] == 1) {
                    ++levelInfo[1][file];
                    if(rank < minRow[file]) {
                        minRow[file] = rank;
                    }
                } else if(boardA[square] == 2) {
                    ++levelInfo[0][file];
                    if(rank > maxRow[file]) {
                        maxRow[file] = rank;
                    }
                }
            }
        }

        for(i = 1; i <= pieceCount; ++i) {
            square = materialValues[i];
            if(square != 0) {
                file = 1 + colOf(square);
                rank = rowOf(square);
                switch(boardA[square]) {
                case 1: {
                    boolean unsupported = false;
                    boolean isolated = false;
                    score += 100L;
                    score += (long)mobilityBonus[square];
                    // Neither adjacent file has a code-1 pawn at or behind this rank, so this pawn
                    // loses 5. It loses 3 more when both adjacent files have no code-1 pawns at
                    // all.
                    if(minRow[file + 1] > rank && minRow[file - 1] > rank) {
                        score -= 5L;
                        unsupported = true;
                        if(levelInfo[1][file + 1] == 0 && levelInfo[1][file - 1] == 0) {
                            score -= 3L;
                            isolated = true;
                        }
                    }

                    // These penalties apply only when the file has no code-2 pawn. An isolated
                    // pawn there loses 5 + 3 + 4 + 8 = 20 in total.
                    if(levelInfo[0][file] == 0) {
                        if(unsupported) {
                            score -= 4L;
                        }

                        if(isolated) {
                            score -= 8L;
                        }
                    }

                    // Each pawn on a file holding n of them loses 2 * (n - 1), so three pawns on
                    // one file lose 12 together.
                    if(levelInfo[1][file] > 1) {
                        score -= (long)(2 * (levelInfo[1][file] - 1));
                    }

                    // There is no opposing pawn on this file and none ahead on either neighbouring
                    // file. mobilityBonus[square] is then counted three times in all, plus 15
                    // unless the pawn is isolated.
                    if(levelInfo[0][file] == 0 && rank >= maxRow[file - 1] && rank >= maxRow[file + 1]) {
                        score += (long)(2 * mobilityBonus[square]);
                        if(!isolated) {
                            score += 15L;
                        }
                    }
                    break;
                }
                // Mirror of case 1 for code 2, with the signs flipped, maxRow in place of minRow
                // and the count arrays swapped.
                case 2: {
                    boolean unsupported = false;
                    boolean isolated = false;
                    score -= 100L;
                    score -= (long)mobilityBonusBlack[square];
                    if(maxRow[file + 1] < rank && maxRow[file - 1] < rank) {
                        score += 5L;
                        unsupported = true;
                        if(levelInfo[0][file + 1] == 0 && levelInfo[0][file - 1] == 0) {
                            score += 3L;
                            isolated = true;
                        }
                    }

                    if(levelInfo[1][file] == 0) {
                        if(unsupported) {
                            score += 4L;
                        }

                        if(isolated) {
                            score += 8L;
                        }
                    }

                    if(levelInfo[0][file] > 1) {
                        score += (long)(2 * (levelInfo[0][file] - 1));
                    }

                    if(levelInfo[1][file] == 0 && rank <= minRow[file - 1] && rank <= minRow[file + 1]) {
                        score -= (long)(2 * mobilityBonusBlack[square]);
                        if(!isolated) {
                            score -= 15L;
                        }
                    }
                    break;
                }
                case 3:
                    score += 310L;
                    score += (long)bonusA[square];
                    break;
                case 4:
                    score -= 310L;
                    score -= (long)bonusA[square];
                    break;
                // +20 once castleSide is nonzero. Otherwise, when bits[30] is nonzero, -7, and -8
                // more if the file has no code-1 pawn.
                case 5:
                    score += (long)mobility[square];
                    if(castleSide != 0) {
                        score += 20L;
                    } else if(bits[30] != 0) {
                        score -= 7L;
                        if(levelInfo[1][file] == 0) {
                            score -= 8L;
                        }
                    }

                    // For this file and each neighbour, the most backward code-1 pawn in front
                    // costs 8 per rank of gap beyond the first (7 on the neighbours). A pawn two
                    // ranks ahead on the same file costs 8. A file whose most backward pawn is
                    // level with or behind the king, or that has no pawn, costs a flat 12.
                    if(rank < minRow[file] && levelInfo[1][file] != 0) {
                        score -= (long)(8 * (minRow[file] - rank - 1));
                    } else {
                        score -= 12L;
                    }

                    if(rank < minRow[file + 1] && levelInfo[1][file + 1] != 0) {
                        score -= (long)(7 * (minRow[file + 1] - rank - 1));
                    } else {
                        score -= 12L;
                    }

                    if(rank < minRow[file - 1] && levelInfo[1][file - 1] != 0) {
                        score -= (long)(7 * (minRow[file - 1] - rank - 1));
                    } else {
                        score -= 12L;
                    }
                    break;
                // Mirror of case 5 for code 6, using blackCastleSide, bits[114], maxRow and
                // levelInfo[0].
                case 6:
                    score -= (long)pawnPenalty[square];
                    if(blackCastleSide != 0) {
                        score -= 20L;
                    } else if(bits[114] != 0) {
                        score += 7L;
                        if(levelInfo[0][file] == 0) {
                            score += 8L;
                        }
                    }

                    if(rank > maxRow[file] && levelInfo[0][file] != 0) {
                        score += (long)(8 * (rank - maxRow[file] - 1));
                    } else {
                        score += 12L;
                    }

                    if(rank > maxRow[file + 1] && levelInfo[0][file + 1] != 0) {
                        score += (long)(7 * (rank - maxRow[file + 1] - 1));
                    } else {
                        score += 12L;
                    }

                    if(rank > maxRow[file - 1] && levelInfo[0][file - 1] != 0) {
                        score += (long)(7 * (rank - maxRow[file - 1] - 1));
                    } else {
                        score += 12L;
                    }
                    break;
                // +8 on rank 7, and +5 on a file with no code-1 pawn, with 3 more when code-2
                // pawns are absent from it too.
                case 7:
                    score += 500L;
                    if(rank == 7) {
                        score += 8L;
                    }

                    if(levelInfo[1][file] == 0) {
                        score += 5L;
                        if(levelInfo[0][file] == 0) {
                            score += 3L;
                        }
                    }
                    break;
                case 8:
                    score -= 500L;
                    if(rank == 2) {
                        score -= 8L;
                    }

                    if(levelInfo[0][file] == 0) {
                        score -= 5L;
                        if(levelInfo[1][file] == 0) {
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
                    score += 325L;
                    score += (long)colorMap[square];
                    break;
                case 12:
                    score -= 325L;
                    score -= (long)colorMap[square];
                    break;
                default:
                    break;
                }
            }
        }

        // Square 53 is 41 + 12. The penalty applies when bits[41] is 0 and 53 holds something
        // other than 13, a code loadBoard does not treat as a piece. The next three checks repeat
        // this for 42/54 and, with the opposite sign, 101/89 and 102/90.
        if(bits[41] == 0 && boardA[53] != 13) {
            score -= 5L;
        }

        if(bits[42] == 0 && boardA[54] != 13) {
            score -= 5L;
        }

        if(bits[101] == 0 && boardA[89] != 13) {
            score += 5L;
        }

        if(bits[102] == 0 && boardA[90] != 13) {
            score += 5L;
        }

        // boardSize and altColor are used as squares here; loadBoard sets them to 30 and 114.
        int whiteKingFile = 1 + colOf(boardSize);
        int blackKingFile = 1 + colOf(altColor);
        // kings on distant wings: reward pawn storms against the enemy king
        if(whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
            // captureOrder is indexed by the rank of the code-2 pawn; a file without one looks up
            // the sentinel rank 2. On the other side, a code-1 pawn on rank 5 beside altColor's
            // file adds 3 * (5 - 2) = 9. A file with no code-1 pawn adds 15 through the sentinel
            // 7, plus 8 or 6 from the checks below.
            score -= (long)(3 * (captureOrder[maxRow[whiteKingFile]] - 2));
            score -= (long)(3 * (captureOrder[maxRow[whiteKingFile + 1]] - 2));
            score -= (long)(3 * (captureOrder[maxRow[whiteKingFile - 1]] - 2));
            score += (long)(3 * (minRow[blackKingFile] - 2));
            score += (long)(3 * (minRow[blackKingFile + 1] - 2));
            score += (long)(3 * (minRow[blackKingFile - 1] - 2));
            if(levelInfo[0][whiteKingFile] == 0) {
                score -= 8L;
            }

            if(levelInfo[0][whiteKingFile + 1] == 0) {
                score -= 6L;
            }

            if(levelInfo[0][whiteKingFile - 1] == 0) {
                score -= 6L;
            }

            if(levelInfo[1][blackKingFile] == 0) {
                score += 8L;
            }

            if(levelInfo[1][blackKingFile + 1] == 0) {
                score += 6L;
            }

            if(levelInfo[1][blackKingFile - 1] == 0) {
                score += 6L;
            }
        }

        // Below the endgame threshold, a lead beyond 90 grows by 10: 150 becomes 160, -120 becomes
        // -130, and 60 stays 60. materialCount is not updated in this method.
        if(materialCount < endgameThreshold) {
            if(score > 90L) {
                score += 10L;
            } else if(score < -90L) {
                score -= 10L;
            }
        }

        // The sum is built with the code-1 side positive and is negated whenever phase is not 1.
        if(phase == 1) {
            return score;
        } else {
            return -score;
        }
    }

    // Lighter variant of the evaluation with smaller structural weights.
    private static final long evaluatePositionSimple() {
        long score = 0L;
        int i;

        for(i = 0; i < 11; ++i) {
            levelInfo[0][i] = 0;
            levelInfo[1][i] = 0;
            minRow[i] = 7;
            maxRow[i] = 2;
        }

        int square;
        int file;
        int rank;
        for(i = 1; i <= pieceCount; ++i) {
            square = materialValues[i];
            if(square != 0) {
                file = 1 + colOf(square);
                rank = rowOf(square);
                if(boardA[square] == 1) {
                    ++levelInfo[1][file];
                    if(rank < minRow[file]) {
                        minRow[file] = rank;
                    }
                } else if(boardA[square] == 2) {
                    ++levelInfo[0][file];
                    if(rank > maxRow[file]) {
                        maxRow[file] = rank;
                    }
                }
            }
        }

        for(i = 1; i <= pieceCount; ++i) {
            square = materialValues[i];
            if(square != 0) {
                file = 1 + colOf(square);
                rank = rowOf(square);
                switch(boardA[square]) {
                case 1: {
                    boolean unsupported = false;
                    boolean isolated = false;
                    score += 100L;
                    score += (long)mobilityBonus[square];
                    if(minRow[file + 1] > rank && minRow[file - 1] > rank) {
                        // An unsupported pawn on rank 2 skips the 3-point penalty but is still
                        // marked unsupported for the checks below.
                        if(rank != 2) {
                            score -= 3L;
                        }

                        unsupported = true;
                        if(levelInfo[1][file + 1] == 0 && levelInfo[1][file - 1] == 0) {
                            score -= 2L;
                            isolated = true;
                        }
                    }

                    if(levelInfo[0][file] == 0) {
                        if(unsupported) {
                            score -= 3L;
                        }

                        if(isolated) {
                            score -= 5L;
                        }
                    }

                    if(levelInfo[1][file] > 1) {
                        score -= (long)(2 * (levelInfo[1][file] - 1));
                    }

                    // Same test as in the full evaluation, but the table value is added once more
                    // instead of twice, and the extra bonus is 10 instead of 15.
                    if(levelInfo[0][file] == 0 && rank >= maxRow[file - 1] && rank >= maxRow[file + 1]) {
                        score += (long)mobilityBonus[square];
                        if(!isolated) {
                            score += 10L;
                        }
                    }
                    break;
                }
                case 2: {
                    boolean unsupported = false;
                    boolean isolated = false;
                    score -= 100L;
                    score -= (long)mobilityBonusBlack[square];
                    if(maxRow[file + 1] < rank && maxRow[file - 1] < rank) {
                        if(rank != 2) {
                            score += 3L;
                        }

                        unsupported = true;
                        if(levelInfo[0][file + 1] == 0 && levelInfo[0][file - 1] == 0) {
                            score += 2L;
                            isolated = true;
                        }
                    }

                    if(levelInfo[1][file] == 0) {
                        if(unsupported) {
                            score += 3L;
                        }

                        if(isolated) {
                            score += 5L;
                        }
                    }

                    if(levelInfo[0][file] > 1) {
                        score += (long)(2 * (levelInfo[0][file] - 1));
                    }

                    if(levelInfo[1][file] == 0 && rank <= minRow[file - 1] && rank <= minRow[file + 1]) {
                        score -= (long)mobilityBonusBlack[square];
                        if(!isolated) {
                            score -= 10L;
                        }
                    }
                    break;
                }
                case 3:
                    score += 310L;
                    score += (long)bonusA[square];
                    break;
                case 4:
                    score -= 310L;
                    score -= (long)bonusA[square];
                    break;
                case 5:
                    score += (long)mobility[square];
                    if(castleSide != 0) {
                        score += 12L;
                    } else if(bits[30] != 0) {
                        score -= 4L;
                        if(levelInfo[1][file] == 0) {
                            score -= 6L;
                        }
                    }

                    if(rank < minRow[file] && levelInfo[1][file] != 0) {
                        score -= (long)(5 * (minRow[file] - rank - 1));
                    } else {
                        score -= 8L;
                    }

                    if(rank < minRow[file + 1] && levelInfo[1][file + 1] != 0) {
                        score -= (long)(4 * (minRow[file + 1] - rank - 1));
                    } else {
                        score -= 8L;
                    }

                    if(rank < minRow[file - 1] && levelInfo[1][file - 1] != 0) {
                        score -= (long)(4 * (minRow[file - 1] - rank - 1));
                    } else {
                        score -= 8L;
                    }
                    break;
                case 6:
                    score -= (long)pawnPenalty[square];
                    if(blackCastleSide != 0) {
                        score -= 12L;
                    } else if(bits[114] != 0) {
                        score += 4L;
                        if(levelInfo[0][file] == 0) {
                            score += 6L;
                        }
                    }

                    if(rank > maxRow[file] && levelInfo[0][file] != 0) {
                        score += (long)(5 * (rank - maxRow[file] - 1));
                    } else {
                        score += 8L;
                    }

                    if(rank > maxRow[file + 1] && levelInfo[0][file + 1] != 0) {
                        score += (long)(4 * (rank - maxRow[file + 1] - 1));
                    } else {
                        score += 8L;
                    }

                    if(rank > maxRow[file - 1] && levelInfo[0][file - 1] != 0) {
                        score += (long)(4 * (rank - maxRow[file - 1] - 1));
                    } else {
                        score += 8L;
                    }
                    break;
                case 7:
                    score += 500L;
                    if(rank == 7) {
                        score += 8L;
                    }

                    if(levelInfo[1][file] == 0) {
                        score += 5L;
                        if(levelInfo[0][file] == 0) {
                            score += 3L;
                        }
                    }
                    break;
                case 8:
                    score -= 500L;
                    if(rank == 2) {
                        score -= 8L;
                    }

                    if(levelInfo[0][file] == 0) {
                        score -= 5L;
                        if(levelInfo[1][file] == 0) {
                            score -= 3L;
                        }
                    }
                    break;
                case 9:
                    score += 900L;
                    // early queen development while minor pieces are still home
                    if(square != 29 && (bits[28] == 0 || bits[27] == 0 || bits[31] == 0 || bits[32] == 0)) {
                        score -= 4L;
                    }
                    break;
                case 10:
                    score -= 900L;
                    // Mirror of the code-9 check, with square 113 and bits 111, 112, 115 and 116.
                    if(square != 113 && (bits[112] == 0 || bits[111] == 0 || bits[115] == 0 || bits[116] == 0)) {
                        score += 4L;
                    }
                    break;
                case 11:
                    score += 325L;
                    score += (long)colorMap[square];
                    break;
                case 12:
                    score -= 325L;
                    score -= (long)colorMap[square];
                    break;
                default:
                    break;
                }
            }
        }

        if(bits[41] == 0 && boardA[53] != 13) {
            score -= 7L;
        }

        if(bits[42] == 0 && boardA[54] != 13) {
            score -= 7L;
        }

        if(bits[101] == 0 && boardA[89] != 13) {
            score += 7L;
        }

        if(bits[102] == 0 && boardA[90] != 13) {
            score += 7L;
        }

        int whiteKingFile = 1 + colOf(boardSize);
        int blackKingFile = 1 + colOf(altColor);
        // Same wing test as in the full evaluation, with weight 1 instead of 3 on pawn ranks and
        // 6/4 for files without pawns.
        if(whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
            score -= (long)(captureOrder[maxRow[whiteKingFile]] - 2);
            score -= (long)(captureOrder[maxRow[whiteKingFile + 1]] - 2);
            score -= (long)(captureOrder[maxRow[whiteKingFile - 1]] - 2);
            score += (long)(minRow[blackKingFile] - 2);
            score += (long)(minRow[blackKingFile + 1] - 2);
            score += (long)(minRow[blackKingFile - 1] - 2);
            if(levelInfo[0][whiteKingFile] == 0) {
                score -= 6L;
            }

            if(levelInfo[0][whiteKingFile + 1] == 0) {
                score -= 4L;
            }

            if(levelInfo[0][whiteKingFile - 1] == 0) {
                score -= 4L;
            }

            if(levelInfo[1][blackKingFile] == 0) {
                score += 6L;
            }

            if(levelInfo[1][blackKingFile + 1] == 0) {
                score += 4L;
            }

            if(levelInfo[1][blackKingFile - 1] == 0) {
                score += 4L;
            }
        }

        // This version has no endgame widening; the sign rule matches evaluatePosition.
        if(phase == 1) {
            return score;
        } else {
            return -score;
        }
    }

    /**
     * Resets all game state from a position of at least 144 entries, copied into both boardA and
     * board.
     */
    private static final void loadBoard(byte[] position) {
        int i;
        for(i = 0; i < 144; ++i) {
            boardA[i] = board[i] = position[i];
        }

        for(i = 0; i <= 143; ++i) {
            bits[i] = 0;
        }

        phase = 1;
        moveState = 0;
        boardSize = 30;
        altColor = 114;
        castleSide = 0;
        blackCastleSide = 0;
        difficulty3 = 0;
        OpeningBook.moveHistory[0] = 0;
        currentLevel = 0;
        level = 0;
        gameOver = false;
        endgameThreshold = 14;
        aborted = false;
        hasResult = false;
        drawCount = 0;
        drawState = 0;
        errorCount = 0;

        for(i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }

        // The piece list is 1-based. materialValues[0] stays 0, and squareIndex is 0 for squares
        // without a piece, so 0 in either means no piece. The evaluations skip list entries equal
        // to 0.
        materialValues[0] = 0;
        pieceCount = 0;

        // rebuild the piece list from the playable squares
        for(i = 26; i < 118; ++i) {
            // Codes 0 and 13 are not pieces. Only squares 26..117 are scanned, so squareIndex
            // outside that range keeps its old values.
            if(boardA[i] == 0 || boardA[i] == 13) {
                squareIndex[i] = 0;
            } else {
                ++pieceCount;
                materialValues[pieceCount] = i;
                squareIndex[i] = pieceCount;
            }
        }

        elapsedTime = 0L;
        bannerTime = 0L;
        startTime = System.currentTimeMillis();
        hintTime = 0L;
        blinkTime = 0L;
        resetTimer();
        // The hash is taken last, after the board and piece list are rebuilt. It seeds
        // hashHistory[0], the first entry isRepetition can compare against.
        currentHash = computeHash();
        OpeningBook.hashHistory[0] = currentHash;
    }

    /**
     * Compares currentHash with hashHistory entries an even number of plies back. Nothing is
     * checked while difficulty3 is below 4.
     */
    public static final boolean isRepetition() {
        int repeats = 0;
        ply = 0;
        if(difficulty3 >= 4) {
            int start;
            if(currentLevel - difficulty + 1 < currentLevel - difficulty3) {
                start = currentLevel - difficulty3;
            } else {
                start = currentLevel - difficulty + 1;
            }

            // A single match in this window counts as a repetition. The window starts at whichever
            // is later, difficulty - 1 plies back or difficulty3 plies back. With currentLevel 20,
            // difficulty 6 and difficulty3 10 it checks indices 18 and 16.
            for(int index = currentLevel - 2; index >= 0 && index >= start; index -= 2) {
                if(currentHash == OpeningBook.hashHistory[index]) {
                    return true;
                }
            }
        }

        // Entries older than the first window need two matches before the position counts as
        // repeated.
        if(difficulty3 >= 6) {
            // Subtracting difficulty % 2 keeps the offset from currentLevel even, so only entries
            // with the same side to move are compared. With currentLevel 20 and difficulty 5 the
            // scan starts at 14 and steps through 14, 12 and 10.
            int from = currentLevel - difficulty - difficulty % 2;
            int limit = currentLevel - difficulty3;

            for(int index = from; index >= 0 && index >= limit; index -= 2) {
                if(currentHash == OpeningBook.hashHistory[index]) {
                    ++repeats;
                }

                if(repeats >= 2) {
                    return true;
                }
            }
        }

        // ply is 0 on every true return; on a false return it holds the count of older matches,
        // which is 0 or 1.
        ply = repeats;
        return false;
    }

    /**
     * Needs at least four characters, or charAt throws. Accepts letter a..z then digit 1..9,
     * twice, as in "e2e4"; anything after the fourth character is ignored.
     */
    private static final boolean isValidCode(String code) {
        return code.charAt(0) > 96 && code.charAt(0) < 123 && code.charAt(1) > 48 && code.charAt(1) < 58 && code.charAt(2) > 96 && code.charAt(2) < 123 && code.charAt(3) > 48 && code.charAt(3) < 58;
    }

    /**
     * The same OpeningBook object is passed to every unpackMove call, and move itself is returned
     * once a notation starts with prefix. An empty prefix matches the first move. With no match,
     * or when moveCount is 0, the result is boardState.
     */
    private static final OpeningBook findPositionByPrefix(String prefix) {
        OpeningBook move = new OpeningBook();

        for(int i = 0; i < moveCount; ++i) {
            String notation;
            if((notation = OpeningBook.toNotation(unpackMove(counts[i], move))).indexOf(prefix) == 0) {
                return move;
            }
        }

        return boardState;
    }

    // Picks the status text for the current level and the move kind that goes with it.
    // Returns false when there is nothing to report.
    private static final boolean updateStatusText() {
        // With level 0 both clockText and moveKind are left untouched.
        if(level == 0) {
            return false;
        }

        // moveKind stays -1 for levels 4 to 7. Any other nonzero level also returns true, with
        // clockText unchanged.
        moveKind = -1;
        switch(level) {
        case 1:
            clockText = getString(104);
            moveKind = 7;
            break;
        case 2:
            clockText = getString(107);
            // Levels 2 and 3 mirror each other on castleFlag 0 and 1; variant 1 always gives
            // moveKind 3.
            if(castleFlag == 0 && variant != 1) {
                moveKind = 2;
            } else {
                moveKind = 3;
            }
            break;
        case 3:
            clockText = getString(108);
            if(castleFlag == 1 && variant != 1) {
                moveKind = 2;
            } else {
                moveKind = 3;
            }
            break;
        case 4:
            clockText = getString(105);
            break;
        case 5:
            clockText = getString(106);
            break;
        case 6:
            clockText = getString(136);
            break;
        case 7:
            clockText = getString(138);
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Scans only the first markedCount entries. Byte storage holds squares up to 127, and the
     * piece squares loadBoard lists lie within 26..117.
     */
    private static final boolean isMarked(int square) {
        for(int i = 0; i < markedCount; ++i) {
            if(markedSquares[i] == square) {
                return true;
            }
        }

        return false;
    }
}
