package org.eclipse.equinox.p2.ui;

import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;

/** Stands in for the host's p2 provisioning UI: its session and repository tracker. */
public class ProvisioningUI {

	/** The host's session. */
	private static ProvisioningSession s_session;

	/** On the host's start. @param session its session */
	public static void setSession(final ProvisioningSession session) {
		s_session = session;
	}

	/** @return the default UI */
	public static ProvisioningUI getDefaultUI() {
		// New per call; p2 shares one UI.
		return new ProvisioningUI();
	}

	/** @return the repository tracker */
	public RepositoryTracker getRepositoryTracker() {
		return new RepositoryTracker();
	}

	/** @return the session */
	public ProvisioningSession getSession() {
		return s_session;
	}
}
