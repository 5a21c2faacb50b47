/**
 * Static routines that read and write the shared list state inherited from GameScreen (pageIndex2,
 * countTable, itemCounts, gridTen, itemStates and the text fields) and push results out through
 * setSpriteAttr. runCharacterPicker draws three neighbouring entries of the current page. Groups
 * A, B and C are addressed by page-local indices and are mapped onto one global index by adding
 * the earlier groups' counts. buildVisibleIndex fills gridTen and countTable[3], which the
 * LIST_DETAIL page reads, so it has to run before that page is drawn. openNumberDialog sets the
 * range and default choice that selectChoice and confirmChoice later read. handleSelection turns a
 * page-local pendingIndex into a global one and then decides the outcome.
 */
public final class GameLogic extends GameScreen {
    /**
     * Upper bound of the global index scan in buildVisibleIndex; itemCounts, itemGroup and
     * extraArray are indexed by that global index.
     */
    public static final int MAX_ITEMS = 60;

    /**
     * Values of pageIndex2: the first three select groups A, B and C, and LIST_DETAIL selects the
     * gridTen rows collected by buildVisibleIndex.
     */
    public static final int LIST_PAGE1 = 0;
    public static final int LIST_PAGE2 = 1;
    public static final int LIST_PAGE3 = 2;
    public static final int LIST_DETAIL = 3;

