/*
 * Runs the app's protocol over a multicast peer group with no server, building the server-side
 * messages locally and feeding them to the feature manager's protocol handler. start() must run
 * before any message callback or sendProtoMessage, since those post to mHandler. It launches the
 * audio output thread and the looper, then posts the initial channel, own-user and sync messages.
 * Peer REG messages become UserState, expired peers become UserRemove through User timers, and PTT
 * requests from peers and from the local client share one PttHandler queue whose head is announced
 * as the granted session.
 */
package com.norvivex.flex.service.connection.local;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.R;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.INorvivexProtocol;
import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexConnectionHost;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.audio.AudioObject;
import com.norvivex.flex.service.audio.AudioOutput;
import com.norvivex.flex.service.audio.PlaybackCallback;
import com.norvivex.flex.service.connection.MulticastConnection;
import com.norvivex.flex.service.managers.feature.FeatureManager;

import java.net.InetAddress;
import java.util.Date;

/**
 * Peer-to-peer INorvivexProtocol over multicast. Group messages, proto messages and disconnect
 * checks run on the mLooper thread through mHandler, so mUsers, mDtime and the PTT queue are
 * changed from that one thread.
 */
public class LocalProtocol implements INorvivexProtocol, UserDisconnectedCallback {
    public static final String LOG_TAG = "LOCAL_PROTOCOL";

    public final FeatureManager mFeatureManager;
    public final MulticastConnection mMulticast;
    public final Context mCtx;
    public final long mTimestamp;
    public final int  mSession;
    public final String mName;
    public final NorvivexConnectionHost mConHost;

    /**
     * Last session returned by the PTT queue; it starts at 0, and -1 is stored when the queue is
     * empty.
     */
    public int currentGrantedSession;
    public final PttHandler mPttHandler;

    /**
     * Per-peer clock offset in ms, set on each REG as peer timestamp minus local time plus 500;
     * subtracting it from a later peer timestamp turns that timestamp into local time.
     */
    public final SparseArray<Long> mDtime;
    /**
     * Peers seen through REG, keyed by session; each User also serves as that peer's delayed
     * disconnect check posted on mHandler.
     */
    public final SparseArray<User> mUsers;

    public Handler mHandler;
    public Thread mLooper;

    public AudioOutput ao;
    public Thread audioOutputThread;


    public LocalProtocol(Context ctx, long timestamp, int session, String name, MulticastConnection multicast, NorvivexConnectionHost conHost){
        mTimestamp = timestamp;
        mSession = session;
        mName = name;
        mCtx = ctx;
        mFeatureManager = ServiceManagers.get(FeatureManager.class);
        mMulticast = multicast;
        mConHost = conHost;
        mPttHandler = new PttHandler();

        mDtime = new SparseArray<>();
        mUsers = new SparseArray<>();
    }


