package com.talbetia.customizations;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatePlugin;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.knime.core.node.NodeLogger;
import org.knime.product.customizations.ICustomizationService;
import org.knime.product.p2.RepositoryUpdater;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Basic dynamic plugin customization service. Tries to retrieve as many parameters from the preference store as possible and acts accordingly.
 */
public class CustomizationService implements ICustomizationService {
	
	/** NodeLogger. */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(CustomizationService.class);
	/** Customization values by key. */
	private final Map<String, String> m_customizationValues = new HashMap<String, String>();
	
	/**
	 * Default constructor. Performs customization initialization. Any exception is logged and leaves the
	 * customization values empty.
	 */
	public CustomizationService() {
		// Order matters: retrieveCustomizationInformation fills m_customizationValues, and every
		// customize* step reads its input only from that map.
		try {
			retrieveCustomizationInformation();
			customizeUpdateSite();
			customizeTitle();
			customizeAutomaticUpdate();
		} catch (Exception ex) {
			LOGGER.coding("Customization Service failed to initialize: " + ex.getMessage(), ex);
			// Anything already applied before the exception stays in effect, such as disabled
			// repositories or an added update site. Only the reported map is emptied, so
			// getCustomizationInfo then returns no entries.
			m_customizationValues.clear();
		}
	}
	
	/**
	 * Returns a (read-only) map of the read out customization values.
	 * @return the customization map of this customization service.
	 */
	public Map<String, String> getCustomizationInfo() {
		// This is a read-only view of the live map, not a copy, so later changes to the map show
		// through it.
		return Collections.unmodifiableMap(m_customizationValues);
	}
	
