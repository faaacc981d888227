/*
 * Tracks data that enters through remote RMI or EJB calls and comes back out. When a class loads,
 * createVisitor wraps each class judged remote in an AdviceClassVisitor that targets this class's
 * static void methods matching the advice's enter and exit argument types. tagRmiArgs deep-taints
 * a remote call's arguments and caches them in the context. checkRmiReturn reports when the cached
 * array holds exactly the same objects as the returned one. Whether a class is remote is judged
 * from its bytecode and its parents' bytecode, and whether a call is remote is judged from the
 * stack. The static entry points work through the one shared instance.
 */
package org.velriren.ee.agent.core.analyzers.rmi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lib.org.objectweb.asm.AnnotationVisitor;
import lib.org.objectweb.asm.ClassReader;
import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.InputStatus;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.instrument.AdviceClassVisitor;

public class RmiDetectionAnalyzer extends DataFlowAnalyzer {

    /**
     * Created eagerly so that the static entry points, which advice invokes without an instance,
     * always have an analyzer to delegate to.
     */
    private static final RmiDetectionAnalyzer instance = new RmiDetectionAnalyzer();

    /**
     * Written as internal names with slashes and as a type descriptor, because they are compared
     * with what ASM's ClassReader and annotation visits produce.
     */
    private static final String REMOTE_INTERFACE = "java/rmi/Remote";
    private static final String SESSION_BEAN_INTERFACE = "javax/ejb/SessionBean";
    private static final String REMOTE_ANNOTATION = "Ljavax/ejb/Remote;";

    private static final Type ownerType = Type.getType(RmiDetectionAnalyzer.class);
    private static final Method ownerMethod;
    private static final Method ownerMethodAlt;

    static {
        // Found reflectively: the static void method of this class whose parameters match the
        // enter argument types becomes the entry advice, and the one matching the exit types below
        // becomes the exit advice.
        ownerMethod = Method.getMethod(ClassLoaderUtils.findVoidMethod(
            ClassLoaderUtils.STATIC_METHOD_PREDICATE, RmiDetectionAnalyzer.class, AdviceClassVisitor.ENTER_ARGUMENT_TYPES
        ));
        ownerMethodAlt = Method.getMethod(ClassLoaderUtils.findVoidMethod(
            ClassLoaderUtils.STATIC_METHOD_PREDICATE, RmiDetectionAnalyzer.class, AdviceClassVisitor.EXIT_ARGUMENT_TYPES
        ));
    }

    /**
     * Stack frame selector for reflection and JDK packages.
     */
    private final StackTraceStrategy.ElementSelector reflectionPackages
        = StackTraceStrategy.create("sun.reflect.", "java.lang.reflect.", "jdk.");

    public RmiDetectionAnalyzer() {
        super(
                VulnerabilityType.RMI_DETECTION,
                new AttackAnalyzer() {

                    @Override
                    public boolean isEnabled() {
                        return Inputs.shouldInstrument(VulnerabilityOriginType.RMI);
                    }

                    @Override
                    public DetectionPolicy getAppDetectionPolicy(final Application application) {
                        return Inputs.getInputs().get(VulnerabilityOriginType.RMI).getAppDetectionPolicy();
                    }

                    @Override
                    public void setProperties(final Map<String, String> map) {
                        // do nothing
                    }

                    @Override
                    public Map<String, String> getProperties() {
                        return Collections.emptyMap();
                    }
                }
        );
    }

    /**
     * Returns the shared instance.
     */
    public static RmiDetectionAnalyzer getInstance() {
        return instance;
    }

    @Override
    public ClassVisitor createVisitor(ClassVisitor cv, InstrumentationHelper helper) {
        cv = super.createVisitor(cv, helper);
        // Parent bytecode is read through the loader, so a class without one gets only the
        // parent's visitor.
        if (helper.getLoader() != null) {
            if (DataFlowAnalyzer.isNotExcluded(helper.getClassName())
                    && isRemoteType(helper.getLoader(), helper.getInterfaces(), helper.getSuperClassName(), helper.getClassName())) {
                // The advice visitor goes outside the parent's visitor, so it sees each class
                // event first and passes it down the chain.
                cv = new AdviceClassVisitor(ownerType, ownerMethod, ownerMethodAlt, cv, helper.getClassName());
            }
        }
        return cv;
    }

