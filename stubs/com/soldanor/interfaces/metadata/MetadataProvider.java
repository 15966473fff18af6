/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.metadata;

import java.io.File;
import java.util.Map;

public interface MetadataProvider {
    void init(Map params, File configDir) throws MetadataProviderException;

    void notifyUser(String user, String password, Map httpHeaders) throws AccessException, CreditsException;

    void notifyUser(String user, String password, Map httpHeaders, String clientPrincipal) throws AccessException, CreditsException;

    String[] getItems(String user, String sessionID, String group) throws ItemsException;

    String[] getSchema(String user, String sessionID, String group, String schema) throws ItemsException, SchemaException;

    double getAllowedMaxBandwidth(String user);

    double getAllowedMaxItemFrequency(String user, String item);

    int getAllowedBufferSize(String user, String item);

    boolean isModeAllowed(String user, String item, Mode mode);

    boolean modeMayBeAllowed(String item, Mode mode);

    int getDistinctSnapshotLength(String item);

    double getMinSourceFrequency(String item);

    boolean wantsTablesNotification(String user);

    void notifyUserMessage(String user, String sessionID, String message) throws CreditsException, NotificationException;

    void notifyNewSession(String user, String sessionID, Map clientContext) throws CreditsException, NotificationException;

    void notifySessionClose(String sessionID) throws NotificationException;

    void notifyNewTables(String user, String sessionID, TableInfo[] tables) throws CreditsException, NotificationException;

    void notifyTablesClose(String sessionID, TableInfo[] tables) throws NotificationException;

    boolean enableUpdateCustomization(String user, String item);

    void customizeUpdate(String user, String item, CustomizableItemEvent event);

    boolean isSelectorAllowed(String user, String item, String selector);

    boolean isSelected(String user, String item, String selector, ItemEvent event);
}
