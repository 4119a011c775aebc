package com.ea.blockd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image split into cols x rows equal frames; the current frame is chosen by column and row.
 */
final class FrameSprite {
	Image img;
	int cols;
	int rows;
	int column;
	int row;
	int animationFrom;
	int animationTo;

	FrameSprite() {
	}

	FrameSprite(String name, int cols, int rows) {
		this.load(name, cols, rows);
	}

	final void load(String name, int cols, int rows) {
		this.img = GameUtil.loadImage(name);
		this.cols = cols;
		this.rows = rows;
		this.animationFrom = 0;
		this.animationTo = cols;
	}

	final int getFrameWidth() {
		return this.img.getWidth() / this.cols;
	}

	final int getFrameHeight() {
		return this.img.getHeight() / this.rows;
	}

	final void setCurrentFrameIndex(int column, int row) {
		this.column = column;
		this.row = row;
	}

	/**
	 * nextFrame cycles the column through from..to-1; a column outside the range jumps to from.
	 */
	final void setAnimationRange(int from, int to) {
		this.animationFrom = from;
		this.animationTo = to;
		if (this.column < from || this.column >= to) {
			this.column = from;
		}
	}

	final void nextFrame() {
		this.column++;
		if (this.column >= this.animationTo) {
			this.column = this.animationFrom;
		}
	}

	/**
	 * Draws the current frame at x, y, clipped to the frame within the caller's clip, which is
	 * restored afterwards.
	 */
	final void paint(Graphics g, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, this.getFrameWidth(), this.getFrameHeight());
		this.paintRaw(g, x, y);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the sheet so the current frame lands at x, y, leaving the clip to the caller.
	 */
	final void paintRaw(Graphics g, int x, int y) {
		g.drawImage(this.img, x - this.column * this.getFrameWidth(), y - this.row * this.getFrameHeight(),
				Graphics.TOP | Graphics.LEFT);
	}
}
