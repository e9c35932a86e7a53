import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Main game canvas: holds the game state, runs the frame loop, handles the lifecycle hooks,
// the game clock and the music playback.
public final class ChessCanvas extends GameCanvas implements Runnable {
	public static ChessCanvas instance;
	public static String message;
	public static Random random = new Random();
	public Image backBuffer;
	public static BitmapFont[] sprites;
	public static BitmapFont boardSprite;
	public static BitmapFont digitSprite;
	public static BitmapFont bigFont;
	public static BitmapFont textRenderer;
	public static BitmapFont cursorSprite;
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
	public static boolean busy;
	public static int cellCount;
	public static int moveCount2;
	public static boolean dragging;
	public static boolean aborted2;
	public static boolean paintDone;
	public static boolean flipped;
	public static boolean confirming;
	public static boolean arrowBlink;
	public static boolean active;
	public static boolean needsFullRepaint;
	public static int lastMove;
	public static int sideMark;
	public static int loadIndex;
	public static int prevSquare;
	public static int searchDepth2;
	public static int extension;
	public static int timeLimitSeconds;
	public static short[] pieceValues;
	public static OpeningBook currentMove2;
	public static short[] boardCells;
	public static int cellIndex;
	public static int levelNumber;
	public static int cursorX;
	public static int cursorY;
	public static int state;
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
	public static int historyCount;
	public static int[][] attackMap;
	public static short[] ranks;
	public static long[] alphaValues;
	public static long[] bestTimes;
	public static OpeningBook[] moveStack;
	public static OpeningBook[] alphaNodes;
	public static OpeningBook[] betaNodes;
	public static int iterDepth;
	public static int[] moveList;
	public static int lastIndex;
	public static int moveNumber;
	public static int sideIndex;
	public static int castleSide;
	public static int blackCastle;
	public static int difficulty3;
	public static int currentLevel;
	public static int level;
	public static boolean gameOver2;
	public static int gamePhase;
	public static int whiteKingSquare;
	public static int blackKingSquare;
	public static int pieceCount;
	public static int[] pieceSquares;
	public static int[] orthogonalOffsets;
	public static int[] diagonalOffsets;
	public static int[] knightOffsets;
	public static OpeningBook startMove;
	public static OpeningBook currentMove;
	public static OpeningBook tempPosition;
	public static int[][] zobristKeys;
	public static int[] squareState;
	public static int[] kingCastleKeys;
	public static int[] castleFlags;
	public static int[] enPassant;
	public static int[] halfMoves;
	public static int[] colorTable;
	public static int[] bits;
	public static int[] squareIndex;
	public static int hashMask;
	public static int endgameLimit;
	public static int counter;
	public static int hashCount;
	public static int fullmoveNumber;
	public static byte[] bonusTable;
	public static byte[] moveStackBytes;
	public static byte[] pawnBonus;
	public static byte[] penalty;
	public static byte[] mobility;
	public static byte[] pawnPenalty;
	public static byte[] attackBonus;
	public static byte[] pieceTypes;
	public static byte[][] pieceTables;
	public static String blankText;
	public static String labelB;
	public static String clockText;
	public static String firstRecord;
	public static String blackLabel;
	public static boolean drawOfferSent;
	public static boolean stopped;
	public static byte fileCode;
	public static byte colorCode;
	public static byte quizFileCol;
	public static long scoreTotal;
	public static long bestTotal;
	public static long endTime;
	public static int moveCount;
	public static String playerName;
	public static int[] moveHistory;
	public static int[] moveEnds;
	public static int currentPly;
	public static int lastPly;
	public static int extraCount;
	public static int[] captureOrder;
	public static long pauseStart;
	public static long elapsed;
	public static OpeningBook gameEngine;
	public static OpeningBook bookMove;
	public static String statusText;
	public static OpeningBook bestMove;
	public static boolean actionDone;
	public static byte castleFlag;
	public static byte lastFile;
	public static byte sideToMove2;
	public static int cursorSquare;
	public static int enPassantIndex;
	public static long frameCount;
	public static byte depth2;
	public static long startTime;
	public static long elapsedTime;
	public static long bannerTime;
	public static long checksum;
	public static long hintTime;
	public static long blinkTime;
	public static boolean aborted;
	public static boolean hasResult;
	public static long totalTime;
	public static long lastTickTime;
	public static long timeout;
	public static int activeMode;
	public static boolean confirmPending;
	public static long lastFrame;
	public static int menuIndex2;
	public static byte variant;
	public static long lastTime;
	public static int baseY;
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
	public static boolean confirmingFlag;
	public static boolean drawMenu;
	public static int animPhase;
	public static boolean blinkOn;
	public static long lastPaintTime;
	public static long lastUpdate;
	public static boolean exitRequested;
	public static int pendingKey;
	public static boolean pendingMove;
	public static long lastMoveTime;
	public static boolean heldKeyBit2;
	public static boolean heldKeyBit4;
	public static boolean heldKeyBit8;
	public static boolean heldKeyBit16;
	public static long heldKey;
	public static int lastKeyCode;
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
	public static int moveCursor;
	public static int cursorBlink;
	public static byte[][] nameBlocks;
	public static int[] packetSizes;
	public static byte[] packetTypes;
	public static boolean[] packetReady;
	public static int[] packetOffsets;
	public static byte[][] costTexts;
	public static byte[] kinds;
	public static byte[] hits;
	public static long[] levelFlags;
	public static int[] codes;
	public static int optionIndex;
	public static int pendingCount;
	public static int levelIndex;
	public static int[] slotIndices;
	public static int[] moveLength;
	public static OpeningBook[] evaluateMove;
	public static int[] moveScores;
	public static int maxMoveCount;
	public static boolean gameStarted;
	public static int[][] levelInfo;
	public static int[] minRow;
	public static int[] maxRow;
	private static byte[] shadowBoard;
	public static byte bitCode;
	public static byte cursorIndex;
	public static byte[][] rayTable;
	public static boolean[][] visitedFlags;
	public static byte promotionPiece;
	public static byte defaultSide;
	public static byte difficultyLevel;
	public static boolean savedBlackToMove;
	public static boolean loadedFlag;
	public static byte[] levelData2;
	public static int clickCount;
	public static int entryMark;
	public static int difficulty4;
	public static byte[] messageBuffer;
	public static int messageLength;
	public static int hashFlag;
	public static int[] scoreHistory;
	public static byte[] rawData;
	public static int[] weights;
	public static short[] ratings;
	public static int alphaBound;
	public static int betaBound;
	public static short[] gameOffsets;
	public static byte[][] boardRows;
	public static byte[][] boardCols;
	public static byte[][] boardMeta;
	public static byte[] labelA;
	public static byte[] frameBuffer;
	public static byte[] labelC;
	public static byte[] labelD;
	public static int evalScore;
	public static int levelScore;
	public static byte[] levelMap;
	public static int sourceIndex;
	public static byte[][] animFrames;
	public static short[] animDelays;
	public static int snapshotCount;
	public static int repeatIndex;
	public static int exitCode;
	public static int animTicks;
	public static int fadeLevel;
	public static int pendingAction;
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
		busy = false;
		cellCount = 0;
		moveCount2 = 0;
		dragging = false;
		aborted2 = false;
		paintDone = false;
		flipped = false;
		confirming = false;
		arrowBlink = true;
		active = true;
		needsFullRepaint = true;
		loadIndex = 0;
		prevSquare = -1;
		searchDepth2 = 2;
		extension = 0;
		timeLimitSeconds = 10;
		pieceValues = new short[14];
		currentMove2 = null;
		boardCells = new short[81];
		cellIndex = 1;
		levelNumber = 4;
		cursorX = 1;
		cursorY = 4;
		state = 0;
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
		startMove = new OpeningBook();
		currentMove = new OpeningBook();
		tempPosition = new OpeningBook();
		zobristKeys = new int[14][144];
		squareState = new int[144];
		kingCastleKeys = new int[2];
		castleFlags = new int[2];
		enPassant = new int[2];
		halfMoves = new int[2];
		colorTable = new int[2];
		bits = new int[144];
		squareIndex = new int[144];
		counter = 0;
		hashCount = 0;
		fullmoveNumber = 0;
		bonusTable = new byte[144];
		moveStackBytes = new byte[144];
		pawnBonus = new byte[144];
		penalty = new byte[144];
		mobility = new byte[144];
		pawnPenalty = new byte[144];
		attackBonus = new byte[144];
		pieceTypes = new byte[144];
		// One positional table per piece code from 0 to 13. Codes that share a value in scores
		// also share a table here.
		pieceTables = new byte[][]{pieceTypes, pawnBonus, penalty, moveStackBytes, moveStackBytes, pieceTypes, pieceTypes, pieceTypes, pieceTypes, pieceTypes, pieceTypes, bonusTable, bonusTable, pieceTypes};
		blankText = "  ";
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
		moveEnds = new int[1020];
		currentPly = 0;
		lastPly = 0;
		extraCount = 0;
		captureOrder = new int[9];
		gameEngine = new OpeningBook();
		bookMove = startMove;
		statusText = new String();
		bestMove = new OpeningBook();
		actionDone = false;
		castleFlag = 0;
		lastFile = 0;
		sideToMove2 = 0;
		cursorSquare = 0;
		frameCount = 0L;
		depth2 = 2;
		startTime = 0L;
		elapsedTime = 0L;
		bannerTime = 0L;
		checksum = 0L;
		hintTime = 0L;
		blinkTime = 0L;
		aborted = false;
		hasResult = false;
		totalTime = 0L;
		lastTickTime = 0L;
		timeout = 10000L;
		activeMode = 0;
		confirmPending = false;
		lastFrame = 0L;
		menuIndex2 = 0;
		variant = 0;
		baseY = 600;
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
		confirmingFlag = false;
		drawMenu = true;
		animPhase = 0;
		blinkOn = true;
		lastPaintTime = 0L;
		lastUpdate = 0L;
		exitRequested = false;
		pendingKey = 99999;
		pendingMove = false;
		lastMoveTime = 0L;
		heldKeyBit2 = false;
		heldKeyBit4 = false;
		heldKeyBit8 = false;
		heldKeyBit16 = false;
		heldKey = -1L;
		lastKeyCode = -1;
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
		kinds = new byte[21];
		hits = new byte[21];
		levelFlags = new long[21];
		codes = new int[21];
		optionIndex = 0;
		pendingCount = 0;
		levelIndex = 0;
		slotIndices = new int[20];
		moveLength = new int[20];
		evaluateMove = new OpeningBook[350];
		moveScores = new int[350];
		// 350 move objects are created up front and reused for move lists.
		for (int i = 0; i < evaluateMove.length; i++) {
			evaluateMove[i] = new OpeningBook();
		}
		for (int i = 0; i < 20; i++) {
			slotIndices[i] = moveLength[i] = 0;
		}
		maxMoveCount = 0;
		levelInfo = new int[2][11];
		minRow = new int[11];
		maxRow = new int[11];
		shadowBoard = new byte[144];
		rayTable = new byte[][]{
				{30, 0, 50, 56, 11, 10, 22, 12},
				{31, 26, 23, 34, 25},
				{32, 14, 15, 16, 17, 21, 19, 20},
				{34, 1, 36, 25},
				{58, 42, 37, 45, 60},
				{51, 18, 42, 54, 39, 53, 52},
		};
		// visitedFlags has the same shape as rayTable, one flag per entry, all starting false.
		visitedFlags = new boolean[rayTable.length][];
		for (int row = 0; row < visitedFlags.length; row++) {
			visitedFlags[row] = new boolean[rayTable[row].length];
			for (int col = 0; col < visitedFlags[row].length; col++) {
				visitedFlags[row][col] = false;
			}
		}
		promotionPiece = 0;
		defaultSide = 1;
		// Copies the music setting as it is at startup; later changes to depth2 do not update it.
		difficultyLevel = depth2;
		savedBlackToMove = false;
		loadedFlag = false;
		clickCount = 0;
		entryMark = 0;
		difficulty4 = 0;
		messageBuffer = new byte[200];
		messageLength = 200;
		for (int i = 0; i < messageBuffer.length; i++) {
			messageBuffer[i] = 0;
		}
		hashFlag = 0;
		evalScore = 0;
		levelScore = 0;
		snapshotCount = 0;
		repeatIndex = 0;
		exitCode = 0;
		animTicks = 0;
		fadeLevel = 0;
		pendingAction = 0;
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
			startMove.piece = 0;
			startMove.toSquare = startMove.fromSquare = 0;
			startMove.flags = 0;
			startMove.captured = startMove.promotion = 0;
			startMove.special = 0;
			hidden = false;
		}
	}

	public final void showNotify() {
		if (hidden) {
			if (state > 0) {
				// States 29 and 8 are remembered in lastMove before input is cleared.
				if (state == 29 || state == 8) {
					lastMove = state;
				}

				exitRequested = false;
				// 99999 and -1 are the "no key" values for pendingKey and heldKey; all
				// held-direction bits are cleared so no repeat fires after resume.
				pendingKey = 99999;
				pendingMove = heldKeyBit2 = heldKeyBit4 = heldKeyBit8 = heldKeyBit16 = false;

				heldKey = -1L;

				startMove.piece = 0;
				startMove.toSquare = startMove.fromSquare = 0;
				startMove.flags = 0;
				startMove.captured = startMove.promotion = 0;
				startMove.special = 0;

				// States in this list resume as they were. Any other positive state either returns
				// to the menu or, the first time, resets to level 0 and state 2.
				if ((state != 0 && state != 28) && (state != 27 && state != 32) && (state != 31 && state != 26) && (state != 50 && state != 51 && state != 52) && (state != 35 && state != -7) && (state != 35 && state != 4) && (state != 11 && state != 61) && (state != 60 && state != 16) && (state != 23 && state != 24) && (state != 10 && state != 19)) {
					if (actionDone) {
						inMenu = true;
					} else {
						setLevel(0);
						actionDone = true;
						state = 2;
					}
				}
			} else if (state == -8) {
				state = -5;
			}
			hidden = false;
		}
	}

	public final void hideNotify() {
		// The game clock is paused only for positive states, because menu and loading states never
		// run it.
		if (state > 0) {
			if (canUndo) {
				animating = true;
			}
			pauseTimer();
		}
		hidden = true;
	}

	public final void promptExit() {
		OpeningBook.saveSettings(true);
		if (!aborted2) {
			// The exit record is skipped when aborted2 is set, and when stopped is set it is only
			// written if difficulty4 is 10 or less. Settings are always saved.
			if (!stopped || difficulty4 <= 10) {
				saveRecord(false, 1, getString(87));
			}
		}
	}

	public final void run() {
		state = -8;
		loadIntroData();
		// The loop ends only when some handler sets state to 0, and then the application is
		// destroyed.
		while (state != 0) {
			long frameStart = lastTickTime = System.currentTimeMillis();
			frameCount++;
			int prevState = state;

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
			if (state != prevState) {
				needsFullRepaint = true;
				prevState = state;
			}
			// Auto-repeat of a held key
			if (heldKey >= 7L && heldKey % 2L != 0L && state == 2 && !actionDone) {
				int keyMask = 0;
				if (heldKeyBit8) {
					keyMask = 8;
				}
				if (heldKeyBit16) {
					keyMask = 16;
				}
				if (heldKeyBit2) {
					keyMask = 2;
				}
				// With several bits held, the last assignment wins, so 4 beats 2, 2 beats 16 and
				// 16 beats 8.
				if (heldKeyBit4) {
					keyMask = 4;
				}
				if (keyMask != 0) {
					processKey(keyMask);
				}
			}
			if (pendingMove) {
				pendingMove = false;
				handleKeyInput(pendingKey);
			}

			if (state != prevState) {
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
		moveEnds[currentPly] = (int) lastElapsed;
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
		if ((state != 2 && state != 8) || actionDone || currentPly != lastPly || busy || confirmPending) {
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
				player = Manager.createPlayer("/" + music + ".mid");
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
		textRenderer = new BitmapFont();
		// Both fonts are read one after another from the same stream with the same length table,
		// so their order must match the resource layout.
		textRenderer.load(dataStream, introLengths, 1);
		textRenderer.frames = 5;
		bigFont = new BitmapFont();
		bigFont.load(dataStream, introLengths, 1);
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
				sprites[i].load(dataStream, levelData, imageCount);
				sprites[i].frames = frames;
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
}
