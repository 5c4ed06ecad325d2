/*
 * Sends JMS messages over HTTP to a messaging service, acting as one named producer whose settings
 * are kept both locally and on the service. The setters for message IDs, delivery mode and time to
 * live POST the new value to "/producers/<name>" and update the local field only once that request
 * returns, while priority stays local and travels with each send. Every send overload ends in the
 * five-argument send, which validates the target and turns the message's headers and properties
 * into alternating header names and values. It then POSTs the body and copies the JMS headers the
 * service returns back onto the message. Each operation first checks isClosed, which also reflects
 * the owning session, and the queue and topic methods reuse the same send path.
 */
package oracle.cloud.messaging.client;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.cloud.messaging.util.ByteUtils;
import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.JMSUtils;
import oracle.cloud.messaging.util.RestMessageHeader;
import oracle.cloud.messaging.util.StringFilteredEnumeration;
import oracle.cloud.messaging.util.SupportedJMSXProperty;

public class RestMessageProducer implements OracleCloudMessageProducer {

  /**
   * Static logger used only to record failures while closing HTTP response streams, at FINER
   * level.
   */
  private static final Logger logger;
  static {
    logger = Logger.getLogger(RestMessageProducer.class.getName());
  }

  private boolean closed = false;
  private String producerName = null;
  /**
   * Local copies of the service-side producer settings; setDeliveryMode and setTimeToLive compare
   * against these and send nothing when handed the same instance, so they must stay in step with
   * the service.
   */
  private TimeToLive ttl = TimeToLive.maximum();
  private RestDestination defaultDestination = null;
  private RestSession session = null;
  private RestContext context = null;
  /**
   * Built once in the constructor, so for a producer named "p1" every send POSTs to
   * "/producers/p1/messages".
   */
  private String sendPath = null;
  private MessageIDStatus messageIdStatus = MessageIDStatus.ENABLED;
  private DeliveryMode deliveryMode = DeliveryMode.PERSISTENT;
  /**
   * Kept only on the client: changing it makes no request, and send adds it to the headers only
   * when it is not the default instance.
   */
  private Priority priority = Priority.getDefault();
  /**
   * Handed to each RestMessageHeader copy after a send.
   */
  private RestMessageHeader.DestinationMaker destinationMaker = null;
  
  RestMessageProducer() { }

  /**
   * Requires a name, session, context and destination maker but accepts a null default
   * destination, in which case every send must name its destination explicitly.
   */
  RestMessageProducer(final String producerName,
                      final RestDestination defaultDestination,
                      final RestSession session,
                      final RestContext context,
                      final RestMessageHeader.DestinationMaker destinationMaker) {
    if (producerName == null) {
      throw new IllegalArgumentException("producerName == null");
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
    this.producerName = producerName;
    this.session = session;
    this.defaultDestination = defaultDestination;
    this.context = context;
    this.destinationMaker = destinationMaker;
    this.sendPath = "/producers/" + producerName + "/messages";
  }

  /**
   * The header states whether IDs are enabled, so the flag is inverted: value true sends "false".
   * The local status changes only after the request returns, so a failed request leaves
   * getDisableMessageID reporting the old setting.
   */
  public void setDisableMessageID(boolean value) throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    InputStream content = null;
    try {
      content = context.request("/producers/" + producerName,
                                "POST",
                                "X-OC-MESSAGE-ID-ENABLED",
                                String.valueOf(!value)).getContent();
      messageIdStatus = (value ? MessageIDStatus.DISABLED : MessageIDStatus.ENABLED);
    } catch (final Exception exc) {
      RestUtils.throwJMSException(exc);
    } finally {
      // The response body is closed whether or not the request succeeded, and a failure to close
      // is only logged so it cannot replace the request's own outcome.
      if (content != null) {
        try {
          content.close();
        } catch (final Exception exc) {
          logger.log(Level.FINER, "Exception closing HTTP response content", exc);
        }
      }
    }
  }

