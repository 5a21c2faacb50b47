/*
 * Parses packed sprite descriptors into a static cache keyed by each descriptor's first byte, and
 * draws single frames as clipped regions of a Sprite's first image. loadCached parses a descriptor
 * only the first time its id appears. drawFrame looks up a frame's source offset and size in the
 * cached tables and passes them to drawClipped. drawClipped trims the target rectangle to the
 * screen, sets the clip, and draws the whole image shifted so that the wanted region lands at the
 * target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {

    public static Sprite2[] cache = new Sprite2[95];
    public int index;
    public short pointCount;
    public short frameCount;
    public short blockCount;
    public byte[] pointData;
    public byte[] positionData;
    public byte[] frameHeaders;
    public byte[][] frameData;
    public byte[][] blocks;
    /** Scratch copy of the current clip; GameAssets.clipRect is the program's dirty rectangle. */
    private static final int[] clipRect = new int[4];

    private Sprite2() {
    }

    /**
     * An id already in the cache returns the stored entry, so a later descriptor with the same
     * first byte is never parsed.
     */
    public static final Sprite2 loadCached(byte data[]) {
        short id = (short) (data[0] & 255);
        // Grows the cache to at least double its length, or to one past the id if larger, so the
        // id always fits, e.g. length 95 with id 190 grows to 191.
        if (id >= cache.length) {
            int i = cache.length << 1;
            if (i <= id) {
                i = id + 1;
            }
            Sprite2 grown[] = new Sprite2[i];
            System.arraycopy(cache, 0, grown, 0, cache.length);
            cache = grown;
        }
        if (cache[id] == null) {
            cache[id] = new Sprite2();
            cache[id].parse(data);
        }
        return cache[id];
    }

    /**
     * The target corner is (x, y), the region's offset in the image is (k, l), and its size is w
     * by h. Flag bit 1 mirrors horizontally (transform 2) and bit 2 flips vertically (transform
     * 1); both together give transform 3.
     */
    public final void drawClipped(Sprite sprite, int x, int y, int k, int l,
            int w, int h, int flags, Graphics graphics) {
        // Trims the off-screen left part: with x = -3 and w = 10, drawing starts at x = 0 with w =
        // 7 and k advanced by 3. A mirrored draw keeps k, because the later width - k - w
        // conversion shifts the offset as w shrinks.
        if (x < 0) {
            w += x;
            if (w <= 0) {
                return;
            }
            if ((flags & 1) == 0) {
                k -= x;
            }
            x = 0;
        }
        if (y < 0) {
            h += y;
            if (h <= 0) {
                return;
            }
            if ((flags & 2) == 0) {
                l -= y;
            }
            y = 0;
        }
        // With fillPaused set, the clip becomes the intersection with the existing clip and
        // nothing is drawn if that is empty. A region 0 to 40 wide inside a clip from 10 to 30
        // gives x2 = 10 and w2 = 20.
        if (GameAssets.fillPaused) {
            clipRect[0] = graphics.getClipX();
            clipRect[1] = graphics.getClipY();
            clipRect[2] = graphics.getClipWidth();
            clipRect[3] = graphics.getClipHeight();
            int i1 = x + w;
            int j1 = y + h;
            int k1 = clipRect[0] + clipRect[2];
            int l1 = clipRect[1] + clipRect[3];
            int x2 = (x > clipRect[0]) ? x : clipRect[0];
            int y2 = (y > clipRect[1]) ? y : clipRect[1];
            int w2 = (i1 < k1) ? i1 - x2 : k1 - x2;
            int h2 = (j1 < l1) ? j1 - y2 : l1 - y2;
            graphics.setClip(x2, y2, w2, h2);
            if (w2 <= 0 || h2 <= 0 || graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
                return;
            }
        } else {
            graphics.setClip(x, y, w, h);
        }
        // The whole image is drawn at (x - k, y - l) with anchor TOP|LEFT (20), which puts the
        // region's source corner at (x, y); the clip keeps the output inside the region.
        Image image = sprite.image[0];
        int j2 = 0;
        if ((flags & 1) != 0) {
            // A mirrored source offset is measured from the opposite edge: an image 64 wide with k
            // = 10 and w = 16 gives k = 38.
            k = image.getWidth() - k - w;
            j2 = 2;
        }
        if ((flags & 2) != 0) {
            l = image.getHeight() - l - h;
            j2 |= 1;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                j2, x - k, y - l, 20);
    }

    public final void drawFrame(Sprite sprite, int frameId, int x, int y,
            int flags, Graphics graphics) {
        // The source offset is two 16-bit values at frameId * 4 in positionData; width and height
        // are bytes 1 and 2 of the 3-byte pointData entry at frameId * 3.
        drawClipped(sprite, x, y, GameAssets.readShortLE(cache[index].positionData, frameId << 2),
                GameAssets.readShortLE(cache[index].positionData, (frameId << 2) + 2),
                cache[index].pointData[frameId * 3 + 1] & 0xFF,
                cache[index].pointData[frameId * 3 + 2] & 0xFF, flags, graphics);
    }

    /**
     * Byte 0 is the id, byte 1 is skipped, and bytes 2 to 4 are the point, frame and block counts.
     * Each point then takes 7 bytes: 3 go to pointData and 4 to positionData.
     */
    public final void parse(byte data[]) {
        index = (short) (data[0] & 255);
        pointCount = (short) (data[2] & 255);
        frameCount = (short) (data[3] & 255);
        blockCount = (short) (data[4] & 255);
        pointData = new byte[pointCount * 3];
        positionData = new byte[pointCount << 2];
        int i = 5;
        for (int j = 0; j < pointCount; j++) {
            pointData[j * 3] = data[i++];
            pointData[j * 3 + 1] = data[i++];
            pointData[j * 3 + 2] = data[i++];
            System.arraycopy(data, i, positionData, j << 2, 4);
            i += 4;
        }

        frameData = new byte[frameCount][];
        frameHeaders = new byte[frameCount << 1];
        for (int k = 0; k < frameCount; k++) {
            // Each frame record has two header bytes, then 4 more bytes that are skipped when the
            // first header byte has bit 7 set, then as many 4-byte entries as the second header
            // byte gives.
            byte header = data[i];
            frameHeaders[k << 1] = data[i++];
            frameHeaders[(k << 1) + 1] = data[i++];
            if ((header & 128) != 0) {
                i += 4;
            }
            // The size is read through cache[index], so parse must run on the object already
            // stored there, as loadCached does.
            frameData[k] = new byte[(cache[index].frameHeaders[(k << 1) + 1] & 255) << 2];
            int l = frameHeaders[(k << 1) + 1] & 255;
            for (int j1 = 0; j1 < l; j1++) {
                System.arraycopy(data, i, frameData[k], j1 << 2, 4);
                i += 4;
            }

        }

        // Each block begins with a length byte n and spans n + 1 bytes including that byte, all
        // copied; a first byte of 5 copies 6 bytes.
        int i1 = i;
        blocks = new byte[blockCount][];
        for (int j2 = 0; j2 < blockCount; j2++) {
            int l2 = (data[i1] & 255) + 1;
            blocks[j2] = new byte[l2];
            System.arraycopy(data, i1, blocks[j2], 0, l2);
            i1 += l2;
        }

    }
}
