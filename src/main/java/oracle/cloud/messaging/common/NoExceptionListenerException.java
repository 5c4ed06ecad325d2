/*
 * Messaging exception whose constructors pass the message and cause to MessagingException. It also
 * declares a connection name field, which starts null.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class NoExceptionListenerException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	private String connectionName = null;

	public NoExceptionListenerException()
	{
	}

	public NoExceptionListenerException(String msg)
	{
		super(msg);
	}

	public NoExceptionListenerException(Throwable cause)
	{
		super(cause);
	}

	public NoExceptionListenerException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
