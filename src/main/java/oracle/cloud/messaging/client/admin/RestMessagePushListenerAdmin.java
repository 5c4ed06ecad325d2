package oracle.cloud.messaging.client.admin;

import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.common.Namespace;

/**
 * Base of the REST administration clients: holds the credentials, base URI and namespace their
 * requests are made with.
 */
public abstract class RestMessagePushListenerAdmin
{
    /**
     * All three fields start null and change only through the setters, which accept any value, so
     * a subclass must cope with a client whose fields were never set.
     */
    private Credentials credentials = null;
    private String baseUri = null;
    private Namespace namespace = null;

    /**
     * Creates an admin client with no credentials, base URI or namespace.
     */
    protected RestMessagePushListenerAdmin() {
    }

    /**
     * Returns the credentials sent with each request.
     *
     * @return the credentials, or null if none were set
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Sets the credentials sent with each request.
     *
     * @param credentials the credentials; null sends no credentials
     */
    public void setCredentials(Credentials credentials) {
        // The caller's object is held as given, so later changes to it are seen by this client.
        this.credentials = credentials;
    }

    /**
     * Returns the URI that request paths are resolved against.
     *
     * @return the base URI, or null if none was set
     */
    public String getBaseUri() {
        return baseUri;
    }

    /**
     * Sets the URI that request paths are resolved against, in the form {uri}/api/v{version}.
     *
     * @param baseUri the base URI
     */
    public void setBaseUri(String baseUri) {
        // The value is stored unchecked; nothing here enforces the {uri}/api/v{version} form.
        this.baseUri = baseUri;
    }

    /**
     * Returns the namespace of the service administered.
     *
     * @return the namespace, or null if none was set
     */
    public Namespace getNamespace() {
        return namespace;
    }

    /**
     * Sets the namespace of the service administered.
     *
     * @param namespace the namespace
     */
    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }
}
