package oracle.cloud.messaging.client;

/**
 * Thrown by {@link TypeUtils} when a String value, or a null value, does not parse as the requested type.
 */
public class ParseConversionException extends Exception
{
    /**
     * Kept at 1; change it only when the serialized form of this exception changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with no detail message.
     */
    public ParseConversionException()
    {
        super();
    }

    /**
     * Constructs the exception with a detail message.
     *
     * @param message detail message.
     */
    public ParseConversionException(String message)
    {
        super(message);
    }
}