    /**
     * Decides whether the current call came in through an RMI or EJB remote
     * server. Calls made while an HTTP request is active are never treated as remote. The frame
     * indexes refer to the stack returned for reflectionPackages.
     */
    public boolean isRemoteCall(){
        // Checks if we have an HTTP request and skip the analysis
        if (ContextHolder.getHttpRequest() != null) {
            return false;
        }
        // The selector decides which frames this stack holds, so the fixed indexes below depend on
        // it.
        final StackTraceElement[] stacktrace = stackTraceProvider.getStackTrace(reflectionPackages);
        if(stacktrace.length > 1 &&
                stacktrace[1].getClassName().equals("sun.rmi.server.UnicastServerRef")) {
            return true;    
        } else if(stacktrace.length > 1 &&
                stacktrace[1].getClassName().contains("jboss")) {
            for (StackTraceElement e : stacktrace) {
                if (e.getClassName().contains("LocalEjbReceiver")) {
                    return false;
                }
                if (e.getClassName().equals("org.jboss.as.ejb3.remote.protocol.versionone.MethodInvocationMessageHandler")) {
                    return true;
                }
            }
            return true;
        } else if(stacktrace.length > 2 &&
                stacktrace[2].getClassName().startsWith("weblogic.rmi.")) {
            return true;            
        } else {
            // Websphere RMI server
            for (StackTraceElement e : stacktrace) {
                if (e.getClassName().startsWith("com.ibm.rmi.")) {
                    return true;
                }
            }       
        }
        return false;
    }

    /**
     * Names the application after the file or directory the class was loaded from, cut at its
     * first dot. For example, a location ending in orders.v2.jar gives "orders". A name that
     * starts with a dot keeps its full text, and a "classes" directory gives "RMIServer".
     */
    private static String getApplicationName(final String className, final ClassLoader kl) {
        String appName;
        try {
            final Class<?> clazz = kl.loadClass(className);
            final String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
            appName = new File(path).getName();
            final int extension = appName.indexOf(".");
            if (extension > 0) {
                appName = appName.substring(0, extension);
            }
            if (appName.equals("classes")) {
                appName = "RMIServer";
            }
        } catch (Exception e) { // Fall back to the default application name
            // A null code source makes getLocation throw a NullPointerException, which this catch
            // also covers, so such classes fall back to the default name.
            appName = "RMIServer";
        }
        return appName;
    }


    /** Taints the arguments of an incoming remote call and keeps them in the context cache. */
    public static void tagRmiArgs(final String className, final String methodName, final Object args, final ClassLoader kl) {
        getInstance().tagRmiArgsInstance(className, methodName, args, kl);
    }

    private void tagRmiArgsInstance(final String className, final String methodName, final Object args, final ClassLoader kl) {
        // Calls that are not remote leave no cache entry, so the matching return check finds
        // nothing cached for them.
        if (isRemoteCall()) {
            final LocalDataFlowHolder holder = getDataFlowHolder(Applications.getApplication(getApplicationName(className, kl)));
            // The array reference cached here, keyed by this analyzer, is what checkRmiReturn
            // later compares element by element.
            ContextHolder.getContext().putCacheData(this, args);
            taintDeep(holder.getTaintedObjects(), args);
        }
    }

    /** Reports the remote call when its arguments match the ones cached on entry, and clears the cache. */
    public static void checkRmiReturn(final Object retObj, final String className) {
        getInstance().checkRmiReturnInstance(retObj, className);
    }

    /**
     * Both values are cast to Object[], so a non-array return value fails here with a
     * ClassCastException. The cache is cleared only when the arrays match.
     */
    private void checkRmiReturnInstance(final Object retObj, final String className) {
        final LocalDataFlow localDataFlow = ContextHolder.getLocalDataFlow();
        final Context cd = ContextHolder.getContext();
        if (localDataFlow != null) {
            final Object taintedObjs = cd.getCacheData(this);
            // Two nulls count as a match, so with nothing cached, a null return still reports.
            if (sameElements((Object[])taintedObjs, (Object[])retObj)) {
                cd.putCacheData(this, null);
                reportDetection(className);
            }
        }
    }

