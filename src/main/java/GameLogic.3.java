/*
 * Builds and runs menu screens described by record tables in tileData2. drawSpriteAt reads a
 * screen's first record: a 206 record sets up a plain scrolling list, a 209 record sets up a list
 * bent along an arc, and anything else makes loadLevelObjects place fixed controls from 207
 * records. After that, handleScreenInput advances the animators each frame and
 * startBackgroundThread draws the rows, their text and the scroll arrows. All of these share
 * inherited static state (cursorX2, cursorY, activeFlag, shortGrid, animators, eventCount,
 * delayMs, scrollOffset), so the setup must run before the per-frame calls. The file also parses
 * stage records, sets up cached decoration animators and refreshes the side-button icons.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic extends GameScreen {

/**
 * Only patternid is read. The two list branches differ only in activeFlag and the argument to
 * configure, so a change to one branch normally belongs in both.
 */
static void drawSpriteAt(int _selectid, int patternid, int ox, int oy, int markerNo, int addy) {
	if (tileData2[patternid][0][0] == 206) {
		activeFlag = false;
		cursorX2 = patternid;
		cursorY = 0;
		cursorZ = -1;
		dirty2 = 0;
		frameDelay2 = 3;
		short[] asb = tileData2[patternid][0];
		shortGridTwo = new short[frameDelay2][];
		for (int i = 0; i < frameDelay2; i++) {
			shortGridTwo[i] = tileData2[patternid][dirty2 + i];
		}
		// Field 8 of the list record is the number of visible rows; runTalentPicker stores it
		// again and resets scrolling.
		delayMs = asb[8];
		// Passing true always allocates list-sized arrays, with two extra slots for arrows when
		// the visible rows are fewer than lineBuffer.length.
		configure(true);
		runTalentPicker(delayMs);
		int x1 = 0;
		int y1 = 0;
		short _M = asb[2];
		short _N = asb[3];
		short _W = asb[6];
		short _H = asb[7];
		short x4 = asb[9];
		short y4 = asb[10];
		int N = 0;
		int r2 = 0;
		int i;
		// N ends equal to eventCount, and r2 becomes the list's total height with no gap after the
		// last row, e.g. 4 items, row 20, gap 4: r2 = 4*24 - 4 = 92.
		for (i = 0; i < eventCount; i++) {
			N++;
			r2 += x4 + y4;
		}
		r2 -= y4;
		// Field 11 anchors x at the left edge, the centre or the right edge of the box given by
		// fields 2 and 6.
		switch (asb[11]) {
			case 0:
				x1 = _M;
				break;
			case 1:
				x1 = _M + _W / 2 ;
				break;
			case 2:
				x1 = _M + _W;
				break;
			default:
				break;
		}
		// Field 12 aligns the whole block vertically, e.g. centred with _N 40, _H 160, r2 92: y1 =
		// 40 + 80 - 46 = 74.
		switch (asb[12]) {
			case 0:
				y1 = _N;
				break;
			case 1:
				y1 = _N + _H / 2 - r2 / 2;
				break;
			case 2:
				y1 = _N + _H - r2;
				break;
			default:
				break;
		}
		// Text scripts start after the sprite slots and the two arrow slots, e.g. 5 items with 3
		// visible gives drawFlagU 7: sprites 0–4, arrows 5–6, text 7–11.
		drawFlagU = delayMs < N ? eventCount + 2 : eventCount;
		for (i = 0; i < eventCount; i++) {
			// Items flagged 59 or 62 get sprite style 1; sprites sit half a row below each text
			// line.
			short sVal[] = newSpriteScript(i,
					(itemFlags[i] == 59 || itemFlags[i] == 62) ? 1 : 0,
					x1, y1 + (x4 + y4) * i + x4 / 2);
			shortGrid[i] = sVal;
			playAnimation(i, sVal);
			sVal = newTextScript(drawFlagU + i, 0, _M,
					y1 + (x4 + y4) * i);
			shortGrid[drawFlagU + i] = sVal;
		}
		// The up arrow goes one row step above the first row and the down arrow just below the
		// last visible row.
		if (delayMs < N) {
			i = eventCount;
			short[] sVal = newSpriteScript(i, 2, x1, y1 - (x4 + y4) + x4 / 2);
			shortGrid[i] = sVal;
			playAnimation(i, sVal);
			i++;
			sVal = newSpriteScript(i, 3, x1, y1 + (x4 + y4) * delayMs + x4 / 2);
			shortGrid[i] = sVal;
			playAnimation(i, sVal);
		}
		return;
	} else if (tileData2[patternid][0][0] == 209) {
		activeFlag = true;
		cursorX2 = patternid;
		cursorY = 0;
		cursorZ = -1;
		dirty2 = 0;
		frameDelay2 = 3;
		short[] asb = tileData2[patternid][0];
		shortGridTwo = new short[frameDelay2][];
		for (int i = 0; i < frameDelay2; i++) {
			shortGridTwo[i] = tileData2[patternid][dirty2 + i];
		}
		delayMs = asb[8];

		// With cursorY already 0, configure(false) finds this 209 record and allocates the same
		// list arrays as the 206 branch.
		configure(false);
		runTalentPicker(delayMs);
		int x1 = 0;
		int y1 = 0;
		short _M = asb[2];
		short _N = asb[3];
		short _W = asb[6];
		short _H = asb[7];
		short x4 = asb[9];
		short y4 = asb[10];
		int N = 0;
		int r2 = 0;
		int i;
		for (i = 0; i < eventCount; i++) {
			N++;
			r2 += x4 + y4;
		}
		r2 -= y4;
		switch (asb[11]) {
			case 0:
				x1 = _M;
				break;
			case 1:
				x1 = _M + _W / 2 ;
				break;
			case 2:
				x1 = _M + _W;
				break;
			default:
				break;
		}
		switch (asb[12]) {
			case 0:
				y1 = _N;
				break;
			case 1:
				y1 = _N + _H / 2 - r2 / 2;
				break;
			case 2:
				y1 = _N + _H - r2;
				break;
			default:
				break;
		}
		drawFlagU = delayMs < N ? eventCount + 2 : eventCount;
		for (i = 0; i < eventCount; i++) {
			short sVal[] = newSpriteScript(i,
					(itemFlags[i] == 59 || itemFlags[i] == 62) ? 1 : 0,
					x1, y1 + (x4 + y4) * i + x4 / 2);
			shortGrid[i] = sVal;
			playAnimation(i, sVal);
			sVal = newTextScript(drawFlagU + i, 0, _M,
					y1 + (x4 + y4) * i);
			shortGrid[drawFlagU + i] = sVal;
		}
		if (delayMs < N) {
			i = eventCount;
			short[] sVal = newSpriteScript(i, 2, x1, y1 - (x4 + y4) + x4 / 2);
			shortGrid[i] = sVal;
			playAnimation(i, sVal);
			i++;
			sVal = newSpriteScript(i, 3, x1, y1 + (x4 + y4) * delayMs + x4 / 2);
			shortGrid[i] = sVal;
			playAnimation(i, sVal);
		}
		return;
	}

	// Screens without a list record become fixed controls driven by itemFlags.
	loadLevelObjects(-1, itemFlags, patternid);
	return;

}

