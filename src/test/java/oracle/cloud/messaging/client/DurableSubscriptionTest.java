/*
 * Checks durable topic subscriptions. A subscription keeps the messages matching its selector
 * while its subscriber is closed. It cannot be removed while a subscriber is open, and it drops
 * what it held once unsubscribed. A second test reads subscriptions back through the admin API one
 * at a time, by client ID, by topic and in full. One of those names holds spaces, URL-reserved
 * characters and a non-ASCII letter.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import oracle.cloud.messaging.MessagingException;

import org.junit.jupiter.api.Test;

/** Durable subscriptions, and listing them through the admin API. */
class DurableSubscriptionTest extends ServiceTestBase {

    @Test
    void messagesPublishedWhileClosedArriveUntilUnsubscribed() throws Exception {
        String clientId = name("durable");
        String topicName = newTopic();
        // Durable subscriptions are tied to a client ID, so the connection comes from a factory
        // given one.
        Connection connection = track(service.getConnectionFactory(clientId).createConnection());
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic(topicName);
        // The selector keeps only urgent messages; noLocal is false, so messages sent on this same
        // connection still count.
        TopicSubscriber subscriber = session.createDurableSubscriber(topic, "sub1", "urgent = TRUE", false);
        assertEquals("urgent = TRUE", subscriber.getMessageSelector());
        // Closing the subscriber leaves the subscription in place to gather messages.
        subscriber.close();

        MessageProducer producer = session.createProducer(topic);
        // One urgent and one non-urgent message are sent while no subscriber is open; only the
        // first matches the selector.
        for (boolean urgent : new boolean[] {true, false}) {
            TextMessage message = session.createTextMessage("while away, urgent " + urgent);
            message.setBooleanProperty("urgent", urgent);
            producer.send(message);
        }
        connection.start();
        subscriber = session.createDurableSubscriber(topic, "sub1", "urgent = TRUE", false);
        assertEquals("while away, urgent true", ((TextMessage) subscriber.receive(5000)).getText());
        // The non-urgent message was never kept, so a 300 ms wait returns null.
        assertNull(subscriber.receive(300));
        // Unsubscribe is refused while a subscriber on that subscription is open.
        assertThrows(javax.jms.IllegalStateException.class, () -> session.unsubscribe("sub1"));
        subscriber.close();

        session.unsubscribe("sub1");
        producer.send(session.createTextMessage("after unsubscribe"));
        // Re-creating "sub1" after unsubscribe starts a new, empty subscription, so the message
        // sent just before it does not arrive.
        subscriber = session.createDurableSubscriber(topic, "sub1");
        assertNull(subscriber.receive(300));
        subscriber.close();
        session.unsubscribe("sub1");
        // Unsubscribing a name that no longer exists throws InvalidDestinationException.
        assertThrows(InvalidDestinationException.class, () -> session.unsubscribe("sub1"));
    }

    @Test
    void adminListsTheSubscriptions() throws Exception {
        String clientId = name("lister");
        String topicName = newTopic();
        Connection connection = track(service.getConnectionFactory(clientId).createConnection());
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic(topicName);
        // The name mixes a space, slash, question mark, ampersand, plus, percent sign and a
        // non-ASCII letter.
        String beta = "beta /?&+%\u00fc";
        session.createDurableSubscriber(topic, "alpha", "price > 10", false).close();
        session.createDurableSubscriber(topic, beta).close();

        DurableSubscription alpha = admin.getDurableSubscription(clientId, "alpha");
        assertEquals(clientId, alpha.getClientID());
        assertEquals("alpha", alpha.getSubscriptionName());
        assertEquals(topicName, alpha.getTopicName());
        assertEquals("price > 10", alpha.getSelector().toSelectorString());
        // A subscription made without a selector reports a null selector.
        assertNull(admin.getDurableSubscription(clientId, beta).getSelector());

        assertEquals(List.of("alpha", beta), names(admin.getDurableSubscriptionsByClientID(clientId)));
        assertEquals(List.of("alpha", beta), names(admin.getDurableSubscriptionsByTopic(topicName)));
        // The full listing may hold other clients' subscriptions, so only this client's are
        // counted.
        assertEquals(2, admin.getAllDurableSubscriptions().stream()
                             .filter(s -> s.getClientID().equals(clientId)).count());

        session.unsubscribe("alpha");
        assertEquals(List.of(beta), names(admin.getDurableSubscriptionsByClientID(clientId)));
        // Looking up a removed subscription throws MessagingException rather than returning null.
        assertThrows(MessagingException.class, () -> admin.getDurableSubscription(clientId, "alpha"));
        session.unsubscribe(beta);
        assertEquals(List.of(), names(admin.getDurableSubscriptionsByClientID(clientId)));
    }

    /**
     * Sorting makes the comparisons independent of the order in which the admin API returns
     * subscriptions.
     */
    private static List<String> names(List<DurableSubscription> subscriptions) {
        return subscriptions.stream().map(DurableSubscription::getSubscriptionName).sorted().toList();
    }
}
