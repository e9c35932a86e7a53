import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quiz round of 10 mate-in-one puzzles, its score and its record. The game keeps running between the tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {

	/** Main menu, Quiz, the intro, the first task box: on the board of puzzle 1. */
	static void openQuiz() throws Exception {
		Phone.boot();
		if (Phone.i("screenState") != 2) {
			Phone.start();
		}
		Phone.menu(2);
		Phone.untilState(35);
		Phone.press(Phone.FIRE);
		Phone.untilState(26);
		Phone.press(Phone.FIRE);
		Phone.untilState(2);
	}

	/** Plays the solution of the puzzle on the board (the game's quizSolution) with the cursor. */
	static long solve() throws Exception {
		Phone.move((String) Phone.get("quizSolution"));
		Phone.untilState(27);
		Phone.frames(2); // the score is set after the state, behind the tune
		return Phone.i("quizScore");
	}

	/** Plays a legal move other than the solution (no promotion) and waits for the retry/solution box. */
	static void playWrong() throws Exception {
		String solution = (String) Phone.get("quizSolution");
		for (int n = 0; n < 4096; n++) {
			String m = "" + (char) ('a' + n % 8) + (char) ('1' + n / 8 % 8) + (char) ('a' + n / 64 % 8) + (char) ('1' + n / 512);
			Object found = Phone.call("findMoveByPrefix", m);
			int promotion = ((Number) Phone.get2(found, "promotion")).intValue();
			if (!m.equals(solution) && ((Number) Phone.get2(found, "from")).intValue() != 0 && (promotion < 3 || promotion > 12)) {
				Phone.move(m);
				Phone.untilState(28);
				return;
			}
		}
		throw new AssertionError("no other legal move");
	}

	/** OK on a result panel, then OK on the next task box. */
	static void next() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.untilState(26);
		Phone.press(Phone.FIRE);
		Phone.untilState(2);
	}

	@Test
	public void aRoundRunsToItsEndAndKeepsTheRecord() throws Exception {
		openQuiz();
		assertEquals(100, Phone.i("quizRecord"));
		java.util.Set<Integer> puzzles = new java.util.HashSet<>();
		puzzles.add(Phone.i("quizIndex"));
		String solution = (String) Phone.get("quizSolution");
		// '*' shows the task again; take-back keys and '0' do nothing
		Phone.press(42);
		Phone.untilState(26);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.untilState(2);
		int ply = Phone.i("historyPos");
		Phone.press(49, 51, 55, 57, 48);
		assertEquals(2, Phone.i("screenState"));
		assertEquals(ply, Phone.i("historyPos"));
		assertEquals(solution, Phone.get("quizSolution"));
		// menu 2 all greyed, menu 5 items 1-3 greyed
		Phone.press(Phone.SOFT_LEFT, Phone.RIGHT);
		assertEquals(2, Phone.i("currentMenu"));
		boolean[][] off = (boolean[][]) Phone.get("disabledItems");
		for (int k = 1; k < off[2].length; k++) {
			assertTrue(off[2][k]);
		}
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals(5, Phone.i("currentMenu"));
		assertArrayEquals(new boolean[] { true, true, true }, new boolean[] { off[5][1], off[5][2], off[5][3] });
		Phone.press(Phone.SOFT_LEFT);
		Phone.until(() -> Phone.i("screenState") == 2 && !Phone.b("menuOpen"), 5000);

		// puzzle 1: a wrong move, retry, the right move: one retry costs 300
		playWrong();
		Phone.press(Phone.FIRE);
		Phone.untilState(2);
		long first = solve();
		assertTrue("score " + first, first > 550 && first <= 700);
		// puzzle 2: a wrong move, then the solution blinks and scores nothing
		next();
		assertEquals(2, Phone.i("questionNumber"));
		playWrong();
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.untilState(29);
		Phone.until(() -> Phone.i("screenState") == 32, 30000);
		Phone.frames(2);
		assertEquals(0, Phone.i("quizScore"));
		assertEquals(first, Phone.i("quizTotal"));
		// puzzles 3 to 10 solved
		long total = first;
		for (int k = 3; k <= 10; k++) {
			puzzles.add(Phone.i("quizIndex"));
			next();
			total += solve();
		}
		puzzles.add(Phone.i("quizIndex"));
		assertEquals("ten different puzzles", 10, puzzles.size());
		assertEquals(total, Phone.i("quizTotal"));
		Phone.press(Phone.FIRE);
		Phone.untilState(30);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.b("menuOpen") && Phone.i("currentMenu") == 0, 5000);
		assertEquals(total, Phone.i("quizRecord"));

		// Exit and start again: the record comes back from the settings
		Phone.menu(7);
		Phone.untilState(-7);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.restart();
		Phone.start();
		assertEquals(total, Phone.i("quizRecord"));
	}

	@Test
	public void scoreIsThousandLessTimeAndRetriesAtLeastHundred() throws Exception {
		openQuiz();
		long start = System.currentTimeMillis();
		Thread.sleep(5000);
		long score = solve();
		long slow = 1000 - (System.currentTimeMillis() - start) / 100;
		assertTrue("score " + score, score >= slow - 2 && score <= 952);
		next();
		for (int k = 0; k < 3; k++) {
			playWrong();
			Phone.press(Phone.FIRE);
			Phone.untilState(2);
		}
		assertEquals(100, solve());
		assertEquals(score + 100, Phone.i("quizTotal"));
		// a round below the record ends on the final screen and keeps the record
		Phone.set("quizRecord", 20000L);
		for (int k = 3; k <= 10; k++) {
			next();
			solve();
		}
		Phone.press(Phone.FIRE);
		Phone.untilState(31);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.b("menuOpen"), 5000);
		assertEquals(20000, Phone.i("quizRecord"));
	}
}
