/*
 * Stand-in for the app's relay and licence servers (bpsrvNN.example), which can't be had.
 * What the stand-in knows about the devices: the device ids it issued with their TANs, the
 * permanent pairings of a sender with its trusted receivers, until when a sender whose trial ran
 * out must wait, and each sender's open session (its channel and pairing code). Devices, pairings
 * and waits can be kept in a file, so that a restarted stand-in still knows them; sessions live
 * only as long as the process.
 *
 * File format, one entry a line:
 *   device <uid> <tan>
 *   pair <sender uid> <receiver uid>
 *   trial <sender uid> <end of the wait, ms since 1970>
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Accounts {
    /** One sender login: the channel both control links join, and the code a receiver types. */
    static final class Session {
        final String senderUid;
        final String channel;
        /** The pairing code shown on the sender, or null once used or for a trusted-only login. */
        String code;
        /** Whether a receiver that joins by the code becomes a trusted receiver. */
        boolean permanent;
        /** The receiver that joined this session, or null. */
        String receiverUid;

        Session(String senderUid, String channel) {
            this.senderUid = senderUid;
            this.channel = channel;
        }
    }

    private final Map<String, String> tans = new LinkedHashMap<>();
    private final Set<String> pairings = new LinkedHashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> trialWaits = new HashMap<>();
    private final Path file;
    private final SecureRandom random = new SecureRandom();

    Accounts(Path file) throws IOException {
        this.file = file;
        if (file != null && Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] f = line.trim().split(" ");
                if (f.length == 3 && f[0].equals("device"))
                    tans.put(f[1], f[2]);
                else if (f.length == 3 && f[0].equals("pair"))
                    pairings.add(f[1] + " " + f[2]);
                else if (f.length == 3 && f[0].equals("trial"))
                    trialWaits.put(f[1], Long.parseLong(f[2]));
            }
        }
    }

    synchronized boolean known(String uid) {
        return tans.containsKey(uid);
    }

    synchronized String tan(String uid) {
        return tans.get(uid);
    }

    synchronized boolean tanMatches(String uid, String tan) {
        return tan != null && tan.equals(tans.get(uid));
    }

    /** Issues a new device id (UUID text) with its own TAN. */
    synchronized String newDevice() {
        String uid = UUID.randomUUID().toString();
        tans.put(uid, hex(16));
        save();
        return uid;
    }

    synchronized void pair(String sender, String receiver) {
        if (pairings.add(sender + " " + receiver))
            save();
    }

    synchronized boolean paired(String sender, String receiver) {
        return pairings.contains(sender + " " + receiver);
    }

    synchronized boolean hasTrustedReceiver(String sender) {
        for (String p : pairings)
            if (p.startsWith(sender + " "))
                return true;
        return false;
    }

    /** Removes every pairing this device is part of, as sender or as receiver. */
    synchronized int unpair(String uid) {
        int removed = 0;
        for (Iterator<String> it = pairings.iterator(); it.hasNext();) {
            String[] p = it.next().split(" ");
            if (p[0].equals(uid) || p[1].equals(uid)) {
                it.remove();
                removed++;
            }
        }
        for (Session s : sessions.values())
            if (uid.equals(s.senderUid) || uid.equals(s.receiverUid))
                s.receiverUid = null;
        save();
        return removed;
    }

    /** Until when (ms since 1970) the sender must wait for a new trial session; 0 if it need not. */
    synchronized long trialWait(String sender) {
        return trialWaits.getOrDefault(sender, 0L);
    }

    /** The sender's trial ran out: no new one until waitUntil. */
    synchronized void endTrial(String sender, long waitUntil) {
        trialWaits.put(sender, waitUntil);
        save();
    }

    synchronized Session session(String senderUid) {
        return sessions.get(senderUid);
    }

    /** A new session with a new channel; it replaces the sender's earlier one. */
    synchronized Session newSession(String senderUid) {
        Session s = new Session(senderUid, UUID.randomUUID().toString());
        sessions.put(senderUid, s);
        return s;
    }

    synchronized Session sessionByCode(String code) {
        for (Session s : sessions.values())
            if (code.equals(s.code))
                return s;
        return null;
    }

    synchronized Session sessionByChannel(String channel) {
        for (Session s : sessions.values())
            if (channel.equals(s.channel))
                return s;
        return null;
    }

    /** A fresh six-digit pairing code that no open session holds. */
    synchronized String newCode() {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1000000));
        } while (sessionByCode(code) != null);
        return code;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private void save() {
        if (file == null)
            return;
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> e : tans.entrySet())
            lines.add("device " + e.getKey() + " " + e.getValue());
        for (String p : pairings)
            lines.add("pair " + p);
        for (Map.Entry<String, Long> e : trialWaits.entrySet())
            lines.add("trial " + e.getKey() + " " + e.getValue());
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.out.println("could not save " + file + ": " + e);
        }
    }
}
