/*
 * Messaging exception that can also carry the name of a consumer. That name can be attached once,
 * after construction, through a checked chaining setter.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ConsumerExistsException
	extends MessagingException
{
	private static final long serialVersionUID = 1000001L;

	private String name = null;

	public ConsumerExistsException()
	{
		super();
	}

	public ConsumerExistsException(String msg)
	{
		super(msg);
	}

	public ConsumerExistsException(Throwable cause)
	{
		super(cause);
	}

	public ConsumerExistsException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public String getConsumerName()
	{
		return name;
	}

	/**
	 * The name is set-once. Passing null, or calling again after a name is stored, throws
	 * IllegalArgumentException and leaves the existing name unchanged. Returns this for chaining.
	 */
	public ConsumerExistsException setConsumerName(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("name == null");

		if (this.name != null)
			throw new IllegalArgumentException("consumerName != null");

		this.name = name;

		return this;
	}
}
