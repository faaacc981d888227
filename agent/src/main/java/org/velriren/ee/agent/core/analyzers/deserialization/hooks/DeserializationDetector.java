/*
 * Wraps JDK and library classes during instrumentation so that class resolution and command
 * execution call static hooks in DetectionReporter, which forward to the shared instance here.
 * Resolved class names are checked against a list of dangerous class-name suffixes. Command
 * executions are checked by scanning the current stack for deserialization or
 * expression-evaluation frames. A hit is reported against the frame that the vulnerability's stack
 * filter selects. When the stack runs through JMX, a data flow for the "JMX" application is opened
 * around the report and closed afterwards, while track and control open and close a per-thread
 * data flow for detections made outside a request.
 */
package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import java.io.ObjectInputStream;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.agent.core.analyzers.dataflow.StackTraceFilters;
import org.velriren.ee.agent.core.analyzers.messaging.HandleMessageVisitor;
import org.velriren.ee.agent.core.analyzers.stack.StackStrategyFactory;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy.ElementSelector;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventAware;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Detects untrusted deserialization of dangerous classes and command execution from deserialization stacks.
 */
public class DeserializationDetector extends DataFlowAnalyzer implements EventAware {

    private static final String objectInputStreamClassName = "java.io.ObjectInputStream";
    private static final String runtimeClassName = "java.lang.Runtime";
    private static final String processBuilderClassName = "java.lang.ProcessBuilder";
    private static final String converterLookupClassName = "com.thoughtworks.xstream.converters.ConverterLookup";
    private static final String kryoSerializerClassName = "com.esotericsoftware.kryo.Serializer";
    /**
     * Built with path instead of prefixed because createVisitor compares it with
     * getInternalClassName, whereas the dotted names above are compared with getClassName.
     */
    private static final String brokerHandlerClassName =
            LibraryPackages.SPRING.path("/messaging/simp/broker/AbstractBrokerMessageHandler");

    /**
     * Shared instance returned by getInstance. The static hooks in DetectionReporter report
     * through it.
     */
    private static final DeserializationDetector instance = new DeserializationDetector();

    /**
     * Vulnerability-specific selector, used to pick the reported frame and to trim traces for
     * debug logging; defaultClassFilter is used only when the raw trace is captured.
     */
    private final ElementSelector classFilter;
    private final ElementSelector defaultClassFilter = StackTraceStrategy.create();

    /**
     * Returns the eagerly created instance, so every static hook reports through one detector and
     * its per-thread tracking state.
     */
    public static final DeserializationDetector getInstance() {
        return instance;
    }

    /**
     * The filter depends on getId(), so it can only be built after the super call has set the
     * vulnerability type.
     */
    public DeserializationDetector() {
        super(VulnerabilityType.UNTRUSTED_DESERIALIZATION);
        this.classFilter = StackTraceFilters.forVulnerability(getId());
    }

    StackTraceElement[] captureStackTrace() {
        return StackStrategyFactory.getStrategy().getStackTrace(defaultClassFilter);
    }

    /**
     * className must be non-null because isDangerousClassName calls endsWith on it;
     * DetectionReporter drops null inputs before calling. The stack is captured only on a match,
     * so harmless classes cost just the suffix scan.
     */
    void checkSerializedClass(final String type, final String className) {
        if (isDangerousClassName(className)) {

            final StackTraceElement[] target = captureStackTrace();

            reportDetection(target, "Serialization type:" + type + " Class:" + className);
        }
    }

    /**
     * Reports only when the captured stack contains a deserialization or evaluation marker;
     * otherwise the command is merely logged. At trace level the whole filtered stack is logged,
     * and at debug level only its first element.
     */
    void checkCommandExecution(final String[] args) {
        StackTraceElement[] trace = captureStackTrace();

        if (isDeserializationStack(trace)) {
            reportDetection(trace, "Serialization type:" + "Runtime" + " Data:" + Arrays.asList(args));
        } else if (log.isDebugEnabled()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Command execution detected:" + Arrays.asList(args));

            StackTraceElement[] filteredTrace = StackStrategyFactory.getStrategy().filterStack(trace, classFilter);

            if (log.isTraceEnabled()) {
                sb.append('\n');

                for (StackTraceElement element : filteredTrace) {
                    sb.append(element).append('\n');
                }

                log.trace(sb.toString());
            } else {
                log.debug(sb.append(' ')
                        .append(filteredTrace[0])
                        .toString());
            }
        }
    }

    /**
     * The JMX check runs on the raw trace before the frame is located. The report sits inside try
     * so that a JMX data flow is torn down even if reporting throws; the frame's method name is
     * passed to the teardown.
     */
    void reportDetection(StackTraceElement[] trace, String message) {
        boolean jmx = hasJmxContext(trace);

        StackFrame frame = StackStrategyFactory.getStrategy().locateFrom(trace, classFilter);

        try {
            if (jmx) {
                setupDataFlow(Applications.getApplication("JMX"));
            }

            reporter.report(message, frame);
        } finally {
            if (jmx) {
                teardownDataFlow(frame.getMethodName());
            }
        }
    }

