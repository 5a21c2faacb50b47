import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer player's step machine (ScreenFlow.handleComputer): on a rack set up by the
 * program's own quick match, its search picks a pot and sets the shot up; the shot is played.
 */
public class ComputerPlayerTest {

    private static final int DOWN = -2;
    private static final int FIRE = -5;

    private static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (MidletHarness.state() != state && System.currentTimeMillis() < end) {
            MidletHarness.waitFrames(1);
        }
        if (MidletHarness.state() != state) {
            throw new AssertionError("state " + MidletHarness.state() + ", expected " + state);
        }
    }

    // From the main menu, the program's own steps of a quick match: the match settings
    // (startLevel), the match group loaded (updateLoading, as the loading state runs it), the
    // table and the rack (buildSplash, startRack), then the first aim (resetBoard).
    private static void quickMatch() throws Exception {
        MidletHarness.start();
        waitState(37);
        MidletHarness.waitFrames(3);
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                // startLevel reads the card table 90.
                OnCanvas.call("GameAssets", "requestResource", Integer.valueOf(90));
                OnCanvas.call("GameAssets", "loadResources", Integer.valueOf(-1));
                OnCanvas.call("GameAssets", "startLevel", Boolean.TRUE);
                OnCanvas.si("GameAssets", "activeSlot", 1);
                OnCanvas.si("GameAssets", "loadStep", 0);
                OnCanvas.si("GameAssets", "loadProgress", 0);
                for (int i = 0; i < 100000; i++) {
                    OnCanvas.call("GameAssets", "updateLoading");
                    int step = OnCanvas.gi("GameAssets", "loadStep");
                    if (step > 4 || step == 4 && ((Boolean) OnCanvas.call("GameAssets", "isActive", Integer.valueOf(1))).booleanValue()) {
                        break;
                    }
                }
                OnCanvas.call("GameAssets", "startRack");
                OnCanvas.sb("GameAssets", "active", true);
                OnCanvas.call("GameAssets", "resetBoard");
            }
        });
    }

    private static Object ball(int number) throws Exception {
        for (Object b = MidletHarness.get("Actor", "vehicleHead"); b != null; b = b.getClass().getField("next").get(b)) {
            if (OnCanvas.fi(b, "slot") == number) {
                return b;
            }
        }
        throw new AssertionError("no ball " + number);
    }

    @Test
    public void theSearchPicksAPotAndTheShotIsPlayed() throws Exception {
        quickMatch();
        final int[] seen = new int[12];
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                // After the break (canAct), open play (turnOpen), the table open for both sides
                // (resetRenderTables: masks 0xFEFE), game 0; the computer (side 1) to play.
                OnCanvas.call("GameAssets", "resetRenderTables");
                OnCanvas.si("GameAssets", "difficulty", 0);
                OnCanvas.sb("GameAssets", "canAct", true);
                OnCanvas.sb("GameAssets", "turnOpen", true);
                OnCanvas.sb("GameAssets", "dirty3", false);
                OnCanvas.si("GameAssets", "currentSide", 1);
                // Ball 3 12 px from the bottom-left pocket's mouth (212992, -2408448) at 45 degrees,
                // the cue ball 28 px behind it on the same line: a plain pot. The other balls
                // are off the table (removed, as a pot leaves them), so that the search's 60
                // nodes are not all taken by paths from the rack.
                Object cue = MidletHarness.get("GameAssets", "cueBall");
                Object three = ball(3);
                OnCanvas.callOn(three, "setPosition", Integer.valueOf(351992), Integer.valueOf(-2269448));
                OnCanvas.callOn(cue, "setPosition", Integer.valueOf(676332), Integer.valueOf(-1945108));

                for (Object b = MidletHarness.get("Actor", "vehicleHead"); b != null; b = b.getClass().getField("next").get(b)) {
                    int n = OnCanvas.fi(b, "slot");
                    b.getClass().getField("removed").setBoolean(b, n != 0 && n != 3);
                }
                OnCanvas.call("ScreenFlow", "playComputerTurn");

                int[] states = (int[]) MidletHarness.get("ScreenFlow", "computerStates");
                seen[0] = states[OnCanvas.gi("ScreenFlow", "computerTop")];
                seen[1] = OnCanvas.gi("GameAssets", "counter");
                seen[2] = OnCanvas.gi("GameAssets", "bestRating");
                int[] aim = (int[]) MidletHarness.get("GameAssets", "aimDirection");
                long dx = 351992 - 676332, dy = -2269448 + 1817313;
                double cos = (aim[0] * dx + aim[1] * dy) / Math.sqrt((double) aim[0] * aim[0] + (double) aim[1] * aim[1]) / Math.sqrt(dx * dx + dy * dy);
                seen[3] = (int) Math.round(cos * 1000);
                seen[4] = OnCanvas.gi("GameAssets", "shotPower");
                seen[5] = OnCanvas.gi("GameAssets", "collisionCount");
                int[] candidates = (int[]) MidletHarness.get("GameAssets", "candidates");
                Object[][] shots = (Object[][]) MidletHarness.get("GameAssets", "shots");
                Object[] node = shots[candidates[seen[1] * 3]];
                seen[6] = node[0] == cue ? 1 : 0;
                Object parent = ((Object[]) node[3])[0];
                Object[] parentNode = (Object[]) node[3];
                seen[7] = parent == three && parentNode[3] != null && OnCanvas.fi(((Object[]) parentNode[3])[0], "type") == 2 ? 1 : 0;

                // The shot the computer set up, played by the program's own shot and physics
                // (setAim, Actor.simulate), then its pairs through the rules.
                OnCanvas.call("GameAssets", "setAim", cue, Boolean.FALSE);
                for (int frame = 0; frame < 40; frame++) {
                    OnCanvas.call("Actor", "simulate", Integer.valueOf(50), Boolean.TRUE);
                    for (Object b = MidletHarness.get("Actor", "vehicleHead"); b != null; b = b.getClass().getField("next").get(b)) {
                        OnCanvas.callOn(b, "update");
                    }
                }
                seen[8] = OnCanvas.fi(cue, "posX") != 676332 || OnCanvas.fi(cue, "posY") != -1945108 ? 1 : 0;
                seen[9] = OnCanvas.fi(three, "posX") != 351992 || OnCanvas.fi(three, "posY") != -2269448 ? 1 : 0;
                Object[][] pairs = (Object[][]) MidletHarness.get("GameAssets", "actorPairs");
                int count = OnCanvas.gi("GameAssets", "collisionCount");
                seen[10] = count > 0 && (pairs[0][0] == cue && pairs[0][1] == three || pairs[0][0] == three && pairs[0][1] == cue) ? 1 : 0;
                OnCanvas.call("GameAssets", "resetSequence");
                seen[11] = OnCanvas.gi("GameAssets", "flags");
                OnCanvas.si("GameAssets", "currentSide", 0);
            }
        });
        assertEquals("the machine ended", -1, seen[0]);
        assertTrue("a candidate was chosen: " + seen[1], seen[1] >= 0);
        assertTrue("rated: " + seen[2], seen[2] > 0);
        assertTrue("the chosen chain is cue ball -> ball 3 -> pocket", seen[6] == 1 && seen[7] == 1);
        // The aim goes to the point behind ball 3 for the pocket chosen, so near the line to it.
        assertTrue("aimed near the line to ball 3, cos*1000 = " + seen[3], seen[3] > 900);
        assertTrue("power set: " + seen[4], seen[4] > 0);
        assertEquals("the search's chains are cleared", 0, seen[5]);
        assertTrue("the cue ball moved", seen[8] == 1);
        assertTrue("ball 3 moved", seen[9] == 1);
        assertTrue("the first pair of the shot is cue ball - ball 3", seen[10] == 1);
        // Ball 3 went in: the shooter's own pot on the open table, no foul.
        assertEquals("flags " + Integer.toHexString(seen[11]), 0x2000 | 0x80, seen[11]);
    }
}
