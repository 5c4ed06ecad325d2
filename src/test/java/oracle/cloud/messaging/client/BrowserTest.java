/*
 * Checks that a queue browser reports its queue and selector and lists the waiting messages in
 * send order. It also checks that browsing consumes nothing, so a later consumer still gets the
 * first message and a new browser shows only the rest. A closed browser refuses to give a new
 * enumeration.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Browsing a queue. */
class BrowserTest extends ServiceTestBase {

    @Test
    void browsingListsWaitingMessagesInOrderWithoutConsumingThem() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        MessageProducer producer = session.createProducer(queue);
        for (int i = 1; i <= 3; i++) {
            producer.send(session.createTextMessage("m" + i));
        }

        QueueBrowser browser = session.createBrowser(queue);
        // A browser created without a selector reports null, not an empty string.
        assertNull(browser.getMessageSelector());
        assertEquals(queue.getQueueName(), browser.getQueue().getQueueName());
        assertEquals(List.of("m1", "m2", "m3"), texts(browser.getEnumeration()));
        browser.close();
        // After close, asking for a fresh enumeration throws the JMS IllegalStateException rather
        // than returning an empty one.
        assertThrows(javax.jms.IllegalStateException.class, browser::getEnumeration);

        // A second browser sees the same three messages, which shows the first browse consumed
        // none of them.
        assertEquals(List.of("m1", "m2", "m3"), texts(session.createBrowser(queue).getEnumeration()));
        // The browses above worked on a stopped connection, but receive needs the connection
        // started to deliver anything.
        connection.start();
        assertEquals("m1", ((TextMessage) session.createConsumer(queue).receive(5000)).getText());
        // With m1 consumed, only m2 and m3 remain to be browsed.
        assertEquals(List.of("m2", "m3"), texts(session.createBrowser(queue).getEnumeration()));
    }

    /**
     * Drains the enumeration into the texts of its messages, in order, casting each to
     * TextMessage. It then checks that hasMoreElements stays false once the end is reached.
     */
    private static List<String> texts(Enumeration<?> messages) throws Exception {
        List<String> texts = new ArrayList<>();
        while (messages.hasMoreElements()) {
            texts.add(((TextMessage) messages.nextElement()).getText());
        }
        assertFalse(messages.hasMoreElements());
        return texts;
    }
}
