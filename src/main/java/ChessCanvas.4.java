import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main canvas: board drawing, menus, input and the animation loop.
public final class ChessCanvas extends GameCanvas implements Runnable {
    public static ChessCanvas instance;
    public static String title;
    public static Random random = new Random();
    public Image backBuffer;
    public static SpriteFont[] sprites;
    public static SpriteFont textRenderer;
    public static SpriteFont boardSprite;
    public static SpriteFont iconSprite;
    public static boolean paintPending;
    public static boolean keyHeld;
    public static boolean viewChanged;
    public static boolean busy;
    public boolean initialized = false;
    public static boolean gameOver;
    public static int[] scores;
    public static boolean hidden;
    public static boolean soundOn;
    public static boolean drawing;
    public static boolean replaying;
    public static boolean animate;
    public static boolean canUndo;
    public static boolean abortSearch;
    public static boolean moveMade;
    public static int counter;
    public static boolean keysLocked;
    public static boolean useAnimation;
    public static boolean paintDone;
    public static boolean flipped;
    public static boolean moveSelected;
    public static boolean autoPlay;
    public static boolean needsFullRepaint;
    public static int searchDepth2;
    public static OpeningBook hintMove;
    public static int screenState;
    public static boolean inMenu;
    public static int[] pieceCounts;
    public static int helpPage;
    public static byte[] board;
    public static int curPly;
    public static OpeningBook[] moveList;
    public static OpeningBook[] replyList;
    public static int moveIndex;
    public static int evalDepth;
    public static int currentLevel;
    public static int level;
    public static OpeningBook currentMove;
    public static int[][] history;
    public static int difficulty2;
    public static String moveText;
    public static String lastText;
    public static String clockText;
    public static String debugLog;
    public static String blackText;
    public static boolean stopped;
    public static long scoreTotal;
    public static long bestTotal;
    public static int moveCount;
    public static int[] moveCodes;
    public static int[] moveEnds;
    public static int currentPly;
    public static int lastPly;
    public static long startTime;
    public static OpeningBook gameEngine;
    public static OpeningBook bookMove;
    public static String statusText;
    public static OpeningBook bestMove;
    public static boolean actionDone;
    public static byte originalSide;
    public static byte sideToMove2;
    public static int timeLimit;
    public static long frameCount;
    public static byte depth2;
    public static long elapsedTime;
    public static long bannerTime;
    public static long hintTime;
    public static long accumulated;
    public static boolean undone;
    public static boolean hasResult;
    public static long clockStart;
    public static boolean confirmPending;
    public static long elapsed2;
    public static int menuIndex2;
    public static byte variant;
    public static long lastCheckTime;
    public static int displayDelay;
    public static long lastElapsed;
    public static long savedElapsed;
    public static Image offscreen;
    public static Graphics graphics;
    public static boolean boardDirty;
    public static boolean moveReady;
    public static boolean drawMenu;
    public static int animPhase;
    public static boolean blinkOn;
    public static long lastPaintTime;
    public static long lastUpdate;
    public static boolean exitRequested;
    public static int moveDelay;
    public static boolean pendingMove;
    public static long lastMoveTime;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static long heldKey;
    public static int selectedIndex;
    public static int menuLevel;
    public static char[] notation;
    public static boolean keypadEnabled;
    public static boolean drawn;
    public static boolean loaded;
    public static int firstVisible;
    public static int cursorRow;
    public static int flashTimer;
    public static int cursorBlink;
    public static OpeningBook[] searchMoves;
    public static byte bitCode;
    public static byte cursorIndex;
    public static byte[][] menuData;
    public static boolean[][] disabledItems;
    public static byte choice;
    public static byte[] rawData;

