/*
 * Exercises temporary destinations. The first test runs a request/reply exchange between two
 * connections: the request names a temporary queue as its reply-to, and the reply is sent there.
 * The second test checks that a temporary topic delivers to its subscriber, and that a deleted
 * temporary queue refuses both producers and consumers with InvalidDestinationException.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Temporary destinations and request/reply. */
class TemporaryDestinationTest extends ServiceTestBase {

    @Test
    void replyToATemporaryQueueArrives() throws Exception {
        Connection clientConnection = open();
        Connection serverConnection = open();
        Session client = clientConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session server = serverConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue requests = client.createQueue(newQueue());
        // Both connections are started before any receive, or the receives would time out.
        clientConnection.start();
        serverConnection.start();

        // The reply queue belongs to the client connection, which later consumes from it.
        TemporaryQueue replies = client.createTemporaryQueue();
        TextMessage request = client.createTextMessage("ping");
        request.setJMSReplyTo(replies);
        request.setJMSCorrelationID("req-1");
        client.createProducer(requests).send(request);

        Message received = server.createConsumer(requests).receive(5000);
        // The reply-to header must come back through the service still typed as a TemporaryQueue,
        // not as a plain queue.
        assertTrue(received.getJMSReplyTo() instanceof TemporaryQueue);
        TextMessage reply = server.createTextMessage("pong");
        // Copying the correlation id lets the client match the reply to "req-1".
        reply.setJMSCorrelationID(received.getJMSCorrelationID());
        // A producer with no destination names one on each send, here the reply-to taken from the
        // request.
        server.createProducer(null).send(received.getJMSReplyTo(), reply);

        Message answer = client.createConsumer(replies).receive(5000);
        assertEquals("pong", ((TextMessage) answer).getText());
        assertEquals("req-1", answer.getJMSCorrelationID());
        // The reply's own destination header also arrives as a TemporaryQueue.
        assertTrue(answer.getJMSDestination() instanceof TemporaryQueue);
    }

    @Test
    void temporaryTopicDeliversAndDeletedQueueIsGone() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        connection.start();
        TemporaryTopic topic = session.createTemporaryTopic();
        // The subscriber exists before the send, since a non-durable topic consumer gets only
        // messages published while it exists.
        MessageConsumer subscriber = session.createConsumer(topic);
        session.createProducer(topic).send(session.createTextMessage("to all"));
        assertEquals("to all", ((TextMessage) subscriber.receive(5000)).getText());

        TemporaryQueue queue = session.createTemporaryQueue();
        // After deletion, both sending to the queue and consuming from it must fail.
        queue.delete();
        assertThrows(InvalidDestinationException.class,
                     () -> session.createProducer(queue).send(session.createTextMessage("lost")));
        assertThrows(InvalidDestinationException.class, () -> session.createConsumer(queue));
    }
}
