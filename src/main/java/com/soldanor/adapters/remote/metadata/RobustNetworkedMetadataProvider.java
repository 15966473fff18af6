package com.soldanor.adapters.remote.metadata;

import com.soldanor.adapters.remote.RemotingException;
import com.soldanor.adapters.remote.request_reply.DisconnectedException;
import com.soldanor.adapters.remote.request_reply.ExceptionListener;
import com.soldanor.adapters.remote.request_reply.ReplyListener;
import com.soldanor.interfaces.metadata.AccessException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.MetadataProviderException;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.interfaces.metadata.TableInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of the standard Remote Metadata Adapter with TCP connection recovery and asynchronous notifications.
 * <BR> It implements disconnection tolerance by means of the <code>first_connection_timeout_millis</code> and <code>connection_recovery_timeout_millis</code> parameters.
 * <BR> It implements recovery of close notifications by means of the optional <code>close_notifications_recovery</code> parameter.
 */
public class RobustNetworkedMetadataProvider extends NetworkedMetadataProvider {


    // create members to store metadata provider init parameters and related stuff
    private volatile Map initialParams;
    private volatile File initialConfigDir;
    /**
     * A negative value means init waits for the first connection attempt with no limit. A value of
     * 0 has the same effect, because Object.wait(0) waits indefinitely.
     */
    private volatile long firstTimeoutMillis = -1;
    /**
     * A negative value means a failed connection attempt is never retried. A value of 0 retries at
     * once, with no pause.
     */
    private volatile long retryTimeoutMillis = -1;
    private Integer _notifyUserDisconnectionCode = null;
    private String _notifyUserDisconnectionMsg = null;
    /**
     * This text is always passed as the CreditsException message. The configured text, or this one
     * if none is configured, goes as the third argument.
     */
    private final String _notifyUserDefaultMsg = "Authentication backend temporarily unavailable";

    // create members to store parameters of the asynchronous notifications feature
    private boolean closeNotificationsRecovery = true; // close_notifications_recovery
    /**
     * Only read while closeNotificationsRecovery is true; false means pessimistic playback.
     */
    private boolean optimisticPlayback = false; // close_notifications_recovery
    private final AsyncNotificationsManager asyncNotificationsManager = new AsyncNotificationsManager();

    // create a field to store the logger
    static Logger _log = LoggerFactory.getLogger(RobustNetworkedMetadataProvider.class);

