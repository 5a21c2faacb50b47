import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameAssets {
    public static int scratchValue;
    private static int[] tempValues;
    private static int internalCounter = 0;
    private static Sprite cachedSprite;
    public static byte lineHeight;
    public static byte[] dataBuffer;
    public static int auxIndex;
    public static int[] valueTable = null;
    public static int pendingCount;
    public static int pendingTotal;
    public static int[] valuePair = new int[2];
    public static Actor mainActor;
    public static int[] slotValues = new int[18];
    public static int modeValue;
    public static boolean enabled = true;
    public static boolean requested = false;
    public static boolean activeFlag;
    public static byte menuChoice;
    public static int selectedEntry;
    public static boolean turnActive;
    public static boolean keepCueBallPosition;
    public static boolean animating;
    public static Actor focusActor;
    public static byte kind;
    public static int offsetX;
    public static int width;
    public static boolean inputLocked;
    public static int[][][] loadTables;
    public static boolean[] groupLoaded;
    public static int loadGroup;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadPhase;
    public static int loadedItemCount;
    public static int loadItem;
    public static int loadStep;
    public static boolean optionFlag;
    public static byte[] levelData;
    public static byte[] entryData;
    public static byte gameMode;
    public static int matchType;
    public static int gameType;
    public static int ruleSet;
    public static int screenId;
    public static int posX;
    public static boolean detailShown;
    public static int selectedSlot;
    public static String[] textLines;
    public static int[] tableOffsets = {0, 65536, 131072, 196608, 262144, 327680, 393216};
    public static boolean resetPending;
    public static boolean bonusFlag;
    public static boolean freePlay;
    public static byte byteFlag;
    public static boolean eventFlag;
    public static boolean hintsDisabled;
    public static int[] aimVector = createVector(0, 0);
    public static boolean easyAssist;
    public static boolean guideAssist;
    public static int shotCount;
    public static int foulCount;
    public static Actor cueStick;
    public static Actor cueBall;
    public static Actor aimTarget;
    public static Sprite[] sprites = new Sprite[50];
    public static Sprite overlaySprite;
    public static Sprite[] playerSprites;
    public static Sprite[] playerStatusSprites;
    public static Sprite[] cardSprites = new Sprite[7];
    public static Sprite highlightSprite;
    public static Sprite[] playerNameSprites;
    public static Sprite[] menuItemSprites = new Sprite[3];
    public static Sprite resultSprite;
    public static Sprite messageSprite;
    public static Sprite panelSprite;
    public static boolean winPending;
    public static boolean lossPending;
    public static Sprite[] textSprites = new Sprite[12];
    public static int menuItemCount;
    public static boolean dirty;
    public static int menuIndex;
    public static Sprite menuCursor;
    public static Sprite frameSprite;
    public static boolean updated;
    public static int[] viewRect = new int[4];
    public static int alignment;
    public static int turnTimer;
    public static int highlightColor;
    public static int comboCount;
    public static int stageIndex;
    public static int bonusScore;
    public static int bonusCount;
    public static int targetCount;
    public static boolean challengeFlag;
    public static boolean playerReady;
    public static boolean adviceShown;
    public static int[][] stageTable;
    public static int unlockedMask = 1;
    public static int defaultCount = 7;
    public static int[] playerControl = new int[2];
    public static String[] playerNames = new String[2];
    public static int currentPlayer;
    public static int opponentIndex;
    public static boolean openingShot;
    public static boolean shotInProgress;
    public static boolean newRack;
    public static boolean menuReturn;
    public static int delay;
    public static int[] playerCards = new int[2];
    public static Actor pointerActor;
    public static Actor[] balls = new Actor[16];
    public static Sprite hintSprite;
    public static Sprite menuFrameSprite;
    public static boolean hintVisible;
    public static boolean hintActive;
    public static boolean visible;
    public static int turnTime;
    public static boolean pending;
    public static int activeSide;
    /**
     * This runs during static initialisation, when currentPlayer is still 0, so it starts at 37.
     */
    public static int barOffset = 37 - currentPlayer * 37;
    public static int barShift;
    public static Sprite[] effectSprites = new Sprite[1];
    public static Sprite activeEffect;
    public static int effectIndex;
    public static int effectAnimation;
    public static int effectDuration;
    public static boolean effectLooping;
    public static String[] resultLines = new String[5];
    public static Image markerImage;
    public static String infoText;
    public static String infoTitle;
    public static boolean[] statusAnnouncePending = new boolean[2];
    public static int[] keyMap = new int[8];
    public static int[][] slotInfo = new int[3][6];
    public static Graphics screenGraphics;

    public static void setupVersusScreen() {
        // playerControl -1 marks a human-controlled side. With two players the bar starts at
        // offset 0; against a human opponent it starts at 37.
        if (playerControl[1] != -1) {
            activeSide = 1;
            currentPlayer = 0;
            barOffset = 0;
            barShift = 0;
        } else {
            activeSide = 0;
            currentPlayer = 0;
            barOffset = 37;
            barShift = 0;
        }
        playerNameSprites[0].configure(39, 7, 97, -99, -99, -99, -99, 2, false);
        playerNameSprites[0].refresh();
        // Right-side texts are right-aligned by hand: they end 7 pixels short of the 128-pixel
        // screen width.
        playerNameSprites[1].configure(39, 128 - measureText(playerNames[1]) - 7, 97, -99, -99, -99, -99, 2, false);
        playerNameSprites[1].refresh();
        String leftLabel = getString(4718612);
        textSprites[0] = allocSprite(leftLabel);
        textSprites[0].configure(39, 7, 43, -99, -99, -99, -99, 2, false);
        textSprites[0].refresh();
        // The right label depends on whether side 1 is human or not.
        String rightLabel = getString(playerControl[1] == -1 ? 4718613 : 4325402);
        textSprites[1] = allocSprite(rightLabel);
        textSprites[1].configure(39, 128 - measureText(rightLabel) - 7, 43, -99, -99, -99, -99, 2, false);
        textSprites[1].refresh();
        highlightSprite.frame = 0;
        highlightSprite.mode = 0;
        highlightSprite.refresh();
        int leftCard = playerCards[0];
        // The two player cards are drawn at x 7 and x 99 on the same row. The flag passed to
        // setCardVisible is true only for the right card.
        cardSprites[leftCard].configure(cardSprites[leftCard].style, 7, 91, -99, 0, -99, -99, 2, false);
        setCardVisible(false, leftCard);
        cardSprites[leftCard].refresh();
        int rightCard = playerCards[1];
        cardSprites[rightCard].configure(cardSprites[rightCard].style, 99, 91, -99, 0, -99, -99, 2, false);
        setCardVisible(true, rightCard);
        cardSprites[rightCard].refresh();
    }

    public static void createFrameSprite() {
        frameSprite = new Sprite();
        frameSprite.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
        viewRect[0] = 0;
        viewRect[1] = 80;
        viewRect[2] = 128;
        viewRect[3] = 40;
        frameSprite.refresh();
    }

    public static void setupMenu() {
        menuItemCount = 2;
        menuIndex = 1;
        if ((screenId == 4456448 || screenId == 4456452) && (gameType == 0 || gameType == 9 || gameType == 1 || matchType == 5 || gameMode == 3)) {
            menuIndex = 0;
        }
        int firstLabel;
        int secondLabel;
        if (screenId == 4456458) {
            firstLabel = 4718607;
            secondLabel = 4718608;
        } else if (screenId == 4456460) {
            if (cardSprites[playerCards[1]] != null) {
                cardSprites[playerCards[1]].visible = true;
            }
            if (cardSprites[playerCards[0]] != null) {
                cardSprites[playerCards[0]].visible = true;
            }
            firstLabel = 4718609;
            secondLabel = 4718610;
        } else {
            firstLabel = 4718600;
            secondLabel = 4718599;
        }
        int extraOffset = 0;
        // These screens get a third menu entry above the other two
        if (screenId == 4456454 || screenId == 4456455 || screenId == 4456458 || screenId == 4456459) {
            menuItemCount = 3;
            setSpriteLabel(menuItemSprites[2], getString(4325392));
            // Items are stacked upward from the bottom of the menu frame in 9-pixel rows. The
            // third entry takes the lowest row, and the other two move up by 9.
            menuItemSprites[2].configure(39, 64, menuFrameSprite.y + menuFrameSprite.animation - 9 - 3 + 0, -99, -99, 1, 8, 2, true);
            menuItemSprites[2].refresh();
            extraOffset = 9;
        }
        setSpriteLabel(menuItemSprites[1], getString(firstLabel));
        menuItemSprites[1].configure(39, 64, menuFrameSprite.y + menuFrameSprite.animation - 9 - 3 - extraOffset + 0, -99, -99, 1, 8, 2, true);
        menuItemSprites[1].refresh();
        setSpriteLabel(menuItemSprites[0], getString(secondLabel));
        menuItemSprites[0].configure(39, 64, menuFrameSprite.y + menuFrameSprite.animation - 18 - 3 - extraOffset + 0 + 0, -99, -99, 1, 8, 2, true);
        menuItemSprites[0].refresh();
        // The cursor sits one pixel below the selected item. Item 0 is the top row, and menuIndex
        // starts at 1 unless one of the listed modes sets it to 0.
        menuCursor.y = menuItemSprites[menuIndex].y + 1;
        menuCursor.visible = true;
        menuCursor.refresh();
    }

    public static void updateMenuSelection() {
        if (screenId == 4456458) {
            int firstLabel = 4718607;
            int secondLabel = 4718608;
        } else if (screenId == 4456460) {
            int firstLabel = 4718609;
            int secondLabel = 4718610;
        } else {
            int firstLabel = 4718600;
            int secondLabel = 4718599;
        }
        int step = 0;
        // These key masks pick "next" (+1) and "previous" (-1). When no mapped key is pressed, the
        // selection stays the same.
        if ((Input.pressedKeys & 0x180140) != 0) {
            step = 1;
        } else if ((Input.pressedKeys & 0x60014) != 0) {
            step = -1;
        }
        if (step != 0) {
            // The cursor is erased at its old place, and both the old and the new item are marked
            // dirty so they get redrawn.
            menuCursor.erase(screenGraphics, 0, 0);
            menuItemSprites[menuIndex].dirty = true;
            // Adding menuItemCount before the modulo keeps the index from going negative. For
            // example, with 3 items, moving up from 0 gives (0 - 1 + 3) % 3 = 2.
            menuIndex = (menuIndex + step + menuItemCount) % menuItemCount;
            menuCursor.y = menuItemSprites[menuIndex].y + 1;
            menuCursor.dirty = true;
            menuItemSprites[menuIndex].dirty = true;
        }
    }

    public static void resetBalls() {
        if (balls != null) {
            for (int i = 0; i < 16; i++) {
                balls[i].state = 0;
                assignVector(balls[i].velocity, 0, 0);
                assignVector(balls[i].acceleration, 0, 0);
                balls[i].spin = 0;
                balls[i].rotationX = 0;
                balls[i].rotationY = 0;
            }
        }
    }

    public static void setupCardScreen() {
        menuItemCount = 7;
        menuIndex = 0;
        // This skips to the first available card. If none is available, menuIndex ends at 7, which
        // is past cardSprites, and the refresh below would fail.
        while (!isSlotEnabled(menuIndex) && menuIndex < 7) {
            menuIndex++;
        }
        panelSprite.setPosition(3, 46);
        panelSprite.refresh();
        // Every card is placed at the same spot; only the selected card is refreshed afterwards.
        for (int i = 6; i >= 0; i--) {
            cardSprites[i].setPosition(89, 84);
            cardSprites[i].setAnimation(isSlotEnabled(i) ? 0 : 0);
            setCardVisible(false, i);
        }
        cardSprites[menuIndex].refresh();
        if (playerControl[currentPlayer] == -1) {
            if (matchType == 2) {
                // In match type 2 the prompt names the human player on the left, then a '|'
                // separator, then the common text.
                textSprites[1] = allocSprite(new StringBuffer().append(getString(currentPlayer == 0 ? 4718612 : 4718613)).append("|")
                        .append(getString(4128784)).toString());
                textSprites[1].setPosition(64, 2);
            } else {
                textSprites[1] = allocSprite(getString(4128784));
                textSprites[1].setPosition(64, 12);
            }
        } else {
            textSprites[1] = allocSprite(getString(4128785));
            textSprites[1].setPosition(64, 12);
        }
        textSprites[1].alignment = 1;
        // The card name and description ids are consecutive, offset from their base by the card
        // index.
        textSprites[0] = allocSprite(getString(4128768 + menuIndex));
        textSprites[0].setPosition(5, 90);
        textSprites[2] = allocSprite(getString(4128786));
        textSprites[2].setPosition(6, 35);
        textSprites[3] = allocSprite(getString(4128787));
        textSprites[3].setPosition(6, 131);
        String caption = getString(4128776);
        String description = getString(4128777 + menuIndex);
        textSprites[4] = allocSprite(caption);
        textSprites[4].setPosition(69, 90);
        textSprites[5] = allocSprite(description);
        // The description goes one text line below the caption.
        textSprites[5].setPosition(69, 90 + lineHeight);
        for (int i = 0; i < 6; i++) {
            textSprites[i].style = 39;
            textSprites[i].visible = true;
            textSprites[i].refresh();
        }
    }

    public static void prepareShot() {
        turnActive = false;
        pointerActor.sprite.refresh();
        pointerActor.sprite.visible = false;
        setButtons(-1, 4718602);
        cueStick.sprite.animation = 0;
        cueBall.active = false;
        cueBall.target = null;
        cueBall.selected = false;
        cueBall.rotationX = 0;
        cueBall.rotationY = 0;
        cueBall.sprite.setAnimation(2);
        cueBall.sprite.setFrame(2);
        cueBall.sprite.refresh();
        cueBall.status = 3;
        // In free play after the opening shot, the ball keeps its place and a reset and repaint
        // are requested. Otherwise the ball goes back to its start point unless
        // keepCueBallPosition is set.
        if (freePlay && !openingShot) {
            cueStick.sprite.reset();
            resetPending = true;
            setNeedsUpdate(true);
        } else if (!keepCueBallPosition) {
            // These are fixed-point coordinates.
            cueBall.posX = 737280;
            cueBall.posY = -1949696;
        }
        turnTimer = turnTime;
        highlightColor = 16777215;
    }

    public static void showResultLines() {
        for (int i = 0; i < resultLines.length; i++) {
            if (resultLines[i] != null) {
                textSprites[i] = allocSprite(resultLines[i]);
                textSprites[i].style = 39;
                // Result lines are centred at x 64 and spaced 14 pixels apart. Null lines leave
                // their text sprite slot unchanged.
                textSprites[i].setPosition(64, 103 + i * 14);
                textSprites[i].alignment = 1;
                textSprites[i].visible = true;
                textSprites[i].refresh();
            }
        }
    }

    public static void showEffect() {
        setNeedsUpdate(true);
        // effectIndex -1 means no effect sprite or sound; the result lines and the hidden card are
        // still applied.
        if (effectIndex != -1) {
            GameCanvas.playSound(67 + effectIndex);
            activeEffect = effectSprites[effectIndex];
            activeEffect.setAnimation(effectAnimation);
            activeEffect.setLooping(effectLooping);
            activeEffect.refresh();
        }
        effectDuration = 1500;
        showResultLines();
        switch (effectIndex) {
            case 0:
                // The current player's card sprite is hidden after this anyway.
                cardSprites[playerCards[currentPlayer]].animation = 0;
                break;
            default:
                break;
        }
        cardSprites[playerCards[currentPlayer]].visible = false;
    }

    public static void showHint() {
        moveAim(0, 0);
        hintSprite.refresh();
        cueStick.sprite.visible = true;
        hintVisible = true;
        hintActive = true;
        if (gameMode == 56 && !hintsDisabled) {
            if (stageIndex == 1) {
                enqueueMessage(4915208, hintSprite.isFinished() ? 2 : 1);
            } else if (stageIndex == 2) {
                enqueueMessage(4980738, hintSprite.isFinished() ? 2 : 1);
            }
        }
    }

    public static void finishWin() {
        applyCardBonus(selectedSlot, matchType);
        resetTopLetterboxEffect();
        syncMessageQueue();
        cueStick.sprite.reset();
        winPending = false;
        setTimerDeadline(3000L);
        GameCanvas.playSound(91);
        resultSprite.refresh();
        resultSprite.animation = 2;
    }

    public static void finishLoss() {
        resetTopLetterboxEffect();
        syncMessageQueue();
        cueStick.sprite.reset();
        lossPending = false;
        setTimerDeadline(3000L);
        GameCanvas.playSound(91);
        resultSprite.refresh();
        resultSprite.animation = 0;
    }

    public static void startRack() {
        newRack = true;
        overlaySprite.reset();
        playerSprites[opponentIndex].reset();
        gameMode = 3;
        applyLayout(109);
        resetLevel();
        resetTopLetterboxEffect();
        assignVector(aimVector, 0, 0);
        hintsDisabled = false;
        shotInProgress = false;
        openingShot = true;
        aimTarget.moveTo(0, 0);
        setNeedsUpdate(true);
        cueStick.sprite.refresh();
        cueStick.sprite.animation = 1;
        cueStick.update();
        comboCount = 0;
        setButtons(-1, 4718602);
        shotCount = 0;
        foulCount = 0;
        cardSprites[playerCards[currentPlayer]].setAnimation(0);
        if (playerControl[1] != -1) {
            // The opening message for side 1's card is picked by adding that card's table offset
            // to a base id. Each card is 65536 apart.
            enqueueMessage(3670016 + tableOffsets[playerCards[1]], 1);
        }
    }

    public static void startStage() {
        currentPlayer = 0;
        // Game type 9 and card 5 both make player 0 load card 0. Player 1 always gets card 5.
        if (gameType != 9 && playerCards[0] != 5) {
            selectIndex(playerCards[0]);
        } else {
            selectIndex(0);
        }
        currentPlayer = 1;
        selectIndex(5);
        initStagePlayers();
        applyLayout(stageTable[stageIndex][0]);
        loadRenderTables();
        // Assist features turn off as the stage index rises: easy assist only on stage 0, guide
        // assist on stages 0 and 1.
        easyAssist = stageIndex < 1;
        guideAssist = stageIndex < 2;
        // Stage indexes above 4 keep whatever targetCount was set before.
        switch (stageIndex) {
            case 0:
            case 1:
                targetCount = 3;
                break;
            case 2:
            case 3:
                targetCount = 9;
                break;
            case 4:
                targetCount = 2;
                break;
            default:
                break;
        }
        bonusScore = 0;
        bonusCount = 0;
        openingShot = true;
        ruleSet = 21;
        matchType = 5;
        gameMode = 56;
        playerControl[0] = -1;
        playerControl[1] = 0;
        currentPlayer = 0;
        opponentIndex = 1;
        challengeFlag = false;
        adviceShown = false;
        freePlay = false;
        shotCount = 0;
        foulCount = 0;
        resetLevel();
        resetTopLetterboxEffect();
        setNeedsUpdate(true);
        enqueueMessage(4653084 + stageIndex, 0);
        if (gameType == 9) {
            setButtons(4718597, 4718602);
        } else {
            setButtons(-1, 4718602);
            if (stageIndex == 0) {
                enqueueMessage(4915200, 1);
            }
        }
        enqueueMessage(stageTable[stageIndex][1], 1);
    }

    // Runs one step of the staged resource loading and draws the progress bar
    public static void updateLoading() {
        switch (loadStep) {
            case 0:
                loadProgress += loadResources(500);
                // In step 0 the call's result is added before the test, so the step only moves on
                // when the running total comes out to exactly -1.
                if (loadProgress == -1) {
                    loadStep++;
                }
                break;
            case 1:
                ensureInitialized();
                loadStep++;
                break;
            case 2:
                initSlot(loadGroup);
                loadStep++;
                break;
            case 3:
                {
                    // A result of -1 means this batch is done; the count of requests still unread
                    // is added in its place, and item loading starts at phase 3, item 0.
                    int loaded = loadResources(500);
                    if (loaded == -1) {
                        loadProgress += getPendingLoads();
                        loadPhase = 3;
                        loadItem = 0;
                        loadStep++;
                        break;
                    }
                    loadProgress += loaded;
                    break;
                }
            case 4:
                // Items are only loaded while the group is not yet marked loaded; for a group
                // already marked, this step does nothing.
                if (!isActive(loadGroup)) {
                    switch (loadPhase) {
                        case 3:
                            processEntry(loadPhase, loadGroup, loadItem);
                            break;
                        case 4:
                            if (hasEntry(loadPhase, loadGroup, loadItem)) {
                                releaseEntry(loadTables[loadPhase][loadGroup][loadItem]);
                            }
                            break;
                        default:
                            touchEntry(loadPhase, loadGroup, loadItem);
                            break;
                    }
                    loadItem++;
                    loadProgress++;
                    // When the next index has no entry, the phase moves on; phase 5 is the last,
                    // and reaching it marks the group as loaded.
                    if (!hasEntry(loadPhase, loadGroup, loadItem)) {
                        loadPhase++;
                        // This adds one less than the number of items just handled. For example,
                        // finishing a phase after items 0 to 3 leaves loadItem at 4 and adds 3.
                        loadedItemCount += loadItem - 1;
                        loadItem = 0;
                    }
                    if (!isActive(loadGroup)) {
                        if (loadPhase == 5) {
                            loadStep++;
                            groupLoaded[loadGroup] = true;
                        }
                        break;
                    }
                    // If the group is marked loaded after an item, the step moves past 4 and item
                    // loading stops here.
                    loadStep++;
                }
                break;
            default:
                break;
        }
        if (loadStep >= 3) {
            // The bar is 34 pixels wide when loadProgress equals loadTotal. For example, 50 of 200
            // gives 8 pixels. loadTotal must not be zero once step 3 is reached.
            int barWidth = 34 * loadProgress / loadTotal;
            // The clip is reset to the full 128 by 160 screen so that an earlier clip cannot cut
            // off the bar.
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(16724787);
            screenGraphics.drawRect(46, 97, 36, 6);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(47, 98, barWidth, 5);
        }
    }

    public static void updateSlotSelection() {
        int previousIndex = menuIndex;
        boolean previousShown = detailShown;
        if (isKeyHeld(131076)) {
            if (--menuIndex < 0) {
                menuIndex = 2;
            }
            detailShown = false;
        } else if (isKeyHeld(1048832)) {
            if (++menuIndex > 2) {
                menuIndex = 0;
            }
            detailShown = false;
        } else if ((Input.pressedKeys & 0x40010) != 0 && detailShown) {
            detailShown = false;
        } else if ((Input.pressedKeys & 0x80040) != 0 && !isCardEmpty(menuIndex) && !detailShown) {
            detailShown = true;
        }
        // Slots with status 3 or 4 always show their details, unless the slot is empty, which the
        // next check enforces.
        if ((slotInfo[menuIndex][0] == 4 || slotInfo[menuIndex][0] == 3) && !detailShown) {
            detailShown = true;
        }
        if (detailShown && isCardEmpty(menuIndex)) {
            detailShown = false;
        }
        // The old slot area is cleared only when the selection or detail state changed; the
        // current slot is redrawn every call.
        if (menuIndex != previousIndex || detailShown != previousShown) {
            drawCard(screenGraphics, previousIndex);
        }
        drawCardFrame(screenGraphics, menuIndex, detailShown, true);
    }

    public static void updateEntryDisplay() {
        // Entries are 24 bytes each, and the first int of an entry is read.
        int offset = selectedEntry * 24;
        int entryValue = readInt(entryData, offset);
        textSprites[5].frame = 0;
        textSprites[3].highlighted = false;
        textSprites[4].highlighted = false;
        if (menuIndex == 0) {
            textSprites[3].highlighted = true;
        } else if (menuIndex == 1) {
            textSprites[4].highlighted = true;
        } else if (menuIndex == 2) {
            textSprites[5].frame = 1;
            try {
                // Selecting item 2 stalls the calling thread for 350 ms.
                Thread.sleep(350L);
            } catch (Exception ignored) {}
        }
        textSprites[5].dirty = true;
        textSprites[4].dirty = true;
        textSprites[3].dirty = true;
        textSprites[5].alignment = entryValue;
        // An entry is highlighted when its bit is not in unlockedMask. Bit 0 starts unlocked.
        textSprites[5].highlighted = (1 << selectedEntry & unlockedMask) == 0;
    }

    public static void announcePlayerStatus() {
        // Announcements happen for either player in match type 2, and otherwise only for player 0.
        // Each pending flag is cleared once it is used.
        if (matchType == 2 && statusAnnouncePending[currentPlayer] || currentPlayer == 0 && statusAnnouncePending[0]) {
            statusAnnouncePending[currentPlayer] = false;
            switch (playerStatusSprites[currentPlayer].frame) {
                case 1:
                    enqueueMessage(4325419, 0);
                    break;
                case 3:
                    enqueueMessage(ruleSet == 1 ? 4325418 : 4325421, 0);
                    break;
                case 11:
                    enqueueMessage(4325420, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public static void initKeyMap() {
        // The second half of the table repeats the first four values.
        keyMap[0] = 2;
        keyMap[1] = 512;
        keyMap[2] = 128;
        keyMap[3] = 8;
        keyMap[4] = 2;
        keyMap[5] = 512;
        keyMap[6] = 128;
        keyMap[7] = 8;
    }

    public static void handleMenuChoice() {
        switch (menuChoice) {
            case 0:
                playerReady = true;
                menuReturn = true;
                selectIndex(playerCards[0]);
                StateManager.transition = 2;
                StateManager.setState(75);
                return;
            case 1:
                if (recordScore()) {
                    requestResource(70);
                    loadResources(-1);
                    enqueueMessage(4325425, 0);
                    // Status 4 makes this slot show its details on the slot screen.
                    slotInfo[selectedSlot][0] = 4;
                    StateManager.setState(68);
                    return;
                }
                StateManager.setState(52);
                return;
            default:
                StateManager.goBack();
                return;
        }
    }

    public static void showInfoScreen() {
        requestResource(22);
        loadResources(-1);
        switch (menuChoice) {
            case 0:
                infoTitle = " ";
                infoText = TextUtil.wrap(getString(4194304), 5000);
                break;
            case 1:
                infoTitle = " ";
                infoText = TextUtil.wrap(getString(4194305), 5000);
                Input.reset();
                break;
            case 2:
                {
                    infoTitle = " ";
                    requestResource(55);
                    loadResources(-1);
                    // The version text comes from the MIDlet-Version application property and
                    // replaces the "%s" placeholder.
                    infoText = TextUtil.replace(getString(3604480), "%s", GloftMDPL.instance.getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    // Returns one "%t" for each "%t" found in the last '|'-separated part of the text
    public static String collectTabMarkers(String text) {
        if (text == null) {
            return "";
        }
        // The marker is built from two chars and gives the two-character text "%t".
        String marker = new StringBuffer().append('%').append('t').toString();
        String result = "";
        int length = text.length();
        // The search starts at the last '|' of the whole string; when there is none, lastIndexOf
        // gives -1 and indexOf treats that as 0, so the whole text is scanned.
        for (int index = text.indexOf(marker, text.lastIndexOf(124, length)); index != -1 && index <= length; index = text.indexOf(marker,
                index + 1)) {
            result = new StringBuffer().append(result).append(marker).toString();
        }
        return result;
    }

    public static void setBallsState(boolean show, boolean includeFirst, boolean markDirty, boolean reset) {
        // Index 0 is the first ball; includeFirst false leaves it unchanged.
        for (int i = includeFirst ? 0 : 1; i < 16; i++) {
            balls[i].sprite.visible = show;
            balls[i].sprite.dirty = markDirty;
            if (reset) {
                balls[i].sprite.reset();
            }
        }
    }

    public static void setInputLocked(boolean locked) {
        if (locked) {
            setNeedsUpdate(true);
            inputLocked = true;
        } else {
            inputLocked = false;
        }
    }

    public static void storeBallPositions() {
        // The walk follows the actor chain from the cue ball and stops at the first actor whose
        // index is above 15.
        for (Actor actor = cueBall; actor != null && actor.index <= 15; actor = actor.next) {
            actor.screenPos[0] = actor.sprite.x;
            actor.screenPos[1] = actor.sprite.y;
        }
    }

    // Draws the on-screen balls whose bits are set in the mask, starting from bit 1
    public static void drawBallMarkers(Graphics graphics, int mask, int mode) {
        int bit = 1;
        int remaining = mask;
        for (Actor actor = Actor.firstOnScreen; actor != null; actor = actor.nextOnScreen) {
            // The bit and the remaining mask move together, so the first on-screen actor is tested
            // against bit 1 of the mask, which matches the layout getBallsInView produces.
            bit <<= 1;
            remaining >>= 1;
            if ((remaining & 1) != 0) {
                switch (mode) {
                    case 0:
                        // The 5 by 5 clip is centred on the stored screen position, so the marker
                        // image is drawn only in that small square.
                        graphics.setClip(actor.screenPos[0] - 2, actor.screenPos[1] - 2, 5, 5);
                        drawBackImage(graphics, markerImage);
                        break;
                    case 1:
                        {
                            if (actor.selected) {
                                Actor.drawSelection(actor.sprite.x, actor.sprite.y);
                            }
                            actor.sprite.updateAnimation();
                            int frameIndex = FrameTable.getFrame(actor.sprite.animationSet.frames, actor.sprite.animation, actor.sprite.frame);
                            actor.sprite.draw(frameIndex, graphics);
                            break;
                        }
                    default:
                        break;
                }
            } else if (remaining == 0) {
                return;
            }
        }
    }

    // Bit mask of the on-screen balls lying inside the view rectangle, one bit per ball from bit 1
    public static int getBallsInView() {
        int bit = 1;
        int mask = 0;
        int left = viewRect[0] - 5 - 1;
        int right = viewRect[0] + viewRect[2] + 5 + 2;
        int top = viewRect[1] - 5 - 1;
        int bottom = viewRect[1] + viewRect[3] + 5 + 2;
        for (Actor actor = Actor.firstOnScreen; actor != null; actor = actor.nextOnScreen) {
            bit <<= 1;
            // An actor counts only when it is not both selected and active, and its sprite lies
            // strictly inside the view rectangle grown by about five pixels on each side, a little
            // more to the right and bottom.
            if ((!actor.selected || !actor.active) && actor.sprite.x > left && actor.sprite.x < right && actor.sprite.y > top && actor.sprite.y < bottom) {
                mask |= bit;
            }
        }
        // Bit 0 is never set, because the bit is shifted before the first actor; the mask keeps
        // bits 1 to 16, so a seventeenth on-screen actor or any later one is dropped.
        return mask & 0x1ffff;
    }
}
