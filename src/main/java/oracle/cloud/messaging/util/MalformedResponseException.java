package oracle.cloud.messaging.util;

/**
 * Exception thrown if response is not as expected.
 */
public class MalformedResponseException extends RestClientException {

    /**
     * Adds no members. Callers can catch it on its own, apart from other RestClientException
     * cases.
     */
    private static final long serialVersionUID = 1000000L;

}
