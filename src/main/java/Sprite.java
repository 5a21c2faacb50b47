/*
 * Animated sprites and a static three-layer display list are kept here, each layer a singly linked
 * list through next, sorted by ascending priority. Each frame drawAll walks layers 0 to 2. With a
 * null Graphics it only advances animations; with a Graphics it works out a per-kind value and
 * calls draw. draw dispatches on kind to a purpose-built routine or, by default, to drawParts,
 * which builds the frame from sprite-sheet parts. drawTrajectory and drawPrompt share static aim
 * and hit fields, and recompute them only while trajectoryDirty is set. loadShape fills the
 * colour-run patterns that drawAngled passes to drawPatternLine.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite 
{
	/**
	 * Link to the next sprite in the same layer list, null at the tail; only insertSorted and
	 * removeFromLayers change it.
	 */
	private  Sprite      next;
	
	/**
	 * Ordering key within a layer; assigning it directly does not reorder the list, setPriority
	 * does.
	 */
	public  int         priority;
	/**
	 * Index 0 to 2 into layerHeads, read by register and isRegistered; unregister searches every
	 * layer instead.
	 */
	public  int         layer;
	public  SpriteSheet        animDef;
	/**
	 * Selects the draw routine in draw and drawAll; loadSprite sets it to the sheet id and -1
	 * draws nothing.
	 */
	public  int         kind;
	public  int         posX;
	public  int         posY;
	public  Image[]     image;
	/**
	 * Counts advanceFrame calls since the frame last changed, compared against frameDelay.
	 */
	public  byte        tick;
	public  int         sequence;
	/**
	 * -1 means no switch is queued; several draw kinds reuse this field as an extra argument, such
	 * as drawButton's fill colour.
	 */
	public  int         pendingSequence = -1;
	/**
	 * Frame index within the current sequence; special kinds reuse it as a number, such as a badge
	 * digit, bar width or gauge height.
	 */
	public  short       frame;
	/**
	 * Bit 0 mirrors the whole sprite horizontally and bit 1 vertically, as drawParts applies them.
	 */
	public  byte        flags;
	/**
	 * Reloaded by every advanceFrame call from the low 7 bits of the current frame's size entry.
	 */
	public  byte        frameDelay = 1;
	/**
	 * When false, advanceFrame holds the last frame instead of looping; draw routines also read it
	 * as an on/off state.
	 */
	public  boolean     active = true;
	public  boolean     persistent;
	public  boolean     redraw;
	
	
	public  static int[][]  shapeDataAlt  = new int[10][];
	public  static int[][]  shapeData  = new int[10][];
	/**
	 * A single run of 177 pixels in colour 0, so with once set drawPatternLine draws at most 177
	 * pixels of black.
	 */
	public  static int[]   baseShape   = {177, 0};
	
	public  static int                fullAlpha      = 255;
	/**
	 * Heads of the three layer lists, drawn in index order so later layers cover earlier ones.
	 */
	public  static Sprite[]      layerHeads     = new Sprite[3];
	public  static int                countdown;
	public  static int                animationCounter;
	public  static int                panelSeed;
	public  static int[]              badgeImages;
	public  static byte[]             shapeTable;
	public  static int                shadowColor;
	public  static int[]              lineColors;
	public  static int                markerColor;
	public  static int                markerSize;
	/**
	 * drawTrajectory recomputes the aim, hit and launch points only while this is set, then clears
	 * it.
	 */
	public  static boolean            trajectoryDirty;
	public  static boolean            trajectoryHit;
	public  static Actor              hitUnit;
	public  static int                hitX;
	public  static int                hitY;
	public  static int                aimX;
	public  static int                aimY;
	public  static int                launchX;
	public  static int                launchY;
	
	public Sprite()
	{
	}

	public Sprite(int animId, int imageId)
	{
		// Loads the animation and image with no shape and releases the resources straight after.
		loadSprite(animId, imageId, -1, 0, true, 0);
	}

	public Sprite(int animId, int imageId, int shapeId, int extra, boolean release, int sequence)
	{
		loadSprite(animId, imageId, shapeId, extra, release, sequence);
	}
	
	// -99 leaves the corresponding field unchanged
	public final void configure(int newKind, int newX, int newY, int newFrame, int newSequence, int newPending, int newPriority, int newLayer, boolean newPersistent)
	{
		// Position and the persistent flag have no -99 escape and are always overwritten; kind and
		// frame pass through a short cast.
		if (newKind != -99)
			kind = (short)newKind;
		posX = newX;
		posY = newY;
		if (newFrame != -99)
			frame = (short)newFrame;
		if (newSequence != -99)
			sequence = newSequence;
		if (newPending != -99)
			pendingSequence = newPending;
		if (newPriority != -99)
			priority = newPriority;
		if (newLayer != -99)
			layer = newLayer;
		persistent = newPersistent;
	}

	public final void loadSprite(int animId, int imageId, int shapeId, int extra, boolean release, int sequence)
	{
		// All needed ids are requested before one loadResources call, and the sheet and image are
		// read only after it.
		if (animId != -1)
			GameAssets.requestResource(animId);
		if (imageId != -1)
			GameAssets.requestResource(imageId);
		if (shapeId != -1)
			GameAssets.requestResource(shapeId);
		GameAssets.loadResources(-1);
		animDef = SpriteSheet.load(GameAssets.getData(animId));
		kind = animDef.sheetId;
		if (imageId != -1)
		{
			// The array is made once and reused, and only slot 0 is filled.
			if (image == null)
				image = new Image[1];
			image[0] = GameAssets.getImage(imageId);
		}
		// Releasing happens only after the data has been copied into animDef and image, in reverse
		// request order, followed by another loadResources call.
		if (release)
		{
			if (shapeId != -1)
				GameAssets.releaseResource(shapeId);
			if (imageId != -1)
				GameAssets.releaseResource(imageId);
			if (animId != -1)
				GameAssets.releaseResource(animId);
			GameAssets.loadResources(-1);
		}
	}

	public  final void advanceFrame()
	{
		// A queued sequence wins over normal stepping: it switches on the next call, restarting at
		// frame 0 with tick 0.
		tick++;
		if (pendingSequence != -1)
		{
			sequence = pendingSequence;
			frame = 0;
			tick = 0;
			pendingSequence = -1;
		}
		else if (tick >= frameDelay)
		{
			tick = 0;
			frame++;
			// animData[sequence][0] is the frame count; for example, with 4 frames, frame 4 wraps
			// to 0 when active or drops back to 3 when not.
			if (frame >= (SpriteSheet.instances[animDef.sheetId].animData[sequence][0] & 0xff))
			{
				if (active)
					frame = 0;
				else
					frame--;
			}
		}
		// The delay for the new frame comes from frameSizes at twice its frame index; with the
		// initial delay 1, the first call already advances, and a delay of 3 advances every third
		// call.
		frameDelay = (byte)(SpriteSheet.instances[animDef.sheetId].frameSizes[(SpriteSheet.instances[animDef.sheetId].animData[sequence][1 + frame] & 0xff) << 1] & 127);
	}
	
	public final void setSequence(int newSeq)
	{
		// Unlike pendingSequence, this switches at once, drops any queued switch and re-enables
		// looping.
		sequence = (short)newSeq;
		frame = 0;
		tick = 0;
		pendingSequence = -1;
		active = true;
	}
	
	public final void setFrame(int newFrame)
	{
		frame = (short)newFrame;
	}
	
	public final void setPosition(int x, int y)
	{
		posX = (short)x;
		posY = (short)y;
	}
	
	public final boolean isRegistered()
	{
		// Only the sprite's own layer is searched.
		return isInLayer(this, layer);
	}
	
	public final void register()
	{
		// Does nothing if the sprite is already in that layer's list.
		insertSorted(this, layer);
	}
	
	public final int unregister()
	{
		// Returns the layer it was removed from, or -1 if it was in none.
		return removeFromLayers(this);
	}
	
	public final void setFlag(boolean enable, byte flag)
	{
		// The flag is a bit mask, so setFlag(true, 1) turns on horizontal mirroring without
		// touching bit 1.
		if (enable)
			flags |= flag;
		else
			flags &= ~flag;
	}
	
	public final void setPriority(int priority)
	{
		// The list is ordered only at insertion, so the sprite must be taken out and re-inserted
		// for the new priority to take effect.
		unregister();
		this.priority = priority;
		register();
	}
	
	public final boolean isLastFrame()
	{
		// True on the final frame; for example, with 4 frames that is frame 3.
		if (frame == (SpriteSheet.instances[animDef.sheetId].animData[sequence][0] & 0xff) - 1)
			return true;
		return false;
	}
	
	// Keeps the sprite on its current frame: advanceFrame no longer loops an inactive sprite.
	public final void finish()
	{
		active = false;
	}
	
	public  final void drawBadge(int value, int x, int y, Graphics g)
	{
		// The badge is clipped to its 20 by 20 box, but the active ring is drawn outside it, so
		// the clip is widened to the whole screen first.
		g.setClip(x, y, 20, 20);
		if (active)
		{
			// Marking redraw keeps a persistent badge repainting each persistent pass while it
			// blinks.
			redraw = true;
			// Red is faded by 16 steps of the blink counter; for example, blinkTick 5 gives
			// brightness 255 - 80 = 175.
			int c = GameAssets.scaleColor(16711680, 0xff - ((GameAssets.blinkTick & 0xF) * 16));
			g.setClip(0, 0, 240, 320);
			g.setColor(c);
			g.drawArc(x - 1, y - 1, 21, 21, 0, 360);
			g.drawArc(x, y, 19, 19, 0, 360);
			GameAssets.drawStyledText(g, Integer.toString(frame), x + 10 - 2, y + 7, 0);
		}
		else
			// The badge shows ball `frame` (a side's group, the 8 once the group is down) by the
			// ball's image: the image id of its slot-table record, as loadRenderTables reads it.
			g.drawImage(GameAssets.getImage(GameAssets.readInt(GameAssets.slotTable, 9 * frame + 4)), x, y, 20);
	}
	
	public  final void drawLetterbox(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		// Black bands cover rows 0 to 91 and 227 to 319, leaving a 135-row band from 92 to 226.
		g.fillRect(0, 0, 240, 92);
		g.fillRect(0, 227, 240, 93);
	}
	
	public  final void drawCloud(int value, int x, int y, Graphics g)
	{
		g.setColor(16777215);
		g.setClip(0, 0, 240, 320);
		if (sequence == 0)
		{
			// cases fall through so that larger values draw more bubbles
			switch (value)
			{
			case 3:
			case 2:
				// Values above 3 match no case and draw no bubbles.
				g.fillArc(x - 50, y - 10, 55, 40, 0, 360);
			case 1:
				g.fillArc(x - 5, y + 25, 10, 8, 0, 360);
			case 0:
				g.fillArc(x + 10, y + 30, 5, 4, 0, 360);
				break;
			}
		}
		else if (sequence == 1)
		{
			g.setColor(16777215);
			g.fillArc(x - 50, y - 10, 55, 40, 0, 360);
			g.fillArc(x - 5, y + 25, 10, 8, 0, 360);
			g.fillArc(x + 10, y + 30, 5, 4, 0, 360);
			g.setColor(0);
			// drawAll passes an ever-rising counter as value, so the dots cycle from one to three;
			// for example, value 5 gives 5 % 3 = 2, so three dots 8 pixels apart.
			for (int n = 0; n <= value % 3; n++)
				g.fillArc((x - 31) + (n << 3), y + 10, 4, 4, 0, 360);
		}
		else if (sequence == 2)
		{
			g.setColor(16777215);
			g.fillArc(x - 50, y - 10, 55, 40, 0, 360);
			g.fillArc(x - 5, y + 25, 10, 8, 0, 360);
			g.fillArc(x + 10, y + 30, 5, 4, 0, 360);
			g.setColor(16777215);
			// The image is drawn inside the same three-bubble outline as sequence 1.
			g.drawImage(GameAssets.getImage(64), x - 30, y - 5, 20);
		}
	}
	
	public static final void drawPanel(int value, int x, int y, Graphics g)
	{
		g.setClip(x, y, 200, 134);
		g.setColor(2293868);
		g.fillRoundRect(x, y, 200, 134, 12, 12);
		// The 240x320 version drew its image 63 here; in this program id 63 is the string table
		// of the character selector that shows this panel (GameAssets.setupCardScreen).
		GameAssets.clipRect[0] = (x + 145) - 5;
		// The framed rectangle is stored in GameAssets.clipRect, where draw kind 82 later reads it
		// to place its image strips, so the panel must be drawn first.
		GameAssets.clipRect[1] = y + 9;
		GameAssets.clipRect[2] = 55;
		GameAssets.clipRect[3] = 72;
		g.setColor(0);
		g.fillRect(GameAssets.clipRect[0] - 2, GameAssets.clipRect[1] - 2, GameAssets.clipRect[2] + 4, GameAssets.clipRect[3] + 4);
		g.setColor(16777215);
		g.fillRect(GameAssets.clipRect[0], GameAssets.clipRect[1], GameAssets.clipRect[2], GameAssets.clipRect[3]);
		g.setColor(16777215);
		// The striped strip sits at absolute x 165, not relative to x: 16 bars at n = 2, 5, ...,
		// 47.
		g.fillRect(165, y + 110, 50, 18);
		g.setColor(0);
		for (int n = 2; n < 48; n += 3)
		{
			// Bars after the first few are thinned pseudo-randomly from panelSeed, so the
			// same seed always gives the same pattern.
			if (n > 7 && (16744447 / (n + panelSeed) & 1) != 0)
				g.fillRect(165 + n, (y + 110) + 1, 1, 16);
			else
				g.fillRect(165 + n, (y + 110) + 1, 2, 16);
		}
	}
	
	public  final void drawGauge(int value, int x, int y, Graphics g)
	{
		// value is the fill height from 0 to 205; for example, 102 becomes 103, so the clip shows
		// only the bottom 102 rows of image 114.
		value = 205 - value;
		g.setClip(x, y + value, 9, 205 - value);
		g.drawImage(GameAssets.getImage(114), x, y, 20);
	}
	
	public  final void drawAngled(int value, int x, int y, Graphics g)
	{
		int cond3 = 0;
		int cond1 = 0;
		int x5 = 0;
		int y5 = 0;
		int x3 = 0;
		int y3 = 0;
		int x4 = 0;
		int y4 = 0;
		int cond2 = 0;
		// The thresholds treat value as an angle in 256 steps per turn and pick per-sector offsets
		// for the parallel lines that thicken the stroke.
		if (value < 10 || value > 245)
		{
			y5 = 1;
			x3 = 0;
			y3 = -1;
			x4 = 0;
			y4 = 2;
		}
		else if (value < 52)
		{
			cond2 = 1;
			y5 = 1;
			cond3 = 1;
			x5 = 1;
			x3 = 0;
			y3 = -1;
			x4 = 2;
			y4 = 1;
		}
		else if (value < 74)
		{
			x5 = 1;
			x3 = -1;
			y3 = 0;
			x4 = 2;
			y4 = 0;
		}
		else if (value < 117)
		{
			cond2 = 1;
			x5 = 1;
			cond1 = -1;
			y5 = cond1;
			x3 = -1;
			y3 = 0;
			x4 = 1;
			y4 = -2;
		}
		else if (value < 138)
		{
			y5 = -1;
			x3 = 0;
			y3 = 1;
			x4 = 0;
			y4 = -2;
		}
		else if (value < 181)
		{
			cond2 = 1;
			x5 = -1;
			y5 = -1;
			cond3 = -1;
			x3 = 0;
			y3 = 1;
			x4 = -2;
			y4 = -1;
		}
		else if (value < 202)
		{
			x5 = -1;
			x3 = 1;
			y3 = 0;
			x4 = -2;
			y4 = 0;
		}
		else
		{
			cond2 = 1;
			x5 = -1;
			cond1 = 1;
			y5 = cond1;
			x3 = 1;
			y3 = 0;
			x4 = -1;
			y4 = 2;
		}
		int n = 0;
		// Angles 1 to 127 and exactly 0 or 128 add the offsets; all other angles subtract them,
		// mirroring the thickening to the other side.
		if (value > 0 && value < 128)
		{
			n = 1;
		}
		else if (value == 0 || value == 128)
		{
			n = 2;
		}
		// Adding 128 turns the angle by half a circle, so the line runs opposite to the aim
		// direction.
		value += 128;
		// 14-bit fixed-point trigonometry, line length 177
		int x1 = (177 * GameAssets.cosLookup(value)) >> 14;
		int y1 = (177 * GameAssets.sinLookup(value)) >> 14;
		x1 += x;
		// Screen y grows downward, so the sine term is subtracted.
		y1 = y - y1;
		g.setClip(0, 0, 240, 320);
		if (n == 1)
		{
			// The two black baseShape lines are drawn first and the coloured ones on top, with the
			// centre line last. The shape for the selected slot must already be loaded by
			// loadShape.
			drawPatternLine(g, x + x3, y + y3, x1 + x3, y1 + y3, baseShape, true);
			drawPatternLine(g, x + x4, y + y4, x1 + x4, y1 + y4, baseShape, true);
			drawPatternLine(g, x + x5, y + y5, x1 + x5, y1 + y5, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
			if (cond2 != 0)
				drawPatternLine(g, x + cond3, y + cond1, x1 + cond3, y1 + cond1, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
			drawPatternLine(g, x, y, x1, y1, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
		}
		else if (n == 2)
		{
			drawPatternLine(g, x + x3, y + y3, x1 + x3, y1 + y3, baseShape, true);
			drawPatternLine(g, x + x4, y + y4, x1 + x4, y1 + y4, baseShape, true);
			drawPatternLine(g, x + x5, y + y5, x1 + x5, y1 + y5, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
			if (cond2 != 0)
				drawPatternLine(g, x + cond3, y + cond1, x1 + cond3, y1 + cond1, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
			drawPatternLine(g, x, y, x1, y1, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
		}
		else
		{
			drawPatternLine(g, x - x3, y - y3, x1 - x3, y1 - y3, baseShape, true);
			drawPatternLine(g, x - x4, y - y4, x1 - x4, y1 - y4, baseShape, true);
			drawPatternLine(g, x - x5, y - y5, x1 - x5, y1 - y5, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
			if (cond2 != 0)
				drawPatternLine(g, x - cond3, y - cond1, x1 - cond3, y1 - cond1, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
			drawPatternLine(g, x, y, x1, y1, shapeData[GameAssets.selectedSlots[GameAssets.currentSide]], true);
		}
	}
	
	// Draws the line from (x1, y1) to (x2, y2) one pixel at a time in runs of (length, colour)
	// pairs taken from pattern; once stops the line at the end of the pattern, otherwise the
	// pattern repeats.
	public static final void drawPatternLine(Graphics g, int x1, int y1, int x2, int y2, int[] pattern, boolean once)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		// steps is the longer axis length, so every pixel moves at most one along each axis; for
		// example, (0,0) to (4,2) plots y = 0, 0, 1, 1, 2.
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		int run = 0;
		int left = pattern[0];
		for (int i = 0; i <= steps; i++)
		{
			// Runs of length zero are skipped here, and pattern must hold whole (length, colour)
			// pairs.
			while (left <= 0)
			{
				run += 2;
				if (run >= pattern.length)
				{
					if (once)
						return;
					run = 0;
				}
				left = pattern[run];
			}
			g.setColor(pattern[run + 1]);
			if (steps == 0)
				g.fillRect(x1, y1, 1, 1);
			else
				g.fillRect(x1 + dx * i / steps, y1 + dy * i / steps, 1, 1);
			left--;
		}
	}
	
	public  final void drawLabel(int value, int x, int y, Graphics g)
	{
		String str = "";
		// A null or empty text for this sequence draws nothing; frame is passed as the style
		// argument and pendingSequence 1 selects centring.
		if (GameAssets.labelTexts[sequence] != null && GameAssets.labelTexts[sequence].length() > 0)
		{
			str = str + GameAssets.labelTexts[sequence];
			if (pendingSequence == 1)
				GameAssets.drawCentered(g, str, x, y, frame);
			else
				GameAssets.drawStyledText(g, str, x, y, frame);
		}
	}
	
	public  final void drawText(int value, int x, int y, Graphics g)
	{
		if (GameAssets.labelTexts[sequence] != null && GameAssets.labelTexts[sequence].length() > 0)
			TextUtil.drawWrapped(g, GameAssets.labelTexts[sequence], x, y, frame, pendingSequence, 4);
	}
	
	public  static final void drawOverlay(int value, int x, int y, Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		GameAssets.drawResultPanel(g, x, y);
	}
	
	public  final void drawBar(int value, int x, int y, Graphics g)
	{
		// frame is used as the width and sequence as the height, both for the clip and the frame.
		g.setClip(x, y, frame, sequence);
		GameAssets.fillFrame(g, x, y, frame, sequence, 0);
	}
	
	public  final void drawFilled(int value, int x, int y, Graphics g)
	{
		g.setClip(x, y, frame, sequence);
		if (active)
			GameAssets.fillFrame(g, 0, y, 240, sequence, 0);
		else
			GameAssets.fillRoundFrame(g, x, y, frame, sequence, 16777215, 0);
	}
	
	public  final void drawButton(Graphics g)
	{
		g.setClip(posX, (posY - 1) + 0, 15, 11);
		// pendingSequence holds the button's fill colour.
		g.setColor(pendingSequence);
		g.fillRect(posX, (posY - 1) + 0, 14, 10);
		g.setColor(3355545);
		g.drawRect(posX, (posY - 1) + 0, 14, 10);
		// Frame 1 makes the arrows blink between grey and red as bit 2 of blinkTick flips;
		// otherwise they keep the grey from the outline.
		if (frame == 1)
		{
			if ((GameAssets.blinkTick & 4) != 0)
				g.setColor(3355545);
			else
				g.setColor(16711680);
		}
		drawArrows(g, posX, (posY - 1) + 0);
		if (active)
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(16777215);
			g.fillRect(posX + 4, (posY + 4) + 0, 7, 4);
			g.drawArc(posX + 5, (posY + 1) + 0, 4, 3, 0, 360);
		}
	}
	
	public  final void drawArrows(Graphics g, int x, int y)
	{
		g.setClip((x - 5) - 2, (y + 5) - 2, (x - 5) - 2, y + 5);
		// Each arrow is three columns of 5, 3 and 1 pixels: the left one at x-5 to x-7 points
		// left, the right one at x+19 to x+21 points right.
		g.drawLine(x - 5, (y + 5) - 2, x - 5, (y + 5) + 2);
		g.drawLine((x - 5) - 1, (y + 5) - 1, (x - 5) - 1, (y + 5) + 1);
		g.drawLine((x - 5) - 2, y + 5, (x - 5) - 2, y + 5);
		g.setClip((x + 14) + 5, (y + 5) - 2, (x + 14) + 7, y + 5);
		g.drawLine((x + 14) + 5, (y + 5) - 2, (x + 14) + 5, (y + 5) + 2);
		g.drawLine((x + 14) + 6, (y + 5) - 1, (x + 14) + 6, (y + 5) + 1);
		g.drawLine((x + 14) + 7, y + 5, (x + 14) + 7, y + 5);
	}
	
	public  final void drawPrompt(Graphics g)
	{
		if (GameAssets.guideAssist)
		{
			// Only with the guide assist on: the aim is set from the cue ball before the
			// trajectory is drawn, with its lines shown only while this sprite is active.
			Actor.saveShadows();
			GameAssets.setAim(GameAssets.cueBall, true);
			sequence = 1;
			drawTrajectory(g, active);
		}
	}
	
	public  final void drawRadar(Graphics g, int fillColor, int strokeColor)
	{
		// An 18-row band across the full width with a line on its top and bottom edges.
		g.setClip(0, posY - 7, 240, 19);
		g.setColor(fillColor);
		g.fillRect(0, posY - 6, 240, 18);
		g.setColor(strokeColor);
		g.drawLine(0, posY - 6, 240, posY - 6);
		g.drawLine(0, posY + 11, 240, posY + 11);
	}
	
	public static final void drawDial(Graphics g, int startAngle, int x, int y, int size)
	{
		g.setColor(16777215);
		g.drawArc(x, y, size, size, startAngle, 360);
	}
	
	public  final void drawCaption(Graphics g, int value)
	{
		drawLabel(value, posX, posY, g);
		if (active)
		{
			if ((GameAssets.blinkTick & 4) != 0)
				g.setColor(3355545);
			else
				g.setColor(16711680);
		}
		else
			g.setColor(3355545);
		// The arrows sit 7 pixels left of the label position and blink only while active.
		drawArrows(g, posX - 7, (posY - 1) + 0);
	}
	
	public  final void drawParts(int value, int x, int y, Graphics g)
	{
		int px;
		int py;
		int fi = value;
		// value is a frame index into the sheet; frameSizes at its odd slot gives the part count,
		// and each part takes 4 bytes: signed x and y offsets, part index and flip bits.
		int n = SpriteSheet.instances[animDef.sheetId].frameSizes[(fi << 1) + 1] & 0xff;
		for (int i = 0; i < n; i++)
		{
			byte ox = SpriteSheet.instances[animDef.sheetId].frameData[fi][(i << 2) + 0];
			byte oy = SpriteSheet.instances[animDef.sheetId].frameData[fi][(i << 2) + 1];
			int ptr = SpriteSheet.instances[animDef.sheetId].frameData[fi][(i << 2) + 2] & 0xff;
			byte flag = SpriteSheet.instances[animDef.sheetId].frameData[fi][(i << 2) + 3];
			int ptrFlags = 0;
			// bit 0 mirrors horizontally, bit 1 vertically
			if ((flags & 0x1) != 0)
			{
				// Mirroring reflects the part about x and inverts its own flip bit; for example, x
				// 100, offset 4 and width 10 draw at 104 normally or at 86 when mirrored, covering
				// 86 to 95.
				px = x - ox - (SpriteSheet.instances[animDef.sheetId].paletteColors[(ptr * 3) + 1] & 0xff);
				if ((flag & 0x1) == 0)
					ptrFlags |= 0x1;
			}
			else
			{
				px = x + ox;
				if ((flag & 0x1) != 0)
					ptrFlags |= 0x1;
			}
			if ((flags & 0x2) != 0)
			{
				py = y - oy - (SpriteSheet.instances[animDef.sheetId].paletteColors[(ptr * 3) + 2] & 0xff);
				if ((flag & 0x2) == 0)
					ptrFlags |= 0x2;
			}
			else
			{
				py = y + oy;
				if ((flag & 0x2) != 0)
					ptrFlags |= 0x2;
			}
			animDef.drawSprite(this, ptr, px, py, ptrFlags, g);
		}
	}
	
	public  final void draw(int h, Graphics g)
	{
		// Kinds with a case use their own routine; any other kind is treated as a sheet sprite and
		// drawn from parts.
		switch (kind)
		{
		case -1:
			break;

		case 16:
			drawPanel(h, posX, posY, g);
			break;

		case 24:
			drawAngled(h, posX, posY, g);
			break;

		case 27:
			drawGauge(h, posX, posY, g);
			break;

		case 39:
			drawLabel(h, posX, posY, g);
			break;

		case 41:
			drawRadar(g, 4473958, 10066380);
			break;

		case 43:
			drawOverlay(h, posX, posY - 4, g);
			break;

		case 55:
			drawFilled(h, posX, posY, g);
			break;

		case 60:
			drawBar(h, posX, posY, g);
			break;

		case 61:
			drawBadge(h, posX, posY, g);
			break;

		case 77:
			drawCloud(h, posX, posY, g);
			break;

		case 78:
			drawLetterbox(g);
			break;

		case 79:
			drawText(h, posX, posY, g);
			break;

		case 81:
			drawButton(g);
			break;

		case 82:
			// Image 60 is drawn at the origin in two 16-row clips directly above and below the
			// rectangle drawPanel stored.
			g.setClip(GameAssets.clipRect[0], GameAssets.clipRect[1] - 16, GameAssets.clipRect[2], 16);
			g.drawImage(GameAssets.getImage(60), 0, 0, 20);
			g.setClip(GameAssets.clipRect[0], GameAssets.clipRect[1] + GameAssets.clipRect[3], GameAssets.clipRect[2], 16);
			g.drawImage(GameAssets.getImage(60), 0, 0, 20);
			break;
			
		case 83:
			drawPrompt(g);
			break;

		case 89:
			GameAssets.drawCursor(g, frame);
			break;

		case 90:
			drawCaption(g, h);
			break;

		default:
			drawParts(h, posX, posY, g);
		}
	}
	
	public static final boolean isInLayer(Sprite sprite, int layer)
	{
		if (sprite == null)
			return false;
		// A null sprite is never found.
		for (Sprite s = layerHeads[layer]; s != null; s = s.next)
		{
			if (sprite == s)
				return true;
		}
		return false;
	}
	
	// keeps each layer list ordered by ascending priority
	public static final void insertSorted(Sprite sprite, int layer)
	{
		if (sprite != null)
		{
			for (Sprite s = layerHeads[layer]; s != null; s = s.next)
			{
				if (sprite == s)
					return;
			}
			// A persistent sprite is flagged for redraw when inserted, so the next persistent pass
			// paints it.
			if (sprite.persistent)
				sprite.redraw = true;
			if (layerHeads[layer] == null)
			{
				sprite.next = null;
				layerHeads[layer] = sprite;
				return;
			}
			if (layerHeads[layer].next == null)
			{
				// Ties go in front, so among equal priorities the latest inserted is first in the
				// list and drawn first; for example, inserting 3 into 1, 3, 3 puts it after the 1.
				if (sprite.priority <= layerHeads[layer].priority)
				{
					sprite.next = layerHeads[layer];
					layerHeads[layer] = sprite;
					return;
				}
				layerHeads[layer].next = sprite;
				sprite.next = null;
				return;
			}
			if (sprite.priority <= layerHeads[layer].priority)
			{
				sprite.next = layerHeads[layer];
				layerHeads[layer] = sprite;
				return;
			}
			Sprite prev = layerHeads[layer];
			Sprite cur;
			for (cur = layerHeads[layer].next; cur != null; cur = cur.next)
			{
				if (sprite.priority <= cur.priority)
				{
					prev.next = sprite;
					sprite.next = cur;
					return;
				}
				prev = cur;
			}
			// Reached when no later sprite has equal or higher priority, so cur is null and the
			// sprite becomes the tail.
			prev.next = sprite;
			sprite.next = cur;
		}
	}
	
	public static final int removeFromLayers(Sprite sprite)
	{
		for (int i = 0; i < 3; i++)
		{
			Sprite s;
			// Every layer is searched, so the sprite's layer field need not be correct; its next
			// is cleared on removal.
			if ((s = layerHeads[i]) == sprite)
			{
				layerHeads[i] = sprite.next;
				sprite.next = null;
				return i;
			}
			for (; s != null; s = s.next)
			{
				if (s.next == sprite)
				{
					s.next = sprite.next;
					sprite.next = null;
					return i;
				}
			}
		}
		return -1;
	}
	
	// with a null Graphics only the animations are advanced
	public static final void drawAll(Graphics g, boolean persistentPass)
	{
		// Markers are drawn before any layer, so every sprite covers them.
		drawMarkers(g, persistentPass);
		for (int i = 0; i < 3; i++)
		{
			for (Sprite s = layerHeads[i]; s != null; s = s.next)
			{
				boolean visible = true;
				if (persistentPass)
				{
					// In the persistent pass a persistent sprite is painted only during a
					// transition or when redraw is set, and painting clears redraw; the other pass
					// paints only non-persistent sprites.
					if (s.persistent)
					{
						if (g != null)
						{
							if (!GameAssets.isTransition && !s.redraw)
								visible = false;
							else
								s.redraw = false;
						}
					}
					else
						visible = false;
				}
				else if (s.persistent)
					visible = false;
				if (visible)
				{
					if (g == null)
					{
						switch (s.kind)
						{
						case -1:
						case 16:
						case 24:
						case 39:
						case 41:
						case 43:
						case 55:
						case 60:
						case 61:
						case 77:
						case 78:
						case 79:
						case 81:
						case 82:
						case 83:
						case 84:
						case 89:
						case 90:
							break;

						case 27:
							// GameAssets.shotPower is a 14-bit fixed-point fraction; scaling by 205 gives
							// the gauge height in pixels, e.g. power 8192 gives 102.
							s.frame = (short)((GameAssets.shotPower * 205) >> 14);
							break;

						default:
							s.advanceFrame();
							break;
						}
					}
					else
					{
						int value = 0;
						switch (s.kind)
						{
						case -1:
						case 16:
						case 39:
						case 41:
						case 43:
						case 55:
						case 60:
						case 61:
						case 78:
						case 79:
						case 81:
						case 82:
						case 83:
						case 84:
						case 89:
						case 90:
							break;

						case 24:
							// Kind 24 gets the aim angle, kind 27 the gauge height, kind 77 a
							// counter that rises on every draw, and sheet sprites the frame index
							// of their current frame.
							value = GameAssets.atan2Fixed(GameAssets.aimDirection[1], GameAssets.aimDirection[0]);
							break;

						case 27:
							value = (GameAssets.shotPower * 205) >> 14;
							break;

						case 77:
							value = animationCounter++;
							break;

						default:
							value = SpriteSheet.instances[s.animDef.sheetId].animData[s.sequence][1 + s.frame] & 0xff;
							break;
						}
						s.draw(value, g);
					}
				}
			}
		}
	}
	
	public static final void drawMarkers(Graphics g, boolean persistentPass)
	{
		// Nothing is drawn unless layer 1 has a sprite, yet only layer 0 sprites with priority 1
		// or 2 get a marker.
		if (g != null && layerHeads != null && layerHeads[1] != null)
		{
			for (Sprite s = layerHeads[0]; s != null; s = s.next)
			{
				if (s.priority == 1 || s.priority == 2)
				{
					boolean visible = true;
					if (persistentPass)
					{
						if (s.persistent)
						{
							if (!GameAssets.isTransition && !s.redraw)
								visible = false;
						}
						else
							visible = false;
					}
					else if (s.persistent)
						visible = false;
					if (visible)
					{
						g.setClip(GameAssets.baseX + 18, 16 + GameAssets.baseY, 111, 227);
						g.setColor(shadowColor);
						// A 10-pixel shadow disc is drawn under the sprite; then, for each of the
						// 6 pickups within 15 pixels on both axes, a black 16-pixel disc at the
						// pickup is clipped to a 7 by 7 box at the sprite.
						g.fillArc(s.posX - 3, s.posY - 3, 10, 10, 0, 360);
						for (int j = 0; j < 6; j++)
						{
							// Pickup positions are 14-bit fixed point, with y negated to screen
							// direction.
							if (Math.abs(s.posX - (GameAssets.baseX + (GameAssets.pickups[j].posX >> 14))) < 15
									&& Math.abs(s.posY - (GameAssets.baseY + (-GameAssets.pickups[j].posY >> 14))) < 15)
							{
								g.setClip(s.posX - 1, s.posY - 1, 7, 7);
								g.setColor(0);
								g.fillArc(GameAssets.baseX + (GameAssets.pickups[j].posX >> 14) - 8 + 1,
										GameAssets.baseY + ((-GameAssets.pickups[j].posY >> 14) - 8) + 1, 16, 16, 0, 360);
							}
						}
					}
				}
			}
		}
	}
	
	public static final void drawSideBorders()
	{
		// Draws straight to the canvas graphics: image 21 at baseX - 37 and image 20 at baseX +
		// 91.
		GameAssets.canvasGraphics.setClip(0, 0, 128, 160);
		Image left = GameAssets.getImage(21);
		Image right = GameAssets.getImage(20);
		GameAssets.canvasGraphics.drawImage(left, GameAssets.baseX - 37, 0, 20);
		GameAssets.canvasGraphics.drawImage(right, GameAssets.baseX + 91, 0, 20);
	}
	
	public static final void resetPlayerUnit()
	{
		Actor.shotTimer = 0;
		GameAssets.cueBall.rotationX = 0;
		GameAssets.cueBall.rotationY = 0;
		GameAssets.assignVector(GameAssets.cueBall.velocity, 0, 0);
		GameAssets.cueBall.spin = 0;
		// 1228800 is 75 << 14; a stopped ball keeps speed 0.
		if (GameAssets.cueBall.speed != 0)
			GameAssets.cueBall.speed = 1228800;
	}
	
	public static final void drawTrajectory(Graphics g, boolean visible)
	{
		if (trajectoryDirty)
		{
			int steps = 0;
			int limit = 1000;
			trajectoryHit = false;
			// The cue ball's motion state is reset before the simulated shot.
			resetPlayerUnit();
			g.setClip(0, 0, 240, 320);
			int moving = 1;
			int adjustX = 0;
			int adjustY = -1;
			// simulate the shot to find where the aim line ends
			while (moving != 0 && steps < 1)
			{
				moving = 0;
				if ((limit = Actor.stepToFirstCollision(Actor.vehicleHead, limit, true)) >= 0)
				{
					// A partner of type 1 is a ball: the hit point is 18 heading units ahead of
					// it, shifted from 14-bit fixed point to pixels, and the aim point is nudged
					// one pixel toward it.
					if (Actor.pairSecond.type == 1)
					{
						hitUnit = Actor.pairSecond;
						hitX = hitUnit.posX + hitUnit.heading[0] * 18 >> 14;
						hitY = -(hitUnit.posY + hitUnit.heading[1] * 18) >> 14;
						adjustX = 0;
						if (hitUnit.posX < GameAssets.cueBall.posX)
							adjustX++;
						if (hitUnit.posY < GameAssets.cueBall.posY || hitUnit.posY >> 14 == GameAssets.cueBall.posY >> 14)
							adjustY++;
					}
					else
					{
						hitUnit = null;
						// -2129920 is -130 << 14 and 1212416 is 74 << 14; past these cue positions
						// the aim point is nudged by one or two pixels.
						if (GameAssets.cueBall.posY < -2129920)
							adjustY += 2;
						if (GameAssets.cueBall.posX > 1212416)
							adjustX++;
					}
					// Partner types 1, 8 and 16 mark a hit that draws the second line and marker.
					if (Actor.pairSecond.type != 1 && Actor.pairSecond.type != 8 && Actor.pairSecond.type != 16)
						steps = 1;
					else
						trajectoryHit = true;
					steps++;
				}
				else
					limit = 1000;
			}
			trajectoryDirty = false;
			aimX = GameAssets.cueBall.posX >> 14;
			aimY = -GameAssets.cueBall.posY >> 14;
			aimX += adjustX;
			aimY += adjustY;
			Actor unit;
			// 16384 is 1.0 in 14-bit fixed point; above it the launch point lies 18 heading units
			// ahead of the cue ball, otherwise it is the aim point itself.
			if ((unit = GameAssets.cueBall).speed > 16384)
			{
				launchX = unit.posX + unit.heading[0] * 18 >> 14;
				launchY = -(unit.posY + unit.heading[1] * 18) >> 14;
			}
			else
			{
				launchX = aimX;
				launchY = aimY;
			}
		}
		// The line colours (one per ball number, 16) are set by nothing: no table of this
		// program gives them (the scheme table, raw 92, holds six cue colours a scheme), so the
		// guide draws nothing rather than throw in paint.
		if (visible && lineColors != null)
		{
			int markerX = aimX + GameAssets.baseX - 2;
			int markerY = aimY + GameAssets.baseY - 2;
			g.setColor(lineColors[0]);
			g.setClip(0, 0, 240, 320);
			g.drawLine(GameAssets.cueBall.animation.posX, GameAssets.cueBall.animation.posY - 1, aimX + GameAssets.baseX, aimY + GameAssets.baseY);
			if (trajectoryHit)
			{
				g.setColor(lineColors[0]);
				g.drawLine(launchX + GameAssets.baseX, launchY + GameAssets.baseY, aimX + GameAssets.baseX, aimY + GameAssets.baseY);
				if (hitUnit != null)
				{
					int team = hitUnit.slot;
					// In colour mode 1, slots below 8 share colour 1, those above share colour 3,
					// and slot 8 keeps its own.
					if (GameAssets.colorMode == 1 && team != 8)
						team = team < 8 ? 1 : 3;
					if (team <= 8 && visible)
					{
						g.setColor(lineColors[team]);
						g.drawLine(hitX + GameAssets.baseX, hitY + GameAssets.baseY, hitUnit.animation.posX, hitUnit.animation.posY);
					}
					else if (visible)
					{
						// Slots above 8 get a dashed line alternating 3 pixels of the base colour
						// and 3 of the slot colour.
						int[] pattern = {3, lineColors[0], 3, lineColors[team]};
						drawPatternLine(g, hitX + GameAssets.baseX, hitY + GameAssets.baseY, hitUnit.animation.posX, hitUnit.animation.posY, pattern, false);
					}
				}
				g.setClip(0, 0, 240, 320);
				g.setColor(markerColor);
				g.fillArc(markerX - 2, markerY, markerSize - 1, markerSize - 1, 0, 360);
				g.setColor(16777215);
				g.drawArc(markerX - 2, markerY - 1, markerSize - 1, markerSize - 1, 0, 360);
			}
		}
		// The cue ball is always left stopped, whether or not anything was recomputed or drawn.
		GameAssets.cueBall.speed = 0;
	}
	
	public static final void loadShape(int index)
	{
		if (shapeData[index] == null || shapeDataAlt[index] == null)
		{
			// The shape table is loaded once and kept in shapeTable for all later shapes. Id 21 is
			// this program's left side panel image (drawSideBorders, showIntro); the table is the
			// raw entry 92.
			if (shapeTable == null)
			{
				GameAssets.requestResource(92);
				GameAssets.loadResources(-1);
				shapeTable = GameAssets.getData(92);
			}
			// each entry holds six 4-byte values
			int offset = index * 24;
			int[] values = new int[6];
			for (int i = 0; i < 6; i++)
			{
				values[i] = GameAssets.readInt(shapeTable, offset);
				offset += 4;
			}
			shapeData[index] = new int[14];
			shapeDataAlt[index] = new int[14];
			// Both patterns are (length, colour) runs: 1 pixel of 0, then 100, 70 and two 1-pixel
			// edges of 0 around 2-pixel borders in the border colour, 178 pixels in all; the
			// alternate uses values 5, 1 and 3 instead of 4, 0 and 2.
			shapeData[index][0] = 1;
			shapeDataAlt[index][0] = 1;
			shapeData[index][1] = 0;
			shapeDataAlt[index][1] = 0;
			shapeData[index][2] = 2;
			shapeDataAlt[index][2] = 2;
			shapeData[index][3] = values[4];
			shapeDataAlt[index][3] = values[5];
			shapeData[index][4] = 100;
			shapeDataAlt[index][4] = 100;
			shapeData[index][5] = values[0];
			shapeDataAlt[index][5] = values[1];
			shapeData[index][6] = 2;
			shapeDataAlt[index][6] = 2;
			shapeData[index][7] = values[4];
			shapeDataAlt[index][7] = values[5];
			shapeData[index][8] = 70;
			shapeDataAlt[index][8] = 70;
			shapeData[index][9] = values[2];
			shapeDataAlt[index][9] = values[3];
			shapeData[index][10] = 2;
			shapeDataAlt[index][10] = 2;
			shapeData[index][11] = values[4];
			shapeDataAlt[index][11] = values[5];
			shapeData[index][12] = 1;
			shapeDataAlt[index][12] = 1;
			shapeData[index][13] = 0;
			shapeDataAlt[index][13] = 0;
		}
	}
}
