/*
 * Stand-in for the Nokia UI sound API (com.nokia.mid.sound.Sound), a device API that no package
 * registry serves. It holds only the members Main_2 calls and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
