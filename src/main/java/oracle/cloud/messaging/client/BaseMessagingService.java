package oracle.cloud.messaging.client;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.admin.MessagingServiceAdmin;
import oracle.cloud.messaging.common.Credentials;

/**
 * A messaging service, reached through its namespace with the given credentials, with its administration interface.
 */
public abstract class BaseMessagingService
{
    /**
     * The constructor rejects null, so getAdmin never returns null on a built instance.
     */
    private MessagingServiceAdmin admin = null;

    /**
     * Constructor.
     *
     * @param admin Administration interface of the service.
     * @param namespace Namespace of the service.
     * @param credentials Credentials to use.
     *
     * @throws MessagingException on failure.
     */
    protected BaseMessagingService(MessagingServiceAdmin admin, MessagingServiceNamespace namespace,
                                   Credentials credentials)
        throws MessagingException
    {
        // Only admin is checked; namespace and credentials are accepted without checks and are not
        // kept here.
        if (admin == null) {
            throw new IllegalArgumentException("admin == null");
        }
        this.admin = admin;
    }

    /**
     * Returns the administration interface of the service.
     *
     * @return the administration interface.
     */
    public MessagingServiceAdmin getAdmin()
    {
        return admin;
    }
}
