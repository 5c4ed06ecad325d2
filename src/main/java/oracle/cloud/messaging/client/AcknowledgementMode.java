package oracle.cloud.messaging.client;

import javax.jms.Session;

/**
 * The acknowledgement modes of a non-transacted session.
 */
public enum AcknowledgementMode
{
    /**
     * The session acknowledges each message as it is delivered.
     */
    AUTO_ACKNOWLEDGE(Session.AUTO_ACKNOWLEDGE),

    /**
     * The client acknowledges messages by calling <code>Message.acknowledge()</code>.
     */
    CLIENT_ACKNOWLEDGE(Session.CLIENT_ACKNOWLEDGE),

    /**
     * The session acknowledges lazily; duplicates may be delivered.
     */
    DUPS_OK_ACKNOWLEDGE(Session.DUPS_OK_ACKNOWLEDGE);

    /**
     * The JMS code of this mode.
     */
    private int code;

    /**
     * Constructor.
     *
     * @param code JMS code of the mode.
     */
    AcknowledgementMode(int code)
    {
        // Each constant gets its code once here, and no method changes it afterwards.
        this.code = code;
    }

    /**
     * Returns the JMS code of this mode, as in <code>javax.jms.Session</code>.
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
     * @param code JMS code, as in <code>javax.jms.Session</code>.
     *
     * @return the corresponding mode.
     *
     * @throws IllegalArgumentException if the code is not an acknowledgement mode.
     */
    public static AcknowledgementMode fromCode(int code)
    {
        // The three codes are distinct, so the first match is the only one.
        for (AcknowledgementMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        // Any other code ends here, including Session.SESSION_TRANSACTED.
        throw new IllegalArgumentException("Unrecognized acknowledgement mode code: " + code);
    }
}
