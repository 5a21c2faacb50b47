/**
 * Plans an enemy move for the active slot through two state machines, advanceTurn and
 * advancePathing, which run one step per call on GameScreen.countEight and are polled through
 * isTurnFinished (state 19) or isPathingDone (state 6). Both fill GameScreen.notes with up to 20
 * MoveCandidate entries drawn from the shared uArray lists, spread their heavy steps over about 15
 * ms per call, and use flagFour to mark that a step has finished its work. updateTargetHeading
 * sets baseY and currentVolume from the slot's 14-int record in classA, then rebuilds the node
 * table through initNodeTable and addNodeEntry. checkTargetReached, updateBehavior and
 * updateEvasion move menuStep through a message sequence chosen by behaviorMode, calling
 * applyStageFlags after most step changes. All state lives in static GameScreen and Settings
 * fields, so the order of calls matters.
 */
public final class GameLogic extends GameScreen {

    /**
     * Sets baseY and currentVolume for the active slot, then rebuilds the node table and clears
     * exitRequested; the slot's parameters come from a 14-int record in classA starting at
     * pointArraySeven[activeSlot] * 14.
     */
    private static void updateTargetHeading(int i, int i1) {
        if (!GameScreen.updatesEnabled) {
            // With updates disabled the heading falls back to Settings.defaultBase, and the volume
            // comes only from record fields 3 and 4, each turned into a 0..100 figure by
            // multiplying by 100 and shifting down by ArrayUtil.classB.
            GameScreen.baseY = Settings.defaultBase;
            int i2 = GameScreen.classA[GameScreen.pointArraySeven[GameScreen.activeSlot] * 14 + 4] * 100 >> ArrayUtil.classB;
            int i3 = GameScreen.classA[GameScreen.pointArraySeven[GameScreen.activeSlot] * 14 + 3] * 100 >> ArrayUtil.classB;
            // i6 is |i2 - i3| + i3, which equals i2 when i2 >= i3 but 2*i3 - i2 otherwise; i2 =
            // 60, i3 = 40 gives 60, while i2 = 30, i3 = 40 gives 50.
            int i6 = ArrayUtil.abs(i2 - i3) + (GameScreen.classA[GameScreen.pointArraySeven[GameScreen.activeSlot] * 14 + 3] * 100 >> ArrayUtil.classB);
            // The 0..100 figure becomes a share of fullScale, so i6 = 50 yields half of fullScale.
            GameScreen.currentVolume = ArrayUtil.fullScale * i6 / 100;
        } else {
            if (!GameScreen.hasSave) {
                // Difficulty 1 takes the camera offset, difficulty 4 takes pointArrayTwo and all
                // others a fixed point; the 610/510 combination bypasses all three.
                if (GameScreen.currentState == 610 && GameScreen.previousScreen == 510) {
                    // the current position is kept on this screen
                } else if (GameScreen.difficulty == 1) {
                    // setCameraOffset fills this zeroed pair in place, and the filled values
                    // become the enemySet position.
                    int ai[] = ArrayUtil.vectorOf(0, 0);
                    setCameraOffset(ai);
                    GameScreen.enemySet.setPosition(ai[0], ai[1]);
                } else if (GameScreen.difficulty == 4) {
                    GameScreen.enemySet.setPosition(GameScreen.pointArrayTwo[0], GameScreen.pointArrayTwo[1]);
                } else {
                    // Other difficulties use fixed coordinates scaled up by classB, with y
                    // negated.
                    GameScreen.enemySet.x = 270 << ArrayUtil.classB;
                    GameScreen.enemySet.y = -(600 << ArrayUtil.classB);
                }
                // The vector from enemySet to the Settings target is normalised to a length of
                // about 16384 (1 << 14) before Engine.angle reads it.
                int ai1[] = ArrayUtil.vectorOf(Settings.targetX - GameScreen.enemySet.x, Settings.targetY - GameScreen.enemySet.y);
                int j = Engine.distance(ai1[0], ai1[1]);
                // A zero distance means enemySet sits on the target; the zero vector then reaches
                // Engine.angle unchanged instead of dividing by zero.
                if (j != 0) {
                    // Rounded division: shifting by 15, dividing, adding 1 and halving gives
                    // round(x * 16384 / j); x = 3, j = 5 yields 98304 / 5 = 19660, then (19660 +
                    // 1) >> 1 = 9830, close to 0.6 * 16384.
                    ai1[0] = (int) (((long) ai1[0] << 14 << 1) / j + 1L) >> 1;
                    ai1[1] = (int) (((long) ai1[1] << 14 << 1) / j + 1L) >> 1;
                }
                GameScreen.baseY = Engine.angle(ai1[0], ai1[1]);
                // k is field1 * field2 plus field5 times a random fraction: the low 10 bits of
                // randomInt give 0..1023, which the shifts turn into a classB fixed-point value in
                // [0, 1); the long casts keep the products from overflowing int before the shift
                // back down.
                int k = (int) ((long) GameScreen.classA[GameScreen.pointArraySeven[GameScreen.activeSlot] * 14 + 1] * GameScreen.classA[GameScreen.pointArraySeven[GameScreen.activeSlot] * 14 + 2] >> ArrayUtil.classB) + (int) ((long) GameScreen.classA[GameScreen.pointArraySeven[GameScreen.activeSlot] * 14 + 5] * ((ArrayUtil.randomInt() & 0x3ff) << ArrayUtil.classB >> 10) >> ArrayUtil.classB);
                // k ends between 0 and fullScale, but a negative k becomes fullScale / 20 rather
                // than 0.
                if (k < 0) {
                    k = ArrayUtil.fullScale / 20;
                } else if (k > ArrayUtil.fullScale) {
                    k = ArrayUtil.fullScale;
                }
                GameScreen.currentVolume = k;
                // Scales by Settings.scaleFactor as a 14-bit fixed-point factor with rounding; a
                // scaleFactor of 8192 halves the volume, so 1000 becomes (8192000 + 8192) >> 14 =
                // 500.
                GameScreen.currentVolume = (int) ((long) GameScreen.currentVolume * Settings.scaleFactor + 8192 >> 14);
            } else if (GameScreen.hasSave && GameScreen.needsRedraw && GameScreen.difficulty == 1 && GameScreen.activeTwo && (GameScreen.currentState != 610 || GameScreen.previousScreen != 510)) {
                int ai2[] = ArrayUtil.vectorOf(0, 0);
                setCameraOffset(ai2);
                GameScreen.enemySet.setPosition(ai2[0], ai2[1]);
            }
        }
        // The node table is rebuilt on every call, whichever branch ran.
        initNodeTable();
        GameScreen.exitRequested = false;
    }

