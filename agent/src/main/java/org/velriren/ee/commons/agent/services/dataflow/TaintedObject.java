package org.velriren.ee.commons.agent.services.dataflow;

import java.util.List;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * A tracked tainted value: its source, ranges, secure marks and, in async mode, its application and
 * request.
 */
public interface TaintedObject<T> extends TaintedInfo<T>, VulnerabilitySourceInfo {

    boolean isRoot();

    Application getApplication();

    HttpRequest getRequest();

    String getHttpParameterName();

    String getHttpParameterValue();

    VulnerabilityOrigin getVulnerabilityOrigin();

    VulnerabilityOriginType getVulnerabilityOriginType();

    List<SecureMark> getSecureMarks();

    void markAsSecure(SecureMark secureMark);

    void markAsPersistent(PersistentMark mark);

    String getClassifier();

    void setClassifier(String classifier);
}
