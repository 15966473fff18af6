/*
 * Holds the cache settings as public final fields, built either directly or by readConfiguration
 * from a comma-separated KEY=value string, and computes a maximum size that grows with users and
 * sessions.
 */
package com.soldanor.adapters.proxy.cache;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class CacheConfiguration {
    public final int MAX_TOKENS;
    public final int RETENTION_SECONDS;
    public final int DEFAULT_MAX;
    public final int GRANT_PER_USER;
    public final int GRANT_PER_SESSION;
    public final boolean USE_NONBLOCKING;
    
    public CacheConfiguration(int maxTokens, int retentionSeconds, int defaultMax, int grantPerUser, int grantPerSession, boolean useNonblocking) {
        this.MAX_TOKENS = maxTokens;
        this.RETENTION_SECONDS = retentionSeconds;
        this.DEFAULT_MAX = defaultMax;
        this.GRANT_PER_USER = grantPerUser;
        this.GRANT_PER_SESSION = grantPerSession;
        this.USE_NONBLOCKING = useNonblocking;
    }
    
    /**
     * Works in long so the products cannot wrap int, then clamps: DEFAULT_MAX 1000 with 50 users
     * at 10 and 200 sessions at 2 gives 1900.
     */
    public int getMaxSize(long totUsers, long totSessions) {
        long maxSize = (long)this.DEFAULT_MAX + totUsers * this.GRANT_PER_USER + totSessions * this.GRANT_PER_SESSION;
        if (maxSize < Integer.MAX_VALUE) {
            return (int)maxSize;
        } else {
            return Integer.MAX_VALUE;
        }
    }
    
    public static CacheConfiguration readConfiguration(String conf) {
        Properties base = new Properties();
        try {
            // Commas become line breaks, so "MAX_TOKENS=5,RETENTION_SECONDS=30" loads as two
            // properties and values cannot contain commas.
            base.load(new StringReader(conf.replace(",", "\r\n")));
        } catch (IOException e) {
            // nothing, it never occurs here
            assert false;
            return null;
        }
        // Missing keys take the defaults shown, a non-numeric value throws NumberFormatException,
        // and an absent USE_NONBLOCKING reads as false.
        return new CacheConfiguration(
                Integer.parseInt(base.getProperty("MAX_TOKENS", "1")),
                Integer.parseInt(base.getProperty("RETENTION_SECONDS", "10")),
                Integer.parseInt(base.getProperty("DEFAULT_MAX", "1000")),
                Integer.parseInt(base.getProperty("GRANT_PER_USER", "0")),
                Integer.parseInt(base.getProperty("GRANT_PER_SESSION", "0")),
                Boolean.parseBoolean(base.getProperty("USE_NONBLOCKING"))
            );
    }
}
