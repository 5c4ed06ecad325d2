/*
 * Turns HTTP responses from the messaging service into read-only JMS messages, and turns failures
 * into JMSExceptions. httpResponseToRestMessage picks a message class from the X-OC-MESSAGE-TYPE
 * header and fills the body from the response content. It then calls initializeMetaData, which
 * copies standard headers, typed user properties and JMSX properties onto the message and then
 * locks the properties. PropertyType recognises property headers by name pattern and parses their
 * string values. Every Exception raised while decoding goes through throwJMSException, so it
 * leaves httpResponseToRestMessage as a JMSException or a subclass.
 */
package oracle.cloud.messaging.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import oracle.cloud.messaging.util.AuthenticationFailureException;
import oracle.cloud.messaging.util.ByteUtils;
import oracle.cloud.messaging.util.HttpException;
import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.HttpUtils;
import oracle.cloud.messaging.util.JMSUtils;
import oracle.cloud.messaging.util.MessageType;
import oracle.cloud.messaging.util.MessagingContextExpiredException;
import oracle.cloud.messaging.util.MultipleHeaderValueException;
import oracle.cloud.messaging.util.RestMessageHeader;
import oracle.cloud.messaging.util.SupportedJMSXProperty;

import org.xml.sax.InputSource;

/**
 * Utility methods for the REST implementation.
 */
public class RestUtils
{
    /**
     * Decodes an HTTP response into the corresponding RestMessage subclass.
     *
     * @param resp HTTP response.
     * @param session RestSession for which the operation is to be performed.
     * @param dm a Destination creation helper
     *
     * @return a RestMessage corresponding to the HTTP response, or null if the response carries the X-OC-NULL header.
     *
     * @throws JMSException on failure.
     */
    public static RestMessage httpResponseToRestMessage(HttpResponse resp, RestSession session,
                                                        RestMessageHeader.DestinationMaker dm)
        throws JMSException
    {
        // Everything below, including the JMSExceptions thrown directly, is routed through the
        // catch at the end so that there is a single conversion point.
        try {
            Map<String, List<String>> headers = resp.getHeaders();
            // Any value at all under X-OC-NULL means no message; the header's content is not
            // inspected.
            List<String> isNullValues = headers.get("X-OC-NULL");
            if (isNullValues != null && isNullValues.size() > 0) {
                return null;
            }
            // A header repeated with several values makes uniqueHeader fail, and that failure is
            // converted by the outer catch; a null result is handled as an absent header.
            String typeS = HttpUtils.uniqueHeader(headers, "X-OC-MESSAGE-TYPE");
            MessageType type;
            if (typeS == null) {
                // No type header means raw HTTP.
                type = MessageType.HTTP;
            } else {
                try {
                    // valueOf needs the exact constant name, so "text" or " TEXT" becomes the
                    // JMSException below rather than an IllegalArgumentException.
                    type = MessageType.valueOf(typeS);
                } catch (IllegalArgumentException iaexc) {
                    throw new JMSException("Unrecognized message type: '" + typeS + "'");
                }
            }

            switch (type) {
            case PLAIN: {
                // A plain message has no body, so the response content is not read.
                RestMessage pmessage = session.createMessage();
                initializeMetaData(pmessage, headers, dm);
                pmessage.setBodyWritable(false);
                return pmessage;
            }
            case TEXT: {
                ByteArrayOutputStream tout = new ByteArrayOutputStream();
                InputStream tin = resp.getContent();
                byte tbuffer[] = new byte[1024];
                // Reads at most 1024 bytes per call until -1, so a 2500-byte body arrives in
                // chunks such as 1024, 1024 and 452 before being decoded as UTF-8 in one piece.
                for (int numBytes = tin.read(tbuffer); numBytes != -1; numBytes = tin.read(tbuffer)) {
                    tout.write(tbuffer, 0, numBytes);
                }
                RestTextMessage tmessage =
                    session.createTextMessage(new String(tout.toByteArray(), "UTF-8"));
                // Metadata is applied after the text is set, and the body is then made read-only
                // so the receiver cannot modify it.
                initializeMetaData(tmessage, headers, dm);
                tmessage.setBodyWritable(false);
                return tmessage;
            }
            case BYTES: {
                RestBytesMessage bmessage = session.createBytesMessage();
                // Unlike the text case, the metadata goes on before the body, because the body is
                // written through the writable message itself.
                initializeMetaData(bmessage, headers, dm);
                InputStream bin = resp.getContent();
                byte bbuffer[] = new byte[1024];
                for (int numBytes = bin.read(bbuffer); numBytes != -1; numBytes = bin.read(bbuffer)) {
                    bmessage.writeBytes(bbuffer, 0, numBytes);
                }
                // For a JMS BytesMessage, reset switches it to read-only mode and rewinds to the
                // start, so the receiver reads from the first byte; without it the read position
                // would sit at the end.
                bmessage.reset();
                return bmessage;
            }
            case OBJECT: {
                ByteArrayOutputStream oout = new ByteArrayOutputStream();
                InputStream oin = resp.getContent();
                byte obuffer[] = new byte[1024];
                for (int numBytes = oin.read(obuffer); numBytes != -1; numBytes = oin.read(obuffer)) {
                    oout.write(obuffer, 0, numBytes);
                }
                RestObjectMessage omessage =
                    new RestObjectMessage(session, oout.toByteArray());
                omessage.setBodyWritable(false);
                initializeMetaData(omessage, headers, dm);
                return omessage;
            }
            case HTTP: {
                // A response without a type header is wrapped whole: the content stream plus the
                // first Content-Type and Content-Language values become the object body.
                RestObjectMessage hmessage =
                    session.createObjectMessage(HttpContent.getInstance(resp.getContent(),
                                                                        HttpUtils.firstHeader(headers,
                                                                                              "Content-Type"),
                                                                        HttpUtils.firstHeader(headers, "Content-Language")));
                hmessage.setBodyWritable(false);
                initializeMetaData(hmessage, headers, dm);
                return hmessage;
            }
            case MAP: {
                RestMapMessage mmessage = session.createMapMessage();
                initializeMetaData(mmessage, headers, dm);
                // Map entries are parsed from the response body through a SAX InputSource and
                // added while the body is still writable, and then the body is locked.
                JMSUtils.addMapEntries(mmessage, new InputSource(resp.getContent()));
                mmessage.setBodyWritable(false);
                return mmessage;
            }
            case STREAM: {
                RestStreamMessage smessage = session.createStreamMessage();
                initializeMetaData(smessage, headers, dm);
                // Stream items are parsed the same way as map entries, in document order, before
                // the body is locked.
                JMSUtils.addStreamItems(smessage, new InputSource(resp.getContent()));
                smessage.setBodyWritable(false);
                return smessage;
            }
            // Reached for any MessageType constant that has no case above.
            default: {
                throw new JMSException("Message type '" + typeS + "' handling undefined");
            }
            }
        } catch (Exception exc) {
            // Since exc is never null here, this call always throws. The RuntimeException only
            // satisfies Java's rule that the method must end in a return or a throw.
            throwJMSException(exc);
            throw new RuntimeException("Null exception in catch");
        }
    }

