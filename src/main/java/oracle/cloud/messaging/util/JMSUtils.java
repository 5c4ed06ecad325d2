/*
 * Converts between the messaging client's enums, destinations and JMS exceptions and their string
 * forms, copies messages, finds identifiers in JMS message selectors, and turns map and stream
 * message bodies into XML and back. The XML readers and writers share one vocabulary: <map> holds
 * <entry> elements of <name>, <type> and <value>, and <stream> holds <item> elements of <type> and
 * <value>. The type words and text forms are the same in both directions, so output from
 * outputMapEntries and outputStreamItems parses back through addMapEntries and addStreamItems. Map
 * work goes through the private Mappable interface, so one parser and one writer serve both a
 * MapMessage and a plain Map. MessageOutputter picks a body encoding by message type, calls the
 * XML writers for map and stream bodies, and resets bytes and stream bodies before reading them
 * and clears them after. All members are static, and the static tag sets and StringDAG tables are
 * built once at class initialization.
 */
package oracle.cloud.messaging.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.ResourceAllocationException;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TransactionInProgressException;
import javax.jms.TransactionRolledBackException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.AcknowledgementMode;
import oracle.cloud.messaging.client.ConnectionState;
import oracle.cloud.messaging.client.DeliveryMode;
import oracle.cloud.messaging.client.ListeningState;
import oracle.cloud.messaging.client.LocalMode;
import oracle.cloud.messaging.client.OracleCloudBytesMessage;
import oracle.cloud.messaging.client.OracleCloudDestination;
import oracle.cloud.messaging.client.OracleCloudMapMessage;
import oracle.cloud.messaging.client.OracleCloudMessage;
import oracle.cloud.messaging.client.OracleCloudObjectMessage;
import oracle.cloud.messaging.client.OracleCloudQueue;
import oracle.cloud.messaging.client.OracleCloudSession;
import oracle.cloud.messaging.client.OracleCloudStreamMessage;
import oracle.cloud.messaging.client.OracleCloudTemporaryQueue;
import oracle.cloud.messaging.client.OracleCloudTemporaryTopic;
import oracle.cloud.messaging.client.OracleCloudTextMessage;
import oracle.cloud.messaging.client.OracleCloudTopic;
import oracle.cloud.messaging.client.TimeToLive;
import oracle.cloud.messaging.client.TransactionMode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
  Facility for utility functions that implement details of the JMS
  API.
 */

public final class JMSUtils {

    /**
     * Logger for this class; getName uses it to write a SEVERE record with the exception before
     * throwing it.
     */
    private static final Logger logger =
        Logger.getLogger (JMSUtils.class.getName ());


    // Wrap a MapMessage as if it were a map.
    private static class MappableMessage
        implements Mappable
    {
        /**
         * The constructor builds the name iterator once, and every iterator() call returns that
         * same object, so one MappableMessage supports a single pass over the names; msg receives
         * every get and put.
         */
        private Iterator<String> iter = null;
        private MapMessage msg = null;

        /**
         * getMapNames can throw JMSException, which propagates from here: the MapMessage form of
         * addMapEntries rewraps it, and outputMapEntries passes it on to its caller.
         */
        public MappableMessage (MapMessage msg)
            throws JMSException
            {
                this.iter =
                    new StringFilteredIterator (msg.getMapNames ());
                this.msg = msg;
            }

        /**
         * A null name is rejected with IllegalArgumentException before the message is touched; a
         * JMSException from getObject is wrapped in MessagingException, and the public
         * outputMapEntries unwraps it again.
         */
        public Object get (String name)
            throws MessagingException
            {
                if (name == null) {
                    throw new IllegalArgumentException ("name == null");
                }

                try {
                    return msg.getObject (name);
                } catch (JMSException jmsexc) {
                    throw new MessagingException (jmsexc);
                }

            }

        /**
         * setObject failures, such as a body in read-only mode or a value type JMS does not allow,
         * arrive as JMSException subclasses and are wrapped in MessagingException with the
         * original as cause.
         */
        public void put (String name, Object value)
            throws MessagingException
            {
                if (name == null) {
                    throw new IllegalArgumentException ("name == null");
                }

                try {
                    msg.setObject (name, value);
                } catch (JMSException jmsexc) {
                    throw new MessagingException (jmsexc);
                }
            }

        public Iterator<String> iterator ()
            {
                return iter;
            }
    }

    // Wrap a Map so that it seems to implement Mappable.
    private static class MappableMap
        implements Mappable
    {
        /**
         * The caller's map is held by reference, not copied, so values parsed by addMapEntries
         * land directly in that map.
         */
        private Map<String, Object> map = null;

        public MappableMap (Map<String, Object> map)
            {
                this.map = map;
            }

        /**
         * A missing key and a key mapped to null both give null here.
         */
        public Object get (String name)
            {
                if (name == null) {
                    throw new IllegalArgumentException ("name == null");
                }

                return map.get (name);
            }

        /**
         * put replaces any value already stored under the name, so in this adapter a later <entry>
         * with the same <name> overwrites an earlier one.
         */
        public void put (String name, Object value)
            {
                if (name == null) {
                    throw new IllegalArgumentException ("name == null");
                }
                
                map.put (name, value);
            }

        /**
         * Each call returns a fresh iterator that follows the map's own key order, unlike
         * MappableMessage, which returns one shared iterator.
         */
        public Iterator<String> iterator ()
            {
                return map.keySet ().iterator ();
            }
    }

    /**
      Returns a path for the given queue or topic.  Paths look like
      /queues/<var>name</var> or /temporaryTopics/<var>name</var>.

      <p>
      Precondition: instance of OracleCloudQueue, OracleCloudTemporaryQueue,
      OracleCloudTopic, or OracleCloudTemporaryTopic.

      @param dest Queue or topic.

      @returns String with the path.
     */

    public static String getPath (OracleCloudDestination dest)
        throws JMSException
    {
        if (dest == null) {
            throw new IllegalArgumentException ("dest == null");
        }

        // The temporary classes are tested before the plain queue and topic classes, so an object
        // that is an instance of both kinds still gets the temporary prefix; for example, a
        // temporary queue named q1 gives /temporaryQueues/q1.
        if (dest instanceof OracleCloudTemporaryQueue) {
            return "/temporaryQueues/" + dest.getName ();
        } else if (dest instanceof OracleCloudTemporaryTopic) {
            return "/temporaryTopics/" + dest.getName ();
        } else if (dest instanceof OracleCloudQueue) {
            return "/queues/" + dest.getName ();
        } else if (dest instanceof OracleCloudTopic) {
            return "/topics/" + dest.getName ();
        } else {
            // Any other OracleCloudDestination subtype is rejected with IllegalArgumentException
            // naming its class, not with a JMSException.
            throw new IllegalArgumentException ("dest class '" +
                    dest.getClass ().getName () + "'");
        }
    }

