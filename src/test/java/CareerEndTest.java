import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A career frame won: what the win unlocked, the panel of what it earned (64), the menu over it
 * (69), whose third entry goes back to the panel and whose first plays the same opponent again
 * (75).
 */
public class CareerEndTest {

    @Test
    public void aWonCareerFrameShowsItsAccountThenTheMenuOfWhatNext() throws Exception {
        final int[][] cards = FlowSteps.startCareerMatch();
        final int money = cards[0][3];
        // The player pots the last ball and wins the frame; its result shows for 3 s.
        FlowSteps.shootTheLastEight();
        FlowSteps.waitState(64);
        int prize = ((int[][]) MidletHarness.get("GameAssets", "priceTable"))[0][2];
        assertTrue("the prize went to the card", cards[0][3] >= money + prize);
        // The card moved one step on and got back the try its match took, saved.
        int[] saved = FlowSteps.savedCard(0);
        assertEquals(1, saved[4]);
        assertEquals(3, saved[5]);
        assertEquals(2, saved[0]);
        // The win over opponent 1 (level 0, past the player's own character 0) unlocked colour
        // scheme 2 (character 2 was open from the start): shown first.
        assertEquals(1, FlowSteps.gi("newUnlocks"));
        assertEquals(2, ((int[]) MidletHarness.get("GameAssets", "selectedSlots"))[0]);
        MidletHarness.key(FlowSteps.FIRE);
        assertEquals(0, FlowSteps.gi("newUnlocks"));
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(69);
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.DOWN);
        assertEquals(2, FlowSteps.gi("cursor"));
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(64);
        assertEquals("the menu was over the panel", 0, ((Integer) MidletHarness.get("ScreenFlow", "stackTop")).intValue());
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(69);
        // Playing again after a frame that ended on the computer's shot: the same two players.
        MidletHarness.set("GameAssets", "currentSide", Integer.valueOf(1));
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(75);
        assertEquals(0, ((Integer) MidletHarness.get("ScreenFlow", "stackTop")).intValue());
        int[] players = (int[]) MidletHarness.get("GameAssets", "levelSelect");
        assertEquals(0, players[0]);
        assertEquals(1, players[1]);
    }
}
