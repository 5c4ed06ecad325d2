package oracle.cloud.messaging.client;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A message whose body is a set of name-value pairs.
 */
public interface OracleCloudMapMessage extends OracleCloudMessage, MapMessage
{
    /**
     * Returns the names of the map's entries.
     *
     * @return the entry names.
     *
     * @throws JMSException on failure.
     */
    Enumeration<String> getMapNames() throws JMSException;
}