    /**
     * Advances the turn planner by one step per call; callers poll isTurnFinished, which turns
     * true when countEight reaches 19, and must stop calling then, because a further call moves
     * countEight past 19. While searchPending is set, calls only run the time-sliced search below.
     */
    private static void advanceTurn() {
        if (GameScreen.searchPending) {
            // Runs processNextUnit for at most about 15 ms per call so the search spreads over
            // several calls; flagFour, set by that work, marks completion.
            long l = System.currentTimeMillis() + 15L;
            do {
                processNextUnit();
            } while (!GameScreen.flagFour && System.currentTimeMillis() < l);
            // When the search finishes, each actor bit 1..15 in usedMask survives only if some
            // candidate with a positive intArray weight descends from that actor.
            if (GameScreen.flagFour) {
                GameScreen.flagFour = false;
                for (int j = 1; j <= 15; j++) {
                    if ((GameScreen.usedMask & 1 << j) != 0) {
                        boolean flag = false;
                        for (int k = 0; k < GameScreen.candidateCount; k++) {
                            if (GameScreen.intArray[k] > 0) {
                                MoveCandidate movecandidate = GameScreen.notes[k];
                                try {
                                    // Walks up the parent chain until the parent's sprite id is 25
                                    // or 26, leaving movecandidate on the node just below that
                                    // root; its sprite id is then compared with j.
                                    for (; movecandidate.parent.sprite.id != 25 && movecandidate.parent.sprite.id != 26; movecandidate = movecandidate.parent) {
                                    }
                                    if (movecandidate.sprite.id == j) {
                                        flag = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    // a broken parent chain counts as no match
                                }
                            }
                        }
                        if (!flag) {
                            GameScreen.usedMask &= ~(1 << j);
                        }
                    }
                }
                // Clearing searchPending lets the next call resume the state machine; flagFour is
                // already false, so countEight advances by one as usual.
                GameScreen.searchPending = false;
            }
            return;
        }
        // State 11 is held until flagFour is set, so its time-sliced loop repeats over calls;
        // every other state advances by one on each call.
        if (GameScreen.countEight != 11 || GameScreen.flagFour) {
            GameScreen.countEight++;
        }
        switch (GameScreen.countEight) {
            // A call landing on -1 does nothing, giving one idle call before state 0.
            case -1:
                return;

            case 0:
                resetTurnState();
                // Early exits set a negative pickResult (-2 without updates, -3 without a save)
                // and jump straight to the finished state 19.
                if (!GameScreen.updatesEnabled) {
                    GameScreen.pickResult = -2;
                    GameScreen.countEight = 19;
                    return;
                }
                if (!GameScreen.hasSave) {
                    GameScreen.pickResult = -3;
                    GameScreen.countEight = 19;
                    return;
                }
                break;

            case 1:
                collectMoves();
                return;

            case 2:
                appendQueuedMoves();
                // When currentTiles is the very array stored at cellGrid[14][14] (a reference
                // comparison), planning switches to the time-sliced search instead of going on
                // through the states.
                if (GameScreen.currentTiles == GameScreen.cellGrid[14][14]) {
                    GameScreen.searchPending = true;
                    return;
                }
                break;

            case 3:
                // notes holds at most 20 candidates; every generating step checks for 20 and stops
                // adding there.
                if (GameScreen.candidateCount != 20) {
                    int i1 = 0;
                    // Scanning starts at scanStart, so only uArrayTwo entries added since the last
                    // scan are considered; scanStart moves to countB afterwards.
                    int i2 = GameScreen.scanStart;
                    do {
                        if (i2 >= GameScreen.countB) {
                            break;
                        }
                        MoveCandidate movecandidate6 = GameScreen.uArrayTwo[i2];
                        // An entry qualifies when its actor's bit is set in the slot mask at
                        // slotArray[activeSlot * 4 + 1] and not yet in usedMask.
                        if ((GameScreen.slotArray[(GameScreen.activeSlot << 2) + 1] & 1 << movecandidate6.sprite.id) != 0 && (GameScreen.usedMask & 1 << movecandidate6.sprite.id) == 0) {
                            for (int i3 = 0; i3 < 4; i3++) {
                                // Each of the four variants must pass a roll between 1 and 101
                                // against currentTiles[20], and entries with nonzero flags need a
                                // second roll against currentTiles[23], so higher entries admit
                                // more candidates.
                                if (Engine.randomBetween(1, 101) <= GameScreen.currentTiles[20] && (movecandidate6.flags == 0 || Engine.randomBetween(1, 101) <= GameScreen.currentTiles[23])) {
                                    MoveCandidate movecandidate8 = new MoveCandidate(GameScreen.enemySet, movecandidate6, i3);
                                    if (isSafeShortRange(movecandidate8)) {
                                        GameScreen.notes[GameScreen.candidateCount++] = movecandidate8;
                                        // Actor bits are gathered in i1 and merged into usedMask
                                        // only after the scan, so one actor can still contribute
                                        // several variants during this pass.
                                        i1 |= 1 << movecandidate6.sprite.id;
                                        if (GameScreen.candidateCount == 20) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Repeats the 20-candidate check because the break above only leaves
                            // the inner variant loop.
                            if (GameScreen.candidateCount == 20) {
                                break;
                            }
                        }
                        i2++;
                    } while (true);
                    GameScreen.usedMask |= i1;
                    GameScreen.scanStart = GameScreen.countB;
                }
                if (GameScreen.currentTiles == GameScreen.cellGrid[14][14]) {
                    GameScreen.searchPending = true;
                    return;
                }
                break;

            case 4:
                collectMoveVariants();
                return;

            case 5:
                appendQueuedMoves();
                if (GameScreen.currentTiles == GameScreen.cellGrid[14][14]) {
                    GameScreen.searchPending = true;
                    return;
                }
                break;

            case 6:
                collectSecondaryMoves();
                return;

            case 7:
                if (GameScreen.candidateCount != 20) {
                    // Adds one direct candidate per uArrayThree entry whose actor is in the slot
                    // mask and that passes isReachable; these do not mark usedMask.
                    for (int j = 0; j < GameScreen.countC; j++) {
                        MoveCandidate movecandidate2 = GameScreen.uArrayThree[j];
                        if ((GameScreen.slotArray[(GameScreen.activeSlot << 2) + 1] & 1 << movecandidate2.sprite.id) != 0) {
                            MoveCandidate movecandidate3 = new MoveCandidate(GameScreen.enemySet, movecandidate2);
                            if (isReachable(movecandidate3)) {
                                GameScreen.notes[GameScreen.candidateCount++] = movecandidate3;
                                if (GameScreen.candidateCount == 20) {
                                    break;
                                }
                            }
                        }
                    }

                }
                // With the cellGrid[14][14] tiles, this state also adds short-range variants from
                // uArrayThree, with the same rolls and usedMask rules as state 3, before starting
                // the search.
                if (GameScreen.currentTiles == GameScreen.cellGrid[14][14]) {
                    if (GameScreen.candidateCount != 20) {
                        int k = 0;
                        for (int l1 = 0; l1 < GameScreen.countC; l1++) {
                            MoveCandidate movecandidate4 = GameScreen.uArrayThree[l1];
                            if ((GameScreen.slotArray[(GameScreen.activeSlot << 2) + 1] & 1 << movecandidate4.sprite.id) != 0 && (GameScreen.usedMask & 1 << movecandidate4.sprite.id) == 0) {
                                for (int k2 = 0; k2 < 4; k2++) {
                                    if (Engine.randomBetween(1, 101) <= GameScreen.currentTiles[20] && (movecandidate4.flags == 0 || Engine.randomBetween(1, 101) <= GameScreen.currentTiles[23])) {
                                        MoveCandidate movecandidate5 = new MoveCandidate(GameScreen.enemySet, movecandidate4, k2);
                                        if (isSafeShortRange(movecandidate5)) {
                                            GameScreen.notes[GameScreen.candidateCount++] = movecandidate5;
                                            k |= 1 << movecandidate4.sprite.id;
                                            if (GameScreen.candidateCount == 20) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (GameScreen.candidateCount == 20) {
                                break;
                            }
                        }

                        GameScreen.usedMask |= k;
                        GameScreen.scanStart = GameScreen.countB;
                    }
                    GameScreen.searchPending = true;
                    return;
                }
                break;

            case 8:
                if (GameScreen.candidateCount != 20) {
                    int j1 = 0;
                    // Unlike state 3, this scans all of uArrayTwo from index 0 and pairs each
                    // entry with every spriteSetD element, rolling against currentTiles[22] and
                    // keeping pairs that pass isSafeLongRange.
                    for (int j2 = 0; j2 < GameScreen.countB; j2++) {
                        MoveCandidate movecandidate7 = GameScreen.uArrayTwo[j2];
                        if ((GameScreen.slotArray[(GameScreen.activeSlot << 2) + 1] & 1 << movecandidate7.sprite.id) != 0 && (GameScreen.usedMask & 1 << movecandidate7.sprite.id) == 0) {
                            for (int j3 = 0; j3 < GameScreen.countD; j3++) {
                                if (Engine.randomBetween(1, 101) <= GameScreen.currentTiles[22] && (movecandidate7.flags == 0 || Engine.randomBetween(1, 101) <= GameScreen.currentTiles[23])) {
                                    MoveCandidate movecandidate9 = new MoveCandidate(GameScreen.enemySet, movecandidate7, GameScreen.spriteSetD[j3]);
                                    if (isSafeLongRange(movecandidate9)) {
                                        GameScreen.notes[GameScreen.candidateCount++] = movecandidate9;
                                        j1 |= 1 << movecandidate7.sprite.id;
                                        if (GameScreen.candidateCount == 20) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (GameScreen.candidateCount == 20) {
                            break;
                        }
                    }

                    GameScreen.usedMask |= j1;
                }
                if (GameScreen.currentTiles == GameScreen.cellGrid[14][14]) {
                    GameScreen.searchPending = true;
                    return;
                }
                break;

            case 9:
                // Builds long-range entries for actors 1..15 that are in the slot mask at
                // slotArray[activeSlot * 4], not yet used and not disabled, appending them to
                // uArrayTwo rather than notes; uArrayTwo holds at most 60.
                for (int i = 1; i <= 15; i++) {
                    Sprite2 sprite = GameScreen.actorList[i];
                    if ((GameScreen.usedMask & 1 << i) != 0 || (GameScreen.slotArray[GameScreen.activeSlot << 2] & 1 << i) == 0 || sprite.disabled) {
                        continue;
                    }
                    Sprite2 sprite1 = sprite;
                    Sprite2.updateAll();
                    boolean flag = false;
                    if (GameScreen.countB == 60) {
                        continue;
                    }
                    for (int l = 0; l < GameScreen.countA; l++) {
                        MoveCandidate movecandidate = GameScreen.uArray[l];
                        for (int k1 = 0; k1 < GameScreen.countD; k1++) {
                            if (Engine.randomBetween(1, 101) <= GameScreen.currentTiles[22]) {
                                MoveCandidate movecandidate1 = new MoveCandidate(sprite1, movecandidate, GameScreen.spriteSetD[k1]);
                                if (isSafeLongRange(movecandidate1)) {
                                    GameScreen.uArrayTwo[GameScreen.countB++] = movecandidate1;
                                    flag = true;
                                    if (GameScreen.countB == 60) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (GameScreen.countB == 60) {
                            break;
                        }
                    }
                    if (flag) {
                        // bonusMask records every actor that produced at least one entry in this
                        // state.
                        GameScreen.bonusMask |= 1 << i;
                    }
                }
                return;

            case 10:
                // valueEleven is reset before state 11 starts processing.
                appendQueuedMoves();
                GameScreen.valueEleven = 0;
                return;

            case 11:
                // One 15 ms slice of processNextUnit; since state 11 is held until flagFour, this
                // repeats on later calls until the work is done.
                long l1 = System.currentTimeMillis() + 15L;
                do {
                    processNextUnit();
                    if (GameScreen.flagFour) {
                        return;
                    }
                } while (System.currentTimeMillis() < l1);
                return;

            case 12:
                // Any pickTarget result other than -1 ends the turn with that result.
                GameScreen.pickResult = pickTarget();
                if (GameScreen.pickResult != -1) {
                    GameScreen.countEight = 19;
                    return;
                }
                // Without a pick, the cellGrid[14][14] tiles with carStates[activeSlot] at -1 end
                // the turn: itemCounts[61] goes up, except in gameMode 21, where it is lowered
                // back and message 3218 is shown instead of calling setArgs; effect 39 is queued
                // in both cases.
                if (GameScreen.currentTiles == GameScreen.cellGrid[14][14] && GameScreen.carStates[GameScreen.activeSlot] == -1) {
                    GameScreen.countEight = 19;
                    GameScreen.itemCounts[61]++;
                    if (GameScreen.gameMode == 21) {
                        GameScreen.itemCounts[61]--;
                        GameScreen.showMessage(3218, -2);
                    } else {
                        setArgs(getLabel(641), getLabel(642), 521);
                    }
                    GameScreen.queueEffect(39);
                    return;
                }
                // Otherwise restartAllowed ends the turn with exitRequested set; failing both, the
                // next call goes on to the fallback states 13 to 18.
                if (GameScreen.restartAllowed) {
                    GameScreen.exitRequested = true;
                    GameScreen.countEight = 19;
                    return;
                }
                break;

            case 13:
                GameScreen.countE = 0;
                for (int k1 = 1; k1 <= 15; k1++) {
                    Sprite2 sprite2 = GameScreen.actorList[k1];
                    if ((GameScreen.slotArray[(GameScreen.activeSlot << 2) + 1] & 1 << k1) == 0 || sprite2.disabled) {
                        continue;
                    }
                    // Each qualifying actor gets eight entries whose value starts at a random
                    // point in 0..16384 and steps by 2048 modulo 16384, so the eight are evenly
                    // spaced over that range; uArrayFour holds at most 60.
                    int k3 = Engine.randomBetween(0, 16384);
                    for (int l3 = 0; l3 < 8; l3++) {
                        if (GameScreen.countE < 60) {
                            GameScreen.uArrayFour[GameScreen.countE++] = new MoveCandidate(sprite2, k3);
                            k3 = (k3 + 2048) % 16384;
                        }
                    }

                }
                // flagFour is cleared so the later processNextUnit slice starts fresh.
                GameScreen.flagFour = false;
                return;

            case 14:
                if (GameScreen.candidateCount != 20) {
                    for (int l2 = 0; l2 < GameScreen.countE; l2++) {
                        MoveCandidate movecandidate10 = GameScreen.uArrayFour[l2];
                        MoveCandidate movecandidate11 = new MoveCandidate(GameScreen.enemySet, movecandidate10);
                        if (isReachable(movecandidate11)) {
                            GameScreen.notes[GameScreen.candidateCount++] = movecandidate11;
                            // Here usedMask is set per candidate, so states 15 and 16 skip actors
                            // that already have a reachable candidate.
                            GameScreen.usedMask |= 1 << movecandidate10.sprite.id;
                            if (GameScreen.candidateCount == 20) {
                                return;
                            }
                        }
                    }
                }
                return;

            case 15:
                if (GameScreen.candidateCount != 20) {
                    int i4 = 0;
                    for (int i5 = 0; i5 < GameScreen.countE; i5++) {
                        MoveCandidate movecandidate12 = GameScreen.uArrayFour[i5];
                        if ((GameScreen.usedMask & 1 << movecandidate12.sprite.id) == 0) {
                            // Four short-range variants per remaining actor, with no chance rolls
                            // in this fallback.
                            for (int i6 = 0; i6 < 4; i6++) {
                                MoveCandidate movecandidate13 = new MoveCandidate(GameScreen.enemySet, movecandidate12, i6);
                                if (isSafeShortRange(movecandidate13)) {
                                    GameScreen.notes[GameScreen.candidateCount++] = movecandidate13;
                                    i4 |= 1 << movecandidate12.sprite.id;
                                    if (GameScreen.candidateCount == 20) {
                                        break;
                                    }
                                }
                            }

                            if (GameScreen.candidateCount == 20) {
                                break;
                            }
                        }
                    }

                    GameScreen.usedMask |= i4;
                }
                return;

            case 16:
                if (GameScreen.candidateCount != 20) {
                    int k2 = 0;
                    for (int j5 = 0; j5 < GameScreen.countE; j5++) {
                        MoveCandidate movecandidate14 = GameScreen.uArrayFour[j5];
                        if ((GameScreen.usedMask & 1 << movecandidate14.sprite.id) == 0) {
                            // Pairs each remaining uArrayFour entry with every spriteSetD element,
                            // again without rolls.
                            for (int k6 = 0; k6 < GameScreen.countD; k6++) {
                                MoveCandidate movecandidate15 = new MoveCandidate(GameScreen.enemySet, movecandidate14, GameScreen.spriteSetD[k6]);
                                if (isSafeLongRange(movecandidate15)) {
                                    GameScreen.notes[GameScreen.candidateCount++] = movecandidate15;
                                    k2 |= 1 << movecandidate14.sprite.id;
                                    if (GameScreen.candidateCount == 20) {
                                        break;
                                    }
                                }
                            }

                            if (GameScreen.candidateCount == 20) {
                                break;
                            }
                        }
                    }

                    GameScreen.usedMask |= k2;
                }
                return;

            case 17:
                // Unlike state 11, this state is not held, so the next call moves on to 18 whether
                // or not flagFour was set.
                long l2 = System.currentTimeMillis() + 15L;
                do {
                    processNextUnit();
                    if (GameScreen.flagFour) {
                        return;
                    }
                } while (System.currentTimeMillis() < l2);
                return;

            case 18:
                // The final pick is stored whatever it is; the next call lands on 19 and
                // isTurnFinished reports true.
                GameScreen.pickResult = pickTarget();
                break;

            default:
                break;
        }
    }

    /**
     * 19 is the finished state of advanceTurn, and every early exit there jumps to it.
     */
    private static boolean isTurnFinished() {
        if (GameScreen.countEight == 19) {
            return true;
        }
        return false;
    }

    /**
     * A shorter planner: after the shared collection states it scores each collected entry with
     * findBestCandidate, then chooses one candidate by weighted random; callers poll
     * isPathingDone, which is true at state 6.
     */
    private static void advancePathing() {
        // State 4 is held until flagFour is set; all other states advance by one per call.
        if (GameScreen.countEight != 4 || GameScreen.flagFour) {
            GameScreen.countEight++;
        }
        switch (GameScreen.countEight) {
            case -1:
            default:
                return;

            case 0:
                resetTurnState();
                if (!GameScreen.updatesEnabled) {
                    GameScreen.pickResult = -2;
                    GameScreen.countEight = 6;
                } else if (!GameScreen.hasSave) {
                    GameScreen.pickResult = -3;
                    GameScreen.countEight = 6;
                }
                return;

            case 1:
                collectMoves();
                return;

            case 2:
                collectMoveVariants();
                return;

            case 3:
                collectSecondaryMoves();
                return;

            case 4:
                long l = System.currentTimeMillis() + 15L;
                do {
                    // countNine walks uArrayTwo and then uArrayThree as one sequence of countB +
                    // countC entries; flagFour is set when notes is full or the sequence is used
                    // up.
                    if (GameScreen.candidateCount >= 20 || GameScreen.countNine >= GameScreen.countB + GameScreen.countC) {
                        GameScreen.flagFour = true;
                    } else {
                        MoveCandidate movecandidate;
                        if (GameScreen.countNine < GameScreen.countB) {
                            movecandidate = findBestCandidate(GameScreen.uArrayTwo[GameScreen.countNine]);
                        } else {
                            movecandidate = findBestCandidate(GameScreen.uArrayThree[GameScreen.countNine - GameScreen.countB]);
                        }
                        // A null result from findBestCandidate adds nothing but still uses up the
                        // entry.
                        if (movecandidate != null) {
                            GameScreen.notes[GameScreen.candidateCount++] = movecandidate;
                        }
                        GameScreen.countNine++;
                    }
                    if (GameScreen.flagFour) {
                        break;
                    }
                } while (System.currentTimeMillis() < l);
                return;

            case 5:
                if (GameScreen.candidateCount != 0) {
                    int i = 0;
                    for (int k = 0; k < GameScreen.candidateCount; k++) {
                        MoveCandidate movecandidate2 = GameScreen.notes[k];
                        // Each candidate starts with weight 16384 (1.0 in 14-bit fixed point);
                        // flag bit 0 multiplies it by 100 / currentTiles[13] and bit 1 by 100 /
                        // currentTiles[14], so those entries must be nonzero whenever the flags
                        // occur.
                        int i1 = 16384;
                        if ((movecandidate2.flags & 1) != 0) {
                            // For currentTiles[13] = 200 the factor is round(100 * 16384 / 200) =
                            // 8192, and the weight becomes (16384 * 8192 + 8192) >> 14 = 8192,
                            // half the default.
                            i1 = (int) ((long) i1 * ((int) (((long) 100 << 14 << 1) / GameScreen.currentTiles[13] + 1L) >> 1) + 8192 >> 14);
                        }
                        if ((movecandidate2.flags & 2) != 0) {
                            i1 = (int) ((long) i1 * ((int) (((long) 100 << 14 << 1) / GameScreen.currentTiles[14] + 1L) >> 1) + 8192 >> 14);
                        }
                        GameScreen.intArray[k] = i1;
                        i += i1;
                    }

                    // weighted random pick among the candidates
                    int k1 = Engine.randomBetween(0, i);
                    // Draws a value within the total weight and subtracts weights in order until
                    // it goes negative; if it never does, the last candidate is taken. With
                    // weights 16384 and 8192, a draw of 20000 leaves 3616 after the first and
                    // picks the second.
                    int j1 = GameScreen.candidateCount - 1;
                    for (int i2 = 0; i2 < GameScreen.candidateCount; i2++) {
                        if ((k1 -= GameScreen.intArray[i2]) < 0) {
                            j1 = i2;
                            break;
                        }
                    }

                    GameScreen.pickResult = j1;
                    // enemySet is placed at the chosen candidate's parent position minus its
                    // offset.
                    GameScreen.enemySet.x = GameScreen.notes[j1].parent.position[0] - GameScreen.notes[j1].offset[0];
                    GameScreen.enemySet.y = GameScreen.notes[j1].parent.position[1] - GameScreen.notes[j1].offset[1];
                } else {
                    // With no candidates, random positions within the Settings x and y limits are
                    // tried until getThreatLevel reports 0; each limit pair may be given in either
                    // order, and mirror gets the same coordinates.
                    do {
                        GameScreen.enemySet.x = GameScreen.enemySet.mirror.x = Engine.randomBetween(Settings.xLimitA < Settings.xLimitB ? Settings.xLimitA : Settings.xLimitB, Settings.xLimitA > Settings.xLimitB ? Settings.xLimitA : Settings.xLimitB);
                        GameScreen.enemySet.y = GameScreen.enemySet.mirror.y = Engine.randomBetween(-Settings.yLimitA < -Settings.yLimitB ? -Settings.yLimitA : -Settings.yLimitB, -Settings.yLimitA > -Settings.yLimitB ? -Settings.yLimitA : -Settings.yLimitB);
                    } while (getThreatLevel(GameScreen.enemySet) != 0);
                }
                // Moves straight to 6 so isPathingDone reports true without another call.
                GameScreen.countEight++;
                return;
        }
    }

    private static boolean isPathingDone() {
        if (GameScreen.countEight == 6) {
            return true;
        }
        return false;
    }

    /**
     * Fills row nodeCount of objectGrid and returns that row index before incrementing nodeCount:
     * slot 0 holds the sprite, slots 1 and 2 hold int pairs reused when already present, slot 3 is
     * cleared and slot 4 holds ai2.
     */
    private static int addNodeEntry(Sprite2 sprite2, int ai[], int ai1[], int ai2[]) {
        Object aobj[];
        (aobj = GameScreen.objectGrid[GameScreen.nodeCount])[0] = sprite2;
        if (aobj[1] == null) {
            aobj[1] = new int[2];
        }
        // Slot 1 is filled from ai through ArrayUtil.copyInto, or zeroed when ai is null.
        if (ai != null) {
            ArrayUtil.copyInto((int[]) aobj[1], ai);
        } else {
            ArrayUtil.fill((int[]) aobj[1], 0, 0);
        }
        if (aobj[2] == null) {
            aobj[2] = new int[2];
        }
        ArrayUtil.fill((int[]) aobj[2], 0, 0);
        // ai2 is stored by reference, so every row given the same array shares it.
        aobj[4] = ai2;
        aobj[3] = null;
        return GameScreen.nodeCount++;
    }

    /**
     * Rebuilds objectGrid from row 0: one row per sprite in the Sprite2 list starting at
     * firstSprite, then eight rows for the side nodes, and records the row range in gridSix[0].
     */
    private static void initNodeTable() {
        int i = 0;
        // This four-int array is the slot 4 value for every row built below, so all rows share it.
        int ai[] = new int[4];
        ai[0] = ArrayUtil.fullScale;
        ai[1] = 0;
        ai[2] = ArrayUtil.fullScale / 10;
        ai[3] = ArrayUtil.fullScale;
        GameScreen.nodeCount = 0;
        for (Sprite2 sprite2 = Sprite2.firstSprite; sprite2 != null; sprite2 = sprite2.next) {
            i = addNodeEntry(sprite2, sprite2.initialItems, null, ai);
        }

        int ai1[] = new int[4];
        ai1[0] = ArrayUtil.fullScale;
        ai1[1] = 0;
        ai1[2] = ArrayUtil.fullScale / 10;
        ai1[3] = ArrayUtil.fullScale;
        for (int j = 0; j < 8; j++) {
            Sprite2 sprite1 = GameScreen.nodeArrayThree[j];
            // Each side-node row takes its sprite from Sprite2.sprites through
            // Settings.sideNodeIds[j] but its items from nodeArrayThree[j].
            i = addNodeEntry(Sprite2.sprites[Settings.sideNodeIds[j]], sprite1.initialItems, null, ai);
        }

        // gridSix[0] holds the first and last row index; with five listed sprites the rows run
        // 0..12, giving {0, 12}, and because of the eight side rows the last index is never below
        // 7.
        GameScreen.gridSix[0][0] = 0;
        GameScreen.gridSix[0][1] = i;
    }

    /**
     * Returns true once, when menuStep is 2, an exit actor is set, behaviorMode is 0 and the
     * direction from enemySet to that actor lies within angleTolerance of baseY; it then moves
     * menuStep to 3.
     */
    private static boolean checkTargetReached() {
        if (GameScreen.menuStep == 2 && GameScreen.exitCode != -1) {
            int i = GameScreen.exitCode;
            int j = GameScreen.angleTolerance;
            Sprite2 sprite2 = GameScreen.actorList[i];
            Sprite2.linkTo(Integer.MAX_VALUE, GameScreen.actorList[0].mirror, sprite2);
            int k = sprite2.x - GameScreen.enemySet.x;
            int l = sprite2.y - GameScreen.enemySet.y;
            // Normalisation runs only when both components are nonzero; an axis-aligned vector
            // reaches Engine.angle unscaled.
            if (k != 0 && l != 0) {
                int i1 = Engine.distance(k, l);
                k = (int) (((long) k << 14 << 1) / i1 + 1L) >> 1;
                l = (int) (((long) l << 14 << 1) / i1 + 1L) >> 1;
            }
            int k1 = Engine.angle(k, l);
            int j1;
            // A negative baseY is mapped into the positive range as 16384 - |baseY|, so -1000
            // becomes 15384.
            if ((j1 = GameScreen.baseY) < 0) {
                j1 = 16384 - (j1 >= 0 ? j1 : -j1);
            }
            boolean flag = false;
            // The window is a plain interval: with j1 = 15384 and tolerance 500, angles from 14884
            // to 15884 pass.
            flag = k1 <= j1 + j && k1 >= j1 - j;
            if (GameScreen.behaviorMode == 0 && flag) {
                GameScreen.pointAt(GameScreen.exitCode, true);
                GameScreen.showMessage(GameScreen.codeArrayOne[GameScreen.menuStep], -1);
                GameScreen.exitCode = -1;
                GameScreen.menuStep = 3;
                applyStageFlags();
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the step sequence for the current behaviorMode on each call: it refreshes pointAt
     * and the sprites, then, when targetNode's id equals exitCode, shows the mode's message for
     * the current step and moves menuStep on, calling applyStageFlags after each change.
     */
    private static void updateBehavior() {
        if (GameScreen.behaviorMode == 4 && GameScreen.menuStep == 2 && GameScreen.activeIndex != 1) {
            GameScreen.activeIndex = 1;
            GameScreen.headingDirty = true;
        }
        // Mode 5 at step 1 adds tickDelta to cursorColumn2 and moves to step 2 once the total
        // passes 2000; the addition only happens when the first two conditions hold.
        if (GameScreen.behaviorMode == 5 && GameScreen.menuStep == 1 && (GameScreen.cursorColumn2 += Engine.tickDelta) > 2000) {
            GameScreen.showMessage(GameScreen.codeArraySix[GameScreen.menuStep], -1);
            GameScreen.menuStep = 2;
            applyStageFlags();
        }
        GameScreen.pointAt(Engine.cameraIndex, true);
        Sprite2.updateAll();
        if (GameScreen.targetNode != null && GameScreen.targetNode.id == GameScreen.exitCode) {
            if (GameScreen.menuStep == 1) {
                if (GameScreen.behaviorMode == 0) {
                    GameScreen.showMessage(GameScreen.codeArrayOne[GameScreen.menuStep], -1);
                    int i = GameScreen.exitCode;
                    // The turn step k is 3/360 of Engine.turnSpeed with integer division, e.g. 136
                    // for a turnSpeed of 16384.
                    int k = (3 * Engine.turnSpeed) / 360;
                    Sprite2 sprite2 = GameScreen.actorList[i];
                    updateCamera(GameScreen.enemySet.mirror, true);
                    Sprite2.linkTo(Integer.MAX_VALUE, GameScreen.actorList[0].mirror, sprite2);
                    int j1 = sprite2.x - GameScreen.enemySet.x;
                    int k1 = sprite2.y - GameScreen.enemySet.y;
                    if (j1 != 0 && k1 != 0) {
                        int i2 = Engine.distance(j1, k1);
                        j1 = (int) (((long) j1 << 14 << 1) / i2 + 1L) >> 1;
                        k1 = (int) (((long) k1 << 14 << 1) / i2 + 1L) >> 1;
                    }
                    int l1 = Engine.angle(j1, k1);
                    // The sign of k passed to wrapAngle depends on whether the target angle is
                    // below or above baseY.
                    if (l1 < GameScreen.baseY) {
                        l1 = GameScreen.wrapAngle(l1, k);
                    } else {
                        l1 = GameScreen.wrapAngle(l1, -k);
                    }
                    GameScreen.baseY = l1;
                    GameScreen.headingDirty = true;
                } else if (GameScreen.behaviorMode != 4) {
                    // Modes other than 0 and 4 point at actor 3 in mode 2 and at the exit actor
                    // otherwise.
                    GameScreen.pointAt(GameScreen.behaviorMode == 2 ? 3 : GameScreen.exitCode, true);
                }
                if (GameScreen.behaviorMode == 1) {
                    GameScreen.showMessage(GameScreen.codeArrayTwo[GameScreen.menuStep], -1);
                } else if (GameScreen.behaviorMode == 2) {
                    GameScreen.showMessage(GameScreen.codeArrayThree[GameScreen.menuStep], -1);
                } else if (GameScreen.behaviorMode == 3) {
                    GameScreen.showMessage(GameScreen.codeArrayFour[GameScreen.menuStep], -1);
                } else {
                    // Mode 4 restarts the cursorColumn2 timer and clears dismissed before moving
                    // to step 2, then returns early so the shared step update below does not run a
                    // second time.
                    if (GameScreen.behaviorMode == 4) {
                        GameScreen.cursorColumn2 = 0;
                        GameScreen.showMessage(GameScreen.codeArrayFive[GameScreen.menuStep], -1);
                        GameScreen.dismissed = false;
                        GameScreen.menuStep = 2;
                        applyStageFlags();
                        return;
                    }
                    if (GameScreen.behaviorMode == 5) {
                        GameScreen.showMessage(GameScreen.codeArraySix[GameScreen.menuStep], -1);
                    }
                }
                GameScreen.menuStep = 2;
                applyStageFlags();
            } else if (GameScreen.menuStep == 2 && GameScreen.behaviorMode == 4 && ((GameScreen.cursorColumn2 += Engine.tickDelta) > 1000 || GameScreen.dismissed)) {
                GameScreen.showMessage(GameScreen.codeArrayFive[GameScreen.menuStep], -1);
                GameScreen.menuStep = 3;
                applyStageFlags();
            }
        } else {
            GameScreen.dismissed = true;
        }
    }

    /**
     * Ends step 3 for modes 3 and 1 once isWithinBounds accepts: mode 3, only with cameraMode 1,
     * passes -stepLimit and 0, while mode 1 passes 0 and stepLimit, both with stepSize * 4 as the
     * third argument; exitCode is cleared and menuStep becomes 4.
     */
    private static void updateEvasion() {
        if (GameScreen.behaviorMode == 3) {
            if (GameScreen.menuStep == 3 && GameScreen.cameraMode == 1) {
                if (isWithinBounds(-Settings.stepLimit, 0, Settings.stepSize << 2)) {
                    GameScreen.showMessage(GameScreen.codeArrayFour[GameScreen.menuStep], -1);
                    GameScreen.exitCode = -1;
                    GameScreen.menuStep = 4;
                }
            }
        } else if (GameScreen.behaviorMode == 1
                && GameScreen.menuStep == 3
                && isWithinBounds(0, Settings.stepLimit, Settings.stepSize << 2)) {
            GameScreen.showMessage(GameScreen.codeArrayTwo[GameScreen.menuStep], -1);
            GameScreen.exitCode = -1;
            GameScreen.menuStep = 4;
            applyStageFlags();
        }
    }

}
