import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Key input reaches the game as bit flags: 2, 4, 8 and 16 are the four directions, and the other
 * single bits are actions. handleKeyPress builds the flags and dispatchKeyAction reacts to them.
 */
public final class ChessCanvas extends GameCanvas implements Runnable {
    public static String message;
    public Image backBuffer;
    public static BitmapFont bigFont;
    public static boolean paused2;
    public static boolean isRunning;
    public boolean messagePending = false;
    public static boolean gameOver;
    public static int[] levelData;
    public static boolean canUndo;
    public static boolean animating;
    public static int counter;
    public static boolean aborted2;
    public static boolean flipped;
    public static boolean blackToMove;
    public static boolean arrowBlink;
    public static int lastMove;
    public static OpeningBook currentMove2;
    public static int cellIndex;
    public static int levelNumber;
    public static int cursorX;
    public static int cursorY;
    public static int state;
    public static boolean inMenu;
    public static OpeningBook[] alphaNodes;
    public static int level;
    public static int difficulty2;
    public static int fullmoveNumber;
    public static boolean busy2;
    public static long pauseStart;
    public static boolean actionDone;
    public static byte castleFlag;
    public static byte lastFile;
    public static byte depth2;
    public static byte variant;
    public static boolean exitRequested;
    public static int lastTouch;
    private static byte[] boardData;
    public static byte bitCode;
    public static byte cursorIndex;
    public static byte[][] menuData;
    public static byte currentMode;
    public static byte defaultSide;
    public static byte difficultyLevel;
    public static boolean savedBlackToMove;
    public static boolean hintEnabled;
    public static int difficulty4;

    public final void handleKeyPress(int keyCode) {
        // This stays true only while this method runs and is cleared on exit.
        exitRequested = true;
        int key = 0;

        // In state -9 the raw key code goes to processKey without being mapped to flags.
        if (state == -9) {
            processKey(keyCode);
            return;
        }

        switch (keyCode) {
            case -59:
            // The digit keys '2', '6', '4' and '8' (char codes 50, 54, 52, 56) give the same flags
            // as the negative codes paired with them.
            case 50:
                key |= 2;
                break;
            case -62:
            case 54:
                key |= 16;
                break;
            case -61:
            case 52:
                key |= 8;
                break;
            case -60:
            case 56:
                key |= 4;
                break;
            case -26:
            case 53:
                // The setup screen treats fire as back.
                if (state == 52) {
                    key |= 1;
                } else {
                    key |= 32768;
                }
                break;
            case -4:
                // In the listed states this key acts like fire. State 52 gets no flag at all, and
                // every other state gets 32768.
                if (state == 16 || state == 2 || state == 11 || state == 19
                        || state == 23 || state == 20 || state == 24
                        || state == 12 || state == 26 || state == 27
                        || state == 32 || state == 30 || state == 31
                        || state == 4) {
                    key |= 1;
                } else if (state != 52) {
                    key |= 32768;
                }
                break;
            case 42:
                // While busy2 or aborted2 is set, '*' yields 8388608 instead of 1024.
                if (busy2 || aborted2) {
                    key |= 8388608;
                } else {
                    key |= 1024;
                }
                break;
            case 48:
                key |= 2048;
                break;
            case 49:
                // The keys '1', '7', '3' and '9' give no flag while busy2 is set.
                if (!busy2) {
                    key |= 64;
                }
                break;
            case 55:
                if (!busy2) {
                    key |= 128;
                }
                break;
            case 51:
                if (!busy2) {
                    key |= 256;
                }
                break;
            case 57:
                if (!busy2) {
                    key |= 512;
                }
                break;
            case 35:
                key |= 4096;
                break;
            case -1:
                key |= 4194304;
                break;
            default:
                break;
        }

        // Held game keys override the key code mapping.
        int keyStates = getKeyStates();
        // These assignments replace the whole value, so any action bit set above is lost. If
        // several directions are held, the last check (right, 16) wins.
        if ((keyStates & 2) != 0) {
            key = 2;
        }
        if ((keyStates & 64) != 0) {
            key = 4;
        }
        if ((keyStates & 4) != 0) {
            key = 8;
        }
        if ((keyStates & 32) != 0) {
            key = 16;
        }

        // Once actionDone is set, input goes to dispatchKeyAction and inMenu is set afterwards.
        if (!actionDone) {
            processKey(key);
        } else {
            dispatchKeyAction(key);
            inMenu = true;
        }
        exitRequested = false;
    }

    private final void dispatchKeyAction(int key) {
        // The switch matches exact values, so a value with extra bits falls to default and is
        // ignored.
        switch (key) {
            case 1:
            case 32768:
            case 163841:
                if (bitCode == 1) {
                    if (cursorIndex == 3) { setLevel(3); return; }
                    busy2 = false;
                    aborted2 = false;
                    OpeningBook.clearCaches();
                    // animating is true only for the duration of selectLevel, and only when
                    // canUndo is set.
                    if (canUndo) animating = true;
                    lastTouch = -1;
                    state = 7;
                    selectLevel();
                    animating = false;
                    loadGame(boardData);
                    castleFlag = lastFile;
                    actionDone = false;
                    return;
                }
                if (bitCode != 4 && cursorIndex != 0) {
                    if (bitCode == 3 && cursorIndex <= 2) { selectLevel(); return; }
                    handleKey(key);
                    return;
                }
                // lastMove holds a state to return to, and -1 means there is none. It is used once
                // and then reset.
                if (lastMove != -1) { state = lastMove; lastMove = -1; }
                else if (!arrowBlink && updateStatusText()) openStatusScreen();
                else if (busy2 && difficulty4 > 10) state = 31;
                else {
                    if (arrowBlink) { setLevel(bitCode); return; }
                    state = 7;
                }
                // actionDone stays set only when arrowBlink is true.
                actionDone = arrowBlink;
                OpeningBook.syncSettings(true);
                return;
            case 2:
            case 524288:
                selectPrevSquare();
                return;
            case 4:
            case 1048576:
                selectNextSquare();
                return;
            case 8:
                handleNavigation(key);
                return;
            case 16:
                handleNavigationAlt(key);
                return;
            case 4194304:
                if (bitCode == 1) {
                    variant = currentMode;
                    lastFile = defaultSide;
                    // castleFlag 0 gives menu value 23, and any other value gives 24.
                    menuData[bitCode][2] = castleFlag == 0 ? (byte)23 : (byte)24;
                    if (variant == 0) menuData[bitCode][1] = 26;
                    else if (variant == 1) menuData[bitCode][1] = 27;
                    setLevel(0);
                    return;
                }
                if (bitCode == 3) {
                    cellIndex = cursorX;
                    levelNumber = cursorY;
                    setLevel(1);
                    // This is assigned after setLevel(1) returns.
                    cursorIndex = 3;
                    return;
                }
                if (bitCode == 4) {
                    depth2 = difficultyLevel;
                    blackToMove = savedBlackToMove;
                    flipped = hintEnabled;
                } else if (bitCode == 5) {
                    difficulty2 = fullmoveNumber;
                    paused2 = isRunning;
                }
                actionDone = false;
                // In this branch the busy2 check runs before updateStatusText. The confirm branch
                // above checks them in the opposite order.
                if (lastMove != -1) { state = lastMove; lastMove = -1; return; }
                if (busy2 && difficulty4 > 10) { state = 31; return; }
                if (updateStatusText()) { openStatusScreen(); return; }
                state = 7;
                break;
            default:
                break;
        }
    }

}
