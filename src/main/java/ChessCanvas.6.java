import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ChessCanvas extends GameCanvas implements Runnable
{
    public Image backBuffer;
    public static BitmapFont[] sprites;
    public static BitmapFont textRenderer;
    public static BitmapFont buttonSprite;
    public static BitmapFont bigFont;
    public static BitmapFont boardSprite;
    public static boolean canPlay;
    public static boolean paused;
    public boolean hasStarted = false;
    public boolean messagePending = false;
    public static int[] levelData;
    public static boolean resultShown;
    public static boolean ready;
    public static boolean animate;
    public static boolean gameOver;
    public static boolean abortSearch;
    public static boolean moveMade;
    public static int statusCode;
    public static boolean dragging;
    public static boolean useAnimation;
    public static boolean paintDone;
    public static boolean flipped;
    public static boolean arrowBlink;
    public static boolean needsFullRepaint;
    public static int lastKey;
    public static int searchDepth2;
    public static short[] pieceValues;
    public static OpeningBook currentMove;
    public static int screenState;
    public static boolean inMenu;
    public static boolean hasSaved;
    public static int helpPage;
    public static int[] scores;
    public static byte[] board;
    public static int[][] attackMap;
    public static long[] bestTimes;
    public static int phase;
    public static int castleSide;
    public static int level;
    public static OpeningBook startMove;
    public static String lastText;
    public static String clockText;
    public static boolean drawOfferSent;
    public static boolean stopped;
    public static byte colorCode;
    public static long bestTotal;
    public static long endTime;
    public static int moveCount;
    public static String playerName;
    public static int[] moveCodes;
    public static int currentPly;
    public static int drawCount;
    public static String message;
    public static OpeningBook bestMove;
    public static boolean actionDone;
    public static byte originalSide;
    public static byte currentSide;
    public static int searchDepth;
    public static int enPassantIndex;
    public static long startTime;
    public static boolean aborted;
    public static long lastTickTime;
    public static boolean confirmPending;
    public static long elapsedTime;
    public static int menuIndex2;
    public static byte gameMode;
    public static long lastTime;
    public static int baseY;
    public static int menuIndex;
    public static Graphics graphics;
    public static boolean moveReady;
    public static boolean exitRequested;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean isTurn;
    public static long heldKey;
    public static int selectedIndex;
    public static int menuLevel;
    public static final char[][] pieceNames;
    public static char[] boardLabels;
    public static String currentName;
    public static int inputLength;
    public static long idleTicks;
    public static int lastKey2;
    public static int keyRepeatIndex;
    public static int originSquare;
    public static int prevSelected;
    public static boolean drawn;
    public static boolean dirtyList;
    public static int firstVisible;
    public static int cursorRow;
    public static int flashTimer;
    public static int cursorBlink;
    public static byte[][] nameBlocks;
    public static boolean[] packetReady;
    public static int[] codes;
    public static int optionIndex;
    public static int[][] levelInfo;
    public static byte cursorIndex;
    public static byte currentMode;
    public static int lastClick;
    public static int difficulty4;
    public static int pageIndex;
    public static int levelScore;
    public static boolean paintRequested;

    public final void keyReleased(int key) {
        upHeld = leftHeld = isTurn = downHeld = false;
        // An all-ones heldKey (-1) marks that no key is held.
        heldKey = 0xffffffffffffffffL;
    }

    public final void keyRepeated(int key) {
    }

    private void processKey(int ky) {
        switch (screenState) {
            default:
                break;

            case 2:
                switch (ky) {
                    case 1:
                    case 0x8000:
                        if (useAnimation) break;
                        if (moveMade) break;
                        if (gameOver) break;
                        if (currentSide != originalSide) break;
                        if (selectedIndex == -1) {
                            // square index on the padded 12-wide board
                            byte b = board[120 - ((searchDepth >> 3) + 1) * 12 + 2 + searchDepth % 8];
                            // Empty squares (0) and the value 13 cannot be picked up. Neither can
                            // pieces whose low bit equals originalSide; only the other parity is
                            // selectable.
                            if (b == 0) break;
                            if (b == 13) break;
                            if ((b & 1) == originalSide) break;
                            // Example: searchDepth 0 ("a8") maps to 120 - 12 + 2 + 0 = 110, and
                            // searchDepth 63 ("h1") maps to 120 - 96 + 2 + 7 = 33.
                            enPassantIndex = 120 - ((searchDepth >> 3) + 1) * 12 + 2 + searchDepth % 8;
                            // Reply statistics are computed before selectedIndex is set, because
                            // drawHighlights reads them once a square is selected.
                            OpeningBook.computeReplyStats();
                            selectedIndex = searchDepth;
                            // The square name is built from the cursor index, e.g. searchDepth 12
                            // gives 'a' + 4 and '8' - 1, i.e. "e7".
                            message = "" + (char) ('a' + searchDepth % 8);
                            message += (char) ('8' - searchDepth / 8);
                            playSound(6);
                            screenState = 7;
                            break;
                        }
                        // The second pick appends the destination, giving a four-character move
                        // such as "e2e4".
                        message += (char) ('a' + searchDepth % 8);
                        message += (char) ('8' - searchDepth / 8);
                        // Picking the origin square again cancels the selection.
                        if (searchDepth == selectedIndex) {
                            selectedIndex = -1;
                            message = "";
                            screenState = 7;
                            break;
                        }
                        if (stopped) {
                            phase = 1;
                        }
                        // A fromSquare of 0 means no position matched the typed move.
                        if (findPositionByPrefix(message).fromSquare != 0) {
                            bestMove = findPositionByPrefix(message);
                            // Only the eight listed promotion values open the piece chooser (state
                            // 10); any other match is played at once.
                            if (bestMove.promotion != 4 && bestMove.promotion != 8 && bestMove.promotion != 10 && bestMove.promotion != 12 && bestMove.promotion != 3 && bestMove.promotion != 7 && bestMove.promotion != 9 && bestMove.promotion != 11) {
                                makeMove();
                                break;
                            }
                            screenState = 10;
                            optionIndex = 0;
                            return;

                        }
                        if (isValidCode(message)) {
                            bestMove = findPositionByPrefix(message);
                            if (!checkCondition(bestMove, startMove)) {
                                makeMove();
                                break;
                            }
                            // A move rejected by checkCondition shows a message, plays sound 4 and
                            // puts the cursor back on the picked-up square.
                            setMessageAndQuit(0x55, baseY, 1300, 7);
                            playSound(4);
                            searchDepth = selectedIndex;
                            selectedIndex = -1;
                            message = "";
                            break;
                        }
                        selectedIndex = -1;
                        message = "";
                        screenState = 7;
                        break;
                    case 2:
                        if (screenState != 2) break;
                        if (useAnimation) break;
                        // Outside gameMode 1 the cursor moves only while it is the player's turn.
                        if (gameMode != 1 && currentSide != originalSide) break;
                        // Index 0 is a8, so subtracting 8 moves one rank toward rank 8. The move
                        // is clamped at the edge, and a flipped board reverses the direction. The
                        // three key cases below follow the same pattern.
                        if (!flipped) {
                            searchDepth = searchDepth >= 8 ? searchDepth - 8 : searchDepth;
                            break;
                        }
                        searchDepth = searchDepth < 56 ? searchDepth + 8 : searchDepth;
                        break;
                    case 4:
                        if (screenState != 2) break;
                        if (useAnimation) break;
                        if (gameMode != 1 && currentSide != originalSide) break;
                        if (!flipped) {
                            searchDepth = searchDepth < 56 ? searchDepth + 8 : searchDepth;
                            break;
                        }
                        searchDepth = searchDepth >= 8 ? searchDepth - 8 : searchDepth;
                        break;
                    case 8:
                        if (screenState != 2) break;
                        if (useAnimation) break;
                        if (gameMode != 1 && currentSide != originalSide) break;
                        if (!flipped) {
                            searchDepth = searchDepth % 8 > 0 ? searchDepth - 1 : searchDepth;
                            break;
                        }
                        searchDepth = searchDepth % 8 < 7 ? searchDepth + 1 : searchDepth;
                        break;
                    case 16:
                        if (screenState != 2) break;
                        if (useAnimation) break;
                        if (gameMode != 1 && currentSide != originalSide) break;
                        if (!flipped) {
                            searchDepth = searchDepth % 8 < 7 ? searchDepth + 1 : searchDepth;
                            break;
                        }
                        searchDepth = searchDepth % 8 > 0 ? searchDepth - 1 : searchDepth;
                        break;
                    case 64:
                        // These four shortcuts are ignored while a confirmation is pending, while
                        // stopped, or after game over once the result is shown. Otherwise, when
                        // the game is over, any running search is aborted before switching
                        // screens.
                        if (confirmPending) break;
                        if (stopped) break;
                        if (resultShown && gameOver) break;
                        if (gameOver) {
                            abortSearch = true;
                        }
                        screenState = 37;
                        break;
                    case 128:
                        if (confirmPending) break;
                        if (stopped) break;
                        if (resultShown && gameOver) break;
                        if (gameOver) {
                            abortSearch = true;
                        }
                        screenState = 39;
                        break;
                    case 256:
                        if (confirmPending) break;
                        if (stopped) break;
                        if (resultShown && gameOver) break;
                        if (gameOver) {
                            abortSearch = true;
                        }
                        screenState = 41;
                        break;
                    case 512:
                        if (confirmPending) break;
                        if (stopped) break;
                        if (resultShown && gameOver) break;
                        if (gameOver) {
                            abortSearch = true;
                        }
                        screenState = 43;
                        break;
                    case 1024:
                        if (useAnimation) break;
                        if (actionDone) break;
                        if (stopped) {
                            loadPosition(lastClick);
                            return;
                        }
                        if (currentSide != originalSide) break;
                        if (moveReady) break;
                        saveState();
                        return;
                    case 2048:
                        if (useAnimation) break;
                        if (stopped) break;
                        if (actionDone) break;
                        if (moveReady) break;

                        // Only allowed while drawCount equals currentPly.
                        if (drawCount == currentPly) {
                            if (gameOver) {
                                abortSearch = true;
                            }
                            toggleTurn();
                            screenState = 7;
                            return;
                        }
                        break;

                    case 4096:
                        if (useAnimation) break;
                        if (actionDone) break;
                        if (currentSide == originalSide) break;
                        if (moveReady) break;
                        if (drawCount != currentPly) break;
                        resetBoard();
                        screenState = 7;
                        return;
                    case 0x400000:
                        if (confirmPending) break;
                        setLevel(0);
                        if (gameOver) {
                            abortSearch = true;
                        }
                        actionDone = true;
                        needsFullRepaint = true;
                        return;
                    case 0x800000:
                        if (useAnimation) {
                            if (isAnimationDone()) {
                                screenState = 52;
                            }
                            return;
                        }
                        if (!stopped) break;
                        pauseTimer();
                        lastTime = System.currentTimeMillis();
                        // String concatenation turns a null playerName into the text "null".
                        clockText = "" + playerName;
                        screenState = 26;
                        return;
                }
                break;

            case -9:
                if (ky != -4 && ky != -26) {
                    handleDigitKey(ky);
                    exitRequested = false;
                    return;
                }
                // An empty name does nothing.
                if (currentName.length() > 0) {
                    int index = 0;
                    do {
                        // flashTimer is the number of filled nameBlocks entries here, and names
                        // are compared ignoring case. lastKey is only set on a match, so it must
                        // already be -1 when no match exists.
                        if (index >= flashTimer) break;
                        String value = bytesToString(nameBlocks[index]);
                        if (value.toLowerCase().compareTo(currentName.toLowerCase()) == 0) {
                            lastKey = index;
                            break;
                        }
                        index++;
                    } while (true);
                    if (lastKey != -1) {
                        screenState = 21;
                        return;
                    } else if (flashTimer != 10 && saveRecord(true, 0, currentName)) {
                        hasSaved = true;
                        screenState = 13;
                        return;
                    }
                }
                break;

            case -4:
                if (ky == 0x8000) {
                    arrowBlink = true;
                    actionDone = true;

                    setLevel(0);
                    newGame();
                    sprites[0] = null;
                    startTime = System.currentTimeMillis();
                    screenState = 2;
                }
                break;

            case 4:
                if (ky != 0x8000 && ky != 1) break;
                screenState = 7;
                startTime = System.currentTimeMillis();
                return;

            case 50:
                if ((ky & 0x8000) != 0) {
                    screenState = 51;
                    pageIndex = 0;
                    return;
                }
                if ((ky & 0x400000) != 0) {
                    menuLevel = 1;
                    paintDone = true;
                    actionDone = false;
                    setMessageAndQuit(150, baseY, 3000, 7);
                    drawOfferSent = false;
                    return;
                }
                break;

            case 51:
            case 52:
                // A key code of 0 also advances the page. Reaching levelScore ends paging.
                if ((ky & 0x8000) != 0 || ky == 0) {
                    pageIndex++;
                    needsFullRepaint = true;
                    if (pageIndex == levelScore) {
                        if (drawOfferSent) {
                            setMessageAndQuit(150, baseY, 5000, 7);
                            drawOfferSent = false;
                        } else {
                            screenState = 7;
                        }
                    }
                    actionDone = false;
                    return;
                }
                if ((ky & 0x400000) != 0) {
                    pageIndex--;
                    needsFullRepaint = true;
                    if (pageIndex < 0) {
                        if (screenState == 51) {
                            screenState = 50;
                        } else {
                            screenState = 7;
                        }
                    }

                    // Every step back also undoes one move while any have been played, whether or
                    // not the screen was left.
                    if (currentPly <= 0) break;
                    undoMove();
                    return;
                }
                if ((ky & 0x800000) != 0) {
                    if (drawOfferSent) {
                        setMessageAndQuit(150, baseY, 5000, 7);
                        drawOfferSent = false;
                        return;
                    }
                    screenState = 7;
                    return;
                }
                break;

            case 30:
                // 0x28001 contains the bits 1 and 0x8000 used as select on the board screen.
                if ((ky & 0x28001) == 0) break;
                endTime = bestTotal;
                selectedIndex = -1;
                screenState = 7;
                setLevel(0);
                actionDone = true;
                return;

            case 31:
                if ((ky & 0x28001) == 0) break;
                selectedIndex = -1;
                screenState = 7;
                setLevel(0);
                actionDone = true;
                return;

            case 35:
                if ((ky & 0x28001) == 0 && (ky & 0x800000) == 0) break;
                screenState = 26;
                return;

            case 26:
                if ((ky & 0x28001) == 0 && (ky & 0x800000) == 0) break;
                screenState = 7;
                return;

            case 32:
            case 27:
                if ((ky & 0x28001) == 0) break;
                if (difficulty4 == 10) {
                    difficulty4++;
                    if (bestTotal > endTime) {
                        screenState = 30;
                        return;
                    }
                    screenState = 31;
                    return;
                }
                pauseTimer();
                loadPosition(-1);
                updateTimer();
                difficulty4++;
                return;

            case 28:
                if ((ky & 0x28001) != 0) {
                    // currentPly is decremented first, so moveCodes[currentPly] is the last played
                    // move; this requires currentPly > 0.
                    currentPly--;
                    currentMove = findPos(moveCodes[currentPly]);
                    revertMove(currentMove);
                    drawCount--;
                    generateMoves(false);
                    currentMove = null;
                    selectedIndex = -1;
                    message = "";
                    if (cursorBlink == 0) {
                        moveCount++;
                        updateTimer();
                        screenState = 7;
                        return;
                    }
                    elapsedTime = lastTickTime;
                    menuIndex2 = 0;
                    phase = 1;
                    bestMove = findPositionByPrefix(lastText);
                    screenState = 29;
                    return;
                }
                // 0x86002 contains bit 2 and 0x140004 contains bit 4, the row-moving bits of the
                // board screen. Here either one flips the 0/1 choice.
                if ((ky & 0x86002) != 0 || (ky & 0x140004) != 0) {
                    cursorBlink = 1 - cursorBlink;
                    needsFullRepaint = true;
                    return;
                }
                break;

            case 23:
                if ((ky & 0x28001) != 0) {
                    screenState = 25;
                    return;
                }
                if ((ky & 0x400000) != 0) {
                    menuLevel = 1;
                    screenState = 2;
                    actionDone = true;
                    setLevel(0);
                    return;
                }
                if ((ky & 0x86002) != 0) {
                    scrollUp(3);
                    return;
                }
                if ((ky & 0x140004) != 0) {
                    scrollDown(3);
                    return;
                }
                break;

            case 24:
                if ((ky & 0x86002) != 0 || (ky & 0x140004) != 0) {
                    // This parses as (cursorBlink + 1) & 1, so 0 and 1 swap and 2 becomes 1.
                    cursorBlink = cursorBlink + 1 & 1;
                    needsFullRepaint = true;
                    return;
                }
                if ((ky & 0x28001) != 0) {
                    if (cursorBlink == 0) {
                        // firstVisible + cursorRow is the list position of the highlighted row.
                        OpeningBook.replayRecord(codes[firstVisible + cursorRow]);
                        screenState = 15;
                        hasSaved = true;
                        cursorBlink = 2;
                        return;
                    }
                    cursorBlink = 2;
                    actionDone = false;
                    screenState = 22;
                    return;
                }
                break;

            case 19:
                if ((ky & 0x28001) != 0 && cursorBlink == 1) {
                    screenState = -9;
                    return;
                }
                // 0x8001 lies inside 0x28001, so with cursorBlink 1 the branch above already
                // returned. In effect this runs only for values of 2 and more.
                if ((ky & 0x8001) != 0 && (cursorBlink == 1 || cursorBlink > 1)) {
                    if (cursorBlink == 2) {
                        screenState = 21;
                        cursorBlink = 0;
                        return;
                    }
                    int index = 0;
                    do {
                        if (index >= flashTimer) break;
                        String theRecord = bytesToString(nameBlocks[index]);
                        if (theRecord.toLowerCase().compareTo(currentName.toLowerCase()) == 0) {
                            lastKey = index;
                            break;
                        }
                        index++;
                    } while (true);
                    if (lastKey == -1) {
                        if (flashTimer != 10 && saveRecord(true, 0, currentName)) {
                            screenState = 13;
                            hasSaved = true;
                            return;
                        }
                    } else {
                        screenState = 21;
                        return;
                    }
                    break;
                }
                if ((ky & 0x400000) != 0) {
                    screenState = 2;
                    actionDone = true;
                    setLevel(0);
                    return;
                }
                if (flashTimer > 0 && (ky & 0x86002) != 0) {
                    // With 10 records and the cursor on row 0 of mode 2, up is ignored.
                    if (flashTimer == 10 && cursorBlink == 2 && cursorRow == 0) {
                        return;
                    }
                    scrollUp(3);
                    return;
                }
                if (flashTimer > 0 && (ky & 0x140004) != 0) {
                    scrollDown(3);
                    return;
                }
                break;

            case 20:
                if ((ky & 0x86002) != 0 || (ky & 0x140004) != 0) {
                    cursorBlink = cursorBlink + 1 & 1;
                    needsFullRepaint = true;
                    return;
                }
                if ((ky & 0x8001) != 0) {
                    if (cursorBlink == 0) {
                        boolean flag1;
                        if (lastKey == -1) {
                            flag1 = saveRecord(false, codes[firstVisible + cursorRow], bytesToString(nameBlocks[firstVisible + cursorRow]));
                        } else {
                            flag1 = saveRecord(false, codes[lastKey], bytesToString(nameBlocks[lastKey]));
                        }
                        if (flag1) {
                            screenState = 13;
                            hasSaved = true;
                        }
                        cursorBlink = 2;
                    } else {
                        cursorBlink = 2;
                        actionDone = false;
                        screenState = 18;
                    }
                    // Resetting lastKey to -1 is what the name searches in states -9 and 19 rely
                    // on.
                    lastKey = -1;
                    return;
                }
                break;

            case 10:
                // Confirmation here is 0x400000 or key 1. optionIndex 0 to 3 appends q, r, b or n,
                // e.g. "e7e8q". If nothing matches, the chooser stays open.
                if ((ky & 0x400000) != 0 || ky == 1) {
                    switch (optionIndex) {
                        case 0:
                            message += (char) 'q';
                            break;
                        case 1:
                            message += (char) 'r';
                            break;
                        case 2:
                            message += (char) 'b';
                            break;
                        case 3:
                            message += (char) 'n';
                            break;
                        default:
                            break;
                    }
                    bestMove = findPositionByPrefix(message);
                    if (bestMove.fromSquare != 0) {
                        makeMove();
                        return;
                    }
                    break;
                }
                if ((ky & 0x86002) != 0) {
                    // The choice wraps from 0 to 3, and from 3 to 0 below.
                    if (optionIndex > 0) {
                        optionIndex--;
                    } else {
                        optionIndex = 3;
                    }
                    needsFullRepaint = true;
                    return;
                }
                if ((ky & 0x140004) != 0) {
                    if (optionIndex < 3) {
                        optionIndex++;
                    } else {
                        optionIndex = 0;
                    }
                    needsFullRepaint = true;
                    return;
                }
                break;

            case 11:
                if ((ky & 0x400000) != 0) {
                    menuIndex = 2;
                    screenState = 2;
                    setLevel(5);
                    cursorIndex = 4;
                    actionDone = true;
                    return;
                }
                break;

            case 16:
                if ((ky & 0x28001) != 0) {
                    // Only acts when the highlighted option equals menuLevel. paintDone chooses
                    // between loadGame (state 50) and loadRecord.
                    if (cursorBlink == menuLevel) {
                        if (!paintDone) {
                            messagePending = true;
                        }
                        dragging = true;
                        hasStarted = true;
                        if (gameOver) {
                            abortSearch = true;
                        }
                        if (!paintDone) {
                            loadRecord(codes[firstVisible + cursorRow]);
                            if (!stopped) {
                                screenState = 14;
                                hasSaved = true;
                            }
                        } else {
                            loadGame(firstVisible + cursorRow);
                            screenState = 50;
                        }
                        hasSaved = true;
                        dragging = false;
                        return;
                    }
                    break;
                }
                if ((ky & 0x400000) != 0) {
                    menuLevel = 1;
                    screenState = 2;
                    actionDone = true;
                    if (paintDone) {
                        loadRecords(3);
                    } else if (flashTimer == 1) {
                        flashTimer = 0;
                    }
                    setLevel(0);
                    paintDone = false;
                    return;
                }
                if ((ky & 0x86002) != 0) {
                    scrollUp(3);
                    return;
                }
                if ((ky & 0x140004) != 0) {
                    scrollDown(3);
                    return;
                }
                break;

            case 60:
                boolean flag2 = false;
                if ((ky & 0x8000) != 0) {
                    menuIndex = 2;
                    // Help pages run from 0 to 6 here and from 0 to 2 in state 61. Stepping past
                    // either end returns to the menu with cursorIndex 6 or 5.
                    if (helpPage < 6) {
                        helpPage++;
                        needsFullRepaint = true;
                    } else {
                        flag2 = true;
                    }
                }
                if ((ky & 0x400000) != 0) {
                    menuIndex = 2;
                    if (helpPage > 0) {
                        helpPage--;
                        needsFullRepaint = true;
                    } else {
                        flag2 = true;
                    }
                }
                if (flag2) {
                    screenState = 2;
                    setLevel(5);
                    cursorIndex = 6;
                    actionDone = true;
                    return;
                }
                break;

            case 61:
                boolean flag3 = false;
                if ((ky & 0x8000) != 0) {
                    menuIndex = 2;
                    if (helpPage < 2) {
                        helpPage++;
                        needsFullRepaint = true;
                    } else {
                        flag3 = true;
                    }
                }
                if ((ky & 0x400000) != 0) {
                    if (helpPage > 0) {
                        helpPage--;
                        needsFullRepaint = true;
                    } else {
                        flag3 = true;
                    }
                }
                if (flag3) {
                    screenState = 2;
                    setLevel(5);
                    cursorIndex = 5;
                    actionDone = true;
                    return;
                }
                break;
        }
    }

    // multi-tap text entry: repeated presses of the same key within 1.5 s cycle its characters
    private final void handleDigitKey(int key) {
        int previousLength = inputLength;
        // Input is capped at 10 characters and only '0' to '9' (48 to 57) and '*' (42) are typed.
        // At the cap, the only key accepted is the one just pressed, repeated within 1.5 s, and it
        // can only cycle the last character.
        if ((inputLength < 10 && (key >= 48 && key <= 57 || key == 42) || inputLength == 10 && lastKey2 == key && System.currentTimeMillis() - idleTicks < 1500L)) {
            // idleTicks is set only on a fresh key and on a wrap, not on each repeat. So the 1.5 s
            // window runs from the first press of that key, or from the last wrap.
            if (lastKey2 == key && System.currentTimeMillis() - idleTicks < 1500L) {
                keyRepeatIndex++;
                // Digit keys select pieceNames row key - 48 and '*' selects row 10, so pieceNames
                // must have at least 11 rows.
                int row = lastKey2 != 42 ? lastKey2 - 48 : 10;
                if (keyRepeatIndex >= pieceNames[row].length) {
                    keyRepeatIndex = 0;
                    idleTicks = System.currentTimeMillis();
                    // On a wrap back to index 0 this decrement takes the place of the one below,
                    // which is skipped because keyRepeatIndex is now 0. Either way the last
                    // character is overwritten in place. Example: a row of three characters gives
                    // indices 0, 1, 2 on three presses and 0 again on the fourth.
                    inputLength--;
                }
            } else {
                idleTicks = System.currentTimeMillis();
                keyRepeatIndex = 0;
            }
            lastKey2 = key;
            if (keyRepeatIndex > 0) {
                inputLength--;
            }
            int row = lastKey2 == 42 ? 10 : lastKey2 - 48;
            boardLabels[inputLength] = pieceNames[row][keyRepeatIndex];
            inputLength++;
        }
        // Key -1 deletes one character. On empty input it leaves to state 19 instead.
        if (key == -1) {
            if (inputLength > 0) {
                inputLength--;
            } else {
                screenState = 19;
            }
        }
        if (inputLength != previousLength) {
            needsFullRepaint = true;
        }
        // currentName is rebuilt from the first inputLength labels on every call, so characters
        // deleted from the end vanish from it at once.
        currentName = "";
        for (int k = 0; k < inputLength; k++) {
            currentName += boardLabels[k];
        }
    }

    /**
     * Returns the pixel width of the typed name, read from BitmapFont.width after measure.
     */
    public static final int matchTypedText() {
        textRenderer.measure(currentName);
        return BitmapFont.width;
    }

    public final void paintBoard(byte[] encodedMoves, int count, int n1, int n2, int n3, boolean usePreview) {
        if (!canPlay || stopped) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // encodedMoves holds count pairs of (square, value).
            int grid = encodedMoves[i * 2];

            // colOf and rowOf are 1-based, and the row is inverted so that row 0 is rank 8.
            // Example: column 5, row 2 gives fromCol 4 and fromRow 6, i.e. index 52, square "e2".
            int fromCol = colOf(grid) - 1;
            int fromRow = 7 - (rowOf(grid) - 1);

            // The preview applies the same selectability rule as picking a piece. While
            // paintRequested is set and the king is in check, it also skips squares.
            if (usePreview) {
                int idx = fromRow * 8 + fromCol;
                int piece = board[120 - ((idx >> 3) + 1) * 12 + 2 + idx % 8];
                if (piece == 0) continue;
                if (piece == 13) continue;
                if ((piece & 1) == originalSide) continue;
                if (paintRequested && isKingInCheck()) continue;
            }

            int drawCol = fromCol;
            int drawRow = fromRow;
            if (flipped) {
                drawCol = 7 - fromCol;
                drawRow = 7 - fromRow;
            }

            byte selectRaw = encodedMoves[i * 2 + 1];
            // Values equal to n1, n2 or n3 get frames 0, 1 or 2, checked in that order, so if n1
            // equals n2 frame 0 wins. Everything else gets frame 3.
            if (selectRaw == n1) {
                // Squares are 14 pixels from offset 9, with y shifted down by 7. Example: drawCol
                // 4, drawRow 6 gives x 65, y 100.
                boardSprite.drawFrame(graphics, 0, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else if (selectRaw == n2) {
                boardSprite.drawFrame(graphics, 1, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else if (selectRaw == n3) {
                boardSprite.drawFrame(graphics, 2, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else {
                boardSprite.drawFrame(graphics, 3, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            }
        }
    }

    public final void drawHighlights() {
        if (!useAnimation) {
            drawSquareLabels();
        }
        // When the cursor or selection moves, the old square is redrawn plain first so no stale
        // highlight remains.
        if (originSquare != searchDepth) {
            if (originSquare != -1) {
                drawSquare(originSquare, 0, 0);
            }
            originSquare = searchDepth;
        }
        if (prevSelected != selectedIndex) {
            if (prevSelected != -1) {
                drawSquare(prevSelected, 0, 0);
            }
            prevSelected = selectedIndex;
        }

        if ((currentPly > 0) && animate) {
            int llast = moveCodes[currentPly - 1];
            // The last move's highlight colour depends on currentSide.
            OpeningBook.highlightSquare(llast, currentSide == 0 ? 0xff : 0xffff0000);
        }
        if (searchDepth < 0 || useAnimation) {
            return;
        }
        if ((selectedIndex != -1) && (searchDepth != selectedIndex)) {
            int previous = selectedIndex;
            drawSquare(selectedIndex, -1, 2);
            drawSquare(searchDepth, previous + 1, 1);
        } else {
            drawSquare(selectedIndex, 0, selectedIndex != -1 ? 2 : 0);
            drawSquare(searchDepth, 0, 1);
        }

        // With nothing selected, the counts for all origins are shown, filtered to selectable
        // pieces. With a selection, the reply counts computed on pick-up are shown unfiltered.
        if (selectedIndex == -1) {
            paintBoard(OpeningBook.valueCounts, OpeningBook.distinctCount, OpeningBook.maxCount, OpeningBook.secondCount, OpeningBook.thirdCount, true);
            return;
        } else {
            paintBoard(OpeningBook.replyCounts, OpeningBook.replyDistinct, OpeningBook.replyMax, OpeningBook.replySecond, OpeningBook.replyThird, false);
            return;
        }

    }
}
