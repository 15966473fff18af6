/*
 * Bridges the Kernel's SmartDataProvider calls to a remote server over text messages built and
 * parsed by DataProviderProtocol. subscribe and unsubscribe record item-to-request-id and
 * id-to-handle pairs under one lock, then send requests whose replies are checked asynchronously.
 * Incoming notifications are split at the first '|' into a method name and a body, matched back to
 * a handle by request id, and forwarded to the ItemEventListener. init must run first to configure
 * the base and the protocol; notifications reach onNotifyReceived only once a NotifyHandler is
 * enabled, and update notifications are dropped while the listener is null. Asynchronous failures
 * on a committed connection stop the streams and are reported to the listener.
 */
package com.soldanor.adapters.proxy.data;

import com.soldanor.adapters.proxy.BaseRemoteProvider;
import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.RemotingException;
import com.soldanor.adapters.proxy.request_reply.AuthenticatingNotifyListener;
import com.soldanor.adapters.proxy.request_reply.ExceptionListener;
import com.soldanor.adapters.proxy.request_reply.Quittable;
import com.soldanor.adapters.proxy.request_reply.ReplyListener;
import com.soldanor.interfaces.data.DataProviderException;
import com.soldanor.interfaces.data.FailureException;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.SmartDataProvider;
import com.soldanor.interfaces.data.SubscriptionException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.MarkerFactory;

/**
 * Abstract, partial implementation of a {@link com.soldanor.interfaces.data.SmartDataProvider} component
 * that forwards the calls from the Soldanor Kernel to a Remote Server and receives the responses
 * from the Remote Server to send to the Kernel.
 * Proper subclasses will implement the initialization of the streams. 
 */
public abstract class RemoteDataProvider extends BaseRemoteProvider implements SmartDataProvider {
	
	/**
	 * Volatile because setListener writes it on one thread while notification and exception
	 * callbacks read it on others; until it is set, incoming notifications are logged and dropped.
	 */
	protected volatile ItemEventListener _listener;
	
	private DataProviderProtocol dataProviderProtocol = new DataProviderProtocol();

	/**
	 * An item maps only to its latest request id, and only ids still in subscriptionIds resolve to
	 * a handle, so an id dropped by unsubscribe or by a resubscribe makes its late notifications
	 * vanish.
	 */
	private Map subscribedItems = new HashMap(); // itemName -> reqID
	private Map subscriptionIds = new HashMap(); // reqID    -> handle
	/**
	 * Lock object for both maps, taken by subscribe, unsubscribe and findHandle so the two maps
	 * change together.
	 */
	private Object state = new Object();

	protected RemoteDataProvider(String loggerSuffix) {
		super(loggerSuffix);
	}
	
	// added support for load test
	private boolean testSupport = false;
	/**
	 * Reference instants read by reflection in init when LATENCY_TEST is on; getTimeMillis anchors
	 * System.nanoTime deltas to startMillis.
	 */
	private long startMillis;
	private long startNano;
	private static final byte INIT_TIME = 'y';
	private static final String FIELD_4_ADAPTER_TIMESTAMP = "field2";
	private static final byte[] HEX_DIGITS = {
		'0', '1', '2', '3' ,'4' ,'5', '6', '7', '8', '9',
		'a', 'b', 'c', 'd' ,'e' ,'f'                     
	};
	/**
	 * Encodes time as the marker byte followed by twelve lowercase hex digits, least significant
	 * digit first; digits above the twelfth are dropped. For time 255 the result is 'y','f','f'
	 * then ten '0' bytes.
	 */
	private static final byte[] toByteArray (byte init_time, long time) {
		byte[] timeByteArray = new byte[13];
		timeByteArray[0] = init_time;
		long currentValue = 0;
		for (int i = 1; i < 13; i++) {
			currentValue = time % 16;
			timeByteArray[i] = HEX_DIGITS[(int)currentValue];
			time /= 16;
		}
		return timeByteArray;
	}
	private final long getTimeMillis() {
		long currNano   = System.nanoTime();
	    // Example: startMillis 1000, startNano 5000000 and currNano 17000000 give 12000000 /
	    // 1000000 + 1000 = 1012; integer division truncates sub-millisecond parts.
	    return (currNano - startNano) / 1000000 + startMillis;
	}
	
