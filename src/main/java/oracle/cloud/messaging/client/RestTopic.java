package oracle.cloud.messaging.client;

import java.io.Serializable;

import javax.jms.JMSException;

import oracle.cloud.messaging.common.Namespace;

/**
 * REST-based implementation of oracle.cloud.messaging.client.OracleCloudTopic.
 *
 * @see oracle.cloud.messaging.client.OracleCloudTopic
 */
public class RestTopic extends RestDestination implements OracleCloudTopic, Serializable
{
    private static final long serialVersionUID = 1000001L;

    /**
     * The JMS topic name.
     */
    private String topicName = null;

    /**
     * The string representation, built from the namespace's service name, the identity domain name and the topic
     * name. Null when the topic was constructed without a namespace.
     */
    private String stringRepresentation = null;

    /**
     * No-arg constructor.
     */
    RestTopic()
    {
    }

    /**
     * Constructor.
     *
     * @param topicName Topic name.
     * @param namespace Namespace, or null.
     */
    RestTopic(String topicName, Namespace namespace)
    {
        // The namespace is optional; without one toString() is unusable, and with one both service
        // name and identity domain name must be present.
        if (namespace != null) {
            String serviceName = namespace.getServiceName();
            if (serviceName == null) {
                throw new IllegalArgumentException("namespace service name == null");
            }
            String identityDomainName = namespace.getIdentityDomainName();
            if (identityDomainName  == null) {
                throw new IllegalArgumentException("namespace identity domain name == null");
            }
            // Example: service "svc", domain "dom", topic "news" gives "svc-dom-topics-news". A
            // null topic name appears as "null".
            stringRepresentation = serviceName  + "-" + identityDomainName + "-" + "topics" + "-" + topicName;
        }

        this.topicName = topicName;
    }

    public String getTopicName()
        throws JMSException
    {
        // A topic built with the no-arg constructor has no name, so every name accessor fails for
        // it.
        if (topicName == null) {
            throw new UnsupportedOperationException();
        }
        return topicName;
    }

    /**
     * The JMS name and the topic name are the same value.
     */
    public String getName()
        throws JMSException
    {
        return getTopicName();
    }

    public String toString()
    {
        // Throws rather than falling back to the default Object string, so a topic without a
        // namespace never yields a misleading representation.
        if (stringRepresentation == null) {
            throw new UnsupportedOperationException();
        }
        return stringRepresentation;
    }

    /**
     * Returns false.
     *
     * @return false; a RestTopic is never temporary.
     */
    public boolean isTemporary()
    {
        return false;
    }
}
