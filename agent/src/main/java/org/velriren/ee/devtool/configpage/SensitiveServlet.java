/*
 * Serves the sensitive-data pages under "sensitive/". Each sub-path names one operation on
 * SensitiveDataService: listing data sources, updating a classification, listing, toggling or
 * deleting classifiers, and returning edit data, value-checker metadata and transformation
 * metadata. Replies are hand-built JSON or semicolon-separated text. Writing branches call
 * saveConfig after the service call. When the service is absent, most reading branches return
 * empty structures, while writing branches return "KO".
 */
package org.velriren.ee.devtool.configpage;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.com.fasterxml.jackson.core.JsonParseException;
import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.JsonMappingException;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.DataSourceInfo;
import org.velriren.ee.commons.agent.services.sensitive.Permission;
import org.velriren.ee.commons.agent.services.sensitive.TrackingType;
import org.velriren.ee.commons.Codec;

public class SensitiveServlet extends DevtoolServlet {

    public static final String SENSITIVE_PREFIX = "sensitive/";
    
    public SensitiveServlet() {
        super(SENSITIVE_PREFIX);
    }

    @Override
    public String handle(String relativePath, DevTool.Configuration config) {
        if (relativePath.startsWith("details/")) {
            // 8 is the length of "details/".
            String classifierId = decodeParam(relativePath.substring(8));
            StringBuilder builder = new StringBuilder();

            try {
                if (getSensitiveDataService() != null) {
                    Collection<DataSourceInfo> dataSources = getSensitiveDataService().getDataSource(classifierId);
                    // Each line is index;id with dots turned into
                    // semicolons;classifierId;comma-separated classifiers. For example, id
                    // "db.t.c" with classifiers {a,b} for X gives "1;db;t;c;X;a,b".
                    int i = 1;
                    for (DataSourceInfo dataSourceInfo : dataSources) {
                        if (builder.length() != 0) {
                            builder.append('\n');
                        }
                        builder.append(i++).append(';').append(dataSourceInfo.getId().replace('.', ';'))
                               .append(";").append(classifierId).append(";");
                        Set<String> classifiers = dataSourceInfo.getClassifiers();
                        boolean first = true;
                        for (String c : classifiers) {
                            if (!first) {
                                builder.append(',');
                            }
                            builder.append(c);
                            first = false;
                        }
                    }
                }
                return builder.toString();

            } catch (Exception e) {
                return "KO " + e.getMessage();
            }
        } else if (relativePath.startsWith("update/")) {
            // The decoded text must hold at least four ";" parts. The first three are joined with
            // dots into the data source id, and the fourth is the classification. With fewer
            // parts, the index error is caught below and the reply is "KO" plus the message.
            String params[] = decodeParam(relativePath.substring("update/".length())).split(";");
            if (getSensitiveDataService() != null) {
                try {
                    getSensitiveDataService().updateClassification(params[0] + "." + params[1] + "." + params[2], params[3]);
                    getConfigurationService().saveConfig();
                    return "OK";
                } catch (Exception e) {
                    return "KO " + e.getMessage();
                }
            }
            return "KO";
        } else if (relativePath.startsWith("classifications/")) {
            String classifierId = decodeParam(relativePath.substring("classifications/".length()));
            // Builds a JSON array of {id, enabled} objects; it stays "[]" when the service is
            // missing.
            StringBuilder sb = new StringBuilder("[");
            if (getSensitiveDataService() != null) {
            List<Classifier> classifications = getSensitiveDataService().getClassifications(classifierId);
            for (int i = 0; i < classifications.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                Classifier c = classifications.get(i);
                sb.append("{ \"id\":\"").append(c.getId()).append("\",\"enabled\":").append(c.isEnabled()).append(" }");
            }
            }
            sb.append("]");
            return sb.toString();
        } else if (relativePath.startsWith("delete/")) {
            String classifierId = decodeParam(relativePath.substring("delete/".length()));
            if (getSensitiveDataService() != null) {
                getSensitiveDataService().removeClassifier(classifierId);
                getConfigurationService().saveConfig();
                return "OK. Deleted " + classifierId;
            }
            return "KO";
        } else if (relativePath.startsWith("toggle/")) {
            String classifierId = decodeParam(relativePath.substring("toggle/".length()));
            if (getSensitiveDataService() != null) {
                boolean enabled = getSensitiveDataService().toggleClassifier(classifierId);
                getConfigurationService().saveConfig();
                return "OK. " + classifierId + (enabled ? " enabled" : " disabled");
            }
            return "KO";
        } else if (relativePath.startsWith("getEditInfo/")) {
            String classifierId = decodeParam(relativePath.substring("getEditInfo/".length()));
            // Builds one JSON object: a key per Permission, then a key per TrackingType, then
            // "roles". The order matters because the tracking entries and roles each start with a
            // comma. The reply is an empty string when the service is missing.
            StringBuilder sb = new StringBuilder(256);
            if (getSensitiveDataService() != null) {
                Classifier classifier = getSensitiveDataService().getClassifier(classifierId);
                sb.append("{");
                appendPermissions(sb, classifier);
                appendTrackingTypes(sb, classifier);
                sb.append(',');
                // Roles are taken from the list's toString with the brackets cut off. For example,
                // "[a, b]" becomes "a, b", and a null classifier gives an empty string.
                String roles = classifier != null ? classifier.getRoles().toString() : "[]";
                sb.append("\r\n  \"").append("roles").append("\": \"").append(roles.substring(1, roles.length() - 1)).append('"');
                sb.append("\r\n}");
            }
            return sb.toString();
        } else if (relativePath.startsWith("updateClassifiers/")) {
            // This payload is decoded with Codec from the raw path bytes, not with decodeParam. It
            // is then parsed as a JSON object whose "Classifier" key names the classifier to
            // update.
            String json = new String(Codec.decode(relativePath.substring("updateClassifiers/".length()).getBytes()));
            Map<String, Object> map = new HashMap<String, Object>();
            try {
                ObjectMapper mapper = new ObjectMapper();
                map = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
                });
                String classifierId = (String) map.get("Classifier");
                if (getSensitiveDataService() != null) {
                    getSensitiveDataService().updateClassifier(classifierId, map);
                    getConfigurationService().saveConfig();
                }

            } catch (JsonParseException e) {
                e.printStackTrace();
                return "KO " + e.getMessage();
            } catch (JsonMappingException e) {
                e.printStackTrace();
                return "KO " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                return "KO " + e.getMessage();
            }