    /**
     * Threads on which track opened a data flow, so that control("stop") closes only those.
     */
    private final ThreadLocal<Boolean> tracking = new ThreadLocal<Boolean>();

    /**
     * Opens a data flow for the application of the loader (or the one named by source) when the
     * thread has none, so detections made outside a request, e.g. in a broker message, are
     * reported under that application.
     */
    public void track(String source, ClassLoader loader) {
        // Opens a flow only when no application is bound, and marks the thread only then, so a
        // later control("stop") never tears down a flow owned by a request. The loader's
        // application takes precedence; source is the fallback when the loader is null or unknown.
        if (ContextHolder.getApplication() == null) {
            Application app = loader != null ? Applications.forLoader(loader) : null;
            setupDataFlow(app != null ? app : Applications.getApplication(source));
            tracking.set(Boolean.TRUE);
        }
    }

    /**
     * "stop" closes the data flow that track opened on this thread; other commands are ignored.
     */
    public void control(String command) {
        // tracking is cleared before teardown, so a second "stop" on the same thread finds null
        // and does nothing.
        if ("stop".equals(command) && tracking.get() != null) {
            tracking.remove();
            teardownDataFlow(command);
        }
    }

    @Override
    public ProtectionType canBlock() {
        // Blocking is offered exactly when detection is enabled; otherwise NONE is returned.
        if (!canDetect()) {
            return ProtectionType.NONE;
        }

        return ProtectionType.BLOCK;
    }

    // Class name suffixes that flag a deserialized class as dangerous.
    private static final String[] dangerousClassNames = {
            LibraryPackages.APACHE.prefixed(".commons.fileupload.disk.DiskFileItem"),
            LibraryPackages.APACHE.prefixed(".commons.collections.functors.InvokerTransformer"),
            LibraryPackages.APACHE.prefixed(".commons.collections.functors.InstantiateTransformer"),
            LibraryPackages.APACHE.prefixed(".commons.collections4.functors.InvokerTransformer"),
            LibraryPackages.APACHE.prefixed(".commons.collections4.functors.InstantiateTransformer"),
            "org.codehaus.groovy.runtime.ConvertedClosure",
            "org.codehaus.groovy.runtime.MethodClosure",
            "org.codehaus.groovy.runtime.ConvertedClosure",
            "org.codehaus.groovy.runtime.MethodClosure",
            LibraryPackages.SPRING.prefixed(".beans.factory.ObjectFactory"),
            "coldfusion.syndication.FeedDateParser",
            "org.jpedal.io.ObjectStore",
            "com.sun.jna.Memory",
            "java.lang.ProcessBuilder",
            "com.sun.medialib.codec.jpeg.Encoder",
            "com.sun.medialib.codec.png.Decoder",
            "com.xuggle.ferry.AtomicInteger",
            "java.net.PlainDatagramSocketImpl",
            "groovy.util.Expando",
            LibraryPackages.APACHE.prefixed(".xalan.xsltc.trax.TemplatesImpl"),
            "com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl"
    };

