package oracle.cloud.messaging.client;

import javax.jms.ConnectionMetaData;

/**
 * The metadata of a connection to the messaging service.
 */
public interface OracleCloudConnectionMetaData extends ConnectionMetaData
{
}
