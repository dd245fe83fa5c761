package stubs.ptt;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.norvivex.flex.NorvivexProto;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the PTT server the app logs in to (not available): TLS on one port with the app's
 * framing (u16 type, u32 length, protobuf of NorvivexProto), UDP on the same port. It checks
 * Version/Authenticate against a users file ("name sha1-hex-of-password [user_id] [key=value ...]" a
 * line, the flags going into the user's UserState config, and "@server key=value ..." for the
 * server flags of ServerRecord; the client sends the SHA-1 hex), rejects wrong ones, serves the channels of a channels file
 * ("id parent name" a line), tells every user about the others (UserState), sends CryptSetup
 * (unless TCP is forced), ServerRecord and ServerSync, moves users between channels, grants the
 * floor of a channel to one talker at a time (PttUpdate), relays that talker's voice to the
 * channel and to the clients that listen to it besides their own (UserState listening_channels)
 * (UDP tunnel over TCP, or encrypted UDP), relays TAMessage with ids and timestamps and
 * answers TAMessageReq from its history, relays CallReq/CallRes/CallEnd (busy when the called user
 * is in a call) and Notification (actor = sender's user id) to their targets, makes the temporary
 * channels clients ask for (ChannelState), moves another user when a UserState names its session,
 * answers Ping, changes a user's password when asked (old_ps/new_ps), tells clients the state
 * of the server licence (licenseState), relays video packets (UDP type 0) to the others in the
 * sender's channel and a user's whisper voice (target 2) to those whose ambience listening it accepted.
 * It keeps the OFS orders of the task manager's OFS back end ("@order id user,user s=subject d=description
 * p=priority" lines, "_" for a space) and answers OfsAction: NewOfs with the user's orders (Ofs), Update sets the
 * comment, Accept/Reject/Done set the user's part (Accept and Done the order's too); changes go to its users.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ptt.PttServer
 *            -Dexec.args="127.0.0.1 65000 users.txt channels.txt [force_tcp] [files=4000]"
 */
public class PttServer {

    /** Wire ids: the order of the app's NorvivexProtocol.MessageType. */
    static final int VERSION = 0, UDP_TUNNEL = 1, AUTHENTICATE = 2, PING = 3, REJECT = 4, SERVER_SYNC = 5,
            CHANNEL_STATE = 7, USER_REMOVE = 8, USER_STATE = 9, CRYPT_SETUP = 15, PERMISSION_QUERY = 20, CALL_REQ = 26,
            CALL_RES = 27, CALL_END = 28, PTT_REQUEST = 29, PTT_UPDATE = 30, TA_MESSAGE_REQ = 32, TA_MESSAGE = 33,
            TA_MESSAGE_LIST = 34, OFS = 38, OFS_ACTION = 39, NOTIFICATION = 41, SERVER_RECORD = 45;

    static class Account {
        final String name;
        String passwordSha1;
        final int userId;
        /** key=value flags of the users file, sent in the user's UserState (e.g. allow_map=1) */
        final Map<String, String> config = new LinkedHashMap<>();

