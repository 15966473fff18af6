/*
 * Encodes requests and decodes replies and notifies for a pipe-delimited remote data protocol,
 * using helpers inherited from RemotingProtocol. Requests (init, subscribe, unsubscribe) are
 * written as a method signature followed by "<type>|<value>" pairs. Their replies are read back by
 * checking the signature and then a type token, where 'V' means success with no result, 'S' starts
 * string data, and 'E' plus an optional subtype letter becomes one of the exception types.
 * Notifies are parsed from their first type token, with no signature check, into small public
 * holder classes carrying item name, request ID, snapshot flag and fields. The three update-event
 * parsers fill private in-memory event implementations and hand them out only through those
 * holders.
 */
package com.soldanor.adapters.proxy.data;

import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.RemotingException;
import com.soldanor.adapters.proxy.RemotingProtocol;
import com.soldanor.interfaces.data.DataProviderException;
import com.soldanor.interfaces.data.FailureException;
import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.data.OldItemEvent;
import com.soldanor.interfaces.data.SubscriptionException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Extends RemotingProtocol to reuse the inherited encodeString, decodeString, decodeBytes,
 * readMethod, readMap, writeMap and readString helpers, while the data-provider message layouts
 * are built and checked here.
 */
public class DataProviderProtocol extends RemotingProtocol {

    // Reply subtypes
    public final static char SUBTYPE_FAILURE_EXCEPTION = 'F';
    /**
     * Subtype letters appear as the second character of an error type token, e.g. "EU" becomes
     * SubscriptionException in readSubscribe; 'F' and 'U' are checked by the subscribe and
     * unsubscribe readers, 'D' only by readDataInit.
     */
    public final static char SUBTYPE_SUBSCRIPTION_EXCEPTION = 'U';

    public final static char SUBTYPE_DATAPROVIDER_EXCEPTION = 'D';

    // Requests signatures
    public final static String METHOD_DATA_INIT = "DPI";
    /**
     * Each request signature is also expected as the first token of the matching reply; DPI is
     * checked through readMethod, while SUB and USB are compared directly with equals.
     */
    public final static String METHOD_SUBSCRIBE = "SUB";
    public final static String METHOD_UNSUBSCRIBE = "USB";

    // Notifies signatures
    public final static String METHOD_FAILURE = "FAL";
  /**
   * Notify signatures are used here only inside error messages, because the notify readers start
   * at the type token and never compare them; a string still starting with, say, "EOS" fails
   * because 'E' is not the expected 'S'.
   */
  public final static String METHOD_END_OF_SNAPSHOT = "EOS";
  public final static String METHOD_CLEAR_SNAPSHOT = "CLS";
  /**
   * UD1 carries indexed fields ("I|<n>|S|<name>|<S or Y>|<value>"), while UD2 to UD4 carry
   * name/value pairs without indexes and differ only in the event container they build.
   */
  public final static String METHOD_UPDATE_BY_INDEXED_EVENT = "UD1";
  public final static String METHOD_UPDATE_BY_EVENT = "UD2";
  public final static String METHOD_UPDATE_BY_MAP = "UD3";
  public final static String METHOD_UPDATE_BY_OLD_EVENT = "UD4";

    /**
     * Builds the init request "DPI|S|<key>|S|<value>|..." with the remote params.
     */
    public String writeDataInit(Map params) throws ElaborationException {
      StringBuilder sb = new StringBuilder(METHOD_DATA_INIT);
      writeMap(sb, params);
      return sb.toString();
    }

