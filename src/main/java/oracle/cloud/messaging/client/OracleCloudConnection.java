package oracle.cloud.messaging.client;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;

/**
 * A connection to the messaging service, for both the point-to-point and the publish/subscribe domains.
 */
public interface OracleCloudConnection extends QueueConnection, TopicConnection
{
    /**
     * Creates a session.
     *
     * @param transacted Transaction mode.
     * @param acknowledgeMode Acknowledgement mode; ignored (and may be null) when transacted.
     *
     * @return the session.
     *
     * @throws JMSException on failure.
     */
    OracleCloudSession createSession(TransactionMode transacted, AcknowledgementMode acknowledgeMode)
        throws JMSException;

    /**
     * Returns whether the connection's inactivity timeout can be set.
     *
     * @return whether the timeout is supported.
     *
     * @throws JMSException on failure.
     */
    boolean isTimeoutSupported() throws JMSException;

    /**
     * Returns the inactivity timeout after which the service ends the connection.
     *
     * @return the timeout in seconds.
     *
     * @throws JMSException on failure.
     */
    int getTimeoutInSeconds() throws JMSException;

    /**
     * Asks the service for a new inactivity timeout.
     *
     * @param timeout Timeout in seconds.
     *
     * @return the timeout the service accepted, in seconds.
     *
     * @throws JMSException on failure.
     */
    int setTimeoutInSeconds(int timeout) throws JMSException;

    /**
     * Returns the version of the service.
     *
     * @return the service version, or null if the service gave none.
     *
     * @throws JMSException on failure.
     */
    String getServerVersion() throws JMSException;

    /**
     * Returns the identifier of the connection's messaging context in the service.
     *
     * @return the messaging context ID, or null if the service gave none.
     *
     * @throws JMSException on failure.
     */
    String getMessagingContextId() throws JMSException;
}
