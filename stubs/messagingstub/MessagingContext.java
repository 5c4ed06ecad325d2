/*
 * Stand-in of the messaging service, for running and testing the library on this machine.
 * It is not part of the library.
 */
package messagingstub;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

/**
 * One messaging context (one cookie SID): the broker connection of the client's connection 0,
 * and the broker sessions, producers, consumers and browsers named by the client, plus the
 * receives in progress. Names of producers, consumers and browsers are unique per context.
 *
 * <p>Locking: the maps and flags are guarded by this object; broker calls that may block
 * (receive, close) run without it.
 */
final class MessagingContext
{
    /** Longest single broker receive, in milliseconds; a cancel is seen within this time. */
    private static final long RECEIVE_SLICE = 100;

    /** Default inactive interval in seconds. */
    private static final int DEFAULT_MAX_INACTIVE_INTERVAL = 300;

    static final class SessionState
    {
        final Session session;

        /** Last message a receive delivered, which acknowledge acknowledges (with the rest). */
        volatile Message lastDelivered;

        SessionState(Session session)
        {
            this.session = session;
        }
    }

    static final class ProducerState
    {
        final SessionState session;
        final MessageProducer producer;
        final String destinationPath;
        volatile boolean messageIdsEnabled = true;

        ProducerState(SessionState session, MessageProducer producer, String destinationPath)
        {
            this.session = session;
            this.producer = producer;
            this.destinationPath = destinationPath;
        }
    }

    private static final class ConsumerState
    {
        final SessionState session;
        final MessageConsumer consumer;
        final String subscriptionName;
        boolean closed;

        ConsumerState(SessionState session, MessageConsumer consumer, String subscriptionName)
        {
            this.session = session;
            this.consumer = consumer;
            this.subscriptionName = subscriptionName;
        }
    }

    private static final class BrowserState
    {
        final SessionState session;
        final QueueBrowser browser;
        /** Session on the service's browse connection, or null for a temporary queue. */
        final Session ownSession;
        Enumeration<?> messages;

        BrowserState(SessionState session, QueueBrowser browser, Session ownSession)
        {
            this.session = session;
            this.browser = browser;
            this.ownSession = ownSession;
        }

        void close()
        {
            try
            {
                browser.close();
                if (ownSession != null)
                    ownSession.close();
            }
            catch (JMSException exc)
            {
                // The broker side is gone already.
            }
        }
    }

    /** A receive in progress. */
    private static final class Poll
    {
        final String receiveId;
        final ConsumerState consumer;
        boolean cancelled;

        Poll(String receiveId, ConsumerState consumer)
        {
            this.receiveId = receiveId;
            this.consumer = consumer;
        }
    }

    private final String id;
    private final MessagingServiceStub service;
    /** Serializes start and stop of the broker connection. */
    private final Object startStopLock = new Object();

    private Connection connection;
    private boolean started;
    private boolean ended;
    private int receivesInProgress;
    private int requestsInProgress;
    private long lastActivity = System.currentTimeMillis();
    private int maxInactiveInterval = DEFAULT_MAX_INACTIVE_INTERVAL;
    private final Map<String, SessionState> sessions = new HashMap<>();
    private final Map<String, ProducerState> producers = new HashMap<>();
    private final Map<String, ConsumerState> consumers = new HashMap<>();
    private final Map<String, BrowserState> browsers = new HashMap<>();
    private final Set<Poll> polls = new HashSet<>();
    /** Receive ids cancelled while no receive with that id was in progress. */
    private final Set<String> earlyCancels = new HashSet<>();

    MessagingContext(String id, MessagingServiceStub service)
    {
        this.id = id;
        this.service = service;
    }

    String getId()
    {
        return id;
    }

    //--- Life cycle ---//

    /**
     * Counts a request in. Returns false if the context has ended, so the request must get a
     * new context.
     */
    synchronized boolean begin()
    {
        if (ended)
            return false;
        requestsInProgress++;
        return true;
    }

