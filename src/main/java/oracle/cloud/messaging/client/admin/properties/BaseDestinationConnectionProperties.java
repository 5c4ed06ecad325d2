package oracle.cloud.messaging.client.admin.properties;

/**
 * The media types here are built from this class's own name, so they differ from the connection
 * property types.
 */
public abstract class BaseDestinationConnectionProperties extends BaseProperties {
  public static String XML_MEDIATYPE =  "application/vnd."+BaseDestinationConnectionProperties.class.getName()+"+xml";
  public static String JSON_MEDIATYPE = "application/vnd."+BaseDestinationConnectionProperties.class.getName()+"+json";

  public abstract String getDestinationName();

  public abstract void setDestinationName(String name);

  public abstract String getStatus();

  public abstract void setStatus(String status);

  /**
   * Returns the connection settings this destination binding was built from.
   */
  public abstract BaseConnectionProperties getConnectionProperties();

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
