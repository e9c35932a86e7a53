/*
 * Plays three moves in a two-player game, leaves through menu item 7 and its confirm screen (state
 * -7), then restarts with the same record stores and checks that the board, move times and play
 * resume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Exit through the menu and its confirm screen; the next start resumes the game. */
public class ExitResumeTest {

	@Test
	public void exitSavesTheGameAndTheNextStartResumesIt() throws Exception {
		Phone.start();
		Phone.newTwoPlayerGame();
		Phone.move("e2e4");
		Phone.move("e7e5");
		Phone.move("g1f3");
		Phone.until(() -> Phone.i("historyLength") == 3, 5000);
		Thread.sleep(300);
		byte[] board = ((byte[]) Phone.get("board")).clone();
		int[] times = Arrays.copyOf((int[]) Phone.get("moveTimes"), 3);

		Phone.menu(7);
		Phone.untilState(-7);
		// Fire does not leave the confirm screen; only the soft keys do.
		Phone.press(Phone.FIRE);
		assertEquals(-7, Phone.i("screenState"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.untilState(2);
		assertTrue(Phone.b("menuOpen"));
		Phone.menu(7);
		Phone.untilState(-7);
		// The right soft key confirms the exit, and restart then waits for the MIDlet to end.
		Phone.press(Phone.SOFT_RIGHT);

		Phone.restart();
		Phone.start();
		assertEquals(3, Phone.i("historyLength"));
		assertArrayEquals(board, (byte[]) Phone.get("board"));
		assertArrayEquals(times, Arrays.copyOf((int[]) Phone.get("moveTimes"), 3));
		Phone.press(Phone.SOFT_LEFT);
		Phone.move("b8c6");
		Phone.until(() -> Phone.i("historyLength") == 4, 5000);
	}
}
