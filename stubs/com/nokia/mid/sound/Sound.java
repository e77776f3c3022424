package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: the
 * phone's tone player is a device, so this one only keeps the tone data and
 * whether it is playing.
 */
public class Sound {

    /** Tone data in the Smart Messaging ringing tone format */
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private final int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /** Marks the tone as playing; nothing is heard here */
    public void play(int loop) {
        // Here loop is ignored and the tone never ends by itself, unlike the phone, where loop
        // sets the repeats.
        playing = data != null && type == FORMAT_TONE;
    }

    public void stop() {
        playing = false;
    }
}
