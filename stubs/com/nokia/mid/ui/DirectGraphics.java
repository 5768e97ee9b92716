package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: pixel access to a Graphics,
 * with only the 4-4-4 RGB format in a short that the game uses.
 */
public interface DirectGraphics {
	int TYPE_USHORT_444_RGB = 444;

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format);
}
