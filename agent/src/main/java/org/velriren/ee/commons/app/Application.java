package org.velriren.ee.commons.app;

import java.util.Collections;
import java.util.List;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.http.ToolbarHandler;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.pipeline.CompositeInfoPipeline;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerabilityType;

public interface Application {

	public static final String ROOT = "root";

	public static final String[] CORE_STACKS = StringUtils.sort("java", "org.velriren.enterprise", "org.velriren.ee.dataflow",
			"org.velriren.ee.agent.core", "javax", "com.sun", "sun.", "org.velriren.ee.commons");

	/**
	 * COMMON_STACKS is CORE_STACKS plus library and driver package prefixes, merged and sorted
	 * once at class initialisation.
	 */
	public static final String[] COMMON_STACKS = StringUtils.sort(StringUtils.append(CORE_STACKS, new String[] { LibraryPackages.SPRING_LIB.getPackageName(), LibraryPackages.SPRING.getPackageName(),
			LibraryPackages.APACHE_PLAIN.getPackageName(), LibraryPackages.APACHE.getPackageName(), "javax", "com.sun", "sun.", "com.jolbox",
			"org.hibernate", LibraryPackages.JACKSON.getPackageName(), LibraryPackages.JACKSON_LIB.getPackageName(), "com.mysql", "com.oracle",
			"com.ibm.db2", "org.postgresql.", "io.vertx.ext.", "com.mongodb" }));

	public static final String[] SQLI_STACKS = StringUtils.sort("com.mchange.v2.c3p0", "com.jolbox.bonecp", "com.zaxxer.hikari",
			"org.jboss.as.jpa", "org.jboss.jpa", "org.mybatis");

	/**
	 * Shared default pipeline with no members, used before an application subscribes.
	 */
	public static final CompositeInfoPipeline NO_INFO_PIPELINE = new CompositeInfoPipeline(Collections.<InfoPipeline> emptyList());

	public static final String[] ALWAYS_INCLUDED_STACKS = StringUtils.sort(LibraryPackages.SPRING_SAMPLES.getPackageName());

	String getName();

	void setName(String name);

	ToolbarHandler getToolbar();

	void setToolbar(ToolbarHandler toolbarHandler);

	ClassLoader getClassLoader();

	/**
	 * Set the class loader root
	 *
	 * @param loader
	 */
	void setClassLoader(ClassLoader loader);

	/**
	 * True if the given classLoader main root is the same as this loader or some of it's
	 * parents.
	 *
	 * @param classLoader
	 *            the loader to compare
	 * @return true if the given classLoader main root is the same as this loader or some of
	 *         it's parents.
	 */
	boolean accepts(ClassLoader classLoader);

	void setWebXml(String path);

	String getWebXml();

	void setResolvedPath(String path);

	String getResolvedPath();

	InfoPipeline getInfoPipeline();

	void subscribe(List<InfoPipeline> infoPipeline);

	/**
	 * In ApplicationImpl this mirrors whether the name is listed in STOPPED_APPLICATIONS.
	 */
	boolean isStopped();

	String getErrorPage();

	void setErrorPage(String errorPage);

	void setLibraryRule(VulnerabilityType type, Rule rule);

	/** @deprecated this has become an alias for {@link #setLibraryRule(VulnerabilityType, Rule)} */
	@Deprecated
	void setRule(VulnerabilityType type, Rule rule);

	/**
	 * getRule answers from the analyzer status for this application. getLibraryRule returns only
	 * what setLibraryRule stored, or null.
	 */
	Rule getRule(VulnerabilityType type);

	Rule getLibraryRule(VulnerabilityType type);

	void setArtifact(Artifact artifact);

	Artifact getArtifact();

	String getLocalConfig();

	String getContextPath();

	void setContextPath(String contextPath);

	void setLocalConfig(String localConfig);

	boolean isFiltered();

	void setFiltered(boolean filtered);

	/**
	 * type must be the name of a VulnerabilityType constant. ApplicationImpl logs a warning
	 * instead when it is not.
	 */
	void logVulnerabilityInfo(String type, SecurityInfo info);

	/**
	 * Indicates if disabling an annotation or configuration attribute locks its value, or if it
	 * allows users to change it later (possibly overriding annotation/configuration values).
	 *
	 * @return Whether the values is intended to be locked or not.
	 */
	boolean locks();
}
