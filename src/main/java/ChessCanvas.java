import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Main game canvas: holds the game state, runs the frame loop, handles the lifecycle hooks,
// the game clock and the music playback.
public final class ChessCanvas extends GameCanvas implements Runnable {
	public static ChessCanvas instance;
	public static String message;
	public static Random random = new Random();
	public Image backBuffer;
	public static BitmapFont[] sprites;
	public static BitmapFont textRenderer;
	public static BitmapFont boardSprite;
	public static BitmapFont bigFont;
	public static BitmapFont cursorSprite;
	public static BitmapFont buttonSprite;
	public static boolean paused;
	public static boolean keysLocked;
	public static boolean canPlay;
	public static boolean paused2;
	public static boolean dirty2;
	public boolean hasStarted = false;
	public boolean messagePending = false;
	public static boolean gameOver;
	public static int[] introLengths;
	public static int[] levelData;
	public static boolean hidden;
	public static InputStream dataStream;
	// Set while a frame is being painted
	public static boolean checkState;
	public static boolean drawing;
	public static boolean animating2;
	public static boolean animate;
	public static boolean canUndo;
	public static boolean animating;
	public static boolean moveMade;
	public static int cellCount;
	public static int lastMove;
	public static boolean dragging;
	public static boolean aborted2;
	public static boolean paintDone;
	public static boolean flipped;
	public static boolean blackToMove;
	public static boolean arrowBlink;
	public static boolean active;
	public static boolean needsFullRepaint;
	public static int moveCount2;
	public static int moveKind;
	public static int loadIndex;
	public static int lastKey;
	public static int searchDepth2;
	public static int levelParity;
	public static int delayMs;
	public static short[] pieceValues;
	public static OpeningBook currentMove;
	public static short[] boardCells;
	public static int cellIndex;
	public static int levelNumber;
	public static int cursorX;
	public static int cursorY;
	public static int screenState;
	public static int animationStep;
	public static boolean inMenu;
	public static boolean dirty;
	public static int[] moveList2;
	public static int helpPage;
	public static boolean returnToMenu;
	public static int[] scores;
	public static byte[] boardA;
	public static byte[] board;
	public static int entryCount2;
	public static int[] counts;
	public static int recentCount;
	public static byte[] historyBytes;
	public static int difficulty;
	public static int[][] attackMap;
	public static short[] ranks;
	public static long[] alphaValues;
	public static long[] bestTimes;
	public static OpeningBook[] moveStack;
	public static OpeningBook[] alphaNodes;
	public static OpeningBook[] betaNodes;
	public static int attempts;
	public static int[] moveList;
	public static int currentHash;
	public static int enPassantSquare;
	public static int phase;
	public static int castleSide;
	public static int cursorY2;
	public static int difficulty3;
	public static int currentLevel;
	public static int level;
	public static boolean capturesOnly;
	public static int endgameThreshold;
	public static int boardSize;
	public static int altColor;
	public static int pieceCount;
	public static int[] pieceSquares;
	public static int[] orthogonalOffsets;
	public static int[] diagonalOffsets;
	public static int[] knightOffsets;
	public static OpeningBook boardState;
	public static OpeningBook pickedMove;
	public static OpeningBook tempPosition;
	public static int[][] zobristKeys;
	public static int[] enPassantKeys;
	public static int[] kingCastleKeys;
	public static int[] castleFlags;
	public static int[] blackShortCastleKeys;
	public static int[] blackLongCastleKeys;
	public static int[] zobristTurn;
	public static int[] moveCounts;
	public static int[] squareIndex;
	public static int hashMask;
	public static int castlingRights;
	public static int difficulty2;
	public static int halfmoveClock;
	public static int fullmoveNumber;
	public static byte[] colorMap;
	public static byte[] bonusA;
	public static byte[] mobilityBonus;
	public static byte[] mobilityBonusBlack;
	public static byte[] mobility;
	public static byte[] pawnPenalty;
	public static byte[] attackBonus;
	public static byte[] pieceTypes;
	public static byte[][] pieceTables;
	public static String notation;
	public static String labelB;
	public static String clockText;
	public static String firstRecord;
	public static String blackLabel;
	public static boolean drawOfferSent;
	public static boolean stopped;
	public static byte fileCode;
	public static byte colorCode;
	public static byte quizFileCol;
	public static long puzzleState;
	public static long bestTotal;
	public static long endTime;
	public static int moveCount;
	public static String playerName;
	public static int[] moveHistory;
	public static int[] moveTimes;
	public static int historyPos;
	public static int drawCount;
	public static int extraMoves;
	public static int[] captureOrder;
	public static long pauseStart;
	public static long elapsed;
	public static OpeningBook gameEngine;
	public static OpeningBook lastEntry;
	public static String statusText;
	public static OpeningBook bestMove;
	public static boolean actionDone;
	public static byte castleFlag;
	public static byte lastFile;
	public static byte sideToMove2;
	public static int searchDepth;
	public static int enPassantIndex;
	public static long frameCount;
	public static byte depth2;
	public static long startTime;
	public static long firstClock;
	public static long bannerTime;
	public static long checksum;
	public static long hintTime;
	public static long blinkTime;
	public static boolean aborted;
	public static boolean hasResult;
	public static long totalTime;
	public static long clockStart;
	public static long timeout;
	public static int savedDepth;
	public static boolean confirmPending;
	public static long elapsed2;
	public static int menuIndex2;
	public static byte variant;
	public static long lastCheckTime;
	public static int displayDelay;
	public static int maxWidth;
	public static int menuIndex;
	public static long lastElapsed;
	public static long currentTime;
	public static long startedAt;
	public static boolean timerRunning;
	public static long accumulated;
	public static Image boardImage;
	public static Graphics graphics;
	public static Player player;
	public static boolean boardDirty;
	public static int lastSound;
	public static int[] lineColors;
	public static int[] lineCoords;
	public static boolean confirming;
	public static boolean blinking;
	public static int animPhase;
	public static boolean blinkOn;
	public static long lastPaintTime;
	public static long lastUpdate;
	public static boolean exitRequested;
	public static int pendingKey;
	public static boolean pendingMove;
	public static long lastMoveTime;
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean leftHeld;
	public static boolean heldKeyBit16;
	public static long heldKey;
	public static int selectedIndex;
	public static int menuLevel;
	public static final char[][] digitKeys;
	public static char[] nameBuffer;
	public static String currentName;
	public static int inputLength;
	public static long idleTicks;
	public static int lastKey2;
	public static int keyRepeatIndex;
	public static boolean keypadEnabled;
	public static int originSquare;
	public static int prevSelected;
	public static boolean drawn;
	public static Calendar calendar;
	public static boolean dirtyList;
	public static int firstVisible;
	public static int cursorRow;
	public static int flashTimer;
	public static int cursorBlink;
	public static byte[][] nameBlocks;
	public static int[] packetSizes;
	public static byte[] packetTypes;
	public static boolean[] packetReady;
	public static int[] packetOffsets;
	public static byte[][] costTexts;
	public static byte[] saveTypes;
	public static byte[] hits;
	public static long[] levelFlags;
	public static int[] codes;
	public static int optionIndex;
	public static int blinkTimer;
	public static int frameTop;
	public static int[] frameStarts;
	public static int[] frameSizes;
	public static OpeningBook[] moveBuffer;
	public static int[] slotFlags;
	public static int moveHighWater;
	public static boolean undoingAll;
	public static int[][] levelInfo;
	public static int[] minRow;
	public static int[] maxRow;
	private static byte[] boardData;
	public static byte bitCode;
	public static byte cursorIndex;
	public static byte[][] menuData;
	public static boolean[][] disabledItems;
	public static byte currentMode;
	public static byte defaultSide;
	public static byte difficultyLevel;
	public static boolean savedBlackToMove;
	public static boolean hintEnabled;
	public static byte[] levelData2;
	public static int clickCount;
	public static int lastClick;
	public static int difficulty4;
	public static byte[] messageBuffer;
	public static int messageLength;
	public static int depthFlag;
	public static int[] scoreHistory;
	public static byte[] rawData;
	public static int[] weights;
	public static short[] ratings;
	public static int alphaBound;
	public static int gameOffsetCount;
	public static short[] gameOffsets;
	public static byte[][] boardRows;
	public static byte[][] boardCols;
	public static byte[][] boardMeta;
	public static byte[] labelA;
	public static byte[] frameBuffer;
	public static byte[] labelC;
	public static byte[] labelD;
	public static int pageIndex;
	public static int levelScore;
	public static byte[] levelMap;
	public static int entryCount;
	public static byte[][] animFrames;
	public static short[] animDelays;
	public static int savedMoveTotalCopy;
	public static int savedDifficulty;
	public static int savedMoveTotal;
	public static int savedPhase;
	public static int savedHash;
	public static int savedLevel;
	public static boolean paintRequested;

	static {
		Font.getFont(0, 1, 8);
		Font.getFont(0, 1, 0);
		paused = false;
		keysLocked = false;
		canPlay = false;
		paused2 = false;
		dirty2 = false;
		gameOver = false;
		introLengths = new int[]{1183, 914, 710, 710, 710, 710, 483, 483, 710, 483, 908, 908, 108};
		(new int[1])[0] = 262;
		levelData = new int[]{7095, 1404, 1447, 1454, 108, 108, 193};
		hidden = false;
		checkState = false;
		drawing = false;
		animating2 = true;
		animate = true;
		canUndo = false;
		animating = false;
		moveMade = false;
		cellCount = 0;
		lastMove = 0;
		dragging = false;
		aborted2 = false;
		paintDone = false;
		flipped = false;
		blackToMove = false;
		arrowBlink = true;
		active = true;
		needsFullRepaint = true;
		loadIndex = 0;
		lastKey = -1;
		searchDepth2 = 2;
		levelParity = 0;
		delayMs = 10;
		pieceValues = new short[14];
		currentMove = null;
		boardCells = new short[81];
		cellIndex = 1;
		levelNumber = 4;
		cursorX = 1;
		cursorY = 4;
		screenState = 0;
		animationStep = 0;
		inMenu = true;
		dirty = true;
		moveList2 = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
		helpPage = 0;
		// Values come in pairs of codes (1-2, 3-4, 7-8, 9-10, 11-12), and each pair shares one
		// value.
		scores = new int[]{0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
		boardA = new byte[144];
		board = new byte[144];
		entryCount2 = 0;
		counts = new int[200];
		recentCount = 0;
		historyBytes = new byte[40];
		attackMap = new int[15][15];
		ranks = new short[15];
		alphaValues = new long[15];
		bestTimes = new long[15];
		moveStack = new OpeningBook[15];
		alphaNodes = new OpeningBook[15];
		betaNodes = new OpeningBook[15];
		// One preallocated entry per search ply, up to 15 plies, so no objects are created during
		// a search.
		for (int i = 0; i < 15; i++) {
			moveStack[i] = new OpeningBook();
			alphaNodes[i] = new OpeningBook();
			betaNodes[i] = new OpeningBook();
		}
		moveList = new int[60];
		pieceSquares = new int[33];
		orthogonalOffsets = new int[4];
		diagonalOffsets = new int[4];
		knightOffsets = new int[8];
		boardState = new OpeningBook();
		pickedMove = new OpeningBook();
		tempPosition = new OpeningBook();
		zobristKeys = new int[14][144];
		enPassantKeys = new int[144];
		kingCastleKeys = new int[2];
		castleFlags = new int[2];
		blackShortCastleKeys = new int[2];
		blackLongCastleKeys = new int[2];
		zobristTurn = new int[2];
		moveCounts = new int[144];
		squareIndex = new int[144];
		difficulty2 = 0;
		halfmoveClock = 0;
		fullmoveNumber = 0;
		colorMap = new byte[144];
		bonusA = new byte[144];
		mobilityBonus = new byte[144];
		mobilityBonusBlack = new byte[144];
		mobility = new byte[144];
		pawnPenalty = new byte[144];
		attackBonus = new byte[144];
		pieceTypes = new byte[144];
		// One positional table per piece code from 0 to 13. Codes that share a value in scores
		// also share a table here.
		pieceTables = new byte[][]{pieceTypes, mobilityBonus, mobilityBonusBlack, bonusA, bonusA, pieceTypes, pieceTypes, pieceTypes, pieceTypes, pieceTypes, pieceTypes, colorMap, colorMap, pieceTypes};
		notation = "  ";
		labelB = "  ";
		clockText = "";
		firstRecord = "  ";
		blackLabel = "  ";
		drawOfferSent = true;
		stopped = false;
		fileCode = 0;
		endTime = 100L;
		// History and clock arrays hold up to 1020 plies.
		moveHistory = new int[1020];
		moveTimes = new int[1020];
		historyPos = 0;
		drawCount = 0;
		extraMoves = 0;
		captureOrder = new int[9];
		gameEngine = new OpeningBook();
		lastEntry = boardState;
		statusText = new String();
		bestMove = new OpeningBook();
		actionDone = false;
		castleFlag = 0;
		lastFile = 0;
		sideToMove2 = 0;
		searchDepth = 0;
		frameCount = 0L;
		depth2 = 2;
		startTime = 0L;
		firstClock = 0L;
		bannerTime = 0L;
		checksum = 0L;
		hintTime = 0L;
		blinkTime = 0L;
		aborted = false;
		hasResult = false;
		totalTime = 0L;
		clockStart = 0L;
		timeout = 10000L;
		savedDepth = 0;
		confirmPending = false;
		elapsed2 = 0L;
		menuIndex2 = 0;
		variant = 0;
		displayDelay = 600;
		maxWidth = 1300;
		menuIndex = 0;
		lastElapsed = 0L;
		currentTime = 0L;
		timerRunning = true;
		accumulated = 0L;
		boardImage = null;
		boardDirty = false;
		lastSound = -1;
		lineColors = new int[]{0x333300, 0x663300, 0xcc6600, 0xff6633, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
		lineCoords = new int[320];
		confirming = false;
		blinking = true;
		animPhase = 0;
		blinkOn = true;
		lastPaintTime = 0L;
		lastUpdate = 0L;
		exitRequested = false;
		pendingKey = 99999;
		pendingMove = false;
		lastMoveTime = 0L;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		heldKeyBit16 = false;
		heldKey = -1L;
		selectedIndex = -1;
		menuLevel = 2;
		// Multi-tap letters for keys 0 to 9, with an extra row of symbols at index 10.
		digitKeys = new char[][]{
				{'0', ' ',},
				{'1', '.', ',', '?', '!', '\'',},
				{'a', 'b', 'c', '2',},
				{'d', 'e', 'f', '3',},
				{'g', 'h', 'i', '4',},
				{'j', 'k', 'l', '5',},
				{'m', 'n', 'o', '6',},
				{'p', 'q', 'r', 's', '7',},
				{'t', 'u', 'v', '8',},
				{'w', 'x', 'y', 'z', '9',},
				{'-', '+', ':', '/', '@', '&', '^',},
		};
		// Names are limited to 10 characters.
		nameBuffer = new char[10];
		currentName = "";
		inputLength = 0;
		keypadEnabled = true;
		originSquare = -1;
		prevSelected = -1;
		drawn = false;
		calendar = Calendar.getInstance();
		dirtyList = false;
		nameBlocks = new byte[21][];
		packetSizes = new int[21];
		packetTypes = new byte[21];
		packetReady = new boolean[21];
		packetOffsets = new int[21];
		costTexts = new byte[21][];
		saveTypes = new byte[21];
		hits = new byte[21];
		levelFlags = new long[21];
		codes = new int[21];
		optionIndex = 0;
		blinkTimer = 0;
		frameTop = 0;
		frameStarts = new int[20];
		frameSizes = new int[20];
		moveBuffer = new OpeningBook[350];
		slotFlags = new int[350];
		// 350 move objects are created up front and reused for move lists.
		for (int i = 0; i < moveBuffer.length; i++) {
			moveBuffer[i] = new OpeningBook();
		}
		for (int i = 0; i < 20; i++) {
			frameStarts[i] = frameSizes[i] = 0;
		}
		moveHighWater = 0;
		levelInfo = new int[2][11];
		minRow = new int[11];
		maxRow = new int[11];
		boardData = new byte[144];
		menuData = new byte[][]{
				{30, 0, 50, 56, 11, 10, 22, 12},
				{31, 26, 23, 34, 25},
				{32, 14, 15, 16, 17, 21, 19, 20},
				{34, 1, 36, 25},
				{58, 42, 37, 45, 60},
				{51, 18, 42, 54, 39, 53, 52},
		};
		// visitedFlags has the same shape as rayTable, one flag per entry, all starting false.
		disabledItems = new boolean[menuData.length][];
		for (int row = 0; row < disabledItems.length; row++) {
			disabledItems[row] = new boolean[menuData[row].length];
			for (int col = 0; col < disabledItems[row].length; col++) {
				disabledItems[row][col] = false;
			}
		}
		currentMode = 0;
		defaultSide = 1;
		// Copies the music setting as it is at startup; later changes to depth2 do not update it.
		difficultyLevel = depth2;
		savedBlackToMove = false;
		hintEnabled = false;
		clickCount = 0;
		lastClick = 0;
		difficulty4 = 0;
		messageBuffer = new byte[200];
		messageLength = 200;
		for (int i = 0; i < messageBuffer.length; i++) {
			messageBuffer[i] = 0;
		}
		depthFlag = 0;
		pageIndex = 0;
		levelScore = 0;
		savedMoveTotalCopy = 0;
		savedDifficulty = 0;
		savedMoveTotal = 0;
		savedPhase = 0;
		savedHash = 0;
		savedLevel = 0;
		paintRequested = false;
	}

	public ChessCanvas(ChessMIDlet midlet) {
		// false keeps ordinary key events delivered to this canvas.
		super(false);
		instance = this;
		setFullScreenMode(true);
		// The frame loop starts at once; the static state is already initialised by then.
		new Thread(this).start();
	}

	public final void reset2() {
		// Clears the pending move only while hidden; otherwise the call does nothing.
		if (hidden) {
			boardState.piece = 0;
			boardState.to = boardState.from = 0;
			boardState.captured = 0;
			boardState.flags = boardState.promotion = 0;
			boardState.score = 0;
			hidden = false;
		}
	}

	public final void showNotify() {
		if (hidden) {
			if (screenState > 0) {
				// States 29 and 8 are remembered in lastMove before input is cleared.
				if (screenState == 29 || screenState == 8) {
					moveCount2 = screenState;
				}

				exitRequested = false;
				// 99999 and -1 are the "no key" values for pendingKey and heldKey; all
				// held-direction bits are cleared so no repeat fires after resume.
				pendingKey = 99999;
				pendingMove = upHeld = downHeld = leftHeld = heldKeyBit16 = false;

				heldKey = -1L;

				boardState.piece = 0;
				boardState.to = boardState.from = 0;
				boardState.captured = 0;
				boardState.flags = boardState.promotion = 0;
				boardState.score = 0;

				// States in this list resume as they were. Any other positive state either returns
				// to the menu or, the first time, resets to level 0 and state 2.
				if ((screenState != 0 && screenState != 28) && (screenState != 27 && screenState != 32) && (screenState != 31 && screenState != 26) && (screenState != 50 && screenState != 51 && screenState != 52) && (screenState != 35 && screenState != -7) && (screenState != 35 && screenState != 4) && (screenState != 11 && screenState != 61) && (screenState != 60 && screenState != 16) && (screenState != 23 && screenState != 24) && (screenState != 10 && screenState != 19)) {
					if (actionDone) {
						inMenu = true;
					} else {
						setLevel(0);
						actionDone = true;
						screenState = 2;
					}
				}
			} else if (screenState == -8) {
				screenState = -5;
			}
			hidden = false;
		}
	}

	public final void hideNotify() {
		// The game clock is paused only for positive states, because menu and loading states never
		// run it.
		if (screenState > 0) {
			if (canUndo) {
				animating = true;
			}
			pauseTimer();
		}
		hidden = true;
	}

	public final void promptExit() {
		OpeningBook.syncSettings(true);
		if (!aborted2) {
			// The exit record is skipped when aborted2 is set, and when stopped is set it is only
			// written if difficulty4 is 10 or less. Settings are always saved.
			if (!stopped || difficulty4 <= 10) {
				saveGame(false, 1, getString(87));
			}
		}
	}

	public final void run() {
		screenState = -8;
		loadIntroData();
		// The loop ends only when some handler sets state to 0, and then the application is
		// destroyed.
		while (screenState != 0) {
			long frameStart = clockStart = System.currentTimeMillis();
			frameCount++;
			int prevState = screenState;

			if (heldKey > 0L) {
				heldKey++;
			}
			if (menuIndex > 0) {
				menuIndex--;
			}
			// The run loop also calls showNotify, so the resume handling runs even if the platform
			// does not deliver that callback.
			if (hidden || checkState) {
				if (hidden) {
					showNotify();
				}
				continue;
			}
			if (screenState != prevState) {
				needsFullRepaint = true;
				prevState = screenState;
			}
			// Auto-repeat of a held key
			if (heldKey >= 7L && heldKey % 2L != 0L && screenState == 2 && !actionDone) {
				int keyMask = 0;
				if (leftHeld) {
					keyMask = 8;
				}
				if (heldKeyBit16) {
					keyMask = 16;
				}
				if (upHeld) {
					keyMask = 2;
				}
				// With several bits held, the last assignment wins, so 4 beats 2, 2 beats 16 and
				// 16 beats 8.
				if (downHeld) {
					keyMask = 4;
				}
				if (keyMask != 0) {
					processKey(keyMask);
				}
			}
			if (pendingMove) {
				pendingMove = false;
				handleKeyPress(pendingKey);
			}

			if (screenState != prevState) {
				needsFullRepaint = true;
			}
			processTurn();
			repaint();
			if (needsFullRepaint) {
				serviceRepaints();
			}

			// Each frame is padded to at least 50 ms, about 20 frames per second. Frames skipped
			// while hidden or painting return at once without this wait.
			while (System.currentTimeMillis() - frameStart < 50L) {
				Thread.yield();
			}
		}
		ChessMIDlet.instance.destroyApp(true);
	}

	public static final void resetTimer() {
		accumulated = 0L;
		lastElapsed = 0L;
		timerRunning = true;
	}

	/**
	 * Only acts when the clock is running (timerRunning false): it stops the clock and banks the
	 * shown time as the base for the next start.
	 */
	public static final void pauseTimer() {
		if (!timerRunning) {
			timerRunning = true;
			accumulated = lastElapsed;
		}
	}

	/**
	 * The clock advances by at most one second per call. If the raw time jumps from 1000 to 5000
	 * ms, lastElapsed moves 1000 to 2000 and catches up over later frames. A true timerRunning
	 * means the clock is stopped; the first call after a pause restarts startedAt so the paused
	 * interval is not counted.
	 */
	public static final void updateTimer() {
		if (timerRunning) {
			startedAt = System.currentTimeMillis();
		}
		timerRunning = false;
		currentTime = System.currentTimeMillis();
		currentTime = currentTime - startedAt + accumulated;
		if (currentTime - lastElapsed < 1000L) {
			lastElapsed = currentTime;
		} else {
			lastElapsed += 1000L;
		}
		// Stores the clock reading for the current ply, so currentPly must stay below 1020.
		moveTimes[historyPos] = (int) lastElapsed;
	}

	public final void paint(Graphics graphics) {
		if (boardImage == null) {
			// The frame is painted into a 130x130 off-screen image, created once and then copied
			// to the screen at 0,0.
			boardImage = Image.createImage(130, 130);
		}

		// Reentrancy guard. While checkState is set the run loop also skips its frame work.
		if (checkState) {
			return;
		}

		checkState = true;
		if (hidden) {
			// The flag must be cleared on this early exit, or every later paint and frame would be
			// skipped.
			checkState = false;
			return;
		}

		// The clock only runs in states 2 and 8 when no action is done, no ply is being replayed
		// (currentPly equals lastPly), and nothing is busy or waiting for confirmation.
		if ((screenState != 2 && screenState != 8) || actionDone || historyPos != drawCount || moveMade || confirmPending) {
			pauseTimer();
		} else {
			updateTimer();
		}
		paintFrame();
		graphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		checkState = false;
	}

	private static final boolean openStream(String resource) {
		// Readers keep their position in BitmapFont.readIndex, so it is reset for each new stream.
		BitmapFont.readIndex = 0;
		try {
			// A missing resource gives a null dataStream and still returns true, because
			// getResourceAsStream returns null rather than throwing.
			dataStream = "a".getClass().getResourceAsStream(resource);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static final void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
				// dataStream is nulled only after a successful close.
				dataStream = null;
			} catch (Exception ignored) {
			}
		}
	}

	public static final void playMusic(int music) {
		// depth2 == 2 turns music off entirely; depth2 == 1 skips tracks 0, 1, 4, 5 and 6. Tracks
		// are resources named "/<n>.mid", and playback failures are ignored.
		if (depth2 != 2 && music != -1) {
			if (depth2 == 1 && (music == 0 || music == 1 || music == 4 || music == 5 || music == 6)) {
				return;
			}
			try {
				player = Manager.createPlayer("a".getClass().getResourceAsStream("/" + music + ".mid"), "audio/midi");
				player.realize();
				player.start();
			} catch (Exception ignored) {
			}
		}
	}

	public final void stopMusic() {
		try {
			if (player != null) {
				player.stop();
				player.close();
			}
		} catch (Exception ignored) {
		}
	}

	private static final void loadIntroData() {
		openStream("/d.bin");
		cursorSprite = new BitmapFont();
		// Both fonts are read one after another from the same stream with the same length table,
		// so their order must match the resource layout.
		cursorSprite.loadImages(dataStream, introLengths, 1);
		cursorSprite.frameCount = 5;
		bigFont = new BitmapFont();
		bigFont.loadImages(dataStream, introLengths, 1);
	}

	private static final void loadSpriteData() {
		message = ChessMIDlet.instance.getAppProperty("MIDlet-Version");

		try {
			openStream("/s.bin");
			sprites = new BitmapFont[5];
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = new BitmapFont();
				int frames = 1, imageCount = 1;
				switch (i) {
					case 2:
						frames = 6;
						imageCount = 2;
						break;
					case 3:
						imageCount = 2;
						break;
					case 4:
						frames = 2;
						break;
				}
				// The five sprites are read in order from one stream; any exception abandons the
				// remaining ones without notice.
				sprites[i].loadImages(dataStream, levelData, imageCount);
				sprites[i].frameCount = frames;
			}
			closeStream();
		} catch (Exception ignored) {
		}
	}

