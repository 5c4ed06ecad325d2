package oracle.cloud.messaging.client;

import javax.jms.QueueReceiver;

/**
 * A consumer of the messaging service.
 */
public interface OracleCloudMessageConsumer extends QueueReceiver
{
}
