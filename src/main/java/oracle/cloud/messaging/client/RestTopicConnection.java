package oracle.cloud.messaging.client;

import oracle.cloud.messaging.common.Namespace;

/**
 * A connection to the messaging service made by a <code>TopicConnectionFactory</code>.
 */
public class RestTopicConnection extends RestConnection {
    /**
     * Constructor; see <code>RestConnection</code>.
     */
    RestTopicConnection(String clientId, Namespace namespace, RestContext context, RestConnectionMetaData metadata,
                       String messagingContextId, String serverVersion)
    {
        // Adds nothing to RestConnection; the type only marks a connection made by a
        // TopicConnectionFactory.
        super(clientId, namespace, context, metadata, messagingContextId, serverVersion);
    }
}
