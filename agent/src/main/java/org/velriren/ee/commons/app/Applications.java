/*
 * Keeps the process-wide registry of applications by name, creating them on first lookup, and
 * supplies config listeners that push stopped names, error pages, name mapping and the debugging
 * wrapper onto registered applications. Work tied to a class loader runs in a ContextHolder
 * transaction once an application accepts that loader; until then it is queued per loader and one
 * notifier thread waits, then runs every queued entry. Error pages live in ERROR_PAGES as
 * ':'-joined "name;page" entries.
 */
package org.velriren.ee.commons.app;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.WaitUtils;
import org.velriren.ee.commons.appname.AppNameMapper;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.ConfigUpdateListener;
import org.velriren.ee.commons.function.BooleanSupplier;

public class Applications {
	/**
	 * Keyed by the name used at creation; renaming an application does not change its key.
	 */
	static final Map<String, ApplicationImpl> applications = new ConcurrentHashMap<String, ApplicationImpl>();
	/**
	 * One chained runnable per loader; synchronizing on this map also guards notifierThread.
	 */
	static final Map<ClassLoader, Runnable> loaderRunnables = new ConcurrentHashMap<ClassLoader, Runnable>();
	static final Logger logger = LoggerFactory.getLogger("Applications");
	static Thread notifierThread;

	public static volatile long numRequests = 0;
	public static volatile long numTotalRequests = 0;
	public static volatile long numTotalVulnerabilities = 0;
	public static volatile long numTotalArtifacts = 0;
	public static volatile boolean consoleComms = false;
	public static volatile Date consoleCommsDate = null;

	public static ConfigUpdateListener stoppedApplicationsUpdater() {
		return new ConfigUpdateListener() {
			@Override
			public void onConfigUpdate() {
				String[] multiValues = ConfigProperty.STOPPED_APPLICATIONS.getMultiValues();
				// Recomputes the flag for every registered application, so one dropped from the
				// property gets stopped=false on the next update.
				Set<String> stopped = multiValues != null ? new HashSet<String>(Arrays.asList(multiValues)) : Collections.<String> emptySet();
				for (ApplicationImpl application : applications.values()) {
					application.setStopped(stopped.contains(application.getName()));
				}
			}
		};
	}

	public static ConfigUpdateListener errorPagesUpdater() {
		return new ConfigUpdateListener() {
			@Override
			public void onConfigUpdate() {
				String[] multiValues = ConfigProperty.ERROR_PAGES.getMultiValues();
				Set<String> pagesStr = multiValues != null ? new HashSet<String>(Arrays.asList(multiValues)) : Collections.<String> emptySet();
				Map<String, String> pages = new HashMap<String, String>();
				int idx;
				for (String page : pagesStr) {
					// Splits at the first ';', so "shop;/err.jsp" maps shop to "/err.jsp"; entries
					// without ';' are skipped, and applications without an entry get a null error
					// page.
					idx = page.indexOf(';');
					if (idx != -1) {
						pages.put(page.substring(0, idx), page.substring(idx + 1));
					}
				}
				for (ApplicationImpl application : applications.values()) {
					application.setErrorPageValue(pages.get(application.getName()));
				}
			}
		};
	}

	public static ConfigUpdateListener mandatoryAppNameUpdater() {
		return new ConfigUpdateListener() {
			@Override
			public void onConfigUpdate() {
				for (ApplicationImpl appImpl : applications.values()) {
					// Only the name inside each application changes; the registry keys keep the
					// original names.
					appImpl.setName(AppNameMapper.map(appImpl.getName()));
				}
			}
		};
	}

	public static ConfigUpdateListener profileDetection() {
		return new ConfigUpdateListener() {
			@Override
			public void onConfigUpdate() {
				// Apply debugging wrapper
				ContextHolder.applyDebuggingWrapper();
			}
		};
	}

	static void storeErrorPage(Application application, String errorPage) {
		String oldPagesStr = ConfigProperty.ERROR_PAGES.getValue();
		String appPrefix = application.getName() + ";";
		String newPageStr = appPrefix + errorPage;
		// The prefix is matched at the start or after a ':' because a plain contains check would
		// also find "shop;" inside "myshop;".
		boolean found = oldPagesStr != null && (oldPagesStr.startsWith(appPrefix) || oldPagesStr.contains(":" + appPrefix));

		if (!found && errorPage != null) {
			ConfigProperty.ERROR_PAGES.addMultiValue(newPageStr);
		} else if (found) {
			String[] oldPages = ConfigProperty.ERROR_PAGES.getMultiValues();
			StringBuilder newPages = new StringBuilder();
			for (int i = 0; i < oldPages.length; i++) {
				// A ':' is written only when output exists and the current entry is kept, so a
				// dropped entry leaves no stray separator: "a;/x:shop;/old:b;/y" becomes
				// "a;/x:shop;/new:b;/y" for "/new" and "a;/x:b;/y" for null.
				if (newPages.length() != 0 && (errorPage != null || !oldPages[i].startsWith(appPrefix))) {
					newPages.append(':');
				}
				if (!oldPages[i].startsWith(appPrefix)) {
					newPages.append(oldPages[i]);
				} else if (errorPage != null) {
					newPages.append(newPageStr);
				} else {
					// don't copy this value
				}
			}
			ConfigProperty.ERROR_PAGES.setValue(newPages.toString());
		}
	}

