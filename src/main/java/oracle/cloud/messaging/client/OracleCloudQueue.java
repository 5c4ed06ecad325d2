package oracle.cloud.messaging.client;

import javax.jms.Queue;

/**
 * A queue of the messaging service.
 */
public interface OracleCloudQueue extends OracleCloudDestination, Queue
{
}
