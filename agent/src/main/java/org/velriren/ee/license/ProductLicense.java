/*
 * Builds a read-only view of a decoded license and decides whether detection is enabled for an app
 * and protection for this server. The constructor copies the license header values and wraps each
 * license feature in a ProductFeature. It then derives the enabled flags, the app and instance
 * limits, the licensed app names and server ids (Base64-decoded, comma-split lists), this server's
 * licensing result and the expiration dates. A null license yields a state in which nothing is
 * loaded. Feature lookups match either the bare feature name or a "NAME=value" entry, and the
 * status methods read only the fields the constructor derived.
 */
package org.velriren.ee.license;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import libl.org.apache.commons.codec.binary.Base64;

import org.velriren.ee.license.pb.impl.License;

public class ProductLicense {
    private final String productKey;
    private final String holder;
    private final String issuer;
    private final String subject;
    private final long issueDate;
    private final long goodAfterDate;
    private final long goodBeforeDate;
    private final int numberOfLicenses;
    private final Set<ProductFeature> features;
    /**
     * Replaced by the ONLINE feature's goodBeforeDate when the license has one; otherwise 600000
     * ms.
     */
    private long checkPeriod = 10 * 60 * 1000; // default 10 minutes

    /**
     * Marker at which splitList cuts each app or instance entry.
     */
    private static final String SEPARATOR = "_org(";

    // initialized values
    private boolean iastEnabled = true;
    /**
     * Both flags stay true unless the license grants an unexpired RASP_ENABLED or IAST_ENABLED; a
     * null license sets both to false.
     */
    private boolean raspEnabled = true;
    // applications
    private final Set<String> licensedApps = new LinkedHashSet<String>();
    /**
     * -1 equals LicensedFeatures.UNLIMITED, so without an APPS_MAX feature every app is licensed.
     */
    private int appMax = -1;

    // servers
    private String[] licensedInstances;
    private boolean serverLicensed = false;
    /**
     * -1 means unlimited, so without an INSTANCES_MAX feature every server is licensed.
     */
    private int instancesMax = -1;

    // expiration
    private Date expirationDate;
    /**
     * Taken from the license's own goodBeforeDate, unlike expirationDate, which comes from the
     * EXPIRATION_DATE feature.
     */
    private Date expirationDateOfflineMode;

    // serverId
    private String serverId = null;

