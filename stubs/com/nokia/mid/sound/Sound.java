// Stand-in for Nokia's sound API (com.nokia.mid.sound), which no registry serves: there is no device to play on,
// so a Sound does nothing when played.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
