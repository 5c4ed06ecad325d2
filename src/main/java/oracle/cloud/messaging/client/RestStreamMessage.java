/*
 * Implements a JMS stream message as an in-memory list of values that are read back in write
 * order. Writes append boxed values, and byte arrays are copied on the way in. reset makes the
 * body read-only and rewinds it. Each read then converts the value at pointer through TypeUtils
 * and advances pointer only when the conversion succeeds, so after a failed read the same value
 * can be tried with another typed read. Reading while writable throws MessageNotReadableException,
 * and reading past the end throws MessageEOFException.
 */
package oracle.cloud.messaging.client;

import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class RestStreamMessage extends RestMessage
  implements OracleCloudStreamMessage {
  /**
   * Index into stream of the next value to read; reset and clearBody set it back to 0.
   */
  private int pointer = 0;
  /**
   * Offset within the current byte[] value already copied out by readBytes; it is nonzero only
   * while an array is partly read.
   */
  private int byteArrayPointer = 0;
  private ArrayList<Object> stream = new ArrayList<Object>();

  RestStreamMessage(RestSession session) {
    super(session);
  }

  public boolean readBoolean()
    throws JMSException
  {
    try {
      boolean b = TypeUtils.getBoolean(nextObject());
      ++pointer;
      return b;
    } catch (NullConversionException ncexc) {
      throw new MessageFormatException("Next value == null");
    } catch (ParseConversionException pcexc) {
      throw new MessageFormatException("Next value did not parse as a boolean");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public byte readByte()
    throws JMSException
  {
    try {
      byte b = TypeUtils.getByte(nextObject());
      ++pointer;
      return b;
    } catch (NullConversionException ncexc) {
      throw new MessageFormatException("Next value == null");
    } catch (ParseConversionException pcexc) {
      throw new MessageFormatException("Next value did not parse as a boolean");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public short readShort()
    throws JMSException
  {
    try {
      short s = TypeUtils.getShort(nextObject());
      ++pointer;
      return s;
    } catch (NullConversionException ncexc) {
      throw new MessageFormatException("Next value == null");
    } catch (ParseConversionException pcexc) {
      throw new MessageFormatException("Next value did not parse as a boolean");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public char readChar()
    throws JMSException
  {
    try {
      char c = TypeUtils.getChar(nextObject());
      ++pointer;
      return c;
    } catch (NullConversionException ncexc) {
      // A null value read as a char surfaces as NullPointerException rather than
      // MessageFormatException.
      throw new NullPointerException("Next value == null");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public int readInt()
    throws JMSException
  {
    try {
      int value = TypeUtils.getInt(nextObject());
      ++pointer;
      return value;
    } catch (NullConversionException ncexc) {
      throw new MessageFormatException("Next value == null");
    } catch (ParseConversionException pcexc) {
      throw new MessageFormatException("Next value did not parse as a boolean");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public long readLong()
    throws JMSException
  {
    try {
      long value = TypeUtils.getLong(nextObject());
      ++pointer;
      return value;
    } catch (ParseConversionException pcexc) {
      throw new MessageFormatException("Next value did not parse as a boolean");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public float readFloat()
    throws JMSException
  {
    try {
      float value = TypeUtils.getFloat(nextObject());
      ++pointer;
      return value;
    } catch (ParseConversionException pcexc) {
      throw new MessageFormatException("Next value did not parse as a boolean");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public double readDouble()
    throws JMSException
  {
    try {
      double value = TypeUtils.getDouble(nextObject());
      ++pointer;
      return value;
    } catch (ParseConversionException pcexc) {
      throw new MessageFormatException("Next value did not parse as a boolean");
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }
  }

  public String readString()
    throws JMSException
  {
    try {
      String value = TypeUtils.getString(nextObject());
      ++pointer;
      return value;
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a String");
    }
  }

  /**
   * Copies the next byte[] value out in chunks of at most value.length bytes and returns the count
   * copied; the call after the last chunk returns -1 and moves to the next value. Example: a
   * 5-byte array read into a 2-byte buffer returns 2, 2, 1, then -1. A null value, reported as
   * NullConversionException, returns -1 and advances in one call.
   */
  public int readBytes(byte[] value)
    throws JMSException
  {
    if (value == null) {
      throw new IllegalArgumentException("value == null");
    }

    byte[] rvalue = null;
    try {
      rvalue = TypeUtils.getByteArray(nextObject());
    } catch (NullConversionException ncexc) {
      rvalue = null;
    } catch (CastConversionException ccexc) {
      throw new MessageFormatException("Next value could not be converted to a boolean");
    }

    // An empty array returns 0 and advances at once, so a zero-length value takes one call rather
    // than two.
    if (rvalue != null && rvalue.length == 0) {
      byteArrayPointer = 0;
      ++pointer;
      return 0;
    }

    if (rvalue != null && byteArrayPointer < rvalue.length) {
      int numBytes = rvalue.length - byteArrayPointer;
      // Clamp to the caller's buffer; the remaining bytes wait for later calls, tracked by
      // byteArrayPointer.
      if (numBytes > value.length) {
        numBytes = value.length;
      }

      int targetPointer = 0;
      while (targetPointer < numBytes) {
        value[targetPointer++] = rvalue[byteArrayPointer++];
      }
      // pointer is not advanced here, so the next call reads the same array from where
      // byteArrayPointer stopped.
      return numBytes;
    } else {
      // Array fully read: move on to the next value
      byteArrayPointer = 0;
      ++pointer;
      return -1;
    }
  }

  public Object readObject()
    throws JMSException
  {
    Object obj = nextObject();
    // Once readBytes has copied any part of an array, reading that array whole is refused, since
    // byteArrayPointer would be left mid-array.
    if ((obj instanceof byte[]) && (byteArrayPointer > 0)) {
      throw new MessageFormatException("Attempt to read a byte[] as an object when it has been partially read by readBytes()");
    }

    ++pointer;
    if (obj instanceof byte[]) {
      byte[] bytes = (byte[])obj;
      // The caller gets a copy, so changing it cannot alter the stored value.
      obj = Arrays.copyOf(bytes, bytes.length);
    }
    return obj;
  }

  private Object nextObject()
    throws MessageEOFException, MessageNotReadableException
  {
    // Reads are allowed only once the body is no longer writable, as after reset.
    if (isBodyWritable()) {
      throw new MessageNotReadableException("");
    }

    try {
      // Past the last value the list throws IndexOutOfBoundsException, which is reported as end of
      // message.
      return stream.get(pointer);
    } catch (IndexOutOfBoundsException ioobexc) {
      throw new MessageEOFException("");
    }
  }

  public void writeBoolean(boolean value)
    throws JMSException
  {
    // Primitives are autoboxed and stored through writeObject, which also enforces the writability
    // check.
    writeObject(value);
  }

  public void writeByte(byte value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeShort(short value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeChar(char value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeInt(int value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeLong(long value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeFloat(float value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeDouble(double value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeString(String value)
    throws JMSException
  {
    writeObject(value);
  }

  public void writeBytes(byte[] value)
    throws JMSException
  {
    // A null array is stored as a null value, not as an empty array.
    if (value == null) {
      writeObject(value);
    } else {
      writeBytes(value, 0, value.length);
    }
  }

  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    if (value == null) {
      writeObject(value);
    } else {
      if (!isBodyWritable()) {
        throw new MessageNotWriteableException("");
      }
      // Only the requested range is copied, so later changes to the caller's array do not affect
      // the message. Per Arrays.copyOfRange, an offset past the end or a negative length throws,
      // while a range running past the end is padded with zero bytes.
      stream.add(Arrays.copyOfRange(value, offset, offset + length));
    }
  }

  public void writeObject(Object value)
    throws JMSException
  {
    // byte[] values are routed through writeBytes so they are copied rather than stored by
    // reference; writeBytes calls back here only for null, which is not a byte[], so the calls
    // cannot loop.
    if (value instanceof byte[]) {
      writeBytes((byte[])value);
    } else {
      if (!isBodyWritable()) {
        throw new MessageNotWriteableException("");
      }
      stream.add(value);
    }
  }

  public void reset()
    throws JMSException
  {
    // The list is not cleared, so everything written so far is read from the first value onward.
    pointer = 0;
    byteArrayPointer = 0;
    setBodyWritable(false);
  }

  public void clearBody()
    throws JMSException
  {
    super.clearBody();

    // The list and both positions are emptied after the base class clears its own body state.
    stream.clear();
    pointer = 0;
    byteArrayPointer = 0;
  }
}