    /**
     * Parses the reply to the init request: "V" for an unversioned remote (null is returned),
     * otherwise its attributes as "S|<key>|S|<value>" pairs.
     */
    public Map<String, String> readDataInit(String reply) throws DataProviderException, ProtocolException, GenericRemoteException {
      // readMethod hands back a tokenizer placed after the DPI signature, so the next token read
      // here is the reply type.
      StringTokenizer tokenizer = readMethod(reply, METHOD_DATA_INIT);
      // A missing type becomes "", which the switch maps to ' ' and so to the unknown-type
      // ProtocolException.
      String type = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
      switch (type.length() > 0 ? type.charAt(0) : ' ') {
        case 'E':
          // A missing message leaves msg null, so a bare "E" reply yields the text "Generic
          // exception on remote side: null".
          String msg = tokenizer.hasMoreTokens() ? decodeString(tokenizer.nextToken()) : null;
          // Only SUBTYPE_DATAPROVIDER_EXCEPTION is accepted as a second letter here; "ED" gives
          // DataProviderException, while "EU" or "EF" falls through to the unknown-subtype
          // ProtocolException.
          if (type.length() == 1) {
            throw new GenericRemoteException("Generic exception on remote side: " + msg);
          } else if (type.charAt(1) == SUBTYPE_DATAPROVIDER_EXCEPTION) {
            throw new DataProviderException(msg);
          }
          throw new ProtocolException("Unknown subtype '" + type + "' found while parsing a " + METHOD_DATA_INIT + " reply");
        // 'V' reaches the caller as null, not as an empty map, so callers must test for null
        // before reading attributes.
        case 'V':
          return null;
        // A second tokenizer, placed again right after the signature, is handed to readMap, since
        // the first one has already consumed the 'S' type token of the first pair.
        case 'S':
          return readMap(readMethod(reply, METHOD_DATA_INIT), METHOD_DATA_INIT);
        default:
          throw new ProtocolException("Unknown type '" + type + "' found while parsing a " + METHOD_DATA_INIT + " reply");
      }
    }

    /**
     * Builds "SUB|S|<item>" with the item name passed through encodeString and no trailing
     * separator.
     */
    public String writeSubscribe(String itemName)
      throws RemotingException {
    StringBuffer sb = new StringBuffer();
    sb.append(METHOD_SUBSCRIBE);
    sb.append('|');
    sb.append('S');
    sb.append('|');
    sb.append(encodeString(itemName));
    return sb.toString();
  }

  /**
   * Accepts "SUB|V" as success and turns "SUB|E|<msg>", "SUB|EF|<msg>" or "SUB|EU|<msg>" into
   * GenericRemoteException, FailureException or SubscriptionException; any other type after the
   * signature raises ProtocolException.
   */
  public void readSubscribe(String reply)
      throws SubscriptionException, FailureException,
        RemotingException {
    // StringTokenizer skips empty fields, so "SUB||V" still parses as success and type is never an
    // empty string, which keeps charAt(0) below from failing.
    StringTokenizer tokenizer = new StringTokenizer(reply, "|");
    String method;
    try {
      // The signature check sits inside the try so that an empty reply, which has no first token,
      // is reported as a ProtocolException.
      method = tokenizer.nextToken();
      if (!method.equals(METHOD_SUBSCRIBE))
        throw new ProtocolException("Inconsistent method signature '" + method +
          "' while parsing a " + METHOD_SUBSCRIBE + " reply");
    } catch (NoSuchElementException nsee) {
      throw new ProtocolException("Token not found while parsing a "
        + METHOD_SUBSCRIBE + " reply");
    }
    String type = null;
    try {
      type = tokenizer.nextToken();
    } catch (NoSuchElementException nsee) {
      throw new ProtocolException("Token not found while parsing a "
        + METHOD_SUBSCRIBE + " reply");
    }
    // Only the first character selects the branch, so a type such as "VX" is handled like "V".
    switch (type.charAt(0)) {
      case 'E':
        // The message is read before the subtype is examined, and every branch of this case
        // throws, so control never falls through into the 'V' case.
        String msg = tokenizer.nextToken();
        if (type.length() > 1) { // check exception subtype
          char subtype = type.charAt(1);
          switch (subtype) {
            case SUBTYPE_FAILURE_EXCEPTION:
              throw new FailureException(decodeString(msg));
            case SUBTYPE_SUBSCRIPTION_EXCEPTION:
              throw new SubscriptionException(decodeString(msg));
            default:
              throw new ProtocolException("Unknown subtype '" + type +
                "' found while parsing a " + METHOD_SUBSCRIBE +
                " reply");
          }
        } else {
          throw new GenericRemoteException("Generic exception on remote side: "
            + decodeString(msg));
        }
      case 'V': // void: do nothing
        // Tokens after the type, if any, are left unread and cause no error.
        return;
      default:
        throw new ProtocolException("Unknown type '" + type +
          "' found while parsing a " + METHOD_SUBSCRIBE + " reply");
    }
    // NOTE there shuold be no remaining fields to be parsed
  }

