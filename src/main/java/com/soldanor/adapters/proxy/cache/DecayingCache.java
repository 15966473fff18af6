/*
 * Implements Cache with a HashMap for lookup and a TreeSet that orders the same entries from
 * lightest to heaviest. Each hit or insert adds one token to the entry's weight. The weight halves
 * once per elapsed interval, computed lazily from a generation counter that align advances from
 * the wall clock. cleanup first drops entries no heavier than one token added HALVINGS generations
 * ago, as expired, then evicts the lightest until the size fits maxSize, as excess. get,
 * putIfAbsent, cleanup, clearAll, size and getMaxWeight hold the mainMap monitor.
 */
package com.soldanor.adapters.proxy.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class DecayingCache<K, D> implements Cache<K, D> {
    private final Map<K, ExtData<K, D>> mainMap;
    /**
     * Position depends on each entry's mutable weight, so an entry must be removed before its
     * weight changes and re-added after, or the TreeSet can no longer find it.
     */
    private final NavigableSet<ExtData<K, D>> orderedWeights;
    
    private final MyWeightFactory weightFactory;
    
    private volatile int maxSize;
    /**
     * Records that align moved to a new generation since the last expiry scan; get and putIfAbsent
     * set it too, so a later cleanup still scans when dynamic cleanup is off.
     */
    private boolean changed;
    private volatile boolean dynamicCleanup;
    private final DiscardListener<K, D> observer;
    private final boolean doChecks = false;
    
    private final void checkForMap(K k, ExtData<K, D> ext) {
        assert ext.key == k; 
        assert orderedWeights.contains(ext);
    }
    
    private final void checkForSet(ExtData<K, D> ext) {
        assert !ext.weight.isZero();
        assert mainMap.get(ext.key) == ext;
    }
    
    private final void checkInvariant() {
        if (this.doChecks) {
            int size2 = 0;
            for (ExtData<K, D> ext : orderedWeights) {
                checkEachSet(ext);
                
                size2++;
            }
            
            int size3 = 0;
            for (K key : mainMap.keySet()) {
                checkEachMap(key, mainMap.get(key));
                
                size3++;
            }
            
            assert mainMap.size() == size2;
            assert mainMap.size() == size2;
        }
    }
    
    public DecayingCache(int maxTokens, int retentionTimeSeconds, DiscardListener<K, D> onDiscarded) {
        this.mainMap = new HashMap<>();
        this.orderedWeights = new TreeSet<>();
        this.maxSize = Integer.MAX_VALUE;
        
        this.weightFactory = new MyWeightFactory(maxTokens, retentionTimeSeconds);
        
        this.observer = onDiscarded;
        
        this.changed = false;
        this.dynamicCleanup = true;
    }
    
    @Override
    public void setDynamicCleanup(boolean dc) {
        this.dynamicCleanup = dc;
    }

    @Override
    public void setMaxSize(int maxSize) {
        // The limit applies at once: cleanup evicts the lightest entries down to it, and 0 empties
        // the cache.
        assert maxSize >= 0;
        
        this.maxSize = maxSize;
        this.cleanup();
    }

    @Override
    public int getMaxSize() {
        return this.maxSize;
    }

    @Override
    public void cleanup() {
        synchronized (this.mainMap) {
            this.checkInvariant();
            try {
                // The expiry threshold is derived from the current generation, so align must come
                // first; if no generation step occurred the threshold has not moved and the scan
                // is skipped.
                this.changed |= this.weightFactory.align();
                if (this.changed) {
                    this.cleanupOld();
                }
                
                this.ensureSize();
            } finally {
                this.checkInvariant();
            }
        }
    }

    @Override
    public void clearAll() {
        synchronized (this.mainMap) {
            this.checkInvariant();
            try {
                this.mainMap.clear();
                this.orderedWeights.clear();
                this.weightFactory.reset();
            } finally {
                this.checkInvariant();
            }
        }
    }

    @Override
    public D get(K key) {
        synchronized (this.mainMap) {
            this.checkInvariant();
            try {
                ExtData<K, D> value = this.mainMap.get(key);
                if (value == null) {
                    return null;
                }
                
                // Aligning first makes the token land in the current generation, after the decay
                // already due has been applied to the old value.
                this.changed |= this.weightFactory.align();
                this.incrementWeight(value);
                
                if (this.dynamicCleanup) {
                    this.cleanup();
                }
                
                return value.data;
            } finally {
                this.checkInvariant();
            }
        }
    }

    @Override
    public D putIfAbsent(K key, D data) {
        synchronized (this.mainMap) {
            this.checkInvariant();
            try {
                ExtData<K, D> value = this.mainMap.get(key);
                
                // Aligning before newWeight means a new weight never carries generation 0, which
                // align treats as a clock not yet started.
                this.changed |= this.weightFactory.align();
                
                // An existing entry keeps its data and only gains a token; the passed data is
                // dropped.
                if (value == null) {
                    assert key != null;
                    value = new ExtData<>(key, data, this.weightFactory.newWeight());
                    this.mainMap.put(key, value);
                }
                
                this.incrementWeight(value);
                
                if (this.dynamicCleanup) {
                    this.cleanup();
                }
                
                return value.data;
            } finally {
                this.checkInvariant();
            }
        }
    }

    @Override
    public int size() {
        synchronized (this.mainMap) {
            this.checkInvariant();
            
            int size = this.mainMap.size(); 
            assert this.orderedWeights.size() == size;
            return size;
        }
    }
    
    @Override
    public int getMaxWeight() {
        synchronized (this.mainMap) {
            this.checkInvariant();
            if (this.orderedWeights.isEmpty()) {
                return 0;
            } else {
                ExtData<K, D> elem = this.orderedWeights.last();
                return this.weightFactory.getTokens(elem.weight);
            }
        }
    }
    
    private void incrementWeight(ExtData<K, D> value) {
        // A zero raw value marks an entry just created and not yet in the set; every entry in the
        // set holds at least one TOKEN of raw value.
        if (!value.weight.isZero()) {
            boolean found = this.orderedWeights.remove(value);
            assert found;
        }

        this.weightFactory.addToken(value.weight);
        assert !value.weight.isZero();

        boolean done = this.orderedWeights.add(value);
        assert done;
    }
    
    private void ensureSize() {
        while (this.mainMap.size() > maxSize) {
            ExtData<K, D> elem = this.orderedWeights.pollFirst();
            if (elem != null) {
                this.mainMap.remove(elem.key);
                
                if (this.observer != null) {
                    this.observer.onExcess(elem.key, elem.data);
                }
                
            } else {
                assert false;
                return;
            }
        }
    }
    
    private void cleanupOld() {
        // An entry touched once at generation currGeneration - HALVINGS and never since ties this
        // threshold in weight and generation and sorts before it; every lighter entry falls below
        // it. Because HALVINGS - 1 intervals cover the retention time, such an entry has been idle
        // at least that long when it goes.
        ExtData<K, D> threshold = new ExtData<>(null, null, this.weightFactory.getMaxExpired());
        NavigableSet<ExtData<K, D>> badWeights = this.orderedWeights.headSet(threshold, true);
                
        if (!badWeights.isEmpty()) {
            for (ExtData<K, D> elem : badWeights) {
                this.mainMap.remove(elem.key);
                
                if (this.observer != null) {
                    this.observer.onExpired(elem.key, elem.data);
                }
            }
            
            // headSet is a view backed by orderedWeights, so clear removes the expired entries
            // from the set itself; doing it after the loop avoids changing the set during
            // iteration.
            badWeights.clear();
        }
        
        this.changed = false;
    }

    private void checkEachSet(ExtData ext) {
        this.checkForSet(ext);
    }
    
    private void checkEachMap(Object k, ExtData ext) {
        this.checkForMap((K)k, ext);
    }
    
    /**
     * Equality stays identity-based while ordering follows the weight, so distinct entries never
     * compare equal in the TreeSet; if MyWeightFactory.compare ties, the weights' default toString
     * text decides.
     */
    private static class ExtData<K, D> implements Comparable<ExtData<K, D>> {
        public final K key;
        public final D data;
        public final MyWeightFactory.MyWeight weight;
        
        public ExtData(K key, D data, MyWeightFactory.MyWeight weight) {
            this.key = key;
            this.data = data;
            this.weight = weight;
        }

        @Override
        public int compareTo(ExtData<K, D> other) {
            if (this.weight == other.weight) {
                assert this == other;
                return 0;
            }
            
            int wComp = MyWeightFactory.compare(this.weight, other.weight);
            if (wComp != 0) {
                return wComp;
            }
            
            int oComp = this.weight.toString().compareTo(other.weight.toString());
            
            assert oComp != 0;
            
            return oComp;
        }

        @Override
        public boolean equals(Object other) {
            return super.equals(other);
        }
        
        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
    
    private static class MyWeightFactory {
        /**
         * With maxTokens 100 a token is 21474836 raw, so about 100 undecayed tokens fill an int.
         */
        private final int TOKEN;
        private final int HALVINGS;
        private final long HALVING_INTERVAL;
        
        private int currGeneration;
        private long nextDecayTime;
        
        /**
         * Orders accesses within a generation so that equal weights sort by recency; it resets on
         * each generation step and stays below Integer.MAX_VALUE, which getMaxExpired uses.
         */
        private int lastProg;
        
        private static class MyWeight {
            private int rawValue;
            private int generation;
            private int prog;

            public MyWeight(int generation, int prog) {
                assert generation >= 0;
                
                this.rawValue = 0;
                this.generation = generation;
                this.prog = prog;
            }

            public boolean isZero() {
                return this.rawValue == 0;
            }
        }

        public MyWeightFactory(int maxTokens, int retentionTimeSeconds) {
            this.TOKEN = Integer.MAX_VALUE / maxTokens;
            assert this.TOKEN > 0;
            
            // bits is the bit length of TOKEN, the number of halvings that shift one token to
            // zero: 21474836 has 25 bits, so HALVINGS is 25 for 100 s retention.
            int bits = 0;
            while (this.TOKEN >> bits != 0) 
                bits++;
            
            if (bits <= retentionTimeSeconds * 2) {
                HALVINGS = bits;
            } else {
                HALVINGS = retentionTimeSeconds * 2;
            }
            assert this.HALVINGS > 1;
            
            // Dividing by HALVINGS - 1 and rounding up makes HALVINGS - 1 intervals at least the
            // retention time: 100000 / 24 + 1 = 4167 ms. Retention must be at least one second so
            // HALVINGS exceeds 1.
            this.HALVING_INTERVAL = retentionTimeSeconds * 1000L / (this.HALVINGS - 1) + 1;
            assert this.HALVING_INTERVAL > 0;
            
            this.reset();
        }
        
        public void reset() {
            this.currGeneration = 0;
            this.nextDecayTime = 0;
            this.lastProg = 0;
        }
        
        public MyWeight newWeight() {
            return new MyWeight(this.currGeneration, this.nextProg());
        }
        
        private int getCurrWeight(MyWeight w) {
            // Decay is lazy: each generation elapsed since the last touch halves the stored value
            // by one shift; from 31 generations on the value is zero, as Java masks longer shifts.
            return w.rawValue >> Math.min(this.currGeneration - w.generation, 31);
        }
        
        /**
         * Rounds to the nearest whole token: 32212254 raw with TOKEN 21474836 gives (32212254 +
         * 10737418) / 21474836 = 2.
         */
        private int getTokens(MyWeight w) {
            long realWeight = getCurrWeight(w);
            return (int)((realWeight + this.TOKEN / 2) / this.TOKEN);
        }
        
        private int nextProg() { 
            this.lastProg++;
            if (this.lastProg == Integer.MAX_VALUE) {
                this.lastProg--;
            }
            
            return this.lastProg;
        }

        /**
         * A sum past Integer.MAX_VALUE wraps negative and is clamped, so a heavily used weight
         * saturates.
         */
        public void addToken(MyWeight w) {
            int currWeight = getCurrWeight(w);
            
            w.generation = this.currGeneration;
            w.rawValue = currWeight + this.TOKEN;
            if (w.rawValue < 0) {
                w.rawValue = Integer.MAX_VALUE;
            }
            w.prog = this.nextProg();
        }

        public boolean align() {
            long now = System.currentTimeMillis();
            if (currGeneration == 0) {
                this.currGeneration = this.HALVINGS + 1; // avoid that underflow is reached
                assert this.nextDecayTime == 0;
                this.nextDecayTime = now + this.HALVING_INTERVAL;
                this.lastProg = 0;
                
                return false;
                
            } else if (now >= this.nextDecayTime) {
                // 9000 ms past nextDecayTime with a 4167 ms interval gives 9000 / 4167 + 1 = 3
                // steps, and nextDecayTime moves by 12501 ms, staying on the same grid.
                long decays = (now - this.nextDecayTime) / this.HALVING_INTERVAL + 1;
                
                this.currGeneration += decays;
                assert this.currGeneration > 0;
                this.nextDecayTime += this.HALVING_INTERVAL * decays;
                this.lastProg = 0;
                
                return true;
                
            } else {
                return false;
            }
        }
        
        /**
         * Compares both weights as of the later generation by shifting the older raw value down;
         * the bits shifted out break ties, then generation, then prog. Raw 6 at generation 5
         * against raw 13 at generation 4 gives 6 against 13 >> 1 = 6, and the leftover 1 makes the
         * second weight heavier.
         */
        public static int compare(MyWeight w1, MyWeight w2) {
            if (w1 == w2) {
                return 0;
            }
            
            int v1 = w1.rawValue;
            int v2 = w2.rawValue;
            int r1 = 0;
            int r2 = 0;
            
            // Shifts stop at 31, as Java masks longer ones; a value shifted by 31 is already zero.
            if (w1.generation > w2.generation) {
                v2 >>= Math.min(w1.generation - w2.generation, 31); 
                r2 = w2.rawValue - (v2 << Math.min(w1.generation - w2.generation, 31));
            } else {
                v1 >>= Math.min(w2.generation - w1.generation, 31);
                r1 = w1.rawValue - (v1 << Math.min(w2.generation - w1.generation, 31));
            }
            
            int diff = Integer.compare(v1, v2);
            if (diff != 0) {
                return diff;
            }
            
            diff = Integer.compare(r1, r2);
            if (diff != 0) {
                return diff;
            }
            
            diff = (w1.generation - w2.generation);
            if (diff != 0) {
                return diff;
            }
            
            diff = w1.prog - w2.prog;
            if (diff != 0) {
                return diff;
            }
            
            assert w1.prog == Integer.MAX_VALUE - 1;
            return 0;
        }

        /**
         * The generation lies HALVINGS steps back, at least 1 because of align's starting value,
         * and prog Integer.MAX_VALUE sorts this threshold after every real weight that ties with
         * it.
         */
        public MyWeight getMaxExpired() {
            assert this.currGeneration >= HALVINGS;
            MyWeight w = new MyWeight(this.currGeneration - HALVINGS, Integer.MAX_VALUE);
            w.rawValue = this.TOKEN; // this is compared independently
            return w;
        }
    }
}
