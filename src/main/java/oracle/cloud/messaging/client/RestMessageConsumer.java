/*
 * Implements a JMS-style message consumer on top of a REST service. Synchronous receives POST to
 * /consumers/{name}/messages with an X-OC-TIMEOUT header and turn the response into a RestMessage.
 * Asynchronous delivery hands a MessageListenerTask to the context's executor, which long-polls
 * the same path in a loop and passes each message to the listener. The consumer and the task share
 * a stop handshake: stop() clears running, sends DELETE /receives/{id} to cancel the pending poll,
 * then waits on the task's monitor until run() sets stopped and calls notifyAll(). Both close
 * paths remove the consumer from the shared consumers list and stop any listener; close() also
 * deletes the consumer on the server.
 */
package oracle.cloud.messaging.client;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.RestMessageHeader;

public class RestMessageConsumer implements OracleCloudMessageConsumer {
    private static final Logger logger = Logger.getLogger(RestMessageConsumer.class.getName());

    /**
     * Runnable behind one listener registration, where each setMessageListener call with a
     * non-null listener builds a new one. It loops over long-poll POSTs until it is stopped, its
     * consumer or session closes, or its thread is interrupted.
     */
    private static class MessageListenerTask implements Runnable {
        private static Logger logger = Logger.getLogger(MessageListenerTask.class.getName());

        private RestContext context = null;
        private RestSession session = null;
        private RestMessageHeader.DestinationMaker destinationMaker = null;
        private RestMessageConsumer consumer = null;
        private String receivePath = null;
        private MessageListener listener = null;
        /**
         * running is the request to keep looping and stopped means run() has left its loop. stop()
         * and run() change both only while holding this task's monitor, and the loop reads running
         * through the synchronized running().
         */
        private boolean running = true;
        private boolean stopped = false;
        private String timeout = null;
        private String receiveId = null;
        /**
         * Set when run() starts so stop() can tell whether it is being called from the listener
         * thread itself. If it waited there, it would be waiting for its own loop to end.
         */
        private Thread thread = null;
 
        private MessageListenerTask() {}

        public MessageListenerTask(RestContext context, String receiveId, MessageListener listener, String receivePath, RestSession session, RestMessageHeader.DestinationMaker destinationMaker, RestMessageConsumer consumer) {
            this.context = context;
            this.listener = listener;
            this.receivePath = receivePath;
            this.consumer = consumer;
            this.session = session;
            this.destinationMaker = destinationMaker;
            // Read once at construction and kept as a string because it is only sent as a header
            // value.
            this.timeout = Long.toString(context.getMessageListenerTimeout());
            // The receive id tags every poll from this task so stop() can cancel the pending one
            // by id. setMessageListener passes the consumer name here.
            this.receiveId = receiveId;
        }

        /**
         * Returns at once if the listener thread has already finished, and without waiting when
         * called from that thread, as by a listener that closes its consumer. The DELETE cancels
         * the pending long-poll, so the POST blocked in run() can return and its loop can see
         * running == false.
         */
        public synchronized void stop() {
            // A second stop() after the thread has finished sends no DELETE and does not wait.
            if (this.stopped) return;

            // Set running to false, telling the thread to stop.
            // This will cause the MessageListenerTask run() method to terminate.
            this.running = false;

            // Cancel the request by sending DELETE /receives/{receive-id}.
            InputStream content = null;
            try {
                // Failures here and in closing the body are only logged, so stop() still reaches
                // the wait below.
                content = this.context.request("/receives/" + this.receiveId, "DELETE").getContent();
            } catch (Exception exc) {
                logger.log(Level.FINER, "Exception stopping receive", exc);
            } finally {
                if (content != null) {
                    try {
                       content.close(); 
                    } catch (Exception exc) {
                        logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                    } 
                } 
            }

            // stopped will be set and notifyAll() will be called by the
            // MessageListenerTask thread after it terminates.
            // Therefore, wait for it to call notifyAll().
            if (!stopped && Thread.currentThread() != thread) {
                logger.log(Level.FINER, "Thread that's stopping the MessageListener thread is about to execute an unbounded wait for the MessageListener thread to stop.");
                try {
                    // wait() releases this monitor, which lets run() enter its final synchronized
                    // block and call notifyAll(). There is no time limit.
                    wait();
                    logger.log(Level.FINER, "Thread that's stopping the MessageListener thread exited normally from the wait.");
                } catch (InterruptedException ieexc) {
                    logger.log(Level.FINER, "Thread that's stopping the MessageListener thread interrupted while waiting for the MessageListener thread to stop; exiting from stop()", ieexc);
                }
            }
        }

