/*
 * Builds HttpExceptions from in-memory HTTP error responses and passes them, along with
 * client-side exceptions, to RestUtils.throwJMSException. Each case then checks the class, message
 * and cause of what is thrown. A JSON body naming a javax.jms exception class picks that class,
 * and its exceptionMessage becomes the message unless the caller passes one. Unknown classes,
 * non-JSON bodies and the body with an extra decimal field give a plain JMSException with an empty
 * message. A 404 with no body gives IllegalStateException.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import oracle.cloud.messaging.util.AuthenticationFailureException;
import oracle.cloud.messaging.util.HttpException;
import oracle.cloud.messaging.util.MessagingContextExpiredException;

import org.junit.jupiter.api.Test;

/**
 * Guards RestUtils.throwJMSException: the JMS exception a caller gets for each error the service sends
 * (its status and JSON error body) and for the client-side failures of a request.
 */
class ErrorMappingTest
{
    /**
     * Wraps a fake HttpURLConnection that reports the given status and serves the body as UTF-8
     * from its error stream, or no error stream when the body is null. connect and disconnect do
     * nothing, so no network is used.
     */
    private static HttpException http(int code, String body) throws IOException
    {
        return HttpException.getInstance(new HttpURLConnection(new URL("http://host/")) {
            public int getResponseCode() { return code; }
            public InputStream getErrorStream()
            {
                return (body == null) ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }
            public Map<String, List<String>> getHeaderFields() { return Map.of(); }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
            public void connect() { }
        });
    }

    /**
     * The exceptionMessage is fixed; the assertions below expect it as the mapped message whenever
     * the caller passes none.
     */
    private static String json(String exceptionClass)
    {
        return "{\"errorCode\":\"urn:oracle:cloud:errorcode:messaging:operationFailed\",\"exceptionClass\":\""
            + exceptionClass + "\",\"exceptionMessage\":\"Queue 'nope' not found\"}";
    }

    /**
     * Returns whatever throwJMSException throws; the assertion fails if it returns normally or
     * throws something other than a JMSException.
     */
    private static JMSException mapped(Exception exc, String message)
    {
        return assertThrows(JMSException.class, () -> RestUtils.throwJMSException(exc, message));
    }

    @Test
    void serviceErrors() throws Exception
    {
        Object[][] named = {
            { "javax.jms.InvalidDestinationException", InvalidDestinationException.class },
            { "javax.jms.InvalidSelectorException", InvalidSelectorException.class },
            { "javax.jms.IllegalStateException", javax.jms.IllegalStateException.class },
            { "javax.jms.JMSSecurityException", JMSSecurityException.class },
        };
        // Each named class must map to exactly that class, not merely a subclass, keep the body's
        // message and carry the HttpException as its cause.
        for (Object[] n : named) {
            HttpException hexc = http(400, json((String) n[0]));
            JMSException jmsexc = mapped(hexc, null);
            assertEquals(n[1], jmsexc.getClass());
            assertEquals("Queue 'nope' not found", jmsexc.getMessage());
            assertSame(hexc, jmsexc.getCause());
        }
        // The caller's message replaces the body's exceptionMessage, while the class still comes
        // from the body even with status 404.
        JMSException replaced = mapped(http(404, json("javax.jms.InvalidDestinationException")), "Unable to send");
        assertEquals(InvalidDestinationException.class, replaced.getClass());
        assertEquals("Unable to send", replaced.getMessage());

        // With no error stream at all, a 404 maps to IllegalStateException with the message
        // "Closed object"; with an empty body the caller's message is used.
        JMSException closed = mapped(http(404, null), null);
        assertEquals(javax.jms.IllegalStateException.class, closed.getClass());
        assertEquals("Closed object", closed.getMessage());
        assertEquals("Not there", mapped(http(404, ""), "Not there").getMessage());

        // Prefixing the body with an extra field holding 1.5 must also give a plain JMSException,
        // like an unknown class name or a non-JSON body.
        String notJson = json("javax.jms.InvalidDestinationException").replace("{", "{\"n\":1.5,");
        for (HttpException hexc : new HttpException[] { http(404, json("com.example.NoSuchException")),
                                                        http(500, "Internal Server Error"), http(500, notJson) }) {
            JMSException plain = mapped(hexc, null);
            // The HttpException's message labels whichever case fails.
            assertEquals(JMSException.class, plain.getClass(), hexc.getMessage());
            assertEquals("", plain.getMessage());
            assertSame(hexc, plain.getCause());
        }
    }

    @Test
    void clientFailures() throws Exception
    {
        // An authentication failure maps to JMSSecurityException, with a default message unless
        // the caller gives one, and keeps the original as cause.
        AuthenticationFailureException afexc = new AuthenticationFailureException();
        JMSException security = mapped(afexc, null);
        assertEquals(JMSSecurityException.class, security.getClass());
        assertEquals("Credentials rejected", security.getMessage());
        assertSame(afexc, security.getCause());
        assertEquals("Bad user", mapped(afexc, "Bad user").getMessage());

        // An expired messaging context maps to the JMS IllegalStateException.
        JMSException expired = mapped(new MessagingContextExpiredException(), null);
        assertEquals(javax.jms.IllegalStateException.class, expired.getClass());

        JMSException original = new InvalidSelectorException("bad selector");
        // A JMSException is rethrown as the very same object, and the caller's message is ignored.
        assertSame(original, mapped(original, "ignored"));

        IOException ioexc = new IOException("Connection reset");
        // Any other exception, here an IOException, is wrapped in a plain JMSException carrying
        // the caller's message.
        JMSException io = mapped(ioexc, "Unable to receive");
        assertEquals(JMSException.class, io.getClass());
        assertEquals("Unable to receive", io.getMessage());
        assertSame(ioexc, io.getCause());

        // A null exception throws nothing: the call returns and the test passes.
        RestUtils.throwJMSException(null, "nothing to map");
    }
}
