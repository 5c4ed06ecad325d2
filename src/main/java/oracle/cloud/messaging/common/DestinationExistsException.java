/*
 * Subtype of DestinationException, so it inherits the set-once destination slot; it adds only its
 * own serialVersionUID.
 */
package oracle.cloud.messaging.common;

public class DestinationExistsException
	extends DestinationException
{
	private static final long serialVersionUID = 1000002L;

	public DestinationExistsException()
	{
		super();
	}

	public DestinationExistsException(final String msg)
	{
		super(msg);
	}

	public DestinationExistsException(final Throwable cause)
	{
		super(cause);
	}

	public DestinationExistsException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
