/*
 * Queue representation under the root element queue, adding backlog statistics to the inherited
 * name, status and links.
 */
package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.cloud.messaging.MessagingException;

@XmlRootElement(name = "queue")
public class QueueProperties extends BaseDestinationProperties {
  /**
   * Null when the payload carries no backlogStats element.
   */
  private BacklogStats backlogStats = null;

  public BacklogStats getBacklogStats() throws MessagingException {
    return backlogStats;
  }

  @XmlElement(name = "backlogStats")
  public void setBacklogStats(BacklogStats stats) throws MessagingException {
    this.backlogStats = stats;
  }

}
