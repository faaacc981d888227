/*
 * Boots the agent inside the host JVM. start checks the environment, makes the agent's packages
 * visible to module and OSGi class loaders, and registers the core services in the shared
 * registry. It then either applies the local analyzer configuration and schedules the devtool
 * tasks, or calls configureAgent to connect to a remote console and schedule the reporting tasks.
 * Console calls go through checkConnection, which runs a Supplier once and, on failure, retries it
 * every 30 seconds on a daemon thread. The server name arrives through the StringConsumer
 * callbacks handed to AnalyzerManager, and buildServerInfo caches one ServerInfo per name for
 * getServerInfo and for console updates.
 */
package org.velriren.ee.agent.core.analyzers;

import com.prirarex.console.CommandRegistry;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.console.ConsoleAnalyzersConfig;
import org.velriren.ee.agent.core.analyzers.instrument2.ConstructorInstrumenter;
import org.velriren.ee.agent.core.events.ServiceEventDispatcher;
import org.velriren.ee.agent.core.management.AgentCommandConsole;
import org.velriren.ee.agent.core.management.CaptchaService;
import org.velriren.ee.agent.core.management.ConfigurationServiceImpl;
import org.velriren.ee.agent.core.management.DevToolImpl;
import org.velriren.ee.agent.core.management.LongExecDOSGuard;
import org.velriren.ee.agent.core.management.RuntimeHealthReporter;
import org.velriren.ee.agent.core.management.SecurityManagerService;
import org.velriren.ee.agent.core.health.HdivAppType;
import org.velriren.ee.agent.core.health.ReportingManager;
import org.velriren.ee.agent.core.health.check.SslSupport;
import org.velriren.ee.agent.core.messaging.EventQueue;
import org.velriren.ee.agent.core.scheduling.DevtoolHtmlTask;
import org.velriren.ee.agent.core.scheduling.LicenseCheckTask;
import org.velriren.ee.agent.core.scheduling.ReportingTask;
import org.velriren.ee.agent.core.scheduling.ScheduledTask;
import org.velriren.ee.agent.core.thread.TaskScheduler;
import org.velriren.ee.agent.core.transform.SslHandshakeTransformer;
import org.velriren.ee.agent.core.util.AgentUtils;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.FacadeFactory;
import org.velriren.ee.commons.MacAddressProvider;
import org.velriren.ee.commons.WaitUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventDispatcher;
import org.velriren.ee.commons.agent.services.LongExecDOSDetector;
import org.velriren.ee.commons.agent.services.RuntimeHealthService;
import org.velriren.ee.commons.agent.services.SecurityManagerExt;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.app.services.AnalyzersConfigFacade;
import org.velriren.ee.commons.app.services.HdivConfigFacade;
import org.velriren.ee.commons.app.services.HealthReportingManager;
import org.velriren.ee.commons.app.services.MetricsFacade;
import org.velriren.ee.commons.app.services.RuleInfoFacade;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.config.AgentType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.server.DefaultServerFacade;
import org.velriren.ee.commons.server.ServerFacade;
import org.velriren.ee.commons.server.ServerInfo;
import org.velriren.ee.commons.server.SubscriptionInfo;
import org.velriren.ee.dataflow.asm.aspects.propagation.HashCodeAspect;
import org.velriren.ee.license.ProductLicense;

/*** Hdiv Agent entrypoint.
 *
 * This is the real agent entrypoint, which creates the required facades and instruments the application.
 *
 */
public class AgentStarter {

    /**
     * Appended to the JBoss Modules system-packages property, which makes modular servers delegate
     * these package prefixes to the system class loader, so application modules can resolve agent
     * classes.
     */
    private static final String DEFAULT_PACKAGES = "org.velriren.ee.agent,org.velriren.ee.commons,org.velriren.ee.dataflow,org.velriren.ee.devtool,libl"; //$NON-NLS-1$
    /**
     * Appended to the OSGi extra system packages so that bundles can import the agent's packages
     * from the framework's system bundle.
     */
    private static final String HDIV_PACKAGE = "org.velriren.ee"; //$NON-NLS-1$
    private static final Logger LOG = Logger.getLogger(AgentStarter.class.getSimpleName());

