/*
 * Messaging exception that adds no state of its own; each of its constructors passes the message
 * and cause through to MessagingException.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class IllegalMessagingStateException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	public IllegalMessagingStateException()
	{
	}

	public IllegalMessagingStateException(String msg)
	{
		super(msg);
	}

	public IllegalMessagingStateException(Throwable cause)
	{
		super(cause);
	}

	public IllegalMessagingStateException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
