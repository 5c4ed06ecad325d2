package oracle.cloud.messaging.client;

import javax.jms.ObjectMessage;

/**
 * A message whose body is a serializable object.
 */
public interface OracleCloudObjectMessage extends OracleCloudMessage, ObjectMessage
{
}
