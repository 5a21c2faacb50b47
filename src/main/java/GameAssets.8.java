import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameAssets
{
    public static int state;
    private static Object[] cache;
    private static int[] ids;
    private static int loadedCount = 0;
    private static Sprite activeSprite;
    public static byte[] buffer;
    public static Actor currentSprite;
    public static Actor imageCache = null;
    public static int scrollOffset;
    public static int flags;
    public static boolean active2;
    public static int[] masks = new int[8];
    public static Actor[] bodies;
    public static int selectedX;
    public static int selectedY;
    public static int focusType;
    public static int focusIndex;
    public static int totalCount;
    public static byte mode;
    public static boolean paused = false;
    public static boolean finished;
    public static int[] listOffsets = null;
    public static boolean bossDone;
    public static boolean ballMoved;
    public static boolean menuOpen = false;
    public static Actor menuNode;
    public static boolean allowSpawn;
    public static boolean gameOver2;
    public static int frameCount;
    public static int[][][] tables;
    public static boolean[] slotEnabled2;
    public static int activeSlot;
    public static int maxEntryCount;
    public static int lastState;
    public static int roundCounter;
    public static int writeBase;
    public static int loadedTotal;
    public static int remainingBudget;
    public static int currentEntry;
    public static int partialCount;
    public static int entryLength;
    public static boolean refreshed;
    public static byte[] tab;
    public static int menuMode;
    public static int difficulty;
    public static int currentIndex2;
    public static boolean dirty3;
    public static int[] aimIntVec = newVector( 0, 0 );
    public static int aimPower;
    public static int[] aimOffset = newVector( 0, 0 );
    public static Actor leftNode;
    public static Actor cueBall;
    public static Sprite[] entries = new Sprite[50];
    public static Sprite highlightEntry;
    public static Sprite cursorEntry;
    public static Sprite[] anims;
    public static Sprite[] arrowButtons;
    public static Sprite[] cardSprites = new Sprite[7];
    public static Sprite[] footerButtons;
    public static Sprite leftPanel;
    public static Sprite activeFont;
    public static boolean fillPaused;
    public static Sprite counterItem;
    public static int maxItems;
    public static Sprite okSprite;
    public static Sprite bottomBar;
    public static Actor[][] nodePairs = new Actor[200][2];
    public static int currentIndex;
    public static int pairIndex;
    public static boolean ready2;
    public static int enabledMask = 7;
    public static int[] lastPoints = new int[2];
    public static String[] playerNames = new String[2];
    public static int currentSide;
    public static int[][] scores = new int[2][4];
    public static int[] levelSelect = new int[2];
    public static short[] keyCodes = new short[32];
    public static short[] keyStates = new short[32];
    public static byte[] bulkData;
    public static int spriteX;
    public static int spriteY;
    public static int frameIndex;
    public static short headerSize;
    public static int[][] positions = new int[15][2];
    public static Sprite counterLabel;
    public static boolean loadedFlag;
    public static int[] selectedSlots = new int[2];
    public static int portraitX;
    public static int baseX = 37 - currentSide * 37;
    public static int baseY;
    public static Image backImage;
    public static boolean initialized;
    public static StringBuffer[][] cardNames = new StringBuffer[3][1];
    public static int selectedIndex3;
    public static int[] caseMap;
    public static long timerDeadline;

	// picks one of four resources by a random roll and aimPower, then reads its header
	public static void hasConfig()
	{
		int resIndex;
		if( difficulty == 2 )
		{
			// The threshold checks run in this order so the lower one wins: an aimPower under 9830
			// ends on 87 even though it also passed the 15564 test. A roll of 2 only matters when
			// aimPower is 15564 or more.
			final int roll = randomInt( 3 );
			resIndex = 85;
			if( roll == 2 )
			{
				resIndex = 86;
			}
			
			if( aimPower < 15564 )
			{
				resIndex = 88;
			}
			
			if( aimPower < 9830 )
			{
				resIndex = 87;
			}
		}
		else
		{
			// Same selection as above on resources 81 to 84, which preloadSlots(8) retains. The
			// branch above uses 85 to 88, which preloadSlots(9) retains.
			final int roll = randomInt( 3 );
			resIndex = 81;
			if( roll == 2 )
			{
				resIndex = 82;
			}
			
			if( aimPower < 15564 )
			{
				resIndex = 84;
			}
			
			if( aimPower < 9830 )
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
		aimPower = readInt( data, dataIdx );
		dataIdx += 4;
		
		aimIntVec[ 0 ] = readInt( data, dataIdx );
		dataIdx += 4;
		aimIntVec[ 1 ] = readInt( data, dataIdx );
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
			// Each key byte is sign-extended into the short table, so a byte above 0x7F is stored
			// as a negative value.
			final int cd = data[ dataIdx++ ];
			keyCodes[ i ] = (short) cd;
		}
		
		// Everything after the 32 key bytes is copied out. A resource shorter than 58 bytes makes
		// this length negative.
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

        // The four retains are only queued. This call performs the loads so the resources are
        // present before hasConfig reads them.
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

        // Flushes the queued releases in the same way preloadSlots flushes its retains.
        loadResources(-1);
    }

    // removes the sprites of active actors (priority up to 15) from the render queue
    public static void updateNodes( final Actor node )
    {
        Actor n = node;
        // The walk stops at the first node whose priority is above 15, not only at the end of the
        // list.
        while( n != null && n.priority <= 15 )
        {
            if( !n.inactive )
            {
                n.sprite.dequeue();
            }
            n = n.next;
        }
    }

    // adds the sprites of active actors (priority up to 15) to the render queue
    public static void refreshNodes( final Actor node )
    {
        Actor n = node;
        while( n != null && n.priority <= 15 )
        {
            if( !n.inactive )
            {
                n.sprite.enqueue();
            }
            n = n.next;
        }
    }

    // resets the first frame of every actor after the cue ball
    public static void resetRenderTables()
    {
        Actor node = cueBall.next;
        while( node != null && node.priority <= 15 )
        {
            // Priority 8 keeps its frame. Priorities 1 to 7 get image 29, and every other priority
            // up to 15 gets image 31.
            if( node.priority != 8 )
            {
            	if( (node.priority >= 1) && (node.priority < 8) )
            	{
            		node.sprite.frames[ 0 ] = getImage( 29 );
            	}
            	else
            	{
            		node.sprite.frames[ 0 ] = getImage( 31 );
            	}
            }
            
            node = node.next;
        }

        // Masks 2, 3, 6 and 7 are left untouched.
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
        Actor node = cueBall.next;
        while( node != null && node.priority <= 15 )
        {
        	// The entry table uses 9-byte records with the image id at byte 4 of each record.
        	// frame stays 0, so the nodes read records 1, 2, 3 and so on in list order.
        	final int imageId = readInt( tab, 9 * (frame+i) + 4 );
        	node.sprite.frames[ 0 ] = getImage( imageId );
        	++i;
            node = node.next;
        }

        masks[ 1 ] = 0x0000FEFE;
        masks[ 5 ] = 0x0000FEFE;
        masks[ 0 ] = 0x0000FEFE;
        masks[ 4 ] = 0x0000FEFE;

        active2 = true;
    }

    // runs the queued screen sequence to its end, stepping through the node pairs
    public static void resetSequence()
    {
        // Seeds the queue with state 0. The loop then runs until the queue top reads -1.
        ScreenFlow.queueTop = 0;
        ScreenFlow.queuedStates[ 0 ] = 0;
        ScreenFlow.handleSequence( 0, 0, false );

        while (ScreenFlow.queuedStates[ScreenFlow.queueTop] != -1)
        {
            ScreenFlow.handleSequence( ScreenFlow.queuedStates[ScreenFlow.queueTop], 1, true );

            // Once every stored pair has been consumed, the focus fields are cleared for each
            // remaining step instead of reading past currentIndex.
            if (pairIndex >= currentIndex)
            {
                focusType = -1;
                focusIndex = -1;
                selectedX = 0;
                selectedY = 0;
                bodies = null;
                continue;
            }

            selectedX = nodePairs[ pairIndex ][ 1 ].coord;
            selectedY = nodePairs[ pairIndex ][ 0 ].coord;
            focusType = nodePairs[ pairIndex ][ 0 ].priority;
            focusIndex = nodePairs[ pairIndex ][ 1 ].priority;
            // pairIndex advances only here, so each pair is handed out at most once per pass.
            bodies = nodePairs[ pairIndex++ ];
        }
    }

    // draws a small red crosshair at the given point
    public static void drawCrosshair( final Graphics graphics, final int x, final int y )
    {
        graphics.setColor( 0x00FF0000 );
        // The ticks sit 6 pixels from the centre on each axis, and each tick points back toward
        // the centre.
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

        // The left card is drawn with state false and the right card with state true.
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
        cardSprites[levelSelect[0]].enqueue();
        cardSprites[levelSelect[1]].enqueue();
        // The current side's animation is only shown while state 17 is on top of the stack.
        if( ScreenFlow.stateStack[ScreenFlow.stackTop] == 17 )
        {
            anims[currentSide].enqueue();
        }

        // The arrows appear only when initialized is set and active2 is clear. Any other
        // combination hides them.
        if( !active2 && initialized )
        {
            arrowButtons[0].looping = false;
            arrowButtons[1].looping = false;
            arrowButtons[0].enqueue();
            arrowButtons[1].enqueue();
        }
        else
        {
            arrowButtons[0].dequeue();
            arrowButtons[1].dequeue();
        }

        footerButtons[0].enqueue();
        footerButtons[1].enqueue();
        drawButtons();
    }

    public static void updateTabs()
    {
        cardSprites[levelSelect[0]].dequeue();
        cardSprites[levelSelect[1]].dequeue();

        // anims, arrowButtons and footerButtons may still be null here, so each group is checked
        // first. The cards are not checked.
        if( anims != null )
        {
            anims[0].dequeue();
            anims[1].dequeue();
        }

        if( arrowButtons != null )
        {
            arrowButtons[0].dequeue();
            arrowButtons[1].dequeue();
        }

        if( footerButtons != null )
        {
            footerButtons[0].dequeue();
            footerButtons[1].dequeue();
        }
    }

    public static void drawHighlight()
    {
        if( selectedIndex3 >= 0 )
        {
            // At most 3 lines are shown. For example, with maxItems 10 and pendingSequence 8, 2
            // lines remain, so lineHeight = 2*h + 3 for a glyph height h.
            int lineCnt = (counterItem.pendingSequence <= maxItems - 3) ? 3 : (maxItems - counterItem.pendingSequence);
            int lineHeight = lineCnt * SpriteSheet.getPaletteB( 35, 0 );
            int lineSpacing = (lineCnt - 1) * 3;
            lineHeight = lineHeight + lineSpacing;

            // caseMap values other than 0, 1 and 2 leave every sprite where it was.
            switch( caseMap[selectedIndex3] )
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
        // If this side's lastPoints is -1, it reuses side 0's slot. Otherwise slots are numbered
        // from 1, so card 0 maps to slot 1.
        selectedSlots[currentSide] = lastPoints[currentSide] == -1 ? selectedSlots[0] : index + 1;
        Sprite.loadColorTable( selectedSlots[currentSide] );
        playerNames[currentSide] = getString( 4849664 + index );

        if( menuMode == 1 && currentSide == 0 )
        {
            // In menu mode 1, side 0 shows the card name rather than the player name.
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

        // Side 1 may not pick the index already chosen by side 0.
        return (isBitSet(index) && index != levelSelect[0]);
    }

    // test if bit is set in enabled-mask
    public static boolean isBitSet( final int bit )
    {
        final int m = enabledMask;

        // enabledMask starts as 7, which enables bits 0 to 2. Java masks the shift count to 5
        // bits, so bit 32 tests bit 0 again.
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
        // Strictly less than, so the timer has not expired while startTime still equals the
        // deadline.
        return (timerDeadline < GameCanvas.startTime);
    }

    public static void clearTimer()
    {
        timerDeadline = 0L;
    }

    // counts the -1 separators in a table of 4-byte values
    public static int countEntries( final byte[] src )
    {
    	// The result is the number of -1 separators, which is also the number of rows. Values
    	// after the last separator do not form a row.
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
        		// Each separator before the wanted run resets the count. The separator that ends
        		// run idx pushes pos past idx and stops the loop.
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

    	// pos2 counts all values up to the end of run idx, and ret is the length of that run.
    	// Their difference is the number of values before the run, and idx adds one slot for each
    	// separator before it. Example: for the values 5, -1, 7, 8, -1 and idx 1, pos2 is 3 and
    	// ret is 2, giving 4*(3-2+1) = 8, the byte offset of 7.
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

        // The table is built only once per slot. A later call still retains and loads both
        // resources and updates maxEntryCount.
        if( tables[slot] == null && tables[slot] == null )
        {
            tables[slot] = new int[ countEntries( slot_tab ) ][];

            int pos = 0;
            int offset = 0;
            int cnt = 0;
            int cnt2 = 0;
            int tabId = 0;
			final int entsLoops = tables[ slot ].length;
            // The first pass only counts the ids so each row can be allocated at its exact size. A
            // row with no ids stays null, and hasEntry treats it as absent.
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

                    // Each id indexes a 9-byte record. The value at byte 4 is stored before the
                    // value at byte 0, and -1 means the field is unused.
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
        // With flag set, the area resource is released and null is returned. Only the slot
        // resource stays retained.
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

                    // Two separators in a row give an empty run, and that row is left null.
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
                // A data value equal to -1 always acts as a separator, so -1 cannot be stored as a
                // value.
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
        // Tables 0 to 2 are skipped. Each row found adds its length minus one.
        for( int i = 3; i < slotLoops; ++i )
        {
            if( tables[i] != null && slot < tables[i].length && tables[i][slot] != null )
            {
                retVal += tables[i][slot].length - 1;

                // Table 3 also loads every object in the row and adds its part count.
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
        writeBase = 0;
        loadedTotal = 0;
        lastState = 0;
        roundCounter = 0;
        partialCount = 0;
        entryLength = 0;

        // The size is computed only when the active slot is not disabled. lastState is also the
        // divisor that touchEntry uses.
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
            // The retains above are still queued, so their pending count is added to the total.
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
		
		// An entry is loaded one part per call. Callers repeat the same arguments until
		// partialCount drops back to 0.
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
			// The budget is decreased only for parts that do not complete the entry.
			remainingBudget = remainingBudget - 1;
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
			// For a nonzero b, lastState must be at least 4, because lastState / 4 is the divisor
			// here.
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

            // This runs first because the other code reads tab and the 9-byte records.
            // slotEnabled2 is sized only after all five loads have raised maxEntryCount.
            tab = loadTable( 1, 11, 95, false );
            loadTableFlat( 0, 96, true );
            loadTableFlat( 2, 98, true );
            loadTableFlat( 3, 97, true );
            loadTableFlat( 4, 95, true );

            slotEnabled2 = new boolean[maxEntryCount];
        }
    }

    public static void releaseEntry( final int index )
    {
        // Same 9-byte record layout as in loadTable. The same two fields are released by
        // freeEntry.
        int pos = 9 * index;
        int f = readInt( tab, pos + 4 );
        int s = readInt( tab, pos + 0 );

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
        int f = readInt( tab, pos + 4 );
        int s = readInt( tab, pos + 0 );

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
        // An index outside the array, or a missing array, counts as active.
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

        // data is changed in place by each decodePng call, and each image is created from its
        // current contents.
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

        buffer = null;

        graphics.drawImage( getImage( 54 ), 21, 80 + baseY - 6, Graphics.TOP | Graphics.LEFT );

        final int _y = 114;
        graphics.setClip( 11, _y, 69, 149 - _y + 1 );
        drawLineAndArc( graphics, 11, _y, 79, _y, 34, _y - 9, 0x00BCEECC );

        graphics.setClip( 0, baseY, 91, 160 + baseY );

        drawArrow( graphics, 44, 64 );
        drawArrow( graphics, 44, 90 );

        portraitX = scaleColor( index, 0x000080 );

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
            // The width includes the " x" suffix and the side 0 score for each of the 4 entries.
            final int w = measureText( getString( 4325397 + i ) + " x" + scores[0][i] );

            if( w > width ) width = w;
        }

        return width;
    }

    public static int maxTextWidth()
    {
        // The widest of six strings: 4325401, 4325394 and 4325387 to 4325390.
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

}
