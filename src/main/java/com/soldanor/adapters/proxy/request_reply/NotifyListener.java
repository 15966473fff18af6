package com.soldanor.adapters.proxy.request_reply;

import com.soldanor.adapters.proxy.ProtocolException;

/**
 * Listener to be registered on a NotifyReceiver.
 */
public interface NotifyListener
{
    /**
     * Called to enable the listener.
     */
    public void enable();
        
    /**
     * Manages the received notification/reply.
     */
    public void onNotifyReceived(String notify) throws ProtocolException;
}
