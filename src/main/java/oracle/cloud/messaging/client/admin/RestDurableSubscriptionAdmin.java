package oracle.cloud.messaging.client.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.DurableSubscription;
import oracle.cloud.messaging.client.MessagingServiceNamespace;
import oracle.cloud.messaging.util.RestClient;
import oracle.cloud.messaging.util.RestClientException;
import oracle.cloud.messaging.util.RestParameter;
import oracle.cloud.messaging.util.SubscriptionUtils;

/**
 * Queries the durable subscriptions of a messaging service through its REST API. Each query is a
 * GET on {baseUri}/subscriptions, answered with the XML read by {@link SubscriptionUtils}.
 */
public class RestDurableSubscriptionAdmin
    extends RestMessagePushListenerAdmin
{
    /**
     * Creates an admin client; its credentials, base URI and namespace are set afterwards.
     */
    public RestDurableSubscriptionAdmin() {
    }

    /**
     * Returns the durable subscription with the given client ID and subscription name.
     *
     * @param clientID client ID used by the subscriber to create the durable subscription
     * @param subscriptionName subscription name of the durable subscription
     *
     * @return the durable subscription
     *
     * @throws IllegalArgumentException if an argument is null
     * @throws MessagingException if there is no such durable subscription, the credentials are
     *         rejected, or the request or its answer fails
     */
    public DurableSubscription getDurableSubscription(String clientID, String subscriptionName) throws MessagingException {
        // Checked before encoding so that a null fails with IllegalArgumentException and not
        // inside URLEncoder.
        if (clientID == null) {
            throw new IllegalArgumentException("clientID == null");
        }
        if (subscriptionName == null) {
            throw new IllegalArgumentException("subscriptionName == null");
        }
        // The same form as the canonical link SubscriptionUtils writes for a subscription.
        String resource = "subscriptions/" + encode(subscriptionName)
            + "?" + RestParameter.CLIENT_ID.getQueryString() + "=" + encode(clientID);

        // A 404 here means this subscription does not exist, so it gets a message naming it; list
        // queries pass null instead.
        byte[] body = get(resource, "No durable subscription named '" + subscriptionName + "' for client ID '" + clientID + "'");
        return SubscriptionUtils.readSubscription(new ByteArrayInputStream(body));
    }

    /**
     * Returns all durable subscriptions.
     *
     * @return a list of durable subscriptions
     *
     * @throws MessagingException if the credentials are rejected, or the request or its answer fails
     */
    public List<DurableSubscription> getAllDurableSubscriptions() throws MessagingException {
        return readSubscriptionList("subscriptions");
    }

    /**
     * Returns the durable subscriptions of the given client ID.
     *
     * @param clientID client ID used by the subscribers to create the durable subscriptions
     *
     * @return a list of durable subscriptions
     *
     * @throws IllegalArgumentException if clientID is null
     * @throws MessagingException if the credentials are rejected, or the request or its answer fails
     */
    public List<DurableSubscription> getDurableSubscriptionsByClientID(String clientID) throws MessagingException {
        if (clientID == null) {
            throw new IllegalArgumentException("clientID == null");
        }
        return readSubscriptionList("subscriptions?" + RestParameter.CLIENT_ID.getQueryString() + "=" + encode(clientID));
    }

    /**
     * Returns the durable subscriptions of the given topic.
     *
     * @param topicName name of the topic
     *
     * @return a list of durable subscriptions
     *
     * @throws IllegalArgumentException if topicName is null
     * @throws MessagingException if the credentials are rejected, or the request or its answer fails
     */
    public List<DurableSubscription> getDurableSubscriptionsByTopic(String topicName) throws MessagingException {
        if (topicName == null) {
            throw new IllegalArgumentException("topicName == null");
        }
        return readSubscriptionList("subscriptions?" + RestParameter.TOPIC_NAME.getQueryString() + "=" + encode(topicName));
    }

    /**
     * GETs a list of subscriptions and reads it.
     *
     * @param resource path and query, relative to the base URI
     */
    private List<DurableSubscription> readSubscriptionList(String resource) throws MessagingException {
        // A 404 on a list is not mapped to "not found"; it fails like any other non-200 status.
        return SubscriptionUtils.readSubscriptionList(new ByteArrayInputStream(get(resource, null)));
    }

    /**
     * GETs a resource and returns its body.
     *
     * @param resource path and query, relative to the base URI
     * @param notFound message of the exception for a 404, or null to treat a 404 like any other failure
     */
    private byte[] get(String resource, String notFound) throws MessagingException {
        SubscriptionRequest request = new SubscriptionRequest();
        try {
            send(resource, request);
            // Must precede checkStatus, which would report a 404 only as a generic status failure.
            if (notFound != null && request.getStatus() == 404) {
                throw new MessagingException(notFound);
            }
            checkStatus(request);
            // Read only after a 200; HttpURLConnection throws IOException from getInputStream on
            // error statuses, so readError uses the error stream instead.
            return readAll(request.getConnection().getInputStream());
        } catch (IOException e) {
            throw new MessagingException(e);
        } finally {
            // Runs on every path, failed connects included; disconnect copes with a connection
            // never set.
            request.disconnect();
        }
    }

    /**
     * Sends a GET for the resource, resolved against the base URI, with this instance's namespace
     * and credentials; the answer is left in the request.
     */
    private void send(String resource, SubscriptionRequest request) throws MessagingException, IOException {
        // resource is already encoded. A base URI ending in "/" yields a doubled slash.
        URL url = new URL(getBaseUri() + "/" + resource);
        Proxy proxy = null;
        // Only a MessagingServiceNamespace supplies a proxy; any other namespace leaves it null.
        if (getNamespace() instanceof MessagingServiceNamespace) {
            proxy = ((MessagingServiceNamespace) getNamespace()).getProxy();
        }
        RestClient client = RestClient.getInstance(RestClient.AntiCsrfCommand.ENABLE, getNamespace(), getCredentials());
        try {
            client.connect(url, request, proxy);
        } catch (URISyntaxException e) {
            throw new MessagingException(e);
        }
    }

    /**
     * Throws unless the status of the answer is 200.
     */
    private void checkStatus(SubscriptionRequest request) throws MessagingException, IOException {
        int status = request.getStatus();
        if (status == 200) {
            return;
        }
        // 403 gets its own message; 401 and other statuses fall to the generic one with the error
        // body.
        if (status == 403) {
            throw new MessagingException("Credentials rejected");
        }
        throw new MessagingException("Did not get a 200 response. Status " + status + ": " + request.readError());
    }

    /**
     * Reads a stream to its end and closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            // Copies 1024 bytes at most per read until read returns -1 at end of stream.
            for (int numBytes = in.read(buffer); numBytes != -1; numBytes = in.read(buffer)) {
                out.write(buffer, 0, numBytes);
            }
            return out.toByteArray();
        } finally {
            // Closed even when a read throws, so a failed read does not leave the stream open.
            in.close();
        }
    }

    /**
     * URL-encodes a path component or query value as UTF-8.
     */
    private static String encode(String s) throws MessagingException {
        try {
            // Encodes "/" too, so "a/b" becomes "a%2Fb" and stays one path segment; a space
            // becomes "+".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to run.
            throw new MessagingException(e);
        }
    }

    /**
     * Asks for XML, and keeps the connection and the status of its answer.
     */
    private static class SubscriptionRequest implements RestClient.ConnectionProcessor {

        private HttpURLConnection connection = null;
        /**
         * Stays -1 when postConnect never ran, so a failed connect is never read as a 200.
         */
        private int status = -1;

        /**
         * Keeps the connection so that it can be disconnected even if connecting fails.
         */
        @Override
        public void preConnect(HttpURLConnection connection) throws RestClientException {
            this.connection = connection;
            // Asks for XML because SubscriptionUtils reads only XML.
            connection.setRequestProperty("Accept", "application/xml");
        }

        @Override
        public void postConnect(HttpURLConnection connection) throws RestClientException {
            try {
                status = connection.getResponseCode();
            } catch (IOException e) {
                // Without a status the answer cannot be judged, so the exchange fails here.
                throw new RestClientException("No response status", e);
            }
        }

        HttpURLConnection getConnection() {
            return connection;
        }

        int getStatus() {
            return status;
        }

        /**
         * Returns the error body as text, or an empty string if there is none.
         */
        String readError() throws IOException {
            InputStream eis = connection.getErrorStream();
            // getErrorStream gives null when the server sent no error body.
            if (eis == null) {
                return "";
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(readAll(eis), "UTF-8");
        }

        void disconnect() {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
