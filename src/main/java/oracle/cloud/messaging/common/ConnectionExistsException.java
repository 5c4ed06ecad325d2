/*
 * Messaging exception that can also carry the name of a connection. It is built with the usual
 * message and cause constructors, and the name is attached afterwards.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ConnectionExistsException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	private String connectionName = null;

	public ConnectionExistsException()
	{
	}

	public ConnectionExistsException(String msg)
	{
		super(msg);
	}

	public ConnectionExistsException(Throwable cause)
	{
		super(cause);
	}

	public ConnectionExistsException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public String getConnectionName()
	{
		return connectionName;
	}

	/**
	 * Returns this so the call can be chained onto the constructor. Null is accepted, and a
	 * repeated call replaces the name.
	 */
	public ConnectionExistsException setConnectionName(String connectionName)
	{
		this.connectionName = connectionName;

		return this;
	}
}
