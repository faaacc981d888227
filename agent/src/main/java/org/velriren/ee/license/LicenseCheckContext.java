/*
 * Mutable holder for the values that describe one license check for an application: the app name,
 * product key, a token derived from them, an instance count, an online flag and a map of extra
 * string properties. setProductKey rebuilds the token from the key and the app name. A later
 * setToken call therefore replaces the derived token, and setting the key again overwrites any
 * token set earlier.
 */
package org.velriren.ee.license;

import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.license.pb.impl.encoding.PropertyEncoder;

public class LicenseCheckContext {

    String app;

    String token;

    String productKey;

    /**
     * Stays one until setNumInstances is called.
     */
    int numInstances = 1;

    // by default all licenses are online
    boolean onlineLicense = true;

    Map<String, String> properties = new HashMap<String, String>();

    public LicenseCheckContext(String app) {
        this.app = app;
    }

    /**
     * Adds a property, encoding its value first if requested
     *
     * @param key
     * @param value
     * @param encode
     */
    public void addProperty(String key, String value, boolean encode) {
        String _value = value;
        if (encode) {
            // Encodes only when encode is true; put replaces any earlier value stored under the
            // same key.
            _value = PropertyEncoder.encode(value);
        }
        properties.put(key, _value);
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getNumInstances() {
        return numInstances;
    }

    public void setNumInstances(int numInstances) {
        this.numInstances = numInstances;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
        // Key "K1" with app "MyApp" gives token "K1:myapp"; app must be non-null here.
        token = productKey + ":" + app.toLowerCase();
    }

    public String getProductKey() {
        return productKey;
    }

    /**
     * @return the app
     */
    public String getApp() {
        return app;
    }

    /**
     * @return the onlineLicense
     */
    public boolean isOnlineLicense() {
        return onlineLicense;
    }

    /**
     * @param onlineLicense the onlineLicense to set
     */
    public void setOnlineLicense(boolean onlineLicense) {
        this.onlineLicense = onlineLicense;
    }

}
