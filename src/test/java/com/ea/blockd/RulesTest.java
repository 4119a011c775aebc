/*
 * Checks the game's rules on objects built directly, with no game loop running. canvas() builds a
 * canvas with its resources loaded and sound and vibration off. game(mode) starts a session and
 * steps it past its first state. Phone.lay fills the board by hand. Saves go to the emulator's
 * record store, so a canvas made later reads what an earlier one wrote. The forced-JAD test
 * restarts the device and calls phone() again at its end to return to the starting setup.
 */
package com.ea.blockd;

import static com.ea.blockd.Phone.lay;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked on the game's own objects outside the running loop: the
 * board, the game state, the canvas's records and choices, and the name entry.
 */
public class RulesTest {
	@BeforeClass
	public static void phone() {
		// the device and the JAD the classes need, with no game loop running beside the tests
		Phone.start();
		// stop() only ends the game thread and clears Phone.canvas. The emulator whose record
		// store later canvases use stays in place.
		Phone.stop();
	}

	@AfterClass
	public static void end() {
		// The locale test sets this property. Clearing it keeps later classes on the default
		// locale.
		System.clearProperty("microedition.locale");
	}

	static BlockGameCanvas canvas() {
		BlockGameCanvas canvas = new BlockGameCanvas();
		canvas.loadResources();
		// Turned off so that rule checks make no sound or vibration requests. The sound test turns
		// sound on itself.
		canvas.vibrationEnabled = false;
		canvas.soundEnabled = false;
		return canvas;
	}

	/** A game of the mode with its pictures loaded and its board laid out, before the first level. */
	static PlayState game(int mode) {
		PlayState s = canvas().gameSession;
		s.start((byte) mode, false);
		// update() is called until the session leaves state 1. Only then are the pictures and
		// board ready.
		while (s.state == 1) {
			s.update();
		}
		return s;
	}

	@Test
	public void aGroupIsRemovedScoredAndTheBlocksFallAndCloseUp() {
		PlayState s = game(0);
		// Blocks are (column, row, value) triples. The only group is the pair of 1s in column 0.
		// After it goes, the 2 falls to row 0, and the empty column 1 closes up: the 3 and the
		// last 1 shift into columns 1 and 2.
		BoardView b = lay(s, 0, 0, 1, 0, 1, 1, 0, 2, 2, 2, 0, 3, 4, 0, 1);
		assertEquals(2, b.groupSize);
		assertTrue(b.trySelect());
		assertEquals(1, b.lastMoveScore);
		assertEquals(3, b.blocksLeft);
		assertEquals(2, b.cells[0][0]);
		assertEquals(0, b.cells[0][1]);
		assertEquals(3, b.cells[1][0]);
		assertEquals(1, b.cells[2][0]);
		assertTrue(b.isFalling());
		// Moving the game clock on by a second ends the fall, so the fall is timed on gameTime.
		s.gameTime += 1000;
		assertFalse(b.isFalling());
		b.cursorX = 1;
		assertFalse("a lone block is no move", b.trySelect());
		assertFalse(b.hasMoves());
	}

	@Test
	public void bigGroupsScoreTheSquareTimesTheLevelAndFeedTheBarOfTheirPart() {
		PlayState s = game(0);
		s.level = 2;
		// Six 1s in row 0 at level 2. The asserted 75 is 5 × 5 × 3. A move on row 0 feeds its
		// whole score to the lower bar only.
		BoardView b = lay(s, 0, 0, 1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 0, 1, 5, 0, 1);
		assertTrue(b.trySelect());
		assertEquals(5 * 5 * 3, b.lastMoveScore);
		assertEquals(75, b.lowerBarGain());
		assertEquals(0, b.middleBarGain() + b.upperBarGain());
		int top = b.rows - 1;
		// A pair on the top row feeds its score to the upper bar instead.
		lay(s, 0, top, 2, 1, top, 2);
		assertTrue(b.trySelect());
		assertEquals(b.lastMoveScore, b.upperBarGain());
	}

	@Test
	public void wildsJoinAnyColourAndSpecialBlocksClearTheirColumnRowOrSquare() {
		PlayState s = game(0);
		// The wild at (1,0) links the 2s on both sides into a group of 3. The 4 at (3,0) stays
		// out.
		BoardView b = lay(s, 1, 0, BoardView.WILD, 0, 0, 2, 2, 0, 2, 3, 0, 4);
		assertEquals(3, b.groupSize);
		assertTrue(b.hasMoves());
		// The column block fires with the cursor on it, clearing column 0's three blocks. Only the
		// 3 in column 1 is left.
		b = lay(s, 0, 0, BoardView.COLUMN, 0, 1, 1, 0, 2, 2, 1, 0, 3);
		assertTrue("a special block fires alone", b.trySelect());
		assertEquals(4, b.lastMoveScore);
		assertEquals(1, b.blocksLeft);
		// The row block clears row 1 at columns 0, 1 and 3. The 5 below it stays and closes up
		// into column 0.
		b = lay(s, 1, 1, BoardView.ROW, 0, 1, 1, 3, 1, 2, 1, 0, 5);
		assertTrue(b.trySelect());
		assertEquals(1, b.blocksLeft);
		assertEquals(5, b.cells[0][0]);
		// The bomb replaces the 3 at (1,1). Firing it removes itself, (0,0) and (2,2), and leaves
		// (1,3) and (3,3), so two blocks remain.
		b = lay(s, 1, 1, 3, 0, 0, 1, 2, 2, 2, 3, 3, 4, 1, 3, 5);
		assertTrue(b.useBomb());
		assertEquals(BoardView.BOMB, b.cells[1][1]);
		assertFalse("a special takes no bomb", b.useBomb());
		assertTrue(b.trySelect());
		assertEquals(2, b.blocksLeft);
		b.cursorX = 9;
		assertFalse("an empty cell takes no bomb", b.useBomb());
	}

