package org.eclipse.equinox.p2.core;

/** Stands in for the host's p2 provisioning agent, an OSGi service. */
public interface IProvisioningAgent {

	/** @param serviceName a service's name @return the service, or null */
	Object getService(String serviceName);
}
