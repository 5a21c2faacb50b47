/**
 * Sets up a round from static state shared through GameScreen. startMode chooses mode values and
 * writes the slotArray bit masks, then loadLevel picks one row of cellGrid, places the actors it
 * lists and copies every other record of that row into GameScreen fields. The masks decide which
 * actors later helpers consider: sortSpritesByDistance fills gridOne with those actors ordered by
 * distance, setupScreen steps through that list to aim at one, and checkLoneTarget looks for a
 * single remaining one. Nothing is passed between these methods except shared static fields, so
 * the order in which they are called decides the result.
 */
public final class GameLogic extends GameScreen {

    /**
     * Picks a level row, then makes two passes over its records: one counts the variable-length
     * record types to size their arrays, the other applies each record. Callers write the slot
     * masks first, so the overrides made here for animOffset 5 replace them.
     */
    static void loadLevel() {
        clearTileArrays();
        GameScreen.valueEleven = 0;
        // Level 4 is the default, and it is kept for any animOffset above 5 and for any difficulty
        // not listed below. For example, menuState 4 with frameCounter 2 selects row 17.
        int level = 4;
        if (!GameScreen.updatesEnabled)
            level = 2;
        else if (GameScreen.menuState == 4)
            level = 15 + GameScreen.frameCounter;
        else if (GameScreen.menuState == 5)
            switch (GameScreen.animOffset) {
            case 0:
                level = 8;
                break;
            case 1:
                level = 9;
                break;
            case 2:
                level = 10;
                break;
            case 3:
                level = 11;
                break;
            case 4:
                level = 12;
                break;
            case 5:
                level = 13;
                // Slots 1 and 5 get 16 (only bit 4 set), and slots 0 and 4 get 512 (only bit 9
                // set). These replace the masks the caller has just written.
                GameScreen.slotArray[1] = 16;
                GameScreen.slotArray[5] = 16;
                GameScreen.slotArray[0] = 512;
                GameScreen.slotArray[4] = 512;
                break;
            }
        else if (GameScreen.difficulty == 2)
            level = 3;
        else if (GameScreen.difficulty == 1)
            level = 5;
        else if (GameScreen.difficulty == 3)
            level = 6;
        else if (GameScreen.difficulty == 4) {
            level = 7;
            GameScreen.fourWayFlag = true;
        } else if (GameScreen.difficulty == 6)
            level = 4;
        else if (GameScreen.difficulty == 9) {
            level = 4;
            if (!GameScreen.flagL)
                GameScreen.enemyCountD = 550;
        }
        // Every sprite in the effectSet chain is disabled and flagged for update, so that no
        // effect from an earlier level stays active.
        for (Sprite2 sprite2a = GameScreen.effectSet; sprite2a != null;
             sprite2a = sprite2a.nextSprite) {
            sprite2a.disabled = true;
            sprite2a.needsUpdate = true;
            sprite2a.moving = false;
            sprite2a.linked = false;
        }
        int totalEntries = GameScreen.cellGrid[level].length;
        int actorCount = 0;
        // records of type 252 describe the actors and come first
        for (int idx = 0; idx < totalEntries; idx++) {
            if (GameScreen.cellGrid[level][idx][0] == 252)
                actorCount++;
        }
        for (int idx = 0; idx < actorCount; idx++) {
            Sprite2 sprite2 = GameScreen.actorList[idx];
            // Record coordinates are shifted into fixed point and y is negated. The range test
            // below negates y again, so it compares the record's own sign against the view bounds,
            // each widened by spriteHalf and viewMargin.
            int x = GameScreen.cellGrid[level][idx][1] << FixedMath.fixedShift;
            int y = -(GameScreen.cellGrid[level][idx][2] << FixedMath.fixedShift);
            // only actors close to the visible area are placed
            if (((x + GameConfig.spriteHalf
                    >= GameConfig.viewMinX - GameConfig.viewMargin)
                    && (x - GameConfig.spriteHalf
                    <= GameConfig.viewMaxX + GameConfig.viewMargin)
                    && (-y + GameConfig.spriteHalf
                    >= GameConfig.viewMinY - GameConfig.viewMargin)
                    && (-y - GameConfig.spriteHalf
                    <= GameConfig.viewMaxY + GameConfig.viewMargin))) {
                sprite2.inRange = true;
                sprite2.setPos(x, y);
                // The frame comes from the record's fourth value and is mirrored into animState,
                // so the animation starts from the same frame as the sprite.
                sprite2.frame = GameScreen.cellGrid[level][idx][3];
                sprite2.animState.frame = sprite2.frame;
                FixedMath.setVec(sprite2.posArray, x, y);
                sprite2.needsUpdate = false;
                sprite2.targetSprite = null;
                sprite2.disabled = false;
                sprite2.linked = false;
                sprite2.timer = 0;
                sprite2.refresh();
            } else
                sprite2.inRange = false;
        }
        // The per-level fields are cleared before the records are read. Record types that are
        // missing from this level therefore leave zero, false or null rather than values from the
        // previous level.
        GameScreen.countD = 0;
        GameScreen.timerThree = 0;
        GameScreen.timerTwo = 0;
        GameScreen.timerOne = 0;
        GameScreen.slotLimit = 0;
        GameScreen.modeValue = 0;
        GameScreen.initialValue = 0;
        GameScreen.countE = 0;
        GameScreen.countC2 = 0;
        Sprite2.lastSpriteA = null;
        Sprite2.lastSpriteB = null;
        GameScreen.gridRow = 0;
        GameScreen.resetFlag = false;
        GameScreen.cursorColumn2 = 0;
        GameScreen.pendingCount = 0;
        GameScreen.menuBusy = false;
        GameScreen.mutedFlag = false;
        GameScreen.hideFlag = false;
        GameScreen.timerFour = 0;
        GameScreen.timerFive = 0;
        GameScreen.timerSix = 0;
        GameScreen.timerSeven = 0;
        GameScreen.timerEight = 0;
        GameScreen.timerNine = 0;
        GameScreen.timerTen = 0;
        GameScreen.timerEleven = 0;
        GameScreen.timerTwelve = 0;
        GameScreen.toggleFlag = false;
        // The point and item arrays are reset to null, and they are only reallocated below when
        // the level has records of that type.
        GameScreen.pointXs = null;
        GameScreen.pointYs = null;
        GameScreen.itemIds = null;
        GameScreen.itemCounts = null;
        GameScreen.itemKinds = null;
        GameScreen.itemEmpty = null;
        int doneCount = 0;
        int firstEntry = actorCount;
        int entryEnd = GameScreen.cellGrid[level].length;
        int spriteDCount = 0;
        int spriteECount = 0;
        int pointCount = 0;
        int itemCount = 0;
        // The counting pass covers only non-actor entries and sizes the arrays for types 253, 254,
        // 230 and 233.
        for (int idx = firstEntry; idx < entryEnd; idx++) {
            short type;
            if ((type = GameScreen.cellGrid[level][idx][0]) == 253)
                spriteDCount++;
            else if (type == 254)
                spriteECount++;
            else if (type == 230)
                pointCount++;
            else if (type == 233)
                itemCount++;
        }
        if (spriteDCount != 0)
            GameScreen.spriteSetD = (new Sprite2[spriteDCount]);
        if (spriteECount != 0)
            GameScreen.spriteSetE = (new Sprite2[spriteECount]);
        if (pointCount != 0) {
            GameScreen.pointXs = new int[pointCount];
            GameScreen.pointYs = new int[pointCount];
            // pointCount is reset after its arrays are allocated, because the next loop reuses it
            // as the write index. itemCount below is handled the same way.
            pointCount = 0;
        }
        if (itemCount != 0) {
            GameScreen.itemIds = new int[itemCount];
            GameScreen.itemCounts = new int[itemCount];
            GameScreen.itemKinds = new int[itemCount];
            GameScreen.itemEmpty = new boolean[itemCount];
            itemCount = 0;
        }
        // the first value of each record selects what it configures
        for (int idx = firstEntry; idx < entryEnd; idx++) {
            short[] record;
            short type;
            if ((type = (record = GameScreen.cellGrid[level][idx])[0]) == 220) {
                GameScreen.baseLevel = GameScreen.curLevel = record[10];
                // The mask is kept to its low 16 bits with & 0xffff, so a negative short such as
                // -1 becomes 65535 rather than staying negative.
                GameScreen.maxWidth = record[11] & 0xffff;
                GameScreen.maxHeight = record[12];
                // This is a bitwise complement: a record value of 0 gives -1, and 5 gives -6.
                GameScreen.inverseMask = ~record[13];
                GameScreen.fallbackMode = record[15];
                GameScreen.slotLimit = record[31];
                // A fresh 16-entry array is created each time a 220 record is read, so a second
                // 220 record in the same row discards the earlier counters.
                GameScreen.counters = new int[16];
                for (int j = 0; j <= 15; j++)
                    GameScreen.counters[j] = 0;
                GameScreen.loadedOk = true;
                GameScreen.finished2 = record[16] == 1;
                GameScreen.sequence = 0;
                GameScreen.labelIdA = record[3];
                GameScreen.labelIdB = record[4];
                GameScreen.labelIdC = record[5];
                GameScreen.labelIdD = record[6];
                GameScreen.labelIdE = record[7];
                GameScreen.labelIdF = record[8];
                GameScreen.labelIdG = record[9];
                GameScreen.paramH = record[26];
                GameScreen.paramI = record[27];
                GameScreen.paramJ = record[28];
                GameScreen.paramK = record[29];
                GameScreen.paramL = record[30];
                GameScreen.directionCode = record[14];
                GameScreen.wrapFlagA = record[17] == 1;
                GameScreen.wrapFlagB = record[18] == 1;
                GameScreen.initialValue = record[19];
                GameScreen.timeMode = record[20];
                // The three time values are the record values multiplied by 1000. The matching
                // size fields keep the unscaled values.
                GameScreen.timeC = record[21] * 1000;
                GameScreen.timeB = record[23] * 1000;
                GameScreen.timeA = record[25] * 1000;
                GameScreen.sizeC = record[21];
                GameScreen.sizeB = record[23];
                GameScreen.sizeA = record[25];
                int bitCount = 0;
                // activeBits ends up holding the number of set bits among the 16 low bits of
                // maxWidth. For maxWidth 0x0005, bits 0 and 2 are set, so activeBits becomes 2.
                for (int bit = 0; bit <= 15; bit++) {
                    // All 16 stateCounters start at -1 here. A 221 or 223 record therefore only
                    // takes effect if it comes after the 220 record in the row, because this
                    // record also clears rangeStart and rangeEnd.
                    GameScreen.stateCounters[bit] = -1;
                    if ((GameScreen.maxWidth & 1 << bit) != 0) {
                        bitCount++;
                    }
                    GameScreen.activeBits = bitCount;
                }
                GameScreen.rangeStart = 0;
                GameScreen.rangeEnd = 0;
            } else if (type == 221)
                GameScreen.stateCounters[record[3]] = record[4];
            else if (type == 223) {
                GameScreen.rangeStart = record[3];
                GameScreen.rangeEnd = record[4];
            } else if (type == 222)
                GameScreen.sequence = record[4];
            else if (type == 224) {
                // Each 224 record appends one row at gridRow, which was reset to 0 above. The
                // fourth and fifth values are scaled by fixedScale and rounded into 14-bit fixed
                // point.
                GameScreen.gridFive[GameScreen.gridRow][0] = record[3];
                GameScreen.gridFive[GameScreen.gridRow][1] = record[4];
                GameScreen.gridFive[GameScreen.gridRow][2] = record[5];
                // Adding 8192 before the 14-bit shift rounds to the nearest whole value. For
                // example, a product of 24576 becomes (24576 + 8192) >> 14 = 2.
                GameScreen.gridFive[GameScreen.gridRow][3]
                        = (int) ((long) record[6] * GameConfig.fixedScale + 8192
                        >> 14);
                GameScreen.gridFive[GameScreen.gridRow][4]
                        = (int) ((long) record[7] * GameConfig.fixedScale + 8192
                        >> 14);
                GameScreen.gridRow++;
            } else if (type == 253)
                initSlots(level, idx, 27);
            else if (type == 254) {
                // Every 254 record increments doneCount, and this count later sets the size of
                // perEntryDone.
                initSlots(level, idx, 28);
                doneCount++;
                GameScreen.doneFlag = true;
            } else if (type == 227)
                GameScreen.timerOne = record[3];
            else if (type == 228)
                GameScreen.delay = record[3] * 1000;
            else if (type == 229)
                GameScreen.timerThree = GameScreen.timerTwo = record[4];
            else if (type == 226) {
                // The y value is record[2] plus record[4]. Both coordinates are moved into 14-bit
                // fixed point, and y is negated to match the actor placement.
                short px = record[1];
                int py = record[2] + record[4];
                GameScreen.timerFour = px << 14;
                GameScreen.timerFive = -py << 14;
                // The value is raised to 14-bit fixed point, multiplied by scaleFixed and rounded
                // down twice. With scaleFixed 16384 and a record value of 2, the first step gives
                // 32768 and the second gives (32768 + 8192) >> 14 = 2, so the raw value comes back
                // unchanged.
                GameScreen.timerSix
                        = ((int) ((long) (record[3] << 14) * WorldScale.scaleFixed
                        + 8192
                        >> 14)
                        + 8192
                        >> 14);
                GameScreen.timerSeven
                        = ((int) ((long) (record[4] << 14) * WorldScale.scaleFixed
                        + 8192
                        >> 14)
                        + 8192
                        >> 14);
                GameScreen.timerEight
                        = ((int) ((long) (record[7] << 14) * WorldScale.scaleFixed
                        + 8192
                        >> 14)
                        + 8192
                        >> 14);
                GameScreen.timerNine
                        = ((int) ((long) (record[8] << 14) * WorldScale.scaleFixed
                        + 8192
                        >> 14)
                        + 8192
                        >> 14);
                GameScreen.timerTen
                        = ((int) ((long) (record[9] << 14) * WorldScale.scaleFixed
                        + 8192
                        >> 14)
                        + 8192
                        >> 14);
                GameScreen.timerEleven
                        = ((int) ((long) (record[10] << 14) * WorldScale.scaleFixed
                        + 8192
                        >> 14)
                        + 8192
                        >> 14);
                // After scaling, the pairs six/seven, eight/nine and ten/eleven are swapped. Each
                // pair therefore holds its two record values in reverse order.
                int swap = GameScreen.timerSeven;
                GameScreen.timerSeven = GameScreen.timerSix;
                GameScreen.timerSix = swap;
                int swap2 = GameScreen.timerNine;
                GameScreen.timerNine = GameScreen.timerEight;
                GameScreen.timerEight = swap2;
                int swap3 = GameScreen.timerEleven;
                GameScreen.timerEleven = GameScreen.timerTen;
                GameScreen.timerTen = swap3;
                GameScreen.timerTwelve
                        = ((int) ((long) (record[11] << 14) * WorldScale.scaleFixed
                        + 8192
                        >> 14)
                        + 8192
                        >> 14);
                GameScreen.toggleFlag = true;
            } else if (type == 230) {
                // The write index pointCount restarts at 0 after allocation, so points are stored
                // in the order they appear in the row.
                GameScreen.pointXs[pointCount] = record[3];
                GameScreen.pointYs[pointCount] = record[4];
                pointCount++;
            } else if (type == 231) {
                // Types 231 and 232 can change difficulty while the level is loading. This affects
                // the score check below and every later check of difficulty.
                GameScreen.labelIdA = record[3];
                GameScreen.labelIdB = record[4];
                GameScreen.difficulty = record[5];
                GameScreen.cursorColumn = record[6];
                GameScreen.animLimit = record[8];
                GameScreen.extraH = record[9];
                GameScreen.extraI = record[10];
                // Any value of record[7] other than 0 or 1 leaves flagFourteen unchanged.
                if (record[7] == 0)
                    GameScreen.flagFourteen = false;
                else if (record[7] == 1)
                    GameScreen.flagFourteen = true;
            } else if (type == 232) {
                GameScreen.labelIdA = record[3];
                GameScreen.labelIdB = record[4];
                GameScreen.difficulty = record[5];
                GameScreen.boostTimer = record[6];
                GameScreen.timeMode = record[7];
                GameScreen.countC = record[8];
                GameScreen.countB = record[10];
                GameScreen.countA = record[12];
                GameScreen.durationValue = record[13] * 1000;
                GameScreen.enemyCountC = record[14];
                GameScreen.enemyCountB = record[15];
                GameScreen.attackPower = record[16];
                GameScreen.enemyCountD = record[17];
                GameScreen.extraJ = record[18];
            } else if (type == 233) {
                GameScreen.itemIds[itemCount] = record[3];
                GameScreen.itemCounts[itemCount] = record[4];
                GameScreen.itemKinds[itemCount] = record[5];
                // An item counts as empty when its count is zero or negative.
                GameScreen.itemEmpty[itemCount]
                        = GameScreen.itemCounts[itemCount] <= 0;
                itemCount++;
            } else if (type == 234)
                GameScreen.modeValue = record[3];
        }
        // doneFlag is only true here if at least one 254 record was applied. perEntryDone then
        // gets one false entry per such record.
        if (GameScreen.doneFlag) {
            GameScreen.doneFlag = false;
            GameScreen.perEntryDone = (new boolean[doneCount]);
            for (int j = 0; j < doneCount; j++)
                GameScreen.perEntryDone[j] = false;
        }
        // The condition reduces to this: scores are kept only when difficulty is 3 and either
        // defensePower or currentLap is non-zero. In every other case roundScores and septetArray
        // are zeroed.
        if (GameScreen.difficulty != 3
                || (GameScreen.difficulty == 3
                && GameScreen.defensePower == 0
                && GameScreen.currentLap == 0)) {
            for (int j = 0; j < 11; j++)
                GameScreen.roundScores[j] = 0;
            for (int j = 0; j < 7; j++)
                GameScreen.septetArray[j] = 0;
        }
        loadLevelStats();
        GameScreen.cameraMode = 0;
    }

