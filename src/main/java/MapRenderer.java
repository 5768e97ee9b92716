import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Tile (col, row) is drawn 16*(col - offsetX) - 16*(row - offsetY) across and 8*(col - offsetX) +
 * 8*(row - offsetY) down from the base point. One column further moves 16 right and 8 down.
 */
public final class MapRenderer {
	private static final int ORIGIN_X = 49;
	private static final int ORIGIN_Y = 48;
	private static final int TILE_SHIFT = 4;
	private static final int VIEW_W = 22;
	private static final int VIEW_H = 30;
	public static SpriteSheet sprites;
	public static short[] screenBuffer;

	public byte height;
	public byte width;
	private byte stageId;
	public byte[][] tiles;
	public byte offsetX;
	public byte offsetY;

	/**
	 * Each cell packs column from bit 13, row in bits 8-12, sprite in bits 1-7 and the active flag
	 * in bit 0.
	 */
	public int[] cells;

	private int getColumn(final int index) {
		return cells[index] >>> 13;
	}

	private int getRow(final int index) {
		return cells[index] >>> 8 & 0x1F;
	}

	public int getSprite(final int index) {
		return cells[index] >>> 1 & 0x7F;
	}

	public int isActive(final int index) {
		return cells[index] & 1;
	}

	public void setSprite(final int index, final int sprite) {
		cells[index] = packBits(cells[index], sprite, 1, 7);
	}

	public void setActive(final int index, final int active) {
		cells[index] = packBits(cells[index], active, 0, 1);
	}

	public byte triggerCount;
	public byte[][] triggerConditions;
	public byte[][] scripts;
	public byte[] triggerStates;

	private byte conditionCount;
	public byte[] conditionTypes;
	public byte[] conditionX1;
	public byte[] conditionY1;
	public byte[] conditionX2;
	public byte[] conditionY2;

	/**
	 * Each command packs its type in bits 0-4 and its arguments 1 to 4 in bits 5-11, 12-18, 19-25
	 * and 26-31.
	 */
	public int[] commands;

	public int commandType(final int index) {
		return commands[index] & 31;
	}

	public int commandArg1(final int index) {
		return commands[index] >>> 5 & 0x7F;
	}

	public int commandArg2(final int index) {
		return commands[index] >>> 12 & 0x7F;
	}

	public int commandArg3(final int index) {
		return commands[index] >>> 19 & 0x7F;
	}

	public int commandArg4(final int index) {
		return commands[index] >>> 26 & 0x3F;
	}

	public String text;
	public int[] textRanges;

	public byte encounterCount;
	public byte battleBackground;
	public byte[] encounterEnemies;
	public byte[] encounterSprites;

