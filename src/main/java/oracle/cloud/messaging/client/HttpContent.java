package oracle.cloud.messaging.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * The content of a message that arrived as plain HTTP: the body bytes with their content type and content
 * language.
 */
public class HttpContent implements Serializable
{
    /**
     * All three fields are serialized.
     */
    private static final long serialVersionUID = 1000000L;

    /**
     * Gets an HttpContent holding the whole content of an input stream.
     *
     * <p>
     * The given input stream is read to its end but not closed.
     *
     * @param content Input stream to supply the content.
     * @param contentType Content type of the content, or null if unknown.
     * @param contentLanguage Content language of the content, or null if unknown.
     *
     * @return an HttpContent holding the content, content type and content language.
     *
     * @throws IOException on a read failure from the input stream.
     */
    public static HttpContent getInstance(InputStream content, String contentType, String contentLanguage)
        throws IOException
    {
        // A null stream gets an IllegalArgumentException rather than an IOException.
        if (content == null) {
            throw new IllegalArgumentException("content == null");
        }

        // The content type and content language are not checked; null stands for unknown.
        return new HttpContent(Serialization.getInstance(content).getSerialization(), contentType, contentLanguage);
    }

    /**
     * Content bytes.
     */
    private byte content[] = null;

    /**
     * Content type.
     */
    private String contentType = null;

    /**
     * Content language.
     */
    private String contentLanguage = null;

    /**
     * Constructor.
     *
     * @param content Content bytes, kept as they are.
     * @param contentType Content type.
     * @param contentLanguage Content language.
     */
    private HttpContent(byte[] content, String contentType, String contentLanguage)
    {
        // The array is kept without a copy, so the array passed in must not be changed afterwards.
        this.content = content;
        this.contentType = contentType;
        this.contentLanguage = contentLanguage;
    }

    /**
     * Returns the content bytes.
     *
     * @return a copy of the content bytes.
     */
    public byte[] getContent()
    {
        // A copy is returned so callers cannot change the stored bytes; empty content gives an
        // empty array.
        return Arrays.copyOf(content, content.length);
    }

    /**
     * Returns the content type.
     *
     * @return the content type, or null if none was given.
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * Returns the content language.
     *
     * @return the content language, or null if none was given.
     */
    public String getContentLanguage()
    {
        return contentLanguage;
    }
}
