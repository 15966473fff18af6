package com.soldanor.adapters.proxy.cache;

import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cache whose entry weights decay over time: each access adds one token, and entries are evicted
 * when their weight decays below a threshold or when the map grows past maxSize, lightest first.
 */
public class NonBlockingDecayingCache<K, D> implements Cache<K, D> {
    
    private static class MyWeightFactory {
        
        private static class MyWeight {
            private final int rawValue;
            private final int generation;  // factory generation at the time the weight was computed
            private final int prog; // progressive number to break ties between equal weights
            
            public MyWeight( int generation, int rawValue, int prog) {
                assert generation >= 0;
                this.rawValue = rawValue;
                this.generation = generation;
                this.prog = prog;
            }
        }
        
        /**
         * Immutable apart from lastProg; align replaces the whole State through compareAndSet, so
         * prog numbering restarts at each generation.
         */
        private static class State {
            public final int currGeneration;
            public final long nextDecayTime;
            
            private final AtomicLong lastProg; // progressive number to distinguish weights created in the same generation
            
            public State( int currGeneration, long nextDecayTime) {
                this.currGeneration = currGeneration;
                this.nextDecayTime = nextDecayTime;
                lastProg = new AtomicLong(0); 
            }
            
            public int nextProg() {
                long prog = lastProg.incrementAndGet();
                // Saturates below Integer.MAX_VALUE, which stays reserved for the threshold built
                // by getMaxExpired, so that threshold ranks above every real weight of equal value
                // and generation.
                return prog < Integer.MAX_VALUE ? (int) prog : Integer.MAX_VALUE-1;
            }
        }
        private final int TOKEN; // number of units that compose a single token
        private final int HALVINGS;
        private final long HALVING_INTERVAL;
        
        private final AtomicReference<State> state;


        /**
         * Requires maxTokens >= 1 (0 divides by zero) and retentionTimeSeconds >= 1 with TOKEN >=
         * 2, so HALVINGS > 1 and the division below is defined. E.g. maxTokens 1000 and 60 s give
         * TOKEN 2147483, HALVINGS 22 and HALVING_INTERVAL 1 + 60000/21 = 2858 ms.
         */
        public MyWeightFactory(int maxTokens, int retentionTimeSeconds) {
            // a single token should vanish after the retention time; the number of halvings is the number
            // of bits of a token, limited to 2*retentionTimeSeconds
            TOKEN =  Integer.MAX_VALUE / maxTokens; // integer division
            assert TOKEN>0;
            int h = 0;
            while ( (TOKEN>>h) != 0) h ++;
            if ( h <= retentionTimeSeconds*2) {  // with max 2 halvings per second
                HALVINGS  = h;
            }
            else {
                HALVINGS = retentionTimeSeconds*2;
            }
            assert HALVINGS>1;
            HALVING_INTERVAL = 1 + retentionTimeSeconds*1000L/(HALVINGS-1);
            assert HALVING_INTERVAL> 0;  // halvings<=2xretentionTime->HALVING_INTERVAL>500
            state = new AtomicReference<>( new State(0, 0));
        }
        
        public MyWeight newToken() {
            State currState = state.get();
            return new MyWeight(  currState.currGeneration, TOKEN, currState.nextProg());
        }
        private int getCurrWeight( MyWeight w) {
            State currState = state.get();
            // Each generation step halves the weight; e.g. raw 1000 created 3 generations ago
            // counts 125 now. From 31 generations on it counts zero, as Java masks longer shifts.
            return w.rawValue >> Math.min(currState.currGeneration - w.generation, 31);
        }
        private int getTokens( MyWeight w) {
            long realWeight = getCurrWeight( w);
            // E.g. with TOKEN 1000, a current weight of 1500 gives 2 tokens and 1499 gives 1.
            return (int) ((realWeight+TOKEN/2)/TOKEN); // simple rounding
        }
        
        public MyWeight addToken( MyWeight w) {
            int rawValue = getCurrWeight(w) + TOKEN;
            // An int sum past Integer.MAX_VALUE wraps negative; it is clamped instead.
            if ( rawValue < 0) rawValue =Integer.MAX_VALUE; // saturation
            State currState = state.get();
            return new MyWeight( currState.currGeneration, rawValue, currState.nextProg());
        }
        
