package oracle.cloud.messaging.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.JMSException;

import messagingstub.MessagingServiceStub;
import oracle.cloud.messaging.client.admin.RestMessagingServiceAdmin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in service once for all the tests that extend it, and gives each test the library's entry points on it; the
 * connections a test opens are closed after it.
 */
public abstract class ServiceTestBase {
    protected static final String USER = "user";
    protected static final String PASSWORD = "secret";

    protected static MessagingServiceStub stub;
    protected static MessagingServiceNamespace namespace;
    protected static MessagingServiceCredentials credentials;
    protected static RestMessagingServiceAdmin admin;
    protected static RestMessagingService service;

    /**
     * Static and shared by every subclass, so queue and topic names stay unique within the one
     * stub.
     */
    private static final AtomicInteger names = new AtomicInteger();
    /**
     * Per instance. JUnit creates a fresh instance for each test method by default, so each test
     * closes only its own connections.
     */
    private final List<Connection> connections = new ArrayList<>();

    @BeforeAll
    static synchronized void startService() throws Exception {
        // @BeforeAll runs once per subclass. The null check under the lock starts the stub only
        // once for all of them.
        if (stub == null) {
            stub = MessagingServiceStub.start(0, USER, PASSWORD);
            namespace = new MessagingServiceNamespace(stub.getServiceURI());
            credentials = new MessagingServiceCredentials(USER, PASSWORD);
            admin = new RestMessagingServiceAdmin(namespace, credentials);
            service = new RestMessagingService(namespace, credentials);
        }
    }

    /** A name no other test uses. */
    protected static String name(String prefix) {
        // The counter is shared across prefixes: the first call gives e.g. "q1", and a later
        // name("t") gives "t2".
        return prefix + names.incrementAndGet();
    }

    /** Creates a queue through the admin API and returns its name. */
    protected static String newQueue() throws Exception {
        String queue = name("q");
        admin.createQueue(queue);
        return queue;
    }

    /** Creates a topic through the admin API and returns its name. */
    protected static String newTopic() throws Exception {
        String topic = name("t");
        admin.createTopic(topic);
        return topic;
    }

    /** Keeps a connection to close after the test. */
    protected <C extends Connection> C track(C connection) {
        connections.add(connection);
        return connection;
    }

    /** Opens a connection from the service's connection factory. */
    protected Connection open() throws JMSException, Exception {
        // Uses the credentials the shared service was built with.
        return track(service.getConnectionFactory().createConnection());
    }

    @AfterEach
    void closeConnections() {
        for (Connection connection : connections) {
            try {
                // A JMSException is swallowed so the remaining connections still get closed. Any
                // other exception stops the loop.
                connection.close();
            } catch (JMSException e) {
                // a connection the test saw end is already gone in the service
            }
        }
    }
}
