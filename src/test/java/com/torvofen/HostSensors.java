package com.torvofen;

/** The host's part for the built-in sensors (--sensor), USB sensors (--usb) and the battery (--battery, as the battery-changed broadcast). */
final class HostSensors {

	private HostSensors() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		throw new UnsupportedOperationException("input " + name + " is not there yet");
	}
}
