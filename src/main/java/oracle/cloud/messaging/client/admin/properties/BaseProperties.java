/*
 * Base of every property type, keeping the canonical and self links as plain strings;
 * ServiceProperties derives its sub-resource links from the canonical one.
 */
package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public abstract class BaseProperties {

  private String canonicalLink = null;
  private String selfLink = null;

  public String getCanonicalLink() {
    return canonicalLink;
  }

  public void setCanonicalLink(String link) {
    canonicalLink = link;
  }

  public String getSelfLink() {
    return selfLink;
  }

  public void setSelfLink(String link) {
    selfLink = link;
  }
}
