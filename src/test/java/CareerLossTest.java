import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A career frame lost on the card's last try: the career is over (status 3). */
public class CareerLossTest {

    @Test
    public void aCareerFrameLostWithNoTryLeftEndsTheCareer() throws Exception {
        FlowSteps.startToMenu();
        ((int[][]) MidletHarness.get("GameAssets", "cardData"))[0][5] = 1;
        final int[][] cards = FlowSteps.startCareerMatch();
        assertEquals("the match took the last try", 0, cards[0][5]);
        // The player pots the 8 before its own balls: the frame is lost.
        FlowSteps.shootTheEight(0x1fe);
        FlowSteps.waitState(64);
        int[] saved = FlowSteps.savedCard(0);
        assertEquals(3, saved[0]);
        assertEquals(0, saved[4]);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(69);
        // Playing again is refused; recording the money (150, under the table's last row) shows
        // the scores.
        MidletHarness.key(FlowSteps.FIRE);
        assertEquals(69, MidletHarness.state());
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(52);
        MidletHarness.key(FlowSteps.SOFT_RIGHT);
        FlowSteps.waitState(37);
        FlowSteps.chooseMenuEntry(1);
        FlowSteps.waitState(68);
        MidletHarness.key(FlowSteps.FIRE);
        MidletHarness.waitFrames(5);
        assertEquals("the card is not played", 68, MidletHarness.state());
    }
}
