/*
 * Runs a TLS server on the loopback port the app connects to, with one accept thread and one
 * thread per link. Each link is read as frames made of a type byte, an int length and a body. Only
 * type-100 bodies count as commands: they are logged in commands and answered from replies by
 * their kind. Tests fill replies before the app sends, read commands afterwards, and close the
 * server to end every link.
 */
package com.torvofen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import server.StandInServer;

/**
 * A server for tests that sends the replies the stand-in never sends. It listens where the stand-in
 * would (this run's loopback, port 443, the stand-in's key, which the app trusts), answers each
 * command with the reply a test set for the command's kind (the text before its first "_": "0",
 * "6", "7", "12" ...), and keeps the commands it got.
 */
final class ScriptedServer implements AutoCloseable {

	/**
	 * Both collections are concurrent because link threads read replies and add commands while the
	 * test thread writes and reads them.
	 */
	final Map<String, String> replies = new ConcurrentHashMap<>();
	final List<String> commands = new CopyOnWriteArrayList<>();
	private final List<Socket> links = new CopyOnWriteArrayList<>();
	private final SSLServerSocket server;

	ScriptedServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(StandInServer.DEFAULT_KEYSTORE)) {
			keys.load(in, StandInServer.KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, StandInServer.KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(443, 50,
				InetAddress.getByName(Peer.loopback()));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket link = server.accept();
					links.add(link);
					new Thread(() -> serve(link), "scripted-link").start();
				}
			} catch (IOException closed) {
				// the server closed
			}
		}, "scripted-accept");
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket link) {
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			DataOutputStream out = new DataOutputStream(link.getOutputStream());
			int type;
			while ((type = in.read()) >= 0) {
				// Other type bytes are skipped one byte at a time, while types 0, 10 and 101 are
				// read in full and dropped so their bodies don't break the framing.
				if (type != 0 && type != 10 && type != 100 && type != 101)
					continue;
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if (type != 100)
					continue;
				String command = new String(body, StandardCharsets.UTF_8);
				commands.add(command);
				// The kind is the text before the first "_", so "7_abc_1" looks up "7"; a command
				// with no "_" looks up itself, and an unknown kind gets no reply.
				String reply = replies.get(command.split("_", 2)[0]);
				if (reply != null) {
					byte[] text = reply.getBytes(StandardCharsets.UTF_8);
					out.write(100);
					out.writeInt(text.length);
					out.write(text);
					out.flush();
				}
			}
		} catch (IOException e) {
			// the link closed
		}
	}

	@Override
	public void close() throws IOException {
		// Closing the server socket makes accept throw, which ends its thread; closing each link
		// ends its reader the same way.
		server.close();
		for (Socket link : links)
			link.close();
	}
}
