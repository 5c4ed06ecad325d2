package oracle.cloud.messaging.client;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * A queue or topic of the messaging service.
 */
public interface OracleCloudDestination extends Destination
{
    /**
     * Returns the name of the destination within the service.
     *
     * @return the destination name.
     *
     * @throws JMSException on failure.
     */
    String getName() throws JMSException;

    /**
     * Returns whether the destination is temporary.
     *
     * @return whether the destination is temporary.
     */
    boolean isTemporary();
}