	public void load(final InputStream stream, final byte stageId)
	throws IOException {
		this.stageId = stageId;
		final DataInputStream dataStream = new DataInputStream(stream);

		width = dataStream.readByte();
		height = dataStream.readByte();
		tiles = new byte[width][height];

		// Two tiles per byte, high nibble first, row by row. A 5 by 3 board reads 8 bytes, and the
		// last low nibble is unused.
		final byte[] packed = new byte[width * height + 1 >> 1];
		dataStream.readFully(packed);

		int nibbleIndex = 0;
		boolean highNibble = true;

		for (byte row = 0; row < height; ++row) {
			for (byte col = 0; col < width; ++col) {
				tiles[col][row] = highNibble ?
					(byte)(packed[nibbleIndex] >>> 4 & 15) :
					(byte)(packed[nibbleIndex] & 15);
				highNibble = !highNibble;
				if (highNibble) {
					++nibbleIndex;
				}
			}
		}

		// Counts come from signed bytes. A stored value above 127 is negative and array creation
		// throws NegativeArraySizeException; the byte loop counters also rely on that limit.
		cells = new int[dataStream.readByte()];
		for (int cellIndex = 0; cellIndex < cells.length; ++cellIndex) {
			// Fields are OR'd without masking, so each byte must be non-negative and fit its
			// field. A negative byte sign-extends over the higher fields.
			cells[cellIndex] = dataStream.readByte() << 13;
			cells[cellIndex] |= dataStream.readByte() << 8;
			cells[cellIndex] |= dataStream.readByte() << 1;
			cells[cellIndex] |= dataStream.readByte();
		}

		conditionCount = dataStream.readByte();
		final byte y1Count = dataStream.readByte();
		final byte x2Count = dataStream.readByte();
		final byte y2Count = dataStream.readByte();
		conditionTypes = new byte[conditionCount];
		conditionX1 = new byte[conditionCount];
		conditionY1 = new byte[y1Count];
		conditionX2 = new byte[x2Count];
		conditionY2 = new byte[y2Count];

		// Records are interleaved per condition. Type 1 conditions carry no x1 byte, and each of
		// y1, x2 and y2 is filled only for conditions below its count; the others keep 0.
		for (byte index = 0; index < conditionCount; ++index) {
			conditionTypes[index] = dataStream.readByte();
			if (conditionTypes[index] != 1) {
				conditionX1[index] = dataStream.readByte();
			}
			if (index < y1Count) {
				conditionY1[index] = dataStream.readByte();
			}
			if (index < x2Count) {
				conditionX2[index] = dataStream.readByte();
			}
			if (index < y2Count) {
				conditionY2[index] = dataStream.readByte();
			}
		}

		final byte commandCount = dataStream.readByte();
		final byte arg2Count = dataStream.readByte();
		final byte arg3Count = dataStream.readByte();
		final byte arg4Count = dataStream.readByte();
		commands = new int[commandCount];

		// Type 1 and 16 commands carry no argument 1 byte. Arguments 2, 3 and 4 exist only for
		// commands below arg2Count, arg3Count and arg4Count; the others keep 0.
		for (byte index = 0; index < commandCount; ++index) {
			commands[index] = dataStream.readByte();
			if (commands[index] != 1 && commands[index] != 16) {
				commands[index] |= dataStream.readByte() << 5;
			}
			if (index < arg2Count) {
				commands[index] |= dataStream.readByte() << 12;
			}
			if (index < arg3Count) {
				commands[index] |= dataStream.readByte() << 19;
			}
			if (index < arg4Count) {
				commands[index] |= dataStream.readByte() << 26;
			}
		}

		triggerCount = dataStream.readByte();
		triggerConditions = new byte[triggerCount][];
		scripts = new byte[triggerCount][];
		triggerStates = new byte[triggerCount];

		for (byte index = 0; index < triggerCount; ++index) {
			triggerStates[index] = dataStream.readByte();
			byte count = dataStream.readByte();
			triggerConditions[index] = new byte[count];
			for (byte condition = 0; condition < count; ++condition) {
				triggerConditions[index][condition] = dataStream.readByte();
			}

			count = dataStream.readByte();
			scripts[index] = new byte[count];
			for (byte step = 0; step < count; ++step) {
				scripts[index][step] = dataStream.readByte();
			}
		}

		final int rangeCount = dataStream.readByte();
		textRanges = new int[rangeCount + 1];
		final int textByteLength = (dataStream.readUnsignedByte() << 8) +
			dataStream.readUnsignedByte();

		// The byte length must be even, since each pass reads two bytes. At most 65535 bytes means
		// at most 32767 characters, so a short position suffices.
		final byte[] textBytes = new byte[textByteLength];
		dataStream.readFully(textBytes);

		// Text is stored as big-endian UTF-16 code units.
		final StringBuffer buffer = new StringBuffer();
		for (int byteIndex = 0; byteIndex < textByteLength; byteIndex += 2) {
			buffer.append((char)((textBytes[byteIndex] << 8) + (textBytes[byteIndex + 1] & 255)));
		}
		text = new String(buffer);

		// Each range packs the start index in the high 16 bits and the
		// inclusive end index in the low 16 bits; entries are '|'-separated.
		byte rangeIndex = 0;
		short lastSeparator = -1;
		// Example: "ab|c" gives start 0, end 1, then start 3, end 3. An empty entry between two
		// separators ends one below its start, and substring turns that into an empty string. At
		// most rangeCount separators fit in textRanges.
		for (short pos = 0; pos < textByteLength >> 1; ++pos) {
			if (buffer.charAt(pos) == '|') {
				textRanges[rangeIndex] = (lastSeparator + 1 << 16);
				textRanges[rangeIndex] |= pos - 1;
				++rangeIndex;
				lastSeparator = pos;
			}
		}
		textRanges[rangeIndex] = (lastSeparator + 1 << 16);
		textRanges[rangeIndex] |= (textByteLength >> 1) - 1;

		// The high nibble gives battleBackground and the low nibble the pair count: 35 gives shift 2 and
		// 3 pairs. A zero or negative byte reads no pairs.
		encounterCount = dataStream.readByte();
		if (encounterCount > 0) {
			battleBackground = (byte)(encounterCount >> 4);
			encounterCount &= 15;
			encounterEnemies = new byte[encounterCount];
			encounterSprites = new byte[encounterCount];
			for (byte k = 0; k < encounterCount; ++k) {
				encounterEnemies[k] = dataStream.readByte();
				encounterSprites[k] = dataStream.readByte();
			}
		}
	}

