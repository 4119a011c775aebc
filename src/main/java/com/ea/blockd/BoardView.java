package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The board of both modes: a grid of blocks, column 0 on the left and row 0 at the bottom, drawn
 * upward from the bottom row at 12 px per cell. The rules PlayState leaves open are these:
 * <ul>
 * <li>a level deals a full board of 3 colours on level 0 and one more each level, up to 6;</li>
 * <li>a move removes the group under the cursor: two or more touching blocks of one colour, wild
 * blocks joining any colour (a wild under the cursor takes the colour of its first coloured
 * neighbour, left, right, below, above). It scores (size - groupOffset) squared times the
 * multiplier, which is the level + 1;</li>
 * <li>column, row and bomb blocks fire alone and clear their column, their row or the 3x3 square
 * around them, scored like a group of the blocks cleared; useBomb turns the block under the cursor
 * into a bomb;</li>
 * <li>blocks above a gap fall, and empty columns close towards the left;</li>
 * <li>each removed block gives the part of the board it stood in (the lower, middle or upper third of
 * the rows) its share of the move's score: that is what feeds the timed mode's bars;</li>
 * <li>selecting costs no move: in the moves mode only the blocks left over cost moves.</li>
 * </ul>
 */
final class BoardView {
	static final int CELL = 12;
	static final int WILD = 7;
	static final int COLUMN = 8;
	static final int ROW = 9;
	static final int BOMB = 10;
	/** Column of each special block in the special sheet, by its value less WILD. */
	static final int[] SPECIAL_COLUMNS = { 5, 2, 1, 0 };
	/** Pixels a moving block covers per 10 ms. */
	static final int SPEED = 3;
	static int originX;
	static int originY;
	static int limitX;
	static int topOffset;
	PlayState state;
	Random random = new Random();
	byte[][] cells;
	int[][] shiftX;
	int[][] shiftY;
	long moveStart;
	int columns;
	int rows;
	int cursorX;
	int cursorY;
	int colours = 3;
	public int groupSize;
	public int groupOffset = 1;
	public int multiplier = 1;
	public int lastMoveScore;
	public int blocksLeft;
	public int bombFrame;
	public int columnFrame;
	public int rowFrame;
	public int wildFrame;
	int[] partGains = new int[3];
	boolean[][] marks;

	BoardView(PlayState state) {
		this.state = state;
	}

	/**
	 * Sizes the grid to the board area: centred between the HUD columns with boardX as its left
	 * edge, and as many rows as fit above the bottom row. A grid of that size already there (a loaded
	 * game) is kept.
	 */
	final void layout() {
		int margin = this.state.boardX - (320 - this.state.boardWidth) / 2;
		int columnCount = (this.state.boardWidth - 2 * margin) / CELL;
		int rowCount = (this.state.boardHeight - 18) / CELL + 1;
		if (this.cells == null || this.columns != columnCount || this.rows != rowCount) {
			this.allocate(columnCount, rowCount);
		}
	}

	private void allocate(int columnCount, int rowCount) {
		this.columns = columnCount;
		this.rows = rowCount;
		this.cells = new byte[columnCount][rowCount];
		this.shiftX = new int[columnCount][rowCount];
		this.shiftY = new int[columnCount][rowCount];
		this.marks = new boolean[columnCount][rowCount];
	}

	final void reset() {
		if (this.cells != null) {
			this.allocate(this.columns, this.rows);
		}
		this.cursorX = 0;
		this.cursorY = 0;
		this.groupSize = 0;
		this.lastMoveScore = 0;
		this.blocksLeft = 0;
		this.multiplier = 1;
		this.partGains = new int[3];
	}

