import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals(0, Phone.i("bitCode"));
		// the loading steps filled the strings, the start position and the piece sprites
		assertEquals("CM_Games", Phone.call("getString", 86));
		assertEquals(7, ((byte[]) Phone.get("board"))[26]);
		Object pieces = ((Object[]) Phone.get("sprites"))[2];
		assertEquals(2, ((Object[]) pieces.getClass().getField("images").get(pieces)).length);
	}
}
