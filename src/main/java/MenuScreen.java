/*
 * Runs a set of front-end screens on static state shared with GameCore and the engine from
 * engine(): two slot Sprite pairs slid along shadeCurve, shop, upgrade and level lists built on
 * the unlockMask and equipMask bit sets, a paged text view, options, credits and a wrapping main
 * menu whose action code picks what follows. Each open method fills fields with Sprites that its
 * close or clear method releases, and each on...Key method handles one call with a pressed flag.
 * Loading runs startLoad, then repeated tickLoading calls that first queue loadingTable entries
 * and then work them off while drawLoadingBar advances barAnim. getText needs loadTexts to have
 * run first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class MenuScreen {

    /**
     * The four Sprites built by initSlots; indices 0 and 1 form one pair and 2 and 3 the other,
     * and updateShade hands the two pairs different values taken from shadeCurve.
     */
    public static Sprite[] sprites;
    /**
     * Built once in initSlots with id 1026 and passed through drawSlots and hideSlots together
     * with the four slot sprites.
     */
    public static Sprite backdrop;

    /**
     * True while updateShade is stepping through shadeCurve; it turns false after the last pair,
     * and isShadeBusy also clears it when GameCore.bl is 4 or 5.
     */
    public static boolean shadeActive;
    /**
     * Index of the next pair in shadeCurve; startShade resets it to 0 and each updateShade call
     * reads elements shadeStep*2 and shadeStep*2+1 before advancing.
     */
    public static int shadeStep;
    /**
     * Picks which way the curve is read: true uses each pair as stored, false mirrors it as 240
     * minus the swapped pair.
     */
    public static boolean shadeFlip;
    /**
     * 27 pairs, so one run lasts 27 updateShade calls. With shadeFlip true the first pair (230,
     * 239) becomes 118 and 351 after the 112 offsets and the last pair (-10, 10) becomes -122 and
     * 122; mirrored, the first pair gives 1 and 10 before offsets, so -111 and 122.
     */
    public static final short[] shadeCurve = new short[] {
        230, 239, 230, 237, 220, 226, 190, 226, 160, 226, 130, 226, 100, 226, 80, 210,
        64, 190, 50, 180, 40, 170, 30, 160, 20, 150, 10, 140, 0, 130, -10, 120, -10,
        110, -10, 100, -10, 90, -10, 80, -10, 70, -10, 60, -10, 50, -10, 40, -10, 30, -10, 20, -10, 10
    };
    /**
     * Holds GameCore.dx from the last finished shade; onKeyPress starts a new shade only when dx
     * differs from it, so repeated key 65 presses with the same dx do nothing.
     */
    public static int lastDirection;
    /**
     * Created lazily by showHint and set back to null by hideHint, which is how hideHint knows
     * whether it has anything to release.
     */
    public static Sprite hintSprite;

    /**
     * Two rows of 17 ints: elements 0 to 15 hold Sprite ids in order and element 16 holds that
     * row's count, which addToRow and removeFromRow keep up to date.
     */
    public static int[][] slotRows;
    public static Sprite[] menuItems;
    /**
     * 16 Sprites indexed by id; drawGrid looks them up through the ids stored in slotRows.
     */
    public static Sprite[] slotSprites;
    public static Sprite headerSprite;

    /**
     * Pairs of (cost, bonus) per tier: tier t's cost sits at t*2 and the number shown after "+" at
     * t*2+1. Tier 0 is free; tier 3, for example, costs 6000 and shows "+30".
     */
    public static final int[] levelThresholds = new int[] {
        0, 0, 3000, 10, 4500, 20, 6000, 30, 8000, 40, 12000, 50
    };

    /**
     * Set by main menu actions 4 and 5; showStatus and onPanelKey use it to choose between codes
     * 0x59 and 76, and onPanelKey clears it.
     */
    public static boolean continueFlag;
    public static Sprite popupFrame;
    public static Sprite popupIcon;
    public static Sprite popupLabel;
    public static Sprite cursorA;
    public static Sprite cursorB;

    public static Sprite[] rowSprites;
    public static Sprite[] costRows;
    public static Sprite bonusSprite;
    public static int selected;
    public static Sprite dialogSprite;
    /**
     * Bit i, for i from 0 to 5, marks tier i; it starts at 1 and loadSave replaces a stored 0 with
     * 1, so bit 0 is set after any load. countFree counts the clear bits among the low six.
     */
    public static int unlockMask = 1;

    /**
     * Ten bits, one per level row; unlockItem masks it with 1023 so bit 10 and above are dropped.
     */
    public static int equipMask = 1;
    public static int lastEquip;
    public static int savedSlot;
    public static int savedLevel;
    public static int levelCursor;
    public static Sprite[] starSprites;
    public static Sprite[] starBadges;
    public static Sprite markSprite;
    public static Sprite markLabel;
    public static Sprite detailLabel;
    /**
     * Save slot plus one after loadSave or newGame; 0 means no slot, and the shop, upgrade and
     * level screens treat loadDepth <= 0 as atRoot and skip their confirm branch.
     */
    public static int loadDepth;

    /**
     * Compared in checkCheats against cheatInput as built by onDigit; the array index equals the
     * bit toggled in cheatFlags.
     */
    public static final int[] cheatCodes = new int[] {
        43334,
        43090,
        41764
    };
    public static int cheatFlags;
    /**
     * 0 means no entry in progress; key 35 seeds it with 10 and each digit key then appends four
     * bits.
     */
    public static int cheatInput;

    /**
     * previewA to previewE are filled by loadStage; a non-null previewA is what tells the next
     * loadStage that the current stage's resources must be released first.
     */
    public static Image previewA;
    public static Image previewB;
    public static Image previewC;
    public static Image previewD;
    public static Image previewE;
    /**
     * Groups of seven ids per stage index: offset 0 also seeds stageTitle, offsets 1 to 4 feed
     * previewB to previewE, and offsets 5 and 6 become stageSignature and stageSignature2. All
     * seven go through GameCore.c when loaded and GameCore.d when released.
     */
    public static int[] stageData;
    /**
     * Index of the group last passed to loadStage; openDialog derives a text offset from it.
     */
    public static int stageIndex;
    public static Sprite stageTitle;

    /**
     * One rule row per index for applyRule: element 0 requiredItem, 1 GameCore.dl, 2 ruleMask, 3
     * GameCore.dn, 4 needsSpecial when 1, 5 GameCore.bw when 1, 6 forbidSpecial when 1, 7
     * rewardId; element 8 is not read, and from 9 on come (bit, param) pairs.
     */
    public static final int[][] blockTable;

    /**
     * Single bit value that both touched bits must match in onRuleAction when N is 1, or -1 for
     * none; it returns to -1 after one successful match.
     */
    public static int requiredItem;
    public static boolean needsSpecial;
    public static boolean forbidSpecial;
    public static int rewardId;
    public static boolean hasRule;
    public static int ruleMask;
    /**
     * Indexed by the bit numbers listed in a rule; -1 means no constraint, otherwise the entry
     * indexes GameCore.en for the comparison in onRuleAction.
     */
    public static int[] ruleParams = new int[15];
    /**
     * Set after an N == 2 check on a listed bit and cleared on action 0, so needsSpecial blocks
     * action 1 only until such a check has run.
     */
    public static boolean ruleFired;

    /**
     * Group chosen on the load screen from GameCore.cx; openSkills and onSkillKey address bit
     * slotBase*8 + row in GameCore.di.
     */
    public static int slotBase;
    /**
     * Table read by firstSkillIndex with an index taken modulo 8.
     */
    public static int[] slotMap = new int[] { 6, 14, 22, 30, 7, 15, 23, 31 };
    public static int hintIndex;
    public static int savedScroll;
    public static int scrollIndex;
    /**
     * Up to 16 (target, index) pairs: element 0 is offset by GameCore.ey.f_2 in stepPath and
     * element 1 indexes GameCore.cs. addPath does not check the bound, so at most 16 entries may
     * be added between resetPath calls.
     */
    public static short[][] scrollTable = new short[16][2];
    public static int scrollCount;

    /**
     * Six 24-bit colours chosen by colA in setPalette.
     */
    public static final int[] paletteA = new int[] {
        8357151, 16737555, 15129227, 2845896, 16683603, 9149498
    };
    /**
     * Twelve 24-bit colours chosen by colB in setPalette.
     */
    public static final int[] paletteB = new int[] {
        15832082, 1405830, 15022592, 16676056, 15129227, 2845896,
        5636092, 9542590, 12558670, 16737555, 13324199, 16676056
    };

    /**
     * State recorded at the end of each finished load; several screens branch on whether it is 2
     * or 8.
     */
    public static int lastState;
    /**
     * State being loaded; startLoad skips the whole load when asked for this same state again.
     */
    public static int currentState;
    /**
     * Parameters matched against columns 2 and 3 of loadingTable in prepareLoading.
     */
    public static int[] stateParams = new int[2];
    // Each entry: resource id, loading-state mask, param-0 bit mask (-1: always), param-1 match (-1: ignored)
    public static final int[] loadingTable;

    /**
     * Code passed to engine().x once the queue is exhausted.
     */
    public static int loadingNext;
    /**
     * Queue of codes built by prepareLoading; only the first loadingCount entries are valid.
     */
    public static int[] loadingSteps;
    public static int loadingCount;
    /**
     * -1 until the first tickLoading call builds the queue, then the index of the next queued
     * code.
     */
    public static int loadingPos;

    public static Image barLeft;
    public static Image barRight;
    /**
     * Advanced by one per drawLoadingBar call up to the nine entries of barWidths; tickLoading
     * waits until it reaches 5 before working the queue.
     */
    public static int barAnim;
    /**
     * Right end x for drawProgressBar on each of the first nine frames of a load.
     */
    public static final int[] barWidths = new int[] { 10, 5, 5, 20, 40, 30, 20, 10, 0 };

    /**
     * False until the first load completes; drawLoadingBar draws with the platform font's
     * drawString before that and with GameCore's text call after.
     */
    static boolean textsReady;

    /**
     * Set while the page selector or the screen built by openDialog is up.
     */
    public static boolean menuOpen;

    /**
     * Copied from stageData offset 5 by loadStage or from pageTable column 0 by scrollPage;
     * tryEnterStage compares it with the target group's offset 5 to decide whether the stage is
     * ready.
     */
    public static int stageSignature;
    public static int stageSignature2;

    /**
     * Highest page that may be confirmed, derived in scrollPage from GameCore.f(GameCore.dh).
     */
    public static int pageIndex;
    /**
     * Eight rows of four: columns 0 and 1 go to stageSignature and stageSignature2, column 2 is
     * not read, and column 3 is both the threshold compared with the page limit and the stage
     * index stored in pendingSound.
     */
    public static final int[] pageTable = new int[] {
        224, 204, 0, 0,
        226, 203, 0, 2,
        225, 206, 0, 4,
        160, 239, 0, 5,
        161, 241, 0, 6,
        162, 240, 0, 7,
        159, 243, 0, 8,
        202, 242, 0, 9
    };
    /**
     * Page under the cursor, 0 to 7, wrapping in both directions.
     */
    public static int pageCursor;
    /**
     * Stage index chosen on the page selector, or -1; tickLoading hands it to loadStage at the end
     * of a state 8 load and then resets it.
     */
    public static int pendingSound = -1;

    /**
     * While true, onStartKey ignores input and counts flashTimer up to 17 before passing 36 to
     * engine().x.
     */
    public static boolean flashing;
    public static int flashTimer;

    public static int tickCount;
    /**
     * Last code seen by onStateChange, so its transition checks run once per change rather than on
     * every call.
     */
    public static int prevState;

    public static String[] texts;
    /**
     * Two-letter upper-case codes compared with the start of the microedition.locale property; the
     * position is the block index inside /text.bin.
     */
    public static String[] localeCodes = new String[] {
        "EN", "DE", "FR", "IT", "ES", "BR", "PT"
    };
    /**
     * 7 is one past the last code and stands for no locale chosen yet; startStage maps it to 0
     * with % 7.
     */
    public static int localeIndex = 7;
    public static int localeSlot;
    public static boolean wantsExit;

    /**
     * Pairs of (text id, action code). layoutMenu shows the text and finishScroll switches on the
     * action code; openMenuCore swaps the text of entry 0 and trimRecords removes the pair holding
     * 0xD4, which is why every reader derives the count from the length.
     */
    public static int[] menuEntries = new int[] {
        0x223, 1,
        0xCE, 2,
        0xCF, 3,
        0xD0, 4,
        0xD1, 5,
        0xD2, 6,
        0xD4, 8,
        0xD3, 7,
        0xD5, 9,
        0xD6, 10,
        0xD7, 11,
        0xD8, 12
    };
    /**
     * Entry shown in the centre row; menuTarget differs from it only while a row scroll is
     * running.
     */
    public static int menuPos;
    public static int menuTarget;
    public static Sprite[] menuLabels;
    public static Sprite menuCursor;
    /**
     * Low byte of a colours value in Sprite2.cache[35]; layoutMenu centres labels in 17-pixel rows
     * with (17 - menuLineH) >> 1, e.g. 3 for a value of 11.
     */
    public static int menuLineH;
    /**
     * Once set by action 8 it stops layoutMenu, scrollMenu and openMenuCore from calling b() on
     * menuCursor.
     */
    public static boolean skipCursorBlink;
    /**
     * Pixels moved so far in the current row scroll; animateMenu ends the scroll when the next
     * step would pass 17.
     */
    public static int menuOffset;
    public static boolean menuDown;
    /**
     * Pixels moved per animateMenu call; scrollMenu sets it to 4, giving four moves before the
     * fifth call finishes the row.
     */
    public static int menuSpeed;
    /**
     * Counts finishScroll calls since confirm: calls 0 and 1 place cz, later calls push the centre
     * label right by 32.
     */
    public static int slideStep;
    /**
     * Phase for GameCore.j, advanced by 6 per onMenuKey call and wrapped once above 256.
     */
    public static int wobblePhase;
    /**
     * True from confirm until the centre label has passed x 264 plus its width; while true
     * onMenuKey only calls finishScroll.
     */
    public static boolean sliding;

    /**
     * Rows of 6-int records read in sequence through bonusPos; every row length is a multiple of
     * 6.
     */
    public static final int[][] bonusTable;

    public static int bonusPos;
    public static boolean bonusActive;
    public static int noTouchFrame;
    /**
     * Row chosen by setBonusTable, null otherwise; checkCheats applies cheat 0 only while it is
     * null.
     */
    public static int[] bonusRow;

    public static int bonusX;
    public static int lastBonus;
    public static int bonusAccum;
    public static Sprite tipSprite;

    /**
     * rgbBuffer and rgbColor cache one solid block for drawColorBlock; the image is rebuilt only
     * when the colour changes.
     */
    public static int[] rgbBuffer;
    public static int rgbColor;
    public static Image bandImage;
    private static Image blockImage;
    /**
     * bandBuffer and bandColor cache a 240 by 8 tile for drawBand; again only a colour change
     * rebuilds it.
     */
    public static int[] bandBuffer;
    public static int bandColor;
    public static int activeSlot;
    /**
     * Intro counters: introX moves by introSpeed per drawIntro call and each call past 240 raises
     * introPhase.
     */
    public static int introPhase;
    public static int introSpeed;
    public static int introX;
    /**
     * Code that onTextScroll passes to engine().x for the fv[7] bit; the shop and upgrade handlers
     * set it to 78 or 79.
     */
    public static int backState;
    public static Sprite titleSprite;
    public static Sprite subtitleSprite;
    public static String[] bodyLines;
    public static int bodyScroll;

    /**
     * Per row: label text id, current value index, then the value text ids, so a row of length 4
     * has two values; row 3 has only a label.
     */
    public static int[][] optionValues;
    public static int optionCount;
    public static Sprite[] optionSprites;
    public static Sprite[] optionMarks;
    public static int optionSel;
    /**
     * Mirrors option row 2, where value index 1 means true.
     */
    public static boolean bonusEnabled;

    public static String[] versionLines;
    public static int versionY;
    /**
     * Widths of the shaded columns drawn by drawShades; 0 leaves that side out.
     */
    public static int shadeLeftW;
    public static int shadeRightW;
    /**
     * Four colours used for the edge lines in drawShadeBars and drawStripes.
     */
    public static int[] shadeColors;
    /**
     * Text drawn centred at the top by drawSplash; a negative value leaves it out.
     */
    public static int splashTextId;
    public static int splashState;

    static {
        int[] initTmp = {55, 61, 7, 63, 28};
        // 84 ids, twelve groups of seven in the stageData layout.
        stageData = new int[] {141, 258, 130, 192, 181, 224, 204, 141, 258, 130, 192, 181, 224, 204, 139, 259, 131, 190, 185,
                226, 203, 139, 259, 131, 190, 185, 226, 203, 138, 65, 157, 176, 180, 225, 206, 138, 65, 157, 176, 180,
                160, 239, 140, 152, 158, 178, 189, 161, 241, 140, 152, 158, 178, 189, 162, 240, 137, 151, 134, 177, 191,
                159, 243, 256, 153, 133, 175, 187, 202, 242, 255, 154, 155, 174, 188, 159, 243, 257, 132, 156, 179, 193,
                202, 242};
        int[][][] initRows = {new int[0][], {new int[0]}};
        // Rules for applyRule. The first row, for example, gives requiredItem -1, GameCore.dl 9,
        // ruleMask 0, GameCore.dn 1, rewardId 126 and one pair (3, 1), which sets bit 3 of
        // GameCore.dk and ruleParams[3] = 1.
        blockTable = new int[][] {{-1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 2},
                {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 3}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 2},
                {-1, -1, 0, 7, 1, 0, 1, 119, 0, 2, -1, 3, -1, 4, -1, 6, -1, 9, -1, 10, -1, 11, -1},
                {-1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 2},
                {-1, -1, 3, 5, 1, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1},
                {-1, -1, 0, 8, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, -1, 3, -1}, {-1, 17, 0, 1, 0, 0, 0, 123, 0, 4, -1},
                {64, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 6, -1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 0, 3, 1},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 3, 3, 5},
                {-1, -1, 0, 5, 0, 0, 0, 119, 0, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1},
                {-1, -1, 0, 10, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 9, -1, 10, -1, 13, -1},
                {8, -1, 0, 1, 0, 0, 0, 126, 0, 3, 0}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
                {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1}, {-1, 7, 0, 1, 0, 0, 0, 124, 0, 1, -1},
                {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
                {-1, -1, 0, 1, 0, 0, 0, 122, 0, 8, -1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
                {8, -1, 0, 1, 0, 0, 0, 124, 0, 1, 1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 6, -1},
                {4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 0, 2, 5}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 3, -1, 5, -1},
                {-1, 49, 0, 1, 0, 0, 0, 125, 0, 4, -1, 5, -1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 3, -1, 4, -1, 5, -1},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 3, -1, 6, -1}, {4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 3, 2, 5},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1}};
        // 268435456 is 0x10000000 and 536870912 is 0x20000000, so 268435554 is flag 0x10000000
        // with id 98. Column 2 values such as 4097 are 4096 plus low bits: startGame passes 4096
        // and matches all of them in state 2, while startStage passes 1 << GameCore.ed[1] and
        // matches only entries whose low bits include it.
        loadingTable = new int[] {118, 8, -1, -1, 196, 8, -1, -1, 115, 8, -1, -1, 229, 8, -1, -1, 115, 8, -1, -1, 231, 8, -1, -1,
                115, 8, -1, -1, 232, 8, -1, -1, 115, 8, -1, -1, 230, 8, -1, -1, 115, 8, -1, -1, 249, 8, -1, -1, 115, 8,
                -1, -1, 248, 8, -1, -1, 115, 8, -1, -1, 250, 8, -1, -1, 115, 8, -1, -1, 251, 8, -1, -1, 103, 8, -1, -1,
                247, 8, -1, -1, 103, 8, -1, -1, 198, 8, -1, -1, 103, 8, -1, -1, 200, 8, -1, -1, 103, 8, -1, -1, 199, 8,
                -1, -1, 103, 8, -1, -1, 197, 8, -1, -1, 103, 8, -1, -1, 201, 8, -1, -1, 103, 8, -1, -1, 195, 8, -1, -1,
                102, 15, -1, -1, 147, 15, -1, -1, 122, 8, -1, -1, 254, 8, -1, -1, 116, 8, -1, -1, 145, 8, -1, -1, 104,
                8, -1, -1, 228, 8, -1, -1, 121, 8, -1, -1, 129, 8, -1, -1, 91, 8, -1, -1, 127, 8, -1, -1, 98, 8, -1, -1,
                92, 8, -1, -1, 97, 8, -1, -1, 96, 8, -1, -1, 90, 8, -1, -1, 119, 8, -1, -1, 253, 8, -1, -1, 95, 8, -1,
                -1, 93, 8, -1, -1, 120, 10, -1, -1, 128, 10, -1, -1, 135, 10, -1, -1, 136, 10, -1, -1, 227, 2, -1, -1,
                205, 2, -1, -1, 108, 10, 4097, 0, 246, 10, 4097, 0, 105, 10, 4098, 1, 244, 10, 4098, 1, 107, 10, 4100,
                2, 245, 10, 4100, 2, 109, 10, 4104, 3, 235, 10, 4104, 3, 114, 10, 4112, 4, 234, 10, 4112, 4, 113, 10,
                4128, 5, 233, 10, 4128, 5, 110, 10, 4160, 6, 237, 10, 4160, 6, 112, 10, 4224, 7, 238, 10, 4224, 7, 111,
                10, 4352, 8, 236, 10, 4352, 8, 106, 10, 4608, 9, 143, 10, 4608, 9, 99, 10, -1, -1, 144, 10, -1, -1, 117,
                8, 3, -1, 258, 8, 3, -1, 130, 8, 3, -1, 192, 8, 3, -1, 181, 8, 3, -1, 139, 8, 12, -1, 259, 8, 12, -1,
                131, 8, 12, -1, 190, 8, 12, -1, 185, 8, 12, -1, 138, 8, 48, -1, 65, 8, 48, -1, 157, 8, 48, -1, 176, 8,
                48, -1, 180, 8, 48, -1, 140, 8, 192, -1, 152, 8, 192, -1, 158, 8, 192, -1, 178, 8, 192, -1, 189, 8, 192,
                -1, 137, 8, 256, -1, 151, 8, 256, -1, 134, 8, 256, -1, 177, 8, 256, -1, 191, 8, 256, -1, 256, 8, 512,
                -1, 153, 8, 512, -1, 133, 8, 512, -1, 175, 8, 512, -1, 187, 8, 512, -1, 255, 8, 1024, -1, 154, 8, 1024,
                -1, 155, 8, 1024, -1, 174, 8, 1024, -1, 188, 8, 1024, -1, 257, 8, 2048, -1, 132, 8, 2048, -1, 156, 8,
                2048, -1, 179, 8, 2048, -1, 193, 8, 2048, -1, 183, 8, -1, -1, 64, 14, -1, -1, 67, 8, -1, -1, 120, 2, -1,
                -1, 182, 8, -1, -1, 186, 8, -1, -1, 221, 8, -1, -1, 223, 8, -1, -1, 219, 15, -1, -1, 220, 8, -1, -1,
                222, 8, -1, -1, 212, 8, -1, -1, 211, 8, -1, -1, 208, 8, -1, -1, 209, 8, -1, -1, 210, 8, -1, -1, 207, 8,
                -1, -1, 117, 8, -1, -1, 0, 15, -1, -1, 1, 15, -1, -1, 204, 10, 4099, -1, 203, 10, 4108, -1, 206, 10,
                4144, -1, 239, 10, 4288, -1, 241, 10, 4352, -1, 240, 10, 4608, -1, 243, 10, 5120, -1, 242, 10, 6144, -1,
                123, 6, -1, -1, 169, 16, -1, -1, 163, 16, -1, -1, 165, 16, -1, -1, 164, 16, -1, -1, 167, 16, -1, -1,
                166, 16, -1, -1, 168, 16, -1, -1, 149, 16, -1, -1, 148, 16, -1, -1, 150, 16, -1, -1, 66, 2, -1, -1, 217,
                2, -1, -1, 213, 2, -1, -1, 216, 2, -1, -1, 214, 2, -1, -1, 215, 2, -1, -1, 173, 2, -1, -1, 171, 2, -1,
                -1, 170, 2, -1, -1, 172, 2, -1, -1, 268435472, 10, -1, -1, 268435472, 2, -1, -1, 268435480, 8, -1, -1,
                268435491, 15, -1, -1, 268435497, 15, -1, -1, 268435543, 15, -1, -1, 268435544, 15, -1, -1, 268435554,
                10, 4097, 0, 268435555, 10, 4098, 1, 268435556, 10, 4100, 2, 268435557, 10, 4104, 3, 268435558, 10,
                4112, 4, 268435559, 10, 4128, 5, 268435560, 10, 4160, 6, 268435561, 10, 4224, 7, 268435562, 10, 4352, 8,
                268435563, 10, 4608, 9, 268435511, 8, -1, -1, 268435514, 15, -1, -1, 268435516, 15, -1, -1, 268435656,
                15, -1, -1, 268435519, 8, -1, -1, 268435541, 15, -1, -1, 268435542, 15, -1, -1, 268435457, 8, -1, -1,
                268435458, 8, -1, -1, 268435459, 8, -1, -1, 268435460, 8, -1, -1, 268435461, 8, -1, -1, 268435462, 8,
                -1, -1, 268435463, 8, -1, -1, 268435464, 8, -1, -1, 268435465, 8, -1, -1, 268435466, 8, -1, -1,
                268435467, 8, -1, -1, 268435468, 8, -1, -1, 268435469, 8, -1, -1, 268435470, 8, -1, -1, 268435471, 8,
                -1, -1, 268435483, 8, -1, -1, 268435499, 8, -1, -1, 268435515, 8, -1, -1, 268435520, 8, -1, -1,
                268435522, 8, -1, -1, 268435523, 8, -1, -1, 268435524, 8, -1, -1, 268435525, 8, -1, -1, 268435526, 8,
                -1, -1, 268435527, 8, -1, -1, 268435528, 8, -1, -1, 268435529, 8, -1, -1, 268435532, 8, -1, -1,
                268435533, 8, -1, -1, 268435517, 8, -1, -1, 268435539, 8, -1, -1, 268435547, 8, -1, -1, 536870912, 8,
                -1, -1, 536870913, 8, -1, -1};
        // Records of six ints; setBonusTable picks a row and nextBonusEntry steps through it six
        // at a time.
        bonusTable = new int[][] {{11979, 11180, 0, 0, 0, 12760}, {12909, -10192, 0, 0, 0, 3456}, {16276, 2666, 0, 0, 0, 6539},
                {709, 16453, 0, -180224, 0, 15372},
                {-16103, -3498, 0, 0, 0, 3456, -13581, 9312, 0, 0, 0, 2579, 15102, -6409, 0, 0, 0, 4404, 13589, -9370,
                0, 0, 0, 5430, -9524, 13399, 0, 0, 0, 4907, -8050, -14327, 0, 0, 0, 5430, 12258, 11020, 0, 0, 0, 4404},
                {5141, 15621, 0, -180224, 0, 13597},
                {10002, 13024, 0, 0, 0, 16384, 16346, 2267, 0, 0, 0, 16384, -16067, 3790, 0, 0, 0, 8374, -16374, -2048,
                0, 0, 180224, 15402, -16485, -535, 0, 0, 0, 7738},
                {12601, -10592, 0, 0, 0, 8374, 6456, 15076, 0, 0, 0, 4907, -16407, 1695, 0, 0, 0, 3456, -15625, 5066, 0,
                0, 0, 8374, 14861, 7167, 0, 0, 0, 16384, -16185, 3250, 0, 0, 0, 16384, 15640, 5195, 0, 0, 0, 9035, 5482,
                15480, 0, 0, 0, 5430}, {16384, 0, 0, 0, 180224, 16384}, {12853, 10289, 1, 0, 0, 16384},
                {16479, 607, 0, 0, 0, 16313}, {16483, -499, 0, 0, 0, 16384}, {-16463, 206, 0, 0, 0, 15402},
                {-11886, -11295, 0, 0, 0, 3456, 16267, -2566, 0, 0, 0, 2579, -16418, 532, 0, 0, 0, 3921, 16118, 3028, 0,
                0, 0, 11956, 3035, -16176, 0, 0, 0, 8374},
                {16305, 2123, 0, 0, 0, 4404, -15553, 5224, 0, 0, 0, 5430, 8831, -13903, 0, 0, 0, 3456, 16305, -1897, 0,
                0, 0, 5430, 2686, 16263, 0, 0, 0, 4404, -13935, 8747, 0, 0, 0, 3921, 16279, 1937, 0, 0, 0, 5430, -10733,
                -12495, 0, 0, 0, 9723, 16430, -1202, 0, 0, 0, 13597, -15108, -6340, 0, 0, 0, 7738},
                {-6316, 15195, 0, 0, 0, 13597}, {-12920, 10197, 0, 0, 0, 16313}, {-10215, 12890, 0, 0, 0, 16313},
                {-3026, 16168, 0, 0, 0, 6539}, {15546, 5457, 1, 0, 0, 16384}, {-9813, 13191, 0, 0, 0, 16384},
                {-673, 16379, 0, 0, 0, 15372}, {-14553, 7712, 0, 0, 0, 16313}, {0, -16384, 1, 0, 0, 16313},
                {14908, -7079, 0, -11151, 179928, 15372}, {-4020, -16009, 0, 149781, -100396, 16384},
                {-7456, 14728, 0, -149787, 100389, 15402}, {16319, -2439, 0, 161416, 80420, 15402},
                {16496, 404, 0, 76120, 163485, 16313}, {-4295, 15896, 0, -131072, 0, 13597},
                {-4021, -15989, 0, -45490, 174472, 16313}, {-4118, -15974, 0, 16384, 147456, 16384}};
        // Option rows: three rows with two values each and a label-only row that cycleOption
        // leaves alone.
        optionValues = new int[][] {{198, 0, 411, 412}, {199, 0, 411, 412}, {206, 0, 221, 222}, {201}};
        // The four line colours used for shade edges and frame stripes.
        shadeColors = new int[] {1835050, 11804045, 7411563, 4852583};
    }

    public MenuScreen() {
    }

    /**
     * Builds the backdrop and four slot Sprites once, then on every call reapplies their indices
     * from the saved choice and from GameCore.ed[1].
     */
    public static void initSlots() {
        if (sprites == null) {
            if (backdrop == null) {
                backdrop = new Sprite();
                backdrop.a(1026, 0, 0, -99, -99, -99, 1, 1, false);
                backdrop.o = true;
            }
            sprites = new Sprite[4];
            for (int idx = 0; idx < 4; ++idx) {
                // Sprites 2 and 3 get side 1 in the constructor and an extra a(true, 1), so the
                // two pairs are set up differently.
                int side = (idx > 1) ? 1 : 0;
                sprites[idx] = new Sprite(99, 144, -1, 0, false, side);
                sprites[idx].o = true;
                sprites[idx].b(2, 1);
                if (idx > 1) {
                    sprites[idx].a(true, 1);
                }
            }
        }
        // The left pair takes savedSlot and 6 + savedLevel, the same 0 and 6 offsets used by
        // popupIcon and starBadges.
        sprites[0].a(MenuScreen.savedSlot + 0);
        sprites[1].a(6 + MenuScreen.savedLevel);
        Sprite.a(MenuScreen.savedSlot, MenuScreen.savedLevel, 0);
        // The right pair depends on GameCore.ed[1] alone: half of it goes to sprites[2] and 6 plus
        // the value to sprites[3]. With ed[1] = 5 that gives 2 and 11.
        int level = GameCore.ed[1];
        sprites[2].a(level >> 1);
        int col = level;
        sprites[3].a(6 + col);
        Sprite.a(level >> 1, col, 1);
    }

    /**
     * Calls b() on the backdrop and then on the four slot sprites; initSlots must have run.
     */
    public static void drawSlots() {
        backdrop.b();
        for (int idx = 0; idx < 4; ++idx) {
            sprites[idx].b();
        }
    }

    /**
     * Starts the 27-step shadeCurve run; enabled selects the unmirrored reading.
     */
    private static void startShade(boolean enabled) {
        shadeActive = true;
        shadeStep = 0;
        shadeFlip = enabled;
    }

    /**
     * Returns false only during the first seven steps of a running shade (shadeStep 0 to 6) while
     * GameCore.bl is neither 4 nor 5; in those two bl states it cancels the shade and returns
     * true.
     */
    public static boolean isShadeBusy() {
        if (GameCore.bl != 5 && GameCore.bl != 4) {
            if (shadeActive && shadeStep <= 6) {
                return false;
            }
            return true;
        }
        shadeActive = false;
        return true;
    }

    /**
     * Advances the shade by one step per call and places both pairs; returns at once before
     * initSlots has run.
     */
    public static void updateShade() {
        if (sprites == null) {
            return;
        }
        // In bl states 4 and 5 the right pair is not used, so resetSlots parks the left pair at
        // 118 instead of animating.
        if (GameCore.bl == 5 || GameCore.bl == 4) {
            resetSlots();
            return;
        }
        int unusedA = 0;
        int unusedB = 0;
        int edgeA;
        int edgeB;
        // Reads the current pair before shadeStep advances; after pair 26 shadeActive drops and
        // later calls use the resting values.
        if (shadeActive) {
            edgeA = MenuScreen.shadeCurve[shadeStep * 2];
            edgeB = MenuScreen.shadeCurve[shadeStep * 2 + 1];
            if (!shadeFlip) {
                edgeA = 240 - MenuScreen.shadeCurve[shadeStep * 2 + 1];
                edgeB = 240 - MenuScreen.shadeCurve[shadeStep * 2];
            }
            ++shadeStep;
            if (shadeStep >= (MenuScreen.shadeCurve.length / 2)) {
                shadeActive = false;
            }
        } else {
            // Resting values give 118 and 122 after the offsets below, the same 118 resetSlots
            // uses for the left pair.
            edgeA = 230;
            edgeB = 10;
        }
        // Moves the two edges 112 apart each, so the pair (230, 10) becomes 118 and 122.
        edgeA -= 112;
        edgeB += 112;
        MenuScreen.sprites[0].a(edgeA, 16);
        MenuScreen.sprites[1].a(edgeA, 16);
        MenuScreen.sprites[2].a(edgeB, 16);
        MenuScreen.sprites[3].a(edgeB, 16);
        drawSlots();
        // Once no shade runs, c() is called on the pair named by GameCore.dx (1 the left pair, 0
        // the right) and lastDirection is synced so onKeyPress sees the new value.
        if (!shadeActive) {
            if (GameCore.dx == 1) {
                MenuScreen.sprites[0].c();
                MenuScreen.sprites[1].c();
            }
            if (GameCore.dx == 0) {
                MenuScreen.sprites[2].c();
                MenuScreen.sprites[3].c();
            }
            MenuScreen.lastDirection = GameCore.dx;
        }
    }

    /**
     * Calls c() on each existing slot sprite and the backdrop; returns at once before initSlots
     * has run.
     */
    public static void hideSlots() {
        if (null == sprites) {
            return;
        }
        for (int idx = 0; idx < 4; ++idx) {
            if (sprites[idx] != null) {
                sprites[idx].c();
            }
        }
        backdrop.c();
    }

    /**
     * Used in bl states 4 and 5: places the left pair at 118, calls b() on it and c() on the right
     * pair, and resets lastDirection to 0.
     */
    private static void resetSlots() {
        MenuScreen.drawSlots();
        MenuScreen.sprites[0].a(118, 16);
        MenuScreen.sprites[1].a(118, 16);
        MenuScreen.sprites[0].b();
        MenuScreen.sprites[1].b();
        MenuScreen.sprites[2].c();
        MenuScreen.sprites[3].c();
        MenuScreen.lastDirection = 0;
        MenuScreen.lastDirection = 0;
    }

    /**
     * Starts a shade only for key 65 and only when GameCore.dx changed since the last one; dx 1
     * selects the unmirrored curve.
     */
    public static void onKeyPress(int key) {
        if (key == 65 && MenuScreen.lastDirection != GameCore.dx) {
            startShade(GameCore.dx == 1);
            MenuScreen.lastDirection = GameCore.dx;
        }
    }

    /**
     * On first use it calls GameCore.c on ids 94 and 194 and e(-1) before creating the Sprite from
     * them; hideHint undoes this with GameCore.d on the same ids.
     */
    public static void showHint() {
        if (MenuScreen.hintSprite == null) {
            GameCore.c(94);
            GameCore.c(194);
            GameCore.e(-1);
            MenuScreen.hintSprite = new Sprite(94, 194);
            MenuScreen.hintSprite.a(120, 128);
        }
        MenuScreen.hintSprite.b();
    }

    /**
     * Key 74 calls showHint; any other key calls hideHint, which does nothing when no hint exists.
     */
    public static void onHintKey(int key) {
        if (key == 74) {
            MenuScreen.showHint();
        } else {
            MenuScreen.hideHint();
        }
    }

    /**
     * Nulls hintSprite before the two GameCore.d calls so a second call stops at the null check;
     * System.gc follows the release.
     */
    public static void hideHint() {
        if (MenuScreen.hintSprite == null) {
            return;
        }
        MenuScreen.hintSprite.c();
        MenuScreen.hintSprite = null;
        GameCore.d(94);
        GameCore.d(194);
        GameCore.e(-1);
        System.gc();
    }

    /**
     * Rebuilds 16 grid Sprites. When GameCore.bn is 1 the kind collapses: 0 stays 0, 1 to 7 become
     * 1, 8 stays 8 and 9 to 15 become 3.
     */
    public static void resetGrid() {
        MenuScreen.slotRows = (int[][])null;
        MenuScreen.slotSprites = null;
        MenuScreen.slotRows = new int[2][17];
        MenuScreen.slotSprites = new Sprite[16];
        for (int idx = 0; idx < 16; ++idx) {
            int kind = idx;
            if (GameCore.bn == 1) {
                if (kind >= 1 && kind <= 7) {
                    kind = 1;
                } else if (kind != 8) {
                    kind = 3;
                }
            }
            // Each kind owns nine ints in GameCore.bj; the two Sprite ids come from offsets 0 and
            // 4, so kind 3 reads positions 27 and 31.
            int base = 9 * kind;
            int h1 = GameCore.b(GameCore.bj, base + 4);
            int h0 = GameCore.b(GameCore.bj, base + 0);
            MenuScreen.slotSprites[idx] = new Sprite(h0, h1, -1, 0, false, 0);
            MenuScreen.slotSprites[idx].o = false;
            MenuScreen.slotSprites[idx].b = 2;
            MenuScreen.slotSprites[idx].a = 6;
            // Eight per line, 24 apart: idx 10 goes to (84, 24).
            MenuScreen.slotSprites[idx].a(36 + idx % 8 * 24, (idx / 8) * 24);
            MenuScreen.slotSprites[idx].a(4);
        }
    }

    /**
     * Drops the Sprite references only; slotRows and the array itself stay.
     */
    public static void clearGrid() {
        if (null == MenuScreen.slotSprites) {
            return;
        }
        for (int idx = 0; idx < 16; ++idx) {
            MenuScreen.slotSprites[idx] = null;
        }
    }

    /**
     * Removes the first occurrence of id, searching row 0 before row 1, and shifts later entries
     * left before decrementing the count in element 16. Id 0 is ignored and only one copy is
     * removed.
     */
    public static void removeFromRow(int id) {
        if (id == 0) {
            return;
        }
        boolean found = false;
        for (int row = 0; row < 2; ++row) {
            int col = 0;
            while (col < MenuScreen.slotRows[row][16]) {
                if (MenuScreen.slotRows[row][col] != id) {
                    ++col;
                    continue;
                }
                found = true;
                for (int k = col + 1; k < MenuScreen.slotRows[row][16]; ++k) {
                    MenuScreen.slotRows[row][k - 1] = MenuScreen.slotRows[row][k];
                }
                int[] array = MenuScreen.slotRows[row];
                array[16] += -1;
                break;
            }
            if (found) {
                return;
            }
        }
    }

    /**
     * Appends id to the end of a row; id 0 is ignored, row 1 is ignored in bl state 4 and both
     * rows in state 5. Element 16 holds the count, so a row must never hold more than 16 ids.
     */
    public static void addToRow(int row, int id) {
        if (id == 0) {
            return;
        }
        if ((row == 1 && GameCore.bl == 4) || GameCore.bl == 5) {
            return;
        }
        MenuScreen.slotRows[row][MenuScreen.slotRows[row][16]++] = id;
    }

    /**
     * Returns the engine instance kept in another class's static field; onStateChange tests it for
     * null before use.
     */
    public static GameCore engine() {
        return GloftMDPL.b;
    }

    /**
     * Row 0 entries start at y 117 and row 1 at 205, eight per line and 24 apart, which is 12
     * pixels inside the frames drawGridFrame draws at y 105 and 193, so each id lands on a cell
     * centre; x 36 is likewise 24 + 12.
     */
    private static void drawGrid() {
        for (int col = 0; col < MenuScreen.slotRows[0][16]; ++col) {
            int id = MenuScreen.slotRows[0][col];
            MenuScreen.slotSprites[id].a(36 + col % 8 * 24, 117 + (col / 8) * 24);
            MenuScreen.slotSprites[id].b();
        }
        for (int col = 0; col < MenuScreen.slotRows[1][16]; ++col) {
            int id = MenuScreen.slotRows[1][col];
            MenuScreen.slotSprites[id].a(36 + col % 8 * 24, 205 + (col / 8) * 24);
            MenuScreen.slotSprites[id].b();
        }
        for (int idx = 0; idx < 5; ++idx) {
            MenuScreen.menuItems[idx].b();
        }
        // In bl states 4 and 5 the second row is unused (paint skips its frame and addToRow
        // rejects it), so items 1 and 3 get c().
        if (GameCore.bl == 4 || GameCore.bl == 5) {
            MenuScreen.menuItems[1].c();
            MenuScreen.menuItems[3].c();
        }
    }

    /**
     * Creates five text Sprites: labels 0 and 1 use ids 454 and 455 when GameCore.bl is 2 and 0xB4
     * and 0xB5 otherwise, labels 2 and 3 come from GameCore arrays, and item 4 is the heading at
     * (120, 45).
     */
    private static void buildMenu() {
        MenuScreen.menuItems = new Sprite[5];
        for (int idx = 0; idx < 5; ++idx) {
            MenuScreen.menuItems[idx] = GameCore.d((String)null);
            MenuScreen.menuItems[idx].a(39, 0, 0, -99, -99, 0, 6, 2, false);
        }
        String label0 = getText((GameCore.bl == 2) ? 454 : 0xB4);
        GameCore.a(MenuScreen.menuItems[0], label0);
        MenuScreen.menuItems[0].a(24, 85);
        String label1 = getText((GameCore.bl == 2) ? 455 : 0xB5);
        GameCore.a(MenuScreen.menuItems[1], label1);
        MenuScreen.menuItems[1].a(24, 173);
        String label2 = GameCore.bT[GameCore.cg[0].i_2];
        GameCore.a(MenuScreen.menuItems[2], label2);
        MenuScreen.menuItems[2].a(176, 85);
        String label3 = GameCore.dw[1];
        GameCore.a(MenuScreen.menuItems[3], label3);
        MenuScreen.menuItems[3].a(176, 173);
        GameCore.a(MenuScreen.menuItems[4], getText(0xEE));
        MenuScreen.menuItems[4].j = 1;
        MenuScreen.menuItems[4].a(120, 45);
    }

    /**
     * Order matters: headerSprite and the GameCore calls run before buildMenu, and drawGrid needs
     * the menuItems that buildMenu creates.
     */
    public static void enterMenu() {
        MenuScreen.headerSprite = new Sprite();
        MenuScreen.headerSprite.a(1024, 0, 0, -99, -99, -99, 6, 2, false);
        MenuScreen.headerSprite.b();
        GameCore.a(12, 236, false, true);
        GameCore.ey.o = false;
        GameCore.f(426, -1);
        buildMenu();
        drawGrid();
        engine().a(true);
    }

    /**
     * Calls c() on all 16 slotSprites, so resetGrid must have built them; the five menu items are
     * also passed to GameCore.b.
     */
    public static void leaveMenu() {
        GameCore.ey.o = true;
        MenuScreen.headerSprite.c();
        GameCore.h();
        for (int idx = 0; idx < 16; ++idx) {
            MenuScreen.slotSprites[idx].c();
        }
        for (int idx = 0; idx < 5; ++idx) {
            MenuScreen.menuItems[idx].c();
            GameCore.b(MenuScreen.menuItems[idx]);
        }
        engine().a(true);
    }

    /**
     * Four lines that start one pixel in and stop one pixel short, so the corner pixels are left
     * undrawn.
     */
    private static void drawRectOutline(int x, int y, int w, int h, Graphics g) {
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
    }

    /**
     * Draws an 8 by 2 grid of 24-pixel cells (9 vertical and 3 horizontal lines) and a white
     * outline two pixels outside it, 196 by 52.
     */
    private static void drawGridFrame(int x, int y, Graphics g) {
        g.setClip(0, 0, 240, 298);
        g.setColor(5786034);
        for (int col = 0; col < 9; ++col) {
            int px = x + col * 24;
            g.drawLine(px, y, px, y + 48);
        }
        for (int row = 0; row < 3; ++row) {
            int py = y + row * 24;
            g.drawLine(x, py, x + 192, py);
        }
        g.setColor(16777215);
        drawRectOutline(x - 2, y - 2, 196, 52, g);
    }

    /**
     * Draws the second grid frame only outside bl states 4 and 5, matching drawGrid and addToRow.
     */
    public static void paint(Graphics g) {
        drawGridFrame(24, 105, g);
        if (GameCore.bl == 4 || GameCore.bl == 5) {
            return;
        }
        drawGridFrame(24, 193, g);
    }

    /**
     * True when any bit of mask is set in GameCore.h and clear in GameCore.g_2; mask 0b100 with h
     * 0b110 and g_2 0b010 gives true.
     */
    public static boolean hasFlag(int mask) {
        if ((GameCore.h & ~GameCore.g_2 & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Calls engine().r() only when the fv[7] bit passes hasFlag.
     */
    public static void onBack() {
        if (hasFlag(GameCore.fv[7])) {
            engine().r();
        }
    }

    /**
     * setSplashText lays out two rows from text 192 under title 194 before the engine and GameCore
     * calls.
     */
    public static void enterPanel() {
        MenuScreen.setSplashText(194, 192, 2, 0, 0);
        engine().a(true);
        GameCore.f(-1, 427);
        GameCore.cy.b();
        GameCore.a();
    }

    public static void exitPanel() {
        GameCore.cy.c();
        GameCore.h();
    }

    /**
     * Chooses the code for engine().x: with continueFlag set it is 0x59 when countFree is 0 or
     * less and 77 otherwise; without it, 76 or 77 on the same test.
     */
    private static void showStatus() {
        if (MenuScreen.continueFlag) {
            if (countFree() <= 0) {
                engine().x(0x59);
                return;
            }
            engine().x(77);
            return;
        } else {
            if (countFree() <= 0) {
                engine().x(76);
                return;
            }
            engine().x(77);
            return;
        }
    }

    /**
     * Acts only on a press with the fv[6] bit or GameCore.gF equal to 1. Row 0 sleeps one second
     * before engine().v(63); row 1 picks 79 or 77 from countFree; other rows do nothing.
     */
    public static void onConfirm(boolean pressed) {
        engine().a(false, false);
        if (pressed && (hasFlag(GameCore.fv[6]) || GameCore.gF == 1)) {
            engine().a(16, 1);
            if (GameCore.cx == 0) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }
                engine().v(63);
                return;
            } else if (GameCore.cx == 1) {
                GameCore.h();
                if (countFree() <= 0) {
                    engine().x(79);
                    return;
                }
                engine().x(77);
                return;
            }
        }
    }

    public static void onPanelEnter() {
        GameCore.ez.c();
        MenuScreen.setSplashText(197, 195, 2, 0, 0);
        engine().a(true);
        GameCore.f(426, 427);
        GameCore.cy.b();
    }

    public static void onPanelLeave() {
        GameCore.h();
        GameCore.cy.c();
    }

    /**
     * The fv[7] bit passes 0x59 or 76 depending on continueFlag and then clears it; confirm sends
     * row 0 to 78 and row 1 to 79.
     */
    public static void onPanelKey(boolean pressed) {
        engine().a(false, false);
        if (pressed) {
            if (hasFlag(GameCore.fv[7])) {
                if (MenuScreen.continueFlag) {
                    engine().x(0x59);
                } else {
                    engine().x(76);
                }
                MenuScreen.continueFlag = false;
                return;
            } else if (hasFlag(GameCore.fv[6]) || GameCore.gF == 1) {
                engine().a(16, 1);
                if (GameCore.cx == 0) {
                    GameCore.h();
                    engine().x(78);
                    return;
                } else if (GameCore.cx == 1) {
                    GameCore.h();
                    engine().x(79);
                    return;
                }
            }
        }
    }

    /**
     * Builds three Sprites on first use and reuses them afterwards; all three go to (120, 86) with
     * indices frameIdx, 6 + iconIdx and 18.
     */
    private static void buildPopup(int frameIdx, int iconIdx) {
        if (MenuScreen.popupFrame == null) {
            MenuScreen.popupFrame = new Sprite(99, 144, -1, 0, false, 0);
            MenuScreen.popupIcon = new Sprite(99, 144, -1, 0, false, 0);
            MenuScreen.popupLabel = new Sprite(99, 144, -1, 0, false, 0);
        }
        MenuScreen.popupFrame.p = true;
        MenuScreen.popupFrame.a(0 + frameIdx);
        MenuScreen.popupFrame.b(-99, 1);
        MenuScreen.popupIcon.a(6 + iconIdx);
        MenuScreen.popupLabel.a(18);
        MenuScreen.popupFrame.a(120, 86);
        MenuScreen.popupIcon.a(120, 86);
        MenuScreen.popupLabel.a(120, 86);
        MenuScreen.popupFrame.b();
        MenuScreen.popupIcon.b();
        MenuScreen.popupLabel.b();
    }

    /**
     * Releases all three together; a null popupFrame means none exist.
     */
    private static void clearPopup() {
        if (MenuScreen.popupFrame == null) {
            return;
        }
        MenuScreen.popupFrame.c();
        MenuScreen.popupIcon.c();
        MenuScreen.popupLabel.c();
        MenuScreen.popupFrame = null;
        MenuScreen.popupIcon = null;
        MenuScreen.popupLabel = null;
    }

    /**
     * Counts the clear bits among bits 0 to 5 of unlockMask: mask 1 gives 5 and mask 0b111111
     * gives 0.
     */
    private static int countFree() {
        int count = 0;
        for (int idx = 0; idx < 6; ++idx) {
            if ((MenuScreen.unlockMask & 1 << idx) == 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Set bits among the low six, as 6 minus countFree.
     */
    private static int countUsed() {
        return 6 - countFree();
    }

    /**
     * Reads the current code from engine().fX[engine().fY]. It draws nothing in code 78 when at
     * most one bit is clear or in code 79 when at most one is set; code 80 uses index 3 at y 149
     * plus cursorB with index 4 at y 94.
     */
    private static void drawCursor() {
        int kind = engine().fX[engine().fY];
        if (countFree() <= 1 && kind == 78) {
            return;
        } else if (countUsed() <= 1 && kind == 79) {
            return;
        } else {
            if (MenuScreen.cursorA == null) {
                MenuScreen.cursorA = new Sprite(102, 147, -1, 0, false, 0);
                MenuScreen.cursorB = new Sprite(102, 147, -1, 0, false, 0);
            }
            int frameIdx = 5;
            int posY = 86;
            if (kind == 80) {
                frameIdx = 3;
                posY = 149;
            }
            MenuScreen.cursorA.a(120, posY);
            MenuScreen.cursorA.a(frameIdx);
            MenuScreen.cursorA.b();
            if (kind == 80) {
                MenuScreen.cursorB.a(4);
                MenuScreen.cursorB.a(120, posY - 55);
                MenuScreen.cursorB.b();
            }
            return;
        }
    }

    /**
     * cursorB is reached only after cursorA, so it is released only when cursorA existed.
     */
    private static void clearCursor() {
        if (MenuScreen.cursorA == null) {
            return;
        }
        MenuScreen.cursorA.c();
        MenuScreen.cursorA = null;
        if (MenuScreen.cursorB == null) {
            return;
        }
        MenuScreen.cursorB.c();
        MenuScreen.cursorB = null;
    }

    /**
     * Compares the value at fx[br][3] with the tier's cost at levelThresholds[tier*2]; tier 2
     * needs at least 4500.
     */
    private static boolean hasEnoughMoney(int tier) {
        int money;
        if ((money = GameCore.fx[GameCore.br][3]) >= MenuScreen.levelThresholds[tier * 2]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates four text Sprites on first use. Row 0 shows text 0xB8 + tier, row 1 a label and row
     * 2 "+" with the tier's bonus, placed 10 pixels right of the label's measured width.
     */
    private static void buildCostPanel(int tier) {
        if (MenuScreen.rowSprites == null) {
            MenuScreen.rowSprites = new Sprite[4];
            for (int idx = 0; idx < 4; ++idx) {
                MenuScreen.rowSprites[idx] = GameCore.d((String)null);
                MenuScreen.rowSprites[idx].a(39, 0, 0, -99, -99, 0, 6, 2, false);
            }
        }
        MenuScreen.rowSprites[0].j = 1;
        GameCore.a(MenuScreen.rowSprites[0], getText(0xB8 + tier));
        MenuScreen.rowSprites[0].a(120, 114);
        MenuScreen.rowSprites[0].w = 1;
        MenuScreen.rowSprites[0].b();
        String costText;
        int labelW = GameCore.c(costText = getText(0xBE));
        GameCore.a(MenuScreen.rowSprites[1], costText);
        MenuScreen.rowSprites[1].a(130, 208);
        MenuScreen.rowSprites[1].b();
        // Tier 4, for example, yields "+40".
        GameCore.a(MenuScreen.rowSprites[2], (new StringBuffer()).append("+").append(MenuScreen.levelThresholds[tier * 2 + 1]).toString());
        MenuScreen.rowSprites[2].a(130 + labelW + 10, 195);
        MenuScreen.rowSprites[2].w = 1;
        MenuScreen.rowSprites[2].b();
        MenuScreen.rowSprites[3].j = 1;
        GameCore.a(MenuScreen.rowSprites[3], getText(0x220));
        MenuScreen.rowSprites[3].a(210, 248);
        // Only in code 79 do rows 1 and 2 move down 20 pixels; in every other code rows 0 to 2 get
        // k = 0.
        if (79 != engine().fX[engine().fY]) {
            for (int idx = 0; idx < 3; ++idx) {
                MenuScreen.rowSprites[idx].k = 0;
            }
        } else {
            MenuScreen.rowSprites[1].a(130, 228);
            MenuScreen.rowSprites[2].a(130 + labelW + 10, 225);
        }
    }

    private static void clearCostPanel() {
        if (MenuScreen.rowSprites == null) {
            return;
        }
        for (int idx = 0; idx < 4; ++idx) {
            MenuScreen.rowSprites[idx].c();
            GameCore.b(MenuScreen.rowSprites[idx]);
            MenuScreen.rowSprites[idx] = null;
        }
        MenuScreen.rowSprites = null;
    }

    /**
     * Black strip from y 8 to 24 with white lines along both edges.
     */
    public static void drawTitleBar(Graphics g) {
        g.setClip(0, 0, 240, 298);
        g.setColor(0);
        g.fillRect(0, 8, 240, 16);
        g.setColor(16777215);
        g.drawLine(0, 8, 240, 8);
        g.drawLine(0, 24, 240, 24);
    }

    /**
     * Frame from y 270, 23 rows high, ending at 293.
     */
    public static void drawFooter(Graphics g) {
        MenuScreen.drawFrameRect(g, 0, 270, 240, 23);
    }

    /**
     * Row 0 labels the cost and row 1 formats levelThresholds[tier*2] through text 0x1DD; rows 2
     * and 3 and bonusSprite appear only when a save slot is loaded, row 3 showing the amount at
     * fx[br][3].
     */
    private static void buildUpgradePanel(int tier) {
        boolean atRoot = MenuScreen.loadDepth <= 0;
        if (MenuScreen.costRows == null) {
            MenuScreen.costRows = new Sprite[4];
            for (int idx = 0; idx < 4; ++idx) {
                MenuScreen.costRows[idx] = GameCore.d((String)null);
                MenuScreen.costRows[idx].a(39, 0, 0, -99, -99, 0, 6, 2, false);
            }
        }
        String upText;
        int textW = GameCore.c(upText = getText(0xBF));
        GameCore.a(MenuScreen.costRows[0], upText);
        MenuScreen.costRows[0].a(130, 228);
        MenuScreen.costRows[0].b();
        GameCore.a(MenuScreen.costRows[1], GameCore.a(getText(0x1DD), MenuScreen.levelThresholds[tier * 2]));
        MenuScreen.costRows[1].a(130 + textW + 10, 225);
        MenuScreen.costRows[1].w = 1;
        MenuScreen.costRows[1].b();
        for (int idx = 0; idx < 2; ++idx) {
            MenuScreen.costRows[idx].k = 0;
        }
        int owned = GameCore.fx[GameCore.br][3];
        if (!atRoot) {
            GameCore.a(MenuScreen.costRows[2], getText(0x217));
            MenuScreen.costRows[2].a(60, 277);
            MenuScreen.costRows[2].b();
            GameCore.a(MenuScreen.costRows[3], GameCore.a(getText(0x1DD), owned));
            MenuScreen.costRows[3].a(129, 274);
            MenuScreen.costRows[3].w = 1;
            MenuScreen.costRows[3].b();
            if (MenuScreen.bonusSprite == null) {
                MenuScreen.bonusSprite = new Sprite();
                MenuScreen.bonusSprite.a(1025, 0, 0, -99, -99, -99, 4, 2, false);
            }
            MenuScreen.bonusSprite.b();
        }
        // The second argument 427 is passed only when that amount covers the cost and a slot is
        // loaded, the same test onShopKey applies before its confirm; otherwise -1.
        if (owned >= MenuScreen.levelThresholds[tier * 2] && atRoot == false) {
            GameCore.f(426, 427);
            return;
        }
        GameCore.f(426, -1);
    }

    /**
     * Releases costRows and bonusSprite; bonusSprite stays null when buildUpgradePanel ran at
     * root.
     */
    private static void clearUpgradePanel() {
        if (MenuScreen.costRows == null) {
            return;
        }
        for (int idx = 0; idx < 4; ++idx) {
            MenuScreen.costRows[idx].c();
            GameCore.b(MenuScreen.costRows[idx]);
            MenuScreen.costRows[idx] = null;
        }
        if (MenuScreen.bonusSprite != null) {
            MenuScreen.bonusSprite.c();
            MenuScreen.bonusSprite = null;
        }
        MenuScreen.costRows = null;
    }

    /**
     * True when bit idx of unlockMask is set; openShop uses it to move off a set tier.
     */
    private static boolean isUnlocked(int idx) {
        if ((MenuScreen.unlockMask & 1 << idx) != 0) {
            return true;
        }
        return false;
    }

    /**
     * First index 0 to 5 whose bit is clear, or -1 when all six are set; mask 0b011 gives 2.
     */
    private static int firstLocked() {
        int idx = 0;
        while ((MenuScreen.unlockMask & 1 << idx) != 0) {
            if (++idx >= 6) {
                return -1;
            }
        }
        return idx;
    }

    /**
     * Next index after selected whose bit is clear, wrapping from 5 to 0. At least one of the six
     * bits must be clear or the loop does not end; mask 0b101 with selected 0 returns 1.
     */
    private static int nextUnlocked() {
        int idx = MenuScreen.selected;
        do {
            if (++idx >= 6) {
                idx = 0;
            }
        } while ((MenuScreen.unlockMask & 1 << idx) != 0);
        return idx;
    }

    /**
     * Same search backwards, wrapping from 0 to 5; mask 0b101 with selected 0 returns 5.
     */
    private static int prevUnlocked() {
        int idx = MenuScreen.selected;
        do {
            if (--idx < 0) {
                idx = 5;
            }
        } while ((MenuScreen.unlockMask & 1 << idx) != 0);
        return idx;
    }

    /**
     * Creates a new dialogSprite each call, 22 above GameCore.ey.f_2; clearTitle must run before
     * the next showTitle, or the earlier Sprite is no longer reachable through the field.
     */
    private static void showTitle(int textId) {
        MenuScreen.dialogSprite = GameCore.d((String)null);
        MenuScreen.dialogSprite.a(39, 0, 0, -99, -99, 1, 6, 2, true);
        GameCore.a(MenuScreen.dialogSprite, getText(textId));
        MenuScreen.dialogSprite.a(120, GameCore.ey.f_2 - 22);
        MenuScreen.dialogSprite.b();
    }

    private static void clearTitle() {
        MenuScreen.dialogSprite.c();
        GameCore.b(MenuScreen.dialogSprite);
    }

    /**
     * If the remembered tier's bit is already set, the cursor jumps to firstLocked; the panel
     * builders then run in order, followed by drawCursor and the title.
     */
    public static void openShop() {
        engine().a(true);
        GameCore.ct = 1025;
        GameCore.ey.o = true;
        GameCore.a(11, 195, true, 21, -1);
        GameCore.ey.f_2 += 0;
        GameCore.ey.i_2 -= 0;
        GameCore.f(426, 427);
        int firstFree = firstLocked();
        if (MenuScreen.isUnlocked(MenuScreen.selected)) {
            MenuScreen.selected = firstFree;
        }
        MenuScreen.buildPopup(MenuScreen.selected, 0);
        buildCostPanel(MenuScreen.selected);
        MenuScreen.buildUpgradePanel(MenuScreen.selected);
        MenuScreen.drawCursor();
        MenuScreen.showTitle(0xB1);
    }

    /**
     * Order mirrors openShop; every clear method returns early when its Sprites are missing except
     * clearTitle, which needs showTitle to have run.
     */
    public static void closeShop() {
        MenuScreen.clearPopup();
        MenuScreen.clearCostPanel();
        MenuScreen.clearUpgradePanel();
        MenuScreen.clearCursor();
        MenuScreen.clearTitle();
        GameCore.ey.c();
    }

    /**
     * Touch checks run first and feed GameCore.A; the fv bits are then tested in priority fv[7],
     * fv[3], fv[2], fv[6], and each of these branches returns after acting.
     */
    public static void onShopKey(boolean pressed) {
        if (pressed) {
            // rowSprites[3] is handled on 18 of every 20 values of GameCore.gn; buildCostPanel
            // must have built rowSprites.
            if (GameCore.gn % 20 < 18) {
                GameCore.a(MenuScreen.rowSprites[3].e_2, MenuScreen.rowSprites[3].f_2, GameCore.a(MenuScreen.rowSprites[3]), 0, 2, 4, 8);
                MenuScreen.rowSprites[3].c();
            }
            if (GameCore.z(4)) {
                MenuScreen.backState = 78;
                engine().x(90);
            } else if (GameCore.b(0, 96, 240, 30)) {
                GameCore.A(3);
            } else if (GameCore.b(0, 46, 240, 30)) {
                GameCore.A(2);
            } else if (GameCore.b(0, 76, 240, 20)) {
                GameCore.A(1);
            }
            if (hasFlag(GameCore.fv[23])) {
                MenuScreen.backState = 78;
                engine().x(90);
            }
            if (hasFlag(GameCore.fv[7])) {
                MenuScreen.showStatus();
                return;
            } else if (hasFlag(GameCore.fv[3]) || GameCore.C(2)) {
                MenuScreen.selected = MenuScreen.nextUnlocked();
                MenuScreen.buildPopup(MenuScreen.selected, 0);
                buildCostPanel(MenuScreen.selected);
                MenuScreen.buildUpgradePanel(MenuScreen.selected);
                return;
            } else if (hasFlag(GameCore.fv[2]) || GameCore.C(3)) {
                MenuScreen.selected = MenuScreen.prevUnlocked();
                MenuScreen.buildPopup(MenuScreen.selected, 0);
                buildCostPanel(MenuScreen.selected);
                MenuScreen.buildUpgradePanel(MenuScreen.selected);
                return;
            } else if (hasFlag(GameCore.fv[6]) || GameCore.C(1)) {
                // Confirm passes 16,1 to engine().a, stores 182 in GameCore.bo and passes 28 only
                // when hasEnoughMoney holds and a save slot is loaded.
                boolean atRoot = MenuScreen.loadDepth <= 0;
                if (MenuScreen.hasEnoughMoney(MenuScreen.selected) && atRoot == false) {
                    engine().a(16, 1);
                    GameCore.bo = 182;
                    engine().x(28);
                    return;
                }
            }
        }
    }

    /**
     * Deducts the tier's cost, sets its bit, stores the mask in fx[br][10], passes the slot to
     * engine().p and remembers the tier as savedSlot.
     */
    public static void buyUpgrade() {
        engine().a(11, 1);
        GameCore.fx[GameCore.br][3] -= MenuScreen.levelThresholds[MenuScreen.selected * 2];
        MenuScreen.unlockMask |= 1 << MenuScreen.selected;
        GameCore.fx[GameCore.br][10] = MenuScreen.unlockMask;
        engine().p(GameCore.br);
        MenuScreen.savedSlot = MenuScreen.selected;
        // After a state 8 load the slot sprites and palette are refreshed at once from savedSlot.
        if (MenuScreen.lastState == 8) {
            MenuScreen.initSlots();
            MenuScreen.setPalette(MenuScreen.savedSlot, MenuScreen.savedLevel, GameCore.dx);
        }
        MenuScreen.showStatus();
    }

    public static void notifyNoMoney() {
        engine().x(78);
    }

    /**
     * Sets the item's bit in equipMask, keeps ten bits, stores the mask in fx[br][9] and passes
     * the slot to engine().p. An idx of 10 or more sets nothing, since 1023 masks it away.
     */
    public static void unlockItem(int idx) {
        MenuScreen.equipMask |= 1 << idx;
        MenuScreen.lastEquip = idx;
        MenuScreen.equipMask &= 1023;
        GameCore.fx[GameCore.br][9] = MenuScreen.equipMask;
        engine().p(GameCore.br);
    }

    /**
     * Forces bit 0 on, then returns the first set bit at or after selected, or -1 past index 5;
     * selected 2 with mask 0b1001 returns 3.
     */
    private static int firstNewUnlock() {
        int idx = MenuScreen.selected;
        MenuScreen.unlockMask |= 1;
        while ((MenuScreen.unlockMask & 1 << idx) == 0) {
            if (++idx >= 6) {
                return -1;
            }
        }
        return idx;
    }

    /**
     * Next set bit after selected, wrapping from 5 to 0; some bit among the low six must be set
     * for the loop to end, which the forced bit 0 provides.
     */
    private static int nextUnlockedIdx() {
        int idx = MenuScreen.selected;
        do {
            if (++idx >= 6) {
                idx = 0;
            }
        } while ((MenuScreen.unlockMask & 1 << idx) == 0);
        return idx;
    }

    /**
     * Same backward search for a set bit, wrapping from 0 to 5.
     */
    private static int prevUnlockedIdx() {
        int idx = MenuScreen.selected;
        do {
            if (--idx < 0) {
                idx = 5;
            }
        } while ((MenuScreen.unlockMask & 1 << idx) == 0);
        return idx;
    }

    /**
     * Starts from savedSlot and moves forward to the first set tier at or after it.
     */
    public static void openUpgrade() {
        engine().a(true);
        GameCore.ct = 1025;
        GameCore.ey.o = true;
        GameCore.a(11, 195, true, 21, -1);
        GameCore.ey.f_2 += 0;
        GameCore.ey.i_2 -= 0;
        GameCore.f(426, 427);
        MenuScreen.selected = MenuScreen.savedSlot;
        MenuScreen.selected = MenuScreen.firstNewUnlock();
        MenuScreen.buildPopup(MenuScreen.selected, 0);
        buildCostPanel(MenuScreen.selected);
        MenuScreen.drawCursor();
        MenuScreen.showTitle(0xB2);
    }

    public static void closeUpgrade() {
        MenuScreen.clearPopup();
        MenuScreen.clearCostPanel();
        MenuScreen.clearCursor();
        MenuScreen.clearTitle();
        GameCore.ey.c();
    }

    /**
     * Same layout as onShopKey but steps only among set tiers; the fv[23] bit or C(9) sets
     * backState 79, and confirm passes 80 with no cost or root check.
     */
    public static void onUpgradeKey(boolean pressed) {
        if (pressed) {
            if (GameCore.gn % 20 < 18) {
                GameCore.a(MenuScreen.rowSprites[3].e_2, MenuScreen.rowSprites[3].f_2, GameCore.a(MenuScreen.rowSprites[3]), 0, 2, 4, 8);
                MenuScreen.rowSprites[3].c();
            }
            if (GameCore.z(4)) {
                GameCore.A(9);
            } else if (GameCore.a(0, 50, 240, 20)) {
                GameCore.A(3);
            } else if (GameCore.a(0, 100, 240, 20)) {
                GameCore.A(2);
            } else if (GameCore.a(0, 70, 240, 30)) {
                GameCore.A(1);
            }
            if (hasFlag(GameCore.fv[23]) || GameCore.C(9)) {
                MenuScreen.backState = 79;
                engine().x(90);
            }
            if (hasFlag(GameCore.fv[7])) {
                MenuScreen.showStatus();
                return;
            } else if (hasFlag(GameCore.fv[3]) || GameCore.C(2)) {
                MenuScreen.selected = MenuScreen.nextUnlockedIdx();
                MenuScreen.buildPopup(MenuScreen.selected, 0);
                buildCostPanel(MenuScreen.selected);
                return;
            } else if (hasFlag(GameCore.fv[2]) || GameCore.C(3)) {
                MenuScreen.selected = MenuScreen.prevUnlockedIdx();
                MenuScreen.buildPopup(MenuScreen.selected, 0);
                buildCostPanel(MenuScreen.selected);
                return;
            } else if (hasFlag(GameCore.fv[6]) || GameCore.C(1)) {
                engine().a(16, 1);
                engine().x(80);
                return;
            }
        }
    }

    /**
     * First set bit in equipMask at or after levelCursor, or -1 when none is below 10.
     */
    private static int findCursorSlot() {
        int idx = MenuScreen.levelCursor;
        while ((MenuScreen.equipMask & 1 << idx) == 0) {
            if (++idx >= 10) {
                return -1;
            }
        }
        return idx;
    }

    /**
     * Expects the five rows and the mark to exist; markSprite exists only if some row matched the
     * cursor in buildLevelList.
     */
    private static void clearLevelPanels() {
        for (int idx = 0; idx < 5; ++idx) {
            MenuScreen.starSprites[idx].c();
            MenuScreen.starSprites[idx] = null;
            MenuScreen.starBadges[idx].c();
            MenuScreen.starBadges[idx] = null;
        }
        MenuScreen.starSprites = null;
        MenuScreen.starBadges = null;
        MenuScreen.markSprite.c();
        MenuScreen.markSprite = null;
        MenuScreen.markLabel.c();
        GameCore.b(MenuScreen.markLabel);
    }

    /**
     * Shows a window of five rows around cursor and updates the arrows: cursorB gets c() when
     * nextLevelIndex cannot move and cursorA when prevLevelIndex cannot.
     */
    private static void buildLevelList(int kind, int cursor) {
        MenuScreen.drawCursor();
        if (cursor == MenuScreen.nextLevelIndex(cursor)) {
            MenuScreen.cursorB.c();
        }
        if (cursor == MenuScreen.prevLevelIndex(cursor)) {
            MenuScreen.cursorA.c();
        }
        // Window rule: centre on cursor, clamp at 0 (rows 0 to 4), and when the end reaches count,
        // pin to count - 5.
        int first = cursor - 2;
        int last = cursor + 2;
        if (first < 0) {
            first = 0;
            last = 4;
        }
        int count;
        // count is the bit length of equipMask, at least 5. Mask 0b1111111 gives 7, so cursor 6
        // first gives 4 to 8 and is then pinned to rows 2 to 6.
        for (count = 0; MenuScreen.equipMask >> count > 0; ++count) {
        }
        if (count < 5) {
            count = 5;
        }
        if (last >= count) {
            first = count - 5;
        }
        if (MenuScreen.starSprites == null) {
            MenuScreen.starSprites = new Sprite[5];
            MenuScreen.starBadges = new Sprite[5];
        }
        // Rows are 22 pixels apart from y 86; a row whose bit is clear gets index 19 and c() on
        // its badge, otherwise index kind and badge 6 plus its level.
        for (int row = 0; row < 5; ++row) {
            if (null == MenuScreen.starSprites[row]) {
                MenuScreen.starSprites[row] = new Sprite(99, 144, -1, 0, false, 0);
                MenuScreen.starSprites[row].a(120, 86 + row * 22);
                MenuScreen.starSprites[row].b();
                MenuScreen.starBadges[row] = new Sprite(99, 144, -1, 0, false, 0);
                MenuScreen.starBadges[row].a(120, 86 + row * 22);
                MenuScreen.starBadges[row].b();
            }
            if ((MenuScreen.equipMask & 1 << row + first) == 0) {
                MenuScreen.starSprites[row].a(19);
                MenuScreen.starBadges[row].c();
            } else {
                MenuScreen.starSprites[row].a(0 + kind);
                MenuScreen.starSprites[row].b();
                MenuScreen.starBadges[row].a(6 + row + first);
                MenuScreen.starBadges[row].b();
            }
            // markSprite and markLabel are created only when a row matches the cursor, and the
            // mark then follows that row.
            if (row + first == cursor) {
                if (MenuScreen.markSprite == null) {
                    MenuScreen.markSprite = new Sprite(99, 144, -1, 0, false, 0);
                    MenuScreen.markSprite.a(18);
                    MenuScreen.markLabel = GameCore.d((String)null);
                    MenuScreen.markLabel.a(39, 0, 0, -99, -99, 1, 6, 2, false);
                }
                MenuScreen.markSprite.a(120, 86 + row * 22);
                MenuScreen.markSprite.b();
            }
        }
        // Second argument 427 only when a save slot is loaded.
        boolean atRoot = MenuScreen.loadDepth <= 0;
        if (atRoot) {
            GameCore.f(426, -1);
            return;
        }
        GameCore.f(426, 427);
    }

    /**
     * Starts from savedLevel moved forward to the first set bit, and uses selected as the kind for
     * every row.
     */
    public static void openLevelSelect() {
        engine().a(true);
        GameCore.ct = 1025;
        GameCore.ey.o = true;
        GameCore.a(11, 195, true, 21, -1);
        GameCore.ey.f_2 += 0;
        GameCore.ey.i_2 -= 0;
        GameCore.f(426, 427);
        MenuScreen.levelCursor = MenuScreen.savedLevel;
        MenuScreen.levelCursor = MenuScreen.findCursorSlot();
        MenuScreen.buildLevelList(MenuScreen.selected, MenuScreen.levelCursor);
        MenuScreen.detailLabel = GameCore.d((String)null);
        MenuScreen.detailLabel.a(39, 0, 0, -99, -99, 0, 6, 2, false);
        MenuScreen.detailLabel.j = 1;
        GameCore.a(MenuScreen.detailLabel, getText(0x221));
        MenuScreen.detailLabel.a(120, 232);
        MenuScreen.detailLabel.b();
        MenuScreen.showTitle(0xB3);
    }

    public static void closeLevelSelect() {
        MenuScreen.detailLabel.c();
        GameCore.b(MenuScreen.detailLabel);
        MenuScreen.detailLabel = null;
        MenuScreen.clearLevelPanels();
        MenuScreen.clearCursor();
        MenuScreen.clearTitle();
    }

    /**
     * Moves one step forward only when the next index is below 10 and its bit is set; otherwise
     * returns idx unchanged, so gaps are not skipped.
     */
    private static int nextLevelIndex(int idx) {
        if (++idx >= 10) {
            --idx;
        } else if ((MenuScreen.equipMask & 1 << idx) == 0) {
            --idx;
        }
        return idx;
    }

    /**
     * One step back under the same rule; at 0 it stays at 0.
     */
    private static int prevLevelIndex(int idx) {
        if (--idx < 0) {
            ++idx;
        } else if ((MenuScreen.equipMask & 1 << idx) == 0) {
            ++idx;
        }
        return idx;
    }

    /**
     * True only for 0 to 9 with the bit set in equipMask.
     */
    private static boolean isLevelOpen(int idx) {
        if (idx < 0) {
            return false;
        } else if (idx >= 10) {
            return false;
        } else if ((MenuScreen.equipMask & 1 << idx) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A level costs 20, which confirmLevel deducts; below 20 the second argument -1 is passed and
     * the confirm branch below is blocked.
     */
    public static void onLevelKey(boolean pressed) {
        if (pressed) {
            int fx3;
            if ((fx3 = GameCore.fx[GameCore.br][3]) < 20) {
                GameCore.f(426, -1);
            }
            if (GameCore.a(0, 70, 240, 120)) {
                System.out.println((new StringBuffer()).append("s_crtTexture").append(MenuScreen.levelCursor).toString());
                int rawY;
                // Touch rows are 24 pixels from y 70, so cand is the touched row 0 to 4, which is
                // then turned into a level index matching the window buildLevelList shows.
                int cand = (rawY = GameCore.gw - 70) / 24;
                // Cursors 0 and 1 have a window starting at 0, so the row is the level. Otherwise
                // the offset depends on how many set levels follow: two give row - 2, one gives
                // row - 3, none gives row - 4. With cursor 5 and level 7 set, touching row 3
                // selects 6.
                if (MenuScreen.levelCursor == 0) {
                    cand += MenuScreen.levelCursor;
                } else if (MenuScreen.levelCursor != 1) {
                    if (isLevelOpen(MenuScreen.levelCursor + 2)) {
                        cand = (cand -= 2) + MenuScreen.levelCursor;
                    } else if (isLevelOpen(MenuScreen.levelCursor + 1)) {
                        cand = (cand -= 3) + MenuScreen.levelCursor;
                    } else if (isLevelOpen(MenuScreen.levelCursor + 1) == false) {
                        cand = (cand -= 4) + MenuScreen.levelCursor;
                    }
                }
                // Touching the current level calls GameCore.A(1); touching another open level
                // moves the cursor, and a closed one is ignored.
                if (cand == MenuScreen.levelCursor) {
                    GameCore.A(1);
                } else if (isLevelOpen(cand)) {
                    MenuScreen.levelCursor = cand;
                }
                MenuScreen.buildLevelList(MenuScreen.selected, MenuScreen.levelCursor);
            } else if (GameCore.a(0, 50, 240, 20)) {
                GameCore.A(3);
            } else if (GameCore.a(0, 190, 240, 20)) {
                GameCore.A(2);
            }
            if (hasFlag(GameCore.fv[7])) {
                engine().x(79);
                return;
            } else if (hasFlag(GameCore.fv[3]) || GameCore.C(2)) {
                MenuScreen.levelCursor = MenuScreen.nextLevelIndex(MenuScreen.levelCursor);
                MenuScreen.buildLevelList(MenuScreen.selected, MenuScreen.levelCursor);
                return;
            } else if (hasFlag(GameCore.fv[2]) || GameCore.C(3)) {
                MenuScreen.levelCursor = MenuScreen.prevLevelIndex(MenuScreen.levelCursor);
                MenuScreen.buildLevelList(MenuScreen.selected, MenuScreen.levelCursor);
                return;
            } else {
                boolean atRoot;
                // Confirm needs a loaded save slot and an amount of 20 or more; it stores 183 in
                // GameCore.bo and passes 28.
                if ((hasFlag(GameCore.fv[6]) || GameCore.C(1)) && (atRoot = MenuScreen.loadDepth <= 0) == false && fx3 >= 20) {
                    engine().a(16, 1);
                    GameCore.bo = 183;
                    engine().x(28);
                    return;
                }
            }
        }
    }

    /**
     * Deducts 20, then stores selected in fx[br][8] and levelCursor in fx[br][7] as the saved
     * choice, passing the slot to engine().p after each step.
     */
    public static void confirmLevel() {
        engine().a(11, 1);
        GameCore.fx[GameCore.br][3] -= 20;
        engine().p(GameCore.br);
        GameCore.fx[GameCore.br][8] = MenuScreen.savedSlot = MenuScreen.selected;
        GameCore.fx[GameCore.br][7] = MenuScreen.savedLevel = MenuScreen.levelCursor;
        engine().p(GameCore.br);
        if (MenuScreen.lastState == 8) {
            MenuScreen.initSlots();
            MenuScreen.setPalette(MenuScreen.savedSlot, MenuScreen.savedLevel, GameCore.dx);
        }
        MenuScreen.showStatus();
    }

    public static void notifyLevelLocked() {
        engine().x(79);
    }

    /**
     * Copies the slot's stored choice and both masks into the static fields; a stored unlockMask
     * of 0 becomes 1 so the set-bit searches find bit 0.
     */
    public static void loadSave(int slot) {
        MenuScreen.savedSlot = GameCore.fx[slot][8];
        MenuScreen.savedLevel = GameCore.fx[slot][7];
        MenuScreen.unlockMask = GameCore.fx[slot][10];
        MenuScreen.equipMask = GameCore.fx[slot][9];
        if (MenuScreen.unlockMask == 0) {
            MenuScreen.unlockMask = 1;
        }
        MenuScreen.setPalette(MenuScreen.savedSlot, MenuScreen.savedLevel, 0);
        // loadDepth is the slot plus one, so slot 0 gives 1 and the atRoot tests turn false.
        MenuScreen.loadDepth = slot + 1;
        GameCore.br = slot;
        GameCore.e();
    }

    /**
     * Writes the same defaults into the save row and the statics so both start in step: slot and
     * level 0, both masks 1.
     */
    public static void newGame(int slot) {
        GameCore.fx[slot][8] = 0;
        MenuScreen.savedSlot = 0;
        GameCore.fx[slot][7] = 0;
        MenuScreen.savedLevel = 0;
        GameCore.fx[slot][10] = 1;
        MenuScreen.unlockMask = 1;
        GameCore.fx[slot][9] = 1;
        MenuScreen.equipMask = 1;
        MenuScreen.loadDepth = slot + 1;
        GameCore.br = slot;
        GameCore.e();
    }

    /**
     * Key 35, the MIDP pound key code, starts an entry by seeding 10; each key 48 to 57 then adds
     * its digit as four more bits, and digits before the seed are ignored. Keys 35, 49, 50 give
     * 10, then 161, then 2578.
     */
    public static void onDigit(int key) {
        if (key == 35) {
            MenuScreen.cheatInput = 10;
            return;
        } else if (key >= 48 && key <= 57 && MenuScreen.cheatInput != 0) {
            MenuScreen.cheatInput = (MenuScreen.cheatInput << 4) + (key - 48);
            return;
        } else {
            return;
        }
    }

    public static boolean isCheatSet(int bit) {
        if ((MenuScreen.cheatFlags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Flips one bit; -1 ^ (1 << bit) is the mask with only that bit cleared.
     */
    private static void toggleCheat(int bit) {
        boolean set;
        if ((set = ((MenuScreen.cheatFlags & 1 << bit) != 0)) != false) {
            MenuScreen.cheatFlags &= -1 ^ 1 << bit;
            return;
        } else {
            MenuScreen.cheatFlags |= 1 << bit;
            return;
        }
    }

    /**
     * Each matching code toggles its bit and resets the entry so the next code needs a fresh
     * start; the effects of bits 0 and 1 are then reapplied on every call while set.
     */
    public static void checkCheats() {
        if (MenuScreen.cheatInput == MenuScreen.cheatCodes[0]) {
            toggleCheat(0);
            MenuScreen.cheatInput = 0;
        }
        if (MenuScreen.cheatInput == MenuScreen.cheatCodes[1]) {
            toggleCheat(1);
            MenuScreen.cheatInput = 0;
        }
        if (MenuScreen.cheatInput == MenuScreen.cheatCodes[2]) {
            toggleCheat(2);
            MenuScreen.cheatInput = 0;
        }
        if (isCheatSet(0) && MenuScreen.bonusRow == null) {
            GameCore.bA = (byte)((GameCore.dx == 0) ? 2 : 3);
        }
        // Bit 1 sets GameCore.di to all ones, GameCore.dh and equipMask to ten set bits and
        // fx[br][3] to 999999.
        if (isCheatSet(1)) {
            GameCore.di = -1;
            GameCore.dh = 1023;
            MenuScreen.equipMask = 1023;
            GameCore.fx[GameCore.br][3] = 999999;
        }
    }

    /**
     * Calls c() on the cached Sprite if any, then releases its two ids from GameCore.bj entry 98 +
     * idx (nine ints per entry, offsets 4 and 0) as resetGrid reads them; idx 2 reads base 900.
     */
    public static void unloadSprite(int idx) {
        if (GameCore.cd[idx] != null) {
            GameCore.cd[idx].c();
        }
        int base = 9 * (98 + idx);
        int h1 = GameCore.b(GameCore.bj, base + 4);
        int h0 = GameCore.b(GameCore.bj, base + 0);
        GameCore.d(h1);
        GameCore.d(h0);
        GameCore.e(-1);
        GameCore.cd[idx] = null;
    }

    /**
     * Switches the loaded stage to stageId; a non-null previewA means a stage is already loaded,
     * so its resources are released first.
     */
    private static void loadStage(int stageId) {
        System.gc();
        Thread.yield();
        int keepB = GameCore.ed[1];
        int keepA = GameCore.ed[0];
        if (MenuScreen.previewA != null) {
            MenuScreen.previewA = null;
            MenuScreen.previewB = null;
            MenuScreen.previewC = null;
            MenuScreen.previewD = null;
            MenuScreen.previewE = null;
            // Releases all seven ids of groups 0 to 9, whichever group was loaded.
            for (int k = 0; k < 10; ++k) {
                GameCore.d(MenuScreen.stageData[k * 7]);
                GameCore.d(MenuScreen.stageData[k * 7 + 1]);
                GameCore.d(MenuScreen.stageData[k * 7 + 2]);
                GameCore.d(MenuScreen.stageData[k * 7 + 3]);
                GameCore.d(MenuScreen.stageData[k * 7 + 4]);
                GameCore.d(MenuScreen.stageData[k * 7 + 5]);
                GameCore.d(MenuScreen.stageData[k * 7 + 6]);
            }
            // Keeps the cached Sprites for GameCore.ed[0] and ed[1], and index 5 while GameCore.cZ
            // is set; every other index 0 to 9 goes through unloadSprite.
            for (int k = 0; k < 10; ++k) {
                if (keepA != k && (k != 5 || !GameCore.cZ) && keepB != k) {
                    unloadSprite(k);
                }
            }
            GameCore.e(-1);
        }
        MenuScreen.stageIndex = stageId;
        // Loads the seven ids of the new group, then calls GameCore.o with ed[1] and e(-1) before
        // any image is fetched.
        GameCore.c(MenuScreen.stageData[MenuScreen.stageIndex * 7]);
        GameCore.c(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 1]);
        GameCore.c(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 2]);
        GameCore.c(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 3]);
        GameCore.c(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 4]);
        GameCore.c(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 5]);
        GameCore.c(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 6]);
        GameCore.o(keepB);
        GameCore.e(-1);
        MenuScreen.stageTitle = new Sprite(117, MenuScreen.stageData[MenuScreen.stageIndex * 7], -1, 0, false, 0);
        // previewA always comes from id 183; previewB to previewE come from group offsets 1 to 4.
        MenuScreen.previewA = GameCore.b(183);
        MenuScreen.previewB = GameCore.b(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 1]);
        MenuScreen.previewC = GameCore.b(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 2]);
        MenuScreen.previewD = GameCore.b(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 3]);
        MenuScreen.previewE = GameCore.b(MenuScreen.stageData[MenuScreen.stageIndex * 7 + 4]);
        // Offsets 5 and 6 become the signatures tryEnterStage and retryStage compare.
        MenuScreen.stageSignature = MenuScreen.stageData[MenuScreen.stageIndex * 7 + 5];
        MenuScreen.stageSignature2 = MenuScreen.stageData[MenuScreen.stageIndex * 7 + 6];
    }

    public static void openHelp() {
        GameCore.ct = 1024;
        MenuScreen.setSplashText(0xA7, 0xA3, 4, 0, 0);
        engine().a(true);
        GameCore.f(426, 427);
    }

    public static void resetScreen() {
        GameCore.h();
    }

    /**
     * The fv[7] bit calls engine().r() without returning, so a confirm in the same call still
     * runs; confirm records GameCore.cx as slotBase and passes 82.
     */
    public static void onLoadKey(boolean pressed) {
        engine().a(false, false);
        if (pressed) {
            if (hasFlag(GameCore.fv[7])) {
                engine().r();
            }
            if (hasFlag(GameCore.fv[6]) || GameCore.gF == 1) {
                engine().a(16, 1);
                MenuScreen.slotBase = GameCore.cx;
                engine().x(82);
                return;
            }
        }
    }

    /**
     * Sets the defaults applyRule overrides and clears GameCore.dk, which applyRule only ORs into,
     * so it must run before each applyRule.
     */
    public static void resetRuleState() {
        MenuScreen.requiredItem = -1;
        MenuScreen.needsSpecial = false;
        MenuScreen.forbidSpecial = false;
        MenuScreen.rewardId = 0;
        MenuScreen.rewardId = 0;
        MenuScreen.ruleMask = 0;
        GameCore.dl = -1;
        GameCore.dn = 1;
        GameCore.dk = 0;
        GameCore.bw = false;
        MenuScreen.hasRule = false;
        for (int idx = 0; idx < 15; ++idx) {
            MenuScreen.ruleParams[idx] = -1;
        }
    }

    /**
     * hasRule is set before the null check, so a null row still counts as a rule with default
     * values.
     */
    public static void applyRule(int ruleIdx) {
        MenuScreen.hasRule = true;
        int[] rule = MenuScreen.blockTable[ruleIdx];
        if (null == rule) {
            return;
        }
        MenuScreen.requiredItem = rule[0];
        MenuScreen.needsSpecial = rule[4] == 1;
        MenuScreen.forbidSpecial = rule[6] == 1;
        MenuScreen.ruleMask = rule[2];
        MenuScreen.rewardId = rule[7];
        GameCore.dl = rule[1];
        GameCore.dn = rule[3];
        GameCore.bw = rule[5] == 1;
        // Pairs from element 9: each bit number is added to GameCore.dk and its param stored in
        // ruleParams, so a row must end on a complete pair.
        for (int idx = 9; idx < rule.length; idx += 2) {
            GameCore.dk |= 1 << rule[idx];
            MenuScreen.ruleParams[rule[idx]] = rule[idx + 1];
        }
    }

    /**
     * Action 1 runs the rule checks; each rejection sets bit 512 of GameCore.C, stores a text id
     * in GameCore.cI, sets bit 16 and calls engine().y(-1). Action 0 counts GameCore.dn down.
     */
    public static void onRuleAction(int action) {
        if (action == 1) {
            GameCore.i();
            // With GameCore.M null, needsSpecial rejects with 121 until ruleFired is set;
            // otherwise the first slot 1 to 15 whose bit is in GameCore.dk and whose eo entry has
            // n false decides the result.
            if (GameCore.M == null) {
                if (!MenuScreen.ruleFired && MenuScreen.needsSpecial) {
                    GameCore.C |= 512;
                    GameCore.cI = 121;
                    GameCore.C |= 16;
                    engine().y(-1);
                    return;
                } else {
                    int slotIdx;
                    for (slotIdx = 1; slotIdx < 16 && ((GameCore.dk & 1 << slotIdx) == 0 || GameCore.eo[slotIdx].n); ++slotIdx) {
                    }
                    // No such slot sets bit 8 of GameCore.C; dn at 0 ends with rewardId; otherwise
                    // do_ is set.
                    if (slotIdx == 16) {
                        GameCore.C |= 8;
                    } else if (GameCore.dn == 0) {
                        GameCore.C |= 512;
                        GameCore.cI = MenuScreen.rewardId;
                        GameCore.C |= 16;
                    } else {
                        GameCore.do_ = true;
                    }
                    engine().y(-1);
                    return;
                }
            } else {
                // forbidSpecial rejects any N with a bit of 120 set (8, 16, 32 or 64), using text
                // 128.
                if (MenuScreen.forbidSpecial && (GameCore.N & 120) != 0) {
                    GameCore.C |= 512;
                    GameCore.cI = 128;
                    GameCore.C |= 16;
                    engine().y(-1);
                    return;
                }
                // For N 2 on a listed bit: a param other than -1 requires M[0].t to equal the en
                // entry it names, and each ruleMask bit whose en entry equals M[0].t is rejected
                // with 127. The ruleMask loop does not return, so ruleFired is set after it either
                // way.
                if (GameCore.N == 2 && (GameCore.dk & 1 << GameCore.O) != 0) {
                    if (MenuScreen.ruleParams[GameCore.O] != -1 && GameCore.M[0].t != GameCore.en[MenuScreen.ruleParams[GameCore.O]]) {
                        GameCore.C |= 512;
                        GameCore.cI = 127;
                        GameCore.C |= 16;
                        engine().y(-1);
                        return;
                    }
                    for (int idx = 0; idx < 6; ++idx) {
                        if ((1 << idx & MenuScreen.ruleMask) != 0 && GameCore.M[0].t == GameCore.en[idx]) {
                            GameCore.C |= 512;
                            GameCore.cI = 127;
                            GameCore.C |= 16;
                            engine().y(-1);
                        }
                    }
                    MenuScreen.ruleFired = true;
                }
                if (GameCore.N == 2 && GameCore.O == 0) {
                    GameCore.C |= 512;
                    GameCore.cI = 117;
                    GameCore.C |= 16;
                    engine().y(-1);
                    return;
                } else if (GameCore.N == 128 && GameCore.O == 0) {
                    GameCore.C |= 512;
                    GameCore.cI = 118;
                    GameCore.C |= 16;
                    engine().y(-1);
                    return;
                } else {
                    // For N 1 both bits O and P must be in GameCore.dl (text 129). A pending
                    // requiredItem must equal each of the two bits that is not bit 0; with
                    // requiredItem 64, O 6 and P 0 the check passes and requiredItem becomes -1,
                    // so it applies once.
                    if (GameCore.N == 1) {
                        int bitO = 1 << GameCore.O;
                        int bitP = 1 << GameCore.P;
                        if ((GameCore.dl & bitO) == 0 || (GameCore.dl & bitP) == 0) {
                            GameCore.C |= 512;
                            GameCore.cI = 129;
                            GameCore.C |= 16;
                            engine().y(-1);
                            return;
                        }
                        if (MenuScreen.requiredItem != -1) {
                            if ((bitO != 1 && MenuScreen.requiredItem != bitO) || (bitP != 1 && MenuScreen.requiredItem != bitP)) {
                                GameCore.C |= 512;
                                GameCore.cI = 129;
                                GameCore.C |= 16;
                                engine().y(-1);
                                return;
                            }
                            MenuScreen.requiredItem = -1;
                        }
                    }
                }
            }
        }
        // Decrements GameCore.dn, copies it into cc[0].k as a short, sets p and clears ruleFired.
        if (action == 0) {
            --GameCore.dn;
            GameCore.cc[0].k = (short)GameCore.dn;
            GameCore.cc[0].p = true;
            MenuScreen.ruleFired = false;
            return;
        }
    }

    /**
     * Lists eight texts from 290 + slotBase*8; rows whose bit in GameCore.di is clear get k = 1.
     * With slotBase 1, row 3 tests bit 11.
     */
    public static void openSkills() {
        MenuScreen.setSplashText(0xB0, 290 + MenuScreen.slotBase * 8, 8, 0, 0);
        engine().a(true);
        for (int idx = 0; idx < 8; ++idx) {
            int slot = MenuScreen.slotBase * 8 + idx;
            if ((GameCore.di & 1 << slot) == 0) {
                GameCore.cs[idx].k = 1;
            }
        }
        GameCore.f(426, 427);
    }

    public static void resetSkills() {
        GameCore.h();
    }

    /**
     * owned is recomputed each call from row GameCore.cx, and the second argument to GameCore.f is
     * 427 only for owned rows.
     */
    public static void onSkillKey(boolean pressed) {
        engine().a(false, false);
        int slot = MenuScreen.slotBase * 8 + GameCore.cx;
        boolean owned = (GameCore.di & 1 << slot) != 0;
        GameCore.f(426, owned ? 427 : -1);
        if (pressed) {
            if (hasFlag(GameCore.fv[7])) {
                engine().x(81);
            }
            // Order matters: dx is 1 during t(5) and 0 during t(0), and dm takes the chosen bit
            // index between them. GameCore.fl becomes 56 or 5 depending on cZ before startStage
            // passes it on as the code to reach after loading.
            if ((GameCore.gF == 1 || hasFlag(GameCore.fv[6])) && owned) {
                GameCore.dx = 1;
                GameCore.t(5);
                GameCore.dm = MenuScreen.slotBase * 8 + GameCore.cx;
                GameCore.dx = 0;
                GameCore.dA = 1;
                GameCore.t(0);
                GameCore.dv[0] = -1;
                if (GameCore.cZ) {
                    GameCore.cU = 0;
                    GameCore.fl = 56;
                } else {
                    GameCore.fl = 5;
                }
                GameCore.a();
                // Sleeps 50 ms, passes 16,1 to engine().a, then sleeps 250 ms before startStage.
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }
                engine().a(16, 1);
                try {
                    Thread.sleep(250L);
                } catch (Exception ex) {
                }
                MenuScreen.startStage();
            }
        }
    }

    /**
     * Indices at or above GameCore.ed[0] shift down by one, closing the gap at that slot, then
     * wrap into slotMap: with ed[0] = 2, slot 5 maps to 4 and returns 7.
     */
    public static int firstSkillIndex(int slot) {
        int idx = (slot < GameCore.ed[0]) ? slot : slot - 1;
        return MenuScreen.slotMap[idx % 8];
    }

    /**
     * Next set bit of GameCore.di above slot, or 32 when none is set up to 31.
     */
    public static int nextSkillIndex(int slot) {
        while (++slot <= 31) {
            if ((GameCore.di & 1 << slot) == 0) {
                continue;
            }
            break;
        }
        return slot;
    }

    /**
     * Only columns 2, 3 and 4 of a group of eight set the following bit; slot 11, column 3, sets
     * bit 12.
     */
    public static void markSkill(int slot) {
        int col;
        if ((col = slot % 8) == 2 || col == 3 || col == 4) {
            GameCore.di |= 1 << slot + 1;
        }
    }

    /**
     * Calls c() on each listed cs entry, ey and cy, moves cy.e_2 to 1024, restarts at entry 0 and
     * remembers ey.i_2 so stepPath can cap and restore it.
     */
    public static void clearPath() {
        for (int idx = 0; idx < MenuScreen.scrollCount; ++idx) {
            GameCore.cs[MenuScreen.scrollTable[idx][1]].c();
        }
        GameCore.ey.c();
        GameCore.cy.c();
        GameCore.cy.e_2 = 1024;
        MenuScreen.scrollIndex = 0;
        MenuScreen.savedScroll = GameCore.ey.i_2;
    }

    /**
     * Each press advances one entry: ey.i_2 becomes the entry's first value minus ey.f_2, capped
     * at savedScroll, and all earlier entries get b() with p set.
     */
    public static void stepPath(boolean pressed) {
        if (pressed) {
            GameCore.ey.i_2 = MenuScreen.scrollTable[MenuScreen.scrollIndex][0] - GameCore.ey.f_2;
            if (GameCore.ey.i_2 > MenuScreen.savedScroll) {
                GameCore.ey.i_2 = MenuScreen.savedScroll;
            }
            GameCore.ey.b();
            GameCore.ey.p = true;
            for (int idx = 0; idx < MenuScreen.scrollIndex; ++idx) {
                Sprite sp;
                (sp = GameCore.cs[MenuScreen.scrollTable[idx][1]]).b();
                sp.p = true;
            }
            ++MenuScreen.scrollIndex;
            // The top of engine().fX is set to the entry below it for engine().g() and then to 83.
            engine().fX[engine().fY] = engine().fX[engine().fY - 1];
            engine().g();
            engine().fX[engine().fY] = 83;
            // After the last entry cy.e_2 returns to 0, ey.i_2 is restored and engine().r() runs.
            if (MenuScreen.scrollIndex >= MenuScreen.scrollCount) {
                GameCore.cy.e_2 = 0;
                GameCore.cy.b();
                GameCore.cy.p = true;
                GameCore.ey.i_2 = MenuScreen.savedScroll;
                engine().r();
            }
        }
    }

    public static void resetPath() {
        MenuScreen.scrollCount = 0;
        MenuScreen.scrollIndex = 0;
    }

    public static void addPath(int x, int y) {
        MenuScreen.scrollTable[MenuScreen.scrollCount][0] = (short)x;
        MenuScreen.scrollTable[MenuScreen.scrollCount++][1] = (short)y;
    }

    public static void setPath(int idx, int x, int y) {
        MenuScreen.scrollTable[idx][0] = (short)x;
        MenuScreen.scrollTable[idx][1] = (short)y;
    }

    /**
     * Fills Sprite.r[slot] and Sprite.q[slot] with the same 16 ints, allocating each on first use.
     * Elements 3, 7 and 11 take paletteA[colA] and 9 and 13 take paletteB[colB], so colA must be 0
     * to 5 and colB 0 to 11.
     */
    public static void setPalette(int colA, int colB, int slot) {
        int idx = slot;
        if (Sprite.r[idx] == null) {
            Sprite.r[idx] = new int[16];
        }
        if (Sprite.q[idx] == null) {
            Sprite.q[idx] = new int[16];
        }
        Sprite.r[idx][0] = 1;
        Sprite.q[idx][0] = 1;
        Sprite.r[idx][1] = 0;
        Sprite.q[idx][1] = 0;
        Sprite.r[idx][2] = 2;
        Sprite.q[idx][2] = 2;
        Sprite.r[idx][3] = MenuScreen.paletteA[colA];
        Sprite.q[idx][3] = MenuScreen.paletteA[colA];
        Sprite.r[idx][4] = 100;
        Sprite.q[idx][4] = 100;
        Sprite.r[idx][5] = 16777215;
        Sprite.q[idx][5] = 16777215;
        Sprite.r[idx][6] = 2;
        Sprite.q[idx][6] = 2;
        Sprite.r[idx][7] = MenuScreen.paletteA[colA];
        Sprite.q[idx][7] = MenuScreen.paletteA[colA];
        Sprite.r[idx][8] = 40;
        Sprite.q[idx][8] = 40;
        Sprite.r[idx][9] = MenuScreen.paletteB[colB];
        Sprite.q[idx][9] = MenuScreen.paletteB[colB];
        Sprite.r[idx][10] = 30;
        Sprite.q[idx][10] = 30;
        Sprite.r[idx][11] = MenuScreen.paletteA[colA];
        Sprite.q[idx][11] = MenuScreen.paletteA[colA];
        Sprite.r[idx][12] = 2;
        Sprite.q[idx][12] = 2;
        Sprite.r[idx][13] = MenuScreen.paletteB[colB];
        Sprite.q[idx][13] = MenuScreen.paletteB[colB];
        Sprite.r[idx][14] = 1;
        Sprite.q[idx][14] = 1;
        Sprite.r[idx][15] = 0;
        Sprite.q[idx][15] = 0;
    }

    /**
     * Asking for the state already loaded skips loading and calls engine().v(text) at once.
     * Otherwise texts are loaded if needed, parameters are stored and loadingPos -1 makes the next
     * tickLoading build the queue.
     */
    public static void startLoad(int state, int text, int argA, int argB) {
        noTouchFrame = 0;
        if (state == currentState) {
            engine().v(text);
            return;
        }
        if (MenuScreen.texts == null) {
            MenuScreen.loadTexts();
        }
        MenuScreen.currentState = state;
        MenuScreen.loadingNext = text;
        MenuScreen.stateParams[0] = argA;
        MenuScreen.stateParams[1] = argB;
        MenuScreen.loadingPos = -1;
        MenuScreen.barAnim = 0;
        if (engine().b_2 <= 6) {
            GameCore.a();
        }
        engine().v(84);
    }

    /**
     * After a state 8 load GameCore.m and k run first. Loads state 2 with parameter 4096, which
     * matches every loadingTable entry whose column 2 includes that bit, ending in code 89.
     */
    public static void startGame() {
        if (MenuScreen.lastState == 8) {
            GameCore.m();
            GameCore.k();
        }
        MenuScreen.stageSignature = 0;
        GameCore.da = 0;
        GameCore.d();
        MenuScreen.startLoad(2, 89, 4096, -1);
    }

    /**
     * Same state 2 load without the cleanup, ending in code 52.
     */
    public static void startGameAlt() {
        MenuScreen.stageSignature = 0;
        GameCore.d();
        MenuScreen.startLoad(2, 52, 4096, -1);
    }

    /**
     * Loads state 8 with parameter 0 set to 1 << GameCore.ed[1] and parameter 1 to GameCore.ed[0];
     * localeIndex % 7 maps the value 7 to 0.
     */
    public static void startStage() {
        MenuScreen.bonusRow = null;
        MenuScreen.bonusActive = false;
        MenuScreen.localeSlot = MenuScreen.localeIndex % 7;
        GameCore.da = 0;
        int bit = 1 << GameCore.ed[1];
        int ed0 = GameCore.ed[0];
        MenuScreen.startLoad(8, GameCore.fl, bit, ed0);
    }

    // Ops flagged 0x10000000 are actors, 0x20000000 resets the actor lists, anything else is a resource id.
    private static void runLoadOp(int op) {
        if ((op & 268435456) != 0) {
            GameCore.n(op & 268435455);
            return;
        } else if ((op & 536870912) != 0) {
            GameCore.y = 0;
            GameCore.z = 0;
            GameCore.A = 0;
            GameCore.B = 0;
            GameCore.en = new Actor[6];
            GameCore.eo = new Actor[16];
            Actor.I = new Actor[24];
            Actor.J = new Actor[12];
            GameCore.q = null;
            GameCore.r = null;
            GameCore.s = null;
            GameCore.t = null;
            for (Actor bQ = GameCore.bQ; bQ != null && bQ.a_2 <= 15; bQ = bQ.b) {
                bQ.c.g_2 = null;
            }
            GameCore.bQ = null;
            GameCore.bR = null;
            Actor.z = null;
            Actor.A = null;
            Actor.B = null;
            return;
        } else {
            GameCore.d(op);
            return;
        }
    }

    /**
     * Splits loadingTable into queued steps and steps run now. An entry is queued when its column
     * 1 mask holds the currentState bit and either column 2 is -1 or shares a bit with parameter
     * 0, or column 3 is not -1 and equals parameter 1; every other entry goes through runLoadOp at
     * once.
     */
    private static void prepareLoading() {
        GameCore.f(-1, -1);
        GameCore.n();
        int total;
        MenuScreen.loadingSteps = new int[total = loadingTable.length / 4];
        int count = 0;
        System.out.println((new StringBuffer()).append("s_newLoadingState : ").append(MenuScreen.currentState).toString());
        // State 2 drops the grid Sprites and previews, so loadStage later finds previewA null and
        // releases nothing.
        if (MenuScreen.currentState == 2) {
            MenuScreen.slotSprites = null;
            MenuScreen.previewA = null;
            MenuScreen.previewB = null;
            MenuScreen.previewC = null;
            MenuScreen.previewD = null;
            MenuScreen.previewE = null;
        }
        for (int k = 0; k < total; ++k) {
            int code = loadingTable[k * 4];
            int mask = loadingTable[k * 4 + 1];
            int req1 = loadingTable[k * 4 + 2];
            int req2 = loadingTable[k * 4 + 3];
            if ((mask & MenuScreen.currentState) != 0) {
                int fit1 = (req1 == -1) ? 1 : 0;
                if ((req1 != -1 && (req1 & MenuScreen.stateParams[0]) == 0) == false) {
                    fit1 = 1;
                }
                int fit;
                // With startStage, ed[1] 0 and ed[0] 3: (108, 10, 4097, 0) is queued since 4097 &
                // 1 is 1; (105, 10, 4098, 1) runs now since neither test holds; (235, 10, 4104, 3)
                // is queued through column 3.
                if ((fit = fit1 | ((req2 == -1) ? 0 : 1) & ((MenuScreen.stateParams[1] == req2) ? 1 : 0)) != 0) {
                    MenuScreen.loadingSteps[count++] = code;
                    continue;
                }
                runLoadOp(code);
            } else {
                runLoadOp(code);
            }
        }
        // In state 8 with GameCore.cZ or bm 12, three more codes are queued after the table, the
        // last being flag 0x10000000 with id 103.
        if (MenuScreen.currentState == 8) {
            if (GameCore.cZ || GameCore.bm == 12) {
                MenuScreen.loadingSteps[count++] = 113;
                MenuScreen.loadingSteps[count++] = 233;
                MenuScreen.loadingSteps[count++] = 268435559;
            }
        }
        MenuScreen.loadingCount = count;
    }

    private static void gcAndYield() {
        System.gc();
        Thread.yield();
    }

    public static void onLoadingAbort() {
        GameCore.f(-1, -1);
        MenuScreen.splashState = 2;
        engine().a(true);
    }

    /**
     * Each call does one slice of loading and returns true only on the call that finishes. The
     * first call builds the queue; later calls wait for barAnim 5 and then run at most two steps.
     */
    public static boolean tickLoading() {
        if (MenuScreen.loadingPos != -1) {
            if (MenuScreen.barAnim < 5) {
                return false;
            }
            for (int pass = 0; pass < 2; ++pass) {
                int code;
                // Same flags as runLoadOp, but here an actor code goes to engine().m and a
                // 0x20000000 code runs e(id, k) for the count GameCore.l returns; GameCore.gq
                // holds the code being processed.
                if (((code = MenuScreen.loadingSteps[MenuScreen.loadingPos]) & 268435456) != 0) {
                    GameCore.gq = code;
                    int id = code & 268435455;
                    engine().m(id);
                    System.out.println((new StringBuffer()).append("RT_ACTOR_MASK").append(id).toString());
                } else if ((code & 536870912) != 0) {
                    GameCore.gq = code;
                    int id;
                    int count = GameCore.l(id = code & 268435455);
                    for (int k = 0; k < count; ++k) {
                        GameCore.e(id, k);
                    }
                } else {
                    GameCore.gq = code;
                    System.out.println((new StringBuffer()).append("startelse").append(code).toString());
                    GameCore.c(code);
                    GameCore.e(-1);
                    System.out.println((new StringBuffer()).append("else").append(code).toString());
                }
                ++MenuScreen.loadingPos;
                if (MenuScreen.loadingPos == MenuScreen.loadingCount) {
                    break;
                }
            }
        } else {
            prepareLoading();
            GameCore.e(-1);
            // With an empty queue, loadingPos 0 already equals loadingCount and this same call
            // finishes.
            MenuScreen.loadingPos = 0;
        }
        gcAndYield();
        System.out.println((new StringBuffer()).append("endloading").append(MenuScreen.loadingPos).toString());
        // In state 8 a pendingSound from the page selector comes first; otherwise cZ and modes 3
        // and 12 load stage 0, and mode 1 derives the stage from fx[br][4].
        if (MenuScreen.loadingPos == MenuScreen.loadingCount) {
            if (MenuScreen.currentState == 8) {
                if (MenuScreen.pendingSound != -1) {
                    MenuScreen.loadStage(MenuScreen.pendingSound);
                    MenuScreen.pendingSound = -1;
                } else if (GameCore.cZ || GameCore.bm == 3 || GameCore.bm == 12) {
                    MenuScreen.loadStage(0);
                } else if (GameCore.bm == 1) {
                    int half;
                    int target;
                    // Half of fx[br][4], moved up one at or past ed[0]: value 6 gives 3, and with
                    // ed[0] 2 the target becomes 4. This inverts firstSkillIndex's shift.
                    MenuScreen.loadStage(target = (half = GameCore.fx[GameCore.br][4] >> 1) < GameCore.ed[0] ? half : half + 1);
                }
            }
            // textsReady, the engine().x call and lastState are set only here, at the end of a
            // load.
            MenuScreen.textsReady = true;
            engine().x(MenuScreen.loadingNext);
            MenuScreen.lastState = MenuScreen.currentState;
            engine().ge = false;
            return true;
        }
        return false;
    }

    /**
     * A three-line bar at y 247 to 249 up to right, with a lighter tip over the last four pixels
     * and a dark gap from right - 40 to right - 26.
     */
    private static void drawProgressBar(Graphics g, int right) {
        g.setClip(0, 0, 240, 298);
        g.setColor(11315362);
        g.drawLine(0, 247, right, 247);
        g.drawLine(0, 249, right, 249);
        g.setColor(16512493);
        g.drawLine(0, 248, right, 248);
        g.setColor(14069963);
        g.drawLine(right - 4, 248, right, 248);
        g.setColor(0);
        g.drawLine(right - 40, 248, right - 26, 248);
    }

    /**
     * Per call: runs the opening bar while barAnim is below 9, then draws two images placed by
     * progress and the percentage text.
     */
    public static void drawLoadingBar(Graphics g) {
        Graphics gfx = g;
        if (MenuScreen.barAnim < MenuScreen.barWidths.length) {
            MenuScreen.drawProgressBar(g, MenuScreen.barWidths[MenuScreen.barAnim]);
            ++MenuScreen.barAnim;
        }
        int done;
        // Both values scale loadingPos over loadingCount - 1: with 51 steps and position 25,
        // percent is 50 and barX 100. At 98 or more both snap to 100 and 200.
        int percent = ((done = (MenuScreen.loadingPos > 0) ? MenuScreen.loadingPos : 0) * 100) / (MenuScreen.loadingCount - 1);
        int barX = (done * 200) / (MenuScreen.loadingCount - 1);
        if (percent >= 98) {
            barX = 200;
            percent = 100;
        }
        if (MenuScreen.barLeft == null) {
            GameCore.c(219);
            GameCore.c(263);
            GameCore.e(-1);
            MenuScreen.barLeft = GameCore.b(263);
            MenuScreen.barRight = GameCore.b(219);
        }
        gfx.setClip(0, 0, 240, 298);
        // The left image stops at x 88 and the right one starts no earlier than 108.
        gfx.drawImage(MenuScreen.barLeft, Math.min(40 + barX, 88), 238, 0);
        gfx.drawImage(MenuScreen.barRight, Math.max(40 + barX, 108), 238, 0);
        System.out.println((new StringBuffer()).append("iPercent").append(percent).toString());
        // Width is measured on a sample ending in "800%", wider than any real percentage, so the
        // label stays put while digits change and the number is right-aligned within that width.
        if (MenuScreen.textsReady) {
            String loadText;
            int textW = GameCore.c(loadText = (new StringBuffer()).append(getText(0x19D)).append("...800%").toString());
            GameCore.c(gfx, (new StringBuffer()).append(getText(0x19D)).append("...").toString(), 240 - textW >> 1, 264, 0);
            String pctText;
            int pctX = ((240 - textW) >> 1) + textW - GameCore.c(pctText = (new StringBuffer()).append("").append(percent).append("%").toString());
            GameCore.c(gfx, pctText, pctX, 264, 0);
            return;
        } else {
            gfx.setColor(16777215);
            String measure = (new StringBuffer()).append(getText(0x19D)).append("...800%").toString();
            int stringWidth = gfx.getFont().stringWidth(measure);
            gfx.drawString((new StringBuffer()).append(getText(0x19D)).append("...").toString(), 240 - stringWidth >> 1, 264, 0);
            String pctText2 = (new StringBuffer()).append("").append(percent).append("%").toString();
            gfx.drawString(pctText2, ((240 - stringWidth) >> 1) + stringWidth - gfx.getFont().stringWidth(pctText2), 264, 0);
            return;
        }
    }

    /**
     * Builds four text Sprites in GameCore.cs: a heading, two at x -1000 and the page name; fU is
     * created only when missing. scrollPage(0) then syncs pageIndex, signatures and the second
     * GameCore.f argument.
     */
    public static void openLoadingScreen() {
        engine().a(true);
        MenuScreen.menuOpen = true;
        GameCore.cm.b();
        GameCore.cs[0] = GameCore.d(getText(0x104));
        GameCore.cs[0].a(120, 7);
        GameCore.cs[0].j = 1;
        GameCore.cs[1] = GameCore.d(getText(0x105));
        GameCore.cs[1].a(-1000, 55);
        GameCore.cs[2] = GameCore.d(getText(0x106));
        GameCore.cs[2].a(-1000, 232);
        GameCore.cs[3] = GameCore.d(getText(0x107 + MenuScreen.pageCursor));
        GameCore.cs[3].a(100, 39);
        for (int idx = 0; idx < 4; ++idx) {
            GameCore.cs[idx].d = 39;
            GameCore.cs[idx].o = true;
            GameCore.cs[idx].b();
        }
        if (GameCore.fU == null) {
            GameCore.fU = new Sprite(102, 147, -1, 0, false, 0);
            GameCore.fU.o = false;
            GameCore.fU.a(7);
            GameCore.fU.a(120, 250);
            GameCore.fU.b();
        }
        MenuScreen.scrollPage(0);
        MenuScreen.flashing = false;
    }

    /**
     * Moves the cursor by delta with wrap-around and recomputes pageIndex as the last row whose
     * column 3 is at most GameCore.f(GameCore.dh) - 1; the loop stops at the first row that fails.
     * For a limit of 5, rows 0 to 2 (0, 2, 4) pass and pageIndex is 2.
     */
    private static void scrollPage(int delta) {
        int prevCursor = MenuScreen.pageCursor;
        MenuScreen.pageCursor += delta;
        int maxPage = GameCore.f(GameCore.dh);
        MenuScreen.pageIndex = 0;
        for (int idx = 0; idx < 8 && maxPage - 1 >= MenuScreen.pageTable[idx * 4 + 3]; ++idx) {
            MenuScreen.pageIndex = idx;
        }
        // Adding 8 before % turns -1 into 7.
        MenuScreen.pageCursor = (MenuScreen.pageCursor + 8) % 8;
        MenuScreen.stageSignature = MenuScreen.pageTable[MenuScreen.pageCursor * 4];
        MenuScreen.stageSignature2 = MenuScreen.pageTable[MenuScreen.pageCursor * 4 + 1];
        // Pages beyond pageIndex get -1, the same limit onStartKey's confirm applies.
        GameCore.f(426, (MenuScreen.pageCursor <= MenuScreen.pageIndex) ? 427 : -1);
        // The text is replaced only when the cursor moved.
        if (prevCursor == MenuScreen.pageCursor) {
            return;
        }
        GameCore.a(GameCore.cs[3], getText(0x107 + MenuScreen.pageCursor));
        GameCore.cs[3].p = true;
        GameCore.cm.p = true;
    }

    /**
     * fU is set back to null so openLoadingScreen creates it again next time.
     */
    public static void closeStartMenu() {
        MenuScreen.menuOpen = false;
        for (int idx = 0; idx < 4; ++idx) {
            GameCore.cs[idx].o = false;
            GameCore.cs[idx].c();
            GameCore.b(GameCore.cs[idx]);
        }
        GameCore.cm.c();
        GameCore.fU.c();
        GameCore.fU = null;
    }

    /**
     * While flashing, input is ignored and after 17 calls code 36 is passed. Otherwise touch
     * columns 0-80, 80-154 and 154-240 feed GameCore.A(4), A(1) and A(5) unless GameCore.gC is
     * set.
     */
    public static void onStartKey(boolean pressed) {
        if (MenuScreen.flashing) {
            GameCore.cs[3].p = true;
            GameCore.cm.p = true;
            ++MenuScreen.flashTimer;
            if (MenuScreen.flashTimer > 16) {
                engine().x(36);
                MenuScreen.flashing = false;
            }
            return;
        }
        if (pressed) {
            if (!GameCore.gC) {
                if (GameCore.a(0, 0, 80, 282)) {
                    GameCore.A(4);
                } else if (GameCore.a(154, 0, 86, 282)) {
                    GameCore.A(5);
                } else if (GameCore.a(80, 0, 74, 282)) {
                    GameCore.A(1);
                } else {
                    GameCore.A(-1);
                }
            }
            // Confirm works only on pages up to pageIndex and stores the row's column 3 in
            // pendingSound, which tickLoading later hands to loadStage.
            if ((hasFlag(GameCore.fv[6]) || GameCore.C(1)) && MenuScreen.pageIndex >= MenuScreen.pageCursor) {
                engine().a(16, 1);
                MenuScreen.flashing = true;
                MenuScreen.flashTimer = 0;
                MenuScreen.pendingSound = MenuScreen.pageTable[MenuScreen.pageCursor * 4 + 3];
                GameCore.fU.c();
            }
            // The fv[7] bit drops the pending choice before passing 32.
            if (hasFlag(GameCore.fv[7])) {
                MenuScreen.pendingSound = -1;
                GameCore.j();
                engine().x(32);
                return;
            }
            int dir = 0;
            if (hasFlag(GameCore.fv[4]) || GameCore.C(4)) {
                dir = -1;
            }
            if (hasFlag(GameCore.fv[5]) || GameCore.C(5)) {
                dir = 1;
            }
            MenuScreen.scrollPage(dir);
            return;
        } else {
            return;
        }
    }

    /**
     * Text 0x107 + slot is the table the page selector uses; stage indices up to 7 map two per
     * slot (5 gives 2) and higher ones subtract 4 (9 gives 5).
     */
    public static void openDialog() {
        GameCore.a();
        engine().a(true);
        MenuScreen.menuOpen = true;
        GameCore.cm.b();
        int slot = (MenuScreen.stageIndex <= 7) ? MenuScreen.stageIndex / 2 : MenuScreen.stageIndex - 4;
        GameCore.cs[0] = GameCore.d(getText(0x107 + slot));
        GameCore.cs[0].a(100, 39);
        GameCore.cs[0].d = 39;
        GameCore.cs[0].o = true;
        GameCore.cs[0].b();
        MenuScreen.tickCount = 0;
        GameCore.f(-1, 430);
    }

    public static void closeDialog() {
        MenuScreen.menuOpen = false;
        GameCore.cm.c();
        GameCore.cs[0].o = false;
        GameCore.cs[0].c();
        GameCore.b(GameCore.cs[0]);
    }

    /**
     * Counts presses; after 48, on the fv[6] bit or when GameCore.t() is true it passes 16,1 to
     * engine().a and then 60 to engine().x.
     */
    public static void onDialogKey(boolean pressed) {
        if (pressed) {
            ++MenuScreen.tickCount;
            if (MenuScreen.tickCount > 48 || hasFlag(GameCore.fv[6]) || GameCore.t()) {
                engine().a(16, 1);
                engine().x(60);
                return;
            }
        }
    }

    /**
     * Passes a pending GameCore.gr to engine().a once and resets it to -1, then acts only when the
     * code at the top of engine().fX differs from prevState.
     */
    public static void onStateChange(int state) {
        if (engine() == null) {
            return;
        }
        if (GameCore.gr != -1) {
            engine().a(GameCore.gr, 1);
            GameCore.gr = -1;
        }
        int current;
        boolean changed;
        if ((changed = ((current = engine().fX[engine().fY]) != MenuScreen.prevState)) == false) {
            return;
        }
        // Code 89 reached from 84 and code 89 while SoundPlayer.currentSound is not 3 lead to
        // different calls.
        if (89 == current && MenuScreen.prevState == 84) {
            System.out.println((new StringBuffer()).append("GameMidlet.Instance_Game.SoundPlay(SOUNDDEFINES_DEF.kMusicTitle , true , 1)                   s_prevGameState : ").append(MenuScreen.prevState).toString());
            GloftMDPL.b.a(3, 1);
        } else if (89 == current && SoundPlayer.currentSound != 3) {
            System.out.println((new StringBuffer()).append("GameMidlet.Instance_Game.SoundPlay(SOUNDDEFINES_DEF.kMusicTitle , true , 1)                   s_prevGameState : ").append(MenuScreen.prevState).toString());
            GameCore.a();
        }
        if (state == 0) {
            if (52 == current || (engine().aq == 2 && 66 == current)) {
                GloftMDPL.b.a(6, 1);
            }
            if (63 == current) {
                GloftMDPL.b.a(5, 1);
            }
        }
        MenuScreen.prevState = current;
    }

    /**
     * Loads the table for localeIndex; a localeIndex of 7 is first set to 0 and followed by
     * GameCore.e(). Exceptions from loadLocale are printed and leave texts as they were.
     */
    public static void loadTexts() {
        engine().f();
        try {
            if (MenuScreen.localeIndex == 7) {
                MenuScreen.localeIndex = 0;
                GameCore.e();
            }
            if (MenuScreen.localeIndex == 7) {
                // Matches the first two letters of microedition.locale, upper-cased, against
                // localeCodes; with no match it loads block 0 and keeps 7.
                String property = System.getProperty("microedition.locale");
                int idx = 0;
                if (property != null && property.length() >= 2) {
                    String lang = property.substring(0, 2).toUpperCase();
                    for (byte code = 0; code < MenuScreen.localeCodes.length; ++code) {
                        if (lang.equals(MenuScreen.localeCodes[code])) {
                            byte sel = code;
                            loadLocale(code);
                            MenuScreen.localeIndex = sel;
                            GameCore.e();
                            return;
                        }
                    }
                }
                loadLocale(0);
                MenuScreen.localeIndex = 7;
            } else {
                loadLocale(MenuScreen.localeIndex);
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Out-of-range ids give null; texts must already be loaded.
     */
    public static String getText(int id) {
        if (id >= 0 && id < MenuScreen.texts.length) {
            return MenuScreen.texts[id];
        }
        return null;
    }

    /**
     * Returns at once when the requested block is already loaded. The file holds one leading byte
     * and the string count, then one block per locale prefixed by its length; earlier blocks are
     * skipped by that length, and each string is a length-prefixed run of bytes decoded as
     * ISO-8859-1.
     */
    private static void loadLocale(int index) throws Exception {
        if (index == MenuScreen.localeIndex && null != MenuScreen.texts) {
            return;
        } else {
            String path = "/text.bin";
            // path.getClass() is String.class, and a path starting with / resolves from the
            // resource root.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            try {
                stream.readByte();
                int count = stream.readUnsignedShort();
                for (int idx = 0; idx < index; ++idx) {
                    stream.skip(stream.readUnsignedShort());
                }
                stream.readUnsignedShort();
                MenuScreen.texts = new String[count];
                for (int idx = 0; idx < count; ++idx) {
                    int len;
                    byte[] bytes = new byte[len = stream.readUnsignedShort()];
                    stream.read(bytes);
                    MenuScreen.texts[idx] = new String(bytes, "ISO-8859-1");
                }
                // localeIndex changes only after every string was read; the finally block closes
                // the stream on success and on failure.
                MenuScreen.localeIndex = index;
            } finally {
                stream.close();
            }
            return;
        }
    }

    /**
     * With wantsExit set the list is a seven-row splash from text 0x1E0; otherwise GameCore.a is
     * called twice with 8 and 480 and GameCore.cv is set to 7. Either way GameCore.cx restarts at
     * 0.
     */
    public static void openSettings() {
        int flag;
        GameCore.f(flag = (MenuScreen.wantsExit ? 426 : -1), 427);
        if (MenuScreen.wantsExit) {
            MenuScreen.setSplashText(0x1E7, 0x1E0, 7, 0, 0);
        } else {
            GameCore.ct = 1026;
            GameCore.ey.o = true;
            GameCore.a(8, 480, true, true);
            GameCore.a(8, 480, true, true, -1);
            GameCore.cv = 7;
        }
        engine().a(true);
        GameCore.cx = 0;
    }

    /**
     * Confirm loads block GameCore.cx, ignoring failures, then passes 91 and clears wantsExit if
     * it was set, or passes 1; the fv[7] bit passes 91 and clears wantsExit.
     */
    public static void onSettingsKey(boolean pressed) {
        engine().a(false, false);
        if (pressed) {
            if (hasFlag(GameCore.fv[6]) || GameCore.gF == 1) {
                try {
                    engine().a(16, 1);
                    loadLocale(GameCore.cx);
                    MenuScreen.localeIndex = GameCore.cx;
                    GameCore.e();
                } catch (Exception ex) {
                }
                if (MenuScreen.wantsExit) {
                    engine().x(91);
                    MenuScreen.wantsExit = false;
                } else {
                    engine().x(1);
                }
            }
            if (hasFlag(GameCore.fv[7])) {
                engine().x(91);
                MenuScreen.wantsExit = false;
            }
        }
    }

    /**
     * After a state 8 load, GameCore.l and p follow GameCore.h.
     */
    public static void resumeGame() {
        GameCore.h();
        if (MenuScreen.lastState == 8) {
            GameCore.l();
            GameCore.p();
        }
    }

    /**
     * Copies GameCore.gz and gA into SaveStore.w and x and resets them to -1; a nonzero
     * SaveStore.b() overrides the code derived from GameCore.gs, and startGame runs only when
     * SaveStore.a accepts the code.
     */
    public static void handleRestore() {
        SaveStore.a(GameCore.gi);
        SaveStore.w = GameCore.gz;
        SaveStore.x = GameCore.gA;
        GameCore.gz = -1;
        GameCore.gA = -1;
        int pendingCode = SaveStore.b();
        int keyCode = SaveStore.b(GameCore.gs);
        if (pendingCode != 0) {
            keyCode = pendingCode;
        }
        if (SaveStore.a(keyCode)) {
            MenuScreen.startGame();
        }
        GameCore.gs = 0;
    }

    public static void saveGame() {
        SaveStore.a();
    }

    /**
     * When SaveStore.z is false, drops the seventh menu pair (0xD4, action 8): elements 0 to 11
     * are kept and 14 to 23 move down to 12. The fixed offsets assume the full 12-pair table.
     */
    public static void trimRecords() {
        SaveStore.a(GloftMDPL.a);
        if (SaveStore.z) {
            return;
        } else {
            int half;
            int[] trimmed = new int[(half = MenuScreen.menuEntries.length >> 1) - 1 << 1];
            System.arraycopy(MenuScreen.menuEntries, 0, trimmed, 0, 12);
            System.arraycopy(MenuScreen.menuEntries, 14, trimmed, 12, 10);
            MenuScreen.menuEntries = trimmed;
            return;
        }
    }

    /**
     * Prepares the main menu. The first entry's text is 0x223 when GameCore.q holds for all three
     * slots checked in order, else 0x222; the loop stops at the first slot that fails.
     */
    public static void openMenuCore() {
        MenuScreen.continueFlag = false;
        boolean allDone = true;
        for (int idx = 0; idx < 3; ++idx) {
            engine().r(idx);
            if (!GameCore.q(idx)) {
                allDone = false;
                break;
            }
        }
        MenuScreen.menuEntries[0] = allDone ? 0x223 : 0x222;
        GameCore.bv = 1;
        GameCore.n = -1L;
        GameCore.i_2 = GameCore.j;
        // Clears GameCore.h, g_2 and k, so hasFlag starts from zero.
        GameCore.h = 0;
        GameCore.g_2 = 0;
        GameCore.k = 0;
        GameCore.h ^= GameCore.h;
        GameCore.h &= ~GameCore.fv[6];
        GameCore.dx = 0;
        Sprite.a(0, 0, GameCore.dx);
        GameCore.u(GameCore.eH);
        GameCore.aC = false;
        GameCore.bB = false;
        MenuScreen.menuLineH = Sprite2.cache[35].colors[2] & 255;
        if (MenuScreen.menuLabels == null) {
            MenuScreen.menuLabels = new Sprite[6];
            for (int idx = 0; idx < 6; ++idx) {
                MenuScreen.menuLabels[idx] = GameCore.d((String)null);
                MenuScreen.menuLabels[idx].a(39, 0, 0, -99, -99, 1, 6, 2, false);
            }
        }
        GameCore.cA = new Sprite();
        GameCore.cA.a(82, 0, 0, -99, -99, -99, 6, 2, false);
        // cE becomes the touch rectangle (30, 165, 190, 89) that onMenuKey tests; cL and cK sit
        // just above it and at its bottom.
        GameCore.cE[0] = 30;
        GameCore.cE[1] = 165;
        GameCore.cE[2] = 190;
        GameCore.cE[3] = 89;
        GameCore.cA.b();
        GameCore.cL.a(120, GameCore.cE[1] - 4);
        GameCore.cL.a = 7;
        GameCore.cK.a(120, GameCore.cE[1] + GameCore.cE[3]);
        GameCore.cK.a = 7;
        MenuScreen.menuCursor = new Sprite(123, 142, -1, 0, false, 0);
        MenuScreen.menuCursor.b = 2;
        MenuScreen.menuCursor.a = 9;
        MenuScreen.menuCursor.a(0);
        if (!MenuScreen.skipCursorBlink) {
            MenuScreen.menuCursor.b();
        }
        GameCore.q();
        GameCore.a(GameCore.bN, 16384, 0);
        MenuScreen.layoutMenu();
        MenuScreen.wobblePhase = 0;
        GameCore.eE = true;
        GameCore.f(-1, 427);
        engine().g();
        // With a save slot loaded, its row is read back through engine().r and GameCore.s.
        if (MenuScreen.loadDepth > 0) {
            engine().r(MenuScreen.loadDepth - 1);
            GameCore.s(MenuScreen.loadDepth - 1);
        }
    }

    /**
     * Lays out five labels for rows -2 to 2 around menuPos, wrapping the index with + count; the
     * centre row sits at y 201 + offsetY and the others 17 apart.
     */
    private static void layoutMenu() {
        if (MenuScreen.menuCursor != null) {
            MenuScreen.menuCursor.c();
        }
        int count = MenuScreen.menuEntries.length >> 1;
        int offsetY = 17 - MenuScreen.menuLineH >> 1;
        for (int slot = -2; slot <= 2; ++slot) {
            int idx = (MenuScreen.menuPos + slot + count) % count;
            int code = MenuScreen.menuEntries[idx * 2];
            GameCore.a(MenuScreen.menuLabels[slot + 2], getText(code));
            int y = 201 + slot * 17 + offsetY;
            MenuScreen.menuLabels[slot + 2].a(120, y);
            MenuScreen.menuLabels[slot + 2].k = 0;
            // The entry with text 0xD4 gets k = 2 and menuCursor at x 190 beside it.
            if (code == 0xD4) {
                MenuScreen.menuLabels[slot + 2].k = 2;
                MenuScreen.menuCursor.a(190, y + 5);
                if (!MenuScreen.skipCursorBlink && MenuScreen.menuCursor != null) {
                    MenuScreen.menuCursor.b();
                }
            }
            MenuScreen.menuLabels[slot + 2].b();
        }
        // Label 5 is the spare used for the incoming entry during a scroll; it gets c() here.
        MenuScreen.menuLabels[5].c();
        GameCore.cz.b();
        GameCore.c(getText(MenuScreen.menuEntries[MenuScreen.menuPos * 2]));
        GameCore.cL.b();
        GameCore.cK.b();
    }

    /**
     * After a fresh layout, places the spare label three rows away on the side the list moves in
     * from, then starts a four-pixel scroll.
     */
    private static void scrollMenu(boolean forward) {
        int count = MenuScreen.menuEntries.length >> 1;
        int offsetY = 17 - MenuScreen.menuLineH >> 1;
        if (MenuScreen.menuCursor != null) {
            MenuScreen.menuCursor.c();
        }
        layoutMenu();
        int dir = forward ? 3 : -3;
        int idx = (MenuScreen.menuPos + dir + count) % count;
        int code = MenuScreen.menuEntries[idx * 2];
        GameCore.a(MenuScreen.menuLabels[5], getText(code));
        int y = 201 + dir * 17 + offsetY;
        MenuScreen.menuLabels[5].a(120, y);
        MenuScreen.menuLabels[5].k = 0;
        if (code == 0xD4) {
            MenuScreen.menuLabels[5].k = 2;
            MenuScreen.menuCursor.a(190, y + 5);
            if (!MenuScreen.skipCursorBlink && MenuScreen.menuCursor != null) {
                MenuScreen.menuCursor.b();
            }
        }
        MenuScreen.menuLabels[5].b();
        MenuScreen.menuOffset = 0;
        MenuScreen.menuDown = forward;
        MenuScreen.menuSpeed = 4;
    }

    /**
     * Moves all six labels and the cursor by menuSpeed, negative when scrolling forward; when the
     * next step would pass 17 pixels, menuPos jumps to menuTarget and everything is laid out
     * again. At speed 4 that is four moves and a snap on the fifth call.
     */
    private static void animateMenu() {
        int step = MenuScreen.menuDown ? -MenuScreen.menuSpeed : MenuScreen.menuSpeed;
        if (MenuScreen.menuSpeed < 0) {
            MenuScreen.menuSpeed = 1;
        }
        int dist;
        if ((dist = Math.abs(MenuScreen.menuOffset + step)) > 17) {
            MenuScreen.menuPos = MenuScreen.menuTarget;
            MenuScreen.layoutMenu();
        } else {
            for (int idx = 0; idx < 6; ++idx) {
                MenuScreen.menuLabels[idx].f_2 = MenuScreen.menuLabels[idx].f_2 + step;
            }
            MenuScreen.menuCursor.f_2 = MenuScreen.menuCursor.f_2 + step;
            MenuScreen.menuOffset += step;
        }
        if (MenuScreen.menuOffset >= 17) {
            MenuScreen.menuPos = MenuScreen.menuTarget;
            MenuScreen.layoutMenu();
        }
    }

    /**
     * Confirm runs over several calls: call 0 puts cz at 40, call 1 passes 16,1 to engine().a and
     * centres cz, later calls push the centre label 32 right until its x exceeds 264 plus its
     * width. A 100-wide label from 120 needs eight pushes, so the action is dispatched on the
     * tenth call.
     */
    private static void finishScroll() {
        int labelW = GameCore.c(getText(MenuScreen.menuEntries[MenuScreen.menuPos * 2]));
        if (MenuScreen.menuCursor != null) {
            MenuScreen.menuCursor.c();
            MenuScreen.menuCursor = null;
        }
        if (MenuScreen.slideStep == 0) {
            GameCore.cz.e_2 = 40;
        }
        if (MenuScreen.slideStep == 1) {
            engine().a(16, 1);
            GameCore.cz.e_2 = 240 - labelW >> 1;
        }
        if (MenuScreen.slideStep > 1) {
            MenuScreen.menuLabels[2].e_2 = MenuScreen.menuLabels[2].e_2 + 32;
        }
        if (MenuScreen.menuLabels[2].e_2 - labelW > 264) {
            MenuScreen.sliding = false;
        }
        // Actions 1 and 5 fall through to the shared tail that resets GameCore fields and passes
        // 53; action 4 restores or resets the masks and picks 79 or 77 by countFree; the others
        // leave with their own codes.
        if (!MenuScreen.sliding) {
            GameCore.bm = MenuScreen.menuEntries[MenuScreen.menuPos * 2 + 1];
            GameCore.bp = GameCore.bm;
            switch(GameCore.bm) {
                case 0: {
                    GameCore.de = true;
                    GameCore.b(true, true);
                    MenuScreen.startStage();
                    return;
                }
                case 1: {
                    break;
                }
                case 2:
                case 12: {
                    MenuScreen.clearMenuLabels();
                    engine().w(38);
                    return;
                }
                case 3: {
                    MenuScreen.clearMenuLabels();
                    engine().w(81);
                    return;
                }
                case 4: {
                    if (MenuScreen.loadDepth > 0) {
                        engine().r(MenuScreen.loadDepth - 1);
                        GameCore.s(MenuScreen.loadDepth - 1);
                    } else {
                        MenuScreen.unlockMask = 1;
                        MenuScreen.equipMask = 1;
                    }
                    MenuScreen.continueFlag = true;
                    if (countFree() <= 0) {
                        engine().x(79);
                        MenuScreen.slideStep++;
                        return;
                    }
                    engine().x(77);
                    MenuScreen.slideStep++;
                    return;
                }
                case 5: {
                    MenuScreen.continueFlag = true;
                    break;
                }
                case 6: {
                    MenuScreen.startGameAlt();
                    return;
                }
                case 7: {
                    MenuScreen.clearMenuLabels();
                    engine().x(91);
                    return;
                }
                case 8: {
                    if (MenuScreen.menuCursor != null) {
                        MenuScreen.menuCursor.c();
                        MenuScreen.menuCursor = null;
                    }
                    MenuScreen.clearMenuLabels();
                    MenuScreen.skipCursorBlink = true;
                    GameCore.e();
                    engine().w(88);
                    return;
                }
                case 9: {
                    MenuScreen.clearMenuLabels();
                    engine().w(29);
                    return;
                }
                case 10: {
                    MenuScreen.clearMenuLabels();
                    engine().aq = 2;
                    GameCore.eL = false;
                    engine().w(93);
                    return;
                }
                case 11: {
                    MenuScreen.clearMenuLabels();
                    GameCore.bo = 232;
                    engine().w(28);
                    return;
                }
                default: {
                    MenuScreen.slideStep++;
                    return;
                }
            }
            GameCore.bl = 1;
            GameCore.dE = false;
            GameCore.dx = 0;
            GameCore.dw[0] = "";
            GameCore.dw[1] = "";
            GameCore.dv[0] = -1;
            GameCore.dv[1] = 0;
            GameCore.fl = 53;
            engine().x(53);
            return;
        } else {
            MenuScreen.slideStep++;
            return;
        }
    }

    /**
     * Labels wider than 190 swing horizontally: x = 120 + (wave * extra) >> 14. A 250-wide text
     * (extra 60) with a wave of 8192 sits at 150.
     */
    private static void updateLabels() {
        int wave = GameCore.j(MenuScreen.wobblePhase);
        for (int idx = 0; idx < 6; ++idx) {
            String text;
            if ((text = GameCore.a(MenuScreen.menuLabels[idx])) != null) {
                int textW;
                int extra = (textW = GameCore.c(text)) - 190;
                MenuScreen.menuLabels[idx].e_2 = 120;
                if (extra > 0) {
                    MenuScreen.menuLabels[idx].e_2 = 120 + ((wave * extra) >> 14);
                }
            }
        }
    }

    /**
     * Builds the menu on first call. While sliding only finishScroll runs, while a row scroll is
     * under way only the animation runs, and otherwise input is read.
     */
    public static void onMenuKey(boolean pressed) {
        if (MenuScreen.menuLabels == null) {
            MenuScreen.openMenuCore();
        }
        if (MenuScreen.sliding) {
            MenuScreen.finishScroll();
            return;
        }
        int count = MenuScreen.menuEntries.length >> 1;
        MenuScreen.wobblePhase += 6;
        if (MenuScreen.wobblePhase > 256) {
            MenuScreen.wobblePhase -= 256;
        }
        int wob = GameCore.j(MenuScreen.wobblePhase);
        // cz x is 40 plus (wob * 13) >> 14; a wob of 16384 would give 53.
        int bob = (wob * 13) >> 14;
        GameCore.cz.e_2 = 40 + bob;
        if (MenuScreen.menuTarget != MenuScreen.menuPos) {
            MenuScreen.animateMenu();
            MenuScreen.updateLabels();
            return;
        }
        if (pressed) {
            if (GameCore.a(GameCore.cE[0], GameCore.cE[1], GameCore.cE[2], GameCore.cE[3])) {
                int row;
                int slotSel;
                int delta;
                // Touch rows are 17 pixels from y 167 with row 2 the centre: a touch there calls
                // GameCore.A(1), others shift the target by row - 2.
                if ((delta = (slotSel = (row = GameCore.gw - 167) / 17) - 2) == 0) {
                    GameCore.A(1);
                } else {
                    MenuScreen.menuTarget += delta;
                }
                System.out.println((new StringBuffer()).append("ddiiiiff").append(delta).append("   ").append(MenuScreen.menuTarget).append("   ").toString());
            }
            if (hasFlag(GameCore.fv[2]) || GameCore.b(true)) {
                MenuScreen.menuTarget = MenuScreen.menuPos - 1;
            }
            if (hasFlag(GameCore.fv[3]) || GameCore.c(true)) {
                MenuScreen.menuTarget = MenuScreen.menuPos + 1;
            }
            // The animation covers one row toward the target, then menuTarget is wrapped into
            // range; animateMenu jumps menuPos straight to it, so a touch two rows away lands in
            // one move.
            if (MenuScreen.menuTarget != MenuScreen.menuPos) {
                MenuScreen.scrollMenu(MenuScreen.menuTarget > MenuScreen.menuPos);
                MenuScreen.menuTarget = (MenuScreen.menuTarget + count) % count;
            }
            if (hasFlag(GameCore.fv[6]) || GameCore.gF == 1) {
                engine().a(16, 1);
                MenuScreen.slideStep = 0;
                MenuScreen.sliding = true;
            }
        }
        MenuScreen.updateLabels();
    }

    /**
     * Calls c() on the cursor, labels, cA, cz, cL and cK; cL and cK are used without a null check.
     */
    private static void clearMenuLabels() {
        if (MenuScreen.menuCursor != null) {
            MenuScreen.menuCursor.c();
            MenuScreen.menuCursor = null;
        }
        if (MenuScreen.menuLabels != null) {
            for (int idx = 0; idx < 6; ++idx) {
                MenuScreen.menuLabels[idx].c();
                GameCore.b(MenuScreen.menuLabels[idx]);
                MenuScreen.menuLabels[idx] = null;
            }
        }
        MenuScreen.menuLabels = null;
        if (GameCore.cA != null) {
            GameCore.cA.c();
            GameCore.cA = null;
        }
        if (GameCore.cz != null) {
            GameCore.cz.c();
            GameCore.cz = null;
        }
        GameCore.cL.c();
        GameCore.cK.c();
    }

    public static void closeMenu() {
        MenuScreen.clearMenuLabels();
        GameCore.eE = false;
    }

    /**
     * Picks row i modulo the table size and rewinds to its first record; i must not be negative,
     * since % keeps the sign.
     */
    public static void setBonusTable(int i) {
        MenuScreen.bonusPos = 0;
        int length = MenuScreen.bonusTable.length;
        MenuScreen.bonusRow = MenuScreen.bonusTable[i % length];
    }

    /**
     * Moves to the next six-int record and reports whether it exists.
     */
    public static boolean nextBonusEntry() {
        MenuScreen.bonusPos += 6;
        if (MenuScreen.bonusPos < MenuScreen.bonusRow.length) {
            return true;
        }
        return false;
    }

    /**
     * Reads field offset 0 to 5 of the current record.
     */
    public static int bonusValue(int offset) {
        return MenuScreen.bonusRow[MenuScreen.bonusPos + offset];
    }

    /**
     * True when value lies between from and to inclusive in either order: (10, 2, 5) passes
     * because both differences are negative.
     */
    public static boolean inRange(int from, int to, int value) {
        if (to - value >= 0 && value - from >= 0 || to - value <= 0 && value - from <= 0) {
            return true;
        }
        return false;
    }

    /**
     * GameCore.dj bits pick sections: 8 draws the hint texts and text 462, 1 draws the saved slot
     * and last item, 4 draws the skill Sprite and image.
     */
    public static void drawHud(Graphics g) {
        if ((GameCore.dj & 8) != 0) {
            int hint = MenuScreen.hintIndex;
            GameCore.c(g, getText(458), 24, 37, 0);
            GameCore.c(g, getText(290 + hint), 44, 56, 2);
        }
        if ((GameCore.dj & 1) != 0) {
            GameCore.c(g, getText(459), 24, 74, 0);
            // A temporary Sprite is created and dropped on each call just to draw two indices.
            MenuScreen.tipSprite = new Sprite(99, 144, -1, 0, false, 0);
            MenuScreen.tipSprite.a(0 + MenuScreen.savedSlot, 120, 101, g);
            MenuScreen.tipSprite.a(6 + MenuScreen.lastEquip, 120, 101, g);
            MenuScreen.tipSprite = null;
        }
        if ((GameCore.dj & 4) != 0) {
            // Bit 4 loads what it draws and releases it in the same call: the image id goes
            // through GameCore.c and e(-1) before drawing and GameCore.d and e(-1) after, and
            // unloadSprite releases the skill Sprite.
            int skillIdx = GameCore.g(GameCore.dh);
            GameCore.c(g, getText(461), 24, 135, 0);
            GameCore.o(skillIdx);
            GameCore.cd[skillIdx].a(4, 170, 193, g);
            int imgId;
            GameCore.c(imgId = Sprite.u[skillIdx * 2 + 1]);
            GameCore.e(-1);
            g.setClip(0, 0, 240, 298);
            g.drawImage(GameCore.b(imgId), 44, 149, 0);
            GameCore.d(imgId);
            GameCore.e(-1);
            MenuScreen.unloadSprite(skillIdx);
        }
        if ((GameCore.dj & 8) != 0) {
            String hint;
            GameCore.c(g, GameCore.b(hint = getText(462), 192), 24, 198, 0);
        }
    }

    /**
     * Rebuilds the cached image only when the colour changes; the buffer is allocated at w*h and
     * dropped after building, so each rebuild allocates again at its own size.
     */
    private static void drawColorBlock(Graphics g, int x, int y, int w, int h, int color) {
        if (color != MenuScreen.rgbColor) {
            if (MenuScreen.rgbBuffer == null) {
                MenuScreen.rgbBuffer = new int[w * h];
            }
            for (int idx = 0; idx < w * h; ++idx) {
                MenuScreen.rgbBuffer[idx] = color;
            }
            MenuScreen.rgbColor = color;
            MenuScreen.blockImage = Image.createRGBImage(MenuScreen.rgbBuffer, w, h, true);
            MenuScreen.rgbBuffer = null;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.drawImage(MenuScreen.blockImage, x, y, 0);
    }

    /**
     * Keeps one 240 by 8 tile for the last colour used and draws the area as ceil(h / 8) strips,
     * each clipped to the intersection of the strip and the caller's clip, which is restored at
     * the end.
     */
    public static void drawBand(Graphics g, int x, int y, int w, int h, int color) {
        if (color != MenuScreen.bandColor) {
            if (MenuScreen.bandBuffer == null) {
                MenuScreen.bandBuffer = new int[1920];
            }
            for (int idx = 0; idx < 1920; ++idx) {
                MenuScreen.bandBuffer[idx] = color;
            }
            MenuScreen.bandColor = color;
            MenuScreen.bandImage = Image.createRGBImage(MenuScreen.bandBuffer, 240, 8, true);
        }
        // h 23 gives three strips, the last 7 rows high.
        int rows = (h + 8 - 1) / 8;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        int spareD = 0;
        for (int row = 0; row < rows; ++row) {
            int rowH = 8;
            if ((row + 1) * 8 > h) {
                rowH = h - row * 8;
            }
            if (MenuScreen.bandImage != null) {
                int drawX;
                // drawX and drawY clamp the strip's origin into the clip; clipW and clipH then
                // shrink to whichever right and bottom edge is nearer, and empty results are
                // skipped.
                if (x > clipX) {
                    if (x < clipX + clipWidth) {
                        drawX = x;
                    } else {
                        drawX = clipX;
                    }
                } else {
                    drawX = clipX;
                }
                int drawY;
                if (y + row * 8 > clipY) {
                    if (y + row * 8 < clipY + clipHeight) {
                        drawY = y + row * 8;
                    } else {
                        drawY = clipY;
                    }
                } else {
                    drawY = clipY;
                }
                int clipW;
                if (x + w < clipX + clipWidth) {
                    clipW = x + w - drawX;
                } else {
                    clipW = clipX + clipWidth - drawX;
                }
                int clipH;
                if (y + row * 8 + rowH < clipY + clipHeight) {
                    clipH = y + row * 8 + rowH - drawY;
                } else {
                    clipH = clipY + clipHeight - drawY;
                }
                if (clipW > 0 && clipH > 0) {
                    g.setClip(drawX, drawY, clipW, clipH);
                    g.drawImage(MenuScreen.bandImage, x, y + row * 8, 0);
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Blends colorA into colorB per channel with weight mix = 255 * off / w (or h) and
     * interpolates alpha linearly into the top byte. Horizontal runs use 4-pixel columns through
     * drawColorBlock, vertical runs 4-row strips through drawBand.
     */
    public static void drawGradientRect(int x, int y, int w, int h, int colorA, int colorB, int alphaA, int alphaB, boolean vertical, Graphics g) {
        if (!vertical) {
            for (int off = 0; x + off < x + w; off += 4) {
                // At w 240 and off 120, mix is 127 and alpha from 80 to 255 is 167, as in
                // drawIntro's first gradient.
                int mix = 255 * off / w;
                int alpha = (alphaB - alphaA) * off / w + alphaA;
                // Each column has its own colour, so drawColorBlock rebuilds its image for every
                // column.
                drawColorBlock(g, x + off, y, 4, h, (((((colorA >> 16) * (255 - mix) + ((colorB >> 16) * mix)) / 255) << 16) + ((((((colorA >> 8) & 255) * (255 - mix)) + (((colorB >> 8) & 255) * mix)) / 255) << 8) + (((((colorA & 255) * (255 - mix)) + ((colorB & 255) * mix)) / 255)) + (alpha << 24)));
                System.out.println("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
            }
        } else {
            for (int off = 0; y + off < y + h; off += 4) {
                int mix = 255 * off / h;
                int alpha = (alphaB - alphaA) * off / h + alphaA;
                int color = (((((colorA >> 16) * (255 - mix) + ((colorB >> 16) * mix)) / 255) << 16) + ((((((colorA >> 8) & 255) * (255 - mix)) + (((colorB >> 8) & 255) * mix)) / 255) << 8) + (((((colorA & 255) * (255 - mix)) + ((colorB & 255) * mix)) / 255)) + (alpha << 24));
                int rowH;
                // The last strip takes whatever rows remain, at most 4.
                if ((rowH = h - off) > 4) {
                    rowH = 4;
                }
                drawBand(g, x, y + off, w, rowH, color);
            }
        }
    }

    /**
     * Each call moves introX by introSpeed; past 240 the position is held at 240 and introPhase
     * rises by one per call, capped at 8 on the next call. Phases 4 and 6 fill the screen white
     * and 5 black.
     */
    public static void drawIntro(Graphics g) {
        g.setClip(0, 0, 240, 298);
        MenuScreen.introX += MenuScreen.introSpeed;
        if (MenuScreen.introPhase > 8) {
            MenuScreen.introPhase = 8;
        }
        int xPos = MenuScreen.introX;
        int yShift = 0;
        if (xPos > 240) {
            ++MenuScreen.introPhase;
            xPos = 240;
            // Only on phase 1 are both cd Sprites offset by 8 more, in opposite directions.
            if (MenuScreen.introPhase == 1) {
                yShift = 8;
            }
        }
        if (MenuScreen.introPhase == 4 || MenuScreen.introPhase == 6) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 298);
        }
        if (MenuScreen.introPhase == 5) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 298);
        }
        drawGradientRect(0, 85, 240, 51, 2511596, 5188248, 80, 255, false, g);
        drawGradientRect(0, 209, 240, 51, 5570563, 12528280, 255, 80, false, g);
        // The two sides mirror each other: ed[0]'s Sprite moves in from the left at y 136 and
        // ed[1]'s from the right at y 260, with cg[1] right-aligned by its text width.
        int leftSlot = GameCore.ed[0];
        GameCore.cd[leftSlot].a(xPos - 10 + yShift, 136);
        GameCore.cg[0].a(xPos - 240 + 30, 123);
        int rightSlot = GameCore.ed[1];
        GameCore.cd[rightSlot].a(240 - xPos + 10 - yShift, 260);
        int textW = GameCore.c(GameCore.a(GameCore.cg[1]));
        GameCore.cg[1].a(240 - xPos + 240 - 30 - textW, 247);
        // Raises the speed to at least 20 for the next call.
        if (MenuScreen.introSpeed < 20) {
            MenuScreen.introSpeed = 20;
        }
    }

    public static void onTextScroll(boolean pressed) {
        if (pressed) {
            if (hasFlag(GameCore.fv[7])) {
                engine().x(MenuScreen.backState);
            }
            if ((hasFlag(GameCore.fv[3]) || (GameCore.a(0, 238, 240, 20) && GameCore.gB)) && MenuScreen.bodyScroll + 10 < MenuScreen.bodyLines.length) {
                MenuScreen.showBodyPage(++MenuScreen.bodyScroll);
            }
            if ((hasFlag(GameCore.fv[2]) || GameCore.b(false)) && MenuScreen.bodyScroll > 0) {
                MenuScreen.showBodyPage(--MenuScreen.bodyScroll);
                return;
            }
        }
    }

    /**
     * Both arrows sit at (111, 157) with indices 3 and 4; cursorA gets b() only below the first
     * line and cursorB only while more lines follow.
     */
    private static void layoutScrollArrows() {
        if (MenuScreen.cursorA == null) {
            MenuScreen.cursorA = new Sprite(102, 147, -1, 0, false, 0);
            MenuScreen.cursorB = new Sprite(102, 147, -1, 0, false, 0);
        }
        MenuScreen.cursorA.c();
        MenuScreen.cursorA.a(111, 157);
        MenuScreen.cursorA.a(3);
        if (MenuScreen.bodyScroll > 0) {
            MenuScreen.cursorA.b();
        }
        MenuScreen.cursorB.c();
        MenuScreen.cursorB.c();
        MenuScreen.cursorB.a(111, 157);
        MenuScreen.cursorB.a(4);
        if (MenuScreen.bodyScroll + 10 < MenuScreen.bodyLines.length) {
            MenuScreen.cursorB.b();
        }
    }

    /**
     * GameCore.a(text) gives the number of parts; each part ends at the nearer of character 124
     * ('|') or 127, or at the end of text. "ab|cd" with a count of 2 gives "ab" and "cd".
     */
    private static String[] splitLines(String text) {
        int count;
        String[] parts = new String[count = GameCore.a(text)];
        int start = 0;
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        for (int idx = 0; idx < count; ++idx) {
            int indexOf = text.indexOf(124, start);
            int indexOf1 = text.indexOf(127, start);
            int min;
            // When only one separator is found, max picks it over -1.
            if (indexOf != -1 && indexOf1 != -1) {
                min = Math.min(indexOf, indexOf1);
            } else {
                min = Math.max(indexOf, indexOf1);
            }
            if (min == -1) {
                min = text.length();
            }
            parts[idx] = text.substring(start, min);
            start = min + 1;
        }
        return parts;
    }

    /**
     * Joins up to ten lines from start, each followed by character 127, which splitLines also
     * treats as a separator.
     */
    private static void showBodyPage(int start) {
        String page = "";
        int end;
        for (int idx = 0; idx < 10 && (end = idx + start) < MenuScreen.bodyLines.length; ++idx) {
            page = (new StringBuffer()).append(page).append(MenuScreen.bodyLines[end]).append('\177').toString();
        }
        GameCore.a(MenuScreen.titleSprite, page);
        MenuScreen.titleSprite.a(120, 81);
        MenuScreen.layoutScrollArrows();
    }

    /**
     * Splits text 0x21A + selected, after GameCore.b(..., 220), into lines and shows page 0; the
     * subtitle shows text 0x219 at (120, 28).
     */
    public static void openTextScreen() {
        engine().a(true);
        GameCore.ct = 1025;
        GameCore.ey.o = true;
        GameCore.a(11, 195, true, 21, -1);
        GameCore.ey.f_2 += 0;
        GameCore.ey.i_2 -= 0;
        GameCore.f(426, -1);
        MenuScreen.titleSprite = GameCore.d((String)null);
        MenuScreen.titleSprite.a(39, 0, 0, -99, -99, 1, 6, 2, false);
        String joined;
        MenuScreen.bodyLines = MenuScreen.splitLines(joined = GameCore.b(getText(0x21A + MenuScreen.selected), 220));
        MenuScreen.bodyScroll = 0;
        MenuScreen.showBodyPage(0);
        MenuScreen.subtitleSprite = GameCore.d((String)null);
        MenuScreen.subtitleSprite.a(39, 0, 0, -99, -99, 1, 6, 2, true);
        GameCore.a(MenuScreen.subtitleSprite, getText(0x219));
        MenuScreen.subtitleSprite.a(120, 28);
        MenuScreen.titleSprite.b();
        MenuScreen.subtitleSprite.b();
    }

    /**
     * Needs the arrows and both text Sprites from openTextScreen and showBodyPage.
     */
    public static void closeTextScreen() {
        MenuScreen.cursorA.c();
        MenuScreen.cursorA = null;
        MenuScreen.cursorB.c();
        MenuScreen.cursorB = null;
        MenuScreen.titleSprite.c();
        MenuScreen.subtitleSprite.c();
        GameCore.b(MenuScreen.titleSprite);
        GameCore.b(MenuScreen.subtitleSprite);
        MenuScreen.titleSprite = null;
        MenuScreen.subtitleSprite = null;
    }

    /**
     * Four rows after a state 2 load, two otherwise. Rows 0 and 1 store value index 0 for a true
     * flag, while row 2 stores 1 for true.
     */
    public static void openOptions() {
        MenuScreen.optionCount = (MenuScreen.lastState == 2) ? 4 : 2;
        if (GameCore.ca != null && !GameCore.ca.n) {
            GameCore.et = false;
        }
        MenuScreen.optionValues[0][1] = GameCore.gf ? 0 : 1;
        MenuScreen.optionValues[1][1] = GameCore.et ? 0 : 1;
        MenuScreen.optionValues[2][1] = MenuScreen.bonusEnabled ? 1 : 0;
        MenuScreen.optionSprites = new Sprite[MenuScreen.optionCount * 2 + 1];
        MenuScreen.optionMarks = new Sprite[MenuScreen.optionCount];
        int rowTop;
        int rowBase;
        // After a state 8 load the panel is 19 * (count + 3) high, centred in 298, with rows from
        // 50 below its top: two rows give height 95, top 101, first row 151. Otherwise rows start
        // 12 below a 19 * count panel.
        if (MenuScreen.lastState == 8) {
            int total = GameCore.ey.i_2 = 19 * (3 + MenuScreen.optionCount);
            rowTop = GameCore.ey.f_2 = 298 - total >> 1;
            GameCore.ey.e_2 = 0;
            GameCore.ey.k = 240;
            GameCore.ey.b();
            rowBase = rowTop + 12 + 38;
        } else {
            int total = GameCore.ey.i_2 = 19 * MenuScreen.optionCount;
            rowTop = GameCore.ey.f_2 = 298 - total >> 1;
            MenuScreen.setSplashText(203, 0, 0, 22, 0);
            rowBase = rowTop + 12;
        }
        engine().a(true);
        // optionSprites holds labels at 0 to count - 1, values at count to 2*count - 1 and a
        // heading last, filled only after a state 8 load.
        for (int idx = 0; idx < MenuScreen.optionCount * 2 + 1; ++idx) {
            MenuScreen.optionSprites[idx] = GameCore.d((String)null);
            MenuScreen.optionSprites[idx].a(39, 0, 0, -99, -99, 0, 6, 2, false);
            if (idx < MenuScreen.optionCount) {
                GameCore.a(MenuScreen.optionSprites[idx], getText(MenuScreen.optionValues[idx][0]));
                MenuScreen.optionSprites[idx].a(30, rowBase + 19 * idx);
                MenuScreen.optionSprites[idx].b();
            } else if (idx < MenuScreen.optionCount * 2) {
                int row = idx % MenuScreen.optionCount;
                if (MenuScreen.optionValues[row].length > 1) {
                    int valIdx = MenuScreen.optionValues[row][1];
                    GameCore.a(MenuScreen.optionSprites[idx], getText(MenuScreen.optionValues[row][valIdx + 2]));
                    int y = rowBase + 19 * row;
                    MenuScreen.optionSprites[idx].a(180, y);
                    MenuScreen.optionSprites[idx].j = 1;
                    MenuScreen.optionSprites[idx].b();
                    MenuScreen.optionMarks[row] = new Sprite();
                    MenuScreen.optionMarks[row].a(90, 0, 0, -99, -99, 0, 6, 2, false);
                    MenuScreen.optionMarks[row].b();
                    MenuScreen.optionMarks[row].a(180, y);
                    MenuScreen.optionMarks[row].n = false;
                }
            }
        }
        // cy starts at the previous selection; selectOption(0) below moves it to row 0.
        GameCore.cy.e_2 = MenuScreen.optionSprites[MenuScreen.optionSel].e_2;
        GameCore.cy.f_2 = MenuScreen.optionSprites[MenuScreen.optionSel].f_2 + 1;
        GameCore.cy.b();
        GameCore.cy.o = false;
        if (MenuScreen.lastState == 8) {
            GameCore.a(MenuScreen.optionSprites[MenuScreen.optionSprites.length - 1], getText(0xCB));
            MenuScreen.optionSprites[MenuScreen.optionSprites.length - 1].a(120, rowTop + 19);
            MenuScreen.optionSprites[MenuScreen.optionSprites.length - 1].j = 1;
            MenuScreen.optionSprites[MenuScreen.optionSprites.length - 1].b();
        }
        MenuScreen.optionSel = 0;
        MenuScreen.optionMarks[0].n = true;
        MenuScreen.selectOption(0);
        GameCore.f(426, 427);
    }

    /**
     * Walks the same 2*count+1 layout openOptions built, so optionCount must not change in
     * between.
     */
    public static void closeOptions() {
        for (int idx = 0; idx < MenuScreen.optionCount * 2 + 1; ++idx) {
            MenuScreen.optionSprites[idx].c();
            GameCore.b(MenuScreen.optionSprites[idx]);
        }
        for (int idx = 0; idx < MenuScreen.optionCount; ++idx) {
            if (MenuScreen.optionMarks[idx] != null) {
                MenuScreen.optionMarks[idx].c();
                MenuScreen.optionMarks[idx] = null;
            }
        }
        MenuScreen.optionMarks = null;
        MenuScreen.optionSprites = null;
        GameCore.cy.c();
        GameCore.ey.c();
    }

    /**
     * Moves the n flag from the old row's mark to the new one and puts cy one pixel below the new
     * label.
     */
    private static void selectOption(int newSel) {
        if (MenuScreen.optionMarks[MenuScreen.optionSel] != null) {
            MenuScreen.optionMarks[MenuScreen.optionSel].n = false;
        }
        MenuScreen.optionSel = newSel;
        GameCore.cy.e_2 = MenuScreen.optionSprites[MenuScreen.optionSel].e_2;
        GameCore.cy.f_2 = MenuScreen.optionSprites[MenuScreen.optionSel].f_2 + 1;
        if (MenuScreen.optionMarks[MenuScreen.optionSel] != null) {
            MenuScreen.optionMarks[MenuScreen.optionSel].n = true;
        }
    }

    /**
     * Steps a row's value index with wrap-around in both directions: with two values, 1 plus 1
     * gives 0 and 0 minus 1 gives 1. Label-only rows (span below 0) are left alone.
     */
    private static void cycleOption(int row, int delta) {
        int span;
        if ((span = MenuScreen.optionValues[row].length - 2) < 0) {
            return;
        } else {
            int cur = MenuScreen.optionValues[row][1];
            int next;
            MenuScreen.optionValues[row][1] = next = (cur + span + delta) % span;
            GameCore.a(MenuScreen.optionSprites[row + MenuScreen.optionCount], getText(MenuScreen.optionValues[row][next + 2]));
            return;
        }
    }

    /**
     * A touch on a row selects it, or calls GameCore.A(1) if already selected. The fv bits then
     * move the selection with wrap-around, change the value, confirm (one step forward) or leave.
     */
    public static void onOptionKey(boolean pressed) {
        if (pressed) {
            int dir = 0;
            for (int idx = 0; idx < MenuScreen.optionCount; ++idx) {
                if (GameCore.a(MenuScreen.optionSprites[idx].e_2, MenuScreen.optionSprites[idx].f_2, 240, 19) && GameCore.gB) {
                    if (idx == MenuScreen.optionSel) {
                        GameCore.A(1);
                    } else {
                        MenuScreen.selectOption(idx);
                        if (idx > 2) {
                            GameCore.B(1);
                        }
                    }
                }
            }
            if (hasFlag(GameCore.fv[3])) {
                MenuScreen.selectOption((MenuScreen.optionSel + 1) % MenuScreen.optionCount);
            } else if (hasFlag(GameCore.fv[2])) {
                MenuScreen.selectOption((MenuScreen.optionSel + MenuScreen.optionCount - 1) % MenuScreen.optionCount);
            } else if (hasFlag(GameCore.fv[4])) {
                if (MenuScreen.optionValues[MenuScreen.optionSel].length > 1) {
                    dir = -1;
                }
            } else if (hasFlag(GameCore.fv[5])) {
                if (MenuScreen.optionValues[MenuScreen.optionSel].length > 1) {
                    dir = 1;
                }
            } else if (!hasFlag(GameCore.fv[6]) && GameCore.gF != 1) {
                if (hasFlag(GameCore.fv[7])) {
                    if (MenuScreen.lastState == 2) {
                        engine().x(89);
                    } else {
                        engine().r();
                    }
                }
            } else {
                dir = 1;
            }
            // Row 3 has no values, so only confirm reaches its case, which passes 28 with
            // GameCore.bo 229.
            if (dir != 0) {
                if (MenuScreen.optionSel != MenuScreen.optionSel || !GameCore.gf) {
                    engine().a(16, 1);
                }
                MenuScreen.cycleOption(MenuScreen.optionSel, dir);
                switch(MenuScreen.optionSel) {
                    case 0: {
                        // Row 0 sets GameCore.gf and gg together; off calls GameCore.a() and on
                        // passes 16,1 to engine().a.
                        GameCore.gf = MenuScreen.optionValues[0][1] == 0;
                        GameCore.gg = GameCore.gf;
                        if (!GameCore.gg) {
                            GameCore.a();
                            break;
                        }
                        engine().a(16, 1);
                        break;
                    }
                    case 1: {
                        GameCore.et = MenuScreen.optionValues[1][1] == 0;
                        if (GameCore.ca != null) {
                            GameCore.ca.n = GameCore.et;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        MenuScreen.bonusEnabled = MenuScreen.optionValues[2][1] == 1;
                        break;
                    }
                    case 3: {
                        engine().a(16, 1);
                        GameCore.h();
                        GameCore.bo = 229;
                        engine().x(28);
                        break;
                    }
                    case 10: {
                        engine().a(16, 1);
                        MenuScreen.wantsExit = true;
                        if (MenuScreen.lastState == 8) {
                            GameCore.m();
                            engine().o();
                        }
                        engine().x(87);
                        break;
                    }
                    default: {
                    }
                }
                // GameCore.e() runs after every value change.
                GameCore.e();
            }
        }
    }

    /**
     * Checks that the loaded group matches ed[1] through offset 5; if not it draws the loading
     * text and returns for a later call. Otherwise GameCore.fl becomes 86 when fx[br][4] is 0 and
     * 60 otherwise, and is passed to engine().v.
     */
    public static void tryEnterStage() {
        GameCore.f(-1, -1);
        GameCore.a();
        int slot = GameCore.ed[1];
        if (MenuScreen.stageSignature != MenuScreen.stageData[slot * 7 + 5]) {
            engine().a(true);
            String text;
            int textW = GameCore.c(text = (new StringBuffer()).append(getText(0x19D)).append("......").toString());
            GameCore.gi.setClip(0, 0, 240, 298);
            GameCore.c(GameCore.gi, text, 240 - textW >> 1, 149, 0);
            return;
        }
        int target;
        GameCore.o(target = GameCore.ed[1]);
        GameCore.e(-1);
        int stars;
        if ((stars = GameCore.fx[GameCore.br][4]) == 0) {
            GameCore.fl = 86;
        } else {
            GameCore.fl = 60;
        }
        engine().v(GameCore.fl);
    }

    /**
     * Loads the group for ed[1] and picks 86 when that changed the signature or fx[br][4] is 0,
     * else 60.
     */
    public static void retryStage() {
        int slot = GameCore.ed[1];
        int prevSig = MenuScreen.stageSignature;
        MenuScreen.loadStage(slot);
        int stars = GameCore.fx[GameCore.br][4];
        if (prevSig != MenuScreen.stageSignature || stars == 0) {
            GameCore.fl = 86;
        } else {
            GameCore.fl = 60;
        }
        engine().v(GameCore.fl);
    }

    /**
     * Builds the credit lines from text 0x1DF with "%s" and the MIDlet-Version application
     * property, starting at y 279 below the visible rows.
     */
    public static void openCredits() {
        MenuScreen.setSplashText(214, 0, 0, 0, 0);
        engine().a(true);
        String creditsKey;
        String creditsRaw;
        String creditsWrapped;
        MenuScreen.versionLines = MenuScreen.splitLines(creditsWrapped = GameCore.b(creditsRaw = GameCore.a(creditsKey = getText(0x1DF), "%s", ((MIDlet)GloftMDPL.a).getAppProperty("MIDlet-Version")), 220));
        MenuScreen.versionY = 279;
        GameCore.f(426, -1);
        GloftMDPL.b.a(6, 1);
        MenuScreen.drawCredits();
    }

    public static void clearCredits() {
        MenuScreen.versionLines = null;
    }

    public static void drawCredits() {
        int first;
        if ((first = (24 - MenuScreen.versionY) / 18 - 1) < 0) {
            first = 0;
        }
        int length = MenuScreen.versionLines.length;
        if (first >= length) {
            MenuScreen.versionY = 279;
            if ((first = (24 - MenuScreen.versionY) / 18 - 1) < 0) {
                first = 0;
            }
        }
        engine().a(true);
        for (int idx = first; idx < length; ++idx) {
            int y;
            // Lines are 18 apart and drawing stops below y 279.
            if ((y = MenuScreen.versionY + idx * 18) > 279) {
                break;
            }
            String line;
            int textW = GameCore.c(line = MenuScreen.versionLines[idx]);
            GameCore.c(GameCore.gi, line, 240 - textW >> 1, y, 0);
        }
        // cD and cE mark the strips (0, 279, 240, 19) and (0, 0, 240, 24) for engine().a, the same
        // rectangles drawBars fills.
        GameCore.cD = true;
        GameCore.cE[0] = 0;
        GameCore.cE[1] = 279;
        GameCore.cE[2] = 240;
        GameCore.cE[3] = 19;
        engine().a(true);
        GameCore.cD = false;
        GameCore.cD = true;
        GameCore.cE[0] = 0;
        GameCore.cE[1] = 0;
        GameCore.cE[2] = 240;
        GameCore.cE[3] = 24;
        engine().a(true);
        GameCore.cD = false;
        if (GameCore.gD) {
            MenuScreen.versionY -= 3;
        }
        if (hasFlag(GameCore.fv[7])) {
            engine().r();
        }
    }

    /**
     * Groups digits by thousands with commas: 1234567 becomes "1,234,567", and 0 or negative input
     * returns "0".
     */
    public static String formatNumber(int value) {
        String text = "";
        int digits = 0;
        while (value > 0) {
            int digit = value % 10;
            text = (new StringBuffer()).append(digit).append(text).toString();
            value /= 10;
            ++digits;
            if (digits % 3 == 0 && value > 0) {
                text = (new StringBuffer()).append(",").append(text).toString();
            }
        }
        if (text.equals("")) {
            text = "0";
        }
        return text;
    }

    /**
     * Fills the top 24 and bottom 19 rows black, leaving 255 rows between them.
     */
    public static void drawBars(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 24);
        g.fillRect(0, 279, 240, 19);
    }

    /**
     * Screen code 28 gets neither the bars nor the title text.
     */
    public static void drawSplash(Graphics g) {
        System.out.println("renderSplashBg");
        MenuScreen.drawSplashBg(g, -1165858129);
        int id;
        if ((id = GloftMDPL.b.fX[GloftMDPL.b.fY]) != 28) {
            MenuScreen.drawBars(g);
        }
        MenuScreen.drawShades(g);
        if (id != 28 && MenuScreen.splashTextId >= 0) {
            String splash;
            int textW = GameCore.c(splash = getText(MenuScreen.splashTextId));
            GameCore.e_2 = 0;
            GameCore.c(g, splash, 240 - textW >> 1, 7, 0);
        }
    }

    /**
     * Draws nothing when image 64 is missing; anchor 20 is the MIDP TOP | LEFT combination, and a
     * full-screen band in the given colour is drawn over the image.
     */
    public static void drawSplashBg(Graphics g, int color) {
        Image image;
        if ((image = GameCore.b(64)) == null) {
            return;
        }
        g.drawImage(image, 0, 0, 20);
        System.out.println("renderSplashBg");
        drawBand(g, 0, 0, 240, 298, color);
    }

    /**
     * Each shade is two vertical gradients, 24 to 127 and 127 to 279, covering the 255 rows
     * between the bars, with four edge lines along its inner side.
     */
    private static void drawShades(Graphics g) {
        System.out.println((new StringBuffer()).append("s_leftShadeWidth").append(MenuScreen.shadeLeftW).toString());
        if (MenuScreen.shadeLeftW > 0) {
            drawGradientRect(0, 24, MenuScreen.shadeLeftW, 103, 1114149, 5572020, 127, 127, true, g);
            drawGradientRect(0, 127, MenuScreen.shadeLeftW, 152, 5572020, 14803425, 127, 127, true, g);
            drawShadeBars(g, true, MenuScreen.shadeLeftW);
        }
        System.out.println((new StringBuffer()).append("s_rightShadeWidth").append(MenuScreen.shadeRightW).toString());
        if (MenuScreen.shadeRightW > 0) {
            drawShadeBars(g, false, 240 - MenuScreen.shadeRightW);
            drawGradientRect(240 - MenuScreen.shadeRightW, 24, MenuScreen.shadeRightW, 103, 1114149, 5572020, 127, 127, true, g);
            drawGradientRect(240 - MenuScreen.shadeRightW, 127, MenuScreen.shadeRightW, 152, 5572020, 14803425, 127, 127, true, g);
        }
    }

    /**
     * Four one-pixel lines from y 24 to 278 in shadeColors order, stepping right from x on the
     * left side and left from x on the right.
     */
    private static void drawShadeBars(Graphics g, boolean leftSide, int x) {
        for (int idx = 0; idx < MenuScreen.shadeColors.length; ++idx) {
            int sx = leftSide ? x + idx : x - idx;
            g.setColor(MenuScreen.shadeColors[idx]);
            g.drawLine(sx, 24, sx, 278);
        }
    }

    /**
     * Stores the title and shade widths; with count above 0 it also builds count text rows in
     * GameCore.cs, centred vertically and starting 10 pixels past the left shade.
     */
    public static void setSplashText(int textId, int textBase, int count, int leftW, int rightW) {
        MenuScreen.splashTextId = textId;
        MenuScreen.shadeLeftW = leftW;
        MenuScreen.shadeRightW = rightW;
        MenuScreen.splashState = 1;
        if (count <= 0) {
            return;
        }
        int maxW = 0;
        for (int idx = 0; idx < count; ++idx) {
            String s;
            int w = GameCore.c(s = getText(textBase + idx));
            if (maxW < w) {
                maxW = w;
            }
        }
        // Rows are 19 high and centred in the 255 rows below the top bar: two rows start at 24 +
        // 108 = 132. The left shade width becomes half the space beside the widest text, replacing
        // leftW.
        int top = 24 + (255 - 19 * count >> 1);
        MenuScreen.shadeLeftW = 240 - maxW >> 1;
        int x = MenuScreen.shadeLeftW + 10;
        for (int idx = 0; idx < count; ++idx) {
            String text = getText(textBase + idx);
            GameCore.cs[idx] = GameCore.d(text);
            GameCore.cs[idx].a(39, x, 19 * idx + top, -99, -99, 0, 6, 2, true);
            GameCore.cs[idx].b();
        }
        // Sets GameCore's list fields for count rows with selection 0 and puts cy one pixel below
        // row 0.
        GameCore.cu = count;
        GameCore.cy.o = true;
        GameCore.cw = true;
        GameCore.cv = count;
        GameCore.cx = 0;
        GameCore.cy.e_2 = GameCore.cs[0].e_2;
        GameCore.cy.f_2 = GameCore.cs[0].f_2 + 1;
        GameCore.cy.b();
        MenuScreen.splashState = 1;
    }

    /**
     * Four one-pixel horizontal lines from y0 down in shadeColors order.
     */
    private static void drawStripes(Graphics g, int y0) {
        int n = Math.min(4, MenuScreen.shadeColors.length);
        for (int idx = 0; idx < n; ++idx) {
            int sy = y0 + idx;
            g.setColor(MenuScreen.shadeColors[idx]);
            g.drawLine(0, sy, 240, sy);
        }
    }

    /**
     * Sets the clip to the rectangle and leaves it set; the band fills it and stripes run along
     * its top and bottom edges.
     */
    public static void drawFrameRect(Graphics g, int x, int y, int w, int h) {
        int n = Math.min(4, MenuScreen.shadeColors.length);
        System.out.println("drawFrameRect");
        g.setClip(x, y, w, h);
        drawBand(g, x, y, w, h, 2130706432);
        drawStripes(g, y);
        drawStripes(g, y + h - n);
    }
}
