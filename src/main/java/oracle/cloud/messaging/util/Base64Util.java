package oracle.cloud.messaging.util;

import java.util.Base64;

/**
 * Base64 encoding (RFC 4648, standard alphabet, with padding), as used for example in HTTP basic
 * authentication.
 */
public class Base64Util {

    /**
     * Instances disallowed.
     */
    private Base64Util() {
    }

    /**
     * Encode bytes as Base64.
     *
     * @param bytes The bytes to encode.
     *
     * @return The Base64 encoding of {@code bytes}, with padding. An empty array gives "".
     *
     * @throws Base64Exception If {@code bytes} is {@code null}.
     */
    public static String to64(byte[] bytes)
    throws Base64Exception {
        // Thrown as a checked Base64Exception, not the NullPointerException the JDK encoder would
        // throw.
        if (bytes == null) {
            throw new Base64Exception("bytes == null");
        }
        // Standard alphabet with padding: {1, 2, 3} gives "AQID", and "Hi" gives "SGk=".
        return Base64.getEncoder().encodeToString(bytes);
    }
}
