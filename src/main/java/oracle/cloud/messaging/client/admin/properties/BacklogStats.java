/*
 * Holds a queue's backlog count as a nullable Long, bound by JAXB to the element named current.
 */
package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.messaging.MessagingException;

@XmlRootElement
public class BacklogStats {
  /**
   * Stays null when the payload has no current element.
   */
  private Long current = null;

  public Long getCurrent() throws MessagingException {
    return current;
  }

  @XmlElement(name = "current")
  public void setCurrent(Long current) throws MessagingException {
    this.current = current;
  }

}