        public boolean align() {
            long now = System.currentTimeMillis();
            State currState = state.get();
            if ( now >= currState.nextDecayTime) {
                int newGeneration ;
                long newNextDecay ;
                boolean changed ;
                // First call: jumps straight to generation HALVINGS+1 so that getMaxExpired never
                // goes below generation 0, and reports no change because no weight can have
                // decayed yet.
                if ( currState.nextDecayTime == 0) {
                    assert currState.currGeneration == 0;
                    newGeneration = HALVINGS + 1;
                    newNextDecay  = now + HALVING_INTERVAL;
                    changed = false;
                }
                else {
                    // Counts every interval boundary passed, so a late call catches up in one
                    // step: 1.5 intervals past nextDecayTime gives 2 decays, and nextDecayTime
                    // moves 2 intervals forward.
                    long decays = (now - currState.nextDecayTime)/HALVING_INTERVAL + 1;
                    newGeneration = (int) (currState.currGeneration + decays);
                    assert newGeneration > 0;
                    newNextDecay  =   currState.nextDecayTime + HALVING_INTERVAL*decays;
                    changed = true;
                }
                State newState = new State( newGeneration, newNextDecay);
                assert newState.currGeneration > currState.currGeneration;
                // The thread that wins the swap is the one that reports the change, so the flag is
                // raised once per advance.
                if ( ! state.compareAndSet(currState, newState)) return false; // another thread has done the alignment
                return changed;
            }
            return false;
        }
        
        public static int compare( MyWeight w1, MyWeight w2) {
            if ( w1 == w2) return 0; // shortcut
            int v1 = w1.rawValue;
            int v2 = w2.rawValue;
            int r1 = 0;
            int r2 = 0;
            
            // Aligns both weights to the newer generation by shifting the older one; the bits
            // shifted out break ties, so an older weight is not taken as equal to a newer one that
            // merely rounds the same. Shifts stop at 31, as Java masks longer ones.
            if ( w1.generation > w2.generation) {
                v2 = v2 >> Math.min(w1.generation-w2.generation, 31);
                r2 = w2.rawValue - ( v2 << Math.min(w1.generation-w2.generation, 31)); // remainder lost by the shift
            }
            else {
                v1 = v1 >> Math.min(w2.generation-w1.generation, 31);
                r1 = w1.rawValue - ( v1 << Math.min(w2.generation-w1.generation, 31)); // remainder lost by the shift
            }
            int diff;
            diff = Integer.compare(v1,v2);
            if ( diff != 0) return diff;
            diff = Integer.compare( r1, r2);
            if ( diff != 0) return diff;
            
            // Past this point a newer generation ranks higher, then a later prog within the same
            // generation.
            diff = w1.generation - w2.generation;
            if ( diff != 0)  return diff;
            diff = w1.prog - w2.prog;
            if (diff != 0) return diff;
            // Equal progs are only possible when both are saturated.
            assert w1.prog == Integer.MAX_VALUE-1;
            return 0;
        }
        
        // returns a weight that is greater than the weights of expired items; if w < r, then w is expired
        public MyWeight getMaxExpired() {
            State currState = state.get();
            assert currState.currGeneration >= HALVINGS;
            return new MyWeight( currState.currGeneration - HALVINGS, TOKEN, Integer.MAX_VALUE);
        }
    }
    
    /**
     * Entry of orderedWeights. Setting key to null retires the instance; only the thread that
     * nulls it via compareAndSet may replace it or evict its key.
     */
    private static class KeyInfo<K> implements Comparable<KeyInfo<K>> {
        public final AtomicReference<K> key;
        public final MyWeightFactory.MyWeight weight;
        public KeyInfo( K key   , MyWeightFactory.MyWeight weight) {
            this.key = new AtomicReference<K> ( key);
            this.weight = weight;
        }
        @Override
        public int compareTo(KeyInfo<K> other) {
            if( weight == other.weight) {
                assert this == other;
                return 0;
            }
            
            int wComp = MyWeightFactory.compare(this.weight, other.weight);
            if (wComp != 0) return wComp;
            
            // Last resort when two weights compare equal, which needs both progs saturated; relies
            // on the default toString of MyWeight.
            int oComp = weight.toString().compareTo(other.weight.toString());
            assert oComp != 0;
            return oComp;
        }
        // identity semantics, as in Object
        @Override
        public boolean equals(Object other) {
            return  super.equals(other);
        }
        // identity semantics, as in Object
        @Override
        public int hashCode() {
            return  super.hashCode();
        }
    }
    /**
     * keyInfo starts as a KeyInfo with null weight; the first incrementWeight swaps in a weighted
     * one and inserts it into orderedWeights.
     */
    private static class ExtData<K,D> {
        public final D data;
        public final AtomicReference<KeyInfo<K>> keyInfo;
        public ExtData( D data, KeyInfo<K> info) {
            this.data = data;
            keyInfo = new AtomicReference<>(info);
        }
    }
    
