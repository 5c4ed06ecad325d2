/*
 * List of queue property objects under the root element queues, along with the inherited links.
 */
package oracle.cloud.messaging.client.admin.properties;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "queues")
public class QueuePropertiesCollection extends BaseProperties {
  /**
   * Starts as an empty ArrayList; setItems stores the caller's collection reference without
   * copying it.
   */
  private Collection<QueueProperties> items = new ArrayList<QueueProperties>();

  public Collection<QueueProperties> getItems() {
    return items;
  }

  public void setItems(Collection<QueueProperties> c) {
    this.items = c;
  }
}
