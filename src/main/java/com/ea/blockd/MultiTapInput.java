package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

/**
 * Collects up to 9 characters of upper-case text from key presses. Each press sets a pending
 * character, which is committed by the next press of another key, by a 2000 ms idle timeout or by
 * getText(). Both tick() and paint() do nothing until setEnabled(true).
 */
public final class MultiTapInput
{
    /** Text input field size */
    int        width, height;

    /** Text string we are editing */
    private StringBuffer buffer = new StringBuffer();
    /**
     * Copy of buffer, refreshed after every buffer change so paint() need not rebuild the string
     * each frame.
     */
    private String text;

    /** Time we last got a key */
    private long       lastKeyTime = 0;    
    private long       lastBlinkTime;

    /** Last key is used to find if we have switched keys or continued */
    private char       pendingChar = 0;
    /**
     * 0 means no key yet. -1 is a value no key matches, so the next printable press always
     * commits.
     */
    private int        lastKey = 0;
    
    /** Pending character timeout, enabled state and flashing cursor */
    private boolean    timing;
    private boolean    enabled;
    private boolean    cursorVisible;    

    /**
     * Must be set before paint() runs while enabled, since paint() draws with it unconditionally.
     */
    public BitmapFont font;

    /** MultiTapInput constructor - sets field size */
    public MultiTapInput( int w, int h ) 
    {
        width  = w;
        height = h;
        timing  = false;
        text    = "";
        font = null;
        lastKeyTime   = 0;
        lastBlinkTime = 0;
        enabled      = false;
        cursorVisible = true;
    }

    final void setEnabled( boolean e )
    {
        enabled       = e;
        // Restarts both timers so the first timeout and first blink count from enabling, not from
        // construction.
        lastKeyTime   = lastBlinkTime = System.currentTimeMillis();
    }

    final void tick()
    {
        if( !enabled ) return;
        
        // Read clock
        final long now = System.currentTimeMillis();

        // We need to commit the pending character if we have timed out
        if( timing && (now - lastKeyTime) > 2000 )
        {
            commitPending();
        }

        // Make cursor flash
        if( (now - lastBlinkTime) > 300 )
        {
            lastBlinkTime = now;
            // Toggles after more than 300 ms, so one full on/off cycle takes a little over 600 ms.
            cursorVisible = !cursorVisible;
        }
    }

    final void paint( Graphics g, int x, int y )
    {
        if( !enabled ) return;

        // Pass in the textfield position
        int left   = x; 
        int top    = y;
        // Last pixel row inside the field, e.g. y=100, height=20 gives 119.
        int bottom = y      + height - 1;

        // Remember x position of cursor 
        int xo = left + 5 + ( (text.length() > 0) ? font.stringWidth( text ) : 0 );

        // Draw text so far
        font.drawString( g, text, left + 5, bottom - font.getHeight() );

        // Draw any pending character - raised slightly
        String pending = new String();

        // Matches commitPending()'s 9-character limit, so a pending character that could never be
        // committed is not shown.
        if( buffer.length() < 9 && pendingChar != 0 )
        {
            pending = pendingChar + "";
            font.drawString( g, pending, xo, bottom - 2 - font.getHeight() );
        }

        // Draw the cursor
        if( cursorVisible )
        {
            g.setColor( 0xFFFFFF );
            xo += (pending.length() > 0) ? font.stringWidth( pending ) : 0;
            // Two one-pixel lines make a 2 px wide cursor spanning 10 rows, from bottom-10 to
            // bottom-1.
            for( int x1 = 0; x1 < 2; x1++ )
            {
                g.drawLine( xo + x1, bottom  - 10, xo + x1, bottom - 1 );
            }
        }
    }

