package oracle.cloud.messaging.client;

/**
 * The delivery modes of messages.
 */
public enum DeliveryMode
{
    /**
     * Persistent delivery.
     */
    PERSISTENT(javax.jms.DeliveryMode.PERSISTENT),

    /**
     * Non-persistent delivery.
     */
    NON_PERSISTENT(javax.jms.DeliveryMode.NON_PERSISTENT);

    /**
     * The JMS code of this mode.
     */
    private int code;

    /**
     * Constructor.
     *
     * @param code JMS code of the mode.
     */
    DeliveryMode(int code)
    {
        // The JMS constants are written in full because this enum's name hides
        // javax.jms.DeliveryMode.
        this.code = code;
    }

    /**
     * Returns the JMS code of this mode, as in <code>javax.jms.DeliveryMode</code>.
     *
     * @return the JMS code.
     */
    public int toCode()
    {
        return code;
    }

    /**
     * Gets the mode for a JMS code.
     *
     * @param code JMS code, as in <code>javax.jms.DeliveryMode</code>.
     *
     * @return the corresponding mode.
     *
     * @throws IllegalArgumentException if the code is not a delivery mode.
     */
    public static DeliveryMode fromCode(int code)
    {
        // The two codes are distinct, so the first match is the only one.
        for (DeliveryMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        // Any code other than the PERSISTENT and NON_PERSISTENT codes ends here.
        throw new IllegalArgumentException("Unrecognized delivery mode code: " + code);
    }
}
