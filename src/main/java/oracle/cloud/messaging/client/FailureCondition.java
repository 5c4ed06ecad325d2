package oracle.cloud.messaging.client;

/**
 * Base of the kinds of failure condition.
 */
public class FailureCondition
{
}
