/*
 * Decodes messages arriving from the server and drives the client's side of a session with them.
 * processTcp maps a numeric type to a MessageType and handles version, crypt setup, sync, reject,
 * push-to-talk and server-record messages itself. It then passes any type the feature manager's
 * protocol handler claims to that handler as a parsed protobuf. UDP data goes through processUdp,
 * whether tunnelled over TCP or received directly; it consumes ping replies and forwards voice
 * packets to the AudioOutput. ServerSync creates the audio output and the ping thread, so voice
 * handling, ping handling and history playback depend on it having arrived; stop() halts
 * processing and tears those threads down.
 */
package com.norvivex.flex.service;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.norvivex.flex.Globals;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.audio.AudioObject;
import com.norvivex.flex.service.audio.AudioOutput;
import com.norvivex.flex.service.audio.PlaybackCallback;
import com.norvivex.flex.service.connection.CryptStateGCMBC;
import com.norvivex.flex.service.connection.ProtocolCallback;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;
import com.norvivex.flex.service.model.StatusMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NorvivexProtocol implements INorvivexProtocol {

    public static final String LOG_TAG = "NorvivexProtocol";

    public static final int CALL_TARGET = 1;
    public static final int NORMAL_VOICE = 0;
    public static final int WHISPER = 2;

    public static final int CODEC_ALPHA = 0;
    public static final int CODEC_BETA = 3;
    public static final int CODEC_NOCODEC = -1;

    public static final int SAMPLE_RATE = 48000;
    /**
     * At 48000 samples per second this is 480 * 6 = 2880 samples, which is 60 ms of audio per
     * frame.
     */
    public static final int FRAME_SIZE = SAMPLE_RATE / 100 * 6;


    public PingThread pt;
    public Thread pingThread;
    public Thread audioOutputThread;
    public AudioOutput ao;

    public boolean mForceTcp;
    public final List<StatusMessage> mStatusMessageList = new ArrayList<>();

    public static enum MessageType {

        Version,
        UDPTunnel,
        Authenticate,
        Ping,
        Reject,
        ServerSync,
        ChannelRemove,
        ChannelState,
        UserRemove,
        UserState,
        BanList,
        TextMessage,
        PermissionDenied,
        ACL,
        QueryUsers,
        CryptSetup,
        ContextActionModify,
        ContextAction,
        UserList,
        VoiceTarget,
        PermissionQuery,
        CodecVersion,
        UserStats,
        RequestBlob,
        ServerConfig,
        SuggestConfig,
        CallReq,
        CallRes,
        CallEnd,
        PttRequest,
        PttUpdate,
        StatusTable,
        TAMessageReq,
        TAMessage,
        TAMessageList,
        OFSRequest,
        OFSStatus,
        OFSNewOrder,
        Ofs,
        OfsAction,
        RemoteRecording,
        Notification,
        ServerRange,
        ServerList,
        ServerState,
        ServerRecord,
        DUMMY;

    }

    /**
     * processTcp indexes this array with the wire type number, so the enum's declaration order is
     * the numbering: a constant inserted mid-list would shift every later type.
     */
    public static final MessageType[] MT_CONSTANTS = MessageType.class.getEnumConstants();

    public static final int UDPMESSAGETYPE_UDPVIDEO = 0;
    public static final int UDPMESSAGETYPE_UDPPING = 1;
    public static final int UDPMESSAGETYPE_UDPVOICESPEEX = 2;
    public static final int UDPMESSAGETYPE_UDPVOICECELTBETA = 3;
    public static final int UDPMESSAGETYPE_UDPVOICEOPUS = 4;

    /**
     * Permission bits, which can be combined with bitwise OR.
     */
    static public final int PERMISSION_ENTER = 0x4;
    static public final int PERMISSION_SPEAK = 0x8;
    static public final int PERMISSION_LISTEN = 0x10;

    public static final int UDP_PING_TRESHOLD = 150500;

    /**
     * Static, so it outlives a single protocol instance; processTcp compares each Version message
     * with it to notice when the version description changes across reconnects.
     */
    public static String versionTLS = "";

    /**
     * Parsers for the types that processTcp may hand to the feature handler; UDPTunnel,
     * CodecVersion and DUMMY have none, so getMsg returns null for them.
     */
    public static Map<MessageType, Parser> msgToObj = new HashMap<>();

    /**
     * Reverse of msgToObj, keyed by each parser's runtime class; the static block below builds it
     * after msgToObj is filled.
     */
    public static Map<Class, MessageType> objToMsg;

    static {
        msgToObj.put(MessageType.Version, NorvivexProto.Version.PARSER);
        msgToObj.put(MessageType.Authenticate, NorvivexProto.Authenticate.PARSER);
        msgToObj.put(MessageType.Ping, NorvivexProto.Ping.PARSER);
        msgToObj.put(MessageType.Reject, NorvivexProto.Reject.PARSER);
        msgToObj.put(MessageType.ServerSync, NorvivexProto.ServerSync.PARSER);
        msgToObj.put(MessageType.ChannelRemove, NorvivexProto.ChannelRemove.PARSER);
        msgToObj.put(MessageType.ChannelState, NorvivexProto.ChannelState.PARSER);
        msgToObj.put(MessageType.UserRemove, NorvivexProto.UserRemove.PARSER);
        msgToObj.put(MessageType.UserState, NorvivexProto.UserState.PARSER);
        msgToObj.put(MessageType.BanList, NorvivexProto.BanList.PARSER);
        msgToObj.put(MessageType.TextMessage, NorvivexProto.TextMessage.PARSER);
        msgToObj.put(MessageType.PermissionDenied, NorvivexProto.PermissionDenied.PARSER);
        msgToObj.put(MessageType.ACL, NorvivexProto.ACL.PARSER);
        msgToObj.put(MessageType.QueryUsers, NorvivexProto.QueryUsers.PARSER);
        msgToObj.put(MessageType.CryptSetup, NorvivexProto.CryptSetup.PARSER);
        msgToObj.put(MessageType.ContextActionModify, NorvivexProto.ContextActionModify.PARSER);
        msgToObj.put(MessageType.ContextAction, NorvivexProto.ContextAction.PARSER);
        msgToObj.put(MessageType.UserList, NorvivexProto.UserList.PARSER);
        msgToObj.put(MessageType.VoiceTarget, NorvivexProto.VoiceTarget.PARSER);
        msgToObj.put(MessageType.PermissionQuery, NorvivexProto.PermissionQuery.PARSER);
        msgToObj.put(MessageType.UserStats, NorvivexProto.UserStats.PARSER);
        msgToObj.put(MessageType.RequestBlob, NorvivexProto.RequestBlob.PARSER);
        msgToObj.put(MessageType.ServerConfig, NorvivexProto.ServerConfig.PARSER);
        msgToObj.put(MessageType.SuggestConfig, NorvivexProto.SuggestConfig.PARSER);
        msgToObj.put(MessageType.CallReq, NorvivexProto.CallReq.PARSER);
        msgToObj.put(MessageType.CallRes, NorvivexProto.CallRes.PARSER);
        msgToObj.put(MessageType.CallEnd, NorvivexProto.CallEnd.PARSER);
        msgToObj.put(MessageType.PttRequest, NorvivexProto.PttRequest.PARSER);
        msgToObj.put(MessageType.PttUpdate, NorvivexProto.PttUpdate.PARSER);
        msgToObj.put(MessageType.StatusTable, NorvivexProto.StatusTable.PARSER);
        msgToObj.put(MessageType.TAMessageReq, NorvivexProto.TAMessageReq.PARSER);
        msgToObj.put(MessageType.TAMessage, NorvivexProto.TAMessage.PARSER);
        msgToObj.put(MessageType.TAMessageList, NorvivexProto.TAMessageList.PARSER);
        msgToObj.put(MessageType.OFSRequest, NorvivexProto.OFSRequest.PARSER);
        msgToObj.put(MessageType.OFSStatus, NorvivexProto.OFSStatus.PARSER);
        msgToObj.put(MessageType.OFSNewOrder, NorvivexProto.OFSNewOrder.PARSER);
        msgToObj.put(MessageType.Ofs, NorvivexProto.OFS.PARSER);
        msgToObj.put(MessageType.OfsAction, NorvivexProto.OfsAction.PARSER);
        msgToObj.put(MessageType.RemoteRecording, NorvivexProto.RemoteRecording.PARSER);
        msgToObj.put(MessageType.Notification, NorvivexProto.Notification.PARSER);
        msgToObj.put(MessageType.ServerRange, NorvivexProto.ServerRange.PARSER);
        msgToObj.put(MessageType.ServerList, NorvivexProto.ServerList.PARSER);
        msgToObj.put(MessageType.ServerState, NorvivexProto.ServerState.PARSER);
        msgToObj.put(MessageType.ServerRecord, NorvivexProto.ServerRecord.PARSER);

        objToMsg = new HashMap<>();
        for (MessageType type : msgToObj.keySet()) {
            objToMsg.put(msgToObj.get(type).getClass(), type);
        }
    }

    /**
     * Parses buf with the type's registered parser; returns null both for unmapped types and for
     * bytes the parser rejects, and logs only the latter.
     */
    public static MessageLite getMsg(MessageType messageType, byte[] buf) {
        if (msgToObj.containsKey(messageType)) {
            try {
                return (MessageLite) msgToObj.get(messageType).parseFrom(buf);
            } catch (Exception ex) {
                Log.w(LOG_TAG, "error instantiating object" + ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Finds the MessageType of a built message through its parser's class, falling back to DUMMY
     * when that class was never registered.
     */
    public static MessageType getMsg(MessageLite msg) {
        Class cls = msg.getParserForType().getClass();
        if (objToMsg.containsKey(cls)) {
            return objToMsg.get(cls);
        } else {
            return MessageType.DUMMY;
        }
    }

    public boolean stopped = false;

    /**
     * Session id assigned in ServerSync and passed to each PingThread created afterwards.
     */
    public int currentSession;
    /**
     * Last granted session seen in a PttUpdate, so PttUpdate reacts only when the grant moves to a
     * different session.
     */
    public int currentGrantedSession;
    public final Context ctx;

    public ProtocolCallback reconnectLoopCallback;

    public final NorvivexConnection conn;

    // client needs to know if connection is synced
    public boolean synced;

    // service manager for features
    public FeatureManager mFeatureManager;
    public final ServerConfigManager mServerConfigManager;

    /**
     * Fetches both managers from the ServiceManagers registry once; processTcp consults
     * mFeatureManager on every message.
     */
    public NorvivexProtocol(ProtocolCallback reconnectLoopCallback, NorvivexConnection conn, Context ctx) {
        this.reconnectLoopCallback = reconnectLoopCallback;
        this.conn = conn;
        this.ctx = ctx;

        mFeatureManager = ServiceManagers.get(FeatureManager.class);
        mServerConfigManager = ServiceManagers.get(ServerConfigManager.class);
    }

    /**
     * Handles the type number and payload of one TCP message. In the built-in cases, parse
     * failures reach the caller as InvalidProtocolBufferException, an IOException, while getMsg in
     * the dispatch step swallows them.
     */
    public void processTcp(short aType, byte[] buf) throws IOException {
        if (stopped) {
            return;
        }

        // Rejects numbers outside the enum, such as a negative short or a value equal to
        // MT_CONSTANTS.length, instead of indexing past the array.
        if (aType < 0 || aType >= MT_CONSTANTS.length) {
            Globals.INSTANCE.logWarn(this,
                    String.format("Unknown message type %s", aType));
            return;
        }
        final MessageType type = MT_CONSTANTS[aType];


        // Built-in handling comes first; the same message may then also reach the feature handler
        // below.
        switch (type) {
            case UDPTunnel:
                processUdp(buf, buf.length);
                break;
            case Version:
                NorvivexProto.Version msg_version = NorvivexProto.Version.parseFrom(buf);
                // A different version string clears the crypt state, so the next CryptSetup builds
                // a fresh CryptStateGCMBC instead of keeping the previous one.
                if (!versionTLS.equals(msg_version.toString())) {
                    Log.i("ReconnectLoop", "changed processTcp->Version: " + msg_version.toString());
                    conn.cryptState = null;
                }
                versionTLS = msg_version.toString();
                break;
            case PttUpdate:
                NorvivexProto.PttUpdate msg_PttUpdate = NorvivexProto.PttUpdate.parseFrom(buf);
                // Without an AudioOutput, which only exists after ServerSync, grants are ignored
                // and currentGrantedSession is not updated.
                if (msg_PttUpdate.hasGrantedSession() && ao != null) {
                    int newGrantedSession = msg_PttUpdate.getGrantedSession();
                    // On a change, ao.cleanUser is called with the new session: a grant moving
                    // from 5 to 9 calls cleanUser(9) once, and later updates still naming 9 call
                    // nothing.
                    if (newGrantedSession != currentGrantedSession) {
                        ao.cleanUser(msg_PttUpdate.getGrantedSession());
                        currentGrantedSession = newGrantedSession;
                    }
                }
                break;
            case Reject:
                NorvivexProto.Reject msg_reject = NorvivexProto.Reject.parseFrom(buf);
                Log.i("ReconnectLoop", "processTcp->Reject: " + msg_reject.getReason());
                reconnectLoopCallback.onReject(msg_reject.getType());
                break;
            case ServerSync:
                // currentSession must be set before the ping thread starts, because PingThread
                // receives it at construction.
                NorvivexProto.ServerSync msg_serverSync = NorvivexProto.ServerSync.parseFrom(buf);
                currentSession = msg_serverSync.getSession();
                // startPingThread creates a thread only when none exists, so the later call with
                // true leaves this one in place.
                startPingThread(mForceTcp);
                ao = new AudioOutput(ctx);
                audioOutputThread = new Thread(ao, "audio output thread");
                audioOutputThread.start();
                // client needs to know if connection is synced
                synced = true;
                startPingThread(true);
                break;
            case CryptSetup:
                // Created lazily here, including after a Version change has cleared it.
                if (conn.cryptState == null) {
                    conn.cryptState = new CryptStateGCMBC();
                }
                NorvivexProto.CryptSetup msg_cryptSetup = NorvivexProto.CryptSetup.parseFrom(buf);
                Log.d(LOG_TAG, "NorvivexConnection: CryptSetup");
                // There are three cases. A full key exchange sets the key and both nonces; a lone
                // server nonce resynchronises just that nonce; a message with neither asks for the
                // client nonce, which is answered with a CryptSetup carrying only that nonce.
                if (msg_cryptSetup.hasKey() && msg_cryptSetup.hasClientNonce()
                        && msg_cryptSetup.hasServerNonce()) {
                    conn.cryptState.setKeys(msg_cryptSetup.getKey().toByteArray(),
                            msg_cryptSetup.getClientNonce().toByteArray(),
                            msg_cryptSetup.getServerNonce().toByteArray());
                } else if (msg_cryptSetup.hasServerNonce()) {
                    Log.d(LOG_TAG, "NorvivexConnection: Server sending nonce");
                    conn.cryptState.setServerNonce(msg_cryptSetup.getServerNonce().toByteArray());
                } else {
                    Log.d(LOG_TAG, "NorvivexConnection: Server requesting nonce");
                    NorvivexProto.CryptSetup.Builder cryptSetup = NorvivexProto.CryptSetup.newBuilder();
                    cryptSetup.setClientNonce(ByteString.copyFrom(conn.cryptState.getClientNonce()));
                    conn.sendTcpMessage(MessageType.CryptSetup, cryptSetup);
                }
                break;
            case ServerRecord:
                NorvivexProto.ServerRecord msg_serverRecord = NorvivexProto.ServerRecord.parseFrom(buf);
                mServerConfigManager.setServerId(msg_serverRecord.getId());
                // Only a force_tcp entry with both key and value changes the mode, and only the
                // exact value "1" turns it on; for example, "true" sets it false.
                for (NorvivexProto.KeyValue con : msg_serverRecord.getConfigList()) {
                    boolean oldForceTcp = mForceTcp;
                    if(con.hasValue() && con.hasKey() && con.getKey().equals("force_tcp")) {
                        mForceTcp = "1".equals(con.getValue());
                    }
                    // A switch after sync restarts the ping thread in the new mode: with mForceTcp
                    // false and an entry force_tcp=1, the thread is stopped and a new one started
                    // with true. Before sync the value is only stored for ServerSync to use.
                    if(synced && oldForceTcp != mForceTcp) {
                        stopPingThread();
                        startPingThread(mForceTcp);
                    }
                }
                break;
        }


        // Types the feature handler claims are parsed again through getMsg and dispatched; for
        // ServerSync, onSynchronise runs only after waitSynced returns.
        if (mFeatureManager.getProtocolHandler().getHandledMessageTypes().contains(type)) {
            MessageLite messageLite = getMsg(type, buf);
            if (messageLite != null) {
                mFeatureManager.getProtocolHandler().handleMessage(type, messageLite);

                if (type == MessageType.ServerSync) {
                    // wait for sync
                    mFeatureManager.waitSynced();
                    reconnectLoopCallback.onSynchronise();

                }
            }
        }
    }


    public void processUdp(byte[] buffer, int length) {
        if (stopped) {
            return;
        }
        if (buffer == null || buffer.length == 0) {
            return;
        }
        // The top three bits of the first byte carry the UDP message type: a header byte 0x20
        // gives (0x20 >> 5) & 7 = 1, a ping.
        int type = (buffer[0] >> 5) & 0x7;
        // Ping replies carry an 8-byte big-endian value at offsets pt.size+1 through pt.size+8, so
        // the buffer must be longer than pt.size + 8; this relies on startPingThread having
        // created pt. A ping too short for that falls through, and processVoicePacket drops it
        // because type 1 is not accepted there.
        if (type == UDPMESSAGETYPE_UDPPING && buffer.length > pt.size + 8) {
            long time = (long) (buffer[pt.size + 1] & 0xff) << 56
                    | (long) (buffer[pt.size + 2] & 0xff) << 48
                    | (long) (buffer[pt.size + 3] & 0xff) << 40
                    | (long) (buffer[pt.size + 4] & 0xff) << 32
                    | (long) (buffer[pt.size + 5] & 0xff) << 24
                    | (long) (buffer[pt.size + 6] & 0xff) << 16
                    | (long) (buffer[pt.size + 7] & 0xff) << 8
                    | (long) (buffer[pt.size + 8] & 0xff);
            // The decoded value plus UDP_PING_TRESHOLD becomes the connection's new UDP limit.
            conn.refreshUdpLimit(time + UDP_PING_TRESHOLD);
            return;
        }

        processVoicePacket(buffer);
    }

    /**
     * Sets stopped first, so processTcp and processUdp ignore anything that arrives while the
     * threads are being torn down.
     */
    public void stop() {
        stopped = true;
        stopThreads();
    }

    private void processVoicePacket(byte[] buffer) {
        if (ao == null) {
            return;
        }
        int header = buffer[0];
        int type = (header >> 5) & 0x7;
        // The low five bits are the flag passed to the audio output along with the frame.
        int flag = header & 0x1F;
        // Only Opus, Speex and video types (4, 2 and 0) reach the audio output; type 3 and any
        // other type are dropped.
        if (!(type == UDPMESSAGETYPE_UDPVOICEOPUS || type == UDPMESSAGETYPE_UDPVOICESPEEX || type == UDPMESSAGETYPE_UDPVIDEO))
            return;
        // The session is read after skipping the header byte, and the stream is rewound before the
        // whole packet is handed on.
        PacketDataStream pds = new PacketDataStream(buffer);
        pds.skip(1);
        long session = pds.readLong();
        pds.rewind();

        ao.addFrameToBuffer((int) session, pds, flag);
    }

    /**
     * Synchronized, and the field is cleared inside, so two concurrent calls cannot both stop the
     * same audio output; the audio thread is interrupted without a join, whereas stopPingThread
     * joins.
     */
    private synchronized void stopThreads() {
        if (audioOutputThread != null) {
            Log.d("ReconnectLoop", "stopThreads() called");
            ao.stop();
            Log.d("ReconnectLoop", "ao.stop()");
            audioOutputThread.interrupt();
            Log.d("ReconnectLoop", "audioOutputThread.join()");
            audioOutputThread = null;
        }
        stopPingThread();
    }


    /**
     * Does nothing while a ping thread exists, so stopPingThread must run first for a new mode or
     * session to take effect.
     */
    private void startPingThread(boolean forceTcp) {
        Log.w("PING_THREAD", "start called");
            if (pingThread == null) {
                Log.w("PING_THREAD", "start");
                pt = new PingThread(conn, currentSession, forceTcp);
                pingThread = new Thread(pt, "ping thread");
                pingThread.start();
            }

    }

    /**
     * Interrupts the ping thread, waits for it, then clears the field so startPingThread can
     * create a new one; an interrupt during the wait is ignored and the field is still cleared.
     */
    private void stopPingThread() {
        Log.w("ReconnectLoop", "stop called");
            if (pingThread != null) {
                Log.w("ReconnectLoop", "stop");
                pingThread.interrupt();
                try {
                    pingThread.join();
                } catch (InterruptedException ex) {
                }
                pingThread = null;
            }
            Log.w("ReconnectLoop", "finish");

    }

    /**
     * History playback goes through the AudioOutput created at ServerSync; before that, both
     * playback calls do nothing.
     */
    @Override
    public void playHistory(final AudioObject audioObject, final PlaybackCallback playbackCallback) {

        if (ao != null) {
            ao.playAudio(audioObject, playbackCallback);
        }
    }

    @Override
    public void playStopHistory() {
        if (ao != null) {
            ao.playStopHistory();
        }
    }

}
