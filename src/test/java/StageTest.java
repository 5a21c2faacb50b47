import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    @Test
    public void aStageIsChosenAndLaidOut() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(5);
        FlowSteps.waitState(36);                    // the stage list (menu state 8)
        assertEquals(8, FlowSteps.gi("menuState"));
        // Stage 2 (stages 0 and 1 add the guide line, kind 83, whose colours nothing sets, so it
        // draws nothing: StageZeroTest).
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.DOWN);
        assertEquals(2, FlowSteps.gi("cursor"));
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(17);                    // the stage on the table
        assertEquals(2, FlowSteps.gi("stageIndex"));
        assertEquals(5, FlowSteps.gi("menuMode"));
        assertEquals(56, ((Number) MidletHarness.get("GameAssets", "gameMode")).intValue());
        assertEquals(21, FlowSteps.gi("difficulty"));
        assertEquals("stage 2's target: the 9", 9, FlowSteps.gi("targetBall"));
        MidletHarness.waitFrames(10);               // it draws without throwing
        assertEquals(17, MidletHarness.state());
        int[] control = (int[]) MidletHarness.get("GameAssets", "playerControl");
        assertEquals(-1, control[0]);
        assertEquals(0, control[1]);
        // Stage 2 is laid out from its table (103: layout 108): the cue ball and balls 1-9 only
        // (resetLevel, which startStage calls after the layout, leaves them as laid out).
        Object[] balls = (Object[]) MidletHarness.get("GameAssets", "balls");
        for (int i = 0; i < 16; i++) {
            boolean removed = ((Boolean) balls[i].getClass().getField("removed").get(balls[i])).booleanValue();
            if (i <= 9) {
                assertFalse("ball " + i + " in play", removed);
            } else {
                assertTrue("ball " + i + " out of play", removed);
            }
        }
    }
}
