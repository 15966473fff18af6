/*
 * Shared base for remote providers: reads timeout, keep-alive, credential and identity settings at
 * init, then checks what a remote server presents when it connects. baseInit must run first,
 * because it fills the timeouts, the keep-alive hint, the configured credentials and the maximum
 * protocol version, which is read from a bundled resource; it also switches off features that
 * version predates. During the handshake, subclasses pass the attributes sent by the server to
 * acceptRemoteAdapter, acceptRemoteCredentials or ignoreRemoteCredentials,
 * acceptRemoteServerInstanceIdentity and getAuthOutcomeSupport. Checking an older remote version
 * can turn off further features. The sender and receiver fields hold the live channels, which
 * stopStreams shuts down.
 */
package com.soldanor.adapters.proxy;

import com.soldanor.adapters.proxy.request_reply.AuthenticatingNotifyListener;
import com.soldanor.adapters.proxy.request_reply.DisconnectedException;
import com.soldanor.adapters.proxy.request_reply.ExceptionListener;
import com.soldanor.adapters.proxy.request_reply.NotifyReceiver;
import com.soldanor.adapters.proxy.request_reply.ReplyListener;
import com.soldanor.adapters.proxy.request_reply.RequestSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Convenience superclass of the various remoted providers. 
 * A number of standard configuration parameters and functions are managed.
 *  
