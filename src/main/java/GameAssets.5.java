import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class GameAssets {
    public static SaveStorage controls = new SaveStorage();
    public static int loadedCount;
    private static int[] cachedInts;
    private static int pageIndex = 0;
    private static DataInputStream dataStream = null;
    public static int selectedPage = -1;
    public static int loadProgress = 0;
    public static int[] bufferA;
    public static byte[] buffer;
    public static Actor firstSprite = null;
    public static Sprite currentAnim;
    public static int optionIndex;
    public static int[] masks = new int[8];
    public static int[] streak = new int[2];
    public static int selectedX;
    public static int[] params;
    public static int[][] points2 = new int[5][2];
    public static Actor cursor2;
    public static int gameOverState = 4;
    public static boolean paused = false;
    public static byte phase;
    public static boolean[] sideDone = new boolean[2];
    public static int selectedIndex2 = -1;
    public static boolean dirty;
    public static int frameCount;
    public static int[][][] entryTable;
    public static int entryLength;
    public static boolean busy;
    public static byte[] slotTable;
    public static byte fadeLevel;
    public static int difficulty;
    public static int stageIndex;
    public static int currentIndex2;
    public static String[] names;
    public static int[][] stats;
    public static boolean bossAlive;
    public static byte colorMode;
    public static boolean dirty3;
    public static int[] vec = newVector(0, 0);
    public static int aimPower;
    public static int pulseValue;
    public static boolean pulseRising = true;
    public static int[] aimOffset = newVector(0, 0);
    public static int powerLimit = 131072;
    public static Actor leftNode;
    public static Actor cueBall;
    public static Sprite cursorEntry;
    public static Sprite waveWidget;
    public static Sprite[] anims;
    public static Sprite[] arrowButtons;
    public static Sprite[] cardSprites = new Sprite[7];
    public static boolean[] cardVisible = new boolean[7];
    public static Sprite focusSprite;
    public static Sprite[] footerButtons;
    public static Sprite infoPanel;
    public static Sprite leftPanel;
    public static Sprite headerSprite;
    public static boolean ready;
    public static Sprite cursorWidget;
    public static Sprite activeFont;
    public static boolean fillPaused;
    public static Sprite okSprite;
    public static Sprite bottomBar;
    public static int currentIndex;
    public static int targetMode;
    public static int targetBall;
    public static boolean onTarget;
    public static boolean effectsOn;
    public static boolean ready2;
    public static int unlockedMask = 1;
    public static int enabledMask = 7;
    public static int currentSide;
    public static boolean turnOpen;
    public static boolean canAct;
    public static boolean finished;
    public static boolean held;
    public static int points;
    public static int[][] bonusPoints = new int[2][4];
    public static int[][] priceTable;
    public static int[] levelSelect = new int[2];
    public static Actor activeBoard;
    public static Actor[] nodeTable = new Actor[16];
    public static int[][] layoutTable = new int[15][2];
    public static int targetCount;
    public static int targetIndex;
    public static boolean musicOn = true;
    public static Sprite aimSprite;
    public static Sprite counterLabel;
    public static Sprite bossWidget;
    public static int[] selectedSlots = new int[2];
    public static int baseX = 37 - currentSide * 37;
    public static int baseY;
    public static Sprite[] hintSprites = new Sprite[1];
    public static int[][] cardData = new int[3][6];
    public static StringBuffer cardNames[][] = new StringBuffer[3][1];

    /**
     * Each slot owns a 9-byte row in slotTable, read at slot * 9: the page int at +0, the file int
     * at +4 and the palette byte at +8. Slot 58 starts at byte 522.
     */
    public static void setupSlot(int slot) {
        switch (slot) {
        case 58:
            int offset = 58 * 9;
            int file = readInt(slotTable, offset + 4);
            int page = readInt(slotTable, offset + 0);
            byte pal = slotTable[offset + 8];
            if (bottomBar == null) {
                // The bottom bar and the OK sprite are built from the same page, file and palette
                // and differ only in the sequence chosen.
                bottomBar = new Sprite(page, file, -1, 0, false, pal);
            }
            bottomBar.setSequence(0);
            bottomBar.layer = 2;
            bottomBar.sortKey = 2;
            if (okSprite == null) {
                okSprite = new Sprite(page, file, -1, 0, false, pal);
            }

            okSprite.setSequence(1);
            okSprite.layer = 2;
            okSprite.sortKey = 2;
            break;

        case 91:
            if (infoPanel == null) {
                infoPanel = new Sprite(4, 47);
            }
            infoPanel.setPosition(64, 80);
            infoPanel.layer = 1;
            infoPanel.enabled = false;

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
            // Slot 67 maps to index 0, the only entry hintSprites holds.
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
            leftPanel.sortKey = 2;
            leftPanel.visible = false;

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
            // Slots 46 to 52 map to card indexes 0 to 6, matching the seven entries of cardSprites
            // and cardVisible.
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

            // baseX is set once, when the class loads. currentSide is declared earlier and is
            // still 0 then, so baseX starts at 37.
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
            waveWidget.setLooping(true);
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
            activeBoard.sortKey = slot;
            activeBoard.template.layer = 1;
            activeBoard.template.kind = slot;
            activeBoard.template.setPosition(45, 119);

            break;
        case 73:
            if (focusSprite == null) {
                focusSprite = new Sprite(10, 52);
            }
            focusSprite.setPosition(64, 91);
            focusSprite.layer = 1;
            focusSprite.enabled = false;
            break;
        case 55:
            if (counterLabel == null) {
                counterLabel = new Sprite();
            }

            counterLabel.enabled = false;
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
                    2, cursorEntry.visible);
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
            leftNode.sortKey = 24;
            leftNode.template.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
            break;
        case 16:
            headerSprite = new Sprite();
            headerSprite.kind = 16;
            headerSprite.layer = 1;
            headerSprite.visible = true;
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

    /**
     * Every card sprite is configured with kind 46, whatever its slot. The slot only picks which
     * cached sprite is used.
     */
    public static void setupCard(int slot) {
        if (cardSprites[slot] == null) {
            cardSprites[slot] = new Sprite();
        }

        cardSprites[slot].configure(46, 0, 0, -99, -99, -99, 1, 1,
                true);
    }

    /**
     * Frames are reloaded when the visibility changes or when the first frame is missing, so the
     * first call after creation always loads.
     */
    public static void setCardVisible(boolean visible, int which) {
        if (cardVisible[which] != visible || cardSprites[which].frames == null
                || cardSprites[which].frames[0] == null) {
            cardVisible[which] = visible;

            int offset = 9 * (46 + which);
            int file = readInt(slotTable, offset + 4);
            int page = readInt(slotTable, offset + 0);
            // Both resources must be retained, and loadResources run, before loadFrames reads from
            // them.
            requestResource(file);
            requestResource(page);

            loadResources(-1);

            cardSprites[which].loadFrames(page, file, -1, 0, false,
                    visible);
            // Entry `which` of table page 90 names one more resource that this card needs.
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

    /**
     * Record 1 + slot layout: six little-endian ints from cardData, then for each name a length
     * byte followed by one byte per char. Only the low 8 bits of each char are kept.
     */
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

    /**
     * Returns false and leaves cardData untouched when the record is absent. Otherwise it reads
     * back the layout written by saveCard.
     */
    public static boolean loadCard(int slot) {
        if (!controls.hasRecord(1 + slot)) {
            return false;
        }

        byte[] buf = controls.loadRecord(1 + slot);
        int i = 0;
        for (int l = 0; l < 6; l++) {
            // This rebuilds one little-endian int. For the bytes 0x96 0 0 0 it gives 150.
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
        // difficulty and frameCount both take field 2 of the card.
        frameCount = cardData[slot][2];
        setSpriteLabel(footerButtons[currentSide], cardNames[currentIndex2][0].toString());
    }

    /**
     * Field 0 being 0 is what isCardEmpty treats as an empty card. A reset card starts with 150
     * points and field 5 set to 3.
     */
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
            // Field 4 is halved to pick the priceTable row, so the values 4 and 5 both use row 2.
            j = cardData[slot][4] >> 1;
            cardData[slot][3] += (points);
            cardData[slot][3] += priceTable[j][2];
            for (i = 0; i < 4; i++) {
                cardData[slot][3] += bonusPoints[1][i];
            }
            break;
        default:
            break;
        }
    }

    /**
     * Record 4 layout, repeated for five rows: score int, proficiency int, starting level byte,
     * name length byte, then the name bytes.
     */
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
        // Only the first call loads. Once stats exists, later calls keep the table that is already
        // in memory.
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

    /**
     * The five rows are kept in descending score order. A new score goes above any equal score
     * already listed, the bottom row drops off, and selectedIndex2 gets the new rank, or -1 when
     * the score does not place.
     */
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

        // Proficiency is half of card field 4, times 200 / 12. A field value of 6 gives 3 * 200 /
        // 12 = 50.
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
     * Record 6 layout: a flags byte (bit 0 music, bit 1 effects), then unlockedMask, enabledMask,
     * selectedSlots[0] and pendingInit as 0 or 1, each a little-endian int.
     */
    public static void saveSettings() {

        byte[] buf;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int u = 0;
        if (musicOn) {
            u = u | 1;
        }
        if (effectsOn) {
            u = u | 2;
        }
        out.write((byte) u);

        writeInt32Stream(out, unlockedMask);

        writeInt32Stream(out, enabledMask);
        writeInt32Stream(out, selectedSlots[0]);
        writeInt32Stream(out, ScreenFlow.pendingInit ? 1 : 0);

        buf = out.toByteArray();
        controls.saveRecord(6, buf, buf.length);
    }

    public static void loadSettings() {
        // With no record yet, only the sound flags are set. The masks and the slot keep their
        // current values.
        if (!controls.hasRecord(6)) {
            musicOn = true;
            effectsOn = true;
            return;
        }

        ready2 = false;

        byte[] buf = controls.loadRecord(6);
        int i = 0;

        final byte b = buf[i++];
        musicOn = (b & 1) != 0;
        effectsOn = (b & 2) != 0;

        unlockedMask = (int) (buf[i] & 0xff) + ((int) (buf[i + 1] & 0xff) << 8)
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
        // Only the stored value 1 counts as true.
        ScreenFlow.pendingInit = (m == 1);
    }

    public static void noop() {
    }

    public static int identity(int i) {
        return i;
    }

    /**
     * Values use a 14-bit fraction, so 16384 is 1.0. A perfect shot uses full power, whatever
     * aimPower holds.
     */
    public static void setAim(Actor birth, boolean perfectShot) {

        int s = perfectShot ? 16384 : aimPower;
        final int[] tmp = vec;
        normalizeVector(aimOffset);

        setVector(birth.direction, aimOffset); // Direction

        // At full power, 16384 * 2949120 >> 14 gives 2949120.
        birth.frames = (int) (s * 2949120L >> 14);
        // Spin is used only when the offset length is at most 512 (512 squared is 262144) and
        // power is at least 0.75 (12288). At full power r = 1500 * 4096 >> 14 = 375.
        if (dirty3 && vectorLengthSquared(tmp) <= 262144
                && s >= 12288) {
            int r = 1500 * (s - 12288) >> 14;
            birth.spin = r;
            birth.spinDecay = r / 3;
            bossAlive = true;
        } else {
            // This maps the offset onto a fraction of the 147456 cap that moveAim enforces. An
            // offset of 147456 becomes 16384, which is 1.0. y is negated before the shift.
            int y = (int) (((long) -tmp[1] << 28) / 147456L >> 14);
            int x = (int) (((long) tmp[0] << 28) / 147456L >> 14);

            setVector(birth.velocity, aimOffset);
            // Forward amount
            scaleVector(birth.velocity, (int) (y * 2981888L >> 14));

            if (dirty3) {
                // Scratch vector borrowed from the shared pool
                int[] perp = Actor.vectorPool[++Actor.poolTop];

                // Perp amount
                setVector(perp, aimOffset);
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
        rotateVector(aimOffset, aim);

        targetIndex = -1;
        updateAim();
    }

    public static void updateAim() {
        if (targetBall > 0) {
            Actor ld = nodeTable[targetBall];
            setAim(cueBall.preview, true);
            // collisionTime is given Integer.MAX_VALUE as its limit, so a result below that limit
            // means the preview path hits the ball.
            onTarget = Actor.collisionTime(Integer.MAX_VALUE, nodeTable[0].preview, ld) < Integer.MAX_VALUE;

            if (onTarget) {
                // In target mode 2 the aim is pointed at node 3 rather than at the target ball.
                int pockerIndex = (targetMode == 2) ? 3 : targetBall;
                Actor g = nodeTable[pockerIndex];
                assignVector(aimOffset, g.x - cueBall.x, g.y - cueBall.y);
            }
        }
    }

    public static void stepTarget(int direction) {
        if (targetCount <= 0) {
            return;
        }

        // The targets are sorted by ascending angle. The loop stops on the first target whose
        // angle is not below the current aim. Moving forward then stays on that target, and moving
        // back takes the one before it.
        if (targetIndex < 0) {
            // Start from the first target whose angle is not below the current aim
            int b = atan2Fixed(aimOffset[1], aimOffset[0]);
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

        // Adding targetCount before the modulo keeps the index from going negative, so -1 wraps to
        // the last target.
        targetIndex = (targetIndex + targetCount) % targetCount;
        Actor ld = nodeTable[layoutTable[targetIndex][1]];
        assignVector(aimOffset, ld.x - cueBall.x, ld.y - cueBall.y);

        if (targetBall > 0) {
            onTarget = (nodeTable[((targetMode == 2) ? 3 : targetBall)].sortKey == layoutTable[targetIndex][1]);
        }
    }

    /**
     * The mask word for the current side is at currentSide * 4 + 1. A ball is listed when it is
     * still on the table, is not the cue ball, and its sortKey bit is set there.
     */
    public static void buildTargetList() {
        targetCount = 0;
        targetIndex = -1;

        for (int i = 0; i < 16; i++) {
            Actor ld = nodeTable[i];

            if (!ld.removed && ld != cueBall
                    && (masks[(currentSide << 2) + 1] & 1 << ld.sortKey) != 0) {
                int a = atan2Fixed(ld.y - cueBall.y, ld.x - cueBall.x);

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
        // The vector is scaled back to a length of exactly 147456, keeping its direction.
        // Multiplying before dividing keeps the precision.
        if (d > 147456) {
            scaleVector(vec, 147456);
            divideVector(vec, d);
        }

        aimSprite.changed = true;
    }

    public static void resetBoard() {
        currentIndex = 0;
        powerLimit = 131072;

        if (!turnOpen) {
            // The aim is reset toward the fixed point (737280, -720896) only when the turn is not
            // open.
            assignVector(aimOffset, 737280 - cueBall.x, -720896 - cueBall.y);
        }
        setAimTarget(0);

        assignVector(vec, 0, 0);
        dirty3 = false;
        aimPower = 0;
        pulseValue = 0;
        pulseRising = true;

        byte m = 0;
        byte o = 0;

        // The count stops once it passes 1, because the only question is whether exactly one ball
        // qualifies. This uses mask word currentSide * 4 + 0.
        if (canAct && (difficulty == 0 || difficulty == 1))
        {
            // Count the balls in play that the current side may go for
            for (int i = 1; i < 16 && m <= 1; i++) {
                if (!nodeTable[i].removed && (masks[(currentSide << 2) + 0]
                        & 1 << nodeTable[i].sortKey) != 0) {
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

}
