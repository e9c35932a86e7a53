import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Основной игровой холст: меню, загрузка задач и ход компьютера.
 */
public final class ChessCanvas extends GameCanvas implements Runnable {
    public static String statusText;
    public static Random random = new Random();
    public Image backBuffer;
    public static BitmapFont[] sprites;
    public static BitmapFont bigFont;
    public static boolean keysLocked;
    public static boolean canPlay;
    public static boolean paused2;
    public boolean hasStarted = false;
    public boolean messagePending = false;
    public static boolean checkState;
    public static boolean needsFullRepaint2;
    public static boolean secondOption;
    public static boolean canUndo;
    public static boolean animating;
    public static boolean moveMade;
    public static int state2;
    public static boolean loading;
    public static boolean aborted2;
    public static boolean paintDone;
    public static boolean flipped;
    public static boolean blackToMove;
    public static boolean arrowBlink;
    public static boolean needsFullRepaint;
    public static int moveCount2;
    public static int hintIndex;
    public static int levelParity;
    public static int delayMs;
    public static OpeningBook currentMove2;
    public static short[] boardCells;
    public static int cellIndex;
    public static int levelNumber;
    public static int cursorX;
    public static int cursorY;
    public static int state;
    public static boolean idle;
    public static int[] moveList2;
    public static int helpPage;
    public static int entryCount2;
    public static int[] counts;
    public static int[][] attackMap;
    public static OpeningBook[] moveStack;
    public static OpeningBook[] alphaNodes;
    public static int attempts;
    public static int currentHash;
    public static int depth;
    public static int phase;
    public static int level;
    public static int boardSize;
    public static int altColor;
    public static OpeningBook boardState;
    public static OpeningBook currentMove;
    public static int[][] zobristKeys;
    public static int difficulty2;
    public static int halfmoveClock;
    public static int fullmoveNumber;
    public static String labelB;
    public static String clockText;
    public static boolean busy2;
    public static byte fileCode;
    public static byte colorCode;
    public static byte quizFileCol;
    public static long bestTotal;
    public static int moveCount;
    public static String playerName;
    public static int[] moveHistory;
    public static int errorCount;
    public static int drawCount;
    public static boolean actionDone;
    public static byte castleFlag;
    public static byte lastFile;
    public static byte sideToMove2;
    public static byte depth2;
    public static long checksum;
    public static byte variant;
    public static long lastCheckTime;
    public static Image boardImage;
    public static Graphics graphics;
    public static boolean confirming;
    public static int selectedIndex;
    public static final char[][] digitKeys;
    public static int flashTimer;
    private static byte[] boardData;
    public static byte bitCode;
    public static byte cursorIndex;
    public static byte[][] menuData;
    public static boolean[][] disabledItems;
    public static byte difficultyLevel;
    public static boolean savedBlackToMove;
    public static boolean hintEnabled;
    public static byte[] levelData2;
    public static int clickCount;
    public static int lastClick;
    public static int quizNumber;
    public static byte[] messageBuffer;
    public static int messageLength;
    public static int lastResult;

