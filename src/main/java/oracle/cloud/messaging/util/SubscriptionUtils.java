package oracle.cloud.messaging.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.DurableSubscription;
import oracle.cloud.messaging.client.Selector;
import oracle.cloud.messaging.common.SelectorException;
import oracle.cloud.messaging.common.SubscriptionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A class <code>SubscriptionUtils</code> providing assorted utilities
 * for dealing with subscriptions.
 */
public class SubscriptionUtils {

    private static Logger logger = Logger.getLogger(SubscriptionUtils.class.getName());

    /**
     * The class <code>SubscriptionUnmarshalling</code> is
     * what <code>unmarshalSubscription</code> gives you.
     *
     * @see #unmarshalSubscription
     */
    public static class SubscriptionUnmarshalling {

        /**
         * Each field keeps the last value set; the matching count shows how many times the element
         * appeared, so callers can spot missing or repeated elements.
         */
        private String clientId = null;
        private String name = null;
        private String topic = null;
        private String selector = null;

        private int clientIdCount = 0;
        private int nameCount = 0;
        private int topicCount = 0;
        private int selectorCount = 0;

        public String getClientId() {
            return clientId;
        }

        public int getClientIdCount() {
            return clientIdCount;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
            clientIdCount++;
        }

        public String getName() {
            return name;
        }

        public int getNameCount() {
            return nameCount;
        }

        public void setName(String name) {
            this.name = name;
            nameCount++;
        }

        public String getTopic() {
            return topic;
        }

        public int getTopicCount() {
            return topicCount;
        }

        public void setTopic(String topic) {
            this.topic = topic;
            topicCount++;
        }

        public String getSelector() {
            return selector;
        }

        public int getSelectorCount() {
            return selectorCount;
        }

        public void setSelector(String selector) {
            this.selector = selector;
            selectorCount++;
        }

    }

    /**
     * Unmarshal a subscription.
     *
     * @param   in the <code>InputStream</code> from which to unmarshal
     *          the subscription.
     * @return  the <code>SubscriptionUnmarshalling</code> for the
     *          subscription, or <code>null</code> if the root element
     *          is not a subscription.
     *
     * @throws  IllegalArgumentException iff <code>in == null</code>.
     * @throws  MessagingException on errors parsing the input.
     */
    public static SubscriptionUnmarshalling unmarshalSubscription(InputStream in) 
    throws MessagingException {
        if (in == null) {
            throw new IllegalArgumentException("in == null");
        }
        Document doc = null;
        try {
            // RuntimeExceptions are logged and rethrown unchanged; checked parse failures are
            // wrapped in MessagingException.
            doc = XMLUtils.safeBuilderFactory()
                           .newDocumentBuilder().parse(in);
        } catch (RuntimeException rtexc) {
            logger.log(Level.SEVERE, "Exception parsing input", rtexc);
            throw rtexc;
        } catch (SAXException sexc) {
            throw new MessagingException("XML parse failed", sexc);
        } catch (Exception exc) {
            throw new MessagingException(exc);
        }
        Element subscriptionElt = doc.getDocumentElement();
        // Unlike readSubscription, a wrong root element gives null here instead of an exception.
        if (!"subscription".equals(subscriptionElt.getTagName())) {
            return null;
        }
        if (subscriptionElt == null) {
            throw new IllegalArgumentException("subscriptionElt == null");
        }
        SubscriptionUnmarshalling su = new SubscriptionUnmarshalling();
        NodeList children = subscriptionElt.getChildNodes();
        if (children != null) {
            // Only direct element children are read; unknown tags are ignored and a repeated tag
            // raises its count.
            for (int childIndex=0; childIndex<children.getLength(); childIndex++) {
                Node childNode = children.item(childIndex);
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element child = (Element)childNode;
                if ("clientId".equals(child.getTagName())) {
                    su.setClientId(XMLUtils.textContent(child));
                } else if ("name".equals(child.getTagName())) {
                    su.setName(XMLUtils.textContent(child));
                } else if ("topic".equals(child.getTagName())) {
                    su.setTopic(XMLUtils.textContent(child));
                } else if ("selector".equals(child.getTagName())) {
                    su.setSelector(XMLUtils.textContent(child));
                }
            }
        }
        return su;
    }

