package com.soldanor.adapters.remote.metadata;

import com.soldanor.adapters.remote.transport.SocketTransport;
import com.soldanor.adapters.remote.transport.Transport;
import com.soldanor.interfaces.metadata.MetadataProviderException;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RemoteMetadataProvider} implementation based on a network <em>Stream Connection</em>.
 */
public class NetworkedMetadataProvider extends RemoteMetadataProvider {
    
    private static Logger _log = LoggerFactory.getLogger(NetworkedMetadataProvider.class);

    @Override
    public void init(Map params, File configDir) throws MetadataProviderException {
        super.init(params, configDir);
        
        // These parameters are left to zero for network streams
        _eosCountLimit = 0;
        // Set after super.init, so these zero values replace anything the base initialization
        // assigned.
        _eosSleepTime = 0l;
        
        // Start thread(s) to communicate
        startStreams(params, configDir);
    }
    
    public void startStreams(Map params, File configDir) throws MetadataProviderException {
        
        // Any failure while creating or connecting the socket is logged and rethrown as
        // MetadataProviderException, so init fails before any stream field is set.
        Transport transport = null;
        try {
            transport = new SocketTransport();
            transport.connect(params);
        }
        catch (Exception e) {
            _log.error("Exception caught while trying to connect", e);
            throw new MetadataProviderException("Exception caught while trying to connect: " + e.getMessage());
        }
        catch (Throwable t) {
            _log.error("Unexpected problem while trying to connect", t);
            throw new MetadataProviderException("Unexpected problem while trying to connect: " + t.getMessage());
        }
        
        // Both streams are taken only after a successful connect, and they must be in place before
        // start() begins communicating over them.
        _requestStream = transport.getRequestStream();
        _replyStream = transport.getReplyStream();
        
        start();
    }

    /*
     * Initializes the provider without any streams, then stops it immediately.
     */
    public void initEmpty(Map params, File configDir) throws MetadataProviderException {
    	super.init(params, configDir);
    	
      // These parameters are left to zero for network streams
      _eosCountLimit = 0;
      _eosSleepTime = 0l;
      // With no streams set, start() runs without a connection and stop() follows at once, leaving
      // an initialized provider that never exchanges requests.
      _requestStream = null;
      _replyStream = null;
      start();
      stop();
    }
}
