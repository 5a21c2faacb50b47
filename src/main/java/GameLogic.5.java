/**
 * Runs the turn flow of a two-side ball game. It assigns the two ball groups, shows whose turn it
 * is, passes play between slots 0 and 1, loads queued node pairs, and settles each side's round
 * score. The methods share static state: activeSlot, add1, stateFlags, the WORLD_SHIFT mode and
 * the score fields. setupBoard writes add1 before showTurnMessage reads it. stopSound flips
 * activeSlot, so later messages and scoring apply to the new side. checkRoundEnd stores a result
 * per side and sets flag 0x10 or 0x8 once both sides have a nonzero score.
 */
public final class GameLogic extends GameScreen {

    /** Shows the message for the current side's turn. */
    private static void showTurnMessage() {
        prepareMessages();
        // Only modes 0 and 1 add any text; any other WORLD_SHIFT leaves the prepared list empty
        // and turnMessageShown unchanged.
        if (WORLD_SHIFT == 0) {
            // The header depends on slot and group together: slot 0 with add1[0] == 0 and slot 1
            // with add1[0] != 0 both get 229, and the other two cases get 228; text 234 plus
            // alIndexCount of the slot always follows.
            if (AZIMUTH_DEGREES == 3) {
                if (activeSlot == 0) {
                    if (add1[0] == 0) {
                        showMessage(229);
                        addMessage(formatMessage(getText(234 + alIndexCount[activeSlot])));
                    } else {
                        showMessage(228);
                        addMessage(formatMessage(getText(234 + alIndexCount[activeSlot])));
                    }
                } else if (add1[0] != 0) {
                    showMessage(229);
                    addMessage(formatMessage(getText(234 + alIndexCount[activeSlot])));
                } else {
                    showMessage(228);
                    addMessage(formatMessage(getText(234 + alIndexCount[activeSlot])));
                }
                turnMessageShown[activeSlot] = true;
            } else {
                // This branch never sets turnMessageShown, unlike the AZIMUTH_DEGREES 3 branch
                // above.
                if (add1[0] == 0) {
                    addFormattedMessage(2, 225, -1);
                } else {
                    addFormattedMessage(2, 224, -1);
                }
            }
        } else if (WORLD_SHIFT == 1) {
            if (sidePlayer[activeSlot] == -1) {
                String message;
                if (AZIMUTH_DEGREES == 3) {
                    showMessage(232);
                    formatMessage(getText(234 + alIndexCount[activeSlot]));
                    // Both AZIMUTH branches pick the same body, 312 for slot 0 with add1[0] != 1
                    // or slot 1 with add1[0] == 1, otherwise 311; only the header (232 or 230)
                    // differs.
                    if (activeSlot == 0) {
                        if (add1[0] != 1) {
                            message = formatMessage(getText(312));
                        } else {
                            message = formatMessage(getText(311));
                        }
                    } else if (add1[0] == 1) {
                        message = formatMessage(getText(312));
                    } else {
                        message = formatMessage(getText(311));
                    }
                } else {
                    showMessage(230);
                    if (activeSlot == 0) {
                        if (add1[0] != 1) {
                            message = formatMessage(getText(312));
                        } else {
                            message = formatMessage(getText(311));
                        }
                    } else if (add1[0] == 1) {
                        message = formatMessage(getText(312));
                    } else {
                        message = formatMessage(getText(311));
                    }
                }
                addMessage(message);
            } else {
                showMessage(231);
                String message;
                // When sidePlayer is set, the body follows add1[0] alone, whatever the slot.
                if (add1[0] != 0) {
                    message = formatMessage(getText(312));
                } else {
                    message = formatMessage(getText(311));
                }
                addMessage(message);
            }
            turnMessageShown[activeSlot] = true;
        }
    }

    /** Assigns the ball groups to the two sides. */
    static void setupBoard(int first, int second, boolean skipMessage) {
        // The XOR swap exchanges the groups, so first 0 and second 1 become 1 and 0, and the
        // swapped pair is what add1 and drawBackBufferRect receive.
        if (activeSlot == 1 && sidePlayer[activeSlot] == -1 && WORLD_SHIFT == 1) {
            first ^= second; second ^= first; first ^= second;
        }
        add1[0] = first;
        add1[1] = second;
        setupPending = false;
        
        // A zero add1[0] gives side 0 numbers 1 to 7 and side 1 numbers 9 to 15; any other value
        // reverses them, and 8 is in neither list.
        if (add1[0] == 0) {
            modeParams[0] = new int[] {1, 2, 3, 4, 5, 6, 7};
            modeParams[1] = new int[] {9, 10, 11, 12, 13, 14, 15};
        } else {
            modeParams[0] = new int[] {9, 10, 11, 12, 13, 14, 15};
            modeParams[1] = new int[] {1, 2, 3, 4, 5, 6, 7};
        }
        
        // skipMessage marks the turn message as shown without showing it.
        if (skipMessage) {
            turnMessageShown[activeSlot] = true;
        } else showTurnMessage();

        // Each group owns four entries starting at group × 4, so first = 1 writes indices 4 and 5;
        // both values must be non-negative and small enough for the array.
        drawBackBufferRect[first << 2] = 0xFE;
        drawBackBufferRect[second << 2] = 0xFE00;
        drawBackBufferRect[(first << 2) + 1] = 0xFE;
        drawBackBufferRect[(second << 2) + 1] = 0xFE00;
    }

