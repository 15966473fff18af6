package com.soldanor.adapters.remote.data;

import com.soldanor.interfaces.data.FailureException;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.SmartDataProvider;
import com.soldanor.interfaces.data.SubscriptionException;

import java.util.Map;

/**
 * Per-item bridge that keeps one server-side subscription alive across successive inner proxies.
 * Every public method is synchronized, so proxy swaps and events for the item never interleave.
 */
class ItemFlowManager {
	// -- immutable fields --
	private final String name;
	private final Object serverSideHandle;
	private final ItemEventListener serverSideListener;
	private final boolean trySnapshotRecovery;
	// -- mutable fields --
	private boolean started;
	private boolean snapshotted;
	private boolean resumed;
	private boolean closed;
	private SmartDataProvider currProxy;
	private Object proxySideHandle;
	
	public ItemFlowManager(String name, Object serverSideHandle, ItemEventListener serverSideListener,
			boolean trySnapshotRecovery) {
		this.name = name;
		this.serverSideHandle = serverSideHandle;
		this.serverSideListener = serverSideListener;
		this.trySnapshotRecovery = trySnapshotRecovery;
	}
	/**
	 * Binding a proxy to an item that is started and not closed resubscribes it and enters the
	 * resumed phase. In that phase the snapshot is already over, either really or by a pretended
	 * end-of-snapshot.
	 */
	public synchronized void onNewProxy(SmartDataProvider proxy, Object proxySideHandle) {
		assert currProxy == null;
		currProxy = proxy;
		this.proxySideHandle = proxySideHandle;
		if (started && ! closed) {
			// ... started
			assert snapshotted; // should be already set by onLostProxy
			resumed = true;
			subscribeToProxy(name);
		} else {
			// ... not started or closed
		}
	}
	public synchronized void onLostProxy() {
		assert currProxy != null;
		currProxy = null;
		// If the proxy is lost before the snapshot completes, an end-of-snapshot is pretended so
		// the server side never waits for one. snapshotted then stays true for any later resumed
		// phase.
		if (started && ! closed && ! snapshotted) {
			// give up, and pretend that we got an EOS
			serverSideListener.smartEndOfSnapshot(serverSideHandle);
			snapshotted = true;
		}
	}
	public synchronized void start() {
		assert  (! started && ! snapshotted && ! closed);
		// With no proxy yet, the snapshot is closed at once. A proxy bound later resumes the item
		// through onNewProxy.
		if (currProxy == null) {
			// give up, and pretend that we got an EOS
			serverSideListener.smartEndOfSnapshot(serverSideHandle);
			snapshotted = true;
		} else {
			subscribeToProxy(name);
		}
		started = true;
	}
	public synchronized void close() {
		assert started && ! closed;
		if (currProxy == null) {
			// onLostProxy already called (and eventually requested to pretend of having received EOS)
		} else {
			if (! resumed) {
				// ... reached an EOS; generate an unsubscription
				unsubscribeToProxy(name);
			} else {
				// ... reached an EOS in the resumed phase; generate an unsubscription
				unsubscribeToProxy(name);	
			}
		}
		this.closed = true;
	}
	public synchronized void onUpdate(Map event, boolean isSnapshot, SmartDataProvider source) {
		// Identity check: events from a replaced proxy, or arriving after close, are dropped.
		if (source != this.currProxy || this.closed) {
			return;
		}
		// Resumed-phase snapshot events are forwarded as real-time events (isSnapshot false) only
		// with trySnapshotRecovery. Otherwise they are dropped.
		if (isSnapshot && this.resumed) {
			if (this.trySnapshotRecovery) {
				serverSideListener.smartUpdate(serverSideHandle, event, false);
			}
		} else {
			serverSideListener.smartUpdate(serverSideHandle, event, isSnapshot);	
		}
	}
	public synchronized void onEndOfSnapshot(SmartDataProvider source) {
		if (source != this.currProxy || this.closed) {
			return;
		}
		if (this.resumed) {
			assert this.snapshotted;
			// drop the EOS; it was already sent during the snapshot phase 
		} else {
			// go ahead in this phase
			serverSideListener.smartEndOfSnapshot(serverSideHandle);
			this.snapshotted = true;
		}
	}
	private void subscribeToProxy(String subscrName) {
		try {
			this.currProxy.subscribe(subscrName, this.proxySideHandle, true);
		} catch (SubscriptionException e) {
			assert false;
		} catch (FailureException e) {
			assert false;
		}
	}
	private void unsubscribeToProxy(String subscrName) {
		try {
			this.currProxy.unsubscribe(subscrName);
		} catch (SubscriptionException e) {
			assert false;
		} catch (FailureException e) {
			assert false;
		}
	}
}
