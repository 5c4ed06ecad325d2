package oracle.cloud.messaging.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.xml.parsers.DocumentBuilder;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.MessagingServiceNamespace;
import oracle.cloud.messaging.client.admin.properties.BacklogStats;
import oracle.cloud.messaging.client.admin.properties.QueueProperties;
import oracle.cloud.messaging.common.BaseNamespace;
import oracle.cloud.messaging.common.ErrorResponseException;
import oracle.cloud.messaging.common.HostId;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each public call of the utility classes gives the result its documentation promises.
 */
class UtilityTest
{
    @Test
    void errorMessagesAndLocales()
    {
        assertEquals("The operation failed.", ErrorUtils.errorMessage(ErrorKey.operationFailed));
        assertEquals("Message body greater than maximum allowed (524288 bytes).",
                     ErrorUtils.errorMessage(ErrorKey.messageBodyTooLarge, "524288"));
        assertEquals("Message headers greater than maximum allowed (3072 bytes).",
                     ErrorUtils.errorMessage(Locale.FRENCH, ErrorKey.messageHeadersTooLarge, "3072"));
        assertEquals("Total message size (600000 bytes) greater than maximum allowed (524288 bytes).",
                     ErrorUtils.errorMessage(new ErrorResponseException(ErrorKey.messageTotalTooLarge, "600000",
                                                                        "524288")));
        assertThrows(IllegalArgumentException.class, () -> ErrorUtils.errorMessage(null, "x"));

        assertEquals(LocaleUtil.getInstance().getDefaultLocale(), ErrorUtils.errorLocale(Locale.FRENCH));
        assertNull(ErrorUtils.errorLocale(new Locale("xx")));
    }

    @Test
    void encodedErrorResponses()
    {
        ErrorResponseException erexc = new ErrorResponseException(ErrorKey.messageTotalTooLarge, "a,b\\c", "5");
        JMSException inProcess = new InvalidDestinationException("x");
        inProcess.initCause(erexc);
        assertSame(erexc, ErrorUtils.encodedErrorResponse(inProcess));

        JMSException remote = new JMSException("x");
        remote.initCause(new Exception(erexc.toString()));
        ErrorResponseException parsed = ErrorUtils.encodedErrorResponse(new MessagingException(remote));
        assertEquals(ErrorKey.messageTotalTooLarge, parsed.getKey());
        assertArrayEquals(new String[] { "a,b\\c", "5" }, parsed.getParameters());

        JMSException unknownKey = new JMSException("x");
        unknownKey.initCause(new Exception(ErrorResponseException.class.getName() + ": noSuchKey,p"));
        assertEquals(ErrorKey.operationFailed, ErrorUtils.encodedErrorResponse(unknownKey).getKey());
        assertNull(ErrorUtils.encodedErrorResponse(new JMSException("no cause")));

        JMSException sized = new InvalidDestinationException("internal detail");
        sized.initCause(new ErrorResponseException(ErrorKey.messageBodyTooLarge, "10"));
        JMSException transformed = ErrorUtils.transformedException(sized);
        assertEquals(InvalidDestinationException.class, transformed.getClass());
        assertEquals("Message body greater than maximum allowed (10 bytes).", transformed.getMessage());

        String reference = "; log reference: [0-9A-F]{8}_[0-9A-F]{40}";
        JMSException hidden = ErrorUtils.transformedException(new javax.jms.IllegalStateException("secret"));
        assertEquals(javax.jms.IllegalStateException.class, hidden.getClass());
        assertTrue(hidden.getMessage().matches("Internal error" + reference), hidden.getMessage());
        assertFalse(JMSUtils.severe(hidden));
        JMSException refused = ErrorUtils.transformedException(new JMSException("Connection refused"));
        assertTrue(refused.getMessage().matches("Connection refused" + reference), refused.getMessage());
        assertTrue(JMSUtils.severe(refused));
    }

    @Test
    void marshalling() throws Exception
    {
        QueueProperties queue = new QueueProperties();
        queue.setName("orders");
        queue.setStatus("active");
        BacklogStats stats = new BacklogStats();
        stats.setCurrent(3L);
        queue.setBacklogStats(stats);

        String xml = MarshallingUtils.toXML(queue);
        assertTrue(xml.contains("<name>orders</name>"), xml);
        String json = MarshallingUtils.toJSON(queue);
        assertTrue(json.contains("\"orders\""), json);
        for (QueueProperties copy : new QueueProperties[] {
                 (QueueProperties) MarshallingUtils.fromXML(QueueProperties.class, xml),
                 (QueueProperties) MarshallingUtils.fromJSON(QueueProperties.class, json) }) {
            assertEquals("orders", copy.getName());
            assertEquals("active", copy.getStatus());
            assertEquals(3L, copy.getBacklogStats().getCurrent());
        }
        assertThrows(MessagingException.class, () -> MarshallingUtils.fromXML(QueueProperties.class,
            "<!DOCTYPE queue [<!ENTITY e \"x\">]><queue><name>&e;</name></queue>"));
    }

