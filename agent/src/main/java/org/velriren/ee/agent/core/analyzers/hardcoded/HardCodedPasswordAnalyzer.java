/*
 * Detects hard-coded passwords in class bytecode while classes are instrumented. createVisitor
 * wraps eligible classes in a PasswordFieldVisitor, which calls reportPassword back for each
 * suspicious String constant field. reportPassword then reports the field under the class's own
 * loader with a masked value and a hash.
 */
package org.velriren.ee.agent.core.analyzers.hardcoded;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Analyze hard coded password
 *
 */
public class HardCodedPasswordAnalyzer extends DataFlowAnalyzer {

    public HardCodedPasswordAnalyzer() {
        super(VulnerabilityType.HARDCODED_PASSWORD);
    }

    @Override
    public ClassVisitor createVisitor(ClassVisitor classVisitor, InstrumentationHelper helper) {
        ClassVisitor newClassVisitor = classVisitor;
        // Only classes with a non-null loader that the helper does not mark as excluded get the password
        // visitor. All others pass through unchanged.
        if (helper.getLoader() != null && !helper.isExcluded()) {
            newClassVisitor = new PasswordFieldVisitor(classVisitor, helper, this);
        }
        return newClassVisitor;
    }

    protected void reportPassword(final ClassLoader loader, final String className, final String sourceFile, final FieldInfo field) {
        runWithLoader(loader, new Runnable() {
            @Override
            public void run() {
                // The unmasked value is the report's first argument; the vulnerability text
                // carries only the masked form.
                String attackDetails = String.valueOf(field.getValue());
                reporter.report(attackDetails, new SourceCodeVulnerability(getId(),
                        VulnerabilitySourceInfo.EmptyVulnerabilitySourceInfo.CONFIGURATION,
                        field.getName() + "=" + StringUtils.obfuscate(String.valueOf(field.getValue()), 4, '*'),
                        null, className, 0, getThreatScore(), reporter.hash(new String[]{field.getName(), className})));
            }
        });
    }

}
