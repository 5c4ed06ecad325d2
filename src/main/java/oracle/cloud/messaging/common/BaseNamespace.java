/*
 * Holds the four parts of a service namespace and joins them into one dotted string, which also
 * drives equality and hashing, so any Namespace with the same string counts as equal. Setters may
 * be called in any order. asString only concatenates, so an unset field shows up as the text
 * "null". parseStringURI fills the object from a URI path: the service and identity domain names
 * come from one path segment, and the service type and data center are reset to fixed values.
 */
package oracle.cloud.messaging.common;

import java.net.URI;
import java.net.URISyntaxException;

public class BaseNamespace implements Namespace
{
	/**
	 * Every field starts null except serviceType, which defaults to the same "Messaging" value
	 * that parseStringURI later writes.
	 */
	private String serviceName = null;
	private String identityDomainName = null;
	private String serviceType = "Messaging";
	private String dataCenter = null;

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setIdentityDomainName(String identityDomainName)
	{
		this.identityDomainName = identityDomainName;
	}

	public String getIdentityDomainName()
	{
		return identityDomainName;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public void setServiceType(String serviceType)
	{
		this.serviceType = serviceType;
	}

	public String getDataCenter()
	{
		return dataCenter;
	}

	public void setDataCenter(String dataCenter)
	{
		this.dataCenter = dataCenter;
	}

	/**
	 * The layout is service-domain.type.datacenter. followed by a fixed suffix. For example,
	 * "svc", "dom", "Messaging", "dc" gives "svc-dom.Messaging.dc." plus that suffix.
	 */
	public String asString()
	{
		return (new StringBuilder()).
			append(serviceName).append("-").
			append(identityDomainName).append(".").
			append(serviceType).append(".").
			append(dataCenter).append(".").
			append("oraclecloudapps.com").toString();
	}

	/**
	 * Uses the same asString text as equals, so objects that are equal always produce the same
	 * hash.
	 */
	public int hashCode()
	{
		return asString().hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Namespace)
			return asString().equals(((Namespace) obj).asString());

		return false;
	}

	protected void parseStringURI(String sUri)
		throws NamespaceException
	{
		try
		{
			// Parse the URI so that only its path is examined
			URI uri = new URI(sUri);

			// Get path, make sure it matches
			String path = uri.getPath();

			// The path must be "/" or "/messaging/", then a segment holding a dash. That segment
			// either ends the path or is followed by a slash and anything. Both "/svc-dom" and
			// "/messaging/svc-dom/queues/q1" match.
			if (!path.matches("(/messaging/|/)[^/]*-([^./]*|[^./]*/.*)"))
				throw new NamespaceException("Invalid Namespace URI '" + sUri + "'");

			// Match found, parse path
			int start = path.startsWith("/messaging/") ? "/messaging/".length() : 1;

			// Takes the first dash after the prefix and the first slash after it. For
			// "/messaging/svc-dom/queues": start=11, dash=14, slash=18, which gives service "svc"
			// and domain "dom".
			int dash = path.indexOf('-', start);
			int slash = path.indexOf("/", dash + 1);

			// With no later slash, the identity domain runs to the end of the path, so "/svc-dom"
			// yields "dom".
			if (slash < 0)
			{
				setServiceName(path.substring(start, dash));
				setIdentityDomainName(path.substring(dash + 1));
			}
			else
			{
				setServiceName(path.substring(start, dash));
				setIdentityDomainName(path.substring(dash + 1, slash));
			}

			// The path carries no type or data center, so both are overwritten with fixed values
			// whatever was set before.
			setServiceType("Messaging");
			setDataCenter("dc");
		}
		catch (URISyntaxException use)
		{
			// The wrapped message leaves out the URI text; only the cause carries the syntax
			// detail.
			throw new NamespaceException("Invalid Namespace URI", use);
		}
	}
}