    /**
     * Draws three columns, one for each of the entries before, at and after state, and writes each
     * column's texts into its own set of text fields.
     */
    public static void runCharacterPicker(int state) {
        // Incremented at the end of every pass, so pos is state-1, then state, then state+1.
        int offset = -1;
        for (int i = 0; i < 3; i++) {
            int flag = 0;
            int pos = state + offset;
            int ax = 0;

            // Each column's sprite indices are shifted by 24, giving bases 0, 24 and 48.
            if (i > 0) {
                ax = 0 + i * 24;
            }
            // On the detail page with few entries, columns that would repeat an entry are hidden
            // (flag 1, row flags 0). With 0 entries all three are hidden. With 1 entry only the
            // centre column is shown. With 2 entries a column is shown only while pos needs no
            // wrap: for state 0, pos -1 is hidden and 0 and 1 are shown.
            if (pageIndex2 == LIST_DETAIL) {
                if (countTable[LIST_DETAIL] == 0) {
                    flag = 1;
                    setRowFlags(ax, 0);
                } else if (countTable[LIST_DETAIL] == 1) {
                    if (pos == state) {
                        setRowFlags(ax, 1);
                    } else {
                        flag = 1;
                        setRowFlags(ax, 0);
                    }
                } else if (countTable[LIST_DETAIL] == 2) {
                    if (pos >= 0 && pos < countTable[LIST_DETAIL]) {
                        setRowFlags(ax, 1);
                    } else {
                        flag = 1;
                        setRowFlags(ax, 0);
                    }
                } else {
                    setRowFlags(ax, 1);
                }
            } else {
                setRowFlags(ax, 1);
            }

            // Provisional value; it is overwritten from flag further down.
            setSpriteAttr(71, ax + 15, 19, 1);

            int maxPage = 0;
            int grid11 = 0;
            int grid3 = 0;
            int grid4 = 0;
            int grid5 = 0;
            int grid10 = 0;
            int allNum = 0;

            // the row index wraps around the current page's entry count
            if (pageIndex2 == LIST_PAGE1) {
                // Wrap example: with countTable[0] = 5 and state 0 the left column gets pos -1,
                // which becomes 4; with state 4 the right column gets pos 5, which becomes 0.
                maxPage = countTable[0];
                if (pos < 0) {
                    pos = maxPage - 1;
                } else if (pos >= maxPage) {
                    pos = 0;
                }
                grid3 = typeAY[pos];
                grid5 = typeAZ[pos];
                grid4 = typeAW[pos];
                grid11 = typeAX[pos];
                grid10 = typeAV[pos];
                // allNum is the global index; for pages two and three the earlier groups' counts
                // are added.
                allNum = pos;
            } else if (pageIndex2 == LIST_PAGE2) {
                maxPage = countTable[1];
                if (pos < 0) {
                    pos = maxPage - 1;
                } else if (pos >= maxPage) {
                    pos = 0;
                }
                grid3 = typeBY[pos];
                grid5 = typeBZ[pos];
                grid4 = typeBW[pos];
                grid11 = typeBX[pos];
                grid10 = typeBV[pos];
                // With counts 10 and 8, page two pos 2 gives allNum 12.
                allNum = pos + countTable[0];
            } else if (pageIndex2 == LIST_PAGE3) {
                maxPage = countTable[2];
                if (pos < 0) {
                    pos = maxPage - 1;
                } else if (pos >= maxPage) {
                    pos = 0;
                }
                grid3 = typeCY[pos];
                grid5 = typeCZ[pos];
                grid4 = typeCW[pos];
                grid11 = typeCX[pos];
                grid10 = typeCV[pos];
                // With counts 10 and 8, page three pos 2 gives allNum 20.
                allNum = pos + (countTable[0] + countTable[1]);
            } else if (pageIndex2 == LIST_DETAIL) {
                // The detail page reads a gridTen row, so grid10 and allNum keep their initial 0;
                // the detail block further down then replaces text and color.
                maxPage = countTable[3];
                if (pos < 0) {
                    pos = maxPage > 0 ? maxPage - 1 : 0;
                } else if (pos >= maxPage) {
                    pos = 0;
                }
                grid11 = gridTen[pos][0];
                grid3 = gridTen[pos][2];
                grid5 = gridTen[pos][3];
                grid4 = gridTen[pos][4];
                if (pos == maxPage) {
                    return;
                }
            }

            // Defaults are colour 31 and the grid10 name; the value of itemCounts (0 to 3) picks
            // another label, colour or usability.
            int color = 31;
            int iscan = 0;
            int lv = 0;
            String text = formatEscapedText(grid10, 0) + "  ";
            if (itemCounts[allNum] == 0) {
                iscan = 1;
                // the required level is above the player's
                if (countSixteen < (byte) extraArray[allNum]) {
                    // The cast keeps only the low eight bits of extraArray, so the comparison uses
                    // that signed byte value.
                    lv = 1;
                    color = 56;
                    // For requirement values 101 to 107 this picks label 744 + value: 101 gives f2
                    // 6 and label 845, and 107 gives 851.
                    int f2 = 107 - extraArray[allNum];
                    iscan = 0;

                    switch (extraArray[allNum]) {
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                            text = getLabel(851 - f2);
                            break;
                        // Values 108 to 110 share one label; any other value prints the number
                        // followed by label 821.
                        case 108:
                        case 109:
                        case 110:
                            text = getLabel(924);
                            break;
                        default:
                            text = extraArray[allNum] + " " + getLabel(821);
                            break;
                    }
                }
            } else if (itemCounts[allNum] == 1) {
                text = getLabel(504);
            } else if (itemCounts[allNum] == 2) {
                color = 55;
                text = getLabel(628);
            } else if (itemCounts[allNum] == 3) {
                color = 31;
                iscan = 1;
            }
            // gridTen[pos][13] holds the group-local index and gridTen[pos][1] the group, so
            // adding that group's base gives the global index. Group 1 adds countTable[0], group 2
            // adds both counts, and any other group adds 0. Hidden columns get empty text.
            int globalIdx = allNum;
            if (pageIndex2 == LIST_DETAIL) {
                int tmp = 0;
                if (gridTen[pos][1] == 1) {
                    tmp = 0 + countTable[0];
                } else if (gridTen[pos][1] == 2) {
                    tmp = 0 + (countTable[0] + countTable[1]);
                }
                globalIdx = gridTen[pos][13] + tmp;
                if (itemCounts[gridTen[pos][13] + tmp] == 1) {
                    if (flag != 0) {
                        text = "";
                    } else {
                        text = getLabel(504);
                    }
                    color = 31;
                } else {
                    if (flag != 0) {
                        text = "";
                    } else {
                        text = getLabel(628);
                    }
                    color = 55;
                }
            }

            setSpriteAttr(71, ax + 3, 6, color);
            if (lv != 0) {
                setSpriteAttr(71, ax + 20, 6, 21);
            } else {
                setSpriteAttr(71, ax + 20, 6, 135);
            }

            // Attribute 6 of sprite ax+21 is 1 when the entry is level-locked or not marked
            // usable.
            if (lv != 0 || iscan == 0) {
                setSpriteAttr(71, ax + 21, 6, 1);
            } else {
                setSpriteAttr(71, ax + 21, 6, 0);
            }
            setSpriteAttr(71, ax + 14, 5, grid3);
            setSpriteAttr(71, ax + 14, 6, filterByTab(grid5));
            setSpriteAttr(71, ax + 14, 8, filterByTab(grid4));
            setSpriteAttr(71, ax + 19, 11, lv != 0 ? 1 : 0);
            setSpriteAttr(71, ax + 15, 10, 0);
            setSpriteAttr(71, ax + 15, 8, grid11);
            // This final visibility value replaces the provisional one set before the page switch.
            if (flag == 0) {
                setSpriteAttr(71, ax + 15, 19, 1);
            } else {
                setSpriteAttr(71, ax + 15, 19, 0);
            }
            // Column 0 writes titleText, column 1 subtitleText and column 2 hintText; a locked
            // entry appends label 822 on a second line.
            if (i == 0) {
                if (lv != 0) {
                    titleText = text + "\n" + getLabel(822);
                } else {
                    titleText = text;
                }
            } else if (i == 1) {
                if (lv != 0) {
                    subtitleText = text + "\n" + getLabel(822);
                } else {
                    subtitleText = text;
                }
            } else if (i == 2) {
                if (lv != 0) {
                    hintText = text + "\n" + getLabel(822);
                } else {
                    hintText = text;
                }
            }

            // lock icon
            if (lv != 0) {
                setSpriteAttr(71, ax + 18, 19, 0);
                setSpriteAttr(71, ax + 23, 19, 1);
            } else {
                setSpriteAttr(71, ax + 18, 19, 1);
                setSpriteAttr(71, ax + 23, 19, 0);
            }

            // text is reused as a position counter, for example "3/7"; only the centre column
            // stores it, into headerText.
            text = "" + (pos + 1) + "/" + maxPage;
            setSpriteAttr(71, ax + 17, 19, 1);

            // When the entry's itemCounts value (at its global index) is nonzero, prevLevel is added
            // to every stat value drawn below.
            int level = 0;
            if (itemCounts[globalIdx] != 0) {
                level = prevLevel;
            }
            int v = 0;
            int save = 0;
            int text_id = 0;
            int[][] sh = new int[1][1];

            // draws the five stats and remembers the highest one
            for (int k = 0; k < 5; k++) {
                // Stat k goes to sprite k+4+ax with value 42 + stat + level. The strict comparison
                // keeps the earliest of equal maxima: stats {3,7,7,2,1} give v 7 and text_id 1. If
                // no stat is above 0, text_id and save stay 0.
                if (pageIndex2 == LIST_PAGE1) {
                    setSpriteAttr(71, k + 4 + ax, 6, 42 + typeAParams[pos][k] + level);
                    sh = typeAParams;
                } else if (pageIndex2 == LIST_PAGE2) {
                    setSpriteAttr(71, k + 4 + ax, 6, 42 + typeBParams[pos][k] + level);
                    sh = typeBParams;
                } else if (pageIndex2 == LIST_PAGE3) {
                    setSpriteAttr(71, k + 4 + ax, 6, 42 + typeCParams[pos][k] + level);
                    sh = typeCParams;
                } else if (pageIndex2 == LIST_DETAIL) {
                    setSpriteAttr(71, k + 4 + ax, 6, 42 + gridTen[pos][k + 6] + level);
                    if (gridTen[pos][k + 6] > v) {
                        v = gridTen[pos][k + 6];
                        // Column 12 of a gridTen row mirrors column 5 of the group's params, so
                        // both paths report the same value.
                        save = gridTen[pos][12];
                        text_id = k;
                    }
                }
                // sh was set in this same pass, so it refers to the current page's params table.
                if (pageIndex2 != LIST_DETAIL) {
                    if (sh[pos][k] > v) {
                        v = sh[pos][k];
                        save = sh[pos][5];
                        text_id = k;
                    }
                }
            }

            // The icon value runs from 32 to 36, one for each stat index.
            setSpriteAttr(71, ax + 2, 6, text_id + 32);

            if (flag != 0) {
                setSpriteAttr(71, ax + 16, 19, 0);
            } else {
                setSpriteAttr(71, ax + 16, 19, 1);
            }

            // Column 0 writes footerText, column 1 titleText2 (and the counter into headerText),
            // and column 2 detailText.
            if (i == 0) {
                footerText = "" + save;
            } else if (i == 1) {
                titleText2 = "" + save;
                headerText = text;
            } else if (i == 2) {
                detailText = "" + save;
            }
            offset++;
        }
    }

