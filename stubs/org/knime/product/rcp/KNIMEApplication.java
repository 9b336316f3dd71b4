package org.knime.product.rcp;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatePlugin;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.knime.product.customizations.ICustomizationService;
import org.knime.product.p2.RepositoryUpdater;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.talbetia.customizations.CustomizationService;

/** Stands in for the host program, KNIME Analytics Platform: its start, reduced to what runs the plug-in. */
public final class KNIMEApplication implements AutoCloseable {

	/** The OSGi framework. */
	private final Framework m_framework;
	/** The plug-in's service. */
	private final ICustomizationService m_service;

	/** @param customization the customization file @param preferences the preference folder @param manager the
	 * update sites @param registerAgent whether the agent is an OSGi service */
	public KNIMEApplication(final Path customization, final Path preferences, final IMetadataRepositoryManager manager,
			final boolean registerAgent) throws Exception {
		// Unlike KNIME's IApplication, which the platform starts through
		// start(IApplicationContext), this host runs on construction and stops on close.
		ScopedPreferenceStore.load(customization, preferences);
		final IProvisioningAgent agent = name -> IMetadataRepositoryManager.SERVICE_NAME.equals(name) ? manager : null;
		ProvisioningUI.setSession(new ProvisioningSession(agent));
		RepositoryUpdater.INSTANCE.addDefaultRepositories(manager);
		PlatformUI.open("KNIME Analytics Platform");
		final URL plugin = CustomizationService.class.getProtectionDomain().getCodeSource().getLocation();
		final Manifest manifest = new Manifest(new URL(plugin, "META-INF/MANIFEST.MF").openStream());
		m_framework = new EquinoxFactory().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString(),
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, manifest.getMainAttributes().getValue(Constants.IMPORT_PACKAGE)));
		m_framework.start();
		final BundleContext context = m_framework.getBundleContext();
		if (registerAgent) {
			context.registerService(IProvisioningAgent.class, agent, null);
		}
		for (final String c : List.of("org.osgi.util.function.Function", "org.osgi.util.promise.Promise",
				"org.osgi.service.component.ComponentConstants", "org.apache.felix.scr.info.ScrInfo")) {
			context.installBundle("reference:" + Class.forName(c).getProtectionDomain().getCodeSource().getLocation()).start();
		}
		context.installBundle("reference:" + plugin).start();
		m_service = context.getService(context.getServiceReference(ICustomizationService.class));
		while (Display.getDefault().readAndDispatch()) {
			// runs the window's queued changes
		}
	}

	/** @return the plug-in's customization service */
	public ICustomizationService getService() {
		return m_service;
	}

	/** Closes the main window and stops the framework. */
	@Override
	public void close() throws Exception {
		PlatformUI.getWorkbench().getShell().dispose();
		m_framework.stop();
		m_framework.waitForStop(0);
	}

	/** Starts the host on a customization file and prints what the plug-in did. @param args the file */
	public static void main(final String[] args) throws Exception {
		final IMetadataRepositoryManager manager = new IMetadataRepositoryManager();
		try (KNIMEApplication host = new KNIMEApplication(Path.of(args[0]), Files.createTempDirectory("prefs"), manager, true)) {
			host.getService().getCustomizationInfo().forEach((k, v) -> System.out.println(k + " = " + v));
			System.out.println("Window title: " + PlatformUI.getWorkbench().getShell().getText());
			manager.getKnownRepositories().forEach((uri, name) -> System.out.println(
					"Update site: " + uri + " " + name + ", enabled=" + manager.isEnabled(uri)));
			System.out.println("Automatic update: enabled="
					+ AutomaticUpdatePlugin.getDefault().getPreferenceStore().getString("enabled"));
		}
	}
}
