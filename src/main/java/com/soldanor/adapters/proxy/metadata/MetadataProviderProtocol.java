/*
 * Builds the metadata requests as pipe-separated lines and parses the replies to them, on top of
 * the value encoding and key/value lists of the base protocol. Each write method starts a
 * StringBuilder with the method signature and appends typed values through writeStrings, writeMap
 * or writeTables. Each reply reader declared here first passes the reply to readError, which hands
 * back the exception its caller declares or throws a generic or protocol error itself. Only then
 * does the reader parse the values through readMethod and the typed readers, so a reply is
 * tokenized more than once. No state is kept beyond the inherited decoding flag that decodeString
 * consults.
 */
package com.soldanor.adapters.proxy.metadata;

import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.RemotingProtocol;
import com.soldanor.interfaces.metadata.AccessException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.MetadataProviderException;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.interfaces.metadata.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Encodes the requests and decodes the replies of the metadata side of the remote protocol, in the
 * layout of the data side: a request is "<METHOD>" followed by typed values ('S' an encoded
 * string, 'I' an integer, 'D' a decimal, 'B' a flag, 'M' the letters of some modes); a reply is
 * "<METHOD>" followed by the typed values of the answer, "V" for void, or "E" and a subtype
 * letter followed by the encoded message of an error.
 */
public class MetadataProviderProtocol extends RemotingProtocol {

    // Reply subtypes
    public final static char SUBTYPE_METADATA_PROVIDER_EXCEPTION = 'M';
    /**
     * An access error reads as "<METHOD>|EA|<encoded message>" and is accepted only by
     * readNotifyUser.
     */
    public final static char SUBTYPE_ACCESS_EXCEPTION = 'A';
    // followed by the client error code and the encoded client message
    public final static char SUBTYPE_CREDITS_EXCEPTION = 'C';
    /**
     * Accepted by both readGetItems and readGetSchema.
     */
    public final static char SUBTYPE_ITEMS_EXCEPTION = 'I';
    /**
     * Accepted only by readGetSchema.
     */
    public final static char SUBTYPE_SCHEMA_EXCEPTION = 'S';
    /**
     * Accepted by the five notify replies other than notifyUser, through readNotificationVoid and
     * readCreditsOrNotificationVoid.
     */
    public final static char SUBTYPE_NOTIFICATION_EXCEPTION = 'N';

    // Requests signatures
    public final static String METHOD_METADATA_INIT = "MPI";
    /**
     * NUS and NUA share one reply layout; the authVersion flag picks the signature in both
     * writeNotifyUser and readNotifyUser, so the reader must get the same flag as the writer, as
     * readMethod checks the signature.
     */
    public final static String METHOD_NOTIFY_USER = "NUS";
    public final static String METHOD_NOTIFY_USER_AUTH = "NUA";
    public final static String METHOD_GET_ITEMS = "GIS";
    public final static String METHOD_GET_SCHEMA = "GSC";
    public final static String METHOD_GET_ITEM_DATA = "GIT";
    public final static String METHOD_GET_USER_ITEM_DATA = "GUI";
    public final static String METHOD_NOTIFY_USER_MESSAGE = "NUM";
    public final static String METHOD_NOTIFY_NEW_SESSION = "NNS";
    public final static String METHOD_NOTIFY_SESSION_CLOSE = "NSC";
    public final static String METHOD_NOTIFY_NEW_TABLES = "NNT";
    public final static String METHOD_NOTIFY_TABLES_CLOSE = "NTC";

    // Modes, as letters
    private final static String MODE_LETTERS = "RMDC";
    /**
     * Parallel to MODE_LETTERS: the letter at index i stands for MODES[i], so 'D' (index 2) reads
     * as DISTINCT and COMMAND is written as 'C'; reordering either array changes both writeTables
     * and readModes.
     */
    private final static Mode[] MODES = { Mode.RAW, Mode.MERGE, Mode.DISTINCT, Mode.COMMAND };