    /** Converts key code to char */
    public final char keyToChar( int code ) 
    {
        // '*' and '#' produce letters. Any other code not listed returns 0, which leaves no
        // pending character.
        if (code == '*' ) return 'u';
        if (code == '#' ) return 'j';
        if (code == 'q' ) return 'q';
        if (code == 'w' ) return 'w';
        if (code == 'e' ) return 'e';
        if (code == 'r' ) return 'r';
        if (code == 't' ) return 't';
        if (code == 'y' ) return 'y';
        if (code == 'u' ) return 'u';
        if (code == 'i' ) return 'i';
        if (code == 'o' ) return 'o';
        if (code == 'p' ) return 'p';
        if (code == 'a' ) return 'a';
        if (code == 's' ) return 's';
        if (code == 'd' ) return 'd';
        if (code == 'f' ) return 'f';
        if (code == 'g' ) return 'g';
        if (code == 'h' ) return 'h';
        if (code == 'j' ) return 'j';
        if (code == 'k' ) return 'k';
        if (code == 'l' ) return 'l';
        if (code == 'z' ) return 'z';
        if (code == 'x' ) return 'x';
        if (code == 'c' ) return 'c';
        if (code == 'v' ) return 'v';
        if (code == 'b' ) return 'b';
        if (code == 'n' ) return 'n';
        if (code == 'm' ) return 'm';

        // failed to map to character
        return (char)0;
    }

    /** Add a key to the text box */
    public final void keyPressed( int key ) 
    {
        if( !enabled ) return;
        
        // Set last key
        if( lastKey == 0 ) lastKey = key;

        // The character comes from BlockGameCanvas.lastKeyCode, not from key. Only printable ASCII
        // (0x20..0x7e) takes this branch. Every other key is handled by its key code below.
        if( BlockGameCanvas.lastKeyCode > 0x1f && BlockGameCanvas.lastKeyCode < 0x7f )
        {
            // If new key pressed, commit pending character to text
            if( lastKey != key )
            {
                commitPending();
                // Set after commitPending() has cleared lastKey to 0, so the check above does not
                // refill it. Every later printable press then commits the previous character.
                lastKey = -1;
            }
            
            // Set new pending character, toUppercase() here, and only display
            // in upper case :)
            pendingChar = (new String( keyToChar( BlockGameCanvas.lastKeyCode ) + "")).toUpperCase().charAt( 0 );

            // Reset timer, after any commit, so the idle timeout commits this character
            lastKeyTime = System.currentTimeMillis();
            timing      = true;
        }
        else
        {
            // push pending character
            if( key == -4 ) // add a space
            {
                commitPending();
                // The space only becomes pending. It is committed like any other character.
                pendingChar = ' ';
                lastKey = -1;
            }
            else if( key == -3 || key == -8 ) // erase last letter
            {
                backspace();
            }
        }
    }

    public final void backspace()
    {
        timing      = false;
        lastKeyTime = System.currentTimeMillis();

        // Remove last character and remove it from text field
        // Nothing pending means the idle timeout has committed the last letter shown: erase it
        if( pendingChar == 0 && buffer.length() > 0 )
            text = buffer.deleteCharAt( buffer.length() - 1 ).toString();
        if( buffer.length() > 0 )
        {
            // The pending letter, the last one shown, is dropped. The letter before it moves back
            // to pending, so the next key commits it again.
            pendingChar = buffer.charAt( buffer.length() - 1 );
            buffer.deleteCharAt( buffer.length() - 1 );
            text        = buffer.toString();
        }
        else
            pendingChar = 0;

        // Forget the last key
        lastKey = -1;
    }

    /** Commit any pending character to the buffer */
    private void commitPending() 
    {
        // When the buffer already holds 9 characters, nothing is committed, and the pending
        // character and timing state are left as they were.
        if( buffer.length() < 9 )
        {
            // Add committed letter to MultitapInput
            if( pendingChar != 0 )
            {
                buffer.append(pendingChar);
            }

            // Grab new version
            text = buffer.toString();
            
            // Reset standard things
            timing         = false;
            lastKeyTime    = System.currentTimeMillis();
            pendingChar    = 0;
            lastKey        = 0;
        }

    }

    /** Result */
    public final String getText()
    {
        // Commit any pending character to the buffer so the last character
        // is not lost
        commitPending();

        // Trim trailing spaces
        return buffer.toString().trim();
    }

    /** Reset after GetText() */
    public final void reset()
    {
        // Only the text state is cleared. Font, size, enabled flag and blink state keep their
        // values.
        buffer      = new StringBuffer();
        lastKeyTime = 0;

        pendingChar = 0;
        lastKey     = 0;
        timing      = false;
        text        = "";
    }
}
