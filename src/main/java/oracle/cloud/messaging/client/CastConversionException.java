package oracle.cloud.messaging.client;

/**
 * Thrown by {@link TypeUtils} when a value's type cannot be converted to the requested type.
 */
public class CastConversionException extends Exception
{
    /**
     * A fixed value keeps serialized instances readable while the class keeps the same shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with no detail message.
     */
    public CastConversionException()
    {
        super();
    }

    /**
     * Constructs the exception with a detail message.
     *
     * @param message detail message.
     */
    public CastConversionException(String message)
    {
        super(message);
    }
}
