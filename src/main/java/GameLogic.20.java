/**
 * Rebuilds sprite attributes and shared GameScreen state for the active map. loadTrackState does a
 * full rebuild. applyPlaybackState switches to the view of one chosen entry, and resetPanel and
 * clearRegisterState flip a shared set of sprites between those two views. Per-map data sits in
 * the gridB and entries tables, where column 0 holds the map number. runHelpScreen walks gridB to
 * fill sixteenArrayOne, sixteenArrayThree, bonusTable and labelsA and to store the per-kind
 * counters. The getChannel lookups then read those arrays by a flat index, so loadTrackState,
 * which calls runHelpScreen, must run before applyPlaybackState picks an entry.
 */
public final class GameLogic extends GameScreen {

    /**
     * Switches to the single-entry view. resetPanel flips the shared sprites first. Then the entry
     * at flat index cellIndex2 * cellUnit + moveIndex is loaded, unless a pending flag-and-key
     * combination is consumed instead. It relies on runHelpScreen having already filled
     * sixteenArrayOne, sixteenArrayThree and bonusTable for the active map.
     */
    static void applyPlaybackState() {
        resetPanel();
        // Clears only the top bit (0x80000000) of itemFlags 8 to 13 and keeps the lower 31 bits;
        // for example 0x80000005 becomes 0x00000005.
        for (int i = 8; i < 14; i++) {
            GameScreen.itemFlags[i] &= 0x7fffffff;
        }
        // Entry 9 always gets its top bit back, and entry 12 only when a group holds fewer than
        // three cells. After this block, entries 8, 10, 11 and 13 always have the top bit clear.
        GameScreen.itemFlags[9] |= 0x80000000;
        if (GameScreen.cellUnit < 3) {
            GameScreen.itemFlags[12] |= 0x80000000;
        }
        // Map 0 groups entries in pairs, so group g fills sprites 64 and 65 from
        // sixteenArrayThree[2g] and [2g+1]. Every other map groups in threes and fills 64, 65 and
        // 66 from [3g], [3g+1] and [3g+2]; for example group 3 on map 1 reads indexes 9, 10 and
        // 11. A cellIndex2 outside 0 to 4 leaves these sprites unchanged.
        if (GameScreen.activeMap == 0) {
            if (GameScreen.cellIndex2 == 0) {
                setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[0]));
                setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[1]));
            } else if (GameScreen.cellIndex2 == 1) {
                setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[2]));
                setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[3]));
            } else if (GameScreen.cellIndex2 == 2) {
                setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[4]));
                setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[5]));
            } else if (GameScreen.cellIndex2 == 3) {
                setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[6]));
                setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[7]));
            } else if (GameScreen.cellIndex2 == 4) {
                setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[8]));
                setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[9]));
            }
        } else if (GameScreen.cellIndex2 == 0) {
            setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[0]));
            setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[1]));
            setSpriteAttr(GameScreen.screenId, 66, 6, mapIconIndex(GameScreen.sixteenArrayThree[2]));
        } else if (GameScreen.cellIndex2 == 1) {
            setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[3]));
            setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[4]));
            setSpriteAttr(GameScreen.screenId, 66, 6, mapIconIndex(GameScreen.sixteenArrayThree[5]));
        } else if (GameScreen.cellIndex2 == 2) {
            setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[6]));
            setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[7]));
            setSpriteAttr(GameScreen.screenId, 66, 6, mapIconIndex(GameScreen.sixteenArrayThree[8]));
        } else if (GameScreen.cellIndex2 == 3) {
            setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[9]));
            setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[10]));
            setSpriteAttr(GameScreen.screenId, 66, 6, mapIconIndex(GameScreen.sixteenArrayThree[11]));
        } else if (GameScreen.cellIndex2 == 4) {
            setSpriteAttr(GameScreen.screenId, 64, 6, mapIconIndex(GameScreen.sixteenArrayThree[12]));
            setSpriteAttr(GameScreen.screenId, 65, 6, mapIconIndex(GameScreen.sixteenArrayThree[13]));
            setSpriteAttr(GameScreen.screenId, 66, 6, mapIconIndex(GameScreen.sixteenArrayThree[14]));
        }
        setSpriteAttr(GameScreen.screenId, 39, 10, 1);
        setSpriteAttr(GameScreen.screenId, 61, 19, 0);
        setSpriteAttr(GameScreen.screenId, 42, 19, 0);
        GameScreen.applyOpcodes(GameScreen.screenId, 58, 60, true);
        setSpriteAttr(GameScreen.screenId, 47, 19, 1);
        setSpriteAttr(GameScreen.screenId, 49, 19, 1);
        GameScreen.applyOpcodes(GameScreen.screenId, 51, 55, true);
        GameScreen.applyOpcode(GameScreen.screenId, 50, false);
        GameScreen.applyOpcode(GameScreen.screenId, 67, false);
        setSpriteAttr(GameScreen.screenId, 52, 10, 1);
        setSpriteAttr(GameScreen.screenId, 64, 10, 1);
        setSpriteAttr(GameScreen.screenId, 65, 10, 1);
        // Attribute 10 of sprite 66 is set to 1 only when groups have more than two cells,
        // matching the third slot filled above for maps other than 0. Otherwise sprite 66 keeps
        // whatever value it had.
        if (GameScreen.cellUnit > 2) {
            setSpriteAttr(GameScreen.screenId, 66, 10, 1);
        }
        // When flagEighteen is set and the last key code is 4, the flag is consumed and sprites
        // 90, 92 and 99 are hidden. The encounter fields are then left as they were, so
        // runMainMenu below receives the previous encounterId and cursorIndex.
        if (GameScreen.flagEighteen && GameScreen.lastKeyCode2 == 4) {
            GameScreen.setSpriteVisible(GameScreen.screenId, 90, false);
            GameScreen.setSpriteVisible(GameScreen.screenId, 92, false);
            GameScreen.setSpriteVisible(GameScreen.screenId, 99, false);
            GameScreen.flagEighteen = false;
        } else {
            // Flat index = group * cells per group + offset. For example cellIndex2 2, cellUnit 3
            // and moveIndex 1 give 7, so encounterId = sixteenArrayThree[7] (gridB column 3),
            // encounterKind = sixteenArrayOne[7] (column 5) and frameCounter = bonusTable[7]
            // (column 8). Each is -1 when 7 lies past the end of its array.
            GameScreen.encounterId = getChannelTertiary(GameScreen.cellIndex2 * GameScreen.cellUnit + GameScreen.moveIndex);
            GameScreen.encounterKind = getChannelPrimary(GameScreen.cellIndex2 * GameScreen.cellUnit + GameScreen.moveIndex);
            GameScreen.frameCounter = getChannelAlt(GameScreen.cellIndex2 * GameScreen.cellUnit + GameScreen.moveIndex);
            GameScreen.cursorIndex = GameScreen.cellIndex2 * GameScreen.cellUnit + GameScreen.moveIndex;
        }
        // These steps run on both branches and use whichever encounterId and cursorIndex are
        // current at this point.
        runMainMenu(GameScreen.encounterId);
        GameScreen.loadRecords();
        GameScreen.buildLabels(GameScreen.activeMap, GameScreen.cursorIndex);
        // encounterKind is the gridB column 5 value that runHelpScreen also splits on. Kind 3 sets
        // flagFifteen and kind 5 sets flagL; any other kind, including the -1 from a missing
        // entry, clears both.
        GameScreen.flagFifteen = GameScreen.encounterKind == 3;
        GameScreen.flagL = GameScreen.encounterKind == 5;
        applyButtonLayout();
    }

    /**
     * Reverses resetPanel. Sprites 62 and 63 get attribute 19 back to 1, sprites 56 and 57 get
     * attribute 10 back to 1, and sprites 71 and 72 get attribute 10 back to 0. It also clears the
     * top bit of itemFlags 9, which applyPlaybackState always sets, and of itemFlags 13.
     */
    static void clearRegisterState() {
        // iconIndex is offset by 4 per map; map 2, for example, gives 6. mapIconId then turns it
        // into the value written to attribute 5 of sprite 56.
        GameScreen.iconIndex = 4 + GameScreen.activeMap;
        GameScreen.clearMessage();
        GameScreen.setupDefaults();
        setSpriteAttr(GameScreen.screenId, 56, 5, mapIconId(GameScreen.iconIndex));
        setSpriteAttr(GameScreen.screenId, 41, 19, 0);
        setSpriteAttr(GameScreen.screenId, 61, 19, 0);
        setSpriteAttr(GameScreen.screenId, 42, 19, 0);
        setSpriteAttr(GameScreen.screenId, 47, 19, 0);
        setSpriteAttr(GameScreen.screenId, 39, 10, 1);
        setSpriteAttr(GameScreen.screenId, 67, 19, 1);
        setSpriteAttr(GameScreen.screenId, 49, 19, 1);
        setSpriteAttr(GameScreen.screenId, 62, 19, 1);
        setSpriteAttr(GameScreen.screenId, 63, 19, 1);
        setSpriteAttr(GameScreen.screenId, 56, 10, 1);
        setSpriteAttr(GameScreen.screenId, 57, 10, 1);
        setSpriteAttr(GameScreen.screenId, 53, 10, 0);
        GameScreen.applyOpcode(GameScreen.screenId, 59, true);
        setSpriteAttr(GameScreen.screenId, 72, 10, 0);
        setSpriteAttr(GameScreen.screenId, 71, 10, 0);
        GameScreen.itemFlags[9] &= 0x7fffffff;
        GameScreen.itemFlags[13] &= 0x7fffffff;
    }

    /**
     * Both applyPlaybackState and loadTrackState call this as their first sprite step, and
     * clearRegisterState reverses it. flagFourteen is cleared here and is set nowhere in this
     * class.
     */
    static void resetPanel() {
        GameScreen.flagFourteen = false;
        setSpriteAttr(GameScreen.screenId, 62, 19, 0);
        setSpriteAttr(GameScreen.screenId, 63, 19, 0);
        setSpriteAttr(GameScreen.screenId, 57, 10, 0);
        setSpriteAttr(GameScreen.screenId, 56, 10, 0);
        setSpriteAttr(GameScreen.screenId, 72, 10, 1);
        setSpriteAttr(GameScreen.screenId, 71, 10, 1);
    }

    /**
     * Full rebuild for activeMap, and the order of steps matters. Counts and sprite 14 offsets are
     * read first. Sprites for the previous unitCount are hidden before runHelpScreen recomputes
     * it. The gold ratio at the end divides by the enemyLimit that runHelpScreen has just stored.
     */
    static void loadTrackState() {
        GameScreen.setupDefaults();
        resetPanel();
        // hasFreeSlot returns a count: the number of entries rows whose column 0 is this map.
        // playerRowB is the matching count over gridB, and it later bounds the runHelpScreen loop.
        GameScreen.cellCount = hasFreeSlot(GameScreen.activeMap);
        GameScreen.playerRowB = countRowsForBank(GameScreen.activeMap);
        // Attributes 2 and 3 of sprite 14 are read before anything below can change them. They are
        // then added as a base to every pair taken from unitStats.
        int offsetA = getSpriteAttr(GameScreen.screenId, 14, 2);
        int offsetB = getSpriteAttr(GameScreen.screenId, 14, 3);
        setSpriteAttr(GameScreen.screenId, 41, 19, 1);
        setSpriteAttr(GameScreen.screenId, 61, 19, 1);
        // Attribute 5 of sprite 0 gets activeMap + 3. Sprite 51, and sprites 4 to 8 in the loop
        // below, get activeMap + 64.
        setSpriteAttr(GameScreen.screenId, 0, 5, GameScreen.activeMap + 3);
        setSpriteAttr(GameScreen.screenId, 51, 5, GameScreen.activeMap + 64);
        // Animators 1 to 5 are cleared before setAnimation assigns them again from shortGrid
        // entries 1 to 5.
        GameScreen.animators[1] = null;
        GameScreen.animators[2] = null;
        GameScreen.animators[3] = null;
        GameScreen.animators[4] = null;
        GameScreen.animators[5] = null;
        for (int i = 0; i < 5; i++) {
            setSpriteAttr(GameScreen.screenId, i + 4, 5, GameScreen.activeMap + 64);
        }
        // This uses unitCount from the previous call, because runHelpScreen only replaces it
        // further down. So sprites 20 onward that the last map showed first get attribute 10 set
        // to 0.
        for (int i = 0; i < GameScreen.unitCount; i++) {
            setSpriteAttr(GameScreen.screenId, i + 20, 10, 0);
        }
        // Two values per map: for map 2, attribute 6 gets 4 and attributes 7 and 8 both get 5.
        setSpriteAttr(GameScreen.screenId, 13, 6, GameScreen.activeMap << 1);
        setSpriteAttr(GameScreen.screenId, 13, 7, (GameScreen.activeMap << 1) + 1);
        setSpriteAttr(GameScreen.screenId, 13, 8, (GameScreen.activeMap << 1) + 1);
        GameScreen.setAnimation(1, GameScreen.shortGrid[1], -1);
        GameScreen.setAnimation(2, GameScreen.shortGrid[2], -1);
        GameScreen.setAnimation(3, GameScreen.shortGrid[3], -1);
        GameScreen.setAnimation(4, GameScreen.shortGrid[4], -1);
        GameScreen.setAnimation(5, GameScreen.shortGrid[5], -1);
        // unitStats is read as pairs added to offsetA and offsetB. Indexes 0 to 7 are always read,
        // and 8 and 9 only for maps 3 and above, so the returned array needs at least that many
        // entries.
        GameScreen.unitStats = GameScreen.sprites[17].loadStats(GameScreen.activeMap, null, 0, -1);
        setSpriteAttr(GameScreen.screenId, 4, 2, GameScreen.unitStats[0] + offsetA);
        setSpriteAttr(GameScreen.screenId, 4, 3, GameScreen.unitStats[1] + offsetB);
        setSpriteAttr(GameScreen.screenId, 5, 2, GameScreen.unitStats[2] + offsetA);
        setSpriteAttr(GameScreen.screenId, 5, 3, GameScreen.unitStats[3] + offsetB);
        setSpriteAttr(GameScreen.screenId, 6, 2, GameScreen.unitStats[4] + offsetA);
        setSpriteAttr(GameScreen.screenId, 6, 3, GameScreen.unitStats[5] + offsetB);
        setSpriteAttr(GameScreen.screenId, 7, 2, GameScreen.unitStats[6] + offsetA);
        setSpriteAttr(GameScreen.screenId, 7, 3, GameScreen.unitStats[7] + offsetB);
        // Below map 3, sprite 8 gets a fixed attribute 2 of -51, and its attribute 3 is left
        // untouched.
        if (GameScreen.activeMap < 3) {
            setSpriteAttr(GameScreen.screenId, 8, 2, -51);
        } else {
            setSpriteAttr(GameScreen.screenId, 8, 2, GameScreen.unitStats[8] + offsetA);
            setSpriteAttr(GameScreen.screenId, 8, 3, GameScreen.unitStats[9] + offsetB);
        }
        runOptionsScreen(GameScreen.cellCount);
        // scoreHigh advances one step at a time through activeFlags indexes 1, 3, 5, 6, 7, 11, 13,
        // 17 and 18, calling updateState with 15, 16, 17, 21, 18, 19, 22, 23 and 20 in turn.
        // Because the checks run in order, one call can advance several steps: scoreHigh 0 with
        // flags 1 and 3 both equal to 1 ends at 2 after updateState(15, 0) and updateState(16, 0).
        // A later flag set while an earlier one is not does not advance it.
        if (GameScreen.activeFlags[1] == 1 && GameScreen.scoreHigh == 0) {
            GameScreen.scoreHigh = 1;
            GameScreen.updateState(15, 0);
        }
        if (GameScreen.activeFlags[3] == 1 && GameScreen.scoreHigh == 1) {
            GameScreen.scoreHigh = 2;
            GameScreen.updateState(16, 0);
        }
        if (GameScreen.activeFlags[5] == 1 && GameScreen.scoreHigh == 2) {
            GameScreen.scoreHigh = 3;
            GameScreen.updateState(17, 0);
        }
        if (GameScreen.activeFlags[6] == 1 && GameScreen.scoreHigh == 3) {
            GameScreen.scoreHigh = 4;
            GameScreen.updateState(21, 0);
        }
        if (GameScreen.activeFlags[7] == 1 && GameScreen.scoreHigh == 4) {
            GameScreen.scoreHigh = 5;
            GameScreen.updateState(18, 0);
        }
        if (GameScreen.activeFlags[11] == 1 && GameScreen.scoreHigh == 5) {
            GameScreen.scoreHigh = 6;
            GameScreen.updateState(19, 0);
        }
        if (GameScreen.activeFlags[13] == 1 && GameScreen.scoreHigh == 6) {
            GameScreen.scoreHigh = 7;
            GameScreen.updateState(22, 0);
        }
        if (GameScreen.activeFlags[17] == 1 && GameScreen.scoreHigh == 7) {
            GameScreen.scoreHigh = 8;
            GameScreen.updateState(23, 0);
        }
        if (GameScreen.activeFlags[18] == 1 && GameScreen.scoreHigh == 8) {
            GameScreen.scoreHigh = 9;
            GameScreen.updateState(20, 0);
        }
        // Recomputes enemyLimit, unitCount and the per-kind counts and refills the per-row arrays.
        // Everything below uses these new values.
        runHelpScreen(GameScreen.playerRowB);
        // The text shows the row sum over three times enemyLimit; with sumRow 6 and enemyLimit 4
        // it becomes "6/12".
        GameScreen.helpText = new StringBuffer().append("").append(GameScreen.sumRow(GameScreen.activeMap)).append("/").append(GameScreen.enemyLimit * 3).toString();
        // Map 0 sums cells in pairs and other maps in threes, the same grouping applyPlaybackState
        // uses for sprites 64 to 66. On map 1, for example, totalB is the sum of cellValue for
        // cells 3, 4 and 5.
        if (GameScreen.activeMap == 0) {
            GameScreen.totalA = GameScreen.cellValue(GameScreen.activeMap, 0) + GameScreen.cellValue(GameScreen.activeMap, 1);
            GameScreen.totalB = GameScreen.cellValue(GameScreen.activeMap, 2) + GameScreen.cellValue(GameScreen.activeMap, 3);
            GameScreen.totalC = GameScreen.cellValue(GameScreen.activeMap, 4) + GameScreen.cellValue(GameScreen.activeMap, 5);
            GameScreen.totalD = GameScreen.cellValue(GameScreen.activeMap, 6) + GameScreen.cellValue(GameScreen.activeMap, 7);
            GameScreen.totalE = GameScreen.cellValue(GameScreen.activeMap, 8) + GameScreen.cellValue(GameScreen.activeMap, 9);
        } else {
            GameScreen.totalA = GameScreen.cellValue(GameScreen.activeMap, 0) + GameScreen.cellValue(GameScreen.activeMap, 1) + GameScreen.cellValue(GameScreen.activeMap, 2);
            GameScreen.totalB = GameScreen.cellValue(GameScreen.activeMap, 3) + GameScreen.cellValue(GameScreen.activeMap, 4) + GameScreen.cellValue(GameScreen.activeMap, 5);
            GameScreen.totalC = GameScreen.cellValue(GameScreen.activeMap, 6) + GameScreen.cellValue(GameScreen.activeMap, 7) + GameScreen.cellValue(GameScreen.activeMap, 8);
            GameScreen.totalD = GameScreen.cellValue(GameScreen.activeMap, 9) + GameScreen.cellValue(GameScreen.activeMap, 10) + GameScreen.cellValue(GameScreen.activeMap, 11);
            GameScreen.totalE = GameScreen.cellValue(GameScreen.activeMap, 12) + GameScreen.cellValue(GameScreen.activeMap, 13) + GameScreen.cellValue(GameScreen.activeMap, 14);
        }
        int limit;
        // At most five slot sprites (20 to 24) are set up here, however large unitCount is.
        if (GameScreen.unitCount > 5) {
            limit = 5;
        } else {
            limit = GameScreen.unitCount;
        }
        for (int slot = 0; slot < limit; slot++) {
            // Each slot first gets 73. The inner loop then rewrites sprites from 20 onward with 72
            // for sumPointRow of them, counting from 20 rather than from the current slot. With
            // limit 5 and sumPointRow 2, sprites 20 and 21 end at 72 and sprites 22 to 24 at 73.
            setSpriteAttr(GameScreen.screenId, slot + 20, 6, 73);
            if (GameScreen.sumPointRow(GameScreen.activeMap) > 0) {
                for (int extra = 0; extra < GameScreen.sumPointRow(GameScreen.activeMap); extra++) {
                    setSpriteAttr(GameScreen.screenId, extra + 20, 6, 72);
                }
            }
            setSpriteAttr(GameScreen.screenId, slot + 20, 10, 1);
        }
        applyTable(-1, GameScreen.fontTable, GameScreen.screenId);
        // goldSpent is goldTotal scaled by sumRow over three times enemyLimit, capped at
        // goldTotal. The multiplication happens before the integer division, so goldTotal 300,
        // sumRow 6 and enemyLimit 4 give 300*6/12 = 150, and any ratio above 1 is clamped to 300.
        // enemyLimit must be above 0 here, since 0 makes the integer division throw
        // ArithmeticException.
        if ((GameScreen.goldSpent = GameScreen.goldTotal * GameScreen.sumRow(GameScreen.activeMap) / (GameScreen.enemyLimit * 3)) >= GameScreen.goldTotal) {
            GameScreen.goldSpent = GameScreen.goldTotal;
        }
        // Unlike the other writes in this method, this one passes 23 as the first argument instead
        // of screenId.
        setSpriteAttr(23, 19, 5, GameScreen.goldSpent);
    }

    /**
     * Counts gridB rows whose column 0 equals bank. loadTrackState calls it with activeMap to get
     * the row limit for runHelpScreen.
     */
    static int countRowsForBank(int bank) {
        int count = 0;
        for (int i = 0; i < GameScreen.gridB.length; i++) {
            if (GameScreen.gridB[i][0] == bank) {
                count++;
            }
        }
        return count;
    }

    /**
     * For rowLimit rows, tallies gridB columns 5 and 1 into counters and fills four per-row
     * arrays. A column 5 value of 0 or 5 counts toward typeClear and toward the clear count of its
     * kind (column 1, values 0 to 5). Any other value counts toward otherCount and the other count
     * of its kind, and kinds outside 0 to 5 reach only the two totals. For example, kind 2 with
     * column 5 equal to 5 adds to typeClear and kind2Clear, while kind 2 with column 5 equal to 3
     * adds to otherCount and kind2Other.
     */
    static void runHelpScreen(int rowLimit) {
        int typeClear = 0;
        int kind0Clear = 0;
        int kind1Clear = 0;
        int kind2Clear = 0;
        int kind3Clear = 0;
        int kind4Clear = 0;
        int kind5Clear = 0;
        int otherCount = 0;
        int kind0Other = 0;
        int kind1Other = 0;
        int kind2Other = 0;
        int kind3Other = 0;
        int kind4Other = 0;
        int kind5Other = 0;
        for (int row = 0; row < rowLimit; row++) {
            // Map 0 reads gridB[row] directly, while other maps read gridB[row + pathRemaining];
            // that sum must stay below gridB.length or the read throws
            // ArrayIndexOutOfBoundsException. The lookups further down find rows by matching
            // column 0 rather than by this offset.
            if (GameScreen.activeMap == 0) {
                if (GameScreen.gridB[row][5] == 0 || GameScreen.gridB[row][5] == 5) {
                    typeClear++;
                }
                if (GameScreen.gridB[row][1] == 0 && GameScreen.gridB[row][5] == 0 || GameScreen.gridB[row][1] == 0 && GameScreen.gridB[row][5] == 5) {
                    kind0Clear++;
                }
                if (GameScreen.gridB[row][1] == 1 && GameScreen.gridB[row][5] == 0 || GameScreen.gridB[row][1] == 1 && GameScreen.gridB[row][5] == 5) {
                    kind1Clear++;
                }
                if (GameScreen.gridB[row][1] == 2 && GameScreen.gridB[row][5] == 0 || GameScreen.gridB[row][1] == 2 && GameScreen.gridB[row][5] == 5) {
                    kind2Clear++;
                }
                if (GameScreen.gridB[row][1] == 3 && GameScreen.gridB[row][5] == 0 || GameScreen.gridB[row][1] == 3 && GameScreen.gridB[row][5] == 5) {
                    kind3Clear++;
                }
                if (GameScreen.gridB[row][1] == 4 && GameScreen.gridB[row][5] == 0 || GameScreen.gridB[row][1] == 4 && GameScreen.gridB[row][5] == 5) {
                    kind4Clear++;
                }
                if (GameScreen.gridB[row][1] == 5 && GameScreen.gridB[row][5] == 0 || GameScreen.gridB[row][1] == 5 && GameScreen.gridB[row][5] == 5) {
                    kind5Clear++;
                }
                if (GameScreen.gridB[row][5] != 0 && GameScreen.gridB[row][5] != 5) {
                    otherCount++;
                }
                // Counts kind 0 rows whose column 5 is neither 0 nor 5, the complement of
                // kind0Clear within kind 0; kinds 1 to 5 follow the same pattern.
                if (GameScreen.gridB[row][1] == 0 && GameScreen.gridB[row][5] != 0 && GameScreen.gridB[row][1] == 0 && GameScreen.gridB[row][5] != 5) {
                    kind0Other++;
                }
                if (GameScreen.gridB[row][1] == 1 && GameScreen.gridB[row][5] != 0 && GameScreen.gridB[row][1] == 1 && GameScreen.gridB[row][5] != 5) {
                    kind1Other++;
                }
                if (GameScreen.gridB[row][1] == 2 && GameScreen.gridB[row][5] != 0 && GameScreen.gridB[row][1] == 2 && GameScreen.gridB[row][5] != 5) {
                    kind2Other++;
                }
                if (GameScreen.gridB[row][1] == 3 && GameScreen.gridB[row][5] != 0 && GameScreen.gridB[row][1] == 3 && GameScreen.gridB[row][5] != 5) {
                    kind3Other++;
                }
                if (GameScreen.gridB[row][1] == 4 && GameScreen.gridB[row][5] != 0 && GameScreen.gridB[row][1] == 4 && GameScreen.gridB[row][5] != 5) {
                    kind4Other++;
                }
                if (GameScreen.gridB[row][1] == 5 && GameScreen.gridB[row][5] != 0 && GameScreen.gridB[row][1] == 5 && GameScreen.gridB[row][5] != 5) {
                    kind5Other++;
                }
            } else {
                if (GameScreen.gridB[row + GameScreen.pathRemaining][5] == 0 || GameScreen.gridB[row + GameScreen.pathRemaining][5] == 5) {
                    typeClear++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 0 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 0
                        || GameScreen.gridB[row + GameScreen.pathRemaining][1] == 0 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 5) {
                    kind0Clear++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 1 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 0
                        || GameScreen.gridB[row + GameScreen.pathRemaining][1] == 1 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 5) {
                    kind1Clear++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 2 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 0
                        || GameScreen.gridB[row + GameScreen.pathRemaining][1] == 2 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 5) {
                    kind2Clear++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 3 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 0
                        || GameScreen.gridB[row + GameScreen.pathRemaining][1] == 3 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 5) {
                    kind3Clear++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 4 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 0
                        || GameScreen.gridB[row + GameScreen.pathRemaining][1] == 4 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 5) {
                    kind4Clear++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 5 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 0
                        || GameScreen.gridB[row + GameScreen.pathRemaining][1] == 5 && GameScreen.gridB[row + GameScreen.pathRemaining][5] == 5) {
                    kind5Clear++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][5] != 0 && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 5) {
                    otherCount++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 0 && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 0 && GameScreen.gridB[row + GameScreen.pathRemaining][1] == 0
                        && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 5) {
                    kind0Other++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 1 && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 0 && GameScreen.gridB[row + GameScreen.pathRemaining][1] == 1
                        && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 5) {
                    kind1Other++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 2 && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 0 && GameScreen.gridB[row + GameScreen.pathRemaining][1] == 2
                        && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 5) {
                    kind2Other++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 3 && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 0 && GameScreen.gridB[row + GameScreen.pathRemaining][1] == 3
                        && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 5) {
                    kind3Other++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 4 && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 0 && GameScreen.gridB[row + GameScreen.pathRemaining][1] == 4
                        && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 5) {
                    kind4Other++;
                }
                if (GameScreen.gridB[row + GameScreen.pathRemaining][1] == 5 && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 0 && GameScreen.gridB[row + GameScreen.pathRemaining][1] == 5
                        && GameScreen.gridB[row + GameScreen.pathRemaining][5] != 5) {
                    kind5Other++;
                }
            }
            // Each lookup below takes a column of the row-th entry of the active map, or -1 if there is none
            int[] arrayOne = GameScreen.sixteenArrayOne;
            int index = row;
            int map = GameScreen.activeMap;
            int remaining = row;
            int mapId = map;
            int scan = 0;
            int found;
            while (true) {
                if (scan >= GameScreen.gridB.length) {
                    found = -1;
                    break;
                }
                // remaining starts at row and drops only on rows of the active map, reaching -1 at
                // the (row+1)-th match. For row 2, the third row whose column 0 equals activeMap
                // is taken; if fewer rows match, found stays -1.
                if (GameScreen.gridB[scan][0] == mapId && --remaining < 0) {
                    found = GameScreen.gridB[scan][5];
                    break;
                }
                scan++;
            }
            // sixteenArrayOne gets column 5, the same value the counts above split on, and
            // getChannelPrimary reads it later.
            arrayOne[index] = found;
            int[] bonus = GameScreen.bonusTable;
            int bonusIndex = row;
            int map1 = GameScreen.activeMap;
            int remaining1 = row;
            int mapId1 = map1;
            int scan1 = 0;
            int found1;
            while (true) {
                if (scan1 >= GameScreen.gridB.length) {
                    found1 = -1;
                    break;
                }
                if (GameScreen.gridB[scan1][0] == mapId1 && --remaining1 < 0) {
                    found1 = GameScreen.gridB[scan1][8];
                    break;
                }
                scan1++;
            }
            // bonusTable gets column 8 of the same matched row, and getChannelAlt reads it later.
            bonus[bonusIndex] = found1;
            int[] labelsArray = GameScreen.labelsA;
            int labelIndex = row;
            int map2 = GameScreen.activeMap;
            int remaining2 = row;
            int mapId2 = map2;
            int scan2 = 0;
            int found2;
            while (true) {
                if (scan2 >= GameScreen.gridB.length) {
                    found2 = -1;
                    break;
                }
                if (GameScreen.gridB[scan2][0] == mapId2 && --remaining2 < 0) {
                    found2 = GameScreen.gridB[scan2][4];
                    break;
                }
                scan2++;
            }
            // labelsA gets column 4 of the same matched row.
            labelsArray[labelIndex] = found2;
            // labelsB is filled from findEntry for the same map and row, rather than by a scan
            // here.
            GameScreen.labelsB[row] = GameScreen.findEntry(GameScreen.activeMap, row);
            int[] weights = GameScreen.sixteenArrayThree;
            int weightIndex = row;
            int map3 = GameScreen.activeMap;
            int remaining3 = row;
            int mapId3 = map3;
            int scan3 = 0;
            int found3;
            while (true) {
                if (scan3 >= GameScreen.gridB.length) {
                    found3 = -1;
                    break;
                }
                if (GameScreen.gridB[scan3][0] == mapId3 && --remaining3 < 0) {
                    found3 = GameScreen.gridB[scan3][3];
                    break;
                }
                scan3++;
            }
            // sixteenArrayThree gets column 3. applyPlaybackState reads it directly for sprite
            // icons and, through getChannelTertiary, as encounterId.
            weights[weightIndex] = found3;
        }
        // Counters are stored only after the loop, so they hold totals for rows 0 to rowLimit - 1.
        // A rowLimit of 0 sets them all to 0 and leaves the per-row arrays untouched.
        GameScreen.enemyLimit = typeClear;
        GameScreen.countKind0 = kind0Clear;
        GameScreen.countKind1 = kind1Clear;
        GameScreen.countKind2 = kind2Clear;
        GameScreen.countKind3 = kind3Clear;
        GameScreen.countKind4 = kind4Clear;
        GameScreen.countKind5 = kind5Clear;
        GameScreen.unitCount = otherCount;
        GameScreen.countSpecial0 = kind0Other;
        GameScreen.countSpecial1 = kind1Other;
        GameScreen.countSpecial2 = kind2Other;
        GameScreen.countSpecial3 = kind3Other;
        GameScreen.countSpecial4 = kind4Other;
        GameScreen.countSpecial5 = kind5Other;
    }

    /**
     * Returns bonusTable[index] when 0 <= index < length, otherwise -1. The loop amounts to a
     * bounds-checked read, so a negative index also yields -1.
     */
    static int getChannelAlt(int index) {
        for (int i = 0; i < GameScreen.bonusTable.length; i++) {
            if (i == index) {
                return GameScreen.bonusTable[i];
            }
        }
        return -1;
    }

    /**
     * Returns sixteenArrayOne[index] under the same bounds rule, or -1 when index is negative or
     * past the end.
     */
    static int getChannelPrimary(int index) {
        for (int i = 0; i < GameScreen.sixteenArrayOne.length; i++) {
            if (i == index) {
                return GameScreen.sixteenArrayOne[i];
            }
        }
        return -1;
    }

    /**
     * Returns sixteenArrayThree[index] under the same bounds rule, or -1 when index is negative or
     * past the end.
     */
    static int getChannelTertiary(int index) {
        for (int i = 0; i < GameScreen.sixteenArrayThree.length; i++) {
            if (i == index) {
                return GameScreen.sixteenArrayThree[i];
            }
        }
        return -1;
    }

    /**
     * Counts gridB rows for map whose column 1 equals type, the same kind column that
     * runHelpScreen splits on.
     */
    static int countEntriesOfKind(int map, int type) {
        int count = 0;
        for (int i = 0; i < GameScreen.gridB.length; i++) {
            if (GameScreen.gridB[i][0] == map && GameScreen.gridB[i][1] == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * activeFlags is indexed in parallel with entries. This finds the (skip+1)-th entries row for
     * map and returns the flag at that row's index; skip 1, for example, gives the flag of the
     * map's second entry. It returns -1 when the map has no more than skip entries.
     */
    static int getNthValue(int map, int skip) {
        for (int i = 0; i < GameScreen.entries.length; i++) {
            if (GameScreen.entries[i][0] == map && --skip < 0) {
                return GameScreen.activeFlags[i];
            }
        }
        return -1;
    }

    /**
     * Returns how many entries rows belong to map, not a yes/no answer, and 0 when none match.
     */
    static int hasFreeSlot(int map) {
        int count = 0;
        for (int i = 0; i < GameScreen.entries.length; i++) {
            if (GameScreen.entries[i][0] == map) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses the same nth-match scan as getNthValue but returns column 3 of the matched entries row
     * itself. It returns -1 when the map has no more than skip entries.
     */
    private static int getNthPatternField(int map, int skip) {
        for (int i = 0; i < GameScreen.entries.length; i++) {
            if (GameScreen.entries[i][0] == map && --skip < 0) {
                return GameScreen.entries[i][3];
            }
        }
        return -1;
    }
}
