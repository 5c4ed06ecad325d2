package oracle.cloud.messaging.client;

import oracle.cloud.messaging.common.Credentials;

/**
 * A user name and password for the messaging service.
 */
public class MessagingServiceCredentials implements Credentials
{
    private String username = null;
    private String password = null;

    /**
     * Constructor.
     *
     * @param username User name.
     * @param password Password.
     */
    public MessagingServiceCredentials(String username, String password)
    {
        // Neither value is checked, so nulls are accepted.
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * The setters change this instance in place, so every holder of the same object sees the
     * change.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
