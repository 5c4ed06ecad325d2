package oracle.cloud.messaging.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.VersionInfo;
import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.util.HttpException;
import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.MessagingContextExpiredException;
import oracle.cloud.messaging.util.RestApiClient;
import oracle.cloud.messaging.util.RestClientException;

/**
 * Context shared by a Connection and its child objects.  It wraps a <code>RestApiClient</code> used to send requests
 * to the service, executes tasks on the supplied executor, and keeps the server-side messaging context alive by
 * pinging the service when no other request has reached it recently.
 */
public class RestContext implements Executor {
    private static final Logger logger = Logger.getLogger(RestContext.class.getName());

    /**
     * Task that makes extra calls to the server to keep the messaging context alive.
     *
     * The next ping time is pushed back by the callback whenever a request reaches the server, so specially-scheduled
     * pings should be rare except in error circumstances.
     *
     * This pinger runs a loop, waiting until the next ping time and then pinging.  It runs until it is stopped or its
     * thread is interrupted.
     */
    private static class KeepAlivePinger implements Runnable {
        private static final Logger logger = Logger.getLogger(KeepAlivePinger.class.getName());
        private boolean stopped = false;
        private long nextPing = -1l;
        private RestApiClient client = null;

        /**
         * Private empty constructor.
         */
        @SuppressWarnings("unused")
        private KeepAlivePinger() {
        }

        /**
         * Constructs the pinger.
         *
         * @param   client          <code>RestApiClient</code> to use to ping the server.
         */
        public KeepAlivePinger(RestApiClient client) {
            this.client = client;
        }

        /**
         * Sets the time at which the next ping should be performed.  If the time is in the past, the ping is performed
         * immediately.  If the time is in the future, it will be performed then, subject to being replaced with a
         * different time due to intervening requests.  If the pinger has been stopped, the call is ignored.
         *
         * @param   nextPing        Next ping time, expressed as number of milliseconds since the epoch.
         */
        public synchronized void setNextPing(long nextPing) {
            try {
                // Log method name and key parameters
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "INVOKED: setNextPing(" + nextPing + " (" + new Date(nextPing) + "))");
                }

                // Validate parameters
                if (nextPing < 0l) {
                    throw new IllegalArgumentException("nextPing < 0");
                }

