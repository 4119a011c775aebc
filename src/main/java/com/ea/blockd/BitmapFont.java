package com.ea.blockd;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width font drawn from a glyph sheet: one row of equal cells, one cell per character of
 * the ranges given to setCharRanges, in that order. With an outline colour each glyph is drawn
 * with a one pixel outline, which adds one pixel to the advance and two to the height; -1 in
 * outlineColor means no outline and -1 in color means the sheet's own colours.
 */
final class BitmapFont {
	public int outlineColor = 0;
	public int color = -1;
	/** Extra pixels between characters, the int given to load. */
	int spacing;
	int[] pixels;
	int sheetWidth;
	int cellWidth;
	int cellHeight;
	String ranges = "  ";
	/** Rendered sheets, one per colour and outline pair in use. */
	Hashtable sheets = new Hashtable();

	/**
	 * Loads the sheet and recolours every pixel of colour from[i] to to[i], keeping its alpha.
	 */
	final void load(String sheet, int spacing, int[] from, int[] to) {
		Image img = GameUtil.loadImage(sheet);
		this.spacing = spacing;
		this.sheetWidth = img.getWidth();
		this.cellHeight = img.getHeight();
		this.pixels = new int[this.sheetWidth * this.cellHeight];
		img.getRGB(this.pixels, 0, this.sheetWidth, 0, 0, this.sheetWidth, this.cellHeight);
		if (from != null) {
			for (int p = 0; p < this.pixels.length; p++) {
				for (int i = 0; i < from.length; i++) {
					if ((this.pixels[p] & 0xFFFFFF) == from[i]) {
						this.pixels[p] = (this.pixels[p] & 0xFF000000) | to[i];
						break;
					}
				}
			}
		}
		this.sheets.clear();
	}

	/**
	 * Takes pairs of characters, each an inclusive range the sheet holds, in sheet order.
	 */
	final void setCharRanges(String ranges) {
		this.ranges = ranges;
		int count = 0;
		for (int i = 0; i + 1 < ranges.length(); i += 2) {
			count += ranges.charAt(i + 1) - ranges.charAt(i) + 1;
		}
		this.cellWidth = this.sheetWidth / count;
	}

	/**
	 * The cell of a character; one outside the ranges takes the space's cell.
	 */
	private int cellOf(char c) {
		int index = 0;
		for (int i = 0; i + 1 < this.ranges.length(); i += 2) {
			char first = this.ranges.charAt(i);
			char last = this.ranges.charAt(i + 1);
			if (c >= first && c <= last) {
				return index + c - first;
			}
			index += last - first + 1;
		}
		return c == ' ' ? 0 : this.cellOf(' ');
	}

	private int border() {
		return this.outlineColor == -1 ? 0 : 1;
	}

	private int advance() {
		return this.cellWidth + this.border() + this.spacing;
	}

	final int stringWidth(String s) {
		return s.length() == 0 ? 0 : s.length() * this.advance() - this.spacing + this.border();
	}

	final int getHeight() {
		return this.cellHeight + 2 * this.border();
	}

	final int lineHeight() {
		return this.getHeight() + 2;
	}

	/**
	 * The sheet drawn in the current colours: each cell widened by the outline on both sides.
	 */
	private Image sheet() {
		Long key = new Long(((long) this.color << 32) ^ (this.outlineColor & 0xFFFFFFFFL));
		Image img = (Image) this.sheets.get(key);
		if (img != null) {
			return img;
		}
		int b = this.border();
		int count = this.sheetWidth / this.cellWidth;
		int w = this.cellWidth + 2 * b;
		int h = this.cellHeight + 2 * b;
		int[] out = new int[count * w * h];
		for (int pass = b; pass >= 0; pass--) {
			for (int y = 0; y < this.cellHeight; y++) {
				for (int x = 0; x < count * this.cellWidth; x++) {
					int p = this.pixels[y * this.sheetWidth + x];
					if ((p >>> 24) == 0) {
						continue;
					}
					int ox = x / this.cellWidth * w + x % this.cellWidth + b;
					if (pass == 0) {
						out[(y + b) * count * w + ox] = this.color == -1 ? p : (p & 0xFF000000) | this.color;
					} else {
						for (int dy = -1; dy <= 1; dy++) {
							for (int dx = -1; dx <= 1; dx++) {
								out[(y + b + dy) * count * w + ox + dx] = 0xFF000000 | this.outlineColor;
							}
						}
					}
				}
			}
		}
		img = Image.createRGBImage(out, count * w, h, true);
		this.sheets.put(key, img);
		return img;
	}

	final void drawString(Graphics g, String s, int x, int y) {
		this.drawString(g, s, x, y, false);
	}

	/**
	 * With anchor 2, x is the right edge of the text.
	 */
	final void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (anchor == 2) {
			x -= this.stringWidth(s);
		}
		this.drawString(g, s, x, y, false);
	}

	/**
	 * Draws from the top-left corner. With keepClip each glyph is also clipped to the caller's
	 * clip, which is restored; otherwise the clip is left at the full 320x240 screen.
	 */
	final void drawString(Graphics g, String s, int x, int y, boolean keepClip) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		Image img = this.sheet();
		int w = this.cellWidth + 2 * this.border();
		int h = this.getHeight();
		for (int i = 0; i < s.length(); i++) {
			int cell = this.cellOf(s.charAt(i));
			if (keepClip) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(x, y, w, h);
			} else {
				g.setClip(x, y, w, h);
			}
			g.drawImage(img, x - cell * w, y, Graphics.TOP | Graphics.LEFT);
			x += this.advance();
		}
		if (keepClip) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			g.setClip(0, 0, 320, 240);
		}
	}
}