    /**
     * Initializes the Proxy Metadata Adapter.
     * <BR> Values of the configuration parameters in params Map are used to initialize the inner Proxy Metadata Adapter.
     * In case of connection failure, the inner Proxy Metadata Adapter connection may be retried.
     * The method waits for the first connection attempt to end, up to <CODE>first_connection_timeout_millis</CODE>, if configured.
     * 
     * @param params Map of parameters that are used to initialize the inner Proxy Metadata Adapter.
     * 
     * @throws MetadataProviderException when the
     * <CODE>notify_user_disconnection_code</CODE> parameter is positive
     * or the inner initialization fails.
     */
    public void init(Map params, File configDir) throws MetadataProviderException {
        // save metadata provider init parameters
        this.initialParams = params;
        this.initialConfigDir = configDir;
        // get first_connection_timeout_millis timeout
        String timeout = (String) params.get("first_connection_timeout_millis");
        if (timeout != null && timeout.length() > 0) {
            // A non-numeric value throws NumberFormatException, which is not caught, so init fails
            // before any connection is attempted.
            this.firstTimeoutMillis = new Long(timeout).longValue();
        }
        // get connection_recovery_timeout_millis timeout
        timeout = (String) params.get("connection_recovery_timeout_millis");
        if (timeout != null && timeout.length() > 0) {
            this.retryTimeoutMillis = new Long(timeout).longValue();
        }
        // get notify_user_disconnection_code
        String code = (String) params.get("notify_user_disconnection_code");
        if (code != null && code.length() > 0) {
            _notifyUserDisconnectionCode = new Integer(code);
            // Zero and negative codes are accepted; only positive ones are rejected.
            if (_notifyUserDisconnectionCode.intValue() > 0) {
                throw new MetadataProviderException(
                        "notify_user_disconnection_code cannot be positive");
            }
            // get notify_user_disconnection_msg
            _notifyUserDisconnectionMsg = (String) params.get("notify_user_disconnection_msg");
            // Only an absent parameter falls back to the default; an empty string is kept as it
            // is.
            if (_notifyUserDisconnectionMsg == null) {
                _notifyUserDisconnectionMsg = _notifyUserDefaultMsg;
            }
        }
        // get close_notifications_recovery = pessimistic | optimistic | unneeded
        String recovery = (String) params.get("close_notifications_recovery");
        // An absent value, "pessimistic" or any unrecognised value keeps the defaults: recovery
        // on, pessimistic playback.
        if (recovery != null
                && (!recovery.equalsIgnoreCase("pessimistic"))) {
            if (recovery.equalsIgnoreCase("optimistic")) {
                this.optimisticPlayback = true;
            } else if (recovery.equalsIgnoreCase("unneeded")) {
                this.closeNotificationsRecovery = false;
            }
        }
        // attempt the initialization of the metadata provider
        super.initEmpty(params, configDir);
        // start trying to connect to inner Proxy Metadata Adapter
        final boolean[] initMutex = new boolean[] { false };
        // Connecting runs on its own thread so that init can return after
        // first_connection_timeout_millis while connect keeps retrying in the background.
        new Thread("Proxy Metadata Adapter Connector") {
            public void run() {
                connect(false);
                synchronized (initMutex) {
                    // The flag is set under the lock before notify. If the connector finishes
                    // before init reaches the wait, init sees the flag and does not wait for a
                    // notify that has already happened.
                    initMutex[0] = true;
                    initMutex.notify();
                }
            }
        }.start();
        synchronized (initMutex) {
            if (!initMutex[0])
                try {
                    // wait until first connect or first_connection_timeout_millis
                    if (firstTimeoutMillis >= 0)
                        initMutex.wait(firstTimeoutMillis);
                    else
                        initMutex.wait();
                } catch (InterruptedException ie) {
                }
        }
    }

    /**
     * Attempt to connect to inner Proxy Metadata Adapter.
     * If connection_recovery_timeout_millis is configured, the connection is retried
     * after that delay until it succeeds.
     */
    private void connect(boolean forRecovery) {
        // The loop leaves through break only on success. Every failure that is not retried returns
        // without onStart, so notifications stay stopped and pile up in the pending list.
        while (true) {
            if (forRecovery)
                _log.info("Reconnecting inner Proxy Metadata Adapter for recovery");
            else
                _log.info("Connecting inner Proxy Metadata Adapter");
            try {
                // connect now to inner Proxy Metadata Adapter
                super.startStreams(this.initialParams, this.initialConfigDir);
                _log.info("Inner Proxy Metadata Adapter connected");
                break; // succeded
            } catch (MetadataProviderException e) {
                // socket connect or inner Proxy Metadata Adapter init error
                _log.error("Connection error from the inner Proxy Metadata Adapter: " + e);
                // If the sleep is interrupted, control falls through to the give-up path below
                // instead of retrying.
                if (retryTimeoutMillis >= 0) {
                    _log.error("Inner Proxy Metadata Adapter connection failure; retrying in " + retryTimeoutMillis + "ms");
                    try {
                        // give time to inner Proxy Metadata Adapter to get ready
                        Thread.sleep(retryTimeoutMillis);
                        continue; // retry now
                    } catch (InterruptedException ie) {
                    }
                }
            } catch (Throwable t) {
                // Unexpected errors are never retried, even when a retry timeout is configured.
                _log.error("Unexpected exception while connecting the inner Proxy Metadata Adapter: " + t);
            }
            // no retry configured, interrupted or unexpected error
            _log.error("Inner Proxy Metadata Adapter connection failure; no connection will be active");
            // exit with no connection will be active
            return;
        }
        // Reached only after a successful connection; this replays the pending close notifications
        // and re-enables sending.
        asyncNotificationsManager.onStart();
    }

