/*
 * Checks the connection's inactivity timeout and end: a default of 300 seconds, a setter that
 * returns the accepted value and rejects zero, keep-alive holding a two-second context through 3.5
 * idle seconds, and, once the contexts are ended, an exception reported to the listener and new
 * sessions refused.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

/** The connection's timeout, keep-alive and end. */
class ConnectionLifeTest extends ServiceTestBase {

    @Test
    void timeoutIsAcceptedAndTheEndOfTheContextIsReported() throws Exception {
        RestConnection connection = (RestConnection) open();
        BlockingQueue<JMSException> told = new LinkedBlockingQueue<>();
        // Reported exceptions go into a blocking queue so the test can wait for one with a
        // timeout.
        connection.setExceptionListener(told::add);
        assertEquals(300, connection.getTimeoutInSeconds());
        assertEquals(2, connection.setTimeoutInSeconds(2));
        assertEquals(2, connection.getTimeoutInSeconds());
        assertThrows(IllegalArgumentException.class, () -> connection.setTimeoutInSeconds(0));

        // The keep-alive pings keep the context past its two seconds of inactivity.
        Thread.sleep(3500);
        // Creating a session here succeeds only if the context outlived its two-second timeout.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).close();

        // After endContexts the listener must be told within ten seconds, and the connection then
        // refuses to create sessions.
        stub.endContexts();
        assertNotNull(told.poll(10, TimeUnit.SECONDS));
        assertThrows(javax.jms.IllegalStateException.class,
                     () -> connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
    }
}
