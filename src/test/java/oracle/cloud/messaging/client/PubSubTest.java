/*
 * Runs topic delivery against a live service with two connections, since noLocal decides by the
 * publishing connection. Three subscribers on one topic check fan-out, a message selector and
 * noLocal. A second test checks that consuming from a topic that does not exist fails.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.Test;

/** Publish and subscribe. */
class PubSubTest extends ServiceTestBase {

    @Test
    void everySubscriberGetsEachMessageAndNoLocalSuppressesOwnMessages() throws Exception {
        String topicName = newTopic();
        Connection publisherConnection = open();
        Connection otherConnection = open();
        Session session = publisherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session otherSession = otherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic(topicName);

        // own sees everything. ownNoLocal shares the publisher's connection, so it skips that
        // connection's messages. other is on the second connection and selects only n > 1.
        MessageConsumer own = session.createConsumer(topic);
        TopicSubscriber ownNoLocal = (TopicSubscriber) session.createConsumer(topic, null, true);
        TopicSubscriber other = (TopicSubscriber) otherSession.createConsumer(otherSession.createTopic(topicName),
                                                                              "n > 1", true);
        assertFalse(((TopicSubscriber) own).getNoLocal());
        assertTrue(ownNoLocal.getNoLocal());
        assertEquals(topicName, other.getTopic().getTopicName());
        publisherConnection.start();
        otherConnection.start();

        MessageProducer producer = session.createProducer(topic);
        // The messages carry n = 1 and n = 2: own gets both, other gets only news 2 through its
        // selector, and ownNoLocal gets none. The 300 ms waits show that nothing else is pending.
        for (int n = 1; n <= 2; n++) {
            TextMessage message = session.createTextMessage("news " + n);
            message.setIntProperty("n", n);
            producer.send(message);
        }
        assertEquals("news 1", ((TextMessage) own.receive(5000)).getText());
        assertEquals("news 2", ((TextMessage) own.receive(5000)).getText());
        assertEquals("news 2", ((TextMessage) other.receive(5000)).getText());
        assertNull(other.receive(300));
        assertNull(ownNoLocal.receive(300));

        // A message published on the other connection is not local to ownNoLocal, so it arrives
        // there as well as at own.
        otherSession.createProducer(otherSession.createTopic(topicName)).send(otherSession.createTextMessage("reply"));
        assertEquals("reply", ((TextMessage) ownNoLocal.receive(5000)).getText());
        assertEquals("reply", ((TextMessage) own.receive(5000)).getText());
    }

    @Test
    void topicThatWasNeverCreatedIsRefused() throws Exception {
        Session session = open().createSession(false, Session.AUTO_ACKNOWLEDGE);
        // createTopic only builds a reference, so the refusal comes when a consumer is created on
        // it.
        assertThrows(InvalidDestinationException.class, () -> session.createConsumer(session.createTopic(name("none"))));
    }
}