	@Test
	public void leftoversAreRemovedOneAtATimeOrAllAtOnce() {
		PlayState s = game(1);
		// removeLeftover takes the block at (3,0) and leaves column 0 as it was. removeRemaining
		// then returns the two blocks still left.
		BoardView b = lay(s, 0, 0, 1, 0, 1, 2, 3, 0, 1);
		assertTrue(b.removeLeftover());
		assertEquals(0, b.cells[3][0]);
		assertEquals(2, b.cells[0][1]);
		assertEquals(2, b.removeRemaining(true));
		assertEquals(0, b.blocksLeft);
		assertFalse(b.removeLeftover());
		assertTrue(s.hasEffects());
	}

	@Test
	public void theNextTimedLevelDropsTheEarnedSpecialBlocks() {
		PlayState s = game(0);
		s.level = 1;
		// The arguments 1, 2 and 3 come back as one wild, two row blocks and three column blocks
		// among the new cells. found has 11 slots, so every cell value indexes it.
		s.board.nextTimedLevel(1, 2, 3);
		int[] found = new int[11];
		for (byte[] column : s.board.cells) {
			for (byte cell : column) {
				found[cell]++;
			}
		}
		assertEquals(1, found[BoardView.WILD]);
		assertEquals(2, found[BoardView.ROW]);
		assertEquals(3, found[BoardView.COLUMN]);
		assertTrue(s.dropArmed);
		assertTrue(s.board.isFalling());
		assertEquals(2, s.board.multiplier);
	}

	@Test
	public void barProgressTurnsIntoCountsAndBombsComeEveryTenThousandPoints() {
		PlayState s = game(0);
		// Bar points for the second and third bars become counts: 1000 gives a count of 1 with
		// width 6 left over, and 4500 gives a count of 5.
		s.addBarCounts(1000, 0, 4500);
		assertEquals(1, s.count2);
		assertEquals(6, s.barWidth2);
		assertEquals(5, s.count3);
		PlayState m = game(1);
		m.score = 25000;
		// At 25000 the next award point moves to 30000. With 9 bombs held, 40000 still reports an
		// award, but the count stays at 9.
		assertTrue(m.awardBombs());
		assertEquals(5, m.bombCount);
		assertEquals(30000, m.bonusStep);
		m.bombCount = 9;
		m.score = 40000;
		assertTrue(m.awardBombs());
		assertEquals(9, m.bombCount);
	}

