import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A rack played to its end: the player (side 0) has cleared balls 1-7, the computer's 9-15 are
 * down too, and the player pots the 8 with a plain shot. The program's own turn code runs it
 * (state 20: the physics, the rules, updateGame, finishWin, the result timer, handleMenuChoice
 * and recordScore) and the next screen follows.
 */
public class RackEndTest {

    @Test
    public void pottingTheEightAfterTheGroupWinsAndRecordsTheScore() throws Exception {
        FlowSteps.startQuickMatch();
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                // Open play after the break, the groups decided: side 0 takes 1-7.
                OnCanvas.sb("GameAssets", "canAct", true);
                OnCanvas.sb("GameAssets", "turnOpen", true);
                OnCanvas.si("GameAssets", "currentSide", 0);
                OnCanvas.call("GameAssets", "resetPlayers", Integer.valueOf(0), Integer.valueOf(1));
                // Every ball but the cue ball and the 8 is down, as a pot leaves it (on its way
                // into a pocket, out of play).
                Object[] balls = (Object[]) MidletHarness.get("GameAssets", "balls");
                Object pocket = ((Object[]) MidletHarness.get("GameAssets", "pickups"))[0];
                for (int i = 1; i < 16; i++) {
                    if (i != 8) {
                        Object b = balls[i];
                        b.getClass().getField("removed").setBoolean(b, true);
                        b.getClass().getField("hasTarget").setBoolean(b, true);
                        b.getClass().getField("arrived").setBoolean(b, true);
                        b.getClass().getField("target").set(b, pocket);
                    }
                }
                // Side 0 has no ball of its own left: updateGame's own test gives it the 8.
                int[] masks = (int[]) MidletHarness.get("GameAssets", "masks");
                masks[0] = 256;
                masks[1] = 256;
                // The 8 6 px from the bottom-left pocket's mouth (212992, -2408448) at 45 degrees,
                // the cue ball 20 px behind it on the same line; aimed along it at half power.
                Object cue = balls[0];
                Object eight = balls[8];
                OnCanvas.callOn(eight, "setPosition", Integer.valueOf(282496), Integer.valueOf(-2338944));
                OnCanvas.callOn(cue, "setPosition", Integer.valueOf(514201), Integer.valueOf(-2107239));
                int[] aim = (int[]) MidletHarness.get("GameAssets", "aimDirection");
                aim[0] = 282496 - 514201;
                aim[1] = -2338944 + 2107239;
                OnCanvas.si("GameAssets", "shotPower", 8192);
                OnCanvas.call("ScreenFlow", "shoot");
            }
        });
        assertEquals("rolling", 20, MidletHarness.state());
        // The balls stop, the rules give the frame to the shooter (finishWin), the result shows
        // for 3 s, then recordScore runs and the next screen comes.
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
        // recordScore read the score table (loadStats): a quick match's card (no wins) ranks
        // below its five entries, so no rank is kept and the scores screen (52) follows.
        assertEquals("no rank kept", -1, ((Number) MidletHarness.get("GameAssets", "selectedIndex2")).intValue());
        assertTrue("the score table was read", MidletHarness.get("GameAssets", "stats") != null);
        assertEquals("the scores screen after the result", 52, MidletHarness.state());
        assertEquals("the result's timer was cleared", 0L, ((Long) MidletHarness.get("GameAssets", "timerDeadline")).longValue());
    }
}
