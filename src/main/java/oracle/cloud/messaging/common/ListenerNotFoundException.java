/*
 * Messaging exception that can also carry the name of a listener. The name is attached after
 * construction through a setter that accepts one non-null value only.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ListenerNotFoundException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	private String name = null;

	public ListenerNotFoundException()
	{
	}

	public ListenerNotFoundException(String msg)
	{
		super(msg);
	}

	public ListenerNotFoundException(Throwable cause)
	{
		super(cause);
	}

	public ListenerNotFoundException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public String getListenerName()
	{
		return name;
	}

	/**
	 * Null or a second call throws IllegalArgumentException and the first stored name is kept;
	 * returns this so it can be chained onto construction.
	 */
	public ListenerNotFoundException setListenerName(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("name == null");

		if (this.name != null)
			throw new IllegalArgumentException("listenerName != null");

		this.name = name;

		return this;
	}
}
