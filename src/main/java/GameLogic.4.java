/*
 * Static gameplay helpers that all read and write the shared fields of GameScreen and Settings. A
 * script stepper walks the rows of bonusTable2: text rows set the title or subtitle and switch
 * sprite group 16, and command rows play effects or highlight slots. Achievement checks unlock ids
 * at most once, queue each unlock in a linked list and write the unlock flags back into a stored
 * byte record. Further helpers compute completion, expand name tags in text, render a fixed-point
 * radial glow with an optional marker sprite on top, and switch screens. Callers must load the
 * tables before stepping the script or checking achievements.
 */
import javax.microedition.lcdui.Graphics;

// Gameplay logic: script steps, achievement checks and related helpers.

public final class GameLogic extends GameScreen
{

    /**
     * Advances stepIndex by one row and runs that row. Returns true only once the cursor has
     * passed the last row, after committing any pending level. Column 0 picks the row kind: 2
     * shows text, where column 1 chooses title or subtitle and column 2 the label id. Kind 3 runs
     * the command in column 1. Any other kind does nothing but still returns false.
     */
    static boolean countPositiveFlags()
    {
        // The increment comes before the read, so a stepIndex of -1 makes the next call run row 0.
        GameScreen.stepIndex++;
        if (GameScreen.stepIndex >= GameScreen.bonusTable2.length)
        {
            commitProgress();
            return true;
        }
        if (GameScreen.bonusTable2[GameScreen.stepIndex][0] == 2)
        {
            // With pendingLevel 0, on row 3 and with bufferSix[5] set, the text is skipped and
            // stage 1 is loaded instead.
            if(GameScreen.pendingLevel == 0 && GameScreen.stepIndex == 3 && GameScreen.bufferSix[5] == 1)
            {
                commitProgress();
                loadStageData(1);
                resetLayout();
            }
            else
            {
                // Text rows clear bestScore; command rows set it from column 6 further down.
                GameScreen.bestScore = 0;

                if(GameScreen.bonusTable2[GameScreen.stepIndex][1] == 0)
                {
                    // Title rows set attributes 10 and 19 to 1 on items 4 and 5 and to 0 on items
                    // 6 and 7; subtitle rows do the reverse.
                    GameScreen.titleText = expandNames(getLabel(GameScreen.bonusTable2[GameScreen.stepIndex][2]));
                    setSpriteAttr(16, 4, 10, 1);
                    setSpriteAttr(16, 5, 19, 1);
                    setSpriteAttr(16, 6, 10, 0);
                    setSpriteAttr(16, 7, 19, 0);
                }
                else
                {
                    GameScreen.subtitleText = expandNames(getLabel(GameScreen.bonusTable2[GameScreen.stepIndex][2]));
                    setSpriteAttr(16, 4, 10, 0);
                    setSpriteAttr(16, 5, 19, 0);
                    setSpriteAttr(16, 6, 10, 1);
                    setSpriteAttr(16, 7, 19, 1);
                }

                // Called once, after all four attribute writes.
                adjustGroup(16);
            }
        }

        else if (GameScreen.bonusTable2[GameScreen.stepIndex][0] == 3)
        {
            // Every command first clears the text sprite attributes, whatever command follows.
            setSpriteAttr(16, 4, 10, 0);
            setSpriteAttr(16, 5, 19, 0);
            setSpriteAttr(16, 6, 10, 0);
            setSpriteAttr(16, 7, 19, 0);
            int j;
            switch((j = GameScreen.bonusTable2[GameScreen.stepIndex][1]))
            {
                // Command 33 plays effect 41 only when costAmount is 1. Otherwise it falls through
                // to default, and since 33 is above 11 it is played as effect 33.
                case 33:
                    if (GameScreen.costAmount == 1)
                    {
                        GameScreen.playEffect(41);
                        break;
                    }
                default:
                    // Values of 11 or less, negatives included, take the highlight branch; larger
                    // values are played as effect ids.
                    if(j <= 11)
                    {
                        // The slot is highlighted as given when difficulty4 is nonzero or the
                        // value is 8 or 11. Slot 1 is further limited to Settings.mode 1.
                        if((GameScreen.difficulty4 != 0 || (j == 8) || (j == 11)))
                        {
                            if ((Settings.mode == 1) || (j != 1))
                            {
                                highlightSlot(j, false);
                            }
                        }
                        else if(Settings.mode == 1)
                        {
                             // Otherwise, in mode 1 only, a substitute is highlighted: slot 12
                             // when flagFourteen is set, else randomRange(0, 4) + 1.
                             highlightSlot(GameScreen.flagFourteen ? 12 : Engine.randomRange(0, 4) + 1, false);
                        }
                    }
                    else
                    if(j != -1)
                    {
                        GameScreen.playEffect(j);
                    }


            }

            // Command rows therefore need at least seven columns.
            GameScreen.bestScore = GameScreen.bonusTable2[GameScreen.stepIndex][6];
        }
        return false;
    }

