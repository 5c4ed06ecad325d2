/*
 * Mutable holder for a listener's name, namespace, medium, host id and properties string. Every
 * setter returns this, and the full constructor chains them, so both ways of building an instance
 * go through the same medium check.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.client.Medium;

public class ListenerBean
{
	private String name = null;
	private Namespace namespace = null;

	private Medium medium = null;
	/**
	 * Exposed through getHostId and setHostId rather than under the field's own name.
	 */
	private HostId listenerHostId = null;

	private String properties = null;

	public ListenerBean()
	{
	}

	public ListenerBean(String name, Namespace namespace, Medium medium, HostId listenerHostId, String properties)
	{
		setName(name)
			.setNamespace(namespace)
			.setMedium(medium)
			.setHostId(listenerHostId)
			.setProperties(properties);
	}

	public HostId getHostId()
	{
		return listenerHostId;
	}

	public ListenerBean setHostId(final HostId listenerHostId)
	{
		this.listenerHostId = listenerHostId;

		return this;
	}

	public Medium getMedium()
	{
		return medium;
	}

	/**
	 * Null is allowed, but a temporary medium throws IllegalArgumentException. The check applies
	 * both here and through the full constructor.
	 */
	public ListenerBean setMedium(Medium medium)
	{
		if (medium != null && medium.isTemporary())
			throw new IllegalArgumentException("medium temporary");

		this.medium = medium;

		return this;
	}

	public String getName()
	{
		return name;
	}

	public ListenerBean setName(String name)
	{
		this.name = name;

		return this;
	}

	public Namespace getNamespace()
	{
		return namespace;
	}

	public ListenerBean setNamespace(Namespace namespace)
	{
		this.namespace = namespace;

		return this;
	}

	public String getProperties()
	{
		return properties;
	}

	public ListenerBean setProperties(String properties)
	{
		this.properties = properties;

		return this;
	}
}
