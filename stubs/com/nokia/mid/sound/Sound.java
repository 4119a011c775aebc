package com.nokia.mid.sound;

/**
 * Stand-in for the phone's device sound API, which no registry serves here. It holds the clip so
 * the game's sound code runs its own path, but the emulator has no tone device: nothing is heard.
 * Only the members the game calls are present.
 */
public class Sound
{
    private byte[] data;

    public Sound(byte[] data, int type)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("no sound data");
        }
        this.data = data;
    }

    public void play(int loop)
    {
        if (data == null)
        {
            throw new IllegalStateException("released");
        }
    }

    public void stop()
    {
    }

    public void release()
    {
        data = null;
    }

    public void setGain(int gain)
    {
    }
}
