package oracle.cloud.messaging.client;

import javax.jms.Topic;

/**
 * A topic of the messaging service.
 */
public interface OracleCloudTopic extends OracleCloudDestination, Topic
{
}
