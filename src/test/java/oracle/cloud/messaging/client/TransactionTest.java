/*
 * Checks transacted sessions and client acknowledgement against one queue. Sends from a transacted
 * session stay invisible until commit, and rollback discards them. A message received inside a
 * transaction comes back after rollback with JMSRedelivered set and JMSXDeliveryCount raised. The
 * second test shows recover redelivering unacknowledged messages, and an acknowledgement that
 * covers everything delivered earlier in the session.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Transactions and client acknowledgement. */
class TransactionTest extends ServiceTestBase {

    @Test
    void sendsAreSeenOnlyAfterCommitAndRollbackRedelivers() throws Exception {
        Connection connection = open();
        connection.start();
        Session transacted = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
        assertTrue(transacted.getTransacted());
        // The mode reports SESSION_TRANSACTED although AUTO_ACKNOWLEDGE was passed; the transacted
        // flag overrides it.
        assertEquals(Session.SESSION_TRANSACTED, transacted.getAcknowledgeMode());
        Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = transacted.createQueue(newQueue());
        // A consumer on a non-transacted session of the same connection observes only what the
        // transaction has made visible.
        MessageConsumer watcher = plain.createConsumer(queue);

        MessageProducer producer = transacted.createProducer(queue);
        producer.send(transacted.createTextMessage("first"));
        producer.send(transacted.createTextMessage("second"));
        // Two uncommitted sends must not reach the watcher within 300 ms.
        assertNull(watcher.receive(300));
        // Rollback discards "first" and "second", so only "third" is ever delivered.
        transacted.rollback();
        producer.send(transacted.createTextMessage("third"));
        transacted.commit();
        assertEquals("third", ((TextMessage) watcher.receive(5000)).getText());
        assertNull(watcher.receive(300));
        // Closed so it cannot take the "work" message meant for the transacted consumer.
        watcher.close();

        plain.createProducer(queue).send(plain.createTextMessage("work"));
        MessageConsumer consumer = transacted.createConsumer(queue);
        Message first = consumer.receive(5000);
        assertFalse(first.getJMSRedelivered());
        // First delivery: count 1 and not marked redelivered.
        assertEquals(1, first.getIntProperty("JMSXDeliveryCount"));
        transacted.rollback();
        // The rolled-back receive returns to the same consumer, now with count 2.
        Message again = consumer.receive(5000);
        assertEquals("work", ((TextMessage) again).getText());
        assertTrue(again.getJMSRedelivered());
        assertEquals(2, again.getIntProperty("JMSXDeliveryCount"));
        transacted.commit();
        // Commit consumed "work", so nothing is left.
        assertNull(consumer.receive(300));
        // recover is illegal on a transacted session and commit on a non-transacted one, both as
        // JMS IllegalStateException.
        assertThrows(javax.jms.IllegalStateException.class, transacted::recover);
        assertThrows(javax.jms.IllegalStateException.class, plain::commit);
    }

    @Test
    void clientAcknowledgeAndRecover() throws Exception {
        Connection connection = open();
        connection.start();
        Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        MessageProducer producer = session.createProducer(queue);
        producer.send(session.createTextMessage("a"));
        producer.send(session.createTextMessage("b"));
        MessageConsumer consumer = session.createConsumer(queue);

        assertEquals("a", ((TextMessage) consumer.receive(5000)).getText());
        // "a" was not acknowledged, so recover puts it back ahead of "b".
        session.recover();
        Message redelivered = consumer.receive(5000);
        assertEquals("a", ((TextMessage) redelivered).getText());
        assertTrue(redelivered.getJMSRedelivered());
        assertEquals(2, redelivered.getIntProperty("JMSXDeliveryCount"));
        Message b = consumer.receive(5000);
        assertEquals("b", ((TextMessage) b).getText());
        // Acknowledging "b" also acknowledges the redelivered "a", since both were delivered in
        // this session; the next recover has nothing to redeliver.
        b.acknowledge();
        session.recover();
        assertNull(consumer.receive(300));
        // The admin view confirms the queue backlog is empty once both messages are acknowledged.
        assertEquals(0L, admin.getQueueProperties(queue.getQueueName(), true).getBacklogStats().getCurrent());
    }
}
