package com.norvivex.flex.service.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.features.individual_call.model.IndividualCallObject;
import com.norvivex.flex.jni.OpusNative;
import com.norvivex.flex.service.NorvivexConnection;
import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.chanel.ChannelManagerImpl;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import stubs.ptt.PttServer;

/**
 * The jobs of the PTT connection, behind the signing check: the app's ReconnectLoop and NorvivexProtocol with a
 * ConnectionConfig against the stand-in server, a second user as a plain protocol client.
 */
@RunWith(RobolectricTestRunner.class)
public class PttJobsTest {

    private static final File USERS = new File("stubs/servers/stubs/ptt/users.txt");
    private static final File CHANNELS = new File("stubs/servers/stubs/ptt/channels.txt");

    private PttServer server;
    private ReconnectLoop loop;
    private final List<IConnectionState.State> states = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        ServiceManagers.createInstance(app);
        ServiceManagers.start(app, false);
        ServiceManagers.get(ConnectionManager.class).getConnectionStateObservable()
                .subscribe(s -> states.add(s.getState()));
    }

    @After
    public void stop() {
        if (loop != null) {
            loop.logout();
            loop.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void serve(boolean forceTcp) throws Exception {
        server = new PttServer("127.0.0.1", 0, USERS, CHANNELS, forceTcp).start();
    }

    private void login(String user, String password) throws Exception {
        loop = new ReconnectLoop(ServiceManagers::onConnectionStateChanged);
        loop.start(app, new ConnectionConfig("127.0.0.1", server.getPort(), user, sha1(password), "358240051111110", ""));
    }

    /** Runs the main looper (where the protocol handlers work) until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void awaitState(IConnectionState.State s) throws InterruptedException {
        await(() -> ServiceManagers.get(ConnectionManager.class).getConnectionState().getState() == s);
    }

    static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    /** The second user: TLS, frames, and UDP with the keys of CryptSetup. */
    static class Peer {
        final SSLSocket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final DatagramSocket udp;
        CryptStateGCMBC crypt;
        int session;
        int type;

        Peer(int port) throws Exception {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new com.norvivex.flex.service.LocalSSLTrustManager()}, null);
            socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            udp = new DatagramSocket();
            udp.connect(InetAddress.getLoopbackAddress(), port);
            udp.setSoTimeout(15000);
        }

        void send(int t, MessageLite m) throws IOException {
            sendRaw(t, m.toByteArray());
        }

        void sendRaw(int t, byte[] b) throws IOException {
            out.writeShort(t);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }

        byte[] read() throws IOException {
            type = in.readUnsignedShort();
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        }

        /** Reads frames until one of the type arrives. */
        byte[] readUntil(int wanted) throws IOException {
            while (true) {
                byte[] b = read();
                if (type == wanted) {
                    return b;
                }
            }
        }

        Peer login(String user, String password) throws Exception {
            send(0, NorvivexProto.Version.newBuilder().setVersion(1).build());
            send(2, NorvivexProto.Authenticate.newBuilder().setUsername(user).setPassword(sha1(password)).build());
            while (true) {
                byte[] b = read();
                if (type == 15) {
                    NorvivexProto.CryptSetup c = NorvivexProto.CryptSetup.parseFrom(b);
                    crypt = new CryptStateGCMBC();
                    crypt.setKeys(c.getKey().toByteArray(), c.getClientNonce().toByteArray(), c.getServerNonce().toByteArray());
                }
                if (type == 5) {
                    session = NorvivexProto.ServerSync.parseFrom(b).getSession();
                    return this;
                }
            }
        }

        /** Uplink voice [type 4][seq][len][opus]. */
        static byte[] voice(int seq, byte[] opus, int len) {
            byte[] p = new byte[len + 12];
            p[0] = (byte) (4 << 5);
            PacketDataStream pds = new PacketDataStream(p);
            pds.skip(1);
            pds.writeLong(seq);
            pds.writeLong(len);
            int size = pds.size();
            System.arraycopy(opus, 0, p, size, len);
            return java.util.Arrays.copyOf(p, size + len);
        }

        void close() throws IOException {
            socket.close();
            udp.close();
        }
    }

    /** Opus frames of a 440 Hz tone, as a talking user sends them. */
    static byte[][] tone(int frames) {
        int enc = OpusNative.EncoderCreate(48000, true, false);
        byte[][] out = new byte[frames][];
        short[] pcm = new short[2880];
        byte[] buf = new byte[1024];
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * (f * 2880 + i) / 48000.0));
            }
            int n = OpusNative.Encode(enc, pcm, 2880, buf, buf.length);
            out[f] = java.util.Arrays.copyOf(buf, n);
        }
        OpusNative.EncoderDestroy(enc);
        return out;
    }

    @Test
    public void logsInAndReachesSynchronised() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        assertTrue(states.contains(IConnectionState.State.Connecting));
        assertTrue(states.contains(IConnectionState.State.Connected));
        assertEquals("alice", ServiceManagers.get(UserManager.class).getCurrentUser().getName());
    }

    @Test
    public void wrongPasswordIsRejectedAndNotRetried() throws Exception {
        serve(true);
        login("alice", "wrong");
        awaitState(IConnectionState.State.Logout);
        assertEquals(IConnectionState.Reason.ServerRejectWrongUsernameOrPassword,
                ServiceManagers.get(ConnectionManager.class).getConnectionState().getReason());
        int seen = states.size();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no further attempt", seen, states.size());
    }

    @Test
    public void reconnectsAfterTheServerDropsTheLink() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        states.clear();
        server.dropAll();
        await(() -> states.contains(IConnectionState.State.ConnectionLost));
        awaitState(IConnectionState.State.Synchronised);
    }

    @Test
    public void disconnectWhileWaitingToReconnectStopsRetrying() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        server.stop();
        // waiting for a delayed retry, not in the middle of one
        await(() -> {
            IConnectionState s = ServiceManagers.get(ConnectionManager.class).getConnectionState();
            return s.getState() == IConnectionState.State.WaitingReconnect
                    && s.getReconnect().getTime() - System.currentTimeMillis() > 500;
        });
        loop.disconnect();
        awaitState(IConnectionState.State.Dissconnected);
        states.clear();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no further attempt", states.contains(IConnectionState.State.Connecting));
    }

    @Test
    public void sendsKeepAlivePingsOverTcpAndUdp() throws Exception {
        serve(false);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        // the ping thread pings at once over TCP and, with keys from CryptSetup, over UDP
        await(() -> server.pings >= 2);
    }

    @Test
    public void joinsAnotherChannel() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        Peer bob = new Peer(server.getPort()).login("bob", "bob-pw");
        ServiceManagers.get(ChannelManager.class).joinChannel(2);
        while (true) {
            NorvivexProto.UserState us = NorvivexProto.UserState.parseFrom(bob.readUntil(9));
            if (us.getName().equals("alice") || us.getUserId() == 11) {
                if (us.getChannelId() == 2) {
                    break;
                }
            }
        }
        await(() -> ServiceManagers.get(ChannelManager.class).getCurrentChannel().getId() == 2);
        bob.close();
    }

    @Test
    public void pttGetsTheFloorAndTheSecondUserHearsIt() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        Peer bob = new Peer(server.getPort()).login("bob", "bob-pw");
        int alice = ServiceManagers.get(UserManager.class).getCurrentUser().getSession();

        ServiceManagers.get(PttManager.class).requestPtt(true, PttManager.PTT_FROM_UI);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alice, NorvivexProto.PttUpdate.parseFrom(bob.readUntil(30)).getGrantedSession());
        await(() -> ServiceManagers.get(PttManager.class).getPttState().getGranted() == 1);

        byte[] voice = bob.readUntil(1);
        PacketDataStream pds = new PacketDataStream(voice);
        assertEquals(4, pds.next() >> 5);
        assertEquals(alice, pds.readLong());

        ServiceManagers.get(PttManager.class).requestPtt(false, PttManager.PTT_FROM_UI);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NorvivexProto.PttUpdate.parseFrom(bob.readUntil(30)).hasGrantedSession());
        bob.close();
    }

    @Test
    public void releasingThePttAfterACallEndsOnAnIdleChannelEndsTheRequest() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        ChannelManager channels = ServiceManagers.get(ChannelManager.class);
        PttManager ptt = ServiceManagers.get(PttManager.class);
        // select-to-PTT with a one-second timeout: the channel goes idle
        ((ChannelManagerImpl) channels).startWatchForActiveChannel(1);
        await(() -> !channels.isCurrentChannelActive());
        channels.onStateChanged(IndividualCallObject.CallState.ACTIVE);
        ptt.requestPtt(true, PttManager.PTT_FROM_UI);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ptt.isPttRequested());
        channels.onStateChanged(IndividualCallObject.CallState.ENDED);
        ptt.requestPtt(false, PttManager.PTT_FROM_UI);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the PTT stays requested after release", ptt.isPttRequested());
    }

    @Test
    public void anotherUsersVoicePlaysThroughAudioOutput() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                if (Math.abs((short) ((data[i + 1] << 8) | (data[i] & 0xFF))) > 1000) {
                    heard.set(true);
                }
            }
        });
        Peer bob = new Peer(server.getPort()).login("bob", "bob-pw");
        bob.send(29, NorvivexProto.PttRequest.newBuilder().setStart(true).build());
        bob.readUntil(30);
        byte[][] frames = tone(10);
        for (int i = 0; i < frames.length; i++) {
            bob.sendRaw(1, Peer.voice(i + 1, frames[i], frames[i].length));
        }
        await(heard::get);
        bob.close();
    }

    @Test
    public void encryptedUdpVoiceBothWays() throws Exception {
        serve(false);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        NorvivexConnection conn = (NorvivexConnection) ServiceManagers.get(ConnectionManager.class).getMediaConnection();
        await(conn::isEncryption);
        Peer bob = new Peer(server.getPort()).login("bob", "bob-pw");
        // bob's UDP ping makes the server answer him by UDP
        byte[] ping = new byte[17];
        ping[0] = 32;
        PacketDataStream p = new PacketDataStream(ping);
        p.skip(1);
        p.writeLong(bob.session);
        byte[] e = bob.crypt.encrypt(ping, ping.length);
        bob.udp.send(new DatagramPacket(e, e.length));
        DatagramPacket echo = new DatagramPacket(new byte[256], 256);
        bob.udp.receive(echo);
        assertEquals(32, bob.crypt.decrypt(java.util.Arrays.copyOf(echo.getData(), echo.getLength()), echo.getLength())[0]);

        // bob talks by UDP, alice's AudioOutput plays it
        AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.set(true));
        bob.send(29, NorvivexProto.PttRequest.newBuilder().setStart(true).build());
        bob.readUntil(30);
        byte[][] frames = tone(10);
        for (int i = 0; i < frames.length; i++) {
            byte[] v = Peer.voice(i + 1, frames[i], frames[i].length);
            byte[] enc = bob.crypt.encrypt(v, v.length);
            bob.udp.send(new DatagramPacket(enc, enc.length));
        }
        await(heard::get);
        bob.send(29, NorvivexProto.PttRequest.newBuilder().setStart(false).build());
        await(() -> ServiceManagers.get(PttManager.class).getPttState().getGranted() == 0);

        // alice talks: once her UDP ping was echoed her voice goes by UDP, and bob decrypts it
        await(() -> server.pings >= 2);
        ServiceManagers.get(PttManager.class).requestPtt(true, PttManager.PTT_FROM_UI);
        await(() -> ServiceManagers.get(PttManager.class).getPttState().getGranted() == 1);
        DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
        byte[] plain;
        do {
            bob.udp.receive(in);
            plain = bob.crypt.decrypt(java.util.Arrays.copyOf(in.getData(), in.getLength()), in.getLength());
        } while (plain.length == 0 || (plain[0] >> 5 & 7) != 4);
        PacketDataStream v = new PacketDataStream(plain);
        v.skip(1);
        assertEquals(ServiceManagers.get(UserManager.class).getCurrentUser().getSession(), v.readLong());
        ServiceManagers.get(PttManager.class).requestPtt(false, PttManager.PTT_FROM_UI);
        bob.close();
    }

    @Test
    public void endToEndVoiceEncryptionOnAndOff() throws Exception {
        serve(true);
        login("alice", "alice-pw");
        awaitState(IConnectionState.State.Synchronised);
        Peer bob = new Peer(server.getPort()).login("bob", "bob-pw");
        EncryptionManager e2e = ServiceManagers.get(EncryptionManager.class);
        e2e.setEncryption(true);
        e2e.setEncryptionKey("shared words");
        e2e.setDecryptionKey("shared words");
        e2e.setVoiceEncryption(true);

        ServiceManagers.get(PttManager.class).requestPtt(true, PttManager.PTT_FROM_UI);
        await(() -> ServiceManagers.get(PttManager.class).getPttState().getGranted() == 1);
        byte[] voice = bob.readUntil(1);
        PacketDataStream pds = new PacketDataStream(voice);
        assertEquals(2, pds.next() >> 5);
        pds.readLong();
        pds.readLong();
        byte[] sealed = new byte[(int) pds.readLong()];
        pds.dataBlock(sealed, sealed.length);
        // the same words open it: a decoder takes the result as Opus
        byte[] opus = e2e.decrypt(sealed, sealed.length);
        int dec = OpusNative.DecoderCreate(48000);
        assertEquals(2880, OpusNative.DecodeFloat(dec, opus, opus.length, new float[2880], 2880, 0));
        OpusNative.DecoderDestroy(dec);
        ServiceManagers.get(PttManager.class).requestPtt(false, PttManager.PTT_FROM_UI);
        bob.readUntil(30);

        e2e.setVoiceEncryption(false);
        ServiceManagers.get(PttManager.class).requestPtt(true, PttManager.PTT_FROM_UI);
        await(() -> ServiceManagers.get(PttManager.class).getPttState().getGranted() == 1);
        byte[] b;
        do {
            b = bob.readUntil(1);
        } while ((b[0] >> 5 & 7) == 2); // frames still in flight from the first press
        assertEquals(4, (b[0] >> 5) & 7);
        ServiceManagers.get(PttManager.class).requestPtt(false, PttManager.PTT_FROM_UI);
        bob.close();
    }
}
