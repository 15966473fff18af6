/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.data;

import java.util.Enumeration;

public interface OldItemEvent {
    Enumeration getNames();

    Object getValue(String name);
}
