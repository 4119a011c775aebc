package com.ea.blockd;

import static org.junit.Assert.assertFalse;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device, the way the phone starts it, and drives the
 * running canvas with the key codes the phone sends.
 */
final class Phone {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int SELECT = -5;
	/** The soft key under the label drawn on the left. */
	static final int SOFT_LEFT = -6;
	/** The soft key under the label drawn on the right. */
	static final int SOFT_RIGHT = -7;
	static MIDletBasic midlet;
	static BlockGameCanvas canvas;

	/** A fresh phone with an empty record store, started with the project's JAD. */
	static void start() {
		start("blockd.jad", false);
	}

	/**
	 * Ends the running MIDlet, then starts it again with the given JAD; keepStore keeps the record
	 * store of the one that ran, as a restart of the phone does.
	 */
	static void start(String jad, boolean keepStore) {
		RecordStoreManager store = keepStore ? ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager() : null;
		stop();
		MIDletBasic.instance = null;
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "com.ea.blockd.MIDletBasic" });
		if (store != null) {
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		}
		waitFor("the MIDlet to start", () -> MIDletBasic.instance != null && MIDletBasic.instance.canvas != null, 5000);
		midlet = MIDletBasic.instance;
		canvas = midlet.canvas;
	}

	/** Ends the running MIDlet, if any, and waits for its thread to finish. */
	static void stop() {
		if (canvas != null) {
			canvas.stopRequested = true;
			waitFor("the game thread to end", () -> !running(), 5000);
			canvas = null;
		}
	}

	static boolean running() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals(BlockGameCanvas.class.getName()) && e.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** A fresh phone on its main menu, in English. */
	static void home() {
		start();
		waitFor("the language choice", () -> screen() == 53, 10000);
		press(SELECT);
		waitFor("the main menu", () -> screen() == 1, 3000);
	}

	static int screen() {
		return canvas.screenStack[canvas.screenDepth];
	}

	static boolean inGame() {
		return BlockGameCanvas.hasSlot(canvas.actionSlots, 24, 0);
	}

	static PlayState game() {
		return canvas.gameSession;
	}

	/** Presses and releases one key, then waits until the game has handled it. */
	static void press(int key) {
		if (canvas.mapKeyCode(key) == SOFT_LEFT) {
			long wait = canvas.lastRightKeyTime + 520 - System.currentTimeMillis();
			if (wait > 0) {
				GameUtil.sleep(wait);
			}
		}
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		waitFor("the key to be read", () -> canvas.keyQueueHead == canvas.keyQueueTail, 3000);
		passes(2);
	}

	static void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	/** Waits until the canvas has run n more action passes, or its loop is ending. */
	static void passes(int n) {
		int target = canvas.frameCount + n;
		waitFor("the game loop", () -> canvas.frameCount >= target || canvas.stopRequested, 3000);
	}

	/** Runs the change while the game logic stands still, as it does while the MIDlet is paused. */
	static void frozen(Runnable change) {
		canvas.suspended = true;
		passes(2);
		try {
			change.run();
		} finally {
			canvas.suspended = false;
		}
		passes(2);
	}

	/** Starts a game of the mode from the main menu and plays on past its tutorial, if shown. */
	static void play(int mode) {
		press(SELECT);
		if (mode == 1) {
			press(DOWN);
		}
		press(SELECT);
		waitFor("the game to start", () -> inGame(), 3000);
		waitFor("the board", () -> game().state == 6 && !game().busy, 15000);
		if (game().paused) {
			press(SOFT_RIGHT);
		}
		assertFalse(game().paused);
	}

	/**
	 * Deals the level's board anew, empties it and puts the listed blocks in place (column, row,
	 * value, ...) with the cursor on the first.
	 */
	static BoardView lay(PlayState s, int... blocks) {
		BoardView b = s.board;
		b.startLevel(s.level);
		for (int c = 0; c < b.columns; c++) {
			for (int r = 0; r < b.rows; r++) {
				b.cells[c][r] = 0;
			}
		}
		for (int i = 0; i < blocks.length; i += 3) {
			b.cells[blocks[i]][blocks[i + 1]] = (byte) blocks[i + 2];
		}
		b.cursorX = blocks[0];
		b.cursorY = blocks[1];
		b.refresh();
		return b;
	}

	static void waitFor(String what, BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			GameUtil.sleep(5);
		}
	}
}
