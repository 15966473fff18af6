/*
 * Remoting exception that carries only a message and is always marked mild.
 */
package com.soldanor.adapters.proxy;

/**
 * Generic remoting exception.
 * 
 */
@SuppressWarnings("serial")
public class GenericRemoteException extends RemotingException
{
    public GenericRemoteException(String msg) {
        super(true, msg);
    }
}
