/*
 * Stand-in of the messaging service, for running and testing the library on this machine.
 * It is not part of the library.
 */
package messagingstub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import oracle.cloud.messaging.client.DurableSubscription;
import oracle.cloud.messaging.client.Selector;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A small working replacement of the REST messaging service: Jetty serves
 * {@code <prefix>/api/v1/...}, and an embedded, non-persistent ActiveMQ broker does the
 * messaging. It holds the service-wide state: the messaging contexts, the queues and topics
 * created through the admin API, the temporary destinations and the durable subscriptions.
 */
public class MessagingServiceStub
{
    /** Numbers the brokers of this JVM, whose vm:// names must differ. */
    private static final AtomicInteger brokerCount = new AtomicInteger();

    /** How often idle messaging contexts are looked for, in milliseconds. */
    private static final long SWEEP_PERIOD = 1000;

    /** How long Jetty keeps a silent connection, in milliseconds; longer than any long-poll. */
    private static final long HTTP_IDLE_TIMEOUT = 600000;

    /** A temporary destination and the messaging context that created it. */
    static final class TemporaryDestination
    {
        final String name;
        final Destination destination;
        final MessagingContext owner;

        TemporaryDestination(String name, Destination destination, MessagingContext owner)
        {
            this.name = name;
            this.destination = destination;
            this.owner = owner;
        }
    }

    /** A durable subscription made through the stand-in. */
    private static final class SubscriptionRecord
    {
        final String clientId;
        final String name;
        final String topic;
        final String selector;

        SubscriptionRecord(String clientId, String name, String topic, String selector)
        {
            this.clientId = clientId;
            this.name = name;
            this.topic = topic;
            this.selector = selector;
        }
    }

    private final String expectedAuthorization;
    private final SecureRandom random = new SecureRandom();

    private BrokerService broker;
    private File dataDirectory;
    private ActiveMQConnectionFactory factory;
    private Connection browseConnection;
    private Server server;
    private int port;
    private ScheduledExecutorService sweeper;

    private final Map<String, MessagingContext> contexts = new ConcurrentHashMap<>();
    private final Set<String> queues = new ConcurrentSkipListSet<>();
    private final Set<String> topics = new ConcurrentSkipListSet<>();
    private final Map<String, TemporaryDestination> temporaryByName = new ConcurrentHashMap<>();
    private final Map<Destination, String> temporaryNames = new ConcurrentHashMap<>();
    private final AtomicLong temporaryCount = new AtomicLong();
    private final Map<String, SubscriptionRecord> subscriptions = new ConcurrentHashMap<>();

    private MessagingServiceStub(String user, String password)
    {
        expectedAuthorization = Base64.getEncoder().encodeToString(
            (user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    //--- Public API ---//

    /**
     * Starts a stand-in: the broker, the HTTP server and the sweeper of idle contexts.
     *
     * @param port TCP port on localhost, 0 for any free port.
     * @param user The only user name accepted.
     * @param password Its password.
     *
     * @return The running stand-in.
     *
     * @throws Exception if the broker or the HTTP server cannot start.
     */
    public static MessagingServiceStub start(int port, String user, String password) throws Exception
    {
        MessagingServiceStub stub = new MessagingServiceStub(user, password);
        try
        {
            stub.startBroker();
            stub.startHttp(port);
        }
        catch (Exception exc)
        {
            stub.stop();
            throw exc;
        }
        stub.sweeper = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "messaging-stub-sweeper");
            thread.setDaemon(true);
            return thread;
        });
        stub.sweeper.scheduleWithFixedDelay(stub::sweep, SWEEP_PERIOD, SWEEP_PERIOD, TimeUnit.MILLISECONDS);
        return stub;
    }

    /**
     * Returns the TCP port the stand-in listens on.
     *
     * @return The port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Returns a messaging service namespace URI that the library accepts, with service "stub"
     * and identity domain "demo".
     *
     * @return {@code http://localhost:<port>/messaging/stub-demo}.
     */
    public String getServiceURI()
    {
        // The URI is plain HTTP on localhost, unlike the service, which is reached over HTTPS.
        return "http://localhost:" + port + "/messaging/stub-demo";
    }

    /**
     * Ends every messaging context now, as an idle expiry does: the broker connections close,
     * pending receives answer with no message, and the next request of a client gets a new
     * context.
     */
    public void endContexts()
    {
        for (MessagingContext context : new ArrayList<>(contexts.values()))
            endContext(context);
    }

