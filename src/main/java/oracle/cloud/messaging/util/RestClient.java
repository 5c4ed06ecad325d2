package oracle.cloud.messaging.util;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.common.Namespace;

/**
 * A very simple, stateful REST/HTTP client that transparently performs the necessary handling of the
 * authentication and anti-CSRF cookies and headers.
 */
public class RestClient {

    /**
     * ENABLE makes connect send "enabled" in the status header and adopt any token the server
     * returns; DISABLE sends "disabled" and never adopts a returned token.
     */
    public static enum AntiCsrfCommand {
        DISABLE,
        ENABLE;
    }

    public static class SessionBean {

        /**
         * Stays null until a response carries a token or the persistent store supplies one; while
         * null, no token header is sent.
         */
        private String antiCsrfToken = null;
        private CookieStore cookieStore = null;

        public SessionBean(CookieStore cookieStore) {
            // A session must always have a store to hold cookies, because connect reads and writes
            // through it on every call.
            if (cookieStore == null) {
                throw new IllegalArgumentException("cookieStore == null");
            }
            this.cookieStore = cookieStore;
        }

        public String getAntiCsrfToken() {
            return this.antiCsrfToken;
        }

        public void setAntiCsrfToken(String antiCsrfToken) {
            this.antiCsrfToken = antiCsrfToken;
        }

        public CookieStore getCookieStore() {
            return this.cookieStore;
        }

    }

    // Instances are created through the getInstance factory methods only.
    private RestClient() {
        // Private to sequester construction.
    }

    private CookieManager cookieJar = null;
    private Namespace namespace = null;
    private Credentials credentials = null;
    private PersistentStore store = null;

    // Header flags
    private boolean antiCsrfEnabled = false;

    // Header names
    private static final String requestHeaderName = "X-OC-ID-TOKEN";
    private static final String responseHeaderName = "X-OC-ID-TOKEN";
    private static final String requestEnablingHeaderName = "X-OC-ID-TOKEN-STATUS";

    // Session management
    private SessionBean sbean = null;

    /**
     * Builds a client with an empty session and no persistence, so cookies and the token live only
     * as long as this instance.
     */
    public static RestClient getInstance(AntiCsrfCommand command, Namespace namespace, Credentials credentials) {
        RestClient client = new RestClient();
        client.cookieJar = new CookieManager(); // Accepts all cookies
        client.cookieJar.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        client.antiCsrfEnabled = (command == AntiCsrfCommand.ENABLE);
        client.credentials = credentials;
        client.namespace = namespace;
        client.sbean = new SessionBean(client.cookieJar.getCookieStore());
        return client;
    }

