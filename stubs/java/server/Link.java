/*
 * Stand-in for the app's relay and licence servers (bpsrvNN.example), which can't be had.
 * One link is one TLS connection from the app. It reads the app's framing and hands each byte and
 * frame to StandInServer:
 *   type 0, 10, 100, 101: one type byte, a 4-byte big-endian length, then the body;
 *   any other type byte:  a control byte without length (1 keep-alive, 2 ready, 3 "are you ready?").
 */
package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

final class Link implements Runnable {
    /** Frames longer than this end the link (the app's largest are JPEG snapshots). */
    static final int MAX_FRAME = 16 * 1024 * 1024;
    /** The app sends byte 1 after 1.5 s without writing, so 30 s of silence means the link is gone. */
    static final int READ_TIMEOUT_MS = 30000;

    final StandInServer server;
    final SSLSocket socket;
    final String name;

    private OutputStream out;
    private volatile boolean ready;
    private volatile boolean closed;
    volatile long lastWrite;
    /** Why the TLS handshake failed, for the log; null otherwise. */
    volatile String failure;

    // The fields below are guarded by the server.
    /** Device id the link named in its login or registration. */
    String uid;
    /** Channel or stream destination the link is registered under, or null. */
    String place;
    /** The link that bytes and data frames are forwarded to, or null. */
    Link partner;
    /** When this link's partner at a session's channel closed, or 0. */
    long partnerLeft;

    Link(StandInServer server, SSLSocket socket, String name) {
        this.server = server;
        this.socket = socket;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            socket.setSoTimeout(READ_TIMEOUT_MS);
            socket.startHandshake();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            synchronized (this) {
                out = socket.getOutputStream();
            }
            ready = true;
            while (!closed) {
                int type = in.read();
                if (type < 0)
                    break;
                if (type == 0 || type == 10 || type == 100 || type == 101) {
                    int length = in.readInt();
                    if (length < 0 || length > MAX_FRAME)
                        break;
                    byte[] body = new byte[length];
                    in.readFully(body);
                    server.onFrame(this, type, body);
                } else {
                    server.onByte(this, type);
                }
            }
        } catch (IOException e) {
            // the app closed the connection, or it broke
            if (!ready)
                failure = e.toString();
        } finally {
            close();
            server.onClosed(this);
        }
    }

    boolean isReady() {
        return ready && !closed;
    }

    void sendByte(int b) {
        write(new byte[] { (byte) b });
    }

    void sendFrame(int type, byte[] body) {
        byte[] frame = new byte[body.length + 5];
        frame[0] = (byte) type;
        frame[1] = (byte) (body.length >>> 24);
        frame[2] = (byte) (body.length >>> 16);
        frame[3] = (byte) (body.length >>> 8);
        frame[4] = (byte) body.length;
        System.arraycopy(body, 0, frame, 5, body.length);
        write(frame);
    }

    /** A server reply: a type-100 frame with UTF-8 text. */
    void sendText(String text) {
        sendFrame(100, text.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void write(byte[] bytes) {
        if (out == null || closed)
            return;
        try {
            out.write(bytes);
            out.flush();
            lastWrite = System.currentTimeMillis();
        } catch (IOException e) {
            // the reader sees the closed socket and reports the link as gone
            close();
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public String toString() {
        return name + (uid != null && !uid.isEmpty() ? " (" + uid + ")" : "");
    }
}
