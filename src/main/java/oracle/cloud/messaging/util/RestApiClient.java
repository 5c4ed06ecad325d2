/*
 * Sends HTTP(S) requests to a versioned REST base URL built from a namespace, and turns each
 * response into an HttpResponse or a typed exception. A client comes only from getInstance, which
 * prepares a cookie manager and a SessionBean, optionally loaded from a PersistentStore. Each
 * request resolves a cached URL and opens a connection in connect. connect adds cookies, the
 * anti-CSRF token, and tenant and Basic auth headers, writes the body, then captures returned
 * cookies and tokens and saves the session back to the store. request then classifies the status
 * code and reports the outcome to an optional Callback.
 */
package oracle.cloud.messaging.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.MessagingServiceNamespace;
import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.common.Namespace;

public class RestApiClient {
    private static final Logger logger =
        Logger.getLogger(RestApiClient.class.getName());

    /**
     * ENABLE makes every request announce the anti-CSRF header as enabled and lets responses
     * replace the stored token; DISABLE announces disabled and ignores tokens in responses.
     */
    public static enum AntiCsrfCommand {
        DISABLE, ENABLE
    }

    public static interface Outputter {
        public void outputTo(OutputStream out) throws IOException;
    }

    /**
     * Holds the state a PersistentStore saves and restores between clients: the latest anti-CSRF
     * token and the cookie store shared with the client's CookieManager.
     */
    public static class SessionBean {
        private String antiCsrfToken = null;
        private CookieStore cookieStore = null;

        /**
         * getInstance passes the CookieManager's own store here, so the bean and the manager
         * always refer to the same cookies.
         */
        public SessionBean(CookieStore cookieStore) {
            if (cookieStore == null)
                throw new IllegalArgumentException("cookieStore == null");
            this.cookieStore = cookieStore;
        }

        public String getAntiCsrfToken() {
            return antiCsrfToken;
        }

        public void setAntiCsrfToken(String antiCsrfToken) {
            this.antiCsrfToken = antiCsrfToken;
        }

        public CookieStore getCookieStore() {
            return cookieStore;
        }
    }

    /**
     * A null array writes nothing, yet because the outputter itself is non-null, preConnect still
     * marks the request as having output with an octet-stream content type.
     */
    private static class ByteArrayOutputter implements Outputter {
        private byte[] bytes = null;

        public ByteArrayOutputter(byte[] bytes) {
            this.bytes = bytes;
        }

        public void outputTo(OutputStream out) throws IOException {
            if (bytes != null)
                out.write(bytes);
        }
    }

