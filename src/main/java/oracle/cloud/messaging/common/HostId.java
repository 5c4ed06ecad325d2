/*
 * Identifier made of a timestamp and a sequence number. Ids are ordered by timestamp, then by
 * sequence; asString writes "timestamp.seq" and fromString reads that back, so the two round-trip.
 */
package oracle.cloud.messaging.common;

public class HostId
	implements Comparable<HostId>
{
	private long timestamp;
	private long seq;

	private HostId()
	{
	}

	public HostId(long timestamp, long seq)
	{
		this.timestamp = timestamp;
		this.seq = seq;
	}

	@Override
	public int compareTo(HostId id)
	{
		// A null argument throws IllegalArgumentException. equals never reaches this, because
		// instanceof already filters out null.
		if (id == null)
			throw new IllegalArgumentException("id == null");

		if (timestamp < id.timestamp)
			return -1;

		if (timestamp > id.timestamp)
			return 1;

		if (seq < id.seq)
			return -1;

		if (seq > id.seq)
			return 1;

		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof HostId)
			return compareTo((HostId) obj) == 0;

		return false;
	}

	@Override
	public int hashCode()
	{
		// Only the timestamp feeds the hash, which still matches equals because equal ids share a
		// timestamp. For example, timestamp 5 hashes to 5, and a negative timestamp gives a
		// negative hash.
		return (int) (timestamp % Integer.MAX_VALUE);
	}

	public String asString()
	{
		return String.valueOf(timestamp) + "." + String.valueOf(seq);
	}

	public static HostId fromString(String s)
	{
		if (s == null)
			throw new IllegalArgumentException("s == null");

		// Splits at the first dot, so "12.3" becomes (12, 3). A part that is not a number makes
		// Long.parseLong throw NumberFormatException.
		int dotIndex = s.indexOf('.');

		if (dotIndex < 0)
			throw new IllegalArgumentException("Malformed s");

		return new HostId(Long.parseLong(s.substring(0, dotIndex)), Long.parseLong(s.substring(dotIndex + 1)));
	}
}
