package oracle.cloud.messaging.client;

/**
 * Thrown by {@link TypeUtils} when a null value cannot be converted to the requested type.
 */
public class NullConversionException extends Exception
{
    /**
     * A fixed value keeps serialized instances readable while the class keeps the same shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with no detail message.
     */
    public NullConversionException()
    {
        super();
    }

    /**
     * Constructs the exception with a detail message.
     *
     * @param message detail message.
     */
    public NullConversionException(String message)
    {
        super(message);
    }
}
