package com.soldanor.adapters.remote.request_reply;

import com.soldanor.adapters.remote.RemotingException;

/**
 * An interface which allows to receive notifications from the receivers.
 */
public interface ExceptionListener {
    /**
     * Notifies the listener that an exception occurs.
     */
    public void onException(RemotingException t);
}
