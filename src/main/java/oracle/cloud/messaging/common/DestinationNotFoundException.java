/*
 * Subtype of DestinationException with the inherited set-once destination slot and no further
 * state of its own.
 */
package oracle.cloud.messaging.common;

public class DestinationNotFoundException
	extends DestinationException
{
	private static final long serialVersionUID = 1000004L;

	public DestinationNotFoundException()
	{
		super();
	}

	public DestinationNotFoundException(final String msg)
	{
		super(msg);
	}

	public DestinationNotFoundException(final Throwable cause)
	{
		super(cause);
	}

	public DestinationNotFoundException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
