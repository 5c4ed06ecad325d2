package oracle.cloud.messaging.client;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

import oracle.cloud.messaging.VersionInfo;

//--- Internal Connection Meta Data Class ---//

/**
 * Implementation of <code>ConnectionMetaData</code> in REST messaging mode.
 */
public class RestConnectionMetaData implements OracleCloudConnectionMetaData
{
	/**
	 * Simple implementation of <code>Enumeration</code> backed by a
	 * <code>List</code> field.
	 * 
	 * @param <E>  The type of element in the enumeration.
	 */
	private static class ListEnumeration<E> implements Enumeration<E>
	{
		/**
		 * Reads the list live and does not copy it, so later changes to the list would show
		 * through; the metadata passes a private copy.
		 */
		private List<E> list = null;
		private int ptr = 0;
		
		private ListEnumeration()
		{ }
		
		private ListEnumeration(List<E> list)
		{
			if (list == null)
				throw new IllegalArgumentException("list == null");
			this.list = list;
		}

		@Override
		public boolean hasMoreElements()
		{
			return ptr < list.size();
		}

		@Override
		public E nextElement()
		{
			// Asking past the end throws NoSuchElementException as the Enumeration contract
			// requires, and never returns null.
			if (hasMoreElements())
				return list.get(ptr++);
			throw new NoSuchElementException();
		}
	}
	
	
	/**
	 * The supported JMSX property names, or <b>null</b> if they could not be
	 * obtained.
	 */
	private List<String> jmsxProperties = null;
	
	/**
	 * Exception generated in attempt to acquire JMSX names, or <b>null</b> if
	 * property name retrieval succeeded.
	 */
	private Exception jmsxException = null;
	
	/** The provider version, as reported by <code>VersionInfo</code>. */
	private String providerVersion = null;
	
	/** The provider major version, or -1 if it could not be parsed. */
	private int providerMajorVersion = -1;
	
	/** The provider minor version, or -1 if it could not be parsed. */
	private int providerMinorVersion = -1;
	
	/**
	 * Constructor for use from framework package.  Metadata is given for allowed
	 * JMSX properties as determined by the datasource call to /connections/0.
	 * Note that if <code>jmsxProperties</code> is <b>null</b>, requests for
	 * the supported JMSX property names fail.
	 *  
	 * @param jmsxProperties  The JMSX properties reported, or <b>null</b> if
	 *     the contents of the input stream could not be parsed.
	 */
	RestConnectionMetaData(List<String> jmsxProperties)
	{
		// A null list is kept as null, unlike an empty one, so getJMSXPropertyNames can tell
		// "could not be obtained" apart from "server listed none".
		if (jmsxProperties != null)
		{
			// Copying keeps later changes to the handler's list from altering what this metadata
			// reports.
			this.jmsxProperties = new LinkedList<String>();
			for (String prop : jmsxProperties)
				this.jmsxProperties.add(prop);
		}
		
		providerVersion = VersionInfo.getVersion();
		if (providerVersion != null)
		{
			// A version with no dot leaves both numbers at -1, since the major part cannot be told
			// apart from the rest.
			int firstDot = providerVersion.indexOf('.');
			if (firstDot >= 0)
			{
				// If the major part is not numeric the minor part is skipped too, so both stay at
				// -1.
				try { providerMajorVersion = Integer.parseInt(providerVersion.substring(0, firstDot)); }
				catch (NumberFormatException nfexc) { return; }
				int secondDot = providerVersion.indexOf('.', firstDot+1);
				// The minor number needs a second dot: "2.1.3" gives 2 and 1, but "2.1" gives
				// major 2 and minor -1.
				if (secondDot >= 0)
				{
					try { providerMinorVersion = Integer.parseInt(providerVersion.substring(firstDot+1, secondDot)); }
					catch (NumberFormatException nfexc) { ; }
				}
			}
		}
	}
	
	/**
	 * Causes the meta data to report a problem acquiring JMSX or other property
	 * names when a user of the data later tries to access JMSX property names.
	 * 
	 * @param jmsxException  The exception to report, which should be a
	 *     <code>JMSException</code> where possible.
	 * @modifies this
	 * @effects Configures this meta data to report a problem when a user
	 *     attempts to acquire JMSX or other property names.
	 * @return this
	 */
	RestConnectionMetaData setException(Exception jmsxException)
	{
		this.jmsxException = jmsxException;
		return this;
	}

	/** {@inheritDoc} For the RESTful API this is always <code>1.1</code>. */
	public String getJMSVersion() throws JMSException
	{
		return "1.1";
	}

	/** {@inheritDoc} For the RESTful API this is always <code>1</code>. */
	public int getJMSMajorVersion() throws JMSException
	{
		return 1;
	}

	/** {@inheritDoc} For the RESTful API this is always <code>1</code>. */
	public int getJMSMinorVersion() throws JMSException
	{
		return 1;
	}

	/** {@inheritDoc} For the RESTful API this is always <code>Oracle Messaging Cloud Service</code>. */
	public String getJMSProviderName() throws JMSException
	{
		return "Oracle Messaging Cloud Service";
	}

	/**
	 * Returns the version of the provider, as reported by
	 * {@link oracle.cloud.messaging.VersionInfo#getVersion()}, which may be
	 * <b>null</b>.
	 */
	public String getProviderVersion() throws JMSException
	{
		return providerVersion;
	}

	/**
	 * Returns the int parsed from {@link #getProviderVersion()} up until
	 * the first ".", or -1 if there is none.  Thus, for a provider version
	 * of <code>2.1.3</code>, <code>2</code> is returned.
	 */
	public int getProviderMajorVersion() throws JMSException
	{
		return providerMajorVersion;
	}

	/**
	 * Returns the int parsed from {@link #getProviderVersion()} between
	 * the first "." and the next "." after it.  If no such int token is found,
	 * -1 is returned.  Thus, for a provider version of <code>2.1.3</code>,
	 * <code>1</code> is returned.
	 */
	public int getProviderMinorVersion() throws JMSException
	{
		return providerMinorVersion;
	}

	/**
	 * If the JMSX property names were unable to be parsed, generates a
	 * <code>JMSException</code> carrying the underlying cause, if one was
	 * recorded.  If the JMSX property names <i>were</i> obtained, always
	 * returns those properties.
	 */
	@Override
	public Enumeration<String> getJMSXPropertyNames() throws JMSException
	{
		// Null means parsing failed in the factory, so every call throws instead of returning an
		// empty enumeration.
		if (jmsxProperties == null)
		{
			if (jmsxException == null)
				throw new JMSException("Supported JMSX property names unavailable");
			// The recorded exception is attached as the cause, so callers see why the names are
			// missing.
			JMSException jmsexc = new JMSException("Supported JMSX property names unavailable");
			jmsexc.initCause(jmsxException);
			throw jmsexc;
		}
		return new ListEnumeration<String>(jmsxProperties);
	}
}