	public void onNotifyReceived(String notify) throws ProtocolException {
		if (_listener == null) {
			_log.error("Can't notify due to null listener: '" + notify + "'");
			return;
		}
		int sep = notify.indexOf('|');
		// A sep below 1 covers both a missing '|' (-1) and an empty method name (0); such messages
		// are only logged.
		if (sep < 1) {
			_log.warn("Received Remote Server message: " + notify);
			return;
		}
		String method = notify.substring(0,sep);
		if (method.equals(DataProviderProtocol.METHOD_UPDATE_BY_EVENT)) {
			DataProviderProtocol.UpdateByEventData data = dataProviderProtocol.readUpdateByEvent(notify.substring(sep+1));
			if (testSupport) {
				_log.warn("Support for load test only with Map encoding");
			}
			// The lookup goes by reqID; a null handle means the request is not a current
			// subscription, and the event is dropped.
			Object handle = findHandle(data.itemName,data.reqID);
			if (handle != null) {
				_listener.smartUpdate(handle,data.event,data.isSnapshot);
			}
		} else if (method.equals(DataProviderProtocol.METHOD_UPDATE_BY_MAP)) {
			DataProviderProtocol.UpdateByMapData data = dataProviderProtocol.readUpdateByMap(notify.substring(sep+1));
			if (testSupport) {
				// The timestamp is added under FIELD_4_ADAPTER_TIMESTAMP before forwarding,
				// replacing any value the remote sent for that key.
				byte[] time = toByteArray(INIT_TIME, getTimeMillis());
				data.event.put(FIELD_4_ADAPTER_TIMESTAMP, time);
			}
			Object handle = findHandle(data.itemName,data.reqID);
			if (handle != null) {
				_listener.smartUpdate(handle,data.event,data.isSnapshot);
			}
		} else if (method.equals(DataProviderProtocol.METHOD_UPDATE_BY_INDEXED_EVENT)) {
			DataProviderProtocol.UpdateByIndexedEventData data = dataProviderProtocol.readUpdateByIndexedEvent(notify.substring(sep+1));
			if (testSupport) {
				_log.warn("Support for load test only with Map encoding");
			}
			Object handle = findHandle(data.itemName,data.reqID);
			if (handle != null) {
				_listener.smartUpdate(handle,data.event,data.isSnapshot);
			}
		} else if (method.equals(DataProviderProtocol.METHOD_UPDATE_BY_OLD_EVENT)) {
			DataProviderProtocol.UpdateByOldEventData data = dataProviderProtocol.readUpdateByOldEvent(notify.substring(sep+1));
			if (testSupport) {
				_log.warn("Support for load test only with Map encoding");
			}
			Object handle = findHandle(data.itemName,data.reqID);
			if (handle != null) {
				_listener.smartUpdate(handle,data.event,data.isSnapshot);
			}
		} else if (method.equals(DataProviderProtocol.METHOD_END_OF_SNAPSHOT)) {
			DataProviderProtocol.EndOfSnapshotData data = dataProviderProtocol.readEndOfSnapshot(notify.substring(sep+1));
			Object handle = findHandle(data.itemName,data.reqID);
			if (handle != null) {
				_listener.smartEndOfSnapshot(handle);	
			}
		} else if (method.equals(DataProviderProtocol.METHOD_CLEAR_SNAPSHOT)) {
			// Clear-snapshot bodies are read into the same EndOfSnapshotData shape, item name and
			// request id.
			DataProviderProtocol.EndOfSnapshotData data = dataProviderProtocol.readClearSnapshot(notify.substring(sep+1));
			Object handle = findHandle(data.itemName,data.reqID);
			if (handle != null) {
				_listener.smartClearSnapshot(handle);
			}
		} else if (method.equals(DataProviderProtocol.METHOD_FAILURE)) {
			// A failure is not tied to a subscription, so no handle lookup is done and the parsed
			// exception goes straight to the listener.
			FailureException throwable = dataProviderProtocol.readFailure(notify.substring(sep+1));
			_listener.failure(throwable);
		} else {
			_log.warn("Received Remote Server message: '" + notify + "'");
		}
	}

