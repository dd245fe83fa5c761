package com.norvivex.flex.features.ptv_norvivex;

import com.norvivex.flex.features.individual_call.CallPeer;
import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.flex.service.connection.CryptStateGCMBC;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The UDP side of a second user (a CallPeer): its own socket to the PTT stand-in, encrypted with the keys of the
 * CryptSetup it got at login, as a device sends voice and video. It also serves as the media connection of a capture
 * library sender (PushStreaming) that stands for that user's camera.
 */
public class MediaPeer implements IMediaConnection, AutoCloseable {
    private final DatagramSocket socket;
    private final CryptStateGCMBC crypt = new CryptStateGCMBC();

    public MediaPeer(CallPeer peer, int port) throws Exception {
        crypt.setKeys(peer.cryptSetup.getKey().toByteArray(), peer.cryptSetup.getClientNonce().toByteArray(),
                peer.cryptSetup.getServerNonce().toByteArray());
        socket = new DatagramSocket();
        socket.connect(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(15000);
        // a UDP ping tells the server where this user's packets go; its echo shows it arrived
        byte[] ping = new byte[9];
        ping[0] = 1 << 5;
        send(ping, ping.length);
        while (((receive()[0] >> 5) & 7) != 1) {
        }
    }

    public void send(byte[] plain, int length) throws IOException {
        byte[] e = crypt.encrypt(plain, length);
        socket.send(new DatagramPacket(e, e.length));
    }

    /** The next packet the server sends this user, decrypted. */
    public byte[] receive() throws IOException {
        byte[] buf = new byte[4096];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            byte[] plain = crypt.decrypt(p.getData(), p.getLength());
            if (plain != null && plain.length > 0) {
                return Arrays.copyOf(plain, plain.length);
            }
        }
    }

    /** The next packet of the UDP type (0 video, 4 voice). */
    public byte[] receive(int type) throws IOException {
        while (true) {
            byte[] b = receive();
            if (((b[0] >> 5) & 7) == type) {
                return b;
            }
        }
    }

    @Override
    public DatagramSocket getUdpSocket() {
        return socket;
    }

    @Override
    public byte[] encrypt(byte[] plaintext, int packet) {
        return crypt.encrypt(plaintext, packet);
    }

    @Override
    public byte[] decrypt(byte[] data, int packet) {
        return crypt.decrypt(data, packet);
    }

    @Override
    public boolean isEncryption() {
        return true;
    }

    @Override
    public void onPacketStatus(int id, long sequence, boolean apiProtocol, boolean incoming) {
    }

    @Override
    public void close() {
        socket.close();
    }

    /**
     * Waits for what a peer reads (blocking, on another thread) while the app's main looper runs: the app's states
     * change and send there.
     */
    public static <T> T whileAppRuns(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        new Thread(task).start();
        while (!task.isDone()) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw new AssertionError(e.getCause().toString(), e.getCause());
        }
    }

    /**
     * A users file of the stand-in with alice, bob and carol (their passwords as in users.txt) and the flags each
     * line adds, e.g. usersFile(dir, "@server allow_individual_calls=1", "ptv=1", "ptv=1", "").
     */
    public static File usersFile(File dir, String server, String alice, String bob, String carol) throws IOException {
        File f = new File(dir, "users.txt");
        Files.write(f.toPath(), Arrays.asList(server,
                "alice 83660360706197d47f75daad19ea7e8a900ee1a5 11 " + alice,
                "bob 6ce5a08e025ec3c5cd8cf5d3c8582101cfa16b53 12 " + bob,
                "carol 86c01a3016adf1a2a2420c612a102abdb5ce3dbc 13 " + carol));
        return f;
    }
}
