import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The ChessCanvas class holds the board and search state, loads the
 * classic games and draws the game screens.
 */

public final class ChessCanvas extends GameCanvas implements Runnable {

    public static ChessCanvas instance;

    public Image backBuffer;

    public static BitmapFont textRenderer;

    public static BitmapFont boardSprite;

    public static BitmapFont bigFont;

    public static boolean keysLocked;

    public static boolean isRunning, stopped2;

    public boolean hasStarted = false;

    public static boolean animate, animating, useAnimation, paintDone,
            showScore, flipped, arrowBlink, needsFullRepaint;

    public static int maxDepth;

    public static int screenState, animationStep;

    public static int[] materialValues;

    public static byte[] boardA;

    public static byte[] board;

    public static int entryCount2;

    public static int[] counts;

    public static int recentCount;

    public static byte[] moveSquares;

    public static int plyCount;

    public static int[][] attackMap;

    public static long[] alphaValues, bestTimes;

    public static MoveRecord[] moveStack, alphaNodes, betaNodes;

    public static int currentHash, depth, phase, castleSide,
            difficulty3, currentLevel, level;

    public static MoveRecord boardState;

    public static int[][] zobristKeys;

    public static int castlingRights, difficulty2;

    public static String clockText;

    public static boolean insideHP2, stopped;

    public static byte colorCode;

    public static int[] moveHistory;

    public static int errorCount, drawCount;

    public static MoveRecord gameEngine;

    public static String statusText;

    public static boolean actionDone;

    public static byte castleFlag, sideToMove2;

    public static long startTime, elapsedTime, bannerTime, clockStart;

    public static int savedDepth;

    public static boolean confirmPending;

    public static long elapsed2;

    public static int moveStamp;

    public static long lastCheckTime;

    public static int displayDelay;

    public static int maxWidth;

    public static Graphics graphics;

    public static boolean confirming;

    public static int selectedIndex, gameCount;

    public static long[] levelFlags;

    public static MoveRecord[] evaluateMove;

    public static int[][] levelInfo;

    private static byte[] levelHeader;

    public static boolean[][] disabledItems;

    public static byte currentMode;

    public static int alphaBound, gameOffsetCount;

    public static short[] gameOffsets;

    public static byte[][] boardRows, boardCols, boardMeta;

    public static byte[] labelA, frameBuffer, labelC, labelD;

    public static int pageIndex, levelScore;

    public static byte[] levelMap;

    public static int entryCount;

    public static byte[][] animFrames;

    public static short[] animDelays;

    public static int savedMoveTotalCopy, savedDifficulty, savedMoveTotal,
            savedPhase, savedHash, savedLevel;

    // Decodes a move packed by packMove: from, to, piece, promotion (15 marks the flag), special, captured.
    public static final MoveRecord unpackMove(final int n, final MoveRecord moveRecord)
    {
        moveRecord.fromSquare = (byte)(n & 0xFF);
        moveRecord.toSquare = (byte)(n >> 8 & 0xFF);
        moveRecord.piece = (byte)(n >> 16 & 0xF);
        moveRecord.promotion = (byte)(n >> 20 & 0xF);
        moveRecord.flags = 0;
        if (moveRecord.promotion == 15) {
            moveRecord.promotion = 0;
            moveRecord.flags = 1;
        }
        // Special is stored minus one, so values 1 to 32 fit in five bits. Piece 13 and piece 0
        // carry no special and decode to 0 whatever those bits hold.
        moveRecord.special = ((moveRecord.piece == 13 || moveRecord.piece == 0) ? 0 : (byte)((n >> 24 & 0x1F) + 1));
        // Captured sits in the top three bits, so a packed move can be negative. The mask after
        // the shift drops the sign extension.
        moveRecord.captured = (byte)(n >> 29 & 0x7);
        return moveRecord;
    }

    public static final int packMove(final MoveRecord moveRecord)
    {
        // Bits 0-7 hold from, 8-15 to, 16-19 piece, 20-23 promotion, 24-28 special minus one and
        // 29-31 captured. A set flag ORs 15 into the promotion field, which is why unpackMove
        // reads 15 as the flag. Example: from 20, to 36, piece 1, special 1 gives 20 + 36*256 +
        // 65536 = 74772.
        return (((moveRecord.fromSquare | moveRecord.toSquare << 8 | moveRecord.piece << 16 | moveRecord.promotion << 20 | ((moveRecord.piece == 13 || moveRecord.piece == 0) ? 0 : (moveRecord.special - 1)) << 24) | moveRecord.captured << 29) | (-moveRecord.flags & 0xF) << 20);
    }

