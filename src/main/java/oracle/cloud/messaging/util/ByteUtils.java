package oracle.cloud.messaging.util;

import java.io.UnsupportedEncodingException;

/**
 * Conversions between bytes and hex pairs. A hex pair is two hex digits for one byte, for
 * example "0A" for 10. Hex is written in upper case and read in either case.
 */
public class ByteUtils {

    /**
     * The hex digits, in upper case.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Instances disallowed.
     */
    private ByteUtils() {
    }

    /**
     * Returns the value of a hex digit.
     *
     * @param s The string holding the digit, for the exception message.
     * @param index The index of the digit in {@code s}.
     *
     * @return The value, 0 to 15.
     *
     * @throws IllegalArgumentException If the character is not a hex digit.
     */
    private static int hexDigitValue(String s, int index) {
        // Callers check the length first, so index is always inside s.
        char c = s.charAt(index);
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            // For example 'C' gives 2 + 10 = 12.
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        // Only ASCII digits pass, so digits that Character.digit would accept, such as fullwidth
        // ones, are rejected.
        throw new IllegalArgumentException("Not a hex digit at index " + index + " of '" + s + "'");
    }

    /**
     * Convert a byte to a hex pair.
     *
     * @param b The byte.
     *
     * @return Two upper-case hex digits, for example "FF" for -1.
     */
    public static String byteToHexPair(byte b) {
        // The & 0xF is needed because >> sign-extends: for -1, b >> 4 is -1, and the mask makes it
        // 15, giving "FF".
        return new String(new char[] { HEX_DIGITS[(b >> 4) & 0xF], HEX_DIGITS[b & 0xF] });
    }

    /**
     * Convert a hex pair to a byte.
     *
     * @param s The hex pair, in upper or lower case.
     *
     * @return The byte.
     *
     * @throws IllegalArgumentException If {@code s} is {@code null}, is not two characters long,
     * or holds a character that is not a hex digit.
     */
    public static byte hexPairToByte(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        if (s.length() != 2) {
            throw new IllegalArgumentException("Not a hex pair: '" + s + "'");
        }
        // "7F" gives (7 << 4) | 15 = 127; "80" gives 128, which the cast wraps to -128.
        return (byte) ((hexDigitValue(s, 0) << 4) | hexDigitValue(s, 1));
    }

    /**
     * Convert bytes to hex pairs.
     *
     * @param bytes The bytes.
     *
     * @return The hex pairs of the bytes, in order, in upper case. An empty array gives "".
     *
     * @throws IllegalArgumentException If {@code bytes} is {@code null}.
     */
    public static String bytesToHexPairs(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes == null");
        }
        // Two characters per byte, so 3 bytes give 6 characters.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masked after the shift for the same reason as in byteToHexPair: a negative byte
            // would otherwise index below zero.
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * Convert hex pairs to bytes.
     *
     * @param s The hex pairs, in upper or lower case.
     *
     * @return The bytes. "" gives an empty array.
     *
     * @throws IllegalArgumentException If {@code s} is {@code null}, has an odd length, or holds
     * a character that is not a hex digit.
     */
    public static byte[] hexPairsToBytes(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        // Checked before allocating, because the division below would silently drop a trailing
        // half pair.
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: '" + s + "'");
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A bad digit anywhere throws, and no partial array is returned.
            bytes[i] = (byte) ((hexDigitValue(s, 2 * i) << 4) | hexDigitValue(s, 2 * i + 1));
        }
        return bytes;
    }

    /**
     * Convert a string to the hex pairs of its encoding in a character set.
     *
     * @param s The string.
     * @param charset The name of the character set, for example "UTF-8".
     *
     * @return The upper-case hex pairs of the encoded string.
     *
     * @throws UnsupportedEncodingException If {@code charset} is not supported.
     * @throws IllegalArgumentException If {@code s} or {@code charset} is {@code null}.
     */
    public static String stringToHexPairs(String s, String charset)
    throws UnsupportedEncodingException {
        if (s == null) {
            throw new IllegalArgumentException("s == null");
        }
        if (charset == null) {
            throw new IllegalArgumentException("charset == null");
        }
        // charset is checked above because getBytes(String) would otherwise throw
        // NullPointerException.
        return bytesToHexPairs(s.getBytes(charset));
    }

    /**
     * Convert hex pairs holding UTF-8 bytes to a string.
     *
     * @param s The hex pairs, in upper or lower case.
     *
     * @return The decoded string.
     *
     * @throws UnsupportedEncodingException If the platform does not support UTF-8.
     * @throws IllegalArgumentException If {@code s} is {@code null} or malformed (see
     * {@link #hexPairsToBytes(String)}).
     */
    public static String hexPairsToUTF8(String s)
    throws UnsupportedEncodingException {
        // Null and malformed hex are rejected by hexPairsToBytes; bytes that are not valid UTF-8
        // raise no error but decode to U+FFFD.
        return new String(hexPairsToBytes(s), "UTF-8");
    }
}
