package oracle.cloud.messaging.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.xml.parsers.SAXParserFactory;

import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.util.DaemonThreadFactory;
import oracle.cloud.messaging.util.HttpResponse;
import oracle.cloud.messaging.util.HttpUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <b>Restful JMS Messaging in Oracle Messaging Cloud Service</b><br>
 * <br>
 * This class provides an implementation of
 * <code>OracleCloudConnectionFactory</code> in RESTful messaging mode.  For information
 * on creating the proper messaging service namespace for this kind of
 * connection factory, see <code>MessagingServiceNamespace</code>.
 * 
 * @see MessagingServiceNamespace
 */
public class RestConnectionFactory implements OracleCloudConnectionFactory, Serializable
{
	private static final long serialVersionUID = 3000000L;

	/**
	 * SAX parser handler class for JMSX property name documents.  JMSX property
	 * names appear in the content of the <code>/connections/0</code> response
	 * entity in the <code>&lt;items/&gt;</code> nodes.
	 */
	private static class JMSXPropertyNameHandler extends DefaultHandler
	{
		//--- Constructor ---//
		
		/**
		 * Default constructor.  Allocates no resources specific to this object.
		 */
		public JMSXPropertyNameHandler()
		{ }
		
		
		//--- Parsing Fields Accumulated ---//
		
		/**
		 * Number of currently open &lt;items&gt; tags (0 outside of all of them,
		 * 1 directly inside the outer one, and so on).
		 */
		private int itemsDepth = 0;
		
		/**
		 * Accumulates the text of the current property name.  Null when outside
		 * of all &lt;items&gt; tags; restarted at every opening &lt;items&gt; tag.
		 */
		StringBuilder currentName = null;
		
		/**
		 * Fully-accumulated list of JMSX properties names.
		 */
		LinkedList<String> names = new LinkedList<String>();
		
		
		//--- SAX Parser Callbacks ---//
		
		/**@see DefaultHandler#startElement(String, String, String, Attributes) */
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Each opening tag restarts the buffer, so for nested items only the text after the
			// innermost opening tag is kept, and that text runs on until the outermost tag closes.
			if ("items".equals(qName))
			{
				itemsDepth++;
				currentName = new StringBuilder();
			}
		}
		
