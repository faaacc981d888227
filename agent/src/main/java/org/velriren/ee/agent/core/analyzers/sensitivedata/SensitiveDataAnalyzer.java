/*
 * Connects the analyzer to the registered SensitiveDataService, casting it to
 * SensitiveDataServiceImpl and giving it this analyzer's auditor on each lookup. When a class
 * loads, the service's logging filter and the parent's visitor go to LogInstrumenter. At the start
 * of each request the service processes the request body, and a configuration change switches
 * JacksonSerializerAspect on or off for this analyzer's id.
 */
package org.velriren.ee.agent.core.analyzers.sensitivedata;

import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.ResultFunction;
import org.velriren.ee.agent.core.analyzers.dataflow.SpringFormAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.SensitiveDataSettings;
import org.velriren.ee.agent.core.analyzers.logging.LogInstrumenter;
import org.velriren.ee.agent.core.management.SensitiveDataServiceImpl;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.sink.JacksonSerializerAspect;

/**
 * Retrieves the {@link SensitiveDataService} implementation and
 * instruments classes so that sensitive data passed to them can be filtered.
 *
 */
public class SensitiveDataAnalyzer extends SpringFormAnalyzer implements HttpAnalyzer {

    /**
     * A cached logging filter. It stays null, and is looked up again on the next createVisitor
     * call, until the service is found.
     */
    ResultFunction<List<Object>> sensitiveData;
    
    public SensitiveDataAnalyzer() {
        super(VulnerabilityType.SENSITIVE_DATA_VIOLATION, new SensitiveDataSettings());
    }       
    
    private SensitiveDataServiceImpl lookupSensitiveDataService() {
        SensitiveDataServiceImpl sensitiveData = (SensitiveDataServiceImpl) ServiceRegistryFactory.get(SensitiveDataService.class);
        if(sensitiveData != null){
            sensitiveData.setAuditor(auditor);
        }
        return sensitiveData;
    } 

    @Override
    public ClassVisitor createVisitor(ClassVisitor cw, InstrumentationHelper ih) {
        // The parent's visitor is built first and then wrapped. The filter passed in is null while
        // no service is registered.
        return LogInstrumenter.getInstance().instrument(getLoggingFilter(), super.createVisitor(cw, ih), ih);
    }

    private ResultFunction<List<Object>> getLoggingFilter() {
        if (sensitiveData == null) {
            final SensitiveDataServiceImpl sds = lookupSensitiveDataService();
            if (sds != null) {
                sensitiveData = sds.loggingFilter();
            }
        }
        return sensitiveData;
    }
    
    @Override
    protected void onConfigurationChanged() {
        // The aspect is keyed by this analyzer's id and follows its overall enabled setting.
        JacksonSerializerAspect.setEnabled(getId(), getSettings().isEnabled());
    }

    @Override
    public void onRequestStart(HttpRequest httpReq) {
        // Looked up afresh on every request rather than cached, which also hands the service the
        // auditor each time.
        final SensitiveDataServiceImpl sensitiveData = lookupSensitiveDataService();
        if(sensitiveData != null){
            sensitiveData.processRequestBody(httpReq);
        }
    }

}
