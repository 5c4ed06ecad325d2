package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

/**
 * An exception that is thrown when a durable subscription description is malformed.
 */
public class SubscriptionException
	extends MessagingException
{
	/**
	 * The serial version UID. See {@link java.io.Serializable}.
	 */
	private static final long serialVersionUID = 1000000L;

	/**
	 * Creates a SubscriptionException with no detail message or cause.
	 */
	public SubscriptionException()
	{
		super();
	}

	/**
	 * Creates a SubscriptionException with the given detail message, and no cause.
	 *
	 * @param msg A detail message about the cause.
	 */
	public SubscriptionException(final String msg)
	{
		// msg is passed on unchanged and may be null.
		super(msg);
	}

	/**
	 * Creates a SubscriptionException with the given cause, and no detail message.
	 *
	 * @param cause The cause of the exception.
	 */
	public SubscriptionException(final Throwable cause)
	{
		// The detail message that results from the cause alone is decided by MessagingException.
		super(cause);
	}

	/**
	 * Creates a SubscriptionException with the given detail message and cause.
	 *
	 * @param msg A detail message about the cause.
	 * @param cause The cause of the exception.
	 */
	public SubscriptionException(final String msg, final Throwable cause)
	{
		// msg and cause are passed through separately, so the message is msg and not taken from
		// cause.
		super(msg, cause);
	}
}
