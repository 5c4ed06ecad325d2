/*
 * Stand-in of the messaging service, for running and testing the library on this machine.
 * It is not part of the library.
 */
package messagingstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cloud.messaging.client.DurableSubscription;
import oracle.cloud.messaging.client.admin.properties.BacklogStats;
import oracle.cloud.messaging.client.admin.properties.BaseDestinationProperties;
import oracle.cloud.messaging.client.admin.properties.QueueProperties;
import oracle.cloud.messaging.client.admin.properties.QueuePropertiesCollection;
import oracle.cloud.messaging.client.admin.properties.ServiceProperties;
import oracle.cloud.messaging.client.admin.properties.TopicProperties;
import oracle.cloud.messaging.client.admin.properties.TopicPropertiesCollection;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.JSONUtils;
import oracle.cloud.messaging.util.MarshallingUtils;
import oracle.cloud.messaging.util.SubscriptionUtils;
import oracle.cloud.messaging.util.SupportedJMSXProperty;

/**
 * The one servlet of the stand-in. It finds "/api/v1" in the request path and dispatches on
 * the rest: the JMS resources (connections, sessions, producers, consumers, receives, browsers,
 * temporary destinations, subscriptions to delete), which live in a messaging context named by
 * the SID cookie, and the admin resources (queues, topics, subscriptions to list), which do not.
 * Response header names are written in the exact spelling the library looks up, and each at
 * most once.
 */
