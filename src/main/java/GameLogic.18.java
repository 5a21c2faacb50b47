/**
 * Static routines that drive a staged sequence of menu steps, transitions and on-screen motion,
 * all through fields shared with GameScreen. selectAnimation and advanceSequence choose the step
 * and show its label; advanceSequence hands action code 10 to applyStageFlags. applyStageFlags
 * sets or clears bit 31 of itemFlags entries, picks which slots of sprite group 66 are shown
 * through markListedSlots, and can auto-step the pointer. runTransition moves gameMode from 4
 * through 8, 9 and 10. refreshTimingState must run before advanceMotion, since it resets the two
 * scroll positions, their matrices and the per-frame step. The remaining helpers keep a name list,
 * a queue held in parallel arrays, and panel texts and totals.
 */
public final class GameLogic extends GameScreen
{

    private static void selectAnimation()
    {
        // Bit value 8 selects side A and 0x10 selects side B; side A is tested first, so it wins
        // when both bits are set.
        boolean sideA = (menuFlags & 8) != 0;
        boolean sideB = (menuFlags & 0x10) != 0;
        if (sideA)
        {
            // Mode 4 is the case runTransition turns into its one-second wait, and the pending
            // mask gains bit animOffset: offset 3 ORs in 8.
            gameMode = 4;
            //Mark the current offset as pending
            pendingBits |= 1 << animOffset;
            // menuStep is set before the labels because it indexes them, so side A always reads
            // element 4 of the chosen label array.
            menuStep = 4;
            //Show the label for this step, picked by the animation offset
            if (animOffset == 0)
            {
                // At most one of these tests can match, so the missing returns change nothing; an
                // animOffset outside 0 to 5 shows no label but keeps the mode, pending bit and
                // step already set.
                selectFighter(stepLabels0[menuStep], 580);
            }
            if (animOffset == 1)
            {
                selectFighter(stepLabels1[menuStep], 580);
            }
            if (animOffset == 2)
            {
                selectFighter(stepLabels2[menuStep], 580);
            }
            if (animOffset == 3)
            {
                selectFighter(stepLabels3[menuStep], 580);
            }
            if (animOffset == 4)
            {
                selectFighter(stepLabels4[menuStep], 580);
            }
            if (animOffset == 5)
            {
                selectFighter(stepLabels5[menuStep], 580);
                return;
            }
        }
        else if (sideB)
        {
            // Side B leaves gameMode and pendingBits alone and only moves to step 5, showing
            // element 5 with 670.
            menuStep = 5;
            //Show the label for this step, picked by the animation offset
            if (animOffset == 0)
            {
                selectFighter(stepLabels0[menuStep], 670);
                return;
            }
            if (animOffset == 1)
            {
                selectFighter(stepLabels1[menuStep], 670);
                return;
            }
            if (animOffset == 2)
            {
                selectFighter(stepLabels2[menuStep], 670);
                return;
            }
            if (animOffset == 3)
            {
                selectFighter(stepLabels3[menuStep], 670);
                return;
            }
            if (animOffset == 4)
            {
                selectFighter(stepLabels4[menuStep], 670);
                return;
            }
            if (animOffset == 5)
            {
                selectFighter(stepLabels5[menuStep], 670);
            }
        }
    }

    /**
     * Dispatches on actionCode: 0 shows a label and moves to step 3, 10 runs applyStageFlags, and
     * any other code does nothing.
     */
    private static void advanceSequence()
    {
        if (actionCode == 0)
        {
            // The label is read with the old menuStep before it is overwritten, and always from
            // stepLabels5, whatever animOffset is.
            selectFighter(stepLabels5[menuStep], -1);
            menuStep = 3;
        }
        else if (actionCode == 10)
        {
            applyStageFlags();
        }
    }

