/*
 * Unit tests of MetadataProviderProtocol's encoding and reply parsing, with no network. Values
 * must round-trip through encodeString and decodeString. Error replies, "E" followed by a subtype
 * letter, become the matching server exceptions. Replies with a wrong method, field tag, value or
 * field count raise ProtocolException.
 */
package com.soldanor.adapters.proxy.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapters.proxy.GenericRemoteException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.MetadataProviderException;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.interfaces.metadata.SchemaException;

import org.junit.jupiter.api.Test;

class MetadataProviderProtocolTest {
    /**
     * With JUnit's default per-method lifecycle each test gets a new instance, so setting
     * use_urldecode_trick in one test does not carry into another.
     */
    private final MetadataProviderProtocol protocol = new MetadataProviderProtocol();

    @Test
    void valuesSurviveTheEncoding() throws Exception {
        for (String value : new String[] { null, "", "a|b\r\nc", "1+1 = 2%", "#", "$", "è" }) {
            String encoded = protocol.encodeString(value);
            // An encoded value is never empty and never holds '|' or a newline, so it fits in one
            // field of one line, and null and "" still decode apart.
            assertFalse(encoded.isEmpty() || encoded.contains("|") || encoded.contains("\n"), encoded);
            assertEquals(value, protocol.decodeString(encoded));
        }
        // a remote's '+' is a space only with the trick
        assertEquals("a+b", protocol.decodeString("a+b"));
        protocol.use_urldecode_trick = true;
        assertEquals("a b", protocol.decodeString("a+b"));
        assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, protocol.decodeBytes("AQL/"));
        // "$" decodes to an empty array.
        assertArrayEquals(new byte[0], protocol.decodeBytes("$"));
        assertThrows(ProtocolException.class, () -> protocol.decodeString("%zz"));
        assertThrows(ProtocolException.class, () -> protocol.decodeBytes("*"));
    }

    @Test
    void errorRepliesBecomeTheServersExceptions() throws Exception {
        // The EC reply carries the message, the client code -7 and "$" for the client message,
        // which decodes to "".
        CreditsException credits = assertThrows(CreditsException.class, () -> protocol.readNotifyNewTables("NNT|EC|too%20many|-7|$"));
        assertEquals("too many", credits.getMessage());
        assertEquals(-7, credits.getClientErrorCode());
        assertEquals("", credits.getClientErrorMsg());
        assertThrows(NotificationException.class, () -> protocol.readNotifyNewTables("NNT|EN|refused"));
        assertThrows(SchemaException.class, () -> protocol.readGetSchema("GSC|ES|no%20field"));
        assertThrows(MetadataProviderException.class, () -> protocol.readMetadataInit("MPI|EM|bad%20params"));
        assertThrows(GenericRemoteException.class, () -> protocol.readGetItemData("GIT|E|crash"));
        // a subtype that the request does not expect
        assertThrows(ProtocolException.class, () -> protocol.readNotifySessionClose("NSC|EC|x|-1|y"));
        // A plain "V" reply to MPI gives null.
        assertNull(protocol.readMetadataInit("MPI|V"));
    }

    @Test
    void malformedRepliesAreProtocolErrors() {
        // Against the valid form "NUS|D|number|B|flag": a non-numeric double, a missing boolean,
        // an S tag where D is due, the wrong method name, and a non-numeric credits code.
        for (String reply : new String[] { "NUS|D|x|B|1", "NUS|D|1", "NUS|S|1|B|1", "NUA|D|1|B|1", "NUS|EC|x|code|y" }) {
            assertThrows(ProtocolException.class, () -> protocol.readNotifyUser(reply, false), reply);
        }
        // "X" is not a mode letter.
        assertThrows(ProtocolException.class, () -> protocol.readGetItemData("GIT|I|1|D|1|M|X"));
        assertThrows(ProtocolException.class, () -> protocol.readNotifyNewSession("NNS|V|S|x"));
        // The GUI reply stops before its mode field, and the missing field is reported as "Token
        // not found".
        assertTrue(assertThrows(ProtocolException.class, () -> protocol.readGetUserItemData("GUI|I|1|D|1")).getMessage().contains("Token not found"));
    }
}
