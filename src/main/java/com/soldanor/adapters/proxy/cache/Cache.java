/*
 * Defines a key/data cache that drops entries by age and by a size limit and reports each dropped
 * entry to a DiscardListener, plus a factory that returns NonBlockingDecayingCache or
 * DecayingCache. The nested Test classes run a load test: worker threads look up random keys,
 * refresh a timestamp stored in each entry, and insert on a miss. Meanwhile the main thread calls
 * cleanup once a second and prints counters. The listener measures how long each discarded entry
 * had been idle, so an entry that expires early shows up as an error line.
 */
package com.soldanor.adapters.proxy.cache;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public interface Cache<K, D> {
    D get(K key);
    /**
     * Returns the data held under key after the call: the existing data if the key was present,
     * otherwise the given data; the Test compares the result by identity to tell an insert from a
     * lost race.
     */
    D putIfAbsent(K key, D data);
    
    void setMaxSize(int maxSize);
    int getMaxSize();
    int size();
    /**
     * DecayingCache reports the rounded token count of its heaviest entry, or 0 when empty.
     */
    int getMaxWeight();
    
    /**
     * When on, DecayingCache runs cleanup after every get hit and every putIfAbsent; the Test
     * turns it off and calls cleanup itself.
     */
    void setDynamicCleanup(boolean dc);
    void cleanup();
    
    void clearAll();
    
    /**
     * onExpired receives entries dropped because their weight decayed past the retention
     * threshold; onExcess receives entries evicted to get down to the maximum size.
     */
    interface DiscardListener<K, D> {
        void onExpired(K key, D data);
        void onExcess(K key, D data);
    }
    
    /**
     * maxTokens bounds how many accesses an entry's weight can hold, and retentionTimeSeconds sets
     * roughly how long an entry touched once survives untouched.
     */
    static <K, D> Cache<K, D> getNew(int maxTokens, int retentionTimeSeconds, DiscardListener<K, D> onDiscarded, boolean useNonBlocking) {
        if (useNonBlocking) {
            return new NonBlockingDecayingCache<>(maxTokens, retentionTimeSeconds, onDiscarded);
        } else {
            return new DecayingCache<>(maxTokens, retentionTimeSeconds, onDiscarded);
        }
    }
    
    class TestDecayingCache {
        public static void main(String[] args) {
            new Test(false);
        }
    }
    
    class TestNonBlockingDecayingCache {
        public static void main(String[] args) {
            new Test(true);
        }
    }
    
    class Test {
        private final boolean useNonBlocking;
        private final int maxTokens;
        private final int retentionTimeSeconds;
        
        /**
         * lastTime is volatile because worker threads write it outside the cache's lock and the
         * listener reads it during cleanup.
         */
        protected class Info {
            public volatile long lastTime;
        }
        
        private final AtomicInteger found = new AtomicInteger(0);
        private final AtomicInteger added = new AtomicInteger(0);
        private final AtomicInteger conflicted = new AtomicInteger(0);
        
        private final AtomicInteger completed = new AtomicInteger(0);
        private final AtomicInteger truncated = new AtomicInteger(0);
        
        private final AtomicLong returns = new AtomicLong(0);
        /**
         * Averages start at -1, meaning no sample yet; each update keeps 99/100 of the old value,
         * so r=1000 with a sample of 2000 gives (99000+2000)/100 = 1010.
         */
        private final AtomicLong avgReturn = new AtomicLong(-1);
        private final AtomicLong avgExpiry = new AtomicLong(-1);
        private final AtomicLong avgExcess = new AtomicLong(-1);
        private final AtomicLong maxExtra = new AtomicLong(-1);
        
        public Test(boolean useNonBlocking) {
            this.useNonBlocking = useNonBlocking;
            this.maxTokens = 100;
            this.retentionTimeSeconds = 100;
        
        	// 50 threads share 1000 operations a second over 10000 keys, and the cache holds only
        	// 99% of them, so eviction by size happens too.
        	int threads = 50;
            int domainSize = 10000;
            int opsPerSec = 1000;
            int sizePerc = 99;
            start(threads, domainSize, opsPerSec, sizePerc);
        }
        
        private void start(int threads, int domainSize, int opsPerSec, int sizePerc) {
            DiscardListener<String, Info> onDiscarded = new DiscardListener<String, Test.Info>() {

                @Override
                public void onExpired(String key, Info data) {
                    checkTime(key, data, true);
                }

                @Override
                public void onExcess(String key, Info data) {
                    checkTime(key, data, false);
                }
            };
            Cache<String, Info> cache = Cache.getNew(maxTokens, retentionTimeSeconds, onDiscarded, useNonBlocking);
            cache.setDynamicCleanup(false);
            cache.setMaxSize(domainSize * sizePerc / 100);
            
            for (int i = 0; i < threads; i++) {
                // Each thread gets 1000 / 50 + 1 = 21 operations a second; the +1 keeps the rate
                // above zero when threads outnumber operations, which would otherwise divide by
                // zero in useCache.
                new Thread(() -> {useCache(cache, domainSize, opsPerSec / threads + 1);}).start();
            }
            
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                
                // Dynamic cleanup is off, so this call is what drives expiry and size eviction.
                cache.cleanup();
                
                int found = this.found.get();
                int added = this.added.get();
                int conflicted = this.conflicted.get();
                System.out.println("Tested operations: " + (found + added + conflicted) + " ( " + found + " - " + added + " - " + conflicted + " )");
                System.out.println("Average return on the same key: " + avgReturn.get() + " ms on " + returns.get() + " cases");
                System.out.println("Collected " + completed.get() + " + " + truncated.get() + " with current size " + cache.size() + " and max weight " + cache.getMaxWeight());
                System.out.println("Retention on expiry " + avgExpiry.get() + " (max extra found " + maxExtra.get() + ") and on excess " + avgExcess.get() + " ms");
            }
        }
        
        private void useCache(Cache<String, Info> cache, int domainSize, int opsPerSec) {
            // At 21 ops a second the step is 47619047 ns; a uniform random sleep in [0, 2 * step)
            // keeps the mean at one step while spreading the threads apart.
            long stepNanos = 1000000000 / opsPerSec;
            assert stepNanos * 2 < Integer.MAX_VALUE;
            int stepRange = (int) (stepNanos * 2);
            
            Random rnd = new Random();
            while (true) { // manage parallelism through several threads
                
                int currNanos = rnd.nextInt(stepRange);
                // Thread.sleep(long, int) needs the nanosecond part in 0..999999, so the delay is
                // split into whole milliseconds and the remainder.
                int millis = currNanos / 1000000;
                int nanos = currNanos % 1000000;
                
                try {
                    Thread.sleep(millis, nanos);
                } catch (InterruptedException e) {}
                
                int keyIndex = rnd.nextInt(domainSize);
                String key = "K" + keyIndex;
                
                Info info = cache.get(key);
                long now = System.currentTimeMillis();
                if (info != null) {
                    long inactivityTime = now - info.lastTime;
                    avgReturn.accumulateAndGet(inactivityTime, (r, i) -> r != -1 ? (r * 99 + i) / 100 : i);
                    returns.incrementAndGet();
                    
                    // Positive when the entry outlived the retention time without being discarded:
                    // 103000 ms idle with 100 s retention gives 3000.
                    long extra = inactivityTime - retentionTimeSeconds * 1000;
                    if (extra > maxExtra.get()) {
                        maxExtra.accumulateAndGet(extra, (m, e) -> Math.max(m, e));
                    }
                    
                    // found
                    found.incrementAndGet();
                    
                    info.lastTime = now;
                    
                } else {
                    Info newInfo = new Info();
                    newInfo.lastTime = now;
                    // Another thread may have inserted the key since the get; identity with
                    // newInfo shows whether this call's object was stored.
                    info = cache.putIfAbsent(key, newInfo);
                    if (info == newInfo) {
                        // added
                        added.incrementAndGet();
                        
                    } else {
                        // conflict
                        info.lastTime = now;
                        conflicted.incrementAndGet();
                    }
                }
            }
        }

        /**
         * Runs inside the listener as the cache discards an entry; an expired entry idle for less
         * than the retention time is reported as collected too early, while entries dropped for
         * size are only tallied.
         */
        private void checkTime(String key, Info val, boolean expired) {
            long now = System.currentTimeMillis();
            
            long inactivityTime = now - val.lastTime;
            long extra = inactivityTime - retentionTimeSeconds * 1000;
            if (expired && extra < 0) {
                System.out.println("ERROR: key " + key + " collected " + -extra + " ms earlier");
            }
            
            if (expired) {
                completed.incrementAndGet();
                avgExpiry.accumulateAndGet(inactivityTime, (r, i) -> r != -1 ? (r * 99 + i) / 100 : i);
            } else {
                truncated.incrementAndGet();
                avgExcess.accumulateAndGet(inactivityTime, (r, i) -> r != -1 ? (r * 99 + i) / 100 : i);
            }
            
            if (extra > maxExtra.get()) {
                maxExtra.accumulateAndGet(extra, (m, e) -> Math.max(m, e));
            }
        }
    }

}
