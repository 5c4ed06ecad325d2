/*
 * Produces hex strings from fresh SecureRandom bytes, configured through chained, synchronized
 * setters for algorithm, provider and byte count. The setters only record values and drop the
 * cached generator or buffer. getRandomString rebuilds them lazily, so setNumBytes must come
 * before the first call, and a changed algorithm or provider takes effect on the next call.
 */
package oracle.cloud.messaging.util;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class RandomStringGenerator {
    private String algorithm = null;
    private String provider = null;
    /**
     * -1 marks the count as unset; getRandomString throws IllegalStateException until setNumBytes
     * supplies 0 or more.
     */
    private int numBytes = -1;
    private byte[] bytes = null;
    private SecureRandom src = null;

    public RandomStringGenerator() {
    }

    public synchronized RandomStringGenerator setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        this.src = null;
        return this;
    }

    public synchronized RandomStringGenerator setProvider(String provider) {
        this.provider = provider;
        this.src = null;
        return this;
    }
    
    public synchronized RandomStringGenerator setNumBytes(int numBytes) {
        if (numBytes < 0)
            throw new IllegalArgumentException("numBytes < 0");
        this.numBytes = numBytes;
        this.bytes = null;
        return this;
    }

    public synchronized String getRandomString()
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (bytes == null) {
            if (numBytes < 0)
                throw new IllegalStateException("numBytes unset");
            // The buffer is kept and refilled on every call, so each string is hex of exactly
            // numBytes bytes, two characters per byte.
            bytes = new byte[numBytes];
        }
        // A provider is used only together with an algorithm; a provider set without an algorithm
        // is ignored and the default SecureRandom is built.
        if (src == null) {
            if (algorithm == null)
                src = new SecureRandom();
            else if (provider == null)
                src = SecureRandom.getInstance(algorithm);
            else
                src = SecureRandom.getInstance(algorithm, provider);
        }
        src.nextBytes(bytes);
        return ByteUtils.bytesToHexPairs(bytes);
    }
}
