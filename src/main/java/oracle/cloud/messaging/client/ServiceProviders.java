package oracle.cloud.messaging.client;

/**
 * Enumerates the service providers.
 */
public enum ServiceProviders
{
    /**
     * ActiveMQ 5.6.0
     */
    ACTIVEMQ560,

    /**
     * WebLogic 11g JMS
     */
    WEBLOGIC11GJMS
}
