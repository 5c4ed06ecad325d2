/*
 * Checks the HttpUtils rules for header escaping, lookup and legality. Escaping must round-trip
 * any string through text made only of letters, digits, underscore and percent, and unescaping
 * must reject malformed sequences. Header lookup is case-insensitive and distinguishes unique,
 * first, empty and absent values. The legality checks decide which path components, header names
 * and header values are acceptable.
 */
package oracle.cloud.messaging.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Guards the header rules of HttpUtils that sending and receiving rest on: the reversible escaping of
 * JMSType and JMSXGroupID, header lookup, and the legality checks that choose how a value is sent.
 */
class HttpUtilsTest
{
    @Test
    void reversibleEscaping() throws Exception
    {
        // Covers the empty string, plain text, punctuation, non-ASCII text, a surrogate pair, and
        // a string already shaped like an escape, which must survive escaping unchanged in
        // meaning.
        for (String s : new String[] { "", "plain_Name9", "a b,c%d;e:f", "\u00e9\u4e2d", "x\uD83D\uDE00y", "%u0041" }) {
            String escaped = HttpUtils.reversiblyEscapedHeaderValue(s);
            assertTrue(escaped.matches("[A-Za-z0-9_%]*"), escaped);
            assertEquals(s, HttpUtils.unReversiblyEscapedHeaderValue(escaped), escaped);
        }
        // Malformed cases: a lone percent, a truncated escape, a letter other than u after the
        // percent, and non-hex digits.
        for (String malformed : new String[] { "%", "ab%u12", "%x0041", "%uZZZZ", "a%u00G1" }) {
            assertThrows(ParseException.class, () -> HttpUtils.unReversiblyEscapedHeaderValue(malformed), malformed);
        }
    }

    @Test
    void headerLookup() throws Exception
    {
        Map<String, List<String>> h = new LinkedHashMap<>();
        // A null key, as HttpURLConnection uses for the status line, must not disturb
        // case-insensitive lookup.
        h.put(null, List.of("HTTP/1.1 200 OK"));
        h.put("Content-Type", List.of("text/plain"));
        h.put("X-Multi", List.of("1", "2"));
        h.put("x-twice", List.of("a"));
        // Two keys differing only in case count as two values, so uniqueHeader on "X-Twice"
        // throws.
        h.put("X-TWICE", List.of("b"));
        // A name mapped to an empty list reads as absent, returning null.
        h.put("X-Empty", List.of());
        assertEquals("text/plain", HttpUtils.uniqueHeader(h, "content-TYPE"));
        assertNull(HttpUtils.uniqueHeader(h, "X-Absent"));
        assertNull(HttpUtils.uniqueHeader(h, "X-Empty"));
        assertThrows(MultipleHeaderValueException.class, () -> HttpUtils.uniqueHeader(h, "x-multi"));
        assertThrows(MultipleHeaderValueException.class, () -> HttpUtils.uniqueHeader(h, "X-Twice"));
        assertEquals("1", HttpUtils.firstHeader(h, "X-MULTI"));
        // firstHeader takes the earlier of the case-variant keys, in the map's insertion order,
        // instead of throwing.
        assertEquals("a", HttpUtils.firstHeader(h, "X-Twice"));
        assertNull(HttpUtils.firstHeader(h, "X-Empty"));
    }

    @Test
    void legality()
    {
        assertTrue(HttpUtils.isLegalPathComponent("queue_1"));
        for (String s : new String[] { null, "", "a-b", "\u00e9" }) {
            // Hyphens and non-ASCII characters are not allowed in a path component, though an
            // underscore is.
            assertFalse(HttpUtils.isLegalPathComponent(s), s);
        }
        // Hyphens, underscores and dots are accepted in a header name.
        assertTrue(HttpUtils.isLegalHeaderName("X-OC-INT-PROPERTY-a_b.c"));
        for (String s : new String[] { null, "", "a b", "a:b", "\u00e9" }) {
            assertFalse(HttpUtils.isLegalHeaderName(s), s);
        }
        assertTrue(HttpUtils.isLegalHeaderValue(""));
        assertTrue(HttpUtils.isLegalHeaderValue("a, b\t~"));
        // Control characters, DEL, non-ASCII, and leading or trailing whitespace make a value
        // illegal, though inner spaces and tabs are fine.
        for (String s : new String[] { null, "a\nb", "\u007f", "\u00e9", " a", "a\t" }) {
            assertFalse(HttpUtils.isLegalHeaderValue(s), s);
        }
    }
}