/**
 * Sets cursorY to -1, so both per-frame methods take their fixed-control paths. Each 207 record is
 * stored by reference in shortGrid at the slot named by its field 18.
 */
public static void loadLevelObjects(int selectY, int[] ruleState, int patternid) {
	indexOne = -1;
	activeFlag = true;
	cursorX2 = patternid;
	cursorY = -1;
	allocateSpritesFor(ruleState);

	int rr;
	{
		for (int toDebugUse = 0; toDebugUse < tileData2[patternid].length; toDebugUse++) {
			if (tileData2[patternid][toDebugUse][0] == 207) {
				rr = tileData2[patternid][toDebugUse][18];
				shortGrid[rr] = tileData2[patternid][toDebugUse];
				// A field 19 of -2 is passed on as -1; any other value is passed on unchanged as
				// setAnimation's third argument.
				if (shortGrid[rr][19] == -2) {
					setAnimation(rr, shortGrid[rr], -1);
				} else {
					setAnimation(rr, shortGrid[rr], shortGrid[rr][19]);
				}

			}
		}
	}
	// Clearing these marks that no list page is loaded; currentChoice -1 leaves no control
	// highlighted until one is chosen.
	cursorZ = -1;
	dirty2 = -1;
	frameDelay2 = -1;

	currentChoice = -1;

}



