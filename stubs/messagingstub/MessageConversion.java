/*
 * Stand-in of the messaging service, for running and testing the library on this machine.
 * It is not part of the library.
 */
package messagingstub;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cloud.messaging.client.RestUtils;
import oracle.cloud.messaging.util.ByteUtils;
import oracle.cloud.messaging.util.HttpUtils;

/**
 * Turns a send request (its X-OC headers and body) into a broker message, and a broker message
 * into the headers and body of a delivery. The broker message is a BytesMessage holding
 * the body bytes as sent; the REST message type and the Content-Type travel in provider
 * properties (JMS_ prefix) that are never written back as user properties.
 */
final class MessageConversion
{
    /** Provider property holding the X-OC-MESSAGE-TYPE of the send. */
    private static final String MESSAGE_TYPE_PROPERTY = "JMS_OCStubMessageType";

    /** Provider property holding the Content-Type of the send. */
    private static final String CONTENT_TYPE_PROPERTY = "JMS_OCStubContentType";

    /** Provider property set when the producer had message IDs disabled. */
    private static final String NO_MESSAGE_ID_PROPERTY = "JMS_OCStubNoMessageID";

    private MessageConversion()
    {
    }

    //--- Send ---//

    /**
     * Sends the message of a POST /producers/{p}/messages request and returns the sent broker
     * message, whose header fields the broker has set.
     */
    static Message send(MessagingContext.ProducerState producer, HttpServletRequest request, byte[] body,
        MessagingServiceStub service) throws JMSException, StubError
    {
        String destinationPath = request.getHeader("X-OC-DESTINATION");
        javax.jms.Destination destination = destinationPath == null ? null : service.resolve(destinationPath);
        if (destinationPath == null && producer.destinationPath != null)
        {
            // The default destination may have been deleted since the producer was made.
            service.resolve(producer.destinationPath);
        }
        BytesMessage message = toBrokerMessage(producer.session.session, request, body, service);
        if (!producer.messageIdsEnabled)
            message.setBooleanProperty(NO_MESSAGE_ID_PROPERTY, true);

        String modeHeader = request.getHeader("X-OC-DELIVERY-MODE");
        String priorityHeader = request.getHeader("X-OC-PRIORITY");
        String ttlHeader = request.getHeader("X-OC-TTL");
        int deliveryMode = modeHeader == null ? producer.producer.getDeliveryMode() : deliveryMode(modeHeader);
        int priority;
        try
        {
            priority = priorityHeader == null ? producer.producer.getPriority() : Integer.parseInt(priorityHeader);
        }
        catch (NumberFormatException exc)
        {
            throw StubError.badRequest("Malformed X-OC-PRIORITY '" + priorityHeader + "'");
        }
        long timeToLive = ttlHeader == null ? producer.producer.getTimeToLive() : timeToLive(ttlHeader);
        if (destination == null)
            producer.producer.send(message, deliveryMode, priority, timeToLive);
        else
            producer.producer.send(destination, message, deliveryMode, priority, timeToLive);
        return message;
    }

