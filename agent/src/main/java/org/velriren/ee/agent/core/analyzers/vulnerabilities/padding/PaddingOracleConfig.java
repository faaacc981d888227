/*
 * Holds the request-rate settings for the padding oracle analyzer, with the maximum request number
 * defaulting to 100. Property loading and flattening use a static field list built once at class
 * load from COMMON_FIELDS plus RequestRateSettings' instance fields.
 */
package org.velriren.ee.agent.core.analyzers.vulnerabilities.padding;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.attack.RequestRateSettings;

public class PaddingOracleConfig extends RequestRateSettings {
    private static final List<Field> fields;

    static {
        fields = new ArrayList<Field>(COMMON_FIELDS);
        fields.addAll(getInstanceFields(RequestRateSettings.class));
    }

    public PaddingOracleConfig() {
        setMaxRequestNumber(100);
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        loadProperties(properties, fields);
    }

    @Override
    public Map<String, String> getProperties() {
        return flattenProperties(fields);
    }
}
