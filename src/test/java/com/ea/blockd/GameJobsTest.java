/*
 * Plays both game modes end to end on a running canvas, using the Phone helpers to press keys,
 * wait on conditions and set up the board inside frozen(...) blocks. The helpers below find a
 * playable group, select and wait for the board to settle, start a timed game with one move, and
 * count the board cells holding a value. Every test begins from home(), and end() stops everything
 * once the whole class has run.
 */
package com.ea.blockd;

import static com.ea.blockd.Phone.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** The jobs of both games, played through the running canvas, one test each. */
public class GameJobsTest {
	/**
	 * JUnit runs this once, after the last test of the class.
	 */
	@AfterClass
	public static void end() {
		stop();
	}

	static BoardView board() {
		return game().board;
	}

	/** Puts the cursor on a group of two or more plain blocks. */
	static void cursorOnGroup() {
		BoardView b = board();
		// Scans each column from the bottom row up and stops at the first cursor position that
		// qualifies.
		for (int c = 0; c < b.columns; c++) {
			for (int r = 0; r < b.rows; r++) {
				b.cursorX = c;
				b.cursorY = r;
				// groupSize is only recomputed by refresh, so each new cursor position needs this
				// call before the check.
				b.refresh();
				// Values below WILD are plain colours or 0. An empty cell gives groupSize 0, so
				// only a plain group of two or more ends the scan.
				if (b.groupSize >= 2 && b.cells[c][r] < BoardView.WILD) {
					return;
				}
			}
		}
		fail("no group on the board");
	}

	/** Selects under the cursor and waits until the board has settled. */
	static void select() {
		press(SELECT);
		// Waits up to 5000 ms for busy to clear, so the next step sees the board after the blocks
		// have fallen.
		waitFor("the board to settle", () -> !game().busy, 5000);
	}

	/** Starts a timed game from a fresh main menu, makes one move and returns the score. */
	static int timedGameWithAMove() {
		home();
		play(0);
		frozen(() -> cursorOnGroup());
		press(SELECT);
		return game().score;
	}

