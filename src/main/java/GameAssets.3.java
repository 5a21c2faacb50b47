import javax.microedition.lcdui.Image;

public class GameAssets {

	public static SaveStorage controls = new SaveStorage();

	public static int loadedCount;

	private static Object[] resourceCache;

	private static int[] cachedInts;

	private static int pageIndex = 0;

	private static int pendingCount = 0;

	public static Image[] images = { null, null };

	public static byte charSpacing;

	public static int timer = 0;

	private static long[] crcTable;

	public static byte[] buffer;

	// 链表头指针
	public static Actor first = null;

	// 创建的对象
	public static Sprite currentAnim;

	// 创建的对象
	public static Actor currentSprite;

	// 对象插入链表指针
	public static Actor imageCache = null;

	// 数据读取Index
	public static int readIndex = 0;

	public static int entryCount;

	// 数据读取位置
	public static int dataPos;

	public static int[] cachedTable = null;

	public static int scrollOffset;

	public static int extraSpawnIndex;

	public static int bodyCount;

	public static int specialCount;

	// 游戏状态
	public static int flags;

	public static int activeMask;

	public static int[] masks = new int[8];

	public static int[] streak = new int[2];

	public static Actor[] bodies;

	public static int lastKey;

	public static int[] params;

	public static int[][] points2 = new int[5][2];

	public static Object[][] actionSlots = new Object[60][5];

	public static int actionCount;

	public static int[] queueBuf = new int[18];

	public static int queueSize;

	public static boolean forceAll;

	public static boolean finished;

	public static boolean[] sideDone = new boolean[2];

	public static boolean waiting;
	public static boolean ballMoved;

	public static int shotCount;

	public static boolean allowSpawn;

	public static boolean gameOver2;

	public static byte[] slotTable;

	public static byte fadeLevel;

	public static int level;

	public static int difficulty;

	public static int currentIndex2;

	public static byte cooldown;

	public static boolean dragging;

	public static boolean bossAlive;

	public static boolean active;

	public static byte colorMode;

	public static byte phaseCode;

	public static boolean pauseRequested;

	public static boolean dirty2;

	public static int[] aimVector = newVector(0, 0);

	public static Actor cueBall;

	public static Actor targetSprite;

	public static Actor bossBoard;

	public static Sprite[] anims;
	public static Sprite[] arrowButtons;
	public static Sprite[] cardSprites = new Sprite[7];
	public static Sprite activeFont;

	public static int pendingEvent;

	public static int followEvent;
	public static boolean flashOn;
	public static int[] lastPoints = new int[2];
	public static int currentSide;
	public static int lastSide;
	public static boolean turnOpen;
	public static boolean canAct;
	public static boolean pendingEndTurn;
	public static boolean nextTurnAllowed;
	public static boolean waitingEnd;
	public static boolean sideChanged;
	public static int requiredCount;
	public static int[][] scores = new int[2][4];
	public static boolean bonusA;
	public static boolean bonusB;
	public static int comboCount;
	public static int pendingCombo;
	public static int[] levelSelect = new int[2];

	public static Actor[] pickups = new Actor[6];
	public static Actor[] blocks = new Actor[16];
	public static int comboBonus;
	public static int messageTimer;
	public static boolean hasMessage;
	public static boolean showScores;
	public static String[] messages = new String[5];

	public static boolean canSwap = true;
	public static boolean initialized;

	public static int[][] cardData = new int[3][6];

