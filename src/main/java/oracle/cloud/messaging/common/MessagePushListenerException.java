package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

/**
 * An exception thrown by the message push listener.
 */
public class MessagePushListenerException
	extends MessagingException
{
	/**
	 * The serial version UID. See {@link java.io.Serializable}.
	 */
	private static final long serialVersionUID = 1000000L;

	/**
	 * Creates a MessagePushListenerException with no detail message or cause.
	 */
	public MessagePushListenerException()
	{
		super();
	}

	/**
	 * Creates a MessagePushListenerException with the given detail message, and no cause.
	 *
	 * @param msg A detail message about the cause.
	 */
	public MessagePushListenerException(final String msg)
	{
		super(msg);
	}

	/**
	 * Creates a MessagePushListenerException with the given cause, and no detail message.
	 *
	 * @param cause The cause of the exception.
	 */
	public MessagePushListenerException(final Throwable cause)
	{
		super(cause);
	}

	/**
	 * Creates a MessagePushListenerException with the given detail message and cause.
	 *
	 * @param msg The detail message about the exception.
	 * @param cause The cause of the exception.
	 */
	public MessagePushListenerException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
