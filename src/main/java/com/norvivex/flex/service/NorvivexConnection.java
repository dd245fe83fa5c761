package com.norvivex.flex.service;

import android.util.Log;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.Globals;
import com.norvivex.flex.service.connection.ConnectionCallback;
import com.norvivex.flex.service.connection.ICryptState;
import com.norvivex.flex.service.connection.loop.SocketConnectTimeout;
import com.norvivex.flex.utils.TrafficRecorder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The link to the PTT server: a TLS socket carrying frames of u16 type (the ordinal of
 * NorvivexProtocol.MessageType), u32 length and the protobuf bytes, and a UDP socket to the same
 * host and port for voice and pings, encrypted with cryptState (CryptSetup). Voice goes by UDP
 * while the server echoes UDP pings (refreshUdpLimit), otherwise inside a TCP UDPTunnel frame.
 * An unexpected end of the link is reported once through the ConnectionCallback; disconnect()
 * reports nothing.
 */
public class NorvivexConnection implements IMediaConnection {

    public static final String TAG = "NorvivexConnection";
    public static final int CONNECT_TIMEOUT = 10000;

    public static final Exception ExceptionConnectionLost = new Exception("connection lost");
    public static final Exception ExceptionServerEncryptionMismatch = new Exception("server encryption mismatch");
    public static final Exception ExceptionServerVersonMismatch = new Exception("server version mismatch");

    public volatile ICryptState cryptState;

    private final ConnectionCallback onDisconnect;
    private final String host;
    private final int port;
    private final Object monitor = new Object();
    private final Object sendLock = new Object();

    private SSLSocket tcpSocket;
    private DataOutputStream out;
    private DatagramSocket udpSocket;
    private InetAddress address;
    private NorvivexSocketReader tcpReader;
    private NorvivexSocketReader udpReader;
    private volatile boolean disconnecting;
    private volatile long udpLimit;

    public NorvivexConnection(ConnectionCallback onDisconnect, String host, int port) {
        this.onDisconnect = onDisconnect;
        this.host = host;
        this.port = port;
    }

