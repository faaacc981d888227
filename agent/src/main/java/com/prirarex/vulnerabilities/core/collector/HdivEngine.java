/*
 * Builds a dependency analysis engine that only gathers evidence. Each constructor builds its
 * settings from the console configuration and the static data directory. It then registers the
 * file analyzer for the information collection phase. Last, it disables the analyzers that match
 * against vulnerability data and, for the EE agent, sends the central repository lookups through
 * the console. Because the data directory is static, setDataDirectory must run before construction
 * to take effect.
 */
package com.prirarex.vulnerabilities.core.collector;

import com.prirarex.vulnerabilities.core.dependency.Engine;
import com.prirarex.vulnerabilities.core.dependency.analyzer.AbstractAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.analyzer.AnalysisPhase;
import com.prirarex.vulnerabilities.core.dependency.analyzer.Analyzer;
import com.prirarex.vulnerabilities.core.dependency.analyzer.AssemblyAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.analyzer.CPEAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.analyzer.CentralAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.analyzer.NexusAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.analyzer.NvdCveAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.analyzer.RubyBundleAuditAnalyzer;
import com.prirarex.vulnerabilities.core.dependency.exception.ExceptionCollection;
import com.prirarex.vulnerabilities.core.dependency.utils.Settings;

import java.io.File;

import org.velriren.ee.commons.config.AgentType;
import org.velriren.ee.commons.config.ConfigProperty;

public class HdivEngine extends Engine {

	/**
	 * Shared by every engine and read during construction by createSettings and
	 * configureAnalyzers; it stays null until setDataDirectory is called.
	 */
	private static String dataDirectory;

	public static final Engine create() {
		return new HdivEngine();
	}

	public HdivEngine() {
		// createSettings is static because it runs as a constructor argument, before super
		// returns, when no instance method may be called.
		super(Mode.EVIDENCE_COLLECTION, createSettings());
		// Registration comes before configureAnalyzers, which leaves this analyzer enabled because
		// it matches none of the types it checks.
		registerAnalyzers();
		configureAnalyzers();
	}

	/**
	 * Same setup as the no-argument constructor, but the given class loader is handed to Engine.
	 */
	public HdivEngine(ClassLoader classLoader) {
		super(classLoader, Mode.EVIDENCE_COLLECTION, createSettings());
		registerAnalyzers();
		configureAnalyzers();
	}

	private void registerAnalyzers() {
		HdivFileAnalyzer hdivAnalyzer = new HdivFileAnalyzer();
		// The phase used here must equal the phase the analyzer reports from getAnalysisPhase;
		// addFileTypeAnalyzer also lets it take the .js and .jar files its accept method approves.
		getAnalyzers(AnalysisPhase.INFORMATION_COLLECTION).add(hdivAnalyzer);

		addFileTypeAnalyzer(hdivAnalyzer);
	}

	/**
	 * Disables the analyzers which are not needed for the evidence collection and, with the EE agent, routes the
	 * central analyzer through the console.
	 */
	private void configureAnalyzers() {
		for (Analyzer analyzer : getAnalyzers()) {
			// The cast below relies on each of these analyzer types being an AbstractAnalyzer.
			if (analyzer instanceof CPEAnalyzer || analyzer instanceof NexusAnalyzer
					|| analyzer instanceof NvdCveAnalyzer || analyzer instanceof RubyBundleAuditAnalyzer
					|| analyzer instanceof AssemblyAnalyzer) {
				((AbstractAnalyzer) analyzer).setEnabled(false);
			} else if (analyzer instanceof CentralAnalyzer) {
				// With any other agent type, the central analyzer keeps its default settings.
				if (ConfigProperty.AGENT_AVAILABLE.isEqualTo(AgentType.EE_AGENT)) {
					String url = ConfigProperty.HDIV_CONSOLE_URL.getValue();
					getSettings().setString("analyzer.central.url", url
							+ "/uritemplate/select?_url=https://search.maven.org/solrsearch");
					// A %% is a literal percent sign in a Java format string, so each %%22 becomes
					// %22 once the query is formatted.
					getSettings().setString("analyzer.central.query", "%s&q=1:%%22%s%%22&wt=xml");
					getSettings().setString("analyzer.central.content.secure.url", url
							+ "/uritemplate/remotecontent?_url=https://search.maven.org&filepath=");
					getSettings().setString("analyzer.central.content.insecure.url", url
							+ "/uritemplate/remotecontent?_url=http://search.maven.org&filepath=");
					getSettings().setStringIfNotEmpty("data.directory", HdivEngine.dataDirectory);
				}
			}
		}
	}

	private static Settings createSettings() {
		Settings ySettings = new Settings();
		String url = ConfigProperty.HDIV_CONSOLE_URL.getValue();
		// The console URL is listed as a trusted SSL host only when certificate validation for the
		// console is turned off.
		if (url != null && url.length() > 0 && !ConfigProperty.CONSOLE_VALIDATE_CERTIFICATE.isEnabled()) {
			ySettings.setArrayIfNotEmpty("ssl.trusted.hosts", new String[] { url });
		}
		ySettings.setStringIfNotEmpty("data.directory", HdivEngine.dataDirectory);
		return ySettings;
	}

	/**
	 * Sets the directory that contains the data files.
	 *
	 * @param dataDir
	 *            the data directory to store the files
	 */
	public static void setDataDirectory(String dataDir) {
		dataDirectory = dataDir;
	}

	/**
	 * Scans the path given as the first argument, or a default jar path, then prints the first
	 * analyzed dependency and its identifiers.
	 */
	public static void main(String[] args) throws ExceptionCollection {
		Engine engine = HdivEngine.create();

		engine.scan(new File(args.length > 0 ? args[0] :
				"/Users/jdoe/.m2/repository/org/slf4j/slf4j-api/1.7.22/slf4j-api-1.7.22.jar"));

		engine.analyzeDependencies();
		com.prirarex.vulnerabilities.core.dependency.dependency.Dependency dep = engine.getDependencies()[0];

		System.out.println(dep + " " + dep.getSoftwareIdentifiers());

	}

}
