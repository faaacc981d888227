/*
 * Holds the current ExecutionStrategy and replaces it whenever configuration is applied through
 * setProperties, offering itself as its single Configurable. shouldExecute requires a license
 * check to pass before it consults the strategy. track and beginTracking temporarily wrap the
 * current strategy so each check records the caller's stack, and close puts the wrapped strategy
 * back.
 */
package org.velriren.ee.commons.agent.strategy;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.agent.services.ConfigurableService;
import org.velriren.ee.commons.agent.services.FilterExecutionStrategyService;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class StrategySelector implements ConfigurableService, FilterExecutionStrategyService, Configurable {

	/**
	 * Until setProperties first runs, every URI passes the strategy; the license check in
	 * shouldExecute still applies.
	 */
	ExecutionStrategy strategy = new FullExecutionStrategy();

	/**
	 *
	 * @param properties configuration properties to check vulnerability types
	 * @return strategy based on the working-mode/configuration
	 */
	private ExecutionStrategy selectStrategy(Map<String, String> properties) {
		// Toolbar use, automatic toolbar refresh, or a working mode that does not filter requests
		// all force analysis of every request.
		if (ConfigProperty.TOOLBAR_ENABLED.isEnabled() || ConfigProperty.TOOLBAR_REFRESH_AUTO.isEnabled()
				|| !WorkingMode.valueOf().filterRequests()) {
			return new FullExecutionStrategy();
		}

		// filter everything if any type is blocking, otherwise reduce number of HttpRequests filtered
		for (VulnerabilityType type: VulnerabilityType.valid()) {
			// The key is the type's string form plus ".blocking", e.g. "XSS.blocking=true" if such
			// a type exists. Boolean.parseBoolean accepts only "true" in any case, so one blocking
			// type disables sampling.
			if (properties.containsKey(type + ".blocking") && Boolean.parseBoolean(properties.get(type + ".blocking"))) {
				return new FullExecutionStrategy();
			}
		}

		// A fresh instance on every call, so the sampling counter restarts and the throughput rate
		// is re-read.
		return new ProductionExecutionStrategy();
	}

	@Override
	public void setProperties(Map<String, String> properties) {
		strategy = selectStrategy(properties);
	}

	@Override
	public Map<String, String> getProperties() {
		return Collections.emptyMap();
	}

	@Override
	public List<Configurable> getConfigurables() {
		return Collections.<Configurable>singletonList(this);
	}

	public boolean shouldExecute(String uri) {
		// Short-circuits: when the license check fails, the strategy is not consulted and the
		// sampling counter does not advance.
		return MainConfig.fastLicenseCheck() && strategy.shouldExecute(uri);
	}

	public TrackingExecution beginTracking() {
		final ExecutionStrategy previous = strategy;
		// The anonymous close writes the outer field back to the strategy current at this call.
		// Nested tracking therefore restores correctly only when closed in reverse order of
		// beginning.
		strategy = new TrackingExecution(strategy) {
			@Override
			public void close() {
				strategy = previous;
			}
		};
		return (TrackingExecution) strategy;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FilterExecutionStrategyServiceImpl [");
		if (strategy != null) {
			builder.append("strategy=");
			builder.append(strategy);
		}
		builder.append("]");
		return builder.toString();
	}

	@Override
	public FilterExecutionStrategyService.FilterExecution track() {
		return beginTracking();
	}
}
