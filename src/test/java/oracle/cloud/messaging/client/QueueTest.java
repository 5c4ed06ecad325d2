/*
 * Runs queue traffic against a live service. The first test sends one message of each kind with
 * typed properties and headers, then compares body, headers and properties of the received copies
 * with what was sent. setProperties and checkProperties form a pair, so a property added to one
 * needs its check in the other. The other tests consume once under each acknowledge mode, confirm
 * through the admin client that no backlog remains, and check which exceptions wrong use raises.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Sending and receiving every message type on a queue. */
class QueueTest extends ServiceTestBase {

    /**
     * Covers each JMS property type once, plus names and values that need escaping on the way to
     * the service.
     */
    private static void setProperties(Message message) throws JMSException {
        message.setBooleanProperty("flag", true);
        message.setByteProperty("small", (byte) -5);
        message.setShortProperty("medium", (short) 300);
        message.setIntProperty("count", 42);
        // 2^40 lies outside int range, so the value only survives as a long.
        message.setLongProperty("big", 1L << 40);
        message.setFloatProperty("ratio", 1.5f);
        // Math.PI is compared exactly on receipt, so the double must keep full precision.
        message.setDoubleProperty("precise", Math.PI);
        message.setStringProperty("colour", "blue");
        // Names and values that need the GENERAL hex form: upper case, a space, a comma, non-ASCII.
        message.setStringProperty("MixedCase", "a, b");
        message.setIntProperty("with space", 7);
        message.setStringProperty("unicode", "gr\u00fc\u00dfe \u2603");
        // Leading and trailing blanks and a tab must come back untrimmed.
        message.setStringProperty("padded", " \tx ");
        // JMSX group properties set by the client travel like ordinary ones.
        message.setStringProperty("JMSXGroupID", "group one");
        message.setIntProperty("JMSXGroupSeq", 3);
    }

    private static void checkProperties(Message message) throws JMSException {
        assertTrue(message.getBooleanProperty("flag"));
        assertEquals((byte) -5, message.getByteProperty("small"));
        assertEquals((short) 300, message.getShortProperty("medium"));
        assertEquals(42, message.getIntProperty("count"));
        assertEquals(1L << 40, message.getLongProperty("big"));
        assertEquals(1.5f, message.getFloatProperty("ratio"));
        assertEquals(Math.PI, message.getDoubleProperty("precise"));
        assertEquals("blue", message.getStringProperty("colour"));
        assertEquals("a, b", message.getStringProperty("MixedCase"));
        // getObjectProperty must return an Integer, so the int type of the spaced name survives,
        // not just its text.
        assertEquals(Integer.valueOf(7), message.getObjectProperty("with space"));
        assertEquals("gr\u00fc\u00dfe \u2603", message.getStringProperty("unicode"));
        assertEquals(" \tx ", message.getStringProperty("padded"));
        assertEquals("group one", message.getStringProperty("JMSXGroupID"));
        assertEquals(3, message.getIntProperty("JMSXGroupSeq"));
        // setProperties does not set this one: JMSXDeliveryCount comes from delivery and is 1 on a
        // first delivery.
        assertEquals(1, message.getIntProperty("JMSXDeliveryCount"));
    }

