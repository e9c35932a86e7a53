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
}