    /**
     * Steps gameMode through 4, 8, 9, 10; any other mode, 10 included, becomes -1 and stays -1 on
     * later calls.
     */
    private static void runTransition()
    {
        switch (gameMode)
        {
            case 4:
                //Wait 1 second
                try
                {
                    // The sleep blocks the calling thread for the whole second; an interruption or
                    // other exception is ignored and the mode still becomes 8.
                    Thread.sleep(1000L);
                }
                catch (Exception e)
                {
                }
                gameMode = 8;
                battleCommandMenu = false;
                optionsMenuVariant = false;
                syncAudioFlags();
                break;
            case 8:
                gameMode = 9;
                break;
            case 9:
                gameMode = 10;
                break;
            default:
                gameMode = -1;
                break;
        }

        // Only case 4 can leave gameMode at 8 here, because case 8 has already moved on to 9.
        if (gameMode == 8)
        {
            //Reset various variables
            pickerEntriesVisible = true;
            menuState = 0;
            difficulty = 0;
            // targetPosition copies tileSelectionIndex after it is set, so both end up 11.
            tileSelectionIndex = 11;
            animValue = offsetValue;
            targetPosition = tileSelectionIndex;
            // The level is loaded before switching to screen 500, and the return skips the tail
            // setup below.
            loadLevel();
            goToScreen(500);
            return;
        }
        // Every other outcome, modes 9, 10 and -1, reaches this setup instead.
        frameCount = 6;
        activeMenu = servicesMenu;
        setPendingValue(4);
    }


    //Hide every slot of sprite group 66, then show the listed ones
    static void markListedSlots(int[] indexes)
    {
        // Each slot is first set to 0 and then to 1 if it appears in the list, so duplicates and
        // indexes outside the group change nothing, an empty array hides every slot, and the cost
        // is slots times list length.
        for (int index = 0; index < tileData2[66].length; ++index)
        {
            setSpriteAttr(66, index, 10, 0);

            for (int slot = 0; slot < indexes.length; ++slot)
            {
                if (indexes[slot] == index)
                {
                    setSpriteAttr(66, index, 10, 1);
                    break;
                }
            }
        }
    }

