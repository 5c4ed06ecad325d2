/*
 * Administers a messaging service's queues, topics, durable subscriptions and service settings
 * over an HTTP REST API. Queue, topic and service operations build a resource path under a base
 * URI taken from the namespace, send it through the private rest method, and turn the HTTP status
 * into a return value or an exception. Parsed results come from PropertiesFactory, which is given
 * the response's content type and body. Durable subscription queries go to a new
 * RestDurableSubscriptionAdmin configured from this object. rest also stores any ID token and
 * cookie the server returns and sends them with later requests, so successive calls on one
 * instance share that session state.
 */
package oracle.cloud.messaging.client.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.VersionInfo;
import oracle.cloud.messaging.client.DurableSubscription;
import oracle.cloud.messaging.client.Medium;
import oracle.cloud.messaging.client.MediumType;
import oracle.cloud.messaging.client.MessagingServiceNamespace;
import oracle.cloud.messaging.client.admin.properties.BaseConnectionProperties;
import oracle.cloud.messaging.client.admin.properties.BaseDestinationConnectionProperties;
import oracle.cloud.messaging.client.admin.properties.PropertiesFactory;
import oracle.cloud.messaging.client.admin.properties.QueueProperties;
import oracle.cloud.messaging.client.admin.properties.QueuePropertiesCollection;
import oracle.cloud.messaging.client.admin.properties.ServiceProperties;
import oracle.cloud.messaging.client.admin.properties.TopicProperties;
import oracle.cloud.messaging.client.admin.properties.TopicPropertiesCollection;
import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.common.DestinationExistsException;
import oracle.cloud.messaging.common.DestinationNotFoundException;
import oracle.cloud.messaging.common.Namespace;
import oracle.cloud.messaging.util.Base64Util;
import oracle.cloud.messaging.util.HttpUtils;