    public static void handleSelection() {
        // 执行目标页面确定处理.
        if (pageIndex2 == LIST_PAGE2) {
            pendingIndex += countTable[0];
        }
        if (pageIndex2 == LIST_PAGE3) {
            pendingIndex += countTable[0] + countTable[1];
        }
        int state = getAdjustedState(pendingIndex, pageIndex2);
        boolean blv = false;
        // blv marks a level lock; state 3 overrides it below.
        if (countSixteen < extraArray[pendingIndex]) {
            blv = true;
        }
        if (state == 3) {
            blv = false;
        }
        boolean b;
        // Cost is checked only when battleState is 0; otherwise the entry counts as affordable.
        if (battleState != 0) {
            b = true;
        } else {
            int h = lookupTableValue(pageIndex2, pendingIndex);
            b = gold >= h;
        }
        if (!blv) {
            // Not affordable with state 0 or 3 shows label 580 with the entry name and plays
            // effect 42.
            if (!b && (state == 0 || state == 3)) {
                String text = getLabel(580);
                text = Engine.format(text, new String[]{getLabelText(pendingIndex)});
                setPendingAction(78, text);
                playEffect(42);
            } else if (state != 0 && state != 3) {
                // State 1 marks the selection and shows label 618; other states only change
                // anything when battleState is 1, where they clear the top bit of itemStates[11]
                // and set that of itemStates[5].
                if (state == 1) {
                    setSpriteAttr(67, 48, 10, 0);
                    setSpriteAttr(67, 49, 10, 0);
                    markCurrentSelection();
                    String text = getLabel(618);
                    text = Engine.format(text, new String[]{getLabelText(pendingIndex)});
                    setPendingAction(78, text);
                } else if (battleState == 1) {
                    itemStates[11] &= 0x7fffffff;
                    itemStates[5] |= 0x80000000;
                    markListedSlots(new int[]{11});
                }
            } else if (pageIndex2 != 4 && pageIndex2 != LIST_DETAIL) {
                // In mode 5 the price is looked up again and taken from gold before the selection
                // is marked; in other modes label 511 is queued as action 77.
                if (mode == 5) {
                    canSave = true;
                    gold -= lookupTableValue(pageIndex2, pendingIndex);
                    markCurrentSelection();
                    clearPendingAction();
                } else {
                    setSpriteAttr(67, 48, 10, 0);
                    setSpriteAttr(67, 49, 10, 0);
                    queueEffect(42);
                    String text = getLabel(511);
                    text = Engine.format(text, new String[]{getLabelText(pendingIndex)});
                    setPendingAction(77, text);
                }
            } else {
                // Reached on page 4 or the detail page with state 0 or 3; label 510 is shown
                // instead of buying.
                setSpriteAttr(67, 48, 10, 0);
                setSpriteAttr(67, 49, 10, 0);
                String text = getLabel(510);
                text = Engine.format(text, new String[]{getLabelText(pendingIndex)});
                setPendingAction(78, text);
            }
        } else if (itemCounts[pendingIndex] == 1) {
            markCurrentSelection();
            String text = getLabel(618);
            text = Engine.format(text, new String[]{getLabelText(pendingIndex)});
            setPendingAction(78, text);
        }
        // Runs on every path, including when no branch acted.
        lastPocket = selectedItem;
    }