    /**
     * constructor of the ProductLicense
     *
     * @param lic
     * @param serverId
     * @param serverUuid
     */
    public ProductLicense(License lic, String serverId, String serverUuid) {
        if (lic != null) {
            // Must be set before isServerLicensed runs below, because that method compares list
            // entries with serverId.
            this.serverId = serverId;
            productKey = lic.getProductKey();
            holder = lic.getHolder();
            issuer = lic.getIssuer();
            subject = lic.getSubject();
            issueDate = lic.getIssueDate();
            goodAfterDate = lic.getGoodAfterDate();
            goodBeforeDate = lic.getGoodBeforeDate();
            numberOfLicenses = lic.getNumberOfLicenses();
            features = new LinkedHashSet<ProductFeature>();

            for (Iterator iterator = lic.getFeatures().iterator(); iterator.hasNext();) {
                License.Feature feature = (License.Feature) iterator.next();
                final ProductFeature productFeature = new ProductFeature(feature.getName(), feature.getGoodBeforeDate());
                features.add(productFeature);
                // updates the check period if contains online feature
                if (feature.getName().equals(LicensedFeatures.ONLINE.toString())) {
                    checkPeriod = feature.getGoodBeforeDate();
                }

            }

            // rasp and iast enabled properties
            boolean _raspEnabled = hasFeature(LicensedFeatures.RASP_ENABLED);
            boolean _iastEnabled = hasFeature(LicensedFeatures.IAST_ENABLED);
            // Only when at least one of the two is granted does the license decide both flags;
            // granting only RASP_ENABLED turns rasp on and iast off.
            if (_raspEnabled || _iastEnabled) {
                iastEnabled = _iastEnabled;
                raspEnabled = _raspEnabled;
            }

            // apps
            ProductFeature paApps = getFeature(LicensedFeatures.APPS_MAX);
            if (paApps != null) {
                // A value that isn't an integer falls back to -1, which means unlimited.
                appMax = paApps.getIntValue(-1);
            }
            // list of apps ids
            String appIds = decodeValue(getFeature(LicensedFeatures.APPS));
            // list of apps
            String[] apps = splitList(appIds, SEPARATOR);
            // Entries such as "app1_org(x)" become "app1" before they are added.
            licensedApps.addAll(toNonEmptyList(apps));

            // server instances
            ProductFeature paInstances = getFeature(LicensedFeatures.INSTANCES_MAX);
            if (paInstances != null) {
                instancesMax = paInstances.getIntValue(-1);
            }

            // list of instances ids
            String serverIds = decodeValue(getFeature(LicensedFeatures.INSTANCES));
            // list of instances
            licensedInstances = splitList(serverIds, SEPARATOR);

            // list of instances uuids
            String serverUuids = decodeValue(getFeature(LicensedFeatures.INSTANCES_UUID));
            // list of UUIDs
            String[] uuids = splitList(serverUuids, null);
            // Needs instancesMax and licensedInstances, so it must follow the two steps above.
            serverLicensed = isServerLicensed(serverUuid, uuids);

            // expiration
            ProductFeature expiration = getFeature(LicensedFeatures.EXPIRATION_DATE);
            if (expiration != null) {
                expirationDate = new Date(expiration.getGoodBeforeDate());
            }
            expirationDateOfflineMode = new Date(lic.getGoodBeforeDate());
        } else {
            // nothing is licensed
            productKey = null;
            holder = null;
            issuer = null;
            subject = null;
            issueDate = -1;
            goodAfterDate = -1;
            goodBeforeDate = -1;
            numberOfLicenses = -1;
            features = new LinkedHashSet<ProductFeature>();
            iastEnabled = false;
            raspEnabled = false;
            // appMax 0 instead of the unlimited -1 makes isAppLicensed false for every app and
            // getFreeAppLicenses return 0.
            appMax = 0;
        }
    }

    private Collection<? extends String> toNonEmptyList(String[] apps) {
        // A null array, or one whose first entry is empty, yields an empty collection.
        if (apps == null || (apps != null && apps[0].equals(""))) {
            return Collections.<String> emptyList();
        }
        return Arrays.asList(apps);
    }

    public String getProductKey() {
        return productKey;
    }

    public String getHolder() {
        return holder;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }

    public String getSubjectInfo() {
        return subject;
    }

    public long getIssueDate() {
        return issueDate;
    }

    public long getGoodAfterDate() {
        return goodAfterDate;
    }

    public long getGoodBeforeDate() {
        return goodBeforeDate;
    }

    public int getNumberOfLicenses() {
        return numberOfLicenses;
    }

    public long getCheckPeriod() {
        return checkPeriod;
    }

    public Set<ProductFeature> getFeatures() {
        // Read-only view; callers can't add or remove features through it.
        return Collections.unmodifiableSet(features);
    }

    public ProductFeature getFeature(LicensedFeatures licensedFeatures) {
        return getFeature(licensedFeatures.name());
    }

    /**
     * Returns the first feature, in license order, whose name is featureName or starts with
     * featureName followed by '='. So "APPS" matches "APPS=..." but not "APPS_MAX=...".
     */
    public ProductFeature getFeature(String featureName) {
        for (ProductFeature feature : features) {
            if (LicensedFeatures.matchesName(feature.getName(), featureName)) {
                return feature;
            }
        }
        return null;
    }

    public boolean hasFeature(LicensedFeatures licensedFeatures) {
        return hasFeature(licensedFeatures.name());
    }

