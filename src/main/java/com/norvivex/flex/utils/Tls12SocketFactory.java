/*
 * Wraps another SSLSocketFactory and forwards cipher-suite queries and every createSocket overload
 * to it, then limits each returned SSL socket to one protocol. The protocol is TLSv1.2 when the
 * default SSLContext lists it as supported and TLSv1 otherwise. This check runs again for every
 * socket created.
 */
package com.norvivex.flex.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that restricts created sockets to TLSv1.2 when available, otherwise TLSv1.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * These arrays are public and passed directly to setEnabledProtocols, so changing their
     * contents changes every later socket.
     */
    public static final String[] TLS_V12_ONLY = {"TLSv1.2"};
    public static final String[] TLS_V1_ONLY = {"TLSv1"};

    /**
     * Does all the actual socket creation; this class only adjusts the sockets it returns.
     */
    public final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSockets are returned untouched. Replacing the enabled list leaves
     * exactly one protocol, so a server that lacks it fails the handshake instead of negotiating
     * another version.
     */
    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            if (isNewTlsEnabled()) {
                ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
            } else {
                ((SSLSocket) s).setEnabledProtocols(TLS_V1_ONLY);
            }
        }
        return s;
    }

    /**
     * Same check as NetworkUtils.isNewTlsEnabled; any exception counts as no TLSv1.2, which
     * selects TLSv1.
     */
    private boolean isNewTlsEnabled() {
        try {
            SSLParameters sslp = SSLContext.getDefault().getSupportedSSLParameters();
            for (int i = 0; i < sslp.getProtocols().length; i++) {
                if (TextUtils.equals(sslp.getProtocols()[i], "TLSv1.2")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

}