    /**
     * Maps PERSISTENT to "persistent" and NON_PERSISTENT to "non_persistent", the inverse of
     * deliveryModeFromStringValue; any other constant reaches the default branch and throws
     * IllegalArgumentException.
     */
    public static String deliveryModeToStringValue
        (DeliveryMode mode)
    {
        if (mode == null) {
            throw new IllegalArgumentException ("mode == null");
        }

        switch (mode) {
            case PERSISTENT:
                return "persistent";
            case NON_PERSISTENT:
                return "non_persistent";
            default:
                throw new IllegalArgumentException ("Undefined for '" +
                                                    mode + "'");
        }
    }

    /**
     * The match is exact and case-sensitive, so "PERSISTENT" or " persistent" throws
     * IllegalArgumentException; null also throws rather than yielding a default mode.
     */
    public static DeliveryMode deliveryModeFromStringValue
        (String name)
    {
        if (name == null) {
            throw new IllegalArgumentException ("name == null");
        }

        if ("persistent".equals (name)) {
            return DeliveryMode.PERSISTENT;
        } else if ("non_persistent".equals (name)) {
            return DeliveryMode.NON_PERSISTENT;
        } else {
            throw new IllegalArgumentException ("Unrecognized name '" +
                                                name + "'");
        }
    }

    /**
     * Accepts exactly "auto", "client" or "dups_ok", the same three strings ackModeToStringValue
     * writes, so a round trip returns the original constant; there is no string for a transacted
     * session here.
     */
    public static AcknowledgementMode ackModeFromStringValue
        (String name)
    {
        if (name == null) {
            throw new IllegalArgumentException ("name == null");
        }

        if ("auto".equals (name)) {
            return AcknowledgementMode.AUTO_ACKNOWLEDGE;
        } else if ("client".equals (name)) {
            return AcknowledgementMode.CLIENT_ACKNOWLEDGE;
        } else if ("dups_ok".equals (name)) {
            return AcknowledgementMode.DUPS_OK_ACKNOWLEDGE;
        } else {
            throw new IllegalArgumentException ("Unrecognized name '" +
                                                name + "'");
        }
    }

    /**
     * The inverse of ackModeFromStringValue; any constant besides the three listed reaches the
     * default branch and throws IllegalArgumentException.
     */
    public static String ackModeToStringValue
        (AcknowledgementMode ackMode)
    {
        if (ackMode == null) {
            throw new IllegalArgumentException ("ackMode == null");
        }

        switch (ackMode) {
            case AUTO_ACKNOWLEDGE:
                return "auto";
            case CLIENT_ACKNOWLEDGE:
                return "client";
            case DUPS_OK_ACKNOWLEDGE:
                return "dups_ok";
            default:
                throw new IllegalArgumentException ("No String value " +
                                                    "defined for '" +  ackMode
                                                    + "'");
        }
    }

    /**
     * Unlike the other converters, this one maps null to null instead of throwing; each string is
     * the constant's own name, for example NO_LOCAL gives "NO_LOCAL".
     */
    public static String localModeToStringValue (LocalMode localMode)
    {
        if (localMode == null) {
            return null;
        } else {
            switch (localMode) {
                case GET_LOCAL:
                    return "GET_LOCAL";
                case NO_LOCAL:
                    return "NO_LOCAL";
                default:
                    throw new IllegalArgumentException ("No String value " +
                                "defined for '" +  localMode + "'");
            }
        }
    }

    /**
     * "maximum" selects TimeToLive.maximum(); anything else must parse as a decimal long of
     * milliseconds. For example, "30000" gives 30000 ms, while "30s" makes Long.parseLong throw a
     * NumberFormatException that is not caught here.
     */
    public static TimeToLive ttlFromStringValue (String s)
    {
        if (s == null) {
            throw new IllegalArgumentException ("s == null");
        }

        if (s.equals ("maximum")) {
            return TimeToLive.maximum ();
        } else {
            return TimeToLive.timeInMilliseconds (Long.parseLong (s));
        }
    }

    /**
     * The inverse of ttlFromStringValue: a maximum TTL prints as "maximum", and otherwise the
     * millisecond count prints in decimal, for example 30000 gives "30000", which parses back to
     * an equal value.
     */
    public static String ttlToStringValue (TimeToLive ttl)
    {
        if (ttl == null) {
            throw new IllegalArgumentException ("ttl == null");
        }

        if (ttl.isMaximum ()) {
            return "maximum";
        } else {
            return Long.toString (ttl.getMilliseconds ());
        }
    }

    /**
     * Only the exact strings "true" and "false" are accepted; "TRUE", "yes" or an empty string
     * throw IllegalArgumentException, which makes this stricter than Boolean.parseBoolean.
     */
    public static TransactionMode transactionModeFromStringValue
        (String transacted)
    {
        if (transacted == null) {
            throw new IllegalArgumentException ("transacted == null");
        } else if ("true".equals (transacted)) {
            return TransactionMode.TRANSACTED;
        } else if ("false".equals (transacted)) {
            return TransactionMode.NON_TRANSACTED;
        } else {
            throw new IllegalArgumentException ("Bad string: '" +
                    transacted + "'");
        }
    }

    /**
     * The table is case-insensitive, so "and", "And" and "AND" all count as keywords; the eleven
     * words run from two letters (IN, IS, OR) to seven (BETWEEN), the same length window
     * isSelectorKeyword checks before it consults this table.
     */
    private static StringDAG selectorKeywordDAG =
        StringDAG.makeStringDAG
            (StringDAG.CaseMode.INSENSITIVE,
             "IN",
             "IS",
             "OR",
             "AND",
             "NOT",
             "LIKE",
             "NULL",
             "TRUE",
             "FALSE",
             "ESCAPE",
             "BETWEEN");

    /**
      Matches the JMSType header name.
      */

    public static final StringDAG jmsTypeDAG =
        StringDAG.makeStringDAG
            (StringDAG.CaseMode.SENSITIVE, "JMSType");

    /**
      Matches the JMSX and provider-specific (JMS_) property prefixes.
      */

    public static final StringDAG JMSXOrProviderPropertyPrefixDAG =
        StringDAG.makeStringDAG
            (StringDAG.CaseMode.SENSITIVE, "JMSX", "JMS_");

    /**
      Possible portable JMSX property names.
      */

    public static final StringDAG portableJMSXPropertiesDAG =
        StringDAG.makeStringDAG
            (StringDAG.CaseMode.SENSITIVE,
             "JMSXDeliveryCount",
             "JMSXGroupID",
             "JMSXGroupSeq",
             "JMSXRcvTimestamp");

    /**
     * Reports whether the half-open range [start, end) of selector is a keyword. The length test
     * is a quick filter set to the shortest and longest keyword: "priority" (8 characters) returns
     * false without a lookup, while "Like" (4) goes to the case-insensitive table and returns
     * true.
     */
    private static boolean isSelectorKeyword
        (CharSequence selector,
         int start,
         int end)
    {
        if (end - start < 2 || end - start > 7) {
            return false;
        }

        return selectorKeywordDAG.contains (selector, start, end);
    }