	public final void initTables() {
		for (int i = 0; i < OpeningBook.scratchInts.length; i++) {
			OpeningBook.scratchInts[i] = 0;
		}
		captureOrder[0] = 0;
		// captureOrder runs in reverse after a zero slot: index 1 gives 8 and index 8 gives 1.
		for (int i = 1; i < 9; i++) {
			captureOrder[i] = 9 - i;
		}
		// The board arrays hold 144 cells, a 12-wide mailbox, so one rank step is 12: orthogonal
		// steps are ±12 and ±1, diagonals ±11 and ±13, knight jumps ±10, ±14, ±23 and ±25.
		orthogonalOffsets[0] = ((1 << 3) + 4);
		orthogonalOffsets[1] = -1 * ((1 << 3) + 4);
		orthogonalOffsets[2] = 1;
		orthogonalOffsets[3] = -1;
		diagonalOffsets[0] = ((1 << 3) + 3);
		diagonalOffsets[1] = -1 * ((1 << 3) + 3);
		diagonalOffsets[2] = ((1 << 3) + 5);
		diagonalOffsets[3] = -1 * ((1 << 3) + 5);
		knightOffsets[0] = ((1 << 3) + 2);
		knightOffsets[1] = -1 * ((1 << 3) + 2);
		knightOffsets[2] = ((1 << 3) + 6);
		knightOffsets[3] = -1 * ((1 << 3) + 6);
		knightOffsets[4] = ((1 << 4) + 7);
		knightOffsets[5] = -1 * ((1 << 4) + 7);
		knightOffsets[6] = ((1 << 4) + 9);
		knightOffsets[7] = -1 * ((1 << 4) + 9);
	}

  // Reads the 144-entry tables, the level data and the two short tables from /data.bin.
  private static final void loadData()
  {     try
    {
      int i = 0;
      // A missing resource or a read error ends loading silently, and later tables keep their
      // prior contents.
      InputStream localInputStream = "a".getClass().getResourceAsStream("/data.bin");

      // Each record is 8 interleaved bytes, one per table, so the statement order must match the
      // file layout.
      for (; i < 144; ++i)
      {
        colorMap[i] = (byte)localInputStream.read();
        bonusA[i] = (byte)localInputStream.read();
        mobilityBonus[i] = (byte)localInputStream.read();
        mobilityBonusBlack[i] = (byte)localInputStream.read();
        mobility[i] = (byte)localInputStream.read();
        pawnPenalty[i] = (byte)localInputStream.read();
        attackBonus[i] = (byte)localInputStream.read();
        boardData[i] = (byte)localInputStream.read();
      }

      // Both counts are 16-bit little-endian: bytes 0x10, 0x02 give 16 + 2*256 = 528.
      int j = (localInputStream.read() & 0xFF) + 256 * (localInputStream.read() & 0xFF);
      clickCount = (localInputStream.read() & 0xFF) + 256 * (localInputStream.read() & 0xFF);

      levelData2 = new byte[j];

      new DataInputStream(localInputStream).readFully(levelData2);

      for (i = 0; i < boardCells.length; ++i)
      {
        // Low byte first, as in the counts above.
        boardCells[i] = (short)(0xFF & localInputStream.read() | (0xFF & localInputStream.read()) << 8);
      }

      for (i = 0; i < pieceValues.length; ++i)
      {
        pieceValues[i] = (short)(0xFF & localInputStream.read() | (0xFF & localInputStream.read()) << 8);
      }
      localInputStream.close();
    }
    catch (Exception localException)
    {
    }
  }

