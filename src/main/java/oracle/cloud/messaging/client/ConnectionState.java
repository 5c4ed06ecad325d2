package oracle.cloud.messaging.client;

/**
 * The delivery state of a connection.
 */
public enum ConnectionState
{
    /**
     * Delivery is started.
     */
    STARTED,

    /**
     * Delivery is stopped.
     */
    STOPPED
}
