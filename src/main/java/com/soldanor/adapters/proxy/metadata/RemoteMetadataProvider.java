/*
 * Forwards every MetadataProvider call to a remote counterpart: MetadataProviderProtocol writes
 * the request string, the request sender carries it, and the reply is parsed back into values or
 * exceptions. Item data, per-user item data and user data are cached here, so repeated per-item
 * queries skip the remote. notifyNewSession and notifySessionClose keep per-user session counts;
 * these counts size the caches and decide when a user's caches may be dropped. init must run
 * first, because it creates the caches. Getters that read user data only find what notifyUser
 * cached.
 */
package com.soldanor.adapters.proxy.metadata;

import com.soldanor.adapters.proxy.BaseRemoteProvider;
import com.soldanor.adapters.proxy.ConfigException;
import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.RemotingException;
import com.soldanor.adapters.proxy.cache.Cache;
import com.soldanor.adapters.proxy.cache.CacheConfiguration;
import com.soldanor.adapters.proxy.request_reply.AuthenticatingNotifyListener;
import com.soldanor.adapters.proxy.request_reply.ExceptionListener;
import com.soldanor.adapters.proxy.request_reply.Quittable;
import com.soldanor.adapters.proxy.request_reply.ReplyListener;
import com.soldanor.interfaces.metadata.AccessException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.CustomizableItemEvent;
import com.soldanor.interfaces.metadata.ItemEvent;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.MetadataProviderException;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.interfaces.metadata.TableInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.MarkerFactory;

 /**
 * Base class for metadata providers that forward the MetadataProvider calls
 * to a remote counterpart, by means of request/reply streams.
 * <p>
 * <strong>Caching</strong>: some information received from replies is
 * cached automatically: item data, user data and per-user item data.
 * Per-user caches may be cleared when the last session of the user is closed.
 * Item data and per-user item data are kept in caches configured by the
 * <code>cache_configuration</code> parameter (see {@link CacheConfiguration}) and
 * sized as users and sessions come and go.
 */
public abstract class RemoteMetadataProvider extends BaseRemoteProvider implements MetadataProvider {
    
    /**
     * Constructor
     */
    protected RemoteMetadataProvider(String loggerSuffix) {
        super(loggerSuffix);
    }
    
    /**
     * Instance of MetadataProviderProtocol that will be used to generate requests and read
     * replies for the MetadataProvider.
     */
    protected final MetadataProviderProtocol metadataProviderProtocol = new MetadataProviderProtocol();
    
    /**
     * Keys looked up in the params map by init; each value is read as a string, and an absent or
     * empty value keeps the default below.
     */
    public static final String PARAM_CLEAR_ON_SESSION_CLOSE = "clear_on_session_close";
    public static final String PARAM_USER_DATA_TIMEOUT = "user_data_timeout";
    public static final String PARAM_CACHE_CONFIGURATION = "cache_configuration";
    
    public static final boolean DEFAULT_CLEAR_ON_SESSION_CLOSE = true;
    /**
     * Milliseconds passed to Timer.schedule in cacheUserData, after which a user's cached data may
     * be cleared.
     */
    public static final int DEFAULT_USER_DATA_TIMEOUT = 10000;
    /**
     * requestNotifyUser compares against this constant by reference, so only this very String
     * object selects the non-auth request; an equal string from elsewhere counts as auth.
     */
    public static final String NO_AUTH = "NO_AUTH";
    
    /**
     * The listener acts on the first remoting error only: it closes the connection and, for the
     * committed one, stops the provider and logs a FATAL entry; later requests then fail.
     */
    @Override
    protected ExceptionListener createExceptionListener() {
        
        return new ExceptionListener() {
            
            @Override
            public void onException(Quittable source, String publicReason, RemotingException t) {
                
                // allow only the first exception
                if (checkLate()) {
                    return;
                }
                // The failing source is quit before any check of whether the connection was
                // committed, so both branches below stop using it.
                source.quit(publicReason);
                // a connection not (yet) committed concerns no one else
                if (!isGlobal()) {
                    t.logError(_log, "Exception caught on a connection attempt on " + _name);
                    return;
                }
                
                // For a committed connection every stream is stopped with the same public reason,
                // which is why later requests on this provider fail.
                stopStreams(publicReason);
                
                Throwable cause = t.getCause();
                // An I/O failure underneath is logged with its cause's message, anything else with
                // the remoting exception itself; both use the FATAL marker.
                if (cause instanceof IOException) {
                    _log.error(MarkerFactory.getMarker("FATAL"), "I/O Exception caught while reading/writing from/to streams: "+cause.getMessage()+", aborting...", cause);
                }
                else {
                    _log.error(MarkerFactory.getMarker("FATAL"), "Asynchronous exception caught: "+t.getMessage(), t);
                }
            }
        };
    }