    private final Map<K, ExtData<K, D>> mainMap;
    private final NavigableSet<KeyInfo<K>> orderedWeights;
    private final MyWeightFactory weightFactory;
    private volatile int maxSize;
    /**
     * Set when an eviction pass is due; the thread that resets it via compareAndSet does the pass.
     */
    private final AtomicBoolean sizeChanged;
    private final AtomicBoolean weightsChanged;
    private volatile boolean dynamicCleanup;
    private final DiscardListener<K,D> observer;
    
    public NonBlockingDecayingCache( int maxTokens, int retentionTimeSeconds, DiscardListener<K,D> onDiscarded) {
        mainMap = new ConcurrentHashMap<>();
        orderedWeights = new ConcurrentSkipListSet<>();
        maxSize = Integer.MAX_VALUE;
        weightFactory =  new MyWeightFactory( maxTokens, retentionTimeSeconds);
        observer = onDiscarded;
        weightsChanged = new AtomicBoolean(false);
        sizeChanged = new AtomicBoolean(false);
        dynamicCleanup = true;
    }

    @Override
    public void setDynamicCleanup( boolean dc) {
        dynamicCleanup = dc;
    }
    
    /**
     * Sets the maximum number of data items that can be cached.
     * 
     */
    @Override
    public void setMaxSize( int maxSize) {
        assert maxSize >= 0;
        this.maxSize = maxSize; // this is used by both cleanup() and ensureSize()
        // Entries are evicted for size only if the population exceeds the new maximum by more than
        // 10%.
        cleanup();
    }
    
    /**
     * Returns the maximum number of data items that can be cached.
     * 
     * @return the current maximum number
     */
    @Override
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Attempts to free up cache entries that have expired or that exceed the maximum size.
     * 
     * <p>The check on the size is done only when the size exceeds the maximum by more than 10%.
     * 
     * @see #setMaxSize(int)
     */
    @Override
    public void cleanup() {
        if ( weightFactory.align()) weightsChanged.set( true);
        
        // it can happen that the condition below will be seen false just after the population of mainMap has been incremented (if many threads are raising the count at once); 
        // that's considered ok for the sake of efficiency; the change will be detected at the next call of cleanup()
        long maxSize = this.maxSize;
        if ( mainMap.size() > maxSize + maxSize/10) sizeChanged.set( true);
        
        cleanupOld();
        ensureSize();
    }

    @Override
    public void clearAll() {
        // Locked so the eviction loops in ensureSize and cleanupOld do not run against a
        // half-cleared state.
        synchronized ( orderedWeights) {
            mainMap.clear();
            orderedWeights.clear();
        }
    }

    
    /**
     * Retrieves cache data based on the supplied key or returns <tt>null</tt>.
     * 
     */
    @Override
    public D get(K key) {
        ExtData<K,D> value;
        boolean success;
        do {
            value = mainMap.get(key);
            if (value == null) return null;
            // Aligning first makes the new weight carry the current generation.
            if ( weightFactory.align()) weightsChanged.set( true);
            // False means a concurrent increment or eviction held this entry; the map is read
            // again, since the key may be gone by now, and then null is returned.
            success = incrementWeight( value);
        }
        while (! success);
        
        if ( dynamicCleanup) cleanup();
        return value.data;
    }

    /**
     * Adds cache data on the basis of the supplied key if that key is not already associated with data.
     * In case the supplied key was already associated with data, this remains unchanged and its old value is returned.  
     */
    @Override
    public D putIfAbsent( final K key, D data) {
        if ( weightFactory.align()) weightsChanged.set( true);
        ExtData<K,D> value;
        boolean success;
        do {
            // A new entry gets no weight here; the incrementWeight call below gives it its first
            // token, so both new and existing keys gain one token.
            value = mainMap.computeIfAbsent( key, (k) -> new ExtData<K,D>( data, new KeyInfo<K>( k, null)));
            success = incrementWeight( value);
        }
        while (! success);
        
        if ( dynamicCleanup) cleanup();
        return value.data;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return mainMap.size();
    }

    
    /**
     * {@inheritDoc}
     * 
     * The returned value is the number of tokens of the heaviest entry. 
     * 
     */
    @Override
    public int getMaxWeight() {
        // Holding the lock keeps out the threshold that cleanupOld inserts while it runs, which
        // could otherwise be read as the last element.
        synchronized ( orderedWeights) {
            try {
                KeyInfo<K> elem = orderedWeights.last();
                return weightFactory.getTokens( elem.weight);
            } catch (NoSuchElementException e) {
                return 0;
            }
        }
    }

    /***** internal implementation *****/
    