    /** Counts a request out; idleness counts from here. */
    synchronized void finish()
    {
        requestsInProgress--;
        lastActivity = System.currentTimeMillis();
    }

    synchronized int getMaxInactiveInterval()
    {
        return maxInactiveInterval;
    }

    synchronized void setMaxInactiveInterval(int seconds)
    {
        maxInactiveInterval = seconds;
    }

    /**
     * Marks the context ended if no request is in progress and it has been idle longer than
     * its interval.
     *
     * @return true if it is now ended (the caller then calls {@link #end()}).
     */
    synchronized boolean expireIfIdle(long now)
    {
        if (ended || requestsInProgress > 0 || now - lastActivity <= maxInactiveInterval * 1000L)
            return false;
        ended = true;
        return true;
    }

    /** Marks the context ended; no request can enter it any more. */
    synchronized void markEnded()
    {
        ended = true;
        notifyAll();
    }

    /** Closes everything of an ended context. */
    void end()
    {
        markEnded();
        closeConnection();
    }

    //--- Connection 0 ---//

    private Connection requireConnection() throws StubError
    {
        if (connection == null)
            throw StubError.closedObject();
        return connection;
    }

    /** PUT /connections/0. */
    synchronized void createConnection(String clientId) throws JMSException, StubError
    {
        if (connection != null)
            throw StubError.illegalState("Connection 0 already exists");
        connection = service.newBrokerConnection(clientId);
        started = false;
    }

    /** POST /connections/0 with X-OC-CLIENT-ID. */
    synchronized void setClientId(String clientId) throws JMSException, StubError
    {
        Connection current = requireConnection();
        try
        {
            current.setClientID(clientId);
        }
        catch (InvalidClientIDException exc)
        {
            // The broker connection has announced itself with the refused ID and cannot be
            // used any more; a fresh one keeps connection 0 usable, as the client expects.
            MessagingServiceStub.closeQuietly(current);
            connection = service.newBrokerConnection(null);
            started = false;
            throw exc;
        }
    }

    /** POST /connections/0 with X-OC-ACTION: start. */
    void startConnection() throws JMSException, StubError
    {
        synchronized (startStopLock)
        {
            Connection current;
            synchronized (this)
            {
                current = requireConnection();
            }
            current.start();
            synchronized (this)
            {
                if (connection == current)
                    started = true;
                notifyAll();
            }
        }
    }

    /**
     * POST /connections/0 with X-OC-ACTION: stop. Waits for the broker receives in progress
     * (at most one slice) so that none is inside the broker when its connection stops: a
     * pulling receive on a stopped broker connection would never return.
     */
    void stopConnection() throws JMSException, StubError, InterruptedException
    {
        synchronized (startStopLock)
        {
            Connection current;
            synchronized (this)
            {
                current = requireConnection();
                started = false;
                while (receivesInProgress > 0)
                    wait();
            }
            current.stop();
        }
    }

    /**
     * DELETE /connections/0 (and the end of the context): closes the broker connection and
     * drops every session, producer, consumer, browser and temporary destination; pending
     * receives answer with no message.
     */
    void closeConnection()
    {
        Connection current;
        List<BrowserState> closedBrowsers;
        synchronized (this)
        {
            current = connection;
            connection = null;
            started = false;
            for (ConsumerState consumer : consumers.values())
                consumer.closed = true;
            for (Poll poll : polls)
                poll.cancelled = true;
            closedBrowsers = new ArrayList<>(browsers.values());
            consumers.clear();
            producers.clear();
            browsers.clear();
            sessions.clear();
            notifyAll();
        }
        service.forgetTemporaries(this);
        for (BrowserState browser : closedBrowsers)
            browser.close();
        if (current != null)
            MessagingServiceStub.closeQuietly(current);
    }

    //--- Sessions ---//