/**
 * currentChoice is always 0 here, so scrollOffset stays 0 unless _totalNo is 0 or less, e.g. 0
 * gives scrollOffset 1.
 */
private static void runTalentPicker(int _totalNo) {
	scrollOffset = 0;
	delayMs = _totalNo;
	currentChoice = 0;
	if (0 > eventCount) {
		currentChoice = 0;
	}
	if (currentChoice > delayMs - 1) {
		scrollOffset = currentChoice - (delayMs - 1);
	}
	indexOne = -1;
}




/**
 * For false, the list arrays are built only when the current record is 209; with no list record
 * (cursorY negative), sizing falls back to two grid slots per lineBuffer entry.
 */
private static void configure(boolean type) {
	if (type) {
		// e.g. lineBuffer.length 5 and delayMs 3 give ctlCounts 7 and a shortGrid of 12.
		final int ctlCounts = lineBuffer.length + (delayMs < lineBuffer.length ? 2 : 0);
		animators = new Sprite3[ctlCounts];
		shortGrid = new short[lineBuffer.length + ctlCounts][];
		return;
	} else if (cursorY >= 0) {
		if (tileData2[cursorX2][cursorY][0] == 209) {
			final int ctlCounts = lineBuffer.length + (delayMs < lineBuffer.length ? 2 : 0);
			animators = new Sprite3[ctlCounts];
			shortGrid = new short[lineBuffer.length + ctlCounts][];
		}
		return;
	}

	allocateSpritesFor(lineBuffer);
	return;
}


/**
 * Two grid slots per item (sprite and text) but one animator per item.
 */
private static void allocateSpritesFor(int[] itemflags) {
	final int ctlCounts = itemflags.length;
	shortGrid = new short[ctlCounts + itemflags.length][];
	animators = new Sprite3[ctlCounts];
}


static void setSpriteAttr(int ruleid, int idx, int fieldIndex, int value) {
	// The cast keeps only the low 16 bits, e.g. 70000 is stored as 4464.
	tileData2[ruleid][idx][fieldIndex] = (short) value;
}

static int getSpriteAttr(int ruleid, int idx, int fieldIndex) {
	return (tileData2[ruleid][idx][fieldIndex]);
}




/**
 * Runs once per frame to advance the animators chosen by the same activeFlag and cursorY tests
 * that startBackgroundThread uses, then advances tiltAngle.
 */