    /**
     * Enum of the types of JMS property values.
     */
    public enum PropertyType
    {
        /**
         * Boolean
         */
        BOOLEAN("[bB][oO][oO][lL][eE][aA][nN]", "BOOLEAN") {
            // Only the exact lowercase words are accepted, so "TRUE" or "1" gives a JMSException,
            // while a null value is a programming error and gives IllegalArgumentException.
            public Object getValue(String value)
                throws JMSException
            {
                if (value == null) {
                    throw new IllegalArgumentException("value == null");
                }

                if (!"true".equals(value) && !"false".equals(value)) {
                    throw new JMSException("Ill-formed boolean property value: '" + value + "'");
                }
                return value.equals("true");
            }
        },
        /**
         * Byte
         */
        BYTE("[bB][yY][tT][eE]", "BYTE") {
            public Object getValue(String value)
                throws JMSException
            {
                if (value == null) {
                    throw new IllegalArgumentException("value == null");
                }

                try {
                    // The conversion is left to ByteUtils.hexPairToByte; its
                    // IllegalArgumentException is reported as an ill-formed value.
                    return ByteUtils.hexPairToByte(value);
                } catch (IllegalArgumentException iaexc) {
                    throw new JMSException("Ill-formed byte property value: '" + value + "'");
                }
            }
        },
        /**
         * Double
         */
        DOUBLE("[dD][oO][uU][bB][lL][eE]", "DOUBLE") {
            public Object getValue(String value)
                throws JMSException
            {
                if (value == null) {
                    throw new IllegalArgumentException("value == null");
                }

                try {
                    // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
                    return Double.valueOf(value);
                } catch (NumberFormatException nfexc) {
                    throw new JMSException("Ill-formed double property value: '" + value + "'");
                }
            }
        },
        /**
         * Float
         */
        FLOAT("[fF][lL][oO][aA][tT]", "FLOAT") {
            public Object getValue(String value)
                throws JMSException
            {
                if (value == null) {
                    throw new IllegalArgumentException("value == null");
                }

                try {
                    return Float.valueOf(value);
                } catch (NumberFormatException nfexc) {
                    throw new JMSException("Ill-formed float property value: '" + value + "'");
                }
            }
        },
        /**
         * Integer
         */
        INT("[iI][nN][tT]", "INT") {
            public Object getValue(String value)
                throws JMSException
            {
                if (value == null) {
                    throw new IllegalArgumentException("value == null");
                }

                try {
                    // Values outside the int range, such as "2147483648", fail parsing and become
                    // a JMSException rather than wrapping around.
                    return Integer.valueOf(value);
                } catch (NumberFormatException nfexc) {
                    throw new JMSException("Ill-formed int property value: '" + value + "'");
                }
            }
        },
        /**
         * Long
         */
        LONG("[lL][oO][nN][gG]", "LONG") {
            public Object getValue(String value)
                throws JMSException
            {
                if (value == null) {
                    throw new IllegalArgumentException("value == null");
                }

                try {
                    return Long.valueOf(value);
                } catch (NumberFormatException nfexc) {
                    throw new JMSException("Ill-formed long property value: '" + value + "'");
                }
            }
        },
        /**
         * Short
         */
        SHORT("[sS][hH][oO][rR][tT]", "SHORT") {
            public Object getValue(String value)
                throws JMSException
            {
                if (value == null) {
                    throw new IllegalArgumentException("value == null");
                }

                try {
                    // Short values are limited to -32768 through 32767, so "40000" is rejected.
                    return Short.valueOf(value);
                } catch (NumberFormatException nfexc) {
                    throw new JMSException("Ill-formed short property header: '" + value + "'");
                }
            }
        },
        /**
         * String.
         */
        STRING("[sS][tT][rR][iI][nN][gG]", "STRING") {
            public Object getValue(String value)
            {
                // The header text is used unchanged and, unlike the other types, null is passed
                // through instead of being rejected.
                return value;
            }
        };