    /**
     * Compares by identity, position by position. [x, y] against [x, y] holding the same objects
     * matches, but equal yet distinct strings do not. One null side, or arrays of different
     * lengths, gives false.
     */
    private static boolean sameElements(final Object[] a, final Object[] b) {
        boolean result = false;
        if (a == null && b == null) {
            result = true;
        }
        if (a != null && b != null && a.length == b.length) {

            result = true;
            for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) {
                    result = false;
                    break;
                }

            }
        }
        return result;
    }

    @Override
    public void start(final Instrumentation inst) {
        super.start(inst);
        // The parent's startup runs before the one-time initialisation.
        initOnce(inst);
    }

   private void taintDeep(final TaintedObjects taintedObjects, final Object args) {
       // Without a TaintedObjects store the arguments stay untainted, though they are still
       // cached.
       if (taintedObjects != null) {
           taintedObjects.deepTaint(args, VulnerabilityOriginType.RMI);
       }
    }

    /** Checks if this is a remote type or not. Inspects the class graph if needed. */
    private boolean isRemoteType(final ClassLoader kl, final List<String> interfaces, final String superName, final String className) {
        // The recursive calls pass a null className, so each parent's annotation is checked in the
        // loop through p instead.
        if (className != null && hasRemoteAnnotation(kl, className.replaceAll("\\.", "/"))) {
             return true;
        }
        // Copied because interfaces may be a fixed-size Arrays.asList view, as it is on recursion,
        // which cannot take the added superclass.
        final List<String> parents = new ArrayList<String>(interfaces);
        if (superName != null && !superName.isEmpty()) {
             parents.add(superName);
        }
        for (String p : parents) {
              final InputStream classStream = kl.getResourceAsStream(p + ".class");
            try {
                final ClassReader reader = new ClassReader(classStream);
                final List<String> entities = Arrays.asList(reader.getInterfaces());
                // A parent counts if it is Remote or SessionBean itself, directly implements
                // either one, carries @Remote, or has such an ancestor. The recursion stops at a
                // class with no interfaces and no superclass, as java/lang/Object has.
                if ((REMOTE_INTERFACE.equals(p)) ||
                    (SESSION_BEAN_INTERFACE.equals(p)) ||
                    (entities.contains(REMOTE_INTERFACE)) ||
                    (entities.contains(SESSION_BEAN_INTERFACE)) ||
                    (hasRemoteAnnotation(kl, p)) ||
                    (isRemoteType(kl, entities, reader.getSuperName(), null))) {
                    return true;
               }
            } catch (IOException e) {
                // Can't read the parent class, move along
            } finally {
                  IOUtils.closeQuietly(classStream);
            }
       }
       return false;
    }

    /** Checks if the class declaration has a javax.ejb.Remote annotation. */
    private boolean hasRemoteAnnotation(final ClassLoader kl, final String className) {
        // A one-element array, so that the anonymous visitor can set the flag from inside.
        final boolean[] found = new boolean[1];
        InputStream classStream = null;
        try {
            classStream = kl.getResourceAsStream(className + ".class");
            final ClassReader reader = new ClassReader(classStream);
            final ClassVisitor cvz = new ClassVisitor(DataflowProxy.API) {
                @Override
                public AnnotationVisitor visitAnnotation(final String desc, final boolean vis) {
                    // ClassVisitor.visitAnnotation receives only class-level annotations, so a
                    // method or field annotated @Remote does not count.
                    if (REMOTE_ANNOTATION.equals(desc)) {
                        found[0] = true;
                    }
                    return super.visitAnnotation(desc, vis);
                }
            };
            reader.accept(cvz, 1);
        } catch (Exception e) { // A class that can't be read is treated as not annotated
        } finally {
            IOUtils.closeQuietly(classStream);
        }
        return found[0];
    }

}