    // Drops the oldest 20 plies from the move history buffers.
    private final void trimHistory() {
        computeTimeLeft(20);
        accumulated = bannerTime;
        hintTime = elapsedTime;
        // Copies indices 20..1019 down to 0..999, so each of these four arrays must hold at least
        // 1020 entries. currentPly, lastPly and currentLevel are then lowered by the same 20 so
        // they still point at the same plies.
        System.arraycopy(moveCodes, 20, moveCodes, 0, 1000);
        System.arraycopy(moveEnds, 20, moveEnds, 0, 1000);
        System.arraycopy(OpeningBook.scratchInts, 20, OpeningBook.scratchInts, 0, 1000);
        System.arraycopy(OpeningBook.scratchBytes, 20, OpeningBook.scratchBytes, 0, 1000);
        lastPly -= 20;
        currentPly -= 20;
        currentLevel -= 20;
    }

    /**
     * This starts the engine's reply only when the side that is not originalSide is to move,
     * nothing is animating or pending, and the view is on the newest ply. On success the move is
     * left in gameEngine, moveReady is set and screenState becomes 8.
     */
    public final void processTurn() {
        // In state 36 only the losing-search check runs, and only while no search is in progress
        // (canUndo false).
        if (screenState == 36) {
            if (!canUndo) {
                if (OpeningBook.isLosingSearch(sideToMove2)) {
                    level = 7;
                    updateStatusText();
                    screenState = 9;
                    lastCheckTime = System.currentTimeMillis();
                    moveMade = true;
                } else {
                    setMessageAndQuit(139, displayDelay, 2000, 7);
                }
            }
            return;
        }

        if (moveMade || exitRequested || drawing || screenState != 2) {
            return;
        }
        if (variant == 1 && !confirmPending) {
            return;
        }
        if (useAnimation || stopped || actionDone) {
            return;
        }
        // A move that is already waiting, or a view stepped back from the newest ply (lastPly !=
        // currentPly), blocks a new search.
        if (moveReady || lastPly != currentPly) {
            return;
        }
        if (sideToMove2 == originalSide || level != 0) {
            return;
        }

        curPly = 0;
        // With confirmPending, any depth above 1 becomes 2 and anything else becomes 1, so the
        // depth-0 branch below is never taken. The saved depth is restored once a move is found.
        int depth = searchDepth2;
        if (confirmPending) {
            searchDepth2 = searchDepth2 > 1 ? 2 : 1;
        }

        if (searchDepth2 == 0) {
            // canUndo is true only while the search runs. During that time keyPressed handles keys
            // at once, and makeMove raises abortSearch.
            canUndo = true;
            startSearch();
            canUndo = false;
            gameEngine.copyFrom(currentMove);
            if (screenState == 9) {
                return;
            }
        } else {
            canUndo = true;
            // The stored book move is cleared before the first reply of a confirmed game.
            if (OpeningBook.bookEnabled && confirmPending && lastPly == 1) {
                OpeningBook.bookMove = null;
            }
            gameEngine.copyFrom(getMove());
            canUndo = false;
            // A search interrupted through abortSearch gives no move. The flag is reset and the
            // turn is left for a later call.
            if (abortSearch) {
                abortSearch = false;
                return;
            }
        }

        if (confirmPending) {
            elapsed2 = clockStart;
            menuIndex2 = 0;
            searchDepth2 = depth;
        }
        hasResult = false;
        moveReady = true;
        screenState = 8;
    }

    // ============================================================
    // Animation pump
    // ============================================================