    /**
     * Resets the timer, the restart and wrong-way flags, quadArray and baseY after a sound is
     * played. demoMode2 is copied from choiceToggled, and the heading is returned to zero through
     * turn(0).
     */
    private static void resetPlayerState() {
        playQueuedSound();
        GameScreen.startTimer = GameConfig.defaultTimer;
        GameScreen.restartPending = false;
        GameScreen.wrongWayFlag = false;
        GameScreen.restartAllowed = false;
        GameScreen.demoMode2 = GameScreen.choiceToggled;
        for (int i = 0; i < 4; i++)
            GameScreen.quadArray[i] = 0;
        GameScreen.baseY = GameConfig.defaultBaseY;
        GameScreen.turn(0);
    }

    /**
     * Writes the four masks in slotArray. 65535 sets all 16 bits, and 65278 (0xFEFE) clears only
     * bits 0 and 8. Difficulty 7 keeps full masks in slots 0 and 4 only when fallbackMode is 0.
     */
    static void setDefaultMasks() {
        if (GameScreen.difficulty == 3 || GameScreen.difficulty == 6
                || GameScreen.difficulty == 9 || GameScreen.difficulty == 5) {
            GameScreen.slotArray[1] = 65535;
            GameScreen.slotArray[5] = 65535;
            GameScreen.slotArray[0] = 65535;
            GameScreen.slotArray[4] = 65535;
        } else if (GameScreen.difficulty == 2
                || (GameScreen.difficulty == 7
                && GameScreen.fallbackMode == 0)) {
            GameScreen.slotArray[1] = 65278;
            GameScreen.slotArray[5] = 65278;
            GameScreen.slotArray[0] = 65535;
            GameScreen.slotArray[4] = 65535;
        } else {
            GameScreen.slotArray[1] = 65278;
            GameScreen.slotArray[5] = 65278;
            GameScreen.slotArray[0] = 65278;
            GameScreen.slotArray[4] = 65278;
        }
        // Both mask setters leave frozenFlag true. Some branches of startMode clear it again after
        // loading.
        GameScreen.frozenFlag = true;
    }