        /**
         * Synchronized so the loop sees a running = false written by stop() on another thread.
         */
        public synchronized boolean running() {
            return this.running;
        }

        public void run() {
            thread = Thread.currentThread();
            // Main loop for checking for a notification, executing the listener when
            // there is one, and stopping, when asked to do so.
            while (running() && ! consumer.isClosed() && ! Thread.currentThread().isInterrupted()) {
                InputStream content = null;
                try {

                    // Check to see if there's a message.
                    HttpResponse resp = context.request(receivePath, "POST",  "X-OC-TIMEOUT", this.timeout, "X-OC-RECEIVE-ID", this.receiveId);
                    content = resp.getContent();

                    // If there was a message, deliver it to the listener.
                    RestMessage m = RestUtils.httpResponseToRestMessage(resp, session, destinationMaker);
                    if (m != null) {
                        listener.onMessage(m);
                    }
                } catch (Exception exc) {
                    logger.log(Level.FINER, "Exception checking for a message, extracting the message, or executing the listener on the message", exc);
                } finally {
                    if (content != null) {
                        try {
                            content.close(); 
                        } catch (Exception exc) {
                            logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                        } 
                    } 
                }
            }
            // Set stopped flag (so any thread that's waiting for the listener thread to
            // stop can stop waiting), and call notifyAll(), to stop any thread that's
            // waiting for the listener thread to stop.
            synchronized (this) {
                this.running = false;
                this.stopped = true;
                this.notifyAll(); 
            }
        }

    }

    private boolean closed = false;
    private String consumerName = null;
    private String destinationString = null;
    private Selector messageSelector = null;
    private MessageListener listener = null;
    private MessageListenerTask listenerTask = null;
    private RestSession session = null;
    private RestDestination destination = null;
    private String receivePath = null;
    private RestContext context = null;
    private RestMessageHeader.DestinationMaker destinationMaker = null;
    /**
     * This list is shared with the code that created the consumer. Every removal here synchronizes
     * on the list itself.
     */
    private List<RestMessageConsumer> consumers = null;

    RestMessageConsumer() {
    }

    RestMessageConsumer(String consumerName, String destinationString, RestSession session, Selector messageSelector, RestDestination destination,  RestContext context, RestMessageHeader.DestinationMaker destinationMaker, List<RestMessageConsumer> consumers) {
        if (consumerName == null) throw new IllegalArgumentException("consumerName == null");
        if (destinationString == null) throw new IllegalArgumentException("destinationString == null");
        if (session == null) throw new IllegalArgumentException("session == null");
        if (destination == null) throw new IllegalArgumentException("destination == null");
        if (context == null) throw new IllegalArgumentException("context == null");
        if (destinationMaker == null) throw new IllegalArgumentException("destinationMaker == null");
        if (consumers == null) throw new IllegalArgumentException("consumers == null");
        this.consumerName = consumerName;
        this.destinationString = destinationString;
        this.messageSelector = messageSelector;

        // For example, consumerName "c1" gives "/consumers/c1/messages". Both synchronous receives
        // and the listener task poll this path.
        receivePath = "/consumers/" + consumerName + "/messages";
        this.session = session;
        this.destination = destination;
        this.destinationMaker = destinationMaker;
        this.context = context;
        this.consumers = consumers;
    }

    public String getMessageSelector() throws JMSException {
        if (isClosed()) throw new javax.jms.IllegalStateException("Consumer closed");
        // The selector is kept as an object and rendered on demand, and a consumer without one
        // returns null.
        return (messageSelector == null) ? null : messageSelector.toSelectorString();
    }

    public MessageListener getMessageListener() throws JMSException {
        if (isClosed()) throw new javax.jms.IllegalStateException("Consumer closed");
        return listener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        if (isClosed()) throw new javax.jms.IllegalStateException("Consumer closed");
        // Any earlier listener thread is stopped first, and this blocks until it exits, unless
        // called from that thread. A null listener only clears.
        clearMessageListener();

        if (listener != null) {
            // The consumer name doubles as the receive id for this task's polls.
            MessageListenerTask lt = new MessageListenerTask(context, consumerName, listener, receivePath, session, destinationMaker, this);
            try {
                // listenerTask and listener are assigned only once the executor accepts the task.
                // On rejection both stay null, as clearMessageListener left them, and the error
                // goes to RestUtils.throwJMSException.
                context.execute(lt);
                listenerTask = lt;
                this.listener = listener;
            } catch (RejectedExecutionException reexc) {
                RestUtils.throwJMSException(reexc, "Could not start MessageListener execution thread");               
            }
        }
    } 

