/*
 * Holds one classifier entry: id, user, application name, detailed record text and timestamp.
 * Jackson builds it through the annotated constructor, binding each named JSON property to a
 * field, and the getters read the values back.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.Date;

import lib.com.fasterxml.jackson.annotation.JsonCreator;
import lib.com.fasterxml.jackson.annotation.JsonProperty;

import org.velriren.ee.commons.app.SecurityInfo;

public class ClassifierRecord implements SecurityInfo {
    /**
     * Fields are package-private with no setters, so only the constructor or code in this package
     * can change them.
     */
    String appName;
    String user;
    String id;
    String detailedRecord;
    Date dateTime;

    /**
     * The parameter order (id, user, appName, detailedRecord, dateTime) differs from the field
     * order, so direct callers must follow the parameters.
     */
    @JsonCreator
    public ClassifierRecord(@JsonProperty("id") String id,
                            @JsonProperty("user") String user,
                            @JsonProperty("appName") String appName,
                            @JsonProperty("detailedRecord") String detailedRecord,
                            @JsonProperty("dateTime") Date dateTime) {
        this.id = id;
        this.appName = appName;
        this.user = user;
        this.detailedRecord = detailedRecord;
        this.dateTime = dateTime;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getAppName() {
        return appName;
    }

    public String getDetailedRecord() {
        return detailedRecord;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
