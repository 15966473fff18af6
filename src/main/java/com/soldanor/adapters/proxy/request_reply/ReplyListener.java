package com.soldanor.adapters.proxy.request_reply;

import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ProtocolException;

/**
 * Listener for received replies.
 */
public interface ReplyListener
{
    /**
     * Manages the received reply.
     */
    public void onReplyReceived(String reply) throws ProtocolException;
    
    /**
     * Called in case of protocol errors.
     */
    public void onReceiveError(ProtocolException ex);
    
    /**
     * Called in case of errors in communication with the Remote Server.
     */
    public void onReceiveError(ConnectionException ex);
}