    private SessionState session(String name) throws StubError
    {
        if (name == null)
            throw StubError.badRequest("No X-OC-SESSION");
        SessionState session = sessions.get(name);
        if (session == null)
            throw StubError.closedObject();
        return session;
    }

    /** PUT /sessions/{n}. */
    synchronized void createSession(String name, boolean transacted, String ackMode) throws JMSException, StubError
    {
        int mode;
        if (transacted)
            mode = Session.SESSION_TRANSACTED;
        else if (ackMode == null || "auto".equals(ackMode))
            mode = Session.AUTO_ACKNOWLEDGE;
        else if ("client".equals(ackMode))
            mode = Session.CLIENT_ACKNOWLEDGE;
        else if ("dups_ok".equals(ackMode))
            mode = Session.DUPS_OK_ACKNOWLEDGE;
        else
            throw StubError.badRequest("Unknown X-OC-ACK-MODE '" + ackMode + "'");
        Connection current = requireConnection();
        if (sessions.containsKey(name))
            throw StubError.illegalState("Session " + name + " already exists");
        sessions.put(name, new SessionState(current.createSession(transacted, mode)));
    }

    /** POST /sessions/{n} with X-OC-ACTION commit, rollback, recover or acknowledge. */
    void sessionAction(String name, String action) throws JMSException, StubError
    {
        SessionState session;
        synchronized (this)
        {
            session = session(name);
        }
        if ("commit".equals(action))
            session.session.commit();
        else if ("rollback".equals(action))
            session.session.rollback();
        else if ("recover".equals(action))
            session.session.recover();
        else if ("acknowledge".equals(action))
        {
            // A broker acknowledge acknowledges every message the session has delivered.
            Message last = session.lastDelivered;
            if (last != null)
                last.acknowledge();
        }
        else
            throw StubError.badRequest("Unknown X-OC-ACTION '" + action + "'");
    }

    /** DELETE /sessions/{n}: the session's producers, consumers and browsers go with it. */
    void closeSession(String name) throws JMSException, StubError
    {
        SessionState session;
        List<BrowserState> closedBrowsers = new ArrayList<>();
        synchronized (this)
        {
            session = sessions.remove(name);
            if (session == null)
                throw StubError.closedObject();
            producers.values().removeIf(producer -> producer.session == session);
            for (Iterator<ConsumerState> it = consumers.values().iterator(); it.hasNext();)
            {
                ConsumerState consumer = it.next();
                if (consumer.session == session)
                {
                    consumer.closed = true;
                    it.remove();
                }
            }
            for (Iterator<BrowserState> it = browsers.values().iterator(); it.hasNext();)
            {
                BrowserState browser = it.next();
                if (browser.session == session)
                {
                    closedBrowsers.add(browser);
                    it.remove();
                }
            }
            notifyAll();
        }
        for (BrowserState browser : closedBrowsers)
            browser.close();
        session.session.close();
    }

    //--- Producers ---//

    /** PUT /producers/{p}; the destination path is null for a producer without a default. */
    void createProducer(String name, String sessionName, String destinationPath) throws JMSException, StubError
    {
        Destination destination = destinationPath == null ? null : service.resolve(destinationPath);
        synchronized (this)
        {
            SessionState session = session(sessionName);
            if (producers.containsKey(name))
                throw StubError.illegalState("Producer " + name + " already exists");
            producers.put(name, new ProducerState(session, session.session.createProducer(destination), destinationPath));
        }
    }

    synchronized ProducerState producer(String name) throws StubError
    {
        ProducerState producer = producers.get(name);
        if (producer == null)
            throw StubError.closedObject();
        return producer;
    }

    /** DELETE /producers/{p}. */
    void closeProducer(String name) throws JMSException, StubError
    {
        ProducerState producer;
        synchronized (this)
        {
            producer = producers.remove(name);
        }
        if (producer == null)
            throw StubError.closedObject();
        producer.producer.close();
    }

    //--- Consumers and receives ---//