public static void handleScreenInput(int keyCode) {
	if (activeFlag) {
		if (cursorY >= 0) {
			if (tileData2[cursorX2][cursorY][0] == 209) {
				int[] items = itemFlags;
				int total = eventCount;
				int visCount = delayMs;
				int startRow = scrollOffset;

				int total_ = total;
				int visCount_ = total_ < visCount ? total_ : visCount;
				int[] itemFlags_ = items;
				int j, _idx;
				for (j = 0; j < visCount_; j++) {
					// Visible rows wrap modulo total, e.g. total 5, scrollOffset 4, 3 visible
					// updates rows 4, 0 and 1.
					_idx = (startRow + j) % total_;
					if (animators[_idx] != null) {
						// Items with bit 31 set take their variant from field 16 of their sprite
						// script.
						if ((itemFlags_[_idx] & 0x80000000) == 0x80000000) {
							animators[_idx].variant = shortGrid[_idx][16];
						}
						// A confirmed row plays its field 7 animation once, then returns to field
						// 6 and clears confirmedIndex.
						if (_idx == confirmedIndex) {
							if (animators[_idx].currentAnim != shortGrid[_idx][7]) {
								animators[_idx].setAnim(shortGrid[_idx][7], 1);
							} else if (animators[_idx].isAnimDone()) {
								animators[_idx].setAnim(shortGrid[_idx][6], 1);
								confirmedIndex = -1;
							}
						}
						animators[_idx].update(Engine.deltaTime);
					}
				}

				// the two scroll arrows sit right after the rows
				if (total_ > visCount_) {
					for (j = total_; j <= total_ + 1; ++j) {
						// For the arrows confirmedIndex stays set after the press animation ends.
						if (j == confirmedIndex) {
							if (animators[j].currentAnim != shortGrid[j][7]) {
								animators[j].setAnim(shortGrid[j][7], 1);
							} else if (animators[j].isAnimDone()) {
								animators[j].setAnim(shortGrid[j][6], 1);
							}
						}
						animators[j].update(Engine.deltaTime);
					}
				}
			}

		} else {
			int total = eventCount;

			int ruleNo_ii;

			for (int ii = 0; ii < total; ii++) {
				ruleNo_ii = -1;

				// Finds the first 207 record whose field 18 names item ii; items without one are
				// skipped entirely.
				for (int jj = 0; jj < tileData2[cursorX2].length; jj++) {
					if (tileData2[cursorX2][jj][0] == 207 && tileData2[cursorX2][jj][18] == ii) {
						ruleNo_ii = jj;
						break;
					}
				}


				if (ruleNo_ii >= 0) {
					// confirmedIndex is kept only while screenState is 16 or lastKeyCode2 is 38.
					if (ii == confirmedIndex && screenState != 16 && lastKeyCode2 != 38) {
						confirmedIndex = -1;
					}
					// The current choice plays field 7, then repeats field 6 field-19 times unless
					// field 19 is -2; every other control loops field 6.
					if (ii == currentChoice) {
						if (animators[ii].currentAnim != tileData2[cursorX2][ruleNo_ii][7]) {
							animators[ii].setAnim(tileData2[cursorX2][ruleNo_ii][7], 1);
						} else {
							if (animators[ii].isAnimDone()
									&& tileData2[cursorX2][ruleNo_ii][19] != -2) {
								animators[ii].setAnim(tileData2[cursorX2][ruleNo_ii][6], tileData2[cursorX2][ruleNo_ii][19]);
							}
						}
					}

					else
					 {
						animators[ii].setAnim(tileData2[cursorX2][ruleNo_ii][6], -1);
					}

					// Items with bit 31 set are not advanced, which holds them on their current
					// frame.
					if ((itemFlags[ii] & 0x80000000) == 0x00000000) {
						animators[ii].update(Engine.deltaTime);
					}
				}

			}
			// Decoration animators built by updateHaptics advance here even though no control owns
			// them.
			if (cachedAnimators != null) {
				for (int ii = 0; ii < cachedAnimators.length; ii++) {
					if (cachedAnimators[ii] != null) {
						cachedAnimators[ii].update(Engine.deltaTime);
					}
				}
			}

		}

	} else {
		int[] items = itemFlags;
		int total = eventCount;
		int visCount = delayMs;
		int startRow = scrollOffset;

		int total_ = total;
		int visCount_ = total_ < visCount ? total_ : visCount;
		int[] itemFlags_ = items;
		int j, _idx;
		for (j = 0; j < visCount_; j++) {
			_idx = (startRow + j) % total_;
			if (animators[_idx] != null) {
				if ((itemFlags_[_idx] & 0x80000000) == 0x80000000) {
					animators[_idx].variant = shortGrid[_idx][16];
				}

				if (_idx == confirmedIndex) {
					if (animators[_idx].currentAnim != shortGrid[_idx][7]) {
						animators[_idx].setAnim(shortGrid[_idx][7], 1);
					} else if (animators[_idx].isAnimDone()) {
						animators[_idx].setAnim(shortGrid[_idx][6], 1);
						confirmedIndex = -1;
					}
				}
				animators[_idx].update(Engine.deltaTime);
			}
		}

		if (total_ > visCount_) {
			for (j = total_; j <= total_ + 1; ++j) {
				if (j == confirmedIndex) {
					if (animators[j].currentAnim != shortGrid[j][7]) {
						animators[j].setAnim(shortGrid[j][7], 1);
					} else if (animators[j].isAnimDone()) {
						animators[j].setAnim(shortGrid[j][6], 1);
					}
				}

				animators[j].update(Engine.deltaTime);
			}
		}
	}

	// Keeps tiltAngle in (0, 2000] for positive values, e.g. 1990 plus 30 gives 20.
	tiltAngle += Engine.deltaTime;

	while (tiltAngle > 2000) {

		tiltAngle -= 2000;
	}
}

