package com.soldanor.adapters.proxy;

/**
 * Signalling of an invalid or unreadable configuration.
 * 
 */
@SuppressWarnings("serial")
public class ConfigException extends Exception
{
    public ConfigException(String msg) {
        super(msg);
    }

    /**
     * Keeps the cause, so the underlying read or parse error stays in the stack trace.
     */
    public ConfigException(String msg, Throwable t) {
        super(msg, t);
    }
}
