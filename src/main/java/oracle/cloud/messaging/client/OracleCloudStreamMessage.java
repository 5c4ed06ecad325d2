package oracle.cloud.messaging.client;

import javax.jms.StreamMessage;

/**
 * A message whose body is a stream of primitive values.
 */
public interface OracleCloudStreamMessage extends OracleCloudMessage, StreamMessage
{
}
