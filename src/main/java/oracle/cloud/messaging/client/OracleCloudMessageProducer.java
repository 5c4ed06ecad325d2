package oracle.cloud.messaging.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSender;
import javax.jms.TopicPublisher;

/**
 * A producer of the messaging service, for both queues and topics.
 */
public interface OracleCloudMessageProducer extends QueueSender, TopicPublisher
{
    /**
     * Sets the default delivery mode of the producer.
     *
     * @param deliveryMode Delivery mode.
     *
     * @throws JMSException on failure.
     */
    void setDeliveryMode(DeliveryMode deliveryMode) throws JMSException;

    /**
     * Returns the default delivery mode of the producer.
     *
     * @return the delivery mode.
     *
     * @throws JMSException on failure.
     */
    DeliveryMode getDeliveryModeObject() throws JMSException;

    /**
     * Sets the default priority of the producer.
     *
     * @param priority Priority.
     *
     * @throws JMSException on failure.
     */
    void setPriority(Priority priority) throws JMSException;

    /**
     * Returns the default priority of the producer.
     *
     * @return the priority.
     *
     * @throws JMSException on failure.
     */
    Priority getPriorityObject() throws JMSException;

    /**
     * Sets the default time to live of the producer.
     *
     * @param timeToLive Time to live.
     *
     * @throws JMSException on failure.
     */
    void setTimeToLive(TimeToLive timeToLive) throws JMSException;

    /**
     * Returns the default time to live of the producer.
     *
     * @return the time to live.
     *
     * @throws JMSException on failure.
     */
    TimeToLive getTimeToLiveObject() throws JMSException;

    /**
     * Sends a message to the default destination with the given settings.
     *
     * @param message Message.
     * @param deliveryMode Delivery mode.
     * @param priority Priority.
     * @param timeToLive Time to live.
     *
     * @throws JMSException on failure.
     */
    void send(Message message, DeliveryMode deliveryMode, Priority priority, TimeToLive timeToLive)
        throws JMSException;

    /**
     * Sends a message to a destination with the given settings.
     *
     * @param destination Destination.
     * @param message Message.
     * @param deliveryMode Delivery mode.
     * @param priority Priority.
     * @param timeToLive Time to live.
     *
     * @throws JMSException on failure.
     */
    void send(Destination destination, Message message, DeliveryMode deliveryMode, Priority priority,
              TimeToLive timeToLive)
        throws JMSException;

    /**
     * Returns the session of the producer.
     *
     * @return the session.
     */
    OracleCloudSession getSession();
}
