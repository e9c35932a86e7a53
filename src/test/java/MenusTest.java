import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu, settings (menu 4), extras (menu 5), captured pieces, key and help pages. */
public class MenusTest {

	@BeforeClass
	public static void game() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.myTurn();
	}

	/** Menu, New game, against the computer or two players, Start. */
	static void game(boolean twoPlayers) throws Exception {
		open(0);
		item(1);
		Phone.press(Phone.FIRE);
		if ((label(1, 1) == 27) != twoPlayers) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		Phone.myTurn();
	}

	/** Menu, then right until the menu tab is reached. */
	static void open(int menu) throws Exception {
		Phone.press(Phone.SOFT_LEFT);
		for (int tab = 0; tab < 4 && Phone.i("currentMenu") != menu; tab++) {
			Phone.press(Phone.RIGHT);
		}
		assertTrue(Phone.b("menuOpen"));
		assertEquals(menu, Phone.i("currentMenu"));
	}

	static void item(int index) throws Exception {
		for (int down = 0; down < 8 && Phone.i("cursorIndex") != index; down++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(index, Phone.i("cursorIndex"));
	}

	static byte label(int menu, int index) throws Exception {
		return ((byte[][]) Phone.get("menuData"))[menu][index];
	}

	/** Menu 4: coordinates, flip board and mark last move each to their other value, OK. */
	static void switchBoardSettings() throws Exception {
		open(4);
		item(2);
		Phone.press(Phone.RIGHT);
		item(3);
		Phone.press(Phone.RIGHT);
		item(4);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.myTurn();
	}

	/** Pixels of the colour in the rectangle. */
	static int count(int[] screen, int x0, int y0, int x1, int y1, int rgb) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += screen[y * 130 + x] == rgb ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void menuOpensTabsAroundSkipsGreyedItemsAndCloses() throws Exception {
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.b("menuOpen"));
		for (int menu : new int[] { 2, 4, 5, 0 }) {
			Phone.press(Phone.RIGHT);
			assertEquals(menu, Phone.i("currentMenu"));
		}
		for (int menu : new int[] { 5, 4, 2, 0 }) {
			Phone.press(Phone.LEFT);
			assertEquals(menu, Phone.i("currentMenu"));
		}
		item(4);
		Phone.press(Phone.DOWN); // Load and Delete are greyed: there is no save yet
		assertEquals(7, Phone.i("cursorIndex"));
		Phone.press(Phone.UP);
		assertEquals(4, Phone.i("cursorIndex"));
		long clock = ((Number) Phone.get("lastElapsed")).longValue();
		Phone.frames(30);
		assertEquals(clock, ((Number) Phone.get("lastElapsed")).longValue()); // stopped in the menu
		Phone.press(Phone.SOFT_LEFT);
		Phone.myTurn();
		Phone.until(() -> ((Number) Phone.get("lastElapsed")).longValue() > clock, 5000);
		open(2);
		Phone.press(Phone.FIRE); // OK on a title closes the menu too
		Phone.myTurn();
	}

	@Test
	public void settingsFlipTheBoardShowCoordinatesAndDropTheLastMoveMark() throws Exception {
		game(false);
		Phone.move("e2e4");
		Phone.myTurn();
		int[] before = Phone.screen();
		assertEquals(7 * 112, count(before, 123, 9, 130, 121, 0x00002E)); // no coordinates on the right
		assertTrue(count(before, 9, 9, 121, 121, 0x0000FF) > 0);
		switchBoardSettings();
		int[] after = Phone.screen();
		assertEquals(before[114 * 130 + 114], after[16 * 130 + 16]); // h1 now top left
		assertNotEquals(before[16 * 130 + 16], after[16 * 130 + 16]);
		assertTrue(count(after, 123, 9, 130, 121, 0x00002E) < 7 * 112);
		assertEquals(0, count(after, 9, 9, 121, 121, 0x0000FF));
		int cursor = Phone.i("cursorSquare"); // 0 = a8 .. 63 = h1, not on rank 8
		Phone.press(Phone.DOWN);
		assertEquals(cursor - 8, Phone.i("cursorSquare"));
		Phone.press(Phone.UP);
		assertEquals(cursor, Phone.i("cursorSquare"));
		switchBoardSettings();
		int[] again = Phone.screen();
		for (int square = 0; square < 64; square++) { // as before, square by square
			int at = (16 + square / 8 * 14) * 130 + 16 + square % 8 * 14;
			assertEquals(before[at], again[at]);
		}
	}

	@Test
	public void backUndoesTheChangesOfThisVisitAndOkKeepsThem() throws Exception {
		open(4);
		item(1);
		Phone.press(Phone.RIGHT); // sound: all -> off
		item(2);
		Phone.press(Phone.RIGHT);
		item(3);
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.i("soundMode"));
		assertTrue(Phone.b("showCoordinates") && Phone.b("flipped"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.myTurn();
		assertEquals(0, Phone.i("soundMode"));
		assertFalse(Phone.b("showCoordinates") || Phone.b("flipped"));
		int assistance = Phone.i("assistance");
		open(5);
		item(2);
		Phone.press(Phone.RIGHT);
		item(3);
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.b("bookTips"));
		assertNotEquals(assistance, Phone.i("assistance"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.myTurn();
		assertFalse(Phone.b("bookTips"));
		assertEquals(assistance, Phone.i("assistance"));
		open(5);
		assertEquals(42 - assistance, label(5, 3));
		assertEquals(55, label(5, 2));
		Phone.press(Phone.SOFT_LEFT);
		Phone.myTurn();
	}

	@Test
	public void assistanceMarksTheTargetsOfThePickedPiece() throws Exception {
		game(false);
		int[] before = Phone.screen();
		open(5);
		item(3);
		Phone.press(Phone.LEFT); // none -> legal targets
		assertEquals(41, label(5, 3));
		Phone.press(Phone.FIRE);
		Phone.myTurn();
		assertEquals(1, Phone.i("assistance"));
		Phone.fireOn("g1");
		int[] picked = Phone.screen();
		for (int at : new int[] { 5 * 14 * 130 + 5 * 14, 5 * 14 * 130 + 7 * 14 }) { // f3, h3
			at += 16 * 130 + 16;
			assertNotEquals(before[at], picked[at]);
		}
		Phone.press(Phone.FIRE);
		open(5);
		item(3);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.myTurn();
		assertEquals(0, Phone.i("assistance"));
	}

	@Test
	public void capturedPiecesShowWhatWasTaken() throws Exception {
		game(true);
		for (String move : new String[] { "e2e4", "d7d5", "e4d5", "d8d5" }) {
			Phone.myTurn();
			Phone.move(move);
		}
		// a pawn of each side; in a two-player game the turn check does not wait for the last move
		Phone.until(() -> java.util.Arrays.stream((int[]) Phone.get("capturedCounts")).sum() == 2, 5000);
		Phone.myTurn();
		int[] counts = (int[]) Phone.get("capturedCounts");
		open(5);
		item(4);
		Phone.press(Phone.FIRE);
		Phone.untilState(11);
		int[] screen = Phone.screen();
		for (int k = 0; k < 12; k++) { // a piece where something was taken, else background
			int at = (55 + (1 - (k & 1)) * 41) * 130 + 20 + 18 * (k >> 1);
			assertEquals(counts[k] > 0, screen[at] != screen[55 * 130 + 2]);
		}
		Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals(11, Phone.i("screenState"));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.b("menuOpen"));
		assertEquals(5, Phone.i("currentMenu"));
		assertEquals(4, Phone.i("cursorIndex"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.myTurn();
	}

	@Test
	public void keyAndHelpPagesPageOnAndBackToTheExtrasMenu() throws Exception {
		open(5);
		for (int[] pages : new int[][] { { 5, 61, 3 }, { 6, 60, 7 } }) {
			item(pages[0]);
			Phone.press(Phone.FIRE);
			Phone.untilState(pages[1]);
			int[] first = Phone.screen();
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(1, Phone.i("helpPage"));
			assertFalse(java.util.Arrays.equals(first, Phone.screen()));
			Phone.press(Phone.SOFT_LEFT);
			assertEquals(0, Phone.i("helpPage"));
			for (int page = 1; page <= pages[2]; page++) {
				Phone.press(Phone.FIRE);
				assertEquals(page < pages[2] ? pages[1] : 2, Phone.i("screenState"));
			}
			assertTrue(Phone.b("menuOpen"));
			assertEquals(5, Phone.i("currentMenu"));
			assertEquals(pages[0], Phone.i("cursorIndex"));
			Phone.press(Phone.FIRE);
			Phone.untilState(pages[1]);
			Phone.press(Phone.SOFT_LEFT); // before the first page: back to the menu
			assertEquals(pages[0], Phone.i("cursorIndex"));
			assertTrue(Phone.b("menuOpen"));
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.myTurn();
	}

	@Test
	public void bookTipsShowTheirBoxAndMarkTheBookMoves() throws Exception {
		game(false);
		int[] before = Phone.screen();
		open(5);
		item(2);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 4 && Phone.b("bookTipsShown"), 10000); // the tips box is shown
		Phone.press(Phone.FIRE);
		Phone.myTurn();
		int[] tips = Phone.screen();
		int marked = 0;
		for (int y = 93; y < 121; y++) { // ranks 2 and 1
			for (int x = 9; x < 121; x++) {
				marked += tips[y * 130 + x] != before[y * 130 + x] ? 1 : 0;
			}
		}
		assertTrue(marked > 0);

		// two players, 1. e4: of the book's replies, e7 goes to e5 in three lines and to e6 in one
		open(0);
		item(1);
		Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 4 && Phone.b("bookTipsShown"), 10000);
		Phone.press(Phone.FIRE);
		Phone.myTurn();
		Phone.move("e2e4");
		Phone.until(() -> Phone.i("playerSide") == 1, 5000);
		Phone.fireOn("e7");
		Class<?> book = Phone.type("OpeningBook");
		assertEquals(3, book.getField("replyMax").getInt(null));
		assertEquals(1, book.getField("replySecond").getInt(null));
		assertEquals(-1, book.getField("replyThird").getInt(null));
		Phone.fireOn("e5");

		// Black against the computer, Start in the level menu: the box comes before its first move
		open(0);
		item(1);
		Phone.press(Phone.FIRE, Phone.RIGHT);
		item(2);
		Phone.press(Phone.RIGHT);
		item(3);
		Phone.press(Phone.FIRE);
		item(3);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 4 && Phone.b("bookTipsShown"), 10000);
		assertEquals(0, Phone.i("historyPos"));
		Phone.press(Phone.FIRE);
		Phone.myTurn();
		assertEquals(1, Phone.i("historyPos"));

		open(5);
		item(2);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.myTurn();
		assertFalse(Phone.b("bookTips"));
		open(0);
		item(1);
		Phone.press(Phone.FIRE);
		item(2);
		Phone.press(Phone.RIGHT);
		item(4);
		Phone.press(Phone.FIRE);
		Phone.myTurn();
		assertEquals(0, Phone.i("playerSide"));
	}
}
