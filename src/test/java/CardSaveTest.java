import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardSaveTest {

    @Test
    public void aChosenCardIsSavedAndReadBackThroughLoadCard() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(1);
        FlowSteps.waitState(68);
        MidletHarness.key(FlowSteps.FIRE);          // slot 0 is empty: the character selector
        FlowSteps.waitState(76);
        MidletHarness.key(FlowSteps.RIGHT);         // character 1 (0-2 are unlocked at first)
        assertEquals(1, ((Integer) MidletHarness.get("ScreenFlow", "selectedItem")).intValue());
        MidletHarness.key(FlowSteps.FIRE);
        // The new card's name (state 67), being made (status 1): it starts as "A"; up makes the
        // first letter a B, right adds a second place ('A'), down turns it back to Z.
        FlowSteps.waitState(67);
        final int[][] cards = (int[][]) MidletHarness.get("GameAssets", "cardData");
        assertEquals(1, cards[0][0]);
        MidletHarness.key(FlowSteps.UP);
        MidletHarness.key(FlowSteps.RIGHT);
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.FIRE);
        // The card's game (state 70, menu state 7): down to game 1, fire puts the card in play.
        FlowSteps.waitState(70);
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(68);
        assertEquals(2, cards[0][0]);
        assertEquals(1, cards[0][1]);
        assertEquals(1, cards[0][2]);
        String name = ((StringBuffer[][]) MidletHarness.get("GameAssets", "cardNames"))[0][0].toString();
        assertEquals("BZ", name);

        // A restart reads the cards back in state 0 through GameAssets.loadCard, the program's own
        // load path from the record store. Here the in-memory copy is cleared first with
        // resetCard, as a new start has it, and then read back through that same call, on the
        // MIDlet's thread between two frames.
        final Object[] loaded = new Object[1];
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                OnCanvas.call("GameAssets", "resetCard", Integer.valueOf(0));
                assertEquals(0, cards[0][0]);
                assertEquals(0, ((StringBuffer[][]) MidletHarness.get("GameAssets", "cardNames"))[0][0].length());
                loaded[0] = OnCanvas.call("GameAssets", "loadCard", Integer.valueOf(0));
            }
        });
        assertEquals(Boolean.TRUE, loaded[0]);
        assertEquals(2, cards[0][0]);
        assertEquals(1, cards[0][1]);
        assertEquals(1, cards[0][2]);
        assertEquals(name, ((StringBuffer[][]) MidletHarness.get("GameAssets", "cardNames"))[0][0].toString());
    }
}
