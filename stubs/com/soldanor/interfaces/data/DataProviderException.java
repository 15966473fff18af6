/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.data;

@SuppressWarnings("serial")
public class DataProviderException extends Exception {
    public DataProviderException(String msg) {
        super(msg);
    }
}