    /**
     * PUT /consumers/{c}: a queue receiver, topic subscriber or durable subscriber (when a
     * subscription name is given; its owner is the connection's client ID).
     */
    void createConsumer(String name, String sessionName, String destinationPath, String selector,
        boolean noLocal, String subscriptionName) throws JMSException, StubError
    {
        Destination destination = service.resolve(destinationPath);
        synchronized (this)
        {
            SessionState session = session(sessionName);
            if (consumers.containsKey(name))
                throw StubError.illegalState("Consumer " + name + " already exists");
            MessageConsumer consumer;
            if (subscriptionName != null)
            {
                if (!(destination instanceof Topic))
                    throw new StubError(400, "javax.jms.InvalidDestinationException",
                        "A durable subscription needs a topic");
                consumer = session.session.createDurableSubscriber((Topic) destination, subscriptionName, selector, noLocal);
                service.recordSubscription(connection.getClientID(), subscriptionName,
                    destinationPath.substring(destinationPath.lastIndexOf('/') + 1), selector);
            }
            else if (destination instanceof Topic)
                consumer = session.session.createConsumer(destination, selector, noLocal);
            else
                consumer = session.session.createConsumer(destination, selector);
            consumers.put(name, new ConsumerState(session, consumer, subscriptionName));
        }
    }

    /** DELETE /consumers/{c}: a receive in progress on it answers with no message. */
    void closeConsumer(String name) throws JMSException, StubError
    {
        ConsumerState consumer;
        synchronized (this)
        {
            consumer = consumers.remove(name);
            if (consumer == null)
                throw StubError.closedObject();
            consumer.closed = true;
            notifyAll();
        }
        consumer.consumer.close();
    }

    /**
     * POST /consumers/{c}/messages: waits up to the timeout for a message. Returns null at the
     * timeout, when the receive is cancelled (DELETE /receives/{id}), and when the consumer,
     * its session, the connection or the context closes. While the connection is stopped no
     * message is delivered.
     *
     * @param receiveId The X-OC-RECEIVE-ID, or null.
     */
    Message receive(String name, long timeout, String receiveId) throws JMSException, StubError, InterruptedException
    {
        ConsumerState consumer;
        Poll poll;
        synchronized (this)
        {
            consumer = consumers.get(name);
            if (consumer == null)
                throw StubError.closedObject();
            if (receiveId != null && earlyCancels.remove(receiveId))
                return null;
            poll = new Poll(receiveId, consumer);
            polls.add(poll);
        }
        try
        {
            long deadline = System.currentTimeMillis() + timeout;
            while (true)
            {
                long left;
                synchronized (this)
                {
                    while (true)
                    {
                        if (poll.cancelled || consumer.closed || ended)
                            return null;
                        left = deadline - System.currentTimeMillis();
                        if (left <= 0)
                            return null;
                        if (started)
                            break;
                        wait(left);
                    }
                    receivesInProgress++;
                }
                Message message;
                try
                {
                    message = consumer.consumer.receive(Math.min(left, RECEIVE_SLICE));
                }
                catch (JMSException exc)
                {
                    synchronized (this)
                    {
                        // A consumer closed under the receive ends it with no message.
                        if (consumer.closed || ended)
                            return null;
                    }
                    throw exc;
                }
                finally
                {
                    synchronized (this)
                    {
                        receivesInProgress--;
                        notifyAll();
                    }
                }
                if (message != null)
                {
                    consumer.session.lastDelivered = message;
                    return message;
                }
            }
        }
        finally
        {
            synchronized (this)
            {
                polls.remove(poll);
            }
        }
    }

    /**
     * DELETE /receives/{id}: ends the receives in progress with this id, or, if there is none,
     * the next one that comes with it.
     */
    synchronized void cancelReceive(String receiveId)
    {
        boolean found = false;
        for (Poll poll : polls)
        {
            if (receiveId.equals(poll.receiveId))
            {
                poll.cancelled = true;
                found = true;
            }
        }
        if (!found)
            earlyCancels.add(receiveId);
        notifyAll();
    }