    /**
     * Проверяет, есть ли ход from-to в списке ходов (младший байт — откуда, следующий — куда).
     */
    private static final boolean isListedMove(int from, int to) {
        // Only the first entryCount2 entries are checked. For example, 0x1C1A has from 0x1A = 26
        // and to 0x1C = 28.
        for (int i = 0; i < entryCount2; i++) {
            if (from == (counts[i] & 0xff) && to == (counts[i] >> 8 & 0xff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the computer's move: a random one among moves after which isKingSafe returns true, and
     * a depth-1 alpha-beta search only when there is none. It then advances the opening-book lines
     * by the chosen move.
     */
    private final void          startSearch() {
        int bestMoveIdx = 0;
        byte[] safeMoves = new byte[100];
        Random rnd = new Random();
        currentMove = boardState;
        // depth, phase and currentHash are saved because generating and trying moves changes them.
        // They are restored after restoreBoard, so the board and these counters return to their
        // state before the search.
        int savedDepth = depth;
        int savedFullmove = phase;
        int savedHash = currentHash;
        prepareMoves();
        int totalMoves = addMoves(countLegalMoves(), 0);
        reserveMoves(totalMoves);
        int safeCount = 0;
        for (int i = 0; i < totalMoves; i++) {
            makeMove2(moveAt(i));
            if (isKingSafe(moveAt(i))) {
                // safeMoves holds at most 100 move indices; later safe moves are not candidates.
                if (safeCount < safeMoves.length) {
                    safeMoves[safeCount++] = (byte) i;
                }
            }
            undoMove(moveAt(i));
        }
        OpeningBook book;
        if (safeCount != 0) {
            // Negating makes the value non-negative so r % safeCount is in 0..safeCount-1. For
            // example, r = -17 with 5 safe moves picks entry 2.
            int r = rnd.nextInt();
            if (r < 0)
                r = -r;
            bestMoveIdx = safeMoves[r % safeCount];
            currentMove = moveAt(bestMoveIdx);
        } else {
            attempts = 1;
            needsFullRepaint2 = false;
            // The search runs with a window of minus to plus 1,000,000 and depth attempts = 1.
            // needsFullRepaint2 stays false until it returns.
            alphaBeta(-1000000L, 1000000L, attempts);
            needsFullRepaint2 = true;
        }
        restoreBoard();
        currentHash = savedHash;
        depth = savedDepth;
        phase = savedFullmove;

        book = new OpeningBook();
        book.copyFrom(currentMove);
        int matchCount = 0;
         for (int i = 0; i < OpeningBook.bookLines.length; i++) {
        // A line is dropped once two or fewer entries remain from bookPly. A line of length 6
        // stops at bookPly 4.
        if (OpeningBook.bookPly >= OpeningBook.bookLines[i].length - 2) {
        OpeningBook.lineActive[i] = false;
        }
        if (OpeningBook.lineActive[i]) {
        // Only lines whose pair at bookPly equals the chosen move stay active. Any match turns the
        // book on, and no match turns it off.
        if (book.fromSquare == OpeningBook.bookLines[i][OpeningBook.bookPly] && book.toSquare == OpeningBook.bookLines[i][OpeningBook.bookPly + 1]) {
        OpeningBook.bookEnabled = true;
        matchCount++;
        } else {
        OpeningBook.lineActive[i] = false;
        }
        }
        }
        if (matchCount == 0) {
        OpeningBook.bookEnabled = false;
        }
        // Advancing must come after matching, because the pair compared is the one at the current
        // bookPly.
        OpeningBook.advanceBook();
        OpeningBook.computeBookStats();

        // state 9 and moveMade are set only when hasLegalReply is true; otherwise state is left as
        // it was.
        if (hasLegalReply()) {
           
            lastCheckTime = System.currentTimeMillis();
            state = 9;
            moveMade = true;
        }
    }

    /**
     * Устанавливает текущее меню, сбрасывает выбранный пункт и
     * определяет, какие пункты меню недоступны в текущем состоянии игры.
     *
     * @param newLevel номер меню
     */
    public static final void                   setLevel(int newLevel) {

        // clearState runs even for an out-of-range newLevel; bitCode and cursorIndex then keep
        // their old values.
        clearState();

        if (newLevel < 0 || newLevel > menuData.length - 1) {
            return;
        }
        bitCode = (byte) newLevel;
        cursorIndex = 0;

        if (bitCode == 0) {
            loadRecords(3);
            if (busy2) {
                disabledItems[bitCode][4] = moveCount2 == 8 || moveCount2 == 29 || arrowBlink || quizNumber > 10;
                disabledItems[bitCode][5] = flashTimer == 0;
                disabledItems[bitCode][6] = flashTimer == 0;
            } else if (aborted2) {
                disabledItems[bitCode][4] = true;
                disabledItems[bitCode][5] = flashTimer == 0;
                disabledItems[bitCode][6] = flashTimer == 0;
            } else {
                disabledItems[bitCode][4] = moveCount2 == 8 || moveCount2 == 29 || arrowBlink;
                disabledItems[bitCode][5] = flashTimer == 0;
                disabledItems[bitCode][6] = flashTimer == 0;
            }
        }

        if (bitCode == 1) {
            disabledItems[bitCode][0] = true;
            if (variant == 1) {

                disabledItems[bitCode][2] = true;
                disabledItems[bitCode][3] = true;
            } else {
                disabledItems[bitCode][2] = false;
                disabledItems[bitCode][3] = false;
                disabledItems[bitCode][4] = false;
            }
            menuData[1][1] = (byte) (26 + variant);
            menuData[1][2] = (lastFile == 0 ? (byte) 23 : (byte) 24);

            // halfmoveClock follows difficulty2 only outside quiz and aborted modes, so the value
            // saved by loadQuiz is kept.
            if (!busy2 && !aborted2) {
                halfmoveClock = difficulty2;
            }

        }
        if (bitCode == 3) {

            disabledItems[bitCode][0] = true;
            // Item 0 is disabled, so the cursor starts on item 1, with cursorX and cursorY taken
            // from the current level and cell.
            cursorIndex = 1;
            cursorY = levelNumber;
            cursorX = cellIndex;
        }

        if (bitCode == 2) {
            disabledItems[bitCode][0] = false;

            // While arrowBlink is set, every item but 0 is disabled and the rest of this setup is
            // skipped.
            if (arrowBlink) {
                for (int i = 1; i < disabledItems[bitCode].length; i++) {
                    disabledItems[bitCode][i] = true;
                }
                return;
            }
            if (aborted2) {
                disabledItems[bitCode][1] = errorCount == 0;

                disabledItems[bitCode][2] = errorCount == 0;
                disabledItems[bitCode][3] = errorCount == drawCount;
                disabledItems[bitCode][4] = errorCount == drawCount;
                disabledItems[bitCode][5] = true;
                disabledItems[bitCode][6] = true;
                disabledItems[bitCode][7] = true;
            } else if (busy2 || moveCount2 == 8 || moveCount2 == 29) {
                for (int i = 1; i < disabledItems[bitCode].length; i++) {
                    disabledItems[bitCode][i] = true;
                }
            } else {
                disabledItems[bitCode][1] = errorCount == 0;

                disabledItems[bitCode][2] = errorCount == 0;
                disabledItems[bitCode][3] = errorCount == drawCount;
                disabledItems[bitCode][4] = errorCount == drawCount;
                disabledItems[bitCode][5] = moveMade || sideToMove2 != castleFlag || variant == 1;
                disabledItems[bitCode][6] = moveMade || errorCount != drawCount || variant == 1 || canUndo;
                disabledItems[bitCode][7] = sideToMove2 == castleFlag || confirming || moveMade
                        || errorCount != drawCount;
                }
        }

        if (bitCode == 4) {
            // 49 - depth2 maps depth2 0..2 to item codes 49..47, matching the wrap in handleKey.
            menuData[4][1] = (byte) (49 - depth2);
            menuData[4][2] = (blackToMove ? (byte) 38 : (byte) 37);
            menuData[4][3] = (flipped == false ? (byte) 45 : (byte) 46);
            // These copies record the settings as they were on entering the menu.
            difficultyLevel = depth2;
            savedBlackToMove = blackToMove;
            hintEnabled = flipped;
        }

        if (bitCode == 5) {
            if (busy2) {
                disabledItems[bitCode][1] = true;
                disabledItems[bitCode][3] = true;
                disabledItems[bitCode][2] = true;
            } else
            if (aborted2) {
                disabledItems[bitCode][1] = true;
                disabledItems[bitCode][3] = true;
                disabledItems[bitCode][2] = true;
            } else {
                disabledItems[bitCode][1] = arrowBlink || moveMade || sideToMove2 != castleFlag;
                disabledItems[bitCode][3] = moveCount2 == 8 || moveCount2 == 29;
                disabledItems[bitCode][2] = moveCount2 == 8 || moveCount2 == 29;
            }
            // 42 - difficulty2 maps 0..2 to item codes 42..40.
            menuData[5][3] = (byte) (42 - difficulty2);
            menuData[5][2] = (canPlay ? ((byte) 54) : (byte) 55);
            fullmoveNumber = difficulty2;
            paused2 = canPlay;
        }
    }

    /**
     * Обрабатывает нажатие клавиши на выбранном пункте текущего меню.
     * Коды 1, 163841 и 32768 — клавиши подтверждения, 8 и 16 — листание значения.
     */
    public final void                          handleKey(int keyCode) {
        // Dispatch is on the item code stored in the menu, not on cursorIndex.
        switch (menuData[bitCode][cursorIndex]) {
            case 0:
                setLevel(1);
                cursorIndex = 1;
                return;
            case 1:
                if (keyCode == 16) {
                    levelNumber++;
                    // levelNumber cycles through 1..9, and cellIndex restarts at 1 for the new
                    // level.
                    if (levelNumber > 9) {
                        levelNumber = 1;
                    }
                    cellIndex = 1;
                    return;
                }
                if (keyCode == 8) {
                    levelNumber--;
                    if (levelNumber < 1) {
                        levelNumber = 9;
                    }
                    cellIndex = 1;
                    return;
                }
                if (keyCode == -1) {
                    selectLevel();
                    return;
                }
                break;
            case 10:
                actionDone = false;
                keysLocked = false;
                state = 17;
                return;
            case 11:
                actionDone = false;
                keysLocked = false;
                state = 18;
                return;
            case 12:
                state = -7;
                if (canUndo) {
                    animating = true;
                    return;
                }
                break;
            case 13:
                return;
            case 14:
                actionDone = false;
                if (canUndo) {
                    animating = true;
                }
                resetBoardCursor();
                drawBoard();
                return;
            case 15:
                actionDone = false;
                if (canUndo) {
                    animating = true;
                }
                restoreAll();
                drawBoard();
                return;
            case 16:
                actionDone = false;
                if (canUndo) {
                    animating = true;
                }
                hideHints();
                drawBoard();
                if (aborted2) {
                    isAnimationDone();
                    return;
                }
                break;
            case 17:
                actionDone = false;
                if (canUndo) {
                    animating = true;
                }
                resetPlayState();
                drawBoard();
                return;
            case 18:
                if (sideToMove2 == castleFlag && !confirming) {
                    showResult();
                    return;
                }
                break;
            case 19:
                if (!confirming && drawCount == errorCount) {
                    if (canUndo) {
                        animating = true;
                    }
                    clearSelection();
                    actionDone = false;
                    state = 7;
                    return;
                }
                break;
            case 20:
                if (sideToMove2 != castleFlag && !confirming && drawCount == errorCount) {
                    actionDone = false;
                    startNewRound();
                    state = 7;
                    return;
                }
                break;
            case 21:
                if (sideToMove2 == castleFlag) {
                    actionDone = false;
                    state = 36;
                    return;
                }
                break;
            case 22:
                actionDone = false;
                keysLocked = false;
                state = 22;
                return;
            case 23:
            case 24:
                // Keys 1, 163841 and 32768 confirm, and any other key toggles the value. 47 - x
                // swaps 23 and 24, and lastFile flips with it so setLevel(1) rebuilds the same
                // label.
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    menuData[bitCode][cursorIndex] = (byte) (47 - menuData[bitCode][cursorIndex]);
                    lastFile = (lastFile == 0 ? (byte) 1 : (byte) 0);
                    return;
                }
                break;
            case 25:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    break;
                }
                restartGame();
                return;
            case 26:
            case 27:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    // Rebuilding menu 1 makes item 1 show 26 + variant and updates which items are
                    // disabled; the cursor goes back to item 1.
                    variant = (byte) (1 - variant);
                    setLevel(1);
                    cursorIndex = 1;
                    return;
                }
                restartGame();
                return;
            case 34:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    break;
                }
                setLevel(3);
                cursorIndex = 1;
                return;
            case 36:
                // Key 8 on cell 1 wraps to the cell before the first 0 in the level's row, or to 8
                // when cells 1..8 hold no 0.
                if (keyCode == 8) {
                    if (cellIndex == 1) {
                        int i;
                        for (i = 1; i < 8 + 1; i++) {
                            if (boardCells[(levelNumber - 1) * (8 + 1) + i] == 0) {
                                cellIndex = i - 1;
                                break;
                            }
                        }
                        if (i > 8) {
                            cellIndex = 8;
                            return;
                        }
                        break;
                    }
                    cellIndex--;
                    return;
                }
                if (keyCode == 16) {
                    // Key 16 wraps to 1 when the current cell holds -1.
                    if (boardCells[(levelNumber - 1) * (8 + 1) + cellIndex] == -1) {
                        cellIndex = 1;
                        return;
                    }
                    cellIndex++;
                    return;
                }
                break;
            case 37:
            case 38:
                blackToMove = !blackToMove;
                // 75 - x swaps 37 and 38 in step with blackToMove. Any key, confirm included,
                // toggles it.
                menuData[bitCode][cursorIndex] = (byte) (75 - menuData[bitCode][cursorIndex]);
                break;
            case 39:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    break;
                }
                actionDone = false;
                state = 11;
                return;
            case 40:
            case 41:
            case 42:
                // Codes wrap within 40..42 and difficulty2 = 42 - code, so 40 gives 2 and 42 gives
                // 0. Settings are synced on every key, confirm or not.
                if (keyCode == 16) {
                    menuData[bitCode][cursorIndex]++;
                }
                if (keyCode == 8) {
                    menuData[bitCode][cursorIndex]--;
                }
                if (menuData[bitCode][cursorIndex] > 42) {
                    menuData[bitCode][cursorIndex] = 40;
                }
                if (menuData[bitCode][cursorIndex] < 40) {
                    menuData[bitCode][cursorIndex] = 42;
                }
                difficulty2 = 42 - menuData[bitCode][cursorIndex];
                OpeningBook.syncSettings(true);
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    break;
                }
                if (arrowBlink) {
                    setLevel(bitCode);
                    return;
                }
                actionDone = false;
                if (hasLegalReply()) {
                    beginMatch();
                    return;
                }
                state = 7;
                return;
            case 45:
            case 46:
                flipped = !flipped;
                // 91 - x swaps 45 and 46 in step with flipped.
                menuData[bitCode][cursorIndex] = (byte) (91 - menuData[bitCode][cursorIndex]);
                return;
            case 47:
            case 48:
            case 49:
                // Codes wrap within 47..49 and depth2 = 49 - code gives 2..0, the inverse of 49 -
                // depth2 in setLevel(4).
                if (keyCode == 16) {
                    menuData[bitCode][cursorIndex]++;
                    if (menuData[bitCode][cursorIndex] > 49) {
                        menuData[bitCode][cursorIndex] = 47;
                    }
                    depth2 = (byte) (49 - menuData[bitCode][cursorIndex]);
                    return;
                }
                if (keyCode == 8) {
                    menuData[bitCode][cursorIndex]--;
                    if (menuData[bitCode][cursorIndex] < 47) {
                        menuData[bitCode][cursorIndex] = 49;
                    }
                    depth2 = (byte) (49 - menuData[bitCode][cursorIndex]);
                    return;
                }
                break;
            case 50:
                if (canUndo) {
                    animating = true;
                }
                OpeningBook.clearCaches();
                loading = true;
                aborted2 = false;
                OpeningBook.clearCaches();
                loadQuiz(-1);
                quizNumber = 1;
                bestTotal = 0L;
                checksum = 0L;
                state = 35;
                lastCheckTime = System.currentTimeMillis();
                loading = false;
                return;
            case 52:
                state = 60;
                actionDone = false;
                helpPage = 0;
                return;
            case 53:
                state = 61;
                actionDone = false;
                helpPage = 0;
                return;
            case 54:
            case 55:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    if (keyCode != 8 && keyCode != 16) {
                        break;
                    }
                    // 109 - x swaps 54 and 55 in step with canPlay. Keys other than 8, 16 and the
                    // confirm keys do nothing.
                    menuData[bitCode][cursorIndex] = (byte) (109 - menuData[bitCode][cursorIndex]);
                    canPlay = !canPlay;
                    OpeningBook.syncSettings(true);
                    return;
                }
                if (arrowBlink) {
                    setLevel(bitCode);
                    return;
                }
                actionDone = false;
                state = 7;
                return;
            case 56:
                keysLocked = true;
                messagePending = true;
                paintDone = true;
                actionDone = false;
                state = 17;
                return;
            case 60:
            case 61:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    if (keyCode != 8 && keyCode != 16) {
                        break;
                    }
                    // 121 - x swaps 60 and 61 in step with secondOption.
                    menuData[bitCode][cursorIndex] = (byte) (121 - menuData[bitCode][cursorIndex]);
                    secondOption = !secondOption;
                    return;
                }
                if (arrowBlink) {
                    setLevel(bitCode);
                    return;
                }
                actionDone = false;
                state = 7;
                return;
            default:
                break;
        }
    }

    /**
     * Cells are stored 9 per level, with cellIndex 1..8 used. For example, level 2, cell 3 is
     * index 12.
     */
    public static final void selectLevel() {
        cursorY = levelNumber;
        hintIndex = levelNumber / 2;
        levelParity = levelNumber % 2;
        delayMs = boardCells[(levelNumber - 1) * (8 + 1) + cellIndex];
        // Levels 2, 6 and 8 get 90% of the stored value, and level 4 does not. Multiplying first
        // keeps precision: 500 becomes 450, 7 becomes 6.
        if (levelParity == 0 && hintIndex != 0 && hintIndex != 2) {
            delayMs = (delayMs * 9 / 10);
        }

        setLevel(1);
        cursorIndex = 1;
        return;

    }

    public final void        startNewGame() {
        aborted2 = false;
        if (canUndo == true) {
            animating = true;
        }
        OpeningBook.clearCaches();
        quizNumber = 1;
        loadQuiz(-1);
        bestTotal = 0;
        state = 35;
        lastCheckTime = System.currentTimeMillis();
    }

    public final void        restartGame() {
        // castleFlag takes the side chosen through lastFile, and difficulty2 gets back the value
        // halfmoveClock saved during a quiz.
        castleFlag = lastFile;
        aborted2 = false;
        paintDone = false;
        OpeningBook.clearCaches();
        if (canUndo == true) {
            animating = true;
        }
        selectedIndex = -1;
        busy2 = false;
        difficulty2 = halfmoveClock;
        selectLevel();
        OpeningBook.syncSettings(true);
        loadGame(boardData);
        actionDone = false;

        OpeningBook.syncSettings(true);
        if (canPlay) {
            state = 4;
        }
        state = 7;
    }

    /**
     * Loads quiz record mode into a 12x12 board and switches to state 26. When mode is negative,
     * the record is picked at random.
     */
    public final void        loadQuiz(int mode) {


        byte[] piecesBuf = new byte[144];
        int color2 = 0x1e;
        int color3 = 0x72;

        // The 144-byte buffer is a 12x12 grid. The 8x8 area starts at 26 = 2*12 + 2, leaving a
        // two-cell border of zeros. For example, i=1, j=0 gives 38.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                piecesBuf[26 + i * (8 + 4) + j] = 13;
            }
        }

        try {
            moveCount = 0;
            InputStream in = "a".getClass().getResourceAsStream("/quiz.bin");
            clockText = "";

            if (mode < 0) {
                lastClick = random.nextInt();
                if (lastClick < 0) {
                    lastClick = -lastClick;
                }
                int idx = 0;
                // A zero in messageBuffer marks a quiz not yet picked. The (lastClick+1)-th zero
                // entry is taken, set to 1 and messageLength reduced. If messageLength is 0 or no
                // entry is found, i equals the length and a plain random index 0..199 is used.
                int i = messageBuffer.length;
                if (messageLength > 0) {
                    lastClick = lastClick % messageLength;
                    for (i = 0; i < messageBuffer.length; i++) {
                        if (messageBuffer[i] == 0) {
                            ++idx;
                        }
                        if (idx == lastClick + 1) {
                            break;
                        }
                    }
                }
                if (i < messageBuffer.length) {
                    lastClick = i;
                    messageBuffer[i] = (byte) 1;
                    --messageLength;
                } else {
                    lastClick = random.nextInt();
                    if (lastClick < 0) {
                        lastClick = -lastClick;
                    }
                    lastClick = lastClick % 200;
                }
            } else {
                lastClick = mode;
            }

            // quiz.bin holds 200 records, each with four header bytes (text index, two squares,
            // pair count) followed by count pairs of piece and square. Other records are skipped
            // by count*2 bytes so the stream stays aligned on the next header.
            for (int i = 0; i < 200; i++) {
                byte piece = (byte) (in.read() & 0xff);
                byte col1 = (byte) (in.read() & 0xff);
                byte col2 = (byte) (in.read() & 0xff);
                // This local moveCount hides the static field reset above.
                byte moveCount = (byte) (in.read() & 0xff);
                if (i == lastClick) {
                    fileCode = piece;
                    colorCode = col1;
                    quizFileCol = col2;
                    // Each square becomes a letter and a number; a colOf value of 1 gives 'a'.
                    labelB = "" + (char) (colOf(colorCode) + 'a' - 1) + rowOf(colorCode)
                            + (char) (colOf(quizFileCol) + 'a' - 1) + rowOf(quizFileCol);

                    for (int j = 0; j < moveCount; ++j) {
                        byte col = (byte) (in.read() & 0xff);
                        byte to = (byte) (in.read() & 0xff);

                        piecesBuf[to] = col;

                        // The squares of pieces coded 5 and 6 are kept. If the record has neither,
                        // the defaults 0x1e and 0x72 stay.
                        if (col == 5) {
                            color2 = to;
                        } else if (col == 6) {
                            color3 = to;
                        }
                    }
                } else {
                    in.skip(moveCount * 2);
                }
            }

            // After the records come a count byte and length-prefixed texts. Only the text whose
            // index equals fileCode is read, one byte per char.
            byte texts = (byte) (in.read() & 0xff);
            for (int i = 0; i < texts; ++i) {
                // длина текста задачи
                int textLength = in.read() & 0xff;
                if (fileCode == i) {
                    for (int j = 0; j < textLength; ++j) {
                        clockText += (char) in.read();
                    }
                } else {
                    in.skip(textLength);
                }
            }

            in.close();
        } catch (Exception ex) {
        }

        aborted2 = false;
        OpeningBook.clearCaches();
        lastCheckTime = System.currentTimeMillis();
        boardSize = color2;
        altColor = color3;
        busy2 = true;
        loadGame(piecesBuf);

        // These are set again after loadGame so they hold the quiz's squares whatever loadGame did
        // with them.
        boardSize=color2;
         altColor = color3;

        generateMoves(  false);
        phase = 1;
        castleFlag = 0;
        sideToMove2 = 0;
        playerName = "" + clockText;
        actionDone = false;
        // halfmoveClock keeps the player's difficulty while difficulty2 is zeroed for the quiz;
        // restartGame copies it back.
        halfmoveClock = difficulty2;
        state = 26;
        OpeningBook.syncSettings(true);
        halfmoveClock = difficulty2;
        difficulty2= 0;
    arrowBlink = false;
        moveCount2 = -1;
    }

    /**
     * Возвращает строку ресурса по её номеру в таблице смещений.
     */
    public static final String                 getString(int id) {
        if (id > clickCount) {
            return "";
        }
        // levelData2 starts with 16-bit little-endian offsets; string id runs from offset id up to
        // offset id+1. For example, bytes 0x10,0x00,0x14,0x00 give bytes 16..19, four chars.
        int stringStart = (levelData2[2 * id + 0] & 0xff) + ((levelData2[2 * id + 1] & 0xff) << 8);
        int stringEnd = (levelData2[2 * (id + 1) + 0] & 0xff)
                + ((levelData2[2 * (id + 1) + 1] & 0xff) << 8);
        StringBuffer sb = new StringBuffer();
        for (int n = stringStart; n < stringEnd; n++) {
            // Each byte becomes one char.
            sb.append((char) (levelData2[n]));
        }
        return sb.toString();
    }

    /**
     * Преобразует массив байт, оканчивающийся нулём, в строку.
     */
    public static final String                 bytesToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        // Stops at the first zero, or at the array end when there is none.
        for (int i = 0; (i < bytes.length) && (bytes[i] != 0); i++) {
            sb.append((char) (bytes[i]));
        }
        return sb.toString();
    }

  
}
