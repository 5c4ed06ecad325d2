package oracle.cloud.messaging.client.admin;

import java.util.Collection;
import java.util.List;

import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.DurableSubscription;
import oracle.cloud.messaging.client.admin.properties.BaseConnectionProperties;
import oracle.cloud.messaging.client.admin.properties.BaseDestinationConnectionProperties;
import oracle.cloud.messaging.client.admin.properties.QueueProperties;
import oracle.cloud.messaging.client.admin.properties.ServiceProperties;
import oracle.cloud.messaging.client.admin.properties.TopicProperties;
import oracle.cloud.messaging.common.DestinationExistsException;
import oracle.cloud.messaging.common.DestinationNotFoundException;

/**
 * Administration of a messaging service: its queues, topics and durable subscriptions.
 */
public interface MessagingServiceAdmin
{
    /**
     * Returns the durable subscription with the given client ID and subscription name.
     *
     * @param clientID client ID used by the subscriber to create the durable subscription
     * @param subscriptionName subscription name of the durable subscription
     *
     * @return the durable subscription
     *
     * @throws MessagingException if the durable subscription could not be queried
     */
    DurableSubscription getDurableSubscription(String clientID, String subscriptionName) throws MessagingException;

    /**
     * Returns all durable subscriptions.
     *
     * @return a list of durable subscriptions
     *
     * @throws MessagingException if the durable subscriptions could not be queried
     */
    List<DurableSubscription> getAllDurableSubscriptions() throws MessagingException;

    /**
     * Returns the durable subscriptions of the given client ID.
     *
     * @param clientID client ID used by the subscribers to create the durable subscriptions
     *
     * @return a list of durable subscriptions
     *
     * @throws MessagingException if the durable subscriptions could not be queried
     */
    List<DurableSubscription> getDurableSubscriptionsByClientID(String clientID) throws MessagingException;

    /**
     * Returns the durable subscriptions of the given topic.
     *
     * @param topicName name of the topic
     *
     * @return a list of durable subscriptions
     *
     * @throws MessagingException if the durable subscriptions could not be queried
     */
    List<DurableSubscription> getDurableSubscriptionsByTopic(String topicName) throws MessagingException;

    /**
     * Returns the representation of the service.
     *
     * @return the service properties
     *
     * @throws MessagingException if the service could not be queried
     */
    ServiceProperties getServiceProperties() throws MessagingException;

    /**
     * Creates a queue.
     *
     * @param name queue name
     *
     * @throws MessagingException if the queue could not be created
     * @throws DestinationExistsException if a queue with the same name already exists
     */
    void createQueue(String name) throws MessagingException, DestinationExistsException;

    /**
     * Deletes a queue.
     *
     * @param name queue name
     *
     * @throws MessagingException if the queue could not be deleted
     * @throws DestinationNotFoundException if the queue does not exist
     */
    void deleteQueue(String name) throws MessagingException, DestinationNotFoundException;

    /**
     * Returns the properties of a queue, without backlog statistics.
     *
     * @param name queue name
     *
     * @return the queue properties
     *
     * @throws MessagingException if the queue could not be queried; DestinationNotFoundException if
     *         it does not exist
     */
    QueueProperties getQueueProperties(String name) throws MessagingException;

    /**
     * Returns the properties of a queue.
     *
     * @param name queue name
     * @param returnBacklogStats whether backlog statistics are included
     *
     * @return the queue properties
     *
     * @throws MessagingException if the queue could not be queried; DestinationNotFoundException if
     *         it does not exist
     */
    QueueProperties getQueueProperties(String name, boolean returnBacklogStats) throws MessagingException;

    /**
     * Returns the properties of all queues whose names start with the given prefix.
     *
     * @param prefix name prefix; the empty string matches all queues
     *
     * @return the properties of the matching queues
     *
     * @throws MessagingException if the queues could not be listed
     */
    Collection<QueueProperties> listQueueProperties(String prefix) throws MessagingException;

    /**
     * Returns the connection properties of the service.
     *
     * @return the service connection properties
     *
     * @throws MessagingException if the connection properties could not be queried
     */
    BaseConnectionProperties getServiceConnectionProperties() throws MessagingException;

    /**
     * Returns the connection properties of a queue.
     *
     * @param queueName queue name
     *
     * @return the queue connection properties
     *
     * @throws MessagingException if the connection properties could not be queried;
     *         DestinationNotFoundException if the queue does not exist
     */
    BaseDestinationConnectionProperties getQueueConnectionProperties(String queueName) throws MessagingException;

    /**
     * Returns the connection properties of a topic.
     *
     * @param topicName topic name
     *
     * @return the topic connection properties
     *
     * @throws MessagingException if the connection properties could not be queried;
     *         DestinationNotFoundException if the topic does not exist
     */
    BaseDestinationConnectionProperties getTopicConnectionProperties(String topicName) throws MessagingException;

    /**
     * Creates a topic.
     *
     * @param name topic name
     *
     * @throws MessagingException if the topic could not be created
     * @throws DestinationExistsException if a topic with the same name already exists
     */
    void createTopic(String name) throws MessagingException, DestinationExistsException;

    /**
     * Deletes a topic.
     *
     * @param name topic name
     *
     * @throws MessagingException if the topic could not be deleted; DestinationNotFoundException if
     *         it does not exist
     */
    void deleteTopic(String name) throws MessagingException;

    /**
     * Returns the properties of a topic.
     *
     * @param name topic name
     *
     * @return the topic properties
     *
     * @throws MessagingException if the topic could not be queried; DestinationNotFoundException if
     *         it does not exist
     */
    TopicProperties getTopicProperties(String name) throws MessagingException;

    /**
     * Returns the properties of all topics whose names start with the given prefix.
     *
     * @param prefix name prefix; the empty string matches all topics
     *
     * @return the properties of the matching topics
     *
     * @throws MessagingException if the topics could not be listed
     */
    Collection<TopicProperties> listTopicProperties(String prefix) throws MessagingException;
}
