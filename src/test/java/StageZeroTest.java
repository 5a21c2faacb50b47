import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 0 shows its guide (kind 83: guideAssist on stages 0 and 1), whose line colours nothing
 * sets: the guide draws nothing and the frames go on (an exception in paint stops them).
 */
public class StageZeroTest {

    @Test
    public void stageZeroRuns() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(5);
        FlowSteps.waitState(36);
        assertEquals(0, FlowSteps.gi("cursor"));
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(17);
        assertEquals(0, FlowSteps.gi("stageIndex"));
        assertTrue(((Boolean) MidletHarness.get("GameAssets", "guideAssist")).booleanValue());
        MidletHarness.key(FlowSteps.LEFT);
        int frames = MidletHarness.frames();
        MidletHarness.waitFrames(10);
        assertTrue("the frames go on", MidletHarness.frames() >= frames + 10);
        assertEquals(17, MidletHarness.state());
    }
}