    /**
     * Stops the stand-in: the contexts end, then the HTTP server and the broker stop.
     *
     * @throws Exception if the HTTP server or the broker fails to stop.
     */
    public void stop() throws Exception
    {
        if (sweeper != null)
            sweeper.shutdownNow();
        endContexts();
        try
        {
            if (browseConnection != null)
                browseConnection.close();
            if (server != null)
                server.stop();
        }
        finally
        {
            if (broker != null)
            {
                broker.stop();
                broker.waitUntilStopped();
            }
            if (dataDirectory != null)
                deleteTree(dataDirectory.toPath());
        }
    }

    /**
     * Starts a stand-in and keeps it running until the process is killed.
     *
     * @param args port, user name and password.
     */
    public static void main(String[] args)
    {
        if (args.length != 3)
        {
            System.err.println("Usage: MessagingServiceStub <port> <user> <password>");
            System.exit(2);
        }
        try
        {
            MessagingServiceStub stub = start(Integer.parseInt(args[0]), args[1], args[2]);
            System.out.println("Messaging service stand-in listening at " + stub.getServiceURI()
                + " (user " + args[1] + ")");
            stub.server.join();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            System.exit(1);
        }
    }

    //--- Start-up ---//

    private void startBroker() throws Exception
    {
        String brokerName = "messaging-stub-" + brokerCount.incrementAndGet();
        dataDirectory = Files.createTempDirectory("messaging-stub").toFile();
        // The non-persistent broker leaves it empty; this removes it when main is killed.
        dataDirectory.deleteOnExit();
        broker = new BrokerService();
        broker.setBrokerName(brokerName);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setAdvisorySupport(false);
        broker.setSchedulerSupport(false);
        broker.setDataDirectoryFile(dataDirectory);
        PolicyEntry policy = new PolicyEntry();
        policy.setPrioritizedMessages(true);
        PolicyMap policies = new PolicyMap();
        policies.setDefaultEntry(policy);
        broker.setDestinationPolicy(policies);
        broker.start();
        broker.waitUntilStarted();

        factory = new ActiveMQConnectionFactory("vm://" + brokerName + "?create=false");
        // No advisories: the connections take every temporary destination as existing, and the
        // stand-in's own name map decides which ones do.
        factory.setWatchTopicAdvisories(false);
        // Sends and acknowledgements reach the broker before the HTTP reply, so a receive or a
        // backlog count that follows sees them.
        factory.setAlwaysSyncSend(true);
        factory.setSendAcksAsync(false);
        factory.setMessagePrioritySupported(true);
        // Queue consumers pull: a message is taken off the queue only when a receive asks.
        factory.getPrefetchPolicy().setQueuePrefetch(0);
        RedeliveryPolicy redelivery = new RedeliveryPolicy();
        redelivery.setInitialRedeliveryDelay(0);
        redelivery.setRedeliveryDelay(0);
        factory.setRedeliveryPolicy(redelivery);

        // Browsers of queues use this always-started connection, so that browsing works
        // whether or not the client's connection is started.
        browseConnection = factory.createConnection();
        browseConnection.start();
    }