    /**
     * "MPI|S|<key>|S|<value>|..." with the remote params.
     */
    public String writeMetadataInit(Map params) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_METADATA_INIT);
        // Each entry appends two "|S|" pairs, and writeMap casts keys and values to String; an
        // empty map leaves the request as just "MPI".
        writeMap(sb, params);
        return sb.toString();
    }

    /**
     * Returns the remote's attributes, or null for "V", the reply of an unversioned remote.
     */
    public Map<String, String> readMetadataInit(String reply) throws MetadataProviderException, ProtocolException, GenericRemoteException {
        // Only the 'M' subtype is accepted, so the cast below holds; any other subtype has already
        // been thrown as a ProtocolException, and a bare "E" as a GenericRemoteException.
        Exception e = readError(reply, METHOD_METADATA_INIT, SUBTYPE_METADATA_PROVIDER_EXCEPTION);
        if (e != null) {
            throw (MetadataProviderException) e;
        }
        // Checked before readMap, which would reject the lone "V" token as an unknown type.
        if (isVoid(reply, METHOD_METADATA_INIT)) {
            return null;
        }
        // Tokenizes again from the start; "MPI|S|ARI.version|S|1.8.2" gives {ARI.version=1.8.2},
        // and a repeated key keeps its last value.
        return readMap(readMethod(reply, METHOD_METADATA_INIT), METHOD_METADATA_INIT);
    }

    /**
     * "NUS|S|<user>|S|<password>|S|<request id>" followed by the http headers as key/value pairs;
     * the auth version, "NUA", carries the client principal after the password.
     */
    public String writeNotifyUser(String user, String password, Map httpHeaders, String requestId, boolean authVersion, String clientPrincipal)
            throws ElaborationException {
        // With user "u", password null, authVersion true, principal "p", request id "7" and one
        // header a=b, the request is "NUA|S|u|S|#|S|p|S|7|S|a|S|b".
        StringBuilder sb = new StringBuilder(authVersion ? METHOD_NOTIFY_USER_AUTH : METHOD_NOTIFY_USER);
        writeStrings(sb, user, password);
        if (authVersion) {
            writeStrings(sb, clientPrincipal);
        }
        writeStrings(sb, requestId);
        writeMap(sb, httpHeaders);
        return sb.toString();
    }

    /**
     * "D|<allowed max bandwidth>|B|<wants tables notification>".
     */
    public RemoteMetadataProvider.UserData readNotifyUser(String reply, boolean authVersion)
            throws AccessException, CreditsException, ProtocolException, GenericRemoteException {
        String method = authVersion ? METHOD_NOTIFY_USER_AUTH : METHOD_NOTIFY_USER;
        // Both exceptions come back through one variable, so credits is tested first; any other
        // non-null value can only be the AccessException of the 'A' subtype.
        Exception e = readError(reply, method, SUBTYPE_ACCESS_EXCEPTION, SUBTYPE_CREDITS_EXCEPTION);
        if (e instanceof CreditsException) {
            throw (CreditsException) e;
        } else if (e != null) {
            throw (AccessException) e;
        }
        StringTokenizer tokenizer = readMethod(reply, method);
        RemoteMetadataProvider.UserData userData = new RemoteMetadataProvider.UserData();
        // "NUA|D|12.5|B|1" gives bandwidth 12.5 and wantsTablesNotification true; the flag is
        // false only for the literal token "0", so any other token counts as true.
        userData.allowedMaxBandwidth = readDouble(tokenizer, method);
        userData.wantsTablesNotification = !readValue(tokenizer, 'B', method).equals("0");
        return userData;
    }

    /**
     * "GIS|S|<user>|S|<group>|S|<session>".
     */
    public String writeGetItems(String user, String session, String group) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_GET_ITEMS);
        // Wire order is user, group, session, which differs from the parameter order user,
        // session, group.
        writeStrings(sb, user, group, session);
        return sb.toString();
    }

    /**
     * "S|<item>|S|<item>|...".
     */
    public String[] readGetItems(String reply) throws ItemsException, ProtocolException, GenericRemoteException {
        Exception e = readError(reply, METHOD_GET_ITEMS, SUBTYPE_ITEMS_EXCEPTION);
        if (e != null) {
            throw (ItemsException) e;
        }
        // "GIS" alone yields an empty array; items "#" and "$" decode to null and "".
        return readStrings(reply, METHOD_GET_ITEMS);
    }

    /**
     * "GSC|S|<user>|S|<group>|S|<schema>|S|<session>".
     */
    public String writeGetSchema(String user, String session, String group, String schema) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_GET_SCHEMA);
        // Wire order is user, group, schema, session, again not the parameter order.
        writeStrings(sb, user, group, schema, session);
        return sb.toString();
    }

    /**
     * "S|<field>|S|<field>|...".
     */
    public String[] readGetSchema(String reply) throws ItemsException, SchemaException, ProtocolException, GenericRemoteException {
        Exception e = readError(reply, METHOD_GET_SCHEMA, SUBTYPE_ITEMS_EXCEPTION, SUBTYPE_SCHEMA_EXCEPTION);
        // Any non-null value that is not an ItemsException is the SchemaException of the 'S'
        // subtype.
        if (e instanceof ItemsException) {
            throw (ItemsException) e;
        } else if (e != null) {
            throw (SchemaException) e;
        }
        return readStrings(reply, METHOD_GET_SCHEMA);
    }

    /**
     * "GIT|S|<item>|S|<item>|...".
     */
    public String writeGetItemData(String[] items) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_GET_ITEM_DATA);
        // Each item, null included, becomes one "|S|" pair; an empty array sends just "GIT".
        writeStrings(sb, items);
        return sb.toString();
    }

    /**
     * "I|<distinct snapshot length>|D|<min source frequency>|M|<modes>" for each requested item,
     * in the order of the request.
     */
    public RemoteMetadataProvider.ItemData[] readGetItemData(String reply) throws ProtocolException, GenericRemoteException {
        // No subtype is expected, so readError never returns an exception here: an "E" reply is
        // thrown as a GenericRemoteException or, with any subtype, as a ProtocolException, and the
        // result can be ignored.
        readError(reply, METHOD_GET_ITEM_DATA);
        StringTokenizer tokenizer = readMethod(reply, METHOD_GET_ITEM_DATA);
        List<RemoteMetadataProvider.ItemData> itemDatas = new ArrayList<>();
        // The number of triples is the number of entries; "GIT|I|0|D|0.5|M|RM" yields one entry
        // with snapshot length 0, frequency 0.5 and modes RAW, MERGE, while a reply cut mid-triple
        // fails in readValue with "Token not found".
        while (tokenizer.hasMoreTokens()) {
            RemoteMetadataProvider.ItemData itemData = new RemoteMetadataProvider.ItemData();
            itemData.distinctSnapshotLength = readInt(tokenizer, METHOD_GET_ITEM_DATA);
            itemData.minSourceFrequency = readDouble(tokenizer, METHOD_GET_ITEM_DATA);
            itemData.allowedModes = readModes(tokenizer, METHOD_GET_ITEM_DATA);
            itemDatas.add(itemData);
        }
        return itemDatas.toArray(new RemoteMetadataProvider.ItemData[0]);
    }

    /**
     * "GUI|S|<user>|S|<item>|S|<item>|...".
     */
    public String writeGetUserItemData(String user, String[] items) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_GET_USER_ITEM_DATA);
        // The user is written once, ahead of all items.
        writeStrings(sb, user);
        writeStrings(sb, items);
        return sb.toString();
    }

    /**
     * "I|<allowed buffer size>|D|<allowed max item frequency>|M|<modes>" for each requested item,
     * in the order of the request.
     */
    public RemoteMetadataProvider.UserItemData[] readGetUserItemData(String reply) throws ProtocolException, GenericRemoteException {
        // As in readGetItemData, any error is thrown by readError itself.
        readError(reply, METHOD_GET_USER_ITEM_DATA);
        StringTokenizer tokenizer = readMethod(reply, METHOD_GET_USER_ITEM_DATA);
        List<RemoteMetadataProvider.UserItemData> userItemDatas = new ArrayList<>();
        // Same triple layout; "GUI|I|30|D|2.0|M|C" yields buffer size 30, max item frequency 2.0
        // and COMMAND only.
        while (tokenizer.hasMoreTokens()) {
            RemoteMetadataProvider.UserItemData userItemData = new RemoteMetadataProvider.UserItemData();
            userItemData.allowedBufferSize = readInt(tokenizer, METHOD_GET_USER_ITEM_DATA);
            userItemData.allowedMaxItemFrequency = readDouble(tokenizer, METHOD_GET_USER_ITEM_DATA);
            userItemData.allowedModes = readModes(tokenizer, METHOD_GET_USER_ITEM_DATA);
            userItemDatas.add(userItemData);
        }
        return userItemDatas.toArray(new RemoteMetadataProvider.UserItemData[0]);
    }

    /**
     * "NUM|S|<user>|S|<session>|S|<message>".
     */
    public String writeNotifyUserMessage(String user, String session, String message) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_NOTIFY_USER_MESSAGE);
        // Wire order is user, session, message.
        writeStrings(sb, user, session, message);
        return sb.toString();
    }

    public void readNotifyUserMessage(String reply) throws CreditsException, NotificationException, ProtocolException, GenericRemoteException {
        // Returns only for "NUM|V"; credits and notification errors are thrown as such.
        readCreditsOrNotificationVoid(reply, METHOD_NOTIFY_USER_MESSAGE);
    }

    /**
     * "NNS|S|<user>|S|<session>|S|<notifyUser request id>" followed by the client context as
     * key/value pairs.
     */
    public String writeNotifyNewSession(String user, String session, Map clientContext, String requestId) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_NOTIFY_NEW_SESSION);
        // The client context follows the three strings as key/value pairs, as the http headers do
        // in writeNotifyUser.
        writeStrings(sb, user, session, requestId);
        writeMap(sb, clientContext);
        return sb.toString();
    }

    public void readNotifyNewSession(String reply) throws CreditsException, NotificationException, ProtocolException, GenericRemoteException {
        readCreditsOrNotificationVoid(reply, METHOD_NOTIFY_NEW_SESSION);
    }

    /**
     * "NSC|S|<session>".
     */
    public String writeNotifySessionClose(String session) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_NOTIFY_SESSION_CLOSE);
        writeStrings(sb, session);
        return sb.toString();
    }

    public void readNotifySessionClose(String reply) throws NotificationException, ProtocolException, GenericRemoteException {
        // No credits subtype is accepted here, so an "EC" reply becomes a ProtocolException.
        readNotificationVoid(reply, METHOD_NOTIFY_SESSION_CLOSE);
    }

    /**
     * "NNT|S|<user>|S|<session>" followed, for each table, by
     * "I|<win index>|M|<mode>|S|<group>|S|<schema>|I|<min>|I|<max>|S|<selector>".
     */
    public String writeNotifyNewTables(String user, String session, TableInfo[] tables) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_NOTIFY_NEW_TABLES);
        writeStrings(sb, user, session);
        // An empty table array sends just "NNT|S|<user>|S|<session>".
        writeTables(sb, tables);
        return sb.toString();
    }

    public void readNotifyNewTables(String reply) throws CreditsException, NotificationException, ProtocolException, GenericRemoteException {
        // Accepts "NNT|V" only, besides credits and notification errors.
        readCreditsOrNotificationVoid(reply, METHOD_NOTIFY_NEW_TABLES);
    }

    /**
     * "NTC|S|<session>" followed by the tables, as in the new tables request.
     */
    public String writeNotifyTablesClose(String session, TableInfo[] tables) throws ElaborationException {
        StringBuilder sb = new StringBuilder(METHOD_NOTIFY_TABLES_CLOSE);
        writeStrings(sb, session);
        // Tables follow the session alone, with no user.
        writeTables(sb, tables);
        return sb.toString();
    }

    public void readNotifyTablesClose(String reply) throws NotificationException, ProtocolException, GenericRemoteException {
        // As for session close, a credits error here is an unknown subtype.
        readNotificationVoid(reply, METHOD_NOTIFY_TABLES_CLOSE);
    }

    private void writeStrings(StringBuilder sb, String... values) throws ElaborationException {
        // A null value is written as "#" rather than skipped, so positions on the wire stay fixed.
        for (String value : values) {
            sb.append("|S|").append(encodeString(value));
        }
    }

    private void writeTables(StringBuilder sb, TableInfo[] tables) throws ElaborationException {
        for (TableInfo table : tables) {
            // Window index, min and max are written as raw integers, while id, schema and selector
            // are encoded, so a null selector travels as "#".
            sb.append("|I|").append(table.getWinIndex());
            // A mode outside MODES makes modeIndex throw an unchecked IllegalArgumentException,
            // which leaves the request unbuilt.
            sb.append("|M|").append(MODE_LETTERS.charAt(modeIndex(table.getMode())));
            // The table id fills the group slot of the layout.
            writeStrings(sb, table.getId(), table.getSchema());
            sb.append("|I|").append(table.getMin());
            sb.append("|I|").append(table.getMax());
            writeStrings(sb, table.getSelector());
        }
    }

    /**
     * Returns the index shared by MODES and MODE_LETTERS; a mode whose string form is that of
     * DISTINCT gives 2, written as 'D'.
     */
    private static int modeIndex(Mode mode) {
        for (int i = 0; i < MODES.length; i++) {
            // matched by their string form, as the providers do
            if (MODES[i].toString().equals(mode.toString())) {
                return i;
            }
        }
        // Unchecked, so it passes through writeTables despite its declared ElaborationException.
        throw new IllegalArgumentException("Unknown mode " + mode);
    }

    private void readNotificationVoid(String reply, String method) throws NotificationException, ProtocolException, GenericRemoteException {
        // For "NSC|EN|msg" this throws a NotificationException with message "msg".
        Exception e = readError(reply, method, SUBTYPE_NOTIFICATION_EXCEPTION);
        if (e != null) {
            throw (NotificationException) e;
        }
        // A reply such as "NSC|V|x" or "NSC|S|a" is neither an error nor void and is rejected.
        if (!isVoid(reply, method)) {
            throw new ProtocolException("Unexpected values found while parsing a " + method + " reply");
        }
    }

    private void readCreditsOrNotificationVoid(String reply, String method) throws CreditsException, NotificationException, ProtocolException, GenericRemoteException {
        // Only a credits error is thrown at this point; a notification error is thrown by
        // readNotificationVoid, which parses the reply again from its start.
        Exception e = readError(reply, method, SUBTYPE_CREDITS_EXCEPTION, SUBTYPE_NOTIFICATION_EXCEPTION);
        if (e instanceof CreditsException) {
            throw (CreditsException) e;
        }
        // For "NNS|EN|busy" the exception returned above is dropped, and this call builds and
        // throws an equal one.
        readNotificationVoid(reply, method);
    }

    private boolean isVoid(String reply, String method) throws ProtocolException {
        // readMethod enforces the signature, so a reply for another method throws instead of
        // returning false.
        StringTokenizer tokenizer = readMethod(reply, method);
        // True only when "V" is the sole token after the method: "NSC|V" is void, but "NSC" and
        // "NSC|V|V" are not.
        return tokenizer.hasMoreTokens() && tokenizer.nextToken().equals("V") && !tokenizer.hasMoreTokens();
    }

    /**
     * Returns null for a reply that is not an error; returns the server's exception for an error
     * of one of the expected subtypes, for the caller to throw; throws any other error.
     */
    private Exception readError(String reply, String method, char... expectedSubtypes) throws ProtocolException, GenericRemoteException {
        // A wrong signature throws here, before any error check.
        StringTokenizer tokenizer = readMethod(reply, method);
        // A reply with nothing after the method counts as no error, as does any first token not
        // starting with "E".
        String type = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        if (!type.startsWith("E")) {
            return null;
        }
        try {
            // The message is decoded before the subtype is checked, so an error with no message
            // gives "Malformed error" even when its subtype is unknown.
            String msg = decodeString(tokenizer.nextToken());
            // A bare "E" is a generic remote failure for every caller, whatever subtypes it
            // expects.
            if (type.length() == 1) {
                throw new GenericRemoteException("Generic exception on remote side: " + msg);
            }
            char subtype = type.charAt(1);
            // A subtype is accepted only as the single letter after "E" and only when the caller
            // lists it; "EMX", or "EA" for a caller expecting 'M', falls through to the unknown
            // subtype error.
            if (type.length() == 2 && new String(expectedSubtypes).indexOf(subtype) != -1) {
                switch (subtype) {
                    case SUBTYPE_METADATA_PROVIDER_EXCEPTION:
                        return new MetadataProviderException(msg);
                    case SUBTYPE_ACCESS_EXCEPTION:
                        return new AccessException(msg);
                    case SUBTYPE_CREDITS_EXCEPTION:
                        // For "NUS|EC|no%20credits|-3|try%20later" this yields code -3, message
                        // "no credits" and client message "try later"; a code such as "abc" makes
                        // the error malformed.
                        int code = Integer.parseInt(tokenizer.nextToken());
                        return new CreditsException(code, msg, decodeString(tokenizer.nextToken()));
                    case SUBTYPE_ITEMS_EXCEPTION:
                        return new ItemsException(msg);
                    case SUBTYPE_SCHEMA_EXCEPTION:
                        return new SchemaException(msg);
                    // With the shown callers, reached only for 'N', as every other listed subtype
                    // has its own case.
                    default:
                        return new NotificationException(msg);
                }
            }
        } catch (NoSuchElementException | NumberFormatException e) {
            throw new ProtocolException("Malformed error found while parsing a " + method + " reply");
        }
        // Reached for any "E" token longer than two letters, or with a subtype the caller did not
        // list.
        throw new ProtocolException("Unknown subtype '" + type + "' found while parsing a " + method + " reply");
    }

    private String[] readStrings(String reply, String method) throws ProtocolException {
        StringTokenizer tokenizer = readMethod(reply, method);
        List<String> values = new ArrayList<>();
        // Every remaining pair must be "S|value"; a stray "V" is an unknown type.
        while (tokenizer.hasMoreTokens()) {
            values.add(readString(tokenizer, method));
        }
        return values.toArray(new String[0]);
    }

    private String readValue(StringTokenizer tokenizer, char type, String method) throws ProtocolException {
        try {
            // The type token must be exactly that one letter, so "II", or "S" where 'I' is
            // expected, both fail.
            String found = tokenizer.nextToken();
            if (found.length() != 1 || found.charAt(0) != type) {
                throw new ProtocolException("Unknown type '" + found + "' found while parsing a " + method + " reply");
            }
            // The value token is returned raw, without passing through decodeString.
            return tokenizer.nextToken();
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing a " + method + " reply");
        }
    }

    private int readInt(StringTokenizer tokenizer, String method) throws ProtocolException {
        String value = readValue(tokenizer, 'I', method);
        try {
            // Values beyond int range, such as 2147483648, are reported as malformed.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Malformed integer '" + value + "' found while parsing a " + method + " reply");
        }
    }

    private double readDouble(StringTokenizer tokenizer, String method) throws ProtocolException {
        String value = readValue(tokenizer, 'D', method);
        try {
            // Double.parseDouble also accepts forms such as "1e3" or "NaN", which are returned as
            // parsed.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Malformed decimal '" + value + "' found while parsing a " + method + " reply");
        }
    }

    private Mode[] readModes(StringTokenizer tokenizer, String method) throws ProtocolException {
        String letters = readValue(tokenizer, 'M', method);
        // One mode per letter, in order and with repeats: "RMM" gives RAW, MERGE, MERGE.
        Mode[] modes = new Mode[letters.length()];
        for (int i = 0; i < modes.length; i++) {
            // The lookup is case-sensitive, so "r" is not found and is rejected.
            int index = MODE_LETTERS.indexOf(letters.charAt(i));
            if (index == -1) {
                throw new ProtocolException("Unknown mode '" + letters.charAt(i) + "' found while parsing a " + method + " reply");
            }
            modes[i] = MODES[index];
        }
        return modes;
    }
}
