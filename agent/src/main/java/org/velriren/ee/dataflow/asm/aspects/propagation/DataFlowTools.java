package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.CommandAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.web.MediaType;
import org.velriren.ee.dataflow.api.ConstructorCallback;
import org.velriren.ee.dataflow.api.DataFlow;
import org.velriren.ee.dataflow.asm.aspects.source.HardCodedSourceAspect;

/**
 * Base class that contains the shared HDIV DataFlow helpers used by the aspects.
 */
public class DataFlowTools {

    private static final Logger logger = LoggerFactory.getLogger("DataFlowTools");

    /**
     * Does nothing.
     */
    public static void setDataFlow(DataFlow dataFlow) {
    }
    
    /**
     * This is the object budget for findDeeplyTainted, shared across the whole traversal of one
     * query graph.
     */
    public static final int MAX_OBJECTS = 501;
    /**
     * This is the nesting limit per path from the query root. Deeper objects are not inspected.
     */
    public static final int MAX_DEPTH = 10;

    /**
     * This is read once at class initialization, so later changes to the working mode do not
     * affect markXssSecure.
     */
    private static final boolean duplicateXssEscaping = WorkingMode.valueOf().duplicateXSSEscaping();

    private static ClassLoader defaultClassLoader() {
        // A null loader means this class was loaded by the bootstrap loader.
        // getPlatformClassLoader only exists from Java 9, so it is reached through reflection, and
        // older runtimes fall back to the system loader.
        if (DataFlowTools.class.getClassLoader() == null) {
            try {
                return (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
            } catch (Exception e) {
                return ClassLoader.getSystemClassLoader();
            }
        }
        else {
            return DataFlowTools.class.getClassLoader();
        }
    }

    /**
     * Helper that loads a module using the default classloader.
     * 
     * @param serviceClass
     *            service interface to be instantiated.
     * @return the instance of class name
     * @param <T>
     *            service type
     */
    public static <T> T loadModular(final Class<?> serviceClass) {
        return loadImplementation(serviceClass, defaultClassLoader());
    }

    /**
     * Helper that loads a module using the passed in classloader.
     * 
     * @param serviceClass
     *            service interface to be instantiated.
     * @param classLoader
     *            the classloader to use.
     * @return the instance of class name
     * @param <T>
     *            service type
     */
    protected static <T> T loadImplementation(final Class<?> serviceClass, final ClassLoader classLoader) {
        // The implementation is found by naming convention. For example, a.b.Service loads
        // a.b.ServiceImpl, which needs an accessible no-arg constructor.
        final String className = serviceClass.getName() + "Impl";
        return instantiateModule(className, classLoader);
    }

    protected static <T> T instantiateModule(final String className, final ClassLoader classLoader) {
        try {
            return (T) ClassLoaderUtils.loadClass(className, classLoader).newInstance();
        }
        catch (Throwable ex) {
            // Any Throwable, including linkage errors, is wrapped so callers only see a
            // RuntimeException naming the class.
            throw new RuntimeException("Error loading module " + className, ex);
        }
    }

    /**
     * Marks {@code str} as XSS secure when {@code obj} is tainted.
     *
     * @param str string to be marked
     * @param obj   string whose taint information is used
     * @return the marked string
     */
    protected static String markXssSecure(String str, String obj) {
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null) {
            TaintedObject taintedObject = to.get(obj);
            if(taintedObject != null) {
                // The escaped value may be the very same instance as the input; optionally mark a copy instead
                if (duplicateXssEscaping && str == obj) {
                    str = new String(str);
                }
                to.markAsSecure(SecureMark.XSS, str, taintedObject);
            }
        }
        // Callers must use the returned value, because it can be a new instance distinct from the
        // one passed in.
        return str;
    }

