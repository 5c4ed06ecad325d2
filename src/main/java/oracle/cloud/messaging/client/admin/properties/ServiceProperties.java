/*
 * Service description under the root element version, exposing sub-resource links for queues,
 * topics, subscriptions, listeners and messaging contexts, each derived from the inherited
 * canonical link.
 */
package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "version")
public class ServiceProperties extends BaseProperties {
  /**
   * Defaults to 1, and within this class only setVersion changes it.
   */
  private int version = 1;

  public void setVersion(final int v) {
    version = v;
  }

  /**
   * Nothing is stored: every call builds a new ServiceResource from the current canonical link, so
   * a later setCanonicalLink changes the result; a canonical link of "/svc" yields "/svc/queues".
   */
  @XmlElement(name = "queues")
  public ServiceResource getQueuesResource() {
    return new ServiceResource(getCanonicalLink(), "queues");
  }

  @XmlElement(name = "topics")
  public ServiceResource getTopicsResource() {
    return new ServiceResource(getCanonicalLink(), "topics");
  }

  @XmlElement(name = "subscriptions")
  public ServiceResource getSubscriptionsResource() {
    return new ServiceResource(getCanonicalLink(), "subscriptions");
  }

  @XmlElement(name = "listeners")
  public ServiceResource getListenersResource() {
    return new ServiceResource(getCanonicalLink(), "listeners");
  }

  @XmlElement(name = "messagingcontexts")
  public ServiceResource getMessagingContextsResource() {
    return new ServiceResource(getCanonicalLink(), "messagingcontexts");
  }
}
