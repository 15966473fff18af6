/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.metadata;

@SuppressWarnings("serial")
public class SchemaException extends Exception {
    public SchemaException(String msg) {
        super(msg);
    }
}
