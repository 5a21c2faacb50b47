/*
 * Decodes a binary sprite sheet into per-entry source rectangles, per-frame rectangle lists and
 * animation sequences, and draws one entry from a Sprite's pre-transformed images. Parsed sheets
 * live in the static instances cache, and the static getters read that cache rather than this
 * object, so a sheet must pass through load before they are used. Drawing picks an image by
 * transform flags, clips to the target and shifts the image so that only the source rectangle
 * shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parses and caches sprite sheets by the id in byte 0; the cache grows to double its size, or to
 * hold the id if that is larger.
 */
public final class SpriteSheet
{
    public static SpriteSheet[] instances = new SpriteSheet[95];
    public int sheetId;
    public short paletteSize;
    public short frameCount;
    public short animCount;
    public byte[] paletteColors;
    public byte[] frameRects;
    public byte[] frameSizes;
    public byte[][] frameData;
    public byte[][] animData;

    private SpriteSheet()
    {
    }

    public static SpriteSheet load(byte data[])
    {
        int id = data[0] & 255;
        if(id >= instances.length)
        {
            // With 95 slots, id 120 grows the cache to 190, while id 250 grows it to 251.
            int i = instances.length << 1;
            if(id >= i)
                i = id + 1;
            SpriteSheet[] grown = new SpriteSheet[i];
            System.arraycopy(instances, 0, grown, 0, instances.length);
            instances = grown;
        }
        // A sheet already cached under the same id is returned unchanged, and the new data is not
        // parsed.
        if(instances[id] == null)
        {
            // The instance is stored before parse runs, because parse reads frameSizes back
            // through instances[sheetId].
            instances[id] = new SpriteSheet();
            instances[id].parse(data);
        }
        return instances[id];
    }

