import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {

    @Test
    public void aQuickMatchStartsAndTheShotMovesTheBalls() throws Exception {
        FlowSteps.startQuickMatch();
        Object cue = MidletHarness.get("GameAssets", "cueBall");
        int y0 = cue.getClass().getField("posY").getInt(cue);
        MidletHarness.key(FlowSteps.FIRE);          // closes the opponent's opening message
        MidletHarness.key(FlowSteps.FIRE);          // the power starts to swing
        MidletHarness.waitFrames(10);
        MidletHarness.key(FlowSteps.FIRE);          // the shot
        FlowSteps.waitState(20);
        MidletHarness.waitFrames(10);
        int y1 = cue.getClass().getField("posY").getInt(cue);
        assertTrue("cue ball moved: " + y0 + " -> " + y1, y1 != y0);

        // The rack's first contact asks the sound thread for track 1 (or 2, a ball into a
        // pocket); the thread takes the request and clears its flag.
        long end = System.currentTimeMillis() + 10000;
        int track = 0;
        while (track != 1 && track != 2 && System.currentTimeMillis() < end) {
            MidletHarness.waitFrames(1);
            track = ((Integer) MidletHarness.get("SoundPlayer", "requestedIndex")).intValue();
        }
        assertTrue("track requested: " + track, track == 1 || track == 2);
        end = System.currentTimeMillis() + 5000;
        while (((Boolean) MidletHarness.get("SoundPlayer", "playRequested")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("the sound thread served the request", ((Boolean) MidletHarness.get("SoundPlayer", "playRequested")).booleanValue());
    }
}
