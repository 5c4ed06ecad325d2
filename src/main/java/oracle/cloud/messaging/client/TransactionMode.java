package oracle.cloud.messaging.client;

/**
 * Whether work is transacted or not.
 */
public enum TransactionMode
{
    /**
     * Transacted.
     */
    TRANSACTED(true),

    /**
     * Not transacted.
     */
    NON_TRANSACTED(false);

    /**
     * Whether this mode is transacted.
     */
    private boolean transacted;

    /**
     * Constructor.
     *
     * @param transacted Whether transacted.
     */
    TransactionMode(boolean transacted)
    {
        this.transacted = transacted;
    }

    /**
     * Converts this mode to a boolean.
     *
     * @return whether this mode is transacted.
     */
    public boolean toBoolean()
    {
        return transacted;
    }

    /**
     * Gets the enum value for a boolean value.
     *
     * @param isTransacted Whether this is transacted.
     *
     * @return Transaction mode for the argument.
     */
    protected static TransactionMode fromBoolean(boolean isTransacted)
    {
        // The inverse of toBoolean(), so fromBoolean(m.toBoolean()) == m for both constants.
        if (isTransacted) {
            return TRANSACTED;
        } else {
            return NON_TRANSACTED;
        }
    }
}
