// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): reads UDP datagrams. With the app's
// media connection set it uses that connection's socket and decrypts through it; otherwise it opens its
// own socket. The remote end is the host and port of the URI.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.norvivex.flex.service.IMediaConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class UdpDataSource {
    public static final int DEFAULT_MAX_PACKET_SIZE = 65507;

    /** Set by the app before a source is built; the socket it gives belongs to the app. */
    public static IMediaConnection mediaConnection;

    private IMediaConnection connection;
    private DatagramSocket socket;
    private boolean ownSocket;
    private InetSocketAddress remote;
    private DatagramPacket packet;

    public void open(Uri uri) throws IOException {
        connection = mediaConnection;
        socket = connection != null ? connection.getUdpSocket() : null;
        ownSocket = socket == null;
        if (ownSocket) socket = new DatagramSocket();
        remote = new InetSocketAddress(uri.getHost(), uri.getPort());
        packet = new DatagramPacket(new byte[DEFAULT_MAX_PACKET_SIZE], DEFAULT_MAX_PACKET_SIZE);
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    /** Sends length bytes of data to the remote end, encrypted when the connection encrypts. */
    public void write(byte[] data, int length) throws IOException {
        if (connection != null && connection.isEncryption()) {
            data = connection.encrypt(data, length);
            length = data.length;
        }
        socket.send(new DatagramPacket(data, length, remote));
    }

    /** Receives one datagram into target; returns its (decrypted) length, cut to length bytes. */
    public int read(byte[] target, int offset, int length) throws IOException {
        packet.setLength(DEFAULT_MAX_PACKET_SIZE);
        socket.receive(packet);
        byte[] data = packet.getData();
        int size = packet.getLength();
        if (connection != null && connection.isEncryption()) {
            data = connection.decrypt(data, size);
            if (data == null) return 0;
            size = data.length;
        }
        size = Math.min(size, length);
        System.arraycopy(data, 0, target, offset, size);
        return size;
    }

    /** Closes the socket if it is this source's own; the app's socket stays open. */
    public void close() {
        if (ownSocket && socket != null) socket.close();
        socket = null;
    }
}