        /**
         * Pattern for the ordinary property header name.
         */
        private String regularPattern = null;

        /**
         * Pattern for the "general" property header name.
         */
        private String generalPattern = null;

        /**
         * Both lengths stay -1 until the constructor computes them, and they are used to cut the
         * type prefix off a matching header name.
         */
        private int regularPrefixLength = -1;
        private int generalPrefixLength = -1;

        /**
         * Constructor.
         *
         * @param typePattern Case-insensitive pattern matching the type name within property header names.
         * @param typeString Canonical name for the type as it appears in property value header names.
         */
        PropertyType(String typePattern, String typeString)
        {
            // The character classes make the match case-insensitive without regex flags; the
            // trailing ".*" lets the property name be anything, even empty.
            regularPattern = "[xX]-[oO][cC]-" + typePattern + "-[pP][rR][oO][pP][eE][rR][tT][yY]-" + ".*";
            generalPattern = "[xX]-[oO][cC]-[gG][eE][nN][eE][rR][aA][lL]-" + typePattern + "-[pP][rR][oO][pP][eE][rR][tT][yY]-" + ".*";

            // The prefix has a fixed length whatever the header's case, so for INT the regular
            // length is 5 + 3 + 10 = 18 and "x-oc-int-property-count" yields "count"; the general
            // length is 13 + 3 + 10 = 26.
            regularPrefixLength = "X-OC-".length() + typeString.length() + "-PROPERTY-".length();
            generalPrefixLength = "X-OC-GENERAL-".length() + typeString.length() + "-PROPERTY-".length();
        }