    /**
     * Never called, as Metadata Adapters have no notifications channel.
     */
    @Override
    protected AuthenticatingNotifyListener createNotifyListener(boolean sessionBound) {
        return null;
    }

    /**
     * Sends the init request with the remote params and returns the remote's attributes, or null
     * for an unversioned remote.
     */
    protected Map<String,String> remoteInit(Map params) throws MetadataProviderException, ProtocolException, GenericRemoteException, ElaborationException, ConnectionException {
        String request = metadataProviderProtocol.writeMetadataInit(params);
        // Blocks until the reply arrives; a remote error surfaces as one of the declared
        // exceptions, thrown by the sender or by the parser.
        String reply = getRequestSender().sendRequestAndGetReply(request);
        return metadataProviderProtocol.readMetadataInit(reply);
    }
    
    /**
     * Progressive counter for the notifyUser request ids
     */
    private final int[] notifyUserProg = new int[1];
    

    /**
     * Per-item values from a getItemData reply, kept in _itemDataCache under the item name;
     * allowedModes is matched by toString in modeMayBeAllowed.
     */
    public static class ItemData {
        public int distinctSnapshotLength;
        public double minSourceFrequency;
        public Mode[] allowedModes;
    }
    
    /**
     * Values for one user and item pair, kept in the per-user map stored in _userItemDataCache
     * under the user name.
     */
    public static class UserItemData {
        public int allowedBufferSize;
        public double allowedMaxItemFrequency;
        public Mode[] allowedModes;
    }

    /**
     * isBlocked is set to true by cacheUserData and reset only by its timer task; while true,
     * tryClearUserCaches keeps this user's caches.
     */
    public static class UserData {
        public boolean isBlocked = false;
        public boolean wantsTablesNotification;
        public double allowedMaxBandwidth;
    }

    /**
     * Receives the outcome of an asynchronous notifyUser request.
     */
    public interface AsyncNotifyUserListener {
        void onUserData(UserData userData);
        void onAccessException(AccessException e);
        void onCreditsException(CreditsException e);
        void onError(RemotingException e);
    }

    /**
     * Set by init from the cache_configuration parameter; supplies the cache limits and getMaxSize
     * used by resizeCaches.
     */
    private CacheConfiguration _cacheConfiguration;

    /**
     * To cache item data information (any item).
     */
    private Cache<String, ItemData> _itemDataCache;
    /**
     * To cache user data information (any user).
     */
    private Map _userDataCache = new HashMap();
    
    /**
     * To cache user related item data information (any user, any item).
     */
    private Cache<String, Map> _userItemDataCache;
    
    /**
     * Map userX -> Map groupY -> items list
     */
    private Map _userGroupItems;
    
    /**
     * Map userX -> Map groupY -> Map schema A -> schema fields 
     */
    private Map _userGroupSchemaFields;

    /**
     * Map user Id -> Integer number of open sessions
     */
    private Map _userSessions = new HashMap();
    
    /**
     * Map session Id -> user Id
     */
    private Map _sessionUsers = new HashMap();
    
    /**
     * When false, tryClearUserCaches returns at once, so user data and per-user caches stay until
     * evicted by the cache itself or by clearCaches.
     */
    private boolean _clearOnSessionClose = DEFAULT_CLEAR_ON_SESSION_CLOSE;
    
    /**
     * Replaced by the user_data_timeout parameter in init; read by each cacheUserData call when
     * scheduling.
     */
    private int _userDataTimeout = DEFAULT_USER_DATA_TIMEOUT;
    
    /**
     * One timer per provider; each notifyUser schedules one task on it. Its thread is a daemon, as
     * nothing cancels it.
     */
    private final Timer _userDataTimer = new Timer(true);
    
    /**
     * Looks up each item in the cache, sends a single request for all misses and merges the reply
     * back by position. Example: items [A, B, C] with only B cached gives a request for [A, C];
     * the reply [a, c] fills slots 0 and 2 while j goes 0 then 1, returning [a, b, c]. An empty
     * items array sends nothing and returns an empty array. An uncached item listed twice is
     * requested twice.
     */
    private ItemData[] requestGetItemData(String[] items) throws RemotingException {
        
        ItemData[] itemDatas = new ItemData[items.length];
        List itemDataNA = new LinkedList();
        
        // check cached data
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            itemDatas[i] = null;
            ItemData itemData = null;
            // The lock is held only for the lookup, so two threads missing the same item may both
            // request it; the earlier put is kept.
            synchronized (_itemDataCache) {
                itemData = _itemDataCache.get(item);
            }
            if (itemData == null) {
                itemDataNA.add(item);
            }
            else {
                itemDatas[i] = itemData;
            }
        }
        
