package com.talbetia.customizations;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.product.p2.RepositoryUpdater;
import org.knime.product.rcp.KNIMEApplication;

/** Runs the plug-in through the host's start. */
class CustomizationServiceTest {

	/** Customization file and the host's preferences. */
	@TempDir
	Path m_folder;
	/** The host's update sites. */
	private final IMetadataRepositoryManager m_manager = new IMetadataRepositoryManager();
	/** The main window's title. */
	private String m_title;

	/** @param agent whether the agent is a service @param settings key=value, none for the example @return the map */
	private Map<String, String> start(final boolean agent, final String... settings) throws Exception {
		// Without settings the example file in the working folder is read; each setting gets the
		// plug-in's qualifier, as the store keys values as qualifier/key.
		final Path file = settings.length == 0 ? Path.of("plugin_customization.ini") : Files.write(m_folder.resolve("c.ini"),
				Stream.of(settings).map(s -> "com.talbetia.customizations/" + s).toList());
		try (KNIMEApplication host = new KNIMEApplication(file, m_folder, m_manager, agent)) {
			// Read before close, which disposes the window.
			m_title = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText();
			return host.getService().getCustomizationInfo();
		}
	}

	/** Settings, window title and automatic update, on the README's example. */
	@Test
	void customizesHost() throws Exception {
		final Map<String, String> info = start(true);
		assertTrue(info.entrySet().containsAll(Map.of("companyName", "ACME", "WhereToGoFromHereLink", "https://acme.example",
				"WhereToGoFromHereText", "Start", "IntroText", "README.md", "CustomTips", "https://acme.example/tips",
				"helpContact", "mailto:help@acme.example", "helpButton", "Ask", "documentationButton", "Docs",
				"documentationAddress", "https://acme.example/docs").entrySet()), info.toString());
		assertEquals("KNIME Analytics Platform [ACME]", m_title);
		assertTrue(Files.readString(m_folder.resolve("org.eclipse.equinox.p2.ui.sdk.scheduler.prefs")).contains("enabled=false"));
	}

	/** Malformed URLs and missing files are left out, unset keys do nothing, a failing step leaves no map. */
	@Test
	void leavesOutBadSettings() throws Exception {
		// A logo naming an existing file is kept; the other welcome page settings are dropped.
		assertEquals(Set.of("companyName", "Logo", "DisableUpdateSites", "ForceDisableUpdateSites", "DisableAutomaticUpdate"),
				start(true, "welcomePage.logo=pom.xml", "welcomePage.introText=none", "welcomePage.whereToGoFromHereLink=go",
						"welcomePage.whereToGoFromHereText=Go", "welcomePage.customTips=tips").keySet());
		assertEquals("KNIME Analytics Platform", m_title);
		// Only c.ini is here: no scheduler preferences were written.
		assertEquals(1, Files.list(m_folder).count());
		assertFalse(start(true, "welcomePage.logo=none").containsKey("Logo"));
		// A folder in place of the preference file makes saving fail.
		Files.createDirectory(m_folder.resolve("org.eclipse.equinox.p2.ui.sdk.scheduler.prefs"));
		assertTrue(start(true, "companyName=ACME", "automaticUpdate.disable=true").isEmpty());
	}

	/** Update sites: a known site is kept, an invalid URI skipped; names and URIs must match in number. */
	@Test
	void addsUpdateSites() throws Exception {
		m_manager.addRepository(URI.create("https://known.example"), "Known");
		start(true, "updateSite.uri=https://a.example", "updateSite.name=A",
				"updateSite.uris=https://b.example,https://bad example,https://known.example", "updateSite.names=B,Bad,New");
		// The host adds two KNIME defaults; the space makes one URI invalid, and the known site
		// keeps its name.
		assertEquals(List.of("A", "B", "KNIME", "KNIME", "Known"), m_manager.getKnownRepositories().values().stream().sorted().toList());
		// The manager keeps its sites across starts; two URIs with one name add nothing.
		start(true, "updateSite.uris=https://c.example,https://d.example", "updateSite.names=C");
		assertEquals(5, m_manager.getKnownRepositories().size());
	}

	/** Default update sites: those added on this start, all when forced, none without the agent service. */
	@Test
	void disablesDefaultUpdateSites() throws Exception {
		final List<URI> defaults = List.copyOf(RepositoryUpdater.INSTANCE.getDefaultRepositories());
		// Known before the start, this default is not added, so disabling leaves it enabled.
		m_manager.addRepository(defaults.get(0), "Known");
		start(true, "updateSite.default.disable=true");
		assertTrue(m_manager.isEnabled(defaults.get(0)));
		assertFalse(m_manager.isEnabled(defaults.get(1)));
		// Without the agent service forcing leaves the default enabled, while the title still
		// changes.
		start(false, "updateSite.default.forceDisable=true", "windowTitle.appendix=X");
		assertTrue(m_manager.isEnabled(defaults.get(0)));
		assertEquals("KNIME Analytics Platform X", m_title);
		// Forcing disables even a default known before.
		start(true, "updateSite.default.forceDisable=true");
		assertFalse(m_manager.isEnabled(defaults.get(0)));
	}
}
