/*
 * Creates a queue through the administration client, then uses a JMS connection to send three text
 * messages to it and read them back, and prints the queue's current backlog. Arguments are read by
 * position: service URI, user name, password. The same namespace and credentials serve both the
 * admin client and the messaging service. The connection is closed in a finally block.
 */
package example;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.cloud.messaging.client.MessagingServiceCredentials;
import oracle.cloud.messaging.client.MessagingServiceNamespace;
import oracle.cloud.messaging.client.RestMessagingService;
import oracle.cloud.messaging.client.admin.RestMessagingServiceAdmin;
import oracle.cloud.messaging.common.DestinationExistsException;

/**
 * A user's calls: creates a queue, sends three messages to it and receives them.
 *
 * Arguments: the service URI (for example http://localhost:8080/messaging/stub-demo), a user name and a password.
 */
public class QueueExample {
    public static void main(String[] args) throws Exception {
        MessagingServiceNamespace namespace = new MessagingServiceNamespace(args[0]);
        MessagingServiceCredentials credentials = new MessagingServiceCredentials(args[1], args[2]);

        RestMessagingServiceAdmin admin = new RestMessagingServiceAdmin(namespace, credentials);
        try {
            // An existing queue raises DestinationExistsException, which is only reported, so the
            // example can be run again against the same service.
            admin.createQueue("exampleQueue");
            System.out.println("Created queue exampleQueue");
        } catch (DestinationExistsException e) {
            System.out.println("Queue exampleQueue already exists");
        }

        RestMessagingService service = new RestMessagingService(namespace, credentials);
        Connection connection = service.getConnectionFactory().createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("exampleQueue");
            MessageProducer producer = session.createProducer(queue);
            for (int i = 1; i <= 3; i++) {
                TextMessage message = session.createTextMessage("Hello number " + i);
                // The integer property travels with each message and is printed on receipt next to
                // the text.
                message.setIntProperty("number", i);
                producer.send(message);
                System.out.println("Sent " + message.getJMSMessageID());
            }

            MessageConsumer consumer = session.createConsumer(queue);
            // A JMS connection delivers nothing to consumers until started, so without this call
            // each receive would wait out its timeout and return null.
            connection.start();
            // Draining stops at the first receive that gets no message within 2000 milliseconds,
            // which returns null.
            for (TextMessage message; (message = (TextMessage) consumer.receive(2000)) != null; ) {
                System.out.println("Received '" + message.getText() + "' (number " + message.getIntProperty("number")
                        + ", " + message.getJMSMessageID() + ")");
            }
            System.out.println("Backlog now " + admin.getQueueProperties("exampleQueue", true).getBacklogStats().getCurrent());
        } finally {
            connection.close();
        }
    }
}
