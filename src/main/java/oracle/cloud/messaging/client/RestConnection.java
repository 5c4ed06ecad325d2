/*
 * Implements a JMS connection on top of HTTP requests sent through one shared RestContext, using
 * the paths /connections/0, /sessions/<index> and /maxInactiveInterval with X-OC-* headers.
 * Session creation reserves an increasing index under the connection lock, asks the server to
 * create that session, builds a RestSession, RestQueueSession or RestTopicSession, and registers
 * it in a list that is also handed to the session. The client ID can be set only until a session
 * is created or start or stop succeeds. close marks the connection closed, stops the context,
 * sends the shutdown requests, then closes each registered session client-side and rethrows the
 * last failure seen. setTimeoutInSeconds keeps the value the server reports back and pushes it to
 * the context.
 */
package oracle.cloud.messaging.client;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import oracle.cloud.messaging.common.Namespace;
import oracle.cloud.messaging.util.HttpException;
import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.JMSUtils;

public class RestConnection implements OracleCloudConnection {
    // Logger:
    private static final Logger logger = Logger.getLogger(RestConnection.class.getName());

    private RestConnectionMetaData metadata = null;
    private RestContext context = null;
    /**
     * Next index used in the /sessions/<index> path. It is post-incremented under the connection
     * lock, and a negative value means it wrapped past Long.MAX_VALUE, after which no more
     * sessions can be created.
     */
    private long sessionIndex = 0;
    private String clientId = null;
    /**
     * Cleared once the first session is created or start or stop succeeds. After that, setClientID
     * rejects every call.
     */
    private boolean clientIdSettable = true;
    /**
     * Guarded by the connection lock and never reset to false, so every operation that checks
     * isClosed fails permanently once any close path runs.
     */
    private boolean closed = false;
    private Namespace namespace = null;
    /**
     * Passed to every session constructor as well as kept here. All access synchronizes on the
     * list itself rather than on the connection, and both close paths drain it to empty.
     */
    private LinkedList<RestSession> sessions = new LinkedList<RestSession>();
    private ExceptionListener listener = null;
    /**
     * Defaults to 300 seconds. setTimeoutInSeconds replaces it only with a positive value taken
     * from the server's response.
     */
    private int timeout = 300;
    private String messagingContextId = null;

    private String serverVersion = null;

    RestConnection() { }

    /**
     * Fails fast on a null context, namespace or metadata, because later methods dereference them
     * without checks. clientId, messagingContextId and serverVersion may be null and are returned
     * as stored.
     */
    RestConnection(String clientId, Namespace namespace, RestContext context, RestConnectionMetaData metadata, String messagingContextId, String serverVersion)
    {
        if (context == null)
            throw new IllegalArgumentException("REST context == null");
        if (namespace == null)
            throw new IllegalArgumentException("namespace == null");
        if (metadata == null)
            throw new IllegalArgumentException("metadata == null");

        this.namespace = namespace;
        this.context = context;
        this.metadata = metadata;
        this.clientId = clientId;
        this.messagingContextId = messagingContextId;

        this.serverVersion = serverVersion;
    }

    /**
     * Converts the JMS-style boolean and int arguments into the enum pair that the main
     * createSession overload requires.
     */
    private static class SessionParameters {
        public TransactionMode transMode = null;
        public AcknowledgementMode ackMode = null;

        public static SessionParameters getInstance(boolean transacted, int acknowledgeMode)
            throws JMSException
        {
            AcknowledgementMode ackMode = null;
            // For a transacted session ackMode stays null and the int argument is ignored
            // entirely.
            if (!transacted) {
                try {
                    ackMode = AcknowledgementMode.fromCode(acknowledgeMode);
                }
                catch (IllegalArgumentException iaexc) {
                    throw new JMSException("Bad acknowledgeMode: " + acknowledgeMode);
                }
                // fromCode can reject a code either by throwing or by returning null. Both
                // outcomes become a JMSException, so callers see a single failure type.
                if (ackMode == null)
                    throw new JMSException("Non-transacted session with illegal acknowledgeMode (" + acknowledgeMode + ")");
            }

            return new SessionParameters(TransactionMode.fromBoolean(transacted), ackMode);
        }
    
