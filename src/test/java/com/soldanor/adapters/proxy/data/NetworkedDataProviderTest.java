/*
 * Drives NetworkedDataProvider against a TestRemote that plays the remote side on two ports, one
 * for request/reply and one for notifications. The tests check the parameters in the DPI init
 * request. They also check how SUB and USB requests and UD3, EOS and CLS notifications turn into
 * listener calls keyed by the subscription handle, how error replies and malformed notifications
 * surface, how the DPI reply's version is accepted or refused, and which init parameters are
 * refused. In every connecting test, init starts through TestRemote.init before the remote
 * connects, and its future is awaited only afterwards.
 */
package com.soldanor.adapters.proxy.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapters.proxy.TestRemote;
import com.soldanor.interfaces.data.DataProviderException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkedDataProviderTest {

    @Test
    void forwardsSubscriptionsAndNotificationsWithTheirHandles() throws Exception {
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        Map<String, String> params = TestRemote.params(rr, notify);
        // The prefixed parameter is forwarded keeping its prefix, with name and value both
        // encoded: ':' becomes %3A and the space %20.
        params.put("remote_params_prefix", "my:");
        params.put("my:param", "a b");
        NetworkedDataProvider provider = new NetworkedDataProvider();
        CompletableFuture<Void> init = TestRemote.init(provider, params, null);
        try (TestRemote remote = new TestRemote().connect(rr, notify)) {
            String initRequest = remote.nextRequest("DPI");
            assertTrue(initRequest.contains("|S|adapters_conf.id|S|DEMO"), initRequest);
            assertTrue(initRequest.contains("|S|data_provider.name|S|QUOTES"), initRequest);
            assertTrue(initRequest.contains("|S|ARI.version|S|1.8.3"), initRequest);
            assertTrue(initRequest.contains("|S|my%3Aparam|S|a%20b"), initRequest);
            init.get(5, TimeUnit.SECONDS);

            RecordingListener listener = new RecordingListener();
            provider.setListener(listener);
            // Canned replies, sent by the remote for each SUB or USB request it receives.
            remote.answers.put("SUB", "SUB|V");
            remote.answers.put("USB", "USB|V");
            provider.subscribe("item 1", "h1", false);
            // The request id is the first field of the request line, and each notification for
            // that item carries the same id.
            String id1 = remote.nextRequest("SUB").split("\\|")[0];
            provider.subscribe("item2", "h2", false);
            String id2 = remote.nextRequest("SUB").split("\\|")[0];

            // "|B|1" marks a snapshot event. "%7C" decodes to "|" and "#" to null, as the expected
            // "none=null" shows. RecordingListener sorts the fields, so they appear as last, none,
            // note.
            remote.notify("UD3|S|item%201|S|" + id1 + "|B|1|S|last|S|10|S|note|S|%7C|S|none|S|#");
            remote.notify("EOS|S|item%201|S|" + id1);
            // "|B|0" arrives as isSnapshot false.
            remote.notify("UD3|S|item2|S|" + id2 + "|B|0|S|last|S|20");
            assertEquals("update h1 {last=10, none=null, note=|} true", listener.next());
            assertEquals("eos h1", listener.next());
            assertEquals("update h2 {last=20} false", listener.next());

            provider.unsubscribe("item 1");
            // The item name is encoded in the USB request just as in the notifications, the space
            // as %20.
            assertTrue(remote.nextRequest("USB").endsWith("|USB|S|item%201"));
            // This update for the unsubscribed item yields no event: the next one the listener
            // holds is the clear for h2.
            remote.notify("UD3|S|item%201|S|" + id1 + "|B|0|S|last|S|11");
            remote.notify("CLS|S|item2|S|" + id2);
            assertEquals("clear h2", listener.next());

            // Losing the remote reaches the listener as a failure event.
            remote.close();
            assertTrue(listener.next().startsWith("failure"));
        }
    }

    @Test
    void refusedSubscriptionsAndMalformedNotifications() throws Exception {
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        NetworkedDataProvider provider = new NetworkedDataProvider();
        CompletableFuture<Void> init = TestRemote.init(provider, TestRemote.params(rr, notify), null);
        try (TestRemote remote = new TestRemote().connect(rr, notify)) {
            init.get(5, TimeUnit.SECONDS);
            RecordingListener listener = new RecordingListener();
            provider.setListener(listener);

            // a refused subscription is the server's matter, not a failure
            provider.subscribe("refused", "h1", false);
            // reply() sends the answer under the request's id. An EU refusal produces no listener
            // event, as the next event comes from the EF reply below.
            remote.reply(remote.nextRequest("SUB").split("\\|")[0] + "|SUB|EU|not%20allowed");
            provider.subscribe("broken", "h2", false);
            remote.reply(remote.nextRequest("SUB").split("\\|")[0] + "|SUB|EF|remote%20failure");
            assertEquals("failure remote failure", listener.next());

            // A UD3 with an empty id and no fields ends in a failure event, and the provider
            // closes its side, which the remote reads as EOF.
            remote.notify("UD3|S|broken|S|");
            assertTrue(listener.next().startsWith("failure"));
            assertEquals("EOF", remote.nextRequest("EOF"));
        }
    }

    @Test
    void acceptsAnUnversionedRemoteAndRefusesAnUnsupportedVersion() throws Exception {
        int rr = TestRemote.freePort(), notify = TestRemote.freePort();
        NetworkedDataProvider provider = new NetworkedDataProvider();
        CompletableFuture<Void> init = TestRemote.init(provider, TestRemote.params(rr, notify), null);
        try (TestRemote remote = new TestRemote()) {
            // A DPI reply with no version field is accepted and init completes.
            remote.answers.put("DPI", "DPI|V");
            remote.connect(rr, notify);
            init.get(5, TimeUnit.SECONDS);
            provider.setListener(new RecordingListener());
        }

        provider = new NetworkedDataProvider();
        init = TestRemote.init(provider, TestRemote.params(rr, notify), null);
        try (TestRemote remote = new TestRemote()) {
            // Version 2.0.0 is refused: the init future fails with the version in the message and
            // the connection is closed.
            remote.answers.put("DPI", "DPI|S|ARI.version|S|2.0.0");
            remote.connect(rr, notify);
            ExecutionException e = assertThrows(ExecutionException.class, init::get);
            assertTrue(e.getCause().getMessage().contains("Unsupported protocol version number: 2.0.0"), e.getCause().getMessage());
            assertEquals("EOF", remote.nextRequest("EOF"));
        }
    }

    @Test
    void refusesAnIncompleteConfiguration() {
        // The port values play no part here: init is expected to throw on the parameters alone.
        Map<String, String> params = TestRemote.params(0, 0);
        params.remove("notify_port");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new NetworkedDataProvider().init(params, null));
        assertTrue(e.getMessage().contains("notify_port"));

        Map<String, String> auth = TestRemote.params(0, 0);
        // With auth set to "Y" the failure is a DataProviderException rather than an
        // IllegalArgumentException.
        auth.put("auth", "Y");
        assertThrows(DataProviderException.class, () -> new NetworkedDataProvider().init(auth, null));
    }
}