    /**
     * Works in three phases: item flags and visible slots, both only when menuState is 5, then an
     * auto-step that runs whatever menuState is; which flags and slots apply is chosen by
     * animOffset and then menuStep.
     */
    private static void applyStageFlags()
    {
        if (menuState == 5)
        {
            if (animOffset == 0)
            {
                if (menuStep == 1)
                {
                    // ORing 0x80000000 sets only bit 31 and keeps the lower bits, so flags pile up
                    // across calls; only the three masks with 0x7fffffff below clear one again.
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[1] |= 0x80000000;
                    itemFlags[2] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 2)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 3)
                {
                    itemFlags[1] |= 0x80000000;
                    itemFlags[2] |= 0x80000000;
                    itemFlags[3] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
            }
            else if (animOffset == 1)
            {
                if (menuStep == 1)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 2)
                {
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 3)
                {
                    itemFlags[5] |= 0x80000000;
                    itemFlags[7] |= 0x80000000;
                    itemFlags[8] |= 0x80000000;
                    itemFlags[9] |= 0x80000000;
                }
                else if (menuStep == 4)
                {
                    // On screen 6 this step only sets flags 3 and 6; on any other screen it also
                    // opens the menu and resets sprite group 12.
                    if (screenId == 6)
                    {
                        itemFlags[3] |= 0x80000000;
                        itemFlags[6] |= 0x80000000;
                    }
                    else
                    {
                        menuOpen = true;
                        // Slots 4 to 7 of group 12 get attribute 11 set to 0 and attributes 7 and
                        // 8 set to twice the loop index: 0, 2, 4, 6.
                        for (int index = 0; index < 4; ++index)
                        {
                            setSpriteAttr(12, index + 4, 11, 0);
                            setSpriteAttr(12, index + 4, 7, index << 1);
                            setSpriteAttr(12, index + 4, 8, index << 1);
                        }
                        itemFlags[5] |= 0x80000000;
                        itemFlags[7] |= 0x80000000;
                        itemFlags[9] |= 0x80000000;
                    }
                }
            }
            else if (animOffset == 2)
            {
                if (menuStep == 1)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 2)
                {
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 3)
                {
                    // cameraMode is read before the auto-step below sets it to 2 for this offset,
                    // so with auto-step on, the first pass may take the else path and later passes
                    // take this one.
                    if (cameraMode == 2)
                    {
                        itemFlags[6] |= 0x80000000;
                        itemFlags[7] |= 0x80000000;
                        // The mask clears bit 31 of entry 8 and keeps its lower bits.
                        itemFlags[8] &= 0x7fffffff;
                        itemFlags[9] |= 0x80000000;
                    }
                    else
                    {
                        itemFlags[7] |= 0x80000000;
                        itemFlags[8] |= 0x80000000;
                        itemFlags[9] |= 0x80000000;
                    }

                }
                else if (menuStep == 4)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
            }
            else if (animOffset == 3)
            {
                if (menuStep == 1)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 2)
                {
                    itemFlags[3] &= 0x7fffffff;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 3)
                {
                    // As with offset 2, the auto-step below sets cameraMode to 1 for this offset,
                    // so this test sees the value left by the previous call.
                    if (cameraMode == 1)
                    {
                        itemFlags[5] |= 0x80000000;
                        itemFlags[8] |= 0x80000000;
                        itemFlags[9] |= 0x80000000;
                        itemFlags[6] |= 0x80000000;
                    }
                    else
                    {
                        itemFlags[5] |= 0x80000000;
                        itemFlags[8] |= 0x80000000;
                        itemFlags[9] |= 0x80000000;
                    }
                }
                else if (menuStep == 4)
                {
                    // Only currentState 620 opens the menu and resets group 12; any other state
                    // just sets flags 3 and 6.
                    if (currentState == 620)
                    {
                        menuOpen = true;
                        for (int index = 0; index < 4; ++index)
                        {
                            setSpriteAttr(12, index + 4, 11, 0);
                            setSpriteAttr(12, index + 4, 7, index << 1);
                            setSpriteAttr(12, index + 4, 8, index << 1);
                        }
                        itemFlags[5] |= 0x80000000;
                        itemFlags[6] |= 0x80000000;
                        itemFlags[9] |= 0x80000000;
                    }
                    else
                    {
                        itemFlags[3] |= 0x80000000;
                        itemFlags[6] |= 0x80000000;
                    }
                }
            }
            else if (animOffset == 4)
            {
                if (menuStep == 1)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 2)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep >= 3)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] &= 0x7fffffff;
                    itemFlags[6] |= 0x80000000;
                }
            }
            else if (animOffset == 5)
            {
                if (menuStep == 1)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                }
                else if (menuStep == 2)
                {
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                }
                else if (menuStep == 3)
                {
                    itemFlags[1] |= 0x80000000;
                    itemFlags[2] |= 0x80000000;
                    itemFlags[3] |= 0x80000000;
                    itemFlags[4] |= 0x80000000;
                    itemFlags[6] |= 0x80000000;
                    itemFlags[7] |= 0x80000000;
                }
            }
        }

        // levelCodes starts empty and markListedSlots always runs in this block, so a step with no
        // listed slots hides all of group 66.
        if (menuState == 5)
        {
            //Slots of sprite group 66 to show for this step
            int[] levelCodes = new int[0];
            if (menuStep != 0)
            {
                if (animOffset == 0)
                {
                    if (menuStep == 1)
                    {
                        levelCodes = new int[]{7, 8};
                    }
                    else if (menuStep == 2)
                    {
                        levelCodes = new int[]{0, 1};
                        // Offset 0 steps 2 and 3 are the only places here that change gameMode, to
                        // 2 and 3.
                        gameMode = 2;

                    }
                    else if (menuStep == 3)
                    {
                        levelCodes = new int[]{3};
                        gameMode = 3;
                    }
                }
                else if (animOffset == 1)
                {
                    if (menuStep == 1)
                    {
                        levelCodes = new int[0];
                    }
                    else if (menuStep == 2)
                    {
                        levelCodes = new int[]{2};
                    }
                    else if (menuStep == 3)
                    {
                        levelCodes = new int[0];
                    }
                    else if (menuStep == 4)
                    {
                        // Both branches list slot 3, so screenId makes no difference to the
                        // visible slots.
                        if (screenId == 6)
                        {
                            levelCodes = new int[]{3};
                        }
                        else
                        {
                            levelCodes = new int[]{3};
                        }
                    }
                }
                else if (animOffset == 2)
                {
                    if (menuStep == 1)
                    {
                        levelCodes = new int[0];
                    }
                    else if (menuStep == 2)
                    {
                        levelCodes = new int[]{2};
                    }
                    else if (menuStep == 3)
                    {
                        if (cameraMode == 2)
                        {
                            levelCodes = new int[]{3};
                        }
                        else
                        {
                            levelCodes = new int[]{6};
                        }
                    }
                    else if (menuStep == 4)
                    {
                        levelCodes = new int[]{3};
                    }
                }
                else if (animOffset == 3)
                {
                    if (menuStep == 1)
                    {
                        levelCodes = new int[0];
                    }
                    else if (menuStep == 2)
                    {
                        levelCodes = new int[]{2};
                    }
                    else if (menuStep == 3)
                    {
                        if (cameraMode == 1)
                        {
                            levelCodes = new int[0];
                        }
                        else
                        {
                            levelCodes = new int[]{4};
                        }
                    }
                    else if (menuStep == 4)
                    {
                        levelCodes = new int[]{3};
                    }
                }
                else if (animOffset == 4)
                {
                    if (menuStep == 1)
                    {
                        levelCodes = new int[0];
                    }
                    else if (menuStep == 2)
                    {
                        levelCodes = new int[0];
                    }
                    else if (menuStep >= 3)
                    {
                        levelCodes = new int[0];
                    }
                }
                else if (animOffset == 5)
                {
                    if (menuStep == 1)
                    {
                        levelCodes = new int[0];
                    }
                    else if (menuStep == 2)
                    {
                        levelCodes = new int[]{12};
                    }
                    else if (menuStep == 3)
                    {
                        levelCodes = new int[]{15};
                    }
                    else
                    {
                        levelCodes = new int[0];
                    }
                }
            }
            else
            {
                levelCodes = new int[0];
            }

            markListedSlots(levelCodes);
        }

        // Each branch needs at least the given step, so later steps repeat the same pointing.
        if (autoStepEnabled)
        {
            if (animOffset == 0 && menuStep >= 2)
            {
                exitCode = 3;
                pointAt(3, true);
                return;
            }
            else if (animOffset == 1 && menuStep >= 3)
            {
                // Points at whatever exitCode currently holds; within this method only the offset
                // 0 branch sets it, to 3.
                pointAt(exitCode, true);
                setTargetPosition(0, Config.stepSize);
                return;
            }
            else if (animOffset == 2 && menuStep >= 3)
            {
                pointAt(3, true);
                cameraMode = 2;
                return;
            }
            else if (animOffset == 3 && menuStep >= 3)
            {
                // For offset 3 at step 3, for example: point at 9, move the target one step left,
                // and set cameraMode to 1, which the flag and slot choices read on the next call.
                pointAt(9, true);
                setTargetPosition(-Config.stepSize, 0);
                cameraMode = 1;
                return;
            }
        }
    }


    /**
     * Puts scroller A at scaledOne and B at scaledTwo with identity matrices, then sets scrollStep
     * to the rounded quotient of their gap by scaleBase: gap 10, scaleBase 4 gives 327680 / 65536
     * = 5, plus 1 is 6, halved is 3, so 2.5 rounds up to 3. With that step, A moves toward
     * scaledTwo and B toward scaledOne in advanceMotion.
     */
    private static void refreshTimingState()
    {
        //Set up scroller coordinates
        scrollStartA = scaledOne;
        scrollMatrixA = Matrix.identity();
        scrollStartB = scaledTwo;
        scrollMatrixB = Matrix.identity();

        // The overlay counts as valid unless the head name equals label 421 or 422; an empty list
        // counts as valid.
        if (overlayPanel != null &&
                (((String) overlayPanel.name).equals(getLabel(421)) ||
                ((String) overlayPanel.name).equals(getLabel(422))))
        {
            overlayValid = false;
        }
        else
        {
            overlayValid = true;
        }

        // overlayIndex becomes 0 only if it was not already -1, so once reset to -1 it stays -1
        // through this method; head and tail names match whenever the list holds one entry.
        if (overlayValid && overlayIndex != -1 &&
                overlayPanel != null &&
                ((String) overlayPanel.name).equals(
                        (String) overlayTail.name
                ))
        {
            overlayIndex = 0;
        }
        else
        {
            overlayIndex = -1;
        }

        //Rounded fixed-point step per scale unit
        scrollStep = (int) (((long) (scaledTwo - scaledOne) << 14 << 1) / (scaleBase << 14) + 1L) >> 1;
    }

    /**
     * Records a name as the only overlay entry unless menuState is 4 or 5, difficulty 3 has
     * menuFlags bit value 2, the head is label 421 or 422, or the name is already listed.
     */
    private static void appendNameIfAbsent(String name, boolean flag)
    {
        if (menuState == 4 || menuState == 5)
        {
            return;
        }

        if (difficulty == 3 &&
                (menuFlags & 2) != 0)
        {
            return;
        }

        if (overlayPanel != null &&
                (((String) overlayPanel.name).equals(
                                getLabel(421)) ||
                        ((String) overlayPanel.name).equals(
                                getLabel(422))))
        {
            return;
        }

        {
            //Skip names already in the list
            for (
                    Achievement node = overlayPanel;
                    node != null;
                    node = (Achievement) node.next
            )
            {
                // A name already in the list ends the call with the list and count unchanged.
                if (((String) node.name).equals(
                        name
                ))
                {
                    return;
                }
            }

            //Clear the list
            overlayPanel = null;
            // The old entries are dropped before the new node is built, so after a successful call
            // the list holds just this name.
            overlayTail = null;

            //Create name node
            Achievement newEntry = new Achievement();
            newEntry.name = name;
            newEntry.next = (Achievement) null;

            if (overlayPanel == null)
            {
                overlayPanel = newEntry;
                overlayTail = newEntry;
            }
            //Otherwise add it to the end of the list
            else
            {
                overlayTail.next = newEntry;
                overlayTail = newEntry;
            }

            // overlayCount counts accepted names, not list length, so it keeps rising while the
            // list stays at one entry.
            ++overlayCount;
            {
                return;
            }
        }
    }

    /**
     * Does nothing once scrollTimer is zero or below; otherwise moves both scrollers by the
     * frame's step and turns them in opposite directions.
     */
    private static void advanceMotion()
    {
        if (scrollTimer > 0)
        {
            // scrollTimerTwo is decremented only alongside scrollTimer, so it stops counting when
            // scrollTimer runs out.
            scrollTimer -= Engine.frameStep;
            scrollTimerTwo -= Engine.frameStep;

            //Distance moved this frame
            int frame = Engine.frameStep * scrollStep;

            scrollStartA += frame;
            // The angle is frame times 2 to the 14th over timeScale times scaledThree, rounded by
            // the same doubling, plus one, halving trick: frame 6 with divisor 16384 gives 196608
            // / 16384 = 12, then 13, then 6, negated for A.
            scrollMatrixA.multiply(

                    Matrix.axisRotation(0, 0, 1 << 14,

                            -((int) (((long) frame << 14 << 1) / (Engine.timeScale * scaledThree) + 1L) >> 1)
                    )
            );
            // B moves down by the same distance and turns by the positive angle, mirroring A.
            scrollStartB -= frame;
            scrollMatrixB.multiply(Matrix.axisRotation(0, 0, 1 << 14, (int) (((long) frame << 14 << 1) / (Engine.timeScale * scaledThree) + 1L) >> 1));
        }
    }

    /**
     * Slides three slots of sprite group 58 by an offset that holds at zero for one second and
     * then grows with the square of the extra time; startTimeMs must be set beforehand.
     */
    private static void updateFadeOffsets()
    {
        //Get current time
        currentTimeMs = System.currentTimeMillis();

        //Calculate amount of time elapsed
        int elapsedTime = (int) (currentTimeMs - startTimeMs);

        int velocity;
        // A negative elapsed time still gives a positive square, so the sprites move the same way
        // as after the first second.
        if (elapsedTime < 0)
        {
            velocity = (elapsedTime * elapsedTime) / 1000;
        }
        //Hold still during the first second
        else if (elapsedTime < 1000)
        {
            velocity = 0;
        }
        else
        {
            //Quadratic offset over the time past the first second
            velocity = ((elapsedTime - 1000) * (elapsedTime - 1000)) / 1000;
        }

        {
            {
                {
                    // Example at 1680 ms: 680 squared over 1000 is 462, so slot 0 gets -462 + 159
                    // = -303 and slots 1 and 2 get -398.
                    int roll = (-velocity);

                    setSpriteAttr(58, 0, 2, roll + 64 - -95);
                    setSpriteAttr(58, 1, 2, roll + 64);
                    setSpriteAttr(58, 2, 2, roll + 64);

                    // Past 1680 ms the timestamp is zeroed after the sprites have been placed for
                    // this frame.
                    if (elapsedTime >= 1680)
                    {
                        //Disable timer
                        currentTimeMs = 0L;
                    }
                }
            }
        }
    }

    //Clear queue
    private static void clearPending()
    {
        // Only the count is reset; old entries stay in the queue arrays beyond queueCount, which
        // bounds the shift loop in handleMenuState.
        queueCount = 0;
        messageFormat = null;
    }

    //Drop the first queued entry
    private static void handleMenuState(int slot)
    {
        // An empty queue is left unchanged; the slot argument is not read.
        if (queueCount <= 0)
        {
            {
                {
                    return;
                }
            }
        }

        // The five arrays are shifted together so their entries stay aligned; with three entries,
        // 1 moves to 0 and 2 moves to 1, overwriting the first.
        for (int index = 1; index < queueCount; ++index)
        {
            queueDelays[index - 1] = queueDelays[index];
            queueTexts[index - 1] = queueTexts[index];
            queueTypes[index - 1] = queueTypes[index];
            queueRepeats[index - 1] = queueRepeats[index];
            queueIds[index - 1] = queueIds[index];
        }

        queueTexts[queueCount] = null;
        // The count drops by one, from 3 to 2 in that example.
        queueCount--;
    }

    /**
     * Blanks the eight panel strings, releases the button, resets countEleven and adds the seven
     * base entries, plus any bonus, to totalSum.
     */
    private static void resetPanelState()
    {
        titleText = "";
        subtitleText = "";
        hintText = "";
        footerText = "";

        titleText2 = "";
        detailText = "";
        helpText = "";
        bonusText = "";

        buttonDown = false;

        // countEleven keeps countBase unless the bonus step below replaces it with gold.
        countEleven = countBase;

        indexEleven = -1;

        for (int index = 0; index < 10; ++index)
        {
            // indexEleven starts at -1, so the ten passes see 0 to 9, and passes 8 and 9 do
            // nothing.
            ++indexEleven;

            //Sum the first seven entries
            if (indexEleven < 7)
            {
                // totalSum is added to, not reset, so repeated calls keep accumulating.
                totalSum += septetArray[indexEleven];
                continue;
            }
            else if (bonusAdjust != 0)
            {
                // Only pass 7 acts, and only while bonusAdjust is non-zero.
                boolean auto = (lastEventCode == 0);

                if (indexEleven == 7)
                {
                    if (auto)
                    {
                    }
                    else
                    {
                        // Any lastEventCode other than 0 cancels the bonus, so the add below
                        // contributes 0.
                        bonusAdjust = 0;
                    }

                    // Example: seven entries of 1, bonusAdjust 5 and lastEventCode 0 add 12 to
                    // totalSum; with lastEventCode 3 they add 7, and countEleven is gold either
                    // way.
                    countEleven = gold;
                    totalSum += bonusAdjust;
                }
            }
        }
    }
}
