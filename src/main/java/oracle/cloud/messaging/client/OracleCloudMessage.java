package oracle.cloud.messaging.client;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message of the messaging service.
 */
public interface OracleCloudMessage extends Message
{
    /**
     * Returns the names of the message's properties.
     *
     * @return the property names.
     *
     * @throws JMSException on failure.
     */
    Enumeration<String> getPropertyNames() throws JMSException;
}
