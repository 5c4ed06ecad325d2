package oracle.cloud.messaging;

/**
 * The base checked exception of the messaging library. Most library-specific exceptions
 * extend it.
 */
public class MessagingException extends Exception {

    /**
     * The serial version UID. See {@link java.io.Serializable}.
     */
    private static final long serialVersionUID = 1000000L;

    /**
     * Creates a MessagingException with no detail message or cause.
     */
    public MessagingException() {
        // Both the detail message and the cause stay null here.
        super();
    }

    /**
     * Creates a MessagingException with the given detail message, and no cause.
     *
     * @param msg A detail message.
     */
    public MessagingException(String msg) {
        super(msg);
    }

    /**
     * Creates a MessagingException with the given cause, and no detail message of its own.
     *
     * @param cause The cause of the exception.
     */
    public MessagingException(Throwable cause) {
        // Throwable sets the detail message to cause.toString() when the cause is not null.
        super(cause);
    }

    /**
     * Creates a MessagingException with the given detail message and cause.
     *
     * @param msg A detail message.
     * @param cause The cause of the exception.
     */
    public MessagingException(String msg, Throwable cause) {
        // The message is msg alone; the cause's message is not added to it.
        super(msg, cause);
    }
}
