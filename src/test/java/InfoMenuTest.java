/*
 * Each test opens from the main menu (state 37), picks an entry by its index, waits for the screen
 * that entry leads to, checks the program's own fields there, and then expects the main menu
 * again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's help (7), about (8) and leaving (9) entries. */
public class InfoMenuTest {

    @Test
    public void helpsSecondChoiceShowsTextOne() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(7);
        FlowSteps.waitState(28);
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.FIRE);
        // Down then fire picks the help's second choice, which reaches state 53, the same state
        // the about entry reaches, where infoText holds the exact string compared below.
        FlowSteps.waitState(53);
        assertEquals("64:1", MidletHarness.get("GameAssets", "infoText"));
        MidletHarness.key(FlowSteps.SOFT_RIGHT);
        FlowSteps.waitState(37);
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(8);
        FlowSteps.waitState(53);
        assertEquals("55:0 1.0.0", MidletHarness.get("GameAssets", "infoText"));
        MidletHarness.key(FlowSteps.SOFT_RIGHT);
        FlowSteps.waitState(37);
    }

    @Test
    public void leavingsSecondChoiceGoesBackToTheMenu() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(9);
        FlowSteps.waitState(29);
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.FIRE);
        // The leaving screen's second choice returns to state 37 with GameCanvas.running still
        // true, so the program keeps going.
        FlowSteps.waitState(37);
        assertEquals(Boolean.TRUE, MidletHarness.get("GameCanvas", "running"));
    }
}
