/*
 * Game-screen helpers that work only on static state inherited from GameScreen. They cover a
 * transition step that pumps entity updates until they finish and then switches screen, and a HUD
 * painter that picks one layout per difficulty value, writing sprite attributes of group 49, text
 * and clipRects 34 and 35. They also cover layout setup keyed by cameraMode, offscreen redraws
 * into the first canvas view, a one-time tile rescale, and small helpers over ballStates,
 * actorList and itemFlags. Because every method reads and writes the same shared fields, results
 * depend on values set elsewhere before each call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Extends GameScreen so that its static fields and helpers can be used unqualified; every member
 * here is static.
 */
public final class GameLogic extends GameScreen {

    private static boolean runTransition2() {
        // Stays false unless the update loop below actually ran to completion.
        boolean transitioned = false;
        // When drawPending is set the whole update phase is skipped, but the lines after this
        // block still run.
        if (!drawPending) {
            // Counts an idle tick only when the active slot's car state is zero.
            if (carStates[activeSlot] == 0) {
                ++idleCount;
            }

            // Held true for the whole loop and cleared only once updateEntities reports true.
            processingInput = true;

            // Keep updating until the entities report completion.
            while (true) {
                // The loop has no other exit, so the method returns only after updateEntities has
                // returned true.
                if (updateEntities()) {
                    processingInput = false;
                    // expandQueue runs only after input processing is switched off again.
                    expandQueue();
                    transitioned = true;
                    break;
                }
            }
        }

        // bonusLocked is cleared and screen 560 requested on every call, whether or not the update
        // phase ran.
        bonusLocked = false;
        goToScreen(560);
        return transitioned;
    }

    private static void flushPending() {
        // Stops the animation only while no dialog is open and bonusLocked is still set.
        if (!dialogOpen && bonusLocked) {
            stopAnimation();
        }

    }