	public boolean isWalkable(int x, int y) {
		if (x < 0 || y < 0) {
			return false;
		}
		// Tile values 0-6 are walkable. Off-board coordinates never are.
		return x < width && y < height ? tiles[x][y] < 7 : false;
	}

	private void drawBoard(
		final Graphics graphics, int dir, final int playerX, final int playerY
	) {
		final boolean centered = GameCanvas.lastPlayerX == playerX && GameCanvas.lastPlayerY == playerY;

	 	// While the player is still stepping onto playerX, playerY, the base point shifts 8 px
	 	// sideways and 4 px vertically by dir: 1 and 7 left, 3 and 5 right, 1 and 3 up, 5 and 7 down.
	 	final byte baseX = (byte)(centered ?
			ORIGIN_X : ORIGIN_X +
				((dir == 1) || (dir == 7) ? -8 : 0) +
				((dir == 3) || (dir == 5) ? 8 : 0)
		);

		final byte baseY = (byte)(centered ?
				ORIGIN_Y : ORIGIN_Y +
				((dir == 1) || (dir == 3) ? -4 : 0) +
				((dir == 7) || (dir == 5) ? 4 : 0)
		);

	 	graphics.setColor(0);
		// Clears the whole 128 by 128 screen. In the cached path, strips not covered by the
		// shifted copy stay black until tiles are redrawn there.
		graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

		final DirectGraphics directGraphics =
			DirectUtils.getDirectGraphics(graphics);

		// Full redraw when there is no snapshot, the stage changed, or the view moved more than
		// one step (Manhattan distance) from the snapshot's offset, kept in GameCanvas.cachedX and
		// cachedY.
		if (
			screenBuffer == null ||
			GameCanvas.cachedStage != stageId ||
			Math.abs(GameCanvas.cachedX - offsetX) + Math.abs(GameCanvas.cachedY - offsetY) > 1
		) {
			for (byte col = 0; col < width; ++col) {
				for (byte row = 0; row < height; ++row) {
					// Tiles whose low three bits are 7 are never drawn.
					if ((tiles[col][row] & 7) != 7)
						sprites.drawFrame(
							graphics,
							tiles[col][row] & 7,
							baseX + ((col - offsetX) << TILE_SHIFT) -
								((row - offsetY) << TILE_SHIFT),

							baseY + ((col - offsetX) << 3) +
								((row - offsetY) << 3)
						);
				}
			}

			for (byte index = 0; index < cells.length; ++index) {
				if (isActive(index) > 0) {
					final int column = getColumn(index);
					final int row = getRow(index);
					sprites.drawFrame(
						graphics,
						getSprite(index),
						baseX + ((column - offsetX) << TILE_SHIFT) -
							((row - offsetY) << TILE_SHIFT),

						baseY + ((column - offsetX) << 3) +
							((row - offsetY) << 3)
					);
				}
			}
		}
		else {
			// Reuse the cached screen, shifted by the scroll since it was captured.
			byte shiftX = (byte)
				(((GameCanvas.cachedX - offsetX) << TILE_SHIFT) -
				((GameCanvas.cachedY - offsetY) << TILE_SHIFT));

			// shiftX and shiftY shift the snapshot by the view change: one column of difference
			// moves it 16 across and 8 down. The dir term undoes the base-point shift.
			if (!centered) {
				shiftX -=
					((dir == 1) ? 8 : 0) +
					((dir == 7) ? 8 : 0) -
					((dir == 3) ? 8 : 0) -
					((dir == 5) ? 8 : 0);
			}

			byte shiftY =
				(byte)(((GameCanvas.cachedX - offsetX) << 3) +
				((GameCanvas.cachedY - offsetY) << 3));

			if (!centered) {
				shiftY -=
					((dir == 1) ? 4 : 0) -
					((dir == 7) ? 4 : 0) +
					((dir == 3) ? 4 : 0) -
					((dir == 5) ? 4 : 0);
			}

			directGraphics.drawPixels(
				screenBuffer, false, 0, 128, shiftX, shiftY, 128, 128,
				0, DirectGraphics.TYPE_USHORT_444_RGB
			);

			// With no shift the snapshot already matches, so no tile needs redrawing.
			if (shiftX != 0 || shiftY != 0) {
				for (byte col = 0; col < width; ++col) {
					for (byte row = 0; row < height; ++row) {
						if ((tiles[col][row] & 7) != 7) {
							final short tileX = (short)
								(baseX + ((col - offsetX) << TILE_SHIFT) -
									((row - offsetY) << TILE_SHIFT));

							final short tileY = (short)
								(baseY + ((col - offsetX) << TILE_SHIFT >> 1) +
									((row - offsetY) << TILE_SHIFT >> 1));

							// Skip tiles already present in the shifted cached screen.
							if (
								(GameCanvas.cachedX > offsetX &&
									tileX >= 16 &&
									tileY >= 8) ||
								(GameCanvas.cachedY < offsetY &&
									tileX >= 16 &&
									tileY < 112) ||
								(GameCanvas.cachedX < offsetX &&
									tileX < 97 &&
									tileY < 112) ||
								(GameCanvas.cachedY > offsetY &&
									tileX < 97 &&
									tileY >= 8)
							) {
								continue;
							}

							sprites.drawFrame(
								graphics, tiles[col][row] & 7, tileX, tileY
							);
						}
					}
				}
			}

			// Once one cell is drawn, every later active cell is drawn too, so later cells still
			// land on top in list order.
			boolean drewOne = false;

			if (
				GameCanvas.cachedX != offsetX ||
				GameCanvas.cachedY != offsetY ||
				GameCanvas.cachedStage != stageId
			) {
				for (
				 	byte cellIndex = 0;
				 	cellIndex < cells.length;
				 	++cellIndex
				) {
					if (isActive(cellIndex) > 0) {
						final int column = getColumn(cellIndex);
						final int row = getRow(cellIndex);
						final int sprite = getSprite(cellIndex);

						final short cellX = (short)
							(baseX + ((column - offsetX) << TILE_SHIFT) -
								((row - offsetY) << TILE_SHIFT));

						final short cellY = (short)
							(baseY + ((column - offsetX) << TILE_SHIFT >> 1) +
								((row - offsetY) << TILE_SHIFT >> 1));

						if (
						 	!drewOne &&
						 	(
								(
									GameCanvas.cachedX > offsetX &&
									sprites.isFrameInsideRect(
										sprite, cellX, cellY, 16, 8, 127, 127
									)
								) ||

								(
									GameCanvas.cachedY < offsetY &&
									sprites.isFrameInsideRect(
										sprite, cellX, cellY, 16, 0, 127, 111
									)
								) ||

								(
									GameCanvas.cachedX < offsetX &&
									sprites.isFrameInsideRect(
										sprite, cellX, cellY, 0, 0, 96, 111
									)
								) ||

								(
									GameCanvas.cachedY > offsetY &&
									sprites.isFrameInsideRect(
										sprite, cellX, cellY, 0, 8, 96, 127
									)
								)
						 	)
						) {
							continue;
						}

						sprites.drawFrame(
							graphics, sprite, cellX, cellY
						);

						drewOne = true;
					}
				}
			}
		}

		// The snapshot is taken only with the player settled, and before the player sprite and
		// the clipped redraw, so it holds the board alone. 16384 shorts are 128 by 128 pixels in
		// 4-4-4 RGB.
		if (
			centered &&
			(
				GameCanvas.cachedX != offsetX ||
				GameCanvas.cachedY != offsetY ||
				GameCanvas.cachedStage != stageId
			)
		) {
			GameCanvas.cachedStage = stageId;
			GameCanvas.cachedX = offsetX;
			GameCanvas.cachedY = offsetY;
			if (screenBuffer == null) {
				screenBuffer = new short[16384];
			}
			directGraphics.getPixels(
				screenBuffer, 0, 128, 0, 0, 128, 128,
				DirectGraphics.TYPE_USHORT_444_RGB
			);
		}

		// An off-board player and dir 8 or above skip the player sprite and the front redraw. The
		// clip has not been changed yet at this point.
		if (
			playerX < 0 ||
			playerY < 0 ||
			playerX >= width ||
			playerY >= height ||
			dir >= 8
		) {
			return;
		}

		GameCanvas.uiSprites.drawFrame(
			graphics,
			dir,
			ORIGIN_X + ((playerX - offsetX) << TILE_SHIFT) -
				((playerY - offsetY) << TILE_SHIFT),
			ORIGIN_Y + ((playerX - offsetX) << TILE_SHIFT >> 1) +
				((playerY - offsetY) << TILE_SHIFT >> 1)
		);

		// The clip and the test rectangle below (53 to 74 by 31 to 60 when the player's tile equals the
		// view offset) limit the redraw to the area around the player sprite.
		graphics.setClip(53, 31, VIEW_W, VIEW_H);

		// Redraw cells that should appear in front of the player sprite.
		for (
			byte cellIndex = 0;
			cellIndex < cells.length;
			++cellIndex
		) {
			if (isActive(cellIndex) > 0) {
				final int column = getColumn(cellIndex);
				final int row = getRow(cellIndex);
				final int sprite = getSprite(cellIndex);

				// Skips cells on the player's new or previous tile, and cells behind both. Only cells in
				// front are drawn over the player.
				if (
					((playerX > column || playerY > row) &&
						(GameCanvas.lastPlayerX > column || GameCanvas.lastPlayerY > row)
					) ||
					(playerX == column && playerY == row) ||
					(GameCanvas.lastPlayerX == column && GameCanvas.lastPlayerY == row)
				) {
					continue;
				}

				if (
					!sprites.isFrameOverlappingRect(
						sprite,
						baseX + ((column - offsetX) << TILE_SHIFT) -
							((row - offsetY) << TILE_SHIFT),

						baseY + ((column - offsetX) << TILE_SHIFT >> 1) +
							((row - offsetY) << TILE_SHIFT >> 1),

						53 + ((playerX - offsetX) << TILE_SHIFT) -
							((playerY - offsetY) << TILE_SHIFT),

						31 + ((playerX - offsetX) << TILE_SHIFT >> 1) +
							((playerY - offsetY) << TILE_SHIFT >> 1),

						74 + ((playerX - offsetX) << TILE_SHIFT) -
							((playerY - offsetY) << TILE_SHIFT),

						60 + ((playerX - offsetX) << TILE_SHIFT >> 1) +
							((playerY - offsetY) << TILE_SHIFT >> 1)

					)
				) {
					continue;
				}

				sprites.drawFrame(
					graphics,
					sprite,
					baseX + ((column - offsetX) << TILE_SHIFT) -
						((row - offsetY) << TILE_SHIFT),

					baseY + ((column - offsetX) << TILE_SHIFT >> 1) +
						((row - offsetY) << TILE_SHIFT >> 1)
				);
			}

		}

		// Restores the full-screen clip for the panels drawn in paint.
		graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	public void paint(
		final Graphics graphics,
		final int dir,
		final int playerX,
		final int playerY
	) {
		// Type 8 clears the screen itself, so the board is not drawn under it.
		if (
		 	GameCanvas.triggerIndex == -1 ||
		  	commandType(scripts[GameCanvas.triggerIndex][GameCanvas.triggerStep]) != 8
		) {
			drawBoard(graphics, dir, playerX, playerY);
		}

		if (GameCanvas.triggerIndex == -1) {
			return;
		}

		// scripts gives, for the running trigger's step, an index into commands.
		final byte command = scripts[GameCanvas.triggerIndex][GameCanvas.triggerStep];
		final int type = commandType(command);
		switch (type) {
			case 6: {
				final int panelTop = 90;
				// Type 6 takes its text index from argument 2 and its speaker from argument 1. Types
				// 7 and 8 take the text index from argument 1.
				final int textId = commandArg2(command);
				final int speaker = commandArg1(command);

				String label =
					text.substring(textRanges[textId] >>> 16, (textRanges[textId] & 65535) + 1);

				if (speaker == 1) {
					label = "\u6797\u4fca\u6770\uff1a" + label;
				} else if (speaker == 2) {
					label = "\u674e\u68a6\uff1a" + label;
				}

				// The panel runs from y 91 to 126. The two text lines sit at y 96 and 110.
				GameCanvas.drawPanel(
					graphics, 1, 1 + panelTop, 126, 126, false
				);

				// Pages are 16 characters shown as two lines of 8. A 20-character label shows 0-15
				// on page 0 and 16-19 on page 1.
				final int pageStart = GameCanvas.partySlot * 16,
					pageEnd = pageStart + 16 < label.length() ?
						pageStart + 16 : label.length();

				final String visibleText = label.substring(pageStart, pageEnd);

				graphics.setColor(GameCanvas.COLOR_TEXT);

				if (visibleText.length() <= 8) {
					graphics.drawString(
						visibleText, 16, 6 + panelTop,
						Graphics.TOP | Graphics.LEFT
					);
				} else {
					graphics.drawString(
						visibleText.substring(0, 8), 16, 6 + panelTop,
						Graphics.TOP | Graphics.LEFT
					);

					graphics.drawString(
						visibleText.substring(8, visibleText.length()),
						16, 20 + panelTop,
						Graphics.TOP | Graphics.LEFT
					);
				}

				// On the first page, redraw the speaker prefix in the marker color.
				if (GameCanvas.partySlot == 0) {
					graphics.setColor(GameCanvas.COLOR_HIGHLIGHT);
					// If the page has no separator, indexOf gives -1 and an empty string is drawn.
					graphics.drawString(
						visibleText.substring(
							0, visibleText.indexOf("\uff1a") + 1
						),
						16, 6 + panelTop, Graphics.TOP | Graphics.LEFT
					);
				}
			}
			break;

			case 7: {
				final int textId = commandArg1(command);

				String label =
					text.substring(textRanges[textId] >>> 16, (textRanges[textId] & 65535) + 1);

				GameCanvas.drawCenteredText(graphics, label);
			}
			break;

			case 8: {
				final int textId = commandArg1(command);

				String label =
					text.substring(textRanges[textId] >>> 16, (textRanges[textId] & 65535) + 1);

				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

				graphics.setColor(GameCanvas.COLOR_WHITE);
				graphics.drawString(
					label,
					64,
					64,
					Graphics.HCENTER | Graphics.BASELINE
				);
				break;
			}
			default:
				break;
		}
	}

	// Replaces the bit field of the given width at the given offset in word with value.
	public static int packBits(
		final int word,
		final int value,
		final int offset,
		final int width
	) {
		// Example for offset 1, width 7: the mask is 254, so bits 1-7 are cleared and replaced.
		// value is not masked, so it must fit in width bits.
		return value << offset | ~(-1 << 32 - offset - width >>> 32 - width << offset) & word;
	}
}
