/*
 * Drives the game through Phone, one menu job per test: each test starts a MIDlet in the headless
 * device, presses keys, and checks the screen stack and the canvas fields that the keys changed.
 * Seven of the nine tests begin from home(), a fresh record store on the English main menu. Two
 * restart with the record store kept, to check what was saved. Screen numbers are read off the
 * screen stack: 1 is the main menu, 53 the language choice and 11 the options.
 */
package com.ea.blockd;

import static com.ea.blockd.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The jobs of the start, the menus and the screens around the game, one test each. */
public class MenuJobsTest {
	/**
	 * Stops the last MIDlet so that no game thread outlives the class's tests.
	 */
	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void startShowsLogoThenTitleThenLanguageChoiceThenMainMenu() {
		start();
		// The logo and the title differ only in the second index of action slot 2 (1, then 2). The
		// wait also holds until the splash picture is loaded.
		waitFor("the logo", () -> BlockGameCanvas.hasSlot(canvas.actionSlots, 2, 1) && canvas.splashImage != null, 3000);
		assertTrue(BlockGameCanvas.hasSlot(canvas.screenLayers, 4, 0));
		waitFor("the title", () -> BlockGameCanvas.hasSlot(canvas.actionSlots, 2, 2) && canvas.splashImage != null, 5000);
		waitFor("the language choice", () -> screen() == 53, 5000);
		// Five languages are offered, with no left soft key action (-1) on this screen.
		assertEquals(5, canvas.menuItemCount);
		assertEquals(-1, canvas.leftSoftKeyAction);
		// SELECT on the first entry takes English, as the PLAY label shows.
		press(SELECT);
		assertEquals(1, screen());
		assertEquals("PLAY", canvas.menuLabels[0]);
	}

	@Test
	public void languageChosenAtFirstStartAndInOptionsChangesTheTextsAndIsSaved() {
		start();
		waitFor("the language choice", () -> screen() == 53, 10000);
		// Three DOWNs go from the first entry to the fourth, which gives the German texts.
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(1, screen());
		assertEquals("SPIELEN", canvas.menuLabels[0]);
		// DOWN, SELECT opens the options. From their first entry, UP wraps to the last, the
		// language choice, which opens on the current language, index 3.
		press(DOWN, SELECT, UP, SELECT);
		assertEquals(53, screen());
		assertEquals(3, canvas.selectedMenuItem);
		// UP, SELECT picks index 2 and goes back to the options, now in Italian.
		press(UP, SELECT);
		assertEquals(11, screen());
		assertEquals("AZZERA PUNTEGGI", canvas.menuLabels[0]);
		// Restarts with the record store kept, so the Italian label can only come from the saved
		// settings.
		start("blockd.jad", true);
		waitFor("the main menu", () -> screen() == 1 && canvas.menuItemCount > 0, 10000);
		assertEquals("GIOCA", canvas.menuLabels[0]);
	}

	@Test
	public void scoreTablesSwitchWithUpAndDown() {
		home();
		// The fourth main menu entry opens the score tables, screen 45.
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(45, screen());
		assertTrue(BlockGameCanvas.hasSlot(canvas.screenLayers, 11, 0));
		// DOWN moves layer 11 from table 0 to table 1, and layer 13 moves from 17 to 18 with it.
		press(DOWN);
		assertTrue(BlockGameCanvas.hasSlot(canvas.screenLayers, 11, 1));
		assertTrue(BlockGameCanvas.hasSlot(canvas.screenLayers, 13, 18));
		press(UP);
		assertTrue(BlockGameCanvas.hasSlot(canvas.screenLayers, 11, 0));
		assertTrue(BlockGameCanvas.hasSlot(canvas.screenLayers, 13, 17));
		press(SOFT_RIGHT);
		assertEquals(1, screen());
	}

	@Test
	public void optionsToggleAndResetScoresAfterConfirming() {
		home();
		press(DOWN, SELECT);
		assertEquals(11, screen());
		// The second options entry toggles sound, and its label is rebuilt at once.
		press(DOWN, SELECT);
		assertFalse(canvas.soundEnabled);
		assertEquals("SOUND: OFF", canvas.menuLabels[1]);
		press(DOWN, SELECT);
		assertFalse(canvas.vibrationEnabled);
		press(DOWN, SELECT);
		assertFalse(canvas.tutorialsOn);
		// Cleared first, so the next assert proves that turning tutorials back on sets the flag.
		PlayState.timedTutorialPending = false;
		press(SELECT);
		assertTrue(canvas.tutorialsOn);
		assertTrue(PlayState.timedTutorialPending);
		// Changed by hand so that the reset is visible in both the table and the counter.
		canvas.topNames[0] = "ZED";
		canvas.gamesPlayed = 4;
		// Three UPs go from the tutorials entry back to the reset entry. It asks first (screen
		// 18), and SOFT_LEFT confirms.
		press(UP, UP, UP, SELECT);
		assertEquals(18, screen());
		press(SOFT_LEFT);
		assertEquals(11, screen());
		assertEquals("ROOK", canvas.topNames[0]);
		assertEquals(0, canvas.gamesPlayed);
	}

