package org.knime.product.p2;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/** Stands in for the host's (KNIME's) keeper of its default update sites. */
public enum RepositoryUpdater {
	/** The host's one instance. */
	INSTANCE;

	/** The default update sites. */
	private final Set<URI> m_defaults = Set.of(URI.create("https://update.knime.com/analytics-platform/5.4"),
			URI.create("https://update.knime.com/community-contributions/trusted/5.4"));
	/** The default sites added on this start. */
	private final Set<URI> m_added = new HashSet<>();

	/** @return the default update sites */
	public Set<URI> getDefaultRepositories() {
		return m_defaults;
	}

	/** @return the default sites added on this start */
	public Set<URI> getAddedDefaultRepositories() {
		return m_added;
	}

	/** On the host's start: adds the default sites unknown to the manager. @param manager the manager */
	public void addDefaultRepositories(final IMetadataRepositoryManager manager) {
		m_added.clear();
		m_added.addAll(m_defaults);
		m_added.removeAll(manager.getKnownRepositories().keySet());
		m_added.forEach(uri -> manager.addRepository(uri, "KNIME"));
	}
}
