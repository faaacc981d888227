package org.velriren.ee.license.pb.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The terms of a licence. Only a verified licence may become one; dates are epoch milliseconds.
 */
public class License {

    private final String productKey;
    private final String holder;
    private final String issuer;
    private final String subject;
    private final long issueDate;
    private final long goodAfterDate;
    private final long goodBeforeDate;
    private final int numberOfLicenses;
    private final List<Feature> features;

    public License(String productKey, String holder, String issuer, String subject, long issueDate, long goodAfterDate,
            long goodBeforeDate, int numberOfLicenses, List<Feature> features) {
        this.productKey = productKey;
        this.holder = holder;
        this.issuer = issuer;
        this.subject = subject;
        this.issueDate = issueDate;
        this.goodAfterDate = goodAfterDate;
        this.goodBeforeDate = goodBeforeDate;
        this.numberOfLicenses = numberOfLicenses;
        this.features = features == null ? new ArrayList<Feature>() : new ArrayList<Feature>(features);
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

    public List<Feature> getFeatures() {
        return Collections.unmodifiableList(features);
    }

    /**
     * A licensed feature: a name or "NAME=value", valid until goodBeforeDate (-1: no end).
     */
    public static class Feature {

        private final String name;
        private final long goodBeforeDate;

        public Feature(String name, long goodBeforeDate) {
            this.name = name;
            this.goodBeforeDate = goodBeforeDate;
        }

        public String getName() {
            return name;
        }

        public long getGoodBeforeDate() {
            return goodBeforeDate;
        }
    }
}