    /**
     * Render HUD panel.
     */
    private static void drawStatusPanel() {
        // Nothing is drawn in states 521 and 513 or when screenState is not 38.
        if (currentState != 521 && currentState != 513 && screenState == 38) {
            // For difficulty values 0 to 5, attribute 6 of entries 16 and 40 swaps between 21 and
            // 11, so the entry for the active slot gets 21; other slot values leave both
            // unchanged.
            if (difficulty == 1 || difficulty == 0 || difficulty == 5 || difficulty == 2 || difficulty == 4 || difficulty == 3) {
                if (activeSlot == 0) {
                    setSpriteAttr(49, 16, 6, 21);
                    setSpriteAttr(49, 40, 6, 11);
                } else if (activeSlot == 1) {
                    setSpriteAttr(49, 16, 6, 11);
                    setSpriteAttr(49, 40, 6, 21);
                }
            }

            // The bonus line appears whenever bonusAdjust is non-zero, except in state 509.
            if (bonusAdjust != 0 && currentState != 509) {
                setSpriteAttr(49, 3, 5, 12);
                setSpriteAttr(49, 3, 6, 77);
                setSpriteAttr(49, 3, 10, 1);
                setSpriteAttr(49, 2, 10, 1);
                // The number itself is drawn only off screen 65 and while attribute 10 of entry 20
                // in group 66 is not 1.
                if (screenId != 65 && getSpriteAttr(66, 20, 10) != 1) {
                    effectSprites[1].setFrame(0);
                    effectSprites[1].drawText(Engine.graphics, Integer.toString(bonusAdjust), 160, 22, 33);
                }
            }

            if (difficulty == 6) {
                // Minutes and seconds are both taken modulo 60; for example remaining = 75500
                // gives seconds 75 % 60 = 15 and minutes 1, so the label reads "1:15".
                long remaining = durationValue - timestampOne;
                int seconds = (int) (remaining / 1000L) % 60;
                int minutes = (int) (remaining / 60000L) % 60;
                String timeLabel;
                if (remaining <= 0L) {
                    timeLabel = "0:00";
                } else if (remaining >= 10000L) {
                    String pad = "";
                    if (seconds <= 9) {
                        pad = "0";
                    }

                    String secondsText = pad + Integer.toString(seconds);
                    timeLabel = Integer.toString(minutes) + ":" + secondsText;
                } else {
                    // Below ten seconds the label switches to a fractional form: milliseconds are
                    // scaled by 16384 and divided by 1000, so 7500 ms becomes 122880 (7.5 ×
                    // 16384), which goes to formatFixedLong with 2.
                    timeLabel = formatFixedLong(((durationValue - timestampOne) << 14) / 1000L, 2);
                    // The sound plays only when remaining is exactly 5000, so a frame that skips
                    // that value plays nothing.
                    if (remaining == 5000L) {
                        playEffect(58);
                    }
                }

                effectSprites[1].setText(timeLabel, null);
                // Centers a clip box on x = 72 just above y = 14; with a frame width of 20 it
                // starts at 72 − 10 − 1 = 61 and is 21 wide, and element 4 works as its on/off
                // flag.
                int[] clip = clipRects[34];
                clip[0] = 72 - (Sprite.frameWidth >> 1) - 1;
                clip[1] = 14 - Sprite.frameHeight;
                clip[2] = Sprite.frameWidth + 1;
                clip[3] = Sprite.frameHeight + 1;
                clip[4] = 1;
                // Attribute 2 of a group 49 entry is used as an x coordinate, and attribute 6
                // selects the frame whose width sprites[12] reports.
                int multiplierX = getSpriteAttr(49, 5, 2);
                int levelX = getSpriteAttr(49, 4, 2) + (sprites[12].getWidth(getSpriteAttr(49, 4, 6)) >> 1) - 1;
                int scoreX = getSpriteAttr(49, 6, 2) - 2;
                int multiplierHalfWidth = sprites[12].getWidth(getSpriteAttr(49, 5, 6)) >> 1;
                int scoreHalfWidth = sprites[12].getWidth(getSpriteAttr(49, 6, 6)) >> 1;
                // While lastTickMillis is positive, the penalty values enemyCountB and enemyCountD
                // are drawn as negative numbers in frame 3.
                if (lastTickMillis > 0L) {
                    effectSprites[1].setText(timeLabel, null);
                    effectSprites[1].setFrame(3);
                    effectSprites[1].drawText(Engine.graphics, "-" + enemyCountB, 92, 29, 36);
                    effectSprites[1].drawText(Engine.graphics, "-" + enemyCountD, scoreX + scoreHalfWidth + 20, 29, 36);
                }

                effectSprites[1].setFrame(0);
                effectSprites[1].drawText(Engine.graphics, getLabel(804), 72, 26, 33);
                effectSprites[1].drawText(Engine.graphics, getLabel(807), levelX, 26, 33);
                effectSprites[1].drawText(Engine.graphics, getLabel(808), multiplierX + multiplierHalfWidth, 26, 33);
                effectSprites[1].drawText(Engine.graphics, getLabel(809), scoreX + scoreHalfWidth, 26, 33);
                // Level is shown one-based and the multiplier as slowdownTimer + 1, so a
                // slowdownTimer of 0 reads "x1".
                effectSprites[1].drawText(Engine.graphics, "" + (baseLevel + 1), levelX, 14, 33);
                int multiplier = slowdownTimer + 1;
                effectSprites[1].drawText(Engine.graphics, "x" + multiplier, multiplierX + multiplierHalfWidth, 14, 33);
                effectSprites[1].drawText(Engine.graphics, "" + offsetTwo, scoreX + scoreHalfWidth, 14, 33);
                // Switches to frame 2 for the last 15 seconds of the final minute, based on the
                // values from the modulo step.
                if (seconds <= 15 && minutes == 0) {
                    effectSprites[1].setFrame(2);
                }

                effectSprites[1].drawText(Engine.graphics, timeLabel, 72, 14, 33);
            } else if (difficulty == 7) {
                // Mode 7 draws nothing at all on screen 122.
                if (screenId != 122) {
                    int shownTargets = 0;
                    int shownValue = 0;
                    String timeLabel = "";
                    effectSprites[1].setFrame(0);
                    int firstColumnX = getSpriteAttr(49, 11, 2);
                    int secondColumnX = getSpriteAttr(49, 7, 2);
                    int thirdColumnX = getSpriteAttr(49, 9, 2);
                    // One half-width, from frame 74, centers all three columns.
                    int halfWidth = sprites[12].getWidth(74) >> 1;
                    setSpriteAttr(49, 19, 10, 0);
                    setSpriteAttr(49, 20, 10, 0);
                    setSpriteAttr(49, 5, 10, 0);
                    setSpriteAttr(49, 6, 10, 0);
                    // With a timer mode active and the delay used up, mode 1 keeps showing the
                    // totals, while other modes leave the counts at zero and the time label empty.
                    if (timeMode != 0 && delay <= 0) {
                        if (timeMode == 1) {
                            shownTargets = totalTargets;
                            shownValue = valueTwo;
                        }
                    } else {
                        setSpriteAttr(49, 1, 10, 1);
                        if (flagFifteen) {
                            setSpriteAttr(49, 3, 10, 1);
                        }

                        // Whole hours are dropped: delay = 3700000 gives 3700 s, wholeHours 3600,
                        // so 100 s remain, which makes minutes 1 and seconds 40.
                        int totalSeconds = delay / 1000;
                        int wholeHours = totalSeconds / 3600 * 3600;
                        int secondsInHour = totalSeconds - wholeHours;
                        int minutes = secondsInHour / 60;
                        int seconds = secondsInHour - minutes * 60;
                        shownTargets = totalTargets;
                        shownValue = valueTwo;
                        if (delay <= 0) {
                            timeLabel = "0:00";
                        } else if (delay < 10000) {
                            // Under ten seconds the delay is turned into seconds scaled by 16384
                            // and formatted by Engine.formatFixed with 2, prefixed by "0".
                            timeLabel = "0" + Engine.formatFixed((delay << 14) / 1000, 2);
                        } else {
                            String pad = "";
                            if (seconds <= 9) {
                                pad = "0";
                            }

                            String secondsText = pad + Integer.toString(seconds);
                            // A leading "0" is always added, so 75000 ms reads "01:15".
                            timeLabel = "0" + minutes + ":" + secondsText;
                        }
                    }

                    // Because && binds tighter than ||, the timer is drawn either while any delay
                    // remains, or when timeMode is 0, countFourteen is 0 and the state is not 512.
                    if (timeMode == 0 && countFourteen == 0 && currentState != 512 || delay > 0) {
                        effectSprites[1].setFrame(2);
                        effectSprites[1].drawText(Engine.graphics, getLabel(804), 72, 26, 33);
                        effectSprites[1].drawText(Engine.graphics, timeLabel, 72, 14, 33);
                        effectSprites[1].setFrame(0);
                    }

                    if (countFourteen == 0 && currentState != 512) {
                        // Read as (spareCount <= 0 and not drawPending2) or timeMode == 0;
                        // otherwise the spare layout in the else branch is used.
                        if (spareCount <= 0 && !drawPending2 || timeMode == 0) {
                            // A positive timerOne shows progress against it in the third column,
                            // plus a targets column when a timer mode is on.
                            if (timerOne > 0) {
                                int targets = totalTargets;
                                int progress = difficulty2;
                                if (timeMode != 0) {
                                    setSpriteAttr(49, 7, 10, 1);
                                    setSpriteAttr(49, 8, 10, 1);
                                    effectSprites[1].drawText(Engine.graphics, "" + targets + "/" + requiredTargets, secondColumnX + halfWidth, 22, 33);
                                }

                                setSpriteAttr(49, 10, 6, 7);
                                setSpriteAttr(49, 9, 10, 1);
                                setSpriteAttr(49, 10, 10, 1);
                                effectSprites[1].drawText(Engine.graphics, "" + progress + "/" + timerOne, thirdColumnX + halfWidth, 22, 33);
                            } else if (timerMax > 0) {
                                // Counts down: timerMax 10 with timerTwo 3 shows "7/10", one row
                                // higher than the other counters.
                                int remainingCount = timerMax - timerTwo;
                                setSpriteAttr(49, 10, 6, 11);
                                setSpriteAttr(49, 9, 10, 1);
                                setSpriteAttr(49, 10, 10, 1);
                                effectSprites[1].drawText(Engine.graphics, "" + remainingCount + "/" + timerMax, thirdColumnX + halfWidth, 14, 33);
                            } else {
                                // The targets column needs requiredTargets other than -1 and
                                // either a level other than -1 or all targets met.
                                if ((curLevel != -1 || requiredTargets == totalTargets) && requiredTargets != -1 && countFourteen == 0 && currentState != 512) {
                                    setSpriteAttr(49, 7, 10, 1);
                                    setSpriteAttr(49, 8, 10, 1);
                                    effectSprites[1].drawText(Engine.graphics, "" + shownTargets + "/" + requiredTargets, secondColumnX + halfWidth, 22, 33);
                                }

                                // The value column appears only when maxWidth is non-zero.
                                if (maxWidth != 0) {
                                    setSpriteAttr(49, 9, 10, 1);
                                    setSpriteAttr(49, 10, 10, 1);
                                    effectSprites[1].drawText(Engine.graphics, "" + shownValue + "/" + itemLimit, thirdColumnX + halfWidth, 22, 33);
                                }
                            }
                        } else {
                            // The spare layout uses all three columns on the upper row, and the
                            // middle one always starts its count at 0.
                            int targets = totalTargets;
                            int value = valueTwo;
                            setSpriteAttr(49, 11, 10, 1);
                            setSpriteAttr(49, 7, 10, 1);
                            setSpriteAttr(49, 9, 10, 1);
                            setSpriteAttr(49, 12, 6, 14);
                            setSpriteAttr(49, 8, 6, 16);
                            setSpriteAttr(49, 10, 6, 0);
                            setSpriteAttr(49, 12, 10, 1);
                            setSpriteAttr(49, 8, 10, 1);
                            setSpriteAttr(49, 10, 10, 1);
                            if ((curLevel != -1 || requiredTargets == totalTargets) && requiredTargets != -1) {
                                effectSprites[1].drawText(Engine.graphics, "" + targets + "/" + requiredTargets, firstColumnX + halfWidth, 14, 33);
                            }

                            effectSprites[1].drawText(Engine.graphics, "" + 0 + "/" + spareCount, secondColumnX + halfWidth, 14, 33);
                            if (maxWidth != 0) {
                                effectSprites[1].drawText(Engine.graphics, "" + value + "/" + itemLimit, thirdColumnX + halfWidth, 14, 33);
                            }
                        }
                    }
                }
            } else if (difficulty == 3 && currentState != 530 && currentState != 509) {
                effectSprites[1].setFrame(1);
                Integer.toString(defensePower);
                String lapText = Integer.toString(currentLap);
                String firstScore;
                String secondScore;
                // Picks the pair of scores from which of defensePower and currentLap are zero:
                // both zero gives dragEndX and the lap, only the lap zero gives luckStat and
                // dragEndX, and anything else gives luckStat and dragStartX.
                if (defensePower == 0 && currentLap == 0) {
                    firstScore = Integer.toString(dragEndX);
                    secondScore = lapText;
                } else if (defensePower != 0 && currentLap == 0) {
                    firstScore = Integer.toString(luckStat);
                    secondScore = Integer.toString(dragEndX);
                } else {
                    firstScore = Integer.toString(luckStat);
                    secondScore = Integer.toString(dragStartX);
                }

                effectSprites[1].setText(firstScore, null);
                int[] clip = clipRects[34];
                // The two clip boxes are centered on x = −28 and x = 172, using the same geometry
                // as the timer box.
                clip[0] = -28 - (Sprite.frameWidth >> 1) - 1;
                clip[1] = 14 - Sprite.frameHeight;
                clip[2] = Sprite.frameWidth + 1;
                clip[3] = Sprite.frameHeight + 1;
                clip[4] = 1;
                effectSprites[1].setText(secondScore, null);
                int[] secondClip = clipRects[35];
                secondClip[0] = 172 - (Sprite.frameWidth >> 1) - 1;
                secondClip[1] = 14 - Sprite.frameHeight;
                secondClip[2] = Sprite.frameWidth + 1;
                secondClip[3] = Sprite.frameHeight + 1;
                secondClip[4] = 1;
                int firstX = getSpriteAttr(49, 13, 2) + (sprites[12].getWidth(getSpriteAttr(49, 13, 6)) >> 1);
                int secondX = getSpriteAttr(49, 14, 2) + (sprites[12].getWidth(getSpriteAttr(49, 14, 6)) >> 1);
                setSpriteAttr(49, 13, 10, 1);
                setSpriteAttr(49, 14, 10, 1);
                effectSprites[1].setFrame(0);
                // Attribute 2 plus half the frame width gives each column's center; the label and
                // score for the active slot are drawn 193 pixels to the right of it.
                if (difficulty == 3) {
                    if (activeSlot == 0) {
                        effectSprites[1].drawText(Engine.graphics, getLabel(806), firstX - -193, 26, 33);
                    } else if (activeSlot == 1) {
                        effectSprites[1].drawText(Engine.graphics, getLabel(806), secondX - -193, 26, 33);
                    }
                } else {
                    effectSprites[1].drawText(Engine.graphics, getLabel(925), firstX, 26, 33);
                    effectSprites[1].drawText(Engine.graphics, getLabel(925), secondX, 26, 33);
                }

                if (activeSlot == 0) {
                    effectSprites[1].drawText(Engine.graphics, firstScore, firstX - -193, 14, 33);
                } else if (activeSlot == 1) {
                    effectSprites[1].drawText(Engine.graphics, secondScore, secondX - -193, 14, 33);
                }
            } else if (difficulty == 5 && currentState != 530 && currentState != 509) {
                effectSprites[1].setFrame(0);
                // Both lines come from templates filled with one value; the second template
                // depends on whether menuState is 3.
                String defenseText = Integer.toString(defensePower);
                String lapText = Integer.toString(currentLap);
                String firstLine = Engine.format(getLabel(607), new String[]{defenseText});
                String secondLine;
                if (menuState == 3) {
                    secondLine = Engine.format(getLabel(608), new String[]{lapText});
                } else {
                    secondLine = Engine.format(getLabel(923), new String[]{lapText});
                }

                effectSprites[1].setText(firstLine, null);
                int[] clip = clipRects[34];
                clip[0] = -28 - (Sprite.frameWidth >> 1) - 1;
                clip[1] = 14 - Sprite.frameHeight;
                clip[2] = Sprite.frameWidth + 1;
                clip[3] = Sprite.frameHeight + 1;
                clip[4] = 1;
                effectSprites[1].setText(secondLine, null);
                int[] secondClip = clipRects[35];
                secondClip[0] = 172 - (Sprite.frameWidth >> 1) - 1;
                secondClip[1] = 14 - Sprite.frameHeight;
                secondClip[2] = Sprite.frameWidth + 1;
                secondClip[3] = Sprite.frameHeight + 1;
                secondClip[4] = 1;
                // Only the active slot's line is drawn, at x = 222; the other is used only to size
                // clipRects[35].
                if (activeSlot == 0) {
                    effectSprites[1].drawText(Engine.graphics, firstLine, 222, 22, 33);
                } else if (activeSlot == 1) {
                    effectSprites[1].drawText(Engine.graphics, secondLine, 222, 22, 33);
                }
            } else if (difficulty == 9) {
                setSpriteAttr(49, 19, 10, 0);
                setSpriteAttr(49, 20, 10, 0);
                String bombText = Integer.toString(bombCount);
                effectSprites[1].setFrame(0);
                effectSprites[1].setText(bombText, null);
                int[] clip = clipRects[34];
                clip[0] = 72 - (Sprite.frameWidth >> 1) - 1;
                clip[1] = 14 - Sprite.frameHeight;
                clip[2] = Sprite.frameWidth + 1;
                clip[3] = Sprite.frameHeight + 1;
                clip[4] = 1;
                int roundX = getSpriteAttr(49, 5, 2);
                int bombX = getSpriteAttr(49, 1, 2);
                int levelX = getSpriteAttr(49, 4, 2) + (sprites[12].getWidth(getSpriteAttr(49, 4, 6)) >> 1);
                int roundHalfWidth = sprites[12].getWidth(getSpriteAttr(49, 5, 6)) >> 1;
                int bombHalfWidth = sprites[12].getWidth(getSpriteAttr(49, 1, 6)) >> 1;
                // The fixed "-2" and the enemyCountD penalty appear only in state 508, drawn at
                // the bomb column plus 120.
                if (currentState == 508 && screenState == 38) {
                    effectSprites[1].setText(bombText, null);
                    effectSprites[1].setFrame(3);
                    effectSprites[1].drawText(Engine.graphics, "-2", 92, 29, 36);
                    effectSprites[1].drawText(Engine.graphics, "-" + enemyCountD, bombX + bombHalfWidth + 20 + 100, 29, 36);
                }

                effectSprites[1].setFrame(0);
                setSpriteAttr(49, 6, 10, 0);
                setSpriteAttr(49, 5, 10, 1);
                effectSprites[1].drawText(Engine.graphics, getLabel(806), bombX + bombHalfWidth, 26, 33);
                effectSprites[1].drawText(Engine.graphics, getLabel(807), levelX, 26, 33);
                effectSprites[1].drawText(Engine.graphics, getLabel(809), roundX + roundHalfWidth, 26, 33);
                effectSprites[1].drawText(Engine.graphics, bombText, bombX + bombHalfWidth, 14, 33);
                effectSprites[1].drawText(Engine.graphics, "" + (baseLevel + 1), levelX, 14, 33);
                effectSprites[1].drawText(Engine.graphics, "" + battleRound, roundX + roundHalfWidth, 14, 33);
            }

            // Only the timed modes show the shared countdown; the others hide both clip areas.
            if (difficulty != 0 && difficulty != 1 && difficulty != 2 && difficulty != 4 && difficulty != 5 || screenId == 56) {
                clipRects[34][4] = 0;
                clipRects[35][4] = 0;
                return;
            }

            // A mode 1 duration left at zero is set once from levelSix minutes in milliseconds,
            // for example 3 gives 180000, and keeps that value in the shared field.
            if (durationValue == 0 && difficulty == 1) {
                durationValue = levelSix * 60 * 1000;
            }

            // remaining only chooses the branch, while minutes and seconds come from timeoutValue;
            // 75000 gives "01:15" and 5000 gives "00:05".
            long remaining = durationValue - timestampOne;
            int totalSeconds = timeoutValue / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            String timeLabel;
            if (remaining <= 0L) {
                timeLabel = "0:00";
            } else if (remaining >= 10000L) {
                if (seconds <= 9) {
                    timeLabel = "0" + Integer.toString(minutes) + ":0" + Integer.toString(seconds);
                } else {
                    timeLabel = "0" + Integer.toString(minutes) + ":" + Integer.toString(seconds);
                }
            } else if (seconds <= 9) {
                timeLabel = "0" + Integer.toString(minutes) + ":0" + Integer.toString(seconds);
            } else {
                timeLabel = "0" + Integer.toString(minutes) + ":" + Integer.toString(seconds);
            }

            effectSprites[1].setText(timeLabel, null);
            // For mode 5 this replaces the rectangle set above in clipRects[34]; clipRects[35]
            // keeps its earlier values and flag.
            int[] clip = clipRects[34];
            clip[0] = 72 - (Sprite.frameWidth >> 1) - 1;
            clip[1] = 14 - Sprite.frameHeight;
            clip[2] = Sprite.frameWidth + 1;
            clip[3] = Sprite.frameHeight + 1;
            clip[4] = 1;
            if (lastTickMillis > 0L) {
                effectSprites[1].setText(timeLabel, null);
                effectSprites[1].setFrame(3);
                effectSprites[1].drawText(Engine.graphics, "-" + enemyCountB, 102, 14, 36);
            }

            // Frame 2 for the final 15 seconds, frame 0 otherwise, chosen from the timeoutValue
            // parts.
            if (seconds <= 15 && minutes == 0) {
                effectSprites[1].setFrame(2);
            } else {
                effectSprites[1].setFrame(0);
            }

            // In state 509 the clip box is still set up, but no text is drawn and no attribute is
            // changed.
            if (currentState != 509) {
                setSpriteAttr(49, 1, 10, 1);
                effectSprites[1].drawText(Engine.graphics, getLabel(804), 72, 26, 33);
                effectSprites[1].drawText(Engine.graphics, timeLabel, 72, 14, 33);
            }
        }
    }

