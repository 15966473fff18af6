package com.soldanor.adapters.proxy;

/**
 * Signalling of internal problems on the protocol.
 * 
 */
@SuppressWarnings("serial")
public class ProtocolException extends RemotingException
{
    /**
     * Always mild, so logging prints only its message without a stack trace.
     */
    public ProtocolException(String msg) {
        super(true, msg);
    }

    /**
     * Wraps a cause; mildness is taken from a RemotingException cause.
     */
    public ProtocolException(String msg, Throwable t) {
        super(msg, t);
    }
}