public class RestMessagingServiceAdmin
    extends RestMessagePushListenerAdmin
    implements MessagingServiceAdmin
{
    // The Messaging Service REST API version number.
    private int version = 1;
   
    
    /**
     * Returns the durable subscription with the given client ID and subscription name.
     *
     * @param clientID    clientID used by the subscriber to create a durable subscription
     * @param subscriptionName subscription name in the durable subscription
     *
     * @return DurableSubscription
     *
     * @throws MessagingException if failed to query the desired durable subscription
     */
    @Override
    public DurableSubscription getDurableSubscription(String clientID, String subscriptionName) throws MessagingException {
        // A new helper is built on every call from the current credentials, base URI and
        // namespace, so later changes to those settings take effect on the next call. The helper
        // is not given this object's stored cookie or ID token.
        RestDurableSubscriptionAdmin rdsa = new RestDurableSubscriptionAdmin();
        rdsa.setCredentials(getCredentials());
        rdsa.setBaseUri(getBaseUri());
        rdsa.setNamespace(getNamespace());
        
        return rdsa.getDurableSubscription(clientID, subscriptionName);
    }
    
    /**
     * Gets all durable subscriptions.
     *
     * @return a list of durable subscriptions
     *
     * @throws MessagingException if failed to get all durable subscriptions
     *
     */
    @Override
    public java.util.List<DurableSubscription> getAllDurableSubscriptions() throws MessagingException {
        // Configured the same way as in getDurableSubscription, so the helper starts without this
        // object's session cookie or ID token.
        RestDurableSubscriptionAdmin rdsa = new RestDurableSubscriptionAdmin();
        rdsa.setCredentials(getCredentials());
        rdsa.setBaseUri(getBaseUri());
        rdsa.setNamespace(getNamespace());
        
        return rdsa.getAllDurableSubscriptions();
    }
    
    /**
     * Gets the durable subscriptions of the given client ID.
     *
     * @param clientID    clientID used by the subscriber to create a durable subscription
     *
     * @return a list of durable subscriptions
     *
     * @throws MessagingException
     */
    @Override
    public java.util.List<DurableSubscription> getDurableSubscriptionsByClientID(String clientID) throws MessagingException {
        // Same per-call helper setup; filtering by client ID is done by the helper.
        RestDurableSubscriptionAdmin rdsa = new RestDurableSubscriptionAdmin();
        rdsa.setCredentials(getCredentials());
        rdsa.setBaseUri(getBaseUri());
        rdsa.setNamespace(getNamespace());
        
        return rdsa.getDurableSubscriptionsByClientID(clientID);
    }
    
    /**
     * Gets the durable subscriptions of the given topic.
     *
     * @param topicName
     *
     * @return a list of durable subscriptions
     *
     * @throws MessagingException
     */
    @Override
    public java.util.List<DurableSubscription> getDurableSubscriptionsByTopic(String topicName) throws MessagingException {
        // Same per-call helper setup; filtering by topic name is done by the helper.
        RestDurableSubscriptionAdmin rdsa = new RestDurableSubscriptionAdmin();
        rdsa.setCredentials(getCredentials());
        rdsa.setBaseUri(getBaseUri());
        rdsa.setNamespace(getNamespace());
        
        return rdsa.getDurableSubscriptionsByTopic(topicName);
    }
  

    /**
     * Representation of an HTTP response
     *
     */
    protected class RestResponse {
        /**
         * HTTP status exactly as reported by HttpURLConnection.getResponseCode, which is -1 when
         * the reply is not valid HTTP. Callers compare it with the one success code they expect.
         */
        private int code;
        /**
         * Null when the input stream could not be read, which is the case for error statuses.
         * Otherwise every line is followed by '\n', so CRLF endings become LF and the text always
         * ends with a newline.
         */
        private String body;
        /**
         * Text of the error stream with the same line handling as body. Null when the server sent
         * no error stream, as on a successful reply.
         */
        private String error;
        /**
         * Passed with the body to PropertiesFactory, which builds the result objects from both.
         */
        private String contentType;

        public RestResponse(int code, String body, String error, String contentType) {
            this.code = code;
            this.body = body;
            this.error = error;
            this.contentType = contentType;
        }

        public int getResponseCode() {
            return code;
        }

        public String getBody() {
            return body;
        }

        public String getError() {
            return error;
        }

        public String getContentType() {
            return contentType;
        }

        @Override
        public String toString() {
            // Used in the exception message whenever an operation gets a status it does not
            // expect, so the message carries the code, both texts and the content type.
            return "ResponseCode=" + code + "; " +
                "Body=" + body + "; " +
                "Error=" + error + "; " +
                "Content-Type=" + contentType + ";";
        }
    }

    private String _appUri = null;

    /**
     * Applied with setReadTimeout on every connection. 3 * 60 * 1000 = 180000 ms. It limits
     * waiting for data only; no connect timeout is set here.
     */
    private int _readTimeout = 3 * 60 * 1000; // in ms
    /**
     * Sent as the User-Agent header on each request, because rest adds it whenever the value is
     * non-null.
     */
    private String  _userAgent = "Oracle Messaging Cloud Service Client/" + VersionInfo.getVersion();     // User-Agent     
    /**
     * Holds the most recent Set-Cookie value. It is replaced only when a reply carries that
     * header, and sent back as Cookie.
     */
    private String _cookies = null;
    /**
     * Holds the most recent X-OC-ID-TOKEN value received. A reply without that header leaves the
     * previous token in place.
     */
    private String _idToken = null;

   
    /**
     * Constructor
     * 
     * @param namespace
     * @param credentials
     * @throws MessagingException if the namespace is not a MessagingServiceNamespace
     */
    public RestMessagingServiceAdmin(Namespace namespace, Credentials credentials) throws MessagingException
    {
        String baseUri;
        setNamespace(namespace);
        setCredentials(credentials);
                
        baseUri = "";
        // Only a MessagingServiceNamespace supplies asURIString. Any other Namespace type, or
        // null, fails the instanceof test and leads to the exception.
        if( namespace instanceof MessagingServiceNamespace ) {       
            baseUri = ((MessagingServiceNamespace) namespace).asURIString();
            // The namespace URI plus "/api/v1", since version is 1 at this point. Every request
            // path is appended to this base.
            baseUri = apiBaseUri(baseUri);
            _appUri = baseUri;
            setBaseUri(baseUri);
        } else {
            throw new MessagingException("Unsupported Namespace.");
        }
       
    }

    // append the REST API path, in the form {uri}/api/v{version}
    private String apiBaseUri(String sUri)
    {
        // With version 1, an input of "{uri}" becomes "{uri}/api/v1". No slash handling is done,
        // so the input is used exactly as given.
        return sUri + "/api/v" + version;
    }
    

    /**
     * Return the represention of this service.
     * 
     * 
     * @return ServiceProperties
     * @throws MessagingException
     */
    @Override
    public ServiceProperties getServiceProperties() throws MessagingException
    {
        try {
            
            // An empty path makes rest request the base URI followed by a single "/", which is the
            // service root.
            RestResponse response = rest("GET", "");

            // Only 200 counts as success. Any other status, including -1 and redirects, becomes a
            // MessagingException that carries the whole response text.
            if (response.getResponseCode() != 200) {
                throw new MessagingException("Did not get a 200 response. " +  response.toString());
            }

            return PropertiesFactory.createServiceProperties(response.getContentType(), 
                                                        response.getBody());
        }
        catch (MessagingException e) {
            throw e;
        }
    }

    @Override
    public void createQueue(String name)
        throws MessagingException, DestinationExistsException {
        try {
            // The name goes into the path as given. Of the operations here, only
            // getQueueProperties checks a name with HttpUtils.isLegalPathComponent before sending.
            RestResponse response = rest("PUT", "queues/" + name);

            // 201 means the queue was created. 409 becomes a DestinationExistsException naming the
            // queue, and any other status becomes a generic MessagingException.
            if (response.getResponseCode() != 201) {
                if (response.getResponseCode() == 409) {
                    DestinationExistsException dex = new DestinationExistsException();
                    Medium m = Medium.getMedium(MediumType.QUEUE, name);
                    dex.setDestination(m);
                    throw dex;
                }

                throw new MessagingException("Did not get a 201 response. " + response.toString());
            }
        }
        catch (MessagingException e) {
            throw e;
        }
    }

    /**
     * Delete a queue.
     *
     * @param name queue name
     *
     * @throws MessagingException 
     * @throws DestinationNotFoundException if the queue does not exist
     */
    @Override
    public void deleteQueue(String name) throws MessagingException, DestinationNotFoundException {
        try {
            // DELETE expects 204, meaning no content. 404 becomes a DestinationNotFoundException
            // that carries a QUEUE Medium for the name.
            RestResponse response = rest("DELETE", "queues/" + name);

            if (response.getResponseCode() != 204) {
                if (response.getResponseCode() == 404) {
                    DestinationNotFoundException dnfex = new DestinationNotFoundException();
                    Medium m = Medium.getMedium(MediumType.QUEUE, name);
                    dnfex.setDestination(m);
                    throw dnfex;
                }

                throw new MessagingException("Did not get a 204 response. " + response.toString());
            }
        }
        catch (MessagingException e) {
            throw e;
        }
    }

    @Override
    public QueueProperties getQueueProperties(String name) throws MessagingException {
        // Delegates with backlog off, so the request path gets no query string.
        return getQueueProperties(name, false);
    }

    @Override
    public QueueProperties getQueueProperties(String name, boolean returnBacklogStats) throws MessagingException {
        try {

            // Both checks run before any network call. A null or illegal name therefore fails fast
            // and does not change the stored cookie or token.
            if( name == null ) {
                throw new MessagingException("Null queue name");
            }
            if( ! HttpUtils.isLegalPathComponent(name) ) {
                throw new MessagingException("Queue name '" + name + "' must be a non-empty string of Roman alphabet characters, digits, and underscores");
            }

            // For example, name "orders" with returnBacklogStats true becomes
            // "queues/orders?backlog=true". With false it is just "queues/orders".
            RestResponse response = rest("GET", "queues/" + name + (returnBacklogStats ? "?backlog=true" : ""));

            // 404 is reported as DestinationNotFoundException with the queue set as its
            // destination, so callers can tell which queue was missing.
            if (response.getResponseCode() != 200) {
                if (response.getResponseCode() == 404) {
                    DestinationNotFoundException dnfex = new DestinationNotFoundException();
                    Medium m = Medium.getMedium(MediumType.QUEUE, name);
                    dnfex.setDestination(m);
                    throw dnfex;
                }

                throw new MessagingException("Did not get a 200 response. " + response.toString());
            }
            

            return PropertiesFactory.createQueueProperties(response.getContentType(), 
                                                        response.getBody());
        }
        catch (MessagingException e) {
            throw e;
        }
    }
    
    @Override
    public Collection<QueueProperties> listQueueProperties(String prefix)
        throws MessagingException
    {
        // This check sits outside the try and throws an unchecked IllegalArgumentException, not a
        // MessagingException. An empty prefix is allowed and is sent as "queues?name=".
        if( prefix == null ) {
            throw new IllegalArgumentException("Null prefix");
        }
        try {
            // The prefix goes into the query string without encoding.
            RestResponse response = rest("GET", "queues?name=" + prefix);

            if (response.getResponseCode() != 200) {
                throw new MessagingException("Did not get a 200 response. " + response.toString());
            }
            

            QueuePropertiesCollection queues =
                  PropertiesFactory.createQueuePropertiesCollection(response.getContentType(), 
                                                        response.getBody());
            // Only the items are returned; the collection wrapper parsed from the body is dropped.
            return queues.getItems();
        }
        catch (MessagingException e) {
            throw e;
        }
    
    }

    
    /**
     * get the service connection properties
     * @return  service connection properties
     * @throws MessagingException
     */
    @Override
    public BaseConnectionProperties getServiceConnectionProperties() throws MessagingException {
        try {
            // With the empty-path rule in rest, this requests the service root with
            // "?connectiondetails=true" appended.
            RestResponse response = rest("GET", "?connectiondetails=true");
            if (response.getResponseCode() != 200) {
                throw new MessagingException("Did not get a 200 response. " + response.toString());
            }
            return PropertiesFactory.createConnectionProperties(response.getContentType(), response.getBody());
        }
        catch (MessagingException e) {
            throw e;
        }
    }

    /**
     * get the connection properties for a queue
     * @param queueName queue name
     * @return  queue connection properties
     * @throws MessagingException
     */
    @Override
    public BaseDestinationConnectionProperties getQueueConnectionProperties(String queueName) throws MessagingException {
        try {
            // This path starts with '/'. Because rest adds its own separator, the final URL has
            // two slashes before "queues".
            RestResponse response = rest("GET", "/queues/" + queueName +"?connectiondetails=true");
            if (response.getResponseCode() != 200) {
                // Unlike getQueueProperties, this DestinationNotFoundException is built from the
                // response text and no destination Medium is set.
                if (response.getResponseCode() == 404) {
                    throw new DestinationNotFoundException(response.toString());                   
                }
                throw new MessagingException("Did not get a 200 response. " + response.toString());
            }
            return PropertiesFactory.createDestinationConnectionProperties(response.getContentType(), response.getBody());
        }
        catch (MessagingException e) {
            throw e;
        }
    }

    /**
     * get the connection properties for a topic
     * @param topicName topic name
     * @return  topic connection properties
     * @throws MessagingException
     */
    @Override
    public BaseDestinationConnectionProperties getTopicConnectionProperties(String topicName) throws MessagingException {
        try {
            // Same two-slash form as getQueueConnectionProperties, with "topics" in place of
            // "queues".
            RestResponse response = rest("GET", "/topics/" + topicName + "?connectiondetails=true");
            if (response.getResponseCode() != 200) {
                if (response.getResponseCode() == 404) {
                    throw new DestinationNotFoundException(response.toString());                   
                }
                throw new MessagingException("Did not get a 200 response. " + response.toString());
            }
            return PropertiesFactory.createDestinationConnectionProperties(response.getContentType(), response.getBody());
        }
        catch (MessagingException e) {
            throw e;
        }
    }
    
    /**
     * Create a broadcast queue / topic.
     *
     * @param name topic name
     *
     * @throws MessagingException if failed to create Topic destination
     * @throws DestinationExistsException if there is already a topic with the same topic name
     *
     */
    @Override
    public void createTopic(String name) throws MessagingException, DestinationExistsException {
        try {
            // Mirrors createQueue, but the DestinationExistsException for 409 is built with a
            // TOPIC Medium.
            RestResponse response = rest("PUT", "topics/" + name);

            if (response.getResponseCode() != 201) {
                if (response.getResponseCode() == 409) {
                    DestinationExistsException dex = new DestinationExistsException();
                    Medium m = Medium.getMedium(MediumType.TOPIC, name);
                    dex.setDestination(m);
                    throw dex;
                }

                throw new MessagingException("Did not get a 201 response. " + response.toString());
            }
        }
        catch (MessagingException e) {
            throw e;
        }
    }
    
    /**
     * Delete a broadcast queue / topic.
     *
     * @param name The name of the topic to delete.
     *
     * @throws MessagingException if failed to delete topic destination
     * @throws DestinationNotFoundException if the destination does not exist
     */
    @Override
    public void deleteTopic(String name) throws MessagingException {
        try {
            // Expects 204. A 404 becomes DestinationNotFoundException with a TOPIC Medium; any
            // other status becomes a MessagingException.
            RestResponse response = rest("DELETE", "topics/" + name);
            if (response.getResponseCode() != 204) {
                if (response.getResponseCode() == 404) {
                    DestinationNotFoundException dnfex = new DestinationNotFoundException();
                    Medium m = Medium.getMedium(MediumType.TOPIC, name);
                    dnfex.setDestination(m);
                    throw dnfex;
                }
                throw new MessagingException("Did not get a 204 response. " + response.toString());
            }
        }
        catch (MessagingException e) {
            throw e;
        }
    }
    
    /**
     * Returns the properties of the given topic.
     *
     * @param name The name of the topic to return properties of
     *
     * @return properties of the specified topic
     *
     * @throws MessagingException if failed to list Topic destination
     */
    @Override
    public TopicProperties getTopicProperties(String name) throws MessagingException {
        try {
            // Unlike getQueueProperties, the name is neither null-checked nor validated here, and
            // there is no backlog option.
            RestResponse response = rest("GET", "topics/" + name);

            if (response.getResponseCode() != 200) {
                if (response.getResponseCode() == 404) {
                    DestinationNotFoundException dnfex = new DestinationNotFoundException();
                    Medium m = Medium.getMedium(MediumType.TOPIC, name);
                    dnfex.setDestination(m);
                    throw dnfex;
                }
                throw new MessagingException("Did not get a 200 response. " + response.toString());
            }
            return PropertiesFactory.createTopicProperties(response.getContentType(), response.getBody());
        }
        catch (MessagingException e) {
            throw e;
        }
    }

    /**
     * Lists the properties for all topics that start with the given prefix.
     */
    @Override
    public Collection<TopicProperties> listTopicProperties(String prefix)
        throws MessagingException
    {
        if( prefix == null ) {
            throw new IllegalArgumentException("Null prefix");
        }
        try {
            // The prefix is sent without encoding, as in listQueueProperties. A null prefix was
            // already rejected with IllegalArgumentException.
            RestResponse response = rest("GET", "topics?name=" + prefix);

            if (response.getResponseCode() != 200) {
                throw new MessagingException("Did not get a 200 response. " + response.toString());
            }
            
            TopicPropertiesCollection topics =
                  PropertiesFactory.createTopicPropertiesCollection(response.getContentType(), 
                                                        response.getBody());
            return topics.getItems();
        }
        catch (MessagingException e) {
            throw e;
        }
    
    }
    
    
    /**
     * Base REST implementation.
     * It will call base implementation with tokenCheck = true
     */
    private RestResponse rest(String method, String resourcePath)
        throws MessagingException
    {
        // All operations in this class reach the network through this overload, which always
        // passes tokenCheck as true.
        return rest(method, resourcePath, true);
    }

    /**
     * Base REST implementation.
     */
    private RestResponse rest(String method, String resourcePath, boolean tokenCheck )
        throws MessagingException
    {
        HttpURLConnection connection = null;
        BufferedReader rd = null;
        StringBuilder sb = null;
        BufferedReader errrd = null;
        StringBuilder errsb = null;
        String line = null;
        URL serverAddress = null;
        
        // Headers are collected in a Properties table and copied onto the connection later.
        // Properties is a Hashtable, so the order in which they are added is not defined.
        Properties headers = new Properties();
        if( _userAgent != null ) {
           headers.put("User-Agent", _userAgent);
        }
 
        // Every request asks for XML. The Content-Type the server returns is still what goes to
        // PropertiesFactory.
        headers.put("Accept","application/xml");
        
        // The tenant header is added only when both the namespace and its identity domain name are
        // non-null.
        if( getNamespace() != null) {
            String tenantName = getNamespace().getIdentityDomainName();
            if( tenantName != null ) {
                headers.put("X-ID-TENANT-NAME", tenantName);
            }
        }
        
        // Sending back the cookie and ID token from earlier replies keeps later requests in the
        // same server session. The first request on a new instance carries neither.
        if( _cookies != null ) {
           headers.put("Cookie", _cookies);
        }
        if ( _idToken != null ) { 
           headers.put("X-OC-ID-TOKEN", _idToken);
        }
        
        try {
            // For example, base "{uri}/api/v1" and path "queues/orders" give
            // "{uri}/api/v1/queues/orders". An empty path gives the base plus a trailing "/".
            serverAddress = new URL(getBaseUri() + "/" + resourcePath);
            connection = null;

            connection = (HttpURLConnection) serverAddress.openConnection();
            // An unknown method string makes setRequestMethod throw ProtocolException, which is
            // wrapped in MessagingException below.
            connection.setRequestMethod(method);
            connection.setDoOutput(true);

            connection.setReadTimeout(_readTimeout);

            // Asks the server to close the socket after this reply, so each call uses its own
            // connection. The connection is also disconnected in the finally block.
            connection.setRequestProperty("connection", "close");

            Set<Object> headerNames = headers.keySet();
            for (Object headerName : headerNames) {
                String hName = (String)headerName;
                connection.addRequestProperty(hName, headers.getProperty(hName));
            }
           
            if (getCredentials() != null)
            {                
                // Basic authentication: "username:password" encoded as UTF-8 bytes, then Base64.
                // It is added only when credentials are present.
                String auth = Base64Util.to64((getCredentials().getUsername()+":"
                    +getCredentials().getPassword()).getBytes("UTF-8"));

                connection.addRequestProperty("Authorization", "Basic " + auth);
            }
           connection.connect();

            // This call throws IOException when no status can be obtained. That failure ends up as
            // MessagingException, and no session headers are stored.
            int code = connection.getResponseCode();

            String body = null;
            try {

                // For statuses of 400 and above, getInputStream throws. The catch absorbs that, so
                // body stays null and only the error stream holds the text.
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                sb = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    sb.append(line + '\n');
                }
                body = sb.toString();
            } catch (Exception ex) {
                // do nothing
            }
            
            String error = null;
            // On success this returns null. new InputStreamReader(null) then throws
            // NullPointerException, which the catch absorbs, so error stays null.
            InputStream eis = connection.getErrorStream();
            try {

                errrd = new BufferedReader(new InputStreamReader(eis));
                errsb = new StringBuilder();
                while ((line = errrd.readLine()) != null) {
                    errsb.append(line + '\n');
                }

                error = errsb.toString();
            } catch (Exception ex) {
                // do nothing
            } finally {
                // An IOException from these close calls is not caught here. It reaches the outer
                // handler and becomes a MessagingException, and the response is discarded.
                if (errrd != null) {
                    errrd.close();
                }
                if (eis != null) {
                    eis.close();
                }
            }
            String contentType = connection.getContentType();
            
            //Keep the ID token to send with subsequent requests
            String idToken = connection.getHeaderField("X-OC-ID-TOKEN");
            if( idToken != null ) {
                _idToken = idToken;
            } 
             
            //Keep the cookies to reuse the same sticky session for subsequent requests
            String cookie = connection.getHeaderField("Set-Cookie");
            // Works like the token: a new value replaces the old one, and a missing header keeps
            // the previous cookie.
            if( cookie != null ) {
                _cookies = cookie;
            }
                        
            // Returned for every status code. Each caller decides which code means success and how
            // to map failures.
            return new RestResponse(code, body, error, contentType);

        } catch (MalformedURLException e) {
            // URL, protocol and I/O failures are all wrapped as MessagingException, so callers see
            // one checked exception type.
            throw new MessagingException(e);
        } catch (ProtocolException e) {
            throw new MessagingException(e);
        } catch (IOException e) {
            throw new MessagingException(e);
        } finally {
            if (connection != null) {
                // Runs after success and after failure. Any stream not closed earlier is released
                // together with the connection.
                connection.disconnect();
            }
            rd = null;
            sb = null;
            errrd = null;
            errsb = null;
            connection = null;
         
        }
    }


   
}
