/*
 * Static entry points that either create empty property objects or rebuild them from an HTTP
 * response body. Each parsing method dispatches on media type: the content type goes through
 * HttpUtils.contentTypeWithoutParameters, is compared first with the JSON constant and then the
 * XML constant of MarshallingUtils, and the body is handed to the matching MarshallingUtils
 * parser; any other type becomes a MessagingException. Provider-specific connection classes are
 * found by name through reflection, so this class holds no compile-time reference to them. Each
 * caught reflection failure is printed and rethrown wrapped in a MessagingException.
 */
package oracle.cloud.messaging.client.admin.properties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.ServiceProviders;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.MarshallingUtils;

public class PropertiesFactory {
  /**
   * Only the one provider constant compared here is supported; equals is called on the constant,
   * so a null provider reaches the final throw instead of raising NullPointerException.
   */
  public static BaseConnectionProperties newConnectionProperties(final ServiceProviders provider) throws MessagingException {
    if (ServiceProviders.ACTIVEMQ560.equals(provider)) {
      try {
        // getConstructor() only finds a public no-argument constructor, so the loaded class must
        // declare one.
        Class<?> impl = Class.forName("oracle.cloud.messaging.client.admin.properties.ActiveMQ560ConnectionProperties");
        Constructor<?> constructor = impl.getConstructor();
        // If the loaded class does not extend BaseConnectionProperties, this cast throws
        // ClassCastException, which none of the catch blocks below handle.
        return (BaseConnectionProperties)constructor.newInstance();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        throw new MessagingException(e);
      } catch (SecurityException e) {
        e.printStackTrace();
        throw new MessagingException(e);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
        throw new MessagingException(e);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        throw new MessagingException(e);
      } catch (InstantiationException e) {
        e.printStackTrace();
        throw new MessagingException(e);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        throw new MessagingException(e);
      } catch (InvocationTargetException e) {
        e.printStackTrace();
        throw new MessagingException(e);
      }
    }
    // Reached for any provider other than the one tested above, including null.
    throw new MessagingException("Unknown provider cannot get connection properties.");
  }

  public static BaseConnectionProperties createConnectionProperties(final String contentType, final String body) throws MessagingException {
    throw new MessagingException("Unknown provider cannot get connection properties.");
  }

  /**
   * The new* methods return fresh objects with default field values, null strings or empty lists,
   * for the caller to fill in.
   */
  public static ServiceProperties newServiceProperties() throws MessagingException {
    return new ServiceProperties();
  }

  public static ServiceProperties createServiceProperties(final String contentType, final String body) throws MessagingException {
    // Because equals is called on the constant, a null result from the helper matches neither
    // branch and ends in the exception; the helper runs a second time for the XML test.
    if (MarshallingUtils.JSON_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      // The parser's result is cast to the requested class, so a parser returning some other type
      // would surface here as ClassCastException.
      return (ServiceProperties)MarshallingUtils.fromJSON(ServiceProperties.class, body);
    } else if (MarshallingUtils.XML_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (ServiceProperties)MarshallingUtils.fromXML(ServiceProperties.class, body);
    } else {
      // The message holds the content type as received, not the value that was compared.
      throw new MessagingException("Unknown media type, " + contentType + ", cannot get service properties.");
    }
  }

  public static QueueProperties newQueueProperties() throws MessagingException {
    return new QueueProperties();
  }

  public static TopicProperties newTopicProperties() throws MessagingException {
    return new TopicProperties();
  }

  /**
   * Same dispatch as createServiceProperties, producing a QueueProperties whose root element is
   * queue.
   */
  public static QueueProperties createQueueProperties(final String contentType, final String body) throws MessagingException {
    if (MarshallingUtils.JSON_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (QueueProperties)MarshallingUtils.fromJSON(QueueProperties.class, body);
    } else if (MarshallingUtils.XML_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (QueueProperties)MarshallingUtils.fromXML(QueueProperties.class, body);
    } else {
      throw new MessagingException("Unknown media type, "+contentType+", cannot get queue properties.");
    }
  }

  /**
   * Same dispatch, producing a TopicProperties whose root element is topic.
   */
  public static TopicProperties createTopicProperties(final String contentType, final String body) throws MessagingException {
    if (MarshallingUtils.JSON_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (TopicProperties)MarshallingUtils.fromJSON(TopicProperties.class, body);
    } else if (MarshallingUtils.XML_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (TopicProperties)MarshallingUtils.fromXML(TopicProperties.class, body);
    } else {
      throw new MessagingException("Unknown media type, "+contentType+", cannot get topic properties.");
    }
  }

  public static QueuePropertiesCollection newQueuePropertiesCollection() throws MessagingException {
    return new QueuePropertiesCollection();
  }

  public static TopicPropertiesCollection newTopicPropertiesCollection() throws MessagingException {
    return new TopicPropertiesCollection();
  }

  /**
   * Same dispatch for a list of queues under the root element queues.
   */
  public static QueuePropertiesCollection createQueuePropertiesCollection(final String contentType, final String body) throws MessagingException {
    if (MarshallingUtils.JSON_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (QueuePropertiesCollection)MarshallingUtils.fromJSON(QueuePropertiesCollection.class, body);
    } else if (MarshallingUtils.XML_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (QueuePropertiesCollection)MarshallingUtils.fromXML(QueuePropertiesCollection.class, body);
    } else {
      throw new MessagingException("Unknown media type, "+contentType+", cannot get list of queue properties.");
    }
  }

  /**
   * Same dispatch for a list of topics under the root element topics.
   */
  public static TopicPropertiesCollection createTopicPropertiesCollection(final String contentType, final String body) throws MessagingException {
    if (MarshallingUtils.JSON_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (TopicPropertiesCollection)MarshallingUtils.fromJSON(TopicPropertiesCollection.class, body);
    } else if (MarshallingUtils.XML_MEDIATYPE.equals(HttpUtils.contentTypeWithoutParameters(contentType))) {
      return (TopicPropertiesCollection)MarshallingUtils.fromXML(TopicPropertiesCollection.class, body);
    } else {
      throw new MessagingException("Unknown media type, "+contentType+", cannot get list of topic properties.");
    }
  }

  /**
   * The class loaded does not depend on cprops; cprops is only passed to the constructor, and a
   * null cprops reaches it as null.
   */
  public static BaseDestinationConnectionProperties newDestinationConnectionProperties(BaseConnectionProperties cprops) throws  MessagingException {
    try {
      Class<?> impl = Class.forName("oracle.cloud.messaging.client.admin.properties.ActiveMQ560DestinationConnectionProperties");
      // getConstructor matches parameter types exactly, so a constructor declared with a subclass
      // of BaseConnectionProperties would not be found and NoSuchMethodException would follow.
      Constructor<?> constructor = impl.getConstructor(BaseConnectionProperties.class);
      return (BaseDestinationConnectionProperties)constructor.newInstance(cprops);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      throw new MessagingException(e);
    } catch (SecurityException e) {
      e.printStackTrace();
      throw new MessagingException(e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      throw new MessagingException(e);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      throw new MessagingException(e);
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new MessagingException(e);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new MessagingException(e);
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      throw new MessagingException(e);
    }
  }

  public static BaseDestinationConnectionProperties createDestinationConnectionProperties(final String contentType, final String body) throws MessagingException {
    throw new MessagingException("Unknown provider cannot get destination connection properties.");
  }

}
