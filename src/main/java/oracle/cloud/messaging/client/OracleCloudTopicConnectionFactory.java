package oracle.cloud.messaging.client;

/**
 * A factory of connections to the messaging service for the publish/subscribe domain.
 */
public interface OracleCloudTopicConnectionFactory extends OracleCloudConnectionFactory
{
}