    /**
      Structure to hold nextIdentifier output.
      */

    public static class SelectorToken {

        /**
          The offset of the start of the token, or -1 if no additional
          tokens.
          */

        public int start = -1;

        /**
          An offset past the end of the token
          (as for String.substring),
          or -1 if no additional tokens.
          */

        public int end = -1;
    }


    /**
     * Scanner states for nextIdentifier: OUTSIDE between tokens, IN_LITERAL inside a single-quoted
     * string, and IN_IDENTIFIER after an identifier start character whose offset is held in
     * token.start.
     */
    private static enum SelectorScanState {
        OUTSIDE, IN_LITERAL, IN_IDENTIFIER
    }

    /**
     * Finds the next identifier in a message selector, beginning the scan
     * at <code>start</code>.  Quoted string literals (with '' standing for
     * an embedded quote) and selector keywords are skipped.
     *
     * @param selector The selector to scan.
     * @param start The offset of the character from which to begin scanning.
     * @param token Receives the offsets of the identifier found, or -1 in
     *              both fields if there is none.
     */

    // This implementation ignores all escaping save that of single
    // quotation marks.

    public static void nextIdentifier
        (CharSequence selector,
         int start,
         SelectorToken token)
    {
        // Both offsets are reset first, so a scan that finds nothing leaves -1 in each even when
        // the token object is reused from an earlier call.
        token.start = -1;
        token.end = -1;

        // Scanning always begins in OUTSIDE, so start must not point inside a quoted literal;
        // otherwise the literal's text would be read as identifiers.
        SelectorScanState state = SelectorScanState.OUTSIDE;

        // Worked example: for "name = 'it''s' AND x > 1", a scan from 0 yields [0,4) for name. A
        // scan from 4 skips the literal (the doubled quote keeps it open), drops AND as a keyword
        // and yields [19,20) for x. Digits never start an identifier, so 1 is ignored.
        for (int i = start;
             i < selector.length ();
             ++i) {

            char c = selector.charAt (i);

            switch (state) {
                case OUTSIDE:
                    // A quote opens a literal. Character.isJavaIdentifierStart accepts letters,
                    // '_' and '$', so these begin an identifier. Operators, digits, spaces and
                    // parentheses are passed over without starting a token.
                    if (c == '\'') {
                        state = SelectorScanState.IN_LITERAL;
                    } else if (Character.isJavaIdentifierStart (c)) {
                        state = SelectorScanState.IN_IDENTIFIER;
                        token.start = i;
                        token.end = -1;
                    }
                    break;
                case IN_LITERAL:
                    if (c != '\'') {
                        break;
                    }
                    // A quote that is the last character closes the literal; testing the length
                    // first keeps charAt(i + 1) from reading past the end.
                    if (i + 1 == selector.length ()) {
                        state = SelectorScanState.OUTSIDE;
                        break;
                    }
                    // Two quotes in a row stand for one embedded quote: the extra ++i consumes the
                    // second one so the literal stays open, so in 'it''s' the literal ends only at
                    // the quote after s.
                    if (selector.charAt (i + 1) == '\'') {
                        ++i;
                        break;
                    }
                    state = SelectorScanState.OUTSIDE;
                    break;
                case IN_IDENTIFIER:
                    // The first character that cannot continue an identifier ends it; an
                    // identifier that is not a keyword is returned at once, with end set to that
                    // offset, exclusive as for substring.
                    if (!Character.isJavaIdentifierPart (c)) {
                        if (!isSelectorKeyword (selector, token.start, i)) {
                            token.end = i;
                            return;
                        }
                        token.start = -1;
                        state = SelectorScanState.OUTSIDE;
                        // A keyword is dropped, and the loop steps back one place so its
                        // terminating character is examined again in the OUTSIDE state. Without
                        // this, the quote in NOT'x' would not open a literal and x would be
                        // returned as an identifier.
                        --i;
                    }
                    break;
            }
        }

        // An identifier that runs to the end of the selector has no terminating character, so it
        // is checked against the keywords here, and its end set, unless it is one.
        if (state == SelectorScanState.IN_IDENTIFIER) {
            // For example, a selector ending in "IS NULL" leaves start at -1 because NULL is a
            // keyword, while one ending in "= color" returns the offset of color with end equal to
            // the selector length.
            if (isSelectorKeyword (selector, token.start, selector.length ())) {
                token.start = -1;
            } else {
                token.end = selector.length ();
            }
        }
    }

    /**
      Copy constructor for Messages.

      @param sess Instance of OracleCloudSession satisfying
                  <code>sess.isUsable ()</code>.
      @param message Message to copy.
     */

    public static OracleCloudMessage copyMessage
        (OracleCloudSession sess, OracleCloudMessage message)
        throws JMSException
    {
        // A null message is returned as null before sess is checked, so copyMessage(null, null)
        // returns null instead of throwing.
        if (message == null) {
            return null;
        }

        if (sess == null) {
            throw new IllegalArgumentException ("sess == null");
        }

        // The body is copied by the first branch whose instanceof test matches; only the body and
        // the properties reach the copy, and no JMS header fields are set on it here.
        OracleCloudMessage copy = null;

        // Text and object bodies go straight to the session factory methods, so the copy gets
        // whatever getText or getObject returns.
        if (message instanceof OracleCloudTextMessage) {
            copy = sess.createTextMessage
                (((OracleCloudTextMessage) message).getText ());
        }
        else if (message instanceof OracleCloudObjectMessage) {
            copy = sess.createObjectMessage
                (((OracleCloudObjectMessage) message).getObject ());
        }
        else if (message instanceof OracleCloudBytesMessage) {
            OracleCloudBytesMessage bmessage =
                (OracleCloudBytesMessage) message;
            OracleCloudBytesMessage bcopy = sess.createBytesMessage ();
            copy = bcopy;

            // Bytes move in 1024-byte chunks until readBytes returns a negative count at the end
            // of the body, so a 2500-byte body takes chunks of 1024, 1024 and 452. Reading starts
            // at the source's current position, so the source must already be readable.
            byte[] buf = new byte[1024];

            for (int num = bmessage.readBytes (buf);
                 num >= 0;
                 num = bmessage.readBytes (buf)) {
                bcopy.writeBytes (buf, 0, num);
            }
        }
        else if (message instanceof OracleCloudStreamMessage) {
            OracleCloudStreamMessage smessage =
                (OracleCloudStreamMessage) message;
            OracleCloudStreamMessage scopy = sess.createStreamMessage ();
            copy = scopy;
            
            // Items are copied one at a time until readObject throws MessageEOFException; that
            // exception is the normal end of the loop and is swallowed, while any other
            // JMSException propagates.
            try {
                for (;;) {
                    scopy.writeObject (smessage.readObject ());
                }
            } catch (MessageEOFException exc) {}
        }
        else if (message instanceof OracleCloudMapMessage) {
            OracleCloudMapMessage mmessage =
                (OracleCloudMapMessage) message;
            OracleCloudMapMessage mcopy = sess.createMapMessage ();
            copy = mcopy;

            // Each map name is copied with getObject and setObject, which keeps the boxed type of
            // the value, so an Integer stays an int entry.
            for (Enumeration<String> e = mmessage.getMapNames ();
                 e.hasMoreElements ();) {
                String name = e.nextElement ();
                mcopy.setObject (name, mmessage.getObject (name));
            }
        }
        else {
            // Any other message type is copied as a message with no body, which still receives the
            // properties below.
            copy = sess.createMessage ();
        }

        // This loop runs for every body type and copies each property through getObjectProperty
        // and setObjectProperty, so each keeps its type.
        for (Enumeration<String> e = message.getPropertyNames ();
             e.hasMoreElements ();) {
            String name = e.nextElement ();
            copy.setObjectProperty (name, message.getObjectProperty (name));
        }

        return copy;
    }

