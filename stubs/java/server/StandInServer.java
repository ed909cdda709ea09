/*
 * Stand-in for the app's relay and licence servers (bpsrvNN.example), which can't be had.
 * A plain TLS server that does what the app needs of them, computed from what the apps send:
 * logins of senders and receivers, pairing codes, trusted (permanent) pairings, TANs, forwarding
 * between the two devices of a session and their stream links, and licence answers that never
 * grant a licence.
 *
 * Start:   java -cp <classes> server.StandInServer [--port 443] [--bind 127.0.0.1]
 *                [--keystore stubs/server/server.p12] [--data <file>]
 *                [--trial-minutes 60] [--trial-wait-hours 24]
 * In tests: StandInServer s = StandInServer.start(port, keystorePath); ... s.close();
 *
 * Links: every TLS connection is one Link. A link that logs in (0_, 1_, 2_) or registers
 * ("3_<uid>_<id>") is placed under a channel or stream destination; two links of different
 * devices under one place are partners, and bytes 1, 2, 3 and frames of type 0 and 10 go from each
 * to the other unchanged. Type-100 frames are requests for the stand-in itself. When one partner
 * goes, the other is closed too; the app then reconnects and registers again under the same place.
 * At a session's channel the other is closed only when the device that went has not logged in
 * again within PARTNER_WAIT_MS, so that a device restarting its session finds its partner there.
 *
 * Every session is a trial: it ends after the trial length with "!91_-2" to the devices at its
 * channel, and the sender's logins are then refused with "!0_0_3_<hours left>" for the trial wait.
 * A sender that leaves before its trial's end starts a new trial at its next login.
 */
