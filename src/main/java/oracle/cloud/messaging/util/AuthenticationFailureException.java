package oracle.cloud.messaging.util;

/**
 * An exception thrown from {@link RestApiClient} when the service rejects the credentials of a
 * request (HTTP status 403).
 */
public class AuthenticationFailureException extends RestClientException {

    /**
     * The serial version UID. See {@link java.io.Serializable}.
     */
    private static final long serialVersionUID = 1000000L;

    /**
     * Creates an AuthenticationFailureException with a fixed detail message.
     */
    public AuthenticationFailureException() {
        // The message is fixed, so no part of the rejected credentials appears in it.
        super("Credentials rejected");
    }
}
