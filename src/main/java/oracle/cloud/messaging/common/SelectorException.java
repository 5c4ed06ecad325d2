package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

/**
 * An exception that is thrown when a message selector is rejected.
 */
public class SelectorException
	extends MessagingException
{
	/**
	 * The serial version UID. See {@link java.io.Serializable}.
	 */
	private static final long serialVersionUID = 1000000L;

	/**
	 * Creates a SelectorException with no detail message or cause.
	 */
	public SelectorException()
	{
		super();
	}

	/**
	 * Creates a SelectorException with the given detail message, and no cause.
	 *
	 * @param msg A detail message about the cause.
	 */
	public SelectorException(final String msg)
	{
		// msg is passed on unchanged and may be null.
		super(msg);
	}

	/**
	 * Creates a SelectorException with the given cause, and no detail message.
	 *
	 * @param cause The cause of the exception.
	 */
	public SelectorException(final Throwable cause)
	{
		// The detail message that results from the cause alone is decided by MessagingException.
		super(cause);
	}

	/**
	 * Creates a SelectorException with the given detail message and cause.
	 *
	 * @param msg A detail message about the cause.
	 * @param cause The cause of the exception.
	 */
	public SelectorException(final String msg, final Throwable cause)
	{
		// msg and cause are passed through separately, so the message is msg and not taken from
		// cause.
		super(msg, cause);
	}
}
