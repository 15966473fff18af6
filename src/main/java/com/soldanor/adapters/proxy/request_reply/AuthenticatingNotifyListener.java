package com.soldanor.adapters.proxy.request_reply;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * An extension of NotifyListener that can also supply credentials.
 **/
public interface AuthenticatingNotifyListener extends NotifyListener
{
	/**
	 * This method is called to retrieve the credentials to be sent.
	 * 
	 * @return a pending promise that will provide the credentials
	 * 
	 */
    public CompletableFuture<Map<String,String>> getCredentials();
    
    /**
     * Called to discard the credentials.
     */
    public void discardCredentials();
}
