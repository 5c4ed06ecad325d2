/*
 * Models a JMS session as a resource held by the service and reached over HTTP through the
 * connection's shared RestContext. Nearly every public operation first checks that neither the
 * session nor its connection is closed, then goes through the private request helper, which closes
 * the response body and returns only the headers. A producer, consumer or browser is first
 * registered with a PUT under a name from nextName, and only then wrapped in a local object that
 * shares the context and destinationMaker. Consumers are kept in a list so that closing the
 * session can stop them. The transaction mode decides whether commit and rollback or recover are
 * allowed.
 */
package oracle.cloud.messaging.client;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

import oracle.cloud.messaging.common.Namespace;
import oracle.cloud.messaging.common.SelectorException;
import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.JMSUtils;
import oracle.cloud.messaging.util.RestMessageHeader;

/**
 * REST-based implementation of <code>OracleCloudSession</code>.  The service knows the session as
 * <code>/sessions/{index}</code> of the connection's messaging context; the producers, consumers and browsers
 * created here get names unique within that context.
 */
public class RestSession implements OracleCloudSession {
    /**
     * Logs the failures that are swallowed rather than thrown: consumer close errors and errors
     * closing a response body.
     */
    private static final Logger logger = Logger.getLogger(RestSession.class.getName());

    /**
     * Stays -1 only with the no-argument constructor; the other constructor sets it, and it then
     * appears in every session path, in X-OC-SESSION headers and in child names.
     */
    private long index = -1;
    private TransactionMode transacted = null;
    /**
     * Null when the session is transacted; getAcknowledgeMode maps null to
     * Session.SESSION_TRANSACTED.
     */
    private AcknowledgementMode ackMode = null;
    private Namespace namespace = null;
    private RestContext context = null;
    private RestConnection connection = null;
    /**
     * Owned by the connection and shared with it; code here locks the list itself before changing
     * it.
     */
    private List<RestSession> sessions = null;
    /**
     * Guarded by its own monitor. The same list is handed to each consumer it creates.
     */
    private List<RestMessageConsumer> consumers = new LinkedList<RestMessageConsumer>();
    /**
     * Counts every child of any kind, never resets and is guarded by nextName's lock on this.
     */
    private long childIndex = 0;
    /**
     * Read and written only while holding this session's monitor.
     */
    private boolean closed = false;
    private MessageListener messageListener = null;

    /**
     * Builds the destinations named in the headers of received messages.  It is not the session itself, because a
     * queue or topic session refuses to create the other domain's destinations, and received messages may name them.
     */
    private RestMessageHeader.DestinationMaker destinationMaker = new RestMessageHeader.DestinationMaker() {
        public Queue createQueue(String queueName) {
            // Named destinations are resolved against the namespace, while the temporary ones
            // below are bound to the messaging context instead.
            return new RestQueue(queueName, namespace);
        }

        public Topic createTopic(String topicName) {
            return new RestTopic(topicName, namespace);
        }

        public TemporaryQueue createTemporaryQueue(String generatedQueueName) {
            return new RestTemporaryQueue(generatedQueueName, context);
        }

        public TemporaryTopic createTemporaryTopic(String generatedTopicName) {
            return new RestTemporaryTopic(generatedTopicName, context);
        }
    };

    /**
     * Leaves every field at its default: index -1, null context and connection.
     */
    RestSession() { }

    /**
     * The session must already exist in the service; acknowledgeMode is null when transacted.
     */
    RestSession(long index, TransactionMode transacted, AcknowledgementMode acknowledgeMode, Namespace namespace,
                RestContext context, RestConnection connection, List<RestSession> sessions)
    {
        // Namespace and acknowledgeMode are not checked, since acknowledgeMode is null for a
        // transacted session.
        if (transacted == null)
            throw new IllegalArgumentException("transacted == null");
        if (context == null)
            throw new IllegalArgumentException("context == null");
        if (connection == null)
            throw new IllegalArgumentException("connection == null");
        if (sessions == null)
            throw new IllegalArgumentException("sessions == null");

        this.index = index;
        this.transacted = transacted;
        this.ackMode = acknowledgeMode;
        this.namespace = namespace;
        this.context = context;
        this.connection = connection;
        this.sessions = sessions;
    }

    //--- Messages ---//

    @Override
    public RestMessage createMessage()
        throws JMSException
    {
        checkOpen();
        return new RestMessage(this);
    }

    @Override
    public RestTextMessage createTextMessage()
        throws JMSException
    {
        // The open check happens in the overload, which gets a null text.
        return createTextMessage(null);
    }

