/*
 * Runs a full-screen promotional menu for a 240x320 MIDP canvas, with all of its state held in
 * static fields. prepare reads the MIDlet's application properties to decide which of nine menu
 * items and which category entries are enabled and what URL each one opens. start resets
 * navigation. Each handleKey call in the splash state then decodes one step of images, text and
 * font from a packed resource file, while paint draws a progress bar. In the main state, handleKey
 * moves between enabled items and through category rows, paint draws the current item, and the
 * select key stores a URL in selectedUrl. The exit key makes the next call release everything and
 * return true.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class IgpPromo
{
	/**
	 * Path of the packed file last opened by loadData; getEntry reopens it when entries were not
	 * kept in memory.
	 */
	public static String resourcePath;
	/**
	 * Set from the height of the space glyph when the font loads; drawTextBlock uses it as the
	 * line advance and paint uses it for category row height.
	 */
	private static int lineHeight;
	/**
	 * Extra pixels added after every glyph; drawTextBlock takes one off again at the end of each
	 * line, so it never trails a line.
	 */
	public static int charSpacing = 0;
	public static int lineSpacing = 0;

	/**
	 * One of STATE_SPLASH, STATE_MAIN or STATE_EXIT, switched by handleKey.
	 */
	public static int state;
	/**
	 * Splash step counter; start sets it to -1 so that the first handleKey call loads step 0, and
	 * steps 0 to introLength are each loaded once.
	 */
	public static int introFrame;
	public static int introLength;

	// URL of each menu item
	public static String[] urls;

	// Number of enabled menu items
	public static int enabledCount;

	// Map for "ordinal -> urls[] index"
	public static int[] enabledIds;

	// Number of valid entries in each category
	public static int[] categoryCounts;

	/**
	 * Index into the per-category arrays, set by setupItem from selectedIndex 5, 6 or 7.
	 */
	public static int currentCategory;

	public static String selectedUrl = null;
	/**
	 * Index into urls and itemImages of the shown item, taken from enabledIds[cursor].
	 */
	public static int selectedIndex;

	// Data in memory
	public static int entryCount;
	/**
	 * Little-endian 32-bit start offsets relative to the data after the table; entry i ends where
	 * entry i+1 starts, so the last offset only marks the end and entryCount-1 entries are usable.
	 */
	public static int[] entryOffsets;
	public static byte[][] entryData;
	/**
	 * Shared read cursor for readUShort, readByte and readImage; each parse of a new entry resets
	 * it to 0 first.
	 */
	public static int readPos;

	/**
	 * textHeight and maxLineWidth hold the size measured by the most recent drawTextBlock call and
	 * are read by layout and paint.
	 */
	public static int textHeight;
	public static int maxLineWidth;
	/**
	 * One-shot flag that makes the next drawTextBlock measure without drawing; drawTextBlock
	 * clears it.
	 */
	public static boolean skipNextDraw;

	/**
	 * Highlighted row of the category list; scrollOffset is the first row shown and visibleRows
	 * how many fit.
	 */
	public static int selectedRow;

	public static Image[] itemImages;
	/**
	 * Per category, the icon of each entry indexed by entry position, not by row.
	 */
	public static Image[][] categoryImages;
	/**
	 * Holds the URL of each valid category entry, packed in row order; handleKey opens these in
	 * category mode.
	 */
	public static String[][] categoryLabels;
	public static int rowCount;
	/**
	 * Computed by paint as at most 5; handleKey relies on the value from the last paint to decide
	 * when Down scrolls.
	 */
	public static int visibleRows;
	public static int scrollOffset;

	/**
	 * True when at least one item is enabled; while false, handleKey returns true at once and
	 * paint draws nothing.
	 */
	public static boolean isActive;
	/**
	 * Position within enabledIds, wrapping at both ends when Left or Right is pressed.
	 */
	public static int cursor;

	public static int currentItem;

	/**
	 * Decides whether drawLabel shows the blinking label and whether the left button is drawn.
	 */
	public static boolean hasUrl;

	/**
	 * Bits of buttonFlags: BUTTON_LEFT draws icons[5] at bottom left, BUTTON_CENTER draws icons[4]
	 * at bottom right.
	 */
	private static final int BUTTON_LEFT = 1;
	private static final int BUTTON_CENTER = 2;
	public static boolean isCategoryMode;
	/**
	 * True for items 0, 1, 2 and 4, which place the title under the item image and centre the
	 * label box.
	 */
	public static boolean useAltLayout;

	/**
	 * Text id of the label drawn in the box, 10 normally and 11 with the alternate layout.
	 */
	public static int titleImageIndex;
	/**
	 * Label box computed by layout from the measured label text.
	 */
	public static int boxWidth;
	public static int boxHeight;
	public static int boxX;
	public static int boxY;
	/**
	 * Second image of resource entry 11, loaded only in Orange mode and drawn at bottom right on
	 * item 8.
	 */
	public static Image operatorLogo;

	public static Image categoryBanner;

	public static byte buttonFlags;

	/**
	 * Upper-cased, trimmed value of the URL-PT property, drawn under the banner on item 3 when
	 * non-empty.
	 */
	public static String ptCode;

	/**
	 * True when the URL-ORANGE property parses to 1; it hides the operator promo, demos and
	 * categories and enables item 8 instead.
	 */
	public static boolean orangeMode;
	/**
	 * Set once URL-TEMPLATE-GAME is present; URLs are then cut from KEY=value lists and placed
	 * into templates instead of read from separate properties.
	 */
	public static boolean useAppProperties;

	// Operator URL-TAG
	public static String operatorUrl;

	public static String title;

	/**
	 * Indexed by category number; loadCategory builds property names such as URL-WN-GANG from it.
	 */
	public static final String[] urlPropertyKeys = {
		"URL-WN", "URL-BS", "URL"
	};

	/**
	 * Eight images from entry 2: 0 to 3 are the arrow states, 4 and 5 the corner buttons, 6 the
	 * placeholder item image and 7 the last icon of categories 0 and 1.
	 */
	public static Image[] icons;
	/**
	 * Index 0 is the font as stored and index 1 the same PNG with palette colour 1 made red; a 0
	 * byte in text followed by the index picks one.
	 */
	private static Image[] fontImages;
	/**
	 * Per byte value, the glyph's x, y, width and height inside the font image.
	 */
	public static byte[][] glyphTable;
	/**
	 * Per-line widths, at most ten lines, allocated by start; drawTextBlock writes into it, so
	 * start must run before any text is measured.
	 */
	public static int[] lineWidths;
	/**
	 * End offset of each string in textData; every string is followed by one separator byte that
	 * drawTextById leaves out.
	 */
	public static short[] textEnds;
	public static byte[] textData;

	private static final int STATE_SPLASH = 0;
	private static final int STATE_MAIN = 1;
	private static final int STATE_EXIT = 3;

	/**
	 * Counts paints while an arrow is highlighted; once it passes 4, both highlight flags are
	 * cleared.
	 */
	public static int arrowAnimCount;
	public static boolean moveLeft;
	public static boolean moveRight;

	public static int highlightColor;
	/**
	 * Game URL template from URL-TEMPLATE-GAME; extractParam replaces its XXXX with a value.
	 */
	public static String templateUrl;

	/**
	 * Fills one horizontal line per row, clipped to the 240x320 screen, with a colour based on the
	 * absolute row number. Rows above 160 go from fromRGB toward toRGB, and rows below run back
	 * from toRGB toward fromRGB. From 0x000000 to 0x0088d7, green is 136*80/160 = 68 at row 80 and
	 * 136 - 136*40/160 = 102 at row 200.
	 */
	public static final void fillGradient(final Graphics g, final int x, final int y, int width, int height, final int fromRGB, final int toRGB)
	{
			final int r1 = fromRGB >> 16;
			final int g1 = (fromRGB >> 8 ) & 0xFF;
			final int b1 = (fromRGB ) & 0xFF;
			final int r2 = toRGB >> 16;
			final int g2 = (toRGB >> 8) & 0xFF;
			final int b2 = (toRGB ) & 0xFF;
			height = y + height > 320 ? 320-y : height;
			width = x + width > 240? 240-x: width;

			final int max_distance = 160;
			final int dr = (r2 - r1);
			final int dg = (g2 - g1);
			final int db = (b2 - b1);
			int distance;
			int r = r1;
			int gg = g1;
			int b = b1;

			for (int i = y; i < y + height; ++i)
			{
				// From the middle on, the gradient runs back starting at the end colour
				if (i < max_distance)
					distance = i;
				else if (i == max_distance)
				{
					r = r2;
					gg = g2;
					b = b2;
					distance = 0;
				}
				else
					distance = max_distance - i;

				g.setColor(r + dr * distance / max_distance, gg + dg * distance / max_distance,
						b + db * distance / max_distance);

				g.drawLine(x, i, x + width, i);
			}
	}
	/**
	 * Centres a 6-pixel outline of the given length on the 240-wide screen and fills it 2 pixels
	 * in. For length 180, amount 7 and total 14, the fill is 176*7/14+1 = 89 pixels. total must be
	 * positive, and amount is capped at total.
	 */
	public static final void drawProgressBar(final Graphics g, final int y, final int length, int amount, final int total)
	{
		if (amount > total)
			amount = total;

		final int BASE_X = (240 - length) / 2;
		final int BASE_Y = y;
		final int CUR_LEN = ((length - 2 - 2) * amount / total) + 1;

		g.setColor(0xFFFFFF);

		g.drawRect(BASE_X, BASE_Y, length, 6);

		g.setColor(0xFF0000);
		g.fillRect(BASE_X + 1 + 1, BASE_Y + 1 + 1, CUR_LEN, 3);
	}

	/**
	 * Reads a packed file made of a little-endian 16-bit count, count 32-bit offsets, then the
	 * entry bytes. With readAll, entries are read back to back right after the table, so the data
	 * is taken to start at offset 0 and to follow in offset order. Any exception, including a
	 * missing resource, returns false.
	 */
	public static final boolean loadData(final String name, final boolean readAll)
	{
		int i;

		clearData();
		resourcePath = name;

		try
		{
			// Open the input for this resource
			System.gc();
			// Resolves the name through String's class; the names passed here start with a slash
			// and are absolute.
			final InputStream s = "a".getClass().getResourceAsStream(name);
			System.gc();

			// Read number of resources
			entryCount  = s.read() & 0xFF;
			entryCount += (s.read() & 0xFF) << 8;

			// Read all offsets
			entryOffsets = new int[entryCount];

			for (i = 0; i < entryCount; i++)
			{
				entryOffsets[i]  = s.read() & 0xFF;
				entryOffsets[i] += (s.read() & 0xFF) << 8;
				entryOffsets[i] += (s.read() & 0xFF) << 16;
				entryOffsets[i] += (s.read() & 0xFF) << 24;
			}

			// Read all data in memory
			if (readAll)
			{
				int entrySize;
				entryData = new byte[entryCount][];

				// Stops before the last offset, which only marks the end; zero-size entries stay
				// null.
				for (i = 0; i < entryCount - 1; i++)
				{
					if ((entrySize = entryOffsets[i + 1] - entryOffsets[i]) > 0)
					{
						entryData[i] = new byte[entrySize];
						int got = 0;
						// Loops because InputStream.read may return fewer bytes than asked; at end
						// of stream the rest of the entry stays zero.
						while (got < entrySize)
						{
							final int n = s.read(entryData[i], got, entrySize - got);
							if (n < 0)
								break;
							got += n;
						}
					}
				}
			}

			// Close the stream
			s.close();
			System.gc();
		}
		catch (final Exception e)
		{
			return false;
		}

		return true;
	}
	/**
	 * After this, entryCount is 0, so getEntry returns null for every ID until loadData runs
	 * again.
	 */
	public static final void clearData()
	{
		resourcePath = null;
		entryOffsets = null;
		entryData = null;
		entryCount = 0;

		System.gc();
	}
	/**
	 * Gets the specified resource
	 */
	public static final byte[] getEntry(final int ID, final boolean copy)
	{
		byte[] data = null;
		int si;

		// Check resource ID
		if (ID < 0 || ID >= entryCount - 1)
			return null;

		// Check entry size
		if ((si = entryOffsets[ID + 1] - entryOffsets[ID]) == 0)
			return null;

		// In memory?
		if (entryData != null)
		{
			// Copy ?
			if (copy)
			{
				data = new byte[si];
				System.arraycopy(entryData[ID], 0, data, 0, si);
				return data;
			}

			// No, return reference
			else
				return entryData[ID];
		}

		// Resource is not in memory, so open its file
		try
		{
			final InputStream s = "a".getClass().getResourceAsStream(resourcePath);

			// Offset it to its position
			s.skip(2 + (4 * entryCount) + entryOffsets[ID]);

			// Read data
			data = new byte[si];
			s.read(data);

			// Close the file
			s.close();
		}
		catch (final Exception e)
		{
		}

		// Return the data
		System.gc();
		return data;
	}
	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234, and readPos moves on by 2.
	 */
	public static final int readUShort(final byte[] data)
	{
		return (data[readPos++] & 0xFF) | ((data[readPos++] & 0xFF) << 8);
	}
	public static final byte readByte(final byte[] data)
	{
		return (byte)(data[readPos++] & 0xFF);
	}
	/**
	 * Reads a length-prefixed image, a 16-bit size followed by that many bytes of encoded image,
	 * and leaves readPos just past it.
	 */
	public static final Image readImage(final byte[] data)
	{
		// Get size
		final int size = readUShort(data);
		final Image img = Image.createImage(data, readPos, size);
		readPos += size;

		return img;
	}

	/**
	 * Patches the PNG in place: it finds the last PLTE chunk type, overwrites the RGB triple of
	 * palette entry colorIndex, recomputes the chunk CRC and decodes the result. The chunk length
	 * is read big-endian from the 4 bytes before the type, so data must contain a PLTE chunk
	 * inside the given range. Because data is modified, any image wanted from the unpatched bytes
	 * must be decoded before this call.
	 */
	private static final Image createPngWithColor(final byte[] data, final int dataOffset, final int dataSize, final int colorIndex, final int color)
	{
		// search PLTE chunk index (the last match is used)
		int PLTEChunkIndex = 0;
		for(int i = dataOffset ; i < dataOffset + dataSize; i++)
		{
			if ((data[i] & 0xFF) == 80 && (data[i +1] & 0xFF) == 76 && (data[i +2] & 0xFF) == 84 && (data[i +3] & 0xFF) == 69 )
			{
				PLTEChunkIndex = i;
			}
		}

		// get chunk size
		final int chunkSize = ((data[PLTEChunkIndex - 4] << 24) & 0xFF000000) +
							((data[PLTEChunkIndex - 3] << 16) & 0xFF0000) +
							((data[PLTEChunkIndex - 2] << 8 ) & 0xFF00) +
							(data[PLTEChunkIndex - 1] & 0xFF);

		// replace color
		data[PLTEChunkIndex + 4 + colorIndex * 3	] = (byte)((color & 0xFF0000)>>16);
		data[PLTEChunkIndex + 4 + colorIndex * 3 +1] = (byte)((color & 0xFF00)>>8);
		data[PLTEChunkIndex + 4 + colorIndex * 3 +2] = (byte)(color & 0xFF);

		// The PNG CRC covers the chunk type and data, which is chunkSize+4 bytes starting at the
		// type.
		byte[] chunkC = new byte[chunkSize + 4];
		// get chunk data
		System.arraycopy(data, PLTEChunkIndex, chunkC, 0, chunkSize + 4);
		// calculate CRC
		final long[] crcTable = new long[256];
		// Builds the standard CRC-32 table for the reflected polynomial 0xEDB88320 that PNG uses.
		for (int n = 0; n < 256; n++)
		{
			long c = n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1L) == 1L) {
					c = 0xedb88320L ^ (c >> 1);
				}
				else {
					c >>= 1;
				}
			}
			crcTable[n] = c;
		}

		long crc = 0xffffffffL;
		for (int n = 0; n < chunkC.length; n++)
		{
			crc = crcTable[(int)((crc ^ chunkC[n]) & 0xff)] ^ (crc >> 8);
		}
		crc ^= 0xffffffffL;
		// write CRC
		data[PLTEChunkIndex + 4 + chunkSize  ] =  (byte)((crc & 0xFF000000L)>>24);
		data[PLTEChunkIndex + 4 + chunkSize + 1] =  (byte)((crc & 0xFF0000L )>>16);
		data[PLTEChunkIndex + 4 + chunkSize + 2] =  (byte)((crc & 0xFF00L  )>>8);
		data[PLTEChunkIndex + 4 + chunkSize + 3] =  (byte)((crc & 0xFFL    )>>0);

		// Creates the image from the PNG data with the patched palette
		System.gc();
		return Image.createImage(data, dataOffset, dataSize);
	}

	public static final void drawTextById(final int id, final Graphics g, final int x, final int y, final int anchor)
	{
		// Strings are stored back to back, so each one starts at the previous end. With
		// textEnds[0]=6 and textEnds[1]=13, id 1 starts at 6 and has 13-6-1 = 6 bytes. An empty
		// string skips drawTextBlock, leaving the old measurement and any pending skipNextDraw
		// unchanged.
		final int textStart = id == 0 ? 0 : textEnds[id - 1] & 0xFFFF;
		final int length = ((textEnds[id] & 0xFFFF) - textStart - 1);

		// Draw text
		if (length != 0)
			drawTextBlock(textData, textStart, length, g, x, y, anchor);
	}

	public static int fontIndex;
	public static final void drawText(final String text, final Graphics g, final int x, final int y, final int anchor)
	{
		// Each byte of the string is used as a glyph index into glyphTable.
		drawTextBlock(text.getBytes(), 0, text.length(), g, x, y, anchor);
	}
	/**
	 * First measures every line into lineWidths and sets maxLineWidth and textHeight, then draws
	 * glyph by glyph from fontImages unless skipNextDraw was set. g may be null only while
	 * skipNextDraw is set, as layout does.
	 */
	public static final void drawTextBlock(final byte[] text, final int textStart, final int length, final Graphics g, final int x, final int y, final int anchor)
	{
		int i;

		// Calculates the lines width
		int cy = 0;
		lineWidths[0] = 0;
		maxLineWidth = 0;

		for (i = textStart; i < textStart + length; i++)
		{
			final int char_ptr = text[i] & 0xFF;

			if (char_ptr == '\n' && cy < 10)
			{
				lineWidths[cy] -= charSpacing;

				if (lineWidths[cy] > maxLineWidth)
					maxLineWidth = lineWidths[cy];

				lineWidths[++cy] = 0;
			}

			else if (char_ptr != 0 && char_ptr != 1)
				lineWidths[cy] += glyphTable[char_ptr][2] + charSpacing;
		}

		lineWidths[cy] -= charSpacing;

		if (lineWidths[cy] > maxLineWidth)
			maxLineWidth = lineWidths[cy];

		// Three lines with lineHeight 12 and lineSpacing 2 give 3*12 + 2*2 = 40.
		textHeight = ((cy + 1) * lineHeight) + (cy * lineSpacing);

		// Only measure the text this time
		if (skipNextDraw)
		{
			skipNextDraw = false;
			return;
		}

		// Begin drawing
		cy = y + ((lineSpacing * cy) / 2);
		int lineIndex = 0;

		// Vertical anchoring
		if ((anchor & Graphics.BOTTOM) != 0)
			cy -= textHeight;
		else if ((anchor & Graphics.VCENTER) != 0)
			cy -= textHeight >> 1;

		// Begin drawing
		int cx = x;
		boolean newLine = true;

		for (i = textStart; i < textStart + length; i++)
		{
			final int char_ptr = text[i] & 0xFF;

			/* Detect new line */
			if (newLine)
			{
				// Horizontal anchoring
				cx = x;

				// Each line is placed from its own measured width, so lines of a centred block are
				// centred one by one.
				if ((anchor & Graphics.RIGHT) != 0)
					cx -= lineWidths[lineIndex];
				else if ((anchor & Graphics.HCENTER) != 0)
					cx -= lineWidths[lineIndex] >> 1;

				// Don't check again
				newLine = false;
			}

			/* New line */
			if (char_ptr == '\n' && lineIndex < 10)
			{
				cy += lineHeight + lineSpacing;
				lineIndex++;

				// Need to recalculate position for the next line
				newLine = true;
				continue;
			}

			// Control character: the next byte selects the font
			else if (char_ptr == 0)
			{
				fontIndex = text[++i] & 0xFF;
				continue;
			}

			// Draw character
			g.setClip(cx, cy, glyphTable[char_ptr][2], glyphTable[char_ptr][3]);
			g.drawRegion(fontImages[fontIndex], glyphTable[char_ptr][0], glyphTable[char_ptr][1], glyphTable[char_ptr][2],
					glyphTable[char_ptr][3], 0, cx, cy, Graphics.LEFT | Graphics.TOP);

			cx += glyphTable[char_ptr][2] + charSpacing;
		}

		// Restore clip region and font
		g.setClip(0, 0, 240, 320);
		fontIndex = 0;
	}

	/**
	 * Must run before start, which reads enabledIds[0]; introLength 14 is the last splash step,
	 * which frees the packed data.
	 */
	public static final void prepare()
	{
		loadProperties();
		introLength = 14;
	}
	// Flags: 1 rejects empty values, 2 rejects "DEL", 4 rejects "NO" and "0"
	public static final boolean isValidValue(final String s, final int flags)
	{
		if (s == null)
		{
			if ((flags & 1) == 0)
				return true;

			return false;
		}

		final String z = s.trim();

		if ((((flags & 1) != 0) && z.length() == 0) ||
			(((flags & 2) != 0) && z.toUpperCase().compareTo("DEL") == 0) ||
			(((flags & 4) != 0) && (z.toUpperCase().compareTo("NO") == 0 || z.toUpperCase().compareTo("0") == 0)))
		{
			return false;
		}

		return true;
	}

	/**
	 * Looks up key in a list such as KEY=value;KEY2=value2, trims and upper-cases the value, then
	 * puts it in place of XXXX in the template. With value 1234 and template A-XXXX-B the result
	 * is A-1234-B. Empty, 0 and NO give an empty string, DEL comes back as DEL, and a template
	 * without XXXX fails in substring and also gives an empty string.
	 */
	private static final String extractParam(final String urlString, final String key, final String urlTemplate)
	{
		String urlObtained = "";

		try
		{
			if (urlTemplate == null || urlString == null || key == null)
			{
				return urlObtained;
			}
			// Finds the key and the string
			final String k = key + "=";
			final int keyPos = urlString.indexOf(k);

			if(keyPos < 0)
			{
				return urlObtained;
			}

			// Skips past the key and its equals sign.
			final int start = keyPos + key.length() + 1;

			final String urlTemplateTrimmed = urlTemplate.trim();
			if(urlTemplateTrimmed.length() <= 0)
			{
				return urlObtained;
			}

			// Finds the end of string
			int end = urlString.indexOf(";", start);

			if (end < 0){
				end = urlString.length();
			}
			urlObtained = urlString.substring(start, end).trim().toUpperCase();

			if (urlObtained.length() != 0 && !(urlObtained.compareTo("0") == 0 || urlObtained.compareTo("NO") ==0))
			{
				// Put the value in place of XXXX in the template
				if(urlObtained.compareTo("DEL") !=0)
				{
					int indexOfXXXX = urlTemplateTrimmed.indexOf("XXXX");
					urlObtained = urlTemplateTrimmed.substring(0, indexOfXXXX) + urlObtained + urlTemplateTrimmed.substring(indexOfXXXX + "XXXX".length());
				}
			}
			else
			{
				urlObtained = "";
			}
		}
		catch (final Exception e)
		{
			urlObtained = "";
		}

		return urlObtained;
	}

	/**
	 * Fills urls[index] from a template list or from a separate URL- property, and appends index
	 * to enabledIds when the value passes condFlags, so items are enabled in call order. Any
	 * exception is swallowed, so after enabling, a null value leaves the item enabled with a null
	 * URL.
	 */
	private static final void loadUrl(final int index, final String key, final int condFlags, String property, final String urlTemplate)
	{
		try
		{
			if (useAppProperties)
			{
				urls[index] = extractParam(((MIDlet) GloftMDPL.instance).getAppProperty(property), key, urlTemplate);
			}
			else
			{
				if (property == "IGP-DEMOS")
					urls[index] = ((MIDlet) GloftMDPL.instance).getAppProperty("URL-DEMO-" + key);
				else
					urls[index] = ((MIDlet) GloftMDPL.instance).getAppProperty("URL-" + key);
			}

			if (isValidValue(urls[index], condFlags))
			{
				enabledIds[enabledCount++] = index;

				// Reached only when condFlags lacks 4; NO or 0 then keeps the item enabled but
				// with an empty URL, so setupItem gives it no label.
				if (urls[index].toUpperCase().compareTo("NO") == 0 || urls[index].toUpperCase().compareTo("0") == 0)
					urls[index] = "";
			}
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * Reads the URLs of one category's entries, packs the valid ones into categoryLabels and
	 * records in categoryIds which entry each row shows. categoryItemIds maps an entry to its text
	 * id: for category 1 with base 16, entry PSOL at position 2 uses text 18. The menu item id is
	 * enabled when at least one entry is valid. In Orange mode the arrays stay empty and the count
	 * stays 0.
	 */
	private static final void loadCategory(final int catIndex, final String[] categories, final int id, final int length, final int gamesVectorBaseIndex, String property)
	{
		categoryLabels[catIndex] = new String[length];
		categoryIds[catIndex]    = new int[length];
		categoryItemIds[catIndex] = new int[length];
		int catCount = 0;

		if(!orangeMode)
		{
			String urlTemplate="";
			if (useAppProperties)
			{
				try
				{
					// From here property holds the value of the named property, not its name.
					property = ((MIDlet) GloftMDPL.instance).getAppProperty(property);

					if(catIndex != 2)
					{
						urlTemplate=templateUrl;
					}
					else
					{
						// A null operatorUrl throws here and leaves the template empty, so
						// extractParam gives empty URLs for this category.
						if(operatorUrl.length() > 0){
							urlTemplate = operatorUrl+"&ctg=XXXX";
						}
					}
				}
				catch (Exception e) {}
			}

			for (int c = 0; c < categories.length; c++)
			{
				try
				{
					String url = "";
					// The last entry of a category has its own URL
					if (c == length - 1)
					{
						if(catIndex <= 1)
						{
							if(!useAppProperties)
							{
								url = ((MIDlet) GloftMDPL.instance).getAppProperty(urlPropertyKeys[catIndex]);
							}
							else
							{
								if(operatorUrl.length() > 0)
								{
									url = extractParam(((MIDlet) GloftMDPL.instance).getAppProperty("IGP-CATEGORIES"), categories[c], operatorUrl+"&ctg=XXXX");
								}
							}
						}
						else
						{
							url = operatorUrl;
						}
					}
					else
					{
						if (useAppProperties)
						{
							url = extractParam(property, categories[c], urlTemplate);
						}
						else
						{
							url = ((MIDlet) GloftMDPL.instance).getAppProperty(urlPropertyKeys[catIndex] + "-" + categories[c]);
						}
					}

					if (isValidValue(url, 7))
					{
						categoryLabels[catIndex][catCount] = url;
						categoryIds[catIndex][catCount++] = c;
						categoryItemIds[catIndex][c] = gamesVectorBaseIndex + c;
					}
				}
				catch (final Exception e)
				{
				}
			}

			if (catCount > 0)
			{
				enabledIds[enabledCount++] = id;
				categoryCounts[catIndex] = catCount;
			}
		}
	}
	/**
	 * Decides which of the nine menu items are enabled: 0 to 2 game promos, 3 the operator promo,
	 * 4 the demo, 5 to 7 the category lists and 8 the Orange operator link. enabledIds holds nine
	 * slots, one for each possible item.
	 */
	private static final void loadProperties()
	{
		final String[] propertyKeys = {
			"ASP3", "DOND", "BBRK"
		};

		final String[] demoPropertyKeys = {
			"BCDE"
		};

		enabledCount = 0;
		enabledIds = new int[9];

		urls = new String[9];

		final String[][] categoryPropertyKeys =
		{
				{ "GANG", "SCDA", "BRBO", "WN"},
				{ "RF07", "LOST", "PSOL", "BS"},
				{ "GOTW",   "ARCADE",  "OPERATOR" }
		};

		// init properties
		categoryLabels = new String[3][];
		categoryIds = new int[3][];
		categoryItemIds= new int [3][];
		categoryCounts = new int[3];

		// check if is in Orange mode or not
		try
		{
			// A missing property makes parseInt throw, which leaves orangeMode at its current
			// value.
			orangeMode = Integer.parseInt(((MIDlet) GloftMDPL.instance).getAppProperty("URL-ORANGE")) == 1;
		}
		catch (final Exception e)
		{
			// Missing or malformed property: not in Orange mode
		}

		try
		{
			// A missing property makes trim throw, which leaves useAppProperties at its current
			// value.
			templateUrl = ((MIDlet) GloftMDPL.instance).getAppProperty("URL-TEMPLATE-GAME").trim();
			useAppProperties = true;
		}
		catch (final Exception e)
		{
			// No template: URLs are read from separate properties
		}

		// With flag 2, only a DEL value keeps these items out, so promo items 0 to 2 are enabled
		// even when their URL is empty.
		for (int i = 0; i < propertyKeys.length; i++)
			loadUrl(i, propertyKeys[i], 2, "IGP-PROMOS", templateUrl);

		// Load operator url
		try
		{
			operatorUrl = ((MIDlet) GloftMDPL.instance).getAppProperty("URL-OPERATOR");
			ptCode = ((MIDlet) GloftMDPL.instance).getAppProperty("URL-PT").toUpperCase().trim();
		}
		catch (final Exception e)
		{
		}

		if (!orangeMode && isValidValue(operatorUrl, 7))
		{
			loadUrl(3, "PROMO", 7, "IGP-CATEGORIES", operatorUrl+"&ctg=XXXX");
		}

		// Load demos
		if (!orangeMode)
		{
			for (int i = 0; i < demoPropertyKeys.length; i++)
				loadUrl(4 + i, demoPropertyKeys[i], 7, "IGP-DEMOS", templateUrl);
		}

		// Load categories
		loadCategory(0, categoryPropertyKeys[0], 5, 4, 12, "IGP-WN");
		loadCategory(1, categoryPropertyKeys[1], 6, 4, 16, "IGP-BS");
		loadCategory(2, categoryPropertyKeys[2], 7, 3, 20, "IGP-CATEGORIES");

		// Load operator link in Orange mode
		if( orangeMode)
		{
			try
			{
				urls[8] = ((MIDlet) GloftMDPL.instance).getAppProperty("URL-OPERATOR");

				if (isValidValue(urls[8], 3))
				{
					enabledIds[enabledCount++] = 8;
				}
			}
			catch (final Exception e){}
		}
		isActive = (enabledCount > 0);
	}

	/**
	 * Resets the screen to the first splash step and the first enabled item. When nothing is
	 * enabled, enabledIds[0] is 0 and isActive keeps the screen inert.
	 */
	public static final void start(final String title, final int menuType)
	{
		IgpPromo.title = title;
		IgpPromo.introFrame = -1;
		cursor = 0;
		IgpPromo.state = STATE_SPLASH;
		IgpPromo.selectedIndex = enabledIds[0];
		scrollOffset = 0;
		selectedRow = 0;
		fontIndex = 0;
		lineWidths = new int[10];
	}

	/**
	 * Checks if the specified ID is enabled
	 */
	public static final boolean isEnabled(final int id)
	{
		boolean enabled = false;

		for (int i = 0; i < enabledCount; i++)
		{
			if (enabledIds[i] == id)
			{
				enabled = true;
				break;
			}
		}

		return enabled;
	}
	/**
	 * Loads splash step index, for 0 to 14. Steps 0 to 4 allocate arrays, read the packed file,
	 * text, font and icons, and later steps rely on them in that order. Steps 5 to 13 fill the
	 * images of items 0 to 8, with textIndex = index-5 as the item. Step 14 drops the raw packed
	 * data once everything is decoded.
	 */
	private static final void loadIntroStep(final int index)
	{
		readPos = 0;
		int resourceId = 0;
		final int textIndex = index - 5;
		int cat = 0;
		int entryId = 0;
		int count = 0;

		// Images of disabled items are skipped; enabled ones get a placeholder first
		if (textIndex > 0 && index < 14)
		{
			if (!isEnabled(textIndex))
				return;

			itemImages[textIndex] = icons[6];
		}

		switch (index)
		{
			case 0: // Intro
				itemImages = new Image[9];
				icons = new Image[8];

				categoryImages = new Image[3][];
				categoryImages[0] = new Image[4];
				categoryImages[1] = new Image[4];
				categoryImages[2] = new Image[3];

				return;

			case 1: // Load the menu resources
			{
				loadData("/dataIGP", true);
				return;
			}

			case 2: // Load text
			{
				byte[] data = getEntry(0, false);
				// The entry holds a skipped 16-bit value, the text length, the text bytes, another
				// skipped value, the string count, then count-1 end offsets; the last end is the
				// text length.
				readUShort(data);
				textData = new byte[readUShort(data)];
				System.arraycopy(data, readPos, textData, 0, textData.length);
				readPos += textData.length;
				readUShort(data);
				textEnds = new short[data[readPos++] & 0xFF | (data[readPos++] & 0xFF) << 8];
				for (int i = 0; i < textEnds.length - 1; i++)
					textEnds[i] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				textEnds[textEnds.length - 1] = (short) textData.length;
				return;
			}

			case 3: // Load font
			{
				fontImages = new Image[2];
				glyphTable = new byte[256][4];
				final byte[] data = getEntry(1, false);
				final int w = readUShort(data);
				// The first value is the PNG size w, read again by readImage after the rewind; the
				// recoloured copy is built from the same w bytes at offset 2 after the plain image
				// is decoded.
				readPos = 0;
				fontImages[0] = readImage(data);
				fontImages[1] = createPngWithColor(data, 2, w, 1, 0xFF0000);

				// Each glyph record is 5 bytes: byte value, x, y, width and height.
				count = readUShort(data) / 5;

				// Read characters data
				for (int i = 0; i < count; i++)
				{
					int c = readByte(data) & 0xFF;

					// Read header
					glyphTable[c][0] = readByte(data);
					glyphTable[c][1] = readByte(data);
					glyphTable[c][2] = readByte(data);
					glyphTable[c][3] = readByte(data);

					if (c == ' ')
						lineHeight = glyphTable[c][3];
				}

				return;
			}

			case 4: // Load basic icons
			{
				final byte[] data = getEntry(2, false);

				for (int i = 0; i < 8; i++)
					icons[i] = readImage(data);

				return;
			}

			case 5: // Loading basic images
			case 6:
			case 7:
				// Items 0, 1 and 2 read entries 3, 4 and 5.
				resourceId = 3 + textIndex;
				break;
			case 8:
				categoryBanner = readImage(getEntry(6, false));
				return;
			case 9:
				break;
			case 10:
				// Steps 10 to 12 fall through so that categories 0, 1 and 2 read three icons from
				// entries 8, 9 and 10.
				count = 3;
				entryId = 8;
			case 11:
				if (index == 11) {
					cat = 1;
					count = 3;
					entryId = 9;
				}
			case 12: // Loading category images
			{
				if (index == 12) {
					cat = 2;
					count = 3;
					entryId = 10;
				}
				final byte[] data = getEntry(entryId, false);

				for (int j = 0; j < count; j++)
				{
					categoryImages[cat][j] = readImage(data);
				}
				if (index != 12)
				{
					// Categories 0 and 1 have a fourth entry, whose icon is the shared icons[7].
					categoryImages[cat][count] = icons[7];
				}
				return;
			}
			case 13: // Operator logo check
				if (orangeMode)
				{
					final byte[] data = getEntry(11, false); // logo
					itemImages[8] = readImage(data);
					operatorLogo = readImage(data);
				}
				return;
			case 14: // End of loading
				clearData();
				return;
			default:
				return;
		}
		// Only step 9 gets here with index 9 or more; it reads item 4's image from entry 7.
		if(index>=9)
		{
			resourceId = 7 + textIndex - 4;
		}
		// Read the image
		itemImages[textIndex] = readImage(getEntry(resourceId, false));
	}
	/**
	 * A shallow release empties the item and category image slots but keeps the arrays, font and
	 * text. A deep one also frees the packed data, font, icons, text and title. Either one expects
	 * the arrays from splash step 0 to exist.
	 */
	public static final void release(final boolean deep)
	{
		int i;

		if (deep)
		{
			// Unload data
			clearData();

			glyphTable = null;
			fontImages = null;

			for (i = 0; i < 8; i++)
				icons[i] = null;

			icons = null;
		}

		for (i = 0; i < 9; i++)
			itemImages[i] = null;

		if (deep)
		{
			itemImages = null;
			operatorLogo = null;
			categoryBanner = null;
		}

		for (i = 0; i < categoryImages.length; i++)
		{
			if (categoryImages[i] != null)
			{
				for (int k = 0; k < categoryImages[i].length; k++)
					categoryImages[i][k] = null;
			}
		}

		if (deep)
		{
			categoryImages = null;
		}

		if (deep)
		{
			textEnds = null;
			textData = null;
			lineWidths = null;
			title = null;
		}

		System.gc();
	}

	/**
	 * Returns true when the screen has nothing to show or has finished, and false while it should
	 * keep running. In the splash state any key advances one loading step, so the caller has to
	 * keep calling it until the main state is reached.
	 */
	public static final boolean handleKey(final int key)
	{
		if (!isActive)
			return true;

		switch (state)
		{
			// Intro
			case STATE_SPLASH:
				if (introFrame++ >= introLength)
				{
					setupItem();
					state = STATE_MAIN;
				}
				else
					loadIntroStep(introFrame);

				break;

			// Main
			case STATE_MAIN:
				switch (key)
				{
					// Up
					case 3:
					case 21:
						if ((isCategoryMode && selectedRow > 0))
						{
							selectedRow--;

							if (selectedRow - scrollOffset < 0)
								--scrollOffset;
						}

						break;

					// Left
					case 5:
					case 23:
						if (enabledCount > 1)
						{
							// Wraps: with 3 enabled items, cursor 0 becomes 2.
							if (cursor-- == 0)
								cursor = enabledCount - 1;
							moveLeft = true;

							scrollOffset = 0;
							selectedRow = 0;

							setupItem();
						}

						break;

					// Select item
					case 6:
					case 25:
					{
						String url = urls[selectedIndex];

						// In a category list the URL of the highlighted row replaces the item's
						// URL.
						if (isCategoryMode)
							url = categoryLabels[currentCategory][selectedRow];

						if (url != null && url.length() > 0)
							selectedUrl = url;

						break;
					}

					// Right
					case 7:
					case 24:
						if (enabledCount > 1)
						{
							// No step while the left arrow is still highlighted
							if (!moveLeft)
							{
								if (cursor++ == enabledCount - 1)
									cursor = 0;
								moveRight = true;
							}

							scrollOffset = 0;
							selectedRow = 0;

							setupItem();
						}

						break;

					// Down
					case 9:
					case 32:
						if ((isCategoryMode && selectedRow < rowCount - 1))
						{
							selectedRow++;

							// With 5 visible rows and offset 0, moving to row 5 scrolls the offset
							// to 1.
							if (selectedRow - scrollOffset >= visibleRows)
								++scrollOffset;
						}

						break;

					// Exit
					case 26:
						// The exit only takes effect on the next call, which releases everything
						// and returns true.
						state = STATE_EXIT;
						break;
				}

				break;

			// Exit
			case STATE_EXIT:
				release(true);
				return true;
		}

		return false;
	}
	/**
	 * Derives everything about the item at cursor: its index, list mode, row count, label, buttons
	 * and layout. It has to run again after every cursor change.
	 */
	public static final void setupItem()
	{
		selectedIndex = enabledIds[cursor];
		buttonFlags = 0;
		currentItem = selectedIndex;

		selectedRow = 0;
		rowCount = 0;
		scrollOffset = 0;

		isCategoryMode = false;

		// Null, empty and DEL URLs give no label.
		hasUrl = (urls[selectedIndex] != null && urls[selectedIndex].length() > 0 && urls[selectedIndex].compareTo("DEL") != 0);
		highlightColor = 0xFF0000;

		// Items 5, 6 and 7 are the category lists
		if (selectedIndex == 5)
		{
			currentCategory = 0;
			isCategoryMode = true;
		}

		if (selectedIndex == 6)
		{
			currentCategory = 1;
			isCategoryMode = true;
		}

		if (selectedIndex == 7)
		{
			currentCategory = 2;
			isCategoryMode = true;
			hasUrl = true;
		}

		if (isCategoryMode)
		{
			rowCount = categoryCounts[currentCategory];
		}

		if (hasUrl || isCategoryMode)
			buttonFlags |= BUTTON_LEFT;

		buttonFlags |= BUTTON_CENTER;

		titleImageIndex = 10;
		// Items 0, 1, 2 and 4 use the alternate layout.
		useAltLayout = selectedIndex < 3 || (selectedIndex >= 4 && selectedIndex < 5);

		if (useAltLayout)
			titleImageIndex = 11;
		layout();

		if (selectedIndex == 8 && orangeMode )
		{
			// Raises the label box on the Orange operator item so that it clears the logo drawn at
			// the bottom.
			boxY = 320 - boxHeight - 75;	// correct box position
		}
	}
	/**
	 * Calculates the label and its button
	 */
	public static final void layout()
	{
		// Measures the label text without drawing it.
		skipNextDraw=true;
		drawTextById(titleImageIndex, null, 0, 0, 3);

		// For a 80-pixel line of height 14 the box is 84 wide at x 78 and y 153; without the
		// alternate layout y becomes 320-14-40 = 266.
		boxWidth = maxLineWidth+ 4;
		boxHeight = textHeight + 0;
		boxX = 120 - boxWidth / 2;
		boxY = 160 - boxHeight / 2;

		if(!useAltLayout)
		{
			boxY = 320 - boxHeight - 40;
		}
		else if(selectedIndex >= 4)
		{
			boxY += 20;
		}
	}

	/**
	 * Renders the specified IGP
	 */
	public static final void paint(final Graphics g)
	{
		int i, r, c;

		g.setClip(0, 0, 240, 320);

		if (!isActive)
			return;

		switch (state)
		{
			case STATE_SPLASH:
				// Background
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320);

				// Progress bar
				drawProgressBar(g, 160, 180, introFrame, introLength);

				// Title
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString(title, 120, 155, Graphics.BOTTOM | Graphics.HCENTER);

				break;

			case STATE_MAIN:

				g.setClip(0, 0, 240, 320);

				int topColor = 0x03141c, bottomColor = 0x0088d7;

				if(useAltLayout && selectedIndex >= 4)
				{
					topColor = 0xffb006;
					bottomColor = 0xf4f201;
				}
				if(selectedIndex == 3)
				{
					topColor = 0xffb006;
					bottomColor = 0xf4f201;
				}

				int textColor = 0xffffff;
				if(selectedIndex == 8 && orangeMode)
				{
					topColor = 0x0;
					bottomColor = 0x0;
				}

				fillGradient(g, 0, 0, 240, 320, topColor, bottomColor);

				// Draw left button
				if ((buttonFlags & BUTTON_LEFT) != 0)
					g.drawImage(icons[5], 2, 318, Graphics.LEFT | Graphics.BOTTOM);

				// Draw right button
				if ((buttonFlags & BUTTON_CENTER) != 0)
					g.drawImage(icons[4], 238, 318, Graphics.RIGHT | Graphics.BOTTOM);

				int imageY = 10;
				int textY = 39;
				int textAnchor = Graphics.TOP | Graphics.HCENTER;
				boolean drawImage = itemImages[selectedIndex]!=null;
				boolean drawText = true;

				if ( useAltLayout )
				{
					imageY = 15;
					// Needs an image for the current item: a 45-pixel image puts the title at 160
					// + (15+45)/2 = 190.
					textY = 160 + (imageY + itemImages[selectedIndex].getHeight()) /2;
					textAnchor = Graphics.HCENTER | Graphics.VCENTER;
				}
				// if not on a category list, center title vertically
				else if(!isCategoryMode)
				{
					textAnchor = Graphics.HCENTER | Graphics.VCENTER;
					textY = 160;
				}

				if (selectedIndex == 8)
				{
					if (orangeMode) //correct Orange image and text position
					{
						imageY = 25;
						g.drawImage(operatorLogo, 225, 305, Graphics.RIGHT | Graphics.BOTTOM);
						drawTextById(9, g, 30, 112, Graphics.TOP | Graphics.LEFT);
						drawText = false;
					}
					else
					{
						textY = 39;
						drawTextById(22, g, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					}
				}

				if (selectedIndex == 3)
				{
					if(ptCode != null && ptCode.length() > 0)
					{
						textY = 120;
						drawText(ptCode, g, 120, 220, Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(categoryBanner, 120, textY, Graphics.HCENTER | Graphics.VCENTER);
				}

				// Field object
				if (isCategoryMode)
				{
					final int gap = 4, border = 24, bw = 198;
					// row height calculated for 2-lines objects
					int rowHeight = Math.max(2*lineHeight, categoryImages[currentCategory][categoryIds[currentCategory][0]].getHeight()) + gap;
					// Taller rows for the third category
					if(currentCategory == 2) rowHeight +=10;
					final int max = 5;
					visibleRows = Math.min(rowCount, max);

					// Top of the list
					int normalAreaTop = ((320 - (visibleRows * rowHeight)) / 2);

					if(visibleRows < rowCount) normalAreaTop +=7;
					// Measures the title so that a long list can be pushed below it; this replaces
					// the label measurement from layout.
					skipNextDraw = true; //checking text height
					drawTextById(currentItem, null, 0, 0, 0);

					if(visibleRows > 3)
					{
						normalAreaTop += (textY + textHeight)/2;
					}

					// Draw arrows
					if (visibleRows < rowCount)
					{
						if (selectedRow > 0)
							drawArrow(g, 120, normalAreaTop - 8 - 2, 16, 0xffff, true, false);
						if (selectedRow < rowCount - 1)
							drawArrow(g, 120, normalAreaTop + visibleRows * rowHeight + 8 + 2, 16, 0xffff, true, true);
					}

					// Draw items
					final int icon_cx = border;
					int icon_cy = normalAreaTop + (rowHeight / 2);

					// Calculates the offset
					i = scrollOffset;

					// Draw values
					for (; i < scrollOffset + visibleRows; ++i)
					{
						// draw images
						r = icon_cy;
						c = categoryIds[currentCategory][i];

						// Icons are looked up by entry position through categoryIds, since rows
						// hold only the valid entries.
						g.drawImage(categoryImages[currentCategory][c], icon_cx,  r, Graphics.LEFT | Graphics.VCENTER);
						// draw text
						drawTextById(categoryItemIds[currentCategory][c], g, icon_cx + categoryImages[currentCategory][c].getWidth()+2, r, Graphics.LEFT | Graphics.VCENTER);
						icon_cy += rowHeight;
					}
					// draw selection
					final int f = selectedRow - scrollOffset;
					r = normalAreaTop + rowHeight * f;
					c = 120 - bw / 2;
					int a = rowHeight;
					g.setColor(textColor);
					g.drawRect(c, r, bw, a);
				}

				// Draw image
				if (drawImage)
					g.drawImage(itemImages[selectedIndex], 120, imageY, Graphics.TOP | Graphics.HCENTER);

				if ((selectedIndex != 8 || orangeMode == false)  && drawText)
				{
					// Draws the title
					drawTextById(currentItem, g, 120, textY, textAnchor);
				}

				if ((useAltLayout && selectedIndex >= 4 ) )
					drawTextById(23, g, 133, 110, Graphics.HCENTER | Graphics.VCENTER);

				// Blinking label
				if ( System.currentTimeMillis() % 1000 > 500 )
				{
					drawLabel(g);
				}

				final int offsetArrow = 2;
				if (enabledCount > 1)
				{
					// Cycles every 400 ms through offsets from 2 down to -2 and back, so both
					// arrows bob toward and away from the edges.
					i = Math.abs(Math.abs((int)System.currentTimeMillis())/50 %8 - 4) - 2;
					int indexLeft = 1;
					int indexRight = 3;
					if(moveLeft)
					{
						indexLeft = 0;
						arrowAnimCount++;
					}
						g.drawImage(icons[indexLeft], offsetArrow + i, 160, Graphics.VCENTER | Graphics.LEFT);
					if(moveRight)
					{
						indexRight = 2;
						arrowAnimCount++;
					}
						g.drawImage(icons[indexRight], 240 - offsetArrow - i, 160, Graphics.VCENTER | Graphics.RIGHT);

					if(arrowAnimCount > 4)
					{
						moveLeft=false;
						moveRight=false;
						arrowAnimCount=0;
					}
				}

				break;
		}
	}
	/**
	 * Draws a white triangle and then a smaller one in colour inside it. An even h is made odd so
	 * that both halves match: h 16 becomes 15 with half 7. A vertical arrow points up when s is
	 * false and down when s is true, and a horizontal one points right when s is false.
	 */
	public static final void drawArrow(final Graphics g, final int x, final int y, int h, final int colour, final boolean v,final boolean s)
	{
		final int mul = s ? -1 : 1;

		// Border
		if (h % 2 == 0)
			--h;

		g.setColor(0xFFFFFF);

		if (v)
			g.fillTriangle(x, y, x - (h >> 1), y + mul * (h >> 1), x + (h >> 1), y + mul * (h >> 1));
		else
			g.fillTriangle(x, y, x - mul * (h >> 1), y - (h >> 1), x - mul * (h >> 1), y + (h >> 1));

		// Colour
		g.setColor(colour);

		if (v)
			g.fillTriangle(x, y + mul, x - (h >> 1) + 2, y + mul * (h >> 1) - mul, x + (h >> 1) - 2, y + mul * (h >> 1) - mul);
		else
			g.fillTriangle(x - mul, y, x - mul * (h >> 1) + mul, y - (h >> 1) + 2, x - mul * (h >> 1) + mul, y + (h >> 1) - 2);
	}
	public static final void drawLabel(final Graphics g)
	{
		// Shown only for items with a URL, and paint calls it during the second half of each
		// second, which makes it blink.
		if (hasUrl)
		{
			// Draws the button background colour
			g.setColor(highlightColor);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			drawTextById(titleImageIndex, g, 120, (boxY + (boxHeight/2)) -3 , Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	/**
	 * Per category, the entry position shown on each row.
	 */
	public static int[][] categoryIds;
	/**
	 * Per category, the text id of each entry by entry position.
	 */
	public static int[][] categoryItemIds;
}
