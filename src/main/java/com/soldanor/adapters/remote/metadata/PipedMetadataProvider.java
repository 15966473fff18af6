/*
 * Connects a RemoteMetadataProvider over a local pipe. init runs the base initialization, then
 * startStreams opens a LocalPipeTransport, takes its request and reply streams and starts the
 * provider. Any connection failure, checked or not, is logged and rethrown as
 * MetadataProviderException carrying only its message.
 */
package com.soldanor.adapters.remote.metadata;

import com.soldanor.adapters.remote.transport.LocalPipeTransport;
import com.soldanor.adapters.remote.transport.Transport;
import com.soldanor.interfaces.metadata.MetadataProviderException;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RemoteMetadataProvider} implementation based on a local <em>PIPE Connection</em>.
 */
public class PipedMetadataProvider extends RemoteMetadataProvider {
    
    private static Logger _log = LoggerFactory.getLogger(PipedMetadataProvider.class);

    @Override
    public void init(Map params, File configDir) throws MetadataProviderException {
        // Parameters and caches are set up before any stream exists, so a connect failure leaves a
        // configured provider on which start was never called.
        super.init(params, configDir);
        
        // Start thread(s) to communicate
        startStreams(params, configDir);
    }
    
    public void startStreams(Map params, File configDir) throws MetadataProviderException {
        
        Transport transport = null;
        try {
            transport = new LocalPipeTransport();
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
        
        _requestStream = transport.getRequestStream();
        _replyStream = transport.getReplyStream();
        
        start();
    }
}
