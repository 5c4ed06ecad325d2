/*
 * Sub-resource link computed on demand by joining a base and a name with a slash, e.g. "/svc" and
 * "topics" give "/svc/topics".
 */
package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlElement;

public class ServiceResource {

  private String canonicalLinkBase = null;
  private String resourceName = null;

  public ServiceResource() {
    super();
  }

  public ServiceResource(final String base, final String resource) {
    super();
    canonicalLinkBase = base;
    resourceName = resource;
  }

  @XmlElement
  public String getCanonicalLink() {
    // A null base or name is printed as the text null.
    return canonicalLinkBase + "/" + resourceName;
  }
}