	/**
	 * Reception of any exception caught by the RemoteDataProvider during its asynchronous work.
	 */
	@Override
	protected ExceptionListener createExceptionListener() { 
		return new ExceptionListener() {
			@Override
			public void onException(Quittable source, String publicReason, RemotingException t) {
				// One first exception will shut everything down; following ones will be silently ignored
				if (checkLate()) {
					return;
				}
				// The failing source is quit before deciding who else must know, so it stops even
				// on an uncommitted connection.
				source.quit(publicReason);
				// a connection not (yet) committed concerns neither the other one nor the Kernel
				if (!isGlobal()) {
					t.logError(_log, "Exception caught on a connection attempt on " + _name);
					return;
				}
				// The streams are stopped before the Kernel is told of the failure.
				stopStreams(publicReason);
				assert RemoteDataProvider.this._listener != null;
				// Signal the failure to the Kernel
				Throwable cause = t.getCause();
				// An IOException cause is reported unwrapped so the Kernel sees the underlying I/O
				// error; any other case reports the RemotingException itself.
				if (cause instanceof IOException) {
					_log.error(MarkerFactory.getMarker("FATAL"),"I/O Exception caught while reading/writing from/to streams: " + cause.getMessage() +", aborting...",cause);
					RemoteDataProvider.this._listener.failure(cause);
				} else {
					_log.error(MarkerFactory.getMarker("FATAL"),"Asynchronous exception caught: " + t.getMessage(),t);
					RemoteDataProvider.this._listener.failure(t);
				}
			}
		};
	}

	/**
	 * First initialization phase: reads the configuration parameters.
	 */
	public void init(Map params, File configDir) throws DataProviderException {
		try {
			baseInit(params, configDir, "DEFAULT");
		} catch (ConfigException e) {
			// Only the message of the ConfigException is kept; it is not chained as a cause.
			throw new DataProviderException(e.getMessage());
		}
		
		String testFlag = (String) params.get("LATENCY_TEST");		
		// Only "Y", in any case, enables latency timestamps; an absent or other value leaves
		// testSupport false.
		if (testFlag != null && testFlag.equalsIgnoreCase("Y")) {
			testSupport = true;
			try {
				// Reflection keeps the timing class optional: any failure here, from a missing
				// class to a non-Long result, becomes a DataProviderException and aborts init.
				Class commonTimer = Class.forName("com.soldanor.utilities.time.TimeConversion");
				Method millisMethod = commonTimer.getDeclaredMethod("getRefMillis");				
				Method  nanoMethod = commonTimer.getDeclaredMethod("getRefNano");  
				Object valMillis = millisMethod.invoke(null);
				Object valNano = nanoMethod.invoke(null);
				startMillis =(Long)valMillis;
				startNano =(Long)valNano;
			} catch (Throwable e) { // may be, the support is not present
				throw new DataProviderException("Support for load test not found");
			}
		}
		
		String decodingFlag = (String) params.get("USE_URLDECODE_TRICK");
		// The decoding option defaults to on: absent or "Y" in any case enables it, and any other
		// value leaves the protocol's own setting untouched.
		if (decodingFlag == null || decodingFlag.equalsIgnoreCase("Y")) {
			dataProviderProtocol.use_urldecode_trick = true;
		}
	}

	/**
	 * Second part of the initialization phase: stores the listener and starts the provider.
	 * @param listener the listener for communications from this adapter to the Soldanor Server.
	 */
	public void setListener(ItemEventListener listener) {
		// The streams are started by init; notifications arriving before this are discarded.
		_listener = listener;
	}
	
