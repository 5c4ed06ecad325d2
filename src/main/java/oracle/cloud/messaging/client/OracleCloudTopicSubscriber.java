package oracle.cloud.messaging.client;

import javax.jms.TopicSubscriber;

/**
 * A subscriber to a topic of the messaging service.
 */
public interface OracleCloudTopicSubscriber extends OracleCloudMessageConsumer, TopicSubscriber
{
}