    // Collects the legal moves of the side to move and the target squares of the other side.
    public static final void generateMoves(final boolean b) {
        // Moves are tried on board, a copy of boardA, so boardA still holds the position for the
        // second pass's target test.
        System.arraycopy(ChessCanvas.boardA, 0, ChessCanvas.board, 0, 144);
        final int depth = ChessCanvas.depth;
        final int phase = ChessCanvas.phase;
        final int currentHash = ChessCanvas.currentHash;
        ChessCanvas.entryCount2 = 0;
        ChessCanvas.recentCount = 0;
        // Pass 0 keeps the side to move's moves that leave its king safe. Pass 1 runs with phase
        // flipped and records every generated target square whose boardA value is not 13, without
        // the king-safety test.
        for (int i = 0; i < 2; ++i) {
            moveSelected();
            final int addMoves = addMoves(moveCount(), 0);
            setMoveCount(addMoves);
            for (int j = 0; j < addMoves; ++j) {
                boolean b2 = false;
                makeMove2(moveAt(j));
                if (isKingSafe(moveAt(j))) {
                    b2 = true;
                }
                undoMove(moveAt(j));
                if (i == 0) {
                    if (b2) {
                        // counts receives one packed move per legal move. entryCount2 is the total
                        // later passed to updateStatus.
                        ChessCanvas.counts[ChessCanvas.entryCount2] = packMove(moveAt(j));
                        ++ChessCanvas.entryCount2;
                    }
                }
                else if (ChessCanvas.boardA[moveAt(j).toSquare] != 13) {
                    ChessCanvas.moveSquares[ChessCanvas.recentCount] = moveAt(j).toSquare;
                    ChessCanvas.recentCount++;
                }
            }
            counter();
            ChessCanvas.phase ^= 1;
        }
        // The two phase flips cancel out, but all three values are put back from the copies taken
        // before the passes, so callers see them unchanged.
        ChessCanvas.currentHash = currentHash;
        ChessCanvas.depth = depth;
        ChessCanvas.phase = phase;
        if (b) {
            MoveRecord.updateStatus(ChessCanvas.entryCount2);
        }
    }

    /**
     * Each row is 12 pixels tall, with higher rows getting smaller y, and the column adds n % 8.
     * Example: n = 0 gives 110 and n = 9 gives 99.
     */
    public final int squareToPixelY(final int n)
    {
        return 120 - ((n >> 3) + 1) * 12 + 2 + n % 8;
    }

