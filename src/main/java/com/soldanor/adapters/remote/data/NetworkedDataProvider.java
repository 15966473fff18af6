package com.soldanor.adapters.remote.data;

import com.soldanor.adapters.remote.transport.SocketTransport;
import com.soldanor.adapters.remote.transport.Transport;
import com.soldanor.interfaces.data.DataProviderException;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of a {@link com.soldanor.interfaces.data.SmartDataProvider} component 
 * that communicates with the Remote Server through a {@link SocketTransport}.
 * The parameters passed to the {@link #init(Map, File)} method must include:
 * <ul>
 * <li><b>notify_port</b>: the TCP port on which the RemoteDataProvider will listen for connect requests by the Remote Server</li>
 * </ul>
 * <br>See the <a href="RemoteDataProvider.html">RemoteDataProvider</a> class for further details.
 */
public class NetworkedDataProvider extends RemoteDataProvider {
	private static Logger _log = LoggerFactory.getLogger(NetworkedDataProvider.class);
    
	/** Overrides the base class method to connect the RemoteDataProvider to the Remote Server, 
	 * using the streams provided by the {@link SocketTransport}.
	 * @param configDir the adapters configuration base directory 
	 */
	@Override
	public void init(Map params, File configDir) throws DataProviderException {
		// Base initialization runs first. The EOS count limit and sleep time are then forced to
		// zero, overriding whatever the base step left there.
		super.init(params, configDir);
		
		// Set the EOS sleep time and count limit to zero
		_eosCountLimit = 0;
		_eosSleepTime = 0;

		Transport transport = null;
		try {
			String notifyPort = (String) params.get("notify_port");
			// Only the presence of notify_port is checked here. The whole params map is then
			// handed to the transport.
			if (notifyPort == null || notifyPort.length() == 0) {
				throw new IllegalArgumentException(
					"Invalid param 'notify_port': a notify listening port must be specified");
			}
			transport = new SocketTransport();
			transport.connect(params);
		} catch (Exception e) {
			// Any failure, including the missing-port check, is logged and rethrown as
			// DataProviderException with only its message. The streams below then stay unassigned.
			_log.error("Exception caught while trying to connect",e);
			throw new DataProviderException(
				"Exception caught while trying to connect: " + e.getMessage());
		} catch (Throwable t) {
			_log.error("Unexpected problem while trying to connect",t);
			throw new DataProviderException(
				"Unexpected problem while trying to connect: " + t.getMessage());
		}
		// Reached only after a successful connect.
		_requestStream = transport.getRequestStream();
		_replyStream   = transport.getReplyStream();
		_notifyStream  = transport.getNotifyStream();
	}

}