                // If the pinger has been stopped, ignore the parameter and return
                if (stopped) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Pinger stopped");
                    }
                    return;
                }

                // Capture the next-ping time, notifying if it gets shorter
                long oldPing = this.nextPing;
                this.nextPing = nextPing;
                // Only an earlier time wakes the waiting thread.  A later time needs no wake-up,
                // because the loop recomputes the delay after its current wait ends and waits
                // again.
                if (this.nextPing < oldPing) {
                    notifyAll();
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Pinger thread notified");
                    }
                }
            } finally {
                // Log method return
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "RETURNED: setNextPing(" + nextPing + " (" + new Date(nextPing) + "))");
                }
            }
        }

        /**
         * Stops the pinger.  Once stopped, a pinger can't be started again.  Requests for additional pings will be
         * ignored (no exception being thrown).
         */
        public synchronized void stop() {
            try {
                // Log method name
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "INVOKED: stop()");
                }

                // Stop the thread, and log
                if (stopped) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Pinger stopped");
                    }
                    return;
                }
                stopped = true;
                notifyAll();    // In case the thread is waiting
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "Pinger notified");
                }
            } finally {
                // Log method return
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "RETURNED: stop()");
                }
            }
        }

        /**
         * Loop to perform the pings.  The loop waits until the "next ping" time, waking up as needed to absorb changes
         * to it and to stop when requested.  It also quits when its thread is interrupted.
         */
        @Override
        public void run() {
            try {
                // Log method name
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "INVOKED: run()");
                }

                // Loop for pinging
                boolean warnedNoNextPing = false;
                for (;;) {
                    // If the thread was interrupted, quit immediately
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // Get the next operative time
                    long delay;
                    synchronized (this) {
                        // If we're stopped, quit
                        if (stopped) {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "Pinger stopped");
                            }
                            return;
                        }

                        // nextPing stays at -1 until the callback is started and the first
                        // setNextPing call arrives.
                        if (nextPing < 0l) {
                            // No ping time set yet; warn once and hold off 5 seconds
                            if (!warnedNoNextPing) {
                                logger.log(Level.WARNING, "Pinger running with no time set for next ping; waiting for " +
                                        "5 seconds and re-trying.  This warning will not be repeated for this " +
                                        "Connection.");
                                warnedNoNextPing = true;
                            }

                            delay = 5000l;
                        } else {
                            // A negative result means the ping time has already passed, so the
                            // loop falls through to ping at once rather than waiting.
                            delay = nextPing - System.currentTimeMillis();
                        }
                    }

                    // Wait for the specified amount of time
                    if (delay > 0l) {
                        // Log what we're doing
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "Waiting for " + delay + " milliseconds");
                        }

                        // Wait (assume delay got updated correctly)
                        try {
                            synchronized (this) {
                                // Rechecked under the same lock that wait() uses, so a stop()
                                // issued after the delay was computed is not missed for the full
                                // delay.
                                if (stopped) {
                                    return;
                                }
                                // A nextPing lowered since the delay was computed notified before
                                // this wait, so the delay is taken again under the lock.
                                if (nextPing >= 0l) {
                                    delay = nextPing - System.currentTimeMillis();
                                }
                                if (delay > 0l) {
                                    wait(delay);
                                }
                            }
                        } catch (InterruptedException iexc) {
                            // Log that we'll stop the thread
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "Interrupted while waiting; setting pinger to stopped", iexc);
                            }

                            // Interpret as stopping
                            synchronized (this) {
                                // An interrupt ends the pinger for good; the loop then returns at
                                // the stopped check, because the interrupt flag was cleared when
                                // wait() threw.
                                stopped = true;
                            }
                        }
                        // The delay is always recomputed after a wait, because nextPing may have
                        // moved or the wait may have ended early.
                        continue;
                    }

                    // If we get to here, the ping time has been reached; ping the server
                    try {
                        // Indicate that we're pinging the service
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "Pinging the messaging context");
                        }

                        // The ping's outcome reaches the callback through the client, which pushes
                        // nextPing forward.  If that does not happen, the loop pings again right
                        // away on the next pass.
                        client.request("/maxInactiveInterval", "GET");
                    } catch (Exception exc) {
                        // If an exception occurs, log it and fall through (allow callback to deal with it)
                        logger.log(Level.FINER,
                                "Exception 'pinging' the service to keep the server-side Connection alive",
                                exc);
                    }
                }
            } finally {
                // Log method return
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "RETURNED: run()");
                }
            }
        }
    }

    /**
     * Callback that manages the connection to the service.  Its job is to manage the messaging context state, updating
     * the timeout and the pinger, as well as raising exceptions when the server-side connection is lost.
     */
    private static class ConnectionManagementCallback implements RestApiClient.Callback {
        private static final Logger logger = Logger.getLogger(ConnectionManagementCallback.class.getName());
        private KeepAlivePinger pinger = null;
        private RestConnection connection = null;
        private long lastSuccess = -1l;
        private int timeout = -1;

        /**
         * Constructs the callback with no pinger set and with no connection yet to which to give the result of expired
         * messaging contexts.
         */
        public ConnectionManagementCallback() {
        }

        /**
         * Sets the pinger to use internally.
         *
         * <em>Callers must not rely on the ping scheduling of <code>this</code> until after calling this method</em>,
         * lest a <code>NullPointerException</code> be thrown.
         *
         * @param   pinger              <code>KeepAlivePinger</code> to use
         * @return                      Self, for chaining.
         */
        public ConnectionManagementCallback setPinger(KeepAlivePinger pinger) {
            // Validate and capture parameters
            if (pinger == null) {
                throw new IllegalArgumentException("pinger == null");
            }
            this.pinger = pinger;

            // Return this to chain
            return this;
        }

        /**
         * Start using the client.  If a connection has already been set, this call does nothing.
         *
         * @param   connection      Connection to which to signal server-expired messaging contexts
         * @param   timeout         Timeout, in seconds, we should use by default
         */
        public void start(RestConnection connection, int timeout) {
            // Validate parameters
            if (connection == null) {
                throw new IllegalArgumentException("connection == null");
            }
            if (timeout <= 0) {
                throw new IllegalArgumentException("timeout <= 0");
            }

            // Set start values and enable the pinger, only if not previously started
            if (this.connection == null) {
                this.connection = connection;
                lastSuccess = System.currentTimeMillis();
                this.timeout = timeout;
                resetNextPing();
            }
        }

        /**
         * Resets the next ping time based on the current timeout and the last-known-good contact with the server.  If
         * this method is called before <code>setPinger()</code> is called, a <code>NullPointerException</code> will be
         * thrown.
         */
        private synchronized void resetNextPing() {
            // Capture timeout and last-success under lock
            RestConnection localConnection;
            long localLastSuccess;
            int localTimeout;
            synchronized (this) {
                localConnection = connection;
                localLastSuccess = lastSuccess;
                localTimeout = timeout;
            }

            // If this is reached before start or after close, it throws rather than scheduling
            // pings for no connection.
            if (localConnection == null) {
                throw new IllegalStateException("No connection set");
            }

            // Calculate the base time; note that lastSuccess is -1 if no successful request has yet made it to the
            // server
            long now = System.currentTimeMillis();
            long baseTime = (localLastSuccess < 0l ? now : localLastSuccess);

            // Figure the time at which we should ping, and the time beyond which no contact means the server-side
            // connection has gone away
            long panicTime = (localTimeout >= 60 ? baseTime + (1000 * localTimeout) - 30000l : baseTime + (500 *
                    localTimeout));
            // Past this point, 30 seconds beyond the nominal timeout, the server-side context is
            // assumed gone.  With a 120-second timeout this is T + 150000 ms.
            long giveUpTime = baseTime + (1000 * localTimeout) + 30000l;
            // Between panicTime and giveUpTime the code retries every 5 seconds; once past
            // giveUpTime the connection is reported lost and closed.
            if (now <= panicTime) {
                // Set time for next ping
                pinger.setNextPing(panicTime);
            } else if (now <= giveUpTime) {
                // Set the time for the next ping to be 5 seconds from now, since the server session may be about to
                // be lost
                pinger.setNextPing(now + 5000l);
            } else {
                // Dispatch an exception and close the connection
                dispatchException(localConnection, new JMSException("No contact with server-side connection within " +
                        "the timeout; Connection closing"));
                try {
                    // A close failure is only logged, because this may run on the client's request
                    // callback path.
                    localConnection.close();
                } catch (Exception exc) {
                    logger.log(Level.FINER, "Exception attempting to close connection after expiration time has " +
                            "passed", exc);
                }
            }
        }

        /**
         * Dispatches an exception to the connection's <code>ExceptionListener</code>, if it has one.
         *
         * @param   localConnection     Connection to which the exception should be dispatched
         * @param   jmsexc              Exception to be dispatched
         */
        private void dispatchException(RestConnection localConnection, JMSException jmsexc) {
            // Get the connection's ExceptionListener
            ExceptionListener listener = null;
            try {
                listener = localConnection.getExceptionListener();
            } catch (Exception exc) {
                logger.log(Level.FINER, "Exception getting ExceptionListener to which to dispatch exception", exc);
            }

            // If we have one, call it
            if (listener != null) {
                try {
                    listener.onException(jmsexc);
                } catch (RuntimeException rtexc) {
                    // Log exceptions as FINER (this is a property of the application using the client rather than an
                    // error per se)
                    logger.log(Level.FINER, "Runtime exception thrown from Connection ExceptionListener", rtexc);
                }
            }
        }

        // Documented in RestApiClient
        @Override
        public void onRequest(HttpURLConnection httpConnection, Exception exc) {
            try {
                // Log method name and parameters
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "INVOKED: onRequest("
                            + (httpConnection == null ? "null" : "-")
                            + ","
                            + (exc == null ? "null" : exc.getClass().getName() + "(" + (exc.getMessage() == null ? ""
                            : "'" + exc.getMessage() + "'") + ")")
                            + ")");
                }

                // If we haven't been enabled, just quit
                RestConnection localConnection;
                synchronized (this) {
                    localConnection = connection;
                }
                if (localConnection == null) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Callback disabled");
                    }
                    return;
                }

                // If we were sent an expired messaging context exception, signal the caller that the connection has
                // been closed by the server
                if ((exc instanceof MessagingContextExpiredException)) {
                    // Log that the server-side Connection is closing
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Server-side messaging context expired; closing Connection");
                    }

                    // Disable the connection
                    synchronized (this) {
                        // The callback is disabled before closing, so the close call's own
                        // requests and later callbacks return early instead of dispatching twice.
                        connection = null;
                    }

                    // Dispatch an exception and try to close the connection
                    JMSException jmsexc = new JMSException("Server-side connection expired; Connection closing");
                    jmsexc.initCause(exc);
                    dispatchException(localConnection, jmsexc);
                    try {
                        // Attempt to close, but don't allow an exception to escape from this method
                        localConnection.close();
                    } catch (Exception closeException) {
                        logger.log(Level.FINER, "Exception attempting to close client-side Connection when "
                                + "server-side Connection was lost", closeException);
                    }
                } else if ((httpConnection != null) && ((exc == null) || (exc instanceof HttpException))) {
                    // If we successfully got an HTTP code from the service, reset the timeout and update the last-good
                    // timestamp; HTTP error status codes don't affect thinking on whether the service is alive.
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Request reached the service");
                    }
                    synchronized (this) {
                        lastSuccess = System.currentTimeMillis();
                    }
                    resetNextPing();
                } else {
                    // We failed to connect to the service or to send the request.  Update based on the previous
                    // last-good timestamp
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Request didn't reach the service");
                    }
                    // lastSuccess is left unchanged, so repeated failures move the schedule toward
                    // the retry and give-up windows.
                    resetNextPing();
                }
            } finally {
                // Log method return
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "RETURNED: onRequest("
                            + (httpConnection == null ? "null" : "-")
                            + ","
                            + (exc == null ? "null" :
                            exc.getClass().getName() + "(" + (exc.getMessage() == null ? "" : "'" + exc.getMessage() +
                                    "'") + ")")
                            + ")");
                }
            }
        }

        /**
         * Signal that the timeout on the connection has changed.
         *
         * All we have to do is to reset the next ping so that it's appropriate for the new timeout.
         *
         * @param   timeout     New timeout, expressed in seconds
         */
        public void onSetTimeout(int timeout) {
            try {
                // Log method name
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "INVOKED: onSetTimeout(" + timeout + ")");
                }

                // Capture the new timeout; quit immediately if it hasn't changed
                synchronized (this) {
                    // Repeating the same timeout changes nothing, which avoids needless
                    // rescheduling.
                    if (this.timeout == timeout) {
                        // If things haven't changed, don't reset anything
                        return;
                    }
                    this.timeout = timeout;
                }

                // Signal the pinger to ping based on the new timeout
                try {
                    // Changed to a new timeout, reset next ping (which also checks if we're disabled)
                    resetNextPing();
                } catch (Exception exc) {
                    logger.log(Level.FINER, "Exception resetting next ping time on new timeout", exc);
                }
            } finally {
                // Log method return
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "RETURNED: onSetTimeout(" + timeout + ")");
                }
            }
        }

        /**
         * Signal that the associated connection is being closed.
         */
        public void onClose() {
            try {
                // Indicate that we're going to close
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "INVOKED: onClose()");
                }

                // Disable the callback
                synchronized (this) {
                    connection = null;
                }
            } finally {
                // Log method return
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "RETURNED: onClose()");
                }
            }
        }
    }

    // Instance fields
    private RestApiClient client = null;
    private Executor executor = null;
    private ConnectionManagementCallback callback = null;
    private KeepAlivePinger pinger = null;
    private RestConnection connection = null;

    /**
     * Private constructor.
     */
    private RestContext() {
    }

    /**
     * Gets a context for use in contacting the service.
     *
     * @param   namespace       <code>MessagingServiceNamespace</code> representing the service to contact
     * @param   credentials     <code>Credentials</code> to use for authenticating to the service
     * @param   validating      Flag indicating whether use of the client should require server certificate validation
     *                          (true means certificate validation is enabled)
     * @param   executor        <code>Executor</code> on which to execute tasks requested from the context
     * @return                  A context for the service
     * @throws MessagingException   If the context could not be created
     */
    public static RestContext getInstance(MessagingServiceNamespace namespace, Credentials credentials,
            boolean validating, Executor executor) throws MessagingException {
        // Validate parameters
        if (namespace == null) {
            throw new IllegalArgumentException("namespace == null");
        } else if (credentials == null) {
            throw new IllegalArgumentException("credentials == null");
        }
        if (executor == null) {
            throw new IllegalArgumentException("executor == null");
        }

        // Create the callback so we can pass it into the client
        ConnectionManagementCallback callback = new ConnectionManagementCallback();

        // Create a REST API client for use in sending requests.  Set it up to validate the certificate only if
        // required, to use the provided namespace, credentials and proxy, with 1 concurrent connection, and with a
        // user agent reflecting this client and its version.
        RestApiClient client = RestApiClient.getInstance(RestApiClient.AntiCsrfCommand.DISABLE, namespace,
                credentials, 1, namespace.getProxy(), callback, null)
                .setValidatingCertificates(validating)
                .setUserAgent("Oracle Messaging Cloud Service Client/" + VersionInfo.getVersion());

        // Create the pinger, and make the callback know about it; note that neither the pinger nor the callback
        // actually operates until the connection is set.
        KeepAlivePinger pinger = new KeepAlivePinger(client);
        // Must precede start(): resetNextPing calls the pinger without a null check.
        callback.setPinger(pinger);

        // Create the context instance itself, and return it
        RestContext context = new RestContext();
        context.client = client;
        context.executor = executor;
        context.callback = callback;
        context.pinger = pinger;
        return context;
    }

    /**
     * Sends a request to the server.
     *
     * @param   path            Path, beginning with '/', to which the request should be sent, relative to the client's
     *                          root URI
     * @param   method          HTTP method to be used
     * @param   keyValuePairs   Request parameters, passed on to the client
     * @return                  Service response
     * @throws java.io.IOException      If remote communication fails for any reason
     * @throws java.net.URISyntaxException  If the path is invalid, and so an invalid URI would otherwise be generated
     * @throws oracle.cloud.messaging.util.RestClientException
     *                          If a client-side error occurs as the request is built
     */
    public HttpResponse request(String path, String method, String... keyValuePairs) throws IOException,
            URISyntaxException, RestClientException {
        // Route to the client
        return client.request(path, method, keyValuePairs);
    }

    /**
     * Sends a request to the server, using an outputter to write the request body.
     *
     * @param   path            Path, beginning with '/', to which the request should be sent, relative to the client's
     *                          root URI
     * @param   method          HTTP method to be used
     * @param   outputter       <code>RestApiClient.Outputter</code> to use to output the request body to the service
     * @param   keyValuePairs   Request parameters, passed on to the client
     * @return                  Service response
     * @throws java.io.IOException      If remote communication fails for any reason
     * @throws java.net.URISyntaxException  If the path is invalid, and so an invalid URI would otherwise be generated
     * @throws oracle.cloud.messaging.util.RestClientException
     *                          If a client-side error occurs as the request is built
     */
    public HttpResponse request(String path, String method, RestApiClient.Outputter outputter,
            String... keyValuePairs) throws IOException, URISyntaxException, RestClientException {
        // Route to the client
        return client.request(path, method, outputter, keyValuePairs);
    }

    // Documented in java.util.concurrent.Executor
    @Override
    public void execute(Runnable task) throws RejectedExecutionException {
        // Route to the executor
        executor.execute(task);
    }

    /**
     * Indicates that we should start operations against the service.
     *
     * @param   connection      Connection to which expiration exceptions should be dispatched
     * @param   timeout         Timeout, in seconds, which will be used
     * @throws MessagingException   If the context cannot be started
     */
    public void start(RestConnection connection, int timeout) throws MessagingException {
        // Validate parameters
        if (connection == null) {
            throw new IllegalArgumentException("connection == null");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout <= 0");
        }

        // Check that we haven't been started before
        if (this.connection != null) {
            // A context can be started only once.  stop() does not clear this field, so a stopped
            // context cannot be restarted.
            throw new IllegalStateException("Already started");
        }
        this.connection = connection;

        // Pass on starting
        try {
            // The callback is started before the pinger task is submitted, so the pinger usually
            // finds nextPing already set.
            callback.start(connection, timeout);
            // The pinger's loop occupies one executor thread until it is stopped or interrupted.
            execute(pinger);
        } catch (Exception exc) {
            // Ensure we're stopped
            stop();

            // Throw an exception so the caller knows that it's gone badly
            throw new MessagingException("Could not start", exc);
        }
    }

    /**
     * Indicates that operations against the service should stop: the callback is disabled and the pinger is stopped.
     */
    public void stop() {
        // Disable the callback
        try {
            // Each step has its own guard, so a failure in one does not prevent the other.
            callback.onClose();
        } catch (RuntimeException rtexc) {
            logger.log(Level.FINER, "Signalling connection close to the callback threw an exception.", rtexc);
        }

        // Stop the pinger
        try {
            pinger.stop();
        } catch (RuntimeException rtexc) {
            logger.log(Level.FINER, "Stopping the keep-alive pinger threw an exception.", rtexc);
        }
    }

    /**
     * Returns the timeout, in milliseconds, to be used for receives performed on behalf of message listeners.
     *
     * @return                  Timeout, as described above.
     */
    public long getMessageListenerTimeout() {
        // Fixed at 300000 ms (5 minutes), whatever the connection timeout.
        return 300000L;
    }

    /**
     * Indicates that the timeout in seconds has changed for the connection associated with this context.
     *
     * @param   timeout         New timeout, expressed in seconds
     * @return                  Self, for chaining
     */
    public RestContext setTimeoutInSeconds(int timeout) {
        // Validate parameters
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout <= 0");
        }

        // Signal the callback
        callback.onSetTimeout(timeout);

        // Return self for chaining
        return this;
    }
}