  public static final void blink() {
    if ((stopped) || (screenState == 4)) {
      return;
    }

    if (blinkOn) {
      graphics.setColor(-16777170);

      graphics.fillRect(0, 88, 7, 35);
      boardDirty = false;
    } else {
      textRenderer.selectImage(7);
      // Draws the first four characters of string 118 vertically, 8 pixels apart, inside the strip
      // cleared above.
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(0)).toString(), 0, 89, 0);
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(1)).toString(), 1, 97, 0);
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(2)).toString(), 1, 105, 0);
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(3)).toString(), 1, 113, 0);
      boardDirty = true;
    }
    blinkOn = !blinkOn;
  }

  public static final void initLineCoords()
  {     int i = 0;
    for (int j = 0; j < 8; ++j)
      for (int k = 0; k < 20; ++k) {
        // l = (k-10)^2 ranges 0..100: row 10 gets no extra inset and rows 0 and 19 get 100, giving
        // a tapered shape.
        int l = k - 10;
        if (l < 0) l = -l;
        l *= l;

        // Two random insets per row (left, right), 40 ints per group; 8 groups fill 320 entries.
        lineCoords[(i++)] = (Math.abs(random.nextInt() % 50) + j * 20 + l);
        lineCoords[(i++)] = (Math.abs(random.nextInt() % 50) + j * 20 + l);
      }
  }

  public static final void drawLines(int paramInt1, int paramInt2)
  {     int i = 0;

    for (int j = 0; j < paramInt1; ++j) {
      graphics.setColor(lineColors[j]);

      for (int k = 0; k < 20; ++k) {
        int l = lineCoords[(i++)] - paramInt2 * 10;

        // Right end mirrors the left inset across the 130-pixel width, and a larger shift widens
        // the line. Rows whose ends cross are skipped.
        int i1 = 130 - lineCoords[(i++)] + paramInt2 * 10;

        if (l >= i1) continue; graphics.drawLine(l, 55 + k, i1, 55 + k);
      }
    }
  }

  public static final void drawPhase()
  {     if (lastSound == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 130, 130);

      initLineCoords();
    }

    if ((lastSound >= 11) && (lastSound <= 19)) {
      graphics.setColor(0);
      // Band 52..77 covers the line rows 55..74.
      graphics.fillRect(0, 52, 130, 26);
    }

    if ((lastSound >= 11) && (lastSound <= 14)) {
      int j;
      // Steps 11..14 draw 2, 4, 6, 8 groups with shifts 14, 10, 6, 2, so lines narrow as more
      // appear.
      drawLines(j = (lastSound - 10) * 2, 2 * (9 - j));
    }

    if ((lastSound >= 15) && (lastSound <= 18)) {
      int i;
      drawLines(i = (lastSound - 14) * 2, i);
    }

    if (lastSound >= 19)
      bigFont.drawFrame(graphics, 0, 15, 52, 0);
  }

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
                        initZobrist();
                        loadBoard(boardData);
                        break;
                    case 9:
                        setLevel(0);
                        castleFlag = 0;
                        resetCursor(castleFlag);
                        loadSaveList(0);
                        break;
                    case 10:
                        // flashTimer serves as the record count here, the same way it bounds the
                        // nameBlocks scan in state 18. With no records, a default record is saved
                        // first and isTurn is set. In that case the board is built from boardData
                        // rather than loaded from record 1.
                        if (flashTimer == 0) {
                            saveGame(true, 1, getString(87));
                            dirtyList = true;
                        }
                        if (flashTimer < 1 || dirtyList) {
                            loadGame(boardData);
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
                    screenState = animationStep;
                } else if (needsFullRepaint) {
                    drawBoard();
                    panellMessage(clockText, 40);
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
                    if (!aborted2 && !moveMade && canPlay && !dirty2 && !stopped && !aborted2) {
                        screenState = 4;
                    }
                    // 0 means the game time has not started. It is set only once.
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    drawClocks();
                    // Highlights are drawn only while sideToMove2 equals castleFlag, or after
                    // aborted2, and never while busy.
                    if ((sideToMove2 == castleFlag || aborted2) && !moveMade) {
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
                    panellMessage(getString(146), 40);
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
                    if (!stopped) {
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
                    panellMessage(getString(119), 40);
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
                    puzzleState = 0;
                }
                break;
            } // case 29
            case 8: {
                // The else branch, which goes straight to state 9, is taken only when
                // updateStatusText() and isLegalMove() both return true. Because of
                // short-circuiting, isLegalMove is called only when updateStatusText() returned
                // true.
                if (!updateStatusText() || !sameMove(gameEngine, boardState)) {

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
                        if (gameEngine.captured != 13 && gameEngine.captured != 0) {
                            moveList2[gameEngine.captured - 1]++;
                            playMusic(0);
                        }

                        notation = "" + OpeningBook.toNotation(gameEngine);
                        notation = "" + OpeningBook.decorateMove(notation, gameEngine);
                        if (sideToMove2 == 0) {
                            firstRecord = notation;
                        } else {
                            blackLabel = notation;
                        }
                        labelB = notation;

                        // The move goes into moveHistory at the old count, and difficulty3 goes
                        // into scratchBytes at the new one. For example, the first move fills
                        // moveHistory[0] and scratchBytes[1].
                        moveHistory[historyPos] = packMove(gameEngine);
                        historyPos++;
                        drawCount++;

                        OpeningBook.scratchBytes[historyPos] = (byte) difficulty3;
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
                            moveMade = true;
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
                    moveMade = true;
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
                    panellMessage(clockText, (130 - BitmapFont.textWidth) / 2);
                    screenState = 74;
                    lastCheckTime = System.currentTimeMillis();
                    playMusic(moveKind);
                }
                break;
            } // case 9
            case 10: {
                if (needsFullRepaint) {
                    drawMenu2();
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
                    loadSaveList(3);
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
                        panellMessage(getString(146), 40);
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
                        if (!stopped) {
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
                    loadSaveList(0);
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
                loadSaveList(stopped ? 2 : 1);
                String fileName;

                // Tries GAME.1, GAME.2, and so on (QUIZ.n when busy2) until no existing record
                // name matches, ignoring case. For example, if records are named GAME.1 and
                // game.2, the result is GAME.3. The loop always ends, because only flashTimer
                // names are compared.
                do {
                    fileName = (stopped ? "QUIZ." : "GAME.") + fileCount;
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
                    animationStep = 19;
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
                loadSaveList(3);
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
                    drawText(getString(63), 128, 122, 8, 1);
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
                    panellMessage(clockText, 40);
                } else if (System.currentTimeMillis() - lastCheckTime > maxWidth) {
                    screenState = animationStep;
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
                isAnimationDone();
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
                panellMessage(getString(119), 40);
                screenState = 44;
                break;
            } // case 43
            case 44: {
                redoAll();
                drawBoard();
                break;
            } // case 44
            case 41: {
                drawBoard();
                screenState = 42;
                break;
            } // case 41
            case 42: {
                redoMove();
                drawBoard();
                if (aborted2) {
                    isAnimationDone();
                }
                break;
            } // case 42
            case 39: {
                drawBoard();
                // Same as state 43, with state 40 running the steps.
                panellMessage(getString(119), 40);
                screenState = 40;
                break;
            } // case 39
            case 40: {
                undoAll();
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
                undoMove();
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
                    firstClock = 0;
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
                    textRenderer.drawSegment(graphics, puzzleState + "", 97, 53, 8);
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
                    accumulated = firstClock;
                    lastElapsed = firstClock;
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
                    drawHelp(339);
                    needsFullRepaint = false;
                }
                break;
            } // case 60
            case 61: {
                if (needsFullRepaint) {
                    drawDialog(155);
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
                    panellMessage(clockText, 1);
                    break;
                }
                screenState = animationStep;
                break;
            } // case 124
        } // switch

        // The overlay is drawn after the state's own drawing so it lands on top. Forcing a full
        // repaint means the next frame draws the screen again without it.
        if (messagePending) {
            panellMessage(getString(146), 40);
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

    // Drops the oldest 20 plies from the move history buffers.
    private final void trimHistory() {
        updateClocks(20);
        blinkTime = bannerTime;
        hintTime = firstClock;
        // Copies indices 20..1019 down to 0..999, so each of these four arrays must hold at least
        // 1020 entries. currentPly, lastPly and currentLevel are then lowered by the same 20 so
        // they still point at the same plies.
        System.arraycopy(moveHistory, 20, moveHistory, 0, 1000);
        System.arraycopy(moveTimes, 20, moveTimes, 0, 1000);
        System.arraycopy(OpeningBook.scratchInts, 20, OpeningBook.scratchInts, 0, 1000);
        System.arraycopy(OpeningBook.scratchBytes, 20, OpeningBook.scratchBytes, 0, 1000);
        drawCount -= 20;
        historyPos -= 20;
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
        if (aborted2 || stopped || actionDone) {
            return;
        }
        // A move that is already waiting, or a view stepped back from the newest ply (lastPly !=
        // currentPly), blocks a new search.
        if (confirming || drawCount != historyPos) {
            return;
        }
        if (sideToMove2 == castleFlag || level != 0) {
            return;
        }

        difficulty = 0;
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
            gameEngine.copyFrom(pickedMove);
            if (animating) {
                animating = false;
                return;
            }
            if (screenState == 9) {
                return;
            }
        } else {
            canUndo = true;
            // The stored book move is cleared before the first reply of a confirmed game.
            if (OpeningBook.bookEnabled && confirmPending && drawCount == 1) {
                OpeningBook.bookMove = null;
            }
            gameEngine.copyFrom(findBestMove());
            canUndo = false;
            // A search interrupted through abortSearch gives no move. The flag is reset, the saved
            // depth restored and the turn is left for a later call.
            if (animating) {
                animating = false;
                searchDepth2 = depth;
                return;
            }
        }

        if (confirmPending) {
            elapsed2 = clockStart;
            menuIndex2 = 0;
            searchDepth2 = depth;
        }
        hasResult = false;
        confirming = true;
        screenState = 8;
    }

    public static final void pumpFrames() {
        // This keeps the display refreshing while replaying. It spins in 50 ms slices, repainting
        // each slice, while input is locked, a paint is pending, or screenState is 60, 61 or
        // 11..25. abortSearch ends the wait at once.
        if (!animating2) {
            return;
        }
        boolean wait = true;
        while (wait) {
            wait = false;
            while (dragging || actionDone || paintDone
                    || screenState == 60 || screenState == 61
                    || (screenState >= 11 && screenState <= 25)) {
                if (animating) {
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

            if (animating) {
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
            if (!animating && (paintDone || screenState == 60 || screenState == 61
                    || screenState >= 11 && screenState <= 25)) {
                wait = true;
            }
        }

        // flushLog runs only when the pump ends without abortSearch and rawData is unset.
        if (!animating && rawData == null) {
            resetHashTable();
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

    public static final int rowOf(int square) {
        // The board lives in a 12-wide array whose first playable cell is 26, and rows and columns
        // come out 1-based. Example: 26 gives row 1, column 1; 117 gives (117-26)/12+1 = 8 and 91
        // % 12 + 1 = 8.
        return (square - 26) / 12 + 1;
    }

    public static final int colOf(int square) {
        return (square - 26) % 12 + 1;
    }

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
            marked = isMarked(index);
        } else if (difficulty2 == 1 && selectedIndex >= 0 && !stopped) {
            marked = isListedMove(squareToPixelY(selectedIndex), index);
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
        if (!aborted2) {
            drawLastMove();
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
        if (blackToMove) {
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
        drawClocks();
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
                    if (difficulty2 == 1 && isListedMove(squareToPixelY(selectedIndex), index) && !stopped) {
                        drawCursor(9 + col * 14, 9 + rowPos * 14);
                    }
                    if (piece != 13) {
                        if (difficulty2 == 2 && isMarked(index) && !stopped && !aborted2) {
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
        if (aborted2) {
            drawHighlights();
        }
        if (blinking) {
            blink();
            animPhase += 4;
            blinkOn = false;
        } else if (boardDirty) {
            graphics.setColor(0xFF00002E);
            graphics.fillRect(0, 88, 7, 35);
            boardDirty = false;
        }
        // The previous ply's move is marked in a colour chosen by the side to move.
        if (historyPos > 0 && !stopped && (variant != 0 || sideToMove2 == castleFlag) && animate) {
            OpeningBook.highlightSquare(moveHistory[historyPos - 1], sideToMove2 == 0 ? 255 : 0xFFFF0000);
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
            animating = true;
        }
        makeMove2(bestMove);
        generateMoves(!stopped && !aborted2);
        playMusic(5);
        notation = "" + statusText;
        if (!stopped) {
            notation = "" + OpeningBook.decorateMove(notation, bestMove);
        }
        // flags 1..12 index pieceCounts; 0 and 13 count nothing.
        if (bestMove.captured != 13 && bestMove.captured != 0) {
            moveList2[bestMove.captured - 1]++;
            playMusic(0);
        }
        lastEntry = bestMove;
        if (sideToMove2 == 0) {
            firstRecord = notation;
        } else {
            blackLabel = notation;
        }
        moveHistory[historyPos] = packMove(bestMove);
        // When the move is made from an earlier ply, timing restarts from that ply's stored end
        // time. Later plies are dropped by lastPly = currentPly below.
        if (historyPos != drawCount) {
            if (historyPos > 0) {
                lastElapsed = moveTimes[historyPos - 1];
            } else if (!stopped) {
                lastElapsed = 0L;
            }
            accumulated = lastElapsed;
        }
        updateTimer();
        historyPos++;
        // The ply is incremented first, so evalDepth is stored in the new ply's slot.
        OpeningBook.scratchBytes[historyPos] = (byte) difficulty3;
        drawCount = historyPos;
        statusText = "";
        drawn = false;
        if (stopped) {
            if (notation.compareTo(labelB) == 0) {
                screenState = 27;
                playMusic(6);
                // Example: elapsedTime 25000 and moveCount 1 give 1000 - 250 - 300 = 450. The
                // floor below keeps the score at 100 or more.
                puzzleState = 1000L - firstClock / 100L - moveCount * 300;
                if (puzzleState < 100L) {
                    puzzleState = 100L;
                }
                bestTotal += puzzleState;
            } else {
                playMusic(4);
                pauseTimer();
                screenState = 28;
                cursorBlink = 0;
            }
        } else {
            // This keeps lastPly below 1000, so later writes to moveCodes and scratchBytes stay
            // inside the range that trimHistory shifts.
            if (drawCount >= 1000) {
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
            OpeningBook.pickBookMove(lastEntry);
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
            handleKeyPress(keyCode);
        } else {
            pendingKey = keyCode;
            pendingMove = true;
        }

        // 50, 52, 54 and 56 are the codes of keys '2', '4', '6' and '8'. They set the same held
        // flags as the negative direction codes.
        switch (keyCode) {
            case -62:
            case 54:
                heldKeyBit16 = true;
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
            heldKeyBit16 = true;
            heldKey = 1L;
        }
    }

    public final void handleKeyPress(int keyCode) {
        // This stays true only while this method runs and is cleared on exit.
        exitRequested = true;
        int key = 0;

        // In state -9 the raw key code goes to processKey without being mapped to flags.
        if (screenState == -9) {
            processKey(keyCode);
            exitRequested = false;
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
                if (screenState == 52) {
                    key |= 1;
                } else {
                    key |= 32768;
                }
                break;
            case -4:
                // In the listed states this key acts like fire. State 52 gets no flag at all, and
                // every other state gets 32768.
                if (screenState == 16 || screenState == 2 || screenState == 11 || screenState == 19
                        || screenState == 23 || screenState == 20 || screenState == 24
                        || screenState == 12 || screenState == 26 || screenState == 27
                        || screenState == 32 || screenState == 30 || screenState == 31
                        || screenState == 4) {
                    key |= 1;
                } else if (screenState != 52) {
                    key |= 32768;
                }
                break;
            case 42:
                // While busy2 or aborted2 is set, '*' yields 8388608 instead of 1024.
                if (stopped || aborted2) {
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
                if (!stopped) {
                    key |= 64;
                }
                break;
            case 55:
                if (!stopped) {
                    key |= 128;
                }
                break;
            case 51:
                if (!stopped) {
                    key |= 256;
                }
                break;
            case 57:
                if (!stopped) {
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
                    stopped = false;
                    aborted2 = false;
                    OpeningBook.clearCaches();
                    // animating is true only for the duration of selectLevel, and only when
                    // canUndo is set.
                    if (canUndo) animating = true;
                    selectedIndex = -1;
                    screenState = 7;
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
                if (moveCount2 != -1) { screenState = moveCount2; moveCount2 = -1; }
                else if (!arrowBlink && updateStatusText()) showGameEnd();
                else if (stopped && difficulty4 > 10) screenState = 31;
                else {
                    if (arrowBlink) { setLevel(bitCode); return; }
                    screenState = 7;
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
                    canPlay = paused2;
                }
                actionDone = false;
                // In this branch the busy2 check runs before updateStatusText. The confirm branch
                // above checks them in the opposite order.
                if (moveCount2 != -1) { screenState = moveCount2; moveCount2 = -1; return; }
                if (stopped && difficulty4 > 10) { screenState = 31; return; }
                if (updateStatusText()) { showGameEnd(); return; }
                screenState = 7;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
        upHeld = leftHeld = heldKeyBit16 = downHeld = false;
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
                        if (aborted2) break;
                        if (moveMade) break;
                        if (canUndo) break;
                        if (sideToMove2 != castleFlag) break;
                        if (selectedIndex == -1) {
                            // square index on the padded 12-wide board
                            byte b = board[120 - ((searchDepth >> 3) + 1) * 12 + 2 + searchDepth % 8];
                            // Empty squares (0) and the value 13 cannot be picked up. Neither can
                            // pieces whose low bit equals originalSide; only the other parity is
                            // selectable.
                            if (b == 0) break;
                            if (b == 13) break;
                            if ((b & 1) == castleFlag) break;
                            // Example: searchDepth 0 ("a8") maps to 120 - 12 + 2 + 0 = 110, and
                            // searchDepth 63 ("h1") maps to 120 - 96 + 2 + 7 = 33.
                            enPassantIndex = 120 - ((searchDepth >> 3) + 1) * 12 + 2 + searchDepth % 8;
                            // Reply statistics are computed before selectedIndex is set, because
                            // drawHighlights reads them once a square is selected.
                            OpeningBook.computeReplyStats();
                            selectedIndex = searchDepth;
                            // The square name is built from the cursor index, e.g. searchDepth 12
                            // gives 'a' + 4 and '8' - 1, i.e. "e7".
                            statusText = "" + (char) ('a' + searchDepth % 8);
                            statusText += (char) ('8' - searchDepth / 8);
                            playMusic(6);
                            screenState = 7;
                            break;
                        }
                        // The second pick appends the destination, giving a four-character move
                        // such as "e2e4".
                        statusText += (char) ('a' + searchDepth % 8);
                        statusText += (char) ('8' - searchDepth / 8);
                        // Picking the origin square again cancels the selection.
                        if (searchDepth == selectedIndex) {
                            selectedIndex = -1;
                            statusText = "";
                            screenState = 7;
                            break;
                        }
                        if (stopped) {
                            phase = 1;
                        }
                        // A fromSquare of 0 means no position matched the typed move.
                        if (findPositionByPrefix(statusText).from != 0) {
                            bestMove = findPositionByPrefix(statusText);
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
                        if (isValidCode(statusText)) {
                            bestMove = findPositionByPrefix(statusText);
                            if (!sameMove(bestMove, boardState)) {
                                makeMove();
                                break;
                            }
                            // A move rejected by checkCondition shows a message, plays sound 4 and
                            // puts the cursor back on the picked-up square.
                            setMessageAndQuit(0x55, displayDelay, 1300, 7);
                            playMusic(4);
                            searchDepth = selectedIndex;
                            selectedIndex = -1;
                            statusText = "";
                            break;
                        }
                        selectedIndex = -1;
                        statusText = "";
                        screenState = 7;
                        break;
                    case 2:
                        if (screenState != 2) break;
                        if (aborted2) break;
                        // Outside gameMode 1 the cursor moves only while it is the player's turn.
                        if (variant != 1 && sideToMove2 != castleFlag) break;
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
                        if (aborted2) break;
                        if (variant != 1 && sideToMove2 != castleFlag) break;
                        if (!flipped) {
                            searchDepth = searchDepth < 56 ? searchDepth + 8 : searchDepth;
                            break;
                        }
                        searchDepth = searchDepth >= 8 ? searchDepth - 8 : searchDepth;
                        break;
                    case 8:
                        if (screenState != 2) break;
                        if (aborted2) break;
                        if (variant != 1 && sideToMove2 != castleFlag) break;
                        if (!flipped) {
                            searchDepth = searchDepth % 8 > 0 ? searchDepth - 1 : searchDepth;
                            break;
                        }
                        searchDepth = searchDepth % 8 < 7 ? searchDepth + 1 : searchDepth;
                        break;
                    case 16:
                        if (screenState != 2) break;
                        if (aborted2) break;
                        if (variant != 1 && sideToMove2 != castleFlag) break;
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
                        if (hidden && canUndo) break;
                        if (canUndo) {
                            animating = true;
                        }
                        screenState = 37;
                        break;
                    case 128:
                        if (confirmPending) break;
                        if (stopped) break;
                        if (hidden && canUndo) break;
                        if (canUndo) {
                            animating = true;
                        }
                        screenState = 39;
                        break;
                    case 256:
                        if (confirmPending) break;
                        if (stopped) break;
                        if (hidden && canUndo) break;
                        if (canUndo) {
                            animating = true;
                        }
                        screenState = 41;
                        break;
                    case 512:
                        if (confirmPending) break;
                        if (stopped) break;
                        if (hidden && canUndo) break;
                        if (canUndo) {
                            animating = true;
                        }
                        screenState = 43;
                        break;
                    case 1024:
                        if (aborted2) break;
                        if (actionDone) break;
                        if (stopped) {
                            loadQuiz(lastClick);
                            return;
                        }
                        if (sideToMove2 != castleFlag) break;
                        if (confirming) break;
                        saveState();
                        return;
                    case 2048:
                        if (aborted2) break;
                        if (stopped) break;
                        if (actionDone) break;
                        if (confirming) break;

                        // Only allowed while drawCount equals currentPly.
                        if (drawCount == historyPos) {
                            if (canUndo) {
                                animating = true;
                            }
                            toggleTurn();
                            screenState = 7;
                            return;
                        }
                        break;

                    case 4096:
                        if (aborted2) break;
                        if (actionDone) break;
                        if (sideToMove2 == castleFlag) break;
                        if (confirming) break;
                        if (drawCount != historyPos) break;
                        checkComputerTurn();
                        screenState = 7;
                        return;
                    case 0x400000:
                        if (confirmPending) break;
                        setLevel(0);
                        if (canUndo) {
                            animating = true;
                        }
                        actionDone = true;
                        needsFullRepaint = true;
                        return;
                    case 0x800000:
                        if (aborted2) {
                            if (isAnimationDone()) {
                                screenState = 52;
                            }
                            return;
                        }
                        if (!stopped) break;
                        pauseTimer();
                        lastCheckTime = System.currentTimeMillis();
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
                    } else if (flashTimer != 10 && saveGame(true, 0, currentName)) {
                        dirty = true;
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
                    stopMusic();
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
                    setMessageAndQuit(150, displayDelay, 3000, 7);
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
                            setMessageAndQuit(150, displayDelay, 5000, 7);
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
                    if (historyPos <= 0) break;
                    undoMove();
                    return;
                }
                if ((ky & 0x800000) != 0) {
                    if (drawOfferSent) {
                        setMessageAndQuit(150, displayDelay, 5000, 7);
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
                loadQuiz(-1);
                updateTimer();
                difficulty4++;
                return;

            case 28:
                if ((ky & 0x28001) != 0) {
                    // currentPly is decremented first, so moveCodes[currentPly] is the last played
                    // move; this requires currentPly > 0.
                    historyPos--;
                    currentMove = unpackMove(moveHistory[historyPos]);
                    unmakeMove(currentMove);
                    drawCount--;
                    generateMoves(false);
                    currentMove = null;
                    selectedIndex = -1;
                    statusText = "";
                    if (cursorBlink == 0) {
                        moveCount++;
                        updateTimer();
                        screenState = 7;
                        return;
                    }
                    elapsed2 = clockStart;
                    menuIndex2 = 0;
                    phase = 1;
                    bestMove = findPositionByPrefix(labelB);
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
                        OpeningBook.deleteRecord2(codes[firstVisible + cursorRow]);
                        screenState = 15;
                        dirty = true;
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
                        if (flashTimer != 10 && saveGame(true, 0, currentName)) {
                            screenState = 13;
                            dirty = true;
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
                            flag1 = saveGame(false, codes[firstVisible + cursorRow], bytesToString(nameBlocks[firstVisible + cursorRow]));
                        } else {
                            flag1 = saveGame(false, codes[lastKey], bytesToString(nameBlocks[lastKey]));
                        }
                        if (flag1) {
                            screenState = 13;
                            dirty = true;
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
                            statusText += (char) 'q';
                            break;
                        case 1:
                            statusText += (char) 'r';
                            break;
                        case 2:
                            statusText += (char) 'b';
                            break;
                        case 3:
                            statusText += (char) 'n';
                            break;
                        default:
                            break;
                    }
                    bestMove = findPositionByPrefix(statusText);
                    if (bestMove.from != 0) {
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
                        if (canUndo) {
                            animating = true;
                        }
                        if (!paintDone) {
                            loadRecord(codes[firstVisible + cursorRow]);
                            if (!stopped) {
                                screenState = 14;
                                dirty = true;
                            }
                        } else {
                            loadGame(firstVisible + cursorRow);
                            screenState = 50;
                        }
                        dirty = true;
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
                        loadSaveList(3);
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
                if (keyRepeatIndex >= digitKeys[row].length) {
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
            nameBuffer[inputLength] = digitKeys[row][keyRepeatIndex];
            inputLength++;
        }
        // Key -1 deletes one character. On empty input it leaves to state 19 instead.
        if (key == -1) {
            // A deleted character ends the multi-tap run, so the next press starts a new one.
            lastKey2 = key;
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
            currentName += nameBuffer[k];
        }
    }

    /**
     * Returns the pixel width of the typed name, read from BitmapFont.width after measure.
     */
    public static final int matchTypedText() {
        textRenderer.measureText(currentName);
        return BitmapFont.textWidth;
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
                if ((piece & 1) == castleFlag) continue;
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
                buttonSprite.drawFrame(graphics, 0, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else if (selectRaw == n2) {
                buttonSprite.drawFrame(graphics, 1, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else if (selectRaw == n3) {
                buttonSprite.drawFrame(graphics, 2, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else {
                buttonSprite.drawFrame(graphics, 3, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            }
        }
    }

    public final void drawHighlights() {
        if (!aborted2) {
            drawLastMove();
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

        if ((historyPos > 0) && animate) {
            int llast = moveHistory[historyPos - 1];
            // The last move's highlight colour depends on currentSide.
            OpeningBook.highlightSquare(llast, sideToMove2 == 0 ? 0xff : 0xffff0000);
        }
        if (searchDepth < 0 || aborted2) {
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

   // puts the cursor back on the king's pawn of the given side
   public static final void resetCursor(byte side) {
      // 52 is e2 and 12 is e7 in the 0..63 numbering used by drawLastMove.
      if (side == 0) {
         originSquare = 52;
         searchDepth = 52;
      } else {
         originSquare = 12;
         searchDepth = 12;
      }
      drawn = false;
   }

   // shows the move being entered, e.g. "e2-e4", in the player's bar
   public static final void drawLastMove() {
      if (sideToMove2 == castleFlag) {
         String from = "";
         String to = "";
         if (selectedIndex != -1) {
            // 97 is 'a' and 56 is '8', so square 0 is a8. Example: 52 gives file 4 and rank 56 -
            // 6, that is "e2".
            from = from + (char) (97 + selectedIndex % 8) + (char) (56 - selectedIndex / 8) + "-";
         }
         // The target appears only once the cursor has moved or a start square is chosen.
         if (originSquare != searchDepth || selectedIndex != -1) {
            to = to + (char) (97 + searchDepth % 8) + (char) (56 - searchDepth / 8);
         }
         if (from.length() != 0 || to.length() != 0) {
            int y = 123;
            // The text goes in the top bar when the moving side is drawn at the top.
            if (flipped && sideToMove2 == 0 || !flipped && sideToMove2 == 1) {
               y = 0;
            }
            if (!blackToMove) {
               graphics.setColor(-16777170);
               graphics.fillRect(47, y, 35, 8);
               // measureText sets the shared BitmapFont.textWidth, so each measure has to come
               // right before the draw that uses its width.
               textRenderer.measureText(from + to);
               textRenderer.selectImage(2);
               textRenderer.drawSegment(graphics, from, (130 - BitmapFont.textWidth + 12) / 2, y, 17);
               textRenderer.measureText(from);
               textRenderer.selectImage(7);
               textRenderer.drawSegment(graphics, to, 65 + BitmapFont.textWidth / 2 + 1, y, 17);
            }
            drawn = true;
         }
      }
   }

   // draws a clock as hh:mm:ss
   public static final void drawClock(long millis, int position, int palette) {
      // Example: 3723456 ms is 3723 s, drawn as "01:02:03". Position is a y offset in portrait and
      // an x offset in landscape.
      long seconds = millis / 1000L;
      long hours = seconds / 3600L;
      long rest = seconds % 3600L;
      long minutes = rest / 60L;
      long secs = rest % 60L;
      String text = "";
      if (hours < 10L) {
         text = text + "0" + hours + ":";
      } else {
         text = text + hours + ":";
      }
      if (minutes < 10L) {
         text = text + "0" + minutes + ":";
      } else {
         text = text + minutes + ":";
      }
      if (secs < 10L) {
         text = text + "0" + secs;
      } else {
         text = text + secs;
      }
      textRenderer.selectImage(palette);
      graphics.setColor(-16777170);
      if (!blackToMove) {
         graphics.fillRect(92, position, 29, 7);
         textRenderer.drawSegment(graphics, text, 92, position, 0);
         return;
      }
      graphics.fillRect(position, 0, 29, 7);
      textRenderer.drawSegment(graphics, text, position, 1, 0);
   }

   // recomputes both clocks up to the given move and returns the clock of the side to move
   public static final long updateClocks(int moveIndex) {
      long start = hintTime + blinkTime;
      // The current time is only taken when showing the live end of the game with the clocks
      // running.
      if (moveIndex == drawCount && !confirmPending) {
         updateTimer();
      }
      bannerTime = blinkTime;
      firstClock = hintTime;
      if (moveIndex != 0) {
         firstClock += moveTimes[0] - start;
         for (int i = 2; i < historyPos; i += 2) {
            firstClock += (long) (moveTimes[i] - moveTimes[i - 1]);
         }
         if (moveIndex == drawCount) {
            if (historyPos % 2 == 0) {
               firstClock += (long) (moveTimes[historyPos] - moveTimes[historyPos - 1]);
            }
            bannerTime = moveTimes[historyPos] - firstClock;
         } else {
            bannerTime = moveTimes[historyPos - 1] - firstClock;
         }
      } else if (drawCount == 0 && !confirmPending) {
         firstClock = (int) lastElapsed - start;
      }
      return historyPos % 2 == 1 ? bannerTime : firstClock;
   }

   public static final void drawClocks() {
      // Nothing is drawn when clocks are off and infoMode is 0.
      if (confirmPending && menuIndex2 == 0) {
         return;
      }
      if (!confirmPending) {
         updateClocks(historyPos);
      }
      boolean labelDrawn = false;
      int bottomY = 123;
      int topY = 1;
      if (blackToMove) {
         bottomY = 1;
         topY = 123;
      }
      if (!confirmPending && !aborted2) {
         if (blackToMove) {
            drawClock(firstClock, flipped ? 1 : 101, 2);
            drawClock(bannerTime, flipped ? 101 : 1, 3);
         } else {
            drawClock(firstClock, flipped ? topY : bottomY, 2);
            drawClock(bannerTime, flipped ? bottomY : topY, 3);
         }
         textRenderer.measureText(getString(119));
         int width = BitmapFont.textWidth;
         // The waiting label replaces the names only at the live end of a running game while the
         // opponent is to move.
         if (!aborted2 && !moveMade && historyPos == drawCount && !confirmPending) {
            if (castleFlag == 0 && sideToMove2 == 1) {
               labelDrawn = true;
               textRenderer.selectImage(3);
               textRenderer.drawSegment(graphics, getString(119), (130 - width) / 2, !flipped && !blackToMove ? topY : bottomY, 0);
            } else if (castleFlag == 1 && sideToMove2 == 0) {
               labelDrawn = true;
               textRenderer.selectImage(2);
               textRenderer.drawSegment(graphics, getString(119), (130 - width) / 2, flipped && !blackToMove ? topY : bottomY, 0);
            }
         }
      }
      if (!labelDrawn && !stopped) {
         if (!blackToMove) {
            textRenderer.selectImage(2);
            // The bar of the side to move is left out while drawLastMove shows the move there, so
            // the name does not overwrite it.
            if (!drawn || sideToMove2 == 1) {
               textRenderer.drawSegment(graphics, firstRecord, 64, !flipped ? 123 : 1, 17);
            }
            textRenderer.selectImage(3);
            if (!drawn || sideToMove2 == 0) {
               textRenderer.drawSegment(graphics, blackLabel, 64, flipped ? 123 : 1, 17);
            }
         } else {
            textRenderer.selectImage(2);
            textRenderer.measureText(firstRecord);
            textRenderer.drawSegment(graphics, firstRecord, flipped ? 31 : 97 - BitmapFont.textWidth + 1, 1, 0);
            textRenderer.selectImage(3);
            textRenderer.measureText(blackLabel);
            textRenderer.drawSegment(graphics, blackLabel, !flipped ? 31 : 97 - BitmapFont.textWidth + 1, 1, 0);
         }
      }
   }

   // fills the save slot tables from the record store; type 0 lists all records
   public static final void loadSaveList(int type) {
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Only 10 slots exist. A larger match count ends in the catch, leaving saveCount and
         // saveListDirty as they were.
         for (int slot = 0; slot < 10; slot++) {
            codes[slot] = 0;
            nameBlocks[slot] = null;
            packetReady[slot] = false;
            packetTypes[slot] = 0;
            packetOffsets[slot] = 0;
            packetSizes[slot] = 0;
            costTexts[slot] = null;
         }
         int count = 0;
         while (enumeration.hasNextElement()) {
            int recordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(recordId);
            // Records before version 4 have no type byte and are always listed. Type 3 lists every
            // type, while types 1 and 2 list only their own type. Both skip record id 1.
            if (type != 0 && (type != 3 && record[1] != type || recordId == 1) && record[0] >= 4) {
               continue;
            }
            codes[count] = recordId;
            int pos = 1;
            byte version = record[0];
            // from version 4 on the record type follows the version byte
            if (record[0] >= 4) {
               saveTypes[count] = record[pos++];
            } else {
               saveTypes[count] = 1;
            }
            // Dates exist from version 3 on, except in version 4+ puzzle records. The year takes
            // two bytes, low byte first, as saveGame writes it.
            if (version >= 3 && (version == 3 || saveTypes[count] != 2)) {
               int year = (record[pos + 2] & 0xff) + (record[pos + 3] & 0xff) * 256;
               costTexts[count] = ("" + record[pos] + "." + record[pos + 1] + "." + year).getBytes();
               pos += 4;
            }
            byte[] name = new byte[15];
            for (int i = 0; i < 15; i++) {
               name[i] = record[pos++];
            }
            // Puzzle layout after the name: id (skipped), step, 8-byte state (skipped), then
            // progress, big-endian.
            if (version >= 4 && saveTypes[count] == 2) {
               pos++;
               hits[count] = record[pos++];
               pos += 8;
               levelFlags[count] = 0L;
               for (int i = 0; i < 8; i++) {
                  levelFlags[count] = (levelFlags[count] << 8) + (record[pos++] & 0xff);
               }
            }
            nameBlocks[count] = name;
            // Bit 2 of the options byte is the flag. The rating index needs a level of 1 or more,
            // since the table has rows of 9.
            if (version < 4 || saveTypes[count] == 1) {
               packetReady[count] = (record[pos++] >> 2 & 1) == 1;
               packetTypes[count] = record[pos++];
               packetOffsets[count] = boardCells[9 * (packetTypes[count] - 1) + record[pos]];
            }
            count++;
         }
         flashTimer = count;
         dirtyList = false;
         enumeration.destroy();
         store.closeRecordStore();
         return;
      } catch (Exception e) {
         return;
      }
   }

   // record layout: version, type, date, 15-byte name, options, move counters,
   // optional start position snapshot, then move and time per move
   public static final boolean saveGame(boolean asNew, int recordId, String name) {
      if (stopped) {
         if (savePuzzle(asNew, recordId, name)) {
            return true;
         }
         setMessageAndQuit(145, -1, 3000, 18);
         return false;
      }
      int pos = 0;
      // 115 fixed bytes plus 4 bytes of move and 4 of time per move. The snapshot is added only
      // when extraMoves is positive, the same test loadGame uses to read it.
      int size = 115 + 4 * drawCount + 4 * drawCount;
      if (extraMoves > 0) {
         size += snapshotSize();
      }
      byte[] data = new byte[size];
      // Version 8, type 1 (game).
      data[pos++] = 8;
      data[pos++] = 1;
      data[pos++] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
      // Calendar.MONTH counts from 0.
      data[pos++] = (byte) (calendar.get(Calendar.MONTH) + 1);
      data[pos++] = (byte) (calendar.get(Calendar.YEAR) % 256);
      data[pos++] = (byte) (calendar.get(Calendar.YEAR) / 256);
      // The name must encode to at most 15 bytes. Shorter names leave the rest of the field as
      // zeros.
      byte[] bytes = name.getBytes();
      for (int i = 0; i < bytes.length; i++) {
         data[pos++] = bytes[i];
      }
      int offset = OpeningBook.writeState(data, pos + (15 - bytes.length));
      // Counters are 16-bit, low byte first, so values above 65535 wrap.
      data[offset++] = (byte) (drawCount & 0xff);
      data[offset++] = (byte) (drawCount >> 8 & 0xff);
      data[offset++] = (byte) (historyPos & 0xff);
      data[offset++] = (byte) (historyPos >> 8 & 0xff);
      // The total of moveCount and extraMoves is stored, and loadGame from version 8 subtracts
      // moveCount again.
      data[offset++] = (byte) (drawCount + extraMoves & 0xff);
      data[offset++] = (byte) (drawCount + extraMoves >> 8 & 0xff);
      if (extraMoves > 0) {
         offset = writeSnapshot(data, offset);
      }
      for (int i = 0; i < drawCount; i++) {
         // Move and time ints are little-endian, unlike the big-endian puzzle fields.
         data[offset++] = (byte) (moveHistory[i] & 0xff);
         data[offset++] = (byte) (moveHistory[i] >>> 8 & 0xff);
         data[offset++] = (byte) (moveHistory[i] >>> 16 & 0xff);
         data[offset++] = (byte) (moveHistory[i] >>> 24 & 0xff);
         data[offset++] = (byte) (moveTimes[i] & 0xff);
         data[offset++] = (byte) (moveTimes[i] >> 8 & 0xff);
         data[offset++] = (byte) (moveTimes[i] >> 16 & 0xff);
         data[offset++] = (byte) (moveTimes[i] >> 24 & 0xff);
      }
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         // Overwrites the chosen record in place; otherwise appends a new one.
         if (!asNew) {
            store.setRecord(recordId, data, 0, data.length);
         } else {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            enumeration.numRecords();
            store.addRecord(data, 0, data.length);
            enumeration.destroy();
         }
         store.closeRecordStore();
         loadSaveList(1);
         return true;
      } catch (Exception e) {
         setMessageAndQuit(145, -1, 3000, 18);
         return false;
      }
   }

   public static final void loadRecord(int recordId) {
      if (canUndo) {
         animating = true;
      }
      int pos = 0;
      aborted2 = false;
      OpeningBook.resetBook();
      byte[] record;
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         record = store.getRecord(recordId);
         store.closeRecordStore();
      } catch (Exception e) {
         record = null;
      }
      if (record == null) {
         loadGame(boardData);
         return;
      }
      if (record[0] >= 4 && record[1] == 2) {
         loadPuzzle(record, recordId);
         return;
      }
      stopped = false;
      loadGame(boardData);
      // Skips the version byte, the type byte from version 4, the date from version 3, then the
      // 15-byte name.
      pos++;
      byte version = record[0];
      if (version >= 4) {
         pos++;
      }
      if (version >= 3) {
         pos += 4;
      }
      pos += 15;
      int offset = OpeningBook.readState(record, pos, true);
      drawCount = record[offset++] & 0xff;
      drawCount |= (record[offset++] & 0xff) << 8;
      historyPos = record[offset++] & 0xff;
      historyPos |= (record[offset++] & 0xff) << 8;
      if (version >= 8) {
         int total = record[offset++] & 0xff;
         total |= (record[offset++] & 0xff) << 8;
         extraMoves = total - drawCount;
      } else {
         extraMoves = 0;
      }
      if (extraMoves > 0) {
         offset = loadState(record, offset);
      }
      // Each stored byte is masked after shifting to undo sign extension. For example byte 0xFF is
      // -1, and (-1 << 8) & 0xff00 gives 0xff00.
      for (int i = 0; i < drawCount; i++) {
         moveHistory[i] = record[offset++] & 0xff;
         moveHistory[i] |= record[offset++] << 8 & 0xff00;
         moveHistory[i] |= record[offset++] << 16 & 0xff0000;
         moveHistory[i] |= record[offset++] << 24 & ~0xffffff;
         moveTimes[i] = record[offset++] & 0xff;
         moveTimes[i] |= record[offset++] << 8 & 0xff00;
         moveTimes[i] |= record[offset++] << 16 & 0xff0000;
         moveTimes[i] |= record[offset++] << 24 & ~0xffffff;
      }
      setLevel(1);
      frameCount = 0L;
      resetTimer();
      firstClock = 0L;
      bannerTime = 0L;
      difficulty2 = halfmoveClock;
      // Screen state -4 is kept as it is.
      if (screenState != -4) {
         screenState = 7;
      }
      // Replay always starts from move 0 and runs to the end, whatever current move was stored.
      historyPos = 0;
      sideToMove2 = 0;
      phase = 1;
      redoAll();
      // a label is shown only when exactly one option is selected
      int lastSelected = -1;
      int selectedCount = 0;
      for (int i = 0; i < OpeningBook.bookLines.length; i++) {
         if (OpeningBook.lineActive[i]) {
            selectedCount++;
            lastSelected = i;
         }
      }
      if (selectedCount == 1) {
         OpeningBook.hintText = getString(163 + lastSelected);
      } else {
         OpeningBook.hintText = "";
      }
      // For game type 1 the player takes over the side to move after replay.
      if (variant == 1) {
         castleFlag = sideToMove2;
      }
      lastElapsed = 0L;
      if (drawCount > 0) {
         lastElapsed = moveTimes[drawCount - 1];
         accumulated = lastElapsed;
      }
   }

   // record layout: version 6, type 2, 15-byte name, puzzle id and step,
   // two 8-byte puzzle values and the 4-byte clock
   public static final boolean savePuzzle(boolean asNew, int recordId, String name) {
      int pos = 0;
      byte[] data = new byte[40];
      data[pos++] = 6;
      data[pos++] = 2;
      byte[] bytes = name.getBytes();
      for (int i = 0; i < bytes.length; i++) {
         data[pos++] = bytes[i];
      }
      // Layout is version 6, type 2, no date, name, then one byte each for id and step, so ids
      // above 255 wrap. The state, progress and the low 32 bits of the first clock follow,
      // big-endian.
      int offset = pos + (15 - bytes.length);
      data[offset++] = (byte) lastClick;
      data[offset++] = (byte) difficulty4;
      data[offset++] = (byte) (int) (puzzleState >> 56 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 48 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 40 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 32 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 24 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 16 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 8 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState & 0xffL);
      data[offset++] = (byte) (int) (bestTotal >> 56 & 0xffL);
      data[offset++] = (byte) (int) (bestTotal >> 48 & 0xffL);
      data[offset++] = (byte) (int) (bestTotal >> 40 & 0xffL);
      data[offset++] = (byte) (int) (bestTotal >> 32 & 0xffL);
      data[offset++] = (byte) (int) (bestTotal >> 24 & 0xffL);
      data[offset++] = (byte) (int) (bestTotal >> 16 & 0xffL);
      data[offset++] = (byte) (int) (bestTotal >> 8 & 0xffL);
      data[offset++] = (byte) (int) (bestTotal & 0xffL);
      data[offset++] = (byte) (int) (firstClock >> 24 & 0xffL);
      data[offset++] = (byte) (int) (firstClock >> 16 & 0xffL);
      data[offset++] = (byte) (int) (firstClock >> 8 & 0xffL);
      data[offset] = (byte) (int) (firstClock & 0xffL);
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         if (!asNew) {
            store.setRecord(recordId, data, 0, data.length);
         } else {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            enumeration.numRecords();
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
         loadSaveList(2);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static final void loadPuzzle(byte[] record, int recordId) {
      if (canUndo) {
         animating = true;
      }
      checksum = 0L;
      if (record == null) {
         loadGame(boardData);
         return;
      }
      // skip version, type and name
      int pos = 17;
      // The id is read unsigned, but the step is read signed.
      lastClick = record[pos++] & 0xff;
      difficulty4 = record[pos++];
      puzzleState = 0L;
      for (int i = 0; i < 8; i++) {
         puzzleState = (puzzleState << 8) + (record[pos++] & 0xff);
      }
      bestTotal = 0L;
      for (int i = 0; i < 8; i++) {
         bestTotal = (bestTotal << 8) + (record[pos++] & 0xff);
      }
      for (int i = 0; i < 4; i++) {
         checksum = (checksum << 8) + (record[pos++] & 0xff);
      }
      stopped = true;
      instance.loadQuiz(lastClick);
   }

   private static final int writeBytes(byte[] source, byte[] data, int offset) {
      System.arraycopy(source, 0, data, offset, source.length);
      return offset + source.length;
   }

   /**
    * Only the low 8 bits are kept, and readBytesAsInts reads them back unsigned, so values must
    * lie in 0..255 to round-trip.
    */
   private static final int writeIntBytes(int[] values, byte[] data, int offset) {
      for (int i = 0; i < values.length; i++) {
         data[offset++] = (byte) (values[i] & 0xff);
      }
      return offset;
   }

   /**
    * Little-endian, low byte first.
    */
   private static final int writeInt(int value, byte[] data, int offset) {
      data[offset++] = (byte) (value & 0xff);
      data[offset++] = (byte) (value >>> 8 & 0xff);
      data[offset++] = (byte) (value >>> 16 & 0xff);
      data[offset++] = (byte) (value >>> 24 & 0xff);
      return offset;
   }

   private static final int writeLong(long value, byte[] data, int offset) {
      data[offset++] = (byte) (int) (value & 0xffL);
      data[offset++] = (byte) (int) (value >>> 8 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 16 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 24 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 32 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 40 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 48 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 56 & 0xffL);
      return offset;
   }

   // writes the starting position of the game, then returns the board to the shown move
   public static final int writeSnapshot(byte[] data, int offset) {
      int shownMove = historyPos;
      undoAll();
      int pos = writeBytes(boardA, data, offset);
      // Squares 24 to 119 give the 96 board bytes counted in snapshotSize. Only the low byte of
      // each entry is kept.
      for (int square = 24; square < 120; square++) {
         data[pos++] = (byte) (moveCounts[square] & 0xff);
      }
      pos = writeIntBytes(moveList2, data, pos);
      pos = writeIntBytes(squareIndex, data, pos);
      pos = writeIntBytes(pieceSquares, data, pos);
      pos = writeInt(pieceCount, data, pos);
      pos = writeInt(boardSize, data, pos);
      pos = writeInt(altColor, data, pos);
      pos = writeInt(castleSide, data, pos);
      pos = writeInt(cursorY2, data, pos);
      pos = writeLong(hintTime, data, pos);
      pos = writeLong(blinkTime, data, pos);
      data[pos++] = (byte) enPassantSquare;
      data[pos++] = (byte) difficulty3;
      if (shownMove == drawCount) {
         redoAll();
      } else if (shownMove > 0) {
         gameOver = true;
         while (historyPos < shownMove) {
            redoMove();
         }
         gameOver = false;
         return pos;
      }
      return pos;
   }

   public static final int snapshotSize() {
      // 20 covers the five ints, 16 the two clock bases and 2 the castling bytes.
      return boardA.length + 96 + moveList2.length + squareIndex.length + pieceSquares.length + 20 + 16 + 2;
   }

   private static final int readBytes(byte[] target, byte[] data, int offset) {
      System.arraycopy(data, offset, target, 0, target.length);
      return offset + target.length;
   }

   private static final int readBytesAsInts(int[] target, byte[] data, int offset) {
      for (int i = 0; i < target.length; i++) {
         target[i] = data[offset++] & 0xff;
      }
      return offset;
   }

  /**
   * Reads a little-endian 32-bit value, e.g. bytes 01 02 03 04 give 0x04030201. Each & 0xFF stops
   * a negative byte from sign-extending into the higher bytes.
   */
  private static final int readInt(final byte[] data, final int offset) {
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
      ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
  }

  private static final long readLong(final byte[] data, final int offset) {
    // The casts to long must come before each shift: an int shifted by 24 turns negative and would
    // sign-extend, and shifts of 32 or more would wrap to the low bits.
    return (data[offset] & 0xFF) | ((long)(data[offset + 1] & 0xFF) << 8) | ((long)
        (data[offset + 2] & 0xFF) << 16) | ((long)(data[offset + 3] &
          0xFF) << 24) | ((long)(data[offset + 4] & 0xFF) << 32) |
      ((long)(data[offset + 5] & 0xFF) << 40) |
      ((long)(data[offset + 6] & 0xFF) << 48) |
      ((long)(data[offset + 7] & 0xFF) << 56);
  }

  /**
   * Restores state from data starting at offset, in a fixed order that must match how the bytes
   * were written. Returns the offset just past the last byte read.
   */
  public static final int loadState(final byte[] data, final int offset) {
    int pos = readBytes(boardA, data, offset);
    
    // Only entries 24 through 119 are stored, one unsigned byte each (96 bytes, values 0..255).
    // Entries outside this range keep their current values.
    for (int i = 24; i < 120; i++) {
      moveCounts[i] = data[pos++] & 255;
    }
    
    pos = readBytesAsInts(moveList2, data, pos);
    pos = readBytesAsInts(squareIndex, data, pos);
    pos = readBytesAsInts(pieceSquares, data, pos);
    pieceCount = readInt(data, pos);
    pos += 4;
    boardSize = readInt(data, pos);
    pos += 4;
    altColor = readInt(data, pos);
    pos += 4;
    castleSide = readInt(data, pos);
    pos += 4;
    cursorY2 = readInt(data, pos);
    pos += 4;
    hintTime = readLong(data, pos);
    pos += 8;
    blinkTime = readLong(data, pos);
    pos += 8;
    enPassantSquare = data[pos++] & 255;
    difficulty3 = data[pos++] & 255;
    // The cast keeps only the low 8 bits, so a stored value above 127 reaches the engine as a
    // negative byte.
    OpeningBook.scratchBytes[0] = (byte) difficulty3;
    return pos;
  }

  // Draws a framed list showing up to three rows, with details of the selected row below it.
  public static final void drawItemList(final int left, final int top, final int width,
      final int height,
      final int yTitle, final int yFirst, final boolean flag, final boolean flag2) {
    
    
    final int titleH = 0, titleW = 0;
    
    if((flag2) && (cursorBlink == 1)) {
      drawText(getString(60), 65, 22, 1, cursorBlink ==
        1 ? 3 : 1);
    }
    
    // Decides which cursorBlink value highlights the selected row: 1 in states 16 and 23, 2 in
    // every other state.
    int n5;
    switch (screenState) {
      case 16:
      case 23:
        n5 = 1;
        break;
      default:
        n5 = 2;
    }
    
    graphics.setColor(255, 156, 0);
    //border
    graphics.drawLine(left + 1, top, left + width - 1, top);
    graphics.drawLine(left, top + 1, left, top + height - 2);
    graphics.drawLine(left + 1, top + height - 1, left + width - 1, top + height - 1);
    graphics.drawLine(left + width, top + height - 2, left + width, top + 1);
    graphics.drawLine(left + 1, yTitle, left + width - 1, yTitle);
    graphics.drawLine(left + 1, yFirst, left + width - 1, yFirst);
    
    if(flag) {
      graphics.setColor(2, 79, 253);
      graphics.fillRect(left + 1, top + 1, width - 1, yTitle - top - 1);
      graphics.fillRect(left + 1, yFirst + 1, width - 1, top + height - yFirst - 2);
    }
    
    int n7 = 0;
    // When the title and first-row lines coincide, only the frame is drawn and no rows are shown.
    if(yTitle != yFirst) {
      // scroll-up arrow
      if(firstVisible != 0) {
        graphics.setColor(254, 211, 116);
        graphics.drawLine(left + width / 2 - 1, top + 2, left + width / 2 + 1, top +
          2);
        graphics.drawLine(left + width / 2 - 2, top + 3, left + width / 2 + 2, top +
          3);
        graphics.setColor(0, 39, 134);
        graphics.drawLine(left + width / 2 - 2, top + 4, left + width / 2 + 2, top +
          4);
      }
      // scroll-down arrow
      if((flashTimer > 2) && (cursorRow <= flashTimer - 3) && (firstVisible < flashTimer - 3)) {
        graphics.setColor(0, 39, 134);
        graphics.drawLine(left + width / 2 - 2, yFirst + 3, left + width / 2 + 2, yFirst +
          3);
        graphics.drawLine(left + width / 2 - 1, yFirst + 4, left + width / 2 + 1, yFirst +
          4);
        graphics.setColor(254, 211, 116);
        graphics.drawLine(left + width / 2 - 2, yFirst + 2, left + width / 2 + 2, yFirst +
          2);
        graphics.drawLine(left + width / 2 - 1, yFirst + 3, left + width / 2 + 1, yFirst +
          3);
      }
      int n8 = height + top + 4;
      if(keysLocked) {
        drawText(getString(126) + ": ", left, n8, 0, 1);
        drawText(getString(127) + ": ", left, n8 + 11, 0, 1);
        drawText(getString(128) + ": ", left, n8 + 22, 0, 1);
      }
      n7 = 0;
      // Shows at most three rows starting at firstVisible. The arrays are read at indices up to
      // flashTimer - 1, so they must hold at least flashTimer entries.
      for(int n9 = firstVisible; n9 < flashTimer; ++n9) {
        if(n7 == 3) {
          break;
        }
        // The highlight uses cursorRow for its y position and the text uses n9 - firstVisible.
        // These match because b2 requires n7 == cursorRow, and n7 always equals n9 - firstVisible.
        final boolean b2 = (n7 == cursorRow) && (cursorBlink == n5);
        if(b2) {
          graphics.setColor(0, 0, 254); //cursor line
          graphics.fillRect(left, top + 6 + 10 * cursorRow, width, 10);
          graphics.setColor(255, 156, 0); //cursor border
          graphics.drawRect(left, top + 6 + 10 * cursorRow, width, 10);
          if(!keysLocked) {
            textRenderer.selectImage(5);
            textRenderer.drawSegment(graphics, bytesToString(nameBlocks[n9]), left +
              12, top + 8 + 10 * (n9 - firstVisible), 0);
            final int n10 = top + height + 2;
            if(saveTypes[n9] == 1) {
              drawText(getString(88), left, n10, 0, 1);
              drawText(getString(89), left, n10 + 10, 0, 1);
              drawText(bytesToString(costTexts[n9]), left + 35, n10, 0, 1);
              String string;
              if(packetReady[n9]) {
                string = getString(90);
              } else {
                string = getString(packetTypes[n9] + 1 - 1);
                // A non-positive offset shows the first three characters of string 99 plus a
                // period, so that string must be at least three characters long.
                string = string + ", " + ((packetOffsets[n9] <= 0) ?
                  (getString(99).substring(0, 3) + ".") : ("" + packetOffsets[n9] + "s"));
              }
              drawText(string, left + 35, n10 + 10, 0, 1);
            } else {
              drawText(getString(133), left, n10, 0, 1);
              drawText(getString(78), left, n10 + 10, 0, 1);
              drawText("" + hits[n9] + "/" + 10, left + 54,
                n10, 0, 1);
              drawText("" + levelFlags[n9], left + 54, n10 + 8, 0, 1);
              drawText("Q", left + width - 15, top + 8 + 10 * (n9 - firstVisible),
                0, 1);
            }
          } else {
            textRenderer.selectImage(5);
            textRenderer.drawSegment(graphics, (bytesToString(boardRows[n9]) + "-") + bytesToString(boardCols[n9]), left + 2, top + 8 + 10 * (n9 - firstVisible), 0);
            final int n11 = top + height + 4;
            drawText(bytesToString(boardRows[n9]), left + 35, n11, 0, 1);
            drawText(bytesToString(boardCols[n9]), left + 35, n11 + 10 + 1, 0, 1);
            drawText(bytesToString(boardMeta[n9]), left + 35, n11 + 20 + 2, 0, 1);
          }
        } else {
          graphics.setColor(253, 188, 0); //unselected row
          graphics.fillRect(left, top + 6 + 10 * (n9 - firstVisible), width, 10);
          graphics.setColor(255, 156, 0); //border
          graphics.drawRect(left, top + 6 + 10 * (n9 - firstVisible), width, 10);
          if(!keysLocked) {
            textRenderer.selectImage(0);
            textRenderer.drawSegment(graphics, bytesToString(nameBlocks[n9]), left +
              12, top + 8 + 10 * (n9 - firstVisible), 0);
            if(saveTypes[n9] != 1) {
              drawText("Q", left + width - 15, top + 8 + 10 * (n9 - firstVisible),
                0, 1);
            }
          } else {
            textRenderer.selectImage(0);
            textRenderer.drawSegment(graphics, (bytesToString(boardRows[n9]) + "-") + bytesToString(boardCols[n9]), left + 2, top + 8 + 10 * (n9 - firstVisible), 0);
          }
        }
        ++n7;
      }
    }
  }

  /**
   * Draws two 4 px arrowheads centred on y 7, at left pointing left and at right pointing right.
   * They are white when selected.
   */
  public static final void drawToggle(final int left, final int right,
      final boolean selected) {
    if(!selected) {
      graphics.setColor(-17664);
    } else {
      graphics.setColor(255, 255, 255);
    }
    final int top = 7;
    graphics.drawLine(left, top, left, top);
    graphics.drawLine(left + 1, top - 1, left + 1, top + 1);
    graphics.drawLine(left + 2, top - 2, left + 2, top + 2);
    graphics.drawLine(right + 1, top - 2, right + 1, top + 2);
    graphics.drawLine(right + 2, top - 1, right + 2, top + 1);
    graphics.drawLine(right + 3, top, right + 3, top);
    graphics.setColor(0, 39, 134);
    graphics.drawLine(left + 3, top - 2, left + 3, top + 2);
    graphics.drawLine(right, top - 2, right, top + 2);
  }

  public final void drawHelp(final int n) {
    this.drawFrame();
    boardSprite.selectImage(0);
    boardSprite.drawSegment(graphics, getString(52), 65, 2, 1);
    textRenderer.selectImage(2);
    // The page text index is n plus helpPage.
    OpeningBook.drawText(getString(n + helpPage), 65, 18, 10, 1);
    // Page 0 and page 6 get their own softkey labels. Pages in between share the other pair.
    if(helpPage == 0) {
      drawText(getString(62), 1, 122, 0, 1);
      drawText(getString(129), 128, 122, 8, 1);
    } else if(helpPage == 6) {
      
      drawText(getString(130), 1, 122, 0, 1);
      drawText(getString(144), 128, 122, 8, 1);
    } else {
      drawText(getString(130), 1, 122, 0, 1);
      drawText(getString(129), 128, 122, 8, 1);
    }
  }

  /**
   * Only 60 maps to string 54. Every other value, including 61, maps to string 55.
   */
  public final String getOptionLabel(final int n) {
    return (n == 60) ? getString(54) : getString(55);
  }

  public final void drawMenu2() {
    final int flag = 0;
    int n2 = 0;
    this.drawFrame();
    boardSprite.selectImage(0);
    boardSprite.drawSegment(graphics, getString(91), 37, 3, 0);
    n2 += 20;
    textRenderer.selectImage(0);
    textRenderer.drawSegment(graphics, getString(92), 7, 23, 0);
    n2 += 20;
    // Four options at y 40, 55, 70 and 85. The entry at optionIndex is drawn in style 3.
    for(int i = 0; i < 4; ++i) {
      drawText(getString(93 + i), 7, n2, 0, i == optionIndex ?
        3 : 1);
      n2 += 15;
    }
    drawText(getString(63), 1, 128 - 6, 0, 1);
  }

  /**
   * Reset order matters. Timers and UI flags are cleared before loadBoard. The variant check must
   * run before resetCursor, which takes castleFlag. Moves are generated only after the board is
   * loaded.
   */
  public static final void loadGame(final byte[] dat) {
    dirty2 = false;
    sideToMove2 = 0;
    // The hash table is kept when busy2 or aborted2 is set.
    if(!stopped && !aborted2) {
      resetHashTable();
    }
    frameCount = 0L;
    resetTimer();
    ChessCanvas.startTime = 0L;
    ChessCanvas.bannerTime = 0L;
    ChessCanvas.hintTime = 0L;
    ChessCanvas.blinkTime = 0L;
    selectedIndex = -1;
    statusText = "";
    notation = "     ";
    firstRecord = notation;
    blackLabel = notation;
    blinking = true;
    animPhase = 0;
    blinkOn = false;
    moveMade = false;
    confirming = false;
    loadBoard(dat);
    // Variant 2 forces 1 and variant 1 forces 0. Any other variant leaves castleFlag as it is.
    if(ChessCanvas.variant == 2) {
      castleFlag = 1;
    } else if(ChessCanvas.variant == 1) {
      castleFlag = 0;
    }
    resetCursor(castleFlag);
    generateMoves(false);
    OpeningBook.resetBook();
    confirmPending = false;
    paintRequested = false;
    moveCount2 = -1;
  }

  public static final void drawText(final String text2, final int n, final int n6, final int n7, final int n8) {
    String replaceAll = text2;
    int i = replaceAll.length() - 1;
    // The text must contain at least one non-space character. For an empty or all-space string, i
    // drops to -1 and charAt throws.
    while(replaceAll.charAt(i) == ' ') {
      --i;
    }
    replaceAll = replaceAll.substring(0, i + 1);
    switch (n8) {
      default:
        break;
      case 3:
        for(i = 0; i < 7; ++i) {
          int n2;
          if((i & 1) == 1) {
            n2 = -16776961;
          } else {
            n2 = -16777056;
          }
          graphics.setColor(n2);
          graphics.drawLine(0, n6 + 1 + i, 128 + 2, n6 + 1 + i);
        }
      // Style 3 falls through to this case, so its highlight stripes are followed by the same
      // board font as style 2. Unknown styles draw nothing.
      case 2:
        boardSprite.selectImage(0);
        boardSprite.drawSegment(graphics, replaceAll, n, n6, n7);
        break;
      case 1:
        textRenderer.selectImage(0);
        textRenderer.drawSegment(graphics, replaceAll, n, n6, n7);
        break;
      case 4:
        textRenderer.selectImage(3);
        textRenderer.drawSegment(graphics, replaceAll, n, n6, n7);
    }
  }

  public static final void drawButton(final String string, final int n, final int n2, final int n3) {
    // The box is 89x10 and starts 12 px right of n. Arrow triangles sit 2 px outside each end,
    // each 10 px long.
    final int n4 = 12;
    final int n5 = n + n4;
    int n6 = -16776961;
    int flag2 = -22016;
    int n8 = 0;
    // Style 3 swaps the colours and font image, and style 4 picks font image 3. Every other style
    // keeps the defaults.
    if(n3 == 3) {
      n6 = -16777216;
      flag2 = -1;
      n8 = 2;
    } else if(n3 == 4) {
      n6 = -16776961;
      flag2 = -22016;
      n8 = 3;
    }
    graphics.setColor(flag2);
    graphics.fillRect(n5, n2, 89, 10);
    graphics.setColor(n6);
    graphics.drawRect(n5, n2, 89, 10);
    graphics.setColor(flag2);
    graphics.fillTriangle(n5 - 1 - 1, n2, n5 - 1 - 1, n2 + 10, n5 - 1 - 1 - 10,
      n2 + 5);
    graphics.setColor(n6);
    graphics.drawLine(n5 - 1 - 1, n2, n5 - 1 - 1, n2 + 10);
    graphics.drawLine(n5 - 1 - 1, n2 + 10, n5 - 1 - 1 - 10, n2 + 5);
    graphics.drawLine(n5 - 1 - 1, n2, n5 - 1 - 1 - 10, n2 + 5);
    graphics.setColor(flag2);
    graphics.fillTriangle(n5 + 2 + 89, n2, n5 + 2 + 89, n2 + 10, n5 + 2 + 89 +
      10, n2 + 5);
    graphics.setColor(n6);
    graphics.drawLine(n5 + 2 + 89, n2, n5 + 2 + 89, n2 + 10);
    graphics.drawLine(n5 + 2 + 89, n2 + 10, n5 + 2 + 89 + 10, n2 + 5);
    graphics.drawLine(n5 + 2 + 89, n2, n5 + 2 + 89 + 10, n2 + 5);
    textRenderer.selectImage(n8);
    textRenderer.drawSegment(graphics, string, n5 + 44, n2 + 2, 1);
  }

  public final void drawOptions() {
    int n = 0;
    int n2 = 0;
    
    // Draws only once per request, because the flag is cleared before drawing. Set inMenu again to
    // force a redraw.
    if((!inMenu)) {
      return;
    }
    final int n6 = 10;
    int n8 = 0;
    inMenu = false;

    //draws the current options menu
    this.drawFrame();
    for(int i = 0; i < menuData[bitCode].length; ++i) {
      final byte b = menuData[bitCode][i];
      switch (i) {
        case 0:
          n2 += 3;
          if(cursorIndex == i) {
            for(int n9 = 0; n9 < 7; ++n9) {
              int n10;
              if((n9 & 1) == 1) {
                n10 = -16776961;
              } else {
                n10 = -16777056;
              }
              graphics.setColor(n10);
              graphics.drawLine(12, n2 + n9 + 1, 128 - 12, n2 + n9 + 1);
            }
          }
          // Menus 1 and 3 draw their title without a highlight colour change or toggle arrows. Any
          // other menu except 3 gets the arrows.
          if(bitCode != 3 && bitCode != 1) {
            boardSprite.selectImage(cursorIndex == i ? 0 : 1);
            boardSprite.drawSegment(graphics, getString(b), 65, n2, 1);
            if(bitCode != 3) {
              drawToggle(10 - 2, 128 - 12, cursorIndex == i);
            }
          } else {
            boardSprite.selectImage(0);
            boardSprite.drawSegment(graphics, getString(b), 65, n2, 1);
          }
          n2 += 20;
          
          break;
        default:
          n8 = (cursorIndex == i) ? 3 : 1; //cursor index
          // A disabled item always uses style 4, even when it is under the cursor.
          if(disabledItems[bitCode][i]) {
            n8 = 4;
          }
          switch (b) {
            case 37:
            case 38:
              drawText(getString(33), 65, n2, 17, n8);
              // The selected row expands to show its value as a button 10 px lower. Most buttons
              // add 3 more px before the row spacing below.
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 26:
            case 27:
              drawText(getString(98), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
              }
              break;
            case 54:
            case 55:
              drawText(getString(149), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 1:
              drawText(getString(109), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(levelNumber), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 23:
            case 24:
              drawText(getString(97), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
              }
              break;
            case 45:
            case 46:
              drawText(getString(103), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 60:
            case 61:
              drawText(getString(336), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getOptionLabel(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 36:
              drawText(getString(b), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                // Nine cells per level: levelNumber must be at least 1 and cellIndex 0..8. For
                // example, level 2, cell 3 reads index 12. A value of -1 shows string 99 instead
                // of a number.
                final short n15 = boardCells[9 * (levelNumber - 1) + cellIndex];
                String string2 = getString(99);
                if(n15 != -1) {
                  string2 = n15 + " " + getString(100);
                }
                drawButton(string2, n6, n2, n8);
                n2 += 3;
              }
              break;
            case 40:
            case 41:
            case 42:
              drawText(getString(101), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 47:
            case 48:
            case 49:
              drawText(getString(110), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            default:
              String label = getString(b);
              if(b == 15) {
                // with two or more moves to take back, the item names their number
                if(!aborted2 && !stopped && drawCount != 0 && historyPos >= 2) {
                  label = new StringBuffer().append(getString(160)).append(historyPos).append(getString(161)).toString();
                } else {
                  label = getString(15);
                }
              }
              drawText(label, 65, n2, 17, n8);
              break;
          }
          // Row spacing is 14 px in menus 0, 2, 4 and 5 and 15 px in the rest.
          if(bitCode == 0 || bitCode == 2 || bitCode == 4 || bitCode == 5) {
            n2 += 14;
          } else {
            n2 += 15;
          }
          
          break;
      }
      
    }
    // While arrowBlink is set, the left label flashes with active. Menus 1 and 3 always show
    // string 62 instead.
    if((arrowBlink) && ((bitCode != 1) && (bitCode != 3))) {
      if(active) {
        drawText(getString(338), 1, 128 - 6, 0, 1);
      }
    } else if((bitCode != 1) && (bitCode != 3)) {
      drawText(getString(337), 1, 128 - 6, 0, 1);
    } else {
      drawText(getString(62), 1, 128 - 6, 0, 1);
    }
    drawText(getString(63), 128, 128 - 6, 8, 1);
  }

  public static final void toggleTurn() {
    // Alternates castleFlag between 0 and 1 (0 -> 1 -> 0) and asks for a repaint.
    castleFlag = (byte) ((castleFlag + 1) % 2);
    selectedIndex = -1;
    statusText = "";
    paintRequested = true;
  }

  public static final void drawBoard2() {
    // State 35 clears the side panel here but gets no corner triangle below. boardDirty is cleared
    // only for the listed states.
    if((screenState == 28) || (screenState == 27) || (screenState == 31) || (screenState == 29) ||
      (screenState == 32) || (screenState == 35) || (screenState == 26) || (screenState == 30) ||
      (screenState == 4)) {
      graphics.setColor(-16777170);
      graphics.fillRect(0, 88, 7, 40);
      boardDirty = false;
    }
    graphics.setColor(0);
    // Diagonal lines 2 px apart. 65 steps cover offsets 0..128, hatching both triangles of the 130
    // px square from opposite corners.
    for(int i = 0; i < 65; ++i) {
      final int n = i * 2;
      graphics.drawLine(0, n + 0, n + 0, 0);
      final int n2 = i * 2;
      graphics.drawLine(130, n2, n2, 130);
    }
    if((screenState == 28) || (screenState == 27) || (screenState == 31) || (screenState == 29) ||
      (screenState == 32) || (screenState == 26) || (screenState == 30) || (screenState == 4)) {
      graphics.setColor(255, 0, 0);
      graphics.fillTriangle(123, 123, 123 + 6, 123, 123 + 3, 123 + 3);
    }
  }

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
      switch(move2.flags) {
      case 0:
         if (stopped && fileCode == 6) {
            return true;
         } else {
            if (phase % 2 == 1) {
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
      if (phase != 0) {
         for(int index = 1; index <= pieceCount; index++) {
            int square;
            if ((square = pieceSquares[index]) != 0) {
               switch(boardA[square]) {
               case 1:
                  // A double step needs both squares ahead empty and is skipped in captures-only
                  // search.
                  if (rowOf(square) == 2 && boardA[square + 24] == 13 && boardA[square + 12] == 13 && !capturesOnly) {
                     count = addPawnMoves(board_start, count, square, square + 24, false);
                  }

                  // Even and nonzero means an opposing piece. 13 is odd, so empty squares never
                  // pass.
                  if (boardA[square + 13] % 2 == 0 && boardA[square + 13] != 0) {
                     count = addPawnMoves(board_start, count, square, square + 13, false);
                  }

                  if (boardA[square + 11] % 2 == 0 && boardA[square + 11] != 0) {
                     count = addPawnMoves(board_start, count, square, square + 11, false);
                  }

                  // moveNumber holds the en passant square, or 0 when there is none.
                  if (enPassantSquare == square + 13) {
                     count = addPawnMoves(board_start, count, square, square + 13, true);
                  }

                  if (enPassantSquare == square + 11) {
                     count = addPawnMoves(board_start, count, square, square + 11, true);
                  }

                  if (boardA[square + 12] == 13) {
                     // Row 7 is where the other side's pawns double-step, so a push from there
                     // reaches the last row. Such pushes are kept even in captures-only search.
                     if (rowOf(square) == 7) {
                        count = addPawnMoves(board_start, count, square, square + 12, false);
                     } else if (!capturesOnly) {
                        count = addPawnMoves(board_start, count, square, square + 12, false);
                     }
                  }
                  break;
               case 3:
                  // Knight jumps of ±10, ±14, ±23 and ±25 on 12-wide rows. The board starts at
                  // square 26, two rows and two columns in, so jumps that leave the board land on
                  // border squares inside the array.
                  count = addStepMove(board_start, count, square, square + 10);
                  count = addStepMove(board_start, count, square, square - 10);
                  count = addStepMove(board_start, count, square, square + 14);
                  count = addStepMove(board_start, count, square, square - 14);
                  count = addStepMove(board_start, count, square, square + 23);
                  count = addStepMove(board_start, count, square, square - 23);
                  count = addStepMove(board_start, count, square, square + 25);
                  count = addStepMove(board_start, count, square, square - 25);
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
                     if (moveCounts[33] == 0 && boardA[33] == 7 && boardA[31] == 13 && boardA[32] == 13) {
                        count = addMove(board_start, count, square, square + 2, 1);
                     }

                     if (moveCounts[26] == 0 && boardA[26] == 7 && boardA[27] == 13 && boardA[28] == 13 && boardA[29] == 13) {
                        count = addMove(board_start, count, square, square - 2, 2);
                     }
                  }
                  break;
               case 7:
                  count = addSlideMoves(board_start, count, square, square + 12);
                  count = addSlideMoves(board_start, count, square, square - 12);
                  count = addSlideMoves(board_start, count, square, square + 1);
                  count = addSlideMoves(board_start, count, square, square - 1);
                  break;
               case 9:
                  count = addSlideMoves(board_start, count, square, square + 13);
                  count = addSlideMoves(board_start, count, square, square - 13);
                  count = addSlideMoves(board_start, count, square, square + 11);
                  count = addSlideMoves(board_start, count, square, square - 11);
                  count = addSlideMoves(board_start, count, square, square + 12);
                  count = addSlideMoves(board_start, count, square, square - 12);
                  count = addSlideMoves(board_start, count, square, square + 1);
                  count = addSlideMoves(board_start, count, square, square - 1);
                  break;
               case 11:
                  count = addSlideMoves(board_start, count, square, square + 13);
                  count = addSlideMoves(board_start, count, square, square - 13);
                  count = addSlideMoves(board_start, count, square, square + 11);
                  count = addSlideMoves(board_start, count, square, square - 11);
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
            switch(boardA[square]) {
            case 2:
               if (rowOf(square) == 7 && boardA[square - 24] == 13 && boardA[square - 12] == 13 && !capturesOnly) {
                  count = addPawnMoves(board_start, count, square, square - 24, false);
               }

               // Odd and not 13 means an opposing piece, since 13 is the empty code.
               if (boardA[square - 13] % 2 == 1 && boardA[square - 13] != 13) {
                  count = addPawnMoves(board_start, count, square, square - 13, false);
               }

               if (boardA[square - 11] % 2 == 1 && boardA[square - 11] != 13) {
                  count = addPawnMoves(board_start, count, square, square - 11, false);
               }

               if (enPassantSquare == square - 13) {
                  count = addPawnMoves(board_start, count, square, square - 13, true);
               }

               if (enPassantSquare == square - 11) {
                  count = addPawnMoves(board_start, count, square, square - 11, true);
               }

               if (boardA[square - 12] == 13) {
                  // Row 2 is where the other side's pawns double-step, so this push reaches the
                  // last row and is kept in captures-only search.
                  if (rowOf(square) == 2) {
                     count = addPawnMoves(board_start, count, square, square - 12, false);
                  } else if (!capturesOnly) {
                     count = addPawnMoves(board_start, count, square, square - 12, false);
                  }
               }
               break;
            case 4:
               count = addStepMove(board_start, count, square, square + 10);
               count = addStepMove(board_start, count, square, square - 10);
               count = addStepMove(board_start, count, square, square + 14);
               count = addStepMove(board_start, count, square, square - 14);
               count = addStepMove(board_start, count, square, square + 23);
               count = addStepMove(board_start, count, square, square - 23);
               count = addStepMove(board_start, count, square, square + 25);
               count = addStepMove(board_start, count, square, square - 25);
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
                  if (moveCounts[117] == 0 && boardA[117] == 8 && boardA[115] == 13 && boardA[116] == 13) {
                     count = addMove(board_start, count, square, square + 2, 3);
                  }

                  if (moveCounts[110] == 0 && boardA[110] == 8 && boardA[111] == 13 && boardA[112] == 13 && boardA[113] == 13) {
                     count = addMove(board_start, count, square, square - 2, 4);
                  }
               }
               break;
            case 8:
               count = addSlideMoves(board_start, count, square, square + 12);
               count = addSlideMoves(board_start, count, square, square - 12);
               count = addSlideMoves(board_start, count, square, square + 1);
               count = addSlideMoves(board_start, count, square, square - 1);
               break;
            case 10:
               count = addSlideMoves(board_start, count, square, square + 13);
               count = addSlideMoves(board_start, count, square, square - 13);
               count = addSlideMoves(board_start, count, square, square + 11);
               count = addSlideMoves(board_start, count, square, square - 11);
               count = addSlideMoves(board_start, count, square, square + 12);
               count = addSlideMoves(board_start, count, square, square - 12);
               count = addSlideMoves(board_start, count, square, square + 1);
               count = addSlideMoves(board_start, count, square, square - 1);
               break;
            case 12:
               count = addSlideMoves(board_start, count, square, square + 13);
               count = addSlideMoves(board_start, count, square, square - 13);
               count = addSlideMoves(board_start, count, square, square + 11);
               count = addSlideMoves(board_start, count, square, square - 11);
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
      if (phase == 1) {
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
            if (boardA[target] == 5) {
               return true;
            }

            while(boardA[target] != 0) {
               if (boardA[target] == 7 || boardA[target] == 9) {
                  return true;
               }

               if (boardA[target] != 13) {
                  break;
               }

               target += orthogonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 4; direction++) {
            int target = square + diagonalOffsets[direction];
            // A pawn attacks only along diagonals pointing back toward its own side, picked by the
            // parity of the direction index. This depends on the order of diagonalOffsets.
            if (boardA[target] == 1 && direction % 2 != 0) {
               return true;
            }

            if (boardA[target] == 5) {
               return true;
            }

            while(boardA[target] != 0) {
               if (boardA[target] == 11 || boardA[target] == 9) {
                  return true;
               }

               if (boardA[target] != 13) {
                  break;
               }

               target += diagonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 8; direction++) {
            int target = square + knightOffsets[direction];
            if (boardA[target] == 3) {
               return true;
            }
         }
      } else {
         for(direction = 0; direction < 4; direction++) {
            int target = square + orthogonalOffsets[direction];
            if (boardA[target] == 6) {
               return true;
            }

            while(boardA[target] != 0) {
               if (boardA[target] == 8 || boardA[target] == 10) {
                  return true;
               }

               if (boardA[target] != 13) {
                  break;
               }

               target += orthogonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 4; direction++) {
            int target = square + diagonalOffsets[direction];
            if (boardA[target] == 2 && direction % 2 == 0) {
               return true;
            }

            if (boardA[target] == 6) {
               return true;
            }

            while(boardA[target] != 0) {
               if (boardA[target] == 12 || boardA[target] == 10) {
                  return true;
               }

               if (boardA[target] != 13) {
                  break;
               }

               target += diagonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 8; direction++) {
            int target = square + knightOffsets[direction];
            if (boardA[target] == 4) {
               return true;
            }
         }
      }

      return false;
   }

   // Applies the move to the board, piece lists and hash, then switches the side to move
   private static final OpeningBook makeMove2(OpeningBook move2) {
      byte from = move2.piece;
      byte fromSquare = move2.from;
      byte toSquare = move2.to;
      int reserved = 0;
      byte promotion = move2.promotion;
      byte castle = move2.flags;
      // Pushes the hash from before the move so it can be restored later; currentLevel grows by
      // one per move made.
      OpeningBook.scratchInts[currentLevel++] = currentHash;
      // Removes the mover from its start square, removes whatever stood on the target (empty code
      // 13 included), and adds the mover on the target.
      currentHash ^= zobristKeys[boardA[fromSquare]][fromSquare];
      currentHash ^= zobristKeys[boardA[toSquare]][toSquare];
      currentHash ^= zobristKeys[boardA[fromSquare]][toSquare];
      // Removes the old en passant key and clears moveNumber. Only a double pawn step below sets a
      // new one.
      currentHash ^= enPassantKeys[enPassantSquare];
      // XORing both side keys toggles the side to move in the hash.
      currentHash ^= zobristTurn[0];
      currentHash ^= zobristTurn[1];
      enPassantSquare = 0;
      // Saves the halfmove clock before it changes. The clock resets on any pawn move or capture
      // and counts up otherwise.
      moveList[difficulty] = difficulty3;
      if (boardA[fromSquare] != 1 && boardA[fromSquare] != 2 && boardA[toSquare] == 13) {
         difficulty3++;
      } else {
         difficulty3 = 0;
      }

      // Keeps the captured piece's list slot (0 when the target was empty) so the move can be
      // undone.
      move2.score = (byte)squareIndex[toSquare];
      // The captured slot is cleared first. When the target is empty, squareIndex[to] is 0, so
      // this only writes the unused slot 0, and the mover's entry below is not disturbed.
      pieceSquares[squareIndex[toSquare]] = 0;
      pieceSquares[squareIndex[fromSquare]] = toSquare;
      squareIndex[toSquare] = squareIndex[fromSquare];
      squareIndex[fromSquare] = 0;
      // Only captures of a non-pawn piece lower endgameThreshold; 13 means nothing was captured.
      switch(boardA[toSquare]) {
      case 1:
      case 2:
      case 13:
         break;
      default:
         endgameThreshold--;
         break;
      }

      if (boardA[fromSquare] == 1) {
         if (promotion != 0) {
            // The pawn key was already added on the target above; it is swapped here for the
            // promotion piece.
            currentHash ^= zobristKeys[boardA[fromSquare]][toSquare];
            currentHash ^= zobristKeys[promotion][toSquare];
            boardA[toSquare] = (byte)promotion;
            boardA[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            phase ^= 1;
            return move2;
         } else if (from != 0) {
            // En passant: the target is empty and the captured pawn stands one row behind it, at
            // to - 12. That pawn is removed from the hash, the board and the piece list, and
            // darkness is overwritten with its slot.
            currentHash ^= zobristKeys[2][toSquare - 12];
            boardA[toSquare] = 1;
            boardA[fromSquare] = 13;
            boardA[toSquare - 12] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            moveCounts[toSquare - 12]++;
            phase ^= 1;
            move2.score = (byte)squareIndex[toSquare - 12];
            pieceSquares[squareIndex[toSquare - 12]] = 0;
            squareIndex[toSquare - 12] = 0;
            return move2;
         } else {
            // A two-row step records the skipped square, e.g. 38 to 62 sets moveNumber to 50, and
            // adds that square's key.
            if (toSquare == fromSquare + 24) {
               enPassantSquare = fromSquare + 12;
               currentHash ^= enPassantKeys[enPassantSquare];
            }

            boardA[toSquare] = 1;
            boardA[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            phase ^= 1;
            return move2;
         }
      } else if (boardA[fromSquare] == 2) {
         if (promotion != 0) {
            currentHash ^= zobristKeys[boardA[fromSquare]][toSquare];
            currentHash ^= zobristKeys[promotion][toSquare];
            boardA[toSquare] = (byte)promotion;
            boardA[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            phase ^= 1;
            return move2;
         } else if (from != 0) {
            currentHash ^= zobristKeys[1][toSquare + 12];
            boardA[toSquare] = 2;
            boardA[fromSquare] = 13;
            boardA[toSquare + 12] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            moveCounts[toSquare + 12]++;
            phase ^= 1;
            move2.score = (byte)squareIndex[toSquare + 12];
            pieceSquares[squareIndex[toSquare + 12]] = 0;
            squareIndex[toSquare + 12] = 0;
            return move2;
         } else {
            if (toSquare == fromSquare - 24) {
               enPassantSquare = fromSquare - 12;
               currentHash ^= enPassantKeys[enPassantSquare];
            }

            boardA[toSquare] = 2;
            boardA[fromSquare] = 13;
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            phase ^= 1;
            return move2;
         }
      } else if (boardA[fromSquare] != 5 && boardA[fromSquare] != 6) {
         boardA[toSquare] = boardA[fromSquare];
         boardA[fromSquare] = 13;
         if (moveCounts[30] == 0 && boardA[fromSquare] == 7) {
            currentHash ^= kingCastleKeys[moveCounts[33] == 0 ? 1 : 0];
            currentHash ^= castleFlags[moveCounts[26] == 0 ? 1 : 0];
            moveCounts[toSquare]++;
            moveCounts[fromSquare]++;
            currentHash ^= kingCastleKeys[moveCounts[33] == 0 ? 1 : 0];
            currentHash ^= castleFlags[moveCounts[26] == 0 ? 1 : 0];
         } else if (moveCounts[114] == 0 && boardA[fromSquare] == 8) {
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

         phase ^= 1;
         return move2;
      } else if (boardA[fromSquare] == 5) {
         // The king's first move drops both castling rights: the current right keys go out and the
         // index 0 keys go in.
         if (moveCounts[30] == 0) {
            currentHash ^= kingCastleKeys[moveCounts[33] == 0 ? 1 : 0];
            currentHash ^= castleFlags[moveCounts[26] == 0 ? 1 : 0];
            currentHash ^= kingCastleKeys[0];
            currentHash ^= castleFlags[0];
         }

         boardSize = toSquare;
         boardA[toSquare] = 5;
         boardA[fromSquare] = 13;
         moveCounts[toSquare]++;
         moveCounts[fromSquare]++;
         phase ^= 1;
         // Castling also moves the rook. Code 1 moves it from 33 to 31, code 2 from 26 to 29,
         // updating the hash and the piece list. whiteCastleType records which one was played.
         if (castle == 1) {
            currentHash ^= zobristKeys[7][33];
            currentHash ^= zobristKeys[7][31];
            boardA[33] = 13;
            boardA[31] = 7;
            moveCounts[33]++;
            moveCounts[31]++;
            castleSide = 1;
            pieceSquares[squareIndex[33]] = 31;
            squareIndex[31] = squareIndex[33];
            squareIndex[33] = 0;
            return move2;
         } else if (castle == 2) {
            currentHash ^= zobristKeys[7][26];
            currentHash ^= zobristKeys[7][29];
            boardA[26] = 13;
            boardA[29] = 7;
            moveCounts[26]++;
            moveCounts[29]++;
            castleSide = 2;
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
         boardA[toSquare] = 6;
         boardA[fromSquare] = 13;
         moveCounts[toSquare]++;
         moveCounts[fromSquare]++;
         phase ^= 1;
         // Same for the even side: code 3 moves the rook from 117 to 115, code 4 from 110 to 113,
         // and cursorY2 records which.
         if (castle == 3) {
            currentHash ^= zobristKeys[8][117];
            currentHash ^= zobristKeys[8][115];
            boardA[117] = 13;
            boardA[115] = 8;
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
            boardA[110] = 13;
            boardA[113] = 8;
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
      if (boardA[square_end] == 0) {
         return board_start;
      } else if (boardA[square_end] == 13 && capturesOnly) {
         return board_start;
      } else {
         // A castle code is recorded with the empty code as the captured value.
         if (is_en_passant != 0) {
            setMove(unmake_count + board_start, (byte)square_start, (byte)square_end, (byte)13, (byte)is_en_passant, (byte)0, (byte)0);
            ++board_start;
         } else if (boardA[square_end] == 13) {
            setMove(unmake_count + board_start, (byte)square_start, (byte)square_end, (byte)13, (byte)0, (byte)0, (byte)0);
            ++board_start;
         } else if (boardA[square_end] % 2 != boardA[square_start] % 2) {
            setMove(unmake_count + board_start, (byte)square_start, (byte)square_end, boardA[square_end], (byte)0, (byte)0, (byte)0);
            ++board_start;
         }

         return board_start;
      }
   }

	/* adds a single step move (knight or king) to the move list */
	private static final int addStepMove(int base, int count, int from, int to) {
		if (boardA[to] == 0) {
			return count;
		}
		if (boardA[to] == 13 && capturesOnly) {
			return count;
		}
		if (boardA[to] == 13) {
			setMove(base + count, (byte) from, (byte) to, (byte) 13, (byte) 0, (byte) 0, (byte) 0);
			count++;
			return count;
		}
		// Empty and off-board squares were handled above, so parity now gives colour: differing
		// parity is a capture, equal parity is an own piece and adds nothing.
		if (boardA[to] % 2 != boardA[from] % 2) {
			setMove(base + count, (byte) from, (byte) to, boardA[to], (byte) 0, (byte) 0, (byte) 0);
			count++;
			return count;
		}
		return count;
	}

	/* adds a pawn move, with all promotions when the pawn reaches the last rank */
	private static final int addPawnMoves(int base, int count, int from, int to, boolean enPassant) {
		// Only off-board targets are rejected here; the caller decides whether the square suits a
		// push or a capture, and capturesOnly is not checked.
		if (boardA[to] == 0) {
			return count;
		}
		// For en passant the captured code is the opposing pawn, not the empty target square, so
		// unmaking can put that pawn back.
		if (enPassant) {
			if (boardA[from] == 1) {
				setMove(base + count, (byte) from, (byte) to, (byte) 2, (byte) 0, (byte) 0, (byte) 1);
				count++;
				return count;
			}
			setMove(base + count, (byte) from, (byte) to, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
			count++;
			return count;
		}
		byte captured = boardA[to];
		// Promotions are added queen (9), rook (7), knight (3), bishop (11), so the queen comes
		// first; black uses the even codes in the same order.
		if (boardA[from] == 1 && rowOf(from) == 7) {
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
		if (boardA[from] == 2 && rowOf(from) == 2) {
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
		if (boardA[to] == 0) {
			return count;
		}
		int step = to - from;
		boolean blocked = false;
		// The ray keeps stepping over empty squares even when capturesOnly suppresses quiet moves,
		// so a capture beyond them is still found; an enemy piece ends the ray after being added,
		// an own piece ends it without.
		do {
			if (boardA[to] == 13) {
				if (!capturesOnly) {
					setMove(base + count, (byte) from, (byte) to, (byte) 13, (byte) 0, (byte) 0, (byte) 0);
					count++;
				}
				to += step;
			} else if (boardA[to] % 2 != boardA[from] % 2) {
				setMove(base + count, (byte) from, (byte) to, boardA[to], (byte) 0, (byte) 0, (byte) 0);
				count++;
				blocked = true;
			} else {
				blocked = true;
			}
		} while (!blocked && boardA[to] != 0);
		return count;
	}

	private static final void setMove(int index, byte from, byte to, byte captured, byte castle, byte promotion,
			byte enPassant) {
		moveBuffer[index].from = from;
		moveBuffer[index].to = to;
		moveBuffer[index].captured = captured;
		moveBuffer[index].flags = castle;
		moveBuffer[index].promotion = promotion;
		moveBuffer[index].piece = enPassant;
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
		byte enPassant = move.piece;
		byte from = move.from;
		byte to = move.to;
		byte captured = move.captured;
		byte promotion = move.promotion;
		byte castle = move.flags;
		currentLevel--;
		// clockIndex is read as it stands and is not stepped here.
		difficulty3 = moveList[difficulty];
		// The moving piece's id goes back to from and move.pieceId goes back to to; the en passant
		// branches then move that id to the captured pawn's real square.
		squareIndex[from] = squareIndex[to];
		squareIndex[to] = move.score;
		pieceSquares[squareIndex[to]] = to;
		pieceSquares[squareIndex[from]] = from;
		// Only captured pieces other than pawns and empty (13) count as officers, so en passant
		// never changes officerCount.
		switch (captured) {
		case 1:
		case 2:
		case 13:
			break;
		default:
			endgameThreshold++;
			break;
		}
		if (boardA[to] == 1) {
			if (enPassant != 0) {
				boardA[to] = 13;
				boardA[from] = 1;
				// En passant leaves the captured black pawn one rank behind the target, 12 squares
				// lower on this 12-wide board; a capture onto 90 restores the pawn on 78.
				boardA[to - 12] = 2;
				moveCounts[to]--;
				moveCounts[from]--;
				moveCounts[to - 12]--;
				phase ^= 1;
				squareIndex[to - 12] = move.score;
				pieceSquares[move.score] = to - 12;
				squareIndex[to] = 0;
				return move;
			}
			boardA[to] = (byte) captured;
			boardA[from] = 1;
			moveCounts[to]--;
			moveCounts[from]--;
			phase ^= 1;
			return move;
		}
		if (boardA[to] == 2) {
			if (enPassant != 0) {
				boardA[to] = 13;
				boardA[from] = 2;
				boardA[to + 12] = 1;
				moveCounts[to]--;
				moveCounts[from]--;
				moveCounts[to + 12]--;
				phase ^= 1;
				squareIndex[to + 12] = move.score;
				pieceSquares[move.score] = to + 12;
				squareIndex[to] = 0;
				return move;
			}
			boardA[to] = (byte) captured;
			boardA[from] = 2;
			moveCounts[to]--;
			moveCounts[from]--;
			phase ^= 1;
			return move;
		}
		// board[to] still holds the moved piece, so plain moves must return here before the
		// promotion and king branches; kings also need their square and any castling rook restored
		// below.
		if (boardA[to] != 5 && boardA[to] != 6 && promotion == 0) {
			boardA[from] = boardA[to];
			boardA[to] = (byte) captured;
			moveCounts[to]--;
			moveCounts[from]--;
			phase ^= 1;
			return move;
		}
		if (promotion != 0) {
			/* a promoted piece turns back into a pawn of its colour */
			if (boardA[to] % 2 != 0) {
				boardA[to] = (byte) captured;
				boardA[from] = 1;
				moveCounts[to]--;
				moveCounts[from]--;
				phase ^= 1;
				return move;
			}
			boardA[to] = (byte) captured;
			boardA[from] = 2;
			moveCounts[to]--;
			moveCounts[from]--;
			phase ^= 1;
			return move;
		}
		if (boardA[to] == 5) {
			boardSize = from;
			boardA[to] = (byte) captured;
			boardA[from] = 5;
			moveCounts[to]--;
			moveCounts[from]--;
			phase ^= 1;
			// Castle 1 moves the rook back from 31 to 33 and castle 2 from 29 to 26; the rook's
			// piece id follows it.
			if (castle == 1) {
				boardA[33] = 7;
				boardA[31] = 13;
				moveCounts[33]--;
				moveCounts[31]--;
				castleSide = 0;
				squareIndex[33] = squareIndex[31];
				squareIndex[31] = 0;
				pieceSquares[squareIndex[33]] = 33;
				return move;
			}
			if (castle == 2) {
				boardA[26] = 7;
				boardA[29] = 13;
				moveCounts[26]--;
				moveCounts[29]--;
				castleSide = 0;
				squareIndex[26] = squareIndex[29];
				squareIndex[29] = 0;
				pieceSquares[squareIndex[26]] = 26;
				return move;
			}
			return move;
		}
		altColor = from;
		boardA[to] = (byte) captured;
		boardA[from] = 6;
		moveCounts[to]--;
		moveCounts[from]--;
		phase ^= 1;
		// Castle 3 moves the rook back from 115 to 117 and castle 4 from 113 to 110.
		if (castle == 3) {
			boardA[117] = 8;
			boardA[115] = 13;
			moveCounts[117]--;
			moveCounts[115]--;
			cursorY2 = 0;
			squareIndex[117] = squareIndex[115];
			squareIndex[115] = 0;
			pieceSquares[squareIndex[117]] = 117;
			return move;
		}
		if (castle == 4) {
			boardA[110] = 8;
			boardA[113] = 13;
			moveCounts[110]--;
			moveCounts[113]--;
			cursorY2 = 0;
			squareIndex[110] = squareIndex[113];
			squareIndex[113] = 0;
			pieceSquares[squareIndex[110]] = 110;
			return move;
		}
		return move;
	}

	private static final boolean sameMove(OpeningBook first, OpeningBook second) {
		// Every field, pieceId included, must match for two moves to be the same.
		if (first.captured == second.captured && first.score == second.score && first.flags == second.flags
				&& first.piece == second.piece && first.from == second.from && first.to == second.to
				&& first.promotion == second.promotion) {
			return true;
		}
		return false;
	}

	private static final void undoAll() {
		if (!canUndo && !stopped) {
			undoingAll = true;
			if (historyPos == 0) {
				setMessageAndQuit(137, displayDelay, 2000, 7);
				return;
			}
			while (historyPos > 0) {
				undoMove();
			}
			undoingAll = false;
			generateMoves(false);
			OpeningBook.resetBook();
		}
	}

	private static final void redoAll() {
		if (!canUndo && !stopped) {
			if (drawCount != 0 && historyPos != drawCount) {
				// All but the last move are redone with replaying set, so the board refresh and
				// end-of-game check run only for the final one.
				gameOver = true;
				while (historyPos < drawCount - 1) {
					redoMove();
				}
				gameOver = false;
				if (historyPos < drawCount) {
					redoMove();
				}
				return;
			}
			setMessageAndQuit(134, displayDelay, 2000, 7);
		}
	}

	private static final void undoMove() {
		if (!canUndo && !stopped) {
			selectedIndex = -1;
			statusText = "";
			if (historyPos == 0) {
				setMessageAndQuit(137, displayDelay, 2000, 7);
				return;
			}
			moveMade = false;
			level = 0;
			// Book positions are read before historyPos drops, because the book replay below
			// rewrites them; they are put back at the end.
			int bookPos = OpeningBook.scratchInts[historyPos - 1];
			int prevBookPos = historyPos > 1 ? OpeningBook.scratchInts[historyPos - 2] : 0;
			historyPos--;
			currentMove = unpackMove(moveHistory[historyPos]);
			unmakeMove(currentMove);
			// Codes 13 and 0 mean no capture; any other code is counted in capturedCounts at code
			// - 1.
			if (currentMove.captured != 13 && currentMove.captured != 0) {
				moveList2[currentMove.captured - 1]--;
			}
			if (historyPos != 0) {
				/* take the previous move back and play it again to rebuild its notation */
				currentMove = unpackMove(moveHistory[historyPos - 1]);
				unmakeMove(currentMove);
				makeMove2(currentMove);
				notation = "" + OpeningBook.toNotation(currentMove);
				notation = "" + OpeningBook.decorateMove(notation, currentMove);
				if (sideToMove2 == 0) {
					firstRecord = notation;
				} else {
					blackLabel = notation;
				}
			} else {
				enPassantSquare = 0;
				notation = "      ";
				firstRecord = notation;
				blackLabel = notation;
			}
			// The book is followed with sideToMove set to playerSide, then the real side is
			// restored.
			byte savedSide = sideToMove2;
			sideToMove2 = castleFlag;
			if (!undoingAll) {
				/* follow the opening book again up to the current position */
				OpeningBook.resetBook();
				gameOver = true;
				for (int i = 0; i < historyPos; i++) {
					if (OpeningBook.bookEnabled) {
						OpeningBook.pickBookMove(unpackMove(moveHistory[i]));
					}
				}
				gameOver = false;
				OpeningBook.computeBookStats();
				generateMoves(false);
			}
			sideToMove2 = savedSide;
			if (difficulty3 > 1) {
				difficulty3 -= 2;
			}
			screenState = 7;
			if (castleFlag != sideToMove2) {
				labelB = notation;
			}
			sideToMove2 = (byte) ((sideToMove2 + 1) % 2);
			confirming = false;
			screenState = 7;
			currentMove = null;
			if (variant == 1) {
				toggleTurn();
			}
			// This replaces the halfMoveClock adjusted above with the value saved after the move
			// was first played.
			difficulty3 = OpeningBook.scratchBytes[historyPos];
			if (historyPos > 0) {
				OpeningBook.scratchInts[historyPos - 1] = prevBookPos;
			}
			OpeningBook.scratchInts[historyPos] = bookPos;
			currentHash = bookPos;
			if (historyPos == 0) {
				setMessageAndQuit(137, displayDelay, 2000, 7);
			}
		}
	}

	private static final void redoMove() {
		if (!canUndo && !stopped) {
			selectedIndex = -1;
			statusText = "";
			if (historyPos == drawCount) {
				setMessageAndQuit(134, displayDelay, 2000, 7);
				return;
			}
			level = 0;
			moveMade = false;
			currentMove = unpackMove(moveHistory[historyPos]);
			makeMove2(currentMove);
			moveHistory[historyPos] = packMove(currentMove);
			byte savedSide = sideToMove2;
			sideToMove2 = castleFlag;
			if (OpeningBook.bookEnabled) {
				OpeningBook.pickBookMove(currentMove);
			}
			sideToMove2 = savedSide;
			OpeningBook.computeBookStats();
			if (!gameOver) {
				generateMoves(!stopped);
			}
			notation = "" + OpeningBook.toNotation(currentMove);
			notation = "" + OpeningBook.decorateMove(notation, currentMove);
			if (sideToMove2 == 0) {
				firstRecord = notation;
			} else {
				blackLabel = notation;
			}
			if (currentMove.captured != 13 && currentMove.captured != 0) {
				moveList2[currentMove.captured - 1]++;
			}
			historyPos++;
			// counterHistory[n] holds the half-move clock after n moves; undoMove reads it back.
			OpeningBook.scratchBytes[historyPos] = (byte) difficulty3;
			selectedIndex = -1;
			if (castleFlag != sideToMove2) {
				labelB = notation;
			}
			sideToMove2 = (byte) ((sideToMove2 + 1) % 2);
			confirming = false;
			screenState = 7;
			currentMove = null;
			if (variant == 1) {
				toggleTurn();
			}
			if (!stopped) {
				if (!gameOver && updateStatusText()) {
					showGameEnd();
					return;
				}
				if (historyPos == drawCount) {
					setMessageAndQuit(134, displayDelay, 2000, 7);
				}
			}
		}
	}

	private static final void checkComputerTurn() {
		if (sideToMove2 != castleFlag) {
			aborted = true;
		}
	}

	private static final void showGameEnd() {
		lastCheckTime = System.currentTimeMillis();
		// In review mode a finished game goes to screen 12, with 54 next only when endReason is 0.
		if (aborted2) {
			if (level == 0) {
				animationStep = 54;
			} else {
				animationStep = 7;
			}
			screenState = 12;
			return;
		}
		screenState = 9;
		lastCheckTime = System.currentTimeMillis();
		animationStep = 7;
		moveMade = true;
	}

	/* evaluation with pawn structure terms, used when few pieces are left */
	private static final long evaluateEndgame() {
		long score = 0L;
		// Files are shifted up by one so that file - 1 and file + 1 can be read for pawns on the
		// edge files.
		for (int file = 0; file < 11; file++) {
			levelInfo[0][file] = 0;
			levelInfo[1][file] = 0;
			// These defaults stand for files without pawns: a white pawn on rank 5 between two
			// pawnless files reads 7 > 5 on both sides and is scored backward.
			minRow[file] = 7;
			maxRow[file] = 2;
		}
		for (int id = 1; id <= pieceCount; id++) {
			int square;
			if ((square = pieceSquares[id]) != 0) {
				int file = colOf(square) + 1;
				int rank = rowOf(square);
				if (boardA[square] == 1) {
					levelInfo[1][file]++;
					if (rank < minRow[file]) {
						minRow[file] = rank;
					}
				} else if (boardA[square] == 2) {
					levelInfo[0][file]++;
					if (rank > maxRow[file]) {
						maxRow[file] = rank;
					}
				}
			}
		}
		for (int id = 1; id <= pieceCount; id++) {
			int square;
			if ((square = pieceSquares[id]) != 0) {
				int file = colOf(square) + 1;
				int rank = rowOf(square);
				switch (boardA[square]) {
				case 1: {
					boolean isolated = false;
					boolean backward = false;
					score = score + 100L + mobilityBonus[square];
					// Backward costs 8; backward with no friendly pawn on either neighbouring file
					// is also isolated for another 5, and both are penalised again (3 and 5) when
					// no enemy pawn shares the file.
					if (minRow[file + 1] > rank && minRow[file - 1] > rank) {
						score -= 8L;
						backward = true;
						if (levelInfo[1][file + 1] == 0 && levelInfo[1][file - 1] == 0) {
							score -= 5L;
							isolated = true;
						}
					}
					if (levelInfo[0][file] == 0) {
						if (backward) {
							score -= 3L;
						}
						if (isolated) {
							score -= 5L;
						}
					}
					// Doubled pawns: with three white pawns on a file, each loses 3 * 2 = 6.
					if (levelInfo[1][file] > 1) {
						score -= (long) (3 * (levelInfo[1][file] - 1));
					}
					/* passed pawn */
					if (levelInfo[0][file] == 0 && rank >= maxRow[file - 1]
							&& rank >= maxRow[file + 1]) {
						// A passed pawn earns three times its table value, plus 18 unless it is
						// isolated.
						score += (long) (3 * mobilityBonus[square]);
						if (!isolated) {
							score += 18L;
						}
					}
					break;
				}
				case 2: {
					boolean isolated = false;
					boolean backward = false;
					score = score - 100L - mobilityBonusBlack[square];
					if (maxRow[file + 1] < rank && maxRow[file - 1] < rank) {
						score += 8L;
						backward = true;
						if (levelInfo[0][file + 1] == 0 && levelInfo[0][file - 1] == 0) {
							score += 5L;
							isolated = true;
						}
					}
					if (levelInfo[1][file] == 0) {
						if (backward) {
							score += 3L;
						}
						if (isolated) {
							score += 5L;
						}
					}
					if (levelInfo[0][file] > 1) {
						score += (long) (3 * (levelInfo[0][file] - 1));
					}
					/* passed pawn */
					if (levelInfo[1][file] == 0 && rank <= minRow[file - 1]
							&& rank <= minRow[file + 1]) {
						score -= (long) (3 * mobilityBonusBlack[square]);
						if (!isolated) {
							score -= 18L;
						}
					}
					break;
				}
				case 3:
					score = score + 310L + bonusA[square];
					break;
				case 4:
					score = score - 310L - bonusA[square];
					break;
				case 5:
					score += (long) mobility[square];
					break;
				case 6:
					score -= (long) mobility[square];
					break;
				case 7:
					score += 500L;
					if (rank == 7) {
						score += 12L;
					}
					if (levelInfo[1][file] == 0) {
						score += 5L;
						if (levelInfo[0][file] == 0) {
							score += 3L;
						}
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) {
						score -= 12L;
					}
					if (levelInfo[0][file] == 0) {
						score -= 5L;
						if (levelInfo[1][file] == 0) {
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
					score = score + 325L + colorMap[square];
					break;
				case 12:
					score = score - 325L - colorMap[square];
					break;
				default:
					break;
				}
			}
		}
		// With more officers than officerThreshold, a lead beyond 90 either way is widened by 10.
		if (castlingRights < endgameThreshold) {
			if (score > 90L) {
				score += 10L;
			} else if (score < -90L) {
				score -= 10L;
			}
		}
		// The score is positive for white; it is returned as is when turn is 1 and negated
		// otherwise.
		if (phase == 1) {
			return score;
		}
		return -score;
	}

	private final static long pieceBalance() {
		long evaluationScore = 0;

		long temp;
		for (int square0 = 1; square0 <= pieceCount; square0++) {
			evaluationScore = (temp = evaluationScore + pieceValues[boardA[pieceSquares[square0]]])
					+ pieceTables[boardA[pieceSquares[square0]]][pieceSquares[square0]];
		}
		if (phase == 1) {
			return evaluationScore;
		}
		return -evaluationScore;
	}

	/* picks the evaluation by the number of pieces left */
	private static final long evaluate() {
		// More than 11 officers uses the opening evaluation, fewer than 5 the endgame one, and 5
		// to 11 the middlegame one.
		if (endgameThreshold > 11) {
			return evaluateOpening();
		}
		if (endgameThreshold < 5) {
			return evaluateEndgame();
		}
		return evaluatePosition();
	}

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
            square = pieceSquares[i];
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
            square = pieceSquares[i];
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
                    } else if(moveCounts[30] != 0) {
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
                    if(cursorY2 != 0) {
                        score -= 20L;
                    } else if(moveCounts[114] != 0) {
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
        if(moveCounts[41] == 0 && boardA[53] != 13) {
            score -= 5L;
        }

        if(moveCounts[42] == 0 && boardA[54] != 13) {
            score -= 5L;
        }

        if(moveCounts[101] == 0 && boardA[89] != 13) {
            score += 5L;
        }

        if(moveCounts[102] == 0 && boardA[90] != 13) {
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
        if(castlingRights < endgameThreshold) {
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
    private static final long evaluateOpening() {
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
            square = pieceSquares[i];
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
            square = pieceSquares[i];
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
                        if(rank != 7) {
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
                    } else if(moveCounts[30] != 0) {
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
                    if(cursorY2 != 0) {
                        score -= 12L;
                    } else if(moveCounts[114] != 0) {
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
                    if(square != 29 && (moveCounts[28] == 0 || moveCounts[27] == 0 || moveCounts[31] == 0 || moveCounts[32] == 0)) {
                        score -= 4L;
                    }
                    break;
                case 10:
                    score -= 900L;
                    // Mirror of the code-9 check, with square 113 and bits 111, 112, 115 and 116.
                    if(square != 113 && (moveCounts[112] == 0 || moveCounts[111] == 0 || moveCounts[115] == 0 || moveCounts[116] == 0)) {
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

        if(moveCounts[41] == 0 && boardA[53] != 13) {
            score -= 7L;
        }

        if(moveCounts[42] == 0 && boardA[54] != 13) {
            score -= 7L;
        }

        if(moveCounts[101] == 0 && boardA[89] != 13) {
            score += 7L;
        }

        if(moveCounts[102] == 0 && boardA[90] != 13) {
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
            moveCounts[i] = 0;
        }

        phase = 1;
        enPassantSquare = 0;
        boardSize = 30;
        altColor = 114;
        castleSide = 0;
        cursorY2 = 0;
        difficulty3 = 0;
        OpeningBook.scratchBytes[0] = 0;
        currentLevel = 0;
        level = 0;
        capturesOnly = false;
        endgameThreshold = 14;
        aborted = false;
        hasResult = false;
        drawCount = 0;
        extraMoves = 0;
        historyPos = 0;

        for(i = 0; i < moveList2.length; ++i) {
            moveList2[i] = 0;
        }

        // The piece list is 1-based. materialValues[0] stays 0, and squareIndex is 0 for squares
        // without a piece, so 0 in either means no piece. The evaluations skip list entries equal
        // to 0.
        pieceSquares[0] = 0;
        pieceCount = 0;

        // rebuild the piece list from the playable squares
        for(i = 26; i < 118; ++i) {
            // Codes 0 and 13 are not pieces. Only squares 26..117 are scanned, so squareIndex
            // outside that range keeps its old values.
            if(boardA[i] == 0 || boardA[i] == 13) {
                squareIndex[i] = 0;
            } else {
                ++pieceCount;
                pieceSquares[pieceCount] = i;
                squareIndex[i] = pieceCount;
            }
        }

        firstClock = 0L;
        bannerTime = 0L;
        startTime = System.currentTimeMillis();
        hintTime = 0L;
        blinkTime = 0L;
        resetTimer();
        // The hash is taken last, after the board and piece list are rebuilt. It seeds
        // hashHistory[0], the first entry isRepetition can compare against.
        currentHash = computeHash();
        OpeningBook.scratchInts[0] = currentHash;
    }

    /**
     * Compares currentHash with hashHistory entries an even number of plies back. Nothing is
     * checked while difficulty3 is below 4.
     */
    public static final boolean isRepetition() {
        int repeats = 0;
        lastMove = 0;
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
                if(currentHash == OpeningBook.scratchInts[index]) {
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
                if(currentHash == OpeningBook.scratchInts[index]) {
                    ++repeats;
                }

                if(repeats >= 2) {
                    return true;
                }
            }
        }

        // ply is 0 on every true return; on a false return it holds the count of older matches,
        // which is 0 or 1.
        lastMove = repeats;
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

        for(int i = 0; i < entryCount2; ++i) {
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
        for(int i = 0; i < recentCount; ++i) {
            if(historyBytes[i] == square) {
                return true;
            }
        }

        return false;
    }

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
        pickedMove = boardState;
        // depth, phase and currentHash are saved because generating and trying moves changes them.
        // They are restored after restoreBoard, so the board and these counters return to their
        // state before the search.
        int savedDepth = enPassantSquare;
        int savedFullmove = phase;
        int savedHash = currentHash;
        pushFrame();
        int totalMoves = addMoves(frameBase(), 0);
        growFrame(totalMoves);
        int safeCount = 0;
        for (int i = 0; i < totalMoves; i++) {
            makeMove2(frameMove(i));
            if (isKingSafe(frameMove(i))) {
                // safeMoves holds at most 100 move indices; later safe moves are not candidates.
                if (safeCount < safeMoves.length) {
                    safeMoves[safeCount++] = (byte) i;
                }
            }
            unmakeMove(frameMove(i));
        }
        OpeningBook book;
        if (safeCount != 0) {
            // Negating makes the value non-negative so r % safeCount is in 0..safeCount-1. For
            // example, r = -17 with 5 safe moves picks entry 2.
            int r = rnd.nextInt();
            if (r < 0)
                r = -r;
            bestMoveIdx = safeMoves[r % safeCount];
            pickedMove = frameMove(bestMoveIdx);
        } else {
            attempts = 1;
            animating2 = false;
            // The search runs with a window of minus to plus 1,000,000 and depth attempts = 1.
            // needsFullRepaint2 stays false until it returns.
            alphaBeta(-1000000L, 1000000L, attempts);
            animating2 = true;
        }
        popFrame();
        currentHash = savedHash;
        enPassantSquare = savedDepth;
        phase = savedFullmove;

        book = new OpeningBook();
        book.copyFrom(pickedMove);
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
        if (book.from == OpeningBook.bookLines[i][OpeningBook.bookPly] && book.to == OpeningBook.bookLines[i][OpeningBook.bookPly + 1]) {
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
        if (updateStatusText()) {
           
            lastCheckTime = System.currentTimeMillis();
            screenState = 9;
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
        resetStatus();

        if (newLevel < 0 || newLevel > menuData.length - 1) {
            return;
        }
        bitCode = (byte) newLevel;
        cursorIndex = 0;

        if (bitCode == 0) {
            loadSaveList(3);
            if (stopped) {
                disabledItems[bitCode][4] = moveCount2 == 8 || moveCount2 == 29 || arrowBlink || difficulty4 > 10;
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
            if (!stopped && !aborted2) {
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
                disabledItems[bitCode][1] = historyPos == 0;

                disabledItems[bitCode][2] = historyPos == 0;
                disabledItems[bitCode][3] = historyPos == drawCount;
                disabledItems[bitCode][4] = historyPos == drawCount;
                disabledItems[bitCode][5] = true;
                disabledItems[bitCode][6] = true;
                disabledItems[bitCode][7] = true;
            } else if (stopped || moveCount2 == 8 || moveCount2 == 29) {
                for (int i = 1; i < disabledItems[bitCode].length; i++) {
                    disabledItems[bitCode][i] = true;
                }
            } else {
                disabledItems[bitCode][1] = historyPos == 0;

                disabledItems[bitCode][2] = historyPos == 0;
                disabledItems[bitCode][3] = historyPos == drawCount;
                disabledItems[bitCode][4] = historyPos == drawCount;
                disabledItems[bitCode][5] = moveMade || sideToMove2 != castleFlag || variant == 1;
                disabledItems[bitCode][6] = moveMade || historyPos != drawCount || variant == 1 || canUndo;
                disabledItems[bitCode][7] = sideToMove2 == castleFlag || confirming || moveMade
                        || historyPos != drawCount;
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
            if (stopped) {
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
                screenState = 17;
                return;
            case 11:
                actionDone = false;
                keysLocked = false;
                screenState = 18;
                return;
            case 12:
                screenState = -7;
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
                undoMove();
                drawBoard();
                return;
            case 15:
                actionDone = false;
                if (canUndo) {
                    animating = true;
                }
                undoAll();
                drawBoard();
                return;
            case 16:
                actionDone = false;
                if (canUndo) {
                    animating = true;
                }
                redoMove();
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
                redoAll();
                drawBoard();
                return;
            case 18:
                if (sideToMove2 == castleFlag && !confirming) {
                    saveState();
                    return;
                }
                break;
            case 19:
                if (!confirming && drawCount == historyPos) {
                    if (canUndo) {
                        animating = true;
                    }
                    toggleTurn();
                    actionDone = false;
                    screenState = 7;
                    return;
                }
                break;
            case 20:
                if (sideToMove2 != castleFlag && !confirming && drawCount == historyPos) {
                    actionDone = false;
                    checkComputerTurn();
                    screenState = 7;
                    return;
                }
                break;
            case 21:
                if (sideToMove2 == castleFlag) {
                    actionDone = false;
                    screenState = 36;
                    return;
                }
                break;
            case 22:
                actionDone = false;
                keysLocked = false;
                screenState = 22;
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
                screenState = 11;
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
                if (updateStatusText()) {
                    showGameEnd();
                    return;
                }
                screenState = 7;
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
                dragging = true;
                aborted2 = false;
                OpeningBook.clearCaches();
                loadQuiz(-1);
                difficulty4 = 1;
                bestTotal = 0L;
                checksum = 0L;
                screenState = 35;
                lastCheckTime = System.currentTimeMillis();
                dragging = false;
                return;
            case 52:
                screenState = 60;
                actionDone = false;
                helpPage = 0;
                return;
            case 53:
                screenState = 61;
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
                screenState = 7;
                return;
            case 56:
                keysLocked = true;
                messagePending = true;
                paintDone = true;
                actionDone = false;
                screenState = 17;
                return;
            case 60:
            case 61:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    if (keyCode != 8 && keyCode != 16) {
                        break;
                    }
                    // 121 - x swaps 60 and 61 in step with secondOption.
                    menuData[bitCode][cursorIndex] = (byte) (121 - menuData[bitCode][cursorIndex]);
                    animate = !animate;
                    return;
                }
                if (arrowBlink) {
                    setLevel(bitCode);
                    return;
                }
                actionDone = false;
                screenState = 7;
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
        searchDepth2 = levelNumber / 2;
        levelParity = levelNumber % 2;
        delayMs = boardCells[(levelNumber - 1) * (8 + 1) + cellIndex];
        // Levels 2, 6 and 8 get 90% of the stored value, and level 4 does not. Multiplying first
        // keeps precision: 500 becomes 450, 7 becomes 6.
        if (levelParity == 0 && searchDepth2 != 0 && searchDepth2 != 2) {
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
        difficulty4 = 1;
        loadQuiz(-1);
        bestTotal = 0;
        screenState = 35;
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
        stopped = false;
        difficulty2 = halfmoveClock;
        selectLevel();
        OpeningBook.syncSettings(true);
        loadGame(boardData);
        actionDone = false;

        OpeningBook.syncSettings(true);
        if (canPlay) {
            screenState = 4;
        } else {
            screenState = 7;
        }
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
        stopped = true;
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
        screenState = 26;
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

   public static final void scoreMoves(int listIndex, int count, OpeningBook bestMove) {
      // While returnToMenu is true, the row 1 move of attackMap for this ply gets the top bonus.
      // The flag is cleared and set again only if this list holds that move, so once a ply misses,
      // deeper plies skip the bonus.
      OpeningBook hashMove = unpackMove(attackMap[1][difficulty]);
      if (returnToMenu) {
         returnToMenu = false;

         for(int i = 0; i < count; ++i) {
            byte fromSquare = frameMove(i).from;
            byte toSquare = frameMove(i).to;
            byte promotion = frameMove(i).promotion;
            byte flags;
            if ((flags = frameMove(i).captured) != 13) {
               // Non-13 flags score materialValues[flags] minus the moving piece's value plus
               // 1000; values 500 and 100 give 1400.
               slotFlags[listIndex + i] = scores[flags] - scores[boardA[fromSquare]] + 1000;
            } else {
               slotFlags[listIndex + i] = 0;
            }

            if (fromSquare == bestMove.from && toSquare == bestMove.to && promotion == bestMove.promotion) {
               // Bonuses: row 1 line move 1000000, bestMove 990000 (1001000 in the other branch),
               // then killers 1000, 500 and 250, plus history shifted right by attempts.
               slotFlags[listIndex + i] += 990000L;
            }

            if (fromSquare == hashMove.from && toSquare == hashMove.to && promotion == hashMove.promotion) {
               returnToMenu = true;
               slotFlags[listIndex + i] += 1000000L;
            } else {
               // The line move gets no history or killer bonus; killers count here only when
               // variant is not 1.
               slotFlags[listIndex + i] += getBoardValue(fromSquare, toSquare) >> attempts;
               if (variant != 1) {
                  if (fromSquare == moveStack[difficulty].from && toSquare == moveStack[difficulty].to && promotion == moveStack[difficulty].promotion) {
                     slotFlags[listIndex + i] += 1000;
                  } else if (fromSquare == alphaNodes[difficulty].from && toSquare == alphaNodes[difficulty].to && promotion == alphaNodes[difficulty].promotion) {
                     slotFlags[listIndex + i] += 500;
                  } else if (fromSquare == betaNodes[difficulty].from && toSquare == betaNodes[difficulty].to && promotion == betaNodes[difficulty].promotion) {
                     slotFlags[listIndex + i] += 250;
                  }
               }
            }
         }
      } else {
         for(int i = 0; i < count; ++i) {
            byte fromSquare = frameMove(i).from;
            byte toSquare = frameMove(i).to;
            byte promotion = frameMove(i).promotion;
            byte flags;
            if ((flags = frameMove(i).captured) != 13) {
               slotFlags[listIndex + i] = scores[flags] - scores[boardA[fromSquare]] + 1000;
            } else {
               slotFlags[listIndex + i] = 0;
            }

            if (fromSquare == bestMove.from && toSquare == bestMove.to && promotion == bestMove.promotion) {
               slotFlags[listIndex + i] += 1001000L;
            }

            slotFlags[listIndex + i] += getBoardValue(fromSquare, toSquare) >> attempts;
            if (fromSquare == moveStack[difficulty].from && toSquare == moveStack[difficulty].to && promotion == moveStack[difficulty].promotion) {
               slotFlags[listIndex + i] += 1000;
            } else if (fromSquare == alphaNodes[difficulty].from && toSquare == alphaNodes[difficulty].to && promotion == alphaNodes[difficulty].promotion) {
               slotFlags[listIndex + i] += 500;
            } else if (fromSquare == betaNodes[difficulty].from && toSquare == betaNodes[difficulty].to && promotion == betaNodes[difficulty].promotion) {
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
      if (clockStart - totalTime >= timeout && timeout > 0L || animating || hasResult) {
         aborted = true;
         return 0L;
      } else if (depth == 0) {
         return evaluate();
      } else {
         // ranks[p] is the end of the line stored in row p of attackMap; it starts empty at this
         // ply.
         ranks[difficulty] = (short)difficulty;
         int savedHash = currentHash;
         int savedEnPassant = enPassantSquare;
         long std = evaluate();
         if (std >= beta) {
            return std;
         } else {
            if (std > alpha) {
               alpha = std;
            }

            int noMoves = 1;
            pushFrame();
            int moveCount;
            growFrame(moveCount = addMoves(frameBase(), 0));
            scoreMoves(frameBase(), moveCount, boardState);

            while((i = nextBestIndex(i, frameBase(), moveCount)) != -1) {
               makeMove2(frameMove(i));
               ++difficulty;
               boolean sideResult = false;
               if (isKingSafe(frameMove(i))) {
                  val = -alphaBeta(-beta, -alpha, depth - 1);
                  noMoves = 0;
                  sideResult = true;
               }

               --difficulty;
               unmakeMove(frameMove(i));
               // Hash and en passant square come back from the copies taken before the loop.
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
               if (val > alpha && sideResult) {
                  if (val >= beta) {
                     recordScore(frameMove(i), val);
                     popFrame();
                     return beta;
                  }

                  alpha = val;
                  // Row p gets this move at column p, followed by the child's line copied from row
                  // p+1.
                  attackMap[difficulty][difficulty] = packMove(frameMove(i));

                  for(int j = difficulty + 1; j < ranks[difficulty + 1]; ++j) {
                     attackMap[difficulty][j] = attackMap[difficulty + 1][j];
                  }

                  ranks[difficulty] = ranks[difficulty + 1];
               }
            }

            popFrame();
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
      if (clockStart - totalTime >= timeout && timeout > 0L || hasResult || animating) {
         aborted = true;
         return 0L;
      } else if (!isRepetition() && !OpeningBook.isDrawByMaterial()) {
         ranks[difficulty] = (short)difficulty;
         // With lastMove 1 or more the table is not probed and no null move is tried.
         if (lastMove >= 1) {
            allowNull = false;
            depthFlag = 0;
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

         pushFrame();
         int savedHash = currentHash;
         int savedEnPassant = enPassantSquare;
         long origAlpha = alpha;
         if (isKingInCheck()) {
            // One ply of check extension below ply hintIndex+1, and at that ply when hintIndex is
            // 2 with levelParity 1, or when hintIndex is 1.
            if (difficulty < searchDepth2 + 1 || difficulty == searchDepth2 + 1 && searchDepth2 == 2 && levelParity == 1 || difficulty == searchDepth2 + 1 && difficulty == 2) {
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
               popFrame();
               return 0L;
            }

            if (nullVal >= beta) {
               popFrame();
               return beta;
            }

            // The null move scored near a mate, so the node is extended; with hintIndex 4 that
            // means below -999960.
            if (nullVal < -1000000L + 10 * searchDepth2) {
               ++extension;
            }
         }

         // isRepetition is true only for the duration of this alphaBeta call.
         if (depth + extension == 0) {
            capturesOnly = true;
            val = alphaBeta(alpha, beta, searchDepth2);
            capturesOnly = false;
            popFrame();
            return val;
         } else {
            int moveCount = 0;
            int noMoves = 1;
            growFrame(moveCount = addMoves(frameBase(), 0));
            scoreMoves(frameBase(), moveCount, savedMove);
            boolean sideResult = false;

            while((ply = nextBestIndex(ply, frameBase(), moveCount)) != -1) {
               makeMove2(frameMove(ply));
               ++difficulty;
               sideResult = false;
               if (isKingSafe(frameMove(ply))) {
                  val = -searchNode(-beta, -alpha, depth - 1 + extension, true);
                  noMoves = 0;
                  sideResult = true;
               }

               --difficulty;
               unmakeMove(frameMove(ply));
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
               if (aborted) {
                  popFrame();
                  return 0L;
               }

               if (val > alpha && sideResult) {
                  addBoardValue(frameMove(ply).from, frameMove(ply).to, depth);
                  if (val >= beta) {
                     recordScore(frameMove(ply), val);
                     storeTable(origAlpha, depth, val, 4, frameMove(ply));
                     popFrame();
                     return beta;
                  }

                  alpha = val;
                  attackMap[difficulty][difficulty] = packMove(frameMove(ply));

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
               popFrame();
               return 0L;
            }

            if (alpha > origAlpha) {
               storeTable(origAlpha, depth, alpha, 2, unpackMove(attackMap[difficulty][difficulty]));
            } else {
               storeTable(origAlpha, depth, alpha, 3, boardState);
            }

            popFrame();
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
      pushFrame();
      OpeningBook localBest = boardState;
      OpeningBook loopBest = new OpeningBook();
      int loopIndex = 0;
      int extension = 0;
      long eval = -1000000L;
      long bestVal = -1000000L;
      long lastVal = -1000000L;
      cellCount = 0;
      difficulty = 1;
      if (!isRepetition() && !OpeningBook.isDrawByMaterial()) {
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
         growFrame(moveCount = addMoves(frameBase(), 0));
         scoreMoves(frameBase(), moveCount, loopBest);

         while((loopIndex = nextBestIndex(loopIndex, frameBase(), moveCount)) != -1) {
            makeMove2(frameMove(loopIndex));
            ++difficulty;
            boolean sideResult = false;
            if (isKingSafe(frameMove(loopIndex))) {
               cellCount++;
               eval = -searchNode(-beta, -alpha, depth - 1 + extension, true);
               noMoves = 0;
               sideResult = true;
            }

            --difficulty;
            unmakeMove(frameMove(loopIndex));
            enPassantSquare = savedEnPassant;
            currentHash = savedHash;
            // On abort a move is returned only if this or an earlier iteration produced one;
            // animating returns at once.
            if ((aborted || hasResult) && (!sameMove(localBest, boardState) || !sameMove(tempPosition, boardState)) || animating) {
               popFrame();
               return localBest;
            }

            // A legal move is taken when it beats alpha or the last taken score; pauseStart then
            // holds the root score for findBestMove.
            if (eval <= alpha && eval <= lastVal || !sideResult) {
               continue;
            }

            recordScore(frameMove(loopIndex), eval);
            addBoardValue(frameMove(loopIndex).from, frameMove(loopIndex).to, depth);
            alpha = eval;
            localBest = frameMove(loopIndex);
            pauseStart = alpha;
            lastVal = eval;
            storeTable(bestVal, depth, alpha, 2, localBest);
            attackMap[difficulty][difficulty] = packMove(frameMove(loopIndex));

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
            popFrame();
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

         popFrame();
         return localBest;
      } else {
         level = 5;
         if (OpeningBook.isDrawByMaterial()) {
            level = 6;
         }

         pauseStart = -2L * pieceBalance();
         ranks[difficulty] = 0;
         popFrame();
         return boardState;
      }
   }

   public static final OpeningBook findBestMove() {
      elapsed = -1000000L;
      tempPosition.copyFrom(boardState);
      OpeningBook bookMove;
      if ((bookMove = OpeningBook.pickBookMove(lastEntry)) != null && bookMove.from != 0) {
         return bookMove;
      } else {
         // Compared with currentTimeMillis differences, so delayMs 5 allows 5000 ms.
         timeout = delayMs * 1000;
         totalTime = clockStart = System.currentTimeMillis();
         resetSearch();
         attempts = 1;

         while(attempts <= searchDepth2) {
            int savedEnPassant = enPassantSquare;
            OpeningBook preResult = searchRoot(-1000000L, 1000000L, attempts);
            enPassantSquare = savedEnPassant;
            if (animating) {
               return preResult;
            }

            // An iteration ends the search when cut off, when it found a mate score, or when there
            // was one legal move. The new move is used only if it outscores the previous one, else
            // the previous iteration's move, else bookMove.
            if (aborted || hasResult || Math.abs(pauseStart) > 999990L || cellCount == 1) {
               if (!sameMove(preResult, boardState) && pauseStart > elapsed) {
                  tempPosition.copyFrom(preResult);
                  elapsed = pauseStart;
                  return tempPosition;
               }

               if (!sameMove(tempPosition, boardState)) {
                  pauseStart = elapsed;
                  return tempPosition;
               }

               if (aborted || hasResult) {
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
      hash ^= kingCastleKeys[moveCounts[30] == 0 && moveCounts[33] == 0 ? 1 : 0];
      hash ^= castleFlags[moveCounts[30] == 0 && moveCounts[26] == 0 ? 1 : 0];
      hash ^= blackShortCastleKeys[moveCounts[114] == 0 && moveCounts[117] == 0 ? 1 : 0];
      hash ^= blackLongCastleKeys[moveCounts[114] == 0 && moveCounts[110] == 0 ? 1 : 0];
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
            pushFrame();
            int moveCount;
            growFrame(moveCount = addMoves(frameBase(), 0));

            for(int i = 0; i < moveCount; ++i) {
               OpeningBook currentMove = frameMove(i);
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

            popFrame();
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
         blackShortCastleKeys[color] = rng.nextInt();
         blackLongCastleKeys[color] = rng.nextInt();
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
         move.score = 0;
         // Squares are kept minus 26 in 7 bits each, so square 26 is stored as 0 and square 117 as
         // 91. Bit 15 marks the capture form, where flags is 13 and weights bits 4 to 7 hold
         // captured; otherwise bit 14 is the piece bit and those weights bits hold promotion.
         move.from = (byte)((ratings[tableIndex] & 127) + 26);
         move.to = (byte)((ratings[tableIndex] >> 7 & 127) + 26);
         if ((ratings[tableIndex] & 0x8000) != 0) {
            move.captured = 13;
            move.promotion = 0;
            move.flags = (byte)(weights[tableIndex] >> 4 & 15);
            move.piece = 0;
         } else {
            move.piece = (byte)(ratings[tableIndex] >> 14 & 1);
            move.captured = (byte)(weights[tableIndex] & 15);
            move.promotion = (byte)(weights[tableIndex] >> 4 & 15);
            move.flags = 0;
         }

      }
   }

   public static final void storeEntry(int tableIndex, OpeningBook move) {
      if (sameMove(move, boardState)) {
         ratings[tableIndex] = 0;
      } else {
         ratings[tableIndex] = (short)(move.from - 26 & 127);
         ratings[tableIndex] |= (short)((move.to - 26 & 127) << 7);
         weights[tableIndex] &= -256;
         if (move.flags != 0) {
            ratings[tableIndex] |= 0x8000;
            weights[tableIndex] |= move.flags << 4 | move.captured & 15;
         } else {
            ratings[tableIndex] = (short)(ratings[tableIndex] | move.piece << 14);
            weights[tableIndex] |= move.promotion << 4 | move.captured & 15;
         }

      }
   }

   public static final OpeningBook unpackMove(int packed) {
      OpeningBook move;
      (move = new OpeningBook()).from = (byte)(packed & 255);
      move.to = (byte)(packed >> 8 & 255);
      move.captured = (byte)(packed >> 16 & 15);
      move.promotion = (byte)(packed >> 20 & 15);
      move.piece = 0;
      if (move.promotion == 15) {
         move.promotion = 0;
         move.piece = 1;
      }

      // special is read only when flags is neither 0 nor 13, and a stored field of 0 yields 1.
      move.score = (byte)(move.captured != 13 && move.captured != 0 ? (packed >> 24 & 31) + 1 : 0);
      move.flags = (byte)(packed >> 29 & 7);
      return move;
   }

    // Decodes a move packed by packMove: from, to, piece, promotion (15 marks the flag), special, captured.
    public static final OpeningBook unpackMove(final int n, final OpeningBook moveRecord)
    {
        moveRecord.from = (byte)(n & 0xFF);
        moveRecord.to = (byte)(n >> 8 & 0xFF);
        moveRecord.captured = (byte)(n >> 16 & 0xF);
        moveRecord.promotion = (byte)(n >> 20 & 0xF);
        moveRecord.piece = 0;
        if (moveRecord.promotion == 15) {
            moveRecord.promotion = 0;
            moveRecord.piece = 1;
        }
        // Special is stored minus one, so values 1 to 32 fit in five bits. Piece 13 and piece 0
        // carry no special and decode to 0 whatever those bits hold.
        moveRecord.score = ((moveRecord.captured == 13 || moveRecord.captured == 0) ? 0 : (byte)((n >> 24 & 0x1F) + 1));
        // Captured sits in the top three bits, so a packed move can be negative. The mask after
        // the shift drops the sign extension.
        moveRecord.flags = (byte)(n >> 29 & 0x7);
        return moveRecord;
    }

    public static final int packMove(final OpeningBook moveRecord)
    {
        // Bits 0-7 hold from, 8-15 to, 16-19 piece, 20-23 promotion, 24-28 special minus one and
        // 29-31 captured. A set flag ORs 15 into the promotion field, which is why unpackMove
        // reads 15 as the flag. Example: from 20, to 36, piece 1, special 1 gives 20 + 36*256 +
        // 65536 = 74772.
        return (((moveRecord.from | moveRecord.to << 8 | moveRecord.captured << 16 | moveRecord.promotion << 20 | ((moveRecord.captured == 13 || moveRecord.captured == 0) ? 0 : (moveRecord.score - 1)) << 24) | moveRecord.flags << 29) | (-moveRecord.piece & 0xF) << 20);
    }

    // Collects the legal moves of the side to move and the target squares of the other side.
    public static final void generateMoves(final boolean b) {
        // board, the copy that is drawn, is refreshed from boardA, the board the moves are tried
        // on; each trial move is taken back, so boardA holds the position for the second pass's
        // target test.
        System.arraycopy(ChessCanvas.boardA, 0, ChessCanvas.board, 0, 144);
        final int depth = ChessCanvas.enPassantSquare;
        final int phase = ChessCanvas.phase;
        final int currentHash = ChessCanvas.currentHash;
        ChessCanvas.entryCount2 = 0;
        ChessCanvas.recentCount = 0;
        // Pass 0 keeps the side to move's moves that leave its king safe. Pass 1 runs with phase
        // flipped and records every generated target square whose boardA value is not 13, without
        // the king-safety test.
        for (int i = 0; i < 2; ++i) {
            pushFrame();
            final int addMoves = addMoves(frameBase(), 0);
            growFrame(addMoves);
            for (int j = 0; j < addMoves; ++j) {
                boolean b2 = false;
                makeMove2(frameMove(j));
                if (isKingSafe(frameMove(j))) {
                    b2 = true;
                }
                unmakeMove(frameMove(j));
                if (i == 0) {
                    if (b2) {
                        // counts receives one packed move per legal move. entryCount2 is the total
                        // later passed to updateStatus.
                        ChessCanvas.counts[ChessCanvas.entryCount2] = packMove(frameMove(j));
                        ++ChessCanvas.entryCount2;
                    }
                }
                else if (ChessCanvas.boardA[frameMove(j).to] != 13) {
                    ChessCanvas.historyBytes[ChessCanvas.recentCount] = frameMove(j).to;
                    ChessCanvas.recentCount++;
                }
            }
            popFrame();
            ChessCanvas.phase ^= 1;
        }
        // The two phase flips cancel out, but all three values are put back from the copies taken
        // before the passes, so callers see them unchanged.
        ChessCanvas.currentHash = currentHash;
        ChessCanvas.enPassantSquare = depth;
        ChessCanvas.phase = phase;
        if (b) {
            OpeningBook.updateStatus(ChessCanvas.entryCount2);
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
            OpeningBook.scratchShorts[k] = 0;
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
            ChessCanvas.flashTimer = ChessCanvas.gameOffsetCount;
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
            ChessCanvas.aborted2 = true;
            loadGame(ChessCanvas.boardData);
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
            ChessCanvas.levelScore = OpeningBook.wrapText(ChessCanvas.levelMap, 120, 110, false);
            ChessCanvas.drawCount = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
            ChessCanvas.historyPos = ChessCanvas.drawCount;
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
                        if (innerTableVect >= 0 && innerTableVect == n11 - 1) {
                            b = (byte)(0xFF & resourceAsStream.read());
                        }
                        else {
                            innerTableVect = n11;
                        }
                    }
                    ChessCanvas.animFrames[n10][n11] = b;
                }
                OpeningBook.wrapText(ChessCanvas.animFrames[n10], 120, 110, false);
            }
            // These resets run only when every read succeeds. An exception partway leaves the
            // texts already replaced while the previous game state stays in place.
            ChessCanvas.paintDone = false;
            setLevel(1);
            ChessCanvas.startTime = 0L;
            resetTimer();
            ChessCanvas.firstClock = 0L;
            ChessCanvas.bannerTime = 0L;
            ChessCanvas.screenState = 50;
            ChessCanvas.pageIndex = 0;
            ChessCanvas.drawOfferSent = true;
            ChessCanvas.stopped = false;
            ChessCanvas.historyPos = 0;
            ChessCanvas.sideToMove2 = 0;
            ChessCanvas.phase = 1;
            ChessCanvas.moveCount2 = -1;
            ChessCanvas.arrowBlink = false;
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }

    // Shows the commentary attached to the current move, if any.
    public final boolean isAnimationDone() {
        if (!ChessCanvas.aborted2) {
            return false;
        }
        for (int i = 0; i < ChessCanvas.entryCount; ++i) {
            // The first entry whose move index plus one equals currentLevel wins. The method
            // returns false when commentary is off or no entry matches.
            if (ChessCanvas.animDelays[i] + 1 == ChessCanvas.currentLevel) {
                ChessCanvas.levelScore = OpeningBook.countPages(ChessCanvas.animFrames[i]);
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
    public static final void makeMove(final OpeningBook moveRecord) {
        // An even moveStamp plays the move and an odd one takes it back, so calls must come in
        // pairs with the same record. depth is saved before playing and restored after the
        // take-back.
        if ((ChessCanvas.menuIndex2 & 0x1) == 0x0) {
            ChessCanvas.savedDepth = ChessCanvas.enPassantSquare;
            makeMove2(moveRecord);
        }
        else {
            unmakeMove(moveRecord);
            ChessCanvas.enPassantSquare = ChessCanvas.savedDepth;
        }
        // false skips the status update, since this call only shows the move.
        generateMoves(false);
        ChessCanvas.instance.drawBoard();
        if (ChessCanvas.animate) {
            OpeningBook.highlightSquare(packMove(moveRecord), (ChessCanvas.sideToMove2 == 0) ? -65536 : 255);
        }
        ChessCanvas.elapsed2 = ChessCanvas.clockStart;
        ++ChessCanvas.menuIndex2;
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
        OpeningBook.drawText(getString(148), 65, 27, 9, 1);
        drawText(getString(76), 65, 104, 1, 3);
        ChessCanvas.dirty2 = true;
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
        ChessCanvas.savedMoveTotal = ChessCanvas.enPassantSquare;
        ChessCanvas.savedPhase = ChessCanvas.phase;
        ChessCanvas.savedHash = ChessCanvas.currentHash;
        ChessCanvas.savedLevel = ChessCanvas.difficulty;
        // castleFlag takes the other side: 0 becomes 1 and 1 becomes 0. restoreState sets it back
        // to sideToMove2.
        ChessCanvas.castleFlag = (byte)((ChessCanvas.sideToMove2 + 1) % 2);
        resetStatus();
        ChessCanvas.savedMoveTotalCopy = ChessCanvas.drawCount;
        ChessCanvas.savedDifficulty = ChessCanvas.difficulty3;
        // drawCount is cut back to errorCount while the snapshot is held. restoreState puts the
        // saved total back.
        ChessCanvas.drawCount = ChessCanvas.historyPos;
        ChessCanvas.confirmPending = true;
        ChessCanvas.actionDone = false;
        ChessCanvas.screenState = 7;
    }

    public static final void restoreState() {
        ChessCanvas.enPassantSquare = ChessCanvas.savedMoveTotal;
        ChessCanvas.phase = ChessCanvas.savedPhase;
        ChessCanvas.currentHash = ChessCanvas.savedHash;
        ChessCanvas.difficulty = ChessCanvas.savedLevel;
        ChessCanvas.confirmPending = false;
        ChessCanvas.drawCount = ChessCanvas.savedMoveTotalCopy;
        ChessCanvas.difficulty3 = ChessCanvas.savedDifficulty;
        ChessCanvas.elapsed2 = 0L;
        ChessCanvas.menuIndex2 = 0;
        ChessCanvas.castleFlag = ChessCanvas.sideToMove2;
        OpeningBook.hintText = "";
        ChessCanvas.screenState = 7;
        ChessCanvas.confirming = false;
    }

    public static final void resetStatus() {
        ChessCanvas.selectedIndex = -1;
        ChessCanvas.statusText = "";
    }
}
