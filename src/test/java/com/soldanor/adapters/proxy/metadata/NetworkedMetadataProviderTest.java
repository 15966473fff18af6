/*
 * Runs NetworkedMetadataProvider against a TestRemote on the request/reply port only, with notify
 * port 0. One test follows server calls to their request lines and checks the values read from
 * canned replies; item data and user item data fetched during getItems are then served from caches
 * until clearCaches. Another test maps each error subtype to its server exception. A third runs
 * ServerThatReturns in its own JVM to check that the JVM can exit. The last refuses a notify_port.
 */
package com.soldanor.adapters.proxy.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapters.proxy.TestRemote;
import com.soldanor.interfaces.metadata.AccessException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.interfaces.metadata.TableInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkedMetadataProviderTest {

    @Test
    void forwardsTheServerCallsAndCachesTheReplies() throws Exception {
        int rr = TestRemote.freePort();
        NetworkedMetadataProvider provider = new NetworkedMetadataProvider();
        CompletableFuture<Void> init = TestRemote.init(provider, TestRemote.params(rr, 0), null);
        try (TestRemote remote = new TestRemote()) {
            // Canned replies keyed by method name, sent for every request of that method.
            remote.answers.put("NUS", "NUS|D|100.5|B|1");
            remote.answers.put("NUA", "NUA|D|50|B|0");
            remote.answers.put("GIS", "GIS|S|item1|S|item%202");
            remote.answers.put("GSC", "GSC|S|last|S|bid");
            remote.answers.put("GIT", "GIT|I|1|D|2.5|M|MD|I|3|D|0.5|M|R");
            remote.answers.put("GUI", "GUI|I|10|D|1.5|M|M|I|20|D|2.5|M|DC");
            for (String method : new String[] { "NUM", "NNS", "NSC", "NNT", "NTC" }) {
                remote.answers.put(method, method + "|V");
            }
            remote.connect(rr, 0);
            assertTrue(remote.nextRequest("MPI").contains("|S|adapters_conf.id|S|DEMO"));
            init.get(5, TimeUnit.SECONDS);

            Map headers = new HashMap();
            headers.put("host", "example");
            provider.notifyUser("alice", "pw", headers);
            String notifyUser = remote.nextRequest("NUS");
            // The user, the password and the header's name and value all go into the NUS request.
            assertTrue(notifyUser.endsWith("|NUS|S|alice|S|pw|S|1|S|host|S|example"), notifyUser);
            // Both values come from "NUS|D|100.5|B|1" and are read after the call without another
            // request.
            assertEquals(100.5, provider.getAllowedMaxBandwidth("alice"));
            assertTrue(provider.wantsTablesNotification("alice"));
            provider.notifyUser("bob", "pw", new HashMap(), "CN=bob");
            // The certificate's '=' is encoded as %3D.
            assertTrue(remote.nextRequest("NUA").endsWith("|NUA|S|bob|S|pw|S|CN%3Dbob|S|2"));
            assertEquals(50, provider.getAllowedMaxBandwidth("bob"));
            assertFalse(provider.wantsTablesNotification("bob"));

            assertArrayEquals(new String[] { "item1", "item 2" }, provider.getItems("alice", "s1", "g"));
            // The request orders its fields as user, group, session, unlike the call's arguments
            // alice, s1, g.
            assertTrue(remote.nextRequest("GIS").endsWith("|GIS|S|alice|S|g|S|s1"));
            // getItems has brought the item data and the user's item data of both items
            assertTrue(remote.nextRequest("GIT").endsWith("|GIT|S|item1|S|item%202"));
            // The GUI reply gives item1 10, 1.5, M and "item 2" 20, 2.5, DC. Hence buffer size 20
            // for "item 2", frequency 1.5 for item1, COMMAND allowed on "item 2" and RAW not
            // allowed on item1.
            assertTrue(remote.nextRequest("GUI").endsWith("|GUI|S|alice|S|item1|S|item%202"));
            assertArrayEquals(new String[] { "last", "bid" }, provider.getSchema("alice", "s1", "g", "sc"));
            assertTrue(remote.nextRequest("GSC").endsWith("|GSC|S|alice|S|g|S|sc|S|s1"));
            assertEquals(1, provider.getDistinctSnapshotLength("item1"));
            assertEquals(0.5, provider.getMinSourceFrequency("item 2"));
            assertTrue(provider.modeMayBeAllowed("item1", Mode.DISTINCT));
            assertFalse(provider.modeMayBeAllowed("item 2", Mode.MERGE));
            assertEquals(20, provider.getAllowedBufferSize("alice", "item 2"));
            assertEquals(1.5, provider.getAllowedMaxItemFrequency("alice", "item1"));
            assertTrue(provider.isModeAllowed("alice", "item 2", Mode.COMMAND));
            assertFalse(provider.isModeAllowed("alice", "item1", Mode.RAW));

            provider.notifyUserMessage("alice", "s1", "hi there");
            // the item data came from the caches: nothing was asked since
            assertTrue(remote.requests.take().endsWith("|NUM|S|alice|S|s1|S|hi%20there"));
            Map context = new HashMap();
            context.put("HTTP_HEADERS", headers);
            provider.notifyNewSession("alice", "s1", context);
            assertTrue(remote.nextRequest("NNS").endsWith("|NNS|S|alice|S|s1|S|1"));
            TableInfo[] tables = { new TableInfo(1, Mode.MERGE, "g", "sc", 1, 2, null) };
            provider.notifyNewTables("alice", "s1", tables);
            // The table goes out field by field: 1, mode M, group, schema, 1, 2, and "#" for the
            // null selector.
            assertTrue(remote.nextRequest("NNT").endsWith("|NNT|S|alice|S|s1|I|1|M|M|S|g|S|sc|I|1|I|2|S|#"));
            provider.notifyTablesClose("s1", tables);
            assertTrue(remote.nextRequest("NTC").endsWith("|NTC|S|s1|I|1|M|M|S|g|S|sc|I|1|I|2|S|#"));
            provider.notifySessionClose("s1");
            assertTrue(remote.nextRequest("NSC").endsWith("|NSC|S|s1"));

            provider.clearCaches();
            provider.getDistinctSnapshotLength("item1");
            // After clearCaches the next read asks GIT again, for item1 alone.
            assertTrue(remote.nextRequest("GIT").endsWith("|GIT|S|item1"));
        }
    }

    /**
     * The server's part, in a JVM of its own: a notifyUser on a connection that then closes.
     */
    public static class ServerThatReturns {
        /**
         * Returns right after closing the remote. The JVM then ends only if no non-daemon thread
         * is left running, which the test below checks through the exit.
         */
        public static void main(String[] args) throws Exception {
            int rr = TestRemote.freePort();
            NetworkedMetadataProvider provider = new NetworkedMetadataProvider();
            CompletableFuture<Void> init = TestRemote.init(provider, TestRemote.params(rr, 0), null);
            try (TestRemote remote = new TestRemote()) {
                remote.answers.put("NUS", "NUS|D|1|B|1");
                remote.connect(rr, 0);
                init.get(5, TimeUnit.SECONDS);
                provider.notifyUser("alice", "pw", new HashMap());
            }
        }
    }

    @Test
    void leavesNoThreadThatKeepsTheJvmAlive() throws Exception {
        // The child's output is discarded, and the child is killed in the finally block whatever
        // happens.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                ServerThatReturns.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            // An exit value of 0 means main ended without an exception.
            assertEquals(0, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void remoteErrorsReachTheServerAsItsExceptions() throws Exception {
        int rr = TestRemote.freePort();
        NetworkedMetadataProvider provider = new NetworkedMetadataProvider();
        CompletableFuture<Void> init = TestRemote.init(provider, TestRemote.params(rr, 0), null);
        try (TestRemote remote = new TestRemote()) {
            // Each error subtype becomes an exception: EA becomes AccessException, EC becomes
            // CreditsException with client code and message, EI becomes ItemsException, and a
            // plain E becomes a RuntimeException naming the remote's message.
            remote.answers.put("NUS", "NUS|EA|wrong%20password");
            remote.answers.put("NUA", "NUA|EC|no%20credits|-3|try%20later");
            remote.answers.put("GIS", "GIS|EI|no%20such%20group");
            remote.answers.put("GSC", "GSC|E|crash");
            remote.connect(rr, 0);
            init.get(5, TimeUnit.SECONDS);

            AccessException access = assertThrows(AccessException.class, () -> provider.notifyUser("alice", "x", new HashMap()));
            assertEquals("wrong password", access.getMessage());
            CreditsException credits = assertThrows(CreditsException.class, () -> provider.notifyUser("alice", "x", new HashMap(), "CN=a"));
            assertEquals(-3, credits.getClientErrorCode());
            assertEquals("try later", credits.getClientErrorMsg());
            assertThrows(ItemsException.class, () -> provider.getItems("alice", "s1", "g"));
            RuntimeException generic = assertThrows(RuntimeException.class, () -> provider.getSchema("alice", "s1", "g", "sc"));
            assertTrue(generic.getMessage().contains("Generic exception on remote side: crash"));
            // a session never opened
            assertThrows(NotificationException.class, () -> provider.notifySessionClose("s9"));
        }
    }

    @Test
    void refusesANotifyPort() {
        Map<String, String> params = TestRemote.params(0, 0);
        // Any notify_port is refused for this provider, here the value "1".
        params.put("notify_port", "1");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new NetworkedMetadataProvider().init(params, null));
        assertTrue(e.getMessage().contains("notify_port"));
    }
}
