/*
 * Runs a real TLS exchange over loopback. A server socket built from the test key store reads
 * exactly twelve bytes on a background thread. Meanwhile an SslChannel2 wraps a client SSLEngine
 * and a connected SocketChannel, completes the handshake and writes the text in three pieces. The
 * test passes when the server receives the pieces joined in order.
 */
package com.pelsavel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class SslChannel2Test {

    @Test
    public void connectsToATlsServerAndWritesToIt() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // A relative resource name, looked up next to this class in the same package.
        keys.load(getClass().getResourceAsStream("server.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the client accepts the server's own
        // certificate.
        trust.init(keys);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = listener.accept()) {
                    // "hello " (6), "world" (5) and "!" (1) make 12 bytes, and readFully waits for
                    // all of them.
                    byte[] text = new byte[12];
                    new DataInputStream(socket.getInputStream()).readFully(text);
                    return new String(text, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // The Supplier cannot throw checked exceptions, so a failure shows up in get
                    // as an ExecutionException.
                    throw new UncheckedIOException(e);
                }
            });
            SSLEngine engine = client.createSSLEngine("localhost", listener.getLocalPort());
            // Client mode must be set before the handshake starts.
            engine.setUseClientMode(true);
            SslChannel2 tls = new SslChannel2(engine, SocketChannel.open(new InetSocketAddress(loopback, listener.getLocalPort())), 5000);

            assertTrue(tls.connect(new Object[0]));
            tls.write(new Object[]{"hello ".getBytes(StandardCharsets.UTF_8)});
            OutputStream out = tls.getOutputStream(new Object[0]);
            out.write("world".getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.write('!');
            out.flush();
            assertEquals("hello world!", received.get(10, TimeUnit.SECONDS));
        }
    }
}
