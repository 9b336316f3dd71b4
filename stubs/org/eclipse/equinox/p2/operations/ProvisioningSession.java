package org.eclipse.equinox.p2.operations;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/** Stands in for the host's p2 provisioning session: holds its agent. */
public class ProvisioningSession {

	/** The agent. */
	private final IProvisioningAgent m_agent;

	/** @param agent the agent */
	public ProvisioningSession(final IProvisioningAgent agent) {
		m_agent = agent;
	}

	/** @return the agent */
	public IProvisioningAgent getProvisioningAgent() {
		return m_agent;
	}
}
