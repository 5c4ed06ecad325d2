/*
 * Checks queue and topic administration through the inherited admin client. Each test builds
 * destination names from a prefix given by name(...). It asserts that creating an existing name,
 * or reading or deleting a deleted one, throws. It also checks the reported properties and the
 * listings filtered by that prefix. The queue test sends two messages over a JMS session so the
 * backlog count can be checked.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import javax.jms.MessageProducer;
import javax.jms.Session;

import oracle.cloud.messaging.client.admin.properties.QueueProperties;
import oracle.cloud.messaging.client.admin.properties.TopicProperties;
import oracle.cloud.messaging.common.DestinationExistsException;
import oracle.cloud.messaging.common.DestinationNotFoundException;

import org.junit.jupiter.api.Test;

/** Administering queues and topics. */
class AdminTest extends ServiceTestBase {

    @Test
    void queuesAreCreatedReportedWithTheirBacklogAndDeleted() throws Exception {
        String prefix = name("adminq");
        admin.createQueue(prefix + "a");
        admin.createQueue(prefix + "b");
        assertThrows(DestinationExistsException.class, () -> admin.createQueue(prefix + "a"));

        Session session = open().createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(session.createQueue(prefix + "a"));
        producer.send(session.createTextMessage("1"));
        producer.send(session.createTextMessage("2"));

        // Nothing consumes the two messages sent above, so the current backlog read here is
        // expected to be exactly 2.
        QueueProperties a = admin.getQueueProperties(prefix + "a", true);
        assertEquals(prefix + "a", a.getName());
        assertEquals(2L, a.getBacklogStats().getCurrent());
        assertEquals(prefix + "b", admin.getQueueProperties(prefix + "b").getName());
        // The listing order is not relied on, so names are sorted before comparing with the
        // expected list.
        assertEquals(List.of(prefix + "a", prefix + "b"),
                     admin.listQueueProperties(prefix).stream().map(this::name).sorted().toList());

        admin.deleteQueue(prefix + "a");
        assertThrows(DestinationNotFoundException.class, () -> admin.getQueueProperties(prefix + "a"));
        assertThrows(DestinationNotFoundException.class, () -> admin.deleteQueue(prefix + "a"));
        // With only one queue left, the order no longer matters and no sort is needed.
        assertEquals(List.of(prefix + "b"), admin.listQueueProperties(prefix).stream().map(this::name).toList());
    }

    @Test
    void topicsAreCreatedReportedAndDeleted() throws Exception {
        String prefix = name("admint");
        admin.createTopic(prefix + "x");
        assertThrows(DestinationExistsException.class, () -> admin.createTopic(prefix + "x"));
        TopicProperties x = admin.getTopicProperties(prefix + "x");
        assertEquals(prefix + "x", x.getName());
        assertEquals(1, admin.listTopicProperties(prefix).size());
        admin.deleteTopic(prefix + "x");
        assertThrows(DestinationNotFoundException.class, () -> admin.getTopicProperties(prefix + "x"));
        assertThrows(DestinationNotFoundException.class, () -> admin.deleteTopic(prefix + "x"));
        assertEquals(0, admin.listTopicProperties(prefix).size());
        // Service properties are only checked for presence; no field of them is asserted.
        assertNotNull(admin.getServiceProperties());
    }

    /**
     * Turns any exception from getName into an AssertionError, so the method can serve as a method
     * reference in the stream maps above.
     */
    private String name(QueueProperties properties) {
        try {
            return properties.getName();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
