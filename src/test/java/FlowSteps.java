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

    // Starts the MIDlet and goes into a career match with the card in slot 0, put in play here
    // (character 0, game 0, 150 of money and 3 tries: resetCard): main menu entry 1, the cards
    // (68), the price panel (73), the versus screen (75), aiming (17).
    static int[][] startCareerMatch() throws Exception {
        startToMenu();
        int[][] cards = (int[][]) MidletHarness.get("GameAssets", "cardData");
        cards[0][0] = 2;
        chooseMenuEntry(1);
        waitState(68);
        MidletHarness.key(FIRE);
        waitState(73);
        MidletHarness.key(FIRE);
        waitState(75);
        MidletHarness.key(FIRE);
        waitState(17);
        return cards;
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

    // In a match at the aim (17): the player (side 0) has cleared balls 1-7, the computer's 9-15
    // are down too, and the player pots the 8 with a plain shot; the balls are then rolling (20).
    static void shootTheLastEight() throws Exception {
        shootTheEight(256);
    }

    // The same shot with `own` as side 0's balls (masks word 0): 256, the 8 alone, wins the
    // frame; any other loses it.
    static void shootTheEight(final int own) throws Exception {
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                // Open play after the break, the groups decided: side 0 takes 1-7.
                OnCanvas.sb("GameAssets", "canAct", true);
                OnCanvas.sb("GameAssets", "turnOpen", true);
                OnCanvas.si("GameAssets", "currentSide", 0);
                OnCanvas.call("GameAssets", "resetPlayers", Integer.valueOf(0), Integer.valueOf(1));
                // Every ball but the cue ball and the 8 is down, as a pot leaves it (on its way
                // into a pocket, out of play).
                Object[] balls = (Object[]) MidletHarness.get("GameAssets", "balls");
                Object pocket = ((Object[]) MidletHarness.get("GameAssets", "pickups"))[0];
                for (int i = 1; i < 16; i++) {
                    if (i != 8) {
                        Object b = balls[i];
                        b.getClass().getField("removed").setBoolean(b, true);
                        b.getClass().getField("hasTarget").setBoolean(b, true);
                        b.getClass().getField("arrived").setBoolean(b, true);
                        b.getClass().getField("target").set(b, pocket);
                    }
                }
                // Side 0 has no ball of its own left: updateGame's own test gives it the 8.
                int[] masks = (int[]) MidletHarness.get("GameAssets", "masks");
                masks[0] = own;
                masks[1] = 256;
                // The 8 6 px from the bottom-left pocket's mouth (212992, -2408448) at 45 degrees,
                // the cue ball 20 px behind it on the same line; aimed along it at half power.
                Object cue = balls[0];
                Object eight = balls[8];
                OnCanvas.callOn(eight, "setPosition", Integer.valueOf(282496), Integer.valueOf(-2338944));
                OnCanvas.callOn(cue, "setPosition", Integer.valueOf(514201), Integer.valueOf(-2107239));
                int[] aim = (int[]) MidletHarness.get("GameAssets", "aimDirection");
                aim[0] = 282496 - 514201;
                aim[1] = -2338944 + 2107239;
                OnCanvas.si("GameAssets", "shotPower", 8192);
                OnCanvas.call("ScreenFlow", "shoot");
            }
        });
    }

    // The card's record (1 + slot) as saveCard wrote it: six little-endian ints.
    static int[] savedCard(final int slot) throws Exception {
        final byte[][] record = new byte[1][];
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                record[0] = (byte[]) OnCanvas.call("SaveStorage", "loadRecord", Integer.valueOf(1 + slot));
            }
        });
        int[] fields = new int[6];
        for (int i = 0; i < 24; i++) {
            fields[i >> 2] |= (record[0][i] & 0xff) << 8 * (i & 3);
        }
        return fields;
    }
}