    // returns false if a concurrent call has changed the KeyInfo of this ExtData;
    // in that case the caller should retry
    private boolean incrementWeight( ExtData<K,D> value) {
        
        // Clearing the key of the old KeyInfo marks it as no longer valid; whoever fails
        // to clear it knows that a concurrent thread is replacing it.
        
        KeyInfo<K> oldInfo = value.keyInfo.get();
        assert oldInfo != null;
        K currKey = oldInfo.key.get();  // a concurrent thread can change this.
        if ( oldInfo.weight == null) {
            assert currKey != null;
            KeyInfo<K> newInfo = new KeyInfo<>( currKey, weightFactory.newToken());
            // Only the thread whose swap succeeds adds the entry to orderedWeights; the loser
            // retries and then takes the other branch.
            boolean set = value.keyInfo.compareAndSet( oldInfo, newInfo);
            if ( ! set) return false;
            boolean done = orderedWeights.add( newInfo);
            assert done;
        }
        else {
            
            // Key already cleared: another thread is replacing or evicting this KeyInfo.
            if ( currKey == null) return false;
            
            boolean reset = oldInfo.key.compareAndSet( currKey, null); // first atomic statement
            if ( ! reset) { // failure: some other thread has atomically changed the state
                assert oldInfo.key.get() == null;
                return false;
            }
            KeyInfo<K> newInfo = new KeyInfo<>( currKey, weightFactory.addToken( oldInfo.weight)); // <- second statement 
            assert value.keyInfo.get() == oldInfo; // cannot be replaced by others, as they failed to clear the key
            value.keyInfo.set( newInfo); // <- atomic
            // Adding the new KeyInfo before removing the old one narrows the window in which the
            // key has no entry in orderedWeights.
            boolean done = orderedWeights.add( newInfo);// <-- third statement
            assert done;
            orderedWeights.remove( oldInfo); // <-- forth statement
        }
        
        return true;
    }

    private void ensureSize() {
        // Runs only after cleanup flagged an excess over maxSize plus 10%, but then trims down to
        // maxSize itself.
        if ( ! sizeChanged.get()) return; 
        if ( ! sizeChanged.compareAndSet( true, false)) return; // someone else did already the inspection
        
        synchronized (orderedWeights) {
            // Polls the lightest first; a polled KeyInfo whose key was already cleared frees
            // nothing, so the loop keeps polling.
            while ( mainMap.size() > maxSize) {
                KeyInfo<K> lower =  orderedWeights.pollFirst();
                if ( lower == null) return; // set is empty
                onRemove( lower, false);
            }
        }
    }
    
    private void cleanupOld( ) {
        if ( ! weightsChanged.get()) return;  //not moved yet
        if ( ! weightsChanged.compareAndSet( true, false)) return;  //someone else did already the inspection
        if ( orderedWeights.isEmpty()) return; //actually a sub-case of the successive 
        // check if the first element has expired
        KeyInfo<K> threshold = new KeyInfo<>( null, weightFactory.getMaxExpired()); // x < threshold ==> expired(x)
        try {
            // Cheap check without the lock: if the lightest entry is not below the threshold,
            // nothing has expired.
            if ( orderedWeights.first().compareTo( threshold) >= 0 ) return;
        }
        catch ( NoSuchElementException e) { // the set was emptied concurrently
            return;
        }
        
        synchronized ( orderedWeights) {
            // Polling stops at the threshold, which leaves the set along with the expired entries.
            orderedWeights.add( threshold); // marks where the expired elements end
            
            KeyInfo<K> lower =  orderedWeights.pollFirst(); // remove first
            // Weights created meanwhile carry a generation at least as recent and a value of one
            // token or more, so they sort above the threshold.
            while ( lower != threshold) {
                assert lower != null;
                onRemove( lower, true);
                lower =  orderedWeights.pollFirst(); // remove next 
            }
        }
    }
    
    private void onRemove( KeyInfo<K> elem, boolean forExpiry) {
        K key = elem.key.get();
        // A null key means another thread already retired this KeyInfo; the key then lives on in
        // its replacement, so nothing is evicted.
        if ( key != null) {
            // must discard the key
            boolean reset = elem.key.compareAndSet( key, null);
            if ( ! reset) {
                // another thread has cleared it in the meantime
                assert elem.key.get() == null;
            }
            else {
                // Only the thread that cleared the key removes the map entry and notifies, so each
                // discard is reported once. A KeyInfo left behind by a concurrent clearAll is no
                // longer the one of the key's entry, if any, so it evicts nothing.
                ExtData<K, D> removed = mainMap.get( key);
                if ( removed != null && removed.keyInfo.get() == elem && mainMap.remove( key, removed) && observer != null) {
                    if ( forExpiry) observer.onExpired( key, removed.data);
                    else observer.onExcess( key, removed.data);
                }
            }
        } 
    }

}
