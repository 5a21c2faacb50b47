import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameAssets {

    public static int loadedCount;
    private static Object[] resourceCache;
    private static int[] cachedInts;
    private static Sprite activeWidget;
    /** Index 0 holds the font image. */
    public static Image[] images = new Image[] {null, null};
    public static byte charSpacing;
    public static byte spaceWidth;
    public static byte tabWidth;
    public static byte lineHeight;

    /** Sine lookup table, loaded from resource 99. */
    public static int[] levels;

    /** Square root lookup table, loaded from resource 100. */
    public static int[] buffer;

    private static long crcTable[];
    public static byte[] cachedData;
    public static Actor imageCache = null;
    public static int readIndex = 0;
    public static int cachedTable[] = null;
    public static boolean active2;
    public static int masks2[] = new int[8];
    public static int points[][] = new int[5][2];
    public static int queueBuf[] = new int[18];
    public static boolean dirty;
    public static byte mode2;
    public static int lastState;
    public static boolean busy;
    public static boolean ready;
    public static Sprite activeFont;

    public static void drawStyledText(Graphics gfx, String s, int posX, int posY, int colorScheme)
    {
        int     lineY       = 0;
        int     cursorY     = 0;
        int     xOffset     = 0;
        boolean fAcc  = false;
        boolean fAcc2 = false;
        boolean fAcc3 = false;
        // Schemes 9, 10 and 11 draw glyphs from rows 24, 48 and 72 pixels lower in the font sheet.
        // Other schemes go to setFontColor.
        if (colorScheme == 9) {
            fAcc         = true;
        } else if (colorScheme == 10) {
            fAcc2        = true;
        } else if (colorScheme == 11) {
            fAcc3        = true;
        } else {
            setFontColor(colorScheme);
        }
        byte[] decodedpxdata = s.getBytes();
        int width      = gfx.getClipX();
        int height     = gfx.getClipY();
        int pixelData     = gfx.getClipWidth();
        int serverPort    = gfx.getClipHeight();
        int i = 0;
        while (i < decodedpxdata.length)
        {
            // The clip is restored before each glyph because drawClipped may change it.
            gfx.setClip(width, height, pixelData, serverPort);
            int ch = decodedpxdata[i] & 0xFF;
            switch (ch)
            {
                // An underscore is an escape: the next character selects a mode or a glyph row,
                // and neither character is drawn. A trailing underscore ends drawing.
                case 95: // '_'
                    i++;
                    if (i >= decodedpxdata.length) return;
                    ch = decodedpxdata[i] & 0xFF;
                    switch (ch)
                    {
                        case 49: // '1'
                            setFontColor(1);
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                        case 50: // '2'
                            setFontColor(2);
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                        case 57: // '9'
                            fAcc  = true;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                        case 45: // '-'
                            fAcc  = false;
                            fAcc2 = true;
                            fAcc3 = false;
                            break;
                        case 61: // '='
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = true;
                            break;
                        default:
                            setFontColor(0);
                            fAcc  = false;
                            fAcc2 = false;
                            fAcc3 = false;
                            break;
                    }
                    break;
                // A bar starts a new line and clears the tab offset.
                case 124: // '|'
                    lineY   = 0;
                    cursorY += lineHeight;
                    xOffset = 0;
                    break;
                // 0x7F starts a new line but keeps the tab offset.
                case 127: // '\u007F'
                    lineY   = 0;
                    cursorY += lineHeight;
                    break;
                case 37: // '%'
                    // "%t" advances by tabWidth. Any other % falls through and is drawn as a
                    // glyph.
                    if (i + 1 < decodedpxdata.length && decodedpxdata[i + 1] == 116)
                    {
                        i++;
                        xOffset += tabWidth;
                        break;
                    }
                    // any other '%' is drawn as a glyph
                default:
                    // The table holds a glyph index, not a pixel width. A negative entry means a
                    // blank advanced by spaceWidth.
                    byte charWidth = TextUtil.charWidths[decodedpxdata[i] & 0xFF];
                    // A caret followed by u, d, l or r selects glyph 73 to 76. With any other
                    // letter, the caret's own glyph is drawn and the letter is consumed.
                    if (decodedpxdata[i] == 94)
                    {
                        i++;
                        if (i >= decodedpxdata.length) return;
                        int next = decodedpxdata[i] & 0xFF;
                        switch (next)
                        {
                            case 117: // 'u'
                                charWidth = 73;
                                break;
                            case 100: // 'd'
                                charWidth = 74;
                                break;
                            case 108: // 'l'
                                charWidth = 75;
                                break;
                            case 114: // 'r'
                                charWidth = 76;
                                break;
                        }
                    }
                    if (charWidth >= 0)
                    {
                        int charHeight = 0;
                        // Glyphs from 56 upward, except 64, 72 and 78, are raised by 1 pixel;
                        // glyphs 66, 67 and 69 are raised by 2.
                        if (charWidth >= 56 && charWidth != 64 && charWidth != 72 && charWidth != 78)
                            charHeight = (charWidth == 66 || charWidth == 67 || charWidth == 69) ? -2 : -1;
                        if (fAcc)
                            activeWidget.template.drawClipped(activeWidget, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, SpriteSheet.getFrameOffsetX(35, charWidth), SpriteSheet.getFrameOffsetY(35, charWidth) + 24, SpriteSheet.getPaletteG(35, charWidth), SpriteSheet.getPaletteB(35, charWidth), 0, gfx);
                        else if (fAcc2)
                            activeWidget.template.drawClipped(activeWidget, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, SpriteSheet.getFrameOffsetX(35, charWidth), SpriteSheet.getFrameOffsetY(35, charWidth) + 48, SpriteSheet.getPaletteG(35, charWidth), SpriteSheet.getPaletteB(35, charWidth), 0, gfx);
                        else if (fAcc3)
                            activeWidget.template.drawClipped(activeWidget, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, SpriteSheet.getFrameOffsetX(35, charWidth), SpriteSheet.getFrameOffsetY(35, charWidth) + 72, SpriteSheet.getPaletteG(35, charWidth), SpriteSheet.getPaletteB(35, charWidth), 0, gfx);
                        else
                        {
                            activeWidget.template.drawSprite(activeWidget, charWidth, (posX + lineY) + xOffset, (posY + cursorY) + charHeight, 0, gfx);
                        }
                        // The advance is getPaletteG for the glyph plus charSpacing, matching
                        // measureText.
                        lineY += SpriteSheet.getPaletteG(35, charWidth) + charSpacing;
                    }
                    else
                    {
                        lineY += spaceWidth;
                    }
                    break;
            }
            i++;
        }
    }

    public static void drawVerticalText(Graphics gfx, String s, int posX, int posY, int mode)
    {
        int cursorY    = 0;
        setFontColor(mode);
        byte asciiBytes[] = s.getBytes();
        int i = 0;
        while (i < asciiBytes.length)
        {
            switch (asciiBytes[i] & 0xFF)
            {
                case 95: // '_'
                    i++;
                    if (i >= asciiBytes.length) return;
                    switch (asciiBytes[i] & 0xFF)
                    {
                        case 49: // '1'
                            setFontColor(1);
                            break;
                        case 50: // '2'
                            setFontColor(2);
                            break;
                        default:
                            setFontColor(0);
                            break;
                    }
                    break;
                default:
                    byte charWidth = TextUtil.charWidths[asciiBytes[i] & 0xFF];
                    if (asciiBytes[i] == 94)
                    {
                        i++;
                        if (i >= asciiBytes.length) return;
                        int next = asciiBytes[i] & 0xFF;
                        switch (next)
                        {
                            case 117: // 'u'
                                charWidth = 73;
                                break;
                            case 100: // 'd'
                                charWidth = 74;
                                break;
                            case 108: // 'l'
                                charWidth = 75;
                                break;
                            case 114: // 'r'
                                charWidth = 76;
                                break;
                        }
                    }
                    if (charWidth < 0)
                    {
                        cursorY += spaceWidth;
                        break;
                    }
                    activeWidget.template.drawSprite(activeWidget, charWidth, posX, posY + cursorY, 0, gfx);
                    // Vertical text advances by getPaletteB of the glyph instead of getPaletteG.
                    cursorY += SpriteSheet.getPaletteB(35, charWidth) + charSpacing;
                    break;
            }
            i++;
        }
    }

    /**
     * Skips each underscore together with its following character, so mode codes add no width.
     * Bars, tabs and carets are measured as ordinary glyphs.
     */
    public static int measureText(String s)
    {
        int totalWidth  = 0;
        byte decodedpxdata[] = s.getBytes();
        int i = 0;
        while (i < decodedpxdata.length)
        {
            int ch = decodedpxdata[i] & 0xFF;
            if (ch == 95)
            {
                i++;
            }
            else
            {
                byte charWidth = TextUtil.charWidths[decodedpxdata[i] & 0xFF];
                if (charWidth >= 0)
                {
                    totalWidth += SpriteSheet.getPaletteG(35, charWidth) + charSpacing;
                }
                else
                {
                    totalWidth += spaceWidth;
                }
            }
            i++;
        }
        return totalWidth;
    }

    private static void setSpacing(int charSpacing2, int spaceWidth2, int tabWidth2, int lineHeight2)
    {
        charSpacing = (byte)charSpacing2;
        spaceWidth  = (byte)spaceWidth2;
        tabWidth    = (byte)tabWidth2;
        lineHeight  = (byte)lineHeight2;
    }

    private static void resetSpacing()
    {
        // A spacing of -1 lets adjacent glyphs overlap by one pixel.
        charSpacing = -1;
        spaceWidth   = 3;
        tabWidth  = 8;
        lineHeight  = 9;
    }

    private static void init()
    {
        // The width table must be loaded before any text is drawn or measured.
        requestResource(94);
        loadResources(-1);
        TextUtil.charWidths = getData(94);
        // The font is loaded only once. Its resources are released after the Image is held by
        // activeWidget.
        if (images[0] == null)
        {
            requestResource(6);
            requestResource(48);
            loadResources(-1);
            images[0] = getImage(48);
            activeWidget    = new Sprite(6, -1);
            activeWidget.frames  = new Image[1];
            activeWidget.frames[0] = images[0];
            releaseResource(48);
            releaseResource(6);
            loadResources(-1);
            resetSpacing();
        }
    }

    /** Square root in 14-bit fixed point via lookup table; keeps the sign of the input. */
    public static int fixedSqrt(int value)
    {
        int negated = Math.abs(value);
        if (negated == 0)
            return 1;
        int result = 0;
        // Large inputs are shifted down so the table index stays small, and the table result is
        // scaled back up by half the shift.
        if (negated >= 65536)
        {
            if (negated >= 16777216)
            {
                if (negated >= 268435456)
                {
                    if (negated >= 1073741824)
                    {
                        if (negated >= 0x7fffffff)
                            return 1023;
                        result = buffer[negated >> 24] << 8;
                    }
                    else
                    {
                        result = buffer[negated >> 22] << 7;
                    }
                }
                else if (negated >= 67108864)
                {
                    result = buffer[negated >> 20] << 6;
                }
                else
                {
                    result = buffer[negated >> 18] << 5;
                }
            }
            else if (negated >= 1048576)
            {
                if (negated >= 4194304)
                {
                    result = buffer[negated >> 16] << 4;
                }
                else
                {
                    result = buffer[negated >> 14] << 3;
                }
            }
            else if (negated >= 262144)
            {
                result = buffer[negated >> 12] << 2;
            }
            else
            {
                result = buffer[negated >> 10] << 1;
            }
            // One Newton step refines the table estimate. The following check makes sure the
            // estimate never exceeds the true integer root.
            int estimate = (result + 1 + negated / result) / 2;
            if (estimate * estimate > negated)
                estimate--;
            result = estimate << 7;
        }
        else if (negated >= 256)
        {
            int estimate;
            if (negated >= 4096)
            {
                if (negated >= 16384)
                {
                    estimate = (buffer[negated >> 8] >> 0) + 1;
                }
                else
                {
                    estimate = (buffer[negated >> 6] >> 1) + 1;
                }
            }
            else if (negated >= 1024)
            {
                estimate = (buffer[negated >> 4] >> 2) + 1;
            }
            else
            {
                estimate = (buffer[negated >> 2] >> 3) + 1;
            }
            if (estimate * estimate > negated)
                estimate--;
            result = estimate << 7;
        }
        else
        {
            result = (buffer[negated] >> 4) << 7;
        }
        // Negative inputs return a negative root. Zero already returned above.
        if (value <= 0)
            return -result;
        return result;
    }

    /**
     * The angle has 256 steps per turn, with a quarter wave of 64 steps in the table. Index 64 is
     * read, so the table needs at least 65 entries.
     */
    public static int sinLookup(int a)
    {
        int index = a & 0xFF;
        if (index < 64)
            return levels[index];
        if (index < 128)
            return levels[128 - index];
        if (index < 192)
            return -levels[index - 128];
        return -levels[256 - index];
    }

    public static int cosLookup(int a)
    {
        int index = a & 0xFF;
        if (index < 64)
            return levels[64 - index];
        if (index < 128)
            return -levels[index - 64];
        if (index < 192)
            return -levels[192 - index];
        return levels[index - 192];
    }

    public static int cosFixed(int a)
    {
        // 65536 * 16 = 1 << 20, a quarter turn in sinFixed's angle units.
        return sinFixed(65536 * 16 - a);
    }

    /**
     * The angle carries 14 fractional bits below an 8-bit step index, so 1 << 20 is a quarter
     * turn. The result interpolates linearly between neighbouring table entries.
     */
    public static int sinFixed(int a)
    {
        int frac = a & 0x3fff;
        // index + 1 at step 255 wraps to 0 inside the lookup through its & 0xFF.
        int index = a >> 14 & 0xFF;
        int cLow  = cosLookup(index);
        int cHigh = cosLookup(index + 1);
        // Equal to frac * (cHigh - cLow) >> 14. The long keeps the product from overflowing.
        return cLow + (int)((long)frac * ((long)(cHigh - cLow) << 10) >> 24);
    }

    public static void loadTables2()
    {
        if (levels == null)
        {
            requestResource(99);
            requestResource(100);
            loadResources(-1);
            byte sinData[] = getData(99);
            // Four big-endian bytes per entry; trailing bytes are ignored.
            int count = sinData.length >> 2;
            levels = new int[count];
            int offset = 0;
            int i = 0;
            while (i < count)
            {
                levels[i] = readInt(sinData, offset);
                i++;
                offset += 4;
            }
        }
        if (buffer == null)
        {
            byte sqrtData[] = getData(100);
            int count = sqrtData.length >> 2;
            buffer = new int[count];
            int offset = 0;
            int i = 0;
            while (i < count)
            {
                buffer[i] = readInt(sqrtData, offset);
                i++;
                offset += 4;
            }
            // Both resources are released only when the square-root table is built.
            releaseResource(100);
            releaseResource(99);
        }
    }

    /** Arc tangent of a 14-bit fixed-point value as an angle of 256 steps per turn. */
    public static int arcTan(int index)
    {
        if (index > 16384)
            return 64 - arcTan((int)(4398046511104L / index >> 14));
        if (index < -16384)
            return 192 - arcTan((int)(4398046511104L / index >> 14));
        index <<= 2;
        long squared = (long)index * index >> 16;
        // Odd polynomial in x, evaluated in 16-bit fixed steps and scaled to 256 steps per turn.
        // The & 0xFF keeps negative angles in 0..255.
        return (int)((((((((((1365L * squared >> 16) - 5579L) * squared >> 16) + 11805L) * squared >> 16) - 21646L) * squared >> 16)
                + 65527L) * index >> 16 << 8) / 411775L & 0xFFL);
    }

    public static int atan2Fixed(int x, int y)
    {
        // Straight up or down returns 64 or 192 without dividing by zero.
        if (y == 0)
        {
            if (x < 0)
                return 192;
            return 64;
        }
        if (y < 0)
            return 128 - arcTan((int)(((long)x << 28) / (long)(-y) >> 14)) & 0xFF;
        return arcTan((int)(((long)x << 28) / (long)y >> 14)) & 0xFF;
    }

    public static int[] newVector(int x, int y)
    {
        return new int[] { x, y };
    }

    public static int[] copyVector(int vec[])
    {
        return new int[] { vec[0], vec[1] };
    }

    public static void setVector(int dest[], int src[])
    {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static void assignVector(int vec[], int x, int y)
    {
        vec[0] = x;
        vec[1] = y;
    }

    public static int vectorLength(int vec[])
    {
        if (vec[0] == 0)
            return Math.abs(vec[1]);
        if (vec[1] == 0)
            return Math.abs(vec[0]);
        // Each square is reduced to 14-bit fixed point before summing. Axis-aligned vectors skip
        // the square root.
        return fixedSqrt((int)((long)vec[0] * (long)vec[0] >> 14) + (int)((long)vec[1] * (long)vec[1] >> 14));
    }

    public static int vectorLengthSquared(int vec[])
    {
        return (int)((long)vec[0] * (long)vec[0] >> 14) + (int)((long)vec[1] * (long)vec[1] >> 14);
    }

    public static void normalizeVector(int vec[])
    {
        int len = vectorLength(vec);
        // A zero vector stays zero instead of dividing by zero.
        if (len != 0)
        {
            vec[0] = (int)(((long)vec[0] << 28) / (long)len >> 14);
            vec[1] = (int)(((long)vec[1] << 28) / (long)len >> 14);
        }
        else
        {
            vec[0] = 0;
            vec[1] = 0;
        }
    }

    public static void addVector(int dest[], int src[])
    {
        dest[0] += src[0];
        dest[1] += src[1];
    }

    public static void subtractVector(int dest[], int src[])
    {
        dest[0] -= src[0];
        dest[1] -= src[1];
    }

    public static void scaleVector(int vec[], int scale)
    {
        vec[0] = (int)((long)vec[0] * (long)scale >> 14);
        vec[1] = (int)((long)vec[1] * (long)scale >> 14);
    }

    /**
     * The divisor is 14-bit fixed point. Zero throws an ArithmeticException from the long
     * division.
     */
    public static void divideVector(int vec[], int divisor)
    {
        vec[0] = (int)(((long)vec[0] << 28) / (long)divisor >> 14);
        vec[1] = (int)(((long)vec[1] << 28) / (long)divisor >> 14);
    }

    public static int dotProduct(int a[], int b[])
    {
        return (int)((long)a[0] * (long)b[0] >> 14) + (int)((long)a[1] * (long)b[1] >> 14);
    }

    public static void perpendicular(int vec[])
    {
        int tmp = vec[0];
        vec[0] = -vec[1];
        vec[1] = tmp;
    }

    public static void rotateVector(int vec[], int angle)
    {
        int s = sinFixed(angle);
        int c = cosFixed(angle);
        int tmp = vec[0];
        vec[0] = (int)((long)vec[0] * (long)s >> 14) - (int)((long)vec[1] * (long)c >> 14);
        vec[1] = (int)((long)tmp * (long)c >> 14) + (int)((long)vec[1] * (long)s >> 14);
    }

    /**
     * Standard Adler-32 update. Both sums are reduced mod 65521 after every byte, so they never
     * overflow. Start with 1 for a fresh checksum.
     */
    public static long adler32Update(long crc, byte data[], int offset, int len)
    {
        long sumA = crc & 0xffffL;
        long sumB = crc >> 16 & 0xffffL;
        while (len-- > 0)
        {
            sumA += data[offset++] & 0xFF;
            sumB += sumA;
            sumA %= 65521L;
            sumB %= 65521L;
        }
        return sumB << 16 | sumA;
    }

    /**
     * Builds the reflected CRC-32 table once, with polynomial 0xEDB88320. Later calls return
     * immediately.
     */
    public static void initCrcTable()
    {
        if (crcTable != null)
            return;
        crcTable = new long[256];
        int n = 0;
        do
        {
            long c = n & 0x00000000FFFFFFFFL;
            int k = 0;
            do
            {
                boolean lowBit = (c & 1L) != 0L;
                if (lowBit)
                    c = 0xEDB88320L ^ c >> 1;
                else
                    c >>= 1;
            } while (++k < 8);
            crcTable[n] = c & 0x00000000FFFFFFFFL;
        } while (++n < 256);
    }

    private static long crc32Update(long crc, byte data[], int offset, int len)
    {
        initCrcTable();
        int i = offset;
        while (i < offset + len)
        {
            crc = crcTable[((int)crc ^ data[i]) & 0xFF] ^ crc >> 8;
            i++;
        }
        return crc;
    }

    /**
     * Standard CRC-32: starts from all ones and inverts the result.
     */
    public static int crc32(byte data[], int off, int length)
    {
        return (int)(crc32Update(0x00000000FFFFFFFFL, data, off, length) ^ 0x00000000FFFFFFFFL);
    }

    /**
     * Big-endian. The result can be negative when the top byte is 0x80 or more.
     */
    public static int readInt32(byte data[], int offset)
    {
        return ((data[offset]   & 0xFF) << 24)
                + ((data[offset + 1] & 0xFF) << 16)
                + ((data[offset + 2] & 0xFF) <<  8)
                + ( data[offset + 3] & 0xFF);
    }

    public static int writeInt32(byte data[], int offset, int value)
    {
        data[offset] = (byte)(value >> 24 & 0xFF);
        data[offset + 1] = (byte)(value >> 16 & 0xFF);
        data[offset + 2] = (byte)(value >>  8 & 0xFF);
        data[offset + 3] = (byte)(value & 0xFF);
        // Returns the offset just past the written value so writes can be chained.
        return offset + 4;
    }

    /** Copies the payload into the chunk at offset 41 (at most the length stored at 33) and rewrites its CRC. */
    public static void embedPayload(byte data[], byte payload[])
    {
        int len  = readInt32(data, 33);
        int n    = Math.min(len, payload.length);
        System.arraycopy(payload, 0, data, 41, n);
        int crcOffset = 41 + n;
        int checksum = crc32(data, 37, n + 4);
        writeInt32(data, crcOffset, checksum);
    }

    /**
     * Mirrors the raw rows of a PNG with stored (uncompressed) image data in place,
     * 1 = horizontally, 2 = vertically, and rewrites the Adler-32 and CRC checksums.
     */
    public static void decodePng(byte data[], int direction)
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            int height    = 0;
            int rowLength  = 0;
            int skipPadding   = 0;
            dataInputStream.skip(8L);
            do
            {
                int len = dataInputStream.readInt();
                int chunkType = dataInputStream.readInt();
                switch (chunkType)
                {
                    case 1229278788: // IEND
                        return;
                    case 1229209940: // IDAT
                    {
                        // The stream has just consumed the length and type, so this is the offset
                        // of the IDAT type field, where the chunk's CRC coverage starts.
                        int dataLen   = data.length - dataInputStream.available() - 4;
                        // Skips the 4-byte type, the 2-byte zlib header and the 5-byte
                        // stored-block header (4 + 2 + 5 = 11) to reach the first filter byte. The
                        // offsets only hold if all rows sit in a single stored deflate block.
                        int dataStart    = dataLen + 11;
                        // Each row starts with one filter byte, so only rowLength - 1 data bytes
                        // are swapped. Half of them are paired from both ends; an odd middle byte
                        // stays put.
                        int rowHalf = (rowLength - 1) >> 1;
                        int colEnd   = dataStart + height * rowLength;
                        int halfHeight   = height >> 1;
                        // Only vertical mirroring needs a whole row as scratch space. The
                        // horizontal swap uses a single byte.
                        byte rowBuffer[] = direction == 2 ? new byte[rowLength] : new byte[1];
                        dataInputStream.skip(len);
                        for (int row = 0; row < height; row++)
                        {
                            if (direction == 1)
                            {
                                int index = dataStart + rowLength - 1;
                                // Starts one past the filter byte so the filter type of each row
                                // is never moved.
                                int rowEnd = dataStart + 1;
                                for (int counter = 0; counter < rowHalf; counter++)
                                {
                                    rowBuffer[0] = data[index];
                                    byte b = data[rowEnd];
                                    // At bit depth 4 each byte holds two pixels, so the two
                                    // nibbles are also exchanged. Without this, pairs of pixels
                                    // would stay in their old order.
                                    data[rowEnd++] = skipPadding != 0 ? (byte)(((rowBuffer[0] & 0xF) << 4) | ((rowBuffer[0] & 0xF0) >> 4)) : rowBuffer[0];
                                    data[index--] = skipPadding != 0 ? (byte)(((b & 0xF) << 4) | ((b & 0xF0) >> 4)) : b;
                                }
                            }
                            else
                            {
                                if (direction != 2)
                                {
                                    dataStart = colEnd;
                                    break;
                                }
                                int rowStart = dataStart;
                                // The row at the same distance from the bottom. Swapping continues
                                // only until just past the middle; otherwise the rows would be
                                // swapped back.
                                int mirrorRow = colEnd - (row + 1) * rowLength;
                                System.arraycopy(data, rowStart, rowBuffer, 0, rowLength);
                                System.arraycopy(data, mirrorRow, data, rowStart, rowLength);
                                System.arraycopy(rowBuffer, 0, data, mirrorRow, rowLength);
                                if (row > halfHeight)
                                {
                                    // Either exit leaves dataStart at the end of the image rows,
                                    // where the Adler-32 trailer is written.
                                    dataStart = colEnd;
                                    break;
                                }
                            }
                            dataStart += rowLength;
                        }
                        rowBuffer = null;
                        int len2 = rowLength * height;
                        // Adler-32 starts at 1 and covers only the raw row bytes, the filter bytes
                        // included, as zlib requires.
                        long adler = adler32Update(1L, data, dataStart - len2, len2);
                        int crcOffset = writeInt32(data, dataStart, (int)adler);
                        long storedCrc = (data[crcOffset] & 0xFF) << 24
                                | (data[crcOffset + 1] & 0xFF) << 16
                                | (data[crcOffset + 2] & 0xFF) <<  8
                                | data[crcOffset + 3] & 0xFF;
                        // The chunk CRC covers the 4 type bytes plus len data bytes and is written
                        // over the old CRC.
                        int chunkCrc = crc32(data, dataLen, len + 4);
                        writeInt32(data, crcOffset, chunkCrc);
                        break;
                    }
                    case 1229472850: // IHDR
                    {
                        int width  = dataInputStream.readInt();
                        height      = dataInputStream.readInt();
                        int bitDepth = dataInputStream.readByte();
                        dataInputStream.readByte();
                        // Bytes per row plus the filter byte. For example, width 10 at depth 4
                        // gives 10 * 4 / 8 + 1 = 6. The colour type byte read above is not used.
                        rowLength  = width * bitDepth / 8 + 1;
                        skipPadding   = bitDepth == 4 ? 1 : 0;
                        // Skips the compression, filter and interlace bytes.
                        dataInputStream.skip(3L);
                        break;
                    }
                    default:
                        dataInputStream.skip(len);
                        break;
                }
                // Skips the 4-byte CRC that follows every chunk.
                dataInputStream.skip(4L);
            } while (true);
        }
        catch (Exception ignored)
        {
            // malformed data is left as far as it was processed
        }
    }

    public static int nextPixel(int val)
    {
        // readIndex is reset to 0 after every call, so this always returns the first byte of the
        // resource.
        byte data[] = getData(val);
        int value = data[readIndex++] & 0xFF;
        data = null;
        readIndex = 0;
        return value;
    }
}
