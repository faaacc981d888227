/*
 * Base for analyzers that consume tainted data from the data-flow instrumentation. Subclasses call
 * initOnce from start. It obtains the shared DataFlow and activates it only once, guarded by a
 * static flag, so only the instance that ran it holds a non-null dataFlow. createVisitor wraps a
 * class in a ClassHookAdapter only when that DataFlow exists and the SQL-injection analyzer's
 * class filter accepts the class. scanRequest checks request-origin tainted strings as attacks.
 * reportTainted hands a tainted value to the reporter and trims long XSS values around their
 * tainted ranges.
 */
package org.velriren.ee.agent.core.analyzers.dataflow;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.InstrumentingAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.InstrumentationClassFilter;
import org.velriren.ee.agent.core.analyzers.instrument2.AnalyzerLocator;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.support.DataFlowActivator;
import org.velriren.ee.dataflow.api.DataFlow;
import org.velriren.ee.dataflow.api.DataFlowHolder;
import org.velriren.ee.dataflow.asm.instrument.ClassHookAdapter;

/**
 * Base {@link VulnerabilityAnalyzer} fed with the tainted data collected by the
 * data-flow instrumentation.
 */
public class DataFlowAnalyzer extends VulnerabilityAnalyzer implements InstrumentingAnalyzer {

    /**
     * Set by setup; canDetect also reports true without it when the portable-core property is
     * enabled.
     */
    protected boolean enabled = false;
    
    /**
     * Assigned only in initDataFlow; an instance whose initOnce found the static flag already set
     * keeps null here and returns visitors unchanged.
     */
    private DataFlow dataFlow;
    /**
     * Cached lazily from the SQL-injection analyzer's status on the first isInstrumentable call
     * and shared by all instances.
     */
    private static InstrumentationClassFilter sqlStatus;
    /**
     * Static, so activation in initOnce happens once for every analyzer loaded by this class
     * loader.
     */
    private static boolean instrumented;
    /**
     * Built at class load by turning a hex string into bytes and then into a String with the
     * platform default charset; it is then listed among the excluded prefixes.
     */
    private static final String excludedPrefix = new String(hexToBytes("636f6d2e636f6e7472617374"));
    
