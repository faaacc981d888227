/*
 * Contract for generating developer-tool output: HTML details for vulnerabilities and HTTP
 * exchanges, attack pages, the toolbar snippet and devtool data. It also defines the toolbar
 * Configuration and its builder. Callers set options on a DevtoolConfigurationBuilder and pass the
 * builder itself to generateToolbar. The Configuration reports protection and detection status
 * from an attached ProductLicense, or from the externalTool flag when no license is attached.
 */
package org.velriren.ee.commons.agent.services;

import java.util.List;
import java.util.UUID;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.HttpDetails;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.license.ProductLicense;

/**
 * Provides methods to generate the devtool pages.
 */
public interface DevTool {

	public final static String RELOAD_TOOLBAR = "reloadToolbar";
	public final static String DEVTOOLURI = "/hdiv-devtool";



	/**
	 * Options for toolbar rendering, held in public fields. Its package-private constructor leaves
	 * builder() as the way for code outside this package to get one.
	 */
	public static class Configuration {
		public String contextPath;
		public boolean fullBar;
		public boolean controls = true;
		public boolean alerts = true;
		public boolean hideHashPopup;
		public ProductLicense productLicense;
		public String appName;
		/**
		 * Defaults to DEVTOOLURI; the controls, alerts, queries and dependencies flags default to
		 * true, while invalidData and externalTool default to false.
		 */
		public String link = DEVTOOLURI;
		public boolean invalidData = false;
		public boolean queries = true;
		public boolean dependencies = true;
		public List<DevtoolData> devtoolData;
		public boolean externalTool = false;

		Configuration() {
		}

		/**
		 * With a license attached, the license decides. Without one, the status is ENABLED only
		 * when externalTool was set, and UNLICENSED otherwise.
		 */
		public ProductLicense.LicenseStatus getProtectionStatus() {
			if (productLicense != null)
				return productLicense.getProtectionStatus();
			else
				return externalTool ? ProductLicense.LicenseStatus.ENABLED : ProductLicense.LicenseStatus.UNLICENSED;
		}

		/**
		 * Same fallback as getProtectionStatus, but a present license is asked about detection for
		 * appName specifically, so appName should be set before this is called.
		 */
		public ProductLicense.LicenseStatus getDetectionStatus() {
			if (productLicense != null)
				return productLicense.getDetectionStatus(appName);
			else
				return externalTool ? ProductLicense.LicenseStatus.ENABLED : ProductLicense.LicenseStatus.UNLICENSED;
		}

		public void updateProductLicense(ProductLicense productLicense) {
			this.productLicense = productLicense;
		}

		public static DevtoolConfigurationBuilder builder() {
			return new DevtoolConfigurationBuilder();
		}

		public static class DevtoolConfigurationBuilder {

			/**
			 * One Configuration per builder; every setter below writes straight into it.
			 */
			Configuration config = new Configuration();

			public DevtoolConfigurationBuilder contextPath(String contextPath) {
				this.config.contextPath = contextPath;
				return this;
			}

			public DevtoolConfigurationBuilder fullBar(boolean fullBar) {
				this.config.fullBar = fullBar;
				return this;
			}
			
			public DevtoolConfigurationBuilder alerts(boolean displayAlerts) {
				this.config.alerts = displayAlerts;
				return this;
			}

			public DevtoolConfigurationBuilder productLicense(ProductLicense productLicense) {
				this.config.productLicense = productLicense;
				return this;
			}

			public DevtoolConfigurationBuilder controls(boolean controls) {
				this.config.controls = controls;
				return this;
			}

			public DevtoolConfigurationBuilder hideHashPopup(boolean hideHashPopup) {
				this.config.hideHashPopup = hideHashPopup;
				return this;
			}

			public DevtoolConfigurationBuilder appName(String appName) {
				this.config.appName = appName;
				return this;
			}

			public DevtoolConfigurationBuilder link(String link) {
				this.config.link = link;
				return this;
			}

			public DevtoolConfigurationBuilder invalidData(boolean invalidData) {
				this.config.invalidData = invalidData;
				return this;
			}

			public DevtoolConfigurationBuilder devtoolData(List<DevtoolData> devtoolData) {
				this.config.devtoolData = devtoolData;
				return this;
			}

			public DevtoolConfigurationBuilder dependencies(boolean dependencies) {
				this.config.dependencies = dependencies;
				return this;
			}

			public DevtoolConfigurationBuilder queries(boolean queries) {
				this.config.queries = queries;
				return this;
			}

			/**
			 * Only sets the flag to true; the builder offers no way to clear it.
			 */
			public DevtoolConfigurationBuilder externalTool() {
				this.config.externalTool = true;
				return this;
			}

			/**
			 * Returns the same instance on every call, so setters used after build also change
			 * configurations already returned.
			 */
			public Configuration build() {
				return this.config;
			}
		}
	}

	String generateDetails(SourceCodeVulnerability attack, UUID syncToken);

	String generateHttpDetails(HttpDetails httpDetails, UUID syncToken);

	String getDevToolInfo(String basePath);

	String generateAttackPage(String basePath);

	String generateAttackCaptchaPage(HttpRequest attack);

	/**
	 * Generates the toolbar snippet.
	 * 
	 * @param configuration
	 * @return a html snippet for the toolbar
	 */
	String generateToolbar(Configuration.DevtoolConfigurationBuilder configuration);

	List<DevtoolData> getDevToolData(Vulnerabilities attacks, String port);
}
