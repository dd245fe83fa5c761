/*
 * Mutable snapshot of a connection: state, reason, reconnect time, ping and TCP flags for the
 * primary and fallback server, plus host, ports and fallback address. Every change-tracked setter
 * stores the value and returns true only when it differs from the old one, so a caller can tell
 * whether anything changed. update merges a whole snapshot the same way and returns whether any
 * compared field differed. hasServer and hasFallback are plain flags outside this tracking.
 */
package com.norvivex.flex.service.tmanager;

import com.norvivex.flex.service.managers.connection.IConnectionState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class ConnectionStateImpl implements IConnectionState
{
    public boolean mConnecting;
    public State mState;
    public Reason mReason;
    public Date mReconnect;
    public int mPing;
    public int mFallbackPing;
    public boolean mTcp;
    public boolean mFallbackTcp;
    public InetAddress mHost;
    public String mHostName;
    public int mPort;
    public int mUdpLocalPort;
    public String mFallbackHost;
    public int mFallbackPort;

    /**
     * Defaults: Dissconnected, NoReason, empty host name, the all-zero IPv4 address and a
     * reconnect time of now. A four-byte array is a legal length for getByAddress, so the catch is
     * not expected to run.
     */
    public ConnectionStateImpl()
    {
        mState = State.Dissconnected;
        mReason = Reason.NoReason;
        mHostName = "";
        try
        {
            mHost = InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 });
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        mReconnect = new Date();
    }

    /**
     * Starts from a default instance and overwrites every tracked field; hasServer and hasFallback
     * stay false. The Date and InetAddress references are shared with this object, not cloned.
     */
    public ConnectionStateImpl copy()
    {
        final ConnectionStateImpl copy = new ConnectionStateImpl();
        copy.mConnecting = mConnecting;
        copy.mState = mState;
        copy.mReason = mReason;
        copy.mReconnect = mReconnect;
        copy.mPing = mPing;
        copy.mFallbackPing = mFallbackPing;
        copy.mTcp = mTcp;
        copy.mFallbackTcp = mFallbackTcp;
        copy.mHost = mHost;
        copy.mHostName = mHostName;
        copy.mPort = mPort;
        copy.mUdpLocalPort = mUdpLocalPort;
        copy.mFallbackHost = mFallbackHost;
        copy.mFallbackPort = mFallbackPort;
        return copy;
    }

    public boolean update(ConnectionStateImpl state)
    {
        return update(state, false);
    }

    /**
     * Each flag is computed against the old values before any assignment, so this order must be
     * kept. A null state, reason, reconnect or host in the source means keep ours and counts as no
     * change. Example: ours has ping 40; a source with null state and ping 40 returns false.
     */
    public boolean update(ConnectionStateImpl state, boolean updateConnecting)
    {
        boolean ret = false;
        if (updateConnecting)
        {
            // mConnecting is compared and copied only when updateConnecting is true; the
            // one-argument update leaves it alone.
            ret |= state.mConnecting != mConnecting;
        }
        ret |= state.mState != null && state.mState != mState;
        ret |= state.mReason != null && state.mReason != mReason;
        ret |= state.mReconnect != null && !state.mReconnect.equals(mReconnect);
        ret |= state.mPing != mPing;
        ret |= state.mFallbackPing != mFallbackPing;
        ret |= state.mTcp != mTcp;
        ret |= state.mFallbackTcp != mFallbackTcp;
        ret |= state.mHost != null && !state.mHost.equals(mHost);
        ret |= state.mPort != mPort;
        ret |= state.mUdpLocalPort != mUdpLocalPort;
        // Unlike the fields above, a null fallback host is copied over and counts as a change when
        // ours was non-null.
        ret |= state.mFallbackHost == null ? mFallbackHost != null : !state.mFallbackHost.equals(mFallbackHost);
        ret |= state.mFallbackPort != mFallbackPort;

        if (updateConnecting)
        {
            mConnecting = state.mConnecting;
        }
        if (state.mState != null)
        {
            mState = state.mState;
        }
        if (state.mReason != null)
        {
            mReason = state.mReason;
        }
        if (state.mReconnect != null)
        {
            mReconnect = state.mReconnect;
        }
        mPing = state.mPing;
        mFallbackPing = state.mFallbackPing;
        mTcp = state.mTcp;
        mFallbackTcp = state.mFallbackTcp;
        if (state.mHost != null)
        {
            mHost = state.mHost;
            // The host name follows the new address; InetAddress.getHostName may do a reverse DNS
            // lookup.
            mHostName = mHost.getHostName();
        }
        mPort = state.mPort;
        mUdpLocalPort = state.mUdpLocalPort;
        mFallbackHost = state.mFallbackHost;
        mFallbackPort = state.mFallbackPort;
        return ret;
    }

    public boolean setConnecting(boolean connecting)
    {
        final boolean ret = mConnecting != connecting;
        mConnecting = connecting;
        return ret;
    }

    public boolean setState(State state)
    {
        final boolean ret = mState != state;
        mState = state;
        return ret;
    }

    public boolean setReason(Reason reason)
    {
        final boolean ret = mReason != reason;
        mReason = reason;
        return ret;
    }

    /**
     * Equality is by Date value, that is, the same millisecond time.
     */
    public boolean setReconnect(Date date)
    {
        final boolean ret = !mReconnect.equals(date);
        mReconnect = date;
        return ret;
    }

    public boolean setPing(int ping)
    {
        final boolean ret = mPing != ping;
        mPing = ping;
        return ret;
    }

    public boolean setFallbackPing(int ping)
    {
        final boolean ret = mFallbackPing != ping;
        mFallbackPing = ping;
        return ret;
    }

    /**
     * Set and read only through the plain accessors below; not compared, copied or merged by
     * update and copy.
     */
    public boolean hasServer;
    public boolean hasFallback;

    public boolean isHasServer()
    {
        return hasServer;
    }

    public void setHasServer(boolean hasServer)
    {
        this.hasServer = hasServer;
    }

    public boolean isHasFallback()
    {
        return hasFallback;
    }

    public void setHasFallback(boolean hasFallback)
    {
        this.hasFallback = hasFallback;
    }

    public boolean setTcp(boolean tcp)
    {
        final boolean ret = mTcp != tcp;
        mTcp = tcp;
        return ret;
    }

    public boolean setFallbackTcp(boolean tcp)
    {
        final boolean ret = mFallbackTcp != tcp;
        mFallbackTcp = tcp;
        return ret;
    }

    /**
     * The change flag is computed even for null, but null is not stored. Example: passing null
     * returns true because equals(null) is false, while mHost and mHostName keep their old values.
     */
    public boolean setHost(InetAddress host)
    {
        final boolean ret = !mHost.equals(host);
        if (host != null)
        {
            mHost = host;
            mHostName = mHost.getHostName();
        }
        return ret;
    }

    /**
     * Changes only the name; mHost is left as it was, and a later setHost or update overwrites
     * this name.
     */
    public boolean setHostName(String host)
    {
        final boolean ret = !mHostName.equals(host);
        mHostName = host;
        return ret;
    }

    public String getServerHost()
    {
        return "";
    }

    public boolean setPort(int port)
    {
        final boolean ret = mPort != port;
        mPort = port;
        return ret;
    }

    public boolean setUdpLocalPort(int port)
    {
        final boolean ret = mUdpLocalPort != port;
        mUdpLocalPort = port;
        return ret;
    }

    public int getServerPort()
    {
        return mPort;
    }

    public boolean setFallbackHost(String fallback)
    {
        // Null-safe comparison: null against null is no change, null against a value is a change.
        final boolean ret = fallback == null ? mFallbackHost != null : !fallback.equals(mFallbackHost);
        mFallbackHost = fallback;
        return ret;
    }

    public boolean setFallbackPort(int port)
    {
        final boolean ret = mFallbackPort != port;
        mFallbackPort = port;
        return ret;
    }

    public String getFallbackHost()
    {
        return mFallbackHost;
    }

    public int getFallbackPort()
    {
        return mFallbackPort;
    }

    @Override
    public State getState()
    {
        return mState;
    }

    @Override
    public Reason getReason()
    {
        return mReason;
    }

    @Override
    public Date getReconnect()
    {
        return mReconnect;
    }

    @Override
    public int getPing()
    {
        return mPing;
    }

    @Override
    public int getFallbackPing()
    {
        return mFallbackPing;
    }

    @Override
    public boolean isTcp()
    {
        return mTcp;
    }

    @Override
    public boolean isFallbackTcp()
    {
        return mFallbackTcp;
    }

    @Override
    public InetAddress getHost()
    {
        return mHost;
    }

    @Override
    public String getHostName()
    {
        return mHostName;
    }

    @Override
    public int getPort()
    {
        return mPort;
    }

    @Override
    public int getUdpLocalPort()
    {
        return mUdpLocalPort;
    }

    /**
     * Only state and reason are printed; ping, hosts and ports are left out.
     */
    @Override
    public String toString()
    {
        return "ConnectionStateImpl{" +
                "mState=" + mState +
                ", mReason=" + mReason +
                '}';
    }
}
