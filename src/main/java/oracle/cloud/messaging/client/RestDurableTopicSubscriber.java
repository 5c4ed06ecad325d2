package oracle.cloud.messaging.client;

import java.util.List;

import javax.jms.JMSException;

import oracle.cloud.messaging.util.RestMessageHeader;

/**
 * Topic subscriber registered under a durable subscription name.
 */
public class RestDurableTopicSubscriber extends RestTopicSubscriber implements OracleCloudDurableTopicSubscriber {
    // Fields
    private String subscriptionName = null;

    /**
     * Empty constructor.
     */
    RestDurableTopicSubscriber() {
    }

    /**
     * Creates a durable topic subscriber instance.
     *
     * @param   consumerName        Name of the consumer
     * @param   destinationString   Name of the destination, expressed as a string
     * @param   session             <code>RestSession</code> that owns this subscriber
     * @param   messageSelector     <code>Selector</code> instance to be used by this subscriber, or <code>null</code>
     *                              if no selector was used
     * @param   localMode           <code>LocalMode</code> governing delivery of locally-published messages
     * @param   topic               <code>RestTopic</code> from which to receive messages
     * @param   subscriptionName    Name under which the subscription is registered; must not be <code>null</code>
     * @param   context             <code>RestContext</code> instance used to contact the service
     * @param   destinationMaker    Maker used to generate destination instances from message headers
     * @param   consumers           <code>List</code> of <code>RestMessageConsumer</code> instances with which this
     *                              instance should be associated.
     * @throws javax.jms.JMSException   If something goes wrong creating the subscriber
     */
    RestDurableTopicSubscriber(String consumerName, String destinationString, RestSession session,
            Selector messageSelector, LocalMode localMode, RestTopic topic, String subscriptionName,
            RestContext context, RestMessageHeader.DestinationMaker destinationMaker,
            List<RestMessageConsumer> consumers) throws JMSException {
        // Call super to set up basic parameters
        super(consumerName, destinationString, session, messageSelector, localMode, topic, context, destinationMaker,
                consumers);

        // Validate and set subscription name
        if (subscriptionName == null) {
            // The superclass is initialised first, so this null check fails only after the
            // superclass constructor has run.
            throw new IllegalArgumentException("subscriptionName == null");
        } else {
            this.subscriptionName = subscriptionName;
        }
    }

    /**
     * Never null for instances built by the full constructor.  It is null for those made with the
     * empty constructor.
     */
    @Override
    public String getSubscriptionName() {
        return subscriptionName;
    }
}