	/**
	 * Retrieves customization parameters from the instance scope.
	 * <p>
	 * <b>Note:</b> The keys must be in sync with the KNIME branding bundle(s)!
	 */
	private void retrieveCustomizationInformation() {
		final ScopedPreferenceStore pStore =
	            new ScopedPreferenceStore(InstanceScope.INSTANCE, 
	            		FrameworkUtil.getBundle(CustomizationService.class).getSymbolicName());
		
		//company name:
		m_customizationValues.put("companyName", pStore.getString("companyName"));

		//"where to go from here" link:
	    final String wtgfhLink = pStore.getString("welcomePage.whereToGoFromHereLink");
	    final String wtgfhText = pStore.getString("welcomePage.whereToGoFromHereText");
	    // Link and text are stored together or not at all. The link must also parse as a URL.
	    if (!StringUtils.isEmpty(wtgfhLink) && !StringUtils.isEmpty(wtgfhText)) {
	    	try {
	    		// The URL is built only to check its syntax, and the result is discarded.
	    		new URL(wtgfhLink);
	    		m_customizationValues.put("WhereToGoFromHereLink",wtgfhLink);
	    		m_customizationValues.put("WhereToGoFromHereText",wtgfhText);
	    	} catch (MalformedURLException e) {
	    		LOGGER.coding("\"Where To Go From Here\"-link malformed: " + wtgfhLink);
	    	}
	    }
	    
	    //logo:
	    final String logoPath = pStore.getString("welcomePage.logo");
	    if (!StringUtils.isEmpty(logoPath)) {
	    	File logo = new File(logoPath);
	    	// The logo is stored as an absolute path, so a relative setting is resolved against
	    	// the working directory. The intro text below is stored exactly as configured.
	    	if (logo.exists())
	    		m_customizationValues.put("Logo", logo.getAbsolutePath());
	    	else
	    		LOGGER.coding("Logo path set but non-existent: " + logo.getAbsolutePath());
	    }
	    
	    //intro text:
	    final String introTextPath = pStore.getString("welcomePage.introText");
	    if (!StringUtils.isEmpty(introTextPath)) {
	    	File introText = new File(introTextPath);
	    	if (introText.exists())
	    		m_customizationValues.put("IntroText", introTextPath);
	    	else
	    		LOGGER.coding("Intro text path set but non-existent: " + introText.getAbsolutePath());
	    }
	    
	    //custom tips & tricks:
	    final String customTips = pStore.getString("welcomePage.customTips");
	    if (!StringUtils.isEmpty(customTips)) {
	    	try {
	    		new URL(customTips);
	    		m_customizationValues.put("CustomTips", customTips);
			} catch (MalformedURLException e) {
				LOGGER.coding("Custom Tips&Tricks-URL malformed: " + customTips);
			}
	    }
	    
	    //update site:
	    final String updateSiteURI = pStore.getString("updateSite.uri");
	    final String updateSiteName = pStore.getString("updateSite.name");
	    // The single site is only used when both URI and name are set.
	    if (!StringUtils.isEmpty(updateSiteURI) && !StringUtils.isEmpty(updateSiteName)) {
	    	m_customizationValues.put("UpdateSite_URI", updateSiteURI);
	    	m_customizationValues.put("UpdateSite_Name", updateSiteName);
	    }
	    
	    //update sites (plural):
	    final String updateSiteURIs = pStore.getString("updateSite.uris");
	    final String updateSiteNames = pStore.getString("updateSite.names");
	    // Unlike the single site, names are not required here. Whether the names match the URIs is
	    // only checked in customizeUpdateSite.
	    if (!StringUtils.isEmpty(updateSiteURIs)) {
	    	m_customizationValues.put("UpdateSite_URIs", updateSiteURIs);
	    	m_customizationValues.put("UpdateSite_Names", updateSiteNames);
	    }
	    
	    //disable default update sites (note: not mutually exclusive with adding custom update sites):
	    final boolean removeDefaultRepositories = pStore.getBoolean("updateSite.default.disable");
	    
	    //disable default update sites forcefully:
	    final boolean forceRemoveDefaultRepositories = pStore.getBoolean("updateSite.default.forceDisable");
	    
	    //set the customization:
	    m_customizationValues.put("DisableUpdateSites", String.valueOf(removeDefaultRepositories));
	    // Both flags are always stored as "true" or "false". An unset key reads as false.
	    m_customizationValues.put("ForceDisableUpdateSites", String.valueOf(forceRemoveDefaultRepositories));
	    
	    //append a string to the window title:
	    final String windowTitle = pStore.getString("windowTitle.appendix");
	    if (!StringUtils.isEmpty(windowTitle)) {
	    	m_customizationValues.put("WindowTitle",windowTitle);
	    }
	    
	    //help contact entry:
	    final String helpContactAddress = pStore.getString("helpContact.address");
	    final String helpContactButtonText = pStore.getString("helpContact.buttonText");
	    if (!StringUtils.isEmpty(helpContactAddress) && !StringUtils.isEmpty(helpContactButtonText)) {
	    	// set customization.
	 	    m_customizationValues.put("helpContact", helpContactAddress);
	    	m_customizationValues.put("helpButton", helpContactButtonText);	    	
	    }
	    
	    //documentation button:
	    final String documentationButtonText = pStore.getString("documentation.buttonText");
	    if (! StringUtils.isEmpty(documentationButtonText)) {
	    	m_customizationValues.put("documentationButton", documentationButtonText);
	    }
	    
	    //documentation address:
	    final String documentationAddress = pStore.getString("documentation.address");
	    if (! StringUtils.isEmpty(documentationAddress)) {
	    	m_customizationValues.put("documentationAddress", documentationAddress);
	    }
	    
	    // disable auto-update
	    final boolean deactivateAutomaticUpdates = pStore.getBoolean("automaticUpdate.disable");
	    m_customizationValues.put("DisableAutomaticUpdate", String.valueOf(deactivateAutomaticUpdates));
	}

    
	/**
	 * Update site customization procedure. Takes the contributed update site(s), if any, and adds them
	 * to the list of visible update sites in the installation dialog. Also spots the possibility that
	 * the default update site shall be disabled.
	 */
	private void customizeUpdateSite() {
	  	final String singleUpdateSite = m_customizationValues.get("UpdateSite_URI");
	  	final String multipleUpdateSites = m_customizationValues.get("UpdateSite_URIs");
	  	final boolean disableUpdateSites = Boolean.valueOf(m_customizationValues.get("DisableUpdateSites"));
	  	final boolean forceDisableUpdateSites = Boolean.valueOf(m_customizationValues.get("ForceDisableUpdateSites"));

	    final ProvisioningUI defaultUI = ProvisioningUI.getDefaultUI();
	    final RepositoryTracker repositoryTracker = defaultUI.getRepositoryTracker();
	    final ProvisioningSession session = defaultUI.getSession();
	    
	    // disable the default update sites via the metadata repository manager:
	    if ((disableUpdateSites && !RepositoryUpdater.INSTANCE.getAddedDefaultRepositories().isEmpty()) || (forceDisableUpdateSites)) {
	    	BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
	    	ServiceReference<IProvisioningAgent> ref = context.getServiceReference(IProvisioningAgent.class);
	    	if (ref != null) {
	    		IProvisioningAgent agent = context.getService(ref);
	    		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
	    		if (metadataManager != null) {
	    			Set<URI> repositories = forceDisableUpdateSites ? 
	    					RepositoryUpdater.INSTANCE.getDefaultRepositories() : RepositoryUpdater.INSTANCE.getAddedDefaultRepositories();
	        		for (final URI uri : repositories) {
						metadataManager.setEnabled(uri, false);
					}
	    		} else {
	    			LOGGER.info("Couldn't deactivate default update sites.");
	    		}
	    	} else {
	    		LOGGER.info("Couldn't deactivate default update sites.");
	    	}
	    }
	    
	    // A bad single URI is only logged. The plural list is still processed.
	    if (!StringUtils.isEmpty(singleUpdateSite)) {
		    try {
		    	addUpdateSite(session, repositoryTracker, new URI(singleUpdateSite), m_customizationValues.get("UpdateSite_Name"));
		    } catch (URISyntaxException e) {
		    	LOGGER.warn("Provided Update Site is not a valid URI: " + m_customizationValues.get("UpdateSite_URI"));
		    }
	    }
	    
	    if (!StringUtils.isEmpty(multipleUpdateSites)) {
		   	// StringUtils.split drops empty tokens and does not trim, so "a,,b" gives two sites
		   	// and " b" keeps its leading space. That space makes new URI fail, and the failure is
		   	// logged.
		   	String[] sites = StringUtils.split(multipleUpdateSites, ",");
		   	String[] names = StringUtils.split(m_customizationValues.get("UpdateSite_Names"), ",");
		   	// URIs and names are paired by index. If the counts differ, nothing is added: "u1,u2"
		   	// with "n1" adds no site. An empty names value splits to a zero-length array, so it
		   	// also counts as a mismatch.
		   	if (names == null || sites.length != names.length) {
		   		LOGGER.warn("Update site customization not possible: provided number of URIs ('UpdateSite_URIs') not equal to " +
		   				"number of names ('UpdateSite_Names').");
		   	} else {
		   		for (int i = 0; i < sites.length; i++) {
				    try {
				    	addUpdateSite(session, repositoryTracker, new URI(sites[i]), names[i]);
				    } catch (URISyntaxException e) {
				    	LOGGER.warn("Provided Update Site is not a valid URI: " + sites[i]);
				    }		   			
		   		}
		   	}
	    }
	}
	