    /**
     * Set on the first configureAgent call; any later call skips the whole body.
     */
    private static boolean configured = false;

    /**
     * Created by subscribe on the first connection attempt and reused by every retry and by
     * updateServerInfo; volatile because the retry daemon thread reads it.
     */
    private static volatile ServerFacade serverFacade;

    /**
     * Last server name reported by an instrumentation callback; null until one arrives, and used
     * as the key into serverInfos.
     */
    private static String serverName = null;

    /**
     * One ServerInfo per server name, read and written only inside the synchronized
     * buildServerInfo; HashMap accepts a null key, so a null name gets its own entry.
     */
    private static Map<String, ServerInfo> serverInfos = new HashMap<String, ServerInfo>();

    /**
     * Records a changed server name without contacting the console; passed to AnalyzerManager on
     * the dev agent path.
     */
    private static StringConsumer serverNameSetter = new StringConsumer() {

        @Override
        public void accept(String t) {

            if (serverName == null || !serverName.equals(t)) {
                serverName = t;
            }

        }
    };
    /**
     * Remote-console variant: a changed name is stored through serverNameSetter and then pushed
     * with ensureUpdated, which keeps retrying in the background if the update fails; an unchanged
     * name does nothing.
     */
    private static StringConsumer serverNameUpdater = new StringConsumer() {

        @Override
        public void accept(String t) {

            // Checking here, not only in serverNameSetter, keeps repeated callbacks with the same
            // name from sending duplicate console updates.
            if (serverName == null || !serverName.equals(t)) {
                serverNameSetter.accept(t);
                ensureUpdated(t);
            }

        }
    };
    /**
     * Log prefix, "HDIV_" followed by the configured agent type; assigned in start after
     * AnalyzerManager is initialised.
     */
    static String agentLabel;
    /**
     * Kept so that start can fire the START event once configuration has finished.
     */
    static EventDispatcher eventDispatcher;
    /**
     * Every service in this class is registered here, and other components look it up by its
     * interface.
     */
    static final ServiceRegistry serviceRegistry = ServiceRegistryFactory.get();

