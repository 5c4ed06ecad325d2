/*
 * Topic representation under the root element topic, carrying only inherited fields.
 */
package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "topic")
public class TopicProperties extends BaseDestinationProperties {
}
