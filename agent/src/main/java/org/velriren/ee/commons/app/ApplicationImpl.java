/*
 * Holds per-application state: name, class loader, paths, error page, info pipeline, flags and
 * rules. getRule builds rules lazily from the registered analyzer, and their policies live in that
 * analyzer's status per application rather than here. Equality and hashing use only the name, so
 * any Application with the same name counts as the same one.
 */
package org.velriren.ee.commons.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.analyzers.http.ToolbarHandler;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.pipeline.CompositeInfoPipeline;
import org.velriren.ee.commons.pipeline.CountingInfoPipeline;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class ApplicationImpl implements Application {

	String name;

	ClassLoader classLoader;

	private String webXml, resolvedPath;

	private String errorPage;

	/**
	 * Starts as the shared empty composite and subscribe always assigns a new composite, so
	 * getInfoPipeline never returns null.
	 */
	private InfoPipeline infoPipeline = NO_INFO_PIPELINE;

	private boolean stopped = false;

	private final Map<VulnerabilityType, Rule> libraryRules = new HashMap<VulnerabilityType, Rule>();

	/** This is a cache. */
	private final Map<VulnerabilityType, Rule> rules = new HashMap<VulnerabilityType, Rule>();

	private Artifact artifact;

	private String localConfig;

	private String contextPath;

	private boolean filtered = true;

	@Override
	public void subscribe(List<InfoPipeline> infoPipeline) {
		// The caller's list gets a counting pipeline appended before wrapping; if the list rejects
		// additions the exception is swallowed and the composite is built without it.
		try {
			infoPipeline.add(new CountingInfoPipeline());
		} catch (Exception e) {
		}
		this.infoPipeline = new CompositeInfoPipeline(infoPipeline);
	}

	@Override
	public InfoPipeline getInfoPipeline() {
		return infoPipeline;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public void setArtifact(Artifact artifact) {
		this.artifact = artifact;
	}

	@Override
	public Artifact getArtifact() {
		return artifact;
	}

	@Override
	public void setClassLoader(ClassLoader webappLoader) {
		this.classLoader = webappLoader;
	}

	@Override
	public boolean accepts(ClassLoader classLoader) {
		// A null loader is accepted by every application, so Applications.forLoader(null) returns
		// whichever registered application it meets first.
		if (classLoader == null) {
			return true;
		}
		ClassLoader loader = this.classLoader;
		// Matches when the given loader is this loader or one of its ancestors: with loader W
		// whose parent is S, accepts(S) is true but a child of W is false.
		while (loader != null) {
			if (loader.equals(classLoader)) {
				return true;
			}
			loader = loader.getParent();
		}
		// Any JBoss Modules loader is accepted by every application, compared by class name
		// without loading that class.
		if (classLoader.getClass().getName().equals("org.jboss.modules.ModuleClassLoader")) {
			return true;
		}
		return false;
	}

	@Override
	public void setWebXml(String path) {
		this.webXml = path;
	}

	@Override
	public String getWebXml() {
		return webXml;
	}

	@Override
	public void setResolvedPath(String path) {
		this.resolvedPath = path;
	}

	@Override
	public String getResolvedPath() {
		return resolvedPath;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	@Override
	public String getErrorPage() {
		return errorPage;
	}

	/**
	 * The field is not set here; getErrorPage shows the new value only after setErrorPageValue
	 * runs, which the errorPagesUpdater listener does.
	 */
	@Override
	public void setErrorPage(String errorPage) {
		// Stored in the ERROR_PAGES configuration property
		Applications.storeErrorPage(this, errorPage);
	}

	void setErrorPageValue(String errorPage) {
		this.errorPage = errorPage;
	}

	@Override
	public String getLocalConfig() {
		return localConfig;
	}

	@Override
	public void setLocalConfig(String localConfig) {
		this.localConfig = localConfig;
	}

	@Override
	public void setLibraryRule(VulnerabilityType type, Rule rule) {
		// Library rules are stored wrapped in ObsoleteRule and kept apart from the analyzer-backed
		// rules returned by getRule.
		libraryRules.put(type, new ObsoleteRule(rule));
	}

	@Override
	@Deprecated
	public void setRule(VulnerabilityType type, Rule rule) {
		setLibraryRule(type, rule);
	}

	@Override
	public Rule getLibraryRule(VulnerabilityType rule) {
		return libraryRules.get(rule);
	}

	@Override
	public Rule getRule(final VulnerabilityType rule) {
		// The cache holds an analyzer-backed rule or Rule.NO_RULE; once NO_RULE is cached for a
		// type, an analyzer registered later is not looked up again for this application.
		Rule appRule = rules.get(rule);
		if (appRule == null) {
			Analyzers analyzers = ServiceRegistryFactory.get(Analyzers.class);
			final Analyzer analyzer = analyzers != null ? analyzers.getAnalyzer(rule) : null;
			if (analyzer != null) {
				// Holds no state: every call goes to the analyzer's status keyed by this
				// application, so the cached rule always reflects policies set elsewhere for it.
				appRule = new AbstractRule() {

					@Override
					public void setDetectionPolicy(DetectionPolicy policy) {
						analyzer.getStatus().setAppDetectionPolicy(ApplicationImpl.this, policy);
					}

					@Override
					public DetectionPolicy getDetectionPolicy() {
						return analyzer.getStatus().getAppDetectionPolicy(ApplicationImpl.this);
					}

					@Override
					public void setProtectionPolicy(ProtectionPolicy policy) {
						analyzer.getStatus().setAppProtectionPolicy(ApplicationImpl.this, policy);
					}

					@Override
					public ProtectionPolicy getProtectionPolicy() {
						return analyzer.getStatus().getAppProtectionPolicy(ApplicationImpl.this);
					}
				};
				rules.put(rule, appRule);
			} else {
				// Always cache to avoid calling ServiceRegistryFactory when no rules present
				rules.put(rule, Rule.NO_RULE);
				appRule = Rule.NO_RULE;
			}
		}
		return appRule;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	@Override
	public void logVulnerabilityInfo(String type, SecurityInfo info) {
		try {
			// An unknown type name makes valueOf throw IllegalArgumentException, which is logged
			// as a warning rather than propagated.
			Logger appLogger = VulnerabilityType.valueOf(type).getLogger();
			appLogger.info(name + " " + info);
		} catch (IllegalArgumentException e) {
			LoggerFactory.getLogger(ApplicationImpl.class).warn("Vulnerability of type " + type + " not found", e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Accepts any Application implementation and compares getName(), matching hashCode's use
		// of the name alone.
		if (obj instanceof Application) {
			Application other = (Application) obj;
			if (name == null) {
				if (other.getName() != null) {
					return false;
				}
			} else if (!name.equals(other.getName())) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "ApplicationImpl [name=" + name + "]";
	}

	@Override
	public boolean isFiltered() {
		return filtered;
	}

	@Override
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	private ToolbarHandler toolbar;

	@Override
	public ToolbarHandler getToolbar() {
		return toolbar;
	}

	@Override
	public void setToolbar(ToolbarHandler toolbarHandler) {
		this.toolbar = toolbarHandler;
	}

	private boolean locks = true;

	@Override
	public boolean locks() {
		return locks;
	}

	public void setLocks(boolean locks) {
		this.locks = locks;
	}

}
