/*
 * Builds and runs a results menu on screen 47 and supplies helpers for the screens around it.
 * updateMenuState does one-time setup when actionCode is 0: it draws a dimmed background into an
 * offscreen image and enables or disables screen 47's sprites and opcodes according to difficulty,
 * playMode and several flags. On later calls it reacts to the item the player picked, either
 * handing off to selectNextScreen, returning to screen 500, or swapping between two views. The
 * remaining methods lazily create sprites, fill a paged text list, do fixed-point math and pop two
 * linked queues. All shared state lives in static fields of GameScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic extends GameScreen {

    /**
     * Setup runs only when actionCode is 0. When actionCode is 40, each call returns early until
     * delayTicks reaches 0 and then refreshes scores. Every call that gets past that point
     * reapplies the gameMode 9 decorations, updates the HUD and handles at most one pending
     * selection.
     */
    private static void updateMenuState() {
        if (GameScreen.actionCode == 0)
        {
            GameScreen.isDirty = false;
            GameScreen.drawingOffscreen = true;
            // Render the menu background into the offscreen canvas, then restore the screen graphics
            Graphics gbak = Utils.graphics;
            // Pointing Utils.graphics at the image of canvasViews[0] makes the following draw
            // calls paint into that image instead of the screen. This dereferences canvasViews[0],
            // which selectNextScreen and loadSprites set to null, so it must hold a view again
            // before this setup runs.
            Utils.graphics = GameScreen.altGraphics = GameScreen.canvasViews[0].image.getGraphics();
            updateAllFrames(5);
            updateAllFrames(7);
            GameScreen.gameSettings.draw(Utils.graphics);
            updateAllFrames(49);
            // The translucent fill over the band from y 50, 800 by 370, dims whatever the calls
            // above drew.
            Utils.graphics.setColor(-654311424);
            Utils.fillRect(Utils.graphics, 0, 50, 800, 370);
            // The screen graphics must be restored before drawingOffscreen is cleared; otherwise
            // later on-screen drawing would still land in the offscreen image.
            Utils.graphics = gbak;
            GameScreen.drawingOffscreen = false;
            GameScreen.delay = 0;
            // countTen values 1, 2 and 3 set boostTimer to 15, 10 and 8. Any other value leaves
            // boostTimer as it was.
            if (GameScreen.countTen == 1)
                GameScreen.boostTimer = 15;
            else
            if (GameScreen.countTen == 2)
                GameScreen.boostTimer = 10;
            else
            if (GameScreen.countTen == 3)
                GameScreen.boostTimer = 8;
            GameScreen.updateScores(true);
            // For difficulty 6 or 9, slot 9 is always highlighted. For other difficulties the slot
            // depends on whether carStates for the last event is -1.
            if (GameScreen.difficulty != 6 && GameScreen.difficulty != 9)
            {
                if (GameScreen.carStates[GameScreen.lastEventCode] == -1)
                    highlightSlot(9, false);
                else
                    highlightSlot(10, false);
            } else
                highlightSlot(9, false);
            // screenId has to be 47 before loadLevelObjects, because that call receives
            // GameScreen.screenId.
            GameScreen.screenId = 47;
            adjustRow126(47);
            // eventTableSix is the item list for this screen. The initial cursor is later found by
            // searching it for 6, 94 or 107, so those entries must be present.
            GameScreen.setItems(-1, GameScreen.eventTableSix, GameScreen.eventTableSix.length, true);
            loadLevelObjects(-1, GameScreen.eventTableSix, GameScreen.screenId);
            GameScreen.fireCount = 0;
            GameScreen.selectCursorFrame(1);
            GameScreen.applyOpcodes(47, 40, 50, false);
            GameScreen.applyOpcodes(47, 51, 61, false);
            GameScreen.applyOpcode(47, 87, false);
            GameScreen.applyOpcodes(47, 93, 106, false);
            GameScreen.applyOpcode(47, 22, false);
            GameScreen.applyOpcode(47, 14, false);
            GameScreen.applyOpcode(47, 33, false);
            setSpriteAttr(47, 108, 19, 0);
            GameScreen.setSpriteVisible(47, 107, false);
            GameScreen.setSpriteVisible(47, 94, false);
            GameScreen.setSpriteVisible(47, 95, false);
            // This branch handles ordinary difficulties outside playMode 3. The next branches
            // cover difficulty 7, then playMode 3 with a difficulty other than 6, 7 or 9, and
            // finally difficulty 6 or 9.
            if (GameScreen.difficulty != 6 && GameScreen.difficulty != 9 && GameScreen.difficulty != 7 && GameScreen.playMode != 3)
            {
                GameScreen.kindLimitB = GameScreen.bestKills;
                GameScreen.setSpriteVisible(47, 29, false);
                GameScreen.setSpriteVisible(47, 39, false);
                GameScreen.applyOpcode(47, 18, false);
                GameScreen.applyOpcode(47, 16, false);
                GameScreen.applyOpcode(47, 33, false);
                GameScreen.applyOpcodes(47, 62, 71, false);
                GameScreen.applyOpcodes(47, 72, 85, false);
                // Any of the two flags or playMode 0 zeroes kindLimitB and turns on opcodes 4 and
                // 34 before the value sprite 90 shows is chosen.
                if (GameScreen.flagFifteen || GameScreen.flagFourteen || GameScreen.playMode == 0)
                {
                    GameScreen.kindLimitB = 0;
                    GameScreen.applyOpcode(47, 4, true);
                    GameScreen.applyOpcode(47, 34, true);
                    if (GameScreen.playMode == 0)
                        setSpriteAttr(47, 90, 6, GameScreen.columnIndex);
                    else
                    {
                        if (!GameScreen.flagFourteen)
                        {
                            setSpriteAttr(47, 90, 5, GameScreen.extraH);
                            setSpriteAttr(47, 90, 6, GameScreen.extraI);
                        } else
                            setSpriteAttr(47, 90, 6, GameScreen.displayValue);
                        GameScreen.setSpriteVisible(47, 28, false);
                        GameScreen.applyOpcode(47, 31, false);
                    }
                    // A carStates entry of -1 enables opcode 92. Otherwise 92 is disabled, except
                    // under gameMode 9, where none of the three opcodes is touched.
                    if (GameScreen.carStates[GameScreen.lastEventCode] == -1)
                    {
                        GameScreen.applyOpcode(47, 90, true);
                        GameScreen.applyOpcode(47, 92, true);
                        GameScreen.applyOpcode(47, 91, true);
                    } else
                    if (GameScreen.gameMode != 9)
                    {
                        GameScreen.applyOpcode(47, 90, true);
                        GameScreen.applyOpcode(47, 92, false);
                        GameScreen.applyOpcode(47, 91, true);
                    }
                    playSound(47, 34);
                }
            } else
            if (GameScreen.difficulty == 7)
            {
                GameScreen.kindLimitB = GameScreen.bestKills;
                GameScreen.setSpriteVisible(47, 29, true);
                GameScreen.setSpriteVisible(47, 39, false);
                GameScreen.applyOpcode(47, 18, false);
                GameScreen.applyOpcode(47, 16, false);
                GameScreen.applyOpcode(47, 33, false);
                GameScreen.applyOpcodes(47, 37, 50, false);
                GameScreen.applyOpcodes(47, 63, 71, false);
                GameScreen.applyOpcodes(47, 72, 85, false);
                GameScreen.applyOpcode(47, 89, false);
                GameScreen.applyOpcode(47, 4, false);
            } else
            if (GameScreen.difficulty != 6 && GameScreen.difficulty != 9)
            {
                // This is reached only when playMode is 3 and difficulty is not 6, 7 or 9. The
                // flagTwentySix case below applies only outside playMode 3.
                if (GameScreen.playMode == 3)
                {
                    GameScreen.kindLimitB = 0;
                    GameScreen.footerText = GameScreen.defaultTitle;
                    GameScreen.detailText = GameScreen.defaultSubtitle;
                    setSpriteAttr(GameScreen.screenId, 102, 6, GameScreen.primaryValue);
                    setSpriteAttr(GameScreen.screenId, 103, 6, GameScreen.secondaryValue);
                    GameScreen.applyOpcode(47, 18, false);
                    GameScreen.applyOpcode(47, 16, false);
                    GameScreen.applyOpcode(47, 109, false);
                    GameScreen.applyOpcode(47, 33, false);
                    GameScreen.applyOpcode(47, 91, true);
                    // Opcodes 0 to 92 are switched off and 93 to 106 switched on, so this mode
                    // shows a different set of elements from the other branches.
                    GameScreen.applyOpcodes(47, 0, 36, false);
                    GameScreen.applyOpcodes(47, 37, 92, false);
                    GameScreen.applyOpcodes(47, 93, 106, true);
                    GameScreen.setSpriteVisible(47, 27, false);
                    GameScreen.setSpriteVisible(47, 28, false);
                    GameScreen.setSpriteVisible(47, 29, false);
                    GameScreen.setSpriteVisible(47, 39, false);
                    GameScreen.setSpriteVisible(47, 94, true);
                    GameScreen.setSpriteVisible(47, 95, true);
                    GameScreen.applyOpcode(47, 14, false);
                    // Objects are loaded a second time, after the opcode changes above, and
                    // adjustGroup runs on the result.
                    loadLevelObjects(-1, GameScreen.eventTableSix, GameScreen.screenId);
                    adjustGroup(GameScreen.screenId);
                } else
                if (GameScreen.flagTwentySix)
                {
                    GameScreen.applyOpcode(47, 33, false);
                    GameScreen.applyOpcode(47, 87, true);
                }
            } else
            {
                // For difficulty 6 or 9, kindLimitB comes from kindLimitA instead of bestKills.
                GameScreen.kindLimitB = GameScreen.kindLimitA;
                GameScreen.setSpriteVisible(47, 29, false);
                GameScreen.setSpriteVisible(47, 39, false);
                if (GameScreen.playMode != 6)
                {
                    GameScreen.applyOpcode(47, 33, true);
                    GameScreen.applyOpcode(47, 18, false);
                    GameScreen.applyOpcode(47, 16, false);
                } else
                {
                    GameScreen.applyOpcode(47, 33, false);
                    // In playMode 6, attribute 2 of sprite 14 is moved by 40 from its current
                    // value instead of enabling opcode 33.
                    setSpriteAttr(47, 14, 2, getSpriteAttr(47, 14, 2) + 40);
                    setSpriteAttr(47, 17, 2, getSpriteAttr(47, 17, 2));
                }
                GameScreen.applyOpcodes(47, 37, 50, false);
                GameScreen.applyOpcodes(47, 62, 71, false);
                GameScreen.applyOpcodes(47, 73, 85, false);
                GameScreen.applyOpcode(47, 89, false);
                GameScreen.applyOpcode(47, 4, false);
            }
            // The availability id is 97 plus cursorColumn; for example, column 2 checks item 99.
            // The item is marked owned only on the last stage (bestStage equals maxCount - 1) and
            // only when carStates for the last event is -1.
            boolean itemAvailable = GameScreen.isItemAvailable(97 + GameScreen.cursorColumn);
            if (GameScreen.bestStage == GameScreen.maxCount - 1 && itemAvailable && GameScreen.carStates[GameScreen.lastEventCode] == -1)
                GameScreen.markItemOwned(GameScreen.cursorColumn);
            // findItem must return at least four entries: entry 0 is a label id, and entries 2 and
            // 3 become attributes 5 and 6 of sprite 86.
            if (GameScreen.flagTwentyTwo)
            {
                Utils.resetTextCache();
                int mapData[] = GameScreen.findItem(GameScreen.activeMap);
                GameScreen.applyOpcode(47, 86, false);
                GameScreen.applyOpcode(47, 21, false);
                GameScreen.applyOpcode(47, 18, false);
                GameScreen.applyOpcode(47, 16, false);
                GameScreen.applyOpcode(47, 17, false);
                String template = getLabel(900);
                String itemName = getLabel(mapData[0]);
                // Label 900 acts as a template, and the item's label name is substituted into it.
                GameScreen.inputText = Utils.formatString(template, new String[] {
                    itemName
                });
                setSpriteAttr(47, 86, 5, mapData[2]);
                setSpriteAttr(47, 86, 6, mapData[3]);
                GameScreen.flagTwentySeven = false;
            } else
            if (GameScreen.playMode == 2 && GameScreen.lastEventCode != 0)
            {
                Utils.resetTextCache();
                int mapData[] = GameScreen.findItem(GameScreen.activeMap);
                GameScreen.applyOpcode(47, 86, true);
                GameScreen.applyOpcode(47, 21, true);
                GameScreen.applyOpcode(47, 17, false);
                GameScreen.applyOpcode(47, 18, false);
                GameScreen.applyOpcode(47, 16, false);
                GameScreen.inputText = getLabel(901);
                setSpriteAttr(47, 109, 10, 0);
                setSpriteAttr(47, 109, 8, 932);
                setSpriteAttr(47, 86, 5, mapData[2]);
                setSpriteAttr(47, 86, 6, mapData[3]);
            } else
            {
                GameScreen.applyOpcode(47, 13, true);
                GameScreen.applyOpcode(47, 86, false);
                GameScreen.applyOpcode(47, 21, false);
            }
            // The starting cursor is the position in eventTableSix of the entry that leads onward:
            // 94 in playMode 3, 107 with flagTwentySix, and 6 otherwise. These are the same codes
            // the selection handler treats as continue.
            if (GameScreen.playMode == 3)
            {
                GameScreen.applyOpcode(47, 113, false);
                GameScreen.flagFive = false;
                GameScreen.currentChoice = GameScreen.indexOf(GameScreen.eventTableSix, 94);
            } else
            if (GameScreen.flagTwentySix)
            {
                GameScreen.applyOpcode(47, 113, true);
                GameScreen.flagFive = false;
                GameScreen.currentChoice = GameScreen.indexOf(GameScreen.eventTableSix, 107);
            } else
            {
                GameScreen.applyOpcode(47, 113, true);
                GameScreen.currentChoice = GameScreen.indexOf(GameScreen.eventTableSix, 6);
                GameScreen.flagFive = false;
            }
        } else
        if (GameScreen.actionCode == 40)
        {
            // Returning here skips the HUD update and the selection handling until the delay has
            // run out.
            if (GameScreen.delayTicks > 0)
                return;
            GameScreen.refreshScores();
        }
        // This block is outside the setup branch, so under gameMode 9 it reapplies these
        // attributes on every call.
        if (GameScreen.gameMode == 9)
        {
            unlockAchievement(1057);
            setSpriteAttr(47, 35, 6, GameScreen.displayValue);
            setSpriteAttr(47, 31, 19, 0);
            // OR-ing in 0x80000000 sets only the sign bit of itemFlags[1] and keeps its other
            // bits.
            GameScreen.itemFlags[1] |= 0x80000000;
            GameScreen.applyOpcode(47, 34, false);
            setSpriteAttr(47, 31, 19, 0);
            setSpriteAttr(47, 14, 19, 0);
            setSpriteAttr(47, 109, 19, 1);
            setSpriteAttr(47, 4, 10, 1);
            GameScreen.applyOpcode(47, 22, true);
            if (GameScreen.lastEventCode == 0)
            {
                setSpriteAttr(47, 17, 19, 1);
                setSpriteAttr(47, 92, 10, 1);
                setSpriteAttr(47, 91, 10, 1);
                setSpriteAttr(47, 90, 10, 1);
                setSpriteAttr(47, 109, 8, 419);
                setSpriteAttr(47, 22, 8, 947);
                setSpriteAttr(47, 90, 6, GameScreen.displayValue);
            } else
            {
                GameScreen.applyOpcode(47, 91, false);
                setSpriteAttr(47, 89, 10, 1);
                setSpriteAttr(47, 88, 10, 1);
                setSpriteAttr(47, 22, 8, 946);
            }
        }
        GameScreen.updateHud();
        // selectedItem indexes itemFlags, and the stored code decides the action: 6, 94 or 107 go
        // forward, 7 or 95 return to the menu, and 29 or 39 swap the view.
        if (GameScreen.selectedItem > -1)
        {
            if (GameScreen.itemFlags[GameScreen.selectedItem] == 6 || GameScreen.itemFlags[GameScreen.selectedItem] == 94 || GameScreen.itemFlags[GameScreen.selectedItem] == 107)
            {
                GameScreen.menuActive = false;
                // gameMode 9 is turned into 5 before selectNextScreen runs. When playMode is none
                // of 2, 4, 5 or 6, that choice makes selectNextScreen pick frameCount 27 instead
                // of 6.
                if (GameScreen.gameMode == 9)
                    GameScreen.gameMode = 5;
                GameScreen.selectionPending = false;
                GameScreen.selectCursorFrame(0);
                selectNextScreen();
                GameScreen.selectedEntry = null;
            } else
            if (GameScreen.itemFlags[GameScreen.selectedItem] == 7 || GameScreen.itemFlags[GameScreen.selectedItem] == 95)
            {
                if (GameScreen.paused)
                    GameScreen.pause(700);
                GameScreen.menuActive = false;
                GameScreen.selectCursorFrame(0);
                if (GameScreen.playMode == 6 && GameScreen.difficulty == 9)
                    GameScreen.loadRecords();
                // Resetting actionCode to 0 makes the next entry to this screen run the full setup
                // again.
                GameScreen.returningToMenu = true;
                GameScreen.actionCode = 0;
                GameScreen.switchScreen(500, true, false);
            } else
            if (GameScreen.itemFlags[GameScreen.selectedItem] == 29)
            {
                // Items 29 and 39 toggle each other. Picking 29 hides 29, shows 39 and uses
                // lastKills. Picking 39 reverses this, uses bestKills, and re-enables opcodes 65
                // and 66 only when pendingCount is not 0.
                GameScreen.kindLimitB = GameScreen.lastKills;
                GameScreen.setSpriteVisible(47, 29, false);
                GameScreen.setSpriteVisible(47, 39, true);
                GameScreen.applyOpcodes(47, 37, 50, true);
                GameScreen.applyOpcode(47, 62, false);
                GameScreen.applyOpcodes(47, 65, 66, false);
            } else
            if (GameScreen.itemFlags[GameScreen.selectedItem] == 39)
            {
                GameScreen.kindLimitB = GameScreen.bestKills;
                GameScreen.setSpriteVisible(47, 29, true);
                GameScreen.setSpriteVisible(47, 39, false);
                GameScreen.applyOpcodes(47, 37, 50, false);
                GameScreen.applyOpcode(47, 62, true);
                if (GameScreen.pendingCount != 0)
                    GameScreen.applyOpcodes(47, 65, 66, true);
            }
            // Clearing selectedItem to -1 makes each selection act once and not repeat on the next
            // call.
            GameScreen.selectedItem = -1;
        }
    }

    /**
     * Picks the next frameCount from playMode and related flags. Every branch except the jump to
     * screen 506 makes groupThree the active menu and calls setPendingValue(4). It ends by
     * releasing the offscreen view that updateMenuState drew into.
     */
    private static void selectNextScreen() {
        syncAudioFlags();
        if (GameScreen.playMode == 5)
        {
            if (GameScreen.confirmPending)
            {
                // With a confirmation pending, an animOffset other than 5 runs a transition and
                // sets no frame. An animOffset of 5 sets cursorX and frame 40.
                if (GameScreen.animOffset != 5)
                    runTransition();
                else
                {
                    GameScreen.cursorX = 5;
                    GameScreen.activeMenu = GameScreen.groupThree;
                    GameScreen.frameCount = 40;
                    setPendingValue(4);
                }
            } else
            {
                GameScreen.frameCount = 26;
                GameScreen.activeMenu = GameScreen.groupThree;
                setPendingValue(4);
            }
        } else
        if (GameScreen.playMode == 2)
        {
            // A hint result other than -1 jumps straight to screen 506 and leaves activeMenu and
            // the pending value unchanged.
            if (computeHint() != -1)
            {
                GameScreen.goToScreen(506);
            } else
            {
                // An event code of 1 leads to frame 6. Otherwise frame 37 is used with a rebuild,
                // plus a reset request when bestStage is the last stage (maxCount - 1).
                if (GameScreen.lastEventCode == 1)
                {
                    GameScreen.aborted = false;
                    GameScreen.frameCount = 6;
                } else
                if (GameScreen.bestStage == GameScreen.maxCount - 1)
                {
                    GameScreen.needsRebuild = true;
                    GameScreen.resetRequested = true;
                    GameScreen.frameCount = 37;
                } else
                {
                    GameScreen.needsRebuild = true;
                    GameScreen.frameCount = 37;
                }
                GameScreen.activeMenu = GameScreen.groupThree;
                setPendingValue(4);
            }
        } else
        if (GameScreen.playMode == 6 || GameScreen.playMode == 4)
        {
            GameScreen.activeMenu = GameScreen.groupThree;
            GameScreen.frameCount = 27;
            // In playModes 4 and 6 the three flags are always cleared when leaving.
            if (GameScreen.flagFourteen || GameScreen.flagSixteen || GameScreen.flagFifteen)
            {
                GameScreen.flagFourteen = false;
                GameScreen.flagFifteen = false;
                GameScreen.flagSixteen = false;
            }
            setPendingValue(4);
        } else
        {
            GameScreen.activeMenu = GameScreen.groupThree;
            if (GameScreen.gameMode == 5)
                GameScreen.frameCount = 27;
            else
                GameScreen.frameCount = 6;
            setPendingValue(4);
        }
        GameScreen.isDirty = false;
        // Dropping this reference means canvasViews[0] must be assigned again before the next
        // setup pass of updateMenuState.
        GameScreen.canvasViews[0] = null;
    }

    /**
     * Builds a string with a backslash marker and a digit from sprId, followed by strId formatted
     * with bitDepth. It inserts that into label 302 and appends a closing backslash and '0'.
     */
    static String formatEscapedText(int strId, int sprId)
    {
        // Adding 48 turns 0 to 9 into the characters '0' to '9'; for example, sprId 3 gives '3'.
        // Values outside that range give non-digit characters.
        char digit = (char)(sprId + 48);
        StringBuffer sb = new StringBuffer();
        String template = getLabel(302);
        String escaped = new StringBuffer().append("\\").append(digit).append(Utils.formatNumber(strId, GameScreen.bitDepth)).toString();
        return sb.append(Utils.formatString(template, new String[] {
            escaped
        })).append("\\").append('0').toString();
    }

    // Integer length of a 3D vector
    public static int computeDistance(int x1, int y1, int x2) {
        // Each product is widened to long before multiplying, so large components do not overflow
        // int.
        long d1 = (long)x1 * (long)x1 + (long)y1 * (long)y1 + (long)x2 * (long)x2;
        d1 += Utils.roundBias;
        // The shift divides the squared sum by 16384 after adding Utils.roundBias, so the root is
        // about the true length divided by 128. For example, (16384, 0, 0) gives 268435456 >> 14 =
        // 16384 (ignoring the bias) and a root of 128.
        d1 >>= 14;
        return Utils.isqrt(d1);
    }

    public static void initModels() {
        // The view rotation is -10 degrees about the axis (0, 16384, 0) followed by 5 degrees
        // about (16384, 0, 0). Degrees become engine angle units through Utils.fullCircle / 360.
        GameScreen.viewRotation = Rotation.fromAxisAngle(0, 16384, 0, -10 * Utils.fullCircle / 360).multiply(Rotation.fromAxisAngle(16384, 0, 0, 5 * Utils.fullCircle / 360));
        GameScreen.models = new Model[13][];
        GameScreen.modelData = new int[13][][];
        // Model sets 2 to 14 fill slots 0 to 12, so all 13 array entries are used.
        for(int i = 2; i <= 14; i++)
            GameScreen.models[i - 2] = GameScreen.loadModels(i);
        GameScreen.workBuffer = new int[18][196];
    }

    /**
     * For each panel marked dirty, creates sprite i if it is missing, with parameters chosen by
     * index. A few frame states also release specific sprites. Afterwards sprites 77 to 91, except
     * 86, are created whether or not their panels are dirty.
     */
    static void loadSprites() {
        for(int i = 0; i < GameScreen.panelDirty.length; i++)
            if (GameScreen.panelDirty[i])
            {
                if (i == 12)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 3, true, true);
                } else
                if (i == 11)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 3, true, true);
                } else
                if (i == 43)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
                } else
                if (i == 39)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
                } else
                if (i == 14)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 3, false, false);
                } else
                if (i == 18)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 3, true, true);
                } else
                if (i == 26 || i == 71 || i == 27 || i == 28 || i == 29 || i == 30 || i == 31 || i == 32 || i == 33 || i == 34 || i == 35 || i == 36 || i == 5 || i == 4 || i == 2 || i == 23 || i == 16)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
                } else
                if (i == 64 || i == 65 || i == 66 || i == 67 || i == 68 || i == 69 || i == 70 || i == 95)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
                } else
                if (i == 1)
                {
                    if (GameScreen.sprites[i] == null)
                        GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
                } else
                {
                    // Index 59 never gets a sprite here, but it still reaches the frame-38 release
                    // check below.
                    if (i != 59)
                    {
                        // Sprite 77 is rebuilt every time its panel is dirty, even when it already
                        // exists. All other sprites are created only when missing.
                        if (GameScreen.sprites[i] == null && i != 77)
                            GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
                        else
                        if (i == 77)
                            GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
                        // On frames 27 and 6, sprite 36 is released and the offscreen view
                        // dropped. Setting them to null lets a later call create them again.
                        if (GameScreen.frameCount == 27 || GameScreen.frameCount == 6)
                        {
                            if (GameScreen.sprites[36] != null)
                            {
                                GameScreen.sprites[36].release();
                                GameScreen.sprites[36] = null;
                            }
                            GameScreen.canvasViews[0] = null;
                        }
                    }
                    // On frame 38 with no encounter active, sprites 26, 5 and 4 are released. They
                    // are recreated the next time their panels are dirty.
                    if (GameScreen.frameCount == 38 && !GameScreen.encounterActive)
                    {
                        if (GameScreen.sprites[26] != null)
                        {
                            GameScreen.sprites[26].release();
                            GameScreen.sprites[26] = null;
                        }
                        if (GameScreen.sprites[5] != null)
                        {
                            GameScreen.sprites[5].release();
                            GameScreen.sprites[5] = null;
                        }
                        if (GameScreen.sprites[4] != null)
                        {
                            GameScreen.sprites[4].release();
                            GameScreen.sprites[4] = null;
                        }
                    }
                }
            }
        // This loop runs after the dirty-panel pass, so these sprites exist after every call even
        // if nothing was dirty.
        for(int i = 77; i <= 91; i++)
        {
            if (i == 86)
                continue;
            if (GameScreen.sprites[i] == null)
                GameScreen.sprites[i] = GameScreen.createSprite(i, 1, false, false);
        }

    }

    // Raises the value to the eighth power in fixed point, keeping the second byte
    public static int hashValue(int i) {
        long square = i * i;
        // Squaring square gives the fourth power, shifted right 42 bits to keep the value small
        // before it is squared again.
        long fourth = square * square >> 42;
        long eighth = fourth * fourth;
        // Squaring eighth once more and shifting right 40 gives the final power. The 0xff00 mask
        // keeps bits 8 to 15, so the result is a multiple of 256 from 0 to 65280.
        return (int)(eighth * eighth >> 40) & 0xff00;
    }

    /**
     * Shows one page of three rows. Row labels start at 1024 plus three per page, and description
     * labels sit 44 ids after them. The rows are set on screen 87 using four sprites per row (6,
     * 7, 8 and 9 plus four times the row).
     */
    public static void initMenuText() {
        int labelId = 1024 + GameScreen.pageIndex * 3;
        int descriptionId = labelId + 44;
        // rowCount 10 means a full page of three rows. For example, pageIndex 14 gives labelId
        // 1066, whose next two ids stay within 1068, so rowCount stays 10. pageIndex 15 gives 1069
        // and only one row.
        int rowCount = 10;
        if (labelId + 1 > 1068)
            rowCount = 1;
        else
        if (labelId + 2 > 1068)
            rowCount = 2;
        // All six text fields are cleared first, so a short page does not keep rows from the
        // previous page.
        GameScreen.detailText = "";
        GameScreen.titleText2 = "";
        GameScreen.footerText = "";
        GameScreen.hintText = "";
        GameScreen.subtitleText = "";
        GameScreen.titleText = "";
        GameScreen.titleText = getLabel(labelId);
        // The shown description is descriptionId + 1, which is labelId + 45, and the rows below
        // continue from there.
        GameScreen.subtitleText = getLabel(descriptionId + 1);
        if (rowCount != 1)
        {
            GameScreen.hintText = getLabel(labelId + 1);
            GameScreen.footerText = getLabel((descriptionId + 1) + 1);
        }
        if (rowCount == 10)
        {
            GameScreen.titleText2 = getLabel(labelId + 2);
            GameScreen.detailText = getLabel((descriptionId + 1) + 2);
        }
        for(int row = 0; row < 3; row++)
            if (row < rowCount)
                if (row + GameScreen.pageIndex * 3 < 44)
                {
                    setSpriteAttr(87, 7 + (row << 2), 19, 1);
                    setSpriteAttr(87, 9 + (row << 2), 19, 1);
                    setSpriteAttr(87, 8 + (row << 2), 10, 1);
                    setSpriteAttr(87, 6 + (row << 2), 6, row + 3 * GameScreen.pageIndex);
                    byte offset = GameScreen.bufferFive[row + GameScreen.pageIndex * 3];
                    setSpriteAttr(87, 9 + (row << 2), 10, offset);
                    setSpriteAttr(87, 9 + (row << 2), 10, 0);
                    // The byte from bufferFive is subtracted from 140 for attribute 6 of the row's
                    // sprite 8. An offset of 40, for example, gives 100.
                    setSpriteAttr(87, 8 + (row << 2), 6, 140 - offset);
                } else
                {
                    setSpriteAttr(87, 7 + (row << 2), 19, 0);
                    setSpriteAttr(87, 9 + (row << 2), 19, 0);
                    setSpriteAttr(87, 8 + (row << 2), 10, 0);
                }
            else
            {
                // Rows past rowCount get the full 140 and have their other sprites switched off.
                setSpriteAttr(87, 8 + (row << 2), 6, 140);
                setSpriteAttr(87, 6 + (row << 2), 10, 0);
                setSpriteAttr(87, 9 + (row << 2), 10, 0);
                setSpriteAttr(87, 9 + (row << 2), 10, 0);
            }

    }

    /**
     * Converts gameMode to an icon index. Modes 8 to 13 share icon 12, and any unlisted mode,
     * including 0 and negatives, falls back to 8, the same as mode 3.
     */
    private static short mapIconIndex(int gameMode) {
        switch(gameMode)
        {
        case 1: // '\001'
            return 10;

        case 2: // '\002'
            return 9;

        case 3: // '\003'
            return 8;

        case 4: // '\004'
            return 0;

        case 5: // '\005'
            return 11;

        case 6: // '\006'
            return 15;

        case 7: // '\007'
            return 16;

        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
            return 12;
        }
        return 8;
    }

    /**
     * Switches screenId's buttons between two layouts depending on encounterKind. The two opcode
     * sets mirror each other, except opcode 59, which is enabled in both.
     */
    static void applyButtonLayout() {
        if (GameScreen.encounterKind == 0 || GameScreen.encounterKind == 5)
        {
            // A cell count of -1 means no count. Otherwise the count is shown as 30 plus the
            // count; for example, 4 gives 34.
            if (GameScreen.cellCounts[GameScreen.activeMap][GameScreen.cursorIndex] != -1)
            {
                byte count = GameScreen.cellCounts[GameScreen.activeMap][GameScreen.cursorIndex];
                setSpriteAttr(GameScreen.screenId, 52, 6, count + 30);
                setSpriteAttr(GameScreen.screenId, 50, 6, 18);
            } else
            {
                setSpriteAttr(GameScreen.screenId, 50, 6, 18);
                setSpriteAttr(GameScreen.screenId, 52, 6, 30);
            }
            GameScreen.applyOpcode(GameScreen.screenId, 67, false);
            GameScreen.applyOpcode(GameScreen.screenId, 50, false);
            GameScreen.applyOpcode(GameScreen.screenId, 59, true);
            GameScreen.applyOpcode(GameScreen.screenId, 58, true);
            GameScreen.applyOpcode(GameScreen.screenId, 60, true);
            GameScreen.applyOpcode(GameScreen.screenId, 57, false);
            GameScreen.applyOpcode(GameScreen.screenId, 53, true);
            GameScreen.applyOpcode(GameScreen.screenId, 54, true);
            GameScreen.applyOpcode(GameScreen.screenId, 55, true);
        } else
        {
            GameScreen.applyOpcode(GameScreen.screenId, 67, true);
            GameScreen.applyOpcode(GameScreen.screenId, 50, true);
            GameScreen.applyOpcode(GameScreen.screenId, 59, true);
            GameScreen.applyOpcode(GameScreen.screenId, 58, false);
            GameScreen.applyOpcode(GameScreen.screenId, 60, false);
            GameScreen.applyOpcode(GameScreen.screenId, 57, true);
            GameScreen.applyOpcode(GameScreen.screenId, 53, false);
            GameScreen.applyOpcode(GameScreen.screenId, 54, false);
            GameScreen.applyOpcode(GameScreen.screenId, 55, false);
            // A cellFlags value of -1 sets sprite 52 to 73 instead of 72.
            if (GameScreen.cellFlags[GameScreen.activeMap][GameScreen.cursorIndex] != -1)
            {
                setSpriteAttr(GameScreen.screenId, 50, 6, 72);
                setSpriteAttr(GameScreen.screenId, 52, 6, 72);
            } else
            {
                setSpriteAttr(GameScreen.screenId, 50, 6, 72);
                setSpriteAttr(GameScreen.screenId, 52, 6, 73);
            }
        }
    }

    // Removes and returns the head of the event queue
    private static Object pollFirst() {
        // The queue must not be empty; with a null head the field access throws
        // NullPointerException.
        Object obj = GameScreen.eventQueue.value;
        GameScreen.eventQueue = (ListNode)GameScreen.eventQueue.next;
        // Clearing the tail when the last node is removed keeps head and tail both null for an
        // empty queue.
        if (GameScreen.eventQueue == null)
            GameScreen.eventQueueTail = null;
        return obj;
    }

    // Removes and returns the head of the panel queue
    private static Object popQueue() {
        // The panel queue must not be empty; a null head throws NullPointerException.
        Object obj = GameScreen.overlayPanel.value;
        GameScreen.overlayPanel = (ListNode)GameScreen.overlayPanel.next;
        if (GameScreen.overlayPanel == null)
            GameScreen.overlayPanelTail = null;
        // queuedPanelCount is decremented once per removed node, so it matches the queue length
        // only if every append increments it.
        GameScreen.queuedPanelCount--;
        return obj;
    }

}
