/*
 * Defines the exception type raised by the REST client, a MessagingException subclass whose four
 * constructors pass an optional message and cause straight to the superclass.
 */
package oracle.cloud.messaging.util;

import oracle.cloud.messaging.MessagingException;

/**
 * An exception thrown from {@link RestClient}.
 */
public class RestClientException extends MessagingException {

    private static final long serialVersionUID = 1000001L;

    public RestClientException() {
        super();
    }

    public RestClientException(String msg) {
        super(msg);
    }

    public RestClientException(Throwable cause) {
        super(cause);
    }

    public RestClientException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
