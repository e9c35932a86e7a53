import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Boots the game in MicroEmulator (headless, record stores in memory) and reaches its classes
 * through the MIDlet's class loader, as the emulator runs them. Keys go to the canvas as the phone
 * sends them; the game handles a key on its next frame.
 */
public class Phone {

	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

	private static Class<?> canvasClass;
	private static Object canvas;

	/**
	 * Starts the game (once per test JVM; surefire forks one JVM per test class) with its record
	 * stores in a new folder, and waits until the MIDlet runs.
	 */
	public static synchronized void boot() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
		launch();
	}

	/** Starts the game again after it has ended (state 0); the record stores stay. */
	public static void restart() throws Exception {
		until(() -> MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ChessMIDlet"), 10000);
		launch();
	}

	private static void launch() throws Exception {
		Object old = canvas;
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "ChessMIDlet" });
		Object midlet = null;
		for (int i = 0; i < 200; i++) {
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("ChessMIDlet")
					&& midlet.getClass().getClassLoader().loadClass("ChessMIDlet").getField("canvas").get(null) != old) {
				break;
			}
			Thread.sleep(50);
		}
		ClassLoader loader = midlet.getClass().getClassLoader();
		canvasClass = Class.forName("ChessCanvas", false, loader);
		canvas = Class.forName("ChessMIDlet", false, loader).getField("canvas").get(null);
	}

	/** Boots and goes the way a user does: sound question (sound on), title, main menu over the board. */
	public static void start() throws Exception {
		boot();
		untilState(-3);
		press(SOFT_RIGHT);
		untilState(-4);
		press(FIRE);
		until(() -> i("screenState") == 2 && b("menuOpen"), 10000);
	}

	/** Main menu, New game, Start: a game against the computer with the options as they are. */
	public static void newGame() throws Exception {
		press(DOWN);
		press(FIRE);
		until(() -> i("currentMenu") == 1, 5000);
		press(FIRE);
		until(() -> i("screenState") == 2 && !b("menuOpen"), 10000);
	}

	/** Waits until it is the player's turn on the bare board, with no search running. */
	public static void myTurn() throws Exception {
		until(() -> i("screenState") == 2 && !b("menuOpen") && i("sideToMove") == i("playerSide") && !b("thinking"), 60000);
	}

	/** Moves the board cursor (0 = a8 .. 63 = h1) to the named square and presses fire. */
	public static void fireOn(String square) throws Exception {
		int target = (square.charAt(0) - 'a') + 8 * ('8' - square.charAt(1));
		boolean flipped = b("flipped");
		while (i("cursorSquare") % 8 != target % 8) {
			press((i("cursorSquare") % 8 < target % 8) != flipped ? RIGHT : LEFT);
		}
		while (i("cursorSquare") / 8 != target / 8) {
			press((i("cursorSquare") / 8 < target / 8) != flipped ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Plays a move such as "e2e4" with the cursor, as the user does. */
	public static void move(String move) throws Exception {
		fireOn(move.substring(0, 2));
		fireOn(move.substring(2, 4));
	}

	/** The piece code on a square such as "e4" (mailbox 26 = a1; 13 empty). */
	public static int piece(String square) throws Exception {
		return ((byte[]) get("board"))[26 + (square.charAt(0) - 'a') + 12 * (square.charAt(1) - '1')];
	}

	/** Another class of the game (OpeningBook, BitmapFont) as the emulator runs it. */
	public static Class<?> type(String name) throws Exception {
		return Class.forName(name, false, canvasClass.getClassLoader());
	}

	public static Object get(String field) throws Exception {
		Field f = canvasClass.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public static int i(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	public static boolean b(String field) throws Exception {
		return ((Boolean) get(field)).booleanValue();
	}

	public static void set(String field, Object value) throws Exception {
		Field f = canvasClass.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a method of ChessCanvas (static or on the running canvas) with int/boolean/String arguments. */
	public static Object call(String name, Object... args) throws Exception {
		for (Method m : canvasClass.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Presses and releases one key, then waits until the game has taken it. */
	public static void press(int code) throws Exception {
		canvasClass.getMethod("keyPressed", int.class).invoke(canvas, code);
		canvasClass.getMethod("keyReleased", int.class).invoke(canvas, code);
		until(() -> !b("keyPending"), 5000);
		Thread.sleep(60);
	}

	public static void press(int... codes) throws Exception {
		for (int code : codes) {
			press(code);
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Polls until the check holds; fails after the time-out. */
	public static void until(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screenState " + i("screenState"));
			}
			Thread.sleep(20);
		}
	}

	public static void untilState(int state) throws Exception {
		until(() -> i("screenState") == state, 30000);
	}

	/** Opens the main menu over the board if it is not open, goes down to the item and presses fire. */
	public static void menu(int item) throws Exception {
		untilState(2);
		if (!b("menuOpen")) {
			press(SOFT_LEFT);
		}
		until(() -> b("menuOpen") && i("currentMenu") == 0, 5000);
		for (int k = 0; k < 10 && i("cursorIndex") != item; k++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Main menu, New game, opponent set to "two players", Start: no engine moves. */
	public static void newTwoPlayerGame() throws Exception {
		menu(1);
		until(() -> i("currentMenu") == 1, 5000);
		if (i("opponentMode") != 1) {
			press(RIGHT);
		}
		press(FIRE);
		until(() -> i("screenState") == 2 && !b("menuOpen"), 10000);
	}

	/** Reads a field of any object of the game (for instance a move that call returned). */
	public static Object get2(Object owner, String field) throws Exception {
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Calls a ChessCanvas method chosen by its parameter types (for overloads such as loadGame). */
	public static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = canvasClass.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
	}

	/**
	 * A 144-byte mailbox board for loadGame(byte[]): the start position's frame with only the
	 * given pieces, e.g. "Ke1", "pa7" (upper case White; P N K R Q B = 1 3 5 7 9 11, Black + 1).
	 */
	public static byte[] position(String... pieces) throws Exception {
		byte[] b = ((byte[]) get("startPosition")).clone();
		for (int sq = 0; sq < 64; sq++) {
			b[26 + sq % 8 + 12 * (sq / 8)] = 13;
		}
		for (String p : pieces) {
			char c = p.charAt(0);
			int code = 2 * "PNKRQB".indexOf(Character.toUpperCase(c)) + (Character.isUpperCase(c) ? 1 : 2);
			b[26 + (p.charAt(1) - 'a') + 12 * (p.charAt(2) - '1')] = (byte) code;
		}
		return b;
	}

	/** Sets up a position (White to move) as the game loads one; call while the game is idle on the board. */
	public static void load(String... pieces) throws Exception {
		invoke("loadGame", new Class<?>[] { byte[].class }, (Object) position(pieces));
	}

	public static long l(String field) throws Exception {
		return ((Number) get(field)).longValue();
	}

	/** The screen as painted (130x130 colours 0xRRGGBB, row by row), once two frames agree. */
	public static int[] screen() throws Exception {
		int[] last = null;
		for (int tries = 0; tries < 50; tries++) {
			frames(2);
			Object image = get("boardImage");
			int[] rgb = new int[130 * 130];
			image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
					.invoke(image, rgb, 0, 130, 0, 0, 130, 130);
			for (int k = 0; k < rgb.length; k++) {
				rgb[k] &= 0xFFFFFF;
			}
			if (java.util.Arrays.equals(rgb, last)) {
				return rgb;
			}
			last = rgb;
		}
		return last;
	}

	/** Waits until the game has run a few more frames (so the screen shows the latest state). */
	public static void frames(int count) throws Exception {
		int start = i("frameCount");
		until(() -> i("frameCount") >= start + count, 10000);
	}
}
