/*
 * A ConnectionException for a lost connection, built by passing true and the message to the
 * superclass.
 */
package com.soldanor.adapters.proxy.request_reply;

import com.soldanor.adapters.proxy.ConnectionException;

public class DisconnectedException extends ConnectionException
{
    public DisconnectedException(String msg)
    {  
        super(true, msg);
    }
}
