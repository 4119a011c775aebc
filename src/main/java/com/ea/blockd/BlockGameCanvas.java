/*
 * Runs the front end of a two-mode game on a 320x240 canvas, from splash screens and menus to
 * play, results, high scores and optional product pages. A loop in run repaints, waits for paint
 * to finish, then runs the action slots. Each screen is built by changeScreen(1, id), which fills
 * screenLayers with packed (layer, param) slots that paint draws through drawLayer. It also fills
 * actionSlots with packed (command, param) slots that handleCommand runs every frame. Key events
 * are mapped and queued in a four-entry ring, which the menu, game or score handler drains.
 * Settings, two saved games and two high score tables live in four records of one record store.
 */
package com.ea.blockd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run loops until stopRequested and then exits the MIDlet, and it busy-waits for paint to clear
 * the painting flag, so it has to run on a thread other than the one that calls paint and
 * keyPressed.
 */
public final class BlockGameCanvas extends GameCanvas implements Runnable {
   /**
    * Shared with the game: layer 6 paints it and action 24 feeds it keys and updates it.
    */
   PlayState gameSession;
   MultiTapInput nameInput;
   SoundPlayer soundPlayer;
   /**
    * Ends the run loop, after which run calls MIDletBasic.exit.
    */
   boolean stopRequested;
   /**
    * Twelve packed slots that drawLayers paints in index order, so slots added later draw over
    * earlier ones; 0 marks a free slot.
    */
   public int[] screenLayers;
   /**
    * Four packed (command, param) slots that processActionSlots hands to handleCommand once per
    * frame, after the repaint.
    */
   public int[] actionSlots;
   /**
    * Set whenever the slot arrays are cleared and rebuilt, so a loop still walking the old
    * contents stops at once.
    */
   public boolean stopDrawing;
   /**
    * This and the next two hold the lowest scrollOffset of the about, moves help and timed help
    * pages; drawLayer 12 recomputes the matching one each time that page is painted.
    */
   int aboutScrollLimit;
   int movesHelpScrollLimit;
   int timedHelpScrollLimit;
   /**
    * run idles while this or hidden is true, and command 24 skips game updates.
    */
   boolean suspended;
   boolean hidden;
   /**
    * Makes run stop sound, clear input and wait until the canvas is visible, then open the pause
    * menu if a game was running.
    */
   boolean reloadRequested;
   /**
    * Handshake between run and paint: run sets it before repaint and waits until paint clears it.
    */
   boolean painting;
   /**
    * While true, select does nothing and up and down don't move the highlighted item, though
    * scroll commands are still sent.
    */
   boolean inputLocked;
   /**
    * True when the score table is shown after a game, which hides its up and down arrows.
    */
   boolean noPreviousScreen;
   boolean soundEnabled;
   boolean vibrationEnabled;
   boolean tutorialsOn;
   /**
    * 1 to 5 choose the strings file; 0 means no language was chosen yet, which sends the first
    * start to locale detection.
    */
   int languageIndex;
   int totalPoints;
   int gamesPlayed;
   int bestScore;
   int bestStreak;
   int movesTotalPoints;
   int movesGamesPlayed;
   int movesBestScore;
   int bestTimedLevel;
   int bestPuzzleLevel;
   int bestTimedMove;
   int bestPuzzleMove;
   /**
    * Set when the game record of that mode holds more than the 4-byte empty marker.
    */
   boolean slot1Saved;
   boolean slot0Saved;
   /**
    * Mode picked on the play screen, kept while the continue or overwrite screens are shown;
    * startGame sets it back to -1.
    */
   byte selectedSlot;
   boolean showUpArrow;
   boolean showDownArrow;
   /**
    * Index into the parallel product arrays below; command 19 cycles it with wraparound.
    */
   int selectedProduct;
   int productCount;
   String[] buyUris;
   String[] categoryUris;
   String[] productNames;
   Image[] productImages;
   int[] productCategories;
   /**
    * 0 hides the more games item; initMoreGames sets 1 to 3, and the product pages also test for
    * 4.
    */
   int moreGamesMode;
   Image menuBackground;
   Image bottomBar;
   Image topBar;
   Image tutorialBackground;
   Image loadBar;
   Image boardBackground;
   Image loadBackground;
   Image entryBackground;
   /**
    * Raised once per handled action; run calls System.gc whenever it is a multiple of 100.
    */
   int frameCount;
   /**
    * Time of the last auto-repeat of a held up or down key.
    */
   long lastRepeatTime;
   String[] timedHelpGoal;
   String[] timedHelpControls;
   String[] timedHelpScoring;
   String[] movesHelpGoal;
   String[] movesHelpControls;
   String[] movesHelpScoring;
   String[] versionLines;
   String[] linkNoticeLines;
   String[] noLinkLines;
   String[] infoLines;
   String[] listItems;
   String[] timedHintLines;
   String[] movesHintLines;
   public BitmapFont smallFont;
   public BitmapFont highlightFont;
   public BitmapFont tinyFont;
   public BitmapFont largeFont;
   FrameSprite itemBackground;
   FrameSprite arrowSprite;
   FrameSprite arrowSmallSprite;
   /**
    * Index 0 holds the label of leftSoftKeyAction and index 1 that of rightSoftKeyAction; null
    * draws nothing.
    */
   private String[] softKeyLabels;
   /**
    * Text table loaded by loadLanguage and addressed by fixed indices throughout this class.
    */
   public static String[] strings;
   Image splashImage;
   String[] topNames;
   int[] topScores;
   int[] topLines;
   String[] movesTopNames;
   int[] movesTopScores;
   int[] movesTopLines;
   /**
    * Y of the first line on the scroll pages; 51 is the top position and smaller values scroll the
    * text up.
    */
   int scrollOffset;
   /**
    * Time in ms after which the current splash step of command 2 may advance.
    */
   long transitionEndTime;
   /**
    * Packed soft key actions as command << 16 | param; -1 means the key does nothing.
    */
   int rightSoftKeyAction;
   int leftSoftKeyAction;
   /**
    * Screen ids indexed by screenDepth; back actions pop one entry and rebuild the screen now on
    * top.
    */
   int[] screenStack;
   int screenDepth;
   /**
    * Parallel arrays of eight entries: the label and the packed action of each menu row.
    */
   String[] menuLabels;
   int[] menuActions;
   int menuItemCount;
   public int selectedMenuItem;
   /**
    * Four-entry ring of mapped key codes; keyPressed writes at the tail, handlers read from the
    * head, and both indices wrap with & 3.
    */
   public int[] keyQueue;
   public int keyQueueTail;
   public int keyQueueHead;
   /**
    * Index 0 is set while up is held and index 1 while down is held.
    */
   public boolean[] keyHeld;
   /**
    * Time of the last accepted -7 key, used to drop repeats within 500 ms.
    */
   public long lastRightKeyTime;
   /**
    * Raw code of the latest press, before mapping and the soft key swap.
    */
   public static int lastKeyCode = 0;

   // Each slot packs an id in the high 16 bits and a parameter in the low 16 bits; 0 marks a free slot.
   public static final void clearSlots(int[] slots) {
      for(int i = 0; i < slots.length; ++i) {
         slots[i] = 0;
      }

   }