    /**
     * The TLS context of the PTT link. Servers use their own certificates, which
     * LocalSSLTrustManager accepts.
     */
    public static SSLSocketFactory getSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new LocalSSLTrustManager()}, new java.security.SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Connects, shakes hands and starts the readers. Throws when the server cannot be reached;
     * the returned thread ends when the link ends.
     */
    public Thread start(final NorvivexProtocol protocol) throws IOException {
        address = InetAddress.getByName(host);
        Socket plain = SocketConnectTimeout.connect(host, port, CONNECT_TIMEOUT);
        if (!plain.isConnected()) {
            plain.close();
            throw new ConnectException("failed to connect to " + host + ":" + port);
        }
        final DataInputStream in;
        try {
            tcpSocket = (SSLSocket) getSocketFactory().createSocket(plain, host, port, true);
            tcpSocket.startHandshake();
            tcpSocket.setTcpNoDelay(true);
            out = new DataOutputStream(tcpSocket.getOutputStream());
            in = new DataInputStream(tcpSocket.getInputStream());
            udpSocket = new DatagramSocket();
            udpSocket.connect(address, port);
        } catch (IOException e) {
            plain.close();
            close();
            throw e;
        }

        tcpReader = new NorvivexSocketReader(monitor, "tcp reader") {
            @Override
            public void process() throws IOException {
                short type = in.readShort();
                int length = in.readInt();
                if (length < 0 || length > Globals.MAX_TCP_SIZE) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] buffer = new byte[length];
                in.readFully(buffer);
                record(length + 6, true, "tcp");
                protocol.processTcp(type, buffer);
            }
        };
        udpReader = new NorvivexSocketReader(monitor, "udp reader") {
            final byte[] buffer = new byte[4096];

            @Override
            public void process() throws IOException {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(packet);
                record(packet.getLength(), true, "udp");
                ICryptState crypt = cryptState;
                if (crypt == null || !crypt.isInitialized()) {
                    return;
                }
                byte[] plainData = crypt.decrypt(packet.getData(), packet.getLength());
                if (plainData.length > 0) {
                    protocol.processUdp(plainData, plainData.length);
                }
            }
        };

        Thread thread = new Thread(() -> {
            tcpReader.start();
            udpReader.start();
            synchronized (monitor) {
                while (!disconnecting && tcpReader.running) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            boolean lost = !disconnecting;
            close();
            tcpReader.stop();
            udpReader.stop();
            if (lost) {
                Exception e = tcpReader.getException();
                onDisconnect.onDisconnect(e != null ? e : ExceptionConnectionLost);
            }
        }, "connection " + host + ":" + port);
        thread.start();
        return thread;
    }

    private void close() {
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
            }
        } catch (IOException ignored) {
        }
        if (udpSocket != null) {
            udpSocket.close();
        }
    }

    public void disconnect() {
        disconnecting = true;
        close();
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /** Probes the link with a ping; a failed write ends it. */
    public void check() {
        sendTcpMessage(NorvivexProtocol.MessageType.Ping,
                com.norvivex.flex.NorvivexProto.Ping.newBuilder().setTimestamp(System.currentTimeMillis()));
    }

    public boolean isConnectionAlive() {
        return !disconnecting && tcpSocket != null && !tcpSocket.isClosed()
                && tcpReader != null && tcpReader.running;
    }

    public void sendTcpMessage(NorvivexProtocol.MessageType type, MessageLite.Builder builder) {
        sendFrame((short) type.ordinal(), builder.build().toByteArray());
    }

    private void sendFrame(short type, byte[] body) {
        synchronized (sendLock) {
            if (out == null || disconnecting) {
                return;
            }
            try {
                out.writeShort(type);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
                record(body.length + 6, false, "tcp");
            } catch (IOException e) {
                Log.w(TAG, "send failed: " + e);
                close();
            }
        }
    }

    /**
     * Sends by UDP when keys are set and the server answered a recent ping, or always when forced
     * (pings); otherwise voice travels in a UDPTunnel frame.
     */
    public void sendUdpMessage(byte[] data, int length, boolean force) {
        ICryptState crypt = cryptState;
        boolean udp = crypt != null && crypt.isInitialized();
        if (udp && (force || System.currentTimeMillis() < udpLimit)) {
            try {
                byte[] encrypted = crypt.encrypt(data, length);
                udpSocket.send(new DatagramPacket(encrypted, encrypted.length));
                record(encrypted.length, false, "udp");
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "udp send failed: " + e);
            }
        } else if (!force) {
            byte[] body = new byte[length];
            System.arraycopy(data, 0, body, 0, length);
            sendFrame((short) NorvivexProtocol.MessageType.UDPTunnel.ordinal(), body);
        }
    }

    public void refreshUdpLimit(long limit) {
        udpLimit = limit;
    }

    public InetAddress getConnectedHost() {
        return address;
    }

    public int getConnectedPort() {
        return port;
    }

    public int getConnectedUdpLocalPort() {
        return udpSocket != null ? udpSocket.getLocalPort() : 0;
    }

    private void record(long length, boolean received, String type) {
        ServiceManagers.getTrafficRecorder().record(TrafficRecorder.SOURCE_FLEX, length, received, type);
    }

    @Override
    public DatagramSocket getUdpSocket() {
        return udpSocket;
    }

    @Override
    public byte[] encrypt(byte[] plaintext, int packet) {
        return cryptState.encrypt(plaintext, packet);
    }

    @Override
    public byte[] decrypt(byte[] data, int packet) {
        return cryptState.decrypt(data, packet);
    }

    @Override
    public boolean isEncryption() {
        ICryptState crypt = cryptState;
        return crypt != null && crypt.isInitialized();
    }

    @Override
    public void onPacketStatus(int id, long sequence, boolean apiProtocol, boolean incoming) {
        record(sequence, incoming, "media");
    }
}
