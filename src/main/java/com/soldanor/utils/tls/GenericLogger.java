/*
 * Minimal logging contract with debug, info and warn levels, used by the keystore watcher.
 */
package com.soldanor.utils.tls;

public interface GenericLogger {
    boolean isDebugEnabled();
    void debug(String msg);
    void debug(String msg, Throwable e);
    void info(String msg);
    void warn(String msg);
    void warn(String msg, Throwable e);
}
