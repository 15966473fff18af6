/*
 * Connects a data provider to a remote server over two socket channels, one for requests and
 * replies and one for notifications, and then initializes the remote side. init runs the
 * superclass init and then startStreams; if startStreams fails, the streams are stopped with a
 * short public reason. startStreams gives the transport a validator whose two callbacks build a
 * RequestSender or a NotifyReceiver, may block to check remote credentials, and store the channel
 * into shared fields only when they acquire a commit token. Once both channels are stored, it
 * compares their addresses and users, sends the init request built by extractRemoteParams, and
 * only then enables close messages and the notification listener.
 */
package com.soldanor.adapters.proxy.data;

import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.InitException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.request_reply.AuthenticatingNotifyListener;
import com.soldanor.adapters.proxy.request_reply.ExceptionListener;
import com.soldanor.adapters.proxy.request_reply.NotifyReceiver;
import com.soldanor.adapters.proxy.request_reply.Quittable;
import com.soldanor.adapters.proxy.request_reply.RequestSender;
import com.soldanor.adapters.proxy.request_reply.StatisticsListener;
import com.soldanor.adapters.proxy.transport.SocketTransport;
import com.soldanor.adapters.proxy.transport.Transport;
import com.soldanor.interfaces.data.DataProviderException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Concrete implementation of a DataProvider Java interface.  This object can
 * be configured for connecting to a Remote Server.
 */
public class NetworkedDataProvider extends RemoteDataProvider {
    public NetworkedDataProvider() {
        super(null);
    }

    @Override
    public void init(Map params, File configDir) throws DataProviderException {
        _log.info("Proxy Data Adapter starting");
        super.init(params, configDir);
        // Set only after startStreams returns, so the finally block stops the streams on every
        // failure path, including RuntimeException and Error, while a successful start leaves them
        // running.
        boolean done = false;
        String publicFailReason = null;
        try {
            startStreams(params, configDir, null, null);
            
            done = true;
            
        } catch (ConnectionException e) {
            // The connection failure is turned into a DataProviderException that keeps only the
            // message, and "connection failed" is the reason handed to stopStreams.
            publicFailReason = "connection failed";
            // do not log the error here, because it has already been logged close to its throwing point
            throw new DataProviderException(e.getMessage());

        } catch (InitException e) {
            publicFailReason = e.getPublicReason();
            // do not log the error here, because it is found in LS log
            throw new DataProviderException(e.getMessage());

        } catch (DataProviderException e) {
            publicFailReason = "DataProviderException on init";
            throw e;

        } catch (RuntimeException|Error t) {
            publicFailReason = "connection error";
            throw t;

        } finally {
            if (!done) {
                stopStreams(publicFailReason);
            }
        }
        // Reached only when startStreams returned normally, so maxVersion is logged only for a
        // started adapter.
        _log.info("Proxy Data Adapter started with protocol version " + maxVersion);
    }

    /**
     * Runs only the superclass init, with no connection and no remote init, so startStreams can be
     * called afterwards with a thread suffix and a statistics listener, which init always passes
     * as null.
     */
    public void initEmpty(Map params, File configDir) throws DataProviderException {
        super.init(params, configDir);
    }

