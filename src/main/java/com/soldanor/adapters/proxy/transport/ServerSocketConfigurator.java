/*
 * Turns a flat map of string parameters into a server socket factory. It gives plain sockets
 * unless the "tls" parameter is "Y", and otherwise a MyServerSocketFactory configured from keys
 * under the "tls." prefix. getConfigHelper adapts the map to the ConfigHelper interface by
 * prefixing each lookup key, and getSub nests prefixes so keystore lookups read "tls.keystore."
 * keys. getGenericLogger forwards the TLS helper's logging to an slf4j Logger. getFactory
 * validates the interface address, reads the keystore, protocol and cipher settings through the
 * helper, and rejects conflicting combinations. It also rewraps the helper's tag exceptions as
 * ConfigException.
 */
package com.soldanor.adapters.proxy.transport;

import com.soldanor.adapters.proxy.BaseRemoteProvider;
import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.utils.tls.ConfigHelper;
import com.soldanor.utils.tls.GenericLogger;
import com.soldanor.utils.tls.SSLServerSocketHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ServerSocketConfigurator {
    /**
     * Listen backlog used both by the plain sockets here and by MyServerSocketFactory.
     */
    public static final int DEFAULT_BACKLOG = 50;
    /**
     * 600 seconds, passed to the keystore watcher as its poll interval.
     */
    public static final int keystorePollSeconds = 10 * 60;

    /**
     * All lookups share the same map and base directory; only the key prefix changes between
     * nested helpers.
     */
    private static ConfigHelper getConfigHelper(final String prefix,
            final Map<String, String> params, final File baseDir) {
        return new ConfigHelper() {
            // A suffix wrapped in parentheses loses them, so with prefix "tls" both "(order)" and
            // "order" resolve to "tls.order".
            private final String getKey(String suffix) {
                if (suffix.startsWith("(") && suffix.endsWith(")")) {
                    return prefix + "." + suffix.substring(1, suffix.length() - 1);
                }
                return prefix + "." + suffix;
            }

            @Override
            public int getIntProperty(String key) throws MissingTagException, WrongTagException {
                String val = params.get(getKey(key));
                if (val != null) {
                    try {
                        return Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        throw new WrongTagException("Wrong parameter " + getKey(key)
                                + ": " + e.toString());
                    }
                }
                throw new MissingTagException("Missing parameter " + getKey(key));
            }

            @Override
            public int getIntProperty(String key, int def) {
                String val = params.get(getKey(key));
                if (val != null) {
                    try {
                        return Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException("Wrong parameter " + getKey(key)
                                + ": " + e.toString());
                    }
                }
                return def;
            }

            @Override
            public long getLongProperty(String key, long def) {
                String val = params.get(getKey(key));
                if (val != null) {
                    try {
                        return Long.parseLong(val);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException("Wrong parameter " + getKey(key)
                                + ": " + e.toString());
                    }
                }
                return def;
            }

            @Override
            public String getStringProperty(String key) throws MissingTagException {
                String val = params.get(getKey(key));
                if (val != null && val.length() > 0) {
                    return val;
                }
                throw new MissingTagException("Missing parameter " + getKey(key));
            }

            @Override
            public String getStringProperty(String key, String def) {
                String val = params.get(getKey(key));
                if (val != null && val.length() > 0) {
                    return val;
                }
                return def;
            }

            @Override
            public boolean testStringProperty(String key, String test, boolean def) {
                String val = params.get(getKey(key));
                if (val != null) {
                    return val.equalsIgnoreCase(test);
                }
                return def;
            }

            @Override
            public File getFileProperty(String key) throws MissingTagException {
                String val = params.get(getKey(key));
                if (val != null) {
                    File path = new File(val);
                    if (path.isAbsolute()) {
                        return path;
                    }
                    return new File(baseDir, val);
                }
                throw new MissingTagException("Missing parameter " + getKey(key));
            }

            @Override
            public ArrayList<String> getStringProperties(String multiKey) throws WrongTagException {
                String base = getKey(multiKey);
                Set<String> valKeys;
                try {
                    valKeys = BaseRemoteProvider.getFirstLevelSubKeys(base, params, true);
                } catch (ConfigException e) {
                    throw new WrongTagException(e.getMessage());
                }

                if (valKeys.isEmpty()) {
                    return null;
                }

                ArrayList<String> values = new ArrayList<>();
                for (String key : valKeys) {
                    assert params.containsKey(key);
                    String value = params.get(key);
                    if (value != null && value.length() != 0) {
                        values.add(value);
                    } else {
                        throw new WrongTagException("Ambiguous empty parameter " + key);
                    }
                }
                return values;
            }

            @Override
            public ArrayList<String> getStringPropertiesOrdered(String multiKey) throws WrongTagException {
                String base = getKey(multiKey);
                Set<String> valKeys;
                try {
                    valKeys = BaseRemoteProvider.getFirstLevelSubKeys(base, params, true);
                } catch (ConfigException e) {
                    throw new WrongTagException(e.getMessage());
                }
                if (valKeys.isEmpty()) {
                    return null;
                }

                SortedMap<Integer, String> sorted = new TreeMap<>();
                for (String key : valKeys) {
                    assert params.containsKey(key);
                    String value = params.get(key);
                    if (value != null && value.length() != 0) {
                        int sufPos = key.lastIndexOf('.');
                        assert sufPos != -1;
                        String suffix = key.substring(sufPos + 1);
                        try {
                            // Two distinct keys whose suffixes parse to the same number, such as
                            // "01" and "1", collide here. With assertions enabled that fails the
                            // assertion, and otherwise it throws WrongTagException.
                            String found = sorted.put(Integer.valueOf(suffix), value);
                            if (found != null) {
                                assert false;
                                throw new WrongTagException("Duplicate suffix forbidden for " + key);
                            }
                        } catch (NumberFormatException e) {
                            throw new WrongTagException("Numeric suffix expected in " + key);
                        }
                    } else {
                        throw new WrongTagException("Ambiguous empty parameter " + key);
                    }
                }
                return new ArrayList<String>(sorted.values());
            }

            @Override
            public ConfigHelper getSub(String key) {
                return ServerSocketConfigurator.getConfigHelper(getKey(key), params, baseDir);
            }
        };
    }

    /**
     * Only the levels and overloads the GenericLogger interface declares are forwarded, each
     * straight to the matching slf4j call.
     */
    public static GenericLogger getGenericLogger(final Logger _log) {
        return new GenericLogger() {
            @Override
            public boolean isDebugEnabled() {
                return _log.isDebugEnabled();
            }

            @Override
            public void debug(String msg) {
                _log.debug(msg);
            }

            @Override
            public void debug(String msg, Throwable t) {
                _log.debug(msg, t);
            }

            @Override
            public void info(String msg) {
                _log.info(msg);
            }

            @Override
            public void warn(String msg) {
                _log.warn(msg);
            }

            @Override
            public void warn(String msg, Throwable t) {
                _log.warn(msg, t);
            }
        };
    }

    public static SimpleServerSocketFactory getFactory(String context,
            Map<String, String> params, File configDir, Logger _log)
            throws IOException, GeneralSecurityException, ConfigException
    {
        // The address stays null when the parameter is absent or empty, which makes both factory
        // kinds bind all local addresses.
        final InetAddress address;
        final String intf = params.get(SocketTransport.PARAM_INTERFACE);
        if (intf != null && intf.length() > 0) {
            try {
                // Accepts a host name or a literal IP address; any exception from resolution or
                // the interface lookup is reported as a ConfigException naming the given value.
                address = InetAddress.getByName(intf);
                NetworkInterface.getByInetAddress(address);
            } catch (Exception e) {
                throw new ConfigException(
                        "Invalid param 'interface': '" + intf + "' is not valid network interface");
            }
        } else {
            address = null;
        }

        // Only "Y" in either case enables TLS; any other value, or no value, gives plain sockets.
        String isTLS = params.get("tls");
        if (isTLS != null && isTLS.equalsIgnoreCase("Y")) {
            try {
                ConfigHelper configHelper = getConfigHelper("tls", params, configDir);

                ConfigHelper ksConfigHelper = configHelper.getSub("keystore");
                SSLServerSocketHelper.KeyStoreInfo defaultKeyStore = SSLServerSocketHelper.readKeyStoreConfiguration(
                        ksConfigHelper, "keystore");

                String[] desiredProtocols = SSLServerSocketHelper.getProtocolSettings(configHelper);
                String[] desiredSuites = SSLServerSocketHelper.getCipherSettings(configHelper);
                Pattern[] undesiredProtocols = SSLServerSocketHelper.getBadProtSettings(configHelper);
                Pattern[] undesiredSuites = SSLServerSocketHelper.getBadCipherSettings(configHelper);
                // Both flags default to false when their keys are absent; the second flag is true
                // only for the value "config", ignoring case.
                boolean useCipherSuitesOrder = configHelper.testStringProperty(
                        "enforce_server_cipher_suite_preference", "Y", false);
                boolean forceDSOrder = configHelper.testStringProperty(
                        "enforce_server_cipher_suite_preference.order", "config", false);
                // Setting both the allow list and the remove list for protocols is rejected, and
                // the next check applies the same rule to cipher suites.
                if (desiredProtocols != null && undesiredProtocols != null) {
                    throw new ConfigException(
                            "allow_protocol and remove_protocols cannot be used together");
                }
                if (desiredSuites != null && undesiredSuites != null) {
                    throw new ConfigException(
                            "allow_cipher_suite and remove_cipher_suite cannot be used together");
                }
                // Requiring the configured suite order needs an explicit suite list to take the
                // order from; forceDSOrder on its own, without enforcement, is accepted.
                if (useCipherSuitesOrder && forceDSOrder && desiredSuites == null) {
                    throw new ConfigException(
                            "cannot request the configured order of cipher suites in "
                            + "enforce_server_cipher_suite_preference"
                            + " if " + "allow_cipher_suite"
                            + " is not used");
                }

                GenericLogger logger = getGenericLogger(_log);
                return new MyServerSocketFactory(context, defaultKeyStore,
                        keystorePollSeconds, desiredProtocols, undesiredProtocols,
                        desiredSuites, undesiredSuites, useCipherSuitesOrder, forceDSOrder,
                        address, logger);

            } catch (ConfigHelper.MissingTagException e) {
                // Both tag exception kinds become ConfigException with the same message, so
                // callers only handle ConfigException.
                throw new ConfigException(e.getMessage());
            } catch (ConfigHelper.WrongTagException e) {
                throw new ConfigException(e.getMessage());
            }

        } else {
            // Plain sockets have no keystore to watch, so listeners are dropped without ever
            // running and close has nothing to release.
            return new SimpleServerSocketFactory() {
                @Override
                public ServerSocket createServerSocket(int port) throws IOException {
                    return new ServerSocket(port, DEFAULT_BACKLOG, address);
                }

                @Override
                public void addInvalidationListener(Runnable listener) {
                }

                @Override
                public void close() {
                }
            };
        }
    }
}
