/*
 * Exception built from an ErrorKey and string parameters. Its message is the key followed by each
 * parameter, separated by commas, with commas and backslashes inside a parameter escaped. The key
 * and the parameter array are also kept and returned through the ErrorResponse getters.
 */
package oracle.cloud.messaging.common;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.util.ErrorKey;
import oracle.cloud.messaging.util.ErrorResponse;

public class ErrorResponseException
	extends MessagingException
	implements ErrorResponse
{
	private static final long serialVersionUID = 1000001L;

	private ErrorKey key = null;
	private String[] parameters = null;

	/**
	 * Backslashes are doubled before commas get a backslash prefix. Reversing the order would
	 * double the backslashes just added for commas. For example, key K with parameters "a,b" and
	 * "c\d" gives "K,a\,b,c\\d". Null entries are rejected.
	 */
	private static String makeMessage(ErrorKey key, final String... parameters)
	{
		if (key == null)
			throw new IllegalArgumentException("key == null");

		if (parameters == null)
			throw new IllegalArgumentException("parameters == null");

		StringBuilder msg = new StringBuilder();
		msg.append(key.toString());

		if (parameters != null)
		{
			for (String p : parameters)
			{
				if (p == null)
					throw new IllegalArgumentException("Null parameter");

				msg.append(",");
				msg.append(p.replace("\\", "\\\\").replace(",", "\\,"));
			}
		}

		return msg.toString();
	}

	/**
	 * makeMessage runs inside the super call, so a null key, array or element throws before any
	 * field is assigned.
	 */
	public ErrorResponseException(ErrorKey key, final String... parameters)
	{
		super(makeMessage(key, parameters));

		this.key = key;
		this.parameters = parameters;
	}

	public ErrorResponseException(Throwable cause, ErrorKey key, final String... parameters)
	{
		// The message is built first, so a null key or parameter is reported even when the cause
		// is also null; the null-cause check comes after the super call.
		super(makeMessage(key, parameters), cause);

		if (cause == null)
			throw new IllegalArgumentException("cause == null");

		this.key = key;
		this.parameters = parameters;
	}

	public ErrorKey getKey()
	{
		return key;
	}

	public String[] getParameters()
	{
		return parameters;
	}
}