    /**
     * Returns true if the class name ends with one of the dangerous class names.
     */
    private boolean isDangerousClassName(final String str) {
        // Suffix match: "org.codehaus.groovy.runtime.MethodClosure" matches its own entry, and so
        // would any name that merely ends with that text, such as
        // "x.org.codehaus.groovy.runtime.MethodClosure". The scan stops at the first hit.
        for (String className : dangerousClassNames) {
            if (str.endsWith(className)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if any frame's class starts with "com.sun.jmx"; each hit is logged at info level.
     */
    private boolean hasJmxContext(final StackTraceElement[] trace) {
        for (StackTraceElement element : trace) {
            if (element.getClassName().startsWith("com.sun.jmx")) {
                log.info("JMX context found");
                return true;
            }
        }

        return false;
    }

    /**
     * Method to identify deserialization execution stack traces.
     */
    boolean isDeserializationStack(final StackTraceElement[] trace) {
        // Walks from the innermost frame outwards and returns true at the first marker frame. Once
        // a SpelExpression setValue/getValue frame is seen, outer frames are also checked for
        // DataBinder.applyPropertyValues or broker handleMessage. Those checks only return earlier
        // with a specific log line, because isSpelSource alone already yields true at the end.
        // Example: [Runtime.exec, SpelExpression.getValue, Foo.bar] has no other marker and
        // returns true through the final return.
        boolean isSpelSource = false;

        for (StackTraceElement element : trace) {
            // Matches a readObject method on any class, not only on ObjectInputStream.
            if ("readObject".equals(element.getMethodName())) {
                log.info("readObject deserialization found");
                return true;
            }
            else if (matchesFrame(element, "com.thoughtworks.xstream.XStream", "fromXML")) {
                log.info("fromXML in XStream found");
                return true;
            }
            else if (matchesFrame(element, "com.opensymphony.xwork2.util.LocalizedTextUtil", "getDefaultMessage")) {
                log.info("getDefaultMessage in XWork");
                return true;
            } else if (matchesFrame(element, "com.opensymphony.xwork2.util.OgnlTextParser", "evaluate")) {
                log.info("OgnlTextParser deserialization found");
                return true;
            } else if (LibraryPackages.SPRING.prefixed(".expression.spel.standard.SpelExpression")
                    .equals(element.getClassName())
                    && ("setValue".equals(element.getMethodName()) || "getValue".equals(element.getMethodName()))) {
                isSpelSource = true;
            }
            // Also evaluated on the same element that just set the flag, so a frame is never
            // skipped.
            if (isSpelSource) {
                if (matchesFrame(element, LibraryPackages.SPRING.prefixed(".validation.DataBinder"), "applyPropertyValues")) {
                    log.info("Spring DataBinder SPEL binding found");
                    return true;
                } else if (matchesFrame(element, LibraryPackages.SPRING.prefixed(".messaging.simp.broker.AbstractBrokerMessageHandler"), "handleMessage")) {
                    log.info("Spring Broker SPEL binding found");
                    return true;
                }
            }

            if ("com.opensymphony.xwork2.ognl.OgnlUtil".equals(element.getClassName()) && ("compileAndExecute".equals(element.getMethodName()) || "getValue".equals(element.getMethodName()))) {
                log.info("Struts 2. CVE-2016-3081 (S2-032) or CVE-2017-11776 (S2-057): Remote Code Execution found!!");
                return true;
            }

            if (matchesFrame(element, LibraryPackages.APACHE.prefixed(".velocity.app.Velocity"), "evaluate")) {
                log.info("Velocity: Remote Code Execution found!!");
                return true;
            }

            if (matchesFrame(element, "com.alibaba.fastjson.JSON", "parseObject")) {
                log.info("FastJSON: Remote Code Execution found!!");
                return true;
            }

            if (matchesFrame(element, "com.sun.org.apache.xalan.internal.xsltc.runtime.AbstractTranslet", "transform")) {
                log.info("Xalan XSLT: Remote Code Execution found!!");
                return true;
            }

            if (matchesFrame(element, "com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl", "getTransletInstance")) {
                log.info("Xalan : Remote Code Execution found!!");
                return true;
            }

            if (matchesFrame(element, "bsh.Reflect", "invokeMethod")) {
                log.info("BeanShell (CVE-2016-2510) : Remote Code Execution found!!");
                return true;
            }

            if (matchesFrame(element, "com.sun.jndi.rmi.registry.RegistryContext", "decodeObject")) {
                log.info("JNDI Deserialization (related to CVE-2017-3241) : Remote Code Execution found!!");
                return true;
            }
        }
        return isSpelSource;
    }

    @Override
    public ClassVisitor createVisitor(ClassVisitor cv, InstrumentationHelper helper) {
        // The first matching branch wins, so a class gets at most one of these wrappers, and
        // classes matching none are returned unchanged. The converter-lookup branch also covers
        // implementors of the interface, and the Kryo branch also covers subclasses found among
        // the ancestors.
        if (runtimeClassName.equals(helper.getClassName())) {
            cv = new RuntimeExecVisitor(cv);
        } else if (processBuilderClassName.equals(helper.getClassName())) {
            cv = new ProcessBuilderStartVisitor(cv);
        } else if (objectInputStreamClassName.equals(helper.getClassName())) {
            cv = new ObjectInputStreamVisitor(cv);
        } else if (converterLookupClassName.equals(helper.getClassName())
                || helper.containsInterface(converterLookupClassName)) {
            cv = new XStreamConverterVisitor(cv);
        } else if (kryoSerializerClassName.equals(helper.getClassName())
                || helper.getAncestors().contains(kryoSerializerClassName)) {
            cv = new KryoSerializerVisitor(cv);
        } else if (brokerHandlerClassName.equals(helper.getInternalClassName())) {
            cv = new HandleMessageVisitor(cv);
        }
        return cv;
    }

    private boolean matchesFrame(StackTraceElement element, String className, String methodName) {
        return className.equals(element.getClassName()) && methodName.equals(element.getMethodName());
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        return Arrays.<Class<?>>asList(ObjectInputStream.class, Runtime.class, ProcessBuilder.class, AbstractMap.class, AbstractSet.class);
    }

    @Override
    public void onEvent(Event event) {
        // Only FILE_EXEC is handled: its data is cast to String and checked as a one-element
        // command. Other event types are ignored.
        switch (event.getType()) {
            case FILE_EXEC:
                checkCommandExecution(new String[]{(String) event.getData()});
                break;
        }
    }

}