    /**
     * Read a subscription.
     * The return value is never <code>null</code>.
     *
     * @param   subscriptionElt the <code>Element</code> from which to read.
     * @return  the subscription read.
     *
     * @throws  IllegalArgumentException iff <code>subscriptionElt == null</code>.
     * @throws  SubscriptionException on subscription parsing errors.
     * @throws  SelectorException on selection parsing errors.
     */
    private static DurableSubscription 
    readSubscription(Element subscriptionElt) 
    throws SubscriptionException, SelectorException {
        if (subscriptionElt == null) {
            throw new IllegalArgumentException("subscriptionElt == null");
        }
        String clientId = null;
        String name = null;
        String topic = null;
        String selectorS = null;
        NodeList children = subscriptionElt.getChildNodes();
        if (children != null) {
            for (int childIndex=0; childIndex<children.getLength(); childIndex++) {
                Node childNode = children.item(childIndex);
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element child = (Element)childNode;
                if ("clientId".equals(child.getTagName())) {
                    clientId = XMLUtils.textContent(child);
                } else if ("name".equals(child.getTagName())) {
                    name = XMLUtils.textContent(child);
                } else if ("topic".equals(child.getTagName())) {
                    topic = XMLUtils.textContent(child);
                } else if ("selector".equals(child.getTagName())) {
                    selectorS = XMLUtils.textContent(child);
                }
            }
        }
        // clientId, name and topic are required; selector is optional. When a tag repeats, the
        // last occurrence wins.
        if (clientId == null) {
            throw new SubscriptionException("Ill-formed XML: no clientId");
        } else if (name == null) {
            throw new SubscriptionException("Ill-formed XML: no name");
        } else if (topic == null) {
            throw new SubscriptionException("Ill-formed XML: no topic");
        }
        Selector selector = null;
        if (selectorS != null) {
            // A null selector string is passed on as a null Selector, meaning no selector.
            selector = Selector.fromJMSSelector(selectorS);
        }
        return DurableSubscription.getInstance(clientId, name, topic, selector);
    }

    /**
     * Read a subscription.
     *
     * @param   in the <code>InputStream</code> from which to read the subscription.
     * @return  the subscription read.
     *
     * @throws  IllegalArgumentException iff <code>in == null</code>.
     * @throws  MessagingException on parsing errors.
     */
    public static DurableSubscription readSubscription(InputStream in)
    throws MessagingException {
        if (in == null) {
            throw new IllegalArgumentException("in == null");
        }
        Document doc = null;
        try {
            doc = XMLUtils.safeBuilderFactory()
                           .newDocumentBuilder().parse(in);
        } catch (RuntimeException rtexc) {
            logger.log(Level.SEVERE, "Exception parsing input", rtexc);
            throw rtexc;
        } catch (SAXException sexc) {
            throw new MessagingException("XML parse failed", sexc);
        } catch (Exception exc) {
            throw new MessagingException(exc);
        }
        Element subscriptionElt = doc.getDocumentElement();
        if (!"subscription".equals(subscriptionElt.getTagName())) {
            throw new MessagingException("Root element is <" + 
                                         subscriptionElt.getTagName() + ">");
        }
        return readSubscription(subscriptionElt);
    }

    /**
     * Read a list of subscriptions.
     * The return value is never <code>null</code>.
     *
     * @param   in the <code>InputStream</code> from which to read the subscriptions.
     * @return  a list of subscriptions.
     *
     * @throws  IllegalArgumentException iff <code>in == null</code>.
     * @throws  MessagingException on parsing errors.
     */
    public static List<DurableSubscription> readSubscriptionList(InputStream in)
    throws MessagingException {
        if (in == null) {
            throw new IllegalArgumentException("in == null");
        }
        Document doc = null;
        try {
            doc = XMLUtils.safeBuilderFactory()
                           .newDocumentBuilder().parse(in);
        } catch (RuntimeException rtexc) {
            logger.log(Level.SEVERE, "Exception parsing input", rtexc);
            throw rtexc;
        } catch (SAXException sexc) {
            throw new MessagingException("XML parse failed", sexc);
        } catch (Exception exc) {
            throw new MessagingException(exc);
        }
        Element subscriptionsElt = doc.getDocumentElement();
        if (!"subscriptions".equals(subscriptionsElt.getTagName())) {
            throw new MessagingException("Root element is <" + 
                                         subscriptionsElt.getTagName() + ">");
        }
        LinkedList<DurableSubscription> dsubs = 
            new LinkedList<DurableSubscription>();
        NodeList subscriptions = null;
        try {
            // The XPath expects the item elements directly under the subscriptions root. If
            // evaluation fails, the error is logged and an empty list is returned rather than an
            // exception thrown.
            subscriptions = (NodeList)
                (XPathFactory.newInstance()
                             .newXPath()
                             .evaluate("/subscriptions/items", doc, 
                                       XPathConstants.NODESET));
        } catch (XPathExpressionException xeexc) {
            logger.log(Level.SEVERE, "Exception evaluating XPath", xeexc);
        }
        if (subscriptions != null) {
            for (int subscriptionIndex=0; subscriptionIndex<subscriptions.getLength(); subscriptionIndex++) {
                // The cast holds because the expression selects only elements. The first bad item
                // throws, and no partial list is returned.
                Element child = (Element)subscriptions.item(subscriptionIndex);
                dsubs.add(readSubscription(child));
            }
        }
        return dsubs;
    }

