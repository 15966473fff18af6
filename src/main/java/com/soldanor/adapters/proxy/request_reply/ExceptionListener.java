package com.soldanor.adapters.proxy.request_reply;

import com.soldanor.adapters.proxy.RemotingException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Error handler for the exceptions that occur on a connection against the Remote Server: read errors, end-of-stream errors,
 * keepalive timeouts and so on. All those exceptions are reported as instances of the class RemotingException.
 * 
 * Besides, this class offers the "global" flag.
 **/
public abstract class ExceptionListener
{
    private final AtomicBoolean closed =
        new AtomicBoolean(false);
        
    /**
     * Volatile so that a setGlobal call on one thread is seen by isGlobal on another; nothing here
     * ever clears the flag.
     */
    private volatile boolean global;
    
    public ExceptionListener()
    {
        global = false;
    }
    
    /*
     * Method to be implemented by application
     */
    
    /**
     * Called as soon as an exception occurs, giving the object taking part in the exception and an exception code / description.
     **/
    public abstract void onException(Quittable connection, String code, RemotingException exception);
    
    /*
     * Other public methods
     */
    
    /**
     * Sets the "global" flag.
     */
    public void setGlobal()
    {
        global = true;
    }
    
    /**
     * Tests whether the "global" flag is set.
     */
    public boolean isGlobal()
    {
        return global;
    }
    
    /*
     * Protected and private methods
     */
    
    /**
     * Marks this listener as closed; returns true if it had already been closed.
     */
    protected boolean checkLate()
    {
        // Only the first call ever gets false; every later call, from any thread, gets true, so a
        // subclass can handle just the first report.
        return !closed.compareAndSet(false, true);
    }
}
