package org.velriren.ee.dataflow.taint;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.api.SubRange;

/**
 * Store for tainted objects.
 * The objects stored are instances of {@link TaintedObject} or subclasses.
 *
 */
public class TaintedObjectStore implements TaintedObjects {

    private static final Logger log = LoggerFactory.getLogger(TaintedObjects.class.getSimpleName());

    /**
     * Read once per store, so a later log level change does not switch this store between
     * BaseTaintedObject and StackTracedTaintedObject.
     */
    private final boolean traceEnabled = log.isTraceEnabled();

    public static boolean lruEnabled = true;

    public static final int MAX_DEPTH = 501;

    public static final int MAX_BREADTH = 10;

    private static final boolean asyncTracking = ConfigProperty.ASYNC_TAINT_TRACKING.isEnabled();

    private final Map<Object, BaseTaintedObject<?>> taintedObjects = createMap();

    /**
     * Synchronized only under async tracking. Keys compare by identity, so each PrintWriter
     * instance maps to its own StringWriter.
     */
    protected Map<PrintWriter, StringWriter> printWriters = (asyncTracking) ? Collections
            .synchronizedMap(new IdentityHashMap<PrintWriter, StringWriter>()) : new IdentityHashMap<PrintWriter, StringWriter>();

    private Set<VulnerabilityOriginType> protectedOriginTypes;

    static final Map<Object, BaseTaintedObject<? extends Object>> sharedMap = new BoundedHashMap<Object, BaseTaintedObject<? extends Object>>().withMaxSize(10000);

    /**
     * Runs from the instance field initializer, so lruEnabled is read anew for each store. With
     * LRU off, keys compare by identity.
     */
    private static Map<Object, BaseTaintedObject<? extends Object>> createMap() {
        Map<Object, BaseTaintedObject<? extends Object>> maybeShared;
        if (lruEnabled) {
            if (asyncTracking) {
                maybeShared = Collections.synchronizedMap(
                        new BoundedHashMap<Object, BaseTaintedObject<? extends Object>>().withMaxSize(10000));
            } else {
                maybeShared = new BoundedHashMap<Object, BaseTaintedObject<? extends Object>>();
            }
        } else {
            maybeShared = new IdentityHashMap<Object, BaseTaintedObject<? extends Object>>();
        }

        // sharedMap entries are copied into each new store under its lock. Later changes to
        // sharedMap do not reach stores already built.
        if (!sharedMap.isEmpty()) {
            synchronized (sharedMap) {
                maybeShared.putAll(sharedMap);
            }
        }
        return maybeShared;
    }

    private final Set<VulnerabilityOriginType> taintableTypes = EnumSet.noneOf(VulnerabilityOriginType.class);;

    public TaintedObjectStore() {
        //Initialize taintableTypes
        for (VulnerabilityOriginType type : VulnerabilityOriginType.values()) {
            // The set is fixed at construction, and addObject ignores every type left out here.
            if (Inputs.shouldTaint(type)) {
                taintableTypes.add(type);
            }
        }
    }

    /**
     * Affects only stores created afterwards, since existing stores hold their own copy.
     */
    public void clearSharedMap() {
        sharedMap.clear();
    }

    @Override
    public boolean contains(Object tainted) {
        return taintedObjects.containsKey(tainted);
    }

