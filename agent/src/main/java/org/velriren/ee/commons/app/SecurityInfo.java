package org.velriren.ee.commons.app;

/**
 * Marks what an application hands to its info pipeline: attacks, vulnerabilities, artifacts and
 * classifier records.
 */
public interface SecurityInfo {
}
