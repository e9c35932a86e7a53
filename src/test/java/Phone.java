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

	/** Starts the game once per test JVM and waits until its frame loop runs. */
	public static synchronized void boot() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "ChessMIDlet" });
		Object midlet = null;
		for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
			Thread.sleep(50);
		}
		ClassLoader loader = midlet.getClass().getClassLoader();
		canvasClass = Class.forName("ChessCanvas", false, loader);
		canvas = Class.forName("ChessMIDlet", false, loader).getField("canvas").get(null);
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
		until(() -> !b("pendingMove"), 5000);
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
}
