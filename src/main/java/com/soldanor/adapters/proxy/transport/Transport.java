package com.soldanor.adapters.proxy.transport;

import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.InitException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.request_reply.Quittable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * A generic connector used for the communication with the Remote Adapter
 * counterpart.
 *
 */
public interface Transport {

    /**
     * A validator of requests connections on a side of the transport.
     *
     */
    public interface Validator {

        /**
         * Returns a Quittable when this connection is committed using commitToken, or null when
         * the token was already taken by another attempt; throws when the counterpart does not
         * validate.
         */
        public Quittable validateRR(String id, InetAddress remoteAddress, OutputStream rrOut, InputStream rrIn,
                Semaphore commitToken)
                throws InitException, ConnectionException, ProtocolException;

        /**
         * Same contract as validateRR, for the notify side, which only reads from the counterpart.
         */
        public Quittable validateN(String id, InetAddress remoteAddress, InputStream nIn, Semaphore commitToken)
                throws InitException, ConnectionException, ProtocolException;

    }

    /**
     * Connects the Transport to the reverse counterpart, according to the specified
     * config.
     *
     * @param params
     *            the configuration parameters.
     * @param configDir
     *            the config directory; normally used for resolving relative file
     *            paths.
     * @param validator
     *            a validator for testing requests connections.
     *
     * @throws IOException
     *             in case of I/O errors.
     * @throws GeneralSecurityException
     *             if the configuration involves invalid security parameters (when a
     *             secured connection has been configured).
     * @throws ConfigException
     *             if the configuration is invalid
     * @throws ConnectionException
     *             if the communication with the counterpart fails.
     */
    public void connect(Map params, File configDir, Validator validator) throws IOException, GeneralSecurityException,
            ConfigException, ConnectionException;

}
