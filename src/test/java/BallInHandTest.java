/*
 * Drives a two-player match from the main menu with key presses, then plays a scripted shot that
 * pots the cue ball. The shot is set up and fired inside OnCanvas.run, on the MIDlet's thread. The
 * test waits out the rolling state and checks the ball-in-hand state, the cue ball's reset
 * position, and placing it with the keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Ball in hand: in a two-player match side 0 sends the cue ball into a pocket; when the balls
 * stop the rules give side 1 the ball in hand (GameAssets.hintsDisabled), state 17 brings the cue
 * ball back (prepareShot), the keys move it (handleDpad) and fire puts it down.
 */
public class BallInHandTest {

    @Test
    public void afterACueBallFoulTheOtherSideMovesTheCueBall() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(2);
        // State 76 appears twice before the versus screen (75). The frames waited between them let
        // the first 76 give way, so the second waitState does not pass at once on the old screen.
        FlowSteps.waitState(76);
        MidletHarness.key(FlowSteps.FIRE);
        MidletHarness.waitFrames(3);
        FlowSteps.waitState(76);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(75);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(17);
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                // Open play after the break; the cue ball 6 px from the bottom-left pocket's
                // mouth (212992, -2408448), aimed into it.
                OnCanvas.sb("GameAssets", "canAct", true);
                OnCanvas.sb("GameAssets", "turnOpen", true);
                OnCanvas.si("GameAssets", "currentSide", 0);
                Object cue = ((Object[]) MidletHarness.get("GameAssets", "balls"))[0];
                OnCanvas.callOn(cue, "setPosition", Integer.valueOf(282496), Integer.valueOf(-2338944));
                int[] aim = (int[]) MidletHarness.get("GameAssets", "aimDirection");
                // Both offsets come to -69504, a 45-degree line. At 16384 units per pixel that is
                // about 4.24 px per axis, about 6 px along the diagonal.
                aim[0] = 212992 - 282496;
                aim[1] = -2408448 + 2338944;
                OnCanvas.si("GameAssets", "shotPower", 8192);
                OnCanvas.call("ScreenFlow", "shoot");
            }
        });
        long end = System.currentTimeMillis() + 20000;
        // Waits while the balls roll (state 20), for at most 20 s. The waitState after it fails
        // the test if the aim state never returns.
        while (MidletHarness.state() == 20 && System.currentTimeMillis() < end) {
            MidletHarness.waitFrames(1);
        }
        FlowSteps.waitState(17);
        MidletHarness.waitFrames(2);
        assertEquals("the other side's turn", 1, FlowSteps.gi("currentSide"));
        assertTrue("side 1 has the ball in hand", ((Boolean) MidletHarness.get("GameAssets", "hintsDisabled")).booleanValue());
        assertTrue("the spin stays off", !((Boolean) MidletHarness.get("GameAssets", "dirty3")).booleanValue());
        assertTrue("placing the cue ball", ((Boolean) MidletHarness.get("ScreenFlow", "placing")).booleanValue());
        Object cue = ((Object[]) MidletHarness.get("GameAssets", "balls"))[0];
        int x = OnCanvas.fi(cue, "posX");
        int y = OnCanvas.fi(cue, "posY");
        // In pixels this is 737280 >> 14 = 45 and -1949696 / 16384 = -119.
        assertEquals("back on the start spot", 737280, x);
        assertEquals("back on the start spot", -1949696, y);
        MidletHarness.key(FlowSteps.RIGHT);
        MidletHarness.waitFrames(2);
        assertTrue("right moved the cue ball", OnCanvas.fi(cue, "posX") > x);
        // Only x changes, because right moves the ball sideways.
        assertEquals(y, OnCanvas.fi(cue, "posY"));
        Object sprite = cue.getClass().getField("animation").get(cue);
        // The sprite's screen x is the ball's fixed-point x shifted down 14 bits, plus the table's
        // baseX offset.
        assertEquals("its sprite followed it", (OnCanvas.fi(cue, "posX") >> 14) + FlowSteps.gi("baseX"), OnCanvas.fi(sprite, "posX"));
        MidletHarness.key(FlowSteps.FIRE);
        MidletHarness.waitFrames(2);
        assertTrue("fire put it down", !((Boolean) MidletHarness.get("ScreenFlow", "placing")).booleanValue());
        assertEquals(17, MidletHarness.state());
    }
}