        private SessionParameters(TransactionMode transMode, AcknowledgementMode ackMode) {
            this.transMode = transMode;
            this.ackMode = ackMode;
        }
    }

    @Override
    public RestSession createSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        SessionParameters params = SessionParameters.getInstance(transacted, acknowledgeMode);
        return createSession(params.transMode, params.ackMode);
    }

    private static enum SessionType {
        SUPER, QUEUE, TOPIC
    }

    @Override
    public RestSession createSession(TransactionMode transacted, AcknowledgementMode acknowledgeMode)
        throws JMSException
    {
        return createSession(SessionType.SUPER, transacted, acknowledgeMode);
    }

    private RestSession createSession(SessionType type, TransactionMode transacted, AcknowledgementMode acknowledgeMode)
        throws JMSException
    {
        if (type == null)
            throw new IllegalArgumentException("type == null");
        // Every enum constant is named here, so only a constant added to SessionType later would
        // reach this exception.
        if ((type != SessionType.SUPER) && (type != SessionType.QUEUE) && (type != SessionType.TOPIC))
            throw new IllegalArgumentException("Unrecognized session type: " + type);
        if (transacted == null)
            throw new IllegalArgumentException("transacted == null");
        // A transacted session may have a null acknowledgement mode, but any other mode requires
        // one. This matches what SessionParameters produces.
        if ((transacted != TransactionMode.TRANSACTED) && (acknowledgeMode == null))
            throw new IllegalArgumentException("Non-transacted session with acknowledgeMode == null");

        long sindex;
        // The closed check, the index reservation and disabling the client ID happen in one locked
        // step, so concurrent callers get distinct indices. For example, the first call gets 0 and
        // the next gets 1. The reserved index is consumed even if the later request fails.
        synchronized (this)
        {
            if (isClosed())
                throw new javax.jms.IllegalStateException("Connection closed");
            // After the session with index Long.MAX_VALUE is created, sessionIndex++ wraps to
            // Long.MIN_VALUE, and every later call is refused here.
            if (sessionIndex < 0) // i.e. overflowed
                throw new JMSException("Too many Sessions created on this Connection");
            sindex = sessionIndex++;
            clientIdSettable = false;
        }

        // NON_TRANSACTED passes null as the header value. Any other mode sends
        // String.valueOf(toBoolean()).
        String transactedValue;
        if (transacted == TransactionMode.NON_TRANSACTED)
            transactedValue = null;
        else
            transactedValue = String.valueOf(transacted.toBoolean());

        String acknowledgeModeValue;
        // Both a null mode and AUTO_ACKNOWLEDGE send a null header value. Every other mode is
        // converted by JMSUtils.ackModeToStringValue.
        if ((acknowledgeMode == null) || (acknowledgeMode == AcknowledgementMode.AUTO_ACKNOWLEDGE))
            acknowledgeModeValue = null;
        else
            acknowledgeModeValue = JMSUtils.ackModeToStringValue(acknowledgeMode);

        RestSession session;
        InputStream content = null;
        try {
            // The session object is built only after the PUT returns without throwing, so a
            // session the server failed to create is never registered locally.
            content =
                context.request("/sessions/" + sindex,
                                "PUT",
                                "X-OC-CONNECTION", "0",
                                "X-OC-TRANSACTED", transactedValue,
                                "X-OC-ACK-MODE", acknowledgeModeValue).getContent();
            // The subclass chosen here is what lets createQueueSession and createTopicSession cast
            // the result without a ClassCastException.
            switch (type) {
            case SUPER:
                session = new RestSession(sindex, transacted, acknowledgeMode, namespace, context, this, sessions);
                break;
            case QUEUE:
                session = new RestQueueSession(sindex, transacted, acknowledgeMode, namespace, context, this, sessions);
                break;
            case TOPIC:
                session = new RestTopicSession(sindex, transacted, acknowledgeMode, namespace, context, this, sessions);
                break;
            default:
                throw new IllegalArgumentException("Unrecognized session type: " + type);
            }
            // Locks the list rather than the connection, matching how both close paths iterate and
            // drain it.
            synchronized (sessions) {
                sessions.add(session);
            }
        }
        catch (Exception exc) {
            // The RuntimeException that follows is reached only if throwJMSException returns. It
            // also stops the compiler from seeing a path that reaches the return with session
            // unassigned.
            RestUtils.throwJMSException(exc);
            throw new RuntimeException("Null exception in catch");
        }
        finally {
            // The response body is always closed, whether the request succeeded or failed. A
            // failure while closing it is logged at FINER and never replaces the method's result
            // or exception.
            if (content != null) {
                try {
                    content.close();
                }
                catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            }
        }
        return session;
    }
    

    public synchronized String getClientID()
        throws JMSException
    {
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        return clientId;
    }

    public synchronized void setClientID(String clientId)
        throws JMSException
    {
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        if (clientId == null)
            throw new JMSException("Null client ID");
        if (!clientIdSettable)
            throw new javax.jms.IllegalStateException("Client ID cannot be set on this Connection");

        // Check validity at client-side before sending the request
        if (!HttpUtils.isLegalHeaderValue(clientId))
            throw new InvalidClientIDException("Client id may only contain characters that are legal to occur in an HTTP 1.1 request header's value");

        InputStream content = null;
        try {
            // The local clientId field changes only after the POST returns without throwing, so a
            // rejected ID leaves the previous value in place.
            content =
                context.request("/connections/0",
                                "POST",
                                "X-OC-CLIENT-ID", clientId).getContent();
            this.clientId = clientId;
        }
        catch (Exception exc) {
            // Because this method is void, no trailing throw is needed here, unlike in
            // createSession.
            RestUtils.throwJMSException(exc);
        }
        finally {
            if (content != null) {
                try {
                    content.close();
                }
                catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            }
        }
    }

    @Override
    public RestConnectionMetaData getMetaData()
        throws JMSException
    {
        // The method itself is not synchronized, but isClosed is, so the closed flag is still read
        // under the lock.
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        return metadata;
    }

    public synchronized ExceptionListener getExceptionListener()
        throws JMSException
    {
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        return listener;
    }

    public synchronized void setExceptionListener(ExceptionListener listener)
        throws JMSException
    {
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        this.listener = listener;
    }

    public synchronized void start()
        throws JMSException
    {
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        InputStream content = null;
        try {
            content =
                context.request("/connections/0",
                                "POST",
                                "X-OC-ACTION", "start").getContent();
            // Placed after the request, so a failed start leaves the client ID still settable.
            clientIdSettable = false;
        }
        catch (Exception exc) {
            RestUtils.throwJMSException(exc);
        }
        finally {
            if (content != null) {
                try {
                    content.close();
                }
                catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            }
        }
    }

    public synchronized void stop()
        throws JMSException
    {
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        InputStream content = null;
        try {
            content =
                context.request("/connections/0",
                                "POST",
                                "X-OC-ACTION", "stop").getContent();
            // As in start, the client ID becomes fixed only when the stop request succeeds.
            clientIdSettable = false;
        }
        catch (Exception exc) {
            RestUtils.throwJMSException(exc);
        }
        finally {
            if (content != null) {
                try {
                    content.close();
                }
                catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            }
        }
    }

    /**
     * Closes the connection client-side only. It sends none of the DELETE or /maxInactiveInterval
     * requests that close sends, and it swallows every failure after logging it.
     */
    void localClose()
    {
        if (isClosed())
            return;

        synchronized (this)
        {
            closed = true;
            try {
                context.stop();
            }
            catch (RuntimeException rtexc) {
                logger.log(Level.SEVERE, "Exception stopping context", rtexc);
            }
        }

        // Sessions are removed one at a time, so one session failing to close is logged and the
        // loop still closes the rest. The list always ends empty.
        synchronized (sessions) {
            while (sessions.size() > 0) {
                try {
                    sessions.remove().localClose();
                }
                catch (Exception exc) {
                    logger.log(Level.SEVERE, "Exception on client-side session close", exc);
                }
            }
        }
    }

    public void close()
        throws JMSException
    {
        if (isClosed())
            return;

        // Each step runs even if an earlier one fails. A later failure overwrites savedExc, so
        // only the last exception is rethrown at the end.
        Exception savedExc = null;
        synchronized (this)
        {
            closed = true;
            try {
                context.stop();
            }
            catch (RuntimeException rtexc) {
                logger.log(Level.SEVERE, "Exception stopping context", rtexc);
                savedExc = rtexc;
            }

            InputStream content = null;
            try {
                // Asks the server to delete connection 0. This runs even when stopping the context
                // failed.
                content =
                    context.request("/connections/0",
                                    "DELETE").getContent();
            }
            catch (Exception exc) {
                logger.log(Level.SEVERE, "Exception deleting connection", exc);
                savedExc = exc;
            }
            finally {
                if (content != null) {
                    try {
                        content.close();
                    }
                    catch (Exception exc) {
                        logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                    }
                }
            }

            HttpResponse resp = null;
            try {
                // Sets the messaging context's inactive interval to 0. The response is only
                // disconnected, never read. If the request throws an HttpException, its own
                // disconnect is called so the underlying connection is still released.
                resp =
                    context.request("/maxInactiveInterval",
                                    "POST",
                                    "X-OC-MII", "0");
            }
            catch (HttpException httpexc) {
                logger.log(Level.SEVERE, "Exception shutting down messaging context", httpexc);
                try {
                    httpexc.disconnect();
                }
                catch (Exception exc) {
                    logger.log(Level.SEVERE, "Exception disconnecting HTTP connection", exc);
                }
                savedExc = httpexc;
            }
            catch (Exception exc) {
                logger.log(Level.SEVERE, "Exception shutting down messaging context", exc);
                savedExc = exc;
            }
            if (resp != null) {
                try {
                    resp.disconnect();
                }
                catch (Exception exc)
                {
                    logger.log(Level.SEVERE, "Exception disconnecting HTTP connection", exc);
                }
            }
        }

        // Runs outside the connection lock, after closed is already true, so new createSession
        // calls are refused while the sessions are drained.
        synchronized (sessions) {
            while (sessions.size() > 0) {
                try {
                    sessions.remove().localClose();
                }
                catch (Exception exc) {
                    logger.log(Level.SEVERE, "Exception on client-side session close", exc);
                    savedExc = exc;
                }
            }
        }

        // Surfaces the last failure only after every cleanup step has run.
        if (savedExc != null)
            RestUtils.throwJMSException(savedExc);
    }

    /**
     * Synchronized so that readers on other threads see the flag written under the lock by the
     * close paths.
     */
    synchronized boolean isClosed()
    {
        return closed;
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException
    {
        // Throws UnsupportedOperationException rather than a JMSException, so callers catching
        // only JMSException will not intercept it.
        throw new UnsupportedOperationException("ConnectionConsumer currently unsupported");
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
                                                              String subscriptionName,
                                                              String messageSelector,
                                                              ServerSessionPool sessionPool,
                                                              int maxMessages)
        throws JMSException
    {
        throw new UnsupportedOperationException("ConnectionConsumer currently unsupported");
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException
    {
        // Delegates through the Destination overload, so it always throws the same
        // UnsupportedOperationException.
        return createConnectionConsumer((Destination)queue, messageSelector, sessionPool, maxMessages);
    }

    public RestQueueSession createQueueSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        SessionParameters params = SessionParameters.getInstance(transacted, acknowledgeMode);
        // The cast holds because createSession builds a RestQueueSession for SessionType.QUEUE.
        return (RestQueueSession)createSession(SessionType.QUEUE, params.transMode, params.ackMode);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException
    {
        return createConnectionConsumer((Destination)topic, messageSelector, sessionPool, maxMessages);
    }

    public RestTopicSession createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        SessionParameters params = SessionParameters.getInstance(transacted, acknowledgeMode);
        // The cast holds because createSession builds a RestTopicSession for SessionType.TOPIC.
        return (RestTopicSession)createSession(SessionType.TOPIC, params.transMode, params.ackMode);
    }

    @Override
    public boolean isTimeoutSupported() throws JMSException { return true; }

    /**
     * Returns the last value the server accepted, or 300 if none has been set yet.
     */
    @Override
    public synchronized int getTimeoutInSeconds() throws JMSException { return timeout; }

    // Returns the timeout accepted by the server:

    @Override
    public int setTimeoutInSeconds(int timeout) throws JMSException
    {
        // Requires an open connection; the checks that follow compare against the stored timeout
        // under the lock.
        if (isClosed())
            throw new javax.jms.IllegalStateException("Connection closed");

        HttpResponse resp = null;
        synchronized (this)
        {
            // A value equal to the stored timeout returns immediately without a request. Because
            // the stored value is always positive, skipping the positivity check on this path
            // changes nothing.
            if (timeout == this.timeout)
                return timeout;
            // A zero or negative argument fails with IllegalArgumentException before any request
            // is sent, not with a JMSException.
            if (timeout <= 0)
                throw new IllegalArgumentException("timeout <= 0");
        }
        try {
            // The request is sent outside the lock, so other synchronized methods are not blocked
            // while the server responds.
            resp = context.request("/maxInactiveInterval", "POST", "X-OC-MII", Integer.toString(timeout));
            Map<String,List<String>> headers = resp.getHeaders();
            List<String> timeouts = headers.get("X-OC-MII");
            if ((timeouts == null) ||
                (timeouts.size() == 0) ||
                (timeouts.get(0) == null))
            {
                throw new JMSException("No X-OC-MII header in response");
            }
            // Only the first value is used. For example, the values 600 and 300 are logged as
            // "'600', '300'" and then 600 is applied.
            if (timeouts.size() > 1) {
                if (logger.isLoggable(Level.WARNING)) {
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    for (String xOcMii : timeouts)
                    {
                        if (first)
                            first = false;
                        else
                            sb.append(", ");
                        if (xOcMii == null)
                            sb.append("null");
                        else {
                            sb.append("'");
                            sb.append(xOcMii);
                            sb.append("'");
                        }
                    }
                    logger.log(Level.WARNING, "Multiple X-OC-MII header values: " + sb.toString());
                }
            }
            try {
                // The server may accept a value other than the one requested. For example, a
                // request for 1000 answered with 600 stores and returns 600.
                timeout = Integer.parseInt(timeouts.get(0));
            }
            catch (NumberFormatException nfexc) {
                JMSException jmsexc = new JMSException("Malformed X-OC-MII: '" + timeouts.get(0) + "'");
                jmsexc.initCause(nfexc);
                throw jmsexc;
            }
            // A value of zero or less from the server is rejected, so the invariant that the
            // stored timeout is positive holds.
            if (timeout <= 0)
                throw new JMSException("Timeout returned by server is not positive: " + timeout);
            synchronized (this) {
                this.timeout = timeout;
            }
            // The context receives the same accepted value, so this connection's stored timeout
            // and the context's timeout stay equal.
            context.setTimeoutInSeconds(timeout);
            return timeout;
        }
        catch (Exception exc) {
            // Every failure in this block passes through here, including the JMSExceptions thrown
            // above, and is rethrown with the "Unable to set connection timeout" message.
            RestUtils.throwJMSException(exc, "Unable to set connection timeout");
            throw new RuntimeException("Null exception in catch");
        }
        finally {
            if (resp != null) {
                try {
                    // The response body is closed whatever the outcome, including when the header
                    // checks above throw.
                    resp.getContent().close();
                }
                catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            }
        }
    }

    @Override
    public String getServerVersion() throws JMSException
    {
        return serverVersion;
    }

    @Override
    public String getMessagingContextId() throws JMSException
    {
        return messagingContextId;
    }


    /**
     * Closes a connection that was never closed and logs a warning with a stack trace. Any
     * exception from close propagates out of finalize, but super.finalize still runs.
     */
    @Override
    protected void finalize()
        throws Throwable
    {
        try {
            if (!isClosed()) {
                if (logger.isLoggable(Level.WARNING))
                    logger.log(Level.WARNING, "Closing unclosed Connection in finalizer", new Exception("Closing unclosed Connection in finalizer"));
                close();
            }
        }
        finally {
            super.finalize();
        }
    }
}