    public static void buildVisibleIndex() {
        // Collects the entries of all three groups whose state is 1 or 2 into gridTen.
        int m = 0;
        ownedCounts[0] = 0;
        ownedCounts[1] = 0;
        ownedCounts[2] = 0;
        // Global order makes gridTen rows come out grouped A, then B, then C. Columns 0 to 5 hold
        // X, group, Y, Z, W and V, columns 6 to 10 hold params 0 to 4, column 12 holds param 5 and
        // column 13 the local index; column 11 is not written here.
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (itemCounts[i] >= 1 && itemCounts[i] < 3) {
                if (i < countTable[0]) {
                    gridTen[m][0] = typeAX[i];
                    gridTen[m][1] = itemGroup[i];
                    gridTen[m][2] = typeAY[i];
                    gridTen[m][3] = typeAZ[i];
                    gridTen[m][4] = typeAW[i];
                    gridTen[m][5] = typeAV[i];
                    gridTen[m][6] = typeAParams[i][0];
                    gridTen[m][7] = typeAParams[i][1];
                    gridTen[m][8] = typeAParams[i][2];
                    gridTen[m][9] = typeAParams[i][3];
                    gridTen[m][10] = typeAParams[i][4];
                    gridTen[m][12] = typeAParams[i][5];
                    gridTen[m][13] = i;
                    // ownedCounts[0] ends as the number of A rows collected.
                    ownedCounts[0] = m + 1;
                } else if (i < countTable[0] + countTable[1]) {
                    gridTen[m][0] = typeBX[i - countTable[0]];
                    gridTen[m][1] = itemGroup[i];
                    gridTen[m][2] = typeBY[i - countTable[0]];
                    gridTen[m][3] = typeBZ[i - countTable[0]];
                    gridTen[m][4] = typeBW[i - countTable[0]];
                    gridTen[m][5] = typeBV[i - countTable[0]];
                    gridTen[m][6] = typeBParams[i - countTable[0]][0];
                    gridTen[m][7] = typeBParams[i - countTable[0]][1];
                    gridTen[m][8] = typeBParams[i - countTable[0]][2];
                    gridTen[m][9] = typeBParams[i - countTable[0]][3];
                    gridTen[m][10] = typeBParams[i - countTable[0]][4];
                    gridTen[m][12] = typeBParams[i - countTable[0]][5];
                    gridTen[m][13] = i - countTable[0];
                    // Example: with 3 A rows, B rows land at m 3 and 4, and the last one sets
                    // ownedCounts[1] to 4 - 3 + 1 = 2.
                    ownedCounts[1] = m - ownedCounts[0] + 1;
                } else {
                    int base = countTable[0] + countTable[1];
                    gridTen[m][0] = typeCX[i - base];
                    gridTen[m][1] = itemGroup[i];
                    gridTen[m][2] = typeCY[i - base];
                    gridTen[m][3] = typeCZ[i - base];
                    gridTen[m][4] = typeCW[i - base];
                    gridTen[m][5] = typeCV[i - base];
                    gridTen[m][6] = typeCParams[i - base][0];
                    gridTen[m][7] = typeCParams[i - base][1];
                    gridTen[m][8] = typeCParams[i - base][2];
                    gridTen[m][9] = typeCParams[i - base][3];
                    gridTen[m][10] = typeCParams[i - base][4];
                    gridTen[m][12] = typeCParams[i - base][5];
                    gridTen[m][13] = i - base;
                    ownedCounts[2] = m - (ownedCounts[0] + ownedCounts[1]) + 1;
                }
                m++;
            }
        }
        // The total row count becomes the entry count that the LIST_DETAIL page wraps on.
        countTable[3] = m;
    }

    static void updateStageInfo() {
        setSpriteAttr(currentSpriteSet, 3, 6, 276);
        // Indexes stageThresholds with stageIndex - 1 directly, so stageIndex must be at least 1
        // here. If the threshold is met and the stage is at most one past the last cleared stage,
        // the notice is hidden and cleared.
        if (experience >= Tables.stageThresholds[stageIndex - 1] && stageIndex <= clearedStage + 1) {
            setSpriteAttr(currentSpriteSet, 5, 10, 0);
            subtitleText = "";
            return;
        }
        setSpriteAttr(currentSpriteSet, 5, 10, 1);
        int prev = stageIndex - 1;
        String[] args = new String[2];
        // Label 581 is formatted with the required experience and the stage name label (380 +
        // stageIndex - 1).
        args[0] = Integer.toString(Tables.stageThresholds[prev > 0 ? prev : 0]);
        args[1] = getLabel(380 + stageIndex - 1);
        subtitleText = Engine.format(getLabel(581), args);
    }

    static void openNumberDialog(int min, int max, int kind, int choice, int labelId) {
        rangeMin = min;
        rangeMax = max;
        // The upper limit is the smaller of max and gold; the step is a tenth of the span, but at
        // least 1. With min 0, max 500 and gold 230 the limit is 230 and the step 23; with min 5
        // and limit 12 the step would be 0 and becomes 1.
        rangeLimit = max < gold ? rangeMax : gold;
        rangeStep = (rangeLimit - rangeMin) / 10;
        if (rangeStep == 0) {
            rangeStep = 1;
        }
        dialogKind = kind;
        defaultChoice = choice;
        titleText = getLabel(159);
        subtitleText = getLabel(161);
        hintText = getLabel(160);
        // Label id 386 swaps in label 165 as the hint text.
        if (labelId == 386) {
            hintText = getLabel(165);
        }
        footerText = getLabel(defaultChoice);
        titleText2 = getLabel(labelId);
        infoText = "\n" + getLabel(456);
        // The first info line uses the fixed value 32; selectChoice later replaces it with a rank
        // value.
        infoText = infoText + Engine.format(getLabel(302), new String[]{Integer.toString(32)});
        infoText = infoText + "\n" + getLabel(455);
        infoText = infoText + Engine.format(getLabel(302), new String[]{Integer.toString(rangeMax)});
    }

    public static void selectChoice(int slot) {
        int offset;
        // Slot 3 uses the dialog's default; other slots read the label id stored in itemStates.
        if (slot == 3) {
            offset = defaultChoice - 159;
        } else {
            offset = itemStates[slot] - 159;
        }
        // clamp to the nine choice labels starting at 159
        selectedChoice = (offset < 0 ? 0 : offset > 8 ? 8 : offset) + 159;
        // For dialog kind 6 choice 160 is replaced by label 165.
        if (dialogKind == 6 && selectedChoice == 160) {
            selectedChoice = 165;
        }
        setupMenu(24, 26);
        rankText = getLabel(434 + getRankIndex());
        infoText = "\n" + getLabel(456);
        // Reads rankValues at the rank index plus one.
        infoText = infoText + Engine.format(getLabel(302), new String[]{Integer.toString(Tables.rankValues[getRankIndex() + 1])});
        infoText = infoText + "\n" + getLabel(455);
        infoText = infoText + Engine.format(getLabel(302), new String[]{Integer.toString(rangeMax)});
    }

    static void confirmChoice() {
        menuState = 6;
        inputLocked = false;
        // Choices 169 and 167 fall back to the dialog's default.
        if (selectedChoice == 169 || selectedChoice == 167) {
            selectedChoice = defaultChoice;
        }
        // For kind 6, picking the default or 165 skips applyChoice. 165 maps to 159 and 166 maps
        // to 161 before switching to state 37; for example, a default of 166 ends as 161.
        if (dialogKind == 6 && (selectedChoice == defaultChoice || selectedChoice == 165)) {
            if (selectedChoice == 165) {
                selectedChoice = 159;
            }
            if (selectedChoice == 166) {
                selectedChoice = 161;
            }
            switchState(37);
            return;
        }
        applyChoice(selectedChoice);
    }

    static void disableConfirmRows() {
        // Sets attribute 19 to 0 on sprites 13 and 22 and sets the top bit of itemStates[4] and
        // itemStates[5].
        setSpriteAttr(currentSpriteSet, 13, 19, 0);
        setSpriteAttr(currentSpriteSet, 22, 19, 0);
        itemStates[4] |= 0x80000000;
        itemStates[5] |= 0x80000000;
    }

    public static void refreshSkillTab() {
        // Tabs 0 and 4 each set the top bit of one of itemStates[8] and itemStates[9] and clear
        // the other; middle tabs clear both.
        if (tabIndex == 0) {
            itemStates[8] |= 0x80000000;
            itemStates[9] &= 0x7fffffff;
        } else if (tabIndex == 4) {
            itemStates[9] |= 0x80000000;
            itemStates[8] &= 0x7fffffff;
        } else {
            itemStates[8] &= 0x7fffffff;
            itemStates[9] &= 0x7fffffff;
        }
        // Tab sprites 43 to 47 get value 7 for the selected tab and 6 for the others.
        for (int i = 0; i <= 4; i++) {
            if (i == tabIndex) {
                setSpriteAttr(currentSpriteSet, i + 43, 6, 7);
                setSpriteAttr(currentSpriteSet, i + 43, 7, 7);
                setSpriteAttr(currentSpriteSet, i + 43, 8, 7);
            } else {
                setSpriteAttr(currentSpriteSet, i + 43, 6, 6);
                setSpriteAttr(currentSpriteSet, i + 43, 7, 6);
                setSpriteAttr(currentSpriteSet, i + 43, 8, 6);
            }
        }
        for (int i = 0; i < 4; i++) {
            // Each tab shows four entries: tab 2 gives entries 8 to 11, with label ids 479 to 482.
            int entry = i + (tabIndex << 2);
            setSpriteAttr(currentSpriteSet, i + 9, 8, entry + 471);
            // Each character owns a block of 23 skill states, so character 1 entry 8 reads
            // skillStates[31].
            int skill = entry + characterIndex * 23;
            // Any nonzero state clears the top bit of itemStates[i], sets that of itemStates[i+4]
            // and shows the skill label (skill + 322).
            if (skillStates[skill] != 0) {
                setSpriteAttr(currentSpriteSet, i + 5, 6, 65);
                setSpriteAttr(currentSpriteSet, i + 5, 7, 66);
                setSpriteAttr(currentSpriteSet, i + 5, 8, 66);
                itemStates[i] &= 0x7fffffff;
                itemStates[i + 4] |= 0x80000000;
                setSpriteAttr(currentSpriteSet, i + 29, 19, 0);
                setSpriteAttr(currentSpriteSet, i + 29 + 4, 19, 0);
                setSpriteAttr(currentSpriteSet, i + 37, 10, 0);
                setSpriteAttr(currentSpriteSet, i + 13, 8, skill + 322);
                setSpriteAttr(currentSpriteSet, i + 13, 19, 1);
            }
            // States 2, 1 and 0 set sprite i+21 attribute 6 to 0, 1 and 2; state 0 also sets the
            // top bit of itemStates[i] and hides sprite i+13.
            if (skillStates[skill] == 2) {
                setSpriteAttr(currentSpriteSet, i + 21, 6, 0);
            } else if (skillStates[skill] == 1) {
                setSpriteAttr(currentSpriteSet, i + 21, 6, 1);
            } else if (skillStates[skill] == 0) {
                setSpriteAttr(currentSpriteSet, i + 5, 6, 67);
                itemStates[i] |= 0x80000000;
                setSpriteAttr(currentSpriteSet, i + 13, 19, 0);
                setSpriteAttr(currentSpriteSet, i + 21, 6, 2);
            }
        }
        refreshSpriteSet(currentSpriteSet);
        // applying the states moves the focus, so it is restored afterwards
        int savedFocus = focusIndex;
        applyItemStates(-1, itemStates, currentSpriteSet);
        focusIndex = savedFocus;
    }

    public static void setRowAttrs(int row, int first, int second, int third) {
        // Writes the three values into attributes 8, 9 and 10 of one row of sprite set 51.
        setSpriteAttr(51, row, 8, first);
        setSpriteAttr(51, row, 9, second);
        setSpriteAttr(51, row, 10, third);
    }

    static String buildHelpText(int kind, int page) {
        String text;
        // kind is checked before page, so kinds 5 and 4 ignore page.
        if (kind == 5) {
            text = getLabel(4138 + hintIndex);
        } else if (kind == 4) {
            text = getLabel(helpLine1) + "\n" + getLabel(helpLine2) + "\n"
                    + getLabel(helpLine3) + "\n" + getLabel(helpLine4);
        } else if (page == 6) {
            // Page 6 shows score and bonus progress against the goals held in scoreGoal and
            // bonusGoal.
            String[] args = new String[2];
            args[0] = Integer.toString(currentScore);
            args[1] = Integer.toString(scoreGoal);
            String[] args2 = new String[2];
            args2[0] = Integer.toString(bonusCount);
            args2[1] = Integer.toString(bonusGoal);
            text = getLabel(893) + "\n" + Engine.format(getLabel(895), args) + "\n \n"
                    + Engine.format(getLabel(896), args2);
        } else if (page != 7 && page != 9) {
            // Any other page maps to one label: page 3 gives 890.
            text = getLabel(page + 887);
        } else {
            // Pages 7 and 9 use the fixed goals 1 and 2 and add label 899 at the end.
            String[] args = new String[2];
            args[0] = Integer.toString(currentScore);
            args[1] = Integer.toString(1);
            String[] args2 = new String[2];
            args2[0] = Integer.toString(bonusCount);
            args2[1] = Integer.toString(2);
            text = getLabel(894) + "\n" + Engine.format(getLabel(897), args) + "\n \n"
                    + Engine.format(getLabel(898), args2) + "\n" + getLabel(899);
        }
        return text;
    }
}
