package oracle.cloud.messaging.util;

/**
 * An error that is described by an {@link ErrorKey} and the parameters of its message. See
 * {@link ErrorUtils#errorMessage(ErrorResponse)}.
 */
public interface ErrorResponse {

    /**
     * Returns the key of the error.
     *
     * @return The {@code ErrorKey}.
     */
    ErrorKey getKey();

    /**
     * Returns the parameters of the error message, in the order of the message format's
     * argument indexes.
     *
     * @return The parameters.
     */
    String[] getParameters();
}
