package oracle.cloud.messaging.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.Proxy;

import oracle.cloud.messaging.common.BaseNamespace;
import oracle.cloud.messaging.common.NamespaceException;

/**
 * The namespace of a messaging service, given by the URI of the service, such as
 * <code>https://host/messaging/service-domain</code>; the path names the service and its identity domain.
 */
public class MessagingServiceNamespace extends BaseNamespace implements Serializable
{
    /**
     * The value was changed when the serialized form changed, so older streams are rejected.
     */
    private static final long serialVersionUID = 1000001L;

    /**
     * The URI of the service.
     */
    private String uri = null;

    /**
     * The proxy through which the service is reached, or null for a direct connection; not serializable.
     */
    private transient Proxy proxy = null;

    /**
     * Creates the namespace of the service at the given URI, reached directly.
     *
     * @param uri URI of the service.
     *
     * @throws NamespaceException if the URI does not name a service.
     */
    public MessagingServiceNamespace(String uri)
        throws NamespaceException
    {
        // A null proxy means the service is reached directly.
        this(uri, null);
    }

    /**
     * Creates the namespace of the service at the given URI, reached through a proxy.
     *
     * @param uri URI of the service.
     * @param proxy Proxy, or null for a direct connection.
     *
     * @throws NamespaceException if the URI does not name a service.
     */
    public MessagingServiceNamespace(String uri, Proxy proxy)
        throws NamespaceException
    {
        // Null is rejected before parsing, so parseStringURI never receives null from this
        // constructor.
        if (uri == null) {
            throw new IllegalArgumentException("uri == null");
        }
        // Parsing comes before the fields are set, so a URI that fails to parse is never stored.
        parseStringURI(uri);
        this.uri = uri;
        // The proxy is transient, so it is lost on serialization and comes back as null.
        this.proxy = proxy;
    }

    /**
     * Returns the URI of the service.
     *
     * @return the URI.
     */
    public String asURIString()
    {
        return uri;
    }

    /**
     * Returns the proxy through which the service is reached.
     *
     * @return the proxy, or null for a direct connection (always null after deserialization).
     */
    public Proxy getProxy()
    {
        return proxy;
    }

    /**
     * Reads the URI and derives the names again, since the superclass's fields are not serialized.
     *
     * @param in Stream to read from.
     *
     * @throws IOException on failure, or if the URI no longer parses.
     * @throws ClassNotFoundException on failure.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // The proxy is transient, so this restores only the uri.
        in.defaultReadObject();
        try {
            parseStringURI(uri);
        } catch (NamespaceException nexc) {
            // readObject may throw only IOException or ClassNotFoundException, so
            // NamespaceException is wrapped.
            throw new IOException("Bad namespace URI '" + uri + "'", nexc);
        }
    }
}
