/*
 * Messaging exception whose constructor chooses its message from the requested and maximum
 * expiration values; the no-argument constructor is private.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;

public class ExpirationTooLateException
	extends MessagingException
{
	private static final long serialVersionUID = 1000000L;

	private ExpirationTooLateException()
	{
	}

	public ExpirationTooLateException(long expiration, long maxExpiration)
	{
		// Zero or a negative expiration is treated as having no finite expiration. Anything else
		// reports both numbers, for example 9000 against a maximum of 5000.
		super(
			expiration <= 0L ?
				"Messages must have a finite expiration time" :
				"Message expiration time " + expiration + " is later than the maximum expiration time of "+ maxExpiration);
	}
}
