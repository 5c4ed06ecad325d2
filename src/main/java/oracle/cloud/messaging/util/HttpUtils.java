package oracle.cloud.messaging.util;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * Utilities for HTTP headers, header values and URL path components.
 */
public class HttpUtils {

    /**
     * The characters other than letters and digits that an RFC 7230 token may contain.
     */
    private static final String TOKEN_SPECIALS = "!#$%&'*+-.^_`|~";

    /**
     * Escapes header values: every character other than a letter, a digit or an underscore
     * becomes "%u" followed by four upper-case hex digits.
     */
    private static final UnicodeUtil escaper = UnicodeUtil.getInstance('%');

    /**
     * Instances disallowed.
     */
    private HttpUtils() {
    }

    /**
     * Tell whether a string can be sent as an HTTP/1.1 header value as it is.
     *
     * @param s The string.
     *
     * @return {@code true} if {@code s} is non-null, each of its characters is a TAB or in the
     * range 0x20 to 0x7E, and it neither begins nor ends with a space or a TAB, which HTTP drops
     * from a header value. The empty string is legal.
     */
    public static boolean isLegalHeaderValue(String s) {
        if (s == null) {
            return false;
        }
        // trim() strips every character up to 0x20, so leading or trailing control characters fail
        // here too, not only space and TAB.
        if (!s.equals(s.trim())) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // This rejects CR and LF, so a value can never break into a second header line; DEL
            // and non-ASCII characters fail as well.
            if (c != '\t' && (c < 0x20 || c > 0x7E)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tell whether a string is a legal HTTP header name, that is an RFC 7230 token.
     *
     * @param s The string.
     *
     * @return {@code true} if {@code s} is non-null, non-empty, and each of its characters is an
     * ASCII letter, a digit, or one of {@code !#$%&'*+-.^_`|~}.
     */
    public static boolean isLegalHeaderName(String s) {
        // An empty string is not a token.
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII ranges are tested, so a letter such as 'é' fails even though
            // Character.isLetter accepts it.
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                  || TOKEN_SPECIALS.indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tell whether a string can be used as a name in a URL path, for example a destination name.
     *
     * @param s The string.
     *
     * @return {@code true} if {@code s} is a non-empty string of Roman alphabet characters,
     * digits, and underscores.
     */
    public static boolean isLegalPathComponent(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Narrower than a header name: '-', '.' and the other token specials are rejected too.
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                  || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Escape a string so that it is a legal header value and can be restored exactly with
     * {@link #unReversiblyEscapedHeaderValue(String)}. Letters, digits and underscores are kept;
     * every other character becomes "%u" followed by four upper-case hex digits, for example
     * "a b" becomes "a%u0020b".
     *
     * @param s The string.
     *
     * @return The escaped string.
     *
     * @throws ParseException Declared by {@link UnicodeUtil#escape(String)}.
     * @throws IllegalArgumentException If {@code s} is {@code null}.
     */
    public static String reversiblyEscapedHeaderValue(String s)
    throws ParseException {
        // Null handling and the %u escape format come from the shared escaper.
        return escaper.escape(s);
    }

    /**
     * Restore a string escaped with {@link #reversiblyEscapedHeaderValue(String)}.
     *
     * @param s The escaped string.
     *
     * @return The original string.
     *
     * @throws ParseException If {@code s} holds a malformed escape.
     * @throws IllegalArgumentException If {@code s} is {@code null}.
     */
    public static String unReversiblyEscapedHeaderValue(String s)
    throws ParseException {
        // A malformed escape such as "%u00G1" surfaces here as the escaper's ParseException.
        return escaper.unescape(s);
    }

    /**
     * Return the only value of a header. Header names are matched case-insensitively, and a
     * {@code null} key (the status line of an {@code HttpURLConnection}) is skipped.
     *
     * @param headers The headers, mapping names to values.
     * @param name The header name.
     *
     * @return The value, or {@code null} if the header is absent or has no value.
     *
     * @throws MultipleHeaderValueException If the header has more than one value, counting the
     * values of all the names that match.
     * @throws IllegalArgumentException If {@code headers} or {@code name} is {@code null}.
     */
    public static String uniqueHeader(Map<String, List<String>> headers, String name)
    throws MultipleHeaderValueException {
        if (headers == null) {
            throw new IllegalArgumentException("headers == null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        String value = null;
        int count = 0;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String key = header.getKey();
            List<String> values = header.getValue();
            // A null key, the status line of an HttpURLConnection, can never match a name, and a
            // null list holds no values.
            if (key == null || values == null || !key.equalsIgnoreCase(name)) {
                continue;
            }
            // Counted across all entries because a map may hold one name in several cases; "ETag"
            // and "etag" with one value each bring count to 2 and throw.
            count += values.size();
            if (count > 1) {
                throw new MultipleHeaderValueException("Multiple values for header '" + name + "'");
            }
            // An empty list adds nothing and leaves value unchanged; at this point count is at
            // most 1, so size 1 means this is the only value.
            if (values.size() == 1) {
                value = values.get(0);
            }
        }
        return value;
    }

    /**
     * Return the first value of a header. Header names are matched case-insensitively, and a
     * {@code null} key (the status line of an {@code HttpURLConnection}) is skipped.
     *
     * @param headers The headers, mapping names to values.
     * @param name The header name.
     *
     * @return The first value, or {@code null} if the header is absent or has no value.
     *
     * @throws IllegalArgumentException If {@code headers} or {@code name} is {@code null}.
     */
    public static String firstHeader(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            throw new IllegalArgumentException("headers == null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String key = header.getKey();
            List<String> values = header.getValue();
            // With several matching keys, which one is first depends on the map's iteration order.
            if (key != null && key.equalsIgnoreCase(name) && values != null && !values.isEmpty()) {
                return values.get(0);
            }
        }
        return null;
    }

    /**
     * Return the media type of a Content-Type value, without its parameters.
     *
     * @param contentType The Content-Type value, for example "application/json; charset=UTF-8".
     *
     * @return The part before the first ';', trimmed, for example "application/json", or
     * {@code null} if {@code contentType} is {@code null}.
     */
    public static String contentTypeWithoutParameters(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        // Trimmed on both sides, so " text/plain ;x" gives "text/plain"; "" or ";x" gives "".
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
    }
}