package server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class StandInServer implements AutoCloseable {
    /** Password of the server's PKCS12 key store (see stubs/server/make-stores.sh). */
    public static final String KEYSTORE_PASSWORD = "stand-in";
    public static final String DEFAULT_KEYSTORE = "stubs/server/server.p12";
    /** Field 5 of a sender's login reply: "-1" marks a trial session, and no licence is ever granted. */
    static final String TRIAL = "-1";
    /** Host index given for stream links; the app's server-host setting points every index here. */
    static final int STREAM_HOST = 1;
    /** Unpartnered links get byte 1 after this long without a write (the app gives up after 8 s). */
    static final long KEEP_ALIVE_MS = 2000;
    /** How long a session's device whose link closed has to log in again before its partner's link is closed. */
    static final long PARTNER_WAIT_MS = 10000;
    /** Defaults of --trial-minutes and --trial-wait-hours. */
    static final double TRIAL_MINUTES = 60;
    static final double TRIAL_WAIT_HOURS = 24;

    /** A sender's running trial session: when it ends, and since when the sender is away from its channel (0 while there). */
    private static final class Trial {
        final long ends;
        long away;

        Trial(long ends) {
            this.ends = ends;
        }
    }

    private final SSLServerSocket serverSocket;
    private final Accounts accounts;
    private final LicenceDesk licences;
    private final List<Link> links = new ArrayList<>();
    /** Channel or stream destination -> the links registered under it (at most two devices). */
    private final Map<String, List<Link>> places = new HashMap<>();
    /** Sender uid -> its running trial session. */
    private final Map<String, Trial> trials = new HashMap<>();
    private volatile long trialMs = (long) (TRIAL_MINUTES * 60000);
    private volatile long trialWaitMs = (long) (TRIAL_WAIT_HOURS * 3600000);
    private volatile boolean running = true;
    private int connections;

    private StandInServer(SSLServerSocket serverSocket, Accounts accounts) {
        this.serverSocket = serverSocket;
        this.accounts = accounts;
        this.licences = new LicenceDesk(accounts);
    }

    public static StandInServer start(int port, String keystorePath) throws IOException, GeneralSecurityException {
        return start("127.0.0.1", port, keystorePath, null);
    }

    /**
     * Listens on bind:port (port 0 picks a free one) with the key in the PKCS12 store at
     * keystorePath (a file, or else a class-path resource). dataPath, if not null, keeps devices
     * and pairings across restarts.
     */
    public static StandInServer start(String bind, int port, String keystorePath, String dataPath)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = open(keystorePath)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(bind), port));
        StandInServer server = new StandInServer(socket, new Accounts(dataPath != null ? Paths.get(dataPath) : null));
        server.log("listening on " + bind + ":" + socket.getLocalPort());
        Thread accept = new Thread(server::acceptLoop, "stand-in accept");
        accept.setDaemon(true);
        accept.start();
        Thread keepAlive = new Thread(server::keepAliveLoop, "stand-in keep-alive");
        keepAlive.setDaemon(true);
        keepAlive.start();
        return server;
    }

    private static InputStream open(String path) throws IOException {
        Path file = Paths.get(path);
        if (Files.exists(file))
            return Files.newInputStream(file);
        InputStream in = StandInServer.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null)
            throw new FileNotFoundException(path);
        return in;
    }

    /** Sets the length of a trial session and the wait after one that ran out (--trial-minutes, --trial-wait-hours). */
    public StandInServer trial(double minutes, double waitHours) {
        trialMs = (long) (minutes * 60000);
        trialWaitMs = (long) (waitHours * 3600000);
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        List<Link> all;
        synchronized (this) {
            all = new ArrayList<>(links);
        }
        for (Link link : all)
            link.close();
        log("stopped");
    }

    private void acceptLoop() {
        while (running) {
            try {
                SSLSocket socket = (SSLSocket) serverSocket.accept();
                Link link;
                synchronized (this) {
                    link = new Link(this, socket, "#" + (++connections));
                    links.add(link);
                }
                log("connection " + link.name + " from " + socket.getRemoteSocketAddress());
                Thread t = new Thread(link, "stand-in link " + link.name);
                t.setDaemon(true);
                t.start();
            } catch (SocketException e) {
                break; // closed
            } catch (IOException e) {
                log("accept failed: " + e);
            }
        }
    }

    private void keepAliveLoop() {
        while (running) {
            List<Link> alone = new ArrayList<>();
            List<Link> left = new ArrayList<>();
            long now = System.currentTimeMillis();
            synchronized (this) {
                for (Link link : links) {
                    if (link.partner == null && link.isReady() && now - link.lastWrite >= KEEP_ALIVE_MS)
                        alone.add(link);
                    if (link.partner == null && link.isReady() && link.partnerLeft != 0
                            && now - link.partnerLeft >= PARTNER_WAIT_MS)
                        left.add(link);
                }
                checkTrials(now);
            }
            for (Link link : alone)
                link.sendByte(1);
            for (Link link : left) {
                log("closing " + link + ": its partner did not come back");
                link.close();
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // What a link reads

    /** Control bytes: 1 keep-alive, 2 ready, 3 "are you ready?"; forwarded, never echoed. */
    void onByte(Link link, int b) {
        Link partner;
        synchronized (this) {
            partner = link.partner;
        }
        if (partner != null && (b == 1 || b == 2 || b == 3))
            partner.sendByte(b);
    }

    void onFrame(Link link, int type, byte[] body) {
        if (type == 100) {
            onRequest(link, new String(body, StandardCharsets.UTF_8));
            return;
        }
        if (type == 0 || type == 10) {
            Link partner;
            synchronized (this) {
                partner = link.partner;
            }
            if (partner != null)
                partner.sendFrame(type, body);
        }
    }

    synchronized void onClosed(Link link) {
        if (!links.remove(link))
            return;
        log("closed " + link + (link.failure != null ? ": " + link.failure : ""));
        if (link.place != null && accounts.sessionByChannel(link.place) != null) {
            // the device may log in again: its partner waits for it (keepAliveLoop)
            Link partner = detach(link);
            if (partner != null)
                partner.partnerLeft = System.currentTimeMillis();
        } else {
            drop(link);
        }
    }

    /** Ends the trials that ran out, and forgets those whose sender left before their end. */
    private void checkTrials(long now) {
        for (Iterator<Map.Entry<String, Trial>> it = trials.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Trial> e = it.next();
            String uid = e.getKey();
            Trial trial = e.getValue();
            Accounts.Session session = accounts.session(uid);
            if (now >= trial.ends) {
                it.remove();
                accounts.endTrial(uid, now + trialWaitMs);
                log("trial of sender " + uid + " ended");
                for (Link l : places.getOrDefault(session.channel, new ArrayList<>()))
                    l.sendText("!91_-2");
            } else if (isAt(session.channel, uid)) {
                trial.away = 0;
            } else if (trial.away == 0) {
                trial.away = now;
            } else if (now - trial.away >= PARTNER_WAIT_MS) {
                it.remove();
                log("sender " + uid + " left before the end of its trial");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Requests (type-100 text, fields separated by '_')

    private synchronized void onRequest(Link link, String text) {
        String[] f = text.split("_", -1);
        try {
            switch (f[0]) {
                case "0":
                    senderLogin(link, f);
                    break;
                case "1":
                    receiverLoginByCode(link, f);
                    break;
                case "2":
                    receiverLoginToSender(link, f);
                    break;
                case "3":
                    link.uid = f[1];
                    link.sendText("!3_1");
                    join(link, f[2]);
                    break;
                case "4":
                    streamRequest(link, f);
                    break;
                case "5":
                    removeTrusted(link, f);
                    break;
                case "6":
                case "7":
                case "10":
                case "11":
                case "12": {
                    String reply = licences.answer(f);
                    log("licence request " + f[0] + " from " + link + " -> " + reply);
                    link.sendText(reply);
                    break;
                }
                default:
                    log("unknown request from " + link + ": " + text);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            log("malformed request from " + link + ": " + text);
        }
    }

    /** "0_<uid>_<add receiver 0|1>_<permanent 0|1>_<tan>_<build>". */
    private void senderLogin(Link link, String[] f) {
        String uid = f[1];
        boolean add = f[2].equals("1");
        boolean permanent = f[3].equals("1");
        String tan = f[4];
        if (accounts.known(uid)) {
            if (!accounts.tanMatches(uid, tan)) {
                refuse(link, "sender " + uid + ": TAN invalid", "!0_0_1");
                return;
            }
            long wait = accounts.trialWait(uid) - System.currentTimeMillis();
            if (wait > 0) {
                refuse(link, "sender " + uid + ": trial ended", "!0_0_3_" + (long) Math.ceil(wait / 3600000.0));
                return;
            }
        } else {
            uid = accounts.newDevice();
        }
        Accounts.Session session = accounts.session(uid);
        if (add) {
            session = accounts.newSession(uid);
            session.code = accounts.newCode();
            session.permanent = permanent;
        } else {
            // trusted receivers only: a permanent pairing, or this session's receiver still there
            boolean receiverThere = session != null && session.receiverUid != null
                    && isAt(session.channel, session.receiverUid);
            if (!accounts.hasTrustedReceiver(uid) && !receiverThere) {
                refuse(link, "sender " + uid + ": no trusted receiver", "!0_0_5");
                return;
            }
            if (session == null)
                session = accounts.newSession(uid);
            else if (!receiverThere)
                session.receiverUid = null; // a temporary pairing ends with its session
            session.code = null;
        }
        link.uid = uid;
        trials.putIfAbsent(uid, new Trial(System.currentTimeMillis() + trialMs));
        log("login sender " + link + " channel " + session.channel + (add
                ? " code " + session.code + (permanent ? " (permanent)" : " (temporary)") : " (trusted receivers only)"));
        link.sendText("!0_1_" + uid + "_" + session.channel + "_" + (session.code != null ? session.code : "-1")
                + "_" + TRIAL + "_" + accounts.tan(uid));
        join(link, session.channel);
    }

    /** "1_<uid>_<code>_<build>". */
    private void receiverLoginByCode(Link link, String[] f) {
        String uid = f[1];
        Accounts.Session session = accounts.sessionByCode(f[2]);
        // a code holds while the sender that shows it is online
        if (session == null || !isAt(session.channel, session.senderUid)) {
            refuse(link, "receiver " + uid + ": wrong code " + f[2], "!1_0_3");
            return;
        }
        if (!accounts.known(uid))
            uid = accounts.newDevice();
        session.code = null;
        session.receiverUid = uid;
        if (session.permanent)
            accounts.pair(session.senderUid, uid);
        link.uid = uid;
        log("login receiver " + link + " by code, sender " + session.senderUid + " channel " + session.channel
                + (session.permanent ? " (paired permanently)" : " (this session only)"));
        link.sendText("!1_1_" + uid + "_" + session.channel + "_" + session.senderUid + "_" + accounts.tan(uid));
        join(link, session.channel);
    }

    /** "2_<uid>_<sender uid>_<tan>_<build>": connect to the latest sender. */
    private void receiverLoginToSender(Link link, String[] f) {
        String uid = f[1];
        String sender = f[2];
        if (!accounts.known(uid)) {
            refuse(link, "receiver " + uid + ": unknown device", "!2_0_1");
            return;
        }
        if (!accounts.tanMatches(uid, f[3])) {
            refuse(link, "receiver " + uid + ": TAN invalid", "!2_0_4");
            return;
        }
        Accounts.Session session = accounts.session(sender);
        boolean senderThere = session != null && isAt(session.channel, sender);
        // a temporary pairing holds only while its session is open
        boolean thisSession = senderThere && uid.equals(session.receiverUid);
        if (!accounts.paired(sender, uid) && !thisSession) {
            refuse(link, "receiver " + uid + ": not paired with " + sender, "!2_0_1");
            return;
        }
        if (!senderThere) {
            refuse(link, "receiver " + uid + ": sender " + sender + " offline", "!2_0_3");
            return;
        }
        session.receiverUid = uid;
        link.uid = uid;
        log("login receiver " + link + " to sender " + sender + " channel " + session.channel);
        link.sendText("!2_1_" + session.channel + "_" + accounts.tan(uid));
        join(link, session.channel);
    }

    /** "4_<uid>_<0 video|1 audio>_<build>": a destination both devices join with "3_". */
    private void streamRequest(Link link, String[] f) {
        String destination = UUID.randomUUID().toString();
        log("stream " + (f[2].equals("0") ? "video" : "audio") + " for " + link + " destination " + destination);
        link.sendText("!4_1_" + destination + "_" + STREAM_HOST + "_" + f[2]);
    }

    /** "5_<uid>_<tan>_<build>": remove trusted devices. */
    private void removeTrusted(Link link, String[] f) {
        String uid = f[1];
        if (accounts.known(uid) && !accounts.tanMatches(uid, f[2])) {
            refuse(link, "remove trusted " + uid + ": TAN invalid", "!5_0_1");
            return;
        }
        int removed = accounts.known(uid) ? accounts.unpair(uid) : 0;
        log("removed " + removed + " trusted pairing(s) of " + uid);
        link.sendText("!5_1");
    }

    private void refuse(Link link, String why, String reply) {
        log("refused " + link.name + " " + why + " -> " + reply);
        link.sendText(reply);
    }

    // ---------------------------------------------------------------------------------------
    // Places: the channel of a session, or the destination of a stream

    private boolean isAt(String place, String uid) {
        List<Link> at = places.get(place);
        if (at != null)
            for (Link l : at)
                if (uid.equals(l.uid))
                    return true;
        return false;
    }

    /** Registers the link under place; two devices there become partners. */
    private void join(Link link, String place) {
        if (link.place != null) {
            Link partner = detach(link);
            if (partner != null)
                drop(partner);
        }
        List<Link> at = places.computeIfAbsent(place, k -> new ArrayList<>());
        // the same device again: its older link is replaced, its partner stays
        for (Link old : new ArrayList<>(at)) {
            if (old.uid != null && old.uid.equals(link.uid)) {
                detach(old);
                old.close();
                log("replaced " + old + " at " + place + " by " + link.name);
                at = places.computeIfAbsent(place, k -> new ArrayList<>());
            }
        }
        // a third device: the receiver that was there leaves, and its partner restarts its link
        if (at.size() >= 2) {
            Accounts.Session session = accounts.sessionByChannel(place);
            Link out = at.get(0);
            for (Link l : at)
                if (session != null && !session.senderUid.equals(l.uid))
                    out = l;
            log("replaced " + out + " at " + place);
            out.sendText("!93_");
            drop(out);
            at = places.computeIfAbsent(place, k -> new ArrayList<>());
        }
        at.add(link);
        link.place = place;
        if (at.size() == 2) {
            Link a = at.get(0);
            Link b = at.get(1);
            a.partner = b;
            b.partner = a;
            a.partnerLeft = 0;
            b.partnerLeft = 0;
            log("join " + place + ": " + a + " <-> " + b);
        }
    }

    /** Takes the link out of its place and unpairs it; returns its former partner. */
    private Link detach(Link link) {
        Link partner = link.partner;
        if (partner != null) {
            partner.partner = null;
            link.partner = null;
        }
        if (link.place != null) {
            List<Link> at = places.get(link.place);
            if (at != null) {
                at.remove(link);
                if (at.isEmpty())
                    places.remove(link.place);
            }
            link.place = null;
        }
        return partner;
    }

    /** The link goes, and so does its partner. */
    private void drop(Link link) {
        Link partner = detach(link);
        link.close();
        if (partner != null) {
            detach(partner);
            partner.close();
            log("closing partner " + partner + " of " + link);
        }
    }

    private void log(String line) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + line);
    }

    // ---------------------------------------------------------------------------------------

    private static void usage() {
        System.out.println("usage: StandInServer [--port 443] [--bind 127.0.0.1]"
                + " [--keystore " + DEFAULT_KEYSTORE + "] [--data <file>]"
                + " [--trial-minutes " + TRIAL_MINUTES + "] [--trial-wait-hours " + TRIAL_WAIT_HOURS + "]"
                + " (trial length and wait above zero)");
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        String bind = "127.0.0.1";
        String keystore = DEFAULT_KEYSTORE;
        String data = null;
        double trialMinutes = TRIAL_MINUTES;
        double trialWaitHours = TRIAL_WAIT_HOURS;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(value);
                    i++;
                    break;
                case "--bind":
                    bind = value;
                    i++;
                    break;
                case "--keystore":
                    keystore = value;
                    i++;
                    break;
                case "--data":
                    data = value;
                    i++;
                    break;
                case "--trial-minutes":
                    trialMinutes = Double.parseDouble(value);
                    i++;
                    break;
                case "--trial-wait-hours":
                    trialWaitHours = Double.parseDouble(value);
                    i++;
                    break;
                default:
                    usage();
                    return;
            }
        }
        if (!(trialMinutes > 0 && trialWaitHours > 0)) {
            // a trial and the wait after it are always in force
            usage();
            return;
        }
        StandInServer server = start(bind, port, keystore, data).trial(trialMinutes, trialWaitHours);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        while (server.running)
            Thread.sleep(1000);
    }
}
