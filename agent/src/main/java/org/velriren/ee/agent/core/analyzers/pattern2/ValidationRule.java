package org.velriren.ee.agent.core.analyzers.pattern2;

/**
 * One editable-value validation: a value is valid when it matches the accepted pattern (if any) and does not contain
 * the rejected pattern (if any).
 */
public interface ValidationRule {

    String getName();

    /**
     * @return the kind of component (e.g. "text") the rule applies to, null for any
     */
    String getComponentType();

    /**
     * @return true if the value breaks this rule
     */
    boolean isRejected(String value);
}
