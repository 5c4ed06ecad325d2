/*
 * Messaging exception that can also carry the name of a consumer. That name is attached after
 * construction through a setter that allows only one non-null value.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ConsumerNotFoundException
	extends MessagingException
{
	private static final long serialVersionUID = 1000001L;

	private String name = null;

	public ConsumerNotFoundException()
	{
		super();
	}

	public ConsumerNotFoundException(String msg)
	{
		super(msg);
	}

	public ConsumerNotFoundException(Throwable cause)
	{
		super(cause);
	}

	public ConsumerNotFoundException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public String getConsumerName()
	{
		return name;
	}

	/**
	 * Passing null throws IllegalArgumentException. So does any second call, and the first stored
	 * name is kept. Returns this so it can be chained onto construction.
	 */
	public ConsumerNotFoundException setConsumerName(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("name == null");

		if (this.name != null)
			throw new IllegalArgumentException("consumerName != null");

		this.name = name;

		return this;
	}
}
