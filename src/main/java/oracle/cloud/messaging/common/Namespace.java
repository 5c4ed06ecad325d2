/*
 * Contract for a namespace's four string parts and their combined string. BaseNamespace compares
 * namespaces by that asString value.
 */
package oracle.cloud.messaging.common;

public interface Namespace
{
	void setServiceName(String serviceName);

	String getServiceName();

	void setIdentityDomainName(String identityDomainName);

	String getIdentityDomainName();

	void setServiceType(String serviceType);

	String getServiceType();

	void setDataCenter(String dataCenter);

	String getDataCenter();

	String asString();
}