    /**
     * params is read as name/value pairs: a trailing unpaired name is dropped and any pair with a
     * null side is skipped, e.g. ("A","1","B",null,"C") sets only A: 1. The pairs are applied
     * last, so they can replace any header set earlier, including those connect adds.
     */
    private static void preConnect(HttpURLConnection connection, String userAgent,
            String method, Outputter outputter, String... params) throws ProtocolException {
        connection.setDoInput(true);
        if (outputter != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                                          "application/octet-stream");
        }
        connection.setRequestMethod(method);
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Accept",
                "application/json, application/xml;q=0.8, */*;q=0.5");
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        for (int index = 0; index+1 < params.length; index += 2) {
            if (params[index]==null ||
                params[index+1]==null) continue;
            connection.setRequestProperty(params[index],
                                          params[index+1]);
        }
    }

    /**
     * Writes the body only when an outputter exists, so requests without content never open the
     * output stream.
     */
    private static void postConnect(HttpURLConnection connection, Outputter outputter)
        throws IOException {
        if (outputter != null) {
            OutputStream out = connection.getOutputStream();
            outputter.outputTo(out);
        }
    }

    /**
     * When true, a new-context header on any request except the first after creation or reset
     * becomes MessagingContextExpiredException.
     */
    private boolean exceptionOnExpiredMessagingContext = true;
    /**
     * Exempts the first request after creation or reset from the new-context check; reset sets it
     * back to true.
     */
    private boolean firstRequest = true;
    private String baseUrl = null;
    private Proxy proxy = null;
    /**
     * Caches one URL per distinct path string and is guarded by its own lock inside request.
     */
    private TreeMap<String, URL> urlCache = new TreeMap<String, URL>();
    private boolean stopped = false;
    private CookieManager cookieJar = null;
    private Namespace namespace = null;
    private Credentials credentials = null;
    private PersistentStore store = null;
    private boolean validatingCertificates = true;
    /**
     * Defaults to the class name; setUserAgent can replace it.
     */
    private String userAgent = RestApiClient.class.getName();
    private boolean antiCsrfEnabled = false;
    private static final String requestHeaderName = "X-OC-ID-TOKEN";
    private static final String responseHeaderName = "X-OC-ID-TOKEN";
    private static final String requestEnablingHeaderName =
        "X-OC-ID-TOKEN-STATUS";
    private SessionBean sbean = null;
    private Callback callback = null;
    
    private RestApiClient() { }

    /**
     * store.retrieve runs before the client exists, so any exception from the store aborts
     * creation; null credentials are accepted and simply send no Authorization header.
     */
    public static RestApiClient getInstance(
            AntiCsrfCommand command,
            MessagingServiceNamespace namespace, Credentials credentials,
            int version, Proxy proxy, Callback callback, PersistentStore store)
            throws MessagingException {
        if (namespace == null)
            throw new IllegalArgumentException("namespace == null");
        if (version < 1)
            throw new IllegalArgumentException("version < 1");
        CookieManager cookieJar = new CookieManager();
        cookieJar.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        SessionBean sbean = new SessionBean(cookieJar.getCookieStore());
        if (store != null)
            store.retrieve(sbean);
        RestApiClient client = new RestApiClient();
        client.cookieJar = cookieJar;
        client.store = store;
        // A null command counts as DISABLE.
        client.antiCsrfEnabled = (command == AntiCsrfCommand.ENABLE);
        client.sbean = sbean;      
        client.credentials = credentials;                       
        client.namespace = namespace;
        client.baseUrl = namespace.asURIString();
        if (client.baseUrl.endsWith("/"))
            client.baseUrl += "api/v" + version;
        else
            client.baseUrl += "/api/v" + version;
        client.proxy = proxy;
        client.callback = callback;
        return client;
    }

    /**
     * A null user agent makes preConnect skip the header, leaving the connection's default.
     */
    public RestApiClient setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }
            
    public synchronized boolean getExceptionOnExpiredMessagingContext() {
        return exceptionOnExpiredMessagingContext;
    }

    public synchronized RestApiClient setExceptionOnExpiredMessagingContext(
            boolean exceptionOnExpiredMessagingContext) {
        this.exceptionOnExpiredMessagingContext = exceptionOnExpiredMessagingContext;
        return this;
    }

    public synchronized boolean isValidatingCertificates() {
        return validatingCertificates;
    }

    public synchronized RestApiClient setValidatingCertificates(boolean value) {
        this.validatingCertificates = value;
        return this;
    }

    /**
     * Every request overload leads to the Outputter-and-Disconnector form, with a byte array
     * wrapped in ByteArrayOutputter and each missing piece passed as null.
     */
    public HttpResponse request(String path, String method, String... params)
        throws IOException, URISyntaxException, RestClientException {
        return request(path, method, (Disconnector)null, params);
    }

    public HttpResponse request(String path, String method, Disconnector disconnector,
                                String... params)
        throws IOException, URISyntaxException, RestClientException {
        return request(path, method, (Outputter)null, disconnector, params);
    }

    public HttpResponse request(String path, String method, byte[] content,
                                String... params)
        throws IOException, URISyntaxException, RestClientException {
        return request(path, method, content, (Disconnector)null, params);
    }
    
    public HttpResponse request(String path, String method, byte[] content, Disconnector disconnector,
                                String... params)
        throws IOException, URISyntaxException, RestClientException {
        return request(path, method, new ByteArrayOutputter(content), disconnector, params);
    }

    public HttpResponse request(String path, String method, Outputter outputter,
                                String... params)
        throws IOException, URISyntaxException, RestClientException {
        return request(path, method, outputter, (Disconnector)null, params);
    }
    
    /**
     * Throws RestClientException once stop has been called; otherwise returns an HttpResponse for
     * any status below 400 and throws a typed exception for the rest.
     */
    public HttpResponse request(String path, String method, Outputter outputter, Disconnector disconnector,
                                String... params)
        throws IOException, URISyntaxException, RestClientException {
        if (path == null)
            throw new IllegalArgumentException("path == null");
        if (method == null)
            throw new IllegalArgumentException("method == null");
        if (stopped)
            throw new RestClientException("Client stopped");
        URL url;
        boolean closeOutput;
        HttpURLConnection conn;
        Exception exc;
        // The path is appended to baseUrl as given, so "/queues" gives .../api/v2/queues while
        // "queues" would give .../api/v2queues.
        synchronized (urlCache) {
            url = urlCache.get(path);
            if (url == null) {
                url = new URL(baseUrl + path);
                urlCache.put(path, url);
            }
            closeOutput = false;
            conn = null;
            exc = null;
        }
        try {        
            boolean doExpiredMessagingContextCheck = true;
            // The first connect runs under the instance lock so exactly one request is treated as
            // first; later requests connect outside the lock and can run in parallel.
            synchronized (this) {
                if (firstRequest) {
                    conn = connect(url, method, outputter, proxy, disconnector, params);
                    firstRequest = false;
                    doExpiredMessagingContextCheck = false;
                }
            }
            if (conn == null)
                conn = connect(url, method, outputter, proxy, disconnector, params);
            // The check comes after connect has finished, so the request body was already sent
            // when this exception is raised.
            synchronized (this) {
                if (doExpiredMessagingContextCheck &&
                    exceptionOnExpiredMessagingContext &&
                    conn.getHeaderField("X-OC-NEW-MESSAGING-CONTEXT") != null) {
                    throw new MessagingContextExpiredException();
                }
            }
            // getResponseCode returns a negative value when the response is not valid HTTP; the
            // stream is closed in finally before MalformedResponseException reaches the caller.
            int status = conn.getResponseCode();
            if (status < 0) {
                closeOutput = true;
                throw new MalformedResponseException();
            }
            // 403 is singled out as an authentication failure and closed in finally; other codes
            // from 400 upward become an HttpException built from the connection, whose stream is
            // not closed here.
            if (status == 403) {
                closeOutput = true;
                throw new AuthenticationFailureException();
            }
            if (status >= 400)
                throw HttpException.getInstance(conn);
            // On success the returned HttpResponse takes over the open connection.
            return new HttpResponse(conn);
        } catch (IOException ioexc) {
            exc = ioexc;
            throw ioexc;
        } catch (URISyntaxException usexc) {
            exc = usexc;
            throw usexc;
        } catch (RestClientException rcexc) {
            exc = rcexc;
            throw rcexc;
        } catch (RuntimeException rtexc) {
            exc = rtexc;
            throw rtexc;
        } finally {
            // The callback is read once into a local and sees the connection (null if connect
            // threw) and the exception (null on success); its runtime exceptions are logged so
            // they cannot replace the request's own outcome.
            Callback cb = callback;
            if (cb != null) {
                try {
                    cb.onRequest(conn, exc);
                } catch (RuntimeException rtexc) {
                    logger.log(Level.WARNING, "Runtime exception thrown from callback", rtexc);
                }
            }
            // Only the negative-status and 403 paths set closeOutput, so only those responses are
            // closed here.
            if (closeOutput && conn != null) {
                try {
                    conn.getInputStream().close();
                } catch (Exception exc2) {
                    logger.log(Level.FINER, "Exception closing HTTP response content", exc2);
                }
            }
        }
    }

    private HttpURLConnection connect(URL url, String method,
                                      Outputter outputter,
                                      Proxy proxy, Disconnector disconnector,
                                      String... params)
        throws IOException, URISyntaxException, RestClientException {
        if (url == null)
            throw new IllegalArgumentException("url == null");
        // Only http and https URLs are accepted, because the result is cast to HttpURLConnection.
        if (!"http".equals(url.getProtocol()) &&
            !"https".equals(url.getProtocol()))
            throw new IllegalArgumentException("Non-http(s) URL");
        HttpURLConnection connection = (HttpURLConnection)
            (proxy == null ? url.openConnection() : url.openConnection(proxy));
        connection.setAllowUserInteraction(false);
        if ("https".equals(url.getProtocol()) &&
            !isValidatingCertificates()) {
            if (!(connection instanceof HttpsURLConnection))
                throw new RestClientException(
                    "Hostname verification disabled, but RestApiClient " +
                    "doesn't know how to turn off hostname verification " +
                    "for HttpURLConnection subclass " +
                    connection.getClass().getName());
            SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException nsaexc) {
                logger.log(Level.SEVERE, "No SSL context for algorithm 'SSL'?",
                           nsaexc);
                throw new RestClientException(
                    "Could not disable SSL certificate validation", nsaexc);
            }
            try {
                sslContext.init(
                    null,
                    new TrustManager[] {
                        new X509TrustManager() {
                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }
                            public void checkClientTrusted(X509Certificate[] certs,
                                                           String authType) { }
                            public void checkServerTrusted(X509Certificate[] certs,
                                                           String authType) { }
                        }
                    },
                    null // default secure random
                );
            } catch (KeyManagementException kmexc) {
                logger.log(Level.SEVERE, "Exception disabling SSL certification validation",
                           kmexc);
                throw new RestClientException(
                    "Attempt to disable SSL certificate validation failed.",
                    kmexc);
            }
            ((HttpsURLConnection)connection).setSSLSocketFactory(
                sslContext.getSocketFactory());
        }
        // The same URI is used to look up cookies now and to store returned cookies later, so both
        // use the full request URL.
        URI uri = url.toURI();
        String antiCsrfToken;
        // add any other cookies stored for this URL.
        synchronized (cookieJar) {
            CookieStore cookieStore = cookieJar.getCookieStore();
            List<HttpCookie> cookies = cookieStore.get(uri);
            for (HttpCookie cookie : cookies)
                connection.addRequestProperty("Cookie", cookie.toString());
            antiCsrfToken = sbean.getAntiCsrfToken();
        }
        // The enabling header goes on every request, while a stored token is sent even when
        // anti-CSRF is disabled, for example one restored from the persistent store.
        connection.setRequestProperty(
            requestEnablingHeaderName, (
                antiCsrfEnabled?"enabled":"disabled"));
        if (antiCsrfToken != null)
            connection.setRequestProperty(requestHeaderName, antiCsrfToken);
        // The tenant header is added only when the namespace yields an identity domain name.
        if (namespace != null && namespace.getIdentityDomainName() != null) {
            connection.setRequestProperty("X-ID-TENANT-NAME", namespace.getIdentityDomainName());
        }

        // add the basic HTTP authorization header.
        if (credentials != null
            && credentials.getUsername() != null
            && credentials.getPassword() != null) {
            // Sent only when both username and password are non-null; "username:password" is
            // encoded as UTF-8 before Base64.
            try {
                connection.setRequestProperty
                    ("Authorization",
                     "Basic " + Base64Util.to64((credentials.getUsername() + ":" +
                                                 credentials.getPassword()).getBytes("UTF-8")));
            } catch (Base64Exception b64exc) {
                throw new RestClientException("Authorization header computation failed", b64exc);
            }
        }
        // All headers must be set before connect(), since HttpURLConnection rejects request
        // properties once it is connected.
        preConnect(connection, userAgent, method, outputter, params);
        // The disconnector holds the connection only during opening and body writing, and is
        // cleared again after a normal return.
        if (disconnector != null)
            disconnector.setConnection(connection);
        connection.connect();
        try {
            postConnect(connection, outputter);
        } finally {
            // now, try to capture new set-cookie headers (and reuse them in the next
            // request)
            Map<String, List<String>> headers = connection.getHeaderFields();
            // Runs even if writing the body threw. The whole header map goes to the CookieManager,
            // which stores Set-Cookie entries under the request URI. A returned token replaces the
            // stored one only when anti-CSRF is enabled and the header is present.
            synchronized(cookieJar) {
                cookieJar.put(uri, headers);
                if (antiCsrfEnabled) {
                    String token = connection.getHeaderField(responseHeaderName);
                    if (token != null)
                        sbean.setAntiCsrfToken(token);
                }
                sbean.cookieStore = cookieJar.getCookieStore();
                // The session is saved after every connection, whether or not anything changed,
                // and always while the cookie manager lock is held.
                if (this.store != null)
                    this.store.store(sbean);
            }
        }
        if (disconnector != null)
            disconnector.setConnection(null);
        return connection;
    }

    /**
     * Only blocks new requests; connections already open are left as they are.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Makes the next request skip the new-context check again, as the very first one did.
     */
    public void reset() {
        firstRequest = true;
    }

    protected void finalize() throws Throwable {
        try {
            stop();
        } finally {
            super.finalize();
        }
    }

    /**
     * Called on the requesting thread from request's finally block, once per request that got past
     * the argument and stop checks.
     */
    public static interface Callback {
        public void onRequest(HttpURLConnection connection, Exception exc);
    }

    /**
     * retrieve fills the fresh SessionBean in getInstance, and store receives the updated bean
     * after each connection, under the cookie manager lock.
     */
    public static interface PersistentStore {
        public void store(SessionBean base) throws RestClientException;
        public void retrieve(SessionBean base) throws RestClientException;
    }
}
