package oracle.cloud.messaging.util;

import oracle.cloud.messaging.MessagingException;

/**
 * An exception thrown from {@link Base64Util} when encoding fails.
 */
public class Base64Exception extends MessagingException {

    /**
     * The serial version UID. See {@link java.io.Serializable}.
     */
    private static final long serialVersionUID = 1000000L;

    /**
     * Each constructor passes its arguments unchanged to MessagingException, matching the other
     * exception classes.
     */
    public Base64Exception() {
        super();
    }

    public Base64Exception(String msg) {
        super(msg);
    }

    public Base64Exception(Throwable cause) {
        super(cause);
    }

    public Base64Exception(String msg, Throwable cause) {
        super(msg, cause);
    }
}
