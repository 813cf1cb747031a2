package com.nokia.mid.sound;

// Stand-in for the Nokia UI API's tone player, which no registry serves: it keeps
// the player's state for SoundManager and makes no sound.
public class Sound
{
    public static final int FORMAT_TONE = 1;
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    private static final int RELEASED = 3;

    private int state = STOPPED;

    public Sound (byte[] data, int type)
    {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
    }

    public void play (int loop)
    {
        if (state != RELEASED) {
            state = PLAYING;
        }
    }

    public void stop()
    {
        if (state == PLAYING) {
            state = STOPPED;
        }
    }

    public void release()
    {
        state = RELEASED;
    }

    public void setGain (int g)
    {
        // no sound is made, so there is no volume to set
    }

    public int getState()
    {
        return state;
    }
}
