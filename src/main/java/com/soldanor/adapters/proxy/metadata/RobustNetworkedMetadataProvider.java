package com.soldanor.adapters.proxy.metadata;

import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.InitException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.RemotingException;
import com.soldanor.adapters.proxy.request_reply.DisconnectedException;
import com.soldanor.adapters.proxy.request_reply.ExceptionListener;
import com.soldanor.adapters.proxy.request_reply.Quittable;
import com.soldanor.adapters.proxy.request_reply.ReplyListener;
import com.soldanor.adapters.proxy.request_reply.StatisticsListener;
import com.soldanor.interfaces.metadata.AccessException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.MetadataProviderException;
import com.soldanor.interfaces.metadata.ResourceUnavailableException;

import java.io.File;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Extension of {@link NetworkedMetadataProvider} that adds fault tolerance to the connection with the Remote Metadata Adapter.
 * <BR>Upon a fault, the connection is reestablished in a separate thread; close session notifications issued in the meantime
 * are kept and played back upon reconnection.
 * <BR>The following parameters are supported:
 * <ul>
 * <li>{@code first_connection_timeout_millis}: how long the initialization waits for the first connection;
 * if negative (the default) it waits indefinitely, if 0 it doesn't wait at all.</li>
 * <li>{@code connection_recovery_timeout_millis}: the minimum interval between the start of two connection attempts;
 * if negative (the default) no further attempt is made after a failure.</li>
 * <li>{@code clear_on_new_remote}: whether to clear the metadata caches upon each new connection.</li>
 * <li>{@code notify_user_on_disconnection}: {@code SEND_CODE}, {@code FORCE_RETRY} or {@code FAIL}; determines the outcome of
 * an authentication request issued while disconnected. With {@code SEND_CODE}, the non-positive
 * {@code notify_user_disconnection_code} parameter and the optional {@code notify_user_disconnection_msg} parameter
 * specify the code and the message sent to the client.</li>
 * <li>{@code close_notifications_recovery}: {@code pessimistic} (the default), {@code optimistic} or {@code unneeded};
 * determines how close session notifications are played back after a reconnection.
 * As notifications may be resent, the Remote Metadata Adapter must be able to ignore duplicated ones.</li>
 * </ul>
 * <BR>The {@code proxy.instance_id} parameter, unique for this adapter instance, is also passed to the Remote Metadata Adapter.
 */
public class RobustNetworkedMetadataProvider extends NetworkedMetadataProvider {

  public static interface StateListener {
    void onConnection(String user, InetAddress host);
    void onDisconnection();
  }
  
  private volatile String instanceID;
  private volatile Map initialParams;
  private volatile File initialConfigDir;
  
  private volatile long firstTimeoutMillis = -1;
  private volatile long retryTimeoutMillis = -1;
  private volatile boolean clearOnNewRemote = false;
  private boolean _notifyUserDisconnectionSendCode = false;
  private boolean _notifyUserDisconnectionRetry = false;
  private boolean _notifyUserDisconnectionFail = false;
  private int _notifyUserDisconnectionCode; 
  private String _notifyUserDisconnectionMsg = null;
  private final String _notifyUserDefaultMsg = "Authentication backend temporarily unavailable";
  private final String _notifyUserInternalMsg = "Remote Metadata Adapter unavailable";
  private boolean closeNotificationsRecovery = true;
  private boolean optimisticPlayback = false;
  
  private final LifecycleManager lifecycleManager = new LifecycleManager();
  private final StateListener stateListener;
  private final ExecutorService stateNotifier;
  
  public RobustNetworkedMetadataProvider() {
    super("robust");
    this.stateListener = null;
    // Without a state listener no notifier is created; it is never used, as stateListener is null.
    this.stateNotifier = null;
  }
  public RobustNetworkedMetadataProvider(StateListener stateListener, StatisticsListener stats) {
    super("robust", stats);
    this.stateListener = stateListener;
    // A single thread delivers connection and disconnection notifications in the order they are
    // submitted.
    this.stateNotifier = Executors.newSingleThreadExecutor();
  }
  
