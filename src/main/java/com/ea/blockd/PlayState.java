/*
 * Runs one play session of the block game as a frame-driven state machine. update() moves through
 * asset loading, tutorial setup, a three-step countdown, play and the timed-out ending.
 * keyPressed() turns keys into board moves, bombs and tutorial paging, and paint() draws the HUD
 * and then the board area. Mode 0 plays against a millisecond timer and a shrinking score goal,
 * and mode 1 spends a stock of moves and earns bombs. Every timer reads gameTime, which advances
 * only inside update(). HUD parts are redrawn only while their xxxDrawn flag is false, so any
 * change to a shown value must also clear the matching flag.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PlayState {
	/**
	 * Bits OR-ed into the byte that collectFlags returns, one for each personal best beaten; 1, 2
	 * and 4 never overlap.
	 */
	public static byte scoreFlag = 1;
	public static byte levelFlag = 1 << 1;
	public static byte comboFlag = 1 << 2;
	/**
	 * Milliseconds a board tick waits once busy is set; static, so every instance shares it.
	 */
	static long tickDelay = 100;
	BlockGameCanvas canvas;
	BoardView board;
	/**
	 * 0 plays against timeLeft and scoreGoal; 1 plays against movesLeft, with bombs and leftover
	 * clearing.
	 */
	byte mode = 0;
	/**
	 * 1 and 8 load assets, 2 queues tutorials, 3 counts down, 4 and 5 start the first level, 6 is
	 * play and 7 is the ending after the timer runs out.
	 */
	byte state = 0;
	String statusText;
	Image topBar = null;
	Image hudFrame = null;
	boolean hudTiled;
	Image blockTile = null;
	Image pointsIcon = null;
	Image wildBar = null;
	Image wildHudBar = null;
	Image boxBar = null;
	Image heartBar = null;
	FrameSprite hudIcons = null;
	FrameSprite progressBars = null;
	FrameSprite cursorSprite = null;
	FrameSprite heartSprite = null;
	public Image gameBackground = null;
	public FrameSprite pieceSprite = null;
	public FrameSprite specialSprite = null;
	public FrameSprite explosionSprite = null;
	public FrameSprite markerSprite = null;
	/**
	 * Filled at load step 5 with one 11x11 image per piece column of the pieces sheet.
	 */
	Image[] pieceImages = new Image[6];
	/**
	 * Milliseconds left in mode 0; 120000 is two minutes.
	 */
	int timeLeft = 120000;
	/**
	 * Points still needed in mode 0; each scoring move and clear bonus subtracts from it.
	 */
	int scoreGoal = 5000;
	int scoreGoalBase = 5000;
	public int level = 0;
	public int comboCount = 0;
	public int bonusPoints = 0;
	public int score = 0;
	public int bombCount = 0;
	public int movesLeft = 0;
	public int bonusStep = 0;
	/**
	 * Result of collectFlags, kept when the game ends.
	 */
	byte pendingFlags = 0;
	/**
	 * Bar widths in pixels, from 0 up to 25 when the matching count is full.
	 */
	int barWidth1 = 0;
	int barWidth2 = 0;
	int barWidth3 = 0;
	/**
	 * Filled units for each bar, capped at 5.
	 */
	int count1 = 0;
	int count2 = 0;
	int count3 = 0;
	/**
	 * Progress toward the next unit, kept below 800 after each addBarCounts.
	 */
	int progress1 = 0;
	int progress2 = 0;
	int progress3 = 0;
	/**
	 * Last second whose warning sound has played, so each second is announced once even though
	 * update runs many times within it.
	 */
	long lastAnnouncedSecond = 0;
	/**
	 * gameTime until which the bomb icons play their animated frame.
	 */
	long shakeUntil = 0;
	/**
	 * -1 means the countdown has not started; 0 to 2 select the shown text; 3 ends it.
	 */
	byte countdownStep = -1;
	long countdownStart;
	String countdownText;
	boolean showBonus = false;
	boolean bonusBlink = true;
	long bonusStart = 0;
	long bonusBlinkTime = 0;
	String bonusText;
	/**
	 * Stays true for the first 5 seconds of state 7, which holds the ending on screen.
	 */
	boolean gameOverWait = true;
	boolean gameOverBlink = true;
	long gameOverStart = 0;
	long gameOverBlinkTime = 0;
	/**
	 * Game clock in milliseconds, grown by the capped frame delta in update.
	 */
	long gameTime;
	long lastFrameTime = System.currentTimeMillis();
	/**
	 * While set, update skips the timer, ticks and effects until the board stops falling.
	 */
	public boolean dropArmed = false;
	/**
	 * Set by startTick while a board tick is due; keys that move or select are ignored while it is
	 * set.
	 */
	public boolean busy;
	long lastTick;
	int boardX;
	int boardY;
	int boardHeight;
	int boardWidth;
	long lastTimerUpdate = 0;
	boolean showCursor = false;
	long lastCursorBlink = 0;
	int cursorInterval = 500;
	int timerBlinkInterval = 0;
	boolean newRecord = false;
	boolean recordBlink = false;
	boolean showMessage = false;
	boolean boardVisible = false;
	long messageStart = 0;
	long messageBlink = 0;
	String message;
	/**
	 * Clear bonus in mode 1 that update moves into score step by step.
	 */
	int pendingBonus = 1000;
	boolean clearingLeftovers = false;
	long lastClearTime = 0;
	boolean leftoversPenalized = false;
	/**
	 * True removes leftover blocks one per 800 ms; false removes the rest in one batch.
	 */
	boolean clearSingly = true;
	/**
	 * Cleared by a key press, which makes update pay the remaining bonus at once.
	 */
	boolean bonusCollected = true;
	boolean roundOver = false;
	boolean timerVisible;
	boolean timerWarning;
	long lastTimerBlink = 0;
	Vector effects = new Vector();
	boolean inputEnabled = true;
	boolean pendingTutorial;
	boolean paused;
	boolean tutorialClosable;
	/**
	 * Tutorial pages are static, so the current page survives a new PlayState.
	 */
	static int timedTutorialPage = 0;
	static int movesTutorialPage = 0;
	int nextTutorialPage;
	int textPage;
	int textPageCount = 1;
	static boolean movesTutorialSeen = false;
	static boolean timedTutorialSeen = false;
	/**
	 * Static and saved with the game, so each mode queues its tutorial once until a load restores
	 * the flag.
	 */
	public static boolean timedTutorialPending = true;
	public static boolean movesTutorialPending = true;
	/**
	 * Index of the next loading step in states 1 and 8; paintHud also uses it for the load bar
	 * width.
	 */
	byte loadStep;
	long lastSpriteTick;
	/**
	 * When true the next tick checks for a finished board; when false it starts the next level at
	 * once.
	 */
	boolean checkClear = true;
	boolean bonusSoundPending;
	boolean hudDrawn;
	boolean bottomBarDrawn;
	boolean levelDrawn;
	boolean statsDrawn;
	boolean barsDrawn;
	boolean goalDrawn;
	boolean movesDrawn;
	boolean bombsDrawn;
	boolean backgroundDrawn;
	/**
	 * Static count shown while leftovers are cleared; each removed block adds one.
	 */
	static int chainCount = 1;
	int leftoversRemoved = 0;

	/**
	 * The board is given this instance, so both objects reach each other's state.
	 */
	public PlayState(BlockGameCanvas canvas) {
		this.canvas = canvas;
		this.board = new BoardView(this);
	}

	public final byte getMode() {
		return this.mode;
	}

	/**
	 * Restores the values of a new game: a 120 s timer, a 5000 goal, 3 bombs, 30 moves and the
	 * first bomb reward at 10000 points. mode, state, loadStep and the loaded images are not
	 * touched, so assets are not loaded again.
	 */
	final void resetState() {
		this.showBonus = false;
		this.busy = false;
		this.timeLeft = 120000;
		this.scoreGoal = 5000;
		this.scoreGoalBase = 5000;
		this.level = 0;
		this.comboCount = 0;
		this.bonusPoints = 0;
		this.score = 0;
		this.showCursor = false;
		this.newRecord = false;
		this.recordBlink = false;
		this.showMessage = false;
		this.messageStart = 0L;
		this.messageBlink = 0L;
		this.lastTimerUpdate = 0L;
		this.barWidth1 = 0;
		this.barWidth2 = 0;
		this.barWidth3 = 0;
		this.count1 = 0;
		this.count2 = 0;
		this.count3 = 0;
		this.progress1 = 0;
		this.progress2 = 0;
		this.progress3 = 0;
		this.countdownStep = -1;
		this.boardVisible = false;
		this.bombCount = 3;
		this.movesLeft = 30;
		this.bonusStep = 10000;
		this.clearingLeftovers = false;
		this.leftoversPenalized = false;
		this.clearSingly = true;
		this.bonusCollected = true;
		this.roundOver = false;
		chainCount = 1;
		this.leftoversRemoved = 0;
		this.paused = false;
		this.tutorialClosable = true;
		this.nextTutorialPage = 0;
		this.textPage = 0;
		this.textPageCount = 1;
		this.pendingTutorial = false;
		this.checkClear = true;
		this.bonusSoundPending = true;
		this.timerVisible = true;
		this.clearBarCounts();
		this.effects.removeAllElements();
		this.inputEnabled = true;
		this.hudDrawn = false;
		this.bottomBarDrawn = false;
		this.levelDrawn = false;
		this.statsDrawn = false;
		this.barsDrawn = false;
		this.goalDrawn = false;
		this.movesDrawn = false;
		this.bombsDrawn = false;
		this.backgroundDrawn = false;
		this.timerWarning = false;
		this.dropArmed = false;
		this.lastAnnouncedSecond = 0L;
		this.shakeUntil = 0L;
	}

	/**
	 * Resets board and game values, then enters loading. With splash set, the end of loading goes
	 * straight to play on the current board through the state 8 path, skipping tutorials and the
	 * countdown.
	 */
	public final void start(byte mode, boolean splash) {
		this.board.reset();
		this.resetState();
		this.mode = mode;
		if (splash) {
			this.state = 8;
		} else {
			this.state = 1;
		}
		this.loadStep = 0;
		this.canvas.setSoftKeyLabels(null, BlockGameCanvas.strings[61]);
		this.hudDrawn = false;
		this.bottomBarDrawn = false;
		this.levelDrawn = false;
		this.statsDrawn = false;
		this.barsDrawn = false;
		this.goalDrawn = false;
		this.movesDrawn = false;
		this.bombsDrawn = false;
		this.backgroundDrawn = false;
		this.lastAnnouncedSecond = 0L;
		this.shakeUntil = 0L;
	}

	/**
	 * Moves every timestamp to the current gameTime, so time spent paused or away does not count
	 * toward the timer, blinks or animations. It then sets the soft keys for the paused or running
	 * case and forces a full HUD repaint.
	 */
	public final void resume() {
		long now = this.gameTime;
		this.lastTimerUpdate = now;
		this.lastCursorBlink = now;
		this.lastSpriteTick = now;
		this.lastClearTime = now;
		this.lastTimerBlink = now;
		if (this.paused) {
			this.canvas.setSoftKeyLabels(BlockGameCanvas.strings[62], BlockGameCanvas.strings[63]);
		} else {
			this.canvas.setSoftKeyLabels(null, BlockGameCanvas.strings[61]);
		}
		this.hudDrawn = false;
		this.bottomBarDrawn = false;
		this.levelDrawn = false;
		this.statsDrawn = false;
		this.barsDrawn = false;
		this.goalDrawn = false;
		this.movesDrawn = false;
		this.bombsDrawn = false;
		this.backgroundDrawn = false;
		this.lastAnnouncedSecond = 0L;
		this.shakeUntil = 0L;
	}

	/**
	 * Does what resume does and also checks whether the round on the board is already over, so
	 * play continues correctly after a load.
	 */
	public final void updateRound() {
		long now = this.gameTime;
		this.lastTimerUpdate = now;
		this.lastCursorBlink = now;
		this.lastSpriteTick = now;
		this.lastClearTime = now;
		this.lastTimerBlink = now;
		if (this.paused) {
			this.canvas.setSoftKeyLabels(BlockGameCanvas.strings[62], BlockGameCanvas.strings[63]);
		} else {
			this.canvas.setSoftKeyLabels(null, BlockGameCanvas.strings[61]);
		}
		if (this.mode == 0) {
			// With no moves left, starting a tick lets the next tick in update advance to the next
			// timed level.
			if (!this.board.hasMoves()) {
				this.startTick();
			}
		} else if (this.mode == 1) {
			// Out of moves ends the game at once; otherwise a stuck board is handed to the next
			// tick.
			if (this.movesLeft <= 0) {
				this.canvas.endGame();
				this.pendingFlags = this.collectFlags();
			} else if (!this.board.hasMoves()) {
				// Blocks left send the next tick into the bonus or leftover check; an empty board
				// makes it start the next level directly.
				if (this.board.blocksLeft > 0) {
					this.checkClear = true;
				} else {
					this.checkClear = false;
				}
				this.startTick();
			}
		}
		this.hudDrawn = false;
		this.bottomBarDrawn = false;
		this.levelDrawn = false;
		this.statsDrawn = false;
		this.barsDrawn = false;
		this.goalDrawn = false;
		this.movesDrawn = false;
		this.bombsDrawn = false;
		this.backgroundDrawn = false;
	}

	public final void update() {
		long current = System.currentTimeMillis();
		// frame delta is capped so a stall does not skip game time
		int delta = (int) (current - this.lastFrameTime);
		if (delta > 500) {
			delta = 500;
		}
		this.gameTime += delta;
		this.lastFrameTime = current;
		long now = this.gameTime;
		switch (this.state) {
		// Each frame runs one loading step, so the loading screen repaints between assets. Each
		// asset is loaded only while its field is null, so images from an earlier session are
		// reused.
		case 1:
		case 8:
			switch (this.loadStep) {
			case 0:
				this.statusText = BlockGameCanvas.strings[50] + " 0%";
				if (this.topBar == null) {
					this.topBar = GameUtil.loadImage("gtopbar");
				}
				if (this.blockTile == null) {
					this.blockTile = GameUtil.loadImage("block-w");
				}
				this.loadStep++;
				break;
			case 1:
				this.statusText = BlockGameCanvas.strings[50] + " 10%";
				if (this.gameBackground == null) {
					this.gameBackground = GameUtil.loadImage("gamebg");
				}
				this.loadStep++;
				break;
			case 2:
				this.statusText = BlockGameCanvas.strings[50] + " 20%";
				if (this.hudIcons == null) {
					this.hudIcons = new FrameSprite("ghudicons", 1, 3);
				}
				this.loadStep++;
				break;
			case 3:
				this.statusText = BlockGameCanvas.strings[50] + " 30%";
				if (this.cursorSprite == null) {
					this.cursorSprite = new FrameSprite("cursor-w", 6, 1);
				}
				this.loadStep++;
				break;
			case 4:
				this.statusText = BlockGameCanvas.strings[50] + " 40%";
				if (this.heartSprite == null) {
					this.heartSprite = new FrameSprite("heart-w", 4, 1);
				}
				if (this.hudFrame == null) {
					this.hudFrame = GameUtil.loadImage("ghud");
					// A HUD image shorter than 120 px is marked for tiling; paintHud then draws it
					// three times down the right side.
					if (this.hudFrame.getHeight() < 120) {
						this.hudTiled = true;
					}
				}
				this.loadStep++;
				break;
			case 5:
				this.statusText = BlockGameCanvas.strings[50] + " 50%";
				if (this.pieceSprite == null) {
					// Image i copies the 11x11 cell at x 11*i of the sheet's top row onto black.
					// For example, i = 2 draws the whole sheet at x -22, so pixels 22 to 32 land
					// in the image.
					this.pieceSprite = new FrameSprite("pieces", 7, 4);
					int lastColumn = 0;
					for (int i = 0; i < 6; i++) {
						this.pieceImages[i] = Image.createImage(11, 11);
						Graphics g = this.pieceImages[i].getGraphics();
						g.setColor(0);
						g.fillRect(0, 0, 11, 11);
						g.drawImage(this.pieceSprite.img, lastColumn, 0, Graphics.TOP | Graphics.LEFT);
						lastColumn -= 11;
					}
				}
				this.loadStep++;
				break;
			case 6:
				this.statusText = BlockGameCanvas.strings[50] + " 60%";
				if (this.specialSprite == null) {
					this.specialSprite = new FrameSprite("special", 10, 7);
				}
				if (this.explosionSprite == null) {
					this.explosionSprite = new FrameSprite("explosion", 4, 1);
				}
				this.loadStep++;
				break;
			case 7:
				this.statusText = BlockGameCanvas.strings[50] + " 70%";
				if (this.heartBar == null) {
					this.heartBar = GameUtil.loadImage("h_bar_heart");
				}
				if (this.markerSprite == null) {
					this.markerSprite = new FrameSprite("marker", 6, 3);
				}
				this.loadStep++;
				break;
			case 8:
				this.statusText = BlockGameCanvas.strings[50] + " 80%";
				if (this.wildBar == null) {
					this.wildBar = GameUtil.loadImage("h_bar_wild");
				}
				if (this.wildHudBar == null) {
					this.wildHudBar = GameUtil.loadImage("hud_wild_bar");
				}
				this.loadStep++;
				break;
			case 9:
				this.statusText = BlockGameCanvas.strings[50] + " 90%";
				if (this.progressBars == null) {
					this.progressBars = new FrameSprite("gprbars", 1, 3);
				}
				if (this.pointsIcon == null) {
					this.pointsIcon = GameUtil.loadImage("h_bar_points");
				}
				this.loadStep++;
				break;
			case 10:
				this.statusText = BlockGameCanvas.strings[50] + " 100%";
				if (this.boxBar == null) {
					this.boxBar = GameUtil.loadImage("h_bar_box");
				}
				this.loadStep++;
				break;
			// Layout needs topBar, hudFrame and the canvas bottom bar, so it runs only after every
			// load step. With a 15 px top bar, a 20 px bottom bar and 60 px HUD columns, the board
			// area is 200 wide and 205 high.
			case 11:
				this.boardY = this.topBar.getHeight();
				this.boardHeight = 240 - this.topBar.getHeight() - this.canvas.bottomBar.getHeight();
				this.boardWidth = 320 - this.hudFrame.getWidth() * 2;
				this.boardX = 100;
				this.board.layout();
				BoardView.originX = 0;
				BoardView.originY = this.boardHeight;
				BoardView.limitX = BoardView.originX;
				// topOffset sits 18 px above the bottom of the board area.
				BoardView.topOffset = BoardView.originY - 1 - 12 - 5;
				// State 8 goes straight to play: it redraws the board, adds the current bar gains
				// in mode 0, shows the cursor and lets updateRound decide whether the round is
				// over.
				if (this.state == 8) {
					this.state = 6;
					this.board.refresh();
					if (this.mode == 0) {
						this.addBarCounts(this.board.lowerBarGain(), this.board.middleBarGain(),
								this.board.upperBarGain());
					}
					this.showCursor = true;
					this.updateRound();
					this.boardVisible = true;
				} else {
					this.state = 2;
				}
				this.canvas.resetInput();
				break;
			default:
				break;
			}
			return;
		// Consumes the mode's static tutorial flag once. With tutorials on, pendingTutorial makes
		// finishTick pause into the tutorial after the first tick.
		case 2:
			if (this.mode == 0) {
				if (timedTutorialPending) {
					if (this.canvas.tutorialsOn) {
						timedTutorialPage = 0;
						this.pendingTutorial = true;
					}
					timedTutorialPending = false;
				}
			} else if (this.mode == 1 && movesTutorialPending) {
				if (this.canvas.tutorialsOn) {
					movesTutorialPage = 0;
					this.pendingTutorial = true;
				}
				movesTutorialPending = false;
			}
			this.state = this.mode == 0 ? (byte) 3 : (byte) 4;
			return;
		// Shows strings 47, 48 and 49 for about a second each, with sound 13 on the last. The step
		// after 2 reaches 3, and the next frame resets the countdown and moves to state 4.
		case 3:
			if (this.countdownStep < 3) {
				if (this.countdownStep < 0) {
					this.countdownStep = 0;
					this.countdownStart = this.gameTime;
					this.countdownText = BlockGameCanvas.strings[47];
					this.canvas.playSound(12);
				} else if (this.gameTime - this.countdownStart > 1000L) {
					this.countdownStep++;
					this.countdownStart = this.gameTime;
					if (this.countdownStep == 1) {
						this.countdownText = BlockGameCanvas.strings[48];
						this.canvas.playSound(12);
					}
					if (this.countdownStep == 2) {
						this.countdownText = BlockGameCanvas.strings[49];
						this.canvas.playSound(13);
					}
				}
			} else {
				this.countdownStep = -1;
				this.state = 4;
				this.countdownText = null;
			}
			this.backgroundDrawn = false;
			return;
		// Builds level 0 and draws it before any timer runs.
		case 4:
			this.board.startLevel(0);
			this.board.refresh();
			this.canvas.playSound(7);
			this.state = 5;
			this.backgroundDrawn = false;
			return;
		// Timestamps are moved to now so loading and countdown time are not charged. Play then
		// starts with one tick pending.
		case 5:
			this.lastTimerUpdate = now;
			this.lastCursorBlink = now;
			this.lastSpriteTick = now;
			this.lastTimerBlink = now;
			this.cursorSprite.setAnimationRange(0, 2);
			this.cursorSprite.setCurrentFrameIndex(0, 0);
			tickDelay = 20L;
			this.startTick();
			this.state = 6;
			this.backgroundDrawn = false;
			return;
		case 6: {
			// While paused nothing advances; resume later moves the timestamps, so the pause is
			// not charged to the timer.
			if (this.paused) {
				return;
			}
			if (this.mode == 1) {
				this.cursorInterval = 350;
				this.cursorSprite.setAnimationRange(0, 2);
				if (now - this.lastCursorBlink >= this.cursorInterval) {
					this.lastCursorBlink = now;
					this.cursorSprite.nextFrame();
				}
			} else if (this.mode == 0) {
				// The cursor blinks faster and moves to another frame range as time runs low.
				// Above 60 s it uses frames 0 to 2 every 500 ms, at 60 s or less frames 2 to 4
				// every 350 ms, and at 30 s or less frames 4 to 6 every 250 ms.
				if (this.timeLeft <= 30000) {
					this.cursorInterval = 250;
					this.cursorSprite.setAnimationRange(4, 6);
				} else if (this.timeLeft <= 60000) {
					this.cursorInterval = 350;
					this.cursorSprite.setAnimationRange(2, 4);
				} else {
					this.cursorInterval = 500;
					this.cursorSprite.setAnimationRange(0, 2);
				}
				if (now - this.lastCursorBlink >= this.cursorInterval) {
					this.lastCursorBlink = now;
					this.cursorSprite.nextFrame();
				}
				// At 30 s or less the timer text blinks every 500 ms, and every 250 ms at 10 s or
				// less; above that it stays visible.
				if (this.timeLeft <= 10000) {
					this.timerBlinkInterval = 250;
					this.timerWarning = true;
				} else if (this.timeLeft <= 30000) {
					this.timerBlinkInterval = 500;
					this.timerWarning = true;
				} else {
					this.timerVisible = true;
					this.timerWarning = false;
				}
				if (this.timerWarning && now - this.lastTimerBlink >= this.timerBlinkInterval) {
					this.lastTimerBlink = now;
					this.timerVisible = !this.timerVisible;
				}
				// timeLeft 60999 gives 60, so sound 1 plays once. It plays again only when the
				// seconds reach 30, 15 or 10.
				long seconds = this.timeLeft / 1000;
				if ((seconds == 60L || seconds == 30L || seconds == 15L || seconds == 10L)
						&& seconds != this.lastAnnouncedSecond) {
					this.lastAnnouncedSecond = seconds;
					this.canvas.playSound(1);
				}
				// In the last 5 seconds sound 2 replays whenever the player is idle during the
				// visible half of the blink.
				if (seconds <= 5L && this.timerVisible && !this.canvas.soundPlayer.isPlaying()) {
					this.canvas.playSound(2);
				}
			}
			// In mode 0 the bonus text just blinks for 3 s. In mode 1 the bonus is counted into
			// score in steps.
			if (this.showBonus) {
				if (this.mode == 0) {
					if (now - this.bonusStart >= 3000L) {
						this.showBonus = false;
					}
					if (now - this.bonusBlinkTime >= 500L) {
						this.bonusBlink = !this.bonusBlink;
						this.bonusBlinkTime = now;
					}
				} else if (this.pendingBonus > 0) {
					if (now - this.bonusBlinkTime >= 500L) {
						int step = 50 * (this.level + 1);
						if (this.bonusSoundPending) {
							this.canvas.playSound(11);
							this.bonusSoundPending = false;
						}
						if (this.pendingBonus >= step) {
							this.pendingBonus -= step;
							this.score += step;
						} else {
							this.score += this.pendingBonus;
							this.pendingBonus = 0;
						}
						this.bonusText = "+" + this.pendingBonus + " " + BlockGameCanvas.strings[51];
						this.bonusBlinkTime = now;
					}
					if (!this.bonusCollected) {
						this.score += this.pendingBonus;
						this.pendingBonus = 0;
					}
					if (this.awardBombs()) {
						this.messageStart = now;
						this.messageBlink = now;
						this.canvas.playSound(4);
					}
				} else {
					this.bonusSoundPending = true;
					this.showBonus = false;
					this.bonusBlink = false;
					this.bonusCollected = true;
					this.levelDrawn = false;
					tickDelay = 20L;
					this.board.startLevel(++this.level);
					this.canvas.playSound(7);
					this.startTick();
					this.canvas.saveGameSlot(false);
				}
			}
			// Messages last 3 s. A new record blinks between the record text and the message every
			// 500 ms.
			if (this.showMessage) {
				if (now - this.messageStart >= 3000L) {
					this.showMessage = false;
					this.newRecord = false;
					this.message = null;
				} else if (this.newRecord && now - this.messageBlink >= 500L) {
					this.recordBlink = !this.recordBlink;
					this.messageBlink = now;
				}
			}
			// Board animation runs every 250 ms. When a mode 0 drop has landed, lastTick is set to
			// a small value so the next tick check passes at once.
			if (now - this.lastSpriteTick >= 250L) {
				this.lastSpriteTick = now;
				this.board.animate();
				if (this.mode == 0 && this.dropArmed && !this.board.isFalling()) {
					this.lastTick = tickDelay;
					this.dropArmed = false;
				}
			}
			// lastTimerUpdate is not moved while returning here, so time spent during the drop is
			// charged all at once when it ends.
			if (this.dropArmed) {
				return;
			}
			// The timer only counts down while input is enabled, but lastTimerUpdate always moves,
			// so time with input disabled is not charged later.
			if (this.mode == 0) {
				if (this.inputEnabled) {
					this.timeLeft = (int) (this.timeLeft - (now - this.lastTimerUpdate));
				}
				this.lastTimerUpdate = now;
				// Time out hides the board, clears the soft keys and removes the remaining blocks
				// before state 7 holds the ending.
				if (this.timeLeft <= 0) {
					this.boardVisible = false;
					this.timeLeft = 0;
					this.timerVisible = true;
					this.timerWarning = false;
					this.canvas.setSoftKeyLabels(null, null);
					this.bottomBarDrawn = false;
					this.state = 7;
					this.newRecord = false;
					this.recordBlink = false;
					this.showMessage = false;
					this.gameOverStart = now;
					this.gameOverBlinkTime = now;
					this.gameOverWait = true;
					this.board.removeRemaining(true);
					this.canvas.playSound(14);
				}
			}
			// Each effect that reports it has finished re-enables input and forces an immediate
			// tick.
			int size = this.effects.size();
			for (int i = 0; i < size; i++) {
				if (((Effect) this.effects.elementAt(i)).consumeFinished()) {
					this.inputEnabled = true;
					this.lastTick = tickDelay;
				}
			}
			// A tick waits until tickDelay has passed since startTick, and finishes only once the
			// board stops animating. The board is redrawn on every attempt.
			if (this.busy && this.inputEnabled && now - this.lastTick >= tickDelay) {
				this.lastTick = now;
				if (!this.board.isAnimating()) {
					this.finishTick();
					if (this.mode == 0) {
						// An empty timed board with time left moves to the next level. The board
						// gets the counts in the order count2, count1, count3, and the counts are
						// then cleared for the new level.
						if (!this.board.hasMoves() && this.timeLeft > 0) {
							this.level++;
							this.levelDrawn = false;
							tickDelay = 20L;
							this.board.nextTimedLevel(this.count2, this.count1, this.count3);
							this.canvas.playSound(5);
							this.updateBarCounts();
							this.startTick();
							this.canvas.saveGameSlot(false);
						}
					} else if (this.checkClear) {
						if (!this.board.hasMoves()) {
							if (this.board.blocksLeft == 0) {
								this.pendingBonus = 1000 * (this.level + 1);
								this.showBonus = true;
								this.bonusBlink = true;
								this.bonusBlinkTime = this.bonusStart = this.gameTime;
								this.bonusText = "+" + this.pendingBonus + " " + BlockGameCanvas.strings[51];
							} else {
								this.clearingLeftovers = true;
								this.lastClearTime = now;
							}
						}
					} else {
						this.checkClear = true;
						tickDelay = 20L;
						this.board.startLevel(++this.level);
						this.canvas.playSound(7);
						this.startTick();
						this.canvas.saveGameSlot(false);
					}
				}
				this.board.refresh();
			}
			// Every 800 ms one leftover, or the whole batch, is removed. Once none remain, the
			// round ends and chainCount starts again at 1.
			if (this.mode == 1 && this.clearingLeftovers && now - this.lastClearTime >= 800L) {
				this.lastClearTime = now;
				this.clearLeftover(this.clearSingly);
				this.board.refresh();
				if (this.board.blocksLeft <= 0) {
					this.roundOver = true;
					this.clearingLeftovers = false;
					this.leftoversPenalized = false;
					chainCount = 1;
				}
			}
			// A finished round starts the next level while moves remain; otherwise it records best
			// results and ends the game.
			if (this.mode == 1 && this.roundOver) {
				this.backgroundDrawn = false;
				if (this.movesLeft > 0) {
					this.levelDrawn = false;
					tickDelay = 20L;
					this.board.startLevel(++this.level);
					this.canvas.playSound(7);
					this.startTick();
					this.board.refresh();
					this.canvas.saveGameSlot(false);
				} else {
					this.boardVisible = false;
					this.canvas.setSoftKeyLabels(null, null);
					this.bottomBarDrawn = false;
					this.newRecord = false;
					this.recordBlink = false;
					this.showMessage = false;
					this.pendingFlags = this.collectFlags();
					this.canvas.endGame();
				}
				this.roundOver = false;
			}
			this.removeDeadEffects();
			return;
		}
		// The ending stays for at least 5 s with a 500 ms blink, then waits for all effects to
		// finish before ending the game.
		case 7: {
			this.timerVisible = true;
			this.backgroundDrawn = false;
			if (now - this.gameOverStart >= 5000L) {
				this.gameOverWait = false;
			}
			if (now - this.gameOverBlinkTime >= 500L) {
				this.gameOverBlink = !this.gameOverBlink;
				this.gameOverBlinkTime = now;
			}
			boolean effectsRunning = this.hasEffects();
			if (!this.gameOverWait && !effectsRunning) {
				this.pendingFlags = this.collectFlags();
				this.canvas.endGame();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Keys do nothing while loading or during the countdown. Negative codes and number keys share
	 * cases, so either key layout works.
	 */
	public final void keyPressed(int keyCode) {
		if (this.state != 8 && this.state != 1) {
			if (this.state == 3) {
				return;
			}
			// Negative codes are device-specific arrow, fire and soft keys.
			switch (keyCode) {
			// The left soft key closes the tutorial at once, whatever page it is on.
			case -11:
			case -6:
				if (this.boardVisible && this.state == 6 && this.paused) {
					this.textPage = 0;
					this.textPageCount = 1;
					this.unpause();
					this.canvas.redrawAll();
				}
				break;
			// The right soft key opens the game menu during play. While paused, it pages through
			// the text, then stores the next tutorial page and closes only after the last page.
			case -7:
				if (this.boardVisible) {
					if (this.state == 6 && !this.paused) {
						this.canvas.openGameMenu();
						break;
					}
					if (this.state == 6 && this.paused) {
						if (this.textPage < this.textPageCount - 1) {
							this.textPage++;
							break;
						}
						this.textPage = 0;
						this.textPageCount = 1;
						if (this.mode == 0) {
							timedTutorialPage = this.nextTutorialPage;
						} else {
							movesTutorialPage = this.nextTutorialPage;
						}
						// tutorialClosable is set true by paintTutorial on the final page.
						if (this.tutorialClosable) {
							this.unpause();
							this.canvas.redrawAll();
						}
					}
				}
				break;
			// A successful select adds the move score and picks a message by tier. For example,
			// 3500 points gives strings[56], a 500 ms vibration and sound 19; below 100 no message
			// is shown.
			case -5:
			case Canvas.KEY_NUM5:
				if (!this.paused && !this.busy && this.inputEnabled && this.board.trySelect()) {
					this.score += this.board.lastMoveScore;
					if (this.board.lastMoveScore >= 12000) {
						this.message = BlockGameCanvas.strings[54];
						this.canvas.vibrate(1000);
						this.canvas.playSound(20);
						this.showMessage = true;
					} else if (this.board.lastMoveScore >= 6000) {
						this.message = BlockGameCanvas.strings[55];
						this.canvas.vibrate(750);
						this.canvas.playSound(20);
						this.showMessage = true;
					} else if (this.board.lastMoveScore >= 3000) {
						this.message = BlockGameCanvas.strings[56];
						this.canvas.vibrate(500);
						this.canvas.playSound(19);
						this.showMessage = true;
					} else if (this.board.lastMoveScore >= 1000) {
						this.message = BlockGameCanvas.strings[57];
						this.canvas.vibrate(500);
						this.canvas.playSound(18);
						this.showMessage = true;
					} else if (this.board.lastMoveScore >= 300) {
						this.message = BlockGameCanvas.strings[58];
						this.canvas.vibrate(250);
						this.canvas.playSound(17);
						this.showMessage = true;
					} else if (this.board.lastMoveScore >= 100) {
						this.message = BlockGameCanvas.strings[59];
						this.canvas.playSound(16);
						this.showMessage = true;
					} else {
						this.canvas.playSound(15);
						this.showMessage = false;
					}
					// Clearing the whole timed board pays 20% of scoreGoalBase, e.g. 1000 when the
					// base is 5000. The points go into score, are taken off the goal and count one
					// more combo.
					if (this.mode == 0) {
						if (this.board.blocksLeft == 0) {
							this.showBonus = true;
							this.bonusBlinkTime = this.bonusStart = this.gameTime;
							this.comboCount++;
							this.bonusPoints = this.scoreGoalBase * 20 / 100;
							this.bonusText = " +" + this.bonusPoints + " " + BlockGameCanvas.strings[51];
							this.score += this.bonusPoints;
							this.scoreGoal -= this.bonusPoints;
							this.canvas.vibrate(1000);
						}
						this.scoreGoal -= this.board.lastMoveScore;
						this.addBarCounts(this.board.lowerBarGain(), this.board.middleBarGain(),
								this.board.upperBarGain());
						// Reaching the goal refills the timer and raises the base by 1000; any
						// overshoot is dropped. For example, a goal of 200 and a 600-point move
						// give a 6000 goal and 120 s when the base was 5000. The goal stops at
						// 99999.
						if (this.scoreGoal <= 0) {
							this.timeLeft = 120000;
							this.timerWarning = false;
							this.cursorInterval = 500;
							this.cursorSprite.setAnimationRange(0, 2);
							this.scoreGoalBase += 1000;
							this.scoreGoal = this.scoreGoalBase;
							if (this.scoreGoal > 99999) {
								this.scoreGoal = 99999;
							}
						}
						// The best single move is kept separately for each mode; beating it shows
						// the record message.
						if (this.board.lastMoveScore > this.canvas.bestTimedMove) {
							this.canvas.bestTimedMove = this.board.lastMoveScore;
							this.showMessage = true;
							this.newRecord = true;
						}
						this.goalDrawn = false;
					} else {
						if (this.board.lastMoveScore > this.canvas.bestPuzzleMove) {
							this.canvas.bestPuzzleMove = this.board.lastMoveScore;
							this.showMessage = true;
							this.newRecord = true;
						}
						if (this.awardBombs()) {
							this.canvas.playSound(4);
						}
					}
					if (this.showMessage) {
						this.messageBlink = this.messageStart = this.gameTime;
					}
					// Every select starts a tick, so busy blocks further keys until the board
					// settles.
					tickDelay = 100L;
					this.startTick();
				}
				break;
			// The 2 key and code -1 pass a y step of +1, and the 8 key and code -2 pass -1.
			case -4:
			case Canvas.KEY_NUM6:
				if (!this.paused && !this.busy && this.inputEnabled) {
					this.board.moveCursor(1, 0);
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (!this.paused && !this.busy && this.inputEnabled) {
					this.board.moveCursor(-1, 0);
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				if (!this.paused && !this.busy && this.inputEnabled) {
					this.board.moveCursor(0, -1);
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (!this.paused && !this.busy && this.inputEnabled) {
					this.board.moveCursor(0, 1);
				}
				break;
			// Bombs work only in mode 1, outside pause and leftover clearing, and cost one only
			// when the board accepts the bomb.
			case Canvas.KEY_NUM1:
				if (this.paused || this.clearingLeftovers || this.bombCount <= 0 || this.mode != 1
						|| !this.board.useBomb()) {
					break;
				}
				this.bombCount--;
				this.bombsDrawn = false;
				this.canvas.playSound(3);
				break;
			default:
				break;
			}
			if (this.mode == 1) {
				// any key skips the remaining step-by-step animations
				if (this.clearingLeftovers && this.board.blocksLeft > 0 && this.leftoversRemoved > 0) {
					this.clearSingly = false;
				}
				if (this.showBonus && this.pendingBonus > 0) {
					this.bonusCollected = false;
				}
			}
		}
	}

	/**
	 * The HUD is drawn first. The board area is then clipped so board, pieces and texts cannot
	 * draw over the HUD, and the caller's clip is restored afterwards.
	 */
	public final void paint(Graphics g) {
		this.paintHud(g);
		int tempX = g.getClipX();
		int tempY = g.getClipY();
		int tempWidth = g.getClipWidth();
		int tempHeight = g.getClipHeight();
		g.setClip(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
		switch (this.state) {
		case 3:
			if (this.countdownText != null) {
				this.canvas.largeFont.drawString(g, this.countdownText,
						(320 - this.canvas.largeFont.stringWidth(this.countdownText)) >> 1, 145);
			}
			break;
		case 6:
			this.board.paintBoard(g, this.boardX, this.boardY);
			if (!this.paused) {
				if (this.mode == 1) {
					// Leftovers and pieces are drawn topOffset below the board top, the same
					// offset the layout set.
					this.board.paintLeftovers(g, this.boardX, this.boardY + BoardView.topOffset);
				}
				this.board.paintPieces(g, this.boardX, this.boardY + BoardView.topOffset);
				if (this.dropArmed) {
					this.board.paintDrop(g, this.boardX, this.boardY + BoardView.topOffset);
				}
				if (this.showCursor) {
					this.paintCursor(g);
				}
				this.paintEffects(g);
				if (this.showBonus && this.bonusBlink) {
					this.canvas.highlightFont.drawString(g, BlockGameCanvas.strings[64],
							(320 - this.canvas.highlightFont.stringWidth(BlockGameCanvas.strings[64])) >> 1, 123);
					this.canvas.highlightFont.drawString(g, this.bonusText,
							(320 - this.canvas.highlightFont.stringWidth(this.bonusText)) >> 1, 145);
				}
			}
			if (this.paused) {
				this.paintTutorial(g);
			}
			// During leftover clearing the chain count is shown under the heading text.
			if (this.clearingLeftovers) {
				this.canvas.highlightFont.drawString(g, BlockGameCanvas.strings[66],
						(320 - this.canvas.highlightFont.stringWidth(BlockGameCanvas.strings[66])) >> 1, 123);
				String s = "[" + chainCount + BlockGameCanvas.strings[67];
				this.canvas.highlightFont.drawString(g, s,
						(320 - this.canvas.highlightFont.stringWidth(s)) >> 1, 145);
			}
			break;
		case 7:
			if (this.gameOverBlink) {
				this.canvas.highlightFont.drawString(g, BlockGameCanvas.strings[65],
						(320 - this.canvas.highlightFont.stringWidth(BlockGameCanvas.strings[65])) >> 1, 145);
			}
			this.paintEffects(g);
			break;
		default:
			break;
		}
		g.setClip(tempX, tempY, tempWidth, tempHeight);
	}

	/**
	 * The cursor position from the board is relative to the board area, so the board origin is
	 * added.
	 */
	final void paintCursor(Graphics g) {
		this.cursorSprite.paint(g, this.boardX + this.board.getCursorX(), this.boardY + this.board.getCursorY());
	}

	/**
	 * Draws the top bar and the board background every frame. The other HUD parts are drawn only
	 * while their flag is false, because they stay on screen until something changes. During
	 * loading it draws the menu background, a load bar and the percent text instead.
	 */
	private void paintHud(Graphics g) {
		if (this.state != 1 && this.state != 8) {
			g.drawImage(this.topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
			int tempX = g.getClipX();
			int tempY = g.getClipY();
			int tempWidth = g.getClipWidth();
			int tempHeight = g.getClipHeight();
			if (!this.backgroundDrawn) {
				g.setClip(this.hudFrame.getWidth(), 15, 320 - 2 * this.hudFrame.getWidth(), this.boardHeight);
				g.drawImage(this.gameBackground, this.hudFrame.getWidth(), 15, Graphics.TOP | Graphics.LEFT);
				this.backgroundDrawn = true;
			} else {
				g.setClip(this.hudFrame.getWidth(), 15, 320 - 2 * this.hudFrame.getWidth(), this.boardHeight);
				g.drawImage(this.gameBackground, this.hudFrame.getWidth(), 15, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(tempX, tempY, tempWidth, tempHeight);
			if (!this.bottomBarDrawn) {
				g.drawImage(this.canvas.bottomBar, 0, 240 - this.canvas.bottomBar.getHeight(),
						Graphics.TOP | Graphics.LEFT);
				this.bottomBarDrawn = true;
			}
			if (!this.hudDrawn) {
				// With a 200 px area and a 60 px tile the offset is 20, so the three tiles sit at
				// y 35, 95 and 155 and end at 215.
				if (this.hudTiled) {
					// a short HUD image is tiled down the right side
					int areaHeight = 240 - this.canvas.bottomBar.getHeight() - this.topBar.getHeight();
					int tileHeight = this.hudFrame.getHeight();
					int hudOffsetY = areaHeight % tileHeight;
					g.drawImage(this.hudFrame, 260, hudOffsetY + 15, Graphics.TOP | Graphics.LEFT);
					g.drawImage(this.hudFrame, 260, hudOffsetY + 15 + tileHeight, Graphics.TOP | Graphics.LEFT);
					g.drawImage(this.hudFrame, 260, hudOffsetY + 15 + tileHeight + tileHeight,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(this.hudFrame, 0, 15, Graphics.TOP | Graphics.LEFT);
					g.drawImage(this.hudFrame, 320 - this.hudFrame.getWidth(), 15, Graphics.TOP | Graphics.LEFT);
				}
				this.hudDrawn = true;
			}
		} else {
			this.canvas.drawMenuBackground(g);
			if (this.canvas.loadBackground != null) {
				g.drawImage(this.canvas.loadBackground, (320 - this.canvas.loadBackground.getWidth()) >> 1, 72,
						Graphics.TOP | Graphics.LEFT);
			}
			int barX = (320 - this.canvas.loadBar.getWidth()) >> 1;
			// The visible part of the load bar grows by 16 px per completed step.
			g.setClip(barX, 116, (this.loadStep - 1) * 16, this.canvas.loadBar.getHeight());
			g.drawImage(this.canvas.loadBar, barX, 116, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 320, 240);
			if (this.statusText != null) {
				this.canvas.highlightFont.drawString(g, this.statusText,
						(320 - this.canvas.highlightFont.stringWidth(this.statusText)) >> 1, 145);
			}
		}
		if (this.state != 1 && this.state != 8) {
			// The top line shows a message while one is active, otherwise the score label and
			// value centred together.
			if (this.showMessage) {
				String s;
				if (this.newRecord && this.recordBlink) {
					s = BlockGameCanvas.strings[60];
				} else if (this.message != null) {
					s = this.message;
				} else {
					s = "";
				}
				this.canvas.highlightFont.drawString(g, s, (320 - this.canvas.highlightFont.stringWidth(s)) >> 1, -4);
			} else {
				String s = String.valueOf(this.score);
				int labelWidth = this.canvas.smallFont.stringWidth(BlockGameCanvas.strings[38]);
				int x = (320 - labelWidth - this.canvas.smallFont.stringWidth(s)) >> 1;
				this.canvas.tinyFont.drawString(g, BlockGameCanvas.strings[38], x, -4);
				this.canvas.highlightFont.drawString(g, s, x + labelWidth, -5);
			}
			// The level number is drawn one above the internal zero-based level.
			if (!this.levelDrawn) {
				g.drawImage(this.pointsIcon, 260, 15, Graphics.TOP | Graphics.LEFT);
				String levelLabel = "" + (this.level + 1);
				int x = 260
						+ ((60 - this.canvas.smallFont.stringWidth(BlockGameCanvas.strings[43] + levelLabel)) >> 1)
						+ this.canvas.smallFont.stringWidth(BlockGameCanvas.strings[43]);
				this.canvas.smallFont.drawString(g, BlockGameCanvas.strings[43],
						260 + ((60 - this.canvas.smallFont.stringWidth(BlockGameCanvas.strings[43] + levelLabel)) >> 1),
						14);
				this.canvas.highlightFont.drawString(g, levelLabel, x + 2, 14);
				this.levelDrawn = true;
			}
			// Group values under 2 show 0. Otherwise the second value is the square of groupSize
			// minus groupOffset, so a group of 5 with offset 1 shows 16.
			if (!this.statsDrawn) {
				g.drawImage(this.boxBar, 260, 30, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pointsIcon, 260, 57, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pointsIcon, 260, 73, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.blockTile, 264, 34, Graphics.TOP | Graphics.LEFT);
				this.canvas.tinyFont.drawString(g, "X", 283, 34);
				String s;
				if (this.board.groupSize < 2) {
					s = "0";
				} else {
					s = String.valueOf(this.board.groupSize);
				}
				int temp = this.canvas.tinyFont.color;
				this.canvas.tinyFont.color = -1;
				this.canvas.tinyFont.drawString(g, s, 292, 34);
				this.canvas.tinyFont.color = temp;
				String s1;
				if (this.board.groupSize < 2) {
					s1 = "0";
				} else {
					s1 = String.valueOf((this.board.groupSize - this.board.groupOffset)
							* (this.board.groupSize - this.board.groupOffset));
				}
				this.canvas.tinyFont.drawString(g, s1, 315, 56, 2);
				// The multiplier suffix appears only above 1, e.g. "*3".
				String s2 = this.board.multiplier <= 1 ? BlockGameCanvas.strings[46]
						: BlockGameCanvas.strings[46] + "*" + this.board.multiplier;
				this.canvas.tinyFont.drawString(g, s2, 315, 72, 2);
				this.statsDrawn = true;
			}
		}
		// The three bar rows show, from the top, count3, count1 and count2, each with its icon
		// frame and a bar clipped to its width.
		if (this.mode == 0 && this.state != 1 && this.state != 8) {
			if (!this.barsDrawn) {
				if (this.wildBar != null) {
					g.drawImage(this.wildBar, 260, 90, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(0);
				g.fillRect(278, 94, 25, 12);
				g.fillRect(278, 111, 25, 12);
				g.fillRect(278, 129, 25, 12);
				this.hudIcons.setCurrentFrameIndex(0, 1);
				this.hudIcons.paint(g, 261, 94);
				this.hudIcons.setCurrentFrameIndex(0, 0);
				this.hudIcons.paint(g, 261, 111);
				this.hudIcons.setCurrentFrameIndex(0, 2);
				this.hudIcons.paint(g, 261, 129);
				this.canvas.tinyFont.drawString(g, "" + this.count3, 307, 91);
				this.canvas.tinyFont.drawString(g, "" + this.count1, 307, 108);
				this.canvas.tinyFont.drawString(g, "" + this.count2, 307, 126);
				this.progressBars.setCurrentFrameIndex(0, 0);
				// Clipping to barWidth shows only that many pixels of the full bar frame.
				g.setClip(278, 94, this.barWidth3, 11);
				this.progressBars.paintRaw(g, 278, 95);
				this.progressBars.setCurrentFrameIndex(0, 1);
				g.setClip(278, 111, this.barWidth1, 11);
				this.progressBars.paintRaw(g, 278, 112);
				this.progressBars.setCurrentFrameIndex(0, 2);
				g.setClip(278, 129, this.barWidth2, 11);
				this.progressBars.paintRaw(g, 278, 130);
				g.setClip(0, 0, 320, 240);
				this.barsDrawn = true;
			}
			// Clamping keeps the minutes and seconds from going negative after a late frame.
			if (this.timeLeft < 0) {
				this.timeLeft = 0;
			}
			// 65000 ms gives 65 s, shown as "1:05".
			int totalSeconds = this.timeLeft / 1000;
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			String s;
			if (seconds < 10) {
				s = minutes + ":0" + seconds;
			} else {
				s = minutes + ":" + seconds;
			}
			g.drawImage(this.heartBar, 260, 183, Graphics.TOP | Graphics.LEFT);
			this.canvas.smallFont.drawString(g, BlockGameCanvas.strings[45],
					260 + ((60 - this.canvas.smallFont.stringWidth(BlockGameCanvas.strings[45])) >> 1), 182);
			// The timer is always shown while paused, so a blink phase cannot hide it behind the
			// tutorial.
			if (this.timerVisible || this.paused) {
				this.canvas.largeFont.drawString(g, s, 260 + ((60 - this.canvas.largeFont.stringWidth(s)) >> 1), 199);
			}
			if (!this.goalDrawn) {
				g.drawImage(this.heartBar, 260, 142, Graphics.TOP | Graphics.LEFT);
				this.canvas.smallFont.drawString(g, BlockGameCanvas.strings[44],
						260 + ((60 - this.canvas.smallFont.stringWidth(BlockGameCanvas.strings[44])) >> 1), 141);
				String s1 = "" + this.scoreGoal;
				// Goals of five digits use the highlight font in colour -1 instead of the large
				// font.
				if (this.scoreGoal > 9999) {
					int temp = this.canvas.highlightFont.color;
					this.canvas.highlightFont.color = -1;
					this.canvas.highlightFont.drawString(g, s1,
							260 + ((60 - this.canvas.highlightFont.stringWidth(s1)) >> 1), 158);
					this.canvas.highlightFont.color = temp;
				} else {
					this.canvas.largeFont.drawString(g, s1,
							260 + ((60 - this.canvas.largeFont.stringWidth(s1)) >> 1), 158);
				}
				this.goalDrawn = true;
			}
		} else if (this.mode == 1 && this.state != 1 && this.state != 8) {
			if (!this.movesDrawn) {
				g.drawImage(this.heartBar, 260, 92, Graphics.TOP | Graphics.LEFT);
				// The heart frame steps by tens of moves, rounded up: 30 or 25 moves give frame 0,
				// 20 to 11 give 1, 10 to 1 give 2, and 0 gives 3.
				int frame = 3 - (this.movesLeft + 9) / 10;
				this.heartSprite.setCurrentFrameIndex(frame, 0);
				int x = 260 + ((60 - this.heartSprite.getFrameWidth()) >> 1);
				int y = 92 + ((this.heartBar.getHeight() - this.heartSprite.getFrameHeight()) >> 1);
				this.heartSprite.paint(g, x, y);
				String s = "" + this.movesLeft;
				this.canvas.largeFont.drawString(g, s,
						x + ((this.heartSprite.getFrameWidth() - this.canvas.largeFont.stringWidth(s)) >> 1),
						y + ((this.heartSprite.getFrameHeight() - this.canvas.largeFont.getHeight()) >> 1) - 2);
				this.movesDrawn = true;
			}
			if (!this.bombsDrawn) {
				g.drawImage(this.wildHudBar, 260, 135, Graphics.TOP | Graphics.LEFT);
				this.canvas.tinyFont.drawString(g, BlockGameCanvas.strings[91],
						260 + ((this.wildHudBar.getWidth() - this.canvas.tinyFont.stringWidth(BlockGameCanvas.strings[91])) >> 1),
						134);
				int temp = this.canvas.tinyFont.color;
				this.canvas.tinyFont.color = -1;
				this.canvas.tinyFont.drawString(g, BlockGameCanvas.strings[92], 265, 200);
				this.canvas.tinyFont.drawString(g, "1", 308, 200);
				this.canvas.tinyFont.color = temp;
				this.bombsDrawn = true;
			}
			// Draws one bomb icon per bomb in a 3x3 grid, 12 px apart, stopping after the last.
			if (this.bombCount > 0) {
				int remaining = this.bombCount;
				boolean done = false;
				// For 2 s after a bomb is won the icons use the animated frame; otherwise they use
				// a still frame.
				if (this.gameTime > this.shakeUntil) {
					this.specialSprite.setCurrentFrameIndex(8, 5);
				} else {
					this.specialSprite.setCurrentFrameIndex(0, this.board.bombFrame);
				}
				for (int row = 0; row < 3 && !done; row++) {
					for (int col = 0; col < 3; col++) {
						this.specialSprite.paint(g, 266 + col * 12, 152 + row * 12);
						if (--remaining == 0) {
							done = true;
							break;
						}
					}
				}
			}
		}
		if (this.boardVisible) {
			this.canvas.drawSoftKeys(g);
		}
	}

	/**
	 * Sets dropArmed; update then holds play until the board stops falling.
	 */
	public final void startDrop() {
		this.dropArmed = true;
	}

	/**
	 * Marks a tick as due tickDelay from now; update runs it through finishTick once the board is
	 * still.
	 */
	private void startTick() {
		this.busy = true;
		this.lastTick = this.gameTime;
		tickDelay = 100L;
	}

	/**
	 * Ends a tick: shows any queued tutorial by pausing, makes the board and cursor visible and
	 * allows keys again.
	 */
	public final void finishTick() {
		if (this.pendingTutorial) {
			this.pause();
			this.pendingTutorial = false;
		}
		this.boardVisible = true;
		this.busy = false;
		this.lastTick = 0L;
		this.showCursor = true;
	}

	/**
	 * Called when a new timed level starts. A full bar (count 5 or more) is emptied; otherwise its
	 * leftover progress stays. Every count then starts again at 0.
	 */
	private void updateBarCounts() {
		if (this.count1 >= 5) {
			this.progress1 = 0;
			this.barWidth1 = 0;
		} else {
			this.progress1 %= 800;
			this.barWidth1 = this.progress1 / 32;
		}
		this.count1 = 0;
		if (this.count2 >= 5) {
			this.progress2 = 0;
			this.barWidth2 = 0;
		} else {
			this.progress2 %= 800;
			this.barWidth2 = this.progress2 / 32;
		}
		this.count2 = 0;
		if (this.count3 >= 5) {
			this.progress3 = 0;
			this.barWidth3 = 0;
		} else {
			this.progress3 %= 800;
			this.barWidth3 = this.progress3 / 32;
		}
		this.count3 = 0;
		this.barsDrawn = false;
	}

	private void clearBarCounts() {
		this.barWidth1 = 0;
		this.barWidth2 = 0;
		this.barWidth3 = 0;
		this.count1 = 0;
		this.count2 = 0;
		this.count3 = 0;
		this.progress1 = 0;
		this.progress2 = 0;
		this.progress3 = 0;
		this.barsDrawn = false;
	}

	/**
	 * The first argument feeds progress2, not progress1. Every 800 progress points become one
	 * count, capped at 5. The bar width is the leftover progress divided by 32, or the full 25 px
	 * at the cap. For example, 1000 points give one count and 200 left over, which is a 6 px bar.
	 */
	public final void addBarCounts(int c2, int c1, int c3) {
		this.progress1 += c1;
		this.progress2 += c2;
		this.progress3 += c3;
		// Once a count is at its cap, further full 800s are still taken off progress and are not
		// counted.
		if (this.progress2 >= 800) {
			this.count2 += this.progress2 / 800;
			this.progress2 %= 800;
		}
		if (this.count2 >= 5) {
			this.count2 = 5;
			this.barWidth2 = 25;
		} else {
			this.barWidth2 = this.progress2 / 32;
		}
		if (this.progress1 >= 800) {
			this.count1 += this.progress1 / 800;
			this.progress1 %= 800;
		}
		if (this.count1 >= 5) {
			this.count1 = 5;
			this.barWidth1 = 25;
		} else {
			this.barWidth1 = this.progress1 / 32;
		}
		if (this.progress3 >= 800) {
			this.count3 += this.progress3 / 800;
			this.progress3 %= 800;
		}
		if (this.count3 >= 5) {
			this.count3 = 5;
			this.barWidth3 = 25;
		} else {
			this.barWidth3 = this.progress3 / 32;
		}
		this.barsDrawn = false;
	}

	/**
	 * Each effect draws with the piece sheet and is limited to the board area between the HUD
	 * columns.
	 */
	public final void addEffect(Effect effect) {
		effect.setTile(this.pieceSprite);
		effect.setBounds(this.hudFrame.getWidth(), this.boardY, 320 - 2 * this.hudFrame.getWidth(),
				this.boardHeight);
		this.effects.addElement(effect);
	}

	public final void paintEffects(Graphics g) {
		int size = this.effects.size();
		for (int i = 0; i < size; i++) {
			((Effect) this.effects.elementAt(i)).paint(g);
		}
	}

	/**
	 * Removes effects that are no longer alive in place. The index steps back after each removal
	 * so no element is skipped.
	 */
	public final void removeDeadEffects() {
		int i = 0;
		while (i < this.effects.size()) {
			if (!((Effect) this.effects.elementAt(i)).isAlive()) {
				this.effects.removeElementAt(i);
				if (i > 0) {
					i--;
				}
				continue;
			}
			i++;
		}
	}

	/**
	 * True while any effect is alive; state 7 waits for this to turn false.
	 */
	public final boolean hasEffects() {
		int size = this.effects.size();
		for (int i = 0; i < size; i++) {
			if (((Effect) this.effects.elementAt(i)).isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the game against the canvas bests for the current mode and stores any new best. For
	 * example, a new best score and level in mode 0 return 1 | 2 = 3. Mode 1 has no streak flag.
	 */
	public final byte collectFlags() {
		byte result = 0;
		if (this.mode == 0) {
			if (this.score > this.canvas.bestScore) {
				this.canvas.bestScore = this.score;
				result = scoreFlag;
			}
			if (this.level > this.canvas.bestTimedLevel) {
				this.canvas.bestTimedLevel = this.level;
				result |= levelFlag;
			}
			if (this.comboCount > this.canvas.bestStreak) {
				this.canvas.bestStreak = this.comboCount;
				result |= comboFlag;
			}
		} else {
			if (this.score > this.canvas.movesBestScore) {
				this.canvas.movesBestScore = this.score;
				result = scoreFlag;
			}
			if (this.level > this.canvas.bestPuzzleLevel) {
				this.canvas.bestPuzzleLevel = this.level;
				result |= levelFlag;
			}
		}
		return result;
	}

	/**
	 * Singly, one leftover is removed and costs one move while moves remain. In a batch, all
	 * remaining blocks are removed once per round and their count is taken from the moves, clamped
	 * at 0. Both add to chainCount and may award bombs.
	 */
	public final void clearLeftover(boolean single) {
		if (single) {
			this.leftoversPenalized = false;
			if (this.board.removeLeftover()) {
				this.leftoversRemoved++;
				chainCount++;
				this.canvas.playSound(8);
				if (this.movesLeft > 0) {
					this.movesLeft--;
					this.movesDrawn = false;
				}
			}
		} else if (!this.leftoversPenalized) {
			this.canvas.playSound(9);
			int removed = this.board.removeRemaining(true);
			this.inputEnabled = true;
			this.movesLeft -= removed;
			this.movesDrawn = false;
			if (this.movesLeft <= 0) {
				this.movesLeft = 0;
				this.movesDrawn = false;
			}
			this.clearSingly = true;
			chainCount += removed;
			this.leftoversPenalized = true;
		}
		if (this.awardBombs()) {
			this.messageBlink = this.messageStart = this.gameTime;
			this.canvas.playSound(4);
		}
	}

	/**
	 * Awards one bomb for each 10000-point step passed, up to 9 bombs. For example, score 25000
	 * with bonusStep 10000 loops twice, leaving bonusStep at 30000 and two more bombs. A step
	 * passed at the cap still shows the message but gives no bomb.
	 */
	public final boolean awardBombs() {
		boolean awarded = false;
		while (this.score >= this.bonusStep) {
			this.message = BlockGameCanvas.strings[68];
			this.showMessage = true;
			awarded = true;
			this.bonusStep += 10000;
			if (this.bombCount < 9) {
				this.bombCount++;
				this.bombsDrawn = false;
				this.shakeUntil = this.gameTime + 2000L;
			}
		}
		return awarded;
	}

	/**
	 * tutorialClosable stays false until the last tutorial page is painted, so the soft keys cannot close
	 * the pause early.
	 */
	public final void pause() {
		this.tutorialClosable = false;
		this.paused = true;
		this.canvas.setSoftKeyLabels(BlockGameCanvas.strings[62], BlockGameCanvas.strings[63]);
		this.bottomBarDrawn = false;
		this.backgroundDrawn = false;
	}

	/**
	 * Going through resume moves the timestamps, so the pause is not charged to the timer.
	 */
	public final void unpause() {
		this.tutorialClosable = false;
		this.paused = false;
		this.backgroundDrawn = false;
		this.resume();
	}

	/**
	 * The page index picks both the text and the HUD element that is framed. nextTutorialPage holds the
	 * next page index for the right soft key to store.
	 */
	public final void paintTutorial(Graphics g) {
		if (this.mode == 0) {
			// Each page frames the HUD item it describes. In mode 0 the frames sit on the whole
			// bar panel and then on each of its three rows.
			int frameWidth = this.heartBar.getWidth() - 3;
			switch (timedTutorialPage) {
			case 0: {
				this.drawTextBox(g, BlockGameCanvas.strings[69], 0);
				int frameHeight = 57;
				if (this.wildBar != null) {
					frameHeight = this.wildBar.getHeight();
				}
				// Without the wild bar image, the frame falls back to 57 px high.
				drawRoundedFrame(g, 260, 87, frameWidth, frameHeight + 3);
				this.nextTutorialPage = 1;
				break;
			}
			case 1:
				this.drawTextBox(g, BlockGameCanvas.strings[70], 1);
				drawRoundedFrame(g, 260, 91, frameWidth, 18);
				this.nextTutorialPage = 2;
				break;
			case 2:
				this.drawTextBox(g, BlockGameCanvas.strings[71], 2);
				drawRoundedFrame(g, 260, 108, frameWidth, 18);
				this.nextTutorialPage = 3;
				break;
			case 3:
				this.drawTextBox(g, BlockGameCanvas.strings[72], 3);
				drawRoundedFrame(g, 260, 126, frameWidth, 18);
				this.tutorialClosable = true;
				timedTutorialSeen = true;
				break;
			default:
				break;
			}
		} else {
			int frameWidth = this.heartBar.getWidth() - 3 + 1;
			switch (movesTutorialPage) {
			case 0:
				// The bomb page frames the bomb panel and passes type 4 so the text shows a bomb
				// icon.
				drawRoundedFrame(g, 260, 132, frameWidth, this.wildHudBar.getHeight() + 6);
				this.drawTextBox(g, BlockGameCanvas.strings[73], 4);
				this.nextTutorialPage = 1;
				break;
			case 1:
				this.drawTextBox(g, BlockGameCanvas.strings[74], 0);
				drawRoundedFrame(g, 260, 92, frameWidth, this.heartBar.getHeight() + 3);
				this.tutorialClosable = true;
				movesTutorialSeen = true;
				break;
			default:
				break;
			}
		}
		// Clearing the flags makes the next paintHud redraw every HUD part, so an old frame does
		// not stay on screen.
		this.hudDrawn = false;
		this.levelDrawn = false;
		this.statsDrawn = false;
		this.barsDrawn = false;
		this.goalDrawn = false;
		this.movesDrawn = false;
		this.bombsDrawn = false;
	}

	/**
	 * Text wraps to 163 px, with as many lines per page as fit in the board height minus one line.
	 * textPageCount records the page count for soft key paging. Type 0 is plain text; types 1 to 4 draw
	 * a special piece icon at '@'.
	 */
	public final void drawTextBox(Graphics g, String text, int type) {
		// With a 205 px board and a 16 px font, each page holds (205 - 16) / 16 = 11 lines.
		String[][] pages = GameUtil.wrapText(text, 163,
				(this.boardHeight - this.canvas.highlightFont.getHeight()) / this.canvas.highlightFont.getHeight(),
				this.canvas.highlightFont);
		// textPage must be below the page count; keyPressed resets it to 0 when the tutorial
		// closes.
		String[] pageLines = pages[this.textPage];
		this.textPageCount = pages.length;
		// One extra line of height pads the box, which is centred vertically in the board area.
		int boxHeight = this.canvas.highlightFont.getHeight() * (pageLines.length + 1);
		int lineHeight = this.canvas.highlightFont.getHeight();
		int boxY = this.boardY + (this.boardHeight - boxHeight >> 1);
		this.canvas.drawNineSlice(g, this.canvas.tutorialBackground, 0, boxY, 177, boxHeight, 60, 60, 17, 17);
		int y = boxY + (lineHeight >> 1);
		if (type == 0) {
			for (int i = 0; i < pageLines.length; i++) {
				this.canvas.highlightFont.drawString(g, pageLines[i], 7, y);
				y += lineHeight;
			}
		} else {
			// update returns early while paused, so the icons animate here every 250 ms instead.
			if (this.gameTime - this.lastSpriteTick >= 250L) {
				this.lastSpriteTick = this.gameTime;
				this.board.animate();
			}
			for (int i = 0; i < pageLines.length; i++) {
				// '@' marks where the matching special piece icon is drawn
				int markerIndex = pageLines[i].indexOf('@');
				if (markerIndex < 0) {
					this.canvas.highlightFont.drawString(g, pageLines[i], 7, y);
				} else {
					String s = pageLines[i].substring(0, markerIndex);
					int markerWidth = this.canvas.highlightFont.stringWidth("@");
					// The icon is centred in the width of the '@' glyph and sits on the bottom of
					// the line.
					int iconX = 7 + this.canvas.highlightFont.stringWidth(s);
					this.canvas.highlightFont.drawString(g, s, 7, y);
					this.canvas.highlightFont.drawString(g, pageLines[i].substring(markerIndex + 1), iconX + markerWidth, y);
					int column = 0;
					int frame = 0;
					switch (type) {
					case 1:
						column = 2;
						frame = this.board.columnFrame;
						break;
					case 2:
						column = 1;
						frame = this.board.rowFrame;
						break;
					case 3:
						column = 5;
						frame = this.board.wildFrame;
						break;
					case 4:
						column = 0;
						frame = this.board.bombFrame;
						break;
					default:
						break;
					}
					if (this.gameTime - this.lastSpriteTick >= 250L) {
						this.lastSpriteTick = this.gameTime;
						this.board.animate();
					}
					this.specialSprite.setCurrentFrameIndex(column, frame);
					this.specialSprite.paint(g, iconX + ((markerWidth - this.specialSprite.getFrameWidth()) >> 1),
							y + lineHeight - this.specialSprite.getFrameHeight());
				}
				y += lineHeight;
			}
		}
	}

	/**
	 * Draws three nested rounded rectangles inside a clip two pixels larger than the frame, then
	 * restores the caller's clip. For the two outer rings a second rectangle, one pixel to the
	 * right and two pixels narrower, thickens the sides.
	 */
	public static final void drawRoundedFrame(Graphics g, int x, int y, int width, int height) {
		int tempX = g.getClipX();
		int tempY = g.getClipY();
		int tempWidth = g.getClipWidth();
		int tempHeight = g.getClipHeight();
		g.setClip(x, y, width + 2, height + 2);
		// Adding 4096 each ring raises the green byte by 16, so each inner ring has a different
		// shade.
		int color = 16760320;
		for (int k = 0; k < 3; k++) {
			g.setColor(color);
			if (k < 2) {
				g.drawRoundRect(x + k + 1, y + k, width - 2 * k - 2, height - 2 * k, 16, 16);
			}
			g.drawRoundRect(x + k, y + k, width - 2 * k, height - 2 * k, 16, 16);
			color += 4096;
		}
		g.setClip(tempX, tempY, tempWidth, tempHeight);
	}

	/**
	 * Writes the fields in the order load reads them, then the board's own data. With cycle set,
	 * the game is reset afterwards.
	 */
	public final void save(DataOutputStream stream, byte mode, boolean cycle) {
		try {
			// The level is stored in one byte, so it comes back unchanged only while it stays
			// within 0 to 127.
			stream.writeByte(this.level);
			stream.writeInt(this.score);
			stream.writeBoolean(timedTutorialPending);
			stream.writeBoolean(movesTutorialPending);
			if (mode == 0) {
				stream.writeInt(this.timeLeft);
				stream.writeInt(this.scoreGoal);
				stream.writeInt(this.scoreGoalBase);
				stream.writeInt(this.count1);
				stream.writeInt(this.count2);
				stream.writeInt(this.count3);
				stream.writeInt(this.progress1);
				stream.writeInt(this.progress2);
				stream.writeInt(this.progress3);
			} else {
				stream.writeInt(this.comboCount);
				stream.writeInt(this.bonusPoints);
				stream.writeInt(this.bombCount);
				stream.writeInt(this.movesLeft);
				stream.writeInt(this.bonusStep);
			}
		} catch (Exception e) {
		}
		// The board is saved even when a field write failed.
		this.board.save(stream);
		if (cycle) {
			this.resetState();
			this.board.reset();
		}
	}

	/**
	 * Resets board and game values first, so fields not read for the mode, or left unread after a
	 * failure, keep their new-game values.
	 */
	public final void load(DataInputStream stream, byte mode) {
		this.board.reset();
		this.resetState();
		this.mode = mode;
		try {
			this.level = stream.readByte();
			this.score = stream.readInt();
			timedTutorialPending = stream.readBoolean();
			movesTutorialPending = stream.readBoolean();
			if (mode == 0) {
				this.timeLeft = stream.readInt();
				this.scoreGoal = stream.readInt();
				this.scoreGoalBase = stream.readInt();
				this.count1 = stream.readInt();
				this.count2 = stream.readInt();
				this.count3 = stream.readInt();
				this.progress1 = stream.readInt();
				this.progress2 = stream.readInt();
				this.progress3 = stream.readInt();
			} else {
				this.comboCount = stream.readInt();
				this.bonusPoints = stream.readInt();
				this.bombCount = stream.readInt();
				this.movesLeft = stream.readInt();
				this.bonusStep = stream.readInt();
			}
		} catch (IOException e) {
		}
		// The board reads its data even after a failed field read.
		this.board.load(stream);
	}

	/**
	 * In mode 1, any unpaid bonus is added to score. Blocks still waiting to be cleared are
	 * charged against the moves, clamped at 0, before best results are collected.
	 */
	final void finishGame() {
		if (this.mode == 1) {
			if (this.showBonus && this.pendingBonus > 0) {
				this.score += this.pendingBonus;
				this.pendingBonus = 0;
			}
			if (this.clearingLeftovers) {
				this.movesLeft -= this.board.blocksLeft;
				this.board.blocksLeft = 0;
				this.movesDrawn = false;
				if (this.movesLeft > 0) {
					this.levelDrawn = false;
				} else {
					this.movesLeft = 0;
				}
			}
		}
		this.pendingFlags = this.collectFlags();
	}
}
