package com.torvofen;

/** The host's part for the camera (--camera SPEC through the Camera shadow) and its preview frames (--frames IMAGE, in NV21). */
final class HostCamera {

	private HostCamera() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		throw new UnsupportedOperationException("input " + name + " is not there yet");
	}
}