    /** Reset turn state. */
    static void playQueuedSound() {
        // consumedA and consumedB survive one call when skipPrev is nonzero; skipPrev is cleared
        // afterwards, so the next call clears them.
        scoreWalkEdge = 0;
        if (skipPrev == 0) {
            consumedA = 0;
            consumedB = 0;
        }

        pointerDown = false;
        pointerMoved = false;
        consumedX = 0;
        consumedY = 0;
        skipPrev = 0;
    }

    /** Stores the picked direction and passes it on to the input handler. */
    private static void runDirectionPicker(int dir) {
        // The direction is stored before handleInput runs, and then the thread yields.
        pickedDirection[0] = dir;
        handleInput(dir, 0);
        Thread.yield();
    }

    /** Advances the queue pointer and loads the next pair, or clears it once the queue is empty. */
    private static void advanceQueue() {
        // Once hafCurrent reaches nodeCount, the -1 indices, kind 0 and null pair mark the queue
        // as empty.
        if (hafCurrent >= nodeCount) {
            firstNode = -1;
            secondNode = -1;
            currentKind = 0;
            currentNodes = null;
            return;
        }
        // The kind comes from the second node of the pair.
        currentKind = janNodes[hafCurrent][1].type;
        firstNode = janNodes[hafCurrent][0].index;
        secondNode = janNodes[hafCurrent][1].index;
        // hafCurrent is incremented only after its row is read, so the next call loads the next
        // row.
        currentNodes = janNodes[hafCurrent++];
    }

    /** Resets the gap values and clears the screen. */
    private static void resetCounters() {
        // drawReverseGap feeds the screen-X formula in stopSound.
        drawReverseGap = 4;
        activeGap = 0;
        clearScreen();
    }

    /** Ends the current turn and passes play to the other side. */
    static void stopSound() {
        // The 0x40000 count is charged to the outgoing side, before activeSlot changes.
        if ((stateFlags & 0x40000) > 0) pairTwo[activeSlot]++;
        if (WORLD_SHIFT == 4) {
            if (boss1.pocketed) {
                boss1.pocketed = false;
                boss1.moving = false;
                boss1.touched = false;
                // Put the ball back on its side's spot and push it along until it no longer overlaps.
                if (activeSlot == 0) {
                    boss1.setPosition(nodeArrayTwo[0], nodeArrayTwo[1]);
                    while (Sprite2.stepAlong(boss1)) boss1.scrollX += Physics.step;
                } else {
                    boss1.setPosition(nodeArrayThree[0], nodeArrayThree[1]);
                    while (Sprite2.stepAlong(boss1)) boss1.scrollX -= Physics.step;
                }

                // The scale product is taken in long and shifted right twice by 14 with rounding.
                // A product of 10 × 2^28 gives 10, and with a gap of 4 that yields 320 − 6 + 6 =
                // 320.
                boss1.screenX = 320 - (((int)((long)-boss1.scrollX * Drawable.scale + 8192L >> 14) + 8192 >> 14) - drawReverseGap) + 6;
                boss1.screenY = ((int)((long)boss1.baseX * Drawable.scale + 8192L >> 14) + 8192 >> 14) - 82 + 98;
                playEffect(19);
            }
            // In mode 4, player and boss1 trade position, layer, transform and screen coordinates
            // at every turn end, whether or not the ball was pocketed.
            int intS = player.baseX;
            int intW = player.scrollX;
            player.setPosition(boss1.baseX, boss1.scrollX);
            boss1.setPosition(intS, intW);
            intS = player.layer;
            player.layer = boss1.layer;
            boss1.layer = intS;
            Matrix swapTransform = player.transform;
            player.transform = boss1.transform;
            boss1.transform = swapTransform;
            intS = player.screenX;
            intW = player.screenY;
            player.screenX = boss1.screenX;
            player.screenY = boss1.screenY;
            boss1.screenX = intS;
            boss1.screenY = intW;
        }

        nodeKind = activeSlot;
        // Slot 0 becomes 1 and slot 1 wraps back to 0.
        activeSlot++;

        if (activeSlot > 1) activeSlot = 0;

        patternMapX = 0;
        // practiceMode forces slot 0 after the toggle, so pairOne[0] counts every turn.
        if (practiceMode) activeSlot = 0;

        continuePC = false;
        pairOne[activeSlot]++;
    }