    // These are used to parse the XML that represents the content
    // of map and stream messages.

    private static TreeSet<String> mapTags = new TreeSet<String> ();
    private static TreeSet<String> entryTags = new TreeSet<String> ();
    private static TreeSet<String> streamTags = new TreeSet<String> ();
    private static TreeSet<String> itemTags = new TreeSet<String> ();

    static {
        // Each set names the child tags XMLUtils.childElementMap collects at one level: entry
        // under map, name, type and value under entry, item under stream, and type and value under
        // item. These are the same words the output methods write.
        mapTags.add ("entry");
        entryTags.add ("name");
        entryTags.add ("type");
        entryTags.add ("value");
        streamTags.add ("item");
        itemTags.add ("type");
        itemTags.add ("value");
    }

    /**
      Adds XML, read from an InputSource, to the given MapMessage.
      See the REST API for the MapMessage XML syntax.

      @param mmsg MapMessage to receive the content.

      @param in Input with the XML.
     */

    public static void addMapEntries (MapMessage mmsg,
                                      InputSource in)
        throws MessagingException
    {
        if (mmsg == null) {
            throw new IllegalArgumentException ("mmsg == null");
        }

        if (in == null) {
            throw new IllegalArgumentException ("in == null");
        }

        // The MappableMessage constructor's getMapNames call can throw JMSException, and it is
        // rethrown here as MessagingException.
        try {
            addMapEntries (new MappableMessage (mmsg), in);
        } catch (JMSException jmsexc) {
            throw new MessagingException (jmsexc);
        }

    }

    /**
      Adds XML to a given Map.  See the REST API for the MapMessage XML
      syntax.

      @param map Map to receive the content.

      @param in InputSource with the XML.
     */

    public static void addMapEntries (Map<String, Object> map,
                                      InputSource in)
        throws MessagingException
    {
        if (map == null) {
            throw new IllegalArgumentException ("map == null");
        }

        if (in == null) {
            throw new IllegalArgumentException ("in == null");
        }

        // Values are stored as boxed Java types such as Integer, Character and byte[], or as null,
        // which are the forms a MapMessage would hold.
        addMapEntries (new MappableMap (map), in);
    }

    // Implementation common to the map and MapMessage
    // methods.

