package com.soldanor.adapters.proxy;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience common base of remoted providers and distributed metadata adapters.
 *
 */
public abstract class MinimalRemoteProvider {

    /* Property names to be read */
    public static final String PARAM_NAME = "name";
    public static final String ADAPTERSET_PARAM = "adapters_conf.id";
    public static final String DATAPROVIDER_PARAM = "data_provider.name";
    public static final String INSTANCE_PARAM = "proxy.instance_id";
    /**
     * Names of attributes exchanged with the remote party, not local configuration keys.
     */
    public static final String KEEPALIVE_HINT_PARAM = "keepalive_hint.millis";
    public static final String PROTOCOL_VERSION_PARAM = "ARI.version";
    public static final String USER_PARAM = "user";
    public static final String PASSWORD_PARAM = "password";
    public static final String IDENTITY_PARAM = "identity";
    public static final String OUTCOME_PARAM = "enableClosePacket";

    /* Obsolete parameter, only checked for compatibility */
    public static final String PARAM_INIT_REMOTE = "init_remote";

    public static final String PARAM_REMOTE_PARAMS_PREFIX = "remote_params_prefix";

    /* To be set via configuration parameters but at some point it turns immutable */
    protected String _name;

    // for log names
    private final String loggerSuffix;

    protected Logger _log;


    /**
     * Constructor, only for subclasses.
     */
    protected MinimalRemoteProvider(String loggerSuffix) {
        // Until baseInit runs, log output goes to a logger without the adapter name.
        _name = null;
        if (loggerSuffix != null)
            this.loggerSuffix = "." + loggerSuffix;
        else
            this.loggerSuffix = "";
        _log = LoggerFactory.getLogger("SoldanorProxyAdapters" + this.loggerSuffix);
    }

    protected void baseInit(Map params, File configDir, String default_name) throws ConfigException {

        // (possibly) we can init the logger with a procedural location name
        // (nevertheless, for simplicity, we have the name configurable too)
        String name = (String) params.get(PARAM_NAME);
        if (name != null && name.length() > 0) {
            _name = name;
        } else { // always available
            // The caller's default ensures _name is set even without a name parameter.
            _name = default_name;
        }

        Map remoteParams = findConfiguredRemoteParams(params);

        // custom parameters always carry the ':' of the prefix
        for (Object key : remoteParams.keySet()) {
            // Holds because every collected key starts with a prefix checked to contain ':'.
            assert ((String)key).indexOf(':') != -1;
        }

        String initRemote = (String)params.get(PARAM_INIT_REMOTE);
        if (initRemote != null && initRemote.length() > 0) {
            // Only a value parsing as false is refused; any other value, including typos, just
            // warns.
            boolean _initRemote = Boolean.parseBoolean(initRemote);
            if (! _initRemote) {
                throw new ConfigException("Obsolete setting of init_remote as false, to emulate ARI version 1.4.x or earlier, no longer accepted.");
            } else {
                _log.warn("Obsolete setting of init_remote on " + _name + " ignored; please remove the setting."); 
            }
        }

        // now we can create a Logger suffixed with the name
        _log = LoggerFactory.getLogger("SoldanorProxyAdapters." + _name + loggerSuffix);
    }

    /**
     * Collects every parameter whose key starts with the prefix, including the prefix key itself
     * if it matches.
     */
    protected Map findConfiguredRemoteParams(Map params) throws ConfigException {
        Map remoteParams = new HashMap();

        String prefix = (String)params.get(PARAM_REMOTE_PARAMS_PREFIX);
        if (prefix != null) {
            if (! prefix.contains(":")) {
                throw new ConfigException("The prefix for custom parameters specified in " + PARAM_REMOTE_PARAMS_PREFIX
                        + " for " + _name + " must contain a ':' character.");
            }

            for (Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String) entry.getKey();
                if (key.startsWith(prefix)) {
                    remoteParams.put(key, entry.getValue());
                }
            }
        } else {
            // The key is present but mapped to null, which is refused like an empty prefix.
            if (params.containsKey(PARAM_REMOTE_PARAMS_PREFIX)) {
                throw new ConfigException("The prefix for custom parameters specified in " + PARAM_REMOTE_PARAMS_PREFIX
                        + " for " + _name + " must contain a ':' character. Specifying an empty prefix is also not allowed.");
            }
        }

        return remoteParams;
    }
}