    /**
     * instrumentation may be null; then the transformer and package properties are skipped and
     * FILTER_AGENT is forced on. Any Throwable from the try block is printed and traced rather
     * than thrown, so the host application keeps booting.
     */
    public static void start(Instrumentation instrumentation) {
        final RuntimeHealthReporter rhr = new RuntimeHealthReporter();

        // A failed check returns before any service is registered, so no part of the agent becomes
        // active.
        boolean check = rhr.checkStartup(instrumentation != null);
        if (!check) {
            System.out.println("Hdiv Agent cannot be started, environment and configuration issues are present");
            return;
        }
        // These steps sit outside the try block, so an exception thrown here leaves start instead
        // of being caught and traced below.
        if (instrumentation != null) {
            addSniTransformer(instrumentation);
            setJbossSystemPackages();
            setOsgiExtraPackages();
        }

        // Log uncaught startup errors; the previous handler is restored afterwards
        final Thread.UncaughtExceptionHandler oldUncaugthHandler = Thread.getDefaultUncaughtExceptionHandler();


        // Each return inside this block still passes through finally, so the previous default
        // handler is restored on every path.
        try {

            // The default handler is JVM-wide: while start runs, any thread that dies from an
            // uncaught exception is logged as a startup error.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread t, Throwable e) {

                    LOG.log(Level.SEVERE, "Error starting agent", e);

                }
            });

            // Holds errors that Logger reports before the health manager exists; the manager's
            // cleanupTempTree later replays them to its own handler and clears the list.
            final List<Throwable> exceptions = new ArrayList<Throwable>();
            // The ReportingManager's init replaces this handler, so the list only collects errors
            // raised up to that point.
            Logger.setUncaughExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread t, Throwable e) {

                    exceptions.add(e);
                }
            });

            // Start the MainConfig world
            MainConfig.setup();

            // Registered before loading, so later lookups by ConfigurationService.class, such as
            // the save at the end of start, get this same instance.
            final ConfigurationServiceImpl configService = new ConfigurationServiceImpl();
            serviceRegistry.registerService(ConfigurationService.class, configService);
            // This config object is handed to AnalyzerManager.applyConfiguration on both the dev
            // path and the console path.
            final ConfigurationService.Config config = configService.loadConfig();

            // MainConfig exclusion policy
            if (!MainConfig.startup()) {
                // Excluded by MainConfig: only the configuration service has been registered, and
                // no instrumentation or console setup takes place.
                return;
            }

            // Without instrumentation the agent runs filtered, so configureAgent later subscribes
            // to the console with a null SubscriptionInfo.
            if (instrumentation == null) {
                ConfigProperty.FILTER_AGENT.setValue(Boolean.TRUE);
            }

            // registerService returns the registered instance, which is kept for the START
            // dispatch.
            eventDispatcher = serviceRegistry.registerService(EventDispatcher.class, new ServiceEventDispatcher());

            // With the portable core enabled none of these services are registered, and
            // HashCodeAspect.longExecDOSDetector keeps whatever value it already had.
            if (!ConfigProperty.PORTABLE_CORE_ENABLED.isEnabled()) {

                SecurityManagerExt manager = new SecurityManagerService(ConfigProperty.HDIV_SECURITY_MANAGER.isEnabled());
                serviceRegistry.registerService(SecurityManagerExt.class, manager);
                serviceRegistry.registerService(LongExecDOSDetector.class, new LongExecDOSGuard());
                // Read back from the registry by interface, so the aspect gets whatever instance
                // the registry resolves for LongExecDOSDetector.
                HashCodeAspect.longExecDOSDetector = ServiceRegistryFactory
                        .get(LongExecDOSDetector.class);
            }

            final lib.org.slf4j.Logger healthManagerLogger = LoggerFactory
                    .getLogger("HealthReportingManager");
            // Anonymous manager: dumpReport enriches the report parameters, init sets the global
            // parameters and takes over Logger's error handler, and cleanupTempTree replays the
            // errors collected during startup.
            serviceRegistry.registerAdaptedService(HealthReportingManager.class, new ReportingManager() {

                private boolean reportsEnabled;

                @Override
                public boolean dumpReport(int eventType, Map<String, String> globalParams) {

                    // A false return means no report was written: reports are off for this working
                    // mode, or the license protection status is DISABLED.
                    if (!reportsEnabled || MainConfig.getProductLicense().getProtectionStatus() == ProductLicense.LicenseStatus.DISABLED) {
                        return false;
                    }

                    try {
                        // A null map skips the enrichment but is still passed on to the parent
                        // dumpReport.
                        if (globalParams != null) {
                            final Application application = ContextHolder.getApplication();
                            final HttpRequest httpRequest = ContextHolder.getHttpRequest();
                            if (application != null) {
                                globalParams.put("APP_NAME", application.getName());
                            }
                            // Event type 1 never gets a URL, even when a request is bound to the
                            // current thread; every other type gets the URI of that request if one
                            // exists.
                            if (eventType != 1 && httpRequest != null) {
                                globalParams.put("URL", httpRequest.getUri());
                            }
                        }
                        return super.dumpReport(eventType, globalParams);
                    } catch (Throwable e) {
                        // Any failure while enriching or writing is logged with its message only
                        // and reported as not written, so dumpReport never throws to its caller.
                        LOG.log(Level.SEVERE, e.getMessage());
                        return false;
                    }

                }

                @Override
                protected void init() {

                    super.init();
                    // Set here, not in an initializer: the parent constructor runs init and then
                    // replays the collected errors before this class's initializers run.
                    reportsEnabled = WorkingMode.valueOf().healthReportsEnabled();

                    // The product key is added only when a license has been loaded; otherwise the
                    // LICENSE parameter is absent.
                    if (MainConfig.getProductLicense().isLicenseLoaded()) {
                        addGlobalParameter("LICENSE", MainConfig.getProductLicense().getProductKey());
                    }

                    // The agent type reported here is DA for the dev agent and EA for any other
                    // type.
                    addGlobalParameter("APP", resolveAppType().toString());
                    addGlobalParameter("APP_VERSION", ConfigProperty.AGENT_VERSION.getValue());
                    // Falls back to "." (the working directory) when HDIV_CONFIG_DIR has no value.
                    addGlobalParameter("hdiv.log.dir",
                            ConfigProperty.HDIV_CONFIG_DIR.getValue() != null ? ConfigProperty.HDIV_CONFIG_DIR.getValue()
                                    : ".");

                    // From this point, errors reported through Logger go straight to this manager
                    // instead of the startup list.
                    Logger.setUncaughExceptionHandler(getExceptionHandler());
                }

                private HdivAppType resolveAppType() {

                    return ConfigProperty.AGENT_AVAILABLE.isEqualTo(AgentType.DEV_AGENT) ? HdivAppType.DA
                            : HdivAppType.EA;
                }

                @Override
                public void logInfo(String message) {

                    healthManagerLogger.info(message);
                }

                @Override
                public void logError(Throwable t) {

                    healthManagerLogger.error("Error on report", t);
                }

                @Override
                protected void cleanupTempTree() {

                    // Errors collected before init are replayed on the current thread and the list
                    // is cleared, so a second cleanup does not report them again.
                    super.cleanupTempTree();
                    for (Throwable e : exceptions) {
                        getExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                    exceptions.clear();
                }

            });

            // The same reporter that ran the startup check is exposed as the runtime health
            // service.
            serviceRegistry.registerService(RuntimeHealthService.class, rhr);
            serviceRegistry.registerService(CommandRegistry.class, new AgentCommandConsole());
            serviceRegistry.registerService(DevTool.class, new DevToolImpl());
            serviceRegistry.registerService(CaptchaService.class, new CaptchaService());

            // Initialised after all services are registered; both configuration paths below use
            // AnalyzerManager.
            AnalyzerManager.initialize();

            agentLabel = "HDIV_" + ConfigProperty.AGENT_AVAILABLE.getValue();

            // The dev agent instruments with serverNameSetter and never contacts a console; every
            // other agent type goes through configureAgent, which connects, instruments with
            // serverNameUpdater and schedules the remote tasks.
            if (ConfigProperty.AGENT_AVAILABLE.isEqualTo(AgentType.DEV_AGENT)) {

                AnalyzerManager.applyConfiguration(instrumentation, config);
                AnalyzerManager.instrumentAtStartup(instrumentation, serverNameSetter);
                registerAnalyzerHandlers();// for devtool

            } else {
                configureAgent(instrumentation, config);
            }
            // Throwable's constructor is instrumented only when LOG_THROWABLES is configured, and
            // its values decide what ThrowableLogger handles.
            if (ConfigProperty.LOG_THROWABLES.isConfigured()) {
                ConstructorInstrumenter.instrumentConstructor(Throwable.class,
                        new ThrowableLogger(ConfigProperty.LOG_THROWABLES.getMultiValues()));
            }

            // START is fired only after either configuration path has finished; an exception
            // thrown before this point means it is never sent.
            eventDispatcher.dispatch(Event.EventType.START);

            // Save the config when requested or when needed
            if (Boolean.getBoolean("hdiv.save.config") || MainConfig.isSaveNeeded()) {
                serviceRegistry.getService(ConfigurationService.class).saveConfig();
            }

        } catch (Throwable t) {
            // The Throwable is printed to stderr and traced, then swallowed, so start returns
            // normally even after a failed startup.
            t.printStackTrace();
            AgentUtils.trace(AgentStarter.class, t);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(oldUncaugthHandler);
        }
    }

    /**
     * Called only from configureDataflow; with TRACE_PRELOADED_CLASSES enabled it logs one INFO
     * line for every class the JVM has already loaded.
     */
    private static void traceLoadedClasses(Instrumentation instrumentation) {

        if (ConfigProperty.TRACE_PRELOADED_CLASSES.isEnabled()) {
            Class[] allClasses = instrumentation.getAllLoadedClasses();
            for (int i = 0; i < allClasses.length; i++) {
                LOG.log(Level.INFO, "Preload class: " + allClasses[i].getName());
            }
        }
    }

    private static void addSniTransformer(Instrumentation instrumentation) {

        // The handshake transformer is added only when SslSupport reports the SNI_JDK_6 feature.
        if (SslSupport.INSTANCE.isSupported(SslSupport.Feature.SNI_JDK_6)) {
            instrumentation.addTransformer(new SslHandshakeTransformer());
        }
    }

    private static void setJbossSystemPackages() {

        appendSystemProperty("jboss.modules.system.pkgs", DEFAULT_PACKAGES);
    }

    private static void setOsgiExtraPackages() {

        appendSystemProperty("org.osgi.framework.system.packages.extra", HDIV_PACKAGE);
    }

    /**
     * Keeps any existing value and appends with a comma, e.g. "a.b" becomes "a.b,org.velriren.ee".
     * Each call appends again.
     */
    private static void appendSystemProperty(String key, String value) {

        String prop = System.getProperty(key, null);
        prop = prop == null ? value : prop + "," + value;
        System.setProperty(key, prop);
    }

    /**
     * Builds a new scheduler holding the license and devtool tasks and registers it;
     * registerRemoteTasks reuses the returned instance to add its own tasks.
     */
    private static TaskScheduler registerAnalyzerHandlers() {
        TaskScheduler taskScheduler = new TaskScheduler();
        taskScheduler.addTask(new LicenseCheckTask());
        taskScheduler.addTask(new DevtoolHtmlTask());

        // Returning the registered instance means tasks added later land on the scheduler that the
        // registry hands out.
        return ServiceRegistryFactory.get().registerService(TaskScheduler.class, taskScheduler);
    }

    /**
     * Runs without instrumentation and skips start's environment check, service registrations and
     * MainConfig setup; it only loads configuration and calls configureAgent.
     */
    public static void main(String[] args) {
        startLocal();
    }

    /**
     * A non-null subscription result counts as connected; null sends the attempt into the
     * 30-second retry loop.
     */
    private static void checkConnection(final String baseUrl, final SubscriptionInfo subscriptionInfo) {
        checkConnection(new Supplier() {

            @Override
            public Boolean get() {
                String subscription = subscribe(baseUrl, subscriptionInfo);
                return subscription != null;
            }
        });
    }

    /*
     * Subscribes to the console; returns null when not connected
     */
    private static String subscribe(String baseUrl, SubscriptionInfo subscriptionInfo) {
        // Created only on the first call, so the URL, server name, UUID, token and subscription
        // info read at that moment stay fixed across all retries and updates.
        if (serverFacade == null) {
            serverFacade = new DefaultServerFacade(baseUrl, ConfigProperty.HDIV_SERVER_NAME.getValue(),
                    MainConfig.getServerUUID(), ConfigProperty.HDIV_CONSOLE_TOKEN.getValue(), subscriptionInfo);
        }
        return serverFacade.subscribe();
    }

    /**
     * The serverName parameter shadows the static field, so each retry sends the name captured at
     * call time, not the current one.
     */
    private static void ensureUpdated(final String serverName) {
        checkConnection(new Supplier() {

            @Override
            public Boolean get() {
                return updateServerInfo(serverName) != null;
            }
        });
    }

    /**
     * Before any name has been reported the static serverName is null, so this returns, and
     * caches, a ServerInfo whose name is null.
     */
    public static ServerInfo getServerInfo() {
        return buildServerInfo(serverName);
    }

    /**
     * Synchronized because the startup thread and the retry daemon thread can both call it. The
     * entry is cached before it is filled, and each MXBean section has its own try, so one failing
     * section leaves only its own fields unset. Later calls return the cached object unchanged, so
     * JVM, OS and heap data reflect the first call.
     */
    private static synchronized ServerInfo buildServerInfo(String serverName) {
        ServerInfo serverInfo = serverInfos.get(serverName);
        if (serverInfo != null) {
            return serverInfo;
        }

        serverInfo = new ServerInfo();
        serverInfos.put(serverName, serverInfo);
        serverInfo.setServerName(serverName);

        try {
            final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

            serverInfo.setJvmName(runtime.getName());

            final ServerInfo.JvmInfo jvmSpec = new ServerInfo.JvmInfo();
            jvmSpec.setName(runtime.getSpecName());
            jvmSpec.setVendor(runtime.getSpecVendor());
            jvmSpec.setVersion(runtime.getSpecVersion());
            serverInfo.setSpec(jvmSpec);

            final ServerInfo.JvmInfo jvmImpl = new ServerInfo.JvmInfo();
            jvmImpl.setName(runtime.getVmName());
            jvmImpl.setVendor(runtime.getVmVendor());
            jvmImpl.setVersion(runtime.getVmVersion());
            serverInfo.setImpl(jvmImpl);

            serverInfo.setStartTime(runtime.getStartTime());

            serverInfo.setInputArguments(runtime.getInputArguments());
        } catch (Throwable t) {
            LOG.log(Level.FINEST, "Failed to load runtime server info", t);
        }

        try {
            final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            serverInfo.setOsArch(os.getArch());
            serverInfo.setOsName(os.getName());
            serverInfo.setOsVersion(os.getVersion());
            serverInfo.setAvailableProcessors(os.getAvailableProcessors());
        } catch (Throwable t) {
            LOG.log(Level.FINEST, "Failed to load os server info", t);
        }

        try {
            final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            final MemoryUsage heap = memory.getHeapMemoryUsage();
            // MemoryUsage reports -1 for an undefined init or max size, so only positive values
            // are copied.
            if (heap.getInit() > 0) {
                serverInfo.setInitHeap(heap.getInit());
            }
            if (heap.getMax() > 0) {
                serverInfo.setMaxHeap(heap.getMax());
            }
        } catch (Throwable t) {
            LOG.log(Level.FINEST, "Failed to load memory server info", t);
        }

        try {
            // Only this lookup catches Exception rather than Throwable, and it logs at WARNING
            // where the sections above log at FINEST.
            serverInfo.setMacAddress(MacAddressProvider.getMacAddress());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to get MAC address from server machine", e);
        }

        return serverInfo;
    }

    /*
     * Sends the server info to the console; returns null when not connected
     */
    private static String updateServerInfo(String serverName) {
        // Works on the cached ServerInfo, so every call overwrites the system properties stored on
        // the shared object.
        ServerInfo serverInfo = buildServerInfo(serverName);

        try {
            final Map<String, String> systemProperties = new HashMap<String, String>();
            // Only properties whose value differs from their default are sent, keyed by property
            // name.
            for (ConfigProperty cp : ConfigProperty.values()) {
                if (!cp.isDefault()) {
                    systemProperties.put(cp.getPropertyName(), cp.getValue());
                }
            }
            serverInfo.setSystemProperties(systemProperties);
        } catch (Throwable t) {
            LOG.log(Level.FINEST, "Failed to load hdiv config properties", t);
        }

        // Expects serverFacade to have been created by subscribe; a null result tells
        // ensureUpdated to keep retrying.
        return serverFacade.update(serverInfo);
    }

    /**
     * The loop sleeps 30 seconds before each attempt, so the first retry runs 30 seconds after the
     * failed check, and attempts continue with no limit until one succeeds. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    private static void retryConnection(final Supplier<Boolean> c) {
        Runnable r = new Runnable() {

            @Override
            public void run() {

                boolean connected = false;
                while (!connected) {
                    WaitUtils.sleepQuietly(30000L);
                    connected = c.get();

                }

            }
        };
        LOG.log(Level.WARNING, agentLabel + ": Trying to connect to console periodically.");
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * The first attempt runs on the caller's thread; only a failure moves the work to the
     * background, so the caller waits for no more than one attempt.
     */
    private static void checkConnection(Supplier<Boolean> c) {
        boolean connected = c.get();
        if (!connected) {

            LOG.log(Level.SEVERE, agentLabel + ": Not connected to remote console.");
            retryConnection(c);
        }
    }

    /**
     * The facades are initialised before the lookup below, which reads SecurityThreatsFacade from
     * the registry.
     */
    private static void configureRemoteConfig(final String baseUrl, boolean devMode) {
        LOG.log(Level.WARNING, agentLabel + ": Configuring remote config to " + baseUrl);
        FacadeFactory.initFacades(baseUrl, devMode);
        SecurityThreatsFacade threatsFacade = serviceRegistry.getService(SecurityThreatsFacade.class);
        try {
            EventQueue queue = new EventQueue();
            // The queue is registered only after it starts; a start failure is rethrown unchecked,
            // and start's catch then swallows it.
            queue.start(threatsFacade.andThen(queue));
            serviceRegistry.registerService(EventQueue.class, queue);

        } catch (Exception e) {
          throw new RuntimeException("Error starting queue",e);  // NOSONAR
        }
    }

    /**
     * Metrics, rule info and threats tasks are always added. The analyzers config task needs
     * remote config, and the config task needs remote config with dev mode off; these match the
     * facades that configureRemoteDataflow registers only when remote config is enabled.
     */
    private static void registerRemoteTasks() {
        final TaskScheduler taskScheduler = registerAnalyzerHandlers();

        if (ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled() && !ConfigProperty.HDIV_DEV_MODE.isEnabled()) {
            taskScheduler.addTask(createHdivConfigTask());
        }

        taskScheduler.addTask(createMetricsTask());
        taskScheduler.addTask(createRuleInfoTask());
        taskScheduler.addTask(createThreatsTask(taskScheduler));
        if (ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled()) {
            taskScheduler.addTask(createAnalyzersConfigTask());
        }
    }

    /**
     * Besides its periodic schedule, the threats task also runs whenever the facade fires its
     * submission callback, which submits this same task to the scheduler at once.
     */
    private static ScheduledTask createThreatsTask(final TaskScheduler taskScheduler) {
        final SecurityThreatsFacade threatsFacade = serviceRegistry.getService(SecurityThreatsFacade.class);

        final ReportingTask threatsReportingTask = new ReportingTask(threatsFacade,
                ConfigProperty.SECURITY_THREATS_TASK_TIME_PERIOD);
        threatsFacade.registerSubmissionCallback(new Runnable() {

            @Override
            public void run() {
                LOG.log(Level.INFO, "Overhead detected in threats facade");
                taskScheduler.submit(threatsReportingTask);
            }

        });
        return threatsReportingTask;
    }

    private static ScheduledTask createHdivConfigTask() {
        return new ReportingTask(serviceRegistry.getService(HdivConfigFacade.class),
                ConfigProperty.UPDATE_CONFIG_TASK_TIME_PERIOD);
    }

    private static ScheduledTask createMetricsTask() {
        return new ReportingTask(serviceRegistry.getService(MetricsFacade.class),
                ConfigProperty.METRICS_TASK_TIME_PERIOD);
    }

    private static ScheduledTask createAnalyzersConfigTask() {
        return new ReportingTask(serviceRegistry.getService(AnalyzersConfigFacade.class),
                ConfigProperty.VULNERABILITY_CONFIG_TASK_TIME_PERIOD);
    }

    private static ScheduledTask createRuleInfoTask() {
        return new ReportingTask(serviceRegistry.getService(RuleInfoFacade.class), ConfigProperty.RULE_INFO_TIME_PERIOD);
    }

    /**
     * Instruments with serverNameUpdater, so every server name discovered during instrumentation
     * is pushed to the console.
     */
    private static void configureDataflow(String baseUrl, Instrumentation instrumentation,
            ConfigurationService.Config config) {
        traceLoadedClasses(instrumentation);

        LOG.log(Level.WARNING, agentLabel + ": Configuring Dataflow");

        AnalyzerManager.instrumentAtStartup(instrumentation, serverNameUpdater);

    }

    /**
     * One ConsoleAnalyzersConfig is registered under both facade interfaces, and the cast requires
     * it to implement HdivConfigFacade. If the first report fails, the error is logged and false
     * is returned, but both registrations stay in place.
     */
    private static boolean configureRemoteDataflow(String baseUrl) {
        LOG.log(Level.WARNING, agentLabel + ": Configuring remote dataflow configuration");
        AnalyzersConfigFacade config = new ConsoleAnalyzersConfig(baseUrl);
        serviceRegistry.registerService(AnalyzersConfigFacade.class, config);
        serviceRegistry.registerService(HdivConfigFacade.class, (HdivConfigFacade) config);
        try {
            config.report();
            return true;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, agentLabel + ": Applying local Dataflow configuration", e);

            return false;
        }
    }

    public static void startLocal() {

        final ConfigurationServiceImpl configService = new ConfigurationServiceImpl();
        serviceRegistry.registerService(ConfigurationService.class, configService);

        final ConfigurationService.Config config = configService.loadConfig();

        configureAgent(null, config);
    }

    /**
     * Runs in this order: subscribe to the console, fetch remote dataflow config if enabled, set
     * up facades and the event queue, apply the analyzer config, instrument when instrumentation
     * is present, then schedule tasks. A failed subscription does not stop the later steps.
     */
    private static void configureAgent(Instrumentation instrumentation, ConfigurationService.Config config) {
        if (!configured) {
            configured = true;
            String baseUrl = ConfigProperty.HDIV_CONSOLE_URL.getValue();
            boolean devMode = ConfigProperty.HDIV_DEV_MODE.isEnabled();
            LOG.log(Level.WARNING, agentLabel + ": Developer mode is" + (devMode ? "" : " not") + " enabled");

            SubscriptionInfo subscriptionInfo = null;
            // Boolean.valueOf treats null and any value other than "true", in any case, as false,
            // so subscription info is sent unless FILTER_AGENT is literally true.
            if (!Boolean.valueOf(ConfigProperty.FILTER_AGENT.getValue())) {
                // The version comes from the Implementation-Version entry of the agent jar's
                // manifest and is null if the jar has none.
                subscriptionInfo = new SubscriptionInfo(AgentStarter.class.getPackage().getImplementationVersion());
            }

            // Not blocking: when the console cannot be reached, configuration continues while the
            // retry thread keeps trying.
            checkConnection(baseUrl, subscriptionInfo);

            if (ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled()) {
                configureRemoteDataflow(baseUrl);
            } else {
                LOG.log(Level.SEVERE, agentLabel + ": Applying local Dataflow configuration");
            }

            LOG.log(Level.WARNING, agentLabel + ": Remote config enabled");
            configureRemoteConfig(baseUrl, devMode);
            AnalyzerManager.applyConfiguration(instrumentation, config);
            if (instrumentation != null) {
                configureDataflow(baseUrl, instrumentation, config);
            }
            registerRemoteTasks();
        }

    }
}