    /**
     * For difficulty 4, slots 1 and 0 get 65024 (bits 9 to 15) and slots 5 and 4 get 254 (bits 1
     * to 7), which splits the 16 bits into two groups with bits 0 and 8 in neither. All other
     * difficulties get 0xFEFE in every slot.
     */
    private static void setSpecialMasks() {
        if (GameScreen.difficulty == 4) {
            GameScreen.slotArray[1] = 65024;
            GameScreen.slotArray[5] = 254;
            GameScreen.slotArray[0] = 65024;
            GameScreen.slotArray[4] = 254;
        } else {
            GameScreen.slotArray[1] = 65278;
            GameScreen.slotArray[5] = 65278;
            GameScreen.slotArray[0] = 65278;
            GameScreen.slotArray[4] = 65278;
        }
        GameScreen.frozenFlag = true;
    }

    /**
     * Has three branches: menuState 4, menuState 5, and a default branch chosen by difficulty. In
     * each one the masks are written before loadLevel, so the level's own mask overrides take
     * precedence, and resetPlayerState runs after the level is loaded.
     */
    private static void startMode() {
        boolean menuStateFour = GameScreen.menuState == 4;
        GameScreen.lastTickMillis = 0L;
        GameScreen.updatesEnabled = true;
        if (menuStateFour) {
            GameScreen.difficulty = 7;
            GameScreen.activeSlot = 0;
            GameScreen.lastSide = 1;
            GameScreen.stageCode = 5;
            setDefaultMasks();
            loadLevel();
            resetPlayerState();
            GameScreen.hasSave = true;
            GameScreen.frozenFlag = false;
            GameScreen.resetCount = 0;
            // fallbackMode has just been read by loadLevel from the level's 220 record. The
            // setDefaultMasks call above, however, used the value left from before this load.
            if (GameScreen.fallbackMode == 0) {
                GameScreen.activeSide = 1;
                // With activeSlot 0, index (0 << 2) + 1 is 1, and activeSide 1 makes the mask 1 <<
                // 1 = 2, so only bit 1 remains.
                GameScreen.slotArray[((GameScreen.activeSlot << 2) + 1)]
                        = 1 << GameScreen.activeSide;
            }
            GameScreen.needsRedraw = false;
            GameScreen.layoutDirty = false;
            GameScreen.menuFlags = 0;
            // The first assignment is overwritten, so menuFlags ends as 8192, with only bit 13
            // set.
            GameScreen.menuFlags = 8192;
        } else if (GameScreen.menuState == 5) {
            GameScreen.difficulty = 8;
            GameScreen.activeSlot = 1;
            GameScreen.lastSide = 0;
            GameScreen.stageCode = 56;
            setDefaultMasks();
            loadLevel();
            resetPlayerState();
            GameScreen.hasSave = true;
            GameScreen.frozenFlag = false;
            GameScreen.needsRedraw = false;
            GameScreen.layoutDirty = false;
            // exitCode depends on animOffset: 0 and 1 give 3, 2 and 3 give 9, 4 gives 1, 5 gives
            // 4, and any other value gives -1. Only offset 0 also clears battleState.
            switch (GameScreen.animOffset) {
            case 0:
                GameScreen.battleState = 0;
                GameScreen.exitCode = 3;
                break;
            case 1:
                GameScreen.exitCode = 3;
                break;
            case 2:
                GameScreen.exitCode = 9;
                break;
            case 3:
                GameScreen.exitCode = 9;
                break;
            case 4:
                GameScreen.exitCode = 1;
                if (!GameScreen.flagX2b)
                    GameScreen.activeIndex = 0;
                break;
            case 5:
                GameScreen.exitCode = 4;
                break;
            default:
                GameScreen.exitCode = -1;
                break;
            }
            if (!GameScreen.flagX2b)
                GameScreen.menuStep = 0;
            if (GameScreen.cachedAnimators == null)
                updateHaptics(66);
            applyStageFlags();
        } else {
            GameScreen.lineMode = false;
            resetCounters();
            GameScreen.stageCode = 4;
            // Difficulties 1 and 4 use the special masks, and the others listed use the default
            // masks. For difficulty 7, 8 or any value not listed, this branch writes no masks and
            // loads no level.
            if (GameScreen.difficulty == 0) {
                setDefaultMasks();
                loadLevel();
            } else if (GameScreen.difficulty == 1) {
                setSpecialMasks();
                loadLevel();
            } else if (GameScreen.difficulty == 2) {
                setDefaultMasks();
                loadLevel();
            } else if (GameScreen.difficulty == 3) {
                setDefaultMasks();
                loadLevel();
            } else if (GameScreen.difficulty == 5) {
                // nodeFirst and nodeSecond take the two nodeArrayTwo entries in reverse index
                // order.
                GameScreen.nodeFirst = GameScreen.nodeArrayTwo[1];
                GameScreen.nodeSecond = GameScreen.nodeArrayTwo[0];
                setDefaultMasks();
                loadLevel();
            } else if (GameScreen.difficulty == 4) {
                setSpecialMasks();
                loadLevel();
                setupBoard(1, 0, false);
            } else if (GameScreen.difficulty == 6) {
                setDefaultMasks();
                loadLevel();
            } else if (GameScreen.difficulty == 9) {
                setDefaultMasks();
                loadLevel();
            }
            // Runs after loadLevel, so the random offsets are added to the actor positions the
            // level has just placed.
            shakeSprites();
            GameScreen.hasSave = false;
            if (GameScreen.difficulty == 4)
                GameScreen.hasSave = true;
            GameScreen.exitFlag = false;
            resetPlayerState();
            if (GameScreen.difficulty == 2) {
                GameScreen.frozenFlag = false;
                GameScreen.activeSide = 1;
                // The second index uses (1 - activeSlot) << 2, which selects the other slot. With
                // activeSlot 0 that is index 5, so both slots end up with the same single-bit mask
                // 1 << 1 = 2.
                GameScreen.slotArray[((GameScreen.activeSlot << 2) + 1)]
                        = 1 << GameScreen.activeSide;
                GameScreen.slotArray
                        [((1 - GameScreen.activeSlot << 2) + 1)]
                        = 1 << GameScreen.activeSide;
            } else
                GameScreen.activeSide = 0;
            // These stats are zeroed only for difficulties 3, 5, 6 and 9. For other difficulties
            // they carry over.
            if (GameScreen.difficulty == 3 || GameScreen.difficulty == 6
                    || GameScreen.difficulty == 9
                    || GameScreen.difficulty == 5) {
                GameScreen.boostLevel = 0;
                GameScreen.dragEndX = 0;
                GameScreen.defensePower = 0;
                GameScreen.currentLap = 0;
                GameScreen.luckStat = 0;
                GameScreen.dragStartX = 0;
                GameScreen.bonusValue = 0;
                GameScreen.colCursor = 0;
            }
            GameScreen.valueEleven = 0;
            GameScreen.needsRedraw = true;
            GameScreen.layoutDirty = true;
        }
    }