	public boolean isSnapshotAvailable(String itemName) throws SubscriptionException {
		// Reports a snapshot as available for every item.
		return true;
	}

	public void subscribe(String itemName, Object handle, boolean needsIterator)
		throws SubscriptionException, FailureException {
			//needsIterator is ignored
			String reqID = _requestSender.nextRequestId();
			// The id is drawn outside the lock; the maps are filled before the request goes out,
			// so updates arriving right after it already find their handle. Resubscribing an item
			// drops the old id, so events for the earlier request are ignored.
			synchronized (state) {
				// if the item was already subscribed, then forget it
				String lastID = (String) subscribedItems.get(itemName);
				if (lastID != null) {
					subscriptionIds.remove(lastID);
				}
				subscribedItems.put(itemName,reqID);
				subscriptionIds.put(reqID,handle);
			}
			try {
				requestSubscribe(itemName,reqID,needsIterator);
			} catch (RemotingException e) {
				e.logError(_log,"Unexpected error while subscribing to item " + itemName);
				// A send failure is logged and surfaced as a FailureException carrying only its
				// message.
				throw new FailureException(e.getMessage());
			}
	}
	
	public void subscribe(String itemName, boolean needsIterator)
			throws SubscriptionException, FailureException {
		// Only the handle-based subscribe is supported.
		throw new SubscriptionException("Unimplemented method");
	}

	public void unsubscribe(String itemName) throws SubscriptionException, FailureException {
		// The mappings are removed before the request is sent, so notifications for the item
		// arriving while it is pending are dropped.
		synchronized (state) {
			// if was indeed subscribed, then forget it
			String lastID = (String) subscribedItems.remove(itemName);
			if (lastID != null) {
				subscriptionIds.remove(lastID);
			}
		}
		try {
			requestUnsubscribe(itemName);
		} catch (RemotingException e) {
			e.logError(_log,"Unexpected error while unsubscribing from item " + itemName);
			throw new FailureException(e.getMessage());
		}
	}

	/**
	 * The request is sent under reqID, the same id stored in subscriptionIds, and its reply is
	 * checked asynchronously: a FailureException goes to the Kernel listener, while a
	 * SubscriptionException or other RemotingException is only logged. needsIterator is not
	 * written into the request.
	 */
	private void requestSubscribe(final String itemName, final String reqID,
			boolean needsIterator) throws RemotingException {
		String request = dataProviderProtocol.writeSubscribe(itemName);
		ReplyListener listener = new ReplyListener() {
			public void onReplyReceived(String reply) {
				try {
					dataProviderProtocol.readSubscribe(reply);
				} catch (FailureException e) {
					_listener.failure(e);
				} catch (SubscriptionException e) {
					_log.error("Exception caught while subscribing to item '" + itemName + "'",e);
				} catch (RemotingException e) {
					onReceiveError(e);
				}
			}

			// Both public overloads route their error to one private method by upcasting.
			public void onReceiveError(ProtocolException re) {
				onReceiveError((RemotingException) re);
			}

			public void onReceiveError(ConnectionException re) {
				onReceiveError((RemotingException) re);
			}

			private void onReceiveError(RemotingException re) {
				re.logError(_log,"Exception caught while subscribing to item '" + itemName + "'");
			}
		};
		_requestSender.sendRequest(request,reqID,listener);
	}
	
	private void requestUnsubscribe(final String itemName) throws RemotingException {
		String request = dataProviderProtocol.writeUnsubscribe(itemName);
		ReplyListener listener = new ReplyListener() {
			public void onReplyReceived(String reply) {
				try {
					dataProviderProtocol.readUnsubscribe(reply);
				} catch (FailureException e) {
					_listener.failure(e);
				} catch (SubscriptionException e) {
					_log.error("Exception caught while unsubscribing from item '" + itemName + "'",e);
				} catch (RemotingException e) {
					onReceiveError(e);
				}
			}

			public void onReceiveError(ProtocolException re) {
				onReceiveError((RemotingException) re);
			}

			public void onReceiveError(ConnectionException re) {
				onReceiveError((RemotingException) re);
			}

			private void onReceiveError(RemotingException re) {
				re.logError(_log,"Exception caught while unsubscribing from item '" + itemName + "'");
			}
		};
		// No request id is supplied here; the sender picks one, as no notification is matched to
		// it.
		_requestSender.sendRequest(request,listener);
	}