    /**
     * Sorted once at class load; matching is by prefix, so "java." also excludes every subpackage,
     * and entries such as "$Proxy" or "Routes$$" match class-name stems rather than packages.
     */
    private static final String[] excludedPrefixes = StringUtils.sort("java.", "javax.", "jdk.", "com.sun.", "$Proxy", "com.apple.java", "com.apple.crypto", "sun.",
            LibraryPackages.JREGEX.prefix(), LibraryPackages.SLF4J.prefix(), LibraryPackages.JERICHO.prefix(), LibraryPackages.SPRING.prefix(), LibraryPackages.JSQLPARSER.prefix(), LibraryPackages.OBJECTWEB.prefix(), LibraryPackages.JSOUP.prefix(),
            "com.opensymphony.", "org.aspectj", "aj.org.objectweb", "freemarker.", "com.dwr", "com.mysql.", "org.sqlite.",
            "org.gjt.mm.mysql.", "oracle.", "org.hsqldb.", "org.postgresql.", "ognl.", "org.dom4j.", "nu.xom", "org.junit.", "org.ietf",
            "org.osgi", "junit.", "org.jaxen.", "org.jdom.", "org.sl4j.", "org.w3c.", "org.xml.", "com.ctc", "org.eclipse", "javassist.",
            "javolution.", LibraryPackages.GSON.prefix(), "antlr.", "org.antlr.", "bsh.", "org.quartz.", "org.htmlparser.", "org.owasp.java",
            "org.owasp.esapi", "com.ibm.", "org.omg.", "org.hibernate.", "com.thoughtworks.", "org.xerial.snappy", "org.joda",
            "jva_cup.", "org.cyberneko.", "org.stringtemplate.", "org.aopalliance.", "net.sf.cglib.", "net.sf.ehcache.",
            "net.sf.beanlib.", "net.jcip", "org.codehaus.", "edu.emory.", "com.atlassian.jira", "com.ocpsoft", "org.jboss",
            "com.mchange", "org.egothor.", "com.jcraft.", "org.jruby", "org.yecht", "org.mortbay", "net.sf.jasperreports",
            "com.fasterxml", excludedPrefix,"org.bouncycastle",
            "com.fasterxml", "org.python", "groovy", "coldfusion", "jrun", "jrunx.", "ch.qos.", "org.gradle.",
            "org.openxmlformats.", "com.mongodb.", "macromedia.", "org.grails",
            LibraryPackages.H2.prefix(), LibraryPackages.H2_LIB.prefix(), "org.primefaces", "serp.", "nanoxml.", "grails.",
            "sl.org.objectweb.asm", "org.directwebremoting", "play.", "ch.qos", "System.", "Microsoft.", "PipelineStepManager.",
            "CallHandlerExecutionStep.", "MySql.", "Routes$$" , "scala." , "akka." , "sbt." , "weblogic.", "io.netty",
            "io.dropwizard", "org.richfaces" , "com.esotericsoftware." , "com.thoughtworks.xstream" , "jersey.repackaged","org.velriren.","com.prirarex.",
            "com.codahale","com.ning","net.nicholaswilliams.","org.xnio.","com.arjuna.","org.infinispan.", "__redirected.", LibraryPackages.LIB.prefix(), LibraryPackages.LIBL.prefix(), "com.bea", "com.oracle.", "kodo.",
            "com.rsa.", "netscape.", "com.octetstring.", "com.solarmetric.", "schemacom_bea_xml", "com.certicom",
            "com.octetstring.", "uk.ltd.getahead", "org.glassfish.",
            "org.jvnet.", "commonj.work.",
            "gnu.", "EDU.oswego", "org.jnp", "org.jboss.", "org.ajax4jsf", "org.picketbox",
            "com.jprofiler.", "cryptix.", "com.safelayer", "lib.com.octo.captcha", "com.lowagie.", "liquibase.",
            "io.undertow", "com.liferay.", "com.itext.", "com.adobe.", "org.wildfly.", "io.vertx.ext", "io.vertx.core",
            "io.jsonwebtoken");

    public DataFlowAnalyzer(VulnerabilityType type) {
        super(type);
    }

    public DataFlowAnalyzer(VulnerabilityType type, AttackAnalyzer attackAnalyzer) {
        super(type, attackAnalyzer);
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        // No classes to retransform at this level; SpringFormAnalyzer overrides this per working
        // mode.
        return Collections.emptyList();
    }

    @Override
    public void setup(Instrumentation instrumentation) {
        // Only flips the detection flag; data-flow activation waits for initOnce.
        this.enabled = true;
    }

    @Override
    public void start(Instrumentation instrumentation) {
    }

    @Override
    public boolean canDetect() {
        return enabled || ConfigProperty.PORTABLE_CORE_ENABLED.isEnabled();
    }

    protected void initOnce(Instrumentation instrumentation) {
        // Check-then-set on a static flag, so the first caller across all subclasses performs
        // initDataFlow.
        if (!instrumented) {
            instrumented = true;
            initDataFlow(instrumentation);
        }
    }

    protected void scanRequestValues() {
        scanRequest(null);
    }

    /**
     * Checks as possible attacks the tainted request values (except the query
     * string) contained in the given value, or all of them when it is null.
     */
    protected void scanRequest(String value) {
        // Lowercases only the filter text before the containment test below; null keeps the scan
        // unfiltered.
        value = value != null ? value.toLowerCase() : null;
            final TaintedObjects taintedObjects = getTaintedObjects();
            if (taintedObjects != null) {
                for (TaintedObject objectToScan: taintedObjects.getAll()) {
                    Object objectToScanValue = objectToScan.getValue();

                    // Only String values of request origin qualify, and the entry whose parameter
                    // name is "QueryString" is skipped.
                    if (objectToScanValue instanceof String && objectToScan.getVulnerabilityOrigin() == VulnerabilityOrigin.REQUEST &&
                            !"QueryString".equals(objectToScan.getParameterName())) {
                        // Example: value "<p>abc</p>" and tainted value "abc" give a containment
                        // match, so that value is checked.
                        if (value == null || value.contains((String) objectToScanValue)) {
                            // The tainted string is passed as both the first and second argument
                            // of buildAttack, together with its tainted object.
                            this.checkAttack(buildAttack((String) objectToScanValue, (String) objectToScanValue, objectToScan));
                        }

                    }

                }
            }
    }

