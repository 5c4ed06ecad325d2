package oracle.cloud.messaging.util;

/**
 * Keys of the errors that the service and the client report. The name of each constant is the
 * key of its message in the resource bundle
 * {@code oracle.cloud.messaging.properties.localization.ErrorMessages}, and it is also the form
 * used on the wire, so {@code toString()} must stay equal to {@code name()}.
 */
public enum ErrorKey {

    /** The operation failed. No parameters. */
    operationFailed,

    /** The message body is too large. Parameter 0 is the maximum body size. */
    messageBodyTooLarge,

    /** The message headers are too large. Parameter 0 is the maximum headers size. */
    messageHeadersTooLarge,

    /**
     * The whole message is too large. Parameter 0 is the message size, parameter 1 the maximum
     * size.
     */
    messageTotalTooLarge
}
