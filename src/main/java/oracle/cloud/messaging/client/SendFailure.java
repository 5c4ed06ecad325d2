package oracle.cloud.messaging.client;

/**
 * Describes a send failure.
 */
public class SendFailure extends FailureCondition
{
    /**
     * No-arg constructor.
     */
    protected SendFailure()
    {
    }
}
