package com.norvivex.flex.features.individual_call;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.NorvivexProto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/** A second user of the PTT stand-in as a plain protocol client (TLS, u16 type + u32 length frames). */
public class CallPeer {
    public static final int CHANNEL_STATE = 7, USER_STATE = 9, CALL_REQ = 26, CALL_RES = 27, CALL_END = 28,
            PTT_UPDATE = 30, NOTIFICATION = 41;

    private final SSLSocket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    public int session;
    public int userId;
    public int type;
    /** The server's CryptSetup (key and nonces of the UDP crypto), when it sent one. */
    public NorvivexProto.CryptSetup cryptSetup;

    public CallPeer(int port, String user, String password) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new com.norvivex.flex.service.LocalSSLTrustManager()}, null);
        socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        send(0, NorvivexProto.Version.newBuilder().setVersion(1).build());
        send(2, NorvivexProto.Authenticate.newBuilder().setUsername(user).setPassword(sha1(password)).build());
        while (true) {
            byte[] b = read();
            if (type == USER_STATE) {
                NorvivexProto.UserState us = NorvivexProto.UserState.parseFrom(b);
                if (user.equals(us.getName())) {
                    userId = us.getUserId();
                }
            }
            if (type == 15) {
                cryptSetup = NorvivexProto.CryptSetup.parseFrom(b);
            }
            if (type == 5) {
                session = NorvivexProto.ServerSync.parseFrom(b).getSession();
                return;
            }
        }
    }

    public void send(int t, MessageLite m) throws IOException {
        byte[] b = m.toByteArray();
        out.writeShort(t);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    public byte[] read() throws IOException {
        type = in.readUnsignedShort();
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** Reads frames until one of the type arrives. */
    public byte[] readUntil(int wanted) throws IOException {
        while (true) {
            byte[] b = read();
            if (type == wanted) {
                return b;
            }
        }
    }

    /** Reads notifications until one of the type arrives. */
    public NorvivexProto.Notification readNotification(String wanted) throws IOException {
        while (true) {
            NorvivexProto.Notification n = NorvivexProto.Notification.parseFrom(readUntil(NOTIFICATION));
            if (wanted.equals(n.getType())) {
                return n;
            }
        }
    }

    /** A notification to one user, as the app's NotificationRepository sends them. */
    public void notify(String notificationType, int toUserId) throws IOException {
        send(NOTIFICATION, NorvivexProto.Notification.newBuilder().setType(notificationType).addUserId(toUserId).build());
    }

    public void close() throws IOException {
        socket.close();
    }

    public static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