    /**
     * Returns column index of the current script row. Returns 0 instead of throwing when stepIndex
     * or index is out of range or the table is null, so callers can't tell a stored 0 from a
     * missing value.
     */
    static int getCommandArg(final int index)
    {
        int nRetType = 0;

        try
        {
            nRetType = GameScreen.bonusTable2[GameScreen.stepIndex][index];
        }
        catch (final Exception e1)
        {
            nRetType = 0;
        }

        return nRetType;
    }

    /**
     * Picks the next hint number from the progress level in menuSelection, or -1 when none
     * applies. Outside the early screen-state case it needs menuState 6, and unless screenState is
     * 38, ballStates[keyIndex] must not be 1. For group b = bonusIndex (0 to 6) the candidates are
     * 2b+2 and 2b+3. The first is offered while menuSelection is below 2b+2 and the ball state is
     * 0. The second needs menuSelection equal to 2b+2, flag set and more than 1, 2 or 3 flags in
     * the group (groups 0-2, 3-5, 6). Example: bonusIndex 3, menuSelection 8 and 3 flags give 9.
     */
    static int computeHint()
    {
        // In screen states 6 and 9 a level of 0 or below returns level + 1, e.g. 0 gives 1.
        if ((GameScreen.screenState == 6 || GameScreen.screenState == 9) && GameScreen.menuSelection < 1)
        {
            return GameScreen.menuSelection + 1;
        }
        else if (
                (GameScreen.menuState != 6) ||
                ((GameScreen.screenState != 38) && (GameScreen.ballStates[GameScreen.keyIndex] == 1))
                )
        {
            return -1;
        }
        else
        {
            int i = -1;
            // The -1 test on lastEventCode also keeps the carStates index in range.
            boolean flag = GameScreen.lastEventCode != -1 && GameScreen.carStates[GameScreen.lastEventCode] == -1;
            switch (GameScreen.bonusIndex)
            {
                case 0:
                    if (GameScreen.menuSelection < 2 && GameScreen.ballStates[GameScreen.keyIndex] == 0)
                    {
                        i = 2;
                        break;
                    }
                    if (GameScreen.menuSelection == 2 && flag && countFlagsInGroup(GameScreen.bonusIndex) > 1)
                    {
                        i = 3;
                    }
                    break;

                case 1:
                    if (GameScreen.menuSelection < 4 && GameScreen.ballStates[GameScreen.keyIndex] == 0)
                    {
                        i = 4;
                        break;
                    }
                    if (GameScreen.menuSelection == 4 && flag && countFlagsInGroup(GameScreen.bonusIndex) > 1)
                    {
                        i = 5;
                    }
                    break;

                case 2:
                    if (GameScreen.menuSelection < 6 && GameScreen.ballStates[GameScreen.keyIndex] == 0)
                    {
                        i = 6;
                        break;
                    }
                    if (GameScreen.menuSelection == 6 && flag && countFlagsInGroup(GameScreen.bonusIndex) > 1)
                    {
                        i = 7;
                    }
                    break;

                case 3:
                    if (GameScreen.menuSelection < 8 && GameScreen.ballStates[GameScreen.keyIndex] == 0)
                    {
                        i = 8;
                        break;
                    }
                    if (GameScreen.menuSelection == 8 && flag && countFlagsInGroup(GameScreen.bonusIndex) > 2)
                    {
                        i = 9;
                    }
                    break;

                case 4:
                    if (GameScreen.menuSelection < 10 && GameScreen.ballStates[GameScreen.keyIndex] == 0)
                    {
                        i = 10;
                        break;
                    }
                    if (GameScreen.menuSelection == 10 && flag && countFlagsInGroup(GameScreen.bonusIndex) > 2)
                    {
                        i = 11;
                    }
                    break;

                case 5:
                    if (GameScreen.menuSelection < 12 && GameScreen.ballStates[GameScreen.keyIndex] == 0)
                    {
                        i = 12;
                        break;
                    }
                    if (GameScreen.menuSelection == 12 && flag && countFlagsInGroup(GameScreen.bonusIndex) > 2)
                    {
                        i = 13;
                    }
                    break;

                case 6:
                    if (GameScreen.menuSelection < 14 && GameScreen.ballStates[GameScreen.keyIndex] == 0)
                    {
                        i = 14;
                        break;
                    }
                    if (GameScreen.menuSelection == 14 && flag && countFlagsInGroup(GameScreen.bonusIndex) > 3)
                    {
                        i = 15;
                    }
                    break;


            }
            return i;
        }
    }

    /**
     * Raises menuSelection to pendingLevel only when that is an increase, then syncs audio flags
     * and sets pendingLevel to -1 so it can't be committed twice. A pendingLevel at or below
     * menuSelection is left in place.
     */
    private static void commitProgress()
    {
        if (GameScreen.pendingLevel > GameScreen.menuSelection)
        {
            GameScreen.menuSelection = GameScreen.pendingLevel;
            syncAudioFlags();
            GameScreen.pendingLevel = -1;
        }
    }


