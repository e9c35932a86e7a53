/*
 * Drives save, load and delete through menus 4, 5 and 6, and pause and resume, with key presses,
 * reading the game's list fields to find entries and check results. The game starts once and keeps
 * its saves across tests, so entries are found by name, not by row. board() brings every test back
 * to the board, and save() returns the default name the other steps then pick from the lists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Save, load and delete through the menu, and pause/resume, as a user does with the keys. */
public class SavesTest {

	/**
	 * Static because JUnit makes a new instance for each test; the game must start only once.
	 */
	private static boolean started;

	@Before
	public void board() throws Exception {
		if (!started) {
			Phone.start();
			started = true;
		}
		// A test may end on a list screen, which one SOFT_LEFT leaves.
		if (Phone.i("screenState") != 2) {
			Phone.press(Phone.SOFT_LEFT); // Back from a list
		}
		Phone.untilState(2);
	}

	/** Names in the list last built (load, save or delete screen). */
	private static String[] names() throws Exception {
		String[] names = new String[Phone.i("listCount")];
		for (int k = 0; k < names.length; k++) {
			// Each name is a byte row padded for a fixed width, so trim() strips the padding; rows
			// past listCount are not read.
			names[k] = new String(((byte[][]) Phone.get("saveNames"))[k]).trim();
		}
		return names;
	}

	/** Moves the list cursor down to the named entry. */
	private static void pick(String name) throws Exception {
		int row = Arrays.asList(names()).indexOf(name);
		assertTrue(name + " listed", row >= 0);
		for (int k = 0; k < row; k++) {
			Phone.press(Phone.DOWN);
		}
		// The list scrolls, so the picked row is the first visible row plus the cursor row.
		assertEquals(row, Phone.i("firstVisible") + Phone.i("cursorRow"));
	}

	/** Menu, Save, fire on the name field, OK (soft-right): saves under the default name. */
	private static String save() throws Exception {
		Phone.menu(4);
		Phone.untilState(19);
		// Read before confirming, so the caller learns the name the save is filed under.
		String name = (String) Phone.get("currentName");
		Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
		Phone.until(() -> Phone.i("screenState") == 2 && !Phone.b("menuOpen"), 10000);
		return name;
	}

	/** Types a name with multi-tap, waiting out the 1.5 s when a key repeats for the next letter. */
	private static void type(String text) throws Exception {
		// Row r of digitKeys belongs to key '0' + r, and row 10 to '*'; the letter at position tap
		// in a row takes tap + 1 presses. last starts at 0, so the first letter never waits; a
		// character in no row is skipped.
		char[][] keys = (char[][]) Phone.get("digitKeys");
		int last = 0;
		for (char c : text.toCharArray()) {
			for (int row = 0; row < keys.length; row++) {
				int tap = new String(keys[row]).indexOf(c);
				if (tap >= 0) {
					int key = row == 10 ? '*' : '0' + row;
					// 1600 ms goes past the 1.5 s, so the repeated key starts a new letter instead
					// of cycling on.
					if (key == last) {
						Thread.sleep(1600);
					}
					for (int t = 0; t <= tap; t++) {
						Phone.press(key);
					}
					last = key;
					break;
				}
			}
		}
	}

