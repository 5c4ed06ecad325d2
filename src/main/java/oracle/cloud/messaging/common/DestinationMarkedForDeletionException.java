/*
 * Subtype of DestinationException that inherits its set-once destination slot; the constructors
 * pass the message and cause straight to the parent.
 */
package oracle.cloud.messaging.common;

public class DestinationMarkedForDeletionException
	extends DestinationException
{
	private static final long serialVersionUID = 1000000L;

	public DestinationMarkedForDeletionException()
	{
	}

	public DestinationMarkedForDeletionException(final String msg)
	{
		super(msg);
	}

	public DestinationMarkedForDeletionException(final Throwable cause)
	{
		super(cause);
	}

	public DestinationMarkedForDeletionException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