	@Test
	public void aSavedGameLoadsWithTheSameStateAndBoard() {
		for (int mode = 0; mode < 2; mode++) {
			PlayState s = game(mode);
			s.board.startLevel(3);
			s.level = 3;
			s.score = 4321;
			s.timeLeft = 65000;
			s.movesLeft = 17;
			s.bombCount = 2;
			s.board.cursorX = 4;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The loaded state keeps only the limit its mode uses: mode 0 keeps 65000 ms and reads
			// 30 moves, and mode 1 keeps 17 moves and reads 120000 ms.
			s.save(new DataOutputStream(bytes), (byte) mode, false);
			PlayState t = game(mode);
			t.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (byte) mode);
			// The multiplier is read after layout() runs on the loaded board, and level 3 gives 4.
			t.board.layout();
			assertEquals(3, t.level);
			assertEquals(4321, t.score);
			assertEquals(mode == 0 ? 65000 : 120000, t.timeLeft);
			assertEquals(mode == 1 ? 17 : 30, t.movesLeft);
			assertEquals(4, t.board.cursorX);
			assertEquals(4, t.board.multiplier);
			assertArrayEquals(s.board.cells, t.board.cells);
		}
	}

	@Test
	public void aNewScoreRanksAboveAnEqualOneAndTheTablesAreSaved() {
		BlockGameCanvas canvas = canvas();
		canvas.resetHighScores();
		// Mode 1 writes into the moves table only. The equal 50000 already at rank 2 is pushed to
		// rank 3, and the standard table is untouched.
		canvas.gameSession.mode = 1;
		canvas.gameSession.score = 50000;
		canvas.gameSession.level = 7;
		canvas.addHighScore("NEW");
		assertEquals("NEW", canvas.movesTopNames[2]);
		assertEquals(7, canvas.movesTopLines[2]);
		assertEquals("TITAN", canvas.movesTopNames[3]);
		assertEquals("VEGA", canvas.movesTopNames[4]);
		assertEquals("ROOK", canvas.topNames[0]);
		BlockGameCanvas again = canvas();
		assertEquals("NEW", again.movesTopNames[2]);
		assertEquals(25000, again.movesTopScores[4]);
	}

	@Test
	public void finishedGamesCountIntoTheirModeAndTheSettingsAreSaved() {
		BlockGameCanvas canvas = canvas();
		canvas.resetGameStats();
		canvas.gameSession.mode = 1;
		canvas.gameSession.score = 700;
		// Ending a mode 1 game shows screen 25 and counts into the moves statistics only. The
		// other mode's game count stays 0.
		canvas.endGame();
		assertEquals(25, canvas.screenStack[canvas.screenDepth]);
		assertEquals(1, canvas.movesGamesPlayed);
		assertEquals(700, canvas.movesTotalPoints);
		assertEquals(0, canvas.gamesPlayed);
		canvas.languageIndex = 4;
		canvas.tutorialsOn = false;
		canvas.saveSettings();
		BlockGameCanvas again = canvas();
		assertEquals(4, again.languageIndex);
		assertFalse(again.tutorialsOn);
		assertEquals(700, again.movesTotalPoints);
		// Language index 4 groups thousands with dots, and index 1 with commas.
		assertEquals("1.005.007", again.formatThousands(1005007));
		again.languageIndex = 1;
		assertEquals("1,005,007", again.formatThousands(1005007));
	}

	@Test
	public void theSystemLocalePicksTheLanguage() {
		BlockGameCanvas canvas = canvas();
		String[] locales = { "en", "fr-fr", "it", "de", "es-es" };
		// Matching goes by the language part: de-DE finds de at 3, fr finds fr-fr at 1, and pt-BR
		// matches nothing, giving -1.
		System.setProperty("microedition.locale", "de-DE");
		assertEquals(3, canvas.chooseLocale(locales.clone()));
		System.setProperty("microedition.locale", "fr");
		assertEquals(1, canvas.chooseLocale(locales.clone()));
		System.setProperty("microedition.locale", "pt-BR");
		assertEquals(-1, canvas.chooseLocale(locales.clone()));
		System.clearProperty("microedition.locale");
	}

	@Test
	public void theJadForcesTheLocaleAndNamesTheKnownProducts() {
		// This JAD forces language 2 and names two products with categories 1 and 3.
		Phone.start("src/test/resources/forced.jad", false);
		Phone.waitFor("the main menu", () -> Phone.screen() == 1 && Phone.canvas.menuItemCount > 0, 10000);
		assertEquals(2, Phone.canvas.languageIndex);
		assertEquals("JOUER", Phone.canvas.menuLabels[0]);
		assertEquals(1, Phone.canvas.moreGamesMode);
		assertArrayEquals(new String[] { "SIM", "LOG" }, Phone.canvas.productNames);
		assertArrayEquals(new int[] { 1, 3 }, Phone.canvas.productCategories);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(5, Phone.screen());
		// SIM has no art: its page is drawn without a picture
		Phone.frozen(() -> Phone.canvas.paint(Image.createImage(320, 240).getGraphics()));
		// Returns to the setup phone() made: the device started and no loop running.
		phone();
	}

	@Test
	public void soundIsRequestedOnlyWhenSoundIsOnAndNotTwiceWithinTwoSeconds() {
		BlockGameCanvas canvas = canvas();
		// Resets the player's static state so that an earlier request cannot block the first one
		// here.
		SoundPlayer.lastPlayTime = -1;
		SoundPlayer.currentIndex = -1;
		canvas.playSound(5);
		assertEquals(-1, SoundPlayer.currentIndex);
		canvas.soundEnabled = true;
		canvas.playSound(5);
		assertEquals(5, SoundPlayer.currentIndex);
		// A second request right after the first is dropped, so index 5 stays.
		canvas.playSound(6);
		assertEquals(5, SoundPlayer.currentIndex);
	}

	@Test
	public void nameEntryCommitsOnAnotherKeyAndDeleteTakesBackTheLastLetter() {
		MultiTapInput input = new MultiTapInput(105, 25);
		input.setEnabled(true);
		// The repeated a gives one letter, and b commits it, giving AB.
		type(input, 'a', 'a', 'b');
		assertEquals("AB", input.getText());
		input.reset();
		type(input, 'c', 'd');
		input.backspace();
		type(input, 'e');
		assertEquals("CE", input.getText());
		input.reset();
		// Eleven different keys, but only nine letters are kept.
		type(input, 'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', 'a');
		assertEquals("QWERTYUIO", input.getText());
	}

	static void type(MultiTapInput input, char... keys) {
		for (char key : keys) {
			// Sets the canvas's static last key code to the same key before each press.
			BlockGameCanvas.lastKeyCode = key;
			input.keyPressed(key);
		}
	}
}
