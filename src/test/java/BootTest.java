import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class BootTest {

	@Test
	public void theMidletStartsAndItsFrameLoopRuns() throws Exception {
		Phone.boot();
		int frames = Phone.i("frameCount");
		Phone.until(() -> Phone.i("frameCount") > frames + 5, 10000);
		assertTrue(Phone.get("instance") != null);
	}

	@Test
	public void introLoadingAndTitleLeadToTheMainMenuOverTheBoard() throws Exception {
		Phone.start();
		assertEquals(0, Phone.i("currentMenu"));
		// the loading steps filled the strings, the start position and the piece sprites
		assertEquals("CM_Games", Phone.call("getString", 86));
		assertEquals(7, ((byte[]) Phone.get("board"))[26]);
		Object pieces = ((Object[]) Phone.get("sprites"))[2];
		assertEquals(2, ((Object[]) pieces.getClass().getField("images").get(pieces)).length);

		// the fonts: a letter listed above 255 and a text byte above 127 have glyphs (57 = first accent)
		Class<?> fontClass = Phone.type("BitmapFont");
		java.lang.reflect.Method glyph = fontClass.getMethod("charToIndex", char.class, int.class);
		assertEquals(61, glyph.invoke(null, '\u0102', 0)); // A with breve (258)
		assertEquals(57, glyph.invoke(null, (char) (byte) 0xC4, 0)); // byte 196 (A umlaut) as read into a char

		// a stream that gives at most 100 bytes a read, as a jar entry may
		Object font = fontClass.newInstance();
		fontClass.getField("readIndex").setInt(null, 0);
		fontClass.getMethod("loadImages", java.io.InputStream.class, int[].class, int.class).invoke(font,
				new FilterInputStream(BootTest.class.getResourceAsStream("/d.bin")) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				}, Phone.get("introLengths"), 2);
		Object logo = ((Object[]) fontClass.getField("images").get(font))[1];
		assertEquals(26, logo.getClass().getMethod("getHeight").invoke(logo));

		// frame 0 of the 5-frame intro sprite (100x130, grey) just read, centred on (65, 65): y 52 to 77
		Class<?> imageClass = Phone.type("javax.microedition.lcdui.Image");
		Object image = imageClass.getMethod("createImage", int.class, int.class).invoke(null, 130, 130);
		Object g = imageClass.getMethod("getGraphics").invoke(image);
		fontClass.getField("frameCount").setInt(font, 5);
		fontClass.getMethod("drawFrame", Phone.type("javax.microedition.lcdui.Graphics"), int.class, int.class, int.class, int.class)
				.invoke(font, g, 0, 65, 65, 3);
		int[] rgb = new int[130];
		imageClass.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(image, rgb, 0, 1, 65, 0, 1, 130);
		for (int y = 0; y < 130; y++) {
			assertEquals("y " + y, y >= 52 && y < 78 ? 0x808080 : 0xFFFFFF, rgb[y] & 0xFFFFFF);
		}
	}
}
