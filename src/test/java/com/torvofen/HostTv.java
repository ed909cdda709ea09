package com.torvofen;

/** The host's part for a TV device (--tv=). */
final class HostTv {

	private HostTv() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		throw new UnsupportedOperationException("input " + name + " is not there yet");
	}
}