    /**
     * The box is inclusive and range is a half-width. For x 10 and range 3, pointArrayFour[0] is
     * accepted anywhere from 7 to 13, and the same test applies to y.
     */
    private static boolean isWithinBounds(int x, int y, int range) {
        if (GameScreen.pointArrayFour[0] >= x - range
                && GameScreen.pointArrayFour[0] <= x + range
                && GameScreen.pointArrayFour[1] >= y - range
                && GameScreen.pointArrayFour[1] <= y + range)
            return true;
        return false;
    }

    private static void setTargetPosition(int x, int y) {
        // The update is skipped only when all of these hold: menuState is 5, animOffset is 1 or 3,
        // menuStep is at least 4, and flagX2b is false. In every other state the target moves.
        if (GameScreen.menuState != 5
                || ((GameScreen.animOffset != 1)
                && (GameScreen.animOffset != 3))
                || GameScreen.menuStep < 4 || GameScreen.flagX2b) {
            GameScreen.pointArrayFour[0] = x;
            GameScreen.pointArrayFour[1] = y;
            int length;
            // keep the target within the maximum distance
            if ((length = FixedMath.vecLength(GameScreen.pointArrayFour))
                    > GameConfig.fixedScale) {
                FixedMath.clampVec(GameScreen.pointArrayFour, GameConfig.fixedScale);
                FixedMath.setLength(GameScreen.pointArrayFour, length);
            }
            // headingDirty tells later code that the target has changed. It is not set when the
            // guard above skips the update.
            GameScreen.headingDirty = true;
        }
    }

