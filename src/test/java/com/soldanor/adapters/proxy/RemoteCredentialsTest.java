/*
 * Checks that the proxy's init completes only after a RAC with the configured credentials has
 * arrived on each channel it listens on. A wrong password gets a close request back, followed by
 * the end of the stream. With identity checking on, a notify channel carrying a different identity
 * from the request/reply channel leaves init pending.
 */
package com.soldanor.adapters.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.soldanor.adapters.proxy.data.NetworkedDataProvider;
import com.soldanor.adapters.proxy.metadata.NetworkedMetadataProvider;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.junit.jupiter.api.Test;

class RemoteCredentialsTest {

    /**
     * Values are placed unencoded, so they must need no escaping; the identity pair is added only
     * when not null.
     */
    static String rac(String user, String password, String identity) {
        return "RAC|S|user|S|" + user + "|S|password|S|" + password + "|S|enableClosePacket|S|true"
                + (identity != null ? "|S|identity|S|" + identity : "");
    }

    /**
     * Switches auth on with one credential pair, user remote1 and password secret1, and a short
     * timeout.
     */
    static Map<String, String> params(int rrPort, int notifyPort) {
        Map<String, String> params = TestRemote.params(rrPort, notifyPort);
        params.put("timeout", "500");
        params.put("auth", "Y");
        params.put("auth.credentials.1.user", "remote1");
        params.put("auth.credentials.1.password", "secret1");
        return params;
    }

    @Test
    void checksTheRemoteCredentialsOnEachChannel() throws Exception {
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        CompletableFuture<Void> init = TestRemote.init(new NetworkedDataProvider(), params(rr, notify), null);
        SocketFactory plain = SocketFactory.getDefault();
        // A wrong password on both channels must bring back a close request with the encoded
        // reason, then the end of the request/reply stream.
        try (TestRemote wrong = new TestRemote().connect(plain, rr, notify, "1|" + rac("remote1", "wrong", null), "0|" + rac("remote1", "wrong", null))) {
            assertEquals("0|CLOSE|S|reason|S|credentials%20refused", wrong.nextRequest("CLOSE"));
            assertNotNull(wrong.nextRequest("EOF"));
        }
        // A connection that sends no RAC on request/reply and a data line on notify is dropped,
        // seen as EOF by the reader.
        try (TestRemote none = new TestRemote().connect(plain, rr, notify, null, "0|EOS|S|item|S|1")) {
            assertNotNull(none.nextRequest("EOF"));
        }
        // Neither refused attempt has let init finish.
        assertFalse(init.isDone());
        try (TestRemote right = new TestRemote().connect(plain, rr, notify, "1|" + rac("remote1", "secret1", null), "0|" + rac("remote1", "secret1", null))) {
            init.get(5, TimeUnit.SECONDS);
        }

        // The metadata adapter listens on a single port, so notify is 0 and only one RAC is sent.
        int metadataPort = TestRemote.freePort();
        CompletableFuture<Void> metadataInit = TestRemote.init(new NetworkedMetadataProvider(), params(metadataPort, 0), null);
        try (TestRemote right = new TestRemote().connect(plain, metadataPort, 0, "1|" + rac("remote1", "secret1", null), null)) {
            metadataInit.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void pinsTheRemoteIdentity() throws Exception {
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        Map<String, String> params = params(rr, notify);
        params.put("CHECK_IDENTITY", "Y");
        CompletableFuture<Void> init = TestRemote.init(new NetworkedDataProvider(), params, null);
        SocketFactory plain = SocketFactory.getDefault();
        try (TestRemote first = new TestRemote().connect(plain, rr, 0, "1|" + rac("remote1", "secret1", "A"), null)) {
            // the request/reply channel comes first and pins A
            Thread.sleep(500);
            // A notify channel with identity B leaves init pending while A is pinned.
            try (TestRemote other = new TestRemote().connect(plain, 0, notify, null, "0|" + rac("remote1", "secret1", "B"))) {
                Thread.sleep(500);
                assertFalse(init.isDone());
            }
            // A new notify channel with the matching identity lets init complete.
            try (TestRemote same = new TestRemote().connect(plain, 0, notify, null, "0|" + rac("remote1", "secret1", "A"))) {
                init.get(5, TimeUnit.SECONDS);
            }
        }
    }
}