/**
 * Draws the current screen, choosing its layout with the same activeFlag and cursorY tests as
 * handleScreenInput.
 */
static void startBackgroundThread()
{
	if ( activeFlag) {
		if (cursorY >= 0) {
			if (tileData2[cursorX2][cursorY][0] == 209) {
				int[] items = itemFlags;
				int m = cursorX2;
				int ruleid = cursorY;
				int total = eventCount;
				int startRow = scrollOffset;
				int visCount = delayMs;

				short sVal = tileData2[m][ruleid][9];
				short offsetTop = tileData2[m][ruleid][10];

				int total_ = total;
				int visCount_ = visCount;
				int startRow_ = startRow;
				int ruleid_ = ruleid;
				int m_ = m;
				int[] items_ = items;

				// One row step is row height (field 9) plus gap (field 10).
				int elementHeight = sVal + offsetTop;
				int temp_i;
				temp_i = total_ < visCount_ ? total_ : visCount_;

				// rows are bent along an arc between the start and end angles
				int degree = tileData2[m_][ruleid_][15];

				int sinvalue = Engine.sinFixed(degree);

				// Half of field 7 serves as the arc radius; fields 15 and 16 set the start and end
				// angles.
				int elementWidth = tileData2[m_][ruleid_][7] >> 1;

				int mm = 0;
				int x, y;
				int dx, dy;

				dx = elementWidth * Engine.cosFixed(Engine.fullTurn - sinvalue);

				degree = tileData2[m_][ruleid_][16];

				sinvalue = Engine.sinFixed(degree);

				dy = elementWidth * Engine.cosFixed(Engine.fullTurn - sinvalue);

				// Adding 8192 and shifting by 14 rounds a 14-bit fixed-point value to an integer;
				// z is half of the rounded radius.
				y = Engine.sqrtFixed((elementWidth * elementWidth) << 14) + 8192;
				int z = y >> 14;
				z = z >> 1;

				x = -dx;
				y = -dy - x;
				// The step spreads the rows evenly from the start angle to the end angle; one row
				// divides by 1 to avoid zero.
				y /= 1 < temp_i ? temp_i - 1 : 1;

				int k = tileData2[m_][ruleid_][17];

				int index;
				for (int j = 0; j < temp_i; j++)
				{
					int tmpV;
					index = (startRow_ + j) % total_;
					// Every row gets the same upward shift of scrollOffset row steps, since row
					// positions already include their index.
					tmpV = (-(startRow_ * elementHeight));

					// mm follows sqrt(r² − x²) for the current x, rounded; field 17 equal to 1
					// mirrors the arc, and z recentres it.
					mm = Engine.sqrtFixed((elementWidth * elementWidth << 14) - (int) ((((long) x * x) + 8192) >> 14)) + 8192;
					mm = (mm >> 14);
					if (k == 1) {
						mm = -mm + z;
					} else {
						mm = mm - z;
					}
					updateEventState(shortGrid[index], mm, tmpV);
					// Text for row indexOne is not drawn; setup resets indexOne to -1 so all text
					// shows.
					if (indexOne != index) {
						playScript(items_[index] & 0x0fffffff, shortGrid[index + drawFlagU], mm, tmpV);
					}
					x += y;
				}


				if (total_ > visCount_) {
					// Unless wrapAround is set, the up arrow hides at the top and the down arrow
					// at the bottom, e.g. 5 items with 3 visible hides it at offset 2.
					if (wrapAround || scrollOffset != 0) {
						updateEventState(shortGrid[total_], 0, 0);
					}
					if (wrapAround || scrollOffset != eventCount - delayMs) {
						updateEventState(shortGrid[total_ + 1], 0, 0);
					}
				}
			}
			return;
		}

		// Fixed controls: sprite at grid slot 2i, text at 2i+1, overrides read from record 2i+1.
		// visCount holds currentChoice here.
		int[] items = itemFlags;
		int m = cursorX2;
		int startRow = currentChoice;
		int total = eventCount;
		int visCount = startRow;

		for (int i = 0; i < total; i++) {
			int idx = i << 1;
			int di = idx + 1;
			if (shortGrid[idx] != null) {
				short scaleX = -1;
				short offsetX;
				int si = (i << 1) + 1;
				// Selected items use fields 10 and 15, flagged items fields 11 and 16, others only
				// the text override in field 14.
				if (visCount == i) {
					scaleX = tileData2[m][si][10];
					offsetX = tileData2[m][si][15];
				} else if ((items[i] & 0x80000000) == 0x80000000) {
					scaleX = tileData2[m][si][11];
					offsetX = tileData2[m][si][16];
				} else {
					offsetX = tileData2[m][si][14];
				}

				// shortGrid can hold references to tileData2 rows, so the overrides are applied to
				// copies to keep the tables unchanged.
				short[] a = new short[shortGrid[idx].length];
				for (int k = 0; k < shortGrid[idx].length; ++k) {
					a[k] = shortGrid[idx][k];
				}
				if (scaleX > -1) {
					a[8] = scaleX;
				}
				playSprite(m, a, 0, 0, true);

				if (selectedItem != i) {
					short[] b = new short[shortGrid[di].length];
					for (int k = 0; k < shortGrid[di].length; ++k) {
						b[k] = shortGrid[di][k];
					}
					if (offsetX > -1) {
						b[10] = offsetX;
					}
					// Masking with 0x0fffffff removes the top four flag bits, including bit 31,
					// before the value is passed as a script id.
					playScript(items[i] & 0x0fffffff, b, 0, 0);
				}
			}
		}
		return;

	} else {
		// Plain list: like the arc layout, but with no horizontal offset.
		int[] items = itemFlags;
		int m = cursorX2;
		int ruleid = cursorY;
		int total = eventCount;
		int startRow = scrollOffset;
		int visCount = delayMs;

		short sVal = tileData2[m][ruleid][9];
		short offsetTop = tileData2[m][ruleid][10];

		int elementHeight = sVal + offsetTop;
		int temp_i;
		temp_i = total < visCount ? total : visCount;

		int index;
		for (int j = 0; j < temp_i; j++)
		{
			int tmpV;
			index = (startRow + j) % total;
			tmpV = (-(startRow * elementHeight));
			updateEventState(shortGrid[index], 0, tmpV);
			if (indexOne != index) {
				playScript(items[index] & 0x0fffffff, shortGrid[index + drawFlagU], 0, tmpV);
			}
		}

		if (total > visCount) {
			if (wrapAround || scrollOffset != 0) {
				updateEventState(shortGrid[total], 0, 0);
			}
			if (wrapAround || scrollOffset != eventCount - delayMs) {
				updateEventState(shortGrid[total + 1], 0, 0);
			}
		}
	}
}