    /**
     * Instance of <code>ExceptionListener</code> to handle fatal errors on socket connections.
     */
    protected ExceptionListener getExceptionListener() {
        // Each call returns a new listener, so the closed flag guards only the receivers given
        // this instance.
        return new ExceptionListener() {
            // protection against multiple notification: we should receive only one
            private boolean closed = false;

            // Several receivers can report the same broken connection; only the first report stops
            // sending and starts a reconnection. Sending is stopped before the streams are torn
            // down, so new close notifications are only queued until onStart replays them.
            public void onException(RemotingException t) {
                // protection against multiple notification
                synchronized (this) {
                    if (this.closed)
                        return;
                    this.closed = true;
                }
                // stop asynch notifications
                asyncNotificationsManager.onStop();
                // stop the internal resources structure
                stop();
                // log the exception and notify the disconnection
                _log.error("Got fatal error from the inner Proxy Metadata Adapter", t);
                // react to the event
                onDisconnection(t);
            }
        };
    }

    /**
     * Called whenever a fatal error is detected on an open socket connection.
     * <BR> It issues a new connection attempt to restore communication with the
     * inner Proxy Metadata Adapter.
     * 
     * @param t the fatal error.
     */
    private void onDisconnection(Throwable t) {
        // start reconnecting for recovery
        new Thread("Proxy Metadata Adapter Connector") {
            // Reconnecting on a new thread keeps the retry sleeps off the receiver thread that
            // reported the error.
            public void run() {
                connect(true);
            }
        }.start();
    }

    /**
     * Extension to deal with credits exception on disconnection.
     */
    protected RemoteMetadataProvider.UserData requestNotifyUser(String user,
            String password, Map httpHeaders, String clientPrincipal)
            throws AccessException, CreditsException, RemotingException {
        // override the method to deal with credits exception on disconnection
        try {
            return super.requestNotifyUser(user, password, httpHeaders, clientPrincipal);
        } catch (DisconnectedException e) {
            // Only a DisconnectedException is turned into a CreditsException; other
            // RemotingExceptions propagate unchanged. With no code configured, the disconnection
            // propagates too.
            if (_notifyUserDisconnectionCode != null)
                throw new CreditsException(_notifyUserDisconnectionCode.intValue(),
                        _notifyUserDefaultMsg, _notifyUserDisconnectionMsg);
            else
                throw e;
        }
    }

    /**
     * Extension to deal with asynchronous close notifications.
     */
    protected void requestNotifySessionClose(String session)
            throws NotificationException, RemotingException {
        // override the method to deal with asynchronous close notifications
        final RequestInfo info = new RequestInfo();
        // The request is serialised once, and this same string is resent if it is replayed after a
        // reconnection.
        info.request = this.metadataProviderProtocol.writeNotifySessionClose(session);
        info.descr = "session close notification for session '" + session + "'";
        info.replyListener = new ReplyListener() {
            public void onReplyReceived(String reply) throws RemotingException {
                try {
                    // The caller has already returned by the time the reply arrives, so a
                    // NotificationException can only be logged here.
                    metadataProviderProtocol.readNotifySessionClose(reply);
                } catch (NotificationException e) {
                    _log.error("Exception caught while requesting "
                            + info.descr, e);
                }
            }

            public void onReceiveError(RemotingException re) {
                re.logError(_log, "Exception caught while requesting "
                        + info.descr);
            }
        };
        // Returns without waiting for the reply, so callers never receive a NotificationException
        // from the remote side.
        asyncNotificationsManager.onNewRequest(info);
    }

