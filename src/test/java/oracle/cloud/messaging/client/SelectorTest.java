/*
 * Checks that message selectors filter what queue browsers and consumers see, and that malformed
 * selectors are refused. The first test sends four text messages, each with a string property
 * colour, an int property n and a JMSType. It then expects browsers and a selecting consumer to
 * see only the matches, and a consumer with an empty selector to get everything still queued.
 * receiveAll and texts turn whatever a consumer or browser yields into a list of bodies for
 * comparison.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Message selectors on consumers and browsers. */
class SelectorTest extends ServiceTestBase {

    @Test
    void onlyMatchingMessagesArrive() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        MessageProducer producer = session.createProducer(queue);
        // Each row is a colour, then a body text; the text is also parsed into the int property n,
        // so row {"red", "3"} gets n = 3.
        String[][] messages = {{"red", "1"}, {"blue", "2"}, {"red", "3"}, {"gr\u00fcn", "4"}};
        for (String[] m : messages) {
            TextMessage message = session.createTextMessage(m[1]);
            message.setStringProperty("colour", m[0]);
            message.setIntProperty("n", Integer.parseInt(m[1]));
            // Only the blue row gets JMSType "cold", so the selector "JMSType = 'cold'" should
            // match message 2 alone.
            message.setJMSType(m[0].equals("blue") ? "cold" : "warm");
            producer.send(message);
        }

        // A selector that is no legal header value goes escaped.
        QueueBrowser browser = session.createBrowser(queue, "colour = 'gr\u00fcn'");
        // The selector read back must equal the one given, non-ASCII character included, whatever
        // form it takes on the wire.
        assertEquals("colour = 'gr\u00fcn'", browser.getMessageSelector());
        // Browsing does not consume, so message 4 stays queued for the empty-selector consumer at
        // the end.
        assertEquals(List.of("4"), texts(Collections.list(browser.getEnumeration())));
        assertEquals(List.of("2"), texts(Collections.list(session.createBrowser(queue, "JMSType = 'cold'")
                                                                 .getEnumeration())));

        // Message 1 is red but has n = 1, so only message 3 satisfies both conditions.
        MessageConsumer reds = session.createConsumer(queue, "colour = 'red' AND n > 1");
        assertEquals("colour = 'red' AND n > 1", reds.getMessageSelector());
        // Receives deliver nothing until the connection is started; the browsers above worked
        // without it.
        connection.start();
        assertEquals("3", ((TextMessage) reds.receive(5000)).getText());
        // A short wait that must time out proves no second message matches.
        assertNull(reds.receive(300));
        // An empty selector filters nothing, so this gets the three messages not consumed, in send
        // order: 1, 2, 4.
        assertEquals(List.of("1", "2", "4"), texts(receiveAll(session.createConsumer(queue, ""))));
    }

    @Test
    void badSelectorsAreRefused() throws Exception {
        Session session = open().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(newQueue());
        // A doubled operator must fail at consumer creation, not later at delivery.
        assertThrows(InvalidSelectorException.class, () -> session.createConsumer(queue, "colour = = 'red'"));
        // A comparison missing its right operand must be refused for browsers as well.
        assertThrows(InvalidSelectorException.class, () -> session.createBrowser(queue, "n >"));
    }

    private static List<Message> receiveAll(MessageConsumer consumer) throws Exception {
        List<Message> all = new ArrayList<>();
        // Stops at the first receive that waits 500 ms without a message, so anything slower to
        // arrive is not collected.
        for (Message m; (m = consumer.receive(500)) != null; ) {
            all.add(m);
        }
        return all;
    }

    private static List<String> texts(List<?> messages) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Object m : messages) {
            // Casts each element, so a non-text message fails the test with ClassCastException.
            texts.add(((TextMessage) m).getText());
        }
        return texts;
    }
}
