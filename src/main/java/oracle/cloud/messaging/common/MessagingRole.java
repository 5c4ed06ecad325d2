/*
 * Fixed set of three roles, with no fields or behaviour of its own.
 */
package oracle.cloud.messaging.common;

public enum MessagingRole
{
	ADMIN,
	WORKER,
	MONITOR
}
