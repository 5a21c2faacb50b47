import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameAssets {

    public static int pageIndex;
    private static Object[] resourceCache;
    private static int resourceCount = 0;
    public static byte scrollOffset = 0;
    public static byte lineHeight;
    public static byte spaceWidth;
    private static long[] timestamps;
    public static byte[] buffer;
    public static Actor firstSprite = null;
    public static int[] pocketMasks = new int[8];
    public static int[] streak = new int[2];
    public static int selectedOption;
    public static int frameDelay;
    public static int tickCount;
    public static int lastKey;
    public static boolean paused;
    public static boolean initialized = false;
    public static boolean[] playerReady = new boolean[2];
    public static boolean soundPending;
    public static int resultCode;
    public static boolean highlightOn;
    public static int frameCount;
    public static int levelTimer;
    public static boolean needsRefresh;
    public static boolean waitingForWidget;
    public static byte[] slotTable;
    public static byte gameState;
    public static int stage;
    public static int gameMode;
    public static int difficulty;
    public static int screenId;
    public static int cardRow;
    public static boolean tutorialShown;
    public static boolean active;
    public static byte inputMode;
    public static byte phaseCode;
    public static boolean shotPending;
    public static boolean pendingReset;
    public static boolean idleFlag;
    public static boolean pendingFlag;
    public static int aimPower;
    public static int pulseValue;
    public static int[] aimOffset = newVector(0, 0);
    public static int fixedOne = 131072;
    public static Actor leftNode;
    public static Actor cueBall;
    public static Sprite titleSprite;
    public static Sprite waveWidget;
    public static Sprite[] anims;
    public static Sprite[] arrowButtons;
    public static Sprite[] cardSprites = new Sprite[7];
    public static Sprite logoSprite;
    public static Sprite[] footerButtons;
    public static Sprite[] iconSprites = new Sprite[3];
    public static Sprite[] menuItems = new Sprite[12];
    public static int menuState;
    public static int menuCount;
    public static int numItems;
    public static boolean listMode;
    public static int cursor;
    public static Sprite cursorWidget;
    public static Sprite selectSprite;
    public static int slideDelta;
    public static Sprite counterItem;
    public static int maxItems;
    public static Sprite okSprite;
    public static Sprite bottomBar;
    public static Actor[][] collisionList = new Actor[200][2];
    public static int collisionCount;
    public static int waitFrames;
    public static boolean hintShown;
    public static boolean showLabels;
    public static int enabledMask = 7;
    public static int[] lastPoints = new int[2];
    public static int currentSide;
    public static int lastSide;
    public static boolean canAct;
    public static boolean resumeFlag;
    public static boolean pendingEndTurn;
    public static boolean nextTurnAllowed;
    public static boolean waitingEnd;
    public static int[][] scores = new int[2][4];
    public static int hitCount;
    public static boolean bonusA;
    public static boolean bonusB;
    public static int pairMask;
    public static int cursorRow;
    public static int shotCount;
    public static int pendingCombo;
    public static int[] levelSelect = new int[2];
    public static short[] keyCodes = new short[32];
    public static short[] keyStates = new short[32];
    public static byte[] bulkData;
    public static int frameIndex;
    public static Actor[] pickups = new Actor[6];
    public static Actor[] blocks = new Actor[16];
    public static boolean musicOn = true;          // true = music enabled
    public static Sprite extraSprite;
    public static Sprite bossWidget;
    public static boolean keepSprites;
    public static int comboCount;
    /**
     * currentSide is still 0 during static setup, so baseX starts at 37.
     */
    public static int baseX = 37 - currentSide * 37;
    public static int baseY;
    public static int timer;
    public static boolean busy;
    public static boolean[] sideDone = new boolean[2];
    public static int[][] cardData = new int[3][6];
    public static int messageWriteIndex;
    public static int messageReadIndex;
    public static String[] messageTexts;
    public static int[] messageDurations;
    public static int scriptPos;
    public static Graphics gfx;
    public static Random random;

    // =========================================================================
    //  MESSAGE QUEUE
    // =========================================================================

    private static final int MSG_QUEUE_SIZE = 4;

    /** Enqueue a message to be displayed. */
    public static void enqueueMessage(int textId, int duration) {
        // The queue is a ring of four slots with no full check; a fifth enqueue before any dequeue
        // makes write equal read, which looks empty and drops all four pending messages.
        messageTexts[messageWriteIndex] = getString(textId);
        messageDurations[messageWriteIndex] = duration;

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
        // Moving the write index onto the read index discards pending entries without clearing the
        // arrays.
        messageWriteIndex = messageReadIndex;
    }

    // =========================================================================
    //  SMALL UTILITIES
    // =========================================================================

    // animates next page / previous page
    public static void slideForward() {
        // Pages hold three entries; pendingSequence is the index of the first shown one. The back
        // bar appears when leaving page 0 and the OK sprite leaves once the last page is reached.
        if (counterItem.pendingSequence < maxItems - 1) {
            counterItem.pendingSequence += 3;
            if (counterItem.pendingSequence == 3) {
                bottomBar.enqueue();
            }
            if (counterItem.pendingSequence >= maxItems - 3) {
                okSprite.removeFromList();
            }
        }
        drawHighlight();
    }

    public static void slideBack() {
        if (counterItem.pendingSequence > 0) {
            counterItem.pendingSequence -= 3;
            if (counterItem.pendingSequence == 0) {
                bottomBar.removeFromList();
            }
            // The OK sprite is enqueued again whenever the page is not past the last three
            // entries.
            if (counterItem.pendingSequence <= (maxItems - 3)) {
                okSprite.enqueue();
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
              // These four screens need one extra line of height in state 0.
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
            // Centring puts the frame's middle at Y 75; a frame of height 56 starts at 47.
            bossWidget.posY = 75 - (itemY >> 1);
        }
        bossWidget.frame = 128;
        bossWidget.sequence = itemY;
        bossWidget.looping = false;
        bossWidget.layer = 2;
        bossWidget.enqueue();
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
     // The last entry is left out of the width measure because with useTextOffset it is moved to
     // the top of the frame and centred.
     for(int itemId = 0; itemId < (numItems - 1); itemId++) {
        int curWidth = measureText(getString(baseId + itemId));
        if (curWidth > maxWidth) {
            maxWidth = curWidth;
        }
     }
     // Entries are centred about X 64 relative to the frame, using the widest entry.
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
       menuItems[itemId].enqueue();
      }
     // The last entry becomes the frame title: centred at X 64 at the frame's top padding, with
     // bit 0 of pendingSequence set.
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
         cursorWidget.enqueue();
      }
      cursorWidget.visible = true;
      listMode = true;
  }

   /**
        * Creates a menu layout
        * @param numItems number of available items
        * @param baseId base resource id
        * @param centerX give the items their text
    */
    public static void layoutMenuPlain(int numItems, int baseId, boolean centerX) {
        // Plain menus place every entry at Y 120 and show only the first; moveMenuCursor swaps or
        // slides entries in.
        int itemY = 120;
        for (int itemID = 0; itemID < numItems; itemID++) {
            if (centerX) {
                menuItems[itemID] = allocSprite(getString(baseId + itemID));
            } else {
                menuItems[itemID] = allocSprite(null);
            }
            menuItems[itemID].configure(39, 64, itemY, -99, -99, 1, 6, 2, false);
        }
        menuItems[0].enqueue();
        menuCount = numItems;
        listMode = false;
    }

    public static void setMenuState(int state) {
        cursor = 0;
        menuState = state;
        bossWidget.visible = true;
        switch(menuState) {
            case 0:
                int itemCount;
                switch(screenId) {
                    case 0x440000:
                        setupMenuEntry(gfx, 1, 0x440000, true, false, true);
                        layoutMenu(1, 0x440000, false, false, -1);
                        numItems = 0;
                        if ((gameMode != 1) || (gameState == 3) || (stage == 5)) {
                            itemCount = 1;
                            setSpriteLabel(menuItems[0], TextUtil.wrapText(getString(0x440000), 100));
                        }
                        else {
                            itemCount = 3;
                            setupMenuEntry(gfx, 3, 0x440000, false, false, true);
                            layoutMenu(3, 0x440000, false, false, -1);
                            setSpriteLabel(menuItems[0], TextUtil.wrapText(getString(0x440000), 100));
                            setSpriteLabel(menuItems[2], new StringBuffer().append(Integer.toString(cardData[cardRow][5])).append(getString(0x440001)).toString());
                        }
                        bossWidget.sequence += 15;
                        break;
                    default:
                        itemCount = 1;
                        setupMenuEntry(gfx, 1, screenId, true, false, true);
                        layoutMenu(1, screenId, false, false, -1);
                        numItems = 0;
                        setSpriteLabel(menuItems[0], TextUtil.wrapText(getString(screenId), 100));
                        break;
                }

                for(int idx = 0; idx < itemCount; idx++) {
                    menuItems[idx].pendingSequence = 1;
                    menuItems[idx].posX = 64;
                    menuItems[idx].visible = true;
                }

                bossWidget.looping = true;
            break;
            case 1:
                setupMenuEntry(gfx, 7, 0x42003a, true, true, true);
                layoutMenu(7, 0x42003a, true, true, -1);
                numItems = 6;
                waitingForWidget = false;
                // Eight entries are touched although only seven were laid out, so menuItems[7]
                // must already exist from an earlier layout.
                for(int itemID = 0; itemID < 8; itemID++) {
                   menuItems[itemID].visible = true;
                }
               break;
            case 3:
               setupMenuEntry(gfx, 4, 0x480000, true, false, true);
               // Eight items are laid out in a four-entry frame; items 3..5 become value columns
               // beside the first three rows and item 7 gets its own label.
               layoutMenu(8, 0x480000, true, false, -1);
               numItems = 3;
               for(int itemID = 0; itemID < 8; itemID++) {
                  if (itemID < 3) {
                      setSpriteLabel(menuItems[itemID], getString(0x480000 + itemID));
                  }

                  menuItems[itemID].visible = true;
                }

               // A wave widget that is not looping means music is off, so the music toggle starts
               // as off.
               if (waveWidget != null && !waveWidget.looping) {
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
               bossWidget.dirty = true;
               menuItems[4].looping = false;
            break;
            case 4:
               setupMenuEntry(gfx, 4, 0x450000, true, true, true);
               layoutMenu(4, 0x450000, true, true, -1);
               numItems = 3;
               bossWidget.dirty = true;
            break;
            case 6:
               layoutMenuPlain(10, 0x470000, true);
               numItems = 10;
               // This state draws its background image straight to the full 128 by 160 screen and
               // clears needsRefresh so it is not repainted over.
               gfx.setClip(0, 0, 128, 160);
               gfx.drawImage(getImage(22), 0, 0, 20);
               needsRefresh = false;
               if (GameCanvas.soundEnabled) {
                  bossWidget.visible = false;
               }
            break;
            case 7:
              setupMenuEntry(gfx, 4, 0x470013, true, true, true);
              layoutMenu(4, 0x470013, true, true, -1);
              numItems = 3;
              break;
            case 8:
              setupMenuEntry(gfx, 6, 0x47001c, true, true, true);
              layoutMenu(6, 0x47001c, true, true, -1);
              numItems = 5;
              break;
            case 9:
              setupMenuEntry(gfx, 3, 0x470017, true, true, true);
              layoutMenu(3, 0x470017, true, true, -1);
              numItems = 2;
              break;
           case 11:
              setupMenuEntry(gfx, 2, 0, false, true, true);
              layoutMenu(2, 0x470022, false, true, -1);
              numItems = 2;
              break;
        }
    }

    public static void updateMenuItems() {
        if (menuState == 1) {
            waitingForWidget = true;
        } else if (menuState == 6) {
            needsRefresh = true;
        }
        for(int itemId = 0; itemId < menuCount; itemId++) {
           menuItems[itemId].visible = false;
           // Only the first menuCount items are removed, so it must match the layout that created
           // them.
           Sprite.removeFromLayers(menuItems[itemId]);
        }
       if (listMode) {
          bossWidget.removeFromList();
       }
       if (menuState != 0) {
          cursorWidget.removeFromList();
       }
    }

    public static int moveMenuCursor(boolean usePlainMenuNaturalOrder, boolean naturalNoVertical) {
        boolean keyTrigger = true;
        // In screen state 0x25 the old cursor band is not erased before moving.
        if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 0x25) {
           keyTrigger = false;
        }
        // Up keys give -1 and down keys +1; directionFromFlags prefers the first mask when both
        // are held, and the optional second pair can add to it, so direction may reach -2 or 2 and
        // still wraps through the modulo.
        int direction = directionFromFlags(0x20004, 0x100100);
        if (!naturalNoVertical)
            direction += directionFromFlags(0x40010, 0x80040);
        if (direction != 0) {
           if (listMode) {
               if (keyTrigger) {
                   cursorWidget.drawBand(gfx, 0, 0);
               }
               menuItems[cursor].dirty = true;
               // Adding numItems before the modulo keeps the result non-negative when cursor is 0
               // and direction is -1; with numItems 3 that gives (0 - 1 + 3) % 3 = 2. numItems
               // must be non-zero here, and cases that set it to 0 would divide by zero if a
               // direction key arrived.
               cursor = (cursor + direction + numItems) % (numItems);
               cursorWidget.posX = menuItems[cursor].posX - 5 - 2;
               cursorWidget.posY = menuItems[cursor].posY + 1;
               cursorWidget.dirty = true;
               menuItems[cursor].dirty = true;
           }
           else {
              if (!usePlainMenuNaturalOrder) {
                 menuItems[cursor].removeFromList();
                 cursor = (cursor + direction + numItems) % (numItems);
                 menuItems[cursor].enqueue();
              } else {
                 // sliding list: enqueue the item that scrolls into view
                 if (direction < 0) {
                     slideDelta = -12;
                     // The sliding list shows three entries around the cursor, so moving up
                     // pre-enqueues the item two above the old cursor, which becomes one above the
                     // new cursor; slideDelta sets the scroll direction and step of 12.
                     menuItems[((cursor - 2) + numItems) % (numItems)].enqueue();
                     cursor = (cursor - 1 + numItems) % (numItems);
                 }
                 else {
                    slideDelta = 12;
                    menuItems[((cursor + 2) + numItems) % (numItems)].enqueue();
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

        if (a.shape == null) return;

        switch (b.type) {
            case 1: {
                int idA = a.sortKey;
                int idB = b.sortKey;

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

                // Actor 0 is excluded from pairMask, so contacts with it never set bonusB.
                if (idA != 0 && idB != 0) {
                   pairMask |= 1 << idB;
                   pairMask |= 1 << idA;
                }
                break;
            }

            case 2: {
                int id = a.sortKey;

                // Unless difficulty is 2, a type-2 contact only counts when the actor's bit is set
                // in the current side's first pocket mask; pocketMasks holds four masks per side,
                // indexed side*4.
                if (difficulty != 2 &&
                        (pocketMasks[(currentSide << 2) + 0] & (1 << id)) == 0) {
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
                int id = a.sortKey;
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
        // The list has a fixed 200 pairs; further pairs are dropped with a warning, and clearing
        // collisionCount is left to the caller.
        if (collisionCount >= 200) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }

        // skip a pair identical to the last one added
        if (collisionCount > 0) {
            if (a == collisionList[collisionCount - 1][0] &&
                    b == collisionList[collisionCount - 1][1]) {
                return;
            }
        }

        collisionList[collisionCount][0] = a;
        collisionList[collisionCount][1] = b;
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
        // A resume keeps the combo, side, board offset and actor states; only the transient turn
        // state below is cleared.
        if (!resumeFlag) {
            comboCount = 1;
            currentSide = 0;

            baseX = 0;
            baseY = 0;
            Actor a = firstSprite;
            while (a != null) {
                a.reset();
                a = a.next;
            }
        }
        resumeFlag = false;
        syncMessageQueue();
        sideDone[0] = false;
        sideDone[1] = false;
        busy = false;
        streak[0] = streak[1] = 0;
        waitingEnd = false;

        pendingEndTurn = false;
        nextTurnAllowed = false;
        // In game state 56 the pending, hint and shot counters survive the reset.
        if (gameState != 56) {
           pendingReset = false;
           pendingFlag = false;
           idleFlag = false;
           hintShown = false;
           waitFrames = 0;
           shotCount = 0;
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
        assignVector(aimOffset, 0, 4 << 12);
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

        cardSprites[levelSelect[0]].visible = true;
        cardSprites[levelSelect[1]].visible = true;

        active = false;
        aimPower = 0;
        pulseValue = 0;

        setBallsState(true, true, true, false);
        rebuildSprites();
    }

    public static void startLevel(boolean singlePlayer) {
        syncMessageQueue();

        stage = 0;
        difficulty = 0;
        frameCount = 0;

        canAct = true;
        currentSide = 1;
        int gamemode = 1;
        int first;
        // gamemode is fixed at 1, so the random first card is never chosen here.
        if (gamemode == 7) {
            first = randomInt(7);
        } else {
            first = bitCount(enabledMask) - 1;
        }
        lastPoints[1] = 0;
        selectIndex(first);
        int numCards = bitCount(enabledMask);
        if (singlePlayer) {
            currentSide = 0;
            // randomInt(numCards - 1) plus first + 1, taken modulo numCards, picks any card but
            // first; with 3 cards and first 2, r of 0 or 1 gives 0 or 1. At least two cards must
            // be enabled in enabledMask.
            int r = randomInt(numCards - 1);
            int r2 = ((first + r + 1) % numCards);

            lastPoints[0] = -1;
            selectIndex(r2);
        } else {
            int r2 = levelSelect[0];
        }
        currentSide = 0;

        lastSide = 1;

        timer = 4;
        active = false;
        aimPower = 0;
        pulseValue = 0;

        rebuildSprites();
    }

    // next level
    public static void advanceLevel() {
        if (!resumeFlag) {
            comboCount = 1;
            currentSide = 0;

            baseX = 0;
            baseY = 0;
            Actor a = firstSprite;
            while (a != null) {
                a.reset();
                a = a.next;
            }
        }
        else {
            resumeFlag = false;
        }
        syncMessageQueue();
        // Half of the row's column 4 gives a card index among the six not taken by side 0; indices
        // at or above side 0's card shift up by one so both sides never hold the same card. For
        // levelSelect[0] = 2 and next = 2, side 1 gets 3.
        int next = cardData[cardRow][4] >> 1;
        if (cardSprites[levelSelect[1]] != null) {
           cardSprites[levelSelect[1]].removeFromList();
        }
        // skip over the card already taken by side 0
        levelSelect[1] = next;
        if (next >= levelSelect[0]) {
           levelSelect[1]++;
        }
        currentSide = 1;
        lastSide = 0;
        selectIndex(levelSelect[1]);
        stage = 1;

        difficulty = cardData[cardRow][2];
        streak[0] = streak[1] = 0;

        timer = 60;
        active = false;
        aimPower = 0;
        pulseValue = 0;
        rebuildSprites();
    }

    public static void rebuildSprites() {
        // release graphics of the cards not in play
        byte[] cardTable = getData(90);

        // Graphics of the seven cards are released except for the two in play; slot table records
        // are 9 bytes long starting at record 46, and the handle read is at offset 4 of each
        // record.
        for (int i = 0; i < 7; i++) {
            if (i == levelSelect[0] || i == levelSelect[1]) {
                continue;
            }

            releaseResource(readInt(slotTable, 9 * (46 + i) + 4));
            releaseResource(readInt(cardTable, i << 2));

            if (cardSprites[i]
                    .frames != null) {
                cardSprites[i].frames[0] = null;
            }
        }

        // Loading waits until the unused cards are released, so the freed memory is available to
        // it.
        loadResources(-1);
    }

    public static void releaseSprites() {
        clearOverlays();

        if (arrowButtons != null) {
            if (arrowButtons[0] != null) {
                arrowButtons[0].removeFromList();
            }
            if (arrowButtons[1] != null) {
                arrowButtons[1].removeFromList();
            }
        }

        if (leftNode != null &&
                leftNode.sprite != null) {
            leftNode.sprite.removeFromList();
            if (keepSprites) {
                leftNode.sprite.visible = false;
            }
        }
        if (waveWidget != null) {
            waveWidget.removeFromList();
            if (keepSprites) {
                waveWidget.visible = false;
            }
        }

        updateTaskSprites();

        if (footerButtons != null) {
            if (footerButtons[0] != null) {
                footerButtons[0].removeFromList();
            }
            if (footerButtons[1] != null) {
                footerButtons[1].removeFromList();
            }
        }

        if (cardSprites != null) {
            for (int i = 0; i < cardSprites.length; i++) {
                if (cardSprites[i] != null) {
                    cardSprites[i].removeFromList();
                }
            }
        }

        if (keepSprites) {
            if (extraSprite != null) {
                extraSprite.removeFromList();
            }
            keepSprites = false;
        }

        resetTopLetterboxEffect();

        fixedOne = 0x00020000;
        shotPending = false;
        aimPower = 0;
        pulseValue = 0;
    }

    public static void drawActorLabels(Graphics gfx) {
        Actor a = cueBall.next;
        // Labels are drawn for actors after cueBall in list order while sortKey stays at or below
        // 15, so the list must be sorted by sortKey.
        while (a != null && a.sortKey <= 15) {
            if (!a.hidden) {
                String label = Integer.toString(a.sortKey);
                drawCentered(gfx, label,
                        a.sprite.posX,
                        a.sprite.posY - 2,
                        0);
            }
            a = a.next;
        }
    }

    public static void drawSwatch(Graphics gfx, int x, int y, int colour) {
        gfx.setClip(x, y, 12, 8);
        gfx.setColor(colour);
        // The fill and border are 11 by 7 inside a 12 by 8 clip, because drawRect covers one pixel
        // more than its size.
        gfx.fillRect(x, y, 11, 7);
        gfx.setColor(0x333399);
        gfx.drawRect(x, y, 11, 7);
    }

    // Each entry: high nibble = op, low nibble = block index
    public static void runScript() {
        // The loop has no bound other than the 0xE0 terminator, so every frame's data must end
        // with one or the read runs past bulkData.
        do {
            // Each script byte packs an op in the high nibble and an index into blocks in the low
            // nibble, so idx is always 0..15 and stays inside blocks and the 32-entry keyStates
            // pair table.
            int rawOp = bulkData[scriptPos] & 0xf0;
            int idx = bulkData[scriptPos++] & 0xf;
            Actor a = blocks[idx];

            // Op 0xE0 ends the frame's script; scriptPos is left pointing just past it so the next
            // call continues with the following frame's entries.
            if (rawOp == 0xe0) {
                // end
                break;
            }
            if (rawOp == 0) {
                // movement: signed 4-bit dx and dy in one byte
                byte delta = bulkData[scriptPos++];
                int dx = delta >> 4;
                // Shifting left 28 then arithmetic right 28 sign-extends the low nibble; delta
                // 0x3F gives dx = 3 and dy = -1, and delta is a signed byte so the high nibble
                // also comes out signed (0xF0 gives dx = -1).
                int dy = (delta << 28) >> 28;

                // Positions accumulate in keyStates as block-relative shorts, two per block (x at
                // 2*idx, y at 2*idx+1); the screen position adds baseX/baseY on top, so
                // restoreKeyStates rewinds every block to the keyCodes start positions.
                short newX = (keyStates[idx << 1] += dx);
                short newY = (keyStates[(idx << 1) + 1] += dy);

                a.sprite.setPosition(newX + baseX, newY + baseY);
                if (a.sprite.sequence != 0) {
                    a.sprite.setSequence(0);
                }
            } else if (rawOp == 0x10) {
                a.sprite.setSequence(a.sortKey > 8 ?
                        (random.nextInt() & 3) + 2 : 2);
            } else if (rawOp == 0x20) {
                a.target = pickups[0];
                a.sprite.sequence = 1;
                a.hidden = true;
                a.sprite.frame = 1;
                a.needsUpdate = true;
                a.sprite.removeFromList();
            }
        } while (true);

        frameIndex++;
    }

    public static void restoreKeyStates() {
        System.arraycopy(keyCodes, 0, keyStates, 0, 32);
    }


}
