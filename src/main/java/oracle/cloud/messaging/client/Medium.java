package oracle.cloud.messaging.client;

import java.io.Serializable;

/**
 * A named messaging medium (a queue or a topic), as reported by administration calls and
 * carried by destination exceptions.
 */
public abstract class Medium implements Serializable
{
    /**
     * The serial version UID. See {@link java.io.Serializable}.
     */
    private static final long serialVersionUID = 1000000L;

    /**
     * Name of the medium.
     */
    private final String name;

    /**
     * Protected constructor.
     *
     * @param name Name of the medium.
     */
    protected Medium(String name)
    {
        // The name is not checked, so a null name is accepted.
        this.name = name;
    }

    /**
     * Returns a medium of the given type.
     *
     * @param type Type of the medium.
     * @param name Name of the medium.
     *
     * @return A QueueMedium for MediumType.QUEUE, a TopicMedium for MediumType.TOPIC.
     *
     * @throws IllegalArgumentException if the type is null.
     */
    public static Medium getMedium(MediumType type, String name)
    {
        // Only a null type is rejected here.
        if (type == null) {
            throw new IllegalArgumentException("type == null");
        }
        if (type == MediumType.QUEUE) {
            return new QueueMedium(name);
        }
        // Every type other than QUEUE gives a topic, so a new MediumType constant would be treated
        // as a topic.
        return new TopicMedium(name);
    }

    /**
     * Returns the name of the medium.
     *
     * @return Name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of the medium.
     *
     * @return MediumType.
     */
    public abstract MediumType getType();

    /**
     * Returns whether the medium is temporary. Queues and topics made by name, as every Medium
     * is, are never temporary.
     *
     * @return false.
     */
    public boolean isTemporary()
    {
        // The method is not final, so a subclass may override it.
        return false;
    }
}
