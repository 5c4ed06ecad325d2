package oracle.cloud.messaging.client;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

/**
 * A factory of connections to the messaging service, for both the point-to-point and the publish/subscribe domains.
 */
public interface OracleCloudConnectionFactory extends QueueConnectionFactory, TopicConnectionFactory
{
}
