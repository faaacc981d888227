/*
 * Adds a referer fallback to token checking: a request passing the token check is allowed, and one
 * failing it is decided by a referer checker built with the negation of
 * CSRF_TOKEN_WHITELIST_ALLOW_EMPTY_REFERER.
 */
package org.velriren.ee.agent.core.analyzers.http.csrf;

import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.commons.config.ConfigProperty;

public class WhitelistTokenHandler extends CSRFTokenHandler {

  RefererChecker refererChecker = new RefererChecker(!ConfigProperty.CSRF_TOKEN_WHITELIST_ALLOW_EMPTY_REFERER.isEnabled());

  public WhitelistTokenHandler(AttackAnalyzer attackAnalyzer) {
    super(attackAnalyzer);
  }

  @Override
  public boolean isAllowed(DetectionEvidence evidence) {
    if (!super.isAllowed(evidence)) 
      return refererChecker.isBlockedReferer(exclusionAnalyzer, evidence);
    return true;
  }
}
