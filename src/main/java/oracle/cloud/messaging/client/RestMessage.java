package oracle.cloud.messaging.client;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import oracle.cloud.messaging.util.JMSUtils;

/**
 * A JMS message with no body, and the base of the other message classes: it holds the JMS header fields,
 * the properties, and whether the body and the properties may be written.
 */
public class RestMessage implements OracleCloudMessage
{
  /**
   * The session that created the message, or null.
   */
  private RestSession session = null;

  private String messageID = null;
  private long timestamp = 0L;
  private String correlationID = null;
  private Destination replyTo = null;
  private Destination destination = null;
  /**
   * New messages start with the JMS default delivery mode and priority until a producer or the
   * service sets them.
   */
  private int deliveryMode = DEFAULT_DELIVERY_MODE;
  private boolean redelivered = false;
  private String type = null;
  /**
   * In JMS an expiration of 0 means the message never expires.
   */
  private long expiration = 0L;
  private int priority = DEFAULT_PRIORITY;

  /**
   * Properties, kept in the order they were first set.
   */
  private Map<String, Object> properties = new LinkedHashMap<String, Object>();

  /**
   * A new message is writable. A received message is made read-only through setBodyWritable and
   * setPropertiesWritable.
   */
  private boolean bodyWritable = true;
  private boolean propertiesWritable = true;

  /**
   * Constructs a message that belongs to no session.
   */
  protected RestMessage() {
  }

  /**
   * Constructs a message that belongs to a session.
   *
   * @param session the session that created the message; it receives the message's acknowledge().
   */
  RestMessage(RestSession session) {
    // The session is used only by acknowledge(). A null session makes acknowledge() do nothing.
    this.session = session;
  }

  //////////////////////////////////////////////////////////////////////
  // Writability
  //////////////////////////////////////////////////////////////////////

  /**
   * Tells whether the body may be written.
   *
   * @return true if the body is writable (write-only for bytes and stream messages).
   */
  boolean isBodyWritable() {
    // For bytes and stream messages, true means write-only. For other bodies, it means reads and
    // writes are both allowed.
    return bodyWritable;
  }

  /**
   * Sets whether the body may be written.
   *
   * @param writable false to make the body read-only.
   */
  void setBodyWritable(boolean writable) {
    this.bodyWritable = writable;
  }

  /**
   * Sets whether the properties may be written.
   *
   * @param writable false to make the properties read-only.
   */
  void setPropertiesWritable(boolean writable) {
    this.propertiesWritable = writable;
  }

