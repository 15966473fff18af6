/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.metadata;

public interface CustomizableItemEvent extends ItemEvent {
}
