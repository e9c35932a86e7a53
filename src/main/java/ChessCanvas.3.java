import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ChessCanvas extends GameCanvas implements Runnable {

    public static Random random = new Random();
    public Image backBuffer;
    public static BitmapFont[] sprites;
    public static BitmapFont textRenderer;
    public static BitmapFont boardSprite;
    public static BitmapFont bigFont;
    public static BitmapFont cursorSprite;
    public static BitmapFont buttonSprite;
    public static boolean paused, keysLocked, canPlay, paused2, dirty2;
    public boolean hasStarted = false, messagePending = false;
    public static int[] introLengths, levelData;
    public static InputStream dataStream;
    public static boolean checkState, drawing, animating2, animate, canUndo, animating, busy;
    public static int stepIndex;
    public static boolean dragging, aborted2, paintDone, flipped, arrowBlink;
    public static boolean needsFullRepaint;
    public static int moveKind, loadIndex, cellIndex, screenState, nextState;
    public static boolean dirty;
    public static int[] moveList2, scores;
    public static int difficulty;
    public static int[][] attackMap;
    public static OpeningBook[] alphaNodes;
    public static int phase, currentMode;
    public static int difficulty3, currentLevel, level;
    public static OpeningBook boardState;
    public static int[][] zobristPieces;
    public static int[] colorTable;
    public static int castlingRights;
    public static String blankText, labelB, clockText, firstRecord, blackLabel;
    public static boolean busy2;
    public static byte colorCode;
    public static long scoreTotal, bestTotal, endTime;
    public static int[] moveHistory;
    public static int errorCount, lastPly;
    public static OpeningBook gameEngine, lastEntry, bestMove;
    public static boolean actionDone;
    public static byte castleFlag, sideToMove2;
    public static int cursorSquare;
    public static long startTime, gameClock, clockStart;
    public static boolean confirmPending;
    public static long elapsed2;
    public static int menuIndex2;
    public static long lastCheckTime;
    public static int displayDelay, maxWidth;
    public static long lastElapsed, accumulated;
    public static Image boardImage;
    public static Graphics graphics;
    public static boolean boardDirty;
    public static int lastSound;
    public static boolean confirming;
    public static boolean blinking;
    public static int animPhase;
    public static boolean blinkOn;
    public static long lastMoveTime;
    public static boolean dirtyList;
    public static int menuLevel;
    public static char[] nameBuffer;
    public static String currentName;
    public static int inputLength;
    public static boolean drawn;
    public static boolean isTurn;
    public static int firstVisible, cursorRow, flashTimer, cursorBlink;
    public static byte[][] nameBlocks;
    public static int[] codes;
    public static int blinkTimer;
    public static OpeningBook[] moveBuffer;

    public static int[][] levelInfo;

    private static byte[] boardData;
    public static boolean[][] disabledItems;
    public static byte currentOption;
    public static int difficulty4;
    public static int alphaBound;
    public static byte[][] boardRows, boardCols, boardMeta;
    public static byte[] labelA, frameBuffer, labelC, labelD;
    public static int pageIndex, levelScore;
    public static byte[] levelMap;
    public static int entryCount;
    public static byte[][] animFrames;
    public static short[] animDelays;

    /**
     * Advances the screen state machine by one frame and draws into boardImage. screenState picks
     * the branch. Most branches redraw their static content only while needsFullRepaint is set,
     * then clear it. Any change of screenState during the frame sets needsFullRepaint again at the
     * end, so the next state always starts with a full redraw.
     */
    public final void paintFrame() {
        // A call made while a frame is still being drawn returns at once instead of drawing over
        // it.
        if (drawing) {
            return;
        }

        drawing = true;
        graphics = boardImage.getGraphics();

        if (graphics == null) {
            return;
        }

        // All drawing below assumes a 130x130 area.
        graphics.setClip(0, 0, 130, 130);
        // Keeps the state as it was on entry, so the end of the method can tell whether a
        // transition happened.
        int temp = screenState;

        switch (screenState) {
            case -9: { // name entry
                if (needsFullRepaint) {
                    drawFrame();
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, getString(59), 65, 3, Graphics.HCENTER);
                    if (flashTimer > 0) {
                        drawText(getString(61), 65, 48, Graphics.HCENTER, (cursorBlink == 2) ? 3 : 1);
                        drawItemList(19, 56, 92, 44, 63, 93, true, true);
                    }
                    drawItemList(19, 33, 92, 12, 44, 44, true, true);
                    textRenderer.selectImage(2);
                    textRenderer.drawSegment(graphics, currentName, 27, 35, 0);
                    // The left softkey label depends on whether any name text has been typed. The
                    // right label uses style 4 while the name is empty.
                    if (inputLength > 0) {
                        drawText(getString(132), 1, 122, 0, 1);
                    } else {
                        drawText(getString(62), 1, 122, 0, 1);
                    }
                    drawText(getString(63), 128, 122, 8, (inputLength > 0) ? 1 : 4);
                    needsFullRepaint = false;
                }
                // blinking text cursor
                if ((blinkTimer % 5) == 0) {
                    graphics.setColor(0xffaa00);
                } else {
                    graphics.setColor(0x024ffd);
                }
                graphics.fillRect(28 + matchTypedText(), 35, 2, 7);
                if (blinkTimer > 1000) {
                    blinkTimer = 0;
                } else {
                    blinkTimer++;
                }
                break;
            }
            case -8: {
                // lastSound counts frames here. drawPhase runs for 73 frames, then the counter is
                // reset and loading starts at state -5.
                if (lastSound < 73) {
                    drawPhase();
                    lastSound++;
                } else {
                    lastSound = 0;
                    screenState = -5;
                }
                break;
            }
            case -7: {
                if (needsFullRepaint) {
                    drawFrame();
                    boardSprite.selectImage(0);
                    boardSprite.drawLines(graphics, getString(332), 65, 65, Graphics.HCENTER);
                    textRenderer.selectImage(0);
                    textRenderer.drawSegment(graphics, getString(334), 1, 122, 0);
                    textRenderer.drawSegment(graphics, getString(333), 129, 122, 8);
                    needsFullRepaint = false;
                }
                break;
            } // case -7
            case -5: { // loading
                // Loading is done one step per frame, so the progress bar is painted between
                // steps. The order matters. Steps 0 to 2 read three fonts one after another from
                // dataStream (8, 2 and 1 images), and the stream is closed only after the last of
                // them.
                switch (loadIndex) {
                    case 0:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 130, 130);
                        bigFont.drawFrame(graphics, 0, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.setColor(0xffffff);
                        graphics.drawRect(14, 93, 101, 7);
                        textRenderer = new BitmapFont();
                        textRenderer.loadImages(dataStream, introLengths, 8);
                        break;
                    case 1:
                        boardSprite = new BitmapFont();
                        boardSprite.loadImages(dataStream, introLengths, 2);
                        break;
                    case 2:
                        buttonSprite = new BitmapFont();
                        buttonSprite.loadImages(dataStream, introLengths, 1);
                        buttonSprite.frameCount = 4;
                        closeStream();
                        break;
                    case 3:
                        // If cursor.png cannot be read, the IOException is dropped and backBuffer
                        // keeps whatever it held before.
                        try {
                            backBuffer = Image.createImage("/cursor.png");
                        } catch (IOException e) {
                        }
                        break;
                    case 4:
                        loadSpriteData();
                        break;
                    case 5:
                        OpeningBook.syncSettings(false);
                        initTables();
                        break;
                    case 6:
                        OpeningBook.loadBook();
                        break;
                    case 7:
                        loadData();
                        break;
                    case 8:
                        initBoard();
                        loadBoard(boardData);
                        break;
                    case 9:
                        setLevel(0);
                        castleFlag = 0;
                        resetCursor(castleFlag);
                        loadRecords(0);
                        break;
                    case 10:
                        // flashTimer serves as the record count here, the same way it bounds the
                        // nameBlocks scan in state 18. With no records, a default record is saved
                        // first and isTurn is set. In that case the board is built from boardData
                        // rather than loaded from record 1.
                        if (flashTimer == 0) {
                            saveRecord(true, 1, getString(87));
                            isTurn = true;
                        }
                        if (flashTimer < 1 || isTurn) {
                            setupBoard(boardData);
                        } else {
                            loadRecord(1);
                        }
                        // bigFont is drawn only in loading step 0 in this method. Both references
                        // are cleared once loading finishes.
                        bigFont = null;
                        cursorSprite = null;
                        lastCheckTime = System.currentTimeMillis();
                        screenState = -2;
                        // lastSound is reused as a frame counter. It must start at 0 for the
                        // 30-frame splash in state -2.
                        lastSound = 0;
                        break;
                }
                // progress bar
                if (loadIndex < 10) {
                    graphics.setColor(0xff8800);
                    graphics.fillRect(15, 94, (loadIndex + 1) * 10, 6);
                    loadIndex++;
                }
                break;
            }
            case -4: {
                if (sprites[0] != null) {
                    sprites[0].drawFrame(graphics, 0, 0, 0, 0);
                }
                // Toggles the red corner arrow every 500 ms.
                if (System.currentTimeMillis() - lastCheckTime > 500) {
                    lastCheckTime = System.currentTimeMillis();
                    arrowBlink = !arrowBlink;
                }
                if (arrowBlink) {
                    graphics.setColor(0xff0000);
                    graphics.fillTriangle(123, 123, 129, 123, 126, 126);
                }
                break;
            }
            case -3: {
                if (needsFullRepaint) {
                    drawFrame();
                    boardSprite.selectImage(0);
                    boardSprite.drawLines(graphics, getString(335), 65, 65, Graphics.HCENTER);
                    textRenderer.selectImage(0);
                    textRenderer.drawSegment(graphics, getString(334), 1, 122, 0);
                    textRenderer.drawSegment(graphics, getString(333), 129, 122, 8);
                    needsFullRepaint = false;
                }
                break;
            }
            case -2: { // splash screen
                // The splash is drawn once and held for 30 frames before state -3.
                if (lastSound < 30) {
                    if (needsFullRepaint) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 130, 130);
                        graphics.fillRect(0, 0, 130, 130);
                        textRenderer.selectImage(2);
                        OpeningBook.drawText(getString(140), 65, 25, 10, 1);
                        needsFullRepaint = false;
                    }
                    lastSound++;
                } else {
                    screenState = -3;
                }
                break;
            } // case -2
            case 12: { // timed message
                // maxWidth is used as the display time in milliseconds. Drawing the board on the
                // way out removes the dialog.
                if (System.currentTimeMillis() - lastCheckTime > maxWidth) {
                    drawBoard();
                    screenState = nextState;
                } else if (needsFullRepaint) {
                    drawBoard();
                    drawDialog(clockText, 40);
                    needsFullRepaint = false;
                }
                break;
            } // case 12
            case 2: { // draw status
                if (actionDone) {
                    drawOptions();
                } else {
                    arrowBlink = false;
                    // Moves on to state 4 only when no search, quiz, or pending work flag is set
                    // and canPlay is true.
                    if (!aborted2 && !busy && canPlay && !dirty2 && !busy2 && !aborted2) {
                        screenState = 4;
                    }
                    // 0 means the game time has not started. It is set only once.
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    drawStatus();
                    // Highlights are drawn only while sideToMove2 equals castleFlag, or after
                    // aborted2, and never while busy.
                    if ((sideToMove2 == castleFlag || aborted2) && !busy) {
                        drawHighlights();
                    }
                    if (blinking) {
                        // blink() runs on every fifth frame, at animPhase 0, 5, ... 40, so 9 times
                        // in all. After that, blinking stops, and a pending boardDirty clears the
                        // 7x35 strip at x 0, y 88 once.
                        if ((animPhase % 5) == 0) {
                            blink();
                        }
                        animPhase++;
                    }
                    if (animPhase >= 41) {
                        blinking = false;
                        blinkOn = true;
                        if (boardDirty) {
                            graphics.setColor(0x00002e);
                            graphics.fillRect(0, 88, 7, 35);
                            boardDirty = false;
                        }
                    }
                }
                if (dragging) {
                    drawDialog(getString(146), 40);
                }
                break;
            } // case 2
            case 4: { // draw board
                if (needsFullRepaint) {
                    drawBoard();
                    drawMenu();
                    needsFullRepaint = false;
                }
                break;
            } // case 4
            case 6: {
                // codes maps a visible list row to a record number. With paintDone, the list
                // position itself is passed to loadGame instead.
                if (canUndo) {
                    animating = true;
                }
                if (!paintDone) {
                    loadRecord(codes[firstVisible + cursorRow]);
                    if (!busy2) {
                        screenState = 14;
                        dirty = true;
                    }
                } else {
                    loadGame(firstVisible + cursorRow);
                    screenState = 50;
                }
                dirty = true;
                break;
            } // case 6
            case 7: { // check hints
                drawBoard();
                // The pending hint is moved into clockText and cleared, so it is shown only once.
                if (OpeningBook.hintText != "") {
                    clockText = OpeningBook.hintText;
                    OpeningBook.hintText = "";
                    setMessageAndQuit(-1, displayDelay, 3000, 7);
                } else if (confirmPending) {
                    drawDialog(getString(119), 40);
                    screenState = 2;
                } else {
                    screenState = 2;
                }
                break;
            } // case 7
            case 29: {
                if (menuIndex2 < 6) {
                    // A move is made only once clockStart is more than 1500 ahead of elapsed2.
                    // After menuIndex2 reaches 6, the result screen (state 32) is shown instead,
                    // with scoreTotal reset.
                    if (clockStart - elapsed2 > 1500) {
                        makeMove(bestMove);
                    }
                } else {
                    screenState = 32;
                    playMusic(4);
                    scoreTotal = 0;
                }
                break;
            } // case 29
            case 8: {
                // The else branch, which goes straight to state 9, is taken only when
                // updateStatusText() and isLegalMove() both return true. Because of
                // short-circuiting, isLegalMove is called only when updateStatusText() returned
                // true.
                if (!updateStatusText() || !isLegalMove(gameEngine, boardState)) {

                    if (confirmPending) {
                        if (menuIndex2 < 6) {
                            // The same wait as state 29, but with a 500 gap.
                            if (clockStart - elapsed2 > 500) {
                                makeMove(gameEngine);
                            }
                        } else {
                            restoreState();
                        }
                    } else {
                        // Order matters. The move is applied first, then kept in lastEntry, then
                        // moves are generated for the resulting position. The notation strings are
                        // built before sideToMove2 flips, so they are filed under the side that
                        // moved.
                        makeMove2(gameEngine);
                        lastEntry = gameEngine;
                        generateMoves(true);

                        playMusic(5);
                        // flags values 1 to 12 count one more of that kind in moveList2[flags -
                        // 1]. For example, flags 5 increments moveList2[4]. Values 0 and 13 are
                        // not counted. State 11 shows these same 12 counters.
                        if (gameEngine.flags != 13 && gameEngine.flags != 0) {
                            moveList2[gameEngine.flags - 1]++;
                            playMusic(0);
                        }

                        blankText = "" + OpeningBook.toNotation(gameEngine);
                        blankText = "" + OpeningBook.decorateMove(blankText, gameEngine);
                        if (sideToMove2 == 0) {
                            firstRecord = blankText;
                        } else {
                            blackLabel = blankText;
                        }
                        labelB = blankText;

                        // The move goes into moveHistory at the old count, and difficulty3 goes
                        // into scratchBytes at the new one. For example, the first move fills
                        // moveHistory[0] and scratchBytes[1].
                        moveHistory[errorCount] = packMove(gameEngine);
                        errorCount++;
                        lastPly++;

                        OpeningBook.scratchBytes[errorCount] = (byte) difficulty3;
                        updateTimer();
                        // Toggles between 0 and 1.
                        sideToMove2 = (byte) ((sideToMove2 + 1) % 2);
                        OpeningBook.computeBookStats();
                        lastMoveTime = System.currentTimeMillis();
                        // updateStatusText() is asked again after the move. When it returns true,
                        // the board stays up for 1500 ms in state 9, and busy blocks the switch to
                        // state 4 in state 2.
                        if (updateStatusText()) {
                            lastCheckTime = System.currentTimeMillis();
                            screenState = 9;
                            busy = true;
                        } else {
                            if (isKingInCheck()) {
                                playMusic(1);
                                setMessageAndQuit(84, displayDelay, 2000, 7);
                            } else if (!actionDone) {
                                screenState = 7;
                            } else {
                                screenState = 2;
                            }
                            confirming = false;
                        }
                    }
                } else {
                    lastCheckTime = System.currentTimeMillis();
                    screenState = 9;
                    busy = true;
                }
                break;
            } // case 8
            case 9: {
                // The board is shown for 1500 ms before the dialog appears. measureText must run
                // first because it sets BitmapFont.textWidth, which centres the dialog. For
                // example, a width of 70 gives x = (130 - 70) / 2 = 30.
                if (System.currentTimeMillis() - lastCheckTime < 1500) {
                    drawBoard();
                } else {
                    textRenderer.measureText(clockText);
                    drawDialog(clockText, (130 - BitmapFont.textWidth) / 2);
                    screenState = 74;
                    lastCheckTime = System.currentTimeMillis();
                    playMusic(moveKind);
                }
                break;
            } // case 9
            case 10: {
                if (needsFullRepaint) {
                    loadBoardDisplay();
                    needsFullRepaint = false;
                }
                break;
            } // case 10
            case 11: {
                if (needsFullRepaint) {
                    drawFrame();
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, getString(72), 65, 3, Graphics.HCENTER);
                    textRenderer.selectImage(2);
                    textRenderer.drawSegment(graphics, getString(73), 65, 27, Graphics.HCENTER);
                    textRenderer.drawSegment(graphics, getString(74), 65, 68, Graphics.HCENTER);
                    drawText(getString(62), 1, 122, 0, 1);
                    textRenderer.selectImage(0);
                    // Lays the 12 counters out in 6 columns 18 pixels apart, with column =
                    // pieceIndex >> 1. Odd indices go on the upper row (y 48) and even indices on
                    // the lower row (y 89). For example, index 3 is drawn at x 31, y 48. A count
                    // is printed only when it is above 1, just above the piece.
                    for (int pieceIndex = 0; pieceIndex < 12; pieceIndex++) {
                        if (moveList2[pieceIndex] > 0) {
                            if (moveList2[pieceIndex] > 1) {
                                textRenderer.drawSegment(graphics, moveList2[pieceIndex] + "x",
                                        15 + 18 * (pieceIndex >> 1), 39 + (1 - (pieceIndex & 1)) * 41, 0);
                            }
                            // The piece number is pieceIndex + 1, which matches the flags
                            // numbering used when the counters are filled in state 8.
                            drawPiece(pieceIndex + 1, 13 + 18 * (pieceIndex >> 1), 48 + (1 - (pieceIndex & 1)) * 41);
                        }
                    }
                    needsFullRepaint = false;
                }
                break;
            } // case 11
            case 13:
            case 14: {
                if (screenState == 13) {
                    setMessageAndQuit(65, displayDelay, 2000, 7);
                } else {
                    setMessageAndQuit(66, displayDelay, 2000, 7);
                }
                break;
            } // case 14
            case 15: {
                // dirty marks the first pass through this state. On it, the message returns to
                // state 15 only when flashTimer is above 1.
                if (dirty) {
                    lastCheckTime = System.currentTimeMillis();
                    if (flashTimer > 1) {
                        setMessage(67, displayDelay, 1300, 15);
                    } else {
                        setMessage(67, displayDelay, 1300, 7);
                    }
                    dirty = false;
                } else if (System.currentTimeMillis() - lastCheckTime > 1000) {
                    loadRecords(3);
                    if (flashTimer <= 0) {
                        menuLevel = 1;
                        screenState = 2;
                        actionDone = true;
                        setLevel(0);
                    } else {
                        cursorBlink = 1;
                        firstVisible = 0;
                        cursorRow = 0;
                        screenState = 23;
                        needsFullRepaint = true;
                    }
                }
                break;
            } // case 15
            case 16: {
                if (needsFullRepaint) {
                    drawFrame();
                    boardSprite.selectImage(0);
                    if (paintDone) {
                        boardSprite.drawSegment(graphics, getString(56), 65, 3, Graphics.HCENTER);
                    } else {
                        boardSprite.drawSegment(graphics, getString(64), 65, 3, Graphics.HCENTER);
                    }
                    if (!paintDone) {
                        drawItemList(18, 33, 92, 43, 39, 69, true, true);
                    } else {
                        drawItemList(8, 33, 110, 43, 39, 69, true, true);
                    }
                    drawText(getString(62), 1, 122, 0, 1);
                    drawText(getString(63), 128, 122, 8, 1);
                    if (dragging) {
                        drawDialog(getString(146), 40);
                    }
                    needsFullRepaint = true;
                }
                if (hasStarted) {
                    if (canUndo) {
                        animating = true;
                    }
                    if (!paintDone) {
                        // Same selection rule as state 6. busy2 keeps the state from switching to
                        // 14 after loadRecord.
                        loadRecord(codes[firstVisible + cursorRow]);
                        if (!busy2) {
                            screenState = 14;
                            dirty = true;
                        }
                    } else {
                        loadGame(firstVisible + cursorRow);
                        screenState = 50;
                    }
                    dirty = true;
                    hasStarted = false;
                }
                break;
            } // case 16
            case 17: {
                if (keysLocked) {
                    hasStarted = true;
                    loadGameData();
                } else {
                    loadRecords(0);
                }
                cursorBlink = 1;
                firstVisible = 0;
                cursorRow = 0;
                menuLevel = 1;
                screenState = 16;
                hasStarted = false;
                break;
            } // case 17
            case 18: { // pick a free default file name
                int fileCount = 1;
                int fileIndex;
                loadRecords(busy2 ? 2 : 1);
                String fileName;

                // Tries GAME.1, GAME.2, and so on (QUIZ.n when busy2) until no existing record
                // name matches, ignoring case. For example, if records are named GAME.1 and
                // game.2, the result is GAME.3. The loop always ends, because only flashTimer
                // names are compared.
                do {
                    fileName = (busy2 ? "QUIZ." : "GAME.") + fileCount;
                    fileIndex = -1;
                    for (int i = 0; i < flashTimer; i++) {
                        if (bytesToString(nameBlocks[i]).toLowerCase().compareTo(
                                fileName.toLowerCase()) == 0) {
                            fileIndex = i;
                            break;
                        }
                    }
                    fileCount++;
                } while (fileIndex >= 0);

                currentName = fileName;
                for (int i = 0; i < fileName.length(); i++) {
                    nameBuffer[i] = fileName.charAt(i);
                }
                // nameBuffer is terminated with '\0' after the name. It must therefore hold at
                // least one char more than the name.
                nameBuffer[fileName.length()] = '\0';

                inputLength = fileName.length();
                firstVisible = 0;
                cursorRow = 0;
                menuLevel = 2;

                // With fewer than 10 records, the new name can be edited directly. At 10 or more,
                // message 159 is shown for 3 seconds in state 124 before the name menu opens with
                // an empty name and cursorBlink 2.
                if (flashTimer < 10) {
                    cursorBlink = 1;
                    screenState = 19;
                } else {
                    cursorBlink = 2;
                    clockText = getString(159);
                    screenState = 124;
                    nextState = 19;
                    lastCheckTime = System.currentTimeMillis();
                    currentName = "";
                }
                break;
            } // case 18
            case 19: { // name menu
                if (needsFullRepaint) {
                    drawFrame();
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, getString(59), 65, 3, Graphics.HCENTER);
                    // cursorBlink 1 shows the editable name field. cursorBlink 2 shows only the
                    // existing record list for picking.
                    if (cursorBlink == 1) {
                        drawItemList(19, 33, 92, 12, 44, 44, true, true);
                    }
                    if (cursorBlink == 1) {
                        textRenderer.selectImage(0);
                        textRenderer.drawSegment(graphics, currentName, 27, 35, 0);
                    }
                    if (flashTimer > 0) {
                        if (cursorBlink == 2) {
                            drawText(getString(60), 65, 22, Graphics.HCENTER, (flashTimer == 10) ? 4 : 1);
                            drawText(getString(61), (flashTimer == 10) ? 65 : 65, (flashTimer == 10) ? 39 : 39, Graphics.HCENTER, 3);
                            drawItemList(19, 56, 92, 44, 63, 93, true, false);
                        } else {
                            drawText(getString(61), 65, 48, Graphics.HCENTER, (cursorBlink == 2) ? 3 : 1);
                            drawItemList(19, 56, 92, 44, 63, 93, true, true);
                        }
                    }
                    drawText(getString(62), 1, 122, 0, 1);
                    if (cursorBlink == 1) {
                        drawText(getString(131), 128, 122, 8, 1);
                    } else {
                        drawText(getString(63), 128, 122, 8, 1);
                    }
                    needsFullRepaint = false;
                }
                break;
            } // case 19
            case 20: {
                if (needsFullRepaint) {
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 50, 130, 30);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 50, 130, 50);
                    graphics.drawLine(0, 80, 130, 80);
                    // Style 3 marks the selected option, where cursorBlink 0 is the upper line and
                    // 1 the lower.
                    drawText(getString(71), 65, 55, Graphics.HCENTER, (cursorBlink == 0) ? 3 : 1);
                    drawText(getString(70), 65, 67, Graphics.HCENTER, (cursorBlink == 1) ? 3 : 1);
                    drawText(getString(63), 128, 122, 8, 1);
                    needsFullRepaint = false;
                }
                break;
            } // case 20
            case 21: {
                drawBoard2();
                // Paints the background once, then opens the two-option dialog of state 20 with
                // the lower option selected.
                cursorBlink = 1;
                screenState = 20;
                break;
            } // case 21
            case 22: {
                loadRecords(3);
                cursorBlink = 1;
                firstVisible = 0;
                cursorRow = 0;
                menuLevel = 1;
                screenState = 23;
                break;
            } // case 22
            case 23: {
                if (needsFullRepaint) {
                    drawFrame();
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, getString(68), 65, 3, Graphics.HCENTER);
                    drawItemList(18, 33, 92, 43, 39, 69, true, true);
                    drawText(getString(62), 1, 122, 0, 1);
                    drawText(getString(63), 128, 122, 8, 1);
                    needsFullRepaint = false;
                }
                break;
            } // case 23
            case 24: {
                if (needsFullRepaint) {
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 50, 130, 30);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 50, 130, 50);
                    graphics.drawLine(0, 80, 130, 80);
                    drawText(getString(69), 65, 55, Graphics.HCENTER, (cursorBlink == 0) ? 3 : 1);
                    drawText(getString(70), 65, 67, Graphics.HCENTER, (cursorBlink == 1) ? 3 : 1);
                    drawText(getString(63), 120, 122, 0, 1);
                    needsFullRepaint = false;
                }
                break;
            } // case 24
            case 25: {
                drawBoard2();
                // Same as state 21, for the dialog of state 24.
                cursorBlink = 1;
                screenState = 24;
                break;
            } // case 25
            case 74: { // wait 4 seconds
                // Waits 4000 ms after the result dialog before returning to state 7.
                if (System.currentTimeMillis() - lastCheckTime > 4000) {
                    screenState = 7;
                }
                break;
            } // case 74
            case 125: { // timed message after a delay
                // The dialog appears only after displayDelay ms, stays until maxWidth ms have
                // passed, and then the state moves to nextState.
                if (System.currentTimeMillis() - lastCheckTime > displayDelay && System.currentTimeMillis() - lastCheckTime <= maxWidth) {
                    drawDialog(clockText, 40);
                } else if (System.currentTimeMillis() - lastCheckTime > maxWidth) {
                    screenState = nextState;
                }
                break;
            } // case 125
            case 50:
            case 51:
            case 52: {
                if (needsFullRepaint) {
                    int i, k, y = 0;
                    drawFrame();

                    String text = getString(56);
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, text, 65, 3, Graphics.HCENTER);

                    if (screenState != 50) {
                        String pageText = null;

                        if (screenState != 51) {
                            // Picks the animFrames entry whose animDelays value plus 1 equals
                            // currentLevel. If several entries match, the last one wins.
                            for (int j = 0; j < entryCount; j++) {
                                if (animDelays[j] + 1 == currentLevel) {
                                    pageText = bytesToString(animFrames[j]);
                                }
                            }
                        } else {
                            pageText = bytesToString(levelMap);
                        }
                        // With no text, the break skips clearing needsFullRepaint, so this lookup
                        // is tried again on every frame.
                        if (pageText == null) {
                            break;
                        }
                        // pages are separated by '$'
                        String filtered;
                        y = k = 0;
                        while (true) {
                            i = pageText.indexOf('$', k);
                            if (i == -1) {
                                filtered = pageText.substring(k);
                                break;
                            }
                            if (y == pageIndex) {
                                filtered = pageText.substring(k, i);
                                break;
                            } else {
                                y++;
                            }
                            k = i + 1;
                        }
                        textRenderer.selectImage(2);
                        OpeningBook.drawText(filtered, 2, 20, 9, 0);
                        // The left softkey label changes only on page 0 of state 52. levelScore
                        // acts as the page count, so its last page gets a different right label.
                        if (pageIndex >= 0 && (screenState != 52 || pageIndex != 0)) {
                            drawText(getString(130), 1, 122, 0, 1);
                        } else {
                            drawText(getString(62), 1, 122, 0, 1);
                        }
                        if (pageIndex == levelScore - 1) {
                            drawText(getString(143), 128, 122, 8, 1);
                        } else {
                            drawText(getString(129), 128, 122, 8, 1);
                        }
                    } else {
                        textRenderer.selectImage(2);
                        // drawLabelledText returns the y for the next field, so the calls must
                        // stay chained in this order. alphaBound selects the row used in the three
                        // board arrays.
                        y = drawLabelledText(122, labelA, 20);
                        y = drawLabelledText(123, frameBuffer, y);
                        y = drawLabelledText(124, labelC, y);
                        y = drawLabelledText(125, labelD, y);
                        y = drawLabelledText(126, boardRows[alphaBound], y);
                        y = drawLabelledText(127, boardCols[alphaBound], y);
                        drawLabelledText(128, boardMeta[alphaBound], y);
                        drawText(getString(63), 1, 122, 0, 1);
                        drawText(getString(129), 128, 122, 8, 1);
                    }
                    needsFullRepaint = false;
                }
                break;
            } // case 50
            case 54: {
                // checkQuizAnswer may switch to state 53. Any other outcome returns to state 7.
                checkQuizAnswer();
                if (screenState != 53) {
                    screenState = 7;
                }
                break;
            } // case 54
            case 53: {
                // Holds for one second before returning to the page in state 52.
                if (System.currentTimeMillis() - lastCheckTime < 1000) {
                    break;
                }
                screenState = 52;
                break;
            } // case 53
            case 43: {
                drawBoard();
                // The wait dialog is painted in its own frame, so it is on screen before the first
                // search step runs in state 44.
                drawDialog(getString(119), 40);
                screenState = 44;
                break;
            } // case 43
            case 44: {
                runAnalysisStep();
                drawBoard();
                break;
            } // case 44
            case 41: {
                drawBoard();
                screenState = 42;
                break;
            } // case 41
            case 42: {
                runBackgroundStep();
                drawBoard();
                if (aborted2) {
                    checkQuizAnswer();
                }
                break;
            } // case 42
            case 39: {
                drawBoard();
                // Same as state 43, with state 40 running the steps.
                drawDialog(getString(119), 40);
                screenState = 40;
                break;
            } // case 39
            case 40: {
                runSearchStep();
                drawBoard();
                break;
            } // case 40
            case 37: {
                drawBoard();
                screenState = 38;
                break;
            } // case 37
            case 38: {
                drawn = false;
                runPausedStep();
                // paused flips on every frame spent in this state.
                paused = !paused;
                drawBoard();
                break;
            } // case 38
            case 79: {
                if (canUndo) {
                    animating = true;
                }
                // Starts a quiz at question 1. The header in state 26 shows this counter out of
                // 10.
                difficulty4 = 1;
                loadQuiz(-1);
                bestTotal = 0;
                screenState = 35;
                lastCheckTime = System.currentTimeMillis();
                break;
            } // case 79
            case 35: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawBoard2();
                    int y = 0;
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 21, 130, 88);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 21, 130, 21);
                    graphics.drawLine(0, 109, 130, 109);
                    // the message holds title, label and body separated by '%'
                    String message = getString(135);
                    int start = message.indexOf('%');
                    String title = message.substring(0, start);
                    textRenderer.selectImage(5);
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, title, 65, 26, Graphics.HCENTER);
                    start = message.indexOf('%', start + 1);
                    title = message.substring(start + 1);
                    y = OpeningBook.drawText(title, 65, 38, 9, 1);
                    title = message.substring(message.indexOf('%') + 1, start) + endTime;
                    textRenderer.drawSegment(graphics, title, 65, y + 2, Graphics.HCENTER);
                    drawText(getString(76), 65, 96, Graphics.HCENTER, 3);
                    graphics.setColor(0xff0000);
                    graphics.fillTriangle(123, 123, 129, 123, 126, 126);
                    needsFullRepaint = false;
                }
                break;
            } // case 35
            case 27:
            case 32: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawBoard2();
                    gameClock = 0;
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 36, 130, 58);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 36, 130, 36);
                    graphics.drawLine(0, 94, 130, 94);
                    boardSprite.selectImage(0);
                    if (screenState == 27) {
                        boardSprite.drawSegment(graphics, getString(77), 65, 41, Graphics.HCENTER);
                    } else {
                        boardSprite.drawSegment(graphics, getString(121), 65, 41, Graphics.HCENTER);
                    }
                    textRenderer.selectImage(5);
                    textRenderer.drawSegment(graphics, getString(78), 78, 53, 8);
                    textRenderer.drawSegment(graphics, getString(79), 78, 62, 8);
                    textRenderer.drawSegment(graphics, getString(111), 78, 71, 8);
                    textRenderer.drawSegment(graphics, scoreTotal + "", 97, 53, 8);
                    textRenderer.drawSegment(graphics, bestTotal + "", 97, 62, 8);
                    textRenderer.drawSegment(graphics, endTime + "", 97, 71, 8);
                    // On question 10, the prompt changes from string 80 to string 143.
                    if (difficulty4 == 10) {
                        drawText(getString(143), 65, 81, Graphics.HCENTER, 3);
                    } else {
                        drawText(getString(80), 65, 81, Graphics.HCENTER, 3);
                    }
                    needsFullRepaint = false;
                }
                break;
            } // case 32
            case 26: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawBoard2();
                    accumulated = gameClock;
                    lastElapsed = gameClock;
                    int height = 70;
                    if (screenState == 26) {
                        height = 80;
                    }
                    graphics.setColor(0x024ffd);
                    // The box is centred vertically. With height 80 it runs from y 25 to 105.
                    graphics.fillRect(0, (130 - height) / 2, 130, height);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, (130 - height) / 2, 130, (130 - height) / 2);
                    graphics.drawLine(0, (130 - height) / 2 + height, 130, (130 - height) / 2 + height);
                    // the title ends at the first '/' or, failing that, at the first '%'
                    int separator;
                    if ((separator = clockText.indexOf('/')) == -1) {
                        separator = clockText.indexOf('%');
                    }
                    // The header shows the question number out of 10, for example "…3/10" when
                    // difficulty4 is 3.
                    String header = getString(75) + difficulty4 + "/" + 10;
                    String title = clockText.substring(0, separator);
                    textRenderer.selectImage(5);
                    textRenderer.drawSegment(graphics, header, 65, (130 - height) / 2 + 3, Graphics.HCENTER);
                    boardSprite.selectImage(0);
                    boardSprite.drawLines(graphics, title, 65, (130 - height) / 2 + 13, Graphics.HCENTER);
                    OpeningBook.drawText(clockText.substring(separator + 1), 65, (130 - height) / 2 + 25, 8, 1);
                    drawText(getString(76), 65, (130 - height) / 2 + 67, Graphics.HCENTER, 3);
                    needsFullRepaint = false;
                }
                break;
            } // case 26
            case 60: {
                if (needsFullRepaint) {
                    drawTextPage(339);
                    needsFullRepaint = false;
                }
                break;
            } // case 60
            case 61: {
                if (needsFullRepaint) {
                    drawInfoPage(155);
                    needsFullRepaint = false;
                }
                break;
            } // case 61
            case 30:
            case 31: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawBoard2();
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 37, 130, 55);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 37, 130, 37);
                    graphics.drawLine(0, 92, 130, 92);
                    boardSprite.selectImage(0);
                    if (screenState == 30) {
                        boardSprite.drawSegment(graphics, getString(112), 65, 42, Graphics.HCENTER);
                        textRenderer.selectImage(5);
                        textRenderer.drawSegment(graphics, getString(113), 78, 57, 8);
                        textRenderer.drawSegment(graphics, getString(114), 78, 67, 8);
                    } else {
                        boardSprite.drawSegment(graphics, getString(115), 65, 42, Graphics.HCENTER);
                        textRenderer.selectImage(5);
                        textRenderer.drawSegment(graphics, getString(116), 78, 57, 8);
                        textRenderer.drawSegment(graphics, getString(117), 78, 67, 8);
                    }
                    textRenderer.drawSegment(graphics, bestTotal + "", 97, 57, 8);
                    textRenderer.drawSegment(graphics, endTime + "", 97, 67, 8);
                    drawText(getString(118), 65, 80, Graphics.HCENTER, 3);
                    needsFullRepaint = false;
                }
                break;
            } // case 30
            case 28: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawBoard2();
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 45, 130, 40);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 45, 130, 45);
                    graphics.drawLine(0, 85, 130, 85);
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, getString(81), 65, 50, Graphics.HCENTER);
                    drawText(getString(82), 65, 65, Graphics.HCENTER, (cursorBlink == 0) ? 3 : 1);
                    drawText(getString(83), 65, 75, Graphics.HCENTER, (cursorBlink == 1) ? 3 : 1);
                    needsFullRepaint = false;
                }
                break;
            } // case 28
            case 33: {
                screenState = 34;
                break;
            }
            case 34: {
                startNewGame();
                break;
            } // case 34
            case 36: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawBoard2();
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 45, 130, 40);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 45, 130, 45);
                    graphics.drawLine(0, 85, 130, 85);
                    boardSprite.selectImage(0);
                    boardSprite.drawSegment(graphics, getString(119), 65, 55, Graphics.HCENTER);
                    drawText(getString(158), 65, 70, Graphics.TOP | Graphics.HCENTER, 3);
                    graphics.setColor(0xff0000);
                    graphics.fillTriangle(123, 123, 129, 123, 126, 126);
                    needsFullRepaint = false;
                }
                break;
            } // case 36
            case 85: {
                dragging = false;
                break;
            } // case 85
            case 124: { // message shown for 3 seconds
                // The message is redrawn on every frame for 3000 ms, then the state moves to
                // nextState.
                if (System.currentTimeMillis() - lastCheckTime <= 3000) {
                    drawDialog(clockText, 1);
                    break;
                }
                screenState = nextState;
                break;
            } // case 124
        } // switch

        // The overlay is drawn after the state's own drawing so it lands on top. Forcing a full
        // repaint means the next frame draws the screen again without it.
        if (messagePending) {
            drawDialog(getString(146), 40);
            messagePending = false;
            needsFullRepaint = true;
        }
        // A new state must paint itself completely on its first frame, whatever the old state left
        // on screen.
        if (screenState != temp) {
            needsFullRepaint = true;
        }

        drawing = false;
    }
}
