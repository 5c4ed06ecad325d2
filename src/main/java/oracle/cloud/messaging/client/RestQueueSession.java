/*
 * Restricts the general REST session to the point-to-point domain. Every queue operation, message
 * factory and lifecycle call is inherited unchanged. Only the four topic operations listed below
 * are overridden, and each throws before any request reaches the service, so nothing is created or
 * deleted there.
 */
package oracle.cloud.messaging.client;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import oracle.cloud.messaging.common.Namespace;

/**
 * A session made by <code>QueueConnection.createQueueSession</code>; as JMS 1.1 requires, it refuses
 * <code>createDurableSubscriber</code>, <code>createTemporaryTopic</code>, <code>createTopic</code> and
 * <code>unsubscribe</code> with <code>javax.jms.IllegalStateException</code>.
 */
public class RestQueueSession extends RestSession {

    /**
     * Constructor; see <code>RestSession</code>.
     */
    RestQueueSession(long index, TransactionMode transacted, AcknowledgementMode acknowledgeMode, Namespace namespace,
                     RestContext context, RestConnection connection, List<RestSession> sessions)
    {
        // All state and validation come from RestSession; this subclass adds no fields.
        super(index, transacted, acknowledgeMode, namespace, context, connection, sessions);
    }

    @Override
    public RestDurableTopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
                                                              boolean noLocal)
        throws JMSException
    {
        // The name is fully qualified because the unqualified IllegalStateException would resolve
        // to java.lang's runtime exception rather than the JMS checked one.
        throw new javax.jms.IllegalStateException("Durable subscriber on a QueueSession");
    }

    @Override
    public TemporaryTopic createTemporaryTopic()
        throws JMSException
    {
        throw new javax.jms.IllegalStateException("Temporary topic on a QueueSession");
    }

    @Override
    public Topic createTopic(String topicName)
        throws JMSException
    {
        throw new javax.jms.IllegalStateException("Topic on a QueueSession");
    }

    @Override
    public void unsubscribe(String name)
        throws JMSException
    {
        throw new javax.jms.IllegalStateException("Unsubscribe on a QueueSession");
    }
}
