package oracle.cloud.messaging.client;

import javax.jms.TemporaryTopic;

/**
 * A temporary topic of the messaging service, living as long as its connection.
 */
public interface OracleCloudTemporaryTopic extends OracleCloudTopic, TemporaryTopic
{
}
