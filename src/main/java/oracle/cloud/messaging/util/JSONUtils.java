/*
 * Converts between Java objects and JSON text. Boolean, Short, Integer, Long, String, List or
 * Queue, and Map with String keys are written out recursively, into either a StringBuilder or a
 * Writer, and parsing goes the other way. Parsing wraps the input in a Source cursor, and
 * parseValue reads the first non-whitespace code point to pick a parse method; arrays and objects
 * call parseValue again for their members. Each parse method leaves the cursor just past what it
 * consumed, so the caller can read the next separator with afterSpace. Numbers always come back as
 * Long, arrays as ArrayList, and objects as HashMap, or as TreeMap when a comparator is given.
 */
package oracle.cloud.messaging.util;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public class JSONUtils {
    /**
     * Private because the class holds only static methods and is never instantiated.
     */
    private JSONUtils() {
        // nothing
    }
    
    // marshalling
    
    public static StringBuilder appendMarshalled(
            Object obj,
            StringBuilder sb) {
        // Appends the JSON form of obj to sb and returns the same sb so calls can be chained; if
        // an exception is thrown partway, sb keeps whatever was appended before it.
        if (sb == null) {
            throw new IllegalArgumentException("sb == null");
        }
        // Null at any depth, including list elements and map values, becomes the literal null.
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof Boolean
                 || obj instanceof Short
                 || obj instanceof Integer
                 || obj instanceof Long) {
            // toString of these four types already gives a valid JSON token such as true or -42;
            // other numbers such as Double or Byte fall through to the exception at the end.
            sb.append(obj.toString());
        } else if (obj instanceof String) {
            String s = (String) obj;
            sb.append('"');
            // Walks by code point, so appendCodePoint copies a surrogate pair as one unit.
            int cpindex = 0;
            while (cpindex < s.length()) {
                int c = s.codePointAt(cpindex);
                cpindex += Character.charCount(c);
                if (c == '"') {
                    sb.append("\\\"");
                } else if (c == '\\') {
                    sb.append("\\\\");
                } else if (c == 8) {
                    sb.append("\\b");
                } else if (c == 12) {
                    sb.append("\\f");
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c == '\r') {
                    sb.append("\\r");
                } else if (c == '\t') {
                    sb.append("\\t");
                } else if (c < 32) {
                    sb.append("\\u");
                    String hd = Integer.toHexString(c).toUpperCase();
                    for (int zeros = 4 - hd.length(); zeros > 0; zeros--) {
                        sb.append('0');
                    }
                    sb.append(hd);
                } else {
                    sb.appendCodePoint(c);
                }
            }
            sb.append('"');
        } else if (obj instanceof List || obj instanceof Queue) {
            sb.append('[');
            boolean first = true;
            // List and Queue are both Iterable, so one loop covers both; elements appear in
            // iteration order, with a comma before each element except the first.
            for (Object o : (Iterable<Object>) obj) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                appendMarshalled(o, sb);
            }
            sb.append(']');
        } else if (obj instanceof Map) {
            sb.append('{');
            boolean first = true;
            // Entries appear in the map's key-set order, so a TreeMap gives sorted output while a
            // HashMap gives no set order.
            for (Object key : ((Map<Object, Object>) obj).keySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                // JSON object names must be strings, so null and non-String keys are refused; this
                // check runs after the separator has been written.
                if (key == null) {
                    throw new IllegalArgumentException("Null key in Map");
                }
                if (!(key instanceof String)) {
                    throw new IllegalArgumentException("Non-String key in Map");
                }
                appendMarshalled(key, sb);
                sb.append(':');
                appendMarshalled(((Map<Object, Object>) obj).get(key), sb);
            }
            sb.append('}');
        } else {
            // Any other type, such as an array or a Set, is refused with its class name.
            throw new IllegalArgumentException("Unmarshallable class: '"
                    + obj.getClass().getName() + "'");
        }
        return sb;
    }
    
    /**
     * Streams the same JSON as appendMarshalled into wr, with the same type rules and exceptions
     * plus any IOException from the writer; wr is returned for chaining and is not flushed or
     * closed here.
     */
    public static Writer writeMarshalled(
            Object obj,
            Writer wr) throws IOException {
        if (wr == null) {
            throw new IllegalArgumentException("wr == null");
        }
        if (obj == null) {
            wr.write("null");
        } else if (obj instanceof Boolean
                || obj instanceof Short
                || obj instanceof Integer
                || obj instanceof Long) {
           wr.write(obj.toString());
        } else if (obj instanceof String) {
            String s = (String) obj;
            wr.write("\"");
            // Walks chars, not code points; each half of a surrogate pair is above 31 and is
            // written unchanged, so the text matches appendMarshalled.
            for (int index = 0; index < s.length(); index++) {
                char c = s.charAt(index);
                if (c == '"') {
                    wr.write("\\\"");
                } else if (c == '\\') {
                    wr.write("\\\\");
                } else if (c == 8) {
                    wr.write("\\b");
                } else if (c == 12) {
                    wr.write("\\f");
                } else if (c == '\n') {
                    wr.write("\\n");
                } else if (c == '\r') {
                    wr.write("\\r");
                } else if (c == '\t') {
                    wr.write("\\t");
                } else if (c < 32) {
                    wr.write("\\u");
                    String hd = Integer.toHexString(c).toUpperCase();
                    for (int zeros = 4 - hd.length(); zeros > 0; zeros--) {
                        wr.write('0');
                    }
                    wr.write(hd);
                } else {
                    wr.write(c);
                }
            }
            wr.write('"');
        } else if (obj instanceof List || obj instanceof Queue) {
            wr.write("[");
            boolean first = true;
            for (Object o : (Iterable<Object>) obj) {
                if (first) {
                    first = false;
                } else {
                    wr.write(",");
                }
                writeMarshalled(o, wr);
            }
            wr.write("]");
        } else if (obj instanceof Map) {
            wr.write("{");
            boolean first = true;
            for (Object key : ((Map<Object, Object>) obj).keySet()) {
                if (first) {
                    first = false;
                } else {
                    wr.write(",");
                }
                if (key == null) {
                    throw new IllegalArgumentException("Null key in Map");
                }
                if (!(key instanceof String)) {
                    throw new IllegalArgumentException("Non-String key in Map");
                }
                writeMarshalled(key, wr);
                wr.write(":");
                writeMarshalled(((Map<Object, Object>) obj).get(key), wr);
            }
            wr.write("}");
        } else {
            throw new IllegalArgumentException("Unmarshallable class: '"
                    + obj.getClass().getName() + "'");
        }
        return wr;
    }
    
    /**
     * Marshals into a fresh StringBuilder; it throws the same exceptions as appendMarshalled.
     */
    public static String marshal(Object obj) {
        return appendMarshalled(obj, new StringBuilder()).toString();
    }
    
    // unmarshalling
    
    private static class Source {
        /**
         * Source is a cursor over the input: str is fixed, and index is the char offset of the
         * next unread character, which increment, next() and decrement keep between 0 and
         * str.length().
         */
        private String str = null;
        private int index = 0;
        public Source(String str) {
            if (str == null) {
                throw new IllegalArgumentException("str == null");
            }
            this.str = str;
        }
        public int index() {
            return index;
        }
        /**
         * Tests for s at the cursor without consuming it; the literal parsers advance only after
         * this matches.
         */
        public boolean continuesWith(String s) {
            return str.startsWith(s, index);
        }
        public void increment(int delta) {
            index += delta;
            if (index > str.length()) {
                index = str.length();
            }
        }
        /**
         * Returns up to len characters from the cursor without moving it, cut off at the end, so
         * error messages can show what was found even near the end of input.
         */
        public String start(int len) {
            int end = index + len;
            if (end > str.length()) {
                end = str.length();
            }
            return str.substring(index, end);
        }
        /**
         * Returns the next code point and moves past it, two chars for a surrogate pair, or
         * returns -1 at the end without moving; every parse method checks for -1 as end of input.
         */
        public int next() {
            if (index >= str.length()) {
                return -1;
            }
            int c = str.codePointAt(index);
            index += Character.charCount(c);
            return c;
        }
        /**
         * Does not clamp: substring throws if fewer than len chars remain, so callers check left()
         * first, as parse4Hex does.
         */
        public String next(int len) {
            String s = str.substring(index, index + len);
            index += len;
            return s;
        }
        /**
         * Pushes back a character a caller has read ahead, so the next afterSpace reads it again.
         */
        public void decrement(int delta) {
            index -= delta;
            if (index < 0) {
                index = 0;
            }
        }
        public String substring(int start, int end) {
            return str.substring(start, end);
        }
        public int left() {
            return str.length() - index;
        }
    }
    
    public static Object unmarshal(String str)
            throws ParseException {
        return unmarshal(str, null);
    }
    
    /**
     * Parses one JSON value and requires only whitespace after it. A non-null comp makes every
     * parsed object a TreeMap, which sets key order and also decides which keys count as
     * duplicates. Error offsets are char indices into str.
     */
    public static Object unmarshal(String str, Comparator<String> comp)
            throws ParseException {
        Source s = new Source(str);
        Object o = parseValue(s, comp);
        int cp = afterSpace(s);
        // Example: for "[1] x" the array parses, afterSpace returns 'x' with index 5, and the
        // offset 5-1=4 points at the x.
        if (cp >= 0) {
            throw new ParseException("Non-whitespace '" + (char) cp
                + "' after value", s.index() - 1);
        }
        return o;
    }
    
    /**
     * Starts before any whitespace and ends with the cursor just past the value; the first
     * character is consumed here, so each parse method below starts one character in.
     */
    private static Object parseValue(Source s, Comparator<String> comp)
            throws ParseException {
        // the first non-whitespace character decides the kind of value
        int c = afterSpace(s);
        if (c < 0) {
            throw new ParseException("No value, only whitesapce", s.index()
                - 1);
        }
        
        // null
        if (c == 'n') {
            return parseNull(s);
        }
        
        // boolean
        if (c == 't') {
            return parseTrue(s);
        }
        if (c == 'f') {
            return parseFalse(s);
        }
        
        // number (long)
        if (c == '-' || Character.isDigit(c)) {
            return parseLong(s);
        }
        
        // array
        if (c == '[') {
            return parseArray(s, comp);
        }
        
        // object
        if (c == '{') {
            return parseObject(s, comp);
        }
        
        // string
        if (c == '"') {
            return parseString(s);
        }
        
        // error
        throw new ParseException("JSON value cannot start with '"
            + (char) c + "'", s.index() - 1);
    }
    
    /**
     * Only the rest of the literal is checked because parseValue has already taken the 'n'; the
     * message rebuilds what was seen, so input "nul" reports 'nul', with the offset at the n.
     */
    private static Object parseNull(Source s)
            throws ParseException {
        if (s.continuesWith("ull")) {
            s.increment("ull".length());
            return null;
        }
        throw new ParseException("Unrecognized start: '"
            + "n" + s.start("ull".length()) + "'", s.index() - 1);
    }
    
    private static boolean parseTrue(Source s)
            throws ParseException {
        if (s.continuesWith("rue")) {
            s.increment("rue".length());
            return true;
        }
        throw new ParseException("Unrecognized start: '"
            + "t" + s.start("rue".length()) + "'", s.index() - 1);
    }
    
    private static boolean parseFalse(Source s)
            throws ParseException {
        if (s.continuesWith("alse")) {
            s.increment("alse".length());
            return false;
        }
        throw new ParseException("Unrecognized start: '"
            + "f" + s.start("alse".length()) + "'", s.index() - 1);
    }
    
    /**
     * Example "12,": parseValue has consumed the 1, so start is 0; the loop stops at ',' with
     * index 3, end becomes 2, index is pushed back to 2 so the caller sees the comma, and "12" is
     * parsed.
     */
    private static long parseLong(Source s)
            throws ParseException {
        int start = s.index() - 1;
        int c = s.next();
        while (c >= 0 && Character.isDigit(c)) {
            c = s.next();
        }
        // Only digits are scanned, so fractions and exponents are refused: 1.5 fails at the '.'.
        if (!(c < 0 || Character.isWhitespace(c) || c == ',' || c == ']'
                || c == '}')) {
            throw new ParseException("Number cannot be followed by '"
                + (char) c + "'", s.index() - 1);
        }
        // At end of input next() did not advance, so index is already the end of the number.
        int end = (c < 0) ? s.index() : s.index() - 1;
        if (c >= 0) {
            s.decrement(1);
        }
        String l = s.substring(start, end);
        long i;
        // Long.parseLong refuses a lone "-" and values outside the long range, such as
        // 9223372036854775808; both become a ParseException at the number's start.
        try {
            i = Long.parseLong(l);
        } catch (NumberFormatException nfexc) {
            throw new ParseException("Ill-formed number: '" + l
                    + "'", start);
        }
        return i;
    }
    
    private static List<Object> parseArray(Source s,
            Comparator<String> comp) throws ParseException {
        List<Object> array = new ArrayList<Object>();
        int c = afterSpace(s);
        if (c < 0) {
            throw new ParseException("EOF in unclosed array", s.index());
        }
        if (c == ']') {
            return array;
        }
        // afterSpace has already consumed the first value's opening character; pushing it back
        // lets parseValue read it again.
        s.decrement(1);
        // Each value must be followed by ',' to continue or ']' to finish; anything else,
        // including -1 at end of input, leaves the loop and reaches the exception, so "[1 2" fails
        // at the 2 and [1,] fails in parseValue at the ']'.
        do {
            array.add(parseValue(s, comp));
            c = afterSpace(s);
            if (c == ']') {
                return array;
            }
        } while (c == ',');
        throw new ParseException("Array entry followed by '" + (char) c
                + "'", s.index() - 1);
    }
    
    private static Map<String, Object> parseObject(Source s,
            Comparator<String> comp) throws ParseException {
        Map<String, Object> map = null;
        // With no comparator the result is a HashMap, whose key order is not set.
        if (comp == null) {
            map = new HashMap<String, Object>();
        } else {
            map = new TreeMap<String, Object>(comp);
        }
        int c = afterSpace(s);
        if (c < 0) {
            throw new ParseException("EOF in unclosed object", s.index());
        }
        if (c == '}') {
            return map;
        }
        if (c != '"') {
            throw new ParseException("Non-string object key", s.index() - 1);
        }
        do {
            // The opening quote was consumed just before, so keyStart points at it for the
            // duplicate-key offset.
            int keyStart = s.index() - 1;
            String key = parseString(s);
            // A TreeMap's containsKey uses the comparator, so under a case-insensitive comparator
            // "a" and "A" count as duplicates.
            if (map.containsKey(key)) {
                throw new ParseException("Duplicate key '" + key + "'",
                        keyStart);
            }
            c = afterSpace(s);
            if (c < 0) {
                throw new ParseException("EOF in unclosed object", s.index());
            }
            if (c != ':') {
                throw new ParseException("Object key followed by '"
                    + (char) c + "'", s.index() - 1);
            }
            map.put(key, parseValue(s, comp));
            c = afterSpace(s);
            if (c < 0) {
                throw new ParseException("EOF in unclosed object", s.index());
            }
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                throw new ParseException("Object value followed by '"
                    + (char) c + "'", s.index() - 1);
            }
            // After a comma the next key must open with a quote, otherwise the loop ends and
            // {"a":1,} fails as a non-string key.
            c = afterSpace(s);
            if (c < 0) {
                throw new ParseException("EOF in unclosed object", s.index());
            }
        } while (c == '"');
        throw new ParseException("Non-string object key", s.index() - 1);
    }
    
    /**
     * Called with the cursor just past the opening quote; returns after consuming the closing
     * quote, and copies unescaped characters, control characters included, as they are.
     */
    private static String parseString(Source s)
            throws ParseException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = s.next();
            if (c < 0) {
                throw new ParseException("EOF in unclosed string", s.index());
            }
            if (c == '"') {
                return sb.toString();
            } else if (c == '\\') {
                c = s.next();
                if (c < 0) {
                    throw new ParseException("EOF in unclosed string",
                            s.index());
                } else if (c == '"' || c == '\\' || c == '/') {
                    sb.appendCodePoint(c);
                } else if (c == 'b') {
                    sb.append('\b');
                } else if (c == 'f') {
                    sb.append('\f');
                } else if (c == 'n') {
                    sb.append('\n');
                } else if (c == 'r') {
                    sb.append('\r');
                } else if (c == 't') {
                    sb.append('\t');
                } else if (c == 'u') {
                    sb.appendCodePoint(parse4Hex(s));
                } else {
                    // Offset index-2 points back at the backslash.
                    throw new ParseException("Character escape starting with '\\"
                            + (char) c + "'", s.index() - 2);
                }
            } else {
                sb.appendCodePoint(c);
            }
        }
    }
    
    private static int parse4Hex(Source s)
            throws ParseException {
        if (s.left() < 4) {
            throw new ParseException("EOF in incomplete Unicode escape",
                    s.index() - 2);
        }
        String fourHex = s.next(4);
        try {
            // parseInt would take a leading sign, which is no hex digit.
            if (fourHex.charAt(0) == '+' || fourHex.charAt(0) == '-') {
                throw new NumberFormatException(fourHex);
            }
            return Integer.parseInt(fourHex, 16);
        } catch (NumberFormatException nfexc) {
            throw new ParseException("Ill-formed Unicode escape: '\\u"
                    + fourHex + "'", s.index() - 6);
        }
    }
    
    /**
     * Skips Character.isWhitespace code points, then consumes and returns the first other one, or
     * -1 at the end; callers that need that character left in place push it back with decrement.
     */
    private static int afterSpace(Source s) {
        int cp = s.next();
        while (cp >= 0 && Character.isWhitespace(cp)) {
            cp = s.next();
        }
        return cp;
    }
    
}
