package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

/**
 * One animation on the board: a removed block breaking up through rows 1 to 3 of its column in the
 * tile sheet, or a fired special block playing the frames of its own blast sprite. It advances with
 * the clock each time it is painted and ends after its last frame.
 */
final class Effect {
	static final int FRAME_TIME = 80;
	FrameSprite tile;
	FrameSprite blast;
	int x;
	int y;
	int column;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	long start = -1;
	boolean alive = true;
	boolean finished;

	Effect(int x, int y, int column, FrameSprite blast) {
		this.x = x;
		this.y = y;
		this.column = column;
		this.blast = blast;
	}

	final void setTile(FrameSprite tile) {
		this.tile = tile;
	}

	final void setBounds(int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	final void paint(Graphics g) {
		if (!this.alive) {
			return;
		}
		long now = System.currentTimeMillis();
		if (this.start < 0) {
			this.start = now;
		}
		int frame = (int) ((now - this.start) / FRAME_TIME);
		FrameSprite sprite = this.blast != null ? this.blast : this.tile;
		if (frame >= (this.blast != null ? sprite.cols : sprite.rows - 1)) {
			this.alive = false;
			this.finished = true;
			return;
		}
		if (this.blast != null) {
			sprite.setCurrentFrameIndex(frame, 0);
		} else {
			sprite.setCurrentFrameIndex(this.column, frame + 1);
		}
		int tempX = g.getClipX();
		int tempY = g.getClipY();
		int tempWidth = g.getClipWidth();
		int tempHeight = g.getClipHeight();
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		sprite.paint(g, this.x, this.y);
		g.setClip(tempX, tempY, tempWidth, tempHeight);
	}

	final boolean isAlive() {
		return this.alive;
	}

	/**
	 * True once, on the first call after the effect has ended.
	 */
	final boolean consumeFinished() {
		boolean result = this.finished;
		this.finished = false;
		return result;
	}
}