    private static BytesMessage toBrokerMessage(Session session, HttpServletRequest request, byte[] body,
        MessagingServiceStub service) throws JMSException, StubError
    {
        BytesMessage message = session.createBytesMessage();
        message.writeBytes(body);
        String type = request.getHeader("X-OC-MESSAGE-TYPE");
        if (type != null)
            message.setStringProperty(MESSAGE_TYPE_PROPERTY, type);
        String contentType = request.getHeader("Content-Type");
        if (contentType != null)
            message.setStringProperty(CONTENT_TYPE_PROPERTY, contentType);
        String correlationId = request.getHeader("X-OC-CORRELATION-ID");
        if (correlationId != null)
            message.setJMSCorrelationID(correlationId);
        String jmsType = request.getHeader("X-OC-JMS-TYPE");
        if (jmsType != null)
            message.setJMSType(unescape("X-OC-JMS-TYPE", jmsType));
        String replyTo = request.getHeader("X-OC-REPLY-TO");
        if (replyTo != null)
            message.setJMSReplyTo(service.resolveReplyTo(replyTo));
        String groupId = request.getHeader("X-OC-GROUP-ID");
        if (groupId != null)
            message.setStringProperty("JMSXGroupID", unescape("X-OC-GROUP-ID", groupId));
        String groupSeq = request.getHeader("X-OC-GROUP-SEQ");
        if (groupSeq != null)
        {
            try
            {
                message.setIntProperty("JMSXGroupSeq", Integer.parseInt(groupSeq));
            }
            catch (NumberFormatException exc)
            {
                throw messageFormat("Malformed X-OC-GROUP-SEQ '" + groupSeq + "'");
            }
        }

        // User properties, decoded as the library's receiving side does, so that the broker's
        // selectors see typed values.
        for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();)
        {
            String headerName = names.nextElement();
            for (RestUtils.PropertyType propertyType : RestUtils.PropertyType.values())
            {
                String rawName = propertyType.getRawPropertyName(headerName);
                if (rawName == null)
                    continue;
                String value = request.getHeader(headerName);
                String propertyName;
                if (headerName.regionMatches(true, 0, "X-OC-GENERAL-", 0, "X-OC-GENERAL-".length()))
                {
                    try
                    {
                        propertyName = ByteUtils.hexPairsToUTF8(rawName.toUpperCase());
                        value = ByteUtils.hexPairsToUTF8(value.toUpperCase());
                    }
                    catch (IOException | IllegalArgumentException exc)
                    {
                        throw messageFormat("Malformed property header '" + headerName + "'");
                    }
                }
                else
                    propertyName = rawName.toLowerCase();
                try
                {
                    message.setObjectProperty(propertyName, propertyType.getValue(value));
                }
                catch (IllegalArgumentException exc)
                {
                    throw messageFormat("Bad property '" + propertyName + "': " + exc.getMessage());
                }
                break;
            }
        }
        return message;
    }

    /**
     * Writes the reply of a send: X-OC-DESTINATION, X-OC-DELIVERY-MODE, X-OC-EXPIRATION,
     * X-OC-TIMESTAMP, X-OC-PRIORITY and, when IDs are enabled, X-OC-MESSAGE-ID.
     */
    static void writeSendHeaders(HttpServletResponse response, Message message, MessagingServiceStub service)
        throws JMSException
    {
        String destination = service.pathOf(message.getJMSDestination());
        if (destination != null)
            response.setHeader("X-OC-DESTINATION", destination);
        response.setHeader("X-OC-DELIVERY-MODE",
            message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "persistent" : "non_persistent");
        response.setHeader("X-OC-EXPIRATION", Long.toString(message.getJMSExpiration()));
        response.setHeader("X-OC-TIMESTAMP", Long.toString(message.getJMSTimestamp()));
        response.setHeader("X-OC-PRIORITY", Integer.toString(message.getJMSPriority()));
        if (message.getJMSMessageID() != null && !message.propertyExists(NO_MESSAGE_ID_PROPERTY))
            response.setHeader("X-OC-MESSAGE-ID", message.getJMSMessageID());
    }

    //--- Delivery ---//

    /** Writes "no message": 200, X-OC-NULL and an empty body. */
    static void writeNoMessage(HttpServletResponse response)
    {
        response.setHeader("X-OC-NULL", "true");
        response.setContentLength(0);
    }

    /**
     * Writes a delivered message (receive or browse) as headers and body.
     *
     * @param received true for a receive (it gets X-OC-RCV-TIMESTAMP), false for a browse.
     */
    static void writeMessage(HttpServletResponse response, Message message, MessagingServiceStub service,
        boolean received) throws JMSException, IOException
    {
        String type = message.getStringProperty(MESSAGE_TYPE_PROPERTY);
        if (type != null)
            response.setHeader("X-OC-MESSAGE-TYPE", type);
        writeSendHeaders(response, message, service);
        response.setHeader("X-OC-REDELIVERED", Boolean.toString(message.getJMSRedelivered()));
        if (message.getJMSCorrelationID() != null)
            response.setHeader("X-OC-CORRELATION-ID", message.getJMSCorrelationID());
        if (message.getJMSReplyTo() != null)
        {
            String replyTo = service.pathOf(message.getJMSReplyTo());
            if (replyTo != null)
                response.setHeader("X-OC-REPLY-TO", replyTo);
        }
        if (message.getJMSType() != null)
            response.setHeader("X-OC-JMS-TYPE", escape(message.getJMSType()));
        response.setHeader("X-OC-DELIVERY-COUNT", Integer.toString(message.getIntProperty("JMSXDeliveryCount")));
        String groupId = message.getStringProperty("JMSXGroupID");
        if (groupId != null)
            response.setHeader("X-OC-GROUP-ID", escape(groupId));
        int groupSeq = message.getIntProperty("JMSXGroupSeq");
        if (groupSeq != 0)
            response.setHeader("X-OC-GROUP-SEQ", Integer.toString(groupSeq));
        if (received)
            response.setHeader("X-OC-RCV-TIMESTAMP", Long.toString(System.currentTimeMillis()));
        writeProperties(response, message);

        String contentType = message.getStringProperty(CONTENT_TYPE_PROPERTY);
        if (contentType != null)
        {
            // Put into Jetty's header fields directly: setHeader would rewrite a media type that
            // Jetty knows (text/plain; charset=UTF-8 becomes text/plain;charset=utf-8).
            ((org.eclipse.jetty.server.Response) response).getHttpFields().put("Content-Type", contentType);
        }
        byte[] body = new byte[0];
        if (message instanceof BytesMessage)
        {
            BytesMessage bytes = (BytesMessage) message;
            bytes.reset();
            body = new byte[(int) bytes.getBodyLength()];
            bytes.readBytes(body);
        }
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    /**
     * Writes the user properties exactly as the library's producer encodes them: the regular
     * form X-OC-T-PROPERTY-name when the name is a legal header name in lower case and, for a
     * string, the value is a legal header value without ','; otherwise the GENERAL form with
     * the UTF-8 name and value in upper-case hex.
     */
    private static void writeProperties(HttpServletResponse response, Message message) throws JMSException
    {
        for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();)
        {
            String name = (String) names.nextElement();
            // JMSX properties have their own headers; JMS_ ones are the provider's.
            if (name.startsWith("JMSX") || name.startsWith("JMS_"))
                continue;
            Object value = message.getObjectProperty(name);
            String type;
            String text;
            if (value instanceof Boolean)
            {
                type = "BOOLEAN";
                text = value.toString();
            }
            else if (value instanceof Byte)
            {
                type = "BYTE";
                text = ByteUtils.byteToHexPair((Byte) value).toUpperCase();
            }
            else if (value instanceof Short)
            {
                type = "SHORT";
                text = value.toString();
            }
            else if (value instanceof Integer)
            {
                type = "INT";
                text = value.toString();
            }
            else if (value instanceof Long)
            {
                type = "LONG";
                text = value.toString();
            }
            else if (value instanceof Float)
            {
                type = "FLOAT";
                text = value.toString();
            }
            else if (value instanceof Double)
            {
                type = "DOUBLE";
                text = value.toString();
            }
            else if (value instanceof String)
            {
                type = "STRING";
                text = (String) value;
            }
            else
                continue;
            boolean regular = HttpUtils.isLegalHeaderName(name) && name.equals(name.toLowerCase())
                && (!(value instanceof String) || (HttpUtils.isLegalHeaderValue(text) && text.indexOf(',') < 0));
            if (regular)
                response.setHeader("X-OC-" + type + "-PROPERTY-" + name, text);
            else
            {
                try
                {
                    response.setHeader("X-OC-GENERAL-" + type + "-PROPERTY-" + ByteUtils.stringToHexPairs(name, "UTF-8").toUpperCase(),
                        ByteUtils.stringToHexPairs(text, "UTF-8").toUpperCase());
                }
                catch (IOException exc)
                {
                    throw new JMSException("UTF-8 not supported");
                }
            }
        }
    }

    //--- Header values ---//

    /** Parses persistent / non_persistent. */
    static int deliveryMode(String value) throws StubError
    {
        if ("persistent".equals(value))
            return DeliveryMode.PERSISTENT;
        if ("non_persistent".equals(value))
            return DeliveryMode.NON_PERSISTENT;
        throw StubError.badRequest("Unknown X-OC-DELIVERY-MODE '" + value + "'");
    }

    /** Parses a time to live: "maximum" (0 for the broker) or milliseconds. */
    static long timeToLive(String value) throws StubError
    {
        if ("maximum".equals(value))
            return 0;
        try
        {
            long ttl = Long.parseLong(value);
            if (ttl >= 0)
                return ttl;
        }
        catch (NumberFormatException exc)
        {
            // Reported below.
        }
        throw StubError.badRequest("Malformed X-OC-TTL '" + value + "'");
    }

    /**
     * Returns the selector of a consumer or browser request: X-OC-SELECTOR as it is, or
     * X-OC-ESELECTOR unescaped; null when there is none or it is empty.
     */
    static String selector(HttpServletRequest request) throws StubError
    {
        String selector = request.getHeader("X-OC-SELECTOR");
        if (selector == null)
        {
            String escaped = request.getHeader("X-OC-ESELECTOR");
            if (escaped != null)
            {
                try
                {
                    selector = HttpUtils.unReversiblyEscapedHeaderValue(escaped);
                }
                catch (ParseException exc)
                {
                    throw new StubError(400, "javax.jms.InvalidSelectorException", "Malformed X-OC-ESELECTOR: " + exc.getMessage());
                }
            }
        }
        return selector == null || selector.isEmpty() ? null : selector;
    }

    private static String unescape(String headerName, String value) throws StubError
    {
        try
        {
            return HttpUtils.unReversiblyEscapedHeaderValue(value);
        }
        catch (ParseException exc)
        {
            throw messageFormat("Malformed " + headerName + " '" + value + "'");
        }
    }

    private static String escape(String value) throws JMSException
    {
        try
        {
            return HttpUtils.reversiblyEscapedHeaderValue(value);
        }
        catch (ParseException exc)
        {
            JMSException jmsexc = new JMSException("Cannot escape '" + value + "'");
            jmsexc.initCause(exc);
            throw jmsexc;
        }
    }

    private static StubError messageFormat(String message)
    {
        return new StubError(400, "javax.jms.MessageFormatException", message);
    }
}
