/*
 * Shared constants for user names, cluster name prefixes, service types, HTTP header and
 * content-type names, and a deletion marker. It also has two methods that return the message size
 * limits.
 */
package oracle.cloud.messaging.common;

public class Constants
{
	public final static String MESSAGING_ROOT_USER = "messaging_root";
	public final static String AUTH_TOKEN_USER = "authTokenUser";

	/**
	 * Has the same dotted service-domain.type.datacenter.suffix layout that BaseNamespace.asString
	 * builds, so matching it against a namespace string is an exact, case-sensitive text
	 * comparison.
	 */
	public final static String INTERNAL_NAMESPACE_AS_STRING =
		"messaging-oracle.internal.us1.oraclecloudapps.com";

	/**
	 * The prefix of each shared cluster name.
	 */
	public final static String SHARED_CLUSTER_PREFIX = "SharedCluster";

	/**
	 * The prefix of each system cluster name.
	 */
	public final static String SYSTEM_CLUSTER_PREFIX = "SystemCluster";

	/**
	 * The Messaging service type.
	 */
	public final static String MESSAGING_SERVICE_TYPE = "Messaging";

	/**
	 * The Internal service type.
	 */
	public final static String INTERNAL_SERVICE_TYPE = "Internal";

	public final static String FORM_URLENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public final static String JREST_USER_AGENT_PREFIX = "Oracle Messaging Cloud Service Client/";
	public final static String PUSH_LISTENER_USER_AGENT = "Oracle Messaging Cloud Service Message Push Listener";

	public final static String TENANT_NAME_HEADER_NAME = "X-ID-TENANT-NAME";
	public final static String AUTHORIZATION_HEADER_NAME = "Authorization";

	public final static String ACCEPT_LANG_HEADER_NAME = "Accept-Language";

	/**
	 * Marker that indicates the item is marked for deletion.
	 */
	public final static String MARKED_FOR_DELETION = "MARK_FOR_DELETION";

	public final static String VERSION_HEADER_NAME = "X-OC-MESSAGING-SERVER-VERSION";
	public final static String MESSAGING_CONTEXT_ID_HEADER_NAME = "X-OC-MESSAGING-CONTEXT-ID";

	/**
	 * 3 * 1024 gives a header limit of 3072. MessageTooLargeException.newHeadersTooLarge puts
	 * whatever limit it is given into its message and parameters.
	 */
	public static final long getMaxMessageHeadersSize()
	{
		return 3 * 1024;
	}

	/**
	 * 512 * 1024 gives a body limit of 524288.
	 */
	public static final long getMaxMessageBodySize()
	{
		return 512 * 1024;
	}
}
