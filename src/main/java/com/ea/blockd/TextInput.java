/*
 * Multi-tap entry of up to nine characters, drawn with an external renderer. Each press of a digit
 * key cycles through that key's letters from KeyTable.keySequences and holds the current one as a
 * pending character. The pending character is moved into the buffer when a different key is
 * pressed, on key -4, on getText, or when tick finds two idle seconds. tick must be called
 * regularly for that timeout and for the cursor blink. renderer starts null and must be set before
 * paint, and all input and drawing are ignored while the field is hidden.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

public final class TextInput
{
    /**
     * 0 means no key is remembered, so the next press is not treated as a change of key.
     */
    private int lastKey;
    /**
     * Copy of the buffer used for drawing, refreshed on commit and on backspace.
     */
    private String text;
    private long lastKeyTime;
    /**
     * While true, tick commits pendingChar after more than 2000 ms without a key: with a press at
     * 5000, the first tick after 7000 commits it.
     */
    private boolean pendingCommit;
    /**
     * '\0' means no character is pending.
     */
    private char pendingChar;

    private StringBuffer buffer;

    private boolean visible;
    public TextRenderer renderer;

    private long lastBlinkTime;
    /**
     * Position in the current key's sequence that the next press will show.
     */
    private byte cycleIndex;
    private boolean cursorOn;

    int left;
    int height;

    public TextInput(int left, int height)
    {
        this.buffer = new StringBuffer();

        this.lastKeyTime = 0;
        this.pendingChar = '\0';
        this.lastKey = 0;
        this.cycleIndex = 0;

        this.left = left;
        this.height = height;

        this.pendingCommit = false;
        this.text = "";

        this.renderer = null;

        this.lastKeyTime = 0;
        this.lastBlinkTime = 0;

        this.visible = false;
        this.cursorOn = true;
    }

    final void setVisible(boolean visible)
    {
        this.visible = visible;
        // Restarting both timers keeps an old pending character from being committed at once and
        // restarts the blink.
        this.lastKeyTime = this.lastBlinkTime = System.currentTimeMillis();
    }

    final void tick()
    {
        if (!this.visible)
        {
            return;
        }

        long curTime = System.currentTimeMillis();

        if (this.pendingCommit && curTime - this.lastKeyTime > 2000)
        {
            this.commitPending();
        }

        if (curTime - this.lastBlinkTime > 300)
        {
            this.lastBlinkTime = curTime;
            this.cursorOn = !this.cursorOn;
        }
    }

    final void paint(Graphics g, int x, int y)
    {
        if (!this.visible)
        {
            return;
        }

        int left = x, top = y;
        int height = this.height;
        int bottom = top + height - 1;

        int textWidth = this.text.length() > 0 ? this.renderer.stringWidth(this.text) : 0;

        int pendingCursorX = left + 3 + textWidth;

        // draw text before the pending char
        this.renderer.drawText(g, this.text, left + 3, bottom - this.renderer.getDescent());

        // draw the pending char
        String pendingText = new String("");

        // The pending character is shown only while the buffer has room, matching commitPending's
        // nine-character limit.
        if (this.buffer.length() < 9 && this.pendingChar != '\0')
        {
            pendingText = new String("" + this.pendingChar);
            this.renderer.drawText(g, pendingText, pendingCursorX, bottom - 2 - this.renderer.getDescent());
        }

        if (this.cursorOn)
        {
            g.setColor(0xffffffff);

            int cursorX = pendingCursorX + (pendingText.length() > 0 ? this.renderer.stringWidth(pendingText) : 0);

            for (int i = 0; i < 2; i++)
            {
                g.drawLine(cursorX + i, bottom - 8, cursorX + i, bottom - 1);
            }
        }
    }

    public final void onKey(int key)
    {
        if (!this.visible)
        {
            return;
        }
        // The first key after a reset or commit is only recorded, so it cannot trigger a commit.
        if (this.lastKey == 0)
        {
            this.lastKey = key;
        }

        if (key > 31 && key < 127)
        {
            // A change of key commits the previous key's pending character, and a printable
            // non-digit key adds nothing itself.
            if (this.lastKey != key)
            {
                this.lastKeyTime = System.currentTimeMillis();
                this.pendingCommit = true;
                this.commitPending();
            }

            if (key >= '0' && key <= '9')
            {
                this.lastKeyTime = System.currentTimeMillis();
                this.pendingCommit = true;

                // Digits map to entries 121 to 130, so '2' reads entry 123. With a three-letter
                // sequence, successive presses show letters 0, 1, 2, then 0 again.
                String seq = KeyTable.keySequences[121 + (key - '0')];

                // Guards against an index left over from a longer sequence.
                if (this.cycleIndex >= seq.length())
                {
                    this.cycleIndex = 0;
                }

                this.pendingChar = seq.charAt(this.cycleIndex);

                if (this.cycleIndex + 1 < seq.length())
                {
                    this.cycleIndex++;
                }
                else
                {
                    this.cycleIndex = 0;
                }
            }

            this.lastKey = key;
        }
        else if (key == -4)
        {
            // The space is pending but pendingCommit stays false, so tick never commits it. The
            // next digit commits it because lastKey -4 differs from that digit.
            this.commitPending();
            this.pendingChar = ' ';
            this.lastKey = key;
        }
        else if (key == -3 || key == -8)
        {
            this.backspace();
        }
    }

    /**
     * Moves the last committed character back to pending. A following digit replaces it, because
     * lastKey is 0 and no commit runs, while key -4 or getText appends it again.
     */
    public final void backspace()
    {
        this.pendingCommit = false;
        this.lastKeyTime = System.currentTimeMillis();

        if (this.buffer.length() > 0)
        {
            this.pendingChar = this.buffer.charAt(this.buffer.length() - 1);
            this.buffer.deleteCharAt(this.buffer.length() - 1);
            this.text = this.buffer.toString();
        }
        else
        {
            this.pendingChar = '\0';
        }

        this.cycleIndex = 0;
        this.lastKey = 0;
    }

    private void commitPending()
    {
        // With nine characters already stored, nothing changes and the pending state stays as it
        // is.
        if (this.buffer.length() < 9)
        {
            if (this.pendingChar != '\0')
            {
                this.buffer.append(this.pendingChar);
            }

            this.text = this.buffer.toString();
            this.pendingCommit = false;
            this.lastKeyTime = System.currentTimeMillis();
            this.cycleIndex = 0;
            this.pendingChar = '\0';
            this.lastKey = 0;
        }
    }

    public final String getText()
    {
        this.commitPending();

        // Trimming drops leading and trailing spaces entered with key -4.
        return this.buffer.toString().trim();
    }

    /**
     * Clears the entered text but keeps visibility, renderer and blink state.
     */
    public final void reset()
    {
        this.buffer = new StringBuffer();

        this.lastKeyTime = 0;
        this.pendingChar = '\0';
        this.lastKey = 0;
        this.cycleIndex = 0;

        this.pendingCommit = false;

        this.text = "";
    }
}
