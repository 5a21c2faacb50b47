import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏窗口、菜单和UI布局管理
 */
public class GameAssets {
    public static int status;

    private static int[] resourcePool;

    /** 资源数量 */
    private static int totalResources = 0;

    /** 已加载的资源 */
    private static int loadedResources = 0;

    /** 音频流 */
    private static DataInputStream audioStream = null;

    /** 当前聚焦的资源 */
    private static Sprite activeResource;

    /** 当前菜单项 */
    public static int currentItem = -1;

    public static int[] tempResources;

    public static int[] layoutTable;

    /** 音频数据 */
    public static byte[] audioData;

    /** 菜单类型 */
    public static int menuType;

    public static int[] markers = null;

    /** 菜单行 */
    public static int menuRow;

    public static boolean playing;

    /** 每个玩家四个槽位的状态值 */
    public static int[] playerStats = new int[8];

    public static int screenState;

    public static boolean paused;

    public static int pendingSprite2;

    public static boolean timerRunning;

    public static boolean gameStarted;

    public static boolean ballInHand;

    public static boolean soundReady;

    public static boolean dirty = false;

    public static int easinessFactor;

    public static int moveCount;

    public static boolean gameOver;

    public static boolean overlayShown;

    public static byte framesLeft;

    public static int menuMode;

    public static int difficulty;

    public static int extraCount;

    public static int cardIndex;

    public static int[] chapterScores = {0, 65536, 131072, 196608, 262144, 327680, 393216};

    public static boolean placeInD;

    public static boolean showHints;

    public static boolean stageReady;

    public static byte currentState;

    public static boolean menuOpen;

    public static int backgroundFade;

    public static boolean fadingIn = true;

    public static int[] origin = newVector(0, 0);

    public static Actor aimIndicator;

    public static Actor movableBall;

    public static Actor targetBall;

    public static String[] centeredText = new String[50];

    public static Sprite[] spritePool = new Sprite[50];

    /** 中间面板 */
    public static Sprite panel1;

    public static Sprite cueSprite;

    public static Sprite[] playerSprites;

    public static Sprite fade;

    public static Sprite[] cornerSprites;

    public static Sprite[] leftLabels = new Sprite[2];

    public static Sprite[] bottomLabels = new Sprite[3];

    public static boolean menuVisible;

    public static Sprite[] menuButtons = new Sprite[12];

    public static int menuCount;

    /** 聚焦选项 */
    public static int focus;

    public static Sprite menuIndicator;

    public static Sprite panel2;

    public static boolean pendingReset;

    public static boolean updating;

    /** 是否开启Y轴 */
    public static boolean yEnabled;

    public static int[] menuArea = new int[4];

    public static int tickCount;

    public static int bodyType;

    public static int targetColor;

    public static boolean sceneLoaded;

    public static boolean hudDirty;

    public static int[][] curveTables;

    public static int unlockedBackgrounds = 1;

    public static int availableBackgrounds = 7;

    public static int needsUpdate;

    public static int[] clickSelections = new int[2];

    public static int activePlayer;

    public static boolean visible;

    public static int moveStep = 16384;

    public static int score;

    public static int[][] itemTotals = new int[2][4];

    public static int[][] priceTable;

    public static int[] activeSlots = new int[2];

    public static byte[] saveData;

    public static Actor selectedBall;

    public static Actor[] blocks = new Actor[16];

    public static boolean audioState = true;

    public static Sprite bandBottomGen;

    public static long timerDeadline;

    public static int[] slotSelections = new int[2];

    public static int topCornerX;

    public static boolean needsTransition;

    public static int currentPlayer;

    public static Image backgroundImage;

    public static String[] messageLines;

    public static boolean middle;

    public static boolean[] playerReady = new boolean[2];

    public static int[][] cardSlots = new int[3][6];

    public static int bestScore;

    public static int bandState;

    public static Sprite[] bandLabels;