	@Test
	public void helpPagesScrollAndShowArrowsWhileThereIsMore() {
		home();
		// The third main menu entry opens the help list, and SELECT opens its first page, screen
		// 36.
		press(DOWN, DOWN, SELECT, SELECT);
		assertEquals(36, screen());
		assertFalse(canvas.showUpArrow);
		assertTrue(canvas.showDownArrow);
		// Checks that a letter key stops scrolling once it is released: the offset must not change
		// in the next 600 ms.
		press('b');
		int offset = canvas.scrollOffset;
		GameUtil.sleep(600);
		assertEquals("a released letter key scrolls no more", offset, canvas.scrollOffset);
		// At most 80 presses. The loop ends as soon as the down arrow goes away.
		for (int i = 0; i < 80 && canvas.showDownArrow; i++) {
			press(DOWN);
		}
		assertFalse(canvas.showDownArrow);
		assertTrue(canvas.showUpArrow);
		assertEquals(canvas.timedHelpScrollLimit, canvas.scrollOffset);
		press(UP);
		// UP raises the offset by 12, so scrolling down lowers the offset toward the limit.
		assertEquals(canvas.timedHelpScrollLimit + 12, canvas.scrollOffset);
		// Goes back to the help list, and the next entry opens page 37 at offset 51, again with
		// more text below.
		press(SOFT_RIGHT, DOWN, SELECT);
		assertEquals(37, screen());
		assertEquals(51, canvas.scrollOffset);
		assertTrue(canvas.showDownArrow);
	}

	@Test
	public void aboutShowsTheJadVersionAndScrolls() {
		home();
		// UP from the first entry wraps to the last main menu entry, the about screen 23.
		press(UP, SELECT);
		assertEquals(23, screen());
		assertTrue(String.join(" ", canvas.versionLines).contains("VERSION 1.0.0"));
		press(DOWN);
		assertEquals(39, canvas.scrollOffset);
		assertTrue(canvas.showUpArrow);
	}

	@Test
	public void moreGamesCycleProductsAndBuyHandsTheLinkToThePlatform() {
		List<String> messages = new ArrayList<String>();
		// Collects the texts the emulator reports, where the buy link handed to the platform shows
		// up.
		Message.addListener((level, title, text, t) -> messages.add(text));
		home();
		press(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(5, screen());
		assertEquals(2, canvas.productCount);
		assertEquals("BUY NOW", canvas.menuLabels[0]);
		// With two products, RIGHT steps to the second, whose page has one entry, and a second
		// RIGHT wraps back to product 0.
		press(RIGHT);
		assertEquals("LOG", canvas.productNames[canvas.selectedProduct]);
		assertEquals(1, canvas.menuItemCount);
		press(RIGHT);
		assertEquals(0, canvas.selectedProduct);
		// BUY NOW asks first (screen 51). Confirming ends the MIDlet and passes the link on.
		press(SELECT);
		assertEquals(51, screen());
		press(SELECT);
		waitFor("the game to end", () -> !running(), 5000);
		waitFor("the link", () -> messages.toString().contains("http://localhost:8080/buy/tet"), 3000);
	}

	@Test
	public void exitAsksThenStopsSoundAndEndsTheMidlet() {
		home();
		// SOFT_RIGHT on the main menu asks before exiting (screen 10), and SOFT_LEFT confirms.
		press(SOFT_RIGHT);
		assertEquals(10, screen());
		press(SOFT_LEFT);
		waitFor("the game to end", () -> !running(), 5000);
		// The sound player's static state is cleared, so a later start can play the theme again.
		assertNull(SoundPlayer.midiPlayer);
		assertEquals(-1, SoundPlayer.currentIndex);
		assertFalse("the theme can be requested again", SoundPlayer.musicActive);
	}

	@Test
	public void settingsScoresAndSavedGamesSurviveARestart() {
		home();
		press(DOWN, SELECT, DOWN, SELECT);
		// Written straight into the table, so finding it after the restart shows it was saved.
		canvas.topNames[4] = "KEPT";
		press(SOFT_RIGHT);
		play(0);
		press(SOFT_LEFT);
		assertEquals(26, screen());
		// Chooses in the in-game menu (screen 26) and returns to the main menu before the restart.
		press(UP, SELECT, SOFT_LEFT);
		assertEquals(1, screen());
		start("blockd.jad", true);
		waitFor("the main menu", () -> screen() == 1 && canvas.menuItemCount > 0, 10000);
		assertFalse(canvas.soundEnabled);
		assertEquals("KEPT", canvas.topNames[4]);
		// After the restart, PLAY then SELECT leads to screen 44, the check this test makes for
		// the saved game.
		press(SELECT, SELECT);
		assertEquals(44, screen());
	}
}
