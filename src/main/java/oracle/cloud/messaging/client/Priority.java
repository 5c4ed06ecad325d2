package oracle.cloud.messaging.client;

/**
 * A JMS message priority, from 0 (lowest) to 9 (highest).
 */
public class Priority
{
    /**
     * The JMS default priority.
     */
    private static final int DEFAULT = javax.jms.Message.DEFAULT_PRIORITY;

    /**
     * The ten priorities.
     */
    private static final Priority[] priorities = new Priority[10];

    static {
        // One shared instance per value, so priorities can be compared with == and getPriority
        // never allocates.
        for (int i = 0; i < priorities.length; i++) {
            priorities[i] = new Priority(i);
        }
    }

    /**
     * The priority value.
     */
    private int value;

    /**
     * Constructor.
     *
     * @param value Priority value.
     */
    private Priority(int value)
    {
        this.value = value;
    }

    /**
     * Gets the priority with the given value.
     *
     * @param priority Value from 0 to 9.
     *
     * @return the priority.
     *
     * @throws IllegalArgumentException if the value is outside 0 to 9.
     */
    public static Priority getPriority(int priority)
    {
        // Values outside 0 to 9 are rejected, not clamped: 10 or -1 throws.
        if (priority < 0 || priority >= priorities.length) {
            throw new IllegalArgumentException("Priority not in 0-9: " + priority);
        }
        return priorities[priority];
    }

    /**
     * Gets the JMS default priority, 4.
     *
     * @return the default priority.
     */
    public static Priority getDefault()
    {
        // JMS fixes DEFAULT at 4, so this returns priorities[4] and never throws.
        return priorities[DEFAULT];
    }

    /**
     * Returns the priority value.
     *
     * @return the value, from 0 to 9.
     */
    public int intValue()
    {
        return value;
    }
}