    private boolean isInstrumentable(InstrumentationHelper helper) {
        if (sqlStatus == null) {
            // Throws ClassCastException if that analyzer's status is not an
            // InstrumentationClassFilter.
            sqlStatus = (InstrumentationClassFilter) AnalyzerLocator.find(VulnerabilityType.SQL_INJECTION).getStatus();
        }
        ClassLoader loader = helper.getLoader();
        // The loader's class name goes to the filter, or null for the bootstrap loader; dataFlow
        // is checked first so an inactive instance never consults the filter.
        return dataFlow != null
                && sqlStatus.shouldInstrument(loader != null ? loader.getClass().getName() : null, helper.getInternalClassName());
    }

    @Override
    public ClassVisitor createVisitor(ClassVisitor visitor, InstrumentationHelper helper) {
        // When not instrumentable, the original visitor is returned and the class passes through
        // untouched.
        return isInstrumentable(helper) ? new ClassHookAdapter(visitor, dataFlow, helper.getInternalClassName()) : visitor;
    }

    private void initDataFlow(Instrumentation instrumentation) {
        dataFlow = DataFlowHolder.getInstance();
        // Activation happens exactly once per JVM via initOnce.
        new DataFlowActivator(dataFlow).activate();
    }

    public static boolean isNotExcluded(String className) {
        // True when no prefix in excludedPrefixes starts the given name.
        return !StringUtils.existPrefixWithinArray(excludedPrefixes, className);
    }

    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Reads two hex digits per byte, so the input must have even length; an odd length makes
        // charAt(i + 1) throw. Example: "41" gives (4 << 4) + 1 = 65.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    protected void reportTainted(TaintedObject<?> source, Supplier<StackFrame> supplier) {
        final String str = source.getValueAsString();
        final String tainted = TaintedUtils.formatTainted(source, str);
        String reportedValue = str;
        // Only the XSS type is trimmed, compared by equals on the id. Example: consolidated ranges
        // [1500,1520] and [3000,3010] give begin 1500 and end min(2500, 3010) = 2500, so the
        // reported value is characters 1500 to 2499.
        if (getId().equals(VulnerabilityType.XSS) && str.length() > 1_000) {
            final List<Range> ranges = TaintedUtils.consolidatedRanges(source.getRanges());
            if (!ranges.isEmpty()) {
                int begin = ranges.get(0).getStart();
                int end = Math.min(begin + 1_000, ranges.get(ranges.size() - 1).getEnd());
                // The outer min keeps end within the string when the last range ends beyond it.
                reportedValue = reportedValue.substring(begin, Math.min(str.length(), end));
            }
        }
        // The trimmed text is what gets displayed, while the tainted markup is formatted from the
        // full string.
        reporter.submitStackFrame(reportedValue, tainted, supplier, scoreOf(source), source);
    }

    public static void runOnContextLoader(Runnable r) {
        // Runs r under the current thread's context class loader, which may be null.
        Applications.runOnLoaderContext(Thread.currentThread().getContextClassLoader(), r);
    }

    public static void runWithLoader(ClassLoader contextLoader, Runnable r) {
        ClassLoader prior = Thread.currentThread().getContextClassLoader();
        // Prefers the thread's current context loader and falls back to the given one only when
        // none is set.
        Applications.runOnLoaderContext(prior != null ? prior : contextLoader, r);
    }

    protected Class<?> loadClassOrNull(String className) {
        try {
            // Uses this class's defining loader and initializes the class; absence yields null.
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // Silently ignore it
        }
        return null;
    }
}
