package org.eclipse.equinox.p2.repository.metadata;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for the host's p2 metadata repository manager: its update sites. */
public class IMetadataRepositoryManager {

	/** The service's name. */
	public static final String SERVICE_NAME = IMetadataRepositoryManager.class.getName();
	/** Names by known site. */
	private final Map<URI, String> m_names = new LinkedHashMap<>();
	/** Enabled states by site. */
	private final Map<URI, Boolean> m_enabled = new HashMap<>();

	/** @return the known sites with their names */
	public Map<URI, String> getKnownRepositories() {
		// p2's getKnownRepositories takes flags and returns a URI array, not names.
		return m_names;
	}

	/** @param location the site @param name its name */
	public void addRepository(final URI location, final String name) {
		m_names.put(location, name);
	}

	/** @param location the site @param enablement whether it is enabled */
	public void setEnabled(final URI location, final boolean enablement) {
		m_enabled.put(location, enablement);
	}

	/** @param location the site @return whether it is enabled */
	public boolean isEnabled(final URI location) {
		return m_enabled.getOrDefault(location, true);
	}
}