        // The remote is contacted only if at least one item missed the cache.
        if (itemDataNA.size() > 0) {
            
            // convert list to array
            String[] newItems = new String[itemDataNA.size()];
            newItems = (String[])itemDataNA.toArray(newItems);
            
            // keep the same order of items
            String request = metadataProviderProtocol.writeGetItemData(newItems);
            String reply = getRequestSender().sendRequestAndGetReply(request);
            ItemData[] newItemDatas = metadataProviderProtocol.readGetItemData(reply);
            
            // put into right position
            int j = 0;
            // The reply is expected to hold one entry per requested item, in request order; j
            // advances only on slots left null by the lookup, which pairs each miss with its reply
            // entry.
            for (int i = 0; i < itemDatas.length; i++) {
                if (itemDatas[i] == null) {
                    itemDatas[i] = newItemDatas[j];
                    synchronized (_itemDataCache) {
                        // putIfAbsent keeps an entry another thread stored meanwhile, but the
                        // returned array still holds the value fetched by this call.
                        _itemDataCache.putIfAbsent(newItems[j], newItemDatas[j]);
                        j++;
                    }
                }
            }
        }
        
        return itemDatas;
    }
    
    /**
     * Sends a notifyUser request. The request id is also stored in the HTTP headers,
     * so that the following notifyNewSession request can refer to it.
     *
     */
    protected UserData requestNotifyUser(String user, String password, Map httpHeaders, String clientPrincipal)
    throws AccessException, CreditsException, ProtocolException, GenericRemoteException, ElaborationException, ConnectionException {
        String requestId;
        boolean authVersion;
        // The counter is also incremented by requestAsyncNotifyUser under the same lock, so every
        // notifyUser request gets a distinct id.
        synchronized (notifyUserProg) {
            notifyUserProg[0]++;
            requestId = Integer.toString(notifyUserProg[0]);
            authVersion = clientPrincipal != NO_AUTH;

        } // sync

        String request = metadataProviderProtocol.writeNotifyUser(user, password, httpHeaders, requestId, authVersion, clientPrincipal);
        // The id is added after the request string is built, so it is not among the headers sent
        // here. httpHeaders must therefore be non-null and mutable.
        httpHeaders.put("REQUEST_ID", requestId);
        String reply = getRequestSender().sendRequestAndGetReply(request);
        return metadataProviderProtocol.readNotifyUser(reply, authVersion);
    }

    /**
     * Asynchronous version of requestNotifyUser, for the auth version of the request: the reply
     * reaches baseListener, which passes the outcome to finalListener; subclasses may give the
     * outcome to finalListener themselves.
     */
    protected void sendAsyncUserRequest(String request, String user, ReplyListener baseListener, AsyncNotifyUserListener finalListener) {
        // By default the request goes straight to the sender, and baseListener parses the reply
        // and forwards the outcome to finalListener.
        getRequestSender().sendRequest(request, baseListener);
    }

    /**
     * Sends the auth version of the notifyUser request through sendAsyncUserRequest and waits for
     * its outcome.
     */
    private UserData requestAsyncNotifyUser(String user, String password, Map httpHeaders, String clientPrincipal)
    throws AccessException, CreditsException, RemotingException {
        String requestId;
        synchronized (notifyUserProg) {
            notifyUserProg[0]++;
            requestId = Integer.toString(notifyUserProg[0]);
        }
        String request = metadataProviderProtocol.writeNotifyUser(user, password, httpHeaders, requestId, true, clientPrincipal);
        httpHeaders.put("REQUEST_ID", requestId);

        // The future bridges the callback-based reply to this blocking method. Each finalListener
        // callback completes it once, with data or with the exception.
        final CompletableFuture<UserData> outcome = new CompletableFuture<>();
        final AsyncNotifyUserListener finalListener = new AsyncNotifyUserListener() {
            public void onUserData(UserData userData) {
                outcome.complete(userData);
            }
            public void onAccessException(AccessException e) {
                outcome.completeExceptionally(e);
            }
            public void onCreditsException(CreditsException e) {
                outcome.completeExceptionally(e);
            }
            public void onError(RemotingException e) {
                outcome.completeExceptionally(e);
            }
        };
        // Parses the reply with the auth flag set, and maps each parse outcome or receive error
        // onto the matching finalListener callback.
        ReplyListener baseListener = new ReplyListener() {
            public void onReplyReceived(String reply) {
                try {
                    finalListener.onUserData(metadataProviderProtocol.readNotifyUser(reply, true));
                } catch (AccessException e) {
                    finalListener.onAccessException(e);
                } catch (CreditsException e) {
                    finalListener.onCreditsException(e);
                } catch (RemotingException e) {
                    finalListener.onError(e);
                }
            }
            public void onReceiveError(ProtocolException e) {
                finalListener.onError(e);
            }
            public void onReceiveError(ConnectionException e) {
                finalListener.onError(e);
            }
        };
        sendAsyncUserRequest(request, user, baseListener, finalListener);
        try {
            // join has no timeout; the calling thread waits until one of the finalListener
            // callbacks completes outcome.
            return outcome.join();
        } catch (CompletionException e) {
            // Every completeExceptionally call passes an AccessException, a CreditsException or a
            // RemotingException, so after the first two checks the cast to RemotingException
            // covers the rest.
            if (e.getCause() instanceof AccessException) {
                throw (AccessException) e.getCause();
            } else if (e.getCause() instanceof CreditsException) {
                throw (CreditsException) e.getCause();
            }
            throw (RemotingException) e.getCause();
        }
    }
    
    /**
     * Cache lookup goes user, then group, then schema. Each level is locked on its own and created
     * empty when absent, so a later put has a map to land in. A miss asks the remote and stores
     * the fields. When _userGroupSchemaFields is null, nothing is cached and every call asks the
     * remote.
     */
    private String[] requestGetSchema(String user, String session, String group, String schema)
    throws ItemsException, SchemaException, RemotingException {
        String[] schemaFields = null;
        Map groupSchemas = null;
        if (_userGroupSchemaFields != null) {
            Map userGroups = null;
            synchronized (_userGroupSchemaFields) {
                userGroups = (Map) _userGroupSchemaFields.get(user);
                if (userGroups == null) {
                    userGroups = new HashMap();
                    _userGroupSchemaFields.put(user, userGroups);
                }
            }
            synchronized (userGroups) {
                groupSchemas = (Map) userGroups.get(group);
                if (groupSchemas == null) {
                    groupSchemas = new HashMap();
                    userGroups.put(group, groupSchemas);
                }
            }
            synchronized (groupSchemas) {
                schemaFields = (String[]) groupSchemas.get(schema);
            }
        }
        if (schemaFields == null) {
            String request = metadataProviderProtocol.writeGetSchema(user, session, group, schema);
            String reply = getRequestSender().sendRequestAndGetReply(request);
            schemaFields = metadataProviderProtocol.readGetSchema(reply);
            if (groupSchemas != null) {
                synchronized (groupSchemas) {
                    groupSchemas.put(schema, schemaFields);
                }
            }
        }
        return schemaFields;
    }
    
    /**
     * Two-level lookup, user then group, with the same create-on-miss and ask-the-remote steps as
     * requestGetSchema. A null _userGroupItems means no caching.
     */
    private String[] requestGetItems(String user, String session, String group)
    throws ItemsException, RemotingException {
        String[] groupItems = null;
        Map userGroups = null;
        if (_userGroupItems != null) {
            synchronized (_userGroupItems) {
                userGroups = (Map) _userGroupItems.get(user);
                if (userGroups == null) {
                    userGroups = new HashMap();
                    _userGroupItems.put(user, userGroups);
                }
            }
            synchronized (userGroups) {
                groupItems = (String[]) userGroups.get(group);
            }
        }
        if (groupItems == null) {
            String request = metadataProviderProtocol.writeGetItems(user, session, group);
            String reply = getRequestSender().sendRequestAndGetReply(request);
            groupItems = metadataProviderProtocol.readGetItems(reply);
            if (userGroups != null) {
                synchronized (userGroups) {
                    userGroups.put(group, groupItems);
                }
            }
        }
        return groupItems;
    }
    
    /**
     * Same cache-then-request merge as requestGetItemData, but inside the map that holds this
     * user's items. Here a fetched value is stored with put, so it replaces an entry another
     * thread stored meanwhile.
     */
    private UserItemData[] requestGetUserItemData(String user, String[] items) throws RemotingException {

        UserItemData[] userItemDatas = new UserItemData[items.length];
        Map userItems = null;
        synchronized (_userItemDataCache) {
            userItems = _userItemDataCache.get(user);
            if (userItems == null) {
                userItems = _userItemDataCache.putIfAbsent(user, new HashMap());
            }
        }
        List userItemDataNA = new LinkedList();

        // check cached data
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            userItemDatas[i] = null;
            UserItemData userItemData = null;
            synchronized (userItems) {
                userItemData = (UserItemData)userItems.get(item);
            }
            if (userItemData == null) {
                userItemDataNA.add(item);
            }
            else {
                userItemDatas[i] = userItemData;
            }
        }
        
        if (userItemDataNA.size() > 0) {
            
            // convert list to array
            String[] newUserItems = new String[userItemDataNA.size()];
            newUserItems = (String[])userItemDataNA.toArray(newUserItems);
            
            // keep the same order of items
            String request = metadataProviderProtocol.writeGetUserItemData(user, newUserItems);
            String reply = getRequestSender().sendRequestAndGetReply(request);
            UserItemData[] newUserItemDatas = metadataProviderProtocol.readGetUserItemData(reply);
            
            // put into right position
            int j = 0;
            // As in requestGetItemData, the reply must match the requested items one to one and in
            // order, with j counting only the slots that missed.
            for (int i = 0; i < userItemDatas.length; i++) {
                if (userItemDatas[i] == null) {
                    userItemDatas[i] = newUserItemDatas[j];
                    synchronized (userItems) {
                        userItems.put(newUserItems[j], newUserItemDatas[j]);
                        j++;
                    }
                }
            }
        }
        
        return userItemDatas;
    }
    
    private void requestNotifyUserMessage(String user, String session, String message)
    throws CreditsException, NotificationException, RemotingException {
        String request = metadataProviderProtocol.writeNotifyUserMessage(user, session, message);
        String reply = getRequestSender().sendRequestAndGetReply(request);
        metadataProviderProtocol.readNotifyUserMessage(reply);
    }

    /**
     * Forwards notifyNewSession. The HTTP headers are removed from the client context
     * and the request id stored there by notifyUser is sent along with the request.
     *
     */
    private void requestNotifyNewSession(String user, String session, Map clientContext)
    throws CreditsException, NotificationException, RemotingException {
        // Removing HTTP_HEADERS before writing the request keeps the headers out of the context
        // sent, and it changes the caller's map. Without headers, requestId stays null.
        String requestId = null;
        Map httpHeaders = (Map)clientContext.get("HTTP_HEADERS");
        if (httpHeaders != null) {
            clientContext.remove("HTTP_HEADERS");
            requestId = (String)httpHeaders.get("REQUEST_ID");
        }

        String request = metadataProviderProtocol.writeNotifyNewSession(user, session, clientContext, requestId);
        String reply = getRequestSender().sendRequestAndGetReply(request);
        metadataProviderProtocol.readNotifyNewSession(reply);
    }
    
    /**
     * Sends the close notification without waiting. The reply is parsed later in the listener, so
     * a NotificationException from the remote is only logged and never reaches the caller.
     */
    protected void requestNotifySessionClose(final String session) throws NotificationException, RemotingException {
        String request = metadataProviderProtocol.writeNotifySessionClose(session);
        ReplyListener listener = new ReplyListener() {
            public void onReplyReceived(String reply) {
                try {
                    metadataProviderProtocol.readNotifySessionClose(reply);
                } catch (NotificationException e) {
                    _log.error("Exception caught while requesting session close notification for session '"+session+"'", e);
                } catch (RemotingException e) {
                    onReceiveError(e);
                }
            }
            public void onReceiveError(ProtocolException re) {
                // The cast selects the private RemotingException overload; without it the call
                // would resolve to this same method and recurse.
                onReceiveError((RemotingException) re);
            }
            public void onReceiveError(ConnectionException re) {
                onReceiveError((RemotingException) re);
            }
            private void onReceiveError(RemotingException re) {
                re.logError(_log, "Exception caught while requesting session close notification for session '"+session+"'");
            }
        };
        sendAsyncCloseRequest(request, "session", session, listener);
    }

    /**
     * Sends a close notification; subclasses may keep it to play it back after a reconnection.
     */
    protected void sendAsyncCloseRequest(String request, String type, String session, ReplyListener listener) {
        // Default: send at once; the listener receives the reply or the receive error.
        getRequestSender().sendRequest(request, listener);
    }
    
    private void requestNotifyNewTables(String user, String session, TableInfo[] tables)
    throws CreditsException, NotificationException, RemotingException {
        String request = metadataProviderProtocol.writeNotifyNewTables(user, session, tables);
        String reply = getRequestSender().sendRequestAndGetReply(request);
        metadataProviderProtocol.readNotifyNewTables(reply);
    }
    
    /**
     * Same asynchronous pattern as requestNotifySessionClose: the caller returns before the reply,
     * and a remote failure is only logged.
     */
    protected void requestNotifyTablesClose(final String session, TableInfo[] tables) throws NotificationException, RemotingException {
        String request = metadataProviderProtocol.writeNotifyTablesClose(session, tables);
        ReplyListener listener = new ReplyListener() {
            public void onReplyReceived(String reply) {
                try {
                    metadataProviderProtocol.readNotifyTablesClose(reply);
                } catch (NotificationException e) {
                    _log.error("Exception caught while requesting tables close notification for session '"+session+"'", e);
                } catch (RemotingException e) {
                    onReceiveError(e);
                }
            }
            public void onReceiveError(ProtocolException re) {
                // As above, the cast routes to the private overload instead of back into this
                // method.
                onReceiveError((RemotingException) re);
            }
            public void onReceiveError(ConnectionException re) {
                onReceiveError((RemotingException) re);
            }
            private void onReceiveError(RemotingException re) {
                re.logError(_log, "Exception caught while requesting tables close notification for session '"+session+"'");
            }
        };
        sendAsyncCloseRequest(request, "tables", session, listener);
    }
    
    /**
     * Drops a user's cached data, unless clearing is disabled, the user still has open sessions,
     * no user data is cached, or the data is still blocked by its timer. It is called both on
     * session close and from the cacheUserData timer, so whichever of the two comes last does the
     * clearing. Example: a session opens and closes within the timeout; the close finds isBlocked
     * true and returns; the timer later unblocks, calls again, finds no session count and clears.
     */
    private void tryClearUserCaches(String user) {
        
        if (!_clearOnSessionClose) {
            return;
        }
        
        synchronized (_userSessions) {
            Integer sessions = (Integer)_userSessions.get(user);
            if (sessions != null) {
                // cache still needed
                return;
            }
        }
        
        synchronized (_userDataCache) {
            UserData userData = (UserData)_userDataCache.get(user);
            if (userData == null) {
                return;
            }
            if (userData.isBlocked) {
                return;
            }
            _userDataCache.remove(user);
        }
        
        // the decaying cache keeps the entry, emptied
        Map userItems = _userItemDataCache.get(user);
        if (userItems != null) {
            synchronized (userItems) {
                userItems.clear();
            }
        }
        if (_userGroupItems != null) {
            synchronized (_userGroupItems) {
                _userGroupItems.remove(user);
            }
        }
        if (_userGroupSchemaFields != null) {
            synchronized (_userGroupSchemaFields) {
                _userGroupSchemaFields.remove(user);
            }
        }
    }
    
    public void init(Map params, File configFile) throws MetadataProviderException {
        
        // generic initializations
        try {
            // A ConfigException from the base setup is rethrown as MetadataProviderException
            // carrying only its message.
            baseInit(params, configFile, "DEFAULT");
        } catch (ConfigException e) {
            throw new MetadataProviderException(e.getMessage());
        }

        // specific initializations
        String clearOnSessionClose = (String) params.get(PARAM_CLEAR_ON_SESSION_CLOSE);
        if (clearOnSessionClose != null && clearOnSessionClose.length() > 0) {
            // parameter has been provided
            _clearOnSessionClose  = new Boolean(clearOnSessionClose).booleanValue();
        }
        
        String userDataTimeout = (String) params.get(PARAM_USER_DATA_TIMEOUT);
        if (userDataTimeout != null && userDataTimeout.length() > 0) {
            // parameter has been provided
            _userDataTimeout  = new Integer(userDataTimeout).intValue();
        }

        // absent, the defaults of CacheConfiguration hold
        String cacheConfiguration = (String) params.get(PARAM_CACHE_CONFIGURATION);
        // An absent parameter is passed as an empty string rather than null.
        _cacheConfiguration = CacheConfiguration.readConfiguration(cacheConfiguration != null ? cacheConfiguration : "");
        // Both caches share the same token limit, retention and blocking mode.
        _itemDataCache = Cache.getNew(_cacheConfiguration.MAX_TOKENS, _cacheConfiguration.RETENTION_SECONDS, null, _cacheConfiguration.USE_NONBLOCKING);
        _userItemDataCache = Cache.getNew(_cacheConfiguration.MAX_TOKENS, _cacheConfiguration.RETENTION_SECONDS, null, _cacheConfiguration.USE_NONBLOCKING);
        // Initial sizing, with no users or sessions counted yet.
        resizeCaches();
    }

    /**
     * Sizes the caches on the current users and sessions.
     */
    private void resizeCaches() {
        // Both counts are read under the _userSessions lock, the same lock that notifyNewSession
        // and notifySessionClose hold while updating the two maps, so the pair is consistent.
        int maxSize;
        synchronized (_userSessions) {
            maxSize = _cacheConfiguration.getMaxSize(_userSessions.size(), _sessionUsers.size());
        }
        _itemDataCache.setMaxSize(maxSize);
        _userItemDataCache.setMaxSize(maxSize);
    }

    /**
     * Empties the item data and the per-user item data caches.
     */
    public void clearCaches() {
        // User data and the group item and schema maps are left untouched.
        _itemDataCache.clearAll();
        _userItemDataCache.clearAll();
    }

    /**
     * The item is wrapped in a one-element array, so a cache hit answers without a remote call.
     * RemotingException is turned into an unchecked exception because the interface method
     * declares none.
     */
    public int getDistinctSnapshotLength(String item) {
        ItemData[] itemDatas;
        try {
            itemDatas = requestGetItemData(new String[] { item });
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        return itemDatas[0].distinctSnapshotLength;
    }

    public double getMinSourceFrequency(String item) {
        ItemData[] itemDatas;
        try {
            itemDatas = requestGetItemData(new String[] { item });
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        return itemDatas[0].minSourceFrequency;
    }

    public boolean modeMayBeAllowed(String item, Mode mode) {
        ItemData[] itemDatas;
        try {
            itemDatas = requestGetItemData(new String[] { item });
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        // Modes are compared by their toString values, not by identity.
        for (int i = 0; i < itemDatas[0].allowedModes.length; i++) {
            if (itemDatas[0].allowedModes[i].toString().equals(mode.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see #requestNotifyUser
     */
    public void notifyUser(final String user, String password, Map httpHeaders)
            throws AccessException, CreditsException {
        UserData userData;
        try {
            // Passes the NO_AUTH constant itself, so the reference check in requestNotifyUser
            // picks the non-auth request.
            userData = requestNotifyUser(user, password, httpHeaders, NO_AUTH);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        // Only a successful reply is cached; an AccessException or CreditsException leaves the
        // user data cache unchanged.
        cacheUserData(user, userData);
    }
    
    public void notifyUser(final String user, String password, Map httpHeaders, String clientPrincipal) throws AccessException, CreditsException {
        
        UserData userData;
        try {
            // This overload always takes the asynchronous auth path, whatever clientPrincipal
            // holds.
            userData = requestAsyncNotifyUser(user, password, httpHeaders, clientPrincipal);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        cacheUserData(user, userData);
    }

    /**
     * Marks the data blocked, caches it and schedules a task that unblocks it after the timeout
     * and then tries clearing. The task unblocks only if the cache still holds this same object.
     * Example with a timeout of 10000: notifyUser at 0 s and again at 5 s; at 10 s the first task
     * sees the newer object, leaves it blocked, and the clear attempt returns; at 15 s the second
     * task unblocks it.
     */
    private void cacheUserData(final String user, UserData userData) {
        
        userData.isBlocked = true;
        synchronized (_userDataCache) {
            _userDataCache.put(user, userData);
        }
        _userDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (_userDataCache) {
                    if (_userDataCache.get(user) == userData) {
                        userData.isBlocked = false;
                    }
                }
                tryClearUserCaches(user);
            }
        }, _userDataTimeout);
    }

    /**
     * Reads only the cache, with no remote fallback. A user not notified, or already cleared,
     * fails with an ElaborationException turned unchecked.
     */
    public double getAllowedMaxBandwidth(String user) {
        UserData userData = null;
        synchronized (_userDataCache) {
            userData = (UserData)_userDataCache.get(user);
        }
        if (userData == null) {
            RemotingException e =
                new ElaborationException(false, "User data cache lost.");
            throw e.getRuntimeException();
        }
        return userData.allowedMaxBandwidth;
    }

    public String[] getSchema(String user, String session, String group, String schema)
            throws ItemsException, SchemaException {
        try {
            return requestGetSchema(user, session, group, schema);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
    }

    /**
     * After fetching the group's items, it prefetches their item data and this user's item data
     * and discards the results. The per-item getters that follow then find them cached.
     */
    public String[] getItems(String user, String session, String group) throws ItemsException {
        try {
            String[] items = requestGetItems(user, session, group);
            requestGetItemData(items);
            requestGetUserItemData(user, items);
            return items;
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
    }

    /**
     * Goes through the per-user cache, asking the remote only on a miss.
     */
    public int getAllowedBufferSize(String user, String item) {
        UserItemData[] userItemDatas;
        try {
            userItemDatas = requestGetUserItemData(user, new String[] { item });
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        return userItemDatas[0].allowedBufferSize;
    }

    public double getAllowedMaxItemFrequency(String user, String item) {
        UserItemData[] userItemDatas;
        try {
            userItemDatas = requestGetUserItemData(user, new String[] { item });
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        return userItemDatas[0].allowedMaxItemFrequency;
    }

    public boolean isModeAllowed(String user, String item, Mode mode) {
        UserItemData[] userItemDatas;
        try {
            userItemDatas = requestGetUserItemData(user, new String[] { item });
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        // As in modeMayBeAllowed, a match is by the modes' string forms.
        for (int i = 0; i < userItemDatas[0].allowedModes.length; i++) {
            if (userItemDatas[0].allowedModes[i].toString().equals(mode.toString())) {
                return true;
            }
        }
        return false;
    }

    public void notifyUserMessage(String user, String session, String message)
            throws CreditsException, NotificationException {
        try {
            requestNotifyUserMessage(user, session, message);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
    }

    /**
     * The session is counted only after the remote accepted it, so a failed notification leaves
     * the counts unchanged.
     */
    public void notifyNewSession(String user, String session, Map clientContext)
            throws CreditsException, NotificationException {
        try {
            requestNotifyNewSession(user, session, clientContext);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
        
        synchronized (_userSessions) {
            Integer sessions = (Integer)_userSessions.get(user);
            // A user's first session starts from zero, so the stored count becomes 1.
            if (sessions == null) {
                sessions = new Integer(0);
            }
            sessions = new Integer(sessions.intValue()+1);
            _userSessions.put(user, sessions);
            _sessionUsers.put(session, user);
        }
        // Each new session may raise the cache limit derived from user and session counts.
        resizeCaches();
    }

    /**
     * An unknown session is rejected before any state changes or remote call. The count is
     * decremented and removed at zero, so that tryClearUserCaches sees no open sessions. Example:
     * with two sessions, closing one leaves a count of 1 and the caches stay.
     */
    public void notifySessionClose(String session) throws NotificationException {
        String user = null;
        synchronized (_userSessions) {
            if (!_sessionUsers.containsKey(session)) {
                throw new NotificationException("Session '"+session+"' is not an open session");
            }
            user = (String)_sessionUsers.remove(session);
            
            Integer sessions = (Integer)_userSessions.get(user);
            if (sessions == null) {
                throw new NotificationException("Internal inconsistency between user '"+user+"' and session '"+session+"'");
            }
            sessions = new Integer(sessions.intValue()-1);
            if (sessions.intValue() == 0) {
                _userSessions.remove(user);
            }
            else {
                _userSessions.put(user, sessions);
            }
        }
        
        // Local cleanup runs before the remote notification, which is sent without waiting for its
        // reply.
        resizeCaches();
        tryClearUserCaches(user);
        
        try {
            requestNotifySessionClose(session);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
    }

    /**
     * Like getAllowedMaxBandwidth, it answers from the user data cache only.
     */
    public boolean wantsTablesNotification(String user) {
        UserData userData = null;
        synchronized (_userDataCache) {
            userData = (UserData)_userDataCache.get(user);
        }
        if (userData == null) {
            RemotingException e =
                new ElaborationException(false, "User data cache lost.");
            throw e.getRuntimeException();
        }
        return userData.wantsTablesNotification;
    }

    public void notifyNewTables(String user, String session, TableInfo[] tables)
            throws CreditsException, NotificationException {
        try {
            requestNotifyNewTables(user, session, tables);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
    }

    public void notifyTablesClose(String session, TableInfo[] tables) throws NotificationException {
        try {
            requestNotifyTablesClose(session, tables);
        }
        catch (RemotingException e) {
            throw e.getRuntimeException();
        }
    }
    
    
    /**
     * Returning false means no update customization is ever requested.
     */
    public boolean enableUpdateCustomization(String user, String item) {
        return false;
    }

    public void customizeUpdate(String user, String item, CustomizableItemEvent event) {
        // Ignored; will never be called anyway
    }

    /**
     * No selector is accepted, so isSelected below returns true and lets every event through.
     */
    public boolean isSelectorAllowed(String user, String item, String selector) {
        return false;
    }

    public boolean isSelected(String user, String item, String selector, ItemEvent event) {
        return true;
    }

}