        Account(String name, String passwordSha1, int userId) {
            this.name = name;
            this.passwordSha1 = passwordSha1;
            this.userId = userId;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Server flags sent in ServerRecord: the key=value tokens of the users file's "@server" line. */
    final Map<String, String> serverConfig = new LinkedHashMap<>();
    final Map<Integer, NorvivexProto.ChannelState> channels = new LinkedHashMap<>();
    final Map<Integer, Client> clients = new LinkedHashMap<>();
    /** channel id -> session holding its floor */
    final Map<Integer, Integer> floors = new HashMap<>();
    final List<NorvivexProto.TAMessage> history = new ArrayList<>();
    /** OFS orders (the task manager's OFS back end): "@order ID user,user key=value..." lines of the users file */
    final Map<Integer, NorvivexProto.OFS.Builder> orders = new LinkedHashMap<>();
    final boolean forceTcp;
    final SecureRandom random = new SecureRandom();
    private final SSLServerSocket serverSocket;
    private final DatagramSocket udpSocket;
    private int nextSession = 1;
    private int nextMsgId = 1;
    private volatile boolean running = true;
    /** Keep-alive pings received (TCP and UDP), for whoever watches the server. */
    public volatile int pings;

    public PttServer(String address, int port, File users, File channelsFile, boolean forceTcp) throws Exception {
        this.forceTcp = forceTcp;
        List<String[]> orderLines = new ArrayList<>();
        for (String[] f : lines(users)) {
            if (f[0].equals("@server")) {
                flags(f, 1, serverConfig);
                continue;
            }
            if (f[0].equals("@order")) {
                orderLines.add(f);
                continue;
            }
            boolean id = f.length > 2 && !f[2].contains("=");
            Account a = new Account(f[0], f[1].toLowerCase(), id ? Integer.parseInt(f[2]) : accounts.size() + 1);
            flags(f, id ? 3 : 2, a.config);
            accounts.put(f[0], a);
        }
        for (String[] f : orderLines) {
            NorvivexProto.OFS.Builder o = NorvivexProto.OFS.newBuilder().setId(Integer.parseInt(f[1]))
                    .setStatus(NorvivexProto.OFS.Status.New).setDecisionTime(System.currentTimeMillis());
            for (String name : f[2].split(",")) {
                o.addUsers(NorvivexProto.OfsUser.newBuilder().setId(accounts.get(name).userId).setStatus(NorvivexProto.OfsUser.Status.New));
            }
            Map<String, String> config = new LinkedHashMap<>();
            flags(f, 3, config);
            config.forEach((k, v) -> o.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(k).setValue(v.replace('_', ' '))));
            orders.put(o.getId(), o);
        }
        channels.put(0, NorvivexProto.ChannelState.newBuilder().setChannelId(0).setName("Root").build());
        for (String[] f : lines(channelsFile)) {
            int id = Integer.parseInt(f[0]);
            channels.put(id, NorvivexProto.ChannelState.newBuilder().setChannelId(id).setParent(Integer.parseInt(f[1]))
                    .setName(String.join(" ", Arrays.copyOfRange(f, 2, f.length))).setPosition(id).build());
        }
        InetAddress bind = InetAddress.getByName(address);
        serverSocket = (SSLServerSocket) tlsContext().getServerSocketFactory().createServerSocket(port, 50, bind);
        udpSocket = new DatagramSocket(new InetSocketAddress(bind, serverSocket.getLocalPort()));
    }

    private static void flags(String[] f, int from, Map<String, String> into) {
        for (int i = from; i < f.length; i++) {
            String[] kv = f[i].split("=", 2);
            into.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
    }

    private static List<String[]> lines(File file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                out.add(line.split("\\s+"));
            }
        }
        return out;
    }

    /** A throw-away self-signed certificate, made by the JDK's keytool. */
    private static SSLContext tlsContext() throws Exception {
        File dir = Files.createTempDirectory("pttserver").toFile();
        File store = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ptt", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        byte[] sink = new byte[4096];
        while (p.getInputStream().read(sink) >= 0) {
            // keytool's talk is not needed
        }
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "stand-in".toCharArray());
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stand-in".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Starts the file endpoints (FileServer) on this server's address; port 0 picks a free one. */
    public FileServer startFiles(String address, int port) throws Exception {
        return new FileServer(address, port, tlsContext()).start();
    }