    /**
     * Adds the deltas to the current target and passes the sum through setTargetPosition, so the
     * same guard and distance check apply.
     */
    private static void moveTargetBy(int dx, int dy) {
        setTargetPosition(GameScreen.pointArrayFour[0] + dx,
                GameScreen.pointArrayFour[1] + dy);
    }

    /**
     * Collects up to 16 actors that are not disabled, are not enemySet itself and have their
     * slotIndex bit set in mask (activeSlot << 2) + 1. Each becomes a gridOne row of [distance,
     * actor index], and the rows are sorted nearest first.
     */
    private static void sortSpritesByDistance() {
        GameScreen.candidateCount = 0;
        // headingStep is reset to -1, which makes the next setupScreen call search the new list
        // from the start instead of advancing.
        GameScreen.headingStep = -1;
        for (int i = 0; i < 16; i++) {
            Sprite2 sprite2;
            if (!(sprite2 = GameScreen.actorList[i]).disabled
                    && (sprite2 != GameScreen.enemySet)
                    && ((GameScreen.slotArray[(GameScreen.activeSlot << 2) + 1]
                    & 1 << sprite2.slotIndex)
                    != 0)) {
                // Both world deltas are shifted down by FixedMath.shift before approxDist is
                // called, so the distances are on that reduced scale.
                int dist
                        = FixedMath.approxDist((sprite2.worldX
                                - GameScreen.enemySet.worldX)
                                >> FixedMath.shift,
                        (sprite2.worldY
                                - GameScreen.enemySet.worldY)
                                >> FixedMath.shift);
                GameScreen.gridOne[GameScreen.candidateCount][1] = i;
                GameScreen.gridOne[GameScreen.candidateCount][0] = dist;
                GameScreen.candidateCount++;
            }
        }
        // selection sort by distance
        for (int i = 0; i < GameScreen.candidateCount; i++) {
            int min = i;
            for (int j = i + 1; j < GameScreen.candidateCount;
                 j++) {
                if (GameScreen.gridOne[j][0]
                        < GameScreen.gridOne[min][0])
                    min = j;
            }
            // Whole rows are swapped by reference, so each distance stays paired with its actor
            // index.
            int[] is = GameScreen.gridOne[i];
            GameScreen.gridOne[i] = GameScreen.gridOne[min];
            GameScreen.gridOne[min] = is;
        }
    }