*/
public abstract class BaseRemoteProvider
extends MinimalRemoteProvider {
    
    
    /* Property names to be read */
    public static final String PARAM_TIMEOUT = "timeout";
    public static final String PARAM_KA_TIMEOUT = "keepalive_timeout_millis";
    public static final String PARAM_KA_HINT = "keepalive_hint_millis";
    public static final String PARAM_AUTH = "auth";
    /**
     * Resolves to "auth.credentials"; each credential pair sits under its own sub-key, as in
     * auth.credentials.<id>.user and auth.credentials.<id>.password.
     */
    public static final String PARAM_CREDENTIALS_BASE = PARAM_AUTH + ".credentials";
    public static final String PARAM_USER_SUFFIX = "user";
    public static final String PARAM_PASSWORD_SUFFIX = "password";
    public static final String PARAM_BASEDIR = "base_dir";
    public static final String PARAM_IDENTITY = "CHECK_IDENTITY";
    
    /* Default values */
    public static final long DEFAULT_TIMEOUT = 10000;
    /**
     * With -1 the keep-alive check stays off; baseInit treats any value not above zero the same
     * way when it derives the hint.
     */
    public static final long DEFAULT_KEEPALIVE_TIMEOUT = -1L; 

    
    /* To be set via configuration parameters but at some point it turns 
     * immutable */
    protected long _timeout;
    /**
     * Only values above zero count as an enabled keep-alive check.
     */
    protected long _keepAliveTimeout;
    /* Normalized hint of the amount of keep-alive time the remote server is
     * supposed to provide, if the protocol is supported. */ 
    protected String keepAliveHint;
    
    /**
     * Maps each configured user to its password; baseInit fills it only when auth is Y, and it is
     * then never empty.
     */
    protected volatile Map<String, String> configuredCredentials;

    
    /* Protocol config. */
    protected final String minVersion = "1.8.0";
    /**
     * Highest protocol version this side implements, read by baseInit from the bundled version
     * resource.
     */
    protected String maxVersion;
    
    /**
     * Off unless CHECK_IDENTITY is Y; while off, acceptRemoteServerInstanceIdentity accepts any
     * identity.
     */
    protected boolean supportRemoteIdentity = false;
    /**
     * These four are cleared together by baseInit when maxVersion is below 1.8.1.
     */
    protected boolean supportVersionParam = true;
    protected boolean supportRemoteProperties = true;
    protected boolean supportRemoteCredentials = true;
    protected boolean supportKeepaliveHintParam = true;
    /**
     * Cleared by baseInit when maxVersion is below 1.8.3.
     */
    protected boolean supportAuthOutcomeRequest = true;
    
    // these may also be turned off upon the remote protocol version
    protected volatile boolean supportSessionData = true;
    protected volatile boolean supportCloseMessage = true;
    
    
    /**
     * Null while no request/reply channel is connected; getRequestSender then hands out a
     * placeholder.
     */
    protected volatile RequestSender _requestSender;
    protected volatile InetAddress _rrRemoteAddress;
    protected volatile String _rrAuthenticatedUser;
    
    protected volatile NotifyReceiver _notifyReceiver;
    protected volatile InetAddress _notifRemoteAddress;
    protected volatile String _notifAuthenticatedUser;
    
    /**
     * Guards the first-confirmed-identity check and its assignment so that they happen as one
     * step.
     */
    protected final Object rsiiMonitor = new Object();
    /**
     * Stays null until a remote identity is confirmed; after that, every identity received must
     * equal this value.
     */
    protected volatile String _optionalRemoteServerInstanceIdentity = null;

    
    /**
     * Constructor, only for subclasses.
     */
    protected BaseRemoteProvider(String loggerSuffix) {
        // The superclass sets up the logger, and the defaults below apply until baseInit overrides
        // them.
        super(loggerSuffix);
        // Set default values
        _timeout = DEFAULT_TIMEOUT;
        _keepAliveTimeout = DEFAULT_KEEPALIVE_TIMEOUT;
        keepAliveHint = null;
    }

    
    /**
     * A non-numeric timeout, keep-alive timeout or hint makes Long.parseLong throw
     * NumberFormatException, which is unchecked and leaves this method. An empty string counts the
     * same as an absent value.
     */
    protected void baseInit(Map params, File configDir, String default_name) throws ConfigException {
        super.baseInit(params, configDir, default_name);
    
        String timeout = (String)params.get(PARAM_TIMEOUT);
        if (timeout != null && timeout.length() > 0) {
            // If not found here, the default value is kept
            _timeout = Long.parseLong(timeout);
        }
        String kaTimeout = (String)params.get(PARAM_KA_TIMEOUT);
        if (kaTimeout != null && kaTimeout.length() > 0) {
            // If not found here, the default value is kept
            _keepAliveTimeout = Long.parseLong(kaTimeout);
        }
        // Without an explicit hint, one is derived from the keep-alive timeout: 10000 gives "8000"
        // (minus 2000), 3000 gives "1500" (half), and a timeout of zero or less gives no hint.
        String kaHint = (String)params.get(PARAM_KA_HINT);
        if (kaHint != null && kaHint.length() > 0) {
            // Found here
            long _keepAliveHint = Long.parseLong(kaHint);
            // An explicit hint of zero or less disables the hint. A positive one is kept even when
            // it is not below an enabled timeout, with only a warning.
            if (_keepAliveHint > 0) {
                if (_keepAliveTimeout > 0 && _keepAliveHint >= _keepAliveTimeout) {
                    _log.warn("Keepalive time hint configured for " + _name
                            + " too long to be effective, but setting kept.");
                }
                // normalize to simplify future use
                keepAliveHint = Long.toString(_keepAliveHint);
            } else {
                if (_keepAliveTimeout > 0) {
                    _log.warn("Keepalive time hint disabled for " + _name
                            + " event though check enabled, but setting kept.");
                }
                keepAliveHint = null;
            }
        } else {
            // Look for a sensible hint related to _keepAliveTimeout
            if (_keepAliveTimeout >= 4000) {
                // we needn't be highly "optimal", we let the full timeout minus 2 seconds
                keepAliveHint = Long.toString(_keepAliveTimeout - 2000);          
            } else if (_keepAliveTimeout > 0) {
                // a better safe than sorry approach in case of really short timeout
                keepAliveHint = Long.toString(_keepAliveTimeout / 2);
            } else {
                keepAliveHint = null;
            }
        }
        
        String auth = (String)params.get(PARAM_AUTH);
        // Only "Y" in any letter case turns authentication on; readCredentials rejects malformed
        // or duplicate entries, and an empty result is rejected here.
        if (auth != null && auth.equalsIgnoreCase("Y")) {
            // The user is asking to send to the remote party some credentials and verify the remote credentials.
            configuredCredentials = readCredentials(params); 
            if (configuredCredentials.isEmpty())
                throw new ConfigException("No credentials found in the configuration despite parameter " + PARAM_AUTH + " set to Y");
        }
        
        // The call below is made only so that it throws when maxVersion has no valid major.minor
        // form.
        maxVersion = readProtocolVersion();
        // raises an exception if computation fails:
        getSupportedVersionAsOrdinal(maxVersion);
        
        // Compares full ordinals: "1.8.1" becomes (1*1000+8)*1000+1 = 1008001, so only a
        // maxVersion below that clears the first group of flags.
        int maxVersionAsFullOrdinal = getImplementedVersionAsOrdinal(maxVersion);
        if (maxVersionAsFullOrdinal < getImplementedVersionAsOrdinal("1.8.1")) {
            supportVersionParam = false;
            supportRemoteProperties = false;
            supportRemoteCredentials = false;
            supportKeepaliveHintParam = false;
        }
        if (maxVersionAsFullOrdinal < getImplementedVersionAsOrdinal("1.8.3")) {
            supportAuthOutcomeRequest = false;
            supportCloseMessage = false;
        }
        if (maxVersionAsFullOrdinal < getImplementedVersionAsOrdinal("1.9.0")) {
            supportSessionData = false;
        }
        
        assert (!supportSessionData);
        
        // The remote identity check is opt-in, and only "Y" in any letter case enables it.
        String identityFlag = (String)params.get(PARAM_IDENTITY);
        if (identityFlag != null && identityFlag.equalsIgnoreCase("Y")) {
            supportRemoteIdentity = true;
        }
    }

    private volatile RequestSender disconnectedSender = null;
    /**
     * With no connected sender, this returns a placeholder sender built on first use and reused by
     * later calls; once _requestSender is set, that live sender is returned instead.
     */
    public RequestSender getRequestSender() {
        if (_requestSender == null) {
            // always returns the same
            if (disconnectedSender == null) {
                disconnectedSender = new RequestSender(_name, "-0");
            }
            return disconnectedSender;
        } else {
            return _requestSender;
        }
    }
    
    /**
     * Signals the imminent termination of a connected session.
     * 
     */
    public void stopStreams(String publicReason) {
        // Each channel is told to quit only if it exists, so a half-connected session is still
        // closed on the side that is up.
        if (_requestSender != null) {
            _requestSender.quit(publicReason);
        }
        if (_notifyReceiver != null) {
            _notifyReceiver.quit(publicReason);
        }
    }
    
    /**
     * Service method, used by subclasses to create the proper notify listener for them.
     * 
     */
    protected abstract AuthenticatingNotifyListener createNotifyListener(boolean sessionBound);
    
    /**
     * Service method, used by subclasses to create the proper exception listener for them.
     * 
     */
    protected abstract ExceptionListener createExceptionListener();

    /**
     * Service method, used by subclasses to receive the remote credentials (RAC), which come with
     * the reserved id "1" on the request/reply channel. The future gets them, or null if the first
     * reply is not a RAC; its wait is subject to the reply timeout only if they are enforced.
     */
    protected CompletableFuture<Map<String,String>> enableReplyCredentials(RequestSender requestSender, boolean enforceCredentials) {
        CompletableFuture<Map<String,String>> futureCredentials = new CompletableFuture<>();
        // A remote side below 1.8.1 sends no credentials, so the future completes with null at
        // once and no listener is registered.
        if (!supportRemoteCredentials) {
            futureCredentials.complete(null);
            return futureCredentials;
        }
        // The listener completes the future once, either with the parsed reply or with the failure
        // of the channel; the flag makes the reply timeout apply only when credentials are
        // enforced.
        requestSender.acceptUnsolicitedMessage("1", new ReplyListener() {
            public void onReplyReceived(String reply) throws ProtocolException {
                // A null reply means the first message was not a credentials message, and it
                // completes the future with null.
                futureCredentials.complete(reply == null ? null : new RemotingProtocol().readCredentials(reply));
            }
            public void onReceiveError(ProtocolException e) {
                futureCredentials.completeExceptionally(e);
            }
            public void onReceiveError(ConnectionException e) {
                futureCredentials.completeExceptionally(e);
            }
        }, enforceCredentials);
        return futureCredentials;
    }
    
    /* Instance ID utilities */
    private static final SimpleDateFormat sdfTimestamp = new SimpleDateFormat("HHmmss");
    /**
     * Shared by all instances; only the timestamp formatter needs the lock below.
     */
    private static final Random generator = new Random();

    /**
     * Creates an ID for the adapter instance.
     * 
     * @return a String that is reasonably unique for the adapter instance.
     * 
     */
    public static String createInstanceId() {
        // Build a reasonably unique instance id
        int rnd = generator.nextInt();
        String tsVal;
        // SimpleDateFormat keeps internal state and is not thread-safe, so concurrent callers
        // format one at a time.
        synchronized (sdfTimestamp) {
            tsVal = sdfTimestamp.format(new Date());
        }
        // Produces "P" plus the random int in hex plus "T" plus the local time as HHmmss; for
        // example rnd 255 at 14:03:07 gives "Pff" + "T140307". Negative ints print as eight hex
        // digits.
        return "P" + Integer.toHexString(rnd) + "T" + tsVal;
    }

    
    /**
     * Setup custom parameters and flags, to be extracted from configuration.
     * 
     * @param params The configuration parameters.
     * 
     * @throws ConfigException An unrecoverable error occurred while initializing.
     */
    protected Map extractRemoteParams(Map params) throws ConfigException {
        // Returns only the entries that start with the configured remote_params_prefix, or an
        // empty map when no prefix is set.
        return findConfiguredRemoteParams(params);
    }

    /**
     * Returns null when the resource is found by neither lookup.
     */
    public static InputStream getLocalResourceAsStream(String name, Class<?> caller) throws IOException {
        ClassLoader myLoader = caller.getClassLoader();
        // prefer a resource found by this very loader over one found through its parents
        if (myLoader instanceof URLClassLoader) {
            // findResource searches only this loader's own URLs, whereas getResourceAsStream asks
            // the parent loaders first, so a copy bundled next to the caller wins over one higher
            // in the hierarchy.
            URL url = ((URLClassLoader) myLoader).findResource(name);
            if (url != null) {
                return url.openStream();
            } else {
                return myLoader.getResourceAsStream(name);
            }
        } else {
            return myLoader.getResourceAsStream(name);
        }
    }
    
 
    
    private String readProtocolVersion() throws ConfigException {
        // The resource is looked up next to MinimalRemoteProvider, whatever the concrete subclass
        // is.
        try (InputStream verIS = getLocalResourceAsStream("generic_adapter_version.number", MinimalRemoteProvider.class)) {
            if (verIS == null)
                throw new ConfigException("Cannot determine the protocol version");
            try (BufferedReader buffRead = new BufferedReader(new InputStreamReader(verIS))) {
                // Only the first line is used as the version string; an empty resource is treated
                // as missing.
                String version = buffRead.readLine();
                if (version == null)
                    throw new ConfigException("Cannot find the protocol version");
                return version;
            }

        } catch (IOException | RuntimeException | Error t) {
            // I/O and runtime failures, including errors, are wrapped so that init fails with a
            // configuration error.
            throw new ConfigException("Cannot read the protocol version", t);
        }
    }
    

    /**
     * For example, auth.credentials.a.user=u1 with auth.credentials.a.password=p1 yields {u1=p1};
     * every sub-key needs both a non-empty user and a non-empty password.
     */
    private Map<String, String> readCredentials(Map<String, String> params) throws ConfigException {
        Map<String, String> credentials = new HashMap<>();
        // Keys with deeper suffixes are cut back to one level, so ".a.user" and ".a.password" both
        // collapse into "auth.credentials.a".
        Set<String> credKeys = getFirstLevelSubKeys(PARAM_CREDENTIALS_BASE, params, false);
        for (String key : credKeys) {
            // reject the flat form
            if (params.containsKey(key))
                throw new ConfigException("Unexpected property "+ key + " - use subelements");
            // A key such as "auth.credentials.a." reaches the set as "auth.credentials.a", so it
            // is caught here.
            if (params.containsKey(key + "."))
                throw new ConfigException("Unexpected property "+ key + ". - use full subelements");
            
            String user = params.get(key + "." + PARAM_USER_SUFFIX);
            String password = params.get(key + "." + PARAM_PASSWORD_SUFFIX);
            if (user == null || user.length() == 0 || password == null || password.length() == 0) {
                throw new ConfigException("Incomplete credentials configuration for " + key);
            }
            // Two sub-keys naming the same user are rejected even if their passwords match.
            if (credentials.containsKey(user)) {
                throw new ConfigException("Duplicate credentials configuration in " + key);
            }
            _log.info("Access credentials configured for user " + user + " on " + _name);
            credentials.put(user, password);
        }
        return credentials;
    }
    
     /**
      * 
      * @param remoteAttributes null when the remote protocol is unversioned
      * @throws InitException
      * @throws ProtocolException
      */
    protected void acceptRemoteAdapter(Map<String,String> remoteAttributes) throws InitException, ProtocolException {
        String version;
        // Null attributes mean the server sent no version at all; it is then taken to speak
        // minVersion, and pre-1.8.1 versions are allowed.
        if (remoteAttributes == null) {
            // the remote protocol is unversioned: we assume 1.8.0
            version = minVersion;
            acceptRemoteVersion(version, true);
            _log.info("Received no Remote Server protocol version information; assuming " + version + ": accepted.");
        } else {
            // Attributes arrive only from servers that speak 1.8.1 or later, which this side
            // supports only when maxVersion enables those features.
            assert (supportRemoteProperties);
            assert (supportVersionParam);
            // A server that sends attributes must declare its version; otherwise the connection is
            // refused with InitException.
            version = remoteAttributes.get(PROTOCOL_VERSION_PARAM);
            if (version == null) {
                throw new InitException("missing protocol version", "Missing version attribute ARI.version");
            }
            acceptRemoteVersion(version, false);
            _log.info("Received Remote Server protocol version as " + version + ": accepted.");
        }
    }

    /**
     * Returns the accepted user name. Any refusal leaves as InitException before the "Accepted"
     * log line is written.
     */
    protected String acceptRemoteCredentials(Map<String,String> remoteAttributes, String context) throws InitException {
        assert remoteAttributes != null;
        String user = remoteAttributes.get(USER_PARAM);
        String password = remoteAttributes.get(PASSWORD_PARAM);
        
        if (user != null)
            _log.info("Received Remote Server credentials on " + context + " for user "+ user );
        
        acceptCredentials(user, password);

        _log.info("Accepted Remote Server credentials on " + context + " for user "+ user );
        
        return user;
    }
    
    /**
     * Used when credentials are not required: received credentials are only logged as ignored and
     * are never checked.
     */
    protected void ignoreRemoteCredentials(Map<String,String> remoteAttributes, String context) {
        if (remoteAttributes != null) {
            String user = remoteAttributes.get(USER_PARAM);
            if (user != null) {
                _log.warn("Remote Server credentials on " + context + " received: ignored");
            }
        }
    }

    /**
     * An absent identity counts as "". With confirm false, the stored identity is only compared
     * against and never set. Example: the first confirmed call with "A" stores "A", and a later
     * "B" returns false.
     */
    protected boolean acceptRemoteServerInstanceIdentity(Map<String,String> remoteAttributes, String context, boolean confirm) {
        if (! supportRemoteIdentity) {
            return true;
        }
        
        String identity;
        if (remoteAttributes == null) {
            identity = "";
        } else {
            identity = remoteAttributes.get(IDENTITY_PARAM);
            if (identity == null)
                identity = "";
        }
        assert identity != null;
        if (! identity.equals(""))
            _log.info("Checking instance identity received for " + context + ": " + identity );
        else
            _log.info("Checking null instance identity received for " + context);
            
        // Before any identity has been confirmed, every identity is accepted; the first call with
        // confirm set fixes the expected value, even if that value is "".
        synchronized (rsiiMonitor) {
            // the first confirmed identity becomes the one expected from then on
            if (_optionalRemoteServerInstanceIdentity == null) {
                if (confirm) {
                    if (! identity.equals(""))
                        _log.info("Confirming instance identity for " + _name + ": " + identity );
                    else
                        _log.info("Confirming null instance identity for " + _name);
                    _optionalRemoteServerInstanceIdentity = identity;
                }
                return true;
            } else {
                return identity.equals(_optionalRemoteServerInstanceIdentity);
            }
        }
    }

    /**
     * Returns true only when attributes were received, this side's version supports outcome
     * requests, and enableClosePacket reads "true" in any letter case; Boolean.valueOf maps null
     * or any other text to false.
     */
    protected boolean getAuthOutcomeSupport(Map<String,String> remoteAttributes, String context) {
        if (remoteAttributes != null) {
            if (supportAuthOutcomeRequest) {
                String outcomeSupport = remoteAttributes.get(OUTCOME_PARAM);
                return Boolean.valueOf(outcomeSupport);
            }
        }
        return false;
    }

    /**
     * Range bounds compare major.minor only: with maxVersion 1.9.x, a remote "1.9.5" passes the
     * first check, while "1.7" or "2.0" is refused.
     */
    private void acceptRemoteVersion(String remoteVersion, boolean pre181init) throws InitException, ProtocolException {
        assert remoteVersion != null;
        
        try {
            // the remote version must lie within our supported range
            int minVersionAsOrdinal = getSupportedVersionAsOrdinal(minVersion);
            int maxVersionAsOrdinal = getSupportedVersionAsOrdinal(maxVersion);
            
            int remoteVersionAsOrdinal = getSupportedVersionAsOrdinal(remoteVersion);
            if (remoteVersionAsOrdinal < minVersionAsOrdinal || remoteVersionAsOrdinal > maxVersionAsOrdinal) {
                throw new InitException("protocol version refused", "Unsupported protocol version number: "+ remoteVersion);
            }
            
            int remoteVersionAsFullOrdinal = getImplementedVersionAsOrdinal(remoteVersion);
            // The exact version 1.8.1 is always refused. A bare "1.8" becomes 1008999, not
            // 1008001, so it passes.
            if (remoteVersionAsFullOrdinal == getImplementedVersionAsOrdinal("1.8.1")) {
                throw new InitException("protocol version refused", "Unsupported reserved protocol version number: "+ remoteVersion);
            }
            
            // a declared version must not be older than 1.8.1
            if (! pre181init
                    && remoteVersionAsFullOrdinal < getImplementedVersionAsOrdinal("1.8.1")) {
                
                // A server that declares its version must claim at least 1.8.1, so "1.8.0" is
                // refused here, though it is accepted when assumed for an unversioned server.
                throw new InitException("inconsistent protocol version", "Unexpected protocol version number: "+ remoteVersion);
            }

            // Called only so that it throws when maxVersion cannot be read at full precision; that
            // error is then turned into a ProtocolException.
            getImplementedVersionAsOrdinal(maxVersion);
            
            // turn off features possibly not available
            if (remoteVersionAsFullOrdinal < getImplementedVersionAsOrdinal("1.9.0")) {
                // Features can only be turned off here, never back on, so an older server lowers
                // them for this provider from then on.
                supportSessionData = false;
            }
            if (remoteVersionAsFullOrdinal < getImplementedVersionAsOrdinal("1.8.3")) {
                supportCloseMessage = false;
            }
            
        } catch (ConfigException e) {
            // an inconsistent version.number may cause a reject
            throw new ProtocolException(e.getMessage());
        }
    }

    /**
     * Checks a null user and a null password before anything else; an empty string is not treated
     * as missing and goes on to the lookup.
     */
    private void acceptCredentials(String user, String password) throws InitException {
        if (user == null && password == null) {
            throw new InitException("credentials refused", "Missing credentials");
        }
        if (user == null || password == null) {
            throw new InitException("credentials refused", "Incomplete credentials");
        }
        // Reads configuredCredentials, which baseInit fills only when auth is Y.
        if (!configuredCredentials.containsKey(user)) {
            throw new InitException("credentials refused", "Unknown user "+ user);
        }
        if (!configuredCredentials.get(user).equals(password)) {
            throw new InitException("credentials refused", "Wrong password for user "+ user);
        }
    }

    /**
     * Uses major.minor only, split on dots or spaces: "1.9.0" gives 1*1000+9 = 1009. Each part
     * must lie between 0 and 999.
     */
    private static int getSupportedVersionAsOrdinal(String version) throws ConfigException {
        String [] parts = version.split("[\\. ]");
        final int SAFETY_LIMIT = 1000;
        if (parts.length >= 2) {
            int major;
            int minor;
            try {
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
                // check ranges:
                if (major < 0 || major >= SAFETY_LIMIT || minor < 0 || minor >= SAFETY_LIMIT) {
                    throw new ConfigException("Incorrect parts in version number: "+ version);
                }
            } catch (NumberFormatException e) {
                throw new ConfigException("Incorrect syntax in version number: "+ version);
            }
            // any subminor part is ignored on these ordinals
            return major * SAFETY_LIMIT + minor;
        } else {
            throw new ConfigException("Incorrect version number: "+ version);
        }
    }

    /**
     * Adds the subminor as a third base-1000 digit, so "1.8.3" gives 1008003. With no subminor,
     * 999 is used, so "1.8" gives 1008999 and ranks above every 1.8.x.
     */
    private static int getImplementedVersionAsOrdinal(String version) throws ConfigException {
        String [] parts = version.split("[\\. ]");
        final int SAFETY_LIMIT = 1000;
        if (parts.length >= 2) {
            int major;
            int minor;
            try {
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
                // check ranges:
                if (major < 0 || major >= SAFETY_LIMIT || minor < 0 || minor >= SAFETY_LIMIT) {
                    throw new ConfigException("Incorrect parts in version number: "+ version);
                }
                int ordinal = major * SAFETY_LIMIT + minor;
                // Subminor 999 is excluded because it stands for a missing subminor, which keeps
                // "1.8" and an explicit third part distinct.
                if (parts.length >= 3) {
                    int subminor = Integer.parseInt(parts[2]);
                    // check range:
                    if (subminor < 0 || subminor >= SAFETY_LIMIT - 1) {
                        throw new ConfigException("Incorrect parts in version number: "+ version);
                    }
                    return ordinal * SAFETY_LIMIT + subminor;
                } else {
                    return ordinal * SAFETY_LIMIT + SAFETY_LIMIT - 1;
                }
            } catch (NumberFormatException e) {
                throw new ConfigException("Incorrect syntax in version number: "+ version);
            }
        } else {
            throw new ConfigException("Incorrect version number: "+ version);
        }
    }

    /**
     * Returns each direct child key of base: with base "a.b", keys "a.b.x" and "a.b.y.z" give
     * {"a.b.x", "a.b.y"}, and "a.b.y.z" is rejected when enforceSingleLevel is set.
     */
    public static Set<String> getFirstLevelSubKeys(String base, Map<String, String> params, boolean enforceSingleLevel) throws ConfigException {
        if (params.get(base) != null)
            throw new ConfigException("Unexpected parameter " + base + " - use a dot-suffix");
        // A value stored under base itself, or under base followed by a lone dot, is rejected,
        // because only dotted sub-keys are allowed.
        base += ".";
        Set<String> subKeys = new HashSet<String>();
        for (String key : params.keySet()) {
            if (key.startsWith(base)) {
                String suffix = key.substring(base.length());
                if (suffix.length() == 0)
                    throw new ConfigException("Unexpected parameter " + key + " - use a full suffix");
                
                if (suffix.indexOf('.') == -1) {
                    subKeys.add(key);
                } else {
                    if (enforceSingleLevel)
                        throw new ConfigException("Unexpected parameter " + key + " - use a single suffix");

                    // Keeps only the first suffix segment, so several deeper keys collapse into
                    // one entry in the set.
                    String truncated = base + suffix.substring(0, suffix.indexOf('.'));
                    subKeys.add(truncated);
                }
            }
        }
        return subKeys;
    }

    /**
     * Meant for the failures of CompletableFuture stages.
     */
    @SuppressWarnings("resource")
    public void logAsyncError(Throwable thr, String msg) {
        // Futures wrap failures in CompletionException, so the cause is unwrapped before the type
        // checks.
        if (thr instanceof CompletionException) {
            thr = thr.getCause();
        }
        if (thr instanceof ConnectionException) {
            // A DisconnectedException is not logged at all; any other connection failure is logged
            // briefly when mild and with its stack trace when severe.
            if (! (thr instanceof DisconnectedException)) {
                // logged according to the mildness of the exception
                ((ConnectionException) thr).logError(_log, msg);
            }
        } else {
            // Totally unexpected error, signal.
            _log.error(msg, thr);
        }
    }

}
