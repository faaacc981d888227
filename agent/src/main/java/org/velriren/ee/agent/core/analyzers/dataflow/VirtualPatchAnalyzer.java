package org.velriren.ee.agent.core.analyzers.dataflow;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.InstrumentingAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.VirtualPatchCveStatus;
import org.velriren.ee.agent.core.analyzers.http.RequestDosAnalyzer;
import org.velriren.ee.agent.core.analyzers.instrument.virtualpatch.CvePatchType;
import org.velriren.ee.agent.core.analyzers.instrument.virtualpatch.Patch;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Virtual patches. The request rules of its settings are applied as those of
 * {@link RequestDosAnalyzer}; the rules marked as bytecode patches, named after a CVE, enable the
 * {@link CvePatchType} patch of that CVE for their application, which rewrites the vulnerable
 * class when it is loaded.
 */
public class VirtualPatchAnalyzer extends RequestDosAnalyzer implements InstrumentingAnalyzer {

    private static final VirtualPatchAnalyzer INSTANCE = new VirtualPatchAnalyzer();

    private VirtualPatchAnalyzer() {
        super(VulnerabilityType.VULNERABILITIES, new VirtualPatchCveStatus());
    }

    public static VirtualPatchAnalyzer getInstance() {
        return INSTANCE;
    }

    @Override
    protected void onSettingsUpdate() {
        super.onSettingsUpdate();
        ((VirtualPatchCveStatus) getState()).refreshCveStatus();
    }

    /**
     * The patched classes are instrumented when they load.
     */
    @Override
    public List<Class<?>> getInstrumentedClasses() {
        return Collections.emptyList();
    }

    @Override
    public void setup(Instrumentation inst) {
    }

    @Override
    public void start(Instrumentation inst) {
    }

    @Override
    public ClassVisitor createVisitor(ClassVisitor last, InstrumentationHelper instrumenter) {
        ClassVisitor visitor = last;
        for (CvePatchType type : CvePatchType.all()) {
            Patch patch = type.getImpl();
            if (patch != null) {
                visitor = patch.wrap(visitor, instrumenter);
            }
        }
        return visitor;
    }
}
