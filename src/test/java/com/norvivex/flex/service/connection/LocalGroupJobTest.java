package com.norvivex.flex.service.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.connection.local.Local;
import com.norvivex.flex.service.connection.local.MessageEncoder;
import com.norvivex.flex.service.managers.connection.IConnectionState;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.NorvivexProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Local Wi-Fi group mode without a server: the app's MulticastConnection/LocalProtocol and a second user speaking
 * the group protocol on a plain multicast socket. The group is interface-local (ff01::/16), which the kernel loops
 * back and never puts on a wire, instead of the code's default 224.0.113.0.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalGroupJobTest {

    private static final String GROUP = "ff01::114";
    private static final int PORT = 40000;
    private MulticastConnection app;
    private MulticastSocket peer;

    @After
    public void stop() {
        if (app != null) {
            app.disconnect();
        }
        if (peer != null) {
            peer.close();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void toGroup(byte[] data) throws Exception {
        peer.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), PORT + 1));
    }

    @Test
    public void twoUsersMeetTakeTheFloorAndHearEachOther() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        ServiceManagers.createInstance(ctx);
        ServiceManagers.start(ctx, true);
        peer = new MulticastSocket(PORT + 1);
        peer.joinGroup(InetAddress.getByName(GROUP));
        peer.setSoTimeout(15000);

        app = new MulticastConnection(ctx, new ConnectionConfig("", 1, "alice", "", "", String.valueOf(PORT)), GROUP,
                ServiceManagers::onConnectionStateChanged);
        app.start();
        await(() -> ServiceManagers.get(com.norvivex.flex.service.managers.connection.ConnectionManager.class)
                .getConnectionState().getState() == IConnectionState.State.Synchronised);

        // bob announces himself and appears as a user
        long now = System.currentTimeMillis();
        toGroup(MessageEncoder.encode(Local.Header.newBuilder().setSession(77).setTimestamp(now)
                .setReg(Local.Registration.newBuilder().setName("bob").setFirstReg(now)).build()));
        await(() -> {
            for (User u : ServiceManagers.get(UserManager.class).getUsers()) {
                if ("bob".equals(u.getName())) {
                    return true;
                }
            }
            return false;
        });

        // alice asks for the floor: bob sees her request on the group
        app.sendProtoMessage(NorvivexProtocol.MessageType.PttRequest, NorvivexProto.PttRequest.newBuilder().setStart(true));
        DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
        Local.Header h;
        do {
            peer.receive(in);
            byte[] d = Arrays.copyOf(in.getData(), in.getLength());
            h = d[0] == 0 ? MessageEncoder.decode(d) : null;
        } while (h == null || h.getMessageCase() != Local.Header.MessageCase.PTT);
        assertEquals(app.session, h.getSession());
        assertEquals(Local.Ptt.Function.Request, h.getPtt().getFunction());
        app.sendProtoMessage(NorvivexProtocol.MessageType.PttRequest, NorvivexProto.PttRequest.newBuilder().setStart(false));

        // bob talks: alice's AudioOutput plays it
        AtomicBoolean heard = new AtomicBoolean();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.set(true));
        byte[][] frames = PttJobsTest.tone(10);
        for (int i = 0; i < frames.length; i++) {
            byte[] p = new byte[frames[i].length + 16];
            p[0] = (byte) (4 << 5);
            PacketDataStream pds = new PacketDataStream(p);
            pds.skip(1);
            pds.writeLong(77);
            pds.writeLong(i + 1);
            pds.writeLong(frames[i].length);
            System.arraycopy(frames[i], 0, p, pds.size(), frames[i].length);
            toGroup(Arrays.copyOf(p, pds.size() + frames[i].length));
        }
        await(heard::get);
    }
}
