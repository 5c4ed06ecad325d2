package oracle.cloud.messaging.util;

import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.cloud.messaging.MessagingException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods for working with XML DOM.
 */
public class XMLUtils {

  /**
   * Returns &lt;TAG&gt;...TEXT...&lt;/TAG&gt; as TEXT.
   */
  public static final String textContent(Node nd) {
    // For performance, trying to avoid creating StringBuilder if we
    // can avoid it.  (I.e. keep firstText pending if only one
    // CDATA element found)
    String firstText = null;
    StringBuilder text = null;

    NodeList children = nd.getChildNodes();
    if (children != null) {
      for (int i = 0; i < children.getLength(); i++) {
        Node c = children.item(i);
        if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
          if (text == null) {
            if (firstText == null) {
              firstText = c.getNodeValue();
            } else {
              // A second text node has arrived, so the pending first value moves into the builder
              // and only the builder is used from here on.
              text = new StringBuilder();
              text.append(firstText);
              firstText = null;
              text.append(c.getNodeValue());
            }
          } else {
            text.append(c.getNodeValue());
          }
        }
      }
    }

    // Returns null, not an empty string, when there are no text or CDATA children; text inside
    // nested elements is never included.
    return (firstText != null) ? firstText : ((text != null) ? text.toString() : null);
  }

  /**
   * Adds all the child elements of given element into given map.
   * 
   * @param e
   *          Parent element to pull the elements from.
   * @param tagNames
   *          Set of allowable tag names or null if all TagNames are allowed.
   * @param map
   *          Map to add all elements to.
   * @throws MessagingException
   *           If there is disallowed TagName in e.
   */
  public static final void childElementMap(Element e, Set<String> tagNames,
      Map<String, List<Element>> map) throws MessagingException {
    if (e == null)
      throw new IllegalArgumentException("e == null");
    if (map == null)
      throw new IllegalArgumentException("map == null");

    NodeList children = e.getChildNodes();
    if (children != null) {
      for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
        Node n = children.item(childIndex);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element ce = (Element) n;
          String name = ce.getTagName();
          // Stops on the first disallowed tag, leaving any entries already added in the caller's
          // map.
          if (tagNames != null && !tagNames.contains(name))
            throw new MessagingException(name);
          // Entries already in the map are appended to, so calling this repeatedly merges several
          // parents; document order is kept within each list.
          List<Element> elts = map.get(name);
          if (elts == null) {
            elts = new LinkedList<Element>();
            map.put(name, elts);
          }
          elts.add(ce);
        }
      }
    }
  }

  /**
   * Returns DocumentBuilderFactory configured securely.  (Prevents billion laughs/XXE attacks)
   * 
   * @return Configured DocumentBuilderFactory.
   * @throws ParserConfigurationException 
   *           If a DocumentBuilder cannot be created which satisfies the configuration requested.
   */
  public static final DocumentBuilderFactory safeBuilderFactory() throws ParserConfigurationException {
    // Instantiates the JDK's internal Xerces class directly rather than calling
    // DocumentBuilderFactory.newInstance(), so the feature URIs below are always interpreted by
    // that implementation.
    DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();

    factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
    // With any DOCTYPE rejected, no entities can be declared or expanded; documents that carry a
    // DOCTYPE fail to parse.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

    return factory;
  }
  
  /**
   * Writes the obj to wr.  obj must be a BOOL (Boolean, Short, Integer, Long) or 
   * String, or a List, Queue, or Map of objects
   * such that every object inside of the List, Queue, or Map is one of the 
   * BOOL, or String types here recursively.
   * 
   * @param wr
   *          XMLStreamWriter to write into.  Not null.
   * @param obj
   *          Object to write to wr.  May be null.
   * @return wr
   * @throws XMLStreamException
   *          Exception thrown within writing.
   */
  public static XMLStreamWriter writeMarshalled(Object obj, XMLStreamWriter wr) 
    throws XMLStreamException {
    if (wr == null)
      throw new IllegalArgumentException("wr == null");

    // A null object, or a null list element or map value, writes nothing at all, so its enclosing
    // element ends up empty.
    if (obj != null) {

      if (obj instanceof Boolean || obj instanceof Short || 
          obj instanceof Integer || obj instanceof Long) {
        wr.writeCharacters(obj.toString());
      }
      
      else if (obj instanceof String) {
        wr.writeCharacters((String) obj);
      }
      
      else if (obj instanceof List || obj instanceof Queue) {
        // Each element is wrapped in its own <items> element, so a list of three strings writes
        // three sibling <items> elements and an empty list writes nothing.
        for (Object o : (Iterable<?>)obj) {
          wr.writeStartElement("items");
          writeMarshalled(o, wr);
          wr.writeEndElement();
        }
      }
      
      else if (obj instanceof Map) {
        // No deep copy needed, we are not returning this.
        for (Object key : ((Map<?,?>)obj).keySet()) {
          if (key == null) 
            throw new IllegalArgumentException("Null key in Map");
          if (!(key instanceof String)) 
            throw new IllegalArgumentException("Non-String key in Map");
          
          // The key becomes the element name as is, so it must already be a legal XML name or the
          // writer may fail or produce bad XML.
          wr.writeStartElement((String)key);
          writeMarshalled(((Map<?,?>)obj).get(key), wr);
          wr.writeEndElement();
        }
      }
      
      // Not a valid mix of types.
      else {
        // Reached for any other type, including Character, Byte, Float, Double and arrays, even
        // though some would print fine with toString().
        throw new IllegalArgumentException("Unmarshallable class: '" + 
                                           obj.getClass().getName() + "'");
      }
      
    } // End if (obj != null) 

    return wr;
  }

}
