package oracle.cloud.messaging.client;

/**
 * A publish-subscribe medium.
 */
public class TopicMedium extends Medium
{
    /**
     * Protected constructor.
     *
     * @param name Name of the topic.
     */
    protected TopicMedium(String name)
    {
        // All state is held by Medium; this class only fixes the type.
        super(name);
    }

    /**
     * Returns the topic type.
     *
     * @return MediumType.TOPIC.
     */
    public MediumType getType()
    {
        return MediumType.TOPIC;
    }
}
