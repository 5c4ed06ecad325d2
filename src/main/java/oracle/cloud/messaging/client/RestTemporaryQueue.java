/*
 * Represents a server-side temporary queue addressed as /temporaryQueues/<name>. delete sends an
 * HTTP DELETE to that path through the RestContext the queue was created with. The context is
 * transient, so a copy made by Java deserialization has a null context and its delete fails with a
 * JMSException. The superclass receives a null namespace, so the inherited toString throws
 * UnsupportedOperationException.
 */
package oracle.cloud.messaging.client;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

import oracle.cloud.messaging.util.HttpUtils;

public class RestTemporaryQueue extends RestQueue
  implements OracleCloudTemporaryQueue
{
  private static final long serialVersionUID = 1000001L;
  private static final Logger logger =
    Logger.getLogger(RestTemporaryQueue.class.getName());
  
  private transient RestContext context = null;
  /**
   * Kept here because it forms the URL path of the delete request.
   */
  private String name = null;

  RestTemporaryQueue() {
  }

  RestTemporaryQueue(String name, RestContext context) {
    // The superclass stores the name with no namespace before the checks below run.
    super(name, null);
    if (name == null) {
      throw new IllegalArgumentException("name == null");
    }
    // The name is placed directly into a request path, so it must be a legal path component.
    if (!HttpUtils.isLegalPathComponent(name)) {
      throw new IllegalArgumentException("Illegal name");
    }
    if (context == null) {
      throw new IllegalArgumentException("context == null");
    }
    this.name = name;
    this.context = context;
  }

  /**
   * Synchronized on this instance so concurrent calls do not overlap their DELETE requests.
   * Failures go to RestUtils to be rethrown as JMSException, and the response body is closed in
   * every case.
   */
  public synchronized void delete()
    throws JMSException
  {
    if (context == null) {
      throw new JMSException("Unusable internal state, possibly due to serialization and de-serialization");
    }

    InputStream content = null;
    try {
      content = context.request("/temporaryQueues/" + name,
                                "DELETE").getContent();
    } catch (Exception exc) {
      RestUtils.throwJMSException(exc);
    } finally {
      if (content != null) {
        try {
          content.close();
        } catch (Exception exc) {
          logger.log(Level.FINER, "Exception closing HTTP response content", exc);
        }
      }
    }
  }

  public boolean isTemporary() {
    return true;
  }
}
