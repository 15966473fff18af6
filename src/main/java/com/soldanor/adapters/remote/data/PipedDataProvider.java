/*
 * Runs the base init's shared configuration first, then connects a LocalPipeTransport with the
 * same params. Any Exception or other Throwable from that is logged and rethrown as a
 * DataProviderException. Only on success are the transport's request, reply and notify streams
 * stored in the inherited fields.
 */
package com.soldanor.adapters.remote.data;

import com.soldanor.adapters.remote.transport.LocalPipeTransport;
import com.soldanor.adapters.remote.transport.Transport;
import com.soldanor.interfaces.data.DataProviderException;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of a {@link com.soldanor.interfaces.data.SmartDataProvider} component 
 * that communicates with the Remote Server through a {@link LocalPipeTransport}.
 * <br>See the <a href="RemoteDataProvider.html">RemoteDataProvider</a> class for further details.
 */
public class PipedDataProvider extends RemoteDataProvider {
	private static Logger _log = LoggerFactory.getLogger(PipedDataProvider.class);

	@Override
	public void init(Map params, File configDir) throws DataProviderException {
		// Base configuration errors propagate before any pipe is opened.
		super.init(params, configDir);
		
		Transport transport = null;
		try {
			transport = new LocalPipeTransport();
			transport.connect(params);
		} catch (Exception e) {
			_log.error("Exception caught while trying to connect",e);
			throw new DataProviderException(
				"Exception caught while trying to connect: " + e.getMessage());
		} catch (Throwable t) {
			_log.error("Unexpected problem while trying to connect",t);
			throw new DataProviderException(
				"Unexpected problem while trying to connect: " + t.getMessage());
		}
		// Reached only when connect returned normally, so transport is non-null here.
		_requestStream = transport.getRequestStream();
		_replyStream   = transport.getReplyStream();
		_notifyStream  = transport.getNotifyStream();
	}
}