    private void startHttp(int requestedPort) throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(requestedPort);
        connector.setIdleTimeout(HTTP_IDLE_TIMEOUT);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder(new StubServlet(this)), "/*");
        server.setHandler(handler);
        server.start();
        port = connector.getLocalPort();
    }

    //--- Credentials and messaging contexts ---//

    /**
     * Tells whether an Authorization header carries the configured user and password.
     */
    boolean acceptsAuthorization(String authorization)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
            return false;
        return authorization.substring(6).trim().equals(expectedAuthorization);
    }

    /** Returns the live context with this id, or null. */
    MessagingContext findContext(String id)
    {
        return id == null ? null : contexts.get(id);
    }

    /** Creates a context with a new random id. */
    MessagingContext newContext()
    {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes)
            id.append(String.format("%02x", b & 0xff));
        MessagingContext context = new MessagingContext(id.toString(), this);
        contexts.put(context.getId(), context);
        return context;
    }

    /** Ends a context: it is forgotten, and its broker connection and children close. */
    void endContext(MessagingContext context)
    {
        context.markEnded();
        contexts.remove(context.getId(), context);
        context.end();
    }

    private void sweep()
    {
        long now = System.currentTimeMillis();
        for (MessagingContext context : contexts.values())
        {
            if (context.expireIfIdle(now))
            {
                contexts.remove(context.getId(), context);
                context.end();
            }
        }
    }

    //--- Broker access ---//

    /**
     * Opens a broker connection, with a client ID when one is given. The connection is left
     * stopped.
     */
    Connection newBrokerConnection(String clientId) throws JMSException
    {
        Connection connection = factory.createConnection();
        if (clientId != null)
        {
            try
            {
                connection.setClientID(clientId);
            }
            catch (JMSException exc)
            {
                closeQuietly(connection);
                throw exc;
            }
        }
        return connection;
    }

    /** Opens a session on the always-started browse connection. */
    Session newBrowseSession() throws JMSException
    {
        return browseConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    static void closeQuietly(Connection connection)
    {
        try
        {
            connection.close();
        }
        catch (JMSException exc)
        {
            // Already unusable; nothing more to release.
        }
    }

    //--- Destinations ---//

    /**
     * Maps a destination path ({@code /queues/N}, {@code /topics/N}, {@code /temporaryQueues/N},
     * {@code /temporaryTopics/N}) to an existing broker destination.
     *
     * @throws StubError 404 with javax.jms.InvalidDestinationException when the destination was
     *     never created (or is deleted), 400 when the path is malformed.
     */
    Destination resolve(String path) throws StubError
    {
        return resolve(path, true);
    }

    /**
     * Maps a reply-to path to a broker destination. Queues and topics need not exist (a reply-to
     * is only a name); temporary destinations must.
     */
    Destination resolveReplyTo(String path) throws StubError
    {
        return resolve(path, false);
    }

    private Destination resolve(String path, boolean mustExist) throws StubError
    {
        if (path == null)
            throw new StubError(400, "javax.jms.InvalidDestinationException", "No destination");
        if (path.startsWith("/queues/"))
        {
            String name = path.substring("/queues/".length());
            if (mustExist && !queues.contains(name))
                throw StubError.invalidDestination("Queue '" + name + "' does not exist");
            return new ActiveMQQueue(name);
        }
        if (path.startsWith("/topics/"))
        {
            String name = path.substring("/topics/".length());
            if (mustExist && !topics.contains(name))
                throw StubError.invalidDestination("Topic '" + name + "' does not exist");
            return new ActiveMQTopic(name);
        }
        if (path.startsWith("/temporaryQueues/"))
        {
            String name = path.substring("/temporaryQueues/".length());
            TemporaryDestination temporary = temporaryByName.get(name);
            if (temporary == null || !(temporary.destination instanceof TemporaryQueue))
                throw StubError.invalidDestination("Temporary queue '" + name + "' does not exist");
            return temporary.destination;
        }
        if (path.startsWith("/temporaryTopics/"))
        {
            String name = path.substring("/temporaryTopics/".length());
            TemporaryDestination temporary = temporaryByName.get(name);
            if (temporary == null || !(temporary.destination instanceof TemporaryTopic))
                throw StubError.invalidDestination("Temporary topic '" + name + "' does not exist");
            return temporary.destination;
        }
        throw new StubError(400, "javax.jms.InvalidDestinationException", "Malformed destination '" + path + "'");
    }

    /**
     * Returns the REST path of a broker destination, or null for a temporary destination the
     * stand-in never named.
     */
    String pathOf(Destination destination) throws JMSException
    {
        if (destination instanceof TemporaryQueue)
        {
            String name = temporaryNames.get(destination);
            return name == null ? null : "/temporaryQueues/" + name;
        }
        if (destination instanceof TemporaryTopic)
        {
            String name = temporaryNames.get(destination);
            return name == null ? null : "/temporaryTopics/" + name;
        }
        if (destination instanceof Queue)
            return "/queues/" + ((Queue) destination).getQueueName();
        if (destination instanceof Topic)
            return "/topics/" + ((Topic) destination).getTopicName();
        return null;
    }

    /**
     * Names a new temporary destination and returns its REST path. The broker's own names hold
     * ':' and '-', which are not legal path components, so the stand-in makes its own.
     */
    String registerTemporary(Destination destination, MessagingContext owner)
    {
        boolean queue = destination instanceof TemporaryQueue;
        String name = (queue ? "temporaryQueue" : "temporaryTopic") + temporaryCount.incrementAndGet();
        temporaryNames.put(destination, name);
        temporaryByName.put(name, new TemporaryDestination(name, destination, owner));
        return (queue ? "/temporaryQueues/" : "/temporaryTopics/") + name;
    }

    /** Returns a live temporary destination by name, or null. */
    TemporaryDestination temporary(String name)
    {
        return temporaryByName.get(name);
    }

    /**
     * Forgets a deleted temporary destination. Its name stays known for messages that still
     * carry it as reply-to, but it can no longer be used.
     */
    void forgetTemporary(String name)
    {
        temporaryByName.remove(name);
    }

    /** Forgets every temporary destination of a context whose connection closed. */
    void forgetTemporaries(MessagingContext owner)
    {
        temporaryByName.values().removeIf(temporary -> temporary.owner == owner);
    }

    //--- Admin: queues and topics ---//

    /**
     * Creates a queue or topic.
     *
     * @return false if it already exists.
     */
    boolean createDestination(boolean queue, String name) throws Exception
    {
        if (!(queue ? queues : topics).add(name))
            return false;
        broker.getDestination(queue ? new ActiveMQQueue(name) : new ActiveMQTopic(name));
        return true;
    }

    /**
     * Deletes a queue or topic, from the stand-in's set and from the broker.
     *
     * @return false if it does not exist.
     */
    boolean deleteDestination(boolean queue, String name) throws Exception
    {
        if (!(queue ? queues : topics).remove(name))
            return false;
        ActiveMQDestination destination = queue ? new ActiveMQQueue(name) : new ActiveMQTopic(name);
        try
        {
            broker.removeDestination(destination);
        }
        catch (JMSException exc)
        {
            // The broker keeps a destination that still has consumers; empty it instead, so
            // that a queue created again with this name starts empty.
            org.apache.activemq.broker.region.Destination kept = broker.getDestination(destination);
            if (kept instanceof org.apache.activemq.broker.region.Queue)
                ((org.apache.activemq.broker.region.Queue) kept).purge();
        }
        return true;
    }

    /** Tells whether a queue or topic exists. */
    boolean destinationExists(boolean queue, String name)
    {
        return (queue ? queues : topics).contains(name);
    }

    /** Returns the names of the queues or topics that start with a prefix, in order. */
    List<String> destinationNames(boolean queue, String prefix)
    {
        List<String> names = new ArrayList<>();
        for (String name : queue ? queues : topics)
        {
            if (name.startsWith(prefix))
                names.add(name);
        }
        return names;
    }

    /** Returns the number of messages waiting on a queue. */
    long backlog(String queueName) throws Exception
    {
        return broker.getDestination(new ActiveMQQueue(queueName)).getDestinationStatistics().getMessages().getCount();
    }

    //--- Durable subscriptions ---//

    private static String subscriptionKey(String clientId, String name)
    {
        return clientId + '\n' + name;
    }

    /** Records a durable subscription that the broker accepted (a new one replaces the old). */
    void recordSubscription(String clientId, String name, String topic, String selector)
    {
        subscriptions.put(subscriptionKey(clientId, name), new SubscriptionRecord(clientId, name, topic, selector));
    }

    boolean hasSubscription(String clientId, String name)
    {
        return subscriptions.containsKey(subscriptionKey(clientId, name));
    }

    void forgetSubscription(String clientId, String name)
    {
        subscriptions.remove(subscriptionKey(clientId, name));
    }

    /**
     * Lists durable subscriptions, ordered by client ID and name.
     *
     * @param clientId Only this client ID's, or all when null.
     * @param topic Only this topic's, or all when null.
     * @param name Only this name, or all when null.
     */
    List<DurableSubscription> findSubscriptions(String clientId, String topic, String name) throws Exception
    {
        List<SubscriptionRecord> records = new ArrayList<>();
        for (SubscriptionRecord record : subscriptions.values())
        {
            if ((clientId == null || clientId.equals(record.clientId))
                && (topic == null || topic.equals(record.topic))
                && (name == null || name.equals(record.name)))
                records.add(record);
        }
        records.sort(Comparator.comparing((SubscriptionRecord record) -> record.clientId)
            .thenComparing(record -> record.name));
        List<DurableSubscription> found = new ArrayList<>();
        for (SubscriptionRecord record : records)
        {
            found.add(DurableSubscription.getInstance(record.clientId, record.name, record.topic,
                record.selector == null ? null : Selector.fromJMSSelector(record.selector)));
        }
        return found;
    }

    //--- Clean-up ---//

    private static void deleteTree(Path root) throws IOException
    {
        if (!Files.exists(root))
            return;
        try (Stream<Path> paths = Files.walk(root))
        {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.deleteIfExists(path);
        }
    }
}
