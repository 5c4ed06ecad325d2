/*
 * Represents a serializable, named queue destination. The name is fixed at construction. When a
 * namespace is given, a string form is also fixed, joining the service name, the identity domain
 * name, the literal "queues" and the queue name with hyphens. The accessors and toString throw
 * UnsupportedOperationException when their value was never set.
 */
package oracle.cloud.messaging.client;

import java.io.Serializable;

import javax.jms.JMSException;

import oracle.cloud.messaging.common.Namespace;

public class RestQueue extends RestDestination
  implements OracleCloudQueue, Serializable
{
  private static final long serialVersionUID = 1000001L;

  private String queueName = null;
  private String stringRepresentation = null;

  RestQueue() {
  }

  /**
   * A null namespace is allowed and leaves stringRepresentation null; a namespace missing either
   * part is rejected, while queueName itself is not checked.
   */
  RestQueue(String queueName, Namespace namespace) {
    if (namespace != null) {
      String serviceName = namespace.getServiceName();
      if (serviceName == null) {
        throw new IllegalArgumentException("namespace service name == null");
      }
      String identityDomainName = namespace.getIdentityDomainName();
      if (identityDomainName == null) {
        throw new IllegalArgumentException("namespace identity domain name == null");
      }
      // Example: service "svc", domain "dom" and queue "orders" give "svc-dom-queues-orders".
      stringRepresentation = serviceName + "-" + identityDomainName + "-" + "queues-" + queueName;
    }

    this.queueName = queueName;
  }

  public String getQueueName()
    throws JMSException
  {
    if (queueName == null) {
      throw new UnsupportedOperationException();
    } else {
      return queueName;
    }
  }

  public String getName()
    throws JMSException
  {
    return getQueueName();
  }

  public String toString() {
    if (stringRepresentation == null) {
      throw new UnsupportedOperationException();
    } else {
      return stringRepresentation;
    }
  }

  public boolean isTemporary() {
    return false;
  }
}
