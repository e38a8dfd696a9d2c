/*
 * Provides TLS sockets whose server check tries the platform's default trust store first and, only
 * when that rejects the chain, the supplied keystore. The constructor builds one TLS SSLContext
 * around that chained trust manager, and every socket method delegates to that context's factory.
 * Setup failures are caught: isGood reports success and getOriginalException holds the cause.
 * Callers should check isGood before creating sockets, since after a failure the context is null
 * and each factory method throws NullPointerException.
 */
package com.rentatix.aurasmasdk.http.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the default CAs and, for servers they reject, the certificates in the given keystore.
 */
public class RentatixSSLSocketFactory extends SSLSocketFactory {

    /**
     * Stays null when construction succeeds.
     */
    private Exception ctorException;

    private SSLContext proxiedContext;

    private boolean isGood = false;

    public RentatixSSLSocketFactory(KeyStore rentatixServerKeystore) {
        super();

        try {
            String defaultTrustManagerAlg = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory originalTmf =
                    TrustManagerFactory.getInstance(defaultTrustManagerAlg);
            final TrustManagerFactory rentatixServerTmf =
                    TrustManagerFactory.getInstance(defaultTrustManagerAlg);
            // null-init constructs a TrustManager that accepts the default Trusted CAs
            originalTmf.init((KeyStore)null);
            // init our TrustManagerFactory with our KeyStore containing Rentatix Certificates
            rentatixServerTmf.init(rentatixServerKeystore);

            // get just the first (X509TrustManager) TrustManager
            final X509TrustManager originalDefaultTm =
                    (X509TrustManager)originalTmf.getTrustManagers()[0];
            // Index 0 is taken to be the X509 manager; if it isn't, the cast throws
            // ClassCastException, which the catch below records.
            final X509TrustManager rentatixServerTrustManager =
                    (X509TrustManager)rentatixServerTmf.getTrustManagers()[0];

            // Client checks and accepted issuers come from the default manager only; the keystore
            // is consulted only for server chains.
            TrustManager originalDefaultTM = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return originalDefaultTm.getAcceptedIssuers();
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    originalDefaultTm.checkClientTrusted(certs, authType);
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    try {
                        // If both checks reject the chain, the keystore manager's exception
                        // propagates and the handshake fails; the default manager's exception is
                        // dropped.
                        originalDefaultTm.checkServerTrusted(certs, authType);
                    } catch (CertificateException ce) {
                        // default checks fail means we should consult the Rentatix certs
                        rentatixServerTrustManager.checkServerTrusted(certs, authType);
                    }
                }
            };

            // Create a SSLContext with the custom Trust Manager
            proxiedContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the platform pick its default source.
            proxiedContext.init(null, new TrustManager[] { originalDefaultTM }, null);

            // Set only after every step above has succeeded, so false means proxiedContext is
            // null.
            isGood = true;
        } catch (Exception e) {
            proxiedContext = null;
            ctorException = e;
        }
    }

    public boolean isGood() {
        return isGood;
    }

    public Exception getOriginalException() {
        return ctorException;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes that underlying socket.
        return proxiedContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The cipher suite lists come from the proxied context, so they match the sockets this
        // factory makes.
        return proxiedContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return proxiedContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return proxiedContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
        return proxiedContext.getSocketFactory().createSocket(inetAddress, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws
            IOException, UnknownHostException {
        return proxiedContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        return proxiedContext.getSocketFactory().createSocket(inetAddress, port, localAddress, localPort);
    }
}
