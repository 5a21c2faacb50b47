import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theMusicSwitchIsSavedWhenLeavingTheOptionsAndReadBack() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(6);
        FlowSteps.waitState(38);
        boolean before = ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue();
        MidletHarness.key(FlowSteps.DOWN);          // entry 1: music
        MidletHarness.key(FlowSteps.FIRE);
        assertEquals(!before, ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue());
        // Up only moves the cursor (to entry 0, the sound): nothing toggles.
        boolean sound = ((Boolean) MidletHarness.get("GameCanvas", "soundEnabled")).booleanValue();
        MidletHarness.key(FlowSteps.UP);
        assertEquals(0, FlowSteps.gi("cursor"));
        assertEquals(sound, ((Boolean) MidletHarness.get("GameCanvas", "soundEnabled")).booleanValue());
        assertEquals(!before, ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue());
        // Two downs reach the colour scheme (entry 2), whose display stalls 350 ms.
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.waitFrames(3);
        assertEquals(2, FlowSteps.gi("cursor"));
        MidletHarness.key(FlowSteps.SOFT_RIGHT);    // back: saveSettings
        FlowSteps.waitState(37);

        // Read back as the start (state 0) does, after clearing the in-memory value.
        MidletHarness.set("GameAssets", "musicOn", Boolean.valueOf(before));
        MidletHarness.call("GameAssets", "loadSettings");
        assertEquals(!before, ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue());
    }
}