	static int count(int value) {
		int n = 0;
		for (byte[] column : board().cells) {
			for (byte cell : column) {
				n += cell == value ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void timedGameScoresRefillsTheTimerChangesLevelAndEndsOnTimeUp() {
		home();
		play(0);
		PlayState s = game();
		assertTrue(s.statusText.endsWith("100%"));
		int x = board().cursorX;
		press(RIGHT);
		assertEquals(x + 1, board().cursorX);
		frozen(() -> {
			// a checkerboard of two colours with one pair on the top row: the only move
			int top = board().rows - 1;
			lay(game(), 0, top, 3, 1, top, 3);
			for (int c = 0; c < board().columns; c++) {
				// Columns 0 and 1 stop below the top row, where the pair lies, and every other
				// column fills to the top. The colour 1 + (c + r) % 2 alternates between 1 and 2,
				// so no two touching cells match and the pair of colour 3 is the only group.
				for (int r = 0; r < top + (c > 1 ? 1 : 0); r++) {
					board().cells[c][r] = (byte) (1 + (c + r) % 2);
				}
			}
			board().refresh();
			s.count1 = 1;
			s.count2 = 2;
			s.count3 = 1;
		});
		press(SELECT);
		// The pair scores (2 - groupOffset 1) squared times multiplier 1, which is 1.
		assertEquals(1, s.score);
		assertEquals(4999, s.scoreGoal);
		waitFor("the next level", () -> s.level == 1 && !s.busy, 5000);
		// The three counts set above, 1 + 2 + 1 = 4, come back as special blocks on the new level,
		// and the next assertion checks that they were used up.
		assertEquals(2, count(BoardView.WILD));
		assertEquals(1, count(BoardView.ROW));
		assertEquals(1, count(BoardView.COLUMN));
		assertEquals(0, s.count1 + s.count2 + s.count3);
		frozen(() -> {
			s.scoreGoal = 1;
			s.timeLeft = 20000;
			cursorOnGroup();
		});
		press(SELECT);
		assertTrue(s.timeLeft > 110000);
		assertEquals(6000, s.scoreGoalBase);
		assertTrue(s.progress1 + s.progress2 + s.progress3 > 0);
		frozen(() -> s.timeLeft = 300);
		waitFor("time up", () -> s.state == 7, 3000);
		waitFor("the results", () -> screen() == 25, 10000);
		assertEquals(1, canvas.gamesPlayed);
		assertEquals(s.score, canvas.totalPoints);
	}

	@Test
	public void movesGameHasBombsBonusLeftoversAndEndsWithoutMoves() {
		home();
		play(1);
		PlayState s = game();
		frozen(() -> {
			board().startLevel(0);
			board().cursorX = 1;
			board().cursorY = 1;
		});
		// The cursor sits at column 1, row 1 of a fresh full level-0 board, so the bomb placed
		// there has a full 3x3 square around it.
		press('1');
		assertEquals(2, s.bombCount);
		assertEquals(BoardView.BOMB, board().cells[1][1]);
		select();
		// The bomb clears all 9 blocks of columns 0 to 2 and rows 0 to 2, which scores (9 - 1)
		// squared times multiplier 1 = 64.
		assertEquals(64, s.score);
		frozen(() -> {
			s.score = 9999;
			cursorOnGroup();
		});
		select();
		assertEquals(3, s.bombCount);
		frozen(() -> lay(game(), 0, 0, 1, 1, 0, 1));
		int before = s.score;
		press(SELECT);
		waitFor("the bonus", () -> s.showBonus, 3000);
		press(RIGHT);
		waitFor("the next level", () -> s.level == 1, 5000);
		// The last pair scores (2 - 1) squared = 1 at level 0, and the bonus adds 1000 to that.
		assertEquals(before + 1 + 1000, s.score);
		waitFor("play", () -> !s.busy, 3000);
		frozen(() -> lay(game(), 0, 0, 1, 1, 0, 1, 3, 0, 2, 6, 0, 3));
		press(SELECT);
		waitFor("the leftovers", () -> s.level == 2, 6000);
		assertEquals(28, s.movesLeft);
		waitFor("play", () -> !s.busy, 3000);
		frozen(() -> {
			lay(game(), 0, 0, 1, 1, 0, 1, 3, 0, 2, 6, 0, 3);
			s.movesLeft = 1;
		});
		press(SELECT);
		waitFor("the results", () -> screen() == 25, 6000);
		assertEquals(0, s.movesLeft);
		assertEquals(1, canvas.movesGamesPlayed);
	}

	@Test
	public void aHighScoreGoesThroughNameEntryToTheTable() {
		home();
		play(1);
		PlayState s = game();
		frozen(() -> {
			lay(game(), 0, 0, 1, 1, 0, 1, 5, 0, 2);
			s.movesLeft = 1;
			s.score = 60000;
		});
		press(SELECT);
		waitFor("the results", () -> screen() == 25, 6000);
		assertTrue((s.pendingFlags & PlayState.scoreFlag) != 0);
		press(SOFT_LEFT);
		assertEquals(47, screen());
		press(SOFT_LEFT);
		assertEquals(49, screen());
		press(SOFT_LEFT);
		assertEquals(47, screen());
		press('a');
		GameUtil.sleep(2100);
		press('a', 'b', SOFT_RIGHT, 'c', 'd');
		GameUtil.sleep(2100);
		press(SOFT_RIGHT, SOFT_LEFT);
		assertEquals(46, screen());
		assertEquals("a letter left alone is committed, and one DELETE erases it", "AAC", canvas.movesTopNames[2]);
		assertEquals(60001, canvas.movesTopScores[2]);
	}

	@Test
	public void inGameMenuResumesShowsHelpAndOptionsAndQuitsAfterConfirming() {
		int score = timedGameWithAMove();
		press(SOFT_LEFT);
		assertEquals(26, screen());
		assertFalse(inGame());
		press(SELECT);
		assertTrue(inGame());
		assertEquals(score, game().score);
		press(SOFT_LEFT, DOWN, SELECT);
		assertEquals(19, screen());
		press(SOFT_RIGHT);
		assertEquals(26, screen());
		press(DOWN, DOWN, SELECT);
		assertEquals(11, screen());
		press(SOFT_RIGHT);
		assertEquals(26, screen());
		press(UP, SELECT);
		assertEquals(35, screen());
		press(SOFT_LEFT);
		assertEquals(1, screen());
		assertTrue(canvas.slot0Saved);
	}

	@Test
	public void continueRestoresTheSavedGameAndNewGameClearsIt() {
		int score = timedGameWithAMove();
		byte[][] cells = new byte[board().columns][];
		for (int c = 0; c < cells.length; c++) {
			// Each column is copied because moves change cells in place, and the check after
			// reloading needs the board exactly as it was saved.
			cells[c] = board().cells[c].clone();
		}
		press(SOFT_LEFT, UP, SELECT, SOFT_LEFT);
		press(SELECT, SELECT);
		assertEquals(44, screen());
		press(SELECT);
		waitFor("the saved game", () -> inGame() && game().state == 6, 5000);
		assertEquals(score, game().score);
		assertArrayEquals(cells, board().cells);
		press(SOFT_LEFT, UP, SELECT, SOFT_LEFT, SELECT, SELECT, DOWN, SELECT);
		assertEquals(50, screen());
		press(SOFT_LEFT);
		assertTrue(inGame());
		assertFalse(canvas.slot0Saved);
		assertEquals(0, game().score);
	}

	@Test
	public void hidingAndPausingDuringPlayBringsBackTheInGameMenu() {
		int score = timedGameWithAMove();
		// Plays the calls the platform makes when the app is hidden and then brought back, in that
		// order.
		midlet.pauseApp();
		canvas.hideNotify();
		GameUtil.sleep(200);
		canvas.showNotify();
		midlet.startApp();
		waitFor("the in-game menu", () -> screen() == 26 && !inGame(), 3000);
		press(SELECT);
		assertTrue(inGame());
		assertEquals(score, game().score);
	}
}
