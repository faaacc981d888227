/*
 * Decides CSRF requests purely by referer: isAllowed returns the RefererChecker result, with
 * empty-referer handling taken from CSRF_WHITELIST_BLOCK_EMPTY_REFERER.
 */
package org.velriren.ee.agent.core.analyzers.http.csrf;

import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.config.ConfigProperty;

public class RefererWhitelistHandler implements CSRFHandler {
  private final AttackAnalyzer exclusionAnalyzer;

  public RefererWhitelistHandler(AttackAnalyzer attackAnalyzer) {
    this.exclusionAnalyzer = attackAnalyzer;
    this.refererChecker = new RefererChecker(ConfigProperty.CSRF_WHITELIST_BLOCK_EMPTY_REFERER.isEnabled());
  }

  /**
   * Assigned in the constructor despite being declared below it, and shared by every isAllowed
   * call.
   */
  RefererChecker refererChecker;

  @Override
  public boolean isAllowed(DetectionEvidence evidence) {
    return refererChecker.isBlockedReferer(exclusionAnalyzer, evidence);
  }

  @Override
  public void processResponse(Application app, HttpRequest request, HttpResponse response, ResponseContent content) {
  }

  @Override
  public void removeTokenParameter(Application application, HttpRequest httpRequest) {
  }

}
