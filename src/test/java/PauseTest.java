/*
 * Enters entry 1 and fires from the player cards (state 68) into state 76, then shows another
 * screen and the canvas again, so the host sends hideNotify and showNotify. The program then
 * pushes state 77, takes menuItems[0] off the screen, and after fire returns to 76 with that same
 * object registered again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hidingAndShowingOverTheSelectorPausesAndFireResumes() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(1);
        FlowSteps.waitState(68);
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(76);
        Object name = ((Object[]) MidletHarness.get("GameAssets", "menuItems"))[0];

        // Another screen comes up and goes again: the host calls hideNotify, then showNotify.
        Display display = MidletHarness.current() == null ? null : Display.getDisplay(
                (javax.microedition.midlet.MIDlet) MidletHarness.start());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        // The pause gives the host time to hide the canvas before it is shown again.
        Thread.sleep(300);
        display.setCurrent(canvas);
        FlowSteps.waitState(77);
        int[] stack = (int[]) MidletHarness.get("ScreenFlow", "stateStack");
        // 76 sits just below the top of the stack, so the pause is pushed over the selector
        // instead of replacing it.
        assertEquals(76, stack[((Integer) MidletHarness.get("ScreenFlow", "stackTop")).intValue() - 1]);
        MidletHarness.waitFrames(3);
        assertFalse("the selector's labels are put aside", ((Boolean) OnCanvas.callOn(name, "isRegistered")).booleanValue());
        MidletHarness.key(FlowSteps.FIRE);
        FlowSteps.waitState(76);
        // The selector gets its own labels back, on screen.
        assertSame(name, ((Object[]) MidletHarness.get("GameAssets", "menuItems"))[0]);
        assertTrue(((Boolean) OnCanvas.callOn(name, "isRegistered")).booleanValue());
    }
}