    /**
     * Clears 15 rows of search tables and 4096 scratch shorts, and starts every score at -1000000.
     * All the per-depth arrays need at least 15 entries.
     */
    public static final void resetSearch() {
        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 15; ++j) {
                ChessCanvas.attackMap[i][j] = 0;
            }
        }
        for (int k = 0; k < 4096; ++k) {
            MoveRecord.scratchShorts[k] = 0;
        }
        for (int l = 0; l < 15; ++l) {
            ChessCanvas.alphaValues[l] = -1000000L;
            ChessCanvas.bestTimes[l] = -1000000L;
            ChessCanvas.moveStack[l].copyFrom(ChessCanvas.boardState);
            ChessCanvas.alphaNodes[l].copyFrom(ChessCanvas.boardState);
            ChessCanvas.betaNodes[l].copyFrom(ChessCanvas.boardState);
        }
    }

    // Reads the game offset table and the three text blocks of every classic game.
    public static final void loadGameData() {
        // Any failure, including a missing resource, ends loading silently, with the tables filled
        // only up to that point.
        try {
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream("/ClassicGames.dat");
            ChessCanvas.clockText = "";
            int n = 0;
            // Counts and lengths are two-byte little-endian values, low byte first.
            ChessCanvas.gameOffsetCount = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.gameCount = ChessCanvas.gameOffsetCount;
            n += 2;
            // The arrays are allocated only on the first call. Later calls refill them and rely on
            // the game count staying the same.
            if (ChessCanvas.gameOffsets == null) {
                ChessCanvas.gameOffsets = new short[ChessCanvas.gameOffsetCount];
                ChessCanvas.boardCols = new byte[ChessCanvas.gameOffsetCount][];
                ChessCanvas.boardRows = new byte[ChessCanvas.gameOffsetCount][];
                ChessCanvas.boardMeta = new byte[ChessCanvas.gameOffsetCount][];
            }
            for (int i = 0; i < ChessCanvas.gameOffsetCount; ++i) {
                ChessCanvas.gameOffsets[i] = (short)((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                n += 2;
            }
            for (int j = 0; j < ChessCanvas.gameOffsetCount; ++j) {
                // n counts the bytes read so far, so the skip is the distance from the current
                // position to the game's offset, which is counted from the start of the file.
                // Offsets must rise in table order.
                resourceAsStream.skip(ChessCanvas.gameOffsets[j] - n);
                int n2 = ChessCanvas.gameOffsets[j];
                // Skip the four leading blocks of the game record.
                for (int k = 0; k < 4; ++k) {
                    final int n3 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
                    resourceAsStream.skip(n3);
                    // n2 tracks the position: each block adds its length plus its two length
                    // bytes.
                    n2 += n3 + 2;
                }
                int n4 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
                ChessCanvas.boardRows[j] = new byte[n4];
                for (int l = 0; l < n4; ++l) {
                    ChessCanvas.boardRows[j][l] = (byte)(0xFF & resourceAsStream.read());
                }
                n2 += n4 + 2;
                bytesToString(ChessCanvas.boardRows[j]);
                n4 = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.boardCols[j] = new byte[n4];
                for (int n5 = 0; n5 < n4; ++n5) {
                    ChessCanvas.boardCols[j][n5] = (byte)(0xFF & resourceAsStream.read());
                }
                n2 += n4 + 2;
                bytesToString(ChessCanvas.boardCols[j]);
                n4 = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.boardMeta[j] = new byte[n4];
                for (int n6 = 0; n6 < n4; ++n6) {
                    ChessCanvas.boardMeta[j][n6] = (byte)(0xFF & resourceAsStream.read());
                }
                // n ends on the byte after the last kept block, ready for the next game's skip.
                n = n2 + n4 + 2;
                bytesToString(ChessCanvas.boardMeta[j]);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }

    // Loads one classic game: its texts, move list and commentary, then resets the game state.
    public static final void loadGame(final int alphaBound) {
        try {
            if (alphaBound < 0 || alphaBound >= ChessCanvas.gameOffsetCount) {
                return;
            }
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream("/ClassicGames.dat");
            ChessCanvas.clockText = "";
            short n3 = ChessCanvas.gameOffsets[alphaBound];
            ChessCanvas.alphaBound = alphaBound;
            // The stream is freshly opened, so the offset is skipped from the start of the file.
            resourceAsStream.skip(n3);
            ChessCanvas.useAnimation = true;
            copyBytes(ChessCanvas.levelHeader);
            // Record layout as read here: four text blocks, then the three blocks loadGameData
            // keeps (skipped here), the wrapped game text, the move list and the commentary
            // entries.
            int n4 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.labelA = new byte[n4];
            for (int i = 0; i < n4; ++i) {
                ChessCanvas.labelA[i] = (byte)(0xFF & resourceAsStream.read());
            }
            int n5 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.frameBuffer = new byte[n5];
            for (int j = 0; j < n5; ++j) {
                ChessCanvas.frameBuffer[j] = (byte)(0xFF & resourceAsStream.read());
            }
            n5 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.labelC = new byte[n5];
            for (int k = 0; k < n5; ++k) {
                ChessCanvas.labelC[k] = (byte)(0xFF & resourceAsStream.read());
            }
            n5 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.labelD = new byte[n5];
            for (int l = 0; l < n5; ++l) {
                ChessCanvas.labelD[l] = (byte)(0xFF & resourceAsStream.read());
            }
            for (int n6 = 0; n6 < 3; ++n6) {
                final int n7 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
                resourceAsStream.skip(n7);
            }
            n5 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.levelMap = new byte[n5];
            for (int n8 = 0; n8 < n5; ++n8) {
                ChessCanvas.levelMap[n8] = (byte)(0xFF & resourceAsStream.read());
            }
            ChessCanvas.levelScore = MoveRecord.wrapText(ChessCanvas.levelMap, 120, 110, false);
            ChessCanvas.drawCount = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
            ChessCanvas.errorCount = ChessCanvas.drawCount;
            // Moves are stored as little-endian 32-bit packed values.
            for (int n9 = 0; n9 < ChessCanvas.drawCount; ++n9) {
                ChessCanvas.moveHistory[n9] = (int)(0xFF & resourceAsStream.read());
                ChessCanvas.moveHistory[n9] |= (int)((0xFF & resourceAsStream.read()) << 8) & 0xFF00;
                ChessCanvas.moveHistory[n9] |= (int)((0xFF & resourceAsStream.read()) << 16) & 0xFF0000;
                ChessCanvas.moveHistory[n9] |= (int)((0xFF & resourceAsStream.read()) << 24) & 0xFF000000;
            }
            ChessCanvas.entryCount = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
            ChessCanvas.animFrames = new byte[ChessCanvas.entryCount][];
            ChessCanvas.animDelays = new short[ChessCanvas.entryCount];
            // Each commentary entry is a two-byte move index followed by a length-prefixed text.
            for (int n10 = 0; n10 < ChessCanvas.entryCount; ++n10) {
                n4 = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.animDelays[n10] = (short)n4;
                n4 = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.animFrames[n10] = new byte[n4];
                int innerTableVect = -1;
                for (int n11 = 0; n11 < n4; ++n11) {
                    byte b = (byte)(0xFF & resourceAsStream.read());
                    // Game 6: a '+' directly after another '+' is replaced by the next byte.
                    if (alphaBound == 6 && b == 43) {
                        if (innerTableVect > 0 && innerTableVect == n11 - 1) {
                            b = (byte)(0xFF & resourceAsStream.read());
                        }
                        else {
                            innerTableVect = n11;
                        }
                    }
                    ChessCanvas.animFrames[n10][n11] = b;
                }
                MoveRecord.wrapText(ChessCanvas.animFrames[n10], 120, 110, false);
            }
            // These resets run only when every read succeeds. An exception partway leaves the
            // texts already replaced while the previous game state stays in place.
            ChessCanvas.paintDone = false;
            setLevel(1);
            ChessCanvas.startTime = 0L;
            resetTimer();
            ChessCanvas.elapsedTime = 0L;
            ChessCanvas.bannerTime = 0L;
            ChessCanvas.screenState = 50;
            ChessCanvas.pageIndex = 0;
            ChessCanvas.insideHP2 = true;
            ChessCanvas.stopped = false;
            ChessCanvas.errorCount = 0;
            ChessCanvas.sideToMove2 = 0;
            ChessCanvas.phase = 1;
            ChessCanvas.maxDepth = -1;
            ChessCanvas.arrowBlink = false;
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }

    // Shows the commentary attached to the current move, if any.
    public final boolean isAnimationDone() {
        if (!ChessCanvas.useAnimation) {
            return false;
        }
        for (int i = 0; i < ChessCanvas.entryCount; ++i) {
            // The first entry whose move index plus one equals currentLevel wins. The method
            // returns false when commentary is off or no entry matches.
            if (ChessCanvas.animDelays[i] + 1 == ChessCanvas.currentLevel) {
                ChessCanvas.levelScore = MoveRecord.wrapText(ChessCanvas.animFrames[i]);
                ChessCanvas.pageIndex = 0;
                // While screen 12 from setMessageAndQuit is showing, 53 is kept in animationStep
                // rather than replacing that screen.
                if (ChessCanvas.screenState != 12) {
                    ChessCanvas.screenState = 53;
                }
                else {
                    ChessCanvas.animationStep = 53;
                }
                ChessCanvas.lastCheckTime = System.currentTimeMillis();
                this.drawBoard();
                return true;
            }
        }
        return false;
    }

    // Alternately plays and takes back the given move.
    public static final void makeMove(final MoveRecord moveRecord) {
        // An even moveStamp plays the move and an odd one takes it back, so calls must come in
        // pairs with the same record. depth is saved before playing and restored after the
        // take-back.
        if ((ChessCanvas.moveStamp & 0x1) == 0x0) {
            ChessCanvas.savedDepth = ChessCanvas.depth;
            makeMove2(moveRecord);
        }
        else {
            undoMove(moveRecord);
            ChessCanvas.depth = ChessCanvas.savedDepth;
        }
        // false skips the status update, since this call only shows the move.
        generateMoves(false);
        ChessCanvas.instance.drawBoard();
        if (ChessCanvas.animate) {
            MoveRecord.highlightSquare(packMove(moveRecord), (ChessCanvas.sideToMove2 == 0) ? -65536 : 255);
        }
        ChessCanvas.elapsed2 = ChessCanvas.clockStart;
        ++ChessCanvas.moveStamp;
    }

    public final void drawMenu() {
        drawBoard2();
        ChessCanvas.graphics.setColor(2, 79, 253);
        // The panel fills the space between the border lines drawn at y 12 and y 117.
        ChessCanvas.graphics.fillRect(0, 12, 130, 105);
        ChessCanvas.graphics.setColor(-22016);
        ChessCanvas.graphics.drawLine(0, 12, 130, 12);
        ChessCanvas.graphics.drawLine(0, 117, 130, 117);
        ChessCanvas.textRenderer.selectImage(2);
        ChessCanvas.boardSprite.drawLines(ChessCanvas.graphics, getString(147), 65, 15, 1);
        MoveRecord.drawText(getString(148), 65, 27, 9, 1);
        drawText(getString(76), 65, 104, 1, 3);
        ChessCanvas.stopped2 = true;
    }

    // Draws "label: text" when the text is not empty and returns the next line's y.
    public static final int drawLabelledText(final int n, final byte[] array, final int n2) {
        String s;
        if ((s = bytesToString(array)) != null && s.length() > 0) {
            ChessCanvas.textRenderer.drawSegment(ChessCanvas.graphics, new StringBuffer().append(getString(n)).append(":").toString(), 5, n2, 0);
            ChessCanvas.textRenderer.drawSegment(ChessCanvas.graphics, s, 51, n2, 0);
            return n2 + 12;
        }
        return n2;
    }

    /**
     * A negative n keeps the previous clockText. lastCheckTime marks when screen 125 began, and
     * animationStep holds the state passed in by the caller.
     */
    public static final void setMessage(final int n, final int n2, final int n3, final int animationStep) {
        if (n >= 0) {
            ChessCanvas.clockText = getString(n);
        }
        ChessCanvas.screenState = 125;
        ChessCanvas.animationStep = animationStep;
        ChessCanvas.lastCheckTime = System.currentTimeMillis();
        ChessCanvas.maxWidth = n3;
        ChessCanvas.displayDelay = n2;
    }

    /**
     * Works like setMessage, but goes to screen 12 and requests a full repaint.
     */
    public static final void setMessageAndQuit(final int n, final int n2, final int n3, final int animationStep) {
        if (n >= 0) {
            ChessCanvas.clockText = getString(n);
        }
        ChessCanvas.screenState = 12;
        ChessCanvas.animationStep = animationStep;
        ChessCanvas.lastCheckTime = System.currentTimeMillis();
        ChessCanvas.maxWidth = n3;
        ChessCanvas.displayDelay = n2;
        ChessCanvas.needsFullRepaint = true;
    }

    /**
     * Snapshots depth, phase, hash, ply, move total and difficulty before switching to screen 7.
     * restoreState reads these fields, so it is only meaningful after this call.
     */
    public static final void saveState() {
        ChessCanvas.savedMoveTotal = ChessCanvas.depth;
        ChessCanvas.savedPhase = ChessCanvas.phase;
        ChessCanvas.savedHash = ChessCanvas.currentHash;
        ChessCanvas.savedLevel = ChessCanvas.plyCount;
        // castleFlag takes the other side: 0 becomes 1 and 1 becomes 0. restoreState sets it back
        // to sideToMove2.
        ChessCanvas.castleFlag = (byte)((ChessCanvas.sideToMove2 + 1) % 2);
        resetStatus();
        ChessCanvas.savedMoveTotalCopy = ChessCanvas.drawCount;
        ChessCanvas.savedDifficulty = ChessCanvas.difficulty3;
        // drawCount is cut back to errorCount while the snapshot is held. restoreState puts the
        // saved total back.
        ChessCanvas.drawCount = ChessCanvas.errorCount;
        ChessCanvas.confirmPending = true;
        ChessCanvas.actionDone = false;
        ChessCanvas.screenState = 7;
    }

    public static final void restoreState() {
        ChessCanvas.depth = ChessCanvas.savedMoveTotal;
        ChessCanvas.phase = ChessCanvas.savedPhase;
        ChessCanvas.currentHash = ChessCanvas.savedHash;
        ChessCanvas.plyCount = ChessCanvas.savedLevel;
        ChessCanvas.confirmPending = false;
        ChessCanvas.drawCount = ChessCanvas.savedMoveTotalCopy;
        ChessCanvas.difficulty3 = ChessCanvas.savedDifficulty;
        ChessCanvas.elapsed2 = 0L;
        ChessCanvas.moveStamp = 0;
        ChessCanvas.castleFlag = ChessCanvas.sideToMove2;
        MoveRecord.hintText = "";
        ChessCanvas.screenState = 7;
        ChessCanvas.confirming = false;
    }

    public static final void resetStatus() {
        ChessCanvas.selectedIndex = -1;
        ChessCanvas.statusText = "";
    }

}
