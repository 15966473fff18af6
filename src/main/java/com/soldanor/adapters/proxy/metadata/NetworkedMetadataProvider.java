/*
 * Connects a metadata adapter proxy to a remote server over a socket transport and initializes it.
 * `init` delegates to `startStreams`, which first builds the parameters to forward and then opens
 * a `SocketTransport`. Through the validator's `validateRR`, it wraps a request/reply channel in a
 * `RequestSender`, optionally waits for and checks remote credentials, and commits the sender into
 * the shared `_requestSender` fields when the commit token is acquired. It then sends the remote
 * init request and checks the returned attributes. Notification channels are always refused, and
 * any failure during `init` stops the streams with a public reason.
 */
package com.soldanor.adapters.proxy.metadata;

import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.InitException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.request_reply.ExceptionListener;
import com.soldanor.adapters.proxy.request_reply.Quittable;
import com.soldanor.adapters.proxy.request_reply.RequestSender;
import com.soldanor.adapters.proxy.request_reply.StatisticsListener;
import com.soldanor.adapters.proxy.transport.SocketTransport;
import com.soldanor.adapters.proxy.transport.Transport;
import com.soldanor.interfaces.metadata.MetadataProviderException;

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
 * Adds the socket connection and handshake to the shared remote metadata logic of
 * `RemoteMetadataProvider`.
 */
public class NetworkedMetadataProvider extends RemoteMetadataProvider {
  // statistics client
  private final StatisticsListener statisticsListener;

  public NetworkedMetadataProvider() {
    super ( null);
    statisticsListener = null;
  }

  protected NetworkedMetadataProvider( String loggerSuffix) {
    super ( loggerSuffix);
    statisticsListener = null;
  }
  protected NetworkedMetadataProvider( String loggerSuffix, StatisticsListener statisticsListener) {
    super ( loggerSuffix);
    this.statisticsListener = statisticsListener;
  }

  @Override
  public void init(Map params, File configDir) throws MetadataProviderException {
    _log.info("Proxy Metadata Adapter starting");

    super.init(params, configDir);

    // `done` stays false on every exception path, so the finally block stops the streams only on
    // failure. Each catch records a public reason before rethrowing, and `RuntimeException` and
    // `Error` also trigger cleanup.
    boolean done = false;
    String publicFailReason = null;
    try {
      startStreams( params, configDir, null);
      done = true;
    } catch ( ConnectionException e) {
      publicFailReason = "connection failed";
      // Connection and init failures reach the caller as a `MetadataProviderException` carrying
      // only the message, while the public reason goes to `stopStreams`.
      throw new MetadataProviderException ( e.getMessage());
    } catch ( InitException e) {
      publicFailReason = e.getPublicReason();
      throw new MetadataProviderException ( e.getMessage());
    } catch ( MetadataProviderException e) {
      publicFailReason = "MetadataProviderException on init";
      throw e;
    } catch ( RuntimeException | Error t) {
      publicFailReason = "connection error";
      throw t;
    } finally {
      if ( ! done) {
        stopStreams( publicFailReason);
      }
    }
    _log.info("Proxy Metadata Adapter started with protocol version " + maxVersion);
  }

  /**
   * Runs the base initialization without opening any stream or contacting the remote server.
   */
  protected void initEmpty ( Map params, File configDir) throws MetadataProviderException {
    super.init(params, configDir);
  }