    /**
     * Removes every -1 entry from the first slotCounts[slot] entries, shifting later entries down
     * and decrementing the count. For example, [5, -1, 7] with count 3 becomes [5, 7, 0] with
     * count 2. The entry freed at the end of the array is filled with 0.
     */
    private static void processState(int slot) {
        // drops entries marked -1 by shifting the rest down
        for (int j = 0; j < GameScreen.slotCounts[slot]; j++) {
            for (;
                 GameScreen.actorSlots[slot][j] == -1;
                 GameScreen.slotCounts[slot]--) {
                for (int k = j;
                     k < GameScreen.slotCounts[slot]; k++) {
                    if (k < GameScreen.actorSlots[slot].length - 1)
                        GameScreen.actorSlots[slot][k]
                                = GameScreen.actorSlots[slot][k + 1];
                    else
                        GameScreen.actorSlots[slot][k] = 0;
                }
            }
        }
    }

    /**
     * Does nothing when there are no candidates. After a fresh sort it starts at the first
     * candidate whose distance is not below baseY. On later calls it moves to the next candidate,
     * wrapping around the sorted list.
     */
    private static void setupScreen(int i) {
        if (GameScreen.candidateCount <= 0)
            return;
        if (GameScreen.headingStep < 0) {
            int baseY = GameScreen.baseY;
            GameScreen.headingStep = -1;
            while ((GameScreen.headingStep < GameScreen.gridOne.length)
                    && (baseY > GameScreen.gridOne[++GameScreen.headingStep][0])
                    && GameScreen.headingStep
                    < GameScreen.candidateCount)
                /* empty */;
            GameScreen.headingStep++;
            GameScreen.headingStep--;
        } else
            GameScreen.headingStep++;
        // Adding candidateCount before taking the modulus keeps the index in range. With 3
        // candidates, a step of 3 becomes 0.
        GameScreen.headingStep = ((GameScreen.headingStep
                + GameScreen.candidateCount)
                % GameScreen.candidateCount);
        // Aims at the chosen actor's slotIndex and then adds a random offset from
        // randomInRange(-12, 12), so the heading is not exact.
        GameScreen.pointAt((GameScreen.actorList
                        [GameScreen.gridOne[GameScreen.headingStep][1]]
                        .slotIndex),
                true);
        GameScreen.turn(RandomUtil.randomInRange(-12, 12));
        GameScreen.headingDirty = true;
    }

