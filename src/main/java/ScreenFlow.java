import javax.microedition.lcdui.Graphics;

/**
 * The program's screens as a stack of states. Each state runs through handleState: event 0
 * enters it, event 1 runs it once a frame, event 2 leaves it.
 */
public class ScreenFlow {

    public static int[] stateStack = new int[8];
    public static int stackTop;
    // Set before setState by a caller that wants the screen change animated.
    public static int transition;

    // The scrolling selector of state 76: which item is shown, which way it scrolls, and
    // which items can be chosen.
    public static boolean[] menuEnabled = new boolean[8];
    public static int selectedItem;
    public static int scrollOffset;
    public static boolean pendingInit;

    // The computer player's step machine runs on its own small stack.
    public static int[] queuedStates = new int[8];
    public static int queueTop;

    public static void handleState(int state, int event, boolean flag) {
        switch (state) {
            default:
                break;
        }
    }

    // Leaves the current state and enters another in its place.
    public static void setState(int state) {
        handleState(stateStack[stackTop], 2, false);
        stateStack[stackTop] = state;
        handleState(state, 0, false);
    }

    // Enters a state over the current one, which is kept below it.
    public static void pushState(int state) {
        stateStack[++stackTop] = state;
        handleState(state, 0, false);
    }

    // Leaves the current state and goes back to the one below it.
    public static void goBack() {
        handleState(stateStack[stackTop], 2, false);
        stackTop--;
    }

    public static void drawIcon(int icon, Graphics g, int x) {
    }

    public static void drawTitle(Graphics g) {
    }

    public static void handleSequence(int state, int event, boolean flag) {
    }
}
