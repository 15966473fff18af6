/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.metadata;

@SuppressWarnings("serial")
public class MetadataProviderException extends Exception {
    public MetadataProviderException(String msg) {
        super(msg);
    }
}