  @Override
  public void init(Map params, File configDir) throws MetadataProviderException {
    _log.info("Robust Proxy Metadata Adapter starting");
    // Created before the connection thread starts, as extractRemoteParams sends it to the Remote
    // Metadata Adapter.
    this.instanceID = createInstanceId();
    this.initialParams = params;
    this.initialConfigDir = configDir;
    
    String timeout = (String) params.get("first_connection_timeout_millis");
    if (timeout != null && timeout.length() > 0) {
      firstTimeoutMillis = Long.parseLong(timeout);
    }
    timeout = (String) params.get("connection_recovery_timeout_millis");
    if (timeout != null && timeout.length() > 0) {
      retryTimeoutMillis = Long.parseLong(timeout);
    }
    String clearOnNewRemoteValue = (String) params.get("clear_on_new_remote");
    if (clearOnNewRemoteValue != null && clearOnNewRemoteValue.length() > 0) {
      clearOnNewRemote = Boolean.parseBoolean(clearOnNewRemoteValue);
    }
    String action = (String) params.get("notify_user_on_disconnection");
    if (action != null) {
      if (action.equalsIgnoreCase("SEND_CODE")) {
        _notifyUserDisconnectionSendCode = true;
      } else if (action.equalsIgnoreCase("FORCE_RETRY")) {
        _notifyUserDisconnectionRetry = true;
      } else if (action.equalsIgnoreCase("FAIL")) {
        _notifyUserDisconnectionFail = true;
      } else {
        throw new MetadataProviderException("notify_user_on_disconnection value unexpected");
      }
    }
    // A code implies SEND_CODE and is rejected with FORCE_RETRY or FAIL. SEND_CODE without a code
    // is rejected, and with neither setting the outcome is FAIL.
    String code = (String)params.get("notify_user_disconnection_code");
    if (code != null && code.length() > 0) {
      if (_notifyUserDisconnectionRetry || _notifyUserDisconnectionFail) {
        throw new MetadataProviderException("notify_user_disconnection_code unexpected");
      }
      _notifyUserDisconnectionSendCode = true;
      _notifyUserDisconnectionCode = Integer.parseInt(code);
      // Only zero or negative codes are accepted.
      if (_notifyUserDisconnectionCode > 0) {
        throw new MetadataProviderException("notify_user_disconnection_code cannot be positive");
      }
      _notifyUserDisconnectionMsg = (String) params.get("notify_user_disconnection_msg");
      // Without an explicit message, the default message is sent to the client.
      if (_notifyUserDisconnectionMsg == null) {
        _notifyUserDisconnectionMsg = _notifyUserDefaultMsg;
      }
    } else if (_notifyUserDisconnectionSendCode) {
      throw new MetadataProviderException("notify_user_disconnection_code expected");
    } else {
      //default to fail
      _notifyUserDisconnectionFail = true;
    }
    
    String recovery = (String) params.get("close_notifications_recovery");
    // Any value other than the three recognized ones leaves the pessimistic default.
    if (recovery == null || recovery.equalsIgnoreCase("pessimistic")) {
       //keep the default pessimistic scheme
    } else if (recovery.equalsIgnoreCase("optimistic")) {
       optimisticPlayback = true;
    } else if (recovery.equalsIgnoreCase("unneeded")) {
      closeNotificationsRecovery = false;
    }
    
    initEmpty(params, configDir);
    
    final Semaphore initSem = new Semaphore(0);
    
    //the connection is performed in a separate thread,
    //while this one waits according to the configured timeout
    new Thread("Proxy Metadata Adapter Connector") {
      public void run() {
        connect(false);
        initSem.release();
      } 
    }.start();
    try {
      // A positive timeout bounds the wait and a negative one waits indefinitely. In both cases
      // init may return without an active connection, because the connection keeps being attempted
      // in the background thread.
      if (firstTimeoutMillis > 0) {
        initSem.tryAcquire(firstTimeoutMillis, TimeUnit.MILLISECONDS);
      } else if (firstTimeoutMillis < 0) {
        initSem.acquire();
      } //otherwise return immediately
    } catch (InterruptedException e) {
      //proceed anyway
    }
    
    _log.info("Robust Proxy Metadata Adapter started with protocol version " + maxVersion);
  }

  /**
   * Adds the {@code proxy.instance_id} parameter, unique for this adapter instance.
   * @see NetworkedMetadataProvider#extractRemoteParams(java.util.Map)
   */
  @Override
  protected Map extractRemoteParams(Map params) throws ConfigException {
    
    Map remoteParams = super.extractRemoteParams(params);
    remoteParams.put(INSTANCE_PARAM, instanceID);

    return remoteParams;
  }
  