		/**@see DefaultHandler#endElement(String, String, String) */
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if ("items".equals(qName))
			{
				itemsDepth--;
				// A close tag with no matching open tag drives the depth below zero; parsing is
				// aborted instead of letting a negative depth hide later names.
				if (itemsDepth < 0)
					throw new SAXException("More 'items' closed than opened");
				// A name is recorded only when the outermost items element closes, so nested items
				// add one name, not one per level.
				if (itemsDepth == 0)
				{
					if (currentName == null)
						throw new SAXException("Top-level 'items' closed with no current name");
					// An empty element still adds an entry here, the empty string, so the list can
					// hold blank names.
					names.add(currentName.toString());
					// Clearing the buffer stops text between top-level items elements from leaking
					// into the next name.
					currentName = null;
				}
			}
		}
		
		/**@see DefaultHandler#characters(char[], int, int) */
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// Text outside all items elements is dropped because the buffer is null there.
			if (currentName != null)
				currentName.append(ch, start, length);
		}
		
		
		//--- Document Result Accessor ---//
		
		/**
		 * Returns all parsed JMSX property names.
		 * 
		 * @return The list of all JMSX property names, or an empty list if the
		 *     document fed to SAX did not list any.
		 */
		public List<String> getNames() { return names; }
	}
	
	/**
	 * Selects which connection class createConnection builds; SUPER builds the plain
	 * RestConnection returned by the untyped factory methods.
	 */
	private static enum ConnectionType
	{
		QUEUE,
		TOPIC,
		SUPER
	}
	
	
	/** The connection factory namespace. */
	private MessagingServiceNamespace namespace = null;
	
	/** The credentials to use in requests from this factory, or null to use anonymous requests. */
	private transient Credentials credentials = null;
	
	/**
	 * Indicator of whether certificates should be validated in TLS/SSL
	 * connections. True means certificates are validated.
	 */
	private boolean validatingCertificates = true;
	
	/** The optional client ID. */
	private String clientID = null;
	
	/** Indicator of whether the executor is the default. */
	private transient boolean defaultExecutor = true;
	
	/** The executor used to dispatch asynchronous callbacks for listeners. */
	private transient Executor executor = Executors.newCachedThreadPool(dtfact); 
	
	
	//--- Basic Inner API: Constructors/Settings ---//
	
	/**
	 * Default constructor for standard Java serialization.
	 */
	RestConnectionFactory()
	{	}
	
	/**
	 * Package-private in-JVM constructor used to create a
	 * <code>RestConnectionFactory</code> bound to a namespace.
	 * 
	 * @param clientID  The client ID for all operations from connections
	 *     created using this object, or null to have no ID.
	 * @param namespace  The namespace from which this object is created.
	 * @param credentials  The credentials to use in all calls from this connection
	 *     factory, or null to use anonymous credentials.
	 * 
	 * @requires namespace != null
	 * @effects Creates a new <code>RestConnectionFactory</code> bound to the
	 *     specified namespace and clientID.
	 *      
	 * @throws IllegalArgumentException  If namespace is null.
	 */
	RestConnectionFactory(String clientID, MessagingServiceNamespace namespace, Credentials credentials)
	{
		// Checked here because the namespace field is the one setting every connection needs, and
		// a null would otherwise surface only at connect time.
		if (namespace == null)
			throw new IllegalArgumentException("namespace == null");
		this.namespace = namespace;
		this.credentials = credentials;
		this.clientID = clientID;
	}
	
	/**
	 * Determines if this factory, and all connections it creates from this time
	 * forward, will validate SSL certificates where applicable.  This check
	 * only applies to secure URLs (starting with https://), so if the URL
	 * for this connection starts with http://, certificates will not be
	 * validated regardless of the result of this method.  Default is true, i.e.
	 * certificates are checked for validity.
	 * 
	 * @return validatingCertificates  A boolean where false means certificates
	 *     are NOT validated and true means certificates ARE validated for this
	 *     connection.
	 *     
	 * @see #setValidatingCertificates(boolean)
	 */
	public synchronized boolean isValidatingCertificates()
	{
		return validatingCertificates;
	}
	
	/**
	 * Sets this factory and all future connections created by it to
	 * validate or not validate SSL certificates.  Default is to validate
	 * certificates.
	 * 
	 * @param validatingCertificates  The indicator whether to validate certificates
	 *     (true) or not validate certificates (false).
	 * @modifies this
	 * @effects Associates future connections from this factory with the given
	 *     certificate checking preference.
	 * @returns this
	 *     
	 * @see #isValidatingCertificates()
	 */
	public synchronized RestConnectionFactory setValidatingCertificates(boolean validatingCertificates)
	{
		this.validatingCertificates = validatingCertificates;
		return this;
	}
	
	/**
	 * Always returns <b>true</b>; Using the Restful interface, it is safe for
	 * multiple threads to perform the same operation using the same factory
	 * (and thus the same <code>Executor</code>).
	 * 
	 * @return Whether it is permissible to set the executor on a given JMS
	 *     factory; always <b>true</b>.
	 */
	public boolean isExecutorSettable() throws JMSException
	{
		return true;
	}
	
	/**
	 * Returns the executor set through {@link #setExecutor(Executor)}.
	 * 
	 * @return The current <code>Executor</code> configured for this factory,
	 * 		or <b>null</b> if the default <code>Executor</code> is in use.
	 */
	public synchronized Executor getExecutor() throws JMSException
	{
		// Null means "default in use", so callers cannot get at the internal cached pool created
		// for this factory.
		if (defaultExecutor)
			return null;
		return executor;
	}

	/**
	 * Sets the <code>Executor</code> to run asynchronous callbacks for
	 * connections created from this factory from this time forward.
	 * 
	 * @param executor  The <code>Executor</code> to use for dispatching callbacks.
	 * 
	 * @modifies executor
	 * @effects Changes the executor to <code>executor</code>.
	 * 
	 * @throws IllegalArgumentException  If <code>executor</code> is <b>null</b>.
	 */
	public synchronized void setExecutor(Executor executor) throws JMSException
	{
		if (executor == null)
			throw new IllegalArgumentException("executor == null");
		
		this.executor = executor;
		// Once a caller supplies an executor, getExecutor reports it until deserialization resets
		// the flag.
		defaultExecutor = false;
	}

	
	//--- Internal Connection Creation Code ---//

	/** Logger for this class */
	private static final Logger logger = Logger.getLogger(RestConnectionFactory.class.getName());

	/**
	 * Thread factory for the threads of the default executors this class creates.
	 */
	private static DaemonThreadFactory dtfact = new DaemonThreadFactory();

	/**
	 * Creates a connection from the namespace configuration using the given
	 * credentials and identified as the given type of object.  Calls to this
	 * command will make a request to <code>/connections/0</code> using the given
	 * credentials, then uses the resulting information from that call to
	 * create the connection object.
	 * 
	 * @param type  The type of connection to create from this call.
	 * @param cred  The credentials to create this connection, or <b>null</b> to
	 *     use the credentials of this factory.
	 *     
	 * @return The created connection.
	 *     
	 * @throws JMSException  If the connection failed to be created for any reason.
	 * 
	 * @requires type != null
	 */
	private RestConnection createConnection(ConnectionType type, Credentials cred) throws JMSException
	{
		// Checked before any network work so a bad argument never opens a context that would need
		// stopping.
		if (type == null)
			throw new IllegalArgumentException("type == null");

		// Create context
		InputStream content = null;
		RestContext context = null;
		// Any failure after the context exists must reach the catch below so the context is
		// stopped and not left running.
		try
		{
			// Build the context, submit PUT /connections/0, and parse response
			// to pull out the supported JMSX property names
			context = RestContext.getInstance
			(
				namespace,
				cred == null ? credentials : cred,
				isValidatingCertificates(),
				executor
			);
			// The client ID is sent as a header, possibly null, and the response headers give the
			// server version and context ID passed to the connection.
			HttpResponse resp = context.request("/connections/0", "PUT", "X-OC-CLIENT-ID", clientID);
			String serverVersion = HttpUtils.firstHeader(resp.getHeaders(), "X-OC-MESSAGING-SERVER-VERSION");
			String messagingContextId = HttpUtils.firstHeader(resp.getHeaders(), "X-OC-MESSAGING-CONTEXT-ID");
			// The stream is assigned before parsing so the finally block closes it even if parsing
			// or connection construction fails.
			content = resp.getContent();

			// If any error occurred while looking up JMSX properties, note it, but
			// don't propagate it unless the getJMSXPropertyNames() method is
			// actually called on the resulting connection metadata
			JMSXPropertyNameHandler handler = new JMSXPropertyNameHandler();
			List<String> jmsxNames = null;
			Exception jmsxException = null;
			try
			{
				// A parse failure is kept and not thrown, so a bad or empty body still yields a
				// usable connection; jmsxNames stays null, and getJMSXPropertyNames reports the
				// stored exception later.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Rejecting DOCTYPE declarations stops the response from defining entities or
				// pulling in external documents during parsing.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.newSAXParser().parse(content, handler);
				jmsxNames = handler.getNames();
			}
			catch (Exception exc) { jmsxException = exc; }

			// Create connection proper and return it
			RestConnection returnedConnection;
			switch (type)
			{
			case QUEUE:
				returnedConnection = new RestQueueConnection(clientID, namespace, context,
					new RestConnectionMetaData(jmsxNames).setException(jmsxException), messagingContextId,
					serverVersion);
				break;
			case TOPIC:
				returnedConnection = new RestTopicConnection(clientID, namespace, context,
					new RestConnectionMetaData(jmsxNames).setException(jmsxException), messagingContextId,
					serverVersion);
				break;
			case SUPER:
				returnedConnection = new RestConnection(clientID, namespace, context,
					new RestConnectionMetaData(jmsxNames).setException(jmsxException), messagingContextId,
					serverVersion);
				break;
			default:
				throw new IllegalArgumentException("Unrecognized ConnectionType " + type);
			}
			// The context is started only after the connection object exists, because start needs
			// the connection and its timeout.
			context.start(returnedConnection, returnedConnection.getTimeoutInSeconds());
			return returnedConnection;
		}
		catch (Exception exc)
		{
			// Null here means RestContext.getInstance itself failed, leaving nothing to stop.
			if (context != null)
			{
				// A failure while stopping is only logged, so the original exception is the one
				// reported to the caller.
				try { context.stop(); }
				catch (Exception exc2) { logger.log(Level.WARNING, "Exception stopping context", exc2); }
			}
			// throwJMSException is expected to always throw; the following line only satisfies the
			// compiler's need for a return or throw on every path.
			RestUtils.throwJMSException(exc);
			throw new RuntimeException("Null exception in catch");
		}
		finally
		{
			// Closing happens on both success and failure; the connection never reads this stream
			// after the body has been parsed.
			if (content != null)
			{
				try { content.close(); }
				catch (Exception exc)
				{ logger.log(Level.FINER, "Exception on HTTP response close", exc); }
			}
		}
	}
	
	
	/**
	 * {@inheritDoc}  The default super-type (for user ease) is chosen; the
	 * actual object returned by this command is a <code>RestConnection</code>.
	 * The credentials of this factory are used.
	 */
	public RestConnection createConnection() throws JMSException
	{
		return createConnection(ConnectionType.SUPER, null);
	}

	/**
	 * {@inheritDoc}  The default super-type (for user ease) is chosen; the
	 * actual object returned by this command is a <code>RestConnection</code>.
	 * The given user name and password are used to access the remote service.
	 */
	public RestConnection createConnection(String userName, String password) throws JMSException
	{
		return createConnection(ConnectionType.SUPER, new MessagingServiceCredentials(userName, password));
	}

	/**
	 * {@inheritDoc}  See {@link #createConnection()} for the description of
	 * how the context is created.
	 */
	public RestQueueConnection createQueueConnection() throws JMSException
	{
		// The cast holds because the QUEUE branch always builds a RestQueueConnection; the same
		// applies to the topic casts with TOPIC.
		return (RestQueueConnection) createConnection(ConnectionType.QUEUE, null);
	}

	/**
	 * {@inheritDoc}  See {@link #createConnection(String, String)} for the description of
	 * how the context is created.
	 */
	public RestQueueConnection createQueueConnection(String userName, String password) throws JMSException
	{
		return (RestQueueConnection) createConnection(ConnectionType.QUEUE, new MessagingServiceCredentials(userName, password));
	}

	/**
	 * {@inheritDoc}  See {@link #createConnection()} for the description of
	 * how the context is created.
	 */
	public RestTopicConnection createTopicConnection() throws JMSException
	{
		return (RestTopicConnection) createConnection(ConnectionType.TOPIC, null);
	}

	/**
	 * {@inheritDoc}  See {@link #createConnection(String, String)} for the description of
	 * how the context is created.
	 */
	public RestTopicConnection createTopicConnection(String userName, String password) throws JMSException
	{
		return (RestTopicConnection) createConnection(ConnectionType.TOPIC, new MessagingServiceCredentials(userName, password));
	}


	//--- Internal Java Serialization API ---//

	/**
	 * Method called by the Java serialization when reading objects of this
	 * class from serialized form.  The serialized fields are read by default
	 * serialization, and a new default executor is created, since the
	 * executor is not serialized.
	 * 
	 * @param in  The stream to deserialize from.
	 * 
	 * @modifies this
	 * @effects Sets the fields of this by deserializing them from <code>in</code>,
	 *     and sets the executor to a new default cached thread pool.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// Transient fields are not restored by serialization, so the executor would be null here;
		// a fresh daemon-thread pool is created and any executor the caller set before serializing
		// is dropped.
		executor = Executors.newCachedThreadPool(dtfact);
		defaultExecutor = true;
	}
}
