package org.eclipse.equinox.p2.operations;

import java.net.URI;
import java.util.Set;

import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/** Stands in for the host's p2 repository tracker: lists and adds sites through the session's manager. */
public class RepositoryTracker {

	/** @param session the session @return the sites its manager knows */
	public Set<URI> getKnownRepositories(final ProvisioningSession session) {
		return ((IMetadataRepositoryManager)session.getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME))
				.getKnownRepositories().keySet();
	}

	/** @param location the site @param nickname its name @param session the session */
	public void addRepository(final URI location, final String nickname, final ProvisioningSession session) {
		((IMetadataRepositoryManager)session.getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME))
				.addRepository(location, nickname);
	}
}
