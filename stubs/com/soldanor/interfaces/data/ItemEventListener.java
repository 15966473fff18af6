/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.data;

import java.util.Map;

public interface ItemEventListener {
    void update(String itemName, ItemEvent event, boolean isSnapshot);

    void update(String itemName, OldItemEvent event, boolean isSnapshot);

    void update(String itemName, Map event, boolean isSnapshot);

    void update(String itemName, IndexedItemEvent event, boolean isSnapshot);

    void smartUpdate(Object handle, ItemEvent event, boolean isSnapshot);

    void smartUpdate(Object handle, OldItemEvent event, boolean isSnapshot);

    void smartUpdate(Object handle, Map event, boolean isSnapshot);

    void smartUpdate(Object handle, IndexedItemEvent event, boolean isSnapshot);

    void endOfSnapshot(String itemName);

    void smartEndOfSnapshot(Object handle);

    void smartClearSnapshot(Object handle);

    void failure(Throwable e);
}