final class StubServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /** Version reported in X-OC-MESSAGING-SERVER-VERSION. */
    private static final String SERVER_VERSION = "1.0.0";

    private static final String ERROR_CODE = "urn:oracle:cloud:errorcode:messaging:operationFailed";

    private static final Set<String> JMS_RESOURCES = Set.of("connections", "maxInactiveInterval", "sessions",
        "producers", "consumers", "receives", "queueBrowsers", "temporaryQueues", "temporaryTopics");

    private final transient MessagingServiceStub service;

    StubServlet(MessagingServiceStub service)
    {
        this.service = service;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if (!service.acceptsAuthorization(request.getHeader("Authorization")))
        {
            response.setStatus(403);
            return;
        }
        String path = request.getRequestURI();
        int api = path.indexOf("/api/v1");
        String rest = api < 0 ? null : path.substring(api + "/api/v1".length());
        if (rest == null || !(rest.isEmpty() || rest.startsWith("/")))
        {
            response.setStatus(404);
            return;
        }
        List<String> parts = new ArrayList<>();
        for (String part : rest.split("/"))
        {
            if (!part.isEmpty())
                parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
        }
        String method = request.getMethod();
        String resource = parts.isEmpty() ? "" : parts.get(0);
        if (JMS_RESOURCES.contains(resource) || ("subscriptions".equals(resource) && "DELETE".equals(method)))
            handleJms(request, response, method, parts);
        else
            handleAdmin(request, response, method, parts);
    }

    //--- JMS requests ---//

    private void handleJms(HttpServletRequest request, HttpServletResponse response, String method, List<String> parts)
        throws IOException
    {
        MessagingContext context = service.findContext(sessionId(request));
        if (context == null || !context.begin())
        {
            context = service.newContext();
            context.begin();
            response.setHeader("X-OC-NEW-MESSAGING-CONTEXT", "true");
            response.setHeader("Set-Cookie", "SID=" + context.getId() + "; Path=/");
        }
        try
        {
            dispatchJms(context, request, response, method, parts);
        }
        catch (Exception exc)
        {
            writeError(response, exc);
        }
        finally
        {
            context.finish();
        }
    }

    private static String sessionId(HttpServletRequest request)
    {
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                if ("SID".equals(cookie.getName()))
                    return cookie.getValue();
            }
        }
        return null;
    }

    private void dispatchJms(MessagingContext context, HttpServletRequest request, HttpServletResponse response,
        String method, List<String> parts) throws Exception
    {
        String resource = parts.get(0);
        String name = parts.size() > 1 ? parts.get(1) : null;
        String sub = parts.size() > 2 ? parts.get(2) : null;
        if (parts.size() > 3)
            throw StubError.closedObject();
        switch (resource)
        {
        case "connections":
            if (!"0".equals(name) || sub != null)
                throw StubError.closedObject();
            if ("PUT".equals(method))
            {
                context.createConnection(request.getHeader("X-OC-CLIENT-ID"));
                response.setHeader("X-OC-MESSAGING-SERVER-VERSION", SERVER_VERSION);
                response.setHeader("X-OC-MESSAGING-CONTEXT-ID", context.getId());
                StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jmsxProperties>");
                for (SupportedJMSXProperty property : SupportedJMSXProperty.values())
                    body.append("<items>").append(property.getPropertyName()).append("</items>");
                body.append("</jmsxProperties>");
                writeBody(response, "application/xml", body.toString());
                return;
            }
            if ("POST".equals(method))
            {
                String clientId = request.getHeader("X-OC-CLIENT-ID");
                String action = request.getHeader("X-OC-ACTION");
                if (clientId != null)
                    context.setClientId(clientId);
                if ("start".equals(action))
                    context.startConnection();
                else if ("stop".equals(action))
                    context.stopConnection();
                else if (action != null)
                    throw StubError.badRequest("Unknown X-OC-ACTION '" + action + "'");
                return;
            }
            if ("DELETE".equals(method))
            {
                context.closeConnection();
                return;
            }
            break;
        case "maxInactiveInterval":
            if (name != null)
                throw StubError.closedObject();
            if ("GET".equals(method))
            {
                response.setHeader("X-OC-MII", Integer.toString(context.getMaxInactiveInterval()));
                return;
            }
            if ("POST".equals(method))
            {
                int seconds = intHeader(request, "X-OC-MII");
                if (seconds < 0)
                    throw StubError.badRequest("Negative X-OC-MII");
                if (seconds == 0)
                    service.endContext(context);
                else
                    context.setMaxInactiveInterval(seconds);
                response.setHeader("X-OC-MII", Integer.toString(seconds));
                return;
            }
            break;
        case "sessions":
            if (name == null || sub != null)
                throw StubError.closedObject();
            if ("PUT".equals(method))
            {
                context.createSession(name, "true".equals(request.getHeader("X-OC-TRANSACTED")),
                    request.getHeader("X-OC-ACK-MODE"));
                return;
            }
            if ("POST".equals(method))
            {
                context.sessionAction(name, request.getHeader("X-OC-ACTION"));
                return;
            }
            if ("DELETE".equals(method))
            {
                context.closeSession(name);
                return;
            }
            break;
        case "producers":
            if (name == null)
                throw StubError.closedObject();
            if ("messages".equals(sub) && "POST".equals(method))
            {
                byte[] body = request.getInputStream().readAllBytes();
                Message sent = MessageConversion.send(context.producer(name), request, body, service);
                MessageConversion.writeSendHeaders(response, sent, service);
                return;
            }
            if (sub != null)
                throw StubError.closedObject();
            if ("PUT".equals(method))
            {
                context.createProducer(name, request.getHeader("X-OC-SESSION"), request.getHeader("X-OC-DESTINATION"));
                return;
            }
            if ("POST".equals(method))
            {
                configureProducer(context.producer(name), request);
                return;
            }
            if ("DELETE".equals(method))
            {
                context.closeProducer(name);
                return;
            }
            break;
        case "consumers":
            if (name == null)
                throw StubError.closedObject();
            if ("messages".equals(sub) && "POST".equals(method))
            {
                long timeout = longHeader(request, "X-OC-TIMEOUT");
                if (timeout <= 0)
                    throw StubError.badRequest("X-OC-TIMEOUT must be positive");
                Message message = context.receive(name, timeout, request.getHeader("X-OC-RECEIVE-ID"));
                if (message == null)
                    MessageConversion.writeNoMessage(response);
                else
                    MessageConversion.writeMessage(response, message, service, true);
                return;
            }
            if (sub != null)
                throw StubError.closedObject();
            if ("PUT".equals(method))
            {
                // The library sends the name's UTF-8 octets, which Jetty reads as ISO-8859-1.
                String subscriptionName = request.getHeader("X-OC-SUBSCRIPTION-NAME");
                if (subscriptionName != null)
                    subscriptionName = new String(subscriptionName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                context.createConsumer(name, request.getHeader("X-OC-SESSION"), request.getHeader("X-OC-DESTINATION"),
                    MessageConversion.selector(request), "NO_LOCAL".equals(request.getHeader("X-OC-LOCAL-MODE")),
                    subscriptionName);
                return;
            }
            if ("DELETE".equals(method))
            {
                context.closeConsumer(name);
                return;
            }
            break;
        case "receives":
            if (name == null || sub != null)
                throw StubError.closedObject();
            if ("DELETE".equals(method))
            {
                context.cancelReceive(name);
                return;
            }
            break;
        case "queueBrowsers":
            if (name == null || sub != null)
                throw StubError.closedObject();
            if ("PUT".equals(method))
            {
                context.createBrowser(name, request.getHeader("X-OC-SESSION"), request.getHeader("X-OC-DESTINATION"),
                    MessageConversion.selector(request));
                return;
            }
            if ("POST".equals(method))
            {
                Message message = context.browse(name);
                if (message == null)
                    MessageConversion.writeNoMessage(response);
                else
                    MessageConversion.writeMessage(response, message, service, false);
                return;
            }
            if ("DELETE".equals(method))
            {
                context.closeBrowser(name);
                return;
            }
            break;
        case "temporaryQueues":
        case "temporaryTopics":
            boolean queue = "temporaryQueues".equals(resource);
            if (sub != null)
                throw StubError.closedObject();
            if (name == null && "POST".equals(method))
            {
                response.setHeader("X-OC-DESTINATION", context.createTemporary(queue, request.getHeader("X-OC-SESSION")));
                return;
            }
            if (name != null && "DELETE".equals(method))
            {
                context.deleteTemporary(queue, name);
                return;
            }
            break;
        case "subscriptions":
            if (name == null || sub != null)
                throw StubError.closedObject();
            context.unsubscribe(name);
            return;
        default:
            break;
        }
        throw new StubError(405, "javax.jms.JMSException", "Unsupported request " + method + " " + request.getRequestURI());
    }

    /** POST /producers/{p}: exactly one of the three settings. */
    private static void configureProducer(MessagingContext.ProducerState producer, HttpServletRequest request)
        throws JMSException, StubError
    {
        String idsEnabled = request.getHeader("X-OC-MESSAGE-ID-ENABLED");
        String deliveryMode = request.getHeader("X-OC-DELIVERY-MODE");
        String ttl = request.getHeader("X-OC-TTL");
        if (idsEnabled != null)
        {
            if (!"true".equals(idsEnabled) && !"false".equals(idsEnabled))
                throw StubError.badRequest("Malformed X-OC-MESSAGE-ID-ENABLED '" + idsEnabled + "'");
            producer.messageIdsEnabled = "true".equals(idsEnabled);
            producer.producer.setDisableMessageID(!producer.messageIdsEnabled);
        }
        if (deliveryMode != null)
            producer.producer.setDeliveryMode(MessageConversion.deliveryMode(deliveryMode));
        if (ttl != null)
            producer.producer.setTimeToLive(MessageConversion.timeToLive(ttl));
    }

    private static int intHeader(HttpServletRequest request, String name) throws StubError
    {
        String value = request.getHeader(name);
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException exc)
        {
            throw StubError.badRequest("Missing or malformed " + name + ": '" + value + "'");
        }
    }

    private static long longHeader(HttpServletRequest request, String name) throws StubError
    {
        String value = request.getHeader(name);
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException exc)
        {
            throw StubError.badRequest("Missing or malformed " + name + ": '" + value + "'");
        }
    }

    /**
     * Writes an error reply: the status and a JSON body naming the javax.jms
     * exception class, or no body for a closed object.
     */
    private static void writeError(HttpServletResponse response, Exception exc) throws IOException
    {
        int status;
        String exceptionClass;
        String message = exc.getMessage();
        if (exc instanceof StubError)
        {
            status = ((StubError) exc).status;
            exceptionClass = ((StubError) exc).exceptionClass;
        }
        else if (exc instanceof JMSException)
        {
            Class<?> type = exc.getClass();
            while (!type.getName().startsWith("javax.jms."))
                type = type.getSuperclass();
            exceptionClass = type.getName();
            status = statusOf(exceptionClass);
        }
        else if (exc instanceof IllegalArgumentException || exc instanceof UnsupportedOperationException)
        {
            status = 400;
            exceptionClass = "javax.jms.JMSException";
        }
        else
        {
            status = 500;
            exceptionClass = "javax.jms.JMSException";
            message = exc.toString();
        }
        if (response.isCommitted())
            return;
        response.setStatus(status);
        if (exceptionClass == null)
            return;
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errorCode", ERROR_CODE);
        error.put("exceptionClass", exceptionClass);
        error.put("exceptionMessage", message == null ? "" : message);
        writeBody(response, "application/json", JSONUtils.marshal(error));
    }

    /** HTTP status for a broker exception. */
    private static int statusOf(String exceptionClass)
    {
        switch (exceptionClass)
        {
        case "javax.jms.InvalidDestinationException":
            return 404;
        case "javax.jms.InvalidClientIDException":
        case "javax.jms.IllegalStateException":
        case "javax.jms.TransactionInProgressException":
        case "javax.jms.TransactionRolledBackException":
            return 409;
        default:
            return 400;
        }
    }

    private static void writeBody(HttpServletResponse response, String contentType, String body) throws IOException
    {
        writeBody(response, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBody(HttpServletResponse response, String contentType, byte[] body) throws IOException
    {
        response.setHeader("Content-Type", contentType);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    //--- Admin requests ---//

    /**
     * The admin API: the service root, queues and topics (create 201 / 409, delete 204 / 404,
     * get 200 / 404, list by prefix) and durable subscriptions. Replies are application/xml;
     * errors carry only a status. Connection details are not served (no caller can use them).
     */
    private void handleAdmin(HttpServletRequest request, HttpServletResponse response, String method, List<String> parts)
        throws IOException
    {
        response.setHeader("Content-Type", MarshallingUtils.XML_MEDIATYPE);
        try
        {
            String url = request.getRequestURL().toString();
            String base = url.substring(0, url.indexOf("/api/v1") + "/api/v1".length());
            String resource = parts.isEmpty() ? "" : parts.get(0);
            String name = parts.size() > 1 ? parts.get(1) : null;
            if (parts.size() > 2 || request.getParameter("connectiondetails") != null)
            {
                response.setStatus(404);
                return;
            }
            switch (resource)
            {
            case "":
                if ("GET".equals(method))
                {
                    ServiceProperties properties = new ServiceProperties();
                    properties.setCanonicalLink(base);
                    properties.setSelfLink(url);
                    writeXml(response, MarshallingUtils.toXML(properties));
                    return;
                }
                break;
            case "queues":
            case "topics":
                if (destinationRequest(request, response, method, "queues".equals(resource), name, base))
                    return;
                break;
            case "subscriptions":
                if ("GET".equals(method))
                {
                    subscriptionRequest(request, response, name, base + "/subscriptions");
                    return;
                }
                break;
            default:
                response.setStatus(404);
                return;
            }
            response.setStatus(405);
        }
        catch (Exception exc)
        {
            if (!response.isCommitted())
            {
                response.setStatus(500);
                writeBody(response, "text/plain", exc.toString());
            }
        }
    }

    /** Queue and topic requests; returns false for a method the resource does not have. */
    private boolean destinationRequest(HttpServletRequest request, HttpServletResponse response, String method,
        boolean queue, String name, String base) throws Exception
    {
        String collection = base + (queue ? "/queues" : "/topics");
        if (name == null)
        {
            if (!"GET".equals(method))
                return false;
            String prefix = request.getParameter("name");
            List<String> names = service.destinationNames(queue, prefix == null ? "" : prefix);
            if (queue)
            {
                QueuePropertiesCollection list = new QueuePropertiesCollection();
                list.setCanonicalLink(collection);
                list.setSelfLink(request.getRequestURL().toString());
                for (String each : names)
                    list.getItems().add(queueProperties(each, collection, false));
                writeXml(response, MarshallingUtils.toXML(list));
            }
            else
            {
                TopicPropertiesCollection list = new TopicPropertiesCollection();
                list.setCanonicalLink(collection);
                list.setSelfLink(request.getRequestURL().toString());
                for (String each : names)
                    list.getItems().add(topicProperties(each, collection));
                writeXml(response, MarshallingUtils.toXML(list));
            }
            return true;
        }
        switch (method)
        {
        case "PUT":
            if (!HttpUtils.isLegalPathComponent(name))
                response.setStatus(400);
            else
                response.setStatus(service.createDestination(queue, name) ? 201 : 409);
            return true;
        case "DELETE":
            response.setStatus(service.deleteDestination(queue, name) ? 204 : 404);
            return true;
        case "GET":
            if (!service.destinationExists(queue, name))
                response.setStatus(404);
            else if (queue)
                writeXml(response, MarshallingUtils.toXML(
                    queueProperties(name, collection, "true".equalsIgnoreCase(request.getParameter("backlog")))));
            else
                writeXml(response, MarshallingUtils.toXML(topicProperties(name, collection)));
            return true;
        default:
            return false;
        }
    }

    private QueueProperties queueProperties(String name, String collection, boolean backlog) throws Exception
    {
        QueueProperties properties = new QueueProperties();
        describe(properties, name, collection);
        if (backlog)
        {
            BacklogStats stats = new BacklogStats();
            stats.setCurrent(service.backlog(name));
            properties.setBacklogStats(stats);
        }
        return properties;
    }

    private static TopicProperties topicProperties(String name, String collection) throws Exception
    {
        TopicProperties properties = new TopicProperties();
        describe(properties, name, collection);
        return properties;
    }

    private static void describe(BaseDestinationProperties properties, String name, String collection) throws Exception
    {
        properties.setName(name);
        properties.setStatus("AVAILABLE");
        properties.setCanonicalLink(collection + "/" + name);
        properties.setSelfLink(collection + "/" + name);
    }

    /**
     * GET subscriptions[?clientId=X | ?topicName=T] (a list) and GET subscriptions/{name}?clientId=X
     * (one, 404 when there is none).
     */
    private void subscriptionRequest(HttpServletRequest request, HttpServletResponse response, String name,
        String collection) throws Exception
    {
        String clientId = request.getParameter("clientId");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name == null)
        {
            List<DurableSubscription> found = service.findSubscriptions(clientId, request.getParameter("topicName"), null);
            SubscriptionUtils.writeSubscriptionXML(collection, found, out);
        }
        else
        {
            List<DurableSubscription> found = clientId == null ? List.of() : service.findSubscriptions(clientId, null, name);
            if (found.isEmpty())
            {
                response.setStatus(404);
                return;
            }
            SubscriptionUtils.writeSubscriptionXML(collection, found.get(0), out);
        }
        writeBody(response, MarshallingUtils.XML_MEDIATYPE, out.toByteArray());
    }

    private static void writeXml(HttpServletResponse response, String xml) throws IOException
    {
        writeBody(response, MarshallingUtils.XML_MEDIATYPE, xml);
    }
}
