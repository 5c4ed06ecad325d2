/*
 * Size-limit exception that can be created only through three static factories, because its
 * constructors are private. Each factory sets the message text along with the ErrorKey and the
 * string parameters returned through ErrorResponse, so instances made this way always have a key.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.util.ErrorKey;
import oracle.cloud.messaging.util.ErrorResponse;

public class MessageTooLargeException
	extends MessagingException
	implements ErrorResponse
{
	private static final long serialVersionUID = 1000000L;

	private ErrorKey key = null;
	private String[] params = null;

	private MessageTooLargeException()
	{
	}

	private MessageTooLargeException(String msg)
	{
		super(msg);
	}

	public ErrorKey getKey()
	{
		return key;
	}

	public String[] getParameters()
	{
		return params;
	}

	/**
	 * The limit is stored as one decimal-string parameter; a limit of 524288 gives the parameters
	 * ["524288"].
	 */
	public static MessageTooLargeException newBodyTooLarge(long maxMessageBodySize)
	{
		MessageTooLargeException mtlexc = new MessageTooLargeException(
			"Message body greater than maximum allowed (" +
			maxMessageBodySize + ")");

		mtlexc.key = ErrorKey.messageBodyTooLarge;
		mtlexc.params = new String[] { Long.toString(maxMessageBodySize) };

		return mtlexc;
	}

	/**
	 * Same pattern as the body factory, with its own key; a limit of 3072 gives the parameters
	 * ["3072"].
	 */
	public static MessageTooLargeException newHeadersTooLarge(long maxMessageHeadersSize)
	{
		MessageTooLargeException mtlexc = new MessageTooLargeException(
			"Messaging headers greater than maximum allowed (" +
			maxMessageHeadersSize + ")");

		mtlexc.key = ErrorKey.messageHeadersTooLarge;
		mtlexc.params = new String[] { Long.toString(maxMessageHeadersSize) };

		return mtlexc;
	}

	/**
	 * Two parameters, the actual size first and then the maximum. For example, (600000, 524288)
	 * gives ["600000", "524288"].
	 */
	public static MessageTooLargeException newTotalTooLarge(long messageSize, long maxMessageSize)
	{
		MessageTooLargeException mtlexc = new MessageTooLargeException(
			"Total message size (" + messageSize + ") greater than maximum allowed (" +
			maxMessageSize + ")");

		mtlexc.key = ErrorKey.messageTotalTooLarge;
		mtlexc.params = new String[] { Long.toString(messageSize), Long.toString(maxMessageSize) };

		return mtlexc;
	}
}
