package com.soldanor.adapters.proxy;

/**
 * Signalling of a generic exception on the elaboration tasks.
 * 
 */
@SuppressWarnings("serial")
public class ElaborationException extends RemotingException
{
    /**
     * Builds an exception with the given mildness and message.
     */
    public ElaborationException(boolean isMild, String msg) {
        super(isMild, msg);
    }

    /**
     * Wraps a cause; mildness is taken from a RemotingException cause.
     */
    public ElaborationException(String msg, Throwable t) {
        super(msg, t);
    }
}