    public static final void pumpFrames() {
        // This keeps the display refreshing while replaying. It spins in 50 ms slices, repainting
        // each slice, while input is locked, a paint is pending, or screenState is 60, 61 or
        // 11..25. abortSearch ends the wait at once.
        if (!replaying) {
            return;
        }
        boolean wait = true;
        while (wait) {
            wait = false;
            while (keysLocked || actionDone || paintDone
                    || screenState == 60 || screenState == 61
                    || (screenState >= 11 && screenState <= 25)) {
                if (abortSearch) {
                    break;
                }
                Thread.yield();
                long start = System.currentTimeMillis();
                if (!hidden && !exitRequested) {
                    instance.repaint();
                }
                // This busy-waits instead of sleeping, yielding so that other threads still run.
                while (System.currentTimeMillis() - start < 50L) {
                    Thread.yield();
                }
            }

            if (abortSearch) {
                // wait is false here, so continue ends the outer loop. Because abortSearch stays
                // set, flushLog is skipped too.
                continue;
            }

            // Leaves the loop without waiting further until 50 calls have passed.
            if (lastUpdate < 50L) {
                lastUpdate++;
                continue;
            }

            // The first pass that gets this far only records a reference time. Later passes
            // repaint at most once per 100 ms and count each such repaint in frameCount.
            if (lastPaintTime == 0L) {
                lastPaintTime = System.currentTimeMillis();
                lastUpdate = 0L;
            } else {
                // clockStart is refreshed here, and processTurn copies it into elapsed2.
                clockStart = System.currentTimeMillis();
                lastUpdate = 0L;
                if (clockStart - lastPaintTime > 100L) {
                    frameCount++;
                    Thread.yield();
                    if (!exitRequested) {
                        instance.repaint();
                    }
                    lastPaintTime = clockStart;
                }
            }

            // A paint or screen state that still needs frames sends the loop back to waiting.
            if (!abortSearch && (paintDone || screenState == 60 || screenState == 61
                    || screenState >= 11 && screenState <= 25)) {
                wait = true;
            }
        }

        // flushLog runs only when the pump ends without abortSearch and rawData is unset.
        if (!abortSearch && rawData == null) {
            flushLog();
        }
    }

    // Draws a help page whose text is split into '%'-separated segments.
    public final void drawDialog(int dialog) {
        // The string must hold at least three '%'. Text before the first one is not drawn, the
        // second segment is the centred heading, and the rest alternate between two columns around
        // x. With fewer separators, substring receives -1 and throws
        // StringIndexOutOfBoundsException.
        int segment = 0;
        graphics.setColor(0xFF00002E);
        graphics.setClip(0, 0, 130, 130);
        graphics.fillRect(0, 0, 130, 130);
        drawFrame();
        boardSprite.selectImage(0);
        boardSprite.drawSegment(graphics, getString(53), 65, 2, 1);
        // dialog + helpPage picks the string, so consecutive help pages use consecutive string
        // ids.
        clockText = getString(dialog + helpPage);
        int y = 16;
        int x = 45;
        if (helpPage != 0) {
            x = 25;
        }
        int separator = clockText.indexOf('%');
        clockText.substring(0, separator);
        String rest = clockText.substring(separator + 1);
        separator = rest.indexOf('%');
        String text = rest.substring(0, separator);
        rest = rest.substring(separator + 1);
        textRenderer.selectImage(0);
        boardSprite.drawSegment(graphics, text, 65, 16, 1);
        y += 16;
        separator = rest.indexOf('%');
        while (true) {
            // Even segments are drawn with alignment 8 at x, odd ones with alignment 4 at x+8. y
            // moves down only after an odd segment: 10 px if that segment is longer than 5 chars,
            // otherwise 8.
            text = rest.substring(0, separator);
            rest = rest.substring(separator + 1);
            textRenderer.selectImage(2);
            if ((segment & 1) == 0) {
                textRenderer.drawSegment(graphics, text, x, y, 8);
            } else {
                textRenderer.drawSegment(graphics, text, x + 8, y, 4);
            }
            separator = rest.indexOf('%');
            if ((segment & 1) == 1) {
                if (text.length() > 5) {
                    y += 10;
                } else {
                    y += 8;
                }
            }
            segment++;
            if (separator == -1) {
                break;
            }
        }
        // The text after the last '%' is drawn here, in the column its position gives.
        textRenderer.selectImage(2);
        if ((segment & 1) == 0) {
            textRenderer.drawSegment(graphics, rest, x, y, 8);
        } else {
            textRenderer.drawSegment(graphics, rest, x + 8, y, 4);
        }
        // Soft-key labels differ per page. Page 2 alone uses string 144 on the right; every other
        // page uses 129.
        if (helpPage == 0) {
            drawText(getString(62), 1, 122, 0, 1);
            drawText(getString(129), 128, 122, 8, 1);
        } else {
            if (helpPage == 2) {
                drawText(getString(130), 1, 122, 0, 1);
                drawText(getString(144), 128, 122, 8, 1);
            } else {
                drawText(getString(130), 1, 122, 0, 1);
                drawText(getString(129), 128, 122, 8, 1);
            }
        }
    }

