package oracle.cloud.messaging.client;

import javax.jms.TemporaryQueue;

/**
 * A temporary queue of the messaging service, living as long as its connection.
 */
public interface OracleCloudTemporaryQueue extends OracleCloudQueue, TemporaryQueue
{
}
