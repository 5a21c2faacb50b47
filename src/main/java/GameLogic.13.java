/*
 * Draws one frame of the game onto the shared 320x240 Graphics held by Gfx, and converts a time
 * limit given in minutes into milliseconds. renderFrame reads GameScreen's static state to pick
 * what to paint, in a fixed order: background, the group-49 panel and its sliding elements, the
 * sprite lists, enemy thumbnails and labels, the player renderer, gameSettings.drawAll, highlight
 * rings, the floor or field outline, then overlays, notices and the status panel. Most elements
 * are changed through setSpriteAttr(group, element, attribute, value) and then painted with
 * updateAllFrames(group). Because those attributes persist, values written in one frame carry into
 * the next.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has only static members; every piece of state it reads or writes lives in static GameScreen
 * fields.
 */
public final class GameLogic extends GameScreen {

	/**
	 * gameMode codes matched in the endless/alternate script check near the end of renderFrame.
	 */
	private static final int MODE_NORMAL = 17;
	private static final int MODE_ENDLESS = 20;
	private static final int MODE_ALT = 21;
	/**
	 * The int sign bit, ORed into itemFlags[0] without touching the lower bits.
	 */
	private static final int FLAG_ACTIVE = 0x80000000;

	/**
	 * Runs once per frame. It returns no value and works only through GameScreen state and drawing
	 * calls. Its later sections assume the earlier ones have already run.
	 */
	static void renderFrame()
	{
		// Screen 65 is a short path: it draws only the background, its own frames and possibly
		// group 94, then returns before any sprite list or panel is touched.
		if ( GameScreen.screenId == 65 )
		{
			Gfx.drawImage( Gfx.graphics, GameScreen.canvasViews[0], 0, 0 );

			updateAllFrames( GameScreen.screenId );

			if ( GameScreen.indexEight != -1 && GameScreen.screenState == 38 )
			{
				if ( GameScreen.screenId != 53 )
				{
					if ( GameScreen.currentState != 513 )
						updateAllFrames( 94 );
				}
			}
			return;
		}

		// With paintMode 0 the whole canvas is first covered by canvas view 0, so nothing from the
		// previous frame shows through.
		if ( GameScreen.paintMode == 0 )
		{
			ImageBuffer lk = GameScreen.canvasViews[0];
			Gfx.drawImage( Gfx.graphics, lk, 0, 0 );
		}

		if ( GameScreen.screenId == 53 && GameScreen.currentState == 513 )
		{
			updateAllFrames( 94 );
		}

		updateAllFrames( 7 );

		if ( GameScreen.screenState == 38 )
		{
			if ( GameScreen.currentState == 550 )
			{
				// Repaints the background inside the grid clip only, then puts the clip back to
				// the full 320x240 screen so later draws are not cut off.
				Gfx.setClip( Gfx.graphics, GameScreen.gridX, GameScreen.gridY, GameScreen.gridW, GameScreen.gridH );
				Gfx.drawImage( Gfx.graphics, GameScreen.canvasViews[0], 0, 0 );
				Gfx.setClip( Gfx.graphics, 0, 0, 320, 240 );
			}

			if ( GameScreen.screenId == 6 || GameScreen.screenId == 12 || GameScreen.screenId == 81 )
			{
				// valueFive grows by 3 per frame while one of these screens is shown. Group 6
				// elements slide left only until it passes 15, so over five frames element 12
				// moves from 299 to 287 and then stays. valueFour is reset so the other branch
				// restarts from zero.
				GameScreen.valueFive += 3;
				setSpriteAttr( 49, 0, 2, 308 + GameScreen.valueFive );
				if ( GameScreen.valueFive <= 15 )
				{
					setSpriteAttr( 6, 12, 2, 302 - GameScreen.valueFive );
					setSpriteAttr( 6, 3, 2, 320 - GameScreen.valueFive );
					setSpriteAttr( 6, 9, 2, 310 - GameScreen.valueFive );
					setSpriteAttr( 6, 10, 2, 310 - GameScreen.valueFive );
					setSpriteAttr( 6, 11, 2, 313 - GameScreen.valueFive );
				}
				GameScreen.valueFour = 0;
			}
			else
			{
				// On other screens valueFour counts up by 3. Element 0 of group 49 moves only
				// while it lies in 42..52: at 42 it is at 316 and at 51 at 307, after which it
				// stays. The group 6 elements keep moving right on every frame once the count
				// reaches 42.
				GameScreen.valueFour += 3;
				if ( GameScreen.valueFour >= 42 && GameScreen.valueFour <= 52 )
				{
					setSpriteAttr( 49, 0, 2, 358 - GameScreen.valueFour );
				}
				if ( GameScreen.valueFour >= 42 )
				{
					setSpriteAttr( 6, 12, 2, 268 + GameScreen.valueFour );
					setSpriteAttr( 6, 3, 2, 286 + GameScreen.valueFour );
					setSpriteAttr( 6, 9, 2, 274 + GameScreen.valueFour );
					setSpriteAttr( 6, 10, 2, 274 + GameScreen.valueFour );
					setSpriteAttr( 6, 11, 2, 314 + GameScreen.valueFour );
				}
				GameScreen.valueFive = 0;
			}

			if (
				GameScreen.gameMode == 0 || GameScreen.gameMode == 1 ||
				GameScreen.gameMode == 2 || GameScreen.gameMode == 3 )
			{
				setSpriteAttr( 6, 3, 11, -1 );
				if ( GameScreen.currentState == 550 || GameScreen.currentState == 560 )
				{
					// Sets the high bit of itemFlags[0] on every frame spent in states 550 or 560.
					GameScreen.itemFlags[ 0 ] |= FLAG_ACTIVE;
					setSpriteAttr( 21, 0, 11, -1 );
				}
			}

			if ( GameScreen.difficulty == 3 )
			{
				setSpriteAttr( 49, 4, 10, 0 );
				setSpriteAttr( 49, 13, 10, 0 );
			}

			if ( GameScreen.currentState != 521 && GameScreen.currentState != 507 )
			{
				updateAllFrames( 49 );
			}
		}

		if ( GameScreen.currentState == 507 )
		{
			if ( GameScreen.screenState == 38 && !GameScreen.activeThree )
			{
				if ( GameScreen.screenId == 33 )
				{
					adjustGroup( 49 );
					updateAllFrames( 49 );
				}
			}
		}

		Sprite2 kt = GameScreen.enemySet;
		while ( kt != null && kt.id <= 15 )
		{
			kt.update();
			kt = kt.next;
		}

		kt = Sprite2.listA;
		while ( kt != null && kt.id == 27 )
		{
			kt.update();
			kt = kt.nextLink;
		}

		kt = Sprite2.listB;
		while ( kt != null && kt.id == 28 )
		{
			kt.update();
			kt = kt.nextLink;
		}

		kt = Sprite2.listC;
		while ( kt != null && kt.id == 25 )
		{
			kt.update();
			kt = kt.nextLink;
		}

		if ( GameScreen.currentState == 510 )
		{
			GameScreen.playerSet.update();
		}

		int i2;
		int i3;

		// Chooses two candidate values for element 15, attribute 6 of group 49: i2 is used when
		// activeSlot is 0 and i3 when it is 1.
		if ( GameScreen.menuState == 0 )
		{
			if (
				GameScreen.difficulty == 6 ||
				GameScreen.difficulty == 9 )
			{
				i2 = GameScreen.costAmount;
			}
			else
			{
				i2 = GameScreen.lastMenuState;
			}
			i3 = GameScreen.columnIndex;
		}
		else if ( GameScreen.menuState == 3 )
		{
			i2 = GameScreen.menuCursorB;
			i3 = GameScreen.cursorRow;
		}
		else
		{
			i2 = GameScreen.costAmount;
			i3 = GameScreen.secondaryCursor;
		}

		if ( GameScreen.menuState == 6 && !GameScreen.flagFourteen )
		{
			if ( GameScreen.activeSlot == 0 )
			{
				setSpriteAttr( 49, 15, 5, 43 );
				setSpriteAttr( 49, 15, 6, i2 );
			}
			else if ( GameScreen.activeSlot == 1 )
			{
				setSpriteAttr( 49, 15, 5, GameScreen.extraH );
				setSpriteAttr( 49, 15, 6, GameScreen.extraI );
			}
		}
		else
		{
			if ( GameScreen.activeSlot == 0 )
			{
				setSpriteAttr( 49, 15, 6, i2 );
			}
			else if ( GameScreen.activeSlot == 1 )
			{
				setSpriteAttr( 49, 15, 6, i3 );
			}
		}

		// i2 and i3 are reused here as the position of element 18 of group 49. The slot's title or
		// subtitle is drawn 5 right and 3 down from it.
		i2 = getSpriteAttr( 49, 18, 2 );
		i3 = getSpriteAttr( 49, 18, 3 );
		GameScreen.effectSprites[ 1 ].setAlignment( 0 );
		if ( GameScreen.activeSlot == 0 )
		{
			GameScreen.effectSprites[ 1 ].drawText( Gfx.graphics, GameScreen.defaultTitle, i2 + 5, i3 + 3, 0 );
		}
		else if ( GameScreen.activeSlot == 1 )
		{
			GameScreen.effectSprites[ 1 ].drawText( Gfx.graphics, GameScreen.defaultSubtitle, i2 + 5, i3 + 3, 0 );
		}

		// Difficulty 6 sets elements 1, 4, 5 and 6 to 1. Difficulty 9 sets 1, 4 and 6. Difficulty
		// 7 sets only 5 and 6.
		if ( GameScreen.difficulty == 6 || GameScreen.difficulty == 9 || GameScreen.difficulty == 7 )
		{
			if ( GameScreen.difficulty != 7 )
				setSpriteAttr( 49, 1, 10, 1 );
			if ( GameScreen.difficulty != 7 )
				setSpriteAttr( 49, 4, 10, 1 );
			if ( GameScreen.difficulty != 9 )
				setSpriteAttr( 49, 5, 10, 1 );
			setSpriteAttr( 49, 6, 10, 1 );
		}
		else
		{
			if ( GameScreen.difficulty == 0 || GameScreen.difficulty == 1 || GameScreen.difficulty == 3 || GameScreen.difficulty == 2 )
			{
				if ( GameScreen.difficulty == 3 )
					setSpriteAttr( 49, 1, 10, 0 );
				else
					setSpriteAttr( 49, 1, 10, 1 );
			}
			else
			{
				// The alignment is saved and restored afterwards so that later drawText calls on
				// effectSprites[1] keep the alignment they had. i3 still holds the y of element 18
				// from above.
				int align = GameScreen.effectSprites[ 1 ].getAlignment();
				if ( GameScreen.activeSlot == 1 )
					GameScreen.effectSprites[ 1 ].setAlignment( 2 );
				else
					GameScreen.effectSprites[ 1 ].setAlignment( 0 );
				i2 = getSpriteAttr( 49, 41, 5 ) + getSpriteAttr( 49, 41, 2 );
				GameScreen.effectSprites[ 1 ].drawText( Gfx.graphics, GameScreen.defaultSubtitle, i2, i3, 8 );
				GameScreen.effectSprites[ 1 ].setAlignment( align );
			}
		}

		if ( GameScreen.difficulty == 2 )
		{
			drawIndicator( Gfx.graphics, GameScreen.activeSlot );
			// Every element is first reset to a default (32–34 and 56–58 at 1, 35–37 and 59–61 at
			// 0). The slot loop below then overrides the first slotArrayTwo entries. For example,
			// with activeSlot 0 and a count of 2, elements 35 and 36 become 1 and elements 56, 57,
			// 59 and 60 become 0.
			setSpriteAttr( 49, 35, 10, 0 );
			setSpriteAttr( 49, 36, 10, 0 );
			setSpriteAttr( 49, 37, 10, 0 );
			setSpriteAttr( 49, 32, 10, 1 );
			setSpriteAttr( 49, 33, 10, 1 );
			setSpriteAttr( 49, 34, 10, 1 );
			setSpriteAttr( 49, 59, 10, 0 );
			setSpriteAttr( 49, 60, 10, 0 );
			setSpriteAttr( 49, 61, 10, 0 );
			setSpriteAttr( 49, 56, 10, 1 );
			setSpriteAttr( 49, 57, 10, 1 );
			setSpriteAttr( 49, 58, 10, 1 );
			if ( GameScreen.activeSlot == 0 )
			{
				for ( int j = 0; j < GameScreen.slotArrayTwo[ 0 ]; j++ )
				{
					setSpriteAttr( 49, j + 32, 10, 1 );
					setSpriteAttr( 49, j + 35, 10, 1 );
					setSpriteAttr( 49, j + 56, 10, 0 );
					setSpriteAttr( 49, j + 59, 10, 0 );
				}
			}
			if ( GameScreen.activeSlot == 1 )
			{
				for ( int j = 0; j < GameScreen.slotArrayTwo[ 1 ]; j++ )
				{
					setSpriteAttr( 49, j + 56, 10, 1 );
					setSpriteAttr( 49, j + 59, 10, 1 );
					setSpriteAttr( 49, j + 32, 10, 0 );
					setSpriteAttr( 49, j + 35, 10, 0 );
				}
			}
		}

		// flagThree is set to true on every frame that reaches this point, whatever the
		// difficulty.
		GameScreen.flagThree = true;
		if ( GameScreen.difficulty == 6 )
		{
			for ( int j = 0; j <= 2; j++ )
				setSpriteAttr( 49, j + 29, 10, 1 );
		}
		else if ( GameScreen.difficulty == 9 )
		{
			setSpriteAttr( 49, 27, 10, 0 );
			setSpriteAttr( 49, 28, 10, 0 );
		}
		else if ( GameScreen.difficulty == 4 )
		{
			setSpriteAttr( 49, 28, 10, 0 );
			setSpriteAttr( 49, 51, 10, 0 );
		}
		else if ( GameScreen.difficulty == 3 )
		{
			for ( int j = 0; j <= 3; j++ )
			{
				setSpriteAttr( 49, j + 25, 10, 0 );
				setSpriteAttr( 49, j + 48, 10, 0 );
			}
		}
		else if ( GameScreen.difficulty == 2 )
		{
			setSpriteAttr( 49, 29, 10, 1 );
			setSpriteAttr( 49, 30, 10, 1 );
			setSpriteAttr( 49, 52, 10, 1 );
			setSpriteAttr( 49, 53, 10, 1 );
		}
		else if ( GameScreen.difficulty == 0 || GameScreen.difficulty == 1 )
		{
			setSpriteAttr( 49, 29, 10, 1 );
		}

		// A counterArray[0] of -1 turns off the thumbnail pass for the first 16 enemy ids.
		if ( GameScreen.counterArray[ 0 ] != -1 )
		{
			kt = GameScreen.enemySet;
			while ( kt != null && kt.id <= 15 )
			{
				if ( !kt.hidden )
				{
					if ( kt.delay <= 0 )
					{
						// depth is 14-bit fixed point, and adding 8192 before the shift rounds to
						// the nearest integer. Depth 3<<14 gives size 3, half 1, and a drawn size
						// of 4.
						int size = kt.depth + 8192 >> 14;
						int half = size >> 1;
						// slots marked -1 have no sprite entry
						int skipped = 0;
						Matrix matrix = new Matrix( 0, 0, 0, 0 );
						size = size + 1;
						// Entries of -1 in gridThree have no element in group 49, so each one
						// lowers the element index of the entries after it. For the row [-1, 5,
						// 7], id 5 at j=1 maps to element 22 and id 7 to element 23.
						for ( int j = 0; j < GameScreen.gridThree[ GameScreen.activeSlot ].length; j++ )
						{
							if ( GameScreen.gridThree[ GameScreen.activeSlot ][ j ] == -1 )
								skipped++;
							if (
								kt.id == GameScreen.gridThree[ GameScreen.activeSlot ][ j ] )
							{
								int x = getSpriteAttr( 49, ( j + 22 ) - skipped, 2 );
								int y = getSpriteAttr( 49, ( j + 22 ) - skipped, 3 );
								if ( GameScreen.currentState != 620 && GameScreen.screenState != 16 )
									GameScreen.gameSettings.drawSpriteEntry( Gfx.graphics, x + half, y + half, size, kt.id, kt.kind, matrix, kt.flipX, kt.flipY, kt.effect );
								if ( GameScreen.difficulty != 1 )
								{
									GameScreen.effectSprites[ 1 ].setAlignment( 0 );
									GameScreen.effectSprites[ 1 ].drawText( Gfx.graphics, String.valueOf( kt.id ), x + half + 3, y + half + 15, 3 );
								}
							}
						}
					}
				}
				kt = kt.next;
			}
		}

		if (
			GameScreen.difficulty == 2 ||
			GameScreen.difficulty == 3 ||
			GameScreen.difficulty == 6 ||
			GameScreen.difficulty == 9 ||
			GameScreen.difficulty == 5 )
		{
			kt = GameScreen.enemySet;
			while ( kt != null && kt.id <= 15 )
			{
				int half = kt.depth + 8192 >> 14;
				int size = half + 1;
				half = half >> 1;
				Matrix matrix = new Matrix( 0, 0, 0, 0 );
				// The head of enemySet is always skipped here. This pass uses j+22 directly, with
				// no -1 adjustment, and only looks at the first pairArrayThree entries of the
				// slot's gridFour row.
				if ( kt != GameScreen.enemySet )
				{
					for ( int j = 0; j < GameScreen.pairArrayThree[ GameScreen.activeSlot ]; j++ )
					{
						if ( kt.id == GameScreen.gridFour[ GameScreen.activeSlot ][ j ] )
						{
							if ( GameScreen.screenState != 16 && GameScreen.screenState != 17 && GameScreen.screenState != 18 && GameScreen.screenState != 19 && GameScreen.screenState != 46 && GameScreen.screenState != 48 && GameScreen.screenState != 49 && GameScreen.screenState != 20 && GameScreen.screenState != 52 )
							{
								int x = getSpriteAttr( 49, j + 22, 2 );
								int y = getSpriteAttr( 49, j + 22, 3 );
								GameScreen.gameSettings.drawSpriteEntry( Gfx.graphics, x + half, y + half, size, kt.id, kt.kind, matrix, kt.flipX, kt.flipY, kt.effect );
								if ( GameScreen.difficulty != 1 )
								{
									GameScreen.effectSprites[ 1 ].setAlignment( 0 );
									GameScreen.effectSprites[ 1 ].drawText( Gfx.graphics, String.valueOf( kt.id ), x + half + 3, y + half + 15, 3 );
								}
							}
						}
					}
				}
				kt = kt.next;
			}
		}

		// With exactly one renderer entry the player is drawn before gameSettings.drawAll and so
		// sits underneath it. With zero entries it is drawn further down, after the field outline.
		if ( GameScreen.showPlayer && GameScreen.currentState != 513 && GameScreen.playerSet.renderer.count() == 1 )
		{
			GameScreen.playerSet.renderer.setPosition( GameScreen.playerSet.posX, GameScreen.playerSet.posY );
			GameScreen.playerSet.renderer.update();
			GameScreen.playerSet.renderer.draw( Gfx.graphics );
		}
		if ( GameScreen.currentState != 580 )
		{
			Graphics gr = Gfx.graphics;
			GameScreen.frameReady = true;

			GameScreen.gameSettings.drawAll( gr );

			if ( GameScreen.showHighlight && GameScreen.activeSide > 0 && GameScreen.difficulty != 0 )
			{
				i2 = blendColor( 2640, 16777215, -1 );

				kt = GameScreen.enemySet;
				while ( kt != null && kt.id <= 15 )
				{
					if ( !kt.dead )
					{
						if ( GameScreen.activeSide == kt.id )
						{
							// The ring radius is (cameraBase + scaledConstOne) scaled by
							// Drawable.scale and rounded from 14-bit fixed point. It is drawn only
							// around the living enemy whose id equals activeSide.
							drawTrail( gr, kt.posX, kt.posY, (int) ( (long) ( Config.cameraBase + GameScreen.scaledConstOne ) * Drawable.scale + 8192 >> 14 ), i2, GameScreen.scaledConstTwo );
						}
					}
					kt = kt.next;
				}
			}
		}

		if ( GameScreen.currentState == 520 && GameScreen.clearScreen )
		{
			kt = GameScreen.enemySet;
			while ( kt != null && kt.id <= 15 )
			{
				if ( !kt.dead )
				{
					// Id labels skip id 0, kinds 16–18, and any frame where cursorPos is 160.
					// Alignment is set to 5 only for this text and then reset to 0.
					if ( kt.id != 0 && kt.kind != 16 && kt.kind != 17 && kt.kind != 18 && GameScreen.cursorPos != 160 )
					{
						GameScreen.effectSprites[ 1 ].setAlignment( 5 );
						GameScreen.effectSprites[ 1 ].drawText( Gfx.graphics, String.valueOf( kt.id ), kt.posX, kt.posY, 3 );
						GameScreen.effectSprites[ 1 ].setAlignment( 0 );
					}
				}
				kt = kt.next;
			}
		}

		if ( GameScreen.difficulty == 5 )
		{
			int k = blendColor( 2640, -1, -16777216 );
			i2 = 0;
			i3 = 0;
			// If the sprite for the active slot is missing, i2 and i3 stay 0 and the ring is drawn
			// at the screen origin.
			if ( GameScreen.activeSlot == 0 && GameScreen.leftSprite != null )
			{
				i2 = GameScreen.leftSprite.posX - 2;
				i3 = GameScreen.leftSprite.posY;
			}
			else if ( GameScreen.activeSlot == 1 && GameScreen.rightSprite != null )
			{
				i2 = GameScreen.rightSprite.posX - 1;
				i3 = GameScreen.rightSprite.posY;
			}
			drawTrail( Gfx.graphics, i2, i3, (int) ( (long) ( Config.edgeInset - 10 ) * Drawable.scale + 8192 >> 14 ), k, GameScreen.scaledConstTwo );
		}

		if ( GameScreen.animating && !GameScreen.showPlayer )
		{
			int angle = GameScreen.baseY + 12288;
			i2 = GameScreen.bossSet.posX;
			int y = GameScreen.bossSet.posY;
			GameScreen.vectorArray[ 0 ] = i2;
			GameScreen.vectorArray[ 1 ] = y;
			int px = GameScreen.vectorArray[ 0 ];
			int py = GameScreen.vectorArray[ 1 ];
			GameScreen.vectorArray[ 0 ] = px;
			GameScreen.vectorArray[ 1 ] = py;
			// Each sine product is rounded from fixed point and divided by 17. It is then shifted
			// down by 14 bits a second time when added, so small pointArrayFour values leave the
			// boss position unchanged.
			i2 = (int) ( (long) Gfx.sinFixed( Gfx.angle - angle ) * GameScreen.pointArrayFour[ 0 ] + 8192 >> 14 ) / 17;
			y = (int) ( (long) Gfx.sinFixed( angle ) * GameScreen.pointArrayFour[ 0 ] + 8192 >> 14 ) / 17;

			GameScreen.vectorArray[ 0 ] += i2 + 8192 >> 14;
			GameScreen.vectorArray[ 1 ] += y + 8192 >> 14;
			if ( GameScreen.currentState != 580 )
			{
				drawTexturedFloor( Gfx.graphics, GameScreen.vectorArray[ 0 ] << FixedPoint.coordShift, GameScreen.vectorArray[ 1 ] << FixedPoint.coordShift, angle, true, GameScreen.activeSlot, false );
			}
		}

		if ( GameScreen.showPlayer && GameScreen.currentState != 513 )
		{
			Graphics gr = Gfx.graphics;
			if ( !GameScreen.drawPending && GameScreen.currentState != 513 )
			{
				int color;
				if ( GameScreen.drawPending )
				{
					color = 0;
				}
				else
				{
					// grey level pulsing over a 2640 ms period
					int phaseAngle = ( (int) System.currentTimeMillis() % 2640 << 14 ) / 2640;
					int sin;
					// Using the absolute value of the sine keeps the grey level from going
					// negative, so the brightness rises and falls twice per cycle.
					int level = ( ( sin = Gfx.sinFixed( Gfx.angle - phaseAngle ) ) < 0 ? -sin : sin ) * 255 >> FixedPoint.shiftAmount;
					// The same level fills red, green and blue, which gives a grey. Multiplying by
					// 255 and shifting by 8 scales it down slightly, so 255 becomes 254.
					color = ( 0 + ( level * 255 >> 8 ) & 0xff ) << 16 | ( 0 + ( level * 255 >> 8 ) & 0xff ) << 8
							| 0 + ( level * 255 >> 8 ) & 0xff;
				}
				Gfx.graphics.setColor( color );

				if ( GameScreen.difficulty == 1 && GameScreen.alternateView )
				{
					// Field coordinates are projected by scaling with Drawable.scale and rounding
					// twice from 14-bit fixed point. x is then mirrored from 320 and offset by
					// phase and 6; y is offset by -82 and +98.
					int centerY = ( Config.fieldBottom - Config.fieldTop ) / 2 + Config.fieldTop;
					int edge = Config.fieldNear + ( Config.fieldFar - Config.fieldDepth ) - ( 800 << 14 );
					int lineX = 320 - ( ( (int) ( (long) -edge * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - GameScreen.phase ) + 6;
					int innerX = 320 - ( ( (int) ( (long) -( edge - ( 72 << 14 ) ) * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - GameScreen.phase ) + 6;
					int bottomY = ( ( (int) ( (long) ( centerY + ( 72 << 14 ) ) * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - 82 ) + 98;
					int topY = ( ( (int) ( (long) ( centerY - ( 72 << 14 ) ) * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - 82 ) + 98;
					int arcX = 320 - ( ( (int) ( (long) -( edge + ( 3 << 14 ) ) * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - GameScreen.phase ) + 6;
					int arcY = ( ( (int) ( (long) centerY * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - 82 ) + 98;
					int dy;
					// Taking the absolute span and the minimum corner makes the clip box valid
					// whichever of the two projected edges is larger.
					int clipH = ( ( dy = bottomY - topY ) < 0 ? -dy : dy ) + 1;
					int dx;
					int clipW = ( ( dx = lineX - innerX ) < 0 ? -dx : dx ) + 1;
					Gfx.setClip( Gfx.graphics, lineX < innerX ? lineX : innerX, bottomY < topY ? bottomY : topY, clipW, clipH );
					// A failure in drawTrail is caught, so the divider line and the clip reset
					// below still run and the clip is not left narrowed.
					try
					{
						drawTrail( gr, arcX, arcY, (int) ( (long) 72 * Drawable.scale + 8192 >> 14 ) << 14, color | 0xff000000, 24576 );
					}
					catch ( Exception e )
					{
						// drawing errors are ignored
					}
					Gfx.drawLine( Gfx.graphics, lineX, bottomY < topY ? bottomY : topY, lineX, bottomY > topY ? bottomY : topY );
					Gfx.setClip( Gfx.graphics, 0, 0, 320, 240 );
				}
				else
				{
					int x1 = 320 - ( ( (int) ( (long) -( Config.fieldNear - ( 800 << 14 ) ) * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - GameScreen.phase ) + 6
							+ 1;
					int y1 = ( ( (int) ( (long) Config.fieldTop * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - 82 ) + 98;
					int x2 = 320 - ( ( (int) ( (long) -( GameScreen.alternateView ? -Config.fieldDepth : Config.fieldFar - ( 800 << 14 ) ) * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 )
							- GameScreen.phase ) + 6 + 1;
					int y2 = ( ( (int) ( (long) Config.fieldBottom * Drawable.scale + 8192 >> 14 ) + 8192 >> 14 ) - 82 ) + 98 + 1;
					int dy;
					// As with the clip box above, the absolute size and the minimum corner let
					// drawRect accept the projected corners in either order.
					int height = ( dy = y1 - y2 ) < 0 ? -dy : dy;
					int dx;
					int width = ( dx = x1 - x2 ) < 0 ? -dx : dx;
					Gfx.drawRect( Gfx.graphics, x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2, width, height );
				}
			}
			if ( GameScreen.playerSet.renderer.count() == 0 )
			{
				GameScreen.playerSet.renderer.setPosition( GameScreen.playerSet.posX, GameScreen.playerSet.posY );
				GameScreen.playerSet.renderer.update();
				GameScreen.playerSet.renderer.draw( Gfx.graphics );
			}
		}

		if ( GameScreen.showOverlay && ( GameScreen.overlayAlways || GameScreen.menuState == 5 ) && GameScreen.currentState != 580 )
		{
			GameScreen.drawOverlay( Gfx.graphics );
		}

		// For screen 122 the five stat values are written into elements 23–27 before the group is
		// adjusted and drawn, so they show in the same frame.
		if ( GameScreen.screenState == 38 && GameScreen.screenId > -1 && !GameScreen.activeThree )
		{
			if ( GameScreen.screenId == 122 )
			{
				setSpriteAttr( GameScreen.screenId, 23, 6, GameScreen.statValue1 );
				setSpriteAttr( GameScreen.screenId, 24, 6, GameScreen.statValue2 );
				setSpriteAttr( GameScreen.screenId, 25, 6, GameScreen.statValue3 );
				setSpriteAttr( GameScreen.screenId, 26, 6, GameScreen.statValue4 );
				setSpriteAttr( GameScreen.screenId, 27, 6, GameScreen.statValue5 );
			}
			adjustGroup( GameScreen.screenId );
			updateAllFrames( GameScreen.screenId );
			if ( GameScreen.currentState == 509 )
			{
				updateSummary();
			}
		}

		if ( GameScreen.indexEight != -1 && GameScreen.screenState == 38 && GameScreen.screenId != 53 && GameScreen.currentState != 513 )
		{
			updateAllFrames( 94 );
		}

		if ( GameScreen.screenState == 38 && GameScreen.noticeTimer > 0 && GameScreen.gameMode != 14 )
		{
			adjustGroup( 52 );
			updateAllFrames( 52 );
		}

		if ( GameScreen.screenState == 38 && GameScreen.alertTimer > 0 && GameScreen.currentState != 513 )
		{
			adjustGroup( 53 );
			updateAllFrames( 53 );
		}

		if ( GameScreen.screenState == 38 && GameScreen.alertDelay > 0 )
		{
			adjustGroup( 53 );
			updateAllFrames( 53 );
		}

		if ( GameScreen.screenState == 38 && GameScreen.noticeDelay > 0 )
		{
			adjustGroup( 52 );
			updateAllFrames( 52 );
		}

		if ( GameScreen.menuState == 5 )
		{
			if ( GameScreen.currentState == 520 || GameScreen.currentState == 620 || GameScreen.currentState == 521 )
			{
				if ( GameScreen.screenState == 38 )
				{
					// A negative attribute 17 on element 0 of group 66 calls updateHaptics before
					// the group is drawn.
					i2 = getSpriteAttr( 66, 0, 17 );
					if ( i2 < 0 )
						updateHaptics( 66 );
					updateAllFrames( 66 );
				}
			}
		}

		// Group 66 is drawn in endless or alt mode when a save exists and the state is not 509, or
		// in mode 14 or normal mode when countFourteen is 1 to 3. Only endless mode also starts
		// the script.
		if ( ( GameScreen.gameMode == MODE_ENDLESS || GameScreen.gameMode == MODE_ALT ) && GameScreen.currentState != 509 && GameScreen.hasSave ||
			GameScreen.gameMode == 14 && ( GameScreen.countFourteen == 1 || GameScreen.countFourteen == 2 || GameScreen.countFourteen == 3 ) ||
			GameScreen.gameMode == MODE_NORMAL && ( GameScreen.countFourteen == 1 || GameScreen.countFourteen == 2 || GameScreen.countFourteen == 3 ) )
		{
			updateAllFrames( 66 );
			if ( GameScreen.gameMode == MODE_ENDLESS )
			{
				GameScreen.playScriptAt( 3216, 66, MODE_ALT );
			}
		}

		if ( GameScreen.menuState == 5 && GameScreen.currentState == 620 )
		{
			if ( !GameScreen.drawPending )
			{
				boolean flag = true;
				int k = blendColor( 2640, -2559236, -16639701 );
				int l = 0;
				int m = 0;

				// animOffset 1 targets (621, 457). 3 targets (553, 388) but clears flag. 2 clears
				// flag. Any other value keeps flag with the point at (0, 0). The ring is drawn
				// only when menuStep is 3.
				if ( GameScreen.animOffset == 1 )
				{
					m = 621;
					l = 457;
				}
				else if ( GameScreen.animOffset == 3 )
				{
					m = 553;
					l = 388;
					flag = false;
				}

				if ( GameScreen.animOffset == 2 )
					flag = false;
				if ( flag )
					if ( GameScreen.menuStep == 3 )
					{
						i2 = (int) ( (long) ( 9 << 14 ) * Drawable.scale + 8192 >> 14 );
						drawTrail( Gfx.graphics, m, l, i2, k, 2 << 14 );
					}
			}
		}

		if ( GameScreen.currentState == 508 )
		{
			if ( GameScreen.screenState == 38 )
			{
				adjustGroup( 55 );
				updateAllFrames( 55 );
				Gfx.setClip( Gfx.graphics, 270 + GameScreen.phase, 115, 260, 136 );
				Gfx.setClip( Gfx.graphics, 0, 0, 320, 240 );
			}
		}

		if ( GameScreen.elapsedMillis != 0 )
		{
			adjustGroup( 58 );
			// Centres frame 0 of sprite 50 on element 0 of group 58 and stores the box in
			// clipRects[54], with slot 4 set to 1. A 20x10 frame at (100, 50) gives (90, 45, 20,
			// 10). Afterwards the current screen's group is adjusted again.
			int v = GameScreen.sprites[ 50 ].getWidth( 0 );
			int t = GameScreen.sprites[ 50 ].getHeight( 0 );
			i2 = getSpriteAttr( 58, 0, 2 ) - v / 2;
			int l3 = getSpriteAttr( 58, 0, 3 ) - t / 2;
			GameScreen.clipRects[ 54 ][ 0 ] = i2;
			GameScreen.clipRects[ 54 ][ 1 ] = l3;
			GameScreen.clipRects[ 54 ][ 2 ] = v;
			GameScreen.clipRects[ 54 ][ 3 ] = t;
			GameScreen.clipRects[ 54 ][ 4 ] = 1;
			updateAllFrames( 58 );
			adjustGroup( GameScreen.screenId );
		}
		else
		{
			// Slot 4 is cleared so that the stored box is marked inactive while elapsedMillis is
			// 0.
			GameScreen.clipRects[ 54 ][ 4 ] = 0;
		}

		if ( GameScreen.screenId != 132 )
			drawStatusPanel();
	}

	/**
	 * Stores both the minute count and its millisecond value. Five minutes gives 300000. Because
	 * the product is computed in int, inputs above 35791 minutes overflow, and negative inputs
	 * give negative milliseconds.
	 */
	public static void setTimeLimit( int minutes )
	{
		GameScreen.timeLimitMinutes = minutes;
		GameScreen.timeLimitMillis = minutes * 60 * 1000;
	}

}
