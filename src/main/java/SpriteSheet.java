/*
 * Keeps a whole resource as one byte table and builds its frames into images on demand. Byte 0 is
 * the frame count, then 12-byte entries from byte 1, a two-byte length and shared data that every
 * frame reuses. A frame's image joins a fixed header, four entry bytes, the shared data and the
 * frame's own slice of the table. Mode 0 can hold images in a per-frame cache; other modes build
 * one on every draw.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private static final int ENTRY_SIZE = 12;
	private static final byte[] PNG_HEADER = new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
         0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0
    };
	private static final byte[] PNG_TRAILER = new byte[] {
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};

	private int mode;
	private int dataLength;
	private byte[] table;
	private Image[] cache;
	private int clipWidth;
	private int clipHeight;

	public SpriteSheet(
		final int mode,
		final InputStream stream,
		final int clipWidth,
		final int clipHeight
	) throws IOException {

		this.mode = mode;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;

		table = readAll(stream);
		
		if (table[0] > 0) {
			// The length sits right after the last entry, big-endian: with 3 frames it is bytes 37
			// and 38, and the shared data starts at 39.
			dataLength = table[ENTRY_SIZE * table[0] + 1] << 8 | table[ENTRY_SIZE * table[0] + 2] & 255;
			if (mode == 0) {
				cache = new Image[table[0]];
			}
		}
	}

	public int count() {
		return table[0];
	}

	/**
	 * Only mode 0 has a cache; in other modes this call and cacheFrame do nothing.
	 */
	public void releaseFrame(final int frame) {
		if (mode == 0) {
			cache[frame] = null;
		}
	}

	public void cacheFrame(final int frame) {
		if (mode == 0) {
			cache[frame] = buildFrame(frame);
		}
	}

	// Assembles a complete PNG from the shared header, the frame's size,
	// the shared palette data and the frame's own image data.
	private Image buildFrame(int frame) {

		// From here frame is the entry's first byte: frame 2 gives 25.
		frame = ENTRY_SIZE * frame + 1;

		int destOffset = 0;

		// Entry bytes 4 and 5 hold this frame's data length; bytes 2 and 3 hold where that data
		// starts in the table.
		final int len = table[frame + 4] << 8 | table[frame + 5] & 255;

		final byte[] result = new byte[
			PNG_HEADER.length +
			4 +
			dataLength +
			len +
			PNG_TRAILER.length
		];

		System.arraycopy(PNG_HEADER, 0, result, destOffset, PNG_HEADER.length);

		destOffset = PNG_HEADER.length;

		System.arraycopy(table, frame + 8, result, destOffset, 4);

		destOffset += 4;

		System.arraycopy(table, ENTRY_SIZE * table[0] + 3, result, destOffset, dataLength);

		destOffset += dataLength;

		System.arraycopy(
			table,
			table[frame + 2] << 8 | table[frame + 3] & 255,
			result,
			destOffset,
			len
		);

		destOffset += len;

		System.arraycopy(PNG_TRAILER, 0, result, destOffset, PNG_TRAILER.length);

		// Entry bytes 0 and 1, the frame's width and height, are written into the header copy.
		result[19] = table[frame];
    	result[23] = table[frame + 1];

    	return Image.createImage(result, 0, result.length);
    }

  	public boolean isFrameOverlappingRect(
		final int frame,
		final int x,
		final int y,
		final int x0,
		final int y0,
		final int x1,
		final int y1
	) {
  		// Entry bytes 6 and 7 offset the frame's box from x, y; the comparisons are inclusive, so
  		// boxes that only touch count as overlapping.
  		return
  			x + table[ENTRY_SIZE * frame + 7] <= x1 &&
  			y + table[ENTRY_SIZE * frame + 8] <= y1 &&
  			x + table[ENTRY_SIZE * frame + 7] + (table[ENTRY_SIZE * frame + 1] & 255) >= x0 &&
  			y + table[ENTRY_SIZE * frame + 8] + (table[ENTRY_SIZE * frame + 2] & 255) >= y0;
	}

	public boolean isFrameInsideRect(
		final int frame,
		final int x,
		final int y,
		final int x0,
		final int y0,
		final int x1,
		final int y1
	) {
		return
			x + table[ENTRY_SIZE * frame + 7] >= x0 &&
			y + table[ENTRY_SIZE * frame + 8] >= y0 &&
			x + table[ENTRY_SIZE * frame + 7] + (table[ENTRY_SIZE * frame + 1] & 255) <= x1 &&
			y + table[ENTRY_SIZE * frame + 8] + (table[ENTRY_SIZE * frame + 2] & 255) <= y1;
	}

	public void drawFrameAnchored(
		final Graphics graphics,
		final int frame,
		final int x,
		final int y,
		final int anchor,
		final boolean withOffset
	) {
		if (
			!withOffset ||
			isFrameOverlappingRect(frame, x, y, 0, 0, clipWidth, clipHeight)
		) {
			// Without a cached image the frame is built anew for this draw.
			final Image image = mode == 0 && cache[frame] != null ?
				cache[frame] : buildFrame(frame);

			if (withOffset) {
				graphics.drawImage(
					image,
					x + table[ENTRY_SIZE * frame + 7],
					y + table[ENTRY_SIZE * frame + 8],
					anchor
				);
			} else {
				graphics.drawImage(image, x, y, anchor);
			}
		}
	}

	public void drawFrame(
		final Graphics graphics,
		final int frame,
		final int x,
		final int y
	) {
		drawFrameAnchored(graphics, frame, x, y, 20, true);
	}

	public int frameByteSize(final byte frame) {
		// Two bytes per pixel: a 16 by 8 frame gives 256.
		return (table[ENTRY_SIZE * frame + 1] & 255) * (table[ENTRY_SIZE * frame + 2] & 255) << 1;
	}

	public static byte[] readAll(final InputStream stream) throws IOException {
		final int chunkSize = 4096;

		int size = 0,
		offset = 0;

		// Starting at least one byte long, and growing by 4096 whenever full, keeps every read
		// request above zero length so the loop can reach end of stream; the result is trimmed to
		// the bytes read.
		byte[] result = new byte[stream.available() + 1];

		while ((size = stream.read(result,offset, result.length - offset)) != -1) {
			offset += size;
			if (offset == result.length) {
				final byte[] n = new byte[result.length + chunkSize];
				System.arraycopy(result, 0, n, 0, offset);
				result = n;
			}
		}

		final byte[] output = new byte[offset];
		System.arraycopy(result, 0, output, 0, offset);
		return output;
	}
}
