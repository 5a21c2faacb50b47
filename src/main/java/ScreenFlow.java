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
    // The selector's labels while the pause (77) is over it.
    private static Sprite[] keptLabels = new Sprite[6];

    // The shot-rule machine (handleSequence) runs on this small stack; GameAssets.resetSequence
    // seeds it and steps it until its top reads -1.
    public static int[] queuedStates = new int[8];
    public static int queueTop;
    // What the rule machine has read from the pairs so far: the first ball the cue ball touched
    // (-1 none), one bit per ball number that went into a pocket (bit 0: the cue ball), and the
    // first ball other than the cue ball and the 8 that went in (-1 none).
    private static int firstHit;
    private static int pottedMask;
    private static int firstPotted;

    // The computer player's step machine (handleComputer) runs on its own small stack.
    public static int[] computerStates = new int[4];
    public static int computerTop;
    // 0 while it looks for pots (state 1), 1 while it looks for a safe hit (state 3).
    public static int computerPhase;
    // Set once the computer has tried a second spot in the D (game 1) this turn.
    private static boolean computerRespotted;
    // Where the cue ball stood when the best candidate so far was rated: with the ball in hand
    // the search moves the cue ball from spot to spot, and the shot is played from the best one.
    private static int bestSeen;
    private static int bestCueX;
    private static int bestCueY;

    // Where the loading state 2 goes once its group is in memory.
    private static int afterLoading;
    // Set once the main menu has asked for the title music (track 0), the first time it opens.
    private static boolean titleRequested;
    // Whether the last career frame was won (moveCardOn): its account (64) shows the prize of the
    // level it was played at.
    static boolean frameWon;
    // The aiming state 17: set while the power swings, after the first fire key.
    private static boolean charging;
    // Set while the head of the message queue is on screen (showMessage); fire closes it.
    private static boolean messageShown;
    // Set while the spin dial (showHint, aimSprite) is open over the table.
    private static boolean dialOpen;
    // Set while the player with the ball in hand (GameAssets.hintsDisabled) moves the cue ball
    // (handleDpad); fire puts it down.
    static boolean placing;

    public static void handleState(int state, int event, boolean flag) {
        switch (state) {
            case 0:
                // The start: the sprite pool, the key map, the saved settings and the three
                // player cards, then the menu group is loaded.
                if (event == 0) {
                    GameAssets.initSprites();
                    GameAssets.initKeyMap();
                    GameAssets.loadSettings();
                    for (int slot = 0; slot < 3; slot++) {
                        if (!GameAssets.loadCard(slot)) {
                            GameAssets.resetCard(slot);
                        }
                    }
                    load(0, 37);
                }
                break;
            case 2:
                // Loading: GameCanvas paints "Loading"; updateLoading runs one step a frame and
                // draws the bar. A group already marked loaded is done after step 3.
                if (event == 0) {
                    GameAssets.loadStep = 0;
                    GameAssets.loadProgress = 0;
                    GameAssets.canvasGraphics.setClip(0, 0, 128, 160);
                    GameAssets.canvasGraphics.setColor(0);
                    GameAssets.canvasGraphics.fillRect(0, 0, 128, 160);
                } else if (event == 1) {
                    GameAssets.updateLoading();
                    if (GameAssets.loadStep > 4 || GameAssets.loadStep == 4 && GameAssets.isActive(GameAssets.activeSlot)) {
                        setState(afterLoading);
                    }
                }
                break;
            case 37:
                // The main menu: updateState lays out the ten entries of table 71 around the
                // cursor, which starts on the entry of the last menuMode.
                if (event == 0) {
                    GameAssets.pendingReset = true;
                    GameAssets.setNeedsUpdate(true);
                    if (!titleRequested) {
                        titleRequested = true;
                        GameCanvas.requestMusic(0);
                    }
                } else if (event == 1) {
                    GameAssets.updateState();
                    if (GameAssets.tickCount == 5) {
                        GameAssets.tickCount = 0;
                        mainMenuChoice(GameAssets.cursor);
                    }
                } else {
                    // updateMenuItems locks the screen to the table's dirty rectangle; the
                    // screens that follow draw whole frames until a match sets it again.
                    GameAssets.updateMenuItems();
                    freeMenuItems();
                    GameAssets.hideButton(1);
                    GameAssets.setInputLocked(false);
                }
                break;
            case 38:
                // Options (menu state 3): sound, music and colour scheme; onMenuSelect toggles the
                // entry under the cursor; leaving saves the settings.
                if (event == 0) {
                    GameAssets.screenId = 0x480000;
                    GameAssets.setMenuState(3);
                    // updateEntryDisplay reads the colour of scheme pendingSprite2 from the
                    // schemes' table (24 bytes a scheme, as Sprite.loadShape reads it).
                    Sprite.loadShape(GameAssets.selectedSlots[0]);
                    GameAssets.entryData = Sprite.shapeTable;
                    GameAssets.updateEntryDisplay();
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    // The values and the scheme's swatch are marked again when the cursor moves
                    // or a value changes (updateEntryDisplay stalls 350 ms on the scheme entry,
                    // so not every frame).
                    if (GameAssets.moveMenuCursor(false, true) != 0) {
                        GameAssets.updateEntryDisplay();
                        // Its stall must not read as the key held on (isKeyHeld's repeat), which
                        // moved the cursor on past the scheme entry.
                        GameCanvas.resetKeys();
                    }
                    if ((GameCanvas.pressedKeys & 0x2c0070) != 0) {
                        GameAssets.onMenuSelect(0);
                        GameAssets.updateEntryDisplay();
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        GameAssets.saveSettings();
                        setState(37);
                    }
                } else {
                    GameAssets.updateMenuItems();
                    freeMenuItems();
                    // A scheme change shows the cue in its colours (onMenuSelect keeps it on
                    // screen); it goes with the options.
                    GameAssets.leftNode.animation.persistent = false;
                    GameAssets.leftNode.animation.unregister();
                }
                break;
            case 28:
            case 29:
                // Help (28, main menu entry 7): menu state 9, two choices (71:23-24) under the
                // title 71:25; fire shows the text of the choice (showInfoScreen's 0 or 1) in 53.
                // Leaving (29, entry 9): menu state 11, two choices (71:34-35); the first clears
                // GameCanvas.running, which ends the MIDlet, the second goes back to the menu. The
                // right soft key goes back to the menu. Which entries these are, the numbers 28 and
                // 29 (the two framed-menu states of updateScreenState that no state took) and
                // which choice leaves are picks: the code names none of them.
                if (event == 0) {
                    GameAssets.setMenuState(state == 28 ? 9 : 11);
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    GameAssets.moveMenuCursor(false, true);
                    if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                        if (state == 28) {
                            GameAssets.menuChoice = (byte) GameAssets.cursor;
                            setState(53);
                        } else if (GameAssets.cursor == 0) {
                            GameCanvas.running = false;
                        } else {
                            setState(37);
                        }
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        setState(37);
                    }
                } else {
                    GameAssets.updateMenuItems();
                    freeMenuItems();
                }
                break;
            case 36:
                // The stage list (menu state 8: five stages under the title 71:33). The number of
                // this screen is not in the code; 36 shares the framed menus' background branch
                // of updateScreenState with the options (38). Fire plays the stage under the
                // cursor (stageIndex) with the match group; the right soft key goes back.
                if (event == 0) {
                    GameAssets.setMenuState(8);
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    GameAssets.moveMenuCursor(false, true);
                    if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                        GameAssets.stageIndex = GameAssets.cursor;
                        GameAssets.menuMode = 5;
                        load(1, 17);
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        setState(37);
                    }
                } else {
                    GameAssets.updateMenuItems();
                    freeMenuItems();
                }
                break;
            case 52:
                // The high scores: drawSlideIn draws the rows, the new rank framed in red.
                if (event == 0) {
                    GameAssets.loadStats();
                    GameAssets.scrollOffset2 = 0;
                    GameAssets.setButtons(-1, 4718598);
                } else if (event == 1) {
                    GameAssets.drawSlideIn();
                    if (GameAssets.isKeyHeld(0x100100) && GameAssets.scrollOffset2 < 2) {
                        GameAssets.scrollOffset2++;
                    } else if (GameAssets.isKeyHeld(0x20004) && GameAssets.scrollOffset2 > 0) {
                        GameAssets.scrollOffset2--;
                    } else if ((GameCanvas.pressedKeys & 0x208020) != 0) {
                        GameAssets.selectedIndex2 = -1;
                        setState(37);
                    }
                }
                break;
            case 53:
                // Help (texts 0 and 1, chosen in 28) and about (text 2, the version): showInfoScreen
                // picks the text of menuChoice; it is drawn over the background until a key is
                // pressed, which goes back to the menu.
                if (event == 0) {
                    GameAssets.showInfoScreen();
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    GameAssets.drawLines(GameAssets.canvasGraphics, GameAssets.infoText, 64, 20, 0);
                    if ((GameCanvas.pressedKeys & 0x208020) != 0) {
                        setState(37);
                    }
                }
                break;
            case 68:
                // The three player cards: up and down pick one, left and right show its details;
                // fire on an empty card makes a new one (state 76), on a card in play takes it to
                // the next match.
                if (event == 0) {
                    GameAssets.cursor = 0;
                    GameAssets.detailShown = false;
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                    GameAssets.drawCards(GameAssets.canvasGraphics);
                } else if (event == 1) {
                    GameAssets.updateSlotSelection();
                    if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                        GameAssets.currentIndex2 = GameAssets.cursor;
                        if (GameAssets.isCardEmpty(GameAssets.cursor)) {
                            GameAssets.currentSide = 0;
                            GameAssets.playerControl[0] = -1;
                            setState(76);
                        } else if (GameAssets.cardData[GameAssets.cursor][0] == 2) {
                            // The card's player against the computer, as startLevel and
                            // startStage set the sides.
                            GameAssets.currentSide = 0;
                            GameAssets.playerControl[0] = -1;
                            GameAssets.playerControl[1] = 0;
                            GameAssets.selectCard(GameAssets.cursor);
                            GameAssets.advanceLevel();
                            setState(73);
                        }
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        setState(37);
                    }
                }
                break;
            case 67:
                // A new card's name, over the cards. The number of this screen is not in the code:
                // 67 is a pick among the card screens' background branch of updateScreenState.
                // The card is being made (status 1: drawCard shows only its photo frame);
                // drawCardName shows the five letter places, the letter at the cursor blinking,
                // and drawCursorMarks marks that place above and below. Up and down change its
                // letter ('A' to 'Z'), left and right move between the places (a place right of
                // the name's end gets an 'A'), fire ends the name and goes on to the card's game
                // (70); the right soft key drops the card.
                if (event == 0) {
                    GameAssets.cursor = 0;
                    if (GameAssets.cardNames[GameAssets.currentIndex2][0].length() == 0) {
                        GameAssets.cardNames[GameAssets.currentIndex2][0].append('A');
                    }
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                    GameAssets.drawCards(GameAssets.canvasGraphics);
                } else if (event == 1) {
                    int slot = GameAssets.currentIndex2;
                    StringBuffer name = GameAssets.cardNames[slot][0];
                    int letter = name.charAt(GameAssets.cursor) - 'A';
                    if (GameAssets.isKeyHeld(0x20004)) {
                        name.setCharAt(GameAssets.cursor, (char) ('A' + (letter + 1) % 26));
                    } else if (GameAssets.isKeyHeld(0x100100)) {
                        name.setCharAt(GameAssets.cursor, (char) ('A' + (letter + 25) % 26));
                    } else if (GameAssets.isKeyHeld(0x40010) && GameAssets.cursor > 0) {
                        GameAssets.cursor--;
                    } else if (GameAssets.isKeyHeld(0x80040) && GameAssets.cursor < 4) {
                        GameAssets.cursor++;
                        if (name.length() == GameAssets.cursor) {
                            name.append('A');
                        }
                    } else if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                        setState(70);
                        return;
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        GameAssets.resetCard(slot);
                        setState(68);
                        return;
                    }
                    // The card is drawn again under the name each frame, so the blinking letter
                    // and marks are cleared.
                    GameAssets.drawCard(GameAssets.canvasGraphics, slot);
                    GameAssets.drawCardName(GameAssets.canvasGraphics, slot);
                    GameAssets.drawCursorMarks(GameAssets.canvasGraphics, slot, GameAssets.cursor);
                }
                break;
            case 70:
                // The new card's game: menu state 7, the three games 71:19-21 under the title
                // 71:22. The number of this screen is not in the code: 70 is a pick among the
                // framed menus' background branch of updateScreenState (with 36 and 38). Fire
                // writes the entry under the cursor into the card's field 2 (the game selectCard
                // copies into difficulty and easinessFactor, and drawCard names by 71:19 + field
                // 2); the card is then in play (status 2), saved and taken as the current card.
                // The right soft key goes back to the name.
                if (event == 0) {
                    GameAssets.setMenuState(7);
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    GameAssets.moveMenuCursor(false, true);
                    if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                        int slot = GameAssets.currentIndex2;
                        GameAssets.cardData[slot][2] = GameAssets.cursor;
                        GameAssets.cardData[slot][0] = 2;
                        GameAssets.saveCard(slot);
                        GameAssets.selectCard(slot);
                        setState(68);
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        setState(67);
                    }
                } else {
                    GameAssets.updateMenuItems();
                    freeMenuItems();
                }
                break;
            case 76:
                // The character selector, over the table (updateScreenState's default branch
                // draws it with showIntro): one of the seven characters at a time, left and right
                // scroll, GameCanvas draws the arrows and blinks the name of a character that
                // enabledMask has unlocked; fire takes an unlocked one as the new card's player, or
                // in a two-player match (menuMode 2) as currentSide's player: side 0 chooses
                // first, then side 1 among the others (isSlotEnabled bars side 0's).
                if (event == 0) {
                    buildTable();
                    GameAssets.setupCardScreen();
                    selectedItem = GameAssets.cursor;
                    scrollOffset = 0;
                    for (int i = 0; i < 7; i++) {
                        menuEnabled[i] = GameAssets.isSlotEnabled(i);
                    }
                    GameAssets.setButtons(-1, 4718598);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    scrollOffset = 0;
                    if (GameAssets.isKeyHeld(0x40010)) {
                        scrollOffset = -1;
                    } else if (GameAssets.isKeyHeld(0x80040)) {
                        scrollOffset = 1;
                    }
                    if (scrollOffset != 0) {
                        GameAssets.cardSprites[selectedItem].unregister();
                        selectedItem = (selectedItem + scrollOffset + 7) % 7;
                        GameAssets.cursor = selectedItem;
                        GameAssets.cardSprites[selectedItem].register();
                        GameAssets.setSpriteLabel(GameAssets.menuItems[0], GameAssets.getString(4128768 + selectedItem));
                        GameAssets.setSpriteLabel(GameAssets.menuItems[5], GameAssets.getString(4128777 + selectedItem));
                        GameAssets.setNeedsUpdate(true);
                    } else if ((GameCanvas.pressedKeys & 0x200020) != 0 && menuEnabled[selectedItem]) {
                        if (GameAssets.menuMode == 2) {
                            GameAssets.selectIndex(selectedItem);
                            if (GameAssets.currentSide == 0) {
                                GameAssets.currentSide = 1;
                                setState(76);
                            } else {
                                startTwoPlayers();
                            }
                        } else {
                            chooseCard(selectedItem);
                        }
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        if (GameAssets.menuMode == 2 && GameAssets.currentSide == 1) {
                            GameAssets.currentSide = 0;
                            setState(76);
                        } else {
                            setState(GameAssets.menuMode == 1 ? 68 : 37);
                        }
                    }
                } else {
                    for (int i = 0; i < 6; i++) {
                        GameAssets.freeSprite(GameAssets.menuItems[i]);
                    }
                    GameAssets.headerSprite.unregister();
                    GameAssets.cardSprites[selectedItem].unregister();
                }
                break;
            case 77:
                // Paused over the card selector after the program was hidden: the pause menu's
                // first entry resumes. Its labels take menuItems 0-2, so the selector's labels
                // and card are kept aside meanwhile and come back with it.
                if (event == 0) {
                    GameAssets.paused = true;
                    for (int i = 0; i < 6; i++) {
                        keptLabels[i] = GameAssets.menuItems[i];
                        keptLabels[i].unregister();
                    }
                    GameAssets.headerSprite.unregister();
                    GameAssets.cardSprites[selectedItem].unregister();
                    GameAssets.initMenuButtons();
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    if ((GameCanvas.pressedKeys & 0x208020) != 0) {
                        goBack();
                        GameAssets.setNeedsUpdate(true);
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        GameAssets.freeSprite(GameAssets.menuItems[i]);
                    }
                    GameAssets.cursorWidget.unregister();
                    GameAssets.paused = false;
                    for (int i = 0; i < 6; i++) {
                        GameAssets.menuItems[i] = keptLabels[i];
                        GameAssets.menuItems[i].register();
                    }
                    GameAssets.headerSprite.register();
                    GameAssets.cardSprites[selectedItem].register();
                }
                break;
            case 75:
                // The two players face each other; fire loads the match group and starts the
                // rack.
                if (event == 0) {
                    GameAssets.setupVersusScreen();
                    GameAssets.setButtons(-1, 4718602);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    if ((GameCanvas.pressedKeys & 0x208020) != 0) {
                        load(1, 17);
                    }
                } else {
                    GameAssets.freeSprite(GameAssets.menuItems[0]);
                    GameAssets.freeSprite(GameAssets.menuItems[1]);
                    GameAssets.focusSprite.unregister();
                    GameAssets.footerButtons[0].unregister();
                    GameAssets.footerButtons[1].unregister();
                    // The portraits too: the match places them again (drawButtons).
                    GameAssets.cardSprites[GameAssets.levelSelect[0]].unregister();
                    GameAssets.cardSprites[GameAssets.levelSelect[1]].unregister();
                }
                break;
            case 17:
                // Aiming. The first time in a match the rack is set up; left and right turn the
                // aim, up and down jump between the balls the player may hit, the first fire key
                // starts the power swinging and the second plays the shot.
                if (event == 0) {
                    if (GameAssets.cueBall == null || !GameAssets.active) {
                        startMatch();
                    }
                    charging = false;
                    // Aiming draws whole frames (the cue, the panels).
                    GameAssets.setInputLocked(false);
                    GameAssets.resetBoard();
                    GameAssets.buildTargetList();
                    // updateWidgets shows the cue for activeSide's player; setupVersusScreen left
                    // it on side 1 against the computer, so the break had no cue.
                    GameAssets.activeSide = GameAssets.currentSide;
                    GameAssets.updateWidgets();
                    placing = false;
                    if (GameAssets.hintsDisabled) {
                        // The ball in hand after a foul: prepareShot brings the cue ball back to
                        // the start spot (or leaves it behind the line for a break again) and
                        // sets dragging when it may only go in the D.
                        GameAssets.prepareShot();
                        // Its sprite and the cue follow it there (updateWidgets placed them).
                        GameAssets.cueBall.update();
                        GameAssets.leftNode.update();
                        placing = GameAssets.playerControl[GameAssets.currentSide] == -1;
                        // The outline pulses between the two colours prepareShot starts its fade
                        // with: the ring colour and white.
                        GameAssets.colorA = GameAssets.topCornerX;
                        GameAssets.colorB = 0xffffff;
                    }
                    GameAssets.setNeedsUpdate(true);
                    if (GameAssets.playerControl[GameAssets.currentSide] != -1) {
                        startComputerTurn();
                    }
                } else if (event == 1) {
                    GameAssets.setBallsState(true, true, true, false);
                    stepEffect();
                    if (showMessages()) {
                        // The turn waits while a message is on screen.
                        return;
                    }
                    if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        // The right soft key leaves the match on either side's turn;
                        // releaseSprites also takes the spin dial away (keepSprites).
                        dialOpen = false;
                        GameAssets.releaseSprites();
                        GameAssets.active = false;
                        load(0, 37);
                    } else if (GameAssets.playerControl[GameAssets.currentSide] != -1) {
                        // The computer's search runs a step a frame; its shot is played as the
                        // player's is.
                        if (stepComputerTurn()) {
                            shoot();
                        }
                    } else if (placing) {
                        // The cue ball's sprite and the cue follow it; updateColorFade pulses the
                        // outline of where it may go (drawSelector).
                        if (GameAssets.handleDpad()) {
                            GameAssets.cueBall.update();
                            GameAssets.leftNode.update();
                            GameAssets.setNeedsUpdate(true);
                        }
                        GameAssets.updateColorFade();
                        if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                            placing = false;
                            GameAssets.setNeedsUpdate(true);
                        }
                    } else if (dialOpen) {
                        stepDial();
                    } else if (charging) {
                        // The side's gauge (kind 27) draws shotPower.
                        GameAssets.animatePause();
                        GameAssets.shotPower = GameAssets.backgroundFade;
                        GameAssets.setNeedsUpdate(true);
                        if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                            shoot();
                        }
                    } else if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                        charging = true;
                    } else if ((GameCanvas.pressedKeys & 0x800) != 0) {
                        // The * key opens the spin dial (the key is a guess: nothing in the code
                        // names it).
                        GameAssets.showHint();
                        dialOpen = true;
                        GameAssets.setNeedsUpdate(true);
                    } else if (GameAssets.isKeyHeld(0x40010)) {
                        GameAssets.setAimTarget(-4096);
                        GameAssets.setNeedsUpdate(true);
                    } else if (GameAssets.isKeyHeld(0x80040)) {
                        GameAssets.setAimTarget(4096);
                        GameAssets.setNeedsUpdate(true);
                    } else if (GameAssets.isKeyHeld(0x20004)) {
                        GameAssets.stepTarget(-1);
                        GameAssets.setNeedsUpdate(true);
                    } else if (GameAssets.isKeyHeld(0x100100)) {
                        GameAssets.stepTarget(1);
                        GameAssets.setNeedsUpdate(true);
                    }
                }
                break;
            case 20:
                // The balls roll until all have stopped; then the rules are read from the shot's
                // flags and the turn goes on.
                if (event == 1) {
                    // From the second frame the table is drawn by its dirty rectangle
                    // (GameCanvas.paint while isLocked): each moving ball grows it by the screen
                    // point it was drawn at (boundsMax, stored here), which is erased with the
                    // table image before the balls are drawn again.
                    GameAssets.storeBallPositions();
                    if (!GameAssets.isLocked && GameAssets.timerDeadline == 0L) {
                        GameAssets.setInputLocked(true);
                    }
                    Actor.simulate(GameCanvas.frameDelta, true);
                    boolean moving = false;
                    for (Actor a = Actor.vehicleHead; a != null; a = a.next) {
                        a.update();
                        if (a.speed != 0 || a.impulse[0] != 0 || a.impulse[1] != 0) {
                            moving = true;
                        }
                    }
                    GameAssets.setNeedsUpdate(true);
                    if (GameAssets.timerDeadline != 0L) {
                        // The frame is over: the result panel shows until its timer runs out,
                        // then the next screen comes.
                        if (GameAssets.isTimerExpired()) {
                            GameAssets.clearTimer();
                            GameAssets.active = false;
                            // The match's sprites go, as when the player leaves it (17).
                            GameAssets.releaseSprites();
                            if (GameAssets.menuMode == 1) {
                                // A career frame: what it earned (64), then the menu of what
                                // next (69) over it.
                                setState(64);
                            } else {
                                // Other frames earn no card anything (recordScore records the
                                // career card's money): back to the stage list or the menu.
                                load(0, GameAssets.menuMode == 5 ? 36 : 37);
                            }
                        }
                    } else if (!moving) {
                        GameAssets.setInputLocked(false);
                        // The shot's pairs through the rules (flags), then the turn: updateGame
                        // changes side on 0x2 and sets phaseCode 2 / 3 when the shooter has won
                        // or lost the frame.
                        int shooter = GameAssets.currentSide;
                        // A ball that ran into a pocket is out of play from now on, as the
                        // replayed breaks mark it (GameAssets.runScript); the cue ball comes back
                        // with the next turn (prepareShot).
                        for (Actor a = Actor.vehicleHead; a != null; a = a.next) {
                            if (a != GameAssets.cueBall && a.hasTarget && a.target != null && a.target.type == Actor.PERSON) {
                                a.removed = true;
                            }
                        }
                        GameAssets.resetSequence();
                        GameAssets.finishRound();
                        GameAssets.updateGame();
                        GameAssets.activeSide = GameAssets.currentSide;
                        if (GameAssets.phaseCode == 2 || GameAssets.phaseCode == 3) {
                            boolean won = GameAssets.phaseCode == 2 == (GameAssets.playerControl[shooter] == -1);
                            if (won) {
                                GameAssets.finishWin();
                                if (GameAssets.menuMode == 1) {
                                    // A career win unlocks the character and the colour scheme
                                    // after the beaten opponent's (the card level's, past the
                                    // player's own, as advanceLevel picks it); 64 shows what is
                                    // new.
                                    GameAssets.enableBackground(GameAssets.cardData[GameAssets.currentIndex2][4] >> 1, true);
                                }
                            } else {
                                GameAssets.finishLoss();
                            }
                            if (GameAssets.menuMode == 1) {
                                moveCardOn(won);
                            }
                        } else {
                            // updateGame sets showScores when the shot earned a bonus (its lines
                            // in messages, the effect in effectIndex); it shows over the next aim.
                            if (GameAssets.showScores) {
                                GameAssets.showEffect();
                            }
                            setState(17);
                        }
                    }
                }
                break;
            case 73:
                // Before a career match, over the cards' background: drawStatsPanel shows the
                // card's level's price table row (priceTable[level][0] and [1]) and the card's
                // money once the money reaches the first. Fire goes on to the versus screen, the
                // right soft key back to the cards. The number of this screen is a pick among
                // those updateScreenState gives the cards' background.
                if (event == 0) {
                    GameAssets.setButtons(-1, 4718598);
                } else if (event == 1) {
                    GameAssets.setNeedsUpdate(true);
                    GameAssets.drawStatsPanel(GameAssets.canvasGraphics);
                    if ((GameCanvas.pressedKeys & 0x200020) != 0) {
                        setState(75);
                    } else if ((GameCanvas.pressedKeys & 0x8000) != 0) {
                        setState(68);
                    }
                }
                break;
            case 64:
                // After a career frame, over the cards' background: drawAccountInfo lists what the
                // frame earned (the bonuses in scores, points, the level's prize, which
                // applyCardBonus adds to the card after a win) and the card's money. Its title is
                // the third entry of the menu that fire opens over it (69). The number of this
                // screen is a pick among those updateScreenState gives the cards' background.
                if (event == 0) {
                    GameAssets.setButtons(-1, 4718602);
                } else if (event == 1) {
                    GameAssets.setNeedsUpdate(true);
                    if (GameAssets.newUnlocks != 0) {
                        // First what the win unlocked (enableBackground's bits), kept in the
                        // settings once seen.
                        GameAssets.drawMenuItems(GameAssets.canvasGraphics, 7, 30);
                        if ((GameCanvas.pressedKeys & 0x208020) != 0) {
                            GameAssets.newUnlocks = 0;
                            GameAssets.saveSettings();
                        }
                    } else {
                        GameAssets.drawAccountInfo(GameAssets.canvasGraphics, GameAssets.currentIndex2, 0);
                        if ((GameCanvas.pressedKeys & 0x208020) != 0) {
                            GameAssets.hideButton(1);
                            pushState(69);
                        }
                    }
                }
                break;
            case 69:
                // What next after a career frame (menu state 4): handleMenuChoice takes the entry
                // (menuChoice): 0 plays the same opponent again (75), 1 records the card's money
                // in the scores (recordScore; 68 or 52); 2, the title of 64's panel, goes back to
                // it. The first two replace the panel below this menu. A card whose career is over
                // (status 3) is not played again: fire on 0 does nothing for it.
                if (event == 0) {
                    GameAssets.setMenuState(4);
                    GameAssets.setNeedsUpdate(true);
                } else if (event == 1) {
                    GameAssets.moveMenuCursor(false, true);
                    if ((GameCanvas.pressedKeys & 0x200020) != 0 && (GameAssets.cursor != 0 || GameAssets.cardData[GameAssets.currentIndex2][0] == 2)) {
                        GameAssets.menuChoice = (byte) GameAssets.cursor;
                        // Playing again (0) chooses side 0's character again (selectIndex
                        // writes currentSide's), whoever shot last.
                        GameAssets.currentSide = 0;
                        if (GameAssets.menuChoice != 2) {
                            goBack();
                        }
                        GameAssets.handleMenuChoice();
                    }
                } else {
                    GameAssets.updateMenuItems();
                    freeMenuItems();
                    GameAssets.setButtons(-1, 4718602);
                }
                break;
            default:
                break;
        }
    }

    // Loads group `slot` in state 2, then enters `next`. A group that updateLoading has marked
    // loaded is still in memory (its retains stay): initSlot gives it no size, so its progress
    // bar would divide by zero, and `next` is entered at once.
    private static void load(int slot, int next) {
        GameAssets.activeSlot = slot;
        afterLoading = next;
        setState(GameAssets.slotEnabled2 != null && GameAssets.isActive(slot) ? next : 2);
    }

    // The main menu's entries by menuMode: 0 quick match, 1 career, 2 two players, 4 options
    // (updateScreenState and onMenuSelect read menuMode 4 with them), 5 stages, 6 scores, then help,
    // about and leaving (7, 8, 9: picks). Each entry sets menuMode, so the menu reopens on it
    // (updateState). Entry 3 is named by no code and does nothing.
    private static void mainMenuChoice(int item) {
        if (item != 3) {
            GameAssets.menuMode = item;
        }
        switch (item) {
            case 0:
                // A quick match against the computer, both cards drawn at random.
                GameAssets.startLevel(true);
                setState(75);
                break;
            case 1:
                // Career: the saved player cards.
                setState(68);
                break;
            case 2:
                // Two players at one phone: both sides human, each chooses a character in 76;
                // nothing chooses another game, so they play game 0 as the quick match does.
                GameAssets.difficulty = 0;
                GameAssets.easinessFactor = 0;
                GameAssets.playerControl[0] = -1;
                GameAssets.playerControl[1] = -1;
                GameAssets.currentSide = 0;
                setState(76);
                break;
            case 4:
                setState(38);
                break;
            case 5:
                // The stages (startStage): their names are menu state 8's entries (71:28-32, the
                // messages startStage shows by stageIndex).
                setState(36);
                break;
            case 6:
                setState(52);
                break;
            case 7:
                setState(28);
                break;
            case 8:
                // About: text 2, the version.
                GameAssets.menuChoice = 2;
                setState(53);
                break;
            case 9:
                setState(29);
                break;
            default:
                break;
        }
    }

    // A career frame's end on its card, saved: a win moves it one step on (field 4; two frames
    // an opponent, and a win at 11 reaches 12, the end of the career) and gives back the try its
    // match took (initStagePlayers), so that the tries (field 5) count the frames lost: this is a
    // pick. A loss with no try left is the end of the career too (status 3, which 68 does not
    // play); that a card that has won its last step takes status 3 as well is a pick.
    private static void moveCardOn(boolean won) {
        int[] card = GameAssets.cardData[GameAssets.currentIndex2];
        frameWon = won;
        if (won) {
            card[4]++;
            card[5]++;
        }
        if (card[4] == 12 || card[5] == 0) {
            card[0] = 3;
        }
        GameAssets.saveCard(GameAssets.currentIndex2);
    }

    // A new career card: its character. The card is being made (status 1) while its name is
    // entered (67) and its game chosen (70), which puts it in play and saves it.
    private static void chooseCard(int card) {
        int slot = GameAssets.currentIndex2;
        GameAssets.resetCard(slot);
        GameAssets.cardData[slot][0] = 1;
        GameAssets.cardData[slot][1] = card;
        setState(67);
    }

    // Both sides have their characters: side 0 breaks, as startLevel sets a quick match up.
    private static void startTwoPlayers() {
        GameAssets.syncMessageQueue();
        GameAssets.canAct = true;
        GameAssets.currentSide = 0;
        GameAssets.lastSide = 1;
        GameAssets.timer = 4;
        GameAssets.active = false;
        GameAssets.shotPower = 0;
        GameAssets.backgroundFade = 0;
        GameAssets.rebuildSprites();
        setState(75);
    }

    // Sets the table and the rack up for a match.
    private static void startMatch() {
        buildTable();
        if (GameAssets.menuMode == 5) {
            // A stage (chosen in 36): startStage sets its players, layout, game (21) and
            // messages up itself.
            GameAssets.startStage();
        } else {
            // The match of menuMode 0 (quick) or 1 (career): resetLevel clears the scores and
            // the last shot; initStagePlayers lays out the rack of the game (difficulty) and
            // gives side 0 the break; in game 0 the balls' images and the open table's masks
            // come from the slot table, as startStage takes them after it.
            GameAssets.resetLevel();
            GameAssets.initStagePlayers();
            // No stage target: updateAim assists only a stage's aim.
            GameAssets.targetBall = 0;
            if (GameAssets.difficulty == 0) {
                GameAssets.loadRenderTables();
            }
        }
        GameAssets.active = true;
    }

    // Draws the table into backImage, once: the match and the character selector are drawn
    // over it.
    private static void buildTable() {
        // buildSplash draws the table (image 19) once and takes the ring colour (topCornerX)
        // from a colour: the chosen scheme's first fill.
        Sprite.loadShape(GameAssets.selectedSlots[0]);
        GameAssets.buildSplash(Sprite.shapeData[GameAssets.selectedSlots[0]][5]);
    }

    // Plays the shot the aim and power describe.
    private static void shoot() {
        charging = false;
        // The shot's pairs are recorded from the first one.
        GameAssets.collisionCount = 0;
        GameAssets.clearCollisionState();
        GameAssets.setAim(GameAssets.cueBall, false);
        GameAssets.canAct = true;
        GameAssets.flags = 0;
        // The ball in hand is played.
        GameAssets.hintsDisabled = false;
        // The cue leaves the table while the balls roll; updateWidgets shows it again for the
        // next aim.
        GameAssets.leftNode.animation.unregister();
        setState(20);
    }

    // The in-match messages (enqueueMessage: game 2's fouls and a ball off the table after a
    // shot, the groups, the opponent's line at the start): the queue's head is shown until fire
    // closes it, then the next one. showMessage and drawHighlight read the layout of slot
    // messageReadIndex (caseMap), so the slot is dequeued when its message closes. Up and down
    // page through a message of more than three lines (slideBack / slideForward); fire on a page
    // with more after it pages on.
    // True while a message is on screen.
    private static boolean showMessages() {
        if (!messageShown) {
            if (GameAssets.isMessageQueueEmpty()) {
                return false;
            }
            GameAssets.showMessage(GameAssets.messageTexts[GameAssets.messageReadIndex], GameAssets.messageReadIndex);
            GameAssets.drawHighlight();
            messageShown = true;
            GameAssets.setNeedsUpdate(true);
        } else if (GameAssets.isKeyHeld(0x100100)) {
            GameAssets.slideForward();
            GameAssets.setNeedsUpdate(true);
        } else if (GameAssets.isKeyHeld(0x20004)) {
            GameAssets.slideBack();
            GameAssets.setNeedsUpdate(true);
        } else if ((GameCanvas.pressedKeys & 0x200020) != 0) {
            if (GameAssets.counterItem.pendingSequence + 3 < GameAssets.maxItems) {
                GameAssets.slideForward();
            } else {
                GameAssets.clearOverlays();
                GameAssets.dequeueMessage();
                messageShown = false;
            }
            GameAssets.setNeedsUpdate(true);
        }
        return true;
    }

    // The bonus effect (showEffect: the effect sprite and the bonus lines updateGame wrote in
    // messages) shows for effectDuration ms; then both go and the lines are cleared, as
    // updateGame writes only the lines of the next bonus.
    private static void stepEffect() {
        if (GameAssets.effectDuration > 0) {
            GameAssets.effectDuration -= GameCanvas.frameDelta;
            if (GameAssets.effectDuration <= 0) {
                GameAssets.effectDuration = 0;
                if (GameAssets.activeEffect != null) {
                    GameAssets.activeEffect.unregister();
                }
                for (int i = 0; i < GameAssets.messages.length; i++) {
                    if (GameAssets.messages[i] != null) {
                        GameAssets.freeSprite(GameAssets.menuItems[i]);
                        GameAssets.messages[i] = null;
                    }
                }
                GameAssets.showScores = false;
                GameAssets.setNeedsUpdate(true);
            }
        }
    }

    // The spin dial (aimSprite, drawn by drawResultPanel): the direction keys move the point the
    // cue strikes (moveAim keeps it within 147456, the dial's 9 pixels; setAim reads it as
    // follow / draw and side spin), # switches the spin mode (dirty3: drawResultPanel's label and
    // cursor, setAim's other use of the point), fire or * closes the dial. The keys # and * are
    // guesses: nothing in the code names them.
    private static void stepDial() {
        // The balls are drawn again every frame (setBallsState), so the dial over them is too.
        GameAssets.aimSprite.redraw = true;
        if (GameAssets.isKeyHeld(0x20004)) {
            GameAssets.moveAim(0, -16384);
        } else if (GameAssets.isKeyHeld(0x100100)) {
            GameAssets.moveAim(0, 16384);
        } else if (GameAssets.isKeyHeld(0x40010)) {
            GameAssets.moveAim(-16384, 0);
        } else if (GameAssets.isKeyHeld(0x80040)) {
            GameAssets.moveAim(16384, 0);
        } else if ((GameCanvas.pressedKeys & 0x400) != 0) {
            GameAssets.dirty3 = !GameAssets.dirty3;
            GameAssets.aimSprite.redraw = true;
        } else if ((GameCanvas.pressedKeys & 0x200820) != 0) {
            GameAssets.aimSprite.unregister();
            GameAssets.keepSprites = false;
            GameAssets.hintActive = false;
            dialOpen = false;
            GameAssets.setNeedsUpdate(true);
        }
    }

    // Frees the label sprites of the last menu layout.
    private static void freeMenuItems() {
        for (int i = 0; i < GameAssets.menuCount; i++) {
            GameAssets.freeSprite(GameAssets.menuItems[i]);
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

    // The selector's scroll arrows, 14 pixels wide beside the card: 0 and 1 point right, 2 and
    // 3 left; 1 and 3 are the arrow of the way the selector is scrolling.
    public static void drawIcon(int icon, Graphics g, int x) {
        int y = 84;
        g.setClip(0, 0, 128, 160);
        g.setColor((icon & 1) != 0 ? 0xff0000 : 0xffffff);
        if (icon < 2) {
            g.fillTriangle(x, y - 7, x, y + 7, x + 13, y);
        } else {
            g.fillTriangle(x + 13, y - 7, x + 13, y + 7, x, y);
        }
    }

    // The name of the card under the selector.
    public static void drawTitle(Graphics g) {
        g.setClip(0, 0, 128, 160);
        GameAssets.drawCentered(g, GameAssets.getString(4849664 + selectedItem), 64, 24, 0);
    }

    // The shot rules. GameAssets.resetSequence seeds queuedStates with 0 and runs this machine
    // until the top reads -1, handing it one recorded pair per step (after the first step):
    // selectedY / selectedX are the types of pair[0] / pair[1] (1 ball, 2 pocket, 8, 16, 32, 64
    // cushions, as processCollision sorts them), focusType / focusIndex their ball numbers, and
    // bodies the pair; bodies is null once the pairs have run out. The pairs come from
    // processCollision / addCollision during a real shot (the moving ball first), or from
    // rateCandidate for a planned one (cue ball -> ball -> ... -> pocket). The machine turns
    // them into GameAssets.flags; it writes nothing else, as rateCandidate calls it for every
    // candidate the computer rates.
    //
    // The bits it sets, each by what its readers do with it (updateGame after a real shot,
    // rateCandidate while the computer weighs a candidate):
    //   0x2     the turn passes: updateGame calls nextSide and ends the run of pots; a candidate
    //           is halved.
    //   0x8     the shooter wins the frame: updateGame sets phaseCode 2; a candidate is worth 4.0.
    //   0x10    the shooter loses the frame: updateGame sets phaseCode 3; a candidate is dropped.
    //   0x40    the cue ball went into a pocket: updateGame gives the other side the ball in
    //           hand (hintsDisabled) and isLocked; a candidate is halved.
    //   0x80    the groups are decided: updateGame calls resetPlayers; with 0x100 the shooter
    //           takes 9-15 (mask 65024) and the other side 1-7 (mask 254).
    //   0x1     the 8 went down on the break: updateGame lays the rack again (applyLayout) for
    //           a new break (turnOpen false) and skips the off-the-table check; the same side
    //           breaks again.
    //   0x2000  the shooter potted one of its own balls without a foul: a candidate is not
    //           halved, and updateGame counts the pot bonuses in games 0 and 1.
    //   0x4000  a foul: updateGame gives the other side the ball in hand, and in game 2 three
    //           in a row by one side end the frame; a candidate is halved.
    //   0x8000  game 0, the cue ball went down on the break: updateGame leaves turnOpen false,
    //           so the ball in hand goes behind the line (prepareShot, handleDpad).
    //   0x20000 game 2, a ball went down: updateGame finds the lowest ball on the table again
    //           and makes it the ball to hit first (masks word 1); a candidate is not halved.
    //   0x40000 game 1, a foul: updateGame gives the other side two shots (cooldown 2), as
    //           finishRound's own game 1 foul does.
    // A foul is: no ball hit, a first ball not in the shooter's masks word 1 (the balls it may
    // hit first: buildTargetList, tryCueShots), or the cue ball potted. The 8 (games 0 and 1)
    // wins once it is the shooter's only ball (masks word 0 = 256, set by updateGame) and loses
    // before that; the 9 (game 2) wins, or loses with a foul (nothing here spots a ball again).
    // The break is a shot played while turnOpen is false (resetBoard aims it at the rack).
    // Not set here: 0x20 (phaseCode 1; rateCandidate keeps a 0x10 shot that has it, and nothing
    // says which shot makes it), 0x200 / 0x400 (the foul messages pendingEvent and
    // followEvent, which updateGame sets itself), 0x800 (canAct false),
    // 0x1000 (carried by the recorded breaks, hasConfig) and 0x10000 (finishRound).
    public static void handleSequence(int state, int event, boolean flag) {
        switch (state) {
            case 0:
                // Entered before any pair: a clean slate. Its first step carries no pair yet.
                if (event == 0) {
                    GameAssets.flags = 0;
                    GameAssets.pairIndex = 0;
                    firstHit = -1;
                    pottedMask = 0;
                    firstPotted = -1;
                } else if (event == 1 && flag) {
                    sequenceTo(1);
                }
                break;
            case 1:
                // One pair per step.
                if (event == 1 && flag) {
                    if (GameAssets.bodies == null) {
                        sequenceTo(2);
                    } else if (GameAssets.selectedY == Actor.VEHICLE) {
                        int mover = GameAssets.focusType;
                        int other = GameAssets.focusIndex;
                        if (GameAssets.selectedX == Actor.VEHICLE) {
                            if (firstHit < 0 && mover == 0) {
                                firstHit = other;
                            } else if (firstHit < 0 && other == 0) {
                                firstHit = mover;
                            }
                        } else if (GameAssets.selectedX == Actor.PERSON) {
                            pottedMask |= 1 << mover;
                            if (firstPotted < 0 && mover != 0 && mover != 8) {
                                firstPotted = mover;
                            }
                        }
                    }
                }
                break;
            case 2:
                // The pairs are read: the flags, then the end.
                if (event == 0) {
                    GameAssets.flags = shotRules();
                    queuedStates[queueTop] = -1;
                }
                break;
            default:
                break;
        }
    }

    private static void sequenceTo(int state) {
        handleSequence(queuedStates[queueTop], 2, false);
        queuedStates[queueTop] = state;
        handleSequence(state, 0, false);
    }

    // The flags of the shot read by handleSequence (see above).
    private static int shotRules() {
        int side = GameAssets.currentSide << 2;
        int own = GameAssets.masks[side];
        int game = GameAssets.difficulty;
        boolean onBreak = !GameAssets.turnOpen;
        boolean scratch = (pottedMask & 1) != 0;
        int potted = pottedMask & ~1;
        boolean foul = scratch || firstHit < 0;
        if (game >= 0 && game <= 2 && !foul) {
            foul = (GameAssets.masks[side + 1] & 1 << firstHit) == 0;
        }
        int f = 0;
        boolean ownPot;
        if (game == 0 || game == 1) {
            ownPot = !foul && (potted & own & ~0x100) != 0;
            if ((potted & 0x100) != 0) {
                if (onBreak) {
                    f |= 0x1;
                } else if (own == 0x100 && !foul) {
                    f |= 0x8;
                } else {
                    f |= 0x10;
                }
            } else if (ownPot && own == 0xFEFE && !onBreak && firstPotted > 0) {
                f |= 0x80;
                if (firstPotted > 8) {
                    f |= 0x100;
                }
            }
        } else {
            ownPot = !foul && potted != 0;
            if (game == 2) {
                if (potted != 0) {
                    f |= 0x20000;
                }
                if ((potted & 0x200) != 0) {
                    f |= foul ? 0x10 : 0x8;
                }
            } else if (game == 21 && GameAssets.targetBall > 0 && (potted & 1 << GameAssets.targetBall) != 0) {
                // A stage (startStage): its target ball ends it as the 9 ends game 2.
                f |= foul ? 0x10 : 0x8;
            }
        }
        if (ownPot) {
            f |= 0x2000;
        }
        if (foul) {
            f |= 0x4000 | 0x2;
            if (scratch) {
                f |= 0x40;
            }
            if (game == 1) {
                f |= 0x40000;
            }
            if (game == 0 && onBreak && scratch) {
                f |= 0x8000;
            }
        } else if (!ownPot && (f & (0x8 | 0x1)) == 0) {
            // Without a pot of its own the turn passes; a won frame or a new rack keeps it.
            f |= 0x2;
        }
        return f;
    }

    // The computer player. Its profile is params row levelSelect[currentSide] (resource 79,
    // 14 columns a row): 1 the power of a break from a placed cue ball, 3 and 4 the lowest and
    // highest power of the first break, 9 and 10 where that placed cue ball goes, 12 and 13
    // whether it looks for bank shots (bankShots) and for shots through a second ball
    // (comboShots). The machine ends (-1) with the shot set up in the fields the player's shot
    // uses: aimDirection, shotPower and vec (the spin offset, left at 0). Its states are those
    // of the 176-wide canvas's step machine: 0 the break or the start of the search, 1 the
    // search for pots, 3 the search for a safe hit on one of its own balls, 5 the choice, 6 the
    // aim. Event 0 enters a state, event 1 steps it; flag lets a step move on to the next state.
    // Run it with startComputerTurn and then stepComputerTurn once a frame until it returns
    // true, or with playComputerTurn at once.
    public static void handleComputer(int state, int event, boolean flag) {
        int[] profile = GameAssets.params;
        int row = GameAssets.levelSelect[GameAssets.currentSide] * 14;
        Actor cue = GameAssets.cueBall;
        switch (state) {
            case 0:
                if (event == 1) {
                    if (flag) {
                        if (GameAssets.canAct && GameAssets.turnOpen) {
                            computerTo(1);
                        } else {
                            computerTo(-1);
                        }
                    }
                } else if (event == 0) {
                    if (!GameAssets.canAct) {
                        // The first break of the rack (canAct is false from startRack until
                        // a shot is played): straight up the table. Columns 3 and 4 are
                        // bounds in 14-bit fixed point, turned into whole percent before the
                        // random pick and back afterwards: 8192 * 100 >> 14 = 50, and a pick
                        // of 75 gives 16384 * 75 / 100 = 12288.
                        GameAssets.assignVector(GameAssets.aimDirection, 0, 16384);
                        int low = profile[row + 3] * 100 >> 14;
                        int high = profile[row + 4] * 100 >> 14;
                        // randomInt needs a bound above 0 to stay in range.
                        GameAssets.shotPower = 16384 * ((high > low ? GameAssets.randomInt(high - low) : 0) + low) / 100;
                    } else if (!GameAssets.turnOpen) {
                        // A break again with the ball in hand behind the line (turnOpen false):
                        // in game 1 anywhere in the D, else on the profile's spot, aimed at the
                        // front of the rack (resetBoard's aim point).
                        if (GameAssets.difficulty == 1) {
                            cueToRandomSpot();
                        } else {
                            cue.setPosition(profile[row + 9], profile[row + 10]);
                        }
                        GameAssets.assignVector(GameAssets.aimDirection, 737280 - cue.posX, -720896 - cue.posY);
                        GameAssets.shotPower = GameAssets.adjustPower(profile[row + 1]);
                    } else if (GameAssets.hintsDisabled && GameAssets.difficulty == 1 && computerRespotted) {
                        cueToRandomSpot();
                    }

                    GameAssets.findPocketShots();
                    GameAssets.mode = 0;
                    GameAssets.anyBall = false;
                    GameAssets.aimIndex = 0;
                }
                break;

            case 1:
                if (event == 1) {
                    GameAssets.searchSteps(2);
                    noteBest();
                    if (flag) {
                        if (GameAssets.difficulty != 1 && GameAssets.hintsDisabled) {
                            // The ball in hand anywhere: once the direct shots are tried, the cue
                            // ball is put behind each ball of the aim list in turn (advanceAim)
                            // until a shot is good enough.
                            if (GameAssets.searchStage >= 2 || GameAssets.bestRating >= 8192
                                    || GameAssets.shotCount >= 60 || GameAssets.candidateCount >= 6) {
                                // Java binds && before ||, so this reads (aimIndex != -1 &&
                                // bestRating < 8192) || aimIndex == 0. An aimIndex of 0 tries
                                // the first spot even once bestRating has reached 8192.
                                if (GameAssets.aimIndex != -1 && GameAssets.bestRating < 8192 || GameAssets.aimIndex == 0) {
                                    GameAssets.advanceAim();
                                    if (GameAssets.aimIndex != -1) {
                                        GameAssets.aimIndex++;
                                        GameAssets.tryCueShots(1, false);
                                        noteBest();
                                        return;
                                    }
                                } else {
                                    computerTo(5);
                                }
                            }
                        } else if (GameAssets.searchStage >= 9 || GameAssets.bestRating >= 8192
                                || GameAssets.shotCount >= 60 || GameAssets.candidateCount >= 6) {
                            computerTo(5);
                        }
                    }
                } else if (event == 0) {
                    computerPhase = 0;
                    // mode picks which of columns 12 and 13 are overridden: 1 forces the
                    // combination shots, 2 forces the bank shots, and other values take both
                    // from the profile. State 5 raises mode up to 3 and re-enters this state.
                    if (GameAssets.mode == 1) {
                        GameAssets.bankShots = profile[row + 12] != 0;
                        GameAssets.comboShots = true;
                    } else if (GameAssets.mode == 2) {
                        GameAssets.bankShots = true;
                        GameAssets.comboShots = profile[row + 13] != 0;
                    } else {
                        GameAssets.bankShots = profile[row + 12] != 0;
                        GameAssets.comboShots = profile[row + 13] != 0;
                    }

                    GameAssets.candidateCount = 0;
                    // shotCount starts one past the roots, which shotRanges[0] spans.
                    GameAssets.shotCount = GameAssets.shotRanges[0][1] + 1;
                    GameAssets.searchStage = 0;
                    GameAssets.stageStep = 0;
                    GameAssets.bestCandidate = -1;
                    GameAssets.bestRating = 0;
                    bestSeen = -1;

                    for (int i = 1; i < 5; i++) {
                        GameAssets.shotRanges[i][0] = 0;
                        GameAssets.shotRanges[i][1] = 0;
                    }

                    Actor.saveShadows();
                    GameAssets.currentBall = Actor.vehicleHead;
                }
                break;

            case 3:
                if (event == 1) {
                    GameAssets.tryCueShots(1, false);
                    noteBest();
                    if (flag) {
                        computerTo(5);
                    }
                } else if (event == 0) {
                    computerPhase = 1;
                    GameAssets.candidateCount = 0;
                    GameAssets.shotCount = GameAssets.shotRanges[0][1] + 1;
                    GameAssets.shotRanges[1][0] = GameAssets.shotCount;
                    Actor.saveShadows();
                    if (GameAssets.hintsDisabled) {
                        // With the ball in hand the safe hit is played from the start spot
                        // (prepareShot()'s).
                        cue.setPosition(737280, -1949696);
                    }

                    for (Actor ball = Actor.vehicleHead; ball != null; ball = ball.next) {
                        if (!ball.removed) {
                            int number = ball.slot;
                            // masks holds four bit masks per side, one bit per ball number.
                            if ((GameAssets.masks[(GameAssets.currentSide << 2) + 0] & 1 << number) != 0) {
                                int[] point;
                                // The negative factor turns the cue-to-ball direction back
                                // toward the cue ball. 106496 is 6.5 in the 14-bit scale.
                                GameAssets.normalizeVector(point = GameAssets.newVector(ball.posX - cue.posX, ball.posY - cue.posY));
                                GameAssets.scaleVector(point, -106496);
                                point[0] = ball.posX + point[0];
                                point[1] = ball.posY + point[1];

                                int[] root = new int[] {16384, 0, 3276, 16384};
                                GameAssets.storeAction(ball, point, null, root, null);
                            }
                        }
                    }

                    // If shotCount is still at its start value, the loop added nothing and the
                    // range is cleared. Otherwise shotRanges[1] spans from that start to
                    // shotCount - 1.
                    if (GameAssets.shotRanges[1][0] == GameAssets.shotCount) {
                        GameAssets.shotRanges[1][0] = 0;
                        GameAssets.shotRanges[1][1] = 0;
                    } else {
                        GameAssets.shotRanges[1][1] = GameAssets.shotCount - 1;
                    }

                    GameAssets.bestRating = 0;
                }
                break;

            case 5:
                if (event == 1) {
                    GameAssets.counter = GameAssets.bestCandidate;
                    if (flag) {
                        if (GameAssets.counter < 0 && GameAssets.mode < 3 && computerPhase == 1) {
                            if (GameAssets.difficulty == 2) {
                                // Game 2: the roots become the ball to hit first and the points
                                // around it, and any ball may be sent at them.
                                GameAssets.findBallShots(GameAssets.colorMode);
                                // anyBall stays false when the ball to hit first is the 9.
                                GameAssets.anyBall = GameAssets.colorMode != 9;
                            }
                            GameAssets.mode++;
                            computerTo(1);
                        } else if (GameAssets.counter < 0 && computerPhase != 1) {
                            if (GameAssets.difficulty == 1 && !computerRespotted && GameAssets.turnOpen && GameAssets.hintsDisabled) {
                                computerRespotted = true;
                                cueToRandomSpot();
                                GameAssets.findPocketShots();
                                computerTo(1);
                            } else {
                                GameAssets.anyBall = false;
                                computerTo(3);
                            }
                        } else {
                            computerTo(6);
                        }
                    }
                }
                break;

            case 6:
                if (event == 1) {
                    if (flag) {
                        computerTo(-1);
                    }
                } else if (event == 0) {
                    // With no candidate, aim at the first ball on the table whose bit is set in
                    // mask 1 in game 2, or in mask 0 otherwise. 12288 is 0.75 in the 14-bit
                    // scale, and the return skips prepareShot.
                    if (GameAssets.counter < 0) {
                        for (Actor ball = Actor.vehicleHead; ball != null; ball = ball.next) {
                            if (!ball.removed) {
                                int number = ball.slot;
                                if (GameAssets.difficulty == 2 ? (GameAssets.masks[(GameAssets.currentSide << 2) + 1] & 1 << number) != 0
                                        : (GameAssets.masks[(GameAssets.currentSide << 2) + 0] & 1 << number) != 0) {
                                    GameAssets.assignVector(GameAssets.aimDirection, ball.posX - cue.posX, ball.posY - cue.posY);
                                    break;
                                }
                            }
                        }

                        GameAssets.shotPower = 12288;
                        return;
                    }

                    cue.setPosition(bestCueX, bestCueY);
                    GameAssets.prepareShot(GameAssets.counter);
                }
                break;

            default:
                break;
        }
    }

    // A transition sends event 2 to the state being left, stores the new one and sends it event 0.
    private static void computerTo(int state) {
        handleComputer(computerStates[computerTop], 2, false);
        computerStates[computerTop] = state;
        handleComputer(state, 0, false);
    }

    // Puts the cue ball on a random spot in the D (game 1's ball in hand behind the line).
    private static void cueToRandomSpot() {
        int[] spot = GameAssets.newVector(0, 0);
        GameAssets.randomizeSpot(spot);
        GameAssets.cueBall.setPosition(spot[0], spot[1]);
    }

    // Keeps the cue ball's place whenever the search finds a better candidate.
    private static void noteBest() {
        if (GameAssets.bestCandidate >= 0 && GameAssets.bestCandidate != bestSeen) {
            bestSeen = GameAssets.bestCandidate;
            bestCueX = GameAssets.cueBall.posX;
            bestCueY = GameAssets.cueBall.posY;
        }
    }

    // Starts the computer's turn at state 0 (a break is set up at once).
    public static void startComputerTurn() {
        computerRespotted = false;
        computerTop = 0;
        computerStates[0] = 0;
        handleComputer(0, 0, false);
    }

    // One step of the computer's turn, e.g. once a frame; true once it has ended and the shot
    // is set up. The search's rated chains are cleared from the collision list then, so that a
    // real shot's pairs start at 0.
    public static boolean stepComputerTurn() {
        if (computerStates[computerTop] != -1) {
            handleComputer(computerStates[computerTop], 1, true);
        }
        if (computerStates[computerTop] == -1) {
            GameAssets.collisionCount = 0;
            return true;
        }
        return false;
    }

    // The computer's whole turn at once.
    public static void playComputerTurn() {
        startComputerTurn();
        while (!stepComputerTurn()) {
        }
    }
}
