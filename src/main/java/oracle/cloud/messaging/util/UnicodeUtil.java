package oracle.cloud.messaging.util;

import java.text.ParseException;

/**
 * Class <code>UnicodeUtil</code>escapes/unescapes  
 * strings containing Unicode characters.
 *
 * For performance reasons, there is a "Take it or leave it"
 * interface for escaping/unescaping all the characters
 * found in a string, and for using the escape 
 * character in escaping/unescaping unreserved characters.
 * Only for escape/unescape characters will the escape character
 * be obeyed, and then only in the context where it must be
 * obeyed. Here "reserved" means alphanumeric characters
 * or the underscore (_) character.
 * 
 * Escapes are of the escape character 
 * followed by "u" followed by 4 hex digits.
 * Caution: This means that backslash, and
 * other unreserved characters are bad choices 
 * of escape character.
 *
 * Unicode escapes beyond the Basic Multilingual Plane 
 * are made with multiple Unicode escapes using the UTF-16 
 * encoding, i. e. surrogate pair representation.
 *
 * This class should of course be immutable, and hence thread-safe.
 * 
 */
public class UnicodeUtil {

    /**
     * Characters passed through unescaped by escape; every other char becomes an escape.
     */
    private static final String reserved = 
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";

    private Character escapeChar = null;

    // Just to make things a little faster.
    private Boolean escapingEscapes = null;
    
    private UnicodeUtil() {
        // We really do want this
    }
    
    public static UnicodeUtil getInstance(char escapeChar) {
        UnicodeUtil uu = new UnicodeUtil();
        uu.escapeChar = escapeChar;
        // When the escape char is itself a reserved char, it must also be escaped, or unescape
        // would read a literal occurrence as the start of an escape.
        uu.escapingEscapes = reserved.indexOf(escapeChar) >= 0;
        return uu;
    }
    
    /**
     * Escape any characters in a string which are not alphanumerics
     * or underscores. This transformation is self-inverse
     * according to <code>unescape</code> under u<code>escape</code>.
     * 
     * @param   s the string to escape.
     * 
     * @return  the escaped string are not alphanumerics
     *          in s.
     * 
     * @throws  IllegalArgumentException iff    s == null.
     */
    public String escape(String s)
    throws ParseException {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        StringBuilder sb = new StringBuilder();
        for (int charIndex=0; charIndex<s.length(); charIndex++) {
            char c = s.charAt(charIndex);
            // A non-reserved escape char is escaped like any other char, so escape and unescape
            // stay inverse.
            if ((reserved.indexOf(c) >= 0) &&
                !(escapingEscapes && (c == escapeChar))) {
                sb.append(c);
                continue;
            }
            sb.append(escapeChar);
            sb.append('u');
            // Each UTF-16 unit gets its own escape, so surrogate pairs stay pairs
            String hd = Integer.toHexString(c).toUpperCase();
            // Pads to four hex digits; for example, a space (0x20) becomes escapeChar + "u0020".
            for (int zeros=4-hd.length(); zeros>0; zeros--) {
                sb.append('0');
            }
            sb.append(hd);
        }
        return sb.toString();
        
    }
    
    /**
     * Unescape a string which has been escaped with
     * <code>escape</code>. This transformation is self-inverse
     * according to <code>escape</code> under <code>unescape</code>.
     * 
     * @param   s the string to unescape.
     * 
     * @return  the unescaped string.
     * 
     * @throws  IllegalArgumentException iff    s == null.
     */
    public String unescape(String s)
    throws ParseException {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        StringBuilder sb = new StringBuilder();
        
        // The first unappended index
        int unappendedIndex = 0;
        
        // Each search restarts after the last consumed escape, so chars produced by decoding are
        // never re-scanned.
        for (int escapeCharIndex=s.indexOf(escapeChar, unappendedIndex);
             escapeCharIndex != -1;
             escapeCharIndex=s.indexOf(escapeChar, unappendedIndex)) {

            // An escape needs 6 chars: the escape char, 'u' and 4 hex digits. The ParseException
            // offset points at the faulty position.
            if (s.length() < escapeCharIndex + 6) {
                throw new ParseException("Escape character too close to the end of the string to be a Unicode escape", escapeCharIndex);
            }
            if (s.charAt(escapeCharIndex+1) != 'u') {
                throw new ParseException("Malformed Unicode escape", escapeCharIndex+1);
            }
            
            int codePoint = 0;
            
            // Get the code point
            try {
                // parseInt would take a leading sign, e.g. "+041", which is no hex digit.
                if (s.charAt(escapeCharIndex+2) == '+' || s.charAt(escapeCharIndex+2) == '-') {
                    throw new NumberFormatException(s);
                }
                codePoint = Integer.parseInt(s.substring(escapeCharIndex+2, escapeCharIndex+6), 16);
            } catch (NumberFormatException nfexc) {
                throw new ParseException("Malformed Unicode escape", escapeCharIndex+2);
            }
            
            // Fill in the intervening string
            if (unappendedIndex < escapeCharIndex) {
                sb.append(s, unappendedIndex, escapeCharIndex);
            }
            
            // Append the code point
            sb.appendCodePoint(codePoint);
            unappendedIndex = escapeCharIndex+6;
        }
        
        // Append the rest of the string
        if (unappendedIndex < s.length()) {
            sb.append(s, unappendedIndex, s.length());
        }
        
        return sb.toString();
    }
    
    /**
     * The command-line interface for <code>UnicodeUtil</code>:
     * <code>
     *  (e|escape|u|unescape) escapeChar string...
     * </code>
     * The returned strings are what you get when you
     * escape or unescape the given strings.
     * 
     * @param   argv the arguments listed above.
     */
    public static void main(String[] argv) {
        // Any first argument starting with "u" means unescape; anything else means escape. Fewer
        // than two arguments throw.
        boolean unescape = argv[0].startsWith("u");
        UnicodeUtil uu = UnicodeUtil.getInstance(argv[1].charAt(0));
        try {
            for (int i=2; i<argv.length; i++) {
                System.out.println((unescape ? uu.unescape(argv[i]) : uu.escape(argv[i])));
            }
        } catch (ParseException pexc) {
            System.out.println("Error at position " + pexc.getErrorOffset());
            pexc.printStackTrace(System.out);
        }
        System.out.flush();
        
    }
    
}