    /**
     * Follows the chain from enemySet while slotIndex is at most 15. Each sprite is shifted twice,
     * once in y and once in x, and each shift uses its own nextRandom() % 20 draw scaled by
     * FixedMath.scale.
     */
    static void shakeSprites() {
        for (Sprite2 sprite2 = GameScreen.enemySet;
             sprite2 != null && sprite2.slotIndex <= 15;
             sprite2 = sprite2.nextSprite) {
            sprite2.shift(0, ((int) ((long) FixedMath.scale
                    * (FixedMath.nextRandom() % 20 << FixedMath.fixedShift)
                    >> FixedMath.fixedShift)));
            sprite2.shift(((int) ((long) FixedMath.scale
                    * (FixedMath.nextRandom() % 20 << FixedMath.fixedShift)
                    >> FixedMath.fixedShift)),
                    0);
        }
    }

    /**
     * Moves the target back to the origin and resets the timers. baseY is restored only when
     * hasSave is false, so a saved round keeps its value.
     */
    private static void resetTarget() {
        GameScreen.tickCount = 0;
        GameScreen.startTimer = GameConfig.defaultTimer;
        FixedMath.setVec(GameScreen.pointArrayFour, 0, 0);
        GameScreen.cameraMode = 0;
        if (!GameScreen.hasSave)
            GameScreen.baseY = GameConfig.defaultBaseY;
        GameScreen.turn(0);
        checkLoneTarget();
    }