  private volatile int phase = 0;
  private int attempt = 0;
  private void connect(boolean forRecovery) {
    for(;;) {
      // Clears whatever is left from a previous connection before a new attempt.
      stopStreams(null);
      
      if (forRecovery) {
        _log.info("Reconnecting inner Proxy Metadata Adapter for recovery");
      } else {
        _log.info("Connecting inner Proxy Metadata Adapter");
      }
      
      // Incremented before the attempt, so exception listeners created from now on capture the new
      // phase. Callbacks carrying an older phase then skip the shutdown and recovery.
      ++phase;
      lifecycleManager.onInit();
      // The retry interval is measured from the start of the attempt. With a 5000 ms timeout and
      // an attempt that failed after 2000 ms, the next one starts 3000 ms later. If the attempt
      // took 5000 ms or more, the next one starts at once.
      long lastAttemptTime = System.currentTimeMillis();

      boolean done = false;
      String publicFailReason = null;
      try {
        ++attempt;
        // Each attempt gets its own suffix, e.g. "-3" for the third attempt overall.
        String suffix = "-"+attempt;
        
        startStreams(initialParams, initialConfigDir, suffix);

        _log.info("Inner Proxy Metadata Adapter connected");
        lifecycleManager.onStart();
        done = true;
        
      } catch (ConnectionException ce) {
        publicFailReason = "connection failed";
        //move on and eventually retry

      } catch (InitException ie) {
        publicFailReason = ie.getPublicReason();
        //move on and eventually retry
        
      } catch (MetadataProviderException mpe) {
        publicFailReason = "MetadataProviderException on init";
        //move on and eventually retry

      } catch (RuntimeException | Error t) {
        publicFailReason = "connection error";
        //move on and eventually retry
        
      } finally {
        if (!done) {
          _log.error("Connection error from the inner Proxy Metadata Adapter");
          stopStreams(publicFailReason);
        }
      }
      
      if (done) {
        return;
      }
      
      // A negative recovery timeout means no retry after the first failure.
      if (retryTimeoutMillis < 0) {
        break;
      
      } else {
        long timeLeft = lastAttemptTime + retryTimeoutMillis - System.currentTimeMillis();
        if (timeLeft <= 0) {
          _log.error("Inner Proxy Metadata Adapter initialization failure; retrying");
        
        } else {
          _log.error("Inner Proxy Data Adapter initialization failure; retrying in " + timeLeft + " ms");
  
          try {
            Thread.sleep(timeLeft);
          } catch (InterruptedException ie) {
            _log.error("Unexpected interruption while waiting to retry");
            break;
          }
        }
      }
    }
    
    _log.error("Inner Proxy Metadata Adapter connection failure; no connection will be active");
  }
  
  @Override
  protected ExceptionListener createExceptionListener() {
    return new ExceptionListener() {
      
      private final int localPhase = RobustNetworkedMetadataProvider.this.phase;
      
      @Override
      public void onException(Quittable source, String publicReason, RemotingException t) {
        if (checkLate()) {
          return;
        }
        
        source.quit(publicReason);
        
        // Only the first global failure of the current connection shuts everything down. The
        // failures of the other connections, or of older phases, just quit their own source.
        if (this.isGlobal() && this.localPhase == RobustNetworkedMetadataProvider.this.phase) {
          
          //shut down synchronously, preemptively, once for all
          //connections (the others will fail anyway and call back)
         stopStreams(publicReason);
         boolean mine = lifecycleManager.onStop();
         
         //recover
         if (mine) {
           //this test avoids to recover twice due to two concurrent callbacks
           _log.error("Got fatal error from the inner Proxy Metadata Adapter", t);
           onDisconnection(t);
         }
        }
      }
    };
  }

  /**
   * Called upon a fault of the connection with the Remote Metadata Adapter;
   * starts the recovery of the connection in a separate thread.
   * @param t The cause of the failure.
   */
  private void onDisconnection(Throwable t) {    
    new Thread("Proxy Metadata Adapter Connector") {
      public void run() {
        connect(true);
      } 
    }.start();
  }

  @Override
  public void startStreams(Map params, File configDir, String suffix) throws MetadataProviderException, ConnectionException, InitException {
    
    //mark a new connection
    synchronized (this.rsiiMonitor) {
      // The identity of a previous Remote Metadata Adapter must not survive into the new
      // connection.
      this._optionalRemoteServerInstanceIdentity = null;
    }
    
    // Caches are cleared before connecting, so nothing cached from the previous remote is served
    // afterwards.
    if (this.clearOnNewRemote) {
      clearCaches();
    }
    
    super.startStreams(params, configDir, suffix);
  }