    /**
     * @param inList    whether the subscription
     *                  appears in a "/subscriptions/items" branch of an XML tree
     *                  or not
     * @param   path    path of the subscription to include in the XML
     * @param   dsub    the <code>DurableSubscription</code>
     *                  to write the XML for.
     * @param   writer  the <code>XMLStreamWriter</code> to write to.
     */
    private static void 
    writeSubscriptionXML(boolean inList, String path, DurableSubscription dsub, XMLStreamWriter writer) 
    throws XMLStreamException, UnsupportedEncodingException {
        // The wrapping tag is items inside a list and subscription on its own, which are the root
        // names the read methods accept.
        writer.writeStartElement(inList ? "items" : "subscription");
        writer.writeStartElement("clientId");
        writer.writeCharacters(dsub.getClientID());
        writer.writeEndElement();
        writer.writeStartElement("name");
        writer.writeCharacters(dsub.getSubscriptionName());
        writer.writeEndElement();
        writer.writeStartElement("topic");
        writer.writeCharacters(dsub.getTopicName());
        writer.writeEndElement();
        Selector selector = dsub.getSelector();
        if (selector != null) {
            writer.writeStartElement("selector");
            writer.writeCharacters(selector.toSelectorString());
            writer.writeEndElement();
        }
        writer.writeStartElement("canonicalLink");
        writer.writeCharacters(path);
        writer.writeCharacters("/");
        // The name and clientId are URL-encoded into the link; path is written as given. For
        // example, path "/s", name "a b" and client "c" give "/s/a+b?clientId=c".
        writer.writeCharacters(URLEncoder.encode(dsub.getSubscriptionName(), "UTF-8"));
        writer.writeCharacters("?clientId=");
        writer.writeCharacters(URLEncoder.encode(dsub.getClientID(), "UTF-8"));
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * Write a <code>DurableSubscription</code> to an
     * <code>OutputStream</code> as an XML string.
     *
     * @param   path the request path that this subscription appeared at
     * @param   dsub the <code>DurableSubscription</code>
     *          to write.
     * @param   out the <code>OutputStream</code>
     *          to write to.
     *
     * @throws  MessagingException on <code>XMLStreamWriter</code> errors.
     * @throws  IllegalArgumentException iff
     *          <code>path == null || dsub == null || out == null</code>.
     */
    public static void writeSubscriptionXML(String path, DurableSubscription dsub, OutputStream out) 
    throws MessagingException {
        if (path == null) {
            throw new IllegalArgumentException("path == null");
        }
        if (dsub == null) {
            throw new IllegalArgumentException("dsub == null");
        }
        if (out == null) {
            throw new IllegalArgumentException("out == null");
        }
        try {
            XMLStreamWriter writer = 
                    XMLOutputFactory.newInstance()
                                    .createXMLStreamWriter(out, "UTF-8");
            // Each overload opens and closes its own document. Closing the writer does not close
            // out.
            writer.writeStartDocument("UTF-8", "1.0");
            writeSubscriptionXML(false, path, dsub, writer);
            writer.flush();
            writer.close();
        } catch (XMLStreamException xsexc) {
            throw new MessagingException(xsexc);
        } catch (UnsupportedEncodingException ueexc) {
            throw new MessagingException(ueexc);
        }
    }

    /**
     * Write a list of <code>DurableSubscription</code>s to an
     * <code>OutputStream</code> as an XML string.
     *
     * @param   path the request path that this subscription list appeared at
     * @param   dsubs the list of <code>DurableSubscription</code>s
     *          to write.
     * @param   out the <code>OutputStream</code>
     *          to write to.
     *
     * @throws  MessagingException on <code>XMLStreamWriter</code> errors.
     * @throws  IllegalArgumentException iff
     *          <code>path == null || dsubs == null || out == null ||
     *          a dsub in dsubs is null</code>.
     */
    public static void writeSubscriptionXML(String path, List<DurableSubscription> dsubs, OutputStream out)
    throws MessagingException {
        if (path == null) {
            throw new IllegalArgumentException("path == null");
        }
        if (dsubs == null) {
            throw new IllegalArgumentException("dsubs == null");
        }
        if (out == null) {
            throw new IllegalArgumentException("out == null");
        }
        try {
            XMLStreamWriter writer = 
                    XMLOutputFactory.newInstance()
                                    .createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("subscriptions");
            // A null entry throws only after earlier items were written, so out may hold a partial
            // document.
            for (DurableSubscription dsub: dsubs) {
                if (dsub == null) {
                    throw new IllegalArgumentException("null in dsubs");
                }
                writeSubscriptionXML(true, path, dsub, writer);
            }
            // The list's own canonicalLink comes after all items, as the last child of
            // subscriptions.
            writer.writeStartElement("canonicalLink");
            writer.writeCharacters(path);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.flush();
            writer.close();
        } catch (XMLStreamException xsexc) {
            throw new MessagingException(xsexc);
        } catch (UnsupportedEncodingException ueexc) {
            throw new MessagingException(ueexc);
        }
    }

}
