package oracle.cloud.messaging.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * A JMS BytesMessage. The body is written and read with the encodings of DataOutputStream and
 * DataInputStream. A new message is write-only; reset() makes it read-only.
 */
public class RestBytesMessage extends RestMessage
  implements OracleCloudBytesMessage
{
  /**
   * The body bytes.
   */
  private ByteArrayOutputStream body = new ByteArrayOutputStream();
  /**
   * DataOutputStream writes straight through to body without buffering, so body.size() and
   * body.toByteArray() see every write without a flush.
   */
  private DataOutputStream out = new DataOutputStream(body);

  /**
   * Reader of the body while it is read-only; null until the first read after reset().
   */
  private DataInputStream in = null;

  RestBytesMessage(RestSession session) {
    super(session);
  }

  /**
   * Gets the number of bytes in the body.
   *
   * @return the body length.
   *
   * @throws MessageNotReadableException if the message is write-only.
   */
  public long getBodyLength()
    throws JMSException
  {
    // The length counts every byte written, whatever has been read so far.
    if (isBodyWritable()) {
      throw new MessageNotReadableException("Message body is write-only");
    }
    return body.size();
  }

  /**
   * {@inheritDoc}
   */
  public boolean readBoolean()
    throws JMSException
  {
    DataInputStream din = input();
    // Marks the start of the value so that readFailure can move the position back and a failed
    // read consumes nothing. ByteArrayInputStream ignores the read limit, so the reset works
    // however many bytes were read.
    din.mark(1);
    try {
      return din.readBoolean();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public byte readByte()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(1);
    try {
      return din.readByte();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public int readUnsignedByte()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(1);
    try {
      return din.readUnsignedByte();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public short readShort()
    throws JMSException
  {
    DataInputStream din = input();
    // The limit is the size of the value: 2 for a short or char, 4 for an int or float, 8 for a
    // long or double.
    din.mark(2);
    try {
      return din.readShort();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public int readUnsignedShort()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(2);
    try {
      return din.readUnsignedShort();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public char readChar()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(2);
    try {
      return din.readChar();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public int readInt()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(4);
    try {
      return din.readInt();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long readLong()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(8);
    try {
      return din.readLong();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public float readFloat()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(4);
    try {
      return din.readFloat();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public double readDouble()
    throws JMSException
  {
    DataInputStream din = input();
    din.mark(8);
    try {
      return din.readDouble();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * Reads a string in the modified UTF-8 encoding of DataInputStream.readUTF.
   *
   * @return the string.
   *
   * @throws MessageNotReadableException if the message is write-only.
   * @throws MessageEOFException if the body ends before the string does.
   * @throws MessageFormatException if the bytes are not a valid encoding.
   */
  public String readUTF()
    throws JMSException
  {
    DataInputStream din = input();
    // A string can take up to the whole body. For example, "abc" is 5 bytes: a 2-byte length, then
    // 3 bytes.
    din.mark(body.size());
    try {
      return din.readUTF();
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * Reads bytes into an array, as many as fit in it or as remain in the body.
   *
   * @param value the array to fill.
   *
   * @return the number of bytes read, or -1 if the body was already read to its end.
   *
   * @throws MessageNotReadableException if the message is write-only.
   */
  public int readBytes(byte[] value)
    throws JMSException
  {
    // A null array throws NullPointerException here.
    return readBytes(value, value.length);
  }

  /**
   * Reads at most length bytes into the start of an array.
   *
   * @param value the array to fill.
   * @param length the largest number of bytes to read.
   *
   * @return the number of bytes read, or -1 if the body was already read to its end.
   *
   * @throws IndexOutOfBoundsException if length is negative or larger than the array.
   * @throws MessageNotReadableException if the message is write-only.
   */
  public int readBytes(byte[] value, int length)
    throws JMSException
  {
    // The length is checked before the writability check, so a bad length throws
    // IndexOutOfBoundsException even on a write-only message.
    if (length < 0 || length > value.length) {
      throw new IndexOutOfBoundsException("length " + length + " is not within the array's "
                                          + value.length + " bytes");
    }
    DataInputStream din = input();
    din.mark(length);
    try {
      // A length of 0 returns 0. Any other length returns -1 only when no bytes remain, and never
      // throws EOFException.
      return din.read(value, 0, length);
    } catch (IOException ioexc) {
      throw readFailure(din, ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeBoolean(boolean value)
    throws JMSException
  {
    try {
      output().writeBoolean(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeByte(byte value)
    throws JMSException
  {
    try {
      output().writeByte(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeShort(short value)
    throws JMSException
  {
    try {
      output().writeShort(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeChar(char value)
    throws JMSException
  {
    try {
      output().writeChar(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeInt(int value)
    throws JMSException
  {
    try {
      output().writeInt(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeLong(long value)
    throws JMSException
  {
    try {
      output().writeLong(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeFloat(float value)
    throws JMSException
  {
    try {
      output().writeFloat(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeDouble(double value)
    throws JMSException
  {
    try {
      output().writeDouble(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * Writes a string in the modified UTF-8 encoding of DataOutputStream.writeUTF.
   *
   * @param value the string.
   *
   * @throws MessageNotWriteableException if the message is read-only.
   * @throws MessageFormatException if the encoding is longer than 65535 bytes.
   */
  public void writeUTF(String value)
    throws JMSException
  {
    try {
      output().writeUTF(value);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void writeBytes(byte[] value)
    throws JMSException
  {
    // A null array throws NullPointerException here, before the writability check.
    writeBytes(value, 0, value.length);
  }

  /**
   * {@inheritDoc}
   */
  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException
  {
    try {
      // Raw bytes carry no length prefix, so a reader must know how many to read back.
      output().write(value, offset, length);
    } catch (IOException ioexc) {
      throw writeFailure(ioexc);
    }
  }

  /**
   * Writes a Boolean, Byte, Short, Character, Integer, Long, Float, Double, String (with writeUTF) or byte
   * array.
   *
   * @param value the value.
   *
   * @throws NullPointerException if the value is null.
   * @throws MessageFormatException if the value has another class.
   * @throws MessageNotWriteableException if the message is read-only.
   */
  public void writeObject(Object value)
    throws JMSException
  {
    // Null is rejected first; every other check is an instanceof that a null value would fail.
    if (value == null) {
      throw new NullPointerException("value == null");
    } else if (value instanceof Boolean) {
      writeBoolean(((Boolean) value).booleanValue());
    } else if (value instanceof Byte) {
      writeByte(((Byte) value).byteValue());
    } else if (value instanceof Short) {
      writeShort(((Short) value).shortValue());
    } else if (value instanceof Character) {
      writeChar(((Character) value).charValue());
    } else if (value instanceof Integer) {
      writeInt(((Integer) value).intValue());
    } else if (value instanceof Long) {
      writeLong(((Long) value).longValue());
    } else if (value instanceof Float) {
      writeFloat(((Float) value).floatValue());
    } else if (value instanceof Double) {
      writeDouble(((Double) value).doubleValue());
    } else if (value instanceof String) {
      // A String gets a 2-byte length prefix, so it must be read back with readUTF.
      writeUTF((String) value);
    } else if (value instanceof byte[]) {
      // A byte array is written without its length, unlike a String.
      writeBytes((byte[]) value);
    } else {
      throw new MessageFormatException("Cannot write a value of class " + value.getClass().getName());
    }
  }

  /**
   * Makes the body read-only and moves the read position to its start.
   *
   * @throws JMSException never.
   */
  public void reset()
    throws JMSException
  {
    // Dropping the reader makes the next read build a new one from the current body at position 0.
    setBodyWritable(false);
    in = null;
  }

  /**
   * Empties the body and makes it writable.
   *
   * @throws JMSException never.
   */
  public void clearBody()
    throws JMSException
  {
    super.clearBody();
    // out still wraps the same body, so later writes begin again at byte 0.
    body.reset();
    in = null;
  }

  /**
   * Gets the reader of the body, positioned at the start after reset().
   *
   * @return the reader.
   *
   * @throws MessageNotReadableException if the message is write-only.
   */
  private DataInputStream input()
    throws MessageNotReadableException
  {
    if (isBodyWritable()) {
      throw new MessageNotReadableException("Message body is write-only");
    }
    // Built on the first read after reset() or clearBody() from a snapshot of the body. The body
    // cannot change while it is read-only.
    if (in == null) {
      in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
    }
    return in;
  }

  /**
   * Gets the writer of the body.
   *
   * @return the writer.
   *
   * @throws MessageNotWriteableException if the message is read-only.
   */
  private DataOutputStream output()
    throws MessageNotWriteableException
  {
    // Writes are refused after reset() until clearBody() makes the body writable again.
    if (!isBodyWritable()) {
      throw new MessageNotWriteableException("Message body is read-only");
    }
    return out;
  }

  /**
   * Builds the exception for a failed read, and moves the read position back to where the read began.
   *
   * @param din the reader, marked where the read began.
   * @param ioexc the failure.
   *
   * @return a MessageEOFException if the body ended, else a MessageFormatException.
   */
  private static JMSException readFailure(DataInputStream din, IOException ioexc) {
    try {
      // Moves back to the mark set before the read, so the position is where the failed read
      // began.
      din.reset();
    } catch (IOException resetexc) {
      // A ByteArrayInputStream always resets.
    }
    JMSException jmsexc;
    // EOF is tested before UTF format because a string cut short by the end of the body is an EOF,
    // not bad encoding.
    if (ioexc instanceof EOFException) {
      jmsexc = new MessageEOFException("Unexpected end of message body");
    } else if (ioexc instanceof UTFDataFormatException) {
      jmsexc = new MessageFormatException("Malformed UTF-8 string");
    } else {
      jmsexc = new JMSException("Reading message body failed");
    }
    // The IOException is kept as the cause so that its detail survives.
    jmsexc.initCause(ioexc);
    return jmsexc;
  }

  /**
   * Builds the exception for a failed write.
   *
   * @param ioexc the failure.
   *
   * @return a MessageFormatException for a string too long for writeUTF, else a JMSException.
   */
  private static JMSException writeFailure(IOException ioexc) {
    JMSException jmsexc;
    // DataOutputStream.writeUTF throws this when the encoding exceeds 65535 bytes, the limit of
    // its 2-byte length prefix.
    if (ioexc instanceof UTFDataFormatException) {
      jmsexc = new MessageFormatException("String too long for writeUTF");
    } else {
      jmsexc = new JMSException("Writing message body failed");
    }
    jmsexc.initCause(ioexc);
    return jmsexc;
  }
}
