package org.velriren.ee.agent.core.analyzers.rules.validation.pattern2;

import java.util.regex.Pattern;

import org.velriren.ee.agent.core.analyzers.pattern2.ValidationRule;

/**
 * A {@link ValidationRule} read from the application's validation configuration.
 */
public class ValidationRuleDefinition implements ValidationRule {

    private String name;

    private String componentType;

    private Pattern acceptedPattern;

    private Pattern rejectedPattern;

    private boolean defaultValidation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public void setAcceptedPattern(String acceptedPattern) {
        this.acceptedPattern = acceptedPattern != null ? Pattern.compile(acceptedPattern) : null;
    }

    public void setRejectedPattern(String rejectedPattern) {
        this.rejectedPattern = rejectedPattern != null ? Pattern.compile(rejectedPattern) : null;
    }

    public void setDefaultValidation(boolean defaultValidation) {
        this.defaultValidation = defaultValidation;
    }

    public boolean isRejected(String value) {
        if (value == null) {
            return false;
        }
        if (acceptedPattern != null && !acceptedPattern.matcher(value).matches()) {
            return true;
        }
        return rejectedPattern != null && rejectedPattern.matcher(value).find();
    }
}