    public void start() {
        ao = new AudioOutput(mCtx);
        audioOutputThread = new Thread(ao, "audio output thread");
        audioOutputThread.start();

        // create looper thread and init handler
        final Object lock = new Object();
        // The Handler must be created on this thread after Looper.prepare() so it binds to this
        // thread's looper; notifyAll then wakes start(), which waits below.
        mLooper = new Thread(()-> {
            Looper.prepare();
            mHandler = new Handler();
            synchronized (lock){lock.notifyAll();}
            Looper.loop();
        });
        mLooper.start();
        // Blocks the caller until mHandler is set; the while loop also covers a notify that fires
        // before this wait begins, because mHandler is then already non-null.
        synchronized (lock){
            try {
                while (mHandler == null) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs on the looper: it announces channel 0 named after the app, then the local user in
        // that channel with allow_u set, then ServerSync, whose dispatch waits on the feature
        // manager before the connection is marked synchronised.
        mHandler.post(()-> {
            Log.w(LOG_TAG, "sending connection state");
            sendLocalMessage(NorvivexProto.ChannelState.newBuilder()
                    .setChannelId(0)
                    .setName(mCtx.getString(R.string.app_name))
                    .build());

            sendLocalMessage(NorvivexProto.UserState.newBuilder()
                    .setUserId(mSession)
                    .setSession(mSession)
                    .setChannelId(0)
                    .addConfig(NorvivexProto.KeyValue.newBuilder()
                            .setKey("allow_u")
                            .setValue("1"))
                    .setName(mName)
                    .build());

            sendLocalMessage(NorvivexProto.ServerSync.newBuilder()
                    .setSession(mSession)
                    .build());

            mConHost.setConnectionState(NorvivexConnectionHost.STATE_SYNCHRONISED, NorvivexConnectionHost.REASON_NO_REASON);
        });
    }

    public void stop() {
        // mHandler is null if start() never ran; quitting the looper also drops pending posts,
        // including queued disconnect checks.
        if (mHandler != null)
            mHandler.getLooper().quit();
        if (audioOutputThread != null)
            audioOutputThread.interrupt();
    }

    private void groupMessage(Local.Header msg, InetAddress from){
        // Keeps our own broadcasts out of mUsers, mDtime and the PTT queue.
        if(msg.getSession() == mSession) {
            System.out.println("messgae session same as ours: ");
            return;
        }

        // A REG creates or refreshes the peer, records its clock offset and pushes its disconnect
        // check 17 s out, so the check reports only when no REG has arrived in that time.
        if (msg.getMessageCase().equals(Local.Header.MessageCase.REG)) {
            User u = mUsers.get(msg.getSession());
            if (u == null) {
                u = new User(msg.getSession(), this);
                mUsers.put(msg.getSession(), u);
            }
            u.updateRegistration();
            // Example: the peer stamps 10000 while our clock reads 9000, so the offset is 1500; a
            // later PTT stamped 12000 gives dtime 10500, which is the peer's time on our clock
            // less 500 ms.
            long dtime =  msg.getTimestamp() - (new Date().getTime()) + 500;
            mDtime.put(msg.getSession(), dtime);
            // reschedule the disconnect check for this peer
            mHandler.removeCallbacks(u);
            mHandler.postDelayed(u, 17000);
        }
        // A message from a peer that has not yet sent a REG has no offset and is dropped.
        Long l = mDtime.get(msg.getSession());
        if(l == null){
            System.out.println("mDtime.get(msg.getSession()) does not exist");
            return;
        }
        long dtime = msg.getTimestamp() - l;


        Log.w(LOG_TAG, "received group message: " + msg.toString());
        switch (msg.getMessageCase()) {
            case REG:
                // Each REG, repeats included, announces the peer again to the protocol handler as
                // a user in channel 0.
                sendLocalMessage(NorvivexProto.UserState.newBuilder()
                        .setUserId(msg.getSession())
                        .setSession(msg.getSession())
                        .setChannelId(0)
                        .setName(msg.getReg().getName())
                        .build());
                break;
            case PTT:
                Local.Ptt.Function f = msg.getPtt().getFunction();
                // Any function other than Request counts as a release; the head of the queue after
                // the change becomes the granted session.
                pttUpdate(mPttHandler.addRequest(msg.getSession(), dtime, f == Local.Ptt.Function.Request));
                break;
            default:
                break;
        }
    }

    private void individualMessage(Local.Header msg, InetAddress from){

    }

    public void onGroupMessage(Local.Header msg, InetAddress from) {
        mHandler.post(()-> groupMessage(msg, from));
    }

    public void onIndividualMessage(Local.Header msg, InetAddress from) {
        mHandler.post(()-> individualMessage(msg, from));
    }


    /**
     * Runs on the caller's thread, not the looper; it reads only ao and mSession.
     */
    public void onAudioMessage(byte[] msg, InetAddress from){
        if(ao==null)
            return;

        // need at least the flags byte and the session
        if(msg == null || msg.length < 2)
            return;

        // parse audio type
        int type = (msg[0] >> 5) & 0x0007;
        // The first byte holds the type in its top three bits and the target in its low five; the
        // masks keep this right for negative bytes, e.g. 0x85 gives type 4 and target 5. Only
        // types 2 and 4 are passed on.
        int target = msg[0] & 0x001F;
        if((type == 4) || (type == 2)){
            // good
        }else{
            // cannot handle type
            return;
        }

        PacketDataStream pds = new PacketDataStream(msg);

        // skip flags
        pds.skip(1);

        // The session follows the flags byte; packets from our own session are dropped.
        long session = pds.readLong();

        if(session==mSession){
            // we don't need to handle them at all
            return;
        }

        // Rewinding hands AudioOutput the whole packet, flags included, together with the session
        // and target read here.
        pds.rewind();

        // pass message to audio output
        ao.addFrameToBuffer((int) session, pds, target);
    }



    /**
     * Only PttRequest is acted on: it is broadcast as a Request or a Release stamped with local
     * time t, then applied to our own queue with the same t, so our entry is on the local clock
     * like the converted peer entries.
     */
    private void protoMessage(NorvivexProtocol.MessageType type, MessageLite.Builder msg){
        MessageLite long_msg = msg.build();
        switch (type){
            case PttRequest:
                NorvivexProto.PttRequest cast_msg = (NorvivexProto.PttRequest) long_msg;
                long t = new Date().getTime();
                if(cast_msg.getStart()){
                    mMulticast.sendGroupMessage(Local.Header.newBuilder()
                            .setSession(mSession)
                            .setTimestamp(t)
                            .setPtt(Local.Ptt.newBuilder()
                                    .setFunction(Local.Ptt.Function.Request))
                            .build());
                }else{
                    mMulticast.sendGroupMessage(Local.Header.newBuilder()
                            .setSession(mSession)
                            .setTimestamp(t)
                            .setPtt(Local.Ptt.newBuilder()
                                    .setFunction(Local.Ptt.Function.Release))
                            .build());
                }

                pttUpdate(mPttHandler.addRequest(mSession, t, cast_msg.getStart()));
                break;
            default:
                break;
        }
    }

    /**
     * When the grant changes, buffered audio of the newly granted session is cleared in
     * AudioOutput. A PttUpdate goes out on every call, even with no change; -1 or 0 sends one with
     * no granted session.
     */
    private void pttUpdate(int grantedSession){
        if(grantedSession != currentGrantedSession){
            if(grantedSession != -1)
                ao.cleanUser(grantedSession);
            currentGrantedSession = grantedSession;
        }
        if(grantedSession>0)
            sendLocalMessage(NorvivexProto.PttUpdate.newBuilder().setGrantedSession(grantedSession).build());
        else
            sendLocalMessage(NorvivexProto.PttUpdate.newBuilder().build());
    }

    public void sendProtoMessage(NorvivexProtocol.MessageType type, MessageLite.Builder msg) {
        // build() runs later on the looper, so the caller must not change the builder after this
        // call.
        mHandler.post(()->{
            protoMessage(type, msg);
        });
    }

    // payloads from local client
    private void sendLocalMessage(MessageLite l) {
        if (l == null)
            return;
        // Messages whose type the protocol handler does not list are dropped; ServerSync also
        // waits on the feature manager after dispatch.
        NorvivexProtocol.MessageType t = NorvivexProtocol.getMsg(l);

        // if the protocol handler handles the message type we dispatch it there
        if (mFeatureManager.getProtocolHandler().getHandledMessageTypes().contains(t))
            mFeatureManager.getProtocolHandler().handleMessage(t, l);
        if (t == NorvivexProtocol.MessageType.ServerSync) {
            mFeatureManager.waitSynced();
        }
    }

    @Override
    public void onUserDisconnected(int session) {
        // Called from a User's delayed check on the looper thread; the peer stays in mUsers and
        // mDtime, so a later REG reuses that User and announces the peer again.
        sendLocalMessage(NorvivexProto.UserRemove.newBuilder()
                .setUserId(session)
                .setSession(session)
                .build());
    }

    @Override
    public void playHistory(AudioObject audio, PlaybackCallback cb) {

    }

    @Override
    public void playStopHistory() {

    }
}