    @Override
    public RestTextMessage createTextMessage(String text)
        throws JMSException
    {
        checkOpen();
        return new RestTextMessage(this, text);
    }

    @Override
    public RestObjectMessage createObjectMessage()
        throws JMSException
    {
        checkOpen();
        // The cast picks the byte[] constructor with no content rather than the Serializable one.
        return new RestObjectMessage(this, (byte[]) null);
    }

    @Override
    public RestObjectMessage createObjectMessage(Serializable object)
        throws JMSException
    {
        checkOpen();
        return new RestObjectMessage(this, object);
    }

    @Override
    public RestBytesMessage createBytesMessage()
        throws JMSException
    {
        checkOpen();
        return new RestBytesMessage(this);
    }

    @Override
    public RestMapMessage createMapMessage()
        throws JMSException
    {
        checkOpen();
        return new RestMapMessage(this);
    }

    @Override
    public RestStreamMessage createStreamMessage()
        throws JMSException
    {
        checkOpen();
        return new RestStreamMessage(this);
    }

    //--- Transactions and acknowledgement ---//

    public boolean getTransacted()
        throws JMSException
    {
        checkOpen();
        return transacted.toBoolean();
    }

    public int getAcknowledgeMode()
        throws JMSException
    {
        checkOpen();
        // For example, a transacted session reports SESSION_TRANSACTED, and a CLIENT_ACKNOWLEDGE
        // session reports whatever code that mode maps to.
        return (ackMode == null) ? Session.SESSION_TRANSACTED : ackMode.toCode();
    }

    public void commit()
        throws JMSException
    {
        checkOpen();
        // Any mode other than TRANSACTED is refused locally, without a request. The action is sent
        // as an X-OC-ACTION header on a POST to the session.
        if (transacted != TransactionMode.TRANSACTED)
            throw new javax.jms.IllegalStateException("Session not transacted");
        request("/sessions/" + index, "POST", "X-OC-ACTION", "commit");
    }

    public void rollback()
        throws JMSException
    {
        checkOpen();
        if (transacted != TransactionMode.TRANSACTED)
            throw new javax.jms.IllegalStateException("Session not transacted");
        request("/sessions/" + index, "POST", "X-OC-ACTION", "rollback");
    }

    public void recover()
        throws JMSException
    {
        checkOpen();
        // The reverse of commit: recover applies only to non-transacted sessions.
        if (transacted == TransactionMode.TRANSACTED)
            throw new javax.jms.IllegalStateException("Session transacted");
        request("/sessions/" + index, "POST", "X-OC-ACTION", "recover");
    }

    /**
     * Acknowledges every message the session has delivered so far, for <code>Message.acknowledge()</code>; only a
     * CLIENT_ACKNOWLEDGE session sends the request, as the other modes acknowledge by themselves.
     */
    void acknowledge()
        throws JMSException
    {
        checkOpen();
        // In any other mode the call returns without contacting the service.
        if (ackMode == AcknowledgementMode.CLIENT_ACKNOWLEDGE)
            request("/sessions/" + index, "POST", "X-OC-ACTION", "acknowledge");
    }

    //--- Life cycle ---//

    /**
     * Deletes the session in the service, which drops its producers, consumers and browsers there, after stopping
     * the consumers here.
     */
    public void close()
        throws JMSException
    {
        // The test and the set happen under one lock, so only one caller proceeds. isClosed is
        // also true when the connection is closed, so in that case no DELETE is sent.
        synchronized (this) {
            if (isClosed())
                return;
            closed = true;
        }
        // Locks the list because the connection shares it.
        synchronized (sessions) {
            sessions.remove(this);
        }
        // Consumers stop locally before the DELETE. If the DELETE fails, the session has still
        // been marked closed and removed from the list.
        closeConsumers();
        request("/sessions/" + index, "DELETE");
    }

    /**
     * Closes on the client side only, for a closing connection: marks closed and closes each consumer locally.
     */
    void localClose()
    {
        // Unlike close, this neither removes the session from the sessions list nor sends any
        // request.
        synchronized (this) {
            closed = true;
        }
        closeConsumers();
    }

    private void closeConsumers()
    {
        // Consumers remove themselves from the list as they close, so a copy is walked.
        List<RestMessageConsumer> open;
        // The copy is made under the lock, and the consumers are closed outside it. Each consumer
        // can then take the list's lock to remove itself while the loop runs.
        synchronized (consumers) {
            open = new ArrayList<RestMessageConsumer>(consumers);
        }
        for (RestMessageConsumer consumer : open) {
            // A RuntimeException from one consumer is logged, and the remaining consumers are
            // still closed.
            try {
                consumer.localClose();
            }
            catch (RuntimeException rtexc) {
                logger.log(Level.SEVERE, "Exception on client-side consumer close", rtexc);
            }
        }
    }

