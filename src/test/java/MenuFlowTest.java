/*
 * Starts with the cursor on entry 0, checks that one down press moves it to 1, fires into that
 * entry and leaves it with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuFlowTest {

    @Test
    public void downMovesTheMenuCursorAndFireEntersTheChosenScreen() throws Exception {
        FlowSteps.startToMenu();
        assertEquals(0, FlowSteps.gi("cursor"));
        MidletHarness.key(FlowSteps.DOWN);
        assertEquals(1, FlowSteps.gi("cursor"));
        MidletHarness.key(FlowSteps.FIRE);
        // Entry 1 is the career: the three player cards (state 68).
        FlowSteps.waitState(68);
        MidletHarness.key(FlowSteps.SOFT_RIGHT);
        FlowSteps.waitState(37);
    }
}