/**
 * Gives each 205 record with a negative field 6 the next cache slot in field 17. resetState must
 * run first, since it creates the 50-slot array and zeroes the counter.
 */
public static void updateHaptics(int index) {
	final short[][] spBuffer = tileData2[index];
	byte num = 0;

	for (int ii = 0; ii < spBuffer.length; ii++) {
		if (spBuffer[ii][0] == 205 && spBuffer[ii][6] < 0) {
			spBuffer[ii][17] = (short) cacheCounter;
			cacheCounter++;
			num++;
		}
	}

	if (num > 0) {
		for (int ii = 0; ii < spBuffer.length; ii++) {
			// This rebuilds every numbered record in the table, including ones numbered by earlier
			// calls.
			if (spBuffer[ii][0] == 205 && spBuffer[ii][17] >= 0) {
				int i = spBuffer[ii][17];

				cachedAnimators[i] = new Sprite3(sprites[spBuffer[ii][5]], spBuffer[ii][2], spBuffer[ii][3]);

				// A field 6 of -1 loops the animation; other negative values play it once.
				if (spBuffer[ii][6] == -1) {
					cachedAnimators[i].setAnim(spBuffer[ii][7],  -1);
				} else {
					cachedAnimators[i].setAnim(spBuffer[ii][7],  1);
				}

			}
		}
	}
}

