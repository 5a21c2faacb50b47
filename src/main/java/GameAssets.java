/*
 * Keeps the cue-ball table game's shared state in static fields, with the helpers that act on it.
 * requestResource and releaseResource only mark ids; loadResources then frees and reads them from
 * four group files. Also here: bitmap-font text, 14-bit fixed-point vectors and table-based
 * trigonometry, PNG byte mirroring, level object parsing, the computer's staged shot search, the
 * per-shot rules in updateGame, record-store saves, and menu, message and HUD layout.
 * initResources must run before any request. loadTables2 (slot 87) must run before fixedSqrt,
 * sinFixed or any vector length. ensureInitialized must run before the slot tables are read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameAssets {

    // =========================================================================
    //  MESSAGE QUEUE
    // =========================================================================

    private static final int MSG_QUEUE_SIZE = 4;
    /**
     * Record store wrapper. Record 1 + slot holds a card (saveCard), record 4 the score table
     * (saveStats) and record 6 the settings (saveSettings).
     */
    public static SaveStorage controls = new SaveStorage();
    // Loader state: 1 idle, 2 work pending, 3 unloading, 4 loading
    public static int loaderState;
    /**
     * One slot per resource id, 116 in all. A loaded entry is a byte[], an Image or a String[],
     * depending on the type byte loadResources reads. getData, getImage and getString cast without
     * checking, so the id must have been requested and loaded first.
     */
    private static Object[] resources;
    // Per resource: bit 0 requested, bit 1 loaded
    private static byte[] resourceFlags;
    // [0..3] resources per group, [4..7] pending loads per group, [8..11] pending unloads per group
    private static int[] groupTable;
    /**
     * Resume point for a time-limited loadResources call: the group being read, the id it reached,
     * the entries left in that group and the still-open group stream. They survive only the early
     * return taken when the time runs out; every other exit resets them to the start of group 0.
     */
    private static int loadGroup = 0;
    private static int loadIndex = 0;
    private static int groupRemaining = 0;
    private static DataInputStream loadStream = null;
    /**
     * Totals of ids marked for loading and for freeing. loadResources counts them down as it reads
     * and frees entries, and getPendingLoads reports the first to initSlot and updateLoading.
     */
    private static int pendingLoads = 0;
    private static int pendingUnloads = 0;
    /**
     * Sprite that draws glyphs from sheet 6 with the font image; init (slot 35) builds it once.
     */
    private static Sprite fontSprite;
    /**
     * fontImages[0] keeps the font Image reachable after init releases resource 48 from the
     * loader.
     */
    public static Image[] fontImages = {null, null};
    public static byte byteValue1 = 0;
    /**
     * Last colour given to setFontColor. It is -1 until the first call, so the first call always
     * stores its colour.
     */
    public static int fontColor = -1;
    /**
     * Text metrics set by setSpacing or resetSpacing: extra advance after each glyph (can be
     * negative), advance for a blank glyph, advance for a %t tab, and the line step.
     */
    public static byte charSpacing;
    public static byte spaceWidth;
    public static byte tabWidth;
    public static byte lineHeight;
    /**
     * Iterator state of nextLine. Setting tokenEnd to 0 restarts it at the first line; tokenStart
     * becomes -1 after the last line.
     */
    public static int tokenEnd = 0;
    public static int tokenStart = 0;
    /**
     * Quarter-wave table read from resource 99 by loadTables2; sinLookup and cosLookup index it
     * from 0 to 64.
     */
    public static int[] levels;
    /**
     * Square-root seed table from resource 100. fixedSqrt only indexes it below 256.
     */
    public static int[] buffer;
    /**
     * CRC-32 lookup table, built on first use by initCrcTable.
     */
    private static long[] crcTable;
    public static byte[] cachedData;
    private static int[] table3 = new int[5];
    /**
     * Head and tail of the actor list that loadObject builds through Actor.linked, in file order.
     * Kinds 25 and 26 are not put on it.
     */
    public static Actor first = null;
    public static Sprite currentAnim;
    public static Actor currentSprite;
    public static Actor imageCache = null;
    /**
     * Cursor of loadObject inside the current object resource. 0 means the next call starts a new
     * resource; nextPixel also resets it to 0.
     */
    public static int readIndex = 0;
    /**
     * Object count and extra-bytes cursor of the resource loadObject is reading.
     */
    public static int entryCount;
    public static int dataPos;
    /**
     * Previous point of the kind-26 segment chain being read, or null when the next point starts a
     * new chain.
     */
    public static int[] cachedTable = null;
    /**
     * Counts kind-26 segments. Every fourth one (counts 0, 4, 8 ...) goes to Actor.obstacles from
     * index 18 through extraSpawnIndex, the others from bodyCount; specialCount indexes
     * Actor.walls.
     */
    public static int scrollOffset;
    public static int extraSpawnIndex;
    public static int bodyCount;
    public static int specialCount;
    /**
     * Rule bits of the last shot, left by resetSequence or read from a replay header by hasConfig.
     * updateGame and rateCandidate act on them bit by bit.
     */
    public static int flags;
    /**
     * Bit i is set once flagOutOfBounds has found ball i off the table.
     */
    public static int activeMask;
    public static int value10;
    public static boolean active2;
    /**
     * Two masks per side, bit n standing for ball n. masks[side * 4] holds the balls that side may
     * pot; masks[side * 4 + 1] holds the balls it must hit, which the shot search and the target
     * list use.
     */
    public static int[] masks = new int[8];
    /**
     * Per side, the consecutive updateGame calls in game 2 with flag 0x4000; the third queues two
     * messages.
     */
    public static int[] streak = new int[2];
    /**
     * Stage of searchSteps (0 to 9, above 9 when finished). stageStep is the source node an
     * extendShots stage has reached.
     */
    public static int searchStage;
    public static int stageStep;
    /**
     * Set by resetSequence from the actor pair being fed to the rule machine: the pair itself,
     * both actors' types and both slots.
     */
    public static Actor[] bodies;
    public static int selectedX;
    public static int selectedY;
    public static int focusType;
    public static int focusIndex;
    public static int totalCount;
    public static int value18;
    public static int value19;
    public static int[] params;
    /**
     * Index ranges into shots. [0] holds the roots from findPocketShots or findBallShots; [1] to
     * [4] hold the nodes added by the extendShots stages. A start of 0 marks an empty range, since
     * index 0 always belongs to range 0.
     */
    public static int[][] shotRanges = new int[5][2];
    /**
     * Enable the cushion stages and the combination stages of searchSteps.
     */
    public static boolean bankShots;
    public static boolean comboShots;
    public static Actor currentBall;
    public static int value20;
    /**
     * Highest rating from rateCandidate so far, and the candidate slot that earned it.
     */
    public static int bestRating;
    public static int bestCandidate;
    /**
     * Shot table of up to 60 nodes: [0] the actor, [1] a point (target or contact), [2] a
     * direction or velocity, [3] the parent node the shot leads to, [4] the int[] cached by
     * shotChance (preset for roots). storeAction fills the next node, reusing its int[2] arrays
     * between searches.
     */
    public static Object[][] shots = new Object[60][5];
    public static int shotCount;
    public static int counter;
    /**
     * Six candidate entries of three ints each: shot index, chance and rule weight. enqueue and
     * rateCandidate write them.
     */
    public static int[] candidates = new int[18];
    public static int candidateCount;
    public static byte mode;
    public static boolean anyBall;
    public static int aimIndex;
    /**
     * Balls excluded for the rest of an extendShots stage, one bit per actor in Actor.vehicleHead
     * order starting at bit 1.
     */
    public static int skippedBalls = 0;
    public static boolean enabled = true;
    public static int gameOverState = 4;
    public static boolean paused = false;
    public static int value29 = -1;
    public static boolean finished;
    public static int value30 = 1;
    public static boolean activeFlag;
    public static byte menuChoice;
    public static int[] listOffsets = null;
    public static boolean[] sideDone = new boolean[2];
    public static int selectedIndex2 = -1;
    public static int pendingSprite2;
    public static boolean turnActive;
    public static boolean keepCueBallPosition;
    public static boolean ballInHand;
    public static boolean soundReady;
    public static boolean flag13;
    public static boolean flag14;
    public static boolean flag15;
    public static boolean flag16;
    public static boolean flag17;
    public static boolean flag18;
    public static boolean flag19;
    public static boolean flag20;
    public static boolean flag21;
    public static boolean flag22;
    public static boolean flag23 = true;
    public static boolean menuOpen = false;
    // The game the next match plays (0, 1 or 2): startLevel sets 0 for a quick match, selectCard
    // takes the card's field 2; initStagePlayers copies it into difficulty.
    public static int easinessFactor;
    public static int moveCount;
    public static int value35;
    public static int value36;
    public static int value37;
    public static int value38;
    public static Actor focusActor;
    public static byte kind;
    public static boolean allowSpawn;
    public static int levelTimer;
    public static int[] table10 = newVector(0, 0);
    /**
     * While set, updateScreenState draws nothing. setInputLocked and updateMenuItems in menu state
     * 6 set it.
     */
    public static boolean isLocked;
    // Set by updateGame after a foul with the cue ball potted (flags 0x40) or flag 0x1000; nothing
    // reads it yet. It is not the screen lock (isLocked).
    public static boolean gameOver2;
    public static boolean waitingForWidget;
    public static int lastSlot;
    public static int value42;
    public static int value43;
    public static int value44;
    public static boolean flag28;
    /**
     * Five slot tables built by ensureInitialized. tables[t][group][n] is a resource or record id;
     * table 1 comes from the slot records, tables 0 and 2 to 4 from flat resources.
     */
    public static int[][][] tables;
    /**
     * Marks a group as fully loaded by updateLoading. isActive treats an index outside the array
     * as loaded too.
     */
    public static boolean[] slotEnabled2;
    public static int activeSlot;
    /**
     * Largest row count of any table, used to size slotEnabled2.
     */
    public static int maxEntryCount;
    /**
     * Total work units of the staged loader, the denominator of the progress bar.
     */
    public static int lastState;
    public static int loadProgress;
    public static int loadPhase;
    public static int loadedTotal;
    public static int loadItem;
    public static int currentEntry;
    public static int partialCount;
    public static int entryLength;
    public static int loadStep;
    public static boolean optionFlag;
    public static boolean flag30;
    /**
     * Resource 11 as kept by loadTable: 9-byte records (an int at +0, an int at +4, a byte at +8),
     * indexed by slot id or object kind.
     */
    public static byte[] slotTable;
    /**
     * Records of 24 bytes per colour scheme; updateEntryDisplay reads the int at the start of
     * each.
     */
    public static byte[] entryData;
    public static byte gameMode;
    public static int menuMode;
    public static int gameType;
    /**
     * The game the rules follow. updateGame, rateCandidate and extendShots branch on 0, 1 and 2.
     */
    public static int difficulty;
    public static int screenId;
    public static int posX;
    public static boolean detailShown;
    public static int currentIndex2;
    /**
     * Score table rows: names[r] and stats[r] = {card index, points, proficiency percent}, kept in
     * descending points by recordScore.
     */
    public static String[] names;
    public static int[][] stats;
    /**
     * Each entry is i << 16, so 3670016 + levelThresholds[i] selects entry 0 of string table 56 +
     * i, since getString splits the id at bit 16.
     */
    public static int[] levelThresholds = {0, 65536, 131072, 196608, 262144, 327680, 393216};
    /**
     * updateGame lowers it by one at the start of each call. A side change through flag 0x2
     * happens only once it has reached 0 or below.
     */
    public static byte cooldown;
    public static boolean dragging;
    public static boolean bossAlive;
    public static boolean active;
    /**
     * In game 2, the lowest ball still on the table, which both sides must hit. In games 0 and 1,
     * set by resetBoard: the side's only remaining ball, or 0.
     */
    public static byte colorMode;
    /**
     * Set by updateGame: 2 from flag 0x8, 3 from 0x10 and 1 from 0x20, with the later test
     * winning. resetLevel resets it to 0.
     */
    public static byte phaseCode;
    // Spin on/off (the spin dial's mode, setAim).
    public static boolean dirty3;
    // Ball in hand: updateGame sets it on a foul; the computer then aims from where it put the cue
    // ball (prepareShot(int)) and a stage's hints wait (showHint); the shot clears it.
    public static boolean hintsDisabled;
    // A ball left the table (flagOutOfBounds).
    public static boolean aimSettled;
    public static boolean pendingFlag;
    /**
     * Spin offset on the cue ball in Q14, capped at 9 units by moveAim. setAim reads it and
     * drawResultPanel plots it.
     */
    public static int[] vec = newVector(0, 0);
    public static boolean easyAssist;
    public static boolean guideAssist;
    public static boolean flag41;
    /**
     * Shot power in Q14, where 16384 is full power. adjustPower sets it for the computer's shots.
     */
    public static int shotPower;
    /**
     * Bounces between 0 and 16384 under animatePause; fadingIn gives the direction.
     */
    public static int backgroundFade;
    public static boolean fadingIn = true;
    /**
     * Aim vector from the cue ball; setAim normalizes it in place.
     */
    public static int[] aimDirection = newVector(0, 0);
    /**
     * Reset to 8.0 in 14-bit fixed point (8 << 14) by resetBoard, resetLevel and releaseSprites.
     */
    public static int fixedOne = 131072;
    public static Actor leftNode;
    public static Actor cueBall;
    public static Actor targetSprite;
    public static Actor bossBoard;
    /**
     * Pool of 50 label sprites; a pool sprite's sequence is its index into labelTexts.
     */
    public static String[] labelTexts = new String[50];
    public static Sprite[] entries = new Sprite[50];
    public static Sprite cursorEntry;
    public static Sprite waveWidget;
    public static Sprite sprite4;
    public static Sprite sprite5;
    public static Sprite sprite6;
    public static Sprite[] anims;
    public static Sprite[] arrowButtons;
    public static Sprite[] cardSprites = new Sprite[7];
    public static boolean[] cardVisible = new boolean[7];
    public static Sprite focusSprite;
    public static Sprite[] footerButtons;
    public static Sprite[] buttonSprites = new Sprite[2];
    public static Sprite[] menuItemSprites = new Sprite[3];
    public static Sprite infoPanel;
    public static Sprite leftPanel;
    public static Sprite headerSprite;
    public static Sprite sprite11;
    public static boolean winPending;
    public static boolean lossPending;
    public static Sprite[] menuItems = new Sprite[12];
    public static int menuState;
    public static int menuCount;
    public static int numItems;
    public static boolean dirty;
    public static int cursor;
    public static Sprite cursorWidget;
    public static Sprite frameSprite;
    public static boolean fillPaused;
    // Set on entering the main menu (37): updateState lays the menu out again once.
    public static boolean pendingReset;
    public static boolean redraw;
    public static boolean yEnabled;
    public static int[] clipRect = new int[4];
    public static int[] table14 = new int[4];
    public static int tickCount;
    // The step (12 or -12) moveMenuCursor gives a sliding list; nothing reads it yet. It is not
    // the main menu's key state in tickCount.
    public static int slideDelta;
    public static int value70;
    public static Sprite counterItem;
    public static int maxItems;
    public static int value72;
    public static int value73;
    public static Sprite okSprite;
    public static Sprite bottomBar;
    public static String[] placeholders = {"%a", "%p"};
    public static int currentColor;
    public static int targetColor;
    public static int colorA;
    public static int colorB;
    /**
     * Contacts recorded in order by addCollision, at most 200. resetSequence feeds them to the
     * rule machine from pairIndex.
     */
    public static Actor[][] actorPairs = new Actor[200][2];
    public static int collisionCount;
    public static int pairIndex;
    public static int stageIndex;
    public static int targetBall;
    // The message ids updateGame and finishRound queue after a foul (flags 0x200 and 0x400).
    public static int pendingEvent;
    public static int followEvent;
    public static int bonusCount;
    public static int bonusScore;
    public static boolean onTarget;
    public static boolean effectsOn;
    public static boolean adviceShown;
    public static boolean flag52;
    public static boolean flag53;
    /**
     * Per stage (0 to 4), an int table from resources 101 to 105: [0] is the layout resource and
     * [1] the message id startStage queues.
     */
    public static int[][] curveTables;
    /**
     * Colour schemes unlocked, bit n for scheme n, with bit 0 set from the start. enabledMask
     * (bits 0 to 2 at the start) marks the cards that can be chosen.
     */
    public static int unlockedBackgrounds = 1;
    public static int enabledMask = 7;
    public static int newUnlocks;
    /**
     * -1 marks a side that takes the saved colour scheme in selectIndex, gets the score block in
     * updateGame and gets the aim widgets in updateWidgets; otherwise 0.
     */
    public static int[] playerControl = new int[2];
    public static String[] playerNames = new String[2];
    public static int currentSide;
    public static int lastSide;
    public static int value89;
    public static int value90;
    public static boolean turnOpen;
    public static boolean canAct;
    public static boolean resumeFlag;
    public static boolean pendingEndTurn;
    public static boolean nextTurnAllowed;
    public static boolean waitingEnd;
    public static boolean sideChanged;
    public static boolean flag61;
    public static boolean flag62;
    public static boolean flag63;
    public static boolean flag64;
    public static boolean flag65;
    public static int value91 = 4096;
    /**
     * Cue-ball placement step of handleDpad: 1.0 in Q14.
     */
    public static int moveStep = 16384;
    public static int points;
    public static int requiredCount;
    public static int value95;
    public static boolean flag66;
    /**
     * scores[0][i] counts each of the four bonus kinds; scores[1][i] holds the points they earned.
     */
    public static int[][] scores = new int[2][4];
    /**
     * Six rows of four ints from resource 89, indexed by card field 4 >> 1.
     */
    public static int[][] priceTable;
    public static int hitCount;
    public static boolean bonusA;
    public static boolean bonusB;
    /**
     * Balls that met another object ball during the shot, as processCollision records them.
     */
    public static int pairMask;
    /**
     * Balls that touched a type 8, 16, 32 or 64 actor during the shot, or touched a ball that had;
     * checked when a ball meets a type-2 actor.
     */
    public static int cursorRow;
    /**
     * Visits in a row by the same side. updateGame adds one for each shot without flag 0x2.
     */
    public static int comboCount;
    /**
     * Type-2 contacts counted during the shot by processCollision.
     */
    public static int pendingCombo;
    /**
     * Card index per side, 0 to 6.
     */
    public static int[] levelSelect = new int[2];
    /**
     * Replay start positions, an x and a y for each of 16 balls, from the replay header. keyStates
     * is the running copy that runScript moves.
     */
    public static short[] keyCodes = new short[32];
    public static short[] keyStates = new short[32];
    /**
     * Replay script bytes after the header, read by runScript from scriptPos.
     */
    public static byte[] bulkData;
    public static int spriteX;
    public static int spriteY;
    public static int frameIndex;
    public static short headerSize;
    public static Actor activeBoard;
    /**
     * Type-2 actors from kind-25 objects, indexed by their third extra byte.
     */
    public static Actor[] pickups = new Actor[6];
    /**
     * Ball actors by number 0 to 15, from kinds 0 to 15 in loadObject.
     */
    public static Actor[] balls = new Actor[16];
    /**
     * Target list for stepTarget: rows of [angle, ball index], sorted by angle, targetCount of
     * them in use.
     */
    public static int[][] layoutTable = new int[15][2];
    public static int targetCount;
    public static int targetIndex;
    public static boolean musicOn = true;
    public static int value106;
    public static boolean flag70;
    public static Sprite aimSprite;
    public static Sprite counterLabel;
    public static Sprite bossWidget;
    public static boolean keepSprites;
    public static boolean hintActive;
    public static long lastTickTime;
    public static boolean needsUpdate;
    public static boolean hasPending;
    public static boolean needsPaint;
    /**
     * Colour scheme per side; saveSettings stores [0].
     */
    public static int[] selectedSlots = new int[2];
    /**
     * Ring colour that drawCursor blinks with; set by buildSplash and loadTables.
     */
    public static int topCornerX;
    // The scores screen's scroll position (two rows a step), which state 52 moves.
    public static int scrollOffset2;
    // The combo count resetLevel and advanceLevel start afresh at 1 (their piece's comboCount);
    // nothing reads it yet. It is not the ring colour in topCornerX.
    public static int levelCombo;
    public static int value108;
    public static int[] table18;
    public static int value109;
    public static boolean needsTransition;
    public static int value110 = 750;
    public static boolean isTransition;
    public static boolean flag78;
    public static boolean flag79;
    public static boolean flag80;
    public static boolean flag81;
    public static int activeSide;
    /**
     * Runs during class initialization, while currentSide is still 0, so baseX starts at 37.
     * Reading a static field through a null reference does not throw.
     */
    public static int baseX = 37 - ((GameAssets) null).currentSide * 37;
    public static int baseY;
    public static Sprite[] hintSprites = new Sprite[1];
    public static Sprite activeEffect;
    public static int effectIndex;
    public static int effectAnimation;
    public static int effectDuration;
    public static boolean effectLooping;
    public static boolean showScores;
    public static String[] messages = new String[5];
    public static boolean canSwap = true;
    public static int timer;
    public static boolean flag85 = true;
    public static int value118;
    public static boolean busy;
    public static int value119;
    public static Image backImage;
    public static String[] messageLines;
    public static String infoText;
    public static String infoTitle;
    public static int value120;
    public static boolean initialized;
    public static boolean flag88;
    /**
     * Per side, whether announcePlayerStatus still has to queue the group message that
     * resetPlayers prepared.
     */
    public static boolean[] statusAnnouncePending = new boolean[2];
    public static boolean flag89;
    public static int[] keyMap = new int[8];
    public static boolean[] buttonPressed = new boolean[2];
    /**
     * Three career cards of six ints: [0] state (0 empty, 1 to 4 as drawCard shows), [1] card
     * index, [2] game, [3] points, [4] progress step, [5] a counter that initStagePlayers lowers.
     */
    public static int[][] cardData = new int[3][6];
    public static int messageWriteIndex;
    // The value the career account (drawAccountInfo) shows on its second summary row; nothing
    // sets it yet.
    public static int bestScore;
    public static StringBuffer[][] cardNames = new StringBuffer[3][1];
    public static int messageReadIndex;
    public static int value123;
    public static int value124;
    public static String[] messageTexts;
    /**
     * Per queued message, the layout code passed as duration. 0 draws a centred box; 1 and 2 place
     * it beside the table.
     */
    public static int[] caseMap;
    public static int scriptPos;
    public static Object[] elements;
    public static long timerDeadline;
    /**
     * Band state: 0 none, 1 sliding in, 2 holding, 3 sliding out.
     */
    public static int bandState;
    public static Sprite[] bandLabels;
    public static int value127;
    public static int value128;
    public static boolean flag90;
    public static boolean flag91;
    public static Graphics canvasGraphics;
    public static int blinkTick;
    public static boolean flag92;
    public static Random random;
    public static int value130;

    // Read by Actor's cue handling and collision search.
    public static boolean ballPlaced;
    public static boolean quickRelease;
    public static boolean limitSearch;
    public static boolean boundedWorld;
    public static int timeLeft;
    // Read by GameCanvas: where the back buffer is drawn, whether it is clipped to the table,
    // whether the frame wait is skipped, and a resume noted while paused.
    public static int imageX;
    public static int imageY;
    public static boolean clipEnabled;
    public static boolean skipWait;
    public static boolean resumePending;
    // SpriteSheet saves the clip here while it draws a clipped frame.
    public static int[] savedClip = new int[4];

    static {
        // Gives each card its name buffer, then sizes the four-slot message queue arrays.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 1; col++) {
                cardNames[row][col] = new StringBuffer(5);
            }
        }
        messageTexts = new String[4];
        caseMap = new int[4];
        elements = new Object[16];
        bandLabels = new Sprite[2];
        flag92 = true;
    }

    /**
     * Returns the loaded bytes of a resource id, or null when the id is not loaded.
     */
    public static byte[] getData(int id) {
        return (byte[]) resources[id];
    }

    public static Image getImage(int id) {
        return (Image) resources[id];
    }

    // High 16 bits select the string table, low 16 bits the entry
    public static String getString(int id) {
        // For example, 4325379 is 0x420003: entry 3 of the string table held at resource 66.
        return ((String[]) resources[id >>> 16])[id & 0xffff];
    }

    private static int getPendingLoads() {
        return pendingLoads;
    }

    private static int groupOf(int id) {
        int group = -1;
        do {
            group++;
            id -= groupTable[group];
        } while (id >= 0);
        return group;
    }

    // Reads a big-endian base-128 number; the high bit of each byte marks a continuation
    private static int readVarInt(DataInputStream stream) {
        int value = 0;
        try {
            byte readByte;
            do {
                readByte = stream.readByte();
                value = value << 7 | readByte & 0x7f;
            } while (readByte < 0);
        } catch (Exception e1) {}
        return value;
    }

    public static void initResources() {
        loaderState = 1;
        resources = new Object[116];
        resourceFlags = new byte[116];
        groupTable = new int[12];
        groupTable[0] = 12;
        groupTable[1] = 43;
        groupTable[2] = 52;
        groupTable[3] = 9;
    }

    public static void requestResource(int id) {
        if ((resourceFlags[id] & 1) == 0) {
            resourceFlags[id] |= 1;
            pendingLoads++;
            int group = groupOf(id);
            if ((resourceFlags[id] & 2) == 0) {
                groupTable[group + 4]++;
            } else {
                groupTable[group + 8]--;
            }
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    public static void releaseResource(int id) {
        if ((resourceFlags[id] & 1) != 0) {
            resourceFlags[id] &= ~1;
            pendingUnloads++;
            int group = groupOf(id);
            if ((resourceFlags[id] & 2) != 0) {
                groupTable[group + 8]++;
            } else {
                groupTable[group + 4]--;
            }
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    // Frees released resources, then loads requested ones; a time limit of -1 means no limit
    public static int loadResources(int timeLimit) {
        int loaded = 0;
        done: {
            if (loaderState == 1) {
                loaded = -1;
            } else {
                loaderState = 3;
                int index = 0;
                if (pendingUnloads > 0) {
                    for (int group = 0; group < 4; group++) {
                        int left = groupTable[group];
                        while (groupTable[group + 8] > 0) {
                            if ((resourceFlags[index] & 3) == 2) {
                                pendingUnloads--;
                                resources[index] = null;
                                resourceFlags[index] &= ~2;
                                groupTable[group + 8]--;
                            }
                            index++;
                            left--;
                        }
                        index += left;
                    }
                    System.gc();
                }
                loaderState = 4;
                int current = loadIndex;
                long startTime = System.currentTimeMillis();
                for (int group = loadGroup; group < 4; group++) {
                    int remaining;
                    if (loadGroup == group && loadStream != null) {
                        remaining = groupRemaining;
                    } else {
                        remaining = groupTable[group];
                        groupRemaining = remaining;
                    }
                    if (groupTable[group + 4] > 0) {
                        try {
                            if (loadGroup != group || loadStream == null) {
                                loadStream = new DataInputStream(new Object().getClass()
                                        .getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(group))
                                        .toString()));
                                loadGroup = group;
                            }
                            while (groupTable[group + 4] > 0) {
                                int length = readVarInt(loadStream);
                                if ((resourceFlags[current] & 3) == 1) {
                                    loaded++;
                                    pendingLoads--;
                                    int size = length;
                                    int type = loadStream.readUnsignedByte();
                                    size--;
                                    switch (type) {
                                        case 3:
                                            {
                                                String[] strings = new String[readVarInt(loadStream)];
                                                for (int n = 0; n < strings.length; n++) {
                                                    byte[] bytes = new byte[readVarInt(loadStream)];
                                                    loadStream.readFully(bytes);
                                                    strings[n] = new String(bytes);
                                                }
                                                resources[current] = strings;
                                                break;
                                            }
                                        case 4:
                                            {
                                                byte[] bytes = new byte[size];
                                                loadStream.readFully(bytes);
                                                resources[current] = Image.createImage(bytes, 0, size);
                                                break;
                                            }
                                        default:
                                            {
                                                byte[] bytes = new byte[size];
                                                loadStream.readFully(bytes);
                                                resources[current] = bytes;
                                                break;
                                            }
                                    }
                                    resourceFlags[current] |= 6;
                                    groupTable[group + 4]--;
                                    System.gc();
                                    Thread.yield();
                                    long now = System.currentTimeMillis();
                                    if (timeLimit != -1 && now - startTime >= timeLimit) {
                                        current++;
                                        loadIndex = current;
                                        remaining--;
                                        groupRemaining = remaining;
                                        if (groupRemaining == 0) {
                                            if (pendingLoads == 0) {
                                                loaderState = 1;
                                                break done;
                                            }
                                            loadGroup++;
                                            loadIndex++;
                                            groupRemaining = 0;
                                            try {
                                                if (loadStream != null) {
                                                    loadStream.close();
                                                    loadStream = null;
                                                    System.gc();
                                                }
                                            } catch (Exception e1) {}
                                            loaderState = 2;
                                            break done;
                                        }
                                        loaderState = 2;
                                        return loaded;
                                    }
                                } else {
                                    loadStream.skip(length);
                                }
                                current++;
                                remaining--;
                                groupRemaining = remaining;
                            }
                            loadStream.close();
                            loadStream = null;
                            System.gc();
                        } catch (Exception e1) {}
                    }
                    current += remaining;
                    loadIndex = current;
                    groupRemaining = remaining;
                }
                loaderState = 1;
            }
        }
        loadGroup = 0;
        loadIndex = 0;
        groupRemaining = 0;
        try {
            if (loadStream != null) {
                loadStream.close();
                loadStream = null;
                System.gc();
            }
        } catch (Exception e1) {}
        return loaded;
    }

    public static int readShortLE(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 0) + ((bytes[offset + 1] & 0xff) << 8);
    }

    public static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8)
                + ((bytes[offset + 3] & 0xff) << 0);
    }

    public static short readShort(byte[] bytes, int offset) {
        return (short) (((bytes[offset] & 0xff) << 8) + ((bytes[offset + 1] & 0xff) << 0));
    }

    public static int randomInt(int bound) {
        int nextInt = new Random().nextInt();
        if (bound > 0) {
            nextInt %= bound;
        }
        return nextInt < 0 ? -nextInt : nextInt;
    }

    // Scales an RGB color so that its strongest channel becomes the given level
    public static int scaleColor(int color, int level) {
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int blue = (color & 0xff) >> 0;
        int max = red > green ? red : green;
        int strongest = max > blue ? max : blue;
        return red * level / strongest << 16 | green * level / strongest << 8 | blue * level / strongest << 0;
    }

    public static int bitCount(int value) {
        int count = 0;
        for (; value != 0; value >>= 1) {
            if ((value & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    public static int highestBit(int value) {
        int bit = 31;
        while (value != 0) {
            if ((value & 0x80000000) != 0) {
                return bit;
            }
            value <<= 1;
            bit--;
        }
        return -1;
    }

    // Lines are separated by '|' or 0x7f
    public static int countLines(String text) {
        int lines = 1;
        byte[] bytes = text.getBytes();
        for (int n = 0; n < bytes.length; n++) {
            if (bytes[n] == 124 || bytes[n] == 127) {
                lines++;
            }
        }
        return bytes.length == 0 ? 0 : lines;
    }

    // Returns the next line of the text, or null once all lines were returned
    public static String nextLine(String text) {
        if (tokenEnd == 0) {
            tokenStart = 0;
        }
        if (tokenStart == -1) {
            return null;
        }
        int found = 0;
        byte[] bytes = text.getBytes();
        tokenEnd = tokenStart;
        while (tokenEnd < bytes.length) {
            if (bytes[tokenEnd] == 124 || bytes[tokenEnd] == 127) {
                found = 1;
                break;
            }
            tokenEnd++;
        }
        String line;
        if (found != 0) {
            if (tokenEnd - tokenStart == 0) {
                line = "";
                tokenStart = tokenEnd + 1;
                tokenEnd++;
            } else {
                line = text.substring(tokenStart, tokenEnd);
                tokenStart = tokenEnd + 1;
            }
        } else {
            line = text.substring(tokenStart, bytes.length);
            tokenStart = -1;
        }
        return line;
    }

    public static int maxLineWidth(String text) {
        if (text.length() == 0) {
            return 0;
        }
        int maxWidth = 0;
        tokenEnd = 0;
        while (true) {
            String line = nextLine(text);
            if (line == null) {
                return maxWidth;
            }
            int width = measureText(line);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
    }

    public static int drawLines(Graphics canvasGraphics, String text, int x, int y, int color) {
        int lines = 0;
        tokenEnd = 0;
        while (true) {
            String line = nextLine(text);
            if (line == null) {
                return lines;
            }
            drawCentered(canvasGraphics, line, x, y, color);
            if (color != 9 && color != 11 && color != 10) {
                color = fontColor;
            }
            y += lineHeight;
            lines++;
        }
    }

    public static int drawCentered(Graphics canvasGraphics, String text, int x, int y, int color) {
        int width = measureText(text);
        drawStyledText(canvasGraphics, text, x - (width >> 1), y, color);
        return width;
    }

    public static void setFontColor(int color) {
        if (fontColor == color) {
            return;
        }
        fontColor = color;
        fontSprite.image[0] = fontImages[0];
    }

    public static void drawStyledText(Graphics gfx, String s, int posX, int posY, int colorScheme)
    {
        int     lineY       = 0;
        int     cursorY     = 0;
        int     xOffset     = 0;
        boolean fAcc  = false;
        boolean fAcc2 = false;
        boolean fAcc3 = false;
        // Schemes 9, 10 and 11 draw glyphs from rows 24, 48 and 72 pixels lower in the font sheet.
        // Other schemes go to setFontColor.
        if (colorScheme == 9) {
            fAcc         = true;
        } else if (colorScheme == 10) {
            fAcc2        = true;
        } else if (colorScheme == 11) {
            fAcc3        = true;
        } else {
            setFontColor(colorScheme);
        }
        byte[] decodedpxdata = s.getBytes();
        int width      = gfx.getClipX();
        int height     = gfx.getClipY();
        int pixelData     = gfx.getClipWidth();
        int serverPort    = gfx.getClipHeight();
        int i = 0;
        while (i < decodedpxdata.length)
        {
            gfx.setClip(width, height, pixelData, serverPort);
            int ch = decodedpxdata[i] & 0xFF;
            switch (ch)
            {
                case 95: // '_'
                    i++;
                    if (i >= decodedpxdata.length) return;
                    ch = decodedpxdata[i] & 0xFF;
                    switch (ch)
                    {
                        case 49: // '1'
                            setFontColor(1);
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                        case 50: // '2'
                            setFontColor(2);
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                        case 57: // '9'
                            fAcc  = true;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                        case 45: // '-'
                            fAcc  = false;
                            fAcc2 = true;
                            fAcc3 = false;
                            break;
                        case 61: // '='
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = true;
                            break;
                        default:
                            setFontColor(0);
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                    }
                    break;
                case 124: // '|'
                    lineY   = 0;
                    cursorY += lineHeight;
                    xOffset = 0;
                    break;
                case 127: // '\u007F'
                    lineY   = 0;
                    cursorY += lineHeight;
                    break;
                case 37: // '%'
                    if (i + 1 < decodedpxdata.length && decodedpxdata[i + 1] == 116)
                    {
                        i++;
                        xOffset += tabWidth;
                        break;
                    }
                    // any other '%' is drawn as a glyph
                default:
                    byte charWidth = TextUtil.charWidths[decodedpxdata[i] & 0xFF];
                    if (decodedpxdata[i] == 94)
                    {
                        i++;
                        if (i >= decodedpxdata.length) return;
                        int next = decodedpxdata[i] & 0xFF;
                        switch (next)
                        {
                            case 117: // 'u'
                                charWidth = 73;
                                break;
                            case 100: // 'd'
                                charWidth = 74;
                                break;
                            case 108: // 'l'
                                charWidth = 75;
                                break;
                            case 114: // 'r'
                                charWidth = 76;
                                break;
                        }
                    }
                    if (charWidth >= 0)
                    {
                        int charHeight = 0;
                        if (charWidth >= 56 && charWidth != 64 && charWidth != 72 && charWidth != 78)
                            charHeight = (charWidth == 66 || charWidth == 67 || charWidth == 69) ? -2 : -1;
                        if (fAcc)
                            fontSprite.animDef.drawClipped(fontSprite, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, SpriteSheet.getFrameOffsetX(35, charWidth), SpriteSheet.getFrameOffsetY(35, charWidth) + 24, SpriteSheet.getPaletteG(35, charWidth), SpriteSheet.getPaletteB(35, charWidth), 0, gfx);
                        else if (fAcc2)
                            fontSprite.animDef.drawClipped(fontSprite, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, SpriteSheet.getFrameOffsetX(35, charWidth), SpriteSheet.getFrameOffsetY(35, charWidth) + 48, SpriteSheet.getPaletteG(35, charWidth), SpriteSheet.getPaletteB(35, charWidth), 0, gfx);
                        else if (fAcc3)
                            fontSprite.animDef.drawClipped(fontSprite, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, SpriteSheet.getFrameOffsetX(35, charWidth), SpriteSheet.getFrameOffsetY(35, charWidth) + 72, SpriteSheet.getPaletteG(35, charWidth), SpriteSheet.getPaletteB(35, charWidth), 0, gfx);
                        else
                        {
                            fontSprite.animDef.drawSprite(fontSprite, charWidth, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, 0, gfx);
                        }
                        lineY += SpriteSheet.getPaletteG(35, charWidth) + charSpacing;
                    }
                    else
                    {
                        lineY += spaceWidth;
                    }
                    break;
            }
            i++;
        }
    }

    public static void drawVerticalText(Graphics gfx, String s, int posX, int posY, int mode)
    {
        int cursorY    = 0;
        setFontColor(mode);
        byte asciiBytes[] = s.getBytes();
        int i = 0;
        while (i < asciiBytes.length)
        {
            switch (asciiBytes[i] & 0xFF)
            {
                case 95: // '_'
                    i++;
                    if (i >= asciiBytes.length) return;
                    switch (asciiBytes[i] & 0xFF)
                    {
                        case 49: // '1'
                            setFontColor(1);
                            break;
                        case 50: // '2'
                            setFontColor(2);
                            break;
                        default:
                            setFontColor(0);
                            break;
                    }
                    break;
                default:
                    byte charWidth = TextUtil.charWidths[asciiBytes[i] & 0xFF];
                    if (asciiBytes[i] == 94)
                    {
                        i++;
                        if (i >= asciiBytes.length) return;
                        int next = asciiBytes[i] & 0xFF;
                        switch (next)
                        {
                            case 117: // 'u'
                                charWidth = 73;
                                break;
                            case 100: // 'd'
                                charWidth = 74;
                                break;
                            case 108: // 'l'
                                charWidth = 75;
                                break;
                            case 114: // 'r'
                                charWidth = 76;
                                break;
                        }
                    }
                    if (charWidth < 0)
                    {
                        cursorY += spaceWidth;
                        break;
                    }
                    fontSprite.animDef.drawSprite(fontSprite, charWidth, posX, posY + cursorY, 0, gfx);
                    cursorY += SpriteSheet.getPaletteB(35, charWidth) + charSpacing;
                    break;
            }
            i++;
        }
    }

    public static int measureText(String s)
    {
        int totalWidth  = 0;
        byte decodedpxdata[] = s.getBytes();
        int i = 0;
        while (i < decodedpxdata.length)
        {
            int ch = decodedpxdata[i] & 0xFF;
            if (ch == 95)
            {
                i++;
            }
            else
            {
                byte charWidth = TextUtil.charWidths[decodedpxdata[i] & 0xFF];
                if (charWidth >= 0)
                {
                    totalWidth += SpriteSheet.getPaletteG(35, charWidth) + charSpacing;
                }
                else
                {
                    totalWidth += spaceWidth;
                }
            }
            i++;
        }
        return totalWidth;
    }

    private static void setSpacing(int charSpacing2, int spaceWidth2, int tabWidth2, int lineHeight2)
    {
        charSpacing = (byte)charSpacing2;
        spaceWidth  = (byte)spaceWidth2;
        tabWidth    = (byte)tabWidth2;
        lineHeight  = (byte)lineHeight2;
    }

    private static void resetSpacing()
    {
        charSpacing = -1;
        spaceWidth   = 3;
        tabWidth  = 8;
        lineHeight  = 9;
    }

    private static void init()
    {
        requestResource(94);
        loadResources(-1);
        TextUtil.charWidths = getData(94);
        if (fontImages[0] == null)
        {
            requestResource(6);
            requestResource(48);
            loadResources(-1);
            fontImages[0] = getImage(48);
            fontSprite    = new Sprite(6, -1);
            fontSprite.image  = new Image[1];
            fontSprite.image[0] = fontImages[0];
            releaseResource(48);
            releaseResource(6);
            loadResources(-1);
            resetSpacing();
        }
    }

    /** Square root in 14-bit fixed point via lookup table; keeps the sign of the input. */
    public static int fixedSqrt(int value)
    {
        int negated = Math.abs(value);
        if (negated == 0)
            return 1;
        int result = 0;
        if (negated >= 65536)
        {
            if (negated >= 16777216)
            {
                if (negated >= 268435456)
                {
                    if (negated >= 1073741824)
                    {
                        if (negated >= 0x7fffffff)
                            return 1023;
                        result = buffer[negated >> 24] << 8;
                    }
                    else
                    {
                        result = buffer[negated >> 22] << 7;
                    }
                }
                else if (negated >= 67108864)
                {
                    result = buffer[negated >> 20] << 6;
                }
                else
                {
                    result = buffer[negated >> 18] << 5;
                }
            }
            else if (negated >= 1048576)
            {
                if (negated >= 4194304)
                {
                    result = buffer[negated >> 16] << 4;
                }
                else
                {
                    result = buffer[negated >> 14] << 3;
                }
            }
            else if (negated >= 262144)
            {
                result = buffer[negated >> 12] << 2;
            }
            else
            {
                result = buffer[negated >> 10] << 1;
            }
            int estimate = (result + 1 + negated / result) / 2;
            if (estimate * estimate > negated)
                estimate--;
            result = estimate << 7;
        }
        else if (negated >= 256)
        {
            int estimate;
            if (negated >= 4096)
            {
                if (negated >= 16384)
                {
                    estimate = (buffer[negated >> 8] >> 0) + 1;
                }
                else
                {
                    estimate = (buffer[negated >> 6] >> 1) + 1;
                }
            }
            else if (negated >= 1024)
            {
                estimate = (buffer[negated >> 4] >> 2) + 1;
            }
            else
            {
                estimate = (buffer[negated >> 2] >> 3) + 1;
            }
            if (estimate * estimate > negated)
                estimate--;
            result = estimate << 7;
        }
        else
        {
            result = (buffer[negated] >> 4) << 7;
        }
        if (value <= 0)
            return -result;
        return result;
    }

    public static int sinLookup(int a)
    {
        int index = a & 0xFF;
        if (index < 64)
            return levels[index];
        if (index < 128)
            return levels[128 - index];
        if (index < 192)
            return -levels[index - 128];
        return -levels[256 - index];
    }

    public static int cosLookup(int a)
    {
        int index = a & 0xFF;
        if (index < 64)
            return levels[64 - index];
        if (index < 128)
            return -levels[index - 64];
        if (index < 192)
            return -levels[192 - index];
        return levels[index - 192];
    }

    public static int cosFixed(int a)
    {
        return sinFixed(65536 * 16 - a);
    }

    public static int sinFixed(int a)
    {
        int frac = a & 0x3fff;
        int index = a >> 14 & 0xFF;
        int cLow  = cosLookup(index);
        int cHigh = cosLookup(index + 1);
        return cLow + (int)((long)frac * ((long)(cHigh - cLow) << 10) >> 24);
    }

    public static void loadTables2()
    {
        if (levels == null)
        {
            requestResource(99);
            requestResource(100);
            loadResources(-1);
            byte sinData[] = getData(99);
            int count = sinData.length >> 2;
            levels = new int[count];
            int offset = 0;
            int i = 0;
            while (i < count)
            {
                levels[i] = readInt(sinData, offset);
                i++;
                offset += 4;
            }
        }
        if (buffer == null)
        {
            byte sqrtData[] = getData(100);
            int count = sqrtData.length >> 2;
            buffer = new int[count];
            int offset = 0;
            int i = 0;
            while (i < count)
            {
                buffer[i] = readInt(sqrtData, offset);
                i++;
                offset += 4;
            }
            releaseResource(100);
            releaseResource(99);
        }
    }

    /** Arc tangent of a 14-bit fixed-point value as an angle of 256 steps per turn. */
    public static int arcTan(int index)
    {
        if (index > 16384)
            return 64 - arcTan((int)(4398046511104L / index >> 14));
        if (index < -16384)
            return 192 - arcTan((int)(4398046511104L / index >> 14));
        index <<= 2;
        long squared = (long)index * index >> 16;
        return (int)((((((((((1365L * squared >> 16) - 5579L) * squared >> 16) + 11805L) * squared >> 16) - 21646L) * squared >> 16)
                + 65527L) * index >> 16 << 8) / 411775L & 0xFFL);
    }

    public static int atan2Fixed(int x, int y)
    {
        if (y == 0)
        {
            if (x < 0)
                return 192;
            return 64;
        }
        if (y < 0)
            return 128 - arcTan((int)(((long)x << 28) / (long)(-y) >> 14)) & 0xFF;
        return arcTan((int)(((long)x << 28) / (long)y >> 14)) & 0xFF;
    }

    public static int[] newVector(int x, int y)
    {
        return new int[] { x, y };
    }

    public static int[] copyVector(int vec[])
    {
        return new int[] { vec[0], vec[1] };
    }

    public static void setVector(int dest[], int src[])
    {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static void assignVector(int vec[], int x, int y)
    {
        vec[0] = x;
        vec[1] = y;
    }

    public static int vectorLength(int vec[])
    {
        if (vec[0] == 0)
            return Math.abs(vec[1]);
        if (vec[1] == 0)
            return Math.abs(vec[0]);
        return fixedSqrt((int)((long)vec[0] * (long)vec[0] >> 14) + (int)((long)vec[1] * (long)vec[1] >> 14));
    }

    public static int vectorLengthSquared(int vec[])
    {
        return (int)((long)vec[0] * (long)vec[0] >> 14) + (int)((long)vec[1] * (long)vec[1] >> 14);
    }

    public static void normalizeVector(int vec[])
    {
        int len = vectorLength(vec);
        if (len != 0)
        {
            vec[0] = (int)(((long)vec[0] << 28) / (long)len >> 14);
            vec[1] = (int)(((long)vec[1] << 28) / (long)len >> 14);
        }
        else
        {
            vec[0] = 0;
            vec[1] = 0;
        }
    }

    public static void addVector(int dest[], int src[])
    {
        dest[0] += src[0];
        dest[1] += src[1];
    }

    public static void subtractVector(int dest[], int src[])
    {
        dest[0] -= src[0];
        dest[1] -= src[1];
    }

    public static void scaleVector(int vec[], int scale)
    {
        vec[0] = (int)((long)vec[0] * (long)scale >> 14);
        vec[1] = (int)((long)vec[1] * (long)scale >> 14);
    }

    public static void divideVector(int vec[], int divisor)
    {
        vec[0] = (int)(((long)vec[0] << 28) / (long)divisor >> 14);
        vec[1] = (int)(((long)vec[1] << 28) / (long)divisor >> 14);
    }

    public static int dotProduct(int a[], int b[])
    {
        return (int)((long)a[0] * (long)b[0] >> 14) + (int)((long)a[1] * (long)b[1] >> 14);
    }

    public static void perpendicular(int vec[])
    {
        int tmp = vec[0];
        vec[0] = -vec[1];
        vec[1] = tmp;
    }

    public static void rotateVector(int vec[], int angle)
    {
        int s = sinFixed(angle);
        int c = cosFixed(angle);
        int tmp = vec[0];
        vec[0] = (int)((long)vec[0] * (long)s >> 14) - (int)((long)vec[1] * (long)c >> 14);
        vec[1] = (int)((long)tmp * (long)c >> 14) + (int)((long)vec[1] * (long)s >> 14);
    }

    public static long adler32Update(long crc, byte data[], int offset, int len)
    {
        long sumA = crc & 0xffffL;
        long sumB = crc >> 16 & 0xffffL;
        while (len-- > 0)
        {
            sumA += data[offset++] & 0xFF;
            sumB += sumA;
            sumA %= 65521L;
            sumB %= 65521L;
        }
        return sumB << 16 | sumA;
    }

    public static void initCrcTable()
    {
        if (crcTable != null)
            return;
        crcTable = new long[256];
        int n = 0;
        do
        {
            long c = n & 0x00000000FFFFFFFFL;
            int k = 0;
            do
            {
                boolean lowBit = (c & 1L) != 0L;
                if (lowBit)
                    c = 0xEDB88320L ^ c >> 1;
                else
                    c >>= 1;
            } while (++k < 8);
            crcTable[n] = c & 0x00000000FFFFFFFFL;
        } while (++n < 256);
    }

    private static long crc32Update(long crc, byte data[], int offset, int len)
    {
        initCrcTable();
        int i = offset;
        while (i < offset + len)
        {
            crc = crcTable[((int)crc ^ data[i]) & 0xFF] ^ crc >> 8;
            i++;
        }
        return crc;
    }

    public static int crc32(byte data[], int off, int length)
    {
        return (int)(crc32Update(0x00000000FFFFFFFFL, data, off, length) ^ 0x00000000FFFFFFFFL);
    }

    public static int readInt32(byte data[], int offset)
    {
        return ((data[offset]   & 0xFF) << 24)
                + ((data[offset + 1] & 0xFF) << 16)
                + ((data[offset + 2] & 0xFF) <<  8)
                + ( data[offset + 3] & 0xFF);
    }

    public static int writeInt32(byte data[], int offset, int value)
    {
        data[offset] = (byte)(value >> 24 & 0xFF);
        data[offset + 1] = (byte)(value >> 16 & 0xFF);
        data[offset + 2] = (byte)(value >>  8 & 0xFF);
        data[offset + 3] = (byte)(value & 0xFF);
        return offset + 4;
    }

    /** Copies the payload into the chunk at offset 41 (at most the length stored at 33) and rewrites its CRC. */
    public static void embedPayload(byte data[], byte payload[])
    {
        int len  = readInt32(data, 33);
        int n    = Math.min(len, payload.length);
        System.arraycopy(payload, 0, data, 41, n);
        int crcOffset = 41 + n;
        int checksum = crc32(data, 37, n + 4);
        writeInt32(data, crcOffset, checksum);
    }

    /**
     * Mirrors the raw rows of a PNG with stored (uncompressed) image data in place,
     * 1 = horizontally, 2 = vertically, and rewrites the Adler-32 and CRC checksums.
     */
    public static void decodePng(byte data[], int direction)
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            int height    = 0;
            int rowLength  = 0;
            int skipPadding   = 0;
            dataInputStream.skip(8L);
            do
            {
                int len = dataInputStream.readInt();
                int chunkType = dataInputStream.readInt();
                switch (chunkType)
                {
                    case 1229278788: // IEND
                        return;
                    case 1229209940: // IDAT
                    {
                        int dataLen   = data.length - dataInputStream.available() - 4;
                        int dataStart    = dataLen + 11;
                        int rowHalf = (rowLength - 1) >> 1;
                        int colEnd   = dataStart + height * rowLength;
                        int halfHeight   = height >> 1;
                        byte rowBuffer[] = direction == 2 ? new byte[rowLength] : new byte[1];
                        dataInputStream.skip(len);
                        for (int row = 0; row < height; row++)
                        {
                            if (direction == 1)
                            {
                                int index = dataStart + rowLength - 1;
                                int rowEnd = dataStart + 1;
                                for (int counter = 0; counter < rowHalf; counter++)
                                {
                                    rowBuffer[0] = data[index];
                                    byte b = data[rowEnd];
                                    data[rowEnd++] = skipPadding != 0 ? (byte)(((rowBuffer[0] & 0xF) << 4) | ((rowBuffer[0] & 0xF0) >> 4)) : rowBuffer[0];
                                    data[index--] = skipPadding != 0 ? (byte)(((b & 0xF) << 4) | ((b & 0xF0) >> 4)) : b;
                                }
                            }
                            else
                            {
                                if (direction != 2)
                                {
                                    dataStart = colEnd;
                                    break;
                                }
                                int rowStart = dataStart;
                                // The row at the same distance from the bottom. Swapping stops
                                // at the middle; otherwise the rows would be swapped back.
                                int mirrorRow = colEnd - (row + 1) * rowLength;
                                if (row >= halfHeight)
                                {
                                    dataStart = colEnd;
                                    break;
                                }
                                System.arraycopy(data, rowStart, rowBuffer, 0, rowLength);
                                System.arraycopy(data, mirrorRow, data, rowStart, rowLength);
                                System.arraycopy(rowBuffer, 0, data, mirrorRow, rowLength);
                            }
                            dataStart += rowLength;
                        }
                        rowBuffer = null;
                        int len2 = rowLength * height;
                        long adler = adler32Update(1L, data, dataStart - len2, len2);
                        int crcOffset = writeInt32(data, dataStart, (int)adler);
                        long storedCrc = (data[crcOffset] & 0xFF) << 24
                                | (data[crcOffset + 1] & 0xFF) << 16
                                | (data[crcOffset + 2] & 0xFF) <<  8
                                | data[crcOffset + 3] & 0xFF;
                        int chunkCrc = crc32(data, dataLen, len + 4);
                        writeInt32(data, crcOffset, chunkCrc);
                        break;
                    }
                    case 1229472850: // IHDR
                    {
                        int width  = dataInputStream.readInt();
                        height      = dataInputStream.readInt();
                        int bitDepth = dataInputStream.readByte();
                        dataInputStream.readByte();
                        rowLength  = width * bitDepth / 8 + 1;
                        skipPadding   = bitDepth == 4 ? 1 : 0;
                        dataInputStream.skip(3L);
                        break;
                    }
                    default:
                        dataInputStream.skip(len);
                        break;
                }
                dataInputStream.skip(4L);
            } while (true);
        }
        catch (Exception ignored)
        {
            // malformed data is left as far as it was processed
        }
    }

    public static int nextPixel(int val)
    {
        byte data[] = getData(val);
        int value = data[readIndex++] & 0xFF;
        data = null;
        readIndex = 0;
        return value;
    }

	public static int loadObject(int dataId, int start) {
		byte[] data = getData(dataId);

		byte[] extra = null;

		int unsetA = -1;

		int unsetB = 0;
		if (readIndex == 0) {
			entryCount = data[readIndex++] & 0xFF;
			
			dataPos = readIndex + entryCount * 7;
		}
		int index = start;
		if (index < entryCount) {
			// 每个条目的字段按列存放: 附加长度, 序号, 类型, x低位, x高位, y低位, y高位
			int seqIndex = data[readIndex + entryCount * 1] & 0xF;
			
			int highNibble = (data[readIndex + entryCount * 1] & 0xF0) >> 4;
			
			byte kind = data[readIndex + entryCount * 2];
			
			int posX = data[readIndex + entryCount * 3] & 0xFF
					| (data[readIndex + entryCount * 4] & 0xFF) << 8;
			
			int posY = data[readIndex + entryCount * 5] & 0xFF
					| (data[readIndex + entryCount * 6] & 0xFF) << 8;
			
			int extraLen = data[readIndex + entryCount * 0] & 0xFF;

			if (extraLen > 0) {
				extra = new byte[extraLen];
				for (int k = 0; k < extraLen; k++) {
					extra[k] = data[dataPos++];
				}
			}
			readIndex++;
			currentAnim = null;
			if ((kind != 25) && (kind != 26)) {
				int off = 9 * kind;
				int hiWord = readInt(slotTable, off + 4);
				
				int loWord = readInt(slotTable, off + 0);
				
				byte layerByte = slotTable[(off + 8)];
				
				currentAnim = new Sprite(loWord, hiWord, unsetA, unsetB, false, layerByte);
				currentAnim.kind = kind;
				currentAnim.layer = 0;
				currentAnim.sequence = seqIndex;
				currentAnim.posX = posX;
				currentAnim.posY = posY;
			}
			currentSprite = null;
			
			if ((kind >= 0) && (kind <= 15)) {
				currentAnim.priority = 1;
				currentAnim.persistent = true;
				currentSprite = new Actor(1, null);
				// 坐标转为 14 位定点数
				currentSprite.setPosition(posX << 14, -posY << 14);
				assignVector(currentSprite.boundsMin, posX << 14, -posY << 14);
				balls[kind] = currentSprite;
			} else {
				if (kind == 25) {
					byte tagA = extra[0];
					byte tagB = extra[1];
					byte tagC = extra[2];
					currentSprite = new Actor(2, null);
					currentSprite.setPosition(posX << 14, -posY << 14);
					assignVector(currentSprite.boundsMin, posX + tagA << 14, -(posY + tagB) << 14);
					pickups[tagC] = currentSprite;
					
					index++;
					if (index >= entryCount) {
						index = -1;
						readIndex = 0;
					}
					return index;
				}
				if (kind == 26) {
					if (cachedTable != null) {
						currentSprite = new Actor(8, null);
						setVector(currentSprite.boundsMin, cachedTable);
						assignVector(currentSprite.boundsMax, posX << 14, -posY << 14);
						if (scrollOffset++ % 4 == 0) {
							Actor.obstacles[(18 + extraSpawnIndex++)] = currentSprite;
						} else {
							Actor.obstacles[(bodyCount++)] = currentSprite;
						}
						setVector(currentSprite.heading, currentSprite.boundsMax);
						subtractVector(currentSprite.heading, cachedTable);
						normalizeVector(currentSprite.heading);
						setVector(currentSprite.sideVector, currentSprite.heading);
						perpendicular(currentSprite.sideVector);
					}
					if ((extra[0] & 0x2) == 0) {
						currentSprite = new Actor(16, null);
						currentSprite.setPosition(posX << 14, -posY << 14);
						Actor.walls[(specialCount++)] = currentSprite;
					}
					if ((extra[0] & 0x1) != 0) {
						cachedTable = null;
					} else {
						cachedTable = newVector(posX << 14, -posY << 14);
					}
					currentSprite.slot = kind;
					index++;
					if (index >= entryCount) {
						index = -1;
						readIndex = 0;
					}
					return index;
				}
			}
			Actor current = currentSprite;
			currentSprite.animation = currentAnim;
			
			currentSprite.slot = kind;
			if (imageCache == null) {
				first = currentSprite;
				imageCache = first;
				currentSprite.linked = null;
			} else {
				imageCache.linked = currentSprite;
				currentSprite.linked = null;
				imageCache = currentSprite;
			}
			switch (kind) {
			case 0:
				cueBall = currentSprite;
				break;
			case 8:
				targetSprite = currentSprite;
				break;
			}
		}
		data = null;
		index++;
		if (index >= entryCount) {
			index = -1;
			readIndex = 0;
		}
		return index;
	}

	public static void applyLayout(int layout) {
		for (Actor i = first; i != null; i = i.linked) {
			i.removed = true;
			i.removed = true;
			i.animation.unregister();
		}
		int pos = 0;
		requestResource(layout);
		loadResources(-1);
		byte[] data = getData(layout);
		int count = data[pos++] & 0xFF;
		int fieldBase = pos + count * 7;
		int offsetAdj = 0;
		if ((layout == 107) || (layout == 108)) {
			offsetAdj = -3;
		}
		for (int k = 0; k < count; k++) {
			// 每个条目的字段按列存放: 序号, 类型, x低位, x高位, y低位, y高位
			byte seq = data[(pos + count * 1)];
			byte type = data[(pos + count * 2)];
			int x = (data[(pos + count * 3)] & 0xFF) - offsetAdj | (data[(pos + count * 4)] & 0xFF) << 8;
			int y = data[(pos + count * 5)] & 0xFF | (data[(pos + count * 6)] & 0xFF) << 8;
			pos++;
			Actor actor = first;
			while (actor.slot != type)
				actor = actor.linked;
			actor.removed = false;
			actor.target = null;
			actor.priority = 3;
			if ((type != 25) && (type != 26)) {
				actor.animation.sequence = seq;
				actor.animation.posX = x;
				actor.animation.posY = y;
				actor.animation.frame = 0;
				actor.animation.tick = 0;
				actor.animation.pendingSequence = -1;
			}
			if ((type >= 0) && (type <= 15)) {
				actor.setPosition(x << 14, -y << 14);
				assignVector(actor.boundsMin, x << 14, -y << 14);
				actor.removed = false;
			}
			actor.reduceActivation();
		}
		data = null;
	}

	public static boolean canMove(Actor actor) {
		return (actor.type == 1) && (!actor.removed) && (actor != cueBall);
	}

	public static boolean flagOutOfBounds() {
		boolean changed = false;
		for (int i = 15; i >= 0; i--) {
			if (((activeMask & 1 << i) == 0) && (balls[i].target == null)) {
				Actor a = balls[i];
				if ((a.posX + 40960 < 180224) || (a.posX - 40960 > 1294336) || (-a.posY + 40960 < 163840)
						|| (-a.posY - 40960 > 2441216)) {
					// Block 0 (the cue ball) leaving the table always gives the ball in hand
					// (hintsDisabled), but with flag 0x1000 it
					// is neither marked nor counted, and changed is reset to false even if a
					// higher block already set it.
					if (i == 0) {
						hintsDisabled = true;
						allowSpawn = false;
						if ((flags & 0x1000) != 0) {
							changed = false;
							continue;
						}
					}
					activeMask |= 1 << i;
					aimSettled = true;
					changed = true;
				}
			}
		}
		return changed;
	}

	public static void updateGame() {
		int side = currentSide;
		cooldown = (byte) (cooldown - 1);
		if (((flags & 0x1) == 0) && (canAct) && (flagOutOfBounds())) {
			flags |= 16898;
			pendingEvent = 4325379;
		}
		if (((flags & 0x4000) != 0) && (difficulty == 2)) {
			hintsDisabled = true;
			allowSpawn = false;
			if (++streak[side] == 3) {
				pendingEvent = 4325380;
				followEvent = 4325386;
				flags = (flags | 0x608);
				flags = (flags | 0x200);
				flags = (flags | 0x400);
			} else if ((flags & 0x40) == 0) {
				pendingEvent = 4325379;
				flags |= 512;
			}
		} else {
			streak[side] = 0;
		}
		if ((flags & 0x10000) != 0) {
			bossAlive = false;
		}
		if ((flags & 0x8) != 0) {
			cardSprites[levelSelect[currentSide]].sequence = 0;
			cardSprites[levelSelect[currentSide]].redraw = true;
			cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
			cardSprites[levelSelect[(1 - currentSide)]].redraw = true;
			if (menuMode == 5) {
				if ((levelSelect[1] == 6) || (levelSelect[1] == 3)) {
					cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
				} else {
					cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
				}
			}
			phaseCode = 2;
			if (menuMode == 1)
				canSwap = false;
			if ((menuMode == 1) && (cardData[currentIndex2][3] < requiredCount)
					&& (currentSide != 0)) {
				canSwap = true;
			}
		}
		if ((flags & 0x10) != 0) {
			cardSprites[levelSelect[currentSide]].sequence = 0;
			cardSprites[levelSelect[currentSide]].redraw = true;
			cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
			cardSprites[levelSelect[(1 - currentSide)]].redraw = true;
			if (menuMode == 5) {
				if ((levelSelect[1] == 5)
						|| (levelSelect[1] == 3)
						|| (levelSelect[1] == 6)) {
					cardSprites[levelSelect[1]].sequence = 0;
				} else {
					cardSprites[levelSelect[1]].sequence = 0;
				}
			} else if (levelSelect[1] == 5) {
				cardSprites[levelSelect[1]].sequence = 0;
			}
			phaseCode = 3;
			if (menuMode == 1)
				canSwap = false;
			if ((menuMode == 1) && (cardData[currentIndex2][3] < requiredCount)
					&& (currentSide == 0))
				canSwap = true;
		}
		if ((flags & 0x20) != 0) {
			phaseCode = 1;
		}
		if (((flags & 0x1) != 0)
				|| ((!turnOpen) && ((flags & 0x10000) != 0))) {
			turnOpen = false;
			if (difficulty == 1) {
				dragging = true;
			}
			hintsDisabled = true;
			allowSpawn = false;
			active = true;
			// 暂存母球位置, 重新布局后恢复
			int[] saved = Actor.vectorPool[(++Actor.poolTop)];
			saved[0] = cueBall.posX;
			saved[1] = cueBall.posY;
			if (difficulty == 0) {
				updateTasks();
				applyLayout(107);
			} else if (difficulty == 1) {
				updateTasks();
				applyLayout(107);
				resetRenderTables();
			} else if (difficulty == 2) {
				applyLayout(108);
			}
			refreshAll();
			cueBall.setPosition(saved[0], saved[1]);
			cueBall.animation.unregister();
			saved = null;
			Actor.poolTop -= 1;
		}
		if (((flags & 0x40) != 0) || ((flags & 0x4000) != 0)) {
			if (difficulty == 1) {
				dragging = true;
			}
			hintsDisabled = true;
			allowSpawn = false;
			if ((flags & 0x1000) != 0) {
				gameOver2 = true;
			}
			if ((flags & 0x40) != 0) {
				gameOver2 = true;
			}
		}
		if ((flags & 0x80) != 0) {
			int first;
			int second;
			if ((flags & 0x100) != 0) {
				first = 1 - currentSide;
				second = currentSide;
			} else {
				first = currentSide;
				second = 1 - currentSide;
			}
			resetPlayers(first, second);
		}
		if ((canAct) && (turnOpen) && ((difficulty == 0) || (difficulty == 1))) {
			int freeA = 1;
			int freeB = 1;
			for (Actor i = first; i != null; i = i.linked) {
				if ((i.type == 1) && (!i.removed)) {
					if ((masks[((currentSide << 2) + 0)] & 1 << i.slot) != 0) {
						freeA = 0;
					}
					if ((masks[((1 - currentSide << 2) + 0)] & 1 << i.slot) != 0) {
						freeB = 0;
					}
				}
			}
			if ((freeA != 0) && ((flags & 0x8) == 0) && ((flags & 0x10) == 0)) {
				sideDone[currentSide] = true;
				masks[((currentSide << 2) + 1)] = 256;
				masks[((currentSide << 2) + 0)] = 256;
				arrowButtons[currentSide].frame = 8;
			}
			if ((freeB != 0) && ((flags & 0x10) == 0) && ((flags & 0x8) == 0)) {
				sideDone[(1 - currentSide)] = true;
				masks[((1 - currentSide << 2) + 1)] = 256;
				masks[((1 - currentSide << 2) + 0)] = 256;
				arrowButtons[(1 - currentSide)].frame = 8;
			}
		}
		if ((flags & 0x2) != 0) {
			comboCount = 0;
			if (cooldown <= 0) {
				cardSprites[levelSelect[currentSide]].sequence = 0;
				cardSprites[levelSelect[currentSide]].redraw = true;
				anims[currentSide].unregister();
				nextSide();
				cardSprites[levelSelect[currentSide]].sequence = 0;
				cardSprites[levelSelect[currentSide]].redraw = true;
				anims[currentSide].register();
				if ((difficulty == 1) && (canAct) && ((flags & 0x40000) != 0)) {
					cooldown = 2;
				} else {
					cooldown = 1;
				}
			}
		} else {
			comboCount += 1;
			lastSide = currentSide;
			if (cooldown <= 0) {
				cooldown = 1;
			}
		}
		if ((flags & 0x800) != 0) {
			canAct = false;
		} else {
			canAct = true;
		}
		if (((flags & 0x20000) != 0) && (difficulty == 2)) {
			initialized = true;
			byte prevMode = colorMode;
			colorMode = 15;
			for (Actor scan = cueBall.linked; (scan != null) && (scan.slot <= 15); scan = scan.linked) {
				if ((scan.slot <= colorMode) && (!scan.removed)) {
					colorMode = (byte) scan.slot;
				}
			}
			arrowButtons[currentSide].frame = ((short) colorMode);
			arrowButtons[(1 - currentSide)].frame = ((short) colorMode);
			if (turnOpen) {
				if ((prevMode != colorMode)
						|| (colorMode == 1)) {
					arrowButtons[0].active = false;
					arrowButtons[currentSide].register();
					arrowButtons[(1 - currentSide)].register();
					arrowButtons[currentSide].redraw = true;
					arrowButtons[(1 - currentSide)].redraw = true;
					masks[((currentSide << 2) + 1)] = (1 << colorMode);
					masks[((1 - currentSide << 2) + 1)] = (1 << colorMode);
				}
			} else if ((prevMode != colorMode)
					|| (colorMode == 1)) {
				masks[((currentSide << 2) + 1)] = (1 << colorMode);
				masks[((1 - currentSide << 2) + 1)] = (1 << colorMode);
			}
		}
		if ((playerControl[side] == -1)
				&& ((difficulty == 2) || ((flags & 0x2000) != 0))
				&& ((flags & 0x2) == 0) && (pendingCombo > 0)
				&& (turnOpen) && ((flags & 0x10) == 0)
				&& (gameMode != 3) && (gameMode != 56)) {
			int total = 0;
			effectIndex = -1;
			int msgIndex = 0;
			if (pendingCombo > 1) {
				scores[0][3] += pendingCombo - 1;
				scores[1][3] += (pendingCombo - 1) * 500;
				total += pendingCombo - 1;
				messages[(msgIndex++)] = (new StringBuffer().append(getString(4325400)).append(" X")
						.append(pendingCombo).toString());
				showScores = true;
			}
			if (comboCount > 1) {
				if (comboCount == 2) {
					scores[0][2] += 2;
					scores[1][2] += 200;
				} else {
					scores[0][2] += 1;
					scores[1][2] += 100;
				}
				total += comboCount - 1;
				messages[(msgIndex++)] = (new StringBuffer().append(getString(4325399)).append(" x")
						.append(comboCount).toString());
				showScores = true;
			}
			if (bonusA) {
				scores[0][0] += 1;
				scores[1][0] += 100;
				total += 1;
				messages[(msgIndex++)] = (new StringBuffer().append(getString(4325397)).append("!")
						.toString());
				showScores = true;
			}
			if (bonusB) {
				scores[0][1] += 1;
				scores[1][1] += 200;
				total += 2;
				messages[(msgIndex++)] = (new StringBuffer().append(getString(4325398)).append("!")
						.toString());
				showScores = true;
			}
			switch (total) {
			case 0:
				break;
			default:
				effectIndex = 0;
			}
			if (effectIndex != -1) {
				showScores = true;
				effectAnimation = 0;
				effectLooping = false;
			}
		}
		announcePlayerStatus();
		if (((flags & 0x8000) != 0) || ((flags & 0x1) != 0)
				|| ((!turnOpen) && ((flags & 0x40000) != 0))) {
			turnOpen = false;
			if (difficulty == 1)
				dragging = true;
			hintsDisabled = true;
			allowSpawn = false;
		} else {
			if ((!turnOpen) && (canAct) && (difficulty == 2)) {
				pendingEndTurn = true;
			}
			if ((!turnOpen) && (canAct) && (difficulty == 1))
				sideChanged = true;
			turnOpen = true;
			if ((difficulty == 0) || (difficulty == 2))
				dragging = false;
			if ((waitingEnd) && (difficulty == 2)) {
				waitingEnd = false;
				pendingEndTurn = false;
				if ((flags & 0x40) != 0) {
					nextTurnAllowed = false;
				} else
					nextTurnAllowed = true;
			}
		}
		if ((flags & 0x200) != 0) {
			enqueueMessage(pendingEvent, 0);
		}
		if ((flags & 0x400) != 0) {
			enqueueMessage(followEvent, 0);
		}
	}

	public static void finishRound() {
		if ((difficulty == 1) && (bossAlive)) {
			if (cooldown == 2) {
				cooldown = (byte) (cooldown - 1);
			}
			flags |= 0x50242;
			pendingEvent = 4325379;
		}
	}

	public static void loadSpeedTable() {
		int idx = 0;
		byte[] data = getData(79);
		params = new int[98];
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 14; col++) {
				if (col <= 6) {
					params[(row * 14 + col)] = ((readInt(data, idx) << 14) / 100);
					idx += 4;
				} else if (col == 11) {
					params[(row * 14 + col)] = ((readInt(data, idx) << 14) / 100);
					idx += 4;
				} else if (col <= 10) {
					params[(row * 14 + col)] = (readInt(data, idx) << 14);
					idx += 4;
				} else {
					params[(row * 14 + col)] = (data[(idx++)] & 0xFF);
				}
			}
		}
		data = null;
		noop();
	}

	public static int storeAction(Actor actor, int[] startPos, int[] endPos, int[] steps, Object[] info) {
		Object[] slot = shots[shotCount];
		slot[0] = actor;
		if (slot[1] == null) {
			slot[1] = new int[2];
		}
		if (startPos != null) {
			setVector((int[]) slot[1], startPos);
		} else {
			assignVector((int[]) slot[1], 0, 0);
		}
		if (slot[2] == null) {
			slot[2] = new int[2];
		}
		if (endPos != null) {
			setVector((int[]) slot[2], endPos);
		} else {
			assignVector((int[]) slot[2], 0, 0);
		}
		slot[4] = steps;
		slot[3] = info;
		return shotCount++;
	}

	public static int enqueue(int v) {
		candidates[(candidateCount * 3 + 0)] = v;
		return candidateCount++;
	}

	// Success chance of a shot chain; the result is cached in node[4]
	public static int shotChance(Object node[]) {
		if (node[4] != null)
			return ((int[]) node[4])[0];
		int result[] = new int[4];
		node[4] = result;
		Object parent[] = (Object[]) node[3];

		result[0] = shotChance(parent);
		if (result[0] == 0) {
			result[0] = 0;
			return 0;
		}

		int parentResult[] = (int[]) parent[4];
		Actor actor = (Actor) node[0];
		int direction[] = copyVector((int[]) node[2]);
		Actor parentActor = (Actor) parent[0];
		int parentDirection[] = copyVector((int[]) parent[2]);
		result[1] = vectorLength(direction);
		result[2] = parentResult[2];
		normalizeVector(direction);
		normalizeVector(parentDirection);
		int dot = 16384;
		if (parentActor.type == 8)
			result[2] = (int) ((((long) parentResult[2] << 28) / 8192) >> 14);
		else if (parentActor.type == 1) {
			if (parentDirection[0] == 0 && parentDirection[1] == 0)
				dot = 16384;
			else
				dot = dotProduct(direction, parentDirection);
			if (dot <= 0) {
				result[0] = 0;
				return 0;
			}

			result[2] = (int) ((((long) result[2] << 28) / dot) >> 14);
			result[0] = (int) ((((long) parentResult[0] * dot) >> 14));
		}
		result[2] = Actor.clampSpeed(result[2], result[1]);
		result[1] += parentResult[1];
		if (result[2] > 32768)
			result[0] = 0;
		node[4] = result;
		return result[0];
	}

	public static int rateCandidate(int i) {
		i *= 3;
		Object node[] = shots[candidates[i + 0]];
		Actor previous = (Actor) ((Object[]) node[3])[0];
		Actor actor = (Actor) node[0];
		candidates[i + 1] = shotChance(node);
		if (candidates[i + 1] == 0) {
			candidates[i + 2] = 0;
			return 0;
		}
		if (candidates[i + 1] < params[levelSelect[currentSide] * 14 + 6]) {
			candidates[i + 2] = 0;
			return 0;
		}
		boolean flag = false;
		int links = -1;
		int distance = 0;
		Object chain[] = shots[candidates[i + 0]];
		collisionCount = 0;
		for (; chain != null; chain = (Object[]) chain[3]) {
			Actor current = (Actor) chain[0];
			distance += vectorLength((int[]) chain[2]);
			links++;
			if (current.type == 8)
				flag = true;
			if (previous != null && current != null)
				if (current.type != 1) {
					addCollision(previous, current);
					current = previous;
				} else {
					addCollision(current, previous);
				}
			previous = current;
		}

		resetSequence();
		candidates[i + 2] = 16384;
		if ((flags & 8) != 0)
			candidates[i + 2] <<= 2;
		else {
			if ((flags & 0x40) != 0)
				candidates[i + 2] >>= 1;
			if ((flags & 0x2000) == 0 && difficulty != 2)
				candidates[i + 2] >>= 1;
			else if ((flags & 0x2000) == 0 && (flags & 0x20000) == 0 && difficulty == 2)
				candidates[i + 2] >>= 1;
			if ((flags & 0x40000) != 0 || (flags & 0x4000) != 0)
				candidates[i + 2] >>= 1;
			if ((flags & 2) != 0)
				candidates[i + 2] >>= 1;
			if ((flags & 0x20) != 0)
				candidates[i + 2] >>= 2;
			else if ((flags & 0x10) != 0) {
				candidates[i + 2] = 0;
				return 0;
			}
		}
		if (flag)
			candidates[i + 1] = (int) ((candidates[i + 1] * 8192L) >> 14);
		if (distance > 0)
			candidates[i + 1] = (int) ((long) candidates[i + 1] * (16384 - (int) ((((long) distance << 28) / 0x1400000L) >> 14)) >> 14);
		if (links > 1)
			candidates[i + 1] = (int) ((long) candidates[i + 1] * (int) (4398046511104L / (int) ((links - 1) << 14) >> 14) >> 14);
		int k = candidates[i + 1];
		for (int l = 2; l < 3; l++)
			k = (int) ((((long) k * candidates[i + l])) >> 14);

		return k;
	}

	public static void prepareShot(int i) {
		Object node[] = shots[candidates[i * 3 + 0]];
		int result[] = (int[]) node[4];
		Object parent[];
		if (hintsDisabled) {
			if ((parent = (Object[]) node[3]) != null) {
				Actor actor = (Actor) parent[0];
				assignVector(aimDirection, actor.posX - cueBall.posX, actor.posY - cueBall.posY);
			} else {
				setVector(aimDirection, (int[]) node[2]);
			}
		} else {
			setVector(aimDirection, (int[]) node[2]);
		}
		int j = params[levelSelect[currentSide] * 14 + 11];
		if (j != 0) {
			int k = j - (random.nextInt() & 0xffffff) % ((j << 1) - 1);
			rotateVector(aimDirection, k);
		}
		shotPower = adjustPower(result[2]);
		assignVector(vec, 0, 0);
		aimSettled = false;
	}

	public static boolean isPathClear(Actor actor) {
		// The probe's shadow is at rest: a speed of 1 makes findCollisionTime test it against the
		// other shadows, the cushions and the pockets (it reads the preset velocity, as
		// searchObjects is false). The search is unbuffered, so the time returned is the earliest
		// hit of the whole list, not only the last unit's.
		actor.shadow.speed = 1;
		int i;
		if (Math.abs(actor.shadow.velocity[1]) > 1769472) {
			assignVector(actor.shadow.velocity, (actor.shadow.velocity[0] >> 1), (actor.shadow.velocity[1] >> 1));
			i = Actor.findCollisionTime(Actor.shadowHead, 1024, false, true, false);
			if (i >= 1016) {
				actor.shadow.setPosition(actor.shadow.posX + actor.shadow.velocity[0], actor.shadow.posY + actor.shadow.velocity[1]);
				i = Actor.findCollisionTime(Actor.shadowHead, 1024, false, true, false);
				actor.shadow.setPosition(actor.posX, actor.posY);
			}
			assignVector(actor.shadow.velocity, (actor.shadow.velocity[0] << 1), (actor.shadow.velocity[1] << 1));
		} else {
			i = Actor.findCollisionTime(Actor.shadowHead, 1024, false, true, false);
		}
		actor.shadow.speed = 0;
		if (i >= 1016)
			return true;
		return false;
	}

	public static void tryBankShot(Actor actor, Object node[]) {
		actor.shadow.posX = actor.posX;
		actor.shadow.posY = actor.posY;
		actor.shadow.velocity[0] = 0;
		actor.shadow.velocity[1] = 0;
		int target[] = (int[]) node[1];
		if (target[0] < 221184 || target[0] > 1253376 || target[1] < -2400256 || target[1] > -204800)
			return;
		int[] hit = new int[2];
		for (int i = 0; i < 4; i++) {
			if (shotCount >= 58) {
				actor.shadow.velocity[0] = 0;
				actor.shadow.velocity[1] = 0;
				return;
			}
			actor.shadow.setPosition(actor.posX, actor.posY);
			switch (i) {
			case 0:
				int j = target[1] - actor.shadow.posY;
				int k = 221184 - actor.shadow.posX;
				int i2 = k + 221184 - target[0];
				int i4 = (int) (((long) k << 28) / i2 >> 14);
				hit[0] = 221184;
				hit[1] = actor.shadow.posY + (int) (((long) j * i4) >> 14);
				break;

			case 1:
				i2 = target[0] - actor.shadow.posX;
				j = -204800 - actor.shadow.posY;
				k = j - 204800 - target[1];
				i4 = (int) (((long) j << 28) / k >> 14);
				hit[0] = actor.shadow.posX + (int) (((long) i2 * i4) >> 14);
				hit[1] = -204800;
				break;

			case 2:
				j = target[1] - actor.shadow.posY;
				i2 = 1253376 - actor.shadow.posX;
				k = i2 + 1253376 - target[0];
				i4 = (int) (((long) i2 << 28) / k >> 14);
				hit[0] = 1253376;
				hit[1] = actor.shadow.posY + (int) (((long) j * i4) >> 14);
				break;

			case 3:
				i2 = target[0] - actor.shadow.posX;
				j = -2400256 - actor.shadow.posY;
				k = j + (-2400256 - target[1]);
				i4 = (int) (((long) j << 28) / k >> 14);
				hit[0] = actor.shadow.posX + (int) (((long) i2 * i4) >> 14);
				hit[1] = -2400256;
				break;
			}
			if (i == 0 || i == 2) {
				if (hit[1] > -278528 || (hit[1] < -1196032 && hit[1] > -1409024) || hit[1] < -2441216) {
					assignVector(actor.shadow.velocity, 0, 0);
					continue;
				}
			}
			if ((i == 1 || i == 3) && (hit[0] < 180224 || hit[0] > 1294336)) {
				assignVector(actor.shadow.velocity, 0, 0);
				continue;
			}
			if (hit[0] < 221184 || hit[0] > 1253376 || hit[1] < -2400256 || hit[1] > -204800) {
				assignVector(actor.shadow.velocity, 0, 0);
				continue;
			}
			assignVector(actor.shadow.velocity, (hit[0] - actor.shadow.posX), (hit[1] - actor.shadow.posY));
			if (hit[0] <= 180224 || hit[0] >= 1294336 || hit[1] <= -2441216 || hit[1] >= -163840 || !isPathClear(actor))
				continue;
			actor.shadow.setPosition(hit[0], hit[1]);
			assignVector(actor.shadow.velocity, (target[0] - hit[0]), (target[1] - hit[1]));
			if (!isPathClear(actor))
				continue;
			actor.shadow.setPosition(hit[0], hit[1]);
			assignVector(actor.shadow.velocity, (target[0] - hit[0]), (target[1] - hit[1]));
			int cushionShot = storeAction(Actor.cushion, hit, actor.shadow.velocity, null, node);
			actor.shadow.setPosition(actor.posX, actor.posY);
			assignVector(actor.shadow.velocity, hit[0] - actor.shadow.posX, hit[1] - actor.shadow.posY);
			int shot = storeAction(actor, null, actor.shadow.velocity, null, (Object[]) shots[cushionShot]);
			if (actor == cueBall && candidateCount < 6) {
				int candidate = enqueue(shot);
				int rating = rateCandidate(candidate);
				if (rating == 0) {
					candidateCount--;
					shotCount -= 2;
				} else if (bestRating < rating) {
					bestRating = rating;
					bestCandidate = candidate;
				}
				continue;
			}
			int aim[] = (int[]) shots[shot][1];
			assignVector(actor.shadow.velocity, hit[0] - actor.shadow.posX, hit[1] - actor.shadow.posY);
			actor.shadow.posX = actor.posX;
			actor.shadow.posY = actor.posY;
			setVector(aim, actor.shadow.velocity);
			normalizeVector(aim);
			scaleVector(aim, -81920);
			assignVector(aim, actor.shadow.posX + aim[0], actor.shadow.posY + aim[1]);
			if (aim[0] < 221184 || aim[0] > 1253376 || aim[1] < -2400256 || aim[1] > -204800)
				shotCount -= 2;
		}

		actor.shadow.posX = actor.posX;
		actor.shadow.posY = actor.posY;
		assignVector(actor.shadow.velocity, 0, 0);
	}

	public static void tryDirectShot(Actor actor, Object node[]) {
		actor.shadow.posX = actor.posX;
		actor.shadow.posY = actor.posY;
		actor.shadow.velocity[0] = 0;
		actor.shadow.velocity[1] = 0;
		int target[] = (int[]) node[1];
		assignVector(actor.shadow.velocity, (target[0] - actor.shadow.posX), (target[1] - actor.shadow.posY));
		if (isPathClear(actor)) {
			int shot = storeAction(actor, null, actor.shadow.velocity, null, node);
			if (actor == cueBall) {
				int candidate = enqueue(shot);
				int rating = rateCandidate(candidate);
				if (rating == 0) {
					candidateCount--;
					shotCount--;
				} else if (bestRating < rating) {
					bestRating = rating;
					bestCandidate = candidate;
				}
			} else {
				int aim[] = (int[]) shots[shot][1];
				aim[0] = actor.shadow.velocity[0];
				aim[1] = actor.shadow.velocity[1];
				normalizeVector(aim);
				scaleVector(aim, -81920);
				aim[0] = actor.shadow.posX + aim[0];
				aim[1] = actor.shadow.posY + aim[1];
				if (aim[0] < 221184 || aim[0] > 1253376 || aim[1] < -2400256 || aim[1] > -204800)
					shotCount--;
			}
		}
		actor.shadow.velocity[0] = 0;
		actor.shadow.velocity[1] = 0;
	}

	public static int adjustPower(int i) {
		int j = (int) (((long) i * params[levelSelect[currentSide] * 14 + 2]) >> 14)
				+ (int) (((long) params[levelSelect[currentSide] * 14 + 5] * (((random.nextInt() & 0x3ff) << 14) >> 10)) >> 14);
		if (j < 0) {
			j = 819;
		} else if (j > 16384) {
			j = 16384;
		}
		return j;
	}

	public static void findPocketShots() {
		int i = 0;
		int rootResult[] = { 16384, 0, 1638, 16384 };
		shotCount = 0;
		for (Actor pocket = Actor.personHead; pocket != null; pocket = pocket.next)
			i = storeAction(pocket, pocket.boundsMin, null, rootResult, null);

		shotRanges[0][0] = 0;
		shotRanges[0][1] = i;
	}

	public static void findBallShots(int i) {
		int j = 0;
		int rootResult[] = { 16384, 0, 1638, 16384 };
		shotCount = 0;
		for (currentBall = Actor.vehicleHead; currentBall != null;) {
			if (currentBall.slot == i) {
				int position[] = newVector(currentBall.posX, currentBall.posY);
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.posX + 40960;
				position[1] = currentBall.posY;
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.posX - 40960;
				position[1] = currentBall.posY;
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.posX;
				position[1] = currentBall.posY + 40960;
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.posX;
				position[1] = currentBall.posY - 40960;
				j = storeAction(currentBall, position, null, rootResult, null);
				break;
			}
			currentBall = currentBall.next;
		}

		shotRanges[0][0] = 0;
		shotRanges[0][1] = j;
	}

	public static void tryCueShots(int i, boolean flag) {
		if (shotRanges[i][0] != 0) {
			for (int j = shotRanges[i][0]; j <= shotRanges[i][1] && shotCount < 60 && candidateCount < 6; j++) {
				Object node[] = shots[j];
				Actor actor = (Actor) node[0];
				if (actor.type == 1) {
					int number = actor.slot;
					if ((masks[(currentSide << 2) + 1] & (1 << number)) == 0)
						continue;
				}
				if ((Actor) node[0] != Actor.cushion)
					if (flag)
						tryBankShot(cueBall, node);
					else
						tryDirectShot(cueBall, node);
			}
		}
		searchStage++;
		stageStep = 0;
	}

	public static void extendShots(int target, int source, boolean flag) {
		if (stageStep == 0)
			shotRanges[target][0] = shotCount;
		int index = stageStep + shotRanges[source][0];
		if (shotRanges[source][0] != 0 || source == 0) {
			Object node[] = shots[index];
			int bit = 1;
			currentBall = Actor.vehicleHead;
			while (currentBall != null) {
				bit <<= 1;
				int number = currentBall.slot;
				check: {
					if (!currentBall.removed && (bit & skippedBalls) == 0 && currentBall != node[0] && (source != 0 || number != 0) || anyBall) {
						switch (difficulty) {
						case 0:
						case 1: {
							Actor actor = (Actor) node[0];
							if (actor.type == 1) {
								int actorNumber = actor.slot;
								if (number == 0 && (masks[(currentSide << 2) + 1] & 1 << actorNumber) != 0) {
									skippedBalls |= bit;
									break check;
								}
							}
							if (source == 0 && (masks[(currentSide << 2) + 0] & 1 << number) == 0) {
								skippedBalls |= bit;
								break check;
							}
							break;
						}
						case 2: {
							Actor actor = (Actor) node[0];
							if (actor.type == 1) {
								int actorNumber = actor.slot;
								if (number == 0 && actorNumber != colorMode)
									break check;
							}
							break;
						}
						default:
							break;
						}
						// leaves the ball loop once the shot table or candidate list is full
						if (shotCount >= 60 || candidateCount >= 6)
							break;
						if (flag)
							tryBankShot(currentBall, node);
						else
							tryDirectShot(currentBall, node);
					}
				}
				currentBall = currentBall.next;
			}
		}
		if (index >= shotRanges[source][1]) {
			if (shotRanges[target][0] == shotCount) {
				shotRanges[target][0] = 0;
				shotRanges[target][1] = 0;
			} else {
				shotRanges[target][1] = shotCount - 1;
			}
			searchStage++;
			stageStep = 0;
			skippedBalls = 0;
		} else {
			stageStep++;
		}
	}

	public static void searchSteps(int steps) {
		int done = 0;
		while (done < steps) {
			int work = 0;
			switch (searchStage) {
			case 0:
				extendShots(1, 0, false);
				work++;
				break;
			case 1:
				tryCueShots(1, false);
				work++;
				break;
			case 2:
				if (bankShots) {
					tryCueShots(1, true);
					work++;
				}
				break;
			case 3:
				if (bankShots) {
					extendShots(2, 0, true);
					work++;
				}
				break;
			case 4:
				if (bankShots) {
					tryCueShots(2, false);
					work++;
				}
				break;
			case 5:
				if (comboShots) {
					extendShots(3, 1, false);
					work++;
				}
				break;
			case 6:
				if (comboShots) {
					tryCueShots(3, false);
					work++;
				}
				break;
			case 7:
				if (comboShots && bankShots) {
					tryCueShots(3, true);
					work++;
				}
				break;
			case 8:
				if (comboShots && bankShots) {
					extendShots(4, 1, true);
					work++;
				}
				break;
			case 9:
				if (comboShots && bankShots) {
					tryCueShots(4, false);
					work++;
				}
				break;
			default:
				break;
			}
			done += work;
			if (searchStage >= 9) {
				done = steps;
				searchStage++;
			}
			if (work == 0)
				searchStage++;
		}
	}

	public static void advanceAim() {
		int i = shotRanges[1][0];

		if (i == 0) {
			aimIndex = -1;
			return;
		}

		Object node[];
		Actor actor;

		if (difficulty == 2) {
			i += aimIndex;
			node = shots[i];
			actor = (Actor) node[0];

			if (i > shotRanges[1][1])
				aimIndex = -1;

			if (actor == null || actor.slot != colorMode || aimIndex == -1)
				return;

		} else {

			i += aimIndex;
			if (i > shotRanges[1][1]) { // end of aim list reached

				aimIndex = -1;
				return;
			}

			node = shots[i];
			actor = (Actor) node[0];

		}

		int step[] = copyVector((int[]) node[2]);
		normalizeVector(step);
		scaleVector(step, -163840);

		cueBall.setPosition(actor.posX, actor.posY);

		// move the cue ball back along the shot line while it still overlaps
		for (; step != null && aimIndex != -1; ) {
			cueBall.posX += step[0];
			cueBall.posY += step[1];

			if (-cueBall.posY <= 204800 || -cueBall.posY >= 2400256 || cueBall.posX <= 221184 || cueBall.posX >= 1253376) {
				step = null;
				aimIndex += 1;
				advanceAim();
			}

			if (!Actor.overlapsAny(cueBall))
				break;
		}

		return;
	}

	public static int interpolate(int from, int to, int numerator, int denominator) {
		return from + (to - from) * numerator / denominator;
	}

    public static void setupSlot(int slot) {
        switch (slot) {
        case 58:
            int offset = 58 * 9;
            int file = readInt(slotTable, offset + 4);
            int page = readInt(slotTable, offset + 0);
            byte pal = slotTable[offset + 8];
            if (bottomBar == null) {
                bottomBar = new Sprite(page, file, -1, 0, false, pal);
            }
            bottomBar.setSequence(0);
            bottomBar.layer = 2;
            bottomBar.priority = 2;
            if (okSprite == null) {
                okSprite = new Sprite(page, file, -1, 0, false, pal);
            }

            okSprite.setSequence(1);
            okSprite.layer = 2;
            okSprite.priority = 2;
            break;

        case 91:
            if (infoPanel == null) {
                infoPanel = new Sprite(4, 47);
            }
            infoPanel.setPosition(64, 80);
            infoPanel.layer = 1;
            infoPanel.active = false;

            break;
        case 43:
            if (aimSprite == null) {
                aimSprite = new Sprite();
            }
            aimSprite.configure(43, 0, 45, 0, -99, -99, -99, 2,
                    true);
            break;
        case 67:
            offset = 9 * slot;
            file = readInt(slotTable, offset + 4);
            page = readInt(slotTable, offset + 0);
            pal = slotTable[offset + 8];
            int index = slot - 67;
            if (hintSprites[index] == null) {
                hintSprites[index] = new Sprite(page, file, -1, 0, false, pal);
            }
            hintSprites[index].configure(slot, 64, 80, 0, 0, -99,
                    -99, 2, false);
            break;

        case 77:
            leftPanel = new Sprite();
            leftPanel.kind = 77;
            leftPanel.layer = 1;
            leftPanel.priority = 2;
            leftPanel.persistent = false;

            break;
        case 41:
            if (cursorWidget == null) {
                cursorWidget = new Sprite();
            }
            cursorWidget.configure(41, 0, 0, -99, -99, -99, 5, 2,
                    true);
            break;
        case 46:
        case 47:
        case 48:
        case 49:
        case 51:
        case 52:
        case 50:
            setupCard(slot - 46);
            break;
        case 27:
            anims = new Sprite[2];

            for (int i = 0; i < 2; i++) {
                anims[i] = new Sprite();
                anims[i].configure(27, 0, 0, 0, 0, 0, 1, 1, false);
            }
            break;
        case 61:
            arrowButtons = new Sprite[2];

            for (int i = 0; i < 2; i++) {
                arrowButtons[i] = new Sprite();
                arrowButtons[i].configure(61, 0, 0, 0, -99, -99, 1, 1, true);
            }

            arrowButtons[0].setPosition(baseX - 37 + 2, baseY + 130);
            arrowButtons[1].setPosition(baseX + 114, baseY + 130);
            break;

        case 35:
            init();
            setSpacing(-1, 3, 8, 9);
            break;

        case 60:
            if (bossWidget == null) {
                bossWidget = new Sprite();
            }
            bossWidget.configure(60, 0, 0, 0, 0, 0, 4, 2, true);
            break;
        case 83:
            waveWidget = new Sprite();
            waveWidget.configure(83, 0, 0, -99, -99, -99, 0, 0,
                    false);
            waveWidget.active = true;
            break;
        case 66:
            offset = slot * 9;
            file = readInt(slotTable, offset + 4);
            page = readInt(slotTable, offset + 0);
            pal = slotTable[offset + 8];

            if (activeBoard == null) {
                activeBoard = new Actor(512, new Sprite(page, file, -1, 0,
                        false, pal));
            }
            activeBoard.slot = slot;
            activeBoard.animation.layer = 1;
            activeBoard.animation.kind = slot;
            activeBoard.animation.setPosition(45, 119);

            break;
        case 73:
            if (focusSprite == null) {
                focusSprite = new Sprite(10, 52);
            }
            focusSprite.setPosition(64, 91);
            focusSprite.layer = 1;
            focusSprite.active = false;
            break;
        case 55:
            if (counterLabel == null) {
                counterLabel = new Sprite();
            }

            counterLabel.active = false;
            counterLabel.configure(55, 14, 74, 0, -99, -99, 0, 2,
                    false);
            break;
        case 59:
            offset = 59 * 9;
            file = readInt(slotTable, offset + 4);
            page = readInt(slotTable, offset + 0);
            pal = slotTable[offset + 8];

            if (cursorEntry == null) {
                cursorEntry = new Sprite(page, file, -1, 0, false, pal);
            }
            cursorEntry.configure(59, 59, 50, 0, -99, -99, -99,
                    2, cursorEntry.persistent);
            break;
        case 88:
            loadTables();
            break;
        case 87:
            loadTables2();
            break;
        case 24:
            if (leftNode == null) {
                leftNode = new Actor(512, new Sprite());
            }
            leftNode.slot = 24;
            leftNode.animation.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
            break;
        case 16:
            headerSprite = new Sprite();
            headerSprite.kind = 16;
            headerSprite.layer = 1;
            headerSprite.persistent = true;
            break;
        case 86:
            // Page 79 is held only while the speed table loads and is released straight after. The
            // second loadResources applies that release.
            requestResource(79);

            loadResources(-1);
            loadSpeedTable();
            releaseResource(79);
            loadResources(-1);
            break;
        default:
            break;
        }
    }

    public static void setupCard(int slot) {
        if (cardSprites[slot] == null) {
            cardSprites[slot] = new Sprite();
        }

        cardSprites[slot].configure(46, 0, 0, -99, -99, -99, 1, 1,
                true);
    }

    public static void setCardVisible(boolean visible, int which) {
        if (cardVisible[which] != visible || cardSprites[which].image == null
                || cardSprites[which].image[0] == null) {
            cardVisible[which] = visible;

            int offset = 9 * (46 + which);
            int file = readInt(slotTable, offset + 4);
            int page = readInt(slotTable, offset + 0);
            // Both resources must be retained, and loadResources run, before loadFrames reads from
            // them.
            requestResource(file);
            requestResource(page);

            loadResources(-1);

            cardSprites[which].loadSprite(page, file, -1, 0, false,
                    visible ? 1 : 0);
            int id = readTableEntry(90, which);

            requestResource(id);
            loadResources(-1);
        }
    }

    public static int readTableEntry(int page, int file) {
        return readInt(getData(page), file * 4);
    }

    // Little-endian 32-bit write
    private static void writeInt32Stream(ByteArrayOutputStream stream, int i) {
        stream.write(i & 0xff);
        stream.write((i >> 8) & 0xff);
        stream.write((i >> 16) & 0xff);
        stream.write((i >> 24) & 0xff);
    }

    public static void saveCard(int slot) {
        byte[] buf;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Integer 0 - 5

        for (int i = 0; i < 6; i++) {
            writeInt32Stream(out, cardData[slot][i]);
        }

        for (int i = 0; i < 1; i++) {
            byte len = (byte) cardNames[slot][i].length();
            char[] continuation = new char[len];
            cardNames[slot][i].getChars(0, len, continuation, 0);
            out.write(len);
            for (int k = 0; k < len; k++) {
                out.write(continuation[k]);
            }
        }

        buf = out.toByteArray();
        controls.saveRecord(1 + slot, buf, buf.length);
    }

    public static void clearCardName(int slot, int which) {
        cardNames[slot][which].delete(0, cardNames[slot][which].length());
    }

    public static boolean isCardEmpty(int slot) {
        return (cardData[slot][0] == 0);
    }

    public static boolean loadCard(int slot) {
        if (!controls.hasRecord(1 + slot)) {
            return false;
        }

        byte[] buf = controls.loadRecord(1 + slot);
        int i = 0;
        for (int l = 0; l < 6; l++) {
            cardData[slot][l] = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
                    + ((int) (buf[i + 2] & 0xff) << 16)
                    + ((int) (buf[i + 3] & 0xff) << 24);
            i += 4;
        }

        for (int l = 0; l < 1; l++) {
            byte len = buf[i++];
            clearCardName(slot, l);
            for (int k = 0; k < len; k++) {
                cardNames[slot][l].append((char) buf[i++]);
            }
        }

        return true;
    }

    public static void selectCard(int slot) {
        currentIndex2 = slot;
        selectIndex(cardData[slot][1]);
        difficulty = cardData[slot][2];
        // difficulty and the game the match plays (easinessFactor, which initStagePlayers copies
        // into difficulty) both take field 2 of the card.
        easinessFactor = cardData[slot][2];
        setSpriteLabel(footerButtons[currentSide], cardNames[currentIndex2][0].toString());
    }

    public static void resetCard(int slot) {
        cardData[slot][0] = 0;
        cardData[slot][3] = 150; // Points
        cardData[slot][4] = 0;
        cardData[slot][5] = 3;

        for (int l = 0; l < 1; l++) {
            clearCardName(slot, l);
        }
    }

    public static void applyCardBonus(int slot, int bonusType) {
        int i, j;

        switch (bonusType) {
        case 1:
            j = cardData[slot][4] >> 1;
            cardData[slot][3] += (points);
            cardData[slot][3] += priceTable[j][2];
            for (i = 0; i < 4; i++) {
                cardData[slot][3] += scores[1][i];
            }
            break;
        default:
            break;
        }
    }

    public static void saveStats() {
        byte[] buf;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int j = 0; j < 5; j++) {
            writeInt32Stream(out, stats[j][1]);
            writeInt32Stream(out, stats[j][2]);
            out.write(stats[j][0]);

            final byte[] bytes = names[j].getBytes();
            out.write((byte) bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                out.write(bytes[i]);
            }
        }

        buf = out.toByteArray();
        controls.saveRecord(4, buf, buf.length);
    }

    public static void loadStats() {
        if (stats != null) {
            return;
        }

        names = new String[5];
        stats = new int[5][3];
        if (!controls.hasRecord(4)) {
            // No saved table yet: read the default one from the resources
            requestResource(70);
            loadResources(-1);
            requestResource(93);
            loadResources(-1);
            byte[] buf = getData(93);
            int p = 0;

            for (int d = 0; d < 5; d++) {
                int u = readInt(buf, p);
                p += 4;

                names[d] = getString(u);
                stats[d][1] = readInt(buf, p);
                p += 4;
                stats[d][0] = buf[p++];
                stats[d][2] = buf[p++];
            }
            requestResource(93);
            loadResources(-1);

            buf = getData(93);
            p = 0;

            for (int d = 0; d < 5; d++) {
                int u = readInt(buf, p);
                p += 4;

                names[d] = getString(u);
                stats[d][1] = readInt(buf, p);
                p += 4;
                stats[d][0] = buf[p++];
                stats[d][2] = buf[p++];
            }
            return;
        }

        int i = 0;
        byte[] buf = controls.loadRecord(4);

        for (int f = 0; f < 5; f++) {
            stats[f][1] = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
                    + ((int) (buf[i + 2] & 0xff) << 16)
                    + ((int) (buf[i + 3] & 0xff) << 24); // Score
            i += 4;
            stats[f][2] = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
                    + ((int) (buf[i + 2] & 0xff) << 16)
                    + ((int) (buf[i + 3] & 0xff) << 24); // Proficiency
            i += 4;
            stats[f][0] = buf[i++]; // Starting level
            byte len = buf[i++]; // Name length
            names[f] = "";
            for (int l = 0; l < len; l++) {
                names[f] = new StringBuffer().append(names[f])
                        .append((char) buf[i++]).toString();
            }
        }
    }

    public static boolean recordScore() {
        loadStats();

        int f = 0;
        while (f < 5 && cardData[currentIndex2][3] < stats[f][1]) {
            f++;
        }
        if (f >= 5) {
            selectedIndex2 = -1;
            return false;
        }

        for (int j = 4; j > f; j--) {
            names[j] = names[j - 1];
            stats[j][1] = stats[j - 1][1];
            stats[j][0] = stats[j - 1][0];
            stats[j][2] = stats[j - 1][2];
        }

        final int proficiency = (int) (cardData[currentIndex2][4] >> 1) * 2
                * 100 / 12;

        names[f] = cardNames[currentIndex2][0].toString();
        stats[f][1] = cardData[currentIndex2][3];
        stats[f][0] = levelSelect[0];
        stats[f][2] = proficiency;
        saveStats();
        selectedIndex2 = f;
        return true;
    }

    /**
     * Record 6 layout: a flags byte (bit 0 music, bit 1 sound), then unlockedMask, enabledMask,
     * selectedSlots[0] and pendingInit as 0 or 1, each a little-endian int.
     */
    public static void saveSettings() {

        byte[] buf;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int u = 0;
        if (musicOn) {
            u = u | 1;
        }
        if (GameCanvas.soundEnabled) {
            u = u | 2;
        }
        out.write((byte) u);

        writeInt32Stream(out, unlockedBackgrounds);

        writeInt32Stream(out, enabledMask);
        writeInt32Stream(out, selectedSlots[0]);
        writeInt32Stream(out, ScreenFlow.pendingInit ? 1 : 0);

        buf = out.toByteArray();
        controls.saveRecord(6, buf, buf.length);
    }

    public static void loadSettings() {
        if (!controls.hasRecord(6)) {
            musicOn = true;
            GameCanvas.soundEnabled = true;
            return;
        }

        adviceShown = false;

        byte[] buf = controls.loadRecord(6);
        int i = 0;

        final byte b = buf[i++];
        musicOn = (b & 1) != 0;
        GameCanvas.soundEnabled = (b & 2) != 0;

        unlockedBackgrounds = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
                + ((int) (buf[i + 2] & 0xff) << 16)
                + ((int) (buf[i + 3] & 0xff) << 24);

        i += 4;
        enabledMask = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
                + ((int) (buf[i + 2] & 0xff) << 16)
                + ((int) (buf[i + 3] & 0xff) << 24);

        i += 4;
        selectedSlots[0] = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
                + ((int) (buf[i + 2] & 0xff) << 16)
                + ((int) (buf[i + 3] & 0xff) << 24);
        i += 4;
        final int m = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
                + ((int) (buf[i + 2] & 0xff) << 16)
                + ((int) (buf[i + 3] & 0xff) << 24);
        i += 4;
        ScreenFlow.pendingInit = (m == 1);
    }

    public static void noop() {
    }

    public static int identity(int i) {
        return i;
    }

    public static void setAim(Actor birth, boolean perfectShot) {

        int s = perfectShot ? 16384 : shotPower;
        final int[] tmp = vec;
        normalizeVector(aimDirection);

        setVector(birth.heading, aimDirection); // Direction

        birth.speed = (int) (s * 2949120L >> 14);
        if (dirty3 && vectorLengthSquared(tmp) <= 262144
                && s >= 12288) {
            int r = 1500 * (s - 12288) >> 14;
            birth.spin = r;
            birth.delayTotal = r / 3;
            bossAlive = true;
        } else {
            int y = (int) (((long) -tmp[1] << 28) / 147456L >> 14);
            int x = (int) (((long) tmp[0] << 28) / 147456L >> 14);

            setVector(birth.velocity, aimDirection);
            // Forward amount
            scaleVector(birth.velocity, (int) (y * 2981888L >> 14));

            if (dirty3) {
                // Scratch vector borrowed from the shared pool
                int[] perp = Actor.vectorPool[++Actor.poolTop];

                // Perp amount
                setVector(perp, aimDirection);
                perpendicular(perp);
                scaleVector(perp, (int) (x * 2981888L >> 14));

                subtractVector(birth.velocity, perp);
                Actor.poolTop--;
            } else {
                scaleVector(birth.velocity, s);
                birth.sideSpin = (int) ((long) s * x >> 14);
            }
        }
    }

    public static void setAimTarget(int aim) {
        rotateVector(aimDirection, aim);

        targetIndex = -1;
        updateAim();
    }

    public static void updateAim() {
        if (targetBall > 0) {
            Actor ld = balls[targetBall];
            setAim(cueBall.shadow, true);
            onTarget = Actor.pairCollisionTime(Integer.MAX_VALUE, balls[0].shadow, ld) < Integer.MAX_VALUE;

            if (onTarget) {
                int pockerIndex = (stageIndex == 2) ? 3 : targetBall;
                Actor g = balls[pockerIndex];
                assignVector(aimDirection, g.posX - cueBall.posX, g.posY - cueBall.posY);
            }
        }
    }

    public static void stepTarget(int direction) {
        if (targetCount <= 0) {
            return;
        }

        if (targetIndex < 0) {
            // Start from the first target whose angle is not below the current aim
            int b = atan2Fixed(aimDirection[1], aimDirection[0]);
            targetIndex = -1;

            while (b > layoutTable[++targetIndex][0] && targetIndex < targetCount) {
            }
            targetIndex += direction;
            if (direction > 0) {
                targetIndex--;
            }
        } else {
            targetIndex += direction;
        }

        targetIndex = (targetIndex + targetCount) % targetCount;
        Actor ld = balls[layoutTable[targetIndex][1]];
        assignVector(aimDirection, ld.posX - cueBall.posX, ld.posY - cueBall.posY);

        if (targetBall > 0) {
            onTarget = (balls[((stageIndex == 2) ? 3 : targetBall)].slot == layoutTable[targetIndex][1]);
        }
    }

    public static void buildTargetList() {
        targetCount = 0;
        targetIndex = -1;

        for (int i = 0; i < 16; i++) {
            Actor ld = balls[i];

            if (!ld.removed && ld != cueBall
                    && (masks[(currentSide << 2) + 1] & 1 << ld.slot) != 0) {
                int a = atan2Fixed(ld.posY - cueBall.posY, ld.posX - cueBall.posX);

                layoutTable[targetCount][1] = i;
                layoutTable[targetCount][0] = a;

                targetCount++;
            }
        }

        // Sort the targets by angle
        for (int i = 0; i < targetCount; i++) {
            int k = i;

            for (int j = i + 1; j < targetCount; j++) {
                if (layoutTable[j][0] < layoutTable[k][0]) {
                    k = j;
                }
            }

            final int[] swap = layoutTable[i];
            layoutTable[i] = layoutTable[k];
            layoutTable[k] = swap;
        }
    }

    public static void moveAim(int dx, int dy) {
        vec[0] += dx;
        vec[1] += dy;

        // Magnitude should be capped to some maximum
        final int d = vectorLength(vec);
        if (d > 147456) {
            scaleVector(vec, 147456);
            divideVector(vec, d);
        }

        aimSprite.redraw = true;
    }

    public static void resetBoard() {
        collisionCount = 0;
        fixedOne = 131072;

        if (!turnOpen) {
            assignVector(aimDirection, 737280 - cueBall.posX, -720896 - cueBall.posY);
        }
        setAimTarget(0);

        assignVector(vec, 0, 0);
        dirty3 = false;
        shotPower = 0;
        backgroundFade = 0;
        fadingIn = true;

        byte m = 0;
        byte o = 0;

        if (canAct && (difficulty == 0 || difficulty == 1))
        {
            // Count the balls in play that the current side may go for
            for (int i = 1; i < 16 && m <= 1; i++) {
                if (!balls[i].removed && (masks[(currentSide << 2) + 0]
                        & 1 << balls[i].slot) != 0) {
                    m++;
                    o = (byte) i;
                }
            }

            // Remember the ball only when exactly one qualifies
            if (m == 1) {
                colorMode = o;
            } else {
                colorMode = 0;
            }
        }
    }

    public static boolean isRecentlyUpdated() {
        return lastTickTime + 300 >= GameCanvas.startTime;
    }

    public static boolean isKeyHeld(int key) {
        return (GameCanvas.pressedKeys & key) != 0 ||
                (GameCanvas.prevKeys & key) != 0 && lastTickTime + 300 < GameCanvas.startTime;
    }

    public static boolean isButtonPressed(int index) {
        return buttonPressed[index];
    }

    public static void setButtons(int stringId1, int stringId2) {
        if (stringId1 != -1) {
            buttonPressed[0] = true;
            setSpriteLabel(buttonSprites[0], getString(stringId1));
            buttonSprites[0].posX = 2;
            buttonSprites[0].posY = 152;
            buttonSprites[0].pendingSequence = 0;
            buttonSprites[0].register();
        } else
            hideButton(0);

        if (stringId2 != -1) {
            buttonPressed[1] = true;
            setSpriteLabel(buttonSprites[1], getString(stringId2));
            buttonSprites[1].posX = 126 - measureText(getString(stringId2)) - 2;
            buttonSprites[1].posY = 152;
            buttonSprites[1].pendingSequence = 0;
            buttonSprites[1].register();
        } else
            hideButton(1);
    }

    public static void hideButton(int index) {
        if (isButtonPressed(index)) {
            buttonSprites[index].unregister();
            buttonPressed[index] = false;
        }
    }

    public static void drawCards(Graphics graphics) {
        int cards = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (cardData[slot][0] == 0 || cardData[slot][0] == 1)
                cards++;
        }
        finished = cards == 3;
        for (int slot = 0; slot < 3; slot++) {
            drawCard(graphics, slot);
        }
    }

    public static void drawCardFrame(Graphics graphics, int row, boolean rightSide, boolean highlight) {
        graphics.setColor(0);
        if (highlight)
            graphics.setColor(scaleColor(0xff0000, 0xff - (blinkTick & 0xf) * 16));
        int x = 3 + (finished ? 6 : 0);
        graphics.setClip(0, 0, 128, 160);
        if (!rightSide) {
            graphics.drawRoundRect(x, 15 + row * 41, 111, 40, 10, 10);
            graphics.drawRoundRect(x + 1, 15 + row * 41 + 1, 109, 38, 7, 7);

        } else {
            graphics.drawRoundRect(x + 112, 15 + row * 41, 11, 40, 10, 10);
            graphics.drawRoundRect(x + 112 + 1, 15 + row * 41 + 1, 9, 38, 7, 7);
        }
    }

    public static void drawCard(Graphics graphics, int row) {
        int left = 3;
        int top = 15 + row * 41;
        int x = left + (finished ? 6 : 0);
        int level = cardData[row][4] >> 1;
        int percent = level * 2 * 100 / 12;
        int nameIndex = level;
        if (level >= cardData[row][1])
            nameIndex++;
        switch (cardData[row][0]) {
            case 0:
                fillRoundFrame(graphics, x, top, 112, 41, 0, 16777215);
                drawCentered(graphics, TextUtil.formatInt(getString(4653071), row + 1), x + 56, top + 20, 0);
                return;
            case 1:
                fillRoundFrame(graphics, x, top, 112, 41, 0, 16777215);
                graphics.setColor(3355545);
                graphics.setClip(x + 4, top + 4, 22, 30);
                graphics.drawRect(x + 4, top + 4, 21, 29);
                return;
            case 2:
                fillRoundFrame(graphics, x, top, 112, 41, 0, 16777215);
                drawStyledText(graphics, getString(4653069) + (level + 1) +
                        " : " + getString(4849664 + nameIndex), x + 28, top + 20, 0);
                break;
            case 3:
                fillRoundFrame(graphics, x, top, 112, 41, 0, 8355711);
                drawStyledText(graphics, getString(4653072), x + 28, top + 20, 0);
                break;
            case 4:
                fillRoundFrame(graphics, x, top, 112, 41, 0, 8355711);
                drawStyledText(graphics, getString(4653073), x + 28, top + 20, 0);
                break;
            default:
                break;
        }
        setCardVisible(false, cardData[row][1]);
        fillPaused = true;
        graphics.setClip(x + 4, top + 4, 22, 30);
        cardSprites[cardData[row][1]].drawParts(0, x + 4, top + 4 + 30, graphics);
        fillPaused = false;
        graphics.setColor(3355545);
        graphics.setClip(x + 4, top + 4, 22, 30);
        graphics.drawRect(x + 4, top + 4, 21, 29);
        drawStyledText(graphics, cardNames[row][0].toString(), x + 28, top + 5, 0);
        drawStyledText(graphics, getString(4653075 + cardData[row][2]), x + 28, top + 12, 0);
        drawStyledText(graphics, TextUtil.formatInt(getString(4718624),
                cardData[row][3]), x + 28, top + 28, 0);
        drawStyledText(graphics, percent + "%", x + 82, top + 28, 0);
        fillRoundFrame(graphics, x + 112, top + 0, 12, 41, 0, 16777215);
        drawVerticalText(graphics, getString(4653070), x + 115, top + 1, 0);
    }

    public static void drawCardName(Graphics graphics, int row) {
        int left = 3;
        int top = 15 + row * 41;
        int x = left + (finished ? 6 : 0);
        graphics.setColor(3355545);
        x += 64;
        for (int letter = 0; letter < 5; letter++) {
            graphics.setClip(x, top + 14, 7, 1);
            graphics.fillRect(x, top + 14, 6, 1);
            // The letter at the cursor position blinks: it is skipped on frames where
            // (blinkTick & 7) == 0, so it is hidden on one frame in eight.
            if (letter < cardNames[row][0].length() && (letter != cursor || (blinkTick & 7) != 0))
                drawCentered(graphics, "" + cardNames[row][0].charAt(letter), x + 3, top + 5, 0);
            x += 8;
        }
    }

    public static void drawCursorMarks(Graphics graphics, int row, int column) {
        int markX = 70 + 8 * column;
        int markY = 15 + row * 41 + 14 + 2;
        int x = markX + (finished ? 6 : 0);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor((blinkTick & 1) == 0 ? 0xff0000 : 3355545);
        graphics.fillRect(x - 1, markY, 2, 1);
        graphics.fillRect(x, markY, 1, 2);
        graphics.fillRect(x - 1, markY - 14, 2, 1);
        graphics.fillRect(x, markY - 15, 1, 2);
    }

    // Draws two player rows, bottom row first, starting from scrollOffset2 * 2;
    // the row whose index equals selectedIndex2 gets a red frame.
    public static void drawSlideIn() {
        setNeedsUpdate(true);
        int topMargin = 10;

        int slot = scrollOffset2 * 2;

        for (int row = 1; row >= 0; row--) {
            if (slot <= 0 && row != 0) slot++;

            if (slot > 5) {
                slot--;
                row++;
            } else {
                canvasGraphics.setClip(0, topMargin + row * 55 + row * 7, 128, 56);
                drawPlayerRow(canvasGraphics, 0, topMargin + row * 55 + row * 7, 128, 55, slot--);
                if (selectedIndex2 == slot + 1) {   // slot was post-decremented above
                    scaleColor(0xff0000, 0xff - (blinkTick & 0xf) * 16);
                    canvasGraphics.setColor(0xff0000);
                    canvasGraphics.setClip(0, topMargin + row * 55 + row * 7, 128, 56);
                    canvasGraphics.drawRect(0, topMargin + row * 55 + row * 7, 127, 54);
                }
            }
        }
    }

    // Draws one player row: the card sprite (from cardSprites[] via the id in
    // rowStats[site][0]), then four text lines stacked upward from the bottom
    // of the row in `gap`-pixel steps.
    public static void drawPlayerRow(Graphics g, int x0, int y, int w, int h, int site) {
        int gap = (h - 4) / 4;
        setCardVisible(false, stats[site][0] & 0xFFFF);
        Sprite s = cardSprites[stats[site][0] & 0xFFFF];
        int x = x0 + 10;
        y += h - 4;
        s.drawParts(0, x, y - 0, g); // sprite sits on the row's baseline

        String s1 = TextUtil.formatInt((getString(4587522).trim() + " "), stats[site][2]);
        y -= SpriteSheet.getPaletteB(35, 0);
        x += 37;
        drawStyledText(g, s1, x, y, 0);
        String s2 = getString(4587520).trim() + " " + TextUtil.formatInt(getString(4718624), stats[site][1]);
        y -= gap;
        drawStyledText(g, s2, x, y, 0);
        String s3 = getString(4653067).trim() + " " + names[site];
        y -= gap;
        drawStyledText(g, s3, x, y, 0);
        String s4 = getString(4587521).trim() + " " + getString(4587523 + site);
        y -= gap;
        drawStyledText(g, s4, x, y, 0);
    }

    // Draws a 1px inner and outer rectangle pair in two colors around the
    // given bounds.
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x7893F3);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xFFF9FF);
        g.drawRect(x, y, w, h);
    }

    // Draws a panel: a 1px white outline, then the inside filled with the
    // given color.
    public static void fillFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(0xFFFFFF); // 16777215
        g.drawRect(x, y, w, h - 1); // 1-px frame
        g.setColor(color);
        g.fillRect(x, y + 1, w, h - 2); // inner fill, inset by 1px at top and bottom
    }

    public static void fillRoundFrame(Graphics g, int x, int y, int w, int h, int color, int color2) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRoundRect(x, y, w - 1, h - 1, 10, 10);
        g.setColor(color2);
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    // Draws the panel for the current slot. The panel grows by 2px at the top
    // and bottom when the slot's value is below requiredCount; the three
    // detail lines appear only when that value reaches the price table entry.
    public static void drawStatsPanel(Graphics g) {
        int panelY = 48;
        int panelH = 63;
        if (cardData[currentIndex2][3] < requiredCount) {
            panelY -= 2;
            panelH += 2;
        }
        fillFrame(g, 0, panelY, 128, panelH, 0);

        drawLines(g, getString(4390912), 64, panelY + 5, 0);
        int index = cardData[currentIndex2][4] >> 1;
        if (cardData[currentIndex2][3] >= priceTable[index][0]) {
            drawLines(g, getString(4390913) + TextUtil.formatInt(getString(4718624),
                    priceTable[index][0]), 64, panelY + 26, 0);
            drawLines(g, getString(4390914) + TextUtil.formatInt(getString(4718624),
                    priceTable[index][1]), 64, panelY + 34, 0);
            drawLines(g, getString(4390915) + TextUtil.formatInt(getString(4718624),
                    cardData[currentIndex2][3]), 64, panelY + 48, 0);
        }
    }

    public static void addPoints(int amount) {
        if (points < 100) points += amount * 10;
        else if (points < 500) points += amount * 25;
        else if (points < 1000) points += amount * 50;
        else points += amount * 100;
    }

    // Side-selector outline at baseX. On difficulty 1 while dragging it is a
    // line with a circle; otherwise a rectangle from boxY down to y=149.
    public static void drawSelector() {
        int boxY = 10;

        if (gameType == 1) {
            if (dragging) { // horizontal line with a full circle
                int lineY = 104 + 10;
                canvasGraphics.setClip(11 + baseX, lineY, 68, 149 - lineY + 1);
                canvasGraphics.drawLine(34 + baseX, lineY, 54 + baseX, lineY);
                canvasGraphics.drawArc(34 + baseX, lineY - 9, 20, 20, 180, 360);
                return;
            }
        } else {
            if (dragging) boxY = 113;
        }
        canvasGraphics.setClip(11 + baseX, boxY, 68, 149 - boxY + 1);
        canvasGraphics.drawRect(11 + baseX, boxY, 67, 149 - boxY);
    }

    // Per-frame color fade. When targetColor has reached currentColor,
    // currentColor toggles between colorA and colorB; otherwise targetColor
    // moves one step (half the distance plus one) toward currentColor in each
    // channel. Always ends by redrawing the selector.
    public static void updateColorFade() {
        if (currentColor == targetColor) {
            currentColor = (currentColor == colorA) ? colorB : colorA;
        } else {
            int[] from = {(currentColor & 0xFF0000) >> 16, (currentColor & 0xFF00) >> 8, currentColor & 0xFF};
            int[] to = {(targetColor & 0xFF0000) >> 16, (targetColor & 0xFF00) >> 8, targetColor & 0xFF};
            for (int ch = 0; ch < 3; ch++) {
                if (to[ch] < from[ch]) to[ch] += (from[ch] - to[ch] >> 1) + 1;
                else if (to[ch] > from[ch]) to[ch] -= (to[ch] - from[ch] >> 1) + 1;
            }
            targetColor = to[0] << 16 | to[1] << 8 | to[2];
        }
        canvasGraphics.setColor(targetColor);
        drawSelector();
    }

    // Draws a small 8px tall mark: a vertical stem with two short strokes on
    // each side.
    public static void drawArrow(Graphics g, int x, int y) {
        g.fillRect(x, y, 1, 8); // main vertical stroke
        g.fillRect(x - 1, y + 2, 1, 4);
        g.fillRect(x - 2, y + 4, 1, 1);
        g.fillRect(x + 1, y + 2, 1, 4);
        g.fillRect(x + 2, y + 4, 1, 1);
    }

    // Sets a color, then draws a line from (x1,y1) to (x2,y2) plus a 20x20
    // circle at (cx,cy).
    public static void drawLineAndArc(Graphics g, int x1, int y1, int x2, int y2, int cx, int cy, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
        g.drawArc(cx, cy, 20, 20, 180, 360);
    }

    // Draws backImage at (baseX, baseY); the image argument is not used.
    public static void drawBackImage(Graphics graphics, Image image) {
        graphics.drawImage(backImage, baseX, baseY, 20);
    }

    public static void showIntro() {
        requestResource(20);
        requestResource(21);
        // Images 20 and 21 are marked for keeping before loadResources, so they are there when the
        // back image is drawn.
        loadResources(-1);
        Sprite.drawSideBorders();
        drawBackImage(canvasGraphics, backImage);
    }

    // Draws image 22 to both targets, then horizontal lines on every other row.
    public static void drawLoadingScreen(Graphics graphics) {

        requestResource(22);
        loadResources(-1);

        graphics.drawImage(getImage(22), 0, 0, 20);

        graphics.setColor(0x426384);

        canvasGraphics.drawImage(getImage(22), 0, 0, 20);

        int height = 160;
        for (int y = 0; y < height; y += 2) {
            graphics.drawLine(0, y, 128, y);
        }
    }

    public static void setNeedsUpdate(boolean needsTransition) {
        needsUpdate = needsTransition;
        updateScreenState();
    }

    public static void updateScreenState() {
        if (isLocked) {
            return;
        }
        isTransition = false;
        switch (ScreenFlow.stateStack[ScreenFlow.stackTop]) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                if (menuMode == 4 || ScreenFlow.stateStack[ScreenFlow.stackTop] != 38 || difficulty == 4) {
                    if (ScreenFlow.stackTop == 0 || ScreenFlow.stateStack[ScreenFlow.stackTop - 1] == 53 && (menuMode == 1 || menuMode == 2)) {
                        isTransition = true;
                        needsUpdate = false;
                        canvasGraphics.setClip(0, 0, 128, 160);
                        drawLoadingScreen(canvasGraphics);
                    } else if (ScreenFlow.stackTop != 0 && !hasPending && ScreenFlow.stateStack[ScreenFlow.stackTop - 1] != 53) {
                        if (!hasPending && ScreenFlow.stateStack[ScreenFlow.stackTop - 1] != 53) {
                            isTransition = true;
                            needsUpdate = false;
                            showIntro();
                        } else {
                            isTransition = true;
                            needsUpdate = false;
                            canvasGraphics.setClip(0, 0, 128, 160);
                            drawLoadingScreen(canvasGraphics);
                        }
                    } else {
                        isTransition = true;
                        needsUpdate = false;
                        canvasGraphics.setClip(0, 0, 128, 160);
                        drawLoadingScreen(canvasGraphics);
                    }
                    break;
                }
                isTransition = true;
                needsUpdate = false;
                canvasGraphics.setClip(0, 0, 128, 160);
                drawLoadingScreen(canvasGraphics);
                break;
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 67:
            case 68:
            case 69:
            case 73:
                if(needsUpdate){
                    isTransition = true;
                    needsUpdate = false;
                    if (redraw)
                        canvasGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    else
                        canvasGraphics.setClip(0, 0, 128, 160);
                    drawLoadingScreen(canvasGraphics);
                }
                break;
            case 37:
            case 74:
            case 75:
                isTransition = true;
                needsUpdate = false;
                if (redraw) {
                    canvasGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    canvasGraphics.setClip(0, 0, 128, 160);
                }
                canvasGraphics.drawImage(getImage(22), 0, 0, 20);
                break;
            default:
                if (needsUpdate) {
                    isTransition = true;
                    needsUpdate = false;
                    showIntro();
                }
                // drawBonusHint runs only in the default screens, and the flag is cleared after it
                // runs.
                if (needsPaint) {
                    drawBonusHint(canvasGraphics);
                    needsPaint = false;
                }
                break;
        }
    }

    // Draws the result panel at (x,y): a dial and crosshair in the center, a
    // dot at the `aimVector` offset with the cursor sprite on it, two labels
    // at the top and one centered below.
    public static void drawResultPanel(Graphics g, int x, int y) {
        // Outer container
        g.setClip(x, y, 128, 70);
        drawFrame(g, x, y, 127, 69);

        // Inner black area with crosshair
        g.setColor(0);
        g.setClip(x + 2, y + 2, 124, 66);
        g.fillRect(x + 2, y + 2, 127, 69);

        int cx = x + 59;
        int cy = y + 35;

        Sprite.drawDial(g, 0, cx - 11, cy - 11, 22);

        g.setClip(x + 2, y + 2, 124, 66);
        drawCrosshair(g, cx, cy);

        // 5x5 dot at the aim offset
        int dx = vec[0] >> 14;
        int dy = vec[1] >> 14;
        g.setColor(31886);
        g.fillArc(cx - 2 + dx, cy - 2 + dy, 5, 5, 0, 360);

        // Cursor sprite uses sequence 1 when dirty3 is set, 0 otherwise.
        cursorEntry.setSequence(dirty3 ? 1 : 0);
        fillPaused = true;
        int frameIndex = SpriteSheet.getAnimFrame(cursorEntry.kind, cursorEntry.sequence, cursorEntry.frame);
        cursorEntry.drawParts(frameIndex, cx + dx, cy + dy, g);
        fillPaused = false;

        drawStyledText(g, getString(4718615), x + 7, y + 14, 0);
        drawStyledText(g, getString(dirty3 ? 4718617 : 4718616), x + 75, y + 14, 0);
        drawCentered(g, getString(4718618), 64, y + 57, 0);
    }

    public static void updateTasks() {
        for (Actor actor = first; actor != null; actor = actor.linked) {
            if (!actor.removed) {
                if (actor.animation.kind == 0) {
                    actor.animation.priority = 1;
                }
                actor.animation.register();
            }
        }
    }

    public static void updateTaskSprites() {
        for (Actor actor = first; actor != null; actor = actor.linked) {
            actor.animation.unregister();
        }
    }

    // Pool allocator for on-screen message labels. Reserves a free Sprite slot
    // with kind=-2 and remembers the label text for that slot. Returns
    // entries[50] when no slot is free.
    public static Sprite allocSprite(String text) {
        for (int i = 0; i < 50; i++) {
            if (entries[i].kind == -1) { // free
                labelTexts[i] = text;
                entries[i].kind = -2;
                entries[i].sequence = i;
                entries[i].pendingSequence = 0;
                return entries[i];
            }
        }
        return entries[50];
    }

    public static void setSpriteLabel(Sprite sprite, String text) {
        if (sprite != null) labelTexts[sprite.sequence] = text;
    }

    public static void freeSprite(Sprite sprite) {
        if (sprite == null || labelTexts == null) return;
        sprite.unregister();
        labelTexts[sprite.sequence] = null;
        sprite.kind = -1;
        sprite.pendingSequence = 0;
        sprite.frame = 0;
    }

    // Removes the message overlay sprites and frees the message label slot.
    public static void clearOverlays() {
        bottomBar.unregister();
        okSprite.unregister();
        freeSprite(counterItem);
        counterLabel.unregister();
    }

    // -- Full-screen message overlay ---------------------------------------
    // Replaces %a/%p in the template with the player names, wraps the text,
    // then shows it in a fresh label sprite along with counterLabel, and
    // okSprite when the text has more than 3 lines.
    public static void showMessage(String text, int index) {
        String[] values = new String[2];
        if (currentSide == 0) {
            values[0] = menuMode == 1? cardNames[currentIndex2][0].toString() : playerNames[currentSide];
            values[1] = playerNames[1 - currentSide];
        } else {
            values[0] = playerNames[currentSide];
            values[1] = menuMode == 1? cardNames[currentIndex2][0].toString() : playerNames[1 - currentSide];
        }

        // %a/%p land in the message before wrapping so the wrapped width
        // accounts for the name lengths, not the raw template's.
        String wrapped = TextUtil.wrapText(TextUtil.replaceEach(text, placeholders, values), 80);
        counterItem = allocSprite(wrapped);
        counterItem.kind = 79;
        counterItem.pendingSequence = 0;
        counterItem.layer = 2;
        counterItem.priority = 1;
        counterItem.persistent = true;
        maxItems = countLines(wrapped);
        counterItem.register();

        counterLabel.frame = 90;
        counterLabel.sequence = 40;
        counterLabel.active = false;
        counterLabel.persistent = true;
        counterLabel.register();

        if (maxItems > 3) {
            okSprite.register();
        }

        if(messageReadIndex >= 0) {
            if (caseMap[messageReadIndex] == 0) {
                counterItem.frame = 0;
                counterLabel.active = true;
                counterLabel.sequence = (maxItems < 3 ? maxItems : 3) * (SpriteSheet.getPaletteB(35, 0) + 6) + 4;
            } else {
                counterItem.frame = 1;
            }
        }
    }

    /** Enqueue a message to be displayed. */
    public static void enqueueMessage(int textId, int duration) {
        messageTexts[messageWriteIndex] = getString(textId);
        caseMap[messageWriteIndex] = duration;

        messageWriteIndex++;
        if (messageWriteIndex >= MSG_QUEUE_SIZE) messageWriteIndex = 0;
    }

    /** Dequeue the next message slot index (0‥3), or -1 if empty. */
    public static int dequeueMessage() {
        if (isMessageQueueEmpty()) return -1;
        int slot = messageReadIndex;
        messageReadIndex++;
        if (messageReadIndex >= MSG_QUEUE_SIZE) messageReadIndex = 0;
        return slot;
    }

    public static boolean isMessageQueueEmpty() {
        return messageWriteIndex == messageReadIndex;
    }

    /** Flush all pending messages. */
    public static void syncMessageQueue() {
        messageWriteIndex = messageReadIndex;
    }

    // =========================================================================
    //  SMALL UTILITIES
    // =========================================================================

    // animates next page / previous page
    public static void slideForward() {
        if (counterItem.pendingSequence + 3 < maxItems) {
            counterItem.pendingSequence += 3;
            if (counterItem.pendingSequence == 3) {
                bottomBar.register();
            }
            if (counterItem.pendingSequence >= maxItems - 3) {
                okSprite.unregister();
            }
        }
        drawHighlight();
    }

    public static void slideBack() {
        if (counterItem.pendingSequence > 0) {
            counterItem.pendingSequence -= 3;
            if (counterItem.pendingSequence == 0) {
                bottomBar.unregister();
            }
            if (counterItem.pendingSequence <= (maxItems - 3)) {
                okSprite.register();
            }
        }
        drawHighlight();
    }

    /**
     * Sizes and shows the menu frame for the given number of entries.
     * @param g Graphics to use
     * @param numItems Number of available items
     * @param baseId base resource id
     * @param useTextOffset adds room for the wrapped text of the last entry
     * @param ignoreFirst not used here
     * @param centerX false for Y = 35; true to center the frame around Y = 75
     */
   public static void setupMenuEntry(Graphics g, int numItems, int baseId, boolean useTextOffset, boolean ignoreFirst, boolean centerX) {
        // calculate positions
        int itemY = 8 + numItems * 10; // height of content
        itemY += 8; // padding
        if (useTextOffset) {
           // y offset
           itemY += (countLines(
                   TextUtil.wrapText(getString(baseId + numItems - 1), 100)
           )+1) * 7;
        }
        bossWidget.posX = 0;
        if (menuState == 3) {
           bossWidget.posX = 19;
        } else {
           if (menuState == 0) {
              itemY += 10;
              if ((screenId == 0x440006) || (screenId == 0x440007) || (screenId == 0x44000a) || (screenId == 0x44000b)) {
                 itemY += 10;
              }
           } else if (menuState == 11) {
               itemY -= 5;
           }
        }
        if (!centerX) {
            bossWidget.posY = 35;
        }
        else {
            bossWidget.posY = 75 - (itemY >> 1);
        }
        bossWidget.frame = 128;
        bossWidget.sequence = itemY;
        bossWidget.active = false;
        bossWidget.layer = 2;
        bossWidget.register();
    }

    /**
        * Creates a menu layout with vertical equal padding
        * @param numItems number of available items
        * @param baseId base resource id
        * @param useTextOffset include an extra line on Y and put the last item at the top of the frame
        * @param centerX give the items their wrapped text
        * @param substantialOffset Y to start from, or -1 to start from the frame
     */
  public static void layoutMenu(int numItems, int baseId, boolean useTextOffset, boolean centerX, int substantialOffset) {
      // calculate max width
     int maxWidth = 0;
     for(int itemId = 0; itemId < (numItems - 1); itemId++) {
        int curWidth = measureText(getString(baseId + itemId));
        if (curWidth > maxWidth) {
            maxWidth = curWidth;
        }
     }
     int curX = (64 - bossWidget.posX) - (maxWidth >> 1);
     int itemY = substantialOffset;
     if (itemY == -1) {
        itemY = bossWidget.posY + 8; // screen widget + top padding

        if (useTextOffset) {
            itemY += 17; // height of one line
        }
     } else {
        itemY += 8; // passed offset + top padding
        if (useTextOffset) {
            itemY += 17; // height of one line
        }
     }
     for(int itemId = 0; itemId < numItems; itemId++) {
       if (centerX) {
            menuItems[itemId] = allocSprite(
                    TextUtil.wrapText(
                            getString(baseId + itemId),
                            100
                    )
            );
       }
       else {
           menuItems[itemId] = allocSprite(null);
       }
       menuItems[itemId].configure(39, curX, itemY + (itemId * 10), -99, -99, 0, 0x06, 2, true);
       menuItems[itemId].register();
      }
     if (useTextOffset) {
        menuItems[numItems - 1].posX = 64;
        menuItems[numItems - 1].posY = bossWidget.posY + 8;
        menuItems[numItems - 1].pendingSequence |= 1;
     }
     menuCount = numItems;
      // postprocessing
      if (baseId != 0x440000) {
         cursorWidget.posX = menuItems[0].posX - 5 - 2;
         cursorWidget.posY = menuItems[0].posY + 1;
         cursorWidget.register();
      }
      cursorWidget.persistent = true;
      dirty = true;
  }

   /**
        * Creates a menu layout
        * @param numItems number of available items
        * @param baseId base resource id
        * @param centerX give the items their text
    */
    public static void layoutMenuPlain(int numItems, int baseId, boolean centerX) {
        int itemY = 120;
        for (int itemID = 0; itemID < numItems; itemID++) {
            if (centerX) {
                menuItems[itemID] = allocSprite(getString(baseId + itemID));
            } else {
                menuItems[itemID] = allocSprite(null);
            }
            menuItems[itemID].configure(39, 64, itemY, -99, -99, 1, 6, 2, false);
        }
        menuItems[0].register();
        menuCount = numItems;
        dirty = false;
    }

    public static void setMenuState(int state) {
        cursor = 0;
        menuState = state;
        bossWidget.persistent = true;
        switch(menuState) {
            case 0:
                int itemCount;
                switch(screenId) {
                    case 0x440000:
                        setupMenuEntry(canvasGraphics, 1, 0x440000, true, false, true);
                        layoutMenu(1, 0x440000, false, false, -1);
                        numItems = 0;
                        if ((gameType != 1) || (gameMode == 3) || (menuMode == 5)) {
                            itemCount = 1;
                            setSpriteLabel(menuItems[0], TextUtil.wrapText(getString(0x440000), 100));
                        }
                        else {
                            itemCount = 3;
                            setupMenuEntry(canvasGraphics, 3, 0x440000, false, false, true);
                            layoutMenu(3, 0x440000, false, false, -1);
                            setSpriteLabel(menuItems[0], TextUtil.wrapText(getString(0x440000), 100));
                            setSpriteLabel(menuItems[2], new StringBuffer().append(Integer.toString(cardData[currentIndex2][5])).append(getString(0x440001)).toString());
                        }
                        bossWidget.sequence += 15;
                        break;
                    default:
                        itemCount = 1;
                        setupMenuEntry(canvasGraphics, 1, screenId, true, false, true);
                        layoutMenu(1, screenId, false, false, -1);
                        numItems = 0;
                        setSpriteLabel(menuItems[0], TextUtil.wrapText(getString(screenId), 100));
                        break;
                }

                for(int idx = 0; idx < itemCount; idx++) {
                    menuItems[idx].pendingSequence = 1;
                    menuItems[idx].posX = 64;
                    menuItems[idx].persistent = true;
                }

                bossWidget.active = true;
            break;
            case 1:
                setupMenuEntry(canvasGraphics, 7, 0x42003a, true, true, true);
                layoutMenu(7, 0x42003a, true, true, -1);
                numItems = 6;
                waitingForWidget = false;
                for(int itemID = 0; itemID < 8; itemID++) {
                   menuItems[itemID].persistent = true;
                }
               break;
            case 3:
               setupMenuEntry(canvasGraphics, 4, 0x480000, true, false, true);
               layoutMenu(8, 0x480000, true, false, -1);
               numItems = 3;
               for(int itemID = 0; itemID < 8; itemID++) {
                  if (itemID < 3) {
                      setSpriteLabel(menuItems[itemID], getString(0x480000 + itemID));
                  }

                  menuItems[itemID].persistent = true;
                }

               if (waveWidget != null && !waveWidget.active) {
                  musicOn = false;
               }

               setSpriteLabel(menuItems[3], getString(GameCanvas.soundEnabled?0x48001b:0x48001c));
               setSpriteLabel(menuItems[4], getString(musicOn?0x48001b:0x48001c));

               for(int itemID = 0; itemID < 3; itemID++) {
                  menuItems[3 + itemID].posX = 96;
                  menuItems[3 + itemID].posY = menuItems[itemID].posY;
               }

               menuItems[3].kind = 90;
               menuItems[4].kind = 90;
               menuItems[3].posX = 101;
               menuItems[4].posX = 101;
               menuItems[3].pendingSequence |= 1;
               menuItems[4].pendingSequence |= 1;
               menuItems[5].kind = 81;
               setSpriteLabel(menuItems[7], getString(0x480004));
               bossWidget.posX = 0;
               bossWidget.redraw = true;
               menuItems[4].active = false;
            break;
            case 4:
               setupMenuEntry(canvasGraphics, 4, 0x450000, true, true, true);
               layoutMenu(4, 0x450000, true, true, -1);
               numItems = 3;
               bossWidget.redraw = true;
            break;
            case 6:
               layoutMenuPlain(10, 0x470000, true);
               numItems = 10;
               canvasGraphics.setClip(0, 0, 128, 160);
               canvasGraphics.drawImage(getImage(22), 0, 0, 20);
               isLocked = false;
               if (GameCanvas.soundEnabled) {
                  bossWidget.persistent = false;
               }
            break;
            case 7:
              setupMenuEntry(canvasGraphics, 4, 0x470013, true, true, true);
              layoutMenu(4, 0x470013, true, true, -1);
              numItems = 3;
              break;
            case 8:
              setupMenuEntry(canvasGraphics, 6, 0x47001c, true, true, true);
              layoutMenu(6, 0x47001c, true, true, -1);
              numItems = 5;
              break;
            case 9:
              setupMenuEntry(canvasGraphics, 3, 0x470017, true, true, true);
              layoutMenu(3, 0x470017, true, true, -1);
              numItems = 2;
              break;
           case 11:
              setupMenuEntry(canvasGraphics, 2, 0, false, true, true);
              layoutMenu(2, 0x470022, false, true, -1);
              numItems = 2;
              break;
        }
    }

    public static void updateMenuItems() {
        if (menuState == 1) {
            waitingForWidget = true;
        } else if (menuState == 6) {
            isLocked = true;
        }
        for(int itemId = 0; itemId < menuCount; itemId++) {
           menuItems[itemId].persistent = false;
           Sprite.removeFromLayers(menuItems[itemId]);
        }
       if (dirty) {
          bossWidget.unregister();
       }
       if (menuState != 0) {
          cursorWidget.unregister();
       }
    }

    public static int moveMenuCursor(boolean usePlainMenuNaturalOrder, boolean naturalNoVertical) {
        boolean keyTrigger = true;
        if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 0x25) {
           keyTrigger = false;
        }
        int direction = directionFromFlags(0x20004, 0x100100);
        if (!naturalNoVertical)
            direction += directionFromFlags(0x40010, 0x80040);
        if (direction != 0) {
           if (dirty) {
               if (keyTrigger) {
                   cursorWidget.drawRadar(canvasGraphics, 0, 0);
               }
               menuItems[cursor].redraw = true;
               cursor = (cursor + direction + numItems) % (numItems);
               cursorWidget.posX = menuItems[cursor].posX - 5 - 2;
               cursorWidget.posY = menuItems[cursor].posY + 1;
               cursorWidget.redraw = true;
               menuItems[cursor].redraw = true;
           }
           else {
              if (!usePlainMenuNaturalOrder) {
                 menuItems[cursor].unregister();
                 cursor = (cursor + direction + numItems) % (numItems);
                 menuItems[cursor].register();
              } else {
                 // sliding list: enqueue the item that scrolls into view
                 if (direction < 0) {
                     slideDelta = -12;
                     menuItems[((cursor - 2) + numItems) % (numItems)].register();
                     cursor = (cursor - 1 + numItems) % (numItems);
                 }
                 else {
                    slideDelta = 12;
                    menuItems[((cursor + 2) + numItems) % (numItems)].register();
                    cursor = ((cursor + 1) + numItems) % (numItems);
                 }
              }
           }
       }
       return direction;
    }

    public static int directionFromFlags(int flag1, int flag2) {
        return isKeyHeld(flag1) ? -1 :
               (isKeyHeld(flag2) ? 1 : 0);
    }

    public static void nextSide() {
        lastSide = currentSide;
        if (++currentSide > 1) {
            currentSide = 0;
        }
    }
    public static void prevSide() {
        lastSide = currentSide;
        if (--currentSide < 0) {
            currentSide = 1;
        }
    }

    public static void processCollision(Actor a, Actor b) {
        addCollision (a, b);

        if (a.shadow == null) return;

        switch (b.type) {
            case 1: {
                int idA = a.slot;
                int idB = b.slot;

                // share the flag bit between the two actors
                int curState = cursorRow >> idA & 1;
                if (curState != 0) {
                    cursorRow |= curState << idB;
                }
                else {
                    curState = cursorRow >> idB & 1;
                    if (curState != 0) {
                        cursorRow |= curState << idA;
                    }
                }

                if (idA != 0 && idB != 0) {
                   pairMask |= 1 << idB;
                   pairMask |= 1 << idA;
                }
                break;
            }

            case 2: {
                int id = a.slot;

                if (difficulty != 2 &&
                        (masks[(currentSide << 2) + 0] & (1 << id)) == 0) {
                   break;
                }
                pendingCombo++;
                if (id != 0 && (cursorRow & (1 << id)) != 0) {
                   bonusA = true;
                }
                if (id != 0 && (pairMask & (1 << id)) != 0) {
                   bonusB = true;
                }
                break;
            }

            case 8:
            case 0x10:
            case 0x20:
            case 0x40: {
                int id = a.slot;
                cursorRow |= 1 << id;
                break;
            }
        }

        if (b.type == 1) {
            GameCanvas.requestMusic(1);
        }
        else if (b.type == 2) {
            GameCanvas.requestMusic(2);
        }
    }

    public static void addCollision(Actor a, Actor b) {
        if (collisionCount >= 200) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }

        // skip a pair identical to the last one added
        if (collisionCount > 0) {
            if (a == actorPairs[collisionCount - 1][0] &&
                    b == actorPairs[collisionCount - 1][1]) {
                return;
            }
        }

        actorPairs[collisionCount][0] = a;
        actorPairs[collisionCount][1] = b;
        collisionCount++;
    }

    public static void clearCollisionState() {
        hitCount = 0;
        bonusA = false;
        bonusB = false;
        pairMask = 0;
        cursorRow = 0;
        pendingCombo = 0;
    }

    // hard reset
    public static void resetLevel() {
        if (!resumeFlag) {
            levelCombo = 1;
            currentSide = 0;

            baseX = 0;
            baseY = 0;
            Actor a = first;
            while (a != null) {
                a.reset();
                a = a.linked;
            }
        }
        resumeFlag = false;
        syncMessageQueue();
        statusAnnouncePending[0] = false;
        statusAnnouncePending[1] = false;
        busy = false;
        streak[0] = streak[1] = 0;
        waitingEnd = false;

        pendingEndTurn = false;
        nextTurnAllowed = false;
        if (gameMode != 56) {
           hintsDisabled = false;
           pendingFlag = false;
           aimSettled = false;
           onTarget = false;
           pairIndex = 0;
           comboCount = 0;
        }

        for (int i = 0; i < 4; i++) {
            scores[0][i] = 0;
            scores[1][i] = 0;
        }

        resetBoard();
        // Card sequences are reset after resetBoard so both active cards show their first
        // sequence again.
        cardSprites[levelSelect[0]].setSequence(0);
        cardSprites[levelSelect[1]].setSequence(0);
        fixedOne = 0x00020000;
        assignVector(aimDirection, 0, 4 << 12);
        setAimTarget(0);
        updateTasks();
        phaseCode = 0;
        clearCollisionState();

        arrowButtons[0].setPosition(baseX - 37 + 2, baseY + 130);
        arrowButtons[1].setPosition(baseX + 114, baseY + 130);
        anims[0].setPosition(29, 27);
        anims[1].setPosition(93, 27);

        arrowButtons[0].frame = 0;
        arrowButtons[1].frame = 0;

        cardSprites[levelSelect[0]].persistent = true;
        cardSprites[levelSelect[1]].persistent = true;

        active = false;
        shotPower = 0;
        backgroundFade = 0;

        setBallsState(true, true, true, false);
        rebuildSprites();
    }

    public static void startLevel(boolean singlePlayer) {
        syncMessageQueue();

        menuMode = 0;
        difficulty = 0;
        easinessFactor = 0;

        canAct = true;
        currentSide = 1;
        int gamemode = 1;
        int first;
        if (gamemode == 7) {
            first = randomInt(7);
        } else {
            first = bitCount(enabledMask) - 1;
        }
        playerControl[1] = 0;
        selectIndex(first);
        int numCards = bitCount(enabledMask);
        if (singlePlayer) {
            currentSide = 0;
            int r = randomInt(numCards - 1);
            int r2 = ((first + r + 1) % numCards);

            playerControl[0] = -1;
            selectIndex(r2);
        } else {
            int r2 = levelSelect[0];
        }
        currentSide = 0;

        lastSide = 1;

        timer = 4;
        active = false;
        shotPower = 0;
        backgroundFade = 0;

        rebuildSprites();
    }

    // next level
    public static void advanceLevel() {
        if (!resumeFlag) {
            levelCombo = 1;
            currentSide = 0;

            baseX = 0;
            baseY = 0;
            Actor a = first;
            while (a != null) {
                a.reset();
                a = a.linked;
            }
        }
        else {
            resumeFlag = false;
        }
        syncMessageQueue();
        int next = cardData[currentIndex2][4] >> 1;
        if (cardSprites[levelSelect[1]] != null) {
           cardSprites[levelSelect[1]].unregister();
        }
        // skip over the card already taken by side 0
        levelSelect[1] = next;
        if (next >= levelSelect[0]) {
           levelSelect[1]++;
        }
        currentSide = 1;
        lastSide = 0;
        selectIndex(levelSelect[1]);
        menuMode = 1;

        difficulty = cardData[currentIndex2][2];
        streak[0] = streak[1] = 0;

        timer = 60;
        active = false;
        shotPower = 0;
        backgroundFade = 0;
        rebuildSprites();
    }

    public static void rebuildSprites() {
        // release graphics of the cards not in play
        byte[] cardTable = getData(90);

        for (int i = 0; i < 7; i++) {
            if (i == levelSelect[0] || i == levelSelect[1]) {
                continue;
            }

            releaseResource(readInt(slotTable, 9 * (46 + i) + 4));
            releaseResource(readInt(cardTable, i << 2));

            if (cardSprites[i]
                    .image != null) {
                cardSprites[i].image[0] = null;
            }
        }

        loadResources(-1);
    }

    public static void releaseSprites() {
        clearOverlays();

        if (arrowButtons != null) {
            if (arrowButtons[0] != null) {
                arrowButtons[0].unregister();
            }
            if (arrowButtons[1] != null) {
                arrowButtons[1].unregister();
            }
        }

        if (leftNode != null &&
                leftNode.animation != null) {
            leftNode.animation.unregister();
            if (keepSprites) {
                leftNode.animation.persistent = false;
            }
        }
        if (waveWidget != null) {
            waveWidget.unregister();
            if (keepSprites) {
                waveWidget.persistent = false;
            }
        }

        updateTaskSprites();

        if (footerButtons != null) {
            if (footerButtons[0] != null) {
                footerButtons[0].unregister();
            }
            if (footerButtons[1] != null) {
                footerButtons[1].unregister();
            }
        }

        if (cardSprites != null) {
            for (int i = 0; i < cardSprites.length; i++) {
                if (cardSprites[i] != null) {
                    cardSprites[i].unregister();
                }
            }
        }

        if (keepSprites) {
            if (aimSprite != null) {
                aimSprite.unregister();
            }
            keepSprites = false;
        }

        resetTopLetterboxEffect();

        fixedOne = 0x00020000;
        dirty3 = false;
        shotPower = 0;
        backgroundFade = 0;
    }

    public static void drawActorLabels(Graphics canvasGraphics) {
        Actor a = cueBall.linked;
        while (a != null && a.slot <= 15) {
            if (!a.removed) {
                String label = Integer.toString(a.slot);
                drawCentered(canvasGraphics, label,
                        a.animation.posX,
                        a.animation.posY - 2,
                        0);
            }
            a = a.linked;
        }
    }

    public static void drawSwatch(Graphics canvasGraphics, int x, int y, int colour) {
        canvasGraphics.setClip(x, y, 12, 8);
        canvasGraphics.setColor(colour);
        canvasGraphics.fillRect(x, y, 11, 7);
        canvasGraphics.setColor(0x333399);
        canvasGraphics.drawRect(x, y, 11, 7);
    }

    // Each entry: high nibble = op, low nibble = block index
    public static void runScript() {
        do {
            int rawOp = bulkData[scriptPos] & 0xf0;
            int idx = bulkData[scriptPos++] & 0xf;
            Actor a = balls[idx];

            if (rawOp == 0xe0) {
                // end
                break;
            }
            if (rawOp == 0) {
                // movement: signed 4-bit dx and dy in one byte
                byte delta = bulkData[scriptPos++];
                int dx = delta >> 4;
                int dy = (delta << 28) >> 28;

                short newX = (keyStates[idx << 1] += dx);
                short newY = (keyStates[(idx << 1) + 1] += dy);

                a.animation.setPosition(newX + baseX, newY + baseY);
                if (a.animation.sequence != 0) {
                    a.animation.setSequence(0);
                }
            } else if (rawOp == 0x10) {
                a.animation.setSequence(a.slot > 8 ?
                        (random.nextInt() & 3) + 2 : 2);
            } else if (rawOp == 0x20) {
                a.target = pickups[0];
                a.animation.sequence = 1;
                a.removed = true;
                a.animation.frame = 1;
                a.hasTarget = true;
                a.animation.unregister();
            }
        } while (true);

        frameIndex++;
    }

    public static void restoreKeyStates() {
        System.arraycopy(keyCodes, 0, keyStates, 0, 32);
    }

	// picks one of four resources by a random roll and aimPower, then reads its header
	public static void hasConfig()
	{
		int resIndex;
		if( difficulty == 2 )
		{
			final int roll = randomInt( 3 );
			resIndex = 85;
			if( roll == 2 )
			{
				resIndex = 86;
			}
			
			if( shotPower < 15564 )
			{
				resIndex = 88;
			}
			
			if( shotPower < 9830 )
			{
				resIndex = 87;
			}
		}
		else
		{
			final int roll = randomInt( 3 );
			resIndex = 81;
			if( roll == 2 )
			{
				resIndex = 82;
			}
			
			if( shotPower < 15564 )
			{
				resIndex = 84;
			}
			
			if( shotPower < 9830 )
			{
				resIndex = 83;
			}
		}
		
		// clear existing data (if any) and load resource data
		if( bulkData != null )
		{
			bulkData = null;
		}
		final byte[] data = getData( resIndex );
		
		int dataIdx = 0;

		// read values from buffer
		shotPower = readInt( data, dataIdx );
		dataIdx += 4;
		
		vec[ 0 ] = readInt( data, dataIdx );
		dataIdx += 4;
		vec[ 1 ] = readInt( data, dataIdx );
		dataIdx += 4;
		flags = readInt( data, dataIdx );
		dataIdx += 4;
		headerSize = readShort( data, dataIdx );
		dataIdx += 2;
		spriteX = readInt( data, dataIdx );
		dataIdx += 4;
		spriteY = readInt( data, dataIdx );
		dataIdx += 4;
		frameIndex = 0;

		// reset update flag
		dirty3 = false;

		for( int i = 0; i < 32; i++ )
		{
			final int cd = data[ dataIdx++ ];
			keyCodes[ i ] = (short) cd;
		}
		
		bulkData = new byte[ data.length - dataIdx ];
		System.arraycopy( data, dataIdx, bulkData, 0, bulkData.length );
	}

    public static void preloadSlots(final int slot)
    {
        if (slot == 8)
        {
            requestResource(81);
            requestResource(82);
            requestResource(84);
            requestResource(83);
        }

        if (slot == 9)
        {
            requestResource(85);
            requestResource(86);
            requestResource(88);
            requestResource(87);
        }

        loadResources(-1);
    }

    public static void releaseSlots(final int slot)
    {
        if (slot == 8)
        {
            releaseResource(81);
            releaseResource(82);
            releaseResource(84);
            releaseResource(83);
        }

        if (slot == 9)
        {
            releaseResource(85);
            releaseResource(86);
            releaseResource(88);
            releaseResource(87);
        }

        loadResources(-1);
    }

    // removes the sprites of active actors (numbers up to 15) from the render queue
    public static void updateNodes( final Actor node )
    {
        Actor n = node;
        // The walk stops at the first node whose number is above 15, not only at the end of the
        // list.
        while( n != null && n.slot <= 15 )
        {
            if( !n.removed )
            {
                n.animation.unregister();
            }
            n = n.linked;
        }
    }

    // adds the sprites of active actors (numbers up to 15) to the render queue
    public static void refreshNodes( final Actor node )
    {
        Actor n = node;
        while( n != null && n.slot <= 15 )
        {
            if( !n.removed )
            {
                n.animation.register();
            }
            n = n.linked;
        }
    }

    // resets the first frame of every actor after the cue ball
    public static void resetRenderTables()
    {
        Actor node = cueBall.linked;
        while( node != null && node.slot <= 15 )
        {
            // Ball 8 keeps its frame. Balls 1 to 7 get image 29, and every other number
            // up to 15 gets image 31.
            if( node.slot != 8 )
            {
            	if( (node.slot >= 1) && (node.slot < 8) )
            	{
            		node.animation.image[ 0 ] = getImage( 29 );
            	}
            	else
            	{
            		node.animation.image[ 0 ] = getImage( 31 );
            	}
            }
            
            node = node.linked;
        }

        masks[ 1 ] = 0x0000FEFE;
        masks[ 5 ] = 0x0000FEFE;
        masks[ 0 ] = 0x0000FEFE;
        masks[ 4 ] = 0x0000FEFE;

        active2 = true;
    }

    // sets the first frame of every actor after the cue ball from the entry table
    public static void loadRenderTables()
    {
        int i = 1;
        int frame = 0;
        Actor node = cueBall.linked;
        while( node != null && node.slot <= 15 )
        {
        	final int imageId = readInt( slotTable, 9 * (frame+i) + 4 );
        	node.animation.image[ 0 ] = getImage( imageId );
        	++i;
            node = node.linked;
        }

        masks[ 1 ] = 0x0000FEFE;
        masks[ 5 ] = 0x0000FEFE;
        masks[ 0 ] = 0x0000FEFE;
        masks[ 4 ] = 0x0000FEFE;

        active2 = true;
    }

    // runs the shot-rule machine (ScreenFlow.handleSequence) over the recorded pairs; it leaves
    // the rule bits in flags
    public static void resetSequence()
    {
        ScreenFlow.queueTop = 0;
        ScreenFlow.queuedStates[ 0 ] = 0;
        ScreenFlow.handleSequence( 0, 0, false );

        while (ScreenFlow.queuedStates[ScreenFlow.queueTop] != -1)
        {
            ScreenFlow.handleSequence( ScreenFlow.queuedStates[ScreenFlow.queueTop], 1, true );

            if (pairIndex >= collisionCount)
            {
                focusType = -1;
                focusIndex = -1;
                selectedX = 0;
                selectedY = 0;
                bodies = null;
                continue;
            }

            selectedX = actorPairs[ pairIndex ][ 1 ].type;
            selectedY = actorPairs[ pairIndex ][ 0 ].type;
            focusType = actorPairs[ pairIndex ][ 0 ].slot;
            focusIndex = actorPairs[ pairIndex ][ 1 ].slot;
            bodies = actorPairs[ pairIndex++ ];
        }
    }

    // draws a small red crosshair at the given point
    public static void drawCrosshair( final Graphics graphics, final int x, final int y )
    {
        graphics.setColor( 0x00FF0000 );
        final int d = 6;

        graphics.drawLine( x - 1, y, x + 1, y );
        graphics.drawLine( x, y - 1, x, y + 1 );

        graphics.drawLine( x - 1, y - d, x + 1, y - d );
        graphics.drawLine( x, y - d, x, y -d + 1 );

        graphics.drawLine( x - 1, y + d, x + 1, y + d );
        graphics.drawLine( x, y + d, x, y + d - 1 );

        graphics.drawLine( x - d, y, x - d + 1, y );
        graphics.drawLine( x - d, y - 1, x - d, y + 1 );

        graphics.drawLine( x + d, y, x + d - 1, y );
        graphics.drawLine( x + d, y - 1, x + d, y + 1 );
    }

    public static void drawButtons()
    {
        cardSprites[levelSelect[0]].setPosition( baseX + 2 - 37, baseY + 128 - 9 );
        cardSprites[levelSelect[1]].setPosition( baseX + 104, baseY + 128 - 9 );

        setCardVisible( false, levelSelect[0] );
        setCardVisible( true, levelSelect[1] );
        anims[0].setPosition( 29, 27 );
        anims[1].setPosition( 93, 27 );
        arrowButtons[0].setPosition( baseX - 37 + 2, baseY + 130 );
        arrowButtons[1].setPosition( baseX + 114, baseY + 130 );
        footerButtons[0].setPosition( baseX + 2 - 37, baseY + 130 - 9 );
        footerButtons[1].setPosition( baseX + 94, baseY + 130 - 9 );

        leftNode.draw();
    }

    public static void updateButtons()
    {
        cardSprites[levelSelect[0]].register();
        cardSprites[levelSelect[1]].register();
        if( ScreenFlow.stateStack[ScreenFlow.stackTop] == 17 )
        {
            anims[currentSide].register();
        }

        if( !active2 && initialized )
        {
            arrowButtons[0].active = false;
            arrowButtons[1].active = false;
            arrowButtons[0].register();
            arrowButtons[1].register();
        }
        else
        {
            arrowButtons[0].unregister();
            arrowButtons[1].unregister();
        }

        footerButtons[0].register();
        footerButtons[1].register();
        drawButtons();
    }

    public static void updateTabs()
    {
        cardSprites[levelSelect[0]].unregister();
        cardSprites[levelSelect[1]].unregister();

        if( anims != null )
        {
            anims[0].unregister();
            anims[1].unregister();
        }

        if( arrowButtons != null )
        {
            arrowButtons[0].unregister();
            arrowButtons[1].unregister();
        }

        if( footerButtons != null )
        {
            footerButtons[0].unregister();
            footerButtons[1].unregister();
        }
    }

    public static void drawHighlight()
    {
        if( messageReadIndex >= 0 )
        {
            int lineCnt = (counterItem.pendingSequence <= maxItems - 3) ? 3 : (maxItems - counterItem.pendingSequence);
            int lineHeight = lineCnt * SpriteSheet.getPaletteB( 35, 0 );
            int lineSpacing = (lineCnt - 1) * 3;
            lineHeight = lineHeight + lineSpacing;

            switch( caseMap[messageReadIndex] )
            {
                case 0:
                    counterLabel.setPosition( 19, 80 - (counterLabel.sequence >> 1) );
                    counterItem.setPosition( 64,
                            counterLabel.posY + ((counterLabel.sequence - lineHeight) >> 1) );
                    bottomBar.setPosition( 64, counterLabel.posY + 1 );
                    okSprite.setPosition( 64, counterLabel.posY + counterLabel.sequence - 1 );
                    break;
                case 1:
                    counterLabel.setPosition( 14 + baseX, 74 + baseY );
                    counterItem.setPosition( 59 + baseX,
                            counterLabel.posY + ((counterLabel.sequence - lineHeight) >> 1) );
                    bottomBar.setPosition( 59 + baseX, counterLabel.posY + 1 );
                    okSprite.setPosition( 59 + baseX, counterLabel.posY + 40 - 1 );
                    break;
                case 2:
                    counterLabel.setPosition( -8 + baseX, 74 + baseY );
                    counterItem.setPosition( 37 + baseX,
                            counterLabel.posY + ((counterLabel.sequence - lineHeight) >> 1) );
                    bottomBar.setPosition( 37 + baseX, counterLabel.posY + 1 );
                    okSprite.setPosition( 37 + baseX, counterLabel.posY + 40 - 1 );
                    break;
                default:
                    break;
            }
        }
    }

    // selects a card for the current side, loads its color table and updates the footer label
    public static void selectIndex( final int index )
    {
        levelSelect[currentSide] = index;
        selectedSlots[currentSide] = playerControl[currentSide] == -1 ? selectedSlots[0] : index + 1;
        Sprite.loadShape( selectedSlots[currentSide] );
        playerNames[currentSide] = getString( 4849664 + index );

        if( menuMode == 1 && currentSide == 0 )
        {
            setSpriteLabel( footerButtons[currentSide], cardNames[currentIndex2][0].toString() );
        }
        else
        {
            setSpriteLabel( footerButtons[currentSide], playerNames[currentSide] );
        }
    }

    // test if slot-entry is marked "enabled"
    public static boolean isSlotEnabled( final int index )
    {
        if (currentSide == 0)
        {
            return isBitSet(index);
        }

        return (isBitSet(index) && index != levelSelect[0]);
    }

    // test if bit is set in enabled-mask
    public static boolean isBitSet( final int bit )
    {
        final int m = enabledMask;

        final int bmp = (1 << bit);
        if ((m & bmp) != 0)
        {
            return true;
        }

        return false;
    }

    public static void setTimerDeadline( final long offset )
    {
        timerDeadline = GameCanvas.startTime + offset;
    }

    public static boolean isTimerExpired()
    {
        return (timerDeadline < GameCanvas.startTime);
    }

    public static void clearTimer()
    {
        timerDeadline = 0L;
    }

    // counts the -1 separators in a table of 4-byte values
    public static int countEntries( final byte[] src )
    {
    	int ret = 0;
    	int pos = 0;
        final int loops = src.length;
        
        for ( int i = 0; i < loops - 1; i += 4 )
        {
        	if ( readInt( src, i ) == -1 )
        	{
        		ret++;
        	}
        	pos++;
        }
        
        return ret;
    }

    // length of the idx-th run of values between -1 separators
    public static int countRunLength( final byte[] src, final int idx )
    {
    	int ret = 0;
    	int pos = 0;
    	int steps = 0;
        final int loops = src.length;
        
        for ( int i = 0; i < loops - 1 && pos <= idx; i += 4 )
        {
        	if ( readInt( src, i ) == -1 )
        	{
        		if ( ++pos <= idx )
        		{
        			ret = 0;
        		}
        	}
        	else
        	{
        		ret++;
        	}
        	steps++;
        }
        return ret;
    }

    // byte offset of the first value of the idx-th run
    public static int computeOffset(
    	final byte[] src,
    	final int idx
    	)
    {
    	int ret = 0;
    	int pos = 0;
    	int pos2 = 0;
    	int steps = 0;
        final int loops = src.length;
        
        boolean found = false;
        
        for ( int i = 0; i < loops - 1 && pos <= idx; i += 4 )
        {
        	if ( readInt( src, i ) == -1 )
        	{
        		if ( ++pos <= idx )
        		{
        			ret = 0;
        		}
        		else
        		{
        			found = true;
        		}
        	}
        	else if ( !found )
        	{
        		ret++;
        		pos2++;
        	}
        	steps++;
        }

    	ret = 4 * ( pos2 - ret + idx );

        return ret;
    }

    public static byte[] loadTable( final int slot, final int areaId, final int slotId, final boolean flag )
    {
    	byte[] ret = null;
    	byte[] slot_tab = null;
    	
        requestResource( areaId );
        requestResource( slotId );
        loadResources( -1 );

    	ret = getData( areaId );
    	slot_tab = getData( slotId );

        if( tables[slot] == null && tables[slot] == null )
        {
            tables[slot] = new int[ countEntries( slot_tab ) ][];

            int pos = 0;
            int offset = 0;
            int cnt = 0;
            int cnt2 = 0;
            int tabId = 0;
			final int entsLoops = tables[ slot ].length;
            for( int i = 0; i < entsLoops; ++i )
            {
                tabId = 0;
				final int runOff = countRunLength( slot_tab, i );
                final int posOff = computeOffset( slot_tab, i );

                pos = posOff;
                final int loopMax1 = runOff * 4 + posOff;
                for( int j = pos; j < loopMax1; j += 4 )
                {
                    final int id = readInt( slot_tab, j );
                    final int tmp = (int) ( 9 * id );

                    final int slotId_ = readInt( ret, tmp + 4 );
                    final int areaId_ = readInt( ret, tmp + 0 );

                    if( slotId_ != -1 ) tabId++;
                    if( areaId_ != -1 ) tabId++;
                }

                if( tables[slot][i] == null && tabId > 0 )
                {
                    tables[slot][i] = new int[ tabId ];
                }
            }
            for( int i = 0; i < tables[slot].length; ++i )
            {
                tabId = 0;
				final int runOff = countRunLength( slot_tab, i );
                final int posOff = computeOffset( slot_tab, i );
                pos = posOff;
                final int loopMax1 = runOff * 4 + posOff;
                for( int j = pos; j < loopMax1; j += 4 )
                {
                    final int id = readInt( slot_tab, j );
                    final int tmp = (int) ( 9 * id );

                    final int slotId_ = readInt( ret, tmp + 4 );
                    final int areaId_ = readInt( ret, tmp + 0 );

                    if( slotId_ != -1 )
                    {
                        tables[slot][i][tabId] = slotId_;
                        tabId++;
                    }
                    if( areaId_ != -1 )
                    {
                        tables[slot][i][tabId] = areaId_;
                        tabId++;
                    }
                }
            }
        }
        if( maxEntryCount < tables[slot].length ) maxEntryCount = tables[slot].length;
        if( flag )
        {
            releaseResource( areaId );
            loadResources( -1 );
            ret = null;
        }
        
        return ret;
    }

    public static byte[] loadTableFlat( final int slot, final int idx, final boolean flag )
    {
    	byte[] buf = null;
        requestResource( idx );
        loadResources( -1 );

    	buf = getData( idx );

        if( tables[slot] == null )
        {
            if( tables[slot] == null )
            {
                tables[slot] = new int[ countEntries( buf ) ][];

                final int bufLoops = tables[ slot ].length;
                for( int i = 0; i < bufLoops; ++i )
                {
                    final int runOff = countRunLength( buf, i );

                    if( runOff == 0 )
                    {
                        continue;
                    }

                    tables[slot][i] = new int[ runOff ];
                }
            }

            int row = 0;
            int col = 0;
            int cnt3 = 0;
			final int loops = buf.length;

            // split the values at the -1 separators into rows
            for( int i = 0; i < loops - 1; i += 4 )
            {
                switch( readInt( buf, i ) )
                {
                case -1:
                    row++;
                    col = 0;
                    break;
                default:
                    tables[slot][row][col] = readInt( buf, i );
                    col++;
                    break;
                }

                cnt3++;
            }

            if( maxEntryCount < tables[slot].length ) maxEntryCount = tables[slot].length;
        }

        if( flag )
        {
            releaseResource( idx );
            loadResources( -1 );
            buf = null;
        }

        return buf;
    }

    public static int computeSize( final int slot )
    {
        if( tables == null ) return 0;
        
        int retVal = 0;

		final int slotLoops = tables.length;
        for( int i = 3; i < slotLoops; ++i )
        {
            if( tables[i] != null && slot < tables[i].length && tables[i][slot] != null )
            {
                retVal += tables[i][slot].length - 1;

                if( i == 3 )
                {
					final int evtLoops = tables[ i ][ slot ].length;
                    for( int j = 0; j < evtLoops; ++j )
                    {
                        requestResource( tables[i][slot][j] );
                        loadResources( -1 );

                        retVal += nextPixel( tables[i][slot][j] );
                    }
                }
            }
        }
        
        return retVal;
    }

    public static void initSlot( final int slot )
    {
        loadPhase = 0;
        loadedTotal = 0;
        lastState = 0;
        loadProgress = 0;
        partialCount = 0;
        entryLength = 0;

        if( !isActive( activeSlot ) )
        {
            lastState = computeSize( slot );
        }

        for( int slotIndex = 0; slotIndex < 3; ++slotIndex )
        {
            if( hasEntry( slotIndex, slot, 0 ) )
            {
				final int evtLoops = tables[ slotIndex ][ slot ].length;

                for( int i = 0; i < evtLoops; ++i )
                {
                    requestResource( tables[slotIndex][slot][i] );
                }
            }
        }

        if( !isActive( activeSlot ) )
        {
            lastState += getPendingLoads();
        }
    }

	// loads one part of the entry per call
	public static void processEntry(
		final int slot,
		final int a,
		final int b
		)
	{
		if( !hasEntry( slot, a, b ) )
		{
			return;
		}
		
		if( partialCount == 0 )
		{
			currentEntry = tables[ slot ][ a ][ b ];
			entryLength = nextPixel( currentEntry );
		}

		loadObject(currentEntry, partialCount);

		partialCount++;

		if( partialCount >= entryLength )
		{
			loadedTotal += partialCount;
			partialCount = 0;
		}
		else
		{
			loadItem = loadItem - 1;
		}
	}

	public static void touchEntry(
		final int slot,
		final int a,
		final int b
		)
	{
		if( !hasEntry( slot, a, b ) )
		{
			return;
		}

		requestResource( tables[ slot ][ a ][ b ] );

		// flush the pending loads every quarter of lastState entries
		if( b != 0 )
		{
			final int rb = b % ( lastState / 4 );
			if( rb == 0 )
			{
				loadResources( -1 );
			}
		}
	}

    public static void ensureInitialized()
    {
        if( tables == null )
        {
            tables = new int[5][][];

            slotTable = loadTable( 1, 11, 95, false );
            loadTableFlat( 0, 96, true );
            loadTableFlat( 2, 98, true );
            loadTableFlat( 3, 97, true );
            loadTableFlat( 4, 95, true );

            slotEnabled2 = new boolean[maxEntryCount];
        }
    }

    public static void releaseEntry( final int index )
    {
        int pos = 9 * index;
        int f = readInt( slotTable, pos + 4 );
        int s = readInt( slotTable, pos + 0 );

        if( f != -1 )
        {
            requestResource( f );
        }
        if( s != -1 )
        {
            requestResource( s );
        }

        loadResources( -1 );
        setupSlot( index );
    }

    public static void freeEntry( final int index )
    {
        int pos = 9 * index;
        int f = readInt( slotTable, pos + 4 );
        int s = readInt( slotTable, pos + 0 );

        if( f != -1 )
        {
            releaseResource( f );
        }
        if( s != -1 )
        {
            releaseResource( s );
        }

        loadResources( -1 );
    }

    public static boolean hasEntry( final int a, final int b, final int c )
    {
        if( tables == null || a >= tables.length ) return false;

        if( tables[a] == null || b >= tables[a].length ) return false;

        if( tables[a][b] == null || c >= tables[a][b].length ) return false;

        return true;
    }

    public static boolean isActive( final int i )
    {
        if( slotEnabled2 != null && i < slotEnabled2.length && !slotEnabled2[i] ) return false;

        return true;
    }

    public static void buildSplash( final int index )
    {
        // retain object resources before reading data
        requestResource( 19 );
        requestResource( 54 );
        loadResources( -1 );

        // only create background image once
        if( backImage != null ) return;

        byte[] data = getData( 19 );

        // create cached background image and graphics context
        backImage = Image.createImage( 91, 160 );
        final Graphics graphics = backImage.getGraphics();

        graphics.setColor( 0x00701500 );
        graphics.fillRect( 0, 0, 4, 4 );

        graphics.drawImage( Image.createImage( data, 0, data.length ), 0, 0, Graphics.TOP | Graphics.LEFT );

        graphics.setColor( 0x009B2100 );
        graphics.fillRect( 0, 156, 4, 4 );

        decodePng( data, 2 );
        graphics.drawImage( Image.createImage( data, 0, data.length ), 0, 80,
        Graphics.TOP | Graphics.LEFT );

        graphics.setColor( 0x00360380 );
        graphics.fillRect( 87, 156, 4, 4 );

        decodePng( data, 1 );
        graphics.drawImage( Image.createImage( data, 0, data.length ), 44, 80,
        Graphics.TOP | Graphics.LEFT );

        graphics.setColor( 0x00884B96 );
        graphics.fillRect( 87, 0, 4, 4 );

        decodePng( data, 2 );
        graphics.drawImage( Image.createImage( data, 0, data.length ), 44, 0,
        Graphics.TOP | Graphics.LEFT );

        cachedData = null;

        graphics.drawImage( getImage( 54 ), 21, 80 + baseY - 6, Graphics.TOP | Graphics.LEFT );

        final int _y = 114;
        graphics.setClip( 11, _y, 69, 149 - _y + 1 );
        drawLineAndArc( graphics, 11, _y, 79, _y, 34, _y - 9, 0x00BCEECC );

        graphics.setClip( 0, baseY, 91, 160 + baseY );

        drawArrow( graphics, 44, 64 );
        drawArrow( graphics, 44, 90 );

        topCornerX = scaleColor( index, 0x000080 );

        releaseResource( 19 );
        releaseResource( 54 );

        graphics.setColor( 0 );
        graphics.drawLine( 90, 0, 90, 160 );

        loadResources( -1 );
    }

    public static int maxTextWidthA()
    {
        int width = 0;
        int w2 = 0;
        for( int i = 0; i < 4; i++ )
        {
            final int w = measureText( getString( 4325397 + i ) + " x" + scores[0][i] );

            if( w > width ) width = w;
        }

        return width;
    }

    public static int maxTextWidth()
    {
        int width = measureText( getString( 4325401 ) );

        int w2 = measureText( getString( 4325394 ) );
        if( w2 > width )
        {
            width = w2;
        }

        for( int i = 0; i < 4; i++ )
        {
            final int w = measureText( getString( 4325387 + i ) );
            if( w > width ) width = w;
        }

        return width;
    }

    /**
     * 绘制账户信息
     */
    public static void drawAccountInfo(Graphics app, int slot, int y) {
        int labelWidth = maxTextWidthA();
        int left = 64 - (labelWidth + 4 + 36 >> 1);
        int valueX = left + labelWidth + 4;
        int lineY = 20;
        int itemTotal = 0;
        drawCentered(app, getString(4521986), 64, lineY - 16, 0);

        // 绘制前四个结果
        for (int j = 0; j < 4; j++) {
            drawStyledText(app, new StringBuffer().append(getString(4325397 + j))
                    .append(" x").append(scores[0][j]).toString(), left, lineY, 0);
            drawStyledText(
                    app,
                    new StringBuffer()
                            .append(": ")
                            .append(
                                    TextUtil.formatInt(
                                            getString(4718624),
                                            scores[1][j])).toString(), valueX, lineY, 0);
            itemTotal += scores[1][j];
            lineY += 8;
        }
        int valueWidth = measureText(TextUtil.formatInt(new StringBuffer().append(": ")
                .append(getString(4718624)).toString(), cardData[slot][3]));
        int rowWidth = maxTextWidth() + 4 + valueWidth;
        int summaryX = 64 - (rowWidth >> 1);
        int summaryValueX = summaryX + rowWidth - valueWidth;
        lineY += 16;
        drawCentered(app, getString(4325387), 64, lineY, 0);
        lineY += 8;
        // 绘制第二个结果
        String label = getString(4325388);
        lineY += 8;
        drawStyledText(app, label, summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.formatInt(getString(4718624), bestScore)).toString(),
                summaryValueX, lineY, 0);

        label = getString(4325389);
        lineY += 8;
        drawStyledText(app, label, summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.formatInt(getString(4718624), points)).toString(),
                summaryValueX, lineY, 0);

        label = getString(4325401);
        lineY += 8;
        drawStyledText(app, label, summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.formatInt(getString(4718624), itemTotal)).toString(),
                summaryValueX, lineY, 0);

        // The price row is cardSlots[slot][4] halved, as it was before a win moved the card on
        // (ScreenFlow.moveCardOn). For example, 11 selects row 5, the last of the 6 rows in
        // priceTable.
        int price = priceTable[cardData[slot][4] - (ScreenFlow.frameWon ? 1 : 0) >> 1][2];
        label = getString(4325390);
        lineY += 8;
        drawStyledText(app, label, summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.formatInt(getString(4718624), price)).toString(),
                summaryValueX, lineY, 0);

        lineY += 16;
        drawStyledText(app, getString(4325394), summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.formatInt(getString(4718624), cardData[slot][3])).toString(),
                summaryValueX, lineY, 0);
    }

    public static void drawBonusHint(Graphics app) {
        int y = 62;
        int x = 64;
        if (cardData[currentIndex2][4] == 11) {
            drawLines(app, TextUtil.wrapText(new StringBuffer()
                    .append(getString(4325391)).append(TextUtil.formatInt(
                            getString(4718624), 5000)).toString(), 90), x, y,
                    0);
        }
    }

    /**
     * 尝试使后台可用
     *
     * @return 是否解锁了新的项目
     */
    public static boolean enableBackground(int index, boolean skipActive) {
        newUnlocks = 0;
        int scheme = index < levelSelect[0] ? index : index + 1;
        if (!skipActive) {
            scheme = index;
        }
        int background = scheme;
        if (background == levelSelect[0] - 1) {
            background++;
        }
        int previous = unlockedBackgrounds;
        unlockedBackgrounds |= 1 << scheme + 1;
        if (unlockedBackgrounds != previous) {
            Sprite.loadShape(scheme + 1);
            newUnlocks |= 1;
            selectedSlots[0] = scheme + 1;
        }

        previous = enabledMask;
        if (background < 6) {
            enabledMask |= 1 << background + 1;
        }

        if (enabledMask != previous) {
            newUnlocks |= 4;
        }
        // The bits in newUnlocks mean: 1 = new colour scheme, 4 = new background. drawMenuItems
        // reads these same bits.
        return newUnlocks != 0;
    }

    /**
     * 在(x,y)上绘制解锁信息
     *
     * @param app 绘图对象
     * @param x 在X
     * @param y 在Y
     */
    public static void drawMenuItems(Graphics app, int x, int y) {
        bitCount(newUnlocks);
        y += 4;
        drawCentered(app, getString(4325403), x + 57, y, 0);
        y += 15;
        // 新解锁的配色
        if ((newUnlocks & 1) != 0) {
            int scheme = levelSelect[1] + 1;
            String label = getString(4325404);
            int labelWidth = measureText(label);
            drawStyledText(app, label, x, y, 0);
            drawSwatch(app, x + labelWidth + 2, y, Sprite.shapeData[scheme][3]);
            y += 11;
        }
        // 新解锁的背景
        if ((newUnlocks & 4) != 0) {
            int background = highestBit(enabledMask);
            String label = getString(4325406);
            int labelWidth = measureText(label);
            drawStyledText(app, label, x, y, 0);
            drawStyledText(app, getString(4849664 + background), x + labelWidth + 2, y, 0);
            y += 11;
        }
        y += 11;
        drawStyledText(app, TextUtil.wrapText(getString(4325407), 123), x, y, 0);
    }

    /**
     * 初始化菜单按钮和指示器
     */
    public static void initMenuButtons() {
        int spacing = SpriteSheet.getPaletteB(35, 0);
        menuItems[0] = allocSprite(getString(4718621));
        menuItems[0].kind = 39;
        menuItems[0].posX = 64;
        menuItems[0].posY = 80 - (spacing >> 1);
        menuItems[1] = allocSprite(getString(4718599));
        menuItems[1].kind = 39;
        menuItems[1].posX = 64;
        menuItems[1].posY = 80 + (spacing << 1);
        menuItems[2] = allocSprite(getString(4718600));
        menuItems[2].kind = 39;
        menuItems[2].posX = 64;
        menuItems[2].posY = 80 + (spacing << 2);
        // 配置
        for (int k = 0; k < 3; k++) {
            menuItems[k].pendingSequence = 1;
            menuItems[k].layer = 2;
            menuItems[k].priority = 6;
            menuItems[k].persistent = true;
            menuItems[k].register();
        }
        cursorWidget.posX = menuItems[1].posX // 中心点
                - (measureText(labelTexts[menuItems[1].sequence])
                        >> 1) - 5 - 2;
        cursorWidget.posY = menuItems[1].posY + 1;
        cursorWidget.register();
        cursorWidget.persistent = true;
    }

    /** 更新当前活动状态的所有选项卡和控件 */
    public static void refreshAll() {
        updateTasks();
        updateWidgets();
        if (activeBoard != null) {
            if (activeBoard.animation.isRegistered()) {
                activeBoard.animation.unregister();
            } else {
                waveWidget.unregister();
                leftNode.animation.unregister();
            }
        }
    }

    public static void updateWidgets() {
        updateTasks();
        updateButtons();

        if (ballInHand) {
            activeBoard.animation.register();
            waveWidget.unregister();
            leftNode.animation.unregister();
        } else {
            // 确保所有都加入了列表
            if (playerControl[activeSide] == -1) {
                waveWidget.sequence = 0;
                waveWidget.register();
                waveWidget.persistent = true;
                leftNode.animation.register();
                leftNode.animation.persistent = true;
            }
            cueBall.animation.persistent = waveWidget.persistent;
        }
    }

    /**
     * 移板
     * @return 是否移动
     */
    public static boolean handleDpad() {
        boolean moved = false;
        int preX = cueBall.posX, preY = cueBall.posY;
        if (isKeyHeld(524352)) {
            moved = true;
            cueBall.translate(moveStep, 0);
            if (dragging && difficulty == 1) {
                // 超出限定半径时撤销这次移动
                int[] offset = Actor.vectorPool[++Actor.poolTop];
                offset[0] = cueBall.posX - 737280;
                offset[1] = cueBall.posY + 1867776;
                if (vectorLength(offset) > 163840) {
                    cueBall.posX = preX;
                    cueBall.posY = preY;
                }
                offset = null;
                Actor.poolTop--;
            } else {
                if (cueBall.posX > 1253376) {
                    cueBall.posX = 1253376;
                }
            }
        } else if (isKeyHeld(262160)) {
            moved = true;
            cueBall.translate(-moveStep, 0);
            if (dragging && difficulty == 1) {
                int[] offset = Actor.vectorPool[++Actor.poolTop];
                offset[0] = cueBall.posX - 737280;
                offset[1] = cueBall.posY + 1867776;
                if (vectorLength(offset) > 163840) {
                    cueBall.posX = preX;
                    cueBall.posY = preY;
                }
                offset = null;
                Actor.poolTop--;
            } else if (cueBall.posX < 221184) {
                cueBall.posX = 221184;
            }
        } else if (isKeyHeld(131076)) {
            moved = true;
            cueBall.translate(0, moveStep);
            if (dragging) {
                if (cueBall.posY > -1884160) {
                    cueBall.posY = -1884160;
                }
            } else {
                if (cueBall.posY > -204800) {
                    cueBall.posY = -204800;
                }
            }
        } else if (isKeyHeld(1048832)) {
            moved = true;
            cueBall.translate(0, -moveStep);
            if (dragging && difficulty == 1) {
                if (difficulty == 1) {
                    int[] offset = Actor.vectorPool[++Actor.poolTop];
                    offset[0] = cueBall.posX - 737280;
                    offset[1] = cueBall.posY + 1867776;
                    if (vectorLength(offset) > 163840) {
                        cueBall.posX = preX;
                        cueBall.posY = preY;
                    }
                    offset = null;
                    Actor.poolTop--;
                }
            } else {
                if (cueBall.posY < -2400256) {
                    cueBall.posY = -2400256;
                }
            }
        }
        return moved;
    }

    /**
     * 游戏菜单系统调用以通知用户选择的选项
     */
    public static void onMenuSelect(int player) {
        switch (cursor) {
            case 0: // 切换声音
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                GameCanvas.visible = !GameCanvas.visible;
                if (!GameCanvas.soundEnabled) {
                    GameCanvas.stopMusic();
                } else if (menuMode == 4) {
                }
                setSpriteLabel(menuItems[3],
                        getString(GameCanvas.soundEnabled ? 4718619 : 4718620));
                setNeedsUpdate(true);
                break;

            case 1: // 切换音乐
                musicOn = !musicOn;
                if (waveWidget != null)
                    waveWidget.active = musicOn;
                setSpriteLabel(menuItems[4],
                        getString(musicOn ? 4718619 : 4718620));
                setNeedsUpdate(true);
                break;

            case 2: // 切换配色方案
                if ((GameCanvas.prevKeys & 0x288060) != 0) {
                    if (++pendingSprite2 >= 8)
                        pendingSprite2 = 0;
                    if ((1 << pendingSprite2 & unlockedBackgrounds) != 0)
                        selectedSlots[player] = pendingSprite2;
                } else if ((GameCanvas.prevKeys & 0x40010) != 0) {
                    if (--pendingSprite2 < 0)
                        pendingSprite2 = 7;
                    if ((1 << pendingSprite2 & unlockedBackgrounds) != 0)
                        selectedSlots[player] = pendingSprite2;
                }
                setNeedsUpdate(true);
                Sprite.loadShape(selectedSlots[player]);
                leftNode.refresh();
                leftNode.animation.persistent = true;
                break;

            default:
                break;
        }
    }

    /** 重置两个玩家的状态和精灵 */
    public static void resetPlayers(int first, int second) {
        active2 = false;
        initialized = true;
        statusAnnouncePending[0] = true;
        statusAnnouncePending[1] = true;
        masks[(first << 2) + 0] = 254;
        masks[(second << 2) + 0] = 65024;
        masks[(first << 2) + 1] = 254;
        masks[(second << 2) + 1] = 65024;
        arrowButtons[first].frame = 3;
        arrowButtons[second].frame = 11;
        if (difficulty == 1) {
            arrowButtons[first].frame = 1;
            arrowButtons[second].frame = 3;
        }
        arrowButtons[0].active = false;
        arrowButtons[1].active = false;
        arrowButtons[0].register();
        arrowButtons[1].register();
    }

    /** 创建精灵池和各个标签精灵 */
    public static void initSprites() {
        for (int k = 0; k < 50; k++) {
            entries[k] = new Sprite();
            entries[k].kind = -1;
        }
        if (footerButtons == null) {
            footerButtons = new Sprite[2];
        }
        for (int k = 0; k < 2; k++) {
            footerButtons[k] = allocSprite("");
            footerButtons[k].configure(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        for (int k = 0; k < 2; k++) {
            buttonSprites[k] = allocSprite("");
            buttonSprites[k].configure(39, 0, 151, -99, -99, 0, 8, 2, false);
            menuItemSprites[k] = allocSprite("");
            menuItemSprites[k].configure(39, menuItemSprites[k].posX, 151, -99, -99,
                    0, 8, 2, menuItemSprites[k].persistent);
            menuItemSprites[k] = allocSprite("");
        }
        menuItemSprites[2] = allocSprite("");
        menuItemSprites[2].configure(39, 64, 151, -99, -99, 0, 8,
                2, menuItemSprites[0].persistent);
        if (Actor.vectorPool[0] == null) {
            for (int k = 0; k < 7; k++) {
                Actor.vectorPool[k] = new int[2];
            }
        }
    }

    /**
     * 生成一个随机位置(定点数)
     * @param dst 输出向量
     */
    public static void randomizeSpot(int[] dst) {
        int spread = randomInt(10);
        int depth = -randomInt(10 - spread);
        assignVector(dst, (randomInt(2) < 1 ? -spread : spread) + 45 << 14, depth - 114 << 14);
    }

    /**
     * 读取 int[]数组
     * @param table 已有的数组，为null时从资源读取
     * @param resourceId 资源编号
     * @return 数组
     */
    public static int[] loadIntArray(int[] table, int resourceId) {
        if (table == null) {
            requestResource(resourceId);
            loadResources(-1);
            byte[] bytesArr = getData(resourceId);
            table = new int[bytesArr.length >> 2];
            int offset = 0;
            for (int j = 0; j < table.length; j++) {
                table[j] = readInt(bytesArr, offset);
                offset += 4;
            }
            releaseResource(resourceId);
            loadResources(-1);
        }
        return table;
    }

    public static void loadTables() {
        curveTables = new int[5][];
        curveTables[0] = loadIntArray(curveTables[0], 101);
        curveTables[1] = loadIntArray(curveTables[1], 102);
        curveTables[2] = loadIntArray(curveTables[2], 103);
        curveTables[3] = loadIntArray(curveTables[3], 104);
        curveTables[4] = loadIntArray(curveTables[4], 105);
        topCornerX = 49216;

        if (priceTable == null) {
            requestResource(89);
            loadResources(-1);
            byte[] bytesArr = getData(89);
            priceTable = new int[6][4];
            int offset = 0;
            for (int k = 0; k < 6; k++) {
                for (int l = 0; l < 4; l++) {
                    priceTable[k][l] = readInt(bytesArr, offset);
                    offset += 4;
                }
            }
            releaseResource(89);
            loadResources(-1);
        }
    }

    /**
     * 初始化上绷带效果
     */
    public static void initTopLetterboxEffect() {
        if (!GameCanvas.soundEnabled || bandState != 0) {
            return;
        }
        bossWidget.configure(-99, 0, 160, 119, 26, -99, -99, -99, false);
        bossWidget.register();
        bandLabels[0] = allocSprite(getString(4718622));
        bandLabels[0].configure(39, bossWidget.posX + 3, bossWidget.posY + 3, 0, -99, 0, 8, 2, false);
        bandLabels[0].register();
        bandLabels[1] = allocSprite(getString(4718623));
        bandLabels[1].configure(39, bossWidget.posX + 3, bossWidget.posY + 14, 0, -99, 0, 8, 2, false);
        bandLabels[1].register();
        bandState = 1;
    }

    /**
     * 推进横幅动画：移入、停留、移出
     */
    public static void stepTopLetterboxEffect() {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        switch (bandState) {
        case 1: // 移入
            bandLabels[0].posY -= 2;
            bandLabels[1].posY -= 2;
            bossWidget.posY -= 2;
            // 到达位置后设置超时并进入下一阶段
            if (bossWidget.posY <= 134) {
                setTimerDeadline(4000L);
                bandState = 2;
            }
            break;
        case 2: // 停留
            // 超时后进入下一阶段
            if (isTimerExpired()) {
                bandState = 3;
            }
            break;
        case 3: // 移出
            bandLabels[0].posY += 2;
            bandLabels[1].posY += 2;
            bossWidget.posY += 2;
            // 如果完全退出，必须重置
            if (bossWidget.posY > 160) {
                resetTopLetterboxEffect();
            }
            break;
        default:
            break;
        }
    }

    /** 移除横幅并释放其标签 */
    public static void resetTopLetterboxEffect() {
        if (bandState == 0) {
            return;
        }
        bandState = 0;
        bandLabels[0].unregister();
        bandLabels[1].unregister();
        bossWidget.unregister();
        freeSprite(bandLabels[0]);
        freeSprite(bandLabels[1]);
        clearTimer();
    }

    /**
     * 按焦点排列菜单项
     */
    public static void layoutMenu() {
        int index;

        // 第一个阶段:删除并隐藏所有菜单项
        for (index = 0; index < menuCount; index++) {
            menuItems[index].persistent = false;
            menuItems[index].unregister();
        }
        // 第二阶段:显示焦点项及其前后两项
        index = (cursor + menuCount - 1) % menuCount;
        menuItems[index].register();
        menuItems[index].persistent = true;
        menuItems[index].posY = 88;
        menuItems[cursor].register();
        menuItems[cursor].persistent = true;
        menuItems[cursor].posY = 100;
        index = (cursor + 1) % menuCount;
        menuItems[index].register();
        menuItems[index].persistent = true;
        menuItems[index].posY = 112;
        cursorWidget.posY = menuItems[cursor].posY + 1;
        cursorWidget.persistent = true;
    }

    /**
     * 更新菜单状态并响应输入
     */
    public static void updateState() {
        if (pendingReset || allowSpawn) {
            if (pendingReset) {
            }
            releaseResource(55);
            loadResources(-1);
            setMenuState(6);
            cursorWidget.register();
            cursor = menuMode;
            menuItems[0].unregister();
            SpriteSheet.getPaletteB(35, 0);
            int padding = 10;
            layoutMenu();
            setNeedsUpdate(true);
            moveMenuCursor(false, true);
            needsTransition = true;
        }
        // 设置下一个初始状态
        if (pendingReset) {
            tickCount = 0;
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = 128;
            clipRect[3] = 160;
            pendingReset = false;
            setButtons(-1, 4718598);
        } else {
            yEnabled = true;
        }

        if (tickCount == 0) {
            if (GameCanvas.prevKeys != 0) {
                setNeedsUpdate(true);
                needsTransition = true;
                moveMenuCursor(false, false);
                layoutMenu();
            }
            if ((GameCanvas.pressedKeys & 0x208020) != 0) {
                tickCount = 3;
            }
        } else if (tickCount == 3) {
            tickCount = 5;
            setNeedsUpdate(true);
        }
    }

    /** 初始化一个舞台的两个球员 */
    public static void initStagePlayers() {
        difficulty = easinessFactor;
        gameMode = 4;
        if (easinessFactor == 0) {
            updateTaskSprites();
            applyLayout(107);
            preloadSlots(8);
        } else if (easinessFactor == 1) {
            updateTaskSprites();
            applyLayout(107);
            resetRenderTables();
            preloadSlots(8);
        } else if (easinessFactor == 2) {
            updateTaskSprites();
            applyLayout(108);
            preloadSlots(9);
        }
        turnOpen = false;
        dirty3 = false;
        resetBoard();
        if (menuMode == 1) {
            if (cardData[currentIndex2][5] > 0) {
                cardData[currentIndex2][5]--;
            } else {
                cardData[currentIndex2][5] = 0;
            }
        }
        if (easinessFactor == 2) {
            initialized = true;
            active2 = false;
            colorMode = 1;
            masks[(currentSide << 2) + 1] = 1 << colorMode;
            masks[(1 - currentSide << 2) + 1] = 1 << colorMode;
            arrowButtons[0].frame = (short) colorMode;
            arrowButtons[1].frame = (short) colorMode;
            enqueueMessage(4325393, 0);
        } else {
            colorMode = 0;
        }
        updateButtons();
        active = true;
        setNeedsUpdate(true);
        if (menuMode == 0) {
            enqueueMessage(3670016 + levelThresholds[levelSelect[1]], 1);
            GameCanvas.stopMusic();
        }
    }

    /**
     * 在0和16384之间来回推进淡入淡出值
     */
    public static void animatePause() {
        int step = (int) (backgroundFade * 1474L >> 14) + 491;
        if (fadingIn) {
            backgroundFade += step;
            if (backgroundFade > 16384) {
                backgroundFade = 16384;
                fadingIn = false;
            }
        } else {
            backgroundFade -= step;
            if (backgroundFade < 0) {
                backgroundFade = 0;
                fadingIn = true;
            }
        }
    }

    /**
     * 在指定球周围绘制颜色渐变的圆圈
     * @param app 绘图对象
     * @param ballIndex 球的索引
     */
    public static void drawCursor(Graphics app, int ballIndex) {
        // 画一个闪光的圆圈
        if (currentColor == targetColor) {
            currentColor = currentColor == topCornerX ? 16777215 : topCornerX;
        } else {
            int[] target = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
            int[] current = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            for (int k = 0; k < 3; k++) {
                if (current[k] < target[k]) {
                    current[k] += (target[k] - current[k] >> 1) + 1;
                } else if (current[k] > target[k]) {
                    current[k] -= (current[k] - target[k] >> 1) + 1;
                }
            }
            targetColor = current[0] << 16 | current[1] << 8 | current[2];
        }

        app.setColor(targetColor);
        app.setClip(0, 0, 128, 160);
        app.drawArc(balls[ballIndex].animation.posX - 3, balls[ballIndex].animation.posY - 3, 6, 6, 0, 360);
    }

    public static void setupVersusScreen() {
        if (playerControl[1] != -1) {
            activeSide = 1;
            currentSide = 0;
            baseX = 0;
            baseY = 0;
        } else {
            activeSide = 0;
            currentSide = 0;
            baseX = 37;
            baseY = 0;
        }
        footerButtons[0].configure(39, 7, 97, -99, -99, -99, -99, 2, false);
        footerButtons[0].register();
        footerButtons[1].configure(39, 128 - measureText(playerNames[1]) - 7, 97, -99, -99, -99, -99, 2, false);
        footerButtons[1].register();
        String leftLabel = getString(4718612);
        menuItems[0] = allocSprite(leftLabel);
        menuItems[0].configure(39, 7, 43, -99, -99, -99, -99, 2, false);
        menuItems[0].register();
        String rightLabel = getString(playerControl[1] == -1 ? 4718613 : 4325402);
        menuItems[1] = allocSprite(rightLabel);
        menuItems[1].configure(39, 128 - measureText(rightLabel) - 7, 43, -99, -99, -99, -99, 2, false);
        menuItems[1].register();
        focusSprite.frame = 0;
        focusSprite.tick = 0;
        focusSprite.register();
        int leftCard = levelSelect[0];
        // The two player cards are drawn at x 7 and x 99 on the same row. The flag passed to
        // setCardVisible is true only for the right card.
        cardSprites[leftCard].configure(cardSprites[leftCard].kind, 7, 91, -99, 0, -99, -99, 2, false);
        setCardVisible(false, leftCard);
        cardSprites[leftCard].register();
        int rightCard = levelSelect[1];
        cardSprites[rightCard].configure(cardSprites[rightCard].kind, 99, 91, -99, 0, -99, -99, 2, false);
        setCardVisible(true, rightCard);
        cardSprites[rightCard].register();
    }

    public static void createFrameSprite() {
        frameSprite = new Sprite();
        frameSprite.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
        clipRect[0] = 0;
        clipRect[1] = 80;
        clipRect[2] = 128;
        clipRect[3] = 40;
        frameSprite.register();
    }

    public static void setupMenu() {
        numItems = 2;
        cursor = 1;
        if ((screenId == 4456448 || screenId == 4456452) && (gameType == 0 || gameType == 9 || gameType == 1 || menuMode == 5 || gameMode == 3)) {
            cursor = 0;
        }
        int firstLabel;
        int secondLabel;
        if (screenId == 4456458) {
            firstLabel = 4718607;
            secondLabel = 4718608;
        } else if (screenId == 4456460) {
            if (cardSprites[levelSelect[1]] != null) {
                cardSprites[levelSelect[1]].persistent = true;
            }
            if (cardSprites[levelSelect[0]] != null) {
                cardSprites[levelSelect[0]].persistent = true;
            }
            firstLabel = 4718609;
            secondLabel = 4718610;
        } else {
            firstLabel = 4718600;
            secondLabel = 4718599;
        }
        int extraOffset = 0;
        // These screens get a third menu entry above the other two
        if (screenId == 4456454 || screenId == 4456455 || screenId == 4456458 || screenId == 4456459) {
            numItems = 3;
            setSpriteLabel(menuItemSprites[2], getString(4325392));
            menuItemSprites[2].configure(39, 64, bossWidget.posY + bossWidget.sequence - 9 - 3 + 0, -99, -99, 1, 8, 2, true);
            menuItemSprites[2].register();
            extraOffset = 9;
        }
        setSpriteLabel(menuItemSprites[1], getString(firstLabel));
        menuItemSprites[1].configure(39, 64, bossWidget.posY + bossWidget.sequence - 9 - 3 - extraOffset + 0, -99, -99, 1, 8, 2, true);
        menuItemSprites[1].register();
        setSpriteLabel(menuItemSprites[0], getString(secondLabel));
        menuItemSprites[0].configure(39, 64, bossWidget.posY + bossWidget.sequence - 18 - 3 - extraOffset + 0 + 0, -99, -99, 1, 8, 2, true);
        menuItemSprites[0].register();
        cursorWidget.posY = menuItemSprites[cursor].posY + 1;
        cursorWidget.persistent = true;
        cursorWidget.register();
    }

    public static void updateMenuSelection() {
        if (screenId == 4456458) {
            int firstLabel = 4718607;
            int secondLabel = 4718608;
        } else if (screenId == 4456460) {
            int firstLabel = 4718609;
            int secondLabel = 4718610;
        } else {
            int firstLabel = 4718600;
            int secondLabel = 4718599;
        }
        int step = 0;
        if ((GameCanvas.pressedKeys & 0x180140) != 0) {
            step = 1;
        } else if ((GameCanvas.pressedKeys & 0x60014) != 0) {
            step = -1;
        }
        if (step != 0) {
            cursorWidget.drawRadar(canvasGraphics, 0, 0);
            menuItemSprites[cursor].redraw = true;
            cursor = (cursor + step + numItems) % numItems;
            cursorWidget.posY = menuItemSprites[cursor].posY + 1;
            cursorWidget.redraw = true;
            menuItemSprites[cursor].redraw = true;
        }
    }

    public static void resetBalls() {
        if (balls != null) {
            for (int i = 0; i < 16; i++) {
                balls[i].priority = 0;
                assignVector(balls[i].velocity, 0, 0);
                assignVector(balls[i].impulse, 0, 0);
                balls[i].spin = 0;
                balls[i].rotationX = 0;
                balls[i].rotationY = 0;
            }
        }
    }

    public static void setupCardScreen() {
        numItems = 7;
        cursor = 0;
        while (!isSlotEnabled(cursor) && cursor < 7) {
            cursor++;
        }
        headerSprite.setPosition(3, 46);
        headerSprite.register();
        for (int i = 6; i >= 0; i--) {
            cardSprites[i].setPosition(89, 84);
            cardSprites[i].setSequence(isSlotEnabled(i) ? 0 : 0);
            setCardVisible(false, i);
        }
        cardSprites[cursor].register();
        if (playerControl[currentSide] == -1) {
            if (menuMode == 2) {
                menuItems[1] = allocSprite(new StringBuffer().append(getString(currentSide == 0 ? 4718612 : 4718613)).append("|")
                        .append(getString(4128784)).toString());
                menuItems[1].setPosition(64, 2);
            } else {
                menuItems[1] = allocSprite(getString(4128784));
                menuItems[1].setPosition(64, 12);
            }
        } else {
            menuItems[1] = allocSprite(getString(4128785));
            menuItems[1].setPosition(64, 12);
        }
        menuItems[1].pendingSequence = 1;
        menuItems[0] = allocSprite(getString(4128768 + cursor));
        menuItems[0].setPosition(5, 90);
        menuItems[2] = allocSprite(getString(4128786));
        menuItems[2].setPosition(6, 35);
        menuItems[3] = allocSprite(getString(4128787));
        menuItems[3].setPosition(6, 131);
        String caption = getString(4128776);
        String description = getString(4128777 + cursor);
        menuItems[4] = allocSprite(caption);
        menuItems[4].setPosition(69, 90);
        menuItems[5] = allocSprite(description);
        menuItems[5].setPosition(69, 90 + lineHeight);
        for (int i = 0; i < 6; i++) {
            menuItems[i].kind = 39;
            menuItems[i].persistent = true;
            menuItems[i].register();
        }
    }

    public static void prepareShot() {
        turnActive = false;
        activeBoard.animation.register();
        activeBoard.animation.persistent = false;
        setButtons(-1, 4718602);
        leftNode.animation.sequence = 0;
        cueBall.active = false;
        cueBall.target = null;
        cueBall.selected = false;
        cueBall.rotationX = 0;
        cueBall.rotationY = 0;
        cueBall.animation.setSequence(2);
        cueBall.animation.setFrame(2);
        cueBall.animation.register();
        cueBall.priority = 3;
        if (active && !turnOpen) {
            leftNode.animation.unregister();
            dragging = true;
            setNeedsUpdate(true);
        } else if (!keepCueBallPosition) {
            cueBall.posX = 737280;
            cueBall.posY = -1949696;
        }
        currentColor = topCornerX;
        targetColor = 16777215;
    }

    public static void showResultLines() {
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                menuItems[i] = allocSprite(messages[i]);
                menuItems[i].kind = 39;
                menuItems[i].setPosition(64, 103 + i * 14);
                menuItems[i].pendingSequence = 1;
                menuItems[i].persistent = true;
                menuItems[i].register();
            }
        }
    }

    public static void showEffect() {
        setNeedsUpdate(true);
        if (effectIndex != -1) {
            GameCanvas.playSound(67 + effectIndex);
            activeEffect = hintSprites[effectIndex];
            activeEffect.setSequence(effectAnimation);
            activeEffect.active = effectLooping;
            activeEffect.register();
        }
        effectDuration = 1500;
        showResultLines();
        switch (effectIndex) {
            case 0:
                cardSprites[levelSelect[currentSide]].sequence = 0;
                break;
            default:
                break;
        }
        cardSprites[levelSelect[currentSide]].persistent = false;
    }

    public static void showHint() {
        moveAim(0, 0);
        aimSprite.register();
        leftNode.animation.persistent = true;
        keepSprites = true;
        hintActive = true;
        if (gameMode == 56 && !hintsDisabled) {
            if (stageIndex == 1) {
                enqueueMessage(4915208, aimSprite.isLastFrame() ? 2 : 1);
            } else if (stageIndex == 2) {
                enqueueMessage(4980738, aimSprite.isLastFrame() ? 2 : 1);
            }
        }
    }

    public static void finishWin() {
        applyCardBonus(currentIndex2, menuMode);
        resetTopLetterboxEffect();
        syncMessageQueue();
        leftNode.animation.unregister();
        winPending = false;
        setTimerDeadline(3000L);
        GameCanvas.playSound(91);
        infoPanel.register();
        infoPanel.sequence = 2;
    }

    public static void finishLoss() {
        resetTopLetterboxEffect();
        syncMessageQueue();
        leftNode.animation.unregister();
        lossPending = false;
        setTimerDeadline(3000L);
        GameCanvas.playSound(91);
        infoPanel.register();
        infoPanel.sequence = 0;
    }

    public static void startRack() {
        resumeFlag = true;
        cursorEntry.unregister();
        anims[lastSide].unregister();
        gameMode = 3;
        applyLayout(109);
        resetLevel();
        resetTopLetterboxEffect();
        assignVector(vec, 0, 0);
        hintsDisabled = false;
        canAct = false;
        turnOpen = true;
        targetSprite.setPosition(0, 0);
        setNeedsUpdate(true);
        leftNode.animation.register();
        leftNode.animation.sequence = 1;
        leftNode.update();
        collisionCount = 0;
        setButtons(-1, 4718602);
        shotPower = 0;
        backgroundFade = 0;
        cardSprites[levelSelect[currentSide]].setSequence(0);
        if (playerControl[1] != -1) {
            enqueueMessage(3670016 + levelThresholds[levelSelect[1]], 1);
        }
    }

    public static void startStage() {
        currentSide = 0;
        if (gameType != 9 && levelSelect[0] != 5) {
            selectIndex(levelSelect[0]);
        } else {
            selectIndex(0);
        }
        currentSide = 1;
        selectIndex(5);
        initStagePlayers();
        applyLayout(curveTables[stageIndex][0]);
        loadRenderTables();
        easyAssist = stageIndex < 1;
        guideAssist = stageIndex < 2;
        // The stage's target ball (the aim assist updateAim gives while targetBall > 0); stage
        // indexes above 4 keep whatever target was set before.
        switch (stageIndex) {
            case 0:
            case 1:
                targetBall = 3;
                break;
            case 2:
            case 3:
                targetBall = 9;
                break;
            case 4:
                targetBall = 2;
                break;
            default:
                break;
        }
        bonusScore = 0;
        bonusCount = 0;
        turnOpen = true;
        difficulty = 21;
        menuMode = 5;
        gameMode = 56;
        playerControl[0] = -1;
        playerControl[1] = 0;
        currentSide = 0;
        lastSide = 1;
        onTarget = false;
        adviceShown = false;
        active = false;
        shotPower = 0;
        backgroundFade = 0;
        resetLevel();
        resetTopLetterboxEffect();
        setNeedsUpdate(true);
        enqueueMessage(4653084 + stageIndex, 0);
        if (gameType == 9) {
            setButtons(4718597, 4718602);
        } else {
            setButtons(-1, 4718602);
            if (stageIndex == 0) {
                enqueueMessage(4915200, 1);
            }
        }
        enqueueMessage(curveTables[stageIndex][1], 1);
    }

    // Runs one step of the staged resource loading and draws the progress bar
    public static void updateLoading() {
        switch (loadStep) {
            case 0:
                loadProgress += loadResources(500);
                if (loadProgress == -1) {
                    loadStep++;
                }
                break;
            case 1:
                ensureInitialized();
                loadStep++;
                break;
            case 2:
                initSlot(activeSlot);
                loadStep++;
                break;
            case 3:
                {
                    // A result of -1 means this batch is done; the count of requests still unread
                    // is added in its place, and item loading starts at phase 3, item 0.
                    int loaded = loadResources(500);
                    if (loaded == -1) {
                        loadProgress += getPendingLoads();
                        loadPhase = 3;
                        loadItem = 0;
                        loadStep++;
                        break;
                    }
                    loadProgress += loaded;
                    break;
                }
            case 4:
                // Items are only loaded while the group is not yet marked loaded; for a group
                // already marked, this step does nothing.
                if (!isActive(activeSlot)) {
                    switch (loadPhase) {
                        case 3:
                            processEntry(loadPhase, activeSlot, loadItem);
                            break;
                        case 4:
                            if (hasEntry(loadPhase, activeSlot, loadItem)) {
                                releaseEntry(tables[loadPhase][activeSlot][loadItem]);
                            }
                            break;
                        default:
                            touchEntry(loadPhase, activeSlot, loadItem);
                            break;
                    }
                    loadItem++;
                    loadProgress++;
                    if (!hasEntry(loadPhase, activeSlot, loadItem)) {
                        loadPhase++;
                        loadedTotal += loadItem - 1;
                        loadItem = 0;
                    }
                    if (!isActive(activeSlot)) {
                        if (loadPhase == 5) {
                            loadStep++;
                            slotEnabled2[activeSlot] = true;
                        }
                        break;
                    }
                    // If the group is marked loaded after an item, the step moves past 4 and item
                    // loading stops here.
                    loadStep++;
                }
                break;
            default:
                break;
        }
        if (loadStep >= 3) {
            int barWidth = 34 * loadProgress / lastState;
            canvasGraphics.setClip(0, 0, 128, 160);
            canvasGraphics.setColor(16724787);
            canvasGraphics.drawRect(46, 97, 36, 6);
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(47, 98, barWidth, 5);
        }
    }

    public static void updateSlotSelection() {
        int previousIndex = cursor;
        boolean previousShown = detailShown;
        if (isKeyHeld(131076)) {
            if (--cursor < 0) {
                cursor = 2;
            }
            detailShown = false;
        } else if (isKeyHeld(1048832)) {
            if (++cursor > 2) {
                cursor = 0;
            }
            detailShown = false;
        } else if ((GameCanvas.pressedKeys & 0x40010) != 0 && detailShown) {
            detailShown = false;
        } else if ((GameCanvas.pressedKeys & 0x80040) != 0 && !isCardEmpty(cursor) && !detailShown) {
            detailShown = true;
        }
        if ((cardData[cursor][0] == 4 || cardData[cursor][0] == 3) && !detailShown) {
            detailShown = true;
        }
        if (detailShown && isCardEmpty(cursor)) {
            detailShown = false;
        }
        if (cursor != previousIndex || detailShown != previousShown) {
            drawCard(canvasGraphics, previousIndex);
        }
        drawCardFrame(canvasGraphics, cursor, detailShown, true);
    }

    public static void updateEntryDisplay() {
        int offset = pendingSprite2 * 24;
        int entryValue = readInt(entryData, offset);
        menuItems[5].frame = 0;
        menuItems[3].active = false;
        menuItems[4].active = false;
        if (cursor == 0) {
            menuItems[3].active = true;
        } else if (cursor == 1) {
            menuItems[4].active = true;
        } else if (cursor == 2) {
            menuItems[5].frame = 1;
            try {
                Thread.sleep(350L);
            } catch (Exception ignored) {}
        }
        menuItems[5].redraw = true;
        menuItems[4].redraw = true;
        menuItems[3].redraw = true;
        menuItems[5].pendingSequence = entryValue;
        // The values' arrows blink on the entry under the cursor (drawCaption reads active), and
        // the swatch shows its lock while the scheme's bit is not in unlockedBackgrounds
        // (drawButton reads active too; setMenuState's menuItems[4].active = false is the same
        // flag). Bit 0 starts unlocked.
        menuItems[5].active = (1 << pendingSprite2 & unlockedBackgrounds) == 0;
    }

    public static void announcePlayerStatus() {
        if (menuMode == 2 && statusAnnouncePending[currentSide] || currentSide == 0 && statusAnnouncePending[0]) {
            statusAnnouncePending[currentSide] = false;
            switch (arrowButtons[currentSide].frame) {
                case 1:
                    enqueueMessage(4325419, 0);
                    break;
                case 3:
                    enqueueMessage(difficulty == 1 ? 4325418 : 4325421, 0);
                    break;
                case 11:
                    enqueueMessage(4325420, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public static void initKeyMap() {
        keyMap[0] = 2;
        keyMap[1] = 512;
        keyMap[2] = 128;
        keyMap[3] = 8;
        keyMap[4] = 2;
        keyMap[5] = 512;
        keyMap[6] = 128;
        keyMap[7] = 8;
    }

    public static void handleMenuChoice() {
        switch (menuChoice) {
            case 0:
                effectsOn = true;
                pendingEndTurn = true;
                selectIndex(levelSelect[0]);
                ScreenFlow.transition = 2;
                ScreenFlow.setState(75);
                return;
            case 1:
                if (recordScore()) {
                    requestResource(70);
                    loadResources(-1);
                    enqueueMessage(4325425, 0);
                    cardData[currentIndex2][0] = 4;
                    ScreenFlow.setState(68);
                    return;
                }
                ScreenFlow.setState(52);
                return;
            default:
                ScreenFlow.goBack();
                return;
        }
    }

    public static void showInfoScreen() {
        requestResource(22);
        loadResources(-1);
        switch (menuChoice) {
            case 0:
                infoTitle = " ";
                infoText = TextUtil.wrapText(getString(4194304), 5000);
                break;
            case 1:
                infoTitle = " ";
                infoText = TextUtil.wrapText(getString(4194305), 5000);
                GameCanvas.resetKeys();
                break;
            case 2:
                {
                    infoTitle = " ";
                    requestResource(55);
                    loadResources(-1);
                    infoText = TextUtil.replaceAll(getString(3604480), "%s", GloftMDPL.instance.getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    // Returns one "%t" for each "%t" found in the last '|'-separated part of the text
    public static String collectTabMarkers(String text) {
        if (text == null) {
            return "";
        }
        String marker = new StringBuffer().append('%').append('t').toString();
        String result = "";
        int length = text.length();
        for (int index = text.indexOf(marker, text.lastIndexOf(124, length)); index != -1 && index <= length; index = text.indexOf(marker,
                index + 1)) {
            result = new StringBuffer().append(result).append(marker).toString();
        }
        return result;
    }

    public static void setBallsState(boolean show, boolean includeFirst, boolean markDirty, boolean reset) {
        for (int i = includeFirst ? 0 : 1; i < 16; i++) {
            balls[i].animation.persistent = show;
            balls[i].animation.redraw = markDirty;
            if (reset) {
                balls[i].animation.unregister();
            }
        }
    }

    public static void setInputLocked(boolean locked) {
        if (locked) {
            setNeedsUpdate(true);
            isLocked = true;
        } else {
            isLocked = false;
        }
    }

    public static void storeBallPositions() {
        for (Actor actor = cueBall; actor != null && actor.slot <= 15; actor = actor.linked) {
            actor.boundsMax[0] = actor.animation.posX;
            actor.boundsMax[1] = actor.animation.posY;
        }
    }

    // Draws the on-screen balls whose bits are set in the mask, starting from bit 1
    public static void drawBallMarkers(Graphics graphics, int mask, int mode) {
        int bit = 1;
        int remaining = mask;
        for (Actor actor = Actor.vehicleHead; actor != null; actor = actor.next) {
            bit <<= 1;
            remaining >>= 1;
            if ((remaining & 1) != 0) {
                switch (mode) {
                    case 0:
                        graphics.setClip(actor.boundsMax[0] - 2, actor.boundsMax[1] - 2, 5, 5);
                        drawBackImage(graphics, backImage);
                        break;
                    case 1:
                        {
                            if (actor.selected) {
                                Actor.drawSelection(actor.animation.posX, actor.animation.posY);
                            }
                            actor.animation.advanceFrame();
                            int frameIndex = SpriteSheet.getAnimFrame(actor.animation.animDef.sheetId, actor.animation.sequence, actor.animation.frame);
                            actor.animation.draw(frameIndex, graphics);
                            break;
                        }
                    default:
                        break;
                }
            } else if (remaining == 0) {
                return;
            }
        }
    }

    // Bit mask of the on-screen balls lying inside the view rectangle, one bit per ball from bit 1
    public static int getBallsInView() {
        int bit = 1;
        int mask = 0;
        int left = clipRect[0] - 5 - 1;
        int right = clipRect[0] + clipRect[2] + 5 + 2;
        int top = clipRect[1] - 5 - 1;
        int bottom = clipRect[1] + clipRect[3] + 5 + 2;
        for (Actor actor = Actor.vehicleHead; actor != null; actor = actor.next) {
            bit <<= 1;
            if ((!actor.selected || !actor.active) && actor.animation.posX > left && actor.animation.posX < right && actor.animation.posY > top && actor.animation.posY < bottom) {
                mask |= bit;
            }
        }
        return mask & 0x1ffff;
    }
}