  public boolean getDisableMessageID() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return (messageIdStatus == MessageIDStatus.DISABLED);
  }

  /**
   * Accepts either value after the closed check but stores nothing, and getDisableMessageTimestamp
   * reports false regardless.
   */
  @Override
  public void setDisableMessageTimestamp(final boolean value) throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
  }

  public boolean getDisableMessageTimestamp() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return false;
  }

  public void setDeliveryMode(final int deliveryMode) throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    // Converts the JMS int code through DeliveryMode.fromCode and delegates, so the same service
    // request and skip rule apply.
    setDeliveryMode(DeliveryMode.fromCode(deliveryMode));
  }

  public int getDeliveryMode() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return deliveryMode.toCode();
  }

  @Override
  public void setDeliveryMode(final DeliveryMode deliveryMode) throws JMSException {
    if (deliveryMode == null) {
      throw new IllegalArgumentException("deliveryMode == null");
    }
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    // Identity check skips the round trip when the stored instance is passed again.
    if (deliveryMode == this.deliveryMode) {
      return;
    }
    InputStream content = null;
    try {
      content = context.request("/producers/" + producerName,
                                "POST",
                                "X-OC-DELIVERY-MODE",
                                JMSUtils.deliveryModeToStringValue(deliveryMode)).getContent();
      this.deliveryMode = deliveryMode;
    } catch (final Exception exc) {
      RestUtils.throwJMSException(exc);
    } finally {
      if (content != null) {
        try {
          content.close();
        } catch (final Exception exc) {
          logger.log(Level.FINER, "Exception closing HTTP response content", exc);
        }
      }
    }
  }

  @Override
  public DeliveryMode getDeliveryModeObject() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return deliveryMode;
  }

  @Override
  public void setPriority(final int defaultPriority) throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    // Converts through Priority.getPriority and delegates; as with the object form, nothing
    // reaches the service here.
    setPriority(Priority.getPriority(defaultPriority));
  }

  public int getPriority() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return priority.intValue();
  }

  @Override
  public void setPriority(final Priority defaultPriority) throws JMSException {
    if (defaultPriority == null) {
      throw new IllegalArgumentException("defaultPriority == null");
    }
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    priority = defaultPriority;
  }

  @Override
  public Priority getPriorityObject() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return priority;
  }

  @Override
  public void setTimeToLive(final long timeToLive) throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    setTimeToLive(TimeToLive.fromLong(timeToLive));
  }

  @Override
  public long getTimeToLive() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    // A maximum time to live is reported as 0, the JMS value for no expiry; otherwise the stored
    // millisecond count is returned.
    if (ttl.isMaximum()) {
      return 0;
    }
    return ttl.getMilliseconds();
  }

  @Override
  public void setTimeToLive(final TimeToLive timeToLive) throws JMSException {
    if (timeToLive == null) {
      throw new IllegalArgumentException("timeToLive == null");
    }
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    // Identity comparison: a separately built TimeToLive with the same value still triggers a
    // request.
    if (timeToLive == ttl) {
      return;
    }
    InputStream content = null;
    try {
      // The header value is the word "maximum" or the millisecond count, so a 30-second time to
      // live sends "30000".
      content = context.request("/producers/" + producerName,
                                "POST",
                                "X-OC-TTL",
                                (timeToLive.isMaximum() ? "maximum" : String.valueOf(timeToLive.getMilliseconds()))).getContent();
      ttl = timeToLive;
    } catch (final Exception exc) {
      RestUtils.throwJMSException(exc);
    } finally {
      if (content != null) {
        try {
          content.close();
        } catch (final Exception exc) {
          logger.log(Level.FINER, "Exception closing HTTP response content", exc);
        }
      }
    }
  }

  @Override
  public TimeToLive getTimeToLiveObject() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return ttl;
  }

  @Override
  public RestDestination getDestination() throws JMSException {
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    return defaultDestination;
  }

  public void close() throws JMSException {
    // Calling close again, or after the session has closed, returns without any request.
    if (isClosed()) {
      return;
    }
    InputStream content = null;
    try {
      content = context.request("/producers/" + producerName, "DELETE").getContent();
    } catch (final Exception exc) {
      RestUtils.throwJMSException(exc);
    } finally {
      // Set in finally, so the producer counts as closed even when the DELETE fails and its error
      // is passed to RestUtils.throwJMSException.
      closed = true;
      if (content != null) {
        try {
          content.close();
        } catch (final Exception exc) {
          logger.log(Level.FINER, "Exception closing HTTP response content", exc);
        }
      }
    }
  }

  boolean isClosed() {
    // Closing the session disables every operation here without this producer's own flag ever
    // being set.
    return closed || session.isClosed();
  }

  public void send(final Message message) throws JMSException {
    // Null delivery mode, priority and time to live mean send adds no header for them, apart from
    // a non-default producer priority.
    send(null, message, null, null, null);
  }

  @Override
  public void send(final Message message,
                   final int deliveryMode,
                   final int priority,
                   final long timeToLive) throws JMSException {
    send(null,
         message,
         DeliveryMode.fromCode(deliveryMode),
         Priority.getPriority(priority),
         TimeToLive.fromLong(timeToLive));
  }

  @Override
  public void send(final Message message,
                   final DeliveryMode deliveryMode,
                   final Priority priority,
                   final TimeToLive timeToLive) throws JMSException {
    send(null, message, deliveryMode, priority, timeToLive);
  }

  public void send(final Destination destination, final Message message) throws JMSException {
    send(destination, message, null, null, null);
  }

  @Override
  public void send(final Destination destination,
                   final Message message,
                   final int deliveryMode,
                   final int priority,
                   final long timeToLive) throws JMSException {
    send(destination,
         message,
         DeliveryMode.fromCode(deliveryMode),
         Priority.getPriority(priority),
         TimeToLive.fromLong(timeToLive));
  }

  @Override
  public void send(final Destination destination,
                   final Message message,
                   final DeliveryMode deliveryMode,
                   final Priority priority,
                   final TimeToLive timeToLive) throws JMSException {
    // Checks run in order: null message, closed state, then exactly one of the argument and the
    // default destination must be set, and an argument must be a RestDestination. A producer made
    // with a default queue therefore rejects send(otherQueue, msg) with
    // UnsupportedOperationException.
    if (message == null) {
      throw new IllegalArgumentException("message == null");
    }
    if (isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }
    if (destination == null && defaultDestination == null) {
      throw new UnsupportedOperationException("No default destination");
    }
    if (destination != null && defaultDestination != null) {
      throw new UnsupportedOperationException("Default destination and destination specified in method");
    }
    if (destination != null && !(destination instanceof RestDestination)) {
      throw new InvalidDestinationException("!(destination instanceof RestDestination)");
    }
    final RestDestination dest = (RestDestination) destination;
    InputStream content = null;
    try {
      // Holds header names and values alternately, as name, value, name, value, and is passed
      // whole to the request as an array.
      final ArrayList<String> headerArgs = new ArrayList<String>();
      // dest is null when sending to the default destination, and then no destination header is
      // added.
      if (dest != null) {
        final String destName = dest.getName();
        if (destName == null) {
          throw new InvalidDestinationException("Destination with no name");
        }
        // The name is checked before it is placed in a path such as "/queues/orders".
        if (!HttpUtils.isLegalPathComponent(destName)) {
          throw new InvalidDestinationException
            ("Destination name must be a non-empty string of Roman alphabet characters, digits," +
             " and underscores");
        }
        headerArgs.add("X-OC-DESTINATION");
        // Temporary types are tested first because TemporaryQueue extends Queue and TemporaryTopic
        // extends Topic, so the plain checks would otherwise claim them.
        if (dest instanceof TemporaryQueue) {
          headerArgs.add("/temporaryQueues/" + destName);
        } else if (dest instanceof TemporaryTopic) {
          headerArgs.add("/temporaryTopics/" + destName);
        } else if (dest instanceof Queue) {
          headerArgs.add("/queues/" + destName);
        } else if (dest instanceof Topic) {
          headerArgs.add("/topics/" + destName);
        }
      }
      if (deliveryMode != null) {
        headerArgs.add("X-OC-DELIVERY-MODE");
        headerArgs.add(JMSUtils.deliveryModeToStringValue(deliveryMode));
      }
      // The service keeps no default priority for a producer, so the producer's goes with each send
      // that names none, unless it is the default.
      Priority sendPriority = priority;
      // Example: after setPriority(7), send(message) carries X-OC-PRIORITY 7, while send(message,
      // mode, 2, ttl) carries 2, because an explicit priority always wins.
      if (sendPriority == null && this.priority != Priority.getDefault()) {
        sendPriority = this.priority;
      }
      if (sendPriority != null) {
        headerArgs.add("X-OC-PRIORITY");
        headerArgs.add(String.valueOf(sendPriority.intValue()));
      }
      if (timeToLive != null) {
        headerArgs.add("X-OC-TTL");
        if (timeToLive.isMaximum()) {
          headerArgs.add("maximum");
        } else {
          headerArgs.add(String.valueOf(timeToLive.getMilliseconds()));
        }
      }
      final String correlationId = message.getJMSCorrelationID();
      if (correlationId != null) {
        // Checked rather than escaped, unlike the JMS type below, so an illegal correlation ID
        // fails the send with MessageFormatException.
        if (!HttpUtils.isLegalHeaderValue(correlationId)) {
          throw new MessageFormatException("Correlation ID must be a legal HTTP 1.1 header value");
        }
        headerArgs.add("X-OC-CORRELATION-ID");
        headerArgs.add(correlationId);
      }
      final String jmsType = message.getJMSType();
      if (jmsType != null) {
        headerArgs.add("X-OC-JMS-TYPE");
        // The JMS type, like a string group ID further down, is escaped reversibly so arbitrary
        // text can travel as a header value.
        headerArgs.add(HttpUtils.reversiblyEscapedHeaderValue(jmsType));
      }
      final Destination replyTo = message.getJMSReplyTo();
      if (replyTo != null) {
        // Rejects a reply-to that is both a Queue and a Topic, or neither, because the name lookup
        // and the path prefix depend on which one it is.
        if ((replyTo instanceof Queue && replyTo instanceof Topic)
            || !(replyTo instanceof Queue || replyTo instanceof Topic)) {
          throw new InvalidDestinationException
            ("ReplyTo is not an instance of exactly one of Queue and Topic");
        }
        String replyToName = null;
        if (replyTo instanceof Queue) {
          replyToName = ((Queue) replyTo).getQueueName();
        } else if (replyTo instanceof Topic) {
          replyToName = ((Topic) replyTo).getTopicName();
        }
        if (replyToName == null) {
          throw new InvalidDestinationException("ReplyTo has no name");
        }
        if (!HttpUtils.isLegalPathComponent(replyToName)) {
          throw new InvalidDestinationException
            ("ReplyTo name must be a non-empty string of Roman alphabet characters, digits," +
             " and underscores");
        }
        headerArgs.add("X-OC-REPLY-TO");
        if (replyTo instanceof TemporaryQueue) {
          headerArgs.add("/temporaryQueues/" + replyToName);
        } else if (replyTo instanceof TemporaryTopic) {
          headerArgs.add("/temporaryTopics/" + replyToName);
        } else if (replyTo instanceof Queue) {
          headerArgs.add("/queues/" + replyToName);
        } else if (replyTo instanceof Topic) {
          headerArgs.add("/topics/" + replyToName);
        }
      }
      final Enumeration<String> propertyNames;
      // RestMessage supplies its names directly; messages from other providers have their raw
      // Enumeration wrapped so the names arrive as Strings.
      if (message instanceof RestMessage) {
        propertyNames = ((RestMessage) message).getPropertyNames();
      } else {
        propertyNames = new StringFilteredEnumeration(message.getPropertyNames());
      }

      for (; propertyNames.hasMoreElements();) {
        final String propertyName = propertyNames.nextElement();
        // Null names are skipped rather than failing the send.
        if (propertyName == null) {
          continue;
        }
        final Object obj = message.getObjectProperty(propertyName);
        final SupportedJMSXProperty supportedProperty =
            SupportedJMSXProperty.fromPropertyName(propertyName);
        // Known JMSX properties map to their own header name. Apart from a string group ID, the
        // value is sent via toString, and a null value is added as a null entry.
        if (supportedProperty != null) {
          headerArgs.add(supportedProperty.getHeaderName());
          if (supportedProperty == SupportedJMSXProperty.GROUP_ID
              && obj instanceof String) {
            headerArgs.add(HttpUtils.reversiblyEscapedHeaderValue((String) obj));
          } else {
            headerArgs.add((obj == null ? null : obj.toString()));
          }
        } else {
          // A regular header carries the name as is, so it needs a legal header name in lower
          // case. "count" with Integer 5 becomes header X-OC-INT-PROPERTY-count with value "5",
          // while "Count" falls through to the general form.
          boolean useRegularProperty = HttpUtils.isLegalHeaderName(propertyName) // name correctness
              && propertyName.equals(propertyName.toLowerCase()); // name case
          final String headerType;
          final String valueString;
          if (obj == null) {
            headerType = null;
            valueString = null;
          } else if (obj instanceof Boolean) {
            headerType = "BOOLEAN";
            valueString = String.valueOf(((Boolean) obj).booleanValue());
          } else if (obj instanceof Byte) {
            headerType = "BYTE";
            // A Byte travels as a hex pair rather than as a decimal number.
            valueString =  ByteUtils.byteToHexPair(((Byte) obj).byteValue());
          } else if (obj instanceof Short) {
            headerType = "SHORT";
            valueString = String.valueOf(((Short) obj).shortValue());
          } else if (obj instanceof Integer) {
            headerType = "INT";
            valueString = String.valueOf(((Integer) obj).intValue());
          } else if (obj instanceof Long) {
            headerType = "LONG";
            valueString = String.valueOf(((Long) obj).longValue());
          } else if (obj instanceof Float) {
            headerType = "FLOAT";
            valueString = String.valueOf(((Float) obj).floatValue());
          } else if (obj instanceof Double) {
            headerType = "DOUBLE";
            valueString = String.valueOf(((Double) obj).doubleValue());
          } else if (obj instanceof String) {
            headerType = "STRING";
            valueString = (String) obj;
            // String values also need a legal header value with no comma, because commas separate
            // list items in HTTP headers, so the value "a,b" goes in the general form.
            useRegularProperty = useRegularProperty
              && HttpUtils.isLegalHeaderValue(valueString)
              && valueString.indexOf(',') < 0;
          } else {
            // Any other class fails the send with MessageFormatException naming the property and
            // its class.
            throw new MessageFormatException
              ("Property '" + propertyName + "' has class '" + obj.getClass().getName() + "'");
          }
          // A null property value adds no header, so that property is not transmitted at all.
          if (valueString != null) {
            if (useRegularProperty) {
              headerArgs.add("X-OC-" + headerType + "-PROPERTY-" + propertyName);
              headerArgs.add(valueString);
            } else {
              // The general form hex-encodes both name and value as UTF-8 bytes, so any name or
              // text satisfies header rules; the type still appears in the header name, as in
              // X-OC-GENERAL-STRING-PROPERTY-<hex name>.
              try {
                headerArgs.add
                  ("X-OC-GENERAL-" + headerType + "-PROPERTY-" +
                   ByteUtils.stringToHexPairs(propertyName, "UTF-8"));
                headerArgs.add
                  (ByteUtils.stringToHexPairs(valueString, "UTF-8"));
              } catch (final UnsupportedEncodingException ueexc) {
                final JMSException jmsexc =
                  new JMSException("Encoding property name '" + propertyName + "' with UTF-8 failed");
                jmsexc.initCause(ueexc);
                throw jmsexc;
              }
            }
          }
        }
      }
      // The instanceof checks run in this order and the first match wins. Only text, map and
      // stream bodies get a Content-Type, the latter two as XML, and any other Message is sent as
      // PLAIN.
      if (message instanceof BytesMessage) {
        headerArgs.add("X-OC-MESSAGE-TYPE");
        headerArgs.add("BYTES");
      } else if (message instanceof TextMessage) {
        headerArgs.add("X-OC-MESSAGE-TYPE");
        headerArgs.add("TEXT");
        headerArgs.add("Content-Type");
        headerArgs.add("text/plain; charset=UTF-8");
      } else if (message instanceof ObjectMessage) {
        headerArgs.add("X-OC-MESSAGE-TYPE");
        headerArgs.add("OBJECT");
      } else if (message instanceof MapMessage) {
        headerArgs.add("X-OC-MESSAGE-TYPE");
        headerArgs.add("MAP");
        headerArgs.add("Content-Type");
        headerArgs.add("application/xml; charset=UTF-8");
      } else if (message instanceof StreamMessage) {
        headerArgs.add("X-OC-MESSAGE-TYPE");
        headerArgs.add("STREAM");
        headerArgs.add("Content-Type");
        headerArgs.add("application/xml; charset=UTF-8");
      } else {
        headerArgs.add("X-OC-MESSAGE-TYPE");
        headerArgs.add("PLAIN");
      }
      // MessageOutputter supplies the body for this message, and the header list is flattened to a
      // String array for the request.
      final HttpResponse resp =
        context.request(sendPath,
                        "POST",
                        JMSUtils.MessageOutputter.getInstance(message),
                        headerArgs.toArray(new String[0]));
      content = resp.getContent();
      final Map<String, List<String>> headers = resp.getHeaders();
      // Once the request returns, the service's response headers set the destination, delivery
      // mode, expiration, timestamp, message ID and priority on the caller's message object.
      RestMessageHeader.DESTINATION.copy(headers, message, destinationMaker);
      RestMessageHeader.DELIVERY_MODE.copy(headers, message, destinationMaker);
      RestMessageHeader.EXPIRATION.copy(headers, message, destinationMaker);
      RestMessageHeader.TIMESTAMP.copy(headers, message, destinationMaker);
      RestMessageHeader.MESSAGE_ID.copy(headers, message, destinationMaker);
      RestMessageHeader.PRIORITY.copy(headers, message, destinationMaker);
    } catch (final Exception exc) {
      RestUtils.throwJMSException(exc);
    } finally {
      if (content != null) {
        try {
          content.close();
        } catch (final Exception exc) {
          logger.log(Level.FINER, "Exception closing HTTP response content", exc);
        }
      }
    }
  }

  @Override
  public RestSession getSession() {
    return this.session;
  }

  //////////////////////////////////////////////////////////////////////
  // JMS 1.0.2b inherited interface
  //////////////////////////////////////////////////////////////////////


  ////////////////////////////////////////
  // JMS 1.0.2b QueueSender methods
  ////////////////////////////////////////

  public void send(final Queue queue, final Message message, final int deliveryMode, final int priority, final long timeToLive) throws JMSException {
    // The cast selects the Destination overload, so queue sends share the single validation path.
    this.send((Destination)queue, message, deliveryMode, priority, timeToLive);
  }

  public void send(final Queue queue, final Message message) throws JMSException {
    this.send((Destination)queue, message);
  }

  /**
   * Returns null when there is no default destination. A non-queue default raises
   * java.lang.IllegalStateException rather than the JMS exception used for the closed check.
   */
  public RestQueue getQueue() throws JMSException {
    if (this.isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }

    if (defaultDestination == null) {
      return null;
    }

    if (defaultDestination instanceof RestQueue) {
      return (RestQueue) defaultDestination;
    }

    throw new IllegalStateException("Default destination is non-null but is not a Queue");
  }



  ////////////////////////////////////////
  // JMS 1.0.2b TopicPublisher methods
  ////////////////////////////////////////

  public void publish(final Message message) throws JMSException {
    if (this.isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }

    // fails if the default destination is not a topic
    getTopic();

    // With no default, getTopic returned null and send then rejects the call with
    // UnsupportedOperationException.
    this.send(message);
  }

  public void publish(final Message message, final int deliveryMode, final int priority, final long timeToLive) throws JMSException {
    if (this.isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }

    // The same check as publish(Message): only a topic default, or no default, gets past this
    // line.
    getTopic();

    this.send(message, deliveryMode, priority, timeToLive);
  }

  public void publish(final Topic topic, final Message message) throws JMSException {
    this.send(topic, message);
  }

  public void publish(final Topic topic, final Message message, final int deliveryMode, final int priority, final long timeToLive) throws JMSException {
    this.send(topic, message, deliveryMode, priority, timeToLive);
  }

  /**
   * Mirrors getQueue for topics, including the java.lang.IllegalStateException for a default of
   * the wrong kind.
   */
  public RestTopic getTopic() throws JMSException {
    if (this.isClosed()) {
      throw new javax.jms.IllegalStateException("Producer closed");
    }

    if (defaultDestination == null) {
      return null;
    }

    if (defaultDestination instanceof RestTopic) {
      return (RestTopic) defaultDestination;
    }

    throw new IllegalStateException("Default destination is non-null but is not a Topic");
  }
}
