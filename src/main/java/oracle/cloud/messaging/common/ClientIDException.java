/*
 * Messaging exception that can also carry the client ID involved. setClientID returns the
 * exception so it can be chained where it is thrown, accepts null, and replaces any earlier value.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ClientIDException
	extends MessagingException
{
	private static final long serialVersionUID = 1001000L;

	private String clientId = null;

	public ClientIDException()
	{
	}

	public ClientIDException(String msg)
	{
		super(msg);
	}

	public ClientIDException(Throwable cause)
	{
		super(cause);
	}

	public ClientIDException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public String getClientID()
	{
		return clientId;
	}

	public ClientIDException setClientID(String id)
	{
		this.clientId = id;

		return this;
	}
}
