package oracle.cloud.messaging.client;

/**
 * A factory of connections to the messaging service for the point-to-point domain.
 */
public interface OracleCloudQueueConnectionFactory extends OracleCloudConnectionFactory
{
}
