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
    }
}
