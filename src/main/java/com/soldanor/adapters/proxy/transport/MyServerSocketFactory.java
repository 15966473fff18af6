/*
 * Creates TLS server sockets from one keystore and tells registered listeners once when the
 * keystore changes. The constructor builds the SSLContext, starts the keystore watcher, and then,
 * if any protocol or suite setting was given, probes a throwaway socket to fix the protocol and
 * cipher-suite lists. createServerSocket applies those stored lists to each new listening socket.
 * The watcher callback and addInvalidationListener share the invalidated flag and the listener
 * list, and both hold the list's lock. So a listener added after the change runs at once instead
 * of waiting. close stops the watcher.
 */
package com.soldanor.adapters.proxy.transport;

import com.soldanor.utils.tls.GenericLogger;
import com.soldanor.utils.tls.MyKeystoreWatcher;
import com.soldanor.utils.tls.SSLServerSocketHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class MyServerSocketFactory implements SimpleServerSocketFactory {
    private final String context;
    private final SSLServerSocketFactory factory;
    private final String[] enabledCipherSuites;
    private final String[] enabledProtocols;
    private final boolean enforceCipherSuitesOrder;
    private final InetAddress networkInterface;
    private final GenericLogger suitableInitLogger;
    private final MyKeystoreWatcher keystoreWatcher;
    /**
     * Once set to true it is never reset, and it is read and written only while holding the
     * invalidationListeners lock.
     */
    private boolean invalidated = false;
    /**
     * Holds the listeners that wait for the keystore change and doubles as the lock guarding
     * invalidated; the list is empty once invalidation has fired.
     */
    private final List<Runnable> invalidationListeners = new ArrayList<>();

    public MyServerSocketFactory(String context, SSLServerSocketHelper.KeyStoreInfo keyStore,
            int keystorePollSeconds,
            String[] desiredProtocols, Pattern[] undesiredProtPatterns,
            String[] desiredSuites, Pattern[] undesiredSuitesPatterns,
            boolean enforceCipherSuitesOrder, boolean forceDSOrder,
            InetAddress networkInterface, GenericLogger suitableInitLogger)
            throws IOException, GeneralSecurityException
    {
        this.context = context;
        this.suitableInitLogger = suitableInitLogger;
        SSLContext ctx = SSLServerSocketHelper.createSSLContext(
                keyStore, null, true,
                suitableInitLogger);

        // The callback holds the list lock, so checking the flag, running the listeners, clearing
        // the list and setting the flag happen as one step relative to addInvalidationListener,
        // and each listener runs at most once.
        keystoreWatcher = new MyKeystoreWatcher(context, suitableInitLogger) {
            @Override
            public boolean onChanged() {
                synchronized (invalidationListeners) {
                    if (!invalidated) {
                        suitableInitLogger.info("Invalidating keystore at " + keyStore.getPath() + " for " + context);
                        for (Runnable listener : invalidationListeners) {
                            // A listener that throws is swallowed so that the remaining listeners
                            // still run and the flag is still set; if it propagated, the list
                            // would stay uncleared and a later change would run the listeners
                            // again.
                            try {
                                listener.run();
                                
                            } catch (RuntimeException | Error e) {
                                // ignore
                            }
                        }
                        invalidationListeners.clear();
                        invalidated = true;
                    }
                }
                return true;
            }
        };
        keystoreWatcher.start(keyStore, keystorePollSeconds);

        this.factory = ctx.getServerSocketFactory();
        this.enforceCipherSuitesOrder = enforceCipherSuitesOrder;
        this.networkInterface = networkInterface;

        // With no settings at all both fields stay null, and createServerSocket then leaves the
        // provider's default protocols and suites untouched.
        if (desiredProtocols == null && desiredSuites == null && undesiredProtPatterns == null &&
                undesiredSuitesPatterns == null) {
            this.enabledProtocols = null;
            this.enabledCipherSuites = null;
        } else {
            // a temporary socket, only used to inspect the supported protocols and suites
            try (SSLServerSocket soc = (SSLServerSocket) factory.createServerSocket()) {
                SSLServerSocketHelper.HandshakeManager manager = SSLServerSocketHelper.getBasicHandshakeManager(soc);
                // The lists are worked out once here against the probe socket and stored, so every
                // socket made later gets the same choice without probing again.
                this.enabledProtocols = SSLServerSocketHelper.determineProtocols(desiredProtocols,
                        undesiredProtPatterns, manager, context, suitableInitLogger, suitableInitLogger);
                this.enabledCipherSuites = SSLServerSocketHelper.determineCipherSuites(desiredSuites,
                        forceDSOrder, undesiredSuitesPatterns, manager, context, suitableInitLogger, suitableInitLogger);
            }
        }
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // The socket is bound with the shared backlog of 50; a null networkInterface binds all
        // local addresses.
        SSLServerSocket soc = (SSLServerSocket) factory.createServerSocket(
                port, ServerSocketConfigurator.DEFAULT_BACKLOG, networkInterface);

        SSLServerSocketHelper.HandshakeManager manager = SSLServerSocketHelper.getBasicHandshakeManager(soc);
        if (enabledProtocols != null) manager.setEnabledProtocols(enabledProtocols);
        if (enabledCipherSuites != null) manager.setEnabledCipherSuites(enabledCipherSuites);

        // A NoSuchMethodException without a cause means the preference cannot be set. That merits
        // a warning only when server preference was requested, because leaving it off matches the
        // client-preference default. With a cause, the assertion fails when assertions are
        // enabled, and otherwise the cause is logged as a warning.
        try {
            manager.enforceCipherSuitesOrder(enforceCipherSuitesOrder);
        } catch (NoSuchMethodException e) {
            if (e.getCause() == null) {
                if (enforceCipherSuitesOrder) {
                    suitableInitLogger.warn("Server Cipher Suite Preference not supported on "
                            + context);
                } else {
                    suitableInitLogger.debug("Client Cipher Suite Preference already assumed on "
                            + context);
                }
            } else {
                assert false;
                suitableInitLogger.warn("Server Cipher Suite Preference not supported on "
                        + context, e.getCause());
            }
        }
        // Clients are not required to present certificates.
        soc.setNeedClientAuth(false);
        return soc;
    }

    @Override
    public void close() {
        keystoreWatcher.stop();
    }

    /**
     * If the keystore has already changed, the listener runs immediately on the caller's thread
     * while the lock is held, instead of being stored.
     */
    public void addInvalidationListener(Runnable listener) {
        synchronized (invalidationListeners) {
            if (invalidated) {
                assert invalidationListeners.isEmpty();
                listener.run();

            } else {
                invalidationListeners.add(listener);
            }
        }
    }
}
