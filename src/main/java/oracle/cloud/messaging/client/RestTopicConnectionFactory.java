package oracle.cloud.messaging.client;

import oracle.cloud.messaging.common.Credentials;

/**
 * A factory of connections to the messaging service for the publish/subscribe domain.
 */
public class RestTopicConnectionFactory extends RestConnectionFactory
	implements OracleCloudTopicConnectionFactory
{
	/**
	 * Fixed serialization version. Changing it stops factories serialized before the change from
	 * deserializing.
	 */
	private static final long serialVersionUID = 3000000L;

	/**
	 * Default constructor for standard Java serialization.
	 */
	RestTopicConnectionFactory()
	{
	}

	/**
	 * Constructor; see <code>RestConnectionFactory</code>.
	 *
	 * @param clientID Client ID of the connections, or null for none.
	 * @param namespace Namespace of the service.
	 * @param credentials Credentials of the connections.
	 */
	RestTopicConnectionFactory(String clientID, MessagingServiceNamespace namespace, Credentials credentials)
	{
		// All state is kept by RestConnectionFactory; this subclass only adds the topic factory
		// interface.
		super(clientID, namespace, credentials);
	}
}
