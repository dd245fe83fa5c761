/*
 * Measures reachability of one host and port. start runs run() on a new thread, which resolves the
 * host, opens a connected UDP socket and starts two helpers on a shared monitor: a UDP reader and
 * a TCP connect prober. The loop then sends a 12-byte datagram every 2 seconds with the current
 * time at offset 4. The reader turns each echoed reply into a round-trip time and passes it to the
 * observer, while the prober refreshes the tcp flag every three minutes. Both write the shared
 * ping and tcp fields and report both with each callback. stop clears running and interrupts the
 * thread, after which run stops the helpers and closes the socket.
 */
package com.norvivex.flex.service.tmanager;

import android.util.Log;

import com.norvivex.flex.service.NorvivexSocketReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PingLoop implements Runnable
{
    public static final String LOG_TAG = "TMANAGER";

    /**
     * Used as the UDP receive timeout, the TCP connect timeout and the wait after a receive error.
     * It is static and mutable, so changing it affects every instance.
     */
    public static int TIMEOUT = 10000; // milliseconds

    public static final int UDP_BUFFER_SIZE = 2048;
    public String mHost;
    public int mPort;
    public boolean running;
    public final PingObserver observer;
    public Thread thread;
    public final Object monitor = new Object();
    public DatagramSocket udpSocket;

    public class UdpSocketReader extends NorvivexSocketReader
    {
        public final DatagramSocket udpSocket;
        public final DatagramPacket packet;

        public UdpSocketReader(
                Object monitor,
                DatagramSocket udpSocket)
        {
            super(monitor, "UdpReader");
            packet = new DatagramPacket(new byte[UDP_BUFFER_SIZE], UDP_BUFFER_SIZE);
            this.udpSocket = udpSocket;
        }

        @Override
        public void stop()
        {
            try
            {
                udpSocket.close();
            }
            catch (Exception ex)
            {
            }
            super.stop();
        }

        @Override
        public void process() throws IOException
        {
            // receive shrinks the packet length to the last datagram received, so it is reset to
            // the full buffer; otherwise one short reply would cap every later read.
            packet.setLength(packet.getData().length);
            try
            {
                udpSocket.receive(packet);
                final long now = System.currentTimeMillis();
                // Replies under 16 bytes are ignored. The timestamp sits at offset 4. Example: a
                // reply carrying send time 1000 read at now 1085 gives ping 85.
                if (packet.getLength() >= 16)
                {
                    final long timestamp = PingLoop.longFromBuffer(packet.getData(), 4);
                    final int sequense = PingLoop.intFromBuffer(packet.getData(), 12);
                    ping = (int) (now - timestamp);
                    observer.onPing(PingLoop.this, ping, tcp);
                }
            }
            catch (SocketTimeoutException ex)
            {
                // No reply within TIMEOUT ms is reported as a loss with Integer.MAX_VALUE.
                ping = Integer.MAX_VALUE;
                observer.onPing(PingLoop.this, ping, tcp);
            }
            catch (IOException ex)
            {
                // Any other receive failure is reported as a loss, and the next receive waits
                // as long as a timeout would.
                ping = Integer.MAX_VALUE;
                observer.onPing(PingLoop.this, ping, tcp);
                try
                {
                    Thread.sleep(TIMEOUT);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public class TcpSocketPinger extends NorvivexSocketReader
    {
        public final String host;
        public final int port;

        public TcpSocketPinger(
                Object monitor,
                String host,
                int port)
        {
            super(monitor, "UdpReader");
            this.host = host;
            this.port = port;
        }

        @Override
        public void stop()
        {
            Log.w(LOG_TAG, "stopping TCP socket");
            super.stop();
        }

        @Override
        public void process() throws IOException
        {
            Socket sock = new Socket();
            try
            {
                long start = System.currentTimeMillis();
                sock = new Socket();
                // The connect attempt is bounded by TIMEOUT. Success sets tcp true and failure
                // sets it false; either is reported together with the current UDP ping value.
                sock.connect(new InetSocketAddress(host, port), TIMEOUT);
                long stop = System.currentTimeMillis();
                tcp = true;
                observer.onPing(PingLoop.this, ping, tcp);
            }
            catch (Exception e)
            {
                tcp = false;
                observer.onPing(PingLoop.this, ping, tcp);
            }
            finally
            {
                try
                {
                    sock.close();
                }
                catch (Exception ex)
                {
                }
            }

            try
            {
                // Waits three minutes between attempts; an interrupt only ends this wait early.
                Thread.sleep(3 * 60 * 1000);
            }
            catch (InterruptedException ex)
            {

            }
        }
    }

    /**
     * Writes val big-endian into 8 bytes starting at offset. Example: 0x0102030405060708 at offset
     * 4 gives buffer[4] = 0x01 through buffer[11] = 0x08.
     */
    public static void longToBuffer(byte[] buffer, long val, int offset)
    {
        for (int i = 0; i < 8; ++i)
        {
            final int b = (int) ((val >> i * 8) & 0x00ff);
            buffer[offset + 7 - i] = (byte) b;
        }
    }

    public static long longFromBuffer(byte[] buffer, int offset)
    {
        long v = 0;
        for (int i = 0; i < 8; ++i)
        {
            final long bi = 0;
            // Masking with 0xff stops a negative byte from sign-extending over the higher bits.
            final long bp = buffer[offset + 7 - i] & 0x00ff;
            v |= (bi | bp) << (i * 8);
        }
        return v;
    }

    /**
     * Reads 4 bytes big-endian, masking each to avoid sign extension as in longFromBuffer.
     */
    public static int intFromBuffer(byte[] buffer, int offset)
    {
        int v = 0;
        for (int i = 0; i < 4; ++i)
        {
            final int bi = 0;
            final int bp = buffer[offset + 3 - i] & 0x00ff;
            v |= (bi | bp) << (i * 8);
        }
        return v;
    }

    public static String getLogTag()
    {
        return LOG_TAG;
    }

    public int getPort()
    {
        return mPort;
    }

    public String getHost()
    {
        return mHost;
    }

    /**
     * Starts at Integer.MAX_VALUE, the same value used for a loss, until the first reply arrives.
     */
    public int ping = Integer.MAX_VALUE;
    public boolean tcp = false;

    public PingLoop(String host, int port, PingObserver observer)
    {
        this.observer = observer;
        mHost = host;
        mPort = port;
    }

    @Override
    public void run()
    {
        Log.w(LOG_TAG,"ping loop started");
        UdpSocketReader reader = null;
        TcpSocketPinger tcpPinger = null;
        DatagramSocket socket = null;
        try
        {
            final InetAddress host = InetAddress.getByName(mHost);
            socket = new DatagramSocket();
            udpSocket = socket;
            // A connected DatagramSocket only receives datagrams from this host and port, so the
            // reader sees replies from the pinged server alone.
            socket.connect(host, mPort);
            socket.setSoTimeout(TIMEOUT);
            reader = new UdpSocketReader(monitor, socket);
            
            reader.start();
            tcpPinger = new TcpSocketPinger(monitor, mHost, mPort);
            tcpPinger.start();

            // Bytes 0 to 3 are never written and stay zero; only bytes 4 to 11 hold the timestamp.
            byte[] versionStr = new byte[12];
            while (!Thread.currentThread().isInterrupted() && running)
            {
                longToBuffer(versionStr, System.currentTimeMillis(), 4);

                final DatagramPacket pkt = new DatagramPacket(versionStr, versionStr.length);
                pkt.setAddress(host);
                pkt.setPort(mPort);

                try
                {
                    // Send failures are ignored and the loop keeps going; the reader then reports
                    // a timeout when no reply comes.
                    socket.send(pkt);
                }
                catch (IOException e)
                {
                }
                // stop's interrupt makes this sleep throw, which the generic catch below takes, so
                // the loop exits without waiting out the 2 seconds.
                Thread.sleep(2000);
            }
        }
        catch (NoRouteToHostException ex)
        {
            Log.w(LOG_TAG,"no connection to WAN");
        }
        catch (UnknownHostException ex)
        {
            Log.w(LOG_TAG,"no connection to WAN");
        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG,"exception happened" + ex);
        }
        // reader.stop also closes the same UDP socket; the later close covers the case where the
        // reader was never created.
        if (tcpPinger != null)
        {
            try
            {
                tcpPinger.stop();
            }
            catch (Exception ex)
            {
            }
        }
        if (reader != null)
        {
            try
            {
                reader.stop();
            }
            catch (Exception ex)
            {
            }
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (Exception ex)
            {
            }
        }
        Log.w(LOG_TAG,"ping loop stoped");    
    }

    public void start()
    {
        // running is set before the thread starts, so the loop condition holds on its first check.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop()
    {
        running = false;
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }
}