    private static int countFlags()
    {
        return countFlagsInGroup(GameScreen.bonusIndex);
    }
	
	/*
	 * Replaces each tag of the form [x/y] with the name of the selected character.
	 */

    static String expandNames(String text)
    {
        // Process entire string, replacing all tags
        int startBracket;
        // Each pass rescans from the start and removes one tag, so the loop ends only when no '['
        // is left, even when the replacement is empty.
        while ((startBracket = text.indexOf('[')) != -1) {

            // Both indexes are the first found from the '['. For "a [x/y] b" they are 4 and 6
            // with the bracket at 2, giving "a " + name + " b"; the text between the brackets is
            // never read.
            int slash = text.indexOf('/', startBracket);
            int endBracket = text.indexOf(']', startBracket);

            String prefix = text.substring(0, startBracket);
            String replacement;

            // No '/' or ']' after the '[', or a ']' before the '/', stops expansion and returns
            // the text behind an error line.
            if (slash < startBracket || endBracket < startBracket || endBracket < slash) {
                return new StringBuffer().append("ERROR: INVALID GENDER FORMAT\n").append(text).toString();
            }

            // Name of the selected character

            if(GameScreen.costAmount == 0)
            {
                // costAmount 0 to 3 selects one of four fixed names; any other value deletes the
                // tag.
                replacement = "John";
            }
            else if (GameScreen.costAmount == 1)
            {
                replacement = "Naru";
            }
            else if (GameScreen.costAmount == 2){
                replacement = "Jose";
            }
            else if (GameScreen.costAmount == 3){
                replacement = "Deana";
            }
            else replacement = "";

            // Build new string
            text = new StringBuffer()
                    .append(prefix)
                    .append(replacement)
                    .append(text.substring(endBracket + 1))
                    .toString();
        }

        return text;
    }

    /**
     * Sets frameCount to 38 and assigns the levelOffsets reference to activeMenu. Stores pending
     * value 4, then switches to screen 370 through setScreenId, which also records the previous
     * screen.
     */
    public static void updateBottomButtons()
    {
        GameScreen.frameCount = 38;
        GameScreen.activeMenu = GameScreen.levelOffsets;
        setPendingValue(4);
        setScreenId(370);
    }

    /**
     * Shifts whole-pixel coordinates left by 14 into the fixed-point scale drawRadialGlow expects,
     * so 10 becomes 163840, and leaves the marker pass off.
     */
    private static void drawTrail(final Graphics g, final int i, final int j, final int k, final int l, final int i1)
    {

        drawRadialGlow(g, i << 14, j << 14, k, l, i1,false);
    }

