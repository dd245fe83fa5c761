/*
 * Socket factory for the Apache HTTP client that builds its sockets from its own SSLContext and
 * limits each socket to a single TLS version. The app component's isNewTlsVersion flag picks the
 * version: true selects TLSv1.2 and false selects TLSv1. The same choice sets both the context
 * protocol and the protocols enabled on every socket.
 */
package com.norvivex.flex.features.emc.ssl;

import com.norvivex.flex.app.main.FlexApplication;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class NorvivexSSLSocketFactory extends SSLSocketFactory {
    public static final String[] TLS_V12_ONLY = {"TLSv1.2"};
    public static final String[] TLS_V1_ONLY = {"TLSv1"};
    private SSLContext sslContext;

    public NorvivexSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, NullPointerException {
        super(truststore);

        // Passing a null KeyStore makes the factory use the platform's default trust store.
        // Certificate checks for these sockets therefore come from the system, not from the
        // truststore handed to super.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);

        sslContext = getSslContext();
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, NullPointerException {
        return patch(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException, NullPointerException {
        return patch(sslContext.getSocketFactory().createSocket());
    }

    /**
     * The flag is read again for each socket, so a change after construction alters the enabled
     * protocols without rebuilding the context.
     */
    private Socket patch(Socket socket) {
        if (socket instanceof SSLSocket) {
            if (FlexApplication.getComponent().isNewTlsVersion())
                ((SSLSocket) socket).setEnabledProtocols(TLS_V12_ONLY);
            else
                ((SSLSocket) socket).setEnabledProtocols(TLS_V1_ONLY);
        }
        return socket;
    }

    private SSLContext getSslContext() {
        try {
            if (FlexApplication.getComponent().isNewTlsVersion())
                return SSLContext.getInstance("TLSv1.2");
            else
                return SSLContext.getInstance("TLSv1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