    // ============================================================
    // ---- Helper utilities ----
    // ============================================================

    public static final int rowOf(int square) {
        // The board lives in a 12-wide array whose first playable cell is 26, and rows and columns
        // come out 1-based. Example: 26 gives row 1, column 1; 117 gives (117-26)/12+1 = 8 and 91
        // % 12 + 1 = 8.
        return (square - 26) / 12 + 1;
    }

    public static final int colOf(int square) {
        return (square - 26) % 12 + 1;
    }

    // ============================================================
    // Drawing methods
    // ============================================================

    public final void drawSquare(int square, int sourceSquare, int highlight) {
        // square is 0..63 in row*8+col order and is mapped into the 12-wide array. For example,
        // square 0 gives 120-12+2 = 110, and square 63 gives 120-96+2+7 = 33.
        int fromIndex = 0;
        if (square < 0) {
            return;
        }
        int row = square >> 3;
        int col = square % 8;
        int index = 120 - (row + 1) * 12 + 2 + col;
        // sourceSquare is one-based, so 0 means none. -1 forces the cell to be drawn with code 13,
        // which drawPiece skips.
        if (sourceSquare > 0) {
            sourceSquare--;
            fromIndex = 120 - ((sourceSquare >> 3) + 1) * 12 + 2 + sourceSquare % 8;
        } else {
            if (sourceSquare == -1) {
                fromIndex = -1;
            }
        }
        boolean marked = false;
        if (difficulty2 == 2 && board[index] != 13 && !stopped) {
            marked = containsRecentValue(index);
        } else if (difficulty2 == 1 && selectedIndex >= 0 && !stopped) {
            marked = hasEntry(squareToPixelY(selectedIndex), index);
        }
        // Cells holding 0 are never drawn; code 13 gives a bare square.
        if (board[index] == 0) {
            return;
        }
        int file = colOf(index) - 1;
        int rank = 7 - (rowOf(index) - 1);
        byte piece = board[index];
        if (fromIndex > 0) {
            piece = board[fromIndex];
        } else {
            if (fromIndex == -1) {
                piece = 13;
            }
        }
        int shade = 0;
        if ((file + rank) % 2 == 0) {
            graphics.setColor(0xFFFFFFFF);
        } else {
            graphics.setColor(0xFF444455);
        }
        if (!flipped) {
            graphics.fillRect(9 + 14 * file, 9 + 14 * rank, 14, 14);
        } else {
            graphics.fillRect(9 + 14 * (7 - file), 9 + 14 * (7 - rank), 14, 14);
        }
        if (marked) {
            if (!flipped) {
                drawCursor(9 + file * 14, 9 + rank * 14);
            } else {
                drawCursor(9 + (7 - file) * 14, 9 + (7 - rank) * 14);
            }
        }
        // Highlights are dropped after 10 s without a key press, when the keypad is off and
        // nothing is selected.
        if (!(System.currentTimeMillis() - lastMoveTime > 10000L && !keypadEnabled && selectedIndex == -1)) {
            if (highlight == 1) {
                if (selectedIndex == -1) {
                    graphics.setColor(0xFFFF0000);
                } else {
                    // MIDP setColor uses only the low 24 bits, so the zero top byte has no effect.
                    graphics.setColor(0x0029A721);
                }
                // The 13 px fill and outline leave a 1 px gap before the next square.
                if (selectedIndex != -1) {
                    if (!flipped) {
                        graphics.fillRect(9 + col * 14, 9 + row * 14, 13, 13);
                    } else {
                        graphics.fillRect(9 + (7 - col) * 14, 9 + (7 - row) * 14, 13, 13);
                    }
                } else {
                    drawSquareImage(col, row, flipped);
                }
                if (selectedIndex != -1) {
                    graphics.setColor(0);
                    if (!flipped) {
                        graphics.drawRect(9 + col * 14, 9 + row * 14, 13, 13);
                    } else {
                        graphics.drawRect(9 + (7 - col) * 14, 9 + (7 - row) * 14, 13, 13);
                    }
                }
            } else {
                if (highlight == 2) {
                    if (sideToMove2 == 0) {
                        graphics.setColor(0xFFFF0000);
                    } else {
                        graphics.setColor(0x000000FF);
                    }
                    if (!flipped) {
                        graphics.drawRect(9 + col * 14, 9 + row * 14, 13, 13);
                    } else {
                        graphics.drawRect(9 + (7 - col) * 14, 9 + (7 - row) * 14, 13, 13);
                    }
                }
            }
        }
        if (!flipped) {
            drawPiece(piece, 9 + file * 14, 9 + rank * 14);
        } else {
            drawPiece(piece, 9 + (7 - file) * 14, 9 + (7 - rank) * 14);
        }
        if (!useAnimation) {
            drawSquareLabels();
        }
    }

