/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.metadata;

@SuppressWarnings("serial")
public class CreditsException extends Exception {
    private final int clientErrorCode;
    private final String clientErrorMsg;

    public CreditsException(int clientErrorCode, String msg, String clientErrorMsg) {
        super(msg);
        this.clientErrorCode = clientErrorCode;
        this.clientErrorMsg = clientErrorMsg;
    }

    public int getClientErrorCode() {
        return clientErrorCode;
    }

    public String getClientErrorMsg() {
        return clientErrorMsg;
    }
}
