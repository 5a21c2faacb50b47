/*
 * Starts the midlet, waits one frame, and checks that a GameCanvas is shown, reports screenReady,
 * and has counted at least one painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsGameCanvasAndPaintsItsFirstFrame() throws Exception {
        MidletHarness.start();
        MidletHarness.waitFrames(1);
        assertEquals("GameCanvas", MidletHarness.current().getClass().getName());
        assertTrue(((Boolean) MidletHarness.get("GameCanvas", "screenReady")).booleanValue());
        assertTrue(MidletHarness.frames() > 0);
    }
}
