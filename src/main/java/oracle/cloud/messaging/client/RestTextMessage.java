/*
 * Holds a JMS text message body as a single String; setText is refused once the body is read-only,
 * and clearBody resets the text to null.
 */
package oracle.cloud.messaging.client;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

public class RestTextMessage extends RestMessage implements
  OracleCloudTextMessage
{
  private String text = null;

  private RestTextMessage() {
  }

  RestTextMessage(RestSession session, String text) {
    super(session);
    // The constructor sets the text without the writability check that setText applies.
    this.text = text;
  }

  public String getText()
    throws JMSException
  {
    return text;
  }

  public void setText(String text)
    throws JMSException
  {
    if (!isBodyWritable()) {
      throw new MessageNotWriteableException("");
    }
    this.text = text;
  }

  public void clearBody()
    throws JMSException
  {
    super.clearBody();
    this.text = null;
  }
}
