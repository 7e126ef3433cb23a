package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, a sound device that no registry serves. It accepts the
 * tone data and plays nothing.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing, unlike Nokia's Sound.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
