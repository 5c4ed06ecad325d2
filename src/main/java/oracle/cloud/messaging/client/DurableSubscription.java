package oracle.cloud.messaging.client;

import oracle.cloud.messaging.common.SubscriptionException;

/**
 * A durable subscription to a topic, identified by its client ID and subscription name.
 */
public class DurableSubscription
{
    /**
     * No field is reassigned after construction.
     */
    private final String clientID;
    private final String subscriptionName;
    private final String topicName;
    private final Selector selector;

    /**
     * The constructor is private, so every instance comes from getInstance with a non-null client
     * ID, name and topic.
     */
    private DurableSubscription(String clientID, String subscriptionName, String topicName, Selector selector)
    {
        this.clientID = clientID;
        this.subscriptionName = subscriptionName;
        this.topicName = topicName;
        this.selector = selector;
    }

    /**
     * Creates a durable subscription.
     *
     * @param clientId Client ID of the subscriber that created the subscription.
     * @param name Subscription name.
     * @param topic Name of the subscribed topic.
     * @param selector Message selector, or null if the subscription has none.
     *
     * @return DurableSubscription.
     *
     * @throws SubscriptionException if clientId, name or topic is null.
     */
    public static DurableSubscription getInstance(String clientId, String name, String topic, Selector selector)
        throws SubscriptionException
    {
        // The checks run in this order, so when several values are null, a missing client ID is
        // reported first. Empty strings are not rejected.
        if (clientId == null) {
            throw new SubscriptionException("No client ID");
        }
        if (name == null) {
            throw new SubscriptionException("No subscription name");
        }
        if (topic == null) {
            throw new SubscriptionException("No topic name");
        }
        // The selector may be null, which means the subscription has no selector.
        return new DurableSubscription(clientId, name, topic, selector);
    }

    /**
     * Returns the client ID of the subscriber that created the subscription.
     *
     * @return Client ID.
     */
    public String getClientID()
    {
        return clientID;
    }

    /**
     * Returns the subscription name.
     *
     * @return Subscription name.
     */
    public String getSubscriptionName()
    {
        return subscriptionName;
    }

    /**
     * Returns the name of the subscribed topic.
     *
     * @return Topic name.
     */
    public String getTopicName()
    {
        return topicName;
    }

    /**
     * Returns the message selector.
     *
     * @return Selector, or null if the subscription has none.
     */
    public Selector getSelector()
    {
        return selector;
    }
}
