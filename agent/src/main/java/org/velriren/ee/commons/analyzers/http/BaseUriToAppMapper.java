/*
 * Shared application lifecycle handling for the URI-to-application mappers. On a DESTROY event the
 * application is unsubscribed from the security threats service and removed from Applications. On
 * any other event the application is given its path, the context class loader and its web.xml. On
 * FOUND it is also subscribed to the ApplicationFacade and to a pipeline of info consumers, and
 * the ApplicationAnalyzers are notified inside a transaction. Subclasses supply only the request
 * URI extraction that getToolbarURI uses.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ApplicationFacade;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.pipeline.ConsoleInfoPipeline;

public abstract class BaseUriToAppMapper implements UriToAppMapper {
	
	static final Logger logger = LoggerFactory.getLogger(HdivFilter.class);

	private final ServiceRegistry serviceRegistry = ServiceRegistryFactory.get();
	
	private final SecurityThreatsFacade securityThreatsFacade;

	private final HdivFilter<?, ?> hdivFilter;

	public BaseUriToAppMapper(HdivFilter<?, ?> hdivFilter) {
		this.hdivFilter = hdivFilter;
		// May be null; every use below checks for null first.
		this.securityThreatsFacade = ServiceRegistryFactory.get(SecurityThreatsFacade.class);
	}
	
	/**
	 * Returns the application only for FOUND events, and null otherwise. For any event other than
	 * DESTROY, app must not be null, because setupApplication dereferences it.
	 */
	protected Application handleApplicationEvent(Application  app, ApplicationAnalyzer.EventType etype, String resolvedPath) {
		logger.debug("Application found:{} type:{}", app != null ? app.getName() : "null", etype);
		if (etype == ApplicationAnalyzer.EventType.DESTROY) {
			if (app != null) {
				if (securityThreatsFacade != null) {
					securityThreatsFacade.unsubscribe(app);
				}
				Applications.removeApplication(app.getName());
			}
		} else {
			setupApplication(app, resolvedPath);
			if (ApplicationAnalyzer.EventType.FOUND == etype) {
				ApplicationFacade applicationFacade = serviceRegistry.getService(ApplicationFacade.class);
				if (applicationFacade != null) {
					applicationFacade.subscribe(app);
				}
				// Pipeline order is the console pipeline, then the toolbar controller, then the
				// analyzers that implement InfoPipeline.
				List<InfoPipeline> pipeline = new ArrayList<InfoPipeline>();

				
				if (securityThreatsFacade != null) {
					pipeline.add(new ConsoleInfoPipeline(securityThreatsFacade.subscribe(app)));
				}
				if (ConfigProperty.TOOLBAR_ENABLED.isEnabled()) {
					pipeline.add(hdivFilter.createToolbarController(app));
				}
				
				Analyzers analyzers = serviceRegistry.getService(Analyzers.class);
				
				// The false flag is passed on to Analyzers.getAnalyzers, unlike the one-argument
				// call used for ApplicationAnalyzer below.
				pipeline.addAll(analyzers.getAnalyzers(InfoPipeline.class, false));
				
				app.subscribe(pipeline);
				if (!app.isStopped()) {
					// Opens a transaction bound to this application for the analyzer callbacks;
					// try-with-resources closes it even if the loop exits early.
					try (org.velriren.ee.commons.function.AutoCloseable closable = ContextHolder.transaction(app, null)) {
						for (ApplicationAnalyzer aa : analyzers.getAnalyzers(ApplicationAnalyzer.class)) {
							try {
								aa.onApplicationEvent(etype, app);
							} catch (Exception e) {
								// A failing analyzer is logged at info level and the loop goes on,
								// so the other analyzers still see the event.
								logger.info("Error processing app on:" + aa + " app:" + app.getName(), e);
							}
						}
					}
				}
				return app;
			}
		}

		return null;
	}
	
	static void setupApplication(Application app, String resolvedPath) {
		app.setResolvedPath(resolvedPath);
		// Records the thread's context class loader at the moment of the event as the
		// application's loader.
		app.setClassLoader(Thread.currentThread().getContextClassLoader());
		app.setWebXml(readWebXml(app.getResolvedPath()));
	}
	
	static String readWebXml(String resolvedPath) {
		String webXml = null;
		if(resolvedPath != null) {
			// Example: "/srv/app" resolves to "/srv/app/WEB-INF/web.xml" on a system whose
			// separator is '/'.
			File webXmlFile = new File(resolvedPath + File.separatorChar + "WEB-INF" + File.separatorChar + "web.xml");
			if (webXmlFile.exists()) {
				FileInputStream is = null;
				try {
					is = new FileInputStream(webXmlFile);
					byte[] byteWebXml = IOUtils.toByteArray(is);
					// Decodes the bytes with the platform default charset.
					webXml = new String(byteWebXml);
				} catch (IOException e) {
					// Read failures are logged at debug level and give null, the same result as a
					// missing file or a null path.
					logger.debug("Cannot read web.xml " + e.getMessage());
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
		}
		return webXml;
	}
	
	@Override
	public final String getToolbarURI(HttpRequest request) {
		String requestUri = getRequestUri(request);
		// Returns the full URI only under the "/hdiv-devtool" prefix, and null for every other
		// request.
		if (requestUri.startsWith("/hdiv-devtool")) {
			return requestUri;
		}
		return null;
	}
	
	protected abstract String getRequestUri(HttpRequest req);
}
