/*
 * Handles contacts between pairs of Sprite2 objects and draws sprites, a per-side marker model and
 * texture data for the game screen. Every method reads and writes static state shared through
 * GameScreen, such as bit masks indexed by sprite index, per-slot arrays indexed by activeSlot,
 * score arrays and flags. applyMoveEffect first appends the pair to the nodeGrid history and then
 * dispatches on the destination type, which raises counters, scores and sound effects. drawSprites
 * and drawIndicator project positions into fixed-point values with 14 fractional bits and then
 * zero the matching clipRects entry. loadTexture fills mapData and the shared map size from a
 * sprite frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Collision handling and marker/sprite drawing for the game screen.
 */
public final class GameLogic extends GameScreen {

    /**
     * Does nothing while cameraDirty is set. Otherwise it logs the pair, then branches on
     * dst.type, where 1, 2 and 8 to 64 each have their own rules. A src without an owner is logged
     * but takes no part in the dispatch.
     */
    static void applyMoveEffect(Sprite2 src, Sprite2 dst) {
        if (cameraDirty) {
            return;
        }

        // Record collision interaction history if buffer not full
        if (tickCount < 200 && ((tickCount <= 0
                || src != nodeGrid[tickCount - 1][0]
                || dst != nodeGrid[tickCount - 1][1])
        )) {
            // Row tickCount receives the pair, so nodeGrid holds up to 200 rows in contact order.
            // A pair identical to the previous row is not added again, so a contact that persists
            // is logged once until another pair comes in between.
            nodeGrid[tickCount][0] = src;
            nodeGrid[tickCount][1] = dst;
            tickCount++;

            // When src.type is 1 the inner test always holds, so this branch queues effect 56
            // twice, and it lowers timerTwo only while timerOne is positive.
            if (src.type == 1 && dst.type == 1024) {
                int localIndex = src.index;
                queueEffect(56);
                if (localIndex == 0 || src.type == 1) {
                    queueEffect(56);
                    if (timerOne > 0) {
                        timerTwo--;
                    }
                }
            }
            else if (src.type == 1 && dst.type == 1 && (
                    src.index >= 0 && src.index <= 15) && (
                    dst.index >= 0 && dst.index <= 15)) {
                // Both indices were checked to lie in 0..15 just above, so each shift picks a real
                // bit of slotLimit. If both bits are set, src's index wins as markedIndex.
                if ((slotLimit & 1 << src.index) != 0 || (slotLimit & 1 << dst.index) != 0) {
                    int markedIndex;
                    if ((slotLimit & 1 << src.index) != 0) {
                        markedIndex = src.index;
                    } else {
                        markedIndex = dst.index;
                    }
                    // The stored value is either 0 or the src bit itself. With src.index 3 and bit
                    // 3 set in slotLimit it is 8, even when markedIndex came from dst.
                    counters[markedIndex] = slotLimit & 1 << src.index;
                    if (frameCounter == 66) {
                        Sprite2.dirty = true;
                    }
                }
            }
            else if (src.type == 1 && src.index == 0) {
                // Row 0 holds the first pair ever logged. When tickCount is 1 the current pair is
                // that row, so firstTarget is then this call's dst.
                Sprite2 firstTarget = nodeGrid[0][1];
                boolean firstHitSpecial = false;
                if (firstTarget.type == 8 || firstTarget.type == 16
                        || firstTarget.type == 32 || firstTarget.type == 64) {
                    firstHitSpecial = true;
                }
                // pendingSpecial is raised only for the very first logged contact, only while the
                // active slot's state is -1, and only when that contact's target has type 8, 16,
                // 32 or 64.
                if (carStates[activeSlot] == -1 && firstHitSpecial && tickCount == 1) {
                    pendingSpecial = true;
                }
            }
        }

        // By this point the history row has already been written, so ownerless sprites still
        // affect the tickCount and nodeGrid checks of later calls.
        if (src.owner == null) {
            return;
        }

        // Dispatch collision based on destination type
        switch (dst.type) {
            // centerSeen records that a contact between two type-1 sprites has happened. Case 8 to
            // 64 reads it to decide whether index 0 may count a pickup.
            case 1: {
                centerSeen = true;
                int localIndex = src.index;
                int remoteIndex = dst.index;

                // Share the pressed bit between both sprites
                int srcBit;
                // The pressed bit spreads in one direction only. With localIndex 3, remoteIndex 5
                // and only bit 3 set in pressedMask, bit 5 becomes set too, and if only bit 5 were
                // set then bit 3 would be set instead.
                if (((srcBit = pressedMask >> localIndex & 1) != 0)) {
                    pressedMask |= srcBit << remoteIndex;
                } else {
                    int dstBit;
                    if (((dstBit = pressedMask >> remoteIndex & 1) != 0)) {
                        pressedMask |= dstBit << localIndex;
                    }
                }

                // When neither index is 0, both bits go into heldMask. Indices 2 and 7 add 0x04
                // and 0x80. A contact that involves index 0 leaves heldMask unchanged.
                if (localIndex != 0 && remoteIndex != 0) {
                    heldMask = (heldMask |= 1 << remoteIndex) | 1 << localIndex;
                }

                // Track first collision participant
                if (firstSprite == null) {
                    // Only the first contact that involves a nonzero index sets firstSprite, and
                    // src is preferred over dst. A contact between two index-0 sprites leaves it
                    // null.
                    if (localIndex != 0) {
                        firstSprite = src;
                    } else if (remoteIndex != 0) {
                        firstSprite = dst;
                    }
                }

                // Both branches play effect 15, so the radius comparison does not change the
                // sound. Only blocked suppresses it.
                if (src.radius <= Config.threshold
                        && dst.radius <= Config.threshold) {
                    if (!blocked) {
                        playEffect(15);
                    }
                } else if (!blocked) {
                    playEffect(15);
                }

                if (hasSave) {
                    if (!blocked && runningFlag) {
                    }
                } else if (!warned) {
                    // warned is set whether or not the sound played, so effect 20 can play only on
                    // the first such contact while warned stays true and hasSave is false.
                    if (!blocked && runningFlag) {
                        if (src.radius <= Config.threshold
                                && dst.radius <= Config.threshold) {
                            playEffect(20);
                        } else {
                            playEffect(20);
                        }
                    }
                    warned = true;
                }

                // slotArray keeps four words per slot, and activeSlot << 2 picks that slot's first
                // word as a bit mask of indices. hitCount rises only when one sprite has index 0
                // and the other's bit is in that mask.
                if ((
                        carStates[activeSlot] == -1 && !lockedFlag) && (
                        (localIndex == 0 && (
                                slotArray[activeSlot << 2] & 1 << remoteIndex) != 0)
                                || (remoteIndex == 0 && (
                                slotArray[activeSlot << 2] & 1 << localIndex) != 0)
                )) {
                    if (difficulty == 0
                            || difficulty == 1
                            || difficulty == 4
                    ) {
                        hitCount++;
                    }
                }
                return;
            }

            // Case 2 is a contact between a type-1-style sprite src and an item-like dst. The
            // later code reuses activeSlot, slotArray and the masks built in case 1.
            case 2: {
                int srcIndex = src.index;

                if ((difficulty == 3 || difficulty == 6 || difficulty == 9
                        || difficulty == 5) && srcIndex != 0) {
                    // In difficulties 3, 5, 6 and 9, every contact from a nonzero index is
                    // counted, whatever the slot state.
                    contactCount++;
                }

                if (carStates[activeSlot] == -1) {
                    if (!hasSave) {
                        // 254 covers bits 1 to 7 and 0xfe00 covers bits 9 to 15. srcIndex 10 gives
                        // bit 1024 and stores 0xfe00, while indices 0 and 8 fall into neither
                        // range and store -1.
                        int bit = 1 << srcIndex;
                        if ((bit & 254) != 0) {
                            pairArray[activeSlot] = 254;
                        } else if ((bit & 0xfe00) != 0) {
                            pairArray[activeSlot] = 0xfe00;
                        } else {
                            pairArray[activeSlot] = -1;
                        }
                    }

                    // An index-0 contact clears hintFlag and turns on autoSteer. autoSteer is also
                    // set further down when the slot state is not -1, so it is set in both states.
                    if (srcIndex == 0) {
                        hintFlag = false;
                        autoSteer = true;
                    }

                    if (srcIndex != 0) {
                        // Each scoring path calls checkAchievements and then pre-increments
                        // slowdownTimer. roundScores[3] grows only from the second scoring contact
                        // on, because the test is strictly greater than 1.
                        if (difficulty == 2) {
                            checkAchievements();
                            if (++slowdownTimer > 1) {
                                roundScores[3] += Config.scoreWeights[3];
                            }

                            if (activeSlot != 1 && !hasSave) {
                                if (difficulty == 0
                                        || difficulty == 1
                                        || difficulty == 2
                                        || difficulty == 3
                                ) {
                                    if (keyIndex == 11) {
                                    }
                                }
                            }
                        } else if (srcIndex == 8) {
                            // Index 8 scores only when src is the firstSprite recorded in case 1.
                            // Outside difficulties 3, 5, 6 and 9 it also needs no other targetable
                            // node in the effectSet chain, apart from itemSet, to have its bit in
                            // the active slot's mask.
                            boolean itemBoxUnknown = true;
                            if (firstSprite != src) {
                                itemBoxUnknown = false;
                            } else {
                                if (difficulty != 6 &&
                                        difficulty != 3 &&
                                        difficulty != 5 &&
                                        difficulty != 9
                                ) {
                                    // Any other targetable sprite in the slot mask blocks the score
                                    for (Sprite2 node = effectSet; node != null; node = node.next) {
                                        if (!isTargetable(node)) {
                                            continue;
                                        }

                                        if (node != itemSet) {
                                            if ((slotArray[activeSlot << 2] & 1 << node.index) != 0) {
                                                itemBoxUnknown = false;
                                            }
                                        }
                                    }
                                }
                            }

                            if (itemBoxUnknown) {
                                checkAchievements();
                                if (++slowdownTimer > 1) {
                                    roundScores[3] += Config.scoreWeights[3];
                                }
                            }
                        } else if (lockedFlag || (
                                srcIndex < 8
                                        && counterArray[activeSlot] == 0) || (
                                srcIndex > 8
                                        && counterArray[activeSlot] == 1)
                        ) {
                            // This branch is reached under lockedFlag, or for indices below 8
                            // while counterArray for the slot is 0, or for indices above 8 while
                            // it is 1. In difficulty 5 an index from 1 to 15 scores only against
                            // the active slot's own item.
                            boolean itemBoxUnknown = true;
                            if (difficulty == 5) {
                                if (difficulty == 5) {
                                    if (srcIndex <= 15 && srcIndex > 0) {
                                        if (activeSlot == 0 && dst != leftItem ||
                                                activeSlot == 1 && dst != rightItem) {
                                            itemBoxUnknown = false;
                                        }
                                    }
                                }
                            }

                            if (itemBoxUnknown) {
                                checkAchievements();
                                if (++slowdownTimer > 1) {
                                    roundScores[3] += Config.scoreWeights[3];
                                }
                            }
                        }
                    }
                } else {
                    // Only runs when the slot state is not -1. A tracked index in state 0 raises
                    // pendingRelease.
                    if (!cameraDirty) {
                        if (carStates[activeSlot] == 0
                                && (slotArray[activeSlot << 2] & 1 << srcIndex) != 0
                        ) {
                            pendingRelease = true;
                        }
                    }
                }

                if (carStates[activeSlot] != -1 && srcIndex == 0) {
                    autoSteer = true;
                }

                // notTracked applies only outside difficulty 2. In difficulty 2 every index counts
                // as tracked for the boost and registration steps below.
                boolean notTracked = false;
                if (difficulty != 2 && (
                        slotArray[activeSlot << 2] & 1 << srcIndex) == 0) {
                    notTracked = true;
                }

                boolean queueBlocked = false;
                boolean counted = false;

                // In difficulty 2 a kind-9 src runs the handleInput queue first. Bit 0x4000 of
                // menuFlags, read after that run, then keeps this contact from scoring.
                if (difficulty == 2) {
                    if (src.kind == 9) {
                        expandQueue();
                        if (
                                (menuFlags & 0x4000) != 0x0) {
                            queueBlocked = true;
                        }
                    }
                }

                if (hasSave && menuState != 5) {
                    if (notTracked) {
                        // Untracked sprites are still registered, but they skip the store, volume,
                        // priming and streak steps.
                        registerSprite(src.kind, activeSlot);
                    } else if (!queueBlocked) {
                        // In mode 5 a hit on the other side's item counts for the other side
                        if (difficulty == 5 && (activeSlot == 0 && dst == rightItem
                                || activeSlot == 1 && dst == leftItem)) {
                            // In difficulty 5, hitting the other side's item registers the kind
                            // for the other slot, so slot 0 hitting rightItem credits slot 1.
                            registerSprite(src.kind, activeSlot == 0 ? 1 : 0);
                        } else {
                            registerSprite(src.kind, activeSlot);
                        }

                        if (carStates[activeSlot] == -1) {
                            // skipStore is 1 for index 8 in difficulties 0 and 1, and for index 9
                            // in difficulty 2 or in difficulty 7 with fallbackMode 0. In every
                            // other case dst becomes the slot's nodeArrayFour entry.
                            int skipStore = 0;
                            if (difficulty != 1
                                    && difficulty != 0) {
                                if (difficulty == 2 || (
                                        difficulty == 7
                                                && fallbackMode == 0)
                                ) {
                                    skipStore = srcIndex == 9 ? 1 : 0;
                                }
                            } else {
                                skipStore = srcIndex == 8 ? 1 : 0;
                            }
                            if (skipStore == 0) {
                                nodeArrayFour[activeSlot] = dst;
                            }
                        }
                        // Every slot whose nodeArrayTwo entry equals dst gets its bit in
                        // volumeValue, scanning upward and stopping at the first matching slot
                        // that is already set. With dst in slots 1 and 3 and volumeValue 0 the
                        // result is 0b1010; if bit 1 was already set, slot 3 is left alone.
                        for (int slot = 0; slot < nodeArrayTwo.length; slot++) {
                            int slotBit = 1 << slot;
                            if (dst == nodeArrayTwo[slot]) {
                                if ((
                                        volumeValue & slotBit) != 0x0) {
                                    break;
                                }
                                volumeValue |= slotBit;
                            }
                        }

                        if (srcIndex != 0) {
                            if ((
                                    pressedMask & 1 << srcIndex) != 0) {
                                // primedA and primedB are only ever set to true in this method, so
                                // once set they stay set for later contacts.
                                primedA = true;
                            }
                        }

                        if (srcIndex != 0) {
                            if ((
                                    heldMask & 1 << srcIndex) != 0) {
                                primedB = true;
                                // Each primed-B contact uses up one charge to raise drawPending2,
                                // and does nothing more once charges reaches 0.
                                if (charges > 0) {
                                    drawPending2 = true;
                                    charges--;
                                }
                            }
                        }

                        // This repeats the own-item rule from the scoring branch above, so in
                        // difficulty 5 a hit on the wrong item adds nothing to either streak.
                        if (difficulty == 5 && difficulty == 5 && srcIndex <= 15 && srcIndex > 0
                                && (activeSlot == 0 && dst != leftItem
                                || activeSlot == 1 && dst != rightItem)) {
                            counted = false;
                        } else {
                            counted = true;
                        }

                        if (counted) {
                            // Each counted contact extends at most one streak, with primedA taking
                            // precedence. A streak whose flag is false is reset to 0, and points
                            // are added only while the slot state is -1.
                            if (primedA) {
                                recoveryTimer++;
                                if (carStates[activeSlot] == -1) {
                                    roundScores[4] += Config.scoreWeights[4];
                                }
                            } else if (primedB) {
                                resetTimer++;
                                if (carStates[activeSlot] == -1) {
                                    roundScores[6] += Config.scoreWeights[6];
                                }
                            }
                            if (!primedA) {
                                recoveryTimer = 0;
                            }
                            if (!primedB) {
                                resetTimer = 0;
                            }
                        }
                    }
                } else {
                    // Without a save, or while menuState is 5, the kind is registered with the
                    // same cross-side rule. The volume bits are updated only when menuState is not
                    // 5.
                    if (difficulty == 5 && (activeSlot == 0 && dst == rightItem
                            || activeSlot == 1 && dst == leftItem)) {
                        registerSprite(src.kind, activeSlot == 0 ? 1 : 0);
                    } else {
                        registerSprite(src.kind, activeSlot);
                    }
                    if (menuState != 5) {
                        for (
                                int slot = 0; slot < nodeArrayTwo.length; slot++) {
                            int slotBit = 1 << slot;
                            if (dst == nodeArrayTwo[slot]) {
                                if ((
                                        volumeValue & slotBit) != 0x0) {
                                    break;
                                }
                                volumeValue |= slotBit;
                            }
                        }
                    }
                }

                // boostCharge rises for tracked, unblocked contacts from a nonzero index. In
                // difficulty 5 the contact must also have been counted, and valueTwo counts only
                // slot 0's contacts.
                if (!notTracked && !queueBlocked && srcIndex != 0
                        && (difficulty != 5 || counted)) {
                    boostCharge++;
                    if (activeSlot == 0) valueTwo++;
                    checkAchievements();
                }

                if (difficulty == 5) {
                    // leftItem and rightItem keep separate counters, defensePower and currentLap.
                    // While a counter is negative, a hit marks the index as finished and gives
                    // back the boost just added. With defensePower -1 and srcIndex 4, bit 0x10 is
                    // set, boostCharge drops by one, and defensePower becomes 0.
                    if (dst == leftItem) {
                        if (srcIndex != 0) {
                            if (defensePower < 0) {
                                finishedMask |= 1 << srcIndex;
                                boostCharge--;
                            }
                            defensePower++;
                        }
                        // Hitting the other side's item always costs slot 1 one boostCharge,
                        // whereas slot 0 with a nonzero index sets aborted instead; the rightItem
                        // branch mirrors this with the slots swapped.
                        if (activeSlot == 1)
                            boostCharge--;
                        else if (srcIndex != 0) {
                            aborted = true;
                        }
                    } else if (dst == rightItem) {
                        if (srcIndex != 0) {
                            if (currentLap < 0) {
                                finishedMask |= 1 << srcIndex;
                                boostCharge--;
                            }
                            currentLap++;
                        }
                        if (activeSlot == 0)
                            boostCharge--;
                        else if (srcIndex != 0) {
                            aborted = true;
                        }
                    } else if (dst != null) {
                        // Any other item marks src's index as finished and takes back one
                        // boostCharge.
                        finishedMask |= 1 << srcIndex;
                        boostCharge--;
                    }
                }
                if (!blocked) {
                    playEffect(18);
                }
                break;
            }
            case 8:
            case 16:
            case 32:
            case 64: {
                int srcIndex = src.index;
                int slotIndex = -1;
                // This is a linear search of Sprite2.slots by identity. slotIndex stays -1 if dst
                // is not in the array.
                for (int k = 0; k < Sprite2.slots.length; k++) {
                    if (dst != Sprite2.slots[k]) {
                        continue;
                    }
                    slotIndex = k;
                    break;
                }
                // Only dst objects found at position 18 or later mark the pressed bit and count
                // pickups. A dst that is not found, at -1, does neither.
                if (slotIndex >= 18) {
                    pressedMask |= 1 << srcIndex;
                }
                if (slotIndex >= 18 && srcIndex >= 0 && srcIndex <= 15) {
                    // Index 0 counts a pickup only before any type-1 contact has set centerSeen,
                    // whereas nonzero indices always count.
                    if (srcIndex == 0 && !centerSeen) {
                        pickupCounts[srcIndex]++;
                    } else if (srcIndex != 0) {
                        pickupCounts[srcIndex]++;
                    }
                }
                // Effect 26 needs runningFlag as well as not blocked, unlike the sounds in the
                // other cases.
                if (!blocked) {
                    if (runningFlag) {
                        playEffect(26);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs handleInput from entry 0, then repeatedly from the entry stored
     * in oneArray[0] until that becomes -1.
     */
    private static void expandQueue() {
        // The reset ensures the first call starts from entry 0. Later calls pass 1 as the second
        // argument, and the loop ends only once handleInput writes -1 into oneArray[0].
        oneArray[0] = 0;
        handleInput(0, 0);
        while (oneArray[0] != -1) {
            handleInput(oneArray[0], 1);
        }
    }

    /**
     * Draws the sprites listed in the first row of actorSlots, in slot order,
     * inside the clip area, then restores the full-screen clip.
     *
     * @param graphics Graphics context for drawing.
     */
    static void drawSprites(Graphics graphics, int invert) {
        // All drawing below is clipped to the grid rectangle, and the clip is reset to the whole
        // 320 by 240 screen afterwards.
        Engine.setClip(graphics, gridX, gridY, gridW, gridH);
        // The outer loop fixes the draw order by actorSlots[0]. For each position the chain from
        // enemySet.next is walked from the start until a null or an index above 15, and every
        // sprite whose index matches is drawn.
        for (int i = 0; i < 16; i++) {
            Sprite2 sprite = enemySet.next;
            do {
                if (sprite == null || sprite.index > 15) {
                    break;
                }

                if (sprite.index == actorSlots[0][i]) {
                    int baseX = getSpriteAttr(49, 0, 3);
                    SpriteRenderer renderer = gameSettings;
                    int baseY = getSpriteAttr(49, 0, 2);
                    // Shifting baseX up by 14 and rounding back leaves it unchanged, while worldX
                    // is rounded to the nearest integer. For worldX 3 times 16384 plus 9000 the
                    // result is 4, so baseX 100 gives screenX 96.
                    int screenX = (((baseX << 14) + 8192) >> 14) - (((sprite.worldX + 8192) >> 14));
                    int depth = (int) ((long) 17 * Drawable.timeScale + 8192 >> 14);

                    // The computed position goes straight into the sprite's draw fields, with
                    // depth converted back to 14-bit fixed point for drawZ.
                    sprite.drawY = baseY;
                    sprite.drawX = screenX;
                    sprite.drawZ = depth << 14;
                    // The scale fields are overwritten with projection values for this draw only,
                    // so the originals are saved and put back after drawSprite.
                    int savedScaleX = sprite.scaleX;
                    int savedScaleY = sprite.scaleY;
                    // screenX - -82 - 98 equals screenX - 16, so a sprite at screenX 16 gets
                    // scaleX 0. The value is then scaled by angleScale and rounded back to 14
                    // fractional bits.
                    sprite.scaleX = (int) ((long) Drawable.angleScale * (screenX - -82 - 98 << 14) + 8192 >> 14);
                    sprite.scaleY = (int) ((long) Drawable.angleScale * (baseY - 320 - phase - 6 << 14) + 8192 >> 14);
                    // Draw with a temporary extra rotation, then restore the sprite's state
                    Matrix matrix = sprite.warpMatrix;
                    sprite.warpMatrix = Matrix.multiply(matrix, Matrix.rotation(0, 0, 16384, 24210 * Engine.frameAngle / 360));
                    renderer.drawSprite(graphics, sprite);
                    sprite.warpMatrix = matrix;
                    sprite.scaleX = savedScaleX;
                    sprite.scaleY = savedScaleY;
                    // Rows 0 to 15 of clipRects follow sprite indices, and field 4 is zeroed once
                    // the sprite has been drawn.
                    clipRects[0 + sprite.index][4] = 0;
                }
                sprite = sprite.next;
            }
            while (true);
        }
        Engine.setClip(graphics, 0, 0, 320, 240);
    }

    /**
     * Draws the target marker icon for the given side (0 or 1).
     *
     * @param graphics Graphics context for drawing.
     */
    static void drawIndicator(Graphics graphics, int invert) {
        // -1 means no model was chosen, and then nothing is drawn. That is also the result when
        // updatesEnabled is false or when no rule below matches.
        int cntrlOpt = -1;

        if (updatesEnabled) {
            // Determine target based on difficulty
            if (difficulty == 2) {
                cntrlOpt = actorList[activeSide].modelId;
            } else if (difficulty == 4) {
                // This compares the side's first slotArray word. With 256 there, side 0 gets model
                // 8 and side 1 gets model 0; otherwise each side takes the model of the sprite
                // after its own list head.
                if (slotArray[invert << 2] == 256) {
                    cntrlOpt = 8 * (1 - invert);
                } else {
                    if (invert == 0) {
                        cntrlOpt = itemSet.next.modelId;
                    } else {
                        cntrlOpt = enemySet.next.modelId;
                    }
                }
            } else if (slotArray[(invert << 2) + 1] == 256) {
                cntrlOpt = itemSet.modelId;
            } else if (slotArray[(invert << 2) + 1] == 254) {
                if (difficulty == 0) {
                    cntrlOpt = actorList[centerActorIndex].modelId;
                } else if (difficulty == 1) {
                    cntrlOpt = actorList[3].modelId;
                }
            } else if (slotArray[(invert << 2) + 1] == 65024) {
                if (difficulty == 0) {
                    cntrlOpt = actorList[sideActorIndex].modelId;
                } else if (difficulty == 1) {
                    cntrlOpt = actorList[10].modelId;
                }
            }
        }
        if (cntrlOpt != -1) {
            Matrix matrix = viewMatrix;
            // Both marker elements are updated before either position is read. Side 0 uses element
            // 38 and side 1 uses element 55, and any other side leaves left and top at 0.
            setSpriteAttr(49, 38, 10, 1);
            setSpriteAttr(49, 55, 10, 1);
            int left = 0;
            int top = 0;

            if (invert == 0) {
                left = getSpriteAttr(49, 38, 2);
                top = getSpriteAttr(49, 38, 3);
            }
            if (invert == 1) {
                left = getSpriteAttr(49, 55, 2);
                top = getSpriteAttr(49, 55, 3);
            }
            // The marker is centred on frame 14 of sprites[8], one pixel further in. It is drawn
            // at size 14 with its corner 7 pixels up and left of that centre.
            int halfWidth = sprites[8].frameWidth(14) >> 1;
            int halfHeight = sprites[8].frameHeight(14) >> 1;
            int markerY = top + halfHeight + 1;
            int markerX = left + halfWidth + 1;

            gameSettings.drawModel(graphics, markerX - 7, markerY - 7, 14, invert + 16, cntrlOpt, matrix,
                    (int) ((long) Drawable.angleScale * (markerY - -82 - 98 << 14) + 8192 >> 14) + (240 << 14),
                    (int) ((long) Drawable.angleScale * (markerX - 320 - phase - 6 << 14) + 8192 >> 14),
                    -Config.tiltAngle);
            // Rows 16 and 17 of clipRects belong to the two markers, right after the 16 sprite
            // rows used by drawSprites.
            clipRects[invert + 16][4] = 0;
        }
    }

    /**
     * Copies the current frame's ARGB pixels into the map data buffer at the
     * given index; the last row and column of the buffer are left empty.
     *
     * @param image     Source sprite image to read.
     * @param textureId Texture slot index to load into.
     */
    static void loadTexture(Sprite image, int textureId) {

        // getFrames returns one int array per frame, and entry 0 of the current frame holds its
        // pixels.
        int[][] frame = ((int[][][]) image.getFrames())[image.frameIndex()];

        int[] pixels = frame[0];
        // Only the low 16 bits of the first width and height are used. The shared mapWidth and
        // mapHeight take them, so the last texture loaded sets the map size.
        int w = image.widths[0] & 0xffff;
        int h = image.heights[0] & 0xffff;
        mapWidth = w;
        mapHeight = h;
        mapData[textureId] = new int[w * h];

        for (int y = 0; y < h - 1; y++) {
            // p restarts at y * w on each row, so skipping the last column does not shift the rows
            // that follow.
            int p = y * w;
            for (int x = 0; x < w - 1; x++) {
                int px = pixels[p];
                // Each channel is shifted back to its own byte position, so px comes out
                // unchanged. 0x80FF4020 splits into 0x80000000, 0x00FF0000, 0x4000 and 0x20, which
                // add back to 0x80FF4020.
                int a = px >>> 24;
                a = (((a << 8) << 8) << 8) & 0xff000000;

                int r = (px >> 16) & 0xff;
                r = (((r << 8) << 8)) & 0x00ff0000;

                int g = (px >> 8) & 0xff;
                g = ((g << 8) << 8) >> 8 & 0x0000ff00;

                int b = px & 0xff;
                b = ((b << 8) << 8) >> 16 & 0x000000ff;

                // The four masks do not overlap, so this addition never carries and gives the same
                // result as a bitwise or, even with the sign bit set.
                px = a + r + g + b;

                mapData[textureId][x + y * w] = px;
                p++;
            }
        }
    }
}
