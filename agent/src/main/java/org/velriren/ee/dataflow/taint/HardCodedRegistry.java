/*
 * Records where values were hard-coded, keyed by the value itself, in a synchronized map built
 * once per registry. addHardCodedField and addHardCoded store a HardCodedValue holding either a
 * field name or a line number. addIfInputIsHardCoded looks up one object's record and copies it
 * onto another object, so a derived value is tied to the same hard-coded spot. get returns the
 * stored record or null.
 */
package org.velriren.ee.dataflow.taint;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.velriren.ee.commons.agent.services.dataflow.HardCodedObject;
import org.velriren.ee.commons.agent.services.dataflow.HardCodedObjects;

public class HardCodedRegistry implements HardCodedObjects {

    /**
     * Read only in createMap, so changing it affects only registries built afterwards.
     */
    public static boolean useWeakKeys = true;

    private final Map<Object, HardCodedObject<?>> hardCodedObjects;

    public HardCodedRegistry() {
        this.hardCodedObjects = createMap();
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, HardCodedObject<?>> createMap() {
        AbstractMap map;
        if (useWeakKeys) {
            map = new BoundedHashMap<>();
        } else {
            // Identity map: keys match by reference, not by equals.
            map = new IdentityHashMap<>();
        }
        return Collections.synchronizedMap(map);
    }

    @Override
    public <E> E addHardCodedField(E instance, String className, String fieldName) {
        hardCodedObjects.put(instance, new HardCodedValue<E>(instance, className, fieldName));
        return instance;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <E> E addHardCoded(E parameter, String className, int lineNumber) {

        HardCodedObject<E> hardCodedValue = new HardCodedValue<E>(parameter, className, lineNumber);

        // avoid overriding fields
        HardCodedObject<E> previousValue = (HardCodedObject<E>) hardCodedObjects.put(
                parameter, hardCodedValue);
        if (previousValue != null && previousValue.getFieldName() != null) {
            hardCodedValue.setFieldName(previousValue.getFieldName());
        }
        return parameter;
    }

    @Override
    public <E extends Object> E addIfInputIsHardCoded(E inputValue, Object parameterOfHardCoded) {
        HardCodedObject<Object> value = get(parameterOfHardCoded);
        if (value != null) {
            // A field name takes precedence; the line number is copied only when no field name is
            // set.
            if (value.getFieldName() != null) {
                return addHardCodedField(inputValue, value.getClassName(),
                        value.getFieldName());
            } else {
                return addHardCoded(inputValue, value.getClassName(),
                        value.getLineNumber());
            }

        }
        // Unregistered source: input returned unchanged, nothing stored.
        return inputValue;
    }

    @Override
    public <E> HardCodedObject<E> get(E anObject) {
        HardCodedObject<?> hardCodedObject = hardCodedObjects.get(anObject);
        // TODO remove cast
        return (HardCodedObject<E>) hardCodedObject;
    }

}
