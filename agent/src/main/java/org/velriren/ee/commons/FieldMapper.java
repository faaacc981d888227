/*
 * Converts an object's reflected fields to and from a flat string map keyed by prefix plus field
 * name. flattenFields writes scalars and patterns as strings and List or Set elements under
 * 1-origin ".n" keys. applyFields reads the same keys back, parses each string into the field's
 * type and refills the collections. Values may carry a ":class=" suffix, which applyFields strips.
 * loadBooleanProperties reads a properties resource into a name-to-boolean map.
 */
package org.velriren.ee.commons;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class FieldMapper {

    /**
     * Everything from the first occurrence of this marker onward is dropped before a value is
     * parsed.
     */
    private static final String CLASS_MARKER = ":class=";


    public static Map<String, String> flattenFields(final List<Field> fields, final String fieldName, final Object pattern)
            throws IllegalAccessException {

        return flattenFields(fields, fieldName, pattern, false);
    }


    /**
     * The LinkedHashMap keeps field order, and within a collection the element order. With a null
     * object, readField returns null for every field, so collections add no keys and scalars
     * appear only when allowNull maps them to "".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> flattenFields(final List<Field> fields, final String fieldName, final Object pattern,
            final boolean allowNull) throws IllegalAccessException {

        final Map<String, String> configMap = new LinkedHashMap<String, String>();
        for (final Field field : fields) {
            field.setAccessible(true);

            // match field name to properties
            final String targetFieldName = fieldName + field.getName();
            final Class<?> fieldClass = field.getType();
            // For prefix "cfg.", field "paths" and list [a, b], the keys are "cfg.paths.1"=a and
            // "cfg.paths.2"=b. A null list adds nothing.
            if (fieldClass.equals(List.class)) {
                final List<String> list = readField(field, pattern);
                // add 1-origin index to key
                final StringBuilder builder = new StringBuilder(targetFieldName);
                final int targetFieldNameLength = targetFieldName.length();
                for (int i = 0; list != null && i < list.size(); i += 1) {
                    // Cutting back to the base name before each append lets one builder produce
                    // every indexed key.
                    builder.setLength(targetFieldNameLength);
                    builder.append('.').append(i + 1);
                    configMap.put(builder.toString(), list.get(i));
                }
            } else if (fieldClass.equals(Set.class)) {
                // unpack set
                final Set<String> set = readField(field, pattern);
                int index = 1;
                if (set != null) {
                    for (final String string : set) {
                        final String key = new StringBuilder(targetFieldName).append('.').append(index).toString();
                        configMap.put(key, string);
                        index += 1;
                    }
                }
            }
            // Primitive fields never read as null unless the object is null, so allowNull here
            // matters mainly for String fields.
            if (fieldClass.equals(boolean.class) || fieldClass.equals(String.class) || fieldClass.equals(double.class)
                    || fieldClass.equals(int.class) || fieldClass.equals(long.class) || fieldClass.equals(char.class)) {
                final Object value = readField(field, pattern);
                if ((value != null) || allowNull) {
                    configMap.put(targetFieldName, value != null ? String.valueOf(value) : "");
                }
            }
            if (fieldClass.equals(Pattern.class)) {
                final Pattern value = readField(field, pattern);
                if ((value != null) || allowNull) {
                    configMap.put(targetFieldName, value != null ? String.valueOf(value) : "");
                }
            }
        }
        return configMap;
    }


    @SuppressWarnings("unchecked")
	private static <T> T readField(final Field field, final Object pattern) throws IllegalAccessException {
        // A null object yields null instead of the exception Field.get would throw.
        return pattern != null ? (T) field.get(pattern) : null;
    }


    /**
     * The object must be non-null. List and Set fields must hold a non-null, modifiable
     * collection, because it is cleared and refilled in place. Parse failures such as
     * NumberFormatException propagate to the caller.
     */
    @SuppressWarnings("unchecked")
    public static void applyFields(final List<Field> fields, final String fieldName, final Object pattern,
            final Map<String, String> configMap) throws IllegalAccessException {

        for (final Field field : fields) {
            field.setAccessible(true);

            final String targetFieldName = fieldName + field.getName();
            final String value = configMap.get(targetFieldName);
            if (value != null) {
                final String valueString = stripClassMarker(value);
                if (field.getType().equals(double.class)) {
                    field.set(pattern, Double.parseDouble(valueString));
                } else if (field.getType().equals(int.class)) {
                    field.set(pattern, Integer.parseInt(valueString));
                } else if (field.getType().equals(boolean.class)) {
                    field.set(pattern, Boolean.parseBoolean(valueString));
                } else if (field.getType().equals(char.class)) {
                    // An empty string leaves the char field unchanged. Otherwise only the first
                    // character is kept.
                    if (valueString.length() > 0) {
                        field.set(pattern, valueString.charAt(0));
                    }
                } else if (field.getType().equals(Pattern.class)) {
                    field.set(pattern, Pattern.compile(valueString));
                } else if (field.getType().equals(String.class)) {
                    field.set(pattern, valueString);
                } else if (field.getType().equals(Long.class) || field.getType().equals(long.class)) {
                    field.set(pattern, Long.parseLong(valueString));
                }
            }
            // The collection is cleared even when the map has no indexed keys for it, so a missing
            // entry empties it.
            if (field.getType().equals(List.class) || field.getType().equals(Set.class)) {
                // add to list and set
                final Collection<String> items = (Collection<String>) field.get(pattern);
                items.clear();
                // index begins at 1 because packing used 1-origin index
                for (int i = 0; i < Integer.MAX_VALUE; i += 1) {
                    final String keyedValue = configMap.get(targetFieldName + "." + (i + 1));
                    if (keyedValue == null) {
                        break;
                    }
                    items.add(stripClassMarker(keyedValue));
                }
            }
        }
    }


    /**
     * For "abc:class=Foo" this returns "abc".
     */
    private static String stripClassMarker(final String value) {
        if (value.contains(CLASS_MARKER)) {
            return value.substring(0, value.indexOf(CLASS_MARKER));
        } else {
            return value;
        }
    }


    /**
     * Loads a properties file from the resource name as a map from boolean properties.
     */
    public static Map<String, Boolean> loadBooleanProperties(final String resourceName) {
        InputStream inputStream = null;
        try {
        	// The stream is closed in the finally block, whether loading succeeds or fails. An
        	// IOException is rethrown unchecked.
        	inputStream = IOUtils.getJarEntryInputStream(resourceName);
            final Properties properties = new Properties();
            properties.load(inputStream);
            final Map<String, Boolean> booleanMap = new HashMap<String, Boolean>();
            final Set<String> names = properties.stringPropertyNames();
            for (final String name : names) {
                final String value = properties.getProperty(name);
                // Boolean.parseBoolean gives true only for "true", ignoring case, and false for
                // any other value.
                booleanMap.put(name, Boolean.parseBoolean(value));
            }
            return booleanMap;
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