    boolean isClosed()
    {
        // The session's own flag is checked first, then the connection's state, so the session
        // counts as closed once its connection is.
        synchronized (this) {
            if (closed)
                return true;
        }
        return connection.isClosed();
    }

    private void checkOpen()
        throws JMSException
    {
        if (isClosed())
            throw new javax.jms.IllegalStateException("Session closed");
    }

    /**
     * Synchronized on this, the same monitor that guards closed.
     */
    public synchronized MessageListener getMessageListener()
        throws JMSException
    {
        checkOpen();
        return messageListener;
    }

    public synchronized void setMessageListener(MessageListener listener)
        throws JMSException
    {
        checkOpen();
        this.messageListener = listener;
    }

    /**
     * Delivers the messages that a ConnectionConsumer loaded into the session; since connection consumers are not
     * supported, none are ever loaded and there is nothing to deliver.
     */
    public void run()
    {
    }

    //--- Producers ---//

    public RestMessageProducer createProducer(Destination destination)
        throws JMSException
    {
        // A null destination is allowed and yields a producer with no destination. The PUT then
        // carries a null X-OC-DESTINATION value.
        checkOpen();
        RestDestination dest = null;
        if (destination != null)
            dest = restDestination(destination);
        // The name is taken before the PUT, so a failed request still uses up a child number.
        String name = nextName("p");
        request("/producers/" + name, "PUT",
                "X-OC-SESSION", String.valueOf(index),
                "X-OC-DESTINATION", (dest == null) ? null : JMSUtils.getPath(dest));
        // The local producer exists only after the service has accepted the PUT.
        return new RestMessageProducer(name, dest, this, context, destinationMaker);
    }

    public RestMessageProducer createSender(Queue queue)
        throws JMSException
    {
        return createProducer(queue);
    }

    public RestMessageProducer createPublisher(Topic topic)
        throws JMSException
    {
        return createProducer(topic);
    }

    //--- Consumers ---//

    public RestMessageConsumer createConsumer(Destination destination)
        throws JMSException
    {
        return createConsumer(destination, null, false);
    }

    public RestMessageConsumer createConsumer(Destination destination, String messageSelector)
        throws JMSException
    {
        return createConsumer(destination, messageSelector, false);
    }

    public RestMessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
        throws JMSException
    {
        return createConsumer(destination, messageSelector, noLocal, null);
    }

    public QueueReceiver createReceiver(Queue queue)
        throws JMSException
    {
        return createConsumer(queue, null, false);
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector)
        throws JMSException
    {
        return createConsumer(queue, messageSelector, false);
    }

    public TopicSubscriber createSubscriber(Topic topic)
        throws JMSException
    {
        return createSubscriber(topic, null, false);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
        throws JMSException
    {
        // Checked here so that a queue passed to a topic method is rejected with
        // InvalidDestinationException rather than a ClassCastException on the result.
        if (!(topic instanceof RestTopic))
            throw new InvalidDestinationException("Not a topic of this service");
        // The cast holds because a RestTopic with no subscription name always yields a
        // RestTopicSubscriber in the common path.
        return (RestTopicSubscriber) createConsumer(topic, messageSelector, noLocal, null);
    }

    public RestDurableTopicSubscriber createDurableSubscriber(Topic topic, String name)
        throws JMSException
    {
        return createDurableSubscriber(topic, name, null, false);
    }

    public RestDurableTopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
                                                              boolean noLocal)
        throws JMSException
    {
        if (!(topic instanceof RestTopic))
            throw new InvalidDestinationException("Not a topic of this service");
        // A null name has to be rejected here. Otherwise the common path would treat the request
        // as non-durable and the cast would fail.
        if (name == null || name.length() == 0)
            throw new JMSException("Durable subscription with no name");
        return (RestDurableTopicSubscriber) createConsumer(topic, messageSelector, noLocal, name);
    }

