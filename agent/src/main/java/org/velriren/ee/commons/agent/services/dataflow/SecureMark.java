package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Marks a tainted value as made safe for one use; custom.cfg names these constants.
 */
public enum SecureMark {
    /** Escaped for HTML or JavaScript output. */
    XSS,
    /** Escaped for use in an SQL ORDER BY clause. */
    SQL_OB,
    /** The parameter is protected by the agent's own parameter protection. */
    HDIV_PROTECTED
}