    private static void initLayout() {
        // Stored point coordinates are shifted right by ArrayUtil.shift to whole units and then
        // offset by 280 and 190 to place entry 2.
        setSpriteAttr(screenId, 2, 2, (pointArrayFour[0] >> ArrayUtil.shift) + 280);
        setSpriteAttr(screenId, 2, 3, (pointArrayFour[1] >> ArrayUtil.shift) + 190);
        // Each camera mode selects its own frames for entries 8 to 10 and its own labels; every
        // mode other than 1 and 2 gets the third set.
        if (cameraMode == 1) {
            setSpriteAttr(screenId, 8, 6, 19);
            setSpriteAttr(screenId, 9, 6, 15);
            setSpriteAttr(screenId, 10, 6, 18);
            timeText = getLabel(179);
            headerText = getLabel(181);
            hintText = getLabel(179);
        } else if (cameraMode == 2) {
            setSpriteAttr(screenId, 8, 6, 20);
            setSpriteAttr(screenId, 9, 6, 15);
            setSpriteAttr(screenId, 10, 6, 17);
            timeText = getLabel(178);
            headerText = getLabel(182);
            hintText = getLabel(178);
        } else {
            setSpriteAttr(screenId, 8, 6, 19);
            setSpriteAttr(screenId, 9, 6, 16);
            setSpriteAttr(screenId, 10, 6, 17);
            timeText = getLabel(177);
            headerText = getLabel(180);
            hintText = getLabel(177);
        }

        adjustGroup(52);
        adjustGroup(53);
        int index;
        if (cameraMode != 2) {
            // Outside mode 2, entries 1 to 3 get attribute 10 set to 1 and itemFlags 1 to 4 have
            // bit 31 cleared; mode 2 does the opposite.
            for (index = 1; index <= 3; ++index) {
                setSpriteAttr(screenId, index, 10, 1);
            }

            for (index = 1; index <= 4; ++index) {
                itemFlags[index] &= Integer.MAX_VALUE;
            }
        } else {
            for (index = 1; index <= 3; ++index) {
                setSpriteAttr(screenId, index, 10, 0);
            }

            for (index = 1; index <= 4; ++index) {
                itemFlags[index] |= 0x80000000;
            }
        }

        // Records the mode as a byte; cameraMode values above 127 would wrap.
        indexSixteen = (byte) cameraMode;
    }

