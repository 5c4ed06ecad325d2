/*
 * Each accepted URI must yield its two names and come back unchanged from asURIString, and each
 * refused one must throw NamespaceException. A serialized copy must then match the original in
 * every accessor and in equals.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.cloud.messaging.common.NamespaceException;

import org.junit.jupiter.api.Test;

/**
 * Guards which service URIs MessagingServiceNamespace accepts, the service and identity-domain names it
 * derives from them, and that a serialized namespace (kept inside a connection factory) parses again.
 */
class MessagingServiceNamespaceTest
{
    @Test
    void acceptedAndRejectedURIs() throws Exception
    {
        // Rows are URI, service and domain. The segment is split at its first hyphen, so a-b-c
        // gives a and b-c; http, a port, a segment without the messaging prefix and trailing path
        // are all accepted.
        String[][] accepted = {
            { "https://host/messaging/svc-dom", "svc", "dom" },
            { "http://host:8080/svc-dom", "svc", "dom" },
            { "https://host/messaging/svc-dom/more/path", "svc", "dom" },
            { "https://host/messaging/a-b-c", "a", "b-c" },
        };
        for (String[] a : accepted) {
            MessagingServiceNamespace namespace = new MessagingServiceNamespace(a[0]);
            assertEquals(a[1], namespace.getServiceName(), a[0]);
            assertEquals(a[2], namespace.getIdentityDomainName(), a[0]);
            assertEquals(a[0], namespace.asURIString());
        }
        // Refused here: a segment with no hyphen, svc-dom under a prefix other than messaging, no
        // path at all, a dot in the segment and a space in the path.
        for (String uri : new String[] { "https://host/messaging/svcdom", "https://host/other/svc-dom",
                                         "https://host/", "https://host/messaging/svc-dom.x", "https://host/a b-c" }) {
            assertThrows(NamespaceException.class, () -> new MessagingServiceNamespace(uri), uri);
        }
    }

    @Test
    void serializationRoundTrip() throws Exception
    {
        MessagingServiceNamespace namespace = new MessagingServiceNamespace("https://host/messaging/svc-dom/x");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before toByteArray reads the bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(namespace);
        }
        MessagingServiceNamespace copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (MessagingServiceNamespace) in.readObject();
        }
        assertEquals(namespace.asURIString(), copy.asURIString());
        assertEquals("svc", copy.getServiceName());
        assertEquals("dom", copy.getIdentityDomainName());
        assertEquals(namespace, copy);
        assertEquals(namespace.asString(), copy.asString());
    }
}