    /**
     * DELETE /subscriptions/{name}: removes the context client ID's durable subscription.
     */
    void unsubscribe(String name) throws JMSException, StubError
    {
        Connection current;
        String clientId;
        synchronized (this)
        {
            current = requireConnection();
            clientId = current.getClientID();
            for (ConsumerState consumer : consumers.values())
            {
                if (name.equals(consumer.subscriptionName))
                    throw StubError.illegalState("Durable subscription '" + name + "' has an open consumer");
            }
        }
        if (!service.hasSubscription(clientId, name))
            throw StubError.invalidDestination("No durable subscription '" + name + "' for client ID '" + clientId + "'");
        Session session = current.createSession(false, Session.AUTO_ACKNOWLEDGE);
        try
        {
            session.unsubscribe(name);
        }
        finally
        {
            session.close();
        }
        service.forgetSubscription(clientId, name);
    }

    //--- Browsers ---//

    /** PUT /queueBrowsers/{b}. */
    void createBrowser(String name, String sessionName, String destinationPath, String selector) throws JMSException, StubError
    {
        Destination destination = service.resolve(destinationPath);
        if (!(destination instanceof Queue))
            throw new StubError(400, "javax.jms.InvalidDestinationException", "A browser needs a queue");
        synchronized (this)
        {
            SessionState session = session(sessionName);
            if (browsers.containsKey(name))
                throw StubError.illegalState("Browser " + name + " already exists");
            Session ownSession = null;
            QueueBrowser browser;
            if (destination instanceof TemporaryQueue)
            {
                // Only the connection that made a temporary queue may read it.
                browser = session.session.createBrowser((Queue) destination, selector);
            }
            else
            {
                ownSession = service.newBrowseSession();
                try
                {
                    browser = ownSession.createBrowser((Queue) destination, selector);
                }
                catch (JMSException exc)
                {
                    ownSession.close();
                    throw exc;
                }
            }
            browsers.put(name, new BrowserState(session, browser, ownSession));
        }
    }

    /** POST /queueBrowsers/{b}: the next message, or null at the end. */
    Message browse(String name) throws JMSException, StubError
    {
        BrowserState browser;
        synchronized (this)
        {
            browser = browsers.get(name);
        }
        if (browser == null)
            throw StubError.closedObject();
        synchronized (browser)
        {
            if (browser.messages == null)
                browser.messages = browser.browser.getEnumeration();
            return browser.messages.hasMoreElements() ? (Message) browser.messages.nextElement() : null;
        }
    }

    /** DELETE /queueBrowsers/{b}. */
    void closeBrowser(String name) throws StubError
    {
        BrowserState browser;
        synchronized (this)
        {
            browser = browsers.remove(name);
        }
        if (browser == null)
            throw StubError.closedObject();
        browser.close();
    }

    //--- Temporary destinations ---//

    /** POST /temporaryQueues or /temporaryTopics: returns the path of the new destination. */
    synchronized String createTemporary(boolean queue, String sessionName) throws JMSException, StubError
    {
        SessionState session = session(sessionName);
        Destination destination = queue ? session.session.createTemporaryQueue() : session.session.createTemporaryTopic();
        return service.registerTemporary(destination, this);
    }

    /** DELETE /temporaryQueues/{name} or /temporaryTopics/{name}. */
    void deleteTemporary(boolean queue, String name) throws JMSException, StubError
    {
        MessagingServiceStub.TemporaryDestination temporary = service.temporary(name);
        if (temporary == null || (temporary.destination instanceof TemporaryQueue) != queue)
            throw StubError.invalidDestination("Temporary " + (queue ? "queue" : "topic") + " '" + name + "' does not exist");
        if (queue)
            ((TemporaryQueue) temporary.destination).delete();
        else
            ((TemporaryTopic) temporary.destination).delete();
        service.forgetTemporary(name);
    }
}
