/*
 * Turns a request's Referer header into a CSRF decision. The header's host is rebuilt as a plain
 * http URL, the AttackAnalyzer resolves an exclusion action for it, and that action is recorded on
 * the evidence. The result is true unless the action is FULL_DETAIL. A missing or unparseable
 * header skips the analyzer and yields the negation of blockEmptyReferer.
 */
package org.velriren.ee.agent.core.analyzers.http.csrf;

import java.net.URL;

import lib.org.slf4j.Logger;

import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.RuleInfoRegistry;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class RefererChecker {
  RuleInfoRegistry threatReporter = new RuleInfoRegistry(VulnerabilityType.CSRF);

  Logger logger = VulnerabilityType.CSRF.getLogger();

  private final boolean blockEmptyReferer;

  public RefererChecker(boolean blockEmptyReferer) {
    super();
    this.blockEmptyReferer = blockEmptyReferer;
  }

  /** Returns the domain from the referer header */
  private String getRefererHost(HttpRequest httpRequest) {
    String referer = httpRequest.getHeader("Referer");
    try {
      // A missing header makes the URL constructor throw, so absent and malformed referers both
      // end as null.
      return new URL(referer).getHost();
    } catch (Exception e) {
      logger.info("Error parsing referer domain:" + referer + "origin was:" + httpRequest.getHeader("Origin") + " for uri:"
          + httpRequest.getUri());
      return null;
    }
  }

  public boolean isBlockedReferer(AttackAnalyzer attackAnalyzer, DetectionEvidence evidence) {
    HttpRequest httpRequest = evidence.getHttpRequest();
    String domain = getRefererHost(httpRequest);

    if (domain == null) {
      logger.info("No domain info for request:" + httpRequest.getUri());
      return !blockEmptyReferer;
    }

    String refererUrl = "http://" + domain + "/";

    Exclusion.ActionType action = attackAnalyzer.resolveActionType(evidence.setEvidence(refererUrl));
    evidence.setActionType(action);

    if (action != Exclusion.ActionType.FULL_DETAIL)
      logger.info("Invalid domain:" + domain);

    return action != Exclusion.ActionType.FULL_DETAIL;
  }
}
