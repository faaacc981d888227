/*
 * Combines class-filter settings with the registered sensitive-data service, whose serialized
 * configuration is carried in the sensitiveConfig property. Loading pushes that text into the
 * service and first creates and registers a service if none exists. Reading refreshes the text
 * from the service before flattening.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.management.SensitiveDataServiceImpl;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

public class SensitiveDataSettings extends InstrumentationClassFilter {

	private static final List<Field> FIELDS = new ArrayList<>(COMMON_FIELDS);

	static {
		FIELDS.addAll(getInstanceFields(InstrumentationClassFilter.class));
		FIELDS.addAll(getInstanceFields(SensitiveDataSettings.class));
	}

	private String sensitiveConfig = "";

	@Override
	public void setProperties(Map<String, String> props) {
		loadProperties(props, FIELDS);
		// When detection is disabled the text is stored, but no service is created or updated.
		if (isEnabled()) {
			if (getSensitiveDataService() == null) {
				ServiceRegistryFactory.get().registerService(SensitiveDataService.class, new SensitiveDataServiceImpl());
			}
			getSensitiveDataService().loadConfiguration(sensitiveConfig);
		}
	}

	@Override
	public Map<String, String> getProperties() {
		if (getSensitiveDataService() != null) {
			sensitiveConfig = getSensitiveDataService().toJson();
		}
		return flattenProperties(FIELDS);
	}

	private SensitiveDataServiceImpl getSensitiveDataService(){
		// The registered service must be a SensitiveDataServiceImpl, or the cast fails.
		return (SensitiveDataServiceImpl) ServiceRegistryFactory.get(SensitiveDataService.class);
	}
}