  /**
   * Same layout as writeSubscribe, "USB|S|<item>", differing only in the signature.
   */
  public String writeUnsubscribe(String itemName)
      throws RemotingException {
    StringBuffer sb = new StringBuffer();
    sb.append(METHOD_UNSUBSCRIBE);
    sb.append('|');
    sb.append('S');
    sb.append('|');
    sb.append(encodeString(itemName));
    return sb.toString();
  }

  /**
   * Mirrors readSubscribe step by step with USB as the expected signature and the same mapping of
   * 'E', 'EF', 'EU' and 'V'; a reply carrying SUB instead is rejected as an inconsistent
   * signature.
   */
  public void readUnsubscribe(String reply)
      throws SubscriptionException, FailureException,
        RemotingException {
    StringTokenizer tokenizer = new StringTokenizer(reply, "|");
    String method;
    try {
      method = tokenizer.nextToken();
      if (!method.equals(METHOD_UNSUBSCRIBE))
        throw new ProtocolException("Inconsistent method signature '" + method +
          "' while parsing a " + METHOD_UNSUBSCRIBE + " reply");
    } catch (NoSuchElementException nsee) {
      throw new ProtocolException("Token not found while parsing a "
        + METHOD_UNSUBSCRIBE + " reply");
    }
    String type = null;
    try {
      type = tokenizer.nextToken();
    } catch (NoSuchElementException nsee) {
      throw new ProtocolException("Token not found while parsing a "
        + METHOD_UNSUBSCRIBE + " reply");
    }
    switch (type.charAt(0)) {
      case 'E':
        String msg = tokenizer.nextToken();
        if (type.length() > 1) { // check exception subtype
          char subtype = type.charAt(1);
          switch (subtype) {
            case SUBTYPE_FAILURE_EXCEPTION:
              throw new FailureException(decodeString(msg));
            case SUBTYPE_SUBSCRIPTION_EXCEPTION:
              throw new SubscriptionException(decodeString(msg));
            // As in readSubscribe, an error type with an unknown subtype such as "EX" yields
            // ProtocolException rather than a generic remote exception.
            default:
              throw new ProtocolException("Unknown subtype '" + type +
                "' found while parsing a " + METHOD_UNSUBSCRIBE +
                " reply");
          }
        } else {
          throw new GenericRemoteException("Generic exception on remote side: "
            + decodeString(msg));
        }
      case 'V': // void: do nothing
        return;
      default:
        throw new ProtocolException("Unknown type '" + type +
          "' found while parsing a " + METHOD_UNSUBSCRIBE + " reply");
    }
    // NOTE there shuold be no remaining fields to be parsed
  }

  /**
   * Returns the exception instead of throwing it, leaving the caller to decide when to raise it;
   * "E|<msg>" gives a FailureException with the decoded message.
   */
  public FailureException readFailure(String notify)
      throws ProtocolException {
    // The first token is taken as the type, so "FAL|E|msg" fails here because 'F' is not 'E'.
    StringTokenizer tokenizer = new StringTokenizer(notify, "|");
    String type = null;
    try {
      type = tokenizer.nextToken();
    } catch (NoSuchElementException nsee) {
      throw new ProtocolException("Token not found while parsing a "
        + METHOD_FAILURE + " notify");
    }
    // Any type starting with 'E' is accepted, so "EF" or "EU" behave exactly like "E".
    switch (type.charAt(0)) {
      case 'E':
        String msg = tokenizer.nextToken();
        return new FailureException(decodeString(msg));
      default:
        throw new ProtocolException("Unknown type '" + type +
          "' found while parsing a " + METHOD_FAILURE + " notify");
    }
    // NOTE there shuold be no remaining fields to be parsed
  }

  /**
   * Holder returned by both snapshot notify readers; itemName is decoded, reqID is stored exactly
   * as received.
   */
  public static class EndOfSnapshotData {
    public String itemName;
    public String reqID;
  }

