/*
 * Plays the second device in a session over one TLS link to the server on this run's loopback
 * address and port 443. Only certificates from StandInServer's keystore are trusted. A daemon
 * reader thread parses the incoming stream, sends server replies (100, 101) and peer data (0, 10)
 * to separate queues, answers probe 3 with 2, and sets peerReady on 2. A daemon keep-alive thread
 * sends 1 every second, and 3 until peerReady is set. Tests send a command and then take the reply
 * with an expected prefix. The closed flag, shared by all three threads, stops both loops.
 */
package com.torvofen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import server.StandInServer;

/**
 * The other device of a session, played by a test: one link to the stand-in server that speaks the
 * app's framing (a type byte, then a 4-byte length and the body for types 0, 10, 100 and 101; a single
 * byte for 1 keep-alive, 2 ready and 3 "are you ready?"). It answers 3 with 2 and sends keep-alives, as
 * the app does, and collects what arrives.
 */
final class Peer implements AutoCloseable {

	/** One frame or control byte that arrived. */
	static final class Frame {
		/**
		 * The byte that opened the frame.
		 */
		final int type;
		final byte[] body;

		Frame(int type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		/**
		 * Always decoded as UTF-8, even for binary bodies, because next() matches prefixes on this
		 * text.
		 */
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private final SSLSocket socket;
	/**
	 * Written by the test thread, the reader (answering probes) and the keep-alive thread; the
	 * synchronized send methods keep their frames from interleaving.
	 */
	private final DataOutputStream out;
	/**
	 * Unbounded queues; next() consumes frames that don't match its prefix, so a later call never
	 * sees them.
	 */
	private final BlockingQueue<Frame> replies = new LinkedBlockingQueue<>();
	private final BlockingQueue<Frame> data = new LinkedBlockingQueue<>();
	/**
	 * Volatile so a close, or the end of the stream, seen by one thread stops the loops of the
	 * others.
	 */
	private volatile boolean closed;
	/**
	 * Set only by the reader on a type 2 byte; no shown code ever resets it.
	 */
	volatile boolean peerReady;

	/** The address tests bind the stand-in server to: its own per run, so that runs side by side don't meet. */
	static String loopback() {
		return System.getProperty("test.loopback", "127.0.0.1");
	}

	/** The pairing code that a sender's screen shows for the receiver, or null. */
	static String codeOn(String screen) {
		// Takes the first match; a screen containing "receiver: 123456" gives "123456".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("receiver: (\\d+)").matcher(screen);
		return m.find() ? m.group(1) : null;
	}

	/** Logs in as a sender that adds a receiver permanently; returns the reply's fields (split on '_'). */
	String[] loginSenderAddingReceiver() throws Exception {
		command("0__1_1__5.6");
		// The fields keep the reply's leading "!0" as field 0; joinAsReceiver takes field 2 as the
		// uid and field 4 as the code.
		return reply("!0_", 10).split("_");
	}

	/**
	 * Logs in again as the sender of an earlier {@code login} (its reply's fields), adding a receiver or
	 * ("0_<uid>_0_0_<tan>_<build>") with trusted receivers only; returns the reply's fields.
	 */
	String[] loginSenderAgain(String[] login, boolean addReceiver) throws Exception {
		// Reuses fields 2 and 6 of the earlier login reply; addReceiver only switches the middle
		// part between "_1_0_" and "_0_0_".
		command("0_" + login[2] + (addReceiver ? "_1_0_" : "_0_0_") + login[6] + "_5.6");
		return reply("!0_", 10).split("_");
	}

	/** Joins the sender that shows {@code code}; returns the reply's fields (split on '_'). */
	String[] loginReceiverByCode(String code) throws Exception {
		command("1__" + code + "_5.6");
		String reply = reply("!1_", 10);
		// Null when no "!1_" reply arrives within 10 s, so a test can check a refused join.
		return reply == null ? null : reply.split("_");
	}

	/**
	 * Logs {@code sender} in as a sender that adds a receiver, and joins the receiver phone (started here
	 * if it isn't yet) with the code it gets; returns the sender's uid.
	 */
	static String joinAsReceiver(Phone receiver, Peer sender) throws Exception {
		// A null controller means start() has not run yet; the host preference is set first
		// because it must be there before start.
		if (receiver.activityController == null)
			receiver.pref("serverHost", loopback()).start();
		String[] login = sender.loginSenderAddingReceiver();
		// Field 4 of the sender's reply is typed as the password, after the OK and Accept taps on
		// the first dialogs.
		receiver.play("button:OK", "button:Accept", "tap:buttonStartAsReceiver", "tap:buttonStartEnterSenderPassword",
				"type:editTextSenderPassword=" + login[4], "tap:buttonStartConnectToSenderByEnteredPassword");
		// awaitReady allows 20 s of settled time before the join counts as failed.
		if (!sender.awaitReady(receiver))
			throw new AssertionError("the session joins");
		return login[2];
	}

	/** Waits until the partner device answered the ready probe. */
	boolean awaitReady(Phone phone) throws Exception {
		// 40 steps of 0.5 s, 20 s at most; each step runs the phone's looper so its app can answer
		// this Peer's probe.
		for (int i = 0; i < 40 && !peerReady; i++)
			phone.perform("wait:0.5");
		return peerReady;
	}

	/** Starts the stand-in server on this run's loopback address, on the app's port. */
	static StandInServer startServer() throws Exception {
		return StandInServer.start(loopback(), 443, StandInServer.DEFAULT_KEYSTORE, null);
	}

	Peer() throws Exception {
		// The server's own keystore serves as the trust store, so exactly the certificates it
		// holds are accepted.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (java.io.FileInputStream in = new java.io.FileInputStream(StandInServer.DEFAULT_KEYSTORE)) {
			trust.load(in, StandInServer.KEYSTORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		// The host must be the same loopback address that startServer binds to.
		socket = (SSLSocket) context.getSocketFactory().createSocket(loopback(), 443);
		// Zero means no read timeout: the reader blocks until data comes or the socket closes.
		socket.setSoTimeout(0);
		out = new DataOutputStream(socket.getOutputStream());
		// The reader starts only after out is set, because it may call sendByte as soon as a probe
		// arrives.
		Thread reader = new Thread(this::read, "peer-reader");
		reader.setDaemon(true);
		reader.start();
		Thread keepAlive = new Thread(() -> {
			// Any failed send, such as on a closed socket, ends this thread through the catch.
			while (!closed) {
				try {
					sendByte(1);
					// The probe is repeated every round until the partner's ready byte arrives.
					if (!peerReady)
						sendByte(3);
					Thread.sleep(1000);
				} catch (Exception e) {
					return;
				}
			}
		}, "peer-keepalive");
		keepAlive.setDaemon(true);
		keepAlive.start();
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (!closed) {
				// read returns -1 at the end of the stream, which ends the loop; bytes of types
				// not handled below, such as keep-alive 1, are ignored.
				int type = in.read();
				if (type < 0)
					break;
				if (type == 0 || type == 10 || type == 100 || type == 101) {
					// readInt takes four big-endian bytes, the same form writeInt uses in
					// sendFrame; frame types 100 and 101 go to replies, 0 and 10 to data.
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					(type >= 100 ? replies : data).add(new Frame(type, body));
				} else if (type == 3) {
					// The probe is answered from the reader thread itself; sendByte's lock orders
					// it against the other writers.
					sendByte(2);
				} else if (type == 2) {
					peerReady = true;
				}
			}
		} catch (IOException e) {
			// the link closed
		}
		// Set after the end of the stream or an IO error, so the keep-alive loop ends and isClosed
		// reports that the link was lost.
		closed = true;
	}

	/**
	 * Synchronized with sendFrame on this Peer, so a single byte never lands inside a frame
	 * another thread is writing.
	 */
	synchronized void sendByte(int b) throws IOException {
		out.write(b);
		out.flush();
	}

	synchronized void sendFrame(int type, byte[] body) throws IOException {
		out.write(type);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	/** A command to the server (type 100). */
	void command(String text) throws IOException {
		sendFrame(100, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Peer data to the partner device (type 0), such as "#12" or "aTM_1". */
	void send(String text) throws IOException {
		sendFrame(0, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The next server reply that starts with {@code prefix}, or null after {@code seconds}. */
	String reply(String prefix, double seconds) throws InterruptedException {
		Frame f = next(replies, prefix, seconds);
		return f == null ? null : f.text();
	}

	/** The next peer data frame whose text starts with {@code prefix}, or null after {@code seconds}. */
	Frame data(String prefix, double seconds) throws InterruptedException {
		return next(data, prefix, seconds);
	}

	private static Frame next(BlockingQueue<Frame> queue, String prefix, double seconds)
			throws InterruptedException {
		// The deadline is fixed once; with seconds 10 it is now + 10000 ms, and each poll waits
		// only for the time left.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			Frame f = queue.poll(left, TimeUnit.MILLISECONDS);
			// Frames that don't match are dropped, not put back.
			if (f != null && f.text().startsWith(prefix))
				return f;
		}
		return null;
	}

	boolean isClosed() {
		return closed;
	}

	@Override
	public void close() throws IOException {
		// closed is set before the socket closes, so the reader's resulting IOException ends it
		// quietly.
		closed = true;
		socket.close();
	}
}
