/*
 * Checks both JMS messaging domains. The queue-only and topic-only factories must give connections
 * and sessions of the matching Rest classes. A text message must travel end to end in each domain.
 * Each domain's session must refuse to create the other domain's destinations with the JMS
 * IllegalStateException.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.Test;

/** The point-to-point and publish/subscribe domains of JMS. */
class DomainTest extends ServiceTestBase {

    @Test
    void messagesFlowThroughTheQueueDomain() throws Exception {
        QueueConnection connection = track(service.getQueueConnectionFactory().createQueueConnection());
        assertTrue(connection instanceof RestQueueConnection);
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        assertTrue(session instanceof RestQueueSession);
        Queue queue = session.createQueue(newQueue());
        QueueSender sender = session.createSender(queue);
        // The sender reports the queue it was created for, compared by name.
        assertEquals(queue.getQueueName(), sender.getQueue().getQueueName());
        // The message is sent before the receiver exists; the queue keeps it, so the receiver
        // still gets it once the connection starts.
        sender.send(session.createTextMessage("point to point"));
        QueueReceiver receiver = session.createReceiver(queue);
        connection.start();
        assertEquals("point to point", ((TextMessage) receiver.receive(5000)).getText());
        // A queue session refuses to create a temporary topic.
        assertThrows(javax.jms.IllegalStateException.class, () -> session.createTemporaryTopic());

        // The factory variant taking a client ID also yields a RestQueueConnection when
        // credentials are passed explicitly.
        QueueConnection withCredentials = track(service.getQueueConnectionFactory(name("qc"))
                                                        .createQueueConnection(USER, PASSWORD));
        assertTrue(withCredentials instanceof RestQueueConnection);
    }

    @Test
    void messagesFlowThroughTheTopicDomain() throws Exception {
        TopicConnection connection = track(service.getTopicConnectionFactory().createTopicConnection());
        assertTrue(connection instanceof RestTopicConnection);
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        assertTrue(session instanceof RestTopicSession);
        Topic topic = session.createTopic(newTopic());
        // The subscriber is created before publishing, since a non-durable topic subscriber only
        // gets messages published while it exists.
        TopicSubscriber subscriber = session.createSubscriber(topic);
        TopicPublisher publisher = session.createPublisher(topic);
        assertEquals(topic.getTopicName(), publisher.getTopic().getTopicName());
        // The connection is started before publish so the receive below can be delivered to.
        connection.start();
        publisher.publish(session.createTextMessage("publish/subscribe"));
        assertEquals("publish/subscribe", ((TextMessage) subscriber.receive(5000)).getText());
        // A topic session refuses createQueue even for a plain name.
        assertThrows(javax.jms.IllegalStateException.class, () -> session.createQueue("q"));
    }
}
