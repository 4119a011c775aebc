package com.ea.blockd;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resource loading and text layout shared by the canvas and the game screen.
 */
final class GameUtil {
	/**
	 * Opens a resource from the jar's root. A missing resource gives a stream that fails on the
	 * first read.
	 */
	static final DataInputStream openStream(String name) {
		return new DataInputStream(GameUtil.class.getResourceAsStream("/" + name));
	}

	static final String getAppProperty(String key) {
		return MIDletBasic.instance.getAppProperty(key);
	}

	/**
	 * Loads name + ".png" from the jar's root, or returns null when it cannot.
	 */
	static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			System.out.println("missing image " + name);
			return null;
		}
	}

	/**
	 * Breaks text at spaces (and at line feeds) into lines no wider than width as the font
	 * measures them, and groups the lines into pages of at most linesPerPage. A word wider than
	 * width stands alone on its line. There is always at least one page.
	 */
	static final String[][] wrapText(String text, int width, int linesPerPage, BitmapFont font) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			int wordStart = start;
			while (wordStart < end) {
				int wordEnd = text.indexOf(' ', wordStart);
				if (wordEnd < 0 || wordEnd > end) {
					wordEnd = end;
				}
				String word = text.substring(wordStart, wordEnd);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					lines.addElement(line);
					joined = word;
				}
				line = joined;
				wordStart = wordEnd + 1;
			}
			if (line.length() > 0) {
				lines.addElement(line);
			}
			start = end + 1;
		}
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		int pageCount = lines.size() == 0 ? 1 : (lines.size() + linesPerPage - 1) / linesPerPage;
		String[][] pages = new String[pageCount][];
		for (int p = 0; p < pageCount; p++) {
			int count = Math.min(linesPerPage, lines.size() - p * linesPerPage);
			pages[p] = new String[count];
			for (int i = 0; i < count; i++) {
				pages[p][i] = (String) lines.elementAt(p * linesPerPage + i);
			}
		}
		return pages;
	}

	static final void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