	final void startLevel(int level) {
		this.colours = Math.min(6, 3 + level);
		this.multiplier = level + 1;
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				this.cells[c][r] = (byte) (1 + this.random.nextInt(this.colours));
				this.shiftX[c][r] = 0;
				this.shiftY[c][r] = 0;
			}
		}
		this.refresh();
	}

	/**
	 * Deals the next timed level and drops the special blocks the bars earned onto it.
	 */
	final void nextTimedLevel(int wilds, int rowBlocks, int columnBlocks) {
		this.startLevel(this.state.level);
		int[] counts = { wilds, columnBlocks, rowBlocks };
		boolean placed = false;
		for (int kind = 0; kind < 3; kind++) {
			for (int i = 0; i < counts[kind]; i++) {
				int c;
				int r;
				do {
					c = this.random.nextInt(this.columns);
					r = this.random.nextInt(this.rows);
				} while (this.cells[c][r] >= WILD);
				this.cells[c][r] = (byte) (WILD + kind);
				this.shiftY[c][r] = (this.rows - r) * CELL + CELL;
				placed = true;
			}
		}
		if (placed) {
			this.moveStart = this.state.gameTime;
			this.state.startDrop();
		}
		this.refresh();
	}

	final void moveCursor(int dx, int dy) {
		this.cursorX = Math.max(0, Math.min(this.columns - 1, this.cursorX + dx));
		this.cursorY = Math.max(0, Math.min(this.rows - 1, this.cursorY + dy));
		this.refresh();
	}

	final int getCursorX() {
		return originX + this.cursorX * CELL - ((this.state.cursorSprite.getFrameWidth() - 11) >> 1);
	}

	final int getCursorY() {
		return topOffset - this.cursorY * CELL - ((this.state.cursorSprite.getFrameHeight() - 11) >> 1);
	}

	/**
	 * Counts the blocks and the group under the cursor; the HUD's preview is redrawn.
	 */
	final void refresh() {
		this.blocksLeft = 0;
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				if (this.cells[c][r] != 0) {
					this.blocksLeft++;
				}
			}
		}
		this.groupSize = this.cells == null ? 0 : this.markGroup(this.cursorX, this.cursorY);
		this.state.statsDrawn = false;
	}

	private boolean matches(int value, int colour) {
		return value != 0 && (value == colour || value == WILD);
	}

	/**
	 * Marks what a move at c, r would remove and returns how many blocks that is.
	 */
	private int markGroup(int c, int r) {
		this.clearMarks();
		int value = this.cells[c][r];
		if (value == 0) {
			return 0;
		}
		if (value > WILD) {
			int count = 0;
			for (int i = 0; i < this.columns; i++) {
				for (int j = 0; j < this.rows; j++) {
					boolean hit = value == COLUMN ? i == c : value == ROW ? j == r : Math.abs(i - c) <= 1 && Math.abs(j - r) <= 1;
					if (hit && this.cells[i][j] != 0) {
						this.marks[i][j] = true;
						count++;
					}
				}
			}
			return count;
		}
		int colour = value;
		if (value == WILD) {
			int[][] around = { { c - 1, r }, { c + 1, r }, { c, r - 1 }, { c, r + 1 } };
			for (int k = 0; k < 4 && colour == WILD; k++) {
				if (this.inside(around[k][0], around[k][1]) && this.cells[around[k][0]][around[k][1]] < WILD
						&& this.cells[around[k][0]][around[k][1]] != 0) {
					colour = this.cells[around[k][0]][around[k][1]];
				}
			}
		}
		return this.flood(c, r, colour);
	}

	private void clearMarks() {
		for (int i = 0; i < this.columns; i++) {
			for (int j = 0; j < this.rows; j++) {
				this.marks[i][j] = false;
			}
		}
	}

	private boolean inside(int c, int r) {
		return c >= 0 && r >= 0 && c < this.columns && r < this.rows;
	}

	private int flood(int c, int r, int colour) {
		if (!this.inside(c, r) || this.marks[c][r] || !this.matches(this.cells[c][r], colour)) {
			return 0;
		}
		this.marks[c][r] = true;
		return 1 + this.flood(c - 1, r, colour) + this.flood(c + 1, r, colour) + this.flood(c, r - 1, colour)
				+ this.flood(c, r + 1, colour);
	}

	/**
	 * Removes the group under the cursor, or fires the special block there. A lone block is no move.
	 */
	final boolean trySelect() {
		int value = this.cells[this.cursorX][this.cursorY];
		int count = this.markGroup(this.cursorX, this.cursorY);
		if (count < 2 && value <= WILD) {
			return false;
		}
		int points = count - this.groupOffset;
		this.lastMoveScore = points * points * this.multiplier;
		int[] parts = new int[3];
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				if (this.marks[c][r]) {
					parts[r * 3 / this.rows]++;
				}
			}
		}
		for (int p = 0; p < 3; p++) {
			this.partGains[p] = this.lastMoveScore * parts[p] / count;
		}
		this.removeMarked(true);
		return true;
	}

	final int lowerBarGain() {
		return this.partGains[0];
	}

	final int middleBarGain() {
		return this.partGains[1];
	}

	final int upperBarGain() {
		return this.partGains[2];
	}

	/**
	 * Turns the block under the cursor into a bomb; an empty cell or a special block takes none.
	 */
	final boolean useBomb() {
		int value = this.cells[this.cursorX][this.cursorY];
		if (value == 0 || value > WILD) {
			return false;
		}
		this.cells[this.cursorX][this.cursorY] = BOMB;
		this.refresh();
		return true;
	}

	/**
	 * A move is left while a special block stands or two touching blocks match.
	 */
	final boolean hasMoves() {
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				int value = this.cells[c][r];
				if (value > WILD) {
					return true;
				}
				if (value != 0 && ((c + 1 < this.columns && this.pairs(value, this.cells[c + 1][r]))
						|| (r + 1 < this.rows && this.pairs(value, this.cells[c][r + 1])))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean pairs(int a, int b) {
		return b != 0 && b <= WILD && (a == b || a == WILD || b == WILD);
	}

	/**
	 * Removes the highest block of the rightmost column that has one.
	 */
	final boolean removeLeftover() {
		for (int c = this.columns - 1; c >= 0; c--) {
			for (int r = this.rows - 1; r >= 0; r--) {
				if (this.cells[c][r] != 0) {
					this.clearMarks();
					this.marks[c][r] = true;
					this.removeMarked(true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes every block left, with effects when asked, and returns how many there were.
	 */
	final int removeRemaining(boolean withEffects) {
		int count = 0;
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				this.marks[c][r] = this.cells[c][r] != 0;
				if (this.marks[c][r]) {
					count++;
				}
			}
		}
		this.removeMarked(withEffects);
		return count;
	}

	/**
	 * Empties the marked cells, lets the blocks above fall and closes empty columns. Each block that
	 * moves keeps the distance still to go, which shrinks with the game clock while it is drawn.
	 */
	private void removeMarked(boolean withEffects) {
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				int value = this.cells[c][r];
				if (this.marks[c][r]) {
					if (withEffects) {
						this.state.addEffect(new Effect(this.state.boardX + originX + c * CELL,
								this.state.boardY + topOffset - r * CELL, value < WILD ? value - 1 : 6,
								value > WILD ? this.state.explosionSprite : null));
					}
					this.cells[c][r] = 0;
				}
				this.shiftX[c][r] = this.offset(this.shiftX[c][r]);
				this.shiftY[c][r] = this.offset(this.shiftY[c][r]);
			}
		}
		int to = 0;
		for (int c = 0; c < this.columns; c++) {
			int height = 0;
			for (int r = 0; r < this.rows; r++) {
				if (this.cells[c][r] != 0) {
					this.move(c, r, to, height, (c - to) * CELL, (r - height) * CELL);
					height++;
				}
			}
			if (height > 0) {
				to++;
			}
		}
		this.moveStart = this.state.gameTime;
		this.refresh();
	}

	private void move(int c, int r, int toC, int toR, int dx, int dy) {
		byte value = this.cells[c][r];
		int sx = this.shiftX[c][r] + dx;
		int sy = this.shiftY[c][r] + dy;
		this.cells[c][r] = 0;
		this.shiftX[c][r] = 0;
		this.shiftY[c][r] = 0;
		this.cells[toC][toR] = value;
		this.shiftX[toC][toR] = sx;
		this.shiftY[toC][toR] = sy;
	}

	/** What is left of a block's distance to its place. */
	private int offset(int shift) {
		return Math.max(0, shift - (int) (this.state.gameTime - this.moveStart) * SPEED / 10);
	}

	final boolean isFalling() {
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				if (this.cells[c][r] != 0 && (this.offset(this.shiftX[c][r]) > 0 || this.offset(this.shiftY[c][r]) > 0)) {
					return true;
				}
			}
		}
		return false;
	}

	final boolean isAnimating() {
		return this.isFalling() || this.state.hasEffects();
	}

	/**
	 * Steps the special blocks' animation frames; runs every 250 ms.
	 */
	final void animate() {
		int frames = this.state.specialSprite.rows;
		this.bombFrame = (this.bombFrame + 1) % frames;
		this.columnFrame = (this.columnFrame + 1) % frames;
		this.rowFrame = (this.rowFrame + 1) % frames;
		this.wildFrame = (this.wildFrame + 1) % frames;
	}

	final void paintBoard(Graphics g, int x, int y) {
		g.setColor(0);
		g.fillRect(x + originX - 1, y + topOffset - (this.rows - 1) * CELL - 1, this.columns * CELL + 1,
				this.rows * CELL + 1);
	}

	final void paintPieces(Graphics g, int x, int y) {
		this.paintCells(g, x, y, false);
	}

	/**
	 * The special blocks of a new timed level, still dropping in.
	 */
	final void paintDrop(Graphics g, int x, int y) {
		this.paintCells(g, x, y, true);
	}

	private void paintCells(Graphics g, int x, int y, boolean specialsOnly) {
		int[] frames = { this.wildFrame, this.columnFrame, this.rowFrame, this.bombFrame };
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				int value = this.cells[c][r];
				if (value == 0 || (value >= WILD ? this.state.dropArmed != specialsOnly : specialsOnly)) {
					continue;
				}
				int px = x + originX + c * CELL + this.offset(this.shiftX[c][r]);
				int py = y - r * CELL - this.offset(this.shiftY[c][r]);
				if (value < WILD) {
					g.drawImage(this.state.pieceImages[value - 1], px, py, Graphics.TOP | Graphics.LEFT);
				} else {
					this.state.specialSprite.setCurrentFrameIndex(SPECIAL_COLUMNS[value - WILD], frames[value - WILD]);
					this.state.specialSprite.paint(g, px, py);
				}
			}
		}
	}

	/**
	 * While the moves mode counts leftovers down, each one left is marked.
	 */
	final void paintLeftovers(Graphics g, int x, int y) {
		if (!this.state.clearingLeftovers) {
			return;
		}
		FrameSprite marker = this.state.markerSprite;
		for (int c = 0; c < this.columns; c++) {
			for (int r = 0; r < this.rows; r++) {
				int value = this.cells[c][r];
				if (value != 0) {
					marker.setCurrentFrameIndex(Math.min(value, marker.cols) - 1, this.bombFrame % marker.rows);
					marker.paint(g, x + originX + c * CELL - 1, y - r * CELL - 1);
				}
			}
		}
	}

	final void save(DataOutputStream stream) {
		try {
			stream.writeByte(this.columns);
			stream.writeByte(this.rows);
			stream.writeByte(this.cursorX);
			stream.writeByte(this.cursorY);
			stream.writeByte(this.colours);
			stream.writeInt(this.multiplier);
			for (int c = 0; c < this.columns; c++) {
				stream.write(this.cells[c]);
			}
		} catch (Exception e) {
		}
	}

	final void load(DataInputStream stream) {
		try {
			int columnCount = stream.readByte();
			int rowCount = stream.readByte();
			int x = stream.readByte();
			int y = stream.readByte();
			int c = stream.readByte();
			int m = stream.readInt();
			byte[][] data = new byte[columnCount][rowCount];
			for (int i = 0; i < columnCount; i++) {
				stream.readFully(data[i]);
			}
			this.allocate(columnCount, rowCount);
			this.cells = data;
			this.cursorX = x;
			this.cursorY = y;
			this.colours = c;
			this.multiplier = m;
		} catch (Exception e) {
		}
	}
}
