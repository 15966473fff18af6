package com.soldanor.adapters.remote.request_reply;

import com.soldanor.adapters.remote.RemotingException;

/**
 * An interface which allows to receive notifications from the <code>NotifyReceiver</code> component.
 * 
 * @see NotifyReceiver
 */
public interface NotifyListener {
    /**
     * Notifies the listener that a notification has been received.
     */
    public void onNotifyReceived(String notify) throws RemotingException;
}
