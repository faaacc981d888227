/*
 * Resolves an application's name and artifact details from its context path and resource location.
 * Artifact info is read first from a pom.properties file, or else from a manifest's version keys.
 * For the root context, the name comes from configuration, then the artifactId, then the
 * abbreviated main class, then "root". Other context paths become the name with slashes turned
 * into underscores. Every chosen name then passes through AppNameMapper.
 */
package org.velriren.ee.commons.appname;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.velriren.ee.commons.FileWriterUtils;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.app.services.AppResolvedInfo;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.Dependency;

public class AppNameResolverImpl implements AppNameResolver {

	/**
	 * Main classes starting with these prefixes are skipped when guessing a name from the main
	 * class.
	 */
	private static final List<String> IGNORED_PREFIXES = Arrays.asList("org.apache", "org.jboss", "com.ibm", "jrun",
			"com.oracle", "weblogic.");

	@Override
	@Deprecated
	public String resolveName(String contextPath) {
		// Passes a null resource path, so no artifact lookup happens and only the name is derived.
		return resolveApp(contextPath, null).getName();
	}


	@Override
	public AppResolvedInfo resolveApp(String contextPath, String resourcePath) {
		// Read before the branch, so the returned info carries the artifact whichever name source
		// is chosen.
		Artifact artifactInfo = readArtifactInfo(resourcePath);

		// Null, empty or a lone "/" all count as the root context.
		if (contextPath == null || contextPath.length() == 0 ||
				(contextPath.length() == 1 && contextPath.startsWith("/"))) {
			String rootAppName = ConfigProperty.ROOT_APP_NAME.getValue();
			if (rootAppName != null) {
				return new ResolvedAppInfo(mapName(rootAppName), artifactInfo);
			} else {
				// check for Artifact details
				if (artifactInfo != null && artifactInfo.getArtifactId() != null) {
					return new ResolvedAppInfo(mapName(artifactInfo.getArtifactId()), artifactInfo);
				} else {
					// try to use main class
					String mainClassPackage = detectMainClassPackage();
					if (mainClassPackage != null) {
						return new ResolvedAppInfo(mapName(mainClassPackage), artifactInfo);
					} else {
						return new ResolvedAppInfo(mapName("root"), artifactInfo);
					}
				}
			}
		} else {
			if (contextPath.startsWith("/")) {
				contextPath = contextPath.substring(1);
			}
			// E.g. "/shop/admin" becomes "shop_admin" before mapping.
			contextPath = contextPath.replaceAll("/", "_");
			return new ResolvedAppInfo(mapName(contextPath), artifactInfo);
		}
	}

	String mapName(String appName) {
		return AppNameMapper.map(appName);
	}

	static String detectMainClassPackage() {
		String mainClass = ConfigProperty.getMainClass();
		if (isNotExcludedClass(mainClass)) {
			// Shortens each segment that ends in a dot to its first character:
			// "com.example.app.Main" becomes "c.e.a.Main".
			return mainClass.replaceAll("(\\w)(.+?)\\.+", "$1.");
		} else {
			// Fallback when the configured main class is missing or excluded. It returns the first
			// acceptable value of a variable whose name starts with JAVA_MAIN_CLASS, in the
			// environment map's iteration order.
			for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
				if (entry.getKey().startsWith("JAVA_MAIN_CLASS")) {
					mainClass = entry.getValue();
					if (isNotExcludedClass(mainClass)) {
						return mainClass.replaceAll("(\\w)(.+?)\\.+", "$1.");
					}
				}
			}
		}
		return null;
	}

	static boolean isNotExcludedClass(String mainClass) {
		if (mainClass == null || mainClass.length() == 0) {
			return false;
		}
		for (String prefix : IGNORED_PREFIXES) {
			if (mainClass.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	static Artifact readArtifactInfo(String resourcePath) {
		if (resourcePath != null) {
			// The returned File is opened directly as the properties file.
			File folder = FileWriterUtils.findPomProperties(new File(resourcePath));
			if (folder != null) {
				try {
					File pomFile = folder;
					Properties props = new Properties();
					try (FileInputStream in = new FileInputStream(pomFile)) {
						props.load(in);
					}
					Dependency dependency = new Dependency();
					// Missing keys become empty strings, not null.
					dependency.setGroupId(props.getProperty("groupId", ""));
					dependency.setArtifactId(props.getProperty("artifactId", ""));
					dependency.setVersion(props.getProperty("version", ""));
					return dependency;
				} catch (Exception e) {
					// not interested if failed
				}
			}

			// Also reached when reading the pom properties throws, since that failure is
			// swallowed.
			File manifestFile = FileWriterUtils.findManifest(new File(resourcePath));
			if (manifestFile != null) {
				try {
					Properties props = new Properties();
					try (FileInputStream in = new FileInputStream(manifestFile)) {
						props.load(in);
					}

					String manifestVersionKeys = ConfigProperty.MANIFEST_VERSION_KEYS.getValue();
					// Configured comma-separated keys are tried in order, and
					// Implementation-Version is appended last if absent. E.g. "Bundle-Version,
					// Build" tries Bundle-Version, Build, then Implementation-Version.
					List<String> keysList = new ArrayList<>(
							manifestVersionKeys != null ? Arrays.asList(manifestVersionKeys.split(","))
									: Collections.<String>emptyList());
					if (!keysList.contains("Implementation-Version")) {
						keysList.add("Implementation-Version");
					}

					for (String key : keysList) {
						// Keys are trimmed only here, at lookup. The first key with a value yields
						// a Dependency carrying just that version.
						String version = props.getProperty(key.trim());
						if (version != null) {
							Dependency manifestDependency = new Dependency();
							manifestDependency.setVersion(version);
							return manifestDependency;
						}
					}
				} catch (Exception e) {
					// A manifest read failure returns null without trying anything else.
					return null;
				}
			}
		}
		return null;
	}

	public static class ResolvedAppInfo implements AppResolvedInfo {

		private String name;
		/**
		 * Not set by the constructor; it stays null until setContextPath is called.
		 */
		private String contextPath;
		private final Artifact artifact;

		public ResolvedAppInfo(String name, Artifact artifact) {
			this.name = name;
			this.artifact = artifact;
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
		public Artifact getArtifact() {
			return artifact;
		}

		@Override
		public String getContextPath() {
			return contextPath;
		}

		@Override
		public void setContextPath(String contextPath) {
			this.contextPath = contextPath;
		}
	}
}
