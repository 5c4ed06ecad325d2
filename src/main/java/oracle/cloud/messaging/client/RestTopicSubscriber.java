package oracle.cloud.messaging.client;

import java.util.List;

import javax.jms.JMSException;

import oracle.cloud.messaging.util.RestMessageHeader;

/**
 * REST-based implementation of oracle.cloud.messaging.client.OracleCloudTopicSubscriber
 *
 * @see oracle.cloud.messaging.client.OracleCloudTopicSubscriber
 */
public class RestTopicSubscriber extends RestMessageConsumer
    implements OracleCloudTopicSubscriber
{
    /**
     * The topic object.
     */
    private RestTopic topic = null;

    /**
     * The local mode.
     */
    private LocalMode localMode = LocalMode.NO_LOCAL;

    /**
     * No-arg constructor.
     */
    RestTopicSubscriber()
    {
    }

    /**
     * Constructor.
     *
     * @param consumerName Consumer name.
     * @param destinationString Destination string.
     * @param session Associated session.
     * @param messageSelector Message selector.
     * @param localMode Local mode; null keeps the default.
     * @param topic Topic.
     * @param context Context.
     * @param destinationMaker Destination object maker.
     * @param consumers List of consumers.
     */
    RestTopicSubscriber(String consumerName,
                        String destinationString,
                        RestSession session,
                        Selector messageSelector,
                        LocalMode localMode,
                        RestTopic topic,
                        RestContext context,
                        RestMessageHeader.DestinationMaker destinationMaker,
                        List<RestMessageConsumer> consumers)
    {
        // The topic is passed to the superclass as the consumer destination and is also kept here
        // for getTopic().
        super(consumerName, destinationString, session, messageSelector, topic, context, destinationMaker, consumers);
        // A null local mode leaves the NO_LOCAL default in place.
        if (localMode != null) {
            this.localMode = localMode;
        }
        this.topic = topic;
    }

    /**
     * Fails once the consumer is closed, even though the topic reference itself stays set.
     */
    public RestTopic getTopic()
        throws JMSException
    {
        if (isClosed()) {
            throw new javax.jms.IllegalStateException("Consumer closed");
        }
        return topic;
    }

    /**
     * Same closed-state check as getTopic(); the answer comes from the local mode.
     */
    public boolean getNoLocal()
        throws JMSException
    {
        if (isClosed()) {
            throw new javax.jms.IllegalStateException("Consumer closed");
        }
        return localMode.getNoLocal();
    }
}
