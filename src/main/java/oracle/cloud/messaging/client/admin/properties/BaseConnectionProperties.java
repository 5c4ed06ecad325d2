package oracle.cloud.messaging.client.admin.properties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public abstract class BaseConnectionProperties extends BaseProperties {
  /**
   * These fields are public, static and not final, so any caller can reassign them and every
   * instance reports the new value.
   */
  public static String XML_MEDIATYPE =  "application/vnd."+BaseConnectionProperties.class.getName()+"+xml";
  /**
   * Media types embed the fully qualified class name, so moving or renaming this class changes the
   * Content-Type values sent and matched.
   */
  public static String JSON_MEDIATYPE = "application/vnd."+BaseConnectionProperties.class.getName()+"+json";

  /**
   * Get name of service provider that backs this connection.
   * @return provider name
   */
  public abstract String getProvider();

  /**
   * Content-Type header value to use with XML format.
   * @return XML content type
   */
  public String getXMLContentType() {
    return XML_MEDIATYPE;
  }

  /**
   * Content-Type header to use with JSON format.
   * @return JSON content type
   */
  public String getJSONContentType() {
    return JSON_MEDIATYPE;
  }
}