    /**
     * Draws a soft ring centred at fixed-point (i, j) with radius k and a thickness scale i1, in
     * colour l, whose alpha fades away from the ring. The pixels are built in the buffer from
     * PixelBuffer.createBuffer and drawn with Engine.drawArray. Then, when flag is set and
     * targetNode exists, marker sprite 8 may be drawn at the buffer's top-left corner, and muted
     * records whether it was.
     */
    static void drawRadialGlow(final Graphics g, final int i, final int j, final int k, final int l, final int i1, final boolean flag)
    {
        // Rounds the centre to the nearest pixel by adding 8192, half of 16384, before the shift;
        // l1 and i2 keep the sub-pixel remainder. For i = 176128 (10.75 px), j1 is 11 and l1 is
        // -4096, i.e. -0.25 px.
        final int j1 = i + 8192 >> 14;
        final int k1 = j + 8192 >> 14;
        final int l1 = i - (j1 << 14);
        final int i2 = j - (k1 << 14);
        // Side length is the diameter plus twice the thickness, rounded, plus one pixel; k2 is
        // half of it. For k = 5 px and i1 = 2 px, j2 is 15 and k2 is 7.
        final int j2 = (2 * k + 2 * i1 + 8192 >> 14) + 1;
        final int k2 = j2 / 2;
        // The buffer must hold at least j2 * j2 ints; the loop writes indexes 0 to j2 * j2 - 1 in
        // row order.
        final int ai[] = PixelBuffer.createBuffer(null);
        final int l2 = j2 << 14;
        final int i3 = j1 - k2;
        final int i4 = k1 - k2;
        // k3 and l3 are the fixed-point offsets of the current pixel from the exact centre,
        // starting at the top-left corner.
        int k3 = -(k2 << 14) - l1;
        int l3 = -(k2 << 14) - i2;
        int j4 = 0;
        // Squared radius; the long casts keep the 28-bit products from overflowing int before the
        // shift back down.
        final int k4 = (int)((long)k * (long)k + 8192L >> 14);
        // Alpha and RGB are split so only alpha is scaled; the unsigned shift keeps alpha in
        // 0..255 when the colour's top bit is set.
        final int l4 = (l & 0xff000000) >>> 24;
        final int i5 = l & 0xffffff;
        // j5 is half of i1 times the root of k. A pixel is kept only while |d² - k²| is below k5,
        // which is 4 * j5².
        final int j5 = (int)((long)i1 * (long)Engine.fixedSqrt(k) + 8192L >> 14) >> 1;
        final int k5 = (int)((long)j5 * (long)j5 + 8192L >> 14) << 2;
        for (int i6 = 0; i6 < j2; i6++)
        {
            for (int j6 = 0; j6 < j2; j6++)
            {
                // Squared distance from the centre minus the squared radius: zero exactly on the
                // ring, negative inside it.
                final int k6 = (int)((long)k3 * (long)k3 + 8192L >> 14) + (int)((long)l3 * (long)l3 + 8192L >> 14) - k4;
                final int l6 = k6 >= 0 ? k6 : -k6;
                if (l6 < k5)
                {
                    // With r the root of l6, the scale is 1 - (r - j5) / j5, using a rounded
                    // division and clamped to 0..16383. It stays full while r is at most j5 and
                    // falls to 0 as r nears 2 * j5, the cutoff.
                    final int i7 = 16383 - ((int)(((long)(Engine.fixedSqrt(l6) - j5) << 14 << 1) / (long)j5 + 1L) >> 1);
                    final int l5 = i7 < 0 ? 0 : i7 > 16383 ? 16383 : i7;
                    ai[j4] = (((int)((long)l4 * (long)l5 + 8192L >> 14) & 0xff) << 24) + i5;
                }
                else
                {
                    // Pixels outside the band are written as fully transparent zero.
                    ai[j4] = 0;
                }
                k3 += 16384;
                j4++;
            }

            // At the end of a row, x is rewound by the full width and y moves down one pixel.
            k3 -= l2;
            l3 += 16384;
        }

        final int i8 = i4;
        final int j7 = i3;
        final int k7 = j2;
        Engine.drawArray(g, ai, 0, k7, j7, i8, k7, k7, true, true, 0);
        // muted is cleared first and then set each time a rule draws the marker. When flag is
        // false and targetNode exists, muted keeps its earlier value.
        if (GameScreen.targetNode != null && flag)
        {
            GameScreen.muted = false;
            if (GameScreen.slotRanks[GameScreen.activeSlot] < 7 && GameScreen.targetNode.typeId == 8 && GameScreen.activeSide != 8 && GameScreen.difficulty != 6 && GameScreen.difficulty != 9 && GameScreen.menuState != 5 && GameScreen.difficulty != 5 && GameScreen.difficulty != 2)
            {
                GameScreen.markerSprites[8].drawAt(Engine.canvas, 20, j7, i8, 0);
                GameScreen.muted = true;
            }
            // For slots 0 and 1, that slot's counterArray value picks the marked band: 0 marks
            // typeId 9 to 15, and 1 marks typeId 1 to 7.
            if (GameScreen.activeSlot == 0)
            {
                if (GameScreen.counterArray[0] == 0 && GameScreen.targetNode.typeId > 8 && GameScreen.targetNode.typeId < 16)
                {
                    GameScreen.markerSprites[8].drawAt(Engine.canvas, 20, j7, i8, 0);
                    GameScreen.muted = true;
                }
                if (GameScreen.counterArray[0] == 1 && GameScreen.targetNode.typeId > 0 && GameScreen.targetNode.typeId < 8)
                {
                    GameScreen.markerSprites[8].drawAt(Engine.canvas, 20, j7, i8, 0);
                    GameScreen.muted = true;
                }
            }
            if (GameScreen.activeSlot == 1)
            {
                if (GameScreen.counterArray[1] == 0 && GameScreen.targetNode.typeId > 8 && GameScreen.targetNode.typeId < 16)
                {
                    GameScreen.markerSprites[8].drawAt(Engine.canvas, 20, j7, i8, 0);
                    GameScreen.muted = true;
                }
                if (GameScreen.counterArray[1] == 1 && GameScreen.targetNode.typeId > 0 && GameScreen.targetNode.typeId < 8)
                {
                    GameScreen.markerSprites[8].drawAt(Engine.canvas, 20, j7, i8, 0);
                    GameScreen.muted = true;
                }
            }
            if (GameScreen.hasLevelFlag && GameScreen.activeSide > 0 && GameScreen.fallbackMode != 0 && GameScreen.menuState != 4 && GameScreen.targetNode.typeId != GameScreen.activeSide)
            {
                GameScreen.markerSprites[8].drawAt(Engine.canvas, 20, j7, i8, 0);
                GameScreen.muted = true;
                return;
            }
        } else
        if (GameScreen.targetNode == null)
        {
            GameScreen.muted = false;
        }
    }

