package oracle.cloud.messaging.client;

import javax.jms.QueueBrowser;

/**
 * A browser of a queue of the messaging service.
 */
public interface OracleCloudQueueBrowser extends QueueBrowser
{
}
