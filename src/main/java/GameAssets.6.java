import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameAssets {

    public static int first;

    private static Object[] resourceCache;

    private static int[] cachedInts;

    private static int pageIndex = 0;
    public static Image[] imageSlots = {null, null};

    public static int[] levels;
    public static byte[] buffer;
    public static Actor firstSprite = null;
    public static int colorOffset;
    public static boolean flashOn;

    public static boolean finished;

    public static int selectedIndex2 = -1;

    public static boolean needsRedraw;

    public static boolean isLocked;

    public static int lastSlot;

    public static byte[] packedData;
    public static int menuMode;
    public static int difficulty;

    public static int lifeCount;

    public static boolean forceAll;
    public static int currentIndex2;

    public static String[] names;
    public static int[][] rowStats;

    public static boolean dragging;

    public static byte colorMode;

    public static boolean dirty3;

    /**
     * The two components are fixed-point with 14 fractional bits. drawResultPanel shifts them to
     * pixels.
     */
    public static int[] aimVector = newVector(0, 0);
    public static String[] labelTexts = new String[50];
    public static Sprite[] entries = new Sprite[50];
    public static Sprite cursorEntry;
    public static Sprite[] cardSprites = new Sprite[7];
    public static Sprite activeSprite;
    public static Sprite[] buttonSprites = new Sprite[2];
    public static Sprite[] menuSprites = new Sprite[3];
    public static int cursor;
    public static Sprite overlaySprite;
    public static boolean fillPaused;
    public static boolean redraw;

    public static int[] clipRect = new int[4];
    public static Sprite counterItem;
    public static int maxItems;
    public static Sprite okSprite;
    public static Sprite bottomBar;
    public static String[] placeholders = {"%a", "%p"};
    public static int currentColor;

    public static int targetColor;
    public static int colorA;
    public static int colorB;

    public static boolean isActive;
    public static String[] playerNames = new String[2];
    public static int currentSide;
    public static int points;

    public static int requiredCount;

    public static int[][] priceTable;
    public static int stepCount;
    public static Sprite counterLabel;

    public static long lastTickTime;

    public static boolean needsUpdate;
    public static boolean hasPending;

    public static boolean needsPaint;

    public static int scrollOffset2;

    public static boolean flag;

    public static boolean isTransition;
    /**
     * Evaluated once at class load, when currentSide is 0, so baseX starts at 37. It does not
     * follow later changes to currentSide.
     */
    public static int baseX = 37 - currentSide * 37;
    public static int baseY;
    public static int holdTicks;

    public static Image backImage;
    public static boolean[] buttonPressed = new boolean[2];

    public static int[][] dirty2 = new int[3][6];
    public static StringBuffer[][] stateName = new StringBuffer[3][1];

    public static int selectedIndex3;
    public static int[] caseMap;
    public static Graphics canvasGraphics;
    public static int blinkTick;

    public static boolean isRecentlyUpdated() {
        // A tick counts as recent while GameCanvas.startTime is still within 300 of lastTickTime.
        return lastTickTime + 300 >= GameCanvas.startTime;
    }

    public static boolean isKeyHeld(int key) {
        // A key in pressedKeys counts at once. A key found only in prevKeys counts as held only
        // after 300 have passed since lastTickTime, which gives a repeat delay.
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
            // The label is set before enqueue, so the sprite never appears with an old label.
            buttonSprites[0].pendingSequence = 0;
            buttonSprites[0].enqueue();
        } else
            hideButton(0);

        if (stringId2 != -1) {
            buttonPressed[1] = true;
            setSpriteLabel(buttonSprites[1], getString(stringId2));
            // The right button is right-aligned: its x is 126 minus the label width minus 2. A
            // 30px label lands at x = 94.
            buttonSprites[1].posX = 126 - measureText(getString(stringId2)) - 2;
            buttonSprites[1].posY = 152;
            buttonSprites[1].pendingSequence = 0;
            buttonSprites[1].enqueue();
        } else
            hideButton(1);
    }

    public static void hideButton(int index) {
        // buttonPressed records whether the button is shown. Skipping removal when it is false
        // avoids removing a sprite that was never enqueued.
        if (isButtonPressed(index)) {
            buttonSprites[index].removeFromList();
            buttonPressed[index] = false;
        }
    }

    public static void drawCards(Graphics graphics) {
        int cards = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (dirty2[slot][0] == 0 || dirty2[slot][0] == 1)
                cards++;
        }
        // finished is true only when all three slots are in state 0 or 1. While set, every card,
        // frame and cursor mark shifts 6px to the right.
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
        // Index 4 stores twice the level, so the shift by 1 recovers the level.
        int level = dirty2[row][4] >> 1;
        // level runs from dirty2[row][4] halved. Multiplying by 2 and then dividing by 12 gives a
        // percentage where 12 is the maximum: level 3 gives 600 / 12 = 50. Integer division rounds
        // down.
        int percent = level * 2 * 100 / 12;
        int nameIndex = level;
        // String ids at 4849664 + n skip the entry equal to dirty2[row][1]. Levels at or above it
        // therefore shift up by one.
        if (level >= dirty2[row][1])
            nameIndex++;
        // States 0 and 1 draw only an empty card and return early. States 2 to 4 go on to draw the
        // sprite, name and stats. Any other value draws no background but still draws the details.
        switch (dirty2[row][0]) {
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
        setCardVisible(false, dirty2[row][1]);
        // fillPaused stays set only while the card sprite's parts are drawn, and it is cleared
        // right afterwards.
        fillPaused = true;
        graphics.setClip(x + 4, top + 4, 22, 30);
        cardSprites[dirty2[row][1]].drawParts(0, x + 4, top + 4 + 30, graphics);
        fillPaused = false;
        graphics.setColor(3355545);
        graphics.setClip(x + 4, top + 4, 22, 30);
        graphics.drawRect(x + 4, top + 4, 21, 29);
        drawStyledText(graphics, stateName[row][0].toString(), x + 28, top + 5, 0);
        drawStyledText(graphics, getString(4653075 + dirty2[row][2]), x + 28, top + 12, 0);
        drawStyledText(graphics, TextUtil.formatInt(getString(4718624),
                dirty2[row][3]), x + 28, top + 28, 0);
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
            // When the letter at the cursor position blinks off, it is skipped on frames where
            // (blinkTick & 7) != 0. It therefore shows on one frame in eight.
            if (letter < stateName[row][0].length() && (letter != cursor || (blinkTick & 7) != 0))
                drawCentered(graphics, "" + stateName[row][0].charAt(letter), x + 3, top + 5, 0);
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

        // Each scroll step moves the view by two rows. With scrollOffset2 = 1, slot starts at 2,
        // so the bottom row draws slot 2 and the top row draws slot 1.
        int slot = scrollOffset2 * 2;

        for (int row = 1; row >= 0; row--) {
            // When slot is 0 or below, the bottom row (row 1) takes slot + 1; the top row then
            // takes the slot that follows the post-decrement, so both rows draw valid indices.
            if (slot <= 0 && row != 0) slot++;

            if (slot > 5) {
                slot--;
                // Moving past the last row (index 5) undoes this pass: slot steps back by one and
                // row++ cancels the loop's row-- so the same screen row is tried again with the
                // lower slot.
                row++;
            } else {
                canvasGraphics.setClip(0, topMargin + row * 55 + row * 7, 128, 56);
                drawPlayerRow(canvasGraphics, 0, topMargin + row * 55 + row * 7, 128, 55, slot--);
                // drawPlayerRow was passed slot and slot was then decremented, so slot + 1 is the
                // row index that was just drawn.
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
        // Four text lines share the row height minus the 4px bottom margin. With h = 55, gap = 12.
        int gap = (h - 4) / 4;
        // Only the low 16 bits of rowStats[site][0] select the card sprite.
        setCardVisible(false, rowStats[site][0] & 0xFFFF);
        Sprite s = cardSprites[rowStats[site][0] & 0xFFFF];
        int x = x0 + 10;
        y += h - 4;
        s.drawParts(0, x, y - 0, g); // sprite sits on the row's baseline

        String s1 = TextUtil.formatInt((getString(4587522).trim() + " "), rowStats[site][2]);
        y -= SpriteSheet.getPaletteB(35, 0);
        x += 37;
        drawStyledText(g, s1, x, y, 0);
        String s2 = getString(4587520).trim() + " " + TextUtil.formatInt(getString(4718624), rowStats[site][1]);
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
        // A slot below requiredCount gets a panel 2px taller that starts 2px higher. The bottom
        // edge stays at y = 111.
        if (dirty2[currentIndex2][3] < requiredCount) {
            panelY -= 2;
            panelH += 2;
        }
        fillFrame(g, 0, panelY, 128, panelH, 0);

        drawLines(g, getString(4390912), 64, panelY + 5, 0);
        int index = dirty2[currentIndex2][4] >> 1;
        // index comes from the halved level, the same as in drawCard. The three detail lines
        // appear only once the count reaches priceTable[index][0].
        if (dirty2[currentIndex2][3] >= priceTable[index][0]) {
            drawLines(g, getString(4390913) + TextUtil.formatInt(getString(4718624),
                    priceTable[index][0]), 64, panelY + 26, 0);
            drawLines(g, getString(4390914) + TextUtil.formatInt(getString(4718624),
                    priceTable[index][1]), 64, panelY + 34, 0);
            drawLines(g, getString(4390915) + TextUtil.formatInt(getString(4718624),
                    dirty2[currentIndex2][3]), 64, panelY + 48, 0);
        }
    }

    public static void addPoints(int amount) {
        // The multiplier grows with the current points. For example, at 90 points a gain of 2 adds
        // 20, while at 600 it adds 100. Only the points before the add are checked, so one call
        // can cross a band.
        if (points < 100) points += amount * 10;
        else if (points < 500) points += amount * 25;
        else if (points < 1000) points += amount * 50;
        else points += amount * 100;
    }

    // Side-selector outline at baseX. On difficulty 1 while dragging it is a
    // line with a circle; otherwise a rectangle from boxY down to y=149.
    public static void drawSelector() {
        int boxY = 10;

        if (difficulty == 1) {
            if (dragging) { // horizontal line with a full circle
                int lineY = 104 + 10;
                // The clip runs to y = 149 inclusive, hence the + 1.
                canvasGraphics.setClip(11 + baseX, lineY, 68, 149 - lineY + 1);
                canvasGraphics.drawLine(34 + baseX, lineY, 54 + baseX, lineY);
                canvasGraphics.drawArc(34 + baseX, lineY - 9, 20, 20, 180, 360);
                return;
            }
        } else {
            if (dragging) boxY = 113;
        }
        // The rectangle reaches from boxY down to y = 149. Dragging raises its top to 113, so only
        // a short box is shown.
        canvasGraphics.setClip(11 + baseX, boxY, 68, 149 - boxY + 1);
        canvasGraphics.drawRect(11 + baseX, boxY, 67, 149 - boxY);
    }

    // Per-frame color fade. When targetColor has reached currentColor,
    // currentColor toggles between colorA and colorB; otherwise targetColor
    // moves one step (half the distance plus one) toward currentColor in each
    // channel. Always ends by redrawing the selector.
    public static void updateColorFade() {
        if (currentColor == targetColor) {
            // Once the fade arrives, the fade target swaps between colorA and colorB. This keeps
            // the selector pulsing between the two colors.
            currentColor = (currentColor == colorA) ? colorB : colorA;
        } else {
            int[] from = {(currentColor & 0xFF0000) >> 16, (currentColor & 0xFF00) >> 8, currentColor & 0xFF};
            int[] to = {(targetColor & 0xFF0000) >> 16, (targetColor & 0xFF00) >> 8, targetColor & 0xFF};
            for (int ch = 0; ch < 3; ch++) {
                // The distance is halved and then 1 is added, so every step moves at least one
                // unit and the gap closes in a finite number of frames. Subtraction binds tighter
                // than >>, so the whole difference is halved. A gap of 10 becomes 4, then 1, then
                // 0.
                if (to[ch] < from[ch]) to[ch] += (from[ch] - to[ch] >> 1) + 1;
                else if (to[ch] > from[ch]) to[ch] -= (to[ch] - from[ch] >> 1) + 1;
            }
            // Each channel stays within 0..255 because a step never passes currentColor's channel.
            // The most it can move is (d >> 1) + 1, which is at most d for any d >= 1.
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
        Sprite.drawNavArrows();
        drawBackImage(canvasGraphics, backImage);
    }

    // Draws image 22 to both targets, then horizontal lines on every other row.
    public static void drawLoadingScreen(Graphics graphics) {

        requestResource(22);
        loadResources(-1);

        // The same image is drawn to the given target and to canvasGraphics. Only the given target
        // gets the lines on every other row.
        graphics.drawImage(getImage(22), 0, 0, 20);

        graphics.setColor(0x426384);

        canvasGraphics.drawImage(getImage(22), 0, 0, 20);

        int height = 160;
        for (int y = 0; y < height; y += 2) {
            graphics.drawLine(0, y, 128, y);
        }
    }

    public static void setNeedsUpdate(boolean flag) {
        needsUpdate = flag;
        updateScreenState();
    }

    public static void updateScreenState() {
        // While isLocked is set, needsUpdate stays set and nothing is redrawn.
        if (isLocked) {
            return;
        }
        isTransition = false;
        // The screen at the top of ScreenFlow's stack decides how the background is redrawn. Every
        // branch that redraws sets isTransition and clears needsUpdate.
        switch (ScreenFlow.stateStack[ScreenFlow.stackTop]) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                // Screen 38 takes this path only when menuMode is 4 or lifeCount is 4. Otherwise
                // it falls through to the plain loading screen.
                if (menuMode == 4 || ScreenFlow.stateStack[ScreenFlow.stackTop] != 38 || lifeCount == 4) {
                    if (ScreenFlow.stackTop == 0 || ScreenFlow.stateStack[ScreenFlow.stackTop - 1] == 53 && (menuMode == 1 || menuMode == 2)) {
                        isTransition = true;
                        needsUpdate = false;
                        canvasGraphics.setClip(0, 0, 128, 160);
                        drawLoadingScreen(canvasGraphics);
                    } else if (ScreenFlow.stackTop != 0 && !hasPending && ScreenFlow.stateStack[ScreenFlow.stackTop - 1] != 53) {
                        // The outer test already makes this condition true, so only showIntro runs
                        // here.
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
                    // When redraw is set, only clipRect is repainted. Otherwise the full 128x160
                    // screen is.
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
                // These screens redraw the background on every call, whatever needsUpdate holds.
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
        int dx = aimVector[0] >> 14;
        int dy = aimVector[1] >> 14;
        g.setColor(31886);
        g.fillArc(cx - 2 + dx, cy - 2 + dy, 5, 5, 0, 360);

        // Cursor sprite uses sequence 1 when dirty3 is set, 0 otherwise.
        cursorEntry.setSequence(dirty3 ? 1 : 0);
        // fillPaused is set only while the cursor sprite is drawn, the same as for the card
        // sprite.
        fillPaused = true;
        int frameIndex = SpriteSheet.getAnimFrame(cursorEntry.kind, cursorEntry.sequence, cursorEntry.frame);
        cursorEntry.drawParts(frameIndex, cx + dx, cy + dy, g);
        fillPaused = false;

        drawStyledText(g, getString(4718615), x + 7, y + 14, 0);
        drawStyledText(g, getString(dirty3 ? 4718617 : 4718616), x + 75, y + 14, 0);
        drawCentered(g, getString(4718618), 64, y + 57, 0);
    }

    public static void updateTasks() {
        for (Actor actor = firstSprite; actor != null; actor = actor.next) {
            if (!actor.done) {
                // kind 0 sprites get sortKey 1 on every pass before they are enqueued.
                if (actor.sprite.kind == 0) {
                    actor.sprite.sortKey = 1;
                }
                actor.sprite.enqueue();
            }
        }
    }

    public static void updateTaskSprites() {
        for (Actor actor = firstSprite; actor != null; actor = actor.next) {
            // Every actor's sprite is removed, including actors marked done.
            actor.sprite.removeFromList();
        }
    }

    // Pool allocator for on-screen message labels. Reserves a free Sprite slot
    // with kind=-2 and remembers the label text for that slot. Returns
    // entries[50] when no slot is free.
    public static Sprite allocSprite(String text) {
        for (int i = 0; i < 50; i++) {
            // kind -1 marks a free pool entry and kind -2 a label that has just been reserved. The
            // slot index is kept in sequence so the label text can be looked up later.
            if (entries[i].kind == -1) { // free
                labelTexts[i] = text;
                entries[i].kind = -2;
                entries[i].sequence = i;
                entries[i].pendingSequence = 0;
                return entries[i];
            }
        }
        // Reached only when all 50 slots are in use; entries holds exactly 50 elements, so this
        // index throws ArrayIndexOutOfBoundsException instead of returning a sprite.
        return entries[50];
    }

    public static void setSpriteLabel(Sprite sprite, String text) {
        // sprite.sequence has to be the label slot index set by allocSprite. Any other sprite
        // would write over some other slot's text.
        if (sprite != null) labelTexts[sprite.sequence] = text;
    }

    public static void freeSprite(Sprite sprite) {
        // Freeing sets kind back to -1, so allocSprite can hand out this slot again.
        if (sprite == null || labelTexts == null) return;
        sprite.removeFromList();
        labelTexts[sprite.sequence] = null;
        sprite.kind = -1;
        sprite.pendingSequence = 0;
        sprite.frame = 0;
    }

    // Removes the message overlay sprites and frees the message label slot.
    public static void clearOverlays() {
        bottomBar.removeFromList();
        okSprite.removeFromList();
        freeSprite(counterItem);
        counterLabel.removeFromList();
    }

    // -- Full-screen message overlay ---------------------------------------
    // Replaces %a/%p in the template with the player names, wraps the text,
    // then shows it in a fresh label sprite along with counterLabel, and
    // okSprite when the text has more than 3 lines.
    public static void showMessage(String text, int index) {
        String[] values = new String[2];
        if (currentSide == 0) {
            // On side 0, %a is the player's own name. In menuMode 1 it is the slot name taken from
            // stateName, and %p is the other side's name. On side 1 the roles swap.
            values[0] = menuMode == 1? stateName[currentIndex2][0].toString() : playerNames[currentSide];
            values[1] = playerNames[1 - currentSide];
        } else {
            values[0] = playerNames[currentSide];
            values[1] = menuMode == 1? stateName[currentIndex2][0].toString() : playerNames[1 - currentSide];
        }

        // %a/%p land in the message before wrapping so the wrapped width
        // accounts for the name lengths, not the raw template's.
        String wrapped = TextUtil.wrapText(TextUtil.replaceEach(text, placeholders, values), 80);
        counterItem = allocSprite(wrapped);
        // kind is set to 79 right after allocation. The slot no longer holds the reserved marker,
        // and only freeSprite makes it free again.
        counterItem.kind = 79;
        counterItem.pendingSequence = 0;
        counterItem.layer = 2;
        counterItem.sortKey = 1;
        counterItem.visible = true;
        // maxItems is the number of fields, which means the wrapped lines. More than 3 lines
        // brings up okSprite.
        maxItems = countLines(wrapped);
        counterItem.enqueue();

        counterLabel.frame = 90;
        counterLabel.sequence = 40;
        counterLabel.looping = false;
        counterLabel.visible = true;
        counterLabel.enqueue();

        if (maxItems > 3) {
            okSprite.enqueue();
        }

        if(selectedIndex3 >= 0) {
            if (caseMap[selectedIndex3] == 0) {
                counterItem.frame = 0;
                counterLabel.looping = true;
                // The counter animation length grows with the lines shown, capped at 3. Each line
                // is one line height plus 6, and 4 more is added.
                counterLabel.sequence = (maxItems < 3 ? maxItems : 3) * (SpriteSheet.getPaletteB(35, 0) + 6) + 4;
            } else {
                counterItem.frame = 1;
            }
        }
    }


}
