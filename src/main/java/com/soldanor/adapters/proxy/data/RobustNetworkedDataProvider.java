package com.soldanor.adapters.proxy.data;

import com.soldanor.adapters.proxy.RemotingException;
import com.soldanor.adapters.proxy.request_reply.ExceptionListener;
import com.soldanor.adapters.proxy.request_reply.Quittable;
import com.soldanor.interfaces.data.DataProviderException;
import com.soldanor.interfaces.data.FailureException;
import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.OldItemEvent;
import com.soldanor.interfaces.data.SmartDataProvider;
import com.soldanor.interfaces.data.SubscriptionException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link com.soldanor.interfaces.data.SmartDataProvider} component 
 * that may survive a disconnection of the underlying streaming medium.
 * The parameters passed to the {@link #init(Map, File)} method of this class are forwarded,
 * besides being used locally by this adapter, to an Inner Proxy Data Adapter,
 * which is a {@link NetworkedDataProvider} that is reloaded upon each disconnection.
 * The following parameters are used locally:
 * <ul>
 * <li><b>events_recovery</b>: if set to "use_snapshot", upon a reconnection the snapshot events
 *          received from the new Inner Proxy Data Adapter are forwarded as real-time events;
 *          if set to "enforce_snapshot", the same is done and, upon each disconnection, the
 *          snapshot of every subscribed item is cleared; otherwise they are dropped.</li>
 * <li><b>connection_recovery_timeout_millis</b>: if specified, a failed initialization of the
 *          Inner Proxy Data Adapter is retried after this interval; otherwise no retry is attempted.</li>
 * </ul>
 */
public class RobustNetworkedDataProvider implements SmartDataProvider {
	// -- mutable fields --
	private HashMap delegates = new HashMap();
	/**
	 * Null while no inner proxy is connected. It is set and cleared only under this lock, together
	 * with notifying every delegate.
	 */
	private RecoverableNDP undProxy;
	// -- configuration fields --
	private volatile ItemEventListener serverSideListener;
	private volatile Map initialParams;
	private volatile File initialConfigDir;
	private volatile boolean trySnapshotRecovery = false;
	private volatile boolean enforceSnapshotRecovery = false;
	/**
	 * -1 means no retry; 0 retries immediately.
	 */
	private volatile long retryTimeoutMillis = -1;
	
	static Logger _log = LoggerFactory.getLogger(RobustNetworkedDataProvider.class);

	public void init(Map params, File configDir) throws DataProviderException {
		// just save everything; connect later 
		this.initialParams = params;
		this.initialConfigDir = configDir;
		String recovery = (String) params.get("events_recovery");
		if (recovery != null && recovery.length() > 0) {
			trySnapshotRecovery = recovery.equalsIgnoreCase("use_snapshot");
			enforceSnapshotRecovery = recovery.equalsIgnoreCase("enforce_snapshot");
		}
		String timeout = (String) params.get("connection_recovery_timeout_millis");
		if (timeout != null && timeout.length() > 0) {
			// A non-numeric value makes init throw NumberFormatException.
			retryTimeoutMillis = new Long(timeout);
		}
		// Loading runs on its own thread, so init returns at once. Items subscribed before the
		// proxy is ready get a pretended end-of-snapshot and are resumed when it arrives.
		new Thread("Proxy Data Adapter Loader") {
			@Override
			public void run() {
				connect(false);  
			}
		}.start();
	}

	public void setListener(ItemEventListener listener) {
		this.serverSideListener = listener;
	}

	/**
	 * Builds a fresh inner proxy each attempt. Retries only DataProviderException, and only when a
	 * retry timeout is configured.
	 */
	private void connect(boolean forRecovery) {
		RecoverableNDP p;
		// repeat indefinitely;
		// exit on success, or print a message and exit on an unrecognized failure,
		// or sleep and continue for a "connection-related" failure (if so configured). 
		while (true) {
			if (forRecovery) {
				_log.info("Reloading inner Proxy Data Adapter for recovery");
			} else {
				_log.info("Loading inner Proxy Data Adapter");
			}
			p = new RecoverableNDP();
			try {
				p.init(initialParams, initialConfigDir);
				_log.info("Inner Proxy Data Adapter loaded");
				break; // exit from the while
			} catch (DataProviderException e) {
				// may be a connection problem
				_log.error("Exception from the inner Proxy Data Adapter: " + e);
				// An interrupted sleep leaves the retry loop and falls through to giving up.
				if (retryTimeoutMillis >= 0) {
					_log.error("Inner Proxy Data Adapter initialization failure; retrying in " + retryTimeoutMillis + "ms");
					try {
						Thread.sleep(retryTimeoutMillis);
						continue; // loop again
					} catch (InterruptedException ie) {
					}
				}
			} catch (Throwable t) {
				_log.error("Unexpected exception from the inner Proxy Data Adapter: " + t);
			}
			_log.error("Inner Proxy Data Adapter initialization failure; no Inner Proxy will be used");
			return; // can exit now
		}
		// The listener is set before the proxy is published to the delegates, so events from their
		// resubscriptions can be routed back.
		p.setListener();
		// no exception should be thrown by now !!!
		synchronized (this) {
			assert this.undProxy == null;
			this.undProxy = p;
			// activate all delegate, if any
			Iterator iter = this.delegates.values().iterator();
			while (iter.hasNext()) {
				ItemFlowManager d = (ItemFlowManager) iter.next();
				// The delegate itself is the proxy-side handle, which lets ProxyListener cast it
				// back.
				d.onNewProxy(this.undProxy, d);
			}
		}
	}
	
	public boolean isSnapshotAvailable(String itemName) throws SubscriptionException {
		// just return true
		return true;
	}

	public void subscribe(String itemName, Object serverSideHandle, boolean needsIterator)
			throws SubscriptionException, FailureException {
		// each subscription has a delegate
		ItemFlowManager d = new ItemFlowManager(itemName, serverSideHandle, this.serverSideListener, this.trySnapshotRecovery, this.enforceSnapshotRecovery);
		synchronized (this) {
			// One delegate per item name; an item must be unsubscribed before being subscribed
			// again.
			assert this.delegates.get(itemName) == null;
			this.delegates.put(itemName, d);
			// if a Proxy is already present, pass it to the delegate
			if (this.undProxy != null) {
				// The proxy is bound before start, so start subscribes through it instead of
				// pretending an end-of-snapshot.
				d.onNewProxy(this.undProxy, d);
			}
		}
		// start the delegate in any case 
		d.start();
	}
	
	public void subscribe(String itemName, boolean needsIterator)
			throws SubscriptionException, FailureException {
		assert false;
	}

	public void unsubscribe(String itemName) throws SubscriptionException, FailureException {
		ItemFlowManager d;
		synchronized (this) {
			d = (ItemFlowManager) this.delegates.remove(itemName);
			assert d != null;
		}
		// Closed outside this lock; the delegate's own lock serializes it with proxy events.
		d.close();
	}
	
	/**
	 * Execute in corrispondence of a failure due to disconnection.
	 */
	private void onDisconnect() {
		// suspend all the delegates, and reset the proxy
		synchronized (this) {
			// Delegates learn of the loss before undProxy is cleared, so pending snapshots get
			// their pretended end-of-snapshot first.
			assert this.undProxy != null;
			Iterator iter = this.delegates.values().iterator();
			while (iter.hasNext()) {
				ItemFlowManager d = (ItemFlowManager) iter.next();
				d.onLostProxy();
			}
			this.undProxy = null;
		}
		// start loading again
		new Thread("Proxy Data Adapter Loader") {
			@Override
			public void run() {
				connect(true);  
			}
		}.start();
	}
	
	/**
	 * Inner proxy used for a single connection. After its first failure it is marked closed:
	 * subscribe and unsubscribe become no-ops, and a reload replaces it.
	 */
	private class RecoverableNDP extends NetworkedDataProvider {
		/**
		 * Receives events generated by the inner Proxy.
		 * Forwards everything to the associated delegate for further elaboration.
		 */
		private class ProxyListener implements ItemEventListener { // Proxy side
			public void update(String itemName, ItemEvent event, boolean isSnapshot) {
				assert false;
			}
			public void update(String itemName, OldItemEvent event, boolean isSnapshot) {
				assert false;
			}
			public void update(String itemName, Map event, boolean isSnapshot) {
				assert false;
			}
			public void update(String itemName, IndexedItemEvent event, boolean isSnapshot) {
				assert false;
			}
			public void smartUpdate(Object proxySideHandle, ItemEvent event, boolean isSnapshot) {
				assert false;
			}
			public void smartUpdate(Object proxySideHandle, OldItemEvent event,	boolean isSnapshot) {
				assert false;
			}
			/**
			 * Passing this instance as the source lets the delegate ignore events from a proxy it
			 * no longer uses.
			 */
			public void smartUpdate(Object proxySideHandle, Map event, boolean isSnapshot) {
				// recover the delegate, and pass to it
				ItemFlowManager d = (ItemFlowManager) proxySideHandle;
				d.onUpdate(event, isSnapshot, RecoverableNDP.this);
			}
			public void smartUpdate(Object proxySideHandle, IndexedItemEvent event,	boolean isSnapshot) {
				assert false;
			}
			public void endOfSnapshot(String itemName) {
				assert false;
			}
			public void smartEndOfSnapshot(Object proxySideHandle) {
				// recover the delegate, and pass to it
				ItemFlowManager d = (ItemFlowManager) proxySideHandle;
				d.onEndOfSnapshot(RecoverableNDP.this);
			}
			public void smartClearSnapshot(Object proxySideHandle) {
				// recover the delegate, and pass to it
				ItemFlowManager d = (ItemFlowManager) proxySideHandle;
				d.onClearSnapshot(RecoverableNDP.this);
			}
			/**
			 * Any failure reported by the inner proxy is treated as a disconnection.
			 */
			public void failure(Throwable t) {
				// notify disconnection
				onInnerException(t);
			}
		}
		
		// -- mutable fields --
		private boolean closed = false;

		
		public void setListener() {
			// pass a new ProxyListener
			super.setListener(new ProxyListener());
		}
		@Override
		public void subscribe(String itemName, Object handle, boolean needsIterator) throws SubscriptionException, FailureException {
			// the current Proxy will be associated with the delegate
			synchronized (this) {
				if (this.closed) {
					// skip
					return;
				}
			}
			try {
				super.subscribe(itemName, handle, needsIterator);
			} catch (FailureException e) {
				// Only FailureException is turned into a disconnection; SubscriptionException
				// still propagates to the caller.
				onInnerException(e);
			}
		}
		
		@Override
		public void unsubscribe(String itemName) throws SubscriptionException, FailureException {
			// as before
			synchronized (this) {
				if (this.closed) {
					// skip
					return;
				}
			}
			try {
				super.unsubscribe(itemName);
			} catch (FailureException e) {
				onInnerException(e);
			}
		}
		
		@Override
		protected ExceptionListener createExceptionListener() {
			// notify a disconnection
			return new ExceptionListener() {
				public void onException(Quittable source, String publicReason, RemotingException t) {
					source.quit(publicReason);
					// No dedup here; onInnerException lets only the first failure through.
					// A connection not (yet) committed concerns no one else.
					if (isGlobal()) {
						onInnerException(t);
					}
				}
			};
		}
		
		private void onInnerException(Throwable t) {
			// One first exception will shut everything down; following ones will be silently ignored
			synchronized (this) {
				if (this.closed) {
					return;
				}
				this.closed = true;
			}
			// Stop and reload happen outside the lock. The closed flag guarantees this instance
			// triggers onDisconnect at most once; before it is loaded (its listener set), its init
			// fails instead and is retried.
			stopStreams("failure");
			_log.error("Got fatal error from the inner Proxy Data Adapter", t);
			if (_listener != null) {
				RobustNetworkedDataProvider.this.onDisconnect();
			}
		}
	}
}