        /**
         * Gets the raw property name from the property header name if the header name denotes a property of this
         * type, and null otherwise.
         *
         * @param headerName Property value header name.
         *
         * @return raw property name, or null if the header name does not denote a property of this type.
         *
         * @see #getValue(String)
         */
        public String getRawPropertyName(String headerName)
        {
            if (headerName == null) {
                throw new IllegalArgumentException("headerName == null");
            }

            // matches tests the whole name, and no type pattern can match the GENERAL form, so at
            // most one of these branches applies.
            if (headerName.matches(regularPattern)) {
                return headerName.substring(regularPrefixLength);
            }

            if (headerName.matches(generalPattern)) {
                return headerName.substring(generalPrefixLength);
            }

            return null;
        }

        /**
         * Constructs the value of this type from the corresponding property header value.
         *
         * @param value Property header value.
         *
         * @return the corresponding property value.
         *
         * @throws JMSException in case of ill-formed value header.
         *
         */
        public abstract Object getValue(String value)
            throws JMSException;
    }

    /**
     * Initializes data for the message.
     *
     * @param message Message.
     * @param headers Response headers.
     * @param dm a Destination construction helper
     *
     * @throws JMSException on failure.
     */
    private static void initializeMetaData(RestMessage message,
                                           Map<String, List<String>> headers,
                                           RestMessageHeader.DestinationMaker dm)
        throws JMSException
    {
        // Pass one copies every standard header that RestMessageHeader defines; it uses dm to
        // build destination values.
        for (RestMessageHeader rmh : RestMessageHeader.values()) {
            rmh.copy(headers, message, dm);
        }

        // Pass two looks at every header and turns those named like typed properties into message
        // properties.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String headerName = header.getKey();
            // Null names are skipped because getRawPropertyName rejects null with
            // IllegalArgumentException.
            if (headerName == null) {
                continue;
            }

            String value;
            try {
                // Every header must have a single value, even one that is not a property,
                // otherwise the whole message fails with "Bad header".
                value = HttpUtils.uniqueHeader(headers, headerName);
            } catch (MultipleHeaderValueException mhvexc) {
                JMSException jmsexc = new JMSException("Bad header: '" + headerName + "'");
                jmsexc.initCause(mhvexc);
                throw jmsexc;
            }

            // The first type whose pattern matches wins; the break stops the scan so a header sets
            // at most one property.
            for (PropertyType propType : PropertyType.values()) {
                String rawPropertyName = propType.getRawPropertyName(headerName);
                if (rawPropertyName != null) {
                    String propertyName;
                    // "General" properties carry a hex-encoded UTF-8 name and value.
                    if (headerName.matches("[xX]-[oO][cC]-[gG][eE][nN][eE][rR][aA][lL]-" + ".*")) {
                        try {
                            // Name and value are both upper-cased and then decoded, so the
                            // property keeps the case carried by the decoded text.
                            propertyName = ByteUtils.hexPairsToUTF8(rawPropertyName.toUpperCase());
                            value = ByteUtils.hexPairsToUTF8(value.toUpperCase());
                        } catch (UnsupportedEncodingException ueexc) {
                            JMSException jmsexc = new JMSException("Decoding property name '" + rawPropertyName + "' and property value '" + value + "'  with UTF-8 failed");
                            jmsexc.initCause(ueexc);
                            throw jmsexc;
                        }
                    } else {
                        // A regular property name is lowercased, so the header
                        // "X-OC-INT-PROPERTY-Count" sets the property "count".
                        propertyName = rawPropertyName.toLowerCase();
                    }
                    // getValue parses the decoded value for general headers and the raw header
                    // value otherwise; a malformed value aborts the conversion.
                    message.setObjectProperty(propertyName, propType.getValue(value));
                    break;
                }
            }
        }

