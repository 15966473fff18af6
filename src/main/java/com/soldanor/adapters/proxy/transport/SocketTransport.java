package com.soldanor.adapters.proxy.transport;

import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.InitException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.RemotingException;
import com.soldanor.adapters.proxy.request_reply.Quittable;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTransport implements Transport {

    private final String adapterName;
    private final Logger _log;

    public static final String PARAM_REMOTE_ADDRESS_LIST = "remote_address_whitelist";
    public static final String PARAM_REQREPLY_PORT = "request_reply_port";
    public static final String PARAM_NOTIFY_PORT = "notify_port";
    public static final String PARAM_INTERFACE = "interface";
    public static final String PARAM_TIMEOUT = "missing_connection_timeout_millis";

    public SocketTransport(String adapterName) {
        this.adapterName = adapterName;
        _log = LoggerFactory.getLogger("SoldanorProxyAdapters." + adapterName + ".transport");
    }

    @Override
    public void connect(Map params, File configDir, final Validator validator)
            throws IOException, GeneralSecurityException, ConfigException,
            ConnectionException {
        // 1) Accepts connections on the configured ports.
        // 2) Tests the validity of each incoming connection, checking if the
        // counterpart is a Remote Adapter by invoking one of the validate operations;
        // a failed validation is ignored and the port keeps listening.
        // 3) If a notify port is configured, a connection on both ports is needed.
        // If PARAM_TIMEOUT is defined, for example to 500, then once the first
        // connection succeeds just 500 milliseconds are allowed for the second one;
        // if this doesn't happen within the timeout, the first connection is also
        // closed, and this method fails. Otherwise the second connection is awaited
        // with no limit.

        String reqReplyPort = (String) params.get(PARAM_REQREPLY_PORT);
        if (reqReplyPort == null || reqReplyPort.length() == 0) {
            throw new IllegalArgumentException(
                    "Invalid param '" + PARAM_REQREPLY_PORT + "': a request/reply listening port must be specified");
        }
        // A non-numeric port throws NumberFormatException here, before any socket is opened.
        final int rrPort = Integer.parseInt(reqReplyPort);

        // -1 means no notify port, so only the request/reply connection is needed.
        int notifPort = -1;
        String notifyPort = (String) params.get(PARAM_NOTIFY_PORT);
        if (notifyPort != null && notifyPort.length() > 0) {
            notifPort = Integer.parseInt(notifyPort);
        }

        long timeout = -1;
        String missingConnTimeout = (String) params.get(PARAM_TIMEOUT);
        if (missingConnTimeout != null && missingConnTimeout.length() > 0) {
            timeout = Long.parseLong(missingConnTimeout);
        }

        final Set<InetAddress> remoteAddressWhiteList = stringToAddressList(
                (String) params.get(PARAM_REMOTE_ADDRESS_LIST),
                ",");

        final SimpleServerSocketFactory socketFactory = ServerSocketConfigurator.getFactory(
                "Proxy Adapter " + adapterName,
                params,
                configDir,
                _log);

        _log.info("Connecting...");

        // Starts with no permits; each ConnectingThread releases exactly one permit, either when
        // it commits a connection or when it gives up, so connect() acquires once per open port.
        final Semaphore counter = new Semaphore(0);
        abstract class ConnectingThread extends Thread {
            public final ServerSocket serverSocket;
            private final String type;
            public final Semaphore commitToken;
            public volatile Socket committedSocket;
            public volatile Quittable committedQuittable;
            private volatile boolean isInvalidated = false;

            public ConnectingThread(int port, String type) throws IOException {
                super(type + " Socket Connector");
                this.serverSocket = socketFactory.createServerSocket(port);
                // When the factory invalidates its settings, the port stops listening; run() then
                // reports the invalidation instead of a plain error.
                socketFactory.addInvalidationListener(() -> {
                    isInvalidated = true;
                    stopListening();
                });
                this.type = type;
                // One permit per port: a validator that takes it commits its connection, and
                // connect() takes it to forbid further commits; zero available permits therefore
                // means the port is settled.
                this.commitToken = new Semaphore(1);
            }

            protected abstract Quittable validate(String id, Socket socket, Semaphore commitToken)
                    throws ConnectionException, InitException, IOException, ProtocolException;

            @Override
            public void run() {
                // cached thread pool grows as necessary for the new connections and shuts down
                // threads unused for 60s
                ExecutorService executor = Executors.newCachedThreadPool();
                /* This counter is used only for logging purposes, to match each connection
                 * attempt with its result.
                 * Increment with incrementAndGet() to get a 1st counter result equal to 1. */
                final AtomicInteger attemptCounter = new AtomicInteger(0);
                final int localPort = serverSocket.getLocalPort();
                try {
                    if (serverSocket instanceof SSLServerSocket) {
                        _log.info("Waiting for a TLS connection on port " + localPort + "...");
                    } else {
                        _log.info("Waiting for a connection on port " + localPort + "...");
                    }
                    while (true) {
                        // Checked before each accept() because an invalidation that closes the
                        // socket during accept() also surfaces as an IOException.
                        if (isInvalidated) {
                            throw new IOException("Server socket invalidated; will be reopened");
                        }
                        final Socket acceptedSocket = serverSocket.accept();
                        assert acceptedSocket != null;
                        executor.execute(() -> {
                            InetAddress remoteAddress = null;
                            int remotePort = -1;
                            int attemptProg = attemptCounter.incrementAndGet();
                            AttemptLogger attemptLogger = new AttemptLogger(attemptProg);
                            boolean close = true;
                            try {
                                remoteAddress = acceptedSocket.getInetAddress();
                                remotePort = acceptedSocket.getPort();
                                attemptLogger.info("Accepted connection on the " + type +
                                        " socket on port " + localPort +
                                        " from " + remoteAddress + ":" + remotePort);
                                if (acceptedSocket instanceof SSLSocket) {
                                    ((SSLSocket) acceptedSocket).startHandshake();
                                }
                                if (!authorizeRemoteAddress(remoteAddressWhiteList, remoteAddress)) {
                                    attemptLogger.warn("Connection from " + remoteAddress + " is not permitted.");
                                    return;
                                }
                                // throws exception if it doesn't validate
                                committedQuittable = validate(Integer.toString(attemptProg), acceptedSocket, commitToken);
                                // A null result means the validator found the commit token already
                                // taken, so this connection lost the race; the validator keeps the
                                // socket, hence close stays false.
                                if (committedQuittable != null) {
                                    // the validation committed this connection
                                    this.committedSocket = acceptedSocket;
                                    _log.info("Connected (" +
                                        attemptProg + ") " +
                                        " on port " + localPort +
                                        " from " + remoteAddress + ":" + remotePort);
                                    counter.release();
                                    // no other connections are admitted on this port
                                    stopListening();
                                    close = false;
                                } else {
                                    _log.warn("Connection (" + attemptProg + ") on port " + localPort +
                                        " from " + remoteAddress + " succeeded too late: discarded.");
                                    close = false;
                                }
                            } catch (InitException initExc) {
                                // that was a 'regular' failure on the Adapter side: should be advised
                                attemptLogger.error(
                                        "Error while trying a connection from " +
                                        remoteAddress + ":" + remotePort + " " + initExc);
                                // After an InitException, a ProtocolException or a
                                // ConnectionException the socket is left open, presumably for the
                                // validator to dispose of, while IOException and unexpected
                                // throwables close it here.
                                close = false;
                            } catch (IOException ioe) {
                                // e.g. failure of the streams used by the validators
                                // or SSLHandshakeException
                                // [here close is true]
                                attemptLogger.error("Error while trying a connection from " +
                                        remoteAddress + ":" + remotePort, ioe);
                            } catch (ProtocolException | ConnectionException me) {
                                // protocol or connection failures reported by a validator
                                attemptLogger.error(
                                        "Error while trying a connection from " +
                                            remoteAddress + ":" + remotePort, me);
                                close = false;
                            } catch (RuntimeException | Error exc) {
                                // not expected during connection
                                attemptLogger.error("Exception caught while trying a connection on the " + type +
                                    " socket from " + remoteAddress + ":" + remotePort, exc);
                            } finally {
                                if (close) {
                                    // close the socket unless it has been kept
                                    try {
                                        acceptedSocket.close();
                                    } catch (IOException ioe) {
                                        attemptLogger.warn(
                                                "Unexpected failure closing connection on " +
                                                remoteAddress + ":" + remotePort,
                                                ioe);
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException | RuntimeException | Error exc) {
                    // Taking the token here closes the port to late validators; if it was already
                    // taken, a connection was committed and the counter was already released, so
                    // it must not be released twice.
                    if (commitToken.tryAcquire()) {
                        // no connection was committed on this port: give up on it
                        committedSocket = null;
                        if (isInvalidated) {
                            _log.warn("Server socket invalidated; will be reopened");
                        } else {
                            _log.error("Exception caught while waiting for connections on the " + type + " socket",
                                    exc);
                        }

                        // release the counter in any case, because this thread doesn't
                        // commit to accept connections anymore; if connect() is waiting,
                        // it will find no successful sockets on this channel
                        counter.release();
                    } else if (!(exc instanceof IOException)) {
                        _log.info("Exception caught while waiting for connections on the " + type + " socket",
                                exc);
                    }
                } finally {
                    stopListening();
                    // shutdownNow interrupts validations still running for this port.
                    executor.shutdownNow();
                }
            }

            private void stopListening() {
                int localPort = serverSocket.getLocalPort();
                if (!serverSocket.isClosed()) {
                    _log.info("Stopped waiting on port " + localPort);
                }
                try {
                    serverSocket.close();
                } catch (IOException ioe) {
                    _log.warn("Unexpected failure of listening socket close on " + localPort, ioe);
                }
            }

            private void discard(String publicReason) {
                _log.warn("Must close any pending connection on " + rrPort);
                try {
                    // A committed Quittable is quit, which also passes the reason on; otherwise
                    // the bare socket is closed.
                    if (committedQuittable != null) {
                        committedQuittable.quit(publicReason);
                    } else if (committedSocket != null) {
                        committedSocket.close();
                    }
                } catch (IOException ioe) {
                    _log.warn("Unexpected failure closing the pending connection on " + rrPort, ioe);
                }
            }

            /* This is to format the log messages about the single connection attempts,
             * tagging each of them with its progressive number. */
            class AttemptLogger {
                private final int prog;

                public AttemptLogger(int attemptProg) {
                    this.prog = attemptProg;
                }

                public void info(String message) {
                    logAttempt(message, null, (msg, thr) -> _log.info(msg, thr));
                }

                public void warn(String message) {
                    logAttempt(message, null, (msg, thr) -> _log.warn(msg, thr));
                }

                public void warn(String message, Throwable t) {
                    logAttempt(message, t, (msg, thr) -> _log.warn(msg, thr));
                }

                public void error(String message) {
                    logAttempt(message, null, (msg, thr) -> _log.error(msg, thr));
                }

                public void error(String message, RemotingException t) {
                    logAttempt(message, t, (msg, thr) -> ((RemotingException) thr).logError(_log, msg));
                }

                public void error(String message, Throwable t) {
                    logAttempt(message, t, (msg, thr) -> _log.error(msg, thr));
                }

                private void logAttempt(String message, Throwable t, BiConsumer<String, Throwable> logAction) {
                    String conn = "connection (" + prog + ")";
                    // Check if this {@code ConnectingThread} has already committed.
                    boolean isCommitted = ConnectingThread.this.commitToken.availablePermits() == 0;
                    if (isCommitted) {
                        // Any further attempt is late: mark it with a "late" prefix,
                        // log it at INFO level and fold the cause details into the message
                        conn = "late " + conn;
                        logAction = (msg, thr) -> _log.info(msg, thr);

                        if (t != null) {
                            // For a late attempt the stack trace is dropped and the causes are
                            // appended, for example ": outer: inner".
                            message += extractMsg(t);
                            t = null;
                        }
                    }
                    // "connection" is replaced by the tagged form, so messages without the word
                    // carry no number; for example, prog 3 turns "Connection from X" into
                    // "Connection (3) from X".
                    message = message.replaceAll("connection", conn);
                    message = message.replaceAll("Connection", conn.substring(0, 1).toUpperCase() + conn.substring(1));
                    logAction.accept(message, t);
                }

                private String extractMsg(Throwable t) {
                    String suffix = ": " + t.getMessage();
                    if (t.getCause() != null) {
                        return suffix + extractMsg(t.getCause());
                    }
                    return suffix;
                }
            }
        }

        ConnectingThread reqReplyConnector = null;
        ConnectingThread notifyConnector = null;
        try {
            if (notifPort >= 0) {
                // optionally, open the extra port for the notification socket
                notifyConnector = new ConnectingThread(notifPort, "Notify") {
                    @Override
                    protected Quittable validate(String id, Socket socket, Semaphore commitToken)
                            throws InitException, ConnectionException, ProtocolException, IOException {
                        return validator.validateN(id, socket.getInetAddress(), socket.getInputStream(),
                                commitToken);
                    }
                };
                // start the listener thread for the Notify port
                notifyConnector.start();
            }
            // always open the port for the request/reply
            reqReplyConnector = new ConnectingThread(rrPort, "Request/Reply") {
                @Override
                protected Quittable validate(String id, Socket socket, Semaphore commitToken)
                        throws InitException, ConnectionException, ProtocolException, IOException {
                    return validator.validateRR(id, socket.getInetAddress(),
                            socket.getOutputStream(), socket.getInputStream(),
                            commitToken);
                }
            };
            // start the listener thread for the Request/Reply port
            reqReplyConnector.start();

            // wait until a valid connection is found
            // by acquiring a permit from the counter. It's 0 initially,
            // so wait until one is released by a listening socket
            try {
                counter.acquire();
                // at this point either a connection has been committed
                // or a listener gave up

                if (notifyConnector != null) {
                    // A zero or negative timeout means no limit, so the same wait is used as for
                    // the first connection.
                    if (timeout <= 0) {
                        // just wait for the second connection to come
                        counter.acquire();
                    } else {
                        // start the timer waiting for a second valid connection
                        boolean done = counter.tryAcquire(timeout, TimeUnit.MILLISECONDS);
                        if (!done) {
                            // timeout expired without getting the second connection;
                            // taking a free commit token prevents any further connection on that port
                            if (notifyConnector.commitToken.tryAcquire()
                                    || reqReplyConnector.commitToken.tryAcquire()) {
                                _log.warn("timeout while waiting for the second connection from the counterpart");
                                // in this commit-less case we MUST NOT have both connections
                                assert reqReplyConnector.committedSocket == null || notifyConnector.committedSocket == null;
                            } else {
                                // both tokens were already taken just in time;
                                // so we just wait for the second release
                                counter.acquire();
                            }
                        }
                    }
                }
            } catch (InterruptedException ie) {
                _log.warn("interruption while waiting for connections from the counterpart");
                // Taking the tokens keeps any validator from committing after connect() has
                // decided to stop waiting.
                reqReplyConnector.commitToken.tryAcquire();
                if (notifyConnector != null) {
                    notifyConnector.commitToken.tryAcquire();
                }
            }

            assert reqReplyConnector.commitToken.availablePermits() == 0;
            if (notifyConnector != null) {
                assert notifyConnector.commitToken.availablePermits() == 0;
            }
        } finally {
            // Runs on every path, including exceptions while creating the second server socket, so
            // neither port is left listening.
            if (reqReplyConnector != null) {
                reqReplyConnector.stopListening();
            }
            if (notifyConnector != null) {
                notifyConnector.stopListening();
            }
            // The factory serves this call only, and later ones make their own.
            socketFactory.close();
        }

        // the connectors stopped at this point
        if (notifyConnector != null) {
            // Neither port committed: both listeners gave up, so nothing is open and there is
            // nothing to discard.
            if (reqReplyConnector.committedSocket == null && notifyConnector.committedSocket == null) {
                throw new ConnectionException(true, "Unable to establish the sockets with the counterpart");
            }
            // Only one port committed, after a timeout or interruption; that connection is torn
            // down so a half-open pair is never kept.
            if (reqReplyConnector.committedSocket == null || notifyConnector.committedSocket == null) {
                reqReplyConnector.discard("missing companion connection");
                notifyConnector.discard("missing companion connection");
                throw new ConnectionException(true,
                        "Unable to establish both sockets with the counterpart");
            }
        } else {
            if (reqReplyConnector.committedSocket == null) {
                throw new ConnectionException(true,
                        "Unable to establish the socket with the counterpart");
            }
        }

        _log.info("Connected");
    }

    /**
     * A null or empty whitelist admits every address; otherwise only an exact InetAddress match is
     * admitted.
     */
    private static boolean authorizeRemoteAddress(Set<InetAddress> whiteList, InetAddress remoteAddress) {
        if (whiteList == null || whiteList.isEmpty()) {
            return true;
        } else {
            for (InetAddress whiteListedAddress : whiteList) {
                if (whiteListedAddress.equals(remoteAddress)) {
                    return true;
                }
            }
            // remote address not present in whitelist
            return false;
        }
    }

    private Set<InetAddress> stringToAddressList(String stringList, String separator)
            throws UnknownHostException {
        if (stringList == null) {
            return null;
        }
        Set<InetAddress> list = new HashSet<InetAddress>();
        // A single address with no separator is resolved whole; each entry is resolved with DNS,
        // so an unknown host fails connect() with UnknownHostException.
        if (stringList.indexOf(separator) < 0) {
            list.add(InetAddress.getByName(stringList));
            return list;
        }
        StringTokenizer tokenizer = new StringTokenizer(stringList, separator);
        while (tokenizer.hasMoreTokens()) {
            list.add(InetAddress.getByName(tokenizer.nextToken()));
        }
        return list;
    }

}
