import org.junit.Test;

/**
 * The right soft key leaves a match for the main menu, and a second match starts: both load
 * groups that are already in memory.
 */
public class LeaveMatchTest {

    @Test
    public void aMatchIsLeftForTheMenuAndAnotherOneStarts() throws Exception {
        FlowSteps.startQuickMatch();
        MidletHarness.key(FlowSteps.FIRE);          // closes the opponent's opening message
        MidletHarness.key(FlowSteps.SOFT_RIGHT);
        FlowSteps.waitState(37);
        MidletHarness.waitFrames(3);
        FlowSteps.chooseMenuEntry(0);
        FlowSteps.waitState(75);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(17);
    }
}
