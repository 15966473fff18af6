/*
 * Checks that RobustNetworkedDataProvider keeps a subscription alive before any remote exists and
 * across two successive TestRemote connections. Init returns in under a second with no remote
 * listening. With events_recovery set to enforce_snapshot, the item's snapshot is cleared whenever
 * no connection is up. Each new connection receives the SUB again, and the snapshot the remote
 * sends after a resume reaches the listener as real-time updates.
 */
package com.soldanor.adapters.proxy.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapters.proxy.TestRemote;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RobustNetworkedDataProviderTest {

    @Test
    void keepsTheSubscriptionsThroughDisconnections() throws Exception {
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        Map<String, String> params = TestRemote.params(rr, notify);
        // A 100 ms recovery timeout keeps the wait between connections short.
        params.put("connection_recovery_timeout_millis", "100");
        params.put("events_recovery", "enforce_snapshot");
        RobustNetworkedDataProvider provider = new RobustNetworkedDataProvider();
        long start = System.currentTimeMillis();
        provider.init(params, new File("."));
        assertTrue(System.currentTimeMillis() - start < 1000);
        RecordingListener listener = new RecordingListener();
        provider.setListener(listener);

        // no remote yet: an empty snapshot, cleared as recovery is enforced
        provider.subscribe("item1", "h1", false);
        assertEquals("eos h1", listener.next());
        assertEquals("clear h1", listener.next());

        for (int connection = 1; connection <= 2; connection++) {
            try (TestRemote remote = new TestRemote()) {
                remote.answers.put("SUB", "SUB|V");
                remote.connect(rr, notify);
                // The provider resends the subscription on each connection, and this request's id
                // is the one the notifications must carry.
                String id = remote.nextRequest("SUB").split("\\|")[0];
                // after a resume, the snapshot goes on as real-time updates
                remote.notify("UD3|S|item1|S|" + id + "|B|1|S|last|S|" + connection);
                remote.notify("EOS|S|item1|S|" + id);
                assertEquals("update h1 {last=" + connection + "} false", listener.next());
            }
            // Closing the remote clears the item's snapshot for the handle.
            assertEquals("clear h1", listener.next());
        }
        provider.unsubscribe("item1");
        // Unsubscribing produces no event, and nothing else is left in the queue.
        assertEquals(0, listener.events.size());
    }
}