            // "OK." is returned even when the service is missing and nothing was updated.
            return "OK.";
        } else if (relativePath.startsWith("getValueCheckerTypes/")) {
            // get sensitive value parser types
            String classifierId = decodeParam(relativePath.substring("getValueCheckerTypes/".length()));
            if (getSensitiveDataService() != null) {
                return renderValueTypes(classifierId, getSensitiveDataService().getValueParserTypes(), "valueCheckerTypes");
            }
            return renderValueTypes(classifierId, Collections.<String>emptyList(), "valueCheckerTypes");
        } else if (relativePath.startsWith("getValueCheckerProperties/")) {
            String classifierId = decodeParam(relativePath.substring("getValueCheckerProperties/".length()));
            // The decoded text must be "checker/type". A missing slash throws, is caught and
            // printed, and the method ends with null.
            String checker = classifierId.split("/")[0];
            String type = classifierId.split("/")[1];
            try {
                if (getSensitiveDataService() != null) {
                    // true doubles each backslash in the values.
                    return toJson(getSensitiveDataService().getValueParserProperties(checker, type), true);
                }
                return toJson(Collections.<String, String> emptyMap());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (relativePath.startsWith("getValueCheckerTargets/")) {
            String classifierId = decodeParam(relativePath.substring("getValueCheckerTargets/".length()));
            String checker = classifierId.split("/")[0];
            String type = classifierId.split("/")[1];
            try {
                if (getSensitiveDataService() != null) {
                    return renderTargets(checker, getSensitiveDataService().getValueParserTargets(checker, type));
                }
                // The classifier is looked up by the checker segment alone, so with no service the
                // reply is "[]".
                return renderTargets(checker, Collections.<Classifier.Target>emptyList());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (relativePath.startsWith("getTransformationTypes/")) {
            String classifierId = decodeParam(relativePath.substring("getTransformationTypes/".length()));
            if (getSensitiveDataService() != null) {
                return renderValueTypes(classifierId, getSensitiveDataService().getTransformationTypes(), "transformationTypes");
            }
            // Unlike value checker types, this returns an empty string, not a JSON object, when
            // there is no service.
            return "";
        } else if (relativePath.startsWith("getTransformationProperties/")) {
            String classifierId = decodeParam(relativePath.substring("getTransformationProperties/".length()));
            String classifier = classifierId.split("/")[0];
            String type = classifierId.split("/")[1];
            try {
                if (getSensitiveDataService() != null) {
                    return toJson(getSensitiveDataService().getTransformationProperties(classifier, type), true);
                }
                return toJson(Collections.<String, String> emptyMap());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null covers unknown sub-paths and failures in the property and target branches.
        return null;
    }

    /**
     * Produces {"<listName>": [types...], "active": ...}. "active" is the registered type name of
     * the classifier's current value parser or transformation. It is "No" when the classifier or
     * that part is missing, or when listName is neither known name.
     */
    private String renderValueTypes(String classifierId, List<String> types, String listName) {
        Classifier classifier = getSensitiveDataService() != null ? getSensitiveDataService().getClassifier(classifierId) : null;

        List<String> typeList = types;
        StringBuilder sb = new StringBuilder();
        sb.append("{\r\n" + "  \"" + listName + "\": [");
        boolean first = true;
        for (String type : typeList) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append("\r\n    \"").append(type).append('"');

        }
        sb.append("\r\n" + "  ],\r\n" + "  \"active\":\"");
        if (listName.equals("valueCheckerTypes") && classifier != null
                && classifier.getValueParser() != null) {
            // getType maps the implementation class back to its type name within the "Predicate"
            // category.
            sb.append(getSensitiveDataService().getType("Predicate", classifier.getValueParser().getClass()));
        } else
        if (listName.equals("transformationTypes") && classifier != null && classifier.getTransformation()!=null) {
            sb.append(getSensitiveDataService().getType("Transformation", classifier.getTransformation().getClass()));
        } else {
            sb.append("No");
        }
        sb.append("\"\r\n" + "}");
        return sb.toString();
    }

    private String renderTargets(String classifierId, List<Classifier.Target> targets) {
        Classifier classifier = getSensitiveDataService() != null ? getSensitiveDataService().getClassifier(classifierId) : null;
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < targets.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            Classifier.Target t = targets.get(i);
            // Selection compares by identity with the classifier's current target, so only the
            // same Target instance is marked.
            boolean selected = classifier != null && t == classifier.getTarget();
            sb.append("{ \"value\": \"").append(t.value).append("\", \"description\": \"").append(t.description).append("\", \"selected\": ").append(selected)
                    .append("}");
        }
        sb.append("]");
        return sb.toString();

    }

    private String toJson(Map<String, String> properties) {
        return toJson(properties, false);
    }

    /**
     * Null values become empty strings. With escape, a value such as a\b is written as a\\b. Keys
     * and values are otherwise inserted unchanged.
     */
    private String toJson(Map<String, String> properties, boolean escape) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            boolean first = true;
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (!first) {
                    sb.append(",");
                }
                first = false;
                // escaping doubles each backslash
                sb.append("\r\n  \"").append(entry.getKey()).append("\": \"")
                        .append(entry.getValue() != null ? (escape ? entry.getValue().replace("\\", "\\\\") : entry.getValue()) : "").append("\"");
            }
            sb.append("\r\n}");
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void appendPermissions(StringBuilder builder, Classifier classifier) {
        boolean first = true;
        for (Permission p : Permission.values()) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            // With no classifier, every permission is reported as granted.
            builder.append("\r\n  \"").append(p.getPermissionName()).append("\": \"").append(classifier != null ? classifier.hasPermission(p) : true).append('"');
        }
    }

    private void appendTrackingTypes(StringBuilder builder, Classifier classifier) {
        for (TrackingType t : TrackingType.values()) {
            builder.append(',');
            // Each entry is prefixed with a comma, so these must follow at least one entry already
            // written. With no classifier, every tracking type is reported as off.
            builder.append("\r\n  \"").append(t.getTrackingName()).append("\": \"").append(classifier != null ? classifier.hasTrackingType(t) : false)
                    .append('"');
        }
    }

}
