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
	public static String appVersion;
	public static Random random = new Random();
	public Image cursorImage;
	public static BitmapFont[] sprites;
	public static BitmapFont textRenderer;
	public static BitmapFont wideFont;
	public static BitmapFont bigFont;
	public static BitmapFont cursorSprite;
	public static BitmapFont bookMarkerSprite;
	public static boolean paused;
	public static boolean classicGamesMode;
	public static boolean bookTips;
	public static boolean savedBookTips;
	public static boolean bookTipsShown;
	public boolean hasStarted = false;
	public boolean messagePending = false;
	public static boolean replaying;
	public static int[] introLengths;
	public static int[] spriteSizes;
	public static boolean hidden;
	public static InputStream dataStream;
	// Set while a frame is being painted
	public static boolean painting;
	public static boolean drawing;
	public static boolean pumpFramesEnabled;
	public static boolean markLastMove;
	public static boolean thinking;
	public static boolean abortSearch;
	public static boolean gameEnded;
	public static int rootMoveCount;
	public static int repeatCount;
	public static boolean loading;
	public static boolean classicReplay;
	public static boolean paintDone;
	public static boolean flipped;
	public static boolean showCoordinates;
	public static boolean arrowBlink;
	public static boolean active;
	public static boolean needsFullRepaint;
	public static int resumeState;
	public static int resultTune;
	public static int loadIndex;
	public static int sameNameIndex;
	public static int depthLimit;
	public static int levelParity;
	public static int moveTimeSeconds;
	public static short[] pieceValues;
	public static OpeningBook currentMove;
	public static short[] moveTimeTable;
	public static int moveTimeIndex;
	public static int levelNumber;
	public static int savedMoveTimeIndex;
	public static int savedLevelNumber;
	public static int screenState;
	public static int nextState;
	public static boolean redrawMenu;
	public static boolean dirty;
	public static int[] capturedCounts;
	public static int helpPage;
	public static boolean followPv;
	public static int[] scores;
	public static byte[] searchBoard;
	public static byte[] board;
	public static int legalMoveCount;
	public static int[] legalMoves;
	public static int attackedCount;
	public static byte[] attackedSquares;
	public static int searchPly;
	public static int[][] pvTable;
	public static short[] pvLength;
	public static long[] firstKillerScores;
	public static long[] secondKillerScores;
	public static OpeningBook[] firstKillers;
	public static OpeningBook[] secondKillers;
	public static OpeningBook[] thirdKillers;
	public static int iterationDepth;
	public static int[] savedHalfmoveClocks;
	public static int currentHash;
	public static int enPassantSquare;
	public static int whiteToMove;
	public static int whiteCastleSide;
	public static int blackCastleSide;
	public static int halfmoveClock;
	public static int gamePly;
	public static int gameStatus;
	public static boolean capturesOnly;
	public static int officerCount;
	public static int whiteKingSquare;
	public static int blackKingSquare;
	public static int pieceCount;
	public static int[] pieceSquares;
	public static int[] orthogonalOffsets;
	public static int[] diagonalOffsets;
	public static int[] knightOffsets;
	public static OpeningBook emptyMove;
	public static OpeningBook pickedMove;
	public static OpeningBook bestMoveSoFar;
	public static int[][] zobristKeys;
	public static int[] enPassantKeys;
	public static int[] whiteShortCastleKeys;
	public static int[] whiteLongCastleKeys;
	public static int[] blackShortCastleKeys;
	public static int[] blackLongCastleKeys;
	public static int[] zobristTurn;
	public static int[] squareMoveCounts;
	public static int[] squareIndex;
	public static int hashMask;
	public static int rootOfficerCount;
	public static int assistance;
	public static int playerAssistance;
	public static int savedAssistance;
	public static byte[] bishopTable;
	public static byte[] knightTable;
	public static byte[] whitePawnTable;
	public static byte[] blackPawnTable;
	public static byte[] whiteKingTable;
	public static byte[] blackKingTable;
	public static byte[] attackBonus;
	public static byte[] zeroTable;
	public static byte[][] pieceTables;
	public static String notation;
	public static String quizSolution;
	public static String messageText;
	public static String whiteNotation;
	public static String blackNotation;
	public static boolean replayTipPending;
	public static boolean quizMode;
	public static byte quizTextIndex;
	public static byte quizFromSquare;
	public static byte quizToSquare;
	public static long quizScore;
	public static long quizTotal;
	public static long quizRecord;
	public static int retryCount;
	public static String quizText;
	public static int[] moveHistory;
	public static int[] moveTimes;
	public static int historyPos;
	public static int historyLength;
	public static int extraMoves;
	public static int[] mirroredRank;
	public static long rootScore;
	public static long bestScore;
	public static OpeningBook engineMove;
	public static OpeningBook lastPlayedMove;
	public static String enteredMove;
	public static OpeningBook playerMove;
	public static boolean menuOpen;
	public static byte playerSide;
	public static byte chosenSide;
	public static byte sideToMove;
	public static int cursorSquare;
	public static int selectedFrom;
	public static long frameCount;
	public static byte soundMode;
	public static long startTime;
	public static long whiteClock;
	public static long blackClock;
	public static long loadedQuizClock;
	public static long whiteClockBase;
	public static long blackClockBase;
	public static boolean aborted;
	public static boolean searchCancelled;
	public static long searchStartTime;
	public static long frameTime;
	public static long timeout;
	public static int blinkEnPassantSquare;
	public static boolean hintActive;
	public static long lastBlinkTime;
	public static int blinkStep;
	public static byte opponentMode;
	public static long lastCheckTime;
	public static int displayDelay;
	public static int messageDuration;
	public static int menuIndex;
	public static long lastElapsed;
	public static long currentTime;
	public static long startedAt;
	public static boolean timerPaused;
	public static long accumulated;
	public static Image boardImage;
	public static Graphics graphics;
	public static Player player;
	public static boolean boardDirty;
	public static int introFrame;
	public static int[] lineColors;
	public static int[] lineCoords;
	public static boolean moveReady;
	public static boolean blinking;
	public static int animPhase;
	public static boolean blinkOn;
	public static long lastPaintTime;
	public static long pumpCalls;
	public static boolean handlingKey;
	public static int pendingKey;
	public static boolean keyPending;
	public static long lastActivityTime;
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static long heldFrames;
	public static int selectedIndex;
	public static int menuLevel;
	public static final char[][] digitKeys;
	public static char[] nameBuffer;
	public static String currentName;
	public static int inputLength;
	public static long tapStartTime;
	public static int lastTapKey;
	public static int keyRepeatIndex;
	public static boolean keypadEnabled;
	public static int prevCursorSquare;
	public static int prevSelected;
	public static boolean moveTextShown;
	public static Calendar calendar;
	public static boolean dirtyList;
	public static int firstVisible;
	public static int cursorRow;
	public static int listCount;
	public static int focusIndex;
	public static byte[][] saveNames;
	public static int[] packetSizes;
	public static byte[] saveLevels;
	public static boolean[] saveTwoPlayers;
	public static int[] saveTimeLimits;
	public static byte[][] saveDates;
	public static byte[] saveTypes;
	public static byte[] saveQuestions;
	public static long[] saveScores;
	public static int[] recordIds;
	public static int optionIndex;
	public static int blinkTimer;
	public static int frameTop;
	public static int[] frameStarts;
	public static int[] frameSizes;
	public static OpeningBook[] moveBuffer;
	public static int[] moveScores;
	public static int moveHighWater;
	public static boolean undoingAll;
	public static int[][] pawnCounts;
	public static int[] minRow;
	public static int[] maxRow;
	private static byte[] startPosition;
	public static byte currentMenu;
	public static byte cursorIndex;
	public static byte[][] menuData;
	public static boolean[][] disabledItems;
	public static byte defaultOpponentMode;
	public static byte defaultSide;
	public static byte savedSoundMode;
	public static boolean savedShowCoordinates;
	public static boolean savedFlipped;
	public static byte[] stringData;
	public static int maxStringId;
	public static int quizIndex;
	public static int questionNumber;
	public static byte[] quizUsed;
	public static int quizzesLeft;
	public static int probeResult;
	public static int[] hashKeys;
	public static byte[] hashDepthBounds;
	public static int[] hashScores;
	public static short[] hashMoves;
	public static int classicGameIndex;
	public static int gameOffsetCount;
	public static short[] gameOffsets;
	public static byte[][] whitePlayers;
	public static byte[][] blackPlayers;
	public static byte[][] gameResults;
	public static byte[] gameEvent;
	public static byte[] gameSite;
	public static byte[] gameDate;
	public static byte[] gameRound;
	public static int pageIndex;
	public static int pageCount;
	public static byte[] gameText;
	public static int commentCount;
	public static byte[][] commentTexts;
	public static short[] commentMoves;
	public static int savedMoveCount;
	public static int savedHalfmoveClock;
	public static int savedEnPassantSquare;
	public static int savedWhiteToMove;
	public static int savedHash;
	public static int savedPly;
	public static boolean paintRequested;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		paused = false;
		classicGamesMode = false;
		bookTips = false;
		savedBookTips = false;
		bookTipsShown = false;
		replaying = false;
		introLengths = new int[]{1183, 914, 710, 710, 710, 710, 483, 483, 710, 483, 908, 908, 108};
		(new int[1])[0] = 262;
		spriteSizes = new int[]{7095, 1404, 1447, 1454, 108, 108, 193};
		hidden = false;
		painting = false;
		drawing = false;
		pumpFramesEnabled = true;
		markLastMove = true;
		thinking = false;
		abortSearch = false;
		gameEnded = false;
		rootMoveCount = 0;
		repeatCount = 0;
		loading = false;
		classicReplay = false;
		paintDone = false;
		flipped = false;
		showCoordinates = false;
		arrowBlink = true;
		active = true;
		needsFullRepaint = true;
		loadIndex = 0;
		sameNameIndex = -1;
		depthLimit = 2;
		levelParity = 0;
		moveTimeSeconds = 10;
		pieceValues = new short[14];
		currentMove = null;
		moveTimeTable = new short[81];
		moveTimeIndex = 1;
		levelNumber = 4;
		savedMoveTimeIndex = 1;
		savedLevelNumber = 4;
		screenState = 0;
		nextState = 0;
		redrawMenu = true;
		dirty = true;
		capturedCounts = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
		helpPage = 0;
		// Values come in pairs of codes (1-2, 3-4, 7-8, 9-10, 11-12), and each pair shares one
		// value.
		scores = new int[]{0, 100, 100, 310, 310, 0, 0, 500, 500, 955, 955, 325, 325, 0};
		searchBoard = new byte[144];
		board = new byte[144];
		legalMoveCount = 0;
		legalMoves = new int[200];
		attackedCount = 0;
		attackedSquares = new byte[40];
		pvTable = new int[15][15];
		pvLength = new short[15];
		firstKillerScores = new long[15];
		secondKillerScores = new long[15];
		firstKillers = new OpeningBook[15];
		secondKillers = new OpeningBook[15];
		thirdKillers = new OpeningBook[15];
		// One preallocated entry per search ply, up to 15 plies, so no objects are created during
		// a search.
		for (int i = 0; i < 15; i++) {
			firstKillers[i] = new OpeningBook();
			secondKillers[i] = new OpeningBook();
			thirdKillers[i] = new OpeningBook();
		}
		savedHalfmoveClocks = new int[60];
		pieceSquares = new int[33];
		orthogonalOffsets = new int[4];
		diagonalOffsets = new int[4];
		knightOffsets = new int[8];
		emptyMove = new OpeningBook();
		pickedMove = new OpeningBook();
		bestMoveSoFar = new OpeningBook();
		zobristKeys = new int[14][144];
		enPassantKeys = new int[144];
		whiteShortCastleKeys = new int[2];
		whiteLongCastleKeys = new int[2];
		blackShortCastleKeys = new int[2];
		blackLongCastleKeys = new int[2];
		zobristTurn = new int[2];
		squareMoveCounts = new int[144];
		squareIndex = new int[144];
		assistance = 0;
		playerAssistance = 0;
		savedAssistance = 0;
		bishopTable = new byte[144];
		knightTable = new byte[144];
		whitePawnTable = new byte[144];
		blackPawnTable = new byte[144];
		whiteKingTable = new byte[144];
		blackKingTable = new byte[144];
		attackBonus = new byte[144];
		zeroTable = new byte[144];
		// One positional table per piece code from 0 to 13. Codes that share a value in scores
		// also share a table here.
		pieceTables = new byte[][]{zeroTable, whitePawnTable, blackPawnTable, knightTable, knightTable, zeroTable, zeroTable, zeroTable, zeroTable, zeroTable, zeroTable, bishopTable, bishopTable, zeroTable};
		notation = "  ";
		quizSolution = "  ";
		messageText = "";
		whiteNotation = "  ";
		blackNotation = "  ";
		replayTipPending = true;
		quizMode = false;
		quizTextIndex = 0;
		quizRecord = 100L;
		// History and clock arrays hold up to 1020 plies.
		moveHistory = new int[1020];
		moveTimes = new int[1020];
		historyPos = 0;
		historyLength = 0;
		extraMoves = 0;
		mirroredRank = new int[9];
		engineMove = new OpeningBook();
		lastPlayedMove = emptyMove;
		enteredMove = new String();
		playerMove = new OpeningBook();
		menuOpen = false;
		playerSide = 0;
		chosenSide = 0;
		sideToMove = 0;
		cursorSquare = 0;
		frameCount = 0L;
		soundMode = 2;
		startTime = 0L;
		whiteClock = 0L;
		blackClock = 0L;
		loadedQuizClock = 0L;
		whiteClockBase = 0L;
		blackClockBase = 0L;
		aborted = false;
		searchCancelled = false;
		searchStartTime = 0L;
		frameTime = 0L;
		timeout = 10000L;
		blinkEnPassantSquare = 0;
		hintActive = false;
		lastBlinkTime = 0L;
		blinkStep = 0;
		opponentMode = 0;
		displayDelay = 600;
		messageDuration = 1300;
		menuIndex = 0;
		lastElapsed = 0L;
		currentTime = 0L;
		timerPaused = true;
		accumulated = 0L;
		boardImage = null;
		boardDirty = false;
		introFrame = -1;
		lineColors = new int[]{0x333300, 0x663300, 0xcc6600, 0xff6633, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
		lineCoords = new int[320];
		moveReady = false;
		blinking = true;
		animPhase = 0;
		blinkOn = true;
		lastPaintTime = 0L;
		pumpCalls = 0L;
		handlingKey = false;
		pendingKey = 99999;
		keyPending = false;
		lastActivityTime = 0L;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		heldFrames = -1L;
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
		prevCursorSquare = -1;
		prevSelected = -1;
		moveTextShown = false;
		calendar = Calendar.getInstance();
		dirtyList = false;
		saveNames = new byte[21][];
		packetSizes = new int[21];
		saveLevels = new byte[21];
		saveTwoPlayers = new boolean[21];
		saveTimeLimits = new int[21];
		saveDates = new byte[21][];
		saveTypes = new byte[21];
		saveQuestions = new byte[21];
		saveScores = new long[21];
		recordIds = new int[21];
		optionIndex = 0;
		blinkTimer = 0;
		frameTop = 0;
		frameStarts = new int[20];
		frameSizes = new int[20];
		moveBuffer = new OpeningBook[350];
		moveScores = new int[350];
		// 350 move objects are created up front and reused for move lists.
		for (int i = 0; i < moveBuffer.length; i++) {
			moveBuffer[i] = new OpeningBook();
		}
		for (int i = 0; i < 20; i++) {
			frameStarts[i] = frameSizes[i] = 0;
		}
		moveHighWater = 0;
		pawnCounts = new int[2][11];
		minRow = new int[11];
		maxRow = new int[11];
		startPosition = new byte[144];
		menuData = new byte[][]{
				{30, 0, 50, 56, 11, 10, 22, 12},
				{31, 26, 23, 34, 25},
				{32, 14, 15, 16, 17, 21, 19, 20},
				{34, 1, 36, 25},
				{58, 42, 37, 45, 60},
				{51, 18, 42, 54, 39, 53, 52},
		};
		// disabledItems has the same shape as menuData, one flag per entry, all starting false.
		disabledItems = new boolean[menuData.length][];
		for (int row = 0; row < disabledItems.length; row++) {
			disabledItems[row] = new boolean[menuData[row].length];
			for (int col = 0; col < disabledItems[row].length; col++) {
				disabledItems[row][col] = false;
			}
		}
		defaultOpponentMode = 0;
		defaultSide = 1;
		// Copies the sound setting as it is at startup; opening menu 4 copies it again.
		savedSoundMode = soundMode;
		savedShowCoordinates = false;
		savedFlipped = false;
		maxStringId = 0;
		quizIndex = 0;
		questionNumber = 0;
		quizUsed = new byte[200];
		quizzesLeft = 200;
		for (int i = 0; i < quizUsed.length; i++) {
			quizUsed[i] = 0;
		}
		probeResult = 0;
		pageIndex = 0;
		pageCount = 0;
		savedMoveCount = 0;
		savedHalfmoveClock = 0;
		savedEnPassantSquare = 0;
		savedWhiteToMove = 0;
		savedHash = 0;
		savedPly = 0;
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

	public final void resume() {
		// Clears the pending move only while hidden; otherwise the call does nothing.
		if (hidden) {
			emptyMove.enPassantFlag = 0;
			emptyMove.to = emptyMove.from = 0;
			emptyMove.captured = 0;
			emptyMove.castleCode = emptyMove.promotion = 0;
			emptyMove.capturedSlot = 0;
			hidden = false;
		}
	}

	public final void showNotify() {
		if (hidden) {
			if (screenState > 0) {
				// States 29 and 8 are remembered in resumeState before input is cleared.
				if (screenState == 29 || screenState == 8) {
					resumeState = screenState;
				}

				handlingKey = false;
				// 99999 and -1 are the "no key" values for pendingKey and heldFrames; all
				// held-direction bits are cleared so no repeat fires after resume.
				pendingKey = 99999;
				keyPending = upHeld = downHeld = leftHeld = rightHeld = false;

				heldFrames = -1L;

				emptyMove.enPassantFlag = 0;
				emptyMove.to = emptyMove.from = 0;
				emptyMove.captured = 0;
				emptyMove.castleCode = emptyMove.promotion = 0;
				emptyMove.capturedSlot = 0;

				// States in this list resume as they were. Any other positive state either returns
				// to the menu or, the first time, opens menu 0 in state 2.
				if ((screenState != 0 && screenState != 28) && (screenState != 27 && screenState != 32) && (screenState != 31 && screenState != 26) && (screenState != 50 && screenState != 51 && screenState != 52) && (screenState != 35 && screenState != -7) && (screenState != 35 && screenState != 4) && (screenState != 11 && screenState != 61) && (screenState != 60 && screenState != 16) && (screenState != 23 && screenState != 24) && (screenState != 10 && screenState != 19)) {
					if (menuOpen) {
						redrawMenu = true;
					} else {
						openMenu(0);
						menuOpen = true;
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
			if (thinking) {
				abortSearch = true;
			}
			pauseTimer();
		}
		hidden = true;
	}

	public final void saveOnExit() {
		OpeningBook.syncSettings(true);
		if (!classicReplay) {
			// The exit record is skipped when classicReplay is set, and when quizMode is set it is only
			// written if questionNumber is 10 or less. Settings are always saved.
			if (!quizMode || questionNumber <= 10) {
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
			long frameStart = frameTime = System.currentTimeMillis();
			frameCount++;
			int prevState = screenState;

			if (heldFrames > 0L) {
				heldFrames++;
			}
			if (menuIndex > 0) {
				menuIndex--;
			}
			// The run loop also calls showNotify, so the resume handling runs even if the platform
			// does not deliver that callback.
			if (hidden || painting) {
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
			if (heldFrames >= 7L && heldFrames % 2L != 0L && screenState == 2 && !menuOpen) {
				int keyMask = 0;
				if (leftHeld) {
					keyMask = 8;
				}
				if (rightHeld) {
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
			if (keyPending) {
				keyPending = false;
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
		timerPaused = true;
	}

	/**
	 * Only acts when the clock is running (timerPaused false): it stops the clock and banks the
	 * shown time as the base for the next start.
	 */
	public static final void pauseTimer() {
		if (!timerPaused) {
			timerPaused = true;
			accumulated = lastElapsed;
		}
	}

	/**
	 * The clock advances by at most one second per call. If the raw time jumps from 1000 to 5000
	 * ms, lastElapsed moves 1000 to 2000 and catches up over later frames. A true timerPaused
	 * means the clock is stopped; the first call after a pause restarts startedAt so the paused
	 * interval is not counted.
	 */
	public static final void updateTimer() {
		if (timerPaused) {
			startedAt = System.currentTimeMillis();
		}
		timerPaused = false;
		currentTime = System.currentTimeMillis();
		currentTime = currentTime - startedAt + accumulated;
		if (currentTime - lastElapsed < 1000L) {
			lastElapsed = currentTime;
		} else {
			lastElapsed += 1000L;
		}
		// Stores the clock reading for the current ply, so historyPos must stay below 1020.
		moveTimes[historyPos] = (int) lastElapsed;
	}

	public final void paint(Graphics screenGraphics) {
		if (boardImage == null) {
			// The frame is painted into a 130x130 off-screen image, created once and then copied
			// to the screen at 0,0.
			boardImage = Image.createImage(130, 130);
		}

		// Reentrancy guard. While painting is set the run loop also skips its frame work.
		if (painting) {
			return;
		}

		painting = true;
		if (hidden) {
			// The flag must be cleared on this early exit, or every later paint and frame would be
			// skipped.
			painting = false;
			return;
		}

		// The clock only runs in states 2 and 8 when no menu is open, no ply is being replayed
		// (historyPos equals historyLength), the game has not ended and no hint is running.
		if ((screenState != 2 && screenState != 8) || menuOpen || historyPos != historyLength || gameEnded || hintActive) {
			pauseTimer();
		} else {
			updateTimer();
		}
		paintFrame();
		screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		painting = false;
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
		// soundMode == 2 turns music off entirely; soundMode == 1 skips tracks 0, 1, 4, 5 and 6. Tracks
		// are resources named "/<n>.mid", and playback failures are ignored.
		if (soundMode != 2 && music != -1) {
			if (soundMode == 1 && (music == 0 || music == 1 || music == 4 || music == 5 || music == 6)) {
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
		appVersion = ChessMIDlet.instance.getAppProperty("MIDlet-Version");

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
				sprites[i].loadImages(dataStream, spriteSizes, imageCount);
				sprites[i].frameCount = frames;
			}
			closeStream();
		} catch (Exception ignored) {
		}
	}

	public final void initTables() {
		for (int i = 0; i < OpeningBook.hashHistory.length; i++) {
			OpeningBook.hashHistory[i] = 0;
		}
		mirroredRank[0] = 0;
		// mirroredRank runs in reverse after a zero slot: index 1 gives 8 and index 8 gives 1.
		for (int i = 1; i < 9; i++) {
			mirroredRank[i] = 9 - i;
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
      InputStream stream = "a".getClass().getResourceAsStream("/data.bin");

      // Each record is 8 interleaved bytes, one per table, so the statement order must match the
      // file layout.
      for (; i < 144; ++i)
      {
        bishopTable[i] = (byte)stream.read();
        knightTable[i] = (byte)stream.read();
        whitePawnTable[i] = (byte)stream.read();
        blackPawnTable[i] = (byte)stream.read();
        whiteKingTable[i] = (byte)stream.read();
        blackKingTable[i] = (byte)stream.read();
        attackBonus[i] = (byte)stream.read();
        startPosition[i] = (byte)stream.read();
      }

      // Both counts are 16-bit little-endian: bytes 0x10, 0x02 give 16 + 2*256 = 528.
      int stringTableLength = (stream.read() & 0xFF) + 256 * (stream.read() & 0xFF);
      maxStringId = (stream.read() & 0xFF) + 256 * (stream.read() & 0xFF);

      stringData = new byte[stringTableLength];

      new DataInputStream(stream).readFully(stringData);

      for (i = 0; i < moveTimeTable.length; ++i)
      {
        // Low byte first, as in the counts above.
        moveTimeTable[i] = (short)(0xFF & stream.read() | (0xFF & stream.read()) << 8);
      }

      for (i = 0; i < pieceValues.length; ++i)
      {
        pieceValues[i] = (short)(0xFF & stream.read() | (0xFF & stream.read()) << 8);
      }
      stream.close();
    }
    catch (Exception ignored)
    {
    }
  }

  public static final void blink() {
    if ((quizMode) || (screenState == 4)) {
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
        // taper = (k-10)^2 ranges 0..100: row 10 gets no extra inset and rows 0 and 19 get 100, giving
        // a tapered shape.
        int taper = k - 10;
        if (taper < 0) taper = -taper;
        taper *= taper;

        // Two random insets per row (left, right), 40 ints per group; 8 groups fill 320 entries.
        lineCoords[(i++)] = (Math.abs(random.nextInt() % 50) + j * 20 + taper);
        lineCoords[(i++)] = (Math.abs(random.nextInt() % 50) + j * 20 + taper);
      }
  }

  public static final void drawLines(int groupCount, int shift)
  {     int i = 0;

    for (int j = 0; j < groupCount; ++j) {
      graphics.setColor(lineColors[j]);

      for (int k = 0; k < 20; ++k) {
        int leftX = lineCoords[(i++)] - shift * 10;

        // Right end mirrors the left inset across the 130-pixel width, and a larger shift widens
        // the line. Rows whose ends cross are skipped.
        int rightX = 130 - lineCoords[(i++)] + shift * 10;

        if (leftX >= rightX) continue; graphics.drawLine(leftX, 55 + k, rightX, 55 + k);
      }
    }
  }

  public static final void drawPhase()
  {     if (introFrame == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 130, 130);

      initLineCoords();
    }

    if ((introFrame >= 11) && (introFrame <= 19)) {
      graphics.setColor(0);
      // Band 52..77 covers the line rows 55..74.
      graphics.fillRect(0, 52, 130, 26);
    }

    if ((introFrame >= 11) && (introFrame <= 14)) {
      int groupCount;
      // Steps 11..14 draw 2, 4, 6, 8 groups with shifts 14, 10, 6, 2, so lines narrow as more
      // appear.
      drawLines(groupCount = (introFrame - 10) * 2, 2 * (9 - groupCount));
    }

    if ((introFrame >= 15) && (introFrame <= 18)) {
      int groupCount;
      drawLines(groupCount = (introFrame - 14) * 2, groupCount);
    }

    if (introFrame >= 19)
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
        int entryState = screenState;

        switch (screenState) {
            case -9: { // name entry
                if (needsFullRepaint) {
                    drawBackdrop();
                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, getString(59), 65, 3, Graphics.HCENTER);
                    if (listCount > 0) {
                        drawText(getString(61), 65, 48, Graphics.HCENTER, (focusIndex == 2) ? 3 : 1);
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
                    drawText(getString(63), 128, 122, Graphics.RIGHT, (inputLength > 0) ? 1 : 4);
                    needsFullRepaint = false;
                }
                // blinking text cursor
                if ((blinkTimer % 5) == 0) {
                    graphics.setColor(0xffaa00);
                } else {
                    graphics.setColor(0x024ffd);
                }
                graphics.fillRect(28 + typedNameWidth(), 35, 2, 7);
                if (blinkTimer > 1000) {
                    blinkTimer = 0;
                } else {
                    blinkTimer++;
                }
                break;
            }
            case -8: {
                // introFrame counts frames here. drawPhase runs for 73 frames, then the counter is
                // reset and loading starts at state -5.
                if (introFrame < 73) {
                    drawPhase();
                    introFrame++;
                } else {
                    introFrame = 0;
                    screenState = -5;
                }
                break;
            }
            case -7: {
                if (needsFullRepaint) {
                    drawBackdrop();
                    wideFont.selectImage(0);
                    wideFont.drawLines(graphics, getString(332), 65, 65, Graphics.HCENTER);
                    textRenderer.selectImage(0);
                    textRenderer.drawSegment(graphics, getString(334), 1, 122, 0);
                    textRenderer.drawSegment(graphics, getString(333), 129, 122, Graphics.RIGHT);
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
                        wideFont = new BitmapFont();
                        wideFont.loadImages(dataStream, introLengths, 2);
                        break;
                    case 2:
                        bookMarkerSprite = new BitmapFont();
                        bookMarkerSprite.loadImages(dataStream, introLengths, 1);
                        bookMarkerSprite.frameCount = 4;
                        closeStream();
                        break;
                    case 3:
                        // If cursor.png cannot be read, the IOException is dropped and cursorImage
                        // keeps whatever it held before.
                        try {
                            cursorImage = Image.createImage("/cursor.png");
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
                        loadBoard(startPosition);
                        break;
                    case 9:
                        openMenu(0);
                        playerSide = 0;
                        resetCursor(playerSide);
                        loadSaveList(0);
                        break;
                    case 10:
                        // listCount serves as the record count here, the same way it bounds the
                        // saveNames scan in state 18. With no records, a default record is saved
                        // first and dirtyList is set. In that case the board is built from startPosition
                        // rather than loaded from record 1.
                        if (listCount == 0) {
                            saveGame(true, 1, getString(87));
                            dirtyList = true;
                        }
                        if (listCount < 1 || dirtyList) {
                            loadGame(startPosition);
                        } else {
                            loadRecord(1);
                        }
                        // bigFont is drawn only in loading step 0 in this method. Both references
                        // are cleared once loading finishes.
                        bigFont = null;
                        cursorSprite = null;
                        lastCheckTime = System.currentTimeMillis();
                        screenState = -2;
                        // introFrame is reused as a frame counter. It must start at 0 for the
                        // 30-frame splash in state -2.
                        introFrame = 0;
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
                    drawBackdrop();
                    wideFont.selectImage(0);
                    wideFont.drawLines(graphics, getString(335), 65, 65, Graphics.HCENTER);
                    textRenderer.selectImage(0);
                    textRenderer.drawSegment(graphics, getString(334), 1, 122, 0);
                    textRenderer.drawSegment(graphics, getString(333), 129, 122, Graphics.RIGHT);
                    needsFullRepaint = false;
                }
                break;
            }
            case -2: { // splash screen
                // The splash is drawn once and held for 30 frames before state -3.
                if (introFrame < 30) {
                    if (needsFullRepaint) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 130, 130);
                        graphics.fillRect(0, 0, 130, 130);
                        textRenderer.selectImage(2);
                        OpeningBook.drawText(getString(140), 65, 25, 10, Graphics.HCENTER);
                        needsFullRepaint = false;
                    }
                    introFrame++;
                } else {
                    screenState = -3;
                }
                break;
            } // case -2
            case 12: { // timed message
                // messageDuration is used as the display time in milliseconds. Drawing the board on the
                // way out removes the dialog.
                if (System.currentTimeMillis() - lastCheckTime > messageDuration) {
                    drawBoard();
                    screenState = nextState;
                } else if (needsFullRepaint) {
                    drawBoard();
                    drawMessageBox(messageText, 40);
                    needsFullRepaint = false;
                }
                break;
            } // case 12
            case 2: { // draw status
                if (menuOpen) {
                    drawOptions();
                } else {
                    arrowBlink = false;
                    // Moves on to state 4 only when no search, quiz, or pending work flag is set
                    // and bookTips is true.
                    if (!classicReplay && !gameEnded && bookTips && !bookTipsShown && !quizMode && !classicReplay) {
                        screenState = 4;
                    }
                    // 0 means the game time has not started. It is set only once.
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    drawClocks();
                    // Highlights are drawn only while sideToMove equals playerSide, or after
                    // classicReplay, and never once the game has ended.
                    if ((sideToMove == playerSide || classicReplay) && !gameEnded) {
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
                if (loading) {
                    drawMessageBox(getString(146), 40);
                }
                break;
            } // case 2
            case 4: { // draw board
                if (needsFullRepaint) {
                    drawBoard();
                    drawInfoBox();
                    needsFullRepaint = false;
                }
                break;
            } // case 4
            case 6: {
                // recordIds maps a visible list row to a record number. With paintDone, the list
                // position itself is passed to loadClassicGame instead.
                if (thinking) {
                    abortSearch = true;
                }
                if (!paintDone) {
                    loadRecord(recordIds[firstVisible + cursorRow]);
                    if (!quizMode) {
                        screenState = 14;
                        dirty = true;
                    }
                } else {
                    loadClassicGame(firstVisible + cursorRow);
                    screenState = 50;
                }
                dirty = true;
                break;
            } // case 6
            case 7: { // check hints
                drawBoard();
                // The pending hint is moved into messageText and cleared, so it is shown only once.
                if (OpeningBook.openingName != "") {
                    messageText = OpeningBook.openingName;
                    OpeningBook.openingName = "";
                    showMessage(-1, displayDelay, 3000, 7);
                } else if (hintActive) {
                    drawMessageBox(getString(119), 40);
                    screenState = 2;
                } else {
                    screenState = 2;
                }
                break;
            } // case 7
            case 29: {
                if (blinkStep < 6) {
                    // A move is made only once frameTime is more than 1500 ahead of lastBlinkTime.
                    // After blinkStep reaches 6, the result screen (state 32) is shown instead,
                    // with quizScore reset.
                    if (frameTime - lastBlinkTime > 1500) {
                        blinkMove(playerMove);
                    }
                } else {
                    screenState = 32;
                    playMusic(4);
                    quizScore = 0;
                }
                break;
            } // case 29
            case 8: {
                // The else branch, which goes straight to state 9, is taken only when
                // updateResultText() and sameMove() both return true. Because of
                // short-circuiting, sameMove is called only when updateResultText() returned
                // true.
                if (!updateResultText() || !sameMove(engineMove, emptyMove)) {

                    if (hintActive) {
                        if (blinkStep < 6) {
                            // The same wait as state 29, but with a 500 gap.
                            if (frameTime - lastBlinkTime > 500) {
                                blinkMove(engineMove);
                            }
                        } else {
                            endHint();
                        }
                    } else {
                        // Order matters. The move is applied first, then kept in lastPlayedMove, then
                        // moves are generated for the resulting position. The notation strings are
                        // built before sideToMove flips, so they are filed under the side that
                        // moved.
                        applyMove(engineMove);
                        lastPlayedMove = engineMove;
                        generateMoves(true);

                        playMusic(5);
                        // captured values 1 to 12 count one more of that kind in capturedCounts[captured -
                        // 1]. For example, captured 5 increments capturedCounts[4]. Values 0 and 13 are
                        // not counted. State 11 shows these same 12 counters.
                        if (engineMove.captured != 13 && engineMove.captured != 0) {
                            capturedCounts[engineMove.captured - 1]++;
                            playMusic(0);
                        }

                        notation = "" + OpeningBook.toNotation(engineMove);
                        notation = "" + OpeningBook.decorateMove(notation, engineMove);
                        if (sideToMove == 0) {
                            whiteNotation = notation;
                        } else {
                            blackNotation = notation;
                        }
                        quizSolution = notation;

                        // The move goes into moveHistory at the old count, and halfmoveClock goes
                        // into halfmoveHistory at the new one. For example, the first move fills
                        // moveHistory[0] and halfmoveHistory[1].
                        moveHistory[historyPos] = packMove(engineMove);
                        historyPos++;
                        historyLength++;

                        OpeningBook.halfmoveHistory[historyPos] = (byte) halfmoveClock;
                        updateTimer();
                        // Toggles between 0 and 1.
                        sideToMove = (byte) ((sideToMove + 1) % 2);
                        OpeningBook.computeBookStats();
                        lastActivityTime = System.currentTimeMillis();
                        // updateResultText() is asked again after the move. When it returns true,
                        // the board stays up for 1500 ms in state 9, and gameEnded blocks the switch to
                        // state 4 in state 2.
                        if (updateResultText()) {
                            lastCheckTime = System.currentTimeMillis();
                            screenState = 9;
                            gameEnded = true;
                        } else {
                            if (isKingInCheck()) {
                                playMusic(1);
                                showMessage(84, displayDelay, 2000, 7);
                            } else if (!menuOpen) {
                                screenState = 7;
                            } else {
                                screenState = 2;
                            }
                            moveReady = false;
                        }
                    }
                } else {
                    lastCheckTime = System.currentTimeMillis();
                    screenState = 9;
                    gameEnded = true;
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
                    textRenderer.measureText(messageText);
                    drawMessageBox(messageText, (130 - BitmapFont.textWidth) / 2);
                    screenState = 74;
                    lastCheckTime = System.currentTimeMillis();
                    playMusic(resultTune);
                }
                break;
            } // case 9
            case 10: {
                if (needsFullRepaint) {
                    drawPromotionMenu();
                    needsFullRepaint = false;
                }
                break;
            } // case 10
            case 11: {
                if (needsFullRepaint) {
                    drawBackdrop();
                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, getString(72), 65, 3, Graphics.HCENTER);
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
                        if (capturedCounts[pieceIndex] > 0) {
                            if (capturedCounts[pieceIndex] > 1) {
                                textRenderer.drawSegment(graphics, capturedCounts[pieceIndex] + "x",
                                        15 + 18 * (pieceIndex >> 1), 39 + (1 - (pieceIndex & 1)) * 41, 0);
                            }
                            // The piece number is pieceIndex + 1, which matches the captured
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
                    showMessage(65, displayDelay, 2000, 7);
                } else {
                    showMessage(66, displayDelay, 2000, 7);
                }
                break;
            } // case 14
            case 15: {
                // dirty marks the first pass through this state. On it, the message returns to
                // state 15 only when listCount is above 1.
                if (dirty) {
                    lastCheckTime = System.currentTimeMillis();
                    if (listCount > 1) {
                        setMessage(67, displayDelay, 1300, 15);
                    } else {
                        setMessage(67, displayDelay, 1300, 7);
                    }
                    dirty = false;
                } else if (System.currentTimeMillis() - lastCheckTime > 1000) {
                    loadSaveList(3);
                    if (listCount <= 0) {
                        menuLevel = 1;
                        screenState = 2;
                        menuOpen = true;
                        openMenu(0);
                    } else {
                        focusIndex = 1;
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
                    drawBackdrop();
                    wideFont.selectImage(0);
                    if (paintDone) {
                        wideFont.drawSegment(graphics, getString(56), 65, 3, Graphics.HCENTER);
                    } else {
                        wideFont.drawSegment(graphics, getString(64), 65, 3, Graphics.HCENTER);
                    }
                    if (!paintDone) {
                        drawItemList(18, 33, 92, 43, 39, 69, true, true);
                    } else {
                        drawItemList(8, 33, 110, 43, 39, 69, true, true);
                    }
                    drawText(getString(62), 1, 122, 0, 1);
                    drawText(getString(63), 128, 122, Graphics.RIGHT, 1);
                    if (loading) {
                        drawMessageBox(getString(146), 40);
                    }
                    needsFullRepaint = true;
                }
                if (hasStarted) {
                    if (thinking) {
                        abortSearch = true;
                    }
                    if (!paintDone) {
                        // Same selection rule as state 6. quizMode keeps the state from switching to
                        // 14 after loadRecord.
                        loadRecord(recordIds[firstVisible + cursorRow]);
                        if (!quizMode) {
                            screenState = 14;
                            dirty = true;
                        }
                    } else {
                        loadClassicGame(firstVisible + cursorRow);
                        screenState = 50;
                    }
                    dirty = true;
                    hasStarted = false;
                }
                break;
            } // case 16
            case 17: {
                if (classicGamesMode) {
                    hasStarted = true;
                    loadGameData();
                } else {
                    loadSaveList(0);
                }
                focusIndex = 1;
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
                loadSaveList(quizMode ? 2 : 1);
                String fileName;

                // Tries GAME.1, GAME.2, and so on (QUIZ.n when quizMode) until no existing record
                // name matches, ignoring case. For example, if records are named GAME.1 and
                // game.2, the result is GAME.3. The loop always ends, because only listCount
                // names are compared.
                do {
                    fileName = (quizMode ? "QUIZ." : "GAME.") + fileCount;
                    fileIndex = -1;
                    for (int i = 0; i < listCount; i++) {
                        if (bytesToString(saveNames[i]).toLowerCase().compareTo(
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
                // an empty name and focusIndex 2.
                if (listCount < 10) {
                    focusIndex = 1;
                    screenState = 19;
                } else {
                    focusIndex = 2;
                    messageText = getString(159);
                    screenState = 124;
                    nextState = 19;
                    lastCheckTime = System.currentTimeMillis();
                    currentName = "";
                }
                break;
            } // case 18
            case 19: { // name menu
                if (needsFullRepaint) {
                    drawBackdrop();
                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, getString(59), 65, 3, Graphics.HCENTER);
                    // focusIndex 1 shows the editable name field. focusIndex 2 shows only the
                    // existing record list for picking.
                    if (focusIndex == 1) {
                        drawItemList(19, 33, 92, 12, 44, 44, true, true);
                    }
                    if (focusIndex == 1) {
                        textRenderer.selectImage(0);
                        textRenderer.drawSegment(graphics, currentName, 27, 35, 0);
                    }
                    if (listCount > 0) {
                        if (focusIndex == 2) {
                            drawText(getString(60), 65, 22, Graphics.HCENTER, (listCount == 10) ? 4 : 1);
                            drawText(getString(61), (listCount == 10) ? 65 : 65, (listCount == 10) ? 39 : 39, Graphics.HCENTER, 3);
                            drawItemList(19, 56, 92, 44, 63, 93, true, false);
                        } else {
                            drawText(getString(61), 65, 48, Graphics.HCENTER, (focusIndex == 2) ? 3 : 1);
                            drawItemList(19, 56, 92, 44, 63, 93, true, true);
                        }
                    }
                    drawText(getString(62), 1, 122, 0, 1);
                    if (focusIndex == 1) {
                        drawText(getString(131), 128, 122, Graphics.RIGHT, 1);
                    } else {
                        drawText(getString(63), 128, 122, Graphics.RIGHT, 1);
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
                    // Style 3 marks the selected option, where focusIndex 0 is the upper line and
                    // 1 the lower.
                    drawText(getString(71), 65, 55, Graphics.HCENTER, (focusIndex == 0) ? 3 : 1);
                    drawText(getString(70), 65, 67, Graphics.HCENTER, (focusIndex == 1) ? 3 : 1);
                    drawText(getString(63), 128, 122, Graphics.RIGHT, 1);
                    needsFullRepaint = false;
                }
                break;
            } // case 20
            case 21: {
                drawHatching();
                // Paints the background once, then opens the two-option dialog of state 20 with
                // the lower option selected.
                focusIndex = 1;
                screenState = 20;
                break;
            } // case 21
            case 22: {
                loadSaveList(3);
                focusIndex = 1;
                firstVisible = 0;
                cursorRow = 0;
                menuLevel = 1;
                screenState = 23;
                break;
            } // case 22
            case 23: {
                if (needsFullRepaint) {
                    drawBackdrop();
                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, getString(68), 65, 3, Graphics.HCENTER);
                    drawItemList(18, 33, 92, 43, 39, 69, true, true);
                    drawText(getString(62), 1, 122, 0, 1);
                    drawText(getString(63), 128, 122, Graphics.RIGHT, 1);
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
                    drawText(getString(69), 65, 55, Graphics.HCENTER, (focusIndex == 0) ? 3 : 1);
                    drawText(getString(70), 65, 67, Graphics.HCENTER, (focusIndex == 1) ? 3 : 1);
                    drawText(getString(63), 128, 122, Graphics.RIGHT, 1);
                    needsFullRepaint = false;
                }
                break;
            } // case 24
            case 25: {
                drawHatching();
                // Same as state 21, for the dialog of state 24.
                focusIndex = 1;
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
                // The dialog appears only after displayDelay ms, stays until messageDuration ms have
                // passed, and then the state moves to nextState.
                if (System.currentTimeMillis() - lastCheckTime > displayDelay && System.currentTimeMillis() - lastCheckTime <= messageDuration) {
                    drawMessageBox(messageText, 40);
                } else if (System.currentTimeMillis() - lastCheckTime > messageDuration) {
                    screenState = nextState;
                }
                break;
            } // case 125
            case 50:
            case 51:
            case 52: {
                if (needsFullRepaint) {
                    int pageEnd, pageStart, y = 0;
                    drawBackdrop();

                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, getString(56), 65, 3, Graphics.HCENTER);

                    if (screenState != 50) {
                        String pageText = null;

                        if (screenState != 51) {
                            // Picks the commentTexts entry whose commentMoves value plus 1 equals
                            // gamePly. If several entries match, the last one wins.
                            for (int j = 0; j < commentCount; j++) {
                                if (commentMoves[j] + 1 == gamePly) {
                                    pageText = bytesToString(commentTexts[j]);
                                }
                            }
                        } else {
                            pageText = bytesToString(gameText);
                        }
                        // With no text, the break skips clearing needsFullRepaint, so this lookup
                        // is tried again on every frame.
                        if (pageText == null) {
                            break;
                        }
                        // pages are separated by '$'
                        String filtered;
                        y = pageStart = 0;
                        while (true) {
                            pageEnd = pageText.indexOf('$', pageStart);
                            if (pageEnd == -1) {
                                filtered = pageText.substring(pageStart);
                                break;
                            }
                            if (y == pageIndex) {
                                filtered = pageText.substring(pageStart, pageEnd);
                                break;
                            } else {
                                y++;
                            }
                            pageStart = pageEnd + 1;
                        }
                        textRenderer.selectImage(2);
                        OpeningBook.drawText(filtered, 2, 20, 9, 0);
                        // The left softkey label changes only on page 0 of state 52. pageCount
                        // acts as the page count, so its last page gets a different right label.
                        if (pageIndex >= 0 && (screenState != 52 || pageIndex != 0)) {
                            drawText(getString(130), 1, 122, 0, 1);
                        } else {
                            drawText(getString(62), 1, 122, 0, 1);
                        }
                        if (pageIndex == pageCount - 1) {
                            drawText(getString(143), 128, 122, Graphics.RIGHT, 1);
                        } else {
                            drawText(getString(129), 128, 122, Graphics.RIGHT, 1);
                        }
                    } else {
                        textRenderer.selectImage(2);
                        // drawLabelledText returns the y for the next field, so the calls must
                        // stay chained in this order. classicGameIndex selects the row used in the three
                        // board arrays.
                        y = drawLabelledText(122, gameEvent, 20);
                        y = drawLabelledText(123, gameSite, y);
                        y = drawLabelledText(124, gameDate, y);
                        y = drawLabelledText(125, gameRound, y);
                        y = drawLabelledText(126, whitePlayers[classicGameIndex], y);
                        y = drawLabelledText(127, blackPlayers[classicGameIndex], y);
                        drawLabelledText(128, gameResults[classicGameIndex], y);
                        drawText(getString(63), 1, 122, 0, 1);
                        drawText(getString(129), 128, 122, Graphics.RIGHT, 1);
                    }
                    needsFullRepaint = false;
                }
                break;
            } // case 50
            case 54: {
                // showCommentary may switch to state 53. Any other outcome returns to state 7.
                showCommentary();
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
                drawMessageBox(getString(119), 40);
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
                if (classicReplay) {
                    showCommentary();
                }
                break;
            } // case 42
            case 39: {
                drawBoard();
                // Same as state 43, with state 40 running the steps.
                drawMessageBox(getString(119), 40);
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
                moveTextShown = false;
                undoMove();
                // paused flips on every frame spent in this state.
                paused = !paused;
                drawBoard();
                break;
            } // case 38
            case 79: {
                if (thinking) {
                    abortSearch = true;
                }
                // Starts a quiz at question 1. The header in state 26 shows this counter out of
                // 10.
                questionNumber = 1;
                loadQuiz(-1);
                quizTotal = 0;
                screenState = 35;
                lastCheckTime = System.currentTimeMillis();
                break;
            } // case 79
            case 35: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawHatching();
                    int y = 0;
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 21, 130, 88);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 21, 130, 21);
                    graphics.drawLine(0, 109, 130, 109);
                    // the text holds title, label and body separated by '%'
                    String text = getString(135);
                    int start = text.indexOf('%');
                    String title = text.substring(0, start);
                    textRenderer.selectImage(5);
                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, title, 65, 26, Graphics.HCENTER);
                    start = text.indexOf('%', start + 1);
                    title = text.substring(start + 1);
                    y = OpeningBook.drawText(title, 65, 38, 9, Graphics.HCENTER);
                    title = text.substring(text.indexOf('%') + 1, start) + quizRecord;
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
                    drawHatching();
                    whiteClock = 0;
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 36, 130, 58);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 36, 130, 36);
                    graphics.drawLine(0, 94, 130, 94);
                    wideFont.selectImage(0);
                    if (screenState == 27) {
                        wideFont.drawSegment(graphics, getString(77), 65, 41, Graphics.HCENTER);
                    } else {
                        wideFont.drawSegment(graphics, getString(121), 65, 41, Graphics.HCENTER);
                    }
                    textRenderer.selectImage(5);
                    textRenderer.drawSegment(graphics, getString(78), 78, 53, Graphics.RIGHT);
                    textRenderer.drawSegment(graphics, getString(79), 78, 62, Graphics.RIGHT);
                    textRenderer.drawSegment(graphics, getString(111), 78, 71, Graphics.RIGHT);
                    textRenderer.drawSegment(graphics, quizScore + "", 97, 53, Graphics.RIGHT);
                    textRenderer.drawSegment(graphics, quizTotal + "", 97, 62, Graphics.RIGHT);
                    textRenderer.drawSegment(graphics, quizRecord + "", 97, 71, Graphics.RIGHT);
                    // On question 10, the prompt changes from string 80 to string 143.
                    if (questionNumber == 10) {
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
                    drawHatching();
                    accumulated = whiteClock;
                    lastElapsed = whiteClock;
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
                    if ((separator = messageText.indexOf('/')) == -1) {
                        separator = messageText.indexOf('%');
                    }
                    // The header shows the question number out of 10, for example "…3/10" when
                    // questionNumber is 3.
                    String header = getString(75) + questionNumber + "/" + 10;
                    String title = messageText.substring(0, separator);
                    textRenderer.selectImage(5);
                    textRenderer.drawSegment(graphics, header, 65, (130 - height) / 2 + 3, Graphics.HCENTER);
                    wideFont.selectImage(0);
                    wideFont.drawLines(graphics, title, 65, (130 - height) / 2 + 13, Graphics.HCENTER);
                    OpeningBook.drawText(messageText.substring(separator + 1), 65, (130 - height) / 2 + 25, 8, Graphics.HCENTER);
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
                    drawKeysPage(155);
                    needsFullRepaint = false;
                }
                break;
            } // case 61
            case 30:
            case 31: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawHatching();
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 37, 130, 55);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 37, 130, 37);
                    graphics.drawLine(0, 92, 130, 92);
                    wideFont.selectImage(0);
                    if (screenState == 30) {
                        wideFont.drawSegment(graphics, getString(112), 65, 42, Graphics.HCENTER);
                        textRenderer.selectImage(5);
                        textRenderer.drawSegment(graphics, getString(113), 78, 57, Graphics.RIGHT);
                        textRenderer.drawSegment(graphics, getString(114), 78, 67, Graphics.RIGHT);
                    } else {
                        wideFont.drawSegment(graphics, getString(115), 65, 42, Graphics.HCENTER);
                        textRenderer.selectImage(5);
                        textRenderer.drawSegment(graphics, getString(116), 78, 57, Graphics.RIGHT);
                        textRenderer.drawSegment(graphics, getString(117), 78, 67, Graphics.RIGHT);
                    }
                    textRenderer.drawSegment(graphics, quizTotal + "", 97, 57, Graphics.RIGHT);
                    textRenderer.drawSegment(graphics, quizRecord + "", 97, 67, Graphics.RIGHT);
                    drawText(getString(118), 65, 80, Graphics.HCENTER, 3);
                    needsFullRepaint = false;
                }
                break;
            } // case 30
            case 28: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawHatching();
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 45, 130, 40);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 45, 130, 45);
                    graphics.drawLine(0, 85, 130, 85);
                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, getString(81), 65, 50, Graphics.HCENTER);
                    drawText(getString(82), 65, 65, Graphics.HCENTER, (focusIndex == 0) ? 3 : 1);
                    drawText(getString(83), 65, 75, Graphics.HCENTER, (focusIndex == 1) ? 3 : 1);
                    needsFullRepaint = false;
                }
                break;
            } // case 28
            case 33: {
                screenState = 34;
                break;
            }
            case 34: {
                startQuiz();
                break;
            } // case 34
            case 36: {
                if (needsFullRepaint) {
                    drawBoard();
                    drawHatching();
                    graphics.setColor(0x024ffd);
                    graphics.fillRect(0, 45, 130, 40);
                    graphics.setColor(0xffaa00);
                    graphics.drawLine(0, 45, 130, 45);
                    graphics.drawLine(0, 85, 130, 85);
                    wideFont.selectImage(0);
                    wideFont.drawSegment(graphics, getString(119), 65, 55, Graphics.HCENTER);
                    drawText(getString(158), 65, 70, Graphics.TOP | Graphics.HCENTER, 3);
                    graphics.setColor(0xff0000);
                    graphics.fillTriangle(123, 123, 129, 123, 126, 126);
                    needsFullRepaint = false;
                }
                break;
            } // case 36
            case 85: {
                loading = false;
                break;
            } // case 85
            case 124: { // message shown for 3 seconds
                // The message is redrawn on every frame for 3000 ms, then the state moves to
                // nextState.
                if (System.currentTimeMillis() - lastCheckTime <= 3000) {
                    drawMessageBox(messageText, 1);
                    break;
                }
                screenState = nextState;
                break;
            } // case 124
        } // switch

        // The overlay is drawn after the state's own drawing so it lands on top. Forcing a full
        // repaint means the next frame draws the screen again without it.
        if (messagePending) {
            drawMessageBox(getString(146), 40);
            messagePending = false;
            needsFullRepaint = true;
        }
        // A new state must paint itself completely on its first frame, whatever the old state left
        // on screen.
        if (screenState != entryState) {
            needsFullRepaint = true;
        }

        drawing = false;
    }

    // Drops the oldest 20 plies from the move history buffers.
    private final void trimHistory() {
        updateClocks(20);
        blackClockBase = blackClock;
        whiteClockBase = whiteClock;
        // Copies indices 20..1019 down to 0..999, so each of these four arrays must hold at least
        // 1020 entries. historyPos, historyLength and gamePly are then lowered by the same 20 so
        // they still point at the same plies.
        System.arraycopy(moveHistory, 20, moveHistory, 0, 1000);
        System.arraycopy(moveTimes, 20, moveTimes, 0, 1000);
        System.arraycopy(OpeningBook.hashHistory, 20, OpeningBook.hashHistory, 0, 1000);
        System.arraycopy(OpeningBook.halfmoveHistory, 20, OpeningBook.halfmoveHistory, 0, 1000);
        historyLength -= 20;
        historyPos -= 20;
        gamePly -= 20;
    }

    /**
     * This starts the engine's reply only when the side that is not playerSide is to move,
     * nothing is animating or pending, and the view is on the newest ply. On success the move is
     * left in engineMove, moveReady is set and screenState becomes 8.
     */
    public final void processTurn() {
        // In state 36 only the losing-search check runs, and only while no search is in progress
        // (thinking false).
        if (screenState == 36) {
            if (!thinking) {
                if (OpeningBook.isLosingSearch(sideToMove)) {
                    gameStatus = 7;
                    updateResultText();
                    screenState = 9;
                    lastCheckTime = System.currentTimeMillis();
                    gameEnded = true;
                } else {
                    showMessage(139, displayDelay, 2000, 7);
                }
            }
            return;
        }

        if (gameEnded || handlingKey || drawing || screenState != 2) {
            return;
        }
        if (opponentMode == 1 && !hintActive) {
            return;
        }
        if (classicReplay || quizMode || menuOpen) {
            return;
        }
        // A move that is already waiting, or a view stepped back from the newest ply (historyLength !=
        // historyPos), blocks a new search.
        if (moveReady || historyLength != historyPos) {
            return;
        }
        if (sideToMove == playerSide || gameStatus != 0) {
            return;
        }

        searchPly = 0;
        // With hintActive, any depth above 1 becomes 2 and anything else becomes 1, so the
        // depth-0 branch below is never taken. The saved depth is restored once a move is found.
        int depth = depthLimit;
        if (hintActive) {
            depthLimit = depthLimit > 1 ? 2 : 1;
        }

        if (depthLimit == 0) {
            // thinking is true only while the search runs. During that time keyPressed handles keys
            // at once, and makeMove raises abortSearch.
            thinking = true;
            pickRandomMove();
            thinking = false;
            engineMove.copyFrom(pickedMove);
            if (abortSearch) {
                abortSearch = false;
                return;
            }
            if (screenState == 9) {
                return;
            }
        } else {
            thinking = true;
            // The stored book move is cleared before the first reply of a confirmed game.
            if (OpeningBook.bookEnabled && hintActive && historyLength == 1) {
                OpeningBook.bookMove = null;
            }
            engineMove.copyFrom(findBestMove());
            thinking = false;
            // A search interrupted through abortSearch gives no move. The flag is reset, the saved
            // depth restored and the turn is left for a later call.
            if (abortSearch) {
                abortSearch = false;
                depthLimit = depth;
                return;
            }
        }

        if (hintActive) {
            lastBlinkTime = frameTime;
            blinkStep = 0;
            depthLimit = depth;
        }
        searchCancelled = false;
        moveReady = true;
        screenState = 8;
    }

    public static final void pumpFrames() {
        // This keeps the display refreshing while the engine searches. It spins in 50 ms slices, repainting
        // each slice, while input is locked, a paint is pending, or screenState is 60, 61 or
        // 11..25. abortSearch ends the wait at once.
        if (!pumpFramesEnabled) {
            return;
        }
        boolean wait = true;
        while (wait) {
            wait = false;
            while (loading || menuOpen || paintDone
                    || screenState == 60 || screenState == 61
                    || (screenState >= 11 && screenState <= 25)) {
                if (abortSearch) {
                    break;
                }
                Thread.yield();
                long start = System.currentTimeMillis();
                if (!hidden && !handlingKey) {
                    instance.repaint();
                }
                // This busy-waits instead of sleeping, yielding so that other threads still run.
                while (System.currentTimeMillis() - start < 50L) {
                    Thread.yield();
                }
            }

            if (abortSearch) {
                // wait is false here, so continue ends the outer loop. Because abortSearch stays
                // set, resetHashTable is skipped too.
                continue;
            }

            // Leaves the loop without waiting further until 50 calls have passed.
            if (pumpCalls < 50L) {
                pumpCalls++;
                continue;
            }

            // The first pass that gets this far only records a reference time. Later passes
            // repaint at most once per 100 ms and count each such repaint in frameCount.
            if (lastPaintTime == 0L) {
                lastPaintTime = System.currentTimeMillis();
                pumpCalls = 0L;
            } else {
                // frameTime is refreshed here, and processTurn copies it into lastBlinkTime.
                frameTime = System.currentTimeMillis();
                pumpCalls = 0L;
                if (frameTime - lastPaintTime > 100L) {
                    frameCount++;
                    Thread.yield();
                    if (!handlingKey) {
                        instance.repaint();
                    }
                    lastPaintTime = frameTime;
                }
            }

            // A paint or screen state that still needs frames sends the loop back to waiting.
            if (!abortSearch && (paintDone || screenState == 60 || screenState == 61
                    || screenState >= 11 && screenState <= 25)) {
                wait = true;
            }
        }

        // resetHashTable runs only when the pump ends without abortSearch and hashDepthBounds is unset.
        if (!abortSearch && hashDepthBounds == null) {
            resetHashTable();
        }
    }

    // Draws a help page whose text is split into '%'-separated segments.
    public final void drawKeysPage(int dialog) {
        // The string must hold at least three '%'. Text before the first one is not drawn, the
        // second segment is the centred heading, and the rest alternate between two columns around
        // x. With fewer separators, substring receives -1 and throws
        // StringIndexOutOfBoundsException.
        int segment = 0;
        graphics.setColor(0xFF00002E);
        graphics.setClip(0, 0, 130, 130);
        graphics.fillRect(0, 0, 130, 130);
        drawBackdrop();
        wideFont.selectImage(0);
        wideFont.drawSegment(graphics, getString(53), 65, 2, Graphics.HCENTER);
        // dialog + helpPage picks the string, so consecutive help pages use consecutive string
        // ids.
        messageText = getString(dialog + helpPage);
        int y = 16;
        int x = 45;
        if (helpPage != 0) {
            x = 25;
        }
        int separator = messageText.indexOf('%');
        messageText.substring(0, separator);
        String rest = messageText.substring(separator + 1);
        separator = rest.indexOf('%');
        String text = rest.substring(0, separator);
        rest = rest.substring(separator + 1);
        textRenderer.selectImage(0);
        wideFont.drawSegment(graphics, text, 65, 16, Graphics.HCENTER);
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
                textRenderer.drawSegment(graphics, text, x, y, Graphics.RIGHT);
            } else {
                textRenderer.drawSegment(graphics, text, x + 8, y, Graphics.LEFT);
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
            textRenderer.drawSegment(graphics, rest, x, y, Graphics.RIGHT);
        } else {
            textRenderer.drawSegment(graphics, rest, x + 8, y, Graphics.LEFT);
        }
        // Soft-key labels differ per page. Page 2 alone uses string 144 on the right; every other
        // page uses 129.
        if (helpPage == 0) {
            drawText(getString(62), 1, 122, 0, 1);
            drawText(getString(129), 128, 122, Graphics.RIGHT, 1);
        } else {
            if (helpPage == 2) {
                drawText(getString(130), 1, 122, 0, 1);
                drawText(getString(144), 128, 122, Graphics.RIGHT, 1);
            } else {
                drawText(getString(130), 1, 122, 0, 1);
                drawText(getString(129), 128, 122, Graphics.RIGHT, 1);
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
        if (assistance == 2 && board[index] != 13 && !quizMode) {
            marked = isMarked(index);
        } else if (assistance == 1 && selectedIndex >= 0 && !quizMode) {
            marked = isListedMove(boardIndexOf(selectedIndex), index);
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
                drawMarker(9 + file * 14, 9 + rank * 14);
            } else {
                drawMarker(9 + (7 - file) * 14, 9 + (7 - rank) * 14);
            }
        }
        // Highlights are dropped after 10 s without a key press, when the keypad is off and
        // nothing is selected.
        if (!(System.currentTimeMillis() - lastActivityTime > 10000L && !keypadEnabled && selectedIndex == -1)) {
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
                    drawCursorImage(col, row, flipped);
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
                    if (sideToMove == 0) {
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
        if (!classicReplay) {
            drawEnteredMove();
        }
    }

    public final void drawCursorImage(int col, int row, boolean flip) {
        if (!flip) {
            graphics.drawImage(cursorImage, 9 + col * 14, 9 + row * 14, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(cursorImage, 9 + (7 - col) * 14, 9 + (7 - row) * 14, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Odd piece codes use the first image, even ones the second; each pair maps to one frame.
    public final void drawPiece(int piece, int x, int y) {
        // Codes 1..12 pair up (1-2, 3-4, ...). Both members of a pair draw the same frame, and any
        // other code is used as the frame number unchanged.
        if (piece == 13) {
            return;
        }
        sprites[2].selectImage((piece & 1) == 1 ? 0 : 1);
        switch (piece) {
            case 1:
            case 2:
                piece = 0;
                break;
            case 3:
            case 4:
                piece = 3;
                break;
            case 5:
            case 6:
                piece = 5;
                break;
            case 7:
            case 8:
                piece = 1;
                break;
            case 9:
            case 10:
                piece = 4;
                break;
            case 11:
            case 12:
                piece = 2;
                break;
        }
        sprites[2].drawFrame(graphics, piece, x, y, 0);
    }

    public final void drawMarker(int x, int y) {
        sprites[3].selectImage(assistance == 1 ? 0 : 1);
        sprites[3].drawFrame(graphics, 0, x, y, 0);
    }

    public final void drawBoard() {
        int fileIndex = 0;
        int rankIndex = 0;
        int charIndex = 0;
        graphics.setColor(0xFF00002E);
        graphics.fillRect(0, 0, 130, 130);
        // The XOR with flipped swaps the two side indicators when the board is turned.
        sprites[4].drawFrame(graphics, sideToMove == 1 ^ flipped ? 0 : 1, 1, 55, 0);
        sprites[4].drawFrame(graphics, sideToMove == 0 ^ flipped ? 0 : 1, 1, 69, 0);
        if (showCoordinates) {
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
                    if (assistance == 1 && isListedMove(boardIndexOf(selectedIndex), index) && !quizMode) {
                        drawMarker(9 + col * 14, 9 + rowPos * 14);
                    }
                    if (piece != 13) {
                        if (assistance == 2 && isMarked(index) && !quizMode && !classicReplay) {
                            drawMarker(9 + col * 14, 9 + rowPos * 14);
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
        if (classicReplay) {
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
        if (historyPos > 0 && !quizMode && (opponentMode != 0 || sideToMove == playerSide) && markLastMove) {
            OpeningBook.highlightMove(moveHistory[historyPos - 1], sideToMove == 0 ? 255 : 0xFFFF0000);
        }
        // The small triangle at the lower left is drawn in every state except 29 and 4, and not
        // while hintActive.
        if (!hintActive && screenState != 29 && screenState != 4) {
            graphics.setColor(0x00FF0000);
            graphics.drawLine(1, 123, 5, 123);
            graphics.drawLine(2, 124, 4, 124);
            graphics.drawLine(3, 125, 3, 125);
        }
    }

    private final void makeMove() {
        // A move made while a search runs (thinking) tells that search to stop.
        if (thinking) {
            abortSearch = true;
        }
        applyMove(playerMove);
        generateMoves(!quizMode && !classicReplay);
        playMusic(5);
        notation = "" + enteredMove;
        if (!quizMode) {
            notation = "" + OpeningBook.decorateMove(notation, playerMove);
        }
        // captured 1..12 index capturedCounts; 0 and 13 count nothing.
        if (playerMove.captured != 13 && playerMove.captured != 0) {
            capturedCounts[playerMove.captured - 1]++;
            playMusic(0);
        }
        lastPlayedMove = playerMove;
        if (sideToMove == 0) {
            whiteNotation = notation;
        } else {
            blackNotation = notation;
        }
        moveHistory[historyPos] = packMove(playerMove);
        // When the move is made from an earlier ply, timing restarts from that ply's stored end
        // time. Later plies are dropped by historyLength = historyPos below.
        if (historyPos != historyLength) {
            if (historyPos > 0) {
                lastElapsed = moveTimes[historyPos - 1];
            } else if (!quizMode) {
                lastElapsed = 0L;
            }
            accumulated = lastElapsed;
        }
        updateTimer();
        historyPos++;
        // The ply is incremented first, so halfmoveClock is stored in the new ply's slot.
        OpeningBook.halfmoveHistory[historyPos] = (byte) halfmoveClock;
        historyLength = historyPos;
        enteredMove = "";
        moveTextShown = false;
        if (quizMode) {
            if (notation.compareTo(quizSolution) == 0) {
                screenState = 27;
                playMusic(6);
                // Example: whiteClock 25000 and retryCount 1 give 1000 - 250 - 300 = 450. The
                // floor below keeps the score at 100 or more.
                quizScore = 1000L - whiteClock / 100L - retryCount * 300;
                if (quizScore < 100L) {
                    quizScore = 100L;
                }
                quizTotal += quizScore;
            } else {
                playMusic(4);
                pauseTimer();
                screenState = 28;
                focusIndex = 0;
            }
        } else {
            // This keeps historyLength below 1000, so later writes to moveHistory and halfmoveHistory stay
            // inside the range that trimHistory shifts.
            if (historyLength >= 1000) {
                trimHistory();
            }
            if (opponentMode == 1) {
                swapSides();
            }
            // The side to move flips on both paths. When updateResultText returns true, the flip
            // happens before the early return.
            if (updateResultText()) {
                lastCheckTime = System.currentTimeMillis();
                screenState = 9;
                gameEnded = true;
                selectedIndex = -1;
                sideToMove = (byte) ((sideToMove + 1) % 2);
                return;
            }
            OpeningBook.pickBookMove(lastPlayedMove);
            selectedIndex = -1;
            sideToMove = (byte) ((sideToMove + 1) % 2);
            if (isKingInCheck()) {
                showMessage(84, displayDelay, 2000, 7);
                playMusic(1);
            } else {
                screenState = 7;
            }
            OpeningBook.computeBookStats();
        }
    }

    private final void scrollUp(int visibleRows) {
        needsFullRepaint = true;
        // firstVisible is the first item shown and cursorRow is the cursor's row in the window.
        // The window scrolls back only while the cursor is in its upper half.
        if (firstVisible == 0 && cursorRow >= 0) {
            if (cursorRow > 0) {
                cursorRow--;
                return;
            }
        } else if (firstVisible > 0 && cursorRow <= visibleRows / 2) {
            firstVisible--;
        } else if (cursorRow > 0) {
            cursorRow--;
        }
        if (focusIndex > 1 && focusIndex <= 5 && firstVisible == 0) {
            if (cursorRow == 0 || cursorRow == -1) {
                focusIndex--;
            }
        }
    }

    private final void scrollDown(int visibleRows) {
        needsFullRepaint = true;
        // Setting -1 here makes the step below land on row 0 when firstVisible is 0.
        if (focusIndex == menuLevel - 1) {
            cursorRow = -1;
        }
        if (++focusIndex >= menuLevel) {
            focusIndex = menuLevel;
            if (firstVisible != 0 || cursorRow >= visibleRows / 2) {
                // At the end of the list, or when every item fits, the cursor moves instead of the
                // window.
                if (firstVisible + visibleRows == listCount || listCount <= visibleRows) {
                    if (cursorRow < visibleRows - 1 && cursorRow < listCount - 1) {
                        cursorRow++;
                    }
                } else {
                    firstVisible++;
                }
            } else {
                if (cursorRow < listCount - 1) {
                    cursorRow++;
                }
            }
        }
    }

    private final void handleMenuLeft(int arrowCode) {
        // Pages 0, 2, 4 and 5 form a cycle. This method steps 0→5→4→2→0 and handleMenuRight
        // goes the other way, except where an item on page 1, 3, 4 or 5 takes the key itself.
        switch (currentMenu) {
            case 0: 
                openMenu(5); 
                break;
            case 1: 
                handleKey(arrowCode); 
                break;
            case 2: 
                openMenu(0); 
                break;
            case 3:
                if ((cursorIndex == 1 || cursorIndex == 2) && (arrowCode == 64 || arrowCode == 8)) {
                    handleKey(arrowCode);
                }
                break;
            case 4:
                if (cursorIndex == 0) openMenu(2); else handleKey(arrowCode);
                break;
            case 5:
                if ((cursorIndex == 2 || cursorIndex == 3) && (arrowCode == 64 || arrowCode == 8)) {
                    handleKey(arrowCode);
                } else {
                    openMenu(4);
                }
                break;
        }
        needsFullRepaint = true;
    }

    private final void handleMenuRight(int arrowCode) {
        switch (currentMenu) {
            case 0: 
                openMenu(2); 
                break;
            case 1: 
                handleKey(arrowCode); 
                break;
            case 2: 
                openMenu(4); 
                break;
            case 3:
                if ((cursorIndex == 1 || cursorIndex == 2) && arrowCode == 16) {
                    handleKey(arrowCode);
                }
                break;
            case 4:
                if (cursorIndex == 0) openMenu(5); else handleKey(arrowCode);
                break;
            case 5:
                if ((cursorIndex == 2 || cursorIndex == 3) && arrowCode == 16) {
                    handleKey(arrowCode);
                } else {
                    openMenu(0);
                }
                break;
        }
        needsFullRepaint = true;
    }

    private final void selectPrevItem() {
        // At least one item on the page must be enabled, or this loop never ends. The index wraps
        // at both ends.
        do {
            cursorIndex--;
            if (cursorIndex < 0) cursorIndex = (byte) (menuData[currentMenu].length - 1);
        } while (disabledItems[currentMenu][cursorIndex]);
        needsFullRepaint = true;
    }

    private final void selectNextItem() {
        do {
            cursorIndex++;
            if (cursorIndex >= menuData[currentMenu].length) cursorIndex = 0;
        } while (disabledItems[currentMenu][cursorIndex]);
        needsFullRepaint = true;
    }

    public final void keyPressed(int keyCode) {
        lastActivityTime = System.currentTimeMillis();

        // Screen -3 accepts only keys -4 and -1: -1 sets soundMode to 2, and -4 sets it to 0.
        if (screenState == -3) {
            if (keyCode == -4 || keyCode == -1) {
                soundMode = (byte) (keyCode == -1 ? 2 : 0);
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
                searchCancelled = true;
            }
            return;
        } else if (thinking) {
            handleKeyPress(keyCode);
        } else {
            pendingKey = keyCode;
            keyPending = true;
        }

        // 50, 52, 54 and 56 are the codes of keys '2', '4', '6' and '8'. They set the same held
        // flags as the negative direction codes.
        switch (keyCode) {
            case -62:
            case KEY_NUM6:
                rightHeld = true;
                heldFrames = 1L;
                break;
            case -61:
            case KEY_NUM4:
                leftHeld = true;
                heldFrames = 1L;
                break;
            case -60:
            case KEY_NUM8:
                heldFrames = 1L;
                downHeld = true;
                break;
            case -59:
            case KEY_NUM2:
                upHeld = true;
                heldFrames = 1L;
                break;
        }

        // Game-action key states: up, down, left, right.
        int keyStates;
        if (((keyStates = getKeyStates()) & UP_PRESSED) != 0) {
            upHeld = true;
            heldFrames = 1L;
        }
        if ((keyStates & DOWN_PRESSED) != 0) {
            downHeld = true;
            heldFrames = 1L;
        }
        if ((keyStates & LEFT_PRESSED) != 0) {
            leftHeld = true;
            heldFrames = 1L;
        }
        if ((keyStates & RIGHT_PRESSED) != 0) {
            rightHeld = true;
            heldFrames = 1L;
        }
    }

    public final void handleKeyPress(int keyCode) {
        // This stays true only while this method runs and is cleared on exit.
        handlingKey = true;
        int key = 0;

        // In state -9 the raw key code goes to processKey without being mapped to flags.
        if (screenState == -9) {
            processKey(keyCode);
            handlingKey = false;
            return;
        }

        switch (keyCode) {
            case -59:
            // The digit keys '2', '6', '4' and '8' (char codes 50, 54, 52, 56) give the same flags
            // as the negative codes paired with them.
            case KEY_NUM2:
                key |= 2;
                break;
            case -62:
            case KEY_NUM6:
                key |= 16;
                break;
            case -61:
            case KEY_NUM4:
                key |= 8;
                break;
            case -60:
            case KEY_NUM8:
                key |= 4;
                break;
            case -26:
            case KEY_NUM5:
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
            case KEY_STAR:
                // While quizMode or classicReplay is set, '*' yields 8388608 instead of 1024.
                if (quizMode || classicReplay) {
                    key |= 8388608;
                } else {
                    key |= 1024;
                }
                break;
            case KEY_NUM0:
                key |= 2048;
                break;
            case KEY_NUM1:
                // The keys '1', '7', '3' and '9' give no flag while quizMode is set.
                if (!quizMode) {
                    key |= 64;
                }
                break;
            case KEY_NUM7:
                if (!quizMode) {
                    key |= 128;
                }
                break;
            case KEY_NUM3:
                if (!quizMode) {
                    key |= 256;
                }
                break;
            case KEY_NUM9:
                if (!quizMode) {
                    key |= 512;
                }
                break;
            case KEY_POUND:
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
        if ((keyStates & UP_PRESSED) != 0) {
            key = 2;
        }
        if ((keyStates & DOWN_PRESSED) != 0) {
            key = 4;
        }
        if ((keyStates & LEFT_PRESSED) != 0) {
            key = 8;
        }
        if ((keyStates & RIGHT_PRESSED) != 0) {
            key = 16;
        }

        // Once menuOpen is set, input goes to dispatchKeyAction and redrawMenu is set afterwards.
        if (!menuOpen) {
            processKey(key);
        } else {
            dispatchKeyAction(key);
            redrawMenu = true;
        }
        handlingKey = false;
    }

    private final void dispatchKeyAction(int key) {
        // The switch matches exact values, so a value with extra bits falls to default and is
        // ignored.
        switch (key) {
            case 1:
            case 32768:
            case 163841:
                if (currentMenu == 1) {
                    if (cursorIndex == 3) { openMenu(3); return; }
                    quizMode = false;
                    classicReplay = false;
                    OpeningBook.clearCaches();
                    // abortSearch is true only for the duration of selectLevel, and only when
                    // thinking is set.
                    if (thinking) abortSearch = true;
                    selectedIndex = -1;
                    screenState = 7;
                    selectLevel();
                    abortSearch = false;
                    loadGame(startPosition);
                    playerSide = chosenSide;
                    menuOpen = false;
                    return;
                }
                if (currentMenu != 4 && cursorIndex != 0) {
                    if (currentMenu == 3 && cursorIndex <= 2) { selectLevel(); return; }
                    handleKey(key);
                    return;
                }
                // resumeState holds a state to return to, and -1 means there is none. It is used once
                // and then reset.
                if (resumeState != -1) { screenState = resumeState; resumeState = -1; }
                else if (!arrowBlink && updateResultText()) showGameEnd();
                else if (quizMode && questionNumber > 10) screenState = 31;
                else {
                    if (arrowBlink) { openMenu(currentMenu); return; }
                    screenState = 7;
                }
                // menuOpen stays set only when arrowBlink is true.
                menuOpen = arrowBlink;
                OpeningBook.syncSettings(true);
                return;
            case 2:
            case 524288:
                selectPrevItem();
                return;
            case 4:
            case 1048576:
                selectNextItem();
                return;
            case 8:
                handleMenuLeft(key);
                return;
            case 16:
                handleMenuRight(key);
                return;
            case 4194304:
                if (currentMenu == 1) {
                    opponentMode = defaultOpponentMode;
                    chosenSide = defaultSide;
                    // playerSide 0 gives menu value 23, and any other value gives 24.
                    menuData[currentMenu][2] = playerSide == 0 ? (byte)23 : (byte)24;
                    if (opponentMode == 0) menuData[currentMenu][1] = 26;
                    else if (opponentMode == 1) menuData[currentMenu][1] = 27;
                    openMenu(0);
                    return;
                }
                if (currentMenu == 3) {
                    moveTimeIndex = savedMoveTimeIndex;
                    levelNumber = savedLevelNumber;
                    openMenu(1);
                    // This is assigned after openMenu(1) returns.
                    cursorIndex = 3;
                    return;
                }
                if (currentMenu == 4) {
                    soundMode = savedSoundMode;
                    showCoordinates = savedShowCoordinates;
                    flipped = savedFlipped;
                } else if (currentMenu == 5) {
                    assistance = savedAssistance;
                    bookTips = savedBookTips;
                }
                menuOpen = false;
                // In this branch the quizMode check runs before updateResultText. The confirm branch
                // above checks them in the opposite order.
                if (resumeState != -1) { screenState = resumeState; resumeState = -1; return; }
                if (quizMode && questionNumber > 10) { screenState = 31; return; }
                if (updateResultText()) { showGameEnd(); return; }
                screenState = 7;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
        upHeld = leftHeld = rightHeld = downHeld = false;
        // An all-ones heldFrames (-1) marks that no key is held.
        heldFrames = 0xffffffffffffffffL;
    }

    public final void keyRepeated(int key) {
    }

    private void processKey(int key) {
        switch (screenState) {
            default:
                break;

            case 2:
                switch (key) {
                    case 1:
                    case 0x8000:
                        if (classicReplay) break;
                        if (gameEnded) break;
                        if (thinking) break;
                        if (sideToMove != playerSide) break;
                        if (selectedIndex == -1) {
                            // square index on the padded 12-wide board
                            byte piece = board[120 - ((cursorSquare >> 3) + 1) * 12 + 2 + cursorSquare % 8];
                            // Empty squares (0) and the value 13 cannot be picked up. Neither can
                            // pieces whose low bit equals playerSide; only the other parity is
                            // selectable.
                            if (piece == 0) break;
                            if (piece == 13) break;
                            if ((piece & 1) == playerSide) break;
                            // Example: cursorSquare 0 ("a8") maps to 120 - 12 + 2 + 0 = 110, and
                            // cursorSquare 63 ("h1") maps to 120 - 96 + 2 + 7 = 33.
                            selectedFrom = 120 - ((cursorSquare >> 3) + 1) * 12 + 2 + cursorSquare % 8;
                            // Reply statistics are computed before selectedIndex is set, because
                            // drawHighlights reads them once a square is selected.
                            OpeningBook.computeReplyStats();
                            selectedIndex = cursorSquare;
                            // The square name is built from the cursor index, e.g. cursorSquare 12
                            // gives 'a' + 4 and '8' - 1, i.e. "e7".
                            enteredMove = "" + (char) ('a' + cursorSquare % 8);
                            enteredMove += (char) ('8' - cursorSquare / 8);
                            playMusic(6);
                            screenState = 7;
                            break;
                        }
                        // The second pick appends the destination, giving a four-character move
                        // such as "e2e4".
                        enteredMove += (char) ('a' + cursorSquare % 8);
                        enteredMove += (char) ('8' - cursorSquare / 8);
                        // Picking the origin square again cancels the selection.
                        if (cursorSquare == selectedIndex) {
                            selectedIndex = -1;
                            enteredMove = "";
                            screenState = 7;
                            break;
                        }
                        if (quizMode) {
                            whiteToMove = 1;
                        }
                        // A from value of 0 means no position matched the typed move.
                        if (findMoveByPrefix(enteredMove).from != 0) {
                            playerMove = findMoveByPrefix(enteredMove);
                            // Only the eight listed promotion values open the piece chooser (state
                            // 10); any other match is played at once.
                            if (playerMove.promotion != 4 && playerMove.promotion != 8 && playerMove.promotion != 10 && playerMove.promotion != 12 && playerMove.promotion != 3 && playerMove.promotion != 7 && playerMove.promotion != 9 && playerMove.promotion != 11) {
                                makeMove();
                                break;
                            }
                            screenState = 10;
                            optionIndex = 0;
                            return;

                        }
                        if (isValidCode(enteredMove)) {
                            playerMove = findMoveByPrefix(enteredMove);
                            if (!sameMove(playerMove, emptyMove)) {
                                makeMove();
                                break;
                            }
                            // A move rejected by sameMove shows a message, plays sound 4 and
                            // puts the cursor back on the picked-up square.
                            showMessage(0x55, displayDelay, 1300, 7);
                            playMusic(4);
                            cursorSquare = selectedIndex;
                            selectedIndex = -1;
                            enteredMove = "";
                            break;
                        }
                        selectedIndex = -1;
                        enteredMove = "";
                        screenState = 7;
                        break;
                    case 2:
                        if (screenState != 2) break;
                        if (classicReplay) break;
                        // Outside opponentMode 1 the cursor moves only while it is the player's turn.
                        if (opponentMode != 1 && sideToMove != playerSide) break;
                        // Index 0 is a8, so subtracting 8 moves one rank toward rank 8. The move
                        // is clamped at the edge, and a flipped board reverses the direction. The
                        // three key cases below follow the same pattern.
                        if (!flipped) {
                            cursorSquare = cursorSquare >= 8 ? cursorSquare - 8 : cursorSquare;
                            break;
                        }
                        cursorSquare = cursorSquare < 56 ? cursorSquare + 8 : cursorSquare;
                        break;
                    case 4:
                        if (screenState != 2) break;
                        if (classicReplay) break;
                        if (opponentMode != 1 && sideToMove != playerSide) break;
                        if (!flipped) {
                            cursorSquare = cursorSquare < 56 ? cursorSquare + 8 : cursorSquare;
                            break;
                        }
                        cursorSquare = cursorSquare >= 8 ? cursorSquare - 8 : cursorSquare;
                        break;
                    case 8:
                        if (screenState != 2) break;
                        if (classicReplay) break;
                        if (opponentMode != 1 && sideToMove != playerSide) break;
                        if (!flipped) {
                            cursorSquare = cursorSquare % 8 > 0 ? cursorSquare - 1 : cursorSquare;
                            break;
                        }
                        cursorSquare = cursorSquare % 8 < 7 ? cursorSquare + 1 : cursorSquare;
                        break;
                    case 16:
                        if (screenState != 2) break;
                        if (classicReplay) break;
                        if (opponentMode != 1 && sideToMove != playerSide) break;
                        if (!flipped) {
                            cursorSquare = cursorSquare % 8 < 7 ? cursorSquare + 1 : cursorSquare;
                            break;
                        }
                        cursorSquare = cursorSquare % 8 > 0 ? cursorSquare - 1 : cursorSquare;
                        break;
                    case 64:
                        // These four shortcuts are ignored while a confirmation is pending, while
                        // in a quiz, or after game over once the result is shown. Otherwise, when
                        // the game is over, any running search is aborted before switching
                        // screens.
                        if (hintActive) break;
                        if (quizMode) break;
                        if (hidden && thinking) break;
                        if (thinking) {
                            abortSearch = true;
                        }
                        screenState = 37;
                        break;
                    case 128:
                        if (hintActive) break;
                        if (quizMode) break;
                        if (hidden && thinking) break;
                        if (thinking) {
                            abortSearch = true;
                        }
                        screenState = 39;
                        break;
                    case 256:
                        if (hintActive) break;
                        if (quizMode) break;
                        if (hidden && thinking) break;
                        if (thinking) {
                            abortSearch = true;
                        }
                        screenState = 41;
                        break;
                    case 512:
                        if (hintActive) break;
                        if (quizMode) break;
                        if (hidden && thinking) break;
                        if (thinking) {
                            abortSearch = true;
                        }
                        screenState = 43;
                        break;
                    case 1024:
                        if (classicReplay) break;
                        if (menuOpen) break;
                        if (quizMode) {
                            loadQuiz(quizIndex);
                            return;
                        }
                        if (sideToMove != playerSide) break;
                        if (moveReady) break;
                        startHint();
                        return;
                    case 2048:
                        if (classicReplay) break;
                        if (quizMode) break;
                        if (menuOpen) break;
                        if (moveReady) break;

                        // Only allowed while historyLength equals historyPos.
                        if (historyLength == historyPos) {
                            if (thinking) {
                                abortSearch = true;
                            }
                            swapSides();
                            screenState = 7;
                            return;
                        }
                        break;

                    case 4096:
                        if (classicReplay) break;
                        if (menuOpen) break;
                        if (sideToMove == playerSide) break;
                        if (moveReady) break;
                        if (historyLength != historyPos) break;
                        moveNow();
                        screenState = 7;
                        return;
                    case 0x400000:
                        if (hintActive) break;
                        openMenu(0);
                        if (thinking) {
                            abortSearch = true;
                        }
                        menuOpen = true;
                        needsFullRepaint = true;
                        return;
                    case 0x800000:
                        if (classicReplay) {
                            if (showCommentary()) {
                                screenState = 52;
                            }
                            return;
                        }
                        if (!quizMode) break;
                        pauseTimer();
                        lastCheckTime = System.currentTimeMillis();
                        // String concatenation turns a null quizText into the text "null".
                        messageText = "" + quizText;
                        screenState = 26;
                        return;
                }
                break;

            case -9:
                if (key != -4 && key != -26) {
                    handleDigitKey(key);
                    handlingKey = false;
                    return;
                }
                // An empty name does nothing.
                if (currentName.length() > 0) {
                    int index = 0;
                    do {
                        // listCount is the number of filled saveNames entries here, and names
                        // are compared ignoring case. sameNameIndex is only set on a match, so it must
                        // already be -1 when no match exists.
                        if (index >= listCount) break;
                        String value = bytesToString(saveNames[index]);
                        if (value.toLowerCase().compareTo(currentName.toLowerCase()) == 0) {
                            sameNameIndex = index;
                            break;
                        }
                        index++;
                    } while (true);
                    if (sameNameIndex != -1) {
                        screenState = 21;
                        return;
                    } else if (listCount != 10 && saveGame(true, 0, currentName)) {
                        dirty = true;
                        screenState = 13;
                        return;
                    }
                }
                break;

            case -4:
                if (key == 0x8000) {
                    arrowBlink = true;
                    menuOpen = true;

                    openMenu(0);
                    stopMusic();
                    sprites[0] = null;
                    startTime = System.currentTimeMillis();
                    screenState = 2;
                }
                break;

            case 4:
                if (key != 0x8000 && key != 1) break;
                screenState = 7;
                startTime = System.currentTimeMillis();
                return;

            case 50:
                if ((key & 0x8000) != 0) {
                    screenState = 51;
                    pageIndex = 0;
                    return;
                }
                if ((key & 0x400000) != 0) {
                    menuLevel = 1;
                    paintDone = true;
                    menuOpen = false;
                    showMessage(150, displayDelay, 3000, 7);
                    replayTipPending = false;
                    return;
                }
                break;

            case 51:
            case 52:
                // A key code of 0 also advances the page. Reaching pageCount ends paging.
                if ((key & 0x8000) != 0 || key == 0) {
                    pageIndex++;
                    needsFullRepaint = true;
                    if (pageIndex == pageCount) {
                        if (replayTipPending) {
                            showMessage(150, displayDelay, 5000, 7);
                            replayTipPending = false;
                        } else {
                            screenState = 7;
                        }
                    }
                    menuOpen = false;
                    return;
                }
                if ((key & 0x400000) != 0) {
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
                if ((key & 0x800000) != 0) {
                    if (replayTipPending) {
                        showMessage(150, displayDelay, 5000, 7);
                        replayTipPending = false;
                        return;
                    }
                    screenState = 7;
                    return;
                }
                break;

            case 30:
                // 0x28001 contains the bits 1 and 0x8000 used as select on the board screen.
                if ((key & 0x28001) == 0) break;
                quizRecord = quizTotal;
                selectedIndex = -1;
                screenState = 7;
                openMenu(0);
                menuOpen = true;
                return;

            case 31:
                if ((key & 0x28001) == 0) break;
                selectedIndex = -1;
                screenState = 7;
                openMenu(0);
                menuOpen = true;
                return;

            case 35:
                if ((key & 0x28001) == 0 && (key & 0x800000) == 0) break;
                screenState = 26;
                return;

            case 26:
                if ((key & 0x28001) == 0 && (key & 0x800000) == 0) break;
                screenState = 7;
                return;

            case 32:
            case 27:
                if ((key & 0x28001) == 0) break;
                if (questionNumber == 10) {
                    questionNumber++;
                    if (quizTotal > quizRecord) {
                        screenState = 30;
                        return;
                    }
                    screenState = 31;
                    return;
                }
                pauseTimer();
                loadQuiz(-1);
                updateTimer();
                questionNumber++;
                return;

            case 28:
                if ((key & 0x28001) != 0) {
                    // historyPos is decremented first, so moveHistory[historyPos] is the last played
                    // move; this requires historyPos > 0.
                    historyPos--;
                    currentMove = unpackMove(moveHistory[historyPos]);
                    unmakeMove(currentMove);
                    historyLength--;
                    generateMoves(false);
                    currentMove = null;
                    selectedIndex = -1;
                    enteredMove = "";
                    if (focusIndex == 0) {
                        retryCount++;
                        updateTimer();
                        screenState = 7;
                        return;
                    }
                    lastBlinkTime = frameTime;
                    blinkStep = 0;
                    whiteToMove = 1;
                    playerMove = findMoveByPrefix(quizSolution);
                    screenState = 29;
                    return;
                }
                // 0x86002 contains bit 2 and 0x140004 contains bit 4, the row-moving bits of the
                // board screen. Here either one flips the 0/1 choice.
                if ((key & 0x86002) != 0 || (key & 0x140004) != 0) {
                    focusIndex = 1 - focusIndex;
                    needsFullRepaint = true;
                    return;
                }
                break;

            case 23:
                if ((key & 0x28001) != 0) {
                    screenState = 25;
                    return;
                }
                if ((key & 0x400000) != 0) {
                    menuLevel = 1;
                    screenState = 2;
                    menuOpen = true;
                    openMenu(0);
                    return;
                }
                if ((key & 0x86002) != 0) {
                    scrollUp(3);
                    return;
                }
                if ((key & 0x140004) != 0) {
                    scrollDown(3);
                    return;
                }
                break;

            case 24:
                if ((key & 0x86002) != 0 || (key & 0x140004) != 0) {
                    // This parses as (focusIndex + 1) & 1, so 0 and 1 swap and 2 becomes 1.
                    focusIndex = focusIndex + 1 & 1;
                    needsFullRepaint = true;
                    return;
                }
                if ((key & 0x28001) != 0) {
                    if (focusIndex == 0) {
                        // firstVisible + cursorRow is the list position of the highlighted row.
                        OpeningBook.deleteSave(recordIds[firstVisible + cursorRow]);
                        screenState = 15;
                        dirty = true;
                        focusIndex = 2;
                        return;
                    }
                    focusIndex = 2;
                    menuOpen = false;
                    screenState = 22;
                    return;
                }
                break;

            case 19:
                if ((key & 0x28001) != 0 && focusIndex == 1) {
                    screenState = -9;
                    return;
                }
                // 0x8001 lies inside 0x28001, so with focusIndex 1 the branch above already
                // returned. In effect this runs only for values of 2 and more.
                if ((key & 0x8001) != 0 && (focusIndex == 1 || focusIndex > 1)) {
                    if (focusIndex == 2) {
                        screenState = 21;
                        focusIndex = 0;
                        return;
                    }
                    int index = 0;
                    do {
                        if (index >= listCount) break;
                        String recordName = bytesToString(saveNames[index]);
                        if (recordName.toLowerCase().compareTo(currentName.toLowerCase()) == 0) {
                            sameNameIndex = index;
                            break;
                        }
                        index++;
                    } while (true);
                    if (sameNameIndex == -1) {
                        if (listCount != 10 && saveGame(true, 0, currentName)) {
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
                if ((key & 0x400000) != 0) {
                    screenState = 2;
                    menuOpen = true;
                    openMenu(0);
                    return;
                }
                if (listCount > 0 && (key & 0x86002) != 0) {
                    // With 10 records and the cursor on row 0 of mode 2, up is ignored.
                    if (listCount == 10 && focusIndex == 2 && cursorRow == 0) {
                        return;
                    }
                    scrollUp(3);
                    return;
                }
                if (listCount > 0 && (key & 0x140004) != 0) {
                    scrollDown(3);
                    return;
                }
                break;

            case 20:
                if ((key & 0x86002) != 0 || (key & 0x140004) != 0) {
                    focusIndex = focusIndex + 1 & 1;
                    needsFullRepaint = true;
                    return;
                }
                if ((key & 0x8001) != 0) {
                    if (focusIndex == 0) {
                        boolean saved;
                        if (sameNameIndex == -1) {
                            saved = saveGame(false, recordIds[firstVisible + cursorRow], bytesToString(saveNames[firstVisible + cursorRow]));
                        } else {
                            saved = saveGame(false, recordIds[sameNameIndex], bytesToString(saveNames[sameNameIndex]));
                        }
                        if (saved) {
                            screenState = 13;
                            dirty = true;
                        }
                        focusIndex = 2;
                    } else {
                        focusIndex = 2;
                        menuOpen = false;
                        screenState = 18;
                    }
                    // Resetting sameNameIndex to -1 is what the name searches in states -9 and 19 rely
                    // on.
                    sameNameIndex = -1;
                    return;
                }
                break;

            case 10:
                // Confirmation here is 0x400000 or key 1. optionIndex 0 to 3 appends q, r, b or n,
                // e.g. "e7e8q". If nothing matches, the chooser stays open.
                if ((key & 0x400000) != 0 || key == 1) {
                    switch (optionIndex) {
                        case 0:
                            enteredMove += 'q';
                            break;
                        case 1:
                            enteredMove += 'r';
                            break;
                        case 2:
                            enteredMove += 'b';
                            break;
                        case 3:
                            enteredMove += 'n';
                            break;
                        default:
                            break;
                    }
                    playerMove = findMoveByPrefix(enteredMove);
                    if (playerMove.from != 0) {
                        makeMove();
                        return;
                    }
                    break;
                }
                if ((key & 0x86002) != 0) {
                    // The choice wraps from 0 to 3, and from 3 to 0 below.
                    if (optionIndex > 0) {
                        optionIndex--;
                    } else {
                        optionIndex = 3;
                    }
                    needsFullRepaint = true;
                    return;
                }
                if ((key & 0x140004) != 0) {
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
                if ((key & 0x400000) != 0) {
                    menuIndex = 2;
                    screenState = 2;
                    openMenu(5);
                    cursorIndex = 4;
                    menuOpen = true;
                    return;
                }
                break;

            case 16:
                if ((key & 0x28001) != 0) {
                    // Only acts when the highlighted option equals menuLevel. paintDone chooses
                    // between loadClassicGame (state 50) and loadRecord.
                    if (focusIndex == menuLevel) {
                        if (!paintDone) {
                            messagePending = true;
                        }
                        loading = true;
                        hasStarted = true;
                        if (thinking) {
                            abortSearch = true;
                        }
                        if (!paintDone) {
                            loadRecord(recordIds[firstVisible + cursorRow]);
                            if (!quizMode) {
                                screenState = 14;
                                dirty = true;
                            }
                        } else {
                            loadClassicGame(firstVisible + cursorRow);
                            screenState = 50;
                        }
                        dirty = true;
                        loading = false;
                        return;
                    }
                    break;
                }
                if ((key & 0x400000) != 0) {
                    menuLevel = 1;
                    screenState = 2;
                    menuOpen = true;
                    if (paintDone) {
                        loadSaveList(3);
                    } else if (listCount == 1) {
                        listCount = 0;
                    }
                    openMenu(0);
                    paintDone = false;
                    return;
                }
                if ((key & 0x86002) != 0) {
                    scrollUp(3);
                    return;
                }
                if ((key & 0x140004) != 0) {
                    scrollDown(3);
                    return;
                }
                break;

            case 60:
                boolean leaveHelp = false;
                if ((key & 0x8000) != 0) {
                    menuIndex = 2;
                    // Help pages run from 0 to 6 here and from 0 to 2 in state 61. Stepping past
                    // either end returns to the menu with cursorIndex 6 or 5.
                    if (helpPage < 6) {
                        helpPage++;
                        needsFullRepaint = true;
                    } else {
                        leaveHelp = true;
                    }
                }
                if ((key & 0x400000) != 0) {
                    menuIndex = 2;
                    if (helpPage > 0) {
                        helpPage--;
                        needsFullRepaint = true;
                    } else {
                        leaveHelp = true;
                    }
                }
                if (leaveHelp) {
                    screenState = 2;
                    openMenu(5);
                    cursorIndex = 6;
                    menuOpen = true;
                    return;
                }
                break;

            case 61:
                boolean leaveKeyPages = false;
                if ((key & 0x8000) != 0) {
                    menuIndex = 2;
                    if (helpPage < 2) {
                        helpPage++;
                        needsFullRepaint = true;
                    } else {
                        leaveKeyPages = true;
                    }
                }
                if ((key & 0x400000) != 0) {
                    if (helpPage > 0) {
                        helpPage--;
                        needsFullRepaint = true;
                    } else {
                        leaveKeyPages = true;
                    }
                }
                if (leaveKeyPages) {
                    screenState = 2;
                    openMenu(5);
                    cursorIndex = 5;
                    menuOpen = true;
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
        if ((inputLength < 10 && (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_STAR) || inputLength == 10 && lastTapKey == key && System.currentTimeMillis() - tapStartTime < 1500L)) {
            // tapStartTime is set only on a fresh key and on a wrap, not on each repeat. So the 1.5 s
            // window runs from the first press of that key, or from the last wrap.
            if (lastTapKey == key && System.currentTimeMillis() - tapStartTime < 1500L) {
                keyRepeatIndex++;
                // Digit keys select digitKeys row key - 48 and '*' selects row 10, so digitKeys
                // must have at least 11 rows.
                int row = lastTapKey != KEY_STAR ? lastTapKey - 48 : 10;
                if (keyRepeatIndex >= digitKeys[row].length) {
                    keyRepeatIndex = 0;
                    tapStartTime = System.currentTimeMillis();
                    // On a wrap back to index 0 this decrement takes the place of the one below,
                    // which is skipped because keyRepeatIndex is now 0. Either way the last
                    // character is overwritten in place. Example: a row of three characters gives
                    // indices 0, 1, 2 on three presses and 0 again on the fourth.
                    inputLength--;
                }
            } else {
                tapStartTime = System.currentTimeMillis();
                keyRepeatIndex = 0;
            }
            lastTapKey = key;
            if (keyRepeatIndex > 0) {
                inputLength--;
            }
            int row = lastTapKey == KEY_STAR ? 10 : lastTapKey - 48;
            nameBuffer[inputLength] = digitKeys[row][keyRepeatIndex];
            inputLength++;
        }
        // Key -1 deletes one character. On empty input it leaves to state 19 instead.
        if (key == -1) {
            // A deleted character ends the multi-tap run, so the next press starts a new one.
            lastTapKey = key;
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
     * Returns the pixel width of the typed name, read from BitmapFont.textWidth after measureText.
     */
    public static final int typedNameWidth() {
        textRenderer.measureText(currentName);
        return BitmapFont.textWidth;
    }

    public final void drawBookMarkers(byte[] squareCounts, int count, int maxCount, int secondCount, int thirdCount, boolean usePreview) {
        if (!bookTips || quizMode) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // squareCounts holds count pairs of (square, value).
            int square = squareCounts[i * 2];

            // colOf and rowOf are 1-based, and the row is inverted so that row 0 is rank 8.
            // Example: column 5, row 2 gives fromCol 4 and fromRow 6, i.e. index 52, square "e2".
            int fromCol = colOf(square) - 1;
            int fromRow = 7 - (rowOf(square) - 1);

            // The preview applies the same selectability rule as picking a piece. While
            // paintRequested is set and the king is in check, it also skips squares.
            if (usePreview) {
                int idx = fromRow * 8 + fromCol;
                int piece = board[120 - ((idx >> 3) + 1) * 12 + 2 + idx % 8];
                if (piece == 0) continue;
                if (piece == 13) continue;
                if ((piece & 1) == playerSide) continue;
                if (paintRequested && isKingInCheck()) continue;
            }

            int drawCol = fromCol;
            int drawRow = fromRow;
            if (flipped) {
                drawCol = 7 - fromCol;
                drawRow = 7 - fromRow;
            }

            byte lineCount = squareCounts[i * 2 + 1];
            // Values equal to maxCount, secondCount or thirdCount get frames 0, 1 or 2, checked in
            // that order, so if maxCount equals secondCount frame 0 wins. Everything else gets frame 3.
            if (lineCount == maxCount) {
                // Squares are 14 pixels from offset 9, with y shifted down by 7. Example: drawCol
                // 4, drawRow 6 gives x 65, y 100.
                bookMarkerSprite.drawFrame(graphics, 0, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else if (lineCount == secondCount) {
                bookMarkerSprite.drawFrame(graphics, 1, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else if (lineCount == thirdCount) {
                bookMarkerSprite.drawFrame(graphics, 2, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            } else {
                bookMarkerSprite.drawFrame(graphics, 3, 9 + drawCol * 14, 9 + drawRow * 14 + 14 - 7, 0);
            }
        }
    }

    public final void drawHighlights() {
        if (!classicReplay) {
            drawEnteredMove();
        }
        // When the cursor or selection moves, the old square is redrawn plain first so no stale
        // highlight remains.
        if (prevCursorSquare != cursorSquare) {
            if (prevCursorSquare != -1) {
                drawSquare(prevCursorSquare, 0, 0);
            }
            prevCursorSquare = cursorSquare;
        }
        if (prevSelected != selectedIndex) {
            if (prevSelected != -1) {
                drawSquare(prevSelected, 0, 0);
            }
            prevSelected = selectedIndex;
        }

        if ((historyPos > 0) && markLastMove) {
            int packedMove = moveHistory[historyPos - 1];
            // The last move's highlight colour depends on sideToMove.
            OpeningBook.highlightMove(packedMove, sideToMove == 0 ? 0xff : 0xffff0000);
        }
        if (cursorSquare < 0 || classicReplay) {
            return;
        }
        if ((selectedIndex != -1) && (cursorSquare != selectedIndex)) {
            int previous = selectedIndex;
            drawSquare(selectedIndex, -1, 2);
            drawSquare(cursorSquare, previous + 1, 1);
        } else {
            drawSquare(selectedIndex, 0, selectedIndex != -1 ? 2 : 0);
            drawSquare(cursorSquare, 0, 1);
        }

        // With nothing selected, the counts for all origins are shown, filtered to selectable
        // pieces. With a selection, the reply counts computed on pick-up are shown unfiltered.
        if (selectedIndex == -1) {
            drawBookMarkers(OpeningBook.valueCounts, OpeningBook.distinctCount, OpeningBook.maxCount, OpeningBook.secondCount, OpeningBook.thirdCount, true);
            return;
        } else {
            drawBookMarkers(OpeningBook.replyCounts, OpeningBook.replyDistinct, OpeningBook.replyMax, OpeningBook.replySecond, OpeningBook.replyThird, false);
            return;
        }

    }

   // puts the cursor back on the king's pawn of the given side
   public static final void resetCursor(byte side) {
      // 52 is e2 and 12 is e7 in the 0..63 numbering used by drawEnteredMove.
      if (side == 0) {
         prevCursorSquare = 52;
         cursorSquare = 52;
      } else {
         prevCursorSquare = 12;
         cursorSquare = 12;
      }
      moveTextShown = false;
   }

   // shows the move being entered, e.g. "e2-e4", in the player's bar
   public static final void drawEnteredMove() {
      if (sideToMove == playerSide) {
         String from = "";
         String to = "";
         if (selectedIndex != -1) {
            // 97 is 'a' and 56 is '8', so square 0 is a8. Example: 52 gives file 4 and rank 56 -
            // 6, that is "e2".
            from = from + (char) (97 + selectedIndex % 8) + (char) (56 - selectedIndex / 8) + "-";
         }
         // The target appears only once the cursor has moved or a start square is chosen.
         if (prevCursorSquare != cursorSquare || selectedIndex != -1) {
            to = to + (char) (97 + cursorSquare % 8) + (char) (56 - cursorSquare / 8);
         }
         if (from.length() != 0 || to.length() != 0) {
            int y = 123;
            // The text goes in the top bar when the moving side is drawn at the top.
            if (flipped && sideToMove == 0 || !flipped && sideToMove == 1) {
               y = 0;
            }
            if (!showCoordinates) {
               graphics.setColor(-16777170);
               graphics.fillRect(47, y, 35, 8);
               // measureText sets the shared BitmapFont.textWidth, so each measure has to come
               // right before the draw that uses its width.
               textRenderer.measureText(from + to);
               textRenderer.selectImage(2);
               textRenderer.drawSegment(graphics, from, (130 - BitmapFont.textWidth + 12) / 2, y, Graphics.TOP | Graphics.HCENTER);
               textRenderer.measureText(from);
               textRenderer.selectImage(7);
               textRenderer.drawSegment(graphics, to, 65 + BitmapFont.textWidth / 2 + 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            moveTextShown = true;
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
      if (!showCoordinates) {
         graphics.fillRect(92, position, 29, 7);
         textRenderer.drawSegment(graphics, text, 92, position, 0);
         return;
      }
      graphics.fillRect(position, 0, 29, 7);
      textRenderer.drawSegment(graphics, text, position, 1, 0);
   }

   // recomputes both clocks up to the given move and returns the clock of the side to move
   public static final long updateClocks(int moveIndex) {
      long start = whiteClockBase + blackClockBase;
      // The current time is only taken when showing the live end of the game with the clocks
      // running.
      if (moveIndex == historyLength && !hintActive) {
         updateTimer();
      }
      blackClock = blackClockBase;
      whiteClock = whiteClockBase;
      if (moveIndex != 0) {
         whiteClock += moveTimes[0] - start;
         for (int i = 2; i < historyPos; i += 2) {
            whiteClock += moveTimes[i] - moveTimes[i - 1];
         }
         if (moveIndex == historyLength) {
            if (historyPos % 2 == 0) {
               whiteClock += moveTimes[historyPos] - moveTimes[historyPos - 1];
            }
            blackClock = moveTimes[historyPos] - whiteClock;
         } else {
            blackClock = moveTimes[historyPos - 1] - whiteClock;
         }
      } else if (historyLength == 0 && !hintActive) {
         whiteClock = (int) lastElapsed - start;
      }
      return historyPos % 2 == 1 ? blackClock : whiteClock;
   }

   public static final void drawClocks() {
      // Nothing is drawn when hintActive is set and blinkStep is 0.
      if (hintActive && blinkStep == 0) {
         return;
      }
      if (!hintActive) {
         updateClocks(historyPos);
      }
      boolean labelDrawn = false;
      int bottomY = 123;
      int topY = 1;
      if (showCoordinates) {
         bottomY = 1;
         topY = 123;
      }
      if (!hintActive && !classicReplay) {
         if (showCoordinates) {
            drawClock(whiteClock, flipped ? 1 : 101, 2);
            drawClock(blackClock, flipped ? 101 : 1, 3);
         } else {
            drawClock(whiteClock, flipped ? topY : bottomY, 2);
            drawClock(blackClock, flipped ? bottomY : topY, 3);
         }
         textRenderer.measureText(getString(119));
         int width = BitmapFont.textWidth;
         // The waiting label replaces the names only at the live end of a running game while the
         // opponent is to move.
         if (!classicReplay && !gameEnded && historyPos == historyLength && !hintActive) {
            if (playerSide == 0 && sideToMove == 1) {
               labelDrawn = true;
               textRenderer.selectImage(3);
               textRenderer.drawSegment(graphics, getString(119), (130 - width) / 2, !flipped && !showCoordinates ? topY : bottomY, 0);
            } else if (playerSide == 1 && sideToMove == 0) {
               labelDrawn = true;
               textRenderer.selectImage(2);
               textRenderer.drawSegment(graphics, getString(119), (130 - width) / 2, flipped && !showCoordinates ? topY : bottomY, 0);
            }
         }
      }
      if (!labelDrawn && !quizMode) {
         if (!showCoordinates) {
            textRenderer.selectImage(2);
            // The bar of the side to move is left out while drawEnteredMove shows the move there, so
            // the name does not overwrite it.
            if (!moveTextShown || sideToMove == 1) {
               textRenderer.drawSegment(graphics, whiteNotation, 64, !flipped ? 123 : 1, Graphics.TOP | Graphics.HCENTER);
            }
            textRenderer.selectImage(3);
            if (!moveTextShown || sideToMove == 0) {
               textRenderer.drawSegment(graphics, blackNotation, 64, flipped ? 123 : 1, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            textRenderer.selectImage(2);
            textRenderer.measureText(whiteNotation);
            textRenderer.drawSegment(graphics, whiteNotation, flipped ? 31 : 97 - BitmapFont.textWidth + 1, 1, 0);
            textRenderer.selectImage(3);
            textRenderer.measureText(blackNotation);
            textRenderer.drawSegment(graphics, blackNotation, !flipped ? 31 : 97 - BitmapFont.textWidth + 1, 1, 0);
         }
      }
   }

   // fills the save slot tables from the record store; type 0 lists all records
   public static final void loadSaveList(int type) {
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Only 10 slots exist. A larger match count ends in the catch, leaving listCount and
         // dirtyList as they were.
         for (int slot = 0; slot < 10; slot++) {
            recordIds[slot] = 0;
            saveNames[slot] = null;
            saveTwoPlayers[slot] = false;
            saveLevels[slot] = 0;
            saveTimeLimits[slot] = 0;
            packetSizes[slot] = 0;
            saveDates[slot] = null;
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
            recordIds[count] = recordId;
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
               saveDates[count] = ("" + record[pos] + "." + record[pos + 1] + "." + year).getBytes();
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
               saveQuestions[count] = record[pos++];
               pos += 8;
               saveScores[count] = 0L;
               for (int i = 0; i < 8; i++) {
                  saveScores[count] = (saveScores[count] << 8) + (record[pos++] & 0xff);
               }
            }
            saveNames[count] = name;
            // Bit 2 of the options byte is the flag. The rating index needs a level of 1 or more,
            // since the table has rows of 9.
            if (version < 4 || saveTypes[count] == 1) {
               saveTwoPlayers[count] = (record[pos++] >> 2 & 1) == 1;
               saveLevels[count] = record[pos++];
               saveTimeLimits[count] = moveTimeTable[9 * (saveLevels[count] - 1) + record[pos]];
            }
            count++;
         }
         listCount = count;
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
      if (quizMode) {
         if (savePuzzle(asNew, recordId, name)) {
            return true;
         }
         showMessage(145, -1, 3000, 18);
         return false;
      }
      int pos = 0;
      // 115 fixed bytes plus 4 bytes of move and 4 of time per move. The snapshot is added only
      // when extraMoves is positive, the same test loadRecord uses to read it.
      int size = 115 + 4 * historyLength + 4 * historyLength;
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
      data[offset++] = (byte) (historyLength & 0xff);
      data[offset++] = (byte) (historyLength >> 8 & 0xff);
      data[offset++] = (byte) (historyPos & 0xff);
      data[offset++] = (byte) (historyPos >> 8 & 0xff);
      // The total of historyLength and extraMoves is stored, and loadRecord from version 8 subtracts
      // historyLength again.
      data[offset++] = (byte) (historyLength + extraMoves & 0xff);
      data[offset++] = (byte) (historyLength + extraMoves >> 8 & 0xff);
      if (extraMoves > 0) {
         offset = writeSnapshot(data, offset);
      }
      for (int i = 0; i < historyLength; i++) {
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
         showMessage(145, -1, 3000, 18);
         return false;
      }
   }

   public static final void loadRecord(int recordId) {
      if (thinking) {
         abortSearch = true;
      }
      int pos = 0;
      classicReplay = false;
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
         loadGame(startPosition);
         return;
      }
      if (record[0] >= 4 && record[1] == 2) {
         loadPuzzle(record, recordId);
         return;
      }
      quizMode = false;
      loadGame(startPosition);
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
      historyLength = record[offset++] & 0xff;
      historyLength |= (record[offset++] & 0xff) << 8;
      historyPos = record[offset++] & 0xff;
      historyPos |= (record[offset++] & 0xff) << 8;
      if (version >= 8) {
         int total = record[offset++] & 0xff;
         total |= (record[offset++] & 0xff) << 8;
         extraMoves = total - historyLength;
      } else {
         extraMoves = 0;
      }
      if (extraMoves > 0) {
         offset = readSnapshot(record, offset);
      }
      // Each stored byte is masked after shifting to undo sign extension. For example byte 0xFF is
      // -1, and (-1 << 8) & 0xff00 gives 0xff00.
      for (int i = 0; i < historyLength; i++) {
         moveHistory[i] = record[offset++] & 0xff;
         moveHistory[i] |= record[offset++] << 8 & 0xff00;
         moveHistory[i] |= record[offset++] << 16 & 0xff0000;
         moveHistory[i] |= record[offset++] << 24 & ~0xffffff;
         moveTimes[i] = record[offset++] & 0xff;
         moveTimes[i] |= record[offset++] << 8 & 0xff00;
         moveTimes[i] |= record[offset++] << 16 & 0xff0000;
         moveTimes[i] |= record[offset++] << 24 & ~0xffffff;
      }
      openMenu(1);
      frameCount = 0L;
      resetTimer();
      whiteClock = 0L;
      blackClock = 0L;
      assistance = playerAssistance;
      // Screen state -4 is kept as it is.
      if (screenState != -4) {
         screenState = 7;
      }
      // Replay always starts from move 0 and runs to the end, whatever current move was stored.
      historyPos = 0;
      sideToMove = 0;
      whiteToMove = 1;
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
         OpeningBook.openingName = getString(163 + lastSelected);
      } else {
         OpeningBook.openingName = "";
      }
      // For game type 1 the player takes over the side to move after replay.
      if (opponentMode == 1) {
         playerSide = sideToMove;
      }
      lastElapsed = 0L;
      if (historyLength > 0) {
         lastElapsed = moveTimes[historyLength - 1];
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
      data[offset++] = (byte) quizIndex;
      data[offset++] = (byte) questionNumber;
      data[offset++] = (byte) (quizScore >> 56 & 0xffL);
      data[offset++] = (byte) (quizScore >> 48 & 0xffL);
      data[offset++] = (byte) (quizScore >> 40 & 0xffL);
      data[offset++] = (byte) (quizScore >> 32 & 0xffL);
      data[offset++] = (byte) (quizScore >> 24 & 0xffL);
      data[offset++] = (byte) (quizScore >> 16 & 0xffL);
      data[offset++] = (byte) (quizScore >> 8 & 0xffL);
      data[offset++] = (byte) (quizScore & 0xffL);
      data[offset++] = (byte) (quizTotal >> 56 & 0xffL);
      data[offset++] = (byte) (quizTotal >> 48 & 0xffL);
      data[offset++] = (byte) (quizTotal >> 40 & 0xffL);
      data[offset++] = (byte) (quizTotal >> 32 & 0xffL);
      data[offset++] = (byte) (quizTotal >> 24 & 0xffL);
      data[offset++] = (byte) (quizTotal >> 16 & 0xffL);
      data[offset++] = (byte) (quizTotal >> 8 & 0xffL);
      data[offset++] = (byte) (quizTotal & 0xffL);
      data[offset++] = (byte) (whiteClock >> 24 & 0xffL);
      data[offset++] = (byte) (whiteClock >> 16 & 0xffL);
      data[offset++] = (byte) (whiteClock >> 8 & 0xffL);
      data[offset] = (byte) (whiteClock & 0xffL);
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
      if (thinking) {
         abortSearch = true;
      }
      loadedQuizClock = 0L;
      if (record == null) {
         loadGame(startPosition);
         return;
      }
      // skip version, type and name
      int pos = 17;
      // The id is read unsigned, but the step is read signed.
      quizIndex = record[pos++] & 0xff;
      questionNumber = record[pos++];
      quizScore = 0L;
      for (int i = 0; i < 8; i++) {
         quizScore = (quizScore << 8) + (record[pos++] & 0xff);
      }
      quizTotal = 0L;
      for (int i = 0; i < 8; i++) {
         quizTotal = (quizTotal << 8) + (record[pos++] & 0xff);
      }
      for (int i = 0; i < 4; i++) {
         loadedQuizClock = (loadedQuizClock << 8) + (record[pos++] & 0xff);
      }
      quizMode = true;
      instance.loadQuiz(quizIndex);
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
      data[offset++] = (byte) (value & 0xffL);
      data[offset++] = (byte) (value >>> 8 & 0xffL);
      data[offset++] = (byte) (value >>> 16 & 0xffL);
      data[offset++] = (byte) (value >>> 24 & 0xffL);
      data[offset++] = (byte) (value >>> 32 & 0xffL);
      data[offset++] = (byte) (value >>> 40 & 0xffL);
      data[offset++] = (byte) (value >>> 48 & 0xffL);
      data[offset++] = (byte) (value >>> 56 & 0xffL);
      return offset;
   }

   // writes the starting position of the game, then returns the board to the shown move
   public static final int writeSnapshot(byte[] data, int offset) {
      int shownMove = historyPos;
      undoAll();
      int pos = writeBytes(searchBoard, data, offset);
      // Squares 24 to 119 give the 96 board bytes counted in snapshotSize. Only the low byte of
      // each entry is kept.
      for (int square = 24; square < 120; square++) {
         data[pos++] = (byte) (squareMoveCounts[square] & 0xff);
      }
      pos = writeIntBytes(capturedCounts, data, pos);
      pos = writeIntBytes(squareIndex, data, pos);
      pos = writeIntBytes(pieceSquares, data, pos);
      pos = writeInt(pieceCount, data, pos);
      pos = writeInt(whiteKingSquare, data, pos);
      pos = writeInt(blackKingSquare, data, pos);
      pos = writeInt(whiteCastleSide, data, pos);
      pos = writeInt(blackCastleSide, data, pos);
      pos = writeLong(whiteClockBase, data, pos);
      pos = writeLong(blackClockBase, data, pos);
      data[pos++] = (byte) enPassantSquare;
      data[pos++] = (byte) halfmoveClock;
      if (shownMove == historyLength) {
         redoAll();
      } else if (shownMove > 0) {
         replaying = true;
         while (historyPos < shownMove) {
            redoMove();
         }
         replaying = false;
         return pos;
      }
      return pos;
   }

   public static final int snapshotSize() {
      // 20 covers the five ints, 16 the two clock bases and 2 the castling bytes.
      return searchBoard.length + 96 + capturedCounts.length + squareIndex.length + pieceSquares.length + 20 + 16 + 2;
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
  public static final int readSnapshot(final byte[] data, final int offset) {
    int pos = readBytes(searchBoard, data, offset);
    
    // Only entries 24 through 119 are stored, one unsigned byte each (96 bytes, values 0..255).
    // Entries outside this range keep their current values.
    for (int i = 24; i < 120; i++) {
      squareMoveCounts[i] = data[pos++] & 255;
    }
    
    pos = readBytesAsInts(capturedCounts, data, pos);
    pos = readBytesAsInts(squareIndex, data, pos);
    pos = readBytesAsInts(pieceSquares, data, pos);
    pieceCount = readInt(data, pos);
    pos += 4;
    whiteKingSquare = readInt(data, pos);
    pos += 4;
    blackKingSquare = readInt(data, pos);
    pos += 4;
    whiteCastleSide = readInt(data, pos);
    pos += 4;
    blackCastleSide = readInt(data, pos);
    pos += 4;
    whiteClockBase = readLong(data, pos);
    pos += 8;
    blackClockBase = readLong(data, pos);
    pos += 8;
    enPassantSquare = data[pos++] & 255;
    halfmoveClock = data[pos++] & 255;
    // The cast keeps only the low 8 bits, so a stored value above 127 reaches the engine as a
    // negative byte.
    OpeningBook.halfmoveHistory[0] = (byte) halfmoveClock;
    return pos;
  }

  // Draws a framed list showing up to three rows, with details of the selected row below it.
  public static final void drawItemList(final int left, final int top, final int width,
      final int height,
      final int yTitle, final int yFirst, final boolean fillBackground, final boolean showNameLabel) {
    
    
    
    if((showNameLabel) && (focusIndex == 1)) {
      drawText(getString(60), 65, 22, Graphics.HCENTER, focusIndex ==
        1 ? 3 : 1);
    }
    
    // Decides which focusIndex value highlights the selected row: 1 in states 16 and 23, 2 in
    // every other state.
    int listFocus;
    switch (screenState) {
      case 16:
      case 23:
        listFocus = 1;
        break;
      default:
        listFocus = 2;
    }
    
    graphics.setColor(255, 156, 0);
    //border
    graphics.drawLine(left + 1, top, left + width - 1, top);
    graphics.drawLine(left, top + 1, left, top + height - 2);
    graphics.drawLine(left + 1, top + height - 1, left + width - 1, top + height - 1);
    graphics.drawLine(left + width, top + height - 2, left + width, top + 1);
    graphics.drawLine(left + 1, yTitle, left + width - 1, yTitle);
    graphics.drawLine(left + 1, yFirst, left + width - 1, yFirst);
    
    if(fillBackground) {
      graphics.setColor(2, 79, 253);
      graphics.fillRect(left + 1, top + 1, width - 1, yTitle - top - 1);
      graphics.fillRect(left + 1, yFirst + 1, width - 1, top + height - yFirst - 2);
    }
    
    int visibleRow = 0;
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
      if((listCount > 2) && (cursorRow <= listCount - 3) && (firstVisible < listCount - 3)) {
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
      int labelY = height + top + 4;
      if(classicGamesMode) {
        drawText(getString(126) + ": ", left, labelY, 0, 1);
        drawText(getString(127) + ": ", left, labelY + 11, 0, 1);
        drawText(getString(128) + ": ", left, labelY + 22, 0, 1);
      }
      visibleRow = 0;
      // Shows at most three rows starting at firstVisible. The arrays are read at indices up to
      // listCount - 1, so they must hold at least listCount entries.
      for(int entry = firstVisible; entry < listCount; ++entry) {
        if(visibleRow == 3) {
          break;
        }
        // The highlight uses cursorRow for its y position and the text uses entry - firstVisible. These
        // match because highlighted requires visibleRow == cursorRow, and visibleRow always equals entry - firstVisible.
        final boolean highlighted = (visibleRow == cursorRow) && (focusIndex == listFocus);
        if(highlighted) {
          graphics.setColor(0, 0, 254); //cursor line
          graphics.fillRect(left, top + 6 + 10 * cursorRow, width, 10);
          graphics.setColor(255, 156, 0); //cursor border
          graphics.drawRect(left, top + 6 + 10 * cursorRow, width, 10);
          if(!classicGamesMode) {
            textRenderer.selectImage(5);
            textRenderer.drawSegment(graphics, bytesToString(saveNames[entry]), left +
              12, top + 8 + 10 * (entry - firstVisible), 0);
            final int detailY = top + height + 2;
            if(saveTypes[entry] == 1) {
              drawText(getString(88), left, detailY, 0, 1);
              drawText(getString(89), left, detailY + 10, 0, 1);
              drawText(bytesToString(saveDates[entry]), left + 35, detailY, 0, 1);
              String string;
              if(saveTwoPlayers[entry]) {
                string = getString(90);
              } else {
                string = getString(saveLevels[entry] + 1 - 1);
                // A non-positive offset shows the first three characters of string 99 plus a
                // period, so that string must be at least three characters long.
                string = string + ", " + ((saveTimeLimits[entry] <= 0) ?
                  (getString(99).substring(0, 3) + ".") : ("" + saveTimeLimits[entry] + "s"));
              }
              drawText(string, left + 35, detailY + 10, 0, 1);
            } else {
              drawText(getString(133), left, detailY, 0, 1);
              drawText(getString(78), left, detailY + 10, 0, 1);
              drawText("" + saveQuestions[entry] + "/" + 10, left + 54,
                detailY, 0, 1);
              drawText("" + saveScores[entry], left + 54, detailY + 8, 0, 1);
              drawText("Q", left + width - 15, top + 8 + 10 * (entry - firstVisible),
                0, 1);
            }
          } else {
            textRenderer.selectImage(5);
            textRenderer.drawSegment(graphics, (bytesToString(whitePlayers[entry]) + "-") + bytesToString(blackPlayers[entry]), left + 2, top + 8 + 10 * (entry - firstVisible), 0);
            final int detailY = top + height + 4;
            drawText(bytesToString(whitePlayers[entry]), left + 35, detailY, 0, 1);
            drawText(bytesToString(blackPlayers[entry]), left + 35, detailY + 10 + 1, 0, 1);
            drawText(bytesToString(gameResults[entry]), left + 35, detailY + 20 + 2, 0, 1);
          }
        } else {
          graphics.setColor(253, 188, 0); //unselected row
          graphics.fillRect(left, top + 6 + 10 * (entry - firstVisible), width, 10);
          graphics.setColor(255, 156, 0); //border
          graphics.drawRect(left, top + 6 + 10 * (entry - firstVisible), width, 10);
          if(!classicGamesMode) {
            textRenderer.selectImage(0);
            textRenderer.drawSegment(graphics, bytesToString(saveNames[entry]), left +
              12, top + 8 + 10 * (entry - firstVisible), 0);
            if(saveTypes[entry] != 1) {
              drawText("Q", left + width - 15, top + 8 + 10 * (entry - firstVisible),
                0, 1);
            }
          } else {
            textRenderer.selectImage(0);
            textRenderer.drawSegment(graphics, (bytesToString(whitePlayers[entry]) + "-") + bytesToString(blackPlayers[entry]), left + 2, top + 8 + 10 * (entry - firstVisible), 0);
          }
        }
        ++visibleRow;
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

  public final void drawHelp(final int firstString) {
    this.drawBackdrop();
    wideFont.selectImage(0);
    wideFont.drawSegment(graphics, getString(52), 65, 2, Graphics.HCENTER);
    textRenderer.selectImage(2);
    // The page text index is firstString plus helpPage.
    OpeningBook.drawText(getString(firstString + helpPage), 65, 18, 10, Graphics.HCENTER);
    // Page 0 and page 6 get their own softkey labels. Pages in between share the other pair.
    if(helpPage == 0) {
      drawText(getString(62), 1, 122, 0, 1);
      drawText(getString(129), 128, 122, Graphics.RIGHT, 1);
    } else if(helpPage == 6) {
      
      drawText(getString(130), 1, 122, 0, 1);
      drawText(getString(144), 128, 122, Graphics.RIGHT, 1);
    } else {
      drawText(getString(130), 1, 122, 0, 1);
      drawText(getString(129), 128, 122, Graphics.RIGHT, 1);
    }
  }

  /**
   * Only 60 maps to string 54. Every other value, including 61, maps to string 55.
   */
  public final String getOptionLabel(final int item) {
    return (item == 60) ? getString(54) : getString(55);
  }

  public final void drawPromotionMenu() {
    int y = 0;
    this.drawBackdrop();
    wideFont.selectImage(0);
    wideFont.drawSegment(graphics, getString(91), 37, 3, 0);
    y += 20;
    textRenderer.selectImage(0);
    textRenderer.drawSegment(graphics, getString(92), 7, 23, 0);
    y += 20;
    // Four options at y 40, 55, 70 and 85. The entry at optionIndex is drawn in style 3.
    for(int i = 0; i < 4; ++i) {
      drawText(getString(93 + i), 7, y, 0, i == optionIndex ?
        3 : 1);
      y += 15;
    }
    drawText(getString(63), 1, 128 - 6, 0, 1);
  }

  /**
   * Reset order matters. Timers and UI flags are cleared before loadBoard. The opponentMode check must
   * run before resetCursor, which takes playerSide. Moves are generated only after the board is
   * loaded.
   */
  public static final void loadGame(final byte[] position) {
    bookTipsShown = false;
    sideToMove = 0;
    // The hash table is kept when quizMode or classicReplay is set.
    if(!quizMode && !classicReplay) {
      resetHashTable();
    }
    frameCount = 0L;
    resetTimer();
    ChessCanvas.startTime = 0L;
    ChessCanvas.blackClock = 0L;
    ChessCanvas.whiteClockBase = 0L;
    ChessCanvas.blackClockBase = 0L;
    selectedIndex = -1;
    enteredMove = "";
    notation = "     ";
    whiteNotation = notation;
    blackNotation = notation;
    blinking = true;
    animPhase = 0;
    blinkOn = false;
    gameEnded = false;
    moveReady = false;
    loadBoard(position);
    // opponentMode 2 forces 1 and opponentMode 1 forces 0. Any other value leaves playerSide as it is.
    if(ChessCanvas.opponentMode == 2) {
      playerSide = 1;
    } else if(ChessCanvas.opponentMode == 1) {
      playerSide = 0;
    }
    resetCursor(playerSide);
    generateMoves(false);
    OpeningBook.resetBook();
    hintActive = false;
    paintRequested = false;
    resumeState = -1;
  }

  public static final void drawText(final String text, final int x, final int y, final int anchor, final int style) {
    String trimmed = text;
    int i = trimmed.length() - 1;
    // The text must contain at least one non-space character. For an empty or all-space string, i
    // drops to -1 and charAt throws.
    while(trimmed.charAt(i) == ' ') {
      --i;
    }
    trimmed = trimmed.substring(0, i + 1);
    switch (style) {
      default:
        break;
      case 3:
        for(i = 0; i < 7; ++i) {
          int stripeColor;
          if((i & 1) == 1) {
            stripeColor = -16776961;
          } else {
            stripeColor = -16777056;
          }
          graphics.setColor(stripeColor);
          graphics.drawLine(0, y + 1 + i, 128 + 2, y + 1 + i);
        }
      // Style 3 falls through to this case, so its highlight stripes are followed by the same
      // board font as style 2. Unknown styles draw nothing.
      case 2:
        wideFont.selectImage(0);
        wideFont.drawSegment(graphics, trimmed, x, y, anchor);
        break;
      case 1:
        textRenderer.selectImage(0);
        textRenderer.drawSegment(graphics, trimmed, x, y, anchor);
        break;
      case 4:
        textRenderer.selectImage(3);
        textRenderer.drawSegment(graphics, trimmed, x, y, anchor);
    }
  }

  public static final void drawButton(final String label, final int x, final int y, final int style) {
    // The box is 89x10 and starts 12 px right of x. Arrow triangles sit 2 px outside each end,
    // each 10 px long.
    final int boxX = x + 12;
    int borderColor = -16776961;
    int fillColor = -22016;
    int fontImage = 0;
    // Style 3 swaps the colours and font image, and style 4 picks font image 3. Every other style
    // keeps the defaults.
    if(style == 3) {
      borderColor = -16777216;
      fillColor = -1;
      fontImage = 2;
    } else if(style == 4) {
      borderColor = -16776961;
      fillColor = -22016;
      fontImage = 3;
    }
    graphics.setColor(fillColor);
    graphics.fillRect(boxX, y, 89, 10);
    graphics.setColor(borderColor);
    graphics.drawRect(boxX, y, 89, 10);
    graphics.setColor(fillColor);
    graphics.fillTriangle(boxX - 1 - 1, y, boxX - 1 - 1, y + 10, boxX - 1 - 1 - 10,
      y + 5);
    graphics.setColor(borderColor);
    graphics.drawLine(boxX - 1 - 1, y, boxX - 1 - 1, y + 10);
    graphics.drawLine(boxX - 1 - 1, y + 10, boxX - 1 - 1 - 10, y + 5);
    graphics.drawLine(boxX - 1 - 1, y, boxX - 1 - 1 - 10, y + 5);
    graphics.setColor(fillColor);
    graphics.fillTriangle(boxX + 2 + 89, y, boxX + 2 + 89, y + 10, boxX + 2 + 89 +
      10, y + 5);
    graphics.setColor(borderColor);
    graphics.drawLine(boxX + 2 + 89, y, boxX + 2 + 89, y + 10);
    graphics.drawLine(boxX + 2 + 89, y + 10, boxX + 2 + 89 + 10, y + 5);
    graphics.drawLine(boxX + 2 + 89, y, boxX + 2 + 89 + 10, y + 5);
    textRenderer.selectImage(fontImage);
    textRenderer.drawSegment(graphics, label, boxX + 44, y + 2, Graphics.HCENTER);
  }

  public final void drawOptions() {
    int y = 0;
    
    // Draws only once per request, because the flag is cleared before drawing. Set redrawMenu again to
    // force a redraw.
    if((!redrawMenu)) {
      return;
    }
    final int buttonX = 10;
    int style = 0;
    redrawMenu = false;

    //draws the current options menu
    this.drawBackdrop();
    for(int i = 0; i < menuData[currentMenu].length; ++i) {
      final byte item = menuData[currentMenu][i];
      switch (i) {
        case 0:
          y += 3;
          if(cursorIndex == i) {
            for(int stripe = 0; stripe < 7; ++stripe) {
              int stripeColor;
              if((stripe & 1) == 1) {
                stripeColor = -16776961;
              } else {
                stripeColor = -16777056;
              }
              graphics.setColor(stripeColor);
              graphics.drawLine(12, y + stripe + 1, 128 - 12, y + stripe + 1);
            }
          }
          // Menus 1 and 3 draw their title without a highlight colour change or toggle arrows. Any
          // other menu except 3 gets the arrows.
          if(currentMenu != 3 && currentMenu != 1) {
            wideFont.selectImage(cursorIndex == i ? 0 : 1);
            wideFont.drawSegment(graphics, getString(item), 65, y, Graphics.HCENTER);
            if(currentMenu != 3) {
              drawToggle(10 - 2, 128 - 12, cursorIndex == i);
            }
          } else {
            wideFont.selectImage(0);
            wideFont.drawSegment(graphics, getString(item), 65, y, Graphics.HCENTER);
          }
          y += 20;
          
          break;
        default:
          style = (cursorIndex == i) ? 3 : 1; //cursor index
          // A disabled item always uses style 4, even when it is under the cursor.
          if(disabledItems[currentMenu][i]) {
            style = 4;
          }
          switch (item) {
            case 37:
            case 38:
              drawText(getString(33), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              // The selected row expands to show its value as a button 10 px lower. Most buttons
              // add 3 more px before the row spacing below.
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(item), buttonX, y, style);
                y += 3;
              }
              break;
            case 26:
            case 27:
              drawText(getString(98), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(item), buttonX, y, style);
              }
              break;
            case 54:
            case 55:
              drawText(getString(149), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(item), buttonX, y, style);
                y += 3;
              }
              break;
            case 1:
              drawText(getString(109), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(levelNumber), buttonX, y, style);
                y += 3;
              }
              break;
            case 23:
            case 24:
              drawText(getString(97), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(item), buttonX, y, style);
              }
              break;
            case 45:
            case 46:
              drawText(getString(103), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(item), buttonX, y, style);
                y += 3;
              }
              break;
            case 60:
            case 61:
              drawText(getString(336), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getOptionLabel(item), buttonX, y, style);
                y += 3;
              }
              break;
            case 36:
              drawText(getString(item), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                // Nine cells per level: levelNumber must be at least 1 and moveTimeIndex 0..8. For
                // example, level 2, cell 3 reads index 12. A value of -1 shows string 99 instead
                // of a number.
                final short seconds = moveTimeTable[9 * (levelNumber - 1) + moveTimeIndex];
                String timeText = getString(99);
                if(seconds != -1) {
                  timeText = seconds + " " + getString(100);
                }
                drawButton(timeText, buttonX, y, style);
                y += 3;
              }
              break;
            case 40:
            case 41:
            case 42:
              drawText(getString(101), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(item), buttonX, y, style);
                y += 3;
              }
              break;
            case 47:
            case 48:
            case 49:
              drawText(getString(110), 65, y, Graphics.TOP | Graphics.HCENTER, style);
              if(i == cursorIndex) {
                y += 10;
                drawButton(getString(item), buttonX, y, style);
                y += 3;
              }
              break;
            default:
              String label = getString(item);
              if(item == 15) {
                // with two or more moves to take back, the item names their number
                if(!classicReplay && !quizMode && historyLength != 0 && historyPos >= 2) {
                  label = new StringBuffer().append(getString(160)).append(historyPos).append(getString(161)).toString();
                } else {
                  label = getString(15);
                }
              }
              drawText(label, 65, y, Graphics.TOP | Graphics.HCENTER, style);
              break;
          }
          // Row spacing is 14 px in menus 0, 2, 4 and 5 and 15 px in the rest.
          if(currentMenu == 0 || currentMenu == 2 || currentMenu == 4 || currentMenu == 5) {
            y += 14;
          } else {
            y += 15;
          }
          
          break;
      }
      
    }
    // While arrowBlink is set, the left label flashes with active. Menus 1 and 3 always show
    // string 62 instead.
    if((arrowBlink) && ((currentMenu != 1) && (currentMenu != 3))) {
      if(active) {
        drawText(getString(338), 1, 128 - 6, 0, 1);
      }
    } else if((currentMenu != 1) && (currentMenu != 3)) {
      drawText(getString(337), 1, 128 - 6, 0, 1);
    } else {
      drawText(getString(62), 1, 128 - 6, 0, 1);
    }
    drawText(getString(63), 128, 128 - 6, Graphics.RIGHT, 1);
  }

  public static final void swapSides() {
    // Alternates playerSide between 0 and 1 (0 -> 1 -> 0) and asks for a repaint.
    playerSide = (byte) ((playerSide + 1) % 2);
    selectedIndex = -1;
    enteredMove = "";
    paintRequested = true;
  }

  public static final void drawHatching() {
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
   public static final void drawMessageBox(String text, int delay) {
      drawHatching();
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
            drawText(line, 65, (130 - lineHeight * lineCount) / 2 + 11, Graphics.HCENTER, 2);
         } else {
            drawText(line, 65, (130 - lineHeight * lineCount) / 2 + 14 * lineIndex + 6, Graphics.HCENTER, 2);
         }
      }
   }

   public final void drawBackdrop() {
      graphics.setColor(-16777170);
      graphics.setClip(0, 0, 130, 130);
      graphics.fillRect(0, 0, 130, 130);
      sprites[1].drawFrame(graphics, 0, 65, 75, Graphics.HCENTER | Graphics.VCENTER);
   }

   // Converts both board squares to 0..63 and reads the from/to table entry
   public static final int getHistoryScore(int fromSquare, int toSquare) {
      fromSquare -= 26;
      fromSquare = fromSquare / 12 * 8 + fromSquare % 12;
      toSquare -= 26;
      toSquare = toSquare / 12 * 8 + toSquare % 12;
      return OpeningBook.historyScores[fromSquare + (toSquare << 6)];
   }

   /**
    * Uses the same indexing as getHistoryScore. The sum is cast to short, so it wraps past 32767.
    */
   public static final void addHistoryScore(int fromSquare, int toSquare, int amount) {
      fromSquare -= 26;
      fromSquare = fromSquare / 12 * 8 + fromSquare % 12;
      toSquare -= 26;
      toSquare = toSquare / 12 * 8 + toSquare % 12;
      OpeningBook.historyScores[fromSquare + (toSquare << 6)] = (short)(OpeningBook.historyScores[fromSquare + (toSquare << 6)] + amount);
   }

   /**
    * Meant for use after the move has been made. For an ordinary move, the king of the side that
    * just moved must not be attacked. For castle codes 1 to 4, the king's start, passed and
    * landing squares must all be safe. Game mode 6 skips the ordinary test, and any other code
    * returns false.
    */
   private static final boolean isKingSafe(OpeningBook move) {
      switch(move.castleCode) {
      case 0:
         if (quizMode && quizTextIndex == 6) {
            return true;
         } else {
            if (whiteToMove % 2 == 1) {
               if (isSquareAttacked(blackKingSquare, 1)) {
                  return false;
               }
            } else if (isSquareAttacked(whiteKingSquare, 0)) {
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
    * Appends pseudo-legal moves for the side to move, starting at index base + count, and
    * returns the new count. A nonzero whiteToMove moves the odd codes, otherwise the even codes.
    * Slots whose pieceSquares entry is 0 hold captured pieces and are skipped.
    */
   public static final int addMoves(int base, int count) {
      if (whiteToMove != 0) {
         for(int index = 1; index <= pieceCount; index++) {
            int square;
            if ((square = pieceSquares[index]) != 0) {
               switch(searchBoard[square]) {
               case 1:
                  // A double step needs both squares ahead empty and is skipped in captures-only
                  // search.
                  if (rowOf(square) == 2 && searchBoard[square + 24] == 13 && searchBoard[square + 12] == 13 && !capturesOnly) {
                     count = addPawnMoves(base, count, square, square + 24, false);
                  }

                  // Even and nonzero means an opposing piece. 13 is odd, so empty squares never
                  // pass.
                  if (searchBoard[square + 13] % 2 == 0 && searchBoard[square + 13] != 0) {
                     count = addPawnMoves(base, count, square, square + 13, false);
                  }

                  if (searchBoard[square + 11] % 2 == 0 && searchBoard[square + 11] != 0) {
                     count = addPawnMoves(base, count, square, square + 11, false);
                  }

                  // enPassantSquare holds the en passant square, or 0 when there is none.
                  if (enPassantSquare == square + 13) {
                     count = addPawnMoves(base, count, square, square + 13, true);
                  }

                  if (enPassantSquare == square + 11) {
                     count = addPawnMoves(base, count, square, square + 11, true);
                  }

                  if (searchBoard[square + 12] == 13) {
                     // Row 7 is where the other side's pawns double-step, so a push from there
                     // reaches the last row. Such pushes are kept even in captures-only search.
                     if (rowOf(square) == 7) {
                        count = addPawnMoves(base, count, square, square + 12, false);
                     } else if (!capturesOnly) {
                        count = addPawnMoves(base, count, square, square + 12, false);
                     }
                  }
                  break;
               case 3:
                  // Knight jumps of ±10, ±14, ±23 and ±25 on 12-wide rows. The board starts at
                  // square 26, two rows and two columns in, so jumps that leave the board land on
                  // border squares inside the array.
                  count = addStepMove(base, count, square, square + 10);
                  count = addStepMove(base, count, square, square - 10);
                  count = addStepMove(base, count, square, square + 14);
                  count = addStepMove(base, count, square, square - 14);
                  count = addStepMove(base, count, square, square + 23);
                  count = addStepMove(base, count, square, square - 23);
                  count = addStepMove(base, count, square, square + 25);
                  count = addStepMove(base, count, square, square - 25);
                  break;
               case 5:
                  count = addMove(base, count, square, square + 13, 0);
                  count = addMove(base, count, square, square - 13, 0);
                  count = addMove(base, count, square, square + 11, 0);
                  count = addMove(base, count, square, square - 11, 0);
                  count = addMove(base, count, square, square + 12, 0);
                  count = addMove(base, count, square, square - 12, 0);
                  count = addMove(base, count, square, square + 1, 0);
                  count = addMove(base, count, square, square - 1, 0);
                  // Castling requires the king unmoved on 30, the rook unmoved and in place, and
                  // the squares between empty. Attack tests happen later in isKingSafe. The last
                  // argument is the castle code.
                  if (square == 30 && squareMoveCounts[30] == 0 && !capturesOnly) {
                     if (squareMoveCounts[33] == 0 && searchBoard[33] == 7 && searchBoard[31] == 13 && searchBoard[32] == 13) {
                        count = addMove(base, count, square, square + 2, 1);
                     }

                     if (squareMoveCounts[26] == 0 && searchBoard[26] == 7 && searchBoard[27] == 13 && searchBoard[28] == 13 && searchBoard[29] == 13) {
                        count = addMove(base, count, square, square - 2, 2);
                     }
                  }
                  break;
               case 7:
                  count = addSlideMoves(base, count, square, square + 12);
                  count = addSlideMoves(base, count, square, square - 12);
                  count = addSlideMoves(base, count, square, square + 1);
                  count = addSlideMoves(base, count, square, square - 1);
                  break;
               case 9:
                  count = addSlideMoves(base, count, square, square + 13);
                  count = addSlideMoves(base, count, square, square - 13);
                  count = addSlideMoves(base, count, square, square + 11);
                  count = addSlideMoves(base, count, square, square - 11);
                  count = addSlideMoves(base, count, square, square + 12);
                  count = addSlideMoves(base, count, square, square - 12);
                  count = addSlideMoves(base, count, square, square + 1);
                  count = addSlideMoves(base, count, square, square - 1);
                  break;
               case 11:
                  count = addSlideMoves(base, count, square, square + 13);
                  count = addSlideMoves(base, count, square, square - 13);
                  count = addSlideMoves(base, count, square, square + 11);
                  count = addSlideMoves(base, count, square, square - 11);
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
            switch(searchBoard[square]) {
            case 2:
               if (rowOf(square) == 7 && searchBoard[square - 24] == 13 && searchBoard[square - 12] == 13 && !capturesOnly) {
                  count = addPawnMoves(base, count, square, square - 24, false);
               }

               // Odd and not 13 means an opposing piece, since 13 is the empty code.
               if (searchBoard[square - 13] % 2 == 1 && searchBoard[square - 13] != 13) {
                  count = addPawnMoves(base, count, square, square - 13, false);
               }

               if (searchBoard[square - 11] % 2 == 1 && searchBoard[square - 11] != 13) {
                  count = addPawnMoves(base, count, square, square - 11, false);
               }

               if (enPassantSquare == square - 13) {
                  count = addPawnMoves(base, count, square, square - 13, true);
               }

               if (enPassantSquare == square - 11) {
                  count = addPawnMoves(base, count, square, square - 11, true);
               }

               if (searchBoard[square - 12] == 13) {
                  // Row 2 is where the other side's pawns double-step, so this push reaches the
                  // last row and is kept in captures-only search.
                  if (rowOf(square) == 2) {
                     count = addPawnMoves(base, count, square, square - 12, false);
                  } else if (!capturesOnly) {
                     count = addPawnMoves(base, count, square, square - 12, false);
                  }
               }
               break;
            case 4:
               count = addStepMove(base, count, square, square + 10);
               count = addStepMove(base, count, square, square - 10);
               count = addStepMove(base, count, square, square + 14);
               count = addStepMove(base, count, square, square - 14);
               count = addStepMove(base, count, square, square + 23);
               count = addStepMove(base, count, square, square - 23);
               count = addStepMove(base, count, square, square + 25);
               count = addStepMove(base, count, square, square - 25);
               break;
            case 6:
               count = addMove(base, count, square, square + 13, 0);
               count = addMove(base, count, square, square - 13, 0);
               count = addMove(base, count, square, square + 11, 0);
               count = addMove(base, count, square, square - 11, 0);
               count = addMove(base, count, square, square + 12, 0);
               count = addMove(base, count, square, square - 12, 0);
               count = addMove(base, count, square, square + 1, 0);
               count = addMove(base, count, square, square - 1, 0);
               if (square == 114 && squareMoveCounts[114] == 0 && !capturesOnly) {
                  if (squareMoveCounts[117] == 0 && searchBoard[117] == 8 && searchBoard[115] == 13 && searchBoard[116] == 13) {
                     count = addMove(base, count, square, square + 2, 3);
                  }

                  if (squareMoveCounts[110] == 0 && searchBoard[110] == 8 && searchBoard[111] == 13 && searchBoard[112] == 13 && searchBoard[113] == 13) {
                     count = addMove(base, count, square, square - 2, 4);
                  }
               }
               break;
            case 8:
               count = addSlideMoves(base, count, square, square + 12);
               count = addSlideMoves(base, count, square, square - 12);
               count = addSlideMoves(base, count, square, square + 1);
               count = addSlideMoves(base, count, square, square - 1);
               break;
            case 10:
               count = addSlideMoves(base, count, square, square + 13);
               count = addSlideMoves(base, count, square, square - 13);
               count = addSlideMoves(base, count, square, square + 11);
               count = addSlideMoves(base, count, square, square - 11);
               count = addSlideMoves(base, count, square, square + 12);
               count = addSlideMoves(base, count, square, square - 12);
               count = addSlideMoves(base, count, square, square + 1);
               count = addSlideMoves(base, count, square, square - 1);
               break;
            case 12:
               count = addSlideMoves(base, count, square, square + 13);
               count = addSlideMoves(base, count, square, square - 13);
               count = addSlideMoves(base, count, square, square + 11);
               count = addSlideMoves(base, count, square, square - 11);
               break;
            default:
               break;
            }
         }
      }

      return count;
   }

   /**
    * With whiteToMove 1, the king on whiteKingSquare is tested against even-coded attackers; otherwise the
    * king on blackKingSquare is tested against odd codes.
    */
   public static final boolean isKingInCheck() {
      if (whiteToMove == 1) {
         if (isSquareAttacked(whiteKingSquare, 0)) {
            return true;
         }
      } else if (isSquareAttacked(blackKingSquare, 1)) {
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
            if (searchBoard[target] == 5) {
               return true;
            }

            while(searchBoard[target] != 0) {
               if (searchBoard[target] == 7 || searchBoard[target] == 9) {
                  return true;
               }

               if (searchBoard[target] != 13) {
                  break;
               }

               target += orthogonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 4; direction++) {
            int target = square + diagonalOffsets[direction];
            // A pawn attacks only along diagonals pointing back toward its own side, picked by the
            // parity of the direction index. This depends on the order of diagonalOffsets.
            if (searchBoard[target] == 1 && direction % 2 != 0) {
               return true;
            }

            if (searchBoard[target] == 5) {
               return true;
            }

            while(searchBoard[target] != 0) {
               if (searchBoard[target] == 11 || searchBoard[target] == 9) {
                  return true;
               }

               if (searchBoard[target] != 13) {
                  break;
               }

               target += diagonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 8; direction++) {
            int target = square + knightOffsets[direction];
            if (searchBoard[target] == 3) {
               return true;
            }
         }
      } else {
         for(direction = 0; direction < 4; direction++) {
            int target = square + orthogonalOffsets[direction];
            if (searchBoard[target] == 6) {
               return true;
            }

            while(searchBoard[target] != 0) {
               if (searchBoard[target] == 8 || searchBoard[target] == 10) {
                  return true;
               }

               if (searchBoard[target] != 13) {
                  break;
               }

               target += orthogonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 4; direction++) {
            int target = square + diagonalOffsets[direction];
            if (searchBoard[target] == 2 && direction % 2 == 0) {
               return true;
            }

            if (searchBoard[target] == 6) {
               return true;
            }

            while(searchBoard[target] != 0) {
               if (searchBoard[target] == 12 || searchBoard[target] == 10) {
                  return true;
               }

               if (searchBoard[target] != 13) {
                  break;
               }

               target += diagonalOffsets[direction];
            }
         }

         for(direction = 0; direction < 8; direction++) {
            int target = square + knightOffsets[direction];
            if (searchBoard[target] == 4) {
               return true;
            }
         }
      }

      return false;
   }

   // Applies the move to the board, piece lists and hash, then switches the side to move
   private static final OpeningBook applyMove(OpeningBook move) {
      byte enPassant = move.enPassantFlag;
      byte fromSquare = move.from;
      byte toSquare = move.to;
      byte promotion = move.promotion;
      byte castle = move.castleCode;
      // Pushes the hash from before the move so it can be restored later; gamePly grows by
      // one per move made.
      OpeningBook.hashHistory[gamePly++] = currentHash;
      // Removes the mover from its start square, removes whatever stood on the target (empty code
      // 13 included), and adds the mover on the target.
      currentHash ^= zobristKeys[searchBoard[fromSquare]][fromSquare];
      currentHash ^= zobristKeys[searchBoard[toSquare]][toSquare];
      currentHash ^= zobristKeys[searchBoard[fromSquare]][toSquare];
      // Removes the old en passant key and clears enPassantSquare. Only a double pawn step below sets a
      // new one.
      currentHash ^= enPassantKeys[enPassantSquare];
      // XORing both side keys toggles the side to move in the hash.
      currentHash ^= zobristTurn[0];
      currentHash ^= zobristTurn[1];
      enPassantSquare = 0;
      // Saves the halfmove clock before it changes. The clock resets on any pawn move or capture
      // and counts up otherwise.
      savedHalfmoveClocks[searchPly] = halfmoveClock;
      if (searchBoard[fromSquare] != 1 && searchBoard[fromSquare] != 2 && searchBoard[toSquare] == 13) {
         halfmoveClock++;
      } else {
         halfmoveClock = 0;
      }

      // Keeps the captured piece's list slot (0 when the target was empty) so the move can be
      // undone.
      move.capturedSlot = (byte)squareIndex[toSquare];
      // The captured slot is cleared first. When the target is empty, squareIndex[to] is 0, so
      // this only writes the unused slot 0, and the mover's entry below is not disturbed.
      pieceSquares[squareIndex[toSquare]] = 0;
      pieceSquares[squareIndex[fromSquare]] = toSquare;
      squareIndex[toSquare] = squareIndex[fromSquare];
      squareIndex[fromSquare] = 0;
      // Only captures of a non-pawn piece lower officerCount; 13 means nothing was captured.
      switch(searchBoard[toSquare]) {
      case 1:
      case 2:
      case 13:
         break;
      default:
         officerCount--;
         break;
      }

      if (searchBoard[fromSquare] == 1) {
         if (promotion != 0) {
            // The pawn key was already added on the target above; it is swapped here for the
            // promotion piece.
            currentHash ^= zobristKeys[searchBoard[fromSquare]][toSquare];
            currentHash ^= zobristKeys[promotion][toSquare];
            searchBoard[toSquare] = promotion;
            searchBoard[fromSquare] = 13;
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            whiteToMove ^= 1;
            return move;
         } else if (enPassant != 0) {
            // En passant: the target is empty and the captured pawn stands one row behind it, at
            // to - 12. That pawn is removed from the hash, the board and the piece list, and
            // capturedSlot is overwritten with its slot.
            currentHash ^= zobristKeys[2][toSquare - 12];
            searchBoard[toSquare] = 1;
            searchBoard[fromSquare] = 13;
            searchBoard[toSquare - 12] = 13;
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            squareMoveCounts[toSquare - 12]++;
            whiteToMove ^= 1;
            move.capturedSlot = (byte)squareIndex[toSquare - 12];
            pieceSquares[squareIndex[toSquare - 12]] = 0;
            squareIndex[toSquare - 12] = 0;
            return move;
         } else {
            // A two-row step records the skipped square, e.g. 38 to 62 sets enPassantSquare to 50, and
            // adds that square's key.
            if (toSquare == fromSquare + 24) {
               enPassantSquare = fromSquare + 12;
               currentHash ^= enPassantKeys[enPassantSquare];
            }

            searchBoard[toSquare] = 1;
            searchBoard[fromSquare] = 13;
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            whiteToMove ^= 1;
            return move;
         }
      } else if (searchBoard[fromSquare] == 2) {
         if (promotion != 0) {
            currentHash ^= zobristKeys[searchBoard[fromSquare]][toSquare];
            currentHash ^= zobristKeys[promotion][toSquare];
            searchBoard[toSquare] = promotion;
            searchBoard[fromSquare] = 13;
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            whiteToMove ^= 1;
            return move;
         } else if (enPassant != 0) {
            currentHash ^= zobristKeys[1][toSquare + 12];
            searchBoard[toSquare] = 2;
            searchBoard[fromSquare] = 13;
            searchBoard[toSquare + 12] = 13;
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            squareMoveCounts[toSquare + 12]++;
            whiteToMove ^= 1;
            move.capturedSlot = (byte)squareIndex[toSquare + 12];
            pieceSquares[squareIndex[toSquare + 12]] = 0;
            squareIndex[toSquare + 12] = 0;
            return move;
         } else {
            if (toSquare == fromSquare - 24) {
               enPassantSquare = fromSquare - 12;
               currentHash ^= enPassantKeys[enPassantSquare];
            }

            searchBoard[toSquare] = 2;
            searchBoard[fromSquare] = 13;
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            whiteToMove ^= 1;
            return move;
         }
      } else if (searchBoard[fromSquare] != 5 && searchBoard[fromSquare] != 6) {
         searchBoard[toSquare] = searchBoard[fromSquare];
         searchBoard[fromSquare] = 13;
         if (squareMoveCounts[30] == 0 && searchBoard[fromSquare] == 7) {
            currentHash ^= whiteShortCastleKeys[squareMoveCounts[33] == 0 ? 1 : 0];
            currentHash ^= whiteLongCastleKeys[squareMoveCounts[26] == 0 ? 1 : 0];
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            currentHash ^= whiteShortCastleKeys[squareMoveCounts[33] == 0 ? 1 : 0];
            currentHash ^= whiteLongCastleKeys[squareMoveCounts[26] == 0 ? 1 : 0];
         } else if (squareMoveCounts[114] == 0 && searchBoard[fromSquare] == 8) {
            currentHash ^= blackShortCastleKeys[squareMoveCounts[117] == 0 ? 1 : 0];
            currentHash ^= blackLongCastleKeys[squareMoveCounts[110] == 0 ? 1 : 0];
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
            currentHash ^= blackShortCastleKeys[squareMoveCounts[117] == 0 ? 1 : 0];
            currentHash ^= blackLongCastleKeys[squareMoveCounts[110] == 0 ? 1 : 0];
         } else {
            squareMoveCounts[toSquare]++;
            squareMoveCounts[fromSquare]++;
         }

         whiteToMove ^= 1;
         return move;
      } else if (searchBoard[fromSquare] == 5) {
         // The king's first move drops both castling rights: the current right keys go out and the
         // index 0 keys go in.
         if (squareMoveCounts[30] == 0) {
            currentHash ^= whiteShortCastleKeys[squareMoveCounts[33] == 0 ? 1 : 0];
            currentHash ^= whiteLongCastleKeys[squareMoveCounts[26] == 0 ? 1 : 0];
            currentHash ^= whiteShortCastleKeys[0];
            currentHash ^= whiteLongCastleKeys[0];
         }

         whiteKingSquare = toSquare;
         searchBoard[toSquare] = 5;
         searchBoard[fromSquare] = 13;
         squareMoveCounts[toSquare]++;
         squareMoveCounts[fromSquare]++;
         whiteToMove ^= 1;
         // Castling also moves the rook. Code 1 moves it from 33 to 31, code 2 from 26 to 29,
         // updating the hash and the piece list. whiteCastleSide records which one was played.
         if (castle == 1) {
            currentHash ^= zobristKeys[7][33];
            currentHash ^= zobristKeys[7][31];
            searchBoard[33] = 13;
            searchBoard[31] = 7;
            squareMoveCounts[33]++;
            squareMoveCounts[31]++;
            whiteCastleSide = 1;
            pieceSquares[squareIndex[33]] = 31;
            squareIndex[31] = squareIndex[33];
            squareIndex[33] = 0;
            return move;
         } else if (castle == 2) {
            currentHash ^= zobristKeys[7][26];
            currentHash ^= zobristKeys[7][29];
            searchBoard[26] = 13;
            searchBoard[29] = 7;
            squareMoveCounts[26]++;
            squareMoveCounts[29]++;
            whiteCastleSide = 2;
            pieceSquares[squareIndex[26]] = 29;
            squareIndex[29] = squareIndex[26];
            squareIndex[26] = 0;
            return move;
         } else {
            return move;
         }
      } else {
         if (squareMoveCounts[114] == 0) {
            currentHash ^= blackShortCastleKeys[squareMoveCounts[117] == 0 ? 1 : 0];
            currentHash ^= blackLongCastleKeys[squareMoveCounts[110] == 0 ? 1 : 0];
            currentHash ^= blackShortCastleKeys[0];
            currentHash ^= blackLongCastleKeys[0];
         }

         blackKingSquare = toSquare;
         searchBoard[toSquare] = 6;
         searchBoard[fromSquare] = 13;
         squareMoveCounts[toSquare]++;
         squareMoveCounts[fromSquare]++;
         whiteToMove ^= 1;
         // Same for the even side: code 3 moves the rook from 117 to 115, code 4 from 110 to 113,
         // and blackCastleSide records which.
         if (castle == 3) {
            currentHash ^= zobristKeys[8][117];
            currentHash ^= zobristKeys[8][115];
            searchBoard[117] = 13;
            searchBoard[115] = 8;
            squareMoveCounts[117]++;
            squareMoveCounts[115]++;
            blackCastleSide = 3;
            pieceSquares[squareIndex[117]] = 115;
            squareIndex[115] = squareIndex[117];
            squareIndex[117] = 0;
            return move;
         } else if (castle == 4) {
            currentHash ^= zobristKeys[8][110];
            currentHash ^= zobristKeys[8][113];
            searchBoard[110] = 13;
            searchBoard[113] = 8;
            squareMoveCounts[110]++;
            squareMoveCounts[113]++;
            blackCastleSide = 4;
            pieceSquares[squareIndex[110]] = 113;
            squareIndex[113] = squareIndex[110];
            squareIndex[110] = 0;
            return move;
         }

         return move;
      }
   }

   /**
    * The first argument is the base index and the second the running count. Returns the count, one
    * higher when a move is recorded. Off-board targets add nothing, and neither do empty targets
    * in captures-only mode. Own pieces are excluded by code parity.
    */
   private static final int addMove(int base, int count, int from, int to, int castle) {
      if (searchBoard[to] == 0) {
         return count;
      } else if (searchBoard[to] == 13 && capturesOnly) {
         return count;
      } else {
         // A castle code is recorded with the empty code as the captured value.
         if (castle != 0) {
            setMove(base + count, (byte)from, (byte)to, (byte)13, (byte)castle, (byte)0, (byte)0);
            ++count;
         } else if (searchBoard[to] == 13) {
            setMove(base + count, (byte)from, (byte)to, (byte)13, (byte)0, (byte)0, (byte)0);
            ++count;
         } else if (searchBoard[to] % 2 != searchBoard[from] % 2) {
            setMove(base + count, (byte)from, (byte)to, searchBoard[to], (byte)0, (byte)0, (byte)0);
            ++count;
         }

         return count;
      }
   }

	/* adds a single step move (knight or king) to the move list */
	private static final int addStepMove(int base, int count, int from, int to) {
		if (searchBoard[to] == 0) {
			return count;
		}
		if (searchBoard[to] == 13 && capturesOnly) {
			return count;
		}
		if (searchBoard[to] == 13) {
			setMove(base + count, (byte) from, (byte) to, (byte) 13, (byte) 0, (byte) 0, (byte) 0);
			count++;
			return count;
		}
		// Empty and off-board squares were handled above, so parity now gives colour: differing
		// parity is a capture, equal parity is an own piece and adds nothing.
		if (searchBoard[to] % 2 != searchBoard[from] % 2) {
			setMove(base + count, (byte) from, (byte) to, searchBoard[to], (byte) 0, (byte) 0, (byte) 0);
			count++;
			return count;
		}
		return count;
	}

	/* adds a pawn move, with all promotions when the pawn reaches the last rank */
	private static final int addPawnMoves(int base, int count, int from, int to, boolean enPassant) {
		// Only off-board targets are rejected here; the caller decides whether the square suits a
		// push or a capture, and capturesOnly is not checked.
		if (searchBoard[to] == 0) {
			return count;
		}
		// For en passant the captured code is the opposing pawn, not the empty target square, so
		// unmaking can put that pawn back.
		if (enPassant) {
			if (searchBoard[from] == 1) {
				setMove(base + count, (byte) from, (byte) to, (byte) 2, (byte) 0, (byte) 0, (byte) 1);
				count++;
				return count;
			}
			setMove(base + count, (byte) from, (byte) to, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
			count++;
			return count;
		}
		byte captured = searchBoard[to];
		// Promotions are added queen (9), rook (7), knight (3), bishop (11), so the queen comes
		// first; black uses the even codes in the same order.
		if (searchBoard[from] == 1 && rowOf(from) == 7) {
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
		if (searchBoard[from] == 2 && rowOf(from) == 2) {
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
		if (searchBoard[to] == 0) {
			return count;
		}
		int step = to - from;
		boolean blocked = false;
		// The ray keeps stepping over empty squares even when capturesOnly suppresses quiet moves,
		// so a capture beyond them is still found; an enemy piece ends the ray after being added,
		// an own piece ends it without.
		do {
			if (searchBoard[to] == 13) {
				if (!capturesOnly) {
					setMove(base + count, (byte) from, (byte) to, (byte) 13, (byte) 0, (byte) 0, (byte) 0);
					count++;
				}
				to += step;
			} else if (searchBoard[to] % 2 != searchBoard[from] % 2) {
				setMove(base + count, (byte) from, (byte) to, searchBoard[to], (byte) 0, (byte) 0, (byte) 0);
				count++;
				blocked = true;
			} else {
				blocked = true;
			}
		} while (!blocked && searchBoard[to] != 0);
		return count;
	}

	private static final void setMove(int index, byte from, byte to, byte captured, byte castle, byte promotion,
			byte enPassant) {
		moveBuffer[index].from = from;
		moveBuffer[index].to = to;
		moveBuffer[index].captured = captured;
		moveBuffer[index].castleCode = castle;
		moveBuffer[index].promotion = promotion;
		moveBuffer[index].enPassantFlag = enPassant;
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
		byte enPassant = move.enPassantFlag;
		byte from = move.from;
		byte to = move.to;
		byte captured = move.captured;
		byte promotion = move.promotion;
		byte castle = move.castleCode;
		gamePly--;
		// searchPly is read as it stands and is not stepped here.
		halfmoveClock = savedHalfmoveClocks[searchPly];
		// The moving piece's id goes back to from and move.capturedSlot goes back to to; the en passant
		// branches then move that id to the captured pawn's real square.
		squareIndex[from] = squareIndex[to];
		squareIndex[to] = move.capturedSlot;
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
			officerCount++;
			break;
		}
		if (searchBoard[to] == 1) {
			if (enPassant != 0) {
				searchBoard[to] = 13;
				searchBoard[from] = 1;
				// En passant leaves the captured black pawn one rank behind the target, 12 squares
				// lower on this 12-wide board; a capture onto 90 restores the pawn on 78.
				searchBoard[to - 12] = 2;
				squareMoveCounts[to]--;
				squareMoveCounts[from]--;
				squareMoveCounts[to - 12]--;
				whiteToMove ^= 1;
				squareIndex[to - 12] = move.capturedSlot;
				pieceSquares[move.capturedSlot] = to - 12;
				squareIndex[to] = 0;
				return move;
			}
			searchBoard[to] = captured;
			searchBoard[from] = 1;
			squareMoveCounts[to]--;
			squareMoveCounts[from]--;
			whiteToMove ^= 1;
			return move;
		}
		if (searchBoard[to] == 2) {
			if (enPassant != 0) {
				searchBoard[to] = 13;
				searchBoard[from] = 2;
				searchBoard[to + 12] = 1;
				squareMoveCounts[to]--;
				squareMoveCounts[from]--;
				squareMoveCounts[to + 12]--;
				whiteToMove ^= 1;
				squareIndex[to + 12] = move.capturedSlot;
				pieceSquares[move.capturedSlot] = to + 12;
				squareIndex[to] = 0;
				return move;
			}
			searchBoard[to] = captured;
			searchBoard[from] = 2;
			squareMoveCounts[to]--;
			squareMoveCounts[from]--;
			whiteToMove ^= 1;
			return move;
		}
		// searchBoard[to] still holds the moved piece, so plain moves must return here before the
		// promotion and king branches; kings also need their square and any castling rook restored
		// below.
		if (searchBoard[to] != 5 && searchBoard[to] != 6 && promotion == 0) {
			searchBoard[from] = searchBoard[to];
			searchBoard[to] = captured;
			squareMoveCounts[to]--;
			squareMoveCounts[from]--;
			whiteToMove ^= 1;
			return move;
		}
		if (promotion != 0) {
			/* a promoted piece turns back into a pawn of its colour */
			if (searchBoard[to] % 2 != 0) {
				searchBoard[to] = captured;
				searchBoard[from] = 1;
				squareMoveCounts[to]--;
				squareMoveCounts[from]--;
				whiteToMove ^= 1;
				return move;
			}
			searchBoard[to] = captured;
			searchBoard[from] = 2;
			squareMoveCounts[to]--;
			squareMoveCounts[from]--;
			whiteToMove ^= 1;
			return move;
		}
		if (searchBoard[to] == 5) {
			whiteKingSquare = from;
			searchBoard[to] = captured;
			searchBoard[from] = 5;
			squareMoveCounts[to]--;
			squareMoveCounts[from]--;
			whiteToMove ^= 1;
			// Castle 1 moves the rook back from 31 to 33 and castle 2 from 29 to 26; the rook's
			// piece id follows it.
			if (castle == 1) {
				searchBoard[33] = 7;
				searchBoard[31] = 13;
				squareMoveCounts[33]--;
				squareMoveCounts[31]--;
				whiteCastleSide = 0;
				squareIndex[33] = squareIndex[31];
				squareIndex[31] = 0;
				pieceSquares[squareIndex[33]] = 33;
				return move;
			}
			if (castle == 2) {
				searchBoard[26] = 7;
				searchBoard[29] = 13;
				squareMoveCounts[26]--;
				squareMoveCounts[29]--;
				whiteCastleSide = 0;
				squareIndex[26] = squareIndex[29];
				squareIndex[29] = 0;
				pieceSquares[squareIndex[26]] = 26;
				return move;
			}
			return move;
		}
		blackKingSquare = from;
		searchBoard[to] = captured;
		searchBoard[from] = 6;
		squareMoveCounts[to]--;
		squareMoveCounts[from]--;
		whiteToMove ^= 1;
		// Castle 3 moves the rook back from 115 to 117 and castle 4 from 113 to 110.
		if (castle == 3) {
			searchBoard[117] = 8;
			searchBoard[115] = 13;
			squareMoveCounts[117]--;
			squareMoveCounts[115]--;
			blackCastleSide = 0;
			squareIndex[117] = squareIndex[115];
			squareIndex[115] = 0;
			pieceSquares[squareIndex[117]] = 117;
			return move;
		}
		if (castle == 4) {
			searchBoard[110] = 8;
			searchBoard[113] = 13;
			squareMoveCounts[110]--;
			squareMoveCounts[113]--;
			blackCastleSide = 0;
			squareIndex[110] = squareIndex[113];
			squareIndex[113] = 0;
			pieceSquares[squareIndex[110]] = 110;
			return move;
		}
		return move;
	}

	private static final boolean sameMove(OpeningBook first, OpeningBook second) {
		// Every field, capturedSlot included, must match for two moves to be the same.
		if (first.captured == second.captured && first.capturedSlot == second.capturedSlot && first.castleCode == second.castleCode
				&& first.enPassantFlag == second.enPassantFlag && first.from == second.from && first.to == second.to
				&& first.promotion == second.promotion) {
			return true;
		}
		return false;
	}

	private static final void undoAll() {
		if (!thinking && !quizMode) {
			undoingAll = true;
			if (historyPos == 0) {
				showMessage(137, displayDelay, 2000, 7);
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
		if (!thinking && !quizMode) {
			if (historyLength != 0 && historyPos != historyLength) {
				// All but the last move are redone with replaying set, so the board refresh and
				// end-of-game check run only for the final one.
				replaying = true;
				while (historyPos < historyLength - 1) {
					redoMove();
				}
				replaying = false;
				if (historyPos < historyLength) {
					redoMove();
				}
				return;
			}
			showMessage(134, displayDelay, 2000, 7);
		}
	}

	private static final void undoMove() {
		if (!thinking && !quizMode) {
			selectedIndex = -1;
			enteredMove = "";
			if (historyPos == 0) {
				showMessage(137, displayDelay, 2000, 7);
				return;
			}
			gameEnded = false;
			gameStatus = 0;
			// hashHistory entries are read before historyPos drops, because the book replay below
			// rewrites them; they are put back at the end.
			int positionHash = OpeningBook.hashHistory[historyPos - 1];
			int prevPositionHash = historyPos > 1 ? OpeningBook.hashHistory[historyPos - 2] : 0;
			historyPos--;
			currentMove = unpackMove(moveHistory[historyPos]);
			unmakeMove(currentMove);
			// Codes 13 and 0 mean no capture; any other code is counted in capturedCounts at code
			// - 1.
			if (currentMove.captured != 13 && currentMove.captured != 0) {
				capturedCounts[currentMove.captured - 1]--;
			}
			if (historyPos != 0) {
				/* take the previous move back and play it again to rebuild its notation */
				currentMove = unpackMove(moveHistory[historyPos - 1]);
				unmakeMove(currentMove);
				applyMove(currentMove);
				notation = "" + OpeningBook.toNotation(currentMove);
				notation = "" + OpeningBook.decorateMove(notation, currentMove);
				if (sideToMove == 0) {
					whiteNotation = notation;
				} else {
					blackNotation = notation;
				}
			} else {
				enPassantSquare = 0;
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
				OpeningBook.resetBook();
				replaying = true;
				for (int i = 0; i < historyPos; i++) {
					if (OpeningBook.bookEnabled) {
						OpeningBook.pickBookMove(unpackMove(moveHistory[i]));
					}
				}
				replaying = false;
				OpeningBook.computeBookStats();
				generateMoves(false);
			}
			sideToMove = savedSide;
			if (halfmoveClock > 1) {
				halfmoveClock -= 2;
			}
			screenState = 7;
			if (playerSide != sideToMove) {
				quizSolution = notation;
			}
			sideToMove = (byte) ((sideToMove + 1) % 2);
			moveReady = false;
			screenState = 7;
			currentMove = null;
			if (opponentMode == 1) {
				swapSides();
			}
			// This replaces the halfmoveClock adjusted above with the value saved after the move
			// was first played.
			halfmoveClock = OpeningBook.halfmoveHistory[historyPos];
			if (historyPos > 0) {
				OpeningBook.hashHistory[historyPos - 1] = prevPositionHash;
			}
			OpeningBook.hashHistory[historyPos] = positionHash;
			currentHash = positionHash;
			if (historyPos == 0) {
				showMessage(137, displayDelay, 2000, 7);
			}
		}
	}

	private static final void redoMove() {
		if (!thinking && !quizMode) {
			selectedIndex = -1;
			enteredMove = "";
			if (historyPos == historyLength) {
				showMessage(134, displayDelay, 2000, 7);
				return;
			}
			gameStatus = 0;
			gameEnded = false;
			currentMove = unpackMove(moveHistory[historyPos]);
			applyMove(currentMove);
			moveHistory[historyPos] = packMove(currentMove);
			byte savedSide = sideToMove;
			sideToMove = playerSide;
			if (OpeningBook.bookEnabled) {
				OpeningBook.pickBookMove(currentMove);
			}
			sideToMove = savedSide;
			OpeningBook.computeBookStats();
			if (!replaying) {
				generateMoves(!quizMode);
			}
			notation = "" + OpeningBook.toNotation(currentMove);
			notation = "" + OpeningBook.decorateMove(notation, currentMove);
			if (sideToMove == 0) {
				whiteNotation = notation;
			} else {
				blackNotation = notation;
			}
			if (currentMove.captured != 13 && currentMove.captured != 0) {
				capturedCounts[currentMove.captured - 1]++;
			}
			historyPos++;
			// halfmoveHistory[n] holds the half-move clock after n moves; undoMove reads it back.
			OpeningBook.halfmoveHistory[historyPos] = (byte) halfmoveClock;
			selectedIndex = -1;
			if (playerSide != sideToMove) {
				quizSolution = notation;
			}
			sideToMove = (byte) ((sideToMove + 1) % 2);
			moveReady = false;
			screenState = 7;
			currentMove = null;
			if (opponentMode == 1) {
				swapSides();
			}
			if (!quizMode) {
				if (!replaying && updateResultText()) {
					showGameEnd();
					return;
				}
				if (historyPos == historyLength) {
					showMessage(134, displayDelay, 2000, 7);
				}
			}
		}
	}

	private static final void moveNow() {
		if (sideToMove != playerSide) {
			aborted = true;
		}
	}

	private static final void showGameEnd() {
		lastCheckTime = System.currentTimeMillis();
		// In review mode a finished game goes to screen 12, with 54 next only when gameStatus is 0.
		if (classicReplay) {
			if (gameStatus == 0) {
				nextState = 54;
			} else {
				nextState = 7;
			}
			screenState = 12;
			return;
		}
		screenState = 9;
		lastCheckTime = System.currentTimeMillis();
		nextState = 7;
		gameEnded = true;
	}

	/* evaluation with pawn structure terms, used when few pieces are left */
	private static final long evaluateEndgame() {
		long score = 0L;
		// Files are shifted up by one so that file - 1 and file + 1 can be read for pawns on the
		// edge files.
		for (int file = 0; file < 11; file++) {
			pawnCounts[0][file] = 0;
			pawnCounts[1][file] = 0;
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
				if (searchBoard[square] == 1) {
					pawnCounts[1][file]++;
					if (rank < minRow[file]) {
						minRow[file] = rank;
					}
				} else if (searchBoard[square] == 2) {
					pawnCounts[0][file]++;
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
				switch (searchBoard[square]) {
				case 1: {
					boolean isolated = false;
					boolean backward = false;
					score = score + 100L + whitePawnTable[square];
					// Backward costs 8; backward with no friendly pawn on either neighbouring file
					// is also isolated for another 5, and both are penalised again (3 and 5) when
					// no enemy pawn shares the file.
					if (minRow[file + 1] > rank && minRow[file - 1] > rank) {
						score -= 8L;
						backward = true;
						if (pawnCounts[1][file + 1] == 0 && pawnCounts[1][file - 1] == 0) {
							score -= 5L;
							isolated = true;
						}
					}
					if (pawnCounts[0][file] == 0) {
						if (backward) {
							score -= 3L;
						}
						if (isolated) {
							score -= 5L;
						}
					}
					// Doubled pawns: with three white pawns on a file, each loses 3 * 2 = 6.
					if (pawnCounts[1][file] > 1) {
						score -= 3 * (pawnCounts[1][file] - 1);
					}
					/* passed pawn */
					if (pawnCounts[0][file] == 0 && rank >= maxRow[file - 1]
							&& rank >= maxRow[file + 1]) {
						// A passed pawn earns three times its table value, plus 18 unless it is
						// isolated.
						score += 3 * whitePawnTable[square];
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
					if (maxRow[file + 1] < rank && maxRow[file - 1] < rank) {
						score += 8L;
						backward = true;
						if (pawnCounts[0][file + 1] == 0 && pawnCounts[0][file - 1] == 0) {
							score += 5L;
							isolated = true;
						}
					}
					if (pawnCounts[1][file] == 0) {
						if (backward) {
							score += 3L;
						}
						if (isolated) {
							score += 5L;
						}
					}
					if (pawnCounts[0][file] > 1) {
						score += 3 * (pawnCounts[0][file] - 1);
					}
					/* passed pawn */
					if (pawnCounts[1][file] == 0 && rank <= minRow[file - 1]
							&& rank <= minRow[file + 1]) {
						score -= 3 * blackPawnTable[square];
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
					score += whiteKingTable[square];
					break;
				case 6:
					score -= whiteKingTable[square];
					break;
				case 7:
					score += 500L;
					if (rank == 7) {
						score += 12L;
					}
					if (pawnCounts[1][file] == 0) {
						score += 5L;
						if (pawnCounts[0][file] == 0) {
							score += 3L;
						}
					}
					break;
				case 8:
					score -= 500L;
					if (rank == 2) {
						score -= 12L;
					}
					if (pawnCounts[0][file] == 0) {
						score -= 5L;
						if (pawnCounts[1][file] == 0) {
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
		// With more officers than rootOfficerCount, a lead beyond 90 either way is widened by 10.
		if (rootOfficerCount < officerCount) {
			if (score > 90L) {
				score += 10L;
			} else if (score < -90L) {
				score -= 10L;
			}
		}
		// The score is positive for white; it is returned as is when whiteToMove is 1 and negated
		// otherwise.
		if (whiteToMove == 1) {
			return score;
		}
		return -score;
	}

	private final static long pieceBalance() {
		long evaluationScore = 0;

		for (int id = 1; id <= pieceCount; id++) {
			evaluationScore = evaluationScore + pieceValues[searchBoard[pieceSquares[id]]]
					+ pieceTables[searchBoard[pieceSquares[id]]][pieceSquares[id]];
		}
		if (whiteToMove == 1) {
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
            pawnCounts[0][i] = 0;
            pawnCounts[1][i] = 0;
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
                if(searchBoard[square] == 1) {
                    ++pawnCounts[1][file];
                    if(rank < minRow[file]) {
                        minRow[file] = rank;
                    }
                } else if(searchBoard[square] == 2) {
                    ++pawnCounts[0][file];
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
                switch(searchBoard[square]) {
                case 1: {
                    boolean unsupported = false;
                    boolean isolated = false;
                    score += 100L;
                    score += whitePawnTable[square];
                    // Neither adjacent file has a code-1 pawn at or behind this rank, so this pawn
                    // loses 5. It loses 3 more when both adjacent files have no code-1 pawns at
                    // all.
                    if(minRow[file + 1] > rank && minRow[file - 1] > rank) {
                        score -= 5L;
                        unsupported = true;
                        if(pawnCounts[1][file + 1] == 0 && pawnCounts[1][file - 1] == 0) {
                            score -= 3L;
                            isolated = true;
                        }
                    }

                    // These penalties apply only when the file has no code-2 pawn. An isolated
                    // pawn there loses 5 + 3 + 4 + 8 = 20 in total.
                    if(pawnCounts[0][file] == 0) {
                        if(unsupported) {
                            score -= 4L;
                        }

                        if(isolated) {
                            score -= 8L;
                        }
                    }

                    // Each pawn on a file holding n of them loses 2 * (n - 1), so three pawns on
                    // one file lose 12 together.
                    if(pawnCounts[1][file] > 1) {
                        score -= 2 * (pawnCounts[1][file] - 1);
                    }

                    // There is no opposing pawn on this file and none ahead on either neighbouring
                    // file. whitePawnTable[square] is then counted three times in all, plus 15
                    // unless the pawn is isolated.
                    if(pawnCounts[0][file] == 0 && rank >= maxRow[file - 1] && rank >= maxRow[file + 1]) {
                        score += 2 * whitePawnTable[square];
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
                    score -= blackPawnTable[square];
                    if(maxRow[file + 1] < rank && maxRow[file - 1] < rank) {
                        score += 5L;
                        unsupported = true;
                        if(pawnCounts[0][file + 1] == 0 && pawnCounts[0][file - 1] == 0) {
                            score += 3L;
                            isolated = true;
                        }
                    }

                    if(pawnCounts[1][file] == 0) {
                        if(unsupported) {
                            score += 4L;
                        }

                        if(isolated) {
                            score += 8L;
                        }
                    }

                    if(pawnCounts[0][file] > 1) {
                        score += 2 * (pawnCounts[0][file] - 1);
                    }

                    if(pawnCounts[1][file] == 0 && rank <= minRow[file - 1] && rank <= minRow[file + 1]) {
                        score -= 2 * blackPawnTable[square];
                        if(!isolated) {
                            score -= 15L;
                        }
                    }
                    break;
                }
                case 3:
                    score += 310L;
                    score += knightTable[square];
                    break;
                case 4:
                    score -= 310L;
                    score -= knightTable[square];
                    break;
                // +20 once whiteCastleSide is nonzero. Otherwise, when squareMoveCounts[30] is nonzero, -7, and -8
                // more if the file has no code-1 pawn.
                case 5:
                    score += whiteKingTable[square];
                    if(whiteCastleSide != 0) {
                        score += 20L;
                    } else if(squareMoveCounts[30] != 0) {
                        score -= 7L;
                        if(pawnCounts[1][file] == 0) {
                            score -= 8L;
                        }
                    }

                    // For this file and each neighbour, the most backward code-1 pawn in front
                    // costs 8 per rank of gap beyond the first (7 on the neighbours). A pawn two
                    // ranks ahead on the same file costs 8. A file whose most backward pawn is
                    // level with or behind the king, or that has no pawn, costs a flat 12.
                    if(rank < minRow[file] && pawnCounts[1][file] != 0) {
                        score -= 8 * (minRow[file] - rank - 1);
                    } else {
                        score -= 12L;
                    }

                    if(rank < minRow[file + 1] && pawnCounts[1][file + 1] != 0) {
                        score -= 7 * (minRow[file + 1] - rank - 1);
                    } else {
                        score -= 12L;
                    }

                    if(rank < minRow[file - 1] && pawnCounts[1][file - 1] != 0) {
                        score -= 7 * (minRow[file - 1] - rank - 1);
                    } else {
                        score -= 12L;
                    }
                    break;
                // Mirror of case 5 for code 6, using blackCastleSide, squareMoveCounts[114], maxRow and
                // pawnCounts[0].
                case 6:
                    score -= blackKingTable[square];
                    if(blackCastleSide != 0) {
                        score -= 20L;
                    } else if(squareMoveCounts[114] != 0) {
                        score += 7L;
                        if(pawnCounts[0][file] == 0) {
                            score += 8L;
                        }
                    }

                    if(rank > maxRow[file] && pawnCounts[0][file] != 0) {
                        score += 8 * (rank - maxRow[file] - 1);
                    } else {
                        score += 12L;
                    }

                    if(rank > maxRow[file + 1] && pawnCounts[0][file + 1] != 0) {
                        score += 7 * (rank - maxRow[file + 1] - 1);
                    } else {
                        score += 12L;
                    }

                    if(rank > maxRow[file - 1] && pawnCounts[0][file - 1] != 0) {
                        score += 7 * (rank - maxRow[file - 1] - 1);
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

                    if(pawnCounts[1][file] == 0) {
                        score += 5L;
                        if(pawnCounts[0][file] == 0) {
                            score += 3L;
                        }
                    }
                    break;
                case 8:
                    score -= 500L;
                    if(rank == 2) {
                        score -= 8L;
                    }

                    if(pawnCounts[0][file] == 0) {
                        score -= 5L;
                        if(pawnCounts[1][file] == 0) {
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
                    score += bishopTable[square];
                    break;
                case 12:
                    score -= 325L;
                    score -= bishopTable[square];
                    break;
                default:
                    break;
                }
            }
        }

        // Square 53 is 41 + 12. The penalty applies when squareMoveCounts[41] is 0 and 53 holds something
        // other than 13, a code loadBoard does not treat as a piece. The next three checks repeat
        // this for 42/54 and, with the opposite sign, 101/89 and 102/90.
        if(squareMoveCounts[41] == 0 && searchBoard[53] != 13) {
            score -= 5L;
        }

        if(squareMoveCounts[42] == 0 && searchBoard[54] != 13) {
            score -= 5L;
        }

        if(squareMoveCounts[101] == 0 && searchBoard[89] != 13) {
            score += 5L;
        }

        if(squareMoveCounts[102] == 0 && searchBoard[90] != 13) {
            score += 5L;
        }

        // whiteKingSquare and blackKingSquare are used as squares here; loadBoard sets them to 30 and 114.
        int whiteKingFile = 1 + colOf(whiteKingSquare);
        int blackKingFile = 1 + colOf(blackKingSquare);
        // kings on distant wings: reward pawn storms against the enemy king
        if(whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
            // mirroredRank is indexed by the rank of the code-2 pawn; a file without one looks up
            // the sentinel rank 2. On the other side, a code-1 pawn on rank 5 beside blackKingSquare's
            // file adds 3 * (5 - 2) = 9. A file with no code-1 pawn adds 15 through the sentinel
            // 7, plus 8 or 6 from the checks below.
            score -= 3 * (mirroredRank[maxRow[whiteKingFile]] - 2);
            score -= 3 * (mirroredRank[maxRow[whiteKingFile + 1]] - 2);
            score -= 3 * (mirroredRank[maxRow[whiteKingFile - 1]] - 2);
            score += 3 * (minRow[blackKingFile] - 2);
            score += 3 * (minRow[blackKingFile + 1] - 2);
            score += 3 * (minRow[blackKingFile - 1] - 2);
            if(pawnCounts[0][whiteKingFile] == 0) {
                score -= 8L;
            }

            if(pawnCounts[0][whiteKingFile + 1] == 0) {
                score -= 6L;
            }

            if(pawnCounts[0][whiteKingFile - 1] == 0) {
                score -= 6L;
            }

            if(pawnCounts[1][blackKingFile] == 0) {
                score += 8L;
            }

            if(pawnCounts[1][blackKingFile + 1] == 0) {
                score += 6L;
            }

            if(pawnCounts[1][blackKingFile - 1] == 0) {
                score += 6L;
            }
        }

        // Below the endgame threshold, a lead beyond 90 grows by 10: 150 becomes 160, -120 becomes
        // -130, and 60 stays 60. rootOfficerCount is not updated in this method.
        if(rootOfficerCount < officerCount) {
            if(score > 90L) {
                score += 10L;
            } else if(score < -90L) {
                score -= 10L;
            }
        }

        // The sum is built with the code-1 side positive and is negated whenever whiteToMove is not 1.
        if(whiteToMove == 1) {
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
            pawnCounts[0][i] = 0;
            pawnCounts[1][i] = 0;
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
                if(searchBoard[square] == 1) {
                    ++pawnCounts[1][file];
                    if(rank < minRow[file]) {
                        minRow[file] = rank;
                    }
                } else if(searchBoard[square] == 2) {
                    ++pawnCounts[0][file];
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
                switch(searchBoard[square]) {
                case 1: {
                    boolean unsupported = false;
                    boolean isolated = false;
                    score += 100L;
                    score += whitePawnTable[square];
                    if(minRow[file + 1] > rank && minRow[file - 1] > rank) {
                        // An unsupported pawn on rank 2 skips the 3-point penalty but is still
                        // marked unsupported for the checks below.
                        if(rank != 2) {
                            score -= 3L;
                        }

                        unsupported = true;
                        if(pawnCounts[1][file + 1] == 0 && pawnCounts[1][file - 1] == 0) {
                            score -= 2L;
                            isolated = true;
                        }
                    }

                    if(pawnCounts[0][file] == 0) {
                        if(unsupported) {
                            score -= 3L;
                        }

                        if(isolated) {
                            score -= 5L;
                        }
                    }

                    if(pawnCounts[1][file] > 1) {
                        score -= 2 * (pawnCounts[1][file] - 1);
                    }

                    // Same test as in the full evaluation, but the table value is added once more
                    // instead of twice, and the extra bonus is 10 instead of 15.
                    if(pawnCounts[0][file] == 0 && rank >= maxRow[file - 1] && rank >= maxRow[file + 1]) {
                        score += whitePawnTable[square];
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
                    score -= blackPawnTable[square];
                    if(maxRow[file + 1] < rank && maxRow[file - 1] < rank) {
                        if(rank != 7) {
                            score += 3L;
                        }

                        unsupported = true;
                        if(pawnCounts[0][file + 1] == 0 && pawnCounts[0][file - 1] == 0) {
                            score += 2L;
                            isolated = true;
                        }
                    }

                    if(pawnCounts[1][file] == 0) {
                        if(unsupported) {
                            score += 3L;
                        }

                        if(isolated) {
                            score += 5L;
                        }
                    }

                    if(pawnCounts[0][file] > 1) {
                        score += 2 * (pawnCounts[0][file] - 1);
                    }

                    if(pawnCounts[1][file] == 0 && rank <= minRow[file - 1] && rank <= minRow[file + 1]) {
                        score -= blackPawnTable[square];
                        if(!isolated) {
                            score -= 10L;
                        }
                    }
                    break;
                }
                case 3:
                    score += 310L;
                    score += knightTable[square];
                    break;
                case 4:
                    score -= 310L;
                    score -= knightTable[square];
                    break;
                case 5:
                    score += whiteKingTable[square];
                    if(whiteCastleSide != 0) {
                        score += 12L;
                    } else if(squareMoveCounts[30] != 0) {
                        score -= 4L;
                        if(pawnCounts[1][file] == 0) {
                            score -= 6L;
                        }
                    }

                    if(rank < minRow[file] && pawnCounts[1][file] != 0) {
                        score -= 5 * (minRow[file] - rank - 1);
                    } else {
                        score -= 8L;
                    }

                    if(rank < minRow[file + 1] && pawnCounts[1][file + 1] != 0) {
                        score -= 4 * (minRow[file + 1] - rank - 1);
                    } else {
                        score -= 8L;
                    }

                    if(rank < minRow[file - 1] && pawnCounts[1][file - 1] != 0) {
                        score -= 4 * (minRow[file - 1] - rank - 1);
                    } else {
                        score -= 8L;
                    }
                    break;
                case 6:
                    score -= blackKingTable[square];
                    if(blackCastleSide != 0) {
                        score -= 12L;
                    } else if(squareMoveCounts[114] != 0) {
                        score += 4L;
                        if(pawnCounts[0][file] == 0) {
                            score += 6L;
                        }
                    }

                    if(rank > maxRow[file] && pawnCounts[0][file] != 0) {
                        score += 5 * (rank - maxRow[file] - 1);
                    } else {
                        score += 8L;
                    }

                    if(rank > maxRow[file + 1] && pawnCounts[0][file + 1] != 0) {
                        score += 4 * (rank - maxRow[file + 1] - 1);
                    } else {
                        score += 8L;
                    }

                    if(rank > maxRow[file - 1] && pawnCounts[0][file - 1] != 0) {
                        score += 4 * (rank - maxRow[file - 1] - 1);
                    } else {
                        score += 8L;
                    }
                    break;
                case 7:
                    score += 500L;
                    if(rank == 7) {
                        score += 8L;
                    }

                    if(pawnCounts[1][file] == 0) {
                        score += 5L;
                        if(pawnCounts[0][file] == 0) {
                            score += 3L;
                        }
                    }
                    break;
                case 8:
                    score -= 500L;
                    if(rank == 2) {
                        score -= 8L;
                    }

                    if(pawnCounts[0][file] == 0) {
                        score -= 5L;
                        if(pawnCounts[1][file] == 0) {
                            score -= 3L;
                        }
                    }
                    break;
                case 9:
                    score += 900L;
                    // early queen development while minor pieces are still home
                    if(square != 29 && (squareMoveCounts[28] == 0 || squareMoveCounts[27] == 0 || squareMoveCounts[31] == 0 || squareMoveCounts[32] == 0)) {
                        score -= 4L;
                    }
                    break;
                case 10:
                    score -= 900L;
                    // Mirror of the code-9 check, with square 113 and squareMoveCounts entries 111, 112, 115 and 116.
                    if(square != 113 && (squareMoveCounts[112] == 0 || squareMoveCounts[111] == 0 || squareMoveCounts[115] == 0 || squareMoveCounts[116] == 0)) {
                        score += 4L;
                    }
                    break;
                case 11:
                    score += 325L;
                    score += bishopTable[square];
                    break;
                case 12:
                    score -= 325L;
                    score -= bishopTable[square];
                    break;
                default:
                    break;
                }
            }
        }

        if(squareMoveCounts[41] == 0 && searchBoard[53] != 13) {
            score -= 7L;
        }

        if(squareMoveCounts[42] == 0 && searchBoard[54] != 13) {
            score -= 7L;
        }

        if(squareMoveCounts[101] == 0 && searchBoard[89] != 13) {
            score += 7L;
        }

        if(squareMoveCounts[102] == 0 && searchBoard[90] != 13) {
            score += 7L;
        }

        int whiteKingFile = 1 + colOf(whiteKingSquare);
        int blackKingFile = 1 + colOf(blackKingSquare);
        // Same wing test as in the full evaluation, with weight 1 instead of 3 on pawn ranks and
        // 6/4 for files without pawns.
        if(whiteKingFile - blackKingFile > 2 || blackKingFile - whiteKingFile > 2) {
            score -= mirroredRank[maxRow[whiteKingFile]] - 2;
            score -= mirroredRank[maxRow[whiteKingFile + 1]] - 2;
            score -= mirroredRank[maxRow[whiteKingFile - 1]] - 2;
            score += minRow[blackKingFile] - 2;
            score += minRow[blackKingFile + 1] - 2;
            score += minRow[blackKingFile - 1] - 2;
            if(pawnCounts[0][whiteKingFile] == 0) {
                score -= 6L;
            }

            if(pawnCounts[0][whiteKingFile + 1] == 0) {
                score -= 4L;
            }

            if(pawnCounts[0][whiteKingFile - 1] == 0) {
                score -= 4L;
            }

            if(pawnCounts[1][blackKingFile] == 0) {
                score += 6L;
            }

            if(pawnCounts[1][blackKingFile + 1] == 0) {
                score += 4L;
            }

            if(pawnCounts[1][blackKingFile - 1] == 0) {
                score += 4L;
            }
        }

        // This version has no endgame widening; the sign rule matches evaluatePosition.
        if(whiteToMove == 1) {
            return score;
        } else {
            return -score;
        }
    }

    /**
     * Resets all game state from a position of at least 144 entries, copied into both searchBoard and
     * board.
     */
    private static final void loadBoard(byte[] position) {
        int i;
        for(i = 0; i < 144; ++i) {
            searchBoard[i] = board[i] = position[i];
        }

        for(i = 0; i <= 143; ++i) {
            squareMoveCounts[i] = 0;
        }

        whiteToMove = 1;
        enPassantSquare = 0;
        whiteKingSquare = 30;
        blackKingSquare = 114;
        whiteCastleSide = 0;
        blackCastleSide = 0;
        halfmoveClock = 0;
        OpeningBook.halfmoveHistory[0] = 0;
        gamePly = 0;
        gameStatus = 0;
        capturesOnly = false;
        officerCount = 14;
        aborted = false;
        searchCancelled = false;
        historyLength = 0;
        extraMoves = 0;
        historyPos = 0;

        for(i = 0; i < capturedCounts.length; ++i) {
            capturedCounts[i] = 0;
        }

        // The piece list is 1-based. pieceSquares[0] stays 0, and squareIndex is 0 for squares
        // without a piece, so 0 in either means no piece. The evaluations skip list entries equal
        // to 0.
        pieceSquares[0] = 0;
        pieceCount = 0;

        // rebuild the piece list from the playable squares
        for(i = 26; i < 118; ++i) {
            // Codes 0 and 13 are not pieces. Only squares 26..117 are scanned, so squareIndex
            // outside that range keeps its old values.
            if(searchBoard[i] == 0 || searchBoard[i] == 13) {
                squareIndex[i] = 0;
            } else {
                ++pieceCount;
                pieceSquares[pieceCount] = i;
                squareIndex[i] = pieceCount;
            }
        }

        whiteClock = 0L;
        blackClock = 0L;
        startTime = System.currentTimeMillis();
        whiteClockBase = 0L;
        blackClockBase = 0L;
        resetTimer();
        // The hash is taken last, after the board and piece list are rebuilt. It seeds
        // hashHistory[0], the first entry isRepetition can compare against.
        currentHash = computeHash();
        OpeningBook.hashHistory[0] = currentHash;
    }

    /**
     * Compares currentHash with hashHistory entries an even number of plies back. Nothing is
     * checked while halfmoveClock is below 4.
     */
    public static final boolean isRepetition() {
        int repeats = 0;
        repeatCount = 0;
        if(halfmoveClock >= 4) {
            int start;
            if(gamePly - searchPly + 1 < gamePly - halfmoveClock) {
                start = gamePly - halfmoveClock;
            } else {
                start = gamePly - searchPly + 1;
            }

            // A single match in this window counts as a repetition. The window starts at whichever
            // is later, searchPly - 1 plies back or halfmoveClock plies back. With gamePly 20,
            // searchPly 6 and halfmoveClock 10 it checks indices 18 and 16.
            for(int index = gamePly - 2; index >= 0 && index >= start; index -= 2) {
                if(currentHash == OpeningBook.hashHistory[index]) {
                    return true;
                }
            }
        }

        // Entries older than the first window need two matches before the position counts as
        // repeated.
        if(halfmoveClock >= 6) {
            // Subtracting searchPly % 2 keeps the offset from gamePly even, so only entries
            // with the same side to move are compared. With gamePly 20 and searchPly 5 the
            // scan starts at 14 and steps through 14, 12 and 10.
            int from = gamePly - searchPly - searchPly % 2;
            int limit = gamePly - halfmoveClock;

            for(int index = from; index >= 0 && index >= limit; index -= 2) {
                if(currentHash == OpeningBook.hashHistory[index]) {
                    ++repeats;
                }

                if(repeats >= 2) {
                    return true;
                }
            }
        }

        // repeatCount is 0 on every true return; on a false return it holds the count of older matches,
        // which is 0 or 1.
        repeatCount = repeats;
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
     * or when legalMoveCount is 0, the result is emptyMove.
     */
    private static final OpeningBook findMoveByPrefix(String prefix) {
        OpeningBook move = new OpeningBook();

        for(int i = 0; i < legalMoveCount; ++i) {
            if(OpeningBook.toNotation(unpackMove(legalMoves[i], move)).indexOf(prefix) == 0) {
                return move;
            }
        }

        return emptyMove;
    }

    // Picks the status text for the current gameStatus and the move kind that goes with it.
    // Returns false when there is nothing to report.
    private static final boolean updateResultText() {
        // With gameStatus 0 both messageText and resultTune are left untouched.
        if(gameStatus == 0) {
            return false;
        }

        // resultTune stays -1 for levels 4 to 7. Any other nonzero gameStatus also returns true, with
        // messageText unchanged.
        resultTune = -1;
        switch(gameStatus) {
        case 1:
            messageText = getString(104);
            resultTune = 7;
            break;
        case 2:
            messageText = getString(107);
            // Levels 2 and 3 mirror each other on playerSide 0 and 1; opponentMode 1 always gives
            // resultTune 3.
            if(playerSide == 0 && opponentMode != 1) {
                resultTune = 2;
            } else {
                resultTune = 3;
            }
            break;
        case 3:
            messageText = getString(108);
            if(playerSide == 1 && opponentMode != 1) {
                resultTune = 2;
            } else {
                resultTune = 3;
            }
            break;
        case 4:
            messageText = getString(105);
            break;
        case 5:
            messageText = getString(106);
            break;
        case 6:
            messageText = getString(136);
            break;
        case 7:
            messageText = getString(138);
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Scans only the first attackedCount entries. Byte storage holds squares up to 127, and the
     * piece squares loadBoard lists lie within 26..117.
     */
    private static final boolean isMarked(int square) {
        for(int i = 0; i < attackedCount; ++i) {
            if(attackedSquares[i] == square) {
                return true;
            }
        }

        return false;
    }

    /**
     * Проверяет, есть ли ход from-to в списке ходов (младший байт — откуда, следующий — куда).
     */
    private static final boolean isListedMove(int from, int to) {
        // Only the first legalMoveCount entries are checked. For example, 0x1C1A has from 0x1A = 26
        // and to 0x1C = 28.
        for (int i = 0; i < legalMoveCount; i++) {
            if (from == (legalMoves[i] & 0xff) && to == (legalMoves[i] >> 8 & 0xff)) {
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
    private final void          pickRandomMove() {
        int bestMoveIdx = 0;
        byte[] safeMoves = new byte[100];
        Random rnd = new Random();
        pickedMove = emptyMove;
        // enPassantSquare, whiteToMove and currentHash are saved because generating and trying moves changes them.
        // They are restored after popFrame, so the board and these counters return to their
        // state before the search.
        int savedEnPassant = enPassantSquare;
        int wasWhiteToMove = whiteToMove;
        int savedHash = currentHash;
        pushFrame();
        int totalMoves = addMoves(frameBase(), 0);
        growFrame(totalMoves);
        int safeCount = 0;
        for (int i = 0; i < totalMoves; i++) {
            applyMove(frameMove(i));
            if (isKingSafe(frameMove(i))) {
                // safeMoves holds at most 100 move indices; later safe moves are not candidates.
                if (safeCount < safeMoves.length) {
                    safeMoves[safeCount++] = (byte) i;
                }
            }
            unmakeMove(frameMove(i));
        }
        OpeningBook move;
        if (safeCount != 0) {
            // Negating makes the value non-negative so r % safeCount is in 0..safeCount-1. For
            // example, r = -17 with 5 safe moves picks entry 2.
            int r = rnd.nextInt();
            if (r < 0)
                r = -r;
            bestMoveIdx = safeMoves[r % safeCount];
            pickedMove = frameMove(bestMoveIdx);
        } else {
            iterationDepth = 1;
            pumpFramesEnabled = false;
            // The search runs with a window of minus to plus 1,000,000 and depth iterationDepth = 1.
            // pumpFramesEnabled stays false until it returns.
            alphaBeta(-1000000L, 1000000L, iterationDepth);
            pumpFramesEnabled = true;
        }
        popFrame();
        currentHash = savedHash;
        enPassantSquare = savedEnPassant;
        whiteToMove = wasWhiteToMove;

        move = new OpeningBook();
        move.copyFrom(pickedMove);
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
        if (move.from == OpeningBook.bookLines[i][OpeningBook.bookPly] && move.to == OpeningBook.bookLines[i][OpeningBook.bookPly + 1]) {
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

        // state 9 and gameEnded are set only when updateResultText is true; otherwise state is left as
        // it was.
        if (updateResultText()) {
           
            lastCheckTime = System.currentTimeMillis();
            screenState = 9;
            gameEnded = true;
        }
    }

    /**
     * Устанавливает текущее меню, сбрасывает выбранный пункт и
     * определяет, какие пункты меню недоступны в текущем состоянии игры.
     *
     * @param menu номер меню
     */
    public static final void                   openMenu(int menu) {

        // clearSelection runs even for an out-of-range menu; currentMenu and cursorIndex then keep
        // their old values.
        clearSelection();

        if (menu < 0 || menu > menuData.length - 1) {
            return;
        }
        currentMenu = (byte) menu;
        cursorIndex = 0;

        if (currentMenu == 0) {
            loadSaveList(3);
            if (quizMode) {
                disabledItems[currentMenu][4] = resumeState == 8 || resumeState == 29 || arrowBlink || questionNumber > 10;
                disabledItems[currentMenu][5] = listCount == 0;
                disabledItems[currentMenu][6] = listCount == 0;
            } else if (classicReplay) {
                disabledItems[currentMenu][4] = true;
                disabledItems[currentMenu][5] = listCount == 0;
                disabledItems[currentMenu][6] = listCount == 0;
            } else {
                disabledItems[currentMenu][4] = resumeState == 8 || resumeState == 29 || arrowBlink;
                disabledItems[currentMenu][5] = listCount == 0;
                disabledItems[currentMenu][6] = listCount == 0;
            }
        }

        if (currentMenu == 1) {
            disabledItems[currentMenu][0] = true;
            if (opponentMode == 1) {

                disabledItems[currentMenu][2] = true;
                disabledItems[currentMenu][3] = true;
            } else {
                disabledItems[currentMenu][2] = false;
                disabledItems[currentMenu][3] = false;
                disabledItems[currentMenu][4] = false;
            }
            menuData[1][1] = (byte) (26 + opponentMode);
            menuData[1][2] = (chosenSide == 0 ? (byte) 23 : (byte) 24);

            // playerAssistance follows assistance only outside quiz and aborted modes, so the value
            // saved by loadQuiz is kept.
            if (!quizMode && !classicReplay) {
                playerAssistance = assistance;
            }

        }
        if (currentMenu == 3) {

            disabledItems[currentMenu][0] = true;
            // Item 0 is disabled, so the cursor starts on item 1, with savedMoveTimeIndex and savedLevelNumber taken
            // from the current level and cell.
            cursorIndex = 1;
            savedLevelNumber = levelNumber;
            savedMoveTimeIndex = moveTimeIndex;
        }

        if (currentMenu == 2) {
            disabledItems[currentMenu][0] = false;

            // While arrowBlink is set, every item but 0 is disabled and the rest of this setup is
            // skipped.
            if (arrowBlink) {
                for (int i = 1; i < disabledItems[currentMenu].length; i++) {
                    disabledItems[currentMenu][i] = true;
                }
                return;
            }
            if (classicReplay) {
                disabledItems[currentMenu][1] = historyPos == 0;

                disabledItems[currentMenu][2] = historyPos == 0;
                disabledItems[currentMenu][3] = historyPos == historyLength;
                disabledItems[currentMenu][4] = historyPos == historyLength;
                disabledItems[currentMenu][5] = true;
                disabledItems[currentMenu][6] = true;
                disabledItems[currentMenu][7] = true;
            } else if (quizMode || resumeState == 8 || resumeState == 29) {
                for (int i = 1; i < disabledItems[currentMenu].length; i++) {
                    disabledItems[currentMenu][i] = true;
                }
            } else {
                disabledItems[currentMenu][1] = historyPos == 0;

                disabledItems[currentMenu][2] = historyPos == 0;
                disabledItems[currentMenu][3] = historyPos == historyLength;
                disabledItems[currentMenu][4] = historyPos == historyLength;
                disabledItems[currentMenu][5] = gameEnded || sideToMove != playerSide || opponentMode == 1;
                disabledItems[currentMenu][6] = gameEnded || historyPos != historyLength || opponentMode == 1 || thinking;
                disabledItems[currentMenu][7] = sideToMove == playerSide || moveReady || gameEnded
                        || historyPos != historyLength;
                }
        }

        if (currentMenu == 4) {
            // 49 - soundMode maps soundMode 0..2 to item codes 49..47, matching the wrap in handleKey.
            menuData[4][1] = (byte) (49 - soundMode);
            menuData[4][2] = (showCoordinates ? (byte) 38 : (byte) 37);
            menuData[4][3] = (flipped == false ? (byte) 45 : (byte) 46);
            // These copies record the settings as they were on entering the menu.
            savedSoundMode = soundMode;
            savedShowCoordinates = showCoordinates;
            savedFlipped = flipped;
        }

        if (currentMenu == 5) {
            if (quizMode) {
                disabledItems[currentMenu][1] = true;
                disabledItems[currentMenu][3] = true;
                disabledItems[currentMenu][2] = true;
            } else
            if (classicReplay) {
                disabledItems[currentMenu][1] = true;
                disabledItems[currentMenu][3] = true;
                disabledItems[currentMenu][2] = true;
            } else {
                disabledItems[currentMenu][1] = arrowBlink || gameEnded || sideToMove != playerSide;
                disabledItems[currentMenu][3] = resumeState == 8 || resumeState == 29;
                disabledItems[currentMenu][2] = resumeState == 8 || resumeState == 29;
            }
            // 42 - assistance maps 0..2 to item codes 42..40.
            menuData[5][3] = (byte) (42 - assistance);
            menuData[5][2] = (bookTips ? ((byte) 54) : (byte) 55);
            savedAssistance = assistance;
            savedBookTips = bookTips;
        }
    }

    /**
     * Обрабатывает нажатие клавиши на выбранном пункте текущего меню.
     * Коды 1, 163841 и 32768 — клавиши подтверждения, 8 и 16 — листание значения.
     */
    public final void                          handleKey(int keyCode) {
        // Dispatch is on the item code stored in the menu, not on cursorIndex.
        switch (menuData[currentMenu][cursorIndex]) {
            case 0:
                openMenu(1);
                cursorIndex = 1;
                return;
            case 1:
                if (keyCode == 16) {
                    levelNumber++;
                    // levelNumber cycles through 1..9, and moveTimeIndex restarts at 1 for the new
                    // level.
                    if (levelNumber > 9) {
                        levelNumber = 1;
                    }
                    moveTimeIndex = 1;
                    return;
                }
                if (keyCode == 8) {
                    levelNumber--;
                    if (levelNumber < 1) {
                        levelNumber = 9;
                    }
                    moveTimeIndex = 1;
                    return;
                }
                if (keyCode == -1) {
                    selectLevel();
                    return;
                }
                break;
            case 10:
                menuOpen = false;
                classicGamesMode = false;
                screenState = 17;
                return;
            case 11:
                menuOpen = false;
                classicGamesMode = false;
                screenState = 18;
                return;
            case 12:
                screenState = -7;
                if (thinking) {
                    abortSearch = true;
                    return;
                }
                break;
            case 13:
                return;
            case 14:
                menuOpen = false;
                if (thinking) {
                    abortSearch = true;
                }
                undoMove();
                drawBoard();
                return;
            case 15:
                menuOpen = false;
                if (thinking) {
                    abortSearch = true;
                }
                undoAll();
                drawBoard();
                return;
            case 16:
                menuOpen = false;
                if (thinking) {
                    abortSearch = true;
                }
                redoMove();
                drawBoard();
                if (classicReplay) {
                    showCommentary();
                    return;
                }
                break;
            case 17:
                menuOpen = false;
                if (thinking) {
                    abortSearch = true;
                }
                redoAll();
                drawBoard();
                return;
            case 18:
                if (sideToMove == playerSide && !moveReady) {
                    startHint();
                    return;
                }
                break;
            case 19:
                if (!moveReady && historyLength == historyPos) {
                    if (thinking) {
                        abortSearch = true;
                    }
                    swapSides();
                    menuOpen = false;
                    screenState = 7;
                    return;
                }
                break;
            case 20:
                if (sideToMove != playerSide && !moveReady && historyLength == historyPos) {
                    menuOpen = false;
                    moveNow();
                    screenState = 7;
                    return;
                }
                break;
            case 21:
                if (sideToMove == playerSide) {
                    menuOpen = false;
                    screenState = 36;
                    return;
                }
                break;
            case 22:
                menuOpen = false;
                classicGamesMode = false;
                screenState = 22;
                return;
            case 23:
            case 24:
                // Keys 1, 163841 and 32768 confirm, and any other key toggles the value. 47 - x
                // swaps 23 and 24, and chosenSide flips with it so openMenu(1) rebuilds the same
                // label.
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    menuData[currentMenu][cursorIndex] = (byte) (47 - menuData[currentMenu][cursorIndex]);
                    chosenSide = (chosenSide == 0 ? (byte) 1 : (byte) 0);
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
                    // Rebuilding menu 1 makes item 1 show 26 + opponentMode and updates which items are
                    // disabled; the cursor goes back to item 1.
                    opponentMode = (byte) (1 - opponentMode);
                    openMenu(1);
                    cursorIndex = 1;
                    return;
                }
                restartGame();
                return;
            case 34:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    break;
                }
                openMenu(3);
                cursorIndex = 1;
                return;
            case 36:
                // Key 8 on cell 1 wraps to the cell before the first 0 in the level's row, or to 8
                // when cells 1..8 hold no 0.
                if (keyCode == 8) {
                    if (moveTimeIndex == 1) {
                        int i;
                        for (i = 1; i < 8 + 1; i++) {
                            if (moveTimeTable[(levelNumber - 1) * (8 + 1) + i] == 0) {
                                moveTimeIndex = i - 1;
                                break;
                            }
                        }
                        if (i > 8) {
                            moveTimeIndex = 8;
                            return;
                        }
                        break;
                    }
                    moveTimeIndex--;
                    return;
                }
                if (keyCode == 16) {
                    // Key 16 wraps to 1 when the current cell holds -1.
                    if (moveTimeTable[(levelNumber - 1) * (8 + 1) + moveTimeIndex] == -1) {
                        moveTimeIndex = 1;
                        return;
                    }
                    moveTimeIndex++;
                    return;
                }
                break;
            case 37:
            case 38:
                showCoordinates = !showCoordinates;
                // 75 - x swaps 37 and 38 in step with showCoordinates. Any key, confirm included,
                // toggles it.
                menuData[currentMenu][cursorIndex] = (byte) (75 - menuData[currentMenu][cursorIndex]);
                break;
            case 39:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    break;
                }
                menuOpen = false;
                screenState = 11;
                return;
            case 40:
            case 41:
            case 42:
                // Codes wrap within 40..42 and assistance = 42 - code, so 40 gives 2 and 42 gives
                // 0. Settings are synced on every key, confirm or not.
                if (keyCode == 16) {
                    menuData[currentMenu][cursorIndex]++;
                }
                if (keyCode == 8) {
                    menuData[currentMenu][cursorIndex]--;
                }
                if (menuData[currentMenu][cursorIndex] > 42) {
                    menuData[currentMenu][cursorIndex] = 40;
                }
                if (menuData[currentMenu][cursorIndex] < 40) {
                    menuData[currentMenu][cursorIndex] = 42;
                }
                assistance = 42 - menuData[currentMenu][cursorIndex];
                OpeningBook.syncSettings(true);
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    break;
                }
                if (arrowBlink) {
                    openMenu(currentMenu);
                    return;
                }
                menuOpen = false;
                if (updateResultText()) {
                    showGameEnd();
                    return;
                }
                screenState = 7;
                return;
            case 45:
            case 46:
                flipped = !flipped;
                // 91 - x swaps 45 and 46 in step with flipped.
                menuData[currentMenu][cursorIndex] = (byte) (91 - menuData[currentMenu][cursorIndex]);
                return;
            case 47:
            case 48:
            case 49:
                // Codes wrap within 47..49 and soundMode = 49 - code gives 2..0, the inverse of 49 -
                // soundMode in openMenu(4).
                if (keyCode == 16) {
                    menuData[currentMenu][cursorIndex]++;
                    if (menuData[currentMenu][cursorIndex] > 49) {
                        menuData[currentMenu][cursorIndex] = 47;
                    }
                    soundMode = (byte) (49 - menuData[currentMenu][cursorIndex]);
                    return;
                }
                if (keyCode == 8) {
                    menuData[currentMenu][cursorIndex]--;
                    if (menuData[currentMenu][cursorIndex] < 47) {
                        menuData[currentMenu][cursorIndex] = 49;
                    }
                    soundMode = (byte) (49 - menuData[currentMenu][cursorIndex]);
                    return;
                }
                break;
            case 50:
                if (thinking) {
                    abortSearch = true;
                }
                OpeningBook.clearCaches();
                loading = true;
                classicReplay = false;
                OpeningBook.clearCaches();
                loadQuiz(-1);
                questionNumber = 1;
                quizTotal = 0L;
                loadedQuizClock = 0L;
                screenState = 35;
                lastCheckTime = System.currentTimeMillis();
                loading = false;
                return;
            case 52:
                screenState = 60;
                menuOpen = false;
                helpPage = 0;
                return;
            case 53:
                screenState = 61;
                menuOpen = false;
                helpPage = 0;
                return;
            case 54:
            case 55:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    if (keyCode != 8 && keyCode != 16) {
                        break;
                    }
                    // 109 - x swaps 54 and 55 in step with bookTips. Keys other than 8, 16 and the
                    // confirm keys do nothing.
                    menuData[currentMenu][cursorIndex] = (byte) (109 - menuData[currentMenu][cursorIndex]);
                    bookTips = !bookTips;
                    OpeningBook.syncSettings(true);
                    return;
                }
                if (arrowBlink) {
                    openMenu(currentMenu);
                    return;
                }
                menuOpen = false;
                screenState = 7;
                return;
            case 56:
                classicGamesMode = true;
                messagePending = true;
                paintDone = true;
                menuOpen = false;
                screenState = 17;
                return;
            case 60:
            case 61:
                if (keyCode != 1 && keyCode != 163841 && keyCode != 32768) {
                    if (keyCode != 8 && keyCode != 16) {
                        break;
                    }
                    // 121 - x swaps 60 and 61 in step with markLastMove.
                    menuData[currentMenu][cursorIndex] = (byte) (121 - menuData[currentMenu][cursorIndex]);
                    markLastMove = !markLastMove;
                    return;
                }
                if (arrowBlink) {
                    openMenu(currentMenu);
                    return;
                }
                menuOpen = false;
                screenState = 7;
                return;
            default:
                break;
        }
    }

    /**
     * Cells are stored 9 per level, with moveTimeIndex 1..8 used. For example, level 2, cell 3 is
     * index 12.
     */
    public static final void selectLevel() {
        savedLevelNumber = levelNumber;
        depthLimit = levelNumber / 2;
        levelParity = levelNumber % 2;
        moveTimeSeconds = moveTimeTable[(levelNumber - 1) * (8 + 1) + moveTimeIndex];
        // Levels 2, 6 and 8 get 90% of the stored value, and level 4 does not. Multiplying first
        // keeps precision: 500 becomes 450, 7 becomes 6.
        if (levelParity == 0 && depthLimit != 0 && depthLimit != 2) {
            moveTimeSeconds = (moveTimeSeconds * 9 / 10);
        }

        openMenu(1);
        cursorIndex = 1;
        return;

    }

    public final void        startQuiz() {
        classicReplay = false;
        if (thinking == true) {
            abortSearch = true;
        }
        OpeningBook.clearCaches();
        questionNumber = 1;
        loadQuiz(-1);
        quizTotal = 0;
        screenState = 35;
        lastCheckTime = System.currentTimeMillis();
    }

    public final void        restartGame() {
        // playerSide takes the side chosen through chosenSide, and assistance gets back the value
        // playerAssistance saved during a quiz.
        playerSide = chosenSide;
        classicReplay = false;
        paintDone = false;
        OpeningBook.clearCaches();
        if (thinking == true) {
            abortSearch = true;
        }
        selectedIndex = -1;
        quizMode = false;
        assistance = playerAssistance;
        selectLevel();
        OpeningBook.syncSettings(true);
        loadGame(startPosition);
        menuOpen = false;

        OpeningBook.syncSettings(true);
        if (bookTips) {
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
        int whiteKing = 0x1e;
        int blackKing = 0x72;

        // The 144-byte buffer is a 12x12 grid. The 8x8 area starts at 26 = 2*12 + 2, leaving a
        // two-cell border of zeros. For example, i=1, j=0 gives 38.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                piecesBuf[26 + i * (8 + 4) + j] = 13;
            }
        }

        try {
            retryCount = 0;
            InputStream in = "a".getClass().getResourceAsStream("/quiz.bin");
            messageText = "";

            if (mode < 0) {
                quizIndex = random.nextInt();
                if (quizIndex < 0) {
                    quizIndex = -quizIndex;
                }
                int idx = 0;
                // A zero in quizUsed marks a quiz not yet picked. The (quizIndex+1)-th zero
                // entry is taken, set to 1 and quizzesLeft reduced. If quizzesLeft is 0 or no
                // entry is found, i equals the length and a plain random index 0..199 is used.
                int i = quizUsed.length;
                if (quizzesLeft > 0) {
                    quizIndex = quizIndex % quizzesLeft;
                    for (i = 0; i < quizUsed.length; i++) {
                        if (quizUsed[i] == 0) {
                            ++idx;
                        }
                        if (idx == quizIndex + 1) {
                            break;
                        }
                    }
                }
                if (i < quizUsed.length) {
                    quizIndex = i;
                    quizUsed[i] = 1;
                    --quizzesLeft;
                } else {
                    quizIndex = random.nextInt();
                    if (quizIndex < 0) {
                        quizIndex = -quizIndex;
                    }
                    quizIndex = quizIndex % 200;
                }
            } else {
                quizIndex = mode;
            }

            // quiz.bin holds 200 records, each with four header bytes (text index, two squares,
            // pair count) followed by count pairs of piece and square. Other records are skipped
            // by count*2 bytes so the stream stays aligned on the next header.
            for (int i = 0; i < 200; i++) {
                byte textIndex = (byte) (in.read() & 0xff);
                byte solutionFrom = (byte) (in.read() & 0xff);
                byte solutionTo = (byte) (in.read() & 0xff);
                byte pairCount = (byte) (in.read() & 0xff);
                if (i == quizIndex) {
                    quizTextIndex = textIndex;
                    quizFromSquare = solutionFrom;
                    quizToSquare = solutionTo;
                    // Each square becomes a letter and a number; a colOf value of 1 gives 'a'.
                    quizSolution = "" + (char) (colOf(quizFromSquare) + 'a' - 1) + rowOf(quizFromSquare)
                            + (char) (colOf(quizToSquare) + 'a' - 1) + rowOf(quizToSquare);

                    for (int j = 0; j < pairCount; ++j) {
                        byte pieceCode = (byte) (in.read() & 0xff);
                        byte square = (byte) (in.read() & 0xff);

                        piecesBuf[square] = pieceCode;

                        // The squares of pieces coded 5 and 6 are kept. If the record has neither,
                        // the defaults 0x1e and 0x72 stay.
                        if (pieceCode == 5) {
                            whiteKing = square;
                        } else if (pieceCode == 6) {
                            blackKing = square;
                        }
                    }
                } else {
                    in.skip(pairCount * 2);
                }
            }

            // After the records come a count byte and length-prefixed texts. Only the text whose
            // index equals quizTextIndex is read, one byte per char.
            byte texts = (byte) (in.read() & 0xff);
            for (int i = 0; i < texts; ++i) {
                // длина текста задачи
                int textLength = in.read() & 0xff;
                if (quizTextIndex == i) {
                    for (int j = 0; j < textLength; ++j) {
                        messageText += (char) in.read();
                    }
                } else {
                    in.skip(textLength);
                }
            }

            in.close();
        } catch (Exception ex) {
        }

        classicReplay = false;
        OpeningBook.clearCaches();
        lastCheckTime = System.currentTimeMillis();
        whiteKingSquare = whiteKing;
        blackKingSquare = blackKing;
        quizMode = true;
        loadGame(piecesBuf);

        // These are set again after loadGame so they hold the quiz's squares whatever loadGame did
        // with them.
        whiteKingSquare=whiteKing;
         blackKingSquare = blackKing;

        generateMoves(  false);
        whiteToMove = 1;
        playerSide = 0;
        sideToMove = 0;
        quizText = "" + messageText;
        menuOpen = false;
        // playerAssistance keeps the player's assistance while assistance is zeroed for the quiz;
        // restartGame copies it back.
        playerAssistance = assistance;
        screenState = 26;
        OpeningBook.syncSettings(true);
        playerAssistance = assistance;
        assistance= 0;
    arrowBlink = false;
        resumeState = -1;
    }

    /**
     * Возвращает строку ресурса по её номеру в таблице смещений.
     */
    public static final String                 getString(int id) {
        if (id > maxStringId) {
            return "";
        }
        // stringData starts with 16-bit little-endian offsets; string id runs from offset id up to
        // offset id+1. For example, bytes 0x10,0x00,0x14,0x00 give bytes 16..19, four chars.
        int stringStart = (stringData[2 * id + 0] & 0xff) + ((stringData[2 * id + 1] & 0xff) << 8);
        int stringEnd = (stringData[2 * (id + 1) + 0] & 0xff)
                + ((stringData[2 * (id + 1) + 1] & 0xff) << 8);
        StringBuffer sb = new StringBuffer();
        for (int n = stringStart; n < stringEnd; n++) {
            // Each byte becomes one char.
            sb.append((char) (stringData[n]));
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
      // While followPv is true, the row 1 move of pvTable for this ply gets the top bonus.
      // The flag is cleared and set again only if this list holds that move, so once a ply misses,
      // deeper plies skip the bonus.
      OpeningBook lineMove = unpackMove(pvTable[1][searchPly]);
      if (followPv) {
         followPv = false;

         for(int i = 0; i < count; ++i) {
            byte fromSquare = frameMove(i).from;
            byte toSquare = frameMove(i).to;
            byte promotion = frameMove(i).promotion;
            byte captured;
            if ((captured = frameMove(i).captured) != 13) {
               // Non-13 captured values score scores[captured] minus the moving piece's value plus
               // 1000; values 500 and 100 give 1400.
               moveScores[listIndex + i] = scores[captured] - scores[searchBoard[fromSquare]] + 1000;
            } else {
               moveScores[listIndex + i] = 0;
            }

            if (fromSquare == bestMove.from && toSquare == bestMove.to && promotion == bestMove.promotion) {
               // Bonuses: row 1 line move 1000000, bestMove 990000 (1001000 in the other branch),
               // then killers 1000, 500 and 250, plus history shifted right by iterationDepth.
               moveScores[listIndex + i] += 990000L;
            }

            if (fromSquare == lineMove.from && toSquare == lineMove.to && promotion == lineMove.promotion) {
               followPv = true;
               moveScores[listIndex + i] += 1000000L;
            } else {
               // The line move gets no history or killer bonus; killers count here only when
               // opponentMode is not 1.
               moveScores[listIndex + i] += getHistoryScore(fromSquare, toSquare) >> iterationDepth;
               if (opponentMode != 1) {
                  if (fromSquare == firstKillers[searchPly].from && toSquare == firstKillers[searchPly].to && promotion == firstKillers[searchPly].promotion) {
                     moveScores[listIndex + i] += 1000;
                  } else if (fromSquare == secondKillers[searchPly].from && toSquare == secondKillers[searchPly].to && promotion == secondKillers[searchPly].promotion) {
                     moveScores[listIndex + i] += 500;
                  } else if (fromSquare == thirdKillers[searchPly].from && toSquare == thirdKillers[searchPly].to && promotion == thirdKillers[searchPly].promotion) {
                     moveScores[listIndex + i] += 250;
                  }
               }
            }
         }
      } else {
         for(int i = 0; i < count; ++i) {
            byte fromSquare = frameMove(i).from;
            byte toSquare = frameMove(i).to;
            byte promotion = frameMove(i).promotion;
            byte captured;
            if ((captured = frameMove(i).captured) != 13) {
               moveScores[listIndex + i] = scores[captured] - scores[searchBoard[fromSquare]] + 1000;
            } else {
               moveScores[listIndex + i] = 0;
            }

            if (fromSquare == bestMove.from && toSquare == bestMove.to && promotion == bestMove.promotion) {
               moveScores[listIndex + i] += 1001000L;
            }

            moveScores[listIndex + i] += getHistoryScore(fromSquare, toSquare) >> iterationDepth;
            if (fromSquare == firstKillers[searchPly].from && toSquare == firstKillers[searchPly].to && promotion == firstKillers[searchPly].promotion) {
               moveScores[listIndex + i] += 1000;
            } else if (fromSquare == secondKillers[searchPly].from && toSquare == secondKillers[searchPly].to && promotion == secondKillers[searchPly].promotion) {
               moveScores[listIndex + i] += 500;
            } else if (fromSquare == thirdKillers[searchPly].from && toSquare == thirdKillers[searchPly].to && promotion == thirdKillers[searchPly].promotion) {
               moveScores[listIndex + i] += 250;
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
      // On timeout, abortSearch or low memory it returns 0 with aborted set; callers must test
      // aborted before using the value. The time limit applies only when timeout is positive.
      if (frameTime - searchStartTime >= timeout && timeout > 0L || abortSearch || searchCancelled) {
         aborted = true;
         return 0L;
      } else if (depth == 0) {
         return evaluate();
      } else {
         // pvLength[p] is the end of the line stored in row p of pvTable; it starts empty at this
         // ply.
         pvLength[searchPly] = (short)searchPly;
         int savedHash = currentHash;
         int savedEnPassant = enPassantSquare;
         long staticScore = evaluate();
         if (staticScore >= beta) {
            return staticScore;
         } else {
            if (staticScore > alpha) {
               alpha = staticScore;
            }

            int noMoves = 1;
            pushFrame();
            int moveCount;
            growFrame(moveCount = addMoves(frameBase(), 0));
            scoreMoves(frameBase(), moveCount, emptyMove);

            while((i = nextBestIndex(i, frameBase(), moveCount)) != -1) {
               applyMove(frameMove(i));
               ++searchPly;
               boolean legal = false;
               if (isKingSafe(frameMove(i))) {
                  val = -alphaBeta(-beta, -alpha, depth - 1);
                  noMoves = 0;
                  legal = true;
               }

               --searchPly;
               unmakeMove(frameMove(i));
               // Hash and en passant square come back from the copies taken before the loop.
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
               if (val > alpha && legal) {
                  if (val >= beta) {
                     storeKiller(frameMove(i), val);
                     popFrame();
                     return beta;
                  }

                  alpha = val;
                  // Row p gets this move at column p, followed by the child's line copied from row
                  // p+1.
                  pvTable[searchPly][searchPly] = packMove(frameMove(i));

                  for(int j = searchPly + 1; j < pvLength[searchPly + 1]; ++j) {
                     pvTable[searchPly][j] = pvTable[searchPly + 1][j];
                  }

                  pvLength[searchPly] = pvLength[searchPly + 1];
               }
            }

            popFrame();
            if (noMoves != 0) {
               return staticScore;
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
         if (moveScores[listIndex + i] > bestVal) {
            bestI = i;
            bestVal = moveScores[listIndex + i];
         }
      }

      if (bestI > -1) {
         moveScores[listIndex + bestI] = -1;
      }

      return bestI;
   }

   /**
    * allowNull false forbids a null move at this node; the child of a null move is searched with
    * it false.
    */
   public static final long searchNode(long alpha, long beta, int depth, boolean allowNull) {
      OpeningBook savedMove = new OpeningBook();
      int moveIndex = 0;
      int extension = 0;
      long val = -1000000L;
      long tableScore = 0L;
      pumpFrames();
      if (frameTime - searchStartTime >= timeout && timeout > 0L || searchCancelled || abortSearch) {
         aborted = true;
         return 0L;
      } else if (!isRepetition() && !OpeningBook.isDrawByMaterial()) {
         pvLength[searchPly] = (short)searchPly;
         // With repeatCount 1 or more the table is not probed and no null move is tried.
         if (repeatCount >= 1) {
            allowNull = false;
            probeResult = 0;
         } else {
            tableScore = probeTable(alpha, beta, depth, 0, savedMove);
         }

         if (probeResult != 0) {
            switch (probeResult) {
               case 1:
                  allowNull = false;
                  break;
               case 2:
                  return tableScore;
               case 3:
                  return tableScore;
               case 4:
                  return tableScore;
            }
         }

         pushFrame();
         int savedHash = currentHash;
         int savedEnPassant = enPassantSquare;
         long origAlpha = alpha;
         if (isKingInCheck()) {
            // One ply of check extension below ply depthLimit+1, and at that ply when depthLimit is
            // 2 with levelParity 1, or when depthLimit is 1.
            if (searchPly < depthLimit + 1 || searchPly == depthLimit + 1 && depthLimit == 2 && levelParity == 1 || searchPly == depthLimit + 1 && searchPly == 2) {
               ++extension;
            }
         } else if (allowNull && officerCount >= 5 && depth >= 3) {
            // null move: hand the turn to the opponent and search with reduced depth
            OpeningBook.hashHistory[gamePly++] = currentHash;
            ++halfmoveClock;
            // The en passant key is swapped for key 0, which is zero.
            currentHash ^= zobristTurn[0];
            currentHash ^= zobristTurn[1];
            currentHash ^= enPassantKeys[enPassantSquare];
            currentHash ^= enPassantKeys[0];
            whiteToMove ^= 1;
            ++searchPly;
            enPassantSquare = 0;
            // Zero-width window at depth minus 3; at depth 3 the child gets depth 0 and goes to
            // alphaBeta.
            long nullVal = -searchNode(-beta, -beta + 1L, depth - 2 - 1, false);
            // Restored before the XORs below so the key removed above is put back.
            enPassantSquare = savedEnPassant;
            --searchPly;
            whiteToMove ^= 1;
            --gamePly;
            --halfmoveClock;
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

            // The null move scored near a mate, so the node is extended; with depthLimit 4 that
            // means below -999960.
            if (nullVal < -1000000L + 10 * depthLimit) {
               ++extension;
            }
         }

         // capturesOnly is true only for the duration of this alphaBeta call.
         if (depth + extension == 0) {
            capturesOnly = true;
            val = alphaBeta(alpha, beta, depthLimit);
            capturesOnly = false;
            popFrame();
            return val;
         } else {
            int moveCount = 0;
            int noMoves = 1;
            growFrame(moveCount = addMoves(frameBase(), 0));
            scoreMoves(frameBase(), moveCount, savedMove);
            boolean legal = false;

            while((moveIndex = nextBestIndex(moveIndex, frameBase(), moveCount)) != -1) {
               applyMove(frameMove(moveIndex));
               ++searchPly;
               legal = false;
               if (isKingSafe(frameMove(moveIndex))) {
                  val = -searchNode(-beta, -alpha, depth - 1 + extension, true);
                  noMoves = 0;
                  legal = true;
               }

               --searchPly;
               unmakeMove(frameMove(moveIndex));
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
               if (aborted) {
                  popFrame();
                  return 0L;
               }

               if (val > alpha && legal) {
                  addHistoryScore(frameMove(moveIndex).from, frameMove(moveIndex).to, depth);
                  if (val >= beta) {
                     storeKiller(frameMove(moveIndex), val);
                     storeTable(origAlpha, depth, val, 4, frameMove(moveIndex));
                     popFrame();
                     return beta;
                  }

                  alpha = val;
                  pvTable[searchPly][searchPly] = packMove(frameMove(moveIndex));

                  for(int j = searchPly + 1; j < pvLength[searchPly + 1]; ++j) {
                     pvTable[searchPly][j] = pvTable[searchPly + 1][j];
                  }

                  pvLength[searchPly] = pvLength[searchPly + 1];
               }
            }

            if (noMoves != 0) {
               if (isKingInCheck()) {
                  // Mated scores -1000000 plus ply, so a mate further away scores less badly; no
                  // legal move without check scores 0.
                  alpha = -1000000L + searchPly;
               } else {
                  alpha = 0L;
               }
            } else if (halfmoveClock > 100) {
               popFrame();
               return 0L;
            }

            if (alpha > origAlpha) {
               storeTable(origAlpha, depth, alpha, 2, unpackMove(pvTable[searchPly][searchPly]));
            } else {
               storeTable(origAlpha, depth, alpha, 3, emptyMove);
            }

            popFrame();
            return alpha;
         }
      } else {
         return 0L;
      }
   }

   /**
    * Root search at ply 1. Returns emptyMove when there is no move or a draw by material, and
    * sets gameStatus: 1 no legal move without check, 2 or 3 mate by whiteToMove, 4 halfmoveClock above 100, 5
    * or 6 draw by material.
    */
   public static final OpeningBook searchRoot(long alpha, long beta, int depth) {
      pushFrame();
      OpeningBook localBest = emptyMove;
      OpeningBook loopBest = new OpeningBook();
      int loopIndex = 0;
      int extension = 0;
      long eval = -1000000L;
      long bestVal = -1000000L;
      long lastVal = -1000000L;
      rootMoveCount = 0;
      searchPly = 1;
      if (!isRepetition() && !OpeningBook.isDrawByMaterial()) {
         int noMoves = 1;
         followPv = true;
         aborted = false;
         rootOfficerCount = officerCount;
         pvLength[searchPly] = (short)searchPly;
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
            applyMove(frameMove(loopIndex));
            ++searchPly;
            boolean legal = false;
            if (isKingSafe(frameMove(loopIndex))) {
               rootMoveCount++;
               eval = -searchNode(-beta, -alpha, depth - 1 + extension, true);
               noMoves = 0;
               legal = true;
            }

            --searchPly;
            unmakeMove(frameMove(loopIndex));
            enPassantSquare = savedEnPassant;
            currentHash = savedHash;
            // On abort a move is returned only if this or an earlier iteration produced one;
            // abortSearch returns at once.
            if ((aborted || searchCancelled) && (!sameMove(localBest, emptyMove) || !sameMove(bestMoveSoFar, emptyMove)) || abortSearch) {
               popFrame();
               return localBest;
            }

            // A legal move is taken when it beats alpha or the last taken score; rootScore then
            // holds the root score for findBestMove.
            if (eval <= alpha && eval <= lastVal || !legal) {
               continue;
            }

            storeKiller(frameMove(loopIndex), eval);
            addHistoryScore(frameMove(loopIndex).from, frameMove(loopIndex).to, depth);
            alpha = eval;
            localBest = frameMove(loopIndex);
            rootScore = alpha;
            lastVal = eval;
            storeTable(bestVal, depth, alpha, 2, localBest);
            pvTable[searchPly][searchPly] = packMove(frameMove(loopIndex));

            for(int j = searchPly + 1; j < pvLength[searchPly + 1]; ++j) {
               pvTable[searchPly][j] = pvTable[searchPly + 1][j];
            }

            pvLength[searchPly] = pvLength[searchPly + 1];
         }

         if (noMoves != 0) {
            if (isKingInCheck()) {
               if (whiteToMove == 1) {
                  gameStatus = 2;
               } else {
                  gameStatus = 3;
               }
            } else {
               gameStatus = 1;
            }
         } else if (halfmoveClock > 100) {
            gameStatus = 4;
            rootScore = 0L;
            popFrame();
            return emptyMove;
         }

         // A side mated at ply 2 scores -1000000 + 2 there, which reads 999998 at the root.
         if (lastVal == 999998L) {
            if (whiteToMove == 1) {
               gameStatus = 3;
            } else {
               gameStatus = 2;
            }
         }

         popFrame();
         return localBest;
      } else {
         gameStatus = 5;
         if (OpeningBook.isDrawByMaterial()) {
            gameStatus = 6;
         }

         rootScore = -2L * pieceBalance();
         pvLength[searchPly] = 0;
         popFrame();
         return emptyMove;
      }
   }

   public static final OpeningBook findBestMove() {
      bestScore = -1000000L;
      bestMoveSoFar.copyFrom(emptyMove);
      OpeningBook bookMove;
      if ((bookMove = OpeningBook.pickBookMove(lastPlayedMove)) != null && bookMove.from != 0) {
         return bookMove;
      } else {
         // Compared with currentTimeMillis differences, so moveTimeSeconds 5 allows 5000 ms.
         timeout = moveTimeSeconds * 1000;
         searchStartTime = frameTime = System.currentTimeMillis();
         resetSearch();
         iterationDepth = 1;

         while(iterationDepth <= depthLimit) {
            int savedEnPassant = enPassantSquare;
            OpeningBook preResult = searchRoot(-1000000L, 1000000L, iterationDepth);
            enPassantSquare = savedEnPassant;
            if (abortSearch) {
               return preResult;
            }

            // An iteration ends the search when cut off, when it found a mate score, or when there
            // was one legal move. The new move is used only if it outscores the previous one, else
            // the previous iteration's move, else bookMove.
            if (aborted || searchCancelled || Math.abs(rootScore) > 999990L || rootMoveCount == 1) {
               if (!sameMove(preResult, emptyMove) && rootScore > bestScore) {
                  bestMoveSoFar.copyFrom(preResult);
                  bestScore = rootScore;
                  return bestMoveSoFar;
               }

               if (!sameMove(bestMoveSoFar, emptyMove)) {
                  rootScore = bestScore;
                  return bestMoveSoFar;
               }

               if (aborted || searchCancelled) {
                  return bookMove;
               }
            }

            bestMoveSoFar.copyFrom(preResult);
            bookMove = bestMoveSoFar;
            bestScore = rootScore;
            // A line of 2 entries or fewer is filled out again from the table, but not after a
            // mate, stalemate or draw.
            if (pvLength[1] <= 2 && iterationDepth > 1 && Math.abs(rootScore) < 999900L && gameStatus != 1 && gameStatus != 4 && gameStatus != 5 && gameStatus != 6) {
               extendLine(iterationDepth);
            }

            // Killer scores for 15 plies are cleared so the next iteration's scores replace them;
            // the killer moves stay.
            for(int i = 0; i < 15; ++i) {
               firstKillerScores[i] = -1000000L;
               secondKillerScores[i] = -1000000L;
            }

            Thread.yield();
            ++iterationDepth;
         }

         return bookMove;
      }
   }

   /**
    * Three killers per ply in the order firstKillers, secondKillers, thirdKillers, with the first two
    * scores in firstKillerScores and secondKillerScores; a higher score shifts the others down.
    */
   public static final void storeKiller(OpeningBook bestMove, long score) {
      if (score > firstKillerScores[searchPly]) {
         secondKillerScores[searchPly] = firstKillerScores[searchPly];
         firstKillerScores[searchPly] = score;
         thirdKillers[searchPly].copyFrom(secondKillers[searchPly]);
         secondKillers[searchPly].copyFrom(firstKillers[searchPly]);
         firstKillers[searchPly].copyFrom(bestMove);
      } else if (score > secondKillerScores[searchPly]) {
         secondKillerScores[searchPly] = score;
         thirdKillers[searchPly].copyFrom(secondKillers[searchPly]);
         secondKillers[searchPly].copyFrom(bestMove);
      }

   }

   public static final int computeHash() {
      int hash = 0;

      for(int i = 1; i <= pieceCount; ++i) {
         int square = pieceSquares[i];
         hash ^= zobristKeys[searchBoard[square]][square];
      }

      hash ^= enPassantKeys[enPassantSquare];
      // Each castling key is picked by whether two squareMoveCounts entries are both zero, using index 1 when
      // they are. Only zobristTurn[whiteToMove] is included, so XORing both turn keys swaps sides.
      hash ^= whiteShortCastleKeys[squareMoveCounts[30] == 0 && squareMoveCounts[33] == 0 ? 1 : 0];
      hash ^= whiteLongCastleKeys[squareMoveCounts[30] == 0 && squareMoveCounts[26] == 0 ? 1 : 0];
      hash ^= blackShortCastleKeys[squareMoveCounts[114] == 0 && squareMoveCounts[117] == 0 ? 1 : 0];
      hash ^= blackLongCastleKeys[squareMoveCounts[114] == 0 && squareMoveCounts[110] == 0 ? 1 : 0];
      return hash ^ zobristTurn[whiteToMove];
   }

   /**
    * Rebuilds row 1 of pvTable by following table moves, checking each against the generated
    * legal moves before playing it, and stops at depth 0 or a table miss. With iterationDepth 4 and
    * depth 4 the first move goes to column 1 and pvLength[1] becomes 2.
    */
   public static final void extendLine(int depth) {
      OpeningBook savedMove = new OpeningBook();
      if (depth == 0) {
         return;
      } else {
         int slot = hashMask & currentHash;
         if (hashKeys[slot] == currentHash) {
            loadEntry(slot, savedMove);
            boolean requiredMoveFound = false;
            pushFrame();
            int moveCount;
            growFrame(moveCount = addMoves(frameBase(), 0));

            for(int i = 0; i < moveCount; ++i) {
               OpeningBook currentMove = frameMove(i);
               int savedHash = currentHash;
               int savedEnPassant = enPassantSquare;
               applyMove(currentMove);
               if (sameMove(savedMove, currentMove) && isKingSafe(currentMove)) {
                  requiredMoveFound = true;
               }

               unmakeMove(currentMove);
               enPassantSquare = savedEnPassant;
               currentHash = savedHash;
            }

            popFrame();
            if (requiredMoveFound) {
               pvTable[1][iterationDepth - depth + 1] = packMove(savedMove);
               pvLength[1] = (short)(iterationDepth - depth + 2);
               int savedHash = currentHash;
               int savedEnPassant = enPassantSquare;
               OpeningBook newMove = applyMove(savedMove);
               ++searchPly;
               extendLine(depth - 1);
               --searchPly;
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
      if (hashKeys == null) {
         hashKeys = new int[16384];
         hashDepthBounds = new byte[16384];
         hashScores = new int[16384];
         hashMoves = new short[16384];
      }

      for(int i = 0; i < 16384; ++i) {
         hashKeys[i] = 0;
         hashDepthBounds[i] = 0;
         hashScores[i] = 0;
         hashMoves[i] = 0;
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
         whiteShortCastleKeys[color] = rng.nextInt();
         whiteLongCastleKeys[color] = rng.nextInt();
         blackShortCastleKeys[color] = rng.nextInt();
         blackLongCastleKeys[color] = rng.nextInt();
      }

      zobristTurn[0] = rng.nextInt();
      zobristTurn[1] = rng.nextInt();
   }

   // Hash table entry: key in hashKeys, score and move bits in hashScores,
   // move squares in hashMoves, depth and bound type in hashDepthBounds.
   public static final long probeTable(long alpha, long beta, int depth, int mode, OpeningBook bestMove) {
      probeResult = 0;
      int slot = currentHash & hashMask;
      if (hashKeys[slot] == currentHash) {
         loadEntry(slot, bestMove);
         long val = hashScores[slot] >> 8;
         int entryDepth = depthOf(slot);
         int entryFlag = hashDepthBounds[slot] & 7;
         // Turns a stored mate score back into one relative to this ply, undoing storeTable.
         if (Math.abs(val) > 999900L) {
            if (val > 0L) {
               val -= searchPly;
            } else {
               val += searchPly;
            }
         }

         // An upper bound below beta from up to 2 plies shallower makes a null move unlikely to
         // cut, so probeResult 1 tells searchNode to skip it.
         if (entryDepth >= depth - 2 && val < beta && entryFlag == 3) {
            probeResult = 1;
         }

         if (entryDepth >= depth) {
            switch (entryFlag) {
               case 2:
                  probeResult = 2;
                  return val;
               case 3:
                  if (val <= alpha) {
                     probeResult = 3;
                     return alpha;
                  }
                  break;
               case 4:
                  if (val >= beta) {
                     probeResult = 4;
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
               val += searchPly;
            } else {
               val -= searchPly;
            }
         }

         hashKeys[slot] = currentHash;
         setDepth(slot, depth);
         // The score sits in the upper 24 bits, and the low 8 bits keep the move data written by
         // storeEntry, so scores must stay within about ±8,388,607. The largest mate score,
         // 1000000 plus ply, fits.
         hashScores[slot] = (int)val << 8 | hashScores[slot] & 255;
         storeEntry(slot, pos);
         // The bound type goes into the low 3 bits after setDepth, which keeps only bits 0 and 1;
         // writing the type first would lose its top bit. Types are 2 exact, 3 upper bound and 4
         // lower bound.
         hashDepthBounds[slot] = (byte)(hashDepthBounds[slot] & 248L | entryType & 7);
      }
   }

   public static final int depthOf(int tableIndex) {
      // Depth lives in bits 3 to 7, so it reads back as 0 to 31.
      return hashDepthBounds[tableIndex] >> 3 & 31;
   }

   public static final void setDepth(int tableIndex, int depth) {
      hashDepthBounds[tableIndex] = (byte)(hashDepthBounds[tableIndex] & 3L | depth << 3);
   }

   public static final void loadEntry(int tableIndex, OpeningBook move) {
      // A zero entry means no move was stored and yields emptyMove, the move storeEntry writes as
      // zero.
      if (hashMoves[tableIndex] == 0) {
         move.copyFrom(emptyMove);
      } else {
         move.capturedSlot = 0;
         // Squares are kept minus 26 in 7 bits each, so square 26 is stored as 0 and square 117 as
         // 91. Bit 15 marks a castling move, where captured is 13 and hashScores bits 4 to 7 hold
         // castleCode; otherwise bit 14 is the enPassantFlag bit and those hashScores bits hold promotion.
         move.from = (byte)((hashMoves[tableIndex] & 127) + 26);
         move.to = (byte)((hashMoves[tableIndex] >> 7 & 127) + 26);
         if ((hashMoves[tableIndex] & 0x8000) != 0) {
            move.captured = 13;
            move.promotion = 0;
            move.castleCode = (byte)(hashScores[tableIndex] >> 4 & 15);
            move.enPassantFlag = 0;
         } else {
            move.enPassantFlag = (byte)(hashMoves[tableIndex] >> 14 & 1);
            move.captured = (byte)(hashScores[tableIndex] & 15);
            move.promotion = (byte)(hashScores[tableIndex] >> 4 & 15);
            move.castleCode = 0;
         }

      }
   }

   public static final void storeEntry(int tableIndex, OpeningBook move) {
      if (sameMove(move, emptyMove)) {
         hashMoves[tableIndex] = 0;
      } else {
         hashMoves[tableIndex] = (short)(move.from - 26 & 127);
         hashMoves[tableIndex] |= (short)((move.to - 26 & 127) << 7);
         hashScores[tableIndex] &= -256;
         if (move.castleCode != 0) {
            hashMoves[tableIndex] |= 0x8000;
            hashScores[tableIndex] |= move.castleCode << 4 | move.captured & 15;
         } else {
            hashMoves[tableIndex] = (short)(hashMoves[tableIndex] | move.enPassantFlag << 14);
            hashScores[tableIndex] |= move.promotion << 4 | move.captured & 15;
         }

      }
   }

   public static final OpeningBook unpackMove(int packed) {
      OpeningBook move;
      (move = new OpeningBook()).from = (byte)(packed & 255);
      move.to = (byte)(packed >> 8 & 255);
      move.captured = (byte)(packed >> 16 & 15);
      move.promotion = (byte)(packed >> 20 & 15);
      move.enPassantFlag = 0;
      if (move.promotion == 15) {
         move.promotion = 0;
         move.enPassantFlag = 1;
      }

      // capturedSlot is read only when captured is neither 0 nor 13, and a stored field of 0 yields 1.
      move.capturedSlot = (byte)(move.captured != 13 && move.captured != 0 ? (packed >> 24 & 31) + 1 : 0);
      move.castleCode = (byte)(packed >> 29 & 7);
      return move;
   }

    // Decodes a move packed by packMove: from, to, captured, promotion (15 marks enPassantFlag), capturedSlot, castleCode.
    public static final OpeningBook unpackMove(final int packed, final OpeningBook moveRecord)
    {
        moveRecord.from = (byte)(packed & 0xFF);
        moveRecord.to = (byte)(packed >> 8 & 0xFF);
        moveRecord.captured = (byte)(packed >> 16 & 0xF);
        moveRecord.promotion = (byte)(packed >> 20 & 0xF);
        moveRecord.enPassantFlag = 0;
        if (moveRecord.promotion == 15) {
            moveRecord.promotion = 0;
            moveRecord.enPassantFlag = 1;
        }
        // capturedSlot is stored minus one, so values 1 to 32 fit in five bits. Captured 13 and 0
        // carry no capturedSlot and decode to 0 whatever those bits hold.
        moveRecord.capturedSlot = ((moveRecord.captured == 13 || moveRecord.captured == 0) ? 0 : (byte)((packed >> 24 & 0x1F) + 1));
        // castleCode sits in the top three bits, so a packed move can be negative. The mask after
        // the shift drops the sign extension.
        moveRecord.castleCode = (byte)(packed >> 29 & 0x7);
        return moveRecord;
    }

    public static final int packMove(final OpeningBook moveRecord)
    {
        // Bits 0-7 hold from, 8-15 to, 16-19 captured, 20-23 promotion, 24-28 capturedSlot minus one and
        // 29-31 castleCode. A set enPassantFlag ORs 15 into the promotion field, which is why unpackMove
        // reads 15 as enPassantFlag. Example: from 20, to 36, captured 1, capturedSlot 1 gives 20 + 36*256 +
        // 65536 = 74772.
        return (((moveRecord.from | moveRecord.to << 8 | moveRecord.captured << 16 | moveRecord.promotion << 20 | ((moveRecord.captured == 13 || moveRecord.captured == 0) ? 0 : (moveRecord.capturedSlot - 1)) << 24) | moveRecord.castleCode << 29) | (-moveRecord.enPassantFlag & 0xF) << 20);
    }

    // Collects the legal moves of the side to move and the target squares of the other side.
    public static final void generateMoves(final boolean reportStatus) {
        // board, the copy that is drawn, is refreshed from searchBoard, the board the moves are tried
        // on; each trial move is taken back, so searchBoard holds the position for the second pass's
        // target test.
        System.arraycopy(ChessCanvas.searchBoard, 0, ChessCanvas.board, 0, 144);
        final int savedEnPassant = ChessCanvas.enPassantSquare;
        final int phase = ChessCanvas.whiteToMove;
        final int currentHash = ChessCanvas.currentHash;
        ChessCanvas.legalMoveCount = 0;
        ChessCanvas.attackedCount = 0;
        // Pass 0 keeps the side to move's moves that leave its king safe. Pass 1 runs with whiteToMove
        // flipped and records every generated target square whose searchBoard value is not 13, without
        // the king-safety test.
        for (int i = 0; i < 2; ++i) {
            pushFrame();
            final int count = addMoves(frameBase(), 0);
            growFrame(count);
            for (int j = 0; j < count; ++j) {
                boolean legal = false;
                applyMove(frameMove(j));
                if (isKingSafe(frameMove(j))) {
                    legal = true;
                }
                unmakeMove(frameMove(j));
                if (i == 0) {
                    if (legal) {
                        // legalMoves receives one packed move per legal move. legalMoveCount is the total
                        // later passed to updateStatus.
                        ChessCanvas.legalMoves[ChessCanvas.legalMoveCount] = packMove(frameMove(j));
                        ++ChessCanvas.legalMoveCount;
                    }
                }
                else if (ChessCanvas.searchBoard[frameMove(j).to] != 13) {
                    ChessCanvas.attackedSquares[ChessCanvas.attackedCount] = frameMove(j).to;
                    ChessCanvas.attackedCount++;
                }
            }
            popFrame();
            ChessCanvas.whiteToMove ^= 1;
        }
        // The two whiteToMove flips cancel out, but all three values are put back from the copies taken
        // before the passes, so callers see them unchanged.
        ChessCanvas.currentHash = currentHash;
        ChessCanvas.enPassantSquare = savedEnPassant;
        ChessCanvas.whiteToMove = phase;
        if (reportStatus) {
            OpeningBook.updateStatus(ChessCanvas.legalMoveCount);
        }
    }

    /**
     * Each row is 12 pixels tall, with higher rows getting smaller y, and the column adds n % 8.
     * Example: n = 0 gives 110 and n = 9 gives 99.
     */
    public final int boardIndexOf(final int n)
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
                ChessCanvas.pvTable[i][j] = 0;
            }
        }
        for (int k = 0; k < 4096; ++k) {
            OpeningBook.historyScores[k] = 0;
        }
        for (int l = 0; l < 15; ++l) {
            ChessCanvas.firstKillerScores[l] = -1000000L;
            ChessCanvas.secondKillerScores[l] = -1000000L;
            ChessCanvas.firstKillers[l].copyFrom(ChessCanvas.emptyMove);
            ChessCanvas.secondKillers[l].copyFrom(ChessCanvas.emptyMove);
            ChessCanvas.thirdKillers[l].copyFrom(ChessCanvas.emptyMove);
        }
    }

    // Reads the game offset table and the three text blocks of every classic game.
    public static final void loadGameData() {
        // Any failure, including a missing resource, ends loading silently, with the tables filled
        // only up to that point.
        try {
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream("/ClassicGames.dat");
            ChessCanvas.messageText = "";
            int bytesRead = 0;
            // Counts and lengths are two-byte little-endian values, low byte first.
            ChessCanvas.gameOffsetCount = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.listCount = ChessCanvas.gameOffsetCount;
            bytesRead += 2;
            // The arrays are allocated only on the first call. Later calls refill them and rely on
            // the game count staying the same.
            if (ChessCanvas.gameOffsets == null) {
                ChessCanvas.gameOffsets = new short[ChessCanvas.gameOffsetCount];
                ChessCanvas.blackPlayers = new byte[ChessCanvas.gameOffsetCount][];
                ChessCanvas.whitePlayers = new byte[ChessCanvas.gameOffsetCount][];
                ChessCanvas.gameResults = new byte[ChessCanvas.gameOffsetCount][];
            }
            for (int i = 0; i < ChessCanvas.gameOffsetCount; ++i) {
                ChessCanvas.gameOffsets[i] = (short)((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                bytesRead += 2;
            }
            for (int j = 0; j < ChessCanvas.gameOffsetCount; ++j) {
                // bytesRead counts the bytes read so far, so the skip is the distance from the current
                // position to the game's offset, which is counted from the start of the file.
                // Offsets must rise in table order.
                resourceAsStream.skip(ChessCanvas.gameOffsets[j] - bytesRead);
                int position = ChessCanvas.gameOffsets[j];
                // Skip the four leading blocks of the game record.
                for (int k = 0; k < 4; ++k) {
                    final int skipLength = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
                    resourceAsStream.skip(skipLength);
                    // position tracks the file offset: each block adds its length plus its two length
                    // bytes.
                    position += skipLength + 2;
                }
                int blockLength = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
                ChessCanvas.whitePlayers[j] = new byte[blockLength];
                for (int l = 0; l < blockLength; ++l) {
                    ChessCanvas.whitePlayers[j][l] = (byte)(0xFF & resourceAsStream.read());
                }
                position += blockLength + 2;
                bytesToString(ChessCanvas.whitePlayers[j]);
                blockLength = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.blackPlayers[j] = new byte[blockLength];
                for (int n5 = 0; n5 < blockLength; ++n5) {
                    ChessCanvas.blackPlayers[j][n5] = (byte)(0xFF & resourceAsStream.read());
                }
                position += blockLength + 2;
                bytesToString(ChessCanvas.blackPlayers[j]);
                blockLength = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.gameResults[j] = new byte[blockLength];
                for (int n6 = 0; n6 < blockLength; ++n6) {
                    ChessCanvas.gameResults[j][n6] = (byte)(0xFF & resourceAsStream.read());
                }
                // bytesRead ends on the byte after the last kept block, ready for the next game's skip.
                bytesRead = position + blockLength + 2;
                bytesToString(ChessCanvas.gameResults[j]);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }

    // Loads one classic game: its texts, move list and commentary, then resets the game state.
    public static final void loadClassicGame(final int gameIndex) {
        try {
            if (gameIndex < 0 || gameIndex >= ChessCanvas.gameOffsetCount) {
                return;
            }
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream("/ClassicGames.dat");
            ChessCanvas.messageText = "";
            short offset = ChessCanvas.gameOffsets[gameIndex];
            ChessCanvas.classicGameIndex = gameIndex;
            // The stream is freshly opened, so the offset is skipped from the start of the file.
            resourceAsStream.skip(offset);
            ChessCanvas.classicReplay = true;
            loadGame(ChessCanvas.startPosition);
            // Record layout as read here: four text blocks, then the three blocks loadGameData
            // keeps (skipped here), the wrapped game text, the move list and the commentary
            // entries.
            int n4 = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.gameEvent = new byte[n4];
            for (int i = 0; i < n4; ++i) {
                ChessCanvas.gameEvent[i] = (byte)(0xFF & resourceAsStream.read());
            }
            int blockLength = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.gameSite = new byte[blockLength];
            for (int j = 0; j < blockLength; ++j) {
                ChessCanvas.gameSite[j] = (byte)(0xFF & resourceAsStream.read());
            }
            blockLength = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.gameDate = new byte[blockLength];
            for (int k = 0; k < blockLength; ++k) {
                ChessCanvas.gameDate[k] = (byte)(0xFF & resourceAsStream.read());
            }
            blockLength = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.gameRound = new byte[blockLength];
            for (int l = 0; l < blockLength; ++l) {
                ChessCanvas.gameRound[l] = (byte)(0xFF & resourceAsStream.read());
            }
            for (int n6 = 0; n6 < 3; ++n6) {
                resourceAsStream.skip((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
            }
            blockLength = (0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256;
            ChessCanvas.gameText = new byte[blockLength];
            for (int n8 = 0; n8 < blockLength; ++n8) {
                ChessCanvas.gameText[n8] = (byte)(0xFF & resourceAsStream.read());
            }
            ChessCanvas.pageCount = OpeningBook.wrapText(ChessCanvas.gameText, 120, 110, false);
            ChessCanvas.historyLength = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
            ChessCanvas.historyPos = ChessCanvas.historyLength;
            // Moves are stored as little-endian 32-bit packed values.
            for (int n9 = 0; n9 < ChessCanvas.historyLength; ++n9) {
                ChessCanvas.moveHistory[n9] = 0xFF & resourceAsStream.read();
                ChessCanvas.moveHistory[n9] |= ((0xFF & resourceAsStream.read()) << 8) & 0xFF00;
                ChessCanvas.moveHistory[n9] |= ((0xFF & resourceAsStream.read()) << 16) & 0xFF0000;
                ChessCanvas.moveHistory[n9] |= ((0xFF & resourceAsStream.read()) << 24) & 0xFF000000;
            }
            ChessCanvas.commentCount = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
            ChessCanvas.commentTexts = new byte[ChessCanvas.commentCount][];
            ChessCanvas.commentMoves = new short[ChessCanvas.commentCount];
            // Each commentary entry is a two-byte move index followed by a length-prefixed text.
            for (int n10 = 0; n10 < ChessCanvas.commentCount; ++n10) {
                n4 = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.commentMoves[n10] = (short)n4;
                n4 = ((0xFF & resourceAsStream.read()) + (0xFF & resourceAsStream.read()) * 256);
                ChessCanvas.commentTexts[n10] = new byte[n4];
                int lastPlusIndex = -1;
                for (int n11 = 0; n11 < n4; ++n11) {
                    byte b = (byte)(0xFF & resourceAsStream.read());
                    // Game 6: a '+' directly after another '+' is replaced by the next byte.
                    if (gameIndex == 6 && b == 43) {
                        if (lastPlusIndex >= 0 && lastPlusIndex == n11 - 1) {
                            b = (byte)(0xFF & resourceAsStream.read());
                        }
                        else {
                            lastPlusIndex = n11;
                        }
                    }
                    ChessCanvas.commentTexts[n10][n11] = b;
                }
                OpeningBook.wrapText(ChessCanvas.commentTexts[n10], 120, 110, false);
            }
            // These resets run only when every read succeeds. An exception partway leaves the
            // texts already replaced while the previous game state stays in place.
            ChessCanvas.paintDone = false;
            openMenu(1);
            ChessCanvas.startTime = 0L;
            resetTimer();
            ChessCanvas.whiteClock = 0L;
            ChessCanvas.blackClock = 0L;
            ChessCanvas.screenState = 50;
            ChessCanvas.pageIndex = 0;
            ChessCanvas.replayTipPending = true;
            ChessCanvas.quizMode = false;
            ChessCanvas.historyPos = 0;
            ChessCanvas.sideToMove = 0;
            ChessCanvas.whiteToMove = 1;
            ChessCanvas.resumeState = -1;
            ChessCanvas.arrowBlink = false;
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }

    // Shows the commentary attached to the current move, if any.
    public final boolean showCommentary() {
        if (!ChessCanvas.classicReplay) {
            return false;
        }
        for (int i = 0; i < ChessCanvas.commentCount; ++i) {
            // The first entry whose move index plus one equals gamePly wins. The method
            // returns false when commentary is off or no entry matches.
            if (ChessCanvas.commentMoves[i] + 1 == ChessCanvas.gamePly) {
                ChessCanvas.pageCount = OpeningBook.countPages(ChessCanvas.commentTexts[i]);
                ChessCanvas.pageIndex = 0;
                // While screen 12 from showMessage is showing, 53 is kept in nextState
                // rather than replacing that screen.
                if (ChessCanvas.screenState != 12) {
                    ChessCanvas.screenState = 53;
                }
                else {
                    ChessCanvas.nextState = 53;
                }
                ChessCanvas.lastCheckTime = System.currentTimeMillis();
                this.drawBoard();
                return true;
            }
        }
        return false;
    }

    // Alternately plays and takes back the given move.
    public static final void blinkMove(final OpeningBook moveRecord) {
        // An even blinkStep plays the move and an odd one takes it back, so calls must come in
        // pairs with the same record. enPassantSquare is saved before playing and restored after the
        // take-back.
        if ((ChessCanvas.blinkStep & 0x1) == 0x0) {
            ChessCanvas.blinkEnPassantSquare = ChessCanvas.enPassantSquare;
            applyMove(moveRecord);
        }
        else {
            unmakeMove(moveRecord);
            ChessCanvas.enPassantSquare = ChessCanvas.blinkEnPassantSquare;
        }
        // false skips the status update, since this call only shows the move.
        generateMoves(false);
        ChessCanvas.instance.drawBoard();
        if (ChessCanvas.markLastMove) {
            OpeningBook.highlightMove(packMove(moveRecord), (ChessCanvas.sideToMove == 0) ? -65536 : 255);
        }
        ChessCanvas.lastBlinkTime = ChessCanvas.frameTime;
        ++ChessCanvas.blinkStep;
    }

    public final void drawInfoBox() {
        drawHatching();
        ChessCanvas.graphics.setColor(2, 79, 253);
        // The panel fills the space between the border lines drawn at y 12 and y 117.
        ChessCanvas.graphics.fillRect(0, 12, 130, 105);
        ChessCanvas.graphics.setColor(-22016);
        ChessCanvas.graphics.drawLine(0, 12, 130, 12);
        ChessCanvas.graphics.drawLine(0, 117, 130, 117);
        ChessCanvas.textRenderer.selectImage(2);
        ChessCanvas.wideFont.drawLines(ChessCanvas.graphics, getString(147), 65, 15, Graphics.HCENTER);
        OpeningBook.drawText(getString(148), 65, 27, 9, Graphics.HCENTER);
        drawText(getString(76), 65, 104, Graphics.HCENTER, 3);
        ChessCanvas.bookTipsShown = true;
    }

    // Draws "label: text" when the text is not empty and returns the next line's y.
    public static final int drawLabelledText(final int labelId, final byte[] text, final int y) {
        String s;
        if ((s = bytesToString(text)) != null && s.length() > 0) {
            ChessCanvas.textRenderer.drawSegment(ChessCanvas.graphics, new StringBuffer().append(getString(labelId)).append(":").toString(), 5, y, 0);
            ChessCanvas.textRenderer.drawSegment(ChessCanvas.graphics, s, 51, y, 0);
            return y + 12;
        }
        return y;
    }

    /**
     * A negative stringId keeps the previous messageText. lastCheckTime marks when screen 125 began, and
     * animationStep holds the state passed in by the caller.
     */
    public static final void setMessage(final int stringId, final int delay, final int duration, final int animationStep) {
        if (stringId >= 0) {
            ChessCanvas.messageText = getString(stringId);
        }
        ChessCanvas.screenState = 125;
        ChessCanvas.nextState = animationStep;
        ChessCanvas.lastCheckTime = System.currentTimeMillis();
        ChessCanvas.messageDuration = duration;
        ChessCanvas.displayDelay = delay;
    }

    /**
     * Works like setMessage, but goes to screen 12 and requests a full repaint.
     */
    public static final void showMessage(final int stringId, final int delay, final int duration, final int animationStep) {
        if (stringId >= 0) {
            ChessCanvas.messageText = getString(stringId);
        }
        ChessCanvas.screenState = 12;
        ChessCanvas.nextState = animationStep;
        ChessCanvas.lastCheckTime = System.currentTimeMillis();
        ChessCanvas.messageDuration = duration;
        ChessCanvas.displayDelay = delay;
        ChessCanvas.needsFullRepaint = true;
    }

    /**
     * Snapshots en passant square, side to move, hash, search ply, history length and halfmove clock before screen 7.
     * endHint reads these fields, so it is only meaningful after this call.
     */
    public static final void startHint() {
        ChessCanvas.savedEnPassantSquare = ChessCanvas.enPassantSquare;
        ChessCanvas.savedWhiteToMove = ChessCanvas.whiteToMove;
        ChessCanvas.savedHash = ChessCanvas.currentHash;
        ChessCanvas.savedPly = ChessCanvas.searchPly;
        // playerSide takes the other side: 0 becomes 1 and 1 becomes 0. endHint sets it back
        // to sideToMove.
        ChessCanvas.playerSide = (byte)((ChessCanvas.sideToMove + 1) % 2);
        clearSelection();
        ChessCanvas.savedMoveCount = ChessCanvas.historyLength;
        ChessCanvas.savedHalfmoveClock = ChessCanvas.halfmoveClock;
        // historyLength is cut back to historyPos while the snapshot is held. endHint puts the
        // saved total back.
        ChessCanvas.historyLength = ChessCanvas.historyPos;
        ChessCanvas.hintActive = true;
        ChessCanvas.menuOpen = false;
        ChessCanvas.screenState = 7;
    }

    public static final void endHint() {
        ChessCanvas.enPassantSquare = ChessCanvas.savedEnPassantSquare;
        ChessCanvas.whiteToMove = ChessCanvas.savedWhiteToMove;
        ChessCanvas.currentHash = ChessCanvas.savedHash;
        ChessCanvas.searchPly = ChessCanvas.savedPly;
        ChessCanvas.hintActive = false;
        ChessCanvas.historyLength = ChessCanvas.savedMoveCount;
        ChessCanvas.halfmoveClock = ChessCanvas.savedHalfmoveClock;
        ChessCanvas.lastBlinkTime = 0L;
        ChessCanvas.blinkStep = 0;
        ChessCanvas.playerSide = ChessCanvas.sideToMove;
        OpeningBook.openingName = "";
        ChessCanvas.screenState = 7;
        ChessCanvas.moveReady = false;
    }

    public static final void clearSelection() {
        ChessCanvas.selectedIndex = -1;
        ChessCanvas.enteredMove = "";
    }
}
