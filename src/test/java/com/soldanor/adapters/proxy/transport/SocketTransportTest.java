/*
 * Tests the proxy's socket transport end to end: each test builds adapter params for two free
 * local ports with TestRemote, starts an adapter's init, and drives it from the remote side. The
 * first test checks two cases. Init stays pending when the address whitelist leaves the remote
 * out, and it fails with a DataProviderException when the remote connects with 0 in place of the
 * notify port. The second test generates PKCS12 keystores with the JDK keytool and uses client TLS
 * contexts that each trust one keystore, so a completed handshake shows which certificate the
 * adapter serves.
 */
package com.soldanor.adapters.proxy.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapters.proxy.TestRemote;
import com.soldanor.adapters.proxy.data.NetworkedDataProvider;
import com.soldanor.adapters.proxy.data.RobustNetworkedDataProvider;
import com.soldanor.interfaces.data.DataProviderException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketTransportTest {

    @Test
    void refusesAddressesOutOfTheWhitelistAndAMissingCompanion() throws Exception {
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        Map<String, String> params = TestRemote.params(rr, notify);
        params.put("remote_address_whitelist", "127.0.0.2,127.0.0.3");
        CompletableFuture<Void> init = TestRemote.init(new NetworkedDataProvider(), params, null);
        try (TestRemote remote = new TestRemote().connect(rr, 0)) {
            // The remote is expected to read "EOF" instead of a request.
            assertEquals("EOF", remote.nextRequest("EOF"));
        }
        // A refused remote leaves init pending, and the future is cancelled so it does not outlive
        // the test.
        assertFalse(init.isDone());
        init.cancel(true);

        rr = TestRemote.freePort();
        notify = TestRemote.freePort();
        params = TestRemote.params(rr, notify);
        // With 0 passed below in place of the notify port, this 300 ms limit is what should end
        // init with an error.
        params.put("missing_connection_timeout_millis", "300");
        CompletableFuture<Void> halfInit = TestRemote.init(new NetworkedDataProvider(), params, null);
        try (TestRemote remote = new TestRemote().connect(rr, 0)) {
            // The 5 s wait is far above the 300 ms limit, so a timeout here means the limit did
            // not apply; a failed init surfaces as an ExecutionException wrapping the adapter's
            // exception.
            ExecutionException e = assertThrows(ExecutionException.class, () -> halfInit.get(5, TimeUnit.SECONDS));
            assertTrue(e.getCause() instanceof DataProviderException, e.getMessage());
        }
    }

    private static void makeKeystore(Path file, String name) throws Exception {
        // keytool -genkeypair fails when the alias already exists in the store, so any old file is
        // removed first.
        Files.deleteIfExists(file);
        // Runs the JDK's own keytool to write an RSA 2048 key pair with subject CN=name, valid two
        // days. One password serves both store and key, and trusting must use the same one;
        // inheritIO shows keytool's output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "proxy", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "secret12", "-keypass", "secret12")
                .inheritIO().start();
        // A nonzero exit code means no usable keystore was written.
        assertEquals(0, keytool.waitFor());
    }

    /**
     * Builds a client-only context with no key managers that trusts just the certificates in the
     * given keystore, so a handshake with a server presenting any other certificate fails with an
     * IOException.
     */
    private static SSLContext trusting(Path keystore) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            trusted.load(in, "secret12".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * The keystore is replaced while the robust adapter waits for its remote: the watcher makes
     * the adapter listen again with the new certificate. The watcher of a connected adapter ends.
     */
    @Test
    void servesTlsWithTheCurrentKeystore(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("proxy.p12");
        makeKeystore(keystore, "first");
        // The first certificate is kept aside because proxy.p12 is overwritten later in the test.
        Path first = dir.resolve("first.p12");
        Files.copy(keystore, first);
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        Map<String, String> params = TestRemote.params(rr, notify);
        params.put("tls", "Y");
        params.put("tls.keystore.type", "pkcs12"); // in any case
        // The name is relative and is resolved against dir, which is passed as the config
        // directory below.
        params.put("tls.keystore.keystore_file", "proxy.p12");
        params.put("tls.keystore.keystore_password", "secret12");
        params.put("connection_recovery_timeout_millis", "200");

        CompletableFuture<Void> init = TestRemote.init(new NetworkedDataProvider(), params, dir.toFile());
        try (TestRemote remote = new TestRemote().connect(trusting(first).getSocketFactory(), rr, notify, null, null)) {
            init.get(5, TimeUnit.SECONDS);
        }
        // Polls every 100 ms for up to 5 s until no watcher thread is left, and fails if one is
        // still alive at the deadline.
        long end = System.currentTimeMillis() + 5000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Checker for changes of keystore"))) {
            assertTrue(System.currentTimeMillis() < end, "the keystore watcher outlives the connection");
            Thread.sleep(100);
        }

        // A second adapter starts on the same params, and so on the same ports; no remote connects
        // to it here.
        new RobustNetworkedDataProvider().init(params, dir.toFile());
        Thread.sleep(500);
        Path second = dir.resolve("second.p12");
        makeKeystore(second, "second");
        // The new keystore is copied over the watched file, keeping its name.
        Files.copy(second, keystore, StandardCopyOption.REPLACE_EXISTING);
        long deadline = System.currentTimeMillis() + 30000;
        // Retries every 500 ms for up to 30 s. While the first certificate is still served, the
        // handshake with a context that trusts only the second fails with an IOException; the
        // first successful handshake ends the loop.
        while (true) {
            try (Socket socket = trusting(second).getSocketFactory().createSocket("localhost", rr)) {
                ((SSLSocket) socket).startHandshake();
                break;
            } catch (IOException e) {
                assertTrue(System.currentTimeMillis() < deadline, "still the first certificate");
                Thread.sleep(500);
            }
        }
    }
}