    public final void drawSquareImage(int col, int row, boolean flip) {
        if (!flip) {
            graphics.drawImage(backBuffer, 9 + col * 14, 9 + row * 14, 20);
        } else {
            graphics.drawImage(backBuffer, 9 + (7 - col) * 14, 9 + (7 - row) * 14, 20);
        }
    }

    // Odd piece codes use the first image, even ones the second; each pair maps to one frame.
    public final void drawPiece(int i, int j, int l) {
        // Codes 1..12 pair up (1-2, 3-4, ...). Both members of a pair draw the same frame, and any
        // other code is used as the frame number unchanged.
        if (i == 13) {
            return;
        }
        sprites[2].selectImage((i & 1) == 1 ? 0 : 1);
        switch (i) {
            case 1:
            case 2:
                i = 0;
                break;
            case 3:
            case 4:
                i = 3;
                break;
            case 5:
            case 6:
                i = 5;
                break;
            case 7:
            case 8:
                i = 1;
                break;
            case 9:
            case 10:
                i = 4;
                break;
            case 11:
            case 12:
                i = 2;
                break;
        }
        sprites[2].drawFrame(graphics, i, j, l, 0);
    }

    public final void drawCursor(int i, int j) {
        sprites[3].selectImage(difficulty2 == 1 ? 0 : 1);
        sprites[3].drawFrame(graphics, 0, i, j, 0);
    }

