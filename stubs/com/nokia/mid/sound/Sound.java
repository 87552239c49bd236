package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API: the phone's speaker is a device, so playing only prints
 * what would sound.
 */
public class Sound
{
    private final String description;

    public Sound(int freq, long duration)
    {
        description = "tone " + freq + " Hz " + duration + " ms";
    }

    public Sound(byte[] data, int type)
    {
        description = "sound type " + type + ", " + data.length + " bytes";
    }

    /** A loop count of 0 plays the sound until it is stopped. */
    public void play(int loop)
    {
        System.out.println(loop == 0 ? description + ", looped" : description);
    }

    /**
     * Does nothing here; Nokia's stops playback.
     */
    public void stop()
    {
    }
}