    @Override
    public int size() {
        return taintedObjects.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public TaintedObject<String> getEqual(String value) {
        if (asyncTracking) {
            // if it is thread safe, we can do the map lookup atomically
            return (TaintedObject<String>) getEntry(value);
        } else {
            // walk through the keys looking for the first equal one
            for (Object o : taintedObjects.keySet()) {
                // Comparing with equals finds an equal key even in the IdentityHashMap case, where
                // a direct get only matches the same instance. The cost is linear in the store
                // size.
                if (o.equals(value)) {
                    return (TaintedObject<String>) taintedObjects.get(o);
                }
            }

            return null;
        }
    }

    @Override
    public <T extends CharSequence> T addCharSequence(String paramName, T tainted, VulnerabilityOrigin origin,
                                             VulnerabilityOriginType type) {
        // Sequences that fail StringUtils.hasText are returned without an entry.
        return (StringUtils.hasText(tainted)) ? addObject(paramName, tainted, origin, type) : tainted;
    }

    @Override
    public <T> T addObject(String paramName, T tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type) {
        if (taintableTypes.contains(type)) {
            BaseTaintedObject<T> entry =  (!traceEnabled) ? new BaseTaintedObject<T>(paramName, tainted, origin, type)
                    : new StackTracedTaintedObject<T>(paramName, tainted, origin, type);
            // In this class registerEntry has already stored the entry and returns false, so the
            // put below runs only if an override returns true. The secure mark set afterwards
            // still reaches the stored entry because the map holds the same object.
            boolean mustPut = registerEntry(tainted, entry);
            if (protectedOriginTypes != null &&
                    protectedOriginTypes.contains(type)) {
                entry.markAsSecure(SecureMark.HDIV_PROTECTED);
            }
            if (mustPut) {
                taintedObjects.put(entry.getValue(), entry);
                return entry.getValue();
            }
        }
        // Types outside taintableTypes are returned unchanged, and so is every input on the false
        // registerEntry path.
        return tainted;
    }

    @Override
    public String add(String paramName, String tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type) {
        return addCharSequence(paramName, tainted, origin, type);
    }

    @Override
    public StringBuffer add(String paramName, StringBuffer tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type) {
        return addCharSequence(paramName, tainted, origin, type);
    }

    @Override
    public StringBuilder add(String paramName, StringBuilder tainted, VulnerabilityOrigin origin, VulnerabilityOriginType type) {
        return addCharSequence(paramName, tainted, origin, type);
    }

    /**
     * Stores the entry under the given object.
     *
     * @param <T>
     * @param tainted
     * @param entry
     * @return always false, the entry is already stored
     */
    @SuppressWarnings("unchecked")
    <T> boolean registerEntry(T tainted, BaseTaintedObject<T> entry) {
        taintedObjects.put(tainted, entry);
        return false;
    }

    /**
     * Taints the whole string form of the input without a source entry.
     *
     * @param input
     */
    public void taintAsString(Object input) {
        // The range spans String.valueOf(input); for example, Integer 1234 gives Range(0, 4).
        taintWithRanges(input, null, new Range(0, String.valueOf(input).length()));
    }

    @Override
    public void remove(Object input) {
        taintedObjects.remove(input);
    }

    /**
     * <p>
     * Marks tainted object the 'key' parameter if there is some tainted element (of String, StringBuilder or StringBuffer)
     * inside the Object[] 'arguments' array.
     *
     * @param key
     * @param arguments
     */
    @Override
    public boolean taintIfAnyoneIsTainted(Object key, Object[] arguments) {
        TaintedObject<Object> tainted = findTaintedElement(arguments);
        if (tainted != null) {
            propagateTaint(key, tainted);
            return true;
        }
        return false;
    }

    /**
     * <p>
     * Marks tainted object the array 'keys' parameter if the 'input' param is a tainted object.
     *
     * @param keys
     * @param input
     */
    @Override
    public <T> void taintArrayIfInputIsTainted(T[] keys, T input) {
        BaseTaintedObject tainted = getEntry(input);
        if (tainted != null) {
            for (int i = 0; i < keys.length; i++) {
                propagateTaint(keys[i], tainted);
            }

        }
    }

    /**
     * <p>Copy the taint to the key in the ranges covering the full object.</p>
     * 
     * @param key to be tainted.
     * 
     * @param tainted to be propagated.
     */
    @SuppressWarnings("unchecked")
    private <T> void propagateTaint(T key, TaintedObject<T> tainted) {
        //If the target is marked as tainted with a different taint object, then we mark it.
        if (getEntry(key) != tainted) {
            // Only a CharSequence has a length to cover; other objects get Range.UNKNOWN. A key
            // that already has a different entry gets a new one put over it.
            if (key instanceof CharSequence) {
                //Propagate taint full range
                taintWithRanges(key, tainted, new Range(0, ((CharSequence) key).length()));
            } else {
                //Propagate taint unknown range
                taintWithRanges(key, tainted, new Range[]{Range.UNKNOWN});
            }
        }
    }

    /**
     * <p>
     * Marks tainted object the 'out' parameter if the 'input' param is a tainted object.
     *
     * @param out Tainted object to be marked.
     * @param input
     * @param alwaysMerge
     * @param ranges
     */
    @Override
    public boolean taintIfInputIsTainted(Object out, Object input, boolean alwaysMerge, Range... ranges) {
        return taintIfInputIsTainted(getEntry(input), out, alwaysMerge, ranges);
    }

    /**
     * <p>
     * Marks tainted object the 'out' parameter if the 'source' param is a tainted object.
     *
     * @param source
     * @param out Tainted object to be marked.
     * @param alwaysMerge
     * @param ranges
     */
    @Override
    public boolean taintIfInputIsTainted(TaintedObject<?> source, Object out, boolean alwaysMerge, Range... ranges) {
        if (source != null) {
            final BaseTaintedObject target = getEntry(out);
            if (target == null) {
                // When out is a PrintWriter, ranges must hold at least one element and the first
                // must be a SubRange, because ranges[0] is cast below. The writer itself only gets
                // Range.UNKNOWN.
                if (out instanceof PrintWriter) {
                    StringWriter asWritter = printWriters.get(out);
                    taintWithRanges(out, (TaintedObject) source, Range.UNKNOWN);
                    if (asWritter != null) {
                        // The joined StringWriter gets a SubRange whose third argument is the
                        // buffer length minus (end - start). With start 2, end 7 and a 20-char
                        // buffer, that is 20 - 7 + 2 = 15.
                        SubRange subrange = (SubRange) ranges[0];
                        taintWithRanges(asWritter, (TaintedObject) source,
                                new SubRange(subrange.getStart(), subrange.getEnd(), 
                                        asWritter.getBuffer().length() - subrange.getEnd() + subrange.getStart()));
                    }
                } else {
                    taintWithRanges(out, (TaintedObject) source, ranges);
                }
            } else if (target != source) {
                target.mergeFrom((BaseTaintedObject<Object>) source);
                target.addRanges(mergeRanges(source, ranges));
                if (out instanceof PrintWriter) {
                    StringWriter asWritter = printWriters.get(out);                    
                    if(asWritter != null) {
                        BaseTaintedObject writerTaint = getEntry(asWritter);
                        SubRange subrange = (SubRange) ranges[0];
                        SubRange writerRange = new SubRange(subrange.getStart(), subrange.getEnd(), 
                                asWritter.getBuffer().length() - subrange.getEnd() + subrange.getStart());
                        if (writerTaint == null) {
                            taintWithRanges(asWritter, (TaintedObject) source, writerRange);
                        } else {
                            writerTaint.mergeFrom((BaseTaintedObject<Object>) source);
                            writerTaint.addRanges(mergeRanges(source, writerRange));
                        }
                    }
                }
            }
            // true is returned whenever source is non-null, even when out already carries source
            // and nothing changes.
            return true;
        } else if (alwaysMerge) {
            // With no tainted input, alwaysMerge still adds the given ranges to an existing entry
            // for out, and the result stays false.
            final BaseTaintedObject target = getEntry(out);
            if (target != null) {
                target.addRanges(mergeRanges(source, ranges));
            }
        }
        return false;
    }

    /**
     * <p>
     * Marks tainted object the 'output' parameter if the 'input' param is a tainted object.
     *
     * @param input parameter that has some useful taint data
     * @param output parameter we wish to mark with the taint from the input
     * @param current
     * @param ranges
     */
    @Override
    @SuppressWarnings("unchecked")
    public TaintedObject<Object> taintIfInputIsTainted(TaintedObject<?> input, Object output, TaintedObject<Object> current, Range... ranges) {
        if (input != null) {
            if (current == null) {
                // The new entry is returned but not put into this store, so the caller decides
                // where to keep it. An existing current entry is merged in place and returned.
                return createEntry(output, input, mergeRanges(input, ranges));
            } else if (current != input){
                final BaseTaintedObject<Object> target = (BaseTaintedObject<Object>)current;
                target.mergeFrom((BaseTaintedObject<Object>) input);
                target.addRanges(mergeRanges(input, ranges));
            }
        }
        return current;
    }

    @Override
    public <T> void markAsXssSecure(T out, T input) {
        markAsSecure(SecureMark.XSS, out, input);
    }

    @Override
    public <T> void markAsXssSecure(T out, TaintedObject<?> input) {
        markAsSecure(SecureMark.XSS, out, input);
    }

    /**
     * <p>
     * Marks tainted object the 'output' parameter if the 'input' param is a tainted object.
     *
     * @param output Tainted object to be marked.
     * @param input
     */
    @Override
    public <T> void markAsSecure(SecureMark mark, T output, T input) {
        markAsSecure(mark, output, getEntry(input));
    }

    /**
     * <p>
     * Marks tainted object the 'output' parameter if the 'input' param is a tainted object.
     *
     * @param output Tainted object to be marked. It can be null.
     * @param input Tainted object source.
     */
    @Override
    public <T> void markAsSecure(SecureMark mark, T output, TaintedObject<?> input) {
        if (input != null) {
            // A null output, or one equal to the input's value, reuses the input's ranges.
            // Otherwise one range covers the output's string form; for example, output 12345 gives
            // Range(0, 5).
            List<Range> sourceRanges = output == null || output.equals(input.getValue()) ? input.getRanges() :
                    Arrays.asList(new Range[]{new Range(0, String.valueOf(output).length())});

            // newEntry is never stored itself. It becomes the source of the entry that
            // taintWithRanges registers, so the mark must be set before that call.
            final BaseTaintedObject<T> newEntry = createEntry(output, input, sourceRanges);

            newEntry.markAsSecure(mark);

            taintWithRanges(newEntry.getValue(), newEntry, sourceRanges.toArray(new Range[0]));
        }
    }

    /**
     * Creates a new entry for the output, tracing its creation when trace is enabled.
     *
     * @param output
     * @param input
     * @return
     */
    <T> BaseTaintedObject<T> createEntry(T output, TaintedObject<?> input, List<Range> sourceRanges) {

        return (traceEnabled) ? new StackTracedTaintedObject<T>(output, input, sourceRanges) :
                new BaseTaintedObject<T>(output, input, sourceRanges);
    }

    /**
     * Forget every taint information..
     */
    @Override
    public void reset() {
        taintedObjects.clear();
    }

    @Override
    public Collection<TaintedObject<?>> getAll() {
        // A view of the map's values rather than a copy, so it follows later changes.
        return (Collection<TaintedObject<?>>) (Collection) taintedObjects.values();
    }

    /**
     * Get the entry corresponding to the object passed as parameter
     *
     * @param object to find
     * @return the entry corresponding to the object passed as parameter
     */
    public BaseTaintedObject<?> getEntry(Object object) {
        return taintedObjects.get(object);
    }

    /**
     * @param key
     * @param input
     */
    @Override
    public void saveJoinPrintWriterStringWriter(PrintWriter key, StringWriter input) {
        printWriters.put(key, input);
    }

    @Override
    public String toString() {
        return "TaintedObjects [" + formatEntries("taintedObjects", taintedObjects) + "]";
    }

    /**
     *
     * @param label
     * @param entries
     * @return
     */
    private String formatEntries(String label, Map<Object, BaseTaintedObject<? extends Object>> entries) {
        // The loop below calls next() before hasNext(), so an empty map must return here.
        if (entries.isEmpty())
            return "";

        final List<BaseTaintedObject<? extends Object>> sortedTainted = new ArrayList<BaseTaintedObject<? extends Object>>(
                entries.values());

        // Entries sort by httpParameterName, so toString needs every entry to have a non-null
        // name.
        Collections.sort(sortedTainted, new Comparator() {
            private int compareEntries(BaseTaintedObject<? extends Object> o1, BaseTaintedObject<? extends Object> o2) {
                return o1.httpParameterName.compareTo(o2.httpParameterName);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((BaseTaintedObject<? extends Object>) o1, (BaseTaintedObject<? extends Object>) o2);
            }
        });

        final Iterator<BaseTaintedObject<? extends Object>> i = sortedTainted.iterator();
        final StringBuilder buf = new StringBuilder();

        buf.append('\n').append(label).append('=');
        buf.append("{\n");

        while (true) {
            buf.append('\t').append(String.valueOf(i.next()));

            if (i.hasNext()) {
                buf.append(',').append('\n');
            } else {
                break;
            }
        }

        buf.append('\n').append('}');

        return buf.toString();

    }

    /**
     * Search for a tainted entry in a Object array.
     *
     * @param inputs the object array to iterate.
     *
     * @return TaintedObject instance if a tainted element is found. Null if not found.
     */
    private TaintedObject<Object> findTaintedElement(Object[] inputs) {
        for (int i = 0; i < inputs.length; i++) {
            // Nested arrays, including String[], are searched depth-first, and the first tainted
            // element found is returned.
            if (inputs[i] instanceof Object[]) {
                TaintedObject<Object> tainted = findTaintedElement((Object[]) inputs[i]);
                if (tainted != null) {
                    return tainted;
                }
            } else {
                BaseTaintedObject tainted = getEntry(inputs[i]);
                if (tainted != null) {
                    return tainted;
                }
            }
        }
        return null;
    }

    /**
     * Create an entry when no previous taint is found for its relationated object.
     *
     * @param tainted the object to be tainted.
     * @param ranges additional ranges to be added.
     */
    private <T> void taintWithRanges(T tainted, TaintedObject<T> source, Range... ranges) {
        registerEntry(tainted, createEntry(tainted, source, mergeRanges(source, ranges)));
    }

    private List<Range> mergeRanges(TaintedObject<?> source, Range... ranges) {
        final List<Range> sourceRanges = new ArrayList<Range>(2);
        for (int i = 0; i < ranges.length; i++) {
            Range range = ranges[i];
            // SubRanges are resolved against the source's ranges, so source must be non-null
            // whenever a SubRange is passed. Plain ranges are copied as given.
            if (range instanceof SubRange) {
                ((SubRange) range).mergeAndAdd(sourceRanges, source.getRanges());
            } else {
                sourceRanges.add(range);
            }
        }
        return sourceRanges;
    }

    @Override
    public void setProtectionForOriginTypes(Set<VulnerabilityOriginType> protectedOrigins) {
        // Under async tracking the set is ignored and the field stays null, so addObject never
        // adds HDIV_PROTECTED. The set is kept by reference.
        if (!asyncTracking) {
            this.protectedOriginTypes = protectedOrigins;
        }
    }

    @Override
    public void deepTaint(Object target, VulnerabilityOriginType type) {
        Map<Class<?>, List<Field>> classFields = new HashMap<Class<?>, List<Field>>();
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        try {
            // Caches are built fresh per call. Any exception ends the walk, and whatever was
            // tainted before it stays tainted.
            taintRecursively(MAX_DEPTH, MAX_BREADTH, classFields, visited, target, "root", type);
        } catch (Exception loveTaintingSurprises) { /* errors while tainting are ignored */}
    }

    /**
     * @param graphDepth
     * @param target
     * @param path
     * @param type
     * @throws IllegalAccessException
     */
    private int taintRecursively(int graphDepth, int propertiesBorder, final Map<Class<?>, List<Field>> classFields, final Set<Object> visited,
            final Object target, final String path, VulnerabilityOriginType type) throws IllegalAccessException {

        // graphDepth is a budget shared across the whole walk. Each node visited uses one unit,
        // and the remainder is passed back through siblings, so MAX_DEPTH caps the total nodes
        // visited per deepTaint call. propertiesBorder only drops by one per level and is never
        // returned, so MAX_BREADTH caps nesting depth. For a root with three String fields, the
        // children get 500, 499 and 498, and 498 is returned.
        if (graphDepth <= 0) {
            // Deeper not allowed (or is preferibly not to be)
            return graphDepth;
        } else if (propertiesBorder <= 0) {
            // Breadth not allowed (or is preferibly not to be)
            return graphDepth;
        } else if ((!(target instanceof Object)) || (!visited.add(target))) {
            // Null or visited
            return graphDepth;
        } else if (target instanceof String) {
            add(path, (String) target, VulnerabilityOrigin.REQUEST, type);
            return graphDepth; 
        } else if (target instanceof StringBuffer) {
            add(path, (StringBuffer) target, VulnerabilityOrigin.REQUEST, type);            
            return graphDepth; 
        } else if (target instanceof StringBuilder) {
            add(path, (StringBuilder) target, VulnerabilityOrigin.REQUEST, type);            
            return graphDepth; 
        }
        
        if (target instanceof Object[]) {
            Object[] array = (Object[]) target;
            for (int i = 0; i < array.length; i++) {
                graphDepth = taintRecursively(graphDepth - 1, propertiesBorder - 1, classFields, visited, array[i], path + "[" + i + "]", type);
            }
        } else if (target instanceof Collection<?>) {
            int index = 0;
            Collection<?> collection = (Collection<?>) target;
            for (Iterator<?> iterator = collection.iterator(); iterator.hasNext(); index++) {
                graphDepth = taintRecursively(graphDepth - 1, propertiesBorder - 1, classFields, visited, iterator.next(), path + "[" +index+ "]", type);
            }
        } else if (target instanceof Map<?,?>) {
            Map<?, ?> m = (Map<?, ?>) target;
            for (Map.Entry<?, ?> entry : m.entrySet()) {
                // Each map key and each value costs one unit of the graphDepth budget.
                graphDepth = taintRecursively(graphDepth - 1, propertiesBorder - 1, classFields, visited, entry.getKey(), path + ".key", type);
                graphDepth = taintRecursively(graphDepth - 1, propertiesBorder - 1, classFields, visited, entry.getValue(), path + ".value", type);
            }
        } else {
            final Class<?> targetClass = target.getClass();
            // Keep cache for the visited classes, fields are collected only once per class.
            List<Field> fields = classFields.get(targetClass);
            if (fields == null) {
                fields = new ArrayList<Field>();
                collectFields(fields, targetClass);
                classFields.put(targetClass, fields);
            }

            // Navigate Objects foward.
            for (int i = 0; i < fields.size(); i++) {
                Object value = fields.get(i).get(target);
                graphDepth = taintRecursively(graphDepth - 1, propertiesBorder - 1, classFields, visited, value, fields.get(i).getName(), type);
            }
        }
        return graphDepth;
    }

    /**
     * <p>
     * Fill the fields collection with all the interesting fields on the class and parents.
     * 
     * <p>
     * This include the non static and non primitive fields. Transient fields are only included
     * for classes from java.*.
     *
     * @param fields the array of fields to add.
     * @param targetClass the class to examine.
     */
    protected void collectFields(List<Field> fields, Class<?> targetClass) {
        try {
            Field[] classFields = targetClass.getDeclaredFields();
            for (int i = 0; i < classFields.length; i++) {
                Field field = classFields[i];
                if (Modifier.isStatic(field.getModifiers())
                        || (field.getType().isPrimitive())
                        || (Modifier.isTransient(field.getModifiers()) && !targetClass.getName().startsWith("java."))) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
            // Stops at Object, so Object's own fields are never read.
            if (targetClass.getSuperclass() != Object.class) {
                collectFields(fields, targetClass.getSuperclass());
            }
        } catch (Exception ex) {
            // An exception ends collection for this class and its parents. Fields added so far are
            // kept, and taintRecursively caches that list for the class.
            if (log.isDebugEnabled()) {
                log.debug("Exception fillingFields." + ex);
            }
        }
    }
    
    
    @Override
    public TaintedObject get(Object value) {
        return getEntry(value);
    }
}
