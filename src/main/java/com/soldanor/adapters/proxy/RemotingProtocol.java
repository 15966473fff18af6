package com.soldanor.adapters.proxy;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Common part of the pipe-separated remote protocol: the encoding of values, the key/value lists,
 * the remote credentials (RAC) and the close message.
 * An encoded value never holds '|' or a line break and is never empty, as StringTokenizer skips
 * empty tokens: null travels as "#" and the empty string as "$".
 */
public class RemotingProtocol {

    public final static String METHOD_REMOTE_CREDENTIALS = "RAC";
    public final static String METHOD_CLOSE = "CLOSE";
    public final static String KEY_CLOSE_REASON = "reason";

    /**
     * URLEncoder escapes '#' and '$' in any non-empty string, so these two markers never clash
     * with an encoded value.
     */
    public final static String VALUE_NULL = "#";
    public final static String VALUE_EMPTY = "$";

    /**
     * When set, encoded strings are decoded as form data, so a '+' stands for a space; otherwise a
     * '+' is taken as itself.
     */
    public boolean use_urldecode_trick = false;

    public String encodeString(String string) throws ElaborationException {
        if (string == null) {
            return VALUE_NULL;
        } else if (string.length() == 0) {
            return VALUE_EMPTY;
        }
        // spaces become %20, so both decodings give them back
        return URLEncoder.encode(string, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public String decodeString(String string) throws ProtocolException {
        if (string.equals(VALUE_NULL)) {
            return null;
        } else if (string.equals(VALUE_EMPTY)) {
            return "";
        }
        try {
            // Without the trick, each literal '+' is first turned into %2B, so "a+b" decodes to
            // "a+b". With the trick, "a+b" decodes to "a b".
            return URLDecoder.decode(use_urldecode_trick ? string : string.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("Malformed encoded string '" + string + "'");
        }
    }

    public byte[] decodeBytes(String bytes) throws ProtocolException {
        if (bytes.equals(VALUE_NULL)) {
            return null;
        } else if (bytes.equals(VALUE_EMPTY)) {
            return new byte[0];
        }
        try {
            // The basic decoder rejects line breaks and any character outside the standard
            // alphabet, which ends up as the ProtocolException below.
            return Base64.getDecoder().decode(bytes);
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("Malformed encoded bytes '" + bytes + "'");
        }
    }

    /**
     * Appends "|S|key|S|value" for each entry.
     */
    protected void writeMap(StringBuilder sb, Map map) throws ElaborationException {
        // Keys and values are cast to String, and a null one travels as "#". An empty map appends
        // nothing.
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append("|S|").append(encodeString((String) entry.getKey()));
            sb.append("|S|").append(encodeString((String) entry.getValue()));
        }
    }

    /**
     * Reads "S|key|S|value" pairs up to the end of the message.
     */
    protected Map<String, String> readMap(StringTokenizer tokenizer, String method) throws ProtocolException {
        Map<String, String> map = new HashMap<>();
        try {
            // A repeated key keeps its last value. A key with no value after it raises
            // ProtocolException from readString.
            while (tokenizer.hasMoreTokens()) {
                String key = readString(tokenizer, method);
                map.put(key, readString(tokenizer, method));
            }
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing a " + method + " message");
        }
        return map;
    }

    /**
     * Reads a "S|value" pair.
     */
    protected String readString(StringTokenizer tokenizer, String method) throws ProtocolException {
        try {
            String type = tokenizer.nextToken();
            if (!type.equals("S")) {
                throw new ProtocolException("Unknown type '" + type + "' found while parsing a " + method + " message");
            }
            return decodeString(tokenizer.nextToken());
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing a " + method + " message");
        }
    }

    /**
     * Reads the method name and checks it.
     */
    protected StringTokenizer readMethod(String message, String method) throws ProtocolException {
        StringTokenizer tokenizer = new StringTokenizer(message, "|");
        // An empty message is read as method "", so it always fails the check below.
        String found = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        if (!found.equals(method)) {
            throw new ProtocolException("Inconsistent method signature '" + found + "' while parsing a " + method + " message");
        }
        // The returned tokenizer is positioned just after the method name.
        return tokenizer;
    }

    /**
     * Reads the remote credentials: "RAC|S|user|S|...|S|password|S|..." and any further
     * attributes, such as enableClosePacket and identity.
     */
    public Map<String, String> readCredentials(String message) throws ProtocolException {
        return readMap(readMethod(message, METHOD_REMOTE_CREDENTIALS), METHOD_REMOTE_CREDENTIALS);
    }

    /**
     * Builds the close message "CLOSE|S|reason|S|<encoded reason>".
     */
    public String writeCloseReason(String publicReason) throws ElaborationException {
        // A null reason gives "CLOSE|S|reason|S|#".
        return METHOD_CLOSE + "|S|" + KEY_CLOSE_REASON + "|S|" + encodeString(publicReason);
    }
}
