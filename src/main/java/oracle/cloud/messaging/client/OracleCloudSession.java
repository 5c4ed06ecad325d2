package oracle.cloud.messaging.client;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TopicSession;

/**
 * A session of the messaging service, for both the point-to-point and the publish/subscribe domains.
 */
public interface OracleCloudSession extends QueueSession, TopicSession
{
    /**
     * Creates a message with no body.
     *
     * @return the message.
     *
     * @throws JMSException on failure.
     */
    OracleCloudMessage createMessage() throws JMSException;

    /**
     * Creates a text message with the given text.
     *
     * @param text Initial body.
     *
     * @return the message.
     *
     * @throws JMSException on failure.
     */
    OracleCloudTextMessage createTextMessage(String text) throws JMSException;

    /**
     * Creates an object message with the given object.
     *
     * @param object Initial body.
     *
     * @return the message.
     *
     * @throws JMSException on failure.
     */
    OracleCloudObjectMessage createObjectMessage(Serializable object) throws JMSException;

    /**
     * Creates a bytes message.
     *
     * @return the message.
     *
     * @throws JMSException on failure.
     */
    OracleCloudBytesMessage createBytesMessage() throws JMSException;

    /**
     * Creates a stream message.
     *
     * @return the message.
     *
     * @throws JMSException on failure.
     */
    OracleCloudStreamMessage createStreamMessage() throws JMSException;

    /**
     * Creates a map message.
     *
     * @return the message.
     *
     * @throws JMSException on failure.
     */
    OracleCloudMapMessage createMapMessage() throws JMSException;
}
