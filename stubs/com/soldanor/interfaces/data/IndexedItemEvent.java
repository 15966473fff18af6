/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.data;

public interface IndexedItemEvent {
    int getIndex(String name);

    int getMaximumIndex();

    String getName(int index);

    Object getValue(int index);
}