    @Test
    void json() throws Exception
    {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("s", "q\"\\/\n\t\u0001\u00e9\uD83D\uDE00");
        map.put("n", List.of(-3L, 0L, Long.MAX_VALUE));
        map.put("b", false);
        map.put("z", null);
        map.put("o", Map.of("k", List.of()));
        String text = JSONUtils.marshal(map);
        assertEquals(map, JSONUtils.unmarshal(text));
        assertEquals(text, JSONUtils.writeMarshalled(map, new StringWriter()).toString());
        assertEquals(List.of(7L), JSONUtils.unmarshal(JSONUtils.marshal(List.of(7))));
        assertEquals(123L, JSONUtils.unmarshal("123"));
        assertTrue(JSONUtils.unmarshal("{\"b\":1,\"a\":2}", String.CASE_INSENSITIVE_ORDER) instanceof TreeMap);

        for (String bad : new String[] { "[1.5]", "{\"a\":1,\"a\":2}", "[1] x", "[9223372036854775808]", "{a:1}",
                                         "\"open", "[\"\\x\"]" }) {
            assertThrows(ParseException.class, () -> JSONUtils.unmarshal(bad), bad);
        }
        assertThrows(ParseException.class,
                     () -> JSONUtils.unmarshal("{\"a\":1,\"A\":2}", String.CASE_INSENSITIVE_ORDER));
        for (Object bad : new Object[] { 1.5, 'c', Map.of(1, "v") }) {
            assertThrows(IllegalArgumentException.class, () -> JSONUtils.marshal(bad), String.valueOf(bad));
        }
    }

