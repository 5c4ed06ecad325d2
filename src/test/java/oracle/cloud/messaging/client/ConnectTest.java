/*
 * Checks connection setup. Each connection gets its own messaging context id and reports the
 * server version, JMS 1.1 metadata and the four JMSX property names in a fixed order. A wrong
 * password is refused with JMSSecurityException while the right one works on the same factory. A
 * client ID can be set only before the connection is first used, can come from the factory, and
 * cannot be one another open connection already holds.
 */
package oracle.cloud.messaging.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSSecurityException;
import javax.jms.Session;

import oracle.cloud.messaging.VersionInfo;

import org.junit.jupiter.api.Test;

/** Connecting to the service. */
class ConnectTest extends ServiceTestBase {

    @Test
    void connectionOpensAMessagingContextWithMetadata() throws Exception {
        // The cast to RestConnection reaches the context id and server version, which plain
        // Connection lacks; two connections are opened so their ids can be compared.
        RestConnection connection = (RestConnection) open();
        RestConnection other = (RestConnection) open();
        assertNotNull(connection.getMessagingContextId());
        assertTrue(!connection.getMessagingContextId().equals(other.getMessagingContextId()));
        assertEquals("1.0.0", connection.getServerVersion());

        ConnectionMetaData metaData = connection.getMetaData();
        assertEquals("1.1", metaData.getJMSVersion());
        assertEquals(1, metaData.getJMSMajorVersion());
        assertEquals(1, metaData.getJMSMinorVersion());
        assertEquals(VersionInfo.getVersion(), metaData.getProviderVersion());
        assertEquals(1, metaData.getProviderMajorVersion());
        // getJMSXPropertyNames returns a raw Enumeration, hence the suppressed unchecked warning;
        // the list must match in exactly this order.
        @SuppressWarnings("unchecked")
        List<String> jmsx = Collections.list(metaData.getJMSXPropertyNames());
        assertEquals(List.of("JMSXDeliveryCount", "JMSXGroupID", "JMSXGroupSeq", "JMSXRcvTimestamp"), jmsx);

        connection.close();
        // Once the connection is closed, getMetaData throws the JMS IllegalStateException.
        assertThrows(IllegalStateException.class, () -> connection.getMetaData());
    }

    @Test
    void wrongCredentialsAreRefused() throws Exception {
        RestConnectionFactory factory = service.getConnectionFactory();
        assertThrows(JMSSecurityException.class, () -> factory.createConnection(USER, "wrong"));
        // The right password on the same factory succeeds, so the refusal above came from the
        // password alone.
        track(factory.createConnection(USER, PASSWORD)).close();
    }

    @Test
    void clientIdIsSettableBeforeFirstUseOnly() throws Exception {
        Connection connection = open();
        String clientId = name("client");
        connection.setClientID(clientId);
        assertEquals(clientId, connection.getClientID());
        // Creating a session counts as first use: after it setClientID is refused and the ID set
        // earlier is kept.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertThrows(IllegalStateException.class, () -> connection.setClientID(name("client")));
        assertEquals(clientId, connection.getClientID());

        // A factory given a client ID hands it to its connections; the "b" suffix keeps it apart
        // from the ID still held by the first connection.
        Connection fromFactory = track(service.getConnectionFactory(clientId + "b").createConnection());
        assertEquals(clientId + "b", fromFactory.getClientID());
        Connection second = open();
        // An ID already held by another open connection is refused with InvalidClientIDException.
        assertThrows(InvalidClientIDException.class, () -> second.setClientID(clientId));
    }
}
