package oracle.cloud.messaging.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * A JMS MapMessage. The entries are kept in the order their names were first set, and read with the
 * conversions of the JMS specification. A name that is not set reads as a null value.
 */
public class RestMapMessage extends RestMessage
  implements OracleCloudMapMessage
{
  /**
   * Insertion-ordered. Setting a name again replaces its value but keeps its first position. Null
   * values are stored as entries.
   */
  private Map<String, Object> map = new LinkedHashMap<String, Object>();

  RestMapMessage(RestSession session) {
    super(session);
  }

  /**
   * Gets a value as a boolean. A value that is not set, or is null, reads as false.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws MessageFormatException if the value does not convert to a boolean.
   */
  public boolean getBoolean(String name)
    throws JMSException
  {
    // booleanValue turns a missing or null entry into false rather than an exception.
    return booleanValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a value as a byte.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws NumberFormatException if the value is not set, is null, or is a String that does not parse.
   * @throws MessageFormatException if the value does not convert to a byte.
   */
  public byte getByte(String name)
    throws JMSException
  {
    return byteValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a value as a short.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws NumberFormatException if the value is not set, is null, or is a String that does not parse.
   * @throws MessageFormatException if the value does not convert to a short.
   */
  public short getShort(String name)
    throws JMSException
  {
    return shortValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a value as a char.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws NullPointerException if the value is not set or is null.
   * @throws MessageFormatException if the value is not a char.
   */
  public char getChar(String name)
    throws JMSException
  {
    try {
      // A missing or null char fails with NullPointerException, since no String form is accepted
      // for a char.
      return TypeUtils.getChar(map.get(name));
    } catch (NullConversionException ncexc) {
      throw new NullPointerException("Map entry '" + name + "' is not set or is null");
    } catch (CastConversionException ccexc) {
      throw messageFormatException("Map entry", name, ccexc);
    }
  }

  /**
   * Gets a value as an int.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws NumberFormatException if the value is not set, is null, or is a String that does not parse.
   * @throws MessageFormatException if the value does not convert to an int.
   */
  public int getInt(String name)
    throws JMSException
  {
    return intValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a value as a long.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws NumberFormatException if the value is not set, is null, or is a String that does not parse.
   * @throws MessageFormatException if the value does not convert to a long.
   */
  public long getLong(String name)
    throws JMSException
  {
    return longValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a value as a float.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws NullPointerException if the value is not set or is null.
   * @throws NumberFormatException if the value is a String that does not parse.
   * @throws MessageFormatException if the value does not convert to a float.
   */
  public float getFloat(String name)
    throws JMSException
  {
    return floatValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a value as a double.
   *
   * @param name entry name.
   *
   * @return the value.
   *
   * @throws NullPointerException if the value is not set or is null.
   * @throws NumberFormatException if the value is a String that does not parse.
   * @throws MessageFormatException if the value does not convert to a double.
   */
  public double getDouble(String name)
    throws JMSException
  {
    return doubleValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a value as a String.
   *
   * @param name entry name.
   *
   * @return the value, or null if it is not set or is null.
   *
   * @throws MessageFormatException if the value is a byte array.
   */
  public String getString(String name)
    throws JMSException
  {
    return stringValue("Map entry", name, map.get(name));
  }

  /**
   * Gets a byte array value.
   *
   * @param name entry name.
   *
   * @return a copy of the value, or null if it is not set or is null.
   *
   * @throws MessageFormatException if the value is not a byte array.
   */
  public byte[] getBytes(String name)
    throws JMSException
  {
    try {
      byte[] value = TypeUtils.getByteArray(map.get(name));
      // Returned as a copy, so changes the caller makes to it do not reach the stored entry.
      return Arrays.copyOf(value, value.length);
    } catch (NullConversionException ncexc) {
      // A missing or null entry reads as null, like getString.
      return null;
    } catch (CastConversionException ccexc) {
      throw messageFormatException("Map entry", name, ccexc);
    }
  }

  /**
   * Gets a value as an object: a Boolean, Byte, Short, Character, Integer, Long, Float, Double, String or
   * (a copy of a) byte array.
   *
   * @param name entry name.
   *
   * @return the value, or null if it is not set or is null.
   *
   * @throws JMSException never.
   */
  public Object getObject(String name)
    throws JMSException
  {
    Object value = map.get(name);
    // Only byte arrays are copied. The other allowed classes are immutable.
    if (value instanceof byte[]) {
      byte[] bytes = (byte[]) value;
      return Arrays.copyOf(bytes, bytes.length);
    }
    return value;
  }

  /**
   * Gets the entry names, in the order they were first set.
   *
   * @return an enumeration of the names.
   *
   * @throws JMSException never.
   */
  public Enumeration<String> getMapNames()
    throws JMSException
  {
    // The names are copied into a list, so later sets or clearBody() do not change an enumeration
    // already returned.
    return Collections.enumeration(new ArrayList<String>(map.keySet()));
  }

  /**
   * {@inheritDoc}
   */
  public void setBoolean(String name, boolean value)
    throws JMSException
  {
    put(name, Boolean.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setByte(String name, byte value)
    throws JMSException
  {
    put(name, Byte.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setShort(String name, short value)
    throws JMSException
  {
    put(name, Short.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setChar(String name, char value)
    throws JMSException
  {
    put(name, Character.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setInt(String name, int value)
    throws JMSException
  {
    put(name, Integer.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setLong(String name, long value)
    throws JMSException
  {
    put(name, Long.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setFloat(String name, float value)
    throws JMSException
  {
    put(name, Float.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setDouble(String name, double value)
    throws JMSException
  {
    put(name, Double.valueOf(value));
  }

  /**
   * {@inheritDoc}
   */
  public void setString(String name, String value)
    throws JMSException
  {
    put(name, value);
  }

  /**
   * Sets a byte array value; the array is copied.
   *
   * @param name entry name.
   * @param value the value, or null.
   *
   * @throws MessageNotWriteableException if the message is read-only.
   * @throws IllegalArgumentException if the name is null or empty.
   */
  public void setBytes(String name, byte[] value)
    throws JMSException
  {
    // Copied, so later changes to the caller's array do not alter the message. Null is stored as a
    // null entry.
    put(name, (value == null)? null: Arrays.copyOf(value, value.length));
  }

  /**
   * Sets a byte array value from part of an array; the part is copied.
   *
   * @param name entry name.
   * @param value the array.
   * @param offset start of the part.
   * @param length length of the part.
   *
   * @throws MessageNotWriteableException if the message is read-only.
   * @throws IllegalArgumentException if the name is null or empty.
   */
  public void setBytes(String name, byte[] value, int offset, int length)
    throws JMSException
  {
    // For offset 2 and length 3, the stored array is value[2], value[3], value[4].
    put(name, Arrays.copyOfRange(value, offset, offset + length));
  }

  /**
   * Sets a value from an object.
   *
   * @param name entry name.
   * @param value a Boolean, Byte, Short, Character, Integer, Long, Float, Double, String or byte array
   * (copied), or null.
   *
   * @throws MessageNotWriteableException if the message is read-only.
   * @throws MessageFormatException if the value has another class.
   * @throws IllegalArgumentException if the name is null or empty.
   */
  public void setObject(String name, Object value)
    throws JMSException
  {
    // Byte arrays are tested first so that they go through setBytes and are copied.
    if (value instanceof byte[]) {
      setBytes(name, (byte[]) value);
    } else if (value == null || value instanceof Boolean || value instanceof Byte
               || value instanceof Short || value instanceof Character || value instanceof Integer
               || value instanceof Long || value instanceof Float || value instanceof Double
               || value instanceof String) {
      // Unlike message properties, a map entry may hold a Character.
      put(name, value);
    } else {
      throw new MessageFormatException("Map entry '" + name + "' cannot have a value of class "
                                       + value.getClass().getName());
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean itemExists(String name)
    throws JMSException
  {
    // True also for a name set to null, though every getter then reads it as missing.
    return map.containsKey(name);
  }

  /**
   * Empties the map and makes it writable.
   *
   * @throws JMSException never.
   */
  public void clearBody()
    throws JMSException
  {
    // super.clearBody() makes the body writable. The entries are then removed.
    super.clearBody();
    map.clear();
  }

  /**
   * Sets an entry whose value has an allowed class.
   *
   * @param name entry name.
   * @param value entry value.
   *
   * @throws MessageNotWriteableException if the message is read-only.
   */
  private void put(String name, Object value)
    throws MessageNotWriteableException
  {
    // Writability is checked before the name, so a read-only map reports
    // MessageNotWriteableException even for a null name.
    if (!isBodyWritable()) {
      throw new MessageNotWriteableException("Message body is read-only");
    }
    if (name == null) {
      throw new IllegalArgumentException("name == null");
    }
    if (name.length() == 0) {
      throw new IllegalArgumentException("Map entry name is empty");
    }
    // Replacing an existing name keeps its position in getMapNames().
    map.put(name, value);
  }
}
