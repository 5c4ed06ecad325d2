/*
 * Contract for a mutable username and password pair; storage is left to implementers.
 */
package oracle.cloud.messaging.common;

public interface Credentials
{
	String getUsername();

	String getPassword();

	void setUsername(String username);

	void setPassword(String password);
}