  public void startStreams(Map params, File configDir, final String suffix) throws MetadataProviderException, InitException, ConnectionException {
    Transport transport = null;
    Map remoteParams;
    try {
      // A non-empty `notify_port` is rejected because this adapter uses only a request/reply
      // channel. The `IllegalArgumentException` is logged and rethrown by the `RuntimeException`
      // catch below.
      String notifyPort = (String) params.get ( SocketTransport.PARAM_NOTIFY_PORT);
      if ( notifyPort != null && notifyPort.length() != 0) {
        throw new IllegalArgumentException ( "Invalid configuration: param 'notify_port' cannot be used for Metadata Adapters");
      }
      // Computed before connecting, so a `ConfigException` here is reported before any socket is
      // opened.
      remoteParams = extractRemoteParams ( params);

      transport = new SocketTransport ( _name);
      transport.connect(params, configDir, new Transport.Validator() {
        @Override
        public Quittable validateRR(String id, InetAddress remoteAddress, OutputStream requestStream, InputStream replyStream,
            Semaphore commitToken)
                throws ConnectionException, InitException, ProtocolException
        {
          final String CONTEXT = "request/reply channel on " + _name;

          // For example, suffix "A" and id "3" give "A-3", and a null suffix gives "-3".
          String mySuffix = (suffix != null ? suffix : "") + "-" + id;
          ExceptionListener localExceptionListener = createExceptionListener();
          RequestSender requestSender = new RequestSender ( _name, mySuffix, requestStream, replyStream, _timeout, localExceptionListener, _keepAliveTimeout, statisticsListener);
          requestSender.supportRemoteCredentials ( supportRemoteCredentials);
          // If validation throws before `done` is set, the finally block quits the sender. The
          // reason is null unless an `InitException` supplied one.
          boolean done = false;
          String failPublicReason = null;
          try {
            String authenticatedUser = null;
            boolean enforceCredentials = ( configuredCredentials != null);
            // The future is obtained before `start()`, so it is already in place when the sender
            // begins reading replies.
            CompletableFuture<Map<String,String>> futureCredentials = enableReplyCredentials ( requestSender, enforceCredentials);
            requestSender.start();
            if ( enforceCredentials) {
              // authentication is required in this case: just wait for the credentials to be received and validated
              Map<String,String> remoteCredentials;
              try {
                // Blocks the validating thread until the credentials arrive or the future
                // completes exceptionally.
                remoteCredentials = futureCredentials.get();
              }
              catch ( InterruptedException e) {
                // this is likely a situation of error, but the interruption is not expected
                throw new ConnectionException ( true, "Interrupted while trying to authenticate the Remote Server on " + CONTEXT);
              }
              catch ( ExecutionException e) {
                // `ConnectionException` and `ProtocolException` causes keep their type with added
                // context; any other cause is reported as a `ConnectionException`.
                if ( e.getCause() instanceof ConnectionException) {
                    throw new ConnectionException ( "Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                }
                else if ( e.getCause() instanceof ProtocolException) {
                  throw new ProtocolException ( "Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                }
                else {
                  assert false;
                  throw new ConnectionException ( "Exception caught while trying to authenticate the Remote Server on " + CONTEXT, e.getCause());
                }
              }
              if ( remoteCredentials == null) {
                throw new ProtocolException ( "Credentials expected at the beginning of " + CONTEXT);
              }

              // Close-message support is set before `acceptRemoteCredentials`, so it is already in
              // effect if acceptance throws and the finally block quits the sender.
              boolean supportCloseMessageOnStartup = getAuthOutcomeSupport ( remoteCredentials, CONTEXT);
              requestSender.supportCloseMessage ( supportCloseMessageOnStartup);

              try {
                authenticatedUser = acceptRemoteCredentials ( remoteCredentials, CONTEXT);
              }
              catch ( InitException e) {
                // Keeps the public reason of the original exception and prefixes the channel
                // context to the message.
                throw new InitException ( e.getPublicReason(), "Proxy Adapter initialization error on " + CONTEXT + ": " + e.getMessage());
              }
            }
            else {
              // authentication of the remote server is not required: tell the initialization code
              // that it can proceed, just taking care of unexpected credentials arrival
              futureCredentials = futureCredentials.thenApply ( (credentials) -> {
                ignoreRemoteCredentials ( credentials, CONTEXT);
                boolean supportCloseMessageOnStartup = getAuthOutcomeSupport ( credentials, CONTEXT);
                requestSender.supportCloseMessage ( supportCloseMessageOnStartup);
                return credentials;
              });
              // Any failure in the chain is logged and turned into a null result, so the later
              // `thenAccept` still runs, with null credentials.
              futureCredentials = futureCredentials.exceptionally( (thr) -> {
                logAsyncError ( thr, "Exception caught in the initialization phase on " + CONTEXT);
                return null;
              });
            }

            // Set before the token check, so the takeover path quits the sender once with
            // "takeover" and not again in the finally block.
            done = true;

            // The sender becomes the provider's active channel only if the token is acquired;
            // otherwise it is quit and null is returned.
            if ( commitToken.tryAcquire()) {
              _requestSender = requestSender;
              _rrRemoteAddress = remoteAddress;
              _rrAuthenticatedUser = authenticatedUser;

              // In the enforced case the future is already complete, so this identity check runs
              // immediately; otherwise it runs whenever the credentials arrive.
              futureCredentials.thenAccept ( (credentials) ->  {
                boolean accepted = acceptRemoteServerInstanceIdentity ( credentials, CONTEXT, true);
                assert accepted;
              });

              localExceptionListener.setGlobal();
              // it is fine to initialize the session
              return requestSender;
            }
            else {
              requestSender.quit ( "takeover");
              return null;
            }
          }
          catch ( InitException e) {
            failPublicReason = e.getPublicReason();
            throw e;
          }
          finally {
            if ( ! done) {
              requestSender.quit ( failPublicReason);
            }
          }
        }

        @Override
        public Quittable validateN(String id, InetAddress remoteAddress, InputStream notifyStream, Semaphore commitToken) throws ConnectionException {
          // Notification channels are never expected for metadata adapters, so the stream is
          // closed and the connection is failed.
          assert false;
          try {notifyStream.close();} catch ( IOException e) {}
          throw new ConnectionException ( false, "Metadata adapter configuration error");
        }

      });
    }
    catch ( IOException | GeneralSecurityException e) {
      // I/O and security failures are logged with their stack trace and rethrown as a
      // `ConnectionException`.
      _log.error("Exception caught while trying to connect on " + _name, e);
      throw new ConnectionException ( false, "Exception caught while trying to connect: " + e.getMessage());
    }
    catch ( ConnectionException e) {
      e.logError(_log, "Exception caught while trying to connect on " + _name);
      throw new ConnectionException ( "Exception caught while trying to connect", e);
    }
    catch ( ConfigException e) {
      // Configuration errors are logged without a stack trace and rethrown as a
      // `ConnectionException` built with the flag set to true.
      _log.error("Proxy Adapter configuration error on " + _name + ": " + e.getMessage());
      throw new ConnectionException ( true, e.getMessage());
    }
    catch ( RuntimeException | Error t){
      _log.error("Unexpected problem while trying to connect on " + _name, t);
      throw t;
    }

    // `connect` returning normally implies a sender was committed; one that has already closed
    // means the channel failed right after the handshake.
    assert ( _requestSender != null);
    if ( _requestSender.isClosed()) {
      throw new MetadataProviderException ( "Unexpected problem while trying to connect on " + _name);
    }

    try {
      // Sends the forwarded parameters and validates the attributes returned by the remote
      // adapter. Each failure type is logged and mapped to an `InitException` with its own public
      // reason, such as "syntax error" for protocol errors.
      Map<String,String> remoteAttributes = remoteInit ( remoteParams);
      acceptRemoteAdapter ( remoteAttributes);
    } catch ( ProtocolException e) {
      e.logError(_log, "Proxy Adapter initialization error on " + _name + ": " + e.getMessage());
      throw new InitException ( "syntax error", e.getMessage());
    } catch ( InitException e) {
      _log.error("Proxy Adapter initialization error on " + _name + ": " + e.getMessage());
      throw new InitException ( e.getPublicReason(), e.getMessage());
    } catch ( MetadataProviderException e) {
      _log.error("Exception caught while trying to initialize the Remote Server on " + _name + ": " + e.getMessage());
      throw e;
    } catch ( GenericRemoteException e) {
      e.logError(_log, "Exception caught while trying to initialize the Remote Server on " + _name);
      throw new InitException ( "exception on init", e.getMessage());
    } catch ( ElaborationException|ConnectionException e) {
      e.logError(_log, "Exception caught while trying to initialize the Remote Server on " + _name);
      throw new InitException ( "initialization failed", e.getMessage());
    } catch ( RuntimeException | Error t){
      _log.error("Unexpected problem in Proxy Adapter initialization on " + _name, t);
      throw t;
    }

    // Applies the configured close-message support after init, replacing the value derived from
    // the startup credentials.
    _requestSender.supportCloseMessage ( supportCloseMessage);
  }

  @Override
  protected Map extractRemoteParams ( Map params) throws ConfigException {
    Map remoteParams = super.extractRemoteParams ( params);
    // The adapter set parameter is copied as is. The protocol version and keepalive hint are added
    // only when their support flags are set, and the hint only when it is non-null.
    remoteParams.put ( ADAPTERSET_PARAM, params.get ( ADAPTERSET_PARAM));

    if ( supportVersionParam) {
      remoteParams.put ( PROTOCOL_VERSION_PARAM, maxVersion);
    }
    if ( supportKeepaliveHintParam && keepAliveHint != null) {
      remoteParams.put ( KEEPALIVE_HINT_PARAM, keepAliveHint);
    }
    return remoteParams;
  }

}
