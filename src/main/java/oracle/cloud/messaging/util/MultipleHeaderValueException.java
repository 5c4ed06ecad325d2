/*
 * A MessagingException subtype whose four constructors pass message and cause straight to the
 * superclass, so callers can catch this case apart from other messaging failures.
 */
package oracle.cloud.messaging.util;

import oracle.cloud.messaging.MessagingException;

public class MultipleHeaderValueException extends MessagingException {
    private static final long serialVersionUID = 1000000L;

    public MultipleHeaderValueException() {
        super();
    }
    
    public MultipleHeaderValueException(String msg) {
        super(msg);
    }
    
    public MultipleHeaderValueException(Throwable cause) {
        super(cause);
    }
    
    public MultipleHeaderValueException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
