/*
 * List of topic property objects under the root element topics, along with the inherited links.
 */
package oracle.cloud.messaging.client.admin.properties;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "topics")
public class TopicPropertiesCollection extends BaseProperties {
  /**
   * Starts as an empty ArrayList; setItems stores the caller's collection reference without
   * copying it.
   */
  private Collection<TopicProperties> items = new ArrayList<TopicProperties>();

  public Collection<TopicProperties> getItems() {
    return items;
  }

  public void setItems(Collection<TopicProperties> c) {
    this.items = c;
  }
}
