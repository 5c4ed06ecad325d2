package oracle.cloud.messaging.client;

/**
 * Represents a positive time-to-live value or the maximum.
 */
public class TimeToLive
{
    /**
     * The time-to-live in milliseconds; null means 'maximum'.
     */
    private Long ttl = null;

    /**
     * The maximum time.
     */
    private static TimeToLive maximum = new TimeToLive();

    /**
     * No-arg constructor.
     */
    private TimeToLive()
    {
    }

    /**
     * Gets a TimeToLive from a number of milliseconds equal to the given time to live.
     *
     * @param ttl Time to live in milliseconds.
     *
     * @return The TimeToLive.
     *
     * @throws IllegalArgumentException non-positive time-to-live.
     */
    public static TimeToLive timeInMilliseconds(long ttl)
    {
        // Zero is rejected here. Callers wanting the JMS convention of 0 meaning unlimited must
        // use fromLong.
        if (ttl <= 0) {
            throw new IllegalArgumentException("ttl <= 0");
        }

        TimeToLive t = new TimeToLive();
        t.ttl = ttl;
        return t;
    }

    /**
     * Returns the maximum time to live.
     *
     * @return the maximum time to live.
     */
    public static TimeToLive maximum()
    {
        // One shared instance. isMaximum tests the null ttl, so it does not depend on object
        // identity.
        return maximum;
    }

    /**
     * Constructs a TimeToLive from a number in milliseconds, 0 being interpreted as the maximum.
     *
     * @param ttl Time in milliseconds, zero representing the maximum.
     *
     * @return corresponding TimeToLive.
     *
     * @throws IllegalArgumentException negative time-to-live.
     */
    protected static TimeToLive fromLong(long ttl)
    {
        if (ttl < 0) {
            throw new IllegalArgumentException("ttl < 0");
        }

        // Example: fromLong(0) gives maximum(), fromLong(500) gives 500 ms, and fromLong(-1)
        // throws.
        if (ttl == 0) {
            return maximum();
        }

        return timeInMilliseconds(ttl);
    }

    /**
     * Returns whether this is the maximum time to live.
     *
     * @return whether this is the maximum time to live.
     */
    public boolean isMaximum()
    {
        return ttl == null;
    }

    /**
     * Returns the time in milliseconds.
     *
     * @return the time in milliseconds.
     *
     * @throws IllegalStateException if this value is the maximum.
     */
    public long getMilliseconds()
    {
        // Callers must check isMaximum first. The maximum has no numeric value, rather than using
        // something like Long.MAX_VALUE.
        if (ttl == null) {
            throw new IllegalStateException("this maximum");
        }

        return ttl;
    }
}
