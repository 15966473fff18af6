/*
 * Tests how RobustNetworkedMetadataProvider behaves around a missing or lost remote. One test
 * checks what notifyUser does with no remote connected under each notify_user_on_disconnection
 * setting. Another checks that the thread delivering reply statistics ends with its connection.
 * The last checks which session-close notifications reach a new connection under each
 * close_notifications_recovery setting.
 */
package com.soldanor.adapters.proxy.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapters.proxy.TestRemote;
import com.soldanor.adapters.proxy.request_reply.StatisticsListener;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.ResourceUnavailableException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RobustNetworkedMetadataProviderTest {

    @Test
    void notifyUserWhileDisconnectedGivesTheConfiguredOutcome() throws Exception {
        Map<String, String> params = TestRemote.params(TestRemote.freePort(), 0);
        // No remote ever connects, so init waits out the 300 ms first-connection timeout; the
        // bounds checked are at least 300 ms and under 3 s.
        params.put("first_connection_timeout_millis", "300");
        params.put("notify_user_on_disconnection", "SEND_CODE");
        params.put("notify_user_disconnection_code", "-5");
        RobustNetworkedMetadataProvider sendCode = new RobustNetworkedMetadataProvider();
        long start = System.currentTimeMillis();
        sendCode.init(params, new File("."));
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 300 && waited < 3000, "waited " + waited);
        // With SEND_CODE, both notifyUser forms throw CreditsException with the configured code
        // -5.
        assertEquals(-5, assertThrows(CreditsException.class, () -> sendCode.notifyUser("u", "p", new HashMap())).getClientErrorCode());
        assertEquals(-5, assertThrows(CreditsException.class, () -> sendCode.notifyUser("u", "p", new HashMap(), "CN=u")).getClientErrorCode());

        params = TestRemote.params(TestRemote.freePort(), 0);
        // A timeout of 0 lets init return without waiting for a remote.
        params.put("first_connection_timeout_millis", "0");
        params.put("notify_user_on_disconnection", "FORCE_RETRY");
        RobustNetworkedMetadataProvider forceRetry = new RobustNetworkedMetadataProvider();
        forceRetry.init(params, new File("."));
        // With FORCE_RETRY, both forms throw ResourceUnavailableException.
        assertThrows(ResourceUnavailableException.class, () -> forceRetry.notifyUser("u", "p", new HashMap()));
        assertThrows(ResourceUnavailableException.class, () -> forceRetry.notifyUser("u", "p", new HashMap(), "CN=u"));

        // Reuses the previous parameters, so the timeout stays 0, with a new free port and FAIL;
        // both forms throw with "Connection closed" in the message.
        params.put("request_reply_port", Integer.toString(TestRemote.freePort()));
        params.put("notify_user_on_disconnection", "FAIL");
        RobustNetworkedMetadataProvider fail = new RobustNetworkedMetadataProvider();
        fail.init(params, new File("."));
        assertTrue(assertThrows(RuntimeException.class, () -> fail.notifyUser("u", "p", new HashMap())).getMessage().contains("Connection closed"));
        assertTrue(assertThrows(RuntimeException.class, () -> fail.notifyUser("u", "p", new HashMap(), "CN=u")).getMessage().contains("Connection closed"));
    }

    @Test
    void theStatisticsThreadEndsWithItsConnection() throws Exception {
        int rr = TestRemote.freePort();
        CompletableFuture<Thread> statistics = new CompletableFuture<>();
        // The listener keeps the thread that reports a reply's timing. complete takes effect only
        // the first time, so it holds the first such thread.
        RobustNetworkedMetadataProvider provider = new RobustNetworkedMetadataProvider(null, new StatisticsListener() {
            public void onReplyReceived(String reqType, long nanos) {
                statistics.complete(Thread.currentThread());
            }
            public void onReplyTimeot(String reqType) {
            }
        });
        try (TestRemote remote = new TestRemote()) {
            CompletableFuture<Void> init = TestRemote.init(provider, TestRemote.params(rr, 0), null);
            remote.connect(rr, 0);
            init.get(5, TimeUnit.SECONDS);
        }
        // The remote is closed once the try block ends, and the recorded thread must then finish
        // within 5 s.
        Thread thread = statistics.get(5, TimeUnit.SECONDS);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    /**
     * Session s1 and s2 are closed while connected and only s2 is acknowledged; s3 is closed while
     * disconnected.
     */
    @Test
    void playsBackTheCloseNotificationsAsConfigured() throws Exception {
        // Pessimistic recovery replays all three closes, optimistic only s3, which was closed
        // while disconnected, and unneeded none.
        assertEquals(List.of("s1", "s2", "s3"), playedBack("pessimistic"));
        assertEquals(List.of("s3"), playedBack("optimistic"));
        assertEquals(List.of(), playedBack("unneeded"));
    }

    /**
     * Returns the session ids of the NSC requests that a second connection receives after its MPI,
     * for the given recovery setting.
     */
    private List<String> playedBack(String recovery) throws Exception {
        int rr = TestRemote.freePort();
        Map<String, String> params = TestRemote.params(rr, 0);
        params.put("connection_recovery_timeout_millis", "100");
        params.put("close_notifications_recovery", recovery);
        RobustNetworkedMetadataProvider provider = new RobustNetworkedMetadataProvider();
        try (TestRemote remote = new TestRemote()) {
            // NNS is canned so notifyNewSession gets its reply. NSC is not canned on this
            // connection: the s1 close is left unanswered and the s2 close is answered by hand.
            remote.answers.put("NNS", "NNS|V");
            CompletableFuture<Void> init = TestRemote.init(provider, params, null);
            remote.connect(rr, 0);
            init.get(5, TimeUnit.SECONDS);
            // The init request carries a proxy.instance_id parameter.
            assertTrue(remote.nextRequest("MPI").contains("|S|proxy.instance_id|S|"));
            for (String session : new String[] { "s1", "s2", "s3" }) {
                provider.notifyNewSession("alice", session, new HashMap());
            }
            provider.notifySessionClose("s1");
            provider.notifySessionClose("s2");
            remote.nextRequest("NSC");
            // The first NSC request, for s1, is read and left unanswered; the second, for s2, gets
            // a "V" reply under its id.
            remote.reply(remote.nextRequest("NSC").split("\\|")[0] + "|NSC|V");
        }
        // Waits past the 100 ms recovery timeout with the remote gone before s3 is closed.
        Thread.sleep(200);
        provider.notifySessionClose("s3");
        List<String> closed = new ArrayList<>();
        try (TestRemote remote = new TestRemote()) {
            remote.answers.put("NSC", "NSC|V");
            remote.connect(rr, 0);
            remote.nextRequest("MPI");
            String line;
            // Collects requests until none arrives for 500 ms. The last field of each is the
            // session id.
            while ((line = remote.requests.poll(500, TimeUnit.MILLISECONDS)) != null) {
                closed.add(line.substring(line.lastIndexOf('|') + 1));
            }
        }
        return closed;
    }
}
