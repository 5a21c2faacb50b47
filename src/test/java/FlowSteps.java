/**
 * Steps through the program's screens with the device's keys, as a user would, for the flow
 * tests.
 */
final class FlowSteps {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_RIGHT = -7;

    private FlowSteps() {
    }

    // Starts the MIDlet and waits until the loading state has given way to the main menu (37).
    static void startToMenu() throws Exception {
        MidletHarness.start();
        waitState(37);
        MidletHarness.waitFrames(3);
    }

    // Starts the MIDlet and goes into a quick match: main menu entry 0, the versus screen (75),
    // fire, and the match group loaded, aiming (17).
    static void startQuickMatch() throws Exception {
        startToMenu();
        chooseMenuEntry(0);
        waitState(75);
        MidletHarness.key(FIRE);
        waitState(17);
    }

    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (MidletHarness.state() != state && System.currentTimeMillis() < end) {
            MidletHarness.waitFrames(1);
        }
        if (MidletHarness.state() != state) {
            throw new AssertionError("state " + MidletHarness.state() + ", expected " + state);
        }
    }

    static int gi(String field) throws Exception {
        return ((Integer) MidletHarness.get("GameAssets", field)).intValue();
    }

    // Moves the main menu's cursor down to entry n and chooses it.
    static void chooseMenuEntry(int n) throws Exception {
        while (gi("cursor") != n) {
            MidletHarness.key(DOWN);
        }
        MidletHarness.key(FIRE);
        MidletHarness.waitFrames(3);
    }
}
