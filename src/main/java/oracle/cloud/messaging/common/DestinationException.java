package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.Medium;

/**
 * An exception that is thrown when a destination operation fails.
 */
public class DestinationException
	extends MessagingException
{
	/**
	 * The serial version UID. See {@link java.io.Serializable}.
	 */
	private static final long serialVersionUID = 1000000L;

	/**
	 * Set at most once, through setDestination.
	 */
	private Medium destination = null;

	/**
	 * Creates a DestinationException with no detail message or cause.
	 */
	public DestinationException()
	{
		super();
	}

	/**
	 * Creates a DestinationException with the given detail message, and no cause.
	 *
	 * @param msg A detail message about the cause.
	 */
	public DestinationException(final String msg)
	{
		super(msg);
	}

	/**
	 * Creates a DestinationException with the given cause, and no detail message.
	 *
	 * @param cause The cause of the exception.
	 */
	public DestinationException(final Throwable cause)
	{
		super(cause);
	}

	/**
	 * Creates a destination exception with the given detail message and cause.
	 *
	 * @param msg A detail message about the cause.
	 * @param cause The cause of the exception.
	 */
	public DestinationException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Returns null until setDestination has been called.
	 */
	public Medium getDestination()
	{
		return destination;
	}

	/**
	 * Rejects null with IllegalArgumentException and a second call with IllegalStateException;
	 * returns this so it can be chained onto the constructor.
	 */
	public DestinationException setDestination(final Medium destination)
	{
		if (destination == null)
			throw new IllegalArgumentException("destination == null");

		if (this.destination != null)
			throw new IllegalStateException("destination != null");

		this.destination = destination;

		return this;
	}
}