    /**
     * Creates a new <code>RestClient</code> object, attaches the {@link PersistentStore} object
     * provided, and asks the <code>PersistentStore</code> to retrieve a previously stored session into
     * the new client's session bean before first use.
     */
    public static RestClient getInstance(AntiCsrfCommand command, Namespace namespace, Credentials credentials, PersistentStore store)
    throws RestClientException {
        // The store is filled before the client exists, so the first connect already sends the
        // retrieved cookies and token.
        CookieManager cookieJar = new CookieManager();
        cookieJar.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        SessionBean sbean = new SessionBean(cookieJar.getCookieStore());
        // A null store is allowed and behaves like the three-argument factory.
        if (store != null) {
            store.retrieve(sbean);
        }
        RestClient client = new RestClient();
        client.cookieJar = cookieJar;
        client.antiCsrfEnabled = (command == AntiCsrfCommand.ENABLE);
        client.sbean = sbean;

        client.namespace = namespace;
        client.credentials = credentials;
        client.store = store;

        return client;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Perform REST/HTTP invocation (calls <code>connection.connect()</code>), wrapping that call with
     * the appropriate <code>preConnect</code> and <code>postConnect</code> calls.
     */
    public HttpURLConnection connect(URL url, ConnectionProcessor processor, Proxy proxy)
    throws IOException, URISyntaxException, RestClientException {
        return connect(url, processor, proxy, null);
    }

    /**
     * Perform REST/HTTP invocation (calls <code>connection.connect()</code>), wrapping that call with
     * the appropriate <code>preConnect</code> and <code>postConnect</code> calls. The {@link Disconnector}
     * is given the newly created URL connection while connecting, and is reset to <code>null</code>
     * afterwards.
     */
    public HttpURLConnection connect(URL url, ConnectionProcessor processor, Proxy proxy, Disconnector disconnector)
    throws IOException, URISyntaxException, RestClientException {

        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }

        // Only http and https give an HttpURLConnection, so any other scheme is rejected before
        // the cast below.
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            throw new IllegalArgumentException("Non-http(s) URL");
        }

        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));

        URI uri = url.toURI();
        CookieStore cookieStore = cookieJar.getCookieStore();
        // Cookies are read before connecting and kept in this list, so that a new messaging
        // context can remove exactly the ones that were sent.
        List<HttpCookie> cookies = cookieStore.get(uri);
        for (HttpCookie cookie : cookies) {

            // Add cookies explicitly, rather than letting CookieJar get them.
            connection.addRequestProperty("Cookie", cookie.toString());
        }

        // Tell the server whether anti-CSRF tokens are in use.
        connection.setRequestProperty(requestEnablingHeaderName, antiCsrfEnabled ? "enabled" : "disabled");

        // Add our session's anti-CSRF token, if any.
        String antiCsrfToken = sbean.getAntiCsrfToken();
        // The token is sent even when anti-CSRF is disabled, as long as the session already holds
        // one.
        if (antiCsrfToken != null) {
            connection.setRequestProperty(requestHeaderName, antiCsrfToken);
        }

        // Tenant name and basic authentication, if configured.
        if ((namespace != null) && (namespace.getIdentityDomainName() != null)) {
            connection.setRequestProperty("X-ID-TENANT-NAME", namespace.getIdentityDomainName());
        }
        // Both username and password must be non-null, otherwise no Authorization header is sent
        // at all. For example, user "a" and password "b" give "Basic " followed by the Base64 of
        // the UTF-8 bytes of "a:b".
        if ((credentials != null) && (credentials.getUsername() != null) && (credentials.getPassword() != null)) {
            try {
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64Util.to64((credentials.getUsername() + ":" + credentials.getPassword()).getBytes("UTF-8")));
            } catch (Base64Exception b64exc) {
                throw new RestClientException("Authorization header computation failed", b64exc);
            }
        }

        // Now ready to connect!
        if (processor != null) {
            processor.preConnect(connection);
        }
        // The disconnector sees the connection only while connect and postConnect run.
        if (disconnector != null) {
            disconnector.setConnection(connection);
        }
        connection.connect();

        // The finally block makes sure cookies, the token and persistence are updated even when
        // postConnect throws.
        try {
            if (processor != null) {
                processor.postConnect(connection);
            }
        } finally {

            // A new messaging context invalidates the previous session.
            boolean isNew = ("true".equals(connection.getHeaderField("X-OC-NEW-MESSAGING-CONTEXT")));
            // Old cookies are dropped before the response's cookies are stored, so that new
            // session cookies replace the stale ones rather than being removed.
            if (isNew) {

                // Remove old cookies.
                for (HttpCookie cookie : cookies) {
                    cookieStore.remove(uri, cookie);
                }
                // The token is cleared so that a new one from this response, if any, becomes the
                // only token; without one the session carries no token.
                sbean.setAntiCsrfToken(null);
            }

            cookieJar.put(uri, connection.getHeaderFields());

            if (antiCsrfEnabled) {
                String token = connection.getHeaderField(responseHeaderName);
                // A response without the token header keeps the previous token.
                if (token != null) {
                    sbean.setAntiCsrfToken(token);
                }
            }

            // Keep the session bean's cookie store in sync with the cookie manager.
            sbean.cookieStore = cookieJar.getCookieStore();

            // Persist the session.
            if (this.store != null) {
                // The session is persisted after every call, including failed postConnect calls;
                // an exception here replaces any exception from postConnect.
                this.store.store(this.sbean);
            }

        }

        // This is skipped when postConnect or the store throws, so the disconnector then keeps
        // holding the connection.
        if (disconnector != null) {
            disconnector.setConnection(null);
        }

        return connection;

    }

    /**
     * Interface that is used to differentiate the different tasks to perform while invoking a REST/HTTP service.
     * Specifically, this interface allows the invoker to provide a method to perform arbitrary tasks before
     * (e.g., configuring the connection) and after (e.g., extracting response header) connecting.
     */
    public static interface ConnectionProcessor {

        /**
         * Perform operations before connecting.
         */
        public void preConnect(HttpURLConnection connection)
        throws RestClientException;

        /**
         * Perform operations after connecting.
         */
        public void postConnect(HttpURLConnection connection)
        throws RestClientException;

    }

    /**
     * An interface implemented by those entities who wish to support storage of the REST client's
     * session across REST client instances by storing the cookies and tokens.
     */
    public static interface PersistentStore {

        /**
         * Store (i.e., persist) the session parts of the <code>sbean</code> argument (e.g., anti-CSRF 
         * token and the cookie store). 
         */
        public void store(SessionBean sbean)
        throws RestClientException;

        /**
         * Fill the <code>sbean</code> argument with previously stored session state, if any.
         */
        public void retrieve(SessionBean sbean)
        throws RestClientException;

    }

}