	/**
	 * Sends the init request with the remote params and returns the remote's attributes, or null
	 * for an unversioned remote.
	 */
	protected Map<String,String> remoteInit(Map params) throws DataProviderException, ProtocolException, GenericRemoteException, ElaborationException, ConnectionException {
		// Blocks until the reply arrives; readDataInit parses it into the remote's attributes.
		String request = dataProviderProtocol.writeDataInit(params);
		String reply = getRequestSender().sendRequestAndGetReply(request);
		return dataProviderProtocol.readDataInit(reply);
	}

	@Override
	protected AuthenticatingNotifyListener createNotifyListener(boolean sessionBound) {
		// Each call builds a fresh handler with its own credentials future and disabled state;
		// sessionBound is not used.
		return new NotifyHandler();
	}

	/**
	 * Where remote credentials are not supported, the notifications channel expects none.
	 */
	protected CompletableFuture<Map<String,String>> enableNotifyCredentials(AuthenticatingNotifyListener listener, boolean enforceCredentials) {
		if (!supportRemoteCredentials) {
			// Completing the future with null up front hands the caller an already-done future
			// instead of one waiting for a RAC message.
			listener.discardCredentials();
		}
		return listener.getCredentials();
	}

	/**
	 * Listener of one notifications channel: its first message may be the remote credentials
	 * (RAC); the others reach onNotifyReceived once the listener is enabled.
	 */
	private class NotifyHandler implements AuthenticatingNotifyListener {
		/**
		 * Completed once: with the parsed RAC, exceptionally on a bad one, or with null by
		 * discardCredentials or a first non-RAC message; later complete calls have no effect.
		 */
		private final CompletableFuture<Map<String,String>> credentials = new CompletableFuture<>();
		/**
		 * Volatile so a call to enable from any thread is seen by the thread delivering
		 * notifications.
		 */
		private volatile boolean enabled = false;

		public void enable() {
			enabled = true;
		}

		public CompletableFuture<Map<String,String>> getCredentials() {
			return credentials;
		}

		public void discardCredentials() {
			credentials.complete(null);
		}

		public void onNotifyReceived(String notify) throws ProtocolException {
			// Only messages arriving while credentials are pending are checked for the RAC prefix;
			// after that every message goes straight to the enabled check.
			if (!credentials.isDone()) {
				if (notify.startsWith(DataProviderProtocol.METHOD_REMOTE_CREDENTIALS + "|")) {
					try {
						credentials.complete(dataProviderProtocol.readCredentials(notify));
					} catch (ProtocolException e) {
						credentials.completeExceptionally(e);
						// The parse error both fails the future and is rethrown to the channel's
						// caller.
						throw e;
					}
					return;
				}
				// the first message is not a RAC: no credentials
				credentials.complete(null);
			}
			// A non-RAC first message is not consumed: it falls through here and, like later ones,
			// is dropped with a warning until enable is called.
			if (!enabled) {
				_log.warn("Discarded Remote Server message received before initialization: '" + notify + "'");
				return;
			}
			RemoteDataProvider.this.onNotifyReceived(notify);
		}
	}

	/** 
	 * Utility device to find the handle associated with an itemName and a reqID.
	 * @param itemName
	 * @param reqID
	 * @return the associated handle for the item
	 */
	private Object findHandle(String itemName, String reqID) {
		// Read under the same lock as the writers in subscribe and unsubscribe, since HashMap is
		// not safe for concurrent access; itemName is not consulted.
		synchronized (state) {
			return subscriptionIds.get(reqID);
		}
	}
}
