/*
 * Provides the REST messaging service entry point. The constructor passes the namespace and
 * credentials to the base class, together with an admin object built from the same pair. It also
 * keeps its own copies, so every getter can hand them to a new general, queue or topic connection
 * factory. The no-argument getters pass a null client id; the String overloads first check a
 * non-null id against the HTTP header-value rules.
 */
package oracle.cloud.messaging.client;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.admin.RestMessagingServiceAdmin;
import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.util.HttpUtils;

public class RestMessagingService extends BaseMessagingService {
  /**
   * Set only in the constructor and passed unchanged to every factory this service creates.
   */
  private Credentials credentials = null;
  private MessagingServiceNamespace namespace = null;

  public RestMessagingService(MessagingServiceNamespace ns, Credentials c)
    throws MessagingException
  {
    // The admin object is built from the same namespace and credentials, and the fields below are
    // assigned only after the base class accepts it.
    super(new RestMessagingServiceAdmin(ns, c), ns, c);
    namespace = ns;
    credentials = c;
  }

  public RestConnectionFactory getConnectionFactory()
    throws MessagingException
  {
    // A null client id is passed, so no header check is needed; each call returns a new factory
    // rather than a cached one.
    return new RestConnectionFactory(null, namespace, credentials);
  }

  public OracleCloudQueueConnectionFactory getQueueConnectionFactory()
    throws MessagingException
  {
    return new RestQueueConnectionFactory(null, namespace, credentials);
  }

  public OracleCloudTopicConnectionFactory getTopicConnectionFactory()
    throws MessagingException
  {
    return new RestTopicConnectionFactory(null, namespace, credentials);
  }

  public RestConnectionFactory getConnectionFactory(String clientID)
    throws MessagingException
  {
    // A null id skips the check and behaves like the no-argument overload; only a non-null id that
    // fails the header-value test is rejected, before any factory is built.
    if (clientID != null && !HttpUtils.isLegalHeaderValue(clientID)) {
      throw new MessagingException("Client id may only contain characters that are legal to occur in an HTTP 1.1 request header's value");
    }

    return new RestConnectionFactory(clientID, namespace, credentials);
  }

  public OracleCloudQueueConnectionFactory getQueueConnectionFactory(String clientID)
    throws MessagingException
  {
    if (clientID != null && !HttpUtils.isLegalHeaderValue(clientID)) {
      throw new MessagingException("Client id may only contain characters that are legal to occur in an HTTP 1.1 request header's value");
    }

    return new RestQueueConnectionFactory(clientID, namespace, credentials);
  }

  public OracleCloudTopicConnectionFactory getTopicConnectionFactory(String clientID)
    throws MessagingException
  {
    if (clientID != null && !HttpUtils.isLegalHeaderValue(clientID)) {
      throw new MessagingException("Client id may only contain characters that are legal to occur in an HTTP 1.1 request header's value");
    }

    return new RestTopicConnectionFactory(clientID, namespace, credentials);
  }
}
