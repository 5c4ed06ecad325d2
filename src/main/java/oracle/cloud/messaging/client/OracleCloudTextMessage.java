package oracle.cloud.messaging.client;

import javax.jms.TextMessage;

/**
 * A message whose body is a string.
 */
public interface OracleCloudTextMessage extends OracleCloudMessage, TextMessage
{
}
