package org.eclipse.equinox.internal.p2.ui.sdk.scheduler;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/** Stands in for the host's p2 automatic update scheduler: its preferences. */
public class AutomaticUpdatePlugin {

	/** @return the scheduler */
	public static AutomaticUpdatePlugin getDefault() {
		// New per call; p2 returns its one activator.
		return new AutomaticUpdatePlugin();
	}

	/** @return the scheduler's preference store */
	public ScopedPreferenceStore getPreferenceStore() {
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.equinox.p2.ui.sdk.scheduler");
	}

	/** Saves the scheduler's preferences. */
	public void savePreferences() {
		getPreferenceStore().save();
	}
}
