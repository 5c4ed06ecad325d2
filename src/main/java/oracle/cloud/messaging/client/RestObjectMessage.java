/*
 * Holds a JMS object message body as Java-serialized bytes rather than as the live object. Setting
 * the object, either in the constructor or through setObject, serializes it at once, so later
 * changes to the original object do not reach the message. getObject deserializes a fresh copy on
 * each call. The byte-array constructor copies the array it is given, and clearBody drops the
 * bytes so that getObject returns null.
 */
package oracle.cloud.messaging.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public class RestObjectMessage extends RestMessage
  implements OracleCloudObjectMessage
{
  /**
   * Null or zero length both mean no body, and getObject returns null for either.
   */
  private byte[] content = null;

  private RestObjectMessage() {
  }

  RestObjectMessage(RestSession session, Serializable obj)
    throws MessageFormatException
  {
    super(session);
    setToBytes(obj);
  }

  /**
   * Used when the body already arrives as serialized bytes; a null array leaves content null.
   */
  RestObjectMessage(RestSession session, byte[] content) {
    super(session);
    if (content != null) {
      this.content = Arrays.copyOf(content, content.length);
    }
  }

  /**
   * Serializing null writes a null reference, so setObject(null) stores a non-empty array that
   * reads back as null. Any failure, such as a non-serializable field, becomes a
   * MessageFormatException with the cause attached. Content keeps its previous value, because it
   * is assigned only after writing succeeds.
   */
  private void setToBytes(Serializable obj)
    throws MessageFormatException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oout = new ObjectOutputStream(bout);
      oout.writeObject(obj);
      oout.flush();
    } catch (Exception exc) {
        MessageFormatException mfexc = new
          MessageFormatException("Exception serializing object");
        mfexc.initCause(exc);
        throw mfexc;
    }

    content = bout.toByteArray();
  }

  public void setObject(Serializable object)
    throws JMSException
  {
    if (!isBodyWritable()) {
      throw new MessageNotWriteableException("");
    }

    setToBytes(object);
  }

  public Serializable getObject()
    throws JMSException
  {
    if (content == null || content.length == 0) {
      return null;
    }

    ByteArrayInputStream bin = new ByteArrayInputStream(content);
    Object obj = null;
    try {
      ObjectInputStream oin = new ObjectInputStream(bin);
      // Each call builds a new stream over the stored bytes, so repeated calls return distinct,
      // equal objects.
      obj = oin.readObject();
    } catch (Exception exc) {
      MessageFormatException mfexc = new
        MessageFormatException("Exception de-serializing object");
      mfexc.initCause(exc);
      throw mfexc;
    }

    if (obj == null) {
      return null;
    } else if (obj instanceof Serializable) {
      return (Serializable)obj;
    } else {
      throw new MessageFormatException("Non-serializable object");
    }
  }

  public void clearBody()
    throws JMSException
  {
    super.clearBody();
    content = null;
  }
}
