import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The 8 and the cue ball go down together: the shooter loses the frame, and the screen is not
 * left locked to the balls' dirty rectangle (GameCanvas.paint while isLocked draws only the table
 * around the balls), so the result panel finishLoss shows next is drawn.
 */
public class ScratchLossTest {

    @Test
    public void pottingTheEightWithTheCueBallLosesTheFrameAndLeavesTheScreenUnlocked() throws Exception {
        FlowSteps.startQuickMatch();
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                // As state 20 does when the balls stop: the screen unlocked, then the rules.
                OnCanvas.call("GameAssets", "setInputLocked", Boolean.FALSE);
                OnCanvas.sb("GameAssets", "canAct", true);
                OnCanvas.sb("GameAssets", "turnOpen", true);
                OnCanvas.si("GameAssets", "currentSide", 0);
                // The flags shotRules gives the shot: the 8 down (shooter loses), a foul, the
                // cue ball potted.
                OnCanvas.si("GameAssets", "flags", 0x10 | 0x4000 | 0x2 | 0x40);
                OnCanvas.call("GameAssets", "updateGame");
                assertEquals("the frame is lost", 3, ((Number) MidletHarness.get("GameAssets", "phaseCode")).intValue());
                assertFalse("the screen is not locked", ((Boolean) MidletHarness.get("GameAssets", "isLocked")).booleanValue());
            }
        });
    }
}
