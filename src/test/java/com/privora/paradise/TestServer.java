/*
 * Starts an HTTPS MockWebServer on localhost with a self-made certificate. start builds a TLS
 * context from serverKeyStore, serves on a free port and writes that port into
 * GPAppActivity.API_ENDPOINT; serverKeyStore makes the certificate once and, on that first call,
 * installs a matching trust store through the javax.net.ssl system properties.
 */
package com.privora.paradise;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HeldCertificate;

/**
 * A TLS server on this machine for the app's HTTPS calls. The JVM is made to trust its
 * certificate before the first TLS use; start() points GPAppActivity.API_ENDPOINT at it.
 */
public final class TestServer {
    private static final char[] PASSWORD = "password".toCharArray();
    private static final String KEY = "paradise.test.serverKeyStore";

    private TestServer() {
    }

    public static MockWebServer start() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeyStore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the server side needs keys; null trust managers and random source take the
        // defaults.
        context.init(keyManagers.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        // false turns off proxy tunnelling, so the server answers TLS directly.
        server.useHttps(context.getSocketFactory(), false);
        server.start(InetAddress.getByName("localhost"), 0);
        GPAppActivity.API_ENDPOINT = "localhost:" + server.getPort();
        return server;
    }

    /** One certificate per JVM, kept in the system properties so every class loader shares it. */
    private static synchronized KeyStore serverKeyStore() throws Exception {
        KeyStore keyStore = (KeyStore) System.getProperties().get(KEY);
        if (keyStore == null) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .build();
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("server", certificate.keyPair().getPrivate(), PASSWORD,
                    new Certificate[]{certificate.certificate()});

            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("server", certificate.certificate());
            // The trust store goes to a file because javax.net.ssl.trustStore takes a path; the
            // file is removed when the JVM exits.
            File file = File.createTempFile("paradise-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.getProperties().put(KEY, keyStore);
        }
        return keyStore;
    }
}
