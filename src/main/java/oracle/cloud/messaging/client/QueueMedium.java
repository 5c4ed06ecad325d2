package oracle.cloud.messaging.client;

/**
 * A point-to-point medium.
 */
public class QueueMedium extends Medium
{
    /**
     * Protected constructor.
     *
     * @param name Name of the queue.
     */
    protected QueueMedium(String name)
    {
        // All state is held by Medium; this class only fixes the type.
        super(name);
    }

    /**
     * Returns the queue type.
     *
     * @return MediumType.QUEUE.
     */
    public MediumType getType()
    {
        // Fixed by the class, so a queue medium's type cannot change after construction.
        return MediumType.QUEUE;
    }
}