    /**
     * Connects the request/reply and notification channels and initializes
     * the Remote Server.
     *
     * @param suffix An optional string to be appended to the names of all the threads.
     *               Might be useful to clearly distinguish the threads coming from
     *               this data provider from the ones of another data provider which
     *               could coexist in the same process.
     * @param statisticsListener an optional listener that will be
     *               notified about some low-level events.
     */
    public void startStreams(Map params, File configDir, String suffix, StatisticsListener statisticsListener)
            throws DataProviderException, ConnectionException, InitException {
        // The transport stays local; what outlives this method is the sender and receiver that the
        // validator callbacks store in fields.
        Transport transport = null;
        Map remoteParams;
        try {
            // The notify port is checked first: a missing or empty value throws
            // IllegalArgumentException, which the RuntimeException handler logs and rethrows, and
            // which makes init stop the streams.
            String notifyPort = (String)params.get(SocketTransport.PARAM_NOTIFY_PORT);
            if (notifyPort == null || notifyPort.length() == 0) {
                throw new IllegalArgumentException("Invalid param 'notify_port': a notify listening port must be specified");
            }

            // Remote params are built before any socket is opened, so a ConfigException here
            // reaches the ConfigException handler and becomes a ConnectionException without
            // connecting.
            remoteParams = extractRemoteParams(params);

            transport = new SocketTransport(_name);
            // connect invokes these callbacks with a channel id, the channel streams and a commit
            // token; each callback returns the started object on commit or null when it loses the
            // token.
            transport.connect(params, configDir, new Transport.Validator() {
                @Override
                public Quittable validateRR(String id, InetAddress remoteAddress, OutputStream requestStream, InputStream replyStream, Semaphore commitToken) throws ConnectionException, InitException, ProtocolException {
                    final String CONTEXT = "request/reply channel on " + _name;
                    // For example, a null suffix with id "1" gives "-1", and suffix "A" gives
                    // "A-1".
                    String mySuffix = (suffix != null ? suffix : "") + "-" + id;
                    // A fresh exception listener is made for each attempt and set global only when
                    // the attempt commits.
                    ExceptionListener localExceptionListener = createExceptionListener();
                    RequestSender requestSender = new RequestSender(_name, mySuffix, requestStream, replyStream, _timeout, localExceptionListener, _keepAliveTimeout, statisticsListener);
                    requestSender.supportRemoteCredentials(supportRemoteCredentials);
                    boolean done = false;
                    String failPublicReason = null;
                    try {
                        String authenticatedUser = null;
                        // Credentials are enforced only when configuredCredentials is set;
                        // otherwise the channel is accepted without waiting for them.
                        boolean enforceCredentials = configuredCredentials != null;
                        // The credentials future is obtained before start() so it already exists
                        // when the sender begins running.
                        CompletableFuture<Map<String,String>> futureCredentials = enableReplyCredentials(requestSender, enforceCredentials);
                        requestSender.start();
                        if (enforceCredentials) {
                            Map<String,String> remoteCredentials;
                            try {
                                // Blocks this callback until the remote credentials arrive or the
                                // future fails.
                                remoteCredentials = futureCredentials.get();
                            } catch (InterruptedException e) {
                                throw new ConnectionException(true, "Interrupted while trying to authenticate the Remote Server on " + CONTEXT);
                            } catch (ExecutionException e) {
                                // The cause of the failed future is rewrapped with its own type
                                // and this channel's context; any other cause trips the assertion
                                // and is still reported as a ConnectionException.
                                if (e.getCause() instanceof ConnectionException) {
                                    throw new ConnectionException("Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                                } else if (e.getCause() instanceof ProtocolException) {
                                    throw new ProtocolException("Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                                } else {
                                    assert false;
                                    throw new ConnectionException("Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                                }
                            }
                            // A null result means the channel did not open with credentials, which
                            // is a protocol error when they are enforced.
                            if (remoteCredentials == null)
                                throw new ProtocolException("Credentials expected at the beginning of " + CONTEXT);
                            // Close-message support is first taken from the remote credentials;
                            // after a successful remote init it is overwritten with the configured
                            // supportCloseMessage.
                            boolean supportCloseMessageOnStartup = getAuthOutcomeSupport(remoteCredentials, CONTEXT);
                            requestSender.supportCloseMessage(supportCloseMessageOnStartup);
                            try {
                                // The accepted user is kept for the comparison with the
                                // notification channel; a refusal is rethrown with the same public
                                // reason plus this channel's context.
                                authenticatedUser = acceptRemoteCredentials(remoteCredentials, CONTEXT);
                            } catch (InitException e) {
                                throw new InitException(e.getPublicReason(), "Proxy Adapter initialization error on " + CONTEXT + ": " + e.getMessage());
                            }
                            // The instance identity is checked here with false and again after
                            // commit with true.
                            if (!acceptRemoteServerInstanceIdentity(remoteCredentials, CONTEXT, false))
                                throw new InitException("identity refused", "Proxy Adapter initialization error on " + CONTEXT + ": Unexpected instance identity");
                        } else {
                            // Without enforcement nothing blocks: when the credentials complete
                            // they are passed to ignoreRemoteCredentials and used for
                            // close-message support, and the map is passed on.
                            futureCredentials = futureCredentials.thenApply(remoteCredentials -> {
                                ignoreRemoteCredentials(remoteCredentials, CONTEXT);
                                boolean supportCloseMessageOnStartup = getAuthOutcomeSupport(remoteCredentials, CONTEXT);
                                requestSender.supportCloseMessage(supportCloseMessageOnStartup);
                                return remoteCredentials;
                            });
                            // A failed future is logged and mapped to null, so the later identity
                            // check does not run on an exceptional completion.
                            futureCredentials = futureCredentials.exceptionally((thr) -> {
                                logAsyncError(thr, "Exception caught in the initialization phase on " + CONTEXT);
                                return null;
                            });
                        }
                        // done is set before the commit test, so the finally block never quits a
                        // sender that reached this point; the losing branch quits it itself with
                        // "takeover".
                        done = true;
                        // we just need to check if the commitToken can be acquired here
                        if (commitToken.tryAcquire()) {
                            // arrived here, no exception has been thrown and it is possible to commit
                            _requestSender = requestSender;
                            // Only the attempt that acquires the commit token writes the sender,
                            // address and user fields that startStreams reads once connect
                            // returns.
                            _rrRemoteAddress = remoteAddress;
                            _rrAuthenticatedUser = authenticatedUser;
                            // Only the committed attempt's listener becomes global.
                            localExceptionListener.setGlobal();
                            // The identity check runs again when the credentials complete; a
                            // refusal is reported through the channel's exception listener as a
                            // ProtocolException with public reason "identity refused".
                            futureCredentials.thenAccept(remoteCredentials -> {
                                if (!acceptRemoteServerInstanceIdentity(remoteCredentials, CONTEXT, true)) {
                                    localExceptionListener.onException(requestSender, "identity refused", new ProtocolException("Unexpected instance identity on " + CONTEXT));
                                }
                            });
                            return requestSender;
                        } else {
                            requestSender.quit("takeover");
                            return null;
                        }
                    } catch (InitException e) {
                        // The public reason is kept so the finally block quits the sender with it;
                        // other exceptions leave the reason null.
                        failPublicReason = e.getPublicReason();
                        throw e;
                    } finally {
                        if (!done) {
                            requestSender.quit(failPublicReason);
                        }
                    }
                }
                @Override
                public Quittable validateN(String id, InetAddress remoteAddress, InputStream notifyStream, Semaphore commitToken) throws ConnectionException, InitException, ProtocolException {
                    final String CONTEXT = "notifications channel on " + _name;
                    String mySuffix = (suffix != null ? suffix : "") + "-" + id;
                    // Uses the same configuredCredentials test as the request/reply channel, so
                    // both channels either enforce credentials or skip them.
                    boolean enforceCredentials = configuredCredentials != null;
                    // The notify listener is created knowing whether credentials are enforced, and
                    // it is the source of the credentials future below.
                    AuthenticatingNotifyListener localNotifyListener = createNotifyListener(enforceCredentials);
                    ExceptionListener localExceptionListener = createExceptionListener();
                    NotifyReceiver notifyReceiver = new NotifyReceiver(_name, mySuffix, notifyStream,
                        localNotifyListener, localExceptionListener, _keepAliveTimeout);
                    boolean done = false;
                    String failPublicReason = null;
                    try {
                        String authenticatedUser = null;
                        // Unlike the request/reply channel, the receiver is started before the
                        // credentials future is obtained from its listener.
                        notifyReceiver.start();
                        CompletableFuture<Map<String,String>> futureCredentials = enableNotifyCredentials(localNotifyListener, enforceCredentials);
                        if (enforceCredentials) {
                            Map<String,String> remoteCredentials;
                            try {
                                remoteCredentials = futureCredentials.get();
                            } catch (InterruptedException e) {
                                throw new ConnectionException(true, "Interrupted while waiting for credentials on " + CONTEXT);
                            } catch (ExecutionException e) {
                                if (e.getCause() instanceof ConnectionException) {
                                    throw new ConnectionException("Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                                } else if (e.getCause() instanceof ProtocolException) {
                                    throw new ProtocolException("Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                                } else {
                                    assert false;
                                    throw new ConnectionException("Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                                }
                            }
                            if (remoteCredentials == null)
                                throw new ProtocolException("Credentials expected at the beginning of " + CONTEXT);
                            // This channel takes no close-message setting from the credentials;
                            // only the user and the instance identity are checked.
                            try {
                                authenticatedUser = acceptRemoteCredentials(remoteCredentials, CONTEXT);
                            } catch (InitException e) {
                                throw new InitException(e.getPublicReason(), "Proxy Adapter initialization error on " + CONTEXT + ": " + e.getMessage());
                            }
                            if (!acceptRemoteServerInstanceIdentity(remoteCredentials, CONTEXT, false))
                                throw new InitException("identity refused", "Proxy Adapter initialization error on " + CONTEXT + ": Unexpected instance identity");
                        } else {
                            // Without enforcement the credentials are only passed to
                            // ignoreRemoteCredentials when they arrive.
                            futureCredentials = futureCredentials.thenApply(remoteCredentials -> {
                                ignoreRemoteCredentials(remoteCredentials, CONTEXT);
                                return remoteCredentials;
                            });
                            futureCredentials = futureCredentials.exceptionally((thr) -> {
                                logAsyncError(thr, "Exception caught in the initialization phase on " + CONTEXT);
                                return null;
                            });
                        }
                        // As on the request/reply channel, a receiver past this point is quit only
                        // by the losing branch below, never by the finally block.
                        done = true;
                        // we just need to check if the commitToken can be acquired here
                        if (commitToken.tryAcquire()) {
                            // arrived here, no exception has been thrown and it is possible to commit
                            _notifyReceiver = notifyReceiver;
                            // The notification address and user are stored for the cross-channel
                            // checks after connect.
                            _notifRemoteAddress = remoteAddress;
                            _notifAuthenticatedUser = authenticatedUser;
                            // Only the committed receiver's listener becomes global.
                            localExceptionListener.setGlobal();
                            futureCredentials.thenAccept(remoteCredentials -> {
                                if (!acceptRemoteServerInstanceIdentity(remoteCredentials, CONTEXT, true)) {
                                    localExceptionListener.onException(notifyReceiver, "identity refused", new ProtocolException("Unexpected instance identity on " + CONTEXT));
                                }
                            });
                            return notifyReceiver;
                        } else {
                            // A receiver that loses the commit token is quit with "takeover" and
                            // is not stored.
                            notifyReceiver.quit("takeover");
                            return null;
                        }
                    } catch (InitException e) {
                        failPublicReason = e.getPublicReason();
                        throw e;
                    } finally {
                        if (!done) {
                            // Any failure before done is set quits the receiver, with the public
                            // reason of an InitException or null otherwise.
                            notifyReceiver.quit(failPublicReason);
                        }
                    }
                }
            });
        } catch (IOException|GeneralSecurityException e) {
            // Socket and security failures are logged with their stack trace and become a
            // ConnectionException carrying only their message.
            _log.error("Exception caught while trying to connect on " + _name, e);
            throw new ConnectionException(false, "Exception caught while trying to connect: " + e.getMessage());
        } catch (ConnectionException e) {
            // Logged here with context, and wrapped so init can rethrow it without logging again.
            e.logError(_log, "Exception caught while trying to connect on " + _name);
            throw new ConnectionException("Exception caught while trying to connect", e);
        } catch (ConfigException e) {
            _log.error("Proxy Adapter configuration error on " + _name + ": " + e.getMessage());
            // A configuration error becomes a ConnectionException that keeps the configuration
            // message.
            throw new ConnectionException(true, e.getMessage());
        } catch (RuntimeException|Error t) {
            _log.error("Unexpected problem while trying to connect on " + _name, t);
            throw t;
        }
        // connect is expected to return only after both callbacks have committed, so both fields
        // are set here.
        assert _requestSender != null;
        assert _notifyReceiver != null;
        // A channel may have closed between its commit and this point; that case fails
        // startStreams instead of starting the remote init.
        if (_notifyReceiver.isClosed() || _requestSender.isClosed()) {
            throw new DataProviderException("Unexpected problem while trying to connect on " + _name);
        }

        // Different peer addresses only produce a warning; startStreams continues.
        if (_rrRemoteAddress != null && _notifRemoteAddress != null && ! _rrRemoteAddress.equals(_notifRemoteAddress)) {
            _log.warn("Remote addresses for the request/reply and notification channel are different on " + _name);
        }
        // Users are compared only when both channels authenticated one; otherwise the assertion
        // expects neither to have one.
        if (_rrAuthenticatedUser != null && _notifAuthenticatedUser != null) {
            if (! (_notifAuthenticatedUser.equals(_rrAuthenticatedUser))) {
                _log.warn("Remote users authenticated on request/reply and notification channel are different on " + _name);
            }
        } else {
            assert _rrAuthenticatedUser == null && _notifAuthenticatedUser == null;
        }

        try {
            // Sends the init request with the extracted remote params, and acceptRemoteAdapter
            // checks the attributes returned by the remote server.
            Map<String,String> remoteAttributes = remoteInit(remoteParams);
            acceptRemoteAdapter(remoteAttributes);
        } catch (ProtocolException e) {
            // Each failure of the remote init is logged and, except for DataProviderException and
            // unchecked throwables, mapped to an InitException with a fixed public reason such as
            // "syntax error" or "initialization failed".
            e.logError(_log, "Proxy Adapter initialization error on " + _name + ": " + e.getMessage());
            throw new InitException("syntax error", e.getMessage());
        } catch (InitException e) {
            _log.error("Proxy Adapter initialization error on " + _name + ": " + e.getMessage());
            throw new InitException(e.getPublicReason(), e.getMessage());
        } catch (DataProviderException e) {
            _log.error("Exception caught while trying to initialize the Remote Server on " + _name + ": " + e.getMessage());
            throw e;
        } catch (GenericRemoteException e) {
            e.logError(_log, "Exception caught while trying to initialize the Remote Server on " + _name);
            throw new InitException("exception on init", e.getMessage());
        } catch (ElaborationException|ConnectionException e) {
            e.logError(_log, "Exception caught while trying to initialize the Remote Server on " + _name);
            throw new InitException("initialization failed", e.getMessage());
        } catch (RuntimeException|Error t) {
            _log.error("Unexpected problem in Proxy Adapter initialization on " + _name, t);
            throw t;
        }

        // Reached only after a successful remote init, so the configured close-message support
        // replaces the value taken from the credentials.
        _requestSender.supportCloseMessage(supportCloseMessage);
        // Enabled last, after every check and the remote init have passed; a failure at any
        // earlier step leaves the listener disabled.
        _notifyReceiver.enableListener();

    }

    /**
     * Extracts parameters meant to be sent to the Remote Server.
     *
     * @param params The local configuration params.
     *
     * @return A Map<String,String> containing the remote params.
     */
    @Override
    protected Map extractRemoteParams(Map params) throws ConfigException {
        // Starts from the superclass map and adds to it, so entries put here replace any
        // superclass entries under the same keys.
        Map remoteParams = super.extractRemoteParams(params);

        // add mandatory params
        remoteParams.put(ADAPTERSET_PARAM, params.get(ADAPTERSET_PARAM));
        // The adapter set and data provider values are copied from the local params without any
        // check.
        remoteParams.put(DATAPROVIDER_PARAM, params.get(DATAPROVIDER_PARAM));
        // The protocol version is sent as maxVersion, and only when supportVersionParam is set.
        if (supportVersionParam) {
            remoteParams.put(PROTOCOL_VERSION_PARAM, maxVersion);
        }

        // add optional params from configuration
        if (supportKeepaliveHintParam && keepAliveHint != null) {
            // The keepalive hint is sent only when it is both supported and configured.
            remoteParams.put(KEEPALIVE_HINT_PARAM, keepAliveHint);
        }

        return remoteParams;
    }

}
