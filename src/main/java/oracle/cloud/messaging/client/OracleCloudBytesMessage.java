package oracle.cloud.messaging.client;

import javax.jms.BytesMessage;

/**
 * A message whose body is a stream of bytes.
 */
public interface OracleCloudBytesMessage extends OracleCloudMessage, BytesMessage
{
}
