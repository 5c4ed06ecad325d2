package oracle.cloud.messaging.client;

/**
 * Whether a topic subscriber gets the messages published by its own connection.
 */
public enum LocalMode
{
    /**
     * Messages published by the subscriber's own connection are delivered.
     */
    GET_LOCAL(false),

    /**
     * Messages published by the subscriber's own connection are not delivered.
     */
    NO_LOCAL(true);

    /**
     * The JMS noLocal value of this mode.
     */
    private boolean noLocal;

    /**
     * Constructor.
     *
     * @param noLocal JMS noLocal value.
     */
    LocalMode(boolean noLocal)
    {
        // GET_LOCAL holds false because the JMS flag means "do not deliver local messages".
        this.noLocal = noLocal;
    }

    /**
     * Returns the JMS noLocal value of this mode.
     *
     * @return true for NO_LOCAL.
     */
    public boolean getNoLocal()
    {
        return noLocal;
    }

    /**
     * Gets the mode for a JMS noLocal value.
     *
     * @param noLocal JMS noLocal value.
     *
     * @return NO_LOCAL when noLocal is true, GET_LOCAL otherwise.
     */
    public static LocalMode fromNoLocal(boolean noLocal)
    {
        // Every boolean maps to a mode, so unlike the other fromCode lookups this method never
        // throws.
        return noLocal ? NO_LOCAL : GET_LOCAL;
    }
}
