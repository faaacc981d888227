package org.velriren.ee.commons.app.model;

/**
 * Tells whether a value matches a rule's pattern.
 */
public interface RuleChecker {

	boolean checkRule(String rule, String value);
}
