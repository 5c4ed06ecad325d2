/*
 * Messaging exception that can also carry the namespace that was not found. The namespace is
 * attached after construction through a checked chaining setter.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class NamespaceNotFoundException
	extends MessagingException
{
	private static final long serialVersionUID = 1000001L;

	private Namespace namespace = null;

	public NamespaceNotFoundException()
	{
		super();
	}

	public NamespaceNotFoundException(final String msg)
	{
		super(msg);
	}

	public NamespaceNotFoundException(final Throwable cause)
	{
		super(cause);
	}

	public NamespaceNotFoundException(final String msg, final Throwable cause)
	{
		super(msg, cause);
	}

	public Namespace getNamespace()
	{
		return namespace;
	}

	/**
	 * Set-once: null throws IllegalArgumentException, and a second call throws
	 * IllegalStateException and keeps the first namespace. Returns this for chaining.
	 */
	public NamespaceNotFoundException setNamespace(final Namespace namespace)
	{
		if (namespace == null)
			throw new IllegalArgumentException("namespace == null");

		if (this.namespace != null)
			throw new IllegalStateException("namespace != null");

		this.namespace = namespace;

		return this;
	}
}
