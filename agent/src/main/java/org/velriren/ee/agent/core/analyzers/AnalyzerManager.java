/*
 * Builds the shared set of protection analyzers, registers it in the service registry, and later
 * uses it to hook bytecode instrumentation into the running JVM. initialize must run before
 * instrumentAtStartup, because the startup path reads the static analyzers field that initialize
 * fills. At startup each selected instrumenting analyzer is started and wrapped in a
 * VisitorFactory registered with the ClassRetransformer. Then the classes those analyzers name are
 * retransformed. VisitorFactory adapts one analyzer to the visitor chain, falling back to the
 * incoming visitor whenever the analyzer yields none or fails.
 */
package org.velriren.ee.agent.core.analyzers;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.classloader.AgentTransformer;
import org.velriren.ee.agent.core.analyzers.instrument.DefaultAnalyzers;
import org.velriren.ee.agent.core.analyzers.http.HttpAnalyzerRegistry;
import org.velriren.ee.agent.core.analyzers.instrument2.ClassVisitorFactory;
import org.velriren.ee.agent.core.analyzers.instrument2.InstrumentationSetup;
import org.velriren.ee.agent.core.analyzers.instrument2.InstrumentingTransformer;
import org.velriren.ee.agent.core.analyzers.attack.OriginInputStatus;
import org.velriren.ee.agent.core.analyzers.dataflow.DependencyAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.SqlInjectionAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.XssAnalyzer;
import org.velriren.ee.agent.core.management.ClassRetransformer;
import org.velriren.ee.agent.core.management.ProtectionAnalyzers;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.WorkingMode;

/**
 * Registers the analyzers and instruments the application.
 */
@SuppressWarnings("unchecked")
public class AnalyzerManager {

	static final Logger LOG = LoggerFactory.getLogger("AnalyzerManager");

	/**
	 * Null until initialize runs; instrumentAtStartup dereferences it with no null check.
	 */
	static ProtectionAnalyzers analyzers;

    /**
     * starts the default analyzers
     */
    public static void initialize() {
        ServiceRegistry registry = ServiceRegistryFactory.get();
        analyzers = new ProtectionAnalyzers();
        // Registered under the Analyzers interface so other components can look the same instance
        // up through the registry.
        registry.registerService(Analyzers.class, analyzers);
        // Analyzers are gathered into a local list in a fixed order (dependency, XSS, SQL
        // injection, defaults, HTTP) and added to the shared set in one call.
        OriginInputStatus.registerDefaults();
        //Dataflow analyzers
        List<Analyzer> protectedAnalyzers = new ArrayList<Analyzer>();
        //dependency analyzer
        protectedAnalyzers.add(new DependencyAnalyzer());
        //XSS analyzer
        protectedAnalyzers.add(new XssAnalyzer());
        //SQL Injection analyzer
        protectedAnalyzers.add(SqlInjectionAnalyzer.getInstance());
        //Default analyzers
        protectedAnalyzers.addAll( DefaultAnalyzers.createAnalyzers());
        //HTTP analyzers
        protectedAnalyzers.addAll( HttpAnalyzerRegistry.createAnalyzers());
        //Resource analyzers (FileExec, SocketConnection) are already in DefaultAnalyzers
        //End protected analyzers
        analyzers.addAll(protectedAnalyzers);

    }

	/**
	 * The setup install is skipped when no Instrumentation is given, but config.apply still runs;
	 * any checked or runtime failure surfaces as a RuntimeException.
	 */
	public static void applyConfiguration(Instrumentation inst, ConfigurationService.Config config) {
	    try {
	        if (inst!=null)
	            InstrumentationSetup.install(inst);
	        config.apply();
	    }
	    catch (Exception e) {
	        throw new RuntimeException("Error while instrumenting setup", e);
	    }
	}

