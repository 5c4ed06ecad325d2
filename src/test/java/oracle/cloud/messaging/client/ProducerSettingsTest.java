/*
 * Runs against a live service through ServiceTestBase: each test opens a connection, sends through
 * RestMessageProducer, then consumes from the same queue and reads the headers that the settings
 * produced. Sends use both the JMS int setters and this package's DeliveryMode, Priority and
 * TimeToLive types. Unqualified DeliveryMode names the package type, so the JMS constants are
 * written out in full.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** The producer's settings reach the messages. */
class ProducerSettingsTest extends ServiceTestBase {

    @Test
    void producerDefaultsAndPerSendSettingsReachTheMessages() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        RestMessageProducer producer = (RestMessageProducer) session.createProducer(queue);
        // These are the JMS defaults: persistent, priority 4 and time to live 0.
        assertEquals(javax.jms.DeliveryMode.PERSISTENT, producer.getDeliveryMode());
        assertEquals(Message.DEFAULT_PRIORITY, producer.getPriority());
        assertEquals(Message.DEFAULT_TIME_TO_LIVE, producer.getTimeToLive());

        // The first message is non-persistent with priority 8, 60 s to live and no message ID,
        // which the receive side sees as a positive expiration and a null ID.
        producer.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
        producer.setPriority(8);
        producer.setTimeToLive(60000);
        producer.setDisableMessageID(true);
        producer.send(session.createTextMessage("defaults"));
        // The second message is set through the typed values: ID back on, persistent, priority 2
        // and maximum time to live, which reaches the consumer as expiration 0.
        producer.setDisableMessageID(false);
        producer.setDeliveryMode(DeliveryMode.PERSISTENT);
        producer.setPriority(Priority.getPriority(2));
        assertThrows(IllegalArgumentException.class, () -> producer.setPriority((Priority) null));
        producer.setTimeToLive(TimeToLive.maximum());
        producer.send(session.createTextMessage("objects"));
        // Arguments passed to send apply to this message only: non-persistent, priority 0 and 30 s
        // to live.
        producer.send(session.createTextMessage("per send"), DeliveryMode.NON_PERSISTENT, Priority.getPriority(0),
                      TimeToLive.timeInMilliseconds(30000));

        // The consumer is created only after all three sends, so the queue must hold them, and
        // receive returns them in send order once the connection is started.
        MessageConsumer consumer = session.createConsumer(queue);
        connection.start();
        Message first = consumer.receive(5000);
        assertEquals(javax.jms.DeliveryMode.NON_PERSISTENT, first.getJMSDeliveryMode());
        assertEquals(8, first.getJMSPriority());
        assertTrue(first.getJMSExpiration() > 0);
        assertNull(first.getJMSMessageID());
        Message second = consumer.receive(5000);
        assertEquals("objects", ((TextMessage) second).getText());
        assertEquals(javax.jms.DeliveryMode.PERSISTENT, second.getJMSDeliveryMode());
        assertEquals(2, second.getJMSPriority());
        assertEquals(0, second.getJMSExpiration());
        assertNotNull(second.getJMSMessageID());
        Message third = consumer.receive(5000);
        assertEquals(javax.jms.DeliveryMode.NON_PERSISTENT, third.getJMSDeliveryMode());
        assertEquals(0, third.getJMSPriority());
        assertTrue(third.getJMSExpiration() > 0);
    }

    @Test
    void expiredMessagesAreNotDelivered() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        RestMessageProducer producer = (RestMessageProducer) session.createProducer(queue);
        // This message gets 100 ms to live, so after the 300 ms sleep it has expired before any
        // consumer exists. Only lasting arrives, and the next 300 ms wait returns null.
        producer.send(session.createTextMessage("short-lived"), javax.jms.DeliveryMode.NON_PERSISTENT, 4, 100);
        producer.send(session.createTextMessage("lasting"));
        Thread.sleep(300);
        MessageConsumer consumer = session.createConsumer(queue);
        connection.start();
        assertEquals("lasting", ((TextMessage) consumer.receive(5000)).getText());
        assertNull(consumer.receive(300));
    }

    @Test
    void producerWithoutDestinationSendsWhereItIsTold() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue one = session.createQueue(newQueue());
        Queue two = session.createQueue(newQueue());
        // A producer made with null has no destination, so each send must name one, and a send
        // without one throws UnsupportedOperationException.
        RestMessageProducer producer = (RestMessageProducer) session.createProducer(null);
        producer.send(one, session.createTextMessage("to one"));
        producer.send(two, session.createTextMessage("to two"), DeliveryMode.PERSISTENT, Priority.getPriority(9),
                      TimeToLive.maximum());
        assertThrows(UnsupportedOperationException.class, () -> producer.send(session.createTextMessage("nowhere")));
        connection.start();
        assertEquals("to one", ((TextMessage) session.createConsumer(one).receive(5000)).getText());
        Message atTwo = session.createConsumer(two).receive(5000);
        assertEquals("to two", ((TextMessage) atTwo).getText());
        assertEquals(9, atTwo.getJMSPriority());
        producer.close();
        // Once closed, the producer refuses to send and throws the JMS IllegalStateException.
        assertThrows(javax.jms.IllegalStateException.class, () -> producer.send(one, session.createTextMessage("x")));
    }
}
