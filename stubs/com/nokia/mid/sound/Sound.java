package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: the phone's speaker. It plays
 * nothing and keeps only the state that the game asks for.
 */
public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private int state = SOUND_STOPPED;

	public Sound(final byte[] data, final int type) {
	}

	public void play(final int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public void release() {
		state = SOUND_UNINITIALIZED;
	}

	public int getState() {
		return state;
	}
}