  //////////////////////////////////////////////////////////////////////
  // Header fields
  //////////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  public String getJMSMessageID()
    throws JMSException
  {
    return messageID;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSMessageID(String id)
    throws JMSException
  {
    // Header setters do not check writability, so header fields stay settable on a read-only
    // message.
    this.messageID = id;
  }

  /**
   * {@inheritDoc}
   */
  public long getJMSTimestamp()
    throws JMSException
  {
    return timestamp;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSTimestamp(long timestamp)
    throws JMSException
  {
    this.timestamp = timestamp;
  }

  /**
   * Gets the correlation ID as its UTF-8 encoding.
   *
   * @return the UTF-8 bytes of the correlation ID, or null if there is none.
   *
   * @throws JMSException never.
   */
  public byte[] getJMSCorrelationIDAsBytes()
    throws JMSException
  {
    if (correlationID == null) {
      return null;
    }
    // Every Java platform must support UTF-8, so the catch below is not reached in practice.
    try {
      return correlationID.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ueexc) {
      JMSException jmsexc = new JMSException("Encoding the correlation ID with UTF-8 failed");
      jmsexc.initCause(ueexc);
      throw jmsexc;
    }
  }

  /**
   * Sets the correlation ID from its UTF-8 encoding.
   *
   * @param correlationID the UTF-8 bytes of the correlation ID, or null.
   *
   * @throws JMSException never.
   */
  public void setJMSCorrelationIDAsBytes(byte[] correlationID)
    throws JMSException
  {
    if (correlationID == null) {
      this.correlationID = null;
    } else {
      try {
        // Malformed UTF-8 sequences become U+FFFD, so getJMSCorrelationIDAsBytes may then return
        // different bytes from those set.
        this.correlationID = new String(correlationID, "UTF-8");
      } catch (UnsupportedEncodingException ueexc) {
        JMSException jmsexc = new JMSException("Decoding the correlation ID with UTF-8 failed");
        jmsexc.initCause(ueexc);
        throw jmsexc;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSCorrelationID(String correlationID)
    throws JMSException
  {
    // The string and byte forms share one field, so setting either replaces the other.
    this.correlationID = correlationID;
  }

  /**
   * {@inheritDoc}
   */
  public String getJMSCorrelationID()
    throws JMSException
  {
    return correlationID;
  }

  /**
   * {@inheritDoc}
   */
  public Destination getJMSReplyTo()
    throws JMSException
  {
    return replyTo;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSReplyTo(Destination replyTo)
    throws JMSException
  {
    this.replyTo = replyTo;
  }

  /**
   * {@inheritDoc}
   */
  public Destination getJMSDestination()
    throws JMSException
  {
    return destination;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSDestination(Destination destination)
    throws JMSException
  {
    this.destination = destination;
  }

  /**
   * {@inheritDoc}
   */
  public int getJMSDeliveryMode()
    throws JMSException
  {
    return deliveryMode;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSDeliveryMode(int deliveryMode)
    throws JMSException
  {
    this.deliveryMode = deliveryMode;
  }

  /**
   * {@inheritDoc}
   */
  public boolean getJMSRedelivered()
    throws JMSException
  {
    return redelivered;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSRedelivered(boolean redelivered)
    throws JMSException
  {
    this.redelivered = redelivered;
  }

  /**
   * {@inheritDoc}
   */
  public String getJMSType()
    throws JMSException
  {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSType(String type)
    throws JMSException
  {
    this.type = type;
  }

  /**
   * {@inheritDoc}
   */
  public long getJMSExpiration()
    throws JMSException
  {
    return expiration;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSExpiration(long expiration)
    throws JMSException
  {
    this.expiration = expiration;
  }

  /**
   * {@inheritDoc}
   */
  public int getJMSPriority()
    throws JMSException
  {
    return priority;
  }

  /**
   * {@inheritDoc}
   */
  public void setJMSPriority(int priority)
    throws JMSException
  {
    this.priority = priority;
  }

  //////////////////////////////////////////////////////////////////////
  // Properties
  //////////////////////////////////////////////////////////////////////

  /**
   * Removes all the properties and makes the properties writable.
   *
   * @throws JMSException never.
   */
  public void clearProperties()
    throws JMSException
  {
    // clearBody() leaves properties alone. Only this method, or setPropertiesWritable, makes them
    // writable again.
    properties.clear();
    propertiesWritable = true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean propertyExists(String name)
    throws JMSException
  {
    // True also for a property set to null.
    return properties.containsKey(name);
  }

  /**
   * Gets a property as a boolean. A property that is not set, or is null, reads as false.
   *
   * @param name property name.
   *
   * @return the property value.
   *
   * @throws MessageFormatException if the property value does not convert to a boolean.
   * @throws JMSException never otherwise.
   */
  public boolean getBooleanProperty(String name)
    throws JMSException
  {
    return booleanValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as a byte.
   *
   * @param name property name.
   *
   * @return the property value.
   *
   * @throws NumberFormatException if the property is not set, is null, or is a String that does not
   * parse as a byte.
   * @throws MessageFormatException if the property value does not convert to a byte.
   * @throws JMSException never otherwise.
   */
  public byte getByteProperty(String name)
    throws JMSException
  {
    return byteValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as a short.
   *
   * @param name property name.
   *
   * @return the property value.
   *
   * @throws NumberFormatException if the property is not set, is null, or is a String that does not
   * parse as a short.
   * @throws MessageFormatException if the property value does not convert to a short.
   * @throws JMSException never otherwise.
   */
  public short getShortProperty(String name)
    throws JMSException
  {
    return shortValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as an int.
   *
   * @param name property name.
   *
   * @return the property value.
   *
   * @throws NumberFormatException if the property is not set, is null, or is a String that does not
   * parse as an int.
   * @throws MessageFormatException if the property value does not convert to an int.
   * @throws JMSException never otherwise.
   */
  public int getIntProperty(String name)
    throws JMSException
  {
    return intValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as a long.
   *
   * @param name property name.
   *
   * @return the property value.
   *
   * @throws NumberFormatException if the property is not set, is null, or is a String that does not
   * parse as a long.
   * @throws MessageFormatException if the property value does not convert to a long.
   * @throws JMSException never otherwise.
   */
  public long getLongProperty(String name)
    throws JMSException
  {
    return longValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as a float.
   *
   * @param name property name.
   *
   * @return the property value.
   *
   * @throws NullPointerException if the property is not set or is null.
   * @throws NumberFormatException if the property is a String that does not parse as a float.
   * @throws MessageFormatException if the property value does not convert to a float.
   * @throws JMSException never otherwise.
   */
  public float getFloatProperty(String name)
    throws JMSException
  {
    return floatValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as a double.
   *
   * @param name property name.
   *
   * @return the property value.
   *
   * @throws NullPointerException if the property is not set or is null.
   * @throws NumberFormatException if the property is a String that does not parse as a double.
   * @throws MessageFormatException if the property value does not convert to a double.
   * @throws JMSException never otherwise.
   */
  public double getDoubleProperty(String name)
    throws JMSException
  {
    return doubleValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as a String.
   *
   * @param name property name.
   *
   * @return the property value, or null if the property is not set or is null.
   *
   * @throws MessageFormatException if the property value does not convert to a String.
   * @throws JMSException never otherwise.
   */
  public String getStringProperty(String name)
    throws JMSException
  {
    return stringValue("Property", name, properties.get(name));
  }

  /**
   * Gets a property as an object.
   *
   * @param name property name.
   *
   * @return the property value (a Boolean, Byte, Short, Integer, Long, Float, Double or String), or null
   * if the property is not set or is null.
   *
   * @throws JMSException never.
   */
  public Object getObjectProperty(String name)
    throws JMSException
  {
    // Returned without copying, since every allowed property class is immutable.
    return properties.get(name);
  }

  /**
   * Gets the property names, in the order the properties were first set.
   *
   * @return an enumeration of the property names, JMSX properties included.
   *
   * @throws JMSException never.
   */
  public Enumeration<String> getPropertyNames()
    throws JMSException
  {
    // The names are copied into a list, so later changes to the properties do not affect an
    // enumeration already returned.
    return Collections.enumeration(new ArrayList<String>(properties.keySet()));
  }

  /**
   * {@inheritDoc}
   */
  public void setBooleanProperty(String name, boolean value)
    throws JMSException
  {
    putProperty(name, Boolean.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setByteProperty(String name, byte value)
    throws JMSException
  {
    putProperty(name, Byte.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setShortProperty(String name, short value)
    throws JMSException
  {
    putProperty(name, Short.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setIntProperty(String name, int value)
    throws JMSException
  {
    putProperty(name, Integer.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setLongProperty(String name, long value)
    throws JMSException
  {
    putProperty(name, Long.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setFloatProperty(String name, float value)
    throws JMSException
  {
    putProperty(name, Float.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setDoubleProperty(String name, double value)
    throws JMSException
  {
    putProperty(name, Double.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setStringProperty(String name, String value)
    throws JMSException
  {
    putProperty(name, value);
  }

  /**
   * Sets a property from an object.
   *
   * @param name property name: not null, not empty, and, if it begins with JMSX or JMS_, one of
   * JMSXDeliveryCount, JMSXGroupID, JMSXGroupSeq and JMSXRcvTimestamp.
   * @param value a Boolean, Byte, Short, Integer, Long, Float, Double or String, or null.
   *
   * @throws MessageNotWriteableException if the properties are read-only.
   * @throws MessageFormatException if the value has another class.
   * @throws IllegalArgumentException if the name is not allowed.
   * @throws JMSException never otherwise.
   */
  public void setObjectProperty(String name, Object value)
    throws JMSException
  {
    // Null is allowed. Character and byte arrays are not, unlike map entries.
    if (value != null
        && !(value instanceof Boolean || value instanceof Byte || value instanceof Short
             || value instanceof Integer || value instanceof Long || value instanceof Float
             || value instanceof Double || value instanceof String)) {
      throw new MessageFormatException("Property '" + name + "' cannot have a value of class "
                                       + value.getClass().getName());
    }
    putProperty(name, value);
  }

  /**
   * Sets a property whose value has an allowed class.
   *
   * @param name property name.
   * @param value property value.
   *
   * @throws MessageNotWriteableException if the properties are read-only.
   */
  private void putProperty(String name, Object value)
    throws MessageNotWriteableException
  {
    // Writability is checked before the name, so a read-only message reports
    // MessageNotWriteableException even for a bad name.
    if (!propertiesWritable) {
      throw new MessageNotWriteableException("Message properties are read-only");
    }
    if (name == null) {
      throw new IllegalArgumentException("name == null");
    }
    if (name.length() == 0) {
      throw new IllegalArgumentException("Property name is empty");
    }
    // JMSX and JMS_ are reserved prefixes; of those names only the supported JMSX properties are allowed.
    if (JMSUtils.JMSXOrProviderPropertyPrefixDAG.containsPrefix(name)
        && !JMSUtils.portableJMSXPropertiesDAG.contains(name)) {
      throw new IllegalArgumentException("Property name '" + name + "' has a reserved prefix");
    }
    // Replacing an existing property keeps its position in getPropertyNames().
    properties.put(name, value);
  }

  //////////////////////////////////////////////////////////////////////
  // Conversions shared with RestMapMessage
  //////////////////////////////////////////////////////////////////////

  // The typed getters of properties and map entries convert a value as JMS 1.1 sections 3.5.4 and
  // 3.11.3 say: a missing or null value reads as false for a boolean, as null for a String, and fails
  // as the primitive's valueOf(null) does, with NullPointerException for a float or a double and with
  // NumberFormatException for another number, like a String that does not parse. kind and name
  // ("Property", "count") only describe the value in exception messages.

  static boolean booleanValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    try {
      // A failed parse becomes a NumberFormatException, as for the numeric types.
      return TypeUtils.getBoolean(value);
    } catch (NullConversionException ncexc) {
      return false;
    } catch (ParseConversionException pcexc) {
      throw numberFormatException(kind, name, pcexc);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  static byte byteValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    try {
      return TypeUtils.getByte(value);
    } catch (NullConversionException ncexc) {
      // A missing or null value fails with NumberFormatException, as Byte.parseByte(null) does.
      throw numberFormatException(kind, name, ncexc);
    } catch (ParseConversionException pcexc) {
      throw numberFormatException(kind, name, pcexc);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  static short shortValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    try {
      return TypeUtils.getShort(value);
    } catch (NullConversionException ncexc) {
      throw numberFormatException(kind, name, ncexc);
    } catch (ParseConversionException pcexc) {
      throw numberFormatException(kind, name, pcexc);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  static int intValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    try {
      return TypeUtils.getInt(value);
    } catch (NullConversionException ncexc) {
      throw numberFormatException(kind, name, ncexc);
    } catch (ParseConversionException pcexc) {
      throw numberFormatException(kind, name, pcexc);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  static long longValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    try {
      return TypeUtils.getLong(value);
    } catch (ParseConversionException pcexc) {
      throw numberFormatException(kind, name, pcexc);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  static float floatValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    // Checked here because Float.parseFloat(null) throws NullPointerException, not
    // NumberFormatException, and JMS matches valueOf(null).
    if (value == null) {
      throw new NullPointerException(kind + " '" + name + "' is not set or is null");
    }
    try {
      return TypeUtils.getFloat(value);
    } catch (ParseConversionException pcexc) {
      throw numberFormatException(kind, name, pcexc);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  static double doubleValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    // Same rule as floatValue: a missing or null double fails with NullPointerException.
    if (value == null) {
      throw new NullPointerException(kind + " '" + name + "' is not set or is null");
    }
    try {
      return TypeUtils.getDouble(value);
    } catch (ParseConversionException pcexc) {
      throw numberFormatException(kind, name, pcexc);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  static String stringValue(String kind, String name, Object value)
    throws MessageFormatException
  {
    try {
      // Null passes through as null. Only a value of another class, such as a byte array, fails.
      return TypeUtils.getString(value);
    } catch (CastConversionException ccexc) {
      throw messageFormatException(kind, name, ccexc);
    }
  }

  /**
   * NumberFormatException is unchecked and not a JMSException, so callers need not declare it. The
   * conversion failure stays as its cause.
   */
  private static NumberFormatException numberFormatException(String kind, String name, Exception cause) {
    NumberFormatException nfexc =
      new NumberFormatException(kind + " '" + name + "': " + cause.getMessage());
    nfexc.initCause(cause);
    return nfexc;
  }

  /**
   * For kind "Property" and name "count", the message begins "Property 'count': ", followed by the
   * cause's message.
   */
  static MessageFormatException messageFormatException(String kind, String name, Exception cause) {
    MessageFormatException mfexc =
      new MessageFormatException(kind + " '" + name + "': " + cause.getMessage());
    mfexc.initCause(cause);
    return mfexc;
  }

  //////////////////////////////////////////////////////////////////////
  // Acknowledgement and body
  //////////////////////////////////////////////////////////////////////

  /**
   * Acknowledges, through the session that created this message, all the messages that session has
   * delivered. It has an effect only in a CLIENT_ACKNOWLEDGE session; a message that belongs to no
   * session does nothing.
   *
   * @throws javax.jms.IllegalStateException if the session is closed.
   * @throws JMSException if the acknowledgement fails.
   */
  public void acknowledge()
    throws JMSException
  {
    // The session acknowledges every message it has delivered, not only this one.
    if (session != null) {
      session.acknowledge();
    }
  }

  /**
   * Clears the body and makes it writable. The header fields and properties are not changed.
   *
   * @throws JMSException never.
   */
  public void clearBody()
    throws JMSException
  {
    // Only the flag changes here. Subclasses call this first and then empty their own body.
    // Properties and header fields are untouched.
    bodyWritable = true;
  }
}
