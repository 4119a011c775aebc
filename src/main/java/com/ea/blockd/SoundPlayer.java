/*
 * Plays short tone clips and one MIDI theme bundled as resources, with index 0 as the theme in a
 * media Player and every other index as a device Sound built from raw bytes. readResource fills
 * clipData, loadClip turns those bytes into a playable object, and playClip stops the current
 * clip, reads and loads the requested one if needed, then starts it. stopClip releases one clip
 * and releaseAll releases them all. All state is static and shared by every instance, and the
 * constructor must run before anything touches the sounds array.
 */
package com.ea.blockd;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    final static String[] soundNames = { "theme", "alarm", "time-out", "dropwild", "earnwild", "f3", "gameover", "gamestart", "heart", "imperfect", "newrecord", "perfect", "ready3a", "ready3b", "time-up", "clear1", "clear2", "clear3", "clear5", "clear10", "clear15" };

    /**
     * A request arriving less than this many milliseconds after the last successful start is
     * dropped: with a start at 10000, a request at 11500 is ignored and one at 12000 is allowed,
     * since 2000 is not below 2000.
     */
    final static long MIN_DELTA = 2000;
    /**
     * -1 means nothing has started yet, so the first request is never throttled.
     */
    static long lastPlayTime = -1;

    /**
     * Index of the last clip that started, reset to -1 by releaseAll.
     */
    static int currentIndex = -1;

    static Sound[] sounds = null;
    static Player midiPlayer = null;
    /**
     * Once true, later requests for the theme return at once, and any other accepted request
     * clears it.
     */
    static boolean musicActive = false;

    /**
     * Raw resource bytes, indexed like soundNames.
     */
    static byte[][] clipData = new byte[soundNames.length][];
    static int lastIndex = -1;

    /**
     * Allocates the shared static array, so a second construction drops references to any Sound
     * objects already loaded.
     */
    public SoundPlayer()
    {
        sounds = new Sound[soundNames.length];
    }

    public synchronized final boolean isPlaying()
    {
        return false;
    }

    /**
     * Reads every resource before building any player, and pauses 100 ms between the two passes.
     */
    final void preloadAll()
    {
        for (int i = 0; i < sounds.length; i++)
        {
            readResource(i);
        }
        try
        {
            Thread.sleep(100);
        }
        catch (Exception e)
        {
        }
        for (int i = 0; i < sounds.length; i++)
        {
            loadClip(i);
        }
    }

    public synchronized final void play(int index)
    {
        playClip(index);
    }

    public synchronized final void stop()
    {
        releaseAll();
    }

    public final void close()
    {
        releaseAll();
    }

    /**
     * The theme check runs before the time throttle, so a repeated theme request returns early
     * without consulting lastPlayTime.
     */
    public static final void playClip(int index)
    {
        if (index == 0 && musicActive)
        {
            return;
        }

        if (lastPlayTime != -1 && System.currentTimeMillis() - lastPlayTime < MIN_DELTA)
        {
            return;
        }

        if (index == 0)
        {
            musicActive = true;
        }
        else
        {
            musicActive = false;
        }

        if (currentIndex != -1)
        {
            if (currentIndex != 0)
            {
                try
                {
                    sounds[currentIndex].stop();
                    sounds[currentIndex].release();
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                stopClip(0);
            }
        }

        if (clipData[index] == null || clipData[index].length == 0)
        {
            readResource(index);
        }

        // Releasing the requested clip nulls its slot or the MIDI player, so the checks below
        // always rebuild it from clipData.
        stopClip(index);

        try
        {
            if (index != 0)
            {
                if (sounds[index] == null)
                {
                    loadClip(index);
                }
            }
            else
            {
                if (midiPlayer == null)
                {
                    loadClip(0);
                }
            }
        }
        catch (Exception e)
        {
        }

        if (index != 0)
        {
            if (sounds[index] != null)
            {
                try
                {
                    sounds[index].setGain(255);
                    sounds[index].play(index == 0 ? 0 : 1);
                    currentIndex = index;
                    lastPlayTime = System.currentTimeMillis();
                }
                catch (Exception e)
                {
                    // On failure the clip is rebuilt for a later request, and currentIndex and
                    // lastPlayTime stay unchanged, so no throttle window starts.
                    stopClip(index);
                    loadClip(index);
                }
            }
        }
        else
        {
            if (midiPlayer != null)
            {
                try
                {
                    midiPlayer.start();
                    currentIndex = index;
                    lastPlayTime = System.currentTimeMillis();
                }
                catch (Exception e)
                {
                    stopClip(0);
                    loadClip(0);
                }
            }
        }
    }

    /**
     * Each release step sits in its own try, so a failing stop still lets release, deallocate or
     * close run and the reference is always nulled.
     */
    static final void stopClip(int index)
    {
        if (index != -1)
        {
            if (index != 0)
            {
                if (sounds[index] != null)
                {
                    try
                    {
                        sounds[index].stop();
                    }
                    catch (Exception e)
                    {
                    }
                    try
                    {
                        sounds[index].release();
                    }
                    catch (Exception e)
                    {
                    }

                    sounds[index] = null;
                }
            }
            else
            {
                try
                {
                    midiPlayer.stop();
                }
                catch (Exception e)
                {
                }
                try
                {
                    midiPlayer.deallocate();
                }
                catch (Exception e)
                {
                }
                try
                {
                    midiPlayer.close();
                }
                catch (Exception e)
                {
                }

                midiPlayer = null;
            }
        }
    }

    /**
     * The loop already passes index 0 to stopClip, so the later stopClip(0) meets a null player
     * and its exceptions are swallowed.
     */
    static final void releaseAll()
    {
        if (sounds != null)
        {
            for (int i = 0; i < sounds.length; i++)
            {
                stopClip(i);
                sounds[i] = null;
            }

            currentIndex = -1;
        }

        stopClip(0);
        musicActive = false;
        System.gc();
    }

    /**
     * The MIDI player is prefetched right after creation, while other clips become a Sound of type
     * 1. If creation throws, the slot is nulled, and for index 0 the player keeps whatever value
     * it had.
     */
    static final void loadClip(int index)
    {
        if (sounds[index] != null)
        {
            stopClip(index);
        }

        try
        {
            if (index == 0)
            {
                midiPlayer = Manager.createPlayer(new ByteArrayInputStream(clipData[0]), "audio/midi");
                midiPlayer.prefetch();
            }
            else
            {
                sounds[index] = new Sound(clipData[index], 1);
            }

            Thread.sleep(5);
        }
        catch (Exception e)
        {
            // failed to load clip
            sounds[index] = null;
            return;
        }
    }

    static final void readResource(int index)
    {
        // Index 0 opens "/theme.mid", and index 3, for example, opens "/dropwild.ott".
        InputStream is = SoundPlayer.class.getResourceAsStream("/" + soundNames[index] + (index == 0 ? ".mid" : ".ott"));

        System.out.println("opening " + soundNames[index]);

        try
        {
            int bytesRead = 0;
            // available() only sizes the first buffer; reading continues to the end of the stream.
            ByteArrayOutputStream data = new ByteArrayOutputStream(is.available());
            byte[] buffer = new byte[512];

            while ((bytesRead = is.read(buffer)) != -1)
            {
                data.write(buffer, 0, bytesRead);
            }

            // If the resource is missing, the stream is null, the exception is swallowed and
            // clipData[index] keeps its earlier value.
            clipData[index] = data.toByteArray();
        }
        catch (Exception e)
        {
        }

        try
        {
            is.close();
        }
        catch (Exception e)
        {
        }
    }
}
