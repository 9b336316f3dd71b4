package org.knime.product.customizations;

import java.util.Map;

/** Stands in for the host's (KNIME's) customization service type. */
public interface ICustomizationService {

	/** @return the customization values by key */
	Map<String, String> getCustomizationInfo();
}