    /**
     * Extension to deal with asynchronous close notifications.
     */
    protected void requestNotifyTablesClose(String session, TableInfo[] tables)
            throws NotificationException, RemotingException {
        // override the method to deal with asynchronous close notifications
        final RequestInfo info = new RequestInfo();
        // Same deferred handling as requestNotifySessionClose: the string is built once and may be
        // replayed.
        info.request = this.metadataProviderProtocol.writeNotifyTablesClose(
                session, tables);
        info.descr = "tables close notification for session '" + session + "'";
        info.replyListener = new ReplyListener() {
            public void onReplyReceived(String reply) throws RemotingException {
                try {
                    metadataProviderProtocol.readNotifyTablesClose(reply);
                } catch (NotificationException e) {
                    _log.error("Exception caught while requesting "
                            + info.descr, e);
                }
            }

            public void onReceiveError(RemotingException re) {
                re.logError(_log, "Exception caught while requesting "
                        + info.descr);
            }
        };
        // Returns before the reply arrives; errors from the reply are only logged.
        asyncNotificationsManager.onNewRequest(info);
    }

    /**
     * Struct storing information about requests in the context of the
     * asynchronous notification handling.
     */
    private static class RequestInfo {
        /**
         * Raw request string.
         */
        public String request;

        /**
         * Request description (used to describe the request in log messages).
         */
        public String descr;

        /**
         * Listener that will be notified when the reply is received.
         */
        public ReplyListener replyListener;

        /**
         * Flag to indicate whether the reply has been acknowledged by the
         * Remote Server.
         */
        public boolean acknowledged = false;

        /**
         * Flag to indicate whether the object is no more in the "pending"
         * structure. If the replyListener of an object is called after the
         * object is detached, then the replyListener should do nothing.
         */
        public boolean detached = false;
    }

    /**
     * Component that manages asynchronous notifications.
     * <BR> It works in conjunction with the request sender.
     */
    private class AsyncNotificationsManager {
        /**
         * Flag which indicates whether sending has been stopped, i.e. whether
         * the <code>onStop()</code> method, rather than <code>onStart()</code>,
         * was invoked as the last event.
         */
        private boolean stopped = true;

        /**
         * List of sent but unmatched requests.
         */
        private final LinkedList pending = new LinkedList();

        /**
         * To be invoked with a new <code>RequestInfo</code> object whenever
         * information needs to be acquired about the recive of a notification.
         * <BR> It will automatically send the request to the Remote Server,
         * unless sending has been stopped.
         */
        public void onNewRequest(final RequestInfo info) {
            // With recovery off, the request is sent at once even while stopped and is not
            // tracked, so it is lost if the connection drops.
            if (RobustNetworkedMetadataProvider.this.closeNotificationsRecovery) {
                // wrap the reply listener in order to handle the ack reception and
                // the interruption in case of early reply or exception
                final ReplyListener baseListener = info.replyListener;
                // The wrapper records the reply in the pending list, so a request leaves that list
                // only once the remote side has answered it.
                info.replyListener = new ReplyListener() {
                    public void onReplyReceived(String reply)
                            throws RemotingException {
                        // notify that the ack has arrived
                        onAck(info, true);
                        // pass the ball to the client listener
                        baseListener.onReplyReceived(reply);
                    }

                    // A disconnection does not count as an ack, so the request stays pending and
                    // is resent by onStart. Any other error counts as an ack, so the request is
                    // not retried.
                    public void onReceiveError(RemotingException re) {
                        // notify the client listener
                        baseListener.onReceiveError(re);
                        // notify that the ack has not arrived (not the case of
                        // disconnection)
                        if (!(re instanceof DisconnectedException))
                            onAck(info, false);
                    }
                };
                // Queuing and sending happen under the same lock as onStart. A request is
                // therefore either in onStart's snapshot and replayed, or added after it and sent
                // here; it is never sent twice and never skipped.
                synchronized (this) {
                    // add the listener to the pending queue
                    this.pending.addLast(info);
                    // if not stopped, send the request
                    if (!this.stopped) {
                        RobustNetworkedMetadataProvider.this._requestSender
                                .sendRequest(info.request, info.replyListener);
                    }
                }
            } else {
                // immediately send the request
                RobustNetworkedMetadataProvider.this._requestSender
                        .sendRequest(info.request, info.replyListener);
            }
        }

