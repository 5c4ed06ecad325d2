/*
 * Maps REST-JMS response headers onto the header fields of a JMS Message. Each constant holds an
 * HTTP header name, the JMS field name used in error messages, and a required flag, and overrides
 * copy to move its one header into the message. Every copy first calls the shared uniqueHeader
 * helper, which rejects repeated headers and missing required ones, then parses the text and calls
 * the matching Message setter. Destination-valued headers are split by path prefix and built
 * through the caller's DestinationMaker. Every parse or format failure surfaces as a JMSException.
 */
package oracle.cloud.messaging.util;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

/**
 * This enumeration represents the REST-JMS headers recognized and/or required by the REST brokerage
 * services. Besides the names and flags, each enumeration member knows how to set one or more JMS
 * <code>Message</code> parts with its header contents, from a map of REST-JMS headers.
 */
public enum RestMessageHeader {

    /**
     * Required, so a response without X-OC-DESTINATION makes copy throw instead of leaving the
     * destination unset.
     */
    DESTINATION("X-OC-DESTINATION", "JMSDestination", true) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String destS = uniqueHeader(this, headers);
            if (destS == null) {
                return;
            }
            // The prefix picks the destination kind and the rest becomes the name, e.g.
            // "/queues/orders" calls createQueue("orders") and "/temporaryTopics/t1" calls
            // createTemporaryTopic("t1").
            if (destS.startsWith("/queues/")) {
                message.setJMSDestination(dm.createQueue(destS.substring("/queues/".length())));
            } else if (destS.startsWith("/topics/")) {
                message.setJMSDestination(dm.createTopic(destS.substring("/topics/".length())));
            } else if (destS.startsWith("/temporaryQueues/")) {
                message.setJMSDestination(dm.createTemporaryQueue(destS.substring("/temporaryQueues/".length())));
            } else if (destS.startsWith("/temporaryTopics/")) {
                message.setJMSDestination(dm.createTemporaryTopic(destS.substring("/temporaryTopics/".length())));
            } else {
                // Any value without one of the four prefixes, such as a bare "orders", is rejected
                // here.
                throw new JMSException("Malformed JMSDestination: \'" + destS + "\'");
            }
        }

    },
    DELIVERY_MODE("X-OC-DELIVERY-MODE", "JMSDeliveryMode", true) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String delModeS = uniqueHeader(this, headers);
            if (delModeS == null) {
                return;
            }
            // JMSUtils maps the header text to a delivery-mode value, and its toCode result is the
            // integer the message stores.
            message.setJMSDeliveryMode(JMSUtils.deliveryModeFromStringValue(delModeS).toCode());
        }

    },
    EXPIRATION("X-OC-EXPIRATION", "JMSExpiration", true) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String expS = uniqueHeader(this, headers);
            if (expS == null) {
                return;
            }
            try {
                // Parsed as a decimal long, so "0" gives 0 while "soon" or an empty value fails;
                // the NumberFormatException is attached through initCause because this
                // JMSException constructor takes no cause.
                message.setJMSExpiration(Long.parseLong(expS));
            } catch (NumberFormatException nfexc) {
                JMSException jmsexc = new JMSException("Ill-formed JMSExpiration: \'" + expS + "\'");
                jmsexc.initCause(nfexc);
                throw jmsexc;
            }
        }

    },
    PRIORITY("X-OC-PRIORITY", "JMSPriority", true) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String priS = uniqueHeader(this, headers);
            if (priS == null) {
                return;
            }
            try {
                // The parsed integer goes to setJMSPriority exactly as given, e.g. "4" sets
                // priority 4.
                message.setJMSPriority(Integer.parseInt(priS));
            } catch (NumberFormatException nfexc) {
                JMSException jmsexc = new JMSException("Ill-formed JMSPriority: \'" + priS + "\'");
                jmsexc.initCause(nfexc);
                throw jmsexc;
            }
        }

    },
    /**
     * Not required, so a response without X-OC-MESSAGE-ID leaves the message ID as it was.
     */
    MESSAGE_ID("X-OC-MESSAGE-ID", "JMSMessageID", false) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String id = uniqueHeader(this, headers);
            if (id != null) {
                message.setJMSMessageID(id);
            }
        }

    },
    TIMESTAMP("X-OC-TIMESTAMP", "JMSTimestamp", true) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String tsS = uniqueHeader(this, headers);
            if (tsS == null) {
                return;
            }
            try {
                message.setJMSTimestamp(Long.parseLong(tsS));
            } catch (NumberFormatException nfexc) {
                JMSException jmsexc = new JMSException("Ill-formed JMSTimestamp: \'" + tsS + "\'");
                jmsexc.initCause(nfexc);
                throw jmsexc;
            }
        }

    },
    CORRELATION_ID("X-OC-CORRELATION-ID", "JMSCorrelationID", false) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String id = uniqueHeader(this, headers);
            if (id != null) {
                message.setJMSCorrelationID(id);
            }
        }

    },
    /**
     * Optional, but when present it follows the same four-prefix scheme as DESTINATION and fails
     * the same way on other forms.
     */
    REPLY_TO("X-OC-REPLY-TO", "JMSReplyTo", false) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String replyToS = uniqueHeader(this, headers);
            if (replyToS == null) {
                return;
            }
            if (replyToS.startsWith("/queues/")) {
                message.setJMSReplyTo(dm.createQueue(replyToS.substring("/queues/".length())));
            } else if (replyToS.startsWith("/topics/")) {
                message.setJMSReplyTo(dm.createTopic(replyToS.substring("/topics/".length())));
            } else if (replyToS.startsWith("/temporaryQueues/")) {
                message.setJMSReplyTo(dm.createTemporaryQueue(replyToS.substring("/temporaryQueues/".length())));
            } else if (replyToS.startsWith("/temporaryTopics/")) {
                message.setJMSReplyTo(dm.createTemporaryTopic(replyToS.substring("/temporaryTopics/".length())));
            } else {
                throw new JMSException("Malformed JMSReplyTo: \'" + replyToS + "\'");
            }
        }

    },
    REDELIVERED("X-OC-REDELIVERED", "JMSRedelivered", true) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String redelS = uniqueHeader(this, headers);
            if (redelS == null) {
                return;
            }
            boolean redel;
            // Compared without case, so "TRUE" and "False" are accepted, while "yes" or "1" throw.
            if (redelS.equalsIgnoreCase("true")) {
                redel = true;
            } else if (redelS.equalsIgnoreCase("false")) {
                redel = false;
            } else {
                throw new JMSException("Ill-formed JMSRedelivered: \'" + redelS + "\'");
            }
            message.setJMSRedelivered(redel);
        }

    },
    JMS_TYPE("X-OC-JMS-TYPE", "JMSType", false) {

        @Override
        public void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
        throws JMSException {
            String jmsType = uniqueHeader(this, headers);
            if (jmsType == null) {
                return;
            }
            try {
                // The raw header text is passed through HttpUtils.unReversiblyEscapedHeaderValue
                // before it is set; a ParseException from it becomes a JMSException carrying the
                // raw value and the cause.
                jmsType = HttpUtils.unReversiblyEscapedHeaderValue(jmsType);
            } catch (ParseException pexc) {
                JMSException jmsexc = new JMSException("Ill-formed escaped JMSType header: \'" + jmsType + "\'");
                jmsexc.initCause(pexc);
                throw jmsexc;
            }
            message.setJMSType(jmsType);
        }

    };

    // /////////
    // CLASS //
    // /////////

    /**
     * The <code>DestinationMaker</code>'s <code>createXXX</code> methods are used when the JMS
     * destination headers (<code>Destination</code>, <code>ReplyTo</code>) are transferred from
     * non-exception REST-JMS response headers to non-exception JMS <code>Message</code>s.
     */
    public static interface DestinationMaker {

        /**
         * Receives only the name left after "/queues/" is stripped from the header value.
         */
        public Queue createQueue(String queueName)
        throws JMSException;

        public Topic createTopic(String topicName)
        throws JMSException;

        /**
         * Receives the text after "/temporaryQueues/", used as the name of the temporary queue.
         */
        public TemporaryQueue createTemporaryQueue(String generatedQueueName)
        throws JMSException;

        public TemporaryTopic createTemporaryTopic(String generatedTopicName)
        throws JMSException;

    }

    //////////////
    // INSTANCE //
    //////////////

    private String name = null;
    /**
     * Used only to build the error messages in uniqueHeader.
     */
    private String jmsName = null;
    /**
     * Boxed from the constructor's primitive argument, so it is never null when uniqueHeader
     * unboxes it.
     */
    private Boolean required = null;

    RestMessageHeader(String name, String jmsName, boolean required) {
        this.name = name;
        this.jmsName = jmsName;
        this.required = required;
    }

    /**
     * Transfers REST-JMS header content that is optionally associated with this class to
     * the <code>message</code> argument.
     */
    public abstract void copy(Map<String, List<String>> headers, Message message, DestinationMaker dm)
            throws JMSException;

    // Returns the single value of the given header, enforcing its required flag.
    private static String uniqueHeader(RestMessageHeader header, Map<String, List<String>> headers)
            throws JMSException {
        try {
            // Looked up by the constant's HTTP header name; a repeated header raises
            // MultipleHeaderValueException, handled below.
            String value = HttpUtils.uniqueHeader(headers, header.name);
            // A missing required header fails with the JMS field name, e.g. no X-OC-PRIORITY gives
            // "Unable to obtain JMSPriority header"; an optional one returns null, which each copy
            // treats as leaving the message unchanged.
            if (header.required && (value == null)) {
                throw new JMSException("Unable to obtain " + header.jmsName + " header");
            }
            return value;
        } catch (MultipleHeaderValueException mhvexc) {
            // Repeated values are rejected for every constant, required or not.
            throw new JMSException("Multiple values of " + header.jmsName + " header");
        }
    }

}
