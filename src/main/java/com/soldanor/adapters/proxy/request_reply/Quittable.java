package com.soldanor.adapters.proxy.request_reply;

/**
 * Interface used to shut down components of the request_reply module.
 */
public interface Quittable
{
    /**
     * Stops this object.
     * @param publicReason the reason for stopping
     */
    public void quit(String publicReason);
}
