/*
 * Name and status shared by queue and topic property objects, mapped by JAXB through the
 * @XmlElement annotations placed on the setters.
 */
package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.messaging.MessagingException;

@XmlRootElement
public abstract class BaseDestinationProperties extends BaseProperties {

  /**
   * Both fields stay null until set by code or by unmarshalling.
   */
  private String name = null;
  private String status = null;

  public String getName() throws MessagingException {
    return name;
  }

  @XmlElement(name = "name")
  public void setName(String name) throws MessagingException {
    this.name = name;
  }

  public String getStatus() throws MessagingException {
    return status;
  }

  @XmlElement(name = "status")
  public void setStatus(String status) throws MessagingException {
    this.status = status;
  }
}
