import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What a quick match shows besides the shot: the opponent's opening message (queued by
 * initStagePlayers) until fire closes it, a longer message's names and pages, the spin dial (*
 * opens it, the keys move the point, # switches the mode, fire closes it), and the bonus effect
 * for its 1.5 s.
 */
public class InMatchTest {

    private static final int STAR = 42;
    private static final int POUND = 35;

    private static boolean registered(String field) throws Exception {
        Object s = MidletHarness.get("GameAssets", field);
        return ((Boolean) OnCanvas.callOn(s, "isRegistered")).booleanValue();
    }

    @Test
    public void theMessageTheSpinDialAndTheBonusEffectComeAndGo() throws Exception {
        FlowSteps.startQuickMatch();
        MidletHarness.waitFrames(2);
        assertTrue("the opening message is on screen", registered("counterItem"));
        MidletHarness.key(FlowSteps.FIRE);
        assertFalse("fire closed it", registered("counterItem"));
        assertTrue("and took it from the queue", ((Boolean) OnCanvas.call("GameAssets", "isMessageQueueEmpty")).booleanValue());

        // A message of five lines that ends with the player's name: %a is filled in, and down
        // pages once, onto its last two lines, and no further.
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                int write = OnCanvas.gi("GameAssets", "messageWriteIndex");
                ((String[]) MidletHarness.get("GameAssets", "messageTexts"))[write] = "1|2|3|4|5 %a";
                ((int[]) MidletHarness.get("GameAssets", "caseMap"))[write] = 0;
                OnCanvas.si("GameAssets", "messageWriteIndex", (write + 1) % 4);
            }
        });
        MidletHarness.waitFrames(2);
        Object item = MidletHarness.get("GameAssets", "counterItem");
        String shown = ((String[]) MidletHarness.get("GameAssets", "labelTexts"))[OnCanvas.fi(item, "sequence")];
        assertTrue(shown, shown.endsWith("5 " + ((String[]) MidletHarness.get("GameAssets", "playerNames"))[0]));
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.DOWN);
        assertEquals("the last page", 3, OnCanvas.fi(item, "pendingSequence"));
        MidletHarness.key(FlowSteps.FIRE);
        assertFalse("fire on the last page closed it", registered("counterItem"));

        MidletHarness.key(STAR);
        assertTrue("* opens the spin dial", registered("aimSprite"));
        MidletHarness.key(FlowSteps.UP);
        int[] vec = (int[]) MidletHarness.get("GameAssets", "vec");
        assertTrue("up moves the point up: " + vec[1], vec[1] < 0);
        boolean mode = ((Boolean) MidletHarness.get("GameAssets", "dirty3")).booleanValue();
        MidletHarness.key(POUND);
        assertEquals("# switches the spin mode", !mode, ((Boolean) MidletHarness.get("GameAssets", "dirty3")).booleanValue());
        MidletHarness.key(FlowSteps.FIRE);
        assertFalse("fire closes the dial", registered("aimSprite"));
        assertEquals("still aiming", 17, MidletHarness.state());

        // A bonus as updateGame leaves it: one line and effect 0.
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                ((String[]) MidletHarness.get("GameAssets", "messages"))[0] = "bonus";
                OnCanvas.si("GameAssets", "effectIndex", 0);
                OnCanvas.sb("GameAssets", "showScores", true);
                OnCanvas.call("GameAssets", "showEffect");
            }
        });
        assertTrue("the effect shows", registered("activeEffect"));
        long end = System.currentTimeMillis() + 5000;
        while (registered("activeEffect") && System.currentTimeMillis() < end) {
            MidletHarness.waitFrames(1);
        }
        assertFalse("the effect went after its time", registered("activeEffect"));
        assertEquals("its lines were cleared", null, ((String[]) MidletHarness.get("GameAssets", "messages"))[0]);
        assertEquals(17, MidletHarness.state());
    }
}
