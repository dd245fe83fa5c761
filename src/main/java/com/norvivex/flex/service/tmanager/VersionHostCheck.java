/*
 * Checks one host over TCP: it connects, sends a version request and a host request for the given
 * user and company, then reads framed protobuf replies until both a version and a host reply have
 * come in. run admits at most MAX_ACTIVE checks at a time across all instances and otherwise
 * reports a connection failure at once. doCheck drives the socket, and handleMessage stores reply
 * fields that the read loop polls to decide when to stop. The result goes to the observer:
 * hostConnected after the first read, then either finished or failedToConnect.
 */
package com.norvivex.flex.service.tmanager;

import android.util.Log;

import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VersionHostCheck implements Runnable
{
    public static final String LOG_TAG =   "TMANAGER";
    
    /**
     * Upper bound on checks running at once; run compares sActiveChecks against it.
     */
    public static final int MAX_ACTIVE =   20;
    
    /**
     * Number of checks currently inside doCheck, shared by all instances; read and changed only
     * while holding sActiveMutex.
     */
    public static int sActiveChecks =  0;
    public static Object sActiveMutex =    new Object();
 
    public String host;
    public int port;
    public VersionHostCheckObserver observer;
    public String stage;
    public String user;
    public String company;
    
    /**
     * Used both as the connect timeout and as the socket read timeout, so a silent host ends the
     * read loop with an exception after this many milliseconds.
     */
    public int timeout =   5000;       // default timeout is 5000ms
    
    /**
     * Set by handleMessage; the read loop and the finally block use both together to tell whether
     * the check completed.
     */
    public boolean gotVersion, gotHost;
    
    // data gathered during the check
    public String mVersionName, mLink, mHost;
    public int mPort;
    /**
     * Taken as the inverse of Host.hasError, so it stays false until a Host reply arrives.
     */
    public boolean found;  // flag that indicates whether a host with given user and company was found
    
    public VersionHostCheck(String host, int port, VersionHostCheckObserver observer, String stage,
            String user, String company)
    {
        this.observer = observer;
        this.host = host;
        this.port = port;
        this.stage = stage;
        this.user = user;
        this.company = company;
    }
    public VersionHostCheck(String host, int port, VersionHostCheckObserver observer, String stage,
            String user, String company, int timeout)
    {        
        this(host, port, observer, stage, user, company);
        this.timeout = timeout;
    }
    
    @Override
    public void run()
    {
        boolean atLimit;
        // The test and the increment happen under one lock, so two threads can't both take the
        // last free slot.
        synchronized(sActiveMutex)
        {
            atLimit = sActiveChecks >= MAX_ACTIVE;
            if(!atLimit)
                sActiveChecks++;
        }
        if(atLimit)
            observer.failedToConnect(host, port);
        else
        {
            
            doCheck();
            
            // The slot is given back only on the path that took one.
            synchronized(sActiveMutex)
            {
                sActiveChecks--;
            }
        }
    }
    
    public void doCheck()
    {
        boolean connectionOpened = false;
        boolean hostAnnounced = false;
        
        Socket socket = null;
        DataOutputStream dos;
        DataInputStream dis;
        Log.w(LOG_TAG, "start connectiong to " + host + " - " + port);
        try
        {
             // receive timeout is set after connect
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            
            connectionOpened = true;
            
            // An interrupt right after connecting reports the failure here, because the finally
            // block stays silent once connectionOpened is true and hostAnnounced is false.
            if(Thread.currentThread().isInterrupted())
            {
                try
                {
                    socket.close();
                }
                catch(Exception ex)
                {
                }
                if(!(gotVersion && gotHost))
                {
                    observer.failedToConnect(host, port);
                }
                return;
            }
            
            if(Thread.currentThread().isInterrupted())
            {
                try
                {
                    socket.close();
                }
                catch(Exception ex)
                {
                }
                return;
            }
            
            dos = new DataOutputStream(socket.getOutputStream());
            
            // leading header byte
            dos.writeByte(1);
            
            if(Thread.currentThread().isInterrupted())
            {
                try
                {
                    socket.close();
                }
                catch(Exception ex)
                {
                }
                return;
            }
            
            
            // An empty stage sends the request with no stage field set.
            if(stage.isEmpty())
            {
                sendTcpMessage(Manager.Message.MsgVersionReq, Manager.VersionReq.newBuilder(), dos);
            }
            else
            {
                sendTcpMessage(Manager.Message.MsgVersionReq, Manager.VersionReq.newBuilder().setStage(stage), dos);
            }
            
            if(Thread.currentThread().isInterrupted())
            {
                try
                {
                    socket.close();
                }
                catch(Exception ex)
                {
                }
                return;
            }
            
            sendTcpMessage(Manager.Message.MsgHostReq, Manager.HostReq.newBuilder().setUser(user).setCompany(company), dos);
            
            if(Thread.currentThread().isInterrupted())
            {
                try
                {
                    socket.close();
                }
                catch(Exception ex)
                {
                }
                return;
            }
            
            dis = new DataInputStream(socket.getInputStream());
            boolean firstTime = true;
            
            while(true)
            {
                if(Thread.currentThread().isInterrupted())
                {
                    try
                    {
                        socket.close();
                    }
                    catch(Exception ex)
                    {
                    }
                    // interrupted: leave without reporting a failure
                    hostAnnounced = false;
                    return;
                }
                
                // Each call blocks until one full frame is read or the read timeout throws, which
                // leaves the loop through the catch block.
                com.google.protobuf.MessageLite message = readTcpMessage(dis);
                
                if(message != null)
                    handleMessage(message);
                
                // hostConnected runs once, after the first frame, even if that frame did not map
                // to a message.
                if(firstTime)
                {
                    firstTime = false;
                    hostAnnounced = observer.hostConnected(host, port);
                    if(!hostAnnounced)  // stop host check
                    {
                        Log.w(LOG_TAG, "VersionHostCheck on " + host + " stoping after connection");
                        socket.close();
                        break;
                    }
                }
                
                // finished fires at most once, because the loop breaks right after it.
                if(gotHost && gotVersion)
                {
                    Log.w(LOG_TAG, "got version and host: closing connection");
                    observer.finished(mVersionName, mLink, mHost, mPort, found);
                    
                    socket.close();
                    
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, ex.toString());
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch(Exception ex)
            {
                
            }
            // A failure is reported only if the connect itself failed or the observer had accepted
            // the host. A stop asked for by hostConnected, an interrupt, or an error before the
            // first frame ends without any callback.
            if(!connectionOpened || hostAnnounced)
            {
                if(!(gotVersion && gotHost))
                {
                    observer.failedToConnect(host, port);
                }
            }
        }
    }
    
    /**
     * Runs on the checking thread and fills the fields the read loop polls. Message types other
     * than Version and Host are ignored.
     */
    public void handleMessage(com.google.protobuf.MessageLite message)
    {
        switch(MessageMap.getMsg(message))
        {
        case MsgVersion:
            Manager.Version version = (Manager.Version) message;
            gotVersion = true;
            mVersionName = version.getVersionName();
            mLink = version.getLink();
            break;
        case MsgHost:
            Manager.Host host = (Manager.Host) message;
            gotHost = true;
            found = !host.hasError();
            mHost = host.getHost();
            mPort = host.getPort();
            break;
        default:
            break;
        }
    }
    
    /**
     * Writes one frame: a 2-byte type id and a 4-byte payload length, both big-endian from
     * DataOutputStream, then the payload itself. A 10-byte payload therefore goes out as 16 bytes.
     * flush pushes the frame out before any reply is read.
     */
    public final void sendTcpMessage(Manager.Message type, com.google.protobuf.MessageLite.Builder msg,
            DataOutputStream dos) throws IOException
    {
        com.google.protobuf.MessageLite payload = msg.build();
        
        short id = (short)type.getNumber();
        int size = payload.getSerializedSize();
        
        dos.writeShort(id);
        dos.writeInt(size);
        payload.writeTo(dos);
        dos.flush();
    }
    
    public final com.google.protobuf.MessageLite readTcpMessage(DataInputStream dis)
            throws IOException
    {
        // readShort and readInt throw EOFException if the stream ends partway through the header.
        short type_id = dis.readShort();
        int size = dis.readInt();
        
        if(size < 0)
            throw new IOException("invalid message size: " + size);
        
        // make sure our receive buffer is filled
        // throws EOFException
        byte[] buffer = readPayload(dis, size);
        
        // The result can be null, and doCheck checks for that before passing it on.
        com.google.protobuf.MessageLite msg =
                MessageMap.getMsg(Manager.Message.valueOf(type_id), buffer);
        
        return msg;
    }
    
    /**
     * Reads exactly size bytes in reads of at most 8192 bytes, so a large declared size does not
     * allocate its full buffer up front. If each read fills its chunk, size 20000 takes reads of
     * 8192, 8192 and 3616 bytes. Size 0 returns an empty array.
     */
    private static byte[] readPayload(DataInputStream dis, int size) throws IOException
    {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while(remaining > 0)
        {
            int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
            // The stream ended before the declared length arrived.
            if(n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
