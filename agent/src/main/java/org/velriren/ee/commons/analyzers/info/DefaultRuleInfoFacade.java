/*
 * Queues rule info per application and vulnerability type, then report posts each group to the
 * console as a JSON array and drains the queue. subscribe, report and unsubscribe share one map
 * and synchronize on it, so info queued from any thread goes out with the next report call.
 * Unsubscribing an application discards its queued info.
 */
package org.velriren.ee.commons.analyzers.info;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import lib.com.codahale.metrics.json.MetricsModule;
import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.Assertions;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.services.RuleInfoFacade;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class DefaultRuleInfoFacade implements RuleInfoFacade {

	private static final Logger logger = LoggerFactory.getLogger(RuleInfoFacade.class.getSimpleName());

	private final String baseUrl;
	private final ObjectMapper mapper;
	/**
	 * Application name, then vulnerability type, then info keyed by itself; putting an object
	 * equal to a queued one replaces the stored value, so only the latest of equal objects is
	 * sent.
	 */
	private final Map<String, Map<VulnerabilityType, Map<Object, Object>>> subscriptions = new HashMap<>();

	public DefaultRuleInfoFacade(String hdivConsoleUrl) {
		// The metrics module writes rates per second and durations in milliseconds, without
		// samples.
		this(hdivConsoleUrl, new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
	}

	protected DefaultRuleInfoFacade(String hdivConsoleUrl, MetricsModule metricsModule) {
		Assertions.notNull((Object) hdivConsoleUrl);
		Assertions.notNull(metricsModule);
		mapper = new ObjectMapper();
		mapper.registerModule(metricsModule);
		baseUrl = buildBaseUrl(hdivConsoleUrl);
	}
	
	@Override
	public void report() {
		synchronized (subscriptions) {
			Iterator<Entry<String, Map<VulnerabilityType, Map<Object, Object>>>> it = subscriptions.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Map<VulnerabilityType, Map<Object, Object>>> e = it.next();
				for (Entry<VulnerabilityType, Map<Object, Object>> data : e.getValue().entrySet()) {
					// Sends run while the lock is held, so subscribe and unsubscribe wait until
					// every request of this report finishes.
					sendInfo(it, e.getKey(), data.getKey(), data.getValue().values());
				}
				// The application's entry is removed after its sends whether or not they
				// succeeded, since sendInfo only logs failures.
				it.remove();
			}
		}
	}

	protected void sendInfo(Iterator<Entry<String, Map<VulnerabilityType, Map<Object, Object>>>> it, String app, VulnerabilityType type, Collection<?> collection) {
		try {
			// The target is baseUrl, then the application name, '/', and the type's string form,
			// for example ".../api/vulnerability-config/shop/CSRF" when that form is the enum
			// name.
			ConsoleConnectionManager.processRequest(ConsoleConnectionManager.ClientType.NO_CACHE, baseUrl + app + "/" + type, HttpMethod.POST, mapper.writeValueAsString(collection));
		} catch (JsonProcessingException se) {
			logger.error("Error generating rule info on Json", se);
		} catch (IOException e) {
			logger.error("Error sending rule info to console", e);
		}
	}

	protected String buildBaseUrl(String hdivConsoleUrl) {
		return hdivConsoleUrl + "/api/vulnerability-config/";
	}

	@Override
	public <T> void subscribe(String app, VulnerabilityType type, T info) {
		synchronized (subscriptions) {
			Map<VulnerabilityType, Map<Object, Object>> vulnType = subscriptions.get(app);
			if (vulnType == null) {
				vulnType = new HashMap<>();
				subscriptions.put(app, vulnType);
			}
			Map<Object, Object> infoSet = vulnType.get(type);
			if (infoSet == null) {
				infoSet = new HashMap<>();
				vulnType.put(type, infoSet);
			}
			infoSet.put(info, info);
		}
	}

	@Override
	@Deprecated
	public void unsubscribe(String app) {
		// Applications.getApplication registers a new application if none has this name, so the
		// lookup itself can add one.
		unsubscribe(Applications.getApplication(app));
	}

	@Override
	public void unsubscribe(Application app) {
		String name = app.getName();
		logger.info("Unsubscribing application {} to rule info.", name);
		synchronized (subscriptions) {
			subscriptions.remove(name);
		}
	}

}