    /**
     * Acts only while updates are enabled and difficulty is 0, 1 or 4. It counts live actors 1 to
     * 15 whose bit is set in mask activeSlot << 2, and stops as soon as a second one is found.
     */
    private static void checkLoneTarget() {
        byte found = 0;
        byte lastIndex = 0;
        if (GameScreen.updatesEnabled
                && (GameScreen.difficulty == 0 || GameScreen.difficulty == 1
                || GameScreen.difficulty == 4)) {
            for (int idx = 1; idx < 16 && found <= 1; idx++) {
                if (!GameScreen.actorList[idx].disabled
                        && ((GameScreen.slotArray[GameScreen.activeSlot << 2]
                        & 1 << GameScreen.actorList[idx].slotIndex)
                        != 0)) {
                    found++;
                    lastIndex = (byte) idx;
                }
            }
            // When exactly one actor matches, activeSide becomes its index. When none or two or
            // more match, activeSide becomes 0.
            if (found == 1) {
                GameScreen.activeSide = lastIndex;
                // mutedFlag is set only when the lone actor is index 8, the slot's stateArray
                // entry is 0 and actorSlots[0] has no positive entry. The loop stops at the first
                // positive entry.
                if (lastIndex == 8 && !GameScreen.mutedFlag
                        && GameScreen.stateArray[GameScreen.activeSlot] == 0) {
                    int positives = 0;
                    for (int j = 0;
                         j < GameScreen.actorSlots[0].length; j++) {
                        if (GameScreen.actorSlots[0][j] > 0) {
                            positives++;
                            break;
                        }
                    }
                    if (positives == 0)
                        GameScreen.mutedFlag = true;
                }
            } else
                GameScreen.activeSide = 0;
        }
    }

    /**
     * Zeroes every entry of each actorSlots row and the matching slotCounts entry. slotCounts must
     * be at least as long as actorSlots.
     */
    private static void clearTileArrays() {
        for (int i = 0; i < GameScreen.actorSlots.length; i++) {
            GameScreen.slotCounts[i] = 0;
            for (int j = 0; j < GameScreen.actorSlots[i].length;
                 j++)
                GameScreen.actorSlots[i][j] = 0;
        }
    }

    /**
     * Index 0 is never registered. Otherwise the sprite is appended to its gridFour group and to
     * actorSlots[0], and both counters are incremented.
     */
    private static void registerSprite(int spriteIndex, int group) {
        if (spriteIndex == 0)
            return;
        switch (GameScreen.difficulty) {
        case 5:
        case 6:
        case 9: {
            // The limit is 9 for difficulty 6, 4 for difficulty 9 and 6 for difficulty 5. When a
            // group's count exceeds it, the row is cleared and filling restarts at 0. For example,
            // with difficulty 9 and count 5, the row is cleared and the new sprite goes to
            // position 0. For other difficulties no reset happens, and the row keeps growing.
            int limit = 0;
            if (GameScreen.difficulty == 6)
                limit = 9;
            else if (GameScreen.difficulty == 9)
                limit = 4;
            else if (GameScreen.difficulty == 5)
                limit = 6;
            if (GameScreen.pairArrayThree[group] > limit) {
                GameScreen.pairArrayThree[group] = 0;
                // The clearing loop uses the length of row 0 as the width of every gridFour row.
                for (int j = 0;
                     j < GameScreen.gridFour[0].length; j++)
                    GameScreen.gridFour[group][j] = 0;
            }
            break;
        }
        default:
            break;
        }
        GameScreen
                .gridFour[group][GameScreen.pairArrayThree[group]++] = spriteIndex;
        GameScreen.actorSlots[0][GameScreen.slotCounts[0]++] = spriteIndex;
        // Each registered actor's spawnKind is reset to GameConfig.defaultKind.
        GameScreen.actorList[spriteIndex].spawnKind = GameConfig.defaultKind;
    }

}