    private static void addMapEntries (Mappable m,
                                       InputSource in)
        throws MessagingException
    {
        // The whole document is parsed into a DOM before anything is put, so XML that is not well
        // formed changes nothing. After that, entries are applied in order, and an invalid entry
        // stops the loop with the earlier entries already in m.
        Document doc;

        try {
            // Runtime exceptions pass through unchanged; checked parser and I/O exceptions are
            // wrapped with a message that names the map XML.
            doc = XMLUtils.safeBuilderFactory ().newDocumentBuilder ().parse (in);
        } catch (RuntimeException rtexc) {
            throw rtexc;
        } catch (Exception exc) {
            throw new MessagingException ("Parsing map message XML failed", exc);
        }

        Element root = doc.getDocumentElement ();

        // The root must be <map>; any other root element, for example <stream>, is rejected with
        // MessagingException.
        if (!"map".equals (root.getTagName ())) {
            throw new MessagingException ("Incorrect root element <" +
                                          root.getTagName () + ">");
        }

        Map<String, List<Element>> eltMap =
            new TreeMap<String, List<Element>> ();

        // Fills eltMap with the root's <entry> children, keyed by tag; a <map> with no entries
        // returns without touching m.
        XMLUtils.childElementMap (root, mapTags, eltMap);

        if (!eltMap.containsKey ("entry")) {
            return;
        }

        List<Element> entries = eltMap.get ("entry");
        Map<String, List<Element>> entryMap =
            new TreeMap<String, List<Element>> ();

        for (Iterator<Element> i = entries.iterator ();
             i.hasNext ();
             ) {
            Element entry = i.next ();
            // entryMap is reused for every entry, so it is cleared first; otherwise tags from the
            // previous entry would count as belonging to this one.
            entryMap.clear ();
            XMLUtils.childElementMap (entry, entryTags, entryMap);

            // Exactly one <name> is required, and its text becomes the key.
            if (!entryMap.containsKey ("name")) {
                throw new MessagingException ("<entry> with no <name>");
            }
            else if (entryMap.get ("name").size () != 1) {
                throw new MessagingException ("<entry> with multiple " +
                                              "<name>s");
            }

            String name = XMLUtils.textContent (entryMap.get ("name").get (0));
            String type = null;
            String value = null;

            // A missing <type> means a null value, which is allowed only when <value> is also
            // absent; otherwise <type> and <value> must each appear exactly once.
            if (!entryMap.containsKey ("type")) {
                if (entryMap.containsKey ("value")) {
                    throw new MessagingException ("<entry> with <value> but " +
                                                  "no <type>");
                }
                // Null value.
            }
            else {
                if (entryMap.get ("type").size () != 1) {
                    throw new MessagingException ("<entry> with multiple " +
                                                  "<type>s");
                }

                if (!entryMap.containsKey ("value")) {
                    throw new MessagingException ("<entry> with <type> but " +
                                                  "no <value>");
                }
                else if (entryMap.get ("value").size () != 1) {
                    throw new MessagingException ("<entry> with multiple " +
                                                  "<value>s");
                }

                type = XMLUtils.textContent (entryMap.get ("type").get (0));

                // An empty <type> is an error. A null text for <value> becomes the empty string
                // instead, so a string entry stores "" and a numeric entry fails in its parser
                // with a Malformed message.
                if (type == null) {
                    throw new MessagingException ("Empty <type>");
                }

                value = XMLUtils.textContent (entryMap.get ("value").get (0));

                if (value == null) {
                    value = "";
                }
            }

            try {
                if (type != null) {
                    // Type words are case-sensitive and match those outputMapEntries writes:
                    // string, char, boolean, byte, bytes, short, int, long, float and double. For
                    // example, type int with value 42 stores Integer 42 under the entry's name.
                    if (type.equals ("string")) {
                        m.put (name, value);
                    }
                    else if (type.equals ("char")) {
                        // A char value must be exactly one UTF-16 code unit, so "ab" or "" is
                        // rejected.
                        if (value.length () != 1) {
                            throw new MessagingException ("Bad char value '" +
                                                          value + "'");
                        }

                        m.put (name, value.charAt (0));
                    }
                    else if (type.equals ("boolean")) {
                        // Only lower-case "true" and "false" are accepted; "True" or "1" is
                        // rejected.
                        if (value.equals ("true")) {
                            m.put (name, true);
                        }
                        else if (value.equals ("false")) {
                            m.put (name, false);
                        }
                        else {
                            throw new MessagingException ("Bad boolean value '" +
                                                          value + "'");
                        }
                    }
                    else if (type.equals ("byte")) {
                        try {
                            // Byte and byte-array values are hex text decoded by ByteUtils; an
                            // IllegalArgumentException from the decoder is reported as a malformed
                            // value with the original as cause.
                            m.put (name, ByteUtils.hexPairToByte (value));
                        } catch (IllegalArgumentException iaexc) {
                            throw new MessagingException ("Malformed byte: '"
                                                          + value + "'",
                                                          iaexc);
                        }
                    }
                    else if (type.equals ("bytes")) {
                        try {
                            m.put (name, ByteUtils.hexPairsToBytes (value));
                        } catch (IllegalArgumentException iaexc) {
                            throw new MessagingException ("Malformed byte array: '"
                                                          + value + "'",
                                                          iaexc);
                        }
                    }
                    else if (type.equals ("short")) {
                        try {
                            // Numbers go through the standard Java parsers, so their range limits
                            // apply: "40000" overflows a short and is reported as a malformed
                            // short.
                            m.put (name, Short.parseShort (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed short: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("int")) {
                        try {
                            m.put (name, Integer.parseInt (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed int: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("long")) {
                        try {
                            m.put (name, Long.parseLong (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed long: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("float")) {
                        try {
                            // Float.parseFloat and Double.parseDouble also accept "NaN",
                            // "Infinity" and exponent forms, which covers every text
                            // Float.toString and Double.toString write.
                            m.put (name, Float.parseFloat (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed float: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("double")) {
                        try {
                            m.put (name, Double.parseDouble (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed double: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else {
                        // An unknown type word fails the entry instead of falling back to a string
                        // value.
                        throw new MessagingException ("Unrecognized type: '" +
                                                      type + "'");
                    }
                }
                else {
                    // The no-type case stores an explicit null under the name.
                    m.put (name, null);
                }
            } catch (RuntimeException rtexc) {
                throw rtexc;
            } catch (MessagingException mexc) {
                throw mexc;
            } catch (Exception exc) {
                throw new MessagingException (exc);
            }
        }
    }

    /**
     * MappableMessage reports JMS failures as a MessagingException whose cause is the
     * JMSException; the catch below unwraps that cause so callers see the original JMSException
     * type, while other MessagingExceptions pass through unchanged.
     */
    public static void outputMapEntries
        (MapMessage mmsg,
         OutputStream out)
        throws MessagingException, JMSException
    {
        if (mmsg == null) {
            throw new IllegalArgumentException ("mmsg == null");
        }
        
        if (out == null) {
            throw new IllegalArgumentException ("out == null");
        }

        try {
            outputMapEntries (new MappableMessage (mmsg), out);
        } catch (MessagingException mexc) {
            if (mexc.getCause () instanceof JMSException) {
                throw (JMSException) mexc.getCause ();
            }
            throw mexc;
        }
    }

    /**
     * Writes one <entry> per name in iterator order, with <name> and then <type> and <value>
     * unless the value is null. For example, Integer 42 named n becomes
     * <entry><name>n</name><type>int</type><value>42</value></entry>, the format addMapEntries
     * reads.
     */
    private static void outputMapEntries
        (Mappable m,
         OutputStream out)
        throws MessagingException
    {
        try {
            // The writer encodes UTF-8 onto the caller's stream, matching the encoding named in
            // the XML declaration written next.
            XMLStreamWriter writer =
                XMLOutputFactory.newInstance ().
                    createXMLStreamWriter (out, "UTF-8");

            writer.writeStartDocument ("UTF-8", "1.0");
            writer.writeStartElement ("map");

            for (Iterator<String> i = m.iterator ();
                 i.hasNext ();) {

                String name = i.next ();

                writer.writeStartElement ("entry");
                writer.writeStartElement ("name");
                writer.writeCharacters (name);
                writer.writeEndElement ();

                // A null value leaves the entry with only its <name>, which addMapEntries reads
                // back as null.
                Object value = m.get (name);

                if (value != null) {

                    // Boxed types are tested one by one; each branch writes a type word that
                    // addMapEntries accepts and a value text its parser reads back, for example
                    // Double 2.5 as "2.5".
                    if (value instanceof Boolean) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("boolean");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters (((Boolean) value).booleanValue ()?
                                                "true" : "false");
                        writer.writeEndElement ();
                    }
                    else if (value instanceof Byte) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("byte");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        // A single byte is written as ByteUtils hex text, the form hexPairToByte
                        // decodes on input.
                        writer.writeCharacters (ByteUtils.byteToHexPair
                                                    (((Byte) value).byteValue ()));
                        writer.writeEndElement ();
                    }
                    else if (value instanceof Short) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("short");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters
                            (Short.toString (((Short) value).shortValue ()));
                        writer.writeEndElement ();
                    }
                    else if (value instanceof Character) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("char");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters
                            (Character.toString (((Character) value).charValue ()));
                        writer.writeEndElement ();
                    }
                    else if (value instanceof Integer) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("int");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters
                            (Integer.toString (((Integer) value).intValue ()));
                        writer.writeEndElement ();
                    }
                    else if (value instanceof Long) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("long");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters
                            (Long.toString (((Long) value).longValue ()));
                        writer.writeEndElement ();
                    }
                    else if (value instanceof Float) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("float");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters
                            (Float.toString (((Float) value).floatValue ()));
                        writer.writeEndElement ();
                    }
                    else if (value instanceof Double) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("double");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters
                            (Double.toString (((Double) value).doubleValue ()));
                        writer.writeEndElement ();
                    }
                    else if (value instanceof String) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("string");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters ((String) value);
                        writer.writeEndElement ();
                    }
                    else if (value instanceof byte[]) {
                        writer.writeStartElement ("type");
                        writer.writeCharacters ("bytes");
                        writer.writeEndElement ();
                        writer.writeStartElement ("value");
                        writer.writeCharacters (ByteUtils.bytesToHexPairs
                                                    ((byte[]) value));
                        writer.writeEndElement ();
                    }
                    else {
                        // Any other value class stops output with MessagingException and leaves
                        // the document unfinished.
                        throw new MessagingException
                            ("Unexpected map value of class '" +
                                value.getClass ().getName ());
                    }
                }

                // Closes the <entry> opened for this name, whether or not type and value were
                // written.
                writer.writeEndElement ();
            }

            // Closes <map> and then flushes and closes the writer; XMLStreamWriter.close does not
            // close the underlying stream, so out stays the caller's to close.
            writer.writeEndElement ();
            writer.flush ();
            writer.close ();
        } catch (XMLStreamException xsexc) {
            throw new MessagingException (xsexc);
        }

    }

    /**
      Adds XML, read from an InputSource, to the given StreamMessage.
      See the REST API for the StreamMessage XML syntax.

      @param smsg StreamMessage to receive the additional items.

      @param in XML validating according to the StreamMessage XML syntax.
     */

    public static void addStreamItems (StreamMessage smsg,
                                       InputSource in)
        throws MessagingException
    {
        // Follows the same parse-and-validate steps as addMapEntries, but for a <stream> of
        // <item>s, which have no name. Items are written to smsg in document order, so the XML
        // order becomes the read order of the message, and smsg must be writable.
        Document doc;

        try {
            doc = XMLUtils.safeBuilderFactory ().newDocumentBuilder ().parse (in);
        } catch (RuntimeException rtexc) {
            throw rtexc;
        } catch (Exception exc) {
            throw new MessagingException ("Parsing stream message XML failed", exc);
        }

        Element root = doc.getDocumentElement ();

        if (!"stream".equals (root.getTagName ())) {
            throw new MessagingException ("Incorrect root element <" +
                                          root.getTagName () + ">");
        }

        Map<String, List<Element>> eltMap =
            new TreeMap<String, List<Element>> ();

        XMLUtils.childElementMap (root, streamTags, eltMap);

        if (!eltMap.containsKey ("item")) {
            return;
        }

        List<Element> items = eltMap.get ("item");
        Map<String, List<Element>> itemMap =
            new TreeMap<String, List<Element>> ();

        for (Iterator<Element> i = items.iterator ();
             i.hasNext ();
             ) {
            Element item = i.next ();
            // itemMap is reused, so it is cleared for each item to keep tags from the previous
            // item out of this one.
            itemMap.clear ();
            XMLUtils.childElementMap (item, itemTags, itemMap);

            String type = null;
            String value = null;

            // As for map entries, a missing <type> means a null item and is allowed only without a
            // <value>.
            if (!itemMap.containsKey ("type")) {
                if (itemMap.containsKey ("value")) {
                    throw new MessagingException ("<item> with <value> but " +
                                                  "no <type>");
                }
                // Null value.
            }
            else {
                if (itemMap.get ("type").size () != 1) {
                    throw new MessagingException ("<item> with multiple " +
                                                  "<type>s");
                }

                if (!itemMap.containsKey ("value")) {
                    throw new MessagingException ("<item> with <type> but " +
                                                  "no <value>");
                }
                else if (itemMap.get ("value").size () != 1) {
                    throw new MessagingException ("<item> with multiple " +
                                                  "<value>s");
                }

                type = XMLUtils.textContent (itemMap.get ("type").get (0));

                if (type == null) {
                    throw new MessagingException ("Empty <type>");
                }

                value = XMLUtils.textContent (itemMap.get ("value").get (0));

                if (value == null) {
                    value = "";
                }
            }

            try {
                if (type != null) {

                    // Each type word selects the matching typed write; for example, an item of
                    // type long with value 7 calls writeLong(7L), so a later readLong or
                    // readObject returns a long.
                    if (type.equals ("string")) {
                        smsg.writeString (value);
                    }
                    else if (type.equals ("char")) {
                        if (value.length () != 1) {
                            throw new MessagingException ("Bad char value '" +
                                                          value + "'");
                        }

                        smsg.writeChar (value.charAt (0));
                    }
                    else if (type.equals ("boolean")) {
                        if (value.equals ("true")) {
                            smsg.writeBoolean (true);
                        }
                        else if (value.equals ("false")) {
                            smsg.writeBoolean (false);
                        }
                        else {
                            throw new MessagingException ("Bad boolean value '" +
                                                          value + "'");
                        }
                    }
                    else if (type.equals ("byte")) {
                        try {
                            smsg.writeByte (ByteUtils.hexPairToByte (value));
                        } catch (IllegalArgumentException iaexc) {
                            throw new MessagingException ("Malformed byte: '"
                                                          + value + "'",
                                                          iaexc);
                        }
                    }
                    else if (type.equals ("bytes")) {
                        try {
                            smsg.writeBytes (ByteUtils.hexPairsToBytes (value));
                        } catch (IllegalArgumentException iaexc) {
                            throw new MessagingException ("Malformed byte array: '"
                                                          + value + "'",
                                                          iaexc);
                        }
                    }
                    else if (type.equals ("short")) {
                        try {
                            smsg.writeShort (Short.parseShort (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed short: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("int")) {
                        try {
                            smsg.writeInt (Integer.parseInt (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed int: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("long")) {
                        try {
                            smsg.writeLong (Long.parseLong (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed long: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("float")) {
                        try {
                            smsg.writeFloat (Float.parseFloat (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed float: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else if (type.equals ("double")) {
                        try {
                            smsg.writeDouble (Double.parseDouble (value));
                        } catch (NumberFormatException nfexc) {
                            throw new MessagingException ("Malformed double: '"
                                                          + value + "'",
                                                          nfexc);
                        }
                    }
                    else {
                        throw new MessagingException ("Unrecognized type: '" +
                                                      type + "'");
                    }
                }
                else {
                    // A null item is written with writeObject(null), and outputStreamItems later
                    // emits it as an <item> with no children.
                    smsg.writeObject (null);
                }
            } catch (JMSException jmsexc) {
                throw new MessagingException (jmsexc);
            }
        }
    }

    /**
      Outputs the contents of a StreamMessage as XML, reading items
      until the end of the message is reached.

      @param smsg StreamMessage whose contents will be output.

      @param out Stream to receive the output.
     */

    public static void outputStreamItems
        (StreamMessage smsg,
         OutputStream out)
        throws MessagingException, JMSException
    {
        if (smsg == null) {
            throw new IllegalArgumentException ("smsg == null");
        }

        if (out == null) {
            throw new IllegalArgumentException ("out == null");
        }

        // The message must already be in read mode at the position to start from; MessageOutputter
        // calls reset first. Reading consumes the items, so a second call without reset produces
        // an empty <stream>.
        try {
            XMLStreamWriter writer =
                XMLOutputFactory.newInstance ().
                    createXMLStreamWriter (out, "UTF-8");

            writer.writeStartDocument ("UTF-8", "1.0");
            writer.writeStartElement ("stream");

            // readObject is called until it throws MessageEOFException. The catch sits outside the
            // loop, so that exception ends the items normally and the document is then closed.
            try {
                for (;;) {
                    Object value = smsg.readObject ();
                    writer.writeStartElement ("item");

                    // A null item writes <item/> with no children, matching the null case
                    // addStreamItems reads.
                    if (value != null) {
                        if (value instanceof Boolean) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("boolean");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters
                                (((Boolean) value).booleanValue ()?
                                    "true" : "false");
                            writer.writeEndElement ();
                        }
                        else if (value instanceof Byte) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("byte");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters (ByteUtils.byteToHexPair
                                                        (((Byte) value).byteValue ()));
                            writer.writeEndElement ();
                        }
                        else if (value instanceof Short) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("short");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters
                                (Short.toString (((Short) value).shortValue ()));
                            writer.writeEndElement ();
                        }
                        else if (value instanceof Character) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("char");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters
                                (Character.toString (((Character) value).charValue ()));
                            writer.writeEndElement ();
                        }
                        else if (value instanceof Integer) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("int");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters
                                (Integer.toString (((Integer) value).intValue ()));
                            writer.writeEndElement ();
                        }
                        else if (value instanceof Long) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("long");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters
                                (Long.toString (((Long) value).longValue ()));
                            writer.writeEndElement ();
                        }
                        else if (value instanceof Float) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("float");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters
                                (Float.toString (((Float) value).floatValue ()));
                            writer.writeEndElement ();
                        }
                        else if (value instanceof Double) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("double");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters
                                (Double.toString (((Double) value).doubleValue ()));
                            writer.writeEndElement ();
                        }
                        else if (value instanceof String) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("string");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters ((String) value);
                            writer.writeEndElement ();
                        }
                        else if (value instanceof byte[]) {
                            writer.writeStartElement ("type");
                            writer.writeCharacters ("bytes");
                            writer.writeEndElement ();
                            writer.writeStartElement ("value");
                            writer.writeCharacters (ByteUtils.bytesToHexPairs
                                                        ((byte[]) value));
                            writer.writeEndElement ();
                        }
                        else {
                            // An unrecognised item class stops output with MessagingException and
                            // leaves the document unfinished.
                            throw new MessagingException ("Unexpected stream " +
                                    "value of class '" +
                                    value.getClass ().getName ());
                        }
                    }

                    writer.writeEndElement ();
                }
            } catch (MessageEOFException exc) {}

            // Closes <stream> and flushes and closes the writer; as with map output, the caller's
            // stream itself stays open.
            writer.writeEndElement ();
            writer.flush ();
            writer.close ();
        } catch (XMLStreamException xsexc) {
            throw new MessagingException (xsexc);
        }
    }


    /**
      Get the name of a Destination.

      <p>Precondition: destination instanceof Queue or
      instanceof Topic.

      @param destination Destination to check.

      @throws MessagingException
        If destination instanceof Queue and
        destination instanceof Topic are both false.
      
      @returns Queue name or Topic name, according to whichever
      is instanceof-true.
     */
    
    public static String getName (Destination destination)
        throws JMSException, MessagingException {
        
        if (destination == null) {
            throw new IllegalArgumentException ("destination == null");
        }
        
        // Queue is tested before Topic, so an object that implements both returns its queue name.
        if (destination instanceof Queue) {
            return ((Queue) destination).getQueueName ();
        }
        else if (destination instanceof Topic) {
            return ((Topic) destination). getTopicName ();
        }
        else {
            MessagingException mexc =
                new MessagingException ("destination of type '" +
                                        destination.getClass ().getName () +
                                        "' is neither a Queue nor a Topic");
            // The error is logged at SEVERE with the exception before it is thrown, so it is
            // recorded even if a caller catches it.
            logger.log (Level.SEVERE, "Exception getting name of a destination", mexc);
            throw mexc;
        }
    }

    /**
     * True only when the exception's class is exactly javax.jms.JMSException, not a subclass, and
     * its message is "Connection refused", or that text followed by "; log reference: " and two
     * runs of upper-case hex digits joined by "_", for example "Connection refused; log reference:
     * 1F_A0". String.matches needs the whole message to match, and either run may be empty. A null
     * exception or null message gives false.
     */
    public static boolean severe (JMSException jmsexc)
    {
        String msg = null;

        if (jmsexc != null) {
            msg = jmsexc.getMessage ();
        }

        return msg != null &&
               jmsexc.getClass ().getName ().
                    equals ("javax.jms.JMSException") &&
              (msg.equals ("Connection refused") ||
               msg.matches ("Connection refused; log reference: [0-9A-F]*" +
                            "_[0-9A-F]*"));
    }

    /**
     * Writes a message body to a stream in a form chosen by body type; instances come only from
     * getInstance, which rejects null, so message is never null in outputTo.
     */
    public static class MessageOutputter 
        	implements RestApiClient.Outputter {
        private Message message = null;

        private MessageOutputter ()
        {}

        public static MessageOutputter getInstance
            (Message message)
        {
            if (message == null) {
                throw new IllegalArgumentException ("message == null");
            }

            MessageOutputter mo = new MessageOutputter ();
            mo.message = message;
            return mo;
        }

        /**
         * Bytes bodies are copied raw, text as UTF-8 bytes, object bodies through Java
         * serialization, and map and stream bodies as the XML of outputMapEntries and
         * outputStreamItems; any other message type writes nothing.
         */
        public void outputTo (OutputStream out)
                throws IOException
        {
            if (out == null) {
                throw new IllegalArgumentException ("out == null");
            }

            try {
                if (message instanceof BytesMessage) {
                    BytesMessage bmsg = (BytesMessage) message;
                    // reset puts the body in read mode at its start, so the whole body is written
                    // however much was read before.
                    bmsg.reset ();

                    byte[] buffer = new byte[1024];
                    int numBytes;

                    for (numBytes = bmsg.readBytes (buffer);
                         numBytes != -1;
                         numBytes = bmsg.readBytes (buffer)) {
                        out.write (buffer, 0, numBytes);
                    }

                    // The body is cleared after output, so writing the same message again yields
                    // no bytes.
                    bmsg.clearBody ();

                } else if (message instanceof TextMessage) {
                    String text = ((TextMessage) message).getText ();

                    // A null text writes nothing, not the string "null".
                    if (text != null) {
                        out.write (text.getBytes ("UTF-8"));
                    }
                } else if (message instanceof ObjectMessage) {
                    Serializable obj =
                        ((ObjectMessage) message).getObject ();

                    if (obj != null) {
                        // The object is written with Java serialization, so a reader needs
                        // ObjectInputStream and the object's class; a null object writes nothing
                        // at all, not even a stream header.
                        ObjectOutputStream oos =
                            new ObjectOutputStream (out);
                        oos.writeObject (obj);
                    }
                } else if (message instanceof MapMessage) {
                    // Map bodies are neither reset nor cleared here, unlike bytes and stream
                    // bodies.
                    outputMapEntries ((MapMessage) message, out);
                } else if (message instanceof StreamMessage) {
                    StreamMessage smsg = (StreamMessage) message;
                    // reset rewinds the stream body before its items are read, and clearBody
                    // empties it afterwards, as for bytes bodies.
                    smsg.reset ();
                    outputStreamItems (smsg, out);
                    smsg.clearBody ();
                }
            } catch (RuntimeException rtexc) {
                throw rtexc;
            } catch (Exception exc) {
                throw new IOException (exc);
            }
        }
    }

    /**
     * null means that no state was given and returns null; only the exact words "start" and "stop"
     * map to STARTED and STOPPED, and any other text throws IllegalArgumentException.
     */
    public static ConnectionState connectionStateFromStringValue
        (String s)
    {
        if (s == null) {
            return null;
        }
        else if (s.equals ("start")) {
            return ConnectionState.STARTED;
        }
        else if (s.equals ("stop")) {
            return ConnectionState.STOPPED;
        }
        else {
            throw new IllegalArgumentException ("'s' not a legal connection " +
                    "state");
        }
    }

    /**
     * null returns null; "true" gives LISTENING and "false" gives NOT_LISTENING, and the match is
     * case-sensitive.
     */
    public static ListeningState listeningStateFromStringValue
        (String s)
    {
        if (s == null) {
            return null;
        }
        else if (s.equals ("true")) {
            return ListeningState.LISTENING;
        }
        else if (s.equals ("false")) {
            return ListeningState.NOT_LISTENING;
        }
        else {
            throw new IllegalArgumentException ("'s' not a legal listening " +
                    "state");
        }
    }

    /**
     * Rebuilds a JMS exception from a fully qualified class name and message text, the inverse of
     * getExceptionClass; for example, ("javax.jms.InvalidSelectorException", "bad") gives an
     * InvalidSelectorException with message "bad". A null message becomes the empty string, and an
     * unlisted or unqualified name such as "JMSException" throws IllegalArgumentException.
     */
    public static javax.jms.JMSException makeException
        (String className,
         String message)
    {
        if (message == null) {
            message = "";
        }

        if (className == null) {
            throw new IllegalArgumentException ("Null class name");
        }

        if (className.equals ("javax.jms.IllegalStateException")) {
            return new javax.jms.IllegalStateException (message);
        }
        else if (className.equals ("javax.jms.InvalidClientIDException")) {
            return new javax.jms.InvalidClientIDException (message);
        }
        else if (className.equals ("javax.jms.InvalidDestinationException")) {
            return new InvalidDestinationException (message);
        }
        else if (className.equals ("javax.jms.InvalidSelectorException")) {
            return new InvalidSelectorException (message);
        }
        else if (className.equals ("javax.jms.JMSSecurityException")) {
            return new JMSSecurityException (message);
        }
        else if (className.equals ("javax.jms.MessageEOFException")) {
            return new MessageEOFException (message);
        }
        else if (className.equals ("javax.jms.MessageFormatException")) {
            return new MessageFormatException (message);
        }
        else if (className.equals ("javax.jms.MessageNotReadableException")) {
            return new MessageNotReadableException (message);
        }
        else if (className.equals ("javax.jms.MessageNotWriteableException")) {
            return new MessageNotWriteableException (message);
        }
        else if (className.equals ("javax.jms.ResourceAllocationException")) {
            return new ResourceAllocationException (message);
        }
        else if (className.equals ("javax.jms.TransactionInProgressException")) {
            return new TransactionInProgressException (message);
        }
        else if (className.equals ("javax.jms.TransactionRolledBackException")) {
            return new TransactionRolledBackException (message);
        }
        else if (className.equals ("javax.jms.JMSException")) {
            return new javax.jms.JMSException (message);
        }
        else {
            throw new IllegalArgumentException ("Unrecognized class name '"
                                                + className + "'");
        }
    }

    /**
     * Returns the name of the first listed type the argument is an instance of, with
     * javax.jms.JMSException as the fallback, so every non-null argument maps to a name
     * makeException accepts. makeException(getExceptionClass(e), e.getMessage()) rebuilds the
     * listed type and the message, but not the cause or the stack trace.
     */
    public static String getExceptionClass
        (javax.jms.JMSException jmsexc)
    {
        if (jmsexc == null) {
            return null;
        }

        if (jmsexc instanceof javax.jms.IllegalStateException) {
            return "javax.jms.IllegalStateException";
        }
        else if (jmsexc instanceof javax.jms.InvalidClientIDException) {
            return "javax.jms.InvalidClientIDException";
        }
        else if (jmsexc instanceof javax.jms.InvalidDestinationException) {
            return "javax.jms.InvalidDestinationException";
        }
        else if (jmsexc instanceof javax.jms.InvalidSelectorException) {
            return "javax.jms.InvalidSelectorException";
        }
        else if (jmsexc instanceof javax.jms.JMSSecurityException) {
            return "javax.jms.JMSSecurityException";
        }
        else if (jmsexc instanceof javax.jms.MessageEOFException) {
            return "javax.jms.MessageEOFException";
        }
        else if (jmsexc instanceof javax.jms.MessageFormatException) {
            return "javax.jms.MessageFormatException";
        }
        else if (jmsexc instanceof javax.jms.MessageNotReadableException) {
            return "javax.jms.MessageNotReadableException";
        }
        else if (jmsexc instanceof javax.jms.MessageNotWriteableException) {
            return "javax.jms.MessageNotWriteableException";
        }
        else if (jmsexc instanceof javax.jms.ResourceAllocationException) {
            return "javax.jms.ResourceAllocationException";
        }
        else if (jmsexc instanceof javax.jms.TransactionInProgressException) {
            return "javax.jms.TransactionInProgressException";
        }
        else if (jmsexc instanceof javax.jms.TransactionRolledBackException) {
            return "javax.jms.TransactionRolledBackException";
        }
        else {
            // Any other JMSException subtype, including provider-specific ones, is reported as the
            // base class name.
            return "javax.jms.JMSException";
        }
    }

    /**
      Implement Iterable (sort of) so one can go through either
      Maps or MapMessages.
      */

    private interface Mappable
        extends Iterable<String>
    {
        /**
         * Returns the value stored under name, or null; both implementations reject a null name
         * with IllegalArgumentException.
         */
        public Object get (String name)
            throws MessagingException;
        /**
         * Stores value under name and replaces any earlier value; a null value is passed through
         * to the underlying map or message.
         */
        public void put (String name, Object value)
            throws MessagingException;
        /**
         * Gives the names to visit; MappableMessage returns one shared iterator, while MappableMap
         * returns a fresh one on each call.
         */
        public Iterator<String> iterator ();
    }
}
