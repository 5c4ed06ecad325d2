/*
 * Messaging exception that can also carry a connection name. The name is attached after
 * construction through a chaining setter.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ConnectionNotFoundException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	private String connectionName = null;

	public ConnectionNotFoundException()
	{
	}

	public ConnectionNotFoundException(String msg)
	{
		super(msg);
	}

	public ConnectionNotFoundException(Throwable cause)
	{
		super(cause);
	}

	public ConnectionNotFoundException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public String getConnectionName()
	{
		return connectionName;
	}

	/**
	 * Returns this so the call can be chained at the throw site. Null is accepted, and later calls
	 * overwrite the stored name.
	 */
	public ConnectionNotFoundException setConnectionName(String connectionName)
	{
		this.connectionName = connectionName;

		return this;
	}
}