    @Test
    void xml() throws Exception
    {
        DocumentBuilder builder = XMLUtils.safeBuilderFactory().newDocumentBuilder();
        assertThrows(SAXException.class, () -> builder.parse(new InputSource(new StringReader("<!DOCTYPE a><a/>"))));
        Element root = builder.parse(new InputSource(new StringReader(
            "<a>x<![CDATA[<y>]]>z<b>no</b><c/><b/></a>"))).getDocumentElement();
        assertEquals("x<y>z", XMLUtils.textContent(root));
        assertNull(XMLUtils.textContent(root.getElementsByTagName("c").item(0)));

        Map<String, List<Element>> children = new TreeMap<>();
        XMLUtils.childElementMap(root, new TreeSet<>(Arrays.asList("b", "c")), children);
        assertEquals(2, children.get("b").size());
        assertEquals("no", XMLUtils.textContent(children.get("b").get(0)));
        assertEquals(1, children.get("c").size());
        assertThrows(MessagingException.class,
                     () -> XMLUtils.childElementMap(root, Collections.singleton("b"), children));
        Map<String, List<Element>> all = new TreeMap<>();
        XMLUtils.childElementMap(root, null, all);
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(all.keySet()));
    }

    @Test
    void selectorIdentifiersSkipKeywords()
    {
        JMSUtils.SelectorToken token = new JMSUtils.SelectorToken();
        JMSUtils.nextIdentifier("a IS NULL", 0, token);
        assertEquals(0, token.start);
        JMSUtils.nextIdentifier("a IS NULL", token.end, token);
        assertEquals(-1, token.start);
    }

    @Test
    void unicodeEscapes() throws Exception
    {
        UnicodeUtil percent = UnicodeUtil.getInstance('%');
        assertEquals("a%u0020b_%u00E9%uD83D%uDE00%u0025", percent.escape("a b_\u00e9\uD83D\uDE00%"));
        assertEquals("a b_\u00e9\uD83D\uDE00%", percent.unescape("a%u0020b_%u00e9%uD83D%uDE00%u0025"));
        UnicodeUtil reserved = UnicodeUtil.getInstance('x');
        assertEquals("axu0078y", reserved.escape("axy"));
        assertEquals("axy", reserved.unescape("axu0078y"));
        ParseException pexc = assertThrows(ParseException.class, () -> percent.unescape("abc%v0041"));
        assertEquals(4, pexc.getErrorOffset());
        assertThrows(IllegalArgumentException.class, () -> percent.escape(null));
    }

    @Test
    void stringDAG()
    {
        StringDAG dag = StringDAG.makeStringDAG(StringDAG.CaseMode.SENSITIVE, "ab", "abcd", "x");
        assertTrue(dag.contains("ab"));
        assertFalse(dag.contains("abc"));
        assertFalse(dag.contains("AB"));
        assertTrue(dag.contains("zaby", 1, 3));
        assertTrue(dag.containsPrefix("abz"));
        assertTrue(dag.containsPrefix("xyz"));
        assertFalse(dag.containsPrefix("a"));
        assertTrue(dag.containsPrefix("ab"));
        assertTrue(dag.containsExtension("abc"));
        assertTrue(dag.containsExtension(""));
        assertFalse(dag.containsExtension("abd"));
        assertFalse(dag.containsExtension("abcde"));

        StringDAG insensitive = StringDAG.makeStringDAG(StringDAG.CaseMode.INSENSITIVE, "JMSX", "JMS_");
        assertTrue(insensitive.contains("jmsx"));
        assertTrue(insensitive.containsPrefix("Jms_vendor"));
        assertFalse(insensitive.contains("JMS"));

        StringDAG empty = StringDAG.makeStringDAG(StringDAG.CaseMode.SENSITIVE);
        assertTrue(empty.contains(""));
        assertFalse(empty.contains("a"));
        assertThrows(IllegalArgumentException.class, () -> dag.contains(null));
        assertThrows(IllegalArgumentException.class, () -> StringDAG.makeStringDAG(null, "a"));
    }

    @Test
    void stopwatch() throws Exception
    {
        Stopwatch stopwatch = Stopwatch.getInstance();
        String tag = UUID.randomUUID().toString();
        Stopwatch.StopwatchToken first = stopwatch.start(tag);
        Thread.sleep(20);
        stopwatch.stop(first);
        assertNull(stopwatch.getErrors().get(tag));
        Stopwatch.StopwatchToken failed = stopwatch.start(tag);
        failed.setError(true);
        stopwatch.stop(failed);
        assertEquals(2, stopwatch.getCounts().get(tag));
        assertEquals(1, stopwatch.getErrors().get(tag));
        assertTrue(stopwatch.getExecuteTimes().get(tag) >= 20);
    }

    @Test
    void randomStrings() throws Exception
    {
        RandomStringGenerator generator = new RandomStringGenerator();
        assertThrows(IllegalStateException.class, generator::getRandomString);
        String first = generator.setNumBytes(16).getRandomString();
        assertTrue(first.matches("[0-9A-F]{32}"), first);
        assertNotEquals(first, generator.getRandomString());
        assertEquals("", generator.setNumBytes(0).getRandomString());
        assertEquals(8, generator.setNumBytes(4).setAlgorithm("SHA1PRNG").getRandomString().length());
        assertThrows(NoSuchAlgorithmException.class, () -> generator.setAlgorithm("NoSuchPRNG").getRandomString());
        assertThrows(IllegalArgumentException.class, () -> generator.setNumBytes(-1));
    }

    @Test
    void baseNamespace() throws Exception
    {
        BaseNamespace a = new BaseNamespace();
        a.setServiceName("svc");
        a.setIdentityDomainName("dom");
        a.setDataCenter("dc");
        assertEquals("svc-dom.Messaging.dc.oraclecloudapps.com", a.asString());
        MessagingServiceNamespace parsed = new MessagingServiceNamespace("https://host/messaging/svc-dom");
        assertEquals(a, parsed);
        assertEquals(parsed, a);
        assertEquals(a.hashCode(), parsed.hashCode());
        parsed.setIdentityDomainName("other");
        assertNotEquals(a, parsed);
        assertNotEquals(a, a.asString());
    }

    @Test
    void hostIds()
    {
        HostId id = new HostId(1700L, 3L);
        assertEquals("1700.3", id.asString());
        assertEquals(id, HostId.fromString(id.asString()));
        assertEquals(id.hashCode(), HostId.fromString("1700.3").hashCode());
        HostId[] ordered = { new HostId(1, 5), new HostId(2, 0), new HostId(2, 1) };
        for (int i = 0; i + 1 < ordered.length; i++) {
            assertTrue(ordered[i].compareTo(ordered[i + 1]) < 0);
            assertTrue(ordered[i + 1].compareTo(ordered[i]) > 0);
        }
        assertEquals(0, id.compareTo(new HostId(1700, 3)));
        assertThrows(IllegalArgumentException.class, () -> HostId.fromString("1700"));
        assertThrows(IllegalArgumentException.class, () -> HostId.fromString(null));
        assertThrows(NumberFormatException.class, () -> HostId.fromString("a.1"));
        assertThrows(IllegalArgumentException.class, () -> id.compareTo(null));
    }
}
