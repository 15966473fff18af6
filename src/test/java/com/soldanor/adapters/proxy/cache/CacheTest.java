/*
 * Tests Cache and CacheConfiguration. The stress mains run in child JVMs and their printed
 * statistics are checked. Other tests check that lowering the max size discards the excess through
 * the listener, that saturated entries decay to nothing when idle, and how the configuration sizes
 * a cache from user and session counts. Each cache test runs once with the blocking variant and
 * once with the non-blocking variant from Cache.getNew.
 */
package com.soldanor.adapters.proxy.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CacheTest {

    @Test
    void theStressMainsPrintTheirStatistics() throws Exception {
        for (String main : new String[] { "Cache$TestDecayingCache", "Cache$TestNonBlockingDecayingCache" }) {
            // Starts the nested main in a child JVM with this JVM's java.home and classpath and
            // with assertions enabled. Its error stream is merged into its output, so any stack
            // trace lands among the lines read below.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-ea", "-cp",
                    System.getProperty("java.class.path"), "com.soldanor.adapters.proxy.cache." + main).redirectErrorStream(true).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // two rounds of statistics
                for (int round = 1; round <= 2; round++) {
                    // readLine returns null once the child's output ends, so a child that stops
                    // early fails here with a NullPointerException.
                    assertTrue(out.readLine().startsWith("Tested operations: "));
                    assertTrue(out.readLine().startsWith("Average return on the same key: "));
                    assertTrue(out.readLine().startsWith("Collected "));
                    assertTrue(out.readLine().startsWith("Retention on expiry "));
                }
            } finally {
                // Only two rounds are read, so the child is ended here whatever it would still
                // print.
                process.destroy();
            }
        }
    }

    @Test
    void aSmallerMaxSizeDiscardsTheExcess() {
        for (boolean nonBlocking : new boolean[] { false, true }) {
            List<String> excess = new ArrayList<>();
            Cache<String, String> cache = Cache.getNew(10, 100, new Cache.DiscardListener<String, String>() {
                public void onExpired(String key, String data) {
                }
                public void onExcess(String key, String data) {
                    excess.add(key);
                }
            }, nonBlocking);
            for (int i = 0; i < 5; i++) {
                // putIfAbsent returns the value held for the key, which is the new value when the
                // key was absent.
                assertEquals("v" + i, cache.putIfAbsent("k" + i, "v" + i));
            }
            // The key is present, so "other" is not stored and the earlier "v1" comes back.
            assertEquals("v1", cache.putIfAbsent("k1", "other"));
            cache.setMaxSize(3);
            // The counts are checked after cleanup: five entries against a max of 3 leave 3
            // entries and report two keys through onExcess.
            cache.cleanup();
            assertEquals(3, cache.size());
            assertEquals(2, excess.size());
            cache.clearAll();
            // After clearAll, get on a key that was present returns null.
            assertNull(cache.get("k1"));
        }
    }

    /**
     * One token is 2^20 - 1, halved 20 times in 10 s, a generation every 527 ms: after 20 s idle
     * (37 generations, more than an int has bits) a saturated entry is worth nothing.
     */
    @Test
    void entriesIdleForMoreGenerationsThanBitsDecayToNothing() throws Exception {
        // Each mode adds a pair of caches. The even index has dynamic cleanup off and is read
        // again after the idle time. The odd index keeps the default and receives a new entry
        // instead.
        List<Cache<String, String>> caches = new ArrayList<>();
        for (boolean nonBlocking : new boolean[] { false, true }) {
            caches.add(Cache.getNew(2048, 10, null, nonBlocking)); // read again while stale
            caches.add(Cache.getNew(2048, 10, null, nonBlocking)); // outweighed by a new entry
            // size() - 2 is the first cache of the pair just added.
            caches.get(caches.size() - 2).setDynamicCleanup(false);
        }
        // 2100 puts of the one key, on every cache, build up its weight.
        for (int i = 0; i < 2100; i++) {
            caches.forEach(cache -> cache.putIfAbsent("heavy", "h"));
        }
        // This is the 20 s idle time the comment above counts, so the test lasts at least that
        // long.
        Thread.sleep(20000);
        for (int i = 0; i < caches.size(); i += 2) {
            assertEquals("h", caches.get(i).get("heavy"));
            // The max weight after this single read is 1, so the 2100 earlier puts no longer weigh
            // anything.
            assertEquals(1, caches.get(i).getMaxWeight());
            caches.get(i + 1).putIfAbsent("light", "l");
            // Adding "light" leaves one entry, and it is not "heavy", so the decayed entry gave
            // way to the new one.
            assertEquals(1, caches.get(i + 1).size());
            assertNull(caches.get(i + 1).get("heavy"));
        }
    }

    @Test
    void theConfigurationSizesOnUsersAndSessions() {
        CacheConfiguration configuration = CacheConfiguration.readConfiguration("DEFAULT_MAX=100,GRANT_PER_USER=10,GRANT_PER_SESSION=1");
        // 100 + 2 users × 10 + 3 sessions × 1 = 123.
        assertEquals(100 + 2 * 10 + 3, configuration.getMaxSize(2, 3));
        // Integer.MAX_VALUE users would overflow the sum, and the expected result stays at
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, configuration.getMaxSize(Integer.MAX_VALUE, 0));
        // An empty configuration string still gives 1000 for 5 users and 5 sessions.
        assertEquals(1000, CacheConfiguration.readConfiguration("").getMaxSize(5, 5));
    }
}
