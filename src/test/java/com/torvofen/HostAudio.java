package com.torvofen;

/** The host's part for the microphone (--mic WAV: 8 kHz mono 16-bit samples through the AudioRecord shadow) and what the speaker plays (--record WAV). */
final class HostAudio {

	private HostAudio() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		throw new UnsupportedOperationException("input " + name + " is not there yet");
	}
}