    /**
     * Nulls the listener before stopping the task. The stop can block until the listener thread
     * exits, unless it is called from that thread.
     */
    private void clearMessageListener() {
        listener = null; 
        if (listenerTask != null) {
            listenerTask.stop();
            listenerTask = null;
        }
    }

    public RestMessage receive() throws JMSException {
        if (isClosed()) throw new javax.jms.IllegalStateException("Consumer closed");
        RestMessage message;
        // Each poll asks the server to wait up to 60000 ms. Closing is noticed only after a poll
        // returns, so an open consumer waits without limit.
        long serverPollTimeout = 60000;
        do {
            message = restReceive(serverPollTimeout);
            if (message != null) return message;
        }
        while (! isClosed());
        return null;
    }

    public RestMessage receive(long timeout) throws JMSException {
        // A timeout of 0 means wait indefinitely and is routed to receive(), because restReceive
        // rejects 0. A negative value reaches restReceive and raises IllegalArgumentException.
        if (timeout == 0) return receive();
        if (isClosed()) throw new javax.jms.IllegalStateException("Consumer closed");
        return restReceive(timeout);
    }

    public RestMessage receiveNoWait() throws JMSException {
        // Uses a 1 ms server timeout, the smallest value restReceive accepts, since 0 would mean
        // block forever.
        return receive(1);
    } 

    private RestMessage restReceive(long timeout) throws JMSException {
        if (timeout < 0) throw new IllegalArgumentException("timeout < 0");
        if (timeout == 0) throw new IllegalArgumentException("timeout == 0");
        InputStream content = null;
        try {
            // This request carries no X-OC-RECEIVE-ID, so it cannot be cancelled by a DELETE to
            // /receives.
            HttpResponse resp = context.request(receivePath, "POST", "X-OC-TIMEOUT", String.valueOf(timeout));
            content = resp.getContent();
            return RestUtils.httpResponseToRestMessage(resp, session, destinationMaker);
        } catch (Exception exc) {
            RestUtils.throwJMSException(exc);
            // Reached only if throwJMSException returns normally. It also satisfies Java's rule
            // that every path must return or throw.
            throw new RuntimeException("Null exception in catch");
        } finally {
            if (content != null) {
                try {
                    content.close();                    
                } catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            }
        }
    }

    /**
     * Closes on the client side only, with no DELETE to the server. closed is set before the
     * listener is stopped, so the loop and public methods see the consumer as closed. A failure
     * while stopping is logged so the list removal still happens.
     */
    void localClose() {
        if (closed) return;
        try {
            closed = true;
            try {
                clearMessageListener();
            } catch (RuntimeException rtexc) {
                logger.log(Level.SEVERE, "Exception clearing MessageListener thread", rtexc);
            }
            synchronized (consumers) {
                consumers.remove(this);
            }
        } catch (RuntimeException rtexc) {
            throw rtexc; 
        }
    }

    /**
     * The consumer also counts as closed once its session is closed, even if close() was never
     * called.
     */
    boolean isClosed() {
        return closed || session.isClosed();
    }

    /**
     * The steps run in order: leave the shared list, stop the listener, then DELETE the
     * server-side consumer. closed is set in finally, so even a failed DELETE leaves the consumer
     * closed and a later close() returns at once.
     */
    public void close() throws JMSException {
        if (isClosed()) return;
        InputStream content = null;
        try {
            synchronized (consumers) {
                consumers.remove(this);
            }
            try {
                clearMessageListener();
            } catch (RuntimeException rtexc) {
                logger.log(Level.SEVERE, "Exception clearing MessageListener thread", rtexc);
            }
            content = context.request("/consumers/" + consumerName, "DELETE").getContent();
        } catch (Exception exc) {
            RestUtils.throwJMSException(exc);
        } finally {
            closed = true;
            if (content != null) {
                try {
                    content.close();                    
                } catch (Exception exc) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc);
                }
            } 
        }
    }

    public RestSession getSession() {
        return session;
    }

    public RestDestination getDestination() {
        return destination;
    }

    /**
     * A closed consumer raises the JMS IllegalStateException. A non-queue destination raises the
     * unchecked java.lang.IllegalStateException instead.
     */
    public RestQueue getQueue() throws JMSException {
        if (isClosed()) throw new javax.jms.IllegalStateException("Consumer closed");
        if (destination instanceof RestQueue) {
            return (RestQueue)destination;
        }
        throw new IllegalStateException("Destination is not a Queue");
    }

}
