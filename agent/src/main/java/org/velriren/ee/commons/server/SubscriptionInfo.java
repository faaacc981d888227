/*
 * Holds the version sent when a server subscribes; Jackson writes it as a single version property
 * through the getter.
 */
package org.velriren.ee.commons.server;

import java.io.Serializable;

public class SubscriptionInfo implements Serializable {

    private static final long serialVersionUID = -6462182683225327661L;

    private String version;

    /**
     * The no-argument constructor lets Jackson create the object when reading JSON, leaving
     * version null.
     */
    public SubscriptionInfo() {
    }

    public SubscriptionInfo(String version) {
        this.version = version;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
