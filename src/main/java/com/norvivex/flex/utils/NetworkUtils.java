/*
 * Builds an OkHttp client builder whose TLS setup depends on whether the platform's default
 * SSLContext lists TLSv1.2 among its supported protocols. getSSLContext picks the matching
 * protocol and initializes it with the platform's default X509 trust manager. The client wraps
 * that context's socket factory in Tls12SocketFactory, which sets each socket's enabled protocols.
 * isNewTlsEnabled is evaluated again on every call rather than cached.
 */
package com.norvivex.flex.utils;

import android.text.TextUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class NetworkUtils {

    public static OkHttpClient.Builder getUnsafeOkHttpClientBuilder() {
        SSLContext sslContext = getSSLContext();
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp receives the X509 trust manager of the same default kind for checking certificate
        // chains; each call to getTrustManager creates a new one from the default factory.
        builder.sslSocketFactory(new Tls12SocketFactory(socketFactory), getTrustManager());
        // With TLSv1.2 present, MODERN_TLS with all cipher suites is used, and otherwise
        // COMPATIBLE_TLS; since this is the only spec given, OkHttp has no cleartext spec and
        // refuses plain http URLs.
        List<ConnectionSpec> spec = Collections.singletonList(
                isNewTlsEnabled()
                ? new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .allEnabledCipherSuites()
                        .supportsTlsExtensions(true)
                        .build()
                : new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                        .supportsTlsExtensions(true)
                        .build()
        );
        builder.connectionSpecs(spec);

        return builder;
    }

    public static SSLContext getSSLContext() {
        try {
            SSLContext sslCtx;
            if (isNewTlsEnabled()) {
                sslCtx = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName());
            } else {
                sslCtx = SSLContext.getInstance(TlsVersion.TLS_1_0.javaName());
            }
            // Null key managers mean no client certificate is offered.
            sslCtx.init(null, new TrustManager[]{getTrustManager()}, new java.security.SecureRandom());
            return sslCtx;
        } catch (Exception e) {
            // Any failure, such as an unknown protocol name, surfaces as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static boolean isNewTlsEnabled() {
        try {
            // Any exception here, such as no default context, counts as no TLSv1.2 support.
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

    public static X509TrustManager getTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted CAs.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            // Reached only when the factory yields no X509 trust manager.
            throw new IllegalStateException("No X509TrustManager available");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

}