   /**
    * Stores the pair in the first free slot; when every slot is taken the pair is dropped without
    * notice. Example: id 13 with param -93 packs to 0x000DFFA3, and readers get -93 back by
    * casting the low half to short.
    */
   public static final void addSlot(int[] slots, int id, int param) {
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] == 0) {
            slots[i] = id << 16 | param & 0xffff;
            return;
         }
      }

   }

   /**
    * Frees only the first slot whose high half equals id, whatever its parameter, and reports
    * whether one was found.
    */
   public static final boolean removeSlot(int[] slots, int id) {
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] != 0 && slots[i] >> 16 == id) {
            slots[i] = 0;
            return true;
         }
      }

      return false;
   }

   // Replaces the parameter of the first slot with the given id and returns the old parameter.
   public static final int replaceSlot(int[] slots, int id, int param) {
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] != 0 && slots[i] >> 16 == id) {
            short oldParam = (short)(slots[i] & 0xffff);
            slots[i] = id << 16 | param & 0xffff;
            return oldParam;
         }
      }

      return 0;
   }

   /**
    * Compares whole packed ints, so both id and parameter must match; run and saveOnExit use (24,
    * 0) to tell whether a game is running.
    */
   public static final boolean hasSlot(int[] slots, int id, int param) {
      int packed = id << 16 | param & 0xffff;

      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] == packed) {
            return true;
         }
      }

      return false;
   }

   /**
    * Called from paint; stopDrawing is cleared first so a true value left by the action pass
    * doesn't end drawing before the first layer.
    */
   final void drawLayers(Graphics graphics) {
      this.stopDrawing = false;

      for(int i = 0; i < this.screenLayers.length; ++i) {
         if(this.screenLayers[i] != 0) {
            this.drawLayer(graphics, this.screenLayers[i] >> 16, (short)(this.screenLayers[i] & 0xffff));
         }

         if(this.stopDrawing) {
            return;
         }
      }

   }

   /**
    * A command that rebuilds the slot arrays sets stopDrawing, so the loop ends right there: slots
    * of the old screen aren't run and the new screen's actions wait for the next frame.
    */
   final void processActionSlots() {
      this.stopDrawing = false;

      for(int i = 0; i < this.actionSlots.length; ++i) {
         if(this.actionSlots[i] != 0) {
            this.handleCommand(this.actionSlots[i] >> 16, (short)(this.actionSlots[i] & 0xffff));
            if(this.stopDrawing) {
               return;
            }
         }
      }

   }

   /**
    * Packs a command and parameter the same way the slot arrays do, for soft key and menu actions
    * that changeScreen later unpacks with >> 16 and a short cast.
    */
   final int packAction(int command, int param) {
      return command << 16 | param & 0xffff;
   }

   /**
    * Loads the text table for a language index, then rewraps every long text used by the help,
    * about and link screens, because their line breaks depend on the new words. Indices 2 to 5
    * select their own files and any other value falls back to the default prefix.
    */
   final void loadLanguage(int language) {
      String prefix;
      switch(language) {
      case 2:
         prefix = "frn";
         break;
      case 3:
         prefix = "itl";
         break;
      case 4:
         prefix = "ger";
         break;
      case 5:
         prefix = "spn";
         break;
      default:
         prefix = "eng";
         break;
      }

      // The file starts with a short count followed by that many UTF strings; read errors are
      // caught here and not reported.
      try {
         DataInputStream stream = GameUtil.openStream((new StringBuffer()).append(prefix).append(".bin").toString());
         short count = stream.readShort();
         strings = new String[count];

         for(int i = 0; i < count; ++i) {
            strings[i] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
         ;
      }

      String version = GameUtil.getAppProperty("MIDlet-Version");
      // All these texts are wrapped at width 306 with highlightFont, and only the first element of
      // wrapText's result, the array of lines, is kept.
      this.timedHelpGoal = GameUtil.wrapText(strings[75], 306, 100, this.highlightFont)[0];
      this.timedHelpControls = GameUtil.wrapText(strings[76], 306, 100, this.highlightFont)[0];
      this.timedHelpScoring = GameUtil.wrapText(strings[77], 306, 100, this.highlightFont)[0];
      this.movesHelpGoal = GameUtil.wrapText(strings[78], 306, 100, this.highlightFont)[0];
      this.movesHelpControls = GameUtil.wrapText(strings[79], 306, 100, this.highlightFont)[0];
      this.movesHelpScoring = GameUtil.wrapText(strings[80], 306, 100, this.highlightFont)[0];
      this.timedHintLines = GameUtil.wrapText(strings[112], 306, 100, this.highlightFont)[0];
      this.movesHintLines = GameUtil.wrapText(strings[111], 306, 100, this.highlightFont)[0];
      // '@' in the text is replaced by the MIDlet version
      String template = strings[110];
      int at = template.indexOf('@');
      String versionText;
      if(at >= 0) {
         versionText = (new StringBuffer()).append(template.substring(0, at)).append(version).append(template.substring(at + 1)).toString();
      } else {
         versionText = template;
      }

      this.versionLines = GameUtil.wrapText(versionText, 306, 100, this.highlightFont)[0];
      // These lines are wrapped with outline -1, the same setting drawLayer uses when drawing
      // them. The font is restored afterwards so other text keeps its outline.
      int savedColor = this.highlightFont.outlineColor;
      this.highlightFont.outlineColor = -1;
      this.linkNoticeLines = GameUtil.wrapText(strings[108], 306, 100, this.highlightFont)[0];
      this.noLinkLines = GameUtil.wrapText(strings[109], 306, 100, this.highlightFont)[0];
      this.highlightFont.outlineColor = savedColor;
      savedColor = this.tinyFont.outlineColor;
      this.tinyFont.outlineColor = -1;
      // The info text is wrapped at 313 pixels with tinyFont, the font and outline drawLayer 15
      // uses for it.
      this.infoLines = GameUtil.wrapText(strings[107], 313, 100, this.tinyFont)[0];
      this.tinyFont.outlineColor = savedColor;
   }

   /**
    * Sets both labels and the packed actions the soft keys fire.
    */
   private void setSoftKeys(String leftLabel, int leftAction, String rightLabel, int rightAction) {
      this.setSoftKeyLabels(leftLabel, rightLabel);
      this.leftSoftKeyAction = leftAction;
      this.rightSoftKeyAction = rightAction;
   }

   public final void setRightSoftKeyLabel(String label) {
      this.softKeyLabels[1] = label;
   }

   public final void setLeftSoftKeyLabel(String label) {
      this.softKeyLabels[0] = label;
   }

   /**
    * See drawSoftKeys for which side of the screen each label appears on.
    */
   public final void setSoftKeyLabels(String leftLabel, String rightLabel) {
      this.setRightSoftKeyLabel(rightLabel);
      this.setLeftSoftKeyLabel(leftLabel);
   }

   /**
    * Inserts a separator every three digits and pads inner groups to three digits. Example with
    * languageIndex 1: 1234567 takes 567, then 234, leaving 1, giving 1,234,567; 1005 pads the
    * group 5 to 005 and gives 1,005. Values under 1000, negatives included, come back unchanged.
    */
   final String formatThousands(int value) {
      // the separator depends on the selected language
      String separator = ", ...".substring(this.languageIndex - 1, this.languageIndex);
      String suffix = "";

      for(; value >= 1000; value /= 1000) {
         String group = String.valueOf(value % 1000);
         if(group.length() < 3) {
            group = (new StringBuffer()).append("000".substring(group.length())).append(group).toString();
         }

         suffix = (new StringBuffer()).append(separator).append(group).append(suffix).toString();
      }

      return (new StringBuffer()).append(String.valueOf(value)).append(suffix).toString();
   }

   /**
    * Fills both tables with five fixed entries in descending score order, the order addHighScore
    * and the results screen rely on.
    */
   final void resetHighScores() {
      this.topNames[0] = "ROOK";
      this.topNames[1] = "PIXEL";
      this.topNames[2] = "COMET";
      this.topNames[3] = "NOVA";
      this.topNames[4] = "ZEPHYR";
      this.topScores[0] = 200000;
      this.topScores[1] = 100000;
      this.topScores[2] = 50000;
      this.topScores[3] = 25000;
      this.topScores[4] = 5000;
      this.topLines[0] = 20;
      this.topLines[1] = 15;
      this.topLines[2] = 10;
      this.topLines[3] = 5;
      this.topLines[4] = 2;
      this.movesTopNames[0] = "ORBIT";
      this.movesTopNames[1] = "QUARK";
      this.movesTopNames[2] = "TITAN";
      this.movesTopNames[3] = "VEGA";
      this.movesTopNames[4] = "ECHO";
      this.movesTopScores[0] = 150000;
      this.movesTopScores[1] = 100000;
      this.movesTopScores[2] = 50000;
      this.movesTopScores[3] = 25000;
      this.movesTopScores[4] = 5000;
      this.movesTopLines[0] = 16;
      this.movesTopLines[1] = 12;
      this.movesTopLines[2] = 10;
      this.movesTopLines[3] = 6;
      this.movesTopLines[4] = 2;
   }

   /**
    * Inserts the session's score and level into the table of its mode and saves both tables. The
    * rank is the first entry whose score is at or below the new one, so a tie goes above the older
    * entry; lower entries shift down one and the fifth drops off. Example: the defaults 200000,
    * 100000, 50000, 25000, 5000 and a score of 60000 give rank 2, moving 50000 and 25000 to ranks
    * 3 and 4.
    */
   final void addHighScore(String name) {
      if(this.gameSession.getMode() == 0) {
         int rank = -1;

         for(int i = 0; i < 5; ++i) {
            if(this.topScores[i] <= this.gameSession.score) {
               rank = i;
               break;
            }
         }

         // With no entry at or below the score the table stays as it is, yet both tables are still
         // saved below.
         if(rank != -1) {
            int i = 5;

            // Copies from the bottom up so each entry is moved before it is overwritten.
            while(--i > rank) {
               this.topScores[i] = this.topScores[i - 1];
               this.topLines[i] = this.topLines[i - 1];
               this.topNames[i] = this.topNames[i - 1];
            }

            this.topScores[rank] = this.gameSession.score;
            this.topLines[rank] = this.gameSession.level;
            this.topNames[rank] = name;
         }
      } else {
         int rank = -1;

         for(int i = 0; i < 5; ++i) {
            if(this.movesTopScores[i] <= this.gameSession.score) {
               rank = i;
               break;
            }
         }

         if(rank != -1) {
            int i = 5;

            while(--i > rank) {
               this.movesTopScores[i] = this.movesTopScores[i - 1];
               this.movesTopLines[i] = this.movesTopLines[i - 1];
               this.movesTopNames[i] = this.movesTopNames[i - 1];
            }

            this.movesTopScores[rank] = this.gameSession.score;
            this.movesTopLines[rank] = this.gameSession.level;
            this.movesTopNames[rank] = name;
         }
      }

      this.saveHighScores();
   }

   final void loadHighScores() {
      // This reads record 4: five timed entries, then five moves entries. Each entry is an int
      // score, an int lines value and a UTF name. saveHighScores writes the same order.
      ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord("bb_save_game5", 4));
      DataInputStream stream = new DataInputStream(bytes);

      try {
         for(int i = 0; i < 5; ++i) {
            this.topScores[i] = stream.readInt();
            this.topLines[i] = stream.readInt();
            this.topNames[i] = stream.readUTF();
         }

         for(int i = 0; i < 5; ++i) {
            this.movesTopScores[i] = stream.readInt();
            this.movesTopLines[i] = stream.readInt();
            this.movesTopNames[i] = stream.readUTF();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Writes the layout loadHighScores reads into record 4; errors are caught and not reported.
    */
   final void saveHighScores() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      try {
         for(int i = 0; i < 5; ++i) {
            stream.writeInt(this.topScores[i]);
            stream.writeInt(this.topLines[i]);
            stream.writeUTF(this.topNames[i]);
         }

         for(int i = 0; i < 5; ++i) {
            stream.writeInt(this.movesTopScores[i]);
            stream.writeInt(this.movesTopLines[i]);
            stream.writeUTF(this.movesTopNames[i]);
         }

         writeRecord("bb_save_game5", bytes.toByteArray(), 4);
      } catch (Exception e) {
         ;
      }

   }

   public final void drawNineSlice(Graphics graphics, Image image, int x, int y, int width, int height, int left, int right, int top, int bottom) {
      // The four margins split the image into a 3x3 grid; corners are drawn once, and edges and
      // centre are tiled. Each piece is drawn by clipping to the target cell and drawing the whole
      // image offset so the wanted source part lands in the clip.
      int midWidth = image.getWidth() - (left + right);
      int midHeight = image.getHeight() - (top + bottom);
      int midSrcX = left;
      int rightSrcX = left + midWidth;
      int midSrcY = top;
      int bottomSrcY = top + midHeight;
      int rightX = width - right;
      int bottomY = height - bottom;
      graphics.setClip(x, y, left, top);
      graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      // A middle size of zero or less would never advance the loop, so tiling is skipped in that
      // case.
      if(midWidth > 0) {
         for(int dx = left; dx < rightX; dx += midWidth) {
            graphics.setClip(x + dx, y, midWidth, top);
            graphics.drawImage(image, x + dx - midSrcX, y, Graphics.TOP | Graphics.LEFT);
         }
      }

      graphics.setClip(x + rightX, y, right, top);
      graphics.drawImage(image, x + rightX - rightSrcX, y, Graphics.TOP | Graphics.LEFT);
      if(midHeight > 0) {
         for(int dy = top; dy < bottomY; dy += midHeight) {
            graphics.setClip(x, y + dy, left, midHeight);
            graphics.drawImage(image, x, y + dy - midSrcY, Graphics.TOP | Graphics.LEFT);
            if(midWidth > 0) {
               for(int dx = left; dx < rightX; dx += midWidth) {
                  graphics.setClip(x + dx, y + dy, midWidth, midHeight);
                  graphics.drawImage(image, x + dx - midSrcX, y + dy - midSrcY, Graphics.TOP | Graphics.LEFT);
               }
            }

            graphics.setClip(x + rightX, y + dy, right, midHeight);
            graphics.drawImage(image, x + rightX - rightSrcX, y + dy - midSrcY, Graphics.TOP | Graphics.LEFT);
         }
      }

      // The top row is always drawn, while the bottom row is drawn only when a bottom margin is
      // given.
      if(bottom > 0) {
         graphics.setClip(x, y + bottomY, left, bottom);
         graphics.drawImage(image, x, y + bottomY - bottomSrcY, Graphics.TOP | Graphics.LEFT);
         if(midWidth > 0) {
            for(int dx = left; dx < rightX; dx += midWidth) {
               graphics.setClip(x + dx, y + bottomY, midWidth, bottom);
               graphics.drawImage(image, x + dx - midSrcX, y + bottomY - bottomSrcY, Graphics.TOP | Graphics.LEFT);
            }
         }

         graphics.setClip(x + rightX, y + bottomY, right, bottom);
         graphics.drawImage(image, x + rightX - rightSrcX, y + bottomY - bottomSrcY, Graphics.TOP | Graphics.LEFT);
      }

      // The clip is reset to the whole 320x240 screen rather than to the clip the caller had.
      graphics.setClip(0, 0, 320, 240);
   }

   /**
    * Index 0 is drawn right aligned to end at x 308 and index 1 starts at x 12; because keyPressed
    * swaps codes -6 and -7, the key reporting -7 fires leftSoftKeyAction, whose label sits at the
    * right edge.
    */
   public final void drawSoftKeys(Graphics graphics) {
      int rightX = 308 - (this.softKeyLabels[0] != null ? this.smallFont.stringWidth(this.softKeyLabels[0]) : 0);
      if(this.softKeyLabels[0] != null) {
         this.smallFont.drawString(graphics, this.softKeyLabels[0], rightX, 222);
      }

      if(this.softKeyLabels[1] != null) {
         this.smallFont.drawString(graphics, this.softKeyLabels[1], 12, 222);
      }

   }

   /**
    * Tiles menuBackground across the full width below the top bar with 44 pixel side caps and no
    * top or bottom margin; an image shorter than 120 pixels gets a target twice its height, so its
    * middle repeats once more. Both bars are drawn last, over the background.
    */
   public final void drawMenuBackground(Graphics graphics) {
      this.drawNineSlice(graphics, this.menuBackground, 0, this.topBar.getHeight(), 320, this.menuBackground.getHeight() < 120?this.menuBackground.getHeight() * 2:this.menuBackground.getHeight(), 44, 44, 0, 0);
      graphics.drawImage(this.bottomBar, 0, 240 - this.bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Builds a button from frame columns 0 (left cap), 1 (repeated middle) and 2 (right cap) of the
    * given frame row. Widths up to three cells, including 0, draw exactly three cells centred on
    * the screen.
    */
   final void drawItemRow(Graphics graphics, int frameRow, int y, int width) {
      int cellWidth = this.itemBackground.getFrameWidth();
      int minWidth = cellWidth * 3;
      if(width <= minWidth) {
         int cellX = 320 - minWidth >> 1;

         for(int i = 0; i < 3; ++i) {
            this.itemBackground.setCurrentFrameIndex(i, frameRow);
            this.itemBackground.paint(graphics, cellX, y);
            cellX += cellWidth;
         }
      } else {
         // Example: cells 16 wide and width 100 give leftX 110, middles at 126 to 190 while more
         // than one cell remains, and the right cap at 194, ending at 210 = 110 + 100 and
         // overlapping the last middle cell.
         int leftX = 320 - width >> 1;
         this.itemBackground.setCurrentFrameIndex(0, frameRow);
         this.itemBackground.paint(graphics, leftX, y);
         int cellX = leftX + cellWidth;
         int remaining = width - cellWidth;
         this.itemBackground.setCurrentFrameIndex(1, frameRow);

         for(; remaining > cellWidth; remaining -= cellWidth) {
            this.itemBackground.paint(graphics, cellX, y);
            cellX += cellWidth;
         }

         this.itemBackground.setCurrentFrameIndex(2, frameRow);
         this.itemBackground.paint(graphics, 320 - leftX - cellWidth, y);
      }

   }

   /**
    * Draws one layer of a screenLayers slot: 1 menu background, 3 a centred menu list, 4
    * splashImage, 5 a full-screen colour fill, 6 the game, 7 the soft keys, 8 results, 9 name
    * entry, 10 centred listItems text, 11 a high score table, 12 a scrolling page, 13 the title,
    * 15 product and link pages. Other ids draw nothing.
    */
   final void drawLayer(Graphics graphics, int layer, int param) {
      switch(layer) {
      case 1:
         this.drawMenuBackground(graphics);
         return;
      case 3: {
         // Params 2 and 3 put the board image behind the list when it loaded; other params draw
         // the list alone.
         switch(param) {
         case 2:
         case 3:
            if(this.boardBackground != null) {
               graphics.drawImage(this.boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            break;
         default:
            break;
         }

         // With three or more items the list is centred between y 33 and the bottom bar. Example:
         // a 20 pixel bar and four 31 pixel rows leave 240 - 20 - 33 - 124 = 63, half of which is
         // 31, so rows start at y 64. One or two items start at the fixed y 68.
         int listTop = 33 + (240 - this.bottomBar.getHeight() - 33 - this.menuItemCount * 31 >> 1);
         int maxWidth = 0;

         for(int i = 0; i < this.menuItemCount; ++i) {
            int labelWidth = this.smallFont.stringWidth(this.menuLabels[i]);
            if(labelWidth > maxWidth) {
               maxWidth = labelWidth;
            }
         }

         // The widest label plus 14 pixels gives every row one width so the buttons line up.
         maxWidth += 14;

         for(int i = 0; i < this.menuItemCount; ++i) {
            int rowY = (this.menuItemCount > 2?listTop:68) + i * 31;
            // A lone item is always drawn unselected; highlighted text sits 1 pixel left and 2 up
            // from normal text and is centred by smallFont's width.
            if(i == this.selectedMenuItem && this.menuItemCount != 1) {
               this.drawItemRow(graphics, 1, rowY, maxWidth);
               this.highlightFont.drawString(graphics, this.menuLabels[i], (320 - this.smallFont.stringWidth(this.menuLabels[i]) >> 1) - 1, rowY - 2);
            } else {
               this.drawItemRow(graphics, 0, rowY, maxWidth);
               this.smallFont.drawString(graphics, this.menuLabels[i], 320 - this.smallFont.stringWidth(this.menuLabels[i]) >> 1, rowY + 2);
            }
         }

         // Param 1 is the play mode list: below the rows it shows the hint for the highlighted
         // mode, the timed text for item 0 and the moves text for any other.
         if(param == 1) {
            int hintY = (this.menuItemCount > 2?listTop:68) + this.menuItemCount * 31;
            String[] hint = this.selectedMenuItem == 0?this.timedHintLines:this.movesHintLines;

            for(int i = 0; i < hint.length; ++i) {
               this.highlightFont.drawString(graphics, hint[i], 7, hintY);
               hintY += this.highlightFont.lineHeight();
            }
         }
         break;
      }
      case 4:
         graphics.drawImage(this.splashImage, 320 - this.splashImage.getWidth() >> 1, 240 - this.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
         return;
      case 5:
         graphics.setColor(param);
         graphics.fillRect(0, 0, 320, 240);
         return;
      case 6:
         this.gameSession.paint(graphics);
         return;
      case 7:
         this.drawSoftKeys(graphics);
         return;
      case 8: {
         this.largeFont.drawString(graphics, strings[35], 320 - this.largeFont.stringWidth(strings[35]) >> 1, 43);
         String scoreText = (new StringBuffer()).append(strings[38]).append(this.formatThousands(this.gameSession.score)).toString();
         this.highlightFont.drawString(graphics, scoreText, 320 - this.highlightFont.stringWidth(scoreText) >> 1, 72);
         int lineY = 89;
         String levelText = (new StringBuffer()).append(strings[36]).append(this.gameSession.level).toString();
         this.highlightFont.drawString(graphics, levelText, 320 - this.highlightFont.stringWidth(levelText) >> 1, 89);
         if(this.gameSession.getMode() == 0) {
            lineY = 106;
            String comboText = (new StringBuffer()).append(strings[37]).append(this.gameSession.comboCount).toString();
            this.highlightFont.drawString(graphics, comboText, 320 - this.highlightFont.stringWidth(comboText) >> 1, 106);
         }

         // Example: in mode 0 the last stat line is at y 106, so the first flag line goes at 135.
         int flagY = lineY + 29;
         if((this.gameSession.pendingFlags & PlayState.scoreFlag) != 0) {
            this.highlightFont.drawString(graphics, strings[39], 320 - this.highlightFont.stringWidth(strings[39]) >> 1, flagY);
            flagY += 17;
         }

         if((this.gameSession.pendingFlags & PlayState.levelFlag) != 0) {
            this.highlightFont.drawString(graphics, strings[40], 320 - this.highlightFont.stringWidth(strings[40]) >> 1, flagY);
            flagY += 17;
         }

         if(this.gameSession.getMode() == 0 && (this.gameSession.pendingFlags & PlayState.comboFlag) != 0) {
            this.highlightFont.drawString(graphics, strings[41], 320 - this.highlightFont.stringWidth(strings[41]) >> 1, flagY);
            flagY += 17;
         }

         if((this.gameSession.pendingFlags & PlayState.scoreFlag) != 0) {
            this.highlightFont.drawString(graphics, strings[42], 320 - this.highlightFont.stringWidth(strings[42]) >> 1, flagY + 7);
            return;
         }
         break;
      }
      case 9:
         // Both backgrounds are skipped if their images failed to load; the entry field is centred
         // by its own width at y 116.
         if(this.loadBackground != null) {
            graphics.drawImage(this.loadBackground, 320 - this.loadBackground.getWidth() >> 1, 72, Graphics.TOP | Graphics.LEFT);
         }

         if(this.entryBackground != null) {
            graphics.drawImage(this.entryBackground, 320 - this.entryBackground.getWidth() >> 1, 116, Graphics.TOP | Graphics.LEFT);
         }

         this.smallFont.drawString(graphics, strings[86], 320 - this.smallFont.stringWidth(strings[86]) >> 1, 87);
         this.nameInput.paint(graphics, 320 - this.nameInput.width >> 1, 116);
         break;
      case 10: {
         int lineY = 87;

         for(int i = 0; i < this.listItems.length; ++i) {
            this.highlightFont.drawString(graphics, this.listItems[i], 320 - this.highlightFont.stringWidth(this.listItems[i]) >> 1, lineY);
            lineY += this.highlightFont.lineHeight();
         }
         break;
      }
      case 11: {
         // The arrows point to the up and down keys, which switch tables only when the table was
         // opened from the main menu.
         if(!this.noPreviousScreen) {
            this.arrowSprite.setCurrentFrameIndex(0, 0);
            this.arrowSprite.paint(graphics, 320 - this.arrowSprite.getFrameWidth() >> 1, 33);
            this.arrowSprite.setCurrentFrameIndex(0, 1);
            this.arrowSprite.paint(graphics, 320 - this.arrowSprite.getFrameWidth() >> 1, 204);
         }

         // Param 0 shows the timed table and param 1 the moves table.
         String[] names = param == 0?this.topNames:this.movesTopNames;
         int[] lines = param == 0?this.topLines:this.movesTopLines;
         int[] scores = param == 0?this.topScores:this.movesTopScores;
         // Each column takes the width of its widest entry, so the three columns with 14 pixel
         // gaps are centred as one block; lines and scores are drawn from their column's right
         // edge.
         int nameWidth = 0;
         int lineWidth = 0;
         int scoreWidth = 0;

         for(int i = 0; i < 5; ++i) {
            int textWidth = this.highlightFont.stringWidth(names[i]);
            if(textWidth > nameWidth) {
               nameWidth = textWidth;
            }

            textWidth = this.highlightFont.stringWidth(String.valueOf(lines[i]));
            if(textWidth > lineWidth) {
               lineWidth = textWidth;
            }

            textWidth = this.highlightFont.stringWidth(this.formatThousands(scores[i]));
            if(textWidth > scoreWidth) {
               scoreWidth = textWidth;
            }
         }

         int nameX = 320 - (nameWidth + 14 + lineWidth + 14 + scoreWidth) >> 1;
         this.tinyFont.drawString(graphics, strings[81], nameX, 56);
         int rowY = 73;

         for(int i = 0; i < 5; ++i) {
            this.highlightFont.drawString(graphics, names[i], nameX, rowY);
            rowY += 13;
         }

         int linesX = nameX + (nameWidth + 14);
         this.tinyFont.drawString(graphics, strings[82], linesX, 56);
         rowY = 73;

         for(int i = 0; i < 5; ++i) {
            this.highlightFont.drawString(graphics, String.valueOf(lines[i]), linesX + lineWidth, rowY, 2);
            rowY += 13;
         }

         int scoreX = linesX + (lineWidth + 14);
         this.tinyFont.drawString(graphics, strings[83], scoreX, 56);
         rowY = 73;

         for(int i = 0; i < 5; ++i) {
            this.highlightFont.drawString(graphics, this.formatThousands(scores[i]), scoreX + scoreWidth, rowY, 2);
            rowY += 13;
         }

         // Stats start 6 pixels below the fifth row; the moves block has no streak line.
         int statsY = rowY + 6;
         if(param == 0) {
            String text = (new StringBuffer()).append(strings[28]).append(this.formatThousands(this.totalPoints)).toString();
            this.highlightFont.drawString(graphics, text, 320 - this.highlightFont.stringWidth(text) >> 1, statsY);
            statsY += 13;
            text = (new StringBuffer()).append(strings[29]).append(this.gamesPlayed).toString();
            this.highlightFont.drawString(graphics, text, 320 - this.highlightFont.stringWidth(text) >> 1, statsY);
            statsY += 13;
            text = (new StringBuffer()).append(strings[30]).append(this.formatThousands(this.bestScore)).toString();
            this.highlightFont.drawString(graphics, text, 320 - this.highlightFont.stringWidth(text) >> 1, statsY);
            statsY += 13;
            text = (new StringBuffer()).append(strings[37]).append(this.bestStreak).toString();
            this.highlightFont.drawString(graphics, text, 320 - this.highlightFont.stringWidth(text) >> 1, statsY);
            return;
         }

         String text = (new StringBuffer()).append(strings[28]).append(this.formatThousands(this.movesTotalPoints)).toString();
         this.highlightFont.drawString(graphics, text, 320 - this.highlightFont.stringWidth(text) >> 1, statsY);
         statsY += 13;
         text = (new StringBuffer()).append(strings[29]).append(this.movesGamesPlayed).toString();
         this.highlightFont.drawString(graphics, text, 320 - this.highlightFont.stringWidth(text) >> 1, statsY);
         statsY += 13;
         text = (new StringBuffer()).append(strings[30]).append(this.formatThousands(this.movesBestScore)).toString();
         this.highlightFont.drawString(graphics, text, 320 - this.highlightFont.stringWidth(text) >> 1, statsY);
         return;
      }
      case 12: {
         // The arrow flags come from changeScreen command 19, which updates them after each scroll
         // step.
         if(this.showUpArrow) {
            this.arrowSprite.setCurrentFrameIndex(0, 0);
            this.arrowSprite.paint(graphics, 320 - this.arrowSprite.getFrameWidth() >> 1, 33);
         }

         if(this.showDownArrow) {
            this.arrowSprite.setCurrentFrameIndex(0, 1);
            this.arrowSprite.paint(graphics, 320 - this.arrowSprite.getFrameWidth() >> 1, 204);
         }

         // The caller's clip is saved and restored because page text is confined to the band from
         // y 43 to 201.
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         graphics.setClip(0, 43, 320, 158);
         // lines crossing the top (43) or bottom (201) edge of the scroll area are skipped
         switch(param) {
         case 0: {
            int lineY = this.scrollOffset;

            for(int i = 0; i < this.versionLines.length; ++i) {
               if(!(43 > lineY && 43 < lineY + this.highlightFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.highlightFont.lineHeight())) {
                  this.highlightFont.drawString(graphics, this.versionLines[i], 7, lineY, true);
               }

               lineY += 17;
            }

            // The limit lets the last line reach the bottom of the band and is capped at 0.
            // Example: ten lines take 170 pixels, giving 158 - 170 + 17 = 5, which the cap lowers
            // to 0.
            this.aboutScrollLimit = 158 - (lineY - this.scrollOffset) + 17;
            if(this.aboutScrollLimit > 0) {
               this.aboutScrollLimit = 0;
            }
            break;
         }
         case 1: {
            int offset = 0;
            int lineY = this.scrollOffset + offset;
            if(!(43 > lineY && 43 < lineY + this.largeFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.largeFont.lineHeight())) {
               this.largeFont.drawString(graphics, strings[44], 320 - this.largeFont.stringWidth(strings[44]) >> 1, this.scrollOffset, true);
            }

            offset += 43;

            for(int i = 0; i < this.timedHelpGoal.length; ++i) {
               lineY = this.scrollOffset + offset;
               if(!(43 > lineY && 43 < lineY + this.highlightFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.highlightFont.lineHeight())) {
                  this.highlightFont.drawString(graphics, this.timedHelpGoal[i], 7, lineY, true);
               }

               offset += 17;
            }

            offset += 28;
            lineY = this.scrollOffset + offset;
            if(!(43 > lineY && 43 < lineY + this.largeFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.largeFont.lineHeight())) {
               this.largeFont.drawString(graphics, strings[89], 320 - this.largeFont.stringWidth(strings[89]) >> 1, lineY, true);
            }

            offset += 43;

            for(int i = 0; i < this.timedHelpControls.length; ++i) {
               lineY = this.scrollOffset + offset;
               if(!(43 > lineY && 43 < lineY + this.highlightFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.highlightFont.lineHeight())) {
                  this.highlightFont.drawString(graphics, this.timedHelpControls[i], 7, lineY, true);
               }

               offset += 17;
            }

            offset += 28;
            lineY = this.scrollOffset + offset;
            if(!(43 > lineY && 43 < lineY + this.largeFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.largeFont.lineHeight())) {
               this.largeFont.drawString(graphics, strings[90], 320 - this.largeFont.stringWidth(strings[90]) >> 1, lineY, true);
            }

            offset += 43;

            for(int i = 0; i < this.timedHelpScoring.length; ++i) {
               lineY = this.scrollOffset + offset;
               if(!(43 > lineY && 43 < lineY + this.highlightFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.highlightFont.lineHeight())) {
                  this.highlightFont.drawString(graphics, this.timedHelpScoring[i], 7, lineY, true);
               }

               offset += 17;
            }

            // Not capped as the about limit is. Example: sections of 4, 3 and 5 lines end at
            // offset 43 + 68 + 28 + 43 + 51 + 28 + 43 + 85 = 389, giving a limit of 158 - 389 + 17
            // = -214.
            this.timedHelpScrollLimit = 158 - offset + 17;
            break;
         }
         // Moves help, laid out like the timed page from the moves texts; it sets
         // movesHelpScrollLimit.
         case 2: {
            int offset = 0;
            int lineY = this.scrollOffset + offset;
            if(!(43 > lineY && 43 < lineY + this.largeFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.largeFont.lineHeight())) {
               this.largeFont.drawString(graphics, strings[44], 320 - this.largeFont.stringWidth(strings[44]) >> 1, this.scrollOffset, true);
            }

            offset += 43;

            for(int i = 0; i < this.movesHelpGoal.length; ++i) {
               lineY = this.scrollOffset + offset;
               if(!(43 > lineY && 43 < lineY + this.highlightFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.highlightFont.lineHeight())) {
                  this.highlightFont.drawString(graphics, this.movesHelpGoal[i], 7, lineY, true);
               }

               offset += 17;
            }

            offset += 28;
            lineY = this.scrollOffset + offset;
            if(!(43 > lineY && 43 < lineY + this.largeFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.largeFont.lineHeight())) {
               this.largeFont.drawString(graphics, strings[89], 320 - this.largeFont.stringWidth(strings[89]) >> 1, lineY, true);
            }

            offset += 43;

            for(int i = 0; i < this.movesHelpControls.length; ++i) {
               lineY = this.scrollOffset + offset;
               if(!(43 > lineY && 43 < lineY + this.highlightFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.highlightFont.lineHeight())) {
                  this.highlightFont.drawString(graphics, this.movesHelpControls[i], 7, lineY, true);
               }

               offset += 17;
            }

            offset += 28;
            lineY = this.scrollOffset + offset;
            if(!(43 > lineY && 43 < lineY + this.largeFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.largeFont.lineHeight())) {
               this.largeFont.drawString(graphics, strings[90], 320 - this.largeFont.stringWidth(strings[90]) >> 1, lineY, true);
            }

            offset += 43;

            for(int i = 0; i < this.movesHelpScoring.length; ++i) {
               lineY = this.scrollOffset + offset;
               if(!(43 > lineY && 43 < lineY + this.highlightFont.lineHeight()) && !(201 > lineY && 201 < lineY + this.highlightFont.lineHeight())) {
                  this.highlightFont.drawString(graphics, this.movesHelpScoring[i], 7, lineY, true);
               }

               offset += 17;
            }

            this.movesHelpScrollLimit = 158 - offset + 17;
            break;
         }
         default:
            break;
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         return;
      }
      case 13: {
         // a negative index centres the title
         int titleX;
         // A non-negative index draws the title right aligned to x 276 at y 10. Example: -93 draws
         // strings[93] centred.
         if(param >= 0) {
            titleX = 276 - this.smallFont.stringWidth(strings[param]);
         } else {
            param = -param;
            titleX = 320 - this.smallFont.stringWidth(strings[param]) >> 1;
         }

         this.smallFont.drawString(graphics, strings[param], titleX, 10);
         return;
      }
      case 15:
         switch(param) {
         // Product page for selectedProduct. For the code LOG a category button shows unless mode
         // 2 has no category link or the mode is 4, followed by the image at y 43 and the info
         // text below it. Other products get their menu rows, the image and a description chosen
         // by category.
         case 12: {
            int rowY = 240 - this.bottomBar.getHeight() - 62;
            if(this.productNames[this.selectedProduct].equals("LOG")) {
               boolean showButton = true;
               if(this.moreGamesMode == 2) {
                  if(this.categoryUris[this.selectedProduct] == null || this.categoryUris[this.selectedProduct].length() == 0) {
                     showButton = false;
                  }
               } else if(this.moreGamesMode == 4) {
                  showButton = false;
               }

               if(showButton) {
                  int buttonY = rowY + 31;
                  this.drawItemRow(graphics, 1, buttonY, 0);
                  this.highlightFont.drawString(graphics, strings[99 + this.productCategories[this.selectedProduct]], (320 - this.smallFont.stringWidth(strings[99 + this.productCategories[this.selectedProduct]]) >> 1) - 1, buttonY - 2);
               }

               graphics.drawImage(this.productImages[this.selectedProduct], 320 - this.productImages[this.selectedProduct].getWidth() >> 1, 43, Graphics.TOP | Graphics.LEFT);
               int savedColor = this.tinyFont.outlineColor;
               this.tinyFont.outlineColor = -1;
               int textY = this.productImages[this.selectedProduct].getHeight() + 52;
               // listItems is rewrapped on every paint here and below, replacing whatever text an
               // earlier screen left in it.
               if(this.moreGamesMode == 4) {
                  this.listItems = GameUtil.wrapText(strings[109], 313, 100, this.tinyFont)[0];

                  for(int i = 0; i < this.listItems.length; ++i) {
                     this.tinyFont.drawString(graphics, this.listItems[i], 320 - this.tinyFont.stringWidth(this.listItems[i]) >> 1, textY);
                     textY += this.tinyFont.lineHeight();
                  }
               } else {
                  for(int i = 0; i < this.infoLines.length; ++i) {
                     this.tinyFont.drawString(graphics, this.infoLines[i], 320 - this.tinyFont.stringWidth(this.infoLines[i]) >> 1, textY);
                     textY += this.tinyFont.lineHeight();
                  }
               }

               this.tinyFont.outlineColor = savedColor;
            } else {
               if(this.moreGamesMode != 1) {
                  int maxWidth = 0;

                  for(int i = 0; i < this.menuItemCount; ++i) {
                     // A row whose label is strings[12] is shown with the selected product's
                     // category label instead.
                     String label = this.menuLabels[i].equals(strings[12])?strings[99 + this.productCategories[this.selectedProduct]]:this.menuLabels[i];
                     int labelWidth = this.highlightFont.stringWidth(label);
                     if(labelWidth > maxWidth) {
                        maxWidth = labelWidth;
                     }
                  }

                  maxWidth += 14;

                  for(int i = 0; i < this.menuItemCount; ++i) {
                     int itemY = rowY + i * 31;
                     String label = this.menuLabels[i].equals(strings[12])?strings[99 + this.productCategories[this.selectedProduct]]:this.menuLabels[i];
                     if(i == this.selectedMenuItem) {
                        this.drawItemRow(graphics, 1, itemY, maxWidth);
                        this.highlightFont.drawString(graphics, label, (320 - this.smallFont.stringWidth(label) >> 1) - 1, itemY - 2);
                     } else {
                        this.drawItemRow(graphics, 0, itemY, maxWidth);
                        this.smallFont.drawString(graphics, label, 320 - this.smallFont.stringWidth(label) >> 1, itemY + 2);
                     }
                  }
               } else {
                  // In mode 1 only one highlighted row with the category label is drawn.
                  String label = strings[99 + this.productCategories[this.selectedProduct]];
                  int labelWidth = this.smallFont.stringWidth(label);
                  this.drawItemRow(graphics, 1, rowY, labelWidth + 14);
                  this.highlightFont.drawString(graphics, label, (320 - labelWidth >> 1) - 1, rowY - 2);
               }

               if(this.productImages[this.selectedProduct] != null) {
                  graphics.drawImage(this.productImages[this.selectedProduct], 320 - this.productImages[this.selectedProduct].getWidth() >> 1, 43, Graphics.TOP | Graphics.LEFT);
               }

               this.listItems = GameUtil.wrapText(strings[103 + this.productCategories[this.selectedProduct]], 313, 100, this.tinyFont)[0];
               int textY = (this.productImages[this.selectedProduct] != null ? this.productImages[this.selectedProduct].getHeight() : 0) + 46;

               for(int i = 0; i < this.listItems.length; ++i) {
                  this.tinyFont.drawString(graphics, this.listItems[i], 320 - this.tinyFont.stringWidth(this.listItems[i]) >> 1, textY);
                  textY += this.tinyFont.lineHeight();
               }
            }

            // Side arrows appear only when left and right have more than one product to cycle
            // through.
            if(this.productCount > 1) {
               this.arrowSmallSprite.setCurrentFrameIndex(0, 0);
               this.arrowSmallSprite.paint(graphics, 5, 84);
               this.arrowSmallSprite.setCurrentFrameIndex(1, 0);
               this.arrowSmallSprite.paint(graphics, 315 - this.arrowSmallSprite.getFrameWidth(), 84);
            }
            break;
         }
         // Link pages: param 13 outside mode 1 draws the menu rows, ending 15 pixels above the
         // bottom bar, and the notice text; other cases draw only the text for a missing link.
         case 13:
         case 14: {
            String[] lines;
            if(this.moreGamesMode != 1 && param == 13) {
               int listTop = 240 - this.bottomBar.getHeight() - this.menuItemCount * 31 - 15;

               for(int i = 0; i < this.menuItemCount; ++i) {
                  int itemY = listTop + i * 31;
                  if(i == this.selectedMenuItem && this.menuItemCount != 1) {
                     this.drawItemRow(graphics, 1, itemY, 0);
                     this.highlightFont.drawString(graphics, this.menuLabels[i], (320 - this.smallFont.stringWidth(this.menuLabels[i]) >> 1) - 1, itemY - 2);
                  } else {
                     this.drawItemRow(graphics, 0, itemY, 0);
                     this.smallFont.drawString(graphics, this.menuLabels[i], 320 - this.smallFont.stringWidth(this.menuLabels[i]) >> 1, itemY + 2);
                  }
               }

               lines = this.linkNoticeLines;
            } else {
               lines = this.noLinkLines;
            }

            int savedColor = this.highlightFont.outlineColor;
            this.highlightFont.outlineColor = -1;
            int lineY = 58;

            for(int i = 0; i < lines.length; ++i) {
               this.highlightFont.drawString(graphics, lines[i], 320 - this.highlightFont.stringWidth(lines[i]) >> 1, lineY);
               lineY += this.highlightFont.lineHeight();
            }

            this.highlightFont.outlineColor = savedColor;
            break;
         }
         default:
            break;
         }
         return;
      default:
         break;
      }

   }

   /**
    * Runs one action for the current frame: command 1 handles menu input, 2 the splash steps, 24
    * the running game and 100 the keys of the high score table.
    */
   final void handleCommand(int command, int param) {
      ++this.frameCount;
      switch(command) {
      case 1: {
         this.nameInput.tick();
         // repeat up/down while the key is held
         if(this.keyHeld[1] || this.keyHeld[0]) {
            // This fires at most every 250 ms and only resends the scroll command (changeScreen
            // 19). The highlighted menu item moves once per press, in the queue loop below.
            // keyHeld[1] is down (KEY_NUM8 or -2) and keyHeld[0] is up (KEY_NUM2 or -1).
            long now = System.currentTimeMillis();
            if(now - this.lastRepeatTime >= 250L) {
               this.lastRepeatTime = now;
               if(this.keyHeld[1]) {
                  this.changeScreen(19, 1);
               }

               if(this.keyHeld[0]) {
                  this.changeScreen(19, 0);
               }
            }
         }

         // Drains every queued key; each one also goes to nameInput so the name entry screen works
         // from the same queue.
         while(this.keyQueueHead != this.keyQueueTail) {
            int key = this.keyQueue[this.keyQueueHead];
            this.keyQueueHead = this.keyQueueHead + 1 & 3;
            this.nameInput.keyPressed(key);
            switch(key) {
            case -11:
            case -6:
               // Soft key actions unpack as command >> 16 and a short cast of the low half.
               if(this.leftSoftKeyAction != -1) {
                  this.changeScreen(this.leftSoftKeyAction >> 16, (short)(this.leftSoftKeyAction & 0xffff));
               }
               break;
            case -7:
               if(this.rightSoftKeyAction != -1) {
                  this.changeScreen(this.rightSoftKeyAction >> 16, (short)(this.rightSoftKeyAction & 0xffff));
               }
               break;
            case -5:
            case KEY_NUM5:
               // Select runs the highlighted item's packed action; it is ignored while inputLocked
               // or when no item is selected.
               if(!this.inputLocked && this.selectedMenuItem != -1) {
                  this.changeScreen(this.menuActions[this.selectedMenuItem] >> 16, (short)(this.menuActions[this.selectedMenuItem] & 0xffff));
               }
               break;
            // KEY_NUM6 sends param 3 (next product) and KEY_NUM4 param 2 (previous product)
            // through command 19.
            case -4:
            case KEY_NUM6:
               this.changeScreen(19, 3);
               break;
            case -3:
            case KEY_NUM4:
               this.changeScreen(19, 2);
               break;
            case -2:
            case KEY_NUM8:
               // Down wraps from the last item to 0, so with four items index 3 goes to 0. The
               // scroll command is sent even while input is locked, which is how the locked scroll
               // pages still move.
               if(!this.inputLocked) {
                  if(this.selectedMenuItem < this.menuItemCount - 1) {
                     ++this.selectedMenuItem;
                  } else {
                     this.selectedMenuItem = 0;
                  }
               }

               this.changeScreen(19, 1);
               break;
            case -1:
            case KEY_NUM2:
               if(!this.inputLocked) {
                  if(this.selectedMenuItem > 0) {
                     --this.selectedMenuItem;
                  } else {
                     this.selectedMenuItem = this.menuItemCount - 1;
                  }
               }

               this.changeScreen(19, 0);
               break;
            default:
               break;
            }
         }
         break;
      }
      case 2:
         // Nothing advances until transitionEndTime passes; during the first splash resources load
         // here, once menuBackground has been set by loadResources.
         if(System.currentTimeMillis() < this.transitionEndTime) {
            if(param == 1 && this.menuBackground == null) {
               this.loadResources();
               return;
            }

            break;
         }

         switch(param) {
         // First splash done: show the title image for 3300 ms by replacing this action with (2,
         // 2); layer 4 keeps drawing splashImage, which is now the title.
         case 1:
            if(this.menuBackground == null) {
               this.loadResources();
            }

            this.splashImage = GameUtil.loadImage("bb_title-w");
            this.transitionEndTime = System.currentTimeMillis() + 3300L;
            clearSlots(this.actionSlots);
            this.stopDrawing = true;
            addSlot(this.actionSlots, 2, 2);
            break;
         // Title done: drop the image and open the main menu, or, when no language was chosen yet,
         // what chooseLocale picks.
         case 2:
            this.splashImage = null;
            clearSlots(this.screenLayers);
            this.transitionEndTime = System.currentTimeMillis() + 2300L;
            clearSlots(this.actionSlots);
            this.stopDrawing = true;
            if(this.languageIndex == 0) {
               // Entry order matches language indices 1 to 5.
               int match = this.chooseLocale(new String[]{"en", "fr-fr", "it", "de", "es-es"});
               if(match >= 0) {
                  this.languageIndex = match + 1;
                  this.loadLanguage(this.languageIndex);
                  this.changeScreen(1, 1);
                  break;
               }

               // A negative match m asks for the language menu with entry -1 - m preselected, so
               // the index becomes (-1 - m) + 1. Example: m = -3 gives index 3, and no match at
               // all, m = -1, gives index 1.
               this.languageIndex = -1 - match + 1;
               this.loadLanguage(this.languageIndex);
               this.changeScreen(1, 53);
               break;
            }

            this.changeScreen(1, 1);
            break;
         default:
            break;
         }
         return;
      // Game frame: skipped while a reload is pending, suspended or hidden; otherwise queued keys
      // reach the session before it updates.
      case 24:
         if(!this.reloadRequested && !this.suspended) {
            if(this.hidden) {
               return;
            }

            while(this.keyQueueHead != this.keyQueueTail) {
               int key = this.keyQueue[this.keyQueueHead];
               this.keyQueueHead = this.keyQueueHead + 1 & 3;
               this.gameSession.keyPressed(key);
            }

            this.gameSession.update();
            return;
         }
         break;
      // Score table opened from the main menu: soft keys act as in menus, and any up or down key
      // switches tables.
      case 100:
         while(this.keyQueueHead != this.keyQueueTail) {
            int key = this.keyQueue[this.keyQueueHead];
            this.keyQueueHead = this.keyQueueHead + 1 & 3;
            switch(key) {
            case -11:
            case -6:
               if(this.leftSoftKeyAction != -1) {
                  this.changeScreen(this.leftSoftKeyAction >> 16, (short)(this.leftSoftKeyAction & 0xffff));
               }
               break;
            case -7:
               if(this.rightSoftKeyAction != -1) {
                  this.changeScreen(this.rightSoftKeyAction >> 16, (short)(this.rightSoftKeyAction & 0xffff));
               }
               break;
            case -2:
            case -1:
            case KEY_NUM2:
            case KEY_NUM8:
               // switch between the two high score tables
               if(replaceSlot(this.screenLayers, 11, 0) == 0) {
                  replaceSlot(this.screenLayers, 11, 1);
                  replaceSlot(this.screenLayers, 13, 18);
                  break;
               }

               replaceSlot(this.screenLayers, 11, 0);
               replaceSlot(this.screenLayers, 13, 17);
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Command 1 rebuilds screen param from scratch; the other commands are actions that menus and
    * soft keys pack, most of which end in command 1. Example: the main menu's first item packs (1,
    * 7), so selecting it opens screen 7.
    */
   final void changeScreen(int command, int param) {
      switch(command) {
      case 1:
         // A rebuild clears input and both slot arrays, puts the menu background first and (1,
         // param) as the only action, and sets stopDrawing so this frame's loops stop over the old
         // slots.
         this.resetInput();
         clearSlots(this.screenLayers);
         addSlot(this.screenLayers, 1, 0);
         clearSlots(this.actionSlots);
         this.stopDrawing = true;
         this.inputLocked = false;
         this.menuItemCount = 0;
         this.selectedMenuItem = -1;
         addSlot(this.actionSlots, 1, param);
         switch(param) {
         // Main menu: the stack resets to depth 0 with screen 1 at the bottom.
         case 1:
            this.addMenuItem(strings[9], 1, 7);
            this.addMenuItem(strings[10], 1, 11);
            this.addMenuItem(strings[11], 1, 19);
            this.addMenuItem(strings[84], 1, 48);
            // This item appears only when initMoreGames found a mode and products.
            if(this.moreGamesMode != 0) {
               this.addMenuItem(strings[12], 1, 5);
            }

            this.addMenuItem(strings[13], 1, 23);
            this.selectedMenuItem = 0;
            this.setSoftKeys(strings[14], this.packAction(1, 10), strings[7], this.packAction(2, 0));
            this.screenDepth = 0;
            this.screenStack[this.screenDepth] = 1;
            addSlot(this.screenLayers, 3, 2);
            addSlot(this.screenLayers, 13, 15);
            // Track 0 restarts only when it isn't already the one playing, so coming back to the
            // main menu keeps the music going.
            if(!this.soundPlayer.isPlaying() || this.soundPlayer.currentIndex != 0) {
               this.playSound(0);
            }

            this.selectedProduct = 0;
            break;
         // Product page: the buy item needs a buy link and a mode other than 1, and in mode 2 the
         // link item needs a category link. With no items input is locked and the right soft key
         // does nothing. Coming back here with a back action finds 5 already on top, so it isn't
         // pushed twice.
         case 5:
            this.menuItemCount = 0;
            if(this.moreGamesMode != 4) {
               if(this.moreGamesMode != 1 && this.buyUris[this.selectedProduct] != null && this.buyUris[this.selectedProduct].length() > 0) {
                  this.addMenuItem(strings[94], 1, 51);
               }

               if(this.moreGamesMode == 2) {
                  if(this.categoryUris[this.selectedProduct] != null && this.categoryUris[this.selectedProduct].length() > 0) {
                     this.addMenuItem(strings[12], 1, 52);
                  }
               } else {
                  this.addMenuItem(strings[12], 1, 52);
               }
            }

            this.selectedMenuItem = 0;
            if(this.menuItemCount > 0) {
               this.setSoftKeys(strings[3], this.packAction(25, 0), strings[7], this.packAction(2, 0));
            } else {
               this.setSoftKeys(strings[3], this.packAction(25, 0), null, -1);
            }

            this.inputLocked = this.menuItemCount == 0;
            addSlot(this.screenLayers, 15, 12);
            addSlot(this.screenLayers, 13, -93);
            if(this.screenStack[this.screenDepth] != 5) {
               this.screenStack[++this.screenDepth] = 5;
            }
            break;
         // Both items run command 10, which reads selectedMenuItem as the mode.
         case 7:
            this.addMenuItem(strings[17], 10, 0);
            this.addMenuItem(strings[18], 10, 0);
            this.selectedMenuItem = 0;
            this.setSoftKeys(strings[3], this.packAction(3, 0), strings[9], this.packAction(10, 0));
            this.screenDepth = 1;
            this.screenStack[this.screenDepth] = 7;
            addSlot(this.screenLayers, 3, 1);
            addSlot(this.screenLayers, 13, 22);
            break;
         // The right soft key runs command 4, which closes sound and ends the run loop.
         case 10:
            this.setSoftKeys(strings[2], this.packAction(3, 0), strings[1], this.packAction(4, 0));
            ++this.screenDepth;
            this.screenStack[this.screenDepth] = 10;
            this.listItems = GameUtil.wrapText(strings[0], 306, 100, this.highlightFont)[0];
            addSlot(this.screenLayers, 10, 0);
            this.inputLocked = true;
            break;
         // The three toggles run command 14, which rewrites the selected label in place instead of
         // rebuilding the screen.
         case 11:
            this.addMenuItem(strings[20], 1, 18);
            this.addMenuItem((new StringBuffer()).append(strings[26]).append(this.soundEnabled?strings[4]:strings[5]).toString(), 14, 39);
            this.addMenuItem((new StringBuffer()).append(strings[27]).append(this.vibrationEnabled?strings[4]:strings[5]).toString(), 14, 40);
            this.addMenuItem((new StringBuffer()).append(strings[25]).append(this.tutorialsOn?strings[4]:strings[5]).toString(), 14, 41);
            this.addMenuItem(strings[113], 1, 53);
            this.selectedMenuItem = 0;
            this.setSoftKeys(strings[3], this.packAction(8, 0), strings[7], this.packAction(2, 0));
            if(this.screenStack[this.screenDepth] != 11) {
               this.screenStack[++this.screenDepth] = 11;
            }

            addSlot(this.screenLayers, 3, 3);
            addSlot(this.screenLayers, 13, 10);
            break;
         // The right soft key runs command 9, which clears stats, scores and both saved games.
         case 18:
            this.setSoftKeys(strings[2], this.packAction(3, 0), strings[1], this.packAction(9, 0));
            this.screenStack[++this.screenDepth] = 18;
            this.listItems = GameUtil.wrapText(strings[31], 306, 100, this.highlightFont)[0];
            addSlot(this.screenLayers, 10, 0);
            this.inputLocked = true;
            break;
         // Command 11 opens page 36 or 37 by the highlighted item.
         case 19:
            this.addMenuItem(strings[17], 1, 36);
            this.addMenuItem(strings[18], 1, 37);
            this.selectedMenuItem = 0;
            this.setSoftKeys(strings[3], this.packAction(3, 0), strings[7], this.packAction(11, 0));
            this.screenDepth = 1;
            this.screenStack[this.screenDepth] = 19;
            addSlot(this.screenLayers, 3, 0);
            addSlot(this.screenLayers, 13, 21);
            break;
         // Starts at the top position with only the down arrow shown.
         case 23:
            this.setSoftKeys(strings[3], this.packAction(3, 0), null, -1);
            this.screenStack[++this.screenDepth] = 23;
            addSlot(this.screenLayers, 12, 0);
            addSlot(this.screenLayers, 13, 13);
            this.scrollOffset = 51;
            this.inputLocked = true;
            this.showUpArrow = false;
            this.showDownArrow = true;
            break;
         // Results: the right key leads to name entry when the score beats the fifth entry of the
         // mode's table, otherwise straight to that table. The mode's saved game is emptied and
         // the settings, which hold the stats endGame updated, are saved.
         case 25: {
            int nextAction;
            if(this.gameSession.getMode() == 0) {
               if(this.topScores[4] < this.gameSession.score) {
                  nextAction = this.packAction(1, 47);
               } else {
                  nextAction = this.packAction(1, 45);
               }
            } else if(this.movesTopScores[4] < this.gameSession.score) {
               nextAction = this.packAction(1, 47);
            } else {
               nextAction = this.packAction(1, 46);
            }

            this.setSoftKeys(null, -1, strings[63], nextAction);
            this.screenDepth = 0;
            this.screenStack[this.screenDepth] = 25;
            addSlot(this.screenLayers, 8, 0);
            this.playSound(this.gameSession.pendingFlags != 0?10:6);
            this.clearGameSlot(this.gameSession.getMode());
            this.saveSettings();
            this.inputLocked = true;
            break;
         }
         // Pause menu: the first item resumes through command 12, and the fourth asks on screen 35
         // before quitting.
         case 26:
            this.addMenuItem(strings[23], 12, 0);
            this.addMenuItem(strings[11], 1, 19);
            this.addMenuItem(strings[10], 1, 11);
            this.addMenuItem(strings[24], 1, 35);
            this.selectedMenuItem = 0;
            this.setSoftKeys(strings[3], this.packAction(12, 0), strings[7], this.packAction(2, 0));
            this.screenDepth = 0;
            this.screenStack[this.screenDepth] = 26;
            addSlot(this.screenLayers, 3, 0);
            addSlot(this.screenLayers, 13, 61);
            break;
         // The right soft key runs command 15, which finishes and saves the session and returns to
         // the main menu.
         case 35:
            this.setSoftKeys(strings[2], this.packAction(3, 0), strings[1], this.packAction(15, 0));
            this.screenStack[++this.screenDepth] = 35;
            this.listItems = GameUtil.wrapText(strings[32], 306, 100, this.highlightFont)[0];
            addSlot(this.screenLayers, 10, 0);
            this.inputLocked = true;
            break;
         // Pages 36 and 37 share layer 12, with params 1 and 2 picking the text.
         case 36:
            this.setSoftKeys(strings[3], this.packAction(3, 0), null, -1);
            ++this.screenDepth;
            this.screenStack[this.screenDepth] = 36;
            addSlot(this.screenLayers, 12, 1);
            addSlot(this.screenLayers, 13, 17);
            this.scrollOffset = 51;
            this.inputLocked = true;
            this.showUpArrow = false;
            this.showDownArrow = true;
            break;
         case 37:
            this.setSoftKeys(strings[3], this.packAction(3, 0), null, -1);
            ++this.screenDepth;
            this.screenStack[this.screenDepth] = 37;
            addSlot(this.screenLayers, 12, 2);
            addSlot(this.screenLayers, 13, 18);
            this.scrollOffset = 51;
            this.inputLocked = true;
            this.showUpArrow = false;
            this.showDownArrow = true;
            break;
         // Shown when the chosen mode has a saved game: command 16 resumes it, and screen 50
         // confirms starting over.
         case 44:
            this.addMenuItem(strings[87], 16, 0);
            this.addMenuItem(strings[88], 1, 50);
            this.selectedMenuItem = 0;
            this.setSoftKeys(strings[3], this.packAction(3, 0), strings[7], this.packAction(2, 0));
            if(this.screenStack[this.screenDepth] != 44) {
               this.screenStack[++this.screenDepth] = 44;
            }

            addSlot(this.screenLayers, 3, 0);
            addSlot(this.screenLayers, 13, this.selectedSlot == 0?17:18);
            break;
         // Timed score table. Opened from the main menu (top of stack 1) it is pushed with a back
         // key, and action 100 replaces the menu handler so up and down switch tables. Opened
         // after a game it becomes the stack bottom, noPreviousScreen hides the arrows, and the
         // right key goes to the main menu.
         case 45:
            this.saveSettings();
            if(this.screenStack[this.screenDepth] == 1) {
               this.setSoftKeys(strings[3], this.packAction(3, 0), null, -1);
               ++this.screenDepth;
               this.noPreviousScreen = false;
               removeSlot(this.actionSlots, 1);
               addSlot(this.actionSlots, 100, 0);
            } else {
               this.setSoftKeys(null, -1, strings[63], this.packAction(1, 1));
               this.screenDepth = 0;
               this.noPreviousScreen = true;
            }

            this.screenStack[this.screenDepth] = 45;
            addSlot(this.screenLayers, 11, 0);
            addSlot(this.screenLayers, 13, 17);
            this.nameInput.setEnabled(false);
            this.nameInput.reset();
            this.inputLocked = true;
            break;
         // Same as 45 for the moves table.
         case 46:
            this.saveSettings();
            if(this.screenStack[this.screenDepth] == 1) {
               this.setSoftKeys(strings[3], this.packAction(3, 0), null, -1);
               ++this.screenDepth;
               this.noPreviousScreen = false;
               removeSlot(this.actionSlots, 1);
               addSlot(this.actionSlots, 100, 0);
            } else {
               this.setSoftKeys(null, -1, strings[63], this.packAction(1, 1));
               this.screenDepth = 0;
               this.noPreviousScreen = true;
            }

            this.screenStack[this.screenDepth] = 46;
            addSlot(this.screenLayers, 11, 1);
            addSlot(this.screenLayers, 13, 18);
            this.nameInput.setEnabled(false);
            this.nameInput.reset();
            this.inputLocked = true;
            break;
         // Name entry: the left label's action, command 26, deletes a character, and the right one
         // submits through command 18 with the score screen of the mode.
         case 47: {
            int scoreScreen = this.gameSession.getMode() == 0?45:46;
            this.setSoftKeys(strings[120], this.packAction(26, 47), strings[63], this.packAction(18, scoreScreen));
            this.screenDepth = 0;
            this.screenStack[this.screenDepth] = 47;
            addSlot(this.screenLayers, 9, 0);
            this.nameInput.setEnabled(true);
            this.nameInput.font = this.highlightFont;
            this.nameInput.reset();
            this.inputLocked = true;
            break;
         }
         // The main menu's scores item reaches table 0 this way.
         case 48:
            this.changeScreen(1, 45);
            break;
         // Shown after an empty name is submitted; the right key returns to name entry.
         case 49:
            this.setSoftKeys(null, -1, strings[63], this.packAction(1, 47));
            this.screenDepth = 0;
            this.screenStack[this.screenDepth] = 49;
            this.listItems = GameUtil.wrapText(strings[33], 306, 100, this.highlightFont)[0];
            addSlot(this.screenLayers, 10, 0);
            this.inputLocked = true;
            break;
         // The right soft key runs command 17, which empties the slot and starts a new game.
         case 50:
            this.setSoftKeys(strings[3], this.packAction(3, 0), strings[9], this.packAction(17, 0));
            this.screenStack[++this.screenDepth] = 50;
            this.listItems = GameUtil.wrapText(strings[34], 306, 100, this.highlightFont)[0];
            addSlot(this.screenLayers, 10, 0);
            addSlot(this.screenLayers, 13, this.selectedSlot == 0?17:18);
            this.inputLocked = true;
            break;
         // The first item runs command 22, which opens the buy link and stops the app.
         case 51:
            this.addMenuItem(strings[1], 22, 0);
            this.addMenuItem(strings[2], 3, 0);
            this.setSoftKeys(strings[3], this.packAction(3, 0), strings[7], this.packAction(2, 0));
            this.selectedMenuItem = 0;
            addSlot(this.screenLayers, 15, 13);
            addSlot(this.screenLayers, 13, -93);
            ++this.screenDepth;
            this.screenStack[this.screenDepth] = 51;
            break;
         // With a category link outside mode 1 the page offers two items; otherwise input is
         // locked and only the back key works.
         case 52:
            if(this.moreGamesMode != 1 && this.categoryUris[this.selectedProduct] != null && this.categoryUris[this.selectedProduct].length() > 0) {
               this.addMenuItem(strings[1], 21, 0);
               this.addMenuItem(strings[2], 3, 0);
               this.setSoftKeys(strings[3], this.packAction(3, 0), strings[7], this.packAction(2, 0));
               this.selectedMenuItem = 0;
               addSlot(this.screenLayers, 15, 13);
            } else {
               this.setSoftKeys(strings[3], this.packAction(3, 0), null, -1);
               this.selectedMenuItem = -1;
               this.inputLocked = true;
               addSlot(this.screenLayers, 15, 14);
            }

            addSlot(this.screenLayers, 13, -93);
            this.screenStack[++this.screenDepth] = 52;
            break;
         // Items run command 23 with indices 1 to 5; the current language is preselected, or item
         // 0 if languageIndex is out of range. At depth 1 or less, as on first start, no back key
         // is offered.
         case 53:
            this.addMenuItem(strings[114], 23, 1);
            this.addMenuItem(strings[115], 23, 2);
            this.addMenuItem(strings[116], 23, 3);
            this.addMenuItem(strings[117], 23, 4);
            this.addMenuItem(strings[118], 23, 5);
            this.selectedMenuItem = this.languageIndex - 1;
            if(this.selectedMenuItem < 0 || this.selectedMenuItem >= 5) {
               this.selectedMenuItem = 0;
            }

            if(this.screenStack[this.screenDepth] != 53) {
               this.screenStack[++this.screenDepth] = 53;
            }

            if(this.screenDepth > 1) {
               this.setSoftKeys(strings[3], this.packAction(3, 0), strings[7], this.packAction(2, 0));
            } else {
               this.setSoftKeys(null, -1, strings[7], this.packAction(2, 0));
            }

            addSlot(this.screenLayers, 3, 0);
            addSlot(this.screenLayers, 13, 113);
            break;
         default:
            break;
         }

         // Added last so the soft keys draw over the rest of the screen.
         addSlot(this.screenLayers, 7, 3);
         return;
      case 2:
         // Runs the highlighted item's action; menus bind it to the confirm soft key.
         this.changeScreen(this.menuActions[this.selectedMenuItem] >> 16, (short)(this.menuActions[this.selectedMenuItem] & 0xffff));
         return;
      case 3:
      // Back: pop one screen and rebuild the one now on top.
      case 25:
         this.inputLocked = true;
         this.selectedMenuItem = -1;
         --this.screenDepth;
         this.changeScreen(1, this.screenStack[this.screenDepth]);
         return;
      case 4:
         // stopRequested ends the run loop, which then exits the MIDlet.
         this.soundPlayer.close();
         this.stopRequested = true;
         return;
      case 5:
         this.inputLocked = true;
         this.selectedMenuItem = -1;
         this.changeScreen(1, param);
         return;
      // Leaving options saves settings and scores before going back.
      case 8:
         this.inputLocked = true;
         this.selectedMenuItem = -1;
         this.saveSettings();
         this.saveHighScores();
         --this.screenDepth;
         this.changeScreen(1, this.screenStack[this.screenDepth]);
         return;
      // Reset: stats and default tables replace the old ones, both slots are emptied, and all of
      // it is saved before going back.
      case 9:
         this.inputLocked = true;
         this.selectedMenuItem = -1;
         this.resetGameStats();
         this.resetHighScores();
         this.clearGameSlot((byte)0);
         this.clearGameSlot((byte)1);
         this.saveSettings();
         this.saveHighScores();
         --this.screenDepth;
         this.changeScreen(1, this.screenStack[this.screenDepth]);
         return;
      // selectedMenuItem is the mode. With no save in either slot the game starts at once;
      // otherwise a save for the chosen mode leads to screen 44.
      case 10:
         this.inputLocked = true;
         if(!this.slot1Saved && !this.slot0Saved) {
            this.startGame((byte)this.selectedMenuItem, false);
            return;
         }

         this.selectedSlot = (byte)this.selectedMenuItem;
         if(this.selectedMenuItem == 0) {
            if(this.slot0Saved) {
               this.changeScreen(1, 44);
            } else {
               this.startGame((byte)this.selectedMenuItem, false);
            }
         }

         if(this.selectedMenuItem == 1) {
            if(this.slot1Saved) {
               this.changeScreen(1, 44);
               return;
            }

            this.startGame((byte)this.selectedMenuItem, false);
            return;
         }
         break;
      case 11:
         this.inputLocked = true;
         this.changeScreen(1, this.selectedMenuItem == 0?36:37);
         return;
      // Returns to the paused session without reading storage.
      case 12:
         this.inputLocked = true;
         this.selectedMenuItem = -1;
         this.resumeGame();
         return;
      case 13:
         return;
      // Only the flag and the selected label change here; command 8 saves the settings when
      // options are left.
      case 14:
         switch(param) {
         case 39:
            if(this.soundEnabled) {
               this.menuLabels[this.selectedMenuItem] = (new StringBuffer()).append(strings[26]).append(strings[5]).toString();
               this.soundEnabled = false;
               this.soundPlayer.stop();
               break;
            }

            // Turning sound on plays sound 1 right away, as turning vibration on vibrates for 100
            // ms below.
            this.menuLabels[this.selectedMenuItem] = (new StringBuffer()).append(strings[26]).append(strings[4]).toString();
            this.soundEnabled = true;
            this.playSound(1);
            break;
         case 40:
            if(this.vibrationEnabled) {
               this.menuLabels[this.selectedMenuItem] = (new StringBuffer()).append(strings[27]).append(strings[5]).toString();
               this.vibrationEnabled = false;
               break;
            }

            this.menuLabels[this.selectedMenuItem] = (new StringBuffer()).append(strings[27]).append(strings[4]).toString();
            this.vibrationEnabled = true;
            this.vibrate(100);
            break;
         case 41:
            if(this.tutorialsOn) {
               this.menuLabels[this.selectedMenuItem] = (new StringBuffer()).append(strings[25]).append(strings[5]).toString();
               this.tutorialsOn = false;
               break;
            }

            this.menuLabels[this.selectedMenuItem] = (new StringBuffer()).append(strings[25]).append(strings[4]).toString();
            this.tutorialsOn = true;
            // Turning this option on re-arms both tutorials.
            PlayState.movesTutorialPending = true;
            PlayState.timedTutorialPending = true;
            break;
         default:
            break;
         }
         return;
      // Quitting mid-game finishes the session and saves it with commit true before the main menu
      // opens.
      case 15:
         this.inputLocked = true;
         this.gameSession.finishGame();
         this.saveGameSlot(true);
         this.changeScreen(1, 1);
         return;
      case 16:
         this.inputLocked = true;
         this.selectedMenuItem = -1;
         this.startGame(this.selectedSlot, true);
         return;
      case 17:
         this.inputLocked = true;
         this.clearGameSlot(this.selectedSlot);
         this.startGame(this.selectedSlot, false);
         return;
      // A non-empty name goes into the table and the score screen in param opens; an empty one
      // opens screen 49.
      case 18: {
         String name = this.nameInput.getText();
         if(name.length() > 0) {
            this.addHighScore(name);
            this.changeScreen(1, param);
            return;
         }

         this.changeScreen(1, 49);
         return;
      }
      // Param 0 up, 1 down, 2 previous, 3 next; only the screen on top of the stack reacts.
      case 19:
         // On the product page left and right cycle selectedProduct with wraparound, and the
         // items, right soft key and input lock are rebuilt in place.
         if(this.screenStack[this.screenDepth] == 5) {
            if(param == 2) {
               --this.selectedProduct;
               if(this.selectedProduct < 0) {
                  this.selectedProduct = this.productCount - 1;
               }
            }

            if(param == 3) {
               ++this.selectedProduct;
               if(this.selectedProduct >= this.productCount) {
                  this.selectedProduct = 0;
               }
            }

            this.menuItemCount = 0;
            if(this.moreGamesMode != 4) {
               if(this.moreGamesMode != 1 && this.buyUris[this.selectedProduct] != null && this.buyUris[this.selectedProduct].length() > 0) {
                  this.addMenuItem(strings[94], 1, 51);
               }

               if(this.moreGamesMode == 2) {
                  if(this.categoryUris[this.selectedProduct] != null && this.categoryUris[this.selectedProduct].length() > 0) {
                     this.addMenuItem(strings[12], 1, 52);
                  }
               } else {
                  this.addMenuItem(strings[12], 1, 52);
               }

               // For the code LOG the second item is preselected outside mode 1; a lone item
               // always ends up at 0.
               if(this.productNames[this.selectedProduct].equals("LOG")) {
                  if(this.moreGamesMode != 1) {
                     this.selectedMenuItem = 1;
                  } else {
                     this.selectedMenuItem = 0;
                  }
               }

               if(this.menuItemCount == 1) {
                  this.selectedMenuItem = 0;
               }
            } else {
               this.selectedMenuItem = 0;
            }

            this.setRightSoftKeyLabel(this.menuItemCount > 0?strings[7]:null);
            this.rightSoftKeyAction = this.menuItemCount > 0?this.packAction(2, 0):-1;
            this.inputLocked = this.menuItemCount == 0;
         }

         // Scroll pages move 12 pixels per step, clamped between the page's limit and 51. Example:
         // from 51 one step down gives 39 and shows the up arrow.
         if(this.screenStack[this.screenDepth] == 36) {
            if(param == 0) {
               this.scrollOffset += 12;
               if(this.scrollOffset > 51) {
                  this.scrollOffset = 51;
               }
            }

            if(param == 1) {
               this.scrollOffset -= 12;
               if(this.scrollOffset < this.timedHelpScrollLimit) {
                  this.scrollOffset = this.timedHelpScrollLimit;
               }
            }

            if(this.scrollOffset >= 51) {
               this.showUpArrow = false;
            } else {
               this.showUpArrow = true;
            }

            if(this.scrollOffset <= this.timedHelpScrollLimit) {
               this.showDownArrow = false;
            } else {
               this.showDownArrow = true;
            }
         }

         if(this.screenStack[this.screenDepth] == 37) {
            if(param == 0) {
               this.scrollOffset += 12;
               if(this.scrollOffset > 51) {
                  this.scrollOffset = 51;
               }
            }

            if(param == 1) {
               this.scrollOffset -= 12;
               if(this.scrollOffset < this.movesHelpScrollLimit) {
                  this.scrollOffset = this.movesHelpScrollLimit;
               }
            }

            if(this.scrollOffset >= 51) {
               this.showUpArrow = false;
            } else {
               this.showUpArrow = true;
            }

            if(this.scrollOffset <= this.movesHelpScrollLimit) {
               this.showDownArrow = false;
            } else {
               this.showDownArrow = true;
            }
         }

         if(this.screenStack[this.screenDepth] == 23) {
            if(param == 0) {
               this.scrollOffset += 12;
               if(this.scrollOffset > 51) {
                  this.scrollOffset = 51;
               }
            }

            if(param == 1) {
               this.scrollOffset -= 12;
               if(this.scrollOffset < this.aboutScrollLimit) {
                  this.scrollOffset = this.aboutScrollLimit;
               }
            }

            if(this.scrollOffset >= 51) {
               this.showUpArrow = false;
            } else {
               this.showUpArrow = true;
            }

            if(this.scrollOffset <= this.aboutScrollLimit) {
               this.showDownArrow = false;
               return;
            }

            this.showDownArrow = true;
            return;
         }
         break;
      // Opens table 0 or 1 by the highlighted item.
      case 20:
         this.inputLocked = true;
         this.changeScreen(1, this.selectedMenuItem == 0?45:46);
         return;
      // Link commands stop sound, pass the URI to platformRequest and end the app; a failed
      // request is ignored and the app still stops.
      case 21:
         this.soundPlayer.stop();

         try {
            MIDletBasic.instance.platformRequest(this.categoryUris[this.selectedProduct]);
         } catch (Exception e) {
            ;
         }

         this.stopRequested = true;
         return;
      case 22:
         this.soundPlayer.stop();

         try {
            MIDletBasic.instance.platformRequest(this.buyUris[this.selectedProduct]);
         } catch (Exception e) {
            ;
         }

         this.stopRequested = true;
         return;
      // The choice reloads the text and is saved. At depth 1 or less, as on first start, the main
      // menu follows; otherwise command 8 pops back to options so its labels are rebuilt in the
      // new language.
      case 23:
         this.languageIndex = param;
         this.loadLanguage(param);
         this.saveSettings();
         if(this.screenDepth <= 1) {
            this.changeScreen(1, 1);
            return;
         }

         this.changeScreen(8, 0);
         return;
      case 24:
         return;
      // Deletes a character of the entered name without rebuilding the screen.
      case 26:
         this.nameInput.backspace();
         break;
      default:
         break;
      }

   }

   /**
    * Loads fonts, reads or creates the record store, loads the text for the stored language, then
    * images, sprites and the product list. The store is read before loadLanguage so a saved
    * languageIndex is used; handleCommand command 2 calls this during the first splash.
    */
   final void loadResources() {
      this.smallFont.load("font8x8_w", 0, null, null);
      this.highlightFont.load("font8x8_w", 0, new int[]{5242960, 15837946, 14054259, 16430003, 9306369, 14942979, 14427172}, new int[]{0, 16777215, 14054259, 16430003, 9306369, 14942979, 14427172});
      this.smallFont.setCharRanges(" [\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");
      this.highlightFont.setCharRanges(" [\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");
      this.tinyFont.load("font7x7_w", 0, null, null);
      this.largeFont.load("font9x16-w", 0, new int[]{5242960, 15837946}, new int[]{0, 16777215});
      this.tinyFont.setCharRanges(" Z\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");
      this.largeFont.setCharRanges(" Z\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");

      try {
         // record 1: settings, records 2 and 3: saved games, record 4: high scores
         RecordStore store = RecordStore.openRecordStore("bb_save_game5", true);
         // A store with fewer than four records gets four 4-byte zero records, which in a new
         // store take ids 1 to 4; default settings and tables are then written over them.
         if(store.getNumRecords() < 4) {
            store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
            store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
            store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
            store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
            store.closeRecordStore();
            this.saveSettings();
            this.resetHighScores();
            this.saveHighScores();
         } else {
            // A game record longer than the 4-byte empty marker means that mode has a saved game.
            if(store.getRecordSize(2) > 4) {
               this.slot0Saved = true;
            }

            if(store.getRecordSize(3) > 4) {
               this.slot1Saved = true;
            }

            store.closeRecordStore();
            this.loadSettings();
            this.loadHighScores();
         }
      } catch (Exception e) {
         ;
      }

      this.loadLanguage(this.languageIndex);
      this.soundPlayer.preloadAll();
      this.menuBackground = GameUtil.loadImage("menubg");
      this.bottomBar = GameUtil.loadImage("botbar");
      this.topBar = GameUtil.loadImage("menutopbar");
      this.tutorialBackground = GameUtil.loadImage("hud_bg_tut");
      this.loadBar = GameUtil.loadImage("load_bar");
      this.boardBackground = GameUtil.loadImage("bd");
      this.loadBackground = GameUtil.loadImage("hud_bg_load");
      // The 3 by 2 frame grid matches the columns 0 to 2 and rows 0 and 1 that drawItemRow
      // selects.
      this.itemBackground.load("itembg", 3, 2);
      this.arrowSprite.load("arrows", 1, 2);
      this.arrowSmallSprite.load("arrows_1", 2, 1);
      this.entryBackground = GameUtil.loadImage("eb_bg");
      this.initMoreGames();
   }

   /**
    * Appends a row; changeScreen command 1 resets menuItemCount to 0 before a screen adds its
    * rows, and the arrays hold eight.
    */
   final void addMenuItem(String label, int command, int param) {
      this.menuLabels[this.menuItemCount] = label;
      this.menuActions[this.menuItemCount] = command << 16 | param & 0xffff;
      ++this.menuItemCount;
   }

   public final void openResults() {
      this.changeScreen(1, 25);
   }

   /**
    * The finished game counts into its mode's games played and total points, then the results
    * screen opens.
    */
   public final void endGame() {
      if(this.gameSession.getMode() == 0) {
         ++this.gamesPlayed;
         this.totalPoints += this.gameSession.score;
      } else {
         ++this.movesGamesPlayed;
         this.movesTotalPoints += this.gameSession.score;
      }

      this.openResults();
   }

   // The game screen is drawn whole on the next paint, soft-key bar included.
   public final void redrawAll() {
      PlayState session = this.gameSession;
      session.hudDrawn = session.bottomBarDrawn = session.levelDrawn = session.statsDrawn = session.barsDrawn = false;
      session.goalDrawn = session.movesDrawn = session.bombsDrawn = session.backgroundDrawn = false;
   }

   public final void openGameMenu() {
      this.changeScreen(1, 26);
   }

   /**
    * Clears the menu screen and installs layer 6 and action 24 so the session paints and updates
    * each frame.
    */
   private void resumeGame() {
      this.setSoftKeys(null, -1, null, -1);
      this.resetInput();
      clearSlots(this.screenLayers);
      clearSlots(this.actionSlots);
      this.stopDrawing = true;
      this.menuItemCount = 0;
      this.selectedMenuItem = 0;
      this.gameSession.resume();
      addSlot(this.screenLayers, 6, 0);
      addSlot(this.actionSlots, 24, 0);
   }

   /**
    * Like resumeGame, but first starts the session for the slot and, when resuming, loads that
    * slot's record into it; menu sound stops.
    */
   public final void startGame(byte slot, boolean resume) {
      this.selectedSlot = -1;
      this.setSoftKeys(null, -1, null, -1);
      this.resetInput();
      clearSlots(this.screenLayers);
      clearSlots(this.actionSlots);
      this.stopDrawing = true;
      this.menuItemCount = 0;
      this.selectedMenuItem = 0;
      this.gameSession.start(slot, resume);
      if(resume) {
         this.loadGameSlot(slot);
      }

      addSlot(this.screenLayers, 6, 0);
      addSlot(this.actionSlots, 24, 0);
      this.soundPlayer.stop();
   }

   /**
    * Only allocates buffers and sets defaults; fonts, images, records and text come later from
    * loadResources.
    */
   public BlockGameCanvas() {
      // false keeps key events flowing to keyPressed and keyReleased.
      super(false);
      this.screenLayers = new int[12];
      this.actionSlots = new int[4];
      this.aboutScrollLimit = 0;
      // The help limits start negative and the about limit at 0; drawLayer 12 recomputes each one
      // when its page is painted.
      this.movesHelpScrollLimit = -525;
      this.timedHelpScrollLimit = -575;
      this.inputLocked = false;
      this.smallFont = new BitmapFont();
      this.highlightFont = new BitmapFont();
      this.tinyFont = new BitmapFont();
      this.largeFont = new BitmapFont();
      this.itemBackground = new FrameSprite();
      this.arrowSprite = new FrameSprite();
      this.arrowSmallSprite = new FrameSprite();
      this.softKeyLabels = new String[2];
      this.gameSession = new PlayState(this);
      this.nameInput = new MultiTapInput(105, 25);
      this.soundEnabled = true;
      this.vibrationEnabled = true;
      this.tutorialsOn = true;
      this.languageIndex = 0;
      this.totalPoints = 0;
      this.gamesPlayed = 0;
      this.bestScore = 0;
      this.bestStreak = 0;
      this.movesTotalPoints = 0;
      this.movesGamesPlayed = 0;
      this.movesBestScore = 0;
      this.slot1Saved = false;
      this.slot0Saved = false;
      this.selectedSlot = -1;
      this.showUpArrow = false;
      this.showDownArrow = false;
      this.selectedProduct = 0;
      this.productCount = 0;
      this.buyUris = null;
      this.categoryUris = null;
      this.productNames = null;
      this.productImages = null;
      this.productCategories = null;
      this.moreGamesMode = 0;
      this.lastRepeatTime = System.currentTimeMillis();
      this.topNames = new String[5];
      this.topScores = new int[5];
      this.topLines = new int[5];
      this.movesTopNames = new String[5];
      this.movesTopScores = new int[5];
      this.movesTopLines = new int[5];
      this.scrollOffset = 0;
      // Four entries, so screen depth runs from 0 to 3.
      this.screenStack = new int[4];
      this.screenDepth = 0;
      this.menuLabels = new String[8];
      this.menuActions = new int[8];
      this.keyQueue = new int[4];
      this.keyQueueTail = 0;
      this.keyQueueHead = 0;
      this.keyHeld = new boolean[4];
      this.lastRightKeyTime = 0L;
      this.soundPlayer = new SoundPlayer();
      this.setFullScreenMode(true);
   }

   /**
    * Record 1 layout: three booleans, a language byte, seven ints, two tutorial page bytes and two
    * seen booleans. loadSettings reads the same order, so the two must change together.
    */
   public final void saveSettings() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      try {
         stream.writeBoolean(this.soundEnabled);
         stream.writeBoolean(this.vibrationEnabled);
         stream.writeBoolean(this.tutorialsOn);
         stream.writeByte(this.languageIndex);
         stream.writeInt(this.totalPoints);
         stream.writeInt(this.gamesPlayed);
         stream.writeInt(this.bestScore);
         stream.writeInt(this.bestStreak);
         stream.writeInt(this.movesTotalPoints);
         stream.writeInt(this.movesGamesPlayed);
         stream.writeInt(this.movesBestScore);
         stream.writeByte(PlayState.timedTutorialPage);
         stream.writeByte(PlayState.movesTutorialPage);
         stream.writeBoolean(PlayState.timedTutorialSeen);
         stream.writeBoolean(PlayState.movesTutorialSeen);
         writeRecord("bb_save_game5", bytes.toByteArray(), 1);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Writes the session into record 2 for mode 0 or record 3 for mode 1 and marks that slot saved;
    * the mode comes from the session, not from selectedSlot.
    */
   public final void saveGameSlot(boolean commit) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);
      byte mode = this.gameSession.getMode();
      this.gameSession.save(stream, mode, commit);
      if(mode == 0) {
         this.slot0Saved = true;
      } else if(mode == 1) {
         this.slot1Saved = true;
      }

      writeRecord("bb_save_game5", bytes.toByteArray(), mode + 2);
   }

   /**
    * An empty slot is the same 4 zero bytes that loadResources detects by size.
    */
   public final void clearGameSlot(byte slot) {
      if(slot == 0) {
         this.slot0Saved = false;
      } else if(slot == 1) {
         this.slot1Saved = false;
      }

      writeRecord("bb_save_game5", new byte[]{0, 0, 0, 0}, slot + 2);
   }

   public final void resetGameStats() {
      this.totalPoints = 0;
      this.gamesPlayed = 0;
      this.bestScore = 0;
      this.bestStreak = 0;
      this.movesTotalPoints = 0;
      this.movesGamesPlayed = 0;
      this.movesBestScore = 0;
   }

   /**
    * Errors stop reading; fields not reached keep their current values.
    */
   public final void loadSettings() {
      ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord("bb_save_game5", 1));
      DataInputStream stream = new DataInputStream(bytes);

      try {
         this.soundEnabled = stream.readBoolean();
         this.vibrationEnabled = stream.readBoolean();
         this.tutorialsOn = stream.readBoolean();
         this.languageIndex = stream.readByte();
         this.totalPoints = stream.readInt();
         this.gamesPlayed = stream.readInt();
         this.bestScore = stream.readInt();
         this.bestStreak = stream.readInt();
         this.movesTotalPoints = stream.readInt();
         this.movesGamesPlayed = stream.readInt();
         this.movesBestScore = stream.readInt();
         PlayState.timedTutorialPage = stream.readByte();
         PlayState.movesTutorialPage = stream.readByte();
         PlayState.timedTutorialSeen = stream.readBoolean();
         PlayState.movesTutorialSeen = stream.readBoolean();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Slot 0 reads record 2 and slot 1 record 3.
    */
   public final void loadGameSlot(byte slot) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord("bb_save_game5", slot + 2));
      DataInputStream stream = new DataInputStream(bytes);
      this.gameSession.load(stream, slot);
   }

   /**
    * Opens the store without creating it and returns the record's bytes, or null if the store or
    * record can't be read; an opened store is closed either way.
    */
   public static final byte[] readRecord(String storeName, int recordId) {
      byte[] data = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, false);
         data = store.getRecord(recordId);
      } catch (Exception e) {
         ;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
            ;
         }
      }

      return data;
   }

   /**
    * Writes only when the store holds exactly four records, the layout loadResources creates; any
    * other count or an error leaves the record unchanged without notice.
    */
   public static final void writeRecord(String storeName, byte[] data, int recordId) {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, false);
         if(store.getNumRecords() == 4) {
            try {
               store.setRecord(recordId, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
               ;
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * On exit, a running game (action 24 present) is finished and saved so it can be continued
    * later.
    */
   public final void saveOnExit() {
      this.soundPlayer.close();
      if(hasSlot(this.actionSlots, 24, 0)) {
         this.gameSession.finishGame();
         this.saveGameSlot(true);
      }

   }

   /**
    * Pauses the game loop and requests a reload, so run waits until the canvas shows again and
    * then opens the pause menu if a game was running.
    */
   public final void hideNotify() {
      this.hidden = true;
      this.reloadRequested = true;
      this.soundPlayer.close();
   }

   public final void showNotify() {
      this.hidden = false;
   }

   /**
    * Waits until shown, then starts the splash sequence with a white fill, the splash image and
    * action (2, 1). Each frame repaints, waits for paint to finish, then runs the action slots.
    */
   public final void run() {
      while(!this.isShown() || this.suspended || this.hidden) {
         GameUtil.sleep(16);
      }

      this.transitionEndTime = System.currentTimeMillis() + 3300L;
      clearSlots(this.actionSlots);
      this.stopDrawing = true;
      addSlot(this.actionSlots, 2, 1);
      this.splashImage = GameUtil.loadImage("jamdat");
      clearSlots(this.screenLayers);
      // Only the low 16 bits of the colour survive in the slot, and they come back sign-extended.
      // 0xFFFFFF therefore reaches drawLayer as -1, whose low 24 bits setColor still reads as
      // 0xFFFFFF.
      addSlot(this.screenLayers, 5, 16777215);
      addSlot(this.screenLayers, 4, 0);
      long lastTime = System.currentTimeMillis();

      while(!this.stopRequested) {
         long now = System.currentTimeMillis();
         // a long stall during play is treated like an interruption
         if(hasSlot(this.actionSlots, 24, 0) && now - lastTime > 3000L) {
            this.reloadRequested = true;
         }

         lastTime = now;
         if(this.reloadRequested) {
            // Sound and input are cleared, then the loop waits until the canvas is back; resetting
            // transitionEndTime lets a pending splash step go on at once.
            this.reloadRequested = false;
            this.soundPlayer.stop();
            this.resetInput();

            do {
               GameUtil.sleep(16);
            } while(this.suspended || this.hidden);

            this.transitionEndTime = System.currentTimeMillis();
            if(hasSlot(this.actionSlots, 24, 0)) {
               this.openGameMenu();
            }
         } else {
            if(this.frameCount % 100 == 0) {
               System.gc();
            }

            // paint clears painting after drawing, so this loop waits until the frame is drawn
            // before actions change the slots.
            this.painting = true;
            this.repaint();

            while(this.painting) {
               GameUtil.sleep(1);
            }

            this.serviceRepaints();
         }

         // Any error from an action is swallowed so the loop keeps running.
         try {
            this.processActionSlots();
         } catch (Throwable t) {
            ;
         }
      }

      MIDletBasic.exit();
   }

   /**
    * Clearing painting after drawing releases the wait in run.
    */
   public final void paint(Graphics graphics) {
      this.painting = true;
      this.drawLayers(graphics);
      this.painting = false;
   }

   // maps QWERTY letters and arrow keys onto the numeric keypad codes
   public final int mapKeyCode(int keyCode) {
      // Each test may reassign mapped, and codes not listed pass through. Arrow codes -1, -3, -4
      // and -2 become KEY_NUM2, 4, 6 and 8, so handlers mostly see number keys.
      int mapped = keyCode;
      if(keyCode == 'r' || keyCode == 'R' || keyCode == KEY_NUM1) {
         mapped = KEY_NUM1;
      }

      if(keyCode == 't' || keyCode == 'T' || keyCode == KEY_NUM2 || keyCode == -1) {
         mapped = KEY_NUM2;
      }

      if(keyCode == 'y' || keyCode == 'Y' || keyCode == KEY_NUM3) {
         mapped = KEY_NUM3;
      }

      if(keyCode == 'f' || keyCode == 'F' || keyCode == KEY_NUM4 || keyCode == -3) {
         mapped = KEY_NUM4;
      }

      if(keyCode == 'g' || keyCode == 'G' || keyCode == KEY_NUM5) {
         mapped = KEY_NUM5;
      }

      if(keyCode == 'h' || keyCode == 'H' || keyCode == KEY_NUM6 || keyCode == -4) {
         mapped = KEY_NUM6;
      }

      if(keyCode == 'v' || keyCode == 'V' || keyCode == KEY_NUM7) {
         mapped = KEY_NUM7;
      }

      if(keyCode == 'b' || keyCode == 'B' || keyCode == KEY_NUM8 || keyCode == -2) {
         mapped = KEY_NUM8;
      }

      if(keyCode == 'n' || keyCode == 'N' || keyCode == KEY_NUM9) {
         mapped = KEY_NUM9;
      }

      if(keyCode == 'm' || keyCode == 'M' || keyCode == KEY_NUM0) {
         mapped = KEY_NUM0;
      }

      if(keyCode == 'u' || keyCode == 'U' || keyCode == KEY_STAR) {
         mapped = KEY_STAR;
      }

      if(keyCode == 'j' || keyCode == 'J' || keyCode == KEY_POUND) {
         mapped = KEY_POUND;
      }

      return mapped;
   }

   /**
    * Records the raw code, maps it, swaps the soft key codes and queues the key for the next
    * handleCommand pass; up and down also set keyHeld for the repeat in command 1.
    */
   public final void keyPressed(int keyCode) {
      lastKeyCode = keyCode;
      int key = this.mapKeyCode(keyCode);
      // the two soft keys are swapped
      if(key == -6) {
         key = -7;
      } else if(key == -7) {
         key = -6;
      }

      // A second -7 within 500 ms of the last accepted one is dropped before queuing.
      if(key == -7) {
         if(System.currentTimeMillis() - this.lastRightKeyTime < 500L) {
            return;
         }

         this.lastRightKeyTime = System.currentTimeMillis();
      }

      this.keyQueue[this.keyQueueTail] = key;
      this.keyQueueTail = this.keyQueueTail + 1 & 3;
      switch(key) {
      case -2:
      case KEY_NUM8:
         this.keyHeld[1] = true;
         break;
      case -1:
      case KEY_NUM2:
         this.keyHeld[0] = true;
         return;
      default:
         break;
      }

   }

   /**
    * Clears the held flag when up or down is released, which ends the repeat.
    */
   public final void keyReleased(int keyCode) {
      switch(this.mapKeyCode(keyCode)) {
      case -2:
      case KEY_NUM8:
         this.keyHeld[1] = false;
         break;
      case -1:
      case KEY_NUM2:
         this.keyHeld[0] = false;
         return;
      default:
         break;
      }

   }

   /**
    * Empties the queue by setting both indices to 0 and clears every held flag.
    */
   final void resetInput() {
      this.keyQueueHead = 0;
      this.keyQueueTail = 0;
      this.keyHeld[3] = false;
      this.keyHeld[2] = false;
      this.keyHeld[1] = false;
      this.keyHeld[0] = false;
   }

   /**
    * Plays only when sound is enabled in the options.
    */
   final void playSound(int sound) {
      if(this.soundEnabled) {
         this.soundPlayer.play(sound);
      }

   }

   /**
    * Vibrates only when vibration is enabled in the options.
    */
   final void vibrate(int duration) {
      if(this.vibrationEnabled) {
         Display.getDisplay(MIDletBasic.instance).vibrate(duration);
      }

   }

   /**
    * MG_Impl static gives mode 1, wap 2 and wapstatic 3; off, missing or any other value gives 0.
    * A mode also needs a non-empty MG_PRODUCTS list with valid codes, or it falls back to 0. Each
    * product gets MG_BUYURI_ and MG_CATURI_ properties named by its code and an image named by the
    * lowercase code; an image that fails to load stays null.
    */
   private void initMoreGames() {
      String impl;
      if((impl = GameUtil.getAppProperty("MG_Impl")) != null && !impl.equals("off")) {
         if(impl.toLowerCase().equals("static")) {
            this.moreGamesMode = 1;
         } else if(impl.toLowerCase().equals("wap")) {
            this.moreGamesMode = 2;
         } else {
            if(!impl.toLowerCase().equals("wapstatic")) {
               this.moreGamesMode = 0;
               return;
            }

            this.moreGamesMode = 3;
         }

         String products = GameUtil.getAppProperty("MG_PRODUCTS");
         if(products == null) {
            this.moreGamesMode = 0;
            return;
         }

         this.productNames = this.splitProducts(products);
         if(this.productNames != null && this.productNames.length > 0) {
            this.productCount = this.productNames.length;
            this.productImages = new Image[this.productNames.length];
            this.buyUris = new String[this.productNames.length];
            this.categoryUris = new String[this.productNames.length];

            for(int i = 0; i < this.productNames.length; ++i) {
               this.buyUris[i] = GameUtil.getAppProperty((new StringBuffer()).append("MG_BUYURI_").append(this.productNames[i]).toString());
               this.categoryUris[i] = GameUtil.getAppProperty((new StringBuffer()).append("MG_CATURI_").append(this.productNames[i]).toString());

               try {
                  this.productImages[i] = GameUtil.loadImage(this.productNames[i].toLowerCase());
               } catch (Exception e) {
                  ;
               }
            }
         } else {
            this.moreGamesMode = 0;
         }

         return;
      }

      this.moreGamesMode = 0;
   }

   // splits a comma separated product list, keeping only known product codes
   private String[] splitProducts(String list) {
      // A 3-character entry is kept only if it occurs in the code list at a position divisible by
      // 4. Example: SIM is at 4, kept with category 1; M,H is at 6 and rejected; an unknown code
      // gives -1, whose remainder is -1. SIM,XYZ,LOG yields SIM and LOG with categories 1 and 3,
      // and duplicates are kept.
      if(list != null && !list.equals("")) {
         Vector products = new Vector();

         do {
            if(list.indexOf(',') != -1) {
               String product = list.substring(0, list.indexOf(','));
               if(product.length() == 3 && "TET,SIM,HPO,LOG".indexOf(product) % 4 == 0) {
                  products.addElement(product);
               }

               list = list.substring(list.indexOf(',') + 1);
            } else {
               if(list.length() == 3 && "TET,SIM,HPO,LOG".indexOf(list) % 4 == 0) {
                  products.addElement(list);
               }

               list = null;
            }
         } while(list != null);

         // productCategories is set here as a side effect, parallel to the returned names.
         this.productCategories = new int[products.size()];
         String[] result = new String[products.size()];

         for(int i = 0; i < result.length; ++i) {
            result[i] = (String)products.elementAt(i);
            this.productCategories[i] = "TET,SIM,HPO,LOG".indexOf(result[i]) / 4;
         }

         return result;
      } else {
         return null;
      }
   }

   // Returns the index of the chosen locale; a negative result asks for the language menu.
   public final int chooseLocale(String[] locales) {
      String forced = GameUtil.getAppProperty("Force-Locale");
      int result = -1;
      int mode;
      if(forced == null) {
         mode = 2;
      } else if((forced = forced.toLowerCase().trim()).length() < 2) {
         mode = 2;
      } else if(forced.equals("menu")) {
         mode = 1;
      } else if(forced.startsWith("auto-")) {
         mode = 3;
         forced = forced.substring(5);
      } else {
         mode = 4;
      }

      // shorten entries to their language part when that is unambiguous
      for(int i = 0; i < locales.length; ++i) {
         // Example: fr-fr becomes fr because no other entry starts with fr, so a device locale
         // such as fr-ca still matches.
         if(locales[i].length() > 2) {
            String language = locales[i].substring(0, 2);
            boolean unique = true;

            for(int j = 0; j < locales.length; ++j) {
               if(i != j && locales[j].startsWith(language)) {
                  unique = false;
                  break;
               }
            }

            if(unique) {
               locales[i] = language;
            }
         }
      }

      if(mode == 2 || mode == 3 || mode == 1) {
         result = this.matchSystemLocale(locales);
         if(mode == 1 && result > -1) {
            result = -1 - result;
         }
      }

      // Forced matching takes the first entry the forced value starts with.
      if(mode == 4 || mode == 3 && result == -1) {
         for(int i = 0; i < locales.length; ++i) {
            if(forced.startsWith(locales[i])) {
               result = i;
               break;
            }
         }
      }

      if(mode == 4 && result == -1) {
         result = this.matchSystemLocale(locales);
      }

      return result;
   }

   /**
    * Returns the first entry the device locale starts with, or -1 when the locale is missing or
    * shorter than 2 characters, or when an entry checked first is longer and begins with it.
    * Example: device en-us matches en at index 0.
    */
   private int matchSystemLocale(String[] locales) {
      int result = -1;
      String property;
      if((property = System.getProperty("microedition.locale")) != null) {
         String locale = property.toLowerCase().trim();
         int length = locale.length();
         if(length < 2) {
            return -1;
         }

         for(int i = 0; i < locales.length; ++i) {
            if(locales[i].length() > length && locales[i].startsWith(locale)) {
               return -1;
            }

            if(locale.startsWith(locales[i])) {
               return i;
            }
         }

         return result;
      }

      return result;
   }

}