    /** Whether the ball can be targeted. */
    private static boolean isTargetable(Sprite2 ball) {
        return ball.type == 1 && ball.pocketed == false && ball != boss1;
    }

    /** Counts the balls that meet the current mode's condition. */
    static int countActiveSlots() {
        int count = 0;
        // Outside mode 1, set bits 1 to 16 of scoreHitCount are counted, so 0b110 gives 2 and bit
        // 0 is ignored. In mode 1, balls 1 to 15 at or left of markerBalls[2] are counted.
        for (int slot = 1; slot <= 16; slot++) {
            if ((scoreHitCount >> slot & 1) != 0 && WORLD_SHIFT != 1) count++;
            else if (slot < 16 && WORLD_SHIFT == 1 && balls[slot].scrollX <= markerBalls[2].scrollX) count++;
        }
        return count;
    }

    /** Loads the next queued pair and starts the turn. */
    private static void beginTurn() {
        // The pair must be loaded before the flags are set; flag 0x2 is skipped in mode 1.
        advanceQueue();
        stateFlags |= 0x1;
        if (WORLD_SHIFT != 1) stateFlags |= 0x2;
        runDirectionPicker(-1);
    }

    /** Applies the auto-play flags and message in mode 1. */
    private static void setScreenBounds() {
        if (WORLD_SHIFT == 1 && autoPlay) {
            // Only a count of exactly 2 drops to 1.
            if (remainingShots == 2) remainingShots--;
            stateFlags |= 0x50642;
            messageId = 198;
            messageCode = 639;
        }
    }

    /** Resolves the round's results once it ends. */
    private static void checkRoundEnd(boolean var0) {
        if (hitCount == 3 && sidePlayer[activeSlot] == -1) unlockAchievement(1064);

        // && binds tighter than ||. The round ends when it is not skipped and there are 3 hits, or
        // the score reaches 5, or it matches side 0's nonzero score. Slot 1 having more hits than
        // hitsOne ends it even when skipped.
        if (!skipRoundCheck && (hitCount == 3 || roundScore >= 5 || scoreOne != 0 && roundScore >= scoreOne) || (activeSlot == 1 && hitsOne < hitCount)) {
            // The bump is capped at 5, so 4 becomes 5 and 5 stays 5.
            if (!var0 && (autoSteer || currentKind == 128)) roundScore = roundScore + 1 < 5 ? roundScore + 1 : 5;

            // Record the outcome for the side that just finished.
            if (activeSlot == 0) {
                // START_INDEX and max9 keep the raw score before the rewrite below.
                START_INDEX = scoreOne = roundScore;
                hitsOne = hitCount;
            } else {
                max9 = scoreTwo = roundScore;
                hitsTwo = hitCount;
            }

            // The rewrite gives 13 − hitCount: one hit gives 12, and three hits with a score of 5
            // give 10.
            if (roundScore >= 5 || hitCount < 3) roundScore = 3 - hitCount + 10;

            if (activeSlot == 0) scoreOne = roundScore;
            else scoreTwo = roundScore;

            hitCount = 0;
            roundScore = 0;
            onBallAdded();
            stateFlags |= 0x2;
            // These masks clear bits 0x200 and 0x400.
            stateFlags &= -513;
            stateFlags &= -1025;

            // Flag 0x40 stays set while either side still lacks a result.
            if (scoreOne == 0 || scoreTwo == 0) stateFlags |= 0x40;

            if ((stateFlags & 0x40000) != 0) updateState();
            
            setDefaultMasks();
            loadLevel();
            if (mode > 0) {
                // Clearing scaleApplied lets applyScaleOnce run again.
                scaleApplied = false;
                applyScaleOnce();
            }
            matchDecided = false;
        }

        // Both sides have a result: mark the winner.
        if (scoreOne != 0 && scoreTwo != 0) {
            matchDecided = true;
            if (scoreOne < scoreTwo) stateFlags |= 0x10;
            else stateFlags |= 0x8;
            countdown = 0;
            runDirectionPicker(-1);
        }
    }
}
