import static org.junit.Assert.*;

import org.junit.Test;

/** The sound question, and settings kept in the record store over an exit and a new start. */
public class SettingsRestartTest {

	static void startAnswering(int soundKey) throws Exception {
		Phone.untilState(-3);
		Phone.press(soundKey);
		Phone.untilState(-4);
		Phone.press(Phone.FIRE);
		Phone.until(() -> Phone.i("screenState") == 2 && Phone.b("menuOpen"), 10000);
	}

	static byte label(int menu, int index) throws Exception {
		return ((byte[][]) Phone.get("menuData"))[menu][index];
	}

	static void item(int index) throws Exception {
		while (Phone.i("cursorIndex") != index) {
			Phone.press(Phone.DOWN);
		}
	}

	@Test
	public void soundAnswerAndSettingsAreKeptOverARestart() throws Exception {
		Phone.boot();
		startAnswering(Phone.SOFT_LEFT); // sound off
		assertEquals(2, Phone.i("soundMode"));
		Phone.press(Phone.RIGHT, Phone.DOWN); // menu 2 before any game: all greyed
		assertEquals(0, Phone.i("cursorIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(47, label(4, 1));
		item(2);
		Phone.press(Phone.RIGHT); // coordinates
		item(3);
		Phone.press(Phone.RIGHT, Phone.FIRE); // flip; OK stays in the menu before a game
		assertTrue(Phone.b("flipped") && Phone.b("showCoordinates") && Phone.b("menuOpen"));
		item(0);
		Phone.press(Phone.RIGHT);
		item(2);
		Phone.press(Phone.RIGHT); // book tips on
		item(3);
		Phone.press(Phone.LEFT); // assistance: legal targets
		item(0);
		Phone.press(Phone.RIGHT);
		item(7);
		Phone.press(Phone.FIRE);
		Phone.untilState(-7);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.restart();
		startAnswering(Phone.SOFT_RIGHT); // sound on
		assertEquals(0, Phone.i("soundMode"));
		assertTrue(Phone.b("flipped") && Phone.b("showCoordinates") && Phone.b("bookTips"));
		assertEquals(1, Phone.i("assistance"));
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(49, label(4, 1));
		assertEquals(38, label(4, 2));
		assertEquals(46, label(4, 3));
		Phone.press(Phone.RIGHT);
		assertEquals(41, label(5, 3));
		assertEquals(54, label(5, 2));
	}
}