  @Override
  protected RemoteMetadataProvider.UserData requestNotifyUser(String user, String password, Map httpHeaders, String clientPrincipal)
      throws AccessException, CreditsException, ProtocolException, GenericRemoteException, ElaborationException, ConnectionException {

    RemoteMetadataProvider.UserData ret = null;
    try {
      ret = super.requestNotifyUser(user, password, httpHeaders, clientPrincipal);
      
    } catch (DisconnectedException de) {
      
      if (this._notifyUserDisconnectionSendCode) {
        de.logError(_log, "Exception caught while checking authentication for user '" + user + "' " +
        		"(sending code " + this._notifyUserDisconnectionCode + ")");
        throw new CreditsException(this._notifyUserDisconnectionCode, this._notifyUserInternalMsg, this._notifyUserDisconnectionMsg);
      
      } else if (this._notifyUserDisconnectionRetry) {
        de.logError(_log, "Exception caught while checking authentication for user '" + user + "' " +
                  "(forcing client retry)");
        throw new ResourceUnavailableException(this._notifyUserInternalMsg);
        
      } else {
        throw de;
      }
    }
    
    return ret;
  }

  @Override
  protected void sendAsyncUserRequest(String request, final String user, final ReplyListener baseListener, final RemoteMetadataProvider.AsyncNotifyUserListener finalListener) {
    //wraps the listener to map a disconnection onto the configured outcome
    ReplyListener replyListener = new ReplyListener() {
      public void onReplyReceived(String reply) throws ProtocolException {
        baseListener.onReplyReceived(reply);
      }
      public void onReceiveError(ProtocolException re) {
        baseListener.onReceiveError(re);
      }
      // Mirrors the mapping in requestNotifyUser for asynchronous requests; errors other than
      // disconnections reach the original listener unchanged.
      public void onReceiveError(ConnectionException re) {
        if (re instanceof DisconnectedException) {
          if (RobustNetworkedMetadataProvider.this._notifyUserDisconnectionSendCode) {
            re.logError(_log, "Exception caught while checking authentication for user '" + user + "' " +
                      "(sending code " + RobustNetworkedMetadataProvider.this._notifyUserDisconnectionCode + ")");
            finalListener.onCreditsException(new CreditsException(RobustNetworkedMetadataProvider.this._notifyUserDisconnectionCode, _notifyUserInternalMsg, _notifyUserDisconnectionMsg));
          
          } else if (RobustNetworkedMetadataProvider.this._notifyUserDisconnectionRetry) {
            re.logError(_log, "Exception caught while checking authentication for user '" + user + "' " +
                      "(forcing client retry)");
            finalListener.onAccessException(new ResourceUnavailableException(_notifyUserInternalMsg));
        
          } else {
            baseListener.onReceiveError(re);
          }
        
        } else {
          baseListener.onReceiveError(re);
        }
      }
    };

    this.getRequestSender().sendRequest(request, replyListener);
  }

  @Override
  protected void sendAsyncCloseRequest(String request, String type, String session, ReplyListener listener) {
    
    final RequestInfo info = new RequestInfo();
    info.request = request;
    info.descr = type+" close notification for session '"+session+"'";
    info.replyListener = listener;

    this.lifecycleManager.onNewAsyncCloseRequest(info);
  }

  private static class RequestInfo {
    public String request;
    public String descr;
    public ReplyListener replyListener;
    /**
     * Acknowledged means resolved, by a reply or by an error other than a disconnection; detached
     * means removed from the pending list.
     */
    public boolean acknowledged = false;
    public boolean detached = false;
  }

  private class LifecycleManager {
    
    /**
     * Starting is set from onInit until onStart or onStop. Stopped is true whenever no connection
     * is active, including before the first one.
     */
    private boolean starting = false;
    private boolean stopped  = true;
    
    private final LinkedList<RequestInfo> pending = new LinkedList<>();
    
