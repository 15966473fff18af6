/*
 * A RemotingException subtype whose constructor always passes true with the message.
 */
package com.soldanor.adapters.remote.request_reply;

import com.soldanor.adapters.remote.RemotingException;

public class DisconnectedException extends RemotingException {
    public DisconnectedException(String msg) {
        super(true, msg);
    }
}