    private static void clearScreen() {
        // drawingOffscreen is true only while the offscreen frames are redrawn.
        drawingOffscreen = true;
        altGraphics = canvasViews[0].canvas.getGraphics();
        altGraphics.setColor(0);
        // Fills 320 by 240 in colour 0 on the first canvas view before groups 5 and 7 are drawn
        // onto it.
        Engine.fillRect(altGraphics, 0, 0, 320, 240);
        updateAllFrames(5);
        updateAllFrames(7);
        drawingOffscreen = false;
    }

    private static void renderToBuffer() {
        drawingOffscreen = true;
        // Engine.graphics is pointed at the offscreen canvas so that every draw below lands there,
        // and is put back afterwards so later drawing goes to the previous target.
        Graphics previousGraphics = Engine.graphics;
        altGraphics = canvasViews[0].canvas.getGraphics();
        Engine.graphics = altGraphics;
        updateAllFrames(5);
        updateAllFrames(7);
        // Drawing order sets the layering: groups 5 and 7, then the settings, then groups 49 and
        // 50 on top.
        gameSettings.draw(Engine.graphics);
        updateAllFrames(49);
        updateAllFrames(50);
        Engine.graphics = previousGraphics;
        drawingOffscreen = false;
    }

    private static void resetAndInit() {
        pendingCount = 0;
        setSpriteAttr(53, 1, 10, 1);
        // pendingCount is reset and entry 1 of group 53 turned on before the layout is rebuilt.
        initLayout();
    }

