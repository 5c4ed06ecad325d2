/*
 * Checks asynchronous delivery to message listeners. A listener gets messages only while its
 * connection is started, and stopping pauses delivery until the next start. Each listener hands
 * its work to a BlockingQueue, a latch or a counter so the test thread can wait with timeouts. A
 * 500 ms wait that returns null stands for "nothing delivered". Closing a consumer or connection
 * with an active listener must return within five seconds, a listener may close its own consumer,
 * and closing a session waits for a running listener and closes its consumers and browsers.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Asynchronous delivery to a message listener. */
class ListenerTest extends ServiceTestBase {

    /**
     * Waits up to millis for the next delivered message and returns its text, or null on timeout.
     */
    private static String text(BlockingQueue<Message> got, long millis) throws Exception {
        Message message = got.poll(millis, TimeUnit.MILLISECONDS);
        return (message == null) ? null : ((TextMessage) message).getText();
    }

    @Test
    void listenerGetsEachMessageOnlyWhileTheConnectionIsStarted() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        MessageProducer producer = session.createProducer(queue);
        MessageConsumer consumer = session.createConsumer(queue);
        BlockingQueue<Message> got = new LinkedBlockingQueue<>();
        consumer.setMessageListener(got::add);

        producer.send(session.createTextMessage("one"));
        // The connection is not started yet, so "one" waits on the queue and nothing reaches the
        // listener for 500 ms.
        assertNull(text(got, 500));
        connection.start();
        assertEquals("one", text(got, 5000));
        producer.send(session.createTextMessage("two"));
        assertEquals("two", text(got, 5000));

        // Stopping pauses delivery: "three" stays queued until the next start, then arrives.
        connection.stop();
        producer.send(session.createTextMessage("three"));
        assertNull(text(got, 500));
        connection.start();
        assertEquals("three", text(got, 5000));
    }

    @Test
    void closingTheConsumerOrConnectionEndsTheListenerAtOnce() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        MessageConsumer consumer = session.createConsumer(queue);
        BlockingQueue<Message> got = new LinkedBlockingQueue<>();
        consumer.setMessageListener(got::add);
        connection.start();

        // Close must return in under five seconds even though the consumer has an active listener.
        long start = System.nanoTime();
        consumer.close();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        // A message sent after close must not reach the old listener; it stays on the queue for a
        // new consumer.
        session.createProducer(queue).send(session.createTextMessage("after close"));
        assertNull(text(got, 500));
        // A closed consumer refuses a new listener with the JMS IllegalStateException.
        assertThrows(javax.jms.IllegalStateException.class, () -> consumer.setMessageListener(got::add));
        assertEquals("after close", ((TextMessage) session.createConsumer(queue).receive(5000)).getText());

        // A fresh listener is left running so that connection close is timed with an active
        // listener.
        session.createConsumer(queue).setMessageListener(got::add);
        start = System.nanoTime();
        connection.close();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }

    @Test
    void aListenerCanCloseItsOwnConsumer() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        MessageConsumer consumer = session.createConsumer(queue);
        CountDownLatch closed = new CountDownLatch(1);
        // The listener closes its own consumer from inside its callback; the latch counts down
        // only if that close returned, and checked exceptions are wrapped so they can leave the
        // lambda.
        consumer.setMessageListener(message -> {
            try {
                consumer.close();
                closed.countDown();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        connection.start();
        session.createProducer(queue).send(session.createTextMessage("one"));

        assertTrue(closed.await(5, TimeUnit.SECONDS));
        // With that consumer closed, "two" stays queued and goes to a new consumer.
        session.createProducer(queue).send(session.createTextMessage("two"));
        assertEquals("two", ((TextMessage) session.createConsumer(queue).receive(5000)).getText());
    }

    @Test
    void closingTheSessionClosesItsConsumersAndBrowsersAndWaitsForTheListener() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        MessageConsumer consumer = session.createConsumer(queue);
        QueueBrowser browser = session.createBrowser(queue);
        CountDownLatch inListener = new CountDownLatch(1);
        AtomicInteger finished = new AtomicInteger();
        // The listener signals entry, then sleeps 500 ms before counting itself finished, so
        // session close begins while it is still mid-call.
        consumer.setMessageListener(message -> {
            inListener.countDown();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; finished is still incremented.
                Thread.currentThread().interrupt();
            }
            finished.incrementAndGet();
        });
        connection.start();
        session.createProducer(queue).send(session.createTextMessage("one"));
        assertTrue(inListener.await(5, TimeUnit.SECONDS));

        // Close must wait for the running listener, so the count is already 1 when it returns.
        session.close();
        assertEquals(1, finished.get());
        // The consumer and browser made by the closed session are closed along with it.
        assertThrows(javax.jms.IllegalStateException.class, consumer::getMessageListener);
        assertThrows(javax.jms.IllegalStateException.class, browser::getEnumeration);
        Session other = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        other.createProducer(queue).send(other.createTextMessage("two"));
        assertEquals("two", ((TextMessage) other.createConsumer(queue).receive(5000)).getText());
        // The closed consumer's listener took no second message, so the count stays at 1.
        assertEquals(1, finished.get());
    }
}
