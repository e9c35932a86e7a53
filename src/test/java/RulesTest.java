/*
 * Starts one two-player game through the menus, then each test loads its own position with
 * Phone.load and reads the game's fields to check move generation, result codes, draw rules, one
 * search call and take-back. moves() decodes the packed legalMoves array into text moves, and
 * from() narrows them to one square. play() makes moves through the cursor and waits for the
 * history to grow. All tests share the running game, so each one sets up its position first.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on positions set up as the game loads one, in a two-player game. */
public class RulesTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.until(() -> Phone.i("currentMenu") == 1, 5000);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 2 && !Phone.b("menuOpen"), 10000);
		assertEquals(1, Phone.i("opponentMode"));
	}

	/**
	 * Mailbox indexes run in rows of 12 with a1 at 26: for 38, (38 - 26) % 12 = 0 gives 'a' and 12
	 * / 12 = 1 gives '2', so "a2".
	 */
	static String square(int mailbox) {
		return "" + (char) ('a' + (mailbox - 26) % 12) + (char) ('1' + (mailbox - 26) / 12);
	}

	/** The legal moves the game generated for the side to move, as "e2e4" (+ promotion code). */
	static Set<String> moves() throws Exception {
		// Each packed move holds the from square in bits 0-7, the to square in bits 8-15 and a
		// promotion code in bits 20-23; codes 0 and 15 add no suffix. Only the first
		// legalMoveCount entries are read, and the TreeSet sorts the moves and merges duplicates.
		int[] packed = (int[]) Phone.get("legalMoves");
		Set<String> set = new TreeSet<>();
		for (int k = 0; k < Phone.i("legalMoveCount"); k++) {
			int p = packed[k], promo = p >> 20 & 15;
			set.add(square(p & 255) + square(p >> 8 & 255) + (promo != 0 && promo != 15 ? promo : ""));
		}
		return set;
	}

	static Set<String> from(String sq) throws Exception {
		Set<String> set = new TreeSet<>();
		for (String m : moves()) {
			if (m.startsWith(sq)) {
				set.add(m);
			}
		}
		return set;
	}

	/** Loads a position and returns the game's result code after generating its moves with the status tests. */
	static int status(String... pieces) throws Exception {
		Phone.load(pieces);
		Phone.call("generateMoves", true);
		return Phone.i("gameStatus");
	}

	/**
	 * historyPos is read before the move, so the wait ends once exactly one ply is recorded. If a
	 * move leaves the screen in state 10, SOFT_LEFT answers it before the wait.
	 */
	static void play(String... moves) throws Exception {
		for (String m : moves) {
			int ply = Phone.i("historyPos");
			Phone.untilState(2);
			Phone.move(m);
			if (Phone.i("screenState") == 10) {
				Phone.press(Phone.SOFT_LEFT);
			}
			Phone.until(() -> Phone.i("historyPos") == ply + 1, 5000);
		}
	}

	@Test
	public void legalMovesCastlingEnPassantPromotionAndPins() throws Exception {
		// The rook on f8 covers f1 and stops only kingside castling; the rook on e7 gives check,
		// so neither castle is legal and the king may only step off the e-file. The knight and
		// bishop are pinned by the queen and rook. b8 and the capture on a8 each give four
		// promotions, so 8 moves.
		Phone.load("Ke1", "Ra1", "Rh1", "ke8");
		assertTrue(moves().containsAll(Arrays.asList("e1g1", "e1c1")));
		Phone.load("Ke1", "Ra1", "Rh1", "ke8", "rf8");
		assertFalse(moves().contains("e1g1"));
		assertTrue(moves().contains("e1c1"));
		Phone.load("Ke1", "Ra1", "Rh1", "ke8", "re7");
		assertEquals(new TreeSet<>(Arrays.asList("e1d1", "e1d2", "e1f1", "e1f2")), from("e1"));
		Phone.load("Ke1", "Nd2", "Be2", "ke8", "qa5", "re7");
		assertEquals(new TreeSet<String>(), from("d2"));
		assertEquals(new TreeSet<String>(), from("e2"));
		Phone.load("Ke1", "Pb7", "ke8", "na8");
		assertEquals(8, from("b7").size());

		// The d5 and c4 double steps each allow an en passant reply at once; after the unrelated
		// e8d7, e5d6 is gone again.
		Phone.load("Ke1", "Pe5", "Pc2", "ke8", "pd7", "pb4");
		play("e1f1", "d7d5");
		assertTrue(moves().contains("e5d6"));
		play("c2c4");
		assertTrue(moves().contains("b4c3"));
		play("e8d7");
		assertFalse(moves().contains("e5d6"));
	}

	@Test
	public void mateStalemateAndDrawByMaterial() throws Exception {
		// Code 2 is mate with no legal moves, 0 a game still running, 1 the stalemate with the
		// queen on b3, and 6 each bare-king or single-minor-piece ending. A rook or a pawn keeps
		// the game at 0.
		assertEquals(2, status("Kh1", "Pg2", "Ph2", "re1", "ka8"));
		assertEquals(0, Phone.i("legalMoveCount"));
		assertEquals(0, status("Kh1", "Pg2", "Ph2", "Rd1", "re1", "ka8"));
		assertEquals(1, status("Ka1", "qb3", "kh8"));
		assertEquals(6, status("Ka1", "kh8"));
		assertEquals(6, status("Ka1", "Bc1", "kh8"));
		assertEquals(6, status("Ka1", "kh8", "nc6"));
		assertEquals(0, status("Ka1", "Rc1", "kh8"));
		assertEquals(0, status("Ka1", "Pc2", "kh8"));
	}

	@Test
	public void fiftyMovesAndRepetitionEndTheGame() throws Exception {
		// With the clock at 100, the pawn move c2c3 resets it and the game goes on; at 100 again,
		// the rook move a1a2 ends it with message 105.
		Phone.load("Ke1", "Ra1", "Pc2", "ke8", "pa7");
		Phone.set("halfmoveClock", 100);
		play("c2c3", "a7a6");
		assertEquals(0, Phone.i("gameStatus"));
		Phone.set("halfmoveClock", 100);
		play("a1a2");
		Phone.until(() -> Phone.i("screenState") == 74, 10000);
		assertEquals(Phone.call("getString", 105), Phone.get("messageText"));

		Phone.untilState(2);
		// Four knight plies return to the start position. After seven plies it has occurred twice,
		// and the eighth ply brings the third occurrence and message 106.
		Phone.load("Ke1", "Ng1", "Pa2", "ke8", "ng8", "pa7");
		play("g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
		assertEquals(0, Phone.i("gameStatus"));
		play("f6g8");
		Phone.until(() -> Phone.i("screenState") == 74, 10000);
		assertEquals(Phone.call("getString", 106), Phone.get("messageText"));
	}

	@Test
	public void theSearchScoresAPositionSeenOnceBeforeByItsMoves() throws Exception {
		Phone.load("Ke1", "Qd1", "ke8");
		int[] hashes = (int[]) Phone.type("OpeningBook").getField("hashHistory").get(null);
		Arrays.fill(hashes, 0);
		hashes[4] = Phone.i("currentHash"); // seen once, further back than the repetition window
		Phone.set("gamePly", 10);
		Phone.set("halfmoveClock", 10);
		Phone.set("searchPly", 1);
		Phone.set("probeResult", 2); // as an earlier probe that found an exact entry left it
		Phone.set("searchStartTime", System.currentTimeMillis());
		long score = (Long) Phone.call("searchNode", -1000000L, 1000000L, 1, false);
		assertTrue("score " + score, score > 500);
	}

	@Test
	public void takingBackEveryMoveRestoresThePosition() throws Exception {
		Phone.load("Ke1", "Rh1", "Pe5", "Pb7", "ke8", "rc8", "pd7", "ph7");
		String board = Arrays.toString((byte[]) Phone.get("board"));
		int hash = Phone.i("currentHash");
		Set<String> moves = moves();
		// The piece checks after the five moves make sure the board really changed, so the
		// restored board proves the take-back and not an untouched position.
		play("e1g1", "d7d5", "e5d6", "h7h6", "b7c8");
		assertEquals(9, Phone.piece("c8"));
		assertEquals(13, Phone.piece("d5"));
		assertEquals(7, Phone.piece("f1"));
		Phone.untilState(2);
		// '7' takes back moves until historyPos reaches 0; the board, hash, move list and side to
		// move must then match the position as loaded.
		Phone.press('7');
		Phone.until(() -> Phone.i("historyPos") == 0, 5000);
		Phone.untilState(2);
		assertEquals(board, Arrays.toString((byte[]) Phone.get("board")));
		assertEquals(hash, Phone.i("currentHash"));
		assertEquals(moves, moves());
		assertEquals(0, Phone.i("playerSide"));
	}
}
