/*
 * Drives games against the computer and between two players with the canvas's keys, reading
 * ChessCanvas fields through Phone to check moves, take-back, hints, side swaps, draw offers, game
 * ends, the clock and stopping the search. One boot serves every test, and each test first starts
 * a game through newGame, which returns at the player's turn; several then set up a position with
 * Phone.load before moving.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing against the computer, driven by the phone's keys. */
public class PlayTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	static int i(String f) throws Exception {
		return Phone.i(f);
	}

	/**
	 * Messages are compared by string id through the game's getString, so the expected text comes
	 * from the game's own table.
	 */
	static String text(int id) throws Exception {
		return (String) Phone.call("getString", id);
	}

	/** Menu, New game: level (0 = as it is), colour, opponent, Start; waits for the player's turn. */
	static void newGame(int level, boolean black, boolean twoPlayers) throws Exception {
		Phone.untilState(2);
		// Opens the main menu only when it is closed, since another SOFT_LEFT would close it.
		if (!Phone.b("menuOpen")) {
			Phone.press(Phone.SOFT_LEFT);
		}
		Phone.until(() -> Phone.b("menuOpen") && i("currentMenu") == 0, 5000);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.until(() -> i("currentMenu") == 1, 5000);
		// opponentMode 1 means two players; one RIGHT toggles the opponent to the wanted value.
		if ((i("opponentMode") == 1) != twoPlayers) {
			Phone.press(Phone.RIGHT);
		}
		// Level 0 keeps the level as it is; otherwise RIGHT steps levelNumber until it matches.
		if (level > 0) {
			Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
			while (i("levelNumber") != level) {
				Phone.press(Phone.RIGHT);
			}
			Phone.press(Phone.FIRE);
		}
		if (!twoPlayers && (i("chosenSide") == 1) != black) {
			Phone.press(Phone.DOWN, Phone.RIGHT, Phone.UP);
		}
		Phone.press(Phone.FIRE);
		Phone.myTurn();
	}

	/**
	 * Opens in-game menu 2, one RIGHT from menu 0, and fires an item: j5 and j9 use 1 to 4 for
	 * back one ply, to the start, forward one and to the end, and 5 for a draw offer.
	 */
	static void menu2(int item) throws Exception {
		Phone.untilState(2);
		Phone.press(Phone.SOFT_LEFT, Phone.RIGHT);
		Phone.until(() -> i("currentMenu") == 2, 5000);
		for (int k = 0; k < 8 && i("cursorIndex") != item; k++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(item, i("cursorIndex"));
		Phone.press(Phone.FIRE);
	}

	@Test
	public void j3NewGameAsBlackAtLevel3TheComputerOpens() throws Exception {
		newGame(1, false, false);
		// From menu 1, DOWN and RIGHT switch the colour to Black, and the next item opens the
		// level menu (3).
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(3, i("currentMenu"));
		// Two RIGHTs raise the level from 1 to 3, and fire returns to menu 1.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
		assertEquals(1, i("currentMenu"));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.myTurn();
		assertEquals(3, i("levelNumber"));
		assertEquals(1, i("depthLimit"));
		assertEquals(3, i("moveTimeSeconds"));
		assertEquals(1, i("playerSide"));
		// historyPos 1: the computer, as White, has already moved, and e7 still holds a black pawn
		// (2).
		assertEquals(1, i("historyPos"));
		assertEquals(2, Phone.piece("e7"));
	}

	@Test
	public void j4MovesWithTheCursorIllegalMoveCheckAndPromotion() throws Exception {
		newGame(1, false, false);
		// e2e5 is illegal: message 85 appears, the selection clears to -1 and the pawn stays on
		// e2.
		Phone.move("e2e5");
		Phone.until(() -> i("screenState") == 12, 5000);
		assertEquals(text(85), Phone.get("messageText"));
		assertEquals(-1, i("selectedIndex"));
		assertEquals(1, Phone.piece("e2"));
		Phone.myTurn();
		Phone.move("e2e4");
		assertEquals(1, Phone.piece("e4"));
		assertEquals("e2-e4", ((String) Phone.get("whiteNotation")).trim());
		Phone.myTurn();
		assertEquals(2, i("historyPos"));

		// b7b8 opens the promotion choice (state 10); three DOWNs and the left soft key pick the
		// knight (3).
		Phone.load("Ke1", "Pb7", "Pa2", "kd7");
		Phone.move("b7b8");
		assertEquals(10, i("screenState"));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
		assertEquals(3, Phone.piece("b8"));
		Phone.until(() -> i("screenState") == 12, 5000);
		assertEquals(text(84), Phone.get("messageText"));
	}

	@Test
	public void theComputerTakesAHangingQueenAndMatesInOne() throws Exception {
		newGame(5, false, false);
		// After a quiet move, the f6 knight takes the hanging queen, leaving a black knight (4) on
		// d5.
		Phone.load("Kh1", "Qd5", "Pa2", "kh8", "nf6", "ph7");
		Phone.move("a2a3");
		Phone.myTurn();
		assertEquals(4, Phone.piece("d5"));
		// Re1 is back-rank mate: a black rook (8) lands on e1, with gameStatus 2 and message 107.
		Phone.load("Kh1", "Pg2", "Ph2", "Pa2", "ka8", "re8", "pa7");
		Phone.move("a2a3");
		Phone.until(() -> i("screenState") == 9 || i("screenState") == 74, 30000);
		assertEquals(8, Phone.piece("e1"));
		assertEquals(2, i("gameStatus"));
		assertEquals(text(107), Phone.get("messageText"));
	}

	static void key(int... keys) throws Exception {
		// Waits for the board before each key, so a key is never sent while another screen is up.
		for (int k : keys) {
			Phone.untilState(2);
			Phone.press(k);
		}
	}

	static String board() throws Exception {
		return java.util.Arrays.toString((byte[]) Phone.get("board"));
	}

	@Test
	public void j5TakeBackAndForwardByKeysAndMenu() throws Exception {
		newGame(1, false, false);
		String start = board();
		// Taking back at the start shows message 137.
		key('1');
		Phone.until(() -> i("screenState") == 12, 5000);
		assertEquals(text(137), Phone.get("messageText"));
		Phone.myTurn();
		Phone.move("e2e4");
		Phone.myTurn();
		Phone.move("d2d4");
		Phone.myTurn();
		String end = board();
		// Key 1 steps back one ply, 3 forward one, 7 to the start and 9 to the end; after two
		// moves and two replies the end is ply 4.
		key('1');
		Phone.until(() -> i("historyPos") == 3, 5000);
		key('1');
		Phone.until(() -> i("historyPos") == 2 && Phone.piece("d2") == 1, 5000);
		key('3');
		Phone.until(() -> i("historyPos") == 3 && Phone.piece("d4") == 1, 5000);
		key('7');
		Phone.until(() -> i("historyPos") == 0, 5000);
		assertEquals(start, board());
		key('9');
		Phone.until(() -> i("historyPos") == 4, 5000);
		assertEquals(end, board());
		Phone.myTurn();
		menu2(1);
		Phone.until(() -> i("historyPos") == 3, 5000);
		menu2(2);
		Phone.until(() -> i("historyPos") == 0, 5000);
		menu2(3);
		Phone.until(() -> i("historyPos") == 1, 5000);
		menu2(4);
		Phone.until(() -> i("historyPos") == 4, 5000);
		assertEquals(end, board());
		// Playing g1f3 from ply 2 drops the later plies, so the length is 4 again rather than 6.
		key('1', '1');
		Phone.myTurn();
		Phone.move("g1f3");
		Phone.myTurn();
		assertEquals(4, i("historyLength"));
		assertEquals(3, Phone.piece("f3"));
	}

	@Test
	public void j6HintShowsAMoveAndPlaysNothing() throws Exception {
		newGame(3, false, false);
		String start = board();
		// '*' shows a hint that blinks (blinkStep) until hintActive clears, and the board and
		// history stay unchanged.
		Phone.press('*');
		Phone.until(() -> i("blinkStep") > 0, 30000);
		Phone.until(() -> !Phone.b("hintActive"), 30000);
		Phone.myTurn();
		assertEquals(start, board());
		assertEquals(0, i("historyPos"));
		assertEquals(0, i("playerSide"));
	}

	@Test
	public void j7SwapSidesTheComputerPlaysYourColour() throws Exception {
		newGame(1, false, false);
		// '0' swaps sides: the computer takes White and plays once, leaving the player as Black at
		// ply 1.
		Phone.press('0');
		Phone.myTurn();
		assertEquals(1, i("playerSide"));
		assertEquals(1, i("historyPos"));
		Phone.move("e7e5");
		Phone.myTurn();
		assertEquals(3, i("historyPos"));
	}

	@Test
	public void j9DrawOfferDeclinedThenAccepted() throws Exception {
		newGame(3, false, false);
		// At the start the computer declines the draw (message 139); a queen and a rook down, it
		// accepts, setting gameStatus 7.
		menu2(5);
		Phone.until(() -> i("screenState") == 12, 30000);
		assertEquals(text(139), Phone.get("messageText"));
		Phone.myTurn();
		Phone.load("Ke1", "Qd1", "Ra1", "ke8", "pa7");
		menu2(5);
		Phone.until(() -> i("screenState") == 9 || i("screenState") == 74, 30000);
		assertEquals(7, i("gameStatus"));
		assertEquals(text(138), Phone.get("messageText"));
	}

	@Test
	public void j10StalemateAndInsufficientMaterialEndTheGame() throws Exception {
		newGame(3, false, false);
		// Qc7 stalemates the a8 king (message 104); key 1 undoes it. Nxc3 then leaves king and
		// knight against king: message 136.
		Phone.load("Kb6", "Qc1", "ka8");
		Phone.move("c1c7");
		Phone.until(() -> i("screenState") == 74, 10000);
		assertEquals(text(104), Phone.get("messageText"));
		key('1');
		Phone.until(() -> i("historyPos") == 0 && i("gameStatus") == 0, 5000);
		Phone.myTurn();
		assertEquals(9, Phone.piece("c1"));
		Phone.load("Ke1", "Nb1", "ke8", "pc3");
		Phone.move("b1c3");
		Phone.until(() -> i("screenState") == 74, 10000);
		assertEquals(text(136), Phone.get("messageText"));
	}

	@Test
	public void j11TwoPlayersMoveBothSides() throws Exception {
		// Two players: playerSide follows the mover, and '1' takes back a single ply, so White
		// replays its second move while e5 stays.
		newGame(0, false, true);
		Phone.move("e2e4");
		Phone.until(() -> i("playerSide") == 1, 5000);
		Phone.move("e7e5");
		Phone.move("g1f3");
		Phone.until(() -> Phone.piece("f3") == 3, 5000);
		assertEquals(3, i("historyPos"));
		Phone.press('1');
		Phone.myTurn();
		Phone.move("b1c3");
		Phone.until(() -> Phone.piece("c3") == 3, 5000);
		assertEquals(2, Phone.piece("e5"));
	}

	@Test
	public void j20ClockRunsOnYourTurnAndStopsInTheMenu() throws Exception {
		newGame(3, false, false);
		// whiteClock runs on White's turn; 2.5 s inside the menu add under 1.5 s, and blackClock
		// stays zero.
		long t0 = Phone.l("whiteClock");
		Phone.until(() -> Phone.l("whiteClock") > t0 + 1500, 5000);
		Phone.press(Phone.SOFT_LEFT);
		long t1 = Phone.l("whiteClock");
		Thread.sleep(2500);
		Phone.press(Phone.SOFT_LEFT);
		Thread.sleep(300);
		assertTrue(Phone.l("whiteClock") < t1 + 1500);
		assertEquals(0, Phone.l("blackClock"));
	}

	@Test
	public void j8MoveNowStopsTheSearch() throws Exception {
		newGame(9, false, false);
		// the search may end before '#' arrives on a loaded machine: then try again
		for (int tries = 0; tries < 5 && (tries == 0 || i("iterationDepth") > i("depthLimit")); tries++) {
			Phone.load("Kg1", "Qd1", "Ra1", "Rf1", "Bc1", "Bc4", "Nc3", "Nf3", "Pa2", "Pb2", "Pc2", "Pd3", "Pf2", "Pg2", "Ph2", "Pe4",
					"kg8", "qd8", "ra8", "rf8", "bc8", "bc5", "nc6", "nf6", "pa7", "pb7", "pc7", "pd6", "pf7", "pg7", "ph7", "pe5");
			// '#' is pressed only once thinking is set; the reply must still arrive as ply 2.
			Phone.move("h2h3");
			Phone.until(() -> Phone.b("thinking"), 5000);
			Phone.press('#');
			Phone.myTurn();
			assertEquals(2, i("historyPos"));
		}
		assertTrue(i("iterationDepth") <= i("depthLimit"));
	}

	@Test
	public void level1PlaysTheOnlyLegalReply() throws Exception {
		newGame(1, false, false);
		// Ra8+ leaves Rc8 as Black's only legal reply, so even level 1 puts a black rook (8) on
		// c8.
		Phone.load("Ke1", "Ra2", "kh8", "pg7", "ph7", "rc7");
		Phone.move("a2a8");
		Phone.myTurn();
		assertEquals(8, Phone.piece("c8"));
	}
}