  /**
   * Parses "S|<item>|S|<reqID>" with one nested switch per field, each field type checked on its
   * first character only.
   */
  public EndOfSnapshotData readEndOfSnapshot(String notify)
      throws ProtocolException {
    StringTokenizer tokenizer = new StringTokenizer(notify, "|");
    EndOfSnapshotData data = new EndOfSnapshotData();
    String type = null;
        try {
      type = tokenizer.nextToken();
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing item name of a "
                + METHOD_END_OF_SNAPSHOT + " notify");
    }
    switch (type.charAt(0)) {
      case 'S':
                String itemName = tokenizer.nextToken();
                data.itemName = decodeString(itemName);

                try {
          type = tokenizer.nextToken();
                } catch (NoSuchElementException nsee) {
                    throw new ProtocolException("Token not found while parsing request ID of a "
                        + METHOD_END_OF_SNAPSHOT + " notify");
        }
                switch (type.charAt(0)) {
                    case 'S':
                        // The request ID is not passed through decodeString, unlike the item name
                        // above.
                        data.reqID = tokenizer.nextToken();
                        return data;
            default:
                        throw new ProtocolException("Unknown type '" + type +
                            "' found while parsing request ID of a "
                            + METHOD_END_OF_SNAPSHOT + " notify");
        }
            default:
                throw new ProtocolException("Unknown type '" + type +
                    "' found while parsing item name of a "
                    + METHOD_END_OF_SNAPSHOT + " notify");
    }
    // NOTE there shuold be no remaining fields to be parsed
  }

  /**
   * Expects the same layout as the end of snapshot, "S|<item>|S|<reqID>", and returns the same
   * data.
   */
  public EndOfSnapshotData readClearSnapshot(String notify)
      throws ProtocolException {
    StringTokenizer tokenizer = new StringTokenizer(notify, "|");
    EndOfSnapshotData data = new EndOfSnapshotData();
    // readString, given the tokenizer and the signature for its messages, reads the item name; the
    // request ID type token is expected next.
    data.itemName = readString(tokenizer, METHOD_CLEAR_SNAPSHOT);
    // One try covers both the type and the value token, so a notify that ends right after the
    // type, such as "S|item|S", gets the same request-ID message.
    try {
      String type = tokenizer.nextToken();
      // A type such as "SX" passes this check, since only its first character is compared.
      if (type.charAt(0) != 'S')
        throw new ProtocolException("Unknown type '" + type + "' found while parsing request ID of a "
          + METHOD_CLEAR_SNAPSHOT + " notify");
      // kept in its wire form, as in readEndOfSnapshot
      data.reqID = tokenizer.nextToken();
    } catch (NoSuchElementException nsee) {
      throw new ProtocolException("Token not found while parsing request ID of a "
        + METHOD_CLEAR_SNAPSHOT + " notify");
    }
    return data;
  }

  /**
   * Result of readUpdateByIndexedEvent; event is the TempIndexedItemEvent built from the indexed
   * fields and may hold no fields at all.
   */
  public static class UpdateByIndexedEventData {
    public String itemName;
    public String reqID;
    public boolean isSnapshot;
    public IndexedItemEvent event;
  }

  /**
   * Keeps names and values in two parallel lists addressed by position, plus a name-to-position
   * map, so fields can be looked up by index or by name.
   */
  private static class TempIndexedItemEvent implements IndexedItemEvent {

    private List _names = new ArrayList();
    private List _values = new ArrayList();
    /**
     * Holds the last index added for each name, so a name sent at indexes 0 and then 2 resolves to
     * 2.
     */
    private Map _nameMap = new HashMap();

    public TempIndexedItemEvent() {
    }

    /**
     * Unknown names give -1 instead of throwing.
     */
    public int getIndex(String name) {
      Integer index = (Integer)_nameMap.get(name);
      if (index == null) return -1;
      return index.intValue();
    }

    /**
     * An empty event reports -1, so a loop from 0 up to and including this value runs zero times.
     */
    public int getMaximumIndex() {
      return _names.size() - 1;
    }

    /**
     * Positions outside 0 to getMaximumIndex() make the List throw IndexOutOfBoundsException.
     */
    public String getName(int index) {
      return (String)_names.get(index);
    }

    public Object getValue(int index) {
      return _values.get(index);
    }

    /**
     * An index equal to the current size appends, a smaller one overwrites, and a larger one makes
     * ArrayList.add throw IndexOutOfBoundsException; so 0,1,2 works, 0,2 fails on the second
     * field, and 0,1,0 leaves two entries with position 0 replaced.
     */
    public void add(int index, String name, Object value) {
      if (index >= _names.size()) {
        _names.add(index, name);
        _values.add(index, value);
      } else {
        _names.set(index, name);
        _values.set(index, value);
      }
      _nameMap.put(name, new Integer(index));
    }

  }

  /**
   * Parses "S|<item>|S|<reqID>|B|<flag>" followed by zero or more fields
   * "I|<index>|S|<name>|S|<text>", or with Y before a byte value; the loop ends without error only
   * when the string runs out where the next field's index type would start.
   */
  public UpdateByIndexedEventData readUpdateByIndexedEvent(String notify)
      throws ProtocolException {
    StringTokenizer tokenizer = new StringTokenizer(notify, "|");
    UpdateByIndexedEventData data = new UpdateByIndexedEventData();
    String type = null;
        try {
      type = tokenizer.nextToken();
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing item name of a "
                + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
    }
    switch (type.charAt(0)) {
      case 'S':
                String itemName = tokenizer.nextToken();
                data.itemName = decodeString(itemName);

                try {
          type = tokenizer.nextToken();
                } catch (NoSuchElementException nsee) {
                    throw new ProtocolException("Token not found while parsing request ID of a "
                        + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
        }
                switch (type.charAt(0)) {
                    case 'S':
                        data.reqID = tokenizer.nextToken();
                        try {
              type = tokenizer.nextToken();
                        } catch (NoSuchElementException nsee) {
                            throw new ProtocolException("Token not found while parsing snapshot flag of a "
                                + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
            }
                        switch (type.charAt(0)) {
                            case 'B':
                                String value = tokenizer.nextToken();
                                // Any flag other than exactly "0" counts as a snapshot, so "1",
                                // "true" and "00" all set isSnapshot.
                                data.isSnapshot = !value.equals("0");
                                TempIndexedItemEvent event = new TempIndexedItemEvent();
                                // Running out of tokens at the start of a field is the normal end
                                // of the list; running out inside a field raises ProtocolException
                                // with the message of the part being read.
                                while (true) {
                                    int currIndex = -1;
                                    String currName = null;
                                    Object currValue = null;
                                    try {
                    type = tokenizer.nextToken();
                                    } catch (NoSuchElementException nsee) {
                                        break;
                    }
                                    switch (type.charAt(0)) {
                                        case 'I':
                      String index = tokenizer.nextToken();
                      // A non-numeric index makes Integer.parseInt throw NumberFormatException,
                      // which is not wrapped in ProtocolException.
                      currIndex = Integer.parseInt(index);
                      try {
                          type = tokenizer.nextToken();
                      } catch (NoSuchElementException nsee) {
                          throw new ProtocolException("Token not found while parsing field name of a "
                            + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
                      }
                      switch (type.charAt(0)) {
                          case 'S':
                        String name = tokenizer.nextToken();
                        currName = decodeString(name);
                        try {
                            type = tokenizer.nextToken();
                        } catch (NoSuchElementException nsee) {
                            throw new ProtocolException("Token not found while parsing field value of a "
                              + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
                        }
                        switch (type.charAt(0)) {
                            case 'S':
                          String value1 = tokenizer.nextToken();
                          currValue = decodeString(value1);
                          break;
                            case 'Y':
                          String byteValue = tokenizer.nextToken();
                          // Byte values are stored as whatever decodeBytes returns, so getValue
                          // yields either a String or that result depending on the field's type
                          // letter.
                          currValue = decodeBytes(byteValue);
                          break;
                            default:
                          throw new ProtocolException("Unknown type '" + type +
                            "' found while parsing field value of a "
                            + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
                        }
                        event.add(currIndex, currName, currValue);
                        // continue is required: a break would only leave this inner switch and
                        // then fall out of case 'I' into the default below, throwing the
                        // field-index ProtocolException for every valid field.
                        continue;
                          default:
                        throw new ProtocolException("Unknown type '" + type +
                          "' found while parsing field name of a "
                          + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
                      }
                    // Reached for any field type other than 'I', such as the name-only 'S' fields
                    // used by the non-indexed updates.
                    default:
                    throw new ProtocolException("Unknown type '" + type +
                        "' found while parsing field index of a "
                      + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
                  }
                }
                // The event is attached only after every field has parsed, so a failing notify
                // gives the caller an exception and no partial data.
                data.event = event;
                return data;
                            default:
                                throw new ProtocolException("Unknown type '" + type +
                                    "' found while parsing snapshot flag of a "
                                    + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
        }
            default:
                throw new ProtocolException("Unknown type '" + type +
                    "' found while parsing request ID of a "
                    + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
        }
            default:
                throw new ProtocolException("Unknown type '" + type +
                    "' found while parsing item name of a "
                    + METHOD_UPDATE_BY_INDEXED_EVENT + " notify");
    }
    // NOTE there shuold be no remaining fields to be parsed
  }

  /**
   * Same header fields as the indexed variant, with event built as a TempItemEvent.
   */
  public static class UpdateByEventData {
    public String itemName;
    public String reqID;
    public boolean isSnapshot;
    public ItemEvent event;
  }

  /**
   * Name-keyed event over a HashMap: getNames iterates in no defined order, and a repeated name
   * keeps only its last value.
   */
  private static class TempItemEvent implements ItemEvent {

    private Map _fields = new HashMap();

    public TempItemEvent() {
    }

    public Iterator getNames() {
      return _fields.keySet().iterator();
    }

    public Object getValue(String name) {
      return _fields.get(name);
    }

    public void add(String name, Object value) {
      _fields.put(name, value);
    }

  }

  /**
   * Same header as readUpdateByIndexedEvent, followed by fields "S|<name>|S|<text>" or
   * "S|<name>|Y|<bytes>" with no index; "S|item|S|7|B|0|S|bid|S|10" gives a non-snapshot event
   * with bid mapped to the decoded "10".
   */
  public UpdateByEventData readUpdateByEvent(String notify)
      throws ProtocolException {
    StringTokenizer tokenizer = new StringTokenizer(notify, "|");
    UpdateByEventData data = new UpdateByEventData();
    String type = null;
        try {
      type = tokenizer.nextToken();
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing item name of a "
                + METHOD_UPDATE_BY_EVENT + " notify");
    }
    switch (type.charAt(0)) {
      case 'S':
                String itemName = tokenizer.nextToken();
                data.itemName = decodeString(itemName);

                try {
          type = tokenizer.nextToken();
                } catch (NoSuchElementException nsee) {
                    throw new ProtocolException("Token not found while parsing request ID of a "
                        + METHOD_UPDATE_BY_EVENT + " notify");
        }
                switch (type.charAt(0)) {
                    case 'S':
                        data.reqID = tokenizer.nextToken();
                        try {
              type = tokenizer.nextToken();
                        } catch (NoSuchElementException nsee) {
                            throw new ProtocolException("Token not found while parsing snapshot flag of a "
                                + METHOD_UPDATE_BY_EVENT + " notify");
            }
                        switch (type.charAt(0)) {
                            case 'B':
                                String value = tokenizer.nextToken();
                                data.isSnapshot = !value.equals("0");
                                TempItemEvent event = new TempItemEvent();
                                while (true) {
                                    String currName = null;
                                    Object currValue = null;
                                    try {
                    type = tokenizer.nextToken();
                                    } catch (NoSuchElementException nsee) {
                                        break;
                    }
                                    switch (type.charAt(0)) {
                                        case 'S':
                        String name = tokenizer.nextToken();
                        currName = decodeString(name);
                        try {
                            type = tokenizer.nextToken();
                        } catch (NoSuchElementException nsee) {
                            throw new ProtocolException("Token not found while parsing field value of a "
                              + METHOD_UPDATE_BY_EVENT + " notify");
                        }
                        switch (type.charAt(0)) {
                            case 'S':
                          String value1 = tokenizer.nextToken();
                          currValue = decodeString(value1);
                          break;
                            case 'Y':
                          String byteValue = tokenizer.nextToken();
                          currValue = decodeBytes(byteValue);
                          break;
                            default:
                          throw new ProtocolException("Unknown type '" + type +
                            "' found while parsing field value of a "
                            + METHOD_UPDATE_BY_EVENT + " notify");
                        }
                        event.add(currName, currValue);
                        // This break leaves only the field-name switch, so the while loop moves on
                        // to the next field; unlike the indexed parser there is no outer case to
                        // fall into.
                        break;
                    // A leading 'I' here means indexed fields reached this parser and ends in the
                    // field-name ProtocolException.
                    default:
                        throw new ProtocolException("Unknown type '" + type +
                          "' found while parsing field name of a "
                          + METHOD_UPDATE_BY_EVENT + " notify");
                      }
                }
                data.event = event;
                return data;
            default:
                throw new ProtocolException("Unknown type '" + type +
                "' found while parsing snapshot flag of a "
                    + METHOD_UPDATE_BY_EVENT + " notify");
        }
      default:
                throw new ProtocolException("Unknown type '" + type +
                    "' found while parsing request ID of a "
                    + METHOD_UPDATE_BY_EVENT + " notify");
        }
        default:
                throw new ProtocolException("Unknown type '" + type +
                    "' found while parsing item name of a "
                    + METHOD_UPDATE_BY_EVENT + " notify");
    }
    // NOTE there shuold be no remaining fields to be parsed
  }

  /**
   * event is a plain HashMap from decoded field name to a String or a decodeBytes result, returned
   * as built.
   */
  public static class UpdateByMapData {
    public String itemName;
    public String reqID;
    public boolean isSnapshot;
    public Map event;
  }

  /**
   * Same layout and checks as readUpdateByEvent, only putting fields straight into a HashMap, so a
   * change to the field grammar has to be repeated here and in the other two update parsers.
   */
  public UpdateByMapData readUpdateByMap(String notify)
      throws ProtocolException {
    StringTokenizer tokenizer = new StringTokenizer(notify, "|");
    UpdateByMapData data = new UpdateByMapData();
    String type = null;
        try {
      type = tokenizer.nextToken();
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing item name of a "
                + METHOD_UPDATE_BY_MAP + " notify");
    }
    switch (type.charAt(0)) {
      case 'S':
                String itemName = tokenizer.nextToken();
                data.itemName = decodeString(itemName);

                try {
          type = tokenizer.nextToken();
                } catch (NoSuchElementException nsee) {
                    throw new ProtocolException("Token not found while parsing request ID of a "
                        + METHOD_UPDATE_BY_MAP + " notify");
        }
                switch (type.charAt(0)) {
                    case 'S':
                        data.reqID = tokenizer.nextToken();
                        try {
              type = tokenizer.nextToken();
                        } catch (NoSuchElementException nsee) {
                            throw new ProtocolException("Token not found while parsing snapshot flag of a "
                                + METHOD_UPDATE_BY_MAP + " notify");
            }
                        switch (type.charAt(0)) {
                            case 'B':
                                String value = tokenizer.nextToken();
                                data.isSnapshot = !value.equals("0");
                                Map event = new HashMap();
                                while (true) {
                                    String currName = null;
                                    Object currValue = null;
                                    try {
                    type = tokenizer.nextToken();
                                    } catch (NoSuchElementException nsee) {
                                        break;
                    }
                                    switch (type.charAt(0)) {
                                        case 'S':
                        String name = tokenizer.nextToken();
                        currName = decodeString(name);
                        try {
                            type = tokenizer.nextToken();
                        } catch (NoSuchElementException nsee) {
                            throw new ProtocolException("Token not found while parsing field value of a "
                              + METHOD_UPDATE_BY_MAP + " notify");
                        }
                        switch (type.charAt(0)) {
                            case 'S':
                          String value1 = tokenizer.nextToken();
                          currValue = decodeString(value1);
                          break;
                            case 'Y':
                          String byteValue = tokenizer.nextToken();
                          currValue = decodeBytes(byteValue);
                          break;
                            default:
                          throw new ProtocolException("Unknown type '" + type +
                            "' found while parsing field value of a "
                            + METHOD_UPDATE_BY_MAP + " notify");
                        }
                        // A repeated name overwrites the earlier value, as in the other name-keyed
                        // parsers.
                        event.put(currName, currValue);
                        break;
                    default:
                        throw new ProtocolException("Unknown type '" + type +
                          "' found while parsing field name of a "
                          + METHOD_UPDATE_BY_MAP + " notify");
                      }
                }
                data.event = event;
                return data;
            default:
                throw new ProtocolException("Unknown type '" + type +
                "' found while parsing snapshot flag of a "
                    + METHOD_UPDATE_BY_MAP + " notify");
        }
      default:
                throw new ProtocolException("Unknown type '" + type +
                    "' found while parsing request ID of a "
                    + METHOD_UPDATE_BY_MAP + " notify");
        }
        default:
                throw new ProtocolException("Unknown type '" + type +
                    "' found while parsing item name of a "
                    + METHOD_UPDATE_BY_MAP + " notify");
    }
    // NOTE there shuold be no remaining fields to be parsed
  }

    /**
     * Holder for the variant whose event exposes names as an Enumeration.
     */
    public static class UpdateByOldEventData {
        public String itemName;
        public String reqID;
        public boolean isSnapshot;
        public OldItemEvent event;
    }

    /**
     * Uses Hashtable, which throws NullPointerException on a null name or value, where the other
     * event types use HashMap and accept nulls.
     */
    private static class TempOldItemEvent implements OldItemEvent {

        private Hashtable _fields = new Hashtable();

        public TempOldItemEvent() {
        }

        /**
         * keys() enumerates names in no defined order.
         */
        public Enumeration getNames() {
            return _fields.keys();
        }

        public Object getValue(String name) {
            return _fields.get(name);
        }

        public void add(String name, Object value) {
            _fields.put(name, value);
        }

    }

    /**
     * Same grammar as readUpdateByEvent; "S|item|S|7|B|1|S|ask|Y|<bytes>" yields a snapshot event
     * whose ask value comes from decodeBytes.
     */
    public UpdateByOldEventData readUpdateByOldEvent(String notify)
      throws ProtocolException {
        StringTokenizer tokenizer = new StringTokenizer(notify, "|");
        UpdateByOldEventData data = new UpdateByOldEventData();
        String type = null;
        try {
            type = tokenizer.nextToken();
        } catch (NoSuchElementException nsee) {
            throw new ProtocolException("Token not found while parsing item name of a "
                + METHOD_UPDATE_BY_OLD_EVENT + " notify");
        }
        switch (type.charAt(0)) {
            case 'S':
                String itemName = tokenizer.nextToken();
                data.itemName = decodeString(itemName);

                try {
                    type = tokenizer.nextToken();
                } catch (NoSuchElementException nsee) {
                    throw new ProtocolException("Token not found while parsing request ID of a "
                        + METHOD_UPDATE_BY_OLD_EVENT + " notify");
    }
                switch (type.charAt(0)) {
                    case 'S':
                        data.reqID = tokenizer.nextToken();
                        try {
              type = tokenizer.nextToken();
                        } catch (NoSuchElementException nsee) {
                            throw new ProtocolException("Token not found while parsing snapshot flag of a "
                                + METHOD_UPDATE_BY_OLD_EVENT + " notify");
            }
                        switch (type.charAt(0)) {
                            case 'B':
                                String value = tokenizer.nextToken();
                                // Same snapshot rule as the other update parsers: only "0" means
                                // not a snapshot.
                                data.isSnapshot = !value.equals("0");
                                TempOldItemEvent event = new TempOldItemEvent();
                                while (true) {
                                    String currName = null;
                                    Object currValue = null;
                                    try {
                    type = tokenizer.nextToken();
                                    } catch (NoSuchElementException nsee) {
                                        break;
                    }      
                                    switch (type.charAt(0)) {
                                        case 'S':
                                            String name = tokenizer.nextToken();
                                            currName = decodeString(name);
                                            try {
                                                type = tokenizer.nextToken();
                                            } catch (NoSuchElementException nsee) {
                                                throw new ProtocolException("Token not found while parsing field value of a "
                                                    + METHOD_UPDATE_BY_OLD_EVENT + " notify");
                    }
                    switch (type.charAt(0)) {
                                                case 'S':
                              String value1 = tokenizer.nextToken();
                              currValue = decodeString(value1);
                              break;
                                                case 'Y':
                              String byteValue = tokenizer.nextToken();
                              currValue = decodeBytes(byteValue);
                              break;
                                                default:
                              throw new ProtocolException("Unknown type '" + type +
                                "' found while parsing field value of a "
                                + METHOD_UPDATE_BY_OLD_EVENT + " notify");
                    }
                                            event.add(currName, currValue);
                                            break;
                                        default:
                                            throw new ProtocolException("Unknown type '" + type +
                                                "' found while parsing field name of a "
                                                + METHOD_UPDATE_BY_OLD_EVENT + " notify");
                                    }
                }
                                // Reached only through the break on token exhaustion, since every
                                // other path in the loop either goes on to the next field or
                                // throws.
                                data.event = event;
                return data;
            default:
                                throw new ProtocolException("Unknown type '" + type +
                                    "' found while parsing snapshot flag of a "
                                    + METHOD_UPDATE_BY_OLD_EVENT + " notify");
        }
      default:
                            throw new ProtocolException("Unknown type '" + type +
                                "' found while parsing request ID of a "
                                + METHOD_UPDATE_BY_OLD_EVENT + " notify");
        }
        default:
                            throw new ProtocolException("Unknown type '" + type +
                                "' found while parsing item name of a "
                                + METHOD_UPDATE_BY_OLD_EVENT + " notify");
    }
        // NOTE there shuold be no remaining fields to be parsed
    }

}