        /**
         * To be called whenever the ack of an asynchronous request arrives. <BR>
         * In "optimistic" mode, it will pack the first requests in the pending
         * list as long as it encounters <code>info</code>. In "pessimistic"
         * mode, or after finding <code>info</code> in the pending list, whether
         * in "optimistic" or in "pessimistic" mode, the described request will
         * be flagged as acknowledged; the longest consecutive sequence of
         * acknowledged requests at the head of the list will be detached.
         * 
         * @param info
         *            contains information relative to the request whose ack is
         *            received.
         */
        private synchronized void onAck(RequestInfo info, boolean ok) {
            // A detached entry has already left the pending list, so a late reply for it changes
            // nothing.
            if (info.detached)
                return; // was previously packed (optimistic mode)
            // [INV]: if not detached then info is in the pending list
            if (ok && RobustNetworkedMetadataProvider.this.optimisticPlayback) {
                // In optimistic mode, a good reply to info drops every earlier pending request as
                // if it had been answered. Example: with pending [A, B, C], a reply for C detaches
                // A and B, then C is removed too, leaving the list empty.
                while (true) {
                    // [INV]: pending list is not empty
                    assert !this.pending.isEmpty();
                    RequestInfo first = (RequestInfo) this.pending.getFirst();
                    if (first != info) {
                        first.detached = true;
                        this.pending.removeFirst();
                    } else
                        break;
                }
            }
            // In pessimistic mode, a reply for B while A is still pending only marks B. When A is
            // later acknowledged, both A and B are removed together.
            info.acknowledged = true;
            // Only the acknowledged prefix is removed, so the list always keeps the order in which
            // requests were sent.
            while (!this.pending.isEmpty()) {
                RequestInfo first = (RequestInfo) this.pending.getFirst();
                if (!first.acknowledged)
                    break;
                first.detached = true;
                this.pending.removeFirst();
            }
        }

        /**
         * To be invoked when a fatal error was signalled on a socket.
         * It prevents further asynchronous requests from being sent, as
         * a new connection to the Remote Server will be established soon.
         */
        public synchronized void onStop() {
            this.stopped = true;
        }

        /**
         * To be invoked after a new connection to the Remote Server has been
         * established. It recovers all the requests that were still unmatched
         * and re-enables the sending of asynchronous requests.
         */
        public synchronized void onStart() {
            // Works on a snapshot taken under the lock, so replies that arrive during the resend
            // cannot change the list being walked.
            RequestInfo[] playback = (RequestInfo[]) this.pending
                    .toArray(new RequestInfo[0]);
            // remove the flag in order not to packed on ack
            for (int i = 0; i < playback.length; ++i)
                if (playback[i].acknowledged) {
                    assert !RobustNetworkedMetadataProvider.this.optimisticPlayback;
                    RobustNetworkedMetadataProvider._log
                            .warn("Resending possibly duplicated "
                                    + playback[i].descr);
                    // These requests were already answered but were held back behind an unanswered
                    // one. They are resent, so each must be acknowledged again before it can leave
                    // the list.
                    playback[i].acknowledged = false;
                }
            // Resent in the original order, ahead of any request queued after this method releases
            // the lock.
            for (int i = 0; i < playback.length; ++i)
                RobustNetworkedMetadataProvider.this._requestSender
                        .sendRequest(playback[i].request,
                                playback[i].replyListener);
            // Cleared last, while still holding the lock, so no new request can be sent before the
            // replayed ones.
            this.stopped = false;
        }
    }

}
