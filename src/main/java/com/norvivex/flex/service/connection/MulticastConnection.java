/*
 * Runs a LAN voice session over UDP, with one multicast socket on port mPort + 1 shared by the
 * group and one unicast socket on mPort. start launches four threads. Two ReceiveRunnable loops
 * hand a copy of each datagram to a PacketReceiver, PresenceBroadcast announces this user's name,
 * session and first-registration time every three seconds, and RegistrationSuccess waits up to one
 * second for a reply before creating and starting the LocalProtocol. Audio datagrams and decoded
 * headers flow from the receivers into that protocol; the registrationLock monitor guards the
 * identity fields, and the reg monitor guards protocol and ack. disconnect closes the sockets
 * first so blocked receives end, then joins each thread.
 */
package com.norvivex.flex.service.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.R;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexConnectionHost;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.connection.local.Local;
import com.norvivex.flex.service.connection.local.LocalProtocol;
import com.norvivex.flex.service.connection.local.MessageEncoder;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MulticastConnection {

    public Context mCtx;
    public LocalProtocol protocol;
    /**
     * Port of the unicast socket; the multicast socket and every group send use mPort + 1.
     */
    public int mPort;

    /**
     * Identity sent in every registration: timestamp goes out as firstReg and session in the
     * header; read and replaced only under registrationLock.
     */
    public long timestamp;
    public int session;
    public String name;
    public final Object registrationLock = new Object();
    public InetAddress groupAddress;
    /**
     * Monitor that guards protocol and ack; RegistrationSuccess waits on it and
     * IndividualPacketReceiver notifies it.
     */
    public final Object reg = new Object();
    /**
     * Starts true, so if neither Collision nor Ack arrives during RegistrationSuccess's one-second
     * wait, the registration counts as accepted.
     */
    public boolean ack = true;

    public MulticastSocket groupSocket;
    public DatagramSocket individualSocket;

    public Thread registrationSuccess;
    public Thread groupReceive;
    public Thread individualReceive;
    public Thread presenceBroadcast;

    public final NorvivexConnectionHost mConHost;

    /**
     * Receives a copy trimmed to the datagram's length, together with the sender's address.
     */
    public interface PacketReceiver {
        void receivePacket(byte[] data, InetAddress address);
    }

    public class GroupPacketReceiver implements PacketReceiver {
        @Override
        public void receivePacket(byte[] data, InetAddress address) {
            // the top three bits of the first byte mark an audio block
            if(data.length > 0 && ((data[0] >> 5) & 0x07) == 4) {

                // Because byte is signed, >> 5 sign-extends and the & 0x07 mask keeps only three
                // bits: a first byte of 0x9F shifts to -4, masks to 4 and is routed here as audio.
                if(protocol != null) {
                    protocol.onAudioMessage(Arrays.copyOf(data, data.length), address);
                }
                return;
            }

            Local.Header header;

            try {
                // Anything that fails to decode is logged and dropped; it never reaches the
                // protocol.
                header = MessageEncoder.decode(data);
            } catch (Exception e) {
                System.out.println("error parsing message: " + e.toString());
                return;
            }

            if (header.getMessageCase() == Local.Header.MessageCase.REG) {
                Local.Registration reg = header.getReg();

                // A registration carrying this connection's own firstReg, session and name
                // triggers a name check against known users and is not passed on to the protocol.
                synchronized (registrationLock) {
                    if ((reg.getFirstReg() == timestamp) &&
                            (header.getSession() == session) &&
                            (reg.getName().equals(name))) {
                        UserManager um = ServiceManagers.get(UserManager.class);

                        List<User> users = new ArrayList<>();
                        User currentUser = null;

                        if (um != null) {
                            users = um.getUsers();
                            currentUser = um.getCurrentUser();
                        }

                        ArrayList<User> rejectedList = new ArrayList<User>();

                        // Every known user except the current one is a candidate; with no
                        // UserManager the list stays empty and nothing happens.
                        for (User user : users) {
                            if (!user.equals(currentUser)) {
                                rejectedList.add(user);
                            }
                        }

                        final ConnectionManager cm = ServiceManagers.get(ConnectionManager.class);

                        // Each other user with the same name posts a toast and a disconnect to the
                        // main looper, because Toast needs a thread with a Looper and this is a
                        // receive thread.
                        for (final User us : rejectedList) {
                            if (us.getName().equals(name)) {
                                (new Handler(Looper.getMainLooper())).post(() -> {
                                    Toast.makeText(mCtx, mCtx.getString(R.string.name_collision) + " " + us.getName(), Toast.LENGTH_LONG).show();
                                    if (cm != null) {
                                        cm.disconnect();
                                    }
                                });
                            }
                        }

                        return;
                    }
                }
            }
            // Read under reg so that protocol, assigned by RegistrationSuccess, is seen once set;
            // until then non-audio messages are dropped.
            synchronized (reg) {
                if(protocol != null) {
                    protocol.onGroupMessage(header, address);
                }
            }

        }
    }

    /**
     * Handles datagrams from the unicast socket, where Ack and Collision replies to this
     * connection's registration arrive.
     */
    public class IndividualPacketReceiver implements PacketReceiver {
        @Override
        public void receivePacket(byte[] data, InetAddress address) {
            // the top three bits of the first byte mark an audio block
            if(data.length > 0 && ((data[0] >> 5) & 0x07) == 4) {

                if(protocol != null) {
                    protocol.onAudioMessage(Arrays.copyOf(data, data.length), address);
                }
                return;
            }

            Local.Header header;

            try {
                header = MessageEncoder.decode(data);
            } catch (Exception e) {
                System.out.println("error parsing message: " + e.toString());
                return;
            }

            if (header.getMessageCase() == Local.Header.MessageCase.REG) {
                Local.Registration reg = header.getReg();
                boolean matchFound;

                // Only the comparison holds registrationLock, so reg is never taken while
                // registrationLock is held here.
                synchronized (registrationLock) {
                    matchFound = (reg.getFirstReg() == timestamp) &&
                            (header.getSession() == session) &&
                            (reg.getName().equals(name));
                }

                if (matchFound) {
                    // Collision clears ack and wakes RegistrationSuccess, so it reports the name
                    // as in use instead of waiting out its full second.
                    if (reg.getStatus() == Local.Registration.Status.Collision) {
                        synchronized (MulticastConnection.this.reg) {
                            ack = false;
                            MulticastConnection.this.reg.notifyAll();
                        }

                        // A fresh timestamp and session are chosen and announced to the group;
                        // PresenceBroadcast sends them on its next pass. The packet then falls
                        // through to onIndividualMessage.
                        synchronized (registrationLock) {
                        timestamp = (new Date()).getTime();
                        session = (int) (Math.random() * Integer.MAX_VALUE);
                        try {
                            sendGroupPacket(MessageEncoder.encode(
                                    Local.Header.newBuilder()
                                            .setSession(session)
                                            .setTimestamp((new Date()).getTime())
                                            .setReg(
                                                    Local.Registration.newBuilder()
                                                            .setName(name)
                                                            .setFirstReg(timestamp)
                                            ).build()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        }

                        System.out.println("collision");
                    } else if (reg.getStatus() == Local.Registration.Status.Ack) {
                        // Ack sets ack and wakes RegistrationSuccess early; unlike a Collision,
                        // this reply is consumed here.
                        synchronized (MulticastConnection.this.reg) {
                            ack = true;
                            MulticastConnection.this.reg.notifyAll();
                        }
                        return;
                    }
                }
            }

            // Non-matching registrations, other statuses, Collision replies and all other messages
            // reach the protocol, if one exists yet.
            synchronized (reg) {
                if(protocol != null) {
                    protocol.onIndividualMessage(header, address);
                }
            }
        }
    }

    public MulticastConnection(Context ctx, ConnectionConfig conCfg, String groupAddress, NorvivexConnectionHost conHost)
            throws IOException {
        mCtx = ctx;
        mConHost = conHost;

        // Worked cases: directGroup '5000' with port 4000 gives 5000; 'abc' with port 4000 gives
        // 4000; port 0 forces 4446 even when directGroup parses.
        try {
            // A missing or non-numeric value falls back to the configured port.
            mPort = Integer.parseInt(conCfg.getDirectGroup());
        } catch (Exception e) {
            mPort = conCfg.getPort();
        }
        if (conCfg.getPort() == 0) {
            mPort = 4446;
        }

        // An empty string selects the built-in multicast group.
        if (groupAddress.equals("")) {
            groupAddress = "224.0.113.0";
        }

        // Group traffic uses the port above the unicast one, for example 4447 when mPort is 4446.
        groupSocket = new MulticastSocket(mPort + 1);
        try {
            this.groupAddress = InetAddress.getByName(groupAddress);
            groupSocket.joinGroup(this.groupAddress);

            individualSocket = new DatagramSocket(mPort);
        } catch (IOException e) {
            groupSocket.close();
            throw e;
        }

        // Initial identity: the current time in milliseconds and a random session between 0 and
        // Integer.MAX_VALUE - 1.
        timestamp = (new Date()).getTime();
        session = (int) (Math.random() * Integer.MAX_VALUE);
        name = conCfg.getUser();
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Each call creates four new threads; the receive loops are started before PresenceBroadcast
     * sends the first registration.
     */
    public void start() {
        groupReceive = new Thread(new ReceiveRunnable(groupSocket, new GroupPacketReceiver()), "NORVIVEXMulticastConnection");
        groupReceive.start();

        individualReceive = new Thread(new ReceiveRunnable(individualSocket, new IndividualPacketReceiver()), "NORVIVEXIndividualConnection");
        individualReceive.start();

        presenceBroadcast = new Thread(new PresenceBroadcast(), "NORVIVEXPresenceBroadcast");
        presenceBroadcast.start();

        registrationSuccess = new Thread(new RegistrationSuccess(), "NORVIVEXRegistrationSuccess");
        registrationSuccess.start();
    }

    public void reconnect() {

    }

    /**
     * Always targets the group at mPort + 1; once disconnect has set groupSocket to null, the send
     * is skipped silently.
     */
    public void sendGroupPacket(byte[] data) throws IOException {
        DatagramPacket p = new DatagramPacket(data, data.length, groupAddress, mPort + 1);
        if (groupSocket != null) {
            groupSocket.send(p);
        }

    }

    /**
     * Encodes the header and sends it to the group, logging instead of throwing on an I/O failure.
     */
    public void sendGroupMessage(Local.Header header) {
        try{
            sendGroupPacket(MessageEncoder.encode(header));
        }
        catch(IOException e){
            System.out.println("error sending message: " + e.toString());
        }
    }

    /**
     * Sends the first size bytes of data to the group; a null groupSocket after disconnect
     * surfaces as a caught NullPointerException.
     */
    public void sendAudioMessage(byte[] data, int size){
        DatagramPacket p = new DatagramPacket(data, size, groupAddress, mPort + 1);
        try {
            groupSocket.send(p);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwarded under reg; ignored until RegistrationSuccess has created the protocol.
     */
    public void sendProtoMessage(NorvivexProtocol.MessageType type, MessageLite.Builder body) {
        synchronized (reg) {
            if (protocol != null) {
                protocol.sendProtoMessage(type, body);
            }
        }
    }

    /**
     * Sockets are closed before the threads are joined: closing makes a blocked receive or send
     * throw, which ends ReceiveRunnable and PresenceBroadcast, while the interrupts end sleep and
     * wait.
     */
    public void disconnect() {
        System.out.println("disconnect");

        if (groupSocket != null) {
            try {
                groupSocket.leaveGroup(groupAddress);
            } catch (IOException e) {
                e.printStackTrace();
            }
            groupSocket.close();
            groupSocket = null;
        }
        System.out.println("groupSocket disconnected");

        if (individualSocket != null) {
            individualSocket.close();
            individualSocket = null;
        }
        System.out.println("individualSocket disconnected");

        // Interrupting RegistrationSuccess during its wait makes it report a lost connection;
        // because it is joined first, the DISCONNECTED state set at the end comes after it.
        if (registrationSuccess != null) {
            registrationSuccess.interrupt();
            try {
                registrationSuccess.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            registrationSuccess = null;
        }
        System.out.println("registrationSuccess finished");

        if (presenceBroadcast != null) {
            presenceBroadcast.interrupt();
            try {
                presenceBroadcast.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            presenceBroadcast = null;
        }
        System.out.println("presenceBroadcast finished");

        if (groupReceive != null) {
            groupReceive.interrupt();
            try {
                groupReceive.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            groupReceive = null;
        }
        System.out.println("groupReceive finished");

        if (individualReceive != null) {
            individualReceive.interrupt();
            try {
                individualReceive.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            individualReceive = null;
        }

        if (protocol != null) {
            protocol.stop();
        }

        // Set last, after all four threads have been joined.
        mConHost.setConnectionState(NorvivexConnectionHost.STATE_DISCONNECTED, NorvivexConnectionHost.REASON_NO_REASON);
        System.out.println("individualReceive finished");
    }

    public void check() {

    }

    /**
     * Loops until sending throws an IOException or the three-second sleep is interrupted.
     */
    public class PresenceBroadcast implements Runnable {
        @Override
        public void run() {
            while (true) {
                Local.Header presence;
                try {
                    // Holding registrationLock keeps session, name and firstReg from one identity
                    // and orders this send against the collision handler's re-announcement.
                    synchronized (registrationLock) {

                        // The header timestamp is the send time; firstReg stays this connection's
                        // fixed timestamp.
                        presence = Local.Header.newBuilder().setSession(session).setTimestamp((new Date()).getTime()).
                                setReg(Local.Registration.newBuilder().setName(name).setFirstReg(timestamp)).build();
                        byte[] packet;
                        packet = MessageEncoder.encode(presence);
                        sendGroupPacket(packet);

                        System.out.println("Local.Registration sent");
                    }

                } catch (IOException e) {
                    break;
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    break;
                }

            }
        }
    }

    public class RegistrationSuccess implements Runnable {
        @Override
        public void run() {
            // Local flag that shadows the field: true only when this thread created and started
            // the protocol.
            boolean ack = false;

            long ts;
            int s;
            String n;
            // Snapshot taken once at thread start; the protocol is built from these values.
            synchronized (registrationLock) {
                ts = timestamp;
                s = session;
                n = name;
            }

            synchronized (reg) {
                try {
                    System.out.println("reg success waiting");
                    // Wakes on notifyAll from a Collision or Ack reply, or after 1000 ms; a notify
                    // sent before the wait begins is lost, but the ack field it set is still read.
                    // Example: a Collision after 400 ms wakes this thread with ack false, giving
                    // CONNECTION_LOST with the username-in-use reason.
                    reg.wait(1000);
                    System.out.println("reg success stop waiting");

                    if (MulticastConnection.this.ack) {
                        protocol = new LocalProtocol(mCtx, ts, s, n, MulticastConnection.this, mConHost);
                        protocol.start();
                        ack = true;
                    }

                    System.out.println("out RegistrationSuccess");
                } catch (InterruptedException e) {
                    // an interrupted wait counts as a failed registration
                }
            }
            System.out.println("reg success finished");

            if (ack) {
                // protocol is read under reg, the same monitor under which it was assigned.
                synchronized (reg) {
                    mConHost.setConnectionState(NorvivexConnectionHost.STATE_CONNECTED, NorvivexConnectionHost.REASON_NO_REASON, protocol);
                }
            } else {
                mConHost.setConnectionState(NorvivexConnectionHost.STATE_CONNECTION_LOST, NorvivexConnectionHost.REASON_SERVER_REJECT_USERNAME_IN_USE);
            }

            System.out.println("RegistrationSuccess");
            System.out.flush();
        }
    }

    /**
     * Blocks on one socket and hands each datagram to its receiver until the socket is closed or
     * another I/O error occurs.
     */
    public class ReceiveRunnable implements Runnable {
        public DatagramSocket soc;
        public PacketReceiver mPr;

        private ReceiveRunnable(DatagramSocket soc, PacketReceiver pr) {
            this.soc = soc;
            this.mPr = pr;
        }

        @Override
        public void run() {
            // One buffer is reused: datagrams longer than 1024 bytes are truncated to it, and each
            // receiver gets a copy of exactly getLength() bytes, so the next receive cannot
            // overwrite it.
            byte[] packetBuf = new byte[1024];

            while (true) {
                try {
                    // A fresh packet on each pass restores the full buffer length, which receive
                    // shrinks to the last datagram's size.
                    DatagramPacket p = new DatagramPacket(packetBuf, packetBuf.length);
                    soc.receive(p);
                    mPr.receivePacket(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress());
                } catch (IOException e) {
                    break;
                }
            }
        }
    }
}
