/*
 * Relays the events of one item from whichever proxy provider is current to a server-side
 * listener, while providers may be lost and replaced. All methods are synchronized and share the
 * lifecycle flags and the current proxy. start must come once before close, and onNewProxy and
 * onLostProxy are expected to alternate. The snapshot is ended towards the listener only once.
 * After a proxy is replaced, the new proxy's snapshot is passed on only as real-time updates, and
 * only when a recovery flag is set.
 */
package com.soldanor.adapters.proxy.data;

import com.soldanor.interfaces.data.FailureException;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.SmartDataProvider;
import com.soldanor.interfaces.data.SubscriptionException;

import java.util.Map;

class ItemFlowManager {

    private final String name;
    private final Object  serverSideHandle;
    private final ItemEventListener serverSideListener;
    private final boolean trySnapshotRecovery;
    private final boolean enforceSnapshotRecovery;
    
    /**
     * snapshotted means end-of-snapshot was already sent to the listener; resumed means the
     * current subscription began on a proxy that arrived after start.
     */
    private boolean started;
    private boolean snapshotted;
    private boolean resumed;
    private boolean closed;

    private SmartDataProvider currProxy;
    private Object proxySideHandle;
    
    public ItemFlowManager( String name, Object serverSideHandle, ItemEventListener serverSideListener, boolean trySnapshotRecovery, boolean enforceSnapshotRecovery) {
        this.name = name;
        this.serverSideHandle = serverSideHandle;
        this.serverSideListener = serverSideListener;
        this.trySnapshotRecovery = trySnapshotRecovery;
        this.enforceSnapshotRecovery = enforceSnapshotRecovery;
    }
    
    /**
     * A proxy arriving between start and close is subscribed at once. snapshotted must already
     * hold: either start found no proxy, or the previous proxy's loss ended the snapshot.
     */
    public synchronized void onNewProxy( SmartDataProvider proxy, Object handle) {
        assert currProxy == null;
        currProxy = proxy;
        proxySideHandle = handle;
        
        if ( started && ! closed) {
            assert snapshotted;
            resumed = true;
            subscribeToProxy( name);
        }
    }
    /**
     * Ends a still-open snapshot so the listener is not left waiting. With
     * enforceSnapshotRecovery, the snapshot is also cleared for a later proxy to rebuild.
     */
    public synchronized void onLostProxy() {
        assert currProxy != null;
        currProxy = null;
        if ( started && ! closed) {
            if ( ! snapshotted) {
                serverSideListener.smartEndOfSnapshot(serverSideHandle);
                snapshotted = true;            
            }
            if ( enforceSnapshotRecovery) serverSideListener.smartClearSnapshot(serverSideHandle);
        }
    }
    
    /**
     * With no proxy, the snapshot is declared empty and ended at once. Otherwise it is ended later
     * by onEndOfSnapshot or onLostProxy.
     */
    public synchronized void start() {
        assert ! started && ! snapshotted && ! closed;
        if ( currProxy == null) {
            serverSideListener.smartEndOfSnapshot(serverSideHandle);
            snapshotted = true;
            if ( enforceSnapshotRecovery) serverSideListener.smartClearSnapshot(serverSideHandle);
        }
        else {
            subscribeToProxy( name);
        }
        started = true;
    }
    public synchronized void close(){
        assert started  && ! closed;
        if ( currProxy != null) { 
            if ( ! resumed) unsubscribeToProxy( name);
            else unsubscribeToProxy( name);
        }
        closed = true;
    }
    
    public synchronized void onUpdate( final Map event, final boolean isSnapshot, SmartDataProvider source) {
        // The identity check drops late events from a proxy that was already lost or replaced.
        if ( source != currProxy || closed) return;
        
        // after a resume, snapshot events are forwarded as real-time ones, if at all
        if ( ! isSnapshot || ! resumed) serverSideListener.smartUpdate( serverSideHandle, event, isSnapshot);
        else if ( trySnapshotRecovery) serverSideListener.smartUpdate( serverSideHandle, event, false);
        else if ( enforceSnapshotRecovery) serverSideListener.smartUpdate( serverSideHandle, event, false);
    }

    public synchronized void onEndOfSnapshot( SmartDataProvider source) {
        if ( source != currProxy || closed) return;

        // After a resume the end of snapshot has already been sent, so the proxy's own
        // end-of-snapshot is dropped.
        if ( resumed) assert snapshotted;
        else {
            serverSideListener.smartEndOfSnapshot(serverSideHandle); 
            snapshotted = true;
        }
    }

    public synchronized void onClearSnapshot( SmartDataProvider source) {
        if ( source != currProxy || closed) return;
        
        serverSideListener.smartClearSnapshot( serverSideHandle);
    }
    
    private void subscribeToProxy( String subscrName) {

        try {
            currProxy.subscribe( subscrName, proxySideHandle , true);
        }
        catch (SubscriptionException e) { // should not
            assert false;
        }
        catch (FailureException e) { // should not
            assert false;
        }
    }
    
    private void unsubscribeToProxy( String subscrName) {
        
        try {
            currProxy.unsubscribe( subscrName);
        }
        catch (SubscriptionException e) { // should not
            assert false;
        }
        catch (FailureException e) { // should not
            assert false;
        }
    }
    

}