    /**
     * Blends each ARGB channel from j toward k by a weight that pulses with time. While
     * drawPending is set it returns j unchanged.
     */
    private static int blendColor(final int i, final int j, final int k)
    {
        if ((GameScreen.drawPending))
        {
            return j;
        }
        // Time is wrapped to a 2640 ms cycle and scaled to a 0..16383 phase; 1320 ms gives 8192.
        int l = (int)java.lang.System.currentTimeMillis() % 2640;
        l = (l << 14) / 2640;
        // The sine is made absolute, so the weight rises and falls twice per full sine period.
        int i1 = Engine.sinOf(Engine.gameOffset - l);
        int j1 = 255;
        if (i1 < 0)
        {
            i1 = -i1;
        }
        // k1 rescales |sin| by 255 through FixedPoint.shift and serves as the blend weight over
        // 256.
        int k1 = i1 * j1 >> FixedPoint.shift;
        int l1 = j >>> 24;
        int i2 = j >> 16 & 0xff;
        int j2 = j >> 8 & 0xff;
        int k2 = j & 0xff;
        int l2 = k >>> 24;
        int i3 = k >> 16 & 0xff;
        int j3 = k >> 8 & 0xff;
        int k3 = k & 0xff;
        // Each channel is a + (b - a) * k1 / 256 masked to 8 bits; a = 0, b = 255 and k1 = 128
        // give 127.
        return (l1 + ((l2 - l1) * k1 >> 8) & 0xff) << 24 | (i2 + ((i3 - i2) * k1 >> 8) & 0xff) << 16 | (j2 + ((j3 - j2) * k1 >> 8) & 0xff) << 8 | (k2 + ((k3 - k2) * k1 >> 8) & 0xff);
    }

    private static void returnToMenu()
    {
       GameScreen.queueEffect(38);
    }
	
	/**
 * Updates the highlighted state of items in a list of sprites.
 * Sets specific sprite attribute based on comparison with target index,
 * and clears attribute (sets to 0) for all other indices up to the max.
 *
 * @param spriteId The ID of the sprite to modify (used in setSpriteAttr)
 * @param selectedIndex The index to highlight (will be set to 1)
 * @param unused Not used
 * @param maxIndex The upper bound for iteration (inclusive) to update sprites
 */

    public static void highlightItem(final int spriteId, final int selectedIndex, final int unused, final int maxIndex)
    {
        // Iterate through all items from 0 to maxIndex (inclusive)
        for(int i = 0; i <= maxIndex; i++)
        {
            // Check if current index matches the target index to highlight
            if(i == selectedIndex)
            {
                setSpriteAttr(spriteId, i, 10, 1);
            }
            else
            {
                // Clear attribute for all non-target indices
                setSpriteAttr(spriteId, i, 10, 0);
            }
        }
    }

    /**
     * Fixed lookup from level 0..12 to an icon id. Levels 11 and 12 share 28, and any other value,
     * negatives included, falls back to 4, the same as level 0.
     */
    public static short mapIconId(int level)
    {
        switch(level)
        {
            case 0:
                return 4;

            case 1:
                return 34;

            case 2:
                return 33;

            case 3:
                return 35;

            case 4:
                return 27;

            case 5:
                return 26;

            case 6:
                return 5;

            case 7:
                return 29;

            case 8:
                return 30;

            case 9:
                return 32;

            case 10:
                return 31;

            case 11:
                return 28;

            case 12:
                return 28;

            default:
                return 4;
        }
    }

    /**
     * Maps the offset cursorPos - 159: 6 becomes 0, 7 becomes 2, 8 or more becomes 6, and anything
     * lower, negatives included, passes through. So 167 gives 6 and 160 gives 1. The result is
     * written as attribute 6 of item index of sprite element.
     */
    public static void setSelectionState(final int element, final int index)
    {
        final int type = (GameScreen.cursorPos - 159);

        int i;
        if(type == 6)
        {
            i = 0;
        }
        else if(type == 7)
        {
            i = 2;
        }
        else i = (type >= 8 ? 6 : type);

        setSpriteAttr(element, index, 6, i);
    }


    /**
     * Same cursorPos mapping as setSelectionState, returned without touching any sprite.
     */
    private static int getPhaseIndex()
    {
        final int type = (GameScreen.cursorPos - 159);
        int i;

        if(type == 6)
        {
            i = 0;
        }
        else if(type == 7)
        {
            i = 2;
        }
        else i = (type >= 8 ? 6 : type);

        return i;

    }

    /**
     * Sets attribute 6 of items 4 to 7 to 12 for item index + 4 and to 11 for the others. An index
     * outside 0..3 leaves all four at 11.
     */
    static void highlightChoice(final int id, final int index, final int unused, final int unused2)
    {
        for(int k = 4; k < 8; k++)
        {
            int l = 11;
            if(k - 4 == index)
            {
                l = 12;
            }
            setSpriteAttr(id, k, 6, l);
        }
    }

    /**
     * Returns true when the j bytes from offset i all equal k, stopping at the first mismatch. A j
     * of 0 returns true, and a negative j returns false.
     */
    private static boolean countOnes(final byte[] abyte0, final int i, final int j, final int k)
    {
        int l = i;
        int i1;
        for(i1 = i + j; l < i1 && abyte0[l] == k; l++) ;
        if(l == i1)
        {
            return true;
        }
        return false;
    }

