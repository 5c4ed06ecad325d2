/*
 * Browses a queue through a server-side browser resource at /queueBrowsers/<name>. Each step of
 * the enumeration POSTs to that path and turns the response into one message; close sends a DELETE
 * to the same path. The enumeration fetches lazily with a one-element lookahead: hasMoreElements
 * performs the request and nextElement returns the buffered result. The browser hands out a single
 * shared enumeration, and every public method checks closed state, which also follows the owning
 * session.
 */
package oracle.cloud.messaging.client;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.RestMessageHeader;

public class RestQueueBrowser implements OracleCloudQueueBrowser {
  private static final Logger logger =
    Logger.getLogger(RestQueueBrowser.class.getName());

  /**
   * Holds at most one prefetched message, and gotLookahead records whether the current slot has
   * already been filled by a request, successful or not.
   */
  private static class MessageEnumeration
    implements Enumeration<RestMessage>
  {
    private boolean gotLookahead = false;
    private RestMessage lookahead = null;
    private String queueBrowserString = null;
    private RestSession session = null;
    private RestContext context = null;
    private RestMessageHeader.DestinationMaker destinationMaker = null;

    public MessageEnumeration(String queueBrowserString,
                              RestSession session,
                              RestContext context,
                              RestMessageHeader.DestinationMaker destinationMaker)
    {
      this.queueBrowserString = queueBrowserString;
      this.session = session;
      this.context = context;
      this.destinationMaker = destinationMaker;
    }

    /**
     * Issues at most one POST per consumed element, because once gotLookahead is set, repeated
     * hasMoreElements calls reuse the stored result. Any exception, including a failed conversion,
     * ends the browse. The flag is set in finally, so after a failure later calls keep reporting
     * no more elements without sending another request.
     */
    private void lookAhead() {
      if (!gotLookahead) {
        InputStream content = null;
        try {
          HttpResponse resp = context.request(queueBrowserString, "POST");
          content = resp.getContent();
          lookahead = RestUtils.httpResponseToRestMessage(resp,
                                                          session,
                                                          destinationMaker);
        } catch (Exception exc) {
          // A failed request means there is no next message
          lookahead = null;
        } finally {
          // The response body is closed after conversion whether or not it succeeded, and close
          // errors are only logged at FINER.
          if (content != null) {
            try {
              content.close();
            } catch (Exception exc) {
              logger.log(Level.FINER, "Exception closing HTTP response content", exc);
            }
          }
          gotLookahead = true;
        }
      }
    }

    public boolean hasMoreElements() {
      lookAhead();
      return (lookahead != null);
    }

    public RestMessage nextElement() {
      lookAhead();
      if (lookahead != null) {
        // Clearing the flag makes the next hasMoreElements or nextElement call fetch a new message
        // from the server.
        gotLookahead = false;
        return lookahead;
      } else {
        throw new NoSuchElementException();
      }
    }
  }

  private String name = null;
  private RestQueue queue = null;
  private Selector selector = null;
  private RestContext context = null;
  private RestSession session = null;
  private RestMessageHeader.DestinationMaker destinationMaker = null;
  private String queueBrowserString = null;
  private boolean closed = false;
  private MessageEnumeration enumeration = null;

  private RestQueueBrowser() {
  }

  /**
   * The name must be a legal URL path component because it is appended to /queueBrowsers/ to form
   * every request path; only the selector may be null.
   */
  RestQueueBrowser(String name,
                   RestQueue queue, Selector selector,
                   RestSession session,
                   RestContext context,
                   RestMessageHeader.DestinationMaker destinationMaker)
  {
    if (name == null) {
      throw new IllegalArgumentException("name == null");
    }
    if (!HttpUtils.isLegalPathComponent(name)) {
      throw new IllegalArgumentException("Illegal name");
    }
    if (queue == null) {
      throw new IllegalArgumentException("queue == null");
    }
    if (session == null) {
      throw new IllegalArgumentException("session == null");
    }
    if (context == null) {
      throw new IllegalArgumentException("context == null");
    }
    if (destinationMaker == null) {
      throw new IllegalArgumentException("destinationMaker == null");
    }

    this.name = name;
    this.queue = queue;
    this.selector = selector;
    this.session = session;
    this.context = context;
    this.queueBrowserString = "/queueBrowsers/" + name;
    this.destinationMaker = destinationMaker;
  }
 
  public RestQueue getQueue()
    throws JMSException
  {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Browser closed");
    }
    return queue;
  }

  public String getMessageSelector()
    throws JMSException
  {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Browser closed");
    }
    // A null selector means no filtering and is reported as a null selector string.
    return (selector == null) ? null : selector.toSelectorString();
  }

  public Selector getSelector()
    throws JMSException
  {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Browser closed");
    }
    return selector;
  }

  public Enumeration<RestMessage> getEnumeration()
    throws JMSException
  {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Browser closed");
    }

    // Repeated calls return the same enumeration, so messages already consumed through it are not
    // seen again.
    if (this.enumeration == null) {
      enumeration = new MessageEnumeration(queueBrowserString,
                                           session,
                                           context,
                                           destinationMaker);
    }
    return enumeration;
  }

  public void close()
    throws JMSException
  {
    // A second close, or a close after the session closed, returns without sending a DELETE.
    if (isClosed()) {
      closed = true; // Probably redundant
      return;
    }

    InputStream content = null;
    try {
      HttpResponse resp = context.request(queueBrowserString, "DELETE");
      content = resp.getContent();
    } catch (Exception exc) {
      // The request failure is passed to RestUtils for rethrowing as a JMSException; closed is
      // still set in finally, so the browser counts as closed even when the DELETE fails.
      RestUtils.throwJMSException(exc);
    } finally {
      closed = true;
      if (content != null) {
        try {
          content.close();
        } catch (Exception exc) {
          logger.log(Level.FINER, "Exception closing HTTP response content", exc);
        }
      }
    }
  }

  /**
   * Closing the session makes the browser unusable even if close was never called on it.
   */
  boolean isClosed() {
    return (closed || session.isClosed());
  }
}