    public final void drawBoard() {
        int fileIndex = 0;
        int rankIndex = 0;
        int charIndex = 0;
        graphics.setColor(0xFF00002E);
        graphics.fillRect(0, 0, 130, 130);
        // The XOR with flipped swaps the two side indicators when the board is turned.
        sprites[4].drawFrame(graphics, sideToMove2 == 1 ^ flipped ? 0 : 1, 1, 55, 0);
        sprites[4].drawFrame(graphics, sideToMove2 == 0 ^ flipped ? 0 : 1, 1, 69, 0);
        if (moveSelected) {
            textRenderer.selectImage(2);
            String s = getString(162);
            // l advances twice per pass, so string 162 needs 16 chars. Even-indexed chars go along
            // the bottom edge and odd-indexed ones down the right edge.
            for (int l = 0; l < 16; l++) {
                textRenderer.drawSegment(graphics, "" + s.charAt(l), !flipped ? 12 + 7 * l : 12 + 7 * (14 - l), 122, 0);
                l++;
                textRenderer.drawSegment(graphics, "" + s.charAt(l), 122, flipped ? 117 - 7 * l : 5 + 7 * l, 0);
            }
        } else {
            textRenderer.selectImage(3);
            textRenderer.drawSegment(graphics, getString(24), 7, !flipped ? 1 : 123, 0);
            textRenderer.selectImage(2);
            textRenderer.drawSegment(graphics, getString(23), 7, !flipped ? 123 : 1, 0);
        }
        drawStatus();
        int file = 0;
        int x = 9;
        do {
            if (file >= 8) {
                break;
            }
            int rank = 0;
            int y = 9;
            do {
                if (rank >= 8) {
                    break;
                }
                if ((file + rank) % 2 == 0) {
                    graphics.setColor(0xFFFFFFFF);
                } else {
                    graphics.setColor(0xFF444455);
                }
                graphics.fillRect(x, y, 14, 14);
                rank++;
                y += 14;
            } while (true);
            file++;
            x += 14;
        } while (true);
        // This scans rows 1..8 of the 12-wide array across all 12 columns (row 1 covers 108..119,
        // row 8 covers 24..35). Cells holding 0 are skipped.
        int row = 1;
        do {
            if (row > 8) {
                break;
            }
            int column = 0;
            do {
                if (column > 11) {
                    break;
                }
                int index = 120 - row * 12 + column;
                byte piece;
                if ((piece = board[index]) != 0) {
                    int col = colOf(index) - 1;
                    int rowPos = 7 - (rowOf(index) - 1);
                    if (flipped) {
                        col = 7 - col;
                        rowPos = 7 - rowPos;
                    }
                    int marker = 0;
                    if (difficulty2 == 1 && hasEntry(squareToPixelY(selectedIndex), index) && !stopped) {
                        drawCursor(9 + col * 14, 9 + rowPos * 14);
                    }
                    if (piece != 13) {
                        if (difficulty2 == 2 && containsRecentValue(index) && !stopped && !useAnimation) {
                            drawCursor(9 + col * 14, 9 + rowPos * 14);
                        }
                        drawPiece(piece, 9 + col * 14, 9 + rowPos * 14);
                    }
                }
                column++;
            } while (true);
            row++;
        } while (true);
        graphics.setColor(0xFF000000);
        graphics.drawRect(8, 8, 113, 113);
        if (useAnimation) {
            drawHighlights();
        }
        if (drawMenu) {
            blink();
            animPhase += 4;
            blinkOn = false;
        } else if (boardDirty) {
            graphics.setColor(0xFF00002E);
            graphics.fillRect(0, 88, 7, 35);
            boardDirty = false;
        }
        // The previous ply's move is marked in a colour chosen by the side to move.
        if (currentPly > 0 && !stopped && (variant != 0 || sideToMove2 == originalSide) && animate) {
            OpeningBook.highlightSquare(moveCodes[currentPly - 1], sideToMove2 == 0 ? 255 : 0xFFFF0000);
        }
        // The small triangle at the lower left is drawn in every state except 29 and 4, and not
        // while confirmPending.
        if (!confirmPending && screenState != 29 && screenState != 4) {
            graphics.setColor(0x00FF0000);
            graphics.drawLine(1, 123, 5, 123);
            graphics.drawLine(2, 124, 4, 124);
            graphics.drawLine(3, 125, 3, 125);
        }
    }