    @Test
    void everyMessageTypeArrivesWithBodyPropertiesAndHeaders() throws Exception {
        String queueName = newQueue();
        String replyName = newQueue();
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue(queueName);
        MessageProducer producer = session.createProducer(queue);

        // Seven messages in order: text, bytes, map, stream, an object holding a list, an object
        // with no object, and a plain message. The received list is compared with this one index
        // by index.
        List<Message> sent = new ArrayList<>();
        sent.add(session.createTextMessage("h\u00e9llo, world"));
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes(new byte[] {0, 1, -1, 127});
        sent.add(bytes);
        MapMessage map = session.createMapMessage();
        map.setInt("answer", 42);
        map.setString("name", "<tag> & 'quote'");
        map.setBytes("raw", new byte[] {9, -9});
        sent.add(map);
        StreamMessage stream = session.createStreamMessage();
        stream.writeBoolean(true);
        stream.writeChar('\u00e9');
        stream.writeDouble(2.5);
        // A null string in a stream must be read back as null.
        stream.writeString(null);
        sent.add(stream);
        sent.add(session.createObjectMessage(new ArrayList<>(List.of("x", "y"))));
        sent.add(session.createObjectMessage());
        sent.add(session.createMessage());

        for (Message message : sent) {
            setProperties(message);
            // The correlation ID carries each message's position, so the received copy at the same
            // index can be checked against it.
            message.setJMSCorrelationID("corr-" + sent.indexOf(message));
            message.setJMSType("order type/1");
            message.setJMSReplyTo(session.createQueue(replyName));
            // Send fills in the message ID and priority on the sent object, and the ID and
            // timestamp are later compared with the received copies.
            producer.send(message, DeliveryMode.NON_PERSISTENT, 6, 60000);
            assertNotNull(message.getJMSMessageID());
            assertEquals(6, message.getJMSPriority());
        }

        MessageConsumer consumer = session.createConsumer(queue);
        connection.start();
        List<Message> received = new ArrayList<>();
        // The first receive has no timeout and blocks until a message arrives, and the second uses
        // one, so both forms are covered. receiveNoWait then finds the queue empty.
        received.add(consumer.receive());
        received.add(consumer.receive(5000));
        for (int i = 2; i < sent.size(); i++) {
            received.add(consumer.receive(5000));
        }
        assertNull(consumer.receiveNoWait());

        for (int i = 0; i < sent.size(); i++) {
            Message in = received.get(i);
            Message out = sent.get(i);
            assertEquals(out.getJMSMessageID(), in.getJMSMessageID());
            assertEquals(out.getJMSTimestamp(), in.getJMSTimestamp());
            assertTrue(in.getJMSTimestamp() > 0);
            assertEquals("corr-" + i, in.getJMSCorrelationID());
            assertEquals("order type/1", in.getJMSType());
            assertEquals(replyName, ((Queue) in.getJMSReplyTo()).getQueueName());
            assertEquals(queueName, ((Queue) in.getJMSDestination()).getQueueName());
            assertEquals(DeliveryMode.NON_PERSISTENT, in.getJMSDeliveryMode());
            assertEquals(6, in.getJMSPriority());
            // Expiration lies after the timestamp because each message got 60 s to live.
            assertTrue(in.getJMSExpiration() > in.getJMSTimestamp());
            assertFalse(in.getJMSRedelivered());
            checkProperties(in);
        }
        assertEquals("h\u00e9llo, world", ((TextMessage) received.get(0)).getText());
        // The buffer is larger than the 4-byte body, so readBytes returns the byte count, 4.
        byte[] body = new byte[8];
        assertEquals(4, ((BytesMessage) received.get(1)).readBytes(body));
        assertArrayEquals(new byte[] {0, 1, -1, 127}, Arrays.copyOf(body, 4));
        MapMessage mapIn = (MapMessage) received.get(2);
        assertEquals(42, mapIn.getInt("answer"));
        assertEquals("<tag> & 'quote'", mapIn.getString("name"));
        assertArrayEquals(new byte[] {9, -9}, mapIn.getBytes("raw"));
        // Map names keep the order in which they were set.
        assertEquals(List.of("answer", "name", "raw"), Collections.list(mapIn.getMapNames()));
        StreamMessage streamIn = (StreamMessage) received.get(3);
        assertTrue(streamIn.readBoolean());
        assertEquals('\u00e9', streamIn.readChar());
        assertEquals(2.5, streamIn.readDouble());
        assertNull(streamIn.readString());
        assertEquals(List.of("x", "y"), ((ObjectMessage) received.get(4)).getObject());
        assertNull(((ObjectMessage) received.get(5)).getObject());
        // A message from createMessage arrives as RestMessage itself, not as a subclass.
        assertEquals(RestMessage.class, received.get(6).getClass());
    }

    /**
     * All three modes share one started connection and one queue, and each session sends, receives
     * and acknowledges one message before it is closed.
     */
    @Test
    void everyAcknowledgeModeReceivesEachMessageOnce() throws Exception {
        String queueName = newQueue();
        Connection connection = open();
        connection.start();
        for (int mode : new int[] {Session.AUTO_ACKNOWLEDGE, Session.CLIENT_ACKNOWLEDGE, Session.DUPS_OK_ACKNOWLEDGE}) {
            Session session = connection.createSession(false, mode);
            assertEquals(mode, session.getAcknowledgeMode());
            Queue queue = session.createQueue(queueName);
            session.createProducer(queue).send(session.createTextMessage("mode " + mode));
            MessageConsumer consumer = session.createConsumer(queue);
            Message message = consumer.receive(5000);
            assertEquals("mode " + mode, ((TextMessage) message).getText());
            message.acknowledge();
            consumer.close();
            session.close();
        }
        // Both a new consumer and the admin backlog count must show that nothing was left on the
        // queue after the three modes.
        Session check = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertNull(check.createConsumer(check.createQueue(queueName)).receive(300));
        assertEquals(0L, admin.getQueueProperties(queueName, true).getBacklogStats().getCurrent());
    }

    @Test
    void mistakesAreReported() throws Exception {
        Connection connection = open();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // createQueue only builds a reference, so the missing queue is reported when a consumer or
        // a send uses it.
        Queue missing = session.createQueue(name("never"));
        assertThrows(InvalidDestinationException.class, () -> session.createConsumer(missing));
        assertThrows(InvalidDestinationException.class,
                     () -> session.createProducer(null).send(missing, session.createTextMessage("x")));
        // 17 is not an acknowledge mode, so createSession throws.
        assertThrows(JMSException.class, () -> connection.createSession(false, 17));
        session.close();
        // The JMS IllegalStateException is named in full because the unqualified name would mean
        // java.lang's.
        assertThrows(javax.jms.IllegalStateException.class, () -> session.createTextMessage("x"));
    }
}
