package oracle.cloud.messaging.client;

/**
 * Whether a producer has message IDs assigned to the messages it sends.
 */
public enum MessageIDStatus
{
    /**
     * Message IDs are assigned.
     */
    ENABLED,

    /**
     * Message IDs are not assigned.
     */
    DISABLED
}