        // Pass three handles JMSX properties; a JMSX header that is absent is simply skipped.
        for (SupportedJMSXProperty sprop : SupportedJMSXProperty.values()) {
            String headerName = sprop.getHeaderName();
            String value;
            try {
                value = HttpUtils.uniqueHeader(headers, headerName);
            } catch (MultipleHeaderValueException mhvexc) {
                JMSException jmsexc = new JMSException("Bad header: '" + headerName + "'");
                jmsexc.initCause(mhvexc);
                throw jmsexc;
            }
            if (value != null) {
                Object ovalue;
                // Delivery count and group sequence must parse as int; for example "3" becomes
                // Integer 3 and "abc" fails.
                if (sprop == SupportedJMSXProperty.DELIVERY_COUNT || sprop == SupportedJMSXProperty.GROUP_SEQ) {
                    try {
                        ovalue = Integer.valueOf(value);
                    } catch (NumberFormatException nfexc) {
                        throw new JMSException("Bad header: header '" + headerName + "' has value '" + value + "', should be an integer");
                    }
                } else if (sprop == SupportedJMSXProperty.RCV_TIMESTAMP) {
                    try {
                        ovalue = Long.valueOf(value);
                    } catch (NumberFormatException nfexc) {
                        throw new JMSException("Bad header: header '" + headerName + "' has value '" + value + "', should be a long integer");
                    }
                } else if (sprop == SupportedJMSXProperty.GROUP_ID) {
                    try {
                        // The group id is unescaped, and a ParseException from badly escaped text
                        // is reported as the cause.
                        ovalue = HttpUtils.unReversiblyEscapedHeaderValue(value);
                    } catch (ParseException pexc) {
                        JMSException jmsexc = new JMSException("Incorrectly escaped '" + headerName + "'");
                        jmsexc.initCause(pexc);
                        throw jmsexc;
                    }
                } else {
                    // Any other supported JMSX property whose header is present is rejected, so a
                    // new constant needs its own branch here.
                    throw new JMSException("Unhandled JMSX property: '" + headerName + "'");
                }
                message.setObjectProperty(sprop.getPropertyName(), ovalue);
            }
        }

        // Properties are locked only after all three passes, since each pass still needs to set
        // them.
        message.setPropertiesWritable(false);
    }

    /**
     * Constructs and throws a corresponding JMSException for the exception.
     *
     * <p>
     * Generally the given exception is used to set the cause of the JMSException. A JMSException argument is
     * rethrown as is. A null exception argument is ignored.
     *
     * @param exc Exception.
     *
     * @throws JMSException always, except if the exception is null; a JMSException argument is itself thrown.
     */
    public static void throwJMSException(Exception exc)
        throws JMSException
    {
        // Passes a null message so that the default texts below are used.
        throwJMSException(exc, null);
    }

    /**
     * Constructs and throws a corresponding JMSException for the exception with the given message.
     *
     * <p>
     * Generally the given exception is used to set the cause of the JMSException. A JMSException argument is
     * rethrown as is. When the exception argument is null, this method returns without throwing.
     *
     * @param exc Exception.
     * @param message Associated message.
     *
     * @throws JMSException always, except with a null exception argument; a JMSException argument is itself
     * thrown.
     */
    public static void throwJMSException(Exception exc, String message)
        throws JMSException
    {
        if (exc == null) {
            // A null exception is the one case where the method returns without throwing.
            return;
        }

        if (exc instanceof JMSException) {
            // A JMSException is rethrown as it is; the message argument is ignored and no cause is
            // added.
            throw (JMSException) exc;
        }

        JMSException jmsexc = null;

        // Checked in this order, so a failure that is several of these kinds at once takes the
        // first matching mapping.
        if (exc instanceof AuthenticationFailureException) {
            jmsexc = new JMSSecurityException((message == null)? "Credentials rejected": message);
        } else if (exc instanceof MessagingContextExpiredException) {
            jmsexc = new javax.jms.IllegalStateException((message == null)?
                    "Server-side messaging context expired": message);
        } else if (exc instanceof HttpException) {
            HttpException hexc = (HttpException) exc;
            String className = hexc.getExceptionClass();
            if (className != null) {
                try {
                    // The server named the exception class it raised; if makeException rejects
                    // that name, jmsexc stays null and the generic JMSException below is used.
                    jmsexc = JMSUtils.makeException(className, (message == null)? hexc.getExceptionMessage(): message);
                } catch (IllegalArgumentException iaexc) {
                }
            } else if (hexc.getResponseCode() == 404) {
                // A 404 without an exception class is treated as an operation on a closed object;
                // any other HTTP status falls through to the generic JMSException.
                jmsexc = new javax.jms.IllegalStateException((message == null)? "Closed object": message);
            }
        }

        if (jmsexc == null) {
            // With no message and no mapping, the JMSException text is empty and the detail lives
            // only in the cause.
            jmsexc = new JMSException((message == null)? "": message);
        }

        // Every JMSException built here keeps the original exception as its cause, so stack traces
        // still show the underlying failure.
        jmsexc.initCause(exc);
        throw jmsexc;
    }
}
