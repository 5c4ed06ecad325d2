package oracle.cloud.messaging.client;

import javax.jms.JMSException;

/**
 * Implementation of <code>OracleCloudDestination</code> using the REST-oriented client support type.
 */
public abstract class RestDestination implements OracleCloudDestination {
    // Documented in OracleCloudDestination
    @Override
    public abstract String getName() throws JMSException;

    // Documented in OracleCloudDestination
    @Override
    public abstract boolean isTemporary();
}