    private final void makeMove() {
        // A move made while a search runs (canUndo) tells that search to stop.
        if (canUndo) {
            abortSearch = true;
        }
        makeMove2(bestMove);
        generateMoves(!stopped && !useAnimation);
        playMusic(5);
        moveText = "" + statusText;
        if (!stopped) {
            moveText = "" + OpeningBook.decorateMove(moveText, bestMove);
        }
        // flags 1..12 index pieceCounts; 0 and 13 count nothing.
        if (bestMove.flags != 13 && bestMove.flags != 0) {
            pieceCounts[bestMove.flags - 1]++;
            playMusic(0);
        }
        bookMove = bestMove;
        if (sideToMove2 == 0) {
            debugLog = moveText;
        } else {
            blackText = moveText;
        }
        moveCodes[currentPly] = packMove(bestMove);
        // When the move is made from an earlier ply, timing restarts from that ply's stored end
        // time. Later plies are dropped by lastPly = currentPly below.
        if (currentPly != lastPly) {
            if (currentPly > 0) {
                lastElapsed = moveEnds[currentPly - 1];
            } else if (!stopped) {
                lastElapsed = 0L;
            }
            savedElapsed = lastElapsed;
        }
        updateTimer();
        currentPly++;
        // The ply is incremented first, so evalDepth is stored in the new ply's slot.
        OpeningBook.scratchBytes[currentPly] = (byte) evalDepth;
        lastPly = currentPly;
        statusText = "";
        drawn = false;
        if (stopped) {
            if (moveText.compareTo(lastText) == 0) {
                screenState = 27;
                playMusic(6);
                // Example: elapsedTime 25000 and moveCount 1 give 1000 - 250 - 300 = 450. The
                // floor below keeps the score at 100 or more.
                scoreTotal = 1000L - elapsedTime / 100L - moveCount * 300;
                if (scoreTotal < 100L) {
                    scoreTotal = 100L;
                }
                bestTotal += scoreTotal;
            } else {
                playMusic(4);
                pauseTimer();
                screenState = 28;
                cursorBlink = 0;
            }
        } else {
            // This keeps lastPly below 1000, so later writes to moveCodes and scratchBytes stay
            // inside the range that trimHistory shifts.
            if (lastPly >= 1000) {
                trimHistory();
            }
            if (variant == 1) {
                toggleTurn();
            }
            // The side to move flips on both paths. When updateStatusText returns true, the flip
            // happens before the early return.
            if (updateStatusText()) {
                lastCheckTime = System.currentTimeMillis();
                screenState = 9;
                moveMade = true;
                selectedIndex = -1;
                sideToMove2 = (byte) ((sideToMove2 + 1) % 2);
                return;
            }
            OpeningBook.pickBookMove(bookMove);
            selectedIndex = -1;
            sideToMove2 = (byte) ((sideToMove2 + 1) % 2);
            if (isKingInCheck()) {
                setMessageAndQuit(84, displayDelay, 2000, 7);
                playMusic(1);
            } else {
                screenState = 7;
            }
            OpeningBook.computeBookStats();
        }
    }

    private final void scrollUp(int _lines) {
        needsFullRepaint = true;
        // firstVisible is the first item shown and cursorRow is the cursor's row in the window.
        // The window scrolls back only while the cursor is in its upper half.
        if (firstVisible == 0 && cursorRow >= 0) {
            if (cursorRow > 0) {
                cursorRow--;
                return;
            }
        } else if (firstVisible > 0 && cursorRow <= _lines / 2) {
            firstVisible--;
        } else if (cursorRow > 0) {
            cursorRow--;
        }
        if (cursorBlink > 1 && cursorBlink <= 5 && firstVisible == 0) {
            if (cursorRow == 0 || cursorRow == -1) {
                cursorBlink--;
            }
        }
    }

    private final void scrollDown(int _lines) {
        needsFullRepaint = true;
        // Setting -1 here makes the step below land on row 0 when firstVisible is 0.
        if (cursorBlink == menuLevel - 1) {
            cursorRow = -1;
        }
        if (++cursorBlink >= menuLevel) {
            cursorBlink = menuLevel;
            if (firstVisible != 0 || cursorRow >= _lines / 2) {
                // At the end of the list, or when every item fits, the cursor moves instead of the
                // window.
                if (firstVisible + _lines == flashTimer || flashTimer <= _lines) {
                    if (cursorRow < _lines - 1 && cursorRow < flashTimer - 1) {
                        cursorRow++;
                    }
                } else {
                    firstVisible++;
                }
            } else {
                if (cursorRow < flashTimer - 1) {
                    cursorRow++;
                }
            }
        }
    }

