/*
 * Records one detected attack: the request it arrived on, the parameter with its current and
 * original values, the rule that flagged it, and the action taken. Parameter values are cut to at
 * most 10000 characters at construction. The id is created lazily on its first read. HTTP details
 * are kept as a list and turned into JSON only when they are requested. Equality and hashing
 * consider only the attack type, the parameter name, both parameter values and the URI. Two logs
 * for the same parameter on the same URL therefore compare equal whatever their dates, ids or
 * actions.
 */
package org.velriren.ee.commons.app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lib.com.fasterxml.jackson.annotation.JsonIgnore;
import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.commons.analyzers.http.HttpInfo;
import org.velriren.ee.commons.app.HttpDetails;
import org.velriren.ee.commons.app.HttpDetailsHolder;
import org.velriren.ee.commons.app.SecurityInfo;

public class AttackLog implements Serializable, HttpDetails, HttpDetailsHolder, SecurityInfo {

    public static final String INTERNAL = "__";
    public static final String HASH = "HASH";
    public static final String REQUESTID = "REQUESTID";
    public static final String CALLER = "CALLER";
    private static final long serialVersionUID = -1129682193436453742L;
    /**
     * Not final because getId assigns it on first use when the constructor received null.
     */
    private UUID id;
    private final Date dateTime;
    private final String attackType;
    private final String paramName;
    private final String paramValue;

    private final String validationRuleName;
    private final Long vulnerabilityHash;
    /**
     * Set after construction; it stays null until then, and toString prints it as null.
     */
    private ActionTaken actionTaken;

    /**
     * Kept as objects and serialized only when getHttpDetails is called.
     */
    private List<HttpInfo> httpDetailsList;

    private final RequestInfo requestInfo;

    private String originalParamValue;

    /**
     * Created by the first addAdditionalInfo call, so getAdditionalInfo returns null until then.
     */
    private Map<String, String> additionalInfo;

    private final VulnerabilityOriginType paramType;

    /**
     * 
     * @param date
     * @param attackType
     * @param rawUri
     * @param paramName
     * @param paramValue
     * @param originalParamValue
     * @param method
     * @param remoteHostIp
     * @param queryString
     * @param validationRuleName
     * @param vulnerabilityHash
     * @deprecated use {@link #AttackLog(Date, String, String, String, String, String, VulnerabilityOriginType, String, String, String, String, Long)} instead
     */
    @Deprecated
    public AttackLog(final Date date, final String attackType, final String rawUri,
            final String paramName, final String paramValue, final String originalParamValue,
            final String method, final String remoteHostIp, final String queryString,
            String validationRuleName, Long vulnerabilityHash) {
        // Fills in PARAMETER as the origin type.
        this(date, attackType, rawUri, paramName, paramValue, originalParamValue,
                VulnerabilityOriginType.PARAMETER, method, remoteHostIp, queryString,
                validationRuleName, vulnerabilityHash);
    }

    /**
     * 
     * @param date
     * @param attackType
     * @param rawUri
     * @param paramName
     * @param paramValue
     * @param originalParamValue
     * @param paramType
     * @param method
     * @param remoteHostIp
     * @param queryString
     * @param validationRuleName
     * @param vulnerabilityHash
     */
    public AttackLog(final Date date, final String attackType, final String rawUri,
            final String paramName, final String paramValue, final String originalParamValue,
            VulnerabilityOriginType paramType, final String method, final String remoteHostIp,
            final String queryString,
            String validationRuleName, Long vulnerabilityHash) {
        // A null id defers id creation to the first getId call.
        this(null, date, attackType, rawUri, paramName, paramValue, originalParamValue, paramType,
                method, remoteHostIp, queryString, validationRuleName, vulnerabilityHash);

    }

    public AttackLog(UUID id, final Date date, final String attackType, final String rawUri,
            final String paramName, final String paramValue, final String originalParamValue,
            VulnerabilityOriginType paramType, final String method, final String remoteHostIp,
            final String queryString,
            String validationRuleName, Long vulnerabilityHash) {
        this.id = id;
        this.dateTime = date;
        this.attackType = attackType;
        // The four request fields are grouped into one RequestInfo, which the getters read back.
        this.requestInfo = new RequestInfo(rawUri, method, remoteHostIp, queryString);
        this.paramName = paramName;
        // Both parameter values are truncated; paramName is stored as given.
        this.paramValue = reduce(paramValue);
        this.originalParamValue = reduce(originalParamValue);
        this.paramType = paramType;
        this.validationRuleName = validationRuleName;
        this.vulnerabilityHash = vulnerabilityHash;
    }

    /**
     * Reduces the size of the given string with the maximum size is 10000.
     */
    public static String reduce(String value) {
        // A value of 12000 characters becomes its first 9997 characters plus "...", exactly 10000
        // in all; a value of exactly 10000 characters is also cut this way, while one of 9999 is
        // kept whole.
        if (value != null && value.length() >= 10000) {
            return value.substring(0, 9997) + "...";
        }
        return value;
    }

