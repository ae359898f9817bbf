// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: draws 4444 pixels through an RGB image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++)
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						// each 4 bit channel a to r, g, b becomes 8 bits
						rgb[row * width + col] = (p >> 12 & 0xf) * 0x11000000 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
					}
				// drawImage, unlike MicroEmulator's drawRGB, keeps the translation and clip of the graphics
				g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.LEFT | Graphics.TOP);
			}
		};
	}
}