    public void onNewAsyncCloseRequest(final RequestInfo info) {
      
      // With recovery set to unneeded, requests are sent directly and never tracked or replayed.
      if (RobustNetworkedMetadataProvider.this.closeNotificationsRecovery == false) {
        RobustNetworkedMetadataProvider.this.getRequestSender().sendRequest(info.request, info.replyListener);
        return;
      }
      
      final ReplyListener baseListener = info.replyListener;
      info.replyListener = new ReplyListener() {
        @Override
        public void onReplyReceived(String reply) throws ProtocolException {
          onAck(info, true);
          baseListener.onReplyReceived(reply);
        }
        @Override
        public void onReceiveError(ProtocolException re) {
          baseListener.onReceiveError(re);
          onAck(info, false);
        }
        @Override
        public void onReceiveError(ConnectionException re) {
          baseListener.onReceiveError(re);
          
          //a failure not due to a disconnection, no need to playback
          if (!(re instanceof DisconnectedException)) {
            onAck(info, false);
          }
        }
      };
      
      // Requests are queued even while stopped; initially stopped is true, so requests issued
      // before the first connection are also played back.
      synchronized (this) {
        //synchronized with onStart(), so that the request is
        //either sent here or played back there
        this.pending.addLast(info);

        //if stopped, the request will be played back upon the next start
        if (!this.stopped) {
          RobustNetworkedMetadataProvider.this.getRequestSender().sendRequest(info.request, info.replyListener);
        }
      }
    }
    
    /**
     * A detached request is no longer in the pending list, so a late reply for it, for example
     * after a playback resent it, must not touch the list.
     */
    private synchronized void onAck(RequestInfo info, boolean ok) {
      
      //already removed from the pending list
      if (info.detached) {
        return;
      }
        
      // With optimistic playback, a positive reply means every earlier pending request also
      // reached the Remote Metadata Adapter, so they are dropped without waiting for their own
      // replies. The assert relies on this request still being in the list, since it is not
      // detached.
      if (ok && RobustNetworkedMetadataProvider.this.optimisticPlayback) {

        //detach all previous messages, as they are
        //assumed to have been received as well
        for(;;) {
          assert(!this.pending.isEmpty());
          RequestInfo first = this.pending.getFirst();
          if (first == info) {
            break;
          }
          first.detached = true;
          this.pending.removeFirst();
        }
      }
     
      //mark this one as resolved, either positively or negatively
      info.acknowledged = true;
      
      //detach the oldest ones that are resolved
      while (!this.pending.isEmpty()) {
        RequestInfo first = this.pending.getFirst();
        
        //stop at the oldest unacknowledged one
        if (!first.acknowledged) {
          break;
        }
        first.detached = true;
        this.pending.removeFirst();
      }
    }

    public synchronized void onInit() {
      assert(stopped);
      starting = true;
    }
    
    /**
     * Returns false while a connection attempt is in progress. In that case the failing connect
     * loop retries by itself, and no recovery thread must be started. It also returns false when
     * already stopped, so that only the first of concurrent failures starts a recovery.
     */
    public synchronized boolean onStop() {
      if (starting) {
        assert(stopped);
        starting = false;
        return false;
      }
      if (stopped) {
        return false;
      }
      
      stopped = true;
      
      if (stateListener != null) {
        // submitted while holding the lock, so that the notifications
        // are delivered in order by the single notifier thread
        stateNotifier.execute(() -> {
          stateListener.onDisconnection();
        });
      }
      
      return true;
    }
    
    public synchronized void onStart() throws MetadataProviderException {
      // Not starting means onStop ran during this attempt, so the connection already failed.
      // Throwing makes connect treat the attempt as failed and retry.
      if (!starting) {
        throw new MetadataProviderException("Initialization failed");
      }
      starting = false;
      
      //work on a copy, as acknowledgements may
      //modify the pending list while sending
      RequestInfo[] playback = this.pending.toArray(new RequestInfo[0]);
      
      for(int i=0; i<playback.length; ++i) {
        if (playback[i].acknowledged) {
          assert(!RobustNetworkedMetadataProvider.this.optimisticPlayback);
          RobustNetworkedMetadataProvider.this._log.warn("Resending possibly duplicated " + playback[i].descr);
          playback[i].acknowledged = false;
        }
      }
      for(int i=0; i<playback.length; ++i) {
        RobustNetworkedMetadataProvider.this.getRequestSender().sendRequest(playback[i].request, playback[i].replyListener);
      }

      //degraded state ends when the last message has been sent
      stopped = false;
      
      if (stateListener != null) {
        // submitted while holding the lock, so that the notifications
        // are delivered in order by the single notifier thread
        stateNotifier.execute(() -> {
          stateListener.onConnection(_rrAuthenticatedUser, _rrRemoteAddress);
        });
      }
    }
    
  }
}