    private final void handleNavigation(int arrowCode) {
        // Pages 0, 2, 4 and 5 form a cycle. This method steps 0→5→4→2→0 and handleNavigationAlt
        // goes the other way, except where an item on page 1, 3, 4 or 5 takes the key itself.
        switch (bitCode) {
            case 0: 
                setLevel(5); 
                break;
            case 1: 
                handleKey(arrowCode); 
                break;
            case 2: 
                setLevel(0); 
                break;
            case 3:
                if ((cursorIndex == 1 || cursorIndex == 2) && (arrowCode == 64 || arrowCode == 8)) {
                    handleKey(arrowCode);
                }
                break;
            case 4:
                if (cursorIndex == 0) setLevel(2); else handleKey(arrowCode);
                break;
            case 5:
                if ((cursorIndex == 2 || cursorIndex == 3) && (arrowCode == 64 || arrowCode == 8)) {
                    handleKey(arrowCode);
                } else {
                    setLevel(4);
                }
                break;
        }
        needsFullRepaint = true;
    }

    private final void handleNavigationAlt(int arrowCode) {
        switch (bitCode) {
            case 0: 
                setLevel(2); 
                break;
            case 1: 
                handleKey(arrowCode); 
                break;
            case 2: 
                setLevel(4); 
                break;
            case 3:
                if ((cursorIndex == 1 || cursorIndex == 2) && arrowCode == 16) {
                    handleKey(arrowCode);
                }
                break;
            case 4:
                if (cursorIndex == 0) setLevel(5); else handleKey(arrowCode);
                break;
            case 5:
                if ((cursorIndex == 2 || cursorIndex == 3) && arrowCode == 16) {
                    handleKey(arrowCode);
                } else {
                    setLevel(0);
                }
                break;
        }
        needsFullRepaint = true;
    }

    private final void selectPrevSquare() {
        // At least one item on the page must be enabled, or this loop never ends. The index wraps
        // at both ends.
        do {
            cursorIndex--;
            if (cursorIndex < 0) cursorIndex = (byte) (menuData[bitCode].length - 1);
        } while (disabledItems[bitCode][cursorIndex]);
        needsFullRepaint = true;
    }

    private final void selectNextSquare() {
        do {
            cursorIndex++;
            if (cursorIndex >= menuData[bitCode].length) cursorIndex = 0;
        } while (disabledItems[bitCode][cursorIndex]);
        needsFullRepaint = true;
    }

    public final void keyPressed(int keyCode) {
        lastMoveTime = System.currentTimeMillis();

        // Screen -3 accepts only keys -4 and -1: -1 sets depth2 to 2, and -4 sets it to 0.
        if (screenState == -3) {
            if (keyCode == -4 || keyCode == -1) {
                depth2 = (byte) (keyCode == -1 ? 2 : 0);
                screenState = -4;
                playMusic(8);
            }
            return;
        } else if (screenState == -7) {
            if (keyCode == -4) {
                screenState = 0;
            } else if (keyCode == -1) {
                screenState = 2;
            }
            return;
        } else if (screenState == 36) {
            if (keyCode == -4 || keyCode == -26 || keyCode == 0x20000) {
                hasResult = true;
            }
            return;
        } else if (canUndo) {
            handleKeyInput(keyCode);
        } else {
            moveDelay = keyCode;
            pendingMove = true;
        }

        // 50, 52, 54 and 56 are the codes of keys '2', '4', '6' and '8'. They set the same held
        // flags as the negative direction codes.
        switch (keyCode) {
            case -62:
            case 54:
                rightHeld = true;
                heldKey = 1L;
                break;
            case -61:
            case 52:
                leftHeld = true;
                heldKey = 1L;
                break;
            case -60:
            case 56:
                heldKey = 1L;
                downHeld = true;
                break;
            case -59:
            case 50:
                upHeld = true;
                heldKey = 1L;
                break;
        }

        // Game-action key states: up, down, left, right.
        int diagFlag;
        if (((diagFlag = getKeyStates()) & 2) != 0) {
            upHeld = true;
            heldKey = 1L;
        }
        if ((diagFlag & 0x40) != 0) {
            downHeld = true;
            heldKey = 1L;
        }
        if ((diagFlag & 4) != 0) {
            leftHeld = true;
            heldKey = 1L;
        }
        if ((diagFlag & 0x20) != 0) {
            rightHeld = true;
            heldKey = 1L;
        }
    }
}