    /**
     * 绘制账户信息
     */
    public static void drawAccountInfo(Graphics app, int slot, int y) {
        int labelWidth = maxTextWidthA();
        // This centres a row made of label width + 4 gap + 36 value width on x = 64. For example,
        // a label width of 40 gives left = 64 - 40 = 24.
        int left = 64 - (labelWidth + 4 + 36 >> 1);
        int valueX = left + labelWidth + 4;
        int lineY = 20;
        int itemTotal = 0;
        drawCentered(app, getString(4521986), 64, lineY - 16, 0);

        // 绘制前四个结果
        for (int j = 0; j < 4; j++) {
            drawStyledText(app, new StringBuffer().append(getString(4325397 + j))
                    .append(" x").append(itemTotals[0][j]).toString(), left, lineY, 0);
            drawStyledText(
                    app,
                    new StringBuffer()
                            .append(": ")
                            .append(
                                    TextUtil.format(
                                            getString(4718624),
                                            itemTotals[1][j])).toString(), valueX, lineY, 0);
            // itemTotal sums the second row of itemTotals and is shown below as the total line.
            itemTotal += itemTotals[1][j];
            lineY += 8;
        }
        int valueWidth = measureText(TextUtil.format(new StringBuffer().append(": ")
                .append(getString(4718624)).toString(), cardSlots[slot][3]));
        int rowWidth = maxTextWidth() + 4 + valueWidth;
        // The summary rows are centred on 64 using the widest label plus the width of the final
        // value, and the values are right-aligned within that row.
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
                .append(TextUtil.format(getString(4718624), bestScore)).toString(),
                summaryValueX, lineY, 0);

