import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shot-rule machine (ScreenFlow.handleSequence): a list of recorded pairs, run through the
 * program's own addCollision and resetSequence, gives the rule bits in GameAssets.flags.
 */
public class ShotRulesTest {

    private static Object[] ball = new Object[16];
    private static Object pocket;

    @BeforeClass
    public static void makeBalls() throws Exception {
        MidletHarness.start();
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                Class<?> actor = MidletHarness.cls("Actor");
                Class<?>[] types = {int.class, MidletHarness.cls("Sprite")};
                for (int n = 0; n < 16; n++) {
                    ball[n] = OnCanvas.make("Actor", types, 1, null);
                    actor.getField("slot").setInt(ball[n], n);
                }
                pocket = OnCanvas.make("Actor", types, 2, null);
            }
        });
    }

    // Records the pairs (a, b, a, b...; -1 is the pocket) and returns the flags resetSequence
    // leaves.
    private static int rules(final int game, final int side, final boolean turnOpen, final int own, final int first,
            final int... pairs) throws Exception {
        final int[] out = new int[1];
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                OnCanvas.si("GameAssets", "difficulty", game);
                OnCanvas.si("GameAssets", "currentSide", side);
                OnCanvas.sb("GameAssets", "turnOpen", turnOpen);
                int[] masks = (int[]) MidletHarness.get("GameAssets", "masks");
                masks[(side << 2) + 0] = own;
                masks[(side << 2) + 1] = first;
                OnCanvas.si("GameAssets", "collisionCount", 0);
                for (int i = 0; i < pairs.length; i += 2) {
                    OnCanvas.call("GameAssets", "addCollision", ball[pairs[i]], pairs[i + 1] < 0 ? pocket : ball[pairs[i + 1]]);
                }
                OnCanvas.si("GameAssets", "flags", 0x12345);
                OnCanvas.call("GameAssets", "resetSequence");
                out[0] = OnCanvas.gi("GameAssets", "flags");
                OnCanvas.si("GameAssets", "collisionCount", 0);
                OnCanvas.si("GameAssets", "currentSide", 0);
            }
        });
        return out[0];
    }

    private static final int OPEN = 0xFEFE;

    @Test
    public void aLegalPotOnTheOpenTableKeepsTheTurnAndDecidesTheGroups() throws Exception {
        // cue -> 3 -> pocket, as rateCandidate records a planned pot.
        assertEquals(0x2000 | 0x80, rules(0, 0, true, OPEN, OPEN, 0, 3, 3, 0, 3, -1));
        // A stripe: the shooter takes 9-15.
        assertEquals(0x2000 | 0x80 | 0x100, rules(0, 1, true, OPEN, OPEN, 0, 12, 12, -1));
        // Groups already decided: the pot is the shooter's own, nothing else changes.
        assertEquals(0x2000, rules(0, 0, true, 254, 254, 0, 3, 3, -1));
    }

    @Test
    public void aMissOrANoPotPassesTheTurn() throws Exception {
        assertEquals(0x2, rules(0, 0, true, 254, 254, 0, 3));
        // Nothing hit: a foul.
        assertEquals(0x4000 | 0x2, rules(0, 0, true, 254, 254));
        // The other side's ball first: a foul, even if an own ball goes in.
        assertEquals(0x4000 | 0x2, rules(0, 0, true, 254, 254, 0, 12, 3, -1));
    }

    @Test
    public void theCueBallPottedIsAScratch() throws Exception {
        assertEquals(0x4000 | 0x40 | 0x2, rules(0, 0, true, 254, 254, 0, 3, 0, -1));
        // On the break in game 0 the ball in hand goes behind the line.
        assertEquals(0x4000 | 0x40 | 0x8000 | 0x2, rules(0, 0, false, OPEN, OPEN, 0, 1, 0, -1));
        // Game 1: the other side has two shots.
        assertEquals(0x4000 | 0x40 | 0x40000 | 0x2, rules(1, 0, true, 254, 254, 0, 3, 0, -1));
    }

    @Test
    public void theEightWinsLastAndLosesEarly() throws Exception {
        assertEquals(0x8, rules(0, 0, true, 256, 256, 0, 8, 8, -1));
        assertEquals(0x10 | 0x2, rules(0, 0, true, 254, 254, 0, 3, 8, -1));
        // The 8 and the cue ball: lost.
        assertEquals(0x10 | 0x4000 | 0x40 | 0x2, rules(0, 0, true, 256, 256, 0, 8, 8, -1, 0, -1));
        // The 8 on the break: the rack is laid again.
        assertEquals(0x1, rules(0, 0, false, OPEN, OPEN, 0, 1, 8, -1));
    }

    @Test
    public void nineBallLowestFirstAndTheNineWins() throws Exception {
        // Ball 1 is the lowest: masks word 1 = 1 << 1.
        assertEquals(0x2000 | 0x20000, rules(2, 0, true, OPEN, 2, 0, 1, 1, -1));
        assertEquals(0x2000 | 0x20000 | 0x8, rules(2, 0, true, OPEN, 2, 0, 1, 1, 0, 9, -1));
        assertEquals(0x4000 | 0x2 | 0x20000, rules(2, 0, true, OPEN, 2, 0, 3, 3, -1));
        assertEquals(0x4000 | 0x2 | 0x20000 | 0x10, rules(2, 0, true, OPEN, 2, 0, 3, 9, -1));
    }

    @Test
    public void aStageEndsWithItsTargetBall() throws Exception {
        MidletHarness.set("GameAssets", "targetBall", Integer.valueOf(3));
        // Stage 0 (game 21, target 3): 1 down keeps the turn, 3 down wins, 3 with the cue ball
        // loses.
        assertEquals(0x2000, rules(21, 0, true, OPEN, OPEN, 0, 1, 1, -1));
        assertEquals(0x2000 | 0x8, rules(21, 0, true, OPEN, OPEN, 0, 3, 3, -1));
        assertEquals(0x10 | 0x4000 | 0x2 | 0x40, rules(21, 0, true, OPEN, OPEN, 0, 3, 3, -1, 0, -1));
        MidletHarness.set("GameAssets", "targetBall", Integer.valueOf(0));
    }
}