    /**
     * Unlocks achievement id i, with ids starting at 1024 and indexing bufferFive at i - 1024.
     * Returns true only on the first unlock. Returns false in menuState 3, when the active slot's
     * car state is 0, in menuState 5 for any id other than 1045, or when the id is already
     * unlocked.
     */
    static boolean unlockAchievement(final int i)
    {
        if(GameScreen.menuState == 3 || GameScreen.carStates[GameScreen.activeSlot] == 0)
        {
            return false;
        }
        if(i != 1045 && GameScreen.menuState == 5)
        {
            return false;
        }
        boolean flag = false;
        if(GameScreen.bufferFive[i - 1024] == 0)
        {
            GameScreen.bufferFive[i - 1024] = 1;
            final String label = getLabel(i);
            final AchievementNode achievementNode = new AchievementNode();
            achievementNode.title = label;
            achievementNode.next = null;
            // firstAchievement and lastAchievement form a first-in-first-out queue; when it is
            // empty, both point to the new node.
            if(GameScreen.firstAchievement == null)
            {
                GameScreen.firstAchievement = achievementNode;
                GameScreen.lastAchievement = achievementNode;
            }
            else
            {
                GameScreen.lastAchievement.next = achievementNode;
                GameScreen.lastAchievement = achievementNode;
            }
            // Storage errors are swallowed, so the in-memory flag and queue entry stay and the
            // call still returns true.
            try
            {
                final byte[] abyte0 = Engine.loadBytes("MidnightPool4");
                // Copies the first 44 flags, ids 1024 to 1067, into the record starting at byte
                // 242.
                java.lang.System.arraycopy(GameScreen.bufferFive, 0, abyte0, 242, 44);
                Engine.saveBytes("MidnightPool4", abyte0);
            }
            catch(final Exception _ex) { }
            flag = true;
        }
        return flag;
    }

