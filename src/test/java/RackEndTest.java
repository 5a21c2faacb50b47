import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A rack played to its end: the player (side 0) has cleared balls 1-7, the computer's 9-15 are
 * down too, and the player pots the 8 with a plain shot. The program's own turn code runs it
 * (state 20: the physics, the rules, updateGame, finishWin, the result timer) and the main menu
 * follows.
 */
public class RackEndTest {

    @Test
    public void pottingTheEightAfterTheGroupWinsAndTheMenuFollows() throws Exception {
        FlowSteps.startQuickMatch();
        FlowSteps.shootTheLastEight();
        assertEquals("rolling", 20, MidletHarness.state());
        // The balls stop, the rules give the frame to the shooter (finishWin), the result shows
        // for 3 s, then the next screen comes.
        long end = System.currentTimeMillis() + 20000;
        int phase = -1;
        while (MidletHarness.state() == 20 && System.currentTimeMillis() < end) {
            int p = ((Number) MidletHarness.get("GameAssets", "phaseCode")).intValue();
            if (p != 0) {
                phase = p;
            }
            MidletHarness.waitFrames(1);
        }
        assertEquals("the shooter won the frame (phaseCode 2); state " + MidletHarness.state() + ", flags "
                + Integer.toHexString(((Number) MidletHarness.get("GameAssets", "flags")).intValue()) + ", 8 at "
                + OnCanvas.fi(((Object[]) MidletHarness.get("GameAssets", "balls"))[8], "posX") + ","
                + OnCanvas.fi(((Object[]) MidletHarness.get("GameAssets", "balls"))[8], "posY"), 2, phase);
        // A quick match earns no card anything: the score table (a career card's money) is not
        // touched, and the main menu follows.
        FlowSteps.waitState(37);
        assertTrue("no score recorded", MidletHarness.get("GameAssets", "stats") == null);
        assertEquals("the result's timer was cleared", 0L, ((Long) MidletHarness.get("GameAssets", "timerDeadline")).longValue());
    }
}
