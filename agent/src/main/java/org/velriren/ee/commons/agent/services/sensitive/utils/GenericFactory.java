package org.velriren.ee.commons.agent.services.sensitive.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.FieldMapper;
import org.velriren.ee.commons.agent.services.sensitive.CheckerTarget;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;

public class GenericFactory {

    public static Map<String, String> getProperties(final Class<?> convertedClass, final Object ob) throws IllegalAccessException {
        return FieldMapper.flattenFields(Arrays.asList(convertedClass.getDeclaredFields()), "", ob, true);
    }

    /**
     * Requires an accessible no-argument constructor. Only fields declared on this class are
     * filled, not inherited ones.
     */
    public static <T> T setProperties(final Class<T> convertedClass, final Map<String, String> map) throws IllegalAccessException, InstantiationException {
        final T converted = convertedClass.newInstance();
        FieldMapper.applyFields(Arrays.asList(convertedClass.getDeclaredFields()), "", converted, map);
        return converted;
    }

    /**
     * Tells what targets to scan for the specified class for sensitive data. This methods makes sense for checkers which analyze the value of a field.
     * 
     * @param checkerClass
     *            The class
     * @return The List of targets
     */
    public static List<Classifier.Target> getTargets(final Class<?> checkerClass) {
        // Classes without CheckerTarget return an empty list.
        final CheckerTarget target = checkerClass.getAnnotation(CheckerTarget.class);
        if (target != null)
            return Arrays.asList(target.forTarget());
        return Collections.emptyList();
    }
}
