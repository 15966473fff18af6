package com.soldanor.adapters.proxy;

/**
 * Signalling of a generic exception on the connection (channels).
 * 
 */
@SuppressWarnings("serial")
public class ConnectionException extends RemotingException
{
    /**
     * Builds an exception with the given mildness and message.
     */
    public ConnectionException(boolean isMild, String msg) {
        super(isMild, msg);
    }

    /**
     * Wraps a cause; mildness is taken from a RemotingException cause.
     */
    public ConnectionException(String msg, Throwable t) {
        super(msg, t);
    }
}
