/*
 * Builds received-message HTTP responses in memory and passes them through
 * RestUtils.httpResponseToRestMessage. The session used needs no connection, and a destination
 * maker builds plain Rest destinations. headers() supplies the six required X-OC headers plus any
 * extra pairs, and decode() pairs them with a body in a fake connection answering 200. The tests
 * cover how headers map to message fields and properties, each message class and destination kind,
 * and the responses that must be refused with JMSException. Each refused response differs from a
 * valid one in a single way.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import oracle.cloud.messaging.util.ByteUtils;
import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.RestMessageHeader;

import org.junit.jupiter.api.Test;

/**
 * Guards RestUtils.httpResponseToRestMessage: how the headers and body of a received message (its X-OC
 * headers) become a message of the right class with its header fields, typed and GENERAL properties and
 * JMSX properties, and which responses are refused.
 */
class MessageDecodingTest
{
    /** A session whose create methods work without a connection; only isClosed() is replaced. */
    private static final RestSession SESSION = new RestSession() {
        @Override
        boolean isClosed()
        {
            return false;
        }
    };

    /**
     * Header that selects the message class; the values used are TEXT, BYTES, MAP, OBJECT and
     * PLAIN, in upper case.
     */
    private static final String TYPE = "X-OC-MESSAGE-TYPE";

    /**
     * A context built from made-up namespace and credentials, used only by the temporary
     * destinations below. Runnable::run runs each Runnable it is handed straight away on the
     * calling thread.
     */
    private final RestContext context = RestContext.getInstance(
        new MessagingServiceNamespace("https://host/messaging/svc-dom"), new MessagingServiceCredentials("u", "p"),
        true, Runnable::run);

    /**
     * Turns decoded destination names into Rest destinations: queues and topics get a null
     * context, temporary ones get the test's context.
     */
    private final RestMessageHeader.DestinationMaker maker = new RestMessageHeader.DestinationMaker() {
        public Queue createQueue(String name) { return new RestQueue(name, null); }
        public Topic createTopic(String name) { return new RestTopic(name, null); }
        public TemporaryQueue createTemporaryQueue(String name) { return new RestTemporaryQueue(name, context); }
        public TemporaryTopic createTemporaryTopic(String name) { return new RestTemporaryTopic(name, context); }
    };

    /**
     * An explicit constructor lets the field initializers throw checked exceptions, since Java
     * allows that only when every constructor declares them.
     */
    MessageDecodingTest() throws Exception
    {
    }

    /**
     * Returns a mutable map: a null key holds the status line, as HttpURLConnection reports it,
     * then the required headers, then the extras. An extra key replaces a required one because the
     * map keeps one entry per key. Each value list is mutable so a test can add a second value.
     */
    private static Map<String, List<String>> headers(String... extra)
    {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put(null, new ArrayList<>(List.of("HTTP/1.1 200 OK")));
        String[] required = { "X-OC-DESTINATION", "/queues/orders", "X-OC-DELIVERY-MODE", "persistent",
                              "X-OC-EXPIRATION", "0", "X-OC-PRIORITY", "4", "X-OC-TIMESTAMP", "1700000000000",
                              "X-OC-REDELIVERED", "false" };
        for (String[] kv : new String[][] { required, extra }) {
            for (int i = 0; i < kv.length; i += 2) {
                headers.put(kv[i], new ArrayList<>(List.of(kv[i + 1])));
            }
        }
        return headers;
    }

    /**
     * The fake connection serves the given headers, status 200 and the body; connect and
     * disconnect do nothing.
     */
    private RestMessage decode(Map<String, List<String>> headers, byte[] body) throws Exception
    {
        HttpURLConnection connection = new HttpURLConnection(new URL("http://host/")) {
            public Map<String, List<String>> getHeaderFields() { return headers; }
            public int getResponseCode() { return 200; }
            public InputStream getInputStream() { return new ByteArrayInputStream(body); }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
            public void connect() { }
        };
        return RestUtils.httpResponseToRestMessage(new HttpResponse(connection), SESSION, maker);
    }

