/*
 * Eight named request categories; the enum itself carries no behaviour.
 */
package org.velriren.ee.agent.core.analyzers.http.csrf;

public enum CSRFIgnoreType {
  NOT_POST, AJAX, NO_USER_AGENT, EMPTY_POST, STATIC, INVALID_CONTENT, SAME_ORIGIN_REFERER, LOGIN;
}