    /**
     * Common path of every consumer: a subscriber for a topic (durable when subscriptionName is given), a plain
     * consumer for a queue.
     */
    private RestMessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal,
                                               String subscriptionName)
        throws JMSException
    {
        checkOpen();
        // Rejects null and any destination of another provider.
        RestDestination dest = restDestination(destination);
        String destinationString = JMSUtils.getPath(dest);
        Selector selector = selector(messageSelector);
        // No-local applies only to topics. For a queue, localMode stays null and is turned into a
        // header value by localModeToStringValue.
        LocalMode localMode = (dest instanceof RestTopic) ? LocalMode.fromNoLocal(noLocal) : null;
        // The name is taken only after the destination and selector have passed validation.
        String name = nextName("c");

        // The list alternates header names and values. addSelectorHeader adds a pair only when
        // there is a selector.
        List<String> headerArgs = new ArrayList<String>();
        headerArgs.add("X-OC-SESSION");
        headerArgs.add(String.valueOf(index));
        headerArgs.add("X-OC-DESTINATION");
        headerArgs.add(destinationString);
        addSelectorHeader(headerArgs, selector);
        headerArgs.add("X-OC-LOCAL-MODE");
        headerArgs.add(JMSUtils.localModeToStringValue(localMode));
        headerArgs.add("X-OC-SUBSCRIPTION-NAME");
        // Null for non-durable consumers.
        headerArgs.add(subscriptionName);
        request("/consumers/" + name, "PUT", headerArgs.toArray(new String[0]));

        RestMessageConsumer consumer;
        // The subscription name wins first, then the destination type. For example, a topic with
        // name "sub" gives a durable subscriber, a topic without a name gives a plain subscriber,
        // and a queue gives a plain consumer.
        if (subscriptionName != null)
            consumer = new RestDurableTopicSubscriber(name, destinationString, this, selector, localMode,
                                                      (RestTopic) dest, subscriptionName, context, destinationMaker,
                                                      consumers);
        else if (dest instanceof RestTopic)
            consumer = new RestTopicSubscriber(name, destinationString, this, selector, localMode, (RestTopic) dest,
                                               context, destinationMaker, consumers);
        else
            consumer = new RestMessageConsumer(name, destinationString, this, selector, dest, context,
                                               destinationMaker, consumers);
        // Registered only after the PUT and construction have succeeded, so a failed create leaves
        // nothing to close.
        synchronized (consumers) {
            consumers.add(consumer);
        }
        return consumer;
    }

    public void unsubscribe(String name)
        throws JMSException
    {
        checkOpen();
        // Only null is refused here; an empty name is sent as the path "/subscriptions/".
        if (name == null)
            throw new JMSException("Durable subscription with no name");
        try {
            // Encoding keeps the name within one path segment. URLEncoder uses form encoding, so
            // "a b/c" becomes "a+b%2Fc".
            request("/subscriptions/" + URLEncoder.encode(name, "UTF-8"), "DELETE");
        }
        catch (UnsupportedEncodingException ueexc) {
            // Wraps the encoding failure with its cause so the original error is kept.
            JMSException jmsexc = new JMSException("Encoding subscription name '" + name + "' with UTF-8 failed");
            jmsexc.initCause(ueexc);
            throw jmsexc;
        }
    }

    //--- Browsers ---//

    public RestQueueBrowser createBrowser(Queue queue)
        throws JMSException
    {
        return createBrowser(queue, null);
    }

    public RestQueueBrowser createBrowser(Queue queue, String messageSelector)
        throws JMSException
    {
        checkOpen();
        // Accepts only this provider's queues, so the cast below holds.
        if (!(queue instanceof RestQueue))
            throw new InvalidDestinationException("Not a queue of this service");
        Selector selector = selector(messageSelector);
        String name = nextName("b");

        List<String> headerArgs = new ArrayList<String>();
        headerArgs.add("X-OC-SESSION");
        headerArgs.add(String.valueOf(index));
        headerArgs.add("X-OC-DESTINATION");
        headerArgs.add(JMSUtils.getPath((RestQueue) queue));
        addSelectorHeader(headerArgs, selector);
        request("/queueBrowsers/" + name, "PUT", headerArgs.toArray(new String[0]));
        // Browsers are not added to the consumers list, so closing the session does not close them
        // locally.
        return new RestQueueBrowser(name, (RestQueue) queue, selector, this, context, destinationMaker);
    }

    //--- Destinations ---//

    public Queue createQueue(String queueName)
        throws JMSException
    {
        checkOpen();
        // Builds a local object only; no request checks that the queue exists.
        return new RestQueue(queueName, namespace);
    }

    public Topic createTopic(String topicName)
        throws JMSException
    {
        checkOpen();
        return new RestTopic(topicName, namespace);
    }

    public TemporaryQueue createTemporaryQueue()
        throws JMSException
    {
        checkOpen();
        String path = temporaryDestinationPath("/temporaryQueues");
        // The returned path is cut back to the generated name. For example, "/temporaryQueues/abc"
        // becomes "abc".
        return destinationMaker.createTemporaryQueue(path.substring("/temporaryQueues/".length()));
    }

    public TemporaryTopic createTemporaryTopic()
        throws JMSException
    {
        checkOpen();
        String path = temporaryDestinationPath("/temporaryTopics");
        return destinationMaker.createTemporaryTopic(path.substring("/temporaryTopics/".length()));
    }

    /**
     * Asks the service for a temporary destination, which it names; returns its path, such as
     * <code>/temporaryQueues/{name}</code>.
     */
    private String temporaryDestinationPath(String collection)
        throws JMSException
    {
        // A POST to the collection with the session index; the service picks the name and returns
        // it as a header.
        Map<String, List<String>> headers = request(collection, "POST", "X-OC-SESSION", String.valueOf(index));
        String path = HttpUtils.firstHeader(headers, "X-OC-DESTINATION");
        // Requiring the collection plus "/" makes the caller's substring safe. It also rejects a
        // path from the other collection; for example, a reply of "/temporaryQueues/x" to a
        // "/temporaryTopics" request fails.
        if (path == null || !path.startsWith(collection + "/"))
            throw new JMSException("Bad X-OC-DESTINATION for a temporary destination: '" + path + "'");
        return path;
    }

    //--- Helpers ---//

    /**
     * Returns a name for a producer ("p"), consumer ("c") or browser ("b"), unique within the messaging context
     * since session indexes are.
     */
    private synchronized String nextName(String kind)
    {
        // The counter is shared by all kinds. In session 3, a producer, then a consumer, then a
        // browser are named "s3p0", "s3c1" and "s3b2". Synchronizing keeps two concurrent creates
        // from getting the same number.
        return "s" + index + kind + (childIndex++);
    }

    private static RestDestination restDestination(Destination destination)
        throws JMSException
    {
        // instanceof is false for null, so a null destination also fails here.
        if (!(destination instanceof RestDestination))
            throw new InvalidDestinationException("Not a destination of this service");
        return (RestDestination) destination;
    }

    /**
     * A null or empty selector means none.
     */
    private static Selector selector(String messageSelector)
        throws JMSException
    {
        // An empty string is treated like null.
        if (messageSelector == null || messageSelector.length() == 0)
            return null;
        try {
            return Selector.fromJMSSelector(messageSelector);
        }
        catch (SelectorException sexc) {
            // A parse error becomes the JMS InvalidSelectorException, keeping the service's
            // message and cause.
            InvalidSelectorException isexc = new InvalidSelectorException(sexc.getMessage());
            isexc.initCause(sexc);
            throw isexc;
        }
    }

    /**
     * A selector goes as it is when it is a legal header value, and escaped otherwise.
     */
    private static void addSelectorHeader(List<String> headerArgs, Selector selector)
        throws JMSException
    {
        if (selector == null)
            return;
        String s = selector.toSelectorString();
        // The selector is sent as text in the normal header only when HttpUtils allows it as a
        // header value.
        if (HttpUtils.isLegalHeaderValue(s)) {
            headerArgs.add("X-OC-SELECTOR");
            headerArgs.add(s);
            return;
        }
        try {
            // The escaped form goes under a different header name so the service can tell the two
            // encodings apart.
            headerArgs.add("X-OC-ESELECTOR");
            headerArgs.add(HttpUtils.reversiblyEscapedHeaderValue(s));
        }
        catch (Exception exc) {
            // Any failure while escaping is converted into a JMSException by RestUtils.
            RestUtils.throwJMSException(exc);
        }
    }

    /**
     * Sends a request of this session and returns the response headers.
     */
    private Map<String, List<String>> request(String path, String method, String... keyValuePairs)
        throws JMSException
    {
        InputStream content = null;
        try {
            // The body is fetched so it can be closed in the finally block; its content is not
            // read, and only the headers are returned.
            HttpResponse resp = context.request(path, method, keyValuePairs);
            content = resp.getContent();
            return resp.getHeaders();
        }
        catch (Exception exc) {
            // The throw on the next line exists because the compiler needs the catch block to
            // return or throw; it runs only if throwJMSException returns normally.
            RestUtils.throwJMSException(exc);
            throw new RuntimeException("Null exception in catch");
        }
        finally {
            if (content != null) {
                try {
                    // A failure while closing is logged at FINER and swallowed, so it cannot
                    // replace the result or the exception already thrown.
                    content.close();
                }
                catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            }
        }
    }
}
