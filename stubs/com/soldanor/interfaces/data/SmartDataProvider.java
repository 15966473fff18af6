/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.data;

import java.io.File;
import java.util.Map;

public interface SmartDataProvider {
    void init(Map params, File configDir) throws DataProviderException;

    void setListener(ItemEventListener listener);

    void subscribe(String itemName, Object handle, boolean needsIterator) throws SubscriptionException, FailureException;

    void subscribe(String itemName, boolean needsIterator) throws SubscriptionException, FailureException;

    void unsubscribe(String itemName) throws SubscriptionException, FailureException;

    boolean isSnapshotAvailable(String itemName) throws SubscriptionException;
}