        label = getString(4325389);
        lineY += 8;
        drawStyledText(app, label, summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.format(getString(4718624), score)).toString(),
                summaryValueX, lineY, 0);

        label = getString(4325401);
        lineY += 8;
        drawStyledText(app, label, summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.format(getString(4718624), itemTotal)).toString(),
                summaryValueX, lineY, 0);

        // The price row is cardSlots[slot][4] halved. For example, 11 selects row 5, the last of
        // the 6 rows in priceTable.
        int price = priceTable[cardSlots[slot][4] >> 1][2];
        label = getString(4325390);
        lineY += 8;
        drawStyledText(app, label, summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.format(getString(4718624), price)).toString(),
                summaryValueX, lineY, 0);

        lineY += 16;
        drawStyledText(app, getString(4325394), summaryX, lineY, 0);
        drawStyledText(app, new StringBuffer().append(": ")
                .append(TextUtil.format(getString(4718624), cardSlots[slot][3])).toString(),
                summaryValueX, lineY, 0);
    }

    public static void drawBonusHint(Graphics app) {
        int y = 62;
        int x = 64;
        if (cardSlots[cardIndex][4] == 11) {
            drawLines(app, TextUtil.wrap(new StringBuffer()
                    .append(getString(4325391)).append(TextUtil.format(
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
        needsUpdate = 0;
        // With skipActive set, indices at or past activeSlots[0] shift up by one, skipping the
        // active slot. Without it the index is used as given.
        int scheme = index < activeSlots[0] ? index : index + 1;
        if (!skipActive) {
            scheme = index;
        }
        int background = scheme;
        if (background == activeSlots[0] - 1) {
            background++;
        }
        int previous = unlockedBackgrounds;
        // Bit scheme + 1 marks the unlocked scheme, and bit 0 starts out set (the initial value is
        // 1). The colour table is reloaded only when the bit was newly set.
        unlockedBackgrounds |= 1 << scheme + 1;
        if (unlockedBackgrounds != previous) {
            Sprite.loadColorTable(scheme + 1);
            needsUpdate |= 1;
            slotSelections[0] = scheme + 1;
        }

        previous = availableBackgrounds;
        // Only backgrounds below 6 can set a bit, which keeps availableBackgrounds within bits
        // 0..6. Its initial value of 7 already has bits 0..2 set.
        if (background < 6) {
            availableBackgrounds |= 1 << background + 1;
        }

        if (availableBackgrounds != previous) {
            needsUpdate |= 4;
        }
        // The bits in needsUpdate mean: 1 = new colour scheme, 4 = new background. drawMenuItems
        // reads these same bits.
        return needsUpdate != 0;
    }

    /**
     * 在(x,y)上绘制解锁信息
     *
     * @param app 绘图对象
     * @param x 在X
     * @param y 在Y
     */
    public static void drawMenuItems(Graphics app, int x, int y) {
        bitCount(needsUpdate);
        y += 4;
        drawCentered(app, getString(4325403), x + 57, y, 0);
        y += 15;
        // 新解锁的配色
        if ((needsUpdate & 1) != 0) {
            int scheme = activeSlots[1] + 1;
            String label = getString(4325404);
            int labelWidth = measureText(label);
            drawStyledText(app, label, x, y, 0);
            drawSwatch(app, x + labelWidth + 2, y, Sprite.colorTable[scheme][3]);
            y += 11;
        }
        // 新解锁的背景
        if ((needsUpdate & 4) != 0) {
            // The newest background is taken to be the highest set bit of availableBackgrounds.
            int background = highestBit(availableBackgrounds);
            String label = getString(4325406);
            int labelWidth = measureText(label);
            drawStyledText(app, label, x, y, 0);
            drawStyledText(app, getString(4849664 + background), x + labelWidth + 2, y, 0);
            y += 11;
        }
        y += 11;
        drawStyledText(app, TextUtil.wrap(getString(4325407), 123), x, y, 0);
    }

    /**
     * 初始化菜单按钮和指示器
     */
    public static void initMenuButtons() {
        int spacing = SpriteSheet.getPaletteB(35, 0);
        menuButtons[0] = allocSprite(getString(4718621));
        menuButtons[0].kind = 39;
        menuButtons[0].posX = 64;
        menuButtons[0].posY = 80 - (spacing >> 1);
        menuButtons[1] = allocSprite(getString(4718599));
        menuButtons[1].kind = 39;
        menuButtons[1].posX = 64;
        menuButtons[1].posY = 80 + (spacing << 1);
        menuButtons[2] = allocSprite(getString(4718600));
        menuButtons[2].kind = 39;
        menuButtons[2].posX = 64;
        menuButtons[2].posY = 80 + (spacing << 2);
        // 配置
        for (int k = 0; k < 3; k++) {
            menuButtons[k].pendingSequence = 1;
            menuButtons[k].layer = 2;
            menuButtons[k].sortKey = 6;
            menuButtons[k].visible = true;
            menuButtons[k].enqueue();
        }
        // The indicator sits 7 pixels left of the centred text of button 1.
        menuIndicator.posX = menuButtons[1].posX // 中心点
                - (measureText(centeredText[menuButtons[1].sequence])
                        >> 1) - 5 - 2;
        menuIndicator.posY = menuButtons[1].posY + 1;
        menuIndicator.enqueue();
        menuIndicator.visible = true;
    }

    /** 更新当前活动状态的所有选项卡和控件 */
    public static void refreshAll() {
        updateTasks();
        updateWidgets();
        if (selectedBall != null) {
            // If the selected ball is listed, only it is removed. Otherwise the cue and aim
            // sprites are removed instead.
            if (selectedBall.sprite.isInList()) {
                selectedBall.sprite.removeFromList();
            } else {
                cueSprite.removeFromList();
                aimIndicator.sprite.removeFromList();
            }
        }
    }

    public static void updateWidgets() {
        updateTasks();
        updateButtons();

        if (ballInHand) {
            selectedBall.sprite.enqueue();
            cueSprite.removeFromList();
            aimIndicator.sprite.removeFromList();
        } else {
            // 确保所有都加入了列表
            if (clickSelections[currentPlayer] == -1) {
                cueSprite.sequence = 0;
                cueSprite.enqueue();
                cueSprite.visible = true;
                aimIndicator.sprite.enqueue();
                aimIndicator.sprite.visible = true;
            }
            movableBall.sprite.visible = cueSprite.visible;
        }
    }

    /**
     * 移板
     * @return 是否移动
     */
    public static boolean handleDpad() {
        boolean moved = false;
        int preX = movableBall.posX, preY = movableBall.posY;
        if (isKeyHeld(524352)) {
            moved = true;
            movableBall.push(moveStep, 0);
            if (placeInD && difficulty == 1) {
                // 超出限定半径时撤销这次移动
                int[] offset = Actor.scratch[++Actor.scratchTop];
                offset[0] = movableBall.posX - 737280;
                offset[1] = movableBall.posY + 1867776;
                // The move is undone when the ball ends up more than 163840 fixed-point units (10
                // in 1 << 14 units) from (737280, -1867776). Undoing it restores both coordinates
                // from before the push.
                if (vectorLength(offset) > 163840) {
                    movableBall.posX = preX;
                    movableBall.posY = preY;
                }
                offset = null;
                Actor.scratchTop--;
            } else {
                // Without the radius rule, the X position is clamped to 1253376 at the right edge
                // and to 221184 at the left edge.
                if (movableBall.posX > 1253376) {
                    movableBall.posX = 1253376;
                }
            }
        } else if (isKeyHeld(262160)) {
            moved = true;
            movableBall.push(-moveStep, 0);
            if (placeInD && difficulty == 1) {
                int[] offset = Actor.scratch[++Actor.scratchTop];
                offset[0] = movableBall.posX - 737280;
                offset[1] = movableBall.posY + 1867776;
                if (vectorLength(offset) > 163840) {
                    movableBall.posX = preX;
                    movableBall.posY = preY;
                }
                offset = null;
                Actor.scratchTop--;
            } else if (movableBall.posX < 221184) {
                movableBall.posX = 221184;
            }
        } else if (isKeyHeld(131076)) {
            moved = true;
            movableBall.push(0, moveStep);
            if (placeInD) {
                // The Y upper limit depends on placeInD: it is -1884160 in that mode and -204800
                // otherwise. Moving up is not checked against the radius.
                if (movableBall.posY > -1884160) {
                    movableBall.posY = -1884160;
                }
            } else {
                if (movableBall.posY > -204800) {
                    movableBall.posY = -204800;
                }
            }
        } else if (isKeyHeld(1048832)) {
            moved = true;
            movableBall.push(0, -moveStep);
            // The inner difficulty test repeats the outer one, so it is always true here.
            if (placeInD && difficulty == 1) {
                if (difficulty == 1) {
                    int[] offset = Actor.scratch[++Actor.scratchTop];
                    offset[0] = movableBall.posX - 737280;
                    offset[1] = movableBall.posY + 1867776;
                    if (vectorLength(offset) > 163840) {
                        movableBall.posX = preX;
                        movableBall.posY = preY;
                    }
                    offset = null;
                    Actor.scratchTop--;
                }
            } else {
                if (movableBall.posY < -2400256) {
                    movableBall.posY = -2400256;
                }
            }
        }
        return moved;
    }

    /**
     * 游戏菜单系统调用以通知用户选择的选项
     */
    public static void onMenuSelect(int player) {
        switch (focus) {
            case 0: // 切换声音
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                GameCanvas.visible = !GameCanvas.visible;
                if (!GameCanvas.soundEnabled) {
                    GameCanvas.stopMusic();
                } else if (menuMode == 4) {
                }
                setSpriteLabel(menuButtons[3],
                        getString(GameCanvas.soundEnabled ? 4718619 : 4718620));
                setNeedsUpdate(true);
                break;

            case 1: // 切换音乐
                audioState = !audioState;
                if (cueSprite != null)
                    cueSprite.setLooping(audioState);
                setSpriteLabel(menuButtons[4],
                        getString(audioState ? 4718619 : 4718620));
                setNeedsUpdate(true);
                break;

            case 2: // 切换配色方案
                if ((GameCanvas.prevKeys & 0x288060) != 0) {
                    // The selection wraps over 8 schemes, and only schemes whose bit is set in
                    // unlockedBackgrounds are actually chosen. Locked entries are still stepped
                    // through by pendingSprite2.
                    if (++pendingSprite2 >= 8)
                        pendingSprite2 = 0;
                    if ((1 << pendingSprite2 & unlockedBackgrounds) != 0)
                        slotSelections[player] = pendingSprite2;
                } else if ((GameCanvas.prevKeys & 0x40010) != 0) {
                    if (--pendingSprite2 < 0)
                        pendingSprite2 = 7;
                    if ((1 << pendingSprite2 & unlockedBackgrounds) != 0)
                        slotSelections[player] = pendingSprite2;
                }
                setNeedsUpdate(true);
                Sprite.loadColorTable(slotSelections[player]);
                aimIndicator.refresh();
                aimIndicator.sprite.visible = true;
                break;

            default:
                break;
        }
    }

    /** 重置两个玩家的状态和精灵 */
    public static void resetPlayers(int first, int second) {
        playing = false;
        middle = true;
        playerReady[0] = true;
        playerReady[1] = true;
        // Each player owns four consecutive slots in playerStats starting at player * 4. Here
        // slots 0 and 1 of both players are set.
        playerStats[(first << 2) + 0] = 254;
        playerStats[(second << 2) + 0] = 65024;
        playerStats[(first << 2) + 1] = 254;
        playerStats[(second << 2) + 1] = 65024;
        playerSprites[first].animFrame = 3;
        playerSprites[second].animFrame = 11;
        if (difficulty == 1) {
            playerSprites[first].animFrame = 1;
            playerSprites[second].animFrame = 3;
        }
        playerSprites[0].active = false;
        playerSprites[1].active = false;
        playerSprites[0].enqueue();
        playerSprites[1].enqueue();
    }

    /** 创建精灵池和各个标签精灵 */
    public static void initSprites() {
        // Setting kind to -1 marks every pool entry as free before any allocSprite call.
        for (int k = 0; k < 50; k++) {
            spritePool[k] = new Sprite();
            spritePool[k].kind = -1;
        }
        if (cornerSprites == null) {
            cornerSprites = new Sprite[2];
        }
        for (int k = 0; k < 2; k++) {
            cornerSprites[k] = allocSprite("");
            cornerSprites[k].configure(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        for (int k = 0; k < 2; k++) {
            leftLabels[k] = allocSprite("");
            leftLabels[k].configure(39, 0, 151, -99, -99, 0, 8, 2, false);
            bottomLabels[k] = allocSprite("");
            // This configures the sprite and then replaces it with a newly allocated one at index
            // k. bottomLabels[2] reads bottomLabels[0].visible from the replaced sprite.
            bottomLabels[k].configure(39, bottomLabels[k].posX, 151, -99, -99,
                    0, 8, 2, bottomLabels[k].visible);
            bottomLabels[k] = allocSprite("");
        }
        bottomLabels[2] = allocSprite("");
        bottomLabels[2].configure(39, 64, 151, -99, -99, 0, 8,
                2, bottomLabels[0].visible);
        // The seven 2-int scratch vectors are created once and reused by handleDpad.
        if (Actor.scratch[0] == null) {
            for (int k = 0; k < 7; k++) {
                Actor.scratch[k] = new int[2];
            }
        }
    }

    /**
     * 生成一个随机位置(定点数)
     * @param dst 输出向量
     */
    public static void randomizeSpot(int[] dst) {
        // spread is in 0..9 and depth in -(9 - spread)..0, so spread plus |depth| stays at most 9.
        // The spot becomes (45 ± spread, depth - 114) scaled by 1 << 14.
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
            // The resource is retained and pending loads are flushed before getData, then it is
            // released afterwards. A non-null table skips loading entirely.
            requestResource(resourceId);
            loadResources(-1);
            byte[] bytesArr = getData(resourceId);
            // Each int takes 4 bytes. Any trailing bytes short of 4 are ignored; for example, a
            // 10-byte resource gives 2 ints.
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
            // The price resource holds 6 rows of 4 ints, 96 bytes, read row by row.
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
        // The banner starts only when sound is enabled and no banner is active, so it never
        // stacks.
        if (!GameCanvas.soundEnabled || bandState != 0) {
            return;
        }
        bandBottomGen.configure(-99, 0, 160, 119, 26, -99, -99, -99, false);
        bandBottomGen.enqueue();
        bandLabels[0] = allocSprite(getString(4718622));
        bandLabels[0].configure(39, bandBottomGen.posX + 3, bandBottomGen.posY + 3, 0, -99, 0, 8, 2, false);
        bandLabels[0].enqueue();
        bandLabels[1] = allocSprite(getString(4718623));
        bandLabels[1].configure(39, bandBottomGen.posX + 3, bandBottomGen.posY + 14, 0, -99, 0, 8, 2, false);
        bandLabels[1].enqueue();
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
            bandBottomGen.posY -= 2;
            // 到达位置后设置超时并进入下一阶段
            if (bandBottomGen.posY <= 134) {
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
            bandBottomGen.posY += 2;
            // 如果完全退出，必须重置
            if (bandBottomGen.posY > 160) {
                resetTopLetterboxEffect();
            }
            break;
        default:
            break;
        }
    }

    /** 移除横幅并释放其标签 */
    public static void resetTopLetterboxEffect() {
        // Calling reset twice is harmless: once bandState is 0 it returns early.
        if (bandState == 0) {
            return;
        }
        bandState = 0;
        bandLabels[0].removeFromList();
        bandLabels[1].removeFromList();
        bandBottomGen.removeFromList();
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
            menuButtons[index].visible = false;
            menuButtons[index].removeFromList();
        }
        // 第二阶段:显示焦点项及其前后两项
        index = (focus + menuCount - 1) % menuCount;
        menuButtons[index].enqueue();
        menuButtons[index].visible = true;
        menuButtons[index].posY = 88;
        menuButtons[focus].enqueue();
        menuButtons[focus].visible = true;
        menuButtons[focus].posY = 100;
        index = (focus + 1) % menuCount;
        menuButtons[index].enqueue();
        menuButtons[index].visible = true;
        menuButtons[index].posY = 112;
        menuIndicator.posY = menuButtons[focus].posY + 1;
        menuIndicator.visible = true;
    }

    /**
     * 更新菜单状态并响应输入
     */
    public static void updateState() {
        if (pendingReset || gameOver) {
            if (pendingReset) {
            }
            releaseResource(55);
            loadResources(-1);
            setMenuState(6);
            menuIndicator.enqueue();
            focus = menuMode;
            menuButtons[0].removeFromList();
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
            menuArea[0] = 0;
            menuArea[1] = 0;
            menuArea[2] = 128;
            menuArea[3] = 160;
            pendingReset = false;
            setButtons(-1, 4718598);
        } else {
            yEnabled = true;
        }

        // On tick 0 any key redraws the menu. The keys in 0x208020 move the state to 3, and the
        // next call moves it on to 5.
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
        framesLeft = 4;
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
        visible = false;
        menuOpen = false;
        resetBoard();
        if (menuMode == 1) {
            // In mode 1 the card counter goes down by one but never below zero.
            if (cardSlots[cardIndex][5] > 0) {
                cardSlots[cardIndex][5]--;
            } else {
                cardSlots[cardIndex][5] = 0;
            }
        }
        if (easinessFactor == 2) {
            middle = true;
            playing = false;
            currentState = 1;
            // In mode 2 both players start with bit 1 << 1 = 2 in stat slot 1 and animation frame
            // 1.
            playerStats[(activePlayer << 2) + 1] = 1 << currentState;
            playerStats[(1 - activePlayer << 2) + 1] = 1 << currentState;
            playerSprites[0].animFrame = (short) currentState;
            playerSprites[1].animFrame = (short) currentState;
            enqueueMessage(4325393, 0);
        } else {
            currentState = 0;
        }
        updateButtons();
        stageReady = true;
        setNeedsUpdate(true);
        if (menuMode == 0) {
            // chapterScores entries are multiples of 65536, so this adds activeSlots[1] in the
            // upper 16 bits of the label id.
            enqueueMessage(3670016 + chapterScores[activeSlots[1]], 1);
            GameCanvas.stopMusic();
        }
    }

    /**
     * 在0和16384之间来回推进淡入淡出值
     */
    public static void animatePause() {
        // The step grows with the current value: at 0 it is 491, and at 16384 it is 491 + 1474 =
        // 1965. Fixed-point scale is 1 << 14, so the fade moves slowly near zero and faster near
        // full brightness.
        int step = (int) (backgroundFade * 1474L >> 14) + 491;
        if (fadingIn) {
            backgroundFade += step;
            // When the value is clamped at 16384 the direction flips, so the value always stays
            // within 0..16384 and swings back and forth without stopping.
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
        if (bodyType == targetColor) {
            // Once the current colour has reached its target, the target toggles between
            // topCornerX and 16777215, so the ring keeps pulsing between the two.
            bodyType = bodyType == topCornerX ? 16777215 : topCornerX;
        } else {
            // Despite their names, bodyType is the goal colour and targetColor is the colour
            // actually drawn. Each is split into 8-bit red, green and blue channels.
            int[] target = {(bodyType & 0xff0000) >> 16, (bodyType & 0xff00) >> 8, bodyType & 0xff};
            int[] current = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            for (int k = 0; k < 3; k++) {
                if (current[k] < target[k]) {
                    // Each channel moves half the remaining distance plus one, so it always
                    // reaches the target exactly. Starting from 0 toward 255, the values run 128,
                    // 192, 224, ... and then land on 255 without overshooting.
                    current[k] += (target[k] - current[k] >> 1) + 1;
                } else if (current[k] > target[k]) {
                    current[k] -= (current[k] - target[k] >> 1) + 1;
                }
            }
            targetColor = current[0] << 16 | current[1] << 8 | current[2];
        }

        app.setColor(targetColor);
        // The clip is reset to the full 128x160 screen before drawing, so a clip left by earlier
        // drawing does not cut off the ring.
        app.setClip(0, 0, 128, 160);
        app.drawArc(blocks[ballIndex].sprite.posX - 3, blocks[ballIndex].sprite.posY - 3, 6, 6, 0, 360);
    }

}
