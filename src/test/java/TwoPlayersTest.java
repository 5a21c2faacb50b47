/*
 * Drives a two-player match from the menu: each side picks a character on the selection screen,
 * the versus screen follows, and the match starts with both sides on key control.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TwoPlayersTest {

    @Test
    public void bothPlayersChooseTheirCharactersAndTheMatchStarts() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(2);
        FlowSteps.waitState(76);                    // side 0 chooses: character 0 first
        assertEquals(0, FlowSteps.gi("currentSide"));
        assertEquals(0, ((Integer) MidletHarness.get("ScreenFlow", "selectedItem")).intValue());
        MidletHarness.key(FlowSteps.FIRE);
        MidletHarness.waitFrames(3);
        // With character 0 taken by side 0, side 1's cursor opens on character 1, so one RIGHT
        // reaches character 2.
        FlowSteps.waitState(76);                    // side 1 chooses: character 0 is side 0's
        assertEquals(1, FlowSteps.gi("currentSide"));
        assertEquals(1, ((Integer) MidletHarness.get("ScreenFlow", "selectedItem")).intValue());
        MidletHarness.key(FlowSteps.RIGHT);         // character 2
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(75);                    // the versus screen
        int[] chosen = (int[]) MidletHarness.get("GameAssets", "levelSelect");
        assertEquals(0, chosen[0]);
        assertEquals(2, chosen[1]);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(17);                    // the match: both sides aim by the keys
        // Both entries are -1, like entry 0 in a stage, where entry 1 is 0 instead.
        int[] control = (int[]) MidletHarness.get("GameAssets", "playerControl");
        assertEquals(-1, control[0]);
        assertEquals(-1, control[1]);
        assertEquals(2, FlowSteps.gi("menuMode"));
    }
}
