/*
 * Parses compact sprite descriptors from byte buffers, keeps one parsed instance per id in a
 * static cache, and draws single frames by clipping the graphics context to a frame's source
 * rectangle. load keys the cache by the buffer's first byte and parses only on first sight, so
 * later buffers with the same id return the first result. drawFrame looks up a frame's offset and
 * size, and drawClipped trims them against the top-left screen edge and the current clip before
 * drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteData {

	public byte[][] blocks;
	public short frameCount;
	public int index;
	public short blockCount;
	public short sequenceCount;
	public byte[] frameData;
	public byte[] sequenceInfo;
	public byte[][] sequenceFrames;
	public byte[] frameBounds;
	public static SpriteData[] cache;

	private SpriteData() {}

	public static SpriteData load(byte[] spriteBuffer) {
        // Grow the cache so that the sprite's id fits in it
        if((spriteBuffer[0] & 0xff) >= cache.length) {
            // Doubles the array, or grows it to id + 1 when doubling is not enough: with 95 slots,
            // id 100 gives 190 and id 200 gives 201.
            SpriteData[] l = new SpriteData[(spriteBuffer[0] & 0xff)  < cache.length << 1 ? cache.length << 1 : (spriteBuffer[0] & 0xff) + 1];
			System.arraycopy(cache, 0, l, 0, cache.length);
			cache = l;
        }
		if (cache[(spriteBuffer[0] & 0xff)] == null) {
			// The instance is stored before parse runs because parse reads its own sequence info
			// back through cache at its id.
			cache[(spriteBuffer[0] & 0xff)] = new SpriteData(); cache[(spriteBuffer[0] & 0xff)].parse(spriteBuffer);
		}

		return cache[(spriteBuffer[0] & 0xff)];
	}

	/**
	 * x and y are the screen position, m and n the source offset inside the image, s and t the
	 * region size; bit 0 of direction mirrors horizontally and bit 1 vertically.
	 */
	public void drawClipped(GameSprite gameSprite, int x, int y, int m, int n, int s, int t, int direction, Graphics g) {
		if (x < 0) {
			s += x;

			if (s <= 0) {
				return;
			}

			// A left overhang is cut from the region's start; mirrored regions keep m because the
			// mirroring step recomputes it from the right edge. For example, x -3, s 10 and m 5
			// give s 7, m 8 and x 0.
			if (!((direction & 1) != 0)) {
				m -= x;
			}

			x = 0;
		}

		if (y < 0) {
			t += y;

			if (t <= 0) {
				return;
			}

			if (!((direction & 2) != 0)) {
				n -= y;
			}

			y = 0;
		}

		if (Engine.clipper.clipEnabled) {
			Engine.clipper.savedClip[0] = g.getClipX();
			Engine.clipper.savedClip[1] = g.getClipY();
			Engine.clipper.savedClip[2] = g.getClipWidth();
			Engine.clipper.savedClip[3] = g.getClipHeight();

			int p = x + s;
			int q = y + t;
			int clipRight = Engine.clipper.savedClip[0] + Engine.clipper.savedClip[2];
			int clipBottom = Engine.clipper.savedClip[1] + Engine.clipper.savedClip[3];
			// Intersects the region with the current clip, after saving that clip in
			// Engine.clipper.savedClip; a start before the clip moves to the clip's own edge.
			int clipX = x > Engine.clipper.savedClip[0] ? x : Engine.clipper.savedClip[0];
			int clipY = y > Engine.clipper.savedClip[1] ? y : Engine.clipper.savedClip[1];
			p = p < clipRight ? p - clipX : clipRight - clipX;
			q = q < clipBottom ? q - clipY : clipBottom - clipY;
			if (p <= 0 || q <= 0) {
				return;
			}
			g.setClip(clipX, clipY, p, q);

			if ((g.getClipWidth() == 0) || (g.getClipHeight() == 0)) {
				return;
			}
		} else {
			g.setClip(x, y, s, t);
		}

		Image i = gameSprite.getImage();
		int transform = Sprite.TRANS_NONE;

		if ((direction & 1) != 0) {
			// Mirrors the source offset: in a 64-wide image, m 8 with s 16 becomes m 40.
			m = i.getWidth() - m - s;
			transform |= Sprite.TRANS_MIRROR;
		}

		if ((direction & 2) != 0) {
			n = i.getHeight() - n - t;
			transform |= Sprite.TRANS_MIRROR_ROT180;
		}

		g.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), transform, x - m, y - n, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
	}

	public void drawFrame(GameSprite gameSprite, int frame, int i, int j, int direction, Graphics g) {
		// frameBounds holds the source x and y as two shorts per frame; bytes 1 and 2 of the
		// frame's three-byte record give width and height.
		drawClipped(gameSprite, i, j, Engine.readShort(cache[(index & 0xff)].frameBounds, frame << 2), Engine.readShort(cache[(index & 0xff)].frameBounds, (frame << 2) + 2), cache[(index & 0xff)].frameData[1 + frame * 3] & 0xff, cache[(index & 0xff)].frameData[2 + frame * 3] & 0xff, direction, g);
	}

	public void parse(byte[] sprData) {
        int ptr = 0;

		// Header: byte 0 is the id, byte 1 is not read, and bytes 2 to 4 give the frame, sequence
		// and block counts.
		index = (short) (sprData[0 + ptr] & 0xff);
		frameCount = (short) (sprData[(0x02) + ptr] & 0xff);
		sequenceCount = (short) (sprData[(0x03) + ptr] & 0xff);
		blockCount = (short) (sprData[(0x04) + ptr] & 0xff);

		frameData = new byte[frameCount * 3];
		frameBounds = new byte[frameCount << 2];

		// Each frame: 3 bytes of frame data followed by 4 bytes of bounds
		int ptx = 0x05 + ptr;
		for (int i = 0; i < frameCount; i++) {
			frameData[i * 3] = sprData[ptx++];
			frameData[(i * 3) + 1] = sprData[ptx++];
			frameData[(i * 3) + 2] = sprData[ptx++];

			System.arraycopy(sprData, ptx, frameBounds, i << 2, 4);
			ptx += 4;
		}

		int sptr = ptx;

		sequenceFrames = new byte[sequenceCount][];
		sequenceInfo = new byte[sequenceCount << 1];

		for (int i = 0; i < sequenceCount; i++) {
			byte flags = sprData[sptr];
			sequenceInfo[i << 1] = sprData[sptr++];
			sequenceInfo[(i << 1) + 1] = sprData[sptr++];

			// High bit set: 4 extra bytes to skip
			if ((flags & 128) != 0) {
				sptr += 4;
			}

			// The second info byte is the sequence's entry count, and each entry takes four bytes.
			sequenceFrames[i] = new byte[(cache[(index & 0xff)].sequenceInfo[(i << 1) + 1] & 0xff) << 2];
			int sc1 = sequenceInfo[(i << 1) + 1] & 0xff;

			for (int j = 0; j < sc1; j++) {
				System.arraycopy(sprData, sptr, sequenceFrames[i], j << 2, 4);
				sptr += 4;
			}
		}

		int bptr = sptr;
		blocks = new byte[blockCount][];

		// Each block is prefixed by its length byte, which is copied along with it
		for (int b = 0; b < blockCount; b++) {
			int blockSize = (sprData[bptr] & 0xff) + 1;
			blocks[b] = new byte[blockSize];
			System.arraycopy(sprData, bptr, blocks[b], 0, blockSize);

			bptr += blockSize;
		}
	}

	static {
		SpriteData.cache = new SpriteData[95];
	}
}