    public boolean hasFeature(String featureName) {
        ProductFeature feature = getFeature(featureName);
        // ONLINE counts whatever its date, because that slot holds the check period. Other
        // features count when goodBeforeDate is -1 (no expiry) or still lies in the future.
        if (feature != null) {
            // any date is valid on ONLINE
            return (feature.getName().equals(LicensedFeatures.ONLINE.name()))
                    || (feature.getGoodBeforeDate() == -1 || feature.getGoodBeforeDate() > System.currentTimeMillis());
        }
        return false;
    }

    /**
     * get Application/Server list
     */
    private String decodeValue(ProductFeature feature) {
        String applications = null;
        if (feature != null) {
            try {
                // Decodes the text after '=' from Base64 as UTF-8; a null feature leaves the
                // result null, which splitList turns into a null array.
                applications = new String(Base64.decodeBase64(feature.getValue().getBytes("UTF-8")), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // do nothing.
            }
        }
        return applications;
    }

    private String[] splitList(String list, String separator) {
        String[] items = null;
        if (list != null && !list.isEmpty()) {
            // Splits on commas and then cuts each item at its first separator: "app1_org(x),app2"
            // gives ["app1", "app2"]. A null or empty list gives null.
            items = list.split(",");
            if (separator != null) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].indexOf(separator, 0) != -1) {
                        items[i] = items[i].substring(0, items[i].indexOf(separator));
                    }
                }
            }
        }

        return items;
    }

    /**
     * returns true if there is a license loaded
     */
    public boolean isLicenseLoaded() {
        // True if either flag is set, which also covers the default where a license grants neither
        // flag.
        return raspEnabled || iastEnabled;
    }

    /**
     * get status of detection in this application
     *
     * @param app the application name
     * @return detection license status
     */
    public LicenseStatus getDetectionStatus(String app) {
        // A null status means no license is loaded.
        if (!isLicenseLoaded()) {
            return null; // no license defined
        }
        if (app == null) {
            return LicenseStatus.UNLICENSED;
        }
        // app not licensed for detection
        if (iastEnabled && !isAppLicensed(app)) {
            return LicenseStatus.UNLICENSED;
        }
        return iastEnabled ? LicenseStatus.ENABLED : LicenseStatus.DISABLED;
    }

    /**
     * get server protection status
     *
     * @return server license status
     */
    public LicenseStatus getProtectionStatus() {
        if (!isLicenseLoaded()) {
            return null; // no license defined
        }
        // A server with no id that the license doesn't cover is reported as disabled, not
        // unlicensed.
        if (serverId == null && !serverLicensed) {
            return LicenseStatus.DISABLED;
        }
        // server not licensed for protection
        if (raspEnabled && !serverLicensed) {
            // With RASP on, this server must have passed the instance check made in the
            // constructor.
            return LicenseStatus.UNLICENSED;
        }
        return raspEnabled ? LicenseStatus.ENABLED : LicenseStatus.DISABLED;
    }

    /**
     * checks if an app is licensed
     *
     * @param app the application name
     * @return true if licensed
     */
    public boolean isAppLicensed(String app) {
        // all applications are licensed when appMax = UNLIMITED
        if (appMax == LicensedFeatures.UNLIMITED) {
            return true;
        }
        // Exact, case-sensitive match against the decoded app names.
        return licensedApps.contains(app);
    }

    /**
     * checks if a server is licensed
     *
     * @param serverUUID the server instance uuid
     * @return true if licensed
     */
    public boolean isServerLicensed(String serverUUID, String[] uuids) {
        // all servers are licensed when instancesMax = UNLIMITED
        if (instancesMax == LicensedFeatures.UNLIMITED) {
            return true;
        }

        // Reached only with a limited instance count; without an INSTANCES list, no server is
        // licensed.
        if (licensedInstances == null) {
            return false;
        }

        // With a valid UUID list, entries pair by position. For ids ["s1","s2"] and UUIDs
        // ["u1","u2"], server "s2" passes only with UUID "u2"; otherwise a matching id is enough.
        boolean isValid = validateFormat(uuids);
        for (int i = 0; i < licensedInstances.length; i++) {
            if (licensedInstances[i].equals(serverId)) {
                if (isValid && uuids[i].equals(serverUUID)) {
                    return true;
                } else if (!isValid) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean validateFormat(String[] uuids) {

        // Valid only when the UUID list is non-empty and as long as the instance list; a missing
        // list or a length mismatch prints a warning and gives false. The caller ensures
        // licensedInstances is non-null.
        boolean isValid = false;
        if (uuids == null || uuids.length == 0) {
            System.out.println("WARNING: License format is deprecated.");
            isValid = false;
        } else if (uuids.length == licensedInstances.length) {
            isValid = true;
        } else if (uuids.length > 0 && uuids.length != licensedInstances.length) {
            System.out.println("WARNING: License format is not correct.");
            isValid = false;
        }

        return isValid;
    }

    /**
     * returns the expiration date of the license
     *
     * @return the expiration date
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * returns the expiration date of the license in offline mode
     *
     * @return the expiration date
     */
    public Date getExpirationDateOfflineMode() {
        return expirationDateOfflineMode;
    }

    /**
     * returns the number of applications that can be licensed
     *
     * @return the number of applications
     */
    public int getAppMax() {
        return appMax;
    }

    /**
     * returns all licensed application names
     *
     * @return the licensed application names
     */
    public Set<String> getLicensedAppNames() {
        return licensedApps;
    }

    /**
     * returns the free application licenses
     *
     * @return free application licenses
     */
    public int getFreeAppLicenses() {
        if (appMax == -1) {
            return -1; // all apps licensed
        }
        // appMax 5 with two listed names gives 3.
        return appMax - licensedApps.size();
    }

    /**
     * returns the free server licenses
     *
     * @return free server licenses
     */
    public int getFreeInstanceLicenses() {
        if (instancesMax == -1) {
            return -1; // all servers licensed
        }
        // A missing instance list counts as zero entries.
        return instancesMax - (licensedInstances == null ? 0 : licensedInstances.length);
    }

    /**
     * @return the iastEnabled
     */
    public boolean isIastEnabled() {
        return iastEnabled;
    }

    /**
     * @return the raspEnabled
     */
    public boolean isRaspEnabled() {
        return raspEnabled;
    }

    /**
     * ProductFeature Class
     */
    public static final class ProductFeature {

        private final String name;
        private final LicensedFeatures type;
        private final long goodBeforeDate;

        private ProductFeature(String name, long goodBeforeDate) {
            super();
            this.name = name;
            // LicensedFeatures.get matches names the same way as getFeature and returns UNKNOWN
            // when no constant fits.
            this.type = LicensedFeatures.get(name);
            this.goodBeforeDate = goodBeforeDate;
        }

        public String getName() {
            return name;
        }

        public LicensedFeatures getType() {
            return type;
        }

        public boolean isEqual(LicensedFeatures licensedFeatures) {
            return licensedFeatures.isEqual(this);
        }

        public long getGoodBeforeDate() {
            return goodBeforeDate;
        }

        public boolean isKeyValue() {
            return (name.indexOf('=') != -1);
        }

        public String getKey() {
            if (isKeyValue()) {
                // Splits at the first '=', so "A=b=c" gives key "A" and value "b=c".
                return name.substring(0, name.indexOf('='));
            } else {
                throw new UnsupportedOperationException("This feature is not a key-value feature:" + name);
            }
        }

        public String getValue() {
            if (isKeyValue()) {
                return name.substring(name.indexOf('=') + 1);
            } else {
                throw new UnsupportedOperationException("This feature is not a key-value feature:" + name);
            }
        }

        public int getIntValue(int defaultValue) {
            try {
                // Returns the default only for a value that isn't a number; a name without '='
                // still throws UnsupportedOperationException from getValue.
                return Integer.parseInt(getValue());
            } catch (NumberFormatException nfe) {
                return defaultValue;
            }
        }

    }

    /**
     * Status of a license
     */
    public static enum LicenseStatus {
        ENABLED, // enabled
        UNLICENSED, // unlicensed
        DISABLED, // not available
    }

}