    /**
     * Draws the width-by-height source area at (srcX, srcY) of the image picked by flags & 0xF at
     * (dstX, dstY); the clip is left set on g afterwards.
     */
    public void drawClipped(Sprite sprite, int dstX, int dstY, int srcX, int srcY, int width, int height, int flags, Graphics g)
    {
        // Example: dstX -3 with width 10 leaves width 7 at x 0, and an unflipped source moves 3 px
        // right; with flag 1 the source x stays put, because the mirroring below measures from the
        // right edge using the reduced width.
        if(dstX < 0)
        {
            width += dstX;
            if(width <= 0)
                return;
            if((flags & 1) == 0)
                srcX -= dstX;
            dstX = 0;
        }
        if(dstY < 0)
        {
            height += dstY;
            if(height <= 0)
                return;
            if((flags & 2) == 0)
                srcY -= dstY;
            dstY = 0;
        }
        if(GameAssets.fillPaused)
        {
            // Intersect the target rectangle with the current clip.
            GameAssets.savedClip[0] = g.getClipX();
            GameAssets.savedClip[1] = g.getClipY();
            GameAssets.savedClip[2] = g.getClipWidth();
            GameAssets.savedClip[3] = g.getClipHeight();
            // Example: a clip at (10,10) sized 50x50 and a target at x 5 with width 20 give clipX
            // 10 and a width of 25 - 10 = 15.
            int right = dstX + width;
            int bottom = dstY + height;
            int clipRight = GameAssets.savedClip[0] + GameAssets.savedClip[2];
            int clipBottom = GameAssets.savedClip[1] + GameAssets.savedClip[3];
            // If the target origin lies left of or above the current clip, the clip origin is kept;
            // past the clip's right or bottom it moves to that edge, leaving an empty clip. The far
            // edges are capped at the clip's right and bottom.
            int clipX = dstX <= GameAssets.savedClip[0] ? GameAssets.savedClip[0] : dstX >= clipRight ? clipRight : dstX;
            int clipY = dstY <= GameAssets.savedClip[1] ? GameAssets.savedClip[1] : dstY >= clipBottom ? clipBottom : dstY;
            g.setClip(clipX, clipY, right >= clipRight ? clipRight - clipX : right - clipX, bottom >= clipBottom ? clipBottom - clipY : bottom - clipY);
            if(g.getClipWidth() == 0 || g.getClipHeight() == 0)
                return;
        } else {
            g.setClip(dstX, dstY, width, height);
        }
        Image image = sprite.image[flags & 0xF];
        // Flags 1 and 2 mirror the source rectangle horizontally and vertically within the chosen
        // image.
        if((flags & 1) != 0)
            srcX = image.getWidth() - srcX - width;
        if((flags & 2) != 0)
            srcY = image.getHeight() - srcY - height;
        // Drawing the whole image at dst minus src puts the source rectangle on the target, and
        // the clip hides the rest.
        g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Source x and y come from the entry's frameRects slot, and width and height from bytes 1 and
     * 2 of its paletteColors triple.
     */
    public void drawSprite(Sprite sprite, int frameIndex, int x, int y, int flags, Graphics g)
    {
        if(g == null)
            return;
        drawClipped(sprite, x, y, getFrameOffsetX(sheetId, frameIndex), getFrameOffsetY(sheetId, frameIndex), getPaletteG(sheetId, frameIndex), getPaletteB(sheetId, frameIndex), flags, g);
    }

    /**
     * Layout: byte 0 is the id, byte 1 is skipped and bytes 2 to 4 are the counts; then come
     * paletteSize entries of 3 bytes plus a 4-byte rectangle, the frames, and the animations.
     */
    public void parse(byte src[])
    {
        int base = 0 + 0;
        sheetId = (short) (src[base] & 255);
        paletteSize = (short) (src[base + 2] & 255);
        frameCount = (short) (src[base + 3] & 255);
        animCount = (short) (src[base + 4] & 255);
        paletteColors = new byte[paletteSize * 3];
        frameRects = new byte[paletteSize << 2];
        int readPos = 5 + base;
        int i = 0;
        while(i < paletteSize)
        {
            int entry = i * 3;
            paletteColors[entry] = src[readPos++];
            paletteColors[entry + 1] = src[readPos++];
            paletteColors[entry + 2] = src[readPos++];
            System.arraycopy(src, readPos, frameRects, i << 2, 4);
            readPos += 4;
            ++i;
        }
        int framePos = readPos;
        frameData = new byte[frameCount][];
        frameSizes = new byte[frameCount << 1];
        int frame = 0;
        while(frame < frameCount)
        {
            // A frame header is a flag byte and a rectangle count; bit 128 adds 4 skipped bytes,
            // e.g. header 0x80 with count 2 spans 2+4+8 = 14 bytes.
            int flags = src[framePos];
            int sizeIndex = frame << 1;
            frameSizes[sizeIndex] = src[framePos++];
            frameSizes[sizeIndex + 1] = src[framePos++];
            if((flags & 128) != 0)
                framePos += 4;
            // The size is read through the cache, so this relies on load having stored this
            // instance under sheetId.
            frameData[frame] = new byte[(instances[sheetId].frameSizes[(frame << 1) + 1] & 255) << 2];
            int rectCount = frameSizes[sizeIndex + 1] & 255;
            int rect = 0;
            while(rect < rectCount)
            {
                System.arraycopy(src, framePos, frameData[frame], rect << 2, 4);
                framePos += 4;
                ++rect;
            }
            ++frame;
        }
        int animPos = framePos;
        animData = new byte[animCount][];
        int anim = 0;
        while(anim < animCount)
        {
            // The first byte holds the length minus one and is copied too, so phases start at
            // index 1, where getAnimFrame reads them.
            int animLength = (src[animPos] & 255) + 1;
            animData[anim] = new byte[animLength];
            System.arraycopy(src, animPos, animData[anim], 0, animLength);
            animPos += animLength;
            ++anim;
        }
    }

    /**
     * x and y are the two 2-byte values at offsets 0 and 2 of the entry's 4-byte slot, read by
     * GameAssets.readShortLE.
     */
    public static int getFrameOffsetX(int sheetId, int frame)
    {
        return GameAssets.readShortLE(instances[sheetId].frameRects, frame << 2);
    }

    public static int getFrameOffsetY(int sheetId, int frame)
    {
        return GameAssets.readShortLE(instances[sheetId].frameRects, (frame << 2) + 2);
    }

    public static int getPaletteG(int sheetId, int frame)
    {
        return instances[sheetId].paletteColors[frame * 3 + 1] & 255;
    }

    public static int getPaletteB(int sheetId, int frame)
    {
        return instances[sheetId].paletteColors[frame * 3 + 2] & 255;
    }

    public static int getAnimFrame(int sheetId, int animIndex, int phase)
    {
        return instances[sheetId].animData[animIndex][1 + phase] & 255;
    }
}
