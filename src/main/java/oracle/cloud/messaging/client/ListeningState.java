package oracle.cloud.messaging.client;

/**
 * Whether a message listener is listening.
 */
public enum ListeningState
{
    /**
     * Listening.
     */
    LISTENING,

    /**
     * Not listening.
     */
    NOT_LISTENING
}
