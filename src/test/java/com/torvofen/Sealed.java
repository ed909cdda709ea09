/*
 * Wraps the app's EncryptionKeys so tests can build and read type-10 bodies. awaitBody scans a
 * Peer's link for the next such frame whose opened text starts with a prefix, letting the phone
 * run between empty polls.
 */
package com.torvofen;

import java.nio.charset.StandardCharsets;

/**
 * The encrypted frames of the other device, for the encryption tests: sealed and opened with the
 * app's own crypto.EncryptionKeys, whose key (one per JVM) is the key of this run's device. A Peer
 * that plays the other device with the same password has the same key.
 */
final class Sealed {

	private Sealed() {
	}

	/** The body of a type-10 frame that carries TEXT. */
	static byte[] seal(String text) {
		return new crypto.EncryptionKeys(null).encrypt(text.getBytes(StandardCharsets.UTF_8));
	}

	/** What a type-10 body carries, or null when it does not open with the device's key. */
	static byte[] open(byte[] body) {
		return new crypto.EncryptionKeys(null).decrypt(body);
	}

	/** The next frame on that link which opens to text starting with PREFIX, while the phone runs. */
	static String await(Phone phone, Peer from, String prefix) throws Exception {
		return new String(awaitBody(phone, from, prefix), StandardCharsets.UTF_8);
	}

	/** The opened body of the next frame on that link which starts with PREFIX; every frame must be type 10. */
	static byte[] awaitBody(Phone phone, Peer from, String prefix) throws Exception {
		// Each of the 120 rounds checks one frame, or runs the phone for a quarter second when
		// none is waiting. Frames that don't open or carry another prefix are skipped, and a plain
		// frame fails at once.
		for (int i = 0; i < 120; i++) {
			Peer.Frame f = from.data("", 0.1);
			if (f != null) {
				if (f.type != 10)
					throw new AssertionError("a plain frame: " + f.text());
				byte[] body = open(f.body);
				if (body != null && new String(body, StandardCharsets.UTF_8).startsWith(prefix))
					return body;
			} else {
				phone.perform("wait:0.25");
			}
		}
		throw new AssertionError("no encrypted frame " + prefix);
	}
}
