/*
 * Messaging exception for namespace problems. BaseNamespace.parseStringURI throws it when a URI is
 * malformed or its path does not match.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class NamespaceException
	extends MessagingException
{
	private static final long serialVersionUID = 1000001L;

	public NamespaceException()
	{
		super();
	}

	public NamespaceException(final String msg)
	{
		super(msg);
	}

	public NamespaceException(final Throwable cause)
	{
		super(cause);
	}

	public NamespaceException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}
}