    /**
     * Synchronized so that concurrent first reads create one UUID and all callers see it;
     * JsonIgnore keeps the id out of Jackson output.
     */
    @JsonIgnore
    public synchronized UUID getId() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    public void setActionTaken(ActionTaken actionTaken) {
        this.actionTaken = actionTaken;
    }

    public ActionTaken getActionTaken() {
        return actionTaken;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getAttackType() {
        return attackType;
    }

    public String getUrl() {
        return requestInfo.rawUri;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getOriginalParamValue() {
        return originalParamValue;
    }

    /**
     * Replaces the value without the truncation the constructor applies.
     */
    public void setOriginalParamValue(String originalParamValue) {
        this.originalParamValue = originalParamValue;
    }

    public String getUserIp() {
        return requestInfo.method;
    }

    public String getServerIp() {
        return requestInfo.remoteHostIp;
    }

    public String getUserName() {
        return requestInfo.queryString;
    }

    public String getValidationRuleName() {
        return validationRuleName;
    }

    public Long getVulnerabilityHash() {
        return vulnerabilityHash;
    }

    public VulnerabilityOriginType getParamType() {
        return paramType;
    }

    /**
     * Rebuilds the JSON on every call; nothing is cached.
     */
    @Override
    public String getHttpDetails() {
        // Lazy creation
        return buildHttpDetails();
    }

    @Override
    public void setHttpDetails(List<HttpInfo> httpDetails) {
        // Stores the caller's list itself, so later changes to that list appear in the next
        // getHttpDetails result.
        this.httpDetailsList = httpDetails;
    }

    private String buildHttpDetails() {
        if (httpDetailsList == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        String jsonString;
        try {
            // Removes the escaped tab sequence backslash-t from the JSON text, so tab characters
            // in the details are dropped from the output.
            jsonString = mapper.writeValueAsString(httpDetailsList).replace("\\t", "");
        } catch (JsonProcessingException e) {
            // On a serialization failure the stack trace goes to standard error and an empty
            // string is returned; null means that no details were set.
            e.printStackTrace();
            jsonString = "";
        }
        return jsonString;
    }

    /**
     * Uses the same five fields as equals, with 0 for null, so equal logs hash alike; dateTime,
     * id, actionTaken and vulnerabilityHash play no part.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attackType == null) ? 0 : attackType.hashCode());
        result =
                prime * result + ((originalParamValue == null) ? 0 : originalParamValue.hashCode());
        result = prime * result + ((paramName == null) ? 0 : paramName.hashCode());
        result = prime * result + ((paramValue == null) ? 0 : paramValue.hashCode());
        result = prime * result + ((requestInfo.rawUri == null) ? 0 : requestInfo.rawUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals an AttackLog.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AttackLog other = (AttackLog) obj;
        if (attackType == null) {
            if (other.attackType != null) {
                return false;
            }
        }
        else if (!attackType.equals(other.attackType)) {
            return false;
        }
        if (originalParamValue == null) {
            if (other.originalParamValue != null) {
                return false;
            }
        }
        else if (!originalParamValue.equals(other.originalParamValue)) {
            return false;
        }
        if (paramName == null) {
            if (other.paramName != null) {
                return false;
            }
        }
        else if (!paramName.equals(other.paramName)) {
            return false;
        }
        if (paramValue == null) {
            if (other.paramValue != null) {
                return false;
            }
        }
        else if (!paramValue.equals(other.paramValue)) {
            return false;
        }
        // Only the raw URI of the request counts here; the other RequestInfo fields are ignored.
        if (requestInfo.rawUri == null) {
            if (other.requestInfo.rawUri != null) {
                return false;
            }
        }
        else if (!requestInfo.rawUri.equals(other.requestInfo.rawUri)) {
            return false;
        }
        return true;
    }

    /**
     * Build a String representing this.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Attack [type=").append(getAttackType()).append(", url=").append(getUrl())
                .append(", paramName=").append(getParamName()).append(", paramValue=")
                .append(getParamValue()).append(", validation rule=").append(getValidationRuleName())
                .append(", actionTaken=").append(actionTaken);
        // vulnerabilityHash is omitted when it is null, whereas the other fields are printed as
        // null.
        if (vulnerabilityHash != null) {
            builder.append(", vulnerabilityHash=").append(vulnerabilityHash);
        }
        builder.append(']');
        return builder.toString();
    }

    public void addAdditionalInfo(String key, String value) {
        // Lazily created; a repeated key overwrites the earlier value.
        if (additionalInfo == null) {
            additionalInfo = new HashMap<String, String>();
        }
        additionalInfo.put(key, value);
    }

    /**
     * Returns the live map, or null if nothing was added.
     */
    public Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public enum ActionTaken {
        NOTIFY, BLOCK
    }

}