	@Test
	public void aLoadRestoresTheSavedPositionAndClocks() throws Exception {
		Phone.newTwoPlayerGame();
		Phone.move("e2e4");
		Phone.move("e7e5");
		Phone.until(() -> Phone.i("historyLength") == 2, 5000);
		Thread.sleep(500);
		// Both arrays are copied because the game goes on changing them after the save.
		byte[] board = ((byte[]) Phone.get("board")).clone();
		int[] times = Arrays.copyOf((int[]) Phone.get("moveTimes"), 2);
		String name = save();
		assertTrue(name.startsWith("GAME."));
		Phone.move("g1f3");
		Thread.sleep(3000);
		long before = (Long) Phone.get("lastElapsed");
		Phone.menu(5);
		Phone.untilState(16);
		pick(name);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 2 && !Phone.b("menuOpen"), 10000);
		assertEquals(2, Phone.i("historyLength"));
		assertArrayEquals(board, (byte[]) Phone.get("board"));
		assertArrayEquals(times, Arrays.copyOf((int[]) Phone.get("moveTimes"), 2));
		long now = (Long) Phone.get("lastElapsed");
		// The loaded clock must resume from the saved time, not from the later one after g1f3.
		assertTrue("clock goes on from the saved move, " + now, now >= times[1] && now < before);
	}

	@Test
	public void deleteAsksAndRemovesOnlyOnYes() throws Exception {
		Phone.newTwoPlayerGame();
		Phone.move("d2d4");
		String name = save();
		Phone.menu(6);
		Phone.untilState(23);
		pick(name);
		Phone.press(Phone.FIRE);
		Phone.untilState(24);
		Phone.press(Phone.FIRE); // "no" is preselected
		Phone.untilState(23);
		assertTrue(Arrays.asList(names()).contains(name));
		pick(name);
		Phone.press(Phone.FIRE);
		Phone.untilState(24);
		Phone.press(Phone.UP, Phone.FIRE);
		// Deleting the last save may drop straight back to the board, so either screen ends the
		// wait.
		Phone.until(() -> Phone.i("screenState") == 23 || Phone.i("screenState") == 2, 10000);
		Phone.press(Phone.SOFT_LEFT); // back from the list, or the menu over the board after the last save
		Phone.until(() -> Phone.b("menuOpen"), 5000);
		assertFalse(Arrays.asList(names()).contains(name));
	}

	@Test
	public void theNameFieldRefusesEmptyAndLongNamesAndAsksBeforeOverwriting() throws Exception {
		Phone.newTwoPlayerGame();
		Phone.move("c2c4");
		String name = save();
		Phone.menu(4);
		Phone.untilState(19);
		int count = Phone.i("listCount");
		Phone.press(Phone.FIRE);
		Phone.untilState(-9);
		// SOFT_LEFT deletes one character while the field has any; on an empty field it backs out
		// to state 19.
		while (Phone.i("inputLength") > 0) {
			Phone.press(Phone.SOFT_LEFT);
		}
		// FIRE on an empty field stays in state -9, and the list count stays the same.
		Phone.press(Phone.FIRE);
		assertEquals(-9, Phone.i("screenState"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.untilState(19);
		assertEquals(count, Phone.i("listCount"));

		Phone.press(Phone.FIRE);
		Phone.untilState(-9);
		while (Phone.i("inputLength") > 0) {
			Phone.press(Phone.SOFT_LEFT);
		}
		// The saved name in lower case still reaches the overwrite question (state 20); UP, FIRE
		// confirms, and the unchanged list count shows the entry was replaced, not added.
		type(name.toLowerCase());
		Phone.press(Phone.FIRE);
		Phone.untilState(20);
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 2 && !Phone.b("menuOpen"), 10000);
		assertEquals(count, Phone.i("listCount"));

		Phone.menu(4);
		Phone.untilState(19);
		Phone.press(Phone.FIRE);
		Phone.untilState(-9);
		while (Phone.i("inputLength") > 0) {
			Phone.press(Phone.SOFT_LEFT);
		}
		Phone.press('2', Phone.SOFT_LEFT, '2'); // the same key again at once after a delete: a new letter
		assertEquals("a", Phone.get("currentName"));
		Phone.press(Phone.SOFT_LEFT);
		// Ten characters fill the field, so the extra '2' adds nothing and the name is saved as
		// typed.
		type("adgjmptw01");
		Phone.press('2');
		assertEquals("adgjmptw01", Phone.get("currentName"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.until(() -> Phone.i("screenState") == 2 && !Phone.b("menuOpen"), 10000);
		assertTrue(Arrays.asList(names()).contains("adgjmptw01"));
	}

	@Test
	public void aQuizSavesAsAQuizRecordAndLoadsBackIntoTheQuiz() throws Exception {
		Phone.menu(2);
		Phone.untilState(35);
		Phone.press(Phone.FIRE);
		Phone.untilState(26);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 2 && !Phone.b("menuOpen"), 10000);
		int quiz = Phone.i("quizIndex");
		String name = save();
		assertTrue(name.startsWith("QUIZ."));
		Phone.newTwoPlayerGame();
		Phone.menu(5);
		Phone.untilState(16);
		pick(name);
		// Type 2 marks the picked entry as a quiz save, which loads into the quiz's task box.
		assertEquals(2, ((byte[]) Phone.get("saveTypes"))[Phone.i("firstVisible") + Phone.i("cursorRow")]);
		Phone.press(Phone.FIRE);
		Phone.untilState(26);
		assertTrue(Phone.b("quizMode"));
		assertEquals(quiz, Phone.i("quizIndex"));
		assertEquals(1, Phone.i("questionNumber"));
		Phone.press(Phone.FIRE);
	}

	@Test
	public void pauseOpensTheMenuAndStopsTheClock() throws Exception {
		Phone.newTwoPlayerGame();
		Phone.move("e2e4");
		Thread.sleep(500);
		long before = (Long) Phone.get("lastElapsed");
		// The microemu bridge calls the MIDlet's pauseApp and startApp as the platform would.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		Phone.until(() -> Phone.b("menuOpen") && Phone.i("currentMenu") == 0, 5000);
		Thread.sleep(2000);
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		Thread.sleep(200);
		assertTrue(Phone.b("menuOpen"));
		long paused = (Long) Phone.get("lastElapsed");
		// The clock may move less than 500 ms over a 2 s pause; it runs again only after SOFT_LEFT
		// closes the menu, and the move stays in the history.
		assertTrue("clock ran while paused: " + before + " -> " + paused, paused - before < 500);
		Phone.press(Phone.SOFT_LEFT);
		Phone.until(() -> (Long) Phone.get("lastElapsed") > paused + 200, 5000);
		assertEquals(1, Phone.i("historyLength"));
	}
}
