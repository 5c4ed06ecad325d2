package oracle.cloud.messaging.client;

import oracle.cloud.messaging.common.Namespace;

/**
 * A connection to the messaging service made by a <code>QueueConnectionFactory</code>.
 */
public class RestQueueConnection extends RestConnection {
    /**
     * Constructor; see <code>RestConnection</code>.
     */
    RestQueueConnection(String clientId, Namespace namespace, RestContext context, RestConnectionMetaData metadata,
                       String messagingContextId, String serverVersion)
    {
        // No state of its own: the type alone tells a point-to-point connection apart from the
        // other connections.
        super(clientId, namespace, context, metadata, messagingContextId, serverVersion);
    }
}