	public static ServerType getServerType() {
		return serverType;
	}

	private static ServerType serverType;

	public static void setServerType(ServerType type) {
		// A null type changes nothing; otherwise the config property is set and then fixed.
		if (type == null) {
			return;
		}
		serverType = type;
		ConfigProperty.SERVER_TYPE.setValue(type);
		ConfigProperty.SERVER_TYPE.setFixed(true);
	}

	public static Application getApplication(String name) {
		if (name == null) {
			return null;
		} else {
			ApplicationImpl app = applications.get(name);
			if (app == null) {
				app = createApplication(name);
				applications.put(name, app);
			}
			return app;
		}
	}

	public static ApplicationImpl createApplication(String name) {
		ApplicationImpl app = new ApplicationImpl();
		app.setName(name);
		String[] multiValues = ConfigProperty.STOPPED_APPLICATIONS.getMultiValues();
		Set<String> stopped = multiValues != null ? new HashSet<String>(Arrays.asList(multiValues)) : Collections.<String> emptySet();
		// New applications take their stopped flag from the current STOPPED_APPLICATIONS value.
		app.setStopped(stopped.contains(name));
		return app;
	}

	public static boolean removeApplication(String name) {
		return name != null && applications.remove(name) != null;
	}

	public static Collection<Application> getApplications() {
		// Returns the live values view under an unchecked cast, so later additions and removals
		// show through.
		return (Collection<Application>) (Collection<?>) applications.values();
	}

	/**
	 * Runs the runnable in the context of the application of the given loader, or delays it until
	 * an application accepts that loader.
	 */
	public static void runOnLoaderContext(final ClassLoader knownLoader, final Runnable runnable) {
		Application application = forLoader(knownLoader);
		if (application == null) {
			application = ContextHolder.getApplication();
		}
		// The application from ContextHolder only decides whether to run now; the transaction is
		// opened for forLoader(knownLoader), which may differ or be null.
		if (application != null && application.getInfoPipeline() != null) {
			runInTransaction(knownLoader, runnable);
		} else if (knownLoader != null) {
			// Wait until an application accepts the loader
			runWhenLoaderAvailable(5000, knownLoader, runnable);
		} else {
			logger.warn("Cannot send runnable:" + runnable + " loader is null", new Exception());
		}
	}

	static void runInTransaction(final ClassLoader knownLoader, final Runnable runnable) {
		org.velriren.ee.commons.function.AutoCloseable transaction = ContextHolder.transaction(forLoader(knownLoader), null);
		Throwable thrown = null;
		try {
			runnable.run();
		} catch (Throwable t) {
			thrown = t;
			throw t;
		} finally {
			// After a throw, a failure in close is swallowed so the original throwable propagates;
			// after a normal run, close failures propagate.
			if (transaction != null) {
				if (thrown != null) {
					try {
						transaction.close();
					} catch (Throwable t) {
					}
				} else {
					transaction.close();
				}
			}
		}
	}

	static void runWhenLoaderAvailable(final long timeout, final ClassLoader loader, final Runnable runnable) {
		synchronized (loaderRunnables) {
			final Runnable previous = loaderRunnables.get(loader);
			// Chains onto any runnable already queued for this loader, so runnables for one loader
			// run in the order queued.
			loaderRunnables.put(loader, previous == null ? runnable : new Runnable() {
				@Override
				public void run() {
					previous.run();
					runnable.run();
				}
			});
			// Only one notifier runs at a time; later calls just queue behind the running thread.
			if (notifierThread == null) {
				notifierThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Waits only for the loader of the call that started this thread.
						boolean awaken = WaitUtils.waitUntil(new BooleanSupplier() {
							@Override
							public boolean getAsBoolean() {
								return forLoader(loader) != null;
							}
						}, timeout, 6);
						// On timeout the queued runnables stay in the map and run with the
						// notifier started by a later call.
						if (!awaken) {
							System.err.println("Cannot send delayed vulnerabilities");
							synchronized (loaderRunnables) {
								notifierThread = null;
							}
							return;
						}
						synchronized (loaderRunnables) {
							// Runs every entry, including those for loaders other than the awaited
							// one, each in its own transaction; a RuntimeException is logged and
							// the entry is still removed.
							for (Iterator<Map.Entry<ClassLoader, Runnable>> it = loaderRunnables.entrySet().iterator(); it.hasNext();) {
								Map.Entry<ClassLoader, Runnable> next = it.next();
								try {
									runInTransaction(next.getKey(), next.getValue());
								} catch (RuntimeException e) {
									logger.warn("Delayed runnable failed: " + next.getValue(), e);
								}
								it.remove();
							}
							// Cleared under the lock so the next call starts a new notifier.
							notifierThread = null;
						}
					}
				}, "SourceVulnerabilityNotifier");
				notifierThread.start();
			}
		}
	}

	/**
	 * The first accepting application in map iteration order wins, and that order is
	 * unspecified.
	 */
	public static Application forLoader(ClassLoader classLoader) {
		for (Application application : getApplications()) {
			if (application.accepts(classLoader)) {
				return application;
			}
		}
		return null;
	}

}