    /**
     * Same as {@code markXssSecure(String, String)}, but using the given {@code SecureMark}.
     *
     * @param mark the {@code SecureMark} to be set on {@code str}
     * @param str the string to be marked
     * @param source the source string whose taint information is used
     * @return the string {@code str}
     * @see DataFlowTools#markXssSecure(String, String)
     */
    protected static String markSecure(SecureMark mark, String str, String source) {
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null) {
            final TaintedObject taintedObject = to.get(source);
            if(taintedObject != null) {
                to.markAsSecure(mark, str, taintedObject);
            }
        }
        return str;
    }

    /**
     * Marks the tainted object registered for the string as XSS secure.
     *
     * @param str the string to be marked
     */
    protected static void markSqlSecure(final String str) {
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null) {
            TaintedObject taintedObject = to.get(str);
            if (taintedObject != null) {
                taintedObject.markAsSecure(SecureMark.XSS);
            }
        }
    }

    /**
     * Taints {@code str} from {@code charSequence} using the tainted objects of the current context.
     *
     * @param str the {@code CharSequence} to be tainted
     * @param charSequence the possible source of the taint
     * @param determineRangesByValue if {@code true}, the ranges are determined by value
     * @param newRanges the ranges to attach
     * @return  the {@code str} received
     */
    static <T extends CharSequence> T taintSequence(T str, CharSequence charSequence, boolean determineRangesByValue, Range... newRanges) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        return taintSequenceWith(to, str, charSequence, determineRangesByValue, newRanges);
    }

    static <T extends CharSequence> T taintSequenceWith(TaintedObjects to, T str, CharSequence charSequence,
                                                        boolean determineRangesByValue, Range... newRanges) {
        // Null and empty targets are never registered, since they have no characters to carry
        // ranges.
        if (to != null && str != null && str.length() != 0) {
            to.taintIfInputIsTainted(str, charSequence, determineRangesByValue, newRanges);
        }
        return str;
    }

    /**
     * Taints {@code str} from {@code obj} with the given ranges.
     *
     * @param str the object to be tainted
     * @param obj the possible source of the taint
     * @param ranges the ranges to attach
     * @return  the {@code str} received
     */
    protected static <T> T taintWith(T str, Object obj, Range... ranges) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null) {
            // Unlike taintSequenceWith, this path has no null or empty check on str.
            to.taintIfInputIsTainted(str, obj, false/*determineRangesByValue*/, ranges);
        }
        return str;
    }


    /**
     * Registers {@code str} as hardcoded when {@code obj} is hardcoded.
     *
     * @param str the object which will be marked or not depending on whether {@code obj} is hardcoded
     * @param obj the object checked against the hardcoded registry
     * @return the result of the hardcoded registry
     */
    protected static <T> T addIfHardCoded(T str, Object obj) {
        return HardCodedSourceAspect.getHardCodedObjects().addIfInputIsHardCoded(str, obj);
    }

    /**
     * Adds the info to the info pipeline of the current application.
     *
     * @return the pipeline's result, or {@code false} if there is no application
     */
    public static boolean addInfo(SecurityInfo info) {
        Application application = ContextHolder.getApplication();
        if (application != null) {
            return application.getInfoPipeline().addInfo(info);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T invokeMethod2(Object obj, String methodName, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // Parameter types come from the runtime classes of the arguments. A null argument fails
        // here, and a method declared with a supertype, interface or primitive parameter is not
        // matched by getMethod.
        Class[] classes = new Class[args.length];
        for (int i=0;i<classes.length;i++) {
            Class aClass = args[i].getClass();
            classes[i]= aClass;
        }
        return invokeMethodWithTypes(obj, methodName, classes, args);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T invokeMethodWithTypes(Object obj, String methodName, Class[] classes, Object... vals) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod finds only public methods, including inherited ones.
        Method method = obj.getClass().getMethod(methodName, classes);
        return (T) method.invoke(obj, vals);
    }

    /**
     * Registers every value of the map as a tainted request value, keyed by its map key.
     *
     * @param m the map whose values are tainted
     * @param type the origin type of the values stored in the map
     * @return the same instance passed in
     */
    public static <T> T taintValueMap(Map<String, List<String>> m, VulnerabilityOriginType type) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        // Values are registered only while an HTTP request is in context. Outside one, the map is
        // returned unregistered.
        if (to != null && ContextHolder.getHttpRequest() != null) {
            for (Map.Entry<String, List<String>> entry : m.entrySet()) {
                for (String s : entry.getValue()) {
                    // Every value in a key's list is registered separately under that same key.
                    to.addCharSequence(entry.getKey(), s,
                            VulnerabilityOrigin.REQUEST, type);
                }
            }
        }
        // This is an unchecked cast. T must be the map's own type at the call site.
        return (T) m;
    }

    public static String taintValue(String key, String val, VulnerabilityOriginType type) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null && ContextHolder.getHttpRequest() != null) {
            to.addCharSequence(key, val, VulnerabilityOrigin.REQUEST, type);
        }
        return val;
    }

    protected static void checkSqlInjection(String query) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null) {
            TaintedObject taintedObject = to.get(query);
            if (taintedObject != null) {
                // The analyzer receives the TaintedObject, not the query string, so a Logger
                // analyzer can log it.
                sampleCallback(VulnerabilityType.SQL_INJECTION, taintedObject);
            }
        }
    }

    protected static void checkNoSqlInjection(NoSQLDocument document) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null) {
            // NoSQL documents are sampled whether or not they are registered. Detection is left to
            // the analyzer.
            sampleCallback(VulnerabilityType.NO_SQL_INJECTION, document);
        }
    }

    public static List<TaintedObject<?>> analyzeNoSQL(NoSQLDocument document, TaintedObjects to) {
        return analyzeWithCommandAnalyzer(VulnerabilityType.NO_SQL_INJECTION, document, to);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<TaintedObject<?>> analyzeWithCommandAnalyzer(final VulnerabilityType vulnerabilityType, T query, TaintedObjects to) {
        final Analyzer analyzer = get(vulnerabilityType);
        // A missing analyzer, or one that is not a CommandAnalyzer, yields an empty, immutable
        // list.
        if (analyzer instanceof CommandAnalyzer) {
            return ((CommandAnalyzer) analyzer).analyze(query, to);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Compares one string against an array, returning {@code true} at the first
     * match.
     *
     * @param string the string to compare
     * @param args the candidates
     * @return whether the string is equals to one of the args
     */
    public static boolean equalsAny(final String string, final String... args) {
        for (final String arg : args) {
            // A null string throws NullPointerException. Null entries in args are only compared,
            // never dereferenced.
            if (string.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    static <T extends CharSequence> T taintSubSequence(T str, CharSequence charSequence) {
        if (str != null) {
            TaintedObjects to = ContextHolder.getTaintedObjects();
            TaintedObject taintedObject = to != null ? to.get(charSequence): null;
            if (taintedObject != null) {
                return taintSequenceWith(to, str, charSequence, false, new Range(0, str.length()));
            }
        }
        return str;
    }

    /**
     * Taints the string {@code n} from {@code s} or, if {@code s} is not tainted, from the tainted objects
     * among {@code args}.
     * <p>
     * When {@code s} is tainted, the whole {@code n} is tainted. Otherwise the ranges of each tainted argument
     * are located in {@code n} by value; if an argument's value is not found or appears more than once, the
     * whole {@code n} is tainted from it.
     * </p>
     * @param to the tainting registry
     * @param n new string to be tainted
     * @param s the source string
     * @param args other possible sources of the taint
     * @return the string {@code n}
     */
    static String taintFromObjects(TaintedObjects to, String n, String s, Object... args) {
        if (to != null) {
            TaintedObject tainted = to.get(s);
            if (tainted != null) {
                // When s is tainted, all of n is tainted from it and args are ignored.
                return taintWholeString(to, tainted, n);
            }
            else {
                List<TaintedObject> taintedObjects = new ArrayList<TaintedObject>();
                TaintedObject taintedObject;
                for (Object obj : args) {
                    taintedObject = to.get(obj);
                    if (taintedObject != null) {
                        taintedObjects.add(taintedObject);
                    }
                }
                if (!taintedObjects.isEmpty()) {
                    List<Range> rangesToAdd = new ArrayList<Range>();
                    for (TaintedObject to2 : taintedObjects) {
                        String tS = to2.getValueAsString();
                        // For example, with n = "q=abc" and a tainted "abc" whose range is [0, 3],
                        // the range is offset by index 2 to [2, 5].
                        int indexOfFirst = n.indexOf(tS);
                        if (indexOfFirst == -1) {
                            // This returns at once. Ranges already collected from earlier
                            // arguments are discarded.
                            return taintWholeString(to, to2, n);
                        }
                        else {
                            // For the current solution only single occurrences. Worst case, taint the whole string
                            if (n.indexOf(tS, indexOfFirst + 1) != -1) {
                                return taintWholeString(to, to2, n);
                            }
                            for (Range r : (List<Range>) to2.getRanges()) {
                                // Offset new range by index
                                rangesToAdd.add(new Range(indexOfFirst + r.getStart(), indexOfFirst + r.getEnd()));
                            }
                        }
                    }
                    // All collected ranges are attributed to the first tainted argument as the
                    // source.
                    to.taintIfInputIsTainted(taintedObjects.get(0), n, true, rangesToAdd.toArray(new Range[rangesToAdd.size()]));
                }
            }
        }
        return n;
    }

    private static String taintWholeString(TaintedObjects to, TaintedObject tainted, String n) {
        to.taintIfInputIsTainted(tainted, n, true, new Range(0, n.length()));
        return n;
    }

    /**
     * Returns the registered {@code Analyzer} for the provided {@code VulnerabilityType}.
     *
     * @return the found Analyzer
     */
    public static Analyzer get(VulnerabilityType type) {
        return ServiceRegistryFactory.get(Analyzers.class).getAnalyzer(type);
    }

    /**
     * Calls {@link #sampleCallback(VulnerabilityType, Object)} only if the object is registered in the
     * {@link TaintedObjects} of the current context.
     *
     * @param type the vulnerability type whose analyzer is used
     * @param t the object to be sampled
     * @param <T> the type of the sampled object
     * @return the result of the callback, or the object itself if it is not tainted
     */
    public static <T> T sampleTaintedCallback(VulnerabilityType type, T t) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        // Unregistered objects skip the analyzer entirely and are returned as is.
        if (to == null || !to.contains(t)) {
            return t;
        }
        return sampleCallback(type, t);
    }

    /**
     * Passes the object to the analyzer of the given type: tainted objects are logged by logging analyzers,
     * function analyzers are applied and their result returned, and constructor callbacks sample the object.
     *
     * @param type the vulnerability type whose analyzer is used
     * @param t the object to be sampled
     * @param <T> the type of the sampled object
     * @return the result of a function analyzer, or the object itself
     */
    public static <T> T sampleCallback(VulnerabilityType type, T t) {
        Analyzer analyzer = get(type);
        // Logging only happens when the sampled object is itself a TaintedObject.
        if (t instanceof TaintedObject && analyzer instanceof org.velriren.ee.dataflow.api.Logger) {
            TaintedObject dst = (TaintedObject) t;
            ((org.velriren.ee.dataflow.api.Logger) analyzer).log(dst);
        }
        // A Function analyzer's result replaces t for the caller. If it is also a
        // ConstructorCallback, sample is not called.
        if (analyzer instanceof Function) {
            final Function<Object, Object> func = (Function<Object, Object>) analyzer;
            return (T) func.apply(t);
        }
        else if (analyzer instanceof ConstructorCallback) {
            ((ConstructorCallback) analyzer).sample(t);
        }
        return t;
    }

    /**
     * Checks if the current request should have JSON in the body, according to the {@code Content-Type} header,
     * the content length and the request method.
     *
     * @return the {@code Context TaintedObjects} if JSON is expected, or {@code null} if not.
     */
    public static TaintedObjects jsonRequestTaintedObjects() {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null) {
            HttpRequest request = ContextHolder.getHttpRequest();
            if (request != null) {
                MediaType mediaType = MediaType.parseMediaType(request.getContentType());
                int contentLength = request.getContentLength();
                final String method = request.getMethod();
                // GET requests are never treated as JSON bodies. Only a content length of exactly
                // 0 is rejected, so negative lengths pass.
                if (mediaType != null && mediaType.isJSON() && contentLength != 0 && !"GET".equalsIgnoreCase(method)) {
                    return to;
                }
            }
        }
        return null;
    }

    protected static final String taintDatabaseValue(ResultSet resultSet, String s, TaintedObjects to, String objectName) {
        // The value is registered under objectName with DATABASE origin. to must be non-null.
        return to.addCharSequence(objectName, s, VulnerabilityOrigin.DATABASE, VulnerabilityOriginType.DATABASE);
    }

    @SuppressWarnings({"TryWithIdenticalCatches", "SuspiciousMethodCalls"})
    public static List<TaintedObject<?>> findDeeplyTainted(final TaintedObjects to, Object query, final VulnerabilityOrigin... threats) {
        if (to != null) {
            final Map<Class<?>,List<Field>> fieldsCache= new HashMap<Class<?>, List<Field>>();
            // The set compares by identity, so cycles are cut while distinct but equal objects
            // are each visited.
            final Set<Object> checkedObjects = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            final List<TaintedObject<?>> taintedObjects = new ArrayList<TaintedObject<?>>();
            try {
                collectTainted(MAX_OBJECTS, MAX_DEPTH, fieldsCache, checkedObjects, taintedObjects, to, query, Arrays.asList(threats));
            }
            catch (Exception e) {}
            return taintedObjects;
        }
        return Collections.emptyList();
    }

    private static int collectTainted(int maxObjects, int maxDepth, Map<Class<?>, List<Field>> fieldsCache, Set<Object> checkedObjects, List<TaintedObject<?>> taintedObjects, final TaintedObjects to, final Object toCheck, final List<VulnerabilityOrigin> threatList) throws IllegalAccessException {
        // The remaining budget is passed back through the return value, so it is shared by
        // siblings. Depth is limited per path only.
        if (maxObjects <= 0 || maxDepth <= 0) {
            return maxObjects;
        }
        else if(toCheck != null && checkedObjects.add(toCheck)) {
            final TaintedObject tObject = getTaintedOfOrigin(to, toCheck, threatList);
            if (tObject != null) {
                // The registered TaintedObject is collected, but only when its origin is one of
                // the requested threats.
                taintedObjects.add(to.get(toCheck));
            }
            // The taint of a CharSequence is checked, but its internal fields are not walked.
            if (toCheck instanceof CharSequence) {
                // Character sequences are not inspected further
                return maxObjects;
            }
            else if (toCheck instanceof Object[]) {
                final Object[] array = (Object[])toCheck;
                for(int i=0;i<array.length;i++){
                    maxObjects = collectTainted(maxObjects - 1, maxDepth - 1, fieldsCache, checkedObjects, taintedObjects, to, array[i], threatList);
                }
            }
            else if (toCheck instanceof Collection) {
                final Collection<?> collection = (Collection<?>) toCheck;
                for(final Iterator<?> it=collection.iterator();it.hasNext();){
                    final Object next = it.next();
                    maxObjects = collectTainted(maxObjects - 1, maxDepth - 1, fieldsCache, checkedObjects, taintedObjects, to, next, threatList);
                }
            }
            else if (toCheck instanceof Map) {
                final Map<?,?> map = (Map<?,?>) toCheck;
                for(final Iterator<?> it=map.entrySet().iterator();it.hasNext();){
                    final Map.Entry<?,?> next = (Map.Entry<?,?>) it.next();
                    // First check the key, then the value
                    maxObjects = collectTainted(maxObjects - 1, maxDepth - 1, fieldsCache, checkedObjects, taintedObjects, to, next.getKey(), threatList);
                    maxObjects = collectTainted(maxObjects - 1, maxDepth - 1, fieldsCache, checkedObjects, taintedObjects, to, next.getValue(), threatList);
                }
            }
            else {
                Class<?> clazz = toCheck.getClass();
                // The agent's own classes are not walked, so its internal state is never reported.
                if(!clazz.getName().startsWith(LibraryPackages.HDIV.getDotted())) {
                    List<Field> fs = fieldsCache.get(clazz);
                    // Field lists are computed once per class per traversal and reused for every
                    // instance.
                    if(fs == null) {
                        fs = new ArrayList<Field>();
                        fillFields(fs, clazz);
                        fieldsCache.put(clazz, fs);
                    }
                    for(int i=0;i<fs.size();i++) {
                        final Object toCheckField = fs.get(i).get(toCheck);
                        maxObjects = collectTainted(maxObjects - 1, maxDepth - 1, fieldsCache, checkedObjects, taintedObjects, to, toCheckField, threatList);
                    }
                }
            }
        }
        return maxObjects;
    }

    private static TaintedObject<?> getTaintedOfOrigin(TaintedObjects to, Object target, List<VulnerabilityOrigin> threatList) {
        if (to != null) {
            final TaintedObject tObject = to.get(target);
            if (tObject != null && threatList.contains(tObject.getVulnerabilityOrigin())) {
                return tObject;
            }
        }
        return null;
    }

    private static void fillFields(List<Field> fieldsList, Class<?> clazz) {
        try {
            Field[] fields = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                // Primitives and statics cannot hold tainted objects. Transient fields are skipped
                // except in java.* classes, and fields that cannot be made accessible, such as in
                // closed modules, are left out.
                if (
                        !Modifier.isStatic(f.getModifiers())
                                && !f.getType().isPrimitive()
                                && (!Modifier.isTransient(f.getModifiers()) || clazz.getName().startsWith("java."))
                                && makeAccessible(f)
                ) {
                    fieldsList.add(f);
                }
            }

            Class<?> superClazz = clazz.getSuperclass();
            // The climb stops at Object. A null superclass covers interfaces and primitive types.
            if(superClazz != Object.class && superClazz != null) {
                fillFields(fieldsList, clazz.getSuperclass());
            }
        }
        catch (Throwable t) {
            // On failure the list keeps the fields gathered so far. The caller still caches that
            // partial list.
            if (logger.isDebugEnabled()) {
                logger.debug("Exception fillingFields." + t, t);
            }
        }
    }

    private static boolean makeAccessible(Field f) {
        try {
            f.setAccessible(true);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Gets the value of a private attribute of an object.
     *
     * @param name
     *            the attribute name
     * @param ob
     *            the object
     * @param <T> the expected type of the private attribute
     * @return the value of the attribute
     */
    public static <T> T getPrivateAttribute(final String name, final Object ob) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses.
            return getFieldValue(ob.getClass().getDeclaredField(name), ob);
        }
        catch (final NoSuchFieldException e) {
            throw new FieldNotAccessibleException(ob, name, e);
        }
        catch (IllegalAccessException e) {
            throw new FieldNotAccessibleException(ob, name, e);
        }
    }

    public static boolean hasAttribute(String name, Object ob) {
        // Only fields declared in the runtime class itself are checked, not inherited ones.
        Field[] fields = ob.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the value of an attribute.
     *
     * <p>
     * If the field is private, it is accessed temporally
     * </p>
     *
     * @param f
     *            the field
     * @param ob
     *            the object
     * @param <T> the expected type of the private attribute
     * @return the value of the attribute
     * @throws IllegalAccessException
     *             if the field cannot be accessed
     */
    private static <T> T getFieldValue(final Field f, final Object ob) throws IllegalAccessException {
        final boolean access = f.isAccessible();
        // Set accessible to avoid IllegalAccess errors with private attributes
        f.setAccessible(true);
        final T result = (T) f.get(ob);
        // The previous accessibility flag is restored after reading.
        f.setAccessible(access);
        return result;
    }
}
