package oracle.cloud.messaging.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Holds the serialized bytes of an object.
 */
public class Serialization implements Serializable
{
    private static final long serialVersionUID = 1000000L;
    /**
     * Gets a Serialization from a serialization input stream.
     *
     * <p>
     * The given input stream is not closed when this method completes.
     *
     * @param in Input stream to supply the content.
     *
     * @return a Serialization representing the whole content of the input stream.
     *
     * @throws IOException on a read failure from the input stream.
     */
    public static Serialization getInstance(InputStream in)
        throws IOException
    {
        // The stream is read to its end but not closed; the caller keeps ownership of it.
        if (in == null) {
            throw new IllegalArgumentException("in == null");
        }

        byte buffer[] = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            baos.write(buffer, 0, n);
        }
        return new Serialization(baos.toByteArray());
    }

    /**
     * Serialization.
     */
    private byte serialization[] = null;

    /**
     * No-arg constructor.
     */
    private Serialization()
    {
    }

    /**
     * Constructor.
     *
     * @param serialization serialization.
     */
    public Serialization(byte[] serialization)
    {
        // The array is stored by reference, so later changes by the caller show through, and
        // getSerialization exposes the same array.
        this.serialization = serialization;
    }


    /**
     * Returns the serialization.
     *
     * @return the serialization.
     */
    public byte[] getSerialization()
    {
        return serialization;
    }
}