    /**
     * When the active slot's car state is -1, adds the matching ScoreWeights entries into
     * roundScores for each met condition. Tries achievement 1059 in camera mode 1 with
     * pointArrayFour[0] set, and 1058 in camera mode 2, and returns whether either was newly
     * unlocked. pendingBonus is always cleared once checked.
     */
    private static boolean checkAchievements()
    {
        boolean flag = false;
        if(GameScreen.carStates[GameScreen.activeSlot] == -1)
        {
            GameScreen.roundScores[1] += ScoreWeights.weights[1];
        }
        if(GameScreen.pendingBonus)
        {
            if(GameScreen.carStates[GameScreen.activeSlot] == -1)
            {
                GameScreen.roundScores[9] += ScoreWeights.weights[9];
            }
            GameScreen.pendingBonus = false;
        }
        if(GameScreen.pointArrayFour[0] != 0 && GameScreen.cameraMode == 1)
        {
            if(GameScreen.carStates[GameScreen.activeSlot] == -1)
            {
                GameScreen.roundScores[7] += ScoreWeights.weights[7];
            }
            flag = unlockAchievement(1059);
        }
        if(GameScreen.cameraMode == 2)
        {
            if(GameScreen.carStates[GameScreen.activeSlot] == -1)
            {
                GameScreen.roundScores[8] += ScoreWeights.weights[8];
            }
            final boolean flag2 = unlockAchievement(1058);
            // A true result from 1059 is kept; 1058's result counts only when 1059 was not new.
            if(!flag)
            {
                flag = flag2;
            }
            if(GameScreen.keyIndex == 4 && !flag)
            {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Runs the round-end unlock checks. Repeats are ignored by unlockAchievement, so a second call
     * only unlocks newly met ones. flag gates ids 1056, 1060 and 1067 and the hitCount increment.
     * Always returns false.
     */
    private static boolean checkAllAchievements(final boolean flag)
    {
        // With flagFourteen set, cellFlags[g][cursorIndex] equal to 1 for group g (0 to 6) unlocks
        // id 1024 + 3g, and septetArrayTwo[g] unlocks 1025 + 3g.
        if(GameScreen.flagFourteen && GameScreen.cellFlags[0][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1024);
        }
        if(GameScreen.flagFourteen && GameScreen.cellFlags[1][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1027);
        }
        if(GameScreen.flagFourteen && GameScreen.cellFlags[2][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1030);
        }
        if(GameScreen.flagFourteen && GameScreen.cellFlags[3][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1033);
        }
        if(GameScreen.flagFourteen && GameScreen.cellFlags[4][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1036);
        }
        if(GameScreen.flagFourteen && GameScreen.cellFlags[5][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1039);
        }
        if(GameScreen.flagFourteen && GameScreen.cellFlags[6][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1042);
        }
        if(GameScreen.flagFourteen && GameScreen.septetArrayTwo[0] == 1)
        {
            unlockAchievement(1025);
        }
        if(GameScreen.flagFourteen && GameScreen.septetArrayTwo[1] == 1)
        {
            unlockAchievement(1028);
        }
        if(GameScreen.flagFourteen && GameScreen.septetArrayTwo[2] == 1)
        {
            unlockAchievement(1031);
        }
        if(GameScreen.flagFourteen && GameScreen.septetArrayTwo[3] == 1)
        {
            unlockAchievement(1034);
        }
        if(GameScreen.flagFourteen && GameScreen.septetArrayTwo[4] == 1)
        {
            unlockAchievement(1037);
        }
        if(GameScreen.flagFourteen && GameScreen.septetArrayTwo[5] == 1)
        {
            unlockAchievement(1040);
        }
        if(GameScreen.flagFourteen && GameScreen.septetArrayTwo[6] == 1)
        {
            unlockAchievement(1043);
        }
        // Row counts 5, 10, 15, 21, 27 and 33 paired with groups 0 to 5 unlock 1026 + 3g. The
        // count must match exactly; a higher count does not unlock.
        if(GameScreen.countPositiveRows() == 5 && GameScreen.cellFlags[0][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1026);
        }
        if(GameScreen.countPositiveRows() == 10 && GameScreen.cellFlags[1][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1029);
        }
        if(GameScreen.countPositiveRows() == 15 && GameScreen.cellFlags[2][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1032);
        }
        if(GameScreen.countPositiveRows() == 21 && GameScreen.cellFlags[3][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1035);
        }
        if(GameScreen.countPositiveRows() == 27 && GameScreen.cellFlags[4][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1038);
        }
        if(GameScreen.countPositiveRows() == 33 && GameScreen.cellFlags[5][GameScreen.cursorIndex] == 1)
        {
            unlockAchievement(1041);
        }
        if(GameScreen.gold > GameScreen.maxValueOne)
        {
            unlockAchievement(1062);
        }
        if(GameScreen.gold > GameScreen.maxValueTwo)
        {
            unlockAchievement(1063);
        }
        // elapsed is compared with maxValueThree multiplied by 1000.
        if(GameScreen.elapsed > GameScreen.maxValueThree * 1000)
        {
            unlockAchievement(1061);
        }
        if((GameScreen.difficulty == 0 || GameScreen.difficulty == 1 || GameScreen.difficulty == 2) && flag && GameScreen.noDamage)
        {
            unlockAchievement(1056);
        }
        if((GameScreen.menuState != 4 && GameScreen.difficulty != 6 && GameScreen.difficulty != 9) && flag && !GameScreen.noMiss)
        {
            unlockAchievement(1060);
        }
        if((GameScreen.difficulty == 0 || GameScreen.difficulty == 1 || GameScreen.difficulty == 2) && flag && !GameScreen.noHint)
        {
            unlockAchievement(1067);
        }
        if(flag && GameScreen.difficulty != 6 && GameScreen.menuState != 3 && GameScreen.difficulty != 7 && GameScreen.difficulty != 8 && !GameScreen.noMiss)
        {
            GameScreen.hitCount++;
        }
        // A completion of 50 or more unlocks 1046, and exactly 100 unlocks 1047 as well.
        final int i = getCompletionPercent();
        if(i >= 50)
        {
            unlockAchievement(1046);
        }
        if(i == 100)
        {
            unlockAchievement(1047);
        }
        return false;
    }

    /**
     * Turns two ratios, i / k and j / l, into 14-bit fractions by rounded division, halves each
     * and sums them into their average. For example, 3 of 4 (12288) and 1 of 2 (8192) average to
     * 10240. A zero k or l throws ArithmeticException from the long division. The final result is
     * capped at 100.
     */
    public static int getCompletionPercent()
    {
        final int i = GameScreen.sumCells();
        final int j = GameScreen.sumPoints();
        final int k = GameScreen.countPrimarySlots();
        final int l = GameScreen.countSecondarySlots();
        final int i1 = (int)(((long)i << 14 << 1) / (long)k + 1L) >> 1;
        final int j1 = (int)(((long)j << 14 << 1) / (long)l + 1L) >> 1;
        final int k1 = ((int)(((long)i1 << 14 << 1) / 2L + 1L) >> 1) + ((int)(((long)j1 << 14 << 1) / 2L + 1L) >> 1);
        final int l1 = (int)((long)k1 * 100L + 8192L >> 14) + 8192 >> 14;
        return l1 < 100 ? l1 : 100;
    }

    /**
     * On screen state 28 the running count is moved into savedCount and reset, except when
     * targetState is 38 with no draw pending. The current screen state is always recorded as
     * previous.
     */
    public static void rememberScreenState()
    {
        if(GameScreen.screenState == 28 && (GameScreen.targetState != 38 || GameScreen.drawPending))
        {
            GameScreen.savedCount = GameScreen.runningCount;
            GameScreen.runningCount = 0;
        }
        GameScreen.previousScreenState = GameScreen.screenState;
    }

    /**
     * For each of the first 60 entries whose flagList value is 2, builds a new array from that
     * itemTable row. Columns 6 to 10 are set to the row's value plus prevLevel, capped at 10, and
     * the array is stored in colorTable2. Rows must have at least 11 columns. Only the last
     * matching entry remains in colorTable2 and activeIndex.
     */
    public static void clearHighlight()
    {
        for(int i = 0; i < 65; i++)
        {
            if(GameScreen.flagList[i] == 2 && i < 60)
            {
                GameScreen.activeIndex = i;
                GameScreen.colorTable2 = GameScreen.itemTable[GameScreen.activeIndex];
                final int j[] = new int[GameScreen.colorTable2.length];
                Engine.copyInto(GameScreen.colorTable2, j, GameScreen.colorTable2.length);
                for(int k = 6; k <= 10; k++)
                {
                    j[k] = GameScreen.itemTable[GameScreen.activeIndex][k] + GameScreen.prevLevel;
                    if(j[k] > 10)
                    {
                        j[k] = 10;
                    }
                }

                GameScreen.colorTable2 = j;
            }
        }
    }

    /**
     * Sets the top bit of itemFlags for each index in ai and sets attribute 19 to 0 for each item
     * in ai1 of sprite j. It then sets modalId to 77 with label as the input text. Both arrays
     * must be non-null; empty arrays skip their loops.
     */
    public static void showMessage(final int i, final String label, final int j, final int ai[], final int ai1[])
    {
        for(int i1 = 0; i1 < ai.length; i1++)
        {
            GameScreen.itemFlags[ai[i1]] |= 0x80000000;
        }

        for(int j1 = 0; j1 < ai1.length; j1++)
        {
            setSpriteAttr(j, ai1[j1], 19, 0);
        }

        GameScreen.modalId = 77;
        GameScreen.inputText = label;
    }

    /**
     * Copies colorTable2 entries 2 and 3 into attributes 5 and 6 of item 5 of sprite 97. Screens
     * 56 and 67 clear attribute 10 on items 13, 18 and 5, and screen 2 with flagSeven set sets it
     * on item 19. Entry 12 becomes the detail text before group 97 is adjusted and its frames
     * updated.
     */
    public static void updateSound()
    {
        setSpriteAttr(97, 5, 5, GameScreen.colorTable2[2]);
        setSpriteAttr(97, 5, 6, GameScreen.colorTable2[3]);
        if(GameScreen.screenId == 56 || GameScreen.screenId == 67)
        {
            setSpriteAttr(97, 13, 10, 0);
            setSpriteAttr(97, 18, 10, 0);
            setSpriteAttr(97, 5, 10, 0);
        }
        if(GameScreen.screenId == 2 && GameScreen.flagSeven)
        {
            setSpriteAttr(97, 19, 10, 1);
        }
        GameScreen.detailText2 = Integer.toString(GameScreen.colorTable2[12]);
        adjustGroup(97);
        updateAllFrames(97);
    }

    /**
     * Adds every septetArray entry into gold at most once while progressDone stays set, and does
     * nothing in menu states 3, 4 and 5. The old gold is saved into both prevGold and prevGoldB
     * first, and difficultyLevel rises when flag is false.
     */
    private static void accumulateScore(final boolean flag)
    {
        if(GameScreen.progressDone || GameScreen.menuState == 3 || GameScreen.menuState == 4 || GameScreen.menuState == 5)
        {
            return;
        }
        GameScreen.prevGold = GameScreen.gold;
        GameScreen.prevGoldB = GameScreen.gold;
        if(!flag)
        {
            GameScreen.difficultyLevel++;
        }
        for(int i = 0; i < GameScreen.septetArray.length; i++)
        {
            GameScreen.gold += GameScreen.septetArray[i];
        }

        GameScreen.progressDone = true;
    }

    /**
     * Inclusive test of point (i, j) against left k, top l, right i1 and bottom j1; a point on an
     * edge counts as inside.
     */
    private static boolean isInsideRect(final int i, final int j, final int k, final int l, final int i1, final int j1)
    {
        if(i >= k && i <= i1 && j >= l && j <= j1)
        {
            return true;
        }
        return false;
    }

    /**
     * Resets the screen timer and frame and moves currentScreen into previousScreen. Returns the
     * new id so a caller can use the call as a value. Setting the same id twice makes
     * previousScreen equal to currentScreen.
     */
    public static int setScreenId(final int i)
    {
        GameScreen.screenTimer = 0;
        GameScreen.previousScreen = GameScreen.currentScreen;
        GameScreen.currentScreen = i;
        GameScreen.screenFrame = 0;
        return i;
    }

    /**
     * Stores j and k as the two slot targets and sets slot 0's car state to -1. Slot 1 gets -1
     * only when i is 3 and 0 otherwise, then the game goes to screen 500.
     */
    static void configureSlider(final int i, final int j, final int k)
    {
        GameScreen.slotTargets[0] = j;
        GameScreen.slotTargets[1] = k;
        final int l = i != 3 ? 0 : -1;
        GameScreen.carStates[0] = -1;
        GameScreen.carStates[1] = l;
        GameScreen.goToScreen(500);
    }

}
