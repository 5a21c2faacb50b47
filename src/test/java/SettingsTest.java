import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theSoundAndMusicSwitchesAreSavedWhenLeavingTheOptionsAndReadBack() throws Exception {
        FlowSteps.startToMenu();
        FlowSteps.chooseMenuEntry(4);
        FlowSteps.waitState(38);
        assertEquals(true, sound());
        MidletHarness.key(FlowSteps.FIRE);          // entry 0: the sound off
        assertEquals(false, sound());
        boolean before = ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue();
        MidletHarness.key(FlowSteps.DOWN);          // entry 1: music
        MidletHarness.key(FlowSteps.FIRE);
        assertEquals(!before, ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue());
        // Up only moves the cursor (to entry 0, the sound): nothing toggles.
        MidletHarness.key(FlowSteps.UP);
        assertEquals(0, FlowSteps.gi("cursor"));
        assertEquals(false, sound());
        assertEquals(!before, ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue());
        // Two downs reach the colour scheme (entry 2), whose display stalls 350 ms.
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.key(FlowSteps.DOWN);
        MidletHarness.waitFrames(3);
        assertEquals(2, FlowSteps.gi("cursor"));
        MidletHarness.key(FlowSteps.SOFT_RIGHT);    // back: saveSettings
        FlowSteps.waitState(37);
        MidletHarness.waitFrames(3);
        // The menu reopens on the options' entry.
        assertEquals(4, FlowSteps.gi("cursor"));

        // Read back as the start (state 0) does, after clearing the in-memory values.
        MidletHarness.set("GameAssets", "musicOn", Boolean.valueOf(before));
        MidletHarness.set("GameCanvas", "soundEnabled", Boolean.TRUE);
        MidletHarness.call("GameAssets", "loadSettings");
        assertEquals(!before, ((Boolean) MidletHarness.get("GameAssets", "musicOn")).booleanValue());
        assertEquals(false, sound());
    }

    private static boolean sound() throws Exception {
        return ((Boolean) MidletHarness.get("GameCanvas", "soundEnabled")).booleanValue();
    }
}