    /**
     * instruments the application
     */
    public static void instrumentAtStartup(Instrumentation inst, StringConsumer analyzerInitializer) {
        try {
            // With a null Instrumentation the whole method does nothing.
            if (inst!=null) {
                inst.addTransformer(new AgentTransformer(inst, analyzerInitializer));
                // Passes false where the selection below passes excludeDisabled(), so setup can
                // reach analyzers that are never started.
                for (InstrumentingAnalyzer analyzer : analyzers.getAnalyzers(InstrumentingAnalyzer.class, false)) {
                    analyzer.setup(inst);
                }

                List<InstrumentingAnalyzer> selected = analyzers.getAnalyzers(InstrumentingAnalyzer.class, excludeDisabled());
                ClassRetransformer transform = ServiceRegistryFactory.get(ClassRetransformer.class); 
                for (InstrumentingAnalyzer analyzer : selected) {
                    analyzer.start(inst);
                    // Each started analyzer gets its own factory, so one transformer entry exists
                    // per selected analyzer.
                    transform.registerTransformer(new VisitorFactory(analyzer));
                }

                // A set, so a class named by several analyzers is retransformed only once.
                Set<Class<?>> classes = new HashSet<Class<?>>();
                //ensure those classes are loaded
                for (String className : Arrays.asList("com.sun.xml.internal.bind.api.Bridge", "com.sun.xml.bind.api.Bridge") )
                {
                    // Lookup failures are ignored, so only the variants present on this JVM are
                    // added.
                    try {
                        classes.add(Class.forName(className));
                    } catch (Exception e) {
                    }
                }
                for (InstrumentingAnalyzer analyzer : selected) {
                    classes.addAll(analyzer.getInstrumentedClasses());
                }
                //retransform passing classes
                for (Class<?> c : classes)
                {
                    try {
                        // A failing class is logged and the loop moves on, so one bad class does
                        // not stop the others.
                        if (c!=null)
                            transform.retransformClass(c);
                    }
                    catch (Exception e) {
                        LOG.error("Required:"+c+" that could not be instrumented", e);
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions not caught per class abort the rest of startup instrumentation.
            throw new RuntimeException("Error while instrumenting startup", e);
        }
    }

    /**
     * whether disabled analyzers are left out, depending on the working mode
     */
    static boolean excludeDisabled()
    {
    	// Inverts the working mode's flag: a mode that includes disabled analyzers yields false
    	// here.
    	return ! WorkingMode.valueOf().includeDisabledAnalyzers();
    }

	static class VisitorFactory implements ClassVisitorFactory {
		InstrumentingAnalyzer analyzer;

		public VisitorFactory(InstrumentingAnalyzer analyzer) {
			this.analyzer = analyzer;
		}

		@Override
		public ClassVisitor visitClass(InstrumentationHelper helper, ClassVisitor cv) {
            try {
                // A null result means the analyzer leaves this class alone, so the incoming
                // visitor is returned and the chain stays intact.
                ClassVisitor v = analyzer.createVisitor(cv, helper);
                if (v==null)
                	return cv;
				return v;
			}
			catch (Throwable e) {
				// Catches Throwable so even an Error from one analyzer only drops that analyzer's
				// visitor for this class.
				LOG.error("Error building visitor for "+analyzer.getId()+" for class:"+helper.getClassName(), e);
				return cv;
			}
		}

		@Override
		public boolean isEnabledFor(String className) {
			// The class name is ignored; the answer depends only on the analyzer's current status,
			// read at each call.
			return analyzer.getStatus().isEnabled();
		}

		@Override
		public String toString() {
			return analyzer.getId().toString();
		}

        @Override
        public void logMessage(String message) {
            // Four analyzer ids log at trace level and all others at debug; isLogEnabled uses the
            // same split, so both switches must list the same ids.
            switch(analyzer.getId()) {
                case HARDCODED_KEY:
                case XSS:
                case SQL_INJECTION:
                case HARDCODED_PASSWORD:
                    InstrumentingTransformer.LOG.trace(message);
                    break;
                default:
                    InstrumentingTransformer.LOG.debug(message);

            }
        }

        @Override
        public boolean isLogEnabled() {
            switch(analyzer.getId()) {
                case HARDCODED_KEY:
                case HARDCODED_PASSWORD:
                case XSS:
                case SQL_INJECTION:
                    return InstrumentingTransformer.LOG.isTraceEnabled();
                default:
                    return InstrumentingTransformer.LOG.isDebugEnabled();
            }

        }
	}

}