    /**
     * Adjusts the tile values once; entries 15 to 17 are scaled in 14-bit fixed point.
     */
    public static void applyScaleOnce() {
        // The flag makes later calls do nothing, so the offsets are never applied twice.
        if (!scaleApplied) {
            scaleApplied = true;
            currentTiles[3] += 96;
            currentTiles[4] = 1;
            currentTiles[7] -= 25;
            currentTiles[8] += 25;
            // Multiplies in long to avoid int overflow, adds 8192 (half of 16384) to round to
            // nearest, and shifts back by 14; 100 with a factor of 24576 gives 150. The result is
            // cut to a short.
            currentTiles[15] = (short) (int) ((long) currentTiles[15] * Config.scaleFactor + 8192 >> 14);
            currentTiles[16] = (short) (int) ((long) currentTiles[16] * Config.scaleFactor + 8192 >> 14);
            currentTiles[17] = (short) (int) ((long) currentTiles[17] * Config.scaleFactor + 8192 >> 14);
        }
    }

    /**
     * Counts the entries equal to 1 in the group's block of four.
     */
    static int countFlagsInGroup(int group) {
        int count = 0;

        // group << 2 is group × 4, so group 2 checks entries 8 to 11; the result is 0 to 4, and
        // ballStates needs at least group × 4 + 4 entries.
        for (int i = group << 2; i < (group << 2) + 4; ++i) {
            if (ballStates[i] == 1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Swaps the positions of random pairs among the actors that are not removed.
     */
    private static void shuffleSlots() {
        int count = 0;
        // Holds the indices 0 to 15 of actors that are not removed, packed at the front; count is
        // how many there are.
        int[] candidates = new int[16];

        for (int i = 0; i <= 15; ++i) {
            if (!actorList[i].removed) {
                candidates[count++] = i;
            }
        }

        // Makes count swaps of valueA and valueB only, leaving other fields in place; with no
        // candidates nothing happens, and a draw where first equals second changes nothing.
        for (int n = 0; n < count; ++n) {
            int first = Engine.randomInt(0, count);
            int second = Engine.randomInt(0, count);
            int savedA = actorList[candidates[first]].valueA;
            int savedB = actorList[candidates[first]].valueB;
            actorList[candidates[first]].valueA = actorList[candidates[second]].valueA;
            actorList[candidates[first]].valueB = actorList[candidates[second]].valueB;
            actorList[candidates[second]].valueA = savedA;
            actorList[candidates[second]].valueB = savedB;
        }

    }

    private static void setupCountdown() {
        // indexEight and attribute 8 of entry 0 in group 94 are both set to 40.
        indexEight = 40;
        adjustRow126(94);
        setSpriteAttr(94, 0, 8, 40);
        adjustGroup(94);
    }

    private static void clearCountdown() {
        // Puts indexEight back to -1, the value it holds when no countdown has been set up.
        indexEight = -1;
    }

    private static void setAllFlagsHigh() {
        for (int i = 0; i < itemFlags.length; ++i) {
            // Sets bit 31 on every entry except those exactly equal to 32768; entries that already
            // have the bit set stay unchanged.
            if (itemFlags[i] != 32768) {
                itemFlags[i] |= 0x80000000;
            }
        }

    }

}
