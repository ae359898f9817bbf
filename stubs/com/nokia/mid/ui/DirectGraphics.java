// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: drawing of 16 bit pixel arrays.
package com.nokia.mid.ui;

public interface DirectGraphics {

	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws ARGB 4444 pixels (format TYPE_USHORT_4444_ARGB) into the area (x, y, width, height).
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
