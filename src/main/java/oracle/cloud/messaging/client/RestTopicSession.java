/*
 * Keeps a session from a topic connection in the publish/subscribe domain by overriding
 * RestSession's queue factory methods so that each one only throws. Construction passes straight
 * to RestSession, and every other behaviour is inherited unchanged.
 */
package oracle.cloud.messaging.client;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;

import oracle.cloud.messaging.common.Namespace;

/**
 * A session made by <code>TopicConnection.createTopicSession</code>; as JMS 1.1 requires, it refuses
 * <code>createBrowser</code>, <code>createQueue</code> and <code>createTemporaryQueue</code> with
 * <code>javax.jms.IllegalStateException</code>.
 */
public class RestTopicSession extends RestSession {

    /**
     * Constructor; see <code>RestSession</code>.
     */
    RestTopicSession(long index, TransactionMode transacted, AcknowledgementMode acknowledgeMode, Namespace namespace,
                     RestContext context, RestConnection connection, List<RestSession> sessions)
    {
        // All state, including the shared sessions list, stays with RestSession; this subclass
        // adds no fields.
        super(index, transacted, acknowledgeMode, namespace, context, connection, sessions);
    }

    @Override
    public RestQueueBrowser createBrowser(Queue queue, String messageSelector)
        throws JMSException
    {
        // The throw comes before the queue or selector is looked at, so a null queue gets the same
        // refusal.
        throw new javax.jms.IllegalStateException("Browser on a TopicSession");
    }

    @Override
    public Queue createQueue(String queueName)
        throws JMSException
    {
        // No queue is looked up or made on the service; the name is ignored.
        throw new javax.jms.IllegalStateException("Queue on a TopicSession");
    }

    @Override
    public TemporaryQueue createTemporaryQueue()
        throws JMSException
    {
        throw new javax.jms.IllegalStateException("Temporary queue on a TopicSession");
    }
}
