import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A classic game from the main menu, replayed with the phone's keys. */
public class ClassicGamesTest {

	/** Presses a key on the board and waits until the board (2) or a commentary page (52) is back. */
	private static void key(int code) throws Exception {
		Phone.press(code);
		Phone.until(() -> Phone.i("screenState") == 2 || Phone.i("screenState") == 52, 20000);
	}

	/** "b3 9 c4 11": each square holds the piece code after it. */
	private static void pieces(String expected) throws Exception {
		String[] p = expected.split(" ");
		StringBuilder got = new StringBuilder();
		for (int k = 0; k < p.length; k += 2) {
			got.append(k > 0 ? " " : "").append(p[k]).append(' ').append(Phone.piece(p[k]));
		}
		assertEquals(expected, got.toString());
	}

	@Test
	public void aClassicGameIsListedOpenedAndReplayedWithItsComments() throws Exception {
		Phone.start();
		while (Phone.i("cursorIndex") != 3) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.untilState(16);
		assertEquals(3, Phone.i("listCount"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.untilState(50);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.untilState(51);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.untilState(2);
		assertEquals(33, Phone.i("historyLength"));
		// Morphy - Brunswick, 7. Qb3 (ply 13) has a comment
		while (Phone.i("historyPos") < 13) {
			assertEquals(2, Phone.i("screenState"));
			key('3');
		}
		Phone.untilState(52);
		pieces("b3 9 c4 11 f3 13 g4 13 e5 2 d6 13 f6 4 d1 13 g1 13");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.untilState(2);
		Phone.press('*');
		Phone.untilState(52);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.untilState(2);
		// to the end: O-O-O (ply 23) and the captures up to 17. Rd8 mate
		key('9');
		assertEquals(33, Phone.i("historyPos"));
		pieces("c1 5 d1 13 e1 13 a1 13 h1 13 d8 7 b8 4 d7 13 e8 6 e6 10");
		key('1');
		pieces("d1 7 d8 13 b8 4");
		key('7');
		assertEquals(0, Phone.i("historyPos"));
		pieces("e1 5 a1 7 h1 7 d1 9 e2 1 b3 13 c8 12 e8 6 d8 10");

		// a comment with CR LF line ends, wrapped as the game's are: breaks go on spaces only
		byte[] text = ("WHITE TO MOVE\r\nTHE KNIGHT TAKES ON F7 AND THE ROOK FOLLOWS TO THE SEVENTH RANK, "
				+ "AFTER WHICH BLACK HAS NO GOOD DEFENCE LEFT AGAINST THE MATE ON THE BACK RANK").getBytes("ISO-8859-1");
		byte[] wrapped = text.clone();
		Phone.type("OpeningBook").getMethod("wrapText", byte[].class, int.class, int.class, boolean.class)
				.invoke(null, wrapped, 120, 110, false);
		int breaks = 0;
		for (int k = 0; k < text.length; k++) {
			if (wrapped[k] != text[k]) {
				assertTrue("break at " + k, text[k] == ' ' || text[k] == '\r');
				breaks++;
			}
		}
		assertTrue(breaks >= 3);
	}
}
