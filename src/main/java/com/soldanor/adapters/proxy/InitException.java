package com.soldanor.adapters.proxy;

/**
 * Exception related to init credentials and/or protocol version negotiation.
 * 
 */
@SuppressWarnings("serial")
public class InitException extends Exception
{
    /**
     * Short reason meant for the remote party, separate from the detailed message.
     */
    private final String publicReason;

    public InitException(String publicReason, String msg) {
        super(msg);
        this.publicReason = publicReason;
    }

    public String getPublicReason() {
        return publicReason;
    }
}
