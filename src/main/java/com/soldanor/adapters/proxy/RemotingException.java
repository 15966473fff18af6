/*
 * Base exception that records whether a failure is mild or severe, and that flag decides how it is
 * logged and rethrown. A mild one logs only its message and becomes a RuntimeException tagged
 * "[MILD]" that carries just the text, while a severe one keeps itself as the cause.
 */
package com.soldanor.adapters.proxy;

import org.slf4j.Logger;

/**
 * Base for remoting exceptions, detecting mild or severe conditions.
 * 
 */
@SuppressWarnings("serial")
public abstract class RemotingException extends Exception
{
    private final boolean isMild;

    protected RemotingException(boolean isMild, String msg) {
        super(msg);
        this.isMild = isMild;
    }

    protected RemotingException(String msg, Throwable t) {
        super(msg, t);
        // A wrapped remoting exception passes its mildness on, and any other cause counts as
        // severe.
        if (t instanceof RemotingException) {
            this.isMild = ((RemotingException)t).isMild;
        } else {
            // default to severe
            this.isMild = false;
        }
    }

    public RuntimeException getRuntimeException() {
        if (isMild) {
            return new RuntimeException("[MILD]" + this.getMessage());
        }
        return new RuntimeException(this); 
    }

    public void logError(Logger logger, String msg) {
        if (isMild) {
            logger.error(msg + ": " + this.getMessage());
        } else {
            logger.error(msg, this);
        }
    }
}
