/*
 * Thrown by RestApiClient when a later response announces a new messaging context.
 */
package oracle.cloud.messaging.util;

public class MessagingContextExpiredException extends RestClientException {
    private static final long serialVersionUID = 1000000L;
}