	/**
	 * Helper method to add the update site to the repository tracker.
	 * 
	 * @param session the current provisioning session
	 * @param repositoryTracker the repository tracker
	 * @param updateSite the update site URI
	 * @param name the update site name
	 */
	private static void addUpdateSite(final ProvisioningSession session, final RepositoryTracker repositoryTracker, final URI updateSite, final String name) {
		boolean added = false;
	    for (final URI uri : repositoryTracker.getKnownRepositories(session)) {
	    	if (uri.equals(updateSite)) {
	    		added = true;
	    		break;
	    	}
	    }
	    if (!added) {
	    	repositoryTracker.addRepository(updateSite, name, session);
	    }		
	}
	
	/** 
	 * De-activate the automatic update.
 	 */
	private void customizeAutomaticUpdate() {
		final boolean disableAutomaticUpdate = Boolean.valueOf(m_customizationValues.get("DisableAutomaticUpdate"));
		if (disableAutomaticUpdate) {
			// The value is saved, so automatic update stays off in later sessions. A false flag
			// never turns it back on.
			AutomaticUpdatePlugin.getDefault().getPreferenceStore().setValue("enabled", false);
			AutomaticUpdatePlugin.getDefault().savePreferences();
		}
	}

	/**
	 * Customizes the application title.
	 */
	private void customizeTitle() {
		if (StringUtils.isEmpty(m_customizationValues.get("WindowTitle")))
			return;
		
		// The title change is queued for the UI thread instead of running inside the constructor.
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				// The appendix is joined with one space, for example "Title" and "Test" give
				// "Title Test". Each run appends again.
				shell.setText(shell.getText() + " " +  m_customizationValues.get("WindowTitle"));
			}
		});
	}
}
