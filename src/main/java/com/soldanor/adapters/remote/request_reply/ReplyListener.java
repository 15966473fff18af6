package com.soldanor.adapters.remote.request_reply;

import com.soldanor.adapters.remote.RemotingException;

/**
 * An interface which allows to receive replies to sent requests.
 */
public interface ReplyListener {
    /**
     * Notifies the listener that a reply to one of the pending requests has been received.
     */
    public void onReplyReceived(String reply) throws RemotingException;

    /**
     * Notifies the listener that the reply to a sent request has not been received as expected.
     */
    public void onReceiveError(RemotingException re);
}