public static void resetState() {
	cacheTotal = 0;
	cacheCounter = 0;

	cachedAnimators = new Sprite3[50];
}

static void resetClip(Graphics g) {
	// Resets the clip to the full 320×240 area.
	g.setClip(0, 0, 320, 240);
}


static void loadStageData(int levelIndex) {

	stageId = levelIndex;
	// A level index of -1 only records that no stage is loaded.
	if ( levelIndex == -1) {
		return;
	}

	Engine.loadData("/12");
	final byte[] arrFiles = Engine.readData(levelIndex);

	// first pass counts the records, second pass parses them
	int stackPtr = 0;
	int size = 0;
	int stamp = 0;
	bonusTable2 = null;
	while (stackPtr < arrFiles.length - 1) {
		size++;
		stamp = arrFiles[stackPtr++] & 255;
		switch (stamp) {
			case 1:
				stackPtr += 3;
				break;
			case 2:
				stackPtr += 3;
				break;
			case 3:
				stackPtr += 7;
				break;
		}
	}
	bonusTable2 = new int[size][];
	stackPtr = 0;
	int idx = 0;
	size = arrFiles.length - 1;
	while (stackPtr < size) {
		stamp = arrFiles[stackPtr++] & 255;
		switch (stamp) {
		case 1:
			bonusTable2[idx] = new int[4];
			bonusTable2[idx][0] = stamp;
			bonusTable2[idx][1] = arrFiles[stackPtr++] & 255;
			bonusTable2[idx][2] = arrFiles[stackPtr++] & 255;
			bonusTable2[idx][3] = arrFiles[stackPtr++] & 255;
			break;
		case 2:
			bonusTable2[idx] = new int[3];
			bonusTable2[idx][0] = stamp;
			bonusTable2[idx][1] = arrFiles[stackPtr++] & 255;
			bonusTable2[idx][2] = Engine.readShort(arrFiles , stackPtr);
			stackPtr += 2;
			break;
		case 0x03:
			bonusTable2[idx] = new int[7];
			bonusTable2[idx][0] = stamp;
			// Only this field keeps its sign; all others are read unsigned.
			bonusTable2[idx][1] = arrFiles[stackPtr++];
			bonusTable2[idx][2] = arrFiles[stackPtr++] & 255;
			bonusTable2[idx][3] = arrFiles[stackPtr++] & 255;
			bonusTable2[idx][4] = arrFiles[stackPtr++] & 255;
			bonusTable2[idx][5] = arrFiles[stackPtr++] & 255;
			bonusTable2[idx][6] = Engine.readShort(arrFiles , stackPtr);
			stackPtr += 2;
			break;
		default:
			break;
		}
		// Unknown types leave a null entry but still use an index, keeping both passes aligned.
		idx++;
	}
	Engine.finishLoad();

}




/**
 * Chooses the two side icons from the fields matching menuState and writes them into records 1 and
 * 2 of table 16.
 */
static void updateSideButtons() {

	buttonDown = false;

	short sideP1;
	short sideP2;
	if (menuState == 0) {

		sideP1 = mapIconId(lastMenuState);
		sideP2 = mapIconId(columnIndex);
	} else if ( menuState == 3) {

		sideP1 = mapIconId(menuCursorB);
		sideP2 = mapIconId(cursorRow);
	} else {
		sideP1 = mapIconId(costAmount);
		sideP2 = mapIconId(costIndex);
	}
	setSpriteAttr(16, 0, 5, 0);
	setSpriteAttr(16, 1, 5, sideP1);
	setSpriteAttr(16, 2, 5, sideP2);

	// Missing icon sprites are created between loadData and finishLoad, the same pairing
	// loadStageData uses.
	Engine.loadData("/7");
	if ( sprites[sideP1] == null) {
		sprites[sideP1] = createSprite(sideP1, 1, true, true);
		}
	if ( sprites[sideP2] == null) {
		sprites[sideP2] = createSprite(sideP2, 1, true, true);
		}
	Engine.finishLoad();

	// Clears the menu texts and tab indices before countPositiveFlags runs.
	menuTitle = "";
	menuTagline = "";
	infoTabIndex = 0;
	taglineBarIndex = 0;
	countPositiveFlags();

}

}
