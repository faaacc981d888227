/*
 * Produces developer toolbar HTML and data by passing each call on to the Devtool classes. Along
 * the way it adds the product license and the current application name taken from the context
 * holder. The attack page with captcha asks the CaptchaService from the service registry whether
 * to accept the request or show a captcha, and otherwise falls back to the plain attack page.
 */
package org.velriren.ee.agent.core.management;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.HttpDetails;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.devtool.Devtool;
import org.velriren.ee.devtool.DevtoolDetails;
import org.velriren.ee.devtool.DevtoolHttpDetails;
import org.velriren.ee.devtool.DevtoolUtils;

public class DevToolImpl implements DevTool {

	@Override
	public String generateDetails(SourceCodeVulnerability trace, UUID applicationId) {

		return new DevtoolDetails(trace, applicationId).generateToolbar();
	}

	@Override
	public String generateToolbar(Configuration.DevtoolConfigurationBuilder builder) {

		Configuration configuration = withContext(builder).build();
		// Invalid configuration data gets a fixed hint instead of a toolbar.
		if (configuration.invalidData) {
			return "Standalone toolbar not available, please activate file trace with -Dhdiv.file.level=FINE";
		}
		String ret = new Devtool(withContext(builder).build()).generateToolbar();
		// The generated HTML uses /hdiv-devtool as its link; any other configured link replaces
		// every occurrence of it.
		if (!"/hdiv-devtool".equals(configuration.link)) {
			ret = ret.replace("/hdiv-devtool", configuration.link);
		}
		return ret;
	}

	@Override
	public String getDevToolInfo(String applicationPath) {
		// The request's toolbar data, which the toolbar handler puts in the context, is what the controls change
		DevtoolData data = ContextHolder.getDevtoolData();
		return Devtool.getDevToolData(applicationPath, withContext(Configuration.builder().contextPath(applicationPath)
				.devtoolData(data == null ? Collections.<DevtoolData> emptyList() : Collections.singletonList(data))).build());
	}

	@Override
	public List<DevtoolData> getDevToolData(Vulnerabilities vulnerabilities, String applicationPath) {

		return DevtoolUtils.getTraceFileDevtoolData(vulnerabilities, applicationPath);
	}

	@Override
	public String generateAttackPage(String appName) {
		return Devtool.generateAttack(appName);
	}

	@Override
	public String generateHttpDetails(HttpDetails details, UUID applicationId) {
		return new DevtoolHttpDetails(details, applicationId).generateToolbar();
	}

	private Configuration.DevtoolConfigurationBuilder withContext(Configuration.DevtoolConfigurationBuilder builder) {
		// appName is null when no application is bound to the current context.
		return builder.productLicense(MainConfig.getProductLicense())
				.appName(ContextHolder.getApplication() == null ? null : ContextHolder.getApplication().getName());
	}

	@Override
	public String generateAttackCaptchaPage(HttpRequest request) {
		CaptchaService captchaService = ServiceRegistryFactory.get(CaptchaService.class);
		// A valid answer wins even when more attempts would be allowed. A request with no attempts
		// left gets the attack page, as does an IOException while the captcha image is drawn; the
		// context path is passed as the application name.
		if (captchaService.hasValidCaptchaResponse(request)) {
			return Devtool.generateCaptchaAccepted(request.getContextPath(), captchaService.getTryNumber(request));
		} else if (captchaService.isAttemptAllowed(request)) {
			try {
				return Devtool.generateCaptcha(captchaService.getCaptchaImage(request),
						captchaService.getParameterName(), captchaService.getTryNumber(request));
			} catch (IOException e) {
				// fall back to the plain attack page
			}
		}

		return generateAttackPage(request.getContextPath());
	}
}
