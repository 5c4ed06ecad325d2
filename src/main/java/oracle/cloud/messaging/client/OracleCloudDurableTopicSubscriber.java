package oracle.cloud.messaging.client;

/**
 * A subscriber of a durable subscription to a topic of the messaging service.
 */
public interface OracleCloudDurableTopicSubscriber extends OracleCloudTopicSubscriber
{
    /**
     * Returns the name of the durable subscription.
     *
     * @return the subscription name.
     */
    String getSubscriptionName();
}
