package org.velriren.ee.commons;

import org.velriren.ee.commons.analyzers.info.DefaultRuleInfoFacade;
import org.velriren.ee.commons.app.ApplicationFacade;
import org.velriren.ee.commons.app.DefaultApplicationFacade;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.MetricsFacade;
import org.velriren.ee.commons.app.services.RuleInfoFacade;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.metrics.DefaultMetricsFacade;
import org.velriren.ee.commons.threat.DefaultSecurityThreatsFacade;
import org.velriren.ee.commons.threat.FilteredSecurityThreatsFacade;

/**
 * Creates the facades that report to the console and registers them in the service registry.
 */
public final class FacadeFactory {

	private FacadeFactory() {
	}

	/**
	 * In dev mode the threats facade drops a vulnerability repeated within five minutes.
	 */
	public static void initFacades(String consoleUrl, boolean devMode) {
		ServiceRegistry registry = ServiceRegistryFactory.get();
		registry.registerService(SecurityThreatsFacade.class, devMode ? new FilteredSecurityThreatsFacade(consoleUrl, devMode)
				: new DefaultSecurityThreatsFacade(consoleUrl, devMode));
		registry.registerService(MetricsFacade.class, new DefaultMetricsFacade(consoleUrl));
		registry.registerService(RuleInfoFacade.class, new DefaultRuleInfoFacade(consoleUrl));
		registry.registerService(ApplicationFacade.class, new DefaultApplicationFacade(consoleUrl));
	}
}
