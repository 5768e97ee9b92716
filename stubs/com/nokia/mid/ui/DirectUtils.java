/*
 * Converts between 4-4-4 RGB shorts and 32-bit ARGB pixels in both directions.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves. Under MicroEmulator the
 * Graphics handed to paint draws into the screen image, which getPixels reads back; drawPixels
 * draws through Graphics.drawRGB.
 */
public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void getPixels(final short[] pixels, final int offset, final int scanlength,
					final int x, final int y, final int width, final int height, final int format) {
				final Image screen = ((DisplayGraphics) graphics).getImage();
				final int[] rgb = new int[width * height];
				screen.getRGB(rgb, 0, width, x + graphics.getTranslateX(),
						y + graphics.getTranslateY(), width, height);
				for (int row = 0; row < height; ++row) {
					for (int col = 0; col < width; ++col) {
						final int pixel = rgb[row * width + col];
						pixels[offset + row * scanlength + col] = (short) ((pixel >> 12 & 0xF00)
								| (pixel >> 8 & 0xF0) | (pixel >> 4 & 0xF));
					}
				}
			}

			// The manipulation and format arguments are ignored here, unlike Nokia's
			// DirectGraphics, which flips or rotates by manipulation and picks the pixel layout by
			// format.
			public void drawPixels(final short[] pixels, final boolean transparency,
					final int offset, final int scanlength, final int x, final int y,
					final int width, final int height, final int manipulation, final int format) {
				// Like the phone, only the part inside the clip is drawn.
				final int left = Math.max(x, graphics.getClipX());
				final int top = Math.max(y, graphics.getClipY());
				final int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
				final int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
				if (left >= right || top >= bottom) {
					return;
				}
				final int[] rgb = new int[(right - left) * (bottom - top)];
				for (int row = top; row < bottom; ++row) {
					for (int col = left; col < right; ++col) {
						final int pixel = pixels[offset + (row - y) * scanlength + col - x];
						rgb[(row - top) * (right - left) + col - left] = 0xFF000000
								| (pixel & 0xF00) * 0x1100 | (pixel & 0xF0) * 0x110 | (pixel & 0xF) * 0x11;
					}
				}
				graphics.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, false);
			}
		};
	}
}
