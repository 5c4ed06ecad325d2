/*
 * Serializes a connection factory made with a client id into bytes and deserializes it. It checks
 * that the copy keeps the client id but not the credentials. The no-argument createConnection must
 * fail, while explicit user and password connect and carry one text message through a new queue.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Keeping a connection factory by Java serialization. */
class SerializationTest extends ServiceTestBase {

    @Test
    void deserializedFactoryConnectsAgain() throws Exception {
        String clientId = name("kept");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // This factory carries both the client id and the service credentials before
            // serialization.
            out.writeObject(service.getConnectionFactory(clientId));
        }
        RestConnectionFactory factory;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            factory = (RestConnectionFactory) in.readObject();
        }

        // The credentials were not kept.
        assertThrows(JMSException.class, factory::createConnection);
        // Tracked so the base class closes it after the test.
        Connection connection = track(factory.createConnection(USER, PASSWORD));
        // The client id survived the round trip even though the credentials did not.
        assertEquals(clientId, connection.getClientID());
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue queue = session.createQueue(newQueue());
        session.createProducer(queue).send(session.createTextMessage("kept"));
        connection.start();
        assertEquals("kept", ((TextMessage) session.createConsumer(queue).receive(5000)).getText());
    }
}
