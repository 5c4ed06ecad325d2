/*
 * Converts objects to and from JSON or XML text, either through Jersey's JSON-over-JAXB mapping
 * and plain JAXB, or through Jackson's ObjectMapper for JSON. Each method builds a fresh context
 * or mapper per call, so calls share no state and may run from any thread. Each method wraps
 * checked failures in a MessagingException with a fixed message, so callers handle one exception
 * type whichever format or library is used.
 */
package oracle.cloud.messaging.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONMarshaller;
import com.sun.jersey.api.json.JSONUnmarshaller;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.cloud.messaging.MessagingException;

import org.xml.sax.InputSource;

public class MarshallingUtils {
    public static String JSON_MEDIATYPE = "application/json";
    public static String XML_MEDIATYPE = "application/xml";

    /**
     * Binds by the runtime class rather than a declared supertype; a null object fails with a
     * NullPointerException from getClass before any conversion starts.
     */
    public static String toJSON(Object object) throws MessagingException {
        return toJSON(object.getClass(), object);
    }

    public static String toXML(Object object) throws MessagingException {
        return toXML(object.getClass(), object);
    }

    /**
     * The JAXB context knows only the one given type, and JSONConfiguration.natural() selects
     * Jersey's natural JSON notation; formatted output spreads the result over indented lines.
     */
    public static String toJSON(Class type, Object object) throws MessagingException {
        Class<?>[] types = {type};
        try {
            JSONConfiguration jsonConfiguration = JSONConfiguration.natural().build();
            JSONJAXBContext jaxbContext = new JSONJAXBContext(jsonConfiguration, types);
            JSONMarshaller jaxbMarshaller = jaxbContext.createJSONMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter writer = new StringWriter();
            jaxbMarshaller.marshallToJSON(object, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new MessagingException("Failed to convert to JSON", e);
        }
    }

    /**
     * The context here uses Jersey's default JSON configuration, not the natural notation toJSON
     * sets up, so keep the two in mind when pairing them; the unmarshalled instance of type is
     * returned as Object for the caller to cast.
     */
    public static Object fromJSON(Class type, String content) throws MessagingException {
        try {
            JSONJAXBContext jaxbContext = new JSONJAXBContext(type);
            StringReader reader = new StringReader(content);
            JSONUnmarshaller jaxbUnmarshaller = jaxbContext.createJSONUnmarshaller();
            return jaxbUnmarshaller.unmarshalFromJSON(reader, type);
        } catch (JAXBException e) {
            throw new MessagingException("Failed to convert from JSON", e);
        }
    }

    /**
     * Catching Exception means Jackson's checked I/O errors and its runtime errors alike come back
     * as MessagingException; the default pretty printer indents the output.
     */
    public static String toJSONByJackson(Object object) throws MessagingException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (Exception e) {
            throw new MessagingException("Failed to convert to JSON by Jackson", e);
        }
    }

    /**
     * readValue binds the whole text to type, and any exception it raises, checked or not, is
     * wrapped in MessagingException.
     */
    public static Object fromJSONByJackson(Class type, String content) throws MessagingException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(content, type);
        } catch (Exception e) {
            throw new MessagingException("Failed to convert from JSON by Jackson", e);
        }
    }

    /**
     * Plain JAXB with formatted output, so the XML is indented and starts with the marshaller's
     * XML declaration.
     */
    public static String toXML(Class type, Object object) throws MessagingException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(type);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter writer = new StringWriter();
            jaxbMarshaller.marshal(object, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new MessagingException("Failed to convert to XML", e);
        }
    }

    /**
     * Parses the text into a DOM with a builder from XMLUtils.safeBuilderFactory first and then
     * unmarshals that DOM, so parser settings come from that factory rather than JAXB's own
     * parser.
     */
    public static Object fromXML(Class type, String content) throws MessagingException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(type);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            return jaxbUnmarshaller.unmarshal(
                XMLUtils.safeBuilderFactory().newDocumentBuilder().parse(
                new InputSource(new StringReader(content))));
        } catch (RuntimeException rtexc) {
            throw rtexc;
        } catch (Exception e) {
            throw new MessagingException("Failed to convert from XML", e);
        }
    }
}