	public static int loadObject(int dataId, int start) {
		byte[] data = getData(dataId);

		byte[] extra = null;

		int unsetA = -1;

		int unsetB = 0;
		if (readIndex == 0) {
			// The first call reads the entry count from byte 0; a count above 255 cannot be
			// expressed, and the column block then spans 1 + count*7 bytes.
			entryCount = data[readIndex++] & 0xFF;
			
			// Variable-length extra bytes follow all seven columns; dataPos walks through them in
			// entry order, so entries must be loaded sequentially from start 0.
			dataPos = readIndex + entryCount * 7;
		}
		int index = start;
		if (index < entryCount) {
			// 每个条目的字段按列存放: 附加长度, 序号, 类型, x低位, x高位, y低位, y高位
			int seqIndex = data[readIndex + entryCount * 1] & 0xF;
			
			// The high nibble of the sequence byte is read but never used; only the low four bits
			// become the sprite sequence, so sequences are limited to 0..15.
			int highNibble = (data[readIndex + entryCount * 1] & 0xF0) >> 4;
			
			byte kind = data[readIndex + entryCount * 2];
			
			// Coordinates are little-endian unsigned 16-bit values, e.g. low 0x34 and high 0x12
			// give 0x1234 = 4660.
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
				// Each kind has a nine-byte slotTable record: an int at offset 0, an int at offset
				// 4 and a layer byte at offset 8, so kind 3 reads bytes 27..35.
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
			
			// Kinds 0..15 are indexed into the 16-entry blocks array; a kind above 26 or below 0
			// gets a Sprite but no Actor, and currentSprite.sprite would then throw on null.
			if ((kind >= 0) && (kind <= 15)) {
				currentAnim.sortKey = 1;
				currentAnim.visible = true;
				currentSprite = new Actor(1, null);
				// 坐标转为 14 位定点数
				currentSprite.setPosition(posX << 14, -posY << 14);
				assignVector(currentSprite.matrix, posX << 14, -posY << 14);
				blocks[kind] = currentSprite;
			} else {
				if (kind == 25) {
					// Kind 25 needs at least three extra bytes: an x and y offset for the matrix
					// point and a pickup slot below 6.
					byte tagA = extra[0];
					byte tagB = extra[1];
					byte tagC = extra[2];
					currentSprite = new Actor(2, null);
					currentSprite.setPosition(posX << 14, -posY << 14);
					assignVector(currentSprite.matrix, posX + tagA << 14, -(posY + tagB) << 14);
					pickups[tagC] = currentSprite;
					
					// Kind 25 returns early, so it is never linked into the actor list and never
					// gets a sprite or typeId.
					index++;
					if (index >= entryCount) {
						index = -1;
						readIndex = 0;
					}
					return index;
				}
				// Kind 26 chains with the previous kind 26 point through cachedTable; a segment is
				// only built once a previous point exists.
				if (kind == 26) {
					if (cachedTable != null) {
						currentSprite = new Actor(8, null);
						setVector(currentSprite.matrix, cachedTable);
						assignVector(currentSprite.basePoints, posX << 14, -posY << 14);
						// Every fourth segment goes to the spawnList region starting at 18, and
						// the rest fill from 0 via bodyCount, so bodyCount must stay below 18 for
						// the two regions not to overlap.
						if (scrollOffset++ % 4 == 0) {
							Actor.spawnList[(18 + extraSpawnIndex++)] = currentSprite;
						} else {
							Actor.spawnList[(bodyCount++)] = currentSprite;
						}
						setVector(currentSprite.vertices, currentSprite.basePoints);
						// vertices becomes the unit direction from the previous point to this one,
						// and flags receives its perpendicular.
						subtractVector(currentSprite.vertices, cachedTable);
						normalizeVector(currentSprite.vertices);
						setVector(currentSprite.flags, currentSprite.vertices);
						perpendicular(currentSprite.flags);
					}
					// Bit 1 of the first extra byte set means no body is added at this point; if
					// no segment was built either, currentSprite is still null and typeId below
					// throws.
					if ((extra[0] & 0x2) == 0) {
						currentSprite = new Actor(16, null);
						currentSprite.setPosition(posX << 14, -posY << 14);
						Actor.bodyList[(specialCount++)] = currentSprite;
					}
					// Bit 0 ends the chain so the next kind 26 point starts fresh instead of
					// joining this one.
					if ((extra[0] & 0x1) != 0) {
						cachedTable = null;
					} else {
						cachedTable = newVector(posX << 14, -posY << 14);
					}
					currentSprite.typeId = kind;
					index++;
					if (index >= entryCount) {
						index = -1;
						readIndex = 0;
					}
					return index;
				}
			}
			Actor current = currentSprite;
			currentSprite.sprite = currentAnim;
			
			currentSprite.typeId = kind;
			// imageCache is the tail of the list headed by first; appending at the tail keeps
			// actors in file order, which applyLayout and the colour scan rely on.
			if (imageCache == null) {
				first = currentSprite;
				imageCache = first;
				currentSprite.next = null;
			} else {
				imageCache.next = currentSprite;
				currentSprite.next = null;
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
		// Returns the next entry index, or -1 after the last one with readIndex reset to 0 so the
		// next load starts from the header.
		index++;
		if (index >= entryCount) {
			index = -1;
			readIndex = 0;
		}
		return index;
	}

	/**
	 * Hides and pauses every actor, then re-shows only those listed in the layout data; the
	 * matching is by type, so each type in the layout must already exist in the list or the search
	 * walks off its end.
	 */
	public static void applyLayout(int layout) {
		for (Actor i = first; i != null; i = i.next) {
			i.paused = true;
			i.hidden = true;
			i.sprite.removeFromList();
		}
		int pos = 0;
		requestResource(layout);
		loadResources(-1);
		byte[] data = getData(layout);
		int count = data[pos++] & 0xFF;
		int fieldBase = pos + count * 7;
		int offsetAdj = 0;
		// Layouts 107 and 108 shift x by +3 pixels, since subtracting -3 adds 3 to the low byte
		// before the high byte is ORed in.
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
			while (actor.typeId != type)
				actor = actor.next;
			actor.hidden = false;
			actor.owner = null;
			actor.state = 3;
			if ((type != 25) && (type != 26)) {
				actor.sprite.sequence = seq;
				actor.sprite.posX = x;
				actor.sprite.posY = y;
				actor.sprite.frame = 0;
				actor.sprite.frameTimer = 0;
				actor.sprite.pendingSequence = -1;
			}
			if ((type >= 0) && (type <= 15)) {
				actor.setPosition(x << 14, -y << 14);
				assignVector(actor.matrix, x << 14, -y << 14);
				actor.paused = false;
			}
			actor.reduceActivation();
		}
		data = null;
	}

	public static boolean canMove(Actor actor) {
		return (actor.type == 1) && (!actor.paused) && (actor != cueBall);
	}

	/**
	 * Walks blocks from 15 down to 0 and marks any unowned, still-active block whose 2.5-pixel
	 * margin (40960 in 14-bit fixed point) lies outside the table rectangle.
	 */
	public static boolean flagOutOfBounds() {
		boolean changed = false;
		for (int i = 15; i >= 0; i--) {
			if (((activeMask & 1 << i) == 0) && (blocks[i].owner == null)) {
				Actor a = blocks[i];
				if ((a.x + 40960 < 180224) || (a.x - 40960 > 1294336) || (-a.y + 40960 < 163840)
						|| (-a.y - 40960 > 2441216)) {
					// Block 0 leaving the table always requests a pause, but with flag 0x1000 it
					// is neither marked nor counted, and changed is reset to false even if a
					// higher block already set it.
					if (i == 0) {
						pauseRequested = true;
						allowSpawn = false;
						if ((flags & 0x1000) != 0) {
							changed = false;
							continue;
						}
					}
					activeMask |= 1 << i;
					dirty2 = true;
					changed = true;
				}
			}
		}
		return changed;
	}

	public static void updateGame() {
		int side = currentSide;
		// The cooldown is decremented every update and reset further down only when it has reached
		// zero or below.
		cooldown = (byte) (cooldown - 1);
		if (((flags & 0x1) == 0) && (canAct) && (flagOutOfBounds())) {
			flags |= 16898;
			pendingEvent = 4325379;
		}
		if (((flags & 0x4000) != 0) && (difficulty == 2)) {
			pauseRequested = true;
			allowSpawn = false;
			// Three consecutive foul updates by the same side in difficulty 2 raise a different
			// event; any update without flag 0x4000 clears that side's streak.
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
			cardSprites[levelSelect[currentSide]].dirty = true;
			cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
			cardSprites[levelSelect[(1 - currentSide)]].dirty = true;
			if (level == 5) {
				if ((levelSelect[1] == 6) || (levelSelect[1] == 3)) {
					cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
				} else {
					cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
				}
			}
			phaseCode = 2;
			if (level == 1)
				canSwap = false;
			if ((level == 1) && (cardData[currentIndex2][3] < requiredCount)
					&& (currentSide != 0)) {
				canSwap = true;
			}
		}
		if ((flags & 0x10) != 0) {
			cardSprites[levelSelect[currentSide]].sequence = 0;
			cardSprites[levelSelect[currentSide]].dirty = true;
			cardSprites[levelSelect[(1 - currentSide)]].sequence = 0;
			cardSprites[levelSelect[(1 - currentSide)]].dirty = true;
			if (level == 5) {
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
			if (level == 1)
				canSwap = false;
			if ((level == 1) && (cardData[currentIndex2][3] < requiredCount)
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
			pauseRequested = true;
			allowSpawn = false;
			active = true;
			// 暂存母球位置, 重新布局后恢复
			int[] saved = Actor.queue[(++Actor.queueIndex)];
			saved[0] = cueBall.x;
			saved[1] = cueBall.y;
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
			cueBall.sprite.removeFromList();
			saved = null;
			Actor.queueIndex -= 1;
		}
		if (((flags & 0x40) != 0) || ((flags & 0x4000) != 0)) {
			if (difficulty == 1) {
				dragging = true;
			}
			pauseRequested = true;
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
			for (Actor i = first; i != null; i = i.next) {
				if ((i.type == 1) && (!i.paused)) {
					// masks holds four ints per side at side*4; word 0 is the side's target mask,
					// and a side with no unpaused type 1 actor left in its mask is marked done
					// with mask 256.
					if ((masks[((currentSide << 2) + 0)] & 1 << i.typeId) != 0) {
						freeA = 0;
					}
					if ((masks[((1 - currentSide << 2) + 0)] & 1 << i.typeId) != 0) {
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
				cardSprites[levelSelect[currentSide]].dirty = true;
				anims[currentSide].removeFromList();
				nextSide();
				cardSprites[levelSelect[currentSide]].sequence = 0;
				cardSprites[levelSelect[currentSide]].dirty = true;
				anims[currentSide].enqueue();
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
			// Scans actors after the cue ball while typeId <= 15 and picks the lowest visible one,
			// starting from 15; this relies on the list order from the load.
			for (Actor scan = cueBall.next; (scan != null) && (scan.typeId <= 15); scan = scan.next) {
				if ((scan.typeId <= colorMode) && (!scan.hidden)) {
					colorMode = (byte) scan.typeId;
				}
			}
			arrowButtons[currentSide].frame = ((short) colorMode);
			arrowButtons[(1 - currentSide)].frame = ((short) colorMode);
			if (turnOpen) {
				if ((prevMode != colorMode)
						|| (colorMode == 1)) {
					arrowButtons[0].looping = false;
					arrowButtons[currentSide].enqueue();
					arrowButtons[(1 - currentSide)].enqueue();
					arrowButtons[currentSide].dirty = true;
					arrowButtons[(1 - currentSide)].dirty = true;
					masks[((currentSide << 2) + 1)] = (1 << colorMode);
					masks[((1 - currentSide << 2) + 1)] = (1 << colorMode);
				}
			} else if ((prevMode != colorMode)
					|| (colorMode == 1)) {
				masks[((currentSide << 2) + 1)] = (1 << colorMode);
				masks[((1 - currentSide << 2) + 1)] = (1 << colorMode);
			}
		}
		if ((lastPoints[side] == -1)
				&& ((difficulty == 2) || ((flags & 0x2000) != 0))
				&& ((flags & 0x2) == 0) && (pendingCombo > 0)
				&& (turnOpen) && ((flags & 0x10) == 0)
				&& (fadeLevel != 3) && (fadeLevel != 56)) {
			int total = 0;
			comboBonus = -1;
			int msgIndex = 0;
			if (pendingCombo > 1) {
				// The count row and the points row are kept in parallel, e.g. pendingCombo 3 adds
				// 2 to scores[0][3] and 1000 to scores[1][3].
				scores[0][3] += pendingCombo - 1;
				scores[1][3] += (pendingCombo - 1) * 500;
				total += pendingCombo - 1;
				// messages has five slots but at most four are written here.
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
				comboBonus = 0;
			}
			if (comboBonus != -1) {
				showScores = true;
				messageTimer = 0;
				hasMessage = false;
			}
		}
		announcePlayerStatus();
		if (((flags & 0x8000) != 0) || ((flags & 0x1) != 0)
				|| ((!turnOpen) && ((flags & 0x40000) != 0))) {
			turnOpen = false;
			if (difficulty == 1)
				dragging = true;
			pauseRequested = true;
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
					// Each 14-column row uses ints for columns 0..11 and single bytes for 12..13;
					// columns 0..6 and 11 are percentages scaled to 14-bit fixed point, e.g. 50
					// becomes (50<<14)/100 = 8192.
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
		// Slot arrays are reused, so a stored vector is overwritten in place; actionCount is never
		// checked against the 60 slots.
		Object[] slot = actionSlots[actionCount];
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
		return actionCount++;
	}

	public static int enqueue(int v) {
		// Each queued item takes three ints and only the first is set here, so at most six items
		// fit in queueBuf.
		queueBuf[(queueSize * 3 + 0)] = v;
		return queueSize++;
	}

}