    public PttServer start() {
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    SSLSocket s = (SSLSocket) serverSocket.accept();
                    Client c = new Client(s);
                    new Thread(c::run, "ptt client").start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "ptt accept");
        accept.setDaemon(true);
        accept.start();
        Thread udp = new Thread(this::udpLoop, "ptt udp");
        udp.setDaemon(true);
        udp.start();
        return this;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        udpSocket.close();
        for (Client c : snapshot()) {
            c.close();
        }
    }

    /**
     * Tells every signed-in client the state of the server's licence: a LICENSE_ERROR notification with config
     * state "1" (active) or "0" (inactive); the inactive one carries the voice message the client plays as warning.
     */
    public void licenseState(boolean active, NorvivexProto.TAMessage warning) {
        NorvivexProto.Notification.Builder n = NorvivexProto.Notification.newBuilder().setType("LICENSE_ERROR")
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("state").setValue(active ? "1" : "0"));
        if (warning != null) {
            n.setData(warning.toByteString());
        }
        for (Client c : snapshot()) {
            if (c.account != null) {
                c.send(NOTIFICATION, n.build());
            }
        }
    }

    /** Closes every client link, as a server restart would; the server keeps listening. */
    public void dropAll() {
        for (Client c : snapshot()) {
            c.close();
        }
    }

    synchronized List<Client> snapshot() {
        return new ArrayList<>(clients.values());
    }

    synchronized List<Client> inChannel(int channelId) {
        List<Client> out = new ArrayList<>();
        for (Client c : clients.values()) {
            if (c.channelId == channelId) {
                out.add(c);
            }
        }
        return out;
    }

    /** The clients in the channel and those listening to it besides their own (multi-listen). */
    synchronized List<Client> hearing(int channelId) {
        List<Client> out = inChannel(channelId);
        for (Client c : clients.values()) {
            if (c.channelId != channelId && c.listening.contains(channelId)) {
                out.add(c);
            }
        }
        return out;
    }

    synchronized List<Client> withUserId(int userId) {
        List<Client> out = new ArrayList<>();
        for (Client c : clients.values()) {
            if (c.account.userId == userId) {
                out.add(c);
            }
        }
        return out;
    }

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udpSocket.receive(p);
            } catch (IOException e) {
                break;
            }
            byte[] data = Arrays.copyOf(p.getData(), p.getLength());
            for (Client c : snapshot()) {
                if (c.udpAddress != null && !c.udpAddress.equals(p.getSocketAddress())) {
                    continue;
                }
                byte[] plain = c.crypt == null ? null : c.crypt.decrypt(data);
                if (plain != null && plain.length > 0) {
                    c.udpAddress = p.getSocketAddress();
                    if (((plain[0] >> 5) & 7) == 1) {
                        pings++;
                        c.sendUdp(plain); // ping echo
                    } else if (((plain[0] >> 5) & 7) == 0) {
                        c.video(plain);
                    } else {
                        c.voice(plain);
                    }
                    break;
                }
            }
        }
    }

    /** One connected user. */
    class Client {
        final SSLSocket socket;
        final DataOutputStream out;
        Account account;
        int session;
        int channelId;
        /** channels listened to besides the own one: UserState listening_channels, -(id + 1) ends one */
        final java.util.Set<Integer> listening = java.util.concurrent.ConcurrentHashMap.newKeySet();
        Crypt crypt;
        volatile SocketAddress udpAddress;
        Client callPeer;
        /** Users who listen to this user's microphone (ambience listening it accepted): its whisper voice goes to them. */
        final java.util.Set<Client> listeners = java.util.concurrent.ConcurrentHashMap.newKeySet();

        Client(SSLSocket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int type = in.readUnsignedShort();
                    int len = in.readInt();
                    if (len < 0 || len > 900000) {
                        break;
                    }
                    byte[] body = new byte[len];
                    in.readFully(body);
                    handle(type, body);
                }
            } catch (IOException ignored) {
            } finally {
                close();
                leave();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void send(int type, MessageLite msg) {
            sendRaw(type, msg.toByteArray());
        }

        void sendRaw(int type, byte[] body) {
            synchronized (out) {
                try {
                    out.writeShort(type);
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void sendUdp(byte[] plain) {
            SocketAddress to = udpAddress;
            if (to == null || forceTcp || crypt == null) {
                sendRaw(UDP_TUNNEL, plain);
                return;
            }
            byte[] packet = crypt.encrypt(plain);
            try {
                udpSocket.send(new DatagramPacket(packet, packet.length, to));
            } catch (IOException e) {
                sendRaw(UDP_TUNNEL, plain);
            }
        }

        void handle(int type, byte[] body) throws IOException {
            if (account == null) {
                if (type == AUTHENTICATE) {
                    authenticate(NorvivexProto.Authenticate.parseFrom(body));
                }
                return; // Version and anything before login need no answer
            }
            switch (type) {
                case PING:
                    pings++;
                    send(PING, NorvivexProto.Ping.parseFrom(body));
                    break;
                case UDP_TUNNEL:
                    voice(body);
                    break;
                case USER_STATE:
                    NorvivexProto.UserState us = NorvivexProto.UserState.parseFrom(body);
                    Client moved;
                    synchronized (PttServer.this) {
                        moved = us.hasSession() && us.getSession() != session ? clients.get(us.getSession()) : this;
                    }
                    if (moved != null) {
                        moved.userState(us);
                    }
                    break;
                case CHANNEL_STATE:
                    channelState(NorvivexProto.ChannelState.parseFrom(body));
                    break;
                case PTT_REQUEST:
                    ptt(NorvivexProto.PttRequest.parseFrom(body).getStart());
                    break;
                case TA_MESSAGE:
                    textMessage(NorvivexProto.TAMessage.parseFrom(body));
                    break;
                case TA_MESSAGE_REQ:
                    history(NorvivexProto.TAMessageReq.parseFrom(body));
                    break;
                case CALL_REQ:
                    callReq(NorvivexProto.CallReq.parseFrom(body));
                    break;
                case CALL_RES:
                case CALL_END:
                    Client peer = callPeer;
                    if (peer != null) {
                        peer.sendRaw(type, body);
                        if (type == CALL_END || NorvivexProto.CallRes.parseFrom(body).getResult()
                                == NorvivexProto.CallRes.Result.decline) {
                            peer.callPeer = null;
                            callPeer = null;
                        }
                    }
                    break;
                case NOTIFICATION:
                    notification(NorvivexProto.Notification.parseFrom(body));
                    break;
                case OFS_ACTION:
                    ofsAction(NorvivexProto.OfsAction.parseFrom(body));
                    break;
                case PERMISSION_QUERY:
                    permissions(NorvivexProto.PermissionQuery.parseFrom(body).getChannelId());
                    break;
                default:
                    break;
            }
        }

        /** No ACLs here: everyone may traverse, enter, speak, listen, whisper and write in every channel there is. */
        void permissions(int channelId) throws IOException {
            boolean known;
            synchronized (PttServer.this) {
                known = channels.containsKey(channelId);
            }
            if (known) {
                send(PERMISSION_QUERY, NorvivexProto.PermissionQuery.newBuilder().setChannelId(channelId)
                        .setPermissions(0x2 | 0x4 | 0x8 | 0x10 | 0x100 | 0x200).build());
            }
        }

        /** NewOfs asks for the user's orders; Update sets the comment; Accept, Reject and Done set the user's part. */
        void ofsAction(NorvivexProto.OfsAction a) {
            List<NorvivexProto.OFS.Builder> changed = new ArrayList<>();
            synchronized (PttServer.this) {
                if (a.getAction() == NorvivexProto.OfsAction.Action.NewOfs) {
                    for (NorvivexProto.OFS.Builder o : orders.values()) {
                        for (NorvivexProto.OfsUser u : o.getUsersList()) if (u.getId() == account.userId) send(OFS, o.build());
                    }
                    return;
                }
                NorvivexProto.OFS.Builder o = orders.get(a.getOfsId());
                if (o == null) return;
                if (a.getAction() == NorvivexProto.OfsAction.Action.Update && a.getOfs().hasComment()) o.setComment(a.getOfs().getComment());
                NorvivexProto.OfsUser.Status mine = a.getAction() == NorvivexProto.OfsAction.Action.Accept ? NorvivexProto.OfsUser.Status.Accepted
                        : a.getAction() == NorvivexProto.OfsAction.Action.Reject ? NorvivexProto.OfsUser.Status.Rejected
                        : a.getAction() == NorvivexProto.OfsAction.Action.Done ? NorvivexProto.OfsUser.Status.Done : null;
                for (int i = 0; mine != null && i < o.getUsersCount(); i++) {
                    if (o.getUsers(i).getId() == account.userId) o.setUsers(i, o.getUsers(i).toBuilder().setStatus(mine));
                }
                if (mine == NorvivexProto.OfsUser.Status.Accepted) o.setStatus(NorvivexProto.OFS.Status.Accepted);
                if (mine == NorvivexProto.OfsUser.Status.Done) o.setStatus(NorvivexProto.OFS.Status.Done);
                changed.add(o);
            }
            for (NorvivexProto.OFS.Builder o : changed) {
                for (NorvivexProto.OfsUser u : o.getUsersList()) {
                    for (Client c : withUserId(u.getId())) c.send(OFS, o.build());
                }
            }
        }

        void authenticate(NorvivexProto.Authenticate auth) {
            Account a = accounts.get(auth.getUsername());
            if (a == null || !a.passwordSha1.equals(auth.getPassword().toLowerCase())) {
                send(REJECT, NorvivexProto.Reject.newBuilder().setType(NorvivexProto.Reject.RejectType.WrongUserPW)
                        .setReason("wrong user name or password").build());
                close();
                return;
            }
            synchronized (PttServer.this) {
                account = a;
                session = nextSession++;
                channelId = channels.keySet().stream().filter(id -> id != 0).findFirst().orElse(0);
                clients.put(session, this);
            }
            if (!forceTcp) {
                byte[] key = new byte[32], clientNonce = new byte[16], serverNonce = new byte[16];
                random.nextBytes(key);
                random.nextBytes(clientNonce);
                random.nextBytes(serverNonce);
                crypt = new Crypt(key, clientNonce, serverNonce);
                send(CRYPT_SETUP, NorvivexProto.CryptSetup.newBuilder().setKey(ByteString.copyFrom(key))
                        .setClientNonce(ByteString.copyFrom(clientNonce))
                        .setServerNonce(ByteString.copyFrom(serverNonce)).build());
            }
            for (NorvivexProto.ChannelState c : channels.values()) {
                send(CHANNEL_STATE, c);
            }
            for (Client other : snapshot()) {
                if (other != this) {
                    send(USER_STATE, other.state());
                    other.send(USER_STATE, state());
                }
            }
            send(USER_STATE, state());
            NorvivexProto.ServerRecord.Builder record = NorvivexProto.ServerRecord.newBuilder().setId(1)
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("force_tcp").setValue(forceTcp ? "1" : "0"));
            for (Map.Entry<String, String> e : serverConfig.entrySet()) {
                record.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
            }
            send(SERVER_RECORD, record.build());
            send(SERVER_SYNC, NorvivexProto.ServerSync.newBuilder().setSession(session).build());
        }

        NorvivexProto.UserState state() {
            NorvivexProto.UserState.Builder b = NorvivexProto.UserState.newBuilder().setSession(session)
                    .setUserId(account.userId).setName(account.name).setChannelId(channelId)
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("allow_u").setValue("1"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("allow_msg").setValue("1"));
            for (Map.Entry<String, String> e : account.config.entrySet()) {
                b.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
            }
            return b.build();
        }

        /** A channel a client makes (a call's temporary channel): a new id, told to everyone. */
        void channelState(NorvivexProto.ChannelState cs) {
            NorvivexProto.ChannelState made;
            synchronized (PttServer.this) {
                int id = channels.keySet().stream().max(Integer::compare).orElse(0) + 1;
                made = cs.toBuilder().setChannelId(id).build();
                channels.put(id, made);
            }
            for (Client c : snapshot()) {
                c.send(CHANNEL_STATE, made);
            }
        }

        void userState(NorvivexProto.UserState us) {
            if (us.hasChannelId() && channels.containsKey(us.getChannelId()) && us.getChannelId() != channelId) {
                releaseFloor();
                channelId = us.getChannelId();
            }
            for (long id : us.getListeningChannelsList()) {
                if (id >= 0) {
                    listening.add((int) id);
                } else {
                    listening.remove((int) (-id - 1));
                }
            }
            NorvivexProto.UserState echo = us.toBuilder().setSession(session).setActor(session)
                    .setChannelId(channelId).setUserId(account.userId).build();
            for (Client c : snapshot()) {
                c.send(USER_STATE, echo);
            }
        }

        void ptt(boolean start) {
            Integer holder;
            synchronized (PttServer.this) {
                holder = floors.get(channelId);
                if (start && holder == null) {
                    floors.put(channelId, session);
                    holder = session;
                } else if (!start && holder != null && holder == session) {
                    floors.remove(channelId);
                    holder = null;
                } else if (start) {
                    // busy: only the asker learns who talks
                    send(PTT_UPDATE, update(holder));
                    return;
                } else {
                    return;
                }
            }
            for (Client c : inChannel(channelId)) {
                c.send(PTT_UPDATE, update(holder));
            }
        }

        void releaseFloor() {
            boolean released;
            synchronized (PttServer.this) {
                Integer holder = floors.get(channelId);
                released = holder != null && holder == session;
                if (released) {
                    floors.remove(channelId);
                }
            }
            if (released) {
                for (Client c : inChannel(channelId)) {
                    if (c != this) {
                        c.send(PTT_UPDATE, update(null));
                    }
                }
            }
        }

        NorvivexProto.PttUpdate update(Integer holder) {
            NorvivexProto.PttUpdate.Builder b = NorvivexProto.PttUpdate.newBuilder().setChannelId(channelId);
            if (holder != null) {
                Client h;
                synchronized (PttServer.this) {
                    h = clients.get(holder);
                }
                b.setGrantedSession(holder).setGrantedInfo(h != null ? h.account.name : "");
            }
            return b.build();
        }

        /** Uplink [type|target][seq][len][payload] goes out as [type|target][session][seq][len][payload]. */
        void voice(byte[] packet) {
            if (packet.length < 2) {
                return;
            }
            int target = packet[0] & 0x1F;
            List<Client> to;
            if (target == 1) {
                Client peer = callPeer;
                to = peer == null ? new ArrayList<>() : java.util.Collections.singletonList(peer);
            } else if (target == 2) {
                to = new ArrayList<>(listeners);
            } else {
                Integer holder;
                synchronized (PttServer.this) {
                    holder = floors.get(channelId);
                }
                if (holder == null || holder != session) {
                    return; // no floor, no voice
                }
                to = hearing(channelId);
            }
            ByteArrayOutputStream down = new ByteArrayOutputStream(packet.length + 5);
            down.write(packet[0]);
            writeVarint(down, session);
            down.write(packet, 1, packet.length - 1);
            byte[] relay = down.toByteArray();
            for (Client c : to) {
                if (c != this) {
                    c.sendUdp(relay);
                }
            }
        }

        /**
         * A video packet [type 0][session][seq][rtp length][rtp] (the session is the sender's) goes unchanged to the
         * others in the sender's channel; one without RTP (a player opening its stream) only tells its address.
         */
        void video(byte[] packet) {
            int[] at = {1};
            readVarint(packet, at); // session
            readVarint(packet, at); // sequence
            if (readVarint(packet, at) <= 0) {
                return;
            }
            for (Client c : inChannel(channelId)) {
                if (c != this) {
                    c.sendUdp(packet);
                }
            }
        }

        void textMessage(NorvivexProto.TAMessage m) {
            NorvivexProto.TAMessage stored;
            synchronized (PttServer.this) {
                if (m.hasMsgId() && !m.hasText() && m.hasState()) {
                    // a read receipt: pass it to the original sender
                    for (NorvivexProto.TAMessage h : history) {
                        if (h.getMsgId() == m.getMsgId()) {
                            for (Client c : withUserId(h.getSenderId())) {
                                c.send(TA_MESSAGE, m);
                            }
                        }
                    }
                    return;
                }
                stored = m.toBuilder().setMsgId(nextMsgId++).setSenderId(account.userId)
                        .setTimestamp(System.currentTimeMillis()).setSent(true).build();
                history.add(stored);
            }
            List<Client> to = stored.hasUserId() ? withUserId(stored.getUserId()) : inChannel(stored.getChannelId());
            // the sender's copy confirms the sending; the receivers' copies are new to them
            NorvivexProto.TAMessage received = stored.toBuilder().setSent(false).build();
            for (Client c : to) {
                if (c != this) {
                    c.send(TA_MESSAGE, received);
                }
            }
            send(TA_MESSAGE, stored);
        }

        void history(NorvivexProto.TAMessageReq req) {
            NorvivexProto.TAMessageList.Builder list = NorvivexProto.TAMessageList.newBuilder();
            synchronized (PttServer.this) {
                List<NorvivexProto.TAMessage> found = new ArrayList<>();
                int me = account.userId;
                for (NorvivexProto.TAMessage m : history) {
                    boolean mine = m.hasUserId() && (m.getUserId() == me || m.getSenderId() == me);
                    boolean match;
                    if (req.getType() == NorvivexProto.TAMessageReq.Type.AllChats) {
                        match = mine || (!m.hasUserId() && channels.containsKey(m.getChannelId()));
                    } else if (req.hasUserId()) {
                        match = mine && (m.getUserId() == req.getUserId() || m.getSenderId() == req.getUserId());
                    } else {
                        match = !m.hasUserId() && m.getChannelId() == req.getChannelId();
                    }
                    if (match) {
                        found.add(m);
                    }
                }
                int count = req.hasCount() ? req.getCount() : found.size();
                list.addAllMessage(found.subList(Math.max(0, found.size() - count), found.size()));
            }
            send(TA_MESSAGE_LIST, list.build());
        }

        void callReq(NorvivexProto.CallReq req) {
            Client peer;
            synchronized (PttServer.this) {
                peer = clients.get(req.getCalledSession());
                if (peer == null && req.hasUserId()) {
                    List<Client> l = withUserId(req.getUserId());
                    peer = l.isEmpty() ? null : l.get(0);
                }
            }
            if (peer == null) {
                send(CALL_RES, NorvivexProto.CallRes.newBuilder().setResult(NorvivexProto.CallRes.Result.decline).build());
                return;
            }
            if (peer.callPeer != null) {
                send(CALL_RES, NorvivexProto.CallRes.newBuilder().setResult(NorvivexProto.CallRes.Result.busy).build());
                return;
            }
            callPeer = peer;
            peer.callPeer = this;
            peer.send(CALL_REQ, req.toBuilder().setCallingSession(session).setCalledSession(peer.session).build());
        }

        void notification(NorvivexProto.Notification n) {
            if (passwordChange(n)) {
                return;
            }
            NorvivexProto.Notification relay = n.toBuilder().setActor(account.userId).build();
            List<Client> to = new ArrayList<>();
            synchronized (PttServer.this) {
                for (int s : n.getTargetList()) {
                    if (clients.containsKey(s)) {
                        to.add(clients.get(s));
                    }
                }
            }
            for (int u : n.getUserIdList()) {
                to.addAll(withUserId(u));
            }
            for (int ch : n.getChannelIdList()) {
                to.addAll(inChannel(ch));
            }
            for (Client c : new ArrayList<>(new java.util.LinkedHashSet<>(to))) {
                if (c != this) {
                    c.send(NOTIFICATION, relay);
                    // ambience listening: an accepted request lets the asker hear this user's whisper voice until stopped
                    if ("AMBIENCE_LISTENING_ANSWER".equals(n.getType()) && hasConfig(n, "result", "ACCEPT")) {
                        listeners.add(c);
                    } else if ("AMBIENCE_LISTENING_STOP".equals(n.getType())) {
                        listeners.remove(c);
                        c.listeners.remove(this);
                    }
                }
            }
        }

        boolean hasConfig(NorvivexProto.Notification n, String key, String value) {
            for (NorvivexProto.KeyValue kv : n.getConfigList()) {
                if (key.equals(kv.getKey()) && value.equals(kv.getValue())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A password change asked by the signed-in user (config old_ps and new_ps, the SHA-1 hex of both): answered
         * with a notification of the same type whose result_id is 0 (changed) or 1 (the current password is wrong).
         */
        boolean passwordChange(NorvivexProto.Notification n) {
            String oldPs = null;
            String newPs = null;
            for (NorvivexProto.KeyValue kv : n.getConfigList()) {
                if ("old_ps".equals(kv.getKey())) {
                    oldPs = kv.getValue();
                } else if ("new_ps".equals(kv.getKey())) {
                    newPs = kv.getValue();
                }
            }
            if (oldPs == null || newPs == null || account == null) {
                return false;
            }
            boolean ok = account.passwordSha1.equalsIgnoreCase(oldPs);
            if (ok) {
                account.passwordSha1 = newPs.toLowerCase();
            }
            send(NOTIFICATION, NorvivexProto.Notification.newBuilder().setType(n.getType()).addConfig(
                    NorvivexProto.KeyValue.newBuilder().setKey("result_id").setValue(ok ? "0" : "1")).build());
            return true;
        }

        void leave() {
            if (account == null) {
                return;
            }
            releaseFloor();
            synchronized (PttServer.this) {
                if (clients.get(session) != this) {
                    return;
                }
                clients.remove(session);
            }
            Client peer = callPeer;
            if (peer != null) {
                peer.callPeer = null;
                peer.send(CALL_END, NorvivexProto.CallEnd.getDefaultInstance());
            }
            NorvivexProto.UserRemove gone = NorvivexProto.UserRemove.newBuilder().setSession(session)
                    .setUserId(account.userId).build();
            for (Client c : snapshot()) {
                c.send(USER_REMOVE, gone);
            }
        }
    }

    /** Reads a variable-length integer written as writeVarint writes it, at at[0], which it moves past it (-1 if cut short). */
    static long readVarint(byte[] b, int[] at) {
        if (at[0] >= b.length) {
            return -1;
        }
        int first = b[at[0]++] & 0xFF;
        int more = first < 0x80 ? 0 : first < 0xC0 ? 1 : first < 0xE0 ? 2 : first < 0xF0 ? 3 : 4;
        long v = more == 4 ? 0 : first & (0x7F >> more);
        for (int i = 0; i < more; i++) {
            if (at[0] >= b.length) {
                return -1;
            }
            v = v << 8 | (b[at[0]++] & 0xFF);
        }
        return v;
    }

    /** Variable-length integer as the app's PacketDataStream reads it (values below 2^32). */
    static void writeVarint(ByteArrayOutputStream out, long v) {
        if (v < 0x80) {
            out.write((int) v);
        } else if (v < 0x4000) {
            out.write((int) (v >> 8 | 0x80));
            out.write((int) v);
        } else if (v < 0x200000) {
            out.write((int) (v >> 16 | 0xC0));
            out.write((int) (v >> 8));
            out.write((int) v);
        } else if (v < 0x10000000) {
            out.write((int) (v >> 24 | 0xE0));
            out.write((int) (v >> 16));
            out.write((int) (v >> 8));
            out.write((int) v);
        } else {
            out.write(0xF0);
            for (int s = 24; s >= 0; s -= 8) {
                out.write((int) (v >> s));
            }
        }
    }

    /**
     * UDP crypto of one client, AES-GCM with a 4-byte tag: packets are [nonce low byte][tag][data];
     * each side counts its 16-byte nonce up (lowest byte first) before every packet. Only packets
     * in order or after a gap are taken.
     */
    static class Crypt {
        private final KeyParameter key;
        private final byte[] sendNonce;
        private final byte[] recvNonce;

        Crypt(byte[] key, byte[] clientNonce, byte[] serverNonce) {
            this.key = new KeyParameter(key);
            this.recvNonce = clientNonce.clone();
            this.sendNonce = serverNonce.clone();
        }

        private static void increment(byte[] nonce, int from) {
            for (int i = from; i < nonce.length; i++) {
                if (++nonce[i] != 0) {
                    break;
                }
            }
        }

        synchronized byte[] encrypt(byte[] plain) {
            increment(sendNonce, 0);
            byte[] sealed = gcm(true, sendNonce, plain, 0, plain.length);
            byte[] packet = new byte[sealed.length + 1];
            packet[0] = sendNonce[0];
            System.arraycopy(sealed, plain.length, packet, 1, 4);
            System.arraycopy(sealed, 0, packet, 5, plain.length);
            return packet;
        }

        synchronized byte[] decrypt(byte[] packet) {
            if (packet.length < 5) {
                return null;
            }
            byte[] nonce = recvNonce.clone();
            if ((packet[0] & 0xFF) <= (nonce[0] & 0xFF)) {
                increment(nonce, 1);
            }
            nonce[0] = packet[0];
            byte[] sealed = new byte[packet.length - 1];
            System.arraycopy(packet, 5, sealed, 0, packet.length - 5);
            System.arraycopy(packet, 1, sealed, packet.length - 5, 4);
            byte[] plain = gcm(false, nonce, sealed, 0, sealed.length);
            if (plain != null) {
                System.arraycopy(nonce, 0, recvNonce, 0, nonce.length);
            }
            return plain;
        }

        private byte[] gcm(boolean encrypt, byte[] nonce, byte[] in, int off, int len) {
            GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            cipher.init(encrypt, new AEADParameters(key, 32, nonce.clone()));
            byte[] out = new byte[cipher.getOutputSize(len)];
            try {
                int n = cipher.processBytes(in, off, len, out, 0);
                cipher.doFinal(out, n);
                return out;
            } catch (InvalidCipherTextException e) {
                return null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: PttServer address port users-file channels-file [force_tcp] [files=PORT]");
            System.exit(2);
        }
        PttServer server = new PttServer(args[0], Integer.parseInt(args[1]), new File(args[2]), new File(args[3]),
                args.length > 4 && "force_tcp".equals(args[4])).start();
        System.out.println("PTT server on " + args[0] + ":" + server.getPort());
        for (String a : args) {
            if (a.startsWith("files=")) {
                FileServer files = server.startFiles(args[0], Integer.parseInt(a.substring(6)));
                System.out.println("file endpoints (/put, /get) on " + args[0] + ":" + files.getPort());
            }
        }
        Thread.currentThread().join();
    }
}
