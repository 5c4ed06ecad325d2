/*
 * Messaging exception that adds no state of its own; its four constructors pass the message and
 * cause straight to MessagingException.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ClientIDUnsettableException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	public ClientIDUnsettableException()
	{
	}

	public ClientIDUnsettableException(String msg)
	{
		super(msg);
	}

	public ClientIDUnsettableException(Throwable cause)
	{
		super(cause);
	}

	public ClientIDUnsettableException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
