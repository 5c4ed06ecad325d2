package oracle.cloud.messaging.client;

import oracle.cloud.messaging.common.SelectorException;

/**
 * Represents a message selector for a consumer.
 */
public class Selector
{
    /**
     * The JMS selector.
     */
    private String jmsSelector = null;

    /**
     * No-arg constructor.
     *
     * <p>
     * Not visible because this object can't be instantiated directly; it must be constructed from a JMS selector.
     */
    protected Selector()
    {
    }

    /**
     * Creates a Selector from a JMS selector.
     *
     * @param jmsSelector JMS selector.
     *
     * @return Selector.
     *
     * @throws SelectorException if the selector is rejected.
     *
     * @throws IllegalArgumentException if the selector is null.
     */
    public static Selector fromJMSSelector(String jmsSelector)
        throws SelectorException
    {
        // The selector text is stored without any parsing, so SelectorException is never thrown
        // here.
        if (jmsSelector == null) {
            throw new IllegalArgumentException("jmsSelector == null");
        }

        Selector s = new Selector();
        s.jmsSelector = jmsSelector;
        return s;
    }

    public String toSelectorString()
    {
        // Null only for an instance built through the protected constructor.
        return jmsSelector;
    }
}