    private static byte[] utf8(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Hex pairs of the UTF-8 bytes of s, the form the GENERAL property headers use for both name
     * and value.
     */
    private static String hex(String s) throws Exception
    {
        return ByteUtils.stringToHexPairs(s, "UTF-8");
    }

    @Test
    void headersAndProperties() throws Exception
    {
        // Header names match regardless of case, as the lower-case int property shows. The extras
        // override the required destination, delivery mode, priority, expiration and redelivered
        // values, while the timestamp keeps its required value.
        RestMessage m = decode(headers(
            TYPE, "TEXT",
            "X-OC-BOOLEAN-PROPERTY-Flag", "true", "X-OC-BYTE-PROPERTY-b", "7f", "X-OC-SHORT-PROPERTY-s", "-3",
            "x-oc-int-property-count", "3", "X-OC-LONG-PROPERTY-l", "5000000000", "X-OC-FLOAT-PROPERTY-f", "1.5",
            "X-OC-DOUBLE-PROPERTY-d", "2.25", "X-OC-STRING-PROPERTY-str", "a b",
            "X-OC-GENERAL-STRING-PROPERTY-" + hex("Mixed Name \u00e9"), hex("v\u00e4lue, 1"),
            "X-OC-GENERAL-INT-PROPERTY-" + hex("CamelCase").toLowerCase(), hex("42").toLowerCase(),
            "X-OC-DELIVERY-COUNT", "2", "X-OC-GROUP-ID", HttpUtils.reversiblyEscapedHeaderValue("g 1, \u00fc"),
            "X-OC-GROUP-SEQ", "5", "X-OC-RCV-TIMESTAMP", "1700000000001",
            "X-OC-DESTINATION", "/topics/news", "X-OC-DELIVERY-MODE", "non_persistent", "X-OC-PRIORITY", "7",
            "X-OC-EXPIRATION", "1700000060000", "X-OC-REDELIVERED", "TRUE", "X-OC-MESSAGE-ID", "ID:1",
            "X-OC-CORRELATION-ID", "corr", "X-OC-REPLY-TO", "/temporaryQueues/tq1",
            "X-OC-JMS-TYPE", HttpUtils.reversiblyEscapedHeaderValue("my type/1"),
            "Content-Type", "text/plain; charset=UTF-8"), utf8("h\u00e9llo"));

        assertEquals("h\u00e9llo", ((RestTextMessage) m).getText());
        // Typed property names come back lower-cased (Flag becomes flag), while GENERAL names keep
        // their case through the hex encoding, even when sent as lower-case hex. The byte value 7f
        // is read as hex, giving 127.
        Object[][] properties = {
            { "flag", true }, { "b", (byte) 0x7f }, { "s", (short) -3 }, { "count", 3 }, { "l", 5000000000L },
            { "f", 1.5f }, { "d", 2.25 }, { "str", "a b" }, { "Mixed Name \u00e9", "v\u00e4lue, 1" },
            { "CamelCase", 42 }, { "JMSXDeliveryCount", 2 }, { "JMSXGroupID", "g 1, \u00fc" },
            { "JMSXGroupSeq", 5 }, { "JMSXRcvTimestamp", 1700000000001L },
        };
        for (Object[] p : properties) {
            assertEquals(p[1], m.getObjectProperty((String) p[0]), (String) p[0]);
        }
        // The count proves no other header became a property, and that the four JMSX values are
        // among the property names.
        assertEquals(properties.length, Collections.list(m.getPropertyNames()).size());

        assertEquals("news", ((Topic) m.getJMSDestination()).getTopicName());
        assertEquals(javax.jms.DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
        assertEquals(7, m.getJMSPriority());
        assertEquals(1700000060000L, m.getJMSExpiration());
        assertEquals(1700000000000L, m.getJMSTimestamp());
        assertTrue(m.getJMSRedelivered());
        assertEquals("ID:1", m.getJMSMessageID());
        assertEquals("corr", m.getJMSCorrelationID());
        // The reply-to path /temporaryQueues/tq1 becomes a temporary queue named tq1 through the
        // maker.
        assertEquals("tq1", ((TemporaryQueue) m.getJMSReplyTo()).getQueueName());
        // The JMS type and group ID are sent escaped with reversiblyEscapedHeaderValue and come
        // back unescaped.
        assertEquals("my type/1", m.getJMSType());

        // A received message is read-only: setting a property or the body throws
        // MessageNotWriteableException.
        assertThrows(MessageNotWriteableException.class, () -> m.setIntProperty("x", 1));
        assertThrows(MessageNotWriteableException.class, () -> ((RestTextMessage) m).setText("x"));
    }

    @Test
    void messageTypesAndDestinations() throws Exception
    {
        // Only 3 bytes exist, so readBytes returns 3 and leaves the buffer's fourth byte at 0.
        RestBytesMessage bytes = (RestBytesMessage) decode(headers(TYPE, "BYTES"), new byte[] { 1, 2, 3 });
        byte[] buffer = new byte[4];
        assertEquals(3, bytes.readBytes(buffer));
        assertArrayEquals(new byte[] { 1, 2, 3, 0 }, buffer);

        // A map body is XML entries of name, type and value; the decoded map is read-only as well.
        RestMapMessage map = (RestMapMessage) decode(headers(TYPE, "MAP"),
            utf8("<map><entry><name>k</name><type>int</type><value>1</value></entry></map>"));
        assertEquals(1, map.getInt("k"));
        assertThrows(MessageNotWriteableException.class, () -> map.setInt("k", 2));

        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        // The OBJECT body is the Java serialization of the string "obj".
        new ObjectOutputStream(serialized).writeObject("obj");
        RestMessage object = decode(headers(TYPE, "OBJECT"), serialized.toByteArray());
        assertEquals("obj", ((RestObjectMessage) object).getObject());

        // PLAIN yields the base RestMessage class itself, not a subclass.
        assertEquals(RestMessage.class, decode(headers(TYPE, "PLAIN"), new byte[] { 9 }).getClass());

        // With no message-type header, the body, its Content-Type and its Content-Language come
        // back as an HttpContent inside an object message. The lower-case content-language header
        // name is still found.
        RestMessage http = decode(headers("Content-Type", "text/csv", "content-language", "de"), utf8("a,b"));
        HttpContent content = (HttpContent) ((RestObjectMessage) http).getObject();
        assertArrayEquals(utf8("a,b"), content.getContent());
        assertEquals("text/csv", content.getContentType());
        assertEquals("de", content.getContentLanguage());

        // Each path prefix picks a destination class, and the name is the part after the last
        // slash; both the destination and the reply-to are checked.
        Object[][] destinations = {
            { "/queues/q1", RestQueue.class }, { "/topics/t1", RestTopic.class },
            { "/temporaryQueues/tq1", RestTemporaryQueue.class }, { "/temporaryTopics/tt1", RestTemporaryTopic.class },
        };
        for (Object[] d : destinations) {
            String path = (String) d[0];
            RestMessage m = decode(headers(TYPE, "PLAIN", "X-OC-DESTINATION", path, "X-OC-REPLY-TO", path),
                                   new byte[0]);
            for (Object dest : new Object[] { m.getJMSDestination(), m.getJMSReplyTo() }) {
                assertEquals(d[1], dest.getClass(), path);
                assertEquals(path.substring(path.lastIndexOf('/') + 1), ((RestDestination) dest).getName());
            }
        }
    }

    @Test
    void refusedResponses() throws Exception
    {
        // A response whose only header is X-OC-NULL decodes to null instead of a message, even
        // though it lacks every required header.
        assertNull(decode(Map.of("X-OC-NULL", List.of("")), new byte[0]));

        List<Map<String, List<String>>> refused = new ArrayList<>();
        // Leaving out any one of the six required headers gets the response refused.
        for (String required : new String[] { "X-OC-DESTINATION", "X-OC-DELIVERY-MODE", "X-OC-EXPIRATION",
                                               "X-OC-PRIORITY", "X-OC-TIMESTAMP", "X-OC-REDELIVERED" }) {
            Map<String, List<String>> h = headers(TYPE, "PLAIN");
            h.remove(required);
            refused.add(h);
        }
        // A second value on one header is refused, and so are two property headers whose names
        // differ only in case.
        Map<String, List<String>> repeated = headers(TYPE, "PLAIN");
        repeated.get("X-OC-PRIORITY").add("5");
        refused.add(repeated);
        refused.add(headers(TYPE, "PLAIN", "X-OC-INT-PROPERTY-n", "1", "x-oc-int-property-N", "2"));
        // Each pair puts one ill-formed value into an otherwise valid PLAIN response. Examples are
        // a lower-case type name, a singular path prefix, a reply-to that is not a path, a
        // capitalised boolean, a non-numeric or decimal number, and bad escapes or hex.
        String[][] badValues = {
            { TYPE, "text" }, { "X-OC-DESTINATION", "/queue/q" }, { "X-OC-REPLY-TO", "q" },
            { "X-OC-DELIVERY-MODE", "PERSISTENT" }, { "X-OC-PRIORITY", "high" }, { "X-OC-EXPIRATION", "never" },
            { "X-OC-TIMESTAMP", "1.5" }, { "X-OC-REDELIVERED", "yes" }, { "X-OC-JMS-TYPE", "%u00" },
            { "X-OC-BOOLEAN-PROPERTY-p", "True" }, { "X-OC-BYTE-PROPERTY-p", "7" }, { "X-OC-INT-PROPERTY-p", "1.0" },
            { "X-OC-GENERAL-STRING-PROPERTY-7", "41" }, { "X-OC-GENERAL-STRING-PROPERTY-41", "4G" },
            { "X-OC-DELIVERY-COUNT", "one" }, { "X-OC-GROUP-ID", "%x0041" }, { "X-OC-RCV-TIMESTAMP", "now" },
        };
        for (String[] bad : badValues) {
            refused.add(headers(TYPE, "PLAIN", bad[0], bad[1]));
        }
        for (Map<String, List<String>> h : refused) {
            // The header map's text labels whichever case fails.
            assertThrows(JMSException.class, () -> decode(h, new byte[0]), h.toString());
        }
    }
}
