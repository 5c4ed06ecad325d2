/*
 * Messaging exception that can also carry the name of a listener. That name can be attached once,
 * after construction, through a checked chaining setter.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ListenerExistsException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	private String name = null;

	public ListenerExistsException()
	{
	}

	public ListenerExistsException(String msg)
	{
		super(msg);
	}

	public ListenerExistsException(Throwable cause)
	{
		super(cause);
	}

	public ListenerExistsException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public String getListenerName()
	{
		return name;
	}

	/**
	 * The name is set-once. Passing null, or calling again when a name is already stored, throws
	 * IllegalArgumentException and keeps the first value. Returns this for chaining.
	 */
	public ListenerExistsException setListenerName(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("name == null");

		if (this.name != null)
			throw new IllegalArgumentException("listenerName != null");

		this.name = name;

		return this;
	}
}
