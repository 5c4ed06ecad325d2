package oracle.cloud.messaging.client;

/**
 * The kind of a medium: point-to-point or publish-subscribe.
 */
public enum MediumType
{
    /** A point-to-point queue. */
    QUEUE,

    /** A publish-subscribe topic. */
    TOPIC
}
