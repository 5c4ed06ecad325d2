/*
 * Lists the REST-JMS request parameters, pairing each one's query-string name with its HTTP header
 * name so a caller can send the same setting either way.
 */
package oracle.cloud.messaging.util;

/**
 * This enumeration captures the set of REST-JMS parameters, each with its query parameter name
 * and its header name.
 */
public enum RestParameter {

    ACK_MODE("ackMode", "X-OC-ACK-MODE"),

    ACTION("action", "X-OC-ACTION"),

    CLIENT_ID("clientId", "X-OC-CLIENT-ID"),

    CONNECTION("connection", "X-OC-CONNECTION"),

    MII("mii", "X-OC-MII"),

    CONNECTION_MII("connectionMii", "X-OC-CONNECTION-MII"),

    /**
     * This and several other header names here, such as X-OC-DESTINATION and X-OC-PRIORITY, are
     * the same strings RestMessageHeader reads back from responses.
     */
    CORRELATION_ID("correlationId", "X-OC-CORRELATION-ID"),

    /** @see javax.jms.DeliveryMode */
    DELIVERY_MODE("deliveryMode", "X-OC-DELIVERY-MODE"),

    DESTINATION("destination", "X-OC-DESTINATION"),

    EXCEPTION_LISTENER("exceptionListener", "X-OC-EXCEPTION-LISTENER"),

    JMS_TYPE("jmsType", "X-OC-JMS-TYPE"),

    LOCAL_MODE("localMode", "X-OC-LOCAL-MODE"),

    MESSAGE_ID_ENABLED("messageIdEnabled", "X-OC-MESSAGE-ID-ENABLED"),

    /** JMS message priority. */
    PRIORITY("priority", "X-OC-PRIORITY"),

    RECEIVE_ID("receiveId", "X-OC-RECEIVE-ID"),

    REPLY_TO("replyTo", "X-OC-REPLY-TO"),

    SELECTOR("selector", "X-OC-SELECTOR"),

    ESELECTOR("eselector", "X-OC-ESELECTOR"),

    SESSION("session", "X-OC-SESSION"),

    SUBSCRIPTION_NAME("subscriptionName", "X-OC-SUBSCRIPTION-NAME"),

    TIMEOUT("timeout", "X-OC-TIMEOUT"),

    TOPIC_NAME("topicName", "X-OC-TOPIC-NAME"),

    TRANSACTED("transacted", "X-OC-TRANSACTED"),

    TTL("ttl", "X-OC-TTL"),

    MESSAGE_TYPE("messageType", "X-OC-MESSAGE-TYPE"),

    GROUP_ID("groupId", "X-OC-GROUP-ID"),

    GROUP_SEQ("groupSeq", "X-OC-GROUP-SEQ"),

    VERIFICATION_TOKEN("verificationToken", "X-OC-VERIFICATION-TOKEN");

    /**
     * Both fields are set once by the constructor and only read afterwards through the getters
     * below.
     */
    private String queryString = null;
    private String header = null;

    RestParameter(String queryString, String header) {
        this.queryString = queryString;
        this.header = header;
    }

    /**
     * Returns the name used in a query string, e.g. "ackMode" for ACK_MODE.
     */
    public String getQueryString() {
        return this.queryString;
    }

    /**
     * Returns the request header name, e.g. "X-OC-ACK-MODE" for ACK_MODE.
     */
    public String getHeader() {
        return this.header;
    }

}
