/*
 * Checks the XML bodies of map and stream messages. A message is filled with VALUES and written
 * with JMSUtils.MessageOutputter. The XML is then parsed into a fresh message with addMapEntries
 * or addStreamItems, and every value and its type must come back intact. Malformed bodies must
 * raise MessagingException. The messages are built reflectively with a null session, so only body
 * handling is exercised.
 */
package oracle.cloud.messaging.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.jms.MessageEOFException;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.RestMapMessage;
import oracle.cloud.messaging.client.RestSession;
import oracle.cloud.messaging.client.RestStreamMessage;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Guards the XML bodies of map and stream messages: what MessageOutputter sends is read back by
 * addMapEntries / addStreamItems with every value and type intact, and malformed bodies are refused.
 */
class MessageBodyXmlTest
{
    /**
     * One value of each body type, including extremes, an empty array, a string with XML special
     * characters, an empty string and null.
     */
    private static final Object[] VALUES = {
        true, false, (byte) -1, new byte[] { 0, 10, -1 }, new byte[0], (short) -300, '\u00e9',
        Integer.MIN_VALUE, Long.MAX_VALUE, 1.5e-7f, -2.0e300, "a<b> & \"c\" \u00e9\u4e2d", "", null,
    };

    /** The message constructors are package-private in client; received messages are built there. */
    private static <T> T create(Class<T> type) throws Exception
    {
        // Looks up the constructor that takes only a RestSession.
        Constructor<T> constructor = type.getDeclaredConstructor(RestSession.class);
        // Needed because the constructor is not public and this class is in another package.
        constructor.setAccessible(true);
        // The cast makes the null a single argument rather than a null varargs array.
        return constructor.newInstance((Object) null);
    }

    private static String send(javax.jms.Message message) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The outputter chosen for the message writes its body as bytes, decoded here as UTF-8.
        JMSUtils.MessageOutputter.getInstance(message).outputTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void assertValue(Object expected, Object actual, String where)
    {
        // Arrays are compared by content, since equals on byte[] compares identity.
        if (expected instanceof byte[]) {
            assertArrayEquals((byte[]) expected, (byte[]) actual, where);
        } else {
            assertEquals(expected, actual, where);
        }
    }

    @Test
    void mapRoundTrip() throws Exception
    {
        RestMapMessage sent = create(RestMapMessage.class);
        for (int i = 0; i < VALUES.length; i++) {
            // Names contain spaces and XML special characters, so the name escaping is tested too.
            sent.setObject("name " + i + " <&>", VALUES[i]);
        }
        String xml = send(sent);
        // Byte -1 is written as the two hex digits FF, and the array {0, 10, -1} as 000AFF.
        assertTrue(xml.contains("<type>byte</type><value>FF</value>"), xml);
        assertTrue(xml.contains("<type>bytes</type><value>000AFF</value>"), xml);
        RestMapMessage received = create(RestMapMessage.class);
        JMSUtils.addMapEntries(received, new InputSource(new StringReader(xml)));
        // Both name enumerations are turned into lists, so the entries must come back in the same
        // order.
        assertEquals(Collections.list(sent.getMapNames()), Collections.list(received.getMapNames()));
        for (int i = 0; i < VALUES.length; i++) {
            assertValue(VALUES[i], received.getObject("name " + i + " <&>"), "entry " + i);
        }
        // The last entry holds null, and it must still exist after parsing.
        assertTrue(received.itemExists("name " + (VALUES.length - 1) + " <&>"));
    }

    @Test
    void streamRoundTrip() throws Exception
    {
        RestStreamMessage sent = create(RestStreamMessage.class);
        for (Object value : VALUES) {
            sent.writeObject(value);
        }
        RestStreamMessage received = create(RestStreamMessage.class);
        JMSUtils.addStreamItems(received, new InputSource(new StringReader(send(sent))));
        // Puts the received stream into read mode at its first item before readObject is called.
        received.reset();
        for (int i = 0; i < VALUES.length; i++) {
            assertValue(VALUES[i], received.readObject(), "item " + i);
        }
        // Reading past the last item must throw MessageEOFException.
        assertThrows(MessageEOFException.class, received::readObject);
    }

    @Test
    void malformedBodiesRejected() throws Exception
    {
        // Wraps each bad case in an entry named k, so only the type and value parts vary.
        String entry = "<entry><name>k</name>%s</entry>";
        // In order: an extra element, boolean text "True", a two-character char, a non-hex byte,
        // an odd count of hex digits, a fraction for int, an unknown type, a missing type, a
        // missing value, a missing name, the wrong root, a DOCTYPE with an entity, and an unclosed
        // document.
        String[] maps = {
            "<map>" + String.format(entry, "<type>int</type><value>1</value><extra/>") + "</map>",
            "<map>" + String.format(entry, "<type>boolean</type><value>True</value>") + "</map>",
            "<map>" + String.format(entry, "<type>char</type><value>ab</value>") + "</map>",
            "<map>" + String.format(entry, "<type>byte</type><value>G1</value>") + "</map>",
            "<map>" + String.format(entry, "<type>bytes</type><value>ABC</value>") + "</map>",
            "<map>" + String.format(entry, "<type>int</type><value>1.5</value>") + "</map>",
            "<map>" + String.format(entry, "<type>date</type><value>1</value>") + "</map>",
            "<map>" + String.format(entry, "<value>1</value>") + "</map>",
            "<map>" + String.format(entry, "<type>int</type>") + "</map>",
            "<map><entry><type>int</type><value>1</value></entry></map>",
            "<stream/>",
            "<!DOCTYPE map [<!ENTITY e \"x\">]><map>" + String.format(entry, "<type>string</type><value>&e;</value>")
                + "</map>",
            "<map>",
        };
        for (String xml : maps) {
            RestMapMessage m = create(RestMapMessage.class);
            InputSource in = new InputSource(new StringReader(xml));
            assertThrows(MessagingException.class, () -> JMSUtils.addMapEntries(m, in), xml);
        }
        // In order: an item with a name element, boolean text "yes", a missing type, the wrong
        // root, and a DOCTYPE even without an entity.
        String[] streams = {
            "<stream><item><type>int</type><value>1</value><name>k</name></item></stream>",
            "<stream><item><type>boolean</type><value>yes</value></item></stream>",
            "<stream><item><value>1</value></item></stream>",
            "<map/>",
            "<!DOCTYPE stream><stream/>",
        };
        for (String xml : streams) {
            RestStreamMessage s = create(RestStreamMessage.class);
            // These cases are fed as UTF-8 bytes rather than characters, so parsing from a byte
            // stream is covered as well.
            InputSource in = new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            assertThrows(MessagingException.class, () -> JMSUtils.addStreamItems(s, in), xml);
        }
    }
}
